/*
 * Stores, merges and edits report filters tied to process parameters of a print format, kept in
 * AD_PrintFormatFilter either as template rows (no customization, owned by the format's client) or
 * as rows of one customization owned by the login client. A customization row may point at a
 * template row through Template_AD_PrintFormatFilter_ID and then replaces it when list merges both
 * sets, drops inactive entries and sorts by sequence. When the caller cannot edit the physical
 * format, save and remove first obtain or create a customization through ensureVariant and write
 * there, so inherited filters are overridden or hidden by local copies rather than changed. Writes
 * go through inTransaction, so a newly created customization and its filter row commit or roll
 * back together. processParameters resolves the report's process parameters, which both validate
 * drafts and feed suggestedProcessParameterFilters.
 */
package org.compiere.print;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class PrintFormatFilterCustomizationService {
    /**
     * Stored by name in the FilterType column; read turns it back with valueOf, so a stored name
     * outside this set throws IllegalArgumentException.
     */
    public enum FilterType { SINGLE, MULTI, DATE, DATE_RANGE, NUMBER_RANGE, TEXT }

    /**
     * Mutable row holder: id is the filter row id (0 for an unsaved draft), templateId is the
     * template row this row overrides (0 if none), and inherited marks rows read by the template
     * query or built as suggestions, which save and remove treat as read-only rows to copy.
     */
    public static final class Filter {
        public int id;
        public int templateId;
        public int processParameterId;
        public String name;
        public String description;
        public FilterType type = FilterType.SINGLE;
        public int seqNo;
        public String defaultValue;
        public boolean required;
        public boolean visible = true;
        public boolean active = true;
        public boolean inherited;
    }

    /**
     * Immutable parameter as resolved by processParameters, with name already chosen from the
     * translation and print-name fallbacks.
     */
    public static final class ProcessParameter {
        public final int id;
        public final String name;
        public final String description;
        public final int seqNo;

        private ProcessParameter(int id, String name, String description, int seqNo) {
            this.id = id; this.name = name; this.description = description; this.seqNo = seqNo;
        }
    }

    /**
     * Transaction body receiving the transaction name; it may throw checked exceptions such as
     * SQLException from ensureVariant, which inTransaction wraps.
     */
    private interface Work<T> { T run(String trx) throws Exception; }
    private PrintFormatFilterCustomizationService() {}

    /**
     * True only when exactly one matching column row exists in the adempiere schema, meaning the
     * filter table already has its process-parameter column; names are lowercase as
     * information_schema reports them.
     */
    public static boolean isInstalled() {
        return DB.getSQLValue(null,
                "SELECT COUNT(*) FROM information_schema.columns "
                        + "WHERE table_schema='adempiere' AND table_name='ad_printformatfilter' "
                        + "AND column_name='ad_process_para_id'") == 1;
    }

    public static List<Filter> list(Properties ctx, MPrintFormat format, int customizationId) {
        // A null or unsaved format yields an empty mutable list instead of running the queries.
        if (format == null || format.get_ID() <= 0) return new ArrayList<Filter>();
        // Access rule: the format must belong either to an allowed template client or to the login
        // client.
        if (!PrintFormatResolver.isAllowedTemplateClient(format.getAD_Client_ID())
                && format.getAD_Client_ID() != Env.getAD_Client_ID(ctx))
            throw new SecurityException("El reporte no pertenece a la compañía activa.");
        if (customizationId > 0) {
            // The customization must load for the login client and point at this very format, so a
            // foreign or mismatched id is refused before any rows are read.
            PrintFormatResolver.Variant variant = PrintFormatResolver.loadVariant(
                    customizationId, Env.getAD_Client_ID(ctx), null);
            if (variant == null || variant.templatePrintFormatId != format.get_ID())
                throw new SecurityException("La personalización no pertenece a este reporte y compañía.");
        }
        // After the check above the customization's template format equals format.get_ID(), so
        // this yields the format id in both branches.
        int templateId = templateId(ctx, format, customizationId);
        // Template rows include inactive ones, because load does not filter IsActive; they stay in
        // the list until the merge has run.
        List<Filter> values = load(ctx, templateId, 0, true);
        if (customizationId > 0) {
            for (Filter local : load(ctx, templateId, customizationId, false)) {
                boolean replaced = false;
                // A local row replaces the template entry it points to at the same position, even
                // when inactive; for example local row 205 with templateId 100 replaces entry 100,
                // and if 205 is inactive the template filter disappears at removeIf.
                if (local.templateId > 0) {
                    for (int index = 0; index < values.size(); index++) {
                        if (values.get(index).id == local.templateId) {
                            values.set(index, local);
                            replaced = true;
                            break;
                        }
                    }
                }
                // A local row with no template entry to replace is appended only when active.
                if (!replaced && local.active) values.add(local);
            }
        }
        // Filtering after the merge is what lets an inactive local override hide its template row.
        values.removeIf(value -> !value.active);
        // List.sort is stable, so equal SeqNo values keep the query order (SeqNo, then id).
        values.sort(Comparator.comparingInt(value -> value.seqNo));
        return values;
    }

    /**
     * Builds one unsaved SINGLE filter for each report parameter not yet used by effectiveFilters;
     * id stays 0, so although inherited is true, save inserts it as a new row.
     */
    public static List<Filter> suggestedProcessParameterFilters(Properties ctx, MPrintFormat format,
                                                                List<Filter> effectiveFilters) {
        List<Filter> values = new ArrayList<Filter>();
        for (ProcessParameter parameter : processParameters(ctx, format)) {
            if (containsProcessParameter(effectiveFilters, parameter.id)) continue;
            Filter value = new Filter();
            value.processParameterId = parameter.id;
            value.name = parameter.name; value.description = parameter.description;
            value.type = FilterType.SINGLE;
            // A parameter with SeqNo 0 or less gets 10, which satisfies the positive-sequence rule
            // in validateDraft.
            value.seqNo = parameter.seqNo > 0 ? parameter.seqNo : 10;
            value.inherited = true; values.add(value);
        }
        values.sort(Comparator.comparingInt(value -> value.seqNo));
        return values;
    }

    /**
     * A null list counts as empty and null entries are skipped.
     */
    private static boolean containsProcessParameter(List<Filter> filters, int parameterId) {
        if (filters == null) return false;
        for (Filter filter : filters)
            if (filter != null && filter.processParameterId == parameterId) return true;
        return false;
    }

    public static List<ProcessParameter> processParameters(Properties ctx, MPrintFormat format) {
        List<ProcessParameter> values = new ArrayList<ProcessParameter>();
        // Without a report view and a table there is no way to find the process, so the result is
        // empty.
        if (format == null || (format.getAD_ReportView_ID() <= 0 && format.getAD_Table_ID() <= 0))
            return values;
        // Picks a single process: the most recently updated active one whose report view matches
        // the format, or, when the format's report view id is 0, one whose report view is on the
        // format's table; its active parameters are named by the first non-empty of the translated
        // print item name, translated parameter name, print item name and parameter name, the item
        // being the first active one (by SeqNo, then id) whose column name equals the parameter's
        // column.
        String sql = "SELECT pp.AD_Process_Para_ID,COALESCE(NULLIF(pfit.PrintName,''),"
                + "NULLIF(pptrl.Name,''),NULLIF(pfi.PrintName,''),pp.Name),pp.Description,pp.SeqNo FROM AD_Process_Para pp "
                + "INNER JOIN AD_Process p ON p.AD_Process_ID=pp.AD_Process_ID "
                + "LEFT JOIN LATERAL (SELECT i.AD_PrintFormatItem_ID,i.PrintName FROM AD_PrintFormatItem i "
                + "INNER JOIN AD_Column c ON c.AD_Column_ID=i.AD_Column_ID WHERE i.AD_PrintFormat_ID=? AND i.IsActive='Y' "
                + "AND c.IsActive='Y' AND c.ColumnName=pp.ColumnName ORDER BY i.SeqNo,i.AD_PrintFormatItem_ID LIMIT 1) pfi ON TRUE "
                + "LEFT JOIN AD_PrintFormatItem_Trl pfit ON pfit.AD_PrintFormatItem_ID=pfi.AD_PrintFormatItem_ID AND pfit.AD_Language=? "
                + "LEFT JOIN AD_Process_Para_Trl pptrl ON pptrl.AD_Process_Para_ID=pp.AD_Process_Para_ID AND pptrl.AD_Language=? "
                + "WHERE pp.IsActive='Y' AND p.IsActive='Y' AND p.AD_Process_ID=(SELECT p2.AD_Process_ID FROM AD_Process p2 "
                + "WHERE p2.IsActive='Y' AND (p2.AD_ReportView_ID=? OR (?=0 AND EXISTS (SELECT 1 FROM AD_ReportView rv "
                + "WHERE rv.AD_ReportView_ID=p2.AD_ReportView_ID AND rv.AD_Table_ID=? AND rv.IsActive='Y'))) "
                + "ORDER BY p2.Updated DESC,p2.AD_Process_ID DESC LIMIT 1) ORDER BY pp.SeqNo,pp.AD_Process_Para_ID";
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            // The same login language is bound for both translation joins.
            String language = Env.getLanguage(ctx).getAD_Language();
            statement.setInt(1, format.get_ID());
            statement.setString(2, language);
            statement.setString(3, language);
            // The report view id is bound twice: once to match it and once for the "?=0" test that
            // enables the table fallback.
            statement.setInt(4, format.getAD_ReportView_ID());
            statement.setInt(5, format.getAD_ReportView_ID());
            statement.setInt(6, format.getAD_Table_ID());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next())
                    values.add(new ProcessParameter(result.getInt(1), result.getString(2),
                            result.getString(3), result.getInt(4)));
            }
        } catch (SQLException error) {
            throw new AdempiereException("No fue posible leer los parámetros del proceso del reporte", error);
        }
        return values;
    }

    /**
     * validateDraft runs before the transaction and queries outside it; the template flag decides
     * whether the row is written as a template row (owner 0) or inside a customization. Returns
     * the owner so the caller can switch to the customization that was used or created. Example: a
     * user without template rights edits inherited filter 100: ensureVariant returns customization
     * 7, filter 100 is checked to be a template row of this format, no existing row is loaded, a
     * new id comes from the sequence and a row is inserted for customization 7 with base 100,
     * which list then shows in place of 100.
     */
    public static int save(Properties ctx, MPrintFormat format, int customizationId, Filter draft) {
        validateDraft(ctx, format, draft);
        boolean template = PrintFormatResolver.canEditPhysicalFormat(format, Env.getAD_Client_ID(ctx));
        return inTransaction("PFFilter", trxName -> {
            int owner = template ? 0 : ensureVariant(ctx, format, customizationId, trxName);
            // Only a saved row counts as inherited here; a template editor always updates template
            // rows directly.
            boolean inherited = !template && draft.inherited && draft.id > 0;
            if (draft.id > 0)
                validateExistingScope(ctx, format.get_ID(), inherited ? 0 : owner, draft.id, trxName);
            Filter existing = draft.id > 0 && !inherited ? loadOne(draft.id, trxName) : null;
            int id = existing == null ? nextId(trxName) : existing.id;
            // Base link: none for template rows, the edited template row for new overrides, the
            // kept link for an existing override, otherwise whatever the draft carries.
            int baseId = template ? 0 : inherited ? draft.id
                    : existing != null && existing.templateId > 0 ? existing.templateId : draft.templateId;
            if (existing == null) insert(ctx, trxName, id, format.get_ID(), owner, baseId, draft);
            else update(ctx, trxName, id, draft);
            return owner;
        });
    }

    /**
     * Removal is a soft delete in every path; returns 0 for template edits and the customization
     * id otherwise.
     */
    public static int remove(Properties ctx, MPrintFormat format, int customizationId, Filter filter) {
        if (filter == null || filter.id <= 0) throw new AdempiereException("Seleccione un filtro válido.");
        boolean template = PrintFormatResolver.canEditPhysicalFormat(format, Env.getAD_Client_ID(ctx));
        return inTransaction("PFFilterRemove", trxName -> {
            if (template) {
                validateExistingScope(ctx, format.get_ID(), 0, filter.id, trxName);
                deactivate(ctx, trxName, filter.id);
                return 0;
            }
            int owner = ensureVariant(ctx, format, customizationId, trxName);
            validateExistingScope(ctx, format.get_ID(), filter.inherited ? 0 : owner, filter.id, trxName);
            // An inherited filter cannot be changed from a customization, so an inactive copy
            // pointing at it is inserted, which makes list hide the template row.
            if (filter.inherited)
                insert(ctx, trxName, nextId(trxName), format.get_ID(), owner, filter.id, inactiveCopy(filter));
            else deactivate(ctx, trxName, filter.id);
            return owner;
        });
    }

    /**
     * formatId is the template format id; inherited selects template rows whose client equals the
     * format's own client, otherwise rows of customization owner for the login client. Rows
     * without a process parameter are excluded and inactive rows are included.
     */
    private static List<Filter> load(Properties ctx, int formatId, int owner, boolean inherited) {
        List<Filter> values = new ArrayList<Filter>();
        String sql = "SELECT AD_PrintFormatFilter_ID,COALESCE(Template_AD_PrintFormatFilter_ID,0),"
                + "COALESCE(AD_Process_Para_ID,0),Name,Description,FilterType,SeqNo,DefaultValue,"
                + "IsRequired,IsVisible,IsActive FROM AD_PrintFormatFilter WHERE AD_PrintFormat_ID=? "
                + "AND AD_Process_Para_ID IS NOT NULL AND "
                + (inherited ? "AD_PrintFormatCustomization_ID IS NULL AND AD_Client_ID="
                + "(SELECT p.AD_Client_ID FROM adempiere.AD_PrintFormat p "
                + "WHERE p.AD_PrintFormat_ID=AD_PrintFormatFilter.AD_PrintFormat_ID)"
                : "AD_PrintFormatCustomization_ID=? AND AD_Client_ID=?") + " ORDER BY SeqNo,AD_PrintFormatFilter_ID";
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            statement.setInt(1, formatId);
            // The template query has a single placeholder, so the extra bindings apply only to the
            // customization query.
            if (!inherited) {
                statement.setInt(2, owner);
                statement.setInt(3, Env.getAD_Client_ID(ctx));
            }
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) values.add(read(result, inherited));
            }
        } catch (SQLException error) {
            throw new AdempiereException("No fue posible leer los filtros del reporte", error);
        }
        return values;
    }

    /**
     * Reads inside the given transaction regardless of scope; returns null when the id does not
     * exist.
     */
    private static Filter loadOne(int id, String trxName) {
        String sql = "SELECT AD_PrintFormatFilter_ID,COALESCE(Template_AD_PrintFormatFilter_ID,0),"
                + "COALESCE(AD_Process_Para_ID,0),Name,Description,FilterType,SeqNo,DefaultValue,"
                + "IsRequired,IsVisible,IsActive FROM AD_PrintFormatFilter WHERE AD_PrintFormatFilter_ID=?";
        try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
            statement.setInt(1, id);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? read(result, false) : null;
            }
        } catch (SQLException error) {
            throw new AdempiereException("No fue posible validar el filtro", error);
        }
    }

    /**
     * Throws unless exactly one row matches the id, format, client and scope; template scope uses
     * the format's client, customization scope uses the login client and the customization id.
     */
    private static void validateExistingScope(Properties ctx, int formatId, int owner, int filterId,
                                              String trxName) {
        String sql = "SELECT COUNT(*) FROM AD_PrintFormatFilter WHERE AD_PrintFormatFilter_ID=? "
                + "AND AD_PrintFormat_ID=? AND AD_Client_ID=? AND " + (owner == 0
                ? "AD_PrintFormatCustomization_ID IS NULL" : "AD_PrintFormatCustomization_ID=?");
        int clientId = owner == 0 ? formatClient(formatId, trxName) : Env.getAD_Client_ID(ctx);
        int count = owner == 0 ? DB.getSQLValue(trxName, sql, filterId, formatId, clientId)
                : DB.getSQLValue(trxName, sql, filterId, formatId, clientId, owner);
        if (count != 1) throw new AdempiereException("El filtro no pertenece al reporte seleccionado.");
    }

    /**
     * Column order must match the SELECTs in load and loadOne; flags are true only for "Y".
     */
    private static Filter read(ResultSet result, boolean inherited) throws SQLException {
        Filter value = new Filter();
        value.id = result.getInt(1); value.templateId = result.getInt(2);
        value.processParameterId = result.getInt(3); value.name = result.getString(4);
        value.description = result.getString(5);
        value.type = FilterType.valueOf(result.getString(6)); value.seqNo = result.getInt(7);
        value.defaultValue = result.getString(8); value.required = "Y".equals(result.getString(9));
        value.visible = "Y".equals(result.getString(10)); value.active = "Y".equals(result.getString(11));
        value.inherited = inherited;
        return value;
    }

    /**
     * Template rows (owner 0) get the format's client and NULL customization, customization rows
     * the login client; base 0 stores NULL, organization is always 0, and the current user is both
     * creator and updater.
     */
    private static void insert(Properties ctx, String trx, int id, int format, int owner, int base,
                               Filter value) {
        String sql = "INSERT INTO AD_PrintFormatFilter (AD_PrintFormatFilter_ID,AD_Client_ID,AD_Org_ID,"
                + "AD_PrintFormat_ID,AD_PrintFormatCustomization_ID,Template_AD_PrintFormatFilter_ID,"
                + "AD_Process_Para_ID,Name,Description,FilterType,SeqNo,DefaultValue,IsRequired,IsVisible,"
                + "IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES (?,?,0,?,?,?,?,?,?,?,?,?,?,?,?,"
                + "CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
        try (PreparedStatement statement = DB.prepareStatement(sql, trx)) {
            int index = 1;
            statement.setInt(index++, id);
            statement.setInt(index++, owner == 0 ? formatClient(format, trx) : Env.getAD_Client_ID(ctx));
            statement.setInt(index++, format);
            if (owner == 0) statement.setNull(index++, Types.NUMERIC);
            else statement.setInt(index++, owner);
            if (base == 0) statement.setNull(index++, Types.NUMERIC);
            else statement.setInt(index++, base);
            // name is trimmed here, so a null name throws NullPointerException; save checks it
            // first in validateDraft.
            statement.setInt(index++, value.processParameterId); statement.setString(index++, value.name.trim());
            statement.setString(index++, value.description); statement.setString(index++, value.type.name());
            statement.setInt(index++, value.seqNo); statement.setString(index++, value.defaultValue);
            statement.setString(index++, value.required ? "Y" : "N");
            statement.setString(index++, value.visible ? "Y" : "N");
            statement.setString(index++, value.active ? "Y" : "N");
            statement.setInt(index++, Env.getAD_User_ID(ctx));
            statement.setInt(index++, Env.getAD_User_ID(ctx));
            statement.executeUpdate();
        } catch (SQLException error) {
            throw new AdempiereException("No fue posible crear el filtro", error);
        }
    }

    /**
     * Changes only the editable fields; client, format, customization and template links stay as
     * inserted.
     */
    private static void update(Properties ctx, String trx, int id, Filter value) {
        String sql = "UPDATE AD_PrintFormatFilter SET AD_Process_Para_ID=?,Name=?,Description=?,"
                + "FilterType=?,SeqNo=?,DefaultValue=?,IsRequired=?,IsVisible=?,IsActive=?,"
                + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AD_PrintFormatFilter_ID=?";
        try (PreparedStatement s = DB.prepareStatement(sql, trx)) {
            int n = 1;
            s.setInt(n++, value.processParameterId); s.setString(n++, value.name.trim());
            s.setString(n++, value.description); s.setString(n++, value.type.name());
            s.setInt(n++, value.seqNo); s.setString(n++, value.defaultValue);
            s.setString(n++, value.required ? "Y" : "N"); s.setString(n++, value.visible ? "Y" : "N");
            s.setString(n++, value.active ? "Y" : "N");
            s.setInt(n++, Env.getAD_User_ID(ctx)); s.setInt(n++, id);
            // Any count other than one throws, and inTransaction then rolls the whole save back.
            if (s.executeUpdate() != 1) throw new AdempiereException("No se actualizó el filtro");
        } catch (SQLException error) {
            throw new AdempiereException("No fue posible guardar el filtro", error);
        }
    }

    /**
     * Sets IsActive to N without checking the row count; callers validate the row's scope
     * beforehand.
     */
    private static void deactivate(Properties ctx, String trx, int id) {
        try (PreparedStatement s = DB.prepareStatement("UPDATE AD_PrintFormatFilter SET IsActive='N',"
                + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AD_PrintFormatFilter_ID=?", trx)) {
            s.setInt(1, Env.getAD_User_ID(ctx)); s.setInt(2, id); s.executeUpdate();
        } catch (SQLException error) {
            throw new AdempiereException("No fue posible eliminar el filtro", error);
        }
    }

    /**
     * id and templateId stay 0; remove supplies the link to the source row as the base argument of
     * insert.
     */
    private static Filter inactiveCopy(Filter source) {
        Filter value = new Filter();
        value.processParameterId = source.processParameterId; value.name = source.name;
        value.description = source.description; value.type = source.type; value.seqNo = source.seqNo;
        value.defaultValue = source.defaultValue; value.required = source.required;
        value.visible = source.visible; value.active = false;
        return value;
    }

    /**
     * Uses the customization's template format when it loads for the login client; otherwise the
     * given format.
     */
    private static int templateId(Properties ctx, MPrintFormat format, int owner) {
        if (owner > 0) {
            PrintFormatResolver.Variant variant = PrintFormatResolver.loadVariant(
                    owner, Env.getAD_Client_ID(ctx), null);
            if (variant != null) return variant.templatePrintFormatId;
        }
        return format.get_ID();
    }

    /**
     * Returns the customization to write into: with owner above 0 it must belong to this format,
     * otherwise an editable customization is looked up by format, login client and name, and
     * failing that a new one is created in the same transaction so a later failure also discards
     * it. An existing inactive customization is refused.
     */
    private static int ensureVariant(Properties ctx, MPrintFormat format, int owner, String trxName)
            throws SQLException {
        int template = format.get_ID();
        int clientId = PrintFormatCustomizationService.validateWriteAccess(ctx, template);
        PrintFormatResolver.Variant existing = owner > 0
                ? PrintFormatResolver.loadVariant(owner, clientId, trxName)
                : PrintFormatResolver.findVariantForEditing(template, Env.getAD_Client_ID(ctx),
                format.getName(), trxName);
        if (owner > 0 && (existing == null || existing.templatePrintFormatId != template))
            throw new SecurityException("La personalización no pertenece a este reporte y compañía.");
        if (existing != null) {
            if (!existing.active)
                throw new AdempiereException("Active primero la personalización existente desde el diseñador del reporte.");
            return existing.id;
        }
        return PrintFormatCustomizationService.createVariant(ctx, template, format.getName(),
                format.getDescription(), true, false,
                new ArrayList<>(), trxName);
    }

    private static void validateDraft(Properties ctx, MPrintFormat format, Filter value) {
        // Formats with a Jasper process are rejected; the parameter must be one that
        // processParameters returns for this format, and the sequence must be positive.
        if (format == null || format.getJasperProcess_ID() > 0)
            throw new AdempiereException("Solo los reportes nativos admiten filtros.");
        if (value == null || value.name == null || value.name.trim().length() == 0)
            throw new AdempiereException("El nombre del filtro es obligatorio.");
        if (value.processParameterId <= 0
                || !containsProcessParameterFilter(processParameters(ctx, format), value.processParameterId))
            throw new AdempiereException("Seleccione un parámetro válido del proceso del reporte.");
        if (value.type == null || value.seqNo <= 0)
            throw new AdempiereException("Revise el tipo y la secuencia del filtro.");
    }

    private static boolean containsProcessParameterFilter(List<ProcessParameter> parameters, int id) {
        for (ProcessParameter parameter : parameters) if (parameter.id == id) return true;
        return false;
    }

    /**
     * Returns the client that owns the print format, read within the given transaction.
     */
    private static int formatClient(int id, String trx) {
        return DB.getSQLValue(trx, "SELECT AD_Client_ID FROM AD_PrintFormat WHERE AD_PrintFormat_ID=?", id);
    }

    /**
     * Ids come from a database sequence; values consumed by a rolled-back transaction are not
     * returned to it.
     */
    private static int nextId(String trx) {
        return DB.getSQLValueEx(trx, "SELECT nextval('adempiere.ad_printformatfilter_seq')");
    }

    /**
     * Runs work in a new transaction named from prefix, commits on success and rolls back on any
     * exception; runtime exceptions, including SecurityException, are rethrown unchanged and
     * checked ones wrapped, and the transaction is closed in every case.
     */
    private static <T> T inTransaction(String prefix, Work<T> work) {
        Trx trx = Trx.get(Trx.createTrxName(prefix), true);
        try {
            T result = work.run(trx.getTrxName());
            trx.commit(true);
            return result;
        } catch (Exception error) {
            trx.rollback();
            throw error instanceof RuntimeException ? (RuntimeException) error
                    : new AdempiereException("No fue posible guardar los filtros", error);
        } finally {
            trx.close();
        }
    }
}
