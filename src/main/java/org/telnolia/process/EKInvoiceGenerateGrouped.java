/*
 * Generates customer invoices from completed sales orders by following a consolidated invoicing
 * plan. The plan is either one reviewed in a preview and passed in as the process's transient
 * object, or one built on the spot. prepare turns process parameters into the plan options and
 * fixes the invoice date and document action. doIt selects and row-locks the source orders,
 * obtains or verifies the plan, then creates one invoice per non-empty plan group from shipment,
 * order and added lines, aborting if an invoice total differs from the plan's total.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MLocation;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.Query;
import org.compiere.process.DocumentGenerationResult;
import org.compiere.process.InvoiceGenerateAbstract;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.util.DB;
import org.compiere.util.DisplayType;
import org.compiere.util.Env;

public class EKInvoiceGenerateGrouped extends InvoiceGenerateAbstract {

	/**
	 * Currency ID that every plan group must have when the document action is CO; groups in any
	 * other currency can only be prepared.
	 */
	private static final int CLP = 228;
	/**
	 * Shared with ConsolidatedInvoicePlan: the same options object is used both to build a new
	 * plan and to verify a reviewed one, so both see identical settings.
	 */
	private final ConsolidatedInvoicePlan.Options options = new ConsolidatedInvoicePlan.Options();
	/**
	 * When true, addShipmentDetails skips the document-number line per shipment but still adds the
	 * address line when locations differ.
	 */
	private boolean omitShipmentComment;

	@Override
	protected void prepare() {
		super.prepare();
		// The consolidation flag from the base class is only the default; a SeparateInvoices
		// parameter processed below overrides it.
		options.separateInvoices = !isConsolidateDocument();
		for (ProcessInfoParameter p : getParameter()) {
			String name = p.getParameterName();
			if ("SeparateInvoices".equals(name))
				options.separateInvoices = "Y".equals(p.getParameter());
			else if ("SeparateByPOReference".equals(name))
				options.separateByPOReference = "Y".equals(p.getParameter());
			else if ("ConvertToCLP".equals(name))
				options.convertToCLP = "Y".equals(p.getParameter());
			else if ("ConversionRate".equals(name))
				options.conversionRate = p.getParameterAsBigDecimal();
			else if ("MonthlyQuantities".equals(name))
				parseMonthlyQuantities(String.valueOf(p.getParameter()));
			else if ("OmitShipmentComment".equals(name))
				omitShipmentComment = "Y".equals(p.getParameter());
		}
		// Falls back first to the login date in the context, then to the current time, so
		// options.dateInvoiced is never null.
		if (getDateInvoiced() == null)
			setDateInvoiced(Env.getContextAsDate(getCtx(), "#Date"));
		if (getDateInvoiced() == null)
			setDateInvoiced(new Timestamp(System.currentTimeMillis()));
		options.dateInvoiced = getDateInvoiced();
		if (getDocAction() == null)
			setDocAction("CO");
		// Any action other than CO, for example VO, is turned into PR, so the run either completes
		// or prepares invoices.
		if (!"CO".equals(getDocAction()))
			setDocAction("PR");
	}

	@Override
	protected String doIt() throws Exception {
		// A result object exists only in selection mode; every later use of result and
		// sourceOrders is guarded by this null check.
		DocumentGenerationResult result = isSelection() ? new DocumentGenerationResult() : null;
		if (result != null)
			getProcessInfo().setSerializableObject(result);
		List<MOrder> sources = selectedOrders();
		List<Integer> ids = new ArrayList<>();
		for (MOrder s : sources) {
			ids.add(s.getC_Order_ID());
			if (result != null)
				result.visitOrder(s.getC_Order_ID());
		}
		if (ids.isEmpty())
			throw new AdempiereException("No hay notas de venta disponibles para facturar.");
		// Locks are taken before the plan is built or verified, so the quantities it reads cannot
		// change until the transaction ends.
		lockSources(ids);

		// A non-null transient object must be a reviewed plan; it is re-verified against the
		// current orders and options rather than trusted as given.
		Object reviewed = getProcessInfo().getTransientObject();
		if (reviewed != null && !(reviewed instanceof ConsolidatedInvoicePlan.Plan))
			throw new AdempiereException("La previsualización recibida no es válida.");
		ConsolidatedInvoicePlan.Plan plan = (ConsolidatedInvoicePlan.Plan) reviewed;
		if (plan == null)
			plan = ConsolidatedInvoicePlan.buildForGeneration(getCtx(), ids, options, get_TrxName());
		else
			ConsolidatedInvoicePlan.verify(getCtx(), plan, ids, options, get_TrxName());
		// Checked for all groups before any invoice is created, so a foreign-currency group aborts
		// the run without partial output.
		if ("CO".equals(getDocAction()))
			for (ConsolidatedInvoicePlan.Group g : plan.groups)
				if (g.currencyId != CLP)
					throw new AdempiereException(
							"No es posible completar una factura en moneda extranjera. Active 'Convertir a pesos' o utilice Preparar.");

		// Maps order line ID to order ID; only needed to attribute lines and pending quantities to
		// orders in the selection result.
		Map<Integer, Integer> sourceOrders = result == null ? null : sourceOrderIds(ids);
		if (result != null)
			recordPartialOrders(result, plan, sourceOrders);

		int created = 0;
		for (ConsolidatedInvoicePlan.Group g : plan.groups) {
			if (g.lines.isEmpty())
				continue;
			MOrder header = new MOrder(getCtx(), g.sourceOrderId, get_TrxName());
			// Guards against a plan whose group header points to an order outside the locked
			// selection.
			if (!ids.contains(header.getC_Order_ID()))
				throw new AdempiereException("La cabecera no pertenece a las notas seleccionadas.");
			MInvoice invoice = createHeader(header, g);
			// Line numbers start at 10 and step by 10; shipment description lines consume numbers
			// from the same sequence.
			int line = 10;
			HashSet<Integer> shipments = new HashSet<>();
			for (ConsolidatedInvoicePlan.Line pl : g.lines) {
				MInOutLine shipmentLine = null;
				if (pl.shipmentLineId > 0) {
					shipmentLine = new MInOutLine(getCtx(), pl.shipmentLineId, get_TrxName());
					// HashSet.add returns false for a shipment already seen in this invoice, so
					// its description lines are written once per shipment, before its first line.
					if (shipments.add(shipmentLine.getM_InOut_ID()))
						line = addShipmentDetails(invoice, shipmentLine, line);
				}
				createLine(invoice, pl, shipmentLine, line);
				if (result != null) {
					Integer orderId = sourceOrders.get(pl.orderLineId);
					if (orderId != null)
						result.recordLine(invoice.get_ID(), orderId);
				}
				line += 10;
			}
			// Taxes must be computed before the first total check, because the grand total
			// includes them.
			if (!invoice.calculateTaxTotal())
				throw new AdempiereException("No fue posible calcular los impuestos de la factura.");
			verifyTotal(invoice, g);
			if (!invoice.processIt(getDocAction()))
				throw new AdempiereException("No fue posible procesar la factura " + invoice.getDocumentNo() + ": "
						+ invoice.getProcessMsg());
			invoice.saveEx();
			// Checked again after processing, since completing or preparing can recalculate the
			// totals.
			verifyTotal(invoice, g);
			if (result != null) {
				String status = invoice.getDocStatus();
				// Under PR an in-progress status counts as success; under CO only completed or
				// closed does.
				boolean generated = "CO".equals(status) || "CL".equals(status)
						|| ("PR".equals(getDocAction()) && "IP".equals(status));
				result.document(invoice.get_ID(), status, false, true, generated,
						generated ? null : "La factura no quedó en el estado solicitado.");
			}
			addLog(invoice.getC_Invoice_ID(), invoice.getDateInvoiced(), null, invoice.getDocumentNo());
			// Overwritten on each invoice, so the record ID ends as the last invoice created.
			getProcessInfo().setRecord_ID(invoice.getC_Invoice_ID());
			created++;
		}
		if (result != null) {
			// Orders that got no invoice line and were not already flagged receive a pending note,
			// so each selected order ends with an outcome.
			for (Integer id : ids)
				if (!result.hasLines(id) && !result.hasPending(id))
					result.pending(id, "No hay líneas elegibles en el plan de facturación seleccionado.", 0);
			result.finishSelection(getSelectionKeys());
		}
		return "@Created@ = " + created + " @of@ " + ids.size();
	}

	/**
	 * Flags an order as pending when its plan's pending quantity for an order line exceeds what
	 * the plan invoices; for example pending 5 and planned 3 flags the line's order.
	 */
	private void recordPartialOrders(DocumentGenerationResult result, ConsolidatedInvoicePlan.Plan plan,
			Map<Integer, Integer> sourceOrders) {
		Map<Integer, BigDecimal> planned = new HashMap<>();
		// Added lines are skipped because they are not tied to order quantities; several plan
		// lines for one order line are summed.
		for (ConsolidatedInvoicePlan.Group group : plan.groups)
			for (ConsolidatedInvoicePlan.Line line : group.lines)
				if (!line.added && line.orderLineId > 0 && line.quantity != null)
					planned.merge(line.orderLineId, line.quantity, BigDecimal::add);
		for (Map.Entry<Integer, BigDecimal> pending : plan.pendingQuantities.entrySet()) {
			Integer orderId = sourceOrders.get(pending.getKey());
			if (orderId != null && pending.getValue().compareTo(planned.getOrDefault(pending.getKey(), Env.ZERO)) > 0)
				result.pending(orderId, "Quedaron cantidades pendientes fuera del plan de facturación.", 0);
		}
	}

	private Map<Integer, Integer> sourceOrderIds(List<Integer> orderIds) throws SQLException {
		Map<Integer, Integer> result = new HashMap<>();
		// The IN list comes from List.toString with brackets swapped, e.g. [101, 102] becomes
		// (101, 102).
		String sql = "SELECT C_OrderLine_ID,C_Order_ID FROM C_OrderLine WHERE C_Order_ID IN "
				+ orderIds.toString().replace('[', '(').replace(']', ')');
		try (PreparedStatement ps = DB.prepareStatement(sql, get_TrxName());
				ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				result.put(rs.getInt(1), rs.getInt(2));
		}
		return result;
	}

	private List<MOrder> selectedOrders() {
		// Only completed or closed sales orders are ever candidates, in both modes.
		StringBuilder where = new StringBuilder("DocStatus IN ('CO','CL') AND IsSOTrx='Y'");
		List<Object> params = new ArrayList<>();
		if (isSelection()) {
			// In selection mode the chosen keys replace every parameter filter below.
			if (getSelectionKeys() == null || getSelectionKeys().isEmpty())
				throw new AdempiereException("Seleccione al menos una nota de venta para generar las facturas.");
			where.append(" AND C_Order_ID IN ")
					.append(getSelectionKeys().toString().replace('[', '(').replace(']', ')'));
		} else {
			if (getOrgId() != 0) {
				where.append(" AND AD_Org_ID=?");
				params.add(getOrgId());
			}
			if (getBPartnerId() != 0) {
				where.append(" AND C_BPartner_ID=?");
				params.add(getBPartnerId());
			}
			// Without a selection, orders also need at least one line not fully invoiced and a
			// standard sales order type whose subtype is not ON, OB or WR.
			if (getOrderId() != 0) {
				where.append(" AND C_Order_ID=?");
				params.add(getOrderId());
			}
			where.append(
					" AND EXISTS(SELECT 1 FROM C_OrderLine ol WHERE ol.C_Order_ID=C_Order.C_Order_ID AND ol.QtyOrdered<>ol.QtyInvoiced)")
					.append(" AND EXISTS(SELECT 1 FROM C_DocType dt WHERE dt.C_DocType_ID=C_Order.C_DocType_ID"
							+ " AND dt.DocBaseType='SOO' AND dt.DocSubTypeSO NOT IN ('ON','OB','WR'))");
		}
		// Applies the client and role access filter and sorts by order ID, so orders are processed
		// in a stable order.
		List<MOrder> orders = new Query(getCtx(), MOrder.Table_Name, where.toString(), get_TrxName())
				.setParameters(params).setClient_ID().setApplyAccessFilter(true, false).setOrderBy("C_Order_ID").list();
		// Fewer rows than distinct selected keys means a selected order failed the status or
		// access filter; the run stops instead of silently skipping it.
		if (isSelection() && orders.size() != new HashSet<>(getSelectionKeys()).size())
			throw new AdempiereException(
					"Una o más notas seleccionadas cambiaron de estado o ya no están disponibles para este rol. "
							+ "Actualice la selección.");
		return orders;
	}

	/**
	 * Orders are locked before their lines, each in ID order, so concurrent runs take row locks in
	 * the same sequence.
	 */
	private void lockSources(List<Integer> ids) throws SQLException {
		String idList = ids.toString().replace('[', '(').replace(']', ')');
		for (String sql : new String[] {
				"SELECT C_Order_ID FROM C_Order WHERE C_Order_ID IN " + idList + " ORDER BY C_Order_ID FOR UPDATE",
				"SELECT C_OrderLine_ID FROM C_OrderLine WHERE C_Order_ID IN " + idList + " ORDER BY C_OrderLine_ID FOR UPDATE" })
			try (PreparedStatement ps = DB.prepareStatement(sql, get_TrxName()); ResultSet rs = ps.executeQuery()) {
				// rows are only read so the database takes the row locks
				while (rs.next()) {
				}
			}
	}

	private MInvoice createHeader(MOrder source, ConsolidatedInvoicePlan.Group g) {
		MInvoice invoice = new MInvoice(source, 0, getDateInvoiced());
		invoice.setDateAcct(getDateInvoiced());
		invoice.setM_PriceList_ID(g.priceListId);
		invoice.setC_Currency_ID(g.currencyId);
		invoice.setIsTaxIncluded(g.taxIncluded);
		// Appends the pending-balance note to any description copied from the order, or uses the
		// note alone when that is blank.
		if (g.pendingBalance) {
			String description = invoice.getDescription();
			invoice.setDescription(description == null || description.trim().isEmpty() ? "Saldo pendiente del mes"
					: description + " - Saldo pendiente del mes");
		}
		invoice.saveEx();
		return invoice;
	}

	/**
	 * Fills an invoice line from a plan line, linking it to a shipment line, an order line, a
	 * product or a charge, in that priority.
	 */
	private void createLine(MInvoice invoice, ConsolidatedInvoicePlan.Line pl, MInOutLine shipment, int line) {
		MInvoiceLine il = new MInvoiceLine(invoice);
		BigDecimal entered = pl.quantity;
		if (shipment != null) {
			il.setShipLine(shipment);
			// Converts the stock quantity into the entered UOM by the shipment's ratio; e.g.
			// quantity 6, QtyEntered 2 and MovementQty 12 give entered 1.
			if (shipment.sameOrderLineUOM() && shipment.getMovementQty().signum() != 0)
				entered = pl.quantity.multiply(shipment.getQtyEntered()).divide(shipment.getMovementQty(), 12,
						RoundingMode.HALF_UP);
		} else if (!pl.added) {
			MOrderLine ol = new MOrderLine(getCtx(), pl.orderLineId, get_TrxName());
			il.setOrderLine(ol);
			// Same conversion using the order line's entered and ordered quantities; a zero
			// ordered quantity keeps entered equal to quantity.
			if (ol.getQtyOrdered().signum() != 0)
				entered = pl.quantity.multiply(ol.getQtyEntered()).divide(ol.getQtyOrdered(), 12, RoundingMode.HALF_UP);
		} else if (pl.productId > 0) {
			MProduct product = MProduct.get(getCtx(), pl.productId, get_TrxName());
			il.setM_Product_ID(product.getM_Product_ID());
			il.setC_UOM_ID(product.getC_UOM_ID());
		} else {
			il.setC_Charge_ID(pl.chargeId);
		}
		il.setQtyInvoiced(pl.quantity);
		il.setQtyEntered(entered);
		// Keeps entered price times entered quantity equal to price times quantity; e.g. price
		// 100, quantity 6, entered 1 gives 600.
		il.setPriceEntered(entered.signum() == 0 ? pl.price
				: pl.price.multiply(pl.quantity).divide(entered, 12, RoundingMode.HALF_UP));
		il.setPriceActual(pl.price);
		il.setIsDescription(pl.descriptionOnly);
		il.setPriceLimit(pl.price);
		il.setPriceList(pl.price);
		il.setC_Tax_ID(pl.taxId);
		il.setDescription(pl.description);
		il.setLine(line);
		il.saveEx();
	}

	/**
	 * Writes description lines for one shipment and returns the next free line number for the
	 * caller's sequence.
	 */
	private int addShipmentDetails(MInvoice invoice, MInOutLine shipmentLine, int line) {
		MInOut shipment = new MInOut(getCtx(), shipmentLine.getM_InOut_ID(), get_TrxName());
		if (!omitShipmentComment) {
			MDocType type = MDocType.get(getCtx(), shipment.getC_DocType_ID());
			MInvoiceLine il = new MInvoiceLine(invoice);
			il.setIsDescription(true);
			il.setC_Tax_ID(shipmentLine.getC_OrderLine().getC_Tax_ID());
			il.setDescription(type.getPrintName() + ": " + shipment.getDocumentNo() + " - "
					+ DisplayType.getDateFormat(DisplayType.Date).format(shipment.getMovementDate()));
			il.setLine(line);
			il.saveEx();
			line += 10;
		}
		MOrder order = new MOrder(getCtx(), shipmentLine.getC_OrderLine().getC_Order_ID(), get_TrxName());
		// An address line is added only when the shipment went to a location other than the
		// order's billing location.
		if (order.getBill_Location_ID() != shipment.getC_BPartner_Location_ID()) {
			MInvoiceLine il = new MInvoiceLine(invoice);
			il.setIsDescription(true);
			il.setC_Tax_ID(shipmentLine.getC_OrderLine().getC_Tax_ID());
			il.setDescription(MLocation
					.getBPLocation(getCtx(), shipment.getC_BPartner_Location_ID(), get_TrxName()).toString());
			il.setLine(line);
			il.saveEx();
			line += 10;
		}
		return line;
	}

	/**
	 * Uses compareTo, so totals differing only in scale, such as 2.0 and 2.00, count as equal.
	 */
	private void verifyTotal(MInvoice invoice, ConsolidatedInvoicePlan.Group g) {
		if (invoice.getGrandTotal().compareTo(g.grandTotal) != 0)
			throw new AdempiereException(
					"El total calculado por la factura difiere de la previsualización para "
							+ g.customerName + ". Actualice la previsualización antes de generar.");
	}

	private void parseMonthlyQuantities(String encoded) {
		// String.valueOf turns a null parameter into the text null, which is treated as empty.
		if (encoded == null || encoded.trim().isEmpty() || "null".equals(encoded))
			return;
		for (String token : encoded.split(";")) {
			try {
				// Expects tokens like 1001=3 separated by semicolons; a token without = fails on
				// parts[1] and is reported with the token.
				String[] parts = token.split("=", 2);
				int orderId = Integer.parseInt(parts[0]);
				BigDecimal quantity = new BigDecimal(parts[1]);
				// Non-positive IDs and negative quantities are rejected through the same error
				// path; a quantity of zero is allowed.
				if (orderId <= 0 || quantity.signum() < 0)
					throw new NumberFormatException();
				// A repeated ID keeps the last quantity given.
				options.monthlyQuantities.put(orderId, quantity);
			} catch (IndexOutOfBoundsException | NumberFormatException ex) {
				throw new AdempiereException("Cantidad mes inválida: " + token, ex);
			}
		}
	}
}
