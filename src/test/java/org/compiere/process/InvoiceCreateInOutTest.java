package org.compiere.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.MInvoice;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class InvoiceCreateInOutTest extends HostTestBase {
	private static final Timestamp DAY = Timestamp.valueOf("2026-03-02 00:00:00");
	private static final Timestamp ARRIVAL = Timestamp.valueOf("2026-03-04 00:00:00");

	/** A completed sales invoice of the order's partner with a charge line, after two product lines if asked. */
	private static int invoice(String documentNo, int partner, int order, BigDecimal total, boolean products, int asset) {
		// The accounting currency of the test client, so the credit check needs no conversion rate.
		prepareDocuments();
		int currency = currency("XTS", 0);
		int tax = insert("C_Tax", "Name", "IVA", "Rate", BigDecimal.valueOf(19));
		int invoice = insert("C_Invoice", "AD_Org_ID", ORG, "DocumentNo", documentNo, "C_BPartner_ID", partner,
				"C_Order_ID", order, "IsSOTrx", true, "DocStatus", "CO", "Processed", true, "GrandTotal", total,
				"C_Currency_ID", currency, "DateInvoiced", DAY, "DateAcct", DAY, "AJ_TransportDateTime", DAY,
				"AJ_TransportArrivalDate", ARRIVAL);
		for (int line = 10; products && line <= 20; line += 10) {
			BigDecimal qty = BigDecimal.valueOf(line / 10 + 2);
			int product = insert("M_Product", "Value", documentNo + line, "Name", documentNo + line, "IsStocked", true);
			int orderLine = insert("C_OrderLine", "AD_Org_ID", ORG, "C_Order_ID", order, "Line", line, "M_Product_ID",
					product, "QtyOrdered", qty);
			insert("C_InvoiceLine", "AD_Org_ID", ORG, "C_Invoice_ID", invoice, "Line", line, "M_Product_ID", product,
					"C_OrderLine_ID", orderLine, "QtyInvoiced", qty, "QtyEntered", qty, "PriceActual", BigDecimal.TEN,
					"PriceEntered", BigDecimal.TEN, "PriceList", BigDecimal.TEN, "C_Tax_ID", tax,
					"A_Asset_ID", line == 10 ? asset : null);
		}
		insert("C_InvoiceLine", "AD_Org_ID", ORG, "C_Invoice_ID", invoice, "Line", 30,
				"C_Charge_ID", insert("C_Charge", "Name", "Flete " + documentNo), "QtyInvoiced", BigDecimal.ONE);
		return invoice;
	}

	@Test
	void theShipmentOfACompletedSalesInvoiceCarriesItsLinesTransportAndLinksAndACustomerOverItsLimitIsRefused() {
		int warehouse = insert("M_Warehouse", "AD_Org_ID", ORG, "Value", "ICIO", "Name", "Bodega ICIO");
		insert("M_Locator", "AD_Org_ID", ORG, "M_Warehouse_ID", warehouse, "Value", "ICIO-1", "IsDefault", true,
				"X", "1", "Y", "1", "Z", "1");
		int shipmentType = insert("C_DocType", "Name", "Despacho ICIO", "DocBaseType", "MMS", "IsSOTrx", true);
		int orderType = insert("C_DocType", "Name", "Venta ICIO", "DocBaseType", "SOO", "IsSOTrx", true,
				"C_DocTypeShipment_ID", shipmentType);
		int group = insert("C_BP_Group", "Value", "ICIO", "Name", "Clientes ICIO");
		int customer = insert("C_BPartner", "Value", "ICIO-OK", "Name", "Cliente al día", "IsCustomer", true, "C_BP_Group_ID", group,
				"SO_CreditLimit", BigDecimal.valueOf(1000), "SOCreditStatus", "O");
		int order = insert("C_Order", "AD_Org_ID", ORG, "C_DocType_ID", orderType, "C_BPartner_ID", customer,
				"IsSOTrx", true, "DocStatus", "CO", "M_Warehouse_ID", warehouse);
		int invoice = invoice("F-ICIO-1", customer, order, BigDecimal.valueOf(500), true, 777);

		ProcessInfo info = runProcess("C_Invoice_CreateInOut", MInvoice.Table_ID, invoice, "M_Warehouse_ID", warehouse);

		assertFalse(info.isError(), info.getSummary());
		int shipment = DB.getSQLValue(null, "SELECT M_InOut_ID FROM M_InOut WHERE C_Order_ID=?", order);
		assertEquals(shipmentType, DB.getSQLValue(null, "SELECT C_DocType_ID FROM M_InOut WHERE M_InOut_ID=?", shipment));
		assertEquals(ARRIVAL, DB.getSQLValueTS(null, "SELECT AJ_TransportArrivalDate FROM M_InOut WHERE M_InOut_ID=?", shipment));
		assertEquals(DAY, DB.getSQLValueTS(null, "SELECT AJ_TransportDateTime FROM M_InOut WHERE M_InOut_ID=?", shipment));
		String links = "SELECT COUNT(*) FROM M_InOutLine sl JOIN C_InvoiceLine il ON il.C_InvoiceLine_ID=sl.C_InvoiceLine_ID"
				+ " AND il.M_InOutLine_ID=sl.M_InOutLine_ID AND il.M_Product_ID=sl.M_Product_ID AND il.QtyInvoiced=sl.MovementQty"
				+ " WHERE sl.M_InOut_ID=?";
		assertEquals(2, DB.getSQLValue(null, links, shipment));
		assertEquals(2, DB.getSQLValue(null, "SELECT COUNT(*) FROM M_InOutLine WHERE M_InOut_ID=?", shipment));
		assertEquals(777, DB.getSQLValue(null, "SELECT MAX(A_Asset_ID) FROM M_InOutLine WHERE M_InOut_ID=?", shipment));

		int debtor = insert("C_BPartner", "Value", "ICIO-MOROSO", "Name", "Cliente moroso", "IsCustomer", true, "C_BP_Group_ID", group,
				"SO_CreditLimit", BigDecimal.valueOf(1000), "SOCreditStatus", "O");
		int debtorOrder = insert("C_Order", "AD_Org_ID", ORG, "C_DocType_ID", orderType, "C_BPartner_ID", debtor,
				"IsSOTrx", true, "DocStatus", "CO", "M_Warehouse_ID", warehouse);
		int overLimit = invoice("F-ICIO-2", debtor, debtorOrder, BigDecimal.valueOf(1500), false, 0);

		ProcessInfo refused = runProcess("C_Invoice_CreateInOut", MInvoice.Table_ID, overLimit, "M_Warehouse_ID", warehouse);

		assertTrue(refused.isError());
		assertTrue(refused.getSummary().contains("bloqueado por crédito"), refused.getSummary());
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM M_InOut WHERE C_Order_ID=?", debtorOrder));
	}
}
