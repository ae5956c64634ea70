package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Map;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import falabellaapi.SellerCenter;
import httpsstandin.HttpsStandin;
import mercadolibre.MercadoLibre;
import parisapi.ParisApi;
import somoslokal.SomosLokal;
import walmartapi.WalmartMarketplace;

/**
 * The five marketplace imports, each run from its AD_Process row against its stand-in over the
 * first ten days of November 2026, then again, then with a mistake the code checks for.
 */
class MarketplaceImportsTest extends HubTestBase {
	static final Timestamp FROM = at("2026-11-01T00:00:00Z"), TO = at("2026-11-10T00:00:00Z");
	private static MercadoLibre meli;
	private static ParisApi paris;
	private static SellerCenter falabella;
	private static WalmartMarketplace walmart;
	private static SomosLokal lokal;
	/**
	 * Built once by profile() and only ever handed out as copies.
	 */
	private static JSONObject profile;
	/**
	 * One HubService per test instance; it saves connections, runs connection tests and reads
	 * audit rows.
	 */
	private final HubService hub = new HubService();

	@BeforeAll
	static void standIns() throws Exception {
		meli = new MercadoLibre(0);
		meli.app("mkt-meli-app", "mkt-meli-secret", 123456789L, "TIENDA_MKT");
		HttpsStandin.route("auth.mercadolibre.cl", meli.port());
		HttpsStandin.route("api.mercadolibre.com", meli.port());
		// Created with the same API key that paris() stores; the JSON file holds the sub-orders it
		// serves.
		paris = new ParisApi(0, "paris-key", Path.of("stubs/paris/suborders.json"));
		HttpsStandin.route("api-developers.ecomm.cencosud.com", paris.port());
		falabella = new SellerCenter(0, Path.of("stubs/falabella/orders.json"));
		// User and key match falabella(); the connection test that uses another key expects HTTP
		// 401.
		falabella.user("ventas@tienda.cl", "falabella-key");
		HttpsStandin.route("sellercenter-api.falabella.com", falabella.port());
		walmart = new WalmartMarketplace(0, Path.of("stubs/walmart/orders.json"));
		// The client here is the username and password that walmart() saves for BASIC auth.
		walmart.client("walmart-app", "walmart-secret");
		HttpsStandin.route("marketplace.walmartapis.com", walmart.port());
		// The key here is the access token that lokal() stores for BEARER auth.
		lokal = new SomosLokal(0, "lokal-key", Path.of("stubs/somos-lokal/orders.json"));
		HttpsStandin.route("api.somoslokal.cl", lokal.port());
	}

	@AfterAll
	static void stop() {
		meli.stop();
		paris.stop();
		falabella.stop();
		walmart.stop();
		lokal.stop();
	}

