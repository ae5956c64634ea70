/*
 * Plans productions whose recipes use formula attributes, quantity formulas or subproductions, and
 * keeps parent and child productions consistent. During preparation, beginQuantityPlan registers a
 * per-thread QuantityPlan under "<trx>:<production id>". The quantity, context, row and lot
 * lookups read that plan and fill its caches, so each value is computed once; afterPrepare runs
 * planPreparation and then drops the plan. Without a plan the same lookups fall back to the
 * database and to the latest saved AJ_ProductionCalc. Regeneration must be wrapped by
 * beforeRegeneration and afterRegeneration. Completion, lifecycle and lot-association methods
 * re-check the parent–child links, quantities and lots.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.adempiere.core.domains.models.X_PP_Product_BOM;
import org.adempiere.core.domains.models.X_PP_Product_BOMLine;
import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAttribute;
import org.compiere.model.MAttributeSet;
import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MColumn;
import org.compiere.model.MLocator;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionBatch;
import org.compiere.model.MProductionLine;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.MUOM;
import org.compiere.model.PO;
import org.compiere.model.ProductFixedAttributeService;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONArray;
import org.json.JSONObject;

/** Planificación de producción: fórmulas de cantidad, recetas, subproducciones y asignación de consumos. */
public final class ProductionPlanningService {
	/**
	 * Product ids of the productions being planned on this thread, nested through child
	 * preparations. planPreparation adds its output product and removes it in a finally block.
	 * createChild treats a product already in the set as a recipe that leads back to itself. The
	 * set's size also bounds the nesting depth.
	 */
	private static final ThreadLocal<Set<Integer>> CREATING = ThreadLocal.withInitial(HashSet::new);
	/**
	 * Quantity plans of the preparations running on this thread, by "<trx>:<production id>": each
	 * lives from beginQuantityPlan to the end of afterPrepare.
	 */
	private static final ThreadLocal<Map<String, QuantityPlan>> PLANS = ThreadLocal.withInitial(HashMap::new);
	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private ProductionPlanningService() {}

	/**
	 * Builds the same "<trx>:<production id>" key that beginQuantityPlan stores and afterPrepare
	 * removes. It returns null outside a preparation, and every caller then falls back to database
	 * reads.
	 */
	static QuantityPlan quantityPlan(MProduction production) {
		return PLANS.get().get(production.get_TrxName() + ":" + production.get_ID());
	}

	/**
	 * Answers whether any planning feature applies. The cheap checks on the plan and the header
	 * columns run before the recipe query.
	 */
	public static boolean configured(MProduction production) {
		if (!ProductionData.installed())
			return false;
		QuantityPlan plan = quantityPlan(production);
		// components is filled only when quantityForLine records a component formula result, so a
		// non-empty map proves formulas are in use for this preparation.
		if (plan != null && !plan.components.isEmpty())
			return true;
		// A flow, a parent subproduction line, a manufacturing flow or any line already linked to
		// a child is enough, whatever the recipe now says.
		if (ProductionData.id(production, "AJ_Flow_ID") > 0
				|| ProductionData.id(production, "AJ_ParentProductionLine_ID") > 0
				|| ProductionData.id(production, "AJ_ManufacturingFlow_ID") > 0
				|| DB.getSQLValueEx(production.get_TrxName(),
				"SELECT COUNT(*) FROM adempiere.M_ProductionLine WHERE M_Production_ID=? AND AJ_SubProduction_ID IS NOT NULL",
				production.get_ID()) > 0)
			return true;
		// Every remaining check inspects the recipe, so a production without a BOM cannot qualify.
		if (production.getPP_Product_BOM_ID() <= 0)
			return false;
		// True when the BOM has a manufacturing flow, an active line in mode A or M, an output
		// product with an active formula attribute, or a line product whose formula attribute is a
		// quantity formula. The client id is bound three times, once for each client filter after
		// the BOM id.
		return DB.getSQLValueEx(production.get_TrxName(),
				"SELECT COUNT(*) FROM adempiere.PP_Product_BOM b WHERE b.PP_Product_BOM_ID=? AND (b.AJ_ManufacturingFlow_ID IS NOT NULL OR EXISTS (SELECT 1 FROM adempiere.PP_Product_BOMLine l WHERE l.PP_Product_BOM_ID=b.PP_Product_BOM_ID AND l.IsActive='Y' AND l.AJ_SubproductionMode IN ('A','M')) OR EXISTS(SELECT 1 FROM adempiere.M_Product p JOIN adempiere.M_AttributeUse u ON u.M_AttributeSet_ID=p.M_AttributeSet_ID JOIN adempiere.M_Attribute a ON a.M_Attribute_ID=u.M_Attribute_ID WHERE p.M_Product_ID=b.M_Product_ID AND p.AD_Client_ID IN(0,?) AND u.IsActive='Y' AND a.IsActive='Y' AND a.AttributeValueType='F') OR EXISTS(SELECT 1 FROM adempiere.PP_Product_BOMLine bl JOIN adempiere.M_Product p ON p.M_Product_ID=bl.M_Product_ID JOIN adempiere.M_AttributeUse u ON u.M_AttributeSet_ID=p.M_AttributeSet_ID JOIN adempiere.M_Attribute a ON a.M_Attribute_ID=u.M_Attribute_ID WHERE bl.PP_Product_BOM_ID=b.PP_Product_BOM_ID AND bl.AD_Client_ID IN(0,?) AND p.AD_Client_ID IN(0,?) AND bl.IsActive='Y' AND u.IsActive='Y' AND a.IsActive='Y' AND a.AttributeValueType='F' AND a.AJ_IsQuantityFormula='Y'))",
				production.getPP_Product_BOM_ID(), production.getAD_Client_ID(), production.getAD_Client_ID(),
				production.getAD_Client_ID()) > 0;
	}

	/**
	 * Returns the component quantities that the output product's formulas assign to component
	 * products, keyed by product id.
	 */
	public static Map<Integer, BigDecimal> componentQuantities(MProduction production) {
		// When the extension is absent or the output has no active formula attribute in this
		// client and organisation, it returns an empty map and the recipe quantities are kept.
		if (!ProductionData.installed())
			return Map.of();
		// Bind order: product, the production's client and organisation, then client/organisation
		// pairs for the attribute use and the attribute.
		if (DB.getSQLValueEx(production.get_TrxName(),
				"SELECT COUNT(*) FROM adempiere.M_Product p JOIN adempiere.M_AttributeUse u ON u.M_AttributeSet_ID=p.M_AttributeSet_ID JOIN adempiere.M_Attribute a ON a.M_Attribute_ID=u.M_Attribute_ID WHERE p.M_Product_ID=? AND p.AD_Client_ID=? AND p.AD_Org_ID IN(0,?) AND u.AD_Client_ID IN(0,?) AND u.AD_Org_ID IN(0,?) AND a.AD_Client_ID IN(0,?) AND a.AD_Org_ID IN(0,?) AND u.IsActive='Y' AND a.IsActive='Y' AND a.AttributeValueType='F'",
				production.getM_Product_ID(), production.getAD_Client_ID(), production.getAD_Org_ID(),
				production.getAD_Client_ID(), production.getAD_Org_ID(), production.getAD_Client_ID(),
				production.getAD_Org_ID()) == 0)
			return Map.of();
		// Every input goes through the plan-aware helpers, so during preparation the output lot,
		// context, rows and manual values are the cached ones.
		Map<Integer, BigDecimal> quantities = FormulaDefinitionService.evaluateBoundQuantities(production.getCtx(),
				production.getM_Product_ID(), outputAsi(production), context(production),
				formulaRows(production), manualInputs(production),
				production.get_TrxName());
		// Each target product must match exactly one active line of this BOM so the value has a
		// single destination. A product on two lines (count 2) or on none (count 0) is rejected.
		for (Integer product : quantities.keySet())
			if (DB.getSQLValueEx(production.get_TrxName(),
					"SELECT COUNT(*) FROM adempiere.PP_Product_BOMLine WHERE PP_Product_BOM_ID=? AND M_Product_ID=? AND AD_Client_ID IN(0,?) AND AD_Org_ID IN(0,?) AND IsActive='Y'",
					production.getPP_Product_BOM_ID(), product, production.getAD_Client_ID(),
					production.getAD_Org_ID()) != 1)
				throw new AdempiereException("La fórmula requiere una sola línea para su componente destino en esta receta.");
		return quantities;
	}

	/** Devuelve la cantidad calculada o, si no la hay, la cantidad original de la receta. */
	public static BigDecimal quantityForLine(MProduction production, X_PP_Product_BOMLine bomLine,
			BigDecimal nativeQuantity, Map<Integer, BigDecimal> quantities) {
		// Values are keyed by product, not by BOM line, which is why componentQuantities demands
		// one line per product.
		BigDecimal result = quantities.get(bomLine.getM_Product_ID());
		if (result == null)
			return nativeQuantity;
		// Formula results are in the product's base unit. A line in another unit is rejected
		// instead of converted.
		int nativeUnit = new MProduct(production.getCtx(), bomLine.getM_Product_ID(), production.get_TrxName()).getC_UOM_ID();
		if (bomLine.getC_UOM_ID() != nativeUnit)
			throw new AdempiereException("La cantidad calculada usa la unidad base del componente.");
		// Zero is accepted, so a formula can remove a component's consumption, but a negative
		// result is an error.
		if (result.signum() < 0)
			throw new AdempiereException("La fórmula no puede devolver un consumo negativo.");
		return result;
	}

	/**
	 * Fills in the set of products with their own quantity formula. During preparation it comes
	 * from the plan.
	 */
	public static BigDecimal quantityForLine(MProduction production, X_PP_Product_BOMLine bomLine,
			BigDecimal nativeQuantity, Map<Integer, BigDecimal> quantities, Map<String, BigDecimal> context) {
		return quantityForLine(production, bomLine, nativeQuantity, quantities, context, quantityFormulaProducts(production));
	}

	/**
	 * Fills in the component rows, cached in the plan while one exists.
	 */
	public static BigDecimal quantityForLine(MProduction production, X_PP_Product_BOMLine bomLine,
			BigDecimal nativeQuantity, Map<Integer, BigDecimal> quantities, Map<String, BigDecimal> context,
			Set<Integer> quantityProducts) {
		return quantityForLine(production, bomLine, nativeQuantity, quantities, context, quantityProducts, formulaRows(production));
	}

