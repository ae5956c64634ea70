/*
 * Imports the Walmart purchase orders in a date window as draft sales orders and records each one
 * so that it is not imported twice. prepare validates the parameters and captures the session's
 * authorization stamp. doIt reads the orders in whole UTC days and handles each one in its own
 * transaction: it filters out cancelled and unreconciled orders, takes a per-order advisory lock,
 * checks for duplicates, then builds the order and writes the mapping row. Counters and a capped
 * result list feed getSummary, the progress listener and getReportHtml. The stamp and the
 * connection's revision are checked again before each step, and a change aborts the run.
 */
package org.telnolia.process.commercial;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.integration.hub.HubPolicy;
import org.telnolia.integration.hub.HubTypes;
import org.telnolia.integration.hub.HubWalmart;
import org.telnolia.integration.hub.WalmartOrders;
import org.compiere.model.MBPartner;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONObject;

/**
 * Importa Purchase Orders conciliados desde Walmart como notas de venta en borrador.
 */
public final class NewImportWalmartOrdersPOS extends SvrProcess {

	/**
	 * Caps only the detail rows kept in results. The counters keep growing past it, and the report
	 * says when rows were dropped.
	 */
	private static final int MAX_RESULTS = 500;

	private int connectionId;
	private LocalDate from;
	private LocalDate to;
	/**
	 * Set once in prepare. Both checkedConnection and getReportHtml compare the live stamp against
	 * it and throw SecurityException if it differs.
	 */
	private String authorizationStamp;
	/**
	 * consulted counts every order that passes the revision check. Progress reports duplicates
	 * plus excluded as one skipped figure.
	 */
	private int consulted;
	private int created;
	private int duplicates;
	private int excluded;
	private int failed;
	private final List<Result> results = new ArrayList<>();
	/**
	 * Defaults to a no-op, so progress calls never need a null check. The setter rejects null to
	 * keep that true.
	 */
	private Consumer<HubTypes.ImportProgress> progress = value -> {
	};

	/**
	 * El listener recibe solo la fase y los contadores de la importación.
	 */
	public void setProgressListener(Consumer<HubTypes.ImportProgress> listener) {
		progress = Objects.requireNonNull(listener);
	}

	public int getFailedCount() {
		return failed;
	}

	public String getSummary() {
		return "Walmart: " + consulted + " consultados, " + created + " creados, "
				+ duplicates + " duplicados, " + excluded + " omitidos y " + failed + " fallidos.";
	}

	public String getReportHtml() {
		// The report is built inside readAuthorized and repeats the execution check and stamp
		// comparison. A permission change after the run blocks the report rather than showing
		// stale rows.
		return AssistantSecurity.readAuthorized(getCtx(), () -> {
			HubWalmart.execution(getCtx(), connectionId);
			if (!authorizationStamp.equals(AssistantSecurity.authorizationStamp(getCtx()))) {
				throw new SecurityException("Los permisos cambiaron; no se puede mostrar el resultado.");
			}
			StringBuilder html = new StringBuilder("<h3>Importación Walmart</h3><p>")
					.append(escape(getSummary())).append("</p><table><thead><tr><th>Pedido</th>"
					+ "<th>Resultado</th><th>Nota de venta</th></tr></thead><tbody>");
			for (Result result : results) {
				// Only rows for created orders (orderId > 0) re-check read access on C_Order. A
				// denial throws out of the whole report.
				if (result.orderId > 0) {
					AssistantSecurity.requireRecordRead(getCtx(),
							HubPolicy.table("C_Order"), result.orderId);
				}
				html.append("<tr><td>").append(escape(result.number))
						.append("</td><td>").append(escape(result.message))
						.append("</td><td>").append(escape(result.document)).append("</td></tr>");
			}
			html.append("</tbody></table>");
			// Every handled order adds at most one row, so more consulted orders than rows means
			// the 500-row cap was hit.
			if (consulted > results.size()) {
				html.append("<p>Detalle limitado a ").append(MAX_RESULTS)
						.append(" pedidos; los totales incluyen toda la ejecución.</p>");
			}
			return html.toString();
		});
	}