	/**
	 * The sales setup of the marketplaces (once per run): the catalog they sell (MKT-TAZA, MKT-PLATO)
	 * and its freight service MKT-FLETE, priced in a tax-included CLP list, a warehouse and a seller
	 * whose partner the orders are for.
	 */
	static synchronized JSONObject profile() {
		// Built on the first call only, and the method is synchronized, so every connection in
		// every test shares one catalog, tax, price list and warehouse.
		if (profile == null) {
			int uom = insert("C_UOM", "Name", "Unidad MKT", "X12DE355", "UMK", "UOMSymbol", "u", "StdPrecision", 0,
					"CostingPrecision", 0);
			int taxCategory = insert("C_TaxCategory", "Name", "IVA marketplaces");
			// With the tax-included list below, a 5000 price holds this 19 percent tax: 5000 −
			// 5000/1.19 ≈ 798.
			insert("C_Tax", "Name", "IVA 19 marketplaces", "Rate", BigDecimal.valueOf(19), "C_TaxCategory_ID", taxCategory,
					"ValidFrom", at("2020-01-01T00:00:00Z"), "SOPOType", "B", "IsDefault", true, "IsSummary", false,
					"IsTaxExempt", false, "RequiresTaxCertificate", false, "IsDocumentLevel", false, "IsSalesTax", false);
			// The sales order type placed in the profile as C_DocTypeTarget_ID.
			int docType = insert("C_DocType", "Name", "Nota de venta marketplaces", "PrintName", "Nota de venta",
					"DocBaseType", "SOO", "DocSubTypeSO", "SO", "IsSOTrx", true, "IsDocNoControlled", false, "GL_Category_ID", 0);
			// A tax-included CLP list with price precision 0, so the prices and totals the tests
			// assert are whole pesos.
			int priceList = insert("M_PriceList", "Name", "Marketplaces", "IsSOPriceList", true, "IsTaxIncluded", true,
					"C_Currency_ID", currency("CLP", 0), "PricePrecision", 0, "EnforcePriceLimit", false);
			int version = insert("M_PriceList_Version", "M_PriceList_ID", priceList, "Name", "Marketplaces 2026",
					"ValidFrom", at("2026-01-01T00:00:00Z"));
			// Adds country 100 only when it is absent, so a second setup in the same database does
			// not collide on the key.
			sql("INSERT INTO C_Country (C_Country_ID, AD_Client_ID, AD_Org_ID, IsActive, CountryCode, Name, DisplaySequence, "
					+ "HasRegion, HasPostal_Add, IsAddressLinesReverse, IsAddressLinesLocalReverse) SELECT 100, 0, 0, 'Y', 'US', "
					+ "'United States', '@A1@ @C@', 'N', 'N', 'N', 'N' WHERE NOT EXISTS (SELECT 1 FROM C_Country WHERE C_Country_ID=100)");
			// Clears the host's caches so the country row above is seen by the location and
			// warehouse inserts that follow.
			org.compiere.util.CacheMgt.get().reset();
			int location = insert("C_Location", "Address1", "Av. Providencia 200", "City", "Santiago");
			// Gives the organization this address only if it has none, so an address set by
			// another setup stays in place.
			sql("UPDATE AD_OrgInfo SET C_Location_ID=? WHERE AD_Org_ID=? AND C_Location_ID IS NULL", location, ORG);
			int warehouse = insert("M_Warehouse", "Value", "BOD-MKT", "Name", "Bodega marketplaces", "C_Location_ID",
					location, "AD_Org_ID", ORG);
			insert("M_Locator", "M_Warehouse_ID", warehouse, "Value", "LOC-MKT", "IsDefault", true, "X", "0", "Y", "0",
					"Z", "0", "AD_Org_ID", ORG);
			// The partner gets its own group, inserted inline as its C_BP_Group_ID.
			int partner = insert("C_BPartner", "Value", "MKT", "Name", "Clientes marketplaces", "IsCustomer", true,
					"IsTaxExempt", false, "IsPOTaxExempt", false, "C_BP_Group_ID",
					insert("C_BP_Group", "Value", "MKT", "Name", "Clientes marketplaces"));
			insert("C_BPartner_Location", "C_BPartner_ID", partner, "C_Location_ID", location, "Name", "Casa matriz",
					"IsShipTo", true, "IsBillTo", true);
			// The seller is a contact of that partner and not a login user; its id goes to
			// SalesRep_ID.
			int seller = insert("AD_User", "Name", "Vendedor marketplaces", "C_BPartner_ID", partner, "IsLoginUser", false);
			int freight = 0;
			// Each row holds a value, a product type and a price; the 'I' rows are stocked and the
			// 'S' row is not.
			for (String[] product : new String[][] { { "MKT-TAZA", "I", "5000" }, { "MKT-PLATO", "I", "8000" },
					{ "MKT-FLETE", "S", "3000" } }) {
				int id = insert("M_Product", "Value", product[0], "Name", product[0], "SKU", product[0], "ProductType",
						product[1], "C_UOM_ID", uom, "C_TaxCategory_ID", taxCategory, "IsStocked", "I".equals(product[1]),
						"IsSold", true, "IsSummary", false);
				// List and standard price are the same and the limit is zero, so the prices the
				// tests assert are these figures.
				insert("M_ProductPrice", "M_PriceList_Version_ID", version, "M_Product_ID", id, "PriceList",
						new BigDecimal(product[2]), "PriceStd", new BigDecimal(product[2]), "PriceLimit", BigDecimal.ZERO);
				// Overwritten on every pass, so after the loop it holds the last product,
				// MKT-FLETE, which becomes ShippingProduct_ID.
				freight = id;
			}
			profile = new JSONObject().put("C_DocTypeTarget_ID", docType).put("M_PriceList_ID", priceList)
					.put("M_Warehouse_ID", warehouse).put("SalesRep_ID", seller).put("ShippingProduct_ID", freight);
		}
		// Returns a copy rebuilt from the cached JSON text, so a caller that puts SellerId or
		// removes ShippingProduct_ID changes only its own copy.
		return new JSONObject(profile.toString());
	}

