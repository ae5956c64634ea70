/*
 * Runs EKProcessAssignASIToInOutLines on a draft customer shipment and checks which attribute set
 * instance each line receives. Each test builds its own warehouse, locator, lot-tracked product
 * and shipment. Lots get stock only through a receipt transaction earlier on the shipment's day.
 * The tests cover picking the first lot that still has enough stock while skipping expired lots
 * and products without a set, crediting a return line's quantity to a lot, and refusing the whole
 * run, with no line changed, when any line cannot be covered.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.MInOut;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class EKProcessAssignASIToInOutLinesTest extends HostTestBase {
	private static final Timestamp DAY = Timestamp.valueOf("2024-06-10 15:00:00");

	/**
	 * Set by shipment and read by lot and line, so shipment must run first in each test.
	 */
	private int locator, product, shipment;

	/** A lot of the product with history at the locator: qty received on the morning of the shipment's day. */
	private int lot(String name, int qty, Timestamp guarantee) {
		int asi = insert("M_AttributeSetInstance", "M_AttributeSet_ID", DB.getSQLValue(null,
				"SELECT M_AttributeSet_ID FROM M_Product WHERE M_Product_ID=?", product), "Lot", name,
				"Description", name, "GuaranteeDate", guarantee);
		// The receipt is dated earlier on the shipment's day, so it counts as stock already on
		// hand at shipment time.
		insert("M_Transaction", "M_Product_ID", product, "M_Locator_ID", locator, "M_AttributeSetInstance_ID", asi,
				"MovementType", "V+", "MovementQty", BigDecimal.valueOf(qty), "MovementDate", Timestamp.valueOf("2024-06-10 08:00:00"));
		return asi;
	}

	/** An open customer shipment of the day, of an instance-attribute product at a locator of its own. */
	private void shipment(String name) {
		// A warehouse and locator of its own per test keep the stock of other tests' lots apart.
		int warehouse = insert("M_Warehouse", "Value", name, "Name", name, "Separator", "*");
		locator = insert("M_Locator", "M_Warehouse_ID", warehouse, "Value", name, "X", "0", "Y", "0", "Z", "0",
				"PriorityNo", 50, "IsDefault", true);
		int lots = insert("M_AttributeSet", "Name", "Lotes " + name, "IsInstanceAttribute", true, "IsLot", true,
				"IsGuaranteeDate", true);
		int uom = insert("C_UOM", "X12DE355", "EA", "UOMSymbol", "Un", "Name", "Unidad " + name, "StdPrecision", 0,
				"CostingPrecision", 0);
		product = insert("M_Product", "Value", name, "Name", "Producto " + name, "ProductType", "I", "IsStocked", true,
				"M_AttributeSet_ID", lots, "C_UOM_ID", uom);
		int type = insert("C_DocType", "Name", "Entrega " + name, "DocBaseType", "MMS", "GL_Category_ID", 0);
		shipment = insert("M_InOut", "DocumentNo", name, "C_DocType_ID", type, "MovementType", "C-", "IsSOTrx", true,
				"DocStatus", "DR", "MovementDate", DAY, "M_Warehouse_ID", warehouse);
	}

	private int line(int number, int productId, int qty) {
		// Each shipment line gets an order line of its own with the same quantity.
		int orderLine = insert("C_OrderLine", "M_Product_ID", productId, "QtyOrdered", BigDecimal.valueOf(qty));
		return insert("M_InOutLine", "M_InOut_ID", shipment, "Line", number, "M_Product_ID", productId,
				"M_Locator_ID", locator, "MovementQty", BigDecimal.valueOf(qty), "QtyEntered", BigDecimal.valueOf(qty),
				"C_OrderLine_ID", orderLine);
	}

	private static int asi(int line) {
		// COALESCE turns a missing instance into 0, the value the tests expect for unassigned
		// lines.
		return DB.getSQLValue(null, "SELECT COALESCE(M_AttributeSetInstance_ID,0) FROM M_InOutLine WHERE M_InOutLine_ID=?", line);
	}

	private ProcessInfo assign() {
		return runProcess("EKProcessAssignASIToInOutLines", MInOut.Table_ID, shipment);
	}

	@Test
	void givesEachLineTheFirstLotWithEnoughStockSkippingExpiredLotsAndProductsWithoutLots() {
		shipment("ASI-1");
		int plain = insert("M_Product", "Value", "ASI-1-S", "Name", "Sin lote", "ProductType", "I", "IsStocked", true);
		int large = lot("L-10", 10, null);
		int small = lot("L-6", 6, Timestamp.valueOf("2024-12-31 00:00:00"));
		lot("L-VENCIDO", 20, Timestamp.valueOf("2024-06-01 00:00:00"));
		int first = line(10, product, 7), second = line(20, product, 5), other = line(30, plain, 2);

		ProcessInfo info = assign();

		assertFalse(info.isError(), info.getSummary());
		assertEquals("Proceso finalizado. Líneas actualizadas=2, líneas con ASI previo=0, devoluciones acreditadas por "
				+ "ASI=0, líneas omitidas=1", info.getSummary());
		assertEquals(large, asi(first));
		assertEquals(small, asi(second));
		assertEquals(0, asi(other));
	}

	@Test
	void creditsAReturnToTheLotOfTheOutgoingLineItCompensates() {
		shipment("ASI-2");
		int lot = lot("L-5", 5, null);
		lot("L-2", 2, null);
		// L-5 alone cannot cover 8, but crediting the returned 3 to it makes 5 + 3 = 8, so both
		// lines get L-5 and L-2 stays unused.
		int back = line(10, product, -3), out = line(20, product, 8);

		ProcessInfo info = assign();

		assertFalse(info.isError(), info.getSummary());
		assertTrue(info.getSummary().endsWith("Líneas actualizadas=2, líneas con ASI previo=0, devoluciones acreditadas "
				+ "por ASI=1, líneas omitidas=0"), info.getSummary());
		assertEquals(lot, asi(back));
		assertEquals(lot, asi(out));
	}

	@Test
	void refusesALineThatNoLotCoversAndChangesNoLine() {
		shipment("ASI-3");
		lot("L-4", 4, null);
		lot("L-3", 3, null);
		int fits = line(10, product, 4), tooMuch = line(20, product, 5);

		ProcessInfo info = assign();

		assertTrue(info.isError() && info.getSummary().contains("No existe un ASI con stock histórico suficiente para "
				+ "asignar la línea.\nLínea: 20"), info.getSummary());
		assertEquals(0, asi(fits));
		assertEquals(0, asi(tooMuch));
	}
}
