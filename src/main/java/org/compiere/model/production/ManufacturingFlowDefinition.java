/*
 * Binds a production to the manufacturing flow chosen on its bill of materials, and checks that
 * the flow can be used. capture reads the flow id from the BOM, sends any positive id through
 * requireSupported, and stores it on the production. requireSupported checks the definition's
 * client, active state, role access, organization and Value, then calls snapshotStages.
 * snapshotStages loads the active stages in sequence order as JSON and passes them to
 * validateStages, which enforces the stage types, their uniqueness and their ordering.
 */
package org.compiere.model.production;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MProduction;
import org.compiere.model.MRole;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ensures production headers retain the Flujo de Fabricacion selected on its Lista de Materiales.
 */
public final class ManufacturingFlowDefinition {

	public static final String TABLE = "AJ_ManufacturingFlow";

	public static final String COLUMN = "AJ_ManufacturingFlow_ID";

	public static final String LIQUID_V1 = "LIQUID_V1";

	private static final Set<String> STAGE_TYPES = Set.of(
			"PL", "ST", "PC", "MC", "PK", "QC", "CO", "GN");

	private ManufacturingFlowDefinition() {
	}

	public static void capture(MProduction production) {
		// Only drafted, non-reversal productions whose AJ_Flow_ID is not already positive are
		// bound, so a flow already in use is never replaced.
		if (production.isReversal() || !MProduction.DOCSTATUS_Drafted.equals(production.getDocStatus())
				|| ProductionData.id(production, "AJ_Flow_ID") > 0)
			return;
		// COALESCE turns a BOM with no flow into 0, and a production without a BOM gets 0 without
		// a query. If no BOM row matches the client (0 or the production's own) and the product,
		// getSQLValueEx returns -1.
		int definition = production.getPP_Product_BOM_ID() <= 0 ? 0 : DB.getSQLValueEx(production.get_TrxName(),
				"SELECT COALESCE(AJ_ManufacturingFlow_ID,0) FROM adempiere.PP_Product_BOM "
						+ "WHERE PP_Product_BOM_ID=? AND AD_Client_ID IN (0,?) AND M_Product_ID=?",
				production.getPP_Product_BOM_ID(), production.getAD_Client_ID(), production.getM_Product_ID());
		if (definition < 0)
			throw new AdempiereException("No se encontró la lista de materiales de esta producción.");
		if (definition > 0)
			requireSupported(production, definition);
		// Null rather than 0 is stored when no flow is set, so the column is cleared instead of
		// pointing to id 0.
		production.set_ValueOfColumn(COLUMN, definition > 0 ? definition : null);
	}

	/**
	 * Throws on every failed check rather than returning false, and returns the loaded definition
	 * only when all checks pass.
	 */
	public static PO requireSupported(MProduction production, int definitionId) {
		PO definition = ProductionData.get(production.getCtx(), TABLE, definitionId,
				production.get_TrxName());
		// An id of 0 or less means no record was found. A definition must be shared (client 0) or
		// belong to the production's client.
		if (definition.get_ID() <= 0 || !definition.isActive()
				|| (definition.getAD_Client_ID() != 0
						&& definition.getAD_Client_ID() != production.getAD_Client_ID())) {
			throw new AdempiereException("El Flujo de Fabricacion seleccionado no está disponible para esta producción.");
		}
		MRole role = MRole.getDefault(production.getCtx(), false);
		if (role == null || !role.isTableAccess(definition.get_Table_ID(), true)
				|| !role.isRecordAccess(definition.get_Table_ID(), definition.get_ID(), true)) {
			throw new AdempiereException("El rol no tiene acceso al Flujo de Fabricacion seleccionado.");
		}
		// Shared definitions must also sit in organization 0. A tenant definition needs the role
		// to have read-level access to its organization.
		if (definition.getAD_Client_ID() == 0) {
			if (definition.getAD_Org_ID() != 0)
				throw new AdempiereException("El Flujo de Fabricacion compartido debe pertenecer a System.");
		} else if (!role.isOrgAccess(definition.getAD_Org_ID(), false)) {
			throw new AdempiereException("El rol no tiene acceso al Flujo de Fabricacion seleccionado.");
		}
		if (ProductionData.text(definition, "Value").isBlank())
			throw new AdempiereException("El Flujo de Fabricacion seleccionado no tiene una clave técnica válida.");
		// The returned array is discarded here. The call is made so that a flow with invalid
		// stages throws before it is accepted.
		snapshotStages(definition);
		return definition;
	}

