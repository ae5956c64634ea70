/*
 * Checks that an administrator can save and reload a client's support schedule. The saved messages
 * are trimmed, and the waiting messages fall back to their defaults. A lunch that ends after the
 * working day must be rejected without changing what is stored.
 */
package org.telnolia.eurekatasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalTime;

import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksPiaAvailabilityService.Settings;
import org.telnolia.test.HostTestBase;

class EurekaTasksPiaAvailabilityServiceTest extends HostTestBase {

	@Test
	void adminSavesAndLoadsTheClientScheduleButNotALunchOutsideWorkingHours() {
		// The role's Type is set to 0 before the principal that saves is resolved.
		DB.executeUpdateEx("UPDATE AD_Role SET Type=? WHERE AD_Role_ID=?", new Object[] { "0", ROLE }, null);
		EurekaTasksDtos.Principal admin = EurekaTasksSecurity.resolveCurrentPrincipal();
		EurekaTasksPiaAvailabilityService service = new EurekaTasksPiaAvailabilityService();
		Settings value = new Settings();
		value.clientId = CLIENT;
		value.timeZone = "America/Santiago";
		value.workStart = LocalTime.of(9, 0);
		value.workEnd = LocalTime.of(18, 30);
		value.lunchEnabled = true;
		value.lunchStart = LocalTime.of(13, 0);
		value.lunchEnd = LocalTime.of(14, 0);
		value.outOfHoursMessage = " Estamos fuera de horario. ";
		value.lunchMessage = "Estamos en colación.";
		service.save(admin, value);

		Settings loaded = service.load(admin, CLIENT);
		assertEquals(CLIENT, loaded.sourceClientId);
		assertFalse(loaded.inherited);
		assertEquals("America/Santiago", loaded.timeZone);
		assertEquals(LocalTime.of(18, 30), loaded.workEnd);
		assertEquals(LocalTime.of(13, 0), loaded.lunchStart);
		// The surrounding spaces of the saved message are removed on save.
		assertEquals("Estamos fuera de horario.", loaded.outOfHoursMessage);
		assertEquals(EurekaTasksPiaAvailabilityService.DEFAULT_WAITING_MESSAGES, loaded.waitingMessages);

		// Lunch now ends at 19:00, after the working day ends at 18:30.
		value.lunchEnd = LocalTime.of(19, 0);
		IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
				() -> service.save(admin, value));
		assertEquals("La colación debe estar dentro del horario laboral", refused.getMessage());
		// The rejected save left the stored lunch end at 14:00.
		assertEquals(LocalTime.of(14, 0), service.load(admin, CLIENT).lunchEnd);
	}
}
