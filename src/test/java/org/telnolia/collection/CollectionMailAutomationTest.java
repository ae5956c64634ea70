/*
 * Checks the daily collection mail run end to end. It seeds a mail configuration, four customers
 * with different contacts and completed sales invoices, then runs the native scheduler twice. The
 * first run must mail each customer whose invoice is past its 30-day term and record one follow-up
 * per mailed invoice. The second run must add neither mail nor follow-ups. A second test starts
 * the same process without its scheduler and expects a refusal.
 */
package org.telnolia.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.google.GmailTestBase;

class CollectionMailAutomationTest extends GmailTestBase {

	@Test
	void theDailyRunMailsEachCustomersOverdueInvoicesOnceAndRecordsTheFollowUps() throws Exception {
		connectSupport();
		deliverLive(CLIENT);
		grantForm("org.telnolia.apps.form.WInvoiceBusinessFollowUp", ROLE);
		// ON CONFLICT keeps any configuration the client already has, so the insert can repeat on
		// a reused database.
		DB.executeUpdateEx("INSERT INTO AJC_CollectionMailConfig (AJC_CollectionMailConfig_ID, AD_Client_ID, AD_User_ID) VALUES"
				+ " (nextval('ajc_collectionmailconfig_seq'), ?, ?) ON CONFLICT (AD_Client_ID) DO NOTHING", new Object[] { CLIENT, USER }, null);
		int type = insert("C_DocType", "Name", "Factura de cliente CMA", "DocBaseType", "ARI", "GL_Category_ID", 0);
		int andes = partner("CMA-1", "Ferretería Los Andes", "marta@losandes.example");
		int sur = partner("CMA-2", "Comercial Sur", "pedro@sur.example", "rosa@sur.example");
		int mute = partner("CMA-3", "Distribuidora Sin Correo", "");
		int early = partner("CMA-4", "Almacén Al Día", "caja@aldia.example");
		List<Integer> overdue = List.of(invoice(andes, type, "CMA-101", "2024-01-10"), invoice(andes, type, "CMA-102", "2024-02-01"),
				invoice(sur, type, "CMA-201", "2024-03-01"));
		// This customer's only contact has no e-mail, so the invoice is overdue but cannot be
		// mailed and must get no follow-up.
		int unmailed = invoice(mute, type, "CMA-301", "2024-03-01");
		// Dated today with 30 days net, this invoice is not yet due, so its customer must receive
		// nothing.
		invoice(early, type, "CMA-401", LocalDate.now().toString());
		int scheduler = scheduler("CollectionMailAutomation");

		ProcessInfo run = runScheduler(scheduler);

		assertFalse(run.isError(), run.getSummary());
		assertTrue(run.getSummary().startsWith("Cobranza por correo: "), run.getSummary());
		MimeMessage andesMail = mailTo("marta@losandes.example").get(0);
		assertEquals("Facturas vencidas de Ferretería Los Andes", andesMail.getSubject());
		String body = (String) ((Multipart) andesMail.getContent()).getBodyPart(0).getContent();
		// Each invoice's 100000 pesos must appear as CLP 100.000, with dots between thousands and
		// no decimals.
		assertTrue(body.contains("CMA-101") && body.contains("CMA-102") && body.contains("CLP 100.000"), body);
		// Both contacts of the second customer share one message, with their addresses in the TO
		// header in the order they were created.
		assertEquals("[pedro@sur.example, rosa@sur.example]", java.util.Arrays.stream(mailTo("pedro@sur.example").get(0)
				.getRecipients(Message.RecipientType.TO)).map(a -> ((InternetAddress) a).getAddress()).toList().toString());
		assertEquals(0, mailTo("caja@aldia.example").size());
		assertEquals(3, followUps(overdue));
		assertEquals(0, followUps(List.of(unmailed)));

		// A second run must find every overdue invoice already followed up, so both counts stay
		// unchanged.
		assertFalse(runScheduler(scheduler).isError());

		assertEquals(1, mailTo("marta@losandes.example").size());
		assertEquals(3, followUps(overdue));
	}

	@Test
	void aRunOutsideItsScheduleIsRefused() {
		ProcessInfo run = runProcess("CollectionMailAutomation");

		assertTrue(run.isError());
		assertTrue(run.getSummary().contains("contexto completo del scheduler nativo"), run.getSummary());
	}

	/** A customer with one collection contact per address (a blank address: a contact without e-mail). */
	private static int partner(String value, String name, String... emails) {
		// Each address becomes a separate collection contact; an empty string stores a null EMail.
		int partner = insert("C_BPartner", "Value", value, "Name", name);
		for (String email : emails)
			insert("AD_User", "Name", "Contacto " + value, "C_BPartner_ID", partner, "AJ_IsCollectionUser", true, "EMail",
					email.isEmpty() ? null : email);
		return partner;
	}

	/** A completed sales invoice of 100.000 pesos, 30 days net. */
	private static int invoice(int partner, int type, String documentNo, String date) {
		// Each invoice gets its own payment term, whose Value is keyed by the document number.
		int term = insert("C_PaymentTerm", "Value", "30D-" + documentNo, "Name", "30 días", "NetDays", 30);
		return insert("C_Invoice", "DocumentNo", documentNo, "C_BPartner_ID", partner, "C_DocType_ID", type, "IsSOTrx", true,
				"DocStatus", "CO", "Processed", true, "C_Currency_ID", currency("CLP", 0), "C_PaymentTerm_ID", term,
				"GrandTotal", BigDecimal.valueOf(100000), "DateInvoiced", Timestamp.valueOf(date + " 00:00:00"));
	}

	private static List<MimeMessage> mailTo(String address) throws Exception {
		List<MimeMessage> found = new java.util.ArrayList<>();
		// Matches a substring of the comma-joined To header, so a message to several addresses is
		// found by any of them.
		for (MimeMessage message : gmail.messages(SUPPORT, "SENT"))
			if (String.valueOf(message.getHeader("To", ", ")).contains(address))
				found.add(message);
		return found;
	}

	private static int followUps(List<Integer> invoices) {
		// Builds one placeholder per ID, so three IDs give IN (?,?,?); callers pass at least one
		// ID.
		return DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AJC_BusinessFollowUp WHERE contact_type='01' AND C_Invoice_ID IN ("
				+ String.join(",", java.util.Collections.nCopies(invoices.size(), "?")) + ")", invoices.toArray());
	}
}
