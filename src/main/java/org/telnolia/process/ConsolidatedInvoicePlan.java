package org.telnolia.process;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBPartner;
import org.compiere.model.MConversionRate;
import org.compiere.model.MCurrency;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MTax;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;

/**
 * Plan of the consolidated invoices of a set of completed sales orders (EKInvoiceGenerateGrouped):
 * what each invoice will hold and its total, as the preview shows it before generation. Orders go
 * to one invoice per group of the same organization, bill partner and location, payment term, price
 * list, currency and tax inclusion (and purchase order reference when asked), or one invoice each.
 * An order line is invoiced for its pending quantity (ordered less invoiced): at once when the
 * order's invoice rule is Immediate, else from its shipment lines not yet invoiced. An order with a
 * monthly quantity is invoiced up to what remains of it in the month of the invoice date. Orders in
 * another currency may be converted to pesos, at the given rate or at the day's rate.
 */
public final class ConsolidatedInvoicePlan {
	private static final int CLP = 228;

	private ConsolidatedInvoicePlan() {
	}

	/** The run's choices (the process parameters). */
	public static final class Options {
		public boolean separateInvoices;
		public boolean separateByPOReference;
		public boolean convertToCLP;
		/** Pesos per unit of the order's currency; empty: the day's rate. */
		public BigDecimal conversionRate;
		public Timestamp dateInvoiced;
		/** Quantity to invoice per month, by C_Order_ID. */
		public final Map<Integer, BigDecimal> monthlyQuantities = new HashMap<>();
	}

	public static final class Plan {
		public final List<Group> groups = new ArrayList<>();
		/** Pending quantity of every order line, by C_OrderLine_ID, when the plan was made. */
		public final Map<Integer, BigDecimal> pendingQuantities = new LinkedHashMap<>();
	}

	/** One invoice. */
	public static final class Group {
		/** The order whose header the invoice copies. */
		public int sourceOrderId;
		public int priceListId;
		public int currencyId;
		public boolean taxIncluded;
		/** The invoice completes the monthly quantity of an order already invoiced in part this month. */
		public boolean pendingBalance;
		public String customerName;
		public BigDecimal grandTotal = Env.ZERO;
		public final List<Line> lines = new ArrayList<>();
	}

	/** One invoice line. */
	public static final class Line {
		public int shipmentLineId;
		public int orderLineId;
		public int productId;
		public int chargeId;
		public int taxId;
		/** A line added in the preview, not taken from an order. */
		public boolean added;
		public boolean descriptionOnly;
		public BigDecimal quantity;
		public BigDecimal price;
		public String description;
	}

