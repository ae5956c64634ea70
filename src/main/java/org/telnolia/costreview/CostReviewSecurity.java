/*
 * Guards the cost review: the context must name a company (client ID above 0) and hold an active
 * role of that same company, and that role must have access to the process whose Value is
 * CostReviewService.PROCESS_VALUE; otherwise it throws AdempiereException.
 */
package org.telnolia.costreview;

import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MProcess;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Who may review a company's costs: an active role of that company with access to the cost review process. */
public final class CostReviewSecurity {

	private CostReviewSecurity() {}

	public static void requireProcess(Properties ctx) {
		int clientId = Env.getAD_Client_ID(ctx), roleId = Env.getAD_Role_ID(ctx), userId = Env.getAD_User_ID(ctx);
		if (clientId <= 0 || DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_Role WHERE AD_Role_ID=?"
				+ " AND AD_Client_ID=? AND IsActive='Y'", roleId, clientId) != 1)
			throw new AdempiereException("La revisión de costos requiere un rol activo de la compañía " + clientId + ".");
		// A process that is not found gives an ID of 0 or less, which is refused the same way as
		// missing access.
		int processId = MProcess.getProcess_ID(CostReviewService.PROCESS_VALUE, null);
		MRole role = MRole.get(ctx, roleId, userId, true);
		if (processId <= 0 || role.getProcessAccess(processId) == null)
			throw new AdempiereException("El rol " + role.getName() + " no tiene acceso a la revisión de costos.");
	}
}
