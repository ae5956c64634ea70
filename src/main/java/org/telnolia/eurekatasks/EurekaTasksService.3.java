/*
 * Serves ticket data to a principal: each read method builds SQL over the EKT tables, limited to
 * active rows of client 0, and appends the SQL fragment from ticketScope. The fragment's
 * parameters are bound after whatever placeholders come before it in the final text. Reads run
 * outside any transaction and wrap SQLException in IllegalStateException. The two writers that
 * open a transaction, markHumanOpened and addComment, follow the same order: open a named Trx,
 * call lockTicketAccess, check and write, commit, then call EurekaTasksEvents.changed. On any
 * failure they roll back, and checked exceptions are wrapped.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaTasksService {
	/**
	 * Pairs a SQL predicate with the positional values for its placeholders, in order. Callers
	 * append sql to their WHERE or ON clause and bind params right after their own earlier
	 * placeholders.
	 */
	static final class AccessScope {
		final String sql;
		final Object[] params;

		AccessScope(String sql, Object[] params) {
			this.sql = sql;
			this.params = params;
		}
	}

	/**
	 * Returns the ticket's events newest first, using the event id to break ties on Created. If
	 * the ticket is inactive or outside the scope, the join leaves no rows, so the result is an
	 * empty list rather than an error. When CreatedBy has no AD_User row, the user name falls back
	 * to 'Sistema'.
	 */
	public List<EurekaTasksDtos.TicketEvent> listTicketEvents(EurekaTasksDtos.Principal principal, int ticketId) {
		requirePrincipal(principal);
		AccessScope access = ticketScope(principal, "t");
		String sql = "SELECT e.EKT_TicketEvent_ID,e.EventType,e.OldValue,e.NewValue,e.Description,"
				+ "e.Created,COALESCE(u.Name,'Sistema') AS UserName FROM EKT_TicketEvent e "
				+ "JOIN EKT_Ticket t ON t.EKT_Ticket_ID=e.EKT_Ticket_ID AND t.AD_Client_ID=0 AND t.IsActive='Y' "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=e.CreatedBy WHERE e.EKT_Ticket_ID=? AND e.AD_Client_ID=0 "
				+ "AND e.IsActive='Y' AND "
				+ access.sql + " ORDER BY e.Created DESC,e.EKT_TicketEvent_ID DESC";
		List<EurekaTasksDtos.TicketEvent> events = new ArrayList<EurekaTasksDtos.TicketEvent>();
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			// The ticket id is placeholder 1 because it comes before the access fragment, so scope
			// value 0 goes to parameter 2, value 1 to parameter 3, and so on.
			ps.setInt(1, ticketId);
			for (int index = 0; index < access.params.length; index++) {
				ps.setObject(index + 2, access.params[index]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					EurekaTasksDtos.TicketEvent event = new EurekaTasksDtos.TicketEvent();
					event.id = rs.getInt(1);
					event.type = rs.getString(2);
					event.oldValue = rs.getString(3);
					event.newValue = rs.getString(4);
					event.description = rs.getString(5);
					event.created = rs.getTimestamp(6);
					event.userName = rs.getString(7);
					events.add(event);
				}
			}
			return events;
		} catch (SQLException ex) {
			throw new IllegalStateException("No fue posible cargar la actividad", ex);
		}
	}

	/**
	 * Builds one timeline from six UNION ALL branches: ticket events, task notes, chat messages, a
	 * synthetic creation row, outgoing Gmail messages and sent drafts. Every branch joins the
	 * authorized CTE, which holds at most the requested ticket, so an inaccessible ticket yields
	 * an empty list. All branches must emit the same twelve columns in the same order, so a new
	 * column has to be added to each one.
	 */
	public List<Map<String, Object>> listTicketActivity(EurekaTasksDtos.Principal principal, int ticketId) {
		requirePrincipal(principal);
		AccessScope access = ticketScope(principal, "t");
		String authorName = EurekaTasksDisplayNameService.displayNameSql("u");
		// This is inlined as a SQL literal. For a non-support principal it drops COMMENT events
		// and the whole task-note branch, while chat messages and mail remain visible.
		String internalKind = principal.isSupport() ? "TRUE" : "FALSE";
		// A purely numeric OldValue or NewValue is resolved to a status name through the
		// old_status and new_status joins, and any other text is shown as is. For example,
		// OldValue '5' with NewValue 'Cerrado' gives the name of status 5, or 'Estado anterior' if
		// no such status exists, followed by ' → Cerrado'. The TICKET branch appears only when no
		// creation-type event exists, so the creation shows once. A sent draft is skipped when an
		// active outgoing Gmail message carries the same message id. Rows come oldest first, with
		// activitykey as the tie-breaker.
		String sql = "WITH authorized AS (SELECT t.EKT_Ticket_ID FROM EKT_Ticket t "
				+ "WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND t.IsActive='Y' AND "
				+ access.sql + "),activity AS ("
				+ "SELECT 'EVENT-'||e.EKT_TicketEvent_ID AS activitykey,"
				+ "e.EKT_TicketEvent_ID AS sourceid,CASE WHEN e.EventType='COMMENT' THEN 'COMMENT' "
				+ "WHEN e.EventType IN ('STATUS_CHANGED','CLOSED','FINISHED','REOPENED','RESTORED','UNCOMPLETED') THEN 'STATUS' ELSE 'CREATED' END AS category,"
				+ "COALESCE(" + authorName + ",'Sistema') AS author,"
				+ "CASE WHEN e.EventType='COMMENT' THEN 'Comentario' "
				+ "WHEN e.EventType='CLOSED' THEN 'Chat resuelto' "
				+ "WHEN e.EventType='FINISHED' THEN 'Chat terminado' "
				+ "WHEN e.EventType='REOPENED' THEN 'Chat reabierto' "
				+ "WHEN e.EventType='RESTORED' THEN 'Requerimiento restaurado' "
				+ "WHEN e.EventType='UNCOMPLETED' THEN 'T\u00e9rmino deshecho' "
				+ "WHEN e.EventType='STATUS_CHANGED' THEN 'Cambio de estado' ELSE 'Creaci\u00f3n' END AS kind,"
				+ "e.Created AS created,NULL::varchar AS subject,"
				+ "CASE WHEN e.EventType='STATUS_CHANGED' THEN "
				+ "(CASE WHEN e.OldValue~'^[0-9]+$' THEN COALESCE(old_status.Name,'Estado anterior') "
				+ "ELSE COALESCE(NULLIF(e.OldValue,''),'Estado anterior') END)"
				+ "||' → '||"
				+ "(CASE WHEN e.NewValue~'^[0-9]+$' THEN COALESCE(new_status.Name,'Estado nuevo') "
				+ "ELSE COALESCE(NULLIF(e.NewValue,''),'Estado nuevo') END) "
				+ "WHEN e.EventType IN ('CLOSED','FINISHED','REOPENED','RESTORED','UNCOMPLETED') THEN COALESCE(NULLIF(e.Description,''),COALESCE(e.OldValue,'')||' → '||COALESCE(e.NewValue,'')) "
				+ "WHEN e.EventType='COMMENT' THEN e.Description ELSE 'Solicitud creada' END AS body,"
				+ "NULL::text AS bodyhtml,"
				+ "CASE WHEN e.EventType='STATUS_CHANGED' THEN CASE WHEN e.OldValue~'^[0-9]+$' THEN COALESCE(old_status.Name,'Estado anterior') ELSE e.OldValue END WHEN e.EventType IN ('CLOSED','FINISHED','REOPENED') THEN e.OldValue END AS oldvalue,"
				+ "CASE WHEN e.EventType='STATUS_CHANGED' THEN CASE WHEN e.NewValue~'^[0-9]+$' THEN COALESCE(new_status.Name,'Estado nuevo') ELSE e.NewValue END WHEN e.EventType IN ('CLOSED','FINISHED','REOPENED') THEN e.NewValue END AS newvalue,NULL::numeric AS chatmessageid "
				+ "FROM EKT_TicketEvent e JOIN authorized a ON a.EKT_Ticket_ID=e.EKT_Ticket_ID "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=e.CreatedBy "
				+ "LEFT JOIN EKT_Status old_status ON old_status.EKT_Status_ID=CASE WHEN e.OldValue~'^[0-9]+$' THEN e.OldValue::numeric END "
				+ "LEFT JOIN EKT_Status new_status ON new_status.EKT_Status_ID=CASE WHEN e.NewValue~'^[0-9]+$' THEN e.NewValue::numeric END "
				+ "WHERE e.AD_Client_ID=0 AND e.IsActive='Y' AND e.EventType IN ('CREATED','CREATED_FROM_GMAIL','CHAT_CREATED',"
				+ "'COMMENT','STATUS_CHANGED','CLOSED','FINISHED','REOPENED','RESTORED','UNCOMPLETED') AND (e.EventType<>'COMMENT' OR "
				+ internalKind + ") "
				+ "UNION ALL SELECT 'NOTE-'||n.EKT_TaskNote_ID,n.EKT_TaskNote_ID,'COMMENT',"
				+ "COALESCE(" + authorName + ",'Sistema'),'Comentario',n.Created,NULL::varchar,NULL::text,n.BodyHTML,NULL::varchar,NULL::varchar,NULL::numeric "
				+ "FROM EKT_TaskNote n JOIN authorized a ON a.EKT_Ticket_ID=n.EKT_Ticket_ID "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=n.CreatedBy WHERE " + internalKind
				+ " UNION ALL SELECT 'CHAT-'||m.EKT_ChatMessage_ID,m.EKT_ChatMessage_ID,'COMMENT',"
				+ "COALESCE(" + authorName + ",NULLIF(m.AuthorName,''),'Sistema'),"
				+ "'Mensaje de chat',m.Created,NULL::varchar,m.BodyText,CASE WHEN m.BodyFormat='HTML' THEN m.BodyText ELSE NULL::text END,NULL::varchar,NULL::varchar,m.EKT_ChatMessage_ID FROM EKT_ChatMessage m "
				+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
				+ "AND c.Channel='CHAT' AND c.IsActive='Y' JOIN authorized a "
				+ "ON a.EKT_Ticket_ID=c.EKT_Ticket_ID LEFT JOIN AD_User u ON u.AD_User_ID=m.Author_AD_User_ID "
				+ "WHERE m.IsActive='Y' AND COALESCE(m.IsAI,'N')='N' "
				+ "UNION ALL SELECT 'TICKET-'||t.EKT_Ticket_ID,t.EKT_Ticket_ID,'CREATED',"
				+ "COALESCE(" + authorName + ",'Sistema'),'Creación',t.Created,NULL::varchar,"
				+ "'Solicitud creada',NULL::text,NULL::varchar,NULL::varchar,NULL::numeric "
				+ "FROM EKT_Ticket t "
				+ "JOIN authorized a ON a.EKT_Ticket_ID=t.EKT_Ticket_ID "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=t.CreatedBy "
				+ "WHERE NOT EXISTS(SELECT 1 FROM EKT_TicketEvent e "
				+ "WHERE e.EKT_Ticket_ID=t.EKT_Ticket_ID AND e.AD_Client_ID=0 AND e.IsActive='Y' "
				+ "AND e.EventType IN ('CREATED','CREATED_FROM_GMAIL','CHAT_CREATED')) "
				+ "UNION ALL SELECT 'MAIL-'||g.EKT_GmailMessage_ID,g.EKT_GmailMessage_ID,'SENT_MAIL',"
				+ "COALESCE(" + authorName + ",'Eureka'),'Correo enviado',"
				+ "COALESCE(g.MessageDate,g.Created),g.Subject,g.BodyText,g.BodyHtml,NULL,NULL,NULL::numeric "
				+ "FROM EKT_GmailMessage g "
				+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID "
				+ "JOIN authorized a ON a.EKT_Ticket_ID=c.EKT_Ticket_ID "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=g.CreatedBy "
				+ "WHERE c.IsActive='Y' AND g.IsActive='Y' AND g.Direction='OUT' "
				+ "UNION ALL SELECT 'DRAFT-'||d.EKT_TaskDraft_ID,d.EKT_TaskDraft_ID,"
				+ "'SENT_MAIL',COALESCE(" + authorName + ",'Eureka'),"
				+ "'Correo enviado',COALESCE(d.SentAt,d.Updated),d.Subject,NULL,d.BodyHTML,NULL,NULL,NULL::numeric "
				+ "FROM EKT_TaskDraft d "
				+ "JOIN authorized a ON a.EKT_Ticket_ID=d.EKT_Ticket_ID "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=d.UpdatedBy "
				+ "WHERE d.Status='SENT' AND NOT EXISTS("
				+ "SELECT 1 FROM EKT_GmailMessage g JOIN EKT_Conversation c "
				+ "ON c.EKT_Conversation_ID=g.EKT_Conversation_ID "
				+ "WHERE c.EKT_Ticket_ID=d.EKT_Ticket_ID AND c.IsActive='Y' AND g.IsActive='Y' "
				+ "AND g.Direction='OUT' AND g.GmailMessageId=d.MessageID)) "
				+ "SELECT * FROM activity ORDER BY created,activitykey";
		// The ticket id fills the single placeholder inside the CTE, which comes before the access
		// fragment.
		return query(sql, concat(new Object[]{ticketId}, access.params));
	}

	/**
	 * Only support principals may call this. The list itself comes from the workbench service's
	 * visible-people query.
	 */
	public List<Map<String, Object>> listAssignableUsers(EurekaTasksDtos.Principal principal) {
		requireSupport(principal);
		return new EurekaTasksWorkbenchService().listVisiblePeople(principal);
	}

	/**
	 * Produces all counters in one pass, using FILTER clauses over the scoped tickets. The inner
	 * join drops tickets whose status is inactive. Unread and unanswered also count closed
	 * tickets, while every other counter needs an open status. A ticket is unanswered when the
	 * latest active Gmail message across its active conversations, by MessageDate or else Created
	 * and then by id, is inbound. Due dates are compared by date only: due yesterday counts as
	 * overdue, due today as dueToday, and due in one to seven days as dueNext7.
	 */
	public EurekaTasksDtos.Summary getSummary(EurekaTasksDtos.Principal principal) {
		requirePrincipal(principal);
		AccessScope access = ticketScope(principal, "t");
		String sql = "SELECT COUNT(*) FILTER (WHERE t.DueDate IS NOT NULL AND t.DueDate::date<CURRENT_DATE AND s.IsClosed='N') AS overdue,"
				+ "COUNT(*) FILTER (WHERE (SELECT gm.Direction FROM EKT_Conversation cv JOIN EKT_GmailMessage gm ON gm.EKT_Conversation_ID=cv.EKT_Conversation_ID AND gm.IsActive='Y' WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' ORDER BY COALESCE(gm.MessageDate,gm.Created) DESC,gm.EKT_GmailMessage_ID DESC LIMIT 1)='IN') AS unanswered,"
				+ "COUNT(*) FILTER (WHERE t.IsRead='N') AS unread,"
				+ "COUNT(*) FILTER (WHERE t.DueDate::date=CURRENT_DATE AND s.IsClosed='N') AS dueToday,"
				+ "COUNT(*) FILTER (WHERE t.DueDate::date>CURRENT_DATE AND t.DueDate::date<=CURRENT_DATE+7 AND s.IsClosed='N') AS dueNext7,"
				+ "COUNT(*) FILTER (WHERE s.IsClosed='N') AS active,"
				+ "COUNT(*) FILTER (WHERE t.IsImportant='Y' AND s.IsClosed='N') AS highPriority,"
				+ "COUNT(*) FILTER (WHERE t.AssignedUser_ID IS NULL AND s.IsClosed='N') AS unassigned "
				+ "FROM EKT_Ticket t JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.IsActive='Y' "
				+ "WHERE t.AD_Client_ID=0 AND t.IsActive='Y' AND "
				+ access.sql;
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			// This query has no placeholder before the fragment, so scope value 0 binds to
			// parameter 1.
			for (int index = 0; index < access.params.length; index++) {
				ps.setObject(index + 1, access.params[index]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// An aggregate with no GROUP BY always returns exactly one row, so when no ticket
				// matches, every counter reads 0.
				rs.next();
				EurekaTasksDtos.Summary summary = new EurekaTasksDtos.Summary();
				summary.overdue = rs.getInt("overdue");
				summary.unanswered = rs.getInt("unanswered");
				summary.unread = rs.getInt("unread");
				summary.dueToday = rs.getInt("dueToday");
				summary.dueNext7 = rs.getInt("dueNext7");
				summary.active = rs.getInt("active");
				summary.highPriority = rs.getInt("highPriority");
				summary.unassigned = rs.getInt("unassigned");
				return summary;
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No fue posible calcular el resumen", ex);
		}
	}

	/** Closed tickets, ordered by client and most recently updated first. */
	public List<Map<String, Object>> listClosedTickets(EurekaTasksDtos.Principal principal) {
		// Each row is a map keyed by the column aliases. statusClosed is fixed to 'Y' and
		// lastDirection to NULL because the status join already limits rows to closed states. The
		// inner join on AD_Client drops any ticket whose Source_AD_Client_ID has no client row.
		requirePrincipal(principal);
		AccessScope access = ticketScope(principal, "t");
		String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,"
				+ "t.Description AS description,t.Area AS area,t.IsImportant AS isImportant,"
				+ "t.IsUrgent AS isUrgent,t.EKT_Status_ID AS statusId,t.EKT_Board_ID AS boardId,"
				+ "t.StartDate AS startDate,t.DueDate AS dueDate,t.IsRead AS isRead,"
				+ "t.AssignedUser_ID AS assignedUserId,"
				+ EurekaTasksDisplayNameService.displayNameSql("au")
				+ " AS assignedName,"
				+ "c.Name AS clientName,t.Source_AD_Client_ID AS sourceClientId,'Y' AS statusClosed,"
				+ "NULL AS lastDirection FROM EKT_Ticket t "
				+ "JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.IsClosed='Y' "
				+ "LEFT JOIN AD_User au ON au.AD_User_ID=t.AssignedUser_ID "
				+ "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
				+ "WHERE t.AD_Client_ID=0 AND t.IsActive='Y' AND " + access.sql
				+ " ORDER BY c.Name,t.Updated DESC";
		return query(sql, access.params);
	}

	/** Open tickets due within the next seven days (or already overdue), at most eight. */
	public List<Map<String, Object>> listUpcomingTickets(EurekaTasksDtos.Principal principal) {
		// DueDate is compared as a full timestamp with no lower bound. With now at 10:00, a ticket
		// due seven days later at 09:00 is included and one due at 11:00 is not.
		requirePrincipal(principal);
		AccessScope access = ticketScope(principal, "t");
		String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,"
				+ "t.StartDate AS startDate,t.DueDate AS dueDate,c.Name AS clientName "
				+ "FROM EKT_Ticket t "
				+ "JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.IsClosed='N' "
				+ "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
				+ "WHERE t.AD_Client_ID=0 AND t.IsActive='Y' AND t.DueDate IS NOT NULL "
				+ "AND t.DueDate<=CURRENT_TIMESTAMP+INTERVAL '7 days' AND " + access.sql
				+ " ORDER BY t.DueDate LIMIT 8";
		return query(sql, access.params);
	}

	/**
	 * Returns one row per active user of client 0 with id above 0 who is not hidden for the
	 * principal's client and organization. If a user has no visibility row, COALESCE treats them
	 * as visible. The scope fragment sits in the ticket ON clause, not in WHERE, so a user with no
	 * matching open ticket still appears with count 0. COUNT(DISTINCT) keeps a ticket from being
	 * counted twice if the visibility join repeats a user.
	 */
	public List<Map<String, Object>> listTeamWorkload(EurekaTasksDtos.Principal principal) {
		requireSupport(principal);
		AccessScope access = ticketScope(principal, "t");
		String sql = "SELECT u.AD_User_ID AS id,"
				+ EurekaTasksDisplayNameService.displayNameSql("u")
				+ " AS name,COUNT(DISTINCT t.EKT_Ticket_ID) AS count "
				+ "FROM AD_User u LEFT JOIN EKT_EntityVisibility v ON v.Scope_AD_Client_ID=? AND "
				+ "v.Scope_AD_Org_ID=? AND v.EntityType='PERSON' AND v.Entity_ID=u.AD_User_ID AND v.IsActive='Y' "
				+ "LEFT JOIN EKT_Ticket t ON t.AssignedUser_ID=u.AD_User_ID "
				+ "AND t.AD_Client_ID=0 AND t.IsActive='Y' "
				+ "AND EXISTS (SELECT 1 FROM EKT_Status s WHERE s.EKT_Status_ID=t.EKT_Status_ID AND s.IsClosed='N') "
				+ "AND " + access.sql + " WHERE u.AD_Client_ID=0 AND u.AD_User_ID>0 "
				+ "AND u.IsActive='Y' AND COALESCE(v.IsVisible,'Y')='Y' "
				+ "GROUP BY u.AD_User_ID,u.Name,u.PrintName ORDER BY "
				+ EurekaTasksDisplayNameService.displayNameSql("u")
				+ ",u.AD_User_ID";
		// clientId and orgId fill the two visibility placeholders, which come before the scope
		// fragment in the text.
		return query(sql, concat(new Object[]{principal.clientId, principal.orgId}, access.params));
	}

	/**
	 * Runs the update outside any transaction and records no event and sends no notification. An
	 * inactive ticket simply matches zero rows.
	 */
	public void markTicketRead(EurekaTasksDtos.Principal principal, int ticketId) {
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		DB.executeUpdateEx("UPDATE EKT_Ticket SET IsRead='Y',UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'", new Object[]{principal.adUserId, ticketId}, null);
	}

	/** A support user opened the ticket: mark it read and register the opening once. */
	public void markHumanOpened(EurekaTasksDtos.Principal principal, int ticketId) {
		// Rejects a non-positive ticket id before a transaction is opened.
		requireSupport(principal);
		if (ticketId <= 0) {
			throw new IllegalArgumentException("Ticket inválido");
		}
		// The second argument to Trx.get asks for the transaction to be created when none exists
		// under this name.
		String trxName = Trx.createTrxName("EKTHumanOpen");
		Trx trx = Trx.get(trxName, true);
		try {
			requireSupport(principal);
			// The support check and the access check both run again on trxName before any read or
			// write that depends on them.
			lockTicketAccess(principal, ticketId, trxName);
			// Takes the highest active chat message id across the ticket's active conversations,
			// or 0 when there is none. In that case no participant row is written.
			int lastMessage = DB.getSQLValue(trxName,
					"SELECT COALESCE(MAX(m.EKT_ChatMessage_ID),0) "
							+ "FROM EKT_Conversation c JOIN EKT_ChatMessage m "
							+ "ON m.EKT_Conversation_ID=c.EKT_Conversation_ID AND m.IsActive='Y' "
							+ "WHERE c.EKT_Ticket_ID=? AND c.IsActive='Y'",
					ticketId);
			if (lastMessage > 0) {
				upsertParticipant(principal, ticketId, lastMessage, false, trxName);
			}
			DB.executeUpdateEx("UPDATE EKT_Ticket SET IsRead='Y',UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'", new Object[]{principal.adUserId, ticketId}, trxName);
			// The count ignores who opened the ticket, so only the first support opening ever
			// records USER_OPENED. Later openings still mark the ticket as read.
			int openedEvents = DB.getSQLValue(trxName,
					"SELECT COUNT(*) FROM EKT_TicketEvent WHERE EKT_Ticket_ID=? AND EventType='USER_OPENED' AND IsActive='Y'",
					ticketId);
			if (openedEvents == 0) {
				insertEvent(principal, ticketId, "USER_OPENED", null,
						Integer.toString(principal.adUserId),
						"Requerimiento abierto por soporte", trxName);
			}
			// The change notification fires only after a successful commit, so it never announces
			// work that was rolled back.
			trx.commit(true);
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception exception) {
			// Runtime exceptions are rethrown as they are, and checked ones are wrapped. The
			// finally block closes the transaction on both paths.
			trx.rollback();
			if (exception instanceof RuntimeException) {
				throw (RuntimeException) exception;
			}
			throw new IllegalStateException("No fue posible registrar la apertura del requerimiento", exception);
		} finally {
			trx.close();
		}
	}

	/**
	 * Access and writability are checked before the text, so a blank comment on an inaccessible
	 * ticket fails with the access error. The length limit applies after trimming: '  hola  ' is
	 * stored as 'hola', and 1001 characters after trimming are rejected.
	 */
	public void addComment(EurekaTasksDtos.Principal principal, int ticketId, String description) {
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		requireWritableTicket(ticketId, null);
		String value = blank(description) ? null : description.trim();
		if (value == null) {
			throw new IllegalArgumentException("El comentario no puede estar vacío");
		}
		if (value.length() > 1000) {
			throw new IllegalArgumentException("El comentario no puede superar 1000 caracteres");
		}
		String trxName = Trx.createTrxName("EKTComment");
		Trx trx = Trx.get(trxName, true);
		try {
			lockTicketAccess(principal, ticketId, trxName);
			// The first check fails fast without opening a transaction. This repeat runs on
			// trxName after lockTicketAccess and before the insert.
			requireWritableTicket(ticketId, trxName);
			insertEvent(principal, ticketId, "COMMENT", null, null, value, trxName);
			// Updating Updated moves the ticket in any list sorted by Updated, such as the
			// closed-ticket list.
			DB.executeUpdateEx("UPDATE EKT_Ticket SET Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0", new Object[]{principal.adUserId, ticketId}, trxName);
			trx.commit(true);
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception ex) {
			trx.rollback();
			if (ex instanceof RuntimeException) throw (RuntimeException) ex;
			throw new IllegalStateException("No fue posible agregar el comentario", ex);
		} finally {
			trx.close();
		}
	}

}