	public static Plan buildForGeneration(Properties ctx, List<Integer> orderIds, Options options, String trxName) {
		Plan plan = new Plan();
		Map<String, Group> groups = new LinkedHashMap<>();
		for (int orderId : new TreeSet<>(orderIds)) {
			MOrder order = new MOrder(ctx, orderId, trxName);
			if (order.get_ID() <= 0 || !order.isSOTrx()
					|| !(MOrder.DOCSTATUS_Completed.equals(order.getDocStatus()) || MOrder.DOCSTATUS_Closed.equals(order.getDocStatus())))
				throw new AdempiereException("La nota de venta " + orderId + " no está completa.");
			int currencyId = order.getC_Currency_ID(), priceListId = order.getM_PriceList_ID();
			BigDecimal rate = Env.ONE;
			if (options.convertToCLP && currencyId != CLP) {
				rate = options.conversionRate != null && options.conversionRate.signum() > 0 ? options.conversionRate
						: MConversionRate.getRate(currencyId, CLP, options.dateInvoiced, order.getC_ConversionType_ID(),
								order.getAD_Client_ID(), order.getAD_Org_ID());
				if (rate == null)
					throw new AdempiereException("No hay tasa de conversión a pesos para la nota de venta "
							+ order.getDocumentNo() + ".");
				priceListId = DB.getSQLValueEx(trxName, "SELECT M_PriceList_ID FROM adempiere.M_PriceList WHERE AD_Client_ID=?"
						+ " AND IsActive='Y' AND IsSOPriceList='Y' AND C_Currency_ID=? AND IsTaxIncluded=?"
						+ " ORDER BY IsDefault DESC, M_PriceList_ID LIMIT 1", order.getAD_Client_ID(), CLP,
						order.isTaxIncluded() ? "Y" : "N");
				if (priceListId <= 0)
					throw new AdempiereException("No hay una lista de precios de venta en pesos para convertir la nota de venta "
							+ order.getDocumentNo() + ".");
				currencyId = CLP;
			}
			int precision = MCurrency.getStdPrecision(ctx, currencyId);
			BigDecimal allowance = options.monthlyQuantities.get(orderId);
			boolean pendingBalance = false;
			if (allowance != null) {
				BigDecimal invoiced = invoicedInMonth(orderId, options.dateInvoiced, trxName);
				pendingBalance = invoiced.signum() > 0;
				allowance = allowance.subtract(invoiced).max(Env.ZERO);
			}
			List<Line> lines = new ArrayList<>();
			boolean quantities = false;
			for (MOrderLine orderLine : order.getLines(true, MOrderLine.COLUMNNAME_Line)) {
				if (!orderLine.isActive())
					continue;
				if (orderLine.isDescription()) {
					Line line = line(orderLine, 0, Env.ZERO, Env.ZERO);
					line.descriptionOnly = true;
					lines.add(line);
					continue;
				}
				BigDecimal pending = orderLine.getQtyOrdered().subtract(orderLine.getQtyInvoiced());
				if (pending.signum() <= 0)
					continue;
				plan.pendingQuantities.put(orderLine.getC_OrderLine_ID(), pending);
				BigDecimal price = orderLine.getPriceActual().multiply(rate).setScale(precision, RoundingMode.HALF_UP);
				Map<Integer, BigDecimal> sources = MOrder.INVOICERULE_Immediate.equals(order.getInvoiceRule())
						? Map.of(0, pending) : uninvoicedShipmentLines(orderLine.getC_OrderLine_ID(), trxName);
				for (Map.Entry<Integer, BigDecimal> source : sources.entrySet()) {
					BigDecimal quantity = source.getValue().min(pending);
					if (allowance != null)
						quantity = quantity.min(allowance);
					if (quantity.signum() <= 0)
						continue;
					lines.add(line(orderLine, source.getKey(), quantity, price));
					quantities = true;
					pending = pending.subtract(quantity);
					if (allowance != null)
						allowance = allowance.subtract(quantity);
				}
			}
			if (!quantities)
				continue;
			String key = options.separateInvoices ? "order " + orderId
					: order.getAD_Org_ID() + "/" + order.getBill_BPartner_ID() + "/" + order.getBill_Location_ID() + "/"
							+ order.getC_PaymentTerm_ID() + "/" + priceListId + "/" + currencyId + "/" + order.isTaxIncluded()
							+ (options.separateByPOReference ? "/" + order.getPOReference() : "");
			Group group = groups.get(key);
			if (group == null) {
				group = new Group();
				group.sourceOrderId = orderId;
				group.priceListId = priceListId;
				group.currencyId = currencyId;
				group.taxIncluded = order.isTaxIncluded();
				group.customerName = MBPartner.get(ctx, order.getBill_BPartner_ID()).getName();
				groups.put(key, group);
			}
			group.pendingBalance |= pendingBalance;
			group.lines.addAll(lines);
		}
		for (Group group : groups.values()) {
			group.grandTotal = total(ctx, group);
			plan.groups.add(group);
		}
		return plan;
	}

	/**
	 * Refuses a reviewed plan when what it was made from changed since: the pending quantities of the
	 * orders, or a line's quantity, price or tax beyond what the orders now give.
	 */
	public static void verify(Properties ctx, Plan plan, List<Integer> orderIds, Options options, String trxName) {
		Plan current = buildForGeneration(ctx, orderIds, options, trxName);
		Map<String, Line> available = new HashMap<>();
		Map<Integer, Group> sources = new HashMap<>();
		for (Group group : current.groups) {
			sources.put(group.sourceOrderId, group);
			for (Line line : group.lines)
				available.put(line.orderLineId + "/" + line.shipmentLineId, line);
		}
		for (Map.Entry<Integer, BigDecimal> pending : current.pendingQuantities.entrySet()) {
			BigDecimal reviewed = plan.pendingQuantities.get(pending.getKey());
			if (reviewed == null || reviewed.compareTo(pending.getValue()) != 0)
				throw changed(ctx, pending.getKey(), trxName);
		}
		for (int orderLineId : plan.pendingQuantities.keySet())
			if (!current.pendingQuantities.containsKey(orderLineId))
				throw changed(ctx, orderLineId, trxName);
		for (Group group : plan.groups) {
			Group now = sources.get(group.sourceOrderId);
			if (now == null || now.currencyId != group.currencyId || now.priceListId != group.priceListId
					|| now.taxIncluded != group.taxIncluded)
				throw new AdempiereException("La factura de " + group.customerName
						+ " ya no corresponde a las notas de venta. Actualice la previsualización antes de generar.");
			for (Line line : group.lines) {
				if (line.added) {
					if ((line.productId <= 0 && line.chargeId <= 0) || line.price == null || line.quantity == null)
						throw new AdempiereException("Una línea agregada a la factura de " + group.customerName
								+ " no tiene producto o cargo, cantidad y precio.");
					continue;
				}
				Line source = available.get(line.orderLineId + "/" + line.shipmentLineId);
				if (source == null || (!line.descriptionOnly && (line.quantity.compareTo(source.quantity) > 0
						|| line.price.compareTo(source.price) != 0 || line.taxId != source.taxId)))
					throw changed(ctx, line.orderLineId, trxName);
			}
		}
	}

