/*
 * Shows that the guard reads CONTEXT_KEY from the global context. With Y, inserting an AD_User
 * fails with a message about needing the usual account, while a business partner insert still
 * succeeds. With N, the AD_User insert succeeds.
 */
package org.telnolia.ai.training;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class TrainingAcmeIdentityGuardTest extends HostTestBase {

	@Test
	void practiceSessionCannotWriteSecurityTablesWhileAnOrdinarySessionCan() {
		Env.setContext(Env.getCtx(), TrainingAcmeIdentityGuard.CONTEXT_KEY, "Y");
		RuntimeException refused = assertThrows(RuntimeException.class,
				() -> insert("AD_User", "Value", "practica", "Name", "Práctica"));
		assertTrue(refused.getMessage().contains("Los cambios de acceso o seguridad requieren tu cuenta habitual"),
				refused.getMessage());
		assertTrue(insert("C_BPartner", "Value", "PRACTICA", "Name", "Cliente de práctica") > 0);

		// The flag stays in the shared context, so it must be set back to N before a security
		// table can be written again.
		Env.setContext(Env.getCtx(), TrainingAcmeIdentityGuard.CONTEXT_KEY, "N");
		assertTrue(insert("AD_User", "Value", "habitual", "Name", "Habitual") > 0);
	}
}
