/*
 * Turns a suggestion catalogue key into example records (id plus label) for training scenes, under
 * the current role's access rules. examples checks the key first. It then sends the POS key to
 * posProducts and the purchase keys to IlwaSuggestions. The other keys go to SQL builders that run
 * inside AssistantSecurity.readAuthorized. Each builder wraps every table it reads in visible,
 * which adds field checks, the tenant filter, the role's access SQL and the scope predicate. The
 * shared query helper caps SQL results at three rows with a three-second timeout, and load and
 * priceListProperty reuse the same machinery.
 */
package org.telnolia.ai.training;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.ai.ilwa.IlwaSuggestions;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Resolves suggestion catalogue keys into up to three example records. */
public final class TrainingSuggestions {
	/**
	 * The first three keys are full SQL texts, but they are only compared literally as selectors
	 * and are never executed here.
	 */
	public static final String CUSTOMERS = "SELECT C_BPartner_ID, Name FROM C_BPartner WHERE AD_Client_ID=? AND IsActive='Y' AND IsCustomer='Y'";
	public static final String PRODUCTS = "SELECT M_Product_ID, Name FROM M_Product WHERE AD_Client_ID=? AND IsActive='Y' AND IsSold='Y'";
	public static final String PRICE_LISTS = "SELECT M_PriceList_ID, Name FROM M_PriceList WHERE AD_Client_ID=? AND IsActive='Y' AND IsSOPriceList='Y'";
	/**
	 * The remaining keys are plain tokens; VENDOR and PURCHASE_VENDORS lead to the same purchase
	 * scope.
	 */
	public static final String POS_PRODUCTS = "POS_PRODUCTS_WITH_PRICE_AND_STOCK";
	public static final String PURCHASE_VENDORS = "PURCHASE_VENDORS";
	public static final String PURCHASE_PRODUCTS = "PURCHASE_PRODUCTS";
	public static final String PURCHASE_PRICE_LISTS = "PURCHASE_PRICE_LISTS";
	public static final String VENDOR = "VENDOR";
	public static final String SALES_PURCHASE_REFERENCES = "SALES_PURCHASE_REFERENCES";

	private TrainingSuggestions() {
	}

	/**
	 * Null or blank keys pass silently, so callers get an empty list instead of an error; any
	 * other key must equal one of the nine constants after trimming, or an
	 * IllegalArgumentException is thrown.
	 */
	public static void validate(String key) {
		if (key == null || key.trim().isEmpty()) return;
		if (!CUSTOMERS.equals(key.trim())
				&& !PRODUCTS.equals(key.trim())
				&& !PRICE_LISTS.equals(key.trim())
				&& !POS_PRODUCTS.equals(key.trim())
				&& !PURCHASE_VENDORS.equals(key.trim())
				&& !PURCHASE_PRODUCTS.equals(key.trim())
				&& !PURCHASE_PRICE_LISTS.equals(key.trim())
				&& !VENDOR.equals(key.trim())
				&& !SALES_PURCHASE_REFERENCES.equals(key.trim()))
			throw new IllegalArgumentException(
					"Sugerencia no admitida. Usa una consulta del catálogo de sugerencias.");
	}

	/**
	 * Keeps only the labels, in result order; money is forwarded as the resource id, which the
	 * product path uses as the price list.
	 */
	public static List<String> load(Properties context, String key, int money)
			throws Exception {
		List<String> labels = new ArrayList<>();
		for (Example example : examples(context, key, money))
			labels.add(example.label);
		return labels;
	}

	/**
	 * Pair returned by every path: id is the record key, 0 for the synthetic fallback reference,
	 * and label is the text shown.
	 */
	public static final class Example {
		public final int id;
		public final String label;

		public Example(int id, String label) {
			this.id = id;
			this.label = label;
		}
	}

	/**
	 * The shorter overloads pass 0 for warehouse, customer and organization, which makes
	 * posProducts and purchaseReferences return empty lists.
	 */
	public static List<Example> examples(Properties context, String key,
			int resourceId) throws Exception {
		return examples(context, key, resourceId, 0);
	}

