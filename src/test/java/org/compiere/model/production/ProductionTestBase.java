package org.compiere.model.production;

import java.math.BigDecimal;

import org.adempiere.model.GenericPO;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionBatch;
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

	private static boolean windows;

	@BeforeEach
	void productionSetUp() {
		prepareDocuments();
		if (!windows) {
			// The production user's role edits productions, internal-use inventories and checklists.
			for (String table : new String[] { "M_Production", "M_Inventory", "AJ_ProductionChecklist" }) {
				int window = insert("AD_Window", "Name", "Ventana " + table, "WindowType", "M", "EntityType", "U");
				DB.executeUpdateEx("UPDATE AD_Table SET AD_Window_ID=? WHERE TableName=?", new Object[] { window, table }, null);
				insert("AD_Window_Access", "AD_Window_ID", window, "AD_Role_ID", ROLE, "IsReadWrite", true);
			}
			org.compiere.util.CacheMgt.get().reset();
			windows = true;
		}
		org.compiere.model.MRole.getDefault(Env.getCtx(), true);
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

	/** A product whose attribute set gives each new instance a lot of its own lot control (committed). */
	protected int lotProduct(String value) {
		return lotProduct(value, unit);
	}

	/** The same, in the unit given, with the attributes given in its attribute set. */
	protected int lotProduct(String value, int uom, int... attributes) {
		int control = insert("M_LotCtl", "Name", "Lotes " + value, "StartNo", 1, "IncrementNo", 1, "CurrentNext", 100,
				"Prefix", value + "-");
		int set = insert("M_AttributeSet", "Name", "Lote " + value, "IsLot", true, "M_LotCtl_ID", control,
				"IsInstanceAttribute", true, "MandatoryType", "N");
		for (int i = 0; i < attributes.length; i++)
			insert("M_AttributeUse", "M_AttributeSet_ID", set, "M_Attribute_ID", attributes[i], "SeqNo", (i + 1) * 10);
		return insert("M_Product", "Value", value, "Name", value, "C_UOM_ID", uom, "ProductType", "I", "IsStocked", true,
				"IsBOM", true, "M_AttributeSet_ID", set);
	}

	/** A number attribute (committed). */
	protected int numberAttribute(String name, boolean instance) {
		return insert("M_Attribute", "Name", name, "AttributeValueType", "N", "IsInstanceAttribute", instance,
				"IsMandatory", false);
	}

	/** A value of the product master for a number attribute (committed). */
	protected void fixedValue(int product, int attribute, BigDecimal value) {
		insert("AJ_ProductAttributeValue", "M_Product_ID", product, "M_Attribute_ID", attribute, "ValueNumber", value);
	}

	/** A manufacturing flow with one stage per type, in this order (committed). */
	protected int flow(String value, String... types) {
		int flow = insert("AJ_ManufacturingFlow", "Value", value, "Name", "Flujo " + value);
		for (int i = 0; i < types.length; i++)
			insert("AJ_ManufacturingStage", "AJ_ManufacturingFlow_ID", flow, "SeqNo", (i + 1) * 10, "Value", types[i],
					"Name", "Etapa " + types[i], "StageType", types[i]);
		return flow;
	}

	/** The default recipe of a product with the flow, with one line per product and quantity pair (committed). */
	protected int bom(int product, int flow, Object... productsAndQuantities) {
		// The host takes as default the recipe whose Value is the product's.
		int bom = insert("PP_Product_BOM", "M_Product_ID", product, "Name", "Receta " + product, "Value",
				DB.getSQLValueString(null, "SELECT Value FROM M_Product WHERE M_Product_ID=?", product),
				"C_UOM_ID", unit, "BOMType", "A", "BOMUse", "M", "IsDefault", true,
				"AJ_ManufacturingFlow_ID", flow > 0 ? flow : null);
		for (int i = 0; i < productsAndQuantities.length; i += 2)
			insert("PP_Product_BOMLine", "PP_Product_BOM_ID", bom, "Line", (i / 2 + 1) * 10, "M_Product_ID",
					productsAndQuantities[i], "QtyBOM", productsAndQuantities[i + 1], "QtyBatch", BigDecimal.ZERO,
					"IsQtyPercentage", false, "ComponentType", "CO", "IssueMethod", "1", "C_UOM_ID",
					DB.getSQLValue(null, "SELECT C_UOM_ID FROM M_Product WHERE M_Product_ID=?", productsAndQuantities[i]));
		return bom;
	}

	/** The recipe line of the product; its columns are set as name, value pairs (committed). */
	protected int recipeLine(int bom, int product, Object... columnsAndValues) {
		int line = DB.getSQLValue(null, "SELECT PP_Product_BOMLine_ID FROM PP_Product_BOMLine WHERE PP_Product_BOM_ID=?"
				+ " AND M_Product_ID=?", bom, product);
		for (int i = 0; i < columnsAndValues.length; i += 2)
			DB.executeUpdateEx("UPDATE PP_Product_BOMLine SET " + columnsAndValues[i] + "=? WHERE PP_Product_BOMLine_ID=?",
					new Object[] { columnsAndValues[i + 1], line }, null);
		return line;
	}

	/** The production line of the product. */
	protected int productionLine(MProduction production, int product) {
		return DB.getSQLValue(trxName, "SELECT MIN(M_ProductionLine_ID) FROM M_ProductionLine WHERE M_Production_ID=?"
				+ " AND M_Product_ID=? AND IsActive='Y'", production.get_ID(), product);
	}

	/** The active quality checklist of a product with its criteria as name, type pairs (committed). */
	protected int checklist(int product, String... namesAndTypes) {
		int checklist = insert("AJ_ProductionChecklist", "M_Product_ID", product, "Value", "CHK-" + product,
				"Name", "Control " + product);
		for (int i = 0; i < namesAndTypes.length; i += 2)
			insert("AJ_ProductionCheckLine", "AJ_ProductionChecklist_ID", checklist, "SeqNo", (i / 2 + 1) * 10,
					"Name", namesAndTypes[i], "CriterionType", namesAndTypes[i + 1]);
		return checklist;
	}

	/**
	 * A prepared production of 10 units of a lot-controlled product made of 3 oil and 1 soda each, in
	 * the flow PL, ST, QC, CO, with a checklist of two criteria.
	 */
	protected MProduction stagedProduction(String value) {
		int flow = flow("CONV", "PL", "ST", "QC", "CO");
		int product = lotProduct(value);
		int bom = bom(product, flow, product("ACEITE", 0, 0), BigDecimal.valueOf(3), product("SODA", 0, 0), BigDecimal.ONE);
		checklist(product, "Color uniforme", "C", "Sin grumos", "N");
		MProduction production = production(product, bom, BigDecimal.TEN);
		if (!production.processIt("PR"))
			throw new IllegalStateException(production.getProcessMsg());
		production.saveEx();
		return production;
	}

	/** A draft production of the recipe, whose lines the host creates when it is prepared. */
	protected MProduction production(int product, int bom, BigDecimal qty) {
		MProduction production = production(product, qty, 0);
		production.setPP_Product_BOM_ID(bom);
		production.setIsCreated(false);
		production.saveEx();
		return production;
	}

	/** A draft production of a completed batch of its own, as the host keeps them. */
	protected MProduction production(int product, BigDecimal qty, int orderLine) {
		MProductionBatch batch = new MProductionBatch(Env.getCtx(), 0, trxName);
		batch.setM_Product_ID(product);
		batch.setTargetQty(qty);
		batch.setM_Locator_ID(locator);
		batch.setC_DocType_ID(docType);
		batch.setMovementDate(new java.sql.Timestamp(System.currentTimeMillis()));
		batch.saveEx();
		ProductionWorkflowService.process(batch, "CO");
		MProduction production = new MProduction(Env.getCtx(), 0, trxName);
		production.setM_ProductionBatch_ID(batch.get_ID());
		production.setName("Producción " + product);
		production.setC_DocType_ID(docType);
		production.setIsCreated(true);
		production.set_ValueOfColumn("C_OrderLine_ID", orderLine > 0 ? orderLine : null);
		production.saveEx();
		return production;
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
