/*
 * Tests the manufacturing-flow life cycle that ProductionWorkflowService drives. Productions are
 * prepared from recipes whose flows and checklists come from ProductionTestBase, and their
 * details, stage actions and document actions are checked. Every action passes the flow's current
 * revision and an idempotency key. A stale revision is refused, and repeating the same key gives
 * back the first answer. The liquid case also shows the weight derived from volume and density
 * attributes, a manual subproduction for the mixture, and a partial pause.
 */
package org.compiere.model.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MProduction;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProductionWorkflowServiceTest extends ProductionTestBase {

	@Test
	void preparingAProductionSetsUpTheFlowOfItsRecipeAndItsDetailsReadBack() {
		// The flow is PL, ST, QC, CO, with 3 oil and 1 soda per unit for 10 units and two
		// checklist criteria.
		MProduction production = stagedProduction("JABON");

		JSONObject details = ProductionWorkflowService.details(Env.getCtx(), production.get_ID(), trxName);
		assertEquals("PL", details.getJSONObject("currentStage").getString("type"));
		assertEquals(4, details.getJSONArray("stages").length());
		assertEquals(2, details.getJSONArray("recipe").length());
		// The first recipe line is oil: 3 per unit × 10 units = 30.
		assertEquals(30, details.getJSONArray("recipe").getJSONObject(0).getInt("qty"));
		assertEquals(2, details.getJSONArray("checklist").length());
		assertEquals("staged-v1", new JSONObject(ProductionData.text(ProductionWorkflowService.getFlow(Env.getCtx(),
				production.get_ID(), trxName), "Configuration")).getString("version"));

		int candle = lotProduct("VELA");
		// The candle's product has a flow but no checklist, so preparing it must fail.
		MProduction unchecked = production(candle, bom(candle, flow("VELAS", "PL", "ST", "QC", "CO"), product("CERA", 0, 0),
				BigDecimal.ONE), BigDecimal.ONE);
		assertEquals("Configure un único checklist activo para el producto terminado.",
				assertThrows(AdempiereException.class, () -> unchecked.processIt("PR")).getMessage());
	}

	/**
	 * A perfume of 100 ml a unit, packed from an essence (kg) that a manual subproduction mixes of
	 * 80 % alcohol (density 0.79) and 20 % water, in a flow PL, ST, PK, QC, CO; 10 units planned.
	 */
	private MProduction liquidProduction() {
		// Both are instance attributes. Volume and density are tied to the production settings at
		// the end of the method.
		int volume = numberAttribute("Volumen ml", true), density = numberAttribute("Densidad", true);
		int kilogram = insert("C_UOM", "X12DE355", "KGM", "Name", "Kilogramo", "UOMSymbol", "kg", "StdPrecision", 3,
				"CostingPrecision", 4);
		int alcohol = insert("M_Product", "Value", "ALCOHOL", "Name", "Alcohol", "C_UOM_ID", kilogram, "ProductType", "I",
				"IsStocked", true);
		int water = insert("M_Product", "Value", "AGUA", "Name", "Agua", "C_UOM_ID", kilogram, "ProductType", "I",
				"IsStocked", true);
		// Densities are set on the product master, and the essence's mixture is weighed from them.
		fixedValue(alcohol, density, new BigDecimal("0.79"));
		fixedValue(water, density, BigDecimal.ONE);
		essence = lotProduct("ESENCIA", kilogram, volume, density);
		// Quantities per unit are zero. The recipe lines are then switched to percentages of the
		// batch, 80 for alcohol and 20 for water.
		int mixture = bom(essence, 0, alcohol, BigDecimal.ZERO, water, BigDecimal.ZERO);
		recipeLine(mixture, alcohol, "IsQtyPercentage", "Y", "QtyBatch", 80);
		recipeLine(mixture, water, "IsQtyPercentage", "Y", "QtyBatch", 20);
		int perfume = lotProduct("PERFUME");
		fixedValue(perfume, volume, BigDecimal.valueOf(100));
		int bottle = product("FRASCO", 0, 0);
		int bom = bom(perfume, flow("LIQ", "PL", "ST", "PK", "QC", "CO"), essence, new BigDecimal("0.1"), bottle,
				BigDecimal.ONE);
		// Mode M makes the essence a manual subproduction, which the test opens with
		// ensureSubproduction.
		recipeLine(bom, essence, "AJ_SubproductionMode", "M");
		checklist(perfume, "Etiqueta correcta", "C");
		// The newest active settings row of the client is reused, or a new one is created if there
		// is none.
		int settings = DB.getSQLValue(trxName, "SELECT MAX(AJ_ClientCustomization_ID) FROM AJ_ClientCustomization"
				+ " WHERE AD_Client_ID=? AND IsActive='Y'", CLIENT);
		if (settings <= 0)
			settings = row("AJ_ClientCustomization", "AD_Org_ID", 0);
		// This tells the production settings which attributes hold volume and density, and sets
		// tank capacity 0.5 and density tolerance 2.
		DB.executeUpdateEx("UPDATE AJ_ClientCustomization SET ProductionVolumeAttribute_ID=?, ProductionDensityAttribute_ID=?,"
				+ " ProductionTankCapacity=0.5, ProductionDensityTolerance=2 WHERE AJ_ClientCustomization_ID=?",
				new Object[] { volume, density, settings }, trxName);
		MProduction production = production(perfume, bom, BigDecimal.TEN);
		// Preparing must succeed. On failure the assertion shows the process message.
		assertTrue(production.processIt("PR"), production.getProcessMsg());
		production.saveEx();
		return production;
	}

	/**
	 * Set by liquidProduction. The test reads it afterwards to find the essence's production line.
	 */
	private int essence;

	private JSONObject act(int production, String action, JSONObject payload, String key, int revision) {
		// Every action goes through the test's transaction. The revision must match the flow's
		// current one.
		return ProductionWorkflowService.action(Env.getCtx(), production, action, payload, key, revision, trxName);
	}

	@Test
	void aLiquidFlowStartsManufacturesItsMixtureAndPausesAPartialFillAnsweringARepeatedRequestOnce() {
		MProduction production = liquidProduction();
		PO flow = ProductionWorkflowService.getFlow(Env.getCtx(), production.get_ID(), trxName);
		// 10 × 100 ml at 1 / (0.8 / 0.79 + 0.2 / 1) = 0.824635 kg/l: 0.660 kg of alcohol and 0.165 of water
		assertEquals(0, new BigDecimal("0.825").compareTo(ProductionData.number(flow, "WeighKg")));
		// Opens the child production that manufactures the essence line.
		int child = ProductionPlanningService.ensureSubproduction(Env.getCtx(), production.get_ID(),
				productionLine(production, essence), trxName);

		JSONObject started = act(child, "START", new JSONObject(), "inicio-1", 1);
		assertEquals("ST", started.getString("stage"));
		// Repeating START with the same key and revision returns exactly the first response, and
		// the action does not run again.
		assertEquals(started.toString(), act(child, "START", new JSONObject(), "inicio-1", 1).toString());
		// START has moved the revision to 2, so an action still sending revision 1 is refused.
		assertEquals("La producción cambió. Actualice antes de continuar.", assertThrows(AdempiereException.class,
				() -> act(child, "MANUFACTURE", new JSONObject(), "fabricar-1", 1)).getMessage());

		assertEquals("PK", act(child, "MANUFACTURE", new JSONObject(), "fabricar-1", 2).getString("stage"));
		// Manufacturing completes the child document and moves its flow to PK.
		assertEquals("CO", new MProduction(Env.getCtx(), child, trxName).getDocStatus());
		// Four of the 10 units are packed and the flow is paused at revision 3.
		JSONObject paused = act(production.get_ID(), "PAUSE", new JSONObject().put("units", 4), "pausa-1", 3);
		assertEquals(4, paused.getJSONObject("evidence").getInt("packedTotal"));
		// Consumption is 4 / 10 of the 0.825 kg weighed, so 0.330 kg.
		assertEquals(0, new BigDecimal("0.330").compareTo(paused.getJSONObject("evidence").getBigDecimal("consumedKg")));
		assertEquals("CO", new MProduction(Env.getCtx(), production.get_ID(), trxName).getDocStatus());
		JSONObject details = ProductionWorkflowService.details(Env.getCtx(), production.get_ID(), trxName);
		assertEquals("PK", details.getJSONObject("currentStage").getString("type"));
		// The parent stays at PK with three entries in its history.
		assertEquals(3, details.getJSONArray("history").length());
	}

	@Test
	void aProductionOfAFlowIsNeitherCompletedOutsideItsStagesNorVoided() {
		MProduction production = stagedProduction("JABON-CO");
		// A production with a flow can only be completed through its stages. Voiding it is refused
		// as well, and only the start of that message is checked.
		assertEquals("Complete esta producción mediante sus etapas de fabricación o envasado.",
				assertThrows(AdempiereException.class, () -> production.processIt("CO")).getMessage());
		assertTrue(assertThrows(AdempiereException.class, () -> production.processIt("VO")).getMessage()
				.startsWith("Esta producción tiene un flujo o subproducciones vinculadas."));
	}
}