	private static AdempiereException changed(Properties ctx, int orderLineId, String trxName) {
		MOrderLine line = new MOrderLine(ctx, orderLineId, trxName);
		return new AdempiereException("La nota de venta " + line.getParent().getDocumentNo()
				+ " cambió después de la previsualización. Actualice la previsualización antes de generar.");
	}

	private static Line line(MOrderLine orderLine, int shipmentLineId, BigDecimal quantity, BigDecimal price) {
		Line line = new Line();
		line.shipmentLineId = shipmentLineId;
		line.orderLineId = orderLine.getC_OrderLine_ID();
		line.productId = orderLine.getM_Product_ID();
		line.chargeId = orderLine.getC_Charge_ID();
		line.taxId = orderLine.getC_Tax_ID();
		line.quantity = quantity;
		line.price = price;
		line.description = orderLine.getDescription();
		return line;
	}

	/** Quantity of the order's lines on its sales invoices (not voided or reversed) of the month. */
	private static BigDecimal invoicedInMonth(int orderId, Timestamp date, String trxName) {
		Timestamp month = TimeUtil.trunc(date, TimeUtil.TRUNC_MONTH);
		return DB.getSQLValueBDEx(trxName, "SELECT COALESCE(SUM(il.QtyInvoiced),0) FROM adempiere.C_InvoiceLine il"
				+ " JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID"
				+ " JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=il.C_OrderLine_ID"
				+ " WHERE ol.C_Order_ID=? AND i.IsSOTrx='Y' AND i.IsActive='Y' AND i.DocStatus NOT IN ('VO','RE')"
				+ " AND i.DateInvoiced >= ? AND i.DateInvoiced < ?", orderId, month, TimeUtil.addMonths(month, 1));
	}

	/** Quantity not yet invoiced of each completed shipment line of the order line, oldest first. */
	private static Map<Integer, BigDecimal> uninvoicedShipmentLines(int orderLineId, String trxName) {
		Map<Integer, BigDecimal> lines = new LinkedHashMap<>();
		String sql = "SELECT iol.M_InOutLine_ID, iol.MovementQty - COALESCE((SELECT SUM(il.QtyInvoiced)"
				+ " FROM adempiere.C_InvoiceLine il JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID"
				+ " WHERE il.M_InOutLine_ID=iol.M_InOutLine_ID AND i.IsActive='Y' AND i.DocStatus NOT IN ('VO','RE')),0)"
				+ " FROM adempiere.M_InOutLine iol JOIN adempiere.M_InOut io ON io.M_InOut_ID=iol.M_InOut_ID"
				+ " WHERE iol.C_OrderLine_ID=? AND iol.IsActive='Y' AND io.IsSOTrx='Y' AND io.DocStatus IN ('CO','CL')"
				+ " ORDER BY io.MovementDate, iol.M_InOutLine_ID";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, orderLineId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					if (rs.getBigDecimal(2).signum() > 0)
						lines.put(rs.getInt(1), rs.getBigDecimal(2));
			}
		} catch (SQLException e) {
			throw new AdempiereException("No fue posible leer las entregas de la línea " + orderLineId + ".", e);
		}
		return lines;
	}

	/** The invoice's grand total as the host computes it: line amounts, and taxes per tax. */
	private static BigDecimal total(Properties ctx, Group group) {
		int precision = MCurrency.getStdPrecision(ctx, group.currencyId);
		Map<Integer, BigDecimal> bases = new LinkedHashMap<>();
		BigDecimal lines = Env.ZERO, taxes = Env.ZERO;
		for (Line line : group.lines) {
			if (line.descriptionOnly)
				continue;
			BigDecimal net = line.quantity.multiply(line.price).setScale(precision, RoundingMode.HALF_UP);
			lines = lines.add(net);
			MTax tax = MTax.get(ctx, line.taxId);
			if (tax.isDocumentLevel())
				bases.merge(line.taxId, net, BigDecimal::add);
			else
				taxes = taxes.add(tax.calculateTax(net, group.taxIncluded, precision));
		}
		for (Map.Entry<Integer, BigDecimal> base : bases.entrySet())
			taxes = taxes.add(MTax.get(ctx, base.getKey()).calculateTax(base.getValue(), group.taxIncluded, precision));
		return group.taxIncluded ? lines : lines.add(taxes);
	}
}
