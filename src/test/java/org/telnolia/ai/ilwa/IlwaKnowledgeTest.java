/*
 * Checks that Ilwa advice comes from a published, Ilwa-ready guide whose stored source hash
 * matches its steps, and that it stops once a step changes. The test builds the Sales Order window
 * and a guide with one window-level step and one tab-level step, then stamps the guide with
 * IlwaKnowledge.sourceHash. It reads advice through supportsSurface and load, then edits one
 * instruction without re-stamping the hash and expects load to return null for both steps.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnolia.ai.AssistantFixtures.row;

import java.util.Properties;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantFixtures;
import org.telnolia.test.HostTestBase;

class IlwaKnowledgeTest extends HostTestBase {

	@Test
	void ilwaAdvisesOnAWindowAndATabFromAnIntactGuideAndGoesSilentWhenTheGuideIsTampered() {
		AssistantFixtures.window(AssistantFixtures.SALES_ORDER, "Sales Order", true, ROLE, "C_Order", "C_OrderLine");
		// The tab with SeqNo 10 of the Sales Order window; its id scopes the partner step and the
		// later tab-level lookups.
		int tab = DB.getSQLValue(null, "SELECT AD_Tab_ID FROM AD_Tab WHERE AD_Window_ID=? AND SeqNo=10",
				AssistantFixtures.SALES_ORDER);
		int guide = row("AJ_AI_TrainingGuide", "Value", "ILWA-OV", "Name", "Orden de venta con Ilwa", "IsPublished", "Y",
				"IlwaReady", "Y", "AD_Window_ID", AssistantFixtures.SALES_ORDER);
		row("AJ_AI_TrainingStep", "AJ_AI_TrainingGuide_ID", guide, "Value", "FECHA", "SeqNo", 10, "TargetKey",
				"DateOrdered", "IlwaInstruction", "Indica la fecha en que el cliente hizo el pedido.");
		int partnerStep = row("AJ_AI_TrainingStep", "AJ_AI_TrainingGuide_ID", guide, "Value", "CLIENTE", "SeqNo", 20,
				"AD_Tab_ID", tab, "TargetKey", "C_BPartner_ID", "IlwaInstruction", "Elige el cliente que compra.");
		// The hash is computed after both steps are inserted, so it reflects their current text;
		// the later instruction edit is then the only change.
		DB.executeUpdateEx("UPDATE AJ_AI_TrainingGuide SET IlwaSourceHash=? WHERE AJ_AI_TrainingGuide_ID=?",
				new Object[] { IlwaKnowledge.sourceHash(guide), guide }, null);

		Properties ctx = Env.getCtx();
		assertTrue(IlwaKnowledge.supportsSurface(ctx, AssistantFixtures.SALES_ORDER, 0));
		// Tab 0 asks for window-level advice, which matches the DateOrdered step because it has no
		// AD_Tab_ID; the result also carries the guide name as sourceTitle.
		IlwaKnowledge.Advice window = IlwaKnowledge.load(ctx, AssistantFixtures.SALES_ORDER, 0, 0, "DateOrdered");
		assertEquals("Indica la fecha en que el cliente hizo el pedido.|Orden de venta con Ilwa",
				window.instruction + "|" + window.sourceTitle);
		assertEquals("Elige el cliente que compra.",
				IlwaKnowledge.load(ctx, AssistantFixtures.SALES_ORDER, 0, tab, "C_BPartner_ID").instruction);

		// The step changes but IlwaSourceHash is not refreshed, so the hash no longer agrees. Both
		// loads below then return null, including the untouched DateOrdered step, so the whole
		// guide is withheld.
		DB.executeUpdateEx("UPDATE AJ_AI_TrainingStep SET IlwaInstruction='Borra la orden.' WHERE AJ_AI_TrainingStep_ID=?",
				new Object[] { partnerStep }, null);
		assertNull(IlwaKnowledge.load(ctx, AssistantFixtures.SALES_ORDER, 0, tab, "C_BPartner_ID"));
		assertNull(IlwaKnowledge.load(ctx, AssistantFixtures.SALES_ORDER, 0, 0, "DateOrdered"));
	}
}
