/*
 * Checks per-user API access rows and the policy behind them. The user must belong to the
 * administrator's client, retention days must lie from 1 to 36,500, and a saved row can't be moved
 * to another user. Only a company administrator manages access, and an API token counts only when
 * set, not revoked, not expired and asked for the user's client. access() builds unsaved rows that
 * each test saves or expects refused.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.api.ApiAccessPolicy;

class MUserAPIAccessTest extends CoreConfigTestBase {

	private static MUserAPIAccess access(Properties ctx, int user, Object days) {
		// Each call inserts another System-level operation with the same value, so every row gets
		// an operation of its own.
		int operation = insert("AJ_APIOperation", "AD_Client_ID", 0, "AD_Org_ID", 0, "Value", "ORDERS_READ",
				"Name", "Órdenes", "HTTPMethod", "GET", "Endpoint", "/orders");
		MUserAPIAccess row = new MUserAPIAccess(ctx, 0, null);
		row.set_ValueOfColumn("AD_User_ID", user);
		row.set_ValueOfColumn("AJ_APIOperation_ID", operation);
		// The days are an Object so a test can pass null as well as a number.
		row.set_ValueOfColumn("AuditRetentionDays", days);
		return row;
	}

	private static void assertRefused(PO row, String message) {
		AdempiereException refused = assertThrows(AdempiereException.class, row::saveEx);
		assertTrue(refused.getMessage().contains(message), refused.getMessage());
	}

	@Test
	void anAdministratorGivesAUserOfItsClientAccessToAnApiButNotAUserOfAnotherClient() {
		Properties ctx = MClientCustomizationTest.companyAdmin();
		int user = insert("AD_User", "Value", "api-ventas", "Name", "API ventas", "AD_Org_ID", ORG);
		MUserAPIAccess row = access(ctx, user, 90);
		row.saveEx();
		// No org was set on the row; it is expected to take the org of its user, ORG.
		assertEquals(ORG, DB.getSQLValueEx(null, "SELECT AD_Org_ID FROM AJ_UserAPIAccess WHERE AJ_UserAPIAccess_ID=?", row.get_ID()));

		// USER is SuperUser, created in System, so it does not belong to the administrator's
		// company.
		assertRefused(access(ctx, USER, null), "El usuario de la API debe pertenecer a la misma compañía");
	}

	@Test
	void retentionDaysAreWholeFromOneTo36500AndOnlyAnAdministratorManages() {
		Properties ctx = MClientCustomizationTest.companyAdmin();
		int user = insert("AD_User", "Value", "api-dias", "Name", "API días", "AD_Org_ID", ORG);
		String message = "La conservación debe ser un número entero de 1 a 36.500 días";
		assertRefused(access(ctx, user, 0), message);
		assertRefused(access(ctx, user, 36_501), message);
		MUserAPIAccess row = access(ctx, user, 36_500);
		row.saveEx();
		// Once saved, the row may not be pointed at a different user.
		row.set_ValueOfColumn("AD_User_ID", insert("AD_User", "Value", "api-otro", "Name", "API otro"));
		assertRefused(row, "No se puede trasladar una asignación API");

		assertTrue(ApiAccessPolicy.canManage(ctx, CLIENT, ORG));
		assertFalse(ApiAccessPolicy.canManage(ctx, 0, 0));
		// login writes into Env.getCtx(), the same Properties companyAdmin returned, so from here
		// on the shared context holds ROLE; the last refusal relies on that.
		assertFalse(ApiAccessPolicy.canManage(login(CLIENT, ORG, ROLE), CLIENT, ORG));
		assertRefused(access(Env.getCtx(), user, null), "No tiene permiso para administrar el acceso a APIs");
	}

	@Test
	void aTokenIsValidWhenSetNotRevokedAndNotExpired() {
		long now = System.currentTimeMillis();
		int undated = insert("AD_User", "Value", "token-sin-fecha", "Name", "Sin fecha", "AJ_APIToken", "abcdefghijklmnop");
		int current = insert("AD_User", "Value", "token-vigente", "Name", "Vigente", "AJ_APIToken", "abcdefghijklmnop",
				"AJ_APITokenValidTo", new Timestamp(now + 86_400_000L));
		int expired = insert("AD_User", "Value", "token-vencido", "Name", "Vencido", "AJ_APIToken", "abcdefghijklmnop",
				"AJ_APITokenValidTo", new Timestamp(now - 1000));
		int revoked = insert("AD_User", "Value", "token-revocado", "Name", "Revocado", "AJ_APIToken", "abcdefghijklmnop",
				"AJ_IsAPITokenRevoked", true);
		// A token made only of spaces counts as unset.
		int blank = insert("AD_User", "Value", "token-vacio", "Name", "Vacío", "AJ_APIToken", "   ");
		assertTrue(ApiAccessPolicy.hasValidToken(undated, CLIENT, null));
		assertTrue(ApiAccessPolicy.hasValidToken(current, CLIENT, null));
		// A valid token is still refused when asked for client 0 rather than the user's client.
		assertFalse(ApiAccessPolicy.hasValidToken(current, 0, null));
		assertFalse(ApiAccessPolicy.hasValidToken(expired, CLIENT, null));
		assertFalse(ApiAccessPolicy.hasValidToken(revoked, CLIENT, null));
		assertFalse(ApiAccessPolicy.hasValidToken(blank, CLIENT, null));
	}
}
