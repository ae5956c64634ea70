/*
 * Decides which print format a report runs with. The candidates are a company's own physical
 * format, a client-0 template, a template owned by FALLBACK_TEMPLATE_CLIENT_ID, a Jasper-backed
 * format, or a company variant from the customization tables composed over its template as an
 * EffectiveMPrintFormat. The resolve methods end in findSystemTemplateId when nothing closer
 * applies. That method may copy the newest tenant format to the fallback client, promote that copy
 * to client 0, or build a new client-0 format from the dictionary's physical columns. Each of
 * those writes runs through runOwnedFormatOperation in its own transaction, serialized per
 * table/view pair by an advisory lock. Selector helpers build Choice lists that map back to
 * formats through resolveChoice and findCurrentChoice.
 */
package org.compiere.print;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.adempiere.core.domains.models.X_AD_PrintFormatItem;
import org.compiere.model.MClient;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Static-only holder: every member is static and the private constructor below blocks
 * instantiation.
 */
public final class PrintFormatResolver {

    /**
     * Passed as a bind value to isCustomizationInstalled, which looks up the IsEkCopy column on
     * this table in the dictionary.
     */
    public static final String CUSTOMIZATION_TABLE = "AD_PrintFormatCustomization";
    /**
     * Passed as a bind value to isCustomizationInstalled, which looks up three item columns on
     * this table in the dictionary.
     */
    public static final String ITEM_CUSTOMIZATION_TABLE = "AD_PrintFormatItemCustomization";
    /**
     * Client whose formats act as shared templates. isAllowedTemplateClient accepts it beside
     * client 0, findCompanyFormat refuses it as a company, and findLatestReusableFormatId never
     * copies from it.
     */
    public static final int FALLBACK_TEMPLATE_CLIENT_ID = 1000062;

    /**
     * Origin of a selector option; sourcePriority orders the list PROTECTED_COMPANY,
     * CUSTOMIZATION, SYSTEM, FALLBACK_TEMPLATE, then JASPER.
     */
    public enum Source {
        SYSTEM,
        FALLBACK_TEMPLATE,
        PROTECTED_COMPANY,
        CUSTOMIZATION,
        JASPER
    }

    /**
     * Immutable selector option. For a CUSTOMIZATION the printFormatId is the variant's template
     * and customizationId is the variant row. For a physical format customizationId is 0, which is
     * how findCurrentChoice tells the two kinds apart.
     */
    public static final class Choice implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Source source;
        private final int printFormatId;
        private final int customizationId;
        private final int tableId;
        private final int reportViewId;
        private final String name;

        /**
         * Package-private, so code outside the package gets choices from listAvailable,
         * listExistingChoices or choiceForPhysical.
         */
        Choice(Source source, int printFormatId, int customizationId, int tableId,
               int reportViewId, String name) {
            this.source = source;
            this.printFormatId = printFormatId;
            this.customizationId = customizationId;
            this.tableId = tableId;
            this.reportViewId = reportViewId;
            this.name = name;
        }

        public Source getSource() { return source; }
        public int getPrintFormatId() { return printFormatId; }
        public int getCustomizationId() { return customizationId; }
        public int getTableId() { return tableId; }
        public int getReportViewId() { return reportViewId; }
        public String getName() { return name; }
        public boolean isCustomization() { return source == Source.CUSTOMIZATION; }

