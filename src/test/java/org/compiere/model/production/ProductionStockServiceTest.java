/*
 * Tests for how production stock is picked, allocated and restricted. Production lines are saved
 * as data, then the test checks what ProductionStockService reports for them: picking needs,
 * bin-by-bin allocations, reasons a lot is refused, the lots a line can take, and the check that
 * stops a shipment from completing. Locators are committed through insert. Stock, productions and
 * movements go through row into the test's transaction, which is rolled back afterwards. bin must
 * run before allocation, because bin sets the warehouse field that allocation passes to the
 * service.
 */
package org.compiere.model.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInOut;
import org.compiere.model.MProduction;
import org.compiere.model.production.ProductionStockService.Need;
import org.compiere.model.production.ProductionStockService.Purpose;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProductionStockServiceTest extends ProductionTestBase {
	/**
	 * Set by bin to the warehouse of the base locator, and read by allocation as the warehouse to
	 * allocate in. It stays 0 until bin has run.
	 */
	private int warehouse;

	private int bin(String value) {
		// Each call looks the warehouse up again, so the field ends up the same whichever bin is
		// created last.
		warehouse = DB.getSQLValue(null, "SELECT M_Warehouse_ID FROM M_Locator WHERE M_Locator_ID=?", locator);
		// The new bin gets the bin's letter as its Value and X, and priority 50. It is committed,
		// not made in the test transaction.
		return insert("M_Locator", "M_Warehouse_ID", warehouse, "Value", value, "X", value, "Y", "1", "Z", "1",
				"PriorityNo", 50);
	}

	/**
	 * The on-hand row is saved in the test transaction. Lot 0 means stock with no attribute
	 * instance.
	 */
	private void stock(int product, int bin, int qty, int asi) {
		row("M_Storage", "M_Product_ID", product, "M_Locator_ID", bin, "M_AttributeSetInstance_ID", asi, "QtyOnHand",
				BigDecimal.valueOf(qty));
	}

	/** Bins and quantities of the allocation of the product's picking need, as "bin:qty ...". */
	private String allocation(List<Need> needs, int product, List<Integer> bins) {
		// Only the first need of the product is used. orElseThrow fails the test if pickingNeeds
		// returned none for it.
		Need need = needs.stream().filter(n -> n.productId == product).findFirst().orElseThrow();
		// The service gets the warehouse, two zero arguments and a fresh empty map. Each
		// allocation is then shown as a letter from its locator's place in bins. Index 0 gives A,
		// so a locator outside the list makes charAt throw instead of printing.
		return ProductionStockService.allocate(Env.getCtx(), need, warehouse, 0, 0, new HashMap<>(), trxName).stream()
				.map(a -> "ABCD".charAt(bins.indexOf(a.locatorId)) + ":" + a.quantity.intValue())
				.collect(Collectors.joining(" "));
	}

	@Test
	void thePickingNeedsOfAProductionAreAllocatedAcrossBinsFromReleasedLotsSkippingALotHeldInQuality() {
		List<Integer> bins = List.of(bin("A"), bin("B"), bin("C"), bin("D"));
		int flour = product("HARINA", 0, 0), bread = product("PAN", 0, 0);
		// Both lots have attribute set 0. Their status lives only in the AJ_ProductionLot rows
		// below: RL for the released lot, QC for the held one.
		int released = insert("M_AttributeSetInstance", "M_AttributeSet_ID", 0, "Lot", "H-1");
		int held = insert("M_AttributeSetInstance", "M_AttributeSet_ID", 0, "Lot", "H-2");
		row("AJ_ProductionLot", "AJ_Flow_ID", 0, "M_Product_ID", flour, "M_AttributeSetInstance_ID", released,
				"LotKind", "M", "Status", "RL");
		row("AJ_ProductionLot", "AJ_Flow_ID", 0, "M_Product_ID", flour, "M_AttributeSetInstance_ID", held, "LotKind", "M",
				"Status", "QC");
		// Released stock totals 8 in A, 3 in B and 5 in D, so 16 units. The 50 units in C belong
		// to the held lot.
		stock(flour, bins.get(0), 8, released);
		stock(flour, bins.get(1), 3, released);
		stock(flour, bins.get(2), 50, held);
		stock(flour, bins.get(3), 5, released);
		MProduction production = production(bread, BigDecimal.TEN, 0);
		production.setPP_Product_BOM_ID(bom(bread, 0, flour, BigDecimal.ONE));
		production.saveEx();
		line(production, 10, bread, BigDecimal.TEN, 0);
		// The component line is negative, meaning consumption, and the bread line is positive.
		// Only the flour line is expected to become a need.
		int flourLine = line(production, 20, flour, BigDecimal.valueOf(-12), 0);

		List<Need> needs = ProductionStockService.pickingNeeds(Env.getCtx(), List.of(production.get_ID()), trxName);
		assertEquals(1, needs.size());
		assertEquals(12, needs.get(0).quantity.intValue());
		// 12 are taken in bin order: all 8 from A, all 3 from B, skipping C's held lot, then 12 −
		// 8 − 3 = 1 from D.
		assertEquals("A:8 B:3 D:1", allocation(needs, flour, bins));
		// The same lot service answers three questions: why a lot is refused for a purpose (the
		// held lot for production, the released lot for a shipment), and what to do when lot 0 is
		// given for production.
		assertEquals("Lote retenido en control de calidad.",
				ProductionStockService.reason(Env.getCtx(), flour, held, Purpose.PRODUCTION, trxName));
		assertEquals("La mezcla liberada sólo puede consumirse en producción.",
				ProductionStockService.reason(Env.getCtx(), flour, released, Purpose.SHIPMENT, trxName));
		assertEquals("Seleccione una instancia de lote explícita para respetar su liberación y trazabilidad.",
				ProductionStockService.reason(Env.getCtx(), flour, 0, Purpose.PRODUCTION, trxName));

		// After a first picking of 5 from the line's bin, the rest still goes from that bin to the production's.
		DB.executeUpdateEx("UPDATE M_ProductionLine SET M_Locator_ID=? WHERE M_ProductionLine_ID=?",
				new Object[] { bins.get(3), flourLine }, trxName);
		// A completed movement moves 5 flour from D to the production's locator. The allocation
		// row ties it to this production and its flour line with kind M; that link is what
		// pickingNeeds deducts.
		int picking = row("M_MovementLine", "M_Movement_ID", row("M_Movement", "DocStatus", "CO"), "M_Product_ID", flour,
				"M_Locator_ID", bins.get(3), "M_LocatorTo_ID", locator, "MovementQty", BigDecimal.valueOf(5));
		row("AJ_ProductionMoveAllocation", "M_MovementLine_ID", picking, "M_Production_ID", production.get_ID(),
				"SourceLine_ID", flourLine, "MovementKind", "M", "Qty", BigDecimal.valueOf(5));
		Need rest = ProductionStockService.pickingNeeds(Env.getCtx(), List.of(production.get_ID()), trxName).get(0);
		// The remaining need is 12 − 5 = 7. Its source is the line's bin D and its target is the
		// base locator, packed into one string so a single assertion checks all three.
		assertEquals("7 " + bins.get(3) + ">" + locator, rest.quantity.intValue() + " " + rest.sourceLocatorId + ">"
				+ rest.productionLocatorId);
	}

	@Test
	void aProductWhoseCategoryEmptiesLocationsTakesFirstFromTheBinsThatHoldTheLeast() {
		List<Integer> bins = List.of(bin("A"), bin("B"), bin("C"));
		// The category's MMPolicy V is what switches allocation to emptying bins. Only the
		// category differs from the flour test.
		int sugar = product("AZUCAR", insert("M_Product_Category", "Value", "VACIAR", "Name", "Vaciar ubicaciones",
				"MMPolicy", "V", "PlannedMargin", BigDecimal.ZERO), 0);
		int cake = product("TORTA", 0, 0);
		stock(sugar, bins.get(0), 8, 0);
		stock(sugar, bins.get(1), 3, 0);
		stock(sugar, bins.get(2), 5, 0);
		MProduction production = production(cake, BigDecimal.ONE, 0);
		production.setPP_Product_BOM_ID(bom(cake, 0, sugar, BigDecimal.valueOf(12)));
		production.saveEx();
		line(production, 10, cake, BigDecimal.ONE, 0);
		line(production, 20, sugar, BigDecimal.valueOf(-12), 0);

		List<Need> needs = ProductionStockService.pickingNeeds(Env.getCtx(), List.of(production.get_ID()), trxName);
		// Bins are drained from the smallest stock up: B with 3, then C with 5, which covers 8.
		// The remaining 12 − 8 = 4 comes from A's 8.
		assertEquals("B:3 C:5 A:4", allocation(needs, sugar, bins));
	}

	@Test
	void aConsumptionLineOffersTheLotsInStockAtItsBinAndTakesOnlyOneOfThem() {
		List<Integer> bins = List.of(bin("A"), bin("B"));
		int salt = product("SAL", 0, 0), brine = product("SALMUERA", 0, 0);
		int coarse = insert("M_AttributeSetInstance", "M_AttributeSet_ID", 0, "Lot", "SAL-G");
		int fine = insert("M_AttributeSetInstance", "M_AttributeSet_ID", 0, "Lot", "SAL-F");
		// Each lot sits in a different bin. Only the coarse lot is at the line's bin A.
		stock(salt, bins.get(0), 7, coarse);
		stock(salt, bins.get(1), 9, fine);
		MProduction production = production(brine, BigDecimal.ONE, 0);
		production.setPP_Product_BOM_ID(bom(brine, 0, salt, BigDecimal.ONE));
		production.saveEx();
		// The line has no lot (0) and is moved to bin A directly in SQL. Options are built from
		// stock at that bin.
		int line = line(production, 20, salt, BigDecimal.valueOf(-2), 0);
		DB.executeUpdateEx("UPDATE M_ProductionLine SET M_Locator_ID=? WHERE M_ProductionLine_ID=?",
				new Object[] { bins.get(0), line }, trxName);

		// Only A's coarse lot is offered, labelled with its lot and quantity on hand, 7. The fine
		// lot in B is left out.
		assertEquals("SAL-G (7)", ProductionStockService.productionAttributeOptions(Env.getCtx(), line, trxName).stream()
				.map(option -> option.getName()).collect(Collectors.joining(", ")));
		// The choice is stored in the line's AJ_AttributeSetInstance_ID, which the next query
		// reads back.
		ProductionStockService.selectProductionAttribute(Env.getCtx(), line, coarse, trxName);
		assertEquals(coarse, DB.getSQLValueEx(trxName, "SELECT AJ_AttributeSetInstance_ID FROM M_ProductionLine"
				+ " WHERE M_ProductionLine_ID=?", line));
		// Choosing the fine lot fails, because the line's bin A holds none of it.
		assertEquals("El conjunto de atributos ya no tiene stock disponible en la ubicación de la línea.",
				assertThrows(AdempiereException.class, () -> ProductionStockService.selectProductionAttribute(Env.getCtx(),
						line, fine, trxName)).getMessage());
	}

	@Test
	void aCustomerShipmentOfAFinishedLotStillInQualityIsNotCompleted() {
		MProduction production = stagedProduction("JABON-DESP");
		// The flow is re-read before each action, so the current Revision is passed each time.
		// Each action gets its own idempotency key, "desp-" plus the action name.
		for (String action : new String[] { "START", "MANUFACTURE" })
			ProductionWorkflowService.action(Env.getCtx(), production.get_ID(), action, new JSONObject(), "desp-" + action,
					ProductionData.id(ProductionWorkflowService.getFlow(Env.getCtx(), production.get_ID(), trxName),
							"Revision"), trxName);
		// This reads the lot that manufacturing recorded for the finished product, to put it on
		// the shipment line.
		int lot = DB.getSQLValueEx(trxName, "SELECT M_AttributeSetInstance_ID FROM AJ_ProductionLot WHERE M_Product_ID=?",
				production.getM_Product_ID());
		int customer = insert("C_BPartner", "Value", "CLIENTE-DESP", "Name", "Cliente despacho", "IsCustomer", true);
		// A draft customer shipment (MMS, C-) in the production's warehouse is created as a plain
		// row, so only processIt runs the document logic.
		int shipmentId = row("M_InOut", "C_BPartner_ID", customer, "IsSOTrx", true, "MovementType", "C-", "C_DocType_ID",
				insert("C_DocType", "Name", "Despacho", "PrintName", "Despacho", "DocBaseType", "MMS", "IsSOTrx", true),
				"M_Warehouse_ID", DB.getSQLValue(null, "SELECT M_Warehouse_ID FROM M_Locator WHERE M_Locator_ID=?", locator),
				"MovementDate", production.getMovementDate(), "DateAcct", production.getMovementDate(), "DocStatus", "DR",
				"DocAction", "CO", "DeliveryRule", "A", "DeliveryViaRule", "P", "FreightCostRule", "I", "PriorityRule", "5");
		// Three units of the held finished lot are shipped from the base locator.
		int line = row("M_InOutLine", "M_InOut_ID", shipmentId, "Line", 10, "M_Product_ID", production.getM_Product_ID(),
				"M_Locator_ID", locator, "M_AttributeSetInstance_ID", lot, "MovementQty", BigDecimal.valueOf(3), "QtyEntered",
				BigDecimal.valueOf(3), "C_UOM_ID", unit);
		MInOut shipment = new MInOut(Env.getCtx(), shipmentId, trxName);

		// Completing fails. The message is the lot reason, prefixed with the check's name and the
		// shipment line's ID.
		assertEquals("Control de lotes de producción, M_InOutLine_ID=" + line
				+ ": Lote retenido en control de calidad.", assertThrows(AdempiereException.class,
						() -> shipment.processIt("CO")).getMessage());
	}
}
