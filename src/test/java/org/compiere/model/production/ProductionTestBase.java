package org.compiere.model.production;

import java.math.BigDecimal;

import org.adempiere.model.GenericPO;
import org.compiere.model.MProduction;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.telnolia.test.HostTestBase;

/**
 * Production tests: master data (saved with insert, committed, as the host's caches read it without
 * a transaction) and a warehouse, a locator, a production document type and a unit of the test
 * client; documents are saved with row in a transaction of the test that is rolled back afterwards.
 */
public abstract class ProductionTestBase extends HostTestBase {
	protected Trx trx;
	protected String trxName;
	protected int locator, docType, unit;

	@BeforeEach
	void productionSetUp() {
		trx = Trx.get(Trx.createTrxName("Production"), true);
		trxName = trx.getTrxName();
		int warehouse = insert("M_Warehouse", "Value", "PLANTA", "Name", "Planta");
		locator = insert("M_Locator", "M_Warehouse_ID", warehouse, "Value", "PLANTA-1", "X", "1", "Y", "1", "Z", "1",
				"PriorityNo", 50, "IsDefault", true);
		docType = insert("C_DocType", "Name", "Producción", "PrintName", "Producción", "DocBaseType", "MMP",
				"IsSOTrx", false);
		unit = insert("C_UOM", "X12DE355", "UN", "Name", "Unidad", "UOMSymbol", "un", "StdPrecision", 0,
				"CostingPrecision", 4);
	}

	@AfterEach
	void productionTearDown() {
		trx.rollback();
		trx.close();
	}

	/** Saves a row through the host's PO layer (no model class logic) in the test's transaction. */
	protected int row(String table, Object... columnsAndValues) {
		PO po = new GenericPO(table, Env.getCtx(), 0, trxName);
		for (int i = 0; i < columnsAndValues.length; i += 2)
			po.set_ValueOfColumn((String) columnsAndValues[i], columnsAndValues[i + 1]);
		po.saveEx();
		return po.get_ID();
	}

	/** A row with a fixed ID that the code names, unless it exists already. */
	protected void fixed(String table, int id, Object... columnsAndValues) {
		StringBuilder columns = new StringBuilder(table + "_ID,AD_Client_ID,AD_Org_ID,IsActive"), marks = new StringBuilder("?,?,0,'Y'");
		Object[] values = new Object[columnsAndValues.length / 2 + 2];
		values[0] = id;
		values[1] = CLIENT;
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			columns.append(',').append(columnsAndValues[i]);
			marks.append(",?");
			values[i / 2 + 2] = columnsAndValues[i + 1];
		}
		DB.executeUpdateEx("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ") ON CONFLICT DO NOTHING",
				values, null);
	}

	protected int product(String value, int category, int attributeSet) {
		return insert("M_Product", "Value", value, "Name", value, "M_Product_Category_ID", category, "C_UOM_ID", unit,
				"ProductType", "I", "IsStocked", true, "M_AttributeSet_ID", attributeSet);
	}

	/** A draft production of its own batch, as the host keeps them. */
	protected MProduction production(int product, BigDecimal qty, int orderLine) {
		int batch = row("M_ProductionBatch", "DocumentNo", "LP-" + product, "M_Product_ID", product, "TargetQty", qty,
				"M_Locator_ID", locator, "C_DocType_ID", docType, "DocStatus", "DR", "DocAction", "CO",
				"MovementDate", new java.sql.Timestamp(System.currentTimeMillis()));
		int id = row("M_Production", "M_ProductionBatch_ID", batch, "M_Product_ID", product, "ProductionQty", qty, "M_Locator_ID", locator,
				"C_DocType_ID", docType, "DocumentNo", "PR-" + product, "Name", "Producción " + product,
				"MovementDate", new java.sql.Timestamp(System.currentTimeMillis()), "DocStatus", "DR",
				"DocAction", "CO", "IsCreated", true, "C_OrderLine_ID", orderLine > 0 ? orderLine : null);
		return new MProduction(Env.getCtx(), id, trxName);
	}

	protected int line(MProduction production, int line, int product, BigDecimal qty, int asi) {
		return row("M_ProductionLine", "M_Production_ID", production.get_ID(), "Line", line, "M_Product_ID", product,
				"MovementQty", qty, "PlannedQty", qty.abs(), "IsEndProduct", qty.signum() > 0, "M_Locator_ID", locator,
				"M_AttributeSetInstance_ID", asi);
	}

	protected BigDecimal qty(int productionId, int product) {
		return DB.getSQLValueBDEx(trxName, "SELECT SUM(MovementQty) FROM M_ProductionLine WHERE M_Production_ID=?"
				+ " AND M_Product_ID=? AND IsActive='Y'", productionId, product);
	}
}
