package org.compiere.model.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MProduction;
import org.compiere.util.Env;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProductionWorkflowServiceTest extends ProductionTestBase {

	@Test
	void preparingAProductionSetsUpTheFlowOfItsRecipeAndItsDetailsReadBack() {
		int flow = flow("CONV", "PL", "ST", "QC", "CO");
		int soap = lotProduct("JABON");
		int oil = product("ACEITE", 0, 0), soda = product("SODA", 0, 0);
		int bom = bom(soap, flow, oil, BigDecimal.valueOf(3), soda, BigDecimal.ONE);
		checklist(soap, "Color uniforme", "C", "Sin grumos", "N");
		MProduction production = production(soap, bom, BigDecimal.TEN);

		assertTrue(production.processIt("PR"), production.getProcessMsg());
		production.saveEx();

		JSONObject details = ProductionWorkflowService.details(Env.getCtx(), production.get_ID(), trxName);
		assertEquals("PL", details.getJSONObject("currentStage").getString("type"));
		assertEquals(4, details.getJSONArray("stages").length());
		assertEquals(2, details.getJSONArray("recipe").length());
		assertEquals(30, details.getJSONArray("recipe").getJSONObject(0).getInt("qty"));
		assertEquals(2, details.getJSONArray("checklist").length());
		assertEquals("staged-v1", new JSONObject(ProductionData.text(ProductionWorkflowService.getFlow(Env.getCtx(),
				production.get_ID(), trxName), "Configuration")).getString("version"));

		int candle = lotProduct("VELA");
		MProduction unchecked = production(candle, bom(candle, flow, oil, BigDecimal.ONE), BigDecimal.ONE);
		assertEquals("Configure un único checklist activo para el producto terminado.",
				assertThrows(AdempiereException.class, () -> unchecked.processIt("PR")).getMessage());
	}
}
