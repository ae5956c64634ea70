package org.telnolia.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.compiere.model.MOrderLine;
import org.compiere.model.MProduction;
import org.compiere.model.Query;
import org.compiere.util.DB;

/**
 * Estimated production cost of a sales order line, kept in C_OrderLine.CurrentCostPrice: the cost of
 * the materials that make one unit, at the current costs (M_Cost) of the client's primary accounting
 * schema, its cost type and costing method. The materials are the consumption lines of the line's
 * production when it has one, otherwise the lines of the product's default bill of materials.
 */
public final class ProductionCostEstimator
{
	/**
	 * Current cost of the product named by the placeholder (db/schema/documents-validators.sql); a
	 * product without cost counts as 0.
	 */
	private static final String COST = "aj_product_currentcost(%s)";

	private ProductionCostEstimator()
	{
	}

	/** Estimates the line from its production, or from the product's recipe while it has none. */
	public static void updateOrderLine(MOrderLine line)
	{
		MProduction production = new Query(line.getCtx(), MProduction.Table_Name,
				"C_OrderLine_ID=? AND DocStatus NOT IN ('VO','RE')", line.get_TrxName())
				.setParameters(line.getC_OrderLine_ID()).setOrderBy("M_Production_ID DESC").first();
		BigDecimal cost;
		if (production != null)
		{
			cost = fromProduction(production);
		}
		else
		{
			// A recipe of the client wins over a System one, and the default over the others.
			int bom = DB.getSQLValue(line.get_TrxName(), "SELECT PP_Product_BOM_ID FROM PP_Product_BOM"
					+ " WHERE M_Product_ID=? AND IsActive='Y' AND AD_Client_ID IN (0,?)"
					+ " ORDER BY AD_Client_ID DESC, IsDefault DESC, PP_Product_BOM_ID LIMIT 1",
					line.getM_Product_ID(), line.getAD_Client_ID());
			// A percentage line consumes QtyBatch percent of one unit.
			cost = bom <= 0 ? null : DB.getSQLValueBD(line.get_TrxName(),
					"SELECT COALESCE(SUM(CASE WHEN IsQtyPercentage='Y' THEN QtyBatch/100 ELSE QtyBOM END * "
					+ COST.formatted("PP_Product_BOMLine.M_Product_ID")
					+ "),0) FROM PP_Product_BOMLine WHERE PP_Product_BOM_ID=? AND IsActive='Y'", bom);
		}
		if (cost == null)
			return;
		write(line.getC_OrderLine_ID(), cost, line.get_TrxName());
		line.set_ValueOfColumn("CurrentCostPrice", cost);
	}

	/** Estimates the order line of the production from its consumption lines. */
	public static void updateFromProduction(MProduction production)
	{
		BigDecimal cost = production.getC_OrderLine_ID() <= 0 ? null : fromProduction(production);
		if (cost != null)
			write(production.getC_OrderLine_ID(), cost, production.get_TrxName());
	}

	/** Materials per produced unit, or null when the production has no positive quantity. */
	private static BigDecimal fromProduction(MProduction production)
	{
		if (production.getProductionQty() == null || production.getProductionQty().signum() <= 0)
			return null;
		BigDecimal materials = DB.getSQLValueBD(production.get_TrxName(),
				"SELECT COALESCE(SUM(-MovementQty * " + COST.formatted("M_ProductionLine.M_Product_ID")
				+ "),0) FROM M_ProductionLine WHERE M_Production_ID=? AND IsActive='Y' AND IsEndProduct='N'"
				+ " AND MovementQty<0", production.getM_Production_ID());
		return materials.divide(production.getProductionQty(), 4, RoundingMode.HALF_UP);
	}

	private static void write(int orderLineId, BigDecimal cost, String trxName)
	{
		DB.executeUpdateEx("UPDATE C_OrderLine SET CurrentCostPrice=? WHERE C_OrderLine_ID=?",
				new Object[] { cost, orderLineId }, trxName);
	}
}
