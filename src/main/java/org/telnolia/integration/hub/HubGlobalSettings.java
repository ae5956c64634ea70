/*
 * Reads and writes the global interval for sweeping API audit logs, stored as a System-level
 * AD_SysConfig row. Each public entry point checks access through AssistantSecurity, and the check
 * is repeated around the read and the save. save validates the minutes, runs the write in its own
 * transaction and commits it. After the commit it resets the MSysConfig cache. The package-level
 * save requires an open transaction, takes an advisory lock and delegates to saveRecord.
 */
package org.telnolia.integration.hub;

import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.api.ApiAuditSchedule;
import org.compiere.model.MSysConfig;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class HubGlobalSettings {

	private HubGlobalSettings() {
	}

	public static boolean systemUser(final Properties ctx) {
		return AssistantSecurity.isSystemOriginUser(ctx);
	}

	public static void require(final Properties ctx) {
		AssistantSecurity.requireHubGlobalParameters(ctx);
	}

	public static int minutes(final Properties ctx) {
		// Access is checked inside the authorized read and again after it, so the result is
		// returned only if both checks pass.
		final int result = AssistantSecurity.readAuthorized(ctx, () -> {
			require(ctx);
			return ApiAuditSchedule.minutes();
		});
		require(ctx);
		return result;
	}

	public static void save(final Properties ctx, final int minutes) {
		ApiAuditSchedule.validate(minutes);
		require(ctx);
		// The write gets its own transaction. Any failure rolls it back, checked exceptions are
		// wrapped and runtime ones are rethrown unchanged.
		final Trx trx = Trx.get(Trx.createTrxName("HubGlobalRetention"), true);
		try {
			save(ctx, minutes, trx.getTrxName());
			trx.commit(true);
			// The cache is cleared only after the commit, so later reads pick up the committed
			// value.
			MSysConfig.resetCache();
		} catch (final Exception ex) {
			trx.rollback();
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			}
			throw new IllegalStateException("No se pudo guardar el intervalo global.", ex);
		} finally {
			trx.close();
		}
	}

	static void save(final Properties ctx, final int minutes, final String transaction) {
		ApiAuditSchedule.validate(minutes);
		require(ctx);
		// The name must refer to an open Trx, because the lock below only lasts as long as that
		// transaction.
		if (transaction == null || Trx.get(transaction, false) == null) {
			throw new IllegalArgumentException("Se requiere una transacción para el ajuste global.");
		}
		// Serializes concurrent global updates for the rest of the transaction.
		DB.getSQLValueEx(transaction, "SELECT 1 FROM (SELECT pg_advisory_xact_lock(7342901440)) locked");
		saveRecord(ctx, "EUREKA_API_AUDIT_SWEEP_MINUTES", Integer.toString(minutes),
				"Intervalo global de limpieza de bitácoras API, en minutos.", transaction);
	}

	static void saveRecord(final Properties ctx, final String key, final String value,
			final String description, final String transaction) {
		require(ctx);
		// The query yields 0 when no System row exists, the row id when exactly one exists, and -1
		// when there are two or more.
		final int id = DB.getSQLValueEx(transaction, "SELECT CASE WHEN count(*)<=1 THEN coalesce(min(AD_SysConfig_ID),0) "
				+ "ELSE -1 END FROM adempiere.AD_SysConfig "
				+ "WHERE Name=? AND AD_Client_ID=0 AND AD_Org_ID=0", key);
		if (id < 0) {
			throw new IllegalStateException("Hay ajustes globales duplicados; revisar la instalación.");
		}
		// With id 0 this creates a new record; otherwise it loads the existing one within the same
		// transaction.
		final MSysConfig row = new MSysConfig(ctx, id, transaction);
		// An existing row must still be at client 0, org 0 and carry the same name before it is
		// overwritten.
		if (id > 0 && (row.getAD_Client_ID() != 0 || row.getAD_Org_ID() != 0 || !key.equals(row.getName()))) {
			throw new SecurityException("El ajuste global cambió de alcance.");
		}
		if (id == 0) {
			// A new row is forced to client 0, and the check below confirms both client and org
			// are 0 before saving.
			row.set_ValueOfColumn("AD_Client_ID", Integer.valueOf(0));
		}
		row.setAD_Org_ID(0);
		if (row.getAD_Client_ID() != 0 || row.getAD_Org_ID() != 0) {
			throw new SecurityException("El ajuste global debe pertenecer a System.");
		}
		row.setName(key);
		row.setValue(value);
		row.setDescription(description);
		row.setEntityType("U");
		row.setConfigurationLevel(MSysConfig.CONFIGURATIONLEVEL_System);
		row.setIsActive(true);
		// Access is checked again right before and after the save, so a failed check still aborts
		// the caller's transaction.
		require(ctx);
		row.saveEx();
		require(ctx);
	}
}
