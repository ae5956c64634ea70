/*
 * Stores recurring-task templates as System rows (AD_Client_ID=0), each pointing at a source
 * client and organization, and turns each due cycle into a request ticket on the CLIENT board.
 * Admin callers create, edit and switch templates on and off, and mark generated executions done
 * or pending; list and loadPending build read views filtered by the caller's ticket access scope.
 * executeScheduled runs only from a verified System scheduler context and repeats claimNext, then
 * recoverTicket or generateTicket, then finish, with fail recording errors; each of these steps
 * commits in its own transaction. Cycle rows keyed by template and CycleAt, together with an
 * origin key stored in the ticket's ContextSnapshot, let a repeated or concurrent run find an
 * existing ticket instead of creating another. nextCycle and cycleOnOrAfter compute cycle dates in
 * the template's own time zone.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MRole;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Tareas recurrentes nativas de Eureka Tasks. Las plantillas son por cliente;
 * el motor las recorre de forma global y crea solicitudes para la organizacion
 * que cada una administra.
 */
public final class EurekaTasksRecurrenceService
{
	/**
	 * AD_Process.Value that requireNativeScheduler matches twice: against the scheduler's process
	 * and when checking the role's process access.
	 */
	public static final String PROCESS_VALUE = "EurekaTasksRecurrence";
	/**
	 * zone() uses this whenever a zone name is null or blank, and defaultTimeZone returns it when
	 * the client has no configured zone.
	 */
	public static final String DEFAULT_ZONE = "America/Santiago";

	/**
	 * Caps the claims made by one executeScheduled call, counting successes and failures alike, so
	 * a run ends even while cycles keep coming due.
	 */
	private static final int MAX_TOTAL_CYCLES = 100;
	/**
	 * One run takes at most this many cycles per template, so a long-overdue template catches up
	 * over several runs. loadPending also shows at most this many newest generated cycles per
	 * template.
	 */
	private static final int MAX_CYCLES_PER_TEMPLATE = 12;
	/**
	 * A cycle still GENERATING whose LastAttemptAt falls within this many minutes counts as held
	 * by another run. claimCycle may take over older ones.
	 */
	private static final int STALE_MINUTES = 15;
	private static final CLogger LOG = CLogger.getCLogger(EurekaTasksRecurrenceService.class);

	/**
	 * Input for create and update. The baseline fields carry the schedule the editor saw when it
	 * opened the template; update passes them to preserveCurrentSchedule to detect changes made in
	 * the meantime. A blank timeZone is replaced with the client default before validation.
	 */
	public static final class TemplateRequest
	{
		public int sourceClientId;
		public int sourceOrgId;
		public Integer assignedUserId;
		public String title;
		public String description;
		public String frequencyType;
		public int frequencyInterval;
		public LocalDate startDate;
		public String timeZone;
		public Timestamp baselineNextRunAt;
		public String baselineFrequencyType;
		public int baselineFrequencyInterval;
		public String baselineTimeZone;
	}

	/**
	 * Read model returned by list. pendingTickets is filled afterwards by loadPending with up to
	 * MAX_CYCLES_PER_TEMPLATE generated executions, newest cycle first, completed ones included.
	 */
	public static final class TemplateView
	{
		public int id;
		public int sourceClientId;
		public int sourceOrgId;
		public String clientName;
		public String title;
		public String description;
		public String frequencyType;
		public int frequencyInterval;
		public String timeZone;
		public Integer assignedUserId;
		public String assignedUserName;
		public Timestamp startAt;
		public Timestamp nextRunAt;
		public String lastError;
		public boolean active;
		public final List<PendingTicket> pendingTickets = new ArrayList<>();
	}

	/**
	 * overdue comes from SQL: the due date is before today and the resolution state is neither
	 * CLOSED nor FINISHED. completed is true for either of those two states.
	 */
	public static final class PendingTicket
	{
		public int id;
		public String code;
		public String title;
		public Timestamp cycleAt;
		public Timestamp dueDate;
		public boolean overdue;
		public boolean completed;
	}

	/**
	 * Id and display-name pair used for the client and assignee pickers.
	 */
	public static final class Option
	{
		public final int id;
		public final String name;

		public Option(int id, String name)
		{
			this.id = id;
			this.name = name;
		}
	}

	/**
	 * Returns the templates visible under the caller's ticket scope, sorted by client name, active
	 * templates first, then by title. After all rows are read, loadPending attaches recent
	 * executions through byId, which points at the same objects held in values.
	 */
	public List<TemplateView> list(EurekaTasksDtos.Principal principal)
	{
		requirePrincipal(principal);
		EurekaTasksService.AccessScope templateScope = templateScope(principal, "r");
		// The derived table adds fixed TicketType, OriginGroupValue, Origin_EKT_Role_ID and
		// OriginChannel columns. That way the ticket scope condition, applied to alias r, finds the
		// columns it refers to.
		String sql = "SELECT r.EKT_RecurringTemplate_ID,r.Source_AD_Client_ID,r.Source_AD_Org_ID,c.Name,"
			+ "r.Title,r.Description,r.FrequencyType,r.FrequencyInterval,r.TimeZone,r.AssignedUser_ID,u.Name,"
			+ "r.StartAt,r.NextRunAt,r.LastError,r.IsActive FROM "
			+ "(SELECT base.*,'REQUEST'::varchar AS TicketType,''::varchar AS OriginGroupValue,0::numeric AS Origin_EKT_Role_ID,'RECURRENCE'::varchar AS OriginChannel FROM adempiere.EKT_RecurringTemplate base) r"
			+ " JOIN adempiere.AD_Client c ON c.AD_Client_ID=r.Source_AD_Client_ID"
			+ " LEFT JOIN adempiere.AD_User u ON u.AD_User_ID=r.AssignedUser_ID"
			+ " WHERE r.AD_Client_ID=0 AND " + templateScope.sql
			+ " ORDER BY lower(c.Name),c.AD_Client_ID,r.IsActive DESC,lower(r.Title),r.EKT_RecurringTemplate_ID";
		// values keeps the SQL order. byId lets loadPending reach each view by id without
		// re-sorting.
		List<TemplateView> values = new ArrayList<>();
		Map<Integer, TemplateView> byId = new LinkedHashMap<>();
		try (PreparedStatement statement = DB.prepareStatement(sql, null))
		{
			// The query has no placeholders of its own, so the scope parameters start at index 1.
			setParameters(statement, 1, templateScope.params);
			try (ResultSet rows = statement.executeQuery())
			{
				while (rows.next())
				{
					TemplateView value = new TemplateView();
					value.id = rows.getInt(1);
					value.sourceClientId = rows.getInt(2);
					value.sourceOrgId = rows.getInt(3);
					value.clientName = rows.getString(4);
					value.title = rows.getString(5);
					value.description = rows.getString(6);
					value.frequencyType = rows.getString(7);
					value.frequencyInterval = rows.getInt(8);
					value.timeZone = rows.getString(9);
					int assigned = rows.getInt(10);
					// getInt returns 0 for SQL NULL, so wasNull is what tells "no assignee" apart
					// from an id of 0.
					value.assignedUserId = rows.wasNull() ? null : Integer.valueOf(assigned);
					value.assignedUserName = rows.getString(11);
					value.startAt = rows.getTimestamp(12);
					value.nextRunAt = rows.getTimestamp(13);
					value.lastError = rows.getString(14);
					value.active = "Y".equals(rows.getString(15));
					values.add(value);
					byId.put(value.id, value);
				}
			}
			// Runs inside the try, so an SQLException from the pending-ticket query is also turned
			// into the AdempiereException below.
			loadPending(byId, principal);
			return values;
		}
		catch (SQLException failure)
		{
			throw new AdempiereException("No fue posible cargar las tareas recurrentes.", failure);
		}
	}

