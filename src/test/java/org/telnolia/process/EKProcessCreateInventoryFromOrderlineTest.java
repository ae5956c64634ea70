/*
 * Creates an internal-use inventory from a sales order line through
 * EKProcessCreateInventoryFromOrderline and checks its lines. The setup links a consumption charge
 * to the organization through a preference, gives a kit product a recipe of two components, and
 * builds a completed sales order with a project and subproject. The run must explode the recipe by
 * the ordered quantity and tie the inventory back to the order line. It must then refuse a second
 * consumption of the same line, and refuse a line whose kit has lost its recipe without linking
 * that line to any inventory.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;

class EKProcessCreateInventoryFromOrderlineTest extends ProcessTestBase {

	/** A sales price list whose version prices the product. */
	private static int priced(int product) {
		// The version is valid from a fixed early date, so any order date finds it, and prices the
		// kit at 10.
		int list = priceList(true);
		int version = insert("M_PriceList_Version", "M_PriceList_ID", list, "Name", "CIO",
				"ValidFrom", java.sql.Timestamp.valueOf("2000-01-01 00:00:00"));
		insert("M_ProductPrice", "M_PriceList_Version_ID", version, "M_Product_ID", product, "PriceList", BigDecimal.TEN,
				"PriceStd", BigDecimal.TEN, "PriceLimit", BigDecimal.TEN);
		return list;
	}

	@Test
	void consumesTheBillOfMaterialsOfTheOrderLineWithTheClientsChargeAndRefusesASecondConsumption() {
		int locator = locator("CIO-1");
		docType("Consumo", "MMI", false);
		// The charge is created at org 0; the preference at the test organization names it by its
		// id as text.
		int charge = insert("C_Charge", "AD_Org_ID", 0, "Name", "Consumo NV CIO", "ChargeAmt", BigDecimal.ZERO);
		// Every consumption line must carry this charge, and the paper check below filters on it.
		insert("AD_Preference", "AD_Org_ID", ORG, "Attribute", "AJ_OrderConsumptionCharge_ID", "Value", String.valueOf(charge));
		int kit = product("CIO-KIT"), paper = product("CIO-PAPEL"), ink = product("CIO-TINTA");
		// The kit's recipe is 2 paper and 0.5 ink per kit, each in its own product's unit.
		int bom = insert("PP_Product_BOM", "M_Product_ID", kit, "Value", "CIO-KIT", "Name", "Kit CIO", "BOMType", "A",
				"BOMUse", "M", "C_UOM_ID", DB.getSQLValue(null, "SELECT C_UOM_ID FROM M_Product WHERE M_Product_ID=?", kit));
		insert("PP_Product_BOMLine", "PP_Product_BOM_ID", bom, "Line", 10, "M_Product_ID", paper, "QtyBOM", BigDecimal.valueOf(2),
				"C_UOM_ID", DB.getSQLValue(null, "SELECT C_UOM_ID FROM M_Product WHERE M_Product_ID=?", paper));
		insert("PP_Product_BOMLine", "PP_Product_BOM_ID", bom, "Line", 20, "M_Product_ID", ink, "QtyBOM", new BigDecimal("0.5"),
				"C_UOM_ID", DB.getSQLValue(null, "SELECT C_UOM_ID FROM M_Product WHERE M_Product_ID=?", ink));
		// DocSubTypeSO SO gives the order below a sales-order document type.
		int salesType = docType("Nota de venta CIO", "SOO", true, "DocSubTypeSO", "SO");
		// consumption is refused without the project and subproject, which the order gives
		int project = insert("C_Project", "AD_Org_ID", ORG, "Value", "CIO-1", "Name", "Proyecto CIO", "C_Currency_ID", currency());
		int subproject = insert("C_ProjectLine", "AD_Org_ID", ORG, "C_Project_ID", project, "Line", 10);
		int order = insert("C_Order", "AD_Org_ID", ORG, "C_Project_ID", project, "C_ProjectLine_ID", subproject,
				"DocumentNo", "NV-CIO-1", "IsSOTrx", true, "C_DocType_ID", salesType,
				"C_DocTypeTarget_ID", salesType, "C_BPartner_ID", partner("CIO-1"), "M_Warehouse_ID", warehouse(locator),
				"DocStatus", "CO", "Processed", true, "C_Currency_ID", currency(), "M_PriceList_ID", priced(kit));
		// 2 packs of 2 kits: the recipe is of one kit
		int pack = insert("C_UOM", "X12DE355", "PK", "Name", "Paquete de 2", "UOMSymbol", "pq", "StdPrecision", 0);
		// QtyOrdered 4 is in kits while QtyEntered 2 is in packs; the recipe scales by the 4.
		int line = insert("C_OrderLine", "AD_Org_ID", ORG, "C_Order_ID", order, "Line", 10, "M_Product_ID", kit,
				"QtyEntered", BigDecimal.valueOf(2), "QtyOrdered", BigDecimal.valueOf(4), "M_Warehouse_ID", warehouse(locator),
				"C_Tax_ID", tax("IVA CIO", 19), "C_UOM_ID", pack);

		// The order line id is passed to the process as a BigDecimal parameter.
		ProcessInfo info = runProcess("EKProcessCreateInventoryFromOrderline", 0, 0, "C_OrderLine_ID", BigDecimal.valueOf(line));

		int inventory = DB.getSQLValue(null, "SELECT M_Inventory_ID FROM C_OrderLine WHERE C_OrderLine_ID=?", line);
		assertEquals("Se creo consumo: " + value("M_Inventory", inventory, "DocumentNo"), info.getSummary());
		assertEquals(line, DB.getSQLValue(null, "SELECT C_OrderLine_ID FROM M_Inventory WHERE M_Inventory_ID=?", inventory));
		assertEquals(subproject, DB.getSQLValue(null, "SELECT C_ProjectLine_ID FROM M_Inventory WHERE M_Inventory_ID=?", inventory));
		// 4 kits × 2 paper = 8, on the preference's charge and the warehouse's locator.
		assertEquals(0, DB.getSQLValueBD(null, "SELECT QtyInternalUse FROM M_InventoryLine WHERE M_Inventory_ID=? AND M_Product_ID=?"
				+ " AND C_Charge_ID=? AND M_Locator_ID=?", inventory, paper, charge, locator).compareTo(BigDecimal.valueOf(8)));
		// 4 kits × 0.5 ink = 2.
		assertEquals(0, DB.getSQLValueBD(null, "SELECT QtyInternalUse FROM M_InventoryLine WHERE M_Inventory_ID=? AND M_Product_ID=?",
				inventory, ink).compareTo(BigDecimal.valueOf(2)));
		// Only the two components get lines; the kit itself gets none.
		assertEquals(2, DB.getSQLValue(null, "SELECT COUNT(*) FROM M_InventoryLine WHERE M_Inventory_ID=?", inventory));

		// A second run on the same line must be refused, because the line already holds an
		// inventory.
		ProcessInfo again = runProcess("EKProcessCreateInventoryFromOrderline", 0, 0, "C_OrderLine_ID", BigDecimal.valueOf(line));
		assertTrue(again.isError() && again.getSummary().contains("Ya existe un consumo interno para esta linea."),
				again.getSummary());

		// Without its recipe the kit has nothing to consume, and a new line of it stays free for a later run.
		DB.executeUpdateEx("DELETE FROM PP_Product_BOM WHERE PP_Product_BOM_ID=?", new Object[] { bom }, null);
		// One pack of two gives QtyOrdered 2. With the recipe deleted, the run must end in error.
		int bare = insert("C_OrderLine", "AD_Org_ID", ORG, "C_Order_ID", order, "Line", 20, "M_Product_ID", kit,
				"QtyEntered", BigDecimal.ONE, "QtyOrdered", BigDecimal.valueOf(2), "C_Tax_ID", tax("IVA CIO", 19), "C_UOM_ID", pack);
		again = runProcess("EKProcessCreateInventoryFromOrderline", 0, 0, "C_OrderLine_ID", BigDecimal.valueOf(bare));
		assertTrue(again.isError() && again.getSummary().contains("no tiene una estructura de producción con componentes"),
				again.getSummary());
		// COALESCE maps a null link to 0, showing the failed run left the line without an
		// inventory.
		assertEquals(0, DB.getSQLValue(null, "SELECT COALESCE(M_Inventory_ID,0) FROM C_OrderLine WHERE C_OrderLine_ID=?", bare));
	}
}