	/** A saved marketplace connection of the provider with the sales profile and these settings. */
	int connection(String name, String provider, String baseUrl, String authType, String username, JSONObject settings,
			HubTypes.Secrets secrets) {
		// Fills a marketplace connection the same way for every provider. The settings carry the
		// sales profile as JSON text, and the credentials travel separately as secrets to
		// hub.save, which returns the new connection id.
		HubTypes.Connection connection = new HubTypes.Connection();
		connection.name = name;
		connection.provider = provider;
		connection.category = "MARKETPLACE";
		connection.environment = "PROD";
		connection.baseUrl = baseUrl;
		connection.authType = authType;
		connection.username = username;
		connection.timeout = 5000;
		connection.settings = settings.toString();
		return hub.save(Env.getCtx(), connection, secrets);
	}

	/**
	 * HubConnectionsTest.secrets takes the password and the access token, and the API key is set
	 * on top. The Mercado Libre test passes its client secret as password and its client id as
	 * apiKey.
	 */
	static HubTypes.Secrets secrets(String password, String apiKey, String accessToken) {
		HubTypes.Secrets secrets = HubConnectionsTest.secrets(password, accessToken);
		secrets.apiKey = apiKey;
		return secrets;
	}

	/**
	 * Paris also needs SellerId in its settings; the rules test shows that a sub-order of another
	 * seller id is refused.
	 */
	int paris(String name) {
		return connection(name, "PARIS", "https://api-developers.ecomm.cencosud.com", "APIKEY", "",
				profile().put("SellerId", "PAR-77"), secrets("", "paris-key", ""));
	}

	/**
	 * The key is a parameter so the last test can save a connection with a wrong one.
	 */
	int falabella(String name, String key) {
		return connection(name, "FALABELLA", "https://sellercenter-api.falabella.com", "APIKEY", "ventas@tienda.cl",
				profile(), secrets("", key, ""));
	}

	/**
	 * The settings are a parameter so the Walmart test can save a profile without
	 * ShippingProduct_ID.
	 */
	int walmart(String name, JSONObject settings) {
		return connection(name, "WALMART", "https://marketplace.walmartapis.com", "BASIC", "walmart-app", settings,
				secrets("walmart-secret", "", ""));
	}

	int lokal(String name) {
		return connection(name, "LOKAL", "https://api.somoslokal.cl", "BEARER", "", profile(), secrets("", "", "lokal-key"));
	}

	/**
	 * For the processes that take their range as two text parameters, FromDate and ToDate, written
	 * as yyyy-MM-dd.
	 */
	static ProcessInfo run(String process, int connection, String from, String to) {
		return runProcess(process, 0, 0, "AJ_HubConnection_ID", connection, "FromDate", from, "ToDate", to);
	}

	/**
	 * For the processes whose range is a single Date parameter given as a from/to pair of
	 * timestamps.
	 */
	static ProcessInfo run(String process, int connection, Timestamp from, Timestamp to) {
		return runProcess(process, 0, 0, "AJ_HubConnection_ID", connection, "Date", new Timestamp[] { from, to });
	}

