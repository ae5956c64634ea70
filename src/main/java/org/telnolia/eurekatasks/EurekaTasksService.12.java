/*
 * Persists ticket data for a support tracker in three areas: Gmail attachments stored against a
 * mail message, a ticket found or created for an incoming mail by matching its sender to a client,
 * and chat messages recorded idempotently under a client-supplied message key. Almost every query
 * and insert runs under the caller's trxName, so sequence draws, rows and the advisory lock commit
 * or roll back together. Chat creation is serialized by a transaction-scoped advisory lock, and
 * replay lookups return the earlier ticket or message when the same key arrives again with the
 * same content. The same key with different content is rejected with an IllegalArgumentException.
 * Files written to storage are appended to the caller's savedFiles list.
 */
package org.telnolia.eurekatasks;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import org.compiere.util.DB;

public final class EurekaTasksService {

	/**
	 * Cap on the summed content length of one message's attachments: 50 × 1024 × 1024 = 52,428,800
	 * bytes. Only attachments that carry content and are not skipped count toward it.
	 */
	private static final long MAX_GMAIL_ATTACHMENT_BYTES = 50L * 1024L * 1024L;

	/**
	 * Checked against the raw list size before null or keyless entries are skipped, so a list of
	 * 11 fails even if several entries would have been ignored.
	 */
	private static final int MAX_GMAIL_ATTACHMENTS_PER_MESSAGE = 10;

	/**
	 * Result of mapping a sender address to a client. userId and userName stay null when no user
	 * applies to the resolved client.
	 */
	private static final class GmailClientResolution {

		private final String email;

		private final int clientId;

		private final String clientName;

		private final String matchType;

		private final Integer userId;

		private final String userName;

		private GmailClientResolution(String email, int clientId, String clientName, String matchType, Integer userId,
				String userName) {
			this.email = email;
			this.clientId = clientId;
			this.clientName = clientName;
			this.matchType = matchType;
			this.userId = userId;
			this.userName = userName;
		}
	}

