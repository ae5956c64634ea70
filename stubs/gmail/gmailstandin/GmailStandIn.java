/*
 * Stand-in for the Gmail API (https://gmail.googleapis.com/gmail/v1/users/me), which GmailNativeClient
 * calls for the Gmail sync, the outbound sender and the Google connection; the real one cannot be
 * had here, and its name is routed to it through stubs/https-standin. It listens on 127.0.0.1 only,
 * takes the account of the Bearer token from the Google OAuth stand-in (stubs/google-oauth; reading
 * needs gmail.readonly, sending gmail.send) and keeps one mailbox per account in memory: the
 * messages of a data file (stubs/gmail/mailbox.json) and those sent from it. Each message is held as
 * MIME and shown in Gmail's JSON forms. It answers, under /gmail/v1/users/me:
 *   GET /profile: emailAddress, messagesTotal, historyId;
 *   GET /messages?q&maxResults&pageToken: newest first; q takes in: and label:, from:, to:, subject:,
 *     newer_than:Nd, plain words, a leading - to negate and (a OR b) inside a term;
 *   GET /history?startHistoryId&maxResults&pageToken: messagesAdded after that id; 404 before the
 *     oldest kept;
 *   GET /messages/{id}?format=full|metadata and GET /messages/{id}/attachments/{attachmentId};
 *   POST /messages/send {raw, threadId}: the message joins the sender's mailbox as SENT, in that
 *     thread when the mailbox has it.
 *
 * Start: java gmailstandin.GmailStandIn [port, default 0: a free one] [data file] [OAuth stand-in port]
 * (this also starts the Google OAuth stand-in, with its default client).
 */
package gmailstandin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import googleoauth.GoogleOAuthStandIn;
import httpsstandin.LocalHttp;

public class GmailStandIn {
	private static final String READ = "https://www.googleapis.com/auth/gmail.readonly";
	private static final String SEND = "https://www.googleapis.com/auth/gmail.send";
	private static final Pattern TERM = Pattern.compile("(-?)(?:(\\w+):)?(\\([^)]*\\)|\"[^\"]*\"|\\S+)");
	private static final Session SESSION = Session.getInstance(new Properties());

	/** One message: its ids, labels, arrival and MIME. */
	private record Stored(String id, String threadId, List<String> labels, long date, MimeMessage mime) {
	}

	/** One account's messages, oldest first, and the history ids at which they arrived. */
	private static final class Mailbox {
		final List<Stored> messages = new ArrayList<>();
		final List<Long> history = new ArrayList<>();
		long historyId = 1000;
	}

	private final GoogleOAuthStandIn oauth;
	private final Map<String, Mailbox> mailboxes = new ConcurrentHashMap<>();
	private long nextId = System.currentTimeMillis() << 8;
	private final HttpServer server;

