package org.talneria.manufacturing.services;

import java.math.BigDecimal;

import org.adempiere.engine.CostDimension;
import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MCost;
import org.compiere.model.MCostDetail;
import org.compiere.model.MCostElement;
import org.compiere.model.MCostType;
import org.compiere.model.MProduct;
import org.compiere.util.Env;
import org.talneria.manufacturing.model.MPPCostCollector;

/** Standard costing of cost collectors: usage variance details and resource rates. */
public final class StandardCostCollector {

	private StandardCostCollector() {
	}

	/**
	 * Records the variance of a collector as a cost detail of the product in the collector's
	 * organization and instance, dated at the collector's accounting date. A given detail is updated
	 * in place instead.
	 */
	public static void createVarianceCostDetail(MPPCostCollector collector, BigDecimal amt, BigDecimal qty,
			MCostDetail detail, MProduct product, MAcctSchema acctSchema, MCostType costType, MCostElement costElement) {
		MCostDetail variance = detail;
		if (variance == null) {
			variance = new MCostDetail(acctSchema, collector.getAD_Org_ID(), product.get_ID(),
					collector.getM_AttributeSetInstance_ID(), costElement.get_ID(), amt, qty, costElement.getName(),
					collector.get_TrxName(), costType.get_ID());
		} else {
			variance.setAmt(amt);
			variance.setQty(qty);
		}
		variance.setPP_Cost_Collector_ID(collector.get_ID());
		variance.setDateAcct(collector.getDateAcct());
		variance.setCostAmt(amt);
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
