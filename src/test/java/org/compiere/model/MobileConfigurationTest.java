/*
 * Checks the mobile configuration stored as JSON in the client customization. It covers which
 * windows a role may open on mobile, the home dashboard by role type, the remembered mobile login,
 * and strict parsing of the document. A window is authorized only when it is listed in the
 * document and also granted to the role through window access.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;

class MobileConfigurationTest extends CoreConfigTestBase {

	@Test
	void theMobileConfigurationNamesTheWindowsARoleMayOpenAndTheLoginIsRemembered() {
		Properties ctx = MClientCustomizationTest.companyAdmin();
		int allowed = window("Pedidos móviles")[0], denied = window("Cobranza móvil")[0];
		String sql = "SELECT UUID FROM AD_Window WHERE AD_Window_ID=?";
		String opened = DB.getSQLValueStringEx(null, sql, allowed), closed = DB.getSQLValueStringEx(null, sql, denied);
		UUID dashboard = UUID.randomUUID();
		// Only the allowed window gets window access; the denied one is listed below but has none,
		// so listing alone does not authorize it.
		insert("AD_Window_Access", "AD_Window_ID", allowed, "AD_Role_ID", Env.getAD_Role_ID(ctx), "IsReadWrite", true);
		MClientCustomization row = MClientCustomizationTest.configuration(ctx);
		// Key 1 matches Type 1 of the company-admin role, and the second window's UUID is given
		// upper-cased.
		row.set_ValueOfColumn(MobileConfiguration.COLUMN, "{\"version\":1,\"enabled\":true,\"homeByRoleType\":{\"1\":\""
				+ dashboard + "\"},\"windows\":[\"" + opened + "\",\"" + closed.toUpperCase() + "\"]}");
		row.saveEx();

		MobileConfiguration mobile = MobileConfiguration.read(ctx);
		assertTrue(mobile.isEnabled());
		assertEquals(dashboard, mobile.homeDashboard(ctx));
		assertTrue(mobile.authorizedWindowIds(ctx).contains(allowed));
		assertFalse(mobile.authorizedWindowIds(ctx).contains(denied));
		assertTrue(mobile.isWindowEnabled(ctx, allowed));
		assertFalse(mobile.isWindowEnabled(ctx, denied));

		// Saves the current role and client as the user's mobile login, which read then returns
		// under the keys Role and Client.
		MobileLoginPreferences.save(ctx);
		Map<String, String> remembered = MobileLoginPreferences.read(ctx, USER);
		assertEquals(String.valueOf(Env.getAD_Role_ID(ctx)), remembered.get("Role"));
		assertEquals(String.valueOf(CLIENT), remembered.get("Client"));

		AdempiereException malformed = assertThrows(AdempiereException.class,
				() -> MobileConfiguration.parse("{\"version\":1,\"windows\":"));
		assertEquals("MobileConfiguration no es JSON válido.", malformed.getMessage());
	}

	@Test
	void onlyAVersionOneDocumentWithTypedFieldsIsAcceptedAndADisabledOneOpensNothing() {
		// Each is refused: version as text or other than 1, enabled as text, windows not an array,
		// an entry with a leading space, and a home value that is not a UUID.
		for (String invalid : new String[] { "{\"version\":\"1\"}", "{\"version\":2}", "{\"version\":1,\"enabled\":\"true\"}",
				"{\"version\":1,\"windows\":\"abc\"}", "{\"version\":1,\"windows\":[\" abc\"]}",
				"{\"version\":1,\"homeByRole\":{\"r\":\"no-uuid\"}}" })
			assertThrows(AdempiereException.class, () -> MobileConfiguration.parse(invalid), invalid);
		// Version 1.0 still counts as 1; with enabled left out the configuration is disabled, so
		// it authorizes no window and has no home.
		MobileConfiguration disabled = MobileConfiguration.parse("{\"version\":1.0,\"windows\":[\"abc\"]}");
		assertFalse(disabled.isEnabled());
		Properties ctx = MClientCustomizationTest.companyAdmin();
		assertEquals(Set.of(), disabled.authorizedWindowIds(ctx));
		assertEquals(null, disabled.homeDashboard(ctx));

		// An org of -1 makes saving fail, and no Mobile.Role preference with that value may be
		// left behind.
		Env.setContext(ctx, "#AD_Org_ID", -1);
		assertThrows(AdempiereException.class, () -> MobileLoginPreferences.save(ctx));
		assertEquals(0, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_Preference WHERE AD_User_ID=? AND Attribute='Mobile.Role' "
				+ "AND Value='-1'", USER));
	}
}
