/*
 * Builds a staged production flow record (AJ_ProductionFlow) for an MProduction and runs each
 * stage action inside the caller's transaction. initialize copies the selected flow's stages, a
 * component snapshot and a checklist into the flow's JSON Configuration column. When the stages
 * include PK, it also runs the liquid calculation, spreads the mixture weight over its requirement
 * lines, and creates and completes a production batch. action is the single entry point for stage
 * work: it replays repeated request keys, checks the Revision counter, validates stage answers,
 * dispatches to a handler and logs an AJ_ProductionOperation. Production documents are completed
 * through completePhysical, which publishes thread-local keys read by validatePhysicalCompletion,
 * isPhysicalExecution and shouldValidateLinkedChildStock.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.adempiere.core.domains.models.X_PP_Product_BOM;
import org.adempiere.core.domains.models.X_PP_Product_BOMLine;
import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAttribute;
import org.compiere.model.MAttributeInstance;
import org.compiere.model.MAttributeSet;
import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MColumn;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionBatch;
import org.compiere.model.MProductionLine;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.MUOM;
import org.compiere.model.MUser;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.process.DocAction;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates the production-flow projection and performs its stage actions inside one transaction.
 * Flows with a PK stage are liquid mixture and packing flows; other configured flows are staged
 * conventional productions.
 */
public final class ProductionWorkflowService
{
	/**
	 * Keys of the form "trxName:productionId" for productions this thread is currently completing
	 * or saving on a flow's behalf. validatePhysicalCompletion rejects completing a flow-linked
	 * production whose key is absent. Every writer removes its key in a finally block and clears
	 * the ThreadLocal once the set is empty, so keys do not survive on pooled threads.
	 */
	private static final ThreadLocal<Set<String>> PHYSICAL = ThreadLocal.withInitial(HashSet::new);
	/**
	 * Keys, in the same "trxName:productionId" form, of productions whose completion skips the
	 * linked child stock check. completePhysical adds them only when called with
	 * validateLinkedChildStock false, and shouldValidateLinkedChildStock reads them.
	 */
	private static final ThreadLocal<Set<String>> SKIP_LINKED_CHILD_STOCK_VALIDATION = ThreadLocal.withInitial(HashSet::new);

	/**
	 * Only static members; instances are never created.
	 */
	private ProductionWorkflowService()
	{
	}

	/** Creates the flow of a production whose manufacturing flow has been selected. */
	public static void initialize(MProduction production)
	{
		// A production that already has a flow is left unchanged, so repeated calls after the
		// first successful one do nothing.
		if (ProductionData.id(production, "AJ_Flow_ID") > 0)
			return;
		// Without a selected manufacturing flow definition no flow is created.
		int definitionId = ProductionData.id(production, "AJ_ManufacturingFlow_ID");
		if (definitionId <= 0)
			return;
		// The definition's stages are copied into JSON and later saved as text in Configuration,
		// so the flow keeps these stages even if the definition is edited afterwards.
		PO definition = ManufacturingFlowDefinition.requireSupported(production, definitionId);
		JSONArray stages = ManufacturingFlowDefinition.snapshotStages(definition);
		X_PP_Product_BOM bom = new X_PP_Product_BOM(production.getCtx(), production.getPP_Product_BOM_ID(), production.get_TrxName());
		Properties ctx = production.getCtx();
		String trx = production.get_TrxName();
		// The presence of a PK stage selects the liquid path. Without one, only the staged
		// conventional flow is created: no calculation, batch or AJ_ProductionCalc record.
		if (!containsStage(stages, "PK"))
		{
			initializeStandard(production, bom, definitionId, stages);
			return;
		}

		// Liquid flows need exactly one active AJ_ClientCustomization row; it supplies the volume
		// and density attribute ids, the tank capacity and the density tolerance.
		List<PO> settings = ProductionData.list(ctx, "AJ_ClientCustomization",
			"IsActive='Y'", "AJ_ClientCustomization_ID", trx);
		if (settings.isEmpty())
			throw fail("Configure los parámetros de fabricación requeridos por el Flujo de Fabricacion seleccionado.");
		if (settings.size() != 1)
			throw fail("La compañía tiene más de una configuración de producción activa.");
		PO setting = settings.get(0);

		// The mixture is the requirement line whose subproduction mode is "A" or "M". Zero such
		// lines, or two or more, stop initialization.
		List<PO> mixtures = ProductionPlanningService.requirements(production).stream()
			.filter(r -> List.of("A", "M").contains(ProductionPlanningService.mode((MProductionLine) r))).toList();
		if (mixtures.size() != 1)
			throw fail("El flujo de mezclas y envasado requiere exactamente un componente con subproducción automática o manual en la lista de materiales.");
		PO mixture = mixtures.get(0);
		int mixtureProduct = ProductionData.id(mixture, "M_Product_ID");
		MProduct mixtureItem = new MProduct(ctx, mixtureProduct, trx);
		// Mixture weights are computed in kilograms, so the mixture product's UOM must carry the
		// X12DE355 code KGM.
		if (!"KGM".equals(new MUOM(ctx, mixtureItem.getC_UOM_ID(), trx).getX12DE355()))
			throw fail("El flujo de mezclas y envasado requiere que la mezcla utilice kilogramo (KGM).");
		// A sub-BOM set on the mixture's BOM line takes precedence; otherwise
		// ProductionPlanningService.resolveBom picks the BOM for the mixture product.
		int mixtureBom = ProductionData.id(ProductionPlanningService.bomLine((MProductionLine) mixture), "AJ_SubBOM_ID");
		if (mixtureBom <= 0)
			mixtureBom = ProductionPlanningService.resolveBom(ctx, mixtureProduct, trx);

		int volumeAttribute = ProductionData.id(setting, "ProductionVolumeAttribute_ID");
		int densityAttribute = ProductionData.id(setting, "ProductionDensityAttribute_ID");
		if (volumeAttribute <= 0 || densityAttribute <= 0)
			throw fail("Configure los atributos de volumen y densidad requeridos por el Flujo de Fabricacion seleccionado.");
		// The target volume is read from the production's evaluated attribute context under the
		// key "attribute.<id>"; a missing value stops initialization.
		BigDecimal volume = ProductionPlanningService.context(production).get("attribute." + volumeAttribute);
		if (volume == null)
			throw fail("Ingrese el atributo de volumen requerido por el Flujo de Fabricacion seleccionado.");
		List<LiquidProductionCalculator.Ingredient> inputs = new ArrayList<>();
		JSONArray source = new JSONArray();
		List<X_PP_Product_BOMLine> ingredients = new Query(ctx, "PP_Product_BOMLine",
			"PP_Product_BOM_ID=? AND IsActive='Y'", trx)
			.setParameters(mixtureBom).setOrderBy("Line,PP_Product_BOMLine_ID").list();
		// An empty recipe, or any ingredient not expressed as a mass percentage, is rejected up
		// front before any ingredient is processed.
		if (ingredients.isEmpty() || ingredients.stream().anyMatch(line -> !line.isQtyPercentage()))
			throw fail("La receta de mezcla del flujo seleccionado requiere ingredientes expresados en porcentaje de masa.");
		for (X_PP_Product_BOMLine ingredient : ingredients)
		{
			if (!ingredient.isQtyPercentage())
				throw fail("Los ingredientes líquidos deben definir porcentaje en masa.");
			// An ingredient that has its own subproduction mode would be a nested calculated
			// mixture, which this flow does not accept.
			if (!ProductionData.text(ingredient, "AJ_SubproductionMode").isBlank())
				throw fail("Una receta líquida no admite otra mezcla calculada dentro de sus ingredientes.");
			requireKg(ctx, ingredient.getM_Product_ID(), trx);
			// The density is read per ingredient and instance; it may be null, in which case it is
			// passed to the calculator as is and stored as JSON null in the source list.
			BigDecimal density = FormulaDefinitionService.attributes(ctx,
				ingredient.getM_Product_ID(), ingredient.getM_AttributeSetInstance_ID(), trx)
				.get("attribute." + densityAttribute);
			// The ingredient key is the BOM line id as text; it is parsed back with
			// Integer.parseInt when the weights array is built.
			inputs.add(new LiquidProductionCalculator.Ingredient(
				String.valueOf(ingredient.get_ID()), ingredient.getQtyBatch(), density));
			source.put(new JSONObject().put("bomLine", ingredient.get_ID())
				.put("product", ingredient.getM_Product_ID())
				.put("percent", ingredient.getQtyBatch())
				.put("density", density == null ? JSONObject.NULL : density));
		}

		LiquidProductionCalculator.Result result;
		try
		{
			// The request carries the production quantity, the target volume, the ingredients, the
			// tank capacity, a key of the form "production:<id>" and the version tag "liquid-v1".
			// An IllegalArgumentException from the calculator is rethrown as an AdempiereException
			// with the same message.
			result = LiquidProductionCalculator.calculate(
				new LiquidProductionCalculator.Request(production.getProductionQty(), volume, inputs,
					ProductionData.number(setting, "ProductionTankCapacity"),
					"production:" + production.get_ID(), "liquid-v1"));
		}
		catch (IllegalArgumentException error)
		{
			throw fail(error.getMessage());
		}
		// When an attribute formula already assigned a quantity to the mixture product, it must
		// equal the calculated total weight exactly. compareTo ignores scale, so 12.50 and 12.5
		// match, but 12.49 does not.
		BigDecimal assigned = ProductionPlanningService.componentQuantities(production).get(mixtureProduct);
		if (assigned != null && assigned.compareTo(result.totalWeighKg()) != 0)
			throw fail("La fórmula del atributo asigna una cantidad de mezcla distinta de la pesada calculada. "
				+ "Revise la fórmula y los datos antes de producir.");
		LiquidProductionCalculator.densityRange(result.density(), ProductionData.number(setting, "ProductionDensityTolerance"));

		// Each weight entry pairs a BOM line id with its theoretical and weighable kilograms;
		// manufacture later reads weighKg per bomLine from this array.
		JSONArray weights = new JSONArray();
		for (LiquidProductionCalculator.IngredientResult item : result.ingredients())
			weights.put(new JSONObject().put("bomLine", Integer.parseInt(item.key()))
				.put("theoreticalKg", item.theoreticalMassKg()).put("weighKg", item.weighKg()));
		// The frozen components record each consuming line's quantity, lot and linked child; pack,
		// setExecutionLine and the snapshot checks compare live lines against them.
		JSONArray components = snapshotComponents(production);

		// The configuration is the frozen state later actions read: weights and ingredients for
		// manufacture, components for packing, mixtureBomLine to recognise mixture lines, and
		// stages with stageIndex as the stage cursor.
		JSONObject config = new JSONObject().put("version", "liquid-v1").put("ingredients", source)
			.put("weights", weights).put("volumeAttributeId", volumeAttribute)
			.put("densityAttributeId", densityAttribute)
			.put("theoreticalDensity", result.density())
			.put("components", components)
			.put("tanksKg", new JSONArray(result.tankLoadsKg()))
			.put("mixtureBom", mixtureBom)
			.put("mixtureBomLine", ProductionData.id(mixture, "AJ_BOMLine_ID"))
			.put("checklist", checklist(ctx, production.getM_Product_ID(), trx, stages))
			.put("stages", stages).put("stageIndex", 0);
		PO flow = ProductionData.create(ctx, "AJ_ProductionFlow", production.getAD_Org_ID(), trx);
		flow.set_ValueOfColumn("AJ_ManufacturingFlow_ID", definitionId);
		flow.set_ValueOfColumn("M_Production_ID", production.get_ID());
		flow.set_ValueOfColumn("M_Product_ID", production.getM_Product_ID());
		flow.set_ValueOfColumn("PP_Product_BOM_ID", bom.get_ID());
		// The public Stage starts at PL. currentStage later requires it to equal the type of the
		// stage at stageIndex 0.
		flow.set_ValueOfColumn("Stage", "PL");
		// For liquid flows the planned quantity is the calculated number of units, not the
		// production quantity.
		flow.set_ValueOfColumn("PlannedQty", result.units());
		flow.set_ValueOfColumn("UnitVolumeMl", result.unitVolumeMl());
		flow.set_ValueOfColumn("TheoreticalMassKg", result.theoreticalMassKg());
		flow.set_ValueOfColumn("WeighKg", result.totalWeighKg());
		flow.set_ValueOfColumn("Density", result.density());
		flow.set_ValueOfColumn("TolerancePercent", ProductionData.number(setting, "ProductionDensityTolerance"));
		flow.set_ValueOfColumn("TankCapacity", result.tankCapacityKg());
		flow.set_ValueOfColumn("IsMaceration", containsStage(stages, "MC"));
		flow.set_ValueOfColumn("QtyPacked", BigDecimal.ZERO);
		flow.set_ValueOfColumn("KgConsumed", BigDecimal.ZERO);
		// Revision 1 is the value the first action must send as expectedRevision;
		// finishInitialPlanning also accepts only Revision 1.
		flow.set_ValueOfColumn("Revision", 1);
		flow.set_ValueOfColumn("Configuration", config.toString());
		flow.saveEx();
		// Setting AJ_Flow_ID here is what makes the guard at the top of this method skip later
		// calls.
		production.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		production.saveEx();

		// Spreads the calculated weight over the mixture's parts in proportion to their former
		// quantities. Example with parts 6 and 4 (original 10), weight 12.5 and scale 2: the first
		// gets 12.5*6/10 = 7.50, and the last gets 12.5-7.50 = 5.00. The last part always takes
		// the remainder, so the parts add up exactly to totalWeighKg.
		List<MProductionLine> mixtureParts = ProductionPlanningService.parts((MProductionLine) mixture);
		BigDecimal original = ProductionPlanningService.requiredQty((MProductionLine) mixture);
		BigDecimal assignedKg = BigDecimal.ZERO;
		int scale = MUOM.getPrecision(ctx, mixtureItem.getC_UOM_ID());
		for (int i = 0; i < mixtureParts.size(); i++)
		{
			MProductionLine line = mixtureParts.get(i);
			BigDecimal amount = i == mixtureParts.size() - 1 ? result.totalWeighKg().subtract(assignedKg)
				: original.signum() == 0 ? BigDecimal.ZERO
					: result.totalWeighKg().multiply(line.getMovementQty().abs())
						.divide(original, scale, RoundingMode.HALF_UP);
			// A negative amount can only reach the last part, when the rounded earlier parts
			// exceed the total.
			if (amount.signum() < 0)
				throw fail("La distribución de la mezcla no es válida.");
			// Component lines hold consumption as a negative movement quantity and a positive
			// planned quantity.
			line.setMovementQty(amount.negate());
			line.setPlannedQty(amount);
			line.saveEx();
			assignedKg = assignedKg.add(amount);
		}

		// The batch is ordered and targeted for the calculated units with nothing completed yet.
		// It is completed ("CO") at once, pack updates QtyCompleted after each fill, and close
		// closes it with "CL".
		MProductionBatch batch = new MProductionBatch(ctx, 0, trx);
		batch.setAD_Org_ID(production.getAD_Org_ID());
		batch.setM_Product_ID(production.getM_Product_ID());
		batch.setM_Locator_ID(production.getM_Locator_ID());
		batch.setC_DocType_ID(production.getC_DocType_ID());
		batch.setPP_Product_BOM_ID(bom.get_ID());
		batch.setTargetQty(result.units());
		batch.setMovementDate(production.getMovementDate());
		batch.setQtyOrdered(result.units());
		batch.setQtyCompleted(BigDecimal.ZERO);
		batch.setQtyReserved(BigDecimal.ZERO);
		batch.set_ValueOfColumn("CountOrder", BigDecimal.ZERO);
		batch.set_ValueOfColumn("IsComplete", false);
		batch.setIsAutoProduction(false);
		batch.set_ValueOfColumn("IsCreateMove", false);
		batch.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		batch.saveEx();
		process(batch, "CO");
		flow.set_ValueOfColumn("M_ProductionBatch_ID", batch.get_ID());
		flow.saveEx();
		production.setM_ProductionBatch_ID(batch.get_ID());
		production.saveEx();

		// The AJ_ProductionCalc row records the inputs (N units, volume v, ingredients) and the
		// results of revision 1 of the calculation against the mixture BOM.
		PO calc = ProductionData.create(ctx, "AJ_ProductionCalc", production.getAD_Org_ID(), trx);
		calc.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		calc.set_ValueOfColumn("Revision", 1);
		calc.set_ValueOfColumn("PP_Product_BOM_ID", mixtureBom);
		calc.set_ValueOfColumn("Inputs", new JSONObject().put("N", result.units())
			.put("v", volume).put("ingredients", source).toString());
		calc.set_ValueOfColumn("Results", new JSONObject().put("theoreticalKg", result.theoreticalMassKg())
			.put("density", result.density()).put("weighKg", result.totalWeighKg())
			.put("weights", weights).toString());
		calc.saveEx();
	}

