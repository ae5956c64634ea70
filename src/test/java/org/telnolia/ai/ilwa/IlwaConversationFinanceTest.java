/*
 * Checks the assistant's finance queries on sales invoices: the latest invoice with its
 * provenance, net invoicing per currency over a date range, the partner of a document, and a
 * document's amount in UF. The UF comes either from a configured rate or from a published
 * indicator. Setup grants the invoice, business partner, document type and currency windows. It
 * also finds or makes the currencies, a conversion type and two document types. A rate conflict
 * and a table that holds no documents must be refused.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnolia.ai.AssistantFixtures.row;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Properties;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantFixtures;
import org.telnolia.test.HostTestBase;

import httpsstandin.HttpsStandin;
import centralbank.CentralBankIndicators;

class IlwaConversationFinanceTest extends HostTestBase {
	/**
	 * Two consecutive days. RATED gets a configured UF rate; PUBLIC has none, so its value must
	 * come from the published indicators.
	 */
	private static final LocalDate RATED = LocalDate.of(2024, 5, 6), PUBLIC = LocalDate.of(2024, 5, 7);
	private Properties ctx;
	private int clp, cuf, usd, spot, invoiceType, creditType;

	@BeforeEach
	void documentsAndCurrencies() {
		AssistantFixtures.window(AssistantFixtures.INVOICE_CUSTOMER, "Invoice (Customer)", true, ROLE, "C_Invoice",
				"C_InvoiceLine");
		AssistantFixtures.window(AssistantFixtures.BUSINESS_PARTNER, "Business Partner", true, ROLE, "C_BPartner",
				"C_BPartner_Location");
		AssistantFixtures.window(135, "Document Type", true, ROLE, "C_DocType");
		AssistantFixtures.window(115, "Currency", true, ROLE, "C_Currency", "C_Conversion_Rate");
		ctx = Env.getCtx();
		clp = currency("CLP", 0);
		cuf = currency("CUF", 2);
		usd = currency("USD", 2);
		spot = id("C_ConversionType", "Value", "FIN-S", "Name", "Spot finanzas");
		invoiceType = id("C_DocType", "Name", "Factura FIN", "DocBaseType", "ARI");
		creditType = id("C_DocType", "Name", "Nota de crédito FIN", "DocBaseType", "ARC");
	}

	/** The row of the table with the given column value, inserted the first time. */
	private static int id(String table, String column, String value, Object... more) {
		// Reuses the first row whose column has the value. Only when none exists is a row
		// inserted, with the column, the value and the extra pairs.
		int id = DB.getSQLValue(null, "SELECT " + table + "_ID FROM " + table + " WHERE " + column + "=?", value);
		if (id > 0)
			return id;
		Object[] values = new Object[more.length + 2];
		values[0] = column;
		values[1] = value;
		System.arraycopy(more, 0, values, 2, more.length);
		return insert(table, values);
	}

	private int invoice(String documentNo, int type, int partner, int currency, String status, LocalDate date,
			String total) {
		return insert("C_Invoice", "DocumentNo", documentNo, "C_DocType_ID", type, "C_BPartner_ID", partner,
				"C_Currency_ID", currency, "C_ConversionType_ID", spot, "IsSOTrx", true, "DocStatus", status,
				"DateInvoiced", Timestamp.valueOf(date.atStartOfDay()), "GrandTotal", new BigDecimal(total),
				"TotalLines", new BigDecimal(total));
	}

	/**
	 * A rate from CUF to CLP valid for that single day. DivideRate is 1 / rate at 12 decimals,
	 * rounded HALF_UP.
	 */
	private void ufRate(LocalDate day, String rate) {
		insert("C_Conversion_Rate", "C_Currency_ID", cuf, "C_Currency_ID_To", clp, "C_ConversionType_ID", spot,
				"ValidFrom", Timestamp.valueOf(day.atStartOfDay()), "ValidTo", Timestamp.valueOf(day.atStartOfDay()),
				"MultiplyRate", new BigDecimal(rate), "DivideRate", BigDecimal.ONE.divide(new BigDecimal(rate), 12,
						RoundingMode.HALF_UP));
	}

	@Test
	void latestInvoiceInvoicingPerCurrencyPartnerOfADocumentAndADocumentInUf() throws Exception {
		int partner = insert("C_BPartner", "Value", "FIN-CLI", "Name", "Comercial Andes");
		LocalDate first = LocalDate.of(2098, 5, 1), last = LocalDate.of(2098, 5, 31);
		// Within the month there are three documents to count. A completed invoice of 1000000 CLP
		// falls on the first day. A completed credit note of 250000 CLP falls on the last. A
		// closed USD invoice is 120.50. The draft and the invoice of the day after the range must
		// be left out.
		invoice("FIN-1", invoiceType, partner, clp, "CO", first, "1000000");
		invoice("FIN-2", creditType, partner, clp, "CO", last, "250000");
		invoice("FIN-3", invoiceType, partner, usd, "CL", last, "120.50");
		invoice("FIN-4", invoiceType, partner, clp, "DR", last, "999");
		invoice("FIN-5", invoiceType, partner, clp, "CO", last.plusDays(1), "777");
		// Dated in the year after the others, so it is the latest sales invoice.
		int latest = invoice("FIN-6", invoiceType, partner, clp, "CO", LocalDate.of(2099, 1, 2), "1000000");

		IlwaConversationFinance.SalesInvoiceFact fact = IlwaConversationFinance.latestSalesInvoice(ctx);
		assertEquals("FIN-6|Comercial Andes|CLP|2099-01-02|1000000", fact.documentNo + "|" + fact.partner + "|"
				+ fact.currency + "|" + fact.invoiceDate + "|" + fact.grandTotal.stripTrailingZeros().toPlainString());
		assertTrue(fact.provenance().contains("C_Invoice_ID=" + latest));

		List<IlwaConversationFinance.InvoiceAmount> amounts = IlwaConversationFinance.invoicing(ctx, partner, first, last);
		// CLP nets 1000000 - 250000 = 750000, because the credit note subtracts. USD keeps 120.50
		// from the closed invoice. The list holds CLP first.
		assertEquals("CLP=750000 USD=120.5", amounts.get(0).currency + "=" + amounts.get(0).netAmount.stripTrailingZeros()
				.toPlainString() + " " + amounts.get(1).currency + "=" + amounts.get(1).netAmount.stripTrailingZeros()
						.toPlainString());
		assertEquals(partner, IlwaConversationFinance.partnerFromDocument(ctx, "C_Invoice", latest));

		ufRate(RATED, "39000");
		IlwaConversationFinance.DocumentUf rated = IlwaConversationFinance.documentInUf(ctx, "C_Invoice", latest, RATED);
		// With the configured rate of 39000, the 1000000 CLP invoice comes to 1000000 / 39000 =
		// 25.64102564 UF at eight decimals.
		assertEquals("tasa configurada en Eureka 25.64102564", rated.ufSource + " " + rated.ufAmount.toPlainString());
		// Serves the indicators from the JSON file on a local port, and route sends requests for
		// mindicador.cl there.
		CentralBankIndicators sources = new CentralBankIndicators(0, Path.of("stubs/central-bank-indicators/indicadores.json"));
		try {
			HttpsStandin.route("mindicador.cl", sources.port());
			IlwaConversationFinance.DocumentUf published = IlwaConversationFinance.documentInUf(ctx, "C_Invoice", latest,
					PUBLIC);
			// No rate is configured on this day, so the published UF of 37178.12 is used: 1000000
			// / 37178.12 gives 26.89754081.
			assertEquals("mindicador.cl 37178.12 26.89754081", published.ufSource + " " + published.ufClp.toPlainString()
					+ " " + published.ufAmount.toPlainString());
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			sources.stop();
		}
	}

	@Test
	void twoDifferentConfiguredRatesOnOneDayBlockTheConversionAndANonDocumentIsRefused() {
		int partner = insert("C_BPartner", "Value", "FIN-CONF", "Name", "Tasas en conflicto");
		int document = invoice("FIN-7", invoiceType, partner, clp, "CO", RATED, "500000");
		LocalDate day = LocalDate.of(2026, 3, 20);
		// Two different rates on the same day, so the conversion must not choose between them.
		ufRate(day, "39100");
		ufRate(day, "39200");
		IllegalStateException conflict = assertThrows(IllegalStateException.class,
				() -> IlwaConversationFinance.documentInUf(ctx, "C_Invoice", document, day));
		assertTrue(conflict.getMessage().contains("más de una tasa distinta"), conflict.getMessage());
		// C_BPartner is not a document table, so asking it for a partner is refused.
		assertThrows(IllegalArgumentException.class,
				() -> IlwaConversationFinance.partnerFromDocument(ctx, "C_BPartner", partner));
	}
}
