/*
 * Turns the active stage-field rows configured for a manufacturing stage into a JSON rule array
 * (snapshot), and later checks submitted stage values against such an array (validate), returning
 * one evidence item per answered field. snapshot checks the role's table, column, record and org
 * access and rejects inconsistent setup, such as a duplicate key, a bad type, an inverted range or
 * a list without options. validate reads the rules from the stage JSON's "fieldRules" array
 * through the same key names snapshot writes, so the two must change together. Required, blocking
 * and tolerance failures only throw when the caller is advancing the stage; otherwise they are
 * recorded as flags on the evidence.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MColumn;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/** Metadata-bound stage data-entry controls and submitted evidence. */
public final class StageFieldRules
{
    /**
     * validate checks C as a boolean, N as a number and L against the list options, while T falls
     * to the default branch, which keeps the trimmed text.
     */
    private static final Set<String> TYPES = Set.of("L", "C", "N", "T");

    private StageFieldRules()
    {
        super();
    }

    /** Builds a JSON snapshot of the stage's configured field rules. */
    public static JSONArray snapshot(PO stage)
    {
        JSONArray result = new JSONArray();
        HashSet<String> keys = new HashSet<>();
        // When the table is not installed, an empty rule array is returned, so stages without
        // controls still work.
        if (MTable.getTable_ID("AJ_ManufacturingStageField") <= 0)
            return result;
        MTable table = MTable.get(stage.getCtx(), "AJ_ManufacturingStageField");
        MRole role = MRole.getDefault(stage.getCtx(), false);
        List<PO> rows = new Query(stage.getCtx(), "AJ_ManufacturingStageField",
            "AJ_ManufacturingStage_ID=? AND AD_Client_ID=? AND AD_Org_ID IN (0,?) "
                + "AND IsActive='Y'", stage.get_TrxName())
            .setParameters(stage.get_ID(), stage.getAD_Client_ID(),
                stage.getAD_Org_ID())
            .setOrderBy("SeqNo,AJ_ManufacturingStageField_ID").list();
        // Access is checked only when rows exist, so a stage with no controls needs no access to
        // the table.
        if (!rows.isEmpty() && (table == null || role == null
            || !role.isTableAccess(table.get_ID(), true)
            || !role.isOrgAccess(stage.getAD_Org_ID(), false)))
            throw fail("El rol no tiene acceso a los controles de etapa.");
        for (PO row : rows)
        {
            // Each row must belong to the system client (0) or the context client and must pass
            // the org and record access checks.
            if ((row.getAD_Client_ID() != 0
                    && row.getAD_Client_ID() != Env.getAD_Client_ID(stage.getCtx()))
                || !role.isOrgAccess(row.getAD_Org_ID(), false)
                || !role.isRecordAccess(table.get_ID(), row.get_ID(), true))
                throw fail("El rol no tiene acceso a un control de etapa.");
            // Every rule column must exist and be readable by the role. A single missing column
            // fails the whole snapshot.
            for (String column : new String[] {
                "Value", "Name", "Description", "Help", "FieldType",
                "IsVisible", "IsRequired", "IsBlocking", "AD_Reference_ID",
                "MinValue", "MaxValue", "DensityTolerancePercent",
                "AllowedColors", "ColorBlocking" })
            {
                int columnId = MColumn.getColumn_ID(table.getTableName(), column);
                if (columnId <= 0
                    || !role.isColumnAccess(table.get_ID(), columnId, true))
                    throw fail("El rol no tiene acceso a la configuración de controles.");
            }
            // The type is normalised to upper case, so " n " is accepted as "N".
            String type = ProductionData.text(row, "FieldType").trim().toUpperCase(Locale.ROOT);
            if (!TYPES.contains(type))
                throw new AdempiereException("Tipo de control de etapa inválido: " + type);
            // Uniqueness is checked in lower case, so "Density" and "density" collide. The JSON
            // keeps the original trimmed value, and validate matches submitted keys against that
            // exact spelling.
            String key = ProductionData.text(row, "Value").trim().toLowerCase(Locale.ROOT);
            if (key.isBlank() || !keys.add(key))
                throw fail("Clave de control de etapa duplicada o vacía.");
            // Process-control stages fix the type of the core density, color and sample controls.
            if ("PC".equals(ProductionData.text(stage, "StageType").trim().toUpperCase(Locale.ROOT))
                && (("density".equals(key) && !"N".equals(type))
                    || ("color".equals(key) && !"L".equals(type))
                    || ("sample".equals(key) && !"T".equals(type))))
                throw fail("Tipo incompatible con el control de proceso " + key + ".");
            // When MinValue, MaxValue or DensityTolerancePercent is null, number returns null and
            // the key is left out of the JSON. decimal in validate then reads it as no limit.
            JSONObject rule = new JSONObject()
                .put("id", row.get_ID()).put("seqNo", ProductionData.id(row, "SeqNo"))
                .put("value", ProductionData.text(row, "Value").trim())
                .put("name", translated(row, "Name"))
                .put("description", translated(row, "Description"))
                .put("help", translated(row, "Help"))
                .put("type", type).put("visible", row.get_ValueAsBoolean("IsVisible"))
                .put("required", row.get_ValueAsBoolean("IsRequired"))
                .put("blocking", row.get_ValueAsBoolean("IsBlocking"))
                .put("referenceId", ProductionData.id(row, "AD_Reference_ID"))
                .put("min", number(row, "MinValue"))
                .put("max", number(row, "MaxValue"))
                .put("densityTolerance", number(row, "DensityTolerancePercent"))
                .put("allowedColors", ProductionData.text(row, "AllowedColors").trim())
                .put("colorBlocking", row.get_ValueAsBoolean("ColorBlocking"));
            // Options are loaded only when a reference is set, and each one comes from AD_Ref_List
            // through options.
            if (rule.optInt("referenceId") > 0)
                rule.put("options", options(stage, rule.getInt("referenceId")));
            BigDecimal min = number(row, "MinValue");
            BigDecimal max = number(row, "MaxValue");
            BigDecimal tol = number(row, "DensityTolerancePercent");
            // A range such as min 10 and max 5 is refused. An unset bound skips the check.
            if (min != null && max != null && min.compareTo(max) > 0)
                throw fail("Rango inválido en control de etapa.");
            if (tol != null && tol.signum() < 0)
                throw fail("La tolerancia de densidad no puede ser negativa.");
            // A list control with no reference, or whose reference has no active option visible to
            // the role, cannot be answered, so setup fails here instead.
            if ("L".equals(type) && (rule.optInt("referenceId") <= 0
                || rule.optJSONArray("options") == null
                || rule.optJSONArray("options").length() == 0))
                throw fail("La lista del control de etapa no tiene opciones vigentes.");
            result.put(rule);
        }
        return result;
    }

