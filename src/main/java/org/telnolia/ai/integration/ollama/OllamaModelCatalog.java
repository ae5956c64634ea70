/*
 * Keeps a global catalog table of Ollama models per endpoint, filled from the models a configured
 * Ollama server reports and read back for model pickers. A refresh first captures the session and
 * endpoint in a Discovery by fetching metadata through OllamaChatService. It then upserts one row
 * per distinct technical name in its own transaction, generating Spanish display aliases and a
 * thinking flag from the parameter size. Reads filter rows by the endpoint configured for the
 * client, normalized to scheme, host and port. Throughout a refresh, access and the session
 * identity and endpoint are checked again, and any change cancels it.
 */
package org.telnolia.ai.integration.ollama;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telnolia.ai.AssistantCapabilities;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.ai.PIAClientAccess;
import org.compiere.model.ClientCustomizationAdministrationService;
import org.compiere.model.MSysConfig;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class OllamaModelCatalog {

    /**
     * Concatenated into every SQL statement below, so the queries always target the adempiere
     * schema.
     */
    public static final String TABLE_NAME = "AJ_PIA_Model";
    /**
     * SysConfig key read per client; a blank value falls back to the built-in default before
     * normalization.
     */
    public static final String SYSCONFIG_OLLAMA_URL = "EUREKA_AI_OLLAMA_URL";
    private static final String DEFAULT_OLLAMA_URL = "http://203.0.113.10:11434";
    /**
     * Names longer than this are dropped by normalizeTechnicalName rather than truncated.
     */
    private static final int MAX_TECHNICAL_NAME = 255;

    /**
     * Snapshot of one server query, holding the endpoint and session identity as they were at
     * discovery time. refresh(ctx, discovery, current) can then cancel if either has changed
     * since. Both maps share the same keys, in the iteration order of the metadata map.
     */
    public static final class Discovery {
        private final String endpoint;
        private final String identity;
        private final Map<String, String> parameterSizes;
        private final Map<String, Long> installedBytes;

        private Discovery(Properties ctx, String endpoint,
                Map<String, OllamaChatService.ModelMetadata> metadata) {
            this.endpoint = endpoint;
            // Here ctx is the copy captured in discoverFromServer, so later edits to the live
            // session do not alter the stored identity.
            this.identity = identity(ctx);
            Map<String, String> sizes = new LinkedHashMap<String, String>();
            Map<String, Long> bytes = new LinkedHashMap<String, Long>();
            for (Map.Entry<String, OllamaChatService.ModelMetadata> entry : metadata.entrySet()) {
                sizes.put(entry.getKey(), entry.getValue().getParameterSize());
                bytes.put(entry.getKey(), entry.getValue().getInstalledBytes());
            }
            // Wrapped read-only so a Discovery cannot change between discovery and refresh.
            this.parameterSizes = Collections.unmodifiableMap(sizes);
            this.installedBytes = Collections.unmodifiableMap(bytes);
        }
    }

    /**
     * One catalog row as read by the list queries; alias is trimmed and never null because it
     * passes through blank().
     */
    public static final class ModelEntry {

        private final int id;
        private final String endpoint;
        private final String technicalName;
        private final String alias;
        private final boolean active;
        /**
         * Null when the column is SQL NULL, kept distinct from zero by the wasNull check in the
         * readers.
         */
        private final Integer ilwaEscalationOrder;
        private final boolean thinkingEnabled;
        private final boolean defaultModel;

        private ModelEntry(int id, String endpoint, String technicalName, String alias, boolean active,
                Integer ilwaEscalationOrder, boolean thinkingEnabled, boolean defaultModel) {
            this.id = id;
            this.endpoint = endpoint;
            this.technicalName = technicalName;
            this.alias = alias;
            this.active = active;
            this.ilwaEscalationOrder = ilwaEscalationOrder;
            this.thinkingEnabled = thinkingEnabled;
            this.defaultModel = defaultModel;
        }

        public int getId() {
            return id;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public String getTechnicalName() {
            return technicalName;
        }

        public String getAlias() {
            return alias;
        }

        public String getLabel() {
            // With no stored alias, the label is built from the name alone, e.g. "llama3.1:8b"
            // gives "Trabajo general — Llama 3.1 (8B)".
            return alias.length() == 0 ? automaticAlias(technicalName, null) : alias;
        }

        public boolean isActive() {
            return active;
        }

        /**
         * Decided only from the technical name, not from any stored column.
         */
        public boolean isChatCapable() {
            return OllamaModelCatalog.isChatCapable(technicalName);
        }

        public Integer getIlwaEscalationOrder() {
            return ilwaEscalationOrder;
        }

        public boolean isThinkingEnabled() {
            return thinkingEnabled;
        }

        public boolean isDefault() {
            return defaultModel;
        }

        /**
         * Parsed from the technical name only, so a reported parameter size kept elsewhere is not
         * used here.
         */
        public Double getParameterBillions() {
            return parameterBillions(technicalName);
        }
    }

    public List<ModelEntry> list(Properties ctx) {
        return list(ctx, false);
    }

    /**
     * Always requires the assistant role. The tasks path then needs the tasks capability instead
     * of general client access.
     */
    List<ModelEntry> list(Properties ctx, boolean tasksReply) {
        AssistantSecurity.requireRole(ctx);
        if (tasksReply) {
            if (!AssistantCapabilities.tasksReply(ctx)) {
                throw new SecurityException("La ayuda de IA para Tasks no está habilitada para esta compañía.");
            }
        } else {
            PIAClientAccess.requireEnabled(ctx);
        }
        String endpoint = configuredEndpoint(ctx);
        List<ModelEntry> result = new ArrayList<ModelEntry>();
        // Only global rows (client 0, org 0) that are active for this endpoint are returned, so
        // every entry has active true. Rows inserted by refresh start with IsActive 'N' and stay
        // hidden here until activated. Ordering uses the alias, or the technical name when the
        // alias is empty.
        String sql = "SELECT AJ_PIA_Model_ID,Endpoint,TechnicalName,Alias,IsActive,IlwaEscalationOrder,"
                + "ThinkingEnabled,IsDefault FROM adempiere." + TABLE_NAME + " WHERE AD_Client_ID=0 AND "
                + "AD_Org_ID=0 AND Endpoint=? AND IsActive='Y' "
                + "ORDER BY COALESCE(NULLIF(Alias,''),TechnicalName),TechnicalName";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setString(1, endpoint);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int order = rs.getInt(6);
                    // wasNull must follow getInt(6) directly, because getInt returns 0 for NULL.
                    Integer sequence = rs.wasNull() ? null : Integer.valueOf(order);
                    result.add(new ModelEntry(rs.getInt(1), rs.getString(2), rs.getString(3), blank(rs.getString(4)),
                            "Y".equals(rs.getString(5)), sequence, "Y".equals(rs.getString(7)),
                            "Y".equals(rs.getString(8))));
                }
            }
        } catch (Exception failure) {
            // Any failure, including SQL errors, surfaces as IllegalStateException with the cause
            // attached.
            throw new IllegalStateException("No fue posible leer el catálogo PIA.", failure);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Admin view for another client. The endpoint comes from that client's SysConfig, not the
     * session's, and PIA client access is not checked. Embedding names are filtered in SQL and at
     * most 200 rows come back.
     */
    public List<ModelEntry> listForClientAdministration(Properties ctx, int clientId) {
        ClientCustomizationAdministrationService.requireAdministrator(ctx);
        if (clientId <= 0) {
            throw new IllegalArgumentException("Compañía inválida para consultar modelos.");
        }
        String configured = MSysConfig.getValue(SYSCONFIG_OLLAMA_URL, DEFAULT_OLLAMA_URL, clientId);
        String endpoint = normalizeEndpoint(configured == null || configured.trim().isEmpty() ? DEFAULT_OLLAMA_URL : configured);
        List<ModelEntry> result = new ArrayList<ModelEntry>();
        String sql = "SELECT AJ_PIA_Model_ID,Endpoint,TechnicalName,Alias,IsActive,IlwaEscalationOrder,"
                + "ThinkingEnabled,IsDefault FROM adempiere." + TABLE_NAME
                + " WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND Endpoint=? AND IsActive='Y' "
                + "AND LOWER(TechnicalName) NOT LIKE '%embed%' "
                + "ORDER BY COALESCE(NULLIF(Alias,''),TechnicalName),TechnicalName LIMIT 200";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setString(1, endpoint);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int order = rs.getInt(6);
                    Integer sequence = rs.wasNull() ? null : order;
                    result.add(new ModelEntry(rs.getInt(1), rs.getString(2), rs.getString(3), blank(rs.getString(4)),
                            "Y".equals(rs.getString(5)), sequence, "Y".equals(rs.getString(7)),
                            "Y".equals(rs.getString(8))));
                }
            }
        } catch (Exception failure) {
            throw new IllegalStateException("No fue posible leer los modelos de Ilwa para administrar la compañía.", failure);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * A blank or oversize name gives "". A name missing from the active catalog gives a generic
     * label. Each call re-runs list(ctx), so it needs the same permissions.
     */
    public String label(Properties ctx, String technical) {
        String normalized = normalizeTechnicalName(technical);
        if (normalized == null) {
            return "";
        }
        for (ModelEntry entry : list(ctx)) {
            if (normalized.equals(entry.getTechnicalName())) {
                return entry.getLabel();
            }
        }
        return "Modelo configurado";
    }

    public boolean isThinkingEnabled(Properties ctx, String technical) {
        return isThinkingEnabled(ctx, technical, false);
    }

    /**
     * The catalog row's flag wins for an active entry. Otherwise the size heuristic decides, e.g.
     * "qwen3.6:35b" parses to 35 and yields true.
     */
    boolean isThinkingEnabled(Properties ctx, String technical, boolean tasksReply) {
        String normalized = normalizeTechnicalName(technical);
        if (normalized == null) {
            return false;
        }
        for (ModelEntry entry : list(ctx, tasksReply)) {
            if (normalized.equals(entry.getTechnicalName())) {
                return entry.isThinkingEnabled();
            }
        }
        return thinkingEnabled(normalized);
    }

    /**
     * Refreshes with no reported sizes, so aliases and flags come from names or previous automatic
     * aliases.
     */
    public List<ModelEntry> refresh(Properties ctx, String[] technicalNames) {
        return refresh(ctx, technicalNames, Collections.<String, String>emptyMap());
    }

    public List<ModelEntry> refresh(Properties ctx, String[] technicalNames, Map<String, String> parameterSizes) {
        return refresh(ctx, technicalNames, parameterSizes, Collections.<String, Long>emptyMap());
    }

    /**
     * The supplier always answers true, so only a change to ctx itself during the run cancels.
     * endpoint(ctx) also requires client access.
     */
    public List<ModelEntry> refresh(Properties ctx, String[] technicalNames, Map<String, String> parameterSizes,
            Map<String, Long> installedBytes) {
        requireRefreshAccess(ctx);
        return refresh(ctx, technicalNames, parameterSizes, installedBytes, endpoint(ctx), identity(ctx), () -> true);
    }

    /**
     * The names are the discovery's keys, including keys whose size value is null. The caller's
     * supplier can cancel the refresh at any check by returning false.
     */
    public List<ModelEntry> refresh(Properties ctx, Discovery discovery, BooleanSupplier current) {
        if (discovery == null || current == null) {
            throw new IllegalArgumentException("Falta el descubrimiento o su vigencia.");
        }
        return refresh(ctx, discovery.parameterSizes.keySet().toArray(new String[discovery.parameterSizes.size()]),
                discovery.parameterSizes, discovery.installedBytes, discovery.endpoint, discovery.identity, current);
    }

    private List<ModelEntry> refresh(Properties ctx, String[] technicalNames,
            Map<String, String> parameterSizes,
            Map<String, Long> installedBytes, String endpoint, String identity, BooleanSupplier current) {
        // Checked before any database work, so a stale discovery touches nothing.
        requireCurrent(ctx, endpoint, identity, current);
        requireRefreshAccess(ctx);
        // El catálogo es global.
        int clientId = 0;
        // Stamped into CreatedBy and UpdatedBy on every row written.
        int userId = Env.getAD_User_ID(ctx);
        // Trimmed names are de-duplicated in first-seen order, and blank or oversize ones skipped.
        // A null array yields an empty set: the transaction still commits and the current list is
        // returned.
        Set<String> unique = new LinkedHashSet<String>();
        if (technicalNames != null) {
            for (String value : technicalNames) {
                String technical = normalizeTechnicalName(value);
                if (technical != null) {
                    unique.add(technical);
                }
            }
        }
        // A dedicated transaction, so all upserts commit together or none do.
        String trxName = Trx.createTrxName("PIAModelRefresh");
        Trx trx = Trx.get(trxName, true);
        try {
            for (String technical : unique) {
                requireCurrent(ctx, endpoint, identity, current);
                // A fresh id is drawn for every name; when the row already exists the upsert keeps
                // the old id and this one goes unused.
                int modelId = DB.getNextID(clientId, TABLE_NAME, trxName);
                // Read before the upsert so it reflects the stored alias; null when the row does
                // not yet exist.
                String previousAlias = DB.getSQLValueString(trxName,
                        "SELECT Alias FROM adempiere." + TABLE_NAME + " WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND "
                                + "Endpoint=? AND TechnicalName=?",
                        endpoint, technical);
                // With no reported size, an automatic previous alias is reused as size text, e.g.
                // "Llama (8B)" still parses to 8. A blank old alias parses to nothing and the name
                // is used instead.
                String size = parameterSizes == null ? null : parameterSizes.get(technical);
                if (size == null && isAutomaticAlias(previousAlias, technical)) {
                    size = previousAlias;
                }
                String generatedAlias = automaticAlias(technical, size);
                Long bytes = installedBytes == null ? null : installedBytes.get(technical);
                // Thrown inside the try, so it is rolled back and rethrown wrapped as
                // IllegalStateException.
                if (bytes != null && bytes.longValue() < 0) {
                    throw new IllegalArgumentException("El peso instalado no puede ser negativo.");
                }
                // Treats the bytes as decimal gigabytes rounded half-up to one place, e.g.
                // 4661224676 becomes 4.661224676 and then 4.7.
                BigDecimal gigabytes = bytes == null ? null
                        : BigDecimal.valueOf(bytes.longValue(), 9).setScale(1, RoundingMode.HALF_UP);
                requireCurrent(ctx, endpoint, identity, current);
                // New rows start inactive with the generated alias and thinking flag. On conflict
                // only Updated, UpdatedBy, LastSeen and InstalledSizeGB change, and a null size
                // keeps the stored one. Alias, IsActive and ThinkingEnabled are left alone by this
                // statement. The last parameter is the UpdatedBy of the conflict branch.
                DB.executeUpdateEx("INSERT INTO adempiere." + TABLE_NAME + " (AJ_PIA_Model_ID,AD_Client_ID,AD_Org_ID,"
                        + "Created,CreatedBy,Updated,UpdatedBy,Endpoint,TechnicalName,Alias,IsActive,LastSeen,"
                        + "InstalledSizeGB,ThinkingEnabled) "
                        + "VALUES(?,?,?,CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?,?,?,?,'N',CURRENT_TIMESTAMP,?,?) "
                        + "ON CONFLICT (AD_Client_ID,AD_Org_ID,Endpoint,TechnicalName) DO UPDATE SET "
                        + "Updated=CURRENT_TIMESTAMP,UpdatedBy=?,LastSeen=CURRENT_TIMESTAMP,"
                        + "InstalledSizeGB=COALESCE(EXCLUDED.InstalledSizeGB,AJ_PIA_Model.InstalledSizeGB)",
                        new Object[] { Integer.valueOf(modelId), Integer.valueOf(clientId), Integer.valueOf(0),
                                Integer.valueOf(userId), Integer.valueOf(userId), endpoint, technical, generatedAlias,
                                gigabytes,
                                thinkingEnabled(technical, size, generatedAlias) ? "Y" : "N", Integer.valueOf(userId) },
                        trxName);
                // The alias is rewritten only when the old one looks automatic, so a hand-written
                // alias survives every refresh. For a new row the old alias is null, which counts
                // as automatic.
                if (isAutomaticAlias(previousAlias, technical)) {
                    requireCurrent(ctx, endpoint, identity, current);
                    DB.executeUpdateEx("UPDATE adempiere." + TABLE_NAME + " SET Alias=?,Updated=CURRENT_TIMESTAMP,"
                            + "UpdatedBy=? WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND Endpoint=? AND TechnicalName=?",
                            new Object[] { generatedAlias, Integer.valueOf(userId), endpoint, technical }, trxName);
                }
            }
            // Access and currency are rechecked just before commit, so a session change during the
            // loop commits nothing.
            requireRefreshAccess(ctx);
            requireCurrent(ctx, endpoint, identity, current);
            trx.commit(true);
        } catch (Exception failure) {
            // Rolls back on any failure. Cancellation and security errors are rethrown as they are
            // so callers can tell them apart; everything else is wrapped.
            trx.rollback();
            if (failure instanceof CancellationException) {
                throw (CancellationException) failure;
            }
            if (failure instanceof SecurityException) {
                throw (SecurityException) failure;
            }
            throw new IllegalStateException("No fue posible actualizar el catálogo PIA.", failure);
        } finally {
            trx.close();
        }
        // The result comes from list(ctx) after commit, so it needs client access and holds only
        // active rows. It is checked again so a stale list is not returned.
        requireCurrent(ctx, endpoint, identity, current);
        List<ModelEntry> result = list(ctx);
        requireRefreshAccess(ctx);
        requireCurrent(ctx, endpoint, identity, current);
        return result;
    }

    /**
     * A session whose client id is not 0 only lists, without contacting the server. Client 0
     * discovers and refreshes with no external cancellation.
     */
    public List<ModelEntry> refreshFromServer(Properties ctx) {
        if (Env.getAD_Client_ID(ctx) != 0) {
            return list(ctx);
        }
        return refresh(ctx, discoverFromServer(ctx), () -> true);
    }

    public Discovery discoverFromServer(Properties ctx) {
        requireRefreshAccess(ctx);
        // A copy of the session, so the server query and captured identity do not move with later
        // changes to ctx.
        Properties captured = new Properties();
        captured.putAll(ctx);
        String endpoint = configuredEndpoint(captured);
        String identity = identity(captured);
        try {
            Map<String, OllamaChatService.ModelMetadata> metadata = new OllamaChatService(captured, 3000, 10000)
                    .listModelMetadata();
            requireRefreshAccess(captured);
            // Compares the live ctx against the captured endpoint and identity, so a session
            // change during the network call cancels.
            requireCurrent(ctx, endpoint, identity, () -> true);
            return new Discovery(captured, endpoint, metadata);
        } catch (Exception failure) {
            // Same mapping as refresh: cancellation and security errors pass through, others
            // become IllegalStateException.
            if (failure instanceof CancellationException) {
                throw (CancellationException) failure;
            }
            if (failure instanceof SecurityException) {
                throw (SecurityException) failure;
            }
            throw new IllegalStateException("No fue posible consultar los modelos de Ollama.", failure);
        }
    }

    /**
     * Refreshing needs the role, client access and client administration together.
     */
    private static void requireRefreshAccess(Properties ctx) {
        AssistantSecurity.requireRole(ctx);
        PIAClientAccess.requireEnabled(ctx);
        ClientCustomizationAdministrationService.requireAdministrator(ctx);
    }

    // Cancels when the session identity or the configured endpoint changed since the refresh started.
    private void requireCurrent(Properties ctx, String endpoint, String identity, BooleanSupplier current) {
        // The supplier is asked both before and after the identity and endpoint comparisons. The
        // endpoint is re-read from SysConfig on every call.
        if (!current.getAsBoolean() || !identity.equals(identity(ctx))
                || !endpoint.equals(configuredEndpoint(ctx)) || !current.getAsBoolean()) {
            throw new CancellationException("La actualización del catálogo Pía dejó de estar vigente.");
        }
    }

    /**
     * Client, user, role and org joined by colons, e.g. 11, 100, 102 and 0 give "11:100:102:0".
     */
    private static String identity(Properties ctx) {
        return Env.getAD_Client_ID(ctx) + ":" + Env.getAD_User_ID(ctx) + ":" + Env.getAD_Role_ID(ctx)
                + ":" + Env.getAD_Org_ID(ctx);
    }

    /**
     * Unlike configuredEndpoint, this requires PIA client access first.
     */
    public String endpoint(Properties ctx) {
        PIAClientAccess.requireEnabled(ctx);
        return configuredEndpoint(ctx);
    }

    /**
     * Uses the session's client; the result throws if the configured URL is not a valid root.
     */
    private String configuredEndpoint(Properties ctx) {
        String configured = MSysConfig.getValue(SYSCONFIG_OLLAMA_URL, DEFAULT_OLLAMA_URL, Env.getAD_Client_ID(ctx));
        return normalizeEndpoint(configured == null || configured.trim().isEmpty() ? DEFAULT_OLLAMA_URL : configured);
    }

    public static String normalizeEndpoint(String configured) {
        try {
            URI uri = new URI(configured == null ? "" : configured.trim());
            String path = uri.getPath();
            if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    || uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || (path != null && !path.isEmpty() && !"/".equals(path))) {
                throw new IllegalArgumentException("La URL de Ollama no es una raíz HTTP(S) válida.");
            }
            return new URI(uri.getScheme().toLowerCase(Locale.ROOT), null, uri.getHost(), uri.getPort(), null, null,
                    null).toString();
        } catch (Exception failure) {
            throw new IllegalArgumentException("La URL de Ollama no es válida.", failure);
        }
    }

    /**
     * Returns null for null, blank or over-length input; callers treat null as skip.
     */
    private static String normalizeTechnicalName(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.length() == 0 || normalized.length() > MAX_TECHNICAL_NAME ? null : normalized;
    }

    private static String blank(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Invalid names get a generic label and embedding models get the family only. Other models get
     * the family plus a rounded size, taken from the reported size first and the name second. For
     * example "gpt-oss:20b" with size "20.9B" gives "Análisis financiero — GPT-OSS (21B)".
     */
    public static String automaticAlias(String technical, String parameterSize) {
        String normalized = normalizeTechnicalName(technical);
        if (normalized == null) {
            return "Modelo configurado";
        }
        String family = family(normalized);
        if (!isChatCapable(normalized)) {
            return family;
        }
        Double billions = billions(parameterSize);
        if (billions == null) {
            billions = billions(normalized);
        }
        if (billions == null) {
            return family;
        }
        return family + " (" + formatBillions(billions.doubleValue()) + ")";
    }

    /**
     * Any name containing "embed" in any case is excluded; null counts as chat-capable.
     */
    public static boolean isChatCapable(String technical) {
        String value = technical == null ? "" : technical.toLowerCase(Locale.ROOT);
        return !value.contains("embed") && !value.contains("embedding");
    }

    public static boolean thinkingEnabled(String technical) {
        return thinkingEnabled(technical, null, null);
    }

    /**
     * The size is taken from the first source that parses: reported size, then name, then alias.
     * Thirty billion or more enables thinking, e.g. "llama3.3:70b" gives 70 and true, and
     * "gpt-oss:20b" gives 20 and false.
     */
    public static boolean thinkingEnabled(String technical, String parameterSize, String alias) {
        Double size = parameterBillions(parameterSize);
        if (size == null) {
            size = parameterBillions(technical);
        }
        if (size == null) {
            size = parameterBillions(alias);
        }
        return size != null && size.doubleValue() >= 30D;
    }

    /**
     * Automatic means blank, "Modelo" plus a number, the family with an optional whole-number B or
     * M size, or the longer speed-labelled format. Only these are overwritten by refresh.
     */
    private static boolean isAutomaticAlias(String value, String technical) {
        String alias = blank(value);
        return alias.length() == 0 || alias.matches("Modelo \\d+")
                || alias.matches(Pattern.quote(family(technical)) + "(?: \\([0-9]+[BM]\\))?")
                || alias.matches(".+ \\((?:[0-9]+(?:,[0-9]+)?B parámetros|[0-9]+(?:,[0-9]+)? mil millones de parámetros|tamaño no informado)\\) — (?:rápido|normal|lento)");
    }

    /**
     * Prefixes are tested in order, so specific ones come before general ones, e.g.
     * "qwen3.8:27b-64k" before "qwen3.8:27b" and both before "qwen". Unknown names fall back to
     * their first 32 characters in original case.
     */
    private static String family(String technical) {
        String lower = technical.toLowerCase(Locale.ROOT);
        if (lower.startsWith("sqlcoder"))         return "Consultas SQL — SQLCoder";
        if (lower.startsWith("codestral"))        return "Código — Codestral";
        if (lower.startsWith("devstral"))         return "Desarrollo — Devstral";
        if (lower.startsWith("gpt-oss"))          return "Análisis financiero — GPT-OSS";
        if (lower.startsWith("llama3.1:8b"))      return "Trabajo general — Llama 3.1";
        if (lower.startsWith("llama3.3:70b"))     return "Reportes — Llama 3.3";
        if (lower.startsWith("nemotron"))         return "Skills y tareas Ilwa — Nemotron 3 Super";
        if (lower.startsWith("nomic"))            return "Búsqueda de conocimiento — Nomic Embed Text";
        if (lower.startsWith("qwen3-coder"))      return "Dashboards ABI — Qwen Coder Next";
        if (lower.startsWith("qwen3.5:"))         return "Qwen 3.5";
        if (lower.startsWith("qwen3.6:35b"))      return "Trabajo general — Qwen 3.6";
        if (lower.startsWith("qwen3.8:27b-64k"))  return "Analítica extendida — Qwen 3.8";
        if (lower.startsWith("qwen3.8:27b"))      return "Analítica, reportes y skills — Qwen 3.8";
        if (lower.startsWith("llama"))            return "Llama";
        if (lower.startsWith("qwen"))             return "Qwen";
        if (lower.startsWith("mistral") || lower.startsWith("mixtral"))
                                                   return "Mistral";
        if (lower.startsWith("gemma"))            return "Gemma";
        if (lower.startsWith("phi"))              return "Phi";
        if (lower.startsWith("deepseek"))         return "DeepSeek";
        return technical.substring(0, Math.min(32, technical.length()));
    }

    /**
     * Finds a number with an optional decimal part followed by b, m or k at a word boundary,
     * ignoring case. "7b-instruct" matches, but "8bit" does not.
     */
    private static final Pattern SIZE = Pattern.compile("(?i)([0-9]+(?:[.,][0-9]+)?)\\s*([bmk])\\b");

    public static Double parameterBillions(String value) {
        if (value == null) {
            return null;
        }
        // Commas become dots first so "1,5B" parses as 1.5. Only the first match counts, e.g.
        // "3.1" in "llama3.1:8b" is skipped because no unit follows it.
        Matcher matcher = SIZE.matcher(value.replace(',', '.'));
        if (!matcher.find()) {
            return null;
        }
        // Millions and thousands are scaled to billions, e.g. "137m" gives 0.137.
        double amount = Double.parseDouble(matcher.group(1));
        switch (matcher.group(2).toLowerCase(Locale.ROOT)) {
            case "m":
                return amount / 1000D;
            case "k":
                return amount / 1000000D;
            default:
                return amount;
        }
    }

    private static Double billions(String value) {
        return parameterBillions(value);
    }

    /**
     * Rounds to the nearest whole number, so 20.9 shows as "21B" and 0.137 as "0B".
     */
    private static String formatBillions(double value) {
        return Math.round(value) + "B";
    }
}
