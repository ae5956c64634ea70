/*
 * Creates one invoice from a material receipt or shipment, invoicing on each line only the
 * quantity that earlier invoices and credit memos have not already covered. doIt checks for a
 * duplicate vendor invoice number, completes the document if needed, takes the order from its
 * first line and adds one invoice line for each receipt line with a nonzero pending quantity. The
 * invoice header is created on the first such line and kept in a field. Pending quantities come
 * from one SQL builder, pendingQuantitiesSql, which the public getQtyPendingToInvoice methods and
 * getPendingOrderIds feed with different source rows.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.model.ModelUpdateCashBookOnCashComplete;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.ShipmentInvoiceTransportFields;
import org.compiere.process.InOutCreateInvoiceAbstract;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.util.DB;

/**
 * Genera una factura a partir de una recepcion de mercancia asociada a una
 * orden, facturando solo la cantidad pendiente de cada linea.
 */
public class InOutCreateInvoiceAJAH extends InOutCreateInvoiceAbstract {

	/**
	 * Shared between doIt, getCreateHeader and the completion callback; it stays null until the
	 * first line with a pending quantity, so null after the loop means nothing was invoiced.
	 */
	private MInvoice invoice = null;
	/**
	 * Loaded from the first receipt line's order line and read by getCreateHeader for document
	 * type, price list, tax and project.
	 */
	private MOrder order = null;
	/**
	 * Only the exact string "Y" turns this on; any other value or a missing parameter leaves it
	 * false.
	 */
	private boolean p_CompleteInvoice = false;

	protected void prepare() {

		super.prepare();

		// get parameters
		final ProcessInfoParameter[] para = getParameter();
		// Only CompleteInvoice is picked out here; other parameter names pass through this loop
		// untouched.
		for (final ProcessInfoParameter p : para) {
			String name = p.getParameterName();
			if (name == null) {
				continue;
			}
			if (name.equalsIgnoreCase("CompleteInvoice")) {
				p_CompleteInvoice = "Y".equals(p.getParameter());
			}
		}
	}

