/*
 * Pulls customer mail from a configured Gmail mailbox into tickets, using the Gmail REST API
 * through GmailNativeClient and the database through DB. A run takes a process lock and then a
 * per-mailbox database flag. It retries queued messages, then lists message ids either
 * incrementally from the stored history id or through a capped search query. Each new message is
 * fetched, filtered, parsed into a GmailMessageRequest and handed to EurekaTasksService; messages
 * that cannot be placed are queued in EKT_GmailInbox. On success the new history id is stored and
 * the flag is released; on failure an error status is stored. recoverMessage reuses the same
 * parser to enrich one existing ticket.
 */
package org.telnolia.eurekatasks.google;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telnolia.eurekatasks.EurekaTasksDtos;
import org.telnolia.eurekatasks.EurekaTasksSecurity;
import org.telnolia.eurekatasks.EurekaTasksService;
import org.telnolia.eurekatasks.EurekaTasksTicketNumber;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class EurekaTasksGmailSyncService
{

	/**
	 * Matches "REQ-" plus any digits, or R or C plus four or five digits, as whole words in any
	 * case. For example, "Re: c1234 pendiente" matches "c1234", and "R123" is too short to match.
	 */
	private static final Pattern TICKET_CODE = Pattern.compile("\\b(?:REQ-[0-9]+|[RC][0-9]{4,5})\\b",
			Pattern.CASE_INSENSITIVE);

	/** Google-to-Google notifications are not customer mail. */
	private static final String GOOGLE_NOTIFICATION_EXCLUSIONS = " -from:(accounts.google.com OR workspace@google.com "
			+ "OR notifications.google.com OR google.com OR googlemail.com)";

	private final EurekaTasksService tasks = new EurekaTasksService();
	private final EurekaTasksGoogleOAuthService oauth = new EurekaTasksGoogleOAuthService();

	/**
	 * Uses this installation's environment key; the named schedule lock is released by
	 * try-with-resources, and a null guard means another holder has the lock.
	 */
	public SyncResult synchronize(final int executingUserId)
	{
		try (SystemAutomationSchedule.Guard guard = SystemAutomationSchedule.tryLock("EurekaTasksGmailSync"))
		{
			if (guard == null)
				throw new IllegalStateException("La sincronización Gmail ya está siendo ejecutada");
			return synchronizeLocked(environmentKey(), executingUserId);
		}
	}

	/** Re-reads the original Gmail message of a ticket and enriches the ticket with it. */
	public void recoverMessage(final EurekaTasksDtos.Principal principal, final int ticketId,
			final String gmailMessageId)
	{
		// Google access uses the caller's own OAuth token rather than the mailbox's sync user, so
		// the role and ticket checks come first.
		if (principal == null || !principal.isSupport())
			throw new SecurityException("No tiene permisos para recuperar el correo");
		if (ticketId <= 0 || blank(gmailMessageId))
			throw new IllegalArgumentException("El correo original es obligatorio");
		tasks.validateGmailOriginalAccess(principal, ticketId, gmailMessageId);
		final String environment = environmentKey();
		final GmailNativeClient gmail = new GmailNativeClient(oauth.accessToken(environment, principal.adUserId));
		final JsonObject message = gmail.get("/messages/" + gmailMessageId,
				GmailNativeClient.params("format", "full"));
		final EurekaTasksDtos.GmailMessageRequest request = request(gmail, message);
		// The id in the parsed response is compared with the id that was asked for, so content
		// from a different message is never merged into the ticket.
		if (!gmailMessageId.equals(request.messageId))
			throw new SecurityException("Google devolvió un mensaje distinto del solicitado");
		tasks.enrichGmailMessage(principal, ticketId, request);
	}

	/**
	 * Entry point for the scheduled synchronization; the mailbox is selected by the schedule's EnvironmentKey.
	 */
	public SyncResult synchronizeScheduled(final Properties ctx)
	{
		final SystemAutomationSchedule.Snapshot schedule = SystemAutomationSchedule.requireScheduled(ctx,
				"EurekaTasksGmailSync");
		// The mailbox comes from the schedule's EnvironmentKey rather than from the installation
		// key that synchronize uses.
		final String environment = schedule.environmentKey;
		if (blank(environment))
			throw new IllegalStateException("La agenda Gmail no declara EnvironmentKey");
		try (SystemAutomationSchedule.Guard guard = SystemAutomationSchedule.tryLock("EurekaTasksGmailSync"))
		{
			if (guard == null)
				throw new IllegalStateException("La sincronización Gmail ya está siendo ejecutada");
			return synchronizeLocked(environment, Env.getAD_User_ID(ctx));
		}
	}

	/**
	 * Runs only under the named lock. Errors raised before acquire() succeeds leave the mailbox
	 * row unchanged; once the flag is held, each RuntimeException goes through fail() and is
	 * rethrown.
	 */
	private SyncResult synchronizeLocked(final String environment, final int executingUserId)
	{
		final Mailbox state = loadMailbox(environment);
		final int technicalUser = state.syncUserId;
		if (technicalUser <= 0)
			throw new IllegalStateException("La casilla " + environment + " no tiene SyncUser_ID configurado");
		final EurekaTasksDtos.Principal principal = EurekaTasksSecurity.resolveSyncPrincipal(technicalUser);
		if (principal == null || !principal.canViewAllClients)
			throw new SecurityException("El usuario técnico " + technicalUser
					+ " necesita un rol EKT activo con acceso a todas las compañías");
		// A second, database-level guard, which also covers runs in other processes that share the
		// database.
		if (!acquire(state.id, technicalUser))
			throw new IllegalStateException("La sincronización " + environment + " ya está siendo ejecutada");

		final SyncResult result = new SyncResult(environment, state.mode);
		try
		{
			final GmailNativeClient gmail = new GmailNativeClient(oauth.accessToken(environment, technicalUser));
			// Queued messages are retried before new mail is listed, so a rule added since the
			// last run applies to older mail first.
			retryPending(principal, environment, result);

			// The mailbox's current history id, read before listing so that the next run lists mail
			// arriving during this one, becomes the start of the next incremental run. It is stored
			// only through complete(), so a failed run repeats from the old id.
			final String historyId = text(gmail.get("/profile"), "historyId");
			// The insertion-ordered set drops ids that several history records repeat and keeps
			// the order in which they were found.
			final Set<String> messageIds = new LinkedHashSet<>();
			boolean incremental = !blank(state.lastHistoryId);
			if (incremental)
			{
				try
				{
					listHistory(gmail, state.lastHistoryId, messageIds);
				}
				catch (final GmailNativeClient.GmailApiException exception)
				{
					// A 404 on the history listing is taken to mean the stored start id can no
					// longer be used; the run falls back to a full query and flags
					// recoveredHistory. Any other status aborts the run.
					if (exception.statusCode != 404)
						throw exception;
					incremental = false;
					result.recoveredHistory = true;
				}
			}
			if (!incremental)
				listInitial(gmail, initialQuery(state.query), messageIds, state.maxMessages);

			// Only IllegalArgumentException from ingestion is handled per message; any other
			// RuntimeException ends the loop and the run, so the history id is not advanced and
			// the whole list is processed again next time, with already imported ids counted as
			// duplicates.
			for (final String messageId : messageIds)
				processMessage(gmail, principal, environment, messageId, result);

			complete(state.id, technicalUser, historyId, result);
			oauth.recordSync(environment, technicalUser, result.toString());
			return result;
		}
		catch (final RuntimeException exception)
		{
			fail(state.id, technicalUser, exception.getMessage());
			throw exception;
		}
	}

	/**
	 * Pages through the search until no page token is returned or the set reaches the maximum.
	 * Each page asks for at most what is still missing: with a maximum of 250, pages request 100,
	 * 100 and then 50.
	 */
	private void listInitial(final GmailNativeClient gmail, final String query, final Set<String> ids,
			final int maximum)
	{
		String page = null;
		do
		{
			final JsonObject response = gmail.get("/messages", GmailNativeClient.params("q", query,
					"maxResults", Integer.toString(Math.min(100, maximum - ids.size())), "pageToken", page));
			for (final JsonElement element : array(response, "messages"))
			{
				ids.add(text(element.getAsJsonObject(), "id"));
				if (ids.size() >= maximum)
					return;
			}
			page = optional(response, "nextPageToken");
		}
		while (!blank(page));
	}

	/**
	 * Not capped by maxMessages; every messageAdded event since the start id is collected. Records
	 * without a message object are skipped.
	 */
	private void listHistory(final GmailNativeClient gmail, final String historyId, final Set<String> ids)
	{
		String page = null;
		do
		{
			final JsonObject response = gmail.get("/history", GmailNativeClient.params("startHistoryId", historyId,
					"historyTypes", "messageAdded", "maxResults", "100", "pageToken", page));
			for (final JsonElement historyElement : array(response, "history"))
			{
				final JsonObject history = historyElement.getAsJsonObject();
				for (final JsonElement addedElement : array(history, "messagesAdded"))
				{
					final JsonObject added = addedElement.getAsJsonObject();
					if (added.has("message"))
						ids.add(text(added.getAsJsonObject("message"), "id"));
				}
			}
			page = optional(response, "nextPageToken");
		}
		while (!blank(page));
	}

	private void processMessage(final GmailNativeClient gmail, final EurekaTasksDtos.Principal principal,
			final String environment, final String messageId, final SyncResult result)
	{
		result.discovered++;
		// A row in EKT_GmailMessage for this id means it was already ingested, so it is counted as
		// a duplicate before any fetch is made.
		if (DB.getSQLValue(null, "SELECT COUNT(*) FROM EKT_GmailMessage WHERE GmailMessageId=?", messageId) > 0)
		{
			result.duplicates++;
			return;
		}
		final JsonObject message = gmail.get("/messages/" + messageId, GmailNativeClient.params("format", "full"));
		// The history listing reports every added message, including ones outside the inbox, so
		// the INBOX label is checked here; the match is exact and case-sensitive.
		if (!hasLabel(message, "INBOX"))
		{
			result.ignored++;
			return;
		}
		if (isGoogleNotification(header(message.getAsJsonObject("payload"), "From")))
		{
			result.ignored++;
			return;
		}
		// Parsing runs outside the try below, so a parse failure is not queued and ends the run.
		final EurekaTasksDtos.GmailMessageRequest request = request(gmail, message);
		try
		{
			final EurekaTasksDtos.IdResponse response = tasks.ingestGmail(principal, request, environment);
			markImported(environment, request.messageId, response.code);
			result.imported++;
		}
		catch (final IllegalArgumentException exception)
		{
			// The category depends on the text of the exception message: the no-rule prefix queues
			// the message as UNMATCHED, and any other message queues it as FAILED.
			if (exception.getMessage() != null
					&& exception.getMessage().startsWith("No existe una regla correo-cliente activa"))
			{
				enqueue(environment, request, "UNMATCHED", exception.getMessage(), principal.adUserId);
				result.unmatched++;
			}
			else
			{
				enqueue(environment, request, "FAILED", exception.getMessage(), principal.adUserId);
				result.failed++;
			}
		}
	}

	/**
	 * Retries up to 50 of the oldest active queued rows for this environment: UNMATCHED ones, and
	 * FAILED ones whose stored error is exactly the invalid AD_User text. The request is rebuilt
	 * from the stored columns, so it has no attachments and no ticket reference, and To and Cc
	 * come back as one joined string each.
	 */
	private void retryPending(final EurekaTasksDtos.Principal principal, final String environment,
			final SyncResult result)
	{
		final String sql = "SELECT GmailMessageId,GmailThreadId,FromAddress,ToAddress,CcAddress,Subject,"
				+ "BodyText,MessageDate FROM EKT_GmailInbox WHERE EnvironmentKey=? AND "
				+ "(Status='UNMATCHED' OR (Status='FAILED' AND LastError='AD_User no es válido para el ticket')) AND "
				+ "IsActive='Y' ORDER BY Created LIMIT 50";
		try (final PreparedStatement ps = DB.prepareStatement(sql, null))
		{
			ps.setString(1, environment);
			try (final ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					final EurekaTasksDtos.GmailMessageRequest request = new EurekaTasksDtos.GmailMessageRequest();
					request.messageId = rs.getString(1);
					request.threadId = rs.getString(2);
					request.direction = "IN";
					request.from = rs.getString(3);
					request.to = recipients(rs.getString(4));
					request.cc = recipients(rs.getString(5));
					request.subject = rs.getString(6);
					request.bodyText = rs.getString(7);
					request.messageDate = rs.getTimestamp(8) == null ? null
							: rs.getTimestamp(8).toInstant().toString();
					try
					{
						final EurekaTasksDtos.IdResponse imported = tasks.ingestGmail(principal, request,
								environment);
						markImported(environment, request.messageId, imported.code);
						result.retried++;
					}
					catch (final IllegalArgumentException exception)
					{
						if (exception.getMessage() != null
								&& exception.getMessage().startsWith("No existe una regla correo-cliente activa"))
						{
							// A row that still has no matching rule is left untouched, so its
							// AttemptCount does not grow on each run.
							continue;
						}
						// Other failures overwrite LastError; unless the new text is the invalid
						// AD_User message, the row no longer matches the retry query. These
						// failures are not counted in the result.
						enqueue(environment, request, "FAILED", exception.getMessage(), principal.adUserId);
					}
				}
			}
		}
		catch (final SQLException exception)
		{
			throw new IllegalStateException("No fue posible reintentar la bandeja Gmail", exception);
		}
	}

	/**
	 * Separates attachment fetching from parsing, so parseOriginal can work with any source of
	 * attachment data and not only a live Gmail client.
	 */
	interface AttachmentContentLoader
	{
		String load(String messageId, String attachmentId);
	}

	private EurekaTasksDtos.GmailMessageRequest request(final GmailNativeClient gmail, final JsonObject message)
	{
		// The loader fetches a single attachment through the API and returns its base64url "data"
		// field, or null when that field is absent.
		return parseOriginal(message, (final String messageId, final String attachmentId) -> optional(gmail.get(
				"/messages/" + messageId + "/attachments/" + attachmentId), "data"), true);
	}

	/** Extracts headers, original text and attachment bytes from a Gmail message. */
	static EurekaTasksDtos.GmailMessageRequest parseOriginal(final JsonObject message,
			final AttachmentContentLoader loader, final boolean resolveTicketReference)
	{
		// The id and threadId are required; text() throws IllegalStateException when either is
		// missing.
		final JsonObject payload = message.getAsJsonObject("payload");
		final EurekaTasksDtos.GmailMessageRequest request = new EurekaTasksDtos.GmailMessageRequest();
		request.messageId = text(message, "id");
		request.threadId = text(message, "threadId");
		request.direction = "IN";
		request.from = header(payload, "From");
		// Each header is kept whole as one list entry, not split into addresses. The delivery
		// headers below are added only when their text differs from every entry already in To.
		request.to = recipients(header(payload, "To"));
		request.cc = recipients(header(payload, "Cc"));
		addRecipientHeader(request.to, payload, "Delivered-To");
		addRecipientHeader(request.to, payload, "X-Original-To");
		addRecipientHeader(request.to, payload, "Envelope-To");
		addRecipientHeader(request.to, payload, "X-Forwarded-To");
		request.subject = header(payload, "Subject");
		if (blank(request.subject))
			request.subject = "(sin asunto)";
		// Only the first ticket code in the subject is used; when no active ticket matches it,
		// ticketId stays null.
		request.ticketId = resolveTicketReference ? referencedTicket(request.subject) : null;
		// Parsing starts at the payload with path "0"; children become "0.0", "0.1", and so on,
		// and these paths name attachments that have no Gmail attachment id.
		collectParts(loader, request.messageId, payload, "0", request);
		if (blank(request.bodyText) && !blank(request.bodyHtml))
			request.bodyText = plainText(request.bodyHtml);
		// internalDate is epoch milliseconds held as a string; when it is missing, the time of
		// parsing is used instead.
		final String internalDate = optional(message, "internalDate");
		request.messageDate = blank(internalDate) ? Instant.now().toString()
				: Instant.ofEpochMilli(Long.parseLong(internalDate)).toString();
		return request;
	}

	/**
	 * Walks the MIME tree depth first. The first unnamed text/plain part and the first unnamed
	 * text/html part become the bodies; any part with a filename, a Content-ID, or an attachment
	 * or inline disposition also becomes an attachment. One part can therefore be both the HTML
	 * body and an inline attachment.
	 */
	private static void collectParts(final AttachmentContentLoader loader, final String messageId,
			final JsonObject part, final String path, final EurekaTasksDtos.GmailMessageRequest request)
	{
		final String mime = optional(part, "mimeType");
		final String fileName = optional(part, "filename");
		final JsonObject body = part.has("body") ? part.getAsJsonObject("body") : new JsonObject();
		String data = optional(body, "data");
		final String attachmentId = optional(body, "attachmentId");
		final boolean textual = "text/plain".equalsIgnoreCase(mime) || "text/html".equalsIgnoreCase(mime);
		// Large text bodies come only as an attachmentId, so they are fetched here; failures of
		// this fetch and of text decoding are not caught and propagate to the caller.
		if (textual && blank(fileName) && blank(data) && !blank(attachmentId))
			data = loader.load(messageId, attachmentId);
		if (blank(fileName) && "text/plain".equalsIgnoreCase(mime) && blank(request.bodyText) && !blank(data))
			request.bodyText = decodeText(data);
		if (blank(fileName) && "text/html".equalsIgnoreCase(mime) && blank(request.bodyHtml) && !blank(data))
			request.bodyHtml = decodeText(data);
		final String contentId = trimHeader(header(part, "Content-ID"));
		final String disposition = header(part, "Content-Disposition");
		final boolean file = !blank(fileName) || !blank(contentId) || disposition != null
				&& (disposition.toLowerCase(Locale.ROOT).contains("attachment")
						|| disposition.toLowerCase(Locale.ROOT).contains("inline"));
		if (file)
		{
			final EurekaTasksDtos.GmailAttachmentRequest attachment = new EurekaTasksDtos.GmailAttachmentRequest();
			// Defaults: a part at path 0.1 with no Gmail id gets externalId "part:0.1". With no
			// filename and no Content-ID it gets filename "adjunto-0.1" and disposition
			// ATTACHMENT; with a Content-ID, that id serves as both the filename and the inline
			// marker.
			attachment.externalId = blank(attachmentId) ? "part:" + path : attachmentId;
			attachment.contentId = contentId;
			attachment.disposition = blank(disposition) ? (blank(contentId) ? "ATTACHMENT" : "INLINE") : disposition;
			attachment.fileName = blank(fileName) ? (blank(contentId) ? "adjunto-" + path : contentId) : fileName;
			attachment.contentType = blank(mime) ? "application/octet-stream" : mime;
			try
			{
				String encoded = data;
				if (blank(encoded) && !blank(attachmentId))
					encoded = loader.load(messageId, attachmentId);
				if (blank(encoded))
					attachment.retrievalError = "El original no entregó contenido";
				else
					attachment.content = Base64.getUrlDecoder().decode(encoded);
			}
			catch (final RuntimeException error)
			{
				attachment.retrievalError = truncate(error.getMessage(), 500);
			}
			request.attachments.add(attachment);
		}
		int index = 0;
		for (final JsonElement child : array(part, "parts"))
			collectParts(loader, messageId, child.getAsJsonObject(), path + "." + index++, request);
	}

	private static String decodeText(final String data)
	{
		// Gmail body data is base64url; the bytes are always read as UTF-8, whatever charset the
		// part declares.
		return new String(Base64.getUrlDecoder().decode(data), StandardCharsets.UTF_8);
	}

	private static String trimHeader(String value)
	{
		if (value == null)
			return null;
		value = value.trim();
		// Removes the angle brackets around a Content-ID, so "<img1@host>" becomes "img1@host";
		// "<>" is left as it is because its length is only 2.
		if (value.startsWith("<") && value.endsWith(">") && value.length() > 2)
			value = value.substring(1, value.length() - 1);
		return value;
	}

	private static String plainText(final String html)
	{
		// Removes script and style blocks, replaces the remaining tags with spaces, decodes four
		// entities, and collapses runs of spaces and tabs while keeping newlines. For example,
		// "<p>A&amp;B</p>" becomes "A&B".
		return html.replaceAll("(?is)<(script|style).*?>.*?</\\1>", " ").replaceAll("(?s)<[^>]+>", " ")
				.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
				.replaceAll("[ \\t]+", " ").trim();
	}

	private static Integer referencedTicket(final String subject)
	{
		if (blank(subject))
			return null;
		final Matcher matcher = TICKET_CODE.matcher(subject);
		if (!matcher.find())
			return null;
		final String code = matcher.group().toUpperCase(Locale.ROOT);
		// The same ticket can be written in two numbering forms: a C code is converted to its
		// REQUEST form and any other code to its CHAT form, and both are searched for.
		final String alternate = EurekaTasksTicketNumber.convert(code,
				code.startsWith("C") ? "REQUEST" : "CHAT");
		final int id = DB.getSQLValue(null,
				"SELECT EKT_Ticket_ID FROM EKT_Ticket WHERE upper(TicketNo) IN (?,?) AND IsActive='Y'",
				new Object[] { code, alternate });
		// A lookup result that is not positive is treated as no ticket.
		return id > 0 ? Integer.valueOf(id) : null;
	}

	private void enqueue(final String environment, final EurekaTasksDtos.GmailMessageRequest request,
			final String status, final String error, final int userId)
	{
		// Upserts on (EnvironmentKey, GmailMessageId). The first insert sets AttemptCount to 1;
		// each later call changes only the status, the error, the update stamp and the user, adds
		// one to AttemptCount, and keeps the message fields stored first.
		final String sql = "INSERT INTO EKT_GmailInbox(EKT_GmailInbox_ID,AD_Client_ID,AD_Org_ID,"
				+ "EnvironmentKey,GmailMessageId,GmailThreadId,FromAddress,ToAddress,CcAddress,Subject,BodyText,"
				+ "MessageDate,Status,LastError,AttemptCount,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES"
				+ "(nextval('ekt_gmailinbox_seq'),0,0,?,?,?,?,?,?,?,?,?,?,?,1,'Y',CURRENT_TIMESTAMP,?,"
				+ "CURRENT_TIMESTAMP,?) "
				+ "ON CONFLICT (EnvironmentKey,GmailMessageId) DO UPDATE SET Status=EXCLUDED.Status,"
				+ "LastError=EXCLUDED.LastError,AttemptCount=EKT_GmailInbox.AttemptCount+1,"
				+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=EXCLUDED.UpdatedBy";
		DB.executeUpdateEx(sql, new Object[] { environment, request.messageId, request.threadId,
				truncate(request.from, 320), join(request.to), join(request.cc), request.subject, request.bodyText,
				Timestamp.from(Instant.parse(request.messageDate)), status, truncate(error, 2000), userId,
				userId }, null);
	}

	private void markImported(final String environment, final String gmailMessageId, final String ticketCode)
	{
		// Changes only a message that is already in the inbox queue; a message imported on its
		// first attempt has no row here, so nothing is updated.
		DB.executeUpdateEx("UPDATE EKT_GmailInbox SET Status='IMPORTED',TicketCode=?,LastError=NULL,"
				+ "Updated=CURRENT_TIMESTAMP WHERE EnvironmentKey=? AND GmailMessageId=?",
				new Object[] { ticketCode, environment, gmailMessageId }, null);
	}

	private static boolean hasLabel(final JsonObject message, final String wanted)
	{
		for (final JsonElement label : array(message, "labelIds"))
			if (wanted.equals(label.getAsString()))
				return true;
		return false;
	}

	/**
	 * Returns the value of the first header whose name matches case-insensitively, or null. It
	 * serves both the message payload and individual parts.
	 */
	private static String header(final JsonObject payload, final String name)
	{
		for (final JsonElement element : array(payload, "headers"))
		{
			final JsonObject h = element.getAsJsonObject();
			if (name.equalsIgnoreCase(optional(h, "name")))
				return optional(h, "value");
		}
		return null;
	}

	private static JsonArray array(final JsonObject object, final String name)
	{
		// A missing or non-array member yields an empty array, so callers can loop without
		// checking for null.
		return object != null && object.has(name) && object.get(name).isJsonArray() ? object.getAsJsonArray(name)
				: new JsonArray();
	}

	/**
	 * For required fields: a missing or blank value throws IllegalStateException, which ends a
	 * synchronization run.
	 */
	private static String text(final JsonObject object, final String name)
	{
		final String value = optional(object, name);
		if (blank(value))
			throw new IllegalStateException("Google no entregó " + name);
		return value;
	}

	private static String optional(final JsonObject object, final String name)
	{
		// A JSON null is treated like an absent member.
		return object != null && object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString()
				: null;
	}

	/**
	 * Gives an empty list for a blank value and otherwise one entry holding the whole string.
	 */
	private static List<String> recipients(final String value)
	{
		final List<String> result = new ArrayList<>();
		if (!blank(value))
			result.add(value);
		return result;
	}

	private static void addRecipientHeader(final List<String> recipients, final JsonObject payload,
			final String name)
	{
		final String value = header(payload, name);
		if (!blank(value) && !recipients.contains(value))
			recipients.add(value);
	}

	private static String join(final List<String> value)
	{
		return value == null || value.isEmpty() ? null : String.join(",", value);
	}

	private static boolean blank(final String value)
	{
		// Text made only of whitespace counts as blank.
		return value == null || value.trim().isEmpty();
	}

	private static String truncate(final String value, final int max)
	{
		// Cuts by character count, not by bytes; null passes through unchanged.
		return value == null || value.length() <= max ? value : value.substring(0, max);
	}

	/** Returns the environment key of this installation. */
	public static String environmentKey()
	{
		return EurekaTasksGoogleEnvironment.environmentKey();
	}

	/** Resolves the environment key ahead of time, before Gmail needs the value. */
	public static void warmupEnvironmentKey()
	{
		EurekaTasksGoogleEnvironment.warmupEnvironmentKey();
	}

	public static boolean isProductionServer()
	{
		return EurekaTasksGoogleEnvironment.isProductionServer();
	}

	/** Configured query, or the inbox when none is set, excluding Google's own notifications. */
	private static String initialQuery(final String configured)
	{
		// A blank configuration gives "in:inbox" followed by the exclusions; "label:soporte" gives
		// "label:soporte" followed by the same exclusions.
		return (blank(configured) ? "in:inbox" : configured.trim()) + GOOGLE_NOTIFICATION_EXCLUSIONS;
	}

	/** Recognizes senders from Google's own notification domains. */
	private static boolean isGoogleNotification(final String sender)
	{
		if (blank(sender))
			return false;
		final String value = sender.toLowerCase(Locale.ROOT);
		return value.contains("@accounts.google.com") || value.contains("@workspace.google.com")
				|| value.contains("@notifications.google.com") || value.contains("@google.com")
				|| value.contains("@googlemail.com");
	}

	private Mailbox loadMailbox(final String environment)
	{
		final String sql = "SELECT EKT_GoogleMailbox_ID,MailboxAddress,Mode,GmailQuery,LastHistoryId,"
				+ "MaxMessages,SyncUser_ID FROM EKT_GoogleMailbox WHERE EnvironmentKey=? AND IsActive='Y'";
		try (final PreparedStatement ps = DB.prepareStatement(sql, null))
		{
			ps.setString(1, environment);
			try (final ResultSet rs = ps.executeQuery())
			{
				// Only the first active row for the environment is read; no row at all is a
				// configuration error.
				if (!rs.next())
					throw new IllegalStateException("No existe configuración Gmail para " + environment);
				final Mailbox m = new Mailbox();
				m.id = rs.getInt(1);
				m.mailbox = rs.getString(2);
				m.mode = rs.getString(3);
				m.query = rs.getString(4);
				m.lastHistoryId = rs.getString(5);
				// MaxMessages is raised to at least 1, so a zero or NULL column still lets the
				// initial listing fetch one message.
				m.maxMessages = Math.max(1, rs.getInt(6));
				m.syncUserId = rs.getInt(7);
				return m;
			}
		}
		catch (final SQLException e)
		{
			throw new IllegalStateException("No fue posible cargar EKT_GoogleMailbox", e);
		}
	}

	private boolean acquire(final int id, final int userId)
	{
		// A conditional update serves as the lock: it succeeds only when exactly one row changes.
		// A flag set more than 15 minutes ago is taken over, so a crashed run cannot block the
		// mailbox forever.
		return DB.executeUpdateEx("UPDATE EKT_GoogleMailbox SET IsProcessing='Y',ProcessingSince=CURRENT_TIMESTAMP,"
				+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_GoogleMailbox_ID=? AND "
				+ "(IsProcessing='N' OR ProcessingSince IS NULL OR ProcessingSince<CURRENT_TIMESTAMP-INTERVAL '15 minutes')",
				new Object[] { userId, id }, null) == 1;
	}

	private void complete(final int id, final int userId, final String historyId, final SyncResult r)
	{
		// This is the only place LastHistoryId advances. LastImported counts new and retried
		// imports together, so 3 new plus 2 retried stores 5.
		DB.executeUpdateEx("UPDATE EKT_GoogleMailbox SET IsProcessing='N',ProcessingSince=NULL,LastHistoryId=?,"
				+ "LastSync=CURRENT_TIMESTAMP,LastSuccess=CURRENT_TIMESTAMP,LastStatus='OK',LastError=NULL,"
				+ "LastImported=?,LastUnmatched=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
				+ "WHERE EKT_GoogleMailbox_ID=?", new Object[] { historyId, r.imported + r.retried, r.unmatched,
						userId, id }, null);
	}

	private void fail(final int id, final int userId, final String error)
	{
		// Clears the processing flag but keeps LastHistoryId, so the next run lists from the same
		// point again.
		DB.executeUpdateEx("UPDATE EKT_GoogleMailbox SET IsProcessing='N',ProcessingSince=NULL,LastSync=CURRENT_TIMESTAMP,"
				+ "LastStatus='ERROR',LastError=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_GoogleMailbox_ID=?",
				new Object[] { truncate(error, 2000), userId, id }, null);
	}

	/**
	 * Counters for one run, filled in by processMessage and retryPending. toString is what
	 * recordSync stores; it leaves out discovered and recoveredHistory.
	 */
	public static final class SyncResult
	{
		public final String environment;
		public final String mode;
		public int discovered;
		public int imported;
		public int retried;
		public int unmatched;
		public int failed;
		public int duplicates;
		public int ignored;
		public boolean recoveredHistory;

		SyncResult(final String environment, final String mode)
		{
			this.environment = environment;
			this.mode = mode;
		}

		@Override
		public String toString()
		{
			return "Gmail " + environment + " [" + mode + "]: " + imported + " importados, "
					+ retried + " reclasificados, " + unmatched + " sin identificar, "
					+ duplicates + " duplicados, " + ignored + " ignorados, " + failed + " fallidos";
		}
	}

	/**
	 * Holds the values of the mailbox configuration row for the length of one run.
	 */
	private static final class Mailbox
	{
		int id;
		String mailbox;
		String mode;
		String query;
		String lastHistoryId;
		int maxMessages;
		int syncUserId;
	}
}
