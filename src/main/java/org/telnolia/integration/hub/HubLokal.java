/*
 * Plugs Somos Lokal into the shared marketplace run. run hands HubMarketplaces.run a profile check
 * and a reader. The reader (sales) pages through the provider's orders and wraps each paid one in
 * a Sale whose create callback builds the order only later, inside the per-sale transaction that
 * run opens. create fills the order header from the connection's profile, adds item and freight
 * lines through line, then reloads the order to compare its grand total with the provider's before
 * it may complete it. The Connector supplies the settings check and a one-order read used as the
 * connection test.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.compiere.model.MBPartner;
import org.compiere.model.MCurrency;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.MPriceListVersion;
import org.compiere.model.MProduct;
import org.compiere.model.MUser;
import org.json.JSONArray;
import org.json.JSONObject;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;

/**
 * Somos Lokal connections: their settings and profile, and the order import (ImportLokalOrders).
 * The API key goes as a Bearer token; the orders of a creation date range are read a page at a time
 * (GET /v1/orders: data with id, created_at, status, currency, total, shipping_cost and items of
 * sku, quantity and unit_price; meta with last_page). Each paid order becomes one tax-included
 * sales order, "Somos Lokal: <id>", with a freight line for its shipping cost.
 */
public final class HubLokal {
	/**
	 * The process class that execution looks up in AD_Process; the run is refused unless the role
	 * has access to that process.
	 */
	static final String PROCESS = "org.telnolia.process.commercial.ImportLokalOrders";

	private HubLokal() {
	}

	/**
	 * No text keys are passed, so a Somos Lokal profile may hold only the shared ids and flags;
	 * with run true, document type, price list, warehouse and seller must be set.
	 */
	static void validateProfile(final Properties ctx, final HubTypes.Connection connection, final boolean run) {
		HubMarketplaces.validateProfile(ctx, connection, run);
	}

	/** Imports the paid orders of the range (see HubMarketplaces.run). */
	public static HubTypes.TestResult run(final Properties ctx, final int id, final Timestamp from, final Timestamp to,
			final Consumer<HubTypes.ImportProgress> progress) {
		// The reader lambda captures from and to; HubMarketplaces.run checks the range (at most 31
		// days) only after execution has passed.
		return HubMarketplaces.run(ctx, id, from, to, progress, "LOKAL", "Somos Lokal", PROCESS,
				value -> validateProfile(ctx, value, true), value -> sales(ctx, value, from, to));
	}

