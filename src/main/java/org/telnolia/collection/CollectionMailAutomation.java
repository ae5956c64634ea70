/*
 * Sends each configured company's overdue-invoice mails and records a follow-up for each mail
 * sent. execute holds the run lock, then for each active configuration switches the shared context
 * to that company, its user and a qualifying role, and calls mailClient. It restores the previous
 * context afterwards. mailClient pages through the collection follow-up query, groups eligible
 * rows by customer, and for each customer builds a mail with mail, sends it, and records
 * follow-ups in a transaction of its own. The int array totals passes through all these calls and
 * counts mails sent, follow-ups recorded and failures.
 */
package org.telnolia.collection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.telnolia.email.EurekaMailRequest;
import org.telnolia.email.EurekaMailResult;
import org.telnolia.email.EurekaMailService;

/**
 * Daily collection mails. For each company with an active AJC_CollectionMailConfig, the run works as
 * the configured collection user, with that user's role that holds the collection follow-up form:
 * each customer with overdue invoices gets one mail, to its collection contacts with an e-mail,
 * listing the invoices whose latest follow-up is older than the configured interval and that carry no
 * later commitment date; once Gmail confirms the mail, an e-mail follow-up is recorded on each of them.
 */
public final class CollectionMailAutomation {
	private static final CLogger LOG = CLogger.getCLogger(CollectionMailAutomation.class);
	/**
	 * The form found by this class name is used both to choose the run's role and as the form
	 * argument of the follow-up query and the follow-up recording.
	 */
	private static final String FORM_CLASS = "org.telnolia.apps.form.WInvoiceBusinessFollowUp";
	/**
	 * Today and the quiet cutoff are computed in this zone, whatever the server's default zone is.
	 */
	private static final ZoneId ZONE = ZoneId.of("America/Santiago");
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

	private CollectionMailAutomation() {
	}

	/** The scheduled run; refused outside its System schedule or while another run holds it. */
	public static String execute(Properties ctx) {
		SystemAutomationSchedule.requireScheduled(ctx, SystemAutomationSchedule.COLLECTION);
		// A null guard means another run holds the lock. The try-with-resources closes the guard
		// when the run ends, even when an exception is thrown.
		try (SystemAutomationSchedule.Guard guard = SystemAutomationSchedule.tryLock(SystemAutomationSchedule.COLLECTION)) {
			if (guard == null)
				throw new AdempiereException("La automatización de cobranza ya está siendo ejecutada.");
			// Read once for all companies. When no active form has this class, the role query
			// below finds no row, and each company is counted as failed.
			int formId = DB.getSQLValueEx(null, "SELECT AD_Form_ID FROM adempiere.AD_Form WHERE Classname=? "
				+ "AND IsActive='Y'", FORM_CLASS);
			// Index 0 counts mails sent, index 1 follow-ups recorded, and index 2 failures.
			int[] totals = new int[3];
			for (int[] config : configurations()) {
				// These context values are overwritten for each company and put back in finally,
				// so a failing company leaves the caller's context as it found it.
				String[] saved = { "#AD_Client_ID", "#AD_Org_ID", "#AD_User_ID", "#AD_Role_ID" };
				String[] previous = new String[saved.length];
				for (int i = 0; i < saved.length; i++)
					previous[i] = Env.getContext(ctx, saved[i]);
				try {
					// Of the user's active roles in the company with active read-write access to
					// the form, the one with the lowest AD_Role_ID is taken.
					int role = DB.getSQLValueEx(null, "SELECT ur.AD_Role_ID FROM adempiere.AD_User_Roles ur "
						+ "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y' "
						+ "JOIN adempiere.AD_Form_Access fa ON fa.AD_Role_ID=ur.AD_Role_ID AND fa.AD_Form_ID=? "
						+ "AND fa.IsActive='Y' AND fa.IsReadWrite='Y' WHERE ur.AD_User_ID=? AND ur.AD_Client_ID=? "
						+ "AND ur.IsActive='Y' ORDER BY ur.AD_Role_ID LIMIT 1", formId, config[1], config[0]);
					// A negative value means no qualifying role was found.
					if (role < 0)
						throw new AdempiereException("El usuario de cobranza no tiene un rol con el seguimiento de cobranza.");
					Env.setContext(ctx, "#AD_Client_ID", config[0]);
					// The run works in organization 0 of the company.
					Env.setContext(ctx, "#AD_Org_ID", 0);
					Env.setContext(ctx, "#AD_User_ID", config[1]);
					Env.setContext(ctx, "#AD_Role_ID", role);
					mailClient(config[0], config[1], config[2], formId, totals);
				} catch (Exception failure) {
					// Any exception counts as a single failure, and the loop then continues with
					// the next company.
					totals[2]++;
					LOG.log(Level.WARNING, "Cobranza por correo de la compañía " + config[0], failure);
				} finally {
					for (int i = 0; i < saved.length; i++)
						Env.setContext(ctx, saved[i], previous[i]);
				}
			}
			return "Cobranza por correo: " + totals[0] + " correos enviados, " + totals[1] + " gestiones registradas, "
				+ totals[2] + " fallidos.";
		}
	}

