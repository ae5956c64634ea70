/*
 * Parses, validates and evaluates JSON formula definitions attached to numeric product attributes,
 * checking session, role, tenant, organisation and column access before it reads any attribute,
 * product or attribute-set record. Public entry points build an Evaluation through context, or
 * through separatedContext when the fixed-attribute service reports it is installed. Both gather
 * numeric values from attribute set instances, fixed product values, drafts and caller scalars,
 * and parse every formula attribute of the product. Evaluation.calculate resolves formulas
 * recursively, memoising each result and writing it back into the shared values map so later
 * formulas read it. Validation entry points walk the dependency graph with a done set and an
 * active set to reject cycles and oversized graphs.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAttribute;
import org.compiere.model.MAttributeSet;
import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MColumn;
import org.compiere.model.MProduct;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.ProductFixedAttributeService;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.DisplayType;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/** Parses and resolves tenant-scoped formula attributes. */
public final class FormulaDefinitionService {

  /**
   * Column on M_Attribute holding the formula JSON; it is read through ProductionData.text, and
   * requireColumns checks the role's access to it before each use.
   */
  private static final String JSON_COLUMN = "AJ_FormulaJSON";

  private FormulaDefinitionService() {}

  /**
   * Thrown by productFieldValue when a referenced product column is absent from the loaded product
   * or holds no numeric value. The public fields let callers show the product label, the
   * translated field label and the raw MProduct.* reference apart from the message.
   */
  public static final class ProductFieldValueException extends AdempiereException {
    private static final long serialVersionUID = 1L;

    public final String productLabel;
    public final String fieldLabel;
    public final String reference;

    private ProductFieldValueException(String product, String field, String reference) {
      super("El campo " + field + " del producto " + product + " no tiene valor numérico para la fórmula.");
      productLabel = product;
      fieldLabel = field;
      this.reference = reference;
    }
  }

  /**
   * Result of a snapshot evaluation: values holds "attribute.<id>" keys plus any non-attribute
   * scalar keys, and deferredAttributeIds lists formula attributes that need production context.
   * Both are copied in insertion order and wrapped read-only, so later changes to the Evaluation
   * maps do not reach the caller.
   */
  public static final class AttributeSnapshot {
    public final Map<String, BigDecimal> values;
    public final Set<Integer> deferredAttributeIds;

    private AttributeSnapshot(Map<String, BigDecimal> values, Set<Integer> deferred) {
      this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
      deferredAttributeIds = Collections.unmodifiableSet(new LinkedHashSet<>(deferred));
    }
  }

  /**
   * Signals a formula that needs production data (order or parent keys, component rows or a target
   * product); attributeSnapshot catches it to defer that attribute instead of failing the whole
   * snapshot.
   */
  public static final class ContextRequiredException extends AdempiereException {
    private static final long serialVersionUID = 1L;

    public ContextRequiredException(String message) {
      super(message);
    }
  }

  /**
   * Value type "F" marks a formula attribute; a null attribute yields false.
   */
  public static boolean isFormulaAttribute(MAttribute attribute) {
    return attribute != null && "F".equals(attribute.getAttributeValueType());
  }

  /**
   * Counts as numeric for formulas when the type is "N" or "F", because a formula result is itself
   * a number that other formulas may reference.
   */
  public static boolean isNumericAttribute(MAttribute attribute) {
    return attribute != null
        && ("N".equals(attribute.getAttributeValueType()) || isFormulaAttribute(attribute));
  }

  /**
   * Syntax check only: returns the canonical JSON from parse without any session, role or
   * reference checks.
   */
  public static String validateFormulaJSON(String json) {
    return parse(json).json();
  }

  /**
   * Full check before a formula is stored on an attribute. The role needs read-write access to
   * M_Attribute; an existing attribute (id above zero) is loaded with write checks, while a new
   * one needs write access to the session organisation. The JSON column must be writable and
   * AttributeValueType readable. Returns the canonical JSON from parse.
   */
  public static String validateAttributeFormula(
      Properties ctx, int attributeId, String json, String trx) {
    requireSession(ctx);
    MRole role = MRole.getDefault(ctx, false);
    if (role == null || !role.isTableAccess(MAttribute.Table_ID, false)) {
      throw fail("No tiene permiso para definir fórmulas de atributos.");
    }
    if (attributeId > 0) {
      requireAttribute(ctx, attributeId, true, trx);
    } else if (!role.isOrgAccess(Env.getAD_Org_ID(ctx), true)) {
      throw fail("No puede crear atributos en la organización actual.");
    }
    requireColumns(ctx, "M_Attribute", false, JSON_COLUMN);
    requireColumns(ctx, "M_Attribute", true, "AttributeValueType");
    Formula formula = parse(json);
    authorizeReferences(ctx, formula, trx);
    if (formula.target() != null) requireProduct(ctx, formula.target(), trx);
    // Only an existing attribute can already be referenced by others, so the dependency walk runs
    // only then; it starts from the new formula and reads each referenced formula attribute's
    // stored definition.
    if (attributeId > 0) {
      validateGraph(ctx, attributeId, formula, new HashSet<>(), new HashSet<>(), 0, trx);
    }
    return formula.json();
  }

  /**
   * Checks a formula meant for a fixed product-master attribute: after parsing and authorising its
   * references, the fixed graph walk rejects component targets, row data, non-product scalars and
   * instance attributes at every level.
   */
  public static String validateFixedAttributeFormula(
      Properties ctx, int attributeId, String json, String trx) {
    requireSession(ctx);
    Formula formula = parse(json);
    authorizeReferences(ctx, formula, trx);
    validateFixedGraph(ctx, attributeId, formula, new HashSet<>(), new HashSet<>(), 0, trx);
    return formula.json();
  }

  /**
   * Depth-first walk: done holds ids already fully checked and returns early on revisit, while
   * active holds the current path. It allows at most 64 levels and 128 ids across both sets. The
   * finally block always pops the id from active, even when a nested check throws.
   */
  private static void validateFixedGraph(
      Properties ctx,
      int attributeId,
      Formula formula,
      Set<Integer> done,
      Set<Integer> active,
      int depth,
      String trx) {
    if (done.contains(attributeId)) return;
    // active.add returning false means attributeId is already on the current path. Example: A
    // references B and B references A; walking A adds A, the recursion into B adds B, then B's
    // reference back to A finds A still active and fails.
    if (depth >= 64 || active.size() + done.size() >= 128 || !active.add(attributeId)) {
      throw fail("La fórmula fija tiene un ciclo o supera el límite de dependencias.");
    }
    try {
      // A fixed formula must compute from master data alone, so a component target or anything
      // needing rows (row terms, component.* references or SUM) is rejected.
      if (formula.target() != null || needsRows(formula)) {
        throw fail("Una fórmula fija solo puede utilizar datos del maestro de producto.");
      }
      for (String reference : formula.references()) {
        Integer dependency = attributeReference(reference);
        // Non-attribute references are accepted only as MProduct.* fields, so order.*, parent.*
        // and any other key fail; productFieldMetadata then confirms the column exists, is
        // numeric, stored and readable.
        if (dependency == null) {
          if (!isProductFieldReference(reference)) {
            throw fail("Una fórmula fija no puede depender de cantidades, lotes ni documentos.");
          }
          productFieldMetadata(ctx, reference, trx);
          continue;
        }
        // Loaded with read checks; an instance attribute varies per instance, so a fixed formula
        // may not depend on one.
        MAttribute attribute = requireAttribute(ctx, dependency, false, trx);
        if (attribute.isInstanceAttribute()) {
          throw fail("Una fórmula fija no puede depender de un atributo de instancia.");
        }
        // Only formula dependencies need recursion; a plain numeric fixed attribute ends the path.
        if (isFormulaAttribute(attribute)) {
          validateFixedGraph(
              ctx,
              dependency,
              parse(ProductionData.text(attribute, JSON_COLUMN)),
              done,
              active,
              depth + 1,
              trx);
        }
      }
      // Marked done only after every reference passed, so a failure leaves it unmarked.
      done.add(attributeId);
    } finally {
      active.remove(attributeId);
    }
  }

  /**
   * Returns one attribute's stored formula after read checks, re-parsed into canonical form, with
   * every reference and the target product re-authorised for the current role.
   */
  public static JSONObject attributeFormula(Properties ctx, int attributeId, String trx) {
    MAttribute attribute = requireAttribute(ctx, attributeId, false, trx);
    if (!isFormulaAttribute(attribute)) throw fail("El atributo no es de tipo Fórmula.");
    requireColumns(ctx, "M_Attribute", true, JSON_COLUMN);
    Formula formula = parse(ProductionData.text(attribute, JSON_COLUMN));
    authorizeReferences(ctx, formula, trx);
    if (formula.target() != null) requireProduct(ctx, formula.target(), trx);
    return new JSONObject(formula.json());
  }

  /**
   * Evaluation without database access: the parsed formula runs directly against the given scalars
   * and rows.
   */
  public static BigDecimal evaluateFormulaJSON(
      String json, Map<String, BigDecimal> scalars, List<Map<String, BigDecimal>> rows) {
    return evaluate(parse(json), scalars, rows);
  }