	@Override
	protected String doIt() throws Exception {

		log.info("M_InOut_ID=" + getRecord_ID() + ", M_PriceList_ID=" + getPriceListId() + ", InvoiceDocumentNo="
				+ getInvoiceDocumentNo());

		if (getRecord_ID() == 0) {
			throw new IllegalArgumentException("No Shipment");
		}

		final Properties ctx = getCtx();
		final String trxName = get_TrxName();
		final MInOut io = new MInOut(ctx, getRecord_ID(), trxName);
		if (io.get_ID() == 0) {
			throw new IllegalArgumentException("Shipment not found");
		}

		String invoiceNo = getInvoiceDocumentNo();
		// The duplicate check runs only for purchase documents with a non-blank number, matching
		// trimmed, case-insensitive document numbers among active purchase invoices of the same
		// client and business partner.
		if (!io.isSOTrx() && invoiceNo != null && !invoiceNo.trim().isEmpty()) {
			int duplicateId = DB.getSQLValueEx(trxName,
					"SELECT COALESCE(MIN(C_Invoice_ID),0) FROM C_Invoice "
							+ "WHERE AD_Client_ID=? AND C_BPartner_ID=? AND IsSOTrx='N' AND IsActive='Y' "
							+ "AND UPPER(BTRIM(DocumentNo))=UPPER(BTRIM(?))",
					io.getAD_Client_ID(), io.getC_BPartner_ID(), invoiceNo.trim());
			if (duplicateId > 0) {
				// The message is pipe-delimited (code, receipt ID, encoded number, text); URL-safe
				// Base64 without padding cannot contain '|', so any characters in the number
				// cannot break the fields.
				String encodedNo = Base64.getUrlEncoder().withoutPadding()
						.encodeToString(invoiceNo.trim().getBytes(StandardCharsets.UTF_8));
				throw new org.adempiere.exceptions.AdempiereException(
						"EUREKA_DUPLICATE_RECEIPT_INVOICE|" + io.getM_InOut_ID() + "|" + encodedNo + "|Ya existe una factura de este proveedor con ese folio.");
			}
		}

		// Asegura que la recepcion este completada antes de agregar lineas
		ensureCompleted(io);

		MInOutLine[] materialReceiptLines = io.getLines(false);
		for (final MInOutLine materialReceiptLine : materialReceiptLines) {

			// La orden se toma de la primera linea; sin orden asociada no se puede facturar
			if (order == null) {
				// The first line decides: if it has no order line the process fails even when
				// later lines do.
				if (materialReceiptLine.getC_OrderLine_ID() <= 0) {
					throw new org.adempiere.exceptions.AdempiereException("Entrega/Recepcion no tiene orden asociada");
				} else {
					order = new MOrder(getCtx(), materialReceiptLine.getC_OrderLine().getC_Order_ID(), get_TrxName());
				}
			}

			// Fully invoiced lines are skipped without touching the header, so a receipt whose
			// lines are all covered never creates an invoice.
			BigDecimal qtyPending = getQtyPendingToInvoice (materialReceiptLine, get_TrxName());
			if (qtyPending.signum() == 0) {
				continue;
			}

			MInvoice createdInvoice = getCreateHeader(io);
			MInvoiceLine invoiceLine = new MInvoiceLine (createdInvoice);
			invoiceLine.setShipLine(materialReceiptLine);
			// Si la linea usa la misma UOM que la orden, QtyEntered se
			// calcula en proporcion a la cantidad pendiente.
			BigDecimal qtyEnteredPending = qtyPending;
			if (materialReceiptLine.sameOrderLineUOM()
				&& materialReceiptLine.getMovementQty().signum() != 0) {
				// Example: QtyEntered 2, MovementQty 24 and 12 pending give 2 × 12 / 24 = 1, kept
				// at scale 12 with HALF_UP rounding; the zero check above avoids dividing by zero.
				qtyEnteredPending = materialReceiptLine.getQtyEntered()
					.multiply(qtyPending)
					.divide(materialReceiptLine.getMovementQty(), 12, RoundingMode.HALF_UP);
			}
			// Both quantities are set after setShipLine, so these pending values replace any
			// quantity that call may have set.
			invoiceLine.setQtyEntered(qtyEnteredPending);
			invoiceLine.setQtyInvoiced(qtyPending);
			if (!invoiceLine.save()) {
				throw new IllegalArgumentException("Cannot save Invoice Line");
			}
		}
		// Reached with no invoice when every line had zero pending or the receipt has no lines.
		if (invoice == null) {
			throw new org.adempiere.exceptions.AdempiereException("@InvoiceFullyMatched@");
		}

		// Si se pidio completar la factura se ejecuta el DocAction CO;
		// un fallo en processIt lanza AdempiereException.
		if (p_CompleteInvoice) {
			// The callback's document number is produced inside capturePendingCash, and whatever
			// that call returns becomes the process message.
			return ModelUpdateCashBookOnCashComplete.capturePendingCash(
				getProcessInfo(),
				trxName,
				() -> {
					// DocAction is set before processIt, and saveEx afterwards persists the
					// resulting status; a failed processIt throws, so the invoice is never saved
					// half-completed.
					invoice.setDocAction(MInvoice.DOCACTION_Complete);
					if (!invoice.processIt(MInvoice.DOCACTION_Complete)) {
						throw new org.adempiere.exceptions.AdempiereException(
							"No se pudo completar la factura: "
								+ invoice.getDocumentNo()
								+ " - " + invoice.getProcessMsg());
					}
					invoice.saveEx();
					return invoice.getDocumentNo();
				}
			);
		}

		return invoice.getDocumentNo();
	}

	/**
	 * The source is a single bound row (PostgreSQL casts for the line ID and MovementQty, order
	 * 0), so the LEFT JOIN in the builder always yields exactly one QtyPending value.
	 */
	public static BigDecimal getQtyPendingToInvoice(MInOutLine shipmentLine, String trxName) {
		final String sql =
			"SELECT QtyPending FROM ("
			+ pendingQuantitiesSql(
				true,
				"SELECT ?::integer AS Line_ID, ?::numeric AS Quantity, 0 AS Order_ID")
			+ ") pending";
		return DB.getSQLValueBDEx(
			trxName,
			sql,
			shipmentLine.getM_InOutLine_ID(),
			shipmentLine.getMovementQty());
	}

	/**
	 * Same as the shipment variant but measured against QtyOrdered and matched through
	 * C_OrderLine_ID links.
	 */
	public static BigDecimal getQtyPendingToInvoice(MOrderLine orderLine, String trxName) {
		final String sql =
			"SELECT QtyPending FROM ("
			+ pendingQuantitiesSql(
				false,
				"SELECT ?::integer AS Line_ID, ?::numeric AS Quantity, 0 AS Order_ID")
			+ ") pending";
		return DB.getSQLValueBDEx(
			trxName,
			sql,
			orderLine.getC_OrderLine_ID(),
			orderLine.getQtyOrdered());
	}

