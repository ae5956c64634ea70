package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Timestamp;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import httpsstandin.HttpsStandin;
import shopifyadmin.ShopifyAdmin;

class ShopifyImportTest extends HubTestBase {
	/**
	 * The range every run in this class imports.
	 */
	static final Timestamp FROM = at("2026-11-01T00:00:00Z"), TO = at("2026-11-10T00:00:00Z");
	private static ShopifyAdmin shopify;

	@BeforeAll
	static void standIn() throws Exception {
		shopify = new ShopifyAdmin(0, Path.of("stubs/shopify-admin/orders.json"));
		shopify.app("directa-app", "directa-secret", "read_orders,read_customers,read_products,read_all_orders");
		shopify.app("hub-app", "hub-secret", "read_orders,read_customers,read_products,read_all_orders");
		for (String store : new String[] { "tienda-directa", "tienda-hub", "tienda-avisos", "tienda-vigente" })
			HttpsStandin.route(store + ".myshopify.com", shopify.port());
	}

	@AfterAll
	static void stop() {
		shopify.stop();
	}

	/** The catalog the stores sell (SKUs HUB-TAZA and HUB-PLATO), their freight and discount services. */
	private static int[] catalog;

	/**
	 * Created on the first call only; prices live in each Sales price list, so the products are
	 * shared while the prices are not. The indexes are 0 TAZA, 1 PLATO, 2 FLETE, 3 DSCTO.
	 */
	private static synchronized int[] catalog() {
		if (catalog == null) {
			int uom = insert("C_UOM", "Name", "Unidad", "X12DE355", "UNI", "UOMSymbol", "un", "StdPrecision", 0,
					"CostingPrecision", 0);
			// The category is marked default, and its 19 percent tax is the default too.
			int taxCategory = insert("C_TaxCategory", "Name", "IVA", "IsDefault", true);
			insert("C_Tax", "Name", "IVA 19", "Rate", BigDecimal.valueOf(19), "C_TaxCategory_ID", taxCategory,
					"ValidFrom", at("2020-01-01T00:00:00Z"), "SOPOType", "B", "IsDefault", true, "IsSummary", false,
					"IsTaxExempt", false, "RequiresTaxCertificate", false, "IsDocumentLevel", false, "IsSalesTax", false);
			catalog = new int[4];
			String[][] products = { { "HUB-TAZA", "I" }, { "HUB-PLATO", "I" }, { "HUB-FLETE", "S" }, { "HUB-DSCTO", "S" } };
			for (int i = 0; i < products.length; i++)
				catalog[i] = insert("M_Product", "Value", products[i][0], "Name", products[i][0], "SKU", products[i][0],
						"ProductType", products[i][1], "C_UOM_ID", uom, "C_TaxCategory_ID", taxCategory, "IsStocked",
						"I".equals(products[i][1]), "IsSold", true, "IsSummary", false);
		}
		return catalog;
	}

	/** What a Shopify store's orders become in Eureka: a sales setup of the test client over the catalog. */
	static final class Sales {
		/**
		 * Ids of this setup's rows; shipping and discount are catalog products 2 and 3.
		 */
		final int docType, priceList, version, warehouse, salesRep, partner, shipping, discount;

		/**
		 * Each suffix gets its own document type, price list, warehouse, partner and seller, so
		 * the Value and Name keys stay distinct and a test can pick its orders out by document
		 * type.
		 */
		Sales(String suffix) {
			int[] products = catalog();
			// CLP with precision 0, matching the whole-peso prices below.
			int currency = currency("CLP", 0);
			docType = insert("C_DocType", "Name", "Nota de venta " + suffix, "PrintName", "Nota de venta", "DocBaseType", "SOO",
					"DocSubTypeSO", "SO", "IsSOTrx", true, "IsDocNoControlled", false, "GL_Category_ID", 0);
			priceList = insert("M_PriceList", "Name", "Shopify " + suffix, "IsSOPriceList", true, "IsTaxIncluded", true,
					"C_Currency_ID", currency, "PricePrecision", 0, "EnforcePriceLimit", false);
			version = insert("M_PriceList_Version", "M_PriceList_ID", priceList, "Name", "2026 " + suffix,
					"ValidFrom", at("2026-01-01T00:00:00Z"));
			// The host's default country (C_Country 100), which it reads when it prints a location.
			sql("INSERT INTO C_Country (C_Country_ID, AD_Client_ID, AD_Org_ID, IsActive, CountryCode, Name, DisplaySequence, "
					+ "HasRegion, HasPostal_Add, IsAddressLinesReverse, IsAddressLinesLocalReverse) SELECT 100, 0, 0, 'Y', 'US', "
					+ "'United States', '@A1@ @C@', 'N', 'N', 'N', 'N' WHERE NOT EXISTS (SELECT 1 FROM C_Country WHERE C_Country_ID=100)");
			org.compiere.util.CacheMgt.get().reset(); // the host keeps its default country from its first country lookup
			int location = insert("C_Location", "Address1", "Av. Apoquindo 100", "City", "Santiago");
			// Sets the organization's address only when it has none, so a location from an earlier
			// setup stays in place.
			sql("UPDATE AD_OrgInfo SET C_Location_ID=? WHERE AD_Org_ID=? AND C_Location_ID IS NULL", location, ORG);
			warehouse = insert("M_Warehouse", "Value", "BOD-" + suffix, "Name", "Bodega " + suffix, "C_Location_ID", location,
					"AD_Org_ID", ORG);
			insert("M_Locator", "M_Warehouse_ID", warehouse, "Value", "LOC-" + suffix, "IsDefault", true, "X", "0", "Y", "0",
					"Z", "0", "AD_Org_ID", ORG);
			partner = insert("C_BPartner", "Value", "SHOP-" + suffix, "Name", "Clientes Shopify " + suffix, "IsCustomer", true,
					"IsTaxExempt", false, "IsPOTaxExempt", false);
			insert("C_BPartner_Location", "C_BPartner_ID", partner, "C_Location_ID", location, "Name", "Casa matriz",
					"IsShipTo", true, "IsBillTo", true);
			salesRep = insert("AD_User", "Name", "Vendedor " + suffix, "C_BPartner_ID", partner, "IsLoginUser", false);
			// Prices only the first three catalog products: TAZA 5000, PLATO 8000 and FLETE 3000.
			// The discount product gets no entry in this list.
			int[] prices = { 5000, 8000, 3000 };
			for (int i = 0; i < prices.length; i++)
				insert("M_ProductPrice", "M_PriceList_Version_ID", version, "M_Product_ID", products[i], "PriceList",
						BigDecimal.valueOf(prices[i]), "PriceStd", BigDecimal.valueOf(prices[i]), "PriceLimit", BigDecimal.ZERO);
			shipping = products[2];
			discount = products[3];
		}