  /**
   * Evaluates all formula attributes outside production with no draft and no scalars; a formula
   * needing production context throws ContextRequiredException out of this method rather than
   * being deferred. The returned map is a mutable copy.
   */
  public static Map<String, BigDecimal> attributes(
      Properties ctx, int productId, int asiId, String trx) {
    Evaluation evaluation =
        context(ctx, productId, asiId, Map.of(), Map.of(), List.of(), false, trx);
    // Formula ids come in attribute-id order; calculate memoises, so a formula already computed as
    // a dependency is not evaluated twice.
    for (Integer id : evaluation.formulas.keySet()) evaluation.calculate(id, 0);
    return new LinkedHashMap<>(evaluation.values);
  }

  /**
   * Like attributes, but draft values overlay stored ones and formulas needing production context
   * are collected as deferred instead of failing.
   */
  public static AttributeSnapshot attributeSnapshot(
      Properties ctx, int productId, int asiId, Map<String, BigDecimal> draft, String trx) {
    Evaluation evaluation =
        context(ctx, productId, asiId, draft, Map.of(), List.of(), false, trx);
    Set<Integer> deferred = new LinkedHashSet<>();
    for (Integer id : evaluation.formulas.keySet()) {
      // A dependency that needs context also defers its dependents: if formula 20 references
      // attribute.10 and 10 uses order.qty, the loop reaches 10 first and defers it, then
      // calculating 20 recurses into 10, the exception escapes both, and 20 is deferred too.
      try {
        evaluation.calculate(id, 0);
      } catch (ContextRequiredException contextual) {
        deferred.add(id);
        // Drops any value for the deferred attribute so the snapshot never reports a value and a
        // deferral for the same id.
        evaluation.values.remove("attribute." + id);
      }
    }
    return new AttributeSnapshot(evaluation.values, deferred);
  }

  /**
   * Snapshot built only from fixed product attributes: fixedOnly skips the attribute set and
   * instance, so asiId is 0. Each formula here already passed validateFixedAttributeFormula inside
   * separatedContext, which rules out the order, parent, row and target references that make
   * calculate throw ContextRequiredException, so the deferred set is empty.
   */
  public static AttributeSnapshot fixedAttributeSnapshot(
      Properties ctx, int productId, Map<String, BigDecimal> draft, String trx) {
    Evaluation evaluation =
        separatedContext(
            ctx, productId, 0, draft, Map.of(), List.of(), false, trx, true);
    for (Integer id : evaluation.formulas.keySet()) evaluation.calculate(id, 0);
    return new AttributeSnapshot(evaluation.values, Set.of());
  }

  /**
   * Evaluates one formula attribute and its dependencies with the draft overlaid; fails when the
   * id is not among the product's formula attributes.
   */
  public static BigDecimal evaluateAttribute(
      Properties ctx,
      int attributeId,
      int productId,
      int asiId,
      Map<String, BigDecimal> draft,
      String trx) {
    Evaluation evaluation =
        context(ctx, productId, asiId, draft, Map.of(), List.of(), false, trx);
    if (!evaluation.formulas.containsKey(attributeId)) {
      throw fail("El atributo no es de tipo Fórmula.");
    }
    return evaluation.calculate(attributeId, 0);
  }

  public static Map<String, BigDecimal> attributesForProduction(
      Properties ctx,
      int productId,
      int asiId,
      BigDecimal orderQty,
      Map<String, BigDecimal> parentContext,
      List<Map<String, BigDecimal>> rows,
      String trx) {
    return attributesForProduction(
        ctx, productId, asiId, orderQty, parentContext, rows, Map.of(), trx);
  }

  /**
   * Production evaluation of all formula attributes with a positive order quantity. Parent keys
   * are namespaced: {"attribute.5": 2} becomes parent.attribute.5 while "parent.qty" stays as it
   * is. Prefixed keys no longer look like attribute references, so the context builders copy them
   * instead of rejecting them as foreign to this product.
   */
  public static Map<String, BigDecimal> attributesForProduction(
      Properties ctx,
      int productId,
      int asiId,
      BigDecimal orderQty,
      Map<String, BigDecimal> parentContext,
      List<Map<String, BigDecimal>> rows,
      Map<String, BigDecimal> draft,
      String trx) {
    if (orderQty == null || orderQty.signum() <= 0) {
      throw fail("Cantidad de producción positiva obligatoria.");
    }
    Map<String, BigDecimal> scalars = new LinkedHashMap<>();
    scalars.put("order.qty", orderQty);
    if (parentContext != null) {
      parentContext.forEach(
          (key, value) -> scalars.put(key.startsWith("parent.") ? key : "parent." + key, value));
    }
    Evaluation evaluation =
        context(ctx, productId, asiId, draft, scalars, rows, true, trx);
    for (Integer id : evaluation.formulas.keySet()) evaluation.calculate(id, 0);
    return new LinkedHashMap<>(evaluation.values);
  }

  /**
   * Lists attributes that formulas need but that have neither a stored nor a draft value, mapping
   * "attribute.<id>" to the attribute name. References come from the output product's formulas and
   * from each component's single quantity formula. Formula attributes are computed, so they are
   * never listed. With the fixed-attribute service installed, a missing non-instance attribute
   * fails at once, telling the user to fill it on the product master.
   */
  public static Map<String, String> missingProductionInputs(
      Properties ctx,
      int productId,
      int asiId,
      Set<Integer> components,
      Map<String, BigDecimal> draft,
      String trx) {
    // Built in production mode, so calculate's contextual paths are irrelevant; only the formula
    // map, allowed ids and loaded values are used.
    Evaluation output = context(ctx, productId, asiId, draft, Map.of(), List.of(), true, trx);
    Set<Integer> required = new LinkedHashSet<>();
    for (Formula formula : output.formulas.values()) {
      for (String ref : formula.references()) {
        Integer id = attributeReference(ref);
        if (id != null) required.add(id);
      }
    }
    for (int componentId : components) {
      // Each component gets the same product authorisation; more than one quantity formula on one
      // component is ambiguous and fails.
      MProduct component = requireProduct(ctx, componentId, trx);
      List<MAttribute> flagged = quantityAttributes(ctx, component, trx);
      if (flagged.size() > 1) {
        throw fail("El producto " + productLabel(component) + " tiene más de una fórmula de cantidad.");
      }
      for (MAttribute attribute : flagged) {
        Formula formula = parse(ProductionData.text(attribute, JSON_COLUMN));
        authorizeReferences(ctx, formula, trx);
        for (String ref : formula.references()) {
          // Strip the "parent." prefix so parent attribute references resolve as attributes.
          Integer id = attributeReference(ref.startsWith("parent.attribute.") ? ref.substring(7) : ref);
          if (id != null) required.add(id);
        }
      }
    }
    Map<String, String> missing = new LinkedHashMap<>();
    for (int id : required) {
      // Every required id must belong to the output product's numeric attributes; a component
      // formula referencing parent.attribute.77, where 77 is not in the output set, fails here.
      if (!output.allowed.contains(id)) {
        throw fail("La fórmula referencia un atributo ajeno al conjunto del producto a producir.");
      }
      if (!output.formulas.containsKey(id) && !output.values.containsKey("attribute." + id)) {
        MAttribute attribute = requireAttribute(ctx, id, false, trx);
        if (ProductFixedAttributeService.isInstalled(trx) && !attribute.isInstanceAttribute()) {
          throw fail("Complete el atributo fijo " + attribute.getName() + " en el maestro de producto.");
        }
        missing.put("attribute." + id, attribute.getName());
      }
    }
    return Collections.unmodifiableMap(missing);
  }

  public static Map<Integer, BigDecimal> evaluateBoundQuantities(
      Properties ctx,
      int productId,
      int asiId,
      Map<String, BigDecimal> scalars,
      List<Map<String, BigDecimal>> rows,
      String trx) {
    return evaluateBoundQuantities(ctx, productId, asiId, scalars, rows, Map.of(), trx);
  }

  /**
   * Computes per-component consumption from formulas carrying targetProductId, keyed by target
   * product id; at most one formula per target, and no negative result. Formulas without a target
   * are skipped here, though calculate may still evaluate them as dependencies.
   */
  public static Map<Integer, BigDecimal> evaluateBoundQuantities(
      Properties ctx,
      int productId,
      int asiId,
      Map<String, BigDecimal> scalars,
      List<Map<String, BigDecimal>> rows,
      Map<String, BigDecimal> draft,
      String trx) {
    Evaluation evaluation =
        context(ctx, productId, asiId, draft, scalars, rows, true, trx);
    Map<Integer, BigDecimal> result = new LinkedHashMap<>();
    for (Map.Entry<Integer, Formula> entry : evaluation.formulas.entrySet()) {
      Integer target = entry.getValue().target();
      if (target == null) continue;
      if (result.containsKey(target)) {
        throw fail("Hay más de un atributo Fórmula vinculado al mismo componente.");
      }
      BigDecimal qty = evaluation.calculate(entry.getKey(), 0);
      if (qty.signum() < 0) {
        throw fail("La fórmula de consumo no puede devolver una cantidad negativa.");
      }
      result.put(target, qty);
    }
    return Collections.unmodifiableMap(result);
  }