	/**
	 * Creates the flow of a configured flow without a packing stage. It has no liquid calculations;
	 * the planned quantity and the configured stage actions remain the canonical state.
	 */
	private static void initializeStandard(MProduction production, X_PP_Product_BOM bom, int definitionId,
		JSONArray stages)
	{
		Properties ctx = production.getCtx();
		String trx = production.get_TrxName();
		MProductionLine[] lines = production.getLines();
		// The conventional flow freezes one output line; requireSingleOutput rejects zero or
		// several end-product lines or a different product.
		requireSingleOutput(production, lines);
		if (production.getProductionQty().signum() <= 0)
			throw fail("La cantidad planificada debe ser positiva.");
		MProduct output = new MProduct(ctx, production.getM_Product_ID(), trx);
		// manufactureStandard creates a lot for the output product, so its lot configuration is
		// checked now, before the flow exists.
		validateLotConfiguration(output);
		JSONObject outputSnapshot = null;
		// requireSingleOutput guarantees a single end-product line, so the snapshot is set exactly
		// once; validateStandardSnapshot compares the live line against it before manufacturing.
		for (MProductionLine line : lines)
			if (line.isEndProduct())
				outputSnapshot = new JSONObject().put("sourceLine", line.get_ID())
					.put("product", line.getM_Product_ID()).put("qty", line.getMovementQty().abs());

		// Tagged "staged-v1"; the empty ingredients array means lockProducts locks only the output
		// and component products for this flow.
		JSONObject config = new JSONObject().put("version", "staged-v1").put("stages", stages)
			.put("stageIndex", 0).put("components", snapshotComponents(production))
			.put("ingredients", new JSONArray()).put("theoreticalDensity", JSONObject.NULL)
			.put("output", outputSnapshot)
			.put("checklist", checklist(ctx, production.getM_Product_ID(), trx, stages));
		PO flow = ProductionData.create(ctx, "AJ_ProductionFlow", production.getAD_Org_ID(), trx);
		flow.set_ValueOfColumn("AJ_ManufacturingFlow_ID", definitionId);
		flow.set_ValueOfColumn("M_Production_ID", production.get_ID());
		flow.set_ValueOfColumn("M_Product_ID", production.getM_Product_ID());
		flow.set_ValueOfColumn("PP_Product_BOM_ID", bom.get_ID());
		// The public Stage is the first configured stage's type, matching stageIndex 0 as
		// currentStage requires.
		flow.set_ValueOfColumn("Stage", stages.getJSONObject(0).getString("type"));
		flow.set_ValueOfColumn("PlannedQty", production.getProductionQty());
		flow.set_ValueOfColumn("QtyPacked", BigDecimal.ZERO);
		flow.set_ValueOfColumn("KgConsumed", BigDecimal.ZERO);
		flow.set_ValueOfColumn("Revision", 1);
		flow.set_ValueOfColumn("Configuration", config.toString());
		flow.saveEx();
		production.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		production.saveEx();
	}

	private static JSONArray snapshotComponents(MProduction production)
	{
		// Each non-output line is stored with the fields requireFrozenPart,
		// validateStandardSnapshot and setExecutionLine compare: source line, product, BOM line,
		// absolute quantity, locator, lot instance and linked child.
		JSONArray components = new JSONArray();
		for (MProductionLine line : production.getLines())
			if (!line.isEndProduct())
				components.put(new JSONObject().put("sourceLine", line.get_ID())
					.put("product", line.getM_Product_ID())
					.put("bomLine", ProductionData.id(line, "AJ_BOMLine_ID"))
					.put("qty", line.getMovementQty().abs())
					.put("locator", line.getM_Locator_ID())
					.put("asi", line.getM_AttributeSetInstance_ID())
					.put("child", ProductionData.id(line, "AJ_SubProduction_ID")));
		return components;
	}

	/**
	 * Returns the plan production of a physical flow execution; any other production is its own
	 * planning parent.
	 */
	static int planningParentId(MProduction execution)
	{
		// Only a flow-linked production whose key is currently in PHYSICAL maps to the flow's root
		// production; others, and the root itself outside completion, return their own id.
		int flowId = ProductionData.id(execution, "AJ_Flow_ID");
		if (flowId <= 0 || !isPhysicalExecution(execution))
			return execution.get_ID();
		PO flow = ProductionData.get(execution.getCtx(), "AJ_ProductionFlow", flowId, execution.get_TrxName());
		// The flow must share both client and organization with the execution.
		if (flow.getAD_Client_ID() != execution.getAD_Client_ID()
			|| flow.getAD_Org_ID() != execution.getAD_Org_ID())
			throw fail("La ejecución pertenece a otro plan.");
		return ProductionData.id(flow, "M_Production_ID");
	}

	/**
	 * Returns null unless the line's production is being completed physically under a liquid flow.
	 * Otherwise it sums the frozen quantities supplying the given child for the same BOM line and
	 * product; components without a child key count as supplying the flow's mixture production.
	 * Example: frozen parts 7.50 and 5.00 that match give 12.50.
	 */
	static BigDecimal plannedChildQty(MProductionLine line, int child)
	{
		MProduction production = new MProduction(line.getCtx(), line.getM_Production_ID(), line.get_TrxName());
		if (!isPhysicalExecution(production) || ProductionData.id(production, "AJ_Flow_ID") <= 0)
			return null;
		PO flow = ProductionData.get(line.getCtx(), "AJ_ProductionFlow",
			ProductionData.id(production, "AJ_Flow_ID"), line.get_TrxName());
		if (!isLiquid(flow))
			return null;
		JSONArray components = configuration(flow).getJSONArray("components");
		BigDecimal quantity = BigDecimal.ZERO;
		for (int i = 0; i < components.length(); i++)
		{
			JSONObject item = components.getJSONObject(i);
			if ((item.has("child") ? item.getInt("child") : mixtureProduction(flow)) != child
				|| item.getInt("bomLine") != ProductionData.id(line, "AJ_BOMLine_ID")
				|| item.getInt("product") != line.getM_Product_ID())
				continue;
			quantity = quantity.add(new BigDecimal(item.get("qty").toString()));
		}
		return quantity;
	}

	/** Refreshes the frozen components of a plan that has no operations yet. */
	static void finishInitialPlanning(MProduction production)
	{
		// Productions without a flow are ignored.
		int id = ProductionData.id(production, "AJ_Flow_ID");
		if (id <= 0)
			return;
		PO flow = ProductionData.get(production.getCtx(), "AJ_ProductionFlow", id, production.get_TrxName());
		JSONObject config = configuration(flow);
		// The component snapshot may only be replaced while the plan is untouched: the flow
		// belongs to this production, the cursor is at 0, it was never started, it is at Revision
		// 1, and no operations are logged.
		if (ProductionData.id(flow, "M_Production_ID") != production.get_ID()
			|| config.optInt("stageIndex", -1) != 0
			|| flow.get_Value("StartedAt") != null
			|| ProductionData.id(flow, "Revision") != 1
			|| DB.getSQLValueEx(production.get_TrxName(),
				"SELECT COUNT(*) FROM adempiere.AJ_ProductionOperation WHERE AJ_Flow_ID=?", id) > 0)
			throw fail("El plan ya tiene operaciones; no se puede reemplazar su distribución inicial.");
		config.put("components", snapshotComponents(production));
		// A liquid flow with no mixture production, whose mixture line has mode "A", is marked as
		// supplied from stock. advance then skips the ST, PC and MC stages, and pack no longer
		// requires a released mixture lot.
		if (isLiquid(flow) && mixtureProduction(flow) <= 0)
		{
			MProductionLine mixture = null;
			// If several requirements match the frozen mixture BOM line, the last one is kept.
			for (PO req : ProductionPlanningService.requirements(production))
				if (ProductionData.id(req, "AJ_BOMLine_ID") == config.optInt("mixtureBomLine"))
					mixture = (MProductionLine) req;
			if (mixture != null && "A".equals(ProductionPlanningService.mode(mixture)))
				config.put("mixtureFromStock", true).put("stockPlanningReason",
					"Mezcla abastecida íntegramente con existencias liberadas; no se fabrica una mezcla nueva.");
		}
		flow.set_ValueOfColumn("Configuration", config.toString());
		flow.saveEx();
	}

	/** Links a manual child to the frozen components it supplies. */
	static void linkManualChildSnapshot(MProduction parent, int child)
	{
		int flowId = ProductionData.id(parent, "AJ_Flow_ID");
		if (flowId <= 0)
			return;
		PO flow = ProductionData.get(parent.getCtx(), "AJ_ProductionFlow", flowId, parent.get_TrxName());
		JSONObject config = configuration(flow);
		JSONArray components = config.getJSONArray("components");
		// Every frozen component whose source line now points to the child is checked against its
		// snapshot and tagged with the child id; other components are left as they are.
		for (int i = 0; i < components.length(); i++)
		{
			JSONObject item = components.getJSONObject(i);
			MProductionLine line = new MProductionLine(parent.getCtx(), item.getInt("sourceLine"), parent.get_TrxName());
			if (ProductionData.id(line, "AJ_SubProduction_ID") == child)
			{
				requireFrozenPart(parent, item, line);
				item.put("child", child);
			}
		}
		flow.set_ValueOfColumn("Configuration", config.toString());
		flow.saveEx();
	}

	/** Links every consuming frozen component to the child production and its lot. */
	static void associateChildSnapshot(MProduction parent, MProduction child, List<MProductionLine> consumers, int asi)
	{
		int flowId = ProductionData.id(parent, "AJ_Flow_ID");
		if (flowId <= 0)
			return;
		PO flow = ProductionData.get(parent.getCtx(), "AJ_ProductionFlow", flowId, parent.get_TrxName());
		JSONObject config = configuration(flow);
		JSONArray components = config.getJSONArray("components");
		// Each consumer line id is removed as its frozen component is matched. Ids that remain
		// after the loop belong to lines outside the frozen plan and cause a failure.
		Set<Integer> pending = new HashSet<>();
		for (MProductionLine line : consumers)
			pending.add(line.get_ID());
		for (int i = 0; i < components.length(); i++)
		{
			JSONObject item = components.getJSONObject(i);
			if (!pending.remove(item.getInt("sourceLine")))
				continue;
			MProductionLine line = consumers.stream()
				.filter(l -> l.get_ID() == item.getInt("sourceLine")).findFirst().orElseThrow();
			requireFrozenPart(parent, item, line);
			// A component already tied to another child, or to a different lot, cannot be
			// reassigned; an asi of 0 means no lot was fixed yet.
			if ((item.has("child") && item.getInt("child") != child.get_ID())
				|| (item.getInt("asi") > 0 && item.getInt("asi") != asi))
				throw fail("La asociación del lote no coincide con la subproducción congelada.");
			item.put("asi", asi).put("child", child.get_ID());
		}
		if (!pending.isEmpty())
			throw fail("La subproducción tiene consumos ajenos al plan congelado.");
		flow.set_ValueOfColumn("Configuration", config.toString());
		flow.saveEx();
	}

	private static void requireFrozenPart(MProduction parent, JSONObject item, MProductionLine line)
	{
		// Quantities are compared with compareTo on absolute values, so 5 and -5.00 match; the
		// line must also still belong to the parent and keep its product and BOM line.
		if (line.getM_Production_ID() != parent.get_ID()
			|| line.getM_Product_ID() != item.getInt("product")
			|| ProductionData.id(line, "AJ_BOMLine_ID") != item.getInt("bomLine")
			|| line.getMovementQty().abs().compareTo(new BigDecimal(item.get("qty").toString())) != 0)
			throw fail("El componente cambió respecto de su plan congelado.");
	}

	/** Checks that mixture lots taken from stock without a child production are still available. */
	private static void validateMixtureStock(PO flow)
	{
		JSONObject config = configuration(flow);
		JSONArray components = config.getJSONArray("components");
		for (int i = 0; i < components.length(); i++)
		{
			JSONObject item = components.getJSONObject(i);
			// Only mixture components not produced by a child production, that is lots taken from
			// stock, are checked.
			if (item.optInt("bomLine") != config.optInt("mixtureBomLine") || item.optInt("child") > 0)
				continue;
			// An empty reason means the lot may be used for production; any other text is shown in
			// the error.
			String blocked = ProductionStockService.reason(flow.getCtx(), item.getInt("product"),
				item.getInt("asi"), ProductionStockService.Purpose.PRODUCTION, flow.get_TrxName());
			if (!blocked.isEmpty())
				throw fail("La mezcla existente no está disponible: " + blocked);
		}
	}

	/** Returns the parent's liquid flow when the origin line is its mixture line, otherwise 0. */
	private static int inheritedMixtureFlow(MProduction parent, MProductionLine origin)
	{
		// Used by getFlow and validatePhysicalCompletion so a mixture child without its own flow
		// is governed by its parent's liquid flow.
		int id = ProductionData.id(parent, "AJ_Flow_ID");
		if (id <= 0)
			return 0;
		PO flow = ProductionData.get(parent.getCtx(), "AJ_ProductionFlow", id, parent.get_TrxName());
		if (flow.getAD_Client_ID() != parent.getAD_Client_ID())
			throw fail("Flujo de otra compañía.");
		return isLiquid(flow)
			&& configuration(flow).optInt("mixtureBomLine") == ProductionData.id(origin, "AJ_BOMLine_ID") ? id : 0;
	}

	public static PO getFlow(Properties ctx, int productionId, String trx)
	{
		// Read access to the production is checked before the installation check, so a missing
		// production fails even where the flow tables are absent.
		MProduction production = ProductionAccess.requireProduction(ctx, productionId, false, trx);
		if (!ProductionData.installed())
			return null;
		int id = ProductionData.id(production, "AJ_Flow_ID");
		// A child production without its own flow inherits the parent's flow only through its
		// parent production line, and only when that line is the mixture line.
		if (id <= 0 && ProductionData.id(production, "AJ_ParentProductionLine_ID") > 0)
		{
			MProductionLine origin = new MProductionLine(ctx, ProductionData.id(production,
				"AJ_ParentProductionLine_ID"), trx);
			MProduction parent = ProductionAccess.requireProduction(ctx, origin.getM_Production_ID(), false, trx);
			if (parent.getAD_Client_ID() != production.getAD_Client_ID())
				throw fail("Relación de producción inválida.");
			id = inheritedMixtureFlow(parent, origin);
		}
		if (id <= 0)
			return null;
		PO flow = ProductionData.get(ctx, "AJ_ProductionFlow", id, trx);
		// The flow must belong to the same client as the requested production.
		if (flow.getAD_Client_ID() != production.getAD_Client_ID())
			throw fail("Flujo de otra compañía.");
		return flow;
	}