	public static List<Example> examples(Properties context, String key,
			int resourceId, int warehouse) throws Exception {
		return examples(context, key, resourceId, warehouse, 0, 0);
	}

	/**
	 * Validation runs before the blank check, so an unknown key still fails. POS and purchase keys
	 * skip readAuthorized: posProducts does its own table and record checks, and purchase keys
	 * delegate to IlwaSuggestions. Any valid key that is not sales references, customers or price
	 * lists falls through to products, which leaves only PRODUCTS.
	 */
	public static List<Example> examples(Properties context, String key,
			int resourceId, int warehouse, int customer, int organization)
			throws Exception {
		validate(key);
		if (key == null || key.isBlank()) return List.of();
		String configured = key.trim();
		if (POS_PRODUCTS.equals(configured))
			return posProducts(context, resourceId, warehouse);
		if (VENDOR.equals(configured) || PURCHASE_VENDORS.equals(configured)
				|| PURCHASE_PRODUCTS.equals(configured)
				|| PURCHASE_PRICE_LISTS.equals(configured)) {
			return purchaseExamples(context, configured, resourceId);
		}
		return AssistantSecurity.readAuthorized(context, () -> {
			MRole role = AssistantSecurity.requireRole(context);
			if (SALES_PURCHASE_REFERENCES.equals(configured))
				return purchaseReferences(context, role, customer,
					organization);
			if (CUSTOMERS.equals(configured))
				return customers(context, role);
			if (PRICE_LISTS.equals(configured))
				return priceLists(context, role);
			return products(context, role, resourceId);
		});
	}

	/**
	 * Builds a subquery over tableName and first requires field-level read access to every listed
	 * field. It keeps active rows of the current client, except for currencies. It then appends
	 * the role's access SQL and the scope predicate, so callers can join the result like the table
	 * itself. The list must name every column the outer query uses, join keys included.
	 */
	private static String visible(Properties context, MRole role,
			String tableName, String... fields) {
		int tableId = MTable.get(context, tableName).getAD_Table_ID();
		AssistantSecurity.requireFields(context, tableId, fields);
		String sql = "SELECT " + String.join(",", fields) + " FROM "
			+ tableName + " WHERE " + tableName + ".IsActive='Y'";
		// Currencies are not filtered by tenant; all other tables are.
		if (!"C_Currency".equals(tableName))
			sql += " AND " + tableName + ".AD_Client_ID="
				+ Env.getAD_Client_ID(context);
		return role.addAccessSQL(sql, tableName, true, false) + " AND "
			+ AssistantSecurity.scopePredicate(context, tableId, tableName);
	}

	/**
	 * Returns one price list property as text, or null for a non-positive id or a denied read.
	 * Three property names are accepted: C_Currency.ISO_Code joins the visible list to its visible
	 * currency, while Name and IsSOPriceList are read directly. Any other name throws an
	 * IllegalArgumentException, which is not caught here.
	 */
	public static String priceListProperty(Properties context, int listId,
			String property) {
		if (listId <= 0) return null;
		try {
			return AssistantSecurity.readAuthorized(context, () -> {
				MRole role = AssistantSecurity.requireRole(context);
				if ("C_Currency.ISO_Code".equals(property)) {
					String prices = visible(context, role, "M_PriceList",
						"M_PriceList_ID", "C_Currency_ID");
					String currencies = visible(context, role, "C_Currency",
						"C_Currency_ID", "ISO_Code");
					return DB.getSQLValueStringEx(null,
						"SELECT c.ISO_Code FROM (" + prices + ") p JOIN ("
							+ currencies
							+ ") c USING(C_Currency_ID) WHERE p.M_PriceList_ID=?",
						listId);
				}
				String field = "M_PriceList.Name".equals(property) ? "Name"
					: "M_PriceList.IsSOPriceList".equals(property)
					? "IsSOPriceList" : null;
				if (field == null)
					throw new IllegalArgumentException(
						"Propiedad de lista de precios desconocida.");
				String table = visible(context, role, "M_PriceList",
					"M_PriceList_ID", field);
				return DB.getSQLValueStringEx(null,
					"SELECT p." + field + " FROM (" + table
						+ ") p WHERE p.M_PriceList_ID=?", listId);
			});
		} catch (SecurityException denied) {
			// Denial is reported as no value rather than as an exception.
			return null;
		}
	}

