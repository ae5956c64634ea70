/*
 * Completing a login copies the role's description and AJ_RoleLogic into the context. This happens
 * only when the role passed matches #AD_Role_ID in the context. loginComplete returns null on
 * success. A role inserted without AJ_RoleLogic shows "S/L". Logging in with a role other than the
 * context's, or with an inactive role, is refused with an exception.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.ModelValidationEngine;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class LoginRoleContextValidatorTest extends HostTestBase {

	@Test
	void loginPutsTheRoleDescriptionAndLogicInTheContextOnlyForTheRoleAndUserOfTheContext() {
		// The UserLevel is stored as " CO", with its leading space.
		int role = insert("AD_Role", "Name", "Vendedor", "Description", "Ventas de mesón", "UserLevel", " CO");
		// The context's role is set to the one passed to loginComplete, which is the condition for
		// it to succeed.
		Env.setContext(Env.getCtx(), "#AD_Role_ID", role);
		assertNull(ModelValidationEngine.get().loginComplete(CLIENT, ORG, role, USER));
		assertEquals("Ventas de mesón", Env.getContext(Env.getCtx(), "#AD_Role_Description"));
		assertEquals("S/L", Env.getContext(Env.getCtx(), "#AJ_RoleLogic"));

		DB.executeUpdateEx("UPDATE AD_Role SET AJ_RoleLogic='C/L' WHERE AD_Role_ID=?", new Object[] { role }, null);
		// A second login reads the role again, so the value changed by SQL shows up in the
		// context.
		assertNull(ModelValidationEngine.get().loginComplete(CLIENT, ORG, role, USER));
		assertEquals("C/L", Env.getContext(Env.getCtx(), "#AJ_RoleLogic"));

		String refusal = assertThrows(AdempiereException.class,
				() -> ModelValidationEngine.get().loginComplete(CLIENT, ORG, ROLE, USER)).getMessage();
		assertTrue(refusal.contains("El contexto de ingreso cambió"), refusal);
		// After the role is deactivated, a login that matches the context is still refused.
		DB.executeUpdateEx("UPDATE AD_Role SET IsActive='N' WHERE AD_Role_ID=?", new Object[] { role }, null);
		refusal = assertThrows(AdempiereException.class,
				() -> ModelValidationEngine.get().loginComplete(CLIENT, ORG, role, USER)).getMessage();
		assertTrue(refusal.contains("ya no está activo"), refusal);
	}
}
