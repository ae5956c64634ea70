/*
 * Checks ProductionMaterialAdjuster.apply on a production of 10 tapes, 48 wide and 90 long, and
 * the recipe-based estimate of ProductionCostEstimator. The masters are built once and kept in
 * static fields. Each test then gets a fresh production linked to an order line, with wrong cones,
 * zero ink and box, and M_Cost prices for some components. apply reads the cone rule stored as the
 * width value's description, rewrites the component lines, or with the preview flag only reports
 * them, and writes the unit cost to the order line. A width without a rule is expected to leave
 * the cones unchanged and still adjust the other materials.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.compiere.model.MOrderLine;
import org.compiere.model.MProduction;
import org.compiere.model.production.ProductionTestBase;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ProductionCostEstimator;

class ProductionMaterialAdjusterTest extends ProductionTestBase {
	/**
	 * These are fixed attribute ids, created by masters() and also passed to apply as an argument.
	 */
	private static final int WIDTH = 1000036, LENGTH = 1000037;
	/**
	 * Static so the masters survive from test to test; tape == 0 means they are not built yet.
	 */
	private static int tape, asi, cone76, cone40, cone30, print, ink, box, ordered;
	private int orderLine;
	private MProduction production;

	private int cone(String value) {
		return product(value, 0, 0);
	}

	private void cost(int product, int price) {
		// Inserts one M_Cost row for each cost element whose costing method matches the client's
		// primary accounting schema, at organization 0 and attribute instance 0, with the given
		// current price.
		DB.executeUpdateEx("INSERT INTO M_Cost (AD_Client_ID, AD_Org_ID, IsActive, C_AcctSchema_ID, M_CostType_ID,"
				+ " M_CostElement_ID, M_Product_ID, M_AttributeSetInstance_ID, CurrentCostPrice)"
				+ " SELECT ?, 0, 'Y', a.C_AcctSchema_ID, a.M_CostType_ID, e.M_CostElement_ID, ?, 0, ? FROM C_AcctSchema a"
				+ " JOIN AD_ClientInfo ci ON ci.C_AcctSchema1_ID=a.C_AcctSchema_ID AND ci.AD_Client_ID=?"
				+ " JOIN M_CostElement e ON e.CostingMethod=a.CostingMethod AND e.AD_Client_ID=?",
				new Object[] { CLIENT, product, price, CLIENT, CLIENT }, trxName);
	}

	/**
	 * Creates the width value, with the cone rule in its Description (the rule may be null), then
	 * an attribute set instance with that width and a length of 90.
	 */
	private int instance(int set, String width, String rule) {
		int value = insert("M_AttributeValue", "M_Attribute_ID", WIDTH, "Value", width, "Name", width, "Description", rule);
		int instance = insert("M_AttributeSetInstance", "M_AttributeSet_ID", set);
		insert("M_AttributeInstance", "M_AttributeSetInstance_ID", instance, "M_Attribute_ID", WIDTH,
				"M_AttributeValue_ID", value, "Value", width);
		insert("M_AttributeInstance", "M_AttributeSetInstance_ID", instance, "M_Attribute_ID", LENGTH, "Value", "90");
		return instance;
	}

	/** A tape 48 wide and 90 long whose width rule asks for two CON076 and one CON040 per unit. */
	private void masters() {
		fixed("M_Product_Category", 1000696, "Value", "CINTAS", "Name", "Cintas");
		fixed("M_Product_Category", 1000670, "Value", "TINTAS", "Name", "Tintas");
		fixed("M_Product_Category", 1000666, "Value", "CAJAS", "Name", "Cajas");
		fixed("M_Attribute", WIDTH, "Name", "Ancho", "AttributeValueType", "L", "IsInstanceAttribute", "Y");
		fixed("M_Attribute", LENGTH, "Name", "Largo", "AttributeValueType", "N", "IsInstanceAttribute", "Y");
		int set = insert("M_AttributeSet", "Name", "Cinta", "IsInstanceAttribute", true);
		asi = instance(set, "48", "CON076x2, CON040x1");
		tape = product("CIN-48", 1000696, set);
		cone76 = cone("CON076");
		cone40 = cone("CON040");
		cone30 = cone("CON030");
		print = product("CIN-48-OC", 0, 0);
		// Ink is a service product in the ink category, and no cost is recorded for it.
		ink = insert("M_Product", "Value", "TINTA-AZUL", "Name", "Tinta azul", "M_Product_Category_ID", 1000670,
				"C_UOM_ID", unit, "ProductType", "S");
		box = product("CAJA-C", 1000666, 0);
		// This order line product is separate from the tape, and the last test uses it as the
		// parent of its recipe.
		ordered = insert("M_Product", "Value", "CIN-48-NV", "Name", "Cinta", "C_UOM_ID", unit);
	}

	@BeforeEach
	void tapeProduction() {
		if (tape == 0)
			masters();
		// Components start wrong on purpose: 3 of CON076 and 5 of CON030, zero ink and box, and no
		// CON040 or print line.
		orderLine = row("C_OrderLine", "M_Product_ID", ordered, "QtyOrdered", BigDecimal.TEN);
		production = production(tape, BigDecimal.TEN, orderLine);
		line(production, 10, tape, BigDecimal.TEN, asi);
		line(production, 20, cone76, BigDecimal.valueOf(-3), 0);
		line(production, 30, cone30, BigDecimal.valueOf(-5), 0);
		line(production, 40, ink, BigDecimal.ZERO, 0);
		line(production, 50, box, BigDecimal.ZERO, 0);

		// Ink and CON030 get no cost.
		cost(cone76, 100);
		cost(cone40, 50);
		cost(print, 10);
		cost(box, 500);
	}

	@Test
	void previewChangesNothingAndApplyingSetsTheConesOfTheWidthAndTheMaterialsOfTheTape() {
		// The last argument true asks for a preview: the summary counts are computed, but no line
		// changes.
		String preview = ProductionMaterialAdjuster.apply(Env.getCtx(), production.get_ID(), trxName, "Cambiar Cono",
				WIDTH, Env.ZERO, true);
		assertTrue(preview.contains("Materiales calculados: 4.") && preview.contains("Ajustes aplicados: 5."), preview);
		assertEquals(-3, qty(production.get_ID(), cone76).intValue());
		assertEquals(-5, qty(production.get_ID(), cone30).intValue());
		assertNull(qty(production.get_ID(), print));

		String summary = ProductionMaterialAdjuster.apply(Env.getCtx(), production.get_ID(), trxName, "Cambiar Cono",
				WIDTH, Env.ZERO, false);
		// Applying reports the same summary the preview did.
		assertEquals(preview, summary);
		// 10 units × 2 CON076 = 20 and 10 × 1 CON040 = 10, negative as consumption; CON030 is not
		// in the rule, so its line goes.
		assertEquals(0, qty(production.get_ID(), cone76).compareTo(BigDecimal.valueOf(-20)));
		assertEquals(0, qty(production.get_ID(), cone40).compareTo(BigDecimal.valueOf(-10)));
		assertNull(qty(production.get_ID(), cone30));
		// The expected print quantity is in proportion to the width: 43.2 for 48 here and 64.8 for
		// 72 in the next test, 0.9 per unit of width in both.
		assertEquals(0, qty(production.get_ID(), print).compareTo(new BigDecimal("-43.2")));
		assertEquals(0, qty(production.get_ID(), ink).compareTo(new BigDecimal("-0.086")));
		assertEquals(0, qty(production.get_ID(), box).compareTo(BigDecimal.ONE.negate()));
		// (20 × 100 + 10 × 50 + 43.2 × 10 + 1 × 500) / 10 units
		assertEquals(0, DB.getSQLValueBDEx(trxName, "SELECT CurrentCostPrice FROM C_OrderLine WHERE C_OrderLine_ID=?",
				orderLine).compareTo(new BigDecimal("343.2")));
	}

	@Test
	void aWidthWithoutConeRuleLeavesTheConesAsTheyAre() {
		// A second instance in the same attribute set, 72 wide, with no cone rule in the width
		// value's description.
		int narrow = instance(new org.compiere.model.MAttributeSetInstance(Env.getCtx(), asi, null).getM_AttributeSet_ID(),
				"72", null);
		// Only the end product line gets the new instance, so the width read for the cones becomes
		// 72.
		DB.executeUpdateEx("UPDATE M_ProductionLine SET M_AttributeSetInstance_ID=? WHERE M_Production_ID=? AND IsEndProduct='Y'",
				new Object[] { narrow, production.get_ID() }, trxName);
		String summary = ProductionMaterialAdjuster.apply(Env.getCtx(), production.get_ID(), trxName, "Cambiar Cono", WIDTH,
				Env.ZERO, false);
		assertTrue(summary.startsWith("Ajuste de materiales con errores:\nError en conos: El ancho 72 no tiene regla de conos"),
				summary);
		assertEquals(-3, qty(production.get_ID(), cone76).intValue());
		assertEquals(-5, qty(production.get_ID(), cone30).intValue());
		assertNull(qty(production.get_ID(), cone40));
		// The cone error does not stop the rest: the print line is still recalculated for width
		// 72.
		assertEquals(0, qty(production.get_ID(), print).compareTo(new BigDecimal("-64.8")));
	}

	@Test
	void anOrderLineWithoutProductionIsEstimatedFromTheRecipeOfItsProduct() {
		int recipe = bom(ordered, 0, cone76, BigDecimal.valueOf(2), box, new BigDecimal("0.1"), print, BigDecimal.ZERO);
		recipeLine(recipe, print, "IsQtyPercentage", "Y", "QtyBatch", 50);
		// A single unit ordered and no production linked, so the estimator falls back to the
		// product's recipe.
		MOrderLine line = new MOrderLine(Env.getCtx(), row("C_OrderLine", "M_Product_ID", ordered, "QtyOrdered",
				BigDecimal.ONE), trxName);
		ProductionCostEstimator.updateOrderLine(line);
		// 2 × 100 + 0.1 × 500 + 50 % × 10
		assertEquals(0, new BigDecimal("255").compareTo(DB.getSQLValueBDEx(trxName,
				"SELECT CurrentCostPrice FROM C_OrderLine WHERE C_OrderLine_ID=?", line.get_ID())));
	}
}
