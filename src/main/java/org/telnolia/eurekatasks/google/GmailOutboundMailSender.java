/*
 * Builds a MIME email from an EurekaMailRequest and sends it through the Gmail API with
 * GmailNativeClient. The send method sets the sender and reply-to headers, and when replying it
 * adds thread headers read from the original message's metadata. It then adds recipients, the HTML
 * body and file attachments, and writes the message as unpadded URL-safe Base64 for the "raw"
 * field. The optional beforeSend callback runs after the message is fully built and just before
 * the POST. The method returns Gmail's message id and writes the returned thread id back into the
 * request.
 */
package org.telnolia.eurekatasks.google;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.telnolia.email.EurekaMailRequest;

public final class GmailOutboundMailSender {

	/**
	 * Same as the four-argument send with no callback, so nothing runs between building and
	 * posting.
	 */
	public String send(final EurekaMailRequest mail, final String fromEmail, final String token) {
		return send(mail, fromEmail, token, null);
	}

	public String send(final EurekaMailRequest mail, final String fromEmail, final String token,
			final Runnable beforeSend) {
		try {
			// The session with empty properties only serves to build and serialize the message;
			// delivery goes through the HTTP client, not a mail transport.
			final MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
			applySenderHeaders(message, mail, fromEmail);
			final GmailNativeClient client = new GmailNativeClient(token);
			if (mail.replyMessageId != null && !mail.replyMessageId.isEmpty()) {
				// The id becomes part of the request path, so only letters, digits, underscore and
				// hyphen are accepted before any request is made.
				if (!mail.replyMessageId.matches("[A-Za-z0-9_-]+")) {
					throw new IllegalArgumentException("Identificador Gmail inválido");
				}
				// The metadata format returns the headers without the body, which is all the
				// thread lookup needs.
				final JsonObject original = client.get("/messages/" + mail.replyMessageId,
						Collections.singletonMap("format", "metadata"));
				String messageId = null;
				String references = "";
				// If a header name appears more than once, the last value read wins.
				for (JsonElement el : original.getAsJsonObject("payload").getAsJsonArray("headers")) {
					final JsonObject h = el.getAsJsonObject();
					final String name = h.get("name").getAsString();
					final String value = h.get("value").getAsString();
					if ("Message-ID".equalsIgnoreCase(name)) {
						messageId = value;
					}
					if ("References".equalsIgnoreCase(name)) {
						references = value;
					}
				}
				if (messageId == null) {
					throw new IllegalStateException("El mensaje original no contiene Message-ID para responder en el hilo");
				}
				message.setHeader("In-Reply-To", messageId);
				// The new References value is the old chain plus the original Message-ID; trim
				// handles the empty case, so "" plus " <a@x>" becomes "<a@x>".
				message.setHeader("References", (references + " " + messageId).trim());
			}
			// Display names are looked up by the address in lower case, so the map's keys must be
			// lower case to match.
			addRecipients(message, Message.RecipientType.TO, mail.to, mail.recipientDisplayNames);
			addRecipients(message, Message.RecipientType.CC, mail.cc, mail.recipientDisplayNames);
			addRecipients(message, Message.RecipientType.BCC, mail.bcc, mail.recipientDisplayNames);
			message.setSubject(mail.subject, StandardCharsets.UTF_8.name());
			message.setSentDate(new Date());
			// The HTML body is added first and each attachment follows as its own part.
			final MimeMultipart multipart = new MimeMultipart("mixed");
			final MimeBodyPart body = new MimeBodyPart();
			body.setContent(mail.htmlBody, "text/html; charset=UTF-8");
			multipart.addBodyPart(body);
			for (EurekaMailRequest.Attachment attachment : mail.attachments) {
				final MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new FileDataSource(attachment.file)));
				// encodeText lets non-ASCII file names survive in the header by encoding them as
				// UTF-8 where needed.
				part.setFileName(MimeUtility.encodeText(attachment.displayName, StandardCharsets.UTF_8.name(), null));
				part.setDisposition(javax.mail.Part.ATTACHMENT);
				multipart.addBodyPart(part);
			}
			message.setContent(multipart);
			// saveChanges fills in Message-ID and the MIME headers, so it must run before writeTo.
			message.saveChanges();
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			message.writeTo(bytes);
			final JsonObject send = new JsonObject();
			send.addProperty("raw",
					Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray()));
			// Passing threadId lets Gmail keep the message in an existing conversation.
			if (mail.gmailThreadId != null && !mail.gmailThreadId.isEmpty()) {
				send.addProperty("threadId", mail.gmailThreadId);
			}
			// The callback runs only after every building step has succeeded; if it throws, the
			// POST is never made.
			if (beforeSend != null) {
				beforeSend.run();
			}
			final JsonObject sent = client.post("/messages/send", send);
			// A reply without an id counts as a failure even though the HTTP call returned.
			if (!sent.has("id") || sent.get("id").isJsonNull()) {
				throw new IllegalStateException("Gmail no devolvió el identificador del mensaje");
			}
			if (sent.has("threadId") && !sent.get("threadId").isJsonNull()) {
				// The request object is changed in place, so later sends with the same request
				// stay in the thread Gmail reported.
				mail.gmailThreadId = sent.get("threadId").getAsString();
			}
			return sent.get("id").getAsString();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("No fue posible construir el correo para Gmail", e);
		}
	}

	static void applySenderHeaders(final MimeMessage message, final EurekaMailRequest mail, final String fromEmail)
			throws Exception {
		message.setFrom(address(fromEmail, mail.senderDisplayName));
		// A blank or whitespace-only reply-to address is skipped rather than rejected.
		if (mail.replyToAddress != null && !mail.replyToAddress.trim().isEmpty()) {
			message.setReplyTo(new InternetAddress[] { address(mail.replyToAddress, mail.replyToDisplayName) });
		}
	}

	private static void addRecipients(final MimeMessage message, final Message.RecipientType type,
			final List<String> recipients, final Map<String, String> displayNames)
			throws Exception {
		for (String recipient : recipients) {
			message.addRecipient(type,
					address(recipient, displayNames.get(recipient.toLowerCase(Locale.ROOT))));
		}
	}

	/**
	 * A null or blank display name gives a plain address. A CR or LF in the name is rejected so it
	 * cannot split the header into extra lines. Any other name is encoded with UTF-8.
	 */
	private static InternetAddress address(final String email, final String displayName) throws Exception {
		final String name = displayName == null ? "" : displayName.trim();
		if (name.indexOf('\r') >= 0 || name.indexOf('\n') >= 0) {
			throw new IllegalArgumentException("El nombre visible contiene caracteres no permitidos");
		}
		return name.isEmpty() ? new InternetAddress(email)
				: new InternetAddress(email, name, StandardCharsets.UTF_8.name());
	}
}
