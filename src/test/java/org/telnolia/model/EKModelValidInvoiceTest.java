/*
 * Checks how invoices are saved and completed. A line priced below its list price gets a price
 * gloss at the front of its description. Completion moves DateAcct to today, and it refuses to
 * bill more than was ordered until a credit memo frees the quantity. Other tests cover a purchase
 * list on a sales invoice, rules taken from the document type (negative quantities, mixed affected
 * and exempt lines, currency and PO reference), and a setting that turns off the affected-lines
 * check on exempt purchase invoices.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.Year;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MSysConfig;
import org.compiere.process.DocAction;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;
import org.junit.jupiter.api.Test;

/** EKModelValidInvoice and EKModelValidInvoiceQtyOrder: invoice saves and completions. */
class EKModelValidInvoiceTest extends DocumentTestBase {
	/**
	 * This is the gloss for a list price of 1000 sold at 850: a discount of 150, or 15%. It is
	 * bracketed by invisible Unicode characters. The tests below expect it before any description
	 * the user typed, separated by one space.
	 */
	private static final String GLOSS = "\u2063Precio lista: $1,000 | Descuento: 15% | Precio final unitario: $850.\u2064";

	/**
	 * The helper returns the message of a refused completion, and the test fails if completion
	 * does not throw.
	 */
	private static String refusal(MInvoice invoice) {
		return assertThrows(AdempiereException.class, () -> invoice.processIt(DocAction.ACTION_Complete)).getMessage();
	}

	@Test
	void aDiscountedLineGetsItsGlossAndCompletionDatesTheInvoiceTodayUnlessItBillsMoreThanOrdered() {
		int partner = partner("INV-1");
		int product = product("INV-P", BigDecimal.valueOf(1000));
		int invoiceType = docType("Factura afecta", "ARI", true, "Type", "A");
		MOrder order = order(true, docType("Nota de venta", "SOO", true), partner);
		MOrderLine ordered = orderLine(order, product, 5, 1000);

		// DateAcct is set to January 1 of the current year, so the later check shows that
		// completion replaced it with today.
		MInvoice invoice = invoice(true, invoiceType, partner, "DateAcct", TimeUtil.getDay(Year.now().getValue(), 1, 1));
		MInvoiceLine line = new MInvoiceLine(invoice);
		line.setOrderLine(ordered);
		line.setQty(BigDecimal.valueOf(3));
		line.setDescription("Mesón");
		line.setPrice(BigDecimal.valueOf(850));
		line.saveEx();
		// The gloss is placed in front of the description "Mesón".
		assertEquals(GLOSS + " Mesón", line.getDescription());
		assertTrue(invoice.processIt(DocAction.ACTION_Complete), invoice.getProcessMsg());
		invoice.saveEx();
		assertEquals("CO", invoice.getDocStatus());
		assertEquals(TODAY, invoice.getDateAcct());

		MInvoice second = invoice(true, invoiceType, partner);
		MInvoiceLine more = new MInvoiceLine(second);
		more.setOrderLine(ordered);
		more.setQty(BigDecimal.valueOf(3));
		more.saveEx();
		// Worked check: 5 ordered, 3 already invoiced, 3 more to invoice, total 6, which is more
		// than 5, so the refusal lists all four numbers.
		String refusal = refusal(second);
		assertTrue(refusal.contains("Cantidad a facturar supera la cantidad ordenada.(Ordenada=5 || Ya Facturada=3 "
				+ "|| Por Facturar=3 || Total=6)."), refusal);

		// A credit memo on the order line completes and frees its quantity for the corrected invoice.
		MInvoice credit = invoice(true, docType("Nota de crédito", "ARC", true), partner);
		MInvoiceLine credited = new MInvoiceLine(credit);
		credited.setOrderLine(ordered);
		credited.setQty(BigDecimal.valueOf(3));
		credited.saveEx();
		// Completing the credit memo for 3 on the same order line lowers the invoiced quantity, so
		// the second invoice's 3 fits within the 5 ordered.
		assertTrue(credit.processIt(DocAction.ACTION_Complete), credit.getProcessMsg());
		credit.saveEx();
		// The second invoice is reloaded from the database, so its completion starts from the
		// stored state and not from the object whose completion was refused.
		MInvoice corrected = new MInvoice(Env.getCtx(), second.get_ID(), null);
		assertTrue(corrected.processIt(DocAction.ACTION_Complete), corrected.getProcessMsg());
	}

