package org.telnolia.integration.flapp;

import org.compiere.model.MTransaction;
import org.compiere.util.DB;

/** Queues the stock movements of the warehouses whose stock Flapp follows (AJ_FlappStockConfig). */
final class FlappStockCapture {

	private FlappStockCapture() {
	}

	/**
	 * Adds one event with the product, warehouse, locator, movement type and quantity of the
	 * transaction, in the movement's own database transaction, when an active configuration follows its
	 * warehouse.
	 */
	static void enqueue(final MTransaction movement) {
		final String trx = movement.get_TrxName();
		final int warehouse = DB.getSQLValueEx(trx, "SELECT M_Warehouse_ID FROM adempiere.M_Locator WHERE M_Locator_ID=?",
				movement.getM_Locator_ID());
		final int config = DB.getSQLValueEx(trx, "SELECT MIN(AJ_FlappStockConfig_ID) FROM adempiere.AJ_FlappStockConfig "
				+ "WHERE AD_Client_ID=? AND M_Warehouse_ID=? AND IsActive='Y'", movement.getAD_Client_ID(), warehouse);
		if (config <= 0)
			return;
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_FlappStockEvent (AJ_FlappStockEvent_ID,AD_Client_ID,AD_Org_ID,"
				+ "CreatedBy,UpdatedBy,AJ_FlappStockConfig_ID,M_Transaction_ID,M_Product_ID,M_Warehouse_ID,M_Locator_ID,"
				+ "MovementType,MovementQty) VALUES (?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT (M_Transaction_ID) DO NOTHING",
				new Object[] { DB.getNextID(movement.getAD_Client_ID(), "AJ_FlappStockEvent", trx), movement.getAD_Client_ID(),
						movement.getAD_Org_ID(), movement.getCreatedBy(), movement.getUpdatedBy(), config,
						movement.getM_Transaction_ID(), movement.getM_Product_ID(), warehouse, movement.getM_Locator_ID(),
						movement.getMovementType(), movement.getMovementQty() }, trx);
	}
}