	/**
	 * Reuses the workbench's list of visible clients. Each row's "id" must be numeric, and the
	 * name goes through String.valueOf, so a null name becomes the text "null".
	 */
	public List<Option> clients(EurekaTasksDtos.Principal principal)
	{
		requirePrincipal(principal);
		List<Option> values = new ArrayList<>();
		for (Map<String, Object> row : new EurekaTasksWorkbenchService().listVisibleClients(principal))
			values.add(new Option(((Number)row.get("id")).intValue(), String.valueOf(row.get("name"))));
		return values;
	}

	/**
	 * sourceClientId is used only for the access check. The user list itself is requested with the
	 * principal alone.
	 */
	public List<Option> assignees(EurekaTasksDtos.Principal principal, int sourceClientId)
	{
		requireClientAccess(principal, sourceClientId);
		List<Option> values = new ArrayList<>();
		for (Map<String, Object> row : new EurekaTasksService().listAssignableUsers(principal))
			values.add(new Option(((Number)row.get("id")).intValue(), String.valueOf(row.get("name"))));
		return values;
	}

	/**
	 * Reads the client's effective availability settings. A missing or blank zone yields
	 * DEFAULT_ZONE; a configured one is normalized through zone(), which throws
	 * IllegalArgumentException if it is not a valid zone id.
	 */
	public String defaultTimeZone(EurekaTasksDtos.Principal principal, int sourceClientId)
	{
		requireClientAccess(principal, sourceClientId);
		EurekaTasksPiaAvailabilityService.Settings settings =
			new EurekaTasksPiaAvailabilityService().effective(sourceClientId);
		String configured = settings == null ? null : trimToNull(settings.timeZone);
		return configured == null ? DEFAULT_ZONE : zone(configured).getId();
	}

	/**
	 * The first NextRunAt is local midnight of startDate in the chosen zone. claimNext selects
	 * rows with NextRunAt<=CURRENT_TIMESTAMP, so a past start date makes the template due at once,
	 * and the scheduler then catches up one cycle per claim.
	 */
	public int create(EurekaTasksDtos.Principal principal, TemplateRequest request)
	{
		requireAdmin(principal);
		// The zone is filled before validate so that validation and the stored TimeZone use the
		// same value. A null request is left for validate to reject.
		if (request != null && trimToNull(request.timeZone) == null)
			request.timeZone = defaultTimeZone(principal, request.sourceClientId);
		validate(request, principal);
		ZoneId zone = zone(request.timeZone);
		// Example: in a zone at UTC-3, local midnight of the start date is stored as 03:00 UTC on
		// that date.
		LocalDateTime localStart = LocalDateTime.of(request.startDate, LocalTime.MIDNIGHT);
		Timestamp nextRun = Timestamp.from(localStart.atZone(zone).toInstant());
		String trxName = Trx.createTrxName("EKTRecurrence");
		Trx trx = Trx.get(trxName, true);
		try
		{
			// The id comes from a PostgreSQL sequence, and nextval values are not returned to the
			// sequence when the transaction rolls back.
			int id = next("ekt_recurringtemplate_seq", trxName);
			String sql = "INSERT INTO adempiere.EKT_RecurringTemplate"
				+ "(EKT_RecurringTemplate_ID,AD_Client_ID,AD_Org_ID,Source_AD_Client_ID,Source_AD_Org_ID,"
				+ "Title,Description,AssignedUser_ID,FrequencyType,FrequencyInterval,StartAt,TimeZone,AnchorDay,"
				+ "NextRunAt,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,?,?,?,?,?,?,"
				+ "'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
			try (PreparedStatement statement = DB.prepareStatement(sql, trxName))
			{
				int p=1;
				statement.setInt(p++, id);
				statement.setInt(p++, request.sourceClientId);
				// Negative organization ids are stored as 0.
				statement.setInt(p++, Math.max(0, request.sourceOrgId));
				statement.setString(p++, request.title.trim());
				statement.setString(p++, trimToNull(request.description));
				if (request.assignedUserId == null) statement.setNull(p++, java.sql.Types.NUMERIC);
				else statement.setInt(p++, request.assignedUserId.intValue());
				statement.setString(p++, request.frequencyType);
				statement.setInt(p++, request.frequencyInterval);
				statement.setTimestamp(p++, nextRun);
				statement.setString(p++, zone.getId());
				// AnchorDay keeps the start date's day of month, so monthly cycles return to that
				// day after a shorter month clamps them.
				statement.setInt(p++, request.startDate.getDayOfMonth());
				statement.setTimestamp(p++, nextRun);
				statement.setInt(p++, principal.adUserId);
				statement.setInt(p, principal.adUserId);
				// Any row count other than 1 becomes an SQLException, which the catch below rolls
				// back and wraps.
				if (statement.executeUpdate()!=1) throw new SQLException("No se insertó la plantilla recurrente.");
			}
			trx.commit(true);
			return id;
		}
		catch (Exception failure)
		{
			trx.rollback();
			// Validation and security errors are RuntimeExceptions and pass through unchanged;
			// only checked exceptions are wrapped.
			if (failure instanceof RuntimeException) throw (RuntimeException)failure;
			throw new AdempiereException("No fue posible guardar la tarea recurrente.", failure);
		}
		finally { trx.close(); }
	}

	/**
	 * The template row is locked FOR UPDATE for the whole edit. claimNext reads templates with FOR
	 * UPDATE SKIP LOCKED, so the scheduler skips this template until the edit commits or rolls
	 * back.
	 */
	public void update(EurekaTasksDtos.Principal principal, int templateId, TemplateRequest request)
	{
		requireAdmin(principal);
		if (request == null) throw new IllegalArgumentException("Completa la tarea recurrente.");
		String trxName = Trx.createTrxName("EKTRecUpdate");
		Trx trx = Trx.get(trxName, true);
		try
		{
			TemplateState current = loadTemplate(principal, templateId, trxName, true);
			// Compared against the stored client, because moving a template to another company is
			// refused.
			if (request.sourceClientId != current.sourceClientId)
				throw new SecurityException("La compañía de una recurrencia existente no se puede cambiar.");
			if (trimToNull(request.timeZone) == null)
				request.timeZone = defaultTimeZone(principal, current.sourceClientId);
			validate(request, principal);
			ZoneId requestedZone = zone(request.timeZone);
			ZoneId currentZone = zone(current.timeZone);
			// true means the calendar fields match the baseline. The stored StartAt, NextRunAt and
			// AnchorDay are then kept, and only the descriptive fields, assignee and organization
			// change.
			boolean preserveSchedule = preserveCurrentSchedule(request, current.frequencyType,
				current.frequencyInterval, currentZone, current.nextRunAt);
			Timestamp nextRun = current.nextRunAt;
			Timestamp startAt = current.startAt;
			int anchorDay = current.anchorDay;
			// On a calendar change the new start date sets the anchor and StartAt, and NextRunAt
			// becomes the first cycle on or after today in the new zone, so past cycles are not
			// back-filled. Example: daily, interval 3, start 10 days ago: steps = (10+2)/3 = 4, so
			// the next run is 12 days after the start, two days from today.
			if (!preserveSchedule)
			{
				anchorDay = request.startDate.getDayOfMonth();
				startAt = atStartOfDay(request.startDate, requestedZone);
				LocalDate currentCycle = cycleOnOrAfter(request.startDate, request.frequencyType,
					request.frequencyInterval, anchorDay, LocalDate.now(requestedZone));
				nextRun = atStartOfDay(currentCycle, requestedZone);
			}
			// LastError is cleared, so an edit hides the previous failure message until the next
			// attempt.
			String sql = "UPDATE adempiere.EKT_RecurringTemplate SET "
				+ "Source_AD_Org_ID=?,Title=?,Description=?,AssignedUser_ID=?,FrequencyType=?,"
				+ "FrequencyInterval=?,StartAt=?,TimeZone=?,AnchorDay=?,NextRunAt=?,LastError=NULL,"
				+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_RecurringTemplate_ID=? AND "
				+ "AD_Client_ID=0";
			try (PreparedStatement statement = DB.prepareStatement(sql, trxName))
			{
				int p=1;
				statement.setInt(p++, Math.max(0, request.sourceOrgId));
				statement.setString(p++, request.title.trim());
				statement.setString(p++, trimToNull(request.description));
				if (request.assignedUserId == null) statement.setNull(p++, java.sql.Types.NUMERIC);
				else statement.setInt(p++, request.assignedUserId.intValue());
				statement.setString(p++, request.frequencyType);
				statement.setInt(p++, request.frequencyInterval);
				statement.setTimestamp(p++, startAt);
				statement.setString(p++, requestedZone.getId());
				statement.setInt(p++, anchorDay);
				statement.setTimestamp(p++, nextRun);
				statement.setInt(p++, principal.adUserId);
				statement.setInt(p, templateId);
				// The WHERE clause matches loadTemplate's filter; a count other than 1 rolls
				// everything back.
				if (statement.executeUpdate()!=1) throw new SQLException("No se actualizó la tarea recurrente.");
			}
			trx.commit(true);
		}
		catch (Exception failure)
		{
			trx.rollback();
			if (failure instanceof RuntimeException) throw (RuntimeException)failure;
			throw new AdempiereException("No fue posible actualizar la tarea recurrente.", failure);
		}
		finally { trx.close(); }
	}