  public static BigDecimal evaluateQuantityFormula(
      Properties ctx,
      int productId,
      int asiId,
      BigDecimal orderQty,
      Map<String, BigDecimal> parentContext,
      List<Map<String, BigDecimal>> rows,
      String trx) {
    return evaluateQuantityFormula(
        ctx, productId, asiId, orderQty, parentContext, rows, Map.of(), trx);
  }

  /**
   * Returns the product's own quantity from its single quantity formula, or null when there is
   * none. Unlike attributesForProduction a zero quantity is accepted and null rows become an empty
   * list; only the quantity formula and its dependencies are calculated.
   */
  public static BigDecimal evaluateQuantityFormula(
      Properties ctx,
      int productId,
      int asiId,
      BigDecimal orderQty,
      Map<String, BigDecimal> parentContext,
      List<Map<String, BigDecimal>> rows,
      Map<String, BigDecimal> draft,
      String trx) {
    if (orderQty == null || orderQty.signum() < 0) {
      throw fail("La cantidad previa del producto no puede ser negativa.");
    }
    Map<String, BigDecimal> scalars = new LinkedHashMap<>();
    scalars.put("order.qty", orderQty);
    if (parentContext != null) {
      parentContext.forEach(
          (key, value) -> scalars.put(key.startsWith("parent.") ? key : "parent." + key, value));
    }
    Evaluation evaluation =
        context(ctx, productId, asiId, draft, scalars, rows == null ? List.of() : rows, true, trx);
    return ownQuantity(evaluation);
  }

  /**
   * Evaluates a component's quantity formula against the output product's context, returning null
   * when the component has none. Each attribute reference must be an output attribute with a value
   * in the scalars; otherwise a ProductionFormulaException carries the labels, attribute name and
   * id, the two throws differing only in their three boolean arguments.
   */
  public static BigDecimal evaluateComponentQuantity(
      Properties ctx,
      int productionId,
      int componentId,
      int outputProductId,
      BigDecimal orderQty,
      Map<String, BigDecimal> outputContext,
      List<Map<String, BigDecimal>> rows,
      String trx) {
    MProduct component = requireProduct(ctx, componentId, trx);
    MProduct output = requireProduct(ctx, outputProductId, trx);
    requireColumns(
        ctx, "M_Product", true, "Name", "Value", "M_AttributeSet_ID");
    if (orderQty == null || orderQty.signum() < 0) {
      throw fail("La cantidad final de producción no puede ser negativa.");
    }
    requireColumns(
        ctx,
        "M_Attribute",
        true,
        JSON_COLUMN,
        "AJ_IsQuantityFormula",
        "AttributeValueType",
        "Name");
    List<MAttribute> flagged = quantityAttributes(ctx, component, trx);
    if (flagged.isEmpty()) return null;
    if (flagged.size() > 1) {
      throw ProductionFormulaException.duplicate(
          ctx, productionId, productLabel(component), productLabel(output));
    }
    MAttribute definition = flagged.get(0);
    Formula formula = parse(ProductionData.text(definition, JSON_COLUMN));
    authorizeReferences(ctx, formula, trx);
    // Output ids include fixed numeric attributes when the fixed service is installed, then the
    // set's attributes.
    Set<Integer> outputAttributes = attributeIds(ctx, output, trx);
    Map<String, BigDecimal> scalars = new LinkedHashMap<>();
    if (outputContext != null) {
      outputContext.forEach(
          (key, value) -> {
            // Null values and non-attribute keys are dropped, so outputContext cannot override
            // parent.qty or order.qty. Example: {"attribute.5": 3, "order.qty": 9} yields
            // attribute.5=3 and parent.attribute.5=3, and both quantities then come from orderQty.
            if (value != null && key.startsWith("attribute.")) {
              scalars.put(key, value);
              scalars.put("parent." + key, value);
            }
          });
    }
    scalars.put("parent.qty", orderQty);
    scalars.put("order.qty", orderQty);
    // Checked before evaluation so the error names the attribute instead of the engine failing on
    // an unknown key.
    for (String ref : formula.references()) {
      Integer id = attributeReference(ref);
      if (id == null) continue;
      MAttribute referenced = requireAttribute(ctx, id, false, trx);
      if (!outputAttributes.contains(id)) {
        throw new ProductionFormulaException(
            ctx,
            productionId,
            productLabel(component),
            productLabel(output),
            referenced.getName(),
            id,
            false,
            true,
            false);
      }
      if (!scalars.containsKey(ref)) {
        throw new ProductionFormulaException(
            ctx,
            productionId,
            productLabel(component),
            productLabel(output),
            referenced.getName(),
            id,
            true,
            false,
            false);
      }
    }
    // Product field values are read from the component, not the output product.
    for (String ref : formula.references()) {
      if (isProductFieldReference(ref)) {
        scalars.put(ref, productFieldValue(ctx, component, ref, trx));
      }
    }
    // The formula's target product is not used here; all rows go to the engine.
    BigDecimal result = evaluate(formula, scalars, rows == null ? List.of() : rows);
    if (result.signum() < 0) {
      throw fail("La fórmula de cantidad del componente no puede devolver un consumo negativo.");
    }
    return result;
  }

  /**
   * Number of active quantity formulas on the product's attribute set after read checks on both
   * tables; 0 when the product has no set.
   */
  public static int quantityFormulaCount(Properties ctx, int productId, String trx) {
    MProduct product = requireProduct(ctx, productId, trx);
    requireColumns(ctx, "M_Product", true, "Name", "Value", "M_AttributeSet_ID");
    requireColumns(
        ctx, "M_Attribute", true, JSON_COLUMN, "AJ_IsQuantityFormula", "AttributeValueType", "Name");
    return quantityAttributes(ctx, product, trx).size();
  }

  /**
   * Finds formula attributes flagged AJ_IsQuantityFormula that the product's set uses, in the
   * session tenant or system tenant 0, ordered by id. With the fixed service installed only
   * instance attributes count. Fetching 129 rows detects more than 128 without loading the whole
   * list, and each row is re-checked for role and organisation access.
   */
  private static List<MAttribute> quantityAttributes(
      Properties ctx, MProduct product, String trx) {
    if (product.getM_AttributeSet_ID() <= 0) return List.of();
    requireAttributeSet(ctx, product.getM_AttributeSet_ID(), trx);
    String scope =
        ProductFixedAttributeService.isInstalled(trx) ? " AND IsInstanceAttribute='Y'" : "";
    List<MAttribute> result =
        new Query(
                ctx,
                "M_Attribute",
                "AD_Client_ID IN(0,?) AND IsActive='Y' AND AttributeValueType='F'"
                    + " AND AJ_IsQuantityFormula='Y'"
                    + scope
                    + " AND EXISTS (SELECT 1 FROM adempiere.M_AttributeUse u"
                    + " WHERE u.M_Attribute_ID=M_Attribute.M_Attribute_ID"
                    + " AND u.M_AttributeSet_ID=? AND u.IsActive='Y'"
                    + " AND u.AD_Client_ID IN(0,?))",
                trx)
            .setParameters(
                Env.getAD_Client_ID(ctx),
                product.getM_AttributeSet_ID(),
                Env.getAD_Client_ID(ctx))
            .setOrderBy("M_Attribute_ID")
            .setLimit(129)
            .list();
    if (result.size() > 128) throw fail("El conjunto excede 128 fórmulas de cantidad.");
    for (MAttribute attribute : result) {
      requireAttribute(ctx, attribute.get_ID(), false, trx);
    }
    return result;
  }

  /**
   * Numeric and formula attribute ids the product exposes: fixed ones from the fixed service when
   * installed, then the set's attributes, restricted to instance attributes in that mode. Fetching
   * 1025 rows detects more than 1024.
   */
  private static Set<Integer> attributeIds(Properties ctx, MProduct product, String trx) {
    boolean separated = ProductFixedAttributeService.isInstalled(trx);
    Set<Integer> result = new HashSet<>();
    if (separated) {
      for (ProductFixedAttributeService.ListValue fixed :
          ProductFixedAttributeService.list(ctx, product.get_ID(), trx)) {
        if (isNumericAttribute(fixed.attribute)) result.add(fixed.attributeId);
      }
    }
    // A product without a set still returns its fixed ids.
    if (product.getM_AttributeSet_ID() <= 0) return result;
    requireAttributeSet(ctx, product.getM_AttributeSet_ID(), trx);
    String scope = separated ? " AND IsInstanceAttribute='Y'" : "";
    List<MAttribute> attributes =
        new Query(
                ctx,
                "M_Attribute",
                "AD_Client_ID IN(0,?) AND IsActive='Y' AND AttributeValueType IN('N','F')"
                    + scope
                    + " AND EXISTS (SELECT 1 FROM adempiere.M_AttributeUse u"
                    + " WHERE u.M_Attribute_ID=M_Attribute.M_Attribute_ID"
                    + " AND u.M_AttributeSet_ID=? AND u.IsActive='Y'"
                    + " AND u.AD_Client_ID IN(0,?))",
                trx)
            .setParameters(
                Env.getAD_Client_ID(ctx),
                product.getM_AttributeSet_ID(),
                Env.getAD_Client_ID(ctx))
            .setLimit(1025)
            .list();
    if (attributes.size() > 1024) {
      throw fail("El conjunto excede 1024 atributos numéricos.");
    }
    for (MAttribute attribute : attributes) {
      if (requireAttribute(ctx, attribute.get_ID(), false, trx) != null) {
        result.add(attribute.get_ID());
      }
    }
    return result;
  }