	public static void main(String[] args) throws Exception {
		GoogleOAuthStandIn oauth = new GoogleOAuthStandIn(args.length > 2 ? Integer.parseInt(args[2]) : 0,
				GoogleOAuthStandIn.CLIENT_ID, GoogleOAuthStandIn.CLIENT_SECRET);
		Path data = Path.of(args.length > 1 ? args[1] : "stubs/gmail/mailbox.json");
		GmailStandIn gmail = new GmailStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0, data, oauth);
		System.out.println("Gmail de prueba en http://127.0.0.1:" + gmail.port() + " con " + data
				+ "; Google OAuth de prueba en http://127.0.0.1:" + oauth.port() + ". Ctrl-C para terminar.");
	}

	/** Loads the data file and starts listening on 127.0.0.1:port (0 for a free port). */
	public GmailStandIn(int port, Path data, GoogleOAuthStandIn oauth) throws Exception {
		this.oauth = oauth;
		for (JsonElement box : JsonParser.parseString(Files.readString(data)).getAsJsonObject().getAsJsonArray("mailboxes")) {
			String address = box.getAsJsonObject().get("address").getAsString();
			Map<String, String> threads = new ConcurrentHashMap<>();
			for (JsonElement message : box.getAsJsonObject().getAsJsonArray("messages"))
				load(address, message.getAsJsonObject(), threads);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/gmail/v1/users/me/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The messages of an account's mailbox that carry the label, oldest first. */
	public synchronized List<MimeMessage> messages(String account, String label) {
		List<MimeMessage> found = new ArrayList<>();
		for (Stored message : mailbox(account).messages)
			if (message.labels.contains(label))
				found.add(message.mime);
		return found;
	}

	/** Builds one message of the data file (text or HTML, then its attachments) into the mailbox. */
	private void load(String address, JsonObject m, Map<String, String> threads) throws Exception {
		MimeMessage mime = new MimeMessage(SESSION);
		InternetAddress from = new InternetAddress(m.get("from").getAsString());
		from.setPersonal(from.getPersonal(), "UTF-8");
		mime.setFrom(from);
		mime.setHeader("To", m.has("to") ? m.get("to").getAsString() : address);
		if (m.has("cc"))
			mime.setHeader("Cc", m.get("cc").getAsString());
		mime.setSubject(m.get("subject").getAsString(), "UTF-8");
		Instant date = Instant.parse(m.get("date").getAsString());
		mime.setSentDate(Date.from(date));
		MimeMultipart parts = new MimeMultipart("mixed");
		MimeBodyPart body = new MimeBodyPart();
		if (m.has("html"))
			body.setContent(m.get("html").getAsString(), "text/html; charset=UTF-8");
		else
			body.setText(m.get("text").getAsString(), "UTF-8");
		parts.addBodyPart(body);
		if (m.has("attachments"))
			for (JsonElement a : m.getAsJsonArray("attachments")) {
				MimeBodyPart file = new MimeBodyPart();
				file.setDataHandler(new DataHandler(new ByteArrayDataSource(a.getAsJsonObject().get("text").getAsString()
						.getBytes(StandardCharsets.UTF_8), a.getAsJsonObject().get("type").getAsString())));
				file.setFileName(a.getAsJsonObject().get("filename").getAsString());
				file.setDisposition(Part.ATTACHMENT);
				parts.addBodyPart(file);
			}
		mime.setContent(parts);
		mime.saveChanges();
		String id = Long.toHexString(nextId++);
		mime.setHeader("Message-ID", "<" + id + "@mail.standin>");
		String thread = m.has("thread") ? threads.computeIfAbsent(m.get("thread").getAsString(), t -> id) : id;
		List<String> labels = new ArrayList<>();
		for (JsonElement label : m.getAsJsonArray("labels"))
			labels.add(label.getAsString());
		add(mailbox(address), new Stored(id, thread, labels, date.toEpochMilli(), mime));
	}

	private synchronized Mailbox mailbox(String account) {
		return mailboxes.computeIfAbsent(account.toLowerCase(Locale.ROOT), a -> new Mailbox());
	}

	private static void add(Mailbox box, Stored message) {
		box.messages.add(message);
		box.history.add(++box.historyId);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/gmail/v1/users/me".length());
		Map<String, String> query = LocalHttp.form(exchange.getRequestURI().getRawQuery());
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		GoogleOAuthStandIn.Grant grant = authorization != null && authorization.startsWith("Bearer ")
				? oauth.grant(authorization.substring(7)) : null;
		boolean sending = "POST".equals(exchange.getRequestMethod());
		int status = 200;
		JsonElement answer;
		try {
			if (grant == null) {
				status = 401;
				answer = error(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED");
			} else if (!grant.scopes().contains(sending ? SEND : READ)) {
				status = 403;
				answer = error(403, "Request had insufficient authentication scopes.", "PERMISSION_DENIED");
			} else
				synchronized (this) {
					answer = answer(mailbox(grant.account()), grant.account(), path, query, sending
							? JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
									StandardCharsets.UTF_8)).getAsJsonObject() : null);
				}
			if (answer == null) {
				status = 404;
				answer = error(404, "Requested entity was not found.", "NOT_FOUND");
			}
		} catch (Exception invalid) {
			status = 400;
			answer = error(400, "Invalid request: " + invalid.getMessage(), "INVALID_ARGUMENT");
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The JSON answer for the path, or null for an entity that does not exist. */
	private JsonObject answer(Mailbox box, String account, String path, Map<String, String> query, JsonObject body)
			throws Exception {
		JsonObject answer = new JsonObject();
		String[] segments = path.split("/");
		if (body != null && path.equals("/messages/send")) {
			MimeMessage mime = new MimeMessage(SESSION, new ByteArrayInputStream(
					Base64.getUrlDecoder().decode(body.get("raw").getAsString().replace('+', '-').replace('/', '_'))));
			String id = Long.toHexString(nextId++);
			String thread = body.has("threadId") && find(box, body.get("threadId").getAsString(), true) != null
					? body.get("threadId").getAsString() : id;
			add(box, new Stored(id, thread, List.of("SENT"), System.currentTimeMillis(), mime));
			answer.addProperty("id", id);
			answer.addProperty("threadId", thread);
			answer.add("labelIds", labels(List.of("SENT")));
		} else if (body != null)
			return null;
		else if (path.equals("/profile")) {
			answer.addProperty("emailAddress", account);
			answer.addProperty("messagesTotal", box.messages.size());
			answer.addProperty("historyId", Long.toString(box.historyId));
		} else if (path.equals("/messages")) {
			List<Stored> found = new ArrayList<>();
			for (int i = box.messages.size() - 1; i >= 0; i--)
				if (matches(box.messages.get(i), query.getOrDefault("q", "")))
					found.add(box.messages.get(i));
			found.sort((a, b) -> Long.compare(b.date, a.date));
			JsonArray page = new JsonArray();
			int next = page(found.size(), query, (i) -> page.add(reference(found.get(i))));
			answer.add("messages", page);
			if (next > 0)
				answer.addProperty("nextPageToken", Integer.toString(next));
			answer.addProperty("resultSizeEstimate", found.size());
		} else if (path.equals("/history")) {
			long start = Long.parseLong(query.get("startHistoryId"));
			if (start < box.historyId - box.history.size())
				return null;
			List<Integer> added = new ArrayList<>();
			for (int i = 0; i < box.history.size(); i++)
				if (box.history.get(i) > start)
					added.add(i);
			JsonArray records = new JsonArray();
			int next = page(added.size(), query, (i) -> {
				JsonObject record = new JsonObject(), item = new JsonObject();
				Stored message = box.messages.get(added.get(i));
				record.addProperty("id", Long.toString(box.history.get(added.get(i))));
				item.add("message", reference(message));
				item.getAsJsonObject("message").add("labelIds", labels(message.labels));
				JsonArray items = new JsonArray();
				items.add(item);
				record.add("messagesAdded", items);
				records.add(record);
			});
			answer.add("history", records);
			answer.addProperty("historyId", Long.toString(box.historyId));
			if (next > 0)
				answer.addProperty("nextPageToken", Integer.toString(next));
		} else if (segments.length == 3 && segments[1].equals("messages")) {
			Stored message = find(box, segments[2], false);
			if (message == null)
				return null;
			answer = reference(message);
			answer.add("labelIds", labels(message.labels));
			answer.addProperty("internalDate", Long.toString(message.date));
			answer.addProperty("snippet", snippet(message.mime));
			// Any format other than metadata, raw and minimal included, gives the full payload
			// here, unlike Gmail. For metadata this stub gives every header and ignores
			// metadataHeaders, whereas Gmail returns only the headers that parameter asks for.
			JsonObject payload = "metadata".equals(query.get("format")) ? new JsonObject()
					: part(message.mime, "", true);
			if (!payload.has("headers"))
				payload.add("headers", headers(message.mime));
			answer.add("payload", payload);
		} else if (segments.length == 5 && segments[1].equals("messages") && segments[3].equals("attachments")) {
			Stored message = find(box, segments[2], false);
			Part part = message == null || !segments[4].startsWith("att-") ? null
					: part(message.mime, segments[4].substring(4));
			if (part == null)
				return null;
			byte[] bytes = part.getInputStream().readAllBytes();
			answer.addProperty("attachmentId", segments[4]);
			answer.addProperty("size", bytes.length);
			answer.addProperty("data", Base64.getUrlEncoder().encodeToString(bytes));
		} else
			return null;
		return answer;
	}

	/** Adds the items of the requested page; returns the next page's offset, or 0 at the end. */
	private static int page(int size, Map<String, String> query, java.util.function.IntConsumer item) {
		// A page token here is the decimal offset of the next item, not an opaque string as in
		// Gmail. For example, 230 items with maxResults 100 and pageToken 200 give items 200 to
		// 229 and no next token.
		int offset = Integer.parseInt(query.getOrDefault("pageToken", "0"));
		int end = Math.min(size, offset + Math.max(1, Math.min(500, Integer.parseInt(query.getOrDefault("maxResults", "100")))));
		for (int i = offset; i < end; i++)
			item.accept(i);
		return end < size ? end : 0;
	}

	private static Stored find(Mailbox box, String id, boolean thread) {
		for (Stored message : box.messages)
			if (id.equals(thread ? message.threadId : message.id))
				return message;
		return null;
	}

	/** Whether the message meets every term of a Gmail search. */
	private static boolean matches(Stored message, String search) throws Exception {
		Matcher term = TERM.matcher(search);
		while (term.find()) {
			// A field this stub does not know, such as has: or is:, falls to the plain-word match
			// on subject and snippet. Gmail instead treats such a field as its own operator, so
			// has:attachment here matches only the word attachment.
			String field = term.group(2) == null ? "" : term.group(2).toLowerCase(Locale.ROOT);
			String value = term.group(3).replaceAll("^[(\"]|[)\"]$", "").toLowerCase(Locale.ROOT);
			boolean any = false;
			for (String option : value.split("\\s+or\\s+")) {
				option = option.trim();
				any |= switch (field) {
					case "in", "label" -> message.labels.contains(option.toUpperCase(Locale.ROOT));
					case "from", "to", "subject" -> String.valueOf(message.mime.getHeader(
							field.equals("from") ? "From" : field.equals("to") ? "To" : "Subject", ", "))
							.toLowerCase(Locale.ROOT).contains(option);
					case "newer_than" -> message.date > System.currentTimeMillis()
							- Long.parseLong(option.replace("d", "")) * 86_400_000L;
					default -> (message.mime.getSubject() + " " + snippet(message.mime)).toLowerCase(Locale.ROOT)
							.contains(option);
				};
			}
			if (any == "-".equals(term.group(1)))
				return false;
		}
		return true;
	}

	/** Gmail's form of a MIME part: partId, mimeType, filename, headers, body and parts. */
	private static JsonObject part(Part part, String partId, boolean top) throws Exception {
		JsonObject json = new JsonObject();
		json.addProperty("partId", partId);
		json.addProperty("mimeType", new ContentType(part.getContentType()).getBaseType().toLowerCase(Locale.ROOT));
		String fileName = part.getFileName() == null ? "" : MimeUtility.decodeText(part.getFileName());
		json.addProperty("filename", fileName);
		json.add("headers", headers(part));
		JsonObject body = new JsonObject();
		if (part.getContent() instanceof Multipart multipart) {
			body.addProperty("size", 0);
			JsonArray parts = new JsonArray();
			for (int i = 0; i < multipart.getCount(); i++)
				parts.add(part(multipart.getBodyPart(i), (top ? "" : partId + ".") + i, false));
			json.add("parts", parts);
		} else {
			byte[] bytes = part.getInputStream().readAllBytes();
			body.addProperty("size", bytes.length);
			// Any part with a file name gets an attachmentId made of att- and its partId instead
			// of inline data, whereas Gmail's attachment ids are opaque strings.
			if (fileName.isEmpty())
				body.addProperty("data", Base64.getUrlEncoder().encodeToString(bytes));
			else
				body.addProperty("attachmentId", "att-" + partId);
		}
		json.add("body", body);
		return json;
	}

	/** The part with that partId ("" the message, "1.0" the first part of the second part), or null. */
	private static Part part(Part part, String partId) throws Exception {
		if (partId.isEmpty())
			return part;
		int dot = partId.indexOf('.');
		int index = Integer.parseInt(dot < 0 ? partId : partId.substring(0, dot));
		if (!(part.getContent() instanceof Multipart multipart) || index >= multipart.getCount())
			return null;
		BodyPart child = multipart.getBodyPart(index);
		return part(child, dot < 0 ? "" : partId.substring(dot + 1));
	}

	private static JsonArray headers(Part part) throws Exception {
		JsonArray headers = new JsonArray();
		for (java.util.Enumeration<?> all = part.getAllHeaders(); all.hasMoreElements();) {
			Header header = (Header) all.nextElement();
			JsonObject h = new JsonObject();
			h.addProperty("name", header.getName());
			h.addProperty("value", MimeUtility.unfold(MimeUtility.decodeText(header.getValue())));
			headers.add(h);
		}
		return headers;
	}

	/** The first text of the message, cut to 200 characters. */
	private static String snippet(Part part) throws Exception {
		Object content = part.getContent();
		if (content instanceof Multipart multipart)
			return multipart.getCount() == 0 ? "" : snippet(multipart.getBodyPart(0));
		String text = content instanceof String s ? s.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim() : "";
		return text.length() > 200 ? text.substring(0, 200) : text;
	}

	private static JsonObject reference(Stored message) {
		JsonObject reference = new JsonObject();
		reference.addProperty("id", message.id);
		reference.addProperty("threadId", message.threadId);
		return reference;
	}

	private static JsonArray labels(List<String> labels) {
		JsonArray array = new JsonArray();
		labels.forEach(array::add);
		return array;
	}

	private static JsonObject error(int code, String message, String status) {
		JsonObject detail = new JsonObject(), error = new JsonObject();
		detail.addProperty("code", code);
		detail.addProperty("message", message);
		detail.addProperty("status", status);
		error.add("error", detail);
		return error;
	}
}
