/*
 * Builds a one-line payment selection against a completed vendor invoice and checks when
 * PaySelectionInvoiceService.validateForPayment accepts or refuses it. One service object is
 * reused while the line's pay amount and then the invoice's partner change in the database, and
 * each call is expected to reflect the current rows. The expected sequence is a refusal for paying
 * more than the invoice owes, then acceptance, then a refusal for a partner mismatch.
 */
package org.telnolia.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.compiere.model.MPaySelection;
import org.compiere.model.MPaySelectionLine;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class PaySelectionInvoiceServiceTest extends HostTestBase {

	@Test
	void aSelectionIsPaidOnlyForOpenCompletedInvoicesOfItsPartnerUpToWhatTheyOwe() throws Exception {
		int partner = insert("C_BPartner", "Value", "PSI-1", "Name", "Proveedor PSI");
		int currency = currency("XTS", 0);
		int invoice = insert("C_Invoice", "DocumentNo", "PSI-F1", "C_BPartner_ID", partner, "IsSOTrx", false, "DocStatus", "CO",
				"C_Currency_ID", currency, "GrandTotal", BigDecimal.valueOf(1000), "C_DocType_ID",
				insert("C_DocType", "Name", "Factura de proveedor PSI", "DocBaseType", "API"));
		MPaySelection selection = new MPaySelection(Env.getCtx(), 0, null);
		selection.setName("Pagos PSI");
		selection.setC_DocType_ID(insert("C_DocType", "Name", "Nómina de pago PSI", "DocBaseType", "APS"));
		selection.setC_BankAccount_ID(insert("C_BankAccount", "AccountNo", "PSI-1", "C_Currency_ID", currency));
		selection.setC_Currency_ID(currency);
		selection.setPayDate(TimeUtil.getDay(System.currentTimeMillis()));
		// The selection's partner is written by column name through set_ValueOfColumn, and it is
		// the partner that the last refusal compares the invoice against.
		selection.set_ValueOfColumn("C_BPartner_ID", partner);
		selection.saveEx();
		MPaySelectionLine line = new MPaySelectionLine(Env.getCtx(), 0, null);
		line.setC_PaySelection_ID(selection.get_ID());
		line.setLine(10);
		line.setC_BPartner_ID(partner);
		line.set_ValueOfColumn("C_Invoice_ID", invoice);
		// The line was selected when the invoice still owed 1200.
		line.setOpenAmt(BigDecimal.valueOf(1200));
		line.setPayAmt(BigDecimal.valueOf(1200));
		line.saveEx();

		PaySelectionInvoiceService service = new PaySelectionInvoiceService(Env.getCtx(), selection.get_ID(), 0);
		// GrandTotal is 1000 while the line pays 1200, so validation throws, and the message names
		// the invoice's DocumentNo with its 1000 balance.
		String refusal = assertThrows(AdempiereUserError.class, () -> service.validateForPayment(null)).getMessage();
		assertTrue(refusal.contains("el monto supera el saldo abierto de la factura PSI-F1 (1000)"), refusal);
		line.setPayAmt(BigDecimal.valueOf(1000));
		line.saveEx();
		// At 1000 the pay amount equals the balance, so an equal amount passes and the call
		// returns the same selection.
		assertEquals(selection.get_ID(), service.validateForPayment(null).get_ID());

		// The partner is changed with plain SQL, so no model validation runs. The amounts still
		// fit, which leaves the partner check as the only one that can fail.
		DB.executeUpdateEx("UPDATE C_Invoice SET C_BPartner_ID=? WHERE C_Invoice_ID=?",
				new Object[] { insert("C_BPartner", "Value", "PSI-2", "Name", "Otro"), invoice }, null);
		refusal = assertThrows(AdempiereUserError.class, () -> service.validateForPayment(null)).getMessage();
		assertTrue(refusal.contains("la factura no es del socio de negocio de la nómina"), refusal);
	}
}
