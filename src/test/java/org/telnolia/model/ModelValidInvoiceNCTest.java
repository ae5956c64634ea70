package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.process.DocAction;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;

class ModelValidInvoiceNCTest extends DocumentTestBase {

	private static String refusal(MInvoiceLine line) {
		return assertThrows(AdempiereException.class, line::saveEx).getMessage();
	}

	@Test
	void aCreditNoteCreditsOnlyProductsOfItsSourceInvoiceUpToTheirQuantityAndPrice() {
		int partner = partner("NC-1");
		int sold = product("NC-P", BigDecimal.valueOf(1000));
		int other = product("NC-O", BigDecimal.valueOf(1000));
		MInvoice source = invoice(true, docType("Factura", "ARI", true), partner, "DocStatus", "CO", "Processed", true);
		insert("C_InvoiceLine", "C_Invoice_ID", source.get_ID(), "Line", 10, "M_Product_ID", sold, "QtyEntered", BigDecimal.valueOf(5),
				"QtyInvoiced", BigDecimal.valueOf(5), "PriceActual", BigDecimal.valueOf(1000), "C_Tax_ID", affected);
		int creditNote = docType("Nota de crédito", "ARC", true);

		MInvoice note = invoice(true, creditNote, partner, "AJ_RefDoc_ID", source.get_ID(), "AJ_CodRef", "1");
		MInvoiceLine line = invoiceLine(note, sold, 2, 1000);
		line.setQty(BigDecimal.valueOf(6));
		assertTrue(refusal(line).contains("La cantidad de la línea de la NC (6) supera la cantidad de la factura (5)."));
		line.setQty(BigDecimal.valueOf(5));
		line.setPrice(BigDecimal.valueOf(1200));
		assertTrue(refusal(line).contains("El precio de una línea de la NC (1200) supera el precio de la factura (1000"));
		line.setPrice(BigDecimal.valueOf(900));
		line.saveEx();
		MInvoiceLine foreign = invoiceLine(note, other, 1, 1000);
		foreign.setQty(BigDecimal.valueOf(2));
		assertTrue(refusal(foreign).contains("El producto de la línea no existe en la factura de referencia."));

		MInvoice saved = new MInvoice(Env.getCtx(), note.get_ID(), null);
		String refusal = assertThrows(AdempiereException.class, () -> saved.processIt(DocAction.ACTION_Complete)).getMessage();
		assertTrue(refusal.contains("El producto de la línea no existe en la factura de referencia."), refusal);
		foreign.deleteEx(true);
		MInvoice valid = new MInvoice(Env.getCtx(), note.get_ID(), null);
		assertTrue(valid.processIt(DocAction.ACTION_Complete), valid.getProcessMsg());
		valid.saveEx();
		assertEquals("CO", valid.getDocStatus());
	}

	@Test
	void aTextCorrectionIsNotCheckedAgainstItsSourceInvoice() {
		int partner = partner("NC-2");
		int product = product("NC-T", BigDecimal.valueOf(1000));
		MInvoice source = invoice(true, docType("Factura", "ARI", true), partner, "DocStatus", "CO", "Processed", true);
		MInvoice note = invoice(true, docType("Nota de crédito", "ARC", true), partner, "AJ_RefDoc_ID", source.get_ID(),
				"AJ_CodRef", "2");
		MInvoiceLine line = invoiceLine(note, product, 1, 1000);
		line.setQty(BigDecimal.valueOf(3));
		line.saveEx();
	}
}
