/*
 * Serves the support workbench: it reads ticket lists, per-ticket previews and visible client and
 * person catalogs, and it changes a ticket's owner, primary technician and technician team, plus
 * the per-scope visibility of clients and people. Every read builds a parameterized SQL string,
 * adds the ticket access scope from EurekaTasksService.ticketScope, and runs it through query,
 * which turns each row into a map keyed by lowercase column labels. Each write checks the
 * principal's role, opens its own named transaction, locks the ticket row with lockVisibleTicket,
 * checks against the visible-people set, writes the changes and a TEAM_CHANGED event, and then
 * commits, rolling back on any exception. Visibility rows are shared state: a missing row means
 * visible.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.compiere.util.DB;
import org.compiere.util.Trx;

/**
 * Authorized administrative filters for the support workbench.
 */
public final class EurekaTasksWorkbenchService {
	/**
	 * Stored as EntityType in visibility rows for companies; also used as a bound parameter when
	 * reading or saving them.
	 */
	public static final String ENTITY_CLIENT = "CLIENT";
	/**
	 * EntityType value for people (users of client 0) in visibility rows and people lookups.
	 */
	public static final String ENTITY_PERSON = "PERSON";
	/**
	 * Hard cap on workbench rows. load asks for one extra row so it can tell when the cap is
	 * exceeded.
	 */
	private static final int MAX_ROWS = 5000;
	/**
	 * Largest id list accepted for any single filter, counted before duplicates are removed.
	 */
	private static final int MAX_FILTER_VALUES = 500;

	/**
	 * Unfiltered active list. An empty filter adds no client, status, date or person conditions.
	 */
	public List<Map<String, Object>> list(EurekaTasksDtos.Principal principal) {
		return list(principal, new EurekaTasksDtos.WorkbenchFilter());
	}

	public List<Map<String, Object>> list(EurekaTasksDtos.Principal principal,
			EurekaTasksDtos.WorkbenchFilter requested) {
		// false and null select the non-backlog ordering and active-only rows.
		return load(principal, requested, false, null);
	}

	/**
	 * Only the four exact, case-sensitive modes pass. A null mode also fails, because the list
	 * does not contain null.
	 */
	public List<Map<String, Object>> listClosed(EurekaTasksDtos.Principal principal, String mode) {
		if (!Arrays.asList("ACTIVE", "ARCHIVED", "TRASH", "ALL").contains(mode)) {
			throw new IllegalArgumentException("Filtro de archivo inválido.");
		}
		return load(principal, new EurekaTasksDtos.WorkbenchFilter(), false, mode);
	}

	public List<Map<String, Object>> backlog(EurekaTasksDtos.Principal principal,
			EurekaTasksDtos.WorkbenchFilter requested) {
		// Backlog additionally drops closed and finished tickets and sorts by urgency and
		// importance first.
		return load(principal, requested, true, null);
	}