	private static List<HubMarketplaces.Sale> sales(final Properties ctx, final HubTypes.Connection value,
			final Timestamp from, final Timestamp to) throws IOException {
		final MAJAPIAuthentication credential = HubService.requireCredential(ctx, value, false);
		final List<HubMarketplaces.Sale> sales = new ArrayList<>();
		// Pages are 1-based: the pre-increment makes the first request page 1.
		int page = 0;
		JSONObject reply;
		do {
			// Both bounds are cut to their UTC calendar dates, so the provider filters by whole
			// days, not by time of day.
			reply = page(credential, from.toInstant().atZone(ZoneOffset.UTC).toLocalDate(),
					to.toInstant().atZone(ZoneOffset.UTC).toLocalDate(), ++page, 50);
			final JSONArray data = reply.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				final JSONObject order = data.getJSONObject(i);
				// Orders with any other status are dropped here, so they are counted as neither
				// created, skipped nor failed.
				if (!"paid".equals(order.optString("status")))
					continue;
				// The description is the duplicate key: HubMarketplaces.run skips a sale when a
				// C_Order of the client already carries exactly this text.
				final String description = "Somos Lokal: " + order.getString("id");
				// Only the order JSON is captured here; nothing is written until run calls create
				// with its transaction name.
				sales.add(new HubMarketplaces.Sale(order.getString("id"), description,
						trx -> create(ctx, value, order, description, trx)));
			}
		} while (page < reply.getJSONObject("meta").getInt("last_page") && page < 1000);
		return sales;
	}

	private static JSONObject page(final MAJAPIAuthentication credential, final LocalDate from, final LocalDate to,
			final int page, final int size) throws IOException {
		// LocalDate prints as yyyy-MM-dd; the body is read up to PAGE_BYTES, and a non-2xx status
		// raises Refused instead of parsing.
		return HubMarketplaces.json(HubHttp.read(HubHttp.open(credential, "LOKAL", "/v1/orders?from=" + from + "&to=" + to
				+ "&page=" + page + "&per_page=" + size), HubMarketplaces.PAGE_BYTES));
	}

	/**
	 * The draft (or, with IsComplete, completed) sales order of a Somos Lokal order: the partner of
	 * the profile's seller, the price list version of the order date, one line a SKU at the price
	 * paid (added to the list with AutoAddToPriceList), the freight service, and the order's total.
	 */
	private static void create(final Properties ctx, final HubTypes.Connection value, final JSONObject sale,
			final String description, final String trx) {
		final JSONObject profile = HubMarketplaces.profile(value.settings);
		final MPriceList priceList = new MPriceList(ctx, profile.getInt("M_PriceList_ID"), trx);
		final MCurrency currency = MCurrency.get(ctx, priceList.getC_Currency_ID());
		// Prices are taken as paid without conversion, so the order's currency must equal the
		// list's ISO code.
		if (!currency.getISO_Code().equals(sale.getString("currency")))
			throw new ShopifyImportErrors.Functional("La moneda del pedido (" + ShopifyImportErrors.reference(
					sale.getString("currency")) + ") no coincide con la lista de precios seleccionada.");
		// created_at must carry an offset; this one instant becomes the ordered, promised and
		// accounting dates and selects the price list version.
		final Timestamp date = Timestamp.from(OffsetDateTime.parse(sale.getString("created_at")).toInstant());
		final MPriceListVersion version = priceList.getPriceListVersion(date);
		if (version == null)
			throw new ShopifyImportErrors.Functional("La lista seleccionada no tiene una versión activa para la fecha "
					+ "del pedido. Crea o corrige su vigencia.");
		final MUser seller = new MUser(ctx, profile.getInt("SalesRep_ID"), trx);
		// The order's partner and both locations come from the seller's partner, so reading that
		// partner is checked first.
		AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner"), seller.getC_BPartner_ID(), trx);
		final MOrder order = new MOrder(ctx, 0, trx);
		order.setAD_Org_ID(value.orgId);
		order.setIsSOTrx(true);
		order.setBPartner(new MBPartner(ctx, seller.getC_BPartner_ID(), trx));
		order.setC_DocTypeTarget_ID(profile.getInt("C_DocTypeTarget_ID"));
		order.setM_Warehouse_ID(profile.getInt("M_Warehouse_ID"));
		order.setM_PriceList_ID(priceList.get_ID());
		order.setIsTaxIncluded(true);
		order.setSalesRep_ID(seller.get_ID());
		order.setC_BPartner_Location_ID(HubSalesDocuments.location(ctx, seller.getC_BPartner_ID(), false, trx));
		order.setBill_Location_ID(HubSalesDocuments.location(ctx, seller.getC_BPartner_ID(), true, trx));
		order.setDateOrdered(date);
		order.setDatePromised(date);
		order.setDateAcct(date);
		order.setPOReference(sale.getString("id"));
		order.setDescription(description);
		// The header is saved first so that new MOrderLine(order) has an order to attach lines to.
		order.saveEx();
		int number = 10;
		final JSONArray items = sale.getJSONArray("items");
		// Line numbers run 10, 20, 30; after the loop number already holds the next value, so two
		// items give 10 and 20 and freight gets 30.
		for (int i = 0; i < items.length(); i++, number += 10) {
			final JSONObject item = items.getJSONObject(i);
			final MProduct product = HubSalesDocuments.product(ctx, item.getString("sku"), trx);
			final String sku = ShopifyImportErrors.reference(item.getString("sku"));
			if (product == null)
				throw new ShopifyImportErrors.Functional("No se encontró un producto accesible para el SKU " + sku
						+ ". Revisa su código/SKU y sus permisos.");
			line(order, version, product, item.getBigDecimal("quantity"), item.getBigDecimal("unit_price"), number,
					"Somos Lokal · pedido " + sale.getString("id"), "El SKU " + sku, profile, trx);
		}
		// A missing shipping_cost counts as zero and adds no freight line.
		final BigDecimal shipping = sale.optBigDecimal("shipping_cost", BigDecimal.ZERO);
		if (shipping.signum() > 0) {
			if (profile.optInt("ShippingProduct_ID") <= 0)
				throw new ShopifyImportErrors.Functional("El pedido incluye flete y falta configurar su producto de tipo "
						+ "Servicio en la conexión.");
			line(order, version, MProduct.get(ctx, profile.getInt("ShippingProduct_ID")), BigDecimal.ONE, shipping, number,
					"Flete Somos Lokal", "El servicio de flete", profile, trx);
		}
		// Reloaded so GrandTotal includes the lines saved since the header; both totals are
		// rounded HALF_UP to the standard precision, so at precision 2, 1000.004 and 1000.00
		// compare equal.
		order.load(trx);
		final int precision = currency.getStdPrecision();
		if (order.getGrandTotal().setScale(precision, RoundingMode.HALF_UP)
				.compareTo(sale.getBigDecimal("total").setScale(precision, RoundingMode.HALF_UP)) != 0)
			throw new ShopifyImportErrors.Functional("El total calculado en Eureka no coincide con Somos Lokal. Revisa IVA "
					+ "incluido, impuestos y redondeo de la lista seleccionada; no se guardó la nota de venta.");
		// Completion is attempted only when no product on the order is inactive; otherwise the
		// order stays a draft and is still committed.
		if (profile.optBoolean("IsComplete") && HubSalesDocuments.inactiveProductMessage(order) == null)
			HubSalesDocuments.complete(order);
	}

	/** A line at the price paid, which the price list version must have (or get, with AutoAddToPriceList). */
	private static void line(final MOrder order, final MPriceListVersion version, final MProduct product,
			final BigDecimal quantity, final BigDecimal price, final int number, final String description,
			final String what, final JSONObject profile, final String trx) {
		// The price check comes before the line is created, so a missing price throws before any
		// line row is saved.
		if (!HubSalesDocuments.price(order.getCtx(), version.get_ID(), product, price,
				profile.optBoolean("AutoAddToPriceList"), trx))
			throw new ShopifyImportErrors.Functional(what + " no tiene precio en la versión vigente de la lista "
					+ "seleccionada. Agrega su precio o activa añadir precios faltantes.");
		final MOrderLine line = new MOrderLine(order);
		line.setM_Product_ID(product.get_ID(), true);
		line.setLine(number);
		line.setQty(quantity);
		// All price fields get the paid price with zero discount, so the line amount is quantity
		// times the paid price whatever the list holds.
		line.setPrice(price);
		line.setPriceEntered(price);
		line.setPriceList(price);
		line.setPriceLimit(price);
		line.setDiscount(BigDecimal.ZERO);
		line.setDescription(description);
		line.saveEx();
	}

	/**
	 * The connector for LOKAL connections: bearer API key, so no authorization step is required.
	 */
	static final class Connector implements HubConnector {

		@Override
		public void validate(final HubTypes.Connection connection) {
			HubMarketplaces.validate(connection, "LOKAL", "BEARER");
		}

		/** Reads the first order of today. */
		@Override
		public HubTypes.TestResult test(final HubTypes.Connection connection, final MAJAPIAuthentication credential)
				throws IOException {
			validate(connection);
			final LocalDate today = LocalDate.now(ZoneOffset.UTC);
			// A one-order page of today's UTC date; reading meta.last_page proves the body's
			// shape, and a missing key gives INVALID_RESPONSE.
			return HubMarketplaces.test(() -> page(credential, today, today, 1, 1).getJSONObject("meta").getInt("last_page"));
		}

		@Override
		public boolean authorizationRequired() {
			return false;
		}
	}
}