	/**
	 * Loads and locks the template the same way update does. When the flag already has the
	 * requested value, the empty transaction is committed and nothing is written.
	 */
	public void setActive(EurekaTasksDtos.Principal principal, int templateId, boolean active)
	{
		requireAdmin(principal);
		String trxName = Trx.createTrxName("EKTRecActive");
		Trx trx = Trx.get(trxName, true);
		try
		{
			TemplateState current = loadTemplate(principal, templateId, trxName, true);
			Timestamp nextRun = current.nextRunAt;
			if (current.active == active) { trx.commit(true); return; }
			// On reactivation with a missing or past NextRunAt, the schedule restarts at the first
			// cycle on or after today, so cycles skipped while inactive are not generated.
			// Deactivating leaves NextRunAt as it is.
			if (active && (nextRun == null || nextRun.toInstant().isBefore(Instant.now())))
			{
				ZoneId effectiveZone = zone(current.timeZone);
				// Without a NextRunAt the search starts from today's local date; otherwise it
				// starts from the local date of the old run.
				LocalDate seed = nextRun == null ? LocalDate.now(effectiveZone)
					: nextRun.toInstant().atZone(effectiveZone).toLocalDate();
				LocalDate currentCycle = cycleOnOrAfter(seed, current.frequencyType, current.frequencyInterval,
					current.anchorDay, LocalDate.now(effectiveZone));
				nextRun = atStartOfDay(currentCycle, effectiveZone);
			}
			int changed = DB.executeUpdateEx("UPDATE adempiere.EKT_RecurringTemplate"
				+ " SET IsActive=?,NextRunAt=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
				+ " WHERE EKT_RecurringTemplate_ID=? AND AD_Client_ID=0",
				new Object[]{active?"Y":"N", nextRun, Integer.valueOf(principal.adUserId), Integer.valueOf(templateId)}, trxName);
			// The row was locked above, so a count other than 1 is reported as a change from
			// another session and rolled back.
			if (changed!=1) throw new IllegalStateException("La tarea recurrente cambió en otra sesión.");
			trx.commit(true);
		}
		catch (Exception failure)
		{
			trx.rollback();
			if (failure instanceof RuntimeException) throw (RuntimeException)failure;
			throw new AdempiereException("No fue posible cambiar la programación recurrente.", failure);
		}
		finally { trx.close(); }
	}

	/**
	 * Moves a generated ticket to the first active status on its board whose IsClosed matches the
	 * request. A status whose Value is CLOSED (or OPEN when reopening) comes first, then SeqNo.
	 * Nothing happens when the ticket is already in the requested state.
	 */
	public void setExecutionCompleted(EurekaTasksDtos.Principal principal, int ticketId, boolean completed)
	{
		requireAdmin(principal);
		ExecutionState execution = requireExecutionAccess(principal, ticketId);
		if (execution.completed == completed) return;
		// A FINISHED execution cannot be reopened, although it can still be closed.
		if (!completed && "FINISHED".equals(execution.resolutionState))
			throw new IllegalStateException("Una ejecución terminada es de solo lectura.");
		int statusId = DB.getSQLValue(null,
			"SELECT EKT_Status_ID FROM adempiere.EKT_Status WHERE EKT_Board_ID=? AND "
			+ "AD_Client_ID=0 AND IsActive='Y' AND IsClosed=? ORDER BY CASE WHEN upper(Value)=? THEN 0 ELSE 1 END,"
			+ "SeqNo,EKT_Status_ID LIMIT 1", Integer.valueOf(execution.boardId), completed?"Y":"N",
			completed?"CLOSED":"OPEN");
		if (statusId <= 0) throw new IllegalStateException(completed
			? "El tablero no posee una etapa de tarea realizada."
			: "El tablero no posee una etapa de tarea pendiente.");
		// The status id read by requireExecutionAccess is passed to moveTicket as the ticket's
		// current status.
		new EurekaTasksService().moveTicket(principal, ticketId, statusId, Integer.valueOf(execution.statusId));
	}

	/**
	 * Each iteration claims one due cycle in a short transaction, creates or finds the ticket
	 * outside it, and confirms it in another. A failing template goes into failedTemplates and is
	 * skipped for the rest of this run. The loop stops when claimNext finds nothing or after
	 * MAX_TOTAL_CYCLES iterations.
	 */
	public String executeScheduled(Properties context)
	{
		final int actor = requireNativeScheduler(context);
		int generated = 0;
		int failed = 0;
		Map<Integer, Integer> perTemplate = new HashMap<>();
		Set<Integer> failedTemplates = new HashSet<>();
		for (int i = 0; i < MAX_TOTAL_CYCLES; i++)
		{
			Claim claim = claimNext(actor, perTemplate, failedTemplates);
			if (claim == null) break;
			// Counts claims per template, including failed ones; claimNext stops offering a
			// template once its count reaches MAX_CYCLES_PER_TEMPLATE.
			perTemplate.put(Integer.valueOf(claim.templateId), Integer.valueOf(perTemplate.getOrDefault(Integer.valueOf(claim.templateId), Integer.valueOf(0)).intValue()+1));
			try
			{
				// Looks for an existing ticket first. If an earlier attempt created the ticket but
				// stopped before finish, its ContextSnapshot matches and that ticket is confirmed
				// instead of a second one being created.
				int ticketId = recoverTicket(claim);
				if (ticketId <= 0) ticketId = generateTicket(claim, actor).id;
				finish(claim, ticketId, actor);
				generated++;
			}
			catch (RuntimeException failure)
			{
				failed++;
				failedTemplates.add(Integer.valueOf(claim.templateId));
				// The cycle is left FAILED and the template's NextRunAt is not moved. A later run
				// therefore gets the same cycle again through claimCycle's retry path.
				fail(claim, failure, actor);
				LOG.log(Level.SEVERE, "Fallo al generar ciclo recurrente [templateId="+claim.templateId
					+", cycleAt="+claim.cycleAt+"]", failure);
			}
		}
		return "Recurrencias: " + generated + " generadas, " + failed + " fallidas.";
	}

