/*
 * Lets an administrator grant login users access to published API operations, change those users'
 * API token settings, and page through the API access log. Each entry point first passes role,
 * table and column checks through HubPolicy and AssistantSecurity. It then queries AD_User and
 * AJ_UserAPIAccess through HubPolicy.access and rechecks organization and record access on each
 * row it reads. save locks the user row and then the assignment row in one transaction, and
 * compares the caller's Updated timestamps with the stored ones to reject stale edits. It writes
 * the token fields and the assignment, then advances Updated through stampVersion so the next save
 * sees a new version.
 */
package org.telnolia.integration.hub;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.adempiere.model.GenericPO;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.api.ApiAccessPolicy;
import org.telnolia.api.ApiAuditRetention;
import org.telnolia.api.ApiOperation;
import org.compiere.model.MRole;
import org.compiere.model.MUserAPIAccess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class HubPublishedApiService {
	/**
	 * Columns of AJ_UserAPIAccess that get checks through source, for read access or, when it runs
	 * for a save, for write access.
	 */
	private static final String[] ACCESS = {"AD_User_ID","AJ_APIOperation_ID","AD_Client_ID","AD_Org_ID","IsActive",
		"IsAuditEnabled","IsSensitive","AuditRetentionDays","Updated"};

	/**
	 * A user that passed both the organization check and the record check in users.
	 */
	public static final class User {
		public final int id;
		public final String name;
		private User(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/**
	 * Mutable carrier that get returns and save takes back. An id of 0 means no assignment row
	 * exists yet. updated is the version that save compares, and days is null when no retention
	 * value is stored.
	 */
	public static final class Assignment {
		public int id;
		public int userId;
		public int operationId;
		public String userName = "";
		public Timestamp updated;
		public Integer days;
		public boolean active;
		public boolean audit = true;
		public boolean sensitive;
		public boolean tokenValid;
		public boolean configured;
	}

	/**
	 * Token state of a user without the token text. configured means a non-blank token is stored,
	 * and usable is the result of ApiAccessPolicy.hasValidToken.
	 */
	public static final class TokenSettings {
		public int userId;
		public Timestamp updated;
		public Timestamp expires;
		public boolean configured;
		public boolean revoked;
		public boolean loginUser;
		public boolean usable;
	}

	/**
	 * 32 random bytes in URL-safe Base64 without padding give 43 characters, which falls inside
	 * the 16 to 512 range that save accepts for a replacement.
	 */
	public static String generateToken() {
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	public TokenSettings token(Properties ctx, int user) {
		return token(ctx, user, null, false);
	}

	/**
	 * With write true, called only from save inside its transaction, this demands write permission
	 * on the token columns and a read-write record check, and it queries inside that transaction.
	 * The SELECT returns 1 or 0 for whether a token is stored, never the token itself.
	 */
	private TokenSettings token(Properties ctx, int user, String transaction, boolean write) {
		HubPolicy.requireSystemUser(ctx);
		HubPolicy.requireAdministrator(ctx);
		source(ctx, "AD_User", write, "AJ_APIToken", "AJ_APITokenValidTo",
			"AJ_IsAPITokenRevoked", "Updated");
		source(ctx, "AD_User", false, "IsActive", "IsLoginUser", "AD_Client_ID", "AD_Org_ID");
		MRole role = HubPolicy.require(ctx, write);
		if (!role.isRecordAccess(HubPolicy.table("AD_User"), user, !write))
			throw new SecurityException("No tienes acceso al usuario.");
		String sql = HubPolicy.access(role, "SELECT "
			+ "Updated,AJ_APITokenValidTo,AJ_IsAPITokenRevoked,"
			+ "IsLoginUser,AD_Org_ID,CASE WHEN length(trim(AJ_APIToken))>0 THEN 1 ELSE 0 END "
			+ "FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=? "
			+ "AND IsActive='Y' AND IsLoginUser='Y'", "AD_User");
		try(PreparedStatement p = DB.prepareStatement(sql, transaction)) {
			p.setInt(1, user);
			p.setInt(2, Env.getAD_Client_ID(ctx));
			try(ResultSet r = p.executeQuery()) {
				// A missing row and a refused organization give the same message, so a caller
				// cannot tell which check failed.
				if(!r.next() || !role.isOrgAccess(r.getInt(5), write))
					throw new SecurityException("El usuario o su organización no están autorizados.");
				TokenSettings result = new TokenSettings();
				result.userId = user;
				result.updated = r.getTimestamp(1);
				result.expires = r.getTimestamp(2);
				result.revoked = "Y".equals(r.getString(3));
				result.loginUser = "Y".equals(r.getString(4));
				result.configured = r.getInt(6) == 1;
				result.usable = ApiAccessPolicy.hasValidToken(user, Env.getAD_Client_ID(ctx), transaction);
				return result;
			}
		} catch(SQLException failure) {
			throw failure(failure);
		}
	}

	/**
	 * The query runs only through AssistantSecurity.readAuthorized.
	 */
	public List<User> users(Properties ctx, String search) {
		return AssistantSecurity.readAuthorized(ctx, () -> usersAuthorized(ctx, search));
	}

	private List<User> usersAuthorized(Properties ctx, String search) {
		HubPolicy.requireSystemUser(ctx);
		HubPolicy.requireAdministrator(ctx);
		source(ctx, "AD_User", false, "Name", "IsActive", "IsLoginUser", "AD_Client_ID", "AD_Org_ID");
		MRole role = HubPolicy.require(ctx, false);
		String sql = HubPolicy.access(role, "SELECT AD_User_ID,Name,AD_Org_ID FROM adempiere.AD_User WHERE "
			+ "AD_Client_ID=? AND IsActive='Y' AND IsLoginUser='Y' AND Name ILIKE ?", "AD_User")
			+ " ORDER BY Name,AD_User_ID LIMIT 50";
		List<User> result = new ArrayList<>();
		int userTable = HubPolicy.table("AD_User");
		try(PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setInt(1, Env.getAD_Client_ID(ctx));
			// A null or blank search becomes "%%", which matches every non-null name.
			p.setString(2, "%" + (search == null ? "" : search.trim()) + "%");
			try(ResultSet r = p.executeQuery()) {
				// Filtering happens after LIMIT 50, so fewer than 50 users can come back even when
				// more match.
				while(r.next())
					if(role.isOrgAccess(r.getInt(3), false)
						&& role.isRecordAccess(userTable, r.getInt(1), true))
						result.add(new User(r.getInt(1), r.getString(2)));
			}
		} catch(SQLException failure) {
			throw failure(failure);
		}
		return result;
	}

	/**
	 * Read-only form: no transaction, no row lock, read-only record checks.
	 */
	public Assignment get(Properties ctx, int operation, int user) {
		return get(ctx, operation, user, null, false);
	}

	/**
	 * Checks the operation and the user, reads the assignment if the role can see it, and then
	 * forces the sensitive and audit flags from the operation's type. With write true it also
	 * demands write access and locks the assignment row in the given transaction.
	 */
	private Assignment get(Properties ctx, int operation, int user, String transaction, boolean write) {
		HubPolicy.requireSystemUser(ctx);
		HubPolicy.requireAdministrator(ctx);
		operation(ctx, operation);
		source(ctx, "AD_User", false, "Name", "IsActive", "IsLoginUser", "AD_Client_ID", "AD_Org_ID");
		source(ctx, "AJ_UserAPIAccess", write, ACCESS);
		MRole role = HubPolicy.require(ctx, write);
		Assignment result = new Assignment();
		result.userId = user;
		result.operationId = operation;
		int userTable = HubPolicy.table("AD_User");
		// A save also changes the user row, through its token fields and stampVersion, so table
		// write permission on AD_User is required as well.
		if (write) AssistantSecurity.requireTableWrite(ctx, userTable);
		if (!role.isRecordAccess(userTable, user, !write))
			throw new SecurityException("No tienes acceso a este usuario.");
		String sql = HubPolicy.access(role, "SELECT Name,AD_Org_ID FROM adempiere.AD_User WHERE "
			+ "AD_User_ID=? AND AD_Client_ID=? AND IsActive='Y' AND IsLoginUser='Y'", "AD_User");
		try(PreparedStatement p = DB.prepareStatement(sql, transaction)) {
			p.setInt(1, user);
			p.setInt(2, Env.getAD_Client_ID(ctx));
			try(ResultSet r = p.executeQuery()) {
				if(!r.next())
					throw new SecurityException("El usuario no pertenece a tu empresa o no está autorizado.");
				result.userName = r.getString(1);
				if(!role.isOrgAccess(r.getInt(2), write))
					throw new SecurityException("No tienes acceso a la organización del usuario.");
			}
		} catch(SQLException failure) {
			throw failure(failure);
		}
		result.tokenValid = ApiAccessPolicy.hasValidToken(user, Env.getAD_Client_ID(ctx), transaction);
		sql = HubPolicy.access(role, "SELECT AJ_UserAPIAccess_ID,IsActive,IsAuditEnabled,IsSensitive,"
			+ "AuditRetentionDays,Updated,AD_Org_ID FROM adempiere.AJ_UserAPIAccess "
			+ "WHERE AD_Client_ID=? AND AD_User_ID=? AND AJ_APIOperation_ID=?",
			"AJ_UserAPIAccess");
		// When writing, the assignment row stays locked until save commits or rolls back, so two
		// saves of the same assignment run one after the other.
		if (write) sql += " FOR UPDATE";
		try(PreparedStatement p = DB.prepareStatement(sql, transaction)) {
			p.setInt(1, Env.getAD_Client_ID(ctx));
			p.setInt(2, user);
			p.setInt(3, operation);
			try(ResultSet r = p.executeQuery()) {
				if(r.next()) {
					result.id = r.getInt(1);
					result.active = "Y".equals(r.getString(2));
					result.audit = "Y".equals(r.getString(3));
					result.sensitive = "Y".equals(r.getString(4));
					int days = r.getInt(5);
					// wasNull tells a stored NULL apart from 0, so days stays null when no
					// retention is set.
					result.days = r.wasNull() ? null : Integer.valueOf(days);
					result.updated = r.getTimestamp(6);
					if (!role.isOrgAccess(r.getInt(7), write)
						|| !role.isRecordAccess(HubPolicy.table("AJ_UserAPIAccess"), result.id, !write))
						throw new SecurityException("No tienes acceso a esta asignación API.");
				}
			}
		} catch(SQLException failure) {
			throw failure(failure);
		}
		// If the filtered query found nothing but an unfiltered count finds a row, the role's
		// access filter hid it. Without this check, save would treat id 0 as new and try to insert
		// a second row.
		if (result.id == 0 && DB.getSQLValueEx(transaction, "SELECT COUNT(*) FROM "
			+ "adempiere.AJ_UserAPIAccess WHERE AD_Client_ID=? AND AD_User_ID=? AND AJ_APIOperation_ID=?",
			Env.getAD_Client_ID(ctx), user, operation) > 0)
			throw new SecurityException("La asignación existente está restringida para tu rol.");
		// Only the operation whose Value is CONFIGURED_DATA_READ and whose AD_Client_ID is 0
		// counts as configured.
		result.configured = DB.getSQLValueEx(transaction, "SELECT count(*) FROM "
			+ "adempiere.AJ_APIOperation WHERE AJ_APIOperation_ID=? AND Value='CONFIGURED_DATA_READ' "
			+ "AND AD_Client_ID=0", operation) == 1;
		// The chain is configured, then sensitive, then audit. Example: a configured operation
		// with stored IsSensitive N and IsAuditEnabled N comes back with sensitive and audit both
		// true.
		result.sensitive = result.configured || result.sensitive;
		result.audit = result.sensitive || result.audit;
		return result;
	}

	public Assignment save(Properties ctx, Assignment input) {
		return save(ctx, input, null, null);
	}

	/**
	 * A null or empty replacement leaves the stored token unchanged. Otherwise its length must be
	 * 16 to 512 with no whitespace or control characters, so 15 characters fail and 16 pass.
	 */
	public Assignment save(Properties ctx, Assignment input, TokenSettings tokenInput, String replacement) {
		HubPolicy.requireSystemUser(ctx);
		HubPolicy.requireAdministrator(ctx);
		ApiAuditRetention.validateDays(input.days);
		if (replacement != null && !replacement.isEmpty() && (replacement.length() > 512
			|| replacement.length() < 16 || replacement.chars().anyMatch(c -> Character.isWhitespace(c)
			|| Character.isISOControl(c))))
			throw new IllegalArgumentException("El nuevo token debe tener entre 16 y 512 caracteres, sin espacios ni controles.");
		// A fresh named transaction; every exit path rolls it back or commits it, and finally
		// closes it.
		Trx transaction = Trx.get(Trx.createTrxName("HubPublishedApiSave"), true);
		try {
			// This first read runs outside the transaction. It validates access and supplies
			// configured, so the forced flags apply to input before anything is written.
			Assignment current = get(ctx, input.operationId, input.userId, null, false);
			input.sensitive = current.configured || input.sensitive;
			input.audit = input.sensitive || input.audit;
			// The user row is locked before the assignment row, the same order for every save, so
			// concurrent saves for one user wait instead of overlapping.
			DB.getSQLValueEx(transaction.getTrxName(), "SELECT AD_User_ID FROM adempiere.AD_User WHERE "
				+ "AD_User_ID=? AND AD_Client_ID=? FOR UPDATE", input.userId, Env.getAD_Client_ID(ctx));
			if (tokenInput != null) {
				TokenSettings stored = token(ctx, input.userId, transaction.getTrxName(), true);
				// The token form must be for the same user and carry the Updated value stored now.
				// Otherwise another change happened after the form was loaded.
				if (tokenInput.userId != input.userId || !Objects.equals(
					stored.updated, tokenInput.updated))
					throw new IllegalArgumentException("La configuración del usuario cambió. Vuelve a seleccionarlo.");
				GenericPO user = new GenericPO("AD_User", ctx, input.userId, transaction.getTrxName());
				if (replacement != null && !replacement.isEmpty())
					user.set_ValueOfColumn("AJ_APIToken", replacement);
				// The expiry and revoked values are always written from tokenInput, even when no
				// replacement token is given.
				user.set_ValueOfColumn("AJ_APITokenValidTo", tokenInput.expires);
				user.set_ValueOfColumn("AJ_IsAPITokenRevoked", tokenInput.revoked);
				user.saveEx();
				// Passing stored.updated makes the new Updated strictly later than the value the
				// form was loaded with.
				stampVersion(ctx, "AD_User", input.userId, stored.updated, transaction.getTrxName());
			}
			DB.getSQLValueEx(transaction.getTrxName(), "SELECT AJ_UserAPIAccess_ID FROM "
				+ "adempiere.AJ_UserAPIAccess WHERE AD_User_ID=? AND AD_Client_ID=? "
				+ "AND AJ_APIOperation_ID=? FOR UPDATE", input.userId, Env.getAD_Client_ID(ctx),
				input.operationId);
			// This second read runs inside the transaction, after the token write, so tokenValid
			// reflects the token as just saved.
			current = get(ctx, input.operationId, input.userId, transaction.getTrxName(), true);
			// The save is stale if the row appeared or vanished (id differs) or was edited
			// (updated differs) since the caller loaded it.
			if (current.id != input.id || !Objects.equals(current.updated, input.updated))
				throw new IllegalArgumentException("La asignación cambió. Vuelve a seleccionar al usuario antes de guardar.");
			// Active access needs a valid token, with one exception: an assignment that is already
			// active and saved together with token settings. Example: enabling a new assignment
			// for a user with a revoked token fails, while editing an active one alongside a token
			// change passes.
			if (input.active && !current.tokenValid && (!current.active || tokenInput == null))
				throw new IllegalArgumentException("El usuario necesita un token API vigente para habilitar el acceso.");
			MUserAPIAccess row = new MUserAPIAccess(ctx, current.id, transaction.getTrxName());
			// A new row takes the client from the context and the organization from the user's own
			// AD_Org_ID.
			if (current.id == 0) {
				row.set_ValueOfColumn("AD_Client_ID", Env.getAD_Client_ID(ctx));
				row.set_ValueOfColumn("AD_Org_ID", DB.getSQLValueEx(transaction.getTrxName(),
					"SELECT AD_Org_ID FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=?",
					input.userId, Env.getAD_Client_ID(ctx)));
				row.set_ValueOfColumn("AD_User_ID", input.userId);
				row.set_ValueOfColumn("AJ_APIOperation_ID", input.operationId);
			}
			row.set_ValueOfColumn("IsActive", input.active);
			row.set_ValueOfColumn("IsAuditEnabled", input.audit);
			row.set_ValueOfColumn("IsSensitive", input.sensitive);
			row.set_ValueOfColumn("AuditRetentionDays", input.days);
			row.saveEx();
			stampVersion(ctx, "AJ_UserAPIAccess", row.get_ID(), current.updated, transaction.getTrxName());
			transaction.commit(true);
			// The result is reread after commit, outside the closed transaction, so the caller
			// gets the new Updated to use on its next save.
			return get(ctx, input.operationId, input.userId);
		} catch(RuntimeException failure) {
			transaction.rollback();
			throw failure;
		} catch(Exception failure) {
			transaction.rollback();
			throw new IllegalStateException("No se pudo guardar la asignación API.", failure);
		} finally {
			transaction.close();
		}
	}

	/**
	 * Table names are concatenated into the SQL, so only the two listed tables are accepted.
	 * greatest makes Updated strictly later than previous. Example: previous 10:00:00.000005 with
	 * the clock at 10:00:00.000003 gives 10:00:00.000006. A null previous gives roughly clock plus
	 * 1 microsecond.
	 */
	private static void stampVersion(Properties ctx, String table, int id, Timestamp previous,
			String transaction) {
		if (!"AD_User".equals(table) && !"AJ_UserAPIAccess".equals(table))
			throw new IllegalArgumentException("Tabla de versión no soportada.");
		int changed = DB.executeUpdateEx("UPDATE adempiere." + table + " SET "
			+ "Updated=greatest(clock_timestamp(),coalesce(?::timestamp,clock_timestamp())+interval '1 microsecond') "
			+ "WHERE " + table + "_ID=? AND AD_Client_ID=?",
			new Object[]{previous, id, Env.getAD_Client_ID(ctx)}, transaction);
		// Exactly one row must change, otherwise the version was not kept and the transaction
		// fails.
		if (changed != 1) throw new IllegalStateException("No se pudo conservar la versión de la configuración API.");
	}

	/**
	 * One row of AJ_APIAccessLog with the API code, name and revision recorded in the row itself.
	 */
	public static final class LogEntry {
		public Timestamp created;
		public Timestamp expires;
		public int userId;
		public int status;
		public long duration;
		public boolean sensitive;
		public String apiCode;
		public String apiName;
		public String userName;
		public String remoteAddress;
		public String requestId;
		public int apiRevision;
		private LogEntry() {}
	}

	/**
	 * Returns at most 26 rows starting at offset, newest first, and a negative offset is treated
	 * as 0. The log ID breaks ties on Created, so rows with equal times keep a fixed order across
	 * pages.
	 */
	public List<LogEntry> logs(Properties ctx, int operation, int offset) {
		HubPolicy.require(ctx, false);
		operation(ctx, operation);
		source(ctx, "AJ_APIAccessLog", false, "Created", "AD_User_ID", "HTTPStatus",
			"DurationMs", "IsSensitive", "AJ_APIOperation_ID", "AD_Client_ID", "AD_Org_ID", "AuditExpiresAt",
			"ConfiguredAPICode", "ConfiguredAPIName", "ConfiguredAPIRevision",
			"AuthenticatedUserName", "RemoteAddress", "RequestID");
		String sql = HubPolicy.access(HubPolicy.require(ctx, false),
			"SELECT Created,AD_User_ID,HTTPStatus,DurationMs,IsSensitive,AuditExpiresAt,"
			+ "ConfiguredAPICode,ConfiguredAPIName,ConfiguredAPIRevision,"
			+ "AuthenticatedUserName,RemoteAddress,RequestID "
			+ "FROM adempiere.AJ_APIAccessLog "
			+ "WHERE AD_Client_ID=? AND AJ_APIOperation_ID=?", "AJ_APIAccessLog")
			+ " ORDER BY Created DESC,AJ_APIAccessLog_ID DESC LIMIT 26 OFFSET ?";
		List<LogEntry> result = new ArrayList<>();
		try(PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setInt(1, Env.getAD_Client_ID(ctx));
			p.setInt(2, operation);
			p.setInt(3, Math.max(0, offset));
			try(ResultSet r = p.executeQuery()) {
				while(r.next()) {
					LogEntry row = new LogEntry();
					row.created = r.getTimestamp(1);
					row.userId = r.getInt(2);
					row.status = r.getInt(3);
					row.duration = r.getLong(4);
					row.sensitive = "Y".equals(r.getString(5));
					row.expires = r.getTimestamp(6);
					row.apiCode = r.getString(7);
					row.apiName = r.getString(8);
					row.apiRevision = r.getInt(9);
					row.userName = r.getString(10);
					row.remoteAddress = r.getString(11);
					row.requestId = r.getString(12);
					result.add(row);
				}
			}
		} catch(SQLException failure) {
			throw failure(failure);
		}
		return result;
	}

	/**
	 * Table-level permission is checked before column-level permission, for read or write as
	 * requested.
	 */
	private static void source(Properties ctx, String table, boolean write, String... columns) {
		if (write) AssistantSecurity.requireTableWrite(ctx, HubPolicy.table(table));
		else AssistantSecurity.requireTableRead(ctx, HubPolicy.table(table));
		HubPolicy.columns(ctx, table, write, columns);
	}

	/**
	 * Passes only if the id names an active client-0 operation the role may read and whose Value,
	 * HTTPMethod and Endpoint all match one ApiOperation constant. A missing row falls through to
	 * the final SecurityException.
	 */
	private static void operation(Properties ctx, int id) {
		AssistantSecurity.requireHubApiCatalogRead(ctx);
		MRole role = HubPolicy.require(ctx, false);
		if (!role.isRecordAccess(HubPolicy.table("AJ_APIOperation"), id, true))
			throw new SecurityException("La API no está autorizada para tu rol.");
		try(PreparedStatement p = DB.prepareStatement("SELECT Value,HTTPMethod,Endpoint FROM adempiere."
			+ "AJ_APIOperation WHERE AJ_APIOperation_ID=? AND AD_Client_ID=0 AND IsActive='Y'", null)) {
			p.setInt(1, id);
			try(ResultSet r = p.executeQuery()) {
				if (r.next()) for (ApiOperation operation : ApiOperation.values())
					if (operation.getCode().equals(r.getString(1))
						&& operation.getMethod().equals(r.getString(2))
						&& operation.getEndpoint().equals(r.getString(3))) return;
			}
		} catch(SQLException failure) {
			throw failure(failure);
		}
		throw new SecurityException("La operación API no está registrada o ya no está activa.");
	}

	/**
	 * Turns a checked SQLException into an unchecked one, so the save transaction's runtime catch
	 * rolls it back.
	 */
	private static IllegalStateException failure(SQLException cause) {
		return new IllegalStateException("No se pudo consultar la configuración de APIs de Eureka.", cause);
	}
}