	public static JSONObject details(Properties ctx, int productionId, String trx)
	{
		// Builds the screen payload: lots with their latest quality draft, the readable history,
		// the recipe when allowed, the stages with operable flags, the checklists, the list
		// options and the incident data. Without a flow the result is an empty object.
		PO flow = getFlow(ctx, productionId, trx);
		if (flow == null)
			return new JSONObject();
		JSONObject out = new JSONObject();
		JSONArray lots = new JSONArray();
		JSONArray history = new JSONArray();
		JSONArray recipe = new JSONArray();
		JSONObject quality = new JSONObject();
		JSONObject config = configuration(flow);
		for (PO lot : lots(flow))
		{
			MAttributeSetInstance asi = new MAttributeSetInstance(ctx,
				ProductionData.id(lot, "M_AttributeSetInstance_ID"), trx);
			JSONObject lotDetails = new JSONObject().put("id", lot.get_ID()).put("asiId", asi.get_ID())
				.put("code", asi.getLot() == null ? asi.getDescription() : asi.getLot())
				.put("qty", ProductionData.number(lot, "QtyProduced"))
				.put("status", ProductionData.text(lot, "Status"))
				.put("kind", ProductionData.text(lot, "LotKind"))
				.put("closed", lot.get_ValueAsBoolean("IsClosed"));
			// For mixture lots the theoretical volume is
			// PlannedQty*UnitVolumeMl*QtyProduced/WeighKg. Example: 100 units of 250 ml with 12.5
			// kg produced out of 25 kg gives 12500 ml.
			if ("M".equals(ProductionData.text(lot, "LotKind")))
				lotDetails.put("theoreticalVolumeMl", ProductionData.number(flow, "PlannedQty")
					.multiply(ProductionData.number(flow, "UnitVolumeMl"))
					.multiply(ProductionData.number(lot, "QtyProduced"))
					.divide(ProductionData.number(flow, "WeighKg"), 12, RoundingMode.HALF_UP))
					.put("theoreticalDensity", ProductionData.number(flow, "Density"));
			lots.put(lotDetails);
			// Ordering by attempt descending makes the first row the latest quality attempt of the
			// lot.
			List<PO> drafts = ProductionData.list(ctx, "AJ_ProductionInspection",
				"AJ_ProductionLot_ID=? AND Kind='Q'", "AttemptNo DESC,AJ_ProductionInspection_ID DESC",
				trx, lot.get_ID());
			if (!drafts.isEmpty())
			{
				JSONArray stored = jsonArray(ProductionData.text(drafts.get(0), "Answers"));
				JSONArray answers = new JSONArray();
				JSONObject stageFields = new JSONObject();
				for (int i = 0; i < stored.length(); i++)
				{
					JSONObject answer = stored.optJSONObject(i);
					if (answer == null)
						continue;
					// Stored answers mix checklist answers (with criterionId) and stage field
					// evidence (with fieldId and the field value key). They are split back here
					// into answers and a stageFields map keyed by that value.
					if (answer.optInt("fieldId", 0) > 0)
					{
						String key = answer.optString("value", "").trim();
						if (!key.isBlank() && answer.has("answer"))
							stageFields.put(key, answer.get("answer"));
					}
					else if (answer.has("criterionId"))
						answers.put(answer);
				}
				JSONObject saved = new JSONObject().put("answers", answers)
					.put("result", ProductionData.text(drafts.get(0), "Result"))
					.put("correction", ProductionData.text(drafts.get(0), "Correction"));
				if (stageFields.length() > 0)
					saved.put("stageFields", stageFields);
				quality.put(String.valueOf(lot.get_ID()), saved);
			}
		}
		List<PO> operations = readableHistoryOperations(ctx, flow, trx);
		Map<Integer, String> actors = historyActors(ctx, operations, trx);
		for (PO operation : operations)
		{
			JSONObject item = new JSONObject()
				.put("date", String.valueOf(operation.get_Value("Created")))
				.put("action", ProductionData.text(operation, "Action"))
				.put("user", actors.getOrDefault(ProductionData.id(operation, "CreatedBy"),
					"Usuario " + ProductionData.id(operation, "CreatedBy")));
			// A Result that is not valid JSON is skipped and the history entry keeps only date,
			// action and user.
			try
			{
				JSONObject result = new JSONObject(ProductionData.text(operation, "Result"));
				if (result.has("observation"))
					item.put("observation", result.optString("observation"));
				if (result.has("stageName"))
					item.put("stageName", result.optString("stageName"));
				for (String key : new String[] {"stageId", "stageType", "evidence"})
					if (result.has(key))
						item.put(key, result.get(key));
			}
			catch (RuntimeException ignored)
			{
			}
			history.put(item);
		}
		// The recipe is read from the mixture production when one exists, otherwise from the root,
		// and only when the role may read that recipe.
		int mixture = mixtureProduction(flow);
		int recipeProduction = mixture > 0 ? mixture : ProductionData.id(flow, "M_Production_ID");
		boolean canReadRecipe = recipeProduction > 0
			&& ProductionAccess.canReadRecipe(ctx, recipeProduction, trx);
		out.put("canReadRecipe", canReadRecipe);
		if (canReadRecipe)
		{
			MProduction recipeDocument = ProductionAccess.requireProduction(ctx, recipeProduction, false, trx);
			for (MProductionLine line : recipeDocument.getLines())
			{
				if (line.isEndProduct())
					continue;
				MProduct product = new MProduct(ctx, line.getM_Product_ID(), trx);
				recipe.put(new JSONObject().put("product", product.getName())
					.put("qty", line.getMovementQty().abs())
					.put("uom", MUOM.get(ctx, product.getC_UOM_ID()).getName()));
			}
		}
		MProduct finalProduct = new MProduct(ctx, ProductionData.id(flow, "M_Product_ID"), trx);
		// Flows without a stage snapshot use the fixed list of seven legacy stages.
		JSONArray stages = hasStageSnapshot(flow) ? config.getJSONArray("stages") : legacyStages();
		JSONObject current = hasStageSnapshot(flow) ? currentStage(flow)
			: legacyStage(ProductionData.text(flow, "Stage"));
		// Each stage gets its own operable flag for the requesting production, computed with the
		// mixture production id.
		for (int i = 0; i < stages.length(); i++)
			stages.getJSONObject(i).put("operable", stageOperable(flow, productionId, stages.getJSONObject(i), mixture));
		out.put("lots", lots).put("history", history).put("recipe", recipe).put("qualityByLot", quality)
			.put("checklist", qualityCriteria(config)).put("stageChecklist", stageCriteria(config, current))
			.put("productName", finalProduct.getName())
			.put("isChild", productionId != ProductionData.id(flow, "M_Production_ID"))
			.put("stageOperable", stageOperable(flow, productionId, current))
			.put("productUom", MUOM.get(ctx, finalProduct.getC_UOM_ID()).getName())
			.put("canClose", canClose(flow)).put("stages", stages).put("currentStage", current)
			.put("configuredStages", hasStageSnapshot(flow))
			.put("isLiquid", containsStage(stages, "PK"))
			.put("incidentProducts", new JSONArray().put(new JSONObject()
				.put("id", finalProduct.get_ID()).put("name", finalProduct.getName())
				.put("uomId", finalProduct.getC_UOM_ID())
				.put("uom", MUOM.get(ctx, finalProduct.getC_UOM_ID()).getName())));
		out.put("processColors", processOptions(ctx, "Color", trx))
			.put("processRejectTypes", processOptions(ctx, "RejectType", trx));
		// Checklist configuration requires an existing window, explicit window access, and write
		// access to the checklist table (false asks for more than read-only).
		MTable checklistTable = MTable.get(ctx, "AJ_ProductionChecklist");
		MRole currentRole = MRole.getDefault(ctx, false);
		int checklistWindow = checklistTable.getAD_Window_ID();
		out.put("checklistTableId", checklistTable.get_ID())
			.put("canConfigureChecklist", checklistWindow > 0
				&& Boolean.TRUE.equals(currentRole.getWindowAccess(checklistWindow))
				&& currentRole.isTableAccess(checklistTable.get_ID(), false));
		// Incident keys are merged last and replace any key of the same name already in the
		// payload.
		JSONObject incidents = ProductionIncidentService.details(ctx, flow, trx);
		for (String key : incidents.keySet())
			out.put(key, incidents.get(key));
		return out;
	}

	/** Returns the latest same-client history rows that the role may read. */
	private static List<PO> readableHistoryOperations(Properties ctx, PO flow, String trx)
	{
		// Returns an empty list when the role cannot read the operation table or any of the five
		// columns shown. Otherwise it takes the 100 newest rows of this client and keeps those
		// whose organization and record the role may read.
		MRole role = MRole.getDefault(ctx, false);
		int table = MTable.getTable_ID("AJ_ProductionOperation");
		if (role == null || table <= 0 || !role.isTableAccess(table, true))
			return Collections.emptyList();
		for (String field : new String[] {"Created", "CreatedBy", "Action", "Result", "AJ_Flow_ID"})
		{
			int column = MColumn.getColumn_ID("AJ_ProductionOperation", field);
			if (column <= 0 || !role.isColumnAccess(table, column, true))
				return Collections.emptyList();
		}
		List<PO> visible = new ArrayList<>();
		for (PO operation : new Query(ctx, "AJ_ProductionOperation",
			"AD_Client_ID=? AND AJ_Flow_ID=?", trx)
			.setParameters(Env.getAD_Client_ID(ctx), flow.get_ID())
			.setOrderBy("Created DESC,AJ_ProductionOperation_ID DESC").setLimit(100).list())
			if (operation.getAD_Client_ID() == Env.getAD_Client_ID(ctx)
				&& role.isOrgAccess(operation.getAD_Org_ID(), false)
				&& role.isRecordAccess(table, operation.get_ID(), true))
				visible.add(operation);
		return visible;
	}

	private static Map<Integer, String> historyActors(Properties ctx, List<PO> operations, String trx)
	{
		// Maps creator ids to user names the role may read; ids left out are shown by details as
		// "Usuario <id>".
		Map<Integer, String> names = new HashMap<>();
		MRole role = MRole.getDefault(ctx, false);
		int nameColumn = MColumn.getColumn_ID(MUser.Table_Name, "Name");
		if (operations.isEmpty() || role == null || !role.isTableAccess(MUser.Table_ID, true)
			|| nameColumn <= 0 || !role.isColumnAccess(MUser.Table_ID, nameColumn, true))
			return names;
		// The set removes duplicate creators, and the placeholder count follows its size; client 0
		// is included, so system users also resolve.
		Set<Integer> ids = new HashSet<>();
		for (PO operation : operations)
			ids.add(ProductionData.id(operation, "CreatedBy"));
		String placeholders = String.join(",", Collections.nCopies(ids.size(), "?"));
		List<Object> parameters = new ArrayList<>();
		parameters.add(Env.getAD_Client_ID(ctx));
		parameters.addAll(ids);
		for (MUser actor : new Query(ctx, MUser.Table_Name,
			"AD_Client_ID IN(0,?) AND AD_User_ID IN(" + placeholders + ")", trx)
			.setParameters(parameters.toArray()).<MUser>list())
			if (role.isOrgAccess(actor.getAD_Org_ID(), false)
				&& role.isRecordAccess(MUser.Table_ID, actor.get_ID(), true))
				names.put(actor.get_ID(), actor.getName());
		return names;
	}

	/**
	 * Copies only the listed payload keys. Because it runs after the handler, the PACK and PAUSE
	 * totals reflect the state after this action.
	 */
	private static JSONObject eventEvidence(PO flow, String action, JSONObject payload, JSONArray stageAnswers)
	{
		JSONObject evidence = new JSONObject();
		for (String key : new String[] {
			"units", "qty", "lotId", "density", "refraction", "color", "sample", "result",
			"rejectType", "observation", "duration", "unit", "notApplicable", "reason",
			"correction", "answers", "incidentId", "resolutionRecordId"})
			if (payload.has(key))
				evidence.put(key, payload.get(key));
		if (stageAnswers.length() > 0)
			evidence.put("stageAnswers", stageAnswers);
		if ("PACK".equals(action) || "PAUSE".equals(action))
			evidence.put("packedTotal", ProductionData.number(flow, "QtyPacked"))
				.put("consumedKg", ProductionData.number(flow, "KgConsumed"));
		return evidence;
	}

	public static JSONObject action(Properties ctx, int productionId, String action, JSONObject payload,
		String requestKey, int expectedRevision, String trx)
	{
		// Runs with semi-finished stock validation left on (semiFinishedStockAutomatic false).
		return action(ctx, productionId, action, payload, requestKey, expectedRevision, false, trx);
	}

	public static JSONObject action(Properties ctx, int productionId, String action, JSONObject payload,
		String requestKey, int expectedRevision, boolean semiFinishedStockAutomatic, String trx)
	{
		// A transaction and write access to the requested production are required before anything
		// is locked.
		ProductionData.requireTransaction(trx);
		ProductionAccess.requireProduction(ctx, productionId, true, trx);
		// The request key must have 1 to 100 characters.
		if (requestKey == null || requestKey.isBlank() || requestKey.length() > 100)
			throw fail("Falta una clave de operación válida.");
		// Locking the request key first serializes retries of the same key within a client; the
		// flow lock that follows serializes every action on one flow.
		ProductionData.lock("production-request:" + Env.getAD_Client_ID(ctx) + ":" + requestKey, trx);
		PO found = getFlow(ctx, productionId, trx);
		if (found == null)
			throw fail("La producción no tiene flujo configurado.");
		ProductionData.lock("production-flow:" + found.get_ID(), trx);
		// The flow is loaded again after taking its lock, so the checks below work on its stored
		// values.
		PO flow = ProductionData.get(ctx, "AJ_ProductionFlow", found.get_ID(), trx);
		// Write access is also required on the root production, which matters when acting from a
		// mixture child.
		ProductionAccess.requireProduction(ctx, ProductionData.id(flow, "M_Production_ID"), true, trx);
		// The hash covers the action, the production id and the payload text. A retry with the
		// same key and the same payload returns the stored Result without running again; a
		// different payload or flow under that key fails.
		String hash = digest(action + ":" + productionId + ":" + payload.toString());
		List<PO> previous = ProductionData.list(ctx, "AJ_ProductionOperation", "RequestKey=?",
			"AJ_ProductionOperation_ID", trx, requestKey);
		if (!previous.isEmpty())
		{
			PO old = previous.get(0);
			if (!hash.equals(ProductionData.text(old, "PayloadHash"))
				|| ProductionData.id(old, "AJ_Flow_ID") != flow.get_ID())
				throw fail("La clave ya corresponde a otra operación.");
			return new JSONObject(ProductionData.text(old, "Result"));
		}
		// The revision check comes after the replay check, so a replayed request still succeeds
		// after the revision has moved on.
		if (ProductionData.id(flow, "Revision") != expectedRevision)
			throw fail("La producción cambió. Actualice antes de continuar.");
		boolean configured = hasStageSnapshot(flow);
		// A flow with CompletedAt, or a legacy flow at CO, accepts no more actions.
		if (flow.get_Value("CompletedAt") != null || (!configured && "CO".equals(ProductionData.text(flow, "Stage"))))
			throw fail("La producción ya está cerrada.");
		JSONObject executedStage = configured ? currentStage(flow)
			: legacyStage(ProductionData.text(flow, "Stage"));
		// Incident actions can run from either linked production whatever the stage scope; every
		// other action needs the current stage to be operable from this production.
		if (!List.of("INCIDENT", "PREPARE_LOSS", "RESOLVE_INCIDENT", "DISPOSE_LOT").contains(action)
			&& !stageOperable(flow, productionId, executedStage))
			throw fail("Esta etapa se opera desde la otra producción vinculada.");
		// willAdvance decides whether the stage answers must be complete and critical criteria
		// must pass.
		boolean willAdvance = willAdvance(flow, action, payload);
		JSONObject validationStage = executedStage;
		JSONObject validationPayload = payload;
		/*
		 * Quality actions check the QC stage without its field rules here; lot quality actions
		 * validate those fields per lot in quality().
		 */
		if ("QUALITY_DRAFT".equals(action) || "QUALITY_FINISH".equals(action))
		{
			// Copies of the QC stage and of the payload are used, so the QC field rules are
			// skipped here while quality() still receives the original stageFields.
			JSONObject configuredQuality = qualityStage(configuration(flow));
			if (configuredQuality != null)
				validationStage = new JSONObject(configuredQuality.toString())
					.put("fieldRules", new JSONArray());
			validationPayload = new JSONObject(payload.toString());
			validationPayload.remove("stageFields");
		}
		else if ("COMPLETE_QUALITY".equals(action))
		{
			JSONObject configuredQuality = qualityStage(configuration(flow));
			if (configuredQuality != null)
				validationStage = new JSONObject(configuredQuality.toString())
					.put("fieldRules", new JSONArray());
		}
		// For a QC stage stageCriteria returns no criteria, so only field rules, if any remain,
		// produce evidence here.
		JSONArray evidenceAnswers = validateStageAnswers(configuration(flow), validationStage,
			validationPayload, willAdvance);
		// Product locks are taken before any handler changes state.
		lockProducts(flow);
		int preparedInventory = 0;

		switch (action)
		{
			case "START":
				// START is accepted only at PL; configured flows move the cursor one step, legacy
				// flows jump to ST.
				stage(flow, "PL");
				flow.set_ValueOfColumn("StartedAt", ProductionData.now());
				if (configured)
					advance(flow);
				else
					flow.set_ValueOfColumn("Stage", "ST");
				break;
			case "MANUFACTURE":
				manufacture(flow, semiFinishedStockAutomatic);
				break;
			case "PROCESS":
				inspectProcess(flow, payload);
				break;
			case "MACERATION":
				macerate(flow, payload);
				break;
			case "PACK":
				pack(flow, payload);
				break;
			case "PAUSE":
				stage(flow, "PK");
				// PAUSE packs only when units are given, then closes the active lot so that the
				// next fill opens a new lot.
				if (decimal(payload, "units", false).signum() > 0)
					pack(flow, payload);
				closeActiveLot(flow);
				break;
			case "QUALITY_DRAFT":
				// Quality actions replace the stage evidence with the QC field evidence returned
				// by quality().
				evidenceAnswers = quality(flow, payload, false);
				break;
			case "QUALITY_FINISH":
				evidenceAnswers = quality(flow, payload, true);
				break;
			case "INCIDENT":
				incident(flow, payload);
				break;
			case "PREPARE_LOSS":
				preparedInventory = ProductionIncidentService.prepareLoss(ctx, flow, payload, trx);
				break;
			case "RESOLVE_INCIDENT":
				ProductionIncidentService.resolve(ctx, flow, payload, trx);
				break;
			case "DISPOSE_LOT":
				// The flag is added after the hash was computed and is not one of the evidence
				// keys, so it affects neither replay nor the logged evidence.
				payload.put("disposeLot", true);
				ProductionIncidentService.resolve(ctx, flow, payload, trx);
				break;
			case "COMPLETE_QUALITY":
				completeQuality(flow);
				break;
			case "COMPLETE_GENERAL":
				completeGeneral(flow, payload);
				break;
			case "CLOSE":
				close(flow);
				break;
			default:
				throw fail("Acción de producción desconocida.");
		}
		// The revision moves only after the handler succeeded; a failing action throws before
		// reaching this point.
		flow.set_ValueOfColumn("Revision", expectedRevision + 1);
		flow.saveEx();
		JSONObject result = new JSONObject().put("flowId", flow.get_ID()).put("revision", expectedRevision + 1)
			.put("stage", ProductionData.text(flow, "Stage"));
		if (configured)
			result.put("stageId", executedStage.optInt("id", 0))
				.put("stageValue", executedStage.optString("value"))
				.put("stageName", executedStage.optString("name"))
				.put("stageType", executedStage.optString("type"));
		if ("COMPLETE_GENERAL".equals(action))
			result.put("confirmed", payload.optBoolean("confirmed", false))
				.put("observation", payload.optString("observation", "").trim());
		if (preparedInventory > 0)
			result.put("preparedInventoryId", preparedInventory);
		result.put("evidence", eventEvidence(flow, action, payload, evidenceAnswers));
		// Logging the request key, hash and result here is what lets a repeated request be
		// replayed.
		PO operation = ProductionData.create(ctx, "AJ_ProductionOperation", flow.getAD_Org_ID(), trx);
		operation.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		operation.set_ValueOfColumn("M_Production_ID", productionId);
		operation.set_ValueOfColumn("RequestKey", requestKey);
		operation.set_ValueOfColumn("Action", action);
		operation.set_ValueOfColumn("PayloadHash", hash);
		operation.set_ValueOfColumn("Result", result.toString());
		operation.saveEx();
		return result;
	}