	/**
	 * Shared by list, listClosed and backlog. pendingOnly picks the backlog condition and
	 * ordering. archiveMode null means active tickets only; otherwise it picks which finished,
	 * archived or trashed tickets to include. The filter is validated before any SQL is built, so
	 * a bad id list or date range fails without a query.
	 */
	private List<Map<String, Object>> load(EurekaTasksDtos.Principal principal,
			EurekaTasksDtos.WorkbenchFilter requested, boolean pendingOnly, String archiveMode) {
		requirePrincipal(principal);
		// A null filter is treated as an empty one, which adds no conditions.
		EurekaTasksDtos.WorkbenchFilter filter = requested == null ? new EurekaTasksDtos.WorkbenchFilter() : requested;
		validateFilter(filter);
		org.telnolia.eurekatasks.EurekaTasksService.AccessScope scope =
				EurekaTasksService.ticketScope(principal, "t");
		// Display name from the joined owner user, falling back to the name stored on the
		// work-queue row when the user join finds nothing.
		String ownerName = "COALESCE(" + EurekaTasksDisplayNameService.displayNameSql("owner_user")
				+ ",t.OwnerName)";
		String assignedName = "COALESCE(" + EurekaTasksDisplayNameService.displayNameSql("assigned_user")
				+ ",t.AssignedName)";
		// Technician names in the team lateral join use the alias u of the AD_User join inside
		// that subquery.
		String technicianName = EurekaTasksDisplayNameService.displayNameSql("u");
		// Lateral "team" gives comma-joined technician ids in id order and ", "-joined names
		// sorted by name, then id. Lateral "last_message" takes the single newest chat or mail
		// body; on equal timestamps the text SortKey breaks the tie, and 'G…' sorts above 'C…' in
		// descending order. canfinish is the literal FALSE for non-support principals.
		// needsattention requires an unfinished ticket that is unopened or awaiting a human.
		StringBuilder sql = new StringBuilder("SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,t.Description AS description,")
			.append("t.Area AS area,t.EKT_Status_ID AS statusid,t.EKT_Board_ID AS boardid,t.StartDate AS startdate,t.DueDate AS duedate,t.Updated AS updated,t.IsRead AS isread,")
			.append("t.RequesterName AS requestername,t.RequesterEmail AS requesteremail,t.AssignedUser_ID AS assigneduserid,")
			.append(assignedName).append(" AS assignedname,").append("t.OwnerUser_ID AS owneruserid,")
			.append(ownerName).append(" AS ownername,")
			.append("t.ClientName AS clientname,t.Source_AD_Client_ID AS sourceclientid,t.ContextTitle AS contexttitle,")
			.append("t.Source_AD_Org_ID AS sourceorgid,t.StageName AS stagename,t.StageKey AS stagekey,t.BoardName AS boardname,")
			.append("t.StatusClosed AS statusclosed,t.ResolutionState AS resolutionstate,t.TicketType AS tickettype,t.ReminderStatus AS reminderstatus,")
			.append("t.LastDirection AS lastdirection,t.LastMessageAt AS lastmessageat,t.ChatOverdue AS chatoverdue,t.PendingDrafts AS pendingdrafts,")
			.append("t.IsActive AS isactive,t.IsImportant AS isimportant,t.IsUrgent AS isurgent,t.CardColor AS cardcolor,attention.isunopened AS isunopened,attention.awaitinghuman AS awaitinghuman,")
			.append(EurekaTasksService.trashedSql("t")).append(" AS istrashed,")
			.append("(COALESCE(t.ResolutionState,'OPEN')<>'FINISHED' AND (attention.isunopened OR attention.awaitinghuman)) AS needsattention,")
			.append(principal.isSupport() ? "(t.IsActive='Y')" : "FALSE").append(" AS canfinish,")
			.append("CASE b.Value WHEN 'CLIENT' THEN 'CLIENT_REQUEST' WHEN 'CHAT' THEN 'CHAT' WHEN 'QUICK' THEN 'QUICK_REQUEST' WHEN 'INTERNAL' THEN 'INTERNAL_REQUEST' ELSE b.Value END AS originkey,")
			.append("COALESCE(team.TechnicianIds,'') AS technicianids,COALESCE(team.TechnicianNames,'') AS techniciannames,")
			.append("COALESCE(last_message.Body,'') AS lastmessage ")
			.append("FROM adempiere.EKT_WorkQueue t JOIN adempiere.EKT_Board b ON b.EKT_Board_ID=t.EKT_Board_ID AND b.IsActive='Y' ")
			.append("LEFT JOIN adempiere.AD_User owner_user ON owner_user.AD_User_ID=t.OwnerUser_ID AND owner_user.AD_Client_ID=0 ")
			.append("LEFT JOIN adempiere.AD_User assigned_user ON assigned_user.AD_User_ID=t.AssignedUser_ID AND assigned_user.AD_Client_ID=0 ")
			.append("LEFT JOIN LATERAL (SELECT string_agg(x.AD_User_ID::text,',' ORDER BY x.AD_User_ID) AS TechnicianIds,")
			.append("string_agg(").append(technicianName).append(",', ' ORDER BY ").append(technicianName)
			.append(",u.AD_User_ID) AS TechnicianNames FROM adempiere.EKT_TaskTechnician x ")
			.append("JOIN adempiere.AD_User u USING(AD_User_ID) WHERE x.EKT_Ticket_ID=t.EKT_Ticket_ID) team ON true ")
			.append("LEFT JOIN LATERAL (SELECT message.Body FROM (SELECT m.BodyText AS Body,m.Created AS Activity,'C'||m.EKT_ChatMessage_ID AS SortKey ")
			.append("FROM adempiere.EKT_Conversation cv JOIN adempiere.EKT_ChatMessage m USING(EKT_Conversation_ID) WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND m.IsActive='Y' ")
			.append("UNION ALL SELECT g.BodyText,COALESCE(g.MessageDate,g.Created),'G'||g.EKT_GmailMessage_ID FROM adempiere.EKT_Conversation cv ")
			.append("JOIN adempiere.EKT_GmailMessage g USING(EKT_Conversation_ID) WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND g.IsActive='Y') message ")
			.append("ORDER BY message.Activity DESC,message.SortKey DESC LIMIT 1) last_message ON true ")
			.append(EurekaTasksHumanAttentionSql.flagsJoin("t", "attention"))
			.append("WHERE t.AD_Client_ID=0 AND ").append(scope.sql);
		String active = "t.IsActive='Y'";
		// With no archive mode, only active rows are listed.
		if (archiveMode == null) {
			sql.append(" AND ").append(active);
		} else {
			// For mode ACTIVE, "finished" means rows that are still active but resolved as
			// FINISHED. ALL ORs the finished, archived and trashed conditions together.
			String finished = "(" + active + " AND t.ResolutionState='FINISHED')";
			String archived = org.telnolia.eurekatasks.EurekaTasksService.archivedSql("t");
			String trash = org.telnolia.eurekatasks.EurekaTasksService.trashedSql("t");
			sql.append(" AND (").append("ACTIVE".equals(archiveMode) ? finished
					: "ARCHIVED".equals(archiveMode) ? archived
					: "TRASH".equals(archiveMode) ? trash : finished + " OR " + archived + " OR " + trash)
					.append(")");
		}
		// Scope values go in first, followed by each filter's values in the same order that their
		// placeholders are appended below, so positional binding lines up.
		List<Object> parameters = new ArrayList<Object>();
		add(parameters, scope.params);
		// Each filter list is de-duplicated again here. An empty or null list adds no condition at
		// all; it does not match nothing.
		appendIn(sql, parameters, "t.Source_AD_Client_ID", filter.clientIds);
		appendIn(sql, parameters, "t.EKT_Status_ID", filter.statusIds);
		// Both bounds are inclusive and apply to DueDate, so tickets with no due date drop out
		// whenever either bound is set.
		if (filter.dateFrom != null) {
			sql.append(" AND t.DueDate>=?");
			parameters.add(filter.dateFrom);
		}
		if (filter.dateTo != null) {
			sql.append(" AND t.DueDate<=?");
			parameters.add(filter.dateTo);
		}
		appendPeople(sql, parameters, filter);
		// Missing StatusClosed counts as 'N' and missing ResolutionState counts as OPEN, so unset
		// tickets stay in the backlog.
		if (pendingOnly) {
			sql.append(" AND COALESCE(t.StatusClosed,'N')<>'Y' AND COALESCE(t.ResolutionState,'OPEN') NOT IN ('CLOSED','FINISHED')");
		}
		// Ticket id is the final sort key in both orderings, which keeps results stable. LIMIT is
		// MAX_ROWS+1, so 5001 rows means there are too many.
		sql.append(pendingOnly
				? " ORDER BY t.IsUrgent DESC,t.IsImportant DESC,t.Source_AD_Client_ID,t.DueDate NULLS LAST,t.EKT_Ticket_ID"
				: " ORDER BY t.ChatOverdue DESC,t.PendingDrafts DESC,t.LastMessageAt NULLS LAST,t.EKT_Ticket_ID")
			.append(" LIMIT ").append(MAX_ROWS + 1);
		List<Map<String, Object>> result = query(sql.toString(), parameters.toArray());
		// Failing instead of returning the first 5000 rows means callers never get a silently
		// truncated list.
		if (result.size() > MAX_ROWS) {
			throw new IllegalStateException(
					"Hay más de 5000 requerimientos visibles. Aplique filtros; no se muestran resultados parciales.");
		}
		return result;
	}

