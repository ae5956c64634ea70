/*
 * Checks the rules enforced when saving lines of a collection payment selection, which is one
 * whose document type is flagged IsSOTrx. A customer invoice line saves, while a vendor invoice, a
 * cash line and a schedule belonging to another invoice are each refused with their own message.
 * Once a line exists, switching the selection to a payment document type is refused, and the
 * stored type stays unchanged.
 */
package org.telnolia.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MPaySelection;
import org.compiere.model.MPaySelectionLine;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class PaySelectionTypeValidatorTest extends HostTestBase {
	/**
	 * Static, and assigned at the start of the test before invoice and line read it; both helpers
	 * use it for every row they create.
	 */
	private static int partner;

	private static int invoice(boolean sales) {
		// Invoices are drafts, and the DocumentNo depends only on the flag, so repeated calls with
		// the same flag create rows with the same number.
		return insert("C_Invoice", "DocumentNo", "NOM-" + sales, "C_BPartner_ID", partner, "IsSOTrx", sales, "DocStatus", "DR");
	}

	private static String refusal(MPaySelectionLine line) {
		// Returns the message of the exception that saveEx must throw; the assertion fails if the
		// save succeeds.
		return assertThrows(AdempiereException.class, line::saveEx).getMessage();
	}

	private static MPaySelectionLine line(MPaySelection selection, int line, Object... columnsAndValues) {
		MPaySelectionLine selected = new MPaySelectionLine(Env.getCtx(), 0, null);
		selected.setC_PaySelection_ID(selection.get_ID());
		selected.setLine(line);
		selected.setC_BPartner_ID(partner);
		selected.setPayAmt(BigDecimal.TEN);
		selected.setOpenAmt(BigDecimal.TEN);
		// Pairs are read as a column name followed by its value; an odd-length array would fail at
		// the last index.
		for (int i = 0; i < columnsAndValues.length; i += 2)
			selected.set_ValueOfColumn((String) columnsAndValues[i], columnsAndValues[i + 1]);
		return selected;
	}

	@Test
	void aCollectionTakesOnlyCustomerInvoicesOfItsOwnSchedulesAndKeepsItsDocTypeWhileItHasThem() {
		partner = insert("C_BPartner", "Value", "NOM-1", "Name", "Cliente nómina");
		int collection = insert("C_DocType", "Name", "Nómina de cobro", "DocBaseType", "APS", "IsSOTrx", true);
		int payment = insert("C_DocType", "Name", "Nómina de pago", "DocBaseType", "APS", "IsSOTrx", false);
		MPaySelection selection = new MPaySelection(Env.getCtx(), 0, null);
		selection.setName("Cobranza semana");
		selection.setC_DocType_ID(collection);
		selection.setC_BankAccount_ID(insert("C_BankAccount", "AccountNo", "NOM-1", "C_Currency_ID", 100));
		selection.setC_Currency_ID(100);
		selection.setPayDate(TimeUtil.getDay(System.currentTimeMillis()));
		selection.saveEx();

		int customerInvoice = invoice(true);
		line(selection, 10, "C_Invoice_ID", customerInvoice, "IsSOTrx", true).saveEx();
		assertTrue(refusal(line(selection, 20, "C_Invoice_ID", invoice(false))).contains(
				"La factura no corresponde al tipo de documento de la nómina."));
		assertTrue(refusal(line(selection, 30, "C_Cash_ID", insert("C_Cash", "Name", "Caja NOM"))).contains(
				"Una nómina de ingresos no puede contener líneas de caja."));
		// The schedule belongs to a new customer invoice, so the only thing wrong with the line is
		// that the schedule's invoice differs from the line's invoice.
		int otherSchedule = insert("C_InvoicePaySchedule", "C_Invoice_ID", invoice(true), "DueAmt", BigDecimal.TEN);
		assertTrue(refusal(line(selection, 40, "C_Invoice_ID", customerInvoice, "C_InvoicePaySchedule_ID", otherSchedule))
				.contains("La cuota seleccionada no pertenece a la factura de la línea."));

		selection.setC_DocType_ID(payment);
		String refusal = assertThrows(AdempiereException.class, selection::saveEx).getMessage();
		assertTrue(refusal.contains("El tipo de documento es incompatible con las líneas existentes de la nómina."), refusal);
		// Reloading by ID shows that the failed save left the stored document type at the
		// collection type.
		assertEquals(collection, new MPaySelection(Env.getCtx(), selection.get_ID(), null).getC_DocType_ID());
	}
}
