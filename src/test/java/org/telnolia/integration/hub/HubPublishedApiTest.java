/*
 * Tests HubPublishedApiService and HubGlobalSettings: giving a login user an API token and access
 * to the System operation CONFIGURED_DATA_READ, reading that operation's access log, and setting
 * the audit sweep interval. The first test then switches the context to a user holding only the
 * Hub Admin role and expects both calls to be refused; the second checks the limits on tokens,
 * access and sweep minutes, and that a refused save stores nothing.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;

class HubPublishedApiTest extends HubTestBase {
	private final HubPublishedApiService api = new HubPublishedApiService();

	/**
	 * Inserts an access log row for the operation in which only the user, the HTTP status and the
	 * request id vary.
	 */
	private static void log(int user, int operation, int status, String request) {
		insert("AJ_APIAccessLog", "AD_User_ID", user, "AJ_APIOperation_ID", operation, "HTTPStatus", status, "DurationMs",
				java.math.BigDecimal.valueOf(35), "IsSensitive", true, "ConfiguredAPICode", "VENTAS_DIA",
				"ConfiguredAPIName", "Ventas del día", "ConfiguredAPIRevision", 3, "AuthenticatedUserName", "api.contable",
				"RemoteAddress", "190.45.1.10", "RequestID", request);
	}

	@Test
	void aSystemUserGivesAUserATokenAndAnOperationReadsItsLogsAndSetsTheSweepButNoOtherUserMay() {
		int operation = DB.getSQLValue(null, "SELECT AJ_APIOperation_ID FROM AJ_APIOperation WHERE Value='CONFIGURED_DATA_READ' "
				+ "AND AD_Client_ID=0");
		int user = insert("AD_User", "Value", "api.contable", "Name", "API contable", "IsLoginUser", true, "AD_Org_ID", ORG);
		assertTrue(api.users(Env.getCtx(), "contable").stream().anyMatch(found -> found.id == user));

		HubPublishedApiService.TokenSettings token = api.token(Env.getCtx(), user);
		assertFalse(token.configured);
		// Expires thirty days ahead: 30 × 86,400,000 ms.
		token.expires = new Timestamp(System.currentTimeMillis() + 30L * 86_400_000L);
		HubPublishedApiService.Assignment access = api.get(Env.getCtx(), operation, user);
		access.active = true;
		access.days = 90;
		// The saved access comes back sensitive and audited although the caller set neither, and
		// it keeps the 90 days it was given.
		HubPublishedApiService.Assignment saved = api.save(Env.getCtx(), access, token, HubPublishedApiService.generateToken());
		assertTrue(saved.active && saved.tokenValid && saved.sensitive && saved.audit, "configured data is sensitive and audited");
		assertEquals(90, saved.days);
		assertTrue(api.token(Env.getCtx(), user).usable);

		log(user, operation, 200, "req-1");
		log(user, operation, 403, "req-2");
		List<HubPublishedApiService.LogEntry> logs = api.logs(Env.getCtx(), operation, 0);
		// The log lists the rows in reverse order of insertion, so the 403 of req-2 comes first.
		assertEquals(List.of("req-2", "req-1"), logs.stream().map(entry -> entry.requestId).toList());
		assertEquals(403, logs.get(0).status);

		// 15 lies within the 5 to 1440 minute range and is stored in AD_SysConfig as
		// EUREKA_API_AUDIT_SWEEP_MINUTES.
		HubGlobalSettings.save(Env.getCtx(), 15);
		assertEquals(15, HubGlobalSettings.minutes(Env.getCtx()));

		// A login user holding the Hub Admin role becomes the current user, with CLIENT as its
		// user client instead of the 0 the base class sets; reading a token and saving the sweep
		// both throw, and the stored sweep stays 15.
		int clerk = insert("AD_User", "Value", "hub.operador", "Name", "Operador hub", "IsLoginUser", true);
		sql("INSERT INTO AD_User_Roles (AD_User_ID, AD_Role_ID, AD_Client_ID) VALUES (?,?,?)", clerk, role, CLIENT);
		Env.setContext(Env.getCtx(), "#AD_User_ID", clerk);
		Env.setContext(Env.getCtx(), "#AD_User_Client_ID", CLIENT);
		assertThrows(SecurityException.class, () -> api.token(Env.getCtx(), user));
		assertThrows(SecurityException.class, () -> HubGlobalSettings.save(Env.getCtx(), 30));
		assertEquals("15", DB.getSQLValueString(null, "SELECT Value FROM AD_SysConfig WHERE Name='EUREKA_API_AUDIT_SWEEP_MINUTES'"));
	}

	@Test
	void accessNeedsAValidTokenAReplacementTokenOf16To512CharactersAndASweepOf5To1440Minutes() {
		int operation = DB.getSQLValue(null, "SELECT AJ_APIOperation_ID FROM AJ_APIOperation WHERE Value='CONFIGURED_DATA_READ' "
				+ "AND AD_Client_ID=0");
		int user = insert("AD_User", "Value", "api.bodega", "Name", "API bodega", "IsLoginUser", true, "AD_Org_ID", ORG);
		HubPublishedApiService.Assignment access = api.get(Env.getCtx(), operation, user);
		access.active = true;
		// Activating access for a user without a valid token is refused with this message.
		assertEquals("El usuario necesita un token API vigente para habilitar el acceso.",
				assertThrows(IllegalArgumentException.class, () -> api.save(Env.getCtx(), access)).getMessage());
		HubPublishedApiService.TokenSettings token = api.token(Env.getCtx(), user);
		// The 15-character token is one short of the 16-character minimum; nothing is stored, so
		// the user still has no token and no AJ_UserAPIAccess row.
		assertThrows(IllegalArgumentException.class, () -> api.save(Env.getCtx(), access, token, "corto-15-chars!"));
		assertFalse(api.token(Env.getCtx(), user).configured);
		assertEquals(0, DB.getSQLValue(null, "SELECT count(*) FROM AJ_UserAPIAccess WHERE AD_User_ID=?", user));

		// 4 and 1441 fall just outside the 5 to 1440 minute range.
		assertThrows(IllegalArgumentException.class, () -> HubGlobalSettings.save(Env.getCtx(), 4));
		assertThrows(IllegalArgumentException.class, () -> HubGlobalSettings.save(Env.getCtx(), 1441));
	}
}
