/*
 * Base for validator tests that build sales and purchase orders and invoices against master data
 * created once. A @BeforeEach step resolves the currencies and, on its first run, creates the
 * ledger, a partner group, a warehouse, a unit of measure, the taxes and both price lists. Helpers
 * for document types, partners and products each insert a row and then apply optional column/value
 * pairs. Order and invoice helpers use the partner's location and the list matching the side.
 * Every invoice is remembered and deactivated after its test.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.telnolia.test.HostTestBase;

/**
 * Orders and invoices of the test client whose lines are saved through the host's model classes, so
 * that the validators run from the host's ModelValidationEngine. Headers are written as plain rows
 * and then loaded as MOrder or MInvoice; currencies are CLP and USD, the ledger is the test base's.
 */
abstract class DocumentTestBase extends HostTestBase {
	/**
	 * These are looked up again before every test, unlike the master data below, which is built
	 * once.
	 */
	static int CLP, USD;
	/**
	 * Taken at the start of the day when the class loads, and used as every document's order,
	 * invoice and accounting date.
	 */
	static final Timestamp TODAY = TimeUtil.getDay(System.currentTimeMillis());
	/**
	 * The test ledger (prepareDocuments), a unit of measure, an affected (19%) and an exempt tax, and one price list
	 * version each way.
	 */
	static int uom, affected, exempt, salesList, purchaseList, salesVersion, purchaseVersion, group, warehouse;

	/** The invoices of the running test. */
	private static final List<Integer> invoices = new ArrayList<>();

	/**
	 * Client-wide processes of other tests (EKProcessAssociateShipmentToInvoice) review every active
	 * completed sales invoice of the client, so this test's invoices are deactivated after it.
	 */
	@AfterEach
	void deactivateInvoices() {
		// invoice() records each id here. The list is cleared afterwards, so each test deactivates
		// only its own invoices.
		for (int id : invoices)
			update("C_Invoice", id, "IsActive", false);
		invoices.clear();
	}

	@BeforeEach
	void documents() {
		CLP = currency("CLP", 0);
		USD = currency("USD", 2);
		// The master-data fields are static on the abstract base, so they are shared by every
		// subclass in the JVM. The first test of any subclass builds them, and uom > 0 skips the
		// rebuild for all later tests.
		if (uom > 0)
			return;
		prepareDocuments();
		group = insert("C_BP_Group", "Value", "DOC", "Name", "Documentos");
		warehouse = insert("M_Warehouse", "AD_Org_ID", ORG, "Value", "DOC", "Name", "Bodega documentos");
		// Precision 0 keeps quantities whole, which is what the integer quantity helpers below
		// assume.
		uom = insert("C_UOM", "Name", "Unidad", "UOMSymbol", "UN", "X12DE355", "EA", "StdPrecision", 0, "CostingPrecision", 0);
		// A 19% tax valid from 2000, so any document date the tests use falls inside it; the
		// exempt tax has rate 0.
		affected = insert("C_Tax", "Name", "IVA", "Rate", BigDecimal.valueOf(19), "ValidFrom", TimeUtil.getDay(2000, 1, 1));
		exempt = insert("C_Tax", "Name", "Exento", "Rate", BigDecimal.ZERO, "IsTaxExempt", true,
				"ValidFrom", TimeUtil.getDay(2000, 1, 1));
		salesList = insert("M_PriceList", "Name", "Ventas pruebas", "IsSOPriceList", true, "C_Currency_ID", CLP,
				"PricePrecision", 0);
		purchaseList = insert("M_PriceList", "Name", "Compras pruebas", "IsSOPriceList", false, "C_Currency_ID", CLP,
				"PricePrecision", 0);
		salesVersion = insert("M_PriceList_Version", "M_PriceList_ID", salesList, "Name", "Ventas",
				"ValidFrom", TimeUtil.getDay(2000, 1, 1));
		purchaseVersion = insert("M_PriceList_Version", "M_PriceList_ID", purchaseList, "Name", "Compras",
				"ValidFrom", TimeUtil.getDay(2000, 1, 1));
	}

	/**
	 * The base row is inserted first, and the optional pairs then update it, so they can override
	 * Name, DocBaseType or IsSOTrx.
	 */
	static int docType(String name, String docBaseType, boolean sales, Object... columnsAndValues) {
		int id = insert("C_DocType", "Name", name, "PrintName", name, "DocBaseType", docBaseType, "IsSOTrx", sales);
		update("C_DocType", id, columnsAndValues);
		return id;
	}

	static int partner(String value, Object... columnsAndValues) {
		// Each partner is both customer and vendor and gets one location with all four address
		// roles, so the same partner serves sales and purchase documents.
		int id = insert("C_BPartner", "Value", value, "Name", value, "IsCustomer", true, "IsVendor", true,
				"C_BP_Group_ID", group);
		update("C_BPartner", id, columnsAndValues);
		insert("C_BPartner_Location", "C_BPartner_ID", id, "Name", value, "C_Location_ID", insert("C_Location", "City", "Santiago"),
				"IsShipTo", true, "IsBillTo", true, "IsPayFrom", true, "IsRemitTo", true);
		return id;
	}

