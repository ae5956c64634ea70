package org.telnolia.costreview;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MRole;
import org.compiere.model.MSysConfig;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * The System schedules of the cost review (process CostReviewScheduled, stage A analysis or C
 * correction), run by the native scheduler in the ERP lane, and the companies each stage covers:
 * those whose AD_SysConfig COST_REVIEW_SCHEDULED_ANALYSIS or COST_REVIEW_SCHEDULED_CORRECTION is Y.
 */
public final class CostReviewScheduling {
	static final String PROCESS_VALUE = "CostReviewScheduled";
	private static final String QUEUE_TYPE = "ERP";

	private CostReviewScheduling() {}

	/**
	 * Refuses a run that is not the native scheduler's run of an active System schedule of the
	 * process for this stage, by a System user with an active System role that may run it.
	 */
	public static void requireSchedulerInvocation(Properties ctx, String stage) {
		if (ctx == null || !ctx.containsKey("#AD_Client_ID") || !ctx.containsKey("#AD_Org_ID")
				|| !ctx.containsKey("#AD_User_ID") || !ctx.containsKey("#AD_Role_ID") || !ctx.containsKey("#AD_Scheduler_ID"))
			throw new AdempiereException("La agenda de costos requiere el contexto del scheduler nativo.");
		int userId = Env.getAD_User_ID(ctx), roleId = Env.getAD_Role_ID(ctx);
		int schedulerId = Env.getContextAsInt(ctx, "#AD_Scheduler_ID");
		if (Env.getAD_Client_ID(ctx) != 0 || Env.getAD_Org_ID(ctx) != 0 || userId <= 0 || roleId < 0 || schedulerId <= 0)
			throw new AdempiereException("La agenda de costos requiere usuario, rol y agenda válidos en System/*.");
		if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_User_Roles ur"
				+ " JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID AND u.IsActive='Y'"
				+ " JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y'"
				+ " WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND ur.IsActive='Y' AND u.AD_Client_ID=0"
				+ " AND r.AD_Client_ID=0 AND trim(r.UserLevel)='S'", userId, roleId) != 1)
			throw new AdempiereException("El usuario no tiene un rol System activo y asignado para la agenda de costos.");
		int processId = DB.getSQLValueEx(null, "SELECT p.AD_Process_ID FROM adempiere.AD_Scheduler s"
				+ " JOIN adempiere.AD_Process p ON p.AD_Process_ID=s.AD_Process_ID AND p.IsActive='Y' AND p.Value=?"
				+ " JOIN adempiere.AD_Scheduler_Para sp ON sp.AD_Scheduler_ID=s.AD_Scheduler_ID AND sp.IsActive='Y'"
				+ " JOIN adempiere.AD_Process_Para pp ON pp.AD_Process_Para_ID=sp.AD_Process_Para_ID AND pp.ColumnName='Stage'"
				+ " WHERE s.AD_Scheduler_ID=? AND s.AD_Client_ID=0 AND s.AD_Org_ID=0 AND s.IsActive='Y'"
				+ " AND upper(trim(sp.ParameterDefault))=? AND trim(s.ABI_QueueType)=?",
				PROCESS_VALUE, schedulerId, stage, QUEUE_TYPE);
		if (processId <= 0)
			throw new AdempiereException("La ejecución no corresponde a una agenda System activa de costos para la etapa "
					+ stage + " en la cola " + QUEUE_TYPE + ".");
		MRole role = MRole.get(ctx, roleId, userId, true);
		if (role.getProcessAccess(processId) == null)
			throw new AdempiereException("El rol System no tiene acceso a la agenda de costos.");
	}

	/** A context of its own for the run: System/* with the scheduler's user, role and schedule. */
	public static Properties systemSchedulerContext(Properties ctx) {
		Properties system = new Properties();
		for (String key : new String[] { "#AD_User_ID", "#AD_Role_ID", "#AD_Scheduler_ID", "#AD_Language" })
			if (ctx.containsKey(key))
				system.setProperty(key, ctx.getProperty(key));
		Env.setContext(system, "#AD_Client_ID", 0);
		Env.setContext(system, "#AD_Org_ID", 0);
		return system;
	}

	/**
	 * One context per active company that enabled the stage, with its organization * and the
	 * scheduler user's first active role there (none: -1, which the security check refuses).
	 */
	public static Iterable<Properties> enabledCompanyContexts(Properties system, String stage) {
		String setting = "A".equals(stage) ? "COST_REVIEW_SCHEDULED_ANALYSIS" : "COST_REVIEW_SCHEDULED_CORRECTION";
		int userId = Env.getAD_User_ID(system);
		List<Properties> companies = new ArrayList<>();
		for (int clientId : DB.getIDsEx(null, "SELECT AD_Client_ID FROM adempiere.AD_Client WHERE AD_Client_ID>0"
				+ " AND IsActive='Y' ORDER BY AD_Client_ID")) {
			if (!MSysConfig.getBooleanValue(setting, false, clientId))
				continue;
			Properties company = new Properties();
			company.putAll(system);
			Env.setContext(company, "#AD_Client_ID", clientId);
			Env.setContext(company, "#AD_Org_ID", 0);
			int roleId = DB.getSQLValueEx(null, "SELECT MIN(ur.AD_Role_ID) FROM adempiere.AD_User_Roles ur"
					+ " JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y'"
					+ " WHERE ur.AD_User_ID=? AND ur.IsActive='Y' AND r.AD_Client_ID=?", userId, clientId);
			Env.setContext(company, "#AD_Role_ID", roleId > 0 ? roleId : -1);
			companies.add(company);
		}
		return companies;
	}

	public static void executeAnalysis(Properties company, Consumer<String> log) {
		CostReviewService.analyze(company, "A", log);
	}
}
