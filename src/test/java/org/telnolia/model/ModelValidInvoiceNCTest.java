/*
 * Checks credit notes against the source invoice named in AJ_RefDoc_ID. With AJ_CodRef "1", each
 * line may only credit a product found on that invoice, up to its quantity and price, and this is
 * checked on line save and again on completion. With AJ_CodRef "2", the lines are not checked. A
 * credit note whose type has EK_ReturnMaterial completes together with a customer return receipt
 * linked to the original shipment line. Source invoices and orders are marked completed through
 * field values, not through processIt.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.process.DocAction;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.junit.jupiter.api.Test;

class ModelValidInvoiceNCTest extends DocumentTestBase {

	/**
	 * The helper returns the message of a refused line save, and the test fails if the save does
	 * not throw.
	 */
	private static String refusal(MInvoiceLine line) {
		return assertThrows(AdempiereException.class, line::saveEx).getMessage();
	}

	@Test
	void aCreditNoteCreditsOnlyProductsOfItsSourceInvoiceUpToTheirQuantityAndPrice() {
		int partner = partner("NC-1");
		int sold = product("NC-P", BigDecimal.valueOf(1000));
		int other = product("NC-O", BigDecimal.valueOf(1000));
		// The source invoice is given status CO and Processed directly, and its single line of 5
		// at 1000 is inserted without going through validation.
		MInvoice source = invoice(true, docType("Factura", "ARI", true), partner, "DocStatus", "CO", "Processed", true);
		insert("C_InvoiceLine", "C_Invoice_ID", source.get_ID(), "Line", 10, "M_Product_ID", sold, "QtyEntered", BigDecimal.valueOf(5),
				"QtyInvoiced", BigDecimal.valueOf(5), "PriceActual", BigDecimal.valueOf(1000), "C_Tax_ID", affected);
		int creditNote = docType("Nota de crédito", "ARC", true);

		MInvoice note = invoice(true, creditNote, partner, "AJ_RefDoc_ID", source.get_ID(), "AJ_CodRef", "1");
		MInvoiceLine line = invoiceLine(note, sold, 2, 1000);
		line.setQty(BigDecimal.valueOf(6));
		// Worked check: the source line has 5 units, and 6 is more than 5, so the save is refused.
		assertTrue(refusal(line).contains("La cantidad de la línea de la NC (6) supera la cantidad de la factura (5)."));
		line.setQty(BigDecimal.valueOf(5));
		line.setPrice(BigDecimal.valueOf(1200));
		// 1200 is above the source price of 1000 and is refused, while 900 passes.
		assertTrue(refusal(line).contains("El precio de una línea de la NC (1200) supera el precio de la factura (1000"));
		line.setPrice(BigDecimal.valueOf(900));
		line.saveEx();
		MInvoiceLine foreign = invoiceLine(note, other, 1, 1000);
		foreign.setQty(BigDecimal.valueOf(2));
		// Changing the quantity of the line for NC-O is refused because that product is not on the
		// source invoice.
		assertTrue(refusal(foreign).contains("El producto de la línea no existe en la factura de referencia."));

		MInvoice saved = new MInvoice(Env.getCtx(), note.get_ID(), null);
		// Completion repeats the product check over the stored lines, so the NC-O line blocks it.
		String refusal = assertThrows(AdempiereException.class, () -> saved.processIt(DocAction.ACTION_Complete)).getMessage();
		assertTrue(refusal.contains("El producto de la línea no existe en la factura de referencia."), refusal);
		// With the NC-O line deleted, only the valid line for 5 at 900 remains, and the note
		// completes.
		foreign.deleteEx(true);
		MInvoice valid = new MInvoice(Env.getCtx(), note.get_ID(), null);
		assertTrue(valid.processIt(DocAction.ACTION_Complete), valid.getProcessMsg());
		valid.saveEx();
		assertEquals("CO", valid.getDocStatus());
	}

	/** A vendor receipt (V+) or a customer shipment (C-) of the product at the locator, completed by the host. */
	private static int movement(boolean shipment, int partner, int product, int locator, int qty, MOrderLine sold) {
		// The header is inserted with the partner's highest-id location and the warehouse of the
		// given locator. It is linked to an order only when an order line is passed. The method
		// returns the line id so that other rows can point at it.
		int id = insert("M_InOut", "C_DocType_ID", docType(shipment ? "Despacho" : "Recepción", shipment ? "MMS" : "MMR", shipment),
				"IsSOTrx", shipment, "MovementType", shipment ? "C-" : "V+", "C_BPartner_ID", partner, "C_BPartner_Location_ID",
				DB.getSQLValue(null, "SELECT MAX(C_BPartner_Location_ID) FROM C_BPartner_Location WHERE C_BPartner_ID=?", partner),
				"M_Warehouse_ID", DB.getSQLValue(null, "SELECT M_Warehouse_ID FROM M_Locator WHERE M_Locator_ID=?", locator),
				"MovementDate", TODAY, "DateAcct", TODAY, "DocStatus", "DR", "DocAction", "CO", "DeliveryRule", "A",
				"DeliveryViaRule", "P", "FreightCostRule", "I", "PriorityRule", "5",
				"C_Order_ID", sold == null ? null : sold.getC_Order_ID());
		// The header is loaded as an MInOut so that a line can be built on it.
		MInOut inOut = new MInOut(Env.getCtx(), id, null);
		MInOutLine line = new MInOutLine(inOut);
		line.setM_Product_ID(product, uom);
		line.setM_Locator_ID(locator);
		line.setQty(BigDecimal.valueOf(qty));
		// Zero means no order line is linked.
		line.setC_OrderLine_ID(sold == null ? 0 : sold.get_ID());
		line.saveEx();
		assertTrue(inOut.processIt(DocAction.ACTION_Complete), inOut.getProcessMsg());
		inOut.saveEx();
		return line.get_ID();
	}

	@Test
	void aReturnCreditNoteCompletesWithItsReturnReceiptOfTheShippedProduct() {
		int partner = partner("NC-3");
		int product = product("NC-R", BigDecimal.valueOf(1000));
		// The newest active warehouse of the organization, where the return of a credit note without a sales order goes.
		int store = insert("M_Warehouse", "AD_Org_ID", ORG, "Value", "NC-R", "Name", "Bodega devoluciones");
		// The store's default locator, where the stock is received and shipped.
		int locator = insert("M_Locator", "M_Warehouse_ID", store, "Value", "NC-R", "X", "1", "Y", "1", "Z", "1",
				"PriorityNo", 50, "IsDefault", true);
		// This warehouse is inserted after the store but is inactive, so the newest active
		// warehouse is still the store.
		insert("M_Warehouse", "AD_Org_ID", ORG, "Value", "NC-X", "Name", "Bodega cerrada", "IsActive", false);
		MOrder order = order(true, docType("Nota de venta", "SOO", true), partner, "M_Warehouse_ID", store);
		MOrderLine sold = orderLine(order, product, 5, 1000);
		// The order is marked completed directly, without running processIt.
		update("C_Order", order.get_ID(), "DocStatus", "CO", "Processed", true);
		// Receiving 5 units and then shipping 5 leaves the product with no stock before the
		// return.
		movement(false, partner, product, locator, 5, null);
		int shipped = movement(true, partner, product, locator, 5, sold);
		MInvoice source = invoice(true, docType("Factura", "ARI", true), partner, "DocStatus", "CO", "Processed", true);
		// The source line points at both the shipment line and the order line, which is how the
		// return finds the shipment it reverses.
		int sourceLine = insert("C_InvoiceLine", "C_Invoice_ID", source.get_ID(), "Line", 10, "M_Product_ID", product,
				"QtyEntered", BigDecimal.valueOf(5), "QtyInvoiced", BigDecimal.valueOf(5), "PriceActual", BigDecimal.valueOf(1000),
				"C_Tax_ID", affected, "M_InOutLine_ID", shipped, "C_OrderLine_ID", sold.get_ID());
		MInvoice note = invoice(true, docType("Nota de crédito devolución", "ARC", true, "EK_ReturnMaterial", true), partner,
				"AJ_RefDoc_ID", source.get_ID(), "AJ_CodRef", "1");
		// This line credits 2 units against the source line, with return disposition "D".
		int line = invoiceLine(note, product, 2, 1000, "Ref_InvoiceLine_ID", sourceLine, "EK_ReturnDisposition", "D").get_ID();

		// Completion runs in its own transaction, which is committed so the check below, run with
		// no transaction, sees the receipt.
		Trx trx = Trx.get(Trx.createTrxName("NC"), true);
		try {
			MInvoice completed = new MInvoice(Env.getCtx(), note.get_ID(), trx.getTrxName());
			assertTrue(completed.processIt(DocAction.ACTION_Complete), completed.getProcessMsg());
			completed.saveEx();
			trx.commit();
		} finally {
			trx.close();
		}
		// Expected: the receipt is completed with movement type C+ for 2 units and refers to the
		// shipment line. Stock is back to 5 − 5 + 2 = 2.
		assertEquals("CO|C+|2|" + shipped + "|2", DB.getSQLValueString(null, "SELECT h.DocStatus||'|'||h.MovementType||'|'"
				+ "||l.MovementQty||'|'||l.Ref_InOutLine_ID||'|'||(SELECT SUM(QtyOnHand) FROM M_Storage WHERE M_Product_ID=?)"
				+ " FROM M_InOutLine l JOIN M_InOut h ON h.M_InOut_ID=l.M_InOut_ID WHERE l.C_InvoiceLine_ID=?", product, line));
	}

	@Test
	void aTextCorrectionIsNotCheckedAgainstItsSourceInvoice() {
		int partner = partner("NC-2");
		int product = product("NC-T", BigDecimal.valueOf(1000));
		MInvoice source = invoice(true, docType("Factura", "ARI", true), partner, "DocStatus", "CO", "Processed", true);
		// AJ_CodRef "2" marks a text correction, and the source invoice has no lines at all.
		MInvoice note = invoice(true, docType("Nota de crédito", "ARC", true), partner, "AJ_RefDoc_ID", source.get_ID(),
				"AJ_CodRef", "2");
		MInvoiceLine line = invoiceLine(note, product, 1, 1000);
		line.setQty(BigDecimal.valueOf(3));
		// A quantity of 3 against a source invoice with no lines still saves, because a text
		// correction is not checked.
		line.saveEx();
	}
}
