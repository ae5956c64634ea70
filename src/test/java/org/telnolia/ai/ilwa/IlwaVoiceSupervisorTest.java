/*
 * Covers the voice supervisor lifecycle. After initialize, status reports the voice as inactive
 * until inspect starts it. synthesize returns audio whose first four bytes read RIFF and rejects
 * blank text. A company role context is refused. shutdown in finally runs even when an assertion
 * fails.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantFixtures;
import org.telnolia.test.HostTestBase;

class IlwaVoiceSupervisorTest extends HostTestBase {

	@Test
	void anAdministratorStartsTheVoiceWhichReadsATextAloudButNotABlankOne() throws Exception {
		AssistantFixtures.enableAssistant();
		IlwaVoiceSupervisor.initialize("pruebas");
		try {
			Properties ctx = AssistantFixtures.system();
			assertEquals(Map.of("estado", "Voz inactiva", "disponible", "false"), IlwaVoiceSupervisor.status(ctx));
			// inspect returns a future; the 20-second wait bounds how long starting the voice may
			// take before the test fails.
			assertEquals(Map.of("estado", "Voz activa", "disponible", "true"),
					IlwaVoiceSupervisor.inspect(ctx, true).get(20, TimeUnit.SECONDS));
			byte[] audio = IlwaVoiceSupervisor.synthesize(ctx, "Hola, soy Ilwa");
			assertEquals("RIFF", new String(audio, 0, 4, StandardCharsets.US_ASCII));
			// Text of only spaces counts as blank and throws instead of producing audio.
			assertThrows(IllegalArgumentException.class, () -> IlwaVoiceSupervisor.synthesize(ctx, "  "));

			// Setting the test client, org and role on the same context turns it from a System
			// context into a company one, which status refuses.
			Env.setContext(ctx, "#AD_Client_ID", CLIENT);
			Env.setContext(ctx, "#AD_Org_ID", ORG);
			Env.setContext(ctx, "#AD_Role_ID", ROLE);
			assertThrows(SecurityException.class, () -> IlwaVoiceSupervisor.status(ctx));
		} finally {
			IlwaVoiceSupervisor.shutdown();
		}
	}
}
