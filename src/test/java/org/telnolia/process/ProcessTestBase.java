package org.telnolia.process;

import java.math.BigDecimal;

import org.compiere.util.DB;
import org.telnolia.test.HostTestBase;

/**
 * Masters of the test client for the document processes: partners with a location, document types,
 * products and taxes, all in the ledger's currency (CLP) so no amount needs a conversion rate.
 */
public abstract class ProcessTestBase extends HostTestBase {

	/** The accounting currency of the test client, with its calendar and ledger ready. */
	protected static int currency() {
		prepareDocuments();
		return currency("CLP", 0);
	}

	/** A customer and vendor of its own group, with a bill-to and ship-to location. */
	protected static int partner(String value, Object... columnsAndValues) {
		int group = insert("C_BP_Group", "Value", value, "Name", value);
		int partner = insert("C_BPartner", "Value", value, "Name", "Socio " + value, "IsCustomer", true, "IsVendor", true,
				"C_BP_Group_ID", group, "SOCreditStatus", "X");
		update("C_BPartner", partner, columnsAndValues);
		int location = insert("C_Location", "Address1", "Calle " + value, "City", "Santiago");
		insert("C_BPartner_Location", "C_BPartner_ID", partner, "C_Location_ID", location, "Name", value, "IsBillTo", true,
				"IsShipTo", true, "IsPayFrom", true, "IsRemitTo", true);
		return partner;
	}

	protected static int location(int partner) {
		return DB.getSQLValue(null, "SELECT MIN(C_BPartner_Location_ID) FROM C_BPartner_Location WHERE C_BPartner_ID=?", partner);
	}

	protected static int docType(String name, String docBaseType, boolean sales, Object... columnsAndValues) {
		int id = insert("C_DocType", "Name", name, "PrintName", name, "DocBaseType", docBaseType, "IsSOTrx", sales,
				"GL_Category_ID", DB.getSQLValue(null, "SELECT MIN(GL_Category_ID) FROM GL_Category WHERE AD_Client_ID=?", CLIENT));
		update("C_DocType", id, columnsAndValues);
		return id;
	}

	/** A stocked item in units, with its own unit of measure. */
	protected static int product(String value, Object... columnsAndValues) {
		int uom = insert("C_UOM", "Name", "Unidad " + value, "UOMSymbol", "U", "X12DE355", "U" + value, "StdPrecision", 0,
				"CostingPrecision", 0);
		int product = insert("M_Product", "Value", value, "Name", "Producto " + value, "C_UOM_ID", uom, "ProductType", "I",
				"IsStocked", true);
		update("M_Product", product, columnsAndValues);
		return product;
	}

	/** A warehouse of the test organization with one default locator; returns the locator. */
	protected static int locator(String value) {
		int warehouse = insert("M_Warehouse", "AD_Org_ID", ORG, "Value", value, "Name", "Bodega " + value);
		return insert("M_Locator", "AD_Org_ID", ORG, "M_Warehouse_ID", warehouse, "Value", value, "IsDefault", true,
				"X", "1", "Y", "1", "Z", "1");
	}

	protected static int warehouse(int locator) {
		return DB.getSQLValue(null, "SELECT M_Warehouse_ID FROM M_Locator WHERE M_Locator_ID=?", locator);
	}

	/** A sales or purchase price list in the ledger's currency, with prices net of tax. */
	protected static int priceList(boolean sales) {
		return insert("M_PriceList", "Name", (sales ? "Ventas " : "Compras ") + System.nanoTime(), "IsSOPriceList", sales,
				"C_Currency_ID", currency(), "PricePrecision", 2, "IsTaxIncluded", false);
	}

	protected static int tax(String name, int rate) {
		return insert("C_Tax", "Name", name, "Rate", BigDecimal.valueOf(rate), "IsDocumentLevel", true,
				"ValidFrom", java.sql.Timestamp.valueOf("2000-01-01 00:00:00"));
	}

	protected static String value(String table, int id, String column) {
		return DB.getSQLValueString(null, "SELECT " + column + " FROM " + table + " WHERE " + table + "_ID=?", id);
	}

	protected static BigDecimal amount(String table, int id, String column) {
		return DB.getSQLValueBD(null, "SELECT " + column + " FROM " + table + " WHERE " + table + "_ID=?", id);
	}
}