  /**
   * Fails unless the set loads with that id, belongs to the session tenant or to system tenant 0,
   * and the role has organisation, table and record read access to it.
   */
  private static void requireAttributeSet(Properties ctx, int setId, String trx) {
    MAttributeSet set = new MAttributeSet(ctx, setId, trx);
    MRole role = MRole.getDefault(ctx, false);
    if (set.get_ID() != setId
        || (set.getAD_Client_ID() != 0
            && set.getAD_Client_ID() != Env.getAD_Client_ID(ctx))
        || role == null
        || !role.isOrgAccess(set.getAD_Org_ID(), false)
        || !role.isTableAccess(MAttributeSet.Table_ID, true)
        || !role.isRecordAccess(MAttributeSet.Table_ID, setId, true)) {
      throw fail("El conjunto de atributos no está autorizado.");
    }
  }

  /**
   * Result of attributesAndQuantity: every evaluated value, and the own quantity, which is null
   * when no quantity formula exists.
   */
  public record ProductionEvaluation(Map<String, BigDecimal> attributes, BigDecimal quantity) {}

  public static ProductionEvaluation attributesAndQuantity(
      Properties ctx,
      int productId,
      int asiId,
      BigDecimal input,
      Map<String, BigDecimal> parent,
      List<Map<String, BigDecimal>> rows,
      String trx) {
    return attributesAndQuantity(ctx, productId, asiId, input, parent, rows, null, trx);
  }

  /**
   * A null inheritedQuantity means the quantity formula is calculated normally.
   */
  public static ProductionEvaluation attributesAndQuantity(
      Properties ctx,
      int productId,
      int asiId,
      BigDecimal input,
      Map<String, BigDecimal> parent,
      List<Map<String, BigDecimal>> rows,
      BigDecimal inheritedQuantity,
      String trx) {
    return attributesAndQuantity(
        ctx, productId, asiId, input, parent, rows, inheritedQuantity, Map.of(), trx);
  }

  /**
   * Like attributesForProduction, plus the own quantity. A given inheritedQuantity replaces the
   * single quantity formula's result. Example: quantity formula 40 with inherited 12 puts 40→12 in
   * computed and attribute.40=12 in values; dependents read 12 and ownQuantity's calculate(40)
   * hits the memo.
   */
  public static ProductionEvaluation attributesAndQuantity(
      Properties ctx,
      int productId,
      int asiId,
      BigDecimal input,
      Map<String, BigDecimal> parent,
      List<Map<String, BigDecimal>> rows,
      BigDecimal inheritedQuantity,
      Map<String, BigDecimal> draft,
      String trx) {
    if (input == null || input.signum() <= 0) {
      throw fail("Cantidad de producción positiva obligatoria.");
    }
    Map<String, BigDecimal> scalars = new LinkedHashMap<>();
    scalars.put("order.qty", input);
    if (parent != null) {
      parent.forEach(
          (key, value) ->
              scalars.put(key.startsWith("parent.") ? key : "parent." + key, value));
    }
    Evaluation evaluation =
        context(ctx, productId, asiId, draft, scalars, rows, true, trx);
    Integer inheritedId = null;
    if (inheritedQuantity != null) {
      if (inheritedQuantity.signum() < 0) {
        throw fail("La cantidad heredada de producción no puede ser negativa.");
      }
      if (evaluation.quantityFormulaIds.size() != 1) {
        throw fail(
            "El conjunto de atributos debe tener una sola fórmula activa de cantidad para heredarla.");
      }
      inheritedId = evaluation.quantityFormulaIds.iterator().next();
      Formula inherited = evaluation.formulas.get(inheritedId);
      if (inherited.target() != null) {
        throw fail("La fórmula de cantidad no puede usar destino de componente.");
      }
      // Both maps are seeded: computed feeds calculate's memo and values feeds formulas that read
      // attribute.<id> as input.
      evaluation.computed.put(inheritedId, inheritedQuantity);
      evaluation.values.put("attribute." + inheritedId, inheritedQuantity);
    }
    for (Integer id : evaluation.formulas.keySet()) {
      if (!id.equals(inheritedId)) evaluation.calculate(id, 0);
    }
    return new ProductionEvaluation(
        Collections.unmodifiableMap(new LinkedHashMap<>(evaluation.values)),
        ownQuantity(evaluation));
  }

  /**
   * Needs exactly one quantity formula when any exists, no component target, and a non-negative
   * result; null means the set has no quantity formula.
   */
  private static BigDecimal ownQuantity(Evaluation evaluation) {
    if (evaluation.quantityFormulaIds.isEmpty()) return null;
    if (evaluation.quantityFormulaIds.size() != 1) {
      throw fail("El conjunto de atributos tiene más de una fórmula activa de cantidad.");
    }
    int id = evaluation.quantityFormulaIds.iterator().next();
    Formula formula = evaluation.formulas.get(id);
    if (formula.target() != null) {
      throw fail("La fórmula de cantidad no puede usar destino de componente.");
    }
    BigDecimal result = evaluation.calculate(id, 0);
    if (result == null || result.signum() < 0) {
      throw fail("La fórmula de cantidad no puede devolver un resultado negativo.");
    }
    return result;
  }

  /**
   * Builds the evaluation context in standard mode: authorise product and columns, bound scalars
   * to 1024 and rows to 10000, authorise the set, load its numeric and formula attributes by id,
   * parse and authorise every formula, read stored instance values, overlay the draft, then copy
   * non-attribute scalars.
   */
  private static Evaluation context(
      Properties ctx,
      int productId,
      int asiId,
      Map<String, BigDecimal> draft,
      Map<String, BigDecimal> scalars,
      List<Map<String, BigDecimal>> rows,
      boolean production,
      String trx) {
    if (ProductFixedAttributeService.isInstalled(trx)) {
      return separatedContext(
          ctx, productId, asiId, draft, scalars, rows, production, trx);
    }
    requireSession(ctx);
    MProduct product = requireProduct(ctx, productId, trx);
    MRole role = MRole.getDefault(ctx, false);
    requireColumns(
        ctx,
        "M_Product",
        true,
        "Name",
        "Value",
        "M_AttributeSet_ID",
        "M_AttributeSetInstance_ID");
    if (scalars == null || rows == null) throw fail("Contextos de cálculo obligatorios.");
    if (rows.size() > 10000 || scalars.size() > 1024) {
      throw fail("El contexto de cálculo excede sus límites.");
    }
    // Without a set there are no formulas, so only the scalars remain and the callers' loops do
    // nothing; asking for an instance then is an error.
    if (product.getM_AttributeSet_ID() <= 0) {
      if (asiId > 0) throw fail("El producto no tiene conjunto de atributos.");
      return new Evaluation(
          scalars, Map.of(), Set.of(), rows, production, Set.of(), ctx, product, trx);
    }
    MAttributeSet set = new MAttributeSet(ctx, product.getM_AttributeSet_ID(), trx);
    if (set.get_ID() <= 0
        || (set.getAD_Client_ID() != 0
            && set.getAD_Client_ID() != Env.getAD_Client_ID(ctx))
        || !role.isOrgAccess(set.getAD_Org_ID(), false)
        || !role.isTableAccess(MAttributeSet.Table_ID, true)
        || !role.isRecordAccess(MAttributeSet.Table_ID, set.get_ID(), true)) {
      throw fail("El conjunto de atributos no está autorizado.");
    }
    requireColumns(ctx, "M_Attribute", true, "Name", "AttributeValueType");
    List<MAttribute> attributes =
        new Query(
                ctx,
                "M_Attribute",
                "AD_Client_ID IN(0,?) AND IsActive='Y' AND AttributeValueType IN('N','F')"
                    + " AND EXISTS(SELECT 1 FROM adempiere.M_AttributeUse u"
                    + " WHERE u.M_Attribute_ID=M_Attribute.M_Attribute_ID"
                    + " AND u.M_AttributeSet_ID=? AND u.IsActive='Y'"
                    + " AND u.AD_Client_ID IN(0,?))",
                trx)
            .setParameters(
                Env.getAD_Client_ID(ctx), set.get_ID(), Env.getAD_Client_ID(ctx))
            .setOrderBy("M_Attribute_ID")
            .list();
    if (attributes.size() > 1024) {
      throw fail("El conjunto excede 1024 atributos numéricos.");
    }
    Map<Integer, Formula> formulas = new LinkedHashMap<>();
    Set<Integer> allowed = new HashSet<>();
    Set<Integer> quantityFormulaIds = new LinkedHashSet<>();
    for (MAttribute attribute : attributes) {
      requireAttribute(ctx, attribute.get_ID(), false, trx);
      allowed.add(attribute.get_ID());
      if (isFormulaAttribute(attribute)) {
        requireColumns(
            ctx,
            "M_Attribute",
            true,
            JSON_COLUMN,
            "AJ_IsQuantityFormula");
        Formula formula = parse(ProductionData.text(attribute, JSON_COLUMN));
        authorizeReferences(ctx, formula, trx);
        if (formula.target() != null) requireProduct(ctx, formula.target(), trx);
        formulas.put(attribute.get_ID(), formula);
        if (attribute.get_ValueAsBoolean("AJ_IsQuantityFormula")) quantityFormulaIds.add(attribute.get_ID());
      }
    }
    if (formulas.size() > 128) throw fail("El conjunto excede 128 atributos Fórmula.");
    // Stored numbers from the product's own instance and from the requested one.
    Map<String, BigDecimal> values = readRaw(ctx, product, asiId, trx);
    if (draft != null) {
      if (draft.size() > 1024) throw fail("Demasiados valores de borrador.");
      // Draft keys must be attribute.<id> inside the allowed set; a malformed attribute key throws
      // in attributeReference, and any other key fails here. Formula entries are skipped because
      // formulas are computed. A null value removes the stored one, so {"attribute.7": null}
      // leaves attribute 7 without a value.
      for (Map.Entry<String, BigDecimal> entry : draft.entrySet()) {
        Integer id = attributeReference(entry.getKey());
        if (id == null || !allowed.contains(id)) {
          throw fail("El borrador contiene una clave ajena al conjunto del producto.");
        }
        if (formulas.containsKey(id)) continue;
        if (entry.getValue() == null) values.remove(entry.getKey());
        else values.put(entry.getKey(), entry.getValue());
      }
    }
    // attribute.* scalars are validated but not copied, so callers cannot override stored or draft
    // values through scalars; keys such as order.qty or parent.* are copied unless null.
    for (Map.Entry<String, BigDecimal> entry : scalars.entrySet()) {
      Integer id = attributeReference(entry.getKey());
      if (id != null) {
        if (!allowed.contains(id)) {
          throw fail("El contexto contiene un atributo ajeno al producto.");
        }
        continue;
      }
      if (entry.getValue() != null) values.put(entry.getKey(), entry.getValue());
    }
    return new Evaluation(
        values, formulas, allowed, rows, production, quantityFormulaIds, ctx, product, trx);
  }

