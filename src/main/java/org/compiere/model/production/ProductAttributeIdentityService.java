/*
 * Proposes, looks up, creates and edits attribute set instances (lot, serial number, guarantee
 * date) for one product, checking client, role, organization, table, record and column access
 * along the way. Proposals take the next lot or serial from its control row, which is locked with
 * FOR UPDATE and advanced inside a transaction, so concurrent callers get distinct values. resolve
 * maps a lot or serial to at most one instance through the tables unioned in references(). save
 * and updateShared take PostgreSQL advisory locks on each identity before resolving or checking
 * for duplicates, then write the instance and its AJ_ProductASI rows.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeSet;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAttributeSet;
import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MColumn;
import org.compiere.model.MLotCtl;
import org.compiere.model.MProduct;
import org.compiere.model.MRole;
import org.compiere.model.MSerNoCtl;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;
import org.compiere.util.Trx;

/** Gestiona propuestas, busquedas y guardado consistente de identidad de atributos. */
public final class ProductAttributeIdentityService {

	/**
	 * Only static methods are offered, so no instance is ever built.
	 */
	private ProductAttributeIdentityService() {
	}

	/**
	 * Runs a proposal in its own transaction and reports only committed results. Null or already
	 * saved instances return unchanged. The caller's instance changes only after the commit
	 * succeeds, so a failure leaves it as it was and the rollback discards any advanced counters.
	 */
	public static void proposeNewIdentity(Properties ctx, int productId,
			MAttributeSetInstance asi, int windowId, boolean isSOTrx) {
		if (asi == null || asi.get_ID() > 0) {
			return;
		}
		Trx trx = Trx.get(Trx.createTrxName("AttributeProposal"), true);
		try {
			// An unsaved copy carries the caller's lot, serial and date into the delegate, which
			// keeps the caller's object untouched until the commit.
			MAttributeSetInstance locked = new MAttributeSetInstance(ctx, 0,
					asi.getM_AttributeSet_ID(), trx.getTrxName());
			locked.setLot(asi.getLot());
			locked.setSerNo(asi.getSerNo());
			locked.setGuaranteeDate(asi.getGuaranteeDate());
			proposeNewIdentity(ctx, productId, locked, windowId, isSOTrx,
					trx.getTrxName());
			// A false return becomes an exception, so the proposed values are not copied back when
			// the counter updates were not stored.
			if (!trx.commit(true)) {
				throw new AdempiereException(
						"No fue posible reservar el lote y la serie.");
			}
			asi.setLot(locked.getLot());
			asi.setSerNo(locked.getSerNo());
			asi.setGuaranteeDate(locked.getGuaranteeDate());
		} catch (Exception e) {
			trx.rollback();
			throw e instanceof RuntimeException
					? (RuntimeException) e
					: new AdempiereException(
							"No fue posible proponer lote y serie.", e);
		} finally {
			// The transaction is closed on every path, success or failure.
			trx.close();
		}
	}