	/**
	 * Orders are found by Description, which the imports fill with the marketplace and the order
	 * key, for example 'Paris 1001: PAR-1001-A'.
	 */
	static BigDecimal total(String description) {
		return DB.getSQLValueBD(null, "SELECT GrandTotal FROM C_Order WHERE Description=?", description);
	}

	/** The lines of the order with that description, "product qty × price" in line order. */
	static String lines(String description) {
		// string_agg joins each line as product value, rounded quantity and rounded actual price
		// in Line order, giving for example 'MKT-TAZA 2 x 5000, MKT-FLETE 1 x 3000'.
		return DB.getSQLValueString(null, "SELECT string_agg(p.Value || ' ' || round(l.QtyOrdered) || ' x ' "
				+ "|| round(l.PriceActual), ', ' ORDER BY l.Line) FROM C_OrderLine l JOIN C_Order o ON o.C_Order_ID=l.C_Order_ID "
				+ "JOIN M_Product p ON p.M_Product_ID=l.M_Product_ID WHERE o.Description=?", description);
	}

	@Test
	void importsTheMercadoLibreSalesOfARangeOnePerPackWithTheirFreightOnceAndNamesASkuMissingFromTheCatalog()
			throws Exception {
		// Mercado Libre connects through OAuth, so this test saves the connection itself, with a
		// callback URL and no username, instead of calling connection().
		HubTypes.Connection seller = new HubTypes.Connection();
		seller.name = "Mercado Libre marketplaces";
		seller.provider = "MELI";
		seller.category = "MARKETPLACE";
		seller.environment = "PROD";
		seller.baseUrl = "https://api.mercadolibre.com";
		seller.authType = "OAUTH";
		seller.callbackUrl = "https://erp.ejemplo.test/integrations/oauth/meli/callback";
		seller.timeout = 5000;
		seller.settings = profile().toString();
		int id = hub.save(Env.getCtx(), seller, secrets("mkt-meli-secret", "mkt-meli-app", ""));
		HubOAuth.Pending pending = HubOAuth.begin(Env.getCtx(), id);
		Map<String, String> granted = HubOAuthTest.approve(pending.url);
		HubOAuth.complete(pending, granted.get("state"), granted.get("code"));

		// A pack becomes one order keyed 'pack:…' that holds its items and a single freight line
		// at 2990; a sale outside any pack is keyed 'order:…'.
		ProcessInfo first = run("ImportMercadoLibreOrders", id, FROM, TO);
		assertFalse(first.isError(), first.getSummary());
		assertEquals("Mercado Libre: 2 ventas, 2 creadas, 0 ya importadas y 0 fallidas.", first.getSummary());
		assertEquals("MKT-TAZA 2 x 5000, MKT-PLATO 1 x 8000, MKT-FLETE 1 x 2990", lines("Mercado Libre: pack:3000001"));
		// 20990 = 2 x 5000 + 8000 + 2990 of freight, all at tax-included prices.
		assertEquals(0, new BigDecimal(20990).compareTo(total("Mercado Libre: pack:3000001")));
		assertEquals("MKT-TAZA 1 x 5000", lines("Mercado Libre: order:2000003"));

		// The same range again counts both sales as already imported and creates nothing.
		assertEquals("Mercado Libre: 2 ventas, 0 creadas, 2 ya importadas y 0 fallidas.",
				run("ImportMercadoLibreOrders", id, FROM, TO).getSummary());
		// The later range holds one sale of SKU MKT-JARRO, which is not in the catalog. The run
		// ends in error naming that SKU, and the first audit row records a PARTIAL run.
		ProcessInfo missing = run("ImportMercadoLibreOrders", id, at("2026-11-15T00:00:00Z"), at("2026-11-25T00:00:00Z"));
		assertTrue(missing.isError());
		assertTrue(missing.getSummary().contains("0 creadas, 0 ya importadas y 1 fallidas. order:2000006: No se encontró "
				+ "un producto accesible para el SKU MKT-JARRO."), missing.getSummary());
		assertTrue(hub.auditRows(Env.getCtx(), id).get(0).contains(" · RUN · PARTIAL · "));
	}

