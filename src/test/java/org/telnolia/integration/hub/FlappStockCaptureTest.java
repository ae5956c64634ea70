/*
 * Checks that stock movements are captured as queued events only for warehouses registered in
 * AJ_FlappStockConfig. The test builds two warehouses with one locator each, registers one of
 * them, records three customer-shipment transactions for one product and then reads
 * AJ_FlappStockEvent.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.MTransaction;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;

class FlappStockCaptureTest extends HubTestBase {

	/**
	 * Creates a warehouse and one locator in it under ORG, both keyed by the given value, and
	 * returns the locator id.
	 */
	private static int locator(String value) {
		int warehouse = insert("M_Warehouse", "Value", value, "Name", value, "AD_Org_ID", ORG);
		return insert("M_Locator", "M_Warehouse_ID", warehouse, "Value", value, "X", "0", "Y", "0", "Z", "0", "AD_Org_ID", ORG);
	}

	private static int move(int locator, int product, String quantity) {
		// A customer shipment is the movement type the captured event must carry as 'C-'. The
		// attribute set instance is 0 and the movement date is now.
		MTransaction movement = new MTransaction(Env.getCtx(), ORG, MTransaction.MOVEMENTTYPE_CustomerShipment, locator, product,
				0, new BigDecimal(quantity), new Timestamp(System.currentTimeMillis()), null);
		movement.saveEx();
		return movement.get_ID();
	}

	@Test
	void aStockMovementInAWarehouseFlappFollowsIsQueuedAndOthersAreNot() {
		int followed = locator("FLAPP-SCL"), own = locator("PROPIA");
		// The configuration names the warehouse that holds the followed locator, looked up through
		// M_Locator, not the locator itself.
		insert("AJ_FlappStockConfig", "M_Warehouse_ID", DB.getSQLValue(null,
				"SELECT M_Warehouse_ID FROM M_Locator WHERE M_Locator_ID=?", followed));
		int product = insert("M_Product", "Value", "FLAPP-CAJA", "Name", "Caja", "ProductType", "I", "IsStocked", true);

		int shipped = move(followed, product, "-3");
		move(followed, product, "0");
		move(own, product, "-2");

		// Of three movements, the zero-quantity one and the one in the unregistered warehouse add
		// no event, so the product has exactly one: the -3 shipment.
		assertEquals(1, DB.getSQLValue(null, "SELECT count(*) FROM AJ_FlappStockEvent WHERE M_Product_ID=?", product));
		assertEquals(-3, DB.getSQLValue(null, "SELECT MovementQty FROM AJ_FlappStockEvent WHERE M_Transaction_ID=? "
				+ "AND M_Locator_ID=? AND MovementType='C-'", shipped, followed));
	}
}