	/**
	 * Dates are stepped in the template's zone, so the local time of day stays the same across
	 * offset changes; a cycle at the start of its local day moves to the start of the next cycle
	 * day. For M the month is stepped and anchorDay is clamped to that month's length.
	 * With anchor 31, a February result is day 28 or 29 and the next March is day 31 again,
	 * because the anchor is not taken from the current date.
	 */
	public static Timestamp nextCycle(Timestamp current, String frequencyType, int interval,
		int anchorDay, String zoneName)
	{
		// Null cycles, intervals below 1 and unknown frequency codes all throw. In the scheduler
		// this makes the cycle fail instead of advancing to a wrong date.
		if (current==null || interval<1) throw new IllegalArgumentException("El ciclo y el intervalo son obligatorios.");
		ZoneId zone = zone(zoneName);
		LocalDateTime local = LocalDateTime.ofInstant(current.toInstant(), zone);
		LocalDateTime next;
		if ("D".equals(frequencyType)) next = local.plusDays(interval);
		else if ("W".equals(frequencyType)) next = local.plusWeeks(interval);
		else if ("M".equals(frequencyType))
		{
			// YearMonth.plusMonths steps whole months; Math.max(1, anchorDay) turns a stored
			// anchor of 0 into day 1.
			java.time.YearMonth target = java.time.YearMonth.from(local).plusMonths(interval);
			int day = Math.min(Math.max(1, anchorDay), target.lengthOfMonth());
			next = LocalDateTime.of(target.atDay(day), local.toLocalTime());
		}
		else throw new IllegalArgumentException("Frecuencia recurrente no soportada: " + frequencyType);
		// Detects a cycle sitting exactly at local midnight. Such cycles are rebuilt with
		// atStartOfDay for the next date, so they stay at that day's start even where midnight
		// does not exist.
		if (current.toInstant().equals(local.toLocalDate().atStartOfDay(zone).toInstant()))
			return atStartOfDay(next.toLocalDate(), zone);
		// Other cycles keep their local time. If that time falls in a daylight-saving gap,
		// java.time moves it later by the length of the gap.
		return Timestamp.from(next.atZone(zone).toInstant());
	}

	/**
	 * One query loads executions for all listed templates. row_number ranks each template's active
	 * GENERATED cycles by CycleAt and then cycle id, newest first, and the row must pass both the
	 * template scope and the ticket scope. Rows for templates missing from the map are skipped.
	 */
	private void loadPending(Map<Integer, TemplateView> templates,
		EurekaTasksDtos.Principal principal) throws SQLException
	{
		if (templates.isEmpty()) return;
		EurekaTasksService.AccessScope templateScope = templateScope(principal, "r");
		EurekaTasksService.AccessScope ticketScope = EurekaTasksService.ticketScope(principal, "t");
		String sql = "SELECT c.EKT_RecurringTemplate_ID,t.EKT_Ticket_ID,t.TicketNo,t.Title,c.CycleAt,"
			+ "t.DueDate,CASE WHEN t.DueDate::date<CURRENT_DATE AND t.ResolutionState NOT IN ('CLOSED','FINISHED')"
			+ " THEN 'Y' ELSE 'N' END,t.ResolutionState FROM (SELECT base.*,row_number() OVER (PARTITION BY base.EKT_RecurringTemplate_ID"
			+ " ORDER BY base.CycleAt DESC,base.EKT_RecurringCycle_ID DESC) AS RowNo FROM "
			+ "adempiere.EKT_RecurringCycle base WHERE base.Status='GENERATED' AND base.IsActive='Y') c "
			+ "JOIN (SELECT base.*,'REQUEST'::varchar AS TicketType,''::varchar AS OriginGroupValue,0::numeric AS Origin_EKT_Role_ID,'RECURRENCE'::varchar AS OriginChannel FROM adempiere.EKT_RecurringTemplate base) r"
			+ " ON r.EKT_RecurringTemplate_ID=c.EKT_RecurringTemplate_ID "
			+ "JOIN adempiere.EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID "
			+ "WHERE c.RowNo<=" + MAX_CYCLES_PER_TEMPLATE + " AND " + templateScope.sql
			+ " AND t.IsActive='Y' AND " + ticketScope.sql
			+ " ORDER BY c.EKT_RecurringTemplate_ID,c.CycleAt DESC,t.EKT_Ticket_ID DESC";
		try (PreparedStatement statement = DB.prepareStatement(sql, null))
		{
			// Bind order follows the placeholder order in the SQL: template-scope placeholders
			// come before ticket-scope ones.
			int next = setParameters(statement,1,templateScope.params);
			setParameters(statement,next,ticketScope.params);
			try (ResultSet rows = statement.executeQuery())
			{
				while (rows.next())
				{
					TemplateView template = templates.get(Integer.valueOf(rows.getInt(1)));
					if (template==null) continue;
					PendingTicket ticket = new PendingTicket();
					ticket.id=rows.getInt(2); ticket.code=rows.getString(3); ticket.title=rows.getString(4);
					ticket.cycleAt=rows.getTimestamp(5); ticket.dueDate=rows.getTimestamp(6);
					ticket.overdue="Y".equals(rows.getString(7));
					ticket.completed="CLOSED".equals(rows.getString(8)) || "FINISHED".equals(rows.getString(8));
					template.pendingTickets.add(ticket);
				}
			}
		}
	}

	/**
	 * Reads all due active templates, oldest NextRunAt first, with FOR UPDATE SKIP LOCKED so
	 * parallel runs pass over rows another transaction holds. It returns the first template that
	 * is not excluded for this run and whose cycle claimCycle accepts, committing at once so the
	 * row lock is released before the ticket is created.
	 */
	private Claim claimNext(int actor, Map<Integer, Integer> perTemplate, Set<Integer> failedTemplates)
	{
		String trxName = Trx.createTrxName("EKTRecClaim");
		Trx trx = Trx.get(trxName, true);
		try
		{
			String sql = "SELECT r.EKT_RecurringTemplate_ID,r.Source_AD_Client_ID,r.Source_AD_Org_ID,r.Title,"
				+ "r.Description,r.AssignedUser_ID,r.FrequencyType,r.FrequencyInterval,r.AnchorDay,"
				+ "r.TimeZone,r.NextRunAt FROM adempiere.EKT_RecurringTemplate r"
				+ " WHERE r.AD_Client_ID=0 AND r.IsActive='Y' AND r.NextRunAt<=CURRENT_TIMESTAMP"
				+ " ORDER BY r.NextRunAt,r.EKT_RecurringTemplate_ID FOR UPDATE SKIP LOCKED";
			try (PreparedStatement statement = DB.prepareStatement(sql,trxName);
				ResultSet rows = statement.executeQuery())
			{
				while (rows.next())
				{
					int templateId=rows.getInt(1);
					// Skips templates that already failed in this run or reached the per-template
					// cap.
					if (failedTemplates.contains(Integer.valueOf(templateId))
						|| perTemplate.getOrDefault(Integer.valueOf(templateId),Integer.valueOf(0)).intValue()>=MAX_CYCLES_PER_TEMPLATE) continue;
					Claim claim=new Claim(); claim.templateId=templateId; claim.sourceClientId=rows.getInt(2);
					claim.sourceOrgId=rows.getInt(3); claim.title=rows.getString(4); claim.description=rows.getString(5);
					int assigned=rows.getInt(6); claim.assignedUserId=rows.wasNull()?null:Integer.valueOf(assigned);
					claim.frequencyType=rows.getString(7); claim.frequencyInterval=rows.getInt(8); claim.anchorDay=rows.getInt(9);
					// cycleAt is the template's current NextRunAt, which becomes the key of the
					// cycle row.
					claim.timeZone=rows.getString(10); claim.cycleAt=rows.getTimestamp(11);
					// When claimCycle refuses, the loop moves to the next template in the same
					// transaction, so any advanceTemplate done for an already generated cycle
					// commits with the rest.
					if (claimCycle(claim, actor, trxName)) { trx.commit(true); return claim; }
				}
			}
			// Commits even when nothing was claimed, because claimCycle may have advanced
			// templates whose cycle was already GENERATED.
			trx.commit(true); return null;
		}
		catch (Exception failure)
		{
			trx.rollback();
			throw failure instanceof RuntimeException ? (RuntimeException)failure
				: new AdempiereException("No fue posible reservar el siguiente ciclo recurrente.", failure);
		}
		finally { trx.close(); }
	}