	public static java.util.Set<Integer> getPendingOrderIds(int adClientId, int adOrgId, java.util.List<Integer> orderIds, String trxName) {
		java.util.Set<Integer> pendingOrderIds = new java.util.LinkedHashSet<Integer>();
		// Null or empty input returns an empty set without querying.
		if (orderIds == null || orderIds.isEmpty()) {
			return pendingOrderIds;
		}

		// The LinkedHashSet drops duplicate IDs while keeping their first order; nulls and
		// non-positive IDs are removed afterwards.
		java.util.List<Integer> uniqueOrderIds = new java.util.ArrayList<Integer>(
			new java.util.LinkedHashSet<Integer>(orderIds));
		uniqueOrderIds.removeIf(orderId -> orderId == null || orderId <= 0);
		if (uniqueOrderIds.isEmpty()) {
			return pendingOrderIds;
		}

		// Parameter order must match the placeholders in pendingOrderSourceSql: client,
		// organization, then one per order ID in the IN list.
		List<Object> params = new ArrayList<Object>();
		params.add(adClientId);
		params.add(adOrgId);
		params.addAll(uniqueOrderIds);

		// Two passes: order lines for orders not invoiced by receipt, then receipt lines for
		// orders with rule D or S; an order is returned if any of its lines still has a nonzero
		// pending quantity in either pass.
		for (boolean shipmentSource : new boolean[] {false, true}) {
			String scopedSourceSql = pendingOrderSourceSql(shipmentSource, uniqueOrderIds.size());
			int[] ids = DB.getIDsEx(
				trxName,
				"SELECT DISTINCT Order_ID FROM ("
				+ pendingQuantitiesSql(shipmentSource, scopedSourceSql)
				+ ") pending WHERE QtyPending<>0",
				params.toArray());
			for (int id : ids) {
				pendingOrderIds.add(id);
			}
		}
		return pendingOrderIds;
	}

	private static String pendingOrderSourceSql(boolean shipmentSource, int orderCount) {
		// Builds one "?" per order, e.g. three orders give "?,?,?".
		String orderIdList = String.join(",", java.util.Collections.nCopies(orderCount, "?"));
		String sourceSql = shipmentSource
			? "SELECT iol.M_InOutLine_ID AS Line_ID,"
				+ "iol.MovementQty AS Quantity,o.C_Order_ID AS Order_ID "
				+ "FROM C_Order o JOIN C_OrderLine ol ON ol.C_Order_ID=o.C_Order_ID "
				+ "JOIN M_InOutLine iol ON iol.C_OrderLine_ID=ol.C_OrderLine_ID "
				+ "JOIN M_InOut io ON io.M_InOut_ID=iol.M_InOut_ID "
			: "SELECT ol.C_OrderLine_ID AS Line_ID,"
				+ "ol.QtyOrdered AS Quantity,o.C_Order_ID AS Order_ID "
				+ "FROM C_Order o JOIN C_OrderLine ol ON ol.C_Order_ID=o.C_Order_ID ";
		// Both sources keep only active, completed or closed purchase orders of vendor partners in
		// the given client and organization.
		sourceSql += "WHERE o.AD_Client_ID=? AND o.AD_Org_ID=? "
			+ "AND o.C_Order_ID IN (" + orderIdList + ") "
			+ "AND o.IsSOTrx='N' AND o.IsActive='Y' AND o.DocStatus IN ('CO','CL') "
			+ "AND EXISTS (SELECT 1 FROM C_BPartner bp "
			+ "WHERE bp.C_BPartner_ID=o.C_BPartner_ID AND bp.IsVendor='Y') ";
		sourceSql += shipmentSource
			? "AND o.InvoiceRule IN ('D','S') "
				+ "AND io.AD_Client_ID=o.AD_Client_ID "
				+ "AND io.AD_Org_ID=o.AD_Org_ID AND io.IsSOTrx='N' "
				+ "AND io.DocStatus IN ('CO','CL') AND iol.IsActive='Y' AND iol.MovementQty<>0"
			: "AND COALESCE(o.InvoiceRule,'') NOT IN ('D','S') "
				+ "AND ol.IsActive='Y' AND (ol.M_Product_ID<>0 OR ol.C_Charge_ID<>0) "
				+ "AND ol.QtyOrdered<>0";
		return sourceSql;
	}