	/**
	 * Returns true when at least one attachment row was inserted or updated, and false for a null
	 * or empty list or when every entry was skipped. Rows are keyed by message id plus
	 * OriginalPartKey, which holds the attachment's externalId. An over-limit list throws before
	 * any row is touched.
	 */
	private boolean persistGmailAttachments(EurekaTasksDtos.Principal principal, int ticketId, int gmailMessageId,
			List<EurekaTasksDtos.GmailAttachmentRequest> attachments, List<Path> savedFiles, String trxName) throws Exception {
		if (attachments == null || attachments.isEmpty()) {
			return false;
		}
		if (attachments.size() > MAX_GMAIL_ATTACHMENTS_PER_MESSAGE) {
			throw new IllegalArgumentException("El correo supera el máximo de adjuntos permitido");
		}
		// Stored files are partitioned by the ticket's source client. The table id is passed as
		// null when the lookup yields no positive id.
		int sourceClientId = DB.getSQLValue(trxName, "SELECT Source_AD_Client_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=?",
				ticketId);
		int tableId = DB.getSQLValue(trxName,
				"SELECT AD_Table_ID FROM AD_Table WHERE lower(TableName)='ekt_gmailmessage' AND IsActive='Y' ORDER BY AD_Table_ID LIMIT 1");
		boolean changed = false;
		long totalBytes = 0;
		for (EurekaTasksDtos.GmailAttachmentRequest attachment : attachments) {
			// An entry without an externalId has no key to match an existing row, so it is skipped
			// rather than stored.
			if (attachment == null || blank(attachment.externalId)) {
				continue;
			}
			int existingId = DB.getSQLValue(trxName,
					"SELECT EKT_GmailAttachment_ID FROM EKT_GmailAttachment WHERE EKT_GmailMessage_ID=? AND OriginalPartKey=? AND IsActive='Y'",
					gmailMessageId, attachment.externalId);
			String existingStatus = existingId > 0
					? DB.getSQLValueString(trxName, "SELECT RetrievalStatus FROM EKT_GmailAttachment WHERE EKT_GmailAttachment_ID=?",
							existingId)
					: null;
			// An existing row is rewritten only when shouldRefreshAttachment allows it. Otherwise
			// it is left as is, and the next entry is processed.
			if (existingId > 0 && !shouldRefreshAttachment(existingStatus, attachment.content)) {
				continue;
			}
			// Without content the row is recorded as MISSING and keeps the retrieval error,
			// truncated to 500 characters, with size 0 and no path.
			String status = "MISSING";
			String relativePath = null;
			String error = truncate(attachment.retrievalError, 500);
			long size = 0;
			if (attachment.content != null) {
				// The running total is checked before the file is written. For example, with 30
				// MiB then 25 MiB, the second attachment throws while the first file is already
				// listed in savedFiles.
				totalBytes += attachment.content.length;
				if (totalBytes > MAX_GMAIL_ATTACHMENT_BYTES) {
					throw new IllegalArgumentException("Los adjuntos del correo superan el máximo total permitido");
				}
				EurekaTasksFileStorage.StoredFile file = EurekaTasksFileStorage.store(sourceClientId,
						tableId > 0 ? Integer.valueOf(tableId) : null, gmailMessageId,
						attachment.fileName, attachment.contentType, attachment.content);
				savedFiles.add(file.absolutePath);
				relativePath = file.relativePath;
				size = attachment.content.length;
				status = "AVAILABLE";
				error = null;
			}
			// The update rewrites content metadata and status but keeps the row's OriginalPartKey
			// and creation columns.
			if (existingId > 0) {
				DB.executeUpdateEx(
						"UPDATE EKT_GmailAttachment SET ContentID=?,Disposition=?,FileName=?,ContentType=?,FileSize=?,RelativePath=?,RetrievalStatus=?,LastError=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_GmailAttachment_ID=?",
						new Object[] { truncate(attachment.contentId, 500), truncate(attachment.disposition, 80),
								truncate(attachment.fileName, 255), truncate(attachment.contentType, 255), size, relativePath, status,
								error, principal.adUserId, existingId },
						trxName);
				changed = true;
			} else {
				int id = next("ekt_gmailattachment_seq", trxName);
				try (PreparedStatement ps = DB.prepareStatement(
						"INSERT INTO EKT_GmailAttachment(EKT_GmailAttachment_ID,AD_Client_ID,AD_Org_ID,EKT_GmailMessage_ID,OriginalPartKey,ContentID,Disposition,FileName,ContentType,FileSize,RelativePath,RetrievalStatus,LastError,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,?,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
						trxName)) {
					ps.setInt(1, id);
					ps.setInt(2, gmailMessageId);
					ps.setString(3, truncate(attachment.externalId, 500));
					ps.setString(4, truncate(attachment.contentId, 500));
					ps.setString(5, truncate(attachment.disposition, 80));
					ps.setString(6, truncate(attachment.fileName, 255));
					ps.setString(7, truncate(attachment.contentType, 255));
					ps.setLong(8, size);
					ps.setString(9, relativePath);
					ps.setString(10, status);
					ps.setString(11, error);
					ps.setInt(12, principal.adUserId);
					ps.setInt(13, principal.adUserId);
					ps.executeUpdate();
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * True only when the stored status is not AVAILABLE, including null, and new bytes are
	 * present. A MISSING row plus content refreshes; an AVAILABLE row never does; a MISSING row
	 * with null content stays as is.
	 */
	static boolean shouldRefreshAttachment(String existingStatus, byte[] recoveredContent) {
		return !"AVAILABLE".equals(existingStatus) && recoveredContent != null;
	}

	/**
	 * A ticketId above zero must name an active ticket in client 0 that the principal may access,
	 * and is returned unchanged. A null or non-positive ticketId instead creates a new ticket from
	 * the sender, subject and body, and logs two events.
	 */
	private int resolveOrCreateGmailTicket(EurekaTasksDtos.Principal principal, EurekaTasksDtos.GmailMessageRequest request,
			String trxName) throws SQLException {
		if (request.ticketId != null && request.ticketId.intValue() > 0) {
			int ticketId = DB.getSQLValue(trxName,
					"SELECT EKT_Ticket_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
					request.ticketId.intValue());
			if (ticketId <= 0) {
				throw new IllegalArgumentException("El ticket indicado no existe");
			}
			validateTicketAccess(principal, ticketId, trxName);
			return ticketId;
		}
		GmailClientResolution resolution = resolveGmailClient(principal, request.from, trxName);
		EurekaTasksDtos.TicketRequest ticket = new EurekaTasksDtos.TicketRequest();
		// A request without a board falls back to defaultBoard(). The chosen board is validated
		// before the insert, and its first status becomes the new ticket's status.
		ticket.boardId = request.boardId == null ? defaultBoard() : request.boardId.intValue();
		ticket.sourceClientId = resolution.clientId;
		ticket.title = truncate(request.subject, 255);
		ticket.description = request.bodyText;
		ticket.priority = "MEDIUM";
		ticket.requesterEmail = resolution.email;
		ticket.requesterUserId = resolution.userId;
		ticket.requesterName = resolution.userName;
		validateBoard(ticket.boardId, trxName);
		EurekaTasksDtos.IdResponse created = insertTicket(principal, ticket, ticket.boardId, firstStatus(ticket.boardId),
				resolution.clientId, 0, trxName);
		// The Gmail message id is kept in the creation event, and the resolution event records the
		// email, client name and match type.
		insertEvent(principal, created.id, "CREATED_FROM_GMAIL", null, request.messageId, "Ticket creado desde Gmail", trxName);
		insertEvent(principal, created.id, "CLIENT_RESOLVED_FROM_EMAIL", resolution.email, resolution.clientName,
				"Compañía resuelta mediante " + resolution.matchType, trxName);
		return created.id;
	}

	/**
	 * A matching rule takes precedence over a matching user. With no '@' in the address,
	 * lastIndexOf returns -1 and substring(0) makes the whole address the domain. Throws when
	 * neither a rule nor a user matches.
	 */
	private GmailClientResolution resolveGmailClient(EurekaTasksDtos.Principal principal, String from, String trxName)
			throws SQLException {
		String email = normalizeEmail(from);
		int at = email.lastIndexOf('@');
		String domain = email.substring(at + 1);
		GmailClientResolution user = findGmailUser(email, trxName);
		GmailClientResolution rule = findGmailRule(email, domain, trxName);
		GmailClientResolution resolution = rule != null ? rule : user;
		if (resolution == null) {
			throw new IllegalArgumentException("No existe una regla correo-cliente activa ni un usuario activo para " + email);
		}
		// A principal without canViewAllClients may only create tickets for its own source client,
		// so the check happens before any row is written.
		if (!principal.canViewAllClients && resolution.clientId != principal.sourceClientId) {
			throw new SecurityException("El rol de integración no puede crear tickets para la compañía resuelta");
		}
		// When both match, the rule's client wins and the user is kept only if it belongs to that
		// client. For example, a user in client 11 and a rule for client 12 give client 12 with no
		// requester user.
		if (user != null && rule != null) {
			Integer userId = user.clientId == resolution.clientId ? user.userId : null;
			String userName = userId == null ? null : user.userName;
			return new GmailClientResolution(email, resolution.clientId, resolution.clientName, resolution.matchType, userId,
					userName);
		}
		return resolution;
	}

	/**
	 * Returns the lowest-id active conversation for the ticket and channel. Only when none exists
	 * does it insert one, with a random UUID as its ConversationKey and the subject truncated to
	 * 500 characters.
	 */
	private int ensureMessageConversation(EurekaTasksDtos.Principal principal, int ticketId, String channel, String subject,
			String trxName) throws SQLException {
		int conversationId = DB.getSQLValue(trxName,
				"SELECT EKT_Conversation_ID FROM EKT_Conversation WHERE EKT_Ticket_ID=? AND Channel=? AND IsActive='Y' ORDER BY EKT_Conversation_ID LIMIT 1",
				ticketId, channel);
		if (conversationId > 0) {
			return conversationId;
		}
		conversationId = next("ekt_conversation_seq", trxName);
		try (PreparedStatement ps = DB.prepareStatement(
				"INSERT INTO EKT_Conversation(EKT_Conversation_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,Channel,ConversationKey,Subject,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
				trxName)) {
			ps.setInt(1, conversationId);
			ps.setInt(2, ticketId);
			ps.setString(3, channel);
			ps.setString(4, UUID.randomUUID().toString());
			ps.setString(5, truncate(subject, 500));
			ps.setInt(6, principal.adUserId);
			ps.setInt(7, principal.adUserId);
			ps.executeUpdate();
		}
		return conversationId;
	}

	/**
	 * Blocks until no other transaction holds the same key, which is built from user, client and
	 * the first 80 characters of the message key. hashtextextended with seed 0 turns that text
	 * into the bigint the lock function needs.
	 */
	private void lockChatCreation(EurekaTasksDtos.Principal principal, int sourceClientId, String clientMessageKey,
			String trxName) throws SQLException {
		String lockKey = "EKT_CHAT_CREATE:" + principal.adUserId + ":" + sourceClientId + ":"
				+ truncate(clientMessageKey, 80);
		// Transaction-scoped advisory lock, released on commit or rollback
		try (PreparedStatement ps = DB.prepareStatement("SELECT pg_advisory_xact_lock(hashtextextended(?,0))", trxName)) {
			ps.setString(1, lockKey);
			try (ResultSet ignored = ps.executeQuery()) {
				if (ignored.next()) {
					return;
				}
			}
		}
		// Reached only if the lock query returns no row.
		throw new SQLException("No fue posible bloquear la creación del chat");
	}

	/**
	 * Finds this requester's newest active CHAT ticket for the client whose conversation opens
	 * with a message by the same author and key. The opening message is the earliest by Created,
	 * with ties broken by lower id. Returns null when none matches, and throws when the stored
	 * body differs from the trimmed body.
	 */
	private EurekaTasksDtos.IdResponse findInitialChatReplay(EurekaTasksDtos.Principal principal, int sourceClientId,
			String clientMessageKey, String body, String trxName) throws SQLException {
		String sql = "SELECT t.EKT_Ticket_ID,t.TicketNo,m.BodyText FROM EKT_Ticket t "
				+ "JOIN EKT_Conversation c ON c.EKT_Ticket_ID=t.EKT_Ticket_ID AND c.Channel='CHAT' AND c.IsActive='Y' "
				+ "JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=c.EKT_Conversation_ID AND m.IsActive='Y' "
				+ "WHERE t.AD_Client_ID=0 AND t.Source_AD_Client_ID=? AND t.RequesterUser_ID=? "
				+ "AND t.TicketType='CHAT' AND t.IsActive='Y' AND m.Author_AD_User_ID=? AND m.ClientMessageKey=? "
				+ "AND NOT EXISTS (SELECT 1 FROM EKT_ChatMessage firstm WHERE firstm.EKT_Conversation_ID=m.EKT_Conversation_ID "
				+ "AND firstm.IsActive='Y' AND (firstm.Created<m.Created OR (firstm.Created=m.Created AND firstm.EKT_ChatMessage_ID<m.EKT_ChatMessage_ID))) "
				+ "ORDER BY t.EKT_Ticket_ID DESC LIMIT 1";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, sourceClientId);
			ps.setInt(2, principal.adUserId);
			ps.setInt(3, principal.adUserId);
			ps.setString(4, truncate(clientMessageKey, 80));
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				// Stored bodies were trimmed on insert, so trimming here lets a resend with extra
				// whitespace still match.
				if (!body.trim().equals(rs.getString(3))) {
					throw new IllegalArgumentException("La clave del mensaje inicial ya fue utilizada con otro contenido");
				}
				return new EurekaTasksDtos.IdResponse(rs.getInt(1), rs.getString(2));
			}
		}
	}

	/**
	 * Request keys are stored with a "request:" prefix so they stay apart from chat keys. Any
	 * active message carrying the key matches, not only the first. Access is validated before
	 * content is compared.
	 */
	private EurekaTasksDtos.IdResponse findInitialRequestReplay(EurekaTasksDtos.Principal principal, int sourceClientId,
			EurekaTasksDtos.TicketRequest request, String trxName) throws SQLException {
		String sql = "SELECT t.EKT_Ticket_ID,t.TicketNo,t.Title,t.Description FROM EKT_Ticket t "
				+ "JOIN EKT_Conversation c ON c.EKT_Ticket_ID=t.EKT_Ticket_ID AND c.IsActive='Y' "
				+ "JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=c.EKT_Conversation_ID AND m.IsActive='Y' "
				+ "WHERE t.AD_Client_ID=0 AND t.Source_AD_Client_ID=? AND t.RequesterUser_ID=? "
				+ "AND t.TicketType='REQUEST' AND t.IsActive='Y' AND m.Author_AD_User_ID=? AND m.ClientMessageKey=?";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, sourceClientId);
			ps.setInt(2, principal.adUserId);
			ps.setInt(3, principal.adUserId);
			ps.setString(4, "request:" + request.clientRequestKey);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				int ticketId = rs.getInt(1);
				validateTicketAccess(principal, ticketId, trxName);
				// Objects.equals treats two nulls as equal, and no trimming happens here, so any
				// whitespace difference in title or description counts as different content.
				if (!Objects.equals(request.title, rs.getString(3)) || !Objects.equals(request.description, rs.getString(4))) {
					throw new IllegalArgumentException("El requerimiento ya se creó con otro contenido. Revísalo antes de continuar.");
				}
				return new EurekaTasksDtos.IdResponse(ticketId, rs.getString(2));
			}
		}
	}

	/**
	 * Idempotent per conversation and key, with the key truncated to 80 characters. A pre-check
	 * returns the earlier id when the body matches. Otherwise it inserts with ON CONFLICT DO
	 * NOTHING, and a zero row count means another writer got in first, so the row is read back and
	 * compared. A sequence value is used up even when the insert does nothing.
	 */
	private int insertChatMessage(EurekaTasksDtos.Principal principal, int conversationId, String body, String clientMessageKey,
			String bodyFormat, String trxName) throws SQLException {
		String clientKey = truncate(clientMessageKey, 80);
		String normalizedBody = body.trim();
		ExistingChatMessage existing = findChatMessage(conversationId, clientKey, trxName);
		if (existing != null) {
			if (!normalizedBody.equals(existing.body)) {
				throw new IllegalArgumentException("La clave del mensaje ya fue utilizada con otro contenido");
			}
			return existing.id;
		}
		int messageId = next("ekt_chatmessage_seq", trxName);
		// Support principals write as EUREKA and everyone else as CLIENT.
		String authorSide = principal.isSupport() ? "EUREKA" : "CLIENT";
		String sql = "INSERT INTO EKT_ChatMessage(EKT_ChatMessage_ID,AD_Client_ID,AD_Org_ID,EKT_Conversation_ID,Author_AD_User_ID,AuthorName,AuthorSide,ClientMessageKey,BodyText,BodyFormat,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?) "
				+ "ON CONFLICT(EKT_Conversation_ID,ClientMessageKey) DO NOTHING";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, messageId);
			ps.setInt(2, conversationId);
			ps.setInt(3, principal.adUserId);
			ps.setString(4, truncate(principal.name, 120));
			ps.setString(5, authorSide);
			ps.setString(6, clientKey);
			ps.setString(7, normalizedBody);
			ps.setString(8, normalizeBodyFormat(bodyFormat));
			ps.setInt(9, principal.adUserId);
			ps.setInt(10, principal.adUserId);
			if (ps.executeUpdate() != 0) {
				return messageId;
			}
			existing = findChatMessage(conversationId, clientKey, trxName);
			if (existing == null) {
				throw new SQLException("No fue posible registrar el mensaje idempotente");
			}
			if (!normalizedBody.equals(existing.body)) {
				throw new IllegalArgumentException("La clave del mensaje ya fue utilizada con otro contenido");
			}
			return existing.id;
		}
	}

	/**
	 * Id and stored body of a message already holding a given key.
	 */
	private static final class ExistingChatMessage {

		final int id;

		final String body;

		ExistingChatMessage(int id, String body) {
			this.id = id;
			this.body = body;
		}
	}

	/**
	 * A blank key returns null at once, so messages sent without a key are never matched as
	 * duplicates here.
	 */
	private ExistingChatMessage findChatMessage(int conversationId, String clientMessageKey, String trxName)
			throws SQLException {
		if (blank(clientMessageKey)) {
			return null;
		}
		String sql = "SELECT EKT_ChatMessage_ID,BodyText FROM EKT_ChatMessage WHERE EKT_Conversation_ID=? AND ClientMessageKey=? AND IsActive='Y' ORDER BY EKT_ChatMessage_ID LIMIT 1";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, conversationId);
			ps.setString(2, clientMessageKey);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? new ExistingChatMessage(rs.getInt(1), rs.getString(2)) : null;
			}
		}
	}

	/**
	 * Updates the participant row first and inserts one only when no active row changed. With
	 * participated set, FirstParticipatedAt is written on insert or filled through COALESCE, so
	 * the first value is never overwritten. LastReadMessage_ID is always set to messageId.
	 */
	private void upsertParticipant(EurekaTasksDtos.Principal principal, int ticketId, int messageId, boolean participated,
			String trxName) {
		int changed = DB.executeUpdateEx(
				"UPDATE EKT_ChatParticipant SET LastReadMessage_ID=?," + (participated
						? "FirstParticipatedAt=COALESCE(FirstParticipatedAt,CURRENT_TIMESTAMP)," : "")
						+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_User_ID=? AND IsActive='Y'",
				new Object[] { messageId, principal.adUserId, ticketId, principal.adUserId }, trxName);
		if (changed == 0) {
			DB.executeUpdateEx(
					"INSERT INTO EKT_ChatParticipant(EKT_ChatParticipant_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,AD_User_ID,LastReadMessage_ID,FirstParticipatedAt,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(nextval('ekt_chatparticipant_seq'),0,0,?,?,?," + (participated ? "CURRENT_TIMESTAMP" : "NULL") + ",'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
					new Object[] { ticketId, principal.adUserId, messageId, principal.adUserId, principal.adUserId }, trxName);
		}
	}

	/**
	 * Uses the highest active message id across all the ticket's conversations as the read mark.
	 * It runs with a null trxName, outside any caller transaction. A ticket with no messages
	 * yields 0 and is left untouched.
	 */
	private void markChatRead(EurekaTasksDtos.Principal principal, int ticketId) {
		int last = DB.getSQLValue(null,
				"SELECT COALESCE(MAX(m.EKT_ChatMessage_ID),0) FROM EKT_Conversation c JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=c.EKT_Conversation_ID AND m.IsActive='Y' WHERE c.EKT_Ticket_ID=?",
				ticketId);
		if (last > 0) {
			upsertParticipant(principal, ticketId, last, false, null);
		}
	}

}