		/** The connection profile of an orders store with this setup. */
		String profile() {
			// The same keys as the marketplace profile plus DiscountProduct_ID and
			// AutoAddToPriceList, returned as text for a connection's settings.
			return new JSONObject().put("C_DocTypeTarget_ID", docType).put("M_PriceList_ID", priceList)
					.put("M_Warehouse_ID", warehouse).put("SalesRep_ID", salesRep).put("ShippingProduct_ID", shipping)
					.put("DiscountProduct_ID", discount).put("AutoAddToPriceList", true).toString();
		}
	}

	/** Runs the import from its AD_Process row over the test's date range with these parameters. */
	static ProcessInfo runImport(Object... namesAndValues) {
		// copyOf pads two null slots, which are then filled; for example ("AJ_HubConnection_ID",
		// 7) becomes four values ending with "Date" and the {FROM, TO} pair.
		Object[] parameters = java.util.Arrays.copyOf(namesAndValues, namesAndValues.length + 2);
		parameters[namesAndValues.length] = "Date";
		parameters[namesAndValues.length + 1] = new Timestamp[] { FROM, TO };
		return runProcess("NewImportShopifyOrdersPOS", 0, 0, parameters);
	}

	static int orders(String description) {
		return DB.getSQLValue(null, "SELECT count(*) FROM C_Order WHERE Description LIKE ?", description);
	}