	private static String pendingQuantitiesSql(boolean shipmentSource, String sourceSql) {
		// Invoice lines are matched to source rows through this column: receipt line IDs or order
		// line IDs.
		String lineColumn = shipmentSource ? "M_InOutLine_ID" : "C_OrderLine_ID";
		// Links each source line to invoice lines pointing at it directly or through
		// Ref_InvoiceLine_ID; UNION removes duplicate pairs, so an invoice line reached by two
		// paths is counted once.
		String linksSql = "SELECT s.Line_ID,il.C_InvoiceLine_ID FROM invoice_pending_source s "
			+ "JOIN C_InvoiceLine il ON il." + lineColumn + "=s.Line_ID "
			+ "UNION SELECT s.Line_ID,il.C_InvoiceLine_ID FROM invoice_pending_source s "
			+ "JOIN C_InvoiceLine originalIL ON originalIL." + lineColumn + "=s.Line_ID "
			+ "JOIN C_InvoiceLine il ON il.Ref_InvoiceLine_ID=originalIL.C_InvoiceLine_ID ";
		if (shipmentSource) {
			// For receipt lines, also links invoice lines through RMA lines and lines of invoices
			// whose AJ_RefDoc_ID points at an active invoice holding this receipt line; the last
			// branch counts only plain lines of the same order line, and only when the related
			// invoice has no active line for that order line on another receipt line.
			linksSql += "UNION SELECT s.Line_ID,il.C_InvoiceLine_ID FROM invoice_pending_source s "
				+ "JOIN M_RMALine rl ON rl.M_InOutLine_ID=s.Line_ID "
				+ "JOIN C_InvoiceLine il ON il.M_RMALine_ID=rl.M_RMALine_ID "
				+ "UNION SELECT s.Line_ID,il.C_InvoiceLine_ID FROM invoice_pending_source s "
				+ "JOIN C_InvoiceLine relatedLine ON relatedLine.M_InOutLine_ID=s.Line_ID "
				+ "AND relatedLine.IsActive='Y' "
				+ "JOIN C_Invoice relatedInvoice ON relatedInvoice.C_Invoice_ID="
				+ "relatedLine.C_Invoice_ID AND relatedInvoice.IsActive='Y' "
				+ "JOIN C_Invoice i ON i.AJ_RefDoc_ID=relatedInvoice.C_Invoice_ID "
				+ "JOIN C_InvoiceLine il ON il.C_Invoice_ID=i.C_Invoice_ID "
				+ "AND il.C_OrderLine_ID=relatedLine.C_OrderLine_ID "
				+ "WHERE COALESCE(il.Ref_InvoiceLine_ID,0)=0 AND COALESCE(il.M_RMALine_ID,0)=0 "
				+ "AND NOT EXISTS (SELECT 1 FROM C_InvoiceLine otherLine "
				+ "WHERE otherLine.C_Invoice_ID=relatedInvoice.C_Invoice_ID "
				+ "AND otherLine.IsActive='Y' "
				+ "AND otherLine.C_OrderLine_ID=il.C_OrderLine_ID "
				+ "AND otherLine.M_InOutLine_ID>0 "
				+ "AND otherLine.M_InOutLine_ID<>s.Line_ID) ";
		} else {
			// This JOIN and WHERE bind only to the last UNION branch: lines referencing an
			// order-line invoice line count only when they carry no order line and sit on a credit
			// memo (ARC or APC).
			linksSql += "JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID "
				+ "JOIN C_DocType dt ON dt.C_DocType_ID="
				+ "CASE WHEN i.C_DocType_ID>0 THEN i.C_DocType_ID "
				+ "ELSE i.C_DocTypeTarget_ID END "
				+ "WHERE COALESCE(il.C_OrderLine_ID,0)=0 AND dt.DocBaseType IN ('ARC','APC') ";
		}

		// Assigned quantity per line: completed or closed credit memos subtract, other credit
		// memos add nothing, any other invoice adds its QtyInvoiced even as a draft; voided and
		// reversed invoices and inactive rows are ignored. Pending is Quantity minus assigned,
		// clamped between zero and Quantity: 10 with 4 assigned gives 6, with 12 gives 0, with -3
		// gives 10; -5 with -2 assigned gives -3.
		return "WITH invoice_pending_source AS MATERIALIZED ("
			+ sourceSql + "), "
			+ "invoice_pending_links AS (" + linksSql + "), "
			+ "invoice_pending_assigned AS ("
			+ "SELECT l.Line_ID,SUM(CASE "
			+ "WHEN dt.DocBaseType IN ('ARC','APC') "
			+ "AND i.DocStatus IN ('CO','CL') THEN -il.QtyInvoiced "
			+ "WHEN dt.DocBaseType IN ('ARC','APC') THEN 0 "
			+ "ELSE il.QtyInvoiced END) AS AssignedQty "
			+ "FROM invoice_pending_links l JOIN C_InvoiceLine il "
			+ "ON il.C_InvoiceLine_ID=l.C_InvoiceLine_ID "
			+ "JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID "
			+ "JOIN C_DocType dt ON dt.C_DocType_ID="
			+ "CASE WHEN i.C_DocType_ID>0 THEN i.C_DocType_ID "
			+ "ELSE i.C_DocTypeTarget_ID END "
			+ "WHERE il.IsActive='Y' AND i.IsActive='Y' "
			+ "AND i.DocStatus NOT IN ('VO','RE') "
			+ "GROUP BY l.Line_ID) "
			+ "SELECT s.Line_ID,s.Order_ID,"
			+ "CASE WHEN s.Quantity>=0 THEN LEAST(s.Quantity,"
			+ "GREATEST(s.Quantity-COALESCE(a.AssignedQty,0),0)) "
			+ "ELSE GREATEST(s.Quantity,"
			+ "LEAST(s.Quantity-COALESCE(a.AssignedQty,0),0)) "
			+ "END AS QtyPending FROM invoice_pending_source s "
			+ "LEFT JOIN invoice_pending_assigned a ON a.Line_ID=s.Line_ID";
	}