    /**
     * configuration supplies theoreticalDensity. stage supplies fieldRules and type. payload
     * carries the stageFields object plus the native density, color and sample values. advancing
     * decides whether required, blocking and tolerance failures throw or are only recorded.
     */
    public static JSONArray validate(JSONObject configuration,
                                     JSONObject stage,
                                     JSONObject payload,
                                     boolean advancing)
    {
        JSONArray rules = stage.optJSONArray("fieldRules");
        JSONArray evidence = new JSONArray();
        if (rules == null)
            return evidence;
        JSONObject source = payload.optJSONObject("stageFields");
        // A stageFields entry that is present but not an object, for example an array, a string or
        // JSON null, is rejected.
        if (payload.has("stageFields") && source == null)
            throw fail("Controles de etapa inválidos.");
        // The copy lets the native process values be merged in below without changing the caller's
        // payload.
        JSONObject fields = source == null
            ? new JSONObject() : new JSONObject(source.toString());
        var known = new HashSet<String>();
        for (int i = 0; i < rules.length(); i++)
            known.add(rules.getJSONObject(i).optString("value"));
        // Submitted keys must match a rule value exactly, including case; anything else is
        // rejected.
        for (String key : fields.keySet())
            if (!known.contains(key))
                throw fail("Control de etapa desconocido: " + key + ".");
        // In process-control stages, the density, color and sample rules take their value from the
        // payload's top-level fields. For example, a rule with value "Density" matches core
        // "density" regardless of case, and payload {"density": 1.05} is evaluated as
        // fields["Density"] = 1.05.
        if ("PC".equals(stage.optString("type")))
            for (int i = 0; i < rules.length(); i++)
            {
                String key = rules.getJSONObject(i).optString("value");
                for (String core : new String[] { "density", "color", "sample" })
                    if (core.equalsIgnoreCase(key))
                    {
                        if (fields.has(key))
                            throw fail("El control de proceso debe enviarse por su campo nativo: "
                                + core + ".");
                        // A hidden core control must not receive a non-blank native value.
                        if (!rules.getJSONObject(i).optBoolean("visible", true)
                            && payload.has(core) && !payload.isNull(core)
                            && !String.valueOf(payload.opt(core)).isBlank())
                            throw fail("El control de proceso está oculto: " + core + ".");
                        // The native payload value is evaluated as the matching stage field.
                        if (payload.has(core))
                            fields.put(key, payload.get(core));
                    }
            }
        // A non-numeric theoreticalDensity raises NumberFormatException here, outside the
        // per-field catch.
        BigDecimal theoretical = decimal(configuration, "theoreticalDensity");
        for (int i = 0; i < rules.length(); i++)
        {
            JSONObject rule = rules.getJSONObject(i);
            // Hidden rules are skipped entirely, with no required check and no evidence item.
            if (!rule.optBoolean("visible", true))
                continue;
            String key = rule.optString("value");
            boolean present = fields.has(key) && !fields.isNull(key);
            Object raw = fields.opt(key);
            boolean required = advancing && rule.optBoolean("required");
            // An absent key, JSON null or a blank string counts as missing. It fails only when the
            // rule is required and the stage is advancing.
            if (!present || (raw instanceof String s && s.trim().isEmpty()))
            {
                if (required)
                    throw fail("Complete el control de etapa: "
                        + rule.optString("name", key) + ".");
                continue;
            }
            JSONObject item = new JSONObject()
                .put("fieldId", rule.optInt("id")).put("value", key)
                .put("name", rule.optString("name"));
            // The colour check applies to the key "color" whatever its type. Brackets and quotes
            // are stripped before splitting on commas, so both ["Red","Blue"] and Red, Blue accept
            // "red".
            if ("color".equalsIgnoreCase(key)
                && !rule.optString("allowedColors").isBlank())
            {
                boolean colorOk = false;
                String color = String.valueOf(raw).trim();
                for (String allowed : rule.optString("allowedColors")
                    .replace('[', ' ').replace(']', ' ').replace('"', ' ').split(","))
                    if (color.equalsIgnoreCase(allowed.trim()))
                        colorOk = true;
                if (!colorOk && advancing && rule.optBoolean("colorBlocking"))
                    throw fail("El color no está permitido para esta etapa.");
                item.put("colorAllowed", colorOk);
            }
            try
            {
                switch (rule.optString("type"))
                {
                    case "C":
                        // Only a real JSON boolean is accepted; the string "true" is refused.
                        if (!(raw instanceof Boolean))
                            throw fail("El control " + key + " debe ser casilla.");
                        if (!((Boolean)raw).booleanValue() && advancing
                            && rule.optBoolean("blocking"))
                            throw fail("El control bloqueante no cumple: "
                                + rule.optString("name", key) + ".");
                        item.put("answer", ((Boolean)raw).booleanValue());
                        break;
                    case "N":
                        // Going through String.valueOf accepts both JSON numbers and numeric
                        // strings. Input such as "abc" throws NumberFormatException, which the
                        // catch below turns into a message.
                        BigDecimal n = new BigDecimal(String.valueOf(raw));
                        boolean inRange = checkRange(rule, n);
                        if (!inRange && advancing && rule.optBoolean("blocking"))
                            throw fail("El valor está fuera del rango permitido para "
                                + rule.optString("name") + ".");
                        item.put("answer", n).put("inRange", inRange);
                        // A blocking density rule with a tolerance cannot be checked without a
                        // non-zero theoretical density, so advancing stops here.
                        if ("density".equalsIgnoreCase(key)
                            && decimal(rule, "densityTolerance") != null
                            && (theoretical == null || theoretical.signum() == 0)
                            && advancing && rule.optBoolean("blocking"))
                            throw fail("No hay densidad teórica válida para comprobar la tolerancia.");
                        if ("density".equalsIgnoreCase(key) && theoretical != null)
                        {
                            BigDecimal tolerance = decimal(rule, "densityTolerance");
                            item.put("theoreticalDensity", theoretical)
                                .put("densityDifference", n.subtract(theoretical));
                            if (tolerance != null && theoretical.signum() != 0)
                            {
                                // Compares |n - t| * 100 with tolerance * |t|, which avoids
                                // dividing. With t = 1.000 and tolerance 5, n = 1.04 gives 4 <= 5
                                // (within) and n = 1.06 gives 6 > 5 (outside).
                                boolean within = n.subtract(theoretical).abs()
                                    .multiply(BigDecimal.valueOf(100))
                                    .compareTo(tolerance.multiply(theoretical.abs())) <= 0;
                                item.put("withinDensityTolerance", within);
                                if (!within && advancing && rule.optBoolean("blocking"))
                                    throw fail("La densidad está fuera de la tolerancia configurada.");
                            }
                        }
                        break;
                    case "L":
                        // The answer is compared as text, with exact case, against each option
                        // value; an unmatched selection always fails, even when not advancing.
                        String selected = String.valueOf(raw);
                        boolean valid = false;
                        JSONArray options = rule.optJSONArray("options");
                        if (options != null)
                            for (int j = 0; j < options.length(); j++)
                                if (selected.equals(options.getJSONObject(j).optString("value")))
                                    valid = true;
                        if (!valid)
                            throw fail("La opción seleccionada no es válida para "
                                + key + ".");
                        item.put("answer", selected);
                        break;
                    // Type T, and any other type string, stores the trimmed text.
                    default:
                        item.put("answer", String.valueOf(raw).trim());
                }
            }
            catch (NumberFormatException ex)
            {
                throw fail("El control " + key + " debe ser numérico.");
            }
            evidence.put(item);
        }
        return evidence;
    }

