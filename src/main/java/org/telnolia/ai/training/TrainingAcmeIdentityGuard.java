/*
 * Registers as a model validator on a fixed list of user, role, access, client, organization and
 * dictionary tables, and rejects any insert, update or delete while either the record's context or
 * the global context carries the practice flag "Y". install registers two instances, one for a
 * fixed client ID and one for client 0, and the atomic flag lets only the first call do so. Login
 * and document validation pass through unchanged.
 */
package org.telnolia.ai.training;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.Env;

/**
 * Blocks administration and security writes made with the practice user.
 */
public final class TrainingAcmeIdentityGuard implements ModelValidator {
	public static final String CONTEXT_KEY = "#EUREKA_ACME_PRACTICE";
	/**
	 * Set by the first install call so repeated calls do not add the listeners again.
	 */
	private static final AtomicBoolean INSTALLED = new AtomicBoolean();
	private static final List<String> IDENTITY_TABLES = List.of("AD_User", "AD_User_Roles", "AD_Role",
			"AD_Role_OrgAccess", "AD_Role_Included", "AD_Window_Access", "AD_Form_Access", "AD_Process_Access",
			"AD_Task_Access", "AD_Workflow_Access", "AD_Browse_Access", "AD_Table_Access", "AD_Column_Access",
			"AD_Record_Access", "AD_User_OrgAccess", "AD_User_Role_Org", "AD_Client", "AD_ClientInfo", "AD_Org",
			"AD_OrgInfo", "AD_SysConfig", "AD_Registration", "AD_Token", "AD_TokenDefinition", "AD_Process",
			"AD_Window", "AD_Tab", "AD_Field", "AD_Form", "AD_Table", "AD_Column", "AD_Rule");
	/**
	 * Client reported through getAD_Client_ID; the no-argument constructor gives 0.
	 */
	private final int clientId;

	private TrainingAcmeIdentityGuard(int clientId) {
		this.clientId = clientId;
	}

	/** The host's engine loads the guard by this constructor from AD_ModelValidator, for every client. */
	public TrainingAcmeIdentityGuard() {
		this(0);
	}

	public static void install() {
		if (INSTALLED.compareAndSet(false, true)) {
			ModelValidationEngine engine = ModelValidationEngine.get();
			new TrainingAcmeIdentityGuard(1000038).initialize(engine, null);
			// Also listen for changes made under the System client.
			new TrainingAcmeIdentityGuard(0).initialize(engine, null);
		}
	}

	public static boolean isPractice(Properties context) {
		return "Y".equals(Env.getContext(context, CONTEXT_KEY));
	}

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		for (String table : IDENTITY_TABLES)
			engine.addModelChange(table, this);
	}

	@Override
	public String modelChange(PO record, int type) {
		// Both contexts are checked because the record may carry a context other than the
		// session's global one.
		if ((type == TYPE_NEW || type == TYPE_CHANGE || type == TYPE_DELETE)
				&& (isPractice(record.getCtx()) || isPractice(Env.getCtx())))
			return "El usuario de entrenamiento puede consultar esta ventana. Los cambios de acceso o seguridad requieren tu cuenta habitual.";
		// Null lets the change proceed.
		return null;
	}

	@Override
	public int getAD_Client_ID() {
		return clientId;
	}

	@Override
	public String login(int orgId, int role, int user) {
		return null;
	}

	@Override
	public String docValidate(PO record, int timing) {
		return null;
	}
}