	/**
	 * The insert with ON CONFLICT DO NOTHING claims a new cycle when it adds one row. Otherwise
	 * the existing row is read under lock. GENERATED means the template only lags, so it is
	 * advanced and not claimed. A recent GENERATING is left alone. FAILED, a GENERATING older than
	 * STALE_MINUTES, or a null LastAttemptAt is reset to GENERATING with AttemptCount+1 and
	 * claimed.
	 */
	private boolean claimCycle(Claim claim, int actor, String trxName) throws SQLException
	{
		String insert = "INSERT INTO adempiere.EKT_RecurringCycle"
			+ "(EKT_RecurringCycle_ID,AD_Client_ID,AD_Org_ID,EKT_RecurringTemplate_ID,CycleAt,Status,"
			+ "AttemptCount,LastAttemptAt,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES("
			+ "nextval('adempiere.ekt_recurringcycle_seq'),0,0,?,?,'GENERATING',1,CURRENT_TIMESTAMP,'Y',"
			+ "CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?) ON CONFLICT(EKT_RecurringTemplate_ID,CycleAt) DO NOTHING";
		int inserted;
		try (PreparedStatement statement = DB.prepareStatement(insert, trxName))
		{
			statement.setInt(1, claim.templateId); statement.setTimestamp(2, claim.cycleAt);
			statement.setInt(3, actor); statement.setInt(4, actor); inserted = statement.executeUpdate();
		}
		if (inserted == 1) return true;
		String state = "SELECT Status,LastAttemptAt FROM adempiere.EKT_RecurringCycle"
			+ " WHERE EKT_RecurringTemplate_ID=? AND CycleAt=? FOR UPDATE";
		try (PreparedStatement statement = DB.prepareStatement(state, trxName))
		{
			statement.setInt(1, claim.templateId); statement.setTimestamp(2, claim.cycleAt);
			try (ResultSet row = statement.executeQuery())
			{
				// The conflicting row vanished after the insert, so nothing is claimed.
				if (!row.next()) return false;
				String status = row.getString(1); Timestamp last = row.getTimestamp(2);
				if ("GENERATED".equals(status)) { advanceTemplate(claim,actor,trxName); return false; }
				// Example: a GENERATING attempt 20 minutes old is later than the 15-minute
				// cut-off, so this test fails and the cycle is taken over below.
				if ("GENERATING".equals(status) && last!=null
					&& last.toInstant().isAfter(Instant.now().minusSeconds(STALE_MINUTES*60L))) return false;
			}
		}
		DB.executeUpdateEx("UPDATE adempiere.EKT_RecurringCycle SET Status='GENERATING',"
			+ "AttemptCount=AttemptCount+1,LastAttemptAt=CURRENT_TIMESTAMP,"
			+ "ErrorMessage=NULL,Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
			+ " WHERE EKT_RecurringTemplate_ID=? AND CycleAt=?",
			new Object[]{Integer.valueOf(actor), Integer.valueOf(claim.templateId), claim.cycleAt}, trxName);
		return true;
	}

	/**
	 * Creates the ticket as an integration principal resolved for the source client and the
	 * scheduler user. ContextSnapshot receives originKey so recoverTicket can find the ticket
	 * later. dueDate is the cycle instant as an ISO-8601 UTC string.
	 */
	private EurekaTasksDtos.IdResponse generateTicket(Claim claim, int actor)
	{
		EurekaTasksDtos.Principal principal = EurekaTasksSecurity.resolveIntegrationPrincipal(claim.sourceClientId, actor);
		if (principal == null)
			throw new SecurityException("El ejecutor no tiene un rol Administrador General único en la compañía " + claim.sourceClientId + ".");
		EurekaTasksDtos.TicketRequest request = new EurekaTasksDtos.TicketRequest();
		request.boardId = clientRequestBoard();
		request.sourceClientId = claim.sourceClientId;
		request.sourceOrgId = claim.sourceOrgId;
		request.assignedUserId = claim.assignedUserId;
		request.requesterUserId = actor;
		request.requesterName = principal.name;
		request.title = claim.title;
		request.description = claim.description;
		request.bodyFormat = "TEXT";
		request.priority = "MEDIUM";
		request.area = "General";
		request.ticketType = "REQUEST";
		request.originChannel = "RECURRENCE";
		request.dueDate = claim.cycleAt.toInstant().toString();
		request.contextTitle = "Tarea recurrente";
		request.contextSnapshot = originKey(claim);
		// If createTicket throws but a ticket for this cycle exists anyway, for example one stored
		// by a concurrent run, it is returned marked RECOVERED. Otherwise the original failure is
		// rethrown.
		try { return new EurekaTasksService().createTicket(principal, request); }
		catch (RuntimeException failure)
		{
			int recovered = recoverTicket(claim);
			if (recovered > 0) return new EurekaTasksDtos.IdResponse(recovered, "RECOVERED");
			throw failure;
		}
	}

	/**
	 * Matches on the exact originKey text within the source client and returns the lowest ticket
	 * id. Callers treat any value of 0 or less as "no ticket".
	 */
	private int recoverTicket(Claim claim)
	{
		return DB.getSQLValue(null, "SELECT EKT_Ticket_ID FROM adempiere.EKT_Ticket"
			+ " WHERE AD_Client_ID=0 AND Source_AD_Client_ID=? AND OriginChannel='RECURRENCE' AND ContextSnapshot=?"
			+ " ORDER BY EKT_Ticket_ID LIMIT 1", claim.sourceClientId, originKey(claim));
	}

