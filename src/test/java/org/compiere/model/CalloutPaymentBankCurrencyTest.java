/*
 * Drives the payment window's callouts through GridTab to check the payment's currency. Amounts
 * taken from an order or invoice are converted into the bank account's currency, and with no
 * account into the currency the payment already had. A refused change returns a message and puts
 * back every field the callout had set. Each change first sets the value and then runs that
 * field's callouts, as the window does.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class CalloutPaymentBankCurrencyTest extends HostTestBase {
	/**
	 * This day lies inside the rate's validity range, so the conversions in the first test find
	 * the rate.
	 */
	private static final Timestamp DAY = Timestamp.valueOf("2026-05-11 00:00:00");

	/** Changes the field as a user does in the window: the value, then the field's callouts. */
	private static String change(GridTab tab, String column, Object value) {
		tab.setValue(column, value);
		return tab.processFieldChange(tab.getField(column));
	}

	private static BigDecimal amount(GridTab tab, String column) {
		return (BigDecimal) tab.getValue(column);
	}

	@Test
	void orderAmountsTakeTheBankAccountsCurrencyAndWithoutAccountTheCurrencyThePaymentHad() {
		int dollar = insert("C_Currency", "ISO_Code", "XBD", "StdPrecision", 2, "CostingPrecision", 4);
		int peso = insert("C_Currency", "ISO_Code", "XBP", "StdPrecision", 0, "CostingPrecision", 0);
		int spot = insert("C_ConversionType", "Value", "CPBC", "Name", "Spot CPBC");
		// One dollar is 950 pesos under the conversion type that is later set on the payment.
		insert("C_Conversion_Rate", "C_Currency_ID", dollar, "C_Currency_ID_To", peso, "C_ConversionType_ID", spot,
				"ValidFrom", Timestamp.valueOf("2026-05-01 00:00:00"), "ValidTo", Timestamp.valueOf("2026-05-31 00:00:00"),
				"MultiplyRate", BigDecimal.valueOf(950), "DivideRate", BigDecimal.ONE.divide(BigDecimal.valueOf(950), 12,
						java.math.RoundingMode.HALF_UP));
		// The account is in pesos with precision 0, so converted amounts round to whole units.
		int account = insert("C_BankAccount", "AD_Org_ID", ORG, "AccountNo", "CPBC-1", "C_Currency_ID", peso,
				"BankAccountType", "C");
		int partner = insert("C_BPartner", "Value", "CPBC", "Name", "Cliente CPBC");
		int order = insert("C_Order", "AD_Org_ID", ORG, "C_BPartner_ID", partner, "C_Currency_ID", dollar, "GrandTotal",
				new BigDecimal("100.50"), "IsSOTrx", true, "DocStatus", "CO");
		int second = insert("C_Order", "AD_Org_ID", ORG, "C_BPartner_ID", partner, "C_Currency_ID", dollar, "GrandTotal",
				new BigDecimal("10.25"), "IsSOTrx", true, "DocStatus", "CO");
		// A vendor invoice of 120 with 100 paid (a vendor invoice's allocation is negative): 20 open.
		int invoice = insert("C_Invoice", "AD_Org_ID", ORG, "C_BPartner_ID", partner, "C_Currency_ID", dollar, "GrandTotal",
				BigDecimal.valueOf(120), "IsSOTrx", false, "DocStatus", "CO", "DateInvoiced", DAY);
		insert("C_AllocationLine", "C_Invoice_ID", invoice, "Amount", BigDecimal.valueOf(-100), "C_AllocationHdr_ID",
				insert("C_AllocationHdr", "DateTrx", DAY, "C_Currency_ID", dollar, "DocStatus", "CO"));
		GridTab payment = openTab("C_Payment", 7);
		payment.dataNew(false);
		payment.setValue("AD_Org_ID", ORG);
		payment.setValue("DateTrx", DAY);
		payment.setValue("C_ConversionType_ID", spot);

		// Without an account nor an earlier currency, the order is refused and nothing it set stays.
		assertEquals("Selecciona primero una cuenta bancaria para definir la moneda del pago.",
				change(payment, "C_Order_ID", order));
		// After the refusal, the order and the partner it would have set are both empty again.
		assertNull(payment.getValue("C_Order_ID"));
		assertNull(payment.getValue("C_BPartner_ID"));

		assertEquals("", change(payment, "C_BankAccount_ID", account));
		assertEquals(peso, payment.getValue("C_Currency_ID"));
		assertEquals("", change(payment, "C_Order_ID", order));
		assertEquals(peso, payment.getValue("C_Currency_ID"));
		// 100.50 dollars times 950 gives 95475 pesos.
		assertEquals(0, amount(payment, "PayAmt").compareTo(BigDecimal.valueOf(95475)));
		assertEquals("", change(payment, "C_Invoice_ID", invoice));
		assertEquals(peso, payment.getValue("C_Currency_ID"));
		// Only the 20 left open is paid, and 20 times 950 is 19000; the last argument prints the
		// amount when the check fails.
		assertEquals(0, amount(payment, "PayAmt").compareTo(BigDecimal.valueOf(19000)), amount(payment, "PayAmt") + "");

		// Clearing the account keeps the peso currency the payment already had.
		assertEquals("", change(payment, "C_BankAccount_ID", null));
		assertEquals("", change(payment, "C_Order_ID", second));
		assertEquals(peso, payment.getValue("C_Currency_ID"));
		// 10.25 times 950 is 9737.5, which precision 0 rounds to 9738.
		assertEquals(0, amount(payment, "PayAmt").compareTo(BigDecimal.valueOf(9738)));
	}

	@Test
	void aMissingRateOrDateOrAnAccountOfAnotherClientRefusesTheChangeAndPutsEveryFieldBack() {
		int peso = insert("C_Currency", "ISO_Code", "XBQ", "StdPrecision", 0);
		int euro = insert("C_Currency", "ISO_Code", "XBE", "StdPrecision", 2);
		int account = insert("C_BankAccount", "AD_Org_ID", ORG, "AccountNo", "CPBC-2", "C_Currency_ID", peso,
				"BankAccountType", "C");
		int foreign = insert("C_BankAccount", "AD_Org_ID", ORG, "AccountNo", "CPBC-3", "C_Currency_ID", euro,
				"BankAccountType", "C");
		// Moving the account to client 0 puts it under a different client from the session's.
		DB.executeUpdateEx("UPDATE C_BankAccount SET AD_Client_ID=0 WHERE C_BankAccount_ID=?", new Object[] { foreign }, null);
		int partner = insert("C_BPartner", "Value", "CPBC-2", "Name", "Cliente CPBC-2");
		int order = insert("C_Order", "AD_Org_ID", ORG, "C_BPartner_ID", partner, "C_Currency_ID", euro, "GrandTotal",
				new BigDecimal("12.50"), "IsSOTrx", true, "DocStatus", "CO");
		GridTab payment = openTab("C_Payment", 8);
		payment.dataNew(false);
		payment.setValue("AD_Org_ID", ORG);
		payment.setValue("DateTrx", DAY);
		assertEquals("", change(payment, "C_BankAccount_ID", account));

		// No euro-to-peso rate exists, so converting the order is refused.
		assertEquals("Falta un tipo de cambio para expresar los importes en la moneda del pago.",
				change(payment, "C_Order_ID", order));
		payment.setValue("DateTrx", null);
		// Without a payment date no rate can be looked up, so the callout asks for the date first.
		assertEquals("Indica la fecha del pago antes de convertir los importes.", change(payment, "C_Order_ID", order));
		assertTrue(change(payment, "C_BankAccount_ID", foreign).contains("La cuenta bancaria no está disponible"));

		// After the three refusals, the account, currency, order, partner and a zero amount are
		// all as they were before the first one.
		assertEquals(account, payment.getValue("C_BankAccount_ID"));
		assertEquals(peso, payment.getValue("C_Currency_ID"));
		assertNull(payment.getValue("C_Order_ID"));
		assertNull(payment.getValue("C_BPartner_ID"));
		assertEquals(0, amount(payment, "PayAmt").signum());
	}
}