	/**
	 * Asegura que la recepcion de mercancia este en estado completado
	 * (CO) o cerrado (CL) antes de generar lineas de factura. Si no lo
	 * esta intenta ejecutar DocAction CO; de fallar lanza excepcion con
	 * el process message.
	 */
	private void ensureCompleted(MInOut io) {
		String ds = io.getDocStatus();
		if (MInOut.DOCSTATUS_Completed.equals(ds) || MInOut.DOCSTATUS_Closed.equals(ds)) {
			log.fine("M_InOut ya completada/cerrada: " + io.getDocumentNo());
			return;
		}
		io.setDocAction(MInOut.DOCACTION_Complete);
		if (!io.processIt(MInOut.DOCACTION_Complete)) {
			String msg = io.getProcessMsg();
			throw new org.adempiere.exceptions.AdempiereException(
					"No se pudo completar la Entrega/Recepcion "
							+ io.getDocumentNo()
							+ (msg != null ? ": " + msg : ""));
		}
		// Persists the new status after a successful processIt.
		io.saveEx();
		log.info("M_InOut completada: " + io.getDocumentNo());
	}

	/**
	 * Devuelve la cabecera de la factura, creandola a partir de la recepcion
	 * y de la orden si aun no existe.
	 */
	private MInvoice getCreateHeader (MInOut shipment) {
		if (invoice != null) {
			return invoice;
		}

		invoice = new MInvoice (shipment, null);
		if (order != null) {
			// The invoice document type comes from the invoice type configured on the order's
			// document type.
			invoice.setC_DocTypeTarget_ID (order.getC_DocType ().getC_DocTypeInvoice_ID ());

			// Se copia la lista de precios de la orden original
			invoice.setM_PriceList_ID (order.getM_PriceList_ID ());
			invoice.setIsTaxIncluded(order.isTaxIncluded());

			if (order.getC_Project_ID() > 0) {
				int subproject = order.get_ValueAsInt("C_ProjectLine_ID");
				invoice.setC_Project_ID (order.getC_Project_ID());
				invoice.set_ValueOfColumn ("C_ProjectLine_ID", subproject);
			}

			// A supplied document number is used only when non-empty; otherwise the invoice keeps
			// the number it would get by default.
			if (getInvoiceDocumentNo () != null && getInvoiceDocumentNo ().length () > 0) {
				invoice.setDocumentNo (getInvoiceDocumentNo ());
			}

			ShipmentInvoiceTransportFields.copyFromShipment(shipment, invoice);

			if (!invoice.save ()) {
				throw new IllegalArgumentException ("Cannot save Invoice");
			}

		} else {
			throw new org.adempiere.exceptions.AdempiereException("Entrega/Recepcion no tiene orden asociada");
		}

		return invoice;
	}
}
