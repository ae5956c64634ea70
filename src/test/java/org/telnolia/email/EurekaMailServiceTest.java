/*
 * Exercises the mail service through the support Gmail mailbox. The tests cover a threaded reply,
 * an outbound message with an attachment and a preview, redirection for a company in test,
 * rejection of a malformed address, and the alert sent when a scheduled send cannot reach the
 * company's Gmail. Before each test, the support connection is prepared and live delivery is
 * enabled for the main client. A second company is created once and shared through a static field:
 * it has an administrator and a configuration that sends its mail only to a test address.
 * Assertions read the sent messages and the EKT_MailDelivery rows that each send writes.
 */
package org.telnolia.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.google.EurekaTasksGoogleOAuthService;
import org.telnolia.eurekatasks.google.GmailNativeClient;
import org.telnolia.eurekatasks.google.GmailTestBase;

import com.google.gson.JsonObject;

import googleoauth.GoogleOAuthStandIn;

class EurekaMailServiceTest extends GmailTestBase {
	/** A second company whose mail goes to a test address, with an administrator. */
	private static int company;
	private final EurekaMailService mail = new EurekaMailService();

	@BeforeEach
	void connected() throws Exception {
		connectSupport();
		deliverLive(CLIENT);
		// The static ID stays set across test instances, so the second company, its role,
		// administrator and configuration are created only on the first call.
		if (company == 0) {
			company = insert("AD_Client", "Value", "MAIL-COBROS", "Name", "Cobros Norte");
			int role = DB.getSQLValueEx(null, "SELECT nextval('ad_role_seq')");
			DB.executeUpdateEx("INSERT INTO AD_Role (AD_Role_ID, AD_Client_ID, AD_Org_ID, Name, UserLevel, Type) VALUES (?, ?, 0,"
					+ " 'Administrador Cobros Norte', ' CO', '1')", new Object[] { role, company }, null);
			int admin = DB.getSQLValueEx(null, "SELECT nextval('ad_user_seq')");
			DB.executeUpdateEx("INSERT INTO AD_User (AD_User_ID, AD_Client_ID, AD_Org_ID, Value, Name, EMail) VALUES (?, ?, 0,"
					+ " 'admin-cobros', 'Admin Cobros', 'admin@cobrosnorte.example')", new Object[] { admin, company }, null);
			DB.executeUpdateEx("INSERT INTO AD_User_Roles (AD_User_ID, AD_Role_ID, AD_Client_ID) VALUES (?, ?, ?)",
					new Object[] { admin, role, company }, null);
			// Live delivery is off and an override address is set, so every message of this
			// company must be redirected.
			DB.executeUpdateEx("INSERT INTO EKT_MailConfiguration (AD_Client_ID, IsLiveDeliveryEnabled, OverrideRecipients)"
					+ " VALUES (?, 'N', 'pruebas@eureka.example')", new Object[] { company }, null);
		}
	}

