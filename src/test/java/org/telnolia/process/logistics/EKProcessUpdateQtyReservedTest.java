/*
 * Tests the process that recomputes QtyReserved on sales order lines. Each test first builds a
 * warehouse with a default locator, a sales order type and a customer through masters, then adds
 * order lines through line. It runs the process with no record and reads the lines back. One test
 * runs in the test client's context, and the other clears client, org and role to 0 so the run
 * takes its global form.
 */
package org.telnolia.process.logistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.compiere.process.ProcessInfo;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.process.ProcessTestBase;

class EKProcessUpdateQtyReservedTest extends ProcessTestBase {
	/**
	 * Set by masters and read by line, so masters must run before any line is made.
	 */
	private int warehouse, salesType, customer;

	private void masters(String code) {
		warehouse = insert("M_Warehouse", "AD_Org_ID", ORG, "Value", code, "Name", "Bodega " + code);
		insert("M_Locator", "AD_Org_ID", ORG, "M_Warehouse_ID", warehouse, "Value", code + "-1", "IsDefault", true,
				"X", "1", "Y", "1", "Z", "1");
		salesType = docType("Venta " + code, "SOO", true, "DocSubTypeSO", "SO");
		customer = partner(code);
	}

	/**
	 * Each line gets its own order in the given status, with the given ordered, delivered and
	 * reserved quantities.
	 */
	private int line(String status, int product, int ordered, int delivered, int reserved) {
		int order = insert("C_Order", "AD_Org_ID", ORG, "C_DocType_ID", salesType, "C_DocTypeTarget_ID", salesType,
				"C_BPartner_ID", customer, "IsSOTrx", true, "DocStatus", status, "DocAction", "CL", "M_Warehouse_ID", warehouse);
		return insert("C_OrderLine", "AD_Org_ID", ORG, "C_Order_ID", order, "M_Product_ID", product, "M_Warehouse_ID",
				warehouse, "QtyOrdered", BigDecimal.valueOf(ordered), "QtyDelivered", BigDecimal.valueOf(delivered),
				"QtyReserved", BigDecimal.valueOf(reserved));
	}

	@Test
	void reconcilesTheReservationsOfTheClientsSalesOrderLines() {
		masters("UQR");
		int open = line("CO", product("UQR-1"), 10, 4, 0);
		int drafted = line("DR", product("UQR-2"), 3, 0, 3);

		ProcessInfo info = runProcess("EKProcessUpdateQtyReserved");

		assertFalse(info.isError(), info.getSummary());
		assertTrue(info.getSummary().startsWith("Se actualiz"), info.getSummary());
		// The completed order's line, 10 ordered and 4 delivered, ends with 10 − 4 = 6 reserved;
		// the draft order's 3 drop to 0.
		assertEquals(0, amount("C_OrderLine", open, "QtyReserved").compareTo(BigDecimal.valueOf(6)));
		assertEquals(0, amount("C_OrderLine", drafted, "QtyReserved").signum());
	}

	@Test
	void fromSystemEveryClientThatMayRunItIsReconciledAndConfirmedOnItsOwn() {
		masters("UQR-S");
		int open = line("CO", product("UQR-S1"), 5, 0, 1);
		// Client, org and role 0 put the run in its global mode, whose summary counts confirmed
		// and failed clients.
		Env.setContext(Env.getCtx(), "#AD_Client_ID", 0);
		Env.setContext(Env.getCtx(), "#AD_Org_ID", 0);
		Env.setContext(Env.getCtx(), "#AD_Role_ID", 0);

		ProcessInfo info = runProcess("EKProcessUpdateQtyReserved");

		assertFalse(info.isError(), info.getSummary());
		assertTrue(info.getSummary().startsWith("Conciliación global. Compañías confirmadas: ")
				&& info.getSummary().contains("compañías fallidas: 0"), info.getSummary());
		assertTrue(info.getLogInfo().contains("Compañía ID " + CLIENT + ": confirmada"), info.getLogInfo());
		// With 5 ordered and none delivered, the reservation goes from 1 to 5.
		assertEquals(0, amount("C_OrderLine", open, "QtyReserved").compareTo(BigDecimal.valueOf(5)));
	}
}
