/*
 * Checks the process that invoices a vendor receipt under the vendor's folio. It builds a
 * completed purchase order and a receipt of two lines, 6 and 4 units against 10 ordered each, plus
 * a draft invoice already covering 2 units of the first line. The invoice is expected to take its
 * target type from the order type's C_DocTypeInvoice_ID and to bill only the pending quantities. A
 * second run with the same folio, in other case and with blanks around it, must be refused with a
 * coded message and create nothing.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.MInOut;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;

class InOutCreateInvoiceAJAHTest extends ProcessTestBase {
	private static final Timestamp TODAY = new Timestamp(System.currentTimeMillis());

	@Test
	void invoicesTheReceiptsPendingQuantitiesUnderTheVendorsFolioAndRefusesTheSameFolioAgain() {
		int vendor = partner("IOA-1");
		int tax = tax("IVA IOA", 19), list = priceList(false);
		int invoiceType = docType("Factura proveedor IOA", "API", false);
		// The order type points to the invoice type through C_DocTypeInvoice_ID, and the assertion
		// on C_DocTypeTarget_ID below checks that the new invoice takes this type.
		int orderType = docType("Orden de compra IOA", "POO", false, "C_DocTypeInvoice_ID", invoiceType);
		int locator = locator("IOA-1");
		int order = insert("C_Order", "AD_Org_ID", ORG, "DocumentNo", "OC-IOA-1", "IsSOTrx", false, "C_DocType_ID", orderType,
				"C_DocTypeTarget_ID", orderType, "C_BPartner_ID", vendor, "C_BPartner_Location_ID", location(vendor),
				"Bill_BPartner_ID", vendor, "Bill_Location_ID", location(vendor), "M_PriceList_ID", list,
				"C_Currency_ID", currency(), "M_Warehouse_ID", warehouse(locator), "DocStatus", "CO", "Processed", true,
				"DateOrdered", TODAY, "DateAcct", TODAY);
		int receipt = insert("M_InOut", "AD_Org_ID", ORG, "DocumentNo", "REC-IOA-1", "IsSOTrx", false, "MovementType", "V+",
				"C_DocType_ID", docType("Recepción IOA", "MMR", false), "C_BPartner_ID", vendor,
				"C_BPartner_Location_ID", location(vendor), "C_Order_ID", order, "M_Warehouse_ID", warehouse(locator),
				"DocStatus", "CO", "Processed", true, "MovementDate", TODAY, "DateAcct", TODAY);
		int[] products = { product("IOA-1"), product("IOA-2") };
		int[] received = new int[2];
		for (int i = 0; i < 2; i++) {
			// Each product from product() carries its own unit of measure, so order and receipt
			// lines read it back from the product.
			int uom = DB.getSQLValue(null, "SELECT C_UOM_ID FROM M_Product WHERE M_Product_ID=?", products[i]);
			// The received quantity is 6 for the first line and 4 for the second, below the 10
			// ordered on each.
			BigDecimal quantity = BigDecimal.valueOf(6 - 2 * i);
			int orderLine = insert("C_OrderLine", "AD_Org_ID", ORG, "C_Order_ID", order, "Line", 10 * (i + 1),
					"M_Product_ID", products[i], "C_UOM_ID", uom, "QtyOrdered", BigDecimal.TEN, "QtyEntered", BigDecimal.TEN,
					"PriceActual", BigDecimal.valueOf(5), "PriceEntered", BigDecimal.valueOf(5), "PriceList", BigDecimal.valueOf(5),
					"C_Tax_ID", tax, "M_Warehouse_ID", warehouse(locator));
			received[i] = insert("M_InOutLine", "AD_Org_ID", ORG, "M_InOut_ID", receipt, "Line", 10 * (i + 1),
					"C_OrderLine_ID", orderLine, "M_Product_ID", products[i], "C_UOM_ID", uom, "M_Locator_ID", locator,
					"MovementQty", quantity, "QtyEntered", quantity);
		}
		// 2 of the first receipt line were invoiced already (a draft counts)
		int earlier = insert("C_Invoice", "AD_Org_ID", ORG, "DocumentNo", "FP-IOA-0", "IsSOTrx", false, "C_DocType_ID",
				invoiceType, "C_BPartner_ID", vendor, "DocStatus", "DR", "C_Currency_ID", currency());
		// This line is tied to the first receipt line through M_InOutLine_ID, which is how the 2
		// units count as invoiced even though the invoice is only a draft.
		insert("C_InvoiceLine", "AD_Org_ID", ORG, "C_Invoice_ID", earlier, "M_InOutLine_ID", received[0], "M_Product_ID",
				products[0], "QtyInvoiced", BigDecimal.valueOf(2), "QtyEntered", BigDecimal.valueOf(2), "C_Tax_ID", tax);

		ProcessInfo info = runProcess("InOutCreateInvoiceAJAH", MInOut.Table_ID, receipt, "InvoiceDocumentNo", "FP-IOA-1");

		// On success the summary is just the folio given.
		assertEquals("FP-IOA-1", info.getSummary());
		int invoice = DB.getSQLValue(null, "SELECT C_Invoice_ID FROM C_Invoice WHERE DocumentNo='FP-IOA-1' AND C_BPartner_ID=?",
				vendor);
		assertEquals(invoiceType, DB.getSQLValue(null, "SELECT C_DocTypeTarget_ID FROM C_Invoice WHERE C_Invoice_ID=?", invoice));
		// 6 received minus 2 already invoiced leaves 4 on the first line.
		assertEquals(0, DB.getSQLValueBD(null, "SELECT QtyInvoiced FROM C_InvoiceLine WHERE C_Invoice_ID=? AND M_InOutLine_ID=?",
				invoice, received[0]).compareTo(BigDecimal.valueOf(4)));
		// Nothing of the second line was invoiced, so all 4 received are billed.
		assertEquals(0, DB.getSQLValueBD(null, "SELECT QtyInvoiced FROM C_InvoiceLine WHERE C_Invoice_ID=? AND M_InOutLine_ID=?",
				invoice, received[1]).compareTo(BigDecimal.valueOf(4)));

		// The folio differs only in case and surrounding blanks, and it must still count as the
		// same folio.
		ProcessInfo duplicate = runProcess("InOutCreateInvoiceAJAH", MInOut.Table_ID, receipt, "InvoiceDocumentNo", " fp-ioa-1 ");
		assertTrue(duplicate.isError(), duplicate.getSummary());
		// The refusal summary is a code, the receipt id and the message, separated by "|".
		assertTrue(duplicate.getSummary().startsWith("EUREKA_DUPLICATE_RECEIPT_INVOICE|" + receipt + "|")
				&& duplicate.getSummary().endsWith("|Ya existe una factura de este proveedor con ese folio."), duplicate.getSummary());
		// Only the draft and the new invoice may exist: the refused run must not add a third.
		assertFalse(DB.getSQLValue(null, "SELECT COUNT(*) FROM C_Invoice WHERE C_BPartner_ID=?", vendor) > 2);
	}
}
