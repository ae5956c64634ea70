/*
 * Tests tab layout customizations saved at three layers: company, role and personal. It checks
 * that each property resolves from the most specific layer that sets it. It also checks that a
 * save made from an outdated snapshot revision is refused, and that locking personal customization
 * blocks personal saves. Each test builds a fresh window with two fields, copies a loaded
 * snapshot's layout with one desktop property changed, and saves that copy in its own committed
 * transaction.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.TabCustomizationService.Scope;
import org.compiere.model.TabCustomizationService.WindowSnapshot;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TabCustomizationServiceTest extends CoreConfigTestBase {

	/** A window the session's role opens, one tab showing Value (10) and Name (20); returns tab, Value, Name fields. */
	private static int[] window(Properties ctx) {
		// The nanoTime suffix gives each run a distinct window name; element 0 of the result is
		// the window and element 1 its tab.
		int[] window = window("Terceros " + System.nanoTime());
		insert("AD_Window_Access", "AD_Window_ID", window[0], "AD_Role_ID", Env.getAD_Role_ID(ctx), "IsReadWrite", true);
		// Slot 0 already holds the tab, and columns[0] is an unused placeholder so that index i
		// lines up in both arrays; SeqNo i*10 gives Value 10 and Name 20.
		int[] ids = { window[1], 0, 0 };
		String[] columns = { null, "Value", "Name" };
		for (int i = 1; i < 3; i++)
			ids[i] = insert("AD_Field", "AD_Client_ID", 0, "AD_Org_ID", 0, "AD_Tab_ID", window[1], "Name", columns[i],
					"AD_Column_ID", MColumn.getColumn_ID("C_BPartner", columns[i]), "IsDisplayed", true, "SeqNo", i * 10,
					"IsReadOnly", false, "IsEncrypted", false, "EntityType", "U");
		return ids;
	}

	/** The snapshot's layouts with one desktop property of one field (or of the tab when field is 0) changed. */
	private static Map<Integer, TabCustomizationConfig> with(WindowSnapshot snapshot, int tab, int field, String key,
			Object value) {
		// Copies into a new map so the snapshot's own configs stay untouched and can still be
		// saved as the base revision.
		Map<Integer, TabCustomizationConfig> layouts = new LinkedHashMap<>(snapshot.configs());
		JSONObject json = layouts.get(tab).copy();
		// Field 0 means the tab itself, and its desktop object is replaced with one holding only
		// the given key.
		if (field == 0)
			json.put("desktop", new JSONObject().put(key, value));
		else
			json.getJSONObject("fields").getJSONObject(String.valueOf(field)).getJSONObject("desktop").put(key, value);
		// Reparsing the edited JSON yields a fresh config for the tab, while other tabs keep their
		// original entries.
		layouts.put(tab, TabCustomizationConfig.parse(json.toString()));
		return layouts;
	}

	private static long save(Properties ctx, WindowSnapshot snapshot, Map<Integer, TabCustomizationConfig> layouts) {
		Trx trx = Trx.get(Trx.createTrxName("TabLayout"), true);
		try {
			long revision = TabCustomizationService.saveWindow(ctx, snapshot, layouts, trx.getTrxName());
			trx.commit();
			return revision;
		} finally {
			// After a successful commit the rollback has nothing left to undo; when saveWindow
			// throws, it discards partial writes before the close.
			trx.rollback();
			trx.close();
		}
	}

	@Test
	void companyRoleAndPersonalLayoutsResolveInLayerOrderAndAStaleRevisionIsRefused() {
		Properties ctx = MClientCustomizationTest.companyAdmin();
		int[] ids = window(ctx);
		int tab = ids[0], value = ids[1], name = ids[2];
		WindowSnapshot company = TabCustomizationService.loadWindow(ctx, tab, "1", false);
		save(ctx, company, with(company, tab, value, "seqNo", 50));
		// With only the company layer saved, resolve already returns its seqNo of 50.
		assertEquals(50, TabCustomizationService.resolve(ctx, tab).fields().get(value).seqNo());

		WindowSnapshot role = TabCustomizationService.loadRoleWindow(ctx, tab, "1", Env.getAD_Role_ID(ctx));
		Map<Integer, TabCustomizationConfig> roleLayout = with(role, tab, value, "seqNo", 60);
		JSONObject hidden = roleLayout.get(tab).copy();
		hidden.getJSONObject("fields").getJSONObject(String.valueOf(name)).getJSONObject("desktop").put("visible", false);
		roleLayout.put(tab, TabCustomizationConfig.parse(hidden.toString()));
		save(ctx, role, roleLayout);

		// The personal snapshot starts from what the layers above resolve to, so it shows the
		// role's 60 and not the company's 50.
		WindowSnapshot personal = TabCustomizationService.loadPersonalWindow(ctx, tab);
		assertEquals(60, personal.configs().get(tab).fields().get(value).seqNo());
		save(ctx, personal, with(personal, tab, value, "seqNo", 70));
		TabCustomizationConfig resolved = TabCustomizationService.resolve(ctx, tab);
		assertEquals(70, resolved.fields().get(value).seqNo());
		// Name is hidden by the role layer, yet it keeps SeqNo 20 from its field row because no
		// layer changed that property.
		assertFalse(resolved.fields().get(name).visible());
		assertEquals(20, resolved.fields().get(name).seqNo());

		// The save at the previous step raised the revision, so saving again from the same
		// personal snapshot is refused.
		AdempiereException stale = assertThrows(AdempiereException.class,
				() -> save(ctx, personal, with(personal, tab, value, "seqNo", 80)));
		assertEquals("La personalización cambió; vuelve a cargarla antes de guardar.", stale.getMessage());
	}

	@Test
	void aLockedCompanyLayoutKeepsItsFontSizeAndRefusesPersonalChanges() {
		Properties ctx = MClientCustomizationTest.companyAdmin();
		int[] ids = window(ctx);
		int tab = ids[0];
		WindowSnapshot company = TabCustomizationService.loadWindow(ctx, tab, "1", false);
		save(ctx, company, with(company, tab, 0, "fontSize", 14));
		Trx trx = Trx.get(Trx.createTrxName("TabLock"), true);
		try {
			// Loads a fresh company snapshot because the one taken before the fontSize save is no
			// longer current.
			TabCustomizationService.setPersonalCustomizationLocked(ctx,
					TabCustomizationService.loadWindow(ctx, tab, "1", false), true, trx.getTrxName());
			trx.commit();
		} finally {
			trx.close();
		}

		// Reads the company layer directly, to show that locking keeps the tab's fontSize of 14
		// and sets the personal-lock flag.
		TabCustomizationService.Saved saved = TabCustomizationService.load(ctx, tab, Scope.of(false, CLIENT, null, "1", null, null));
		assertEquals(14, saved.config().defaultFontSize());
		assertTrue(saved.config().isPersonalLocked());
		assertTrue(TabCustomizationService.isPersonalCustomizationLocked(ctx, tab));
		WindowSnapshot personal = TabCustomizationService.loadPersonalWindow(ctx, tab);
		assertThrows(SecurityException.class, () -> save(ctx, personal, with(personal, tab, ids[1], "seqNo", 5)));

		// Under the session of ROLE, loading the company layer for editing throws
		// SecurityException.
		login(CLIENT, ORG, ROLE);
		assertThrows(SecurityException.class, () -> TabCustomizationService.loadWindow(Env.getCtx(), tab, "1", false));
	}
}
