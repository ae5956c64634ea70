/*
 * Tests the liquid production calculation. A mixture request of mass percentages and densities
 * yields tank loads and a mixture density. Partial consumptions over successive packings add up to
 * the weighed mass. Bad percentages, a missing density, or packing beyond the plan are refused
 * with messages.
 */
package org.compiere.model.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.compiere.model.production.LiquidProductionCalculator.Ingredient;
import org.compiere.model.production.LiquidProductionCalculator.Request;
import org.junit.jupiter.api.Test;

class LiquidProductionCalculatorTest {

	private static Request request(String percent, String density) {
		// Ingredient 1 is fixed at 80% with density 0.79; ingredient 2 takes its percent and
		// density from the arguments, and a null density builds an ingredient without one.
		return new Request(BigDecimal.TEN, BigDecimal.valueOf(100), List.of(
				new Ingredient("1", new BigDecimal("80"), new BigDecimal("0.79")),
				new Ingredient("2", new BigDecimal(percent), density == null ? null : new BigDecimal(density))),
				new BigDecimal("0.5"), "production:1", "liquid-v1");
	}

	@Test
	void theMixtureIsLoadedInTanksAndItsFillsAddUpToTheWeighedMass() {
		LiquidProductionCalculator.Result result = LiquidProductionCalculator.calculate(request("20", "1"));
		// The loads are 0.5, the 0.5 passed in the request, and 0.325; together they make 0.825.
		assertEquals("[0.5, 0.325]", result.tankLoadsKg().toString());
		// 1 / (0.80 / 0.79 + 0.20 / 1) = 1 / 1.212658 = 0.824635, the mass-weighted harmonic mean
		// at six decimals.
		assertEquals(new BigDecimal("0.824635"), result.density());
		BigDecimal consumed = BigDecimal.ZERO;
		// Each call gets the running total consumed so far; at 10 of 10 units it returns what is
		// left, so the parts add up exactly to the weighed mass.
		for (int packed : new int[] { 4, 7, 10 })
			consumed = consumed.add(LiquidProductionCalculator.partialConsumption(result.totalWeighKg(),
					BigDecimal.valueOf(packed), BigDecimal.TEN, consumed));
		assertEquals(result.totalWeighKg(), consumed);
		// A tolerance of 2 around 0.824635 gives a range that contains 0.84.
		assertTrue(LiquidProductionCalculator.densityRange(result.density(), BigDecimal.valueOf(2))
				.contains(new BigDecimal("0.84")));
	}

	@Test
	void percentagesMustAddUpToAHundredEveryIngredientNeedsADensityAndPackingStopsAtThePlan() {
		// 80 + 10 = 90, so the percentages fall short of 100.
		assertEquals("Los porcentajes en masa de la mezcla suman 90 y deben sumar 100.", assertThrows(
				IllegalArgumentException.class, () -> LiquidProductionCalculator.calculate(request("10", "1"))).getMessage());
		assertEquals("El ingrediente 2 no tiene densidad positiva.", assertThrows(IllegalArgumentException.class,
				() -> LiquidProductionCalculator.calculate(request("20", null))).getMessage());
		// Packing 11 units against a plan of 10 is refused, even though the whole mass has already
		// been consumed.
		assertEquals("Las unidades envasadas superan las planificadas.", assertThrows(IllegalArgumentException.class,
				() -> LiquidProductionCalculator.partialConsumption(new BigDecimal("0.825"), BigDecimal.valueOf(11),
						BigDecimal.TEN, new BigDecimal("0.825"))).getMessage());
	}
}