  private static Evaluation separatedContext(
      Properties ctx,
      int productId,
      int asiId,
      Map<String, BigDecimal> draft,
      Map<String, BigDecimal> scalars,
      List<Map<String, BigDecimal>> rows,
      boolean production,
      String trx) {
    return separatedContext(
        ctx, productId, asiId, draft, scalars, rows, production, trx, false);
  }

  /**
   * Context when fixed attributes are separated: fixed numeric attributes come from the fixed
   * service, instance attributes from the product's set; fixedOnly keeps only the fixed ones and
   * needs no set column. Fixed formula attributes must also pass the fixed-formula check and never
   * count as quantity formulas.
   */
  private static Evaluation separatedContext(
      Properties ctx,
      int productId,
      int asiId,
      Map<String, BigDecimal> draft,
      Map<String, BigDecimal> scalars,
      List<Map<String, BigDecimal>> rows,
      boolean production,
      String trx,
      boolean fixedOnly) {
    requireSession(ctx);
    MProduct product = requireProduct(ctx, productId, trx);
    if (fixedOnly) {
      requireColumns(ctx, "M_Product", true, "Name", "Value");
    } else {
      requireColumns(ctx, "M_Product", true, "Name", "Value", "M_AttributeSet_ID");
    }
    if (scalars == null
        || rows == null
        || rows.size() > 10000
        || scalars.size() > 1024) {
      throw fail("El contexto de cálculo no es válido o excede sus límites.");
    }
    List<MAttribute> attributes = new ArrayList<>();
    Set<Integer> fixedIds = new HashSet<>();
    Map<String, BigDecimal> values = new LinkedHashMap<>();
    for (ProductFixedAttributeService.ListValue fixed :
        ProductFixedAttributeService.list(ctx, productId, trx)) {
      if (!isNumericAttribute(fixed.attribute)) continue;
      attributes.add(fixed.attribute);
      fixedIds.add(fixed.attributeId);
      // Only type N fixed values seed values; fixed formula attributes are computed later.
      if ("N".equals(fixed.attribute.getAttributeValueType())
          && fixed.numberValue != null) {
        values.put("attribute." + fixed.attributeId, fixed.numberValue);
      }
    }
    if (!fixedOnly && product.getM_AttributeSet_ID() > 0) {
      requireAttributeSet(ctx, product.getM_AttributeSet_ID(), trx);
      attributes.addAll(
          new Query(
                  ctx,
                  "M_Attribute",
                  "AD_Client_ID IN(0,?) AND IsActive='Y' AND IsInstanceAttribute='Y'"
                      + " AND AttributeValueType IN('N','F')"
                      + " AND EXISTS(SELECT 1 FROM adempiere.M_AttributeUse u"
                      + " WHERE u.M_Attribute_ID=M_Attribute.M_Attribute_ID"
                      + " AND u.M_AttributeSet_ID=? AND u.IsActive='Y'"
                      + " AND u.AD_Client_ID IN(0,?))",
                  trx)
              .setParameters(
                  Env.getAD_Client_ID(ctx),
                  product.getM_AttributeSet_ID(),
                  Env.getAD_Client_ID(ctx))
              .setOrderBy("M_Attribute_ID")
              .list());
    } else if (!fixedOnly && asiId > 0) {
      throw fail("El producto no tiene un conjunto de atributos variables.");
    }
    if (attributes.size() > 1024) {
      throw fail("El producto supera 1024 atributos numéricos.");
    }
    Set<Integer> allowed = new HashSet<>();
    Set<Integer> quantityIds = new LinkedHashSet<>();
    Map<Integer, Formula> formulas = new LinkedHashMap<>();
    for (MAttribute attribute : attributes) {
      requireAttribute(ctx, attribute.get_ID(), false, trx);
      allowed.add(attribute.get_ID());
      if (isFormulaAttribute(attribute)) {
        String definition = ProductionData.text(attribute, JSON_COLUMN);
        // A fixed formula must also obey the fixed rules: product-master data only, no instance
        // attributes.
        if (fixedIds.contains(attribute.get_ID())) {
          validateFixedAttributeFormula(ctx, attribute.get_ID(), definition, trx);
        }
        Formula formula = parse(definition);
        authorizeReferences(ctx, formula, trx);
        if (formula.target() != null) requireProduct(ctx, formula.target(), trx);
        formulas.put(attribute.get_ID(), formula);
        if (attribute.get_ValueAsBoolean("AJ_IsQuantityFormula") && !fixedIds.contains(attribute.get_ID())) {
          quantityIds.add(attribute.get_ID());
        }
      }
    }
    if (formulas.size() > 128) throw fail("El producto supera 128 atributos Fórmula.");
    // A requested instance must be a valid selection for the product and belong to its set; then
    // only active numeric instance-attribute values of the product's tenant are read. Ids outside
    // allowed are skipped, while a value from an organisation the role cannot access aborts the
    // whole read.
    if (asiId > 0) {
      ProductAttributeIdentityService.requireSelection(ctx, productId, asiId, trx);
      MAttributeSetInstance instance = new MAttributeSetInstance(ctx, asiId, trx);
      if (instance.getM_AttributeSet_ID() != product.getM_AttributeSet_ID()) {
        throw fail("La instancia no corresponde al conjunto variable del producto.");
      }
      requireColumns(ctx, "M_AttributeInstance", true, "ValueNumber", "M_Attribute_ID");
      String sql =
          "SELECT i.M_Attribute_ID,i.ValueNumber,i.AD_Org_ID"
              + " FROM adempiere.M_AttributeInstance i"
              + " JOIN adempiere.M_Attribute a ON a.M_Attribute_ID=i.M_Attribute_ID"
              + " AND a.IsInstanceAttribute='Y'"
              + " WHERE i.M_AttributeSetInstance_ID=?"
              + " AND i.AD_Client_ID=?"
              + " AND a.AD_Client_ID IN(0,?) AND i.IsActive='Y'"
              + " AND i.ValueNumber IS NOT NULL"
              + " AND a.AttributeValueType='N'"
              + " AND a.IsActive='Y'";
      try (PreparedStatement statement = DB.prepareStatement(sql, trx)) {
        statement.setInt(1, asiId);
        statement.setInt(2, product.getAD_Client_ID());
        statement.setInt(3, product.getAD_Client_ID());
        try (ResultSet result = statement.executeQuery()) {
          while (result.next()) {
            int id = result.getInt(1);
            if (!allowed.contains(id)) continue;
            if (!MRole.getDefault(ctx, false).isOrgAccess(result.getInt(3), false)) {
              throw fail("No tiene acceso a los valores de esa organización.");
            }
            values.put("attribute." + id, result.getBigDecimal(2));
          }
        }
      } catch (SQLException failure) {
        throw new AdempiereException("No se pudieron leer los atributos variables.", failure);
      }
    }
    if (draft != null) {
      if (draft.size() > 1024) throw fail("Demasiados valores de borrador.");
      for (Map.Entry<String, BigDecimal> entry : draft.entrySet()) {
        Integer id = attributeReference(entry.getKey());
        if (id == null || !allowed.contains(id)) {
          throw fail("El borrador contiene un atributo ajeno al producto.");
        }
        if (formulas.containsKey(id)) continue;
        // In production a draft may restate a fixed value but not change it: equality by compareTo
        // (2.0 equals 2.00) or both null passes, anything else fails. Outside production the draft
        // overrides fixed values.
        if (production && fixedIds.contains(id)) {
          BigDecimal fixed = values.get(entry.getKey());
          if ((fixed == null ? entry.getValue() == null :
              entry.getValue() != null && fixed.compareTo(entry.getValue()) == 0)) {
            continue;
          }
          throw fail("Los atributos fijos se modifican en el maestro de producto.");
        }
        if (entry.getValue() == null) values.remove(entry.getKey());
        else values.put(entry.getKey(), entry.getValue());
      }
    }
    for (Map.Entry<String, BigDecimal> entry : scalars.entrySet()) {
      Integer id = attributeReference(entry.getKey());
      if (id != null) {
        if (!allowed.contains(id)) {
          throw fail("El contexto contiene un atributo ajeno al producto.");
        }
        continue;
      }
      if (entry.getValue() != null) values.put(entry.getKey(), entry.getValue());
    }
    return new Evaluation(
        values, formulas, allowed, rows, production, quantityIds, ctx, product, trx);
  }