	/**
	 * Returns extra detail for the given ticket ids, keyed by id in query-result order. Ids that
	 * are missing or outside the principal's scope are simply absent. An empty input returns an
	 * empty map without querying.
	 */
	public Map<Integer, Map<String, Object>> listPreviews(EurekaTasksDtos.Principal principal, List<Integer> ticketIds) {
		requirePrincipal(principal);
		Map<Integer, Map<String, Object>> result = new LinkedHashMap<Integer, Map<String, Object>>();
		if (ticketIds.isEmpty()) {
			return result;
		}
		// De-duplicating before building placeholders keeps the placeholder count equal to the
		// number of bound ids. For example, [4,4,9] gives two placeholders.
		Set<Integer> ids = new LinkedHashSet<Integer>(ticketIds);
		org.telnolia.eurekatasks.EurekaTasksService.AccessScope scope =
				EurekaTasksService.ticketScope(principal, "t");
		// recentmessages joins up to the three newest entries with chr(31), after replacing any
		// chr(31) inside a body with a space so the separator stays unambiguous. Each body has
		// tags replaced by spaces and is cut to 600 characters. For non-CHAT tickets, internal
		// chat messages are skipped, as is the client's opening chat message that repeats the
		// ticket text at creation time (the description is its own entry instead), and only
		// outgoing mail counts. The attachment count follows the same rules.
		StringBuilder sql = new StringBuilder("SELECT t.EKT_Ticket_ID AS id,COALESCE(bp.Name,'') AS bpartnername,")
				.append("(SELECT string_agg(replace(COALESCE(r.body,''),chr(31),' '),chr(31) ORDER BY r.created DESC,r.messagekey DESC) FROM (")
				.append("SELECT 'CHAT-'||m.EKT_ChatMessage_ID AS messagekey,substring(regexp_replace(COALESCE(m.BodyText,''),'<[^>]*>',' ','g'),1,600) AS body,m.Created AS created FROM adempiere.EKT_Conversation cv JOIN adempiere.EKT_ChatMessage m USING(EKT_Conversation_ID) WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND m.IsActive='Y' ")
				.append("AND ('CHAT'=t.TicketType OR (COALESCE(m.AuthorSide,'')<>'INTERNAL' AND NOT(m.AuthorSide='CLIENT' AND m.Created=t.Created AND m.BodyText=COALESCE(NULLIF(t.Description,''),t.Title)))) UNION ALL ")
				.append("SELECT 'MAIL-'||g.EKT_GmailMessage_ID,substring(regexp_replace(COALESCE(NULLIF(g.BodyText,''),g.Subject),'<[^>]*>',' ','g'),1,600),COALESCE(g.MessageDate,g.Created) FROM adempiere.EKT_Conversation cv JOIN adempiere.EKT_GmailMessage g USING(EKT_Conversation_ID) WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND g.IsActive='Y' AND ('CHAT'=t.TicketType OR g.Direction='OUT') UNION ALL ")
				.append("SELECT 'TICKET-'||t.EKT_Ticket_ID,substring(regexp_replace(COALESCE(t.Description,''),'<[^>]*>',' ','g'),1,600),t.Created WHERE t.TicketType<>'CHAT' AND NULLIF(BTRIM(t.Description),'') IS NOT NULL ORDER BY created DESC,messagekey DESC LIMIT 3) r) AS recentmessages,")
				.append("(SELECT COUNT(*) FROM adempiere.EKT_ChatAttachment ca JOIN adempiere.EKT_ChatMessage cm USING(EKT_ChatMessage_ID) JOIN adempiere.EKT_Conversation cv USING(EKT_Conversation_ID) WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND cm.IsActive='Y' AND ca.IsActive='Y' AND ('CHAT'=t.TicketType OR COALESCE(cm.AuthorSide,'')<>'INTERNAL'))+")
				.append("(SELECT COUNT(*) FROM adempiere.EKT_GmailAttachment ga JOIN adempiere.EKT_GmailMessage gm USING(EKT_GmailMessage_ID) JOIN adempiere.EKT_Conversation cv USING(EKT_Conversation_ID) WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND gm.IsActive='Y' AND ga.IsActive='Y' AND ('CHAT'=t.TicketType OR gm.Direction='OUT')) AS attachmentcount ")
				.append("FROM adempiere.EKT_Ticket t LEFT JOIN adempiere.C_BPartner bp ON bp.C_BPartner_ID=t.C_BPartner_ID AND bp.AD_Client_ID=t.Source_AD_Client_ID WHERE t.AD_Client_ID=0 AND t.EKT_Ticket_ID IN (");
		// The IN placeholders come before scope.sql, which is why the ids are bound before the
		// scope values.
		sql.append(String.join(",", Collections.nCopies(ids.size(), "?"))).append(") AND ").append(scope.sql);
		List<Object> params = new ArrayList<Object>(ids);
		add(params, scope.params);
		for (Map<String, Object> row : query(sql.toString(), params.toArray())) {
			result.put(((Number) row.get("id")).intValue(), row);
		}
		return result;
	}