	@Test
	void importsTheStoresOrdersInDirectAndHubModeAndASecondRunCreatesNone() {
		Sales sales = new Sales("S");
		// This mode reads its store from an AD_Ref_List entry of reference 'AJ_Shopify_Config
		// new'. Value is the key passed as ShopifyConfig, Name is the store URL, and Description
		// and Help hold the app credentials.
		sql("INSERT INTO AD_Ref_List (AD_Ref_List_ID, AD_Client_ID, AD_Reference_ID, Value, Name, Description, Help, EntityType) "
				+ "SELECT nextval('ad_ref_list_seq'), 0, AD_Reference_ID, 'DIRECTA', 'https://tienda-directa.myshopify.com/', "
				+ "'directa-app', 'directa-secret', 'U' FROM AD_Reference WHERE Name='AJ_Shopify_Config new'");
		// In this mode the shipping product comes from a system setting, not from the parameters.
		sysConfig("SHOPIFY_SHIPPING_PRODUCT_ID", String.valueOf(sales.shipping));
		// The rest of the sales setup arrives as process parameters here, not from connection
		// settings.
		Object[] parameters = { "ShopifyConfig", "DIRECTA", "C_DocTypeTarget_ID", sales.docType, "M_PriceList_ID",
				sales.priceList, "M_Warehouse_ID", sales.warehouse, "SalesRep_ID", sales.salesRep, "IsComplete", false };
		// an order whose number only contains the first store order's number is no duplicate of it
		sql("INSERT INTO C_Order (C_Order_ID, AD_Client_ID, AD_Org_ID, IsActive, IsSOTrx, DocumentNo) VALUES "
				+ "(nextval('c_order_seq'), ?, ?, 'Y', 'Y', '#D-20010')", CLIENT, ORG);
		ProcessInfo first = runImport(parameters);
		assertFalse(first.isError(), first.getSummary());
		assertTrue(first.getSummary().contains("Órdenes creadas: 2"), first.getSummary());
		// The orders keep the store's '#D-' numbers as DocumentNo; exactly two match, and the
		// pre-inserted '#D-20010' is not among them.
		assertEquals(2, DB.getSQLValue(null, "SELECT count(*) FROM C_Order WHERE DocumentNo IN ('#D-2001','#D-2002')"));
		// The same parameters again skip both orders as duplicates.
		assertTrue(runImport(parameters).getSummary().contains("Omitidas (duplicadas): 2"));

		// Hub mode uses a saved connection with BASIC auth, the app as username and its secret as
		// password. UseShopifyOrderNumber makes DocumentNo the bare order number, as in '1002'.
		HubTypes.Connection store = HubConnectionsTest.shopify("Tienda hub", "https://tienda-hub.myshopify.com", "BASIC");
		store.username = "hub-app";
		store.settings = new JSONObject(sales.profile()).put("UseShopifyOrderNumber", true).toString();
		int connection = new HubService().save(Env.getCtx(), store, HubConnectionsTest.secrets("hub-secret", ""));
		ProcessInfo run = runImport("AJ_HubConnection_ID", connection);
		assertFalse(run.isError(), run.getSummary());
		assertTrue(run.getSummary().startsWith("Importación finalizada: 3 creadas, 0 omitidas y 0 fallidas."), run.getSummary());
		// Each description starts with 'Shopify: ' and the order's gid, followed by a line break.
		assertEquals("1002", DB.getSQLValueString(null, "SELECT DocumentNo FROM C_Order WHERE Description LIKE ?",
				"Shopify: gid://shopify/Order/1002\n%"));
		// The total is read within this setup's document type, since '1002' alone could match
		// orders of other setups.
		assertEquals(0, new BigDecimal(25000).compareTo(DB.getSQLValueBD(null, "SELECT GrandTotal FROM C_Order "
				+ "WHERE DocumentNo='1002' AND C_DocTypeTarget_ID=?", sales.docType)));
		// The rerun skips all three orders, and the LIKE count confirms that only three orders
		// carry those ids.
		assertTrue(runImport("AJ_HubConnection_ID", connection).getSummary().startsWith("Importación finalizada: 0 creadas, 3 omitidas"));
		assertEquals(3, orders("Shopify: gid://shopify/Order/100_%"));
	}

	@Test
	void currentSalesImportAPaidSaleOnceAndNameTheSkuMissingFromTheCatalog() {
		Sales sales = new Sales("V");
		HubTypes.Connection store = HubConnectionsTest.shopify("Tienda vigente", "https://tienda-vigente.myshopify.com", "BASIC");
		store.username = "hub-app";
		// CURRENT_NET mode, run directly through HubShopify.run, which returns a status, a message
		// and a report instead of ProcessInfo.
		store.settings = new JSONObject(sales.profile()).put("ImportMode", "CURRENT_NET").toString();
		int connection = new HubService().save(Env.getCtx(), store, HubConnectionsTest.secrets("hub-secret", ""));

		HubTypes.TestResult first = HubShopify.run(Env.getCtx(), connection, FROM, TO);
		// PARTIAL, because one sale is created while order #4002 fails, naming the SKU NO-EXISTE
		// that is not in the catalog.
		assertEquals("PARTIAL", first.status);
		assertTrue(first.message.startsWith("Importación finalizada: 1 creadas, 0 actualizadas, 0 omitidas y 1 fallidas."),
				first.message);
		assertTrue(first.report.get().contains("Pedido #4002. No se encontró un producto accesible en Eureka para los SKU: NO-EXISTE."),
				first.report.get());
		// ShopifyOrderSnapshot.prefix gives the start of the description for an order gid, used
		// here as a LIKE prefix.
		String description = DB.getSQLValueString(null, "SELECT Description FROM C_Order WHERE Description LIKE ?",
				ShopifyOrderSnapshot.prefix("gid://shopify/Order/4001") + "%");
		// The description has four lines: the gid after 'Shopify vigente: ', 'Venta vigente' with
		// 16 hex digits, the sale's UTC time, and 'ERP draft v1:' with 64 hex digits.
		assertTrue(description.matches("(?s)Shopify vigente: gid://shopify/Order/4001\nVenta vigente \\p{XDigit}{16}"
				+ "\nUTC: 2026-11-07T09:30:00Z\nERP draft v1: \\p{XDigit}{64}"), description);

		// Run again, the created sale is skipped and the failing one fails again; only one order
		// carries the prefix, and the first audit row records PARTIAL.
		HubTypes.TestResult again = HubShopify.run(Env.getCtx(), connection, FROM, TO);
		assertTrue(again.message.startsWith("Importación finalizada: 0 creadas, 0 actualizadas, 1 omitidas y 1 fallidas."),
				again.message);
		assertEquals(1, orders(ShopifyOrderSnapshot.prefix("gid://shopify/Order/4001") + "%"));
		assertTrue(new HubService().auditRows(Env.getCtx(), connection).get(0).contains(" · RUN · PARTIAL · "));
	}
}
