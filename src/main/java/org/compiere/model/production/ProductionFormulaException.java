package org.compiere.model.production;

import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.CLogger;

/**
 * A formula of a production that cannot be computed, told with the products and attribute involved
 * so that the user can mend the master data.
 */
public class ProductionFormulaException extends AdempiereException {
  private static final long serialVersionUID = 1L;
  private static final CLogger log = CLogger.getCLogger(ProductionFormulaException.class);

  public final int productionId;

  /**
   * missingValue: the output has no value for the attribute; foreignAttribute: the attribute is not
   * one of the output; duplicate: the component has more than one quantity formula.
   */
  public ProductionFormulaException(
      Properties ctx,
      int productionId,
      String componentLabel,
      String outputLabel,
      String attributeName,
      int attributeId,
      boolean missingValue,
      boolean foreignAttribute,
      boolean duplicate) {
    this(productionId, duplicate
        ? "El producto " + componentLabel + " tiene más de una fórmula de cantidad; deje una sola para producir "
            + outputLabel + "."
        : "La fórmula de cantidad de " + componentLabel + " usa el atributo " + attributeName + " (ID "
            + attributeId + ")" + (foreignAttribute ? ", que no pertenece al producto " + outputLabel
            : missingValue ? ", que no tiene valor en " + outputLabel : " de " + outputLabel) + ".");
  }

  private ProductionFormulaException(int productionId, String message) {
    super(message);
    this.productionId = productionId;
  }

  public static ProductionFormulaException duplicate(
      Properties ctx, int productionId, String componentLabel, String outputLabel) {
    return new ProductionFormulaException(
        ctx, productionId, componentLabel, outputLabel, null, 0, false, false, true);
  }

  public static ProductionFormulaException productField(
      Properties ctx,
      int productionId,
      String productLabel,
      String outputLabel,
      String fieldLabel,
      String reference) {
    return new ProductionFormulaException(productionId, "El campo " + fieldLabel + " (" + reference
        + ") del producto " + productLabel + " no tiene valor numérico para producir " + outputLabel + ".");
  }

  /** Saves the error as the last one of the session for the production's window; returns it. */
  public static ProductionFormulaException record(ProductionFormulaException failure) {
    log.saveError("Error", "M_Production_ID=" + failure.productionId + ": " + failure.getMessage());
    return failure;
  }
}
