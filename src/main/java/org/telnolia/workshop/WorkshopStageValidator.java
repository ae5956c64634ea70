/*
 * Model validator that checks AJ_WorkshopStage inserts, updates and deletes before they are
 * written. Each check takes a per-client exclusive workflow lock in the record's transaction. It
 * then rejects edits made on a stale copy by comparing the stored row with the record's old
 * values. After that it applies rules on stage codes, sequence order, orders still using the
 * stage, and the optional responsible user. Returning a message rejects the change and null lets
 * it proceed; the mandatory stages R, W and L are protected throughout.
 */
package org.telnolia.workshop;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.compiere.model.MClient;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.DB;

/** Enforces workshop stage identity, ownership, ordering, and order safety. */
public final class WorkshopStageValidator implements ModelValidator {
	private int clientId = -1;

	/**
	 * Registers for AJ_WorkshopStage changes only. A null client leaves clientId at -1.
	 */
	@Override
	public void initialize(ModelValidationEngine engine, MClient client) { clientId = client == null ? -1 : client.getAD_Client_ID(); engine.addModelChange("AJ_WorkshopStage", this); }
	@Override
	public int getAD_Client_ID() { return clientId; }
	@Override
	public String login(int orgId, int roleId, int userId) { return null; }
	@Override
	public String docValidate(PO po, int timing) { return null; }
	@Override
	public String modelChange(PO p, int t) throws Exception {
		// Only before-new, before-change and before-delete events are checked; every other event
		// passes.
		if (!"AJ_WorkshopStage".equals(p.get_TableName()) || (t != TYPE_BEFORE_NEW && t != TYPE_BEFORE_CHANGE && t != TYPE_BEFORE_DELETE)) return null;
		// Without a transaction, the lock and the reads below could not be tied to the write.
		if (p.get_TrxName() == null) return "Guarda la configuración de etapas dentro de una transacción; no se puede asegurar su coherencia sin ella.";
		// Moving an existing stage to another client or organization is refused outright.
		if (t == TYPE_BEFORE_CHANGE && (p.is_ValueChanged("AD_Client_ID") || p.is_ValueChanged("AD_Org_ID"))) return "No puedes trasladar una etapa existente a otra compañía u organización.";
		WorkshopWorkflowLock.exclusive(p.getAD_Client_ID(), p.get_TrxName());
		// Serialize stage changes per client and reject edits made on a stale copy.
		if (t != TYPE_BEFORE_NEW && p.get_ID() > 0 && !matchesStoredStage(p))
			return "La configuración de etapas cambió mientras la editabas. Recárgala antes de guardar o eliminar.";
		String code = p.get_ValueAsString("Value");
		// Before a change, the code to protect is the old stored value; String.valueOf turns a
		// null old value into "null", which matches none of R, W or L. For deletes the current
		// code stands in.
		String oldCode = t == TYPE_BEFORE_CHANGE ? String.valueOf(p.get_ValueOld("Value")) : code;
		// A delete or a code change is an identity change. Deactivation counts only when IsActive
		// actually changed to N.
		boolean identityChange = t == TYPE_BEFORE_DELETE || (t == TYPE_BEFORE_CHANGE && p.is_ValueChanged("Value"));
		boolean deactivation = t == TYPE_BEFORE_CHANGE && !p.isActive() && p.is_ValueChanged("IsActive");
		boolean archiving = identityChange || deactivation;
		if (archiving && Arrays.asList("R", "W", "L").contains(oldCode))
			return "Recepción (R), En proceso (W) y Terminado (L) son etapas obligatorias; no puedes eliminarlas, desactivarlas ni cambiar su código.";
		// Identity changes count every order still holding the old code, active or not, so history
		// stays readable. Deactivation is blocked only by active orders.
		if (archiving && DB.getSQLValueEx(p.get_TrxName(), "SELECT COUNT(*) FROM adempiere.AJ_WorkshopOrder WHERE AD_Client_ID=? AND WorkshopStatus=?" + (identityChange ? "" : " AND IsActive='Y'"), p.getAD_Client_ID(), oldCode) > 0)
			return identityChange ? "La etapa tiene órdenes asociadas; conserva su código para preservar el historial."
					: "La etapa tiene órdenes activas; termínalas o muévelas antes de desactivarla.";
		// Deletes stop here; the remaining rules only shape rows that will be saved.
		if (t == TYPE_BEFORE_DELETE) return null;
		if (p.getAD_Client_ID() <= 0 || p.getAD_Org_ID() != 0) return "Configura las etapas para la compañía y organización * (compartida).";
		if (Arrays.asList("R", "W", "L").contains(code) && !p.isActive()) return "Recepción (R), En proceso (W) y Terminado (L) deben crearse activas.";
		// The code must already be trimmed: " W" fails because it differs from its trimmed form,
		// and a 21-character code fails on length.
		if (code.trim().isEmpty() || !code.equals(code.trim()) || code.length() > 20 || p.get_ValueAsString("Name").trim().isEmpty()) return "Indica un código de hasta 20 caracteres sin espacios exteriores y un nombre para la etapa.";
		// The row's own ID is excluded so that re-saving unchanged values passes. A new record has
		// ID 0 and is compared against all active stages.
		if (p.isActive() && DB.getSQLValueEx(p.get_TrxName(), "SELECT COUNT(*) FROM adempiere.AJ_WorkshopStage WHERE AD_Client_ID=? AND IsActive='Y' AND AJ_WorkshopStage_ID<>? AND (Value=? OR SeqNo=?)", p.getAD_Client_ID(), p.get_ID(), code, p.get_Value("SeqNo")) > 0)
			return "Cada etapa activa debe tener código y secuencia únicos.";
		// Fails if another active R is at or after this sequence, or another active L is at or
		// before it. It also fails if this row is R and an active stage is at or before it, or is
		// L and one is at or after it. Example: with R at 10 and L at 90, saving a stage at SeqNo
		// 5 fails because 10 >= 5.
		if (p.isActive() && DB.getSQLValueEx(p.get_TrxName(), "SELECT COUNT(*) FROM adempiere.AJ_WorkshopStage WHERE AD_Client_ID=? AND IsActive='Y' AND AJ_WorkshopStage_ID<>? AND ((Value='R' AND ?<>'R' AND SeqNo>=?) OR (Value='L' AND ?<>'L' AND SeqNo<=?) OR (?='R' AND SeqNo<=?) OR (?='L' AND SeqNo>=?))", p.getAD_Client_ID(), p.get_ID(), code, p.get_Value("SeqNo"), code, p.get_Value("SeqNo"), code, p.get_Value("SeqNo"), code, p.get_Value("SeqNo")) > 0)
			return "Recepción (R) debe ser la primera etapa y Terminado (L) la última; ordena En proceso (W) y las demás entre ellas.";
		int owner = p.get_ValueAsInt("AD_User_ID");
		// W takes its owners from its activities, so the stage itself must have none.
		if ("W".equals(code) && owner > 0) return "En proceso usa los responsables de sus actividades; deja vacío el responsable de la etapa.";
		if (owner > 0) {
			int userTable = MTable.get(p.getCtx(), "AD_User").get_ID();
			MRole role = MRole.getDefault(p.getCtx(), false);
			// The owner must be an active OPE user of the same client; no matching row gives -1,
			// which fails the check. The role must also reach the user table, the user's
			// organization and the user record.
			int ownerOrg = DB.getSQLValueEx(p.get_TrxName(), "SELECT AD_Org_ID FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=? AND IsActive='Y' AND Type='OPE'", owner, p.getAD_Client_ID());
			if (ownerOrg < 0 || !role.isTableAccess(userTable, true) || !role.isOrgAccess(ownerOrg, false) || !role.isRecordAccess(userTable, owner, true))
				return "Selecciona como responsable un operario activo, de la compañía y autorizado para tu rol.";
		}
		return null;
	}

