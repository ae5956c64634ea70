/*
 * Checks the client customization record. It covers validation of limits and levels on save, and
 * reading a client's stored row, or the System defaults when it has none. It also covers who may
 * edit the record, and refusals for deactivation, deletion, bad contractual terms, an unset ZK10
 * address and a dashboard quota below the active count. Tests share one company-admin role through
 * a static field and reach the record through configuration(ctx), which first writes the System
 * defaults row.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MClientCustomization.Limit;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MClientCustomizationTest extends CoreConfigTestBase {
	/**
	 * Zero means not created yet; once set, the same role serves every later call in the run.
	 */
	private static int companyAdmin;

	/**
	 * Each call logs SuperUser in again with that role, which also resets a context another test
	 * changed.
	 */
	static Properties companyAdmin() {
		if (companyAdmin == 0)
			companyAdmin = role(CLIENT, "Administrador compañía", " CO", "Type", "1");
		return login(CLIENT, ORG, companyAdmin);
	}

	/** The client's stored configuration, or a new one from the System defaults (the billing screen's way). */
	static MClientCustomization configuration(Properties ctx) {
		systemDefaults();
		// read(ctx) gives id 0 when the client has no stored row, as the first test shows, and
		// forBilling is handed that id.
		return MClientCustomization.forBilling(ctx, MClientCustomization.read(ctx).get_ID(), null);
	}

	private static void assertRefused(PO row, String message) {
		AdempiereException refused = assertThrows(AdempiereException.class, row::saveEx);
		assertTrue(refused.getMessage().contains(message), refused.getMessage());
	}

	@Test
	void configurationIsSavedAndReadAndAClientWithoutOneReadsTheSystemDefaults() {
		JSONObject defaults = new JSONObject(systemDefaults());
		Properties ctx = companyAdmin();
		MClientCustomization row = configuration(ctx);
		// A limit of 0 is refused with the column named in the message.
		row.set_ValueOfColumn("MaxReportRows", 0);
		assertRefused(row, "MaxReportRows");
		row.set_ValueOfColumn("MaxReportRows", 5000);
		// The level is stored trimmed and upper-cased: " comments " is read back as COMMENTS.
		row.set_ValueOfColumn("PIALevel", " comments ");
		row.saveEx();

		MClientCustomization stored = MClientCustomization.read(ctx);
		assertEquals(row.get_ID(), stored.get_ID());
		assertEquals(5000, stored.limit(Limit.MAX_REPORT_ROWS));
		assertEquals("COMMENTS", stored.level("PIALevel"));

		// Client 999 has no row, so reading falls back to the System defaults.
		Env.setContext(ctx, "#AD_Client_ID", 999);
		MClientCustomization inherited = MClientCustomization.read(ctx);
		assertEquals(0, inherited.get_ID());
		assertEquals(defaults.getInt("MaxActiveDashboards"), inherited.limit(Limit.MAX_ACTIVE_DASHBOARDS));
		// The defaults written by systemDefaults lack MaxReportRows, so 200000 is expected unless
		// an earlier System row holds its own value.
		assertEquals(defaults.optInt("MaxReportRows", 200_000), inherited.limit(Limit.MAX_REPORT_ROWS));
		assertEquals(defaults.getString("IlwaLevel"), inherited.level("IlwaLevel"));
		assertRefused(inherited, "Los predeterminados heredados no son un registro editable");
	}

	@Test
	void onlyASystemCreatedUserEditsAndAConfigurationIsNeitherDeactivatedNorDeletedNorForcedToAnUnsetZk10() {
		MClientCustomization row = configuration(companyAdmin());
		row.saveEx();
		int companyUser = insert("AD_User", "Value", "usuario-compania", "Name", "Usuario compañía");
		insert("AD_User_Roles", "AD_User_ID", companyUser, "AD_Role_ID", companyAdmin);
		// The new user belongs to the client, not to System; refreshUserOriginContext must follow
		// the user change so the edit is judged by this user's origin.
		Env.setContext(Env.getCtx(), "#AD_User_ID", companyUser);
		MClientCustomization.refreshUserOriginContext(Env.getCtx());
		MClientCustomization other = new MClientCustomization(Env.getCtx(), row.get_ID(), null);
		other.set_ValueOfColumn("MaxReportDrafts", 9);
		assertRefused(other, "Solo un usuario creado en System");

		MClientCustomization own = new MClientCustomization(companyAdmin(), row.get_ID(), null);
		own.setIsActive(false);
		assertRefused(own, "no se puede desactivar");
		own.setIsActive(true);
		// A JSON array is refused; the terms must be an object.
		own.set_ValueOfColumn("ContractualTerms", "[1]");
		assertRefused(own, "Los términos contractuales deben ser un objeto JSON válido");
		// Forcing ZK10 is refused in an environment that sets no ZK10 address.
		own.set_ValueOfColumn("IsForceZK10", true);
		assertRefused(own, "Configure una URL válida de ZK10 en el entorno");
		assertThrows(AdempiereException.class, () -> own.deleteEx(true));
	}

	@Test
	void aDashboardQuotaMayBeSetWhenUnsetButNotReducedBelowTheActiveDashboards() {
		MClientCustomization row = configuration(companyAdmin());
		row.saveEx();
		// Clearing the quota with SQL goes around the model's checks so an unset quota can be
		// tested; the row is then reloaded to see it.
		DB.executeUpdateEx("UPDATE AJ_ClientCustomization SET MaxActiveDashboards=NULL WHERE AJ_ClientCustomization_ID=?",
				new Object[] { row.get_ID() }, null);
		row = new MClientCustomization(Env.getCtx(), row.get_ID(), null);
		row.set_ValueOfColumn("MaxActiveDashboards", 5);
		row.saveEx();

		int active = DB.getSQLValueEx(null, "SELECT COUNT(*) FROM ABI_Dashboard WHERE AD_Client_ID=? AND IsActive='Y'", CLIENT);
		// Brings the client up to at least two active dashboards, so one less is always below the
		// active count; with none active, two are inserted and a quota of 1 is tried.
		for (int i = active; i < 2; i++)
			insert("ABI_Dashboard", "IsActive", true);
		active = Math.max(active, 2);
		row.set_ValueOfColumn("MaxActiveDashboards", active - 1);
		assertRefused(row, "Reduzca el cupo después de desactivar dashboards ABI activos");
	}
}