  /**
   * Reads stored numbers for the product's default instance, then for asiId, skipping ids not
   * above zero and repeats. The SQL takes non-instance attributes only from the product's instance
   * and instance attributes only from asiId. Example: product instance 100 and asiId 200 give
   * non-instance values from 100 and instance values from 200; asiId 100 reads both kinds in one
   * pass.
   */
  private static Map<String, BigDecimal> readRaw(
      Properties ctx, MProduct product, int asiId, String trx) {
    Map<String, BigDecimal> values = new LinkedHashMap<>();
    Set<Integer> seen = new HashSet<>();
    requireColumns(ctx, "M_AttributeInstance", true, "ValueNumber", "M_Attribute_ID");
    MRole role = MRole.getDefault(ctx, false);
    for (int id : new int[] {product.getM_AttributeSetInstance_ID(), asiId}) {
      if (id <= 0 || !seen.add(id)) continue;
      MAttributeSetInstance instance = new MAttributeSetInstance(ctx, id, trx);
      if (instance.get_ID() <= 0
          || instance.getAD_Client_ID() != product.getAD_Client_ID()
          || instance.getM_AttributeSet_ID() != product.getM_AttributeSet_ID()) {
        throw fail("La instancia no corresponde al producto o compañía.");
      }
      // The extra selection check applies only to a requested instance other than the product's
      // own.
      if (id == asiId && id != product.getM_AttributeSetInstance_ID()) {
        ProductAttributeIdentityService.requireSelection(ctx, product.get_ID(), id, trx);
      }
      String sql =
          "SELECT i.M_Attribute_ID,i.ValueNumber,i.AD_Org_ID FROM adempiere.M_AttributeInstance i"
              + " JOIN adempiere.M_AttributeSetInstance a ON a.M_AttributeSetInstance_ID"
              + "=i.M_AttributeSetInstance_ID AND a.AD_Client_ID=i.AD_Client_ID"
              + " JOIN adempiere.M_AttributeUse u ON u.M_AttributeSet_ID=a.M_AttributeSet_ID"
              + " AND u.M_Attribute_ID=i.M_Attribute_ID AND u.IsActive='Y'"
              + " JOIN adempiere.M_Attribute m ON m.M_Attribute_ID=i.M_Attribute_ID"
              + " AND m.AttributeValueType='N' AND m.IsActive='Y'"
              + " WHERE i.M_AttributeSetInstance_ID=?"
              + " AND i.ValueNumber IS NOT NULL"
              + " AND i.AD_Client_ID IN(0,?)"
              + " AND a.M_AttributeSet_ID=?"
              + " AND u.AD_Client_ID IN(0,?)"
              + " AND m.AD_Client_ID IN(0,?)"
              + " AND ((m.IsInstanceAttribute='N' AND i.M_AttributeSetInstance_ID=?)"
              + " OR (m.IsInstanceAttribute='Y' AND i.M_AttributeSetInstance_ID=?))";
      try (PreparedStatement statement = DB.prepareStatement(sql, trx)) {
        statement.setInt(1, id);
        statement.setInt(2, Env.getAD_Client_ID(ctx));
        statement.setInt(3, product.getM_AttributeSet_ID());
        statement.setInt(4, Env.getAD_Client_ID(ctx));
        statement.setInt(5, Env.getAD_Client_ID(ctx));
        statement.setInt(6, product.getM_AttributeSetInstance_ID());
        statement.setInt(7, asiId);
        try (ResultSet result = statement.executeQuery()) {
          while (result.next()) {
            // A value in an organisation the role cannot access aborts the read instead of being
            // silently skipped.
            if (!role.isOrgAccess(result.getInt(3), false)) {
              throw fail("No tiene acceso a los valores de esa organización.");
            }
            values.put("attribute." + result.getInt(1), result.getBigDecimal(2));
          }
        }
      } catch (SQLException failure) {
        throw new AdempiereException("No se pudieron leer los atributos numéricos.", failure);
      }
    }
    return values;
  }

  /**
   * Parses and canonicalises a definition: non-blank, at most 65536 characters, at most 8 levels
   * of nesting, only known keys, version 1, resultScale 0 to 12, and up to 128 term objects.
   * Canonical JSON is rebuilt from the checked parts, so stored spacing and key order do not
   * matter. AdempiereException passes through unchanged; any other runtime failure is wrapped with
   * its message.
   */
  private static Formula parse(String source) {
    if (source == null || source.isBlank() || source.length() > 65536) {
      throw fail("Defina una fórmula JSON de máximo 65536 caracteres.");
    }
    validateJsonDepth(source);
    try {
      JSONObject json = new JSONObject(source);
      Set<String> fields =
          Set.of("version", "expression", "terms", "resultScale", "resultKey", "targetProductId");
      for (String key : json.keySet()) {
        if (!fields.contains(key)) throw fail("Propiedad de fórmula desconocida: " + key);
      }
      integer(json, "version", 1, 1);
      // Not required: an empty expression is allowed when resultKey supplies it.
      String expression = string(json, "expression", false);
      int scale = integer(json, "resultScale", 0, 12);
      if (!(json.opt("terms") instanceof JSONArray)) {
        throw fail("Términos de fórmula debe ser una lista.");
      }
      JSONArray terms = json.getJSONArray("terms");
      JSONArray canonicalTerms = new JSONArray();
      if (terms.length() > 128) throw fail("La fórmula excede 128 términos.");
      Map<String, String> scalar = new LinkedHashMap<>();
      Map<String, String> row = new LinkedHashMap<>();
      Set<String> local = new HashSet<>();
      for (int i = 0; i < terms.length(); i++) {
        if (!(terms.get(i) instanceof JSONObject)) throw fail("Término inválido.");
        JSONObject term = terms.getJSONObject(i);
        // Each term needs exactly key, scope and expression; a unique key that is not an attribute
        // reference, and scope S (scalar) or R (row), which sorts the term into the map handed to
        // the engine.
        if (!term.keySet().equals(Set.of("key", "scope", "expression"))) {
          throw fail("Cada término requiere sólo clave, ámbito y expresión.");
        }
        String key = string(term, "key", true);
        String scope = string(term, "scope", true);
        String text = string(term, "expression", true);
        if (!Set.of("S", "R").contains(scope)) throw fail("Ámbito inválido; use S o R.");
        if (!local.add(key)) throw fail("La fórmula repite una clave de término.");
        if (attributeReference(key) != null) {
          throw fail("Un término local no puede reemplazar un atributo.");
        }
        (scope.equals("S") ? scalar : row).put(key, text);
        canonicalTerms.put(
            new JSONObject().put("key", key).put("scope", scope).put("expression", text));
      }
      String resultKey = json.has("resultKey") ? string(json, "resultKey", true) : null;
      // The engine must read resultKey as a single reference equal to itself, so an expression
      // such as "a+b" is rejected as a result key.
      if (resultKey != null
          && !DecimalFormulaEngine.references(resultKey).equals(Set.of(resultKey))) {
        throw fail("Resultado debe ser una clave técnica única.");
      }
      // Example: an empty expression with resultKey "total" evaluates the term "total".
      if (expression.isBlank()) {
        if (resultKey == null) throw fail("Defina expresión o clave de resultado.");
        expression = resultKey;
      }
      if (resultKey != null
          && !local.contains(resultKey)
          && attributeReference(resultKey) == null) {
        throw fail("La clave de resultado no pertenece a los términos o atributos.");
      }
      DecimalFormulaEngine.validateScoped(expression, scalar, row);
      // External references come from the expression and every term, minus local term keys,
      // leaving keys such as attribute.12, order.qty or MProduct.Weight that the caller must
      // supply.
      Set<String> references = new LinkedHashSet<>(DecimalFormulaEngine.references(expression));
      for (String text : scalar.values()) {
        references.addAll(DecimalFormulaEngine.references(text));
      }
      for (String text : row.values()) references.addAll(DecimalFormulaEngine.references(text));
      references.removeAll(local);
      for (String ref : references) {
        // Called for its check: a malformed attribute.* reference throws here.
        attributeReference(ref);
        // The prefix match ignores case, so "mproduct.Weight" counts as a product field, while
        // "MProduct.9x" fails the identifier pattern and is rejected.
        if (ref.regionMatches(true, 0, "MProduct.", 0, 9) && !isProductFieldReference(ref)) {
          throw fail("Referencia de campo de producto inválida: " + ref);
        }
      }
      Integer target =
          json.has("targetProductId")
              ? integer(json, "targetProductId", 1, Integer.MAX_VALUE)
              : null;
      JSONObject canonical =
          new JSONObject()
              .put("version", 1)
              .put("expression", expression)
              .put("terms", canonicalTerms)
              .put("resultScale", scale);
      if (resultKey != null) canonical.put("resultKey", resultKey);
      if (target != null) canonical.put("targetProductId", target);
      return new Formula(
          canonical.toString(), expression, scalar, row, scale, target, references);
    } catch (AdempiereException failure) {
      throw failure;
    } catch (RuntimeException failure) {
      throw new AdempiereException("Fórmula JSON inválida: " + failure.getMessage(), failure);
    }
  }

