/*
 * Creates, moves and finishes tickets on boards, each write in its own named transaction that is
 * rolled back on any failure and always closed. Visibility comes from an AccessScope SQL fragment
 * that is appended to ticket queries and bound after the ticket id; row locks taken with FOR
 * UPDATE OF t keep concurrent edits on the same ticket in order. Ticket creation validates
 * everything before the transaction opens. Inside the transaction it inserts the ticket, its
 * event, its document link, and, for requests, a conversation message with attachments. Listeners
 * are notified through EurekaTasksEvents.changed only after a successful commit.
 */
package org.telnolia.eurekatasks;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaTasksService {
	/**
	 * Used only in ticket creation, to log unexpected technical failures before they are wrapped;
	 * validation errors are not logged.
	 */
	private static final CLogger LOG = CLogger.getCLogger(EurekaTasksService.class);

	/** SQL condition and its bind parameters restricting visible tickets. */
	static final class AccessScope {
		final String sql;
		/**
		 * Bound in array order starting at parameter 2, because parameter 1 is always the ticket
		 * id; the count must match the placeholders in sql.
		 */
		final Object[] params;

		AccessScope(String sql, Object[] params) {
			this.sql = sql;
			this.params = params;
		}
	}

	/**
	 * Values read from the locked ticket row in completeTicket: updated drives the optimistic
	 * check, ticketType picks how the final status is found, and resolutionState detects an
	 * already finished ticket.
	 */
	private static final class CompletionState {
		final String ticketType;
		final String resolutionState;
		final int boardId;
		final Timestamp updated;

		CompletionState(String ticketType, String resolutionState, int boardId,
				Timestamp updated) {
			this.ticketType = ticketType;
			this.resolutionState = resolutionState;
			this.boardId = boardId;
			this.updated = updated;
		}
	}

	/** Loads a visible ticket with its first active document link and locks its row. */
	private EurekaTasksDtos.TicketDetail loadTicketForUpdate(EurekaTasksDtos.Principal principal,
			int ticketId, String trxName) throws SQLException {
		// The alias passed here must be the ticket alias used in the query, because scope.sql is
		// concatenated into its WHERE clause.
		AccessScope scope = ticketScope(principal, "t");
		// The lateral subquery takes the active link with the lowest id, and LEFT JOIN keeps
		// tickets that have no link, whose document ids then read as null; FOR UPDATE OF t locks
		// only the ticket row, not the joined rows.
		String sql = "SELECT t.EKT_Ticket_ID,t.EKT_Board_ID,t.EKT_Status_ID,t.Source_AD_Client_ID,"
				+ "t.Source_AD_Org_ID,t.Title,t.Description,COALESCE(t.DescriptionFormat,'TEXT') AS DescriptionFormat,"
				+ "t.Area,t.RequesterRoleType,t.IsImportant,t.IsUrgent,t.CardColor,t.AssignedUser_ID,"
				+ EurekaTasksDisplayNameService.displayNameSql("au")
				+ " AS AssignedUserName,COALESCE(au.IsActive,'N') AS AssignedUserActive,"
				+ "t.StartDate,t.DueDate,t.Updated,c.Name AS ClientName,s.Name AS StatusName,"
				+ "ln.AD_Table_ID,ln.Record_ID,ln.AD_Window_ID FROM EKT_Ticket t "
				+ "JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.AD_Client_ID=0 "
				+ "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
				+ "LEFT JOIN AD_User au ON au.AD_User_ID=t.AssignedUser_ID "
				+ "LEFT JOIN LATERAL (SELECT l.AD_Table_ID,l.Record_ID,l.AD_Window_ID FROM EKT_TicketLink l "
				+ "WHERE l.EKT_Ticket_ID=t.EKT_Ticket_ID AND l.IsActive='Y' "
				+ "ORDER BY l.EKT_TicketLink_ID LIMIT 1) ln ON true "
				+ "WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND t.IsActive='Y' AND "
				+ scope.sql + " FOR UPDATE OF t";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, ticketId);
			for (int i = 0; i < scope.params.length; i++) {
				ps.setObject(i + 2, scope.params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// A ticket that exists but falls outside the access scope gives the same message
				// as a missing one.
				if (!rs.next()) {
					throw new IllegalArgumentException("Ticket inexistente");
				}
				EurekaTasksDtos.TicketDetail detail = new EurekaTasksDtos.TicketDetail();
				detail.id = rs.getInt("EKT_Ticket_ID");
				detail.boardId = rs.getInt("EKT_Board_ID");
				detail.statusId = rs.getInt("EKT_Status_ID");
				detail.sourceClientId = rs.getInt("Source_AD_Client_ID");
				detail.sourceOrgId = rs.getInt("Source_AD_Org_ID");
				detail.title = rs.getString("Title");
				detail.description = rs.getString("Description");
				detail.descriptionFormat = rs.getString("DescriptionFormat");
				detail.area = rs.getString("Area");
				detail.requesterRoleType = rs.getString("RequesterRoleType");
				detail.important = "Y".equals(rs.getString("IsImportant"));
				detail.urgent = "Y".equals(rs.getString("IsUrgent"));
				detail.cardColor = rs.getString("CardColor");
				detail.assignedUserId = nullableInt(rs, "AssignedUser_ID");
				detail.assignedUserName = rs.getString("AssignedUserName");
				// With no assigned user, the COALESCE yields 'N', so assignedUserActive is false.
				detail.assignedUserActive = "Y".equals(rs.getString("AssignedUserActive"));
				detail.startDate = rs.getTimestamp("StartDate");
				detail.dueDate = rs.getTimestamp("DueDate");
				detail.updated = rs.getTimestamp("Updated");
				detail.clientName = rs.getString("ClientName");
				detail.statusName = rs.getString("StatusName");
				detail.documentTableId = nullableInt(rs, "AD_Table_ID");
				detail.documentRecordId = nullableInt(rs, "Record_ID");
				detail.documentWindowId = nullableInt(rs, "AD_Window_ID");
				return detail;
			}
		}
	}

	/**
	 * One UPDATE both checks and moves a CLIENT-board ticket from RECEIVED to DEVELOPMENT, only if
	 * it has an owner and a due date; if any condition fails, no row changes and nothing else
	 * happens.
	 */
	static void advanceAssignedTicket(int ticketId, int userId, String trxName) {
		int changed = DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket t "
						+ "SET EKT_Status_ID=ns.EKT_Status_ID,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
						+ "FROM adempiere.EKT_Status old,adempiere.EKT_Status ns,adempiere.EKT_Board b "
						+ "WHERE t.EKT_Ticket_ID=? AND old.EKT_Status_ID=t.EKT_Status_ID "
						+ "AND b.EKT_Board_ID=t.EKT_Board_ID AND b.Value='CLIENT' "
						+ "AND old.Value='RECEIVED' AND ns.EKT_Board_ID=t.EKT_Board_ID "
						+ "AND ns.Value='DEVELOPMENT' AND ns.IsActive='Y' "
						+ "AND t.OwnerUser_ID IS NOT NULL AND t.DueDate IS NOT NULL AND t.IsActive='Y'",
				new Object[]{userId, ticketId}, trxName);
		// The event is written only when exactly one row moved, so a repeated call after the move
		// adds no duplicate event, because old.Value is no longer RECEIVED.
		if (changed == 1) {
			DB.executeUpdateEx("INSERT INTO adempiere.EKT_TicketEvent"
					+ "(EKT_TicketEvent_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,EventType,Description,"
					+ "IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(nextval('adempiere.ekt_ticketevent_seq'),"
					+ "0,0,?,'STATUS_CHANGED','Paso a desarrollo por asignaci\u00f3n de consultor y fecha',"
					+ "'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
					new Object[]{ticketId, userId, userId}, trxName);
		}
	}

	/** Creates a ticket for an authenticated principal. */
	public EurekaTasksDtos.IdResponse createTicket(EurekaTasksDtos.Principal principal,
			EurekaTasksDtos.TicketRequest request) {
		requirePrincipal(principal);
		validateTicketRequest(request);
		// Passing false lets the caller's board, status and source fields be used, subject to the
		// validations in the shared core.
		return createTicketForAuthorizedPrincipal(principal, request, false);
	}

	/**
	 * Creates a company request. Source identity is always derived from the
	 * principal and never accepted from the caller. When a request key is
	 * provided, an existing request with that key is returned instead of
	 * creating a new one.
	 */
	public EurekaTasksDtos.IdResponse createCompanyRequest(EurekaTasksDtos.Principal principal,
			EurekaTasksDtos.TicketRequest request) {
		if (!EurekaTasksSecurity.isValidPrincipal(principal)) {
			throw new SecurityException(
					"El usuario no tiene un rol activo en la compañía actual");
		}
		if (request == null) {
			throw new IllegalArgumentException("Debe indicar los datos del requerimiento");
		}
		// Caller-supplied source, requester, board, status and assignee values are overwritten
		// here, so anything sent for them is ignored.
		request.sourceClientId = principal.sourceClientId;
		request.sourceOrgId = principal.sourceOrgId;
		request.requesterUserId = principal.adUserId;
		request.requesterName = principal.name;
		request.requesterRoleType = requesterRoleType(principal, null);
		request.boardId = clientRequestBoard();
		// A null status makes the shared core fall back to firstStatus of the board.
		request.statusId = null;
		request.assignedUserId = null;
		request.ticketType = "REQUEST";
		request.originChannel = "FORM";
		validateTicketRequest(request);
		return createTicketForAuthorizedPrincipal(principal, request, true);
	}

	/** Shared creation core for principals already checked by the caller. */
	private EurekaTasksDtos.IdResponse createTicketForAuthorizedPrincipal(EurekaTasksDtos.Principal principal,
			EurekaTasksDtos.TicketRequest request, boolean companyRequest) {
		// Runs again even though both public entry points already validated, so the core keeps its
		// own precondition.
		validateTicketRequest(request);
		// The key may contain only ASCII letters, digits and hyphens, 1 to 60 characters;
		// "abc-123" passes, while "a b" or a 61-character key is rejected.
		if (!blank(request.clientRequestKey)
				&& !request.clientRequestKey.matches("[A-Za-z0-9-]{1,60}")) {
			throw new IllegalArgumentException("La clave del requerimiento no es válida");
		}
		// The format is normalized first because body normalization depends on it.
		request.bodyFormat = normalizeBodyFormat(request.bodyFormat);
		request.description = normalizeBody(request.description, request.bodyFormat);
		int sourceClientId = sourceClient(principal, request.sourceClientId);
		validateVisibleClientChange(principal, sourceClientId, -1, null);
		// A null organization is treated as 0.
		int sourceOrgId = request.sourceOrgId == null ? 0 : request.sourceOrgId.intValue();
		validateSource(sourceClientId, sourceOrgId, null);
		// Company requests always use clientRequestBoard; otherwise a boardId of 0 or less falls
		// back to defaultBoard, so boardId 0 becomes the default board.
		int boardId = companyRequest ? clientRequestBoard()
				: request.boardId > 0 ? request.boardId : defaultBoard();
		validateBoard(boardId, null);
		// A null or non-positive status falls back to the board's first status, and the result is
		// then checked against that board.
		int statusId = request.statusId == null || request.statusId.intValue() <= 0
				? firstStatus(boardId) : request.statusId.intValue();
		validateStatus(statusId, boardId, null);
		validateOptionalReferences(principal, sourceClientId, request);
		// Either id being positive triggers validation, but a link is inserted below only when the
		// table id is positive.
		if (positive(request.documentTableId) || positive(request.documentRecordId)) {
			validateDocument(principal, sourceClientId, request.documentTableId,
					request.documentRecordId, request.documentWindowId);
		}
		// All checks above run without a transaction name, so they read outside the transaction
		// opened here.
		String trxName = Trx.createTrxName("EKTTicket");
		Trx trx = Trx.get(trxName, true);
		// Collects the files written by insertRequestAttachments, so they can be deleted if the
		// transaction rolls back.
		List<Path> savedFiles = new ArrayList<>();
		try {
			// The lock is taken before the replay lookup, so the lookup and any insert that
			// follows run while it is held; a replay commits only to end the transaction and
			// returns the earlier ticket without new events.
			if (companyRequest && !blank(request.clientRequestKey)) {
				lockChatCreation(principal, sourceClientId,
						"request:" + request.clientRequestKey, trxName);
				EurekaTasksDtos.IdResponse replay = findInitialRequestReplay(principal, sourceClientId,
						request, trxName);
				if (replay != null) {
					trx.commit(true);
					return replay;
				}
			}
			EurekaTasksDtos.IdResponse response = insertTicket(principal, request, boardId, statusId,
					sourceClientId, sourceOrgId, trxName);
			insertEvent(principal, response.id, "CREATED", null, response.code,
					"Ticket creado", trxName);
			if (positive(request.documentTableId)) {
				insertLink(principal, response.id, sourceClientId, sourceOrgId,
						request.documentTableId, request.documentRecordId,
						request.documentWindowId, trxName);
			}
			// The first message is created only for REQUEST tickets that have a description,
			// attachments or a key; a request with attachments alone gets the body "Adjuntos del
			// requerimiento".
			if ("REQUEST".equalsIgnoreCase(request.ticketType)
					&& (!blank(request.description)
							|| request.attachments != null
									&& !request.attachments.isEmpty()
							|| !blank(request.clientRequestKey))) {
				int conversationId = ensureMessageConversation(principal,
						response.id, "REQUEST", request.title, trxName);
				String firstBody = blank(request.description) ? "Adjuntos del requerimiento"
						: request.description;
				int messageId = insertChatMessage(principal, conversationId,
						firstBody,
						blank(request.clientRequestKey) ? UUID.randomUUID().toString()
								: "request:" + request.clientRequestKey,
						request.bodyFormat, trxName);
				insertRequestAttachments(principal, messageId, sourceClientId,
						request, savedFiles, trxName);
			}
			trx.commit(true);
			// The notification fires only after commit, so no event is published for a rolled-back
			// ticket.
			EurekaTasksEvents.changed(response.id);
			return response;
		} catch (Exception exception) {
			trx.rollback();
			// Files are removed after the rollback so that no saved file outlives its database
			// rows.
			deleteFiles(savedFiles, exception);
			// Only IllegalArgumentException reaches the caller unchanged; any other exception,
			// including SecurityException, is logged and wrapped in IllegalStateException.
			if (exception instanceof IllegalArgumentException) {
				throw (IllegalArgumentException) exception;
			}
			LOG.log(Level.SEVERE, "Fallo técnico al crear requerimiento [usuarioId="
					+ principal.adUserId + ", sourceClientId=" + sourceClientId
					+ ", boardId=" + boardId + ", statusId=" + statusId
					+ ", trxName=" + trxName + "]", exception);
			throw new IllegalStateException("No fue posible crear el ticket", exception);
		} finally {
			trx.close();
		}
	}

	/** Moves a ticket to another status of its current board. */
	public void moveTicket(EurekaTasksDtos.Principal principal, int ticketId, int newStatusId) {
		// A null expected status disables the concurrent-change check.
		moveTicket(principal, ticketId, newStatusId, null);
	}

	/**
	 * Moves a ticket; when an expected status is given, only if the ticket is
	 * still in that status.
	 */
	public void moveTicket(EurekaTasksDtos.Principal principal, int ticketId, int newStatusId,
			Integer expectedStatusId) {
		requireSupport(principal);
		String trxName = Trx.createTrxName("EKTMove");
		Trx trx = Trx.get(trxName, true);
		try {
			// Access is locked first, so the board and status reads below see the row under that
			// lock.
			lockTicketAccess(principal, ticketId, trxName);
			requireWritableTicket(ticketId, trxName);
			int boardId = DB.getSQLValue(trxName, "SELECT EKT_Board_ID FROM EKT_Ticket "
					+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'", ticketId);
			int oldStatusId = DB.getSQLValue(trxName, "SELECT EKT_Status_ID FROM EKT_Ticket "
					+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'", ticketId);
			// A missing or inactive ticket yields a non-positive value from either read and is
			// rejected here.
			if (boardId <= 0 || oldStatusId <= 0) {
				throw new IllegalArgumentException("Ticket inexistente");
			}
			// For example, expecting status 5 while the ticket is in 7 aborts and rolls back, so
			// another session's move is not overwritten.
			if (expectedStatusId != null && expectedStatusId.intValue() != oldStatusId) {
				throw new IllegalStateException("El requerimiento cambió de etapa en otra sesión. Se actualizará el tablero; vuelve a intentar.");
			}
			// Moving to the current status commits with no update and no event.
			if (oldStatusId == newStatusId) {
				trx.commit(true);
				return;
			}
			validateStatus(newStatusId, boardId, trxName);
			// A snapshot is recorded only when the target is the FINISHED status of a CHAT board,
			// and before the status changes.
			if (DB.getSQLValue(trxName, "SELECT COUNT(*) FROM EKT_Status s "
					+ "JOIN EKT_Board b ON b.EKT_Board_ID=s.EKT_Board_ID "
					+ "WHERE s.EKT_Status_ID=? AND s.Value='FINISHED' AND b.Value='CHAT'",
					newStatusId) == 1) {
				recordCompletionSnapshot(principal, ticketId, trxName);
			}
			try (PreparedStatement ps = DB.prepareStatement(
					"UPDATE EKT_Ticket SET EKT_Status_ID=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
							+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0", trxName)) {
				ps.setInt(1, newStatusId);
				ps.setInt(2, principal.adUserId);
				ps.setInt(3, ticketId);
				if (ps.executeUpdate() != 1) {
					throw new IllegalArgumentException("No se encontró el ticket");
				}
			}
			// Resolution fields are synchronized after the status update; the event then stores
			// the old and new ids as text, for example "3" to "8".
			syncResolutionFromStatus(principal, ticketId, newStatusId, trxName);
			insertEvent(principal, ticketId, "STATUS_CHANGED", Integer.toString(oldStatusId),
					Integer.toString(newStatusId), "Cambio de estado", trxName);
			trx.commit(true);
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception exception) {
			trx.rollback();
			// Runtime exceptions keep their type and message; checked ones such as SQLException
			// are wrapped.
			if (exception instanceof RuntimeException) {
				throw (RuntimeException) exception;
			}
			throw new IllegalStateException("No fue posible mover el ticket", exception);
		} finally {
			trx.close();
		}
	}

	/**
	 * Finishes a ticket in one transaction: snapshot, final status,
	 * resolution timestamps and audit events are committed together.
	 */
	public void completeTicket(EurekaTasksDtos.Principal principal, int ticketId,
			Timestamp expectedUpdated) {
		requireSupport(principal);
		// Non-positive ids are rejected before any transaction is opened.
		if (ticketId <= 0) {
			throw new IllegalArgumentException("Ticket inválido");
		}
		String trxName = Trx.createTrxName("EKTComplete");
		Trx trx = Trx.get(trxName, true);
		try {
			requireSupport(principal);
			AccessScope scope = ticketScope(principal, "t");
			CompletionState current = null;
			// The row is locked under the access scope, so an invisible ticket finds no row and is
			// reported as a SecurityException.
			String lock = "SELECT t.TicketType,t.ResolutionState,t.EKT_Board_ID,t.Updated "
					+ "FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 "
					+ "AND t.IsActive='Y' AND " + scope.sql + " FOR UPDATE OF t";
			try (PreparedStatement ps = DB.prepareStatement(lock, trxName)) {
				ps.setInt(1, ticketId);
				for (int i = 0; i < scope.params.length; i++) {
					ps.setObject(i + 2, scope.params[i]);
				}
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						current = new CompletionState(rs.getString(1), rs.getString(2),
								rs.getInt(3), rs.getTimestamp(4));
					}
				}
			}
			if (current == null) {
				throw new SecurityException("No tiene acceso al ticket indicado");
			}
			// Timestamp.equals compares down to nanoseconds, so any later update of the ticket
			// fails the check; a null expectation skips it.
			if (expectedUpdated != null && !expectedUpdated.equals(current.updated)) {
				throw new IllegalStateException("El requerimiento cambió en otra sesión. Actualiza el tablero y vuelve a intentar.");
			}
			// Finishing an already finished ticket commits and returns without events, so repeated
			// calls are harmless.
			if ("FINISHED".equals(current.resolutionState)) {
				trx.commit(true);
				return;
			}
			// CHAT tickets use the board's FINISHED status; other tickets take the active closed
			// status with the highest SeqNo, ties going to the higher id, so closed statuses at
			// SeqNo 40 and 50 give the one at 50.
			int finalStatus = "CHAT".equals(current.ticketType)
					? statusId(current.boardId, "FINISHED", trxName)
					: DB.getSQLValue(trxName, "SELECT EKT_Status_ID FROM EKT_Status "
							+ "WHERE EKT_Board_ID=? AND AD_Client_ID=0 AND IsActive='Y' "
							+ "AND IsClosed='Y' ORDER BY SeqNo DESC,EKT_Status_ID DESC "
							+ "LIMIT 1", current.boardId);
			if (finalStatus <= 0) {
				throw new IllegalStateException("El tablero no posee un estado final activo");
			}
			// The snapshot is recorded before the ticket is marked finished.
			recordCompletionSnapshot(principal, ticketId, trxName);
			// The flag is true only for CHAT tickets for which hasSystemClosure returns true.
			boolean hasHumanClosure = "CHAT".equals(current.ticketType)
					&& EurekaTasksChatClosurePolicy.hasSystemClosure(ticketId, trxName);
			// When a closure is required first, a CLOSED event from the current resolution state
			// is written before the FINISHED one.
			if (requiresClosureBeforeFinish(current.ticketType, current.resolutionState,
					hasHumanClosure)) {
				insertEvent(principal, ticketId, "CLOSED", current.resolutionState,
						"CLOSED", "Chat marcado como resuelto por soporte", trxName);
			}
			// COALESCE keeps any earlier close time and closer, while the finish time and finisher
			// are always set now; reminder and auto-finish fields are cleared.
			int changed = DB.executeUpdateEx("UPDATE EKT_Ticket "
					+ "SET ResolutionState='FINISHED',EKT_Status_ID=?,"
					+ "ClosedAt=COALESCE(ClosedAt,CURRENT_TIMESTAMP),ClosedBy=COALESCE(ClosedBy,?),"
					+ "FinishedAt=CURRENT_TIMESTAMP,FinishedBy=?,FinishReason='CONSULTANT',"
					+ "ReminderSentAt=NULL,ReminderStatus=NULL,AutoFinishAt=NULL,"
					+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
					+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
					new Object[]{finalStatus, principal.adUserId, principal.adUserId,
							principal.adUserId, ticketId}, trxName);
			// Any count other than one aborts the whole completion, snapshot and events included.
			if (changed != 1) {
				throw new IllegalStateException("No fue posible terminar el requerimiento");
			}
			insertEvent(principal, ticketId, "FINISHED",
					finishedAuditOldState(current.ticketType, current.resolutionState),
					"FINISHED", "CHAT".equals(current.ticketType)
							? "Chat terminado por soporte" : "Requerimiento terminado por soporte",
					trxName);
			trx.commit(true);
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception exception) {
			trx.rollback();
			if (exception instanceof RuntimeException) {
				throw (RuntimeException) exception;
			}
			throw new IllegalStateException("No fue posible terminar el requerimiento", exception);
		} finally {
			trx.close();
		}
	}
}