	/**
	 * Customers with at least one sales order and a bill-to location, ordered by latest sale with
	 * ties broken by higher partner id. The inner join with h drops customers that have no sales
	 * history.
	 */
	private static List<Example> customers(Properties context, MRole role) {
		AssistantSecurity.requireWindowRead(context, 143);
		String partners = visible(context, role, "C_BPartner",
			"C_BPartner_ID", "Name", "IsCustomer");
		String bills = visible(context, role, "C_BPartner_Location",
			"C_BPartner_ID", "IsBillTo");
		String sales = visible(context, role, "C_Order", "C_BPartner_ID",
			"DateOrdered", "IsSOTrx");
		return query("SELECT p.C_BPartner_ID,p.Name FROM (" + partners
			+ ") p JOIN (SELECT C_BPartner_ID,MAX(DateOrdered) last_sale FROM ("
			+ sales
			+ ") o WHERE IsSOTrx='Y' GROUP BY C_BPartner_ID) h USING(C_BPartner_ID) "
			+ "WHERE p.IsCustomer='Y' AND EXISTS (SELECT 1 FROM (" + bills
			+ ") a WHERE a.C_BPartner_ID=p.C_BPartner_ID AND a.IsBillTo='Y') "
			+ "ORDER BY h.last_sale DESC,p.C_BPartner_ID DESC");
	}

	/**
	 * Sales price lists whose currency ISO code is CLP, most recently updated first.
	 */
	private static List<Example> priceLists(Properties context, MRole role) {
		String lists = visible(context, role, "M_PriceList", "M_PriceList_ID",
			"Name", "IsSOPriceList", "C_Currency_ID", "Updated");
		String currencies = visible(context, role, "C_Currency",
			"C_Currency_ID", "ISO_Code");
		return query("SELECT p.M_PriceList_ID,p.Name FROM (" + lists
			+ ") p JOIN (" + currencies
			+ ") c USING(C_Currency_ID) WHERE p.IsSOPriceList='Y' AND c.ISO_Code='CLP' ORDER BY p.Updated DESC,p.M_PriceList_ID DESC");
	}

	/**
	 * priceList is the resource id; without it there is nothing to price against. The versions CTE
	 * keeps already valid versions of that sales list. The EXISTS clause requires a price above
	 * zero in the newest of them, so a product priced only in an older version is excluded. The
	 * history join drops products that were never sold.
	 */
	private static List<Example> products(Properties context, MRole role,
			int priceList) {
		if (priceList <= 0) return List.of();
		AssistantSecurity.requireWindowRead(context, 143);
		String lists = visible(context, role, "M_PriceList", "M_PriceList_ID",
			"IsSOPriceList");
		String versions = visible(context, role, "M_PriceList_Version",
			"M_PriceList_Version_ID", "M_PriceList_ID", "ValidFrom");
		String prices = visible(context, role, "M_ProductPrice",
			"M_PriceList_Version_ID", "M_Product_ID", "PriceStd");
		String product = visible(context, role, "M_Product", "M_Product_ID",
			"Name", "IsSold");
		String sales = visible(context, role, "C_Order", "C_Order_ID",
			"DateOrdered", "IsSOTrx");
		String lines = visible(context, role, "C_OrderLine", "C_Order_ID",
			"M_Product_ID");
		String sql = "WITH versions AS (SELECT v.M_PriceList_Version_ID,v.ValidFrom "
			+ "FROM (" + versions + ") v JOIN (" + lists
			+ ") l USING(M_PriceList_ID) "
			+ "WHERE l.M_PriceList_ID=? AND l.IsSOPriceList='Y' AND v.ValidFrom<=CURRENT_TIMESTAMP), "
			+ "history AS (SELECT ol.M_Product_ID,MAX(o.DateOrdered) last_sale FROM ("
			+ sales + ") o JOIN (" + lines
			+ ") ol USING(C_Order_ID) WHERE o.IsSOTrx='Y' GROUP BY ol.M_Product_ID) "
			+ "SELECT p.M_Product_ID,p.Name FROM (" + product
			+ ") p JOIN history h USING(M_Product_ID) "
			+ "WHERE p.IsSold='Y' AND EXISTS (SELECT 1 FROM (" + prices
			+ ") pp JOIN versions v USING(M_PriceList_Version_ID) WHERE pp.M_Product_ID=p.M_Product_ID AND pp.PriceStd>0 AND v.ValidFrom=(SELECT MAX(ValidFrom) FROM versions)) "
			+ "ORDER BY h.last_sale DESC,p.M_Product_ID DESC";
		return query(sql, priceList);
	}

