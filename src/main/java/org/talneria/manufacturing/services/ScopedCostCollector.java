/*
 * Cost details for manufacturing cost collectors, kept to the collector's own client.
 * getByCollectorCost, createUsageVariances and createActivityControl each begin by checking that
 * the collector, accounting schema, cost type and cost element belong to that client. They then
 * filter on collector type and on whether the collector's product is in scope. Usage variances
 * price the product at its current unit cost and pass the amount to StandardCostCollector.
 * Activity control writes a negated MCostDetail from the resource's actual cost rate. Resource
 * quantities come from the client's routing service.
 */
package org.talneria.manufacturing.services;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;

import org.adempiere.engine.CostDimension;
import org.adempiere.engine.CostEngine;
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
import org.eevolution.model.RoutingService;
import org.eevolution.model.RoutingServiceFactory;

/**
 * Product costing entry points that always keep the dimension of the current company.
 */
public final class ScopedCostCollector {

    /**
     * Only static methods are used; no instances are made.
     */
    private ScopedCostCollector() {
    }

    /**
     * Returns details matching client, collector, schema, cost type, element and the collector's
     * product, read in the collector's transaction. Combinations that supportsDimension rejects
     * give an empty list without running a query.
     */
    public static List<MCostDetail> getByCollectorCost(MPPCostCollector collector, MAcctSchema acctSchema,
                                                     MCostType costType, MCostElement costElement) {
        validateDimension(collector, acctSchema, costType, costElement);
        if (!supportsDimension(collector, costType, costElement))
            return Collections.emptyList();
        return new Query(collector.getCtx(), MCostDetail.Table_Name,
            "AD_Client_ID=? AND PP_Cost_Collector_ID=? AND C_AcctSchema_ID=? "
                + "AND M_CostType_ID=? AND M_CostElement_ID=? AND M_Product_ID=?",
            collector.get_TrxName())
            .setParameters(collector.getAD_Client_ID(), collector.get_ID(), acctSchema.get_ID(),
                costType.get_ID(), costElement.get_ID(), collector.getM_Product_ID())
            .list();
    }

    /**
     * Runs no dimension validation itself. Collectors of any type other than usage variance or
     * activity control are never supported, because isProductInScope returns false for them.
     * Activity control also needs standard costing and an activity control element.
     */
    public static boolean supportsDimension(final MPPCostCollector collector, final MCostType costType,
            final MCostElement costElement) {
        return isProductInScope(collector) && (!collector.isCostCollectorType(MPPCostCollector.COSTCOLLECTORTYPE_ActivityControl)
            || (MCostType.COSTINGMETHOD_StandardCosting.equals(costType.getCostingMethod())
            && CostEngine.isActivityControlElement(costElement)));
    }

    /**
     * A collector of the wrong type throws IllegalArgumentException. A product out of scope
     * returns without writing anything.
     */
    public static void createUsageVariances(final MPPCostCollector collector, final MAcctSchema acctSchema,
            final MCostType costType, final MCostElement costElement) {
        validateDimension(collector, acctSchema, costType, costElement);
        if (!collector.isCostCollectorType(MPPCostCollector.COSTCOLLECTORTYPE_UsegeVariance))
            throw new IllegalArgumentException("El colector no corresponde a una variaci\u00f3n de uso.");
        if (!isProductInScope(collector))
            return;
        final MProduct product;
        final java.math.BigDecimal qty;
        // A BOM line collector uses its own product and movement quantity. Otherwise the
        // resource's product is used, with the routing's base value for that resource as the
        // quantity.
        if (collector.getPP_Order_BOMLine_ID() > 0) {
            product = MProduct.get(collector.getCtx(), collector.getM_Product_ID());
            qty = collector.getMovementQty();
        } else {
            product = MProduct.forS_Resource_ID(collector.getCtx(), collector.getS_Resource_ID(), null);
            qty = routing(collector).getResourceBaseValue(collector.getS_Resource_ID(), collector);
        }
        // Example: a unit cost of 2.50 times a quantity of -4 gives -10.00, rounded to the
        // schema's costing precision by CostEngine.roundCost.
        final java.math.BigDecimal cost = CostEngine.roundCost(getProductUnitCost(collector, product, acctSchema,
            costType, costElement).multiply(qty), acctSchema.get_ID());
        // A zero cost creates no detail. The variance is passed with the same sign as the quantity.
        if (cost.signum() != 0)
            StandardCostCollector.createVarianceCostDetail(collector, cost, qty, null, product,
                acctSchema, costType, costElement);
    }