	public static BigDecimal quantityForLine(MProduction production, X_PP_Product_BOMLine bomLine,
			BigDecimal nativeQuantity, Map<Integer, BigDecimal> quantities, Map<String, BigDecimal> context,
			Set<Integer> quantityProducts, List<Map<String, BigDecimal>> rows) {
		// A bound quantity from the output's formulas is applied first. Without one, result is
		// still the recipe quantity.
		BigDecimal result = quantityForLine(production, bomLine, nativeQuantity, quantities);
		// A product cannot take both a bound quantity and its own quantity formula, since the two
		// would compete for the same line.
		if (quantityProducts != null && quantityProducts.contains(bomLine.getM_Product_ID())
				&& quantities.containsKey(bomLine.getM_Product_ID()))
			throw new AdempiereException("El producto no puede combinar fórmula propia de cantidad y destino de componente.");
		// Only products with their own quantity formula and no bound value go on to evaluation.
		if (quantities.containsKey(bomLine.getM_Product_ID()) || quantityProducts == null
				|| !quantityProducts.contains(bomLine.getM_Product_ID()))
			return result;
		// Loaded again to read the base unit and, later, the unit precision.
		MProduct product = new MProduct(production.getCtx(), bomLine.getM_Product_ID(), production.get_TrxName());
		if (bomLine.getC_UOM_ID() != product.getC_UOM_ID())
			throw new AdempiereException("La fórmula de cantidad usa la unidad base del componente.");
		BigDecimal calculated;
		try {
			// The component formula gets the production quantity, the output's attribute context
			// and every recipe row.
			calculated = FormulaDefinitionService.evaluateComponentQuantity(production.getCtx(), production.get_ID(),
					product.get_ID(), production.getM_Product_ID(), production.getProductionQty(), context, rows,
					production.get_TrxName());
		} catch (ProductionFormulaException failure) {
			// Formula failures are recorded against the production before being rethrown.
			throw ProductionFormulaException.record(failure);
		} catch (FormulaDefinitionService.ProductFieldValueException failure) {
			throw productFieldFailure(production, failure);
		}
		// No applicable formula keeps the recipe quantity.
		if (calculated == null)
			return result;
		// Rounded to the unit's precision: with precision 2, 1.005 becomes 1.01 under HALF_UP.
		calculated = calculated.setScale(MUOM.getPrecision(production.getCtx(), product.getC_UOM_ID()),
				RoundingMode.HALF_UP);
		// The result is recorded per BOM line. capture saves it under componentQuantities, and a
		// child's inheritedQuantity later matches against it.
		QuantityPlan plan = quantityPlan(production);
		if (plan != null)
			plan.components.put(bomLine.get_ID(), new JSONObject().put("bomLine", bomLine.get_ID())
					.put("product", product.get_ID()).put("input", production.getProductionQty())
					.put("recipeQuantity", nativeQuantity.abs()).put("result", calculated)
					.put("asi", componentAsi(production, bomLine)));
		return calculated;
	}

	/**
	 * Uses the set computed once by beginQuantityPlan; otherwise it queries the production's BOM.
	 */
	public static Set<Integer> quantityFormulaProducts(MProduction production) {
		if (!ProductionData.installed() || production.getPP_Product_BOM_ID() <= 0)
			return Set.of();
		QuantityPlan plan = quantityPlan(production);
		return plan == null ? quantityFormulaProducts(production, production.getPP_Product_BOM_ID())
				: plan.quantityProducts;
	}

	/**
	 * True when the output product itself has a quantity formula. The plan caches the answer fixed
	 * at its start.
	 */
	public static boolean hasOutputQuantityFormula(MProduction production) {
		QuantityPlan plan = quantityPlan(production);
		return plan == null ? quantityCandidates(production).contains(
				production.getM_Product_ID()) : plan.outputFormula;
	}

	/**
	 * The candidate subquery covers the output product plus every active line product of the BOM.
	 * Its placeholders take the output product, BOM, client and organisation in that order.
	 */
	private static Set<Integer> quantityCandidates(MProduction production) {
		String candidates = "p.M_Product_ID IN (SELECT ? UNION SELECT bl.M_Product_ID FROM adempiere.PP_Product_BOMLine bl WHERE bl.PP_Product_BOM_ID=? AND bl.AD_Client_ID IN(0,?) AND bl.AD_Org_ID IN(0,?) AND bl.IsActive='Y')";
		return quantityCandidates(production, candidates, new int[]{production.getM_Product_ID(),
			production.getPP_Product_BOM_ID(), production.getAD_Client_ID(), production.getAD_Org_ID()});
	}

	/**
	 * Answers for any BOM, for example a sub-recipe. The plan is reused only when bomId is the
	 * production's own BOM, because the plan was built for that BOM.
	 */
	public static Set<Integer> quantityFormulaProducts(MProduction production, int bomId) {
		if (!ProductionData.installed() || bomId <= 0)
			return Set.of();
		if (bomId == production.getPP_Product_BOM_ID() && quantityPlan(production) != null)
			return quantityPlan(production).quantityProducts;
		// Here the candidates are only the BOM line products, with placeholders for the BOM,
		// client and organisation.
		String candidates = "p.M_Product_ID IN (SELECT bl.M_Product_ID FROM adempiere.PP_Product_BOMLine bl WHERE bl.PP_Product_BOM_ID=? AND bl.AD_Client_ID IN(0,?) AND bl.AD_Org_ID IN(0,?) AND bl.IsActive='Y')";
		return quantityCandidates(production, candidates, new int[]{bomId, production.getAD_Client_ID(),
			production.getAD_Org_ID()});
	}