    /**
     * Both bounds are inclusive, and a null bound leaves that side open. With min 1 and max 2, the
     * value 2 is in range and 2.01 is not.
     */
    private static boolean checkRange(JSONObject rule, BigDecimal value)
    {
        BigDecimal min = decimal(rule, "min");
        BigDecimal max = decimal(rule, "max");
        return (min == null || value.compareTo(min) >= 0)
            && (max == null || value.compareTo(max) <= 0);
    }

    /**
     * Active AD_Ref_List entries of the system client or the context client, ordered by SeqNo.
     * Every row must pass the record and org access checks, or the whole list fails.
     */
    private static JSONArray options(PO stage, int referenceId)
    {
        JSONArray result = new JSONArray();
        MTable table = MTable.get(stage.getCtx(), "AD_Ref_List");
        MRole role = MRole.getDefault(stage.getCtx(), false);
        if (table == null || role == null || !role.isTableAccess(table.get_ID(), true))
            throw fail("El rol no tiene acceso a listas de referencia.");
        for (String column : new String[] { "Value", "Name" }) {
            int id = MColumn.getColumn_ID("AD_Ref_List", column);
            if (id <= 0 || !role.isColumnAccess(table.get_ID(), id, true))
                throw fail("El rol no tiene acceso a las opciones de referencia.");
        }
        for (PO row : new Query(stage.getCtx(), "AD_Ref_List",
            "AD_Reference_ID=? AND IsActive='Y' AND AD_Client_ID IN (0,?)",
            stage.get_TrxName())
            .setParameters(referenceId, Env.getAD_Client_ID(stage.getCtx()))
            .setOrderBy("SeqNo,AD_Ref_List_ID").list())
        {
            if (!role.isRecordAccess(table.get_ID(), row.get_ID(), true)
                || !role.isOrgAccess(row.getAD_Org_ID(), false))
                throw fail("El rol no tiene acceso a una opción de referencia.");
            result.put(new JSONObject().put("value", ProductionData.text(row, "Value"))
                .put("name", translated(row, "Name")));
        }
        return result;
    }

    /**
     * Unlike ProductionData.number, a null column stays null here, so an unset bound means no
     * bound instead of zero.
     */
    private static BigDecimal number(PO row, String column)
    {
        Object value = row.get_Value(column);
        return value == null ? null : new BigDecimal(value.toString());
    }

    /**
     * An absent key, JSON null or blank text gives null; anything else must parse as a decimal.
     */
    private static BigDecimal decimal(JSONObject data, String key)
    {
        Object value = data.opt(key);
        return value == null || value == JSONObject.NULL
            || String.valueOf(value).isBlank()
            ? null : new BigDecimal(String.valueOf(value));
    }

    /**
     * Falls back to the column's own trimmed text when no translation is returned.
     */
    private static String translated(PO row, String column)
    {
        String value = row.get_Translation(column);
        return value == null ? ProductionData.text(row, column).trim() : value.trim();
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw fail(...) and the
     * compiler sees the branch end.
     */
    private static AdempiereException fail(String message)
    {
        return new AdempiereException(message);
    }
}