	/** A product of the test unit, priced at price in both price lists. */
	static int product(String value, BigDecimal price, Object... columnsAndValues) {
		int id = insert("M_Product", "Value", value, "Name", value, "C_UOM_ID", uom, "ProductType", "I", "IsStocked", true);
		update("M_Product", id, columnsAndValues);
		for (int version : new int[] { salesVersion, purchaseVersion })
			insert("M_ProductPrice", "M_PriceList_Version_ID", version, "M_Product_ID", id, "PriceList", price,
					"PriceStd", price, "PriceLimit", price);
		return id;
	}

	static MOrder order(boolean sales, int docType, int partner, Object... columnsAndValues) {
		// Picks the partner's highest location id; a partner made by partner() has exactly one.
		int location = DB.getSQLValue(null, "SELECT MAX(C_BPartner_Location_ID) FROM C_BPartner_Location WHERE C_BPartner_ID=?", partner);
		// The document number is derived from the ids, for example partner 1005 with type 1002
		// gives O-1005-1002. The header is written as a plain draft row with DocAction CO.
		int id = insert("C_Order", "DocumentNo", "O-" + partner + "-" + docType, "IsSOTrx", sales, "C_DocType_ID", docType,
				"C_BPartner_Location_ID", location, "Bill_Location_ID", location,
				"C_DocTypeTarget_ID", docType, "C_BPartner_ID", partner, "Bill_BPartner_ID", partner,
				"M_PriceList_ID", sales ? salesList : purchaseList, "C_Currency_ID", CLP,
				"DateOrdered", TODAY,
				"DateAcct", TODAY, "DatePromised", TODAY, "DocStatus", "DR", "DocAction", "CO", "M_Warehouse_ID", warehouse);
		// Caller pairs are applied after the defaults, so they override them before the MOrder is
		// loaded.
		update("C_Order", id, columnsAndValues);
		// The header is loaded outside any transaction, so lines saved through it see the
		// committed row.
		return new MOrder(Env.getCtx(), id, null);
	}

	static MOrderLine orderLine(MOrder order, int product, int qty, int price, Object... columnsAndValues) {
		// Every line gets the test unit, the 19% tax, and the same actual and list price, so no
		// discount arises. Extra pairs are set afterwards, come in name/value order, and override
		// these defaults.
		MOrderLine line = new MOrderLine(order);
		line.setM_Product_ID(product, uom);
		line.setC_Tax_ID(affected);
		line.setQty(BigDecimal.valueOf(qty));
		line.setPrice(BigDecimal.valueOf(price));
		line.setPriceList(BigDecimal.valueOf(price));
		for (int i = 0; i < columnsAndValues.length; i += 2)
			line.set_ValueOfColumn((String) columnsAndValues[i], columnsAndValues[i + 1]);
		// Saving through the model class fires the host's validators on the line.
		line.saveEx();
		return line;
	}

	static MInvoice invoice(boolean sales, int docType, int partner, Object... columnsAndValues) {
		int location = DB.getSQLValue(null, "SELECT MAX(C_BPartner_Location_ID) FROM C_BPartner_Location WHERE C_BPartner_ID=?", partner);
		int id = insert("C_Invoice", "DocumentNo", "F-" + partner + "-" + docType, "IsSOTrx", sales, "C_DocType_ID", docType,
				"C_BPartner_Location_ID", location,
				"C_DocTypeTarget_ID", docType, "C_BPartner_ID", partner, "M_PriceList_ID", sales ? salesList : purchaseList,
				"C_Currency_ID", CLP, "DateInvoiced", TODAY, "DateAcct", TODAY, "DocStatus", "DR",
				"DocAction", "CO");
		update("C_Invoice", id, columnsAndValues);
		// Remembered so that deactivateInvoices can switch this invoice off after the test.
		invoices.add(id);
		return new MInvoice(Env.getCtx(), id, null);
	}

	static MInvoiceLine invoiceLine(MInvoice invoice, int product, int qty, int price, Object... columnsAndValues) {
		MInvoiceLine line = new MInvoiceLine(invoice);
		line.setM_Product_ID(product, uom);
		line.setC_Tax_ID(affected);
		line.setQty(BigDecimal.valueOf(qty));
		line.setPrice(BigDecimal.valueOf(price));
		line.setPriceList(BigDecimal.valueOf(price));
		for (int i = 0; i < columnsAndValues.length; i += 2)
			line.set_ValueOfColumn((String) columnsAndValues[i], columnsAndValues[i + 1]);
		line.saveEx();
		return line;
	}
}