	/** Allows only server-completed flow executions (or legacy documents without a flow). */
	public static void validatePhysicalCompletion(MProduction production)
	{
		// A child production without its own flow is checked against its parent's liquid flow.
		int flowId = ProductionData.id(production, "AJ_Flow_ID");
		if (flowId <= 0 && ProductionData.id(production, "AJ_ParentProductionLine_ID") > 0)
		{
			MProductionLine origin = new MProductionLine(production.getCtx(),
				ProductionData.id(production, "AJ_ParentProductionLine_ID"), production.get_TrxName());
			MProduction parent = new MProduction(production.getCtx(), origin.getM_Production_ID(),
				production.get_TrxName());
			if (parent.getAD_Client_ID() != production.getAD_Client_ID())
				throw fail("Relación de producción inválida.");
			flowId = inheritedMixtureFlow(parent, origin);
		}
		// Productions without a flow pass; flow-linked ones may only complete while
		// completePhysical or pack has registered their key.
		if (flowId > 0 && !PHYSICAL.get().contains(production.get_TrxName() + ":" + production.get_ID()))
			throw fail("Complete esta producción mediante sus etapas de fabricación o envasado.");
	}

	private static void manufacture(PO flow, boolean semiFinishedStockAutomatic)
	{
		// Runs only at ST. Configured flows without PK take the conventional path; flows without a
		// snapshot count as liquid.
		stage(flow, "ST");
		Properties ctx = flow.getCtx();
		String trx = flow.get_TrxName();
		if (hasStageSnapshot(flow) && !isLiquid(flow))
		{
			manufactureStandard(flow);
			return;
		}
		// Liquid manufacturing needs the mixture child production, which must still be
		// unprocessed.
		int id = mixtureProduction(flow);
		if (id <= 0)
			throw fail("Cree primero la subproducción manual de mezcla.");
		MProduction child = ProductionAccess.requireProduction(ctx, id, true, trx);
		ProductionAccess.requireReadRecipe(ctx, id, trx);
		if (child.isProcessed())
			throw fail("La mezcla ya fue procesada fuera de esta operación.");
		JSONArray weights = configuration(flow).getJSONArray("weights");
		JSONArray ingredients = configuration(flow).getJSONArray("ingredients");
		Set<Integer> used = new HashSet<>();
		/*
		 * The child subproduction owns its user-entered quantity. The flow keeps the complete
		 * weighing plan and executes only the pro-rated fraction represented by that subproduction.
		 */
		BigDecimal manufactured = child.getProductionQty();
		// The child's quantity must be positive and no larger than the full planned weight.
		BigDecimal fullWeight = ProductionData.number(flow, "WeighKg");
		if (manufactured.signum() <= 0 || manufactured.compareTo(fullWeight) > 0)
			throw fail("La cantidad de mezcla por fabricar no coincide con el plan.");
		/*
		 * Cumulative rounding is deliberate: part consumptions cannot drift from the complete
		 * calculated material quantity after several subproductions.
		 */
		Map<Integer, BigDecimal> scaledWeights = new HashMap<>();
		BigDecimal weightPrefix = BigDecimal.ZERO;
		int precision = MUOM.getPrecision(ctx,
			new MProduct(ctx, child.getM_Product_ID(), trx).getC_UOM_ID());
		// Scales each frozen weight to the manufactured quantity with cumulativePart. Example with
		// weights 6.000 and 4.000 (full 10), manufactured 5 and precision 3: the first gets
		// 3.000-0 = 3.000, the second 5.000-3.000 = 2.000. The sums telescope to the rounded
		// manufactured quantity.
		for (int i = 0; i < weights.length(); i++)
		{
			JSONObject item = weights.getJSONObject(i);
			BigDecimal full = new BigDecimal(item.get("weighKg").toString());
			scaledWeights.put(item.getInt("bomLine"),
				cumulativePart(weightPrefix, full, manufactured, fullWeight, precision));
			weightPrefix = weightPrefix.add(full);
		}
		// The scaled weights must add up exactly to the quantity to manufacture.
		if (weightPrefix.compareTo(fullWeight) != 0
			|| scaledWeights.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add)
				.compareTo(manufactured) != 0)
			throw fail("La pesada de ingredientes no cierra la cantidad por fabricar en la precisión de su unidad.");

		MProductionLine[] childLines = child.getLines();
		Map<Integer, BigDecimal> originalTotals = new HashMap<>();
		Map<Integer, BigDecimal> originalPrefixes = new HashMap<>();
		// Totals per BOM line over the child's consuming lines, used to split each scaled weight
		// over several lines of the same ingredient.
		for (MProductionLine part : childLines)
			if (!part.isEndProduct())
				originalTotals.merge(ProductionData.id(part, "AJ_BOMLine_ID"),
					part.getMovementQty().abs(), BigDecimal::add);
		requireSingleOutput(child, childLines);
		// The mixture lot is created and its volume and density attributes are saved before any
		// line is rewritten.
		MAttributeSetInstance asi = newLot(ctx, child.getM_Product_ID(), child.getAD_Org_ID(), trx);
		saveMixtureLotAttributes(flow, child, asi);
		for (MProductionLine line : childLines)
		{
			if (line.isEndProduct())
			{
				line.setM_Locator_ID(child.getM_Locator_ID());
				line.setM_AttributeSetInstance_ID(asi.get_ID());
				line.set_ValueOfColumn("AJ_AttributeSetInstance_ID", asi.get_ID());
				line.setMovementQty(manufactured);
				line.setPlannedQty(manufactured);
			}
			else
			{
				BigDecimal qty = null;
				int source = ProductionData.id(line, "AJ_BOMLine_ID");
				JSONObject ingredient = null;
				// If several ingredients share the BOM line, the last one is used.
				for (int i = 0; i < ingredients.length(); i++)
					if (ingredients.getJSONObject(i).getInt("bomLine") == source)
						ingredient = ingredients.getJSONObject(i);
				if (ingredient == null || ingredient.getInt("product") != line.getM_Product_ID())
					throw fail("Los ingredientes de la producción difieren de su cálculo congelado.");
				used.add(source);
				qty = scaledWeights.get(source);
				if (qty == null)
					throw fail("La receta de mezcla cambió desde la planificación.");
				BigDecimal originalTotal = originalTotals.get(source);
				BigDecimal prefix = originalPrefixes.getOrDefault(source, BigDecimal.ZERO);
				BigDecimal part = line.getMovementQty().abs();
				if (originalTotal.signum() <= 0)
					throw fail("El ingrediente no tiene una distribución física positiva.");
				// Splits the ingredient's scaled weight over this ingredient's lines in proportion
				// to their former quantities. The prefix is cumulative, so the lines of one
				// ingredient add up exactly to its scaled weight.
				qty = cumulativePart(prefix, part, qty, originalTotal, precision);
				originalPrefixes.put(source, prefix.add(part));
				line.setMovementQty(qty.negate());
				line.setPlannedQty(qty);
				line.setQtyUsed(qty);
			}
			line.saveEx();
		}
		// The used set counts distinct BOM lines, so each frozen weight must have been matched by
		// at least one child line.
		if (used.size() != weights.length())
			throw fail("Faltan ingredientes del cálculo congelado.");
		// The linked child stock check runs unless semi-finished stock is handled automatically.
		completePhysical(child, !semiFinishedStockAutomatic);

