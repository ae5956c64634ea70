package org.compiere.model.production;

import java.math.BigDecimal;
import java.util.Map;

import org.compiere.model.MProduction;

/** Manual attribute inputs (attribute.N) that a preparation of the production uses. */
public final class ProductionPreparationInputs {
	private ProductionPreparationInputs() {}

	/** The values saved with the last calculation, while product, recipe and lot still match. */
	public static Map<String, BigDecimal> values(MProduction production) {
		return ProductionPlanningService.savedManualInputs(production);
	}
}