	/**
	 * Marks the cycle GENERATED only while it is still GENERATING. If no row changes, the method
	 * accepts only a cycle already GENERATED with this same ticket; otherwise it throws, and
	 * executeScheduled records a failure. The template is advanced in the same transaction.
	 */
	private void finish(Claim claim, int ticketId, int actor)
	{
		String trxName = Trx.createTrxName("EKTRecFinish");
		Trx trx = Trx.get(trxName, true);
		try
		{
			int updated = DB.executeUpdateEx("UPDATE adempiere.EKT_RecurringCycle SET EKT_Ticket_ID=?,"
				+ "Status='GENERATED',ErrorMessage=NULL,Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
				+ " WHERE EKT_RecurringTemplate_ID=? AND CycleAt=? AND Status='GENERATING'",
				new Object[]{Integer.valueOf(ticketId), Integer.valueOf(actor), Integer.valueOf(claim.templateId), claim.cycleAt}, trxName);
			if (updated != 1) {
				// Si otro ejecutor ya confirmó el mismo ciclo con el mismo ticket,
				// se continúa de forma idempotente.
				int confirmedTicketId = DB.getSQLValue(trxName,
					"SELECT COALESCE(EKT_Ticket_ID,0) FROM adempiere.EKT_RecurringCycle"
					+ " WHERE EKT_RecurringTemplate_ID=? AND CycleAt=? AND Status='GENERATED'",
					new Object[]{Integer.valueOf(claim.templateId),claim.cycleAt});
				if (confirmedTicketId != ticketId)
					throw new AdempiereException("El ciclo recurrente cambió antes de confirmar su ticket.");
			}
			advanceTemplate(claim,actor,trxName); trx.commit(true);
		}
		catch (Exception failure) { trx.rollback(); throw failure instanceof RuntimeException ? (RuntimeException)failure : new AdempiereException("No fue posible confirmar el ciclo recurrente.", failure); }
		finally { trx.close(); }
		// Placed after the finally block, so listeners hear about the ticket only after the cycle
		// and template updates have committed; a failed commit throws before this line.
		EurekaTasksEvents.changed(ticketId);
	}

	/**
	 * The update applies only while NextRunAt still equals the claimed cycle. If an edit or
	 * another run has moved the schedule, it silently changes no row and the newer schedule wins.
	 */
	private void advanceTemplate(Claim claim, int actor, String trxName)
	{
		Timestamp next = nextCycle(claim.cycleAt,claim.frequencyType,claim.frequencyInterval,claim.anchorDay,claim.timeZone);
		DB.executeUpdateEx("UPDATE adempiere.EKT_RecurringTemplate SET NextRunAt=?,LastRunAt=?,LastError=NULL,Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
			+ " WHERE EKT_RecurringTemplate_ID=? AND NextRunAt=?", new Object[]{next,claim.cycleAt,Integer.valueOf(actor),Integer.valueOf(claim.templateId),claim.cycleAt}, trxName);
	}

	/**
	 * Runs in its own transaction. The cycle becomes FAILED only while it is still GENERATING, and
	 * the template's LastError is set only while NextRunAt still equals the cycle. Messages are
	 * cut to 2000 characters, and a null message falls back to the exception's simple class name.
	 */
	private void fail(Claim claim, RuntimeException failure, int actor)
	{
		String message=failure.getMessage()==null?failure.getClass().getSimpleName():failure.getMessage();
		String trxName=Trx.createTrxName("EKTRecFail"); Trx trx=Trx.get(trxName,true);
		try
		{
			DB.executeUpdateEx("UPDATE adempiere.EKT_RecurringCycle SET Status='FAILED',ErrorMessage=?,"
				+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_RecurringTemplate_ID=? AND CycleAt=? AND Status='GENERATING'",
				new Object[]{truncate(message,2000),Integer.valueOf(actor),Integer.valueOf(claim.templateId),claim.cycleAt}, trxName);
			DB.executeUpdateEx("UPDATE adempiere.EKT_RecurringTemplate SET LastAttemptAt=CURRENT_TIMESTAMP,LastError=?,"
				+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_RecurringTemplate_ID=? AND NextRunAt=?",
				new Object[]{truncate(message,2000),Integer.valueOf(actor),Integer.valueOf(claim.templateId),claim.cycleAt}, trxName);
			trx.commit(true);
		}
		catch (Exception persistenceFailure) { trx.rollback(); failure.addSuppressed(persistenceFailure); }
		finally { trx.close(); }
	}

	/**
	 * Accepts only a context with a scheduler id, client 0 and organization 0. The query must find
	 * exactly one match: an active System scheduler of type F, with a minute frequency between 1
	 * and 1440, running this process, plus an active System user holding an active System role.
	 * The returned user id is the actor for all writes.
	 */
	private int requireNativeScheduler(Properties context)
	{
		if (context==null || context.getProperty("#AD_Scheduler_ID") == null)
			throw new AdempiereException("La recurrencia requiere una ejecución del scheduler nativo.");
		int schedulerId=Env.getContextAsInt(context,"#AD_Scheduler_ID");
		int userId=Env.getAD_User_ID(context), roleId=Env.getAD_Role_ID(context);
		// Scheduler and user ids must be positive, while role id 0 is accepted.
		if (schedulerId<=0 || userId<=0 || roleId<0 || Env.getAD_Client_ID(context)!=0 || Env.getAD_Org_ID(context)!=0)
			throw new AdempiereException("La recurrencia requiere usuario, rol y agenda válidos en System/*.");
		String sql="SELECT COUNT(*) FROM adempiere.AD_Scheduler s JOIN adempiere.AD_Process p "
			+ "ON p.AD_Process_ID=s.AD_Process_ID JOIN adempiere.AD_User_Roles ur ON ur.AD_User_ID=? "
			+ "AND ur.AD_Role_ID=? AND ur.IsActive='Y' JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID "
			+ "AND u.AD_Client_ID=0 AND u.IsActive='Y' JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
			+ "AND r.AD_Client_ID=0 AND r.IsActive='Y' WHERE s.AD_Scheduler_ID=? AND s.AD_Client_ID=0 AND s.AD_Org_ID=0 "
			+ "AND s.IsActive='Y' AND s.ScheduleType='F' AND s.FrequencyType='M' AND s.Frequency BETWEEN 1 AND 1440 "
			+ "AND p.Value=? AND p.AD_Client_ID=0 AND p.IsActive='Y'";
		// The check requires exactly 1; a duplicate user-role row would give 2 and be refused.
		if (DB.getSQLValueEx(null,sql,Integer.valueOf(userId),Integer.valueOf(roleId),Integer.valueOf(schedulerId),PROCESS_VALUE)!=1)
			throw new AdempiereException("La identidad o configuración de la agenda recurrente no es válida.");
		MRole role=MRole.get(context,roleId,userId,true);
		int processId=DB.getSQLValueEx(null,"SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Value=? AND AD_Client_ID=0 AND IsActive='Y'",PROCESS_VALUE);
		if (role==null || role.getProcessAccess(processId)==null)
			throw new AdempiereException("El rol System no tiene acceso al proceso de recurrencias.");
		return userId;
	}

	/**
	 * Checks run in this order: request present, client access, trimmed title of 1 to 255
	 * characters, frequency D, W or M, interval 1 to 365, start date present, a parseable zone, an
	 * assignee from the assignees list, and an active organization of the same client. An
	 * organization id of 0 or less skips that last check.
	 */
	private void validate(TemplateRequest request, EurekaTasksDtos.Principal principal)
	{
		if (request==null) throw new IllegalArgumentException("Completa la tarea recurrente.");
		requireClientAccess(principal,request.sourceClientId);
		// The length is measured after trimming, matching the trimmed value that create and update
		// store.
		if (request.title==null || request.title.trim().length()==0 || request.title.trim().length()>255)
			throw new IllegalArgumentException("El título es obligatorio y admite hasta 255 caracteres.");
		if (!"D".equals(request.frequencyType) && !"W".equals(request.frequencyType) && !"M".equals(request.frequencyType))
			throw new IllegalArgumentException("Selecciona una frecuencia diaria, semanal o mensual.");
		if (request.frequencyInterval<1 || request.frequencyInterval>365)
			throw new IllegalArgumentException("El intervalo debe estar entre 1 y 365.");
		if (request.startDate==null) throw new IllegalArgumentException("La fecha de inicio es obligatoria.");
		zone(request.timeZone);
		if (request.assignedUserId!=null && !isAssignable(principal,request.sourceClientId,request.assignedUserId.intValue()))
			throw new SecurityException("El responsable no pertenece al equipo visible de Eureka Tasks.");
		if (request.sourceOrgId>0 && DB.getSQLValue(null,"SELECT COUNT(*) FROM adempiere.AD_Org WHERE"
			+ " AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'",request.sourceOrgId,request.sourceClientId)!=1)
			throw new SecurityException("La organización no pertenece a la compañía seleccionada.");
	}