	@Test
	void importsTheSomosLokalPaidOrdersWithTheirFreightOnceAndRefusesAnotherCurrencyAndASecondRunAtOnce() {
		int id = lokal("Somos Lokal marketplaces");

		// LK-5001 carries the freight product once, at 3000; LK-5002 is checked only through its
		// 13000 total.
		ProcessInfo first = run("ImportLokalOrders", id, FROM, TO);
		assertFalse(first.isError(), first.getSummary());
		assertEquals("Somos Lokal: 2 ventas, 2 creadas, 0 ya importadas y 0 fallidas.", first.getSummary());
		assertEquals("MKT-TAZA 2 x 5000, MKT-FLETE 1 x 3000", lines("Somos Lokal: LK-5001"));
		assertEquals(0, new BigDecimal(13000).compareTo(total("Somos Lokal: LK-5002")));

		assertEquals("Somos Lokal: 2 ventas, 0 creadas, 2 ya importadas y 0 fallidas.",
				run("ImportLokalOrders", id, FROM, TO).getSummary());
		// In the later range an order priced in USD is refused, because the connection's price
		// list is in CLP.
		ProcessInfo dollars = run("ImportLokalOrders", id, at("2026-11-20T00:00:00Z"), at("2026-11-22T00:00:00Z"));
		assertTrue(dollars.isError());
		assertTrue(dollars.getSummary().contains("LK-5004: La moneda del pedido (USD) no coincide"), dollars.getSummary());
		// Writing another run's lease into RunLease makes the connection look busy, so the next
		// run is refused with 'importación en curso'.
		sql("UPDATE AJ_HubConnection SET RunLease='otra-importacion' WHERE AJ_HubConnection_ID=?", id);
		assertTrue(run("ImportLokalOrders", id, FROM, TO).getSummary().contains("tiene una importación en curso"));
	}

	@Test
	void importsTheParisSubOrdersWithTheirFreightLineOnceAndRefusesARangeOverThirtyOneDays() {
		int id = paris("Paris marketplaces");

		// Three sub-orders come back: two are created, one is skipped for its status, and one
		// freight charge is held back for review.
		ProcessInfo first = run("NewImportParisOrdersPOS", id, "2026-11-01", "2026-11-10");
		assertFalse(first.isError(), first.getSummary());
		assertEquals("Paris: 3 consultadas, 2 creadas, 0 duplicadas, 1 omitidas por estado y 0 fallidas. "
				+ "Flete omitido para revisión: 1.", first.getSummary());
		assertEquals("MKT-TAZA 2 x 5000, MKT-FLETE 1 x 2990", lines("Paris 1001: PAR-1001-A"));
		// 12990 = 2 x 5000 + 2990 of freight.
		assertEquals(0, new BigDecimal(12990).compareTo(total("Paris 1001: PAR-1001-A")));
		assertEquals("MKT-PLATO 1 x 8000", lines("Paris 1002: PAR-1002-A"));

		// The rerun finds both as duplicates and holds no freight for review this time.
		assertEquals("Paris: 3 consultadas, 0 creadas, 2 duplicadas, 1 omitidas por estado y 0 fallidas. "
				+ "Flete omitido para revisión: 0.", run("NewImportParisOrdersPOS", id, "2026-11-01", "2026-11-10").getSummary());
		// This range runs past 31 days, so the run is refused as invalid Paris parameters.
		ProcessInfo tooLong = run("NewImportParisOrdersPOS", id, "2026-11-01", "2026-12-02");
		assertTrue(tooLong.isError());
		assertTrue(tooLong.getSummary().contains("Parámetros de importación Paris inválidos."), tooLong.getSummary());
	}