	/**
	 * Proposal within the caller's transaction, which is required and must be committed by the
	 * caller for reserved numbers to persist. A lot is generated only when the set uses lots, has
	 * a lot control, the lot is blank after trimming and the window does not exclude it; serials
	 * follow the same rule. A guarantee date is filled only when the set tracks it, the instance
	 * has none and GuaranteeDays is set and not negative.
	 */
	public static void proposeNewIdentity(Properties ctx, int productId,
			MAttributeSetInstance asi, int windowId, boolean isSOTrx,
			String trxName) {
		if (trxName == null || trxName.trim().isEmpty()) {
			throw new AdempiereException("La propuesta requiere una transacción.");
		}
		if (asi == null || asi.get_ID() > 0) {
			return;
		}
		requireProduct(ctx, productId, trxName);
		// The original values are kept so the catch block can restore the instance if any check or
		// reservation fails part way through.
		String originalLot = asi.getLot();
		String originalSerial = asi.getSerNo();
		Timestamp originalExpiration = asi.getGuaranteeDate();
		String localLot = originalLot;
		String localSerial = originalSerial;
		Timestamp localExpiration = originalExpiration;
		try {
			MAttributeSet attributeSet = asi.getMAttributeSet();
			// Without an attribute set there is nothing to propose, and the instance is left
			// untouched.
			if (attributeSet == null) {
				return;
			}
			// Read access to every set column used below is checked before any of them is read.
			requireColumns(ctx, "M_AttributeSet", false, "IsLot", "IsSerNo",
					"IsGuaranteeDate", "M_LotCtl_ID", "M_SerNoCtl_ID",
					"GuaranteeDays");
			MRole role = MRole.getDefault(ctx, false);
			// Sets of client 0 are allowed alongside the current client's. An inactive set, a
			// missing role, or a role without organization, table or record access is rejected.
			if ((attributeSet.getAD_Client_ID() != 0
					&& attributeSet.getAD_Client_ID() != Env.getAD_Client_ID(ctx))
					|| !attributeSet.isActive()
					|| role == null
					|| !role.isOrgAccess(attributeSet.getAD_Org_ID(), false)
					|| !role.isTableAccess(MAttributeSet.Table_ID, true)
					|| !role.isRecordAccess(MAttributeSet.Table_ID,
							attributeSet.get_ID(), true)) {
				throw new AdempiereException(
						"No tiene acceso al conjunto de atributos del producto.");
			}
			MProduct product = new MProduct(ctx, productId, trxName);
			// Makes sure the instance's set is the product's own set, so the controls of another
			// set are never consumed.
			if (product.getM_AttributeSet_ID() != attributeSet.get_ID()) {
				throw new AdempiereException(
						"El conjunto de atributos no corresponde al producto.");
			}
			// Example: a lot of "  " trims to empty, so a new lot is generated when the other
			// conditions hold.
			boolean generateLot = attributeSet.isLot()
					&& attributeSet.getM_LotCtl_ID() > 0
					&& clean(asi.getLot()).isEmpty()
					&& !asi.isExcludeLot(windowId, isSOTrx);
			boolean generateSerial = attributeSet.isSerNo()
					&& attributeSet.getM_SerNoCtl_ID() > 0
					&& clean(asi.getSerNo()).isEmpty()
					&& !asi.isExcludeSerNo(windowId, isSOTrx);
			// All write permission checks run before any reservation, so a missing column right
			// fails before a control counter is advanced.
			if (generateLot) {
				requireColumns(ctx, "M_AttributeSetInstance", true, "Lot");
			}
			if (generateSerial) {
				requireColumns(ctx, "M_AttributeSetInstance", true, "SerNo");
			}
			if (attributeSet.isGuaranteeDate() && asi.getGuaranteeDate() == null
					&& attributeSet.get_Value("GuaranteeDays") != null) {
				requireColumns(ctx, "M_AttributeSetInstance", true,
						"GuaranteeDate");
			}
			if (generateLot) {
				localLot = reserveLotNumber(ctx, productId,
						attributeSet.getM_LotCtl_ID(), trxName);
			}
			if (generateSerial) {
				localSerial = reserveSerialNumber(ctx, productId, windowId,
						isSOTrx, trxName);
			}
			// The null check on the raw value separates an unset GuaranteeDays from zero. Example:
			// 30 gives today plus 30 days, 0 gives today, and a negative value gives no date.
			if (attributeSet.isGuaranteeDate() && localExpiration == null
					&& attributeSet.get_Value("GuaranteeDays") != null) {
				if (attributeSet.getGuaranteeDays() >= 0) {
					localExpiration = TimeUtil.addDays(
							new Timestamp(System.currentTimeMillis()),
							attributeSet.getGuaranteeDays());
				}
			}
			// A local value is null only when the original was null and nothing was generated, so
			// that field is left as is.
			if (localLot != null) {
				asi.setLot(localLot);
			}
			if (localSerial != null) {
				asi.setSerNo(localSerial);
			}
			if (localExpiration != null) {
				asi.setGuaranteeDate(localExpiration);
			}
		} catch (Exception e) {
			asi.setLot(originalLot);
			asi.setSerNo(originalSerial);
			asi.setGuaranteeDate(originalExpiration);
			throw e;
		}
	}

	/**
	 * Locks the lot control row, builds Prefix + CurrentNext + Suffix and advances CurrentNext by
	 * IncrementNo in the same transaction. Example: prefix "L-", CurrentNext 100, IncrementNo 10
	 * and no suffix return "L-100" and store 110. Math.addExact throws on int overflow instead of
	 * wrapping around.
	 */
	private static String reserveLotNumber(Properties ctx, int productId, int lotControlId,
			String trxName) {
		MRole role = MRole.getDefault(ctx, false);
		requireColumns(ctx, MLotCtl.Table_Name, false, "Prefix", "Suffix",
				"CurrentNext", "IncrementNo");
		requireColumns(ctx, MLotCtl.Table_Name, true, "CurrentNext");
		if (!role.isTableAccess(MAttributeSetInstance.Table_ID, false)
				|| !role.isTableAccess(MLotCtl.Table_ID, false)) {
			throw new AdempiereException(
					"El rol no tiene permiso para proponer lotes.");
		}
		// FOR UPDATE keeps concurrent reservations on this control waiting until this transaction
		// ends. The client filter makes a control of another client return a value other than the
		// requested id.
		int locked = DB.getSQLValueEx(trxName, """
				SELECT M_LotCtl_ID FROM adempiere.M_LotCtl
				WHERE M_LotCtl_ID=? AND AD_Client_ID=? FOR UPDATE""",
				lotControlId, Env.getAD_Client_ID(ctx));
		if (locked != lotControlId) {
			throw new AdempiereException(
					"El control de lotes no pertenece a la compañía actual.");
		}
		MLotCtl lotControl = new MLotCtl(ctx, lotControlId, trxName);
		// IncrementNo must be positive, because a zero step would hand out the same lot again.
		if (!lotControl.isActive()
				|| !role.isRecordAccess(MLotCtl.Table_ID, lotControlId, false)
				|| !role.isOrgAccess(lotControl.getAD_Org_ID(), false)
				|| lotControl.getIncrementNo() <= 0) {
			throw new AdempiereException(
					"El rol no tiene permiso para actualizar el control de lotes.");
		}
		String lot = (lotControl.getPrefix() == null ? "" : lotControl.getPrefix())
				+ lotControl.getCurrentNext()
				+ (lotControl.getSuffix() == null ? "" : lotControl.getSuffix());
		lotControl.setCurrentNext(Math.addExact(lotControl.getCurrentNext(),
				lotControl.getIncrementNo()));
		lotControl.saveEx();
		return lot;
	}