	/** Confirms a non-deleted live row still matches the snapshot being edited. */
	private static boolean matchesStoredStage(PO po) throws SQLException {
		// Updated is among the columns, so any save since the copy was loaded changes the
		// timestamp and fails the match.
		final String[] columns = new String[] { "Value", "Name", "SeqNo", "IsActive", "AD_User_ID", "AD_Client_ID", "AD_Org_ID", "Description", "Updated" };
		String sql = "SELECT " + String.join(",", columns) + " FROM adempiere.AJ_WorkshopStage WHERE AJ_WorkshopStage_ID=? AND AD_Client_ID=?";
		try (PreparedStatement ps = DB.prepareStatement(sql, po.get_TrxName())) {
			ps.setInt(1, po.get_ID());
			ps.setInt(2, po.getAD_Client_ID());
			try (ResultSet rs = ps.executeQuery()) {
				// No row means the stage was deleted meanwhile or belongs to another client.
				if (!rs.next())
					return false;
				for (int index = 0; index < columns.length; index++) {
					Object stored = rs.getObject(index + 1);
					// get_ValueOld gives the value as loaded, before this edit.
					Object loaded = po.get_ValueOld(columns[index]);
					if (!sameSnapshotValue(stored, loaded))
						return false;
				}
				return true;
			}
		}
	}

	/** Compares JDBC and PO values without treating 1 and 1.00 as different edits. */
	private static boolean sameSnapshotValue(Object stored, Object loaded) {
		if (stored == null || loaded == null)
			return stored == loaded;
		// Numbers compare by value through their string forms, so Integer 5 and BigDecimal 5.00
		// match.
		if (stored instanceof Number && loaded instanceof Number)
			return new BigDecimal(stored.toString()).compareTo(new BigDecimal(loaded.toString())) == 0;
		// Booleans become Y or N, so a Boolean on one side matches a stored Y/N string on the
		// other.
		if (stored instanceof Boolean || loaded instanceof Boolean) {
			Object normalizedStored = stored instanceof Boolean ? ((Boolean) stored ? "Y" : "N") : stored;
			Object normalizedLoaded = loaded instanceof Boolean ? ((Boolean) loaded ? "Y" : "N") : loaded;
			return normalizedStored.equals(normalizedLoaded);
		}
		// Other types, such as strings and timestamps, must be equal.
		return stored.equals(loaded);
	}
}
