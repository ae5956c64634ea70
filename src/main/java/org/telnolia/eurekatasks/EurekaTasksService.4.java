/*
 * Applies support-side edits to EKT_Ticket rows: full field edits, conversion between CHAT and
 * REQUEST, the important and urgent marks, and the card color. Each public method checks the
 * principal and its arguments, then opens its own named Trx and reads the current ticket inside
 * it. It compares that ticket against caller-supplied expected values to reject stale edits, then
 * writes the change and its audit events through the same trxName and commits. On any failure it
 * rolls back, rethrows runtime exceptions unchanged and wraps checked ones in
 * IllegalStateException; the transaction is closed on every path. EurekaTasksEvents.changed runs
 * only after a successful commit.
 */
package org.telnolia.eurekatasks;
import java.sql.PreparedStatement;
import java.util.Objects;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaTasksService {

	/**
	 * Rewrites every editable field in one statement. Staleness is checked twice: against the
	 * loaded old.updated before any write, and again by adding "AND Updated=?" to the UPDATE so
	 * the row count catches a change made between the read and the write.
	 */
	public void updateTicket(EurekaTasksDtos.Principal principal, EurekaTasksDtos.TicketUpdateRequest request) {
		requireSupport(principal);
		// Argument checks run before a transaction is opened, so rejected input never creates a
		// Trx.
		if ((request == null) || (request.ticketId <= 0) || blank(request.title))
			throw new IllegalArgumentException("Ticket y título son obligatorios");

		// A blank format defaults to HTML before normalizing, and the description is normalized
		// against the resolved format, so these two lines must stay in this order.
		request.bodyFormat = normalizeBodyFormat(blank(request.bodyFormat) ? "HTML" : request.bodyFormat);
		request.description = normalizeBody(request.description, request.bodyFormat);
		String trxName = Trx.createTrxName("EKTUpdate");
		Trx trx = Trx.get(trxName, true);
		try {
			requireSupport(principal);
			// The returned snapshot supplies the before-values for every audit entry below and the
			// fallback start date.
			EurekaTasksDtos.TicketDetail old = loadTicketForUpdate(principal, request.ticketId, trxName);
			requireWritableTicket(request.ticketId, trxName);
			// When expectedUpdated is null this check is skipped and the UPDATE carries no Updated
			// condition, so the write succeeds whatever the current timestamp is.
			if ((request.expectedUpdated != null) && !request.expectedUpdated.equals(old.updated))
				throw new IllegalStateException(
						"El ticket cambió mientras lo editaba. Recargue el detalle antes de guardar nuevamente.");
			validateStatus(request.statusId, old.boardId, trxName);
			int sourceClientId = sourceClient(principal, request.sourceClientId);
			validateSource(sourceClientId, 0, trxName);
			validateVisibleClientChange(principal, sourceClientId, old.sourceClientId, trxName);
			// The linked document is revalidated only when the source client actually changes and
			// the ticket has both a document table and a record.
			if ((sourceClientId != old.sourceClientId) && (old.documentTableId != null) && (old.documentRecordId != null))
				validateDocument(principal, sourceClientId, old.documentTableId, old.documentRecordId,
						old.documentWindowId);
			validateAssignableUser(principal, request.assignedUserId, old.assignedUserId, trxName);
			request.requesterRoleType = normalizeRequesterRoleType(request.requesterRoleType);
			validateRequesterRoleType(request.requesterRoleType, old.requesterRoleType, trxName);
			// An unspecified start date keeps the stored one rather than clearing it, and the
			// range check runs on the merged pair.
			if (!request.startDateSpecified)
				request.startDate = old.startDate;
			validateCommitmentRange(request.startDate, request.dueDate);
			String newStatusName = lookupName("EKT_Status", "EKT_Status_ID", request.statusId, trxName);
			// The "Sin asignar" placeholder matches the one used for the old assignee below, so
			// clearing or keeping no assignee audits like with like.
			String newAssigneeName = positive(request.assignedUserId)
					? lookupName("AD_User", "AD_User_ID", request.assignedUserId, trxName)
					: "Sin asignar";
			// A completion snapshot is taken only when the status really changes and the new
			// status is FINISHED on the CHAT board. It runs before the UPDATE, so it sees the row
			// as it was.
			if ((old.statusId != request.statusId)
					&& (DB.getSQLValue(trxName,
							"SELECT COUNT(*) FROM EKT_Status s JOIN EKT_Board b ON b.EKT_Board_ID=s.EKT_Board_ID WHERE s.EKT_Status_ID=? AND s.Value='FINISHED' AND b.Value='CHAT'",
							request.statusId) == 1))
				recordCompletionSnapshot(principal, request.ticketId, trxName);
			// In SQL the CASE reads the column's pre-update value, which is why parameters 4 and 5
			// both bind sourceClientId. For example, a stored client 11 moved to 12 resets the org
			// to 0, while keeping 11 leaves the org unchanged.
			String sql = "UPDATE EKT_Ticket SET Title=?,Description=?,DescriptionFormat=?,Source_AD_Client_ID=?,Source_AD_Org_ID=CASE WHEN Source_AD_Client_ID<>? THEN 0 ELSE Source_AD_Org_ID END,Area=?,RequesterRoleType=?,AssignedUser_ID=?,DueDate=?,StartDate=?,EKT_Status_ID=?,IsImportant=?,IsUrgent=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0"
					+ (request.expectedUpdated == null ? "" : " AND Updated=?");
			try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
				ps.setString(1, truncate(request.title.trim(), 255));
				ps.setString(2, request.description);
				ps.setString(3, request.bodyFormat);
				ps.setInt(4, sourceClientId);
				ps.setInt(5, sourceClientId);
				ps.setString(6, truncate(request.area, 80));
				ps.setString(7, request.requesterRoleType);
				setNullableInt(ps, 8, request.assignedUserId);
				ps.setTimestamp(9, request.dueDate);
				ps.setTimestamp(10, request.startDate);
				ps.setInt(11, request.statusId);
				ps.setString(12, request.important ? "Y" : "N");
				ps.setString(13, request.urgent ? "Y" : "N");
				ps.setInt(14, principal.adUserId);
				ps.setInt(15, request.ticketId);
				if (request.expectedUpdated != null)
					ps.setTimestamp(16, request.expectedUpdated);
				// Zero rows means Updated moved after it was read, or the row is not under
				// AD_Client_ID=0. Throwing here rolls back the completion snapshot as well.
				if (ps.executeUpdate() != 1)
					throw new IllegalStateException(
							"El ticket cambió mientras lo editaba. Recargue el detalle antes de guardar nuevamente.");
			}
			// Active links follow the ticket to its new client, with their org reset to 0, only
			// when the client changed.
			if (sourceClientId != old.sourceClientId)
				DB.executeUpdateEx(
						"UPDATE EKT_TicketLink SET Source_AD_Client_ID=?,Source_AD_Org_ID=0,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND IsActive='Y'",
						new Object[] { Integer.valueOf(sourceClientId), Integer.valueOf(principal.adUserId),
								Integer.valueOf(request.ticketId) },
						trxName);
			if (old.statusId != request.statusId)
				syncResolutionFromStatus(principal, request.ticketId, request.statusId, trxName);
			// Each auditChange receives the before and after values. The description is logged
			// only as a change marker, without its text, and only when it differs.
			auditChange(principal, request.ticketId, "TITLE_CHANGED", old.title, request.title, "Título actualizado",
					trxName);
			auditChange(principal, request.ticketId, "CLIENT_CHANGED", old.clientName,
					lookupName("AD_Client", "AD_Client_ID", sourceClientId, trxName), "Empresa actualizada",
					trxName);
			if (!same(old.description, request.description))
				insertEvent(principal, request.ticketId, "DESCRIPTION_CHANGED", null, null, "Descripción actualizada",
						trxName);
			auditChange(principal, request.ticketId, "IMPORTANT_CHANGED", old.important ? "Y" : "N",
					request.important ? "Y" : "N", "Marca Importante actualizada", trxName);
			auditChange(principal, request.ticketId, "URGENT_CHANGED", old.urgent ? "Y" : "N",
					request.urgent ? "Y" : "N", "Marca Urgente actualizada", trxName);
			auditChange(principal, request.ticketId, "AREA_CHANGED", old.area, request.area, "Área actualizada",
					trxName);
			auditChange(principal, request.ticketId, "REQUESTER_ROLE_TYPE_CHANGED", old.requesterRoleType,
					request.requesterRoleType, "Tipo del solicitante actualizado", trxName);
			auditChange(principal, request.ticketId, "ASSIGNEE_CHANGED",
					blank(old.assignedUserName) ? "Sin asignar" : old.assignedUserName, newAssigneeName,
					"Técnico actualizado", trxName);
			auditChange(principal, request.ticketId, "START_DATE_CHANGED", string(old.startDate),
					string(request.startDate), "Inicio del compromiso actualizado", trxName);
			auditChange(principal, request.ticketId, "DUE_DATE_CHANGED", string(old.dueDate), string(request.dueDate),
					"Fecha compromiso actualizada", trxName);
			auditChange(principal, request.ticketId, "STATUS_CHANGED", old.statusName, newStatusName,
					"Estado actualizado", trxName);
			// Runs last, inside the same transaction, after all audit rows are written.
			advanceAssignedTicket(request.ticketId, principal.adUserId, trxName);
			// Commit comes before the notification, so listeners never hear about a change that
			// was rolled back.
			trx.commit(true);
			EurekaTasksEvents.changed(request.ticketId);
		} catch (Exception e) {
			trx.rollback();
			// Runtime exceptions keep their Spanish user-facing messages; only checked ones such
			// as SQLException get the generic wrapper.
			if ((e instanceof RuntimeException))
				throw ((RuntimeException) e);
			throw new IllegalStateException("No fue posible actualizar el ticket", e);
		} finally {
			trx.close();
		}
	}

	/**
	 * Switches a ticket between CHAT and REQUEST. It moves the ticket to the target board, picks a
	 * status consistent with the old ResolutionState, renumbers TicketNo and, for REQUEST, fixes
	 * an owner.
	 */
	public void convertTicketType(EurekaTasksDtos.Principal principal, int ticketId, String targetType) {
		requireSupport(principal);
		if (ticketId <= 0)
			throw new IllegalArgumentException("El requerimiento es obligatorio");
		// The target is case-insensitive, so " chat " becomes "CHAT".
		String target = targetType == null ? "" : targetType.trim().toUpperCase(java.util.Locale.ROOT);
		if (!"CHAT".equals(target) && !"REQUEST".equals(target))
			throw new IllegalArgumentException("El tipo destino debe ser CHAT o REQUEST");
		String trxName = Trx.createTrxName("EKTConvert");
		Trx trx = Trx.get(trxName, true);
		try {
			lockTicketAccess(principal, ticketId, trxName);
			requireWritableTicket(ticketId, trxName);
			String oldType = DB.getSQLValueString(trxName, "SELECT TicketType FROM EKT_Ticket WHERE EKT_Ticket_ID=?",
					ticketId);
			String oldResolution = DB.getSQLValueString(trxName,
					"SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId);
			if (!"CHAT".equals(oldType) && !"REQUEST".equals(oldType))
				throw new IllegalArgumentException("El tipo actual no se puede convertir");
			// Converting to the current type commits and returns with no event and no
			// notification; finally still closes the Trx.
			if (target.equals(oldType)) {
				trx.commit(true);
				return;
			}
			// The board is chosen by its Value: the CHAT board, or the CLIENT board for REQUEST. A
			// non-positive result means no active board was found.
			int boardId = "CHAT".equals(target)
					? DB.getSQLValue(trxName,
							"SELECT EKT_Board_ID FROM EKT_Board WHERE AD_Client_ID=0 AND Value='CHAT' AND IsActive='Y'")
					: DB.getSQLValue(trxName,
							"SELECT EKT_Board_ID FROM EKT_Board WHERE AD_Client_ID=0 AND Value='CLIENT' AND IsActive='Y'");
			if (boardId <= 0)
				throw new IllegalStateException("Falta configurar el tablero destino");
			int statusId;
			if ("CHAT".equals(target)) {
				// A CLOSED resolution maps to the board's CLOSED status; anything else maps to
				// OPEN.
				statusId = statusId(boardId, "CLOSED".equals(oldResolution) ? "CLOSED" : "OPEN", trxName);
			} else {
				// Closed tickets take the first closed status ordered by SeqNo, then by id; open
				// ones take firstStatus. A non-positive id means the board has none.
				statusId = "CLOSED".equals(oldResolution)
						? DB.getSQLValue(trxName,
								"SELECT EKT_Status_ID FROM EKT_Status WHERE EKT_Board_ID=? AND AD_Client_ID=0 AND IsActive='Y' AND IsClosed='Y' ORDER BY SeqNo,EKT_Status_ID LIMIT 1",
								boardId)
						: firstStatus(boardId);
				if (statusId <= 0)
					throw new IllegalStateException("El tablero destino no posee un estado coherente");
			}
			// Board and status names are read before the UPDATE so the audit can show the values
			// from before the conversion.
			String oldBoard = DB.getSQLValueString(trxName,
					"SELECT b.Name FROM EKT_Ticket t JOIN EKT_Board b ON b.EKT_Board_ID=t.EKT_Board_ID WHERE t.EKT_Ticket_ID=?",
					ticketId);
			String oldStatus = DB.getSQLValueString(trxName,
					"SELECT s.Name FROM EKT_Ticket t JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID WHERE t.EKT_Ticket_ID=?",
					ticketId);
			Integer owner = null;
			if ("REQUEST".equals(target)) {
				// Owner fallback order: OwnerUser_ID, then AssignedUser_ID, then the author of the
				// latest active, non-AI EUREKA-side chat message, then 0. A 0 makes the converting
				// user the owner.
				int currentOwner = DB.getSQLValue(trxName,
						"SELECT COALESCE(t.OwnerUser_ID,t.AssignedUser_ID,(SELECT m.Author_AD_User_ID FROM EKT_Conversation c JOIN EKT_ChatMessage m USING(EKT_Conversation_ID) WHERE c.EKT_Ticket_ID=t.EKT_Ticket_ID AND m.AuthorSide='EUREKA' AND COALESCE(m.IsAI,'N')='N' AND m.Author_AD_User_ID>0 AND m.IsActive='Y' ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC LIMIT 1),0) FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=?",
						ticketId);
				owner = Integer.valueOf(currentOwner > 0 ? currentOwner : principal.adUserId);
			}
			String oldCode = DB.getSQLValueStringEx(trxName,
					"SELECT TicketNo FROM EKT_Ticket WHERE EKT_Ticket_ID=?", Integer.valueOf(ticketId));
			String newCode = EurekaTasksTicketNumber.convert(oldCode, target);
			// For REQUEST the statement also sets the owner and fills RequesterEmail from the
			// requester user only when it is null or empty. The parameter arrays below must match
			// this: seven values for REQUEST, six for CHAT.
			String update = "UPDATE EKT_Ticket SET TicketNo=?,TicketType=?,EKT_Board_ID=?,EKT_Status_ID=?"
					+ ("REQUEST".equals(target)
							? ",OwnerUser_ID=?,RequesterEmail=COALESCE(NULLIF(RequesterEmail,''),(SELECT EMail FROM AD_User WHERE AD_User_ID=EKT_Ticket.RequesterUser_ID))"
							: "")
					+ ",Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0";
			Object[] updateParams = "REQUEST".equals(target)
					? new Object[] { newCode, target, Integer.valueOf(boardId), Integer.valueOf(statusId), owner,
							Integer.valueOf(principal.adUserId), Integer.valueOf(ticketId) }
					: new Object[] { newCode, target, Integer.valueOf(boardId), Integer.valueOf(statusId),
							Integer.valueOf(principal.adUserId), Integer.valueOf(ticketId) };
			int changed = DB.executeUpdateEx(update, updateParams, trxName);
			if (changed != 1)
				throw new IllegalStateException("No se encontró el requerimiento");
			// Active conversations on the REQUEST channel are moved to CHAT, then a CHAT
			// conversation titled after the ticket is ensured before the resolution is synced from
			// the new status.
			if ("CHAT".equals(target))
				DB.executeUpdateEx(
						"UPDATE EKT_Conversation SET Channel='CHAT',Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND Channel='REQUEST' AND IsActive='Y'",
						new Object[] { Integer.valueOf(principal.adUserId), Integer.valueOf(ticketId) }, trxName);
			if ("CHAT".equals(target)) {
				ensureMessageConversation(principal, ticketId, "CHAT",
						DB.getSQLValueStringEx(trxName, "SELECT Title FROM adempiere.EKT_Ticket WHERE EKT_Ticket_ID=?",
								Integer.valueOf(ticketId)),
						trxName);
				syncResolutionFromStatus(principal, ticketId, statusId, trxName);
			} else {
				// REQUEST keeps a CLOSED resolution and reopens anything else. Reopening clears
				// the closing, finishing and reminder fields, and AutoFinishAt is cleared in both
				// cases.
				String resolution = "CLOSED".equals(oldResolution) ? "CLOSED" : "OPEN";
				String lifecycle = "CLOSED".equals(resolution)
						? "ResolutionState=?,AutoFinishAt=NULL,UpdatedBy=?"
						: "ResolutionState=?,ClosedAt=NULL,ClosedBy=NULL,FinishedAt=NULL,FinishedBy=NULL,FinishReason=NULL,ReminderSentAt=NULL,ReminderStatus=NULL,AutoFinishAt=NULL,UpdatedBy=?";
				DB.executeUpdateEx("UPDATE EKT_Ticket SET " + lifecycle + " WHERE EKT_Ticket_ID=?",
						new Object[] { resolution, Integer.valueOf(principal.adUserId), Integer.valueOf(ticketId) },
						trxName);
			}
			// One TYPE_CHANGED event, plus board and status audits, records the conversion.
			insertEvent(principal, ticketId, "TYPE_CHANGED", oldType, target,
					"Tipo convertido de " + oldType + " a " + target, trxName);
			auditChange(principal, ticketId, "BOARD_CHANGED", oldBoard,
					lookupName("EKT_Board", "EKT_Board_ID", boardId, trxName), "Tablero actualizado por conversión",
					trxName);
			auditChange(principal, ticketId, "STATUS_CHANGED", oldStatus,
					lookupName("EKT_Status", "EKT_Status_ID", statusId, trxName), "Estado actualizado por conversión",
					trxName);
			trx.commit(true);
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception e) {
			trx.rollback();
			if ((e instanceof RuntimeException))
				throw ((RuntimeException) e);
			throw new IllegalStateException("No fue posible convertir el tipo del requerimiento", e);
		} finally {
			trx.close();
		}
	}

	/**
	 * Sets IsImportant or IsUrgent only if the caller's expected flag matches the stored one,
	 * which rejects toggles made from another view.
	 */
	public void updateTicketMark(EurekaTasksDtos.Principal principal, int ticketId, String kind, boolean expected,
			boolean value) {
		requireSupport(principal);
		if (ticketId <= 0)
			throw new IllegalArgumentException("El requerimiento es obligatorio");
		String normalized = kind == null ? "" : kind.trim().toUpperCase(java.util.Locale.ROOT);
		// Only these two column-name literals can reach the concatenated SQL below; any other kind
		// is rejected.
		String column = "IMPORTANT".equals(normalized) ? "IsImportant"
				: ("URGENT".equals(normalized) ? "IsUrgent" : null);
		if (column == null)
			throw new IllegalArgumentException("La marca solicitada no es válida");
		String trxName = Trx.createTrxName("EKTMark");
		Trx trx = Trx.get(trxName, true);
		try {
			EurekaTasksDtos.TicketDetail old = loadTicketForUpdate(principal, ticketId, trxName);
			requireWritableTicket(ticketId, trxName);
			boolean current = "IMPORTANT".equals(normalized) ? old.important : old.urgent;
			if (current != expected)
				throw new IllegalStateException(
						"La marca cambió en otra vista. Actualice el backlog y reintente.");
			// If the flag already equals value, nothing is written and no event is logged, but the
			// commit and notification still happen.
			if (current != value) {
				DB.executeUpdateEx(
						"UPDATE EKT_Ticket SET " + column + "=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=?",
						new Object[] { value ? "Y" : "N", Integer.valueOf(principal.adUserId),
								Integer.valueOf(ticketId) },
						trxName);
				// The event type, for example IMPORTANT_CHANGED, is the same one updateTicket uses
				// when it audits the marks.
				insertEvent(principal, ticketId, normalized + "_CHANGED", current ? "Y" : "N", value ? "Y" : "N",
						"Marca " + ("IMPORTANT".equals(normalized) ? "Importante" : "Urgente") + " actualizada",
						trxName);
			}
			trx.commit(true);
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception error) {
			trx.rollback();
			if ((error instanceof RuntimeException))
				throw ((RuntimeException) error);
			throw new IllegalStateException("No fue posible actualizar la marca", error);
		} finally {
			trx.close();
		}
	}

	/**
	 * Follows the same expected-then-write pattern for CardColor, where null means the card has no
	 * color.
	 */
	public void updateTicketColor(EurekaTasksDtos.Principal principal, int ticketId, String expectedColor, String color) {
		requireSupport(principal);
		if (ticketId <= 0)
			throw new IllegalArgumentException("El requerimiento es obligatorio");
		// Both colors are normalized before the transaction so an invalid name fails early. A
		// blank expected color becomes null and matches an uncolored card.
		String expected = normalizeCardColor(expectedColor);
		String value = normalizeCardColor(color);
		String trxName = Trx.createTrxName("EKTColor");
		Trx trx = Trx.get(trxName, true);
		try {
			EurekaTasksDtos.TicketDetail old = loadTicketForUpdate(principal, ticketId, trxName);
			requireWritableTicket(ticketId, trxName);
			// The stored color goes through the same normalizer; a stored value outside the
			// allowed list throws here and rolls back.
			String current = normalizeCardColor(old.cardColor);
			if (!Objects.equals(current, expected))
				throw new IllegalStateException(
						"El color cambió en otra vista. Actualice el backlog y reintente.");
			// Objects.equals treats null as equal to null, so removing a color that is already
			// absent writes nothing.
			if (!Objects.equals(current, value)) {
				DB.executeUpdateEx(
						"UPDATE EKT_Ticket SET CardColor=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
						new Object[] { value, Integer.valueOf(principal.adUserId), Integer.valueOf(ticketId) },
						trxName);
				insertEvent(principal, ticketId, "CARD_COLOR_CHANGED", current, value,
						value == null ? "Color de tarjeta quitado" : "Color de tarjeta actualizado", trxName);
			}
			trx.commit(true);
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception error) {
			trx.rollback();
			if ((error instanceof RuntimeException))
				throw ((RuntimeException) error);
			throw new IllegalStateException("No fue posible actualizar el color de la tarjeta", error);
		} finally {
			trx.close();
		}
	}

	/**
	 * Trims and upper-cases the color, so " lilac " becomes "LILAC". Null or blank returns null,
	 * and any name outside the six allowed colors throws IllegalArgumentException.
	 */
	private static String normalizeCardColor(String value) {
		if (blank(value))
			return null;
		String normalized = value.trim().toUpperCase(java.util.Locale.ROOT);
		if ("YELLOW".equals(normalized) || "BLUE".equals(normalized) || "GREEN".equals(normalized)
				|| "ORANGE".equals(normalized) || "RED".equals(normalized) || "LILAC".equals(normalized))
			return normalized;
		throw new IllegalArgumentException("El color de tarjeta no es válido");
	}
}