	private static void requirePrincipal(EurekaTasksDtos.Principal principal)
	{
		if (!EurekaTasksSecurity.isValidPrincipal(principal)) throw new SecurityException("La sesión no posee un usuario y rol activos asignados para Eureka Tasks.");
	}

	private static void requireAdmin(EurekaTasksDtos.Principal principal)
	{
		requirePrincipal(principal);
		if (!principal.isAdmin()) throw new SecurityException("Solo un administrador de Eureka Tasks puede configurar recurrencias.");
	}

	/**
	 * A missing row and a row outside the caller's scope both end in the same SecurityException.
	 * With lock set, the row stays locked until the caller's transaction ends.
	 */
	private static TemplateState loadTemplate(EurekaTasksDtos.Principal principal, int templateId, String trxName, boolean lock)
	{
		requireAdmin(principal);
		EurekaTasksService.AccessScope scope=templateScope(principal,"r");
		String sql="SELECT r.Source_AD_Client_ID,r.Source_AD_Org_ID,r.FrequencyType,r.FrequencyInterval,r.AnchorDay,"
			+"r.StartAt,r.NextRunAt,r.TimeZone,r.IsActive FROM "
			+"(SELECT base.*,'REQUEST'::varchar AS TicketType,''::varchar AS OriginGroupValue,0::numeric AS Origin_EKT_Role_ID,'RECURRENCE'::varchar AS OriginChannel FROM adempiere.EKT_RecurringTemplate base) r"
			+" WHERE r.EKT_RecurringTemplate_ID=? AND r.AD_Client_ID=0 AND "+scope.sql+(lock?" FOR UPDATE":"");
		try (PreparedStatement statement=DB.prepareStatement(sql,trxName))
		{
			// The template id takes placeholder 1, and the scope parameters follow from 2.
			statement.setInt(1,templateId); setParameters(statement,2,scope.params);
			try (ResultSet row=statement.executeQuery())
			{
				if (row.next())
				{
					TemplateState state=new TemplateState(); state.sourceClientId=row.getInt(1); state.sourceOrgId=row.getInt(2);
					state.frequencyType=row.getString(3); state.frequencyInterval=row.getInt(4); state.anchorDay=row.getInt(5);
					state.startAt=row.getTimestamp(6); state.nextRunAt=row.getTimestamp(7); state.timeZone=row.getString(8);
					state.active="Y".equals(row.getString(9)); return state;
				}
			}
		}
		catch (SQLException failure) { throw new AdempiereException("No fue posible validar la tarea recurrente.", failure); }
		throw new SecurityException("No tienes acceso a la tarea recurrente indicada.");
	}

	/**
	 * Determina el primer ciclo natural igual o posterior al día local
	 * `floor`. D avanza por intervalos exactos, W por semanas completas y M usa
	 * el día ancla recortado al último día del mes.
	 */
	static LocalDate cycleOnOrAfter(LocalDate seed, String frequencyType,
		int interval, int anchorDay, LocalDate floor)
	{
		// A null date or an interval below 1 is rejected before any arithmetic.
		if (seed == null || floor == null || interval < 1)
			throw new IllegalArgumentException("El ciclo recurrente no es válido.");
		// A seed already on or after floor is returned as it is, without snapping it to the
		// anchor.
		if (!seed.isBefore(floor)) return seed;
		if ("D".equals(frequencyType))
		{
			long distance = java.time.temporal.ChronoUnit.DAYS.between(seed, floor);
			// Ceiling division. Example: seed 10 days before floor, interval 4: (10+3)/4 = 3
			// steps, so the result is seed+12 days, 2 days after floor.
			long steps = (distance + interval - 1L) / interval;
			return seed.plusDays(steps * interval);
		}
		if ("W".equals(frequencyType))
		{
			long period = interval * 7L;
			long distance = java.time.temporal.ChronoUnit.DAYS.between(seed, floor);
			// The same ceiling division over 7×interval days. Example: interval 2, distance 20:
			// (20+13)/14 = 2 steps, so the result is seed+28 days.
			long steps = (distance + period - 1L) / period;
			return seed.plusDays(steps * period);
		}
		if ("M".equals(frequencyType))
		{
			java.time.YearMonth origin = java.time.YearMonth.from(seed);
			long distance = Math.max(0L, java.time.temporal.ChronoUnit.MONTHS.between(
				origin, java.time.YearMonth.from(floor)));
			// Floor division keeps the target month on the seed's interval grid; the day then
			// comes from the anchor, not from the seed.
			long steps = distance / interval;
			java.time.YearMonth target = origin.plusMonths(steps * interval);
			LocalDate candidate = target.atDay(Math.min(Math.max(1, anchorDay),
				target.lengthOfMonth()));
			// The anchor day can fall before floor inside the target month. Example: anchor 20,
			// interval 1, floor on the 25th: the candidate moves to the 20th of the following
			// month.
			if (candidate.isBefore(floor))
			{
				target = target.plusMonths(interval);
				candidate = target.atDay(Math.min(Math.max(1, anchorDay),
					target.lengthOfMonth()));
			}
			return candidate;
		}
		throw new IllegalArgumentException("Frecuencia recurrente no soportada: " + frequencyType);
	}

	/**
	 * LocalDate.atStartOfDay(ZoneId) returns the first valid local time of that day, which is
	 * later than midnight where daylight saving skips midnight.
	 */
	private static Timestamp atStartOfDay(LocalDate value, ZoneId zone)
	{
		return Timestamp.from(value.atStartOfDay(zone).toInstant());
	}

	/**
	 * Optimistic check for the edit screen. The baseline must be complete, and its frequency,
	 * interval and zone must equal the stored ones. The calendar counts as edited when any of
	 * them, or the start date compared with the baseline NextRunAt's local date, differs. An
	 * edited calendar is refused when NextRunAt has moved since the screen opened. The return is
	 * true when the calendar is unchanged, even if the scheduler advanced meanwhile.
	 */
	static boolean preserveCurrentSchedule(TemplateRequest request,
		String currentFrequencyType, int currentFrequencyInterval, ZoneId currentZone,
		Timestamp currentNextRunAt)
	{
		if (request.baselineNextRunAt == null || trimToNull(request.baselineFrequencyType) == null
			|| request.baselineFrequencyInterval < 1 || trimToNull(request.baselineTimeZone) == null)
			throw new IllegalStateException("Falta la versión de la programación que se abrió para editar.");
		ZoneId baselineZone = zone(request.baselineTimeZone);
		if (!request.baselineFrequencyType.equals(currentFrequencyType)
			|| request.baselineFrequencyInterval != currentFrequencyInterval
			|| !baselineZone.getId().equals(currentZone.getId()))
			throw new IllegalStateException("La programación cambió en otra sesión. Reabre la tarea y vuelve a intentar.");
		LocalDate baselineDate = request.baselineNextRunAt.toInstant().atZone(baselineZone).toLocalDate();
		boolean calendarEdited = !request.frequencyType.equals(request.baselineFrequencyType)
			|| request.frequencyInterval != request.baselineFrequencyInterval
			|| !zone(request.timeZone).getId().equals(baselineZone.getId())
			|| !request.startDate.equals(baselineDate);
		boolean schedulerAdvanced = currentNextRunAt == null
			|| !request.baselineNextRunAt.equals(currentNextRunAt);
		if (calendarEdited && schedulerAdvanced)
			throw new IllegalStateException(
				"La próxima ejecución avanzó mientras editabas. Reabre la tarea antes de cambiar su calendario.");
		return !calendarEdited;
	}