	@Test
	void theGlossFollowsThePriceAndADescriptionPastTheLimitIsRefused() {
		int partner = partner("INV-2");
		int product = product("INV-P2", BigDecimal.valueOf(1000));
		MInvoiceLine line = invoiceLine(invoice(true, docType("Factura", "ARI", true), partner), product, 1, 1000);
		line.setPrice(BigDecimal.valueOf(850));
		line.saveEx();
		// At 850 against a list price of 1000, the description is only the gloss. Going back to
		// the list price leaves it empty.
		assertEquals(GLOSS, line.getDescription());
		line.setPrice(BigDecimal.valueOf(1000));
		line.saveEx();
		assertEquals("", line.getDescription());

		line.setPrice(BigDecimal.valueOf(850));
		// 1950 characters plus the gloss pass the 2000-character limit, so the save is refused.
		line.setDescription("x".repeat(1950));
		String refusal = assertThrows(AdempiereException.class, line::saveEx).getMessage();
		assertTrue(refusal.contains("supera el límite de 2000 caracteres"), refusal);
	}

	@Test
	void aSalesInvoiceOnAPurchasePriceListIsRefused() {
		MInvoice invoice = invoice(true, docType("Factura", "ARI", true), partner("INV-3"));
		// purchaseList comes from the test base. Setting a purchase list on a sales invoice is
		// refused when the invoice is saved.
		invoice.setM_PriceList_ID(purchaseList);
		String refusal = assertThrows(AdempiereException.class, invoice::saveEx).getMessage();
		assertTrue(refusal.contains("porque es una Lista de Compra"), refusal);
	}

	@Test
	void completionFollowsTheDocumentTypeAndReportsEverySalesRuleBroken() {
		int partner = partner("INV-4");
		int product = product("INV-P4", BigDecimal.valueOf(1000));
		MInvoice negative = invoice(true, docType("Factura sin negativos", "ARI", true), partner);
		// A quantity of -1 is refused by the document type, and the message quotes both the
		// quantity and the type name.
		invoiceLine(negative, product, -1, 1000);
		assertTrue(refusal(negative).contains("tiene cantidad negativa (-1). El tipo de documento 'Factura sin negativos' "
				+ "no permite cantidades negativas."));

		// Type "M" requires at least one affected line and one exempt line, but this invoice has a
		// single line.
		MInvoice mixed = invoice(true, docType("Factura mixta", "ARI", true, "Type", "M"), partner);
		invoiceLine(mixed, product, 1, 1000);
		assertTrue(refusal(mixed).contains("al menos una línea afecta y una línea exenta"));

		// A euro currency and a PO reference containing '/' break two rules at once, and both
		// appear in the same message.
		int euro = insert("C_Currency", "ISO_Code", "EUR", "CurSymbol", "€", "StdPrecision", 2, "CostingPrecision", 2);
		MInvoice foreign = invoice(true, docType("Factura exenta", "ARI", true, "Type", "E"), partner,
				"C_Currency_ID", euro, "POReference", "OC/12");
		invoiceLine(foreign, product, 1, 1000, "C_Tax_ID", exempt);
		String refusal = refusal(foreign);
		assertTrue(refusal.contains("con moneda EUR") && refusal.contains("no puede llevar el caracter /"), refusal);

		// A purchase invoice skips the affected-lines check once its switch is off.
		MInvoice purchase = invoice(false, docType("Factura exenta de compra", "API", false, "IsTaxExempt", true), partner);
		// No tax is given, so the line keeps an affected tax, which the exempt purchase document
		// refuses.
		invoiceLine(purchase, product, 1, 1000);
		assertTrue(refusal(purchase).contains("no puede ser afecta en documento exento"));
		// The setting helper returns the config's id. It is deactivated afterwards and the
		// MSysConfig cache is reset, so later tests see the check on again.
		int off = setting("EKModelValidInvoice.wrongAffectsLines", "N");
		assertTrue(purchase.processIt(DocAction.ACTION_Complete), purchase.getProcessMsg());
		update("AD_SysConfig", off, "IsActive", false);
		MSysConfig.resetCache();
	}
}
