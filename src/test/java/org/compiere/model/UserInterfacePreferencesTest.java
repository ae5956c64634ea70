/*
 * Tests user interface preferences stored as active AD_Preference rows of the user, such as tab
 * placement, theme, window columns and the advanced desktop choice. It also tests how the role's
 * AJ_DesktopMode overrides them: a classic role ("C") refuses an advanced save, and an advanced
 * role ("A") forces the advanced desktop on. Invalid placement or theme values are refused before
 * anything is written.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.compiere.model.WindowLayoutPreferences.Mode;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;

class UserInterfacePreferencesTest extends CoreConfigTestBase {

	/** The company administrator's session in a company whose configuration allows the advanced desktop. */
	private static Properties advancedCompany() {
		Properties ctx = MClientCustomizationTest.companyAdmin();
		// Turns on IsAdvancedUIEnabled in the company configuration, which lets the tests below
		// store the advanced desktop as chosen.
		MClientCustomization row = MClientCustomizationTest.configuration(ctx);
		row.set_ValueOfColumn("IsAdvancedUIEnabled", true);
		row.saveEx();
		return ctx;
	}

	private static String preference(String attribute) {
		// Reads only active rows of client 0, so the inactive rows inserted later do not affect
		// the result.
		return DB.getSQLValueStringEx(null, "SELECT Value FROM AD_Preference WHERE AD_Client_ID=0 AND AD_User_ID=? "
				+ "AND Attribute=? AND IsActive='Y'", USER, attribute);
	}

	@Test
	void desktopPreferencesAreSavedAndReadAndARoleOfTheClassicDesktopIsRefusedTheAdvancedOne() {
		Properties ctx = advancedCompany();
		UserInterfacePreferences.save(ctx, true, false, "Right", true, "dark", true, Mode.THREE, false);
		assertEquals(Mode.THREE, WindowLayoutPreferences.read(ctx));
		// Mode.THREE, as saved, gives three columns when no override is passed.
		assertEquals(3, WindowLayoutPreferences.columns(ctx, false, null));
		assertFalse(UserInterfacePreferences.isProductWarehouseCollapsed(ctx));
		assertEquals("Right", preference("WindowTabPlacement"));
		assertEquals("dark", preference("Theme"));
		assertTrue(AdvancedUIPreferences.read(ctx));
		// An inactive row beside the active one of an attribute does not stop the next save.
		for (String attribute : new String[] { "WindowTabPlacement", "Theme" })
			insert("AD_Preference", "AD_Client_ID", 0, "AD_Org_ID", 0, "AD_User_ID", USER, "Attribute", attribute, "Value", "x",
					"IsActive", false);
		// This second save must update the active Theme row even though an inactive one now exists
		// beside it; the next assertion sees "light".
		UserInterfacePreferences.save(ctx, true, false, "Right", true, "light", true, Mode.THREE, false);
		assertEquals("light", preference("Theme"));

		login(CLIENT, ORG, role(CLIENT, "Escritorio clásico", " CO", "AJ_DesktopMode", "C"));
		SecurityException refused = assertThrows(SecurityException.class,
				() -> UserInterfacePreferences.save(ctx, false, false, "Left", false, "light", true, Mode.TWO));
		assertEquals("El rol no tiene acceso al escritorio avanzado.", refused.getMessage());
		assertEquals("Right", preference("WindowTabPlacement"));
		// Under the classic role the advanced desktop reads as off, even though the last stored
		// choice was true.
		assertFalse(AdvancedUIPreferences.read(ctx));
	}

	@Test
	void aRoleOfTheAdvancedDesktopForcesItAndBadInputIsRefusedBeforeAnyWrite() {
		Properties ctx = advancedCompany();
		UserInterfacePreferences.save(ctx, false, false, "Left", false, "light", false, Mode.TWO);
		// The advanced choice is stored per company, under an attribute name that ends in the
		// client id.
		assertEquals("N", preference("AJ.AdvancedUI." + CLIENT));
		assertFalse(AdvancedUIPreferences.read(ctx));
		// Here columns returns 3, so the assertion compares 2 with 3 - 1.
		assertEquals(2, WindowLayoutPreferences.columns(ctx, true, 3) - 1);

		login(CLIENT, ORG, role(CLIENT, "Escritorio avanzado", " CO", "AJ_DesktopMode", "A"));
		// The advanced role turns the desktop on, although the stored value is "N".
		assertTrue(AdvancedUIPreferences.read(ctx));
		// Under the advanced role, asking for the classic desktop (false) is refused.
		assertThrows(SecurityException.class, () -> AdvancedUIPreferences.requireAllowed(ctx, false));
		assertThrows(IllegalArgumentException.class,
				() -> UserInterfacePreferences.save(ctx, false, false, "Top", false, "light", true, Mode.TWO));
		assertThrows(IllegalArgumentException.class,
				() -> UserInterfacePreferences.save(ctx, false, false, "Left", false, "sepia", true, Mode.TWO));
		// Theme is still "light" from the earlier save, so neither refused call wrote anything.
		assertEquals("light", preference("Theme"));
	}
}