	/**
	 * One search result row: the instance id, its lot, serial and guarantee date, QtyOnHand summed
	 * over accessible storage, locator values joined by commas, and the production lot status,
	 * which is empty when there is none.
	 */
	public static final class Selection {
		public int asiId;
		public String lot;
		public String serial;
		public String location;
		public String status;
		public Timestamp expires;
		public BigDecimal qty;
	}

	/**
	 * Checks the product record, then reads it again through the role's access SQL limited to the
	 * current client. The returned id must equal productId, otherwise the call throws.
	 */
	public static void requireProduct(Properties ctx, int productId, String trxName) {
		requireProductIdentityRecord(ctx,
				new MProduct(ctx, productId, trxName), "producto");
		MRole r = MRole.getDefault(ctx, false);
		// addAccessSQL appends the role's read restrictions for M_Product to the query.
		String sql = r.addAccessSQL(
				"SELECT M_Product.M_Product_ID FROM M_Product WHERE M_Product.M_Product_ID=? AND M_Product.AD_Client_ID=?",
				"M_Product", true, false);
		if (DB.getSQLValue(trxName, sql, productId,
				Env.getAD_Client_ID(ctx)) != productId) {
			throw new AdempiereException("El rol no tiene acceso a este producto.");
		}
	}

	/** Reserva la siguiente serie del control atomicamente dentro de la transaccion propia. */
	public static String reserveSerialNumber(Properties ctx, int productId, int windowId,
			boolean isSOTrx) {
		// Uses a new transaction so that the advanced counter is committed on its own.
		Trx trx = Trx.get(Trx.createTrxName("AttributeSerial"), true);
		try {
			String serial = reserveSerialNumber(ctx, productId, windowId, isSOTrx,
					trx.getTrxName());
			trx.commit(true);
			return serial;
		} catch (Exception e) {
			trx.rollback();
			throw e instanceof RuntimeException
					? (RuntimeException) e
					: new AdempiereException(
							"No fue posible reservar el número de serie.", e);
		} finally {
			trx.close();
		}
	}

	/**
	 * Reserves within the caller's transaction. The control comes from the product's attribute
	 * set, not from a given instance, and is refused when that set has no serials, has no control
	 * or excludes serials in this window. Read and write column checks come before the lock.
	 */
	static String reserveSerialNumber(Properties ctx, int productId, int windowId,
			boolean isSOTrx, String trxName) {
		if (trxName == null || trxName.trim().isEmpty()) {
			throw new AdempiereException("Reservar una serie requiere una transacción.");
		}
		requireProduct(ctx, productId, trxName);
		requireColumns(ctx, MSerNoCtl.Table_Name, false, "Prefix", "Suffix",
				"CurrentNext", "IncrementNo");
		requireColumns(ctx, MSerNoCtl.Table_Name, true, "CurrentNext");
		requireColumns(ctx, MAttributeSetInstance.Table_Name, true, "SerNo");
		MProduct product = new MProduct(ctx, productId, trxName);
		MAttributeSet as = new MAttributeSet(ctx, product.getM_AttributeSet_ID(),
				trxName);
		int serialControl = as.getM_SerNoCtl_ID();
		if (!as.isSerNo() || serialControl <= 0 || as.isExcludeSerNo(windowId, isSOTrx)) {
			throw new AdempiereException(
					"El conjunto de atributos no permite generar números de serie en esta ventana.");
		}
		MRole role = MRole.getDefault(ctx, false);
		if (!role.isTableAccess(MAttributeSetInstance.Table_ID, false)) {
			throw new AdempiereException(
					"El rol no tiene permiso para crear instancias de atributos.");
		}
		// The row lock is held until the transaction ends, so a concurrent caller reads
		// CurrentNext only after this one commits or rolls back and cannot get the same serial.
		int locked = DB.getSQLValueEx(trxName, """
				SELECT M_SerNoCtl_ID FROM adempiere.M_SerNoCtl
				WHERE M_SerNoCtl_ID=? AND AD_Client_ID=? FOR UPDATE""",
				serialControl, Env.getAD_Client_ID(ctx));
		if (locked != serialControl) {
			throw new AdempiereException(
					"El control de números de serie no pertenece a la compañía actual.");
		}
		MSerNoCtl control = new MSerNoCtl(ctx, serialControl, trxName);
		if (!control.isActive()
				|| !role.isTableAccess(MSerNoCtl.Table_ID, false)
				|| !role.isRecordAccess(MSerNoCtl.Table_ID, serialControl, false)
				|| !role.isOrgAccess(control.getAD_Org_ID(), false)) {
			throw new AdempiereException(
					"El rol no tiene permiso para actualizar el control de números de serie.");
		}
		if (control.getIncrementNo() <= 0) {
			throw new AdempiereException(
					"El incremento del control de series debe ser mayor que cero.");
		}
		// Example: no prefix, CurrentNext 7, IncrementNo 1 and suffix "-A" return "7-A" and store
		// 8.
		String serial = (control.getPrefix() == null ? "" : control.getPrefix())
				+ control.getCurrentNext()
				+ (control.getSuffix() == null ? "" : control.getSuffix());
		control.setCurrentNext(
				Math.addExact(control.getCurrentNext(), control.getIncrementNo()));
		control.saveEx();
		return serial;
	}

