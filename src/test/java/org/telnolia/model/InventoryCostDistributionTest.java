/*
 * Preparing an internal use whose header names a target product writes one AJ_InvCostDist row for
 * each consumed line. Each row charges that line's cost to the target product. The cost comes from
 * the product's current cost or from its average after the last receipt. A consumed product with
 * no cost stops preparation. Completion is refused when the target product is not costed by
 * average invoice. A line that consumes the target product itself is refused when the document is
 * prepared again. All database work runs in the test base's trxName.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInventory;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;

class InventoryCostDistributionTest extends CostingTestBase {

	@Test
	void preparingAnInternalUseWithATargetProductChargesEachConsumedLineToIt() {
		int kit = product("KIT-REGALO", 0, 0);
		int box = product("CAJA-REGALO", 0, 0), ribbon = product("CINTA-REGALO", 0, 0);
		// The box costs 2.5 and the ribbon costs 4, as current costs in the primary schema.
		cost(box, "2.5");
		cost(ribbon, "4");
		MInventory inventory = inventory(docType("Uso interno de armado", "MMI"), "M_Product_ID", kit);
		internalUse(inventory, box, BigDecimal.valueOf(4));
		internalUse(inventory, ribbon, BigDecimal.valueOf(2));

		// "PR" is the prepare action, which is when the distribution rows are written.
		assertTrue(inventory.processIt("PR"), inventory.getProcessMsg());

		// Each row reads target:amount:qty:consumed product, in line order. Box: 4 × 2.5 = 10.00.
		// Ribbon: 2 × 4 = 8.00. Qty is 0 in both rows.
		assertEquals(kit + ":10.00:0:" + box + "," + kit + ":8.00:0:" + ribbon, DB.getSQLValueString(trxName,
				"SELECT string_agg(d.M_Product_ID || ':' || round(d.Amt, 2) || ':' || d.Qty || ':' || l.M_Product_ID, ','"
				+ " ORDER BY l.Line) FROM AJ_InvCostDist d JOIN M_InventoryLine l ON l.M_InventoryLine_ID=d.M_InventoryLine_ID"
				+ " WHERE d.M_Inventory_ID=?", inventory.get_ID()));

		// Completing needs the target product to be costed by average invoice, which the test ledger is not.
		withSetting("EKModelValidInventory.ValidInvStock", "N", () -> {
			AdempiereException average = assertThrows(AdempiereException.class, () -> inventory.processIt("CO"));
			assertTrue(average.getMessage().contains("El producto no tiene un tipo de costo activo de promedio de facturas"),
					average.getMessage());
		});

		// Consuming the target product itself is refused when the document is prepared again.
		internalUse(inventory, kit, BigDecimal.ONE);
		MInventory reopened = new MInventory(inventory.getCtx(), inventory.get_ID(), trxName);
		AdempiereException refused = assertThrows(AdempiereException.class, () -> reopened.processIt("PR"));
		assertTrue(refused.getMessage().contains("El producto destino no puede ser igual al producto consumido en la linea 30"),
				refused.getMessage());
	}

	@Test
	void aConsumedLineIsChargedAtTheAverageCostAfterItsLastReceipt() {
		int kit = product("KIT-PROMEDIO", 0, 0), cord = product("CORDON-PROMEDIO", 0, 0);
		// Two receipts of 10 units, at 35 and 45, average to (350 + 450) / 20 = 40, so consuming 3
		// is charged 3 × 40 = 120.00.
		receipt(DAY, cord, 10, "35");
		receipt(DAY, cord, 10, "45");
		MInventory inventory = inventory(docType("Uso interno de armado promedio", "MMI"), "M_Product_ID", kit);
		internalUse(inventory, cord, BigDecimal.valueOf(3));

		assertTrue(inventory.processIt("PR"), inventory.getProcessMsg());

		assertEquals("120.00", DB.getSQLValueString(trxName, "SELECT round(Amt, 2) FROM AJ_InvCostDist WHERE M_Inventory_ID=?",
				inventory.get_ID()));
	}

	@Test
	void aConsumedProductWithoutCostStopsThePreparation() {
		int kit = product("KIT-SIN-COSTO", 0, 0), bag = product("BOLSA-SIN-COSTO", 0, 0);
		MInventory inventory = inventory(docType("Uso interno de bolsas", "MMI"), "M_Product_ID", kit);
		internalUse(inventory, bag, BigDecimal.ONE);
		AdempiereException refused = assertThrows(AdempiereException.class, () -> inventory.processIt("PR"));
		assertTrue(refused.getMessage().contains("No existe costo actual para el producto de la linea 10"), refused.getMessage());
	}

	/** The product's current cost in the client's primary schema, cost type and material element. */
	private void cost(int product, String price) {
		// One row is inserted at organization 0 with no set instance, for the schema in
		// C_AcctSchema1_ID and its cost type. The lowest-id material element (type 'M') is used,
		// and the row is written in the test's transaction.
		DB.executeUpdateEx("INSERT INTO M_Cost (AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy, Updated, UpdatedBy,"
				+ " M_Product_ID, C_AcctSchema_ID, M_CostType_ID, M_CostElement_ID, M_AttributeSetInstance_ID,"
				+ " CurrentCostPrice, CurrentCostPriceLL, CurrentQty, CumulatedAmt, CumulatedQty)"
				+ " SELECT ?, 0, 'Y', now(), 100, now(), 100, ?, a.C_AcctSchema_ID, a.M_CostType_ID, e.M_CostElement_ID, 0,"
				+ " ?, 0, 0, 0, 0 FROM AD_ClientInfo ci JOIN C_AcctSchema a ON a.C_AcctSchema_ID=ci.C_AcctSchema1_ID"
				+ " JOIN M_CostElement e ON e.AD_Client_ID=ci.AD_Client_ID AND e.CostElementType='M'"
				+ " WHERE ci.AD_Client_ID=? ORDER BY e.M_CostElement_ID LIMIT 1",
				new Object[] { CLIENT, product, new BigDecimal(price), CLIENT }, trxName);
	}
}
