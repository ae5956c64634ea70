/*
 * Validates a Request, derives mixture density and mass, splits the mass across the ingredients
 * and then across tanks, and returns every figure in a Result. densityRange and partialConsumption
 * are separate helpers that work on figures such a Result provides.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Mixture of a liquid production: N units of v ml each, from ingredients given by mass percent and
 * density (g/ml). The mixture density is 1 / Σ(percent/100 / density), its mass N × v × density /
 * 1000 kg, each ingredient is weighed to the gram, and the total is loaded in tanks of the given
 * capacity, the last one taking the remainder.
 */
public final class LiquidProductionCalculator {
  /**
   * Three decimals of kilograms is one gram; theoretical masses keep three more.
   */
  private static final int KG_SCALE = 3, DENSITY_SCALE = 6;
  private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

  private LiquidProductionCalculator() {}

  public record Ingredient(String key, BigDecimal massPercent, BigDecimal density) {}

  public record Request(
      BigDecimal units,
      BigDecimal volume,
      List<Ingredient> ingredients,
      BigDecimal tankCapacity,
      String reference,
      String version) {}

  public record IngredientResult(String key, BigDecimal theoreticalMassKg, BigDecimal weighKg) {}

  public record Result(
      BigDecimal units,
      BigDecimal unitVolumeMl,
      BigDecimal theoreticalMassKg,
      BigDecimal totalWeighKg,
      BigDecimal density,
      BigDecimal tankCapacityKg,
      List<BigDecimal> tankLoadsKg,
      List<IngredientResult> ingredients) {}

  /** Inclusive density band. */
  public record Range(BigDecimal minimum, BigDecimal maximum) {
    public boolean contains(BigDecimal value) {
      return value != null && value.compareTo(minimum) >= 0 && value.compareTo(maximum) <= 0;
    }
  }

  public static Result calculate(Request request) {
    // Only the version string "liquid-v1" is accepted.
    if (!"liquid-v1".equals(request.version()))
      throw new IllegalArgumentException("Versión de cálculo líquido no soportada: " + request.version());
    if (request.units() == null || request.units().signum() <= 0)
      throw new IllegalArgumentException("La cantidad de unidades debe ser positiva.");
    if (request.volume() == null || request.volume().signum() <= 0)
      throw new IllegalArgumentException("El volumen por unidad debe ser positivo.");
    if (request.tankCapacity() == null || request.tankCapacity().signum() <= 0)
      throw new IllegalArgumentException("La capacidad del estanque debe ser positiva.");
    if (request.ingredients() == null || request.ingredients().isEmpty())
      throw new IllegalArgumentException("La mezcla no tiene ingredientes.");
    BigDecimal percent = BigDecimal.ZERO, specificVolume = BigDecimal.ZERO;
    for (Ingredient ingredient : request.ingredients()) {
      if (ingredient.massPercent() == null || ingredient.massPercent().signum() <= 0)
        throw new IllegalArgumentException("El ingrediente " + ingredient.key() + " no tiene un porcentaje positivo.");
      if (ingredient.density() == null || ingredient.density().signum() <= 0)
        throw new IllegalArgumentException("El ingrediente " + ingredient.key() + " no tiene densidad positiva.");
      percent = percent.add(ingredient.massPercent());
      // Each term is millilitres per gram: 50% at 1.0 g/ml and 50% at 0.8 g/ml add 0.5 + 0.625 =
      // 1.125, giving a density of 0.888889.
      specificVolume = specificVolume.add(ingredient.massPercent()
          .divide(HUNDRED.multiply(ingredient.density()), MathContext.DECIMAL128));
    }
    // compareTo ignores scale, so 100.00 passes as 100.
    if (percent.compareTo(HUNDRED) != 0)
      throw new IllegalArgumentException("Los porcentajes en masa de la mezcla suman " + percent.stripTrailingZeros().toPlainString() + " y deben sumar 100.");
    BigDecimal density = BigDecimal.ONE.divide(specificVolume, MathContext.DECIMAL128);
    // For example, 1000 units of 500 ml at 0.888889 g/ml give 444.444 kg.
    BigDecimal mass = request.units().multiply(request.volume()).multiply(density)
        .divide(BigDecimal.valueOf(1000), MathContext.DECIMAL128);
    List<IngredientResult> ingredients = new ArrayList<>();
    BigDecimal total = BigDecimal.ZERO;
    for (Ingredient ingredient : request.ingredients()) {
      BigDecimal theoretical = mass.multiply(ingredient.massPercent()).divide(HUNDRED, MathContext.DECIMAL128);
      // Each ingredient is rounded to the gram on its own, so total may differ by a few grams from
      // the rounded theoretical mass.
      BigDecimal weigh = theoretical.setScale(KG_SCALE, RoundingMode.HALF_UP);
      ingredients.add(new IngredientResult(ingredient.key(),
          theoretical.setScale(KG_SCALE + 3, RoundingMode.HALF_UP), weigh));
      total = total.add(weigh);
    }
    List<BigDecimal> tanks = new ArrayList<>();
    // A total of 2500 kg with 1000 kg tanks gives 1000, 1000 and 500; an exact multiple leaves no
    // empty last tank.
    for (BigDecimal left = total; left.signum() > 0; left = left.subtract(request.tankCapacity()))
      tanks.add(left.min(request.tankCapacity()));
    return new Result(request.units(), request.volume(), mass.setScale(KG_SCALE, RoundingMode.HALF_UP), total,
        density.setScale(DENSITY_SCALE, RoundingMode.HALF_UP), request.tankCapacity(), tanks, ingredients);
  }

  /** density ± tolerancePct percent of it. */
  public static Range densityRange(BigDecimal density, BigDecimal tolerancePct) {
    // A density of 0.9 with tolerance 2 gives a margin of 0.018 and the band 0.882 to 0.918.
    BigDecimal margin = density.multiply(tolerancePct).divide(HUNDRED, MathContext.DECIMAL128);
    return new Range(density.subtract(margin), density.add(margin));
  }

  /**
   * Kilograms of mixture that a fill consumes: the share of weighKg of the units packed after it,
   * rounded to the gram, less what earlier fills consumed, so that the fills add up to weighKg.
   */
  public static BigDecimal partialConsumption(
      BigDecimal weighKg, BigDecimal packedAfter, BigDecimal plannedUnits, BigDecimal consumedKgSoFar) {
    if (plannedUnits.signum() <= 0 || packedAfter.compareTo(plannedUnits) > 0)
      throw new IllegalArgumentException("Las unidades envasadas superan las planificadas.");
    // packedAfter is cumulative: for 10 kg over 3 units, the fills consume 3.333, then 6.667 −
    // 3.333 = 3.334, then 10 − 6.667 = 3.333, which sum to exactly 10.
    return weighKg.multiply(packedAfter).divide(plannedUnits, KG_SCALE, RoundingMode.HALF_UP)
        .subtract(consumedKgSoFar);
  }
}