	/**
	 * Accepts only tickets linked from an active GENERATED cycle that pass both scopes. completed
	 * is true when the status is closed or the resolution state is CLOSED or FINISHED.
	 */
	private static ExecutionState requireExecutionAccess(EurekaTasksDtos.Principal principal, int ticketId)
	{
		EurekaTasksService.AccessScope templateScope = templateScope(principal,"r");
		EurekaTasksService.AccessScope ticketScope = EurekaTasksService.ticketScope(principal,"t");
		String sql="SELECT t.EKT_Board_ID,t.EKT_Status_ID,t.ResolutionState,s.IsClosed FROM "
			+ "adempiere.EKT_RecurringCycle c JOIN (SELECT base.*,'REQUEST'::varchar AS TicketType,''::varchar AS OriginGroupValue,0::numeric AS Origin_EKT_Role_ID,'RECURRENCE'::varchar AS OriginChannel FROM adempiere.EKT_RecurringTemplate base) r"
			+ " ON r.EKT_RecurringTemplate_ID=c.EKT_RecurringTemplate_ID JOIN adempiere.EKT_Ticket t"
			+ " ON t.EKT_Ticket_ID=c.EKT_Ticket_ID JOIN adempiere.EKT_Status"
			+ " s ON s.EKT_Status_ID=t.EKT_Status_ID WHERE t.EKT_Ticket_ID=? AND c.Status='GENERATED' AND c.IsActive='Y' AND t.IsActive='Y' AND "
			+ templateScope.sql + " AND " + ticketScope.sql;
		try (PreparedStatement statement=DB.prepareStatement(sql,null))
		{
			// The ticket id takes placeholder 1, then the template-scope and ticket-scope
			// parameters follow in that order.
			statement.setInt(1,ticketId); int next=setParameters(statement,2,templateScope.params);
			setParameters(statement,next,ticketScope.params);
			try (ResultSet row=statement.executeQuery())
			{ if (row.next()) { ExecutionState state=new ExecutionState(); state.boardId=row.getInt(1); state.statusId=row.getInt(2); state.resolutionState=row.getString(3); state.completed="Y".equals(row.getString(4)) || "CLOSED".equals(state.resolutionState) || "FINISHED".equals(state.resolutionState); return state; } }
		}
		catch (SQLException failure) { throw new AdempiereException("No fue posible validar la ejecución recurrente.", failure); }
		throw new SecurityException("No tienes acceso a la ejecución recurrente indicada.");
	}

	/**
	 * The client id must be positive, within the principal's own client unless the principal can
	 * view all clients, and belong to an active AD_Client row.
	 */
	private static void requireClientAccess(EurekaTasksDtos.Principal principal, int sourceClientId)
	{
		requirePrincipal(principal);
		if (sourceClientId<=0 || (!principal.canViewAllClients && principal.sourceClientId!=sourceClientId))
			throw new SecurityException("La compañía no pertenece al alcance autorizado.");
		if (DB.getSQLValue(null,"SELECT COUNT(*) FROM adempiere.AD_Client WHERE AD_Client_ID=? AND IsActive='Y'",sourceClientId)!=1)
			throw new SecurityException("La compañía seleccionada no está activa.");
	}

	/**
	 * Linear search over assignees, which runs requireClientAccess again and queries the user list
	 * each time.
	 */
	private boolean isAssignable(EurekaTasksDtos.Principal principal, int sourceClientId, int userId)
	{ for (Option option:assignees(principal,sourceClientId)) if (option.id==userId) return true; return false; }

	private static EurekaTasksService.AccessScope templateScope(EurekaTasksDtos.Principal principal, String alias)
	{
		// Las recurrencias usan el mismo alcance que los tickets visibles.
		return EurekaTasksService.ticketScope(principal, alias);
	}

	/**
	 * Returns the next free index, so a second scope's parameters can be bound right after the
	 * first.
	 */
	private static int setParameters(PreparedStatement statement, int start, Object[] values) throws SQLException
	{ int parameter=start; for (Object value:values) statement.setObject(parameter++,value); return parameter; }

	/**
	 * Null or blank means DEFAULT_ZONE. Any parsing failure is rethrown as
	 * IllegalArgumentException with the invalid value as cause.
	 */
	private static ZoneId zone(String value)
	{ try { return ZoneId.of(trimToNull(value)==null?DEFAULT_ZONE:value.trim()); } catch (RuntimeException invalid) { throw new IllegalArgumentException("La zona horaria no es válida.", invalid); } }

	/**
	 * The same claim always yields the same text, built from the template id and the cycle instant
	 * in ISO-8601 UTC, because recoverTicket matches it character for character.
	 */
	private static String originKey(Claim claim)
	{ return "{\"recurrenceTemplateId\":"+claim.templateId+",\"cycle\":\""+claim.cycleAt.toInstant().toString()+"\"}"; }

	/**
	 * Picks the lowest-id active System board with Value CLIENT and fails when none exists.
	 */
	private static int clientRequestBoard()
	{
		int boardId=DB.getSQLValue(null,"SELECT EKT_Board_ID FROM adempiere.EKT_Board WHERE AD_Client_ID=0 AND Value='CLIENT' AND IsActive='Y' ORDER BY EKT_Board_ID LIMIT 1");
		if (boardId<=0) throw new AdempiereException("No existe el tablero activo de solicitudes por cliente.");
		return boardId;
	}

	/**
	 * Draws nextval from the named sequence inside the caller's transaction and rejects a value of
	 * 0 or less.
	 */
	private static int next(String sequence, String trxName)
	{ int value=DB.getSQLValue(trxName,"SELECT nextval('adempiere."+sequence+"')"); if (value<=0) throw new AdempiereException("No fue posible reservar el identificador de recurrencia."); return value; }
	private static String trimToNull(String value){ if (value==null) return null; String trimmed=value.trim(); return trimmed.length()==0?null:trimmed; }
	/**
	 * Cuts by UTF-16 char count and returns null unchanged.
	 */
	private static String truncate(String value,int length){ return value!=null && value.length()>length?value.substring(0,length):value; }
	/**
	 * Copy of the template row at claim time. Ticket creation, finish and fail all use these
	 * values even if the template is edited in the meantime.
	 */
	private static final class Claim { int templateId,sourceClientId,sourceOrgId; Integer assignedUserId; String title,description,frequencyType,timeZone; int frequencyInterval,anchorDay; Timestamp cycleAt; }
	/**
	 * Stored schedule fields that update and setActive read under lock.
	 */
	private static final class TemplateState { int sourceClientId,sourceOrgId; String frequencyType,timeZone; int frequencyInterval,anchorDay; Timestamp startAt,nextRunAt; boolean active; }
	/**
	 * Ticket state that setExecutionCompleted checks before moving the ticket.
	 */
	private static final class ExecutionState { int boardId,statusId; String resolutionState; boolean completed; }
}