  /**
   * The engine result is rounded half-up to resultScale; with scale 2, 1.005 becomes 1.01. Only
   * IllegalArgumentException from the engine is wrapped.
   */
  private static BigDecimal evaluate(
      Formula formula, Map<String, BigDecimal> scalars, List<Map<String, BigDecimal>> rows) {
    try {
      return DecimalFormulaEngine.evaluateScoped(
              formula.expression(), formula.scalar(), formula.row(), scalars, rows)
          .setScale(formula.scale(), RoundingMode.HALF_UP);
    } catch (IllegalArgumentException failure) {
      throw new AdempiereException("No se pudo calcular el atributo: " + failure.getMessage(), failure);
    }
  }

  /**
   * The value must be a JSON number with no fractional part: 2.0 passes intValueExact, 2.5 does
   * not. An out-of-range value throws ArithmeticException so both cases share the range message.
   */
  private static int integer(JSONObject json, String key, int min, int max) {
    Object value = json.opt(key);
    if (!(value instanceof Number)) {
      throw fail("La propiedad " + key + " debe ser numérica y entera.");
    }
    try {
      int number = new BigDecimal(value.toString()).intValueExact();
      if (number < min || number > max) throw new ArithmeticException();
      return number;
    } catch (ArithmeticException failure) {
      throw fail("La propiedad " + key + " está fuera de rango [" + min + "," + max + "].");
    }
  }

  /**
   * The key must be present and hold a JSON string, since a missing key yields null and fails the
   * type test; the text is trimmed, and a required value may not be blank.
   */
  private static String string(JSONObject json, String key, boolean required) {
    Object value = json.opt(key);
    if (!(value instanceof String)) throw fail("La propiedad " + key + " debe ser texto.");
    String text = ((String) value).trim();
    if (required && text.isEmpty()) throw fail("Complete la propiedad " + key + ".");
    return text;
  }

  /**
   * Runs before JSONObject parsing; quote and escape tracking keep brackets inside string literals
   * from counting. Example: {"terms":[{}]} reaches depth 3, and a ninth opening bracket fails.
   */
  private static void validateJsonDepth(String source) {
    int depth = 0;
    boolean quoted = false;
    boolean escape = false;
    for (int i = 0; i < source.length(); i++) {
      char c = source.charAt(i);
      if (quoted) {
        if (escape) escape = false;
        else if (c == '\\') escape = true;
        else if (c == '"') quoted = false;
        continue;
      }
      if (c == '"') quoted = true;
      else if (c == '{' || c == '[') {
        if (++depth > 8) throw fail("La fórmula JSON excede ocho niveles de estructura.");
      } else if (c == '}' || c == ']') depth--;
    }
  }

  /**
   * True when the formula has row terms, references component.*, or contains SUM( in its
   * expression or scalar terms, matched case-insensitively with optional whitespace before the
   * parenthesis.
   */
  private static boolean needsRows(Formula formula) {
    if (!formula.row().isEmpty()
        || formula.references().stream().anyMatch(ref -> ref.startsWith("component."))) {
      return true;
    }
    if (formula.expression().matches("(?is).*\\bSUM\\s*\\(.*")) return true;
    return formula.scalar().values().stream()
        .anyMatch(text -> text.matches("(?is).*\\bSUM\\s*\\(.*"));
  }

  /**
   * Returns the id for canonical "attribute.<positive int>", null for keys without that prefix,
   * and throws for malformed ones: "attribute.007" fails the round trip, "attribute.0" the
   * positive check, "attribute.x" the parse.
   */
  private static Integer attributeReference(String key) {
    if (key == null || !key.startsWith("attribute.")) return null;
    try {
      int id = Integer.parseInt(key.substring(10));
      if (id <= 0 || !key.equals("attribute." + id)) throw new NumberFormatException();
      return id;
    } catch (NumberFormatException failure) {
      throw fail("Referencia de atributo inválida: " + key);
    }
  }

  /**
   * A case-insensitive "MProduct." prefix followed by an identifier of letters, digits and
   * underscores not starting with a digit.
   */
  private static boolean isProductFieldReference(String key) {
    return key != null
        && key.regionMatches(true, 0, "MProduct.", 0, 9)
        && key.length() > 9
        && key.substring(9).matches("[A-Za-z_][A-Za-z0-9_]*");
  }

  /**
   * Every attribute reference must be readable and numeric or formula, and every product field
   * must pass the metadata checks; other keys, such as order.qty, are not checked here.
   */
  private static void authorizeReferences(Properties ctx, Formula formula, String trx) {
    for (String ref : formula.references()) {
      Integer id = attributeReference(ref);
      if (id != null && !isNumericAttribute(requireAttribute(ctx, id, false, trx))) {
        throw fail("La fórmula referencia un atributo que no es numérico ni Fórmula.");
      }
      if (isProductFieldReference(ref)) productFieldMetadata(ctx, ref, trx);
    }
  }

  /**
   * Cycle and size check for general formulas, using the same done and active scheme as
   * validateFixedGraph, limited to 64 levels and 128 ids.
   */
  private static void validateGraph(
      Properties ctx,
      int attributeId,
      Formula formula,
      Set<Integer> done,
      Set<Integer> active,
      int depth,
      String trx) {
    if (done.contains(attributeId)) return;
    if (depth >= 64 || done.size() + active.size() >= 128) {
      throw fail("El grafo excede 64 niveles o 128 fórmulas.");
    }
    if (!active.add(attributeId)) throw fail("Ciclo entre atributos Fórmula.");
    try {
      for (String ref : formula.references()) {
        Integer id = attributeReference(ref);
        if (id == null) continue;
        // Caught directly because the recursion below reads the referenced attribute's stored
        // definition rather than the formula being validated, and recurses only when the stored
        // type is F.
        if (id == attributeId) throw fail("Ciclo entre atributos Fórmula.");
        MAttribute attribute = requireAttribute(ctx, id, false, trx);
        if (isFormulaAttribute(attribute)) {
          validateGraph(
              ctx,
              id,
              parse(ProductionData.text(attribute, JSON_COLUMN)),
              done,
              active,
              depth + 1,
              trx);
        }
      }
      done.add(attributeId);
    } finally {
      active.remove(attributeId);
    }
  }

  /**
   * Loads the attribute and checks id, active flag, tenant and role. Reading also accepts system
   * attributes (tenant 0), while writing needs the session tenant; the write flag is inverted
   * because the role checks take a read-only flag.
   */
  private static MAttribute requireAttribute(Properties ctx, int id, boolean write, String trx) {
    requireSession(ctx);
    MAttribute attribute = new MAttribute(ctx, id, trx);
    MRole role = MRole.getDefault(ctx, false);
    if (id <= 0
        || attribute.get_ID() != id
        || !attribute.isActive()
        || (attribute.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
            && (write || attribute.getAD_Client_ID() != 0))
        || role == null
        || !role.isOrgAccess(attribute.getAD_Org_ID(), write)
        || !role.isTableAccess(MAttribute.Table_ID, !write)
        || !role.isRecordAccess(MAttribute.Table_ID, id, !write)) {
      throw fail("El atributo no está autorizado para esta compañía y rol.");
    }
    return attribute;
  }

  /**
   * The product must be active, in the session tenant itself (tenant 0 is not accepted), and
   * readable by role, organisation and record.
   */
  private static MProduct requireProduct(Properties ctx, int id, String trx) {
    requireSession(ctx);
    MProduct product = new MProduct(ctx, id, trx);
    MRole role = MRole.getDefault(ctx, false);
    if (id <= 0
        || product.get_ID() != id
        || !product.isActive()
        || product.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
        || role == null
        || !role.isOrgAccess(product.getAD_Org_ID(), false)
        || !role.isTableAccess(MProduct.Table_ID, true)
        || !role.isRecordAccess(MProduct.Table_ID, id, true)) {
      throw fail("El producto no está autorizado para esta compañía y rol.");
    }
    return product;
  }

  /**
   * Formats "Value · Name", dropping the value part when it is blank.
   */
  private static String productLabel(MProduct product) {
    String value = product.getValue();
    String name = product.getName();
    return (value == null || value.isBlank() ? "" : value + " · ")
        + (name == null ? "" : name);
  }

