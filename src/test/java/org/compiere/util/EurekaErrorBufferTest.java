/*
 * Checks that the host's log error buffer masks bearer tokens and password values in what it
 * returns and keeps its records apart per session.
 */
package org.compiere.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class EurekaErrorBufferTest extends HostTestBase {

	@Test
	void theHostsErrorBufferKeepsEachSessionsErrorsApartWithSecretsMasked() {
		CLogErrorBuffer buffer = CLogErrorBuffer.get(false);
		assertTrue(buffer instanceof EurekaErrorBuffer, String.valueOf(buffer));
		// Clears records left by earlier logging so the count below holds.
		buffer.resetBuffer(false);
		CLogger.getCLogger(EurekaErrorBufferTest.class).info("Conectando con Authorization: Bearer abc.def");
		CLogger.getCLogger(EurekaErrorBufferTest.class).severe("Falló la conexión password=hunter2");

		// Only the severe entry counts as an error, yet the info line still shows up, masked, in
		// the error info.
		assertEquals(1, buffer.getRecords(true).length);
		String errors = buffer.getErrorInfo(null, true);
		assertTrue(errors.contains("Authorization: Bearer ***") && errors.contains("password=***"), errors);
		assertFalse(errors.contains("hunter2") || errors.contains("abc.def"), errors);

		// Changing the context's organization makes the buffer see another session, which has no
		// errors.
		Env.setContext(Env.getCtx(), "#AD_Org_ID", 0);
		assertEquals(0, buffer.getRecords(true).length);
	}
}