    /**
     * Unlike createUsageVariances, a wrong collector type, non-standard costing or a non-activity
     * element returns silently instead of throwing.
     */
    public static void createActivityControl(final MPPCostCollector collector, final MAcctSchema acctSchema,
            final MCostType costType, final MCostElement costElement) {
        validateDimension(collector, acctSchema, costType, costElement);
        if (!collector.isCostCollectorType(MPPCostCollector.COSTCOLLECTORTYPE_ActivityControl)
                || !MCostType.COSTINGMETHOD_StandardCosting.equals(costType.getCostingMethod())
                || !CostEngine.isActivityControlElement(costElement))
            return;
        if (!isProductInScope(collector))
            return;
        final MProduct product = MProduct.forS_Resource_ID(collector.getCtx(), collector.getS_Resource_ID(), null);
        validateProduct(collector, product);
        final java.math.BigDecimal qty = routing(collector).getResourceBaseValue(collector.getS_Resource_ID(), collector);
        // This dimension takes M_AttributeSetInstanceTo_ID, while getProductUnitCost uses
        // M_AttributeSetInstance_ID.
        final CostDimension costingDimension = new CostDimension(product, acctSchema, costType.get_ID(),
            collector.getAD_Org_ID(), collector.getM_Warehouse_ID(), collector.getM_AttributeSetInstanceTo_ID(),
            costElement.get_ID());
        java.math.BigDecimal amount = StandardCostCollector.getResourceActualCostRate(collector.getS_Resource_ID(),
            costingDimension, collector.get_TrxName()).multiply(qty);
        // Rounds only when the scale is above the costing precision. For example, 12.3456 at
        // precision 2 becomes 12.35, while 12.3 is left as it is.
        if (amount.scale() > acctSchema.getCostingPrecision())
            amount = amount.setScale(acctSchema.getCostingPrecision(), RoundingMode.HALF_UP);
        // Amount and quantity are both stored negated, with attribute set instance 0 and the
        // element name as description. CostAmt is then set to the same negated amount.
        final MCostDetail result = new MCostDetail(acctSchema, collector.getAD_Org_ID(), product.get_ID(), 0,
            costElement.get_ID(), amount.negate(), qty.negate(), costElement.getName(),
            collector.get_TrxName(), costType.get_ID());
        result.setPP_Cost_Collector_ID(collector.get_ID());
        result.setDateAcct(collector.getDateAcct());
        result.setCostAmt(amount.negate());
        result.saveEx();
    }

    /**
     * Clears dimension keys according to the product's costing level, then reads the first
     * matching MCost. No record gives zero. Otherwise the result is the current cost price plus
     * the lower-level price, rounded.
     */
    private static BigDecimal getProductUnitCost(MPPCostCollector collector, MProduct product,
            MAcctSchema acctSchema, MCostType costType, MCostElement costElement) {
        validateProduct(collector, product);
        final String costingLevel = product.getCostingLevel(acctSchema);
        int orgId = collector.getAD_Org_ID();
        int warehouseId = collector.getM_Warehouse_ID();
        int asiId = collector.getM_AttributeSetInstance_ID();
        // Costing level: C = client, O = organization, W = warehouse, B = batch/lot
        if ("C".equals(costingLevel)) {
            asiId = 0;
            warehouseId = 0;
            orgId = 0;
        } else if ("O".equals(costingLevel)) {
            asiId = 0;
            warehouseId = 0;
        } else if ("W".equals(costingLevel)) {
            asiId = 0;
        } else if ("B".equals(costingLevel)) {
            warehouseId = 0;
            orgId = 0;
        }
        final MCost cost = (MCost) new CostDimension(product, acctSchema, costType.get_ID(), orgId, warehouseId,
            asiId, costElement.get_ID()).toQuery(MCost.class, collector.get_TrxName()).firstOnly();
        return cost == null ? Env.ZERO : CostEngine.roundCost(cost.getCurrentCostPrice()
            .add(cost.getCurrentCostPriceLL()), acctSchema.get_ID());
    }

    /**
     * The routing service is resolved per client, so resource base values follow the collector's
     * client.
     */
    private static RoutingService routing(MPPCostCollector collector) {
        return RoutingServiceFactory.get().getRoutingService(collector.getAD_Client_ID());
    }

    /**
     * A usage variance on a BOM line is accepted without any product check. Every other accepted
     * case needs the resource's product to equal the collector's product and to belong to the same
     * client.
     */
    private static boolean isProductInScope(final MPPCostCollector collector) {
        if (!collector.isCostCollectorType(MPPCostCollector.COSTCOLLECTORTYPE_UsegeVariance)
                && !collector.isCostCollectorType(MPPCostCollector.COSTCOLLECTORTYPE_ActivityControl))
            return false;
        if (collector.isCostCollectorType(MPPCostCollector.COSTCOLLECTORTYPE_UsegeVariance)
                && collector.getPP_Order_BOMLine_ID() > 0)
            return true;
        final MProduct resource = MProduct.forS_Resource_ID(collector.getCtx(), collector.getS_Resource_ID(), null);
        return resource != null && resource.get_ID() == collector.getM_Product_ID()
            && resource.getAD_Client_ID() == collector.getAD_Client_ID();
    }

    /**
     * Throws AdempiereException for a null product, a non-positive ID or a product from another
     * client.
     */
    private static void validateProduct(final MPPCostCollector collector, final MProduct product) {
        if (product == null || product.get_ID() <= 0
                || product.getAD_Client_ID() != collector.getAD_Client_ID())
            throw new AdempiereException(
                "El producto del colector no pertenece a la compañía seleccionada.");
    }

    /**
     * Each object must have a positive ID, and the schema and cost type must share the collector's
     * client. A cost element with client 0 is accepted as shared; any other client must match.
     */
    private static void validateDimension(final MPPCostCollector collector, final MAcctSchema acctSchema,
            final MCostType costType, final MCostElement costElement) {
        if (collector == null || collector.get_ID() <= 0 || acctSchema == null || costType == null
                || costElement == null || acctSchema.get_ID() <= 0 || costType.get_ID() <= 0
                || costElement.get_ID() <= 0
                || acctSchema.getAD_Client_ID() != collector.getAD_Client_ID()
                || costType.getAD_Client_ID() != collector.getAD_Client_ID()
                || (costElement.getAD_Client_ID() != 0
                    && costElement.getAD_Client_ID() != collector.getAD_Client_ID()))
            throw new AdempiereException("El colector o la dimensión de costo no pertenece a la compañía seleccionada.");
    }
}