	/**
	 * Up to three distinct PO references of one customer in one organization, each with its latest
	 * order. Both ids must be positive, and the customer record must be readable, or the call
	 * returns empty or throws.
	 */
	private static List<Example> purchaseReferences(Properties context,
			MRole role, int customer, int organization) {
		if (!(customer > 0 && organization > 0)) return List.of();
		AssistantSecurity.requireWindowRead(context, 143);
		AssistantSecurity.requireRecordRead(context,
			MTable.get(context, "C_BPartner").getAD_Table_ID(), customer);
		List<String> columns = new ArrayList<>(List.of("C_Order_ID",
			"POReference", "Created", "AD_Org_ID", "C_BPartner_ID",
			"IsSOTrx", "DocStatus"));
		// Stays null unless the document type fallback can be built.
		String types = null;
		// The fallback is enabled only for client id 1000038, and only when the target document
		// type column and C_DocType are readable.
		if (Env.getAD_Client_ID(context) == 1_000_038) {
			try {
				AssistantSecurity.requireFields(context,
					MTable.get(context, "C_Order").getAD_Table_ID(),
					"C_DocTypeTarget_ID");
				types = visible(context, role, "C_DocType", "C_DocType_ID",
					"DocBaseType", "DocSubTypeSO");
				columns.add("C_DocTypeTarget_ID");
			} catch (SecurityException unavailable) {
				// Without access to the target document type, only existing
				// references are listed and the fallback is skipped.
			}
		}
		// C_DocTypeTarget_ID is listed only when the fallback is enabled, because visible demands
		// read access to every listed field.
		String orders = visible(context, role, "C_Order",
			columns.toArray(new String[0]));
		// Latest order for each distinct customer POReference.
		String existing = "WITH customer_refs AS ("
			+ "SELECT DISTINCT ON (btrim(POReference)) C_Order_ID,"
			+ "btrim(POReference) AS reference,Created FROM (" + orders
			+ ") o WHERE AD_Org_ID=? AND C_BPartner_ID=? AND IsSOTrx='Y' AND DocStatus NOT IN ('VO','RE') AND NULLIF(btrim(POReference),'') IS NOT NULL "
			+ "ORDER BY btrim(POReference),Created DESC,C_Order_ID DESC) "
			+ "SELECT C_Order_ID,reference,Created FROM customer_refs";
		// DISTINCT ON needs its ORDER BY to start with the reference, so the newest-first order of
		// the chosen references is applied outside the CTE. Voided and reversed orders and blank
		// references never appear.
		String order = " ORDER BY Created DESC,C_Order_ID DESC";
		if (types == null)
			return query(existing + order, organization, customer);
		// The fallback row has id 0 and label EJ- followed by the YYYYMMDD date of the
		// organization's latest standard sales order (DocBaseType SOO, subtype SO), for any
		// customer. NOT EXISTS shows it only when the customer has no references. HAVING drops it
		// when no such order exists, since MAX over no rows still yields one row.
		String fallback = " UNION ALL SELECT 0,'EJ-'||to_char(MAX(C_Order.Created),'YYYYMMDD'),MAX(C_Order.Created) "
			+ "FROM (" + orders
			+ ") C_Order WHERE AD_Org_ID=? AND IsSOTrx='Y' AND DocStatus NOT IN ('VO','RE') "
			+ "AND EXISTS (SELECT 1 FROM (" + types
			+ ") d WHERE d.C_DocType_ID=C_Order.C_DocTypeTarget_ID AND d.DocBaseType='SOO' AND d.DocSubTypeSO='SO') AND NOT EXISTS (SELECT 1 FROM customer_refs) HAVING MAX(C_Order.Created) IS NOT NULL";
		// Parameters bind in text order: organization and customer for the references, then
		// organization again for the fallback.
		return query(existing + fallback + order, organization, customer,
			organization);
	}

