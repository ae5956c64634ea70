/*
 * A cash book may have only one open cash journal at a time, and the message names the open one.
 * Completing a journal writes its ending balance to the cash book. The next journal starts from
 * that balance.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MCash;
import org.compiere.model.MCashBook;
import org.compiere.model.MCashLine;
import org.compiere.process.DocAction;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;

class ModelUpdateCashBookOnCashCompleteTest extends DocumentTestBase {

	@Test
	void aBookHasOneOpenCashAndItsCompletionLeavesTheEndingBalanceForTheNext() {
		// The cash journal document type is created before any journal is saved.
		docType("Caja", "CMC", false);
		MCashBook book = new MCashBook(Env.getCtx(), insert("C_CashBook", "Name", "Caja chica", "C_Currency_ID", CLP), null);
		MCash first = new MCash(book, TODAY);
		first.setName("Semana 1");
		first.saveEx();
		MCash second = new MCash(book, TODAY);
		second.setName("Semana 2");
		// The first journal is still open, so the second is refused, and the message names "Semana
		// 1".
		String refusal = assertThrows(AdempiereException.class, second::saveEx).getMessage();
		assertTrue(refusal.contains("Ya existe una caja en estado") && refusal.contains("Nombre=Semana 1"), refusal);

		MCashLine expense = new MCashLine(first);
		expense.setCashType(MCashLine.CASHTYPE_Charge);
		expense.setC_Charge_ID(insert("C_Charge", "Name", "Movilización"));
		expense.setAmount(BigDecimal.valueOf(-1500));
		expense.saveEx();
		first = new MCash(Env.getCtx(), first.get_ID(), null);
		assertTrue(first.processIt(DocAction.ACTION_Complete), first.getProcessMsg());
		first.saveEx();
		// The book's ending balance becomes the charge of -1500, taken from a journal that started
		// from 0.
		assertEquals(0, BigDecimal.valueOf(-1500).compareTo(DB.getSQLValueBD(null,
				"SELECT EndingBalance FROM C_CashBook WHERE C_CashBook_ID=?", book.get_ID())));

		// The same unsaved second journal now saves because the first is completed, and it takes
		// -1500 from the book as its beginning balance.
		second.saveEx();
		assertEquals(0, BigDecimal.valueOf(-1500).compareTo(second.getBeginningBalance()));
	}
}
