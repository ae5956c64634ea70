/*
 * Tests formula-driven quantities in production planning. A quantity formula on the output gives
 * the output's quantity. A component formula reads the parent quantity and an output attribute.
 * The calculation inputs are stored in AJ_ProductionCalc. A component whose recipe line has
 * AJ_SubproductionMode "A" gets a subproduction sized to its line and resized with it. A component
 * formula that reads an attribute the output lacks is refused.
 */
package org.compiere.model.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.adempiere.core.domains.models.X_PP_Product_BOMLine;
import org.compiere.model.MProduction;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProductionPlanningServiceTest extends ProductionTestBase {

	/** A formula attribute of the product's instances (committed). */
	private int formula(String name, String expression, boolean quantity) {
		// The formula has version 1, no terms and result scale 0, so results are whole numbers.
		return insert("M_Attribute", "Name", name, "AttributeValueType", "F", "IsInstanceAttribute", true,
				"IsMandatory", false, "AJ_IsQuantityFormula", quantity, "AJ_FormulaJSON",
				new JSONObject().put("version", 1).put("expression", expression).put("terms", new org.json.JSONArray())
						.put("resultScale", 0).toString());
	}

	private BigDecimal line(MProduction production, int bom, int product, BigDecimal recipeQuantity) {
		X_PP_Product_BOMLine recipe = new X_PP_Product_BOMLine(Env.getCtx(), recipeLine(bom, product), null);
		// Computes the line's quantity from the recipe line, using the production's component
		// quantities and formula context.
		return ProductionPlanningService.quantityForLine(production, recipe, recipeQuantity,
				ProductionPlanningService.componentQuantities(production), ProductionPlanningService.context(production));
	}

	@Test
	void theOutputAndAComponentTakeTheirFormulaQuantitiesAndAMissingComponentGetsASubproductionResizedWithIt() {
		int perBox = numberAttribute("Etiquetas por caja", false);
		int box = lotProduct("CAJA-ETQ", unit, formula("Etiquetas", "order.qty * attribute." + perBox, true));
		// The box has 12 labels per box, which both formulas below read.
		fixedValue(box, perBox, BigDecimal.valueOf(12));
		int tape = product("CINTA-ADH", 0, insert("M_AttributeSet", "Name", "Cinta adhesiva", "IsInstanceAttribute", true,
				"MandatoryType", "N"));
		// Tape's quantity formula is parent.qty * labels per box / 4, where the attribute is read
		// from the output product.
		insert("M_AttributeUse", "M_AttributeSet_ID", DB.getSQLValue(null, "SELECT M_AttributeSet_ID FROM M_Product"
				+ " WHERE M_Product_ID=?", tape), "M_Attribute_ID", formula("Metros", "parent.qty * attribute." + perBox
				+ " / 4", true), "SeqNo", 10);
		// Ink is itself a BOM product with one pigment component, so it can be produced by a
		// subproduction.
		int ink = insert("M_Product", "Value", "TINTA-NEGRA", "Name", "Tinta negra", "C_UOM_ID", unit, "ProductType", "I",
				"IsStocked", true, "IsBOM", true);
		bom(ink, 0, product("PIGMENTO", 0, 0), BigDecimal.ONE);
		int bom = bom(box, 0, tape, BigDecimal.ONE, ink, BigDecimal.ONE);
		// Mode "A" on the ink's recipe line is what creates its subproduction when the production
		// is prepared.
		recipeLine(bom, ink, "AJ_SubproductionMode", "A");
		MProduction production = production(box, BigDecimal.valueOf(5), 0);
		production.setPP_Product_BOM_ID(bom);
		production.saveEx();

		// Starts the quantity plan before any quantity is computed.
		ProductionPlanningService.beginQuantityPlan(production);
		// 5 * 12 = 60 labels.
		BigDecimal output = ProductionPlanningService.quantityForOutput(production, BigDecimal.valueOf(5));
		// 5 * 12 / 4 = 15 meters of tape.
		BigDecimal meters = line(production, bom, tape, BigDecimal.valueOf(5));
		assertEquals(60, output.intValue());
		assertEquals(15, meters.intValue());
		// This call uses the base class's line with a sequence number and instance 0, not the
		// local helper, and adds the output line of 60.
		line(production, 10, box, output, 0);
		for (int product : new int[] { tape, ink })
			DB.executeUpdateEx("UPDATE M_ProductionLine SET AJ_BOMLine_ID=? WHERE M_ProductionLine_ID=?",
					new Object[] { recipeLine(bom, product), line(production, 20, product, (product == tape ? meters
							: BigDecimal.valueOf(5)).negate(), 0) }, trxName);
		assertTrue(production.processIt("PR"), production.getProcessMsg());

		// Reads the newest AJ_ProductionCalc revision's Inputs JSON for this production.
		JSONObject inputs = new JSONObject(DB.getSQLValueStringEx(trxName, "SELECT Inputs FROM AJ_ProductionCalc"
				+ " WHERE M_Production_ID=? ORDER BY Revision DESC LIMIT 1", production.get_ID()));
		JSONObject own = inputs.getJSONObject("ownQuantity");
		assertEquals("5 → 60", own.getInt("input") + " → " + own.getInt("result"));
		assertEquals(15, inputs.getJSONArray("componentQuantities").getJSONObject(0).getInt("result"));
		int child = DB.getSQLValueEx(trxName, "SELECT AJ_SubProduction_ID FROM M_ProductionLine WHERE M_Production_ID=?"
				+ " AND M_Product_ID=?", production.get_ID(), ink);
		MProduction subproduction = new MProduction(Env.getCtx(), child, trxName);
		assertEquals(ink, subproduction.getM_Product_ID());
		// The subproduction takes the ink line's 5 and is left in progress ("IP").
		assertEquals(5, subproduction.getProductionQty().intValue());
		assertEquals("IP", subproduction.getDocStatus());

		// Changing the ink line to -7 and preparing again resizes the same subproduction to 7.
		DB.executeUpdateEx("UPDATE M_ProductionLine SET MovementQty=-7 WHERE M_Production_ID=? AND M_Product_ID=?",
				new Object[] { production.get_ID(), ink }, trxName);
		assertTrue(production.processIt("PR"), production.getProcessMsg());
		assertEquals(7, new MProduction(Env.getCtx(), child, trxName).getProductionQty().intValue());
	}

	@Test
	void aComponentFormulaReadingAnAttributeTheOutputLacksIsRefused() {
		int perBox = numberAttribute("Etiquetas por caja", false), width = numberAttribute("Ancho", false);
		// The box has labels per box but no width attribute.
		int box = lotProduct("CAJA-ANCHO");
		fixedValue(box, perBox, BigDecimal.valueOf(12));
		int tape = product("CINTA-ANCHO", 0, insert("M_AttributeSet", "Name", "Cinta por ancho", "IsInstanceAttribute",
				true, "MandatoryType", "N"));
		insert("M_AttributeUse", "M_AttributeSet_ID", DB.getSQLValue(null, "SELECT M_AttributeSet_ID FROM M_Product"
				+ " WHERE M_Product_ID=?", tape), "M_Attribute_ID", formula("Metros por ancho", "parent.qty * attribute."
				+ width, true), "SeqNo", 10);
		int bom = bom(box, 0, tape, BigDecimal.ONE);
		MProduction production = production(box, BigDecimal.valueOf(5), 0);
		production.setPP_Product_BOM_ID(bom);
		production.saveEx();

		ProductionFormulaException refused = assertThrows(ProductionFormulaException.class,
				() -> line(production, bom, tape, BigDecimal.valueOf(5)));
		assertTrue(refused.getMessage().contains("Ancho (ID " + width + "), que no pertenece al producto CAJA-ANCHO"),
				refused.getMessage());
	}
}
