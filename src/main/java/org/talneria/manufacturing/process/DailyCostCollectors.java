/*
 * Loads active, processed cost collectors of types 120 and 160 with status CO or CL for one client
 * from a start date, optionally narrowed by product, product category and last day, ordered by
 * accounting date then id. Two loads can be compared to see whether any source changed between
 * them. Each collector is then rebuilt for every schema, cost type and cost element.
 */
package org.talneria.manufacturing.process;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.compiere.model.MAcctSchema;
import org.compiere.model.MCostElement;
import org.compiere.model.MCostType;
import org.compiere.model.Query;
import org.talneria.manufacturing.model.MPPCostCollector;
import org.talneria.manufacturing.services.ScopedCostCollector;

/** Daily query and deterministic snapshot for daily cost rebuilds. */
final class DailyCostCollectors {

	private DailyCostCollectors() {}

	static List<MPPCostCollector> load(Properties context, int clientId, int productId,
			int productCategoryId, Timestamp start, Timestamp lastDay, String transactionName) {
		StringBuilder where = new StringBuilder(
			"AD_Client_ID=? AND DateAcct>=? AND CostCollectorType IN (?,?) "
			+ "AND IsActive='Y' AND Processed='Y' AND DocStatus IN ('CO','CL')");
		// Parameters bind in the order their placeholders appear, so each later clause must add
		// its values in the same order it appends them.
		java.util.ArrayList<Object> parameters = new java.util.ArrayList<Object>(
			Arrays.asList(clientId, start, "120", "160"));
		if (productId > 0) {
			where.append(" AND M_Product_ID=?");
			parameters.add(productId);
		}
		if (productCategoryId > 0) {
			where.append(" AND M_Product_ID IN (SELECT M_Product_ID FROM ")
				.append("adempiere.M_Product").append(" WHERE AD_Client_ID=? AND M_Product_Category_ID=?)");
			// The client id is bound a second time because the product subquery has its own
			// AD_Client_ID placeholder.
			parameters.add(clientId);
			parameters.add(productCategoryId);
		}
		if (lastDay != null) {
			where.append(" AND DateAcct < ?::timestamp + interval '1 day'");
			parameters.add(lastDay);
		}

		return new Query(context, "PP_Cost_Collector", where.toString(), transactionName)
			.setParameters(parameters)
			.setOrderBy("DateAcct,PP_Cost_Collector_ID")
			.list();
	}

	static boolean sameSources(List<MPPCostCollector> beforeClose,
			List<MPPCostCollector> afterClose) {
		// Lists are compared by position, so both must come from the same ordering; a size
		// difference or any change in id, product, accounting date or Updated at any index returns
		// false.
		if (beforeClose.size() != afterClose.size()) return false;
		for (int i = 0; i < beforeClose.size(); i++) {
			MPPCostCollector before = beforeClose.get(i);
			MPPCostCollector after = afterClose.get(i);
			if (before.get_ID() != after.get_ID()
					|| before.getM_Product_ID() != after.getM_Product_ID()
					|| !before.getDateAcct().equals(after.getDateAcct())
					|| !before.getUpdated().equals(after.getUpdated())) {
				return false;
			}
		}
		return true;
	}

	static void rebuild(MPPCostCollector costCollector,
			List<MAcctSchema> acctSchemas, List<MCostType> costTypes,
			List<MCostElement> costElements, Runnable cancellationCheck) {
		for (MAcctSchema acctSchema : acctSchemas) {
			for (MCostType costType : costTypes) {
				for (MCostElement costElement : costElements) {
					// The check runs before every combination and, being a Runnable, can stop the
					// rebuild only by throwing.
					cancellationCheck.run();
					if (costCollector.isCostCollectorType("120")) {
						ScopedCostCollector.createUsageVariances(costCollector, acctSchema, costType, costElement);
					} else if (costCollector.isCostCollectorType("160")) {
						ScopedCostCollector.createActivityControl(costCollector, acctSchema, costType, costElement);
					}
				}
			}
		}
	}
}