	/**
	 * Only AdempiereException from the access check is replaced, by a message naming the label,
	 * and the original is kept as the cause. Other exceptions pass through.
	 */
	private static void requireProductIdentityRecord(Properties ctx, PO record,
			String label) {
		try {
			ProductionAccess.requireRecord(ctx, record, false);
		} catch (AdempiereException e) {
			throw new AdempiereException("No puede usar este " + label
					+ ". Revise la compañía y los permisos del rol sobre su "
					+ "organización, tabla y registro.", e);
		}
	}

	/**
	 * Accepts an instance for a product only when it is referenced with that product and client in
	 * an organization the role can see. When it has a lot or serial, resolving that identity must
	 * also lead back to this same id.
	 */
	public static void requireSelection(Properties ctx, int productId, int asiId,
			String trxName) {
		requireProduct(ctx, productId, trxName);
		MAttributeSetInstance a = new MAttributeSetInstance(ctx, asiId, trxName);
		requireProductIdentityRecord(ctx, a, "instancia de atributos");
		MRole r = MRole.getDefault(ctx, false);
		// The role's organization filter is rewritten to target the union alias r. A null filter
		// adds no condition.
		String orgWhere = r.getOrgWhere(false);
		String sql = "SELECT COUNT(*) FROM (" + references()
				+ ") r WHERE r.AD_Client_ID=? AND r.M_Product_ID=?"
				+ " AND r.M_AttributeSetInstance_ID=?"
				+ (orgWhere == null ? "" : " AND " + orgWhere.replace("AD_Org_ID", "r.AD_Org_ID"));
		if (DB.getSQLValue(trxName, sql, Env.getAD_Client_ID(ctx), productId,
				asiId) <= 0) {
			throw new AdempiereException(
					"La instancia no pertenece a este producto en una organización autorizada.");
		}
		// Instances with no lot or serial skip the identity check, since resolve returns 0 for
		// them.
		if (!clean(a.getLot()).isEmpty() || !clean(a.getSerNo()).isEmpty()) {
			int resolved = resolve(ctx, productId, a.getLot(), a.getSerNo(), trxName);
			if (resolved != asiId) {
				throw new AdempiereException(
						"La identidad del lote o serie es ambigua.");
			}
		}
	}

	/**
	 * Union of every table that links a product to an instance, with client and organization.
	 * UNION drops duplicate rows. M_Production is included only when the dictionary has its
	 * M_AttributeSetInstance_ID column. The M_Lot branch takes the product from the lot and links
	 * instances through their M_Lot_ID.
	 */
	private static String references() {
		return "SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM M_Storage"
				+ " UNION SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM M_Transaction"
				+ " UNION SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM M_ProductionLine"
				+ (MColumn.getColumn_ID("M_Production",
						"M_AttributeSetInstance_ID") > 0
						? " UNION SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM M_Production"
						: "")
				+ " UNION SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM M_InOutLine"
				+ " UNION SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM M_MovementLine"
				+ " UNION SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM M_InventoryLine"
				+ " UNION SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM C_OrderLine"
				+ " UNION SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM C_InvoiceLine"
				+ " UNION SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM AJ_ProductASI"
				+ " UNION SELECT l.M_Product_ID,a.M_AttributeSetInstance_ID,l.AD_Client_ID,l.AD_Org_ID FROM M_Lot l JOIN M_AttributeSetInstance a ON a.M_Lot_ID=l.M_Lot_ID AND a.AD_Client_ID=l.AD_Client_ID";
	}

