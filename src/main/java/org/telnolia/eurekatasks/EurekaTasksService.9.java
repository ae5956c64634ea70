/*
 * Chat ticket attachments are stored and served here, along with listings of chat tickets for an
 * inbox and for a requester. Writes run in their own Trx: the ticket is locked, editability and
 * ownership are checked, and then the database row and the file on disk are written or retired
 * together. Reads first check ticket access, then join attachment, message, conversation and
 * ticket rows under an AccessScope SQL fragment. Content is read from the Content column or,
 * failing that, from the stored RelativePath, with a check that the path's company matches the
 * ticket's source client. Ticket change events fire only after a write has committed.
 */
package org.telnolia.eurekatasks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaTasksService
{
	/**
	 * Used only to log attachment work that fails after the main transaction has already closed.
	 */
	private static final CLogger LOG = CLogger.getCLogger(EurekaTasksService.class);

	/** Fragmento SQL de alcance de acceso con sus parametros. */
	static final class AccessScope
	{
		/**
		 * Boolean SQL condition on a ticket alias, appended after AND into a WHERE clause.
		 */
		final String sql;
		/**
		 * Bound in the order their placeholders appear in sql, so callers append them at the point
		 * where the fragment sits in the full statement.
		 */
		final Object[] params;

		AccessScope(String sql, Object[] params)
		{
			this.sql = sql;
			this.params = params;
		}
	}

	/**
	 * Agrega un archivo adjunto a un mensaje de chat propio ya guardado.
	 * Si el chat estaba cerrado y quien adjunta no es soporte, lo reabre.
	 */
	public void addChatAttachment(EurekaTasksDtos.Principal principal, int ticketId, String clientMessageKey,
		String fileName, String contentType, byte[] content)
	{
		// Access is checked before the transaction opens and again inside it by lockTicketAccess,
		// which takes the lock that the limit checks below rely on.
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		// The client key is the only way to find the caller's own message, so a blank key is
		// refused before any upload validation or I/O.
		if (blank(clientMessageKey))
			throw new IllegalArgumentException("Falta la clave del mensaje para adjuntar archivos");
		EurekaTasksAttachmentPolicy.ValidatedAttachment validated =
			EurekaTasksAttachmentPolicy.validateUpload(fileName, contentType, content);
		// From here on, the policy's normalized name and type are used instead of the raw
		// arguments, both for storage and for the row.
		fileName = validated.fileName;
		String type = validated.contentType;
		String trxName = Trx.createTrxName("EKTChatImage");
		Trx trx = Trx.get(trxName, true);
		// Stays null until a file is written; the catch block deletes the file only when this has
		// been set.
		Path saved = null;
		try
		{
			lockTicketAccess(principal, ticketId, trxName);
			// The FOR UPDATE row lock serializes concurrent uploads to the same ticket, so the
			// count and size checks below see a stable total.
			String state = DB.getSQLValueString(trxName,
				"SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=? FOR UPDATE",
				ticketId);
			if ("FINISHED".equals(state))
				throw new IllegalStateException("El chat está terminado y es de solo lectura");
			// Matches only an active message in this ticket whose author is the caller; a message
			// from another user yields no id and is refused.
			int messageId = DB.getSQLValue(trxName,
				"SELECT m.EKT_ChatMessage_ID FROM EKT_ChatMessage m "
					+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
					+ "WHERE c.EKT_Ticket_ID=? AND m.ClientMessageKey=? AND m.Author_AD_User_ID=? "
					+ "AND m.IsActive='Y'", ticketId, clientMessageKey, principal.adUserId);
			if (messageId <= 0)
				throw new SecurityException("No se encontró el mensaje propio para adjuntar el archivo");
			int sourceClientId = DB.getSQLValue(trxName,
				"SELECT Source_AD_Client_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId);
			// A retry that re-sends the same name and bytes for the message commits without
			// writing anything, so the call is idempotent.
			if (hasSameAttachment(messageId, truncate(fileName, 255), content, sourceClientId, trxName))
			{
				trx.commit(true);
				return;
			}
			// Las comprobaciones de limites ocurren despues del candado del Ticket.
			if (DB.getSQLValueEx(trxName,
				"SELECT COUNT(*) FROM EKT_ChatAttachment "
					+ "WHERE EKT_ChatMessage_ID=? AND IsActive='Y'", messageId) >= 10)
				throw new IllegalArgumentException("Puedes adjuntar hasta diez archivos por mensaje");
			int savedBytes = DB.getSQLValueEx(trxName,
				"SELECT COALESCE(SUM(FileSize),0)::integer FROM EKT_ChatAttachment "
					+ "WHERE EKT_ChatMessage_ID=? AND IsActive='Y'", messageId);
			// The long cast keeps the sum from overflowing int. Example: 40 MiB already saved plus
			// a 12 MiB upload gives 54525952, which is over 52428800 (50 MiB), so it is refused.
			if (savedBytes + (long) content.length > 52428800L)
				throw new IllegalArgumentException("Los adjuntos del mensaje superan 50 MiB");
			// A client upload to a CLOSED chat reopens it within the same transaction, so the
			// reopen rolls back if the insert fails; support uploads leave the state as it is.
			if ("CLOSED".equals(state) && !principal.isSupport())
				reopenChatInternal(principal, ticketId, "Archivo enviado por el cliente", trxName);
			// The table and record of the ticket's first active link, by lowest link id, are
			// passed to storage; a ticket with no link gives 0 for both.
			int tableId = DB.getSQLValue(trxName,
				"SELECT COALESCE((SELECT l.AD_Table_ID FROM EKT_TicketLink l "
					+ "WHERE l.EKT_Ticket_ID=t.EKT_Ticket_ID AND l.IsActive='Y' "
					+ "ORDER BY l.EKT_TicketLink_ID LIMIT 1),0) "
					+ "FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=?", ticketId);
			int recordId = DB.getSQLValue(trxName,
				"SELECT COALESCE((SELECT l.Record_ID FROM EKT_TicketLink l "
					+ "WHERE l.EKT_Ticket_ID=t.EKT_Ticket_ID AND l.IsActive='Y' "
					+ "ORDER BY l.EKT_TicketLink_ID LIMIT 1),0) "
					+ "FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=?", ticketId);
			// The file is written before the row is inserted, so a failed insert or commit leaves
			// a file on disk, which the catch block removes.
			EurekaTasksFileStorage.StoredFile location = EurekaTasksFileStorage.store(
				sourceClientId, tableId, recordId, fileName, type, content);
			saved = location.absolutePath;
			String sql = "INSERT INTO EKT_ChatAttachment(EKT_ChatAttachment_ID,"
				+ "AD_Client_ID,AD_Org_ID,EKT_ChatMessage_ID,FileName,ContentType,FileSize,"
				+ "RelativePath,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
				+ "VALUES(nextval('ekt_chatattachment_seq'),0,0,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
			try (PreparedStatement ps = DB.prepareStatement(sql, trxName))
			{
				ps.setInt(1, messageId);
				ps.setString(2, truncate(fileName, 255));
				ps.setString(3, type);
				// FileSize records the byte length actually received; later limit checks and
				// preview budgets add up this column.
				ps.setInt(4, content.length);
				ps.setString(5, location.relativePath);
				ps.setInt(6, principal.adUserId);
				ps.setInt(7, principal.adUserId);
				ps.executeUpdate();
			}
			trx.commit(true);
			// The event fires only after a successful commit, so listeners never see an
			// uncommitted attachment.
			EurekaTasksEvents.changed(ticketId);
		}
		catch (Exception e)
		{
			trx.rollback();
			// If cleanup fails, that error is attached to the original exception as suppressed, so
			// the original cause is the one thrown.
			if (saved != null)
			{
				try { Files.deleteIfExists(saved); }
				catch (Exception cleanupFailure) { e.addSuppressed(cleanupFailure); }
			}
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			// Checked exceptions such as SQL or I/O failures reach callers as
			// IllegalStateException; runtime ones are rethrown unchanged.
			throw new IllegalStateException("No fue posible guardar el archivo", e);
		}
		finally
		{
			trx.close();
		}
	}

	/** Retira un adjunto de un chat editable; solo su autor o soporte pueden hacerlo. */
	public void removeChatAttachment(EurekaTasksDtos.Principal principal, int ticketId, int attachmentId)
	{
		requirePrincipal(principal);
		String trxName = Trx.createTrxName("EKTAttachmentRemove");
		Trx trx = Trx.get(trxName, true);
		try
		{
			// The ticket lock is taken before the writable check and the attachment lookup, which
			// keeps removals ordered with uploads on the same ticket.
			lockTicketAccess(principal, ticketId, trxName);
			requireWritableTicket(ticketId, trxName);
			// FOR UPDATE OF a locks only the attachment row, so a concurrent removal of the same
			// attachment waits and then sees IsActive='N'.
			String sql = "SELECT a.CreatedBy FROM EKT_ChatAttachment a "
				+ "JOIN EKT_ChatMessage m ON m.EKT_ChatMessage_ID=a.EKT_ChatMessage_ID "
				+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
				+ "WHERE a.EKT_ChatAttachment_ID=? AND c.EKT_Ticket_ID=? "
				+ "AND a.AD_Client_ID=0 AND m.AD_Client_ID=0 AND c.AD_Client_ID=0 "
				+ "AND a.IsActive='Y' AND m.IsActive='Y' AND c.IsActive='Y' FOR UPDATE OF a";
			int author = DB.getSQLValueEx(trxName, sql, attachmentId, ticketId);
			// A negative result, which covers no matching active attachment in this ticket, is
			// refused just like an author who is not the caller; support may remove any author's
			// file.
			if (author < 0 || (!principal.isSupport() && author != principal.adUserId))
				throw new SecurityException("No tienes permiso para eliminar este adjunto.");
			// A soft delete: the row is hidden and its inline Content cleared, while the file on
			// disk is left for the cleanup step after commit.
			DB.executeUpdateEx("UPDATE EKT_ChatAttachment SET IsActive='N',Content=NULL,"
				+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_ChatAttachment_ID=?",
				new Object[] {principal.adUserId, attachmentId}, trxName);
			trx.commit(true);
		}
		catch (Exception failure)
		{
			trx.rollback();
			if (failure instanceof RuntimeException)
				throw (RuntimeException) failure;
			throw new IllegalStateException("No se pudo eliminar el adjunto.", failure);
		}
		finally
		{
			trx.close();
		}
		try
		{
			// Runs after the transaction closes, so a failed physical cleanup cannot roll back the
			// hidden state of the attachment.
			EurekaTasksAttachmentRetentionService.cleanupRemovedAttachment(attachmentId);
		}
		catch (Exception failure)
		{
			// El adjunto ya está oculto; solo queda pendiente la limpieza física.
			LOG.log(Level.WARNING, "Limpieza física pendiente del adjunto Tasks "
				+ attachmentId, failure);
		}
		// Fires even when physical cleanup failed, since the attachment is already hidden from
		// listings.
		EurekaTasksEvents.changed(ticketId);
	}

	public List<Map<String, Object>> listChatAttachments(EurekaTasksDtos.Principal principal, int ticketId,
		int messageId)
	{
		// One message with full content; a message with no active attachments yields an empty
		// list, not null.
		return listChatAttachmentsByMessage(principal, ticketId, Collections.singletonList(messageId), true)
			.getOrDefault(messageId, Collections.emptyList());
	}

	public Map<Integer, List<Map<String, Object>>> listChatAttachmentsByMessage(
		EurekaTasksDtos.Principal principal, int ticketId, List<Integer> messageIds, boolean includeContent)
	{
		// Full listing mode: with includeContent, every row's bytes are loaded, and a file that
		// cannot be read makes the whole call fail.
		return listChatAttachmentRows(principal, ticketId, messageIds, includeContent, false);
	}

	/** Lista los adjuntos de los mensajes cargando solo el contenido de imágenes
	 * pequeñas como vista previa. */
	public Map<Integer, List<Map<String, Object>>> listChatAttachmentPreviews(
		EurekaTasksDtos.Principal principal, int ticketId, List<Integer> messageIds, boolean includeImages)
	{
		// Preview mode: only small images receive content, and a file that cannot be read drops
		// that one preview instead of failing the call.
		return listChatAttachmentRows(principal, ticketId, messageIds, includeImages, true);
	}

	private Map<Integer, List<Map<String, Object>>> listChatAttachmentRows(
		EurekaTasksDtos.Principal principal, int ticketId, List<Integer> messageIds, boolean includeContent,
		boolean previewsOnly)
	{
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		// Presupuesto total de bytes de vistas previas por llamada.
		long remainingPreviewBytes = 20971520L;
		Map<Integer, List<Map<String, Object>>> grouped =
			new LinkedHashMap<Integer, List<Map<String, Object>>>();
		// Duplicates and non-positive ids are dropped while first-seen order is kept, so each
		// message appears at most once in the IN list.
		Set<Integer> unique = new LinkedHashSet<Integer>();
		if (messageIds != null)
			for (Integer id : messageIds)
				if (positive(id))
					unique.add(id);
		List<Integer> ids = new ArrayList<Integer>(unique);
		// Una consulta por lote une ticket, mensaje y adjunto con el alcance de acceso.
		AccessScope scope = ticketScope(principal, "t");
		// Batches of 500 ids cap the number of IN placeholders per statement; 1200 ids run as 500,
		// 500 and 200.
		for (int from = 0; from < ids.size(); from += 500)
		{
			List<Integer> batch = ids.subList(from, Math.min(ids.size(), from + 500));
			// Parameter order matches the SQL: ticket id, then the batch ids, then the scope
			// parameters that follow the final AND.
			List<Object> params = new ArrayList<Object>();
			params.add(ticketId);
			params.addAll(batch);
			Collections.addAll(params, scope.params);
			String placeholders = String.join(",", Collections.nCopies(batch.size(), "?"));
			String sql = "SELECT a.EKT_ChatAttachment_ID AS id,a.EKT_ChatMessage_ID AS messageid,"
				+ "a.FileName AS filename,a.ContentType AS contenttype,"
				+ (includeContent && !previewsOnly ? "a.Content" : "NULL")
				+ " AS content,a.FileSize AS filesize,a.CreatedBy AS createdby,"
				+ "a.RelativePath AS relativepath,t.Source_AD_Client_ID AS sourceclientid "
				+ "FROM EKT_ChatAttachment a "
				+ "JOIN EKT_ChatMessage m ON m.EKT_ChatMessage_ID=a.EKT_ChatMessage_ID "
				+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
				+ "JOIN EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID "
				+ "WHERE c.EKT_Ticket_ID=? AND m.EKT_ChatMessage_ID IN (" + placeholders + ") "
				+ "AND a.IsActive='Y' AND m.IsActive='Y' AND c.IsActive='Y' "
				+ "AND t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql
				+ " ORDER BY a.EKT_ChatMessage_ID,a.EKT_ChatAttachment_ID";
			List<Map<String, Object>> rows = query(sql, params.toArray());
			if (includeContent && !previewsOnly)
				loadAttachmentContent(rows);
			if (includeContent && previewsOnly)
			{
				List<Map<String, Object>> previews = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : rows)
				{
					// A missing or non-numeric FileSize becomes -1, which fails the size > 0 test,
					// so such rows are never previewed.
					long size = row.get("filesize") instanceof Number
						? ((Number) row.get("filesize")).longValue() : -1L;
					if (string(row.get("contenttype")).startsWith("image/")
						&& size > 0L && size <= 5242880L
						&& size <= remainingPreviewBytes)
					{
						previews.add(row);
						remainingPreviewBytes -= size;
					}
				}
				if (!previews.isEmpty())
				{
					List<Object> previewIds = new ArrayList<Object>();
					for (Map<String, Object> row : previews)
						previewIds.add(row.get("id"));
					String previewSlots = String.join(",", Collections
						.nCopies(previewIds.size(), "?"));
					// This second query is limited to ids taken from rows already filtered by
					// ticket and scope.
					List<Map<String, Object>> blobs = query("SELECT EKT_ChatAttachment_ID AS id,"
						+ "Content AS content FROM EKT_ChatAttachment WHERE "
						+ "EKT_ChatAttachment_ID IN (" + previewSlots + ")", previewIds.toArray());
					Map<Integer, Object> contentById = new HashMap<Integer, Object>();
					for (Map<String, Object> blob : blobs)
						contentById.put(((Number) blob.get("id")).intValue(), blob.get("content"));
					for (Map<String, Object> row : previews)
						row.put("content", contentById.get(((Number) row.get("id")).intValue()));
					for (Map<String, Object> row : previews)
					{
						try
						{
							// Each row is loaded on its own, so that a bad stored path removes
							// only that row's content.
							loadAttachmentContent(Collections.singletonList(row));
						}
						catch (RuntimeException unavailable)
						{
							// Una ruta inválida invalida solo la vista previa, no el historial.
							row.remove("content");
							LOG.log(Level.WARNING, "No se pudo cargar la vista previa del adjunto "
								+ row.get("id"), unavailable);
						}
					}
				}
			}
			for (Map<String, Object> row : rows)
			{
				// Rows come ordered by message and then attachment id, so each message's list
				// keeps attachment order, and the LinkedHashMap keeps messages in first-seen
				// order.
				int id = ((Number) row.get("messageid")).intValue();
				grouped.computeIfAbsent(id, key -> new ArrayList<Map<String, Object>>()).add(row);
			}
		}
		return grouped;
	}

	public Map<String, Object> getChatAttachment(EurekaTasksDtos.Principal principal, int ticketId,
		int attachmentId)
	{
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		List<Map<String, Object>> rows = query("SELECT a.EKT_ChatAttachment_ID AS id,a.FileName AS filename,"
			+ "a.ContentType AS contenttype,a.Content AS content,a.RelativePath AS relativepath,"
			+ "t.Source_AD_Client_ID AS sourceclientid "
			+ "FROM EKT_ChatAttachment a "
			+ "JOIN EKT_ChatMessage m ON m.EKT_ChatMessage_ID=a.EKT_ChatMessage_ID "
			+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
			+ "JOIN EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID "
			+ "WHERE a.EKT_ChatAttachment_ID=? AND t.EKT_Ticket_ID=? "
			+ "AND a.IsActive='Y' AND m.IsActive='Y' AND c.IsActive='Y' "
			+ "AND t.IsActive='Y' AND t.AD_Client_ID=0", attachmentId, ticketId);
		// Zero rows, meaning inactive or outside this ticket, are reported as an access error
		// rather than not found.
		if (rows.size() != 1)
			throw new SecurityException("El archivo no pertenece a una conversación accesible");
		loadAttachmentContent(rows);
		Map<String, Object> result = rows.get(0);
		Object content = result.get("content");
		if (!(content instanceof byte[]))
			throw new IllegalStateException("El archivo adjunto no está disponible");
		// Name and type are re-validated against the stored bytes, and the normalized values
		// replace the stored ones in the result.
		EurekaTasksAttachmentPolicy.ValidatedAttachment valid =
			EurekaTasksAttachmentPolicy.validate(string(result.get("filename")),
				string(result.get("contenttype")), (byte[]) content);
		result.put("filename", valid.fileName);
		result.put("contenttype", valid.contentType);
		return result;
	}

	private void loadAttachmentContent(List<Map<String, Object>> rows)
	{
		for (Map<String, Object> row : rows)
		{
			// Rows that already hold bytes, or that have no stored path, are left as they are; a
			// path-less row with no inline content keeps a null content.
			if (row.get("content") instanceof byte[] || blank(string(row.get("relativepath"))))
				continue;
			try
			{
				int clientId = ((Number) row.get("sourceclientid")).intValue();
				String relative = string(row.get("relativepath"));
				String normalized = relative.replace('\\', '/');
				int storageClientId = clientId;
				// A path such as Task/1000000/f.png carries its company as the second segment,
				// which must equal the ticket's source client; a path with only two segments falls
				// back to the ticket's client.
				if (normalized.startsWith("Task/"))
				{
					String[] parts = normalized.split("/", 3);
					if (parts.length == 3)
					{
						try { storageClientId = Integer.parseInt(parts[1]); }
						catch (NumberFormatException invalid)
						{
							throw new SecurityException("La compañía del archivo adjunto no es válida");
						}
					}
				}
				if (storageClientId != clientId)
					throw new SecurityException("El archivo adjunto pertenece a otra compañía");
				// Task/ paths go through file storage; any other path is resolved by the legacy
				// lookup with the raw, unnormalized string.
				Path file = normalized.startsWith("Task/")
					? EurekaTasksFileStorage.resolve(storageClientId, normalized)
					: legacyAttachmentFile(clientId, relative);
				// Files over 25 MiB (26214400) or that are not regular files are refused instead
				// of being read into memory.
				if (!Files.isRegularFile(file) || Files.size(file) > 26214400L)
					throw new SecurityException("Ruta o tamaño de adjunto inválido");
				row.put("content", Files.readAllBytes(file));
			}
			catch (Exception e)
			{
				// Every failure, including the company checks above, reaches callers as
				// IllegalStateException with the cause attached.
				throw new IllegalStateException("No fue posible recuperar el archivo adjunto", e);
			}
		}
	}

	public List<Map<String, Object>> listChatInbox(EurekaTasksDtos.Principal principal, String filter,
		int clientId, int offset, int limit)
	{
		requirePrincipal(principal);
		// A blank filter defaults to OPEN; other values are trimmed and uppercased with ROOT, so "
		// closed " becomes CLOSED.
		String selected = blank(filter) ? "OPEN" : filter.trim().toUpperCase(Locale.ROOT);
		if (!"ALL".equals(selected) && !"PENDING".equals(selected)
			&& !"OPEN".equals(selected)
			&& !"IN_PROGRESS".equals(selected)
			&& !"CLOSED".equals(selected)
			&& !"FINISHED".equals(selected))
			throw new IllegalArgumentException("Filtro de chat inválido");
		// A clientId of 0 or less means no company filter; a positive one must be the caller's own
		// company unless the caller can view all clients.
		if (clientId > 0 && !principal.canViewAllClients && clientId != principal.sourceClientId)
			throw new SecurityException("No puede consultar chats de otra compañía");
		AccessScope scope = ticketScope(principal, "t");
		List<Object> parameters = new ArrayList<Object>();
		// Scope parameters come first because scope.sql is the first placeholder-bearing part of
		// the WHERE clause, followed by clientId and the status.
		for (Object value : scope.params)
			parameters.add(value);
		StringBuilder where = new StringBuilder(" WHERE t.AD_Client_ID=0 AND t.TicketType='CHAT' "
			+ "AND t.IsActive='Y' AND ").append(scope.sql);
		if (clientId > 0)
		{
			where.append(" AND t.Source_AD_Client_ID=?");
			parameters.add(clientId);
		}
		if ("PENDING".equals(selected))
			where.append(" AND s.Value='OPEN' AND ").append(pendingChatSql("t"));
		else if (!"ALL".equals(selected))
		{
			where.append(" AND s.Value=?");
			parameters.add(selected);
		}
		int safeOffset = Math.max(0, offset);
		// El filtro ALL se limita a los 30 chats más recientes.
		if ("ALL".equals(selected) && safeOffset >= 30)
			return new ArrayList<Map<String, Object>>();
		// Example for ALL: offset 25 with limit 10 gives min(10, 30-25) = 5 rows, so paging never
		// goes past the 30th chat. Other filters are capped at 100 rows.
		int safeLimit = "ALL".equals(selected)
			? Math.min(Math.max(1, limit), 30 - safeOffset)
			: Math.min(Math.max(1, limit), 100);
		// Only PENDING and OPEN join the pending subquery, so every other filter returns a typed
		// null for oldestpendingat.
		String pendingAt = "PENDING".equals(selected)
			|| "OPEN".equals(selected)
			? "pending.pendingat" : "NULL::timestamp";
		String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,"
			+ "t.ResolutionState AS state,t.ContextTitle AS contexttitle,t.Source_AD_Client_ID AS sourceclientid,"
			+ "c.Name AS clientname,COALESCE(u.Name,t.RequesterName,'Cliente') AS requestername,"
			+ "COALESCE(lm.created,t.Updated) AS lastactivity,lm.body AS lastbody,t.Description AS previewbody,"
			+ pendingAt + " AS oldestpendingat,"
			+ "attention.isunopened AS isunopened,attention.awaitinghuman AS awaitinghuman,"
			+ "(t.ResolutionState<>'FINISHED' AND (attention.isunopened OR attention.awaitinghuman)) "
			+ "AS needsattention,"
			+ (principal.isSupport() ? "(t.IsActive='Y')" : "FALSE") + " AS canfinish "
			+ "FROM EKT_Ticket t "
			+ "JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.AD_Client_ID=0 "
			+ "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
			+ "LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
			+ "LEFT JOIN LATERAL (SELECT m.BodyText AS body,m.Created AS created "
			+ "FROM EKT_Conversation cv JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
			+ "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND m.IsActive='Y' "
			+ "ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC LIMIT 1) lm ON true "
			+ EurekaTasksHumanAttentionSql.flagsJoin("t", "attention")
			+ ("PENDING".equals(selected)
				? oldestPendingClientJoin("t", "pending")
				: ("OPEN".equals(selected)
					? oldestPendingClientJoin("t", "pending", true) : ""))
			+ where
			+ " ORDER BY COALESCE(lm.created,t.Updated) DESC,t.EKT_Ticket_ID DESC LIMIT "
			+ safeLimit + " OFFSET " + safeOffset;
		return query(sql, parameters.toArray());
	}

	/** Obtiene el chat abierto, en curso o cerrado más reciente del usuario solicitante. */
	public int latestOwnedOpenOrResolvedChat(EurekaTasksDtos.Principal principal)
	{
		requirePrincipal(principal);
		AccessScope scope = ticketScope(principal, "t");
		List<Object> parameters = new ArrayList<Object>();
		// The requester id is bound first because its placeholder comes before scope.sql in the
		// WHERE clause.
		parameters.add(principal.adUserId);
		for (Object value : scope.params)
			parameters.add(value);
		// Ordena por el último mensaje activo o, si no hay, por la actualización del Ticket.
		String sql = "SELECT t.EKT_Ticket_ID AS id FROM EKT_Ticket t "
			+ "JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.AD_Client_ID=0 "
			+ "WHERE t.AD_Client_ID=0 AND t.TicketType='CHAT' AND t.IsActive='Y' "
			+ "AND t.RequesterUser_ID=? AND s.Value IN ('OPEN','IN_PROGRESS','CLOSED') "
			+ "AND " + scope.sql + " "
			+ "ORDER BY COALESCE((SELECT m.Created FROM EKT_Conversation cv "
			+ "JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
			+ "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND m.IsActive='Y' "
			+ "ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC LIMIT 1),t.Updated) DESC,"
			+ "t.EKT_Ticket_ID DESC LIMIT 1";
		List<Map<String, Object>> rows = query(sql, parameters.toArray());
		// Returns 0 when the user has no active chat in OPEN, IN_PROGRESS or CLOSED state.
		return rows.isEmpty() ? 0 : number(rows.get(0).get("id"));
	}

	public List<Map<String, Object>> listOwnOpenChats(EurekaTasksDtos.Principal principal, int limit)
	{
		// Delegates with 0 as the second argument.
		return listOwnOpenChats(principal, 0, limit);
	}

}