	/** Return only active, explicitly ordered, tenant-effective stages for runtime validation. */
	public static JSONArray snapshotStages(PO definition) {
		// Stages must match the definition's client exactly and sit in organization 0 or the
		// definition's organization. Sorting by the id after SeqNo keeps the order stable when
		// sequence numbers are equal.
		List<PO> rows = new Query(definition.getCtx(), "AJ_ManufacturingStage",
				"AJ_ManufacturingFlow_ID=? AND AD_Client_ID=? AND AD_Org_ID IN (0,?) AND IsActive='Y'",
				definition.get_TrxName()).setParameters(
						definition.get_ID(), definition.getAD_Client_ID(), definition.getAD_Org_ID())
				.setOrderBy("SeqNo,AJ_ManufacturingStage_ID").list();
		JSONArray stages = new JSONArray();
		for (PO row : rows) {
			stages.put(new JSONObject()
					.put("id", row.get_ID())
					.put("seqNo", ProductionData.id(row, "SeqNo"))
					.put("value", ProductionData.text(row, "Value").trim())
					.put("name", translated(row, "Name"))
					.put("description", translated(row, "Description"))
					.put("help", translated(row, "Help"))
					.put("type", ProductionData.text(row, "StageType").trim().toUpperCase(java.util.Locale.ROOT))
					.put("scope", ProductionData.text(row, "ExecutionScope").trim()
							.toUpperCase(java.util.Locale.ROOT))
					.put("fieldRules", StageFieldRules.snapshot(row)));
		}
		// Besides checking, validateStages writes the normalized value and type back into each
		// stage object.
		validateStages(stages);
		return stages;
	}

	/**
	 * Example that passes: PL, ST, GN, PK, QC, CO gives positions PL=0, ST=1, PK=3, QC=4, CO=5,
	 * with last=5.
	 */
	static void validateStages(JSONArray stages) {
		if (stages == null || stages.length() == 0)
			throw new AdempiereException("El Flujo de Fabricacion no contiene etapas activas.");
		java.util.Set<String> values = new java.util.HashSet<>();
		Map<String, Integer> positions = new java.util.HashMap<>();
		for (int i = 0; i < stages.length(); i++) {
			JSONObject stage = stages.optJSONObject(i);
			if (stage == null)
				throw new AdempiereException("El Flujo de Fabricacion contiene una etapa inválida.");
			String value = stage.optString("value", "").trim();
			String type = stage.optString("type", "").trim().toUpperCase(java.util.Locale.ROOT);
			// Uniqueness ignores case, so "Mix" and "mix" count as duplicates.
			if (value.isBlank() || !values.add(value.toLowerCase(java.util.Locale.ROOT)))
				throw new AdempiereException("Cada etapa debe tener un valor técnico único y no vacío.");
			if (!STAGE_TYPES.contains(type))
				throw new AdempiereException("Tipo de etapa no soportado: " + type + ".");
			String scope = stage.optString("scope", "");
			// An empty scope is allowed. Otherwise the scope must be exactly B, M or S, and no
			// uppercasing is applied here.
			if (!scope.isEmpty() && !java.util.Set.of("B", "M", "S").contains(scope))
				throw new AdempiereException("Ámbito de etapa inválido: " + scope + ".");
			stage.put("value", value).put("type", type);
			// GN may appear any number of times. Every other type may appear once, and positions
			// records its index.
			if (!"GN".equals(type) && positions.put(type, i) != null)
				throw new AdempiereException("La etapa " + type + " debe aparecer una sola vez.");
		}
		for (String required : List.of("PL", "ST", "QC", "CO")) {
			if (!positions.containsKey(required))
				throw new AdempiereException("El Flujo de Fabricacion requiere una etapa " + required + ".");
		}
		int last = stages.length() - 1;
		int pl = positions.get("PL");
		int st = positions.get("ST");
		int qc = positions.get("QC");
		int co = positions.get("CO");
		// PL must be first and CO last, with ST before QC in between.
		boolean base = pl == 0 && co == last && pl < st && st < qc && qc < co;
		if (!base)
			throw new AdempiereException("El flujo debe comenzar en Inicio, continuar por Fabricación y Calidad, y terminar en Cierre.");
		Integer pk = positions.get("PK");
		Integer macerationProcess = positions.get("PC");
		Integer macerationOutcome = positions.get("MC");
		// PC and MC are only accepted when the flow has a PK stage.
		if (pk == null && (macerationProcess != null || macerationOutcome != null))
			throw new AdempiereException("Proceso y Maceración sólo se permiten en un flujo con Envasado.");
		// With PK, ST and then PK must come before QC. PC and MC must fall between ST and PK, and
		// PC must precede MC when both exist.
		if (pk != null) {
			if (st >= pk || pk >= qc)
				throw new AdempiereException("Envasado debe ubicarse entre Fabricación y Calidad.");
			if (macerationProcess != null && (st >= macerationProcess || macerationProcess >= pk))
				throw new AdempiereException("Proceso debe ubicarse entre Fabricación y Envasado.");
			if (macerationOutcome != null && (st >= macerationOutcome || macerationOutcome >= pk))
				throw new AdempiereException("Maceración debe ubicarse entre Fabricación y Envasado.");
			if (macerationProcess != null && macerationOutcome != null && macerationProcess > macerationOutcome)
				throw new AdempiereException("Proceso debe preceder a Maceración.");
		}
	}

	/** Translated value when available, otherwise the trimmed base column value. */
	private static String translated(PO row, String column) {
		// Falls back to the trimmed base column value when no translation is returned.
		String value = row.get_Translation(column);
		return value == null ? ProductionData.text(row, column).trim() : value.trim();
	}
}
