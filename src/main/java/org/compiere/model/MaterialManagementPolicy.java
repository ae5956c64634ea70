package org.compiere.model;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * Material management policy "empty locations first": a product whose policy (MMPolicy of its
 * category, else of its client) is V takes its stock from the locations that hold the least of it,
 * so that they are emptied.
 */
public final class MaterialManagementPolicy
{
	/** MMPolicy value: Vaciar ubicaciones. */
	public static final String MMPOLICY_ClearLocations = "V";

	private MaterialManagementPolicy()
	{
	}

	public static boolean clearsLocations(MProduct product)
	{
		return product != null && product.get_ID() > 0 && MMPOLICY_ClearLocations.equals(product.getMMPolicy());
	}

	/**
	 * Reorders the candidates in place by the quantity their location holds in total, smallest first,
	 * then by locator; the candidates of one location keep their order.
	 */
	public static <T> void prioritizeSmallestLocations(List<T> candidates, ToIntFunction<? super T> locator,
			Function<? super T, BigDecimal> available)
	{
		Map<Integer, BigDecimal> totals = new HashMap<>();
		for (T candidate : candidates)
			totals.merge(locator.applyAsInt(candidate), available.apply(candidate), BigDecimal::add);
		candidates.sort(Comparator.<T, BigDecimal>comparing(candidate -> totals.get(locator.applyAsInt(candidate)))
				.thenComparingInt(locator));
	}
}
