/*
 * Tests collection follow-up for a partner's invoices. CollectionFollowUpQuery.load builds a page
 * of open invoices with balances, due dates and five counts, and CollectionFollowUpService saves
 * follow-ups on those invoices. Access depends on the connected role holding the follow-up form.
 * An inline edit carries the id and updated timestamp of the version it changes, and an edit based
 * on an outdated timestamp is refused.
 */
package org.telnolia.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class CollectionFollowUpServiceTest extends HostTestBase {
	/**
	 * grantForm takes this class name, grants the form to a role and returns the form id that
	 * queries and saves receive.
	 */
	private static final String FORM_CLASS = "org.telnolia.apps.form.WInvoiceBusinessFollowUp";

	/** A completed sales invoice of the partner, 30 days net, with part of it already allocated. */
	private static int invoice(int partner, int type, String documentNo, int total, int paid, String date) {
		// Every invoice is in CLP; the payment term's Value includes the document number, so each
		// invoice gets its own term row.
		int currency = currency("CLP", 0);
		int term = insert("C_PaymentTerm", "Value", "30D-" + documentNo, "Name", "30 días", "NetDays", 30);
		int invoice = insert("C_Invoice", "DocumentNo", documentNo, "C_BPartner_ID", partner, "C_DocType_ID", type,
				"IsSOTrx", true, "DocStatus", "CO", "Processed", true, "C_Currency_ID", currency, "C_PaymentTerm_ID", term,
				"GrandTotal", BigDecimal.valueOf(total), "DateInvoiced", Timestamp.valueOf(date + " 00:00:00"));
		// A paid amount becomes a completed allocation line with no discount or write-off, which
		// reduces the invoice's open balance.
		if (paid > 0)
			insert("C_AllocationLine", "C_AllocationHdr_ID", insert("C_AllocationHdr", "DocumentNo", "A-" + documentNo,
					"DocStatus", "CO", "C_Currency_ID", currency, "DateTrx", Timestamp.valueOf(date + " 00:00:00")),
					"C_Invoice_ID", invoice, "Amount", BigDecimal.valueOf(paid), "DiscountAmt", BigDecimal.ZERO,
					"WriteOffAmt", BigDecimal.ZERO);
		return invoice;
	}

	private static CollectionFollowUpQuery.Page page(int partner, int form) throws Exception {
		CollectionFollowUpQuery.Filter filter = new CollectionFollowUpQuery.Filter();
		filter.partnerId = partner;
		// A fixed today makes due-date results stable: COB-101, dated 2024-05-01 with 30 net days,
		// falls due on 2024-05-31, which is already past on 2024-06-10.
		filter.today = LocalDate.of(2024, 6, 10);
		return CollectionFollowUpQuery.load(filter, form, null);
	}

	@Test
	void loadsThePartnersOpenInvoicesSavesAFollowUpOnThemAndReadsItBack() throws Exception {
		int form = grantForm(FORM_CLASS, ROLE);
		int partner = insert("C_BPartner", "Value", "COB-1", "Name", "Cliente Moroso");
		int contact = insert("AD_User", "Name", "Ana Cobranza", "C_BPartner_ID", partner, "AJ_IsCollectionUser", true);
		int type = insert("C_DocType", "Name", "Factura de cliente COB", "DocBaseType", "ARI", "GL_Category_ID", 0);
		// 119000 minus 19000 paid leaves 100000, due 2024-05-31 and therefore overdue.
		int late = invoice(partner, type, "COB-101", 119000, 19000, "2024-05-01");
		// Unpaid at 59500 and due 2024-07-01, so it is open but not yet due.
		int current = invoice(partner, type, "COB-102", 59500, 0, "2024-06-01");
		// Fully paid, so it is neither pending nor on the page.
		invoice(partner, type, "COB-103", 10000, 10000, "2024-06-01");

		CollectionFollowUpQuery.Page before = page(partner, form);
		List<Integer> pending = CollectionFollowUpService.pendingInvoiceIds(partner, form, null);
		int saved = CollectionFollowUpService.save(pending, partner, contact, "02",
				Timestamp.valueOf("2024-06-14 10:00:00"), "Promete pagar el viernes", form, null);
		CollectionFollowUpQuery.Page after = page(partner, form);

		// Pending ids come in invoice order and leave out the fully paid invoice.
		assertEquals(List.of(late, current), pending);
		assertEquals(List.of(late, current), before.rows.stream().map(row -> row.invoiceId).toList());
		assertEquals("2|0|0|2|1", counts(before));
		// Balances are summed per currency code: 100000 plus 59500 is 159500.
		assertEquals(Map.of("CLP", new BigDecimal("159500")), before.balances);
		assertEquals("100000|2024-05-31 00:00:00.0", before.rows.get(0).balance + "|" + before.rows.get(0).due);
		assertEquals(2, saved);
		// After the save only the fourth count changes, from 2 to 0; the other four are unchanged.
		assertEquals("2|0|0|0|1", counts(after));
		// Each row now shows the saved contact code, the text, the next date, the contact's name
		// and a management count of 1.
		for (CollectionFollowUpQuery.Row row : after.rows)
			assertEquals("02|Promete pagar el viernes|2024-06-14 10:00:00.0|Ana Cobranza|1", row.contact + "|"
					+ row.observations + "|" + row.next + "|" + row.user + "|" + row.managementCount);
	}

	@Test
	void refusesARoleWithoutTheFormAndServesItOnceGranted() throws Exception {
		int form = grantForm(FORM_CLASS, ROLE);
		// A new role with no grant for the form; the user is given this role and the context is
		// switched to it.
		int role = insert("AD_Role", "Name", "Cobranza sin formulario", "UserLevel", " CO", "IsAccessAllOrgs", true,
				"IsManual", false, "PreferenceType", "C", "ConfirmQueryRecords", 0, "MaxQueryRecords", 0);
		DB.executeUpdateEx("INSERT INTO AD_User_Roles (AD_User_ID, AD_Role_ID, AD_Client_ID) VALUES (?,?,?)",
				new Object[] { USER, role, CLIENT }, null);
		int partner = insert("C_BPartner", "Value", "COB-2", "Name", "Cliente sin gestión");
		Env.setContext(Env.getCtx(), "#AD_Role_ID", role);

		SecurityException refused = assertThrows(SecurityException.class, () -> page(partner, form));

		assertEquals("El rol conectado no tiene permiso para esta operación de cobranza.", refused.getMessage());
		grantForm(FORM_CLASS, role);
		// Once the form is granted, the same call succeeds; the partner has no invoices, so the
		// total is 0.
		assertEquals(0, page(partner, form).total);
	}

	@Test
	void editsAnInlineFollowUpOnlyFromItsCurrentVersionAndKeepsTheInvoicesNextDate() throws Exception {
		int form = grantForm(FORM_CLASS, ROLE);
		int partner = insert("C_BPartner", "Value", "COB-3", "Name", "Cliente en gestión");
		int contact = insert("AD_User", "Name", "Luis Pagos", "C_BPartner_ID", partner, "AJ_IsCollectionUser", true);
		int type = insert("C_DocType", "Name", "Factura de cliente COB-3", "DocBaseType", "ARI", "GL_Category_ID", 0);
		int invoice = invoice(partner, type, "COB-301", 50000, 0, "2024-06-01");
		Timestamp day = Timestamp.valueOf("2024-06-11 00:00:00");
		CollectionFollowUpService.save(List.of(invoice), partner, contact, "02", Timestamp.valueOf("2024-06-20 09:00:00"),
				"Primera llamada", form, null);

		// Id 0 and a null timestamp create a new follow-up, and the result returns its id and
		// updated timestamp.
		CollectionFollowUpService.InlineSaveResult visit = CollectionFollowUpService.saveInlineEdit(invoice, partner,
				contact, "04", day, "Visita", 0, null, form, null);
		// Passing the visit's id and updated timestamp edits that same row, so mail.id equals
		// visit.id.
		CollectionFollowUpService.InlineSaveResult mail = CollectionFollowUpService.saveInlineEdit(invoice, partner,
				contact, "01", day, "Correo enviado", visit.id, visit.updated, form, null);
		// Reusing the visit's timestamp fails because the mail edit changed the row after that
		// timestamp was read.
		AdempiereUserError stale = assertThrows(AdempiereUserError.class, () -> CollectionFollowUpService.saveInlineEdit(
				invoice, partner, contact, "02", day, "Otra llamada", visit.id, visit.updated, form, null));

		assertEquals(visit.id, mail.id);
		assertEquals("La gestión cambió en otra operación; vuelva a cargarla.", stale.getMessage());
		// The row holds the mail edit's contact code and text. next_followup_at keeps the
		// 2024-06-20 value from the first save, not the 2024-06-11 day passed to both inline
		// edits.
		assertEquals("01|Correo enviado|2024-06-20 09:00:00", DB.getSQLValueString(null, "SELECT contact_type||'|'||"
				+ "observations||'|'||next_followup_at FROM AJC_BusinessFollowUp WHERE AJC_BusinessFollowUp_ID=?", visit.id));
	}

	/**
	 * Joins the five page counts with bars so that a single string comparison checks them all.
	 */
	private static String counts(CollectionFollowUpQuery.Page page) {
		return page.counts[0] + "|" + page.counts[1] + "|" + page.counts[2] + "|" + page.counts[3] + "|" + page.counts[4];
	}
}