	@Override
	protected void prepare() {
		// Any parameter name other than the three listed throws, so the process definition must
		// declare exactly these.
		for (ProcessInfoParameter parameter : getParameter()) {
			switch (parameter.getParameterName()) {
			case "AJ_HubConnection_ID":
				this.connectionId = parameter.getParameterAsInt();
				break;
			case "FromDate":
				this.from = LocalDate.parse(parameter.getParameterAsString());
				break;
			case "ToDate":
				this.to = LocalDate.parse(parameter.getParameterAsString());
				break;
			default:
				throw new IllegalArgumentException("Parámetro Walmart no admitido.");
			}
		}
		// The window must be non-empty and at most 30 days past from, with both ends inclusive.
		// For example, a from of the 1st accepts a to up to the 31st.
		if (connectionId <= 0 || from == null || to == null || to.isBefore(from)
				|| to.isAfter(from.plusDays(30))) {
			throw new IllegalArgumentException("Parámetros de importación Walmart inválidos.");
		}
		// Access to the connection is verified before the stamp is captured, so the stamp reflects
		// an authorized session.
		HubWalmart.execution(getCtx(), connectionId);
		authorizationStamp = AssistantSecurity.authorizationStamp(getCtx());
	}

	@Override
	protected String doIt() throws Exception {
		// This first connection row is the baseline revision that processOne compares against.
		HubTypes.Connection row = checkedConnection();
		progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.READING, 0, 0, 0));
		// The upper bound is one millisecond before the next UTC midnight, 23:59:59.999 of the to
		// day, so the whole last day is included.
		WalmartOrders.Order[] orders = HubWalmart.read(getCtx(), connectionId,
				from.atStartOfDay(ZoneOffset.UTC).toInstant(),
				to.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().minusMillis(1))
				.orders.toArray(new WalmartOrders.Order[0]);
		// Orders run one after another. A SecurityException or IllegalStateException from the
		// checks stops the loop, but orders already committed stay.
		for (WalmartOrders.Order order : orders) {
			processOne(order, row);
		}
		progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.FINISHED,
				created, duplicates + excluded, failed));
		return getSummary();
	}

	private void processOne(WalmartOrders.Order source, HubTypes.Connection original) {
		HubTypes.Connection row = checkedConnection();
		// If the connection's revision changed since doIt started, the run stops rather than
		// mixing settings.
		if (row.revision != original.revision) {
			throw new IllegalStateException("La conexión Walmart cambió durante la importación.");
		}
		++consulted;
		String number = source.purchaseOrderId;
		// allMatch is true on an empty line list, so an order with no lines is also counted as
		// excluded.
		if (source.lines.stream().allMatch(WalmartOrders.Line::cancelled)) {
			++excluded;
			add(number, "Omitido: todas las líneas están canceladas.", 0, "");
			updateProgress();
			return;
		}
		// Unreconciled orders count as failed before any transaction or lock is opened.
		if (!source.reconciled()) {
			++failed;
			add(number, "Pedido no conciliado: revisa importes o estados en Walmart.", 0, "");
			updateProgress();
			return;
		}
		String tx = Trx.createTrxName("WalmartOrder");
		Trx transaction = Trx.get(tx, true);
		try {
			// The lock is keyed on client and PO number and taken before the duplicate query. Two
			// concurrent runs importing the same PO are therefore serialized, and the second sees
			// the first's mapping row.
			lock(row, number, tx);
			int existing = DB.getSQLValueEx(tx, "SELECT C_Order_ID FROM adempiere."
					+ "AJ_WalmartImportedOrder WHERE AD_Client_ID=? AND PurchaseOrderId=?",
					row.clientId, number);
			// Read access to the existing order is required before it counts as a duplicate. A
			// denial propagates as SecurityException and ends the run.
			if (existing > 0) {
				AssistantSecurity.requireRecordRead(getCtx(),
						HubPolicy.table("C_Order"), existing, tx);
				// Rolling back also releases the transaction-scoped advisory lock. The finally
				// block still closes the transaction and reports progress on this early return.
				transaction.rollback();
				++duplicates;
				add(number, "Duplicado", 0, "");
				return;
			}
			int documentId = createDocument(row, source, tx);
			// The mapping row shares the order's transaction, so the order and its mapping commit
			// together or not at all.
			DB.executeUpdateEx("INSERT INTO adempiere.AJ_WalmartImportedOrder("
					+ "AJ_WalmartImportedOrder_ID,AD_Client_ID,AD_Org_ID,AJ_HubConnection_ID,"
					+ "PurchaseOrderId,C_Order_ID,CreatedBy,UpdatedBy) VALUES(?,?,?,?,?,?,?,?)",
					new Object[] { DB.getNextID(row.clientId, "AJ_WalmartImportedOrder", tx),
							row.clientId, row.orgId, row.id, number, documentId,
							Env.getAD_User_ID(getCtx()), Env.getAD_User_ID(getCtx()) }, tx);
			String document = DB.getSQLValueStringEx(tx, "SELECT DocumentNo FROM adempiere."
					+ "C_Order WHERE C_Order_ID=? AND AD_Client_ID=?", documentId, row.clientId);
			// Checks interruption and permissions again just before commit. A SecurityException
			// here is rolled back and rethrown below.
			checkedConnection();
			if (!transaction.commit(true)) {
				throw new IllegalStateException("No se confirmó la nota de venta.");
			}
			++created;
			add(number, "Creada en borrador", documentId, document);
		} catch (Exception failure) {
			transaction.rollback();
			if (failure instanceof SecurityException) {
				throw (SecurityException) failure;
			}
			if (Thread.currentThread().isInterrupted()) {
				throw new IllegalStateException("Importación interrumpida; revisa las notas creadas.",
						failure);
			}
			++failed;
			add(number, reason(failure), 0, "");
		} finally {
			transaction.close();
			updateProgress();
		}
	}

	private HubTypes.Connection checkedConnection() {
		if (Thread.currentThread().isInterrupted()) {
			throw new IllegalStateException("Importación interrumpida; revisa las notas creadas.");
		}
		HubTypes.Connection row = HubWalmart.execution(getCtx(), connectionId);
		if (!authorizationStamp.equals(AssistantSecurity.authorizationStamp(getCtx()))) {
			throw new SecurityException("Los permisos de la sesión cambiaron durante la importación.");
		}
		return row;
	}

	/**
	 * pg_advisory_xact_lock holds until the transaction ends. It runs on the same transaction's
	 * connection with a 30-second timeout, so a blocked wait fails this order instead of hanging.
	 */
	private void lock(HubTypes.Connection row, String number, String tx) throws Exception {
		try (PreparedStatement statement = Trx.get(tx, false).getConnection()
				.prepareStatement("SELECT pg_advisory_xact_lock(hashtextextended(?,0))")) {
			statement.setQueryTimeout(30);
			statement.setString(1, "WALMART:" + row.clientId + ":" + number);
			statement.execute();
		}
	}

	/**
	 * The business partner comes from the profile's sales-rep user. Its location is the active one
	 * with the lowest ID. The price list version is the latest active one whose ValidFrom is on or
	 * before the order time, with ties going to the highest ID.
	 */
	private int createDocument(HubTypes.Connection row, WalmartOrders.Order source, String tx) {
		Properties ctx = getCtx();
		JSONObject profile = HubWalmart.profile(row.settings);
		int partner = DB.getSQLValueEx(tx, "SELECT C_BPartner_ID FROM adempiere.AD_User "
				+ "WHERE AD_Client_ID=? AND AD_User_ID=? AND IsActive='Y'", row.clientId,
				profile.getInt("SalesRep_ID"));
		if (partner <= 0) {
			throw new IllegalArgumentException("El vendedor no tiene socio de negocio activo.");
		}
		AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner"), partner, tx);
		int location = DB.getSQLValueEx(tx, "SELECT C_BPartner_Location_ID FROM adempiere."
				+ "C_BPartner_Location WHERE AD_Client_ID=? AND C_BPartner_ID=? AND IsActive='Y' "
				+ "ORDER BY C_BPartner_Location_ID LIMIT 1", row.clientId, partner);
		if (location <= 0) {
			throw new IllegalArgumentException("El socio de negocio no tiene ubicación activa.");
		}
		AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner_Location"),
				location, tx);
		int list = profile.getInt("M_PriceList_ID");
		Timestamp timestamp = Timestamp.from(source.orderedAt);
		int version = DB.getSQLValueEx(tx, "SELECT M_PriceList_Version_ID FROM adempiere."
				+ "M_PriceList_Version WHERE M_PriceList_ID=? AND IsActive='Y' AND "
				+ "ValidFrom<=? ORDER BY ValidFrom DESC,M_PriceList_Version_ID DESC LIMIT 1",
				list, timestamp);
		if (version <= 0) {
			throw new IllegalArgumentException("La lista de precios no tiene versión vigente "
					+ "para la fecha del pedido.");
		}
		AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_PriceList_Version"),
				version, tx);

		MOrder order = new MOrder(ctx, 0, tx);
		order.setAD_Org_ID(row.orgId);
		order.setIsSOTrx(true);
		order.setBPartner(new MBPartner(ctx, partner, tx));
		order.setC_DocTypeTarget_ID(profile.getInt("C_DocTypeTarget_ID"));
		order.setM_Warehouse_ID(profile.getInt("M_Warehouse_ID"));
		// Los importes de las líneas se calculan con impuestos incluidos.
		order.setM_PriceList_ID(list);
		order.setIsTaxIncluded(true);
		order.setC_Currency_ID(new MPriceList(ctx, list, tx).getC_Currency_ID());
		order.setSalesRep_ID(profile.getInt("SalesRep_ID"));
		order.setC_BPartner_ID(partner);
		order.setC_BPartner_Location_ID(location);
		order.setDateOrdered(timestamp);
		order.setDatePromised(timestamp);
		order.setDateAcct(timestamp);
		// POReference keeps at most the first 20 characters; the description carries the full PO
		// number.
		order.setPOReference(source.purchaseOrderId.substring(0,
				Math.min(source.purchaseOrderId.length(), 20)));
		order.setDescription("Walmart: " + source.purchaseOrderId);
		order.saveEx();

		// Lines are numbered 10, 20, 30 and so on. The number advances for every non-cancelled
		// line, even one whose zero gross adds no line, so gaps are possible, and the freight line
		// takes the next number.
		int lineNo = 10;
		BigDecimal freight = BigDecimal.ZERO;
		for (WalmartOrders.Line line : source.lines) {
			if (line.cancelled()) {
				continue;
			}
			int product = product(row, line.sku, tx);
			ensurePriced(version, product, tx);
			BigDecimal gross = productGross(line);
			if (gross.signum() < 0) {
				throw new IllegalArgumentException("El importe de producto Walmart es negativo.");
			}
			// Unit price is gross divided by quantity at scale 12, rounded half up. For example,
			// gross 10 over quantity 3 gives 3.333333333333. A zero-gross line is skipped, but its
			// freight is still summed below.
			if (gross.signum() > 0) {
				addLine(order, product, line.quantity,
						gross.divide(line.quantity, 12, RoundingMode.HALF_UP),
						lineNo, null);
			}
			lineNo += 10;
			freight = freight.add(freightGross(line));
		}
		if (freight.signum() < 0) {
			throw new IllegalArgumentException("El flete Walmart es negativo.");
		}
		// Freight from all lines is combined into one shipping-product line with quantity 1.
		if (freight.signum() > 0) {
			int shipping = profile.getInt("ShippingProduct_ID");
			AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_Product"), shipping, tx);
			ensurePriced(version, shipping, tx);
			addLine(order, shipping, BigDecimal.ONE, freight, lineNo, "Flete Walmart");
		}
		// The order is reloaded so GrandTotal reflects the saved lines. compareTo ignores scale,
		// so 106.0 matches 106.00.
		order = new MOrder(ctx, order.get_ID(), tx);
		if (order.getGrandTotal().compareTo(source.total) != 0) {
			throw new IllegalArgumentException("El total de la nota de venta no coincide con Walmart.");
		}
		if (!"DR".equals(order.getDocStatus())) {
			throw new IllegalStateException("La nota de venta no quedó en borrador.");
		}
		return order.getC_Order_ID();
	}

	/**
	 * Example: product 100, discount -10, productTax 0, tax 16 and embeddedTax 0 give 106.
	 * Discount is added as given, so it reduces the gross only when negative.
	 */
	static BigDecimal productGross(WalmartOrders.Line line) {
		return line.amounts.product.add(line.amounts.discount).add(line.productTax)
				.add(line.amounts.tax.subtract(line.embeddedTax));
	}

	/**
	 * Adds shipping, shippingDiscount and shippingTax as given, with the same sign rule as
	 * productGross.
	 */
	static BigDecimal freightGross(WalmartOrders.Line line) {
		return line.amounts.shipping.add(line.amounts.shippingDiscount).add(line.shippingTax);
	}

	private int product(HubTypes.Connection row, String sku, String tx) {
		// Field-level read access on the columns used by the lookup is required before any query
		// runs.
		AssistantSecurity.requireFields(getCtx(), HubPolicy.table("M_Product"),
				"M_Product_ID", "AD_Client_ID", "IsActive", "Value", "SKU");
		int id = resolveProduct(field -> lookup(row, sku, field, tx));
		if (id <= 0) {
			throw new IllegalArgumentException("No existe un producto activo para el SKU "
					+ "Walmart: '" + safeSku(sku) + "'.");
		}
		return id;
	}

	/**
	 * SKU is tried only when Value finds nothing. An ambiguous Value match throws and never falls
	 * back to SKU.
	 */
	static int resolveProduct(Function<String, Integer> find) {
		int id = find.apply("Value");
		return id > 0 ? id : find.apply("SKU");
	}

	/**
	 * field is concatenated into the SQL, and resolveProduct only ever passes "Value" or "SKU".
	 * LIMIT 2 is enough to tell a single match from an ambiguous one.
	 */
	private int lookup(HubTypes.Connection row, String sku, String field, String tx) {
		String sql = "SELECT M_Product_ID FROM adempiere.M_Product WHERE "
				+ "AD_Client_ID=? AND IsActive='Y' AND " + field + "=? ORDER BY M_Product_ID "
				+ "LIMIT 2";
		try (PreparedStatement statement = DB.prepareStatement(sql, tx)) {
			statement.setInt(1, row.clientId);
			statement.setString(2, sku);
			try (ResultSet found = statement.executeQuery()) {
				if (!found.next()) {
					return 0;
				}
				int id = found.getInt(1);
				AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("M_Product"),
						id, tx);
				// Read access is checked on the second match too before reporting the ambiguity.
				if (found.next()) {
					AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("M_Product"),
							found.getInt(1), tx);
					throw new IllegalArgumentException("El SKU Walmart coincide con varios "
							+ "productos en " + field + ": '" + safeSku(sku) + "'.");
				}
				return id;
			}
		} catch (SQLException failure) {
			throw new IllegalStateException("No se pudo resolver el producto Walmart.", failure);
		}
	}

	/**
	 * Passes only if an active, client-scoped, access-filtered price row exists for the product in
	 * that version.
	 */
	private void ensurePriced(int version, int product, String tx) {
		if (!new Query(getCtx(), "M_ProductPrice",
				"M_PriceList_Version_ID=? AND M_Product_ID=?", tx)
				.setClient_ID().setOnlyActiveRecords(true).setApplyAccessFilter(true)
				.setParameters(version, product).match()) {
			throw new IllegalArgumentException("Un producto Walmart no existe en la lista "
					+ "de precios vigente.");
		}
	}

	/**
	 * Setting actual, entered, list and limit price to the same value keeps the line from showing
	 * a discount or falling below the limit.
	 */
	private void addLine(MOrder order, int product, BigDecimal quantity, BigDecimal price,
			int lineNo, String description) {
		MOrderLine line = new MOrderLine(order);
		line.setM_Product_ID(product, true);
		line.setQty(quantity);
		line.setPrice(price);
		line.setPriceEntered(price);
		line.setPriceList(price);
		line.setPriceLimit(price);
		line.setLine(lineNo);
		if (description != null) {
			line.setDescription(description);
		}
		line.saveEx();
	}

	/**
	 * Messages are passed through only when they start with one of these prefixes, so they must
	 * stay in step with the messages thrown in this class. Anything else gets a generic text.
	 */
	private String reason(Throwable failure) {
		if (failure instanceof IllegalArgumentException && failure.getMessage() != null
				&& (failure.getMessage().startsWith("No existe un producto")
				|| failure.getMessage().startsWith("El SKU Walmart")
				|| failure.getMessage().startsWith("Un producto Walmart")
				|| failure.getMessage().startsWith("El total de la nota")
				|| failure.getMessage().startsWith("El vendedor")
				|| failure.getMessage().startsWith("El socio de negocio")
				|| failure.getMessage().startsWith("La lista de precios")
				|| failure.getMessage().startsWith("El importe de producto")
				|| failure.getMessage().startsWith("El flete Walmart"))) {
			return failure.getMessage();
		}
		return "Pedido no importado: datos o configuración inválidos; revisa el registro técnico.";
	}

	private void updateProgress() {
		progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.IMPORTING,
				created, duplicates + excluded, failed));
	}

	/**
	 * Rows past MAX_RESULTS are dropped, while the counters still record them.
	 */
	private void add(String number, String message, int orderId, String document) {
		if (results.size() < MAX_RESULTS) {
			results.add(new Result(number, message, orderId, document));
		}
	}

	/**
	 * The ampersand is replaced first so the entities added by the later replacements are not
	 * escaped again.
	 */
	private static String escape(String value) {
		return (value == null ? "" : value)
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	/**
	 * Control characters in a SKU become '?' before it is placed in a message.
	 */
	private static String safeSku(String value) {
		return value == null ? "" : value.replaceAll("[\\p{Cntrl}]", "?");
	}

	/**
	 * orderId is 0 and document is empty for every outcome except a created order.
	 */
	private static final class Result {
		final String number;
		final String message;
		final String document;
		final int orderId;

		Result(String number, String message, int orderId, String document) {
			this.number = number;
			this.message = message;
			this.orderId = orderId;
			this.document = document;
		}
	}
}