	/**
	 * Companies are filtered both by the principal's reach and by this scope's visibility rows,
	 * where no row means visible.
	 */
	public List<Map<String, Object>> listVisibleClients(EurekaTasksDtos.Principal principal) {
		requirePrincipal(principal);
		// A principal limited to one company sees only its sourceClientId. Client 0 is always
		// excluded.
		String allowed = principal.canViewAllClients ? "c.AD_Client_ID>0" : "c.AD_Client_ID=?";
		String sql = "SELECT c.AD_Client_ID AS id,c.Name AS name,ci.Logo_ID AS imageid,i.BinaryData AS imagebytes,i.ImageURL AS imageurl "
				+ "FROM adempiere.AD_Client c LEFT JOIN adempiere.AD_ClientInfo ci ON ci.AD_Client_ID=c.AD_Client_ID AND ci.IsActive='Y' "
				+ "LEFT JOIN adempiere.AD_Image i ON i.AD_Image_ID=ci.Logo_ID AND i.IsActive='Y' "
				+ "LEFT JOIN adempiere.EKT_EntityVisibility v ON v.Scope_AD_Client_ID=? AND v.Scope_AD_Org_ID=? AND v.EntityType=? AND v.Entity_ID=c.AD_Client_ID AND v.IsActive='Y' "
				+ "WHERE c.IsActive='Y' AND " + allowed + " AND COALESCE(v.IsVisible,'Y')='Y' ORDER BY c.Name,c.AD_Client_ID";
		// The three join parameters come before the WHERE placeholder, so sourceClientId is bound
		// last and only when that placeholder exists.
		return principal.canViewAllClients
				? query(sql, principal.clientId, principal.orgId, ENTITY_CLIENT)
				: query(sql, principal.clientId, principal.orgId, ENTITY_CLIENT, principal.sourceClientId);
	}

	/**
	 * Limited to support roles. Lists active users of client 0 other than user 0 that are not
	 * hidden in the principal's client and org scope.
	 */
	public List<Map<String, Object>> listVisiblePeople(EurekaTasksDtos.Principal principal) {
		requireSupport(principal);
		String displayName = EurekaTasksDisplayNameService.displayNameSql("u");
		return query("SELECT u.AD_User_ID AS id," + displayName
				+ " AS name,u.Name AS loginname,u.Logo_ID AS imageid,i.BinaryData AS imagebytes,i.ImageURL AS imageurl "
				+ "FROM adempiere.AD_User u LEFT JOIN adempiere.AD_Image i ON i.AD_Image_ID=u.Logo_ID AND i.IsActive='Y' "
				+ "LEFT JOIN adempiere.EKT_EntityVisibility v ON v.Scope_AD_Client_ID=? AND v.Scope_AD_Org_ID=? AND v.EntityType=? AND v.Entity_ID=u.AD_User_ID AND v.IsActive='Y' "
				+ "WHERE u.AD_Client_ID=0 AND u.AD_User_ID>0 AND u.IsActive='Y' AND COALESCE(v.IsVisible,'Y')='Y' ORDER BY " + displayName + ",u.AD_User_ID",
				principal.clientId, principal.orgId, ENTITY_PERSON);
	}

	/**
	 * Admin view of every candidate entity together with its current visibility flag, including
	 * hidden ones. It returns only companies or only people, depending on the normalized type.
	 */
	public List<EurekaTasksDtos.VisibilityEntry> listVisibility(EurekaTasksDtos.Principal principal, String entityType) {
		requireAdmin(principal);
		String type = normalizeEntityType(entityType);
		String sql;
		if (ENTITY_CLIENT.equals(type)) {
			// Unlike listVisibleClients, inactive companies and hidden ones are listed too, so the
			// admin can switch them back.
			sql = "SELECT c.AD_Client_ID AS id,c.Name AS name,ci.Logo_ID AS imageid,i.BinaryData AS imagebytes,i.ImageURL AS imageurl,COALESCE(v.IsVisible,'Y') AS visible "
					+ "FROM adempiere.AD_Client c LEFT JOIN adempiere.AD_ClientInfo ci ON ci.AD_Client_ID=c.AD_Client_ID AND ci.IsActive='Y' "
					+ "LEFT JOIN adempiere.AD_Image i ON i.AD_Image_ID=ci.Logo_ID AND i.IsActive='Y' "
					+ "LEFT JOIN adempiere.EKT_EntityVisibility v ON v.Scope_AD_Client_ID=? AND v.Scope_AD_Org_ID=? AND v.EntityType=? AND v.Entity_ID=c.AD_Client_ID AND v.IsActive='Y' "
					+ "WHERE c.AD_Client_ID>0 " + (principal.canViewAllClients ? "" : "AND c.AD_Client_ID=? ")
					+ "ORDER BY c.Name,c.AD_Client_ID";
		} else {
			String displayName = EurekaTasksDisplayNameService.displayNameSql("u");
			// User 0 appears unless a visibility row hides it; positive users appear whatever
			// their flag or active state.
			sql = "SELECT u.AD_User_ID AS id," + displayName + " AS name,u.Name AS loginname,u.Logo_ID AS imageid,i.BinaryData AS imagebytes,i.ImageURL AS imageurl,COALESCE(v.IsVisible,'Y') AS visible "
					+ "FROM adempiere.AD_User u LEFT JOIN adempiere.AD_Image i ON i.AD_Image_ID=u.Logo_ID AND i.IsActive='Y' "
					+ "LEFT JOIN adempiere.EKT_EntityVisibility v ON v.Scope_AD_Client_ID=? AND v.Scope_AD_Org_ID=? AND v.EntityType=? AND v.Entity_ID=u.AD_User_ID AND v.IsActive='Y' "
					+ "WHERE u.AD_Client_ID=0 AND (u.AD_User_ID>0 OR COALESCE(v.IsVisible,'Y')='Y') ORDER BY " + displayName + ",u.AD_User_ID";
		}
		// The fourth value exists only for the company query restricted to one company, matching
		// its extra placeholder.
		Object[] values = ENTITY_CLIENT.equals(type) && !principal.canViewAllClients
				? new Object[] { principal.clientId, principal.orgId, type, principal.sourceClientId }
				: new Object[] { principal.clientId, principal.orgId, type };
		List<EurekaTasksDtos.VisibilityEntry> result = new ArrayList<EurekaTasksDtos.VisibilityEntry>();
		for (Map<String, Object> row : query(sql, values)) {
			EurekaTasksDtos.VisibilityEntry entry = new EurekaTasksDtos.VisibilityEntry();
			entry.type = type;
			entry.id = ((Number) row.get("id")).intValue();
			entry.name = (String) row.get("name");
			entry.loginName = (String) row.get("loginname");
			entry.imageId = nullableNumber(row.get("imageid"));
			entry.imageData = (byte[]) row.get("imagebytes");
			entry.imageUrl = (String) row.get("imageurl");
			// A missing visibility row was already turned into 'Y' by COALESCE, so such rows come
			// back visible.
			entry.visible = "Y".equals(row.get("visible"));
			result.add(entry);
		}
		return result;
	}

