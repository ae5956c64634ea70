/*
 * Enforces rules on inventory and internal-use documents (MInventory) and their lines, both when
 * they are saved and before they complete. On save, consumption headers must carry a project and
 * subproject, while lines are checked for quantity sign and duplicate lots and get their book
 * quantity recalculated from transaction history. After a header change, line book quantities are
 * refreshed and completed transactions follow a new movement date. Before completion, it checks
 * that no product/locator/ASI combination goes negative and that locators belong to the header
 * warehouse, then fills transport dates. A document counts as consumption when its document type
 * text contains "consumo"; errors are Spanish messages concatenated into one string, and null
 * means success.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MClient;
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MLocator;
import org.compiere.model.MSysConfig;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Util;
import org.compiere.util.ValueNamePair;

/**
 * Keeps no per-document state: every check reloads the header or related records inside the
 * caller's transaction, so results reflect unsaved-but-flushed data of that transaction.
 */
public class EKModelValidInventory extends AbstractValidatingEKModel implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(EKModelValidInventory.class);
	/**
	 * Stays -1 when the engine registers this validator globally with a null client;
	 * getAD_Client_ID reports this value back to the engine.
	 */
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {

		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + toString());
		}

		// Save events are taken for both header and line tables, but document events only for the
		// header, so completion checks always start from the MInventory.
		engine.addModelChange(MInventory.Table_Name, this);
		engine.addModelChange(MInventoryLine.Table_Name, this);
		engine.addDocValidate(MInventory.Table_Name, this);

	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		// Messages from the different checks are appended without a separator; the empty string is
		// turned into null at the end so the save goes through.
		String error = "";

		if (po instanceof MInventory && (type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE)) {
			MInventory inv = (MInventory) po;

			// Each check below runs only when isValidationEnabled allows its key for this record.
			if (isValidationEnabled("ValidProject", po)) {
				if (ValidProject(inv) != null) {
					error += ValidProject(inv);
				}
			}

		}

		if (po instanceof MInventoryLine && (type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE)) {
			MInventoryLine line = (MInventoryLine) po;

			if (isValidationEnabled("ValidASILote", po)) {
				if (ValidASILote(line, po) != null) {
					error += ValidASILote(line, po);
				}
			}

			if (isValidationEnabled("ValidateNoZeroQtyConsumption", po)) {

				String quantityError = ValidateInventoryLineQuantity(line, po);
				if (quantityError != null)
					error += quantityError;

			}

			// Runs before the line is written, so setting QtyBook on the same PO needs no extra
			// save.
			if (isValidationEnabled("AutoUpdateBookQtyByInventoryDate", po)) {

				String msg = AutoUpdateBookQtyByInventoryDate(line, type);
				if (msg != null)
					error += msg;

			}

		}

		// Header-level updates run after the change is stored, so the lines they save see the new
		// header values in the same transaction.
		if (po instanceof MInventory && type == TYPE_AFTER_CHANGE) {

			MInventory inv = (MInventory) po;

			if (isValidationEnabled("AutoUpdateBookQtyByInventoryDate", po)) {

				String msg = AutoUpdateInventoryLinesBookQtyByDate(inv);
				if (msg != null)
					error += msg;

			}

			if (isValidationEnabled("updateInventoryTransactionDate", po)) {
				if (updateInventoryTransactionDate(inv) != null) {
					error += updateInventoryTransactionDate(inv);
				}
			}

		}

		return error.isEmpty() ? null : error;
	}

	/**
	 * Acts only on completed documents whose MovementDate changed in this save, and moves the date
	 * of every M_Transaction row tied to any line of the document, so history queries by date see
	 * the new date. A failed update throws instead of returning a message.
	 */
	private String updateInventoryTransactionDate(MInventory doc) {

		if (!"CO".equals(doc.getDocStatus()))
			return null;

		if (!doc.is_ValueChanged(MInventory.COLUMNNAME_MovementDate))
			return null;

		final String sql = "UPDATE M_Transaction mt SET MovementDate=? " + "WHERE mt.M_InventoryLine_ID IN (" + "    SELECT l.M_InventoryLine_ID" + "    FROM M_InventoryLine l" + "    WHERE l.M_Inventory_ID=?" + " )";

		DB.executeUpdateEx(sql, new Object[] { doc.getMovementDate(), doc.getM_Inventory_ID() }, doc.get_TrxName());

		return null;
	}

	public String ValidateInventoryLineQuantity(MInventoryLine line, PO po) {

		// The header is reloaded by id so the check works even when the line's cached parent is
		// not set.
		MInventory inv = new MInventory(po.getCtx(), line.getM_Inventory_ID(), po.get_TrxName());
		if (inv.get_ID() <= 0)
			return null;

		// A line whose product equals the header's M_Product_ID value is accepted without any
		// quantity check.
		if (line.getM_Product_ID() == inv.get_ValueAsInt("M_Product_ID"))
			return null;

		boolean consumption = isConsumptionDocument(inv);

		// Inventario Fisico: la cantidad contada debe ser cero o mayor.
		if (!consumption && inv.get_ValueAsBoolean("IsStocktake")) {
			BigDecimal qtyCount = line.getQtyCount();
			if (qtyCount != null && qtyCount.signum() >= 0)
				return null;

			return "No se puede guardar la línea: la cantidad contada debe ser cero o mayor.";
		}

		BigDecimal qtyInternalUse = line.getQtyInternalUse();
		// Prefers the line's own parent object and falls back to the reloaded header, so reversal
		// flags are read from whichever is available.
		MInventory validationParent = line.getParent() != null ? line.getParent() : inv;

		// Una línea de reverso nativo de un consumo completado puede tener
		// cantidad usada negativa.
		if (qtyInternalUse != null && qtyInternalUse.signum() < 0 && isNativeReversalLine(line, validationParent))
			return null;

		// En consumo la cantidad usada puede ser cero o mayor; en los demás
		// documentos debe ser mayor a cero.
		if (qtyInternalUse != null && qtyInternalUse.signum() >= 0 && (consumption || qtyInternalUse.signum() != 0))
			return null;

		// Worked cases: a consumption line with QtyInternalUse 0 passes; a non-consumption line
		// with 0 fails with the "mayor a 0" message; a line with -2 fails in both unless it is a
		// native reversal line.
		return consumption ? "No se puede guardar la línea: la cantidad usada debe ser cero o mayor." : "No se puede guardar la línea: la cantidad debe ser mayor a 0.";
	}

	/**
	 * Accepts a negative quantity only for a line of a reversal document that mirrors a completed
	 * original line: same client, org, warehouse and document type on the headers, same product,
	 * locator, ASI, UOM and charge on the lines, and an exactly opposite quantity.
	 */
	private boolean isNativeReversalLine(MInventoryLine line, MInventory parent) {
		if (parent == null || !parent.isReversal() || line.getReversalLine_ID() <= 0)
			return false;

		MInventoryLine originalLine = new MInventoryLine(line.getCtx(), line.getReversalLine_ID(), line.get_TrxName());
		// The referenced original line must really exist; a load that returns a different id means
		// the reference points nowhere.
		if (originalLine.get_ID() != line.getReversalLine_ID())
			return false;

		MInventory original = new MInventory(line.getCtx(), originalLine.getM_Inventory_ID(), line.get_TrxName());
		// The parent must be the header this line belongs to, and the original header must exist.
		if (parent.get_ID() <= 0 || parent.get_ID() != line.getM_Inventory_ID() || original.get_ID() <= 0)
			return false;

		if (parent.getReversal_ID() != original.get_ID())
			return false;

		if (original.getDocStatus() == null
				|| !MInventory.DOCSTATUS_Completed.equals(original.getDocStatus()))
			return false;

		if (original.getAD_Client_ID() != line.getAD_Client_ID()
				|| original.getAD_Org_ID() != line.getAD_Org_ID()
				|| originalLine.getAD_Client_ID() != original.getAD_Client_ID()
				|| originalLine.getAD_Org_ID() != original.getAD_Org_ID()
				|| parent.getAD_Client_ID() != original.getAD_Client_ID()
				|| parent.getAD_Org_ID() != original.getAD_Org_ID()
				|| parent.getM_Warehouse_ID() != original.getM_Warehouse_ID()
				|| parent.getC_DocType_ID() != original.getC_DocType_ID())
			return false;

		if (originalLine.getM_Product_ID() != line.getM_Product_ID()
				|| originalLine.getM_Locator_ID() != line.getM_Locator_ID()
				|| originalLine.getM_AttributeSetInstance_ID() != line.getM_AttributeSetInstance_ID()
				|| originalLine.get_ValueAsInt("C_UOM_ID") != line.get_ValueAsInt("C_UOM_ID")
				|| originalLine.getC_Charge_ID() != line.getC_Charge_ID())
			return false;

		BigDecimal originalQty = originalLine.getQtyInternalUse();
		// Example: original QtyInternalUse 5 and reversal line -5 gives true; -4, or an original
		// of 0, gives false.
		return originalQty != null && originalQty.signum() > 0
				&& originalQty.compareTo(line.getQtyInternalUse().negate()) == 0;
	}

	/**
	 * Applies only to non-consumption documents with a document type and an ASI whose lot is not
	 * blank. Another ASI of the same client with the same lot, ignoring case, and storage for this
	 * product rejects the line; for example, a new lot "ab-1" is refused when "AB-1" already has
	 * stock of the product.
	 */
	public String ValidASILote(MInventoryLine line, PO po) {

		MInventory inv = new MInventory(line.getCtx(), line.getM_Inventory_ID(), line.get_TrxName());
		if (inv.getC_DocType_ID() <= 0)
			return null;

		if (isConsumptionDocument(inv))
			return null;

		int asiId = line.getM_AttributeSetInstance_ID();
		if (asiId <= 0)
			return null;

		MAttributeSetInstance asi = new MAttributeSetInstance(po.getCtx(), asiId, po.get_TrxName());
		String lot = asi.getLot();
		if (lot == null || lot.trim().isEmpty())
			return null;

		int adClientId = line.getAD_Client_ID();
		int productId = line.getM_Product_ID();

		final String sql = "SELECT 1 " + "FROM M_AttributeSetInstance asi " + "WHERE asi.AD_Client_ID=? " + "  AND UPPER(asi.Lot)=UPPER(?) " + "  AND asi.M_AttributeSetInstance_ID<>? " + "  AND EXISTS (" + "      SELECT 1" + "      FROM M_Storage s" + "      WHERE s.M_AttributeSetInstance_ID = asi.M_AttributeSetInstance_ID" + "        AND s.M_Product_ID = ?" + "  )";

		// The current ASI is excluded by id, so re-saving a line that keeps its own lot does not
		// match itself.
		int exists = DB.getSQLValue(po.get_TrxName(), sql, adClientId, lot.trim(), asiId, productId);

		if (exists > 0)
			return "No se puede usar el lote '" + lot + "' porque ya existe para este producto.";

		return null;
	}

	/**
	 * Non-consumption documents always pass; consumption documents need both C_Project_ID and the
	 * C_ProjectLine_ID column set above zero, checked in that order.
	 */
	public String ValidProject(MInventory inv) {

		if (!isConsumptionDocument(inv))
			return null;

		if (inv.getC_Project_ID() <= 0)
			return "No se puede guardar el consumo: debe tener un Proyecto asociado.";

		if (inv.get_ValueAsInt("C_ProjectLine_ID") <= 0)
			return "No se puede guardar el consumo: debe tener un Subproyecto asociado.";

		return null;
	}

	/**
	 * Fills QtyBook on a single line from transaction history at the header's movement date,
	 * leaving out this document's own transactions.
	 */
	private String AutoUpdateBookQtyByInventoryDate(MInventoryLine line, int type) {

		if (line == null)
			return null;

		if (line.getM_Inventory_ID() <= 0)
			return null;

		if (line.getM_Product_ID() <= 0)
			return null;

		if (line.getM_Locator_ID() <= 0)
			return null;

		// New lines always get a recalculated book quantity; an edited line is recalculated only
		// when product, locator or ASI changed, so manual QtyBook edits or count changes keep
		// their value.
		if (type == TYPE_BEFORE_CHANGE
				&& !line.is_ValueChanged(MInventoryLine.COLUMNNAME_M_Product_ID)
				&& !line.is_ValueChanged(MInventoryLine.COLUMNNAME_M_Locator_ID)
				&& !line.is_ValueChanged(MInventoryLine.COLUMNNAME_M_AttributeSetInstance_ID))
			return null;

		MInventory inv = new MInventory(line.getCtx(), line.getM_Inventory_ID(), line.get_TrxName());
		if (inv.get_ID() <= 0)
			return null;

		if (isConsumptionDocument(inv))
			return null;

		// Consumption, "massive" document types and processed documents keep the book quantity
		// they already have.
		if (isMassiveDocType(inv))
			return null;

		if (inv.isProcessed())
			return null;

		BigDecimal qtyBook = getQtyBookFromTransactionDate(line.get_TrxName(), line.getM_Product_ID(), line.getM_Locator_ID(), line.getM_AttributeSetInstance_ID(), inv.getMovementDate(),
				inv.getM_Inventory_ID());

		if (qtyBook == null)
			return "No fue posible calcular el saldo histórico de la línea de Inventario Físico.";

		line.setQtyBook(qtyBook);
		return null;
	}

	/**
	 * When the header's MovementDate changes on an unprocessed non-consumption, non-massive
	 * document, recalculates QtyBook for every active line with product and locator and saves only
	 * lines whose value differs.
	 */
	private String AutoUpdateInventoryLinesBookQtyByDate(MInventory inv) {

		if (inv == null)
			return null;

		if (inv.getM_Inventory_ID() <= 0)
			return null;

		if (isConsumptionDocument(inv))
			return null;

		if (isMassiveDocType(inv))
			return null;

		if (!inv.is_ValueChanged(MInventory.COLUMNNAME_MovementDate))
			return null;

		if (inv.isProcessed())
			return null;

		// getLines(true) reloads the lines from the database, so values saved earlier in this
		// transaction are used.
		for (MInventoryLine line : inv.getLines(true)) {
			if (!line.isActive())
				continue;

			if (line.getM_Product_ID() <= 0 || line.getM_Locator_ID() <= 0)
				continue;

			BigDecimal qtyBook = getQtyBookFromTransactionDate(inv.get_TrxName(), line.getM_Product_ID(), line.getM_Locator_ID(), line.getM_AttributeSetInstance_ID(), inv.getMovementDate(),
					inv.getM_Inventory_ID());

			// The first line that cannot be calculated stops the loop; lines already saved before
			// it remain saved in the transaction.
			if (qtyBook == null)
				return "No fue posible recalcular el saldo histórico de las líneas de Inventario Físico.";

			BigDecimal oldQtyBook = line.getQtyBook() != null ? line.getQtyBook() : Env.ZERO;
			if (oldQtyBook.compareTo(qtyBook) != 0) {
				line.setQtyBook(qtyBook);
				// Saving the line fires modelChange for that line again as a change; since
				// product, locator and ASI are unchanged, the single-line recalculation skips it.
				line.saveEx(inv.get_TrxName());
			}
		}

		return null;
	}

	/**
	 * Sums MovementQty for a product and locator up to and including the movement date, filtering
	 * by ASI only when an ASI is given, so ASI 0 totals every ASI. Example: +10 and -3 on or
	 * before the date and +5 after it give 7. Returns zero when nothing matches and null when the
	 * query fails.
	 */
	private BigDecimal getQtyBookFromTransactionDate(String trxName, int M_Product_ID, int M_Locator_ID, int M_AttributeSetInstance_ID, Timestamp movementDate, int M_Inventory_ID) {

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COALESCE(SUM(t.MovementQty),0) ").append("FROM M_Transaction t ").append("WHERE t.M_Product_ID = ? ").append("AND t.M_Locator_ID = ? ").append("AND t.MovementDate <= ? ");

		if (M_AttributeSetInstance_ID > 0) {
			sql.append("AND COALESCE(t.M_AttributeSetInstance_ID,0) = ? ");
		}

		// Transactions created by this document's own lines are left out, so a completed
		// document's own movement does not count toward its book quantity.
		if (M_Inventory_ID > 0) {
			sql.append("AND NOT EXISTS (SELECT 1 FROM M_InventoryLine il ").append("WHERE il.M_InventoryLine_ID = t.M_InventoryLine_ID ").append("AND il.M_Inventory_ID = ?) ");
		}

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = DB.prepareStatement(sql.toString(), trxName);

			// Parameters must be bound in the same order the optional clauses were appended above.
			int i = 1;
			ps.setInt(i++, M_Product_ID);
			ps.setInt(i++, M_Locator_ID);
			// A missing date means history up to the present moment.
			if (movementDate == null)
				movementDate = new Timestamp(System.currentTimeMillis());
			ps.setTimestamp(i++, movementDate);

			if (M_AttributeSetInstance_ID > 0) {
				ps.setInt(i++, M_AttributeSetInstance_ID);
			}

			if (M_Inventory_ID > 0) {
				ps.setInt(i++, M_Inventory_ID);
			}

			rs = ps.executeQuery();
			if (!rs.next())
				return null;

			BigDecimal qty = rs.getBigDecimal(1);
			return qty == null ? Env.ZERO : qty;
		} catch (Exception e) {
			// Errors are logged with the SQL text and reported as null, which callers turn into a
			// Spanish message.
			log.log(Level.SEVERE, sql.toString(), e);
			return null;
		} finally {
			DB.close(rs, ps);
			rs = null;
			ps = null;
		}
	}

	/**
	 * A document type is "massive" when its name, description or print name contains MASIVO,
	 * compared in upper case; such documents are left out of automatic book-quantity updates.
	 */
	private boolean isMassiveDocType(MInventory inv) {

		if (inv == null)
			return false;

		int C_DocType_ID = inv.getC_DocType_ID();
		if (C_DocType_ID <= 0)
			return false;

		final String sql = "SELECT COUNT(*) " + "FROM C_DocType dt " + "WHERE dt.C_DocType_ID = ? " + "AND (" + "    UPPER(COALESCE(dt.Name,'')) LIKE '%MASIVO%' " + "    OR UPPER(COALESCE(dt.Description,'')) LIKE '%MASIVO%' "
				+ "    OR UPPER(COALESCE(dt.PrintName,'')) LIKE '%MASIVO%' " + ")";

		int count = DB.getSQLValue(inv.get_TrxName(), sql, C_DocType_ID);
		return count > 0;
	}

	@Override
	public String docValidate(PO po, int timing) {
		String error = "";

		if (!(po instanceof MInventory))
			return null;

		MInventory inv = (MInventory) po;

		// Only the before-complete moment does work; every other timing returns null.
		if (timing == TIMING_BEFORE_COMPLETE) {

			// The stock check is switched through the system configuration key for client and org,
			// defaulting to enabled, not through isValidationEnabled.
			if (MSysConfig.getBooleanValue("EKModelValidInventory.ValidInvStock", true, po.getAD_Client_ID(), po.getAD_Org_ID())) {
				String stockError = ValidInvStock(inv);
				if (stockError != null) {
					error += stockError;
				}
			}

			if (isValidationEnabled("validateLocatorWarehouse", po)) {
				if (validateLocatorWarehouse(inv, po) != null) {
					error += validateLocatorWarehouse(inv, po);
				}
			}

			if (isValidationEnabled("setTransportDatesOnComplete", po)) {
				String transportError = setTransportDatesOnComplete(inv);
				if (transportError != null) {
					error += transportError;
				}
			}

		}

		return (error == "") ? null : error;
	}

	/**
	 * Fecha/hora transporte y fecha llegada transporte: si están vacías al completar, se rellenan con la fecha actual.
	 * Los valores ya informados se conservan.
	 */
	private String setTransportDatesOnComplete(MInventory inv) {
	    // Only empty transport dates are filled, both with the same current timestamp; a date
	    // already entered is kept.
	    boolean missingDeparture = inv.get_Value("AJ_TransportDateTime") == null;
	    boolean missingArrival = inv.get_Value("AJ_TransportArrivalDate") == null;
	    if (!missingDeparture && !missingArrival) {
	        return null;
	    }
	    Timestamp now = new Timestamp(System.currentTimeMillis());
	    if (missingDeparture) {
	        inv.set_ValueOfColumn("AJ_TransportDateTime", now);
	    }
	    if (missingArrival) {
	        inv.set_ValueOfColumn("AJ_TransportArrivalDate", now);
	    }
	    // The header is saved during completion; on failure the last logged error is preferred
	    // over the process message.
	    if (!inv.save()) {
	        ValueNamePair saveError = CLogger.retrieveError();
	        return "Error al guardar las fechas de transporte: " + (saveError != null ? saveError.getName() : inv.getProcessMsg());
	    }
	    return null;
	}

	/**
	 * Counts lines with no locator, a locator without a warehouse, or a locator in a different
	 * warehouse than the header; one such line blocks completion. Consumption documents and
	 * headers without a document type or warehouse are not checked.
	 */
	private String validateLocatorWarehouse(MInventory inv, PO po) {

		if (inv == null || inv.getC_DocType_ID() <= 0)
			return null;

		if (isConsumptionDocument(inv))
			return null;

		int M_Inventory_ID = inv.getM_Inventory_ID();
		if (M_Inventory_ID <= 0)
			return null;

		int M_Warehouse_ID = inv.getM_Warehouse_ID();
		if (M_Warehouse_ID <= 0)
			return null;

		final String sql = "SELECT COUNT(1) " + "FROM M_InventoryLine il " + "LEFT JOIN M_Locator l ON (il.M_Locator_ID = l.M_Locator_ID) " + "WHERE il.M_Inventory_ID=? AND (" + "il.M_Locator_ID IS NULL " + "     OR l.M_Warehouse_ID IS NULL "
				+ "     OR l.M_Warehouse_ID<>?" + ")";

		int count = DB.getSQLValueEx(po.get_TrxName(), sql, M_Inventory_ID, M_Warehouse_ID);

		if (count > 0) {
			return "Existen líneas con ubicación vacía o pertenecientes a otra bodega distinta a la cabecera.";
		}

		return null;
	}

	public String ValidInvStock(MInventory inv) {

		String trxName = inv.get_TrxName();
		// A missing movement date means the balance is taken up to the current moment.
		Timestamp movementDate = inv.getMovementDate();
		if (movementDate == null)
			movementDate = new Timestamp(System.currentTimeMillis());

		MInventoryLine[] lines = inv.getLines(true);
		boolean consumption = isConsumptionDocument(inv);

		// Las líneas se agrupan por producto/ubicación/ASI: el saldo histórico
		// se consulta una vez por combinación y se valida el movimiento neto.
		Map<String, List<MInventoryLine>> lineasPorClave = new LinkedHashMap<>();
		Map<String, BigDecimal> saldoPorClave = new LinkedHashMap<>();
		Map<String, BigDecimal> movimientoPorClave = new LinkedHashMap<>();
		Map<String, MInventoryLine> lineaReferenciaPorClave = new LinkedHashMap<>();

		for (MInventoryLine line : lines) {
			if (!line.isActive()) {
				continue;
			}

			if (line.getM_Product_ID() <= 0 || line.getM_Locator_ID() <= 0) {
				continue;
			}

			// Products that are not stocked do not affect stock and are skipped.
			if (line.getM_Product() != null && !line.getM_Product().isStocked()) {
				continue;
			}

			// En consumo, las líneas sin cantidad usada se omiten salvo que
			// reviertan un consumo histórico.
			BigDecimal qtyInternalUse = line.getQtyInternalUse();
			if (consumption && (qtyInternalUse == null || qtyInternalUse.signum() == 0))
				if (!reversesHistoricalConsumptionMovement(inv, line)) {
					continue;
				}

			// Lines sharing a product, locator and ASI form one group; the first line seen becomes
			// the group's reference for messages.
			String key = inventoryStockKey(line);
			List<MInventoryLine> group = lineasPorClave.get(key);
			if (group == null) {
				group = new ArrayList<>();
				lineasPorClave.put(key, group);
				lineaReferenciaPorClave.put(key, line);
			}
			group.add(line);
		}

		for (Map.Entry<String, List<MInventoryLine>> entry : lineasPorClave.entrySet()) {
			List<MInventoryLine> group = entry.getValue();
			MInventoryLine lineRef = group.get(0);

			BigDecimal onHand = getQtyBookFromTransactionDate(trxName, lineRef.getM_Product_ID(), lineRef.getM_Locator_ID(), lineRef.getM_AttributeSetInstance_ID(), movementDate, inv.getM_Inventory_ID());

			if (onHand == null) {
				return "No fue posible calcular el saldo histórico para validar el Inventario Físico.";
			}

			saldoPorClave.put(entry.getKey(), onHand);

			boolean saldoAsignado = false;
			// Example for a physical inventory group with balance 12: a line counting 8 adds 8-12
			// = -4, a second line counting 2 adds 2-0 = 2, so the net is -2 and the result 10
			// passes. An internal-use line of 5 subtracts 5.
			BigDecimal movimientoTotal = Env.ZERO;

			for (MInventoryLine line : group) {
				BigDecimal qtyInternalUse = line.getQtyInternalUse() != null ? line.getQtyInternalUse() : Env.ZERO;

				if (qtyInternalUse.signum() != 0) {
					movimientoTotal = movimientoTotal.subtract(qtyInternalUse);
				} else {
					BigDecimal qtyCount = line.getQtyCount() != null ? line.getQtyCount() : Env.ZERO;
					if (consumption) {
						movimientoTotal = movimientoTotal.add(qtyCount.subtract(line.getQtyBook()));
					} else {
						// The balance is charged against only the first counted line, so counts
						// split across lines are compared with one balance, not with the balance
						// once per line.
						BigDecimal qtyBook = saldoAsignado ? Env.ZERO : onHand;
						saldoAsignado = true;
						movimientoTotal = movimientoTotal.add(qtyCount.subtract(qtyBook));
					}
				}
			}

			movimientoPorClave.put(entry.getKey(), movimientoTotal);
		}

		for (Map.Entry<String, BigDecimal> entry : movimientoPorClave.entrySet()) {
			BigDecimal movimientoNeto = entry.getValue();
			// Example: balance 3 and an internal use of 5 give a net of -5 and a result of -2, so
			// completion is refused showing available 3 and attempted 5.
			BigDecimal saldoResultante = saldoPorClave.get(entry.getKey()).add(movimientoNeto);
			if (saldoResultante.signum() >= 0) {
				continue;
			}

			MInventoryLine lineRef = lineaReferenciaPorClave.get(entry.getKey());
			int productId = lineRef.getM_Product_ID();
			int asiId = lineRef.getM_AttributeSetInstance_ID();
			int locatorId = lineRef.getM_Locator_ID();
			BigDecimal qtyToConsume = movimientoNeto.negate();

			String pName = lineRef.getM_Product() != null ? lineRef.getM_Product().getName() : "ID:" + productId;
			String pValue = lineRef.getM_Product() != null ? lineRef.getM_Product().getValue() : "-";

			MLocator loc = MLocator.get(inv.getCtx(), locatorId);
			String locatorName = (loc != null) ? loc.getValue() : "ID:" + locatorId;

			String asiDesc = "";
			if (asiId > 0) {
				asiDesc = DB.getSQLValueString(trxName, "SELECT Description FROM M_AttributeSetInstance WHERE M_AttributeSetInstance_ID=?", asiId);
			}

			// Only the first negative group is reported, in line order, since the maps keep
			// insertion order.
			return "No se puede completar el documento de Consumo/Inventario.\n\n" + "Línea N°: " + lineRef.getLine() + "\n" + "Producto: " + pValue + " - " + pName + "\n" + "Ubicación: " + locatorName
					+ "\n" + (asiId > 0 ? "ASI: " + asiId + (Util.isEmpty(asiDesc, true) ? "\n" : " (" + asiDesc + ")\n") : "") + "Disponible a la fecha del documento: " + formatQuantity(saldoPorClave.get(entry.getKey()))
					+ "\n" + "Intento de consumo total: " + formatQuantity(qtyToConsume) + "\n\n" + "El movimiento dejaría el stock negativo según el histórico.";
		}

		// Ninguna combinación queda negativa. En Inventario Físico se actualiza
		// la cantidad en libros: solo la primera línea de cada combinación
		// producto/ubicación/ASI recibe el saldo; las demás quedan en cero.
		if (consumption) {
			return null;
		}

		// Lines with internal use are skipped here and, as in the movement loop, do not take the
		// balance slot, so the first counted line of each group receives the balance.
		for (Map.Entry<String, List<MInventoryLine>> entry : lineasPorClave.entrySet()) {
			BigDecimal onHand = saldoPorClave.get(entry.getKey());
			boolean saldoAsignado = false;

			for (MInventoryLine line : entry.getValue()) {
				if (line.getQtyInternalUse() != null && line.getQtyInternalUse().signum() != 0) {
					continue;
				}

				BigDecimal qtyBook = saldoAsignado ? Env.ZERO : onHand;
				saldoAsignado = true;

				BigDecimal oldQtyBook = line.getQtyBook() != null ? line.getQtyBook() : Env.ZERO;
				if (oldQtyBook.compareTo(qtyBook) != 0) {
					line.setQtyBook(qtyBook);
					// Only changed lines are saved, each save running the line save checks again.
					line.saveEx(trxName);
				}
			}
		}

		return null;
	}

	/**
	 * A consumption is an inventory whose active document type names "consumo" in its name, print
	 * name or description, as BlockMovementDateChangeValidator reads it.
	 */
	private static boolean isConsumptionDocument(MInventory inv) {
		// A document without a type is never consumption and no query is run; the lookup is
		// repeated on every call.
		return inv.getC_DocType_ID() > 0 && DB.getSQLValue(inv.get_TrxName(), "SELECT COUNT(*) FROM C_DocType"
				+ " WHERE C_DocType_ID=? AND IsActive='Y' AND (LOWER(COALESCE(Name,'')) LIKE '%consumo%'"
				+ " OR LOWER(COALESCE(PrintName,'')) LIKE '%consumo%' OR LOWER(COALESCE(Description,'')) LIKE '%consumo%')",
				inv.getC_DocType_ID()) > 0;
	}

	/** A line of a reversal document that reverses a line of the original consumption. */
	private static boolean reversesHistoricalConsumptionMovement(MInventory inv, MInventoryLine line) {
		return inv.isReversal() && line.getReversalLine_ID() > 0;
	}

	private String inventoryStockKey(MInventoryLine line) {
		// Example key: product 100, locator 200, no ASI gives "100|200|0".
		return line.getM_Product_ID() + "|" + line.getM_Locator_ID() + "|" + line.getM_AttributeSetInstance_ID();
	}

	private static String formatQuantity(BigDecimal quantity) {
		// Zero always prints as "0"; other values drop trailing zeros without exponent notation,
		// so 12.500 prints "12.5" and 1E+1 prints "10".
		if (quantity == null || quantity.signum() == 0) {
			return "0";
		}
		return quantity.stripTrailingZeros().toPlainString();
	}

	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		// No login checks are done, so login is never refused.
		return null;
	}

}