	@Test
	void importsTheFalabellaOrdersWithTheirItemsOnceAndFailsAnOrderOfASkuMissingFromTheCatalog() {
		int id = falabella("Falabella marketplaces", "falabella-key");

		// One of the three orders names a SKU outside the catalog. It fails while the other two
		// are created, and the run as a whole is not an error.
		ProcessInfo first = run("NewImportFalabellaOrdersPOS", id, "2026-11-01", "2026-11-10");
		assertFalse(first.isError(), first.getSummary());
		assertEquals("Falabella: 3 consultadas, 2 creadas, 0 duplicadas, 0 omitidas por estado y 1 fallidas.",
				first.getSummary());
		assertEquals("MKT-TAZA 2 x 5000, MKT-FLETE 1 x 3000", lines("Falabella: 40001 (300001)"));
		assertEquals("MKT-PLATO 1 x 8000", lines("Falabella: 40002 (300002)"));
		// The failed order leaves no C_Order row behind.
		assertEquals(0, DB.getSQLValue(null, "SELECT count(*) FROM C_Order WHERE Description='Falabella: 40003 (300003)'"));

		// The rerun counts the two created orders as duplicates, and the third fails again.
		assertEquals("Falabella: 3 consultadas, 0 creadas, 2 duplicadas, 0 omitidas por estado y 1 fallidas.",
				run("NewImportFalabellaOrdersPOS", id, "2026-11-01", "2026-11-10").getSummary());
	}

	@Test
	void importsTheWalmartPurchaseOrdersOnceSkipsAnAllCancelledOneAndRefusesFreightWithoutAShippingProduct() {
		int id = walmart("Walmart marketplaces", profile());

		ProcessInfo first = run("NewImportWalmartOrdersPOS", id, "2026-11-01", "2026-11-10");
		assertFalse(first.isError(), first.getSummary());
		// One of the three purchase orders is fully cancelled and counted as skipped.
		assertEquals("Walmart: 3 consultados, 2 creados, 0 duplicados, 1 omitidos y 0 fallidos.", first.getSummary());
		assertEquals("MKT-TAZA 2 x 5000, MKT-FLETE 1 x 3000", lines("Walmart: 108800001"));
		assertEquals("MKT-PLATO 1 x 8000", lines("Walmart: 108800002"));

		assertEquals("Walmart: 3 consultados, 0 creados, 2 duplicados, 1 omitidos y 0 fallidos.",
				run("NewImportWalmartOrdersPOS", id, "2026-11-01", "2026-11-10").getSummary());
		// A copy of the profile without a shipping product; because profile() hands out copies,
		// the cached profile keeps it.
		JSONObject noFreight = profile();
		noFreight.remove("ShippingProduct_ID");
		int without = walmart("Walmart sin flete", noFreight);
		// The single purchase order of the later range has freight, so without a shipping product
		// it fails, and the next check shows it wrote no order.
		assertEquals("Walmart: 1 consultados, 0 creados, 0 duplicados, 0 omitidos y 1 fallidos.",
				run("NewImportWalmartOrdersPOS", without, "2026-11-20", "2026-11-21").getSummary());
		assertEquals(0, DB.getSQLValue(null, "SELECT count(*) FROM C_Order WHERE Description='Walmart: 108800004'"));
	}

	@Test
	void eachMarketplaceConnectionTestReadsItsApiWithTheStoredCredentialAndAWrongFalabellaKeyIsUnauthorized() {
		// Each connection test calls its API with the stored credential and should report OK; the
		// id is added to the message so a failure shows which provider broke.
		for (int id : new int[] { paris("Paris prueba"), falabella("Falabella prueba", "falabella-key"),
				walmart("Walmart prueba", profile()), lokal("Somos Lokal prueba") })
			assertEquals("OK", hub.test(Env.getCtx(), id).status, "connection " + id);
		// A Falabella connection saved with the wrong key comes back UNAUTHORIZED, with the HTTP
		// 401 status in its message.
		HubTypes.TestResult wrong = hub.test(Env.getCtx(), falabella("Falabella clave errónea", "otra-clave"));
		assertEquals("UNAUTHORIZED", wrong.status);
		assertEquals("La plataforma respondió HTTP 401.", wrong.message);
	}
}
