package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.adempiere.engine.CostEngineFactory;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MCostElement;
import org.compiere.model.MCostType;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MSysConfig;
import org.compiere.model.MTransaction;
import org.compiere.model.production.ProductionTestBase;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Inventory, movement and costing tests: the production test base (master data committed, documents
 * in the test's transaction), the warehouse of its locator, a charge and company switches that live
 * only for one test.
 */
public abstract class CostingTestBase extends ProductionTestBase {
	protected static final Timestamp DAY = Timestamp.valueOf(java.time.Year.now().atDay(10).atStartOfDay());

	protected static Timestamp day(int year, int dayOfYear) {
		return Timestamp.valueOf(java.time.LocalDate.ofYearDay(year, dayOfYear).atStartOfDay());
	}

	protected int warehouse() {
		return DB.getSQLValue(null, "SELECT M_Warehouse_ID FROM M_Locator WHERE M_Locator_ID=?", locator);
	}

	protected int docType(String name, String baseType) {
		return insert("C_DocType", "Name", name, "PrintName", name, "DocBaseType", baseType, "IsSOTrx", false,
				"DocNoSequence_ID", null);
	}

	/** A draft inventory of the document type in the test's transaction. */
	protected MInventory inventory(int docType, Object... columnsAndValues) {
		MInventory inventory = new MInventory(Env.getCtx(), 0, trxName);
		inventory.setM_Warehouse_ID(warehouse());
		inventory.setC_DocType_ID(docType);
		inventory.setMovementDate(DAY);
		for (int i = 0; i < columnsAndValues.length; i += 2)
			inventory.set_ValueOfColumn((String) columnsAndValues[i], columnsAndValues[i + 1]);
		inventory.saveEx();
		return inventory;
	}

	/** An internal-use line of the product, charged to a charge of the test client. */
	protected MInventoryLine internalUse(MInventory inventory, int product, BigDecimal qty) {
		MInventoryLine line = new MInventoryLine(Env.getCtx(), 0, trxName);
		line.setM_Inventory_ID(inventory.get_ID());
		line.setAD_Org_ID(inventory.getAD_Org_ID());
		line.setM_Locator_ID(locator);
		line.setM_Product_ID(product);
		line.setQtyInternalUse(qty);
		line.setC_Charge_ID(insert("C_Charge", "Name", "Consumo " + product + " " + qty));
		line.saveEx();
		return line;
	}

	/** The cost detail of a receipt before the rebuilt range. */
	protected void opening(int product, Timestamp date, int qty, String price) {
		BigDecimal amount = new BigDecimal(price).multiply(BigDecimal.valueOf(qty));
		DB.executeUpdateEx("INSERT INTO M_CostDetail (M_CostDetail_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy,"
				+ " Updated, UpdatedBy, C_AcctSchema_ID, M_CostType_ID, M_CostElement_ID, M_Product_ID,"
				+ " M_AttributeSetInstance_ID, Amt, AmtLL, CostAmt, CostAmtLL, CostAdjustment, CostAdjustmentLL, Qty,"
				+ " CumulatedQty, CumulatedAmt, CumulatedAmtLL, CurrentQty, CurrentCostPrice, CurrentCostPriceLL, DateAcct,"
				+ " Processed, Processing, SeqNo, IsSOTrx, IsReversal, DeltaAmt, DeltaQty, Price, CostingMethod)"
				+ " VALUES (nextval('m_costdetail_seq'), ?, 0, 'Y', now(), 100, now(), 100, ?, ?, ?, ?, 0, ?, 0, ?, 0, 0, 0, ?,"
				+ " 0, 0, 0, 0, ?, 0, ?, 'Y', 'N', 1, 'N', 'N', 0, 0, ?, 'A')",
				new Object[] { CLIENT, acctSchema, costType, costElement, product, amount, amount, qty, new BigDecimal(price),
						date, new BigDecimal(price) }, trxName);
	}

	/**
	 * A completed vendor receipt of the product on the day at the price of its purchase order line, with
	 * its stock transaction and its cost detail in the test ledger, as the cost engine makes it; returns
	 * the receipt line.
	 */
	protected int receipt(Timestamp date, int product, int qty, String price) {
		int order = row("C_Order", "DocumentNo", "OC-" + product + "-" + date, "IsSOTrx", false,
				"C_Currency_ID", currency("CLP", 0), "DocStatus", "CO");
		int orderLine = row("C_OrderLine", "C_Order_ID", order, "Line", 10, "M_Product_ID", product,
				"QtyOrdered", BigDecimal.valueOf(qty), "PriceActual", new BigDecimal(price));
		int receipt = row("M_InOut", "DocumentNo", "REC-" + product + "-" + date, "MovementType", "V+", "IsSOTrx", false,
				"C_DocType_ID", docType("Recepción " + product, "MMR"), "M_Warehouse_ID", warehouse(), "DocStatus", "CO",
				"MovementDate", date, "DateAcct", date);
		MInOutLine line = new MInOutLine(Env.getCtx(), row("M_InOutLine", "M_InOut_ID", receipt, "Line", 10,
				"M_Product_ID", product, "M_Locator_ID", locator, "MovementQty", BigDecimal.valueOf(qty),
				"C_OrderLine_ID", orderLine), trxName);
		MTransaction transaction = new MTransaction(Env.getCtx(), line.getAD_Org_ID(), "V+", locator, product, 0,
				line.getMovementQty(), date, trxName);
		transaction.setM_InOutLine_ID(line.get_ID());
		transaction.saveEx();
		CostEngineFactory.getCostEngine(CLIENT).createCostDetail(MAcctSchema.get(Env.getCtx(), acctSchema),
				new MCostType(Env.getCtx(), costType, null), MCostElement.get(Env.getCtx(), costElement), transaction, line, true);
		return line.get_ID();
	}

	/**
	 * A landed cost of the amount on a completed vendor invoice of the day, allocated to the receipt line through
	 * that many landed costs of the test element, with the date stored on the allocation, if any; returns the
	 * allocation.
	 */
	protected int landedCost(int receiptLine, int product, Timestamp invoiced, Timestamp stored, String amount,
			int landedCosts) {
		int invoice = row("C_Invoice", "DocumentNo", "FLETE-" + receiptLine + "-" + invoiced, "IsSOTrx", false,
				"DocStatus", "CO", "C_Currency_ID", currency("CLP", 0), "DateInvoiced", invoiced, "DateAcct", invoiced);
		int invoiceLine = row("C_InvoiceLine", "C_Invoice_ID", invoice, "Line", 10, "QtyInvoiced", BigDecimal.ONE,
				"LineNetAmt", new BigDecimal(amount));
		for (int i = 0; i < landedCosts; i++)
			row("C_LandedCost", "C_InvoiceLine_ID", invoiceLine, "M_CostElement_ID", costElement, "M_InOutLine_ID",
					receiptLine, "LandedCostDistribution", "Q");
		return row("C_LandedCostAllocation", "C_InvoiceLine_ID", invoiceLine, "M_InOutLine_ID", receiptLine,
				"M_Product_ID", product, "M_CostElement_ID", costElement, "Amt", new BigDecimal(amount), "Qty", BigDecimal.TEN,
				"Base", BigDecimal.TEN, "DateAcct", stored);
	}

	protected void issue(int docType, Timestamp date, int product, int qty) {
		MInventory inventory = inventory(docType, "MovementDate", date);
		internalUse(inventory, product, BigDecimal.valueOf(qty));
		complete(inventory);
	}

	protected static void complete(MInventory inventory) {
		assertTrue(inventory.processIt("CO"), inventory.getProcessMsg());
		inventory.saveEx();
	}

	/** Runs the body with the company switch set, then removes it. */
	protected static void withSetting(String name, String value, Runnable body) {
		int setting = setting(name, value);
		try {
			body.run();
		} finally {
			DB.executeUpdateEx("DELETE FROM AD_SysConfig WHERE AD_SysConfig_ID=?", new Object[] { setting }, null);
			MSysConfig.resetCache();
		}
	}
}
