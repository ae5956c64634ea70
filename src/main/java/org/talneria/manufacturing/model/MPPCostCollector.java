package org.talneria.manufacturing.model;

import java.sql.ResultSet;
import java.util.Properties;

import org.adempiere.core.domains.models.X_PP_Cost_Collector;

/**
 * Cost collector (PP_Cost_Collector) as the cost rebuild reads it. The host builds it for the table's
 * rows through the package of the table's entity type.
 */
public class MPPCostCollector extends X_PP_Cost_Collector
{
	private static final long serialVersionUID = 20261020L;

	public MPPCostCollector(Properties ctx, int PP_Cost_Collector_ID, String trxName)
	{
		super(ctx, PP_Cost_Collector_ID, trxName);
	}

	public MPPCostCollector(Properties ctx, ResultSet rs, String trxName)
	{
		super(ctx, rs, trxName);
	}

	/** True when the collector is of the type given (e.g. COSTCOLLECTORTYPE_UsegeVariance). */
	public boolean isCostCollectorType(String costCollectorType)
	{
		return costCollectorType != null && costCollectorType.equals(getCostCollectorType());
	}

	/** The instance the collector's product goes to (M_AttributeSetInstanceTo_ID). */
	public int getM_AttributeSetInstanceTo_ID()
	{
		return get_ValueAsInt("M_AttributeSetInstanceTo_ID");
	}
}