	/** Client, user and interval days of each active configuration. */
	private static List<int[]> configurations() {
		List<int[]> configs = new ArrayList<>();
		// Ordered by client, so companies run in ascending AD_Client_ID order.
		try (PreparedStatement ps = DB.prepareStatement("SELECT AD_Client_ID,AD_User_ID,IntervalDays "
			+ "FROM adempiere.AJC_CollectionMailConfig WHERE IsActive='Y' ORDER BY AD_Client_ID", null);
			ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				configs.add(new int[] { rs.getInt(1), rs.getInt(2), rs.getInt(3) });
		} catch (SQLException exception) {
			throw new AdempiereException("No fue posible leer la configuración de cobranza por correo.", exception);
		}
		return configs;
	}

	/** Mails the company's customers; a mail that Gmail does not confirm ends the company's run. */
	private static void mailClient(int clientId, int userId, int intervalDays, int formId, int[] totals) throws Exception {
		LocalDate today = LocalDate.now(ZONE);
		// An interval below 1 is treated as 1. With an interval of 7 and today the 10th, the
		// cutoff is the start of the 3rd.
		Timestamp quiet = Timestamp.valueOf(today.minusDays(Math.max(1, intervalDays)).atStartOfDay());
		Map<Integer, List<CollectionFollowUpQuery.Row>> partners = new LinkedHashMap<>();
		CollectionFollowUpQuery.Filter filter = new CollectionFollowUpQuery.Filter();
		filter.card = 4;
		filter.sort = "partner";
		filter.today = today;
		// Pages are requested until one comes back empty or the rows read reach the reported
		// total, and filter.page moves forward after each page.
		for (int count = 0;; filter.page++) {
			CollectionFollowUpQuery.Page page = CollectionFollowUpQuery.load(filter, formId, null);
			// A row qualifies when its next date is empty or not after today, and its latest
			// follow-up is empty or older than the cutoff.
			for (CollectionFollowUpQuery.Row row : page.rows)
				if ((row.next == null || !row.next.toLocalDateTime().toLocalDate().isAfter(today))
						&& (row.created == null || row.created.before(quiet)))
					partners.computeIfAbsent(row.partnerId, p -> new ArrayList<>()).add(row);
			count += page.rows.size();
			if (page.rows.isEmpty() || count >= page.total)
				break;
		}
		EurekaMailService service = new EurekaMailService();
		for (List<CollectionFollowUpQuery.Row> invoices : partners.values()) {
			Mail customer = mail(clientId, userId, invoices);
			// A customer with no collection contact is skipped and not counted as a failure.
			if (customer == null)
				continue;
			EurekaMailResult result = service.send(customer.request);
			// The first unsent mail ends this company's run, so the remaining customers get no
			// mail. Follow-ups recorded for earlier customers stay committed.
			if (!result.isSent()) {
				totals[2]++;
				LOG.warning("Correo de cobranza no enviado a " + invoices.get(0).partner + ": " + result.detail);
				return;
			}
			totals[0]++;
			List<Integer> ids = new ArrayList<>();
			invoices.forEach(row -> ids.add(row.invoiceId));
			// Each customer gets a separate transaction, so a recording failure rolls back only
			// that customer's follow-ups, while the mail has already gone out.
			Trx trx = Trx.get(Trx.createTrxName("CollectionMail"), true);
			try {
				// Adds the number reported as recorded. Each follow-up is dated at the start of
				// today in the configured zone.
				totals[1] += CollectionFollowUpService.recordConfirmedEmailInTransaction(ids, invoices.get(0).partnerId,
					customer.contact, Timestamp.valueOf(today.atStartOfDay()),
					"Correo automático de cobranza enviado a " + String.join(", ", customer.request.to), formId, null,
					trx.getTrxName());
				trx.commit(true);
			} catch (Exception failure) {
				trx.rollback();
				totals[2]++;
				LOG.log(Level.WARNING, "Gestión de cobranza no registrada para " + invoices.get(0).partner, failure);
			} finally {
				trx.close();
			}
		}
	}

