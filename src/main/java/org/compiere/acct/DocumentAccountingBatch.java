package org.compiere.acct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Posting of the processed documents of a client (one organization, or every organization the role
 * reaches) in an accounting date range, document by document in date order, each through the host's
 * Doc.postImmediate (in this server, whatever the client's accounting setting) in a transaction of its own. runPending posts the documents not yet
 * posted; runAfterReset first removes the existing accounting of each posted document (its Fact_Acct
 * rows, Posted back to N, as the host's FactAcctReset does) and posts it again. A run holds the
 * client's accounting lock exclusively (PostgreSQL advisory lock AD_Client_ID, -53223; the cost
 * rebuild takes it shared) and refuses ranges that touch a closed period.
 */
public final class DocumentAccountingBatch {
	private static final int ACCOUNTING_LOCK = -53223;

	private DocumentAccountingBatch() {
	}

	/** A range that reaches a period closed for posting; nothing was posted or reset. */
	public static final class ClosedPeriodException extends AdempiereUserError {
		private static final long serialVersionUID = 1L;

		private ClosedPeriodException(String message) {
			super(message);
		}
	}

	/** Counts of a run. */
	public static final class Result {
		private int documents, posted, failed, skipped, reset;

		public int getFailed() {
			return failed;
		}

		public int getSkipped() {
			return skipped;
		}

		public String summary() {
			return "Documentos contabilizados: " + posted + " de " + documents
					+ (reset > 0 ? "; contabilidad restablecida: " + reset : "")
					+ "; con error: " + failed + "; omitidos: " + skipped + ".";
		}
	}

	private record Document(int tableId, String table, int id, Timestamp date, boolean posted) {
		String label() {
			return table + " " + id + " (" + date.toLocalDateTime().toLocalDate() + ")";
		}
	}

	public static Result runPending(Properties ctx, int clientId, int orgId, Timestamp from, Timestamp to,
			Runnable cancelCheck, Consumer<String> log, Consumer<String> progress) throws AdempiereUserError {
		return run(ctx, clientId, orgId, from, to, false, cancelCheck, log, progress);
	}

	public static Result runAfterReset(Properties ctx, int clientId, int orgId, Timestamp from, Timestamp to,
			Runnable cancelCheck, Consumer<String> log, Consumer<String> progress) throws AdempiereUserError {
		return run(ctx, clientId, orgId, from, to, true, cancelCheck, log, progress);
	}

	/**
	 * The client is the session's, the organization (0: every one the role reaches) is of that
	 * client and reached by the role, the range is ordered (an empty bound leaves that side open),
	 * and the client has an accounting schema.
	 */
	public static void validateScope(Properties ctx, int clientId, int orgId, Timestamp from, Timestamp to) {
		if (clientId <= 0 || clientId != Env.getAD_Client_ID(ctx))
			throw new AdempiereException("La contabilización debe ser de la compañía de la sesión.");
		if (orgId > 0 && (DB.getSQLValue(null, "SELECT AD_Client_ID FROM AD_Org WHERE AD_Org_ID=?", orgId) != clientId
				|| !MRole.getDefault(ctx, false).isOrgAccess(orgId, true)))
			throw new AdempiereException("La organización no es de la compañía o el rol no tiene acceso a ella.");
		if (from != null && to != null && to.before(from))
			throw new AdempiereException("Ingrese un rango válido de fechas contables.");
		if (MAcctSchema.getClientAcctSchema(ctx, clientId).length == 0)
			throw new AdempiereException("La compañía no tiene esquema contable.");
	}

	/**
	 * Refuses when a period of the calendar (the organization's, else the client's; with organization
	 * 0 every calendar of the client) that overlaps the range is closed or permanently closed for the
	 * document base type (null: for any).
	 */
	public static void validateNoClosedPeriods(int clientId, int orgId, String docBaseType, Timestamp from,
			Timestamp to, String trxName) throws AdempiereUserError {
		String closed = DB.getSQLValueString(trxName, "SELECT p.Name || ' (' || pc.DocBaseType || ')'"
				+ " FROM C_PeriodControl pc JOIN C_Period p ON p.C_Period_ID=pc.C_Period_ID"
				+ " JOIN C_Year y ON y.C_Year_ID=p.C_Year_ID"
				+ " WHERE pc.AD_Client_ID=? AND pc.IsActive='Y' AND p.IsActive='Y' AND pc.PeriodStatus IN ('C','P')"
				+ " AND (CAST(? AS VARCHAR) IS NULL OR pc.DocBaseType=?)"
				+ " AND (CAST(? AS TIMESTAMP) IS NULL OR p.EndDate >= date_trunc('day', CAST(? AS TIMESTAMP)))"
				+ " AND (CAST(? AS TIMESTAMP) IS NULL OR p.StartDate <= CAST(? AS TIMESTAMP))"
				+ " AND (?=0 OR y.C_Calendar_ID=COALESCE((SELECT NULLIF(C_Calendar_ID,0) FROM AD_OrgInfo WHERE AD_Org_ID=?),"
				+ " (SELECT C_Calendar_ID FROM AD_ClientInfo WHERE AD_Client_ID=?)))"
				+ " ORDER BY p.StartDate, pc.DocBaseType LIMIT 1",
				clientId, docBaseType, docBaseType, from, from, to, to, orgId, orgId, clientId);
		if (closed != null)
			throw new ClosedPeriodException("El período " + closed
					+ " está cerrado: reabra el período o elija fechas contables de períodos abiertos.");
	}

	private static Result run(Properties ctx, int clientId, int orgId, Timestamp from, Timestamp to, boolean reset,
			Runnable cancelCheck, Consumer<String> log, Consumer<String> progress) throws AdempiereUserError {
		validateScope(ctx, clientId, orgId, from, to);
		Connection lock = lock(clientId);
		try {
			validateNoClosedPeriods(clientId, orgId, null, from, to, null);
			List<Document> documents = documents(ctx, clientId, orgId, from, to, reset);
			MAcctSchema[] schemas = MAcctSchema.getClientAcctSchema(ctx, clientId);
			Result result = new Result();
			result.documents = documents.size();
			for (int i = 0; i < documents.size(); i++) {
				Document document = documents.get(i);
				cancelCheck.run();
				if (progress != null)
					progress.accept("Contabilizando " + (i + 1) + " de " + documents.size() + ": " + document.label());
				// Processing=Y is the host's mark of a document that another session is posting.
				if ("Y".equals(DB.getSQLValueString(null, "SELECT Processing FROM " + document.table + " WHERE "
						+ document.table + "_ID=?", document.id))) {
					result.skipped++;
					log.accept(document.label() + ": omitido, otra sesión lo está procesando.");
					continue;
				}
				if (reset && document.posted) {
					resetAccounting(document);
					result.reset++;
				}
				String error = Doc.postImmediate(schemas, document.tableId, document.id, reset, null);
				if (error == null)
					result.posted++;
				else {
					result.failed++;
					log.accept(document.label() + ": " + error);
				}
			}
			log.accept(result.summary());
			return result;
		} finally {
			unlock(lock, clientId);
		}
	}

	/** The processed documents of every posting table in the range, by accounting date. */
	private static List<Document> documents(Properties ctx, int clientId, int orgId, Timestamp from, Timestamp to,
			boolean reset) {
		List<Document> documents = new ArrayList<>();
		MRole role = MRole.getDefault(ctx, false);
		for (String table : Doc.getDocumentsTableName()) {
			String date = Doc.getDateAcctColumnName(table);
			List<Object> parameters = new ArrayList<>(List.of(clientId));
			StringBuilder sql = new StringBuilder("SELECT ").append(table).append("_ID, ").append(date)
					.append(", Posted FROM ").append(table).append(" WHERE AD_Client_ID=? AND Processed='Y'")
					.append(reset ? "" : " AND Posted<>'Y'");
			if (orgId > 0) {
				sql.append(" AND AD_Org_ID=?");
				parameters.add(orgId);
			}
			if (from != null) {
				sql.append(" AND ").append(date).append(" >= date_trunc('day', CAST(? AS TIMESTAMP))");
				parameters.add(from);
			}
			if (to != null) {
				sql.append(" AND ").append(date).append(" < date_trunc('day', CAST(? AS TIMESTAMP)) + INTERVAL '1 day'");
				parameters.add(to);
			}
			String access = role.addAccessSQL(sql.toString(), table, MRole.SQL_NOTQUALIFIED, MRole.SQL_RO);
			int tableId = MTable.getTable_ID(table);
			try (PreparedStatement statement = DB.prepareStatement(access, null)) {
				DB.setParameters(statement, parameters);
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next())
						documents.add(new Document(tableId, table, rs.getInt(1), rs.getTimestamp(2),
								"Y".equals(rs.getString(3))));
				}
			} catch (SQLException e) {
				throw new AdempiereException("No fue posible leer los documentos de " + table + ".", e);
			}
		}
		documents.sort(Comparator.comparing(Document::date).thenComparing(Document::tableId).thenComparing(Document::id));
		return documents;
	}

	private static void resetAccounting(Document document) {
		Trx trx = Trx.get(Trx.createTrxName("AcctReset"), true);
		try {
			DB.executeUpdateEx("DELETE FROM Fact_Acct WHERE AD_Table_ID=? AND Record_ID=?",
					new Object[] { document.tableId, document.id }, trx.getTrxName());
			DB.executeUpdateEx("UPDATE " + document.table + " SET Posted='N' WHERE " + document.table + "_ID=?",
					new Object[] { document.id }, trx.getTrxName());
			trx.commit(true);
		} catch (SQLException e) {
			throw new AdempiereException("No fue posible restablecer la contabilidad de " + document.label() + ".", e);
		} finally {
			trx.close();
		}
	}

	/** The client's accounting lock, on a connection of its own held for the whole run. */
	private static Connection lock(int clientId) throws AdempiereUserError {
		Connection connection = DB.createConnection(true, Connection.TRANSACTION_READ_COMMITTED);
		try (PreparedStatement statement = connection.prepareStatement("SELECT pg_try_advisory_lock(?, ?)")) {
			statement.setInt(1, clientId);
			statement.setInt(2, ACCOUNTING_LOCK);
			try (ResultSet rs = statement.executeQuery()) {
				if (rs.next() && rs.getBoolean(1))
					return connection;
			}
		} catch (SQLException e) {
			close(connection);
			throw new AdempiereException("No fue posible tomar el bloqueo contable de la compañía.", e);
		}
		close(connection);
		throw new AdempiereUserError("Hay una contabilización o un costeo en curso para esta compañía. Espere a que termine y reintente.");
	}

	private static void unlock(Connection connection, int clientId) {
		try (PreparedStatement statement = connection.prepareStatement("SELECT pg_advisory_unlock(?, ?)")) {
			statement.setInt(1, clientId);
			statement.setInt(2, ACCOUNTING_LOCK);
			statement.execute();
		} catch (SQLException e) {
			throw new AdempiereException("No fue posible liberar el bloqueo contable de la compañía.", e);
		} finally {
			close(connection);
		}
	}

	private static void close(Connection connection) {
		try {
			connection.close();
		} catch (SQLException ignored) {
			// The lock ends with its session anyway.
		}
	}
}