	/**
	 * Returns 0 when both lot and serial are blank, otherwise the one instance of this client
	 * referenced for the product whose trimmed Lot or SerNo matches. It throws on several matches,
	 * on a lot and serial that disagree, on a conflict flag, or when the match is out of the
	 * role's reach.
	 */
	public static int resolve(Properties ctx, int productId, String lot, String serial,
			String trxName) {
		requireProduct(ctx, productId, trxName);
		lot = clean(lot);
		serial = clean(serial);
		if (lot.isEmpty() && serial.isEmpty()) {
			return 0;
		}
		// The guard ?<>'' turns off that half of the OR for an empty value, so a blank serial
		// never matches instances with empty SerNo.
		String sql = "SELECT DISTINCT asi.M_AttributeSetInstance_ID,"
				+ "COALESCE(asi.Lot,''),COALESCE(asi.SerNo,'') "
				+ "FROM M_AttributeSetInstance asi WHERE asi.AD_Client_ID=? AND "
				+ "(EXISTS (SELECT 1 FROM (" + references()
				+ ") r WHERE r.M_Product_ID=? AND r.AD_Client_ID=? AND r.M_AttributeSetInstance_ID=asi.M_AttributeSetInstance_ID) "
				+ "OR EXISTS(SELECT 1 FROM M_Lot l WHERE l.M_Lot_ID=asi.M_Lot_ID AND l.M_Product_ID=? AND l.AD_Client_ID=?)) "
				+ "AND ((?<>'' AND TRIM(asi.Lot)=?) OR (?<>'' AND TRIM(asi.SerNo)=?))";
		int found = 0;
		try (PreparedStatement p = DB.prepareStatement(sql, trxName)) {
			int client = Env.getAD_Client_ID(ctx);
			// Parameters follow the placeholders: the instance client, then product and client for
			// r, then product and client for M_Lot, then lot twice and serial twice.
			Object[] params = { client, productId, client, productId, client, lot, lot,
					serial, serial };
			for (int i = 0; i < params.length; i++) {
				p.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = p.executeQuery()) {
				while (rs.next()) {
					// DISTINCT leaves one row per instance, so a second, different id means two
					// instances share the identity.
					if (found > 0 && found != rs.getInt(1)) {
						throw new AdempiereException(
								"Lote o serie con identidad histórica ambigua. Corrija sus referencias antes de continuar.");
					}
					found = rs.getInt(1);
					String rowLot = clean(rs.getString(2));
					String rowSerial = clean(rs.getString(3));
					// Example: lot "A" with serial "S1" matching an instance whose lot is A but
					// serial is S2 is rejected.
					if ((!lot.isEmpty() && !lot.equals(rowLot))
							|| (!serial.isEmpty() && !serial.equals(rowSerial))) {
						throw new AdempiereException(
								"El lote y la serie no corresponden a la misma instancia de atributos.");
					}
				}
			}
			// Runs even when nothing matched, so a flagged conflict blocks both reuse and new
			// creation of that lot or serial.
			String conflictSql = "SELECT COUNT(*) FROM AJ_ProductASI WHERE AD_Client_ID=? AND M_Product_ID=?"
					+ " AND IsConflict='Y' AND ((?<>'' AND TRIM(Lot)=?) OR (?<>'' AND TRIM(SerNo)=?))";
			if (DB.getSQLValue(trxName, conflictSql, client, productId, lot, lot,
					serial, serial) > 0) {
				throw new AdempiereException(
						"La identidad del lote o serie está en conflicto histórico.");
			}
		} catch (SQLException e) {
			throw new AdempiereException("No fue posible resolver lote o serie.", e);
		}
		// Record and organization checks apply only to a found instance. A result of 0 lets save
		// create a new one.
		if (found > 0) {
			requireProductIdentityRecord(ctx,
					new MAttributeSetInstance(ctx, found, trxName),
					"instancia de atributos");
			String orgWhere = MRole.getDefault(ctx, false).getOrgWhere(false);
			String availabilitySql = "SELECT COUNT(*) FROM (" + references()
					+ ") r WHERE r.AD_Client_ID=? AND r.M_Product_ID=?"
					+ " AND r.M_AttributeSetInstance_ID=?"
					+ (orgWhere == null
							? ""
							: " AND " + orgWhere.replace("AD_Org_ID", "r.AD_Org_ID"));
			if (DB.getSQLValue(trxName, availabilitySql,
					Env.getAD_Client_ID(ctx), productId, found) <= 0) {
				throw new AdempiereException(
						"El lote o serie no está disponible en una organización autorizada.");
			}
		}
		return found;
	}