	/** A customer's mail and the contact recorded on its follow-up (the first one it goes to). */
	private record Mail(EurekaMailRequest request, int contact) {
	}

	/** The mail of one customer to its active collection contacts with an e-mail; null when it has none. */
	private static Mail mail(int clientId, int userId, List<CollectionFollowUpQuery.Row> invoices)
		throws SQLException {
		// All rows in the list share one partner because of the grouping in mailClient, so the
		// first row supplies the customer's name and id.
		CollectionFollowUpQuery.Row first = invoices.get(0);
		EurekaMailRequest request = new EurekaMailRequest();
		// 0 means no contact was found. The lowest AD_User_ID becomes the contact recorded on the
		// follow-up.
		int contact = 0;
		try (PreparedStatement ps = DB.prepareStatement("SELECT AD_User_ID,Name,EMail FROM adempiere.AD_User "
			+ "WHERE C_BPartner_ID=? AND AD_Client_ID=? AND IsActive='Y' AND AJ_IsCollectionUser='Y' "
			+ "AND NULLIF(BTRIM(EMail),'') IS NOT NULL ORDER BY AD_User_ID", null)) {
			ps.setInt(1, first.partnerId);
			ps.setInt(2, clientId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					contact = contact == 0 ? rs.getInt(1) : contact;
					request.to.add(rs.getString(3).trim());
					// Names are keyed by the trimmed address, so a repeated address appears twice
					// in the recipients but keeps only the last name.
					request.recipientDisplayNames.put(rs.getString(3).trim(), rs.getString(2));
				}
			}
		}
		if (contact == 0)
			return null;
		request.adClientId = clientId;
		request.adUserId = userId;
		request.origin = "COLLECTION";
		request.subject = "Facturas vencidas de " + first.partner;
		StringBuilder body = new StringBuilder("<p>Estimado cliente ").append(escape(first.partner))
			.append(":</p><p>Según nuestros registros, las siguientes facturas se encuentran vencidas:</p>"
				+ "<table><tr><th>Factura</th><th>Vencimiento</th><th>Saldo</th></tr>");
		// Uses the Chilean grouping and decimal signs, so 1234567.5 prints as "1.234.567,5".
		NumberFormat amount = NumberFormat.getNumberInstance(new Locale("es", "CL"));
		for (CollectionFollowUpQuery.Row row : invoices)
			body.append("<tr><td>").append(escape(row.document)).append("</td><td>")
				.append(row.due == null ? "" : DAY.format(row.due.toLocalDateTime())).append("</td><td>")
				.append(escape(row.currency)).append(' ').append(amount.format(row.balance)).append("</td></tr>");
		request.htmlBody = body.append("</table><p>Le agradeceremos regularizar su pago o responder este correo "
			+ "si ya fue realizado.</p>").toString();
		return new Mail(request, contact);
	}

	/**
	 * The ampersand is replaced first so that the entities added next are not escaped again.
	 * Quotes are left as they are, which is enough for cell and paragraph text.
	 */
	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
