/*
 * Checks that sales reservations are rebuilt from order lines. A completed order's line reserves
 * what is ordered but not yet delivered, a draft order's line reserves nothing, and storage
 * reservations follow the lines. Releasing a line first raises storage to the lines' total when
 * storage holds less. The first test creates a client of its own, since reconciliation takes every
 * order of the client; the second stays in the test client and calls the single-line service
 * instead.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class SalesReservationReconciliationTest extends HostTestBase {
	/**
	 * Set by masters and read by every helper, so masters must run first in each test.
	 */
	private int org, warehouse, locator, salesType, customer;

	/** Masters of the test client, or of a client of its own for a reconciliation, which takes every order of the client. */
	private void masters(String code, boolean ownClient) {
		// Starts at the test org; ownClient replaces it with the new client's org.
		org = ORG;
		if (ownClient)
			ownClient(code);
		warehouse = insert("M_Warehouse", "AD_Org_ID", org, "Value", code, "Name", "Bodega " + code);
		locator = insert("M_Locator", "AD_Org_ID", org, "M_Warehouse_ID", warehouse, "Value", code + "-1", "IsDefault", true,
				"X", "1", "Y", "1", "Z", "1");
		salesType = insert("C_DocType", "Name", "Venta " + code, "DocBaseType", "SOO", "DocSubTypeSO", "SO", "IsSOTrx", true);
		customer = insert("C_BPartner", "Value", code, "Name", "Cliente " + code, "IsCustomer", true);
	}

	private void ownClient(String code) {
		// Ids come from the sequences and the rows are written with SQL; the context is then
		// switched so later inserts land in the new client and org.
		int client = DB.getSQLValue(null, "SELECT nextval('ad_client_seq')::int");
		DB.executeUpdateEx("INSERT INTO AD_Client (AD_Client_ID, Value, Name, AD_Language, IsMultiLingualDocument,"
				+ " IsUseBetaFunctions, AutoArchive, MMPolicy, IsPostImmediate, IsCostImmediate, IsServerEMail, IsUseASP,"
				+ " StoreAttachmentsOnFileSystem, StoreArchiveOnFileSystem) VALUES (?,?,?,'en_US','N','N','N','F','N','N','N','N',"
				+ "'N','N')", new Object[] { client, code, code }, null);
		DB.executeUpdateEx("INSERT INTO AD_ClientInfo (AD_Client_ID, IsDiscountLineAmt) VALUES (?, 'N')", new Object[] { client },
				null);
		org = DB.getSQLValue(null, "SELECT nextval('ad_org_seq')::int");
		DB.executeUpdateEx("INSERT INTO AD_Org (AD_Org_ID, AD_Client_ID, Value, Name, IsSummary) VALUES (?,?,?,?,'N')",
				new Object[] { org, client, code, code }, null);
		Env.setContext(Env.getCtx(), "#AD_Client_ID", client);
		Env.setContext(Env.getCtx(), "#AD_Org_ID", org);
	}

	private int product(String value) {
		return insert("M_Product", "Value", value, "Name", value, "IsStocked", true, "ProductType", "I");
	}

	private int order(String status) {
		return insert("C_Order", "AD_Org_ID", org, "C_DocType_ID", salesType, "C_DocTypeTarget_ID", salesType,
				"C_BPartner_ID", customer, "IsSOTrx", true, "DocStatus", status, "DocAction", "CL", "M_Warehouse_ID", warehouse);
	}

	/**
	 * The line's reservation is inserted as given, so a test can start it wrong and see it
	 * corrected.
	 */
	private int line(int order, int product, int ordered, int delivered, int reserved) {
		return insert("C_OrderLine", "AD_Org_ID", org, "C_Order_ID", order, "M_Product_ID", product, "M_Warehouse_ID",
				warehouse, "QtyOrdered", BigDecimal.valueOf(ordered), "QtyDelivered", BigDecimal.valueOf(delivered),
				"QtyReserved", BigDecimal.valueOf(reserved));
	}

	private void storage(int product, int reserved) {
		// Attribute set instance 0 with nothing on hand or ordered, so only the reservation
		// matters.
		insert("M_Storage", "AD_Org_ID", org, "M_Locator_ID", locator, "M_Product_ID", product, "M_AttributeSetInstance_ID", 0,
				"QtyOnHand", BigDecimal.ZERO, "QtyReserved", BigDecimal.valueOf(reserved), "QtyOrdered", BigDecimal.ZERO);
	}

	private BigDecimal reserved(String table, String key, int id) {
		// Sums every row matching the key, so for M_Storage it totals a product across its rows.
		return DB.getSQLValueBD(null, "SELECT SUM(QtyReserved) FROM " + table + " WHERE " + key + "=?", id);
	}

	private int reconcile() {
		Trx trx = Trx.get(Trx.createTrxName("Reservation"), true);
		try {
			int count = SalesReservationReconciliation.reconcile(Env.getCtx(), trx.getTrxName());
			// commit() reports failure by returning false, hence the assertion.
			assertTrue(trx.commit());
			return count;
		} finally {
			trx.close();
		}
	}

	@Test
	void openOrderLinesReserveWhatIsLeftToDeliverInStorageAndADraftOrderReleasesItsReservation() {
		masters("SRR", true);
		int tape = product("SRR-CINTA"), glue = product("SRR-COLA"), box = product("SRR-CAJA");
		int open = order("CO");
		// 10 ordered less 4 delivered leaves 6 to deliver, the reservation expected.
		int partial = line(open, tape, 10, 4, 0);
		int whole = line(open, glue, 5, 0, 0);
		// Fully delivered, so nothing stays reserved.
		int done = line(open, box, 2, 2, 0);
		// The draft order's line starts with 3 reserved, matched by storage; it must drop to 0
		// while storage for this product goes from 3 to 6.
		int stale = line(order("DR"), tape, 3, 0, 3);
		storage(tape, 3);

		// The run reports 2, and a second run reports 0 because nothing is left to correct.
		assertEquals(2, reconcile());

		assertEquals(0, reserved("C_OrderLine", "C_OrderLine_ID", partial).compareTo(BigDecimal.valueOf(6)));
		assertEquals(0, reserved("C_OrderLine", "C_OrderLine_ID", whole).compareTo(BigDecimal.valueOf(5)));
		assertEquals(0, reserved("C_OrderLine", "C_OrderLine_ID", done).signum());
		assertEquals(0, reserved("C_OrderLine", "C_OrderLine_ID", stale).signum());
		assertEquals(0, reserved("M_Storage", "M_Product_ID", tape).compareTo(BigDecimal.valueOf(6)));
		assertEquals(0, reserved("M_Storage", "M_Product_ID", glue).compareTo(BigDecimal.valueOf(5)));
		assertEquals(0, reconcile());
	}

	@Test
	void aReleaseLargerThanTheStorageReservationFirstRebuildsStorageFromTheSalesLines() {
		masters("SRR-R", false);
		int paper = product("SRR-PAPEL");
		// Two completed lines reserve 5 and 3, 8 in all, while storage is set to only 2.
		int closing = line(order("CO"), paper, 5, 0, 5);
		line(order("CO"), paper, 3, 0, 3);
		storage(paper, 2);

		Trx trx = Trx.get(Trx.createTrxName("Reservation"), true);
		try {
			// Setting the closing line to zero releases its 5, more than the 2 storage holds.
			SalesReservationService.setReserved(new MOrderLine(Env.getCtx(), closing, trx.getTrxName()), BigDecimal.ZERO);
			assertTrue(trx.commit());
		} finally {
			trx.close();
		}

		// Storage held 2 where the two lines reserve 8: it is rebuilt to 8 before the 5 are released.
		assertEquals(0, reserved("M_Storage", "M_Product_ID", paper).compareTo(BigDecimal.valueOf(3)));
	}
}