	/**
	 * Upserts one visibility row for the principal's client and org scope. The unique key is scope
	 * plus type plus entity id, so saving again updates the flag and reactivates the row instead
	 * of adding a duplicate.
	 */
	public void saveVisibility(EurekaTasksDtos.Principal principal, String entityType, int entityId, boolean visible) {
		requireAdmin(principal);
		String type = normalizeEntityType(entityType);
		// The target is checked outside the transaction, before it is opened.
		validateVisibilityTarget(principal, type, entityId);
		String trxName = Trx.createTrxName("EKTVisibility");
		Trx trx = Trx.get(trxName, true);
		try {
			DB.executeUpdateEx("INSERT INTO adempiere.EKT_EntityVisibility(EKT_EntityVisibility_ID,AD_Client_ID,AD_Org_ID,Scope_AD_Client_ID,Scope_AD_Org_ID,EntityType,Entity_ID,IsVisible,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
					+ "VALUES(nextval('adempiere.ekt_entityvisibility_seq'),0,0,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?) "
					+ "ON CONFLICT (Scope_AD_Client_ID,Scope_AD_Org_ID,EntityType,Entity_ID) "
					+ "DO UPDATE SET IsVisible=EXCLUDED.IsVisible,IsActive='Y',Updated=CURRENT_TIMESTAMP,UpdatedBy=EXCLUDED.UpdatedBy",
					new Object[] { principal.clientId, principal.orgId, type, entityId, visible ? "Y" : "N",
							principal.adUserId, principal.adUserId }, trxName);
			// The transaction is committed explicitly; any failure rolls back and is wrapped, and
			// the transaction is closed in every path.
			trx.commit(true);
		} catch (Exception exception) {
			trx.rollback();
			throw new IllegalStateException("No fue posible guardar la visibilidad en Eureka Tasks", exception);
		} finally {
			trx.close();
		}
	}