	/** Lee en una única consulta todos los productos candidatos y valida definiciones antes de calcular. */
	private static Set<Integer> quantityCandidates(MProduction production, String candidates, int[] parameters) {
		// Missing column or missing read access raises an error before any product is considered.
		// Preparation therefore fails loudly instead of silently ignoring quantity formulas.
		int column = MColumn.getColumn_ID("M_Attribute", "AJ_IsQuantityFormula");
		MRole role = MRole.getDefault(production.getCtx(), false);
		if (column <= 0)
			throw new AdempiereException("Instale la actualización del campo Fórmula para cantidad antes de preparar la producción.");
		if (role == null || !role.isTableAccess(MAttribute.Table_ID, true)
				|| !role.isColumnAccess(MAttribute.Table_ID, column, true))
			throw new AdempiereException("No tiene permiso para leer el campo Fórmula para cantidad.");
		// When fixed attributes are kept separately, a quantity formula must live on an instance
		// (variable) attribute.
		boolean fixedAttributesSeparated = ProductFixedAttributeService
				.isInstalled(production.get_TrxName());
		// One row per product and quantity-formula attribute, restricted to active uses and
		// attributes of the client or system and the organisation or *.
		String sql = "SELECT DISTINCT p.M_Product_ID, a.M_Attribute_ID, a.IsInstanceAttribute"
				+ " FROM adempiere.M_Product p JOIN adempiere.M_AttributeUse u ON u.M_AttributeSet_ID=p.M_AttributeSet_ID"
				+ " JOIN adempiere.M_Attribute a ON a.M_Attribute_ID=u.M_Attribute_ID WHERE " + candidates
				+ " AND p.AD_Client_ID IN(0,?) AND p.AD_Org_ID IN(0,?) AND u.AD_Client_ID IN(0,?) AND u.AD_Org_ID IN(0,?)"
				+ " AND a.AD_Client_ID IN(0,?) AND a.AD_Org_ID IN(0,?) AND u.IsActive='Y' AND a.IsActive='Y' AND a.AttributeValueType='F'"
				+ " AND a.AJ_IsQuantityFormula='Y' ORDER BY p.M_Product_ID, a.M_Attribute_ID";
		try (PreparedStatement statement = DB.prepareStatement(sql, production.get_TrxName())) {
			int index = 1;
			// The caller's candidate parameters fill the first placeholders. Three
			// client/organisation pairs follow for the product, use and attribute filters. With
			// four candidate parameters, indexes 1–4 hold them and 5–10 hold the pairs.
			for (int value : parameters)
				statement.setInt(index++, value);
			for (int i = 0; i < 3; i++) {
				statement.setInt(index++, production.getAD_Client_ID());
				statement.setInt(index++, production.getAD_Org_ID());
			}
			// Ordered by product id, and products with several quantity attributes appear once.
			Set<Integer> result = new LinkedHashSet<>();
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					int productId = rs.getInt("M_Product_ID");
					// Any fixed attribute marked as a quantity formula aborts the whole read
					// instead of being skipped.
					if (fixedAttributesSeparated && !"Y".equals(rs.getString(
							"IsInstanceAttribute")))
						throw new AdempiereException("El atributo fijo (ID " + rs.getInt("M_Attribute_ID")
								+ ") del producto (ID " + productId + ") está marcado como «Fórmula para cantidad». "
								+ "Esta opción requiere un atributo variable. Si el atributo debe calcular la "
								+ "cantidad de producción, configúrelo como variable. En caso contrario, "
								+ "desmarque la opción.");
					result.add(productId);
				}
			}
			return result;
		} catch (SQLException error) {
			// SQL errors are rewrapped with a message about quantity formulas.
			throw new AdempiereException("No se pudieron leer las fórmulas de cantidad de esta producción.", error);
		}
	}

	/** Calcula la cantidad de salida aplicando su fórmula de cantidad cuando existe. */
	public static BigDecimal quantityForOutput(MProduction production, BigDecimal nativeQuantity) {
		// Converts a failure to read a product field into a recorded production error. Other
		// exceptions pass through unchanged.
		try {
			return calculateOutputQuantity(production, nativeQuantity);
		} catch (FormulaDefinitionService.ProductFieldValueException failure) {
			throw productFieldFailure(production, failure);
		}
	}

	private static BigDecimal calculateOutputQuantity(MProduction production, BigDecimal nativeQuantity) {
		// Inside a preparation the output quantity comes from the plan, never from a fresh
		// evaluation.
		QuantityPlan plan = quantityPlan(production);
		if (plan != null) {
			if (!plan.outputFormula)
				return nativeQuantity;
			// context fills plan.own as a side effect of calculateContext. It must run before
			// plan.own is read, or own would still be null.
			context(production);
			return new BigDecimal(plan.own.get("result").toString());
		}
		// A subproduction that inherits its quantity from the parent keeps the quantity it was
		// given.
		if (inheritedQuantity(production) != null)
			return nativeQuantity;
		// Uses the original input, so preparing twice does not feed the previous result back into
		// the formula.
		BigDecimal input = originalInputQuantity(production);
		BigDecimal calculated = FormulaDefinitionService.evaluateQuantityFormula(
				production.getCtx(), production.getM_Product_ID(), selectedOutputAsi(production), input.abs(),
				parentContext(production), formulaRows(production), manualInputs(production), production.get_TrxName());
		// Without an applicable formula the entered quantity stands.
		if (calculated == null)
			     return nativeQuantity;
		// Precision comes from the output product's unit.
		int precision = MUOM.getPrecision(production.getCtx(), new MProduct(production.getCtx(),
				production.getM_Product_ID(), production.get_TrxName()).getC_UOM_ID());
		calculated = calculated.setScale(precision, RoundingMode.HALF_UP);
		// A result that rounds to zero is rejected: 0.004 at precision 2 becomes 0.00.
		if (calculated.signum() <= 0)
			throw new AdempiereException("La cantidad calculada de salida debe ser positiva en la precisión de su unidad.");
		return calculated;
	}

	/**
	 * Per-preparation cache shared by the lookups of this class. Most fields are fixed at
	 * creation. attributes, rows, own and inherited are filled lazily or by beginQuantityPlan.
	 */
	public static final class QuantityPlan {
		/**
		 * Quantity fed to the output formula: the original input when the output has a quantity
		 * formula, otherwise the production quantity.
		 */
		private final BigDecimal input;
		/**
		 * Output lot chosen when the plan starts. selectedOutputAsi returns it for the rest of the
		 * preparation.
		 */
		private final int outputAsi;
		private final Set<Integer> quantityProducts;
		private final boolean outputFormula;
		/**
		 * Copy of the parent's recorded component entry, with its result replaced by this
		 * production's quantity. It is null unless this is a subproduction whose quantity matches.
		 */
		private JSONObject inherited;
		/**
		 * BOM line id to the lot already chosen on existing component lines, so componentAsi keeps
		 * earlier lot selections.
		 */
		private final Map<Integer, Integer> componentAsis = new LinkedHashMap<>();
		/**
		 * BOM line id to the JSON record of each component formula result, written by
		 * quantityForLine.
		 */
		private final Map<Integer, JSONObject> components = new LinkedHashMap<>();
		/**
		 * Input and result of the output quantity formula, set by calculateContext.
		 */
		private JSONObject own;
		private Map<String, BigDecimal> attributes;
		private List<Map<String, BigDecimal>> rows;
		private Map<String, BigDecimal> manualInputs = Map.of();
		private QuantityPlan(BigDecimal input, int outputAsi, Set<Integer> products, boolean outputFormula) {
			this.input = input;
			this.outputAsi = outputAsi;
			this.quantityProducts = products;
			this.outputFormula = outputFormula;
		}
	}

	/** Crea un plan de cantidades reutilizable para la preparación. */
	public static QuantityPlan beginQuantityPlan(MProduction production) {
		// Uses the lines currently loaded on the production.
		return beginQuantityPlan(production, production.getLines());
	}

	/** Crea el plan a partir de las líneas de producción ya cargadas. */
	public static QuantityPlan beginQuantityPlan(MProduction production, MProductionLine[] existingLines) {
		// Validates access and attribute definitions first, so an error leaves no plan registered.
		Set<Integer> candidates = quantityCandidates(production);
		boolean output = candidates.contains(production.getM_Product_ID());
		// Lot choice order: the header lot, else the largest lot on active output lines, else
		// outputAsi when the output has a formula. Lines with lots 0 and 57 give 57.
		int selected = ProductionData.id(production, "M_AttributeSetInstance_ID");
		if (selected == 0)
			for (MProductionLine line : existingLines)
				if (line.isEndProduct() && line.isActive())
					selected = Math.max(selected, line.getM_AttributeSetInstance_ID());
		if (selected == 0 && output)
			selected = outputAsi(production);
		// With an output formula the original input is kept, so the formula sees the entered
		// quantity and not a result saved earlier.
		QuantityPlan plan = new QuantityPlan(output ? originalInputQuantity(production)
			: production.getProductionQty(), selected, candidates, output);
		// Manual attribute values entered for this preparation.
		plan.manualInputs = ProductionPreparationInputs.values(production);
		// Only an output formula can use a quantity inherited from the parent.
		if (output)
			plan.inherited = inheritedQuantity(production);
		// Registered before the component loop, and from here on every plan-aware lookup on this
		// thread sees it.
		PLANS.get().put(production.get_TrxName() + ":" + production.get_ID(), plan);
		// The first active component line per BOM line sets the lot (putIfAbsent). Later split
		// lines do not override it.
		for (MProductionLine line : existingLines)
			if (!line.isEndProduct() && line.isActive()) {
				int bom = ProductionData.id(line, "AJ_BOMLine_ID");
				if (bom > 0) {
					int asi = line.getM_AttributeSetInstance_ID();
					plan.componentAsis.putIfAbsent(bom, asi);
				}
			}
		return plan;
	}

	/** Recupera la cantidad ingresada originalmente, antes de aplicar la fórmula de cantidad. */
	public static BigDecimal originalInputQuantity(MProduction production) {
		// The saved input is reused only when the latest calculation is for the same product and
		// BOM and its result still equals the production quantity. Example: input 10 gave 12.5 and
		// the production still holds 12.5, so 10 is returned. If the quantity was changed to 15,
		// the saved pair no longer matches.
		JSONObject previous = lastInputs(production);
		JSONObject own = previous.optJSONObject("ownQuantity");
		if (previous.optInt("product") == production.getM_Product_ID()
				&& previous.optInt("bom") == production.getPP_Product_BOM_ID()
				&& own != null && own.has("input") && own.has("result")
				&& new BigDecimal(own.get("result").toString()).compareTo(production.getProductionQty()) == 0)
			     return new BigDecimal(own.get("input").toString());
		// A subproduction falls back to the quantity inherited from its parent.
		JSONObject inherited = inheritedQuantity(production);
		if (inherited != null)
			     return new BigDecimal(inherited.get("result").toString());
		// Otherwise the entered quantity is the input.
		return production.getProductionQty();
	}

	/** Devuelve las entradas del último cálculo guardado de la producción. */
	private static JSONObject lastInputs(MProduction production) {
		// The latest revision for this production in the same client and organisation. Equal
		// revisions are ordered by id, newest first.
		PO previous = new Query(production.getCtx(), "AJ_ProductionCalc",
				"M_Production_ID=? AND AD_Client_ID=? AND AD_Org_ID=?", production.get_TrxName())
				.setParameters(production.get_ID(), production.getAD_Client_ID(), production.getAD_Org_ID())
				.setOrderBy("Revision DESC,AJ_ProductionCalc_ID DESC").first();
		// No saved calculation yields an empty object, so every optX lookup on it returns its
		// default.
		if (previous == null)
			return new JSONObject();
		// The caller must be allowed to read the saved calculation before its contents are used.
		ProductionAccess.requireRecord(production.getCtx(), previous, false);
		return new JSONObject(ProductionData.text(previous, "Inputs"));
	}

	/** Retorna únicamente valores manuales coherentes con producto, receta y lote destino. */
	static Map<String, BigDecimal> savedManualInputs(MProduction production) {
		// Saved manual values apply only when product, BOM and output lot all match the latest
		// calculation. Any change returns an empty map so stale values are not applied.
		if (!ProductionData.installed())
			return Map.of();
		JSONObject previous = lastInputs(production);
		JSONObject manual = previous.optJSONObject("manualAttributes");
		if (manual == null || previous.optInt("product") != production.getM_Product_ID()
				|| previous.optInt("bom") != production.getPP_Product_BOM_ID()
				|| previous.optInt("inputASI") != selectedOutputAsi(production))
			return Map.of();
		Map<String, BigDecimal> result = new LinkedHashMap<>();
		for (String key : manual.keySet())
			result.put(key, new BigDecimal(manual.get(key).toString()));
		return result;
	}

	/**
	 * During preparation the values come from ProductionPreparationInputs via the plan. Otherwise
	 * the saved ones are used.
	 */
	private static Map<String, BigDecimal> manualInputs(MProduction production) {
		QuantityPlan plan = quantityPlan(production);
		return plan == null ? savedManualInputs(production) : plan.manualInputs;
	}

	/** Recupera la cantidad que la producción principal calculó para la línea de origen de esta subproducción. */
	private static JSONObject inheritedQuantity(MProduction production) {
		// Returns null for productions without a parent line.
		int origin = ProductionData.id(production, "AJ_ParentProductionLine_ID");
		if (origin <= 0)
			return null;
		MProductionLine line = new MProductionLine(production.getCtx(), origin, production.get_TrxName());
		// The parent line must load with the requested id and share the client, organisation and
		// product, or the link is rejected.
		if (line.get_ID() != origin || line.getAD_Client_ID() != production.getAD_Client_ID()
				|| line.getAD_Org_ID() != production.getAD_Org_ID()
				|| line.getM_Product_ID() != production.getM_Product_ID())
			throw new AdempiereException("La línea de origen de la subproducción no corresponde a su producto y organización.");
		ProductionAccess.requireRecord(production.getCtx(), line, false);
		// Requires read access to the parent production before its saved calculation is read.
		MProduction parent = ProductionAccess.requireProduction(production.getCtx(), line.getM_Production_ID(), false,
				production.get_TrxName());
		JSONArray ownLines = lastInputs(parent).optJSONArray("componentQuantities");
		if (ownLines == null)
			return null;
		for (int i = 0; i < ownLines.length(); i++) {
			JSONObject entry = ownLines.getJSONObject(i);
			// An entry qualifies when it is for the same BOM line and product, its result equals
			// the parent's total need for that line, and this child's quantity does not exceed
			// that need. Example: the parent computed 8, its parts total 8 and the child makes 5,
			// so the entry is returned with result 5.
			if (entry.optInt("bomLine") == ProductionData.id(line, "AJ_BOMLine_ID")
					&& entry.optInt("product") == production.getM_Product_ID() && entry.has("input")
					&& entry.has("result")
					&& new BigDecimal(entry.get("result").toString()).compareTo(requiredQty(line)) == 0
					&& production.getProductionQty().compareTo(requiredQty(line)) <= 0)
				return new JSONObject(entry.toString()).put("result", production.getProductionQty());
		}
		// No matching entry means the parent's calculation no longer supports an inherited
		// quantity.
		return null;
	}

	public static int componentAsi(MProduction production, X_PP_Product_BOMLine line) {
		// During preparation a lot already chosen on production lines wins over the BOM line's
		// lot.
		QuantityPlan plan = quantityPlan(production);
		return plan == null ? line.getM_AttributeSetInstance_ID()
				: plan.componentAsis.containsKey(line.get_ID()) ? plan.componentAsis.get(line.get_ID())
				: line.getM_AttributeSetInstance_ID();
	}

	public static int selectedOutputAsi(MProduction production) {
		// Inside a plan the lot fixed at beginQuantityPlan is kept even if lines change meanwhile.
		QuantityPlan plan = quantityPlan(production);
		return plan == null ? outputAsi(production) : plan.outputAsi;
	}

	/**
	 * Finds the output lot from the header, then the largest lot on output lines in the same
	 * client and organisation, then the parent line's lot. It returns 0 when none exists.
	 */
	private static int outputAsi(MProduction production) {
		int header = ProductionData.id(production, "M_AttributeSetInstance_ID");
		if (header > 0)
			return header;
		int asi = Math.max(0, DB.getSQLValueEx(production.get_TrxName(),
				"SELECT COALESCE(MAX(M_AttributeSetInstance_ID),0) FROM adempiere.M_ProductionLine WHERE M_Production_ID=? AND AD_Client_ID=? AND AD_Org_ID=? AND IsEndProduct='Y'",
				production.get_ID(), production.getAD_Client_ID(), production.getAD_Org_ID()));
		if (asi > 0)
			return asi;
		int origin = ProductionData.id(production, "AJ_ParentProductionLine_ID");
		if (origin <= 0)
			return 0;
		MProductionLine line = new MProductionLine(production.getCtx(), origin, production.get_TrxName());
		// The parent line is accepted only with the same client, organisation and product.
		if (line.getAD_Client_ID() != production.getAD_Client_ID()
				|| line.getAD_Org_ID() != production.getAD_Org_ID()
				|| line.getM_Product_ID() != production.getM_Product_ID())
			throw new AdempiereException("El lote de origen no corresponde a la subproducción.");
		ProductionAccess.requireRecord(production.getCtx(), line, false);
		return line.getM_AttributeSetInstance_ID();
	}

	/**
	 * Exposes the parent's quantity as parent.qty and each parent "attribute.*" value as
	 * "parent.attribute.*" for formulas. A production without a parent gets an empty map.
	 */
	private static Map<String, BigDecimal> parentContext(MProduction production) {
		Map<String, BigDecimal> values = new LinkedHashMap<>();
		int origin = ProductionData.id(production, "AJ_ParentProductionLine_ID");
		if (origin <= 0)
			return values;
		MProductionLine line = new MProductionLine(production.getCtx(), origin, production.get_TrxName());
		ProductionAccess.requireRecord(production.getCtx(), line, false);
		MProduction parent = ProductionAccess.requireProduction(production.getCtx(), line.getM_Production_ID(), false,
				production.get_TrxName());
		// Parent and child must share client and organisation.
		if (parent.getAD_Client_ID() != production.getAD_Client_ID() || parent.getAD_Org_ID() != production.getAD_Org_ID())
			throw new AdempiereException("La producción origen pertenece a otra compañía u organización.");
		values.put("parent.qty", parent.getProductionQty());
		// Prefers the attributes saved in the parent's latest calculation.
		JSONObject attributes = lastInputs(parent).optJSONObject("attributes");
		if (attributes != null) {
			for (String key : attributes.keySet())
				if (key.startsWith("attribute."))
					values.put("parent." + key, new BigDecimal(attributes.get(key).toString()));
		}
		// When nothing is saved, the parent's context is computed. It reuses a plan only if one
		// exists for the parent on this thread.
		if (attributes == null)
			context(parent).forEach((key, value) -> {
				if (key.startsWith("attribute."))
					     values.put("parent." + key, value);
			});
		return values;
	}

	/** Devuelve los atributos calculados de la producción, reutilizando los del plan cuando existen. */
	public static Map<String, BigDecimal> context(MProduction production) {
		// Same conversion of product field failures as quantityForOutput.
		try {
			return calculateContext(production);
		} catch (FormulaDefinitionService.ProductFieldValueException failure) {
			throw productFieldFailure(production, failure);
		}
	}

	/** Convierte un fallo al leer un campo del producto en un error registrado de la producción. */
	private static ProductionFormulaException productFieldFailure(MProduction production,
			FormulaDefinitionService.ProductFieldValueException cause) {
		// The output is labelled as "value · name" in the recorded error, along with the failing
		// product, field and reference.
		MProduct output = new MProduct(production.getCtx(), production.getM_Product_ID(), production.get_TrxName());
		ProductionFormulaException failure = ProductionFormulaException.productField(production.getCtx(),
				production.get_ID(), cause.productLabel, output.getValue() + " · " + output.getName(),
				cause.fieldLabel, cause.reference);
		// Keeps the original failure as the cause before the error is recorded.
		failure.initCause(cause);
		return ProductionFormulaException.record(failure);
	}

	private static Map<String, BigDecimal> calculateContext(MProduction production) {
		// Inside a plan, attributes are computed once and returned from the cache afterwards.
		QuantityPlan plan = quantityPlan(production);
		if (plan != null && plan.attributes != null)
			return plan.attributes;
		// Formulas see the original input when the output has a quantity formula, otherwise the
		// current production quantity.
		BigDecimal input = hasOutputQuantityFormula(production)
				? (plan == null ? originalInputQuantity(production) : plan.input) : production.getProductionQty();
		// More than one quantity formula on the output product is ambiguous and is recorded as a
		// duplicate error.
		if (hasOutputQuantityFormula(production)
				&& FormulaDefinitionService.quantityFormulaCount(production.getCtx(), production.getM_Product_ID(),
						production.get_TrxName()) > 1) {
			MProduct output = new MProduct(production.getCtx(), production.getM_Product_ID(),
					production.get_TrxName());
			throw ProductionFormulaException.record(ProductionFormulaException.duplicate(production.getCtx(),
					production.get_ID(), output.getName(), output.getName()));
		}
		Map<String, BigDecimal> values;
		// Only inside a plan are attributes and output quantity evaluated together and the result
		// stored in plan.own. Without a plan the else branch computes attributes alone.
		if (plan != null && plan.outputFormula) {
			// An inherited parent quantity is passed to the evaluation when present.
			BigDecimal inherited = plan.inherited == null ? null : new BigDecimal(plan.inherited.get("result").toString());
			FormulaDefinitionService.ProductionEvaluation evaluated = FormulaDefinitionService.attributesAndQuantity(
					production.getCtx(), production.getM_Product_ID(), selectedOutputAsi(production), input,
					parentContext(production), formulaRows(production), inherited, manualInputs(production),
					production.get_TrxName());
			values = evaluated.attributes();
			MProduct output = new MProduct(production.getCtx(), production.getM_Product_ID(), production.get_TrxName());
			BigDecimal calculated = evaluated.quantity();
			// The output has a quantity formula, so missing a result is an error here, unlike in
			// calculateOutputQuantity.
			if (calculated == null)
				throw new AdempiereException("No se encontró una fórmula de cantidad aplicable para el producto de salida "
						+ output.getName() + ". Revise su conjunto de atributos y vuelva a preparar la producción.");
			int precision = MUOM.getPrecision(production.getCtx(), output.getC_UOM_ID());
			// Rounded to the output unit's precision; a result that rounds to zero or below is
			// rejected.
			BigDecimal quantity = calculated.setScale(precision, RoundingMode.HALF_UP);
			if (quantity.signum() <= 0)
				throw new AdempiereException("La cantidad calculada de salida debe ser positiva en la precisión de su unidad.");
			// Stored so calculateOutputQuantity and capture read the same input/result pair. The
			// inherited flag marks a parent-driven quantity.
			plan.own = new JSONObject().put("input", input).put("result", quantity);
			if (inherited != null)
				plan.own.put("inherited", true);
		} else
			values = FormulaDefinitionService.attributesForProduction(
					production.getCtx(), production.getM_Product_ID(), selectedOutputAsi(production), input,
					parentContext(production), formulaRows(production), manualInputs(production),
					production.get_TrxName());
		// Caching happens only after a successful evaluation, so a failure leaves no partial
		// attributes in the plan.
		if (plan != null)
			plan.attributes = values;
		return values;
	}

	/**
	 * Builds one row per active BOM line, ordered by Line then id. Each row holds
	 * component.productId, component.qty, component.percent (from QtyBatch) and every attribute
	 * snapshot value under the "component." prefix.
	 */
	private static List<Map<String, BigDecimal>> componentInputs(MProduction production) {
		List<Map<String, BigDecimal>> result = new ArrayList<>();
		List<X_PP_Product_BOMLine> lines = new Query(production.getCtx(), "PP_Product_BOMLine",
				"PP_Product_BOM_ID=? AND AD_Client_ID IN(0,?) AND AD_Org_ID IN(0,?) AND IsActive='Y'",
				production.get_TrxName())
				.setParameters(production.getPP_Product_BOM_ID(), production.getAD_Client_ID(), production.getAD_Org_ID())
				.setOrderBy("Line,PP_Product_BOMLine_ID").list();
		for (X_PP_Product_BOMLine line : lines) {
			Map<String, BigDecimal> input = new LinkedHashMap<>();
			input.put("component.productId", BigDecimal.valueOf(line.getM_Product_ID()));
			input.put("component.qty", line.getQtyBOM());
			input.put("component.percent", line.getQtyBatch());
			// Uses the lot chosen during preparation when one is known, and passes no extra
			// context.
			FormulaDefinitionService.attributeSnapshot(production.getCtx(), line.getM_Product_ID(),
					componentAsi(production, line), Map.of(), production.get_TrxName()).values
					.forEach((key, value) -> input.put("component." + key, value));
			result.add(input);
		}
		return result;
	}

	/** Usa las filas del plan de preparación cuando existe; si no, las lee de la receta. */
	public static List<Map<String, BigDecimal>> formulaRows(MProduction production) {
		// Rows are built lazily once per plan. Without a plan they are rebuilt on every call.
		try {
			QuantityPlan plan = quantityPlan(production);
			if (plan == null)
				return componentInputs(production);
			if (plan.rows == null)
				plan.rows = componentInputs(production);
			return plan.rows;
		} catch (FormulaDefinitionService.ProductFieldValueException failure) {
			throw productFieldFailure(production, failure);
		}
	}

	/**
	 * Called before the production's lines are regenerated. It returns BOM line id to child
	 * production id and clears each child's parent-line link, so afterRegeneration can relink the
	 * children to the new lines.
	 */
	public static Map<Integer, Integer> beforeRegeneration(MProduction production) {
		Map<Integer, Integer> children = new LinkedHashMap<>();
		// Productions without planning features have no children to protect.
		if (!configured(production))
			return children;
		if (ProductionData.id(production, "AJ_Flow_ID") > 0)
			throw new AdempiereException("El flujo ya conserva un cálculo aprobado. Cree otra planificación para cambiar la receta o cantidad.");
		// Locks the production so concurrent preparation or association waits.
		ProductionData.lock("production:" + production.get_ID(), production.get_TrxName());
		// Any inventory transaction on the lines blocks regeneration.
		if (DB.getSQLValueEx(production.get_TrxName(),
				"SELECT COUNT(*) FROM adempiere.M_Transaction t JOIN adempiere.M_ProductionLine l ON l.M_ProductionLine_ID=t.M_ProductionLine_ID WHERE l.M_Production_ID=?",
				production.get_ID()) > 0)
			throw new AdempiereException("La producción tiene movimientos. Registre una corrección documentada.");
		for (MProductionLine line : production.getLines()) {
			int child = ProductionData.id(line, "AJ_SubProduction_ID");
			int bom = ProductionData.id(line, "AJ_BOMLine_ID");
			if (child > 0) {
				if (bom <= 0)
					throw new AdempiereException("La subproducción vinculada no tiene una línea de receta identificable.");
				// Two different children on the same BOM line are ambiguous; the same child on
				// split lines is allowed.
				Integer previous = children.putIfAbsent(bom, child);
				if (previous != null && previous != child)
					throw new AdempiereException("Hay subproducciones ambiguas para una misma línea de receta.");
			}
		}
		for (int childId : children.values()) {
			MProduction child = new MProduction(production.getCtx(), childId, production.get_TrxName());
			if (child.isProcessed())
				throw new AdempiereException("La subproducción ya fue procesada; no se puede recalcular su origen.");
			MProductionLine origin = new MProductionLine(production.getCtx(), ProductionData.id(child,
					"AJ_ParentProductionLine_ID"), production.get_TrxName());
			// For automatic mode, a child quantity that differs from the full requirement means
			// part is covered by stock. For example, required 10 and child 4 is rejected, because
			// regeneration would lose that split.
			if ("A".equals(mode(origin)) && childRequiredQty(origin).compareTo(requiredQty(origin)) != 0)
				throw new AdempiereException("La producción automática combina stock y fabricación ya planificados. "
						+ "Cree otra planificación para modificar su cantidad o receta.");
			// The child's origin line must belong to this production and point back at this child.
			if (origin.getM_Production_ID() != production.get_ID()
					|| ProductionData.id(origin, "AJ_SubProduction_ID") != childId)
				throw new AdempiereException("La relación de subproducción es inconsistente.");
			child.set_ValueOfColumn("AJ_ParentProductionLine_ID", null);
			child.saveEx();
		}
		return children;
	}

	/**
	 * Relinks each child to the regenerated lines of its BOM line. Every active component line for
	 * that BOM line gets the child, and the child points at the first by id.
	 */
	public static void afterRegeneration(MProduction production, Map<Integer, Integer> children) {
		for (Map.Entry<Integer, Integer> entry : children.entrySet()) {
			List<MProductionLine> lines = new Query(production.getCtx(), "M_ProductionLine",
					"M_Production_ID=? AND AJ_BOMLine_ID=? AND IsEndProduct='N'", production.get_TrxName())
					.setParameters(production.get_ID(), entry.getKey()).setOnlyActiveRecords(true)
					.setOrderBy("M_ProductionLine_ID").list();
			// A BOM line that disappeared after regeneration leaves its child orphaned, so it is
			// an error.
			if (lines.isEmpty())
				throw new AdempiereException("La receta eliminó un componente con subproducción vinculada.");
			MProduction child = new MProduction(production.getCtx(), entry.getValue(), production.get_TrxName());
			for (MProductionLine line : lines) {
				if (line.getM_Product_ID() != child.getM_Product_ID())
					throw new AdempiereException("El producto de la subproducción cambió durante la regeneración.");
				line.set_ValueOfColumn("AJ_SubProduction_ID", child.get_ID());
				line.saveEx();
			}
			child.set_ValueOfColumn("AJ_ParentProductionLine_ID", lines.get(0).get_ID());
			child.saveEx();
		}
	}

	/**
	 * Always discards this production's plan, even when planning throws. The thread local is
	 * removed once no plans remain.
	 */
	public static void afterPrepare(MProduction production) {
		try {
			planPreparation(production);
		} finally {
			PLANS.get().remove(production.get_TrxName() + ":" + production.get_ID());
			if (PLANS.get().isEmpty()) PLANS.remove();
		}
	}

	private static void planPreparation(MProduction production) {
		// Reversals are never planned.
		if (production.isReversal()) return;
		// The manufacturing flow definition is captured before the configured check, so it runs
		// for every non-reversal preparation.
		ManufacturingFlowDefinition.capture(production);
		if (!configured(production)) return;
		// Productions already bound to a flow keep their approved calculation.
		if (ProductionData.id(production, "AJ_Flow_ID") > 0) return;
		ProductionData.requireTransaction(production.get_TrxName());
		ProductionData.lock("production:" + production.get_ID(), production.get_TrxName());
		Set<Integer> path = CREATING.get();
		// A product already on the path means a subproduction chain returned to it.
		if (!path.add(production.getM_Product_ID()))
			throw new AdempiereException("La receta contiene un ciclo de subproducciones.");
		try {
			// The path includes the current product, so a 33rd nested level fails.
			if (path.size() > 32)
				throw new AdempiereException("La receta supera 32 niveles de subproducción.");
			JSONArray calculated = new JSONArray();
			// One representative line per BOM line.
			List<PO> components = requirements(production);
			Map<Integer, BigDecimal> quantities = new LinkedHashMap<>();
			// Sums the absolute movement quantity of all active component lines per BOM line, for
			// the saved results.
			for (MProductionLine line : production.getLines()) {
				int bomId = ProductionData.id(line, "AJ_BOMLine_ID");
				if (!line.isEndProduct() && line.isActive() && bomId > 0)
					quantities.merge(bomId, line.getMovementQty().abs(), BigDecimal::add);
			}
			List<PO> automatic = new ArrayList<>();
			for (PO req : components) {
				MProductionLine line = (MProductionLine) req;
				X_PP_Product_BOMLine bom = bomLine(line);
				String componentMode = ProductionData.text(bom, "AJ_SubproductionMode");
				// A linked child under a line no longer in mode A or M is inconsistent with the
				// recipe.
				if (ProductionData.id(line, "AJ_SubProduction_ID") > 0 && !List.of("A", "M").contains(componentMode))
					throw new AdempiereException(
							"La receta ya no define subproducción para un componente que tiene una producción vinculada.");
				if ("A".equals(componentMode)) automatic.add(line);
				calculated.put(new JSONObject().put("sourceLine", line.get_ID()).put("bomLine", bom.get_ID())
						.put("product", line.getM_Product_ID())
						.put("quantity", quantities.getOrDefault(bom.get_ID(), BigDecimal.ZERO))
						.put("unit", bom.getC_UOM_ID()).put("mode", componentMode));
			}
			// The calculation is recorded before any stock allocation changes the lines.
			capture(production, calculated);
			ProductionWorkflowService.initialize(production);
			Map<String, BigDecimal> allocated = new LinkedHashMap<>();
			// Automatic BOM lines that already have a child; their unlinked parts were covered by
			// stock earlier.
			Set<Integer> established = new HashSet<>();
			for (PO req : automatic)
				if (ProductionData.id(req, "AJ_SubProduction_ID") > 0)
					established.add(ProductionData.id(req, "AJ_BOMLine_ID"));
			// Stock is allocated for component lines outside subproduction, and for the unlinked
			// parts of established automatic lines. Manual lines and linked lines are skipped
			// because a child supplies them.
			for (MProductionLine part : production.getLines())
				if (!part.isEndProduct() && part.isActive()
						&& (ProductionData.id(part, "AJ_BOMLine_ID") <= 0
						|| !List.of("A", "M").contains(mode(part))
						|| established.contains(ProductionData.id(part, "AJ_BOMLine_ID")))
						&& ProductionData.id(part, "AJ_SubProduction_ID") == 0)
					allocateExistingConsumption(production, part, allocated);
			// Automatic lines are prepared after ordinary consumption has claimed stock, sharing
			// the allocated map.
			for (PO line : automatic)
				prepareAutomatic(production, (MProductionLine) line, allocated);
			ProductionWorkflowService.finishInitialPlanning(production);
		} finally {
			path.remove(production.getM_Product_ID());
			if (path.isEmpty()) CREATING.remove();
		}
	}

	/**
	 * Saves a new AJ_ProductionCalc revision only when Inputs or Results differ from the latest
	 * one. The first revision is 1 and each later one is the previous plus 1.
	 */
	private static void capture(MProduction production, JSONArray lines) {
		// context runs here, so during preparation it also fills plan.own before that is read
		// below.
		JSONObject inputs = new JSONObject().put("product", production.getM_Product_ID())
				.put("quantity", production.getProductionQty()).put("bom", production.getPP_Product_BOM_ID())
				.put("attributes", new JSONObject(context(production)));
		Map<String, BigDecimal> manual = manualInputs(production);
		// Manual values are saved with the output lot they were entered for; savedManualInputs
		// checks that lot.
		if (!manual.isEmpty()) inputs.put("manualAttributes", new JSONObject(manual))
				.put("inputASI", selectedOutputAsi(production));
		JSONArray formulas = new JSONArray();
		// Saves every active formula definition of the output product, with its quantity-formula
		// flag.
		List<PO> definitions = new Query(production.getCtx(), "M_Attribute",
				"AttributeValueType='F' AND IsActive='Y' AND AD_Client_ID IN(0,?) AND EXISTS(SELECT 1 FROM M_AttributeUse u JOIN M_Product p ON p.M_AttributeSet_ID=u.M_AttributeSet_ID WHERE u.M_Attribute_ID=M_Attribute.M_Attribute_ID AND u.IsActive='Y' AND p.M_Product_ID=?)",
				production.get_TrxName()).setParameters(production.getAD_Client_ID(), production.getM_Product_ID())
				.setOrderBy("M_Attribute_ID").list();
		for (PO definition : definitions)
			formulas.put(new JSONObject().put("attributeId", definition.get_ID())
					.put("definition", new JSONObject(ProductionData.text(definition, "AJ_FormulaJSON")))
					.put("quantityFormula", definition.get_ValueAsBoolean("AJ_IsQuantityFormula")));
		inputs.put("formulas", formulas);
		List<PO> previous = ProductionData.list(production.getCtx(), "AJ_ProductionCalc",
				"M_Production_ID=?", "Revision DESC,AJ_ProductionCalc_ID DESC", production.get_TrxName(), production.get_ID());
		// Output quantity saved in Results is the largest movement quantity on the output lines, 0
		// if there are none.
		BigDecimal output = DB.getSQLValueBDEx(production.get_TrxName(),
				"SELECT COALESCE(MAX(MovementQty),0) FROM adempiere.M_ProductionLine WHERE M_Production_ID=? AND IsEndProduct='Y'",
				production.get_ID());
		QuantityPlan plan = quantityPlan(production);
		JSONObject own = plan == null ? null : plan.own;
		// Without a fresh own result, the previous one is carried forward only while its result
		// still equals the current output.
		if (own == null && hasOutputQuantityFormula(production)) {
			JSONObject prior = lastInputs(production).optJSONObject("ownQuantity");
			if (prior != null && new BigDecimal(prior.get("result").toString()).compareTo(output) == 0) own = prior;
		}
		if (own != null) {
			// The saved quantity becomes the original input, so the next originalInputQuantity
			// call finds input and result together.
			inputs.put("quantity", own.get("input"));
			inputs.put("ownQuantity", own);
		}
		// Fresh component results replace the old ones. Without a plan the previous ones are
		// carried over. A plan with no component results saves none.
		if (plan != null && !plan.components.isEmpty())
			inputs.put("componentQuantities", new JSONArray(plan.components.values()));
		else if (plan == null) {
			JSONArray prior = lastInputs(production).optJSONArray("componentQuantities");
			if (prior != null) inputs.put("componentQuantities", prior);
		}
		String in = inputs.toString();
		String out = new JSONObject().put("lines", lines).put("outputQuantity", output).toString();
		if (!previous.isEmpty() && in.equals(ProductionData.text(previous.get(0), "Inputs"))
				&& out.equals(ProductionData.text(previous.get(0), "Results"))) return;
		PO calc = ProductionData.create(production.getCtx(), "AJ_ProductionCalc", production.getAD_Org_ID(), production.get_TrxName());
		calc.set_ValueOfColumn("M_Production_ID", production.get_ID());
		calc.set_ValueOfColumn("PP_Product_BOM_ID", production.getPP_Product_BOM_ID());
		calc.set_ValueOfColumn("Revision", previous.isEmpty() ? 1 : ProductionData.id(previous.get(0), "Revision") + 1);
		calc.set_ValueOfColumn("Inputs", in);
		calc.set_ValueOfColumn("Results", out);
		calc.saveEx();
	}

	public static List<PO> requirements(MProduction production) {
		List<MProductionLine> lines = new Query(production.getCtx(), "M_ProductionLine",
				"M_Production_ID=? AND IsEndProduct='N' AND AJ_BOMLine_ID IS NOT NULL", production.get_TrxName())
				.setParameters(production.get_ID()).setOnlyActiveRecords(true)
				.setOrderBy("AJ_BOMLine_ID,M_ProductionLine_ID").list();
		Map<Integer, PO> grouped = new LinkedHashMap<>();
		for (MProductionLine line : lines) {
			int bom = ProductionData.id(line, "AJ_BOMLine_ID");
			MProductionLine canonical = (MProductionLine) grouped.putIfAbsent(bom, line);
			if (canonical != null && ProductionData.id(canonical, "AJ_SubProduction_ID") == 0
					&& ProductionData.id(line, "AJ_SubProduction_ID") > 0) grouped.put(bom, line);
			// Split lines of one BOM line must share the product.
			if (canonical != null && canonical.getM_Product_ID() != line.getM_Product_ID())
				throw new AdempiereException("Una línea de receta tiene componentes incompatibles.");
		}
		return new ArrayList<>(grouped.values());
	}

	/** Devuelve la línea de receta de una línea de producción, validando que pertenezca al árbol de su receta. */
	public static X_PP_Product_BOMLine bomLine(MProductionLine line) {
		// Resolves the BOM line and checks it matches the line's product and the client (or
		// system).
		int id = ProductionData.id(line, "AJ_BOMLine_ID");
		X_PP_Product_BOMLine bom = new X_PP_Product_BOMLine(line.getCtx(), id, line.get_TrxName());
		MProduction parent = new MProduction(line.getCtx(), line.getM_Production_ID(), line.get_TrxName());
		if (id <= 0 || bom.get_ID() != id || bom.getM_Product_ID() != line.getM_Product_ID()
				|| (bom.getAD_Client_ID() != 0 && bom.getAD_Client_ID() != parent.getAD_Client_ID()))
			throw new AdempiereException("La línea de producción no corresponde a su receta.");
		// A BOM line from another recipe is accepted only through the phantom tree below.
		if (bom.getPP_Product_BOM_ID() != parent.getPP_Product_BOM_ID()) {
			// Walks sub-recipes reachable through phantom BOM products on lines that are not in
			// mode A or M. The path array stops revisiting a recipe. The target must appear
			// exactly once; a sub-recipe reachable by two routes counts 2 and is rejected.
			int belongs = DB.getSQLValueEx(line.get_TrxName(),
					"WITH RECURSIVE recipes(id,path) AS (SELECT b.PP_Product_BOM_ID,ARRAY[b.PP_Product_BOM_ID]::numeric[] FROM adempiere.PP_Product_BOM b WHERE b.PP_Product_BOM_ID=? UNION ALL SELECT sub.PP_Product_BOM_ID,(r.path||sub.PP_Product_BOM_ID)::numeric[] FROM recipes r JOIN adempiere.PP_Product_BOMLine l ON l.PP_Product_BOM_ID=r.id AND l.IsActive='Y' JOIN adempiere.M_Product p ON p.M_Product_ID=l.M_Product_ID AND p.IsBOM='Y' AND p.IsPhantom='Y' JOIN adempiere.PP_Product_BOM sub ON sub.M_Product_ID=p.M_Product_ID AND sub.Value=p.Value AND sub.IsActive='Y' AND sub.AD_Client_ID=? WHERE COALESCE(l.AJ_SubproductionMode,'') NOT IN ('A','M') AND NOT sub.PP_Product_BOM_ID=ANY(r.path)) SELECT COUNT(*) FROM recipes WHERE id=?",
					parent.getPP_Product_BOM_ID(), parent.getAD_Client_ID(), bom.getPP_Product_BOM_ID());
			if (belongs != 1) throw new AdempiereException(
					"La línea de producción no pertenece de forma inequívoca al árbol de su receta.");
		}
		return bom;
	}

	public static String mode(MProductionLine line) {
		// Reloads and validates the BOM line on each call.
		return ProductionData.text(bomLine(line), "AJ_SubproductionMode");
	}

	public static BigDecimal requiredQty(MProductionLine line) {
		// Total absolute quantity of every active part of this line's BOM line, linked or not.
		BigDecimal qty = BigDecimal.ZERO;
		for (MProductionLine part : parts(line)) qty = qty.add(part.getMovementQty().abs());
		return qty;
	}

	/**
	 * Quantity a child must produce for this line. A quantity frozen by the workflow wins.
	 * Otherwise it is the sum of parts linked to this child: parts of 6 (stock) and 4 (child) give
	 * 4.
	 */
	public static BigDecimal childRequiredQty(MProductionLine line) {
		int child = ProductionData.id(line, "AJ_SubProduction_ID");
		if (child <= 0) return BigDecimal.ZERO;
		BigDecimal frozen = ProductionWorkflowService.plannedChildQty(line, child);
		if (frozen != null) return frozen;
		return parts(line).stream().filter(p -> ProductionData.id(p, "AJ_SubProduction_ID") == child)
				.map(p -> p.getMovementQty().abs()).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	private static void allocateExistingConsumption(MProduction parent, MProductionLine part,
			Map<String, BigDecimal> allocated) {
		// Write access to the line is required before stock is allocated for it.
		ProductionAccess.requireRecord(parent.getCtx(), part, true);
		// Non-stocked products need no allocation.
		if (!new MProduct(parent.getCtx(), part.getM_Product_ID(), parent.get_TrxName()).isStocked())
			return;
		ProductionStockService.Need need = new ProductionStockService.Need();
		need.productId = part.getM_Product_ID();
		need.asiId = part.getM_AttributeSetInstance_ID();
		need.quantity = part.getMovementQty().abs();
		need.kind = "P";
		// Allocates from the line's own locator within its warehouse. The allocated map
		// accumulates across calls so lines do not claim the same stock twice.
		int wh = new MLocator(parent.getCtx(), part.getM_Locator_ID(), parent.get_TrxName()).getM_Warehouse_ID();
		ProductionStockService.allocateForProduction(parent.getCtx(), need, wh, part.getM_Locator_ID(), allocated,
				parent.get_TrxName());
	}

	private static void prepareAutomatic(MProduction parent, MProductionLine requirement,
			Map<String, BigDecimal> allocated) {
		// Reads every part of the requirement's BOM line.
		List<MProductionLine> originals = parts(requirement);
		// An existing link means the shortage was already planned, so the child is only resized or
		// relinked and no stock is reallocated.
		for (MProductionLine part : originals) if (ProductionData.id(part, "AJ_SubProduction_ID") > 0) {
			createChild(parent, part);
			return;
		}
		List<MProductionLine> shortages = new ArrayList<>();
		// New split lines are numbered after the current highest Line, in steps of 10.
		int nextLine = DB.getSQLValueEx(parent.get_TrxName(), "SELECT COALESCE(MAX(Line),0)+10 FROM adempiere.M_ProductionLine WHERE M_Production_ID=?", parent.get_ID());
		for (MProductionLine source : originals) {
			ProductionAccess.requireRecord(parent.getCtx(), source, true);
			ProductionStockService.Need need = new ProductionStockService.Need();
			need.productId = source.getM_Product_ID();
			need.asiId = source.getM_AttributeSetInstance_ID();
			need.quantity = source.getMovementQty().abs();
			need.kind = "P";
			int wh = new MLocator(parent.getCtx(), source.getM_Locator_ID(), parent.get_TrxName()).getM_Warehouse_ID();
			// Searches the whole warehouse, not just the line's locator.
			List<ProductionStockService.StockAllocation> stock = ProductionStockService.allocateForProduction(
					parent.getCtx(), need, wh, allocated, parent.get_TrxName());
			BigDecimal missing = need.quantity.subtract(stock.stream().map(a -> a.quantity)
					.reduce(BigDecimal.ZERO, BigDecimal::add));
			// Un lote ya seleccionado debe cubrir toda la cantidad de su línea.
			if (missing.signum() > 0 && need.asiId > 0)
				throw new AdempiereException(
						"El lote seleccionado no cubre la cantidad requerida. Revise la selección del lote antes de "
								+ "generar una subproducción con una identidad nueva.");
			// When stock falls short, the source line becomes the shortage line without a lot, and
			// each allocation goes on a new copied line. Example: need 10 with 6 and 3 found gives
			// a source of 1 plus new lines of 6 and 3. Without a shortage the first allocation
			// reuses the source.
			boolean used = missing.signum() > 0;
			if (used) {
				setPart(source, missing, source.getM_Locator_ID(), 0);
				shortages.add(source);
			}
			for (ProductionStockService.StockAllocation allocation : stock) {
				MProductionLine target = source;
				if (used) {
					target = new MProductionLine(parent);
					PO.copyValues(source, target);
					target.setAD_Org_ID(parent.getAD_Org_ID());
					target.setM_Production_ID(parent.get_ID());
					target.setLine(nextLine);
					nextLine += 10;
				}
				setPart(target, allocation.quantity, allocation.locatorId, allocation.asiId);
				used = true;
			}
		}
		// Todos los faltantes se abastecen con una única subproducción.
		if (!shortages.isEmpty()) createChild(parent, shortages.get(0), shortages);
	}

	/**
	 * Rewrites a component line for one allocation. The lot goes into both lot columns, the custom
	 * one left empty for 0. The child link is cleared. Movement is negative while planned and
	 * reserved quantities stay positive.
	 */
	private static void setPart(MProductionLine line, BigDecimal quantity, int locator, int asi) {
		line.setM_Locator_ID(locator);
		line.setM_AttributeSetInstance_ID(asi);
		line.set_ValueOfColumn("AJ_AttributeSetInstance_ID", nullable(asi));
		line.set_ValueOfColumn("AJ_SubProduction_ID", null);
		line.setMovementQty(quantity.negate());
		line.setPlannedQty(quantity);
		line.setQtyReserved(quantity);
		line.saveEx();
	}

	/**
	 * Active component lines of the same production and BOM line, ordered by id.
	 */
	public static List<MProductionLine> parts(MProductionLine line) {
		return new Query(line.getCtx(), "M_ProductionLine",
				"M_Production_ID=? AND AJ_BOMLine_ID=? AND IsEndProduct='N'", line.get_TrxName())
				.setParameters(line.getM_Production_ID(), ProductionData.id(line, "AJ_BOMLine_ID"))
				.setOnlyActiveRecords(true).setOrderBy("M_ProductionLine_ID").list();
	}

	/**
	 * Creates or returns the child for one line on request, inside a transaction. It needs write
	 * access to the production and lines, read access to the recipe, and the production lock.
	 */
	public static int ensureSubproduction(Properties ctx, int productionId, int lineId, String trx) {
		ProductionData.requireTransaction(trx);
		MProduction parent = ProductionAccess.requireProduction(ctx, productionId, true, trx);
		ProductionAccess.requireReadRecipe(ctx, productionId, trx);
		ProductionData.lock("production:" + productionId, trx);
		MProductionLine line = new MProductionLine(ctx, lineId, trx);
		ProductionAccess.requireRecord(ctx, line, true);
		if (line.getM_Production_ID() != productionId || !line.isActive() || line.isEndProduct())
			throw new AdempiereException("La línea no pertenece a esta producción.");
		if (!List.of("A", "M").contains(mode(line)))
			throw new AdempiereException("La línea no requiere subproducción.");
		// Write access is also required on every part and every already linked child.
		for (MProductionLine part : parts(line)) {
			ProductionAccess.requireRecord(ctx, part, true);
			int linked = ProductionData.id(part, "AJ_SubProduction_ID");
			if (linked > 0) ProductionAccess.requireProduction(ctx, linked, true, trx);
		}
		// Automatic children are created only by preparation, so here an existing one is returned
		// or an error raised.
		if ("A".equals(mode(line))) {
			for (MProductionLine part : parts(line))
				if (ProductionData.id(part, "AJ_SubProduction_ID") > 0)
					return ProductionData.id(part, "AJ_SubProduction_ID");
			throw new AdempiereException(
					"El componente automático se abastece con stock; prepare nuevamente la producción para recalcular un faltante.");
		}
		// Manual mode creates or resizes the child, then links the workflow snapshot.
		int child = createChild(parent, line);
		ProductionWorkflowService.linkManualChildSnapshot(parent, child);
		return child;
	}

	/**
	 * Manual mode sends every part to the child.
	 */
	static int createChild(MProduction parent, PO requirement) {
		MProductionLine line = (MProductionLine) requirement;
		List<MProductionLine> parts = parts(line);
		// En modo automático sólo cuentan las partes ya vinculadas a una subproducción.
		if ("A".equals(mode(line))) parts = parts.stream()
				.filter(p -> ProductionData.id(p, "AJ_SubProduction_ID") > 0).toList();
		return createChild(parent, line, parts);
	}

	/**
	 * Requires at least one part. The first part becomes the origin line the child points to.
	 */
	private static int createChild(MProduction parent, MProductionLine line, List<MProductionLine> parts) {
		if (parts.isEmpty()) throw new AdempiereException("No existe la línea origen de la subproducción.");
		line = parts.get(0);
		int childId = 0;
		BigDecimal qty = BigDecimal.ZERO;
		// Sums the parts' quantities; all parts must share the product and at most one child.
		for (MProductionLine part : parts) {
			qty = qty.add(part.getMovementQty().abs());
			if (part.getM_Product_ID() != line.getM_Product_ID())
				throw new AdempiereException("Las líneas divididas tienen productos diferentes.");
			int linked = ProductionData.id(part, "AJ_SubProduction_ID");
			if (linked > 0 && childId > 0 && linked != childId)
				throw new AdempiereException("Hay subproducciones ambiguas para la misma receta.");
			if (linked > 0) childId = linked;
		}
		if (qty.signum() <= 0) throw new AdempiereException("La subproducción requiere una cantidad positiva.");
		int product = line.getM_Product_ID();
		X_PP_Product_BOMLine component = bomLine(line);
		// The line's explicit sub-BOM wins; otherwise the product's single default recipe is used.
		int bomId = ProductionData.id(component, "AJ_SubBOM_ID");
		if (bomId <= 0) bomId = resolveBom(parent.getCtx(), product, parent.get_TrxName());
		X_PP_Product_BOM bom = new X_PP_Product_BOM(parent.getCtx(), bomId, parent.get_TrxName());
		// The recipe must be for this product, active, and of the system or the parent's client.
		if (bom.getM_Product_ID() != product || !bom.isActive() || (bom.getAD_Client_ID() != 0
				&& bom.getAD_Client_ID() != parent.getAD_Client_ID()))
			throw new AdempiereException("La receta de subproducción no corresponde al componente.");
		MProduction child;
		if (childId > 0) {
			child = new MProduction(parent.getCtx(), childId, parent.get_TrxName());
			requireChildIdentity(parent, line, child);
			// A linked child is changed only when its quantity differs from the parts' total.
			if (child.getProductionQty().compareTo(qty) != 0) {
				if (child.isProcessed())
					throw new AdempiereException("La subproducción procesada no se puede redimensionar.");
				// The host prepares no more than the batch of the child targets.
				if (child.getM_ProductionBatch_ID() > 0) {
					// The batch target follows the new quantity.
					MProductionBatch batch = new MProductionBatch(parent.getCtx(), child.getM_ProductionBatch_ID(),
							parent.get_TrxName());
					batch.setTargetQty(qty);
					batch.saveEx();
				}
				child.setProductionQty(qty);
				// Clearing IsCreated before preparing again makes the child build its lines for
				// the new quantity.
				child.setIsCreated(false);
				child.saveEx();
				if (!child.processIt("PR")) throw new AdempiereException(child.getProcessMsg());
			}
		} else {
			// New children cannot be attached to a processed parent.
			if (parent.isProcessed()) throw new AdempiereException("La producción principal ya fue procesada.");
			if (CREATING.get().contains(product))
				throw new AdempiereException("La receta contiene un ciclo de subproducciones.");
			// The host keeps the reserved quantities of a production's lines on its batch and
			// completes only a production whose batch is completed: the child gets one of its own.
			MProductionBatch batch = new MProductionBatch(parent.getCtx(), 0, parent.get_TrxName());
			// The batch copies organisation, locator, document type and date from the parent, then
			// is completed.
			batch.setAD_Org_ID(parent.getAD_Org_ID());
			batch.setM_Product_ID(product);
			batch.setM_Locator_ID(parent.getM_Locator_ID());
			batch.setC_DocType_ID(parent.getC_DocType_ID());
			batch.setPP_Product_BOM_ID(bomId);
			batch.setTargetQty(qty);
			batch.setMovementDate(parent.getMovementDate());
			batch.saveEx();
			ProductionWorkflowService.process(batch, "CO");
			child = new MProduction(parent.getCtx(), 0, parent.get_TrxName());
			child.setM_ProductionBatch_ID(batch.get_ID());
			child.setAD_Org_ID(parent.getAD_Org_ID());
			child.setM_Product_ID(product);
			child.setProductionQty(qty);
			child.setM_Locator_ID(parent.getM_Locator_ID());
			child.setPP_Product_BOM_ID(bomId);
			int type = bom.get_ValueAsInt("C_DocType_ID");
			// The recipe's document type wins, else the parent's.
			child.setC_DocType_ID(type > 0 ? type : parent.getC_DocType_ID());
			child.setMovementDate(parent.getMovementDate());
			child.setDatePromised(parent.getDatePromised());
			child.setName("Subproducción");
			String description = parent.getDescription();
			child.setDescription((description == null ? "" : description) + " — Subproducción — Modo "
					+ ("A".equals(mode(line)) ? "automático" : "manual"));
			// The child links to the origin line before preparation, so its own preparation sees
			// the parent.
			child.set_ValueOfColumn("AJ_ParentProductionLine_ID", line.get_ID());
			child.saveEx();
			if (!child.processIt("PR")) throw new AdempiereException(child.getProcessMsg());
			child.saveEx();
			childId = child.get_ID();
		}
		// Set again for both paths, so an existing child also points at the current first part.
		child.set_ValueOfColumn("AJ_ParentProductionLine_ID", line.get_ID());
		child.saveEx();
		// All parts get the child id, including shortage lines created by prepareAutomatic.
		for (MProductionLine part : parts) {
			part.set_ValueOfColumn("AJ_SubProduction_ID", childId);
			part.saveEx();
		}
		return childId;
	}

	/**
	 * Picks the recipe valid now for the product among those of the current client or system.
	 * Client-owned recipes are preferred when any exist. Exactly one default wins; with no
	 * defaults a lone recipe wins. Two owned recipes without a default raise an error.
	 */
	public static int resolveBom(Properties ctx, int productId, String trx) {
		List<X_PP_Product_BOM> recipes = new Query(ctx, "PP_Product_BOM",
				"M_Product_ID=? AND IsActive='Y' AND AD_Client_ID IN (0,?) AND (ValidFrom IS NULL OR ValidFrom<=CURRENT_TIMESTAMP) AND (ValidTo IS NULL OR ValidTo>=CURRENT_TIMESTAMP)", trx)
				.setParameters(productId, Env.getAD_Client_ID(ctx))
				.setOrderBy("AD_Client_ID DESC,IsDefault DESC,PP_Product_BOM_ID").list();
		List<X_PP_Product_BOM> owned = recipes.stream()
				.filter(b -> b.getAD_Client_ID() == Env.getAD_Client_ID(ctx)).toList();
		if (!owned.isEmpty()) recipes = owned;
		List<X_PP_Product_BOM> defaults = recipes.stream()
				.filter(b -> b.get_ValueAsBoolean("IsDefault")).toList();
		if (defaults.size() == 1) return defaults.get(0).get_ID();
		if (defaults.isEmpty() && recipes.size() == 1) return recipes.get(0).get_ID();
		throw new AdempiereException("Configure una receta predeterminada única para el producto "
				+ new MProduct(ctx, productId, trx).getName() + ".");
	}

	public static void validateCompletion(MProduction production) {
		// Not run for reversals or productions without planning features.
		if (!ProductionData.installed() || production.isReversal() || !configured(production)) return;
		ProductionData.lock("production:" + production.get_ID(), production.get_TrxName());
		for (PO req : requirements(production)) {
			// Only subproduction requirements are checked.
			if (!List.of("A", "M").contains(mode((MProductionLine) req))) continue;
			int child = ProductionData.id(req, "AJ_SubProduction_ID");
			// An automatic requirement without a child was fully covered by stock.
			if (child <= 0 && "A".equals(mode((MProductionLine) req))) continue;
			if (child <= 0) throw new AdempiereException("Falta crear una subproducción requerida.");
			MProduction sub = new MProduction(production.getCtx(), child, production.get_TrxName());
			requireChildIdentity(production, req, sub);
			// The child must make exactly what the parent needs from it and be completed or
			// closed.
			if (sub.getProductionQty().compareTo(childRequiredQty((MProductionLine) req)) != 0)
				throw new AdempiereException("La cantidad de la subproducción no coincide con el requerimiento.");
			if (!List.of("CO", "CL").contains(sub.getDocStatus()))
				throw new AdempiereException("La subproducción " + sub.getDocumentNo() + " todavía no está completa.");
			// Consumers must already carry the child's output lot.
			validateCompletedChildOutputAssociation(production, req, sub);
		}
		// Physical completion checks run after all subproduction checks.
		ProductionWorkflowService.validatePhysicalCompletion(production);
	}

	/** Asocia el lote de la subproducción en una transacción propia y la confirma. */
	public static int associateCompletedChildOutputForRequirement(Properties ctx, int parentId,
			int requirementId, int childId) {
		// Runs the association in its own transaction and commits it.
		if (parentId <= 0 || requirementId <= 0 || childId <= 0 || !ProductionData.installed())
			throw new AdempiereException("Falta la producción, requerimiento o subproducción vinculada.");
		Trx trx = Trx.get(Trx.createTrxName("AssociateChildASI_" + parentId), true);
		try {
			int asiId = associateCompletedChildOutput(ctx, parentId, requirementId, childId, trx.getTrxName());
			if (!trx.commit(true))
				throw new AdempiereException("No fue posible confirmar la asociación del lote de subproducción.");
			return asiId;
		} catch (Exception error) {
			// Any failure rolls back; runtime errors pass through and checked ones are wrapped.
			// The transaction is always closed.
			trx.rollback();
			throw error instanceof RuntimeException ? (RuntimeException) error
					: new AdempiereException("No se pudo asociar el lote de la subproducción.", error);
		} finally {
			trx.close();
		}
	}

	/** Asociación manual: verifica la liberación y el stock del lote. */
	static int associateCompletedChildOutput(Properties ctx, int parentId, int requirementId, int childId,
			String trx) {
		// Manual association checks release status and stock.
		return associateCompletedChildOutput(ctx, parentId, requirementId, childId, trx, false);
	}

	public static void associateCompletedChildOutputAutomatically(MProduction child) {
		// Validates stock by default.
		associateCompletedChildOutputAutomatically(child, true);
	}

	public static void associateCompletedChildOutputAutomatically(MProduction child,
			boolean validateStock) {
		// Runs in the child's transaction, with the child's origin line as the requirement.
		String trx = child.get_TrxName();
		ProductionData.requireTransaction(trx);
		int originId = ProductionData.id(child, "AJ_ParentProductionLine_ID");
		MProductionLine origin = new MProductionLine(child.getCtx(), originId, trx);
		ProductionAccess.requireRecord(child.getCtx(), origin, true);
		associateCompletedChildOutput(child.getCtx(), origin.getM_Production_ID(), originId,
				child.get_ID(), trx, true, validateStock);
	}

	private static int associateCompletedChildOutput(Properties ctx, int parentId, int requirementId,
			int childId, String trx, boolean automatic) {
		// Validates stock by default.
		return associateCompletedChildOutput(ctx, parentId, requirementId, childId, trx, automatic, true);
	}

	private static int associateCompletedChildOutput(Properties ctx, int parentId, int requirementId,
			int childId, String trx, boolean automatic, boolean validateStock) {
		// Locks by name, then locks the parent row for the current client, rejecting a parent that
		// is gone or in another client.
		ProductionData.requireTransaction(trx);
		ProductionData.lock("production:" + parentId, trx);
		if (DB.getSQLValueEx(trx,
				"SELECT M_Production_ID FROM adempiere.M_Production WHERE M_Production_ID=? AND AD_Client_ID=? FOR UPDATE",
				parentId, Env.getAD_Client_ID(ctx)) != parentId)
			throw new AdempiereException("La producción principal ya no está disponible.");
		MProduction parent = ProductionAccess.requireProduction(ctx, parentId, true, trx);
		// The role needs the production window and write access to both lot columns of production
		// lines.
		MRole role = MRole.getDefault(ctx, false);
		MTable productionTable = MTable.get(ctx, "M_Production");
		if (productionTable.getAD_Window_ID() <= 0
				|| !Boolean.TRUE.equals(role.getWindowAccess(productionTable.getAD_Window_ID())))
			throw new AdempiereException("El rol no puede editar la ventana de producción.");
		for (String column : new String[]{"M_AttributeSetInstance_ID", "AJ_AttributeSetInstance_ID"}) {
			int id = MColumn.getColumn_ID("M_ProductionLine", column);
			if (id <= 0 || !role.isColumnAccess(MProductionLine.Table_ID, id, false))
				throw new AdempiereException("El rol no puede asignar los atributos de la línea de producción.");
		}
		// Lots can change only on unprocessed drafts or in-progress parents.
		if (parent.isProcessed() || !List.of("DR", "IP").contains(parent.getDocStatus()))
			throw new AdempiereException("La producción principal ya no admite cambios de lote antes de completar.");
		// Locks the requirement and every line sharing its BOM line in id order, so two
		// associations take the locks in the same order.
		try (PreparedStatement ps = DB.prepareStatement(
				"SELECT M_ProductionLine_ID FROM adempiere.M_ProductionLine WHERE M_Production_ID=? AND IsActive='Y' AND "
						+ "(M_ProductionLine_ID=? OR AJ_BOMLine_ID=(SELECT AJ_BOMLine_ID FROM adempiere.M_ProductionLine "
						+ "WHERE M_ProductionLine_ID=? AND M_Production_ID=?)) ORDER BY M_ProductionLine_ID FOR UPDATE", trx)) {
			ps.setInt(1, parentId);
			ps.setInt(2, requirementId);
			ps.setInt(3, requirementId);
			ps.setInt(4, parentId);
			try (ResultSet rs = ps.executeQuery()) {
				// Recorre el resultado para bloquear en orden las líneas del mismo grupo.
				while (rs.next()) {}
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible bloquear las líneas de producción.", ex);
		}
		// Rechecks after locking that the requirement is still an active line of this parent.
		int locked = DB.getSQLValueEx(trx,
				"SELECT M_ProductionLine_ID FROM adempiere.M_ProductionLine WHERE M_ProductionLine_ID=? AND M_Production_ID=? AND IsActive='Y'",
				requirementId, parentId);
		if (locked != requirementId)
			throw new AdempiereException("La línea ya no pertenece a esta producción.");
		MProductionLine requirement = new MProductionLine(ctx, requirementId, trx);
		ProductionAccess.requireRecord(ctx, requirement, true);
		// The requirement must still be in mode A or M and point at this child.
		if (!List.of("A", "M").contains(mode(requirement))
				|| ProductionData.id(requirement, "AJ_SubProduction_ID") != childId)
			throw new AdempiereException("La subproducción ya no coincide con la línea seleccionada.");
		MProduction child = ProductionAccess.requireProduction(ctx, childId, false, trx);
		requireChildIdentity(parent, requirement, child);
		if (!List.of("CO", "CL").contains(child.getDocStatus())
				|| child.getProductionQty().compareTo(childRequiredQty(requirement)) != 0)
			throw new AdempiereException(
					"Complete primero la subproducción con la cantidad exacta del requerimiento.");
		// Release status is checked only for manual association.
		int asiId = completedChildOutputAsi(parent, requirement, child, !automatic);
		List<MProductionLine> consumers = linkedChildConsumers(parent, requirement, child);
		if (validateStock) validateLinkedStock(parent, requirement, consumers, asiId);
		// Consumers already on the child's lot are skipped. A different lot on either column is an
		// error: lot 60 against output 57 fails, while lot 57 with an empty custom column gets the
		// custom column set.
		for (MProductionLine line : consumers) {
			int assigned = ProductionData.id(line, "M_AttributeSetInstance_ID");
			int custom = ProductionData.id(line, "AJ_AttributeSetInstance_ID");
			if ((assigned > 0 && assigned != asiId) || (custom > 0 && custom != asiId))
				throw new AdempiereException(
						"Una línea de consumo ya tiene otro lote; revísela antes de continuar.");
			if (assigned == asiId && custom == asiId) continue;
			line.setM_AttributeSetInstance_ID(asiId);
			line.set_ValueOfColumn("AJ_AttributeSetInstance_ID", asiId > 0 ? asiId : null);
			line.saveEx();
		}
		ProductionWorkflowService.associateChildSnapshot(parent, child, consumers, asiId);
		// Manual association also revalidates the parent's stock.
		if (!automatic) ProductionStockService.validateProduction(parent);
		return asiId;
	}

	private static void validateCompletedChildOutputAssociation(MProduction parent, PO requirement,
			MProduction child) {
		// Always checks release status at completion.
		int asiId = completedChildOutputAsi(parent, requirement, child, true);
		for (MProductionLine line : linkedChildConsumers(parent, requirement, child))
			if (ProductionData.id(line, "M_AttributeSetInstance_ID") != asiId)
				throw new AdempiereException(
						"Asigne a las líneas de consumo el mismo lote de la subproducción antes de completar la producción.");
	}

	private static int completedChildOutputAsi(MProduction parent, PO requirement, MProduction child,
			boolean checkRelease) {
		String trx = parent.get_TrxName();
		// The child must have exactly one active output line with a positive quantity.
		List<MProductionLine> outputs = new Query(parent.getCtx(), "M_ProductionLine",
				"M_Production_ID=? AND IsEndProduct='Y' AND MovementQty>0", trx)
				.setParameters(child.get_ID()).setOnlyActiveRecords(true).list();
		if (outputs.size() != 1)
			throw new AdempiereException(
					"La subproducción vinculada debe tener una sola salida física antes de asociar su lote.");
		MProductionLine output = outputs.get(0);
		ProductionAccess.requireRecord(parent.getCtx(), output, false);
		int productId = ProductionData.id(requirement, "M_Product_ID");
		int asiId = output.getM_AttributeSetInstance_ID();
		// That output must be for the required product and exactly the child's required quantity.
		if (output.getM_Product_ID() != productId || output.getMovementQty().compareTo(
				childRequiredQty((MProductionLine) requirement)) != 0)
			throw new AdempiereException(
					"La salida de la subproducción no coincide con el producto y cantidad requeridos por la principal.");
		MProduct product = new MProduct(parent.getCtx(), productId, trx);
		MAttributeSet attributeSet = product.getAttributeSet();
		// Mandatory lot, serial or guarantee date must be filled on the output's lot.
		if (attributeSet != null && (attributeSet.isLotMandatory()
				|| attributeSet.isSerNoMandatory() || attributeSet.isGuaranteeDateMandatory())) {
			if (asiId <= 0)
				throw new AdempiereException(
						"La salida de la subproducción requiere un lote/serie completo antes de asociarla.");
			MAttributeSetInstance identity = new MAttributeSetInstance(parent.getCtx(), asiId, trx);
			if ((attributeSet.isLotMandatory() && (identity.getLot() == null || identity.getLot().isBlank()))
					|| (attributeSet.isSerNoMandatory() && (identity.getSerNo() == null || identity.getSerNo().isBlank()))
					|| (attributeSet.isGuaranteeDateMandatory() && identity.getGuaranteeDate() == null))
				throw new AdempiereException(
						"La salida de la subproducción no tiene completo el lote, serie o vencimiento obligatorio.");
		}
		// A chosen lot must be an allowed selection for the product.
		if (asiId > 0) ProductAttributeIdentityService.requireSelection(parent.getCtx(), productId, asiId, trx);
		// Verifica que el lote esté liberado para consumo en producción.
		if (checkRelease) {
			// A non-empty reason means the lot is blocked for production use.
			String blocked = ProductionStockService.reason(parent.getCtx(), productId, asiId,
					ProductionStockService.Purpose.PRODUCTION, trx);
			if (!blocked.isEmpty())
				throw new AdempiereException("La salida vinculada no está disponible para consumo: " + blocked);
		}
		return asiId;
	}

	private static List<MProductionLine> linkedChildConsumers(MProduction parent, PO requirement,
			MProduction child) {
		String trx = parent.get_TrxName();
		int productId = ProductionData.id(requirement, "M_Product_ID");
		// Consumers are active component lines of the same BOM line linked to this child, with
		// zero or negative movement.
		List<MProductionLine> consumers = new Query(parent.getCtx(), "M_ProductionLine",
				"M_Production_ID=? AND AJ_BOMLine_ID=? AND AJ_SubProduction_ID=? AND IsEndProduct='N' AND MovementQty<=0", trx)
				.setParameters(parent.get_ID(), ProductionData.id(requirement, "AJ_BOMLine_ID"),
						child.get_ID()).setOnlyActiveRecords(true).setOrderBy("M_ProductionLine_ID").list();
		if (consumers.isEmpty())
			throw new AdempiereException("No hay una línea de consumo vinculada al requerimiento de subproducción.");
		for (MProductionLine line : consumers) {
			// Each consumer needs write access and must match the product and child.
			ProductionAccess.requireRecord(parent.getCtx(), line, true);
			if (line.getM_Product_ID() != productId
					|| ProductionData.id(line, "AJ_SubProduction_ID") != child.get_ID())
				throw new AdempiereException(
						"La línea de consumo no está vinculada a la subproducción exacta del requerimiento.");
		}
		return consumers;
	}

	private static void validateLinkedStock(MProduction parent, MProductionLine requirement,
			List<MProductionLine> consumers, int asiId) {
		Properties ctx = parent.getCtx();
		String trx = parent.get_TrxName();
		int productId = requirement.getM_Product_ID();
		MProduct product = new MProduct(ctx, productId, trx);
		// Non-stocked products skip the check.
		if (!product.isStocked()) return;
		// Locks the lot before reading on-hand stock.
		ProductionStockService.lockLot(ctx, productId, asiId, trx);
		// Needs are summed per locator in ascending locator order.
		Map<Integer, BigDecimal> needed = new TreeMap<>();
		for (MProductionLine line : consumers) {
			MLocator locator = new MLocator(ctx, line.getM_Locator_ID(), trx);
			ProductionAccess.requireRecord(ctx, locator, false);
			if (!MRole.getDefault(ctx, false).isOrgAccess(locator.getAD_Org_ID(), true))
				throw new AdempiereException("El rol no puede mover stock en esta organización.");
			needed.merge(line.getM_Locator_ID(), line.getMovementQty().abs(), BigDecimal::add);
		}
		for (Map.Entry<Integer, BigDecimal> entry : needed.entrySet()) {
			// On-hand quantity at the locator for this lot, with a missing lot counted as 0, must
			// cover the summed need.
			BigDecimal available = DB.getSQLValueBDEx(trx,
					"SELECT COALESCE(SUM(QtyOnHand),0) FROM adempiere.M_Storage WHERE AD_Client_ID=? AND M_Product_ID=? AND M_Locator_ID=? AND COALESCE(M_AttributeSetInstance_ID,0)=?",
					Env.getAD_Client_ID(ctx), productId, entry.getKey(), asiId);
			if (available.compareTo(entry.getValue()) < 0)
				throw new AdempiereException(
						"La salida de la subproducción no tiene stock suficiente en la ubicación del consumo.");
		}
	}

	/** Impide anular o reactivar una producción con flujo o subproducciones vinculadas. */
	public static void validateLifecycleChange(MProduction production) {
		// Blocked for a flow, a parent line link, or lines that point at children.
		if (!ProductionData.installed()) return;
		if (ProductionData.id(production, "AJ_Flow_ID") <= 0
				&& ProductionData.id(production, "AJ_ParentProductionLine_ID") <= 0
				&& DB.getSQLValueEx(production.get_TrxName(),
						"SELECT COUNT(*) FROM adempiere.M_ProductionLine WHERE M_Production_ID=? AND AJ_SubProduction_ID IS NOT NULL",
						production.get_ID()) <= 0) return;
		throw new AdempiereException(
				"Esta producción tiene un flujo o subproducciones vinculadas. Registre su corrección mediante una incidencia y un documento de inventario; no se puede anular o reactivar de forma aislada.");
	}

	private static void requireChildIdentity(MProduction parent, PO requirement, MProduction child) {
		// Checks that the child and requirement agree. The child must share client, organisation
		// and product and have an origin line. That line must be in the planning parent, on the
		// same BOM line, and point back at the child. With a sub-BOM set, the child must use it.
		MProductionLine line = (MProductionLine) requirement;
		int originId = ProductionData.id(child, "AJ_ParentProductionLine_ID");
		// The origin's production is compared with the planning parent the workflow reports, not
		// directly with the parent's own id.
		int parentId = ProductionWorkflowService.planningParentId(parent);
		MProductionLine origin = new MProductionLine(parent.getCtx(), originId, parent.get_TrxName());
		int subBom = ProductionData.id(bomLine(line), "AJ_SubBOM_ID");
		if (child.get_ID() <= 0 || child.getAD_Client_ID() != parent.getAD_Client_ID()
				|| child.getAD_Org_ID() != parent.getAD_Org_ID() || child.getM_Product_ID() != line.getM_Product_ID()
				|| originId <= 0 || origin.getM_Production_ID() != parentId
				|| ProductionData.id(origin, "AJ_BOMLine_ID") != ProductionData.id(line, "AJ_BOMLine_ID")
				|| ProductionData.id(origin, "AJ_SubProduction_ID") != child.get_ID()
				|| (subBom > 0 && child.getPP_Product_BOM_ID() != subBom))
			throw new AdempiereException(
					"La relación de subproducción no corresponde al producto, organización o línea origen.");
	}

	/**
	 * Stores ids of 0 or below as null, leaving the column empty.
	 */
	static Integer nullable(int id) { return id > 0 ? id : null; }
	private static String emptyToNull(String value) { return value.isBlank() ? null : value; }
}