	/**
	 * Binds values as ints in order and maps column 1 to id and column 2 to label. Three rows are
	 * the cap through both FETCH FIRST and setMaxRows, so sql must not end with its own row limit.
	 * Any SQLException becomes an AdempiereException carrying a user-facing message.
	 */
	private static List<Example> query(String sql, int... values) {
		List<Example> result = new ArrayList<>();
		try (PreparedStatement statement = DB.prepareStatement(
			sql + " FETCH FIRST 3 ROWS ONLY", null)) {
			statement.setQueryTimeout(3);
			statement.setMaxRows(3);
			for (int index = 0; index < values.length; index++)
				statement.setInt(index + 1, values[index]);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next())
					result.add(new Example(rows.getInt(1), rows.getString(2)));
			}
		} catch (SQLException exception) {
			throw new AdempiereException(
				"No se pudieron consultar las sugerencias de entrenamiento.",
				exception);
		}
		return result;
	}

	/**
	 * Vendor keys map to scope CUSTOMER, PURCHASE_PRODUCTS to PRODUCT and the price list key to
	 * PRICE_LIST; priceList is passed unchanged along with a count of 3.
	 */
	private static List<Example> purchaseExamples(Properties context,
			String key, int priceList) {
		String scope = VENDOR.equals(key) || PURCHASE_VENDORS.equals(key)
			? "CUSTOMER" : PURCHASE_PRODUCTS.equals(key) ? "PRODUCT"
			: "PRICE_LIST";
		List<Example> result = new ArrayList<>();
		for (IlwaSuggestions.Choice choice : IlwaSuggestions.list(context,
			scope, priceList, 0, false, 3, true))
			result.add(new Example(choice.id, choice.label));
		return result;
	}

	/**
	 * Up to three sold products with a positive standard price in the current version of price
	 * list resourceId. Stocked products also need positive on-hand quantity in the warehouse. The
	 * table checks run outside the try, so their failures propagate, while warehouse or price list
	 * record denials yield an empty list.
	 */
	private static List<Example> posProducts(Properties context,
			int resourceId, int warehouse) throws Exception {
		List<Example> result = new ArrayList<>();
		int client = Env.getAD_Client_ID(context);
		MRole role = AssistantSecurity.requireRole(context);
		AssistantSecurity.requireTableRead(context,
			MTable.get(context, "M_Warehouse").getAD_Table_ID());
		AssistantSecurity.requireTableRead(context,
			MTable.get(context, "M_PriceList").getAD_Table_ID());
		AssistantSecurity.requireTableRead(context,
			MTable.get(context, "M_Product").getAD_Table_ID());
		AssistantSecurity.requireTableRead(context,
			MTable.get(context, "C_Order").getAD_Table_ID());
		if (warehouse <= 0) return result;
		try {
			AssistantSecurity.requireRecordRead(context,
				MTable.get(context, "M_Warehouse").getAD_Table_ID(), warehouse);
			AssistantSecurity.requireRecordRead(context,
				MTable.get(context, "M_PriceList").getAD_Table_ID(),
				resourceId);
		} catch (SecurityException denied) {
			return result;
		}
		String warehouseAccess = role.addAccessSQL(
			"SELECT M_Warehouse.M_Warehouse_ID FROM M_Warehouse "
				+ "WHERE M_Warehouse.AD_Client_ID=? AND M_Warehouse.M_Warehouse_ID=? "
				+ "AND M_Warehouse.IsActive='Y'",
			"M_Warehouse", true, false);
		// Re-reads the warehouse through the role's access SQL; any result other than its own id
		// ends with an empty list.
		if (DB.getSQLValueEx(null, warehouseAccess, client, warehouse)
			!= warehouse)
			return result;
		String priceListAccess = role.addAccessSQL(
			"SELECT M_PriceList.M_PriceList_ID FROM M_PriceList "
				+ "WHERE M_PriceList.M_PriceList_ID=? AND M_PriceList.AD_Client_ID=? "
				+ "AND M_PriceList.IsActive='Y' AND M_PriceList.IsSOPriceList='Y'",
			"M_PriceList", true, false);
		// The same check for the price list, which must also be an active sales list; here the id
		// binds before the client.
		if (DB.getSQLValueEx(null, priceListAccess, resourceId, client)
			!= resourceId) return result;
		// Visible sales orders, used only to rank by last sale date, so unsold products are not
		// excluded.
		String orderAccess = role.addAccessSQL(
			"SELECT C_Order.C_Order_ID FROM C_Order "
				+ "WHERE C_Order.AD_Client_ID=? AND C_Order.IsSOTrx='Y'",
			"C_Order", true, false);
		// The version subquery picks the newest active version valid today, with ties broken by
		// higher id. Non-stocked products skip the stock test, and stocked ones need QtyOnHand
		// summed over the warehouse's locators to exceed zero. Never-sold products sort last, then
		// by latest update.
		String sql = role.addAccessSQL(
			"SELECT M_Product.M_Product_ID,M_Product.Name FROM M_Product WHERE M_Product.AD_Client_ID=? AND M_Product.IsActive='Y' AND M_Product.IsSold='Y'",
			"M_Product", true, false) + " AND EXISTS (SELECT 1 FROM M_ProductPrice pp "
			+ "JOIN M_PriceList_Version v ON v.M_PriceList_Version_ID=pp.M_PriceList_Version_ID "
			+ "WHERE pp.M_Product_ID=M_Product.M_Product_ID AND pp.IsActive='Y' AND pp.PriceStd>0 "
			+ "AND v.M_PriceList_ID=? AND v.IsActive='Y' AND v.M_PriceList_Version_ID=(SELECT v2.M_PriceList_Version_ID FROM M_PriceList_Version v2 WHERE v2.M_PriceList_ID=v.M_PriceList_ID AND v2.IsActive='Y' AND v2.ValidFrom<=CURRENT_DATE ORDER BY v2.ValidFrom DESC,v2.M_PriceList_Version_ID DESC LIMIT 1)) "
			+ "AND (M_Product.IsStocked='N' OR COALESCE((SELECT SUM(st.QtyOnHand) FROM M_Storage st JOIN M_Locator loc ON loc.M_Locator_ID=st.M_Locator_ID WHERE st.M_Product_ID=M_Product.M_Product_ID AND st.AD_Client_ID=? AND loc.M_Warehouse_ID=?),0)>0) "
			+ "ORDER BY (SELECT MAX(o.DateOrdered) FROM C_Order o JOIN C_OrderLine ol ON ol.C_Order_ID=o.C_Order_ID WHERE ol.M_Product_ID=M_Product.M_Product_ID AND o.C_Order_ID IN ("
			+ orderAccess
			+ ")) DESC NULLS LAST,M_Product.Updated DESC,M_Product.M_Product_ID DESC FETCH FIRST 3 ROWS ONLY";
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setQueryTimeout(3);
			statement.setMaxRows(3);
			// Binds follow the placeholders in order: client for products, price list, then client
			// and warehouse for stock, then client inside orderAccess.
			statement.setInt(1, client);
			statement.setInt(2, resourceId);
			statement.setInt(3, client);
			statement.setInt(4, warehouse);
			statement.setInt(5, client);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) result.add(new Example(rows.getInt(1),
					rows.getString(2)));
			}
		}
		return result;
	}
}