		// Copies the stored Configuration into this in-memory flow, so anything written to the
		// flow row while the child was completed is kept when this flow is saved.
		flow.set_ValueOfColumn("Configuration", ProductionData.text(
			ProductionData.get(ctx, "AJ_ProductionFlow", flow.get_ID(), trx), "Configuration"));
		String nextStatus = hasStageSnapshot(flow) ? nextMixtureStatus(flow) : "PC";
		// The mixture lot (kind "M") is recorded closed at once, with the status of the next
		// liquid stage.
		PO lot = newLotRecord(flow, child.getM_Product_ID(), asi.get_ID(), "M", nextStatus, manufactured);
		lot.set_ValueOfColumn("IsClosed", true);
		lot.set_ValueOfColumn("ClosedAt", ProductionData.now());
		lot.saveEx();
		flow.set_ValueOfColumn("MixtureProduction_ID", id);
		flow.set_ValueOfColumn("MixtureASI_ID", asi.get_ID());
		if (hasStageSnapshot(flow))
			advance(flow);
		else
			flow.set_ValueOfColumn("Stage", "PC");
	}

	/** Closes only the exact outputs and source lines declared by the frozen conventional plan. */
	private static void manufactureStandard(PO flow)
	{
		Properties ctx = flow.getCtx();
		String trx = flow.get_TrxName();
		MProduction root = ProductionAccess.requireProduction(ctx, ProductionData.id(flow, "M_Production_ID"), true, trx);
		ProductionAccess.requireReadRecipe(ctx, root.get_ID(), trx);
		// The root must still be unprocessed; the output and components are compared with the
		// frozen plan before anything is written.
		if (root.isProcessed())
			throw fail("La producción ya fue procesada fuera de esta operación.");
		MProductionLine[] lines = root.getLines();
		requireSingleOutput(root, lines);
		validateStandardSnapshot(flow, root, lines);
		MAttributeSetInstance asi = newLot(ctx, root.getM_Product_ID(), root.getAD_Org_ID(), trx);
		// The frozen PlannedQty, not the live production quantity, becomes the output movement.
		BigDecimal qty = ProductionData.number(flow, "PlannedQty");
		if (qty.signum() <= 0)
			throw fail("La cantidad planificada debe ser positiva.");
		for (MProductionLine line : lines)
			if (line.isEndProduct())
			{
				line.setM_AttributeSetInstance_ID(asi.get_ID());
				line.setMovementQty(qty);
				line.saveEx();
			}
		completePhysical(root);
		// The finished lot (kind "T") starts in QC status and closed. Setting QtyPacked to the
		// full quantity satisfies the quantity check in canClose.
		PO lot = newLotRecord(flow, root.getM_Product_ID(), asi.get_ID(), "T", "QC", qty);
		lot.set_ValueOfColumn("IsClosed", true);
		lot.set_ValueOfColumn("ClosedAt", ProductionData.now());
		lot.saveEx();
		flow.set_ValueOfColumn("QtyPacked", qty);
		advance(flow);
	}

	private static JSONArray processOptions(Properties ctx, String column, String trx)
	{
		// Only the Color and RejectType columns of AJ_ProductionInspection are queried.
		if (!List.of("Color", "RejectType").contains(column))
			throw fail("Lista de proceso inválida.");
		// Lists the active list values of the reference behind the column for the session client
		// or client 0, preferring a non-empty translation in the session language.
		String sql = "SELECT l.Value,COALESCE(NULLIF(t.Name,''),l.Name) "
			+ "FROM adempiere.AD_Column c JOIN adempiere.AD_Table a ON a.AD_Table_ID=c.AD_Table_ID "
			+ "JOIN adempiere.AD_Reference r ON r.AD_Reference_ID=c.AD_Reference_Value_ID "
			+ "AND r.IsActive='Y' AND r.ValidationType='L' "
			+ "JOIN adempiere.AD_Ref_List l ON l.AD_Reference_ID=r.AD_Reference_ID AND l.IsActive='Y' "
			+ "LEFT JOIN adempiere.AD_Ref_List_Trl t ON t.AD_Ref_List_ID=l.AD_Ref_List_ID "
			+ "AND t.AD_Language=? AND t.IsActive='Y' "
			+ "WHERE a.TableName='AJ_ProductionInspection' AND c.ColumnName=? AND c.IsActive='Y' "
			+ "AND c.AD_Reference_ID=17 AND l.AD_Client_ID IN (0,?) "
			+ "ORDER BY COALESCE(NULLIF(t.Name,''),l.Name),l.Value,l.AD_Ref_List_ID";
		JSONArray result = new JSONArray();
		try (PreparedStatement ps = DB.prepareStatement(sql, trx))
		{
			ps.setString(1, Env.getAD_Language(ctx));
			ps.setString(2, column);
			ps.setInt(3, Env.getAD_Client_ID(ctx));
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
					result.put(new JSONObject().put("value", rs.getString(1)).put("name", rs.getString(2)));
			}
			return result;
		}
		catch (SQLException ex)
		{
			throw new AdempiereException("No fue posible cargar las opciones del control de proceso.", ex);
		}
	}

	private static void requireProcessOption(Properties ctx, String column, String value, String trx)
	{
		// Passes only when the value equals one of the current option values exactly.
		JSONArray options = processOptions(ctx, column, trx);
		for (int i = 0; i < options.length(); i++)
			if (value.equals(options.getJSONObject(i).optString("value")))
				return;
		throw fail("Seleccione una opción vigente para "
			+ ("Color".equals(column) ? "color" : "tipo de rechazo") + ".");
	}

	private static void inspectProcess(PO flow, JSONObject payload)
	{
		// Runs only at PC.
		stage(flow, "PC");
		JSONObject current = hasStageSnapshot(flow) ? currentStage(flow) : legacyStage("PC");
		boolean advancing = "A".equals(payload.optString("result"));
		// Density becomes required only through its field rule, or by default when no rule exists.
		// A present density must always parse; a missing one is allowed only when it is not
		// required.
		boolean densityRequired = configuredRequired(current, "density", true, advancing);
		BigDecimal measured = payload.has("density") && !payload.isNull("density")
			? decimal(payload, "density", true)
			: densityRequired ? decimal(payload, "density", true) : null;
		// A missing refraction reads as zero for the check below but is stored as null.
		BigDecimal refraction = decimal(payload, "refraction", false);
		if (measured != null && measured.signum() <= 0)
			throw fail("La densidad debe ser positiva.");
		if (refraction.signum() < 0)
			throw fail("La refracción no puede ser negativa.");
		String sample = configuredRequired(current, "sample", true, advancing)
			? required(payload, "sample") : payload.optString("sample", "").trim();
		String color = configuredRequired(current, "color", true, advancing)
			? required(payload, "color") : payload.optString("color", "").trim();
		String result = required(payload, "result");
		if (!List.of("A", "R", "P").contains(result))
			throw fail("Resultado de proceso inválido.");
		// When density blocks (always for legacy stages), the chosen result must equal the
		// automatic one: "A" inside the range, "R" outside, "P" without a usable measurement.
		if (processUsesDensity(current))
		{
			String automatic = processDensityResult(flow, current, measured);
			if (!automatic.equals(result))
				throw fail("El resultado de proceso debe corresponder a la densidad medida.");
		}
		String rejectType = payload.optString("rejectType", "").trim();
		if ("R".equals(result) && rejectType.isEmpty())
			throw fail("Debe indicar el tipo de rechazo.");
		/*
		 * Color and reject type must be active list values. A color configured as a stage field is
		 * left to the stage field rules.
		 */
		if (!color.isEmpty() && fieldRule(current, "color") == null)
			requireProcessOption(flow.getCtx(), "Color", color, flow.get_TrxName());
		if (!rejectType.isEmpty())
			requireProcessOption(flow.getCtx(), "RejectType", rejectType, flow.get_TrxName());

		// The process inspection (kind "P") is logged on the mixture lot; only a "P" result leaves
		// it non-final.
		PO lot = mixtureLot(flow);
		PO inspection = inspection(flow, lot, "P");
		inspection.set_ValueOfColumn("MeasuredDensity", measured);
		inspection.set_ValueOfColumn("Refraction", payload.has("refraction") ? refraction : null);
		inspection.set_ValueOfColumn("Color", color.isEmpty() ? null : color);
		inspection.set_ValueOfColumn("SampleNo", sample);
		inspection.set_ValueOfColumn("Result", result);
		inspection.set_ValueOfColumn("RejectType", rejectType.isEmpty() ? null : rejectType);
		inspection.set_ValueOfColumn("Description", payload.optString("observation", ""));
		inspection.set_ValueOfColumn("IsFinal", !"P".equals(result));
		inspection.saveEx();
		// Approval moves the lot and the flow on; legacy flows go to MC when maceration is
		// configured, otherwise straight to PK with the lot at RL.
		if ("A".equals(result))
		{
			if (hasStageSnapshot(flow))
			{
				setLotStatus(lot, nextMixtureStatus(flow));
				advance(flow);
			}
			else
			{
				boolean mac = flow.get_ValueAsBoolean("IsMaceration");
				setLotStatus(lot, mac ? "MC" : "RL");
				flow.set_ValueOfColumn("Stage", mac ? "MC" : "PK");
			}
		}
	}

	/** Tells whether the measured density lies within the configured theoretical density range. */
	public static boolean isProcessDensityApproved(Properties ctx, int productionId, BigDecimal measured,
		String trxName)
	{
		return "A".equals(processDensityResult(ctx, productionId, measured, trxName));
	}

	/** Derives the only valid process decision from the configured tolerance and measured density. */
	public static String processDensityResult(Properties ctx, int productionId, BigDecimal measured,
		String trxName)
	{
		// No measurement, a non-positive one, or no flow yields "P".
		if (measured == null)
			return "P";
		if (measured.signum() <= 0)
			return "P";
		PO flow = getFlow(ctx, productionId, trxName);
		if (flow == null)
			return "P";
		JSONObject stage = hasStageSnapshot(flow) ? currentStage(flow) : legacyStage("PC");
		return processDensityResult(flow, stage, measured);
	}

	public static boolean processUsesDensity(JSONObject stage)
	{
		// A missing stage counts as blocking.
		return stage == null || configuredBlocking(stage, "density", true);
	}

	private static String processDensityResult(PO flow, JSONObject stage, BigDecimal measured)
	{
		if (measured == null || measured.signum() <= 0)
			return "P";
		// A densityTolerance in the stage's density rule overrides the flow's TolerancePercent.
		JSONObject rule = fieldRule(stage, "density");
		BigDecimal theoretical = ProductionData.number(flow, "Density");
		BigDecimal tolerance = ProductionData.number(flow, "TolerancePercent");
		if (rule != null && rule.has("densityTolerance") && !rule.isNull("densityTolerance"))
			tolerance = rule.optBigDecimal("densityTolerance", tolerance);
		// Without a positive theoretical density and a non-negative tolerance, no decision is made
		// and "P" is returned.
		if (theoretical == null || theoretical.signum() <= 0 || tolerance == null || tolerance.signum() < 0)
			return "P";
		return LiquidProductionCalculator.densityRange(theoretical, tolerance).contains(measured)
			? "A" : "R";
	}

	private static void macerate(PO flow, JSONObject payload)
	{
		stage(flow, "MC");
		// Not applicable stores zero duration and needs an observation; otherwise the duration
		// must be positive and the unit H or D, defaulting to H.
		boolean no = payload.optBoolean("notApplicable", false);
		BigDecimal duration = no ? BigDecimal.ZERO : decimal(payload, "duration", true);
		String unit = payload.optString("unit", "H");
		if (!no && (duration.signum() <= 0 || !List.of("H", "D").contains(unit)))
			throw fail("Indique duración positiva y unidad de maceración.");
		String observation = payload.optString("observation", "").trim();
		if (no && observation.isBlank())
			throw fail("Indique por qué no aplica la maceración.");
		PO lot = mixtureLot(flow);
		PO inspection = inspection(flow, lot, "M");
		inspection.set_ValueOfColumn("Duration", duration);
		inspection.set_ValueOfColumn("DurationUnit", unit);
		inspection.set_ValueOfColumn("Description", (no ? "No aplica. " : "") + observation);
		inspection.set_ValueOfColumn("Result", "A");
		inspection.set_ValueOfColumn("IsFinal", true);
		inspection.saveEx();
		if (hasStageSnapshot(flow))
		{
			setLotStatus(lot, nextMixtureStatus(flow));
			advance(flow);
		}
		else
		{
			setLotStatus(lot, "RL");
			flow.set_ValueOfColumn("Stage", "PK");
		}
	}

	private static void pack(PO flow, JSONObject payload)
	{
		// Runs only at PK.
		stage(flow, "PK");
		BigDecimal units = decimal(payload, "units", true);
		// Only whole positive counts pass: 12.0 strips to scale 0, 1E+1 strips to scale -1, and
		// 1.5 keeps scale 1 and fails.
		if (units.signum() <= 0 || units.stripTrailingZeros().scale() > 0)
			throw fail("Indique unidades enteras positivas.");
		BigDecimal packed = ProductionData.number(flow, "QtyPacked");
		BigDecimal total = ProductionData.number(flow, "PlannedQty");
		BigDecimal next = packed.add(units);
		// The mixture kilograms for this fill come from the calculator, given the full weight, the
		// cumulative units after this fill, the planned units and the kilograms consumed so far.
		BigDecimal kg = LiquidProductionCalculator.partialConsumption(
			ProductionData.number(flow, "WeighKg"), next, total, ProductionData.number(flow, "KgConsumed"));
		validateMixtureStock(flow);
		// Unless the mixture comes from stock, its lot must be released (RL).
		if (!configuration(flow).optBoolean("mixtureFromStock", false))
		{
			PO mixture = mixtureLot(flow);
			if (!"RL".equals(ProductionData.text(mixture, "Status")))
				throw fail("La mezcla no está liberada para envasar.");
		}
		Properties ctx = flow.getCtx();
		String trx = flow.get_TrxName();
		MProduction root = ProductionAccess.requireProduction(ctx, ProductionData.id(flow, "M_Production_ID"), true, trx);
		ProductionAccess.requireReadRecipe(ctx, root.get_ID(), trx);
		MProductionLine[] rootLines = root.getLines();
		requireSingleOutput(root, rootLines);
		// The root's consuming lines must match the frozen source lines one to one: an extra line
		// or a missing one fails.
		JSONArray frozenComponents = configuration(flow).getJSONArray("components");
		Set<Integer> sourceIds = new HashSet<>();
		for (int i = 0; i < frozenComponents.length(); i++)
			sourceIds.add(frozenComponents.getJSONObject(i).getInt("sourceLine"));
		for (MProductionLine line : rootLines)
			if (!line.isEndProduct() && !sourceIds.remove(line.get_ID()))
				throw fail("La producción tiene componentes ajenos al plan congelado.");
		if (!sourceIds.isEmpty())
			throw fail("Faltan componentes del plan congelado.");

		// The first fill, or the first after a pause, opens a new finished lot; later fills add to
		// the open one.
		int asiId = ProductionData.id(flow, "ActiveASI_ID");
		PO lot;
		if (asiId <= 0)
		{
			MAttributeSetInstance asi = newLot(ctx, root.getM_Product_ID(), root.getAD_Org_ID(), trx);
			asiId = asi.get_ID();
			lot = newLotRecord(flow, root.getM_Product_ID(), asiId, "T", "QC", BigDecimal.ZERO);
			flow.set_ValueOfColumn("ActiveASI_ID", asiId);
		}
		else
			lot = findLot(flow, asiId);
		/*
		 * The first fill completes the root production itself; every later fill completes a new
		 * execution production for its declared units only.
		 */
		MProduction execution = packed.signum() == 0 ? root : new MProduction(ctx, 0, trx);
		if (execution != root)
		{
			execution.setAD_Org_ID(root.getAD_Org_ID());
			execution.setM_Product_ID(root.getM_Product_ID());
			execution.setPP_Product_BOM_ID(root.getPP_Product_BOM_ID());
			execution.setC_DocType_ID(root.getC_DocType_ID());
			execution.setM_Locator_ID(root.getM_Locator_ID());
			execution.setMovementDate(root.getMovementDate());
			execution.setM_ProductionBatch_ID(ProductionData.id(flow, "M_ProductionBatch_ID"));
			execution.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		}
		// The key is registered around the saves so that hooks checking isPhysicalExecution treat
		// this production as a flow execution.
		String executionKey = execution.get_TrxName() + ":" + execution.get_ID();
		Set<String> permits = PHYSICAL.get();
		permits.add(executionKey);
		try
		{
			execution.setProductionQty(units);
			execution.setIsCreated(true);
			execution.saveEx();
			// The host marks a production whose quantity changed as not created, so that preparing
			// it would rebuild its lines from the recipe; this fill writes them itself.
			execution.setIsCreated(true);
			execution.saveEx();
		}
		finally
		{
			permits.remove(executionKey);
			if (permits.isEmpty())
				PHYSICAL.remove();
		}
		if (execution == root)
		{
			for (MProductionLine line : rootLines)
				setExecutionLine(flow, line, units, kg, asiId, packed, next, null);
		}
		else
		{
			MProductionLine output = new MProductionLine(execution);
			output.setLine(10);
			output.setM_Product_ID(root.getM_Product_ID());
			output.setM_Locator_ID(root.getM_Locator_ID());
			output.setMovementQty(units);
			output.setM_AttributeSetInstance_ID(asiId);
			output.saveEx();
			JSONArray components = configuration(flow).getJSONArray("components");
			for (int i = 0; i < components.length(); i++)
			{
				JSONObject item = components.getJSONObject(i);
				MProductionLine line = new MProductionLine(execution);
				MProductionLine original = new MProductionLine(ctx, item.getInt("sourceLine"), trx);
				ProductionAccess.requireRecord(ctx, original, false);
				if (original.getM_Production_ID() != root.get_ID()
					|| original.getM_Product_ID() != item.getInt("product"))
					throw fail("La fuente física del componente cambió.");
				line.setLine(20 + i * 10);
				line.setM_Product_ID(item.getInt("product"));
				line.setM_Locator_ID(original.getM_Locator_ID());
				line.setM_AttributeSetInstance_ID(original.getM_AttributeSetInstance_ID());
				line.set_ValueOfColumn("AJ_BOMLine_ID", item.getInt("bomLine"));
				setExecutionLine(flow, line, units, kg, asiId, packed, next, item);
			}
		}
		// The execution is completed with its key registered, which validatePhysicalCompletion
		// requires.
		completePhysical(execution);
		lot.set_ValueOfColumn("QtyProduced", ProductionData.number(lot, "QtyProduced").add(units));
		lot.saveEx();
		flow.set_ValueOfColumn("QtyPacked", next);
		flow.set_ValueOfColumn("KgConsumed", ProductionData.number(flow, "KgConsumed").add(kg));
		MProductionBatch batch = new MProductionBatch(ctx, ProductionData.id(flow, "M_ProductionBatch_ID"), trx);
		batch.setQtyCompleted(next);
		batch.setQtyOrdered(total);
		batch.saveEx();
		// When the cumulative count reaches the plan, the lot is closed and the flow moves on, to
		// QC in legacy flows.
		if (next.compareTo(total) == 0)
		{
			closeActiveLot(flow);
			if (hasStageSnapshot(flow))
				advance(flow);
			else
				flow.set_ValueOfColumn("Stage", "QC");
		}
	}

	/** A production must have exactly one end-product line, and it must be the planned product. */
	private static void requireSingleOutput(MProduction production, MProductionLine[] lines)
	{
		// Counts end-product lines and fails at the first one with a different product.
		int count = 0;
		for (MProductionLine line : lines)
		{
			if (!line.isEndProduct())
				continue;
			if (line.getM_Product_ID() != production.getM_Product_ID())
				throw fail("El producto de salida difiere del plan.");
			count++;
		}
		if (count != 1)
			throw fail("La producción debe tener exactamente una línea de producto terminado.");
	}

	private static void validateStandardSnapshot(PO flow, MProduction root, MProductionLine[] lines)
	{
		// The root's product, BOM and quantity must still match the flow's frozen values.
		if (root.getM_Product_ID() != ProductionData.id(flow, "M_Product_ID")
			|| root.getPP_Product_BOM_ID() != ProductionData.id(flow, "PP_Product_BOM_ID")
			|| root.getProductionQty().compareTo(ProductionData.number(flow, "PlannedQty")) != 0)
			throw fail("La producción principal cambió respecto de su plan congelado.");
		JSONObject config = configuration(flow);
		JSONObject expectedOutput = config.optJSONObject("output");
		JSONArray expectedComponents = config.optJSONArray("components");
		if (expectedOutput == null || expectedComponents == null)
			throw fail("El plan convencional congelado está incompleto.");
		Set<Integer> remaining = new HashSet<>();
		for (int i = 0; i < expectedComponents.length(); i++)
			remaining.add(expectedComponents.getJSONObject(i).getInt("sourceLine"));
		// The output line must keep its id, product and quantity, and every component must match
		// its frozen entry field by field, including its lot instance and, when recorded, its
		// child.
		for (MProductionLine line : lines)
		{
			if (line.isEndProduct())
			{
				if (line.get_ID() != expectedOutput.getInt("sourceLine")
					|| line.getM_Product_ID() != expectedOutput.getInt("product")
					|| line.getMovementQty().abs().compareTo(new BigDecimal(expectedOutput.get("qty").toString())) != 0)
					throw fail("La salida de la producción cambió respecto de su plan congelado.");
				continue;
			}
			JSONObject expected = null;
			for (int i = 0; i < expectedComponents.length(); i++)
				if (expectedComponents.getJSONObject(i).getInt("sourceLine") == line.get_ID())
					expected = expectedComponents.getJSONObject(i);
			if (expected == null || !remaining.remove(line.get_ID())
				|| line.getM_Product_ID() != expected.getInt("product")
				|| ProductionData.id(line, "AJ_BOMLine_ID") != expected.getInt("bomLine")
				|| (expected.has("child")
					&& ProductionData.id(line, "AJ_SubProduction_ID") != expected.getInt("child"))
				|| line.getM_AttributeSetInstance_ID() != expected.getInt("asi")
				|| line.getMovementQty().abs().compareTo(new BigDecimal(expected.get("qty").toString())) != 0)
				throw fail("Los componentes de la producción cambiaron respecto de su plan congelado.");
		}
		if (!remaining.isEmpty())
			throw fail("Faltan componentes del plan congelado.");
	}

	private static void setExecutionLine(PO flow, MProductionLine line, BigDecimal units, BigDecimal kg,
		int outputAsi, BigDecimal before, BigDecimal after, JSONObject expected)
	{
		// The output line is recognised by the flow's product and receives the fill's units and
		// lot.
		if (line.getM_Product_ID() == ProductionData.id(flow, "M_Product_ID"))
		{
			line.setMovementQty(units);
			line.setM_AttributeSetInstance_ID(outputAsi);
			line.saveEx();
			return;
		}
		int bomLine = ProductionData.id(line, "AJ_BOMLine_ID");
		JSONObject component = expected;
		// Root lines are looked up in the snapshot by their own id; execution lines arrive with
		// their frozen entry.
		if (component == null)
		{
			JSONArray components = configuration(flow).getJSONArray("components");
			for (int i = 0; i < components.length(); i++)
				if (components.getJSONObject(i).getInt("sourceLine") == line.get_ID())
					component = components.getJSONObject(i);
		}
		if (component == null || component.getInt("product") != line.getM_Product_ID()
			|| component.getInt("bomLine") != ProductionData.id(line, "AJ_BOMLine_ID"))
			throw fail("La ejecución tiene componentes ajenos al plan.");
		BigDecimal qty;
		// Mixture lines are prorated within the whole mixture distribution, with earlier mixture
		// parts as the prefix, so every part's fills add up to its frozen quantity.
		if (bomLine == configuration(flow).optInt("mixtureBomLine"))
		{
			JSONArray frozen = configuration(flow).getJSONArray("components");
			BigDecimal totalWeight = BigDecimal.ZERO;
			BigDecimal prefix = BigDecimal.ZERO;
			BigDecimal current = BigDecimal.ZERO;
			int source = component.getInt("sourceLine");
			boolean found = false;
			for (int i = 0; i < frozen.length(); i++)
			{
				JSONObject item = frozen.getJSONObject(i);
				if (item.optInt("bomLine") != bomLine)
					continue;
				BigDecimal weight = new BigDecimal(item.get("qty").toString());
				totalWeight = totalWeight.add(weight);
				if (item.getInt("sourceLine") == source)
				{
					current = weight;
					found = true;
				}
				else if (!found)
					prefix = prefix.add(weight);
			}
			if (!found || totalWeight.signum() <= 0)
				throw fail("La distribución de mezcla congelada es inválida.");
			int scale = MUOM.getPrecision(flow.getCtx(),
				new MProduct(flow.getCtx(), line.getM_Product_ID(), flow.get_TrxName()).getC_UOM_ID());
			BigDecimal totalUnits = ProductionData.number(flow, "PlannedQty");
			// The difference of cumulative values before and after this fill is this fill's share.
			// Rounding stays inside each pair, so all fills together give exactly the frozen
			// quantity.
			qty = cumulativePart(prefix, current, after, totalUnits, scale)
				.subtract(cumulativePart(prefix, current, before, totalUnits, scale));
			int child = component.has("child") ? component.getInt("child") : mixtureProduction(flow);
			// Mixture from a child production uses the manufactured mixture lot; mixture from
			// stock keeps its frozen lot.
			line.setM_AttributeSetInstance_ID(child > 0 ? ProductionData.id(flow, "MixtureASI_ID")
				: component.getInt("asi"));
			line.set_ValueOfColumn("AJ_AttributeSetInstance_ID",
				ProductionPlanningService.nullable(line.getM_AttributeSetInstance_ID()));
			line.set_ValueOfColumn("AJ_SubProduction_ID", ProductionPlanningService.nullable(child));
		}
		else
		{
			// Other components are prorated by units packed. Example: full 10, plan 100, before
			// 30, after 50, scale 2 gives 5.00-3.00 = 2.00.
			BigDecimal full = new BigDecimal(component.get("qty").toString());
			BigDecimal total = ProductionData.number(flow, "PlannedQty");
			int scale = MUOM.getPrecision(flow.getCtx(),
				new MProduct(flow.getCtx(), line.getM_Product_ID(), flow.get_TrxName()).getC_UOM_ID());
			qty = full.multiply(after).divide(total, scale, RoundingMode.HALF_UP)
				.subtract(full.multiply(before).divide(total, scale, RoundingMode.HALF_UP));
		}
		line.setMovementQty(qty.negate());
		line.setPlannedQty(qty);
		line.setQtyUsed(qty);
		line.saveEx();
	}

	private static BigDecimal cumulativePart(BigDecimal prefix, BigDecimal quantity, BigDecimal units,
		BigDecimal total, int scale)
	{
		// Rounds (prefix+quantity)*units/total and prefix*units/total separately and subtracts
		// them. Example: prefix 6, quantity 4, units 5, total 10, scale 0 gives 5-3 = 2.
		// Consecutive parts therefore sum to the rounded value of the whole.
		return prefix.add(quantity).multiply(units).divide(total, scale, RoundingMode.HALF_UP)
			.subtract(prefix.multiply(units).divide(total, scale, RoundingMode.HALF_UP));
	}

	private static JSONArray quality(PO flow, JSONObject payload, boolean finish)
	{
		// Finishing needs explicit confirmation; drafts do not.
		if (finish && !payload.optBoolean("confirmed", false))
			throw fail("Confirme la finalización del control de calidad.");
		stage(flow, "PK", "QC");
		PO lot = ProductionData.get(flow.getCtx(), "AJ_ProductionLot", payload.optInt("lotId", 0),
			flow.get_TrxName());
		// Only closed finished lots of this flow in the same client can be inspected.
		if (lot.getAD_Client_ID() != flow.getAD_Client_ID()
			|| ProductionData.id(lot, "AJ_Flow_ID") != flow.get_ID()
			|| !"T".equals(ProductionData.text(lot, "LotKind"))
			|| !lot.get_ValueAsBoolean("IsClosed"))
			throw fail("Seleccione un lote terminado cerrado de esta producción.");
		requireQualityWrite(flow, lot);
		// An approved lot cannot be inspected again.
		if ("AP".equals(ProductionData.text(lot, "Status")))
			throw fail("El lote ya fue aprobado; registre una incidencia para corregirlo.");
		JSONObject config = configuration(flow);
		JSONObject qcStage = qualityStage(config);
		JSONArray criteria = qualityCriteria(config);
		JSONArray answers = payload.optJSONArray("answers");
		if (answers == null)
			answers = new JSONArray();
		JSONArray fieldEvidence = qcStage == null ? new JSONArray()
			: StageFieldRules.validate(config, qcStage, payload, finish);
		Set<Integer> seen = new HashSet<>();
		boolean failed = false;
		boolean critical = false;
		// Each answer must name a known criterion, at most once, and carry a passes value.
		for (int i = 0; i < answers.length(); i++)
		{
			JSONObject answer = answers.getJSONObject(i);
			int id = answer.optInt("criterionId", 0);
			JSONObject criterion = null;
			for (int j = 0; j < criteria.length(); j++)
				if (criteria.getJSONObject(j).getInt("id") == id)
					criterion = criteria.getJSONObject(j);
			if (criterion == null || !seen.add(id) || !answer.has("passes"))
				throw fail("Respuestas de checklist inválidas.");
			if (!answer.getBoolean("passes"))
			{
				failed = true;
				critical |= "C".equals(criterion.getString("type"));
			}
		}
		String result = payload.optString("result", "P");
		if (finish)
		{
			// Finishing requires an answer for every criterion, and fails when there is nothing to
			// check at all.
			if ((criteria.length() == 0 && !hasConfiguredStageFields(qcStage))
				|| seen.size() != criteria.length())
				throw fail("Complete todos los criterios y controles configurados de calidad.");
			if (!List.of("A", "R").contains(result))
				throw fail("Seleccione aprobado o rechazado.");
			// A failed critical criterion forces rejection even when approval was chosen; a failed
			// non-critical one only blocks approval.
			if (critical)
				result = "R";
			else if (failed && "A".equals(result))
				throw fail("Un criterio no conforme impide aprobar el lote.");
			// Retrying a rejected lot requires a documented correction.
			if ("RJ".equals(ProductionData.text(lot, "Status"))
				&& payload.optString("correction", "").isBlank())
				throw fail("Documente la corrección antes de reintentar un lote rechazado.");
		}
		else
			result = "P";
		// Checklist answers and field evidence are stored together; details splits them again.
		JSONArray storedAnswers = new JSONArray();
		for (int i = 0; i < answers.length(); i++)
			storedAnswers.put(answers.get(i));
		for (int i = 0; i < fieldEvidence.length(); i++)
			storedAnswers.put(fieldEvidence.get(i));
		PO inspection = inspection(flow, lot, "Q");
		inspection.set_ValueOfColumn("ChecklistSnapshot", criteria.toString());
		inspection.set_ValueOfColumn("Answers", storedAnswers.toString());
		inspection.set_ValueOfColumn("Correction", payload.optString("correction", ""));
		inspection.set_ValueOfColumn("Result", result);
		inspection.set_ValueOfColumn("IsFinal", finish);
		inspection.saveEx();
		if (finish)
		{
			setLotStatus(lot, "A".equals(result) ? "AP" : "RJ");
			lot.set_ValueOfColumn("QtyApproved", "A".equals(result)
				? ProductionData.number(lot, "QtyProduced") : BigDecimal.ZERO);
			lot.set_ValueOfColumn("QtyRejected", "R".equals(result)
				? ProductionData.number(lot, "QtyProduced") : BigDecimal.ZERO);
			lot.saveEx();
			// Approving the last lot finishes the QC stage automatically when the flow can already
			// close.
			if ("A".equals(result) && hasStageSnapshot(flow)
				&& "QC".equals(currentStage(flow).getString("type")) && canClose(flow))
				completeQuality(flow);
		}
		return fieldEvidence;
	}

	/** Requires direct quality-lot and inspection write access before any state is changed. */
	private static void requireQualityWrite(PO flow, PO lot)
	{
		// Record write access to the lot plus write access to both tables and each listed column;
		// any gap fails before state changes.
		ProductionAccess.requireRecord(flow.getCtx(), lot, true);
		MRole role = MRole.getDefault(flow.getCtx(), false);
		for (String table : new String[] {"AJ_ProductionLot", "AJ_ProductionInspection"})
		{
			int tableId = MTable.getTable_ID(table);
			if (tableId <= 0 || !role.isTableAccess(tableId, false))
				throw fail("El rol no puede registrar controles de calidad.");
			String[] columns = "AJ_ProductionLot".equals(table)
				? new String[] {"Status", "QtyApproved", "QtyRejected"}
				: new String[] {"AJ_Flow_ID", "AJ_ProductionLot_ID", "Kind", "AttemptNo",
					"ChecklistSnapshot", "Answers", "Correction", "Result", "IsFinal"};
			for (String column : columns)
			{
				int columnId = MColumn.getColumn_ID(table, column);
				if (columnId <= 0 || !role.isColumnAccess(tableId, columnId, false))
					throw fail("El rol no puede modificar el campo de calidad " + column + ".");
			}
		}
	}

	private static void incident(PO flow, JSONObject payload)
	{
		// The product defaults to the flow's product and may not differ from it; the UOM likewise
		// defaults to the product's UOM.
		int product = payload.optInt("productId", ProductionData.id(flow, "M_Product_ID"));
		if (product != ProductionData.id(flow, "M_Product_ID"))
			throw fail("La incidencia debe corresponder al producto terminado de esta producción.");
		MProduct item = new MProduct(flow.getCtx(), product, flow.get_TrxName());
		BigDecimal qty = decimal(payload, "qty", true);
		if (qty.signum() <= 0 || payload.optInt("uomId", item.getC_UOM_ID()) != item.getC_UOM_ID())
			throw fail("Cantidad o unidad de incidencia inválida.");
		// A finished lot of this flow is required.
		int lotId = payload.optInt("lotId", 0);
		if (lotId <= 0)
			throw fail("Seleccione el lote terminado afectado por la incidencia.");
		if (lotId > 0)
		{
			PO lot = ProductionData.get(flow.getCtx(), "AJ_ProductionLot", lotId, flow.get_TrxName());
			if (lot.getAD_Client_ID() != flow.getAD_Client_ID()
				|| ProductionData.id(lot, "AJ_Flow_ID") != flow.get_ID()
				|| ProductionData.id(lot, "M_Product_ID") != product
				|| !"T".equals(ProductionData.text(lot, "LotKind")))
				throw fail("El lote terminado no pertenece a esta producción.");
		}
		// A resolution is recorded through the inventory document, never when the incident is created.
		if (payload.optInt("resolutionRecordId", 0) > 0)
			throw fail("La resolución debe registrarse mediante el documento de inventario autorizado.");
		PO incident = ProductionData.create(flow.getCtx(), "AJ_ProductionIncident", flow.getAD_Org_ID(), flow.get_TrxName());
		incident.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		incident.set_ValueOfColumn("AJ_ProductionLot_ID", ProductionPlanningService.nullable(lotId));
		incident.set_ValueOfColumn("M_Product_ID", product);
		incident.set_ValueOfColumn("Qty", qty);
		incident.set_ValueOfColumn("C_UOM_ID", item.getC_UOM_ID());
		incident.set_ValueOfColumn("Reason", required(payload, "reason"));
		incident.set_ValueOfColumn("IsResolved", false);
		incident.saveEx();
	}

	private static void completeQuality(PO flow)
	{
		// Only configured flows have this action, and only at QC.
		if (!hasStageSnapshot(flow))
			throw fail("La acción de calidad no corresponde a este flujo histórico.");
		stage(flow, "QC");
		if (!canClose(flow))
			throw fail("Faltan unidades, calidad de lotes o resolución de incidencias para completar Calidad.");
		ProductionIncidentService.validateResolved(flow.getCtx(), flow, flow.get_TrxName());
		advance(flow);
	}

	private static void completeGeneral(PO flow, JSONObject payload)
	{
		// Only configured flows at a GN stage; confirmation and an observation are required.
		if (!hasStageSnapshot(flow))
			throw fail("La acción manual no corresponde a este flujo histórico.");
		stage(flow, "GN");
		if (!payload.optBoolean("confirmed", false))
			throw fail("Confirme la finalización de la etapa.");
		required(payload, "observation");
		advance(flow);
	}

	private static void close(PO flow)
	{
		// Configured flows close from CO, legacy flows from QC.
		stage(flow, hasStageSnapshot(flow) ? "CO" : "QC");
		if (!canClose(flow))
			throw fail("Faltan unidades, calidad de lotes o resolución de incidencias para cerrar.");
		ProductionIncidentService.validateResolved(flow.getCtx(), flow, flow.get_TrxName());
		MProduction root = new MProduction(flow.getCtx(), ProductionData.id(flow, "M_Production_ID"), flow.get_TrxName());
		// The root is closed before the batch; legacy flows then set the public stage to CO.
		process(root, "CL");
		int batchId = ProductionData.id(flow, "M_ProductionBatch_ID");
		if (batchId > 0)
		{
			MProductionBatch batch = new MProductionBatch(flow.getCtx(), batchId, flow.get_TrxName());
			process(batch, "CL");
		}
		if (!hasStageSnapshot(flow))
			flow.set_ValueOfColumn("Stage", "CO");
		flow.set_ValueOfColumn("CompletedAt", ProductionData.now());
	}

	private static boolean canClose(PO flow)
	{
		// Closing needs every planned unit packed and the root completed or closed.
		if (ProductionData.number(flow, "QtyPacked").compareTo(ProductionData.number(flow, "PlannedQty")) != 0)
			return false;
		MProduction root = new MProduction(flow.getCtx(), ProductionData.id(flow, "M_Production_ID"), flow.get_TrxName());
		if (!root.isProcessed() || !List.of("CO", "CL").contains(root.getDocStatus()))
			return false;
		BigDecimal produced = BigDecimal.ZERO;
		boolean hasFinishedLot = false;
		for (PO lot : lots(flow))
		{
			if (!"T".equals(ProductionData.text(lot, "LotKind")))
				continue;
			BigDecimal quantity = ProductionData.number(lot, "QtyProduced");
			String status = ProductionData.text(lot, "Status");
			if (quantity.signum() <= 0 || !lot.get_ValueAsBoolean("IsClosed")
				|| !List.of("AP", "DS").contains(status))
				return false;
			if ("AP".equals(status) && (ProductionData.number(lot, "QtyApproved").compareTo(quantity) != 0
				|| ProductionData.number(lot, "QtyRejected").signum() != 0))
				return false;
			produced = produced.add(quantity);
			hasFinishedLot = true;
		}
		// Needs at least one finished lot, lot totals equal to the packed quantity, and no open
		// active incident.
		return hasFinishedLot && produced.compareTo(ProductionData.number(flow, "QtyPacked")) == 0
			&& DB.getSQLValueEx(flow.get_TrxName(), "SELECT COUNT(*) FROM adempiere.AJ_ProductionIncident "
				+ "WHERE AJ_Flow_ID=? AND IsResolved='N' AND IsActive='Y'", flow.get_ID()) == 0;
	}

	private static void closeActiveLot(PO flow)
	{
		// Without an active lot nothing happens; otherwise it is closed and the flow's active lot
		// is cleared.
		int id = ProductionData.id(flow, "ActiveASI_ID");
		if (id <= 0)
			return;
		PO lot = findLot(flow, id);
		lot.set_ValueOfColumn("IsClosed", true);
		lot.set_ValueOfColumn("ClosedAt", ProductionData.now());
		lot.saveEx();
		flow.set_ValueOfColumn("ActiveASI_ID", null);
	}

	private static MAttributeSetInstance newLot(Properties ctx, int productId, int orgId, String trx)
	{
		// Fails unless the product's attribute set is lot-controlled with a lot control; the
		// created lot is saved through ProductAttributeIdentityService.
		MProduct product = new MProduct(ctx, productId, trx);
		validateLotConfiguration(product);
		MAttributeSetInstance asi = new MAttributeSetInstance(ctx, 0, trx);
		asi.setAD_Org_ID(orgId);
		asi.setMAttributeSet(new MAttributeSet(ctx, product.getM_AttributeSet_ID(), trx));
		if (asi.createLot(productId) == null)
			throw fail("No se pudo generar el lote.");
		asi.setDescription();
		return ProductAttributeIdentityService.save(ctx, productId, asi, trx);
	}

	/** Uses configured liquid attributes when present; otherwise falls back to client preferences. */
	private static void saveMixtureLotAttributes(PO flow, MProduction child, MAttributeSetInstance asi)
	{
		Properties ctx = flow.getCtx();
		String trx = flow.get_TrxName();
		JSONObject config = configuration(flow);
		// Ids frozen in the flow take precedence; otherwise the single active customization row
		// supplies them.
		int volume = config.optInt("volumeAttributeId");
		int density = config.optInt("densityAttributeId");
		if (volume <= 0 || density <= 0)
		{
			List<PO> settings = ProductionData.list(ctx, "AJ_ClientCustomization",
				"IsActive='Y'", "AJ_ClientCustomization_ID", trx);
			if (settings.size() != 1)
				throw fail("Configure los atributos de volumen y densidad para el lote de mezcla.");
			volume = ProductionData.id(settings.get(0), "ProductionVolumeAttribute_ID");
			density = ProductionData.id(settings.get(0), "ProductionDensityAttribute_ID");
		}
		if (volume <= 0 || density <= 0 || volume == density)
			throw fail("Volumen y densidad requieren dos atributos numéricos distintos.");
		// Volume of this mixture lot, with the same formula details uses for mixture lots.
		BigDecimal totalVolume = ProductionData.number(flow, "PlannedQty")
			.multiply(ProductionData.number(flow, "UnitVolumeMl"))
			.multiply(child.getProductionQty())
			.divide(ProductionData.number(flow, "WeighKg"), 12, RoundingMode.HALF_UP);
		BigDecimal theoreticalDensity = ProductionData.number(flow, "Density");
		if (totalVolume.signum() <= 0 || theoreticalDensity.signum() <= 0)
			throw fail("El lote requiere volumen y densidad teórica positivos.");
		// Every attribute is validated before the first instance value is written.
		int[] attributes = {volume, density};
		MRole role = MRole.getDefault(ctx, false);
		int table = MAttributeInstance.Table_ID;
		List<MAttribute> instanceAttributes = new ArrayList<>();
		// Both attributes are checked before anything is written: active, numeric, of this client
		// or client 0, accessible to the role, and used exactly once in the lot's attribute set.
		for (int attributeId : attributes)
		{
			MAttribute attribute = new MAttribute(ctx, attributeId, trx);
			if (!attribute.isActive() || !FormulaDefinitionService.isNumericAttribute(attribute)
				|| (attribute.getAD_Client_ID() != 0 && attribute.getAD_Client_ID() != flow.getAD_Client_ID())
				|| !role.isOrgAccess(attribute.getAD_Org_ID(), false)
				|| !role.isTableAccess(attribute.get_Table_ID(), true)
				|| !role.isRecordAccess(attribute.get_Table_ID(), attribute.get_ID(), true)
				|| DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.M_AttributeUse "
					+ "WHERE M_AttributeSet_ID=? AND M_Attribute_ID=? AND IsActive='Y' "
					+ "AND AD_Client_ID IN (0,?)", asi.getM_AttributeSet_ID(), attributeId,
					flow.getAD_Client_ID()) != 1)
				throw fail("El conjunto de atributos de la mezcla debe incluir los atributos "
					+ "numéricos de volumen y densidad autorizados.");
			if (attribute.isInstanceAttribute())
				instanceAttributes.add(attribute);
		}
		// When neither attribute is an instance attribute there is nothing to write.
		if (instanceAttributes.isEmpty())
			return;
		if (!role.isTableAccess(table, false))
			throw fail("El rol no puede guardar los valores del lote.");
		for (String column : new String[] {"M_Attribute_ID",
			"M_AttributeSetInstance_ID", "ValueNumber", "Value"})
			if (!role.isColumnAccess(table, MColumn.getColumn_ID("M_AttributeInstance", column), false))
				throw fail("El rol no puede guardar el campo " + column + " del lote.");
		for (MAttribute attribute : instanceAttributes)
		{
			// The volume attribute receives the lot volume, and the density attribute the
			// theoretical density.
			BigDecimal value = attribute.get_ID() == volume ? totalVolume : theoreticalDensity;
			MAttributeInstance instance = new MAttributeInstance(ctx, attribute.get_ID(),
				asi.get_ID(), value, trx);
			instance.setAD_Org_ID(child.getAD_Org_ID());
			instance.saveEx();
		}
		asi.setDescription();
		asi.saveEx();
	}

	private static void validateLotConfiguration(MProduct product)
	{
		// Fails for products without an attribute set, without lot tracking, or without a lot
		// control.
		if (product.getAttributeSet() == null || !product.getAttributeSet().isLot()
			|| product.getAttributeSet().getM_LotCtl_ID() <= 0)
			throw fail("Configure conjunto de atributos con lote y controlador de lotes para "
				+ product.getName() + ".");
	}

	private static PO newLotRecord(PO flow, int product, int asi, String kind, String status, BigDecimal qty)
	{
		// The lot is locked before its record is created; new records start unclosed with nothing
		// approved or rejected.
		ProductionStockService.lockLot(flow.getCtx(), product, asi, flow.get_TrxName());
		PO lot = ProductionData.create(flow.getCtx(), "AJ_ProductionLot", flow.getAD_Org_ID(), flow.get_TrxName());
		lot.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		lot.set_ValueOfColumn("M_Product_ID", product);
		lot.set_ValueOfColumn("M_AttributeSetInstance_ID", asi);
		lot.set_ValueOfColumn("LotKind", kind);
		lot.set_ValueOfColumn("Status", status);
		lot.set_ValueOfColumn("QtyProduced", qty);
		lot.set_ValueOfColumn("QtyApproved", BigDecimal.ZERO);
		lot.set_ValueOfColumn("QtyRejected", BigDecimal.ZERO);
		lot.set_ValueOfColumn("IsClosed", false);
		lot.set_ValueOfColumn("OpenedAt", ProductionData.now());
		lot.saveEx();
		return lot;
	}

	/** Locks the lot before changing its status. */
	private static void setLotStatus(PO lot, String status)
	{
		// The product and lot lock comes first so concurrent status changes of one lot are
		// serialized.
		ProductionStockService.lockLot(lot.getCtx(), ProductionData.id(lot, "M_Product_ID"),
			ProductionData.id(lot, "M_AttributeSetInstance_ID"), lot.get_TrxName());
		lot.set_ValueOfColumn("Status", status);
		lot.saveEx();
	}

	private static PO inspection(PO flow, PO lot, String kind)
	{
		PO row = ProductionData.create(flow.getCtx(), "AJ_ProductionInspection", flow.getAD_Org_ID(), flow.get_TrxName());
		row.set_ValueOfColumn("AJ_Flow_ID", flow.get_ID());
		row.set_ValueOfColumn("AJ_ProductionLot_ID", lot.get_ID());
		row.set_ValueOfColumn("Kind", kind);
		// The attempt number is the previous highest plus one for this lot and kind, so the first
		// attempt is 1.
		int attempt = DB.getSQLValueEx(flow.get_TrxName(),
			"SELECT COALESCE(MAX(AttemptNo),0)+1 FROM adempiere.AJ_ProductionInspection "
				+ "WHERE AJ_ProductionLot_ID=? AND Kind=?", lot.get_ID(), kind);
		row.set_ValueOfColumn("AttemptNo", attempt);
		row.set_ValueOfColumn("TheoreticalDensity", ProductionData.number(flow, "Density"));
		row.set_ValueOfColumn("TolerancePercent", ProductionData.number(flow, "TolerancePercent"));
		return row;
	}

	private static JSONArray checklist(Properties ctx, int product, String trx, JSONArray stages)
	{
		// No checklist is allowed only when the QC stage has field rules; otherwise exactly one
		// active checklist must exist.
		List<PO> definitions = ProductionData.list(ctx, "AJ_ProductionChecklist",
			"M_Product_ID=? AND IsActive='Y'", "Revision DESC,AJ_ProductionChecklist_ID", trx, product);
		if (definitions.isEmpty() && hasConfiguredStageFields(stages))
			return new JSONArray();
		if (definitions.size() != 1)
			throw fail("Configure un único checklist activo para el producto terminado.");
		PO definition = definitions.get(0);
		JSONArray result = new JSONArray();
		for (PO line : ProductionData.list(ctx, "AJ_ProductionCheckLine",
			"AJ_ProductionChecklist_ID=? AND IsActive='Y'", "SeqNo,AJ_ProductionCheckLine_ID",
			trx, definition.get_ID()))
		{
			// A criterion bound to a stage must reference a stage of this flow.
			int stageId = ProductionData.id(line, "AJ_ManufacturingStage_ID");
			if (stageId > 0 && !containsStageId(stages, stageId))
				throw fail("El checklist contiene una etapa ajena o inactiva en el flujo seleccionado.");
			result.put(new JSONObject().put("id", line.get_ID())
			.put("name", ProductionData.text(line, "Name"))
			.put("type", ProductionData.text(line, "CriterionType"))
			.put("checklist", definition.get_ID())
			.put("checklistCode", ProductionData.text(definition, "Value"))
			.put("checklistName", ProductionData.text(definition, "Name"))
			.put("revision", ProductionData.id(definition, "Revision"))
			.put("stageId", stageId));
		}
		if (result.length() == 0 && !hasConfiguredStageFields(stages))
			throw fail("El checklist no contiene criterios.");
		// Unless QC field rules exist, at least one criterion must apply to the QC stage.
		if (qualityCriteria(new JSONObject().put("checklist", result)
			.put("stages", stages)).length() == 0 && !hasConfiguredStageFields(stages))
			throw fail("Configure al menos un criterio para la etapa Calidad.");
		return result;
	}

	private static boolean containsStageId(JSONArray stages, int id)
	{
		for (int i = 0; i < stages.length(); i++)
			if (stages.getJSONObject(i).optInt("id", 0) == id)
				return true;
		return false;
	}

	private static JSONArray qualityCriteria(JSONObject config)
	{
		// A QC stage with field rules uses no criteria; otherwise criteria without a stage or
		// bound to the QC stage apply.
		JSONArray all = config.getJSONArray("checklist");
		JSONArray result = new JSONArray();
		JSONObject qualityStage = qualityStage(config);
		if (qualityStage != null && qualityStage.optJSONArray("fieldRules") != null
			&& qualityStage.optJSONArray("fieldRules").length() > 0)
			return result;
		int qualityStageId = qualityStage == null ? 0 : qualityStage.optInt("id", 0);
		for (int i = 0; i < all.length(); i++)
		{
			JSONObject criterion = all.getJSONObject(i);
			int id = criterion.optInt("stageId", 0);
			if (id == 0 || (qualityStageId > 0 && id == qualityStageId))
				result.put(criterion);
		}
		return result;
	}

	private static JSONObject qualityStage(JSONObject config)
	{
		// The first QC stage is used; without stages or QC, null.
		JSONArray stages = config.optJSONArray("stages");
		if (stages != null)
			for (int i = 0; i < stages.length(); i++)
			{
				JSONObject stage = stages.optJSONObject(i);
				if (stage != null && "QC".equals(stage.optString("type")))
					return stage;
			}
		return null;
	}

	private static boolean hasConfiguredStageFields(JSONArray stages)
	{
		// Only the first QC stage decides.
		if (stages == null)
			return false;
		for (int i = 0; i < stages.length(); i++)
		{
			JSONObject stage = stages.optJSONObject(i);
			if (stage != null && "QC".equals(stage.optString("type")))
			{
				JSONArray rules = stage.optJSONArray("fieldRules");
				return rules != null && rules.length() > 0;
			}
		}
		return false;
	}

	private static boolean hasConfiguredStageFields(JSONObject stage)
	{
		if (stage == null)
			return false;
		JSONArray rules = stage.optJSONArray("fieldRules");
		return rules != null && rules.length() > 0;
	}

	private static JSONArray stageCriteria(JSONObject config, JSONObject stage)
	{
		JSONArray all = config.getJSONArray("checklist");
		JSONArray result = new JSONArray();
		int id = stage.optInt("id", 0);
		if ("QC".equals(stage.optString("type")))
			return result;
		if (id > 0)
			for (int i = 0; i < all.length(); i++)
				if (all.getJSONObject(i).optInt("stageId", 0) == id)
					result.put(all.getJSONObject(i));
		return result;
	}

	private static boolean willAdvance(PO flow, String action, JSONObject payload)
	{
		// These actions always move the cursor; PROCESS moves only when approved, and PACK or
		// PAUSE only when the units complete the plan.
		if (List.of("START", "MANUFACTURE", "MACERATION", "COMPLETE_GENERAL",
			"COMPLETE_QUALITY", "CLOSE").contains(action))
			return true;
		if ("PROCESS".equals(action))
			return "A".equals(payload.optString("result", ""));
		if ("PACK".equals(action) || "PAUSE".equals(action))
		{
			BigDecimal units = decimal(payload, "units", false);
			return units.signum() > 0
				&& ProductionData.number(flow, "QtyPacked").add(units)
					.compareTo(ProductionData.number(flow, "PlannedQty")) == 0;
		}
		return false;
	}

	private static JSONArray validateStageAnswers(JSONObject config, JSONObject stage, JSONObject payload, boolean required)
	{
		JSONArray criteria = stageCriteria(config, stage);
		JSONArray answers = payload.optJSONArray("stageAnswers");
		JSONArray evidence = new JSONArray();
		// A stageAnswers value that is not an array is rejected, while a missing one counts as
		// empty.
		if (payload.has("stageAnswers") && answers == null)
			throw fail("Respuestas de etapa inválidas.");
		if (answers == null)
			answers = new JSONArray();
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < answers.length(); i++)
		{
			JSONObject answer = answers.optJSONObject(i);
			if (answer == null)
				throw fail("Respuestas de etapa inválidas.");
			int id = answer.optInt("criterionId", 0);
			JSONObject criterion = null;
			for (int j = 0; j < criteria.length(); j++)
				if (criteria.getJSONObject(j).getInt("id") == id)
					criterion = criteria.getJSONObject(j);
			// Each answer needs a known criterion of the stage, at most once, with a boolean
			// passes value.
			if (criterion == null || !seen.add(id) || !(answer.opt("passes") instanceof Boolean))
				throw fail("Respuestas de etapa inválidas.");
			// While advancing, a failed critical criterion and any unanswered criterion block the
			// action.
			if (required && "C".equals(criterion.optString("type")) && !answer.getBoolean("passes"))
				throw fail("Un criterio crítico de la etapa no cumple.");
			evidence.put(new JSONObject().put("criterionId", id).put("name", criterion.optString("name"))
				.put("type", criterion.optString("type")).put("passes", answer.getBoolean("passes")));
		}
		if (required && seen.size() != criteria.length())
			throw fail("Complete todos los criterios de la etapa antes de continuar.");
		JSONArray fieldEvidence = StageFieldRules.validate(config, stage, payload, required);
		for (int i = 0; i < fieldEvidence.length(); i++)
			evidence.put(fieldEvidence.get(i));
		return evidence;
	}

	private static boolean stageOperable(PO flow, int productionId, JSONObject stage)
	{
		return stageOperable(flow, productionId, stage, mixtureProduction(flow));
	}

	/**
	 * Without an explicit scope, liquid stages PL, ST, PC and MC get "S", PK, QC and CO get "M",
	 * and the rest "B".
	 */
	private static boolean stageOperable(PO flow, int productionId, JSONObject stage, int child)
	{
		int parent = ProductionData.id(flow, "M_Production_ID");
		String scope = stage.optString("scope", "");
		if (scope.isEmpty())
		{
			String type = stage.optString("type", "");
			scope = isLiquid(flow) && List.of("PL", "ST", "PC", "MC").contains(type) ? "S"
				: isLiquid(flow) && List.of("PK", "QC", "CO").contains(type) ? "M" : "B";
		}
		// Without a mixture production only the root operates, and "S" stages only when the
		// mixture comes from stock.
		if (child <= 0)
			return productionId == parent
				&& (configuration(flow).optBoolean("mixtureFromStock", false) || !"S".equals(scope));
		if (productionId != parent && productionId != child)
			return false;
		// With a child, "B" stages run from either production, "M" from the root and "S" from the
		// child.
		return "B".equals(scope) || ("M".equals(scope) && productionId == parent)
			|| ("S".equals(scope) && productionId == child);
	}

	private static void completePhysical(MProduction production)
	{
		completePhysical(production, true);
	}

	private static void completePhysical(MProduction production, boolean validateLinkedChildStock)
	{
		// Registers the key before processing and always removes it afterwards, clearing each
		// ThreadLocal once it is empty.
		String key = production.get_TrxName() + ":" + production.get_ID();
		Set<String> allowed = PHYSICAL.get();
		allowed.add(key);
		Set<String> skipped = SKIP_LINKED_CHILD_STOCK_VALIDATION.get();
		if (!validateLinkedChildStock)
			skipped.add(key);
		try
		{
			process(production, "CO");
		}
		finally
		{
			allowed.remove(key);
			if (allowed.isEmpty())
				PHYSICAL.remove();
			if (!validateLinkedChildStock)
				skipped.remove(key);
			if (skipped.isEmpty())
				SKIP_LINKED_CHILD_STOCK_VALIDATION.remove();
		}
	}

	/** Tells whether completing this production must validate the stock of its linked child lots. */
	public static boolean shouldValidateLinkedChildStock(MProduction production)
	{
		// Reads the skip set and clears it again when empty, so this check leaves no ThreadLocal
		// behind.
		Set<String> skipped = SKIP_LINKED_CHILD_STOCK_VALIDATION.get();
		boolean validate = !skipped.contains(production.get_TrxName() + ":" + production.get_ID());
		if (skipped.isEmpty())
			SKIP_LINKED_CHILD_STOCK_VALIDATION.remove();
		return validate;
	}

	public static boolean isPhysicalExecution(MProduction production)
	{
		return PHYSICAL.get().contains(production.get_TrxName() + ":" + production.get_ID());
	}

	private static void lockProducts(PO flow)
	{
		// Sorted ids make every action take product locks in ascending order.
		SortedSet<Integer> products = new TreeSet<>();
		products.add(ProductionData.id(flow, "M_Product_ID"));
		JSONObject config = configuration(flow);
		for (String collection : new String[] {"ingredients", "components"})
		{
			JSONArray entries = config.optJSONArray(collection);
			if (entries == null)
				continue;
			for (int i = 0; i < entries.length(); i++)
				products.add(entries.getJSONObject(i).getInt("product"));
		}
		for (int product : products)
			ProductionStockService.lockLot(flow.getCtx(), product, 0, flow.get_TrxName());
	}

	static void process(PO row, String action)
	{
		try
		{
			// Throws when processIt fails; AdempiereExceptions pass through unchanged, and other
			// exceptions are wrapped.
			DocAction document = (DocAction) row;
			if (!document.processIt(action))
				throw fail(document.getProcessMsg());
			row.saveEx();
		}
		catch (AdempiereException error)
		{
			throw error;
		}
		catch (Exception error)
		{
			throw new AdempiereException("No se pudo procesar el documento de producción.", error);
		}
	}

	/**
	 * Fails for any product whose UOM X12DE355 code is not KGM, naming the product.
	 */
	private static void requireKg(Properties ctx, int product, String trx)
	{
		MProduct p = new MProduct(ctx, product, trx);
		MUOM u = MUOM.get(ctx, p.getC_UOM_ID());
		if (!"KGM".equals(u.getX12DE355()))
			throw fail("La mezcla y sus ingredientes deben usar kilogramo (KGM): " + p.getName());
	}

	private static JSONObject configuration(PO flow)
	{
		// Parses anew on each call; changes to the returned object persist only when written back
		// to Configuration.
		return new JSONObject(ProductionData.text(flow, "Configuration"));
	}

	private static List<PO> lots(PO flow)
	{
		return ProductionData.list(flow.getCtx(), "AJ_ProductionLot", "AJ_Flow_ID=?", "AJ_ProductionLot_ID",
			flow.get_TrxName(), flow.get_ID());
	}

	private static PO findLot(PO flow, int asi)
	{
		// Matches the flow's lots by lot instance, or fails.
		return lots(flow).stream().filter(l -> ProductionData.id(l, "M_AttributeSetInstance_ID") == asi).findFirst()
			.orElseThrow(() -> fail("Lote no encontrado en esta producción."));
	}

	private static PO mixtureLot(PO flow)
	{
		return findLot(flow, ProductionData.id(flow, "MixtureASI_ID"));
	}

	/**
	 * Resolves the production document from which the current stage is operated: the parent when
	 * it may operate it, otherwise the linked mixture subproduction.
	 */
	public static int stageOwnerProductionId(Properties ctx, int productionId, String trx)
	{
		PO flow = getFlow(ctx, productionId, trx);
		if (flow == null)
			return productionId;
		int rootId = ProductionData.id(flow, "M_Production_ID");
		MProduction root = ProductionAccess.requireProduction(ctx, rootId, false, trx);
		JSONObject stage = hasStageSnapshot(flow) ? currentStage(flow)
			: legacyStage(ProductionData.text(flow, "Stage"));
		int childId = mixtureProduction(flow);
		if (stageOperable(flow, rootId, stage, childId))
			return rootId;
		if (childId > 0 && stageOperable(flow, childId, stage, childId))
		{
			MProduction child = ProductionAccess.requireProduction(ctx, childId, false, trx);
			MProductionLine origin = new MProductionLine(ctx,
				ProductionData.id(child, "AJ_ParentProductionLine_ID"), trx);
			ProductionAccess.requireRecord(ctx, origin, false);
			if (child.getAD_Org_ID() != root.getAD_Org_ID()
				|| origin.getM_Production_ID() != rootId
				|| ProductionData.id(origin, "AJ_BOMLine_ID") != configuration(flow).optInt("mixtureBomLine")
				|| ProductionData.id(origin, "AJ_SubProduction_ID") != childId)
				throw fail("La subproducción no corresponde al flujo de esta etapa.");
			return childId;
		}
		throw fail("La etapa todavía no tiene una producción vinculada desde la cual operarla.");
	}

	private static int mixtureProduction(PO flow)
	{
		// The stored mixture production wins; otherwise the distinct subproductions on the root's
		// mixture lines decide, and more than one fails.
		int id = ProductionData.id(flow, "MixtureProduction_ID");
		if (id > 0)
			return id;
		int bom = configuration(flow).optInt("mixtureBomLine");
		if (bom <= 0)
			return 0;
		if (DB.getSQLValueEx(flow.get_TrxName(), "SELECT COUNT(DISTINCT AJ_SubProduction_ID) "
			+ "FROM adempiere.M_ProductionLine WHERE M_Production_ID=? AND AJ_BOMLine_ID=? AND IsActive='Y'",
			ProductionData.id(flow, "M_Production_ID"), bom) > 1)
			throw fail("La mezcla tiene subproducciones vinculadas ambiguas.");
		// COUNT DISTINCT ignores nulls, so a single linked child or none remains; none yields 0.
		return Math.max(0, DB.getSQLValueEx(flow.get_TrxName(),
			"SELECT COALESCE(MAX(AJ_SubProduction_ID),0) FROM adempiere.M_ProductionLine "
				+ "WHERE M_Production_ID=? AND AJ_BOMLine_ID=? AND IsActive='Y'",
			ProductionData.id(flow, "M_Production_ID"), bom));
	}

	private static void stage(PO flow, String... allowed)
	{
		// The current type comes from the snapshot when present, otherwise from the Stage column.
		String current = hasStageSnapshot(flow) ? currentStage(flow).getString("type")
			: ProductionData.text(flow, "Stage");
		if (!List.of(allowed).contains(current))
			throw fail("La acción no corresponde a la etapa actual.");
	}

	static JSONObject currentStage(PO flow)
	{
		// Validates the snapshot, requires the cursor inside it, and requires the Stage column to
		// match the type at the cursor.
		JSONObject config = configuration(flow);
		JSONArray stages = config.optJSONArray("stages");
		if (stages == null || stages.length() == 0)
			throw fail("La ejecución no contiene un snapshot de etapas.");
		ManufacturingFlowDefinition.validateStages(stages);
		int index = config.optInt("stageIndex", -1);
		if (index < 0 || index >= stages.length())
			throw fail("El cursor de etapas de la producción es inválido.");
		JSONObject current = stages.getJSONObject(index);
		String type = current.optString("type", "");
		if (!type.equals(ProductionData.text(flow, "Stage")))
			throw fail("El estado público de la producción no coincide con su etapa configurada.");
		return current;
	}

	static void advance(PO flow)
	{
		JSONObject config = configuration(flow);
		JSONArray stages = config.optJSONArray("stages");
		// currentStage is called only for its checks before the step.
		currentStage(flow);
		int next = config.getInt("stageIndex") + 1;
		if (stages == null || next >= stages.length())
			throw fail("La etapa actual no tiene una transición configurada.");
		// From stock, following ST, PC and MC stages are skipped and recorded. Example with PL,
		// ST, PC, PK, QC at index 0: ST and PC are skipped and the cursor lands on PK at 3.
		if (config.optBoolean("mixtureFromStock", false))
		{
			validateMixtureStock(flow);
			JSONArray skipped = config.optJSONArray("stockSkippedStages");
			if (skipped == null)
				skipped = new JSONArray();
			while (next < stages.length()
				&& List.of("ST", "PC", "MC").contains(stages.getJSONObject(next).getString("type")))
				skipped.put(new JSONObject(stages.getJSONObject(next++).toString()));
			config.put("stockSkippedStages", skipped);
			if (next >= stages.length())
				throw fail("El flujo abastecido con stock no contiene una etapa posterior válida.");
		}
		// The cursor and the public Stage are written together, keeping the match currentStage
		// checks.
		config.put("stageIndex", next);
		flow.set_ValueOfColumn("Configuration", config.toString());
		flow.set_ValueOfColumn("Stage", stages.getJSONObject(next).getString("type"));
	}

	private static String nextMixtureStatus(PO flow)
	{
		if (!hasStageSnapshot(flow))
			return "RL";
		JSONObject config = configuration(flow);
		JSONArray stages = config.getJSONArray("stages");
		// Scans forward from the next stage; the first PC, MC or PK found gives PC, MC or RL.
		int start = config.getInt("stageIndex") + 1;
		for (int i = start; i < stages.length(); i++)
		{
			String type = stages.getJSONObject(i).getString("type");
			if ("PC".equals(type))
				return "PC";
			if ("MC".equals(type))
				return "MC";
			if ("PK".equals(type))
				return "RL";
		}
		throw fail("El flujo líquido no contiene una etapa de Envasado pendiente.");
	}

	private static boolean hasStageSnapshot(PO flow)
	{
		JSONArray stages = configuration(flow).optJSONArray("stages");
		return stages != null && stages.length() > 0;
	}

	private static boolean isLiquid(PO flow)
	{
		// Flows without a snapshot count as liquid.
		return hasStageSnapshot(flow) ? containsStage(configuration(flow).getJSONArray("stages"), "PK") : true;
	}

	private static boolean containsStage(JSONArray stages, String type)
	{
		for (int i = 0; i < stages.length(); i++)
			if (type.equals(stages.getJSONObject(i).optString("type")))
				return true;
		return false;
	}

	private static JSONArray legacyStages()
	{
		JSONArray stages = new JSONArray();
		String[][] values = {{"PL", "Inicio"}, {"ST", "Fabricación"}, {"PC", "Proceso"},
			{"MC", "Maceración"}, {"PK", "Envasado"}, {"QC", "Calidad"}, {"CO", "Cierre"}};
		for (int i = 0; i < values.length; i++)
			stages.put(new JSONObject().put("id", 0).put("seqNo", (i + 1) * 10)
				.put("value", values[i][0]).put("name", values[i][1]).put("description", "")
				.put("help", "").put("type", values[i][0]));
		return stages;
	}

	private static JSONObject legacyStage(String type)
	{
		// An unknown type yields a stage object with that type and a generic name.
		JSONArray stages = legacyStages();
		for (int i = 0; i < stages.length(); i++)
			if (type.equals(stages.getJSONObject(i).getString("type")))
				return stages.getJSONObject(i);
		return new JSONObject().put("type", type).put("name", "Actualizar estado");
	}

	private static BigDecimal decimal(JSONObject data, String key, boolean required)
	{
		// A missing or null value fails when required, otherwise reads as zero; numbers and
		// numeric text both parse.
		if (!data.has(key) || data.isNull(key))
		{
			if (required)
				throw fail("Falta " + key + ".");
			return BigDecimal.ZERO;
		}
		try
		{
			return new BigDecimal(data.get(key).toString());
		}
		catch (NumberFormatException e)
		{
			throw fail("Número inválido: " + key);
		}
	}

	private static boolean configuredRequired(JSONObject stage, String key, boolean legacyDefault, boolean advancing)
	{
		JSONObject rule = fieldRule(stage, key);
		// Without a rule the legacy default applies; with one, the field is required only while
		// advancing and when visible and required.
		return rule == null ? legacyDefault
			: advancing && rule.optBoolean("visible", true) && rule.optBoolean("required", false);
	}

	private static boolean configuredBlocking(JSONObject stage, String key, boolean legacyDefault)
	{
		// Without a rule the legacy default applies; with one, the field blocks only when visible
		// and blocking.
		JSONObject rule = fieldRule(stage, key);
		return rule == null ? legacyDefault
			: rule.optBoolean("visible", true) && rule.optBoolean("blocking", false);
	}

	private static JSONObject fieldRule(JSONObject stage, String key)
	{
		// Matches rule values case-insensitively and returns the first match.
		JSONArray rules = stage.optJSONArray("fieldRules");
		if (rules != null)
			for (int j = 0; j < rules.length(); j++)
				if (key.equalsIgnoreCase(rules.getJSONObject(j).optString("value")))
					return rules.getJSONObject(j);
		return null;
	}

	private static String required(JSONObject data, String key)
	{
		// The trimmed value must not be blank; a missing key fails as well.
		String value = data.optString(key, "").trim();
		if (value.isBlank())
			throw fail("Falta " + key + ".");
		return value;
	}

	private static JSONArray jsonArray(String text)
	{
		return text.isBlank() ? new JSONArray() : new JSONArray(text);
	}

	private static String digest(String text)
	{
		try
		{
			// Returns the SHA-256 of the UTF-8 text as lowercase hex, 64 characters.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
				.digest(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static AdempiereException fail(String message)
	{
		// Returns the exception so that callers write "throw fail(...)".
		return new AdempiereException(message);
	}
}
