/*
 * Tests the incident flow of the production workflow. After START and MANUFACTURE, an INCIDENT
 * records a loss of 2 on the finished lot. PREPARE_LOSS then creates a draft internal-use
 * inventory. RESOLVE_INCIDENT is accepted only once that inventory is completed. The act helper
 * sends each action with the flow's current revision and a distinct key string.
 */
package org.compiere.model.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInventory;
import org.compiere.model.MProduction;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProductionIncidentServiceTest extends ProductionTestBase {

	private JSONObject act(MProduction production, String action, JSONObject payload, String key) {
		// Reads the flow's Revision before each call, so every action carries the revision current
		// at that moment.
		int revision = ProductionData.id(ProductionWorkflowService.getFlow(Env.getCtx(), production.get_ID(), trxName),
				"Revision");
		return ProductionWorkflowService.action(Env.getCtx(), production.get_ID(), action, payload, key, revision, trxName);
	}

	@Test
	void aLossOfAFinishedLotIsRegisteredPreparedAsADraftInternalUseAndResolvedOnceThatIsCompleted() {
		MProduction production = stagedProduction("JABON-INC");
		act(production, "START", new JSONObject(), "inc-start");
		act(production, "MANUFACTURE", new JSONObject(), "inc-manufacture");
		// The finished lot for the product exists once MANUFACTURE has run.
		int lot = DB.getSQLValueEx(trxName, "SELECT AJ_ProductionLot_ID FROM AJ_ProductionLot WHERE M_Product_ID=?",
				production.getM_Product_ID());
		act(production, "INCIDENT", new JSONObject().put("lotId", lot).put("qty", 2).put("reason", "Envases rotos"),
				"inc-incident");
		int incident = DB.getSQLValueEx(trxName, "SELECT AJ_ProductionIncident_ID FROM AJ_ProductionIncident"
				+ " WHERE AJ_ProductionLot_ID=?", lot);
		int docType = insert("C_DocType", "Name", "Uso interno", "PrintName", "Uso interno", "DocBaseType", "MMI");
		int charge = insert("C_Charge", "Name", "Mermas de producción");
		// PREPARE_LOSS needs the incident, a locator, an internal-use ("MMI") document type and a
		// charge, and returns the new inventory's id.
		int inventoryId = act(production, "PREPARE_LOSS", new JSONObject().put("incidentId", incident)
				.put("locatorId", locator).put("docTypeId", docType).put("chargeId", charge), "inc-loss")
				.getInt("preparedInventoryId");
		MInventory inventory = new MInventory(Env.getCtx(), inventoryId, trxName);
		assertEquals("DR", inventory.getDocStatus());
		// compareTo checks the internal-use quantity of 2 regardless of its scale.
		assertEquals(0, BigDecimal.valueOf(2).compareTo(inventory.getLines(true)[0].getQtyInternalUse()));

		JSONObject resolution = new JSONObject().put("incidentId", incident).put("resolutionTableId", MInventory.Table_ID)
				.put("resolutionRecordId", inventoryId);
		// While the inventory is still a draft, resolution is refused.
		assertEquals("El inventario debe estar completado y vigente, sin anulación ni reversa.",
				assertThrows(AdempiereException.class, () -> act(production, "RESOLVE_INCIDENT", resolution, "inc-early"))
						.getMessage());
		// Completing ("CO") and saving the inventory allows the following resolution to pass.
		assertTrue(inventory.processIt("CO"), inventory.getProcessMsg());
		inventory.saveEx();
		act(production, "RESOLVE_INCIDENT", resolution, "inc-resolve");

		JSONObject details = ProductionWorkflowService.details(Env.getCtx(), production.get_ID(), trxName);
		assertTrue(details.getJSONArray("incidents").getJSONObject(0).getBoolean("resolved"));
		// On-hand stock of the product is 8 after the completed internal use of 2.
		assertEquals(8, DB.getSQLValueBDEx(trxName, "SELECT SUM(QtyOnHand) FROM M_Storage WHERE M_Product_ID=?",
				production.getM_Product_ID()).intValue());
	}
}
