/*
 * Finds the on-screen instruction of a published training guide step for a given window, form or
 * tab and target key. It answers only after the caller passes role and read-access checks, and
 * only when the guide's stored IlwaSourceHash equals a SHA-256 freshly computed from its guide,
 * step and chapter rows. sourceHash builds that digest from field text joined by unit separators.
 * stepWindowSql and stepFormSql supply the SQL that resolves which surface a step belongs to, and
 * both queries embed them. supportsSurface asks the cheaper question of whether any current,
 * hash-valid guide has instructed steps on a window or form.
 */
package org.telnolia.ai.ilwa;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;

import org.telnolia.ai.AssistantCapabilities;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.eurekatasks.EurekaTasksSecurity;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class IlwaKnowledge {
	/**
	 * Compared with the guide Value in contextual mode, so loadContextualStep only returns steps
	 * of the guide whose Value equals this key.
	 */
	public static final String TASKS_REVIEW_KEY = "SAMPLE_EKT_REQUERIMIENTOS_CURSO";

	/**
	 * Immutable result holding the step's IlwaInstruction and IlwaActionKey plus the guide Name;
	 * actionKey may be null when the column is null.
	 */
	public static final class Advice {
		public final String instruction;
		public final String actionKey;
		public final String sourceTitle;
		public Advice(String instruction, String actionKey, String sourceTitle) {
			this.instruction = instruction;
			this.actionKey = actionKey;
			this.sourceTitle = sourceTitle;
		}
	}

	/**
	 * Caps the rows of both candidate queries; if all 25 fetched rows belong to guides with stale
	 * hashes, nothing is returned even when valid rows lie further down.
	 */
	private static final int MAX_KNOWLEDGE_CANDIDATES = 25;

	private static final CLogger log = CLogger.getCLogger(IlwaKnowledge.class);

	private IlwaKnowledge() {
	}

	public static Advice load(Properties ctx, int windowId, int formId, int tabId, String target) {
		// Guide id 0 disables the guide filter and keeps only the newest version of each guide
		// Value.
		return load(ctx, windowId, formId, tabId, target, 0);
	}

	public static Advice load(Properties ctx, int windowId, int formId, int tabId, String target, int guideId) {
		return load(ctx, windowId, formId, tabId, target, guideId, null);
	}

	/**
	 * Requires a target prefixed ekt-training-, a step code prefixed ACT_, the ilwaAdvise
	 * capability and a resolved principal; any refusal, including a SecurityException, yields
	 * null. Window, form and tab are passed as 0, which authorizedSurface accepts only because the
	 * tab is 0.
	 */
	public static Advice loadContextualStep(Properties ctx, int guideId, String target, String stepCode) {
		if (ctx == null || guideId <= 0 || target == null || !target.startsWith("ekt-training-")
				|| stepCode == null || !stepCode.startsWith("ACT_"))
			return null;
		try {
			return AssistantSecurity.readAuthorized(ctx, () -> {
				if (!AssistantCapabilities.ilwaAdvise(ctx)
						|| EurekaTasksSecurity.resolvePrincipal(ctx) == null)
					return null;
				return load(ctx, 0, 0, 0, target, guideId, stepCode);
			});
		} catch (SecurityException noPermission) {
			return null;
		}
	}

	private static Advice load(Properties ctx, int windowId, int formId, int tabId, String target,
			int guideId, String stepCode) {
		// Blank targets are refused before any access check or query runs.
		if (ctx == null || target == null || target.trim().isEmpty())
			return null;
		if (!authorizedSurface(ctx, windowId, formId, tabId, target))
			return null;
		// Contextual mode narrows to FORM_CONTROL steps with no action or suggestion key in the
		// guide named by TASKS_REVIEW_KEY, and adds placeholders 9 and 10.
		String contextual = stepCode == null ? ""
				: " AND g.Value=? AND s.Value=? AND s.TargetKind='FORM_CONTROL' "
				+ "AND COALESCE(s.IlwaActionKey,'')='' AND COALESCE(s.IlwaSuggestionKey,'')=''";
		// A nonzero guideId in the first placeholder switches off the newest-version filter, so an
		// explicit id may reach an older version. Equal VersionNo is settled by the larger guide
		// ID. Target pos-field-product also matches steps keyed POS_LINE_ADDED.
		String sql = "SELECT g.AJ_AI_TrainingGuide_ID,g.Name,g.IlwaSourceHash,"
				+ "s.IlwaInstruction,s.IlwaActionKey "
				+ "FROM AJ_AI_TrainingGuide g "
				+ "JOIN AJ_AI_TrainingStep s ON s.AJ_AI_TrainingGuide_ID=g.AJ_AI_TrainingGuide_ID "
				+ "WHERE g.AD_Client_ID=0 AND g.IsActive='Y' AND g.IsPublished='Y' AND g.IlwaReady='Y' "
				+ "AND (?<>0 OR NOT EXISTS (SELECT 1 FROM AJ_AI_TrainingGuide newer WHERE newer.AD_Client_ID=0 "
				+ "AND newer.IsActive='Y' AND newer.IsPublished='Y' AND newer.IlwaReady='Y' AND newer.Value=g.Value "
				+ "AND (newer.VersionNo>g.VersionNo OR (newer.VersionNo=g.VersionNo AND newer.AJ_AI_TrainingGuide_ID>g.AJ_AI_TrainingGuide_ID)))) "
				+ "AND " + stepWindowSql() + "=? AND " + stepFormSql() + "=? "
				+ "AND s.IsActive='Y' AND COALESCE(s.AD_Tab_ID,0)=? "
				+ "AND (s.TargetKey=? OR (?='pos-field-product' AND s.TargetKey='POS_LINE_ADDED')) "
				+ "AND COALESCE(s.IlwaInstruction,'')<>'' "
				+ "AND (?=0 OR g.AJ_AI_TrainingGuide_ID=?)"
				+ contextual
				+ " ORDER BY g.VersionNo DESC,g.AJ_AI_TrainingGuide_ID DESC,s.SeqNo,s.AJ_AI_TrainingStep_ID "
				+ "FETCH FIRST " + MAX_KNOWLEDGE_CANDIDATES + " ROWS ONLY";
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setQueryTimeout(3);
			// Binding order must follow the placeholders: guideId, window, form, tab, target
			// twice, then guideId twice.
			p.setInt(1, guideId);
			p.setInt(2, windowId);
			p.setInt(3, formId);
			p.setInt(4, tabId);
			p.setString(5, target);
			p.setString(6, target);
			p.setInt(7, guideId);
			p.setInt(8, guideId);
			if (stepCode != null) {
				p.setString(9, TASKS_REVIEW_KEY);
				p.setString(10, stepCode);
			}
			try (ResultSet r = p.executeQuery()) {
				int checkedGuide = -1;
				boolean valid = false;
				// The source hash is verified once per guide; rows of guides with a stale hash are skipped
				while (r.next()) {
					int id = r.getInt(1);
					if (id != checkedGuide) {
						String computed = sourceHash(id);
						// A null hash means the guide's source rows could not be read, so the
						// lookup stops instead of trying older candidates.
						if (computed == null) return null;
						checkedGuide = id;
						valid = isSourceHashValid(r.getString(3), computed);
					}
					if (valid)
						return new Advice(r.getString(4), r.getString(5), r.getString(2));
				}
			}
		} catch (Exception ex) {
			// Any failure, including the 3-second query timeout, is logged and ends in null.
			logFailure("cargar orientación", ex);
		}
		return null;
	}

	public static boolean supportsSurface(int windowId, int formId) {
		// Checks access against the environment's global context.
		return supportsSurface(Env.getCtx(), windowId, formId);
	}

	public static boolean supportsSurface(Properties ctx, int windowId, int formId) {
		// Negative ids are refused; 0 means no window or form and matches steps whose resolved
		// surface is 0.
		if (windowId < 0 || formId < 0)
			return false;
		try {
			AssistantSecurity.requireRole(ctx);
			if (windowId > 0)
				AssistantSecurity.requireWindowRead(ctx, windowId);
			if (formId > 0)
				AssistantSecurity.requireFormRead(ctx, formId);
		} catch (SecurityException noPermission) {
			return false;
		}
		// Unlike load, the newest-version filter is always applied and only the existence of an
		// instructed step on the surface is tested.
		String sql = "SELECT g.AJ_AI_TrainingGuide_ID,g.IlwaSourceHash "
				+ "FROM AJ_AI_TrainingGuide g "
				+ "WHERE g.AD_Client_ID=0 AND g.IsActive='Y' AND g.IsPublished='Y' AND g.IlwaReady='Y' "
				+ "AND NOT EXISTS (SELECT 1 FROM AJ_AI_TrainingGuide newer WHERE newer.AD_Client_ID=0 "
				+ "AND newer.IsActive='Y' AND newer.IsPublished='Y' AND newer.IlwaReady='Y' AND newer.Value=g.Value "
				+ "AND (newer.VersionNo>g.VersionNo OR (newer.VersionNo=g.VersionNo AND newer.AJ_AI_TrainingGuide_ID>g.AJ_AI_TrainingGuide_ID))) "
				+ "AND EXISTS (SELECT 1 FROM AJ_AI_TrainingStep s WHERE s.AJ_AI_TrainingGuide_ID=g.AJ_AI_TrainingGuide_ID "
				+ "AND s.IsActive='Y' AND COALESCE(s.IlwaInstruction,'')<>'' AND "
				+ stepWindowSql() + "=? AND " + stepFormSql() + "=?) "
				+ "ORDER BY g.VersionNo DESC,g.AJ_AI_TrainingGuide_ID DESC FETCH FIRST " + MAX_KNOWLEDGE_CANDIDATES + " ROWS ONLY";
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setQueryTimeout(3);
			p.setInt(1, windowId);
			p.setInt(2, formId);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					// Tries candidates newest first; the first matching hash gives true, while a
					// failed hash computation gives false at once.
					String computed = sourceHash(r.getInt(1));
					if (computed == null)
						return false;
					if (isSourceHashValid(r.getString(2), computed))
						return true;
				}
			}
		} catch (Exception ex) {
			logFailure("comprobar superficie", ex);
		}
		return false;
	}

	private static boolean authorizedSurface(Properties ctx, int windowId, int formId, int tabId, String target) {
		try {
			// Order of checks: role, window, form, then the tab's table and, if the target names
			// an active column of that table, that column.
			AssistantSecurity.requireRole(ctx);
			if (windowId > 0)
				AssistantSecurity.requireWindowRead(ctx, windowId);
			if (formId > 0)
				AssistantSecurity.requireFormRead(ctx, formId);
			if (tabId > 0) {
				// The tab must be active and, when windowId is nonzero, belong to that window;
				// otherwise tableId is 0 and the surface is refused.
				int tableId = DB.getSQLValueEx(null,
						"SELECT AD_Table_ID FROM AD_Tab WHERE AD_Tab_ID=? AND IsActive='Y' "
								+ "AND (?=0 OR AD_Window_ID=?)", tabId, windowId, windowId);
				if (tableId <= 0) return false;
				AssistantSecurity.requireTableRead(ctx, tableId);
				int columnId = DB.getSQLValueEx(null,
						"SELECT AD_Column_ID FROM AD_Column WHERE AD_Table_ID=? AND ColumnName=? AND IsActive='Y'",
						tableId, target);
				if (columnId > 0)
					AssistantSecurity.requireColumnRead(ctx, tableId, columnId);
			}
		} catch (SecurityException noPermission) {
			return false;
		}
		// Even after passing all checks, a bare tab is refused: (0,0,5) gives false, while (0,0,0)
		// from loadContextualStep gives true.
		return windowId > 0 || formId > 0 || tabId == 0;
	}

	static boolean isSourceHashValid(String stored, String computed) {
		// Both sides must be well-formed digests, so two nulls or two equal malformed strings do
		// not count as a match.
		return isSha256(stored) && isSha256(computed) && stored.equals(computed);
	}

	// Accepts only a 64-character lowercase hex digest
	private static boolean isSha256(String value) {
		if (value == null || value.length() != 64) return false;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) return false;
		}
		return true;
	}

	/**
	 * Returns SQL that needs aliases s and g in the enclosing query. The window comes from the
	 * step's active tab, else the preceding required menu step, else the guide, else 0.
	 */
	public static String stepWindowSql() {
		return "COALESCE((SELECT t.AD_Window_ID FROM AD_Tab t WHERE t.AD_Tab_ID=s.AD_Tab_ID AND t.IsActive='Y'),"
				+ navigationSurfaceSql(false) + ",g.AD_Window_ID,0)";
	}

	public static String stepFormSql() {
		// A step bound to a tab always resolves to form 0, so tab steps match only window
		// surfaces.
		return "CASE WHEN COALESCE(s.AD_Tab_ID,0)>0 THEN 0 ELSE "
				+ "COALESCE(" + navigationSurfaceSql(true) + ",g.AD_Form_ID,0) END";
	}

	// Surface opened by the closest preceding required menu step of the same chapter
	private static String navigationSurfaceSql(boolean form) {
		// The subquery yields 0, not null, when the chosen menu opens the other kind of surface,
		// so the caller's COALESCE stops there; it is null only when no such menu step exists. The
		// ::text cast is PostgreSQL syntax.
		return "(SELECT COALESCE(m." + (form ? "AD_Form_ID" : "AD_Window_ID") + ",0) "
				+ "FROM AJ_AI_TrainingStep nav JOIN AD_Menu m ON nav.TargetKey='@Menu:'||m.AD_Menu_ID::text "
				+ "WHERE nav.AJ_AI_TrainingGuide_ID=g.AJ_AI_TrainingGuide_ID "
				+ "AND nav.AJ_AI_TrainingChapter_ID=s.AJ_AI_TrainingChapter_ID AND nav.IsActive='Y' "
				+ "AND nav.Enforcement='REQUIRE' AND nav.SeqNo<s.SeqNo AND m.IsActive='Y' AND m.Action IN ('W','X') "
				+ "ORDER BY nav.SeqNo DESC,nav.AJ_AI_TrainingStep_ID DESC FETCH FIRST 1 ROW ONLY)";
	}

	public static String sourceHash(int guideId) {
		return sourceHash(guideId, null);
	}

	/**
	 * Returns null for a nonpositive id, a guide missing under client 0, or any read failure. The
	 * text holds 8 guide fields, then 13 per step, then 6 per chapter, inactive rows included;
	 * changing any column, order or separator alters every hash and invalidates stored values.
	 */
	public static String sourceHash(int guideId, String trxName) {
		if (guideId <= 0)
			return null;
		StringBuilder text = new StringBuilder();
		try (PreparedStatement p = DB.prepareStatement(
				"SELECT Value,Name,COALESCE(IlwaObjective,''),COALESCE(AD_Window_ID,0),COALESCE(AD_Form_ID,0),"
						+ "VersionNo,IsActive,IsPublished FROM AJ_AI_TrainingGuide "
						+ "WHERE AJ_AI_TrainingGuide_ID=? AND AD_Client_ID=0", trxName)) {
			p.setQueryTimeout(3);
			p.setInt(1, guideId);
			try (ResultSet r = p.executeQuery()) {
				if (!r.next()) return null;
				// IsActive and IsPublished are hashed too, so toggling either changes the digest.
				for (int i = 1; i <= 8; i++) part(text, r.getString(i));
			}
		} catch (Exception ex) {
			logFailure("leer metadatos de fuente", ex);
			return null;
		}
		// The trxName passed in is used here as well, so a guide's steps are read in the caller's
		// transaction.
		try (PreparedStatement p = DB.prepareStatement(
				"SELECT Value,COALESCE(TargetKey,''),COALESCE(Instruction,''),COALESCE(IlwaInstruction,''),"
						+ "COALESCE(IlwaSuggestionKey,''),COALESCE(IlwaActionKey,''),COALESCE(AD_Tab_ID,0),"
						+ "SeqNo,COALESCE(ConditionType,''),COALESCE(ConditionExpression,''),"
						+ "COALESCE(SuggestionSQL,''),COALESCE(AdvanceMode,''),IsActive "
						+ "FROM AJ_AI_TrainingStep "
						+ "WHERE AJ_AI_TrainingGuide_ID=? ORDER BY SeqNo,AJ_AI_TrainingStep_ID", trxName)) {
			p.setQueryTimeout(3);
			p.setInt(1, guideId);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					for (int i = 1; i <= 13; i++) part(text, r.getString(i));
				}
			}
		} catch (Exception ex) {
			logFailure("leer pasos de fuente", ex);
			return null;
		}
		try (PreparedStatement p = DB.prepareStatement(
				"SELECT Value,Name,COALESCE(Objective,''),SeqNo,PreparationType,IsActive "
						+ "FROM AJ_AI_TrainingChapter WHERE AJ_AI_TrainingGuide_ID=? ORDER BY SeqNo,AJ_AI_TrainingChapter_ID", trxName)) {
			p.setQueryTimeout(3);
			p.setInt(1, guideId);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					for (int i = 1; i <= 6; i++) part(text, r.getString(i));
				}
			}
		} catch (Exception ex) {
			logFailure("leer capítulos de fuente", ex);
			return null;
		}
		try {
			byte[] bytes = MessageDigest.getInstance("SHA-256")
					.digest(text.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(64);
			// Each byte becomes two lowercase hex digits, for example 0x0a becomes 0a, giving the
			// 64 characters isSha256 accepts.
			for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception ex) {
			// Every Java platform must provide SHA-256, so this only wraps an unexpected failure.
			throw new IllegalStateException("SHA-256 no disponible", ex);
		}
	}

	private static void logFailure(String operation, Exception ex) {
		// Only the operation, exception class and SQLState are logged, never the exception
		// message.
		String state = ex instanceof SQLException ? "; SQLState=" + ((SQLException) ex).getSQLState() : "";
		log.log(Level.WARNING, "IlwaKnowledge no pudo " + operation + "; tipo de error: "
				+ ex.getClass().getName() + state);
	}

	// Appends a value followed by the unit separator character
	private static void part(StringBuilder text, String value) {
		// The separator keeps field boundaries apart, so ("ab","c") and ("a","bc") hash
		// differently, while null and empty produce the same text.
		text.append(value == null ? "" : value).append('\u001f');
	}
}