	/**
	 * Returns the existing instance for the draft's lot or serial, or saves the draft as new
	 * together with an AJ_ProductASI row with IsConflict false. The draft is not saved when an
	 * existing instance is returned. Its organization falls back to the context organization when
	 * not positive.
	 */
	public static MAttributeSetInstance save(Properties ctx, int productId,
			MAttributeSetInstance draft, String trxName) {
		if (trxName == null || trxName.trim().isEmpty()) {
			throw new AdempiereException("Guardar atributos requiere una transacción.");
		}
		requireProduct(ctx, productId, trxName);
		if (draft.getAD_Client_ID() != Env.getAD_Client_ID(ctx)) {
			throw new AdempiereException(
					"El borrador de atributos no pertenece a la compañía actual.");
		}
		MRole role = MRole.getDefault(ctx, false);
		int draftOrg = draft.getAD_Org_ID() > 0
				? draft.getAD_Org_ID() : Env.getAD_Org_ID(ctx);
		// The TreeSet sorts the keys, so every transaction locks them in the same order and two
		// saves of the same lot and serial cannot wait on each other crosswise.
		TreeSet<String> identityLocks = new TreeSet<>();
		if (!clean(draft.getLot()).isEmpty()) {
			identityLocks.add("L:" + clean(draft.getLot()));
		}
		if (!clean(draft.getSerNo()).isEmpty()) {
			identityLocks.add("S:" + clean(draft.getSerNo()));
		}
		// Each advisory lock is keyed on hashtext of client:product and of L:lot or S:serial,
		// waits while held elsewhere, and lasts until the transaction ends. A second save of the
		// same identity waits here and then resolves against the committed result.
		for (String lock : identityLocks) {
			DB.getSQLValueEx(trxName,
					"SELECT 1 FROM (SELECT pg_advisory_xact_lock("
					+ "hashtext(?),hashtext(?))) identity_lock",
					Env.getAD_Client_ID(ctx) + ":" + productId, lock);
		}
		// Resolving after the locks keeps two concurrent saves from both finding nothing and
		// creating duplicates.
		int existing = resolve(ctx, productId, draft.getLot(), draft.getSerNo(),
				trxName);
		if (existing > 0) {
			requireSelection(ctx, productId, existing, trxName);
			return new MAttributeSetInstance(ctx, existing, trxName);
		}
		if (!role.isTableAccess(MAttributeSetInstance.Table_ID, false)
				|| !role.isOrgAccess(draftOrg, true)) {
			throw new AdempiereException(
					"El rol no puede crear atributos en esta organización.");
		}
		// Checked after resolve, so a saved draft whose identity resolves still returns that
		// instance.
		if (draft.get_ID() > 0) {
			throw new AdempiereException(
					"Las instancias existentes son de sólo lectura.");
		}
		MProduct p = new MProduct(ctx, productId, trxName);
		if (p.getM_AttributeSet_ID() <= 0) {
			throw new AdempiereException("El producto no tiene conjunto de atributos.");
		}
		draft.set_TrxName(trxName);
		// The client comes from the product, which requireProduct already confined to the current
		// client.
		draft.set_ValueOfColumn("AD_Client_ID", p.getAD_Client_ID());
		draft.setAD_Org_ID(draftOrg);
		draft.setM_AttributeSet_ID(p.getM_AttributeSet_ID());
		draft.setLot(clean(draft.getLot()));
		draft.setSerNo(clean(draft.getSerNo()));
		draft.saveEx();
		// getPO with id 0 gives a new, unsaved AJ_ProductASI record.
		PO identity = MTable.get(ctx, "AJ_ProductASI").getPO(0, trxName);
		identity.set_ValueOfColumn("AD_Org_ID", draftOrg);
		identity.set_ValueOfColumn("M_Product_ID", productId);
		identity.set_ValueOfColumn("M_AttributeSetInstance_ID", draft.get_ID());
		identity.set_ValueOfColumn("Lot", clean(draft.getLot()));
		identity.set_ValueOfColumn("SerNo", clean(draft.getSerNo()));
		identity.set_ValueOfColumn("IsConflict", Boolean.FALSE);
		identity.saveEx();
		return draft;
	}

