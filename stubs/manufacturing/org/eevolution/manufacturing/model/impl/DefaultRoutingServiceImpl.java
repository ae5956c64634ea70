package org.eevolution.manufacturing.model.impl;

import java.math.BigDecimal;

import org.adempiere.core.domains.models.I_AD_WF_Node;
import org.adempiere.core.domains.models.I_AD_Workflow;
import org.adempiere.core.domains.models.I_PP_Cost_Collector;
import org.adempiere.core.domains.models.I_PP_Order_Node;
import org.adempiere.core.domains.models.I_S_Resource;
import org.eevolution.model.RoutingService;

/**
 * Stand-in for the routing service of ADempiere's manufacturing module (not served here), which
 * the host's RoutingServiceFactory loads under this name. It holds only what the cost collectors
 * call: the base value of a resource on a collector, its real setup and run time.
 */
public class DefaultRoutingServiceImpl implements RoutingService {

	@Override
	public BigDecimal getResourceBaseValue(int S_Resource_ID, I_PP_Cost_Collector collector) {
		return nz(collector.getSetupTimeReal()).add(nz(collector.getDurationReal()));
	}

	private static BigDecimal nz(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	@Override
	public BigDecimal getResourceBaseValue(int S_Resource_ID, I_AD_WF_Node node) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BigDecimal estimateWorkingTime(I_AD_WF_Node node) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BigDecimal estimateWorkingTime(I_PP_Order_Node node, BigDecimal qty) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BigDecimal estimateWorkingTime(I_PP_Cost_Collector collector) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BigDecimal calculateDuration(I_AD_WF_Node node) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BigDecimal calculateDuration(I_AD_Workflow workflow, I_S_Resource resource, BigDecimal qty) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BigDecimal calculateDuration(I_PP_Cost_Collector collector) {
		throw new UnsupportedOperationException();
	}
}