	/**
	 * Replaces a ticket's owner and whole technician team in one transaction. The first technician
	 * in the de-duplicated list becomes AssignedUser_ID. An empty list clears it and removes every
	 * team row. A null owner clears the owner.
	 */
	public void assign(EurekaTasksDtos.Principal principal, int ticketId, Integer owner, List<Integer> technicians) {
		requireAdmin(principal);
		if (ticketId <= 0) {
			throw new IllegalArgumentException("Ticket inválido");
		}
		if (owner != null && owner.intValue() <= 0) {
			throw new IllegalArgumentException("Responsable inválido");
		}
		// Duplicates are removed in order, and null, zero or negative ids are rejected. For
		// example, [7,3,7] becomes [7,3], so user 7 becomes the primary technician.
		List<Integer> safe = uniquePositive(technicians, "técnicos");
		String trxName = Trx.createTrxName("EKTTeam");
		Trx trx = Trx.get(trxName, true);
		try {
			requireAdmin(principal);
			// Locks the ticket row until commit or rollback, so concurrent team changes to the
			// same ticket are serialized. It throws SecurityException if the ticket is not in
			// scope.
			TicketTeam current = lockVisibleTicket(principal, ticketId, trxName);
			Set<Integer> currentTechnicians = currentTechnicians(ticketId, trxName);
			Set<Integer> allowed = visiblePeopleIds(principal, trxName);
			// Someone now hidden from the picker may stay as owner only when they are the current
			// owner; a new owner must be visible.
			if (owner != null && !allowed.contains(owner) && !owner.equals(current.owner)) {
				throw new IllegalArgumentException("Responsable no disponible");
			}
			for (Integer id : safe) {
				// Likewise, technicians already on the team may be kept even if they are now
				// hidden; new ones must be visible.
				if (!allowed.contains(id) && !currentTechnicians.contains(id)) {
					throw new IllegalArgumentException("Técnico no disponible");
				}
			}
			int changed = DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket SET OwnerUser_ID=?,AssignedUser_ID=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
					+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
					new Object[] { owner, safe.isEmpty() ? null : safe.get(0), principal.adUserId, ticketId },
					trxName);
			// The locked row was active moments ago, so this catches a row that no longer matches
			// the update's own conditions.
			if (changed != 1) {
				throw new IllegalArgumentException("Ticket inexistente");
			}
			// The team is rewritten by deleting all rows and inserting the new list, so the stored
			// team ends up exactly equal to the request.
			DB.executeUpdateEx("DELETE FROM adempiere.EKT_TaskTechnician WHERE EKT_Ticket_ID=?",
					new Object[] { ticketId }, trxName);
			for (Integer id : safe) {
				DB.executeUpdateEx("INSERT INTO adempiere.EKT_TaskTechnician(EKT_Ticket_ID,AD_User_ID) VALUES(?,?)",
						new Object[] { ticketId, id }, trxName);
			}
			EurekaTasksService.advanceAssignedTicket(ticketId, principal.adUserId, trxName);
			DB.executeUpdateEx("INSERT INTO adempiere.EKT_TicketEvent(EKT_TicketEvent_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,EventType,Description,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
					+ "VALUES(nextval('adempiere.ekt_ticketevent_seq'),0,0,?,'TEAM_CHANGED','Responsable y equipo técnico actualizados','Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
					new Object[] { ticketId, principal.adUserId, principal.adUserId }, trxName);
			trx.commit(true);
		} catch (Exception e) {
			trx.rollback();
			// Validation and security exceptions are rethrown unchanged so callers keep their
			// messages; only checked exceptions such as SQLException are wrapped.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new IllegalStateException("No fue posible guardar el equipo", e);
		} finally {
			trx.close();
		}
	}

	/**
	 * Changes only the owner and leaves the technicians alone. Finished tickets are refused, and
	 * an unchanged owner is a no-op.
	 */
	public void setOwner(EurekaTasksDtos.Principal principal, int ticketId, Integer ownerId) {
		requireAdmin(principal);
		if (ticketId <= 0) {
			throw new IllegalArgumentException("Ticket inválido");
		}
		if (ownerId != null && ownerId.intValue() <= 0) {
			throw new IllegalArgumentException("Responsable inválido");
		}
		String trxName = Trx.createTrxName("EKTOwner");
		Trx trx = Trx.get(trxName, true);
		try {
			requireAdmin(principal);
			TicketTeam current = lockVisibleTicket(principal, ticketId, trxName);
			if ("FINISHED".equals(current.resolutionState)) {
				throw new IllegalArgumentException(
						"El requerimiento terminado no admite cambiar responsable");
			}
			// Null-safe equality. The commit just ends the transaction and releases the row lock,
			// with no update and no event.
			if (current.owner == null ? ownerId == null : current.owner.equals(ownerId)) {
				trx.commit(true);
				return;
			}
			// Visibility is checked only for a real change to a non-null owner; clearing the owner
			// needs no check.
			if (ownerId != null && !visiblePeopleIds(principal, trxName).contains(ownerId)) {
				throw new IllegalArgumentException("Responsable no disponible");
			}
			int changed = DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket SET OwnerUser_ID=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
					+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
					new Object[] { ownerId, principal.adUserId, ticketId }, trxName);
			if (changed != 1) {
				throw new IllegalStateException("No fue posible actualizar el responsable");
			}
			// Old and new owner ids are stored in the event, and either may be null.
			DB.executeUpdateEx("INSERT INTO adempiere.EKT_TicketEvent(EKT_TicketEvent_ID,AD_Client_ID,AD_Org_ID,"
					+ "EKT_Ticket_ID,EventType,OldValue,NewValue,Description,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
					+ "VALUES(nextval('adempiere.ekt_ticketevent_seq'),0,0,?,'TEAM_CHANGED',?,?,"
					+ "'Responsable actualizado desde el detalle','Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
					new Object[] { ticketId, current.owner, ownerId, principal.adUserId, principal.adUserId },
					trxName);
			trx.commit(true);
		} catch (Exception exception) {
			trx.rollback();
			if (exception instanceof RuntimeException) {
				throw (RuntimeException) exception;
			}
			throw new IllegalStateException("No fue posible actualizar el responsable", exception);
		} finally {
			trx.close();
		}
	}

	/**
	 * Board drag-and-drop: ownerMode moves the owner; otherwise it moves the primary technician
	 * and keeps the team set in step. Chat tickets, tickets in a closed status and CLOSED or
	 * FINISHED tickets are refused.
	 */
	public void moveAssignment(EurekaTasksDtos.Principal principal, int ticketId, Integer targetUserId,
			boolean ownerMode) {
		requireAdmin(principal);
		if (ticketId <= 0) {
			throw new IllegalArgumentException("Ticket inválido");
		}
		if (targetUserId != null && targetUserId.intValue() <= 0) {
			throw new IllegalArgumentException("Persona inválida");
		}
		String trxName = Trx.createTrxName("EKTMoveAssignment");
		Trx trx = Trx.get(trxName, true);
		try {
			requireAdmin(principal);
			TicketTeam current = lockVisibleTicket(principal, ticketId, trxName);
			if ("CHAT".equals(current.ticketType) || "Y".equals(current.statusClosed)
					|| "CLOSED".equals(current.resolutionState)
					|| "FINISHED".equals(current.resolutionState)) {
				throw new IllegalArgumentException("El requerimiento no admite reasignación");
			}
			// The value compared and logged depends on the mode: the owner, or the current primary
			// technician.
			Integer previous = ownerMode ? current.owner : current.assigned;
			if (previous == null ? targetUserId == null : previous.equals(targetUserId)) {
				trx.commit(true);
				return;
			}
			Set<Integer> allowed = visiblePeopleIds(principal, trxName);
			if (targetUserId != null && !allowed.contains(targetUserId)) {
				throw new IllegalArgumentException("Persona no disponible");
			}
			if (ownerMode) {
				int changed = DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket SET OwnerUser_ID=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
						+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
						new Object[] { targetUserId, principal.adUserId, ticketId }, trxName);
				if (changed != 1) {
					throw new IllegalStateException("No fue posible actualizar el responsable");
				}
			} else {
				// The old primary leaves the team and the target joins it, so other members stay.
				// For example, team {3,5,8} with primary 5 moved to 9 becomes {3,8,9} with primary
				// 9.
				Set<Integer> technicians = currentTechnicians(ticketId, trxName);
				if (current.assigned != null) {
					technicians.remove(current.assigned);
				}
				if (targetUserId != null) {
					technicians.add(targetUserId);
				}
				int changed = DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket SET AssignedUser_ID=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
						+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
						new Object[] { targetUserId, principal.adUserId, ticketId }, trxName);
				if (changed != 1) {
					throw new IllegalStateException("No fue posible actualizar el técnico principal");
				}
				DB.executeUpdateEx("DELETE FROM adempiere.EKT_TaskTechnician WHERE EKT_Ticket_ID=?",
						new Object[] { ticketId }, trxName);
				for (Integer technician : technicians) {
					DB.executeUpdateEx("INSERT INTO adempiere.EKT_TaskTechnician(EKT_Ticket_ID,AD_User_ID) VALUES(?,?)",
							new Object[] { ticketId, technician }, trxName);
				}
			}
			// Clearing the assignment (a null target) skips advanceAssignedTicket.
			if (targetUserId != null) {
				EurekaTasksService.advanceAssignedTicket(ticketId, principal.adUserId, trxName);
			}
			DB.executeUpdateEx("INSERT INTO adempiere.EKT_TicketEvent(EKT_TicketEvent_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,EventType,OldValue,NewValue,Description,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
					+ "VALUES(nextval('adempiere.ekt_ticketevent_seq'),0,0,?,'TEAM_CHANGED',?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
					new Object[] { ticketId, previous, targetUserId,
							ownerMode ? "Responsable actualizado desde el tablero"
									: "Técnico principal actualizado desde el tablero",
							principal.adUserId, principal.adUserId }, trxName);
			trx.commit(true);
		} catch (Exception exception) {
			trx.rollback();
			if (exception instanceof RuntimeException) {
				throw (RuntimeException) exception;
			}
			throw new IllegalStateException("No fue posible reasignar el requerimiento", exception);
		} finally {
			trx.close();
		}
	}

	/**
	 * Reads and row-locks the ticket inside the caller's transaction. A missing, inactive or
	 * out-of-scope ticket all give the same SecurityException. FOR UPDATE OF t locks the ticket
	 * row only, not the status row.
	 */
	private static TicketTeam lockVisibleTicket(EurekaTasksDtos.Principal principal, int ticketId, String trxName)
			throws SQLException {
		org.telnolia.eurekatasks.EurekaTasksService.AccessScope scope =
				EurekaTasksService.ticketScope(principal, "t");
		String sql = "SELECT t.OwnerUser_ID,t.AssignedUser_ID,t.TicketType,t.ResolutionState,s.IsClosed "
				+ "FROM adempiere.EKT_Ticket t JOIN adempiere.EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID "
				+ "WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql
				+ " FOR UPDATE OF t";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, ticketId);
			// The ticket id takes placeholder 1, so the scope values start at 2; this depends on
			// scope.sql coming after that placeholder.
			for (int i = 0; i < scope.params.length; i++) {
				ps.setObject(i + 2, scope.params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new SecurityException("No tiene acceso al ticket indicado");
				}
				TicketTeam result = new TicketTeam();
				// getInt returns 0 for SQL NULL, so wasNull is what tells an empty owner or
				// assignee apart from an id.
				int owner = rs.getInt(1);
				result.owner = rs.wasNull() ? null : Integer.valueOf(owner);
				int assigned = rs.getInt(2);
				result.assigned = rs.wasNull() ? null : Integer.valueOf(assigned);
				result.ticketType = rs.getString(3);
				result.resolutionState = rs.getString(4);
				// Holds the status row's IsClosed flag, not the ticket's own closed column.
				result.statusClosed = rs.getString(5);
				return result;
			}
		}
	}

	/**
	 * Snapshot of the locked ticket that the write methods use for their checks and event old
	 * values.
	 */
	private static final class TicketTeam {
		private Integer owner;
		private Integer assigned;
		private String ticketType;
		private String resolutionState;
		private String statusClosed;
	}

	/**
	 * Reads within the given transaction and returns a mutable set in ascending id order, which
	 * moveAssignment edits in place.
	 */
	private static Set<Integer> currentTechnicians(int ticketId, String trxName) throws SQLException {
		Set<Integer> result = new LinkedHashSet<Integer>();
		try (PreparedStatement ps = DB.prepareStatement("SELECT AD_User_ID FROM adempiere.EKT_TaskTechnician "
				+ "WHERE EKT_Ticket_ID=? ORDER BY AD_User_ID", trxName)) {
			ps.setInt(1, ticketId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					result.add(rs.getInt(1));
				}
			}
		}
		return result;
	}

	/**
	 * The same visibility rule as listVisiblePeople, but read inside the write transaction and
	 * returned as ids for membership checks. An empty set means no new person can be chosen.
	 */
	private static Set<Integer> visiblePeopleIds(EurekaTasksDtos.Principal principal, String trxName)
			throws SQLException {
		Set<Integer> result = new LinkedHashSet<Integer>();
		String sql = "SELECT u.AD_User_ID FROM adempiere.AD_User u "
				+ "LEFT JOIN adempiere.EKT_EntityVisibility v ON v.Scope_AD_Client_ID=? AND v.Scope_AD_Org_ID=? "
				+ "AND v.EntityType=? AND v.Entity_ID=u.AD_User_ID AND v.IsActive='Y' "
				+ "WHERE u.AD_Client_ID=0 AND u.AD_User_ID>0 AND u.IsActive='Y' AND COALESCE(v.IsVisible,'Y')='Y'";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, principal.clientId);
			ps.setInt(2, principal.orgId);
			ps.setString(3, ENTITY_PERSON);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					result.add(rs.getInt(1));
				}
			}
		}
		return result;
	}

	/**
	 * Matches tickets where any requested person is owner, primary technician or team member. The
	 * ids are bound three times, so [4,7] adds six parameters.
	 */
	private static void appendPeople(StringBuilder sql, List<Object> parameters,
			EurekaTasksDtos.WorkbenchFilter filter) {
		List<Integer> ids = uniquePositive(filter.personIds, "personas");
		if (ids.isEmpty()) {
			return;
		}
		sql.append(" AND (");
		appendInExpression(sql, parameters, "t.OwnerUser_ID", ids);
		sql.append(" OR ");
		appendInExpression(sql, parameters, "t.AssignedUser_ID", ids);
		sql.append(" OR EXISTS (SELECT 1 FROM adempiere.EKT_TaskTechnician tp WHERE tp.EKT_Ticket_ID=t.EKT_Ticket_ID AND ");
		appendInExpression(sql, parameters, "tp.AD_User_ID", ids);
		sql.append("))");
	}

	/**
	 * The column name doubles as the label in error messages.
	 */
	private static void appendIn(StringBuilder sql, List<Object> parameters, String column, List<Integer> requested) {
		List<Integer> ids = uniquePositive(requested, column);
		if (ids.isEmpty()) {
			return;
		}
		sql.append(" AND ");
		appendInExpression(sql, parameters, column, ids);
	}

	/**
	 * Appends one placeholder per id and adds each value to parameters in the same order. Callers
	 * never pass an empty list, which would give an empty IN ().
	 */
	private static void appendInExpression(StringBuilder sql, List<Object> parameters, String column,
			List<Integer> ids) {
		sql.append(column).append(" IN (");
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0) {
				sql.append(',');
			}
			sql.append('?');
			parameters.add(ids.get(i));
		}
		sql.append(')');
	}

	/**
	 * Null or empty input gives a new empty list. The size limit applies before de-duplication, so
	 * 501 entries fail even if all are equal. A null or non-positive entry fails the whole
	 * request.
	 */
	private static List<Integer> uniquePositive(List<Integer> requested, String label) {
		if (requested == null || requested.isEmpty()) {
			return new ArrayList<Integer>();
		}
		if (requested.size() > MAX_FILTER_VALUES) {
			throw new IllegalArgumentException("Demasiados valores en " + label);
		}
		Set<Integer> unique = new LinkedHashSet<Integer>();
		for (Integer id : requested) {
			if (id == null || id.intValue() <= 0) {
				throw new IllegalArgumentException("Clave inválida en " + label);
			}
			unique.add(id);
		}
		return new ArrayList<Integer>(unique);
	}

	/**
	 * Checks every list before any SQL is built. Equal from and to dates pass; only from after to
	 * fails.
	 */
	private static void validateFilter(EurekaTasksDtos.WorkbenchFilter filter) {
		uniquePositive(filter.clientIds, "empresas");
		uniquePositive(filter.personIds, "personas");
		uniquePositive(filter.statusIds, "estados");
		if (filter.dateFrom != null && filter.dateTo != null && filter.dateFrom.after(filter.dateTo)) {
			throw new IllegalArgumentException("Rango de fechas inválido");
		}
	}

	/**
	 * Trims and uppercases in a locale-independent way, so " person " becomes PERSON. Null becomes
	 * empty and is rejected.
	 */
	private static String normalizeEntityType(String value) {
		String type = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
		if (!ENTITY_CLIENT.equals(type) && !ENTITY_PERSON.equals(type)) {
			throw new IllegalArgumentException("Tipo de visibilidad inválido");
		}
		return type;
	}

	/**
	 * User 0 is a valid person target, but client 0 is not. The entity must exist exactly once,
	 * and a principal limited to one company may configure only that company.
	 */
	private static void validateVisibilityTarget(EurekaTasksDtos.Principal principal, String type, int id) {
		if (id < 0 || (ENTITY_CLIENT.equals(type) && id == 0)) {
			throw new IllegalArgumentException("Entidad inválida");
		}
		int count = ENTITY_CLIENT.equals(type)
				? DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.AD_Client WHERE AD_Client_ID=?", id)
				: DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=0", id);
		if (count != 1) {
			throw new IllegalArgumentException("Entidad inexistente");
		}
		if (ENTITY_CLIENT.equals(type) && !principal.canViewAllClients && id != principal.sourceClientId) {
			throw new SecurityException("No puede configurar otra compañía");
		}
	}

	/**
	 * Any non-number, null included, maps to null; otherwise the value is narrowed to int.
	 */
	private static Integer nullableNumber(Object value) {
		return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
	}

	private static void add(List<Object> target, Object[] values) {
		for (Object value : values) {
			target.add(value);
		}
	}

	/**
	 * Base check behind every public entry point; the role checks below call it first.
	 */
	private static void requirePrincipal(EurekaTasksDtos.Principal principal) {
		if (!EurekaTasksSecurity.isValidPrincipal(principal)) {
			throw new SecurityException(
					"La sesión no posee un usuario y rol activos asignados para Eureka Tasks.");
		}
	}

	private static void requireSupport(EurekaTasksDtos.Principal principal) {
		requirePrincipal(principal);
		if (!principal.isSupport()) {
			throw new SecurityException("Sólo soporte puede consultar personas");
		}
	}

	private static void requireAdmin(EurekaTasksDtos.Principal principal) {
		requirePrincipal(principal);
		if (!principal.isAdmin()) {
			throw new SecurityException(
					"Sólo administración puede cambiar la configuración de Eureka Tasks");
		}
	}

	/**
	 * Runs outside any transaction (null trx name), so it does not see uncommitted writes. Keys
	 * are lowercased labels, which makes the aliases above case-insensitive for readers, and
	 * LinkedHashMap keeps the select order. SQLException is wrapped as IllegalStateException.
	 */
	static List<Map<String, Object>> query(String sql, Object... values) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
					}
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("No fue posible consultar la mesa de atención. Verifique la migración 20261010_EurekaTasks_Administrative.", e);
		}
		return rows;
	}
}