	/**
	 * Edits a saved instance in place. It locks the row, checks selection and write access,
	 * compares Updated timestamps, forbids changes to client, organization or set, locks the old
	 * and new identities, rejects duplicates and shared renames, then saves and syncs this
	 * product's AJ_ProductASI rows.
	 */
	public static void updateShared(Properties ctx, int productId,
			MAttributeSetInstance draft, String trxName) {
		if (trxName == null || trxName.trim().isEmpty() || draft.get_ID() <= 0) {
			throw new AdempiereException(
					"Editar atributos compartidos requiere una instancia y una transacción.");
		}
		int asiId = draft.get_ID();
		// Locking the row serializes concurrent edits, and the Updated comparison then catches any
		// edit committed since the draft was loaded.
		int locked = DB.getSQLValueEx(trxName, """
				SELECT M_AttributeSetInstance_ID
				FROM adempiere.M_AttributeSetInstance
				WHERE M_AttributeSetInstance_ID=? AND AD_Client_ID=?
				FOR UPDATE""", asiId, Env.getAD_Client_ID(ctx));
		if (locked != asiId) {
			throw new AdempiereException(
					"La instancia de atributos no pertenece a la compañía actual.");
		}
		requireSelection(ctx, productId, asiId, trxName);
		MAttributeSetInstance storedAttributes =
				new MAttributeSetInstance(ctx, asiId, trxName);
		ProductionAccess.requireRecord(ctx, storedAttributes, true);
		// Example: a draft loaded before another user's save carries the older Updated value and
		// is rejected.
		if (!Objects.equals(storedAttributes.getUpdated(), draft.getUpdated())) {
			throw new AdempiereException(
					"Otra persona modificó estos atributos. Cierre y abra la ventana para revisar los valores actuales.");
		}
		if (draft.getAD_Client_ID() != storedAttributes.getAD_Client_ID()
				|| draft.getAD_Org_ID() != storedAttributes.getAD_Org_ID()
				|| draft.getM_AttributeSet_ID() != storedAttributes.getM_AttributeSet_ID()) {
			throw new AdempiereException(
					"No se puede cambiar la compañía, organización o conjunto de una instancia existente.");
		}
		// Old and new values are both locked, so no concurrent save or edit can take either
		// identity while this change is in progress.
		TreeSet<String> locks = new TreeSet<>();
		for (String value : new String[] { storedAttributes.getLot(), draft.getLot() }) {
			if (!clean(value).isEmpty()) {
				locks.add("L:" + clean(value));
			}
		}
		for (String value : new String[] { storedAttributes.getSerNo(), draft.getSerNo() }) {
			if (!clean(value).isEmpty()) {
				locks.add("S:" + clean(value));
			}
		}
		for (String lock : locks) {
			DB.getSQLValueEx(trxName,
					"SELECT 1 FROM (SELECT pg_advisory_xact_lock("
					+ "hashtext(?),hashtext(?))) identity_lock",
					Env.getAD_Client_ID(ctx) + ":" + productId, lock);
		}
		String newLot = clean(draft.getLot());
		String newSerial = clean(draft.getSerNo());
		// Counts other instances of this client referenced for the product with the same trimmed
		// lot or serial. Blank values never match because of the ?<>'' guards.
		String duplicateSql = """
				SELECT COUNT(*)
				FROM adempiere.M_AttributeSetInstance a
				WHERE a.AD_Client_ID=? AND a.M_AttributeSetInstance_ID<>?
				AND ((?<>'' AND TRIM(a.Lot)=?) OR (?<>'' AND TRIM(a.SerNo)=?))
				AND EXISTS(SELECT 1 FROM (""" + references() + """
				) r WHERE r.AD_Client_ID=a.AD_Client_ID
				AND r.M_Product_ID=?
				AND r.M_AttributeSetInstance_ID=a.M_AttributeSetInstance_ID)""";
		if (DB.getSQLValueEx(trxName, duplicateSql, Env.getAD_Client_ID(ctx), asiId,
				newLot, newLot, newSerial, newSerial, productId) > 0) {
			throw new AdempiereException(
					"El lote o número de serie ya pertenece a otro conjunto de atributos.");
		}
		// Runs only when the lot or serial changes. Renaming an instance also referenced by
		// another product would change that product's identity too, so it is refused.
		if (!(newLot.equals(clean(storedAttributes.getLot()))
				&& newSerial.equals(clean(storedAttributes.getSerNo())))) {
			String sharedSql = "SELECT COUNT(*) FROM (" + references()
					+ ") r WHERE r.AD_Client_ID=? AND r.M_AttributeSetInstance_ID=?"
					+ " AND r.M_Product_ID<>?";
			if (DB.getSQLValueEx(trxName, sharedSql, Env.getAD_Client_ID(ctx),
					asiId, productId) > 0) {
				throw new AdempiereException(
						"Esta instancia se comparte entre productos. Conserve su lote y serie al editar los atributos.");
			}
		}
		draft.set_TrxName(trxName);
		draft.setLot(newLot);
		draft.setSerNo(newSerial);
		draft.saveEx();
		// Only this product's AJ_ProductASI rows are updated to the new lot and serial.
		List<PO> identities = new Query(ctx, "AJ_ProductASI",
				"AD_Client_ID=? AND M_Product_ID=? AND M_AttributeSetInstance_ID=?",
				trxName).setParameters(Env.getAD_Client_ID(ctx), productId, asiId)
				.list();
		for (PO identity : identities) {
			identity.set_ValueOfColumn("Lot", draft.getLot());
			identity.set_ValueOfColumn("SerNo", draft.getSerNo());
			identity.saveEx();
		}
	}

