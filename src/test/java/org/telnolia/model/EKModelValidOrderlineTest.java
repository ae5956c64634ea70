/*
 * Checks the rules applied when order lines are saved and orders are prepared or completed. A
 * product with an instance attribute set needs a set instance, both when a line is saved and when
 * the order is prepared. An exempt purchase document type gives its lines an exempt tax. The
 * commission follows the line's percentage and is recalculated only when an amount changes. Charge
 * lines count as delivered on completion, and a line tied to a completed production cannot change
 * its quantity. A sales line gets an estimated production cost from its BOM when the preference
 * allows it, with the organization's preference taking precedence over the client's.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MTax;
import org.compiere.process.DocAction;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;

class EKModelValidOrderlineTest extends DocumentTestBase {

	@Test
	void instanceAttributeProductsNeedTheirSetInstanceAndExemptPurchasesGetTheExemptTax() {
		int partner = partner("OLV-1");
		// This attribute set is marked as an instance attribute, which is what makes a set
		// instance required on the lines.
		int set = insert("M_AttributeSet", "Name", "Lote OLV", "IsInstanceAttribute", true);
		// Not stocked: the host checks the stock of a sales line's set instance.
		int product = product("OLV-P", BigDecimal.valueOf(700), "M_AttributeSet_ID", set, "IsStocked", false);
		int lot = insert("M_AttributeSetInstance", "M_AttributeSet_ID", set, "Description", "L-1");
		MOrder order = order(true, docType("Nota de venta", "SOO", true, "DocSubTypeSO", "SO"), partner);
		// A line that carries the set instance is saved without complaint.
		orderLine(order, product, 1, 700, "M_AttributeSetInstance_ID", lot);
		MOrderLine without = orderLine(order, product, 2, 700);
		without.setQty(BigDecimal.valueOf(3));
		// The line without an instance was saved by the helper. Changing its quantity and saving
		// it again is what the test expects to be refused.
		String refusal = assertThrows(AdempiereException.class, without::saveEx).getMessage();
		assertTrue(refusal.contains("El producto 'OLV-P' requiere un conjunto de atributos."), refusal);
		MOrder saved = new MOrder(Env.getCtx(), order.get_ID(), null);
		// Prepare runs on the reloaded order, which still has the stored line without an instance,
		// so it is refused with the same rule.
		refusal = assertThrows(AdempiereException.class, () -> saved.processIt(DocAction.ACTION_Prepare)).getMessage();
		assertTrue(refusal.contains("requiere un conjunto de atributos"), refusal);

		MOrder purchase = order(false, docType("Orden de compra exenta", "POO", false, "IsTaxExempt", true), partner);
		MOrderLine exemptLine = orderLine(purchase, product("OLV-C", BigDecimal.valueOf(100)), 1, 100);
		// No tax is given on the line. The tax it ends up with is exempt because the document type
		// is marked IsTaxExempt.
		assertTrue(MTax.get(Env.getCtx(), exemptLine.getC_Tax_ID()).isTaxExempt());
	}

	@Test
	void theCommissionFollowsThePercentageAndTheAmountsThatChangeIt() {
		MOrder order = order(true, docType("Nota de venta", "SOO", true), partner("OLV-2"));
		MOrderLine line = orderLine(order, product("OLV-S", BigDecimal.valueOf(1000), "IsStocked", false), 2, 1000);
		// A commission of 5% on 2 × 1000 gives 100.
		line.set_ValueOfColumn("aj_percentagefrom", BigDecimal.valueOf(5));
		line.saveEx();
		assertEquals(0, BigDecimal.valueOf(100).compareTo(commission(line)));

		// A commission agreed by hand stays while no amount of the line changes.
		update("C_OrderLine", line.get_ID(), "comision", BigDecimal.valueOf(80));
		// The line is reloaded, so the object holds the commission of 80 that was written by SQL.
		line = new MOrderLine(Env.getCtx(), line.get_ID(), null);
		line.setDescription("Entrega en bodega");
		// Changing only the description leaves every amount as it was, so the commission of 80 set
		// by hand stays.
		line.saveEx();
		assertEquals(0, BigDecimal.valueOf(80).compareTo(commission(line)));
		// A quantity of 3 changes the amount, so the commission is recalculated to 3 × 1000 × 5% =
		// 150.
		line.setQty(BigDecimal.valueOf(3));
		line.saveEx();
		assertEquals(0, BigDecimal.valueOf(150).compareTo(commission(line)));
	}

	@Test
	void chargeLinesAreDeliveredOnCompletionAndTheLineOfACompletedProductionKeepsItsQuantity() {
		int charge = insert("C_Charge", "Name", "Diseño gráfico");
		MOrder order = order(true, docType("Nota de venta", "SOO", true, "DocSubTypeSO", "SO"), partner("OLV-3"));
		MOrderLine service = new MOrderLine(order);
		service.setC_Charge_ID(charge);
		service.setC_Tax_ID(affected);
		service.setQty(BigDecimal.valueOf(2));
		service.setPrice(BigDecimal.valueOf(5000));
		service.saveEx();
		MOrderLine produced = orderLine(order, product("OLV-M", BigDecimal.valueOf(900), "IsStocked", false), 4, 900);
		MOrder saved = new MOrder(Env.getCtx(), order.get_ID(), null);
		assertTrue(saved.processIt(DocAction.ACTION_Complete), saved.getProcessMsg());
		saved.saveEx();
		service = new MOrderLine(Env.getCtx(), service.get_ID(), null);
		// After completion, the charge line shows its 2 units as delivered and has nothing left
		// reserved.
		assertEquals(0, BigDecimal.valueOf(2).compareTo(service.getQtyDelivered()));
		assertEquals(0, service.getQtyReserved().signum());

		// A completed production row is inserted directly and points at the product line, which is
		// what makes the line refuse a change of quantity.
		insert("M_Production", "C_OrderLine_ID", produced.get_ID(), "DocumentNo", "PRD-OLV", "DocStatus", "CO",
				"M_Product_ID", produced.getM_Product_ID(), "ProductionQty", BigDecimal.valueOf(4));
		produced = new MOrderLine(Env.getCtx(), produced.get_ID(), null);
		// Raising the quantity from 4 to 5 is refused, and the message names production PRD-OLV.
		produced.setQty(BigDecimal.valueOf(5));
		String refusal = assertThrows(AdempiereException.class, produced::saveEx).getMessage();
		assertTrue(refusal.contains("existe la producción PRD-OLV completada"), refusal);
	}

	@Test
	void salesLinesGetTheEstimatedProductionCostWhenTheOrganizationOrElseTheClientAsksForIt() {
		int ink = product("OLV-TINTA", BigDecimal.valueOf(200));
		// This gives the ink a current cost of 200 in the test base's schema, cost type and cost
		// element, at organization 0 with no set instance.
		DB.executeUpdateEx("INSERT INTO M_Cost (AD_Client_ID, AD_Org_ID, IsActive, C_AcctSchema_ID, M_CostType_ID, M_CostElement_ID,"
				+ " M_Product_ID, M_AttributeSetInstance_ID, CurrentCostPrice) VALUES (?, 0, 'Y', ?, ?, ?, ?, 0, 200)",
				new Object[] { CLIENT, acctSchema, costType, costElement, ink }, null);
		int label = product("OLV-ETQ", BigDecimal.valueOf(1500), "IsStocked", false);
		// The label's default BOM uses 3 of the ink, so its estimated cost is 3 × 200 = 600.
		int recipe = insert("PP_Product_BOM", "M_Product_ID", label, "Value", "OLV-ETQ", "Name", "Etiqueta", "IsDefault", true);
		insert("PP_Product_BOMLine", "PP_Product_BOM_ID", recipe, "M_Product_ID", ink, "QtyBOM", BigDecimal.valueOf(3), "Line", 10);
		// The client-level preference (AD_Org_ID 0) says Y, and the organization's preference says
		// N.
		insert("AD_Preference", "AD_Org_ID", 0, "Attribute", "AJ_EstimateProductionCost", "Value", "Y");
		int organization = insert("AD_Preference", "AD_Org_ID", ORG, "Attribute", "AJ_EstimateProductionCost", "Value", "N");

		MOrder order = order(true, docType("Nota de venta", "SOO", true), partner("OLV-4"));
		// While the organization's N is active, the line gets no CurrentCostPrice.
		assertEquals(null, orderLine(order, label, 1, 1500).get_Value("CurrentCostPrice"));
		// Once the organization's preference is deactivated, the client's Y applies and the next
		// line gets 600.
		update("AD_Preference", organization, "IsActive", false);
		assertEquals(0, BigDecimal.valueOf(600).compareTo((BigDecimal) orderLine(order, label, 1, 1500).get_Value("CurrentCostPrice")));
	}

	/**
	 * The commission is read straight from the database, so the value checked is the stored one.
	 */
	private static BigDecimal commission(MOrderLine line) {
		return DB.getSQLValueBD(null, "SELECT comision FROM C_OrderLine WHERE C_OrderLine_ID=?", line.get_ID());
	}
}