        @Override
        public String toString() { return name; }
    }

    /**
     * Mutable copy of one AD_PrintFormatCustomization row as read by loadVariant. reportViewId is
     * 0 when the column is NULL, and templatePrintFormatId is the physical format the variant
     * overlays.
     */
    public static final class Variant {
        public int id;
        public int clientId;
        public int templatePrintFormatId;
        public int tableId;
        public int reportViewId;
        public String name;
        public String description;
        public boolean active;
        public boolean defaultVariant;
        /**
         * Defaults to true, matching loadVariant, which reads a NULL IsEkCopy as 'Y'.
         */
        public boolean ekCopy = true;
    }

    /**
     * One override row for a template item. A null boxed field means "keep the template value" in
     * apply. templateItemId keys the override map in composeCustomization; a non-null columnId
     * must equal the item's column or the override is skipped. itemActive FALSE drops the item
     * from the composed list.
     */
    public static final class ItemCustomization {
        public int id;
        public int customizationId;
        public int templateItemId;
        public Integer columnId;
        public Boolean itemActive;
        public Boolean printed, orderBy, groupBy, summarized, counted, minimum, maximum, averaged;
        public Boolean relativePosition, nextLine, nextPage, fixedWidth, heightOneLine, filledRectangle;
        public Integer seqNo, xPosition, yPosition, xSpace, ySpace, maxWidth, maxHeight;
        public Integer printColorId, printFontId, belowColumn, lineWidth, arcDiameter, sortNo;
        public Integer headerBackgroundPrintColorId, rangeColor1Id, rangeColor2Id;
        public String fieldAlignmentType, lineAlignmentType, formatPattern, printName, printNameSuffix;
        public String shapeType, barcodeType;
        public Boolean descending;
        public BigDecimal rangeMax1, rangeMin2, rangeMin1, rangeMax2;
    }

    /** One format mutation executed inside a transaction owned by the resolver. */
    interface OwnedFormatOperation {
        /** Returns the resulting value and whether the transaction should be committed. */
        OwnedOperationResult execute(String trxName) throws Exception;
    }

    /**
     * Carries the value runOwnedFormatOperation returns plus whether to commit. A rollback result
     * still hands its value back, but only a committed positive value evicts MPrintFormat's cache.
     */
    static final class OwnedOperationResult {
        final int value;
        final boolean commit;
        private OwnedOperationResult(int value, boolean commit) {
            this.value = value;
            this.commit = commit;
        }
        static OwnedOperationResult commit(int value) {
            return new OwnedOperationResult(value, true);
        }
        static OwnedOperationResult rollback(int value) {
            return new OwnedOperationResult(value, false);
        }
    }

    /**
     * Used only for the warning about an override whose column does not match its template item.
     */
    private static final CLogger LOG = CLogger.getCLogger(PrintFormatResolver.class);

    private PrintFormatResolver() {
    }

    /** Resolves and materializes the format used for data retrieval/rendering. */
    public static MPrintFormat resolveForExecution(Properties ctx, int tableId, int reportViewId,
            int clientId, MPrintFormat requested, String trxName) {
        // A composed format is kept only while its variant still loads as active for this client.
        // An inactive variant, or one owned by another client, yields null rather than falling
        // through to another format.
        if (requested instanceof EffectiveMPrintFormat) {
            Variant variant = loadVariant(
                ((EffectiveMPrintFormat) requested).getAD_PrintFormatCustomization_ID(),
                clientId, trxName);
            return variant != null && variant.active ? requested : null;
        }
        // Jasper formats skip all template and variant substitution.
        if (requested != null && requested.getJasperProcess_ID() > 0) {
            return requested;
        }
        // The requested format's own table and view replace the arguments, so every later lookup
        // uses them even when the format itself is rejected.
        if (requested != null) {
            tableId = requested.getAD_Table_ID();
            reportViewId = requested.getAD_ReportView_ID();
            int formatClientId = requested.getAD_Client_ID();
            // Client-0 templates and the caller's own formats run unchanged when active.
            if (requested.isActive() && formatClientId == 0) {
                return requested;
            }
            if (requested.isActive() && formatClientId == clientId) {
                return requested;
            }
            // A fallback-owned format is never executed directly. It is replaced by the client-0
            // template findSystemTemplateId returns, which may promote that fallback in its own
            // committed transaction; null if none results.
            if (requested.isActive() && formatClientId == FALLBACK_TEMPLATE_CLIENT_ID) {
                int promotedId = findSystemTemplateId(tableId, reportViewId, trxName);
                return promotedId <= 0 ? null : new MPrintFormat(ctx, promotedId, trxName);
            }
        }

        // Reached when nothing was requested, the request is inactive, or it belongs to another
        // company. The company's own active default for the table/view comes first.
        MPrintFormat companyFormat = findCompanyFormat(ctx, tableId, reportViewId, clientId, trxName);
        if (companyFormat != null) {
            return companyFormat;
        }
        // Next comes the company's preferred variant over the client-0 template, then the bare
        // template. findSystemTemplateId runs first and may create or promote records even when a
        // variant then wins. With systemId 0 no variant is looked up and the result is null.
        int systemId = findSystemTemplateId(tableId, reportViewId, trxName);
        Variant variant = findPreferredVariantForTemplate(systemId, clientId, trxName);
        if (variant != null) {
            MPrintFormat customized = composeCustomization(ctx, variant.id, clientId, trxName);
            if (customized != null) {
                return customized;
            }
        }
        return systemId <= 0 ? null : new MPrintFormat(ctx, systemId, trxName);
    }

    public static MPrintFormat resolveRoleFormat(Properties ctx, int processId,
            MPrintFormat current, String trxName) {
        // Returns null unless there is a role, a process and a non-Jasper current format, so
        // callers keep the current format.
        int roleId = Env.getAD_Role_ID(ctx);
        if (processId <= 0 || roleId <= 0 || current == null || current.getJasperProcess_ID() > 0) {
            return null;
        }
        // The role-specific column is checked in the dictionary first, so the query below only
        // runs where AD_Process_Access has it.
        MTable access = MTable.get(ctx, "AD_Process_Access");
        if (access == null || access.getColumn("AJ_PrintFormat_ID") == null) {
            return null;
        }

        int formatId = DB.getSQLValueEx(trxName,
            "SELECT AJ_PrintFormat_ID FROM adempiere.AD_Process_Access"
          + " WHERE AD_Role_ID=? AND AD_Process_ID=? AND IsActive='Y'",
            roleId, processId);
        // A non-positive id means no active assignment for this role and process.
        if (formatId <= 0) {
            return null;
        }
        // The role's format must be active and print the same table as the current one; otherwise
        // the role setting is ignored.
        MPrintFormat format = MPrintFormat.get(ctx, formatId, false);
        if (format == null || !format.isActive()
                || format.getAD_Table_ID() != current.getAD_Table_ID()) {
            return null;
        }
        // The role format goes through the same substitution as any request, for example a
        // fallback-owned format becomes the client-0 template. The checks repeat because the
        // result can be a different record.
        format = resolveForExecution(ctx, current.getAD_Table_ID(),
            format.getAD_ReportView_ID(), Env.getAD_Client_ID(ctx), format, trxName);
        if (format == null || !format.isActive()
                || format.getAD_Table_ID() != current.getAD_Table_ID()) {
            return null;
        }
        // The resolved format inherits the current format's language for both labels and
        // translations.
        format.setLanguage(current.getLanguage());
        format.setTranslationLanguage(current.getLanguage());
        return format;
    }

    /** Resolves a selected option without creating any variant as a side effect. */
    public static MPrintFormat resolveChoice(Properties ctx, Choice choice, int clientId,
            String trxName) {
        // A null selection resolves to null.
        if (choice == null) {
            return null;
        }
        // Variant options compose straight from the variant id; composeCustomization returns null
        // if the variant is inactive or not this client's.
        if (choice.isCustomization()) {
            return composeCustomization(ctx, choice.getCustomizationId(), clientId, trxName);
        }
        // Physical options reload the format by id and follow resolveForExecution, so a
        // FALLBACK_TEMPLATE choice runs as the client-0 template.
        MPrintFormat requested = new MPrintFormat(ctx, choice.getPrintFormatId(), trxName);
        return resolveForExecution(ctx, choice.getTableId(), choice.getReportViewId(),
            clientId, requested, trxName);
    }

    /** Resolves the initial format, preferring the company's variant of a native template. */
    public static MPrintFormat resolveInitialFormat(Properties ctx, int tableId, int reportViewId,
            int clientId, MPrintFormat requested, String trxName) {
        // Resolve normally first; only a plain physical template result can be swapped for a
        // variant below.
        MPrintFormat resolved = resolveForExecution(ctx, tableId, reportViewId, clientId,
            requested, trxName);
        // Composed, Jasper and company-owned results are final; only client-0 or fallback-client
        // templates go on.
        if (resolved == null || resolved instanceof EffectiveMPrintFormat
                || resolved.getJasperProcess_ID() > 0
                || !isAllowedTemplateClient(resolved.getAD_Client_ID())) {
            return resolved;
        }
        Variant variant = findPreferredVariantForTemplate(resolved.get_ID(), clientId, trxName);
        // The variant must match the template's table and report view exactly. For example, a
        // template on view 5 with a variant on view 0 keeps the template.
        if (variant == null || variant.tableId != resolved.getAD_Table_ID()
                || variant.reportViewId != resolved.getAD_ReportView_ID()) {
            return resolved;
        }
        MPrintFormat customized = composeCustomization(ctx, variant.id, clientId, trxName);
        // Composition returns null for an inactive variant, and the plain template is then used;
        // an invalid template throws instead.
        return customized != null ? customized : resolved;
    }

    public static Variant findPreferredVariantForTemplate(int templatePrintFormatId,
                                                          int clientId, String trxName) {
        // Nothing is returned before the customization tables exist, and client 0 never has
        // variants here.
        if (!isCustomizationInstalled() || templatePrintFormatId <= 0 || clientId <= 0) {
            return null;
        }
        // Only the first row counts: the default variant, then the most recently updated, then the
        // lowest id as a stable tie-break.
        String sql = "SELECT AD_PrintFormatCustomization_ID FROM AD_PrintFormatCustomization"
            + " WHERE AD_Client_ID=? AND AD_PrintFormat_ID=? AND IsActive='Y'"
            + " ORDER BY IsDefault DESC,Updated DESC,AD_PrintFormatCustomization_ID";
        int customizationId = DB.getSQLValue(trxName, sql, clientId, templatePrintFormatId);
        // The chosen id is reloaded as a full Variant under the same client filter.
        return customizationId > 0 ? loadVariant(customizationId, clientId, trxName) : null;
    }

    /** Finds one company variant for editing without reactivating a disabled version implicitly. */
    public static Variant findVariantForEditing(int templatePrintFormatId, int clientId,
            String visibleName, String trxName) {
        if (!isCustomizationInstalled() || templatePrintFormatId <= 0 || clientId <= 0) {
            return null;
        }
        // Unlike the preferred lookup, inactive rows are included but sort after active ones. An
        // inactive variant is returned only when no active one exists, and it is returned as
        // stored, not reactivated.
        String sql = "SELECT AD_PrintFormatCustomization_ID FROM AD_PrintFormatCustomization"
            + " WHERE AD_Client_ID=? AND AD_PrintFormat_ID=?"
            + " ORDER BY IsActive DESC,IsDefault DESC,Updated DESC,AD_PrintFormatCustomization_ID";
        int customizationId = DB.getSQLValue(trxName, sql, clientId, templatePrintFormatId);
        return customizationId > 0 ? loadVariant(customizationId, clientId, trxName) : null;
    }

    public static MPrintFormat composeForEditing(Properties ctx, int customizationId,
            int clientId, String trxName) {
        // activeRequired false lets a disabled variant still be composed so it can be edited.
        return composeCustomization(ctx, customizationId, clientId, trxName, false);
    }

    public static List<Choice> listAvailable(Properties ctx, int tableId, int reportViewId,
            int clientId, String trxName) {
        // Promoting mode: may call findSystemTemplateId and so create or promote templates while
        // listing.
        return listAvailable(ctx, tableId, reportViewId, clientId, trxName, true);
    }

    /** Lists options for a selector without reserving or creating a fallback template. */
    public static List<Choice> listExistingChoices(Properties ctx, int tableId, int reportViewId,
            int clientId, String trxName) {
        // Non-promoting mode never calls findSystemTemplateId, so listing performs no writes.
        return listAvailable(ctx, tableId, reportViewId, clientId, trxName, false);
    }

    private static List<Choice> listAvailable(Properties ctx, int tableId, int reportViewId,
                                              int clientId, String trxName,
                                              boolean promoteTemplates) {
        List<Choice> choices = new ArrayList<Choice>();
        // When promoting and no template exists after findSystemTemplateId, fallback-client
        // formats join the query. Otherwise the third bind is 0, repeating client 0, and fallback
        // rows are excluded.
        int fallbackClientId = promoteTemplates
            && findSystemTemplateId(tableId, reportViewId, trxName) <= 0
            ? FALLBACK_TEMPLATE_CLIENT_ID
            : 0;

        // IN (0,?,?) covers client 0, the caller, and either the fallback client or client 0
        // again.
        String baseSql = "SELECT AD_PrintFormat_ID,Name,AD_Client_ID,COALESCE(AD_ReportView_ID,0),"
            + "COALESCE(JasperProcess_ID,0) FROM AD_PrintFormat WHERE AD_Table_ID=? AND IsActive='Y'"
            + " AND AD_Client_ID IN (0,?,?)";
        // Role access filtering is added before ORDER BY; that SQL order survives within each
        // source group because the final sort is stable.
        String sql = MRole.getDefault().addAccessSQL(baseSql, "AD_PrintFormat",
            false, false) + " ORDER BY IsDefault DESC,Updated DESC,Name,AD_PrintFormat_ID";
        try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
            statement.setInt(1, tableId);
            statement.setInt(2, clientId);
            statement.setInt(3, fallbackClientId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    int physicalClientId = result.getInt(3);
                    boolean jasper = result.getInt(5) > 0;
                    // Jasper formats owned by the fallback client are left out when they are
                    // listed for another company.
                    if (promoteTemplates && jasper && fallbackClientId != 0
                            && physicalClientId == fallbackClientId
                            && fallbackClientId != clientId) {
                        continue;
                    }
                    // Jasper wins over ownership; client 0 is SYSTEM; fallback-owned rows are
                    // FALLBACK_TEMPLATE unless the caller is that client; everything else is the
                    // caller's own PROTECTED_COMPANY format.
                    Source source = jasper ? Source.JASPER
                        : physicalClientId == 0 ? Source.SYSTEM
                        : physicalClientId == fallbackClientId && fallbackClientId != clientId
                            ? Source.FALLBACK_TEMPLATE : Source.PROTECTED_COMPANY;
                    // Only SYSTEM options get the "Sys - " prefix.
                    String displayName = source == Source.SYSTEM
                        ? "Sys - " + result.getString(2) : result.getString(2);
                    // customizationId 0 marks the option as physical for findCurrentChoice and
                    // resolveChoice.
                    choices.add(new Choice(source, result.getInt(1), 0, tableId,
                        result.getInt(4), displayName));
                }
            }
        } catch (SQLException e) {
            // SQL failures surface as an unchecked IllegalStateException carrying the original
            // cause.
            throw new IllegalStateException("No fue posible listar los formatos de impresión", e);
        }

        // Variants are listed only when the customization tables are installed.
        if (isCustomizationInstalled()) {
            // A reportViewId of 0 accepts variants of any view. Otherwise variants with no view or
            // the same view are accepted; with view 7, rows with 0 or 7 qualify.
            String variantSql = "SELECT AD_PrintFormatCustomization_ID,AD_PrintFormat_ID,"
                + "COALESCE(AD_ReportView_ID,0),Name FROM AD_PrintFormatCustomization"
                + " WHERE AD_Client_ID=? AND AD_Table_ID=? AND IsActive='Y'"
                + " AND (?=0 OR COALESCE(AD_ReportView_ID,0) IN (0,?))"
                + " ORDER BY IsDefault DESC,Updated DESC,AD_PrintFormatCustomization_ID";
            try (PreparedStatement statement = DB.prepareStatement(variantSql, trxName)) {
                statement.setInt(1, clientId);
                statement.setInt(2, tableId);
                statement.setInt(3, reportViewId);
                statement.setInt(4, reportViewId);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        // The option points at the variant's template format and carries the
                        // variant id as its customization id.
                        choices.add(new Choice(Source.CUSTOMIZATION, result.getInt(2),
                            result.getInt(1), tableId, result.getInt(3),
                            displayCompanyVariantName(ctx, result.getString(4))));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("No fue posible listar las variantes de impresión", e);
            }
        }

        // Collections.sort is stable, so the SQL order within each source group stays as queried.
        Collections.sort(choices, Comparator.comparingInt(choice -> sourcePriority(choice.getSource())));
        return choices;
    }

    /** Keeps tenant-owned formats ahead of native defaults in the selector. */
    private static int sourcePriority(Source source) {
        // Lower numbers sort first: company formats, then variants, then native and fallback
        // templates; JASPER and anything else get 4.
        if (source == Source.PROTECTED_COMPANY) {
            return 0;
        }
        if (source == Source.CUSTOMIZATION) {
            return 1;
        }
        if (source == Source.SYSTEM) {
            return 2;
        }
        if (source == Source.FALLBACK_TEMPLATE) {
            return 3;
        }
        return 4;
    }

    /** Prefixes only the visual name of tenant variants with a compact company label. */
    private static String displayCompanyVariantName(Properties ctx, String name) {
        // The prefix comes from the context's client, not from any clientId argument.
        String companyName = MClient.get(ctx).getName();
        String normalized = companyName == null ? "" : companyName.trim();
        // At most three characters of the trimmed name are kept; a client named "Blue River" turns
        // variant "Ventas" into "Blu - Ventas".
        String prefix = normalized.length() <= 3 ? normalized : normalized.substring(0, 3);
        // An empty or missing client name leaves the variant name unprefixed.
        return prefix.length() == 0 ? name : prefix + " - " + name;
    }

    public static Choice findCurrentChoice(List<Choice> choices, MPrintFormat format) {
        if (format == null || choices == null) {
            return null;
        }
        // A composed format is identified by its variant id, and a physical one by the value 0.
        int customizationId = format instanceof EffectiveMPrintFormat
            ? ((EffectiveMPrintFormat) format).getAD_PrintFormatCustomization_ID() : 0;
        for (Choice choice : choices) {
            // The first matching option wins: variants match on customization id, physical formats
            // on print format id among options without a customization. Null when nothing matches.
            if (customizationId > 0 && choice.getCustomizationId() == customizationId) {
                return choice;
            }
            if (customizationId == 0 && choice.getCustomizationId() == 0
                    && choice.getPrintFormatId() == format.getAD_PrintFormat_ID()) {
                return choice;
            }
        }
        return null;
    }

    /** Creates the in-memory option for a physical native or tenant format. */
    public static Choice choiceForPhysical(MPrintFormat format) {
        // Only saved, non-Jasper physical formats are accepted; anything else throws
        // IllegalArgumentException.
        if (format == null || format.get_ID() <= 0 || format.getJasperProcess_ID() > 0) {
            throw new IllegalArgumentException("El formato físico nativo es obligatorio");
        }
        // Without a caller client, a fallback-owned format is always FALLBACK_TEMPLATE here.
        // listAvailable instead marks it PROTECTED_COMPANY when the caller is that client.
        Source source = format.getAD_Client_ID() == 0 ? Source.SYSTEM
            : format.getAD_Client_ID() == FALLBACK_TEMPLATE_CLIENT_ID
                ? Source.FALLBACK_TEMPLATE
                : Source.PROTECTED_COMPANY;
        String displayName = source == Source.SYSTEM
            ? "Sys - " + format.getName() : format.getName();
        return new Choice(source, format.getAD_PrintFormat_ID(), 0,
            format.getAD_Table_ID(), format.getAD_ReportView_ID(), displayName);
    }

    public static Variant loadVariant(int customizationId, int clientId, String trxName) {
        // Null before the customization tables exist or for non-positive ids.
        if (!isCustomizationInstalled() || customizationId <= 0 || clientId <= 0) {
            return null;
        }
        // Filtering by AD_Client_ID makes a variant id from another client load as null.
        String sql =
            "SELECT AD_PrintFormatCustomization_ID,AD_Client_ID,AD_PrintFormat_ID,AD_Table_ID,"
          + "COALESCE(AD_ReportView_ID,0),Name,Description,IsActive,IsDefault,COALESCE(IsEkCopy,'Y')"
          + " FROM AD_PrintFormatCustomization"
          + " WHERE AD_PrintFormatCustomization_ID=? AND AD_Client_ID=?";
        try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
            statement.setInt(1, customizationId);
            statement.setInt(2, clientId);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return null;
                }
                Variant variant = new Variant();
                variant.id = result.getInt(1);
                variant.clientId = result.getInt(2);
                variant.templatePrintFormatId = result.getInt(3);
                variant.tableId = result.getInt(4);
                variant.reportViewId = result.getInt(5);
                variant.name = result.getString(6);
                variant.description = result.getString(7);
                // Flags are true only for 'Y'; a NULL IsEkCopy is read as 'Y' by the COALESCE
                // above.
                variant.active = "Y".equals(result.getString(8));
                variant.defaultVariant = "Y".equals(result.getString(9));
                variant.ekCopy = "Y".equals(result.getString(10));
                return variant;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible cargar la variante de impresión", e);
        }
    }

    public static List<ItemCustomization> loadItemCustomizations(int customizationId, int clientId,
            String trxName) {
        // This method does not check isCustomizationInstalled itself. Within this class it is
        // reached from composeCustomization after loadVariant has already succeeded.
        List<ItemCustomization> values = new ArrayList<ItemCustomization>();
        // Only this client's active override rows are read. The column order here fixes the
        // indexes used below, so both must change together.
        String sql = "SELECT AD_PFItemCustomization_ID,AD_PrintFormatCustomization_ID,"
          + "AD_PrintFormatItem_ID,AD_Column_ID,ItemIsActive,IsPrinted,SeqNo,IsRelativePosition,"
          + "IsNextLine,IsNextPage,XPosition,YPosition,XSpace,YSpace,MaxWidth,MaxHeight,"
          + "IsFixedWidth,IsHeightOneLine,FieldAlignmentType,LineAlignmentType,AD_PrintColor_ID,"
          + "AD_PrintFont_ID,FormatPattern,PrintName,PrintNameSuffix,BelowColumn,LineWidth,"
          + "ArcDiameter,ShapeType,IsFilledRectangle,BarcodeType,IsOrderBy,SortNo,IsDesc,"
          + "IsGroupBy,IsSummarized,IsCounted,IsMinCalc,IsMaxCalc,IsAveraged,"
          + "AJ_HeaderBG_PrintColor_ID,AJ_RangeColor1_ID,AJ_RangeColor2_ID,AJ_RangeMax1,"
          + "AJ_RangeMin2,AJ_RangeMin1,AJ_RangeMax2"
          + " FROM AD_PrintFormatItemCustomization"
          + " WHERE AD_PrintFormatCustomization_ID=? AND AD_Client_ID=? AND IsActive='Y'"
          + " ORDER BY AD_PrintFormatItem_ID";
        try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
            statement.setInt(1, customizationId);
            statement.setInt(2, clientId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    ItemCustomization value = new ItemCustomization();
                    value.id = result.getInt(1);
                    value.customizationId = result.getInt(2);
                    value.templateItemId = result.getInt(3);
                    // The nullable readers keep SQL NULL apart from 0 or false, which is what lets
                    // apply leave unset values alone.
                    value.columnId = nullableInt(result, 4);
                    value.itemActive = nullableBoolean(result, 5);
                    value.printed = nullableBoolean(result, 6);
                    value.seqNo = nullableInt(result, 7);
                    value.relativePosition = nullableBoolean(result, 8);
                    value.nextLine = nullableBoolean(result, 9);
                    value.nextPage = nullableBoolean(result, 10);
                    value.xPosition = nullableInt(result, 11);
                    value.yPosition = nullableInt(result, 12);
                    value.xSpace = nullableInt(result, 13);
                    value.ySpace = nullableInt(result, 14);
                    value.maxWidth = nullableInt(result, 15);
                    value.maxHeight = nullableInt(result, 16);
                    value.fixedWidth = nullableBoolean(result, 17);
                    value.heightOneLine = nullableBoolean(result, 18);
                    value.fieldAlignmentType = result.getString(19);
                    value.lineAlignmentType = result.getString(20);
                    value.printColorId = nullableInt(result, 21);
                    value.printFontId = nullableInt(result, 22);
                    value.formatPattern = result.getString(23);
                    value.printName = result.getString(24);
                    value.printNameSuffix = result.getString(25);
                    value.belowColumn = nullableInt(result, 26);
                    value.lineWidth = nullableInt(result, 27);
                    value.arcDiameter = nullableInt(result, 28);
                    value.shapeType = result.getString(29);
                    value.filledRectangle = nullableBoolean(result, 30);
                    value.barcodeType = result.getString(31);
                    value.orderBy = nullableBoolean(result, 32);
                    value.sortNo = nullableInt(result, 33);
                    value.descending = nullableBoolean(result, 34);
                    value.groupBy = nullableBoolean(result, 35);
                    value.summarized = nullableBoolean(result, 36);
                    value.counted = nullableBoolean(result, 37);
                    value.minimum = nullableBoolean(result, 38);
                    value.maximum = nullableBoolean(result, 39);
                    value.averaged = nullableBoolean(result, 40);
                    value.headerBackgroundPrintColorId = nullableInt(result, 41);
                    value.rangeColor1Id = nullableInt(result, 42);
                    value.rangeColor2Id = nullableInt(result, 43);
                    value.rangeMax1 = nullableDecimal(result, 44);
                    value.rangeMin2 = nullableDecimal(result, 45);
                    value.rangeMin1 = nullableDecimal(result, 46);
                    value.rangeMax2 = nullableDecimal(result, 47);
                    values.add(value);
                }
            }
        } catch (SQLException e) {
            // Any SQL failure aborts the whole load; no partial list is returned.
            throw new IllegalStateException("No fue posible cargar los overrides del reporte", e);
        }
        return values;
    }

    public static int findSystemTemplateId(int tableId, int requestedReportViewId, String trxName) {
        // Steps, in order: an existing client-0 template; an existing fallback template; a
        // fallback seeded from the newest tenant format; a client-0 template built from the
        // dictionary; finally promotion of the fallback to client 0. Lookups use trxName, but
        // every creation commits in its own transaction.
        int id = findTemplateIdForClient(tableId, requestedReportViewId, 0, trxName);
        if (id > 0) {
            return id;
        }
        int fallbackId = findTemplateIdForClient(tableId, requestedReportViewId,
            FALLBACK_TEMPLATE_CLIENT_ID, trxName);
        if (fallbackId <= 0) {
            // Seeding returns 0 when a client-0 template appeared under the lock, or when there is
            // nothing to copy; the re-check below tells the two cases apart.
            fallbackId = createFallbackFromLatestFormat(tableId, requestedReportViewId);
            int promotedByAnotherRequest = findTemplateIdForClient(tableId,
                requestedReportViewId, 0, trxName);
            if (promotedByAnotherRequest > 0) {
                return promotedByAnotherRequest;
            }
            // Neither a template nor any tenant format exists, so one is built from the table's
            // columns; that may still return 0.
            if (fallbackId <= 0) {
                // No reusable format exists; build one from the dictionary.
                return createSystemTemplateFromDictionary(tableId, requestedReportViewId);
            }
        }
        // Promotion returns the existing client-0 id if another request got there first. For
        // example, fallback 55 with no client-0 format is copied to client 0, and the copy's id is
        // returned.
        return fallbackId <= 0 ? 0
            : promoteFallbackToSystem(fallbackId, tableId, requestedReportViewId);
    }

    /** Duplicates a report into a company, repairing only exact primary key collisions. */
    static int runCompanyDuplicate(int clientId, OwnedFormatOperation operation) {
        // A positive company is required before any transaction is opened.
        if (clientId <= 0) {
            throw new IllegalArgumentException(
                "Se requiere una compañía para duplicar el reporte.");
        }
        // exactCollision true: failures are classified by collidedPrimaryKey and repaired with
        // repairDuplicate instead of the client-scoped recovery.
        return runOwnedFormatOperation("PFDuplicate", clientId,
            "la duplicación del reporte", operation, true);
    }

    static int runOwnedFormatOperation(String transactionPrefix, int targetClientId,
            String failureMessage, OwnedFormatOperation operation) {
        // Default mode uses client-scoped sequence recovery and allows at most one repair and
        // retry.
        return runOwnedFormatOperation(transactionPrefix, targetClientId, failureMessage,
            operation, false);
    }

    private static int runOwnedFormatOperation(String transactionPrefix, int targetClientId,
            String failureMessage, OwnedFormatOperation operation, boolean exactCollision) {
        // firstFailure is attached to whatever is finally thrown; attempted ensures each sequence
        // target is repaired at most once.
        RuntimeException firstFailure = null;
        PrintFormatSequenceRecovery.Target repairTarget = null;
        EnumSet<PrintFormatSequenceRecovery.Target> attempted = EnumSet.noneOf(
            PrintFormatSequenceRecovery.Target.class);
        while (true) {
            // A repair runs only after a recoverable failure has set firstFailure, so that value
            // is never null when it is attached here.
            if (repairTarget != null) {
                try {
                    if (exactCollision) {
                        PrintFormatSequenceRecovery.repairDuplicate(repairTarget);
                    } else {
                        PrintFormatSequenceRecovery.repair(repairTarget, targetClientId);
                    }
                } catch (RuntimeException repairFailure) {
                    repairFailure.addSuppressed(firstFailure);
                    throw repairFailure;
                }
            }
            // Drains any earlier logged exception so the retrieveException in the catch reflects
            // this attempt only.
            CLogger.retrieveException();
            // Each attempt gets a fresh named transaction, so a retry never reuses a rolled-back
            // one.
            String trxName = Trx.createTrxName(transactionPrefix);
            Trx trx = Trx.get(trxName, true);
            try {
                OwnedOperationResult result = operation.execute(trxName);
                // The operation may decline to commit, for example when no items were created; its
                // value is still returned.
                if (!result.commit) {
                    trx.rollback();
                    return result.value;
                }
                // A failed commit throws inside the try, so it is rolled back and classified like
                // any other failure.
                if (!trx.commit(true)) {
                    throw new IllegalStateException("No se confirmó " + failureMessage);
                }
                // Evicts the committed format from MPrintFormat's cache so later reads load the
                // new state.
                if (result.value > 0) {
                    MPrintFormat.deleteFromCache(result.value);
                }
                return result.value;
            } catch (Exception exception) {
                Exception jdbcFailure = CLogger.retrieveException();
                boolean rolledBack = trx.rollback();
                RuntimeException failure = exception instanceof RuntimeException
                    ? (RuntimeException) exception
                    : new IllegalStateException(failureMessage, exception);
                // The logged JDBC exception is used as the cause only when its message equals the
                // thrown one, meaning both describe the same error.
                Throwable cause = jdbcFailureMatches(exception, jdbcFailure)
                    ? jdbcFailure : exception;
                PrintFormatSequenceRecovery.Target collision = exactCollision
                    ? PrintFormatSequenceRecovery.collidedPrimaryKey(cause)
                    : PrintFormatSequenceRecovery.recoverableTarget(cause, targetClientId);
                // A collision whose rollback was not confirmed records that fact on the failure,
                // because it will not be retried.
                if (!rolledBack && collision != null) {
                    failure.addSuppressed(new IllegalStateException(
                        "No se confirmó la reversión del intento de crear el formato."));
                }
                // The operation gives up when rollback failed, or when default mode has already
                // retried once. It also gives up when the failure is not a known sequence target,
                // when that target was already repaired, or when the database is not in native
                // PostgreSQL mode.
                if (!rolledBack || (!exactCollision && firstFailure != null)
                        || collision == null
                        || !attempted.add(collision)
                        || !PrintFormatSequenceRecovery.isNativePostgreSqlMode()) {
                    if (firstFailure != null && firstFailure != failure) {
                        failure.addSuppressed(firstFailure);
                    }
                    throw failure;
                }
                // Repair the collided sequence and retry the operation once per target.
                if (firstFailure == null) {
                    // Only the first failure is kept; a repeat failure gets it attached as
                    // suppressed when the loop finally throws.
                    firstFailure = failure;
                }
                repairTarget = collision;
            } finally {
                // Runs on every path, including the early returns, so each attempt's transaction
                // is closed before the next one opens.
                trx.close();
            }
        }
    }

    /**
     * Checks whether the JDBC exception logged during the operation carries
     * the same message as the operation failure.
     */
    static boolean jdbcFailureMatches(Throwable operationFailure, Exception jdbcFailure) {
        // Any missing exception or message counts as no match.
        if (operationFailure == null || jdbcFailure == null
                || operationFailure.getMessage() == null
                || jdbcFailure.getLocalizedMessage() == null) {
            return false;
        }
        String operationMessage = operationFailure.getMessage();
        String jdbcMessage = jdbcFailure.getLocalizedMessage();
        // Empty messages never match, so an unrelated logged exception with an equally empty text
        // is not taken as the cause.
        return !operationMessage.isEmpty() && operationMessage.equals(jdbcMessage);
    }

    private static int createSystemTemplateFromDictionary(int tableId, int requestedReportViewId) {
        // Only plain table reports are built; a requested report view yields 0 so the caller gets
        // no format.
        if (tableId <= 0 || requestedReportViewId != 0) {
            return 0;
        }
        // Uses the es_CL table name when it is not empty. The table must be active, not a view,
        // and present as an ordinary or partitioned table in the adempiere schema; this read runs
        // outside any transaction.
        String name = DB.getSQLValueStringEx(null,
            "SELECT COALESCE(NULLIF(tr.Name,''),t.Name) FROM adempiere.AD_Table t"
          + " LEFT JOIN adempiere.AD_Table_Trl tr ON tr.AD_Table_ID=t.AD_Table_ID"
          + " AND tr.AD_Language='es_CL' WHERE t.AD_Table_ID=? AND t.IsActive='Y'"
          + " AND t.IsView='N' AND EXISTS (SELECT 1 FROM pg_class p"
          + " JOIN pg_namespace n ON n.oid=p.relnamespace WHERE n.nspname='adempiere'"
          + " AND p.relname=lower(t.TableName) AND p.relkind IN ('r','p'))", tableId);
        // No qualifying table means nothing can be built.
        if (name == null) {
            return 0;
        }
        // The report permission is checked before any write and throws instead of returning 0.
        if (!MRole.getDefault().isCanReport(tableId)) {
            throw new SecurityException(
                "No tiene permiso para generar el informe de esta tabla.");
        }
        // Target client 0 tells sequence recovery which client's records are being created.
        return runOwnedFormatOperation("PFSystemCreate", 0,
            "la creación del formato System", creationTrxName -> {
            // Lock first, then re-check, so concurrent requests for the same table end up sharing
            // one client-0 format.
            lockPromotion(creationTrxName, tableId, requestedReportViewId);
            int existing = findTemplateIdForClient(tableId, requestedReportViewId, 0,
                creationTrxName);
            if (existing > 0) {
                return OwnedOperationResult.commit(existing);
            }
            // A copy of the context with client and org 0 makes the new record belong to client 0
            // without changing the caller's context.
            Properties systemCtx = new Properties();
            systemCtx.putAll(Env.getCtx());
            Env.setContext(systemCtx, "#AD_Client_ID", 0);
            Env.setContext(systemCtx, "#AD_Org_ID", 0);
            MPrintFormat created = new MPrintFormat(systemCtx, 0, creationTrxName);
            created.setAD_Table_ID(tableId);
            created.setName(name);
            // Takes client 0's default color, font and paper, each the lowest-id default; a
            // missing default reads as 0 through getInt.
            try (PreparedStatement statement = DB.prepareStatement(
                "SELECT (SELECT AD_PrintColor_ID FROM adempiere.AD_PrintColor"
                    + " WHERE AD_Client_ID=0 AND IsDefault='Y' ORDER BY AD_PrintColor_ID LIMIT 1),"
              + "(SELECT AD_PrintFont_ID FROM adempiere.AD_PrintFont"
                    + " WHERE AD_Client_ID=0 AND IsDefault='Y' ORDER BY AD_PrintFont_ID LIMIT 1),"
              + "(SELECT AD_PrintPaper_ID FROM adempiere.AD_PrintPaper"
                    + " WHERE AD_Client_ID=0 AND IsDefault='Y'"
                    + " ORDER BY AD_PrintPaper_ID LIMIT 1)", creationTrxName);
                 ResultSet defaults = statement.executeQuery()) {
                defaults.next();
                created.setAD_PrintColor_ID(defaults.getInt(1));
                created.setAD_PrintFont_ID(defaults.getInt(2));
                created.setAD_PrintPaper_ID(defaults.getInt(3));
            }
            // The new format becomes the table's default, and IsEkCopy false makes it a plain
            // template.
            created.setIsDefault(true);
            created.set_ValueOfColumn("IsEkCopy", Boolean.FALSE);
            created.saveEx();
            // A table with no printable columns rolls back, so no empty format is left behind and
            // the result is 0.
            if (createPhysicalTableItems(created) == 0) {
                return OwnedOperationResult.rollback(0);
            }
            int createdId = created.get_ID();
            return OwnedOperationResult.commit(createdId);
        });
    }

    /** Creates the report fields directly from the physical PostgreSQL columns. */
    private static int createPhysicalTableItems(MPrintFormat format) throws SQLException {
        // Columns kept: active, not a key, not named uuid, not virtual (empty ColumnSQL), not
        // encrypted, not in the physical primary key, and not behind an encrypted or obscured
        // field. They must exist in the physical table, and their print name falls back from the
        // es_CL column label to the es_CL element print name, then to the column's Name.
        String sql = "SELECT c.AD_Column_ID,c.Name,"
            + "COALESCE(NULLIF(tr.Name,''),NULLIF(et.PrintName,''),c.Name,c.ColumnName)"
            + " FROM adempiere.AD_Column c"
            + " JOIN adempiere.AD_Table t ON t.AD_Table_ID=c.AD_Table_ID"
            + " JOIN pg_namespace n ON n.nspname='adempiere'"
            + " JOIN pg_class p ON p.relnamespace=n.oid AND p.relname=lower(t.TableName)"
            + " AND p.relkind IN ('r','p')"
            + " JOIN pg_attribute a ON a.attrelid=p.oid AND a.attname=lower(c.ColumnName)"
            + " AND a.attnum>0 AND NOT a.attisdropped"
            + " LEFT JOIN adempiere.AD_Column_Trl tr ON tr.AD_Column_ID=c.AD_Column_ID"
            + " AND tr.AD_Language='es_CL'"
            + " LEFT JOIN adempiere.AD_Element_Trl et ON et.AD_Element_ID=c.AD_Element_ID"
            + " AND et.AD_Language='es_CL'"
            + " WHERE c.AD_Table_ID=? AND c.IsActive='Y' AND c.IsKey='N'"
            + " AND lower(c.ColumnName)<>'uuid' AND COALESCE(c.ColumnSQL,'')=''"
            + " AND c.IsEncrypted='N'"
            + " AND NOT EXISTS (SELECT 1 FROM pg_index k WHERE k.indrelid=p.oid"
            + " AND k.indisprimary AND a.attnum=ANY(k.indkey))"
            + " AND NOT EXISTS (SELECT 1 FROM adempiere.AD_Field f"
            + " WHERE f.AD_Column_ID=c.AD_Column_ID"
            + " AND (f.IsEncrypted='Y' OR f.ObscureType IS NOT NULL))"
            + " ORDER BY a.attnum,c.AD_Column_ID";
        int count = 0;
        // Items are saved in the format's own transaction so they commit or roll back with it.
        try (PreparedStatement statement = DB.prepareStatement(sql, format.get_TrxName())) {
            statement.setInt(1, format.getAD_Table_ID());
            try (ResultSet columns = statement.executeQuery()) {
                while (columns.next()) {
                    MPrintFormatItem item = new MPrintFormatItem(format.getCtx(), 0,
                        format.get_TrxName());
                    item.setAD_Org_ID(format.getAD_Org_ID());
                    item.setAD_PrintFormat_ID(format.get_ID());
                    item.setAD_Column_ID(columns.getInt(1));
                    item.setName(columns.getString(2));
                    item.setPrintName(columns.getString(3));
                    // Every item is created as a field type "F" and printed.
                    item.setPrintFormatType("F");
                    item.setIsPrinted(true);
                    // SeqNo follows physical column order starting at 1, which is also the order
                    // composeCustomization sorts by.
                    count++;
                    item.setSeqNo(count);
                    item.saveEx();
                    // Upserts the item's es_CL label, overwriting an existing row for the same
                    // item and language instead of failing.
                    int translated = DB.executeUpdateEx(
                        "INSERT INTO adempiere.AD_PrintFormatItem_Trl"
                      + " (AD_PrintFormatItem_ID,AD_Language,AD_Client_ID,AD_Org_ID,"
                      + "IsActive,Created,CreatedBy,Updated,UpdatedBy,PrintName,IsTranslated,UUID)"
                      + " VALUES (?,'es_CL',0,0,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,"
                      + "?,?,'Y',?) ON CONFLICT (AD_PrintFormatItem_ID,AD_Language)"
                      + " DO UPDATE SET PrintName=EXCLUDED.PrintName,IsTranslated='Y',"
                      + "Updated=EXCLUDED.Updated,UpdatedBy=EXCLUDED.UpdatedBy",
                        new Object[] { item.get_ID(), Env.getAD_User_ID(format.getCtx()),
                            Env.getAD_User_ID(format.getCtx()),
                            columns.getString(3), UUID.randomUUID().toString() },
                        format.get_TrxName());
                    // Exactly one affected row is expected; anything else aborts the whole
                    // creation.
                    if (translated != 1) {
                        throw new IllegalStateException("No se guardó la etiqueta es_CL del informe.");
                    }
                }
            }
        }
        return count;
    }

    private static int createFallbackFromLatestFormat(int tableId, int reportViewId) {
        // Runs as the fallback client, so sequence recovery targets that client's records.
        return runOwnedFormatOperation("PFFallbackSeed", FALLBACK_TEMPLATE_CLIENT_ID,
            "la creación del formato fallback", seedTrxName -> {
            // Same lock key as promotion and dictionary creation for this table/view pair.
            lockPromotion(seedTrxName, tableId, reportViewId);
            int existingSystem = findTemplateIdForClient(tableId, reportViewId, 0,
                seedTrxName);
            // Returns 0 once a client-0 template exists; findSystemTemplateId then re-reads client
            // 0 and uses it.
            if (existingSystem > 0) {
                return OwnedOperationResult.commit(0);
            }
            int existingFallback = findTemplateIdForClient(tableId, reportViewId,
                FALLBACK_TEMPLATE_CLIENT_ID, seedTrxName);
            // An existing fallback is reused rather than copied again.
            if (existingFallback > 0) {
                return OwnedOperationResult.commit(existingFallback);
            }
            int sourceId = findLatestReusableFormatId(tableId, reportViewId, seedTrxName);
            if (sourceId <= 0) {
                // Nothing to copy yields 0, which sends findSystemTemplateId to the dictionary
                // build.
                return OwnedOperationResult.commit(0);
            }
            MPrintFormat source = new MPrintFormat(Env.getCtx(), sourceId, seedTrxName);
            // The copy keeps the source's name, description and default flag but is marked
            // IsEkCopy false.
            MPrintFormat fallback = PrintFormatCustomizationService.copyToClient(Env.getCtx(),
                sourceId, FALLBACK_TEMPLATE_CLIENT_ID, seedTrxName);
            fallback.setName(source.getName());
            fallback.setDescription(source.getDescription());
            fallback.setIsDefault(source.isDefault());
            fallback.set_ValueOfColumn("IsEkCopy", Boolean.FALSE);
            fallback.saveEx();
            int fallbackId = fallback.get_ID();
            return OwnedOperationResult.commit(fallbackId);
        });
    }

    private static int findLatestReusableFormatId(int tableId, int reportViewId, String trxName) {
        // With a report view, formats on that view are preferred. Client-0, fallback-owned, Jasper
        // and inactive formats are excluded, and the newest update wins, with the higher id
        // breaking ties.
        if (reportViewId > 0) {
            String viewSql = "SELECT AD_PrintFormat_ID FROM AD_PrintFormat"
                + " WHERE AD_ReportView_ID=? AND IsActive='Y'"
                + " AND COALESCE(JasperProcess_ID,0)=0 AND AD_Client_ID NOT IN (0,?)"
                + " ORDER BY Updated DESC,AD_PrintFormat_ID DESC";
            int viewId = DB.getSQLValue(trxName, viewSql, reportViewId,
                FALLBACK_TEMPLATE_CLIENT_ID);
            if (viewId > 0) {
                return viewId;
            }
        }
        // Otherwise the newest reusable tenant format on the table is used.
        String sql = "SELECT AD_PrintFormat_ID FROM AD_PrintFormat WHERE AD_Table_ID=?"
            + " AND IsActive='Y' AND COALESCE(JasperProcess_ID,0)=0 AND AD_Client_ID NOT IN (0,?)"
            + " ORDER BY Updated DESC,AD_PrintFormat_ID DESC";
        return DB.getSQLValue(trxName, sql, tableId, FALLBACK_TEMPLATE_CLIENT_ID);
    }

    private static int promoteFallbackToSystem(int fallbackId, int tableId, int reportViewId) {
        // Runs as client 0, so sequence recovery targets client-0 records.
        return runOwnedFormatOperation("PFSystemPromotion", 0,
            "la promoción del template fallback a System", promotionTrxName -> {
            // Under the lock an existing client-0 template wins, so a race never produces two
            // promoted copies.
            lockPromotion(promotionTrxName, tableId, reportViewId);
            int existing = findTemplateIdForClient(tableId, reportViewId, 0, promotionTrxName);
            if (existing > 0) {
                return OwnedOperationResult.commit(existing);
            }
            MPrintFormat fallback = new MPrintFormat(Env.getCtx(), fallbackId, promotionTrxName);
            // The fallback is re-read inside the lock. If it is no longer an active native
            // fallback template, the throw rolls the promotion back.
            if (fallback.get_ID() <= 0
                    || fallback.getAD_Client_ID() != FALLBACK_TEMPLATE_CLIENT_ID
                    || fallback.getJasperProcess_ID() > 0 || !fallback.isActive()) {
                throw new IllegalStateException("El formato fallback ya no es un template nativo activo");
            }
            // The client-0 copy keeps the fallback's name, description and default flag; the
            // fallback itself is left in place.
            MPrintFormat copied = PrintFormatCustomizationService.copyToClient(Env.getCtx(),
                fallbackId, 0, promotionTrxName);
            copied.setName(fallback.getName());
            copied.setDescription(fallback.getDescription());
            copied.setIsDefault(fallback.isDefault());
            copied.set_ValueOfColumn("IsEkCopy", Boolean.FALSE);
            copied.saveEx();
            int copiedId = copied.get_ID();
            return OwnedOperationResult.commit(copiedId);
        });
    }

    private static void lockPromotion(String trxName, int tableId, int reportViewId) {
        // Puts the table id in the high 32 bits and the view id in the low 32, masked against sign
        // extension. Table 259 with view 0 gives 1112396529664.
        long key = (((long) tableId) << 32) ^ (reportViewId & 0xFFFFFFFFL);
        try (PreparedStatement statement = DB.prepareStatement(
            "SELECT pg_advisory_xact_lock(?)", trxName)) {
            statement.setLong(1, key);
            statement.executeQuery();
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible bloquear la promoción del template", e);
        }
    }

    private static int findTemplateIdForClient(int tableId, int reportViewId,
            int templateClientId, String trxName) {
        // A reportViewId of 0 matches any view. Defaults come first, then the lowest id; Jasper
        // and inactive formats never count.
        String sql = "SELECT AD_PrintFormat_ID FROM AD_PrintFormat"
            + " WHERE AD_Client_ID=? AND IsActive='Y' AND COALESCE(JasperProcess_ID,0)=0"
            + " AND AD_Table_ID=? AND (?=0 OR COALESCE(AD_ReportView_ID,0)=?)"
            + " ORDER BY IsDefault DESC,AD_PrintFormat_ID";
        int id = DB.getSQLValue(trxName, sql, templateClientId, tableId, reportViewId,
            reportViewId);
        // A view with no exact format falls back to the table's formats, preferring those without
        // a view. For view 9, a format on view 0 beats one on view 4.
        if (id <= 0 && reportViewId > 0) {
            String fallback = "SELECT AD_PrintFormat_ID FROM AD_PrintFormat WHERE AD_Client_ID=?"
                + " AND IsActive='Y' AND COALESCE(JasperProcess_ID,0)=0 AND AD_Table_ID=?"
                + " ORDER BY CASE WHEN COALESCE(AD_ReportView_ID,0)=0 THEN 0 ELSE 1 END,"
                + "IsDefault DESC,AD_PrintFormat_ID";
            id = DB.getSQLValue(trxName, fallback, templateClientId, tableId);
        }
        return id;
    }

    public static boolean isCustomizationInstalled() {
        // Counts IsEkCopy on the variant table plus IsOrderBy, SortNo and IsAveraged on the item
        // table; all four must be active. The query runs on every call, with no caching.
        String sql = "SELECT COUNT(*) FROM AD_Column c JOIN AD_Table t ON t.AD_Table_ID=c.AD_Table_ID"
            + " WHERE t.IsActive='Y' AND c.IsActive='Y' AND ((t.TableName=? AND c.ColumnName='IsEkCopy')"
            + " OR (t.TableName=? AND c.ColumnName IN ('IsOrderBy','SortNo','IsAveraged')))";
        return DB.getSQLValue(null, sql, CUSTOMIZATION_TABLE, ITEM_CUSTOMIZATION_TABLE) == 4;
    }

    static MPrintFormat composeCustomization(Properties ctx, int customizationId, int clientId,
                                             String trxName) {
        // Execution paths compose only active variants.
        return composeCustomization(ctx, customizationId, clientId, trxName, true);
    }

    private static MPrintFormat composeCustomization(Properties ctx, int customizationId,
                                                     int clientId, String trxName,
                                                     boolean activeRequired) {
        // A variant that is missing, owned by another client, or inactive when activity is
        // required yields null.
        Variant variant = loadVariant(customizationId, clientId, trxName);
        if (variant == null || (activeRequired && !variant.active)) {
            return null;
        }
        // The template must be an active, non-Jasper format owned by client 0 or the fallback
        // client. Otherwise this throws rather than returning null.
        MPrintFormat template = new MPrintFormat(ctx, variant.templatePrintFormatId, trxName);
        if (template.get_ID() <= 0 || !isAllowedTemplateClient(template.getAD_Client_ID())
                || template.getJasperProcess_ID() > 0 || !template.isActive()) {
            throw new IllegalStateException("La variante no referencia un template global nativo activo");
        }
        // The effective format is built on the template id and carries the variant id, which
        // resolveForExecution and findCurrentChoice read back; name and description come from the
        // variant.
        EffectiveMPrintFormat effective = new EffectiveMPrintFormat(ctx,
            variant.templatePrintFormatId, variant.id, trxName);
        effective.setName(variant.name);
        effective.setDescription(variant.description);
        // Overrides are keyed by template item. If two rows share an item, the later one read
        // replaces the earlier.
        Map<Integer, ItemCustomization> overrides = new HashMap<Integer, ItemCustomization>();
        for (ItemCustomization value : loadItemCustomizations(variant.id, clientId, trxName)) {
            overrides.put(value.templateItemId, value);
        }
        List<MPrintFormatItem> items = new ArrayList<MPrintFormatItem>();
        for (MPrintFormatItem item : effective.getItems()) {
            ItemCustomization value = overrides.get(item.getAD_PrintFormatItem_ID());
            if (value != null) {
                // An override aimed at a different column leaves the item as in the template.
                if (value.columnId != null && value.columnId.intValue() != item.getAD_Column_ID()) {
                    LOG.warning("Override ignorado por AD_Column_ID inconsistente: " + value.id);
                    items.add(item);
                    continue;
                }
                apply(item, value);
                // The override is applied first; an item marked inactive is then left out of the
                // result.
                if (Boolean.FALSE.equals(value.itemActive)) {
                    continue;
                }
            }
            items.add(item);
        }
        // Sorting by SeqNo then item id lets overrides reorder items. With A at 10 and B at 20,
        // overriding B to 5 gives B, A.
        items.sort(Comparator.comparingInt(X_AD_PrintFormatItem::getSeqNo)
            .thenComparingInt(X_AD_PrintFormatItem::getAD_PrintFormatItem_ID));
        // Only the filtered, sorted array is installed as the effective items.
        effective.setEffectiveItems(items.toArray(new MPrintFormatItem[items.size()]));
        return effective;
    }

    /**
     * Null fields keep the template value, and only non-null fields overwrite the item. Print name
     * and suffix of an effective item go through its effective setters.
     */
    static void apply(MPrintFormatItem item, ItemCustomization value) {
        if (value.printed != null) item.setIsPrinted(value.printed);
        if (value.seqNo != null) item.setSeqNo(value.seqNo);
        if (value.relativePosition != null) item.setIsRelativePosition(value.relativePosition);
        if (value.nextLine != null) item.setIsNextLine(value.nextLine);
        if (value.nextPage != null) item.setIsNextPage(value.nextPage);
        if (value.xPosition != null) item.setXPosition(value.xPosition);
        if (value.yPosition != null) item.setYPosition(value.yPosition);
        if (value.xSpace != null) item.setXSpace(value.xSpace);
        if (value.ySpace != null) item.setYSpace(value.ySpace);
        if (value.maxWidth != null) item.setMaxWidth(value.maxWidth);
        if (value.maxHeight != null) item.setMaxHeight(value.maxHeight);
        if (value.fixedWidth != null) item.setIsFixedWidth(value.fixedWidth);
        if (value.heightOneLine != null) item.setIsHeightOneLine(value.heightOneLine);
        if (value.fieldAlignmentType != null) item.setFieldAlignmentType(value.fieldAlignmentType);
        if (value.lineAlignmentType != null) item.setLineAlignmentType(value.lineAlignmentType);
        if (value.printColorId != null) item.setAD_PrintColor_ID(value.printColorId);
        if (value.printFontId != null) item.setAD_PrintFont_ID(value.printFontId);
        if (value.formatPattern != null) item.setFormatPattern(value.formatPattern);
        // Effective items take the name through their own setter, as do suffixes below; other
        // items use the ordinary one.
        if (value.printName != null && item instanceof EffectiveMPrintFormat.Item)
            ((EffectiveMPrintFormat.Item) item).setEffectivePrintName(value.printName);
        else if (value.printName != null) item.setPrintName(value.printName);
        if (value.printNameSuffix != null && item instanceof EffectiveMPrintFormat.Item)
            ((EffectiveMPrintFormat.Item) item).setEffectivePrintNameSuffix(value.printNameSuffix);
        else if (value.printNameSuffix != null) item.setPrintNameSuffix(value.printNameSuffix);
        if (value.belowColumn != null) item.setBelowColumn(value.belowColumn);
        if (value.lineWidth != null) item.setLineWidth(value.lineWidth);
        if (value.arcDiameter != null) item.setArcDiameter(value.arcDiameter);
        if (value.shapeType != null) item.setShapeType(value.shapeType);
        if (value.filledRectangle != null) item.setIsFilledRectangle(value.filledRectangle);
        if (value.barcodeType != null) item.setBarcodeType(value.barcodeType);
        if (value.orderBy != null) item.setIsOrderBy(value.orderBy);
        if (value.sortNo != null) item.setSortNo(value.sortNo);
        if (value.descending != null) item.setIsDesc(value.descending);
        if (value.groupBy != null) item.setIsGroupBy(value.groupBy);
        if (value.summarized != null) item.setIsSummarized(value.summarized);
        if (value.counted != null) item.setIsCounted(value.counted);
        if (value.minimum != null) item.setIsMinCalc(value.minimum);
        if (value.maximum != null) item.setIsMaxCalc(value.maximum);
        if (value.averaged != null) item.setIsAveraged(value.averaged);
        // These values have no typed setter here and are written by column name.
        if (value.headerBackgroundPrintColorId != null)
            item.set_CustomColumn("AJ_HeaderBG_PrintColor_ID", value.headerBackgroundPrintColorId);
        if (value.rangeColor1Id != null) item.set_CustomColumn("AJ_RangeColor1_ID", value.rangeColor1Id);
        if (value.rangeColor2Id != null) item.set_CustomColumn("AJ_RangeColor2_ID", value.rangeColor2Id);
        if (value.rangeMax1 != null) item.set_CustomColumn("AJ_RangeMax1", value.rangeMax1);
        if (value.rangeMin2 != null) item.set_CustomColumn("AJ_RangeMin2", value.rangeMin2);
        if (value.rangeMin1 != null) item.set_CustomColumn("AJ_RangeMin1", value.rangeMin1);
        if (value.rangeMax2 != null) item.set_CustomColumn("AJ_RangeMax2", value.rangeMax2);
    }

    private static MPrintFormat findCompanyFormat(Properties ctx, int tableId, int reportViewId,
                                                  int clientId, String trxName) {
        // Client 0 and the fallback client have no company formats of their own.
        if (clientId <= 0 || clientId == FALLBACK_TEMPLATE_CLIENT_ID) {
            return null;
        }
        String baseSql = "SELECT AD_PrintFormat_ID FROM AD_PrintFormat WHERE AD_Client_ID=?"
            + " AND IsActive='Y' AND COALESCE(JasperProcess_ID,0)=0 AND AD_Table_ID=?"
            + " AND (?=0 OR COALESCE(AD_ReportView_ID,0)=?)";
        // Role access filtering is applied, so a company format the role cannot see is not chosen.
        String sql = MRole.getDefault(ctx, false).addAccessSQL(baseSql, "AD_PrintFormat",
            false, false) + " ORDER BY IsDefault DESC,AD_PrintFormat_ID";
        // The same view rule as findTemplateIdForClient applies, without the table-wide retry.
        int id = DB.getSQLValue(trxName, sql, clientId, tableId, reportViewId, reportViewId);
        return id <= 0 ? null : new MPrintFormat(ctx, id, trxName);
    }

    public static boolean isAllowedTemplateClient(int clientId) {
        // Only client 0 and the fallback client own formats that variants may overlay.
        return clientId == 0 || clientId == FALLBACK_TEMPLATE_CLIENT_ID;
    }

    public static boolean canEditPhysicalFormat(MPrintFormat format, int clientId) {
        // Composed, unsaved, Jasper and other clients' formats are never editable as physical
        // records.
        if (format == null || format instanceof EffectiveMPrintFormat || format.get_ID() <= 0
                || format.getJasperProcess_ID() > 0 || format.getAD_Client_ID() != clientId) {
            return false;
        }
        // Client 0 may edit its own formats. A company may edit its own formats unless IsEkCopy is
        // set; the fallback client never may. So client 0 gives true and
        // FALLBACK_TEMPLATE_CLIENT_ID gives false.
        return clientId == 0 || clientId > 0
            && clientId != FALLBACK_TEMPLATE_CLIENT_ID
            && !format.get_ValueAsBoolean("IsEkCopy");
    }

    private static Integer nullableInt(ResultSet result, int index) throws SQLException {
        // getInt returns 0 for NULL, so wasNull is what separates an unset override from a real 0.
        int value = result.getInt(index);
        return result.wasNull() ? null : Integer.valueOf(value);
    }

    private static BigDecimal nullableDecimal(ResultSet result, int index) throws SQLException {
        BigDecimal value = result.getBigDecimal(index);
        // Checked with wasNull like nullableInt, so SQL NULL maps to null.
        return result.wasNull() ? null : value;
    }

    private static Boolean nullableBoolean(ResultSet result, int index) throws SQLException {
        String value = result.getString(index);
        // Only "Y" reads as true; any other non-null text reads as false, and NULL stays null.
        return value == null ? null : Boolean.valueOf("Y".equals(value));
    }
}