	/**
	 * Pages instances referenced for the product in visible organizations, matching q
	 * case-insensitively as a substring of lot or serial; a blank q matches all. With all false,
	 * only instances with positive summed QtyOnHand are kept. Page size is held between 1 and 100,
	 * a negative offset becomes 0, and rows are ordered by lot, serial and id.
	 */
	public static List<Selection> search(Properties ctx, int productId, String q,
			boolean all, int offset, int pageSize, String trxName) {
		requireProduct(ctx, productId, trxName);
		String orgWhere = MRole.getDefault(ctx, false).getOrgWhere(false);
		// Role-restricted storage of this client and product, joined as s, so quantities and
		// locators count only rows the role may read.
		String storageBase = MRole.getDefault(ctx, false).addAccessSQL(
				"SELECT M_Storage.* FROM M_Storage WHERE M_Storage.AD_Client_ID=? AND M_Storage.M_Product_ID=?",
				"M_Storage", true, false);
		String sql = "SELECT asi.M_AttributeSetInstance_ID,asi.Lot,asi.SerNo,"
				+ "asi.GuaranteeDate,COALESCE(SUM(s.QtyOnHand),0),"
				+ "STRING_AGG(DISTINCT loc.Value,', '),COALESCE(pl.Status,'') "
				+ "FROM M_AttributeSetInstance asi LEFT JOIN (" + storageBase
				+ ") s ON s.M_AttributeSetInstance_ID=asi.M_AttributeSetInstance_ID "
				+ "LEFT JOIN M_Locator loc ON loc.M_Locator_ID=s.M_Locator_ID "
				+ "LEFT JOIN AJ_ProductionLot pl ON pl.M_AttributeSetInstance_ID=asi.M_AttributeSetInstance_ID AND pl.M_Product_ID=? AND pl.AD_Client_ID=? "
				+ "WHERE asi.AD_Client_ID=? AND EXISTS(SELECT 1 FROM (" + references()
				+ ") r WHERE r.M_Product_ID=? AND r.AD_Client_ID=?"
				+ " AND r.M_AttributeSetInstance_ID=asi.M_AttributeSetInstance_ID"
				+ (orgWhere == null
						? ""
						: " AND " + orgWhere.replace("AD_Org_ID", "r.AD_Org_ID"))
				+ ") AND (COALESCE(asi.Lot,'') ILIKE ? OR COALESCE(asi.SerNo,'') ILIKE ?)"
				+ " GROUP BY asi.M_AttributeSetInstance_ID,asi.Lot,asi.SerNo,"
				+ "asi.GuaranteeDate,pl.Status" + (all ? "" : " HAVING COALESCE(SUM(s.QtyOnHand),0)>0")
				+ " ORDER BY asi.Lot,asi.SerNo,asi.M_AttributeSetInstance_ID"
				+ " LIMIT ? OFFSET ?";
		List<Selection> rows = new ArrayList<>();
		// The instance access restriction is applied to the text before GROUP BY, so its
		// conditions join the WHERE clause rather than following the grouping clauses.
		int insertAt = sql.indexOf(" GROUP BY ");
		String sharedAccess = MRole.getDefault(ctx, false).addAccessSQL(
				sql.substring(0, insertAt), "asi", true, false);
		sql = sharedAccess + sql.substring(insertAt);
		try (PreparedStatement p = DB.prepareStatement(sql, trxName)) {
			int client = Env.getAD_Client_ID(ctx);
			String term = "%" + clean(q) + "%";
			// Order: storage client and product, production lot product and client, instance
			// client, reference product and client, the two search terms, then limit and offset.
			Object[] params = { client, productId, productId, client, client, productId,
					client, term, term, Math.max(1, Math.min(pageSize, 100)),
					Math.max(offset, 0) };
			for (int i = 0; i < params.length; i++) {
				p.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = p.executeQuery()) {
				while (rs.next()) {
					Selection s = new Selection();
					s.asiId = rs.getInt(1);
					s.lot = rs.getString(2);
					s.serial = rs.getString(3);
					s.expires = rs.getTimestamp(4);
					s.qty = rs.getBigDecimal(5);
					s.location = rs.getString(6);
					s.status = rs.getString(7);
					rows.add(s);
				}
			}
		} catch (SQLException e) {
			throw new AdempiereException("No fue posible buscar atributos.", e);
		}
		return rows;
	}

	/**
	 * Null becomes empty and other values are trimmed, so " A " and "A" count as the same lot or
	 * serial in every comparison and in what is saved.
	 */
	private static String clean(String value) {
		return value == null ? "" : value.trim();
	}

	/**
	 * Requires table access (read only when write is false) and access to each named column. A
	 * column missing from the dictionary counts as denied.
	 */
	private static void requireColumns(Properties ctx, String tableName,
			boolean write, String... columns) {
		MRole role = MRole.getDefault(ctx, false);
		int tableID = MTable.getTable_ID(tableName);
		if (role == null || !role.isTableAccess(tableID, !write)) {
			throw new AdempiereException(
					"Su rol no permite proponer este atributo.");
		}
		for (String column : columns) {
			int columnID = MColumn.getColumn_ID(tableName, column);
			if (columnID <= 0
					|| !role.isColumnAccess(tableID, columnID, !write)) {
				throw new AdempiereException(
						"Su rol no permite usar este campo para proponer atributos: "
						+ column + ".");
			}
		}
	}
}