	@Test
	void sendsAReplyInItsThreadAndAnOutboundMailAndAPreviewSendsNothing() throws Exception {
		GmailNativeClient client = new GmailNativeClient(new EurekaTasksGoogleOAuthService().accessToken(USER));
		// The reply target is the first inbox message whose subject contains "saldo pendiente";
		// its thread and message IDs link the reply.
		JsonObject original = client.get("/messages", GmailNativeClient.params("q", "subject:(saldo pendiente) in:inbox"))
				.getAsJsonArray("messages").get(0).getAsJsonObject();
		EurekaMailRequest reply = request("EUREKA_TASK", "Re: Consulta por saldo pendiente", "bruno@cliente.example");
		reply.gmailThreadId = original.get("threadId").getAsString();
		reply.replyMessageId = original.get("id").getAsString();

		EurekaMailResult replied = mail.send(reply);

		assertTrue(replied.isSent(), replied.detail);
		assertEquals(SUPPORT, replied.sender);
		MimeMessage sent = last();
		// The reply headers wrap the replied message ID in angle brackets with the mailbox domain.
		assertEquals("<" + reply.replyMessageId + "@mail.standin>", sent.getHeader("In-Reply-To", null));
		assertEquals("<" + reply.replyMessageId + "@mail.standin>", sent.getHeader("References", null));
		// The sent reply must land in the same Gmail thread as the original.
		assertEquals(reply.gmailThreadId, client.get("/messages/" + replied.messageId).get("threadId").getAsString());
		assertEquals("SENT " + SUPPORT + " EUREKA_TASK", DB.getSQLValueStringEx(null, "SELECT Status||' '||SenderAddress"
				+ "||' '||OriginType FROM EKT_MailDelivery WHERE MessageID=?", replied.messageId));

		File file = File.createTempFile("estado-cuenta", ".pdf");
		Files.writeString(file.toPath(), "%PDF-1.4 estado de cuenta");
		// Recipients are given separated by "; ", and the preview must return them joined by ";"
		// without spaces.
		EurekaMailRequest outbound = request("MANUAL", "Estado de cuenta", "ana@cliente.example; bruno@cliente.example");
		outbound.attachments.add(new EurekaMailRequest.Attachment(file, "estado.pdf", "application/pdf", true));
		int deliveries = DB.getSQLValueEx(null, "SELECT COUNT(*) FROM EKT_MailDelivery");
		EurekaMailService.DeliveryPreview preview = mail.preview(outbound);
		assertEquals("ana@cliente.example;bruno@cliente.example", preview.to);
		// A preview must write no delivery row, so the count before and after is equal.
		assertEquals(deliveries, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM EKT_MailDelivery"));

		EurekaMailResult result = mail.send(outbound);

		assertTrue(result.isSent(), result.detail);
		sent = last();
		assertEquals("ana@cliente.example, bruno@cliente.example", sent.getHeader("To", ", "));
		assertEquals("SuperUser <" + SUPPORT + ">", sent.getHeader("From", null));
		// Body part 0 is the HTML text, and the attachment follows as part 1.
		assertEquals("estado.pdf", ((Multipart) sent.getContent()).getBodyPart(1).getFileName());
		// The attachment was created with its last flag true, and the temporary file must be gone
		// once the message is sent.
		assertFalse(file.exists(), "the temporary attachment is removed once sent");
		assertEquals("estado.pdf", DB.getSQLValueStringEx(null, "SELECT a.FileName FROM EKT_MailDeliveryAttachment a"
				+ " JOIN EKT_MailDelivery d USING (EKT_MailDelivery_ID) WHERE d.MessageID=?", result.messageId));
	}

	@Test
	void mailOfACompanyInTestIsRedirectedAndABadAddressIsRefusedBeforeAnyRecord() throws Exception {
		EurekaMailRequest request = request("EUREKA_TASK", "Aviso", "cliente@cobrosnorte.example");
		request.adClientId = company;
		request.cc.add("jefe@cobrosnorte.example");

		EurekaMailResult result = mail.send(request);

		assertTrue(result.isSent(), result.detail);
		MimeMessage sent = last();
		// Redirection replaces To with the override address and drops Cc altogether.
		assertEquals("pruebas@eureka.example", sent.getHeader("To", ", "));
		assertEquals(null, sent.getHeader("Cc", ", "));
		assertTrue(((String) ((Multipart) sent.getContent()).getBodyPart(0).getContent())
				.contains("Destinatario original: cliente@cobrosnorte.example"));
		// The delivery row keeps the original To and Cc, so the redirect can be traced.
		assertEquals("Y cliente@cobrosnorte.example jefe@cobrosnorte.example", DB.getSQLValueStringEx(null,
				"SELECT WasRedirected||' '||OriginalToAddress||' '||OriginalCcAddress FROM EKT_MailDelivery WHERE MessageID=?",
				result.messageId));

		int deliveries = DB.getSQLValueEx(null, "SELECT COUNT(*) FROM EKT_MailDelivery");
		IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
				() -> mail.send(request("EUREKA_TASK", "Aviso", "ana@@cliente.example")));
		assertEquals("Correo electrónico inválido: ana@@cliente.example", refused.getMessage());
		// The malformed address is refused before anything is stored: the delivery count is
		// unchanged.
		assertEquals(deliveries, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM EKT_MailDelivery"));
	}

	@Test
	void aScheduledMailThatTheCompanyGmailCannotSendWarnsTheCompanyAdministrators() throws Exception {
		// The guard inserts the company's Gmail credentials only once, with a refresh token that
		// the token endpoint rejects.
		if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AJ_APIAuthentication WHERE AD_Client_ID=?", company) == 0)
			DB.executeUpdateEx("INSERT INTO AJ_APIAuthentication (AJ_APIAuthentication_ID, AD_Client_ID, AJ_APIProvider_ID,"
					+ " Environment, AuthType, APIKey, Password, AccessToken, UserName) SELECT nextval('aj_apiauthentication_seq'),"
					+ " ?, AJ_APIProvider_ID, 'PROD', 'OAUTH', ?, ?, '1//revocado', 'cobros@cobrosnorte.example'"
					+ " FROM AJ_APIProvider WHERE Value='GOOGLE_GMAIL'", new Object[] { company, GoogleOAuthStandIn.CLIENT_ID,
					GoogleOAuthStandIn.CLIENT_SECRET }, null);
		int notices = notices();
		EurekaMailRequest request = request("COLLECTION", "Facturas vencidas", "cliente@cobrosnorte.example");
		request.adClientId = company;
		// With user 0, the send relies on the company's own Gmail connection.
		request.adUserId = 0;

		EurekaMailResult manual = mail.send(request);

		assertEquals(EurekaMailResult.Status.FAILED, manual.status);
		assertTrue(manual.detail.contains("HTTP 400: Token has been expired or revoked."), manual.detail);
		// A manual send that fails reports FAILED and the HTTP 400 detail, but warns no one.
		assertEquals(notices, notices());
		request.scheduled = true;

		assertEquals(EurekaMailResult.Status.FAILED, mail.send(request).status);

		// The same failure on a scheduled send adds exactly one alert, sent to the company
		// administrator created in setup.
		assertEquals(notices + 1, notices());
		assertEquals("admin@cobrosnorte.example", DB.getSQLValueStringEx(null, "SELECT OriginalToAddress FROM EKT_MailDelivery"
				+ " WHERE OriginType='GMAIL_CONNECTION_ALERT' AND AD_Client_ID=? AND Status='SENT' ORDER BY Created DESC LIMIT 1",
				company));
	}

	private static int notices() {
		// Counts only alerts of this company that were actually sent.
		return DB.getSQLValueEx(null, "SELECT COUNT(*) FROM EKT_MailDelivery WHERE OriginType='GMAIL_CONNECTION_ALERT'"
				+ " AND Status='SENT' AND AD_Client_ID=?", company);
	}

	private static EurekaMailRequest request(String origin, String subject, String to) {
		// Defaults to the main client and user, with an HTML body that wraps the subject in a
		// paragraph.
		EurekaMailRequest request = new EurekaMailRequest();
		request.adClientId = CLIENT;
		request.adUserId = USER;
		request.origin = origin;
		request.subject = subject;
		request.htmlBody = "<p>" + subject + "</p>";
		request.to.add(to);
		return request;
	}

	/** The newest message that the support mailbox sent. */
	private static MimeMessage last() {
		// Takes the last element of the SENT list as the newest, so it is called only after at
		// least one send.
		List<MimeMessage> sent = gmail.messages(SUPPORT, "SENT");
		return sent.get(sent.size() - 1);
	}
}