  /**
   * Resolves MProduct.<Name>: exact column lookup first, then a case-insensitive match accepted
   * only when one column matches, since HAVING COUNT(*)=1 returns no row otherwise. The column
   * must be active, on M_Product, not virtual (no ColumnSQL), of numeric display type, and
   * readable by the role.
   */
  private static MColumn productFieldMetadata(Properties ctx, String reference, String trx) {
    requireSession(ctx);
    if (!isProductFieldReference(reference)) {
      throw fail("Referencia de campo de producto inválida: " + reference);
    }
    String name = reference.substring(9);
    int id = MColumn.getColumn_ID("M_Product", name);
    if (id <= 0) {
      id =
          DB.getSQLValueEx(
              trx,
              "SELECT MIN(AD_Column_ID) FROM adempiere.AD_Column"
                  + " WHERE AD_Table_ID=? AND LOWER(ColumnName)=LOWER(?)"
                  + " HAVING COUNT(*)=1",
              MProduct.Table_ID,
              name);
    }
    if (id <= 0) throw fail("El campo de producto no existe: " + reference);
    MColumn column = new MColumn(ctx, id, trx);
    boolean virtual = column.getColumnSQL() != null && !column.getColumnSQL().isBlank();
    if (!column.isActive()
        || column.getAD_Table_ID() != MProduct.Table_ID
        || virtual
        || !DisplayType.isNumeric(column.getAD_Reference_ID())) {
      throw fail("El campo de producto no es numérico y almacenado: " + reference);
    }
    MRole role = MRole.getDefault(ctx, false);
    if (role == null
        || !role.isTableAccess(MProduct.Table_ID, true)
        || !role.isColumnAccess(MProduct.Table_ID, id, true)) {
      throw fail("No tiene permiso para leer el campo de producto " + name + ".");
    }
    return column;
  }

  /**
   * Translated label of a product field reference, resolved without a transaction.
   */
  public static String productFieldLabel(Properties ctx, String reference) {
    return translatedProductField(ctx, productFieldMetadata(ctx, reference, null));
  }

  private static String translatedProductField(Properties ctx, MColumn column) {
    String translated = column.get_Translation("Name", Env.getAD_Language(ctx));
    // Falls back to the base column name when no translation exists or it is blank.
    return translated == null || translated.isBlank() ? column.getName() : translated;
  }

  /**
   * Reads the column from the already loaded product; a missing column or a non-Number value,
   * including null, raises ProductFieldValueException. Other Number types are converted through
   * their string form.
   */
  private static BigDecimal productFieldValue(
      Properties ctx, MProduct product, String reference, String trx) {
    MColumn column = productFieldMetadata(ctx, reference, trx);
    if (product.get_ColumnIndex(column.getColumnName()) < 0) {
      throw new ProductFieldValueException(
          productLabel(product), translatedProductField(ctx, column), reference);
    }
    Object raw = product.get_Value(column.getColumnName());
    if (!(raw instanceof Number)) {
      throw new ProductFieldValueException(
          productLabel(product), translatedProductField(ctx, column), reference);
    }
    return raw instanceof BigDecimal ? (BigDecimal) raw : new BigDecimal(raw.toString());
  }

  /**
   * read=true checks read access and false asks for write access; the table must be accessible and
   * every listed column must exist and be accessible.
   */
  private static void requireColumns(
      Properties ctx, String table, boolean read, String... columns) {
    MRole role = MRole.getDefault(ctx, false);
    int tableId = MTable.getTable_ID(table);
    if (role == null || !role.isTableAccess(tableId, read)) {
      throw fail("No tiene acceso a la tabla de atributos necesaria.");
    }
    for (String column : columns) {
      int id = MColumn.getColumn_ID(table, column);
      if (id <= 0 || !role.isColumnAccess(tableId, id, read)) {
        throw fail("No tiene permiso sobre el campo de atributo " + column + ".");
      }
    }
  }

  /**
   * The context must contain tenant and role keys and a positive user id; the two keys only need
   * to be present.
   */
  private static void requireSession(Properties ctx) {
    if (ctx == null
        || !ctx.containsKey("#AD_Client_ID")
        || !ctx.containsKey("#AD_Role_ID")
        || Env.getAD_User_ID(ctx) <= 0) {
      throw fail("Falta una sesión autenticada de compañía y rol.");
    }
  }

  private static AdempiereException fail(String message) {
    return new AdempiereException(message);
  }

  /**
   * Parsed formula: canonical JSON, effective expression, scalar and row terms by key, result
   * scale, optional target product id and external references.
   */
  private record Formula(
      String json,
      String expression,
      Map<String, String> scalar,
      Map<String, String> row,
      int scale,
      Integer target,
      Set<String> references) {}

  /**
   * State of one evaluation run: values is the working input map, copied at construction and
   * growing with each result; computed memoises results; visiting is the current recursion path
   * for cycle detection.
   */
  private static final class Evaluation {
    private final Map<String, BigDecimal> values;
    private final Map<Integer, Formula> formulas;
    private final Set<Integer> allowed;
    private final List<Map<String, BigDecimal>> rows;
    private final boolean production;
    private final Set<Integer> quantityFormulaIds;
    private final Properties ctx;
    private final MProduct owner;
    private final String trx;
    private final Map<Integer, BigDecimal> computed = new HashMap<>();
    private final Set<Integer> visiting = new HashSet<>();

    private Evaluation(
        Map<String, BigDecimal> values,
        Map<Integer, Formula> formulas,
        Set<Integer> allowed,
        List<Map<String, BigDecimal>> rows,
        boolean production,
        Set<Integer> quantityFormulaIds,
        Properties ctx,
        MProduct owner,
        String trx) {
      this.values = new LinkedHashMap<>(values);
      this.formulas = formulas;
      this.allowed = allowed;
      this.rows = rows;
      this.production = production;
      this.quantityFormulaIds =
          Collections.unmodifiableSet(new LinkedHashSet<>(quantityFormulaIds));
      this.ctx = ctx;
      this.owner = owner;
      this.trx = trx;
    }

    /**
     * Returns the memoised value or computes it: depth and cycle checks, the context check,
     * dependencies first, then input built with product fields and the target row, evaluation, and
     * storage in both maps. visiting is popped in finally so a failed branch does not block later
     * calls.
     */
    private BigDecimal calculate(int id, int depth) {
      if (computed.containsKey(id)) return computed.get(id);
      if (depth >= 64) throw fail("El cálculo supera 64 niveles de atributos Fórmula.");
      if (!visiting.add(id)) throw fail("Ciclo entre atributos Fórmula: attribute." + id);
      try {
        Formula formula = formulas.get(id);
        // A formula needs production data when it has a target, needs rows, or reads order.* or
        // parent.* keys; outside production it raises ContextRequiredException.
        boolean contextual =
            formula.target() != null
                || needsRows(formula)
                || formula.references().stream()
                    .anyMatch(ref -> ref.startsWith("order.") || ref.startsWith("parent."));
        if (!production && contextual) {
          throw new ContextRequiredException(
              "El atributo se calcula al usar una producción con cantidad y componentes.");
        }
        // In production an empty recipe fails any row-dependent formula.
        if (production && rows.isEmpty() && needsRows(formula)) {
          throw fail("La fórmula requiere filas de componentes; la receta está vacía.");
        }
        for (String ref : formula.references()) {
          Integer dependency = attributeReference(ref);
          if (dependency == null) continue;
          // A reference outside the product's attributes counts as missing context outside
          // production but is a hard error in production.
          if (!allowed.contains(dependency)) {
            if (!production) {
              throw new ContextRequiredException(
                  "El atributo Fórmula requiere contexto de producción.");
            }
            throw fail("La fórmula referencia un atributo ajeno al conjunto del producto.");
          }
          // Dependencies are computed first so their results are in values before the input copy
          // is taken.
          if (formulas.containsKey(dependency)) calculate(dependency, depth + 1);
        }
        // A copy, so product fields and the target row merged below do not leak into values for
        // other formulas.
        Map<String, BigDecimal> input = new LinkedHashMap<>(values);
        for (String ref : formula.references()) {
          if (isProductFieldReference(ref)) {
            input.put(ref, productFieldValue(ctx, owner, ref, trx));
          }
        }
        // Finds the one row whose component.productId equals the target (compareTo, so 5 equals
        // 5.0); a second match fails. The row's keys overlay input so component.* references
        // resolve against it. No match is allowed only when the formula uses no component.*
        // reference.
        if (formula.target() != null) {
          Map<String, BigDecimal> match = null;
          for (Map<String, BigDecimal> row : rows) {
            BigDecimal product = row.get("component.productId");
            if (product != null
                && product.compareTo(BigDecimal.valueOf(formula.target())) == 0) {
              if (match != null) {
                throw fail("El componente objetivo aparece en más de una fila de contexto.");
              }
              match = row;
            }
          }
          if (match != null) input.putAll(match);
          else if (formula.references().stream().anyMatch(ref -> ref.startsWith("component."))) {
            throw fail("Falta la fila del componente vinculado.");
          }
        }
        BigDecimal result = evaluate(formula, input, rows);
        // Stored in computed for the memo and in values so later formulas read it as
        // attribute.<id>.
        computed.put(id, result);
        values.put("attribute." + id, result);
        return result;
      } finally {
        visiting.remove(id);
      }
    }
  }
}
