package org.talneria.manufacturing.services;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.adempiere.engine.AbstractCostingMethod;
import org.adempiere.engine.CostDimension;
import org.adempiere.engine.CostingMethodFactory;
import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MCost;
import org.compiere.model.MCostDetail;
import org.compiere.model.MCostElement;
import org.compiere.model.MCostType;
import org.compiere.model.MProduct;
import org.compiere.model.Query;
import org.compiere.util.Env;
import org.talneria.manufacturing.model.MPPCostCollector;

/** Standard costing of cost collectors: usage variance details and resource rates. */
public final class StandardCostCollector {

	private StandardCostCollector() {
	}

	/**
	 * Records the variance of a collector as a cost detail of the product in the collector's
	 * organization and instance, dated at the collector's accounting date: its amount, without
	 * quantity or cost amount, next in sequence after the last detail of the product's cost dimension
	 * up to that date, with the balance after that detail, which the movements after it build on
	 * unchanged. A given detail is updated in place instead.
	 */
	public static void createVarianceCostDetail(MPPCostCollector collector, BigDecimal amt, BigDecimal qty,
			MCostDetail detail, MProduct product, MAcctSchema acctSchema, MCostType costType, MCostElement costElement) {
		MCostDetail variance = detail;
		if (variance == null) {
			variance = new MCostDetail(acctSchema, collector.getAD_Org_ID(), product.get_ID(),
					collector.getM_AttributeSetInstance_ID(), costElement.get_ID(), amt, Env.ZERO, costElement.getName(),
					collector.get_TrxName(), costType.get_ID());
			// The last detail of the product's cost dimension up to the collector's date: of its
			// organization at level O, its warehouse at W and its instance at B.
			String level = product.getCostingLevel(acctSchema, collector.getAD_Org_ID());
			String column = "O".equals(level) ? "AD_Org_ID" : "W".equals(level) ? "M_Warehouse_ID"
					: "B".equals(level) ? "M_AttributeSetInstance_ID" : null;
			List<Object> parameters = new ArrayList<>(List.of(collector.getAD_Client_ID(), acctSchema.get_ID(),
					costType.get_ID(), costElement.get_ID(), product.get_ID(), collector.getDateAcct()));
			if (column != null)
				parameters.add(collector.get_ValueAsInt(column));
			MCostDetail last = new Query(collector.getCtx(), MCostDetail.Table_Name, "AD_Client_ID=? AND C_AcctSchema_ID=?"
					+ " AND M_CostType_ID=? AND M_CostElement_ID=? AND M_Product_ID=? AND DateAcct<=? AND Processing='N'"
					+ (column == null ? "" : " AND " + column + "=?"), collector.get_TrxName())
					.setParameters(parameters).setOrderBy("SeqNo DESC, M_CostDetail_ID DESC").first();
			variance.setSeqNo(last == null ? 10 : last.getSeqNo() + 10);
			if (last != null && CostingMethodFactory.get().getCostingMethod(costType.getCostingMethod())
					instanceof AbstractCostingMethod method) {
				variance.setCumulatedQty(method.getNewAccumulatedQuantity(last));
				variance.setCumulatedAmt(method.getNewAccumulatedAmount(last));
				variance.setCumulatedAmtLL(method.getNewAccumulatedAmountLowerLevel(last));
				variance.setCurrentCostPrice(method.getNewCurrentCostPrice(last, acctSchema.getCostingPrecision(),
						RoundingMode.HALF_UP));
			}
		} else {
			variance.setAmt(amt);
			variance.setQty(qty);
		}
		variance.setPP_Cost_Collector_ID(collector.get_ID());
		variance.setDateAcct(collector.getDateAcct());
		variance.setCostAmt(Env.ZERO);
		variance.saveEx();
	}

	/**
	 * The actual rate of a resource: the current cost (this level plus lower level) of the resource's
	 * product in the dimension; zero without a cost.
	 */
	public static BigDecimal getResourceActualCostRate(int S_Resource_ID, CostDimension dimension, String trxName) {
		MProduct resource = MProduct.forS_Resource_ID(Env.getCtx(), S_Resource_ID, trxName);
		if (resource == null || resource.get_ID() != dimension.getM_Product_ID())
			throw new AdempiereException("El recurso " + S_Resource_ID + " no corresponde al producto de la dimensión de costo.");
		MCost cost = (MCost) dimension.toQuery(MCost.class, trxName).firstOnly();
		return cost == null ? Env.ZERO : cost.getCurrentCostPrice().add(cost.getCurrentCostPriceLL());
	}
}
