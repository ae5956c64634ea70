/*
 * Stores and resolves per-tab field layouts in the AJ_Tab_Customization table as stacked layers: a
 * global template on client zero, a company template, a role layer and a personal layer, each
 * keyed by tab, role type and target columns. Every entry point first rebuilds the session
 * identity from the context and checks it against the user, role and organization tables, then
 * checks tab and scope access. Reads either merge the matching rows into one effective
 * configuration for the session, or build a WindowSnapshot that layers native dictionary layouts
 * and stored rows for every tab of a window and fingerprints them into a revision. Writes take
 * that snapshot back inside the caller's transaction, take advisory locks, reload and compare the
 * revision, and only then update or insert rows, so a fresh snapshot must be loaded before each
 * save, reset or lock change.
 */
package org.compiere.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONObject;

/**
 * Isolates tab customizations per context tuple (Client, Org, Role, User, RoleType)
 * and provides the valid role types (AD_Ref_List).
 */
public final class TabCustomizationService {
    public static final String ADMIN_FORM_CLASSNAME = "org.telnolia.webui.customization.TabCustomizationForm";

    /**
     * Schema-qualified table name concatenated into most SQL strings below; a few queries spell
     * the name out instead, so a rename has to touch both.
     */
    private static final String TABLE = "adempiere.AJ_Tab_Customization";
    /**
     * Besides client zero, the only client whose administrators may manage the global template in
     * requireWindowAdministrator; loadWindow also refuses company-template loads for it.
     */
    private static final int GLOBAL_DELEGATE_CLIENT_ID = 1000062;

    /** A scope whose client is zero is system template; otherwise it is a company. */
    public static final class Scope {
        /**
         * The nullable fields mean the scope does not narrow on that column; queries compare them
         * with IS NOT DISTINCT FROM, so a null here matches only a NULL column, not any value.
         */
        private final boolean global;
        private final int clientId;
        private final Integer orgId;
        private final String roleType;
        private final Integer roleId;
        private final Integer userId;

        /**
         * Enforces the scope invariants: client non-negative, global exactly when the client is
         * zero, org and role non-negative, user strictly positive, role type one character. For
         * example of(true,5,...) or of(false,0,...) throws IllegalArgumentException, and so does a
         * user id of 0.
         */
        private Scope(boolean global, int clientId, Integer orgId, String roleType, Integer roleId, Integer userId) {
            if (clientId < 0 || global != (clientId == 0) || orgId != null && orgId < 0 || roleId != null && roleId < 0 || userId != null && userId <= 0 || roleType != null && roleType.length() != 1) {
                throw new IllegalArgumentException("Alcance de personalización inválido.");
            }
            this.global = global;
            this.clientId = clientId;
            this.orgId = orgId;
            this.roleType = roleType;
            this.roleId = roleId;
            this.userId = userId;
        }

        /**
         * Client zero with no org, role type, role or user, so it matches only the bare template
         * row on client zero.
         */
        public static Scope global() {
            return new Scope(true, 0, null, null, null, null);
        }

        /**
         * The client must be positive; company(0) fails in the constructor because a non-global
         * scope may not have client zero.
         */
        public static Scope company(int clientId) {
            return new Scope(false, clientId, null, null, null, null);
        }

        /**
         * Built from the validated session identity with all four narrowing fields set; the global
         * flag follows the client, so a client-zero session gets a personal scope flagged global.
         */
        public static Scope personal(Properties ctx) {
            Identity identity = identity(ctx);
            return new Scope(identity.clientId == 0, identity.clientId, identity.orgId, identity.roleType, identity.roleId, identity.userId);
        }

        /**
         * Used when rebuilding scopes from stored rows and snapshots; it goes through the same
         * validation, so an inconsistent stored row throws here.
         */
        public static Scope of(boolean global, int clientId, Integer orgId, String roleType, Integer roleId, Integer userId) {
            return new Scope(global, clientId, orgId, roleType, roleId, userId);
        }

        public boolean isGlobal() {
            return global;
        }

        public int clientId() {
            return clientId;
        }

        public Integer orgId() {
            return orgId;
        }

        public String roleType() {
            return roleType;
        }

        public Integer roleId() {
            return roleId;
        }

        public Integer userId() {
            return userId;
        }

        /**
         * Value equality over all six fields; authorizeScope relies on it to recognise the
         * caller's own personal scope.
         */
        @Override
        public boolean equals(Object target) {
            if (this == target) {
                return true;
            }
            if (!(target instanceof Scope)) {
                return false;
            }
            Scope that = (Scope) target;
            return global == that.global
                && clientId == that.clientId
                && equal(orgId, that.orgId)
                && equal(roleType, that.roleType)
                && equal(roleId, that.roleId)
                && equal(userId, that.userId);
        }

        /**
         * Combines the same six fields as equals with the usual multiply-by-31 scheme, so equal
         * scopes hash alike.
         */
        @Override
        public int hashCode() {
            int result = global ? 1 : 0;
            result = 31 * result + clientId;
            result = 31 * result + hash(orgId);
            result = 31 * result + hash(roleType);
            result = 31 * result + hash(roleId);
            result = 31 * result + hash(userId);
            return result;
        }

        private static boolean equal(Object left, Object right) {
            return left == null ? right == null : left.equals(right);
        }

        private static int hash(Object target) {
            return target == null ? 0 : target.hashCode();
        }
    }

    /**
     * Result of load and loadSelection; an id and revision of 0 together mean no stored row
     * matched and config is empty.
     */
    public static final class Saved {
        private final TabCustomizationConfig config;
        private final long revision;
        private final int id;
        private final Scope scope;

        private Saved(TabCustomizationConfig config, long revision, int id, Scope scope) {
            this.config = config;
            this.revision = revision;
            this.id = id;
            this.scope = scope;
        }

        public TabCustomizationConfig config() {
            return config;
        }

        public long revision() {
            return revision;
        }

        public int id() {
            return id;
        }

        public Scope scope() {
            return scope;
        }
    }

    /**
     * One listed row for a tab; the mutable Timestamp is copied on the way in and on every read so
     * holders cannot change it.
     */
    public static final class Selection {
        private final int id;
        private final Scope scope;
        private final Timestamp updated;
        private final String creatorName;

        private Selection(int id, Scope scope, Timestamp updated, String creatorName) {
            this.id = id;
            this.scope = scope;
            this.updated = updated == null ? null : new Timestamp(updated.getTime());
            this.creatorName = creatorName;
        }

        public int id() {
            return id;
        }

        public Scope scope() {
            return scope;
        }

        public Timestamp updated() {
            return updated == null ? null : new Timestamp(updated.getTime());
        }

        public String creatorName() {
            return creatorName;
        }
    }

    /**
     * Captured by loadWindow and handed back to the write methods, which only trust it after
     * reloading and comparing identity and revision; it has no public constructor, so callers can
     * only round-trip one.
     */
    public static final class WindowSnapshot {
        private final int anchorTabId;
        private final int windowId;
        private final int targetClientId;
        private final Integer targetOrgId;
        private final Integer targetRoleId;
        private final Integer targetUserId;
        private final String roleType;
        private final boolean global;
        private final boolean personal;
        private final long revision;
        /**
         * Effective layout per tab, only for tabs and fields the active role can see, in tab
         * order; saveWindow requires the incoming map to have exactly these keys and field sets.
         */
        private final Map<Integer,TabCustomizationConfig> configs;
        /**
         * Layered layout for every active tab of the window, including tabs hidden from the role;
         * it feeds the revision hash.
         */
        private final Map<Integer,TabCustomizationConfig> allConfigs;
        /**
         * Filled only for personal and role-target snapshots: the layout one level below the
         * target, restricted to visible fields; saveWindow stores only the difference from it and
         * resetPreview returns it.
         */
        private final Map<Integer,TabCustomizationConfig> inheritedConfigs;
        /**
         * Lock flag gathered only from the rows of the selected target, unlike isLayoutLocked
         * which reflects every shared layer.
         */
        private final boolean personalLocked;
        /**
         * Whether the selected target has layers of its own: personal rows, role rows with layout
         * content, or company rows with layout content depending on the target kind.
         */
        private final boolean ownStatus;
        /**
         * Whether any version-two global template row exists for this window and role type,
         * including rows that only carry the lock.
         */
        private final boolean globalStatus;

        private WindowSnapshot(int anchorTabId,int windowId,String roleType,boolean global,
                boolean personal,int targetClientId,Integer targetOrgId,Integer targetRoleId,Integer targetUserId,long revision,
                Map<Integer,TabCustomizationConfig> configs,
                Map<Integer,TabCustomizationConfig> allConfigs,
                Map<Integer,TabCustomizationConfig> inheritedConfigs,boolean personalLocked,
                boolean ownStatus,boolean globalStatus) {
            this.anchorTabId=anchorTabId; this.windowId=windowId; this.roleType=roleType; this.global=global;
            this.personal=personal; this.targetClientId=targetClientId;
            this.targetOrgId=targetOrgId; this.targetRoleId=targetRoleId; this.targetUserId=targetUserId;
            // Copied into unmodifiable maps so later changes to the working maps of loadWindow
            // cannot reach the snapshot.
            this.revision=revision; this.configs=Collections.unmodifiableMap(new LinkedHashMap<>(configs));
            this.allConfigs=Collections.unmodifiableMap(new LinkedHashMap<>(allConfigs));
            this.inheritedConfigs=Collections.unmodifiableMap(new LinkedHashMap<>(inheritedConfigs));
            this.personalLocked=personalLocked; this.ownStatus=ownStatus; this.globalStatus=globalStatus;
        }

        public int windowId() { return windowId; }
        public String roleType() { return roleType; }
        public boolean global() { return global; }
        public boolean personal() { return personal; }
        public boolean isPersonalCustomizationLocked() { return personalLocked; }
        /**
         * Every tab value was stamped with the combined lock of all non-personal layers in
         * loadWindow, so this is true when any shared layer is locked; saveWindow and resetWindow
         * refuse to proceed then.
         */
        public boolean isLayoutLocked() { return configs.values().stream().anyMatch(TabCustomizationConfig::isPersonalLocked); }
        public int targetClientId() { return targetClientId; }
        public long revision() { return revision; }
        public Map<Integer,TabCustomizationConfig> configs() { return configs; }
        public boolean ownStatus() { return ownStatus; }
        public boolean globalStatus() { return globalStatus; }
    }

    /**
     * One role-type entry from listRoleTypes with flags telling whether a company or a global
     * template already exists for it on the window.
     */
    public static final class RoleTypeChoice {
        private final String value;
        private final String label;
        private final boolean ownStatus;
        private final boolean globalStatus;

        private RoleTypeChoice(String value,String label,boolean ownStatus,boolean globalStatus) {
            this.value=value; this.label=label; this.ownStatus=ownStatus; this.globalStatus=globalStatus;
        }
        public String value() { return value; }
        public String label() { return label; }
        public boolean ownStatus() { return ownStatus; }
        public boolean globalStatus() { return globalStatus; }
    }

    public static final class RoleChoice {
        private final int id;
        private final String label;

        private RoleChoice(int id,String label) {
            this.id=id; this.label=label;
        }

        public int id() { return id; }
        public String label() { return label; }
    }

    /**
     * One stored row read by storedWindowRows: global means ScopeType G with no org, role or user;
     * personal means a user is set; role means a role is set; layout means the JSON has view
     * sections or non-empty fields or groups.
     */
    private static final class StoredLayer {
        private final int tabId; private final boolean global; private final boolean personal;
        private final boolean role; private final boolean locked; private final boolean layout;
        private final int id;
        private final long revision; private final String json; private final boolean versionTwo;
        private StoredLayer(int tabId,boolean global,boolean personal,boolean role,boolean locked,boolean layout,int id,long revision,
                String json,boolean versionTwo) {
            this.tabId=tabId; this.global=global; this.personal=personal; this.role=role; this.locked=locked; this.layout=layout; this.id=id;
            // A NULL FieldConfig becomes an empty string so the row still contributes to the
            // revision hash without a null check.
            this.revision=revision; this.json=json==null?"":json; this.versionTwo=versionTwo;
        }
    }

    /**
     * Session identity after identity() has checked it against the database; roleType may be null
     * when the role has no type.
     */
    private static final class Identity {
        private final int clientId;
        private final int orgId;
        private final int roleId;
        private final int userId;
        private final String roleType;

        private Identity(int clientId, int orgId, int roleId, int userId, String roleType) {
            this.clientId = clientId;
            this.orgId = orgId;
            this.roleId = roleId;
            this.userId = userId;
            this.roleType = roleType;
        }
    }

    /**
     * Id and revision of a row locked FOR UPDATE by lock.
     */
    private static final class Locked {
        private final int id;
        private final long revision;

        private Locked(int id, long revision) {
            this.id = id;
            this.revision = revision;
        }
    }

    /**
     * Scope and revision of a row locked by id in lockSelection.
     */
    private static final class LockedSelection {
        private final Scope scope;
        private final long revision;

        private LockedSelection(Scope scope, long revision) {
            this.scope = scope;
            this.revision = revision;
        }
    }

    /**
     * Holds only static members; no instances.
     */
    private TabCustomizationService() {
    }

    /**
     * Effective configuration for the session's own identity, read outside any transaction and
     * with no scope left out.
     */
    public static TabCustomizationConfig resolve(Properties ctx,int tabId) {
        return resolveActive(ctx,tabId);
    }

    /**
     * What the given scope would inherit: the same layer resolution with that scope's rows left
     * out; the scope must be authorized for the caller and its targets must exist.
     */
    public static TabCustomizationConfig resolveInherited(Properties ctx,int tabId,Scope excludedScope) {
        return resolveInherited(ctx,tabId,excludedScope,null);
    }

    private static TabCustomizationConfig resolveInherited(Properties ctx,int tabId,Scope excludedScope,String trxName) {
        if (excludedScope == null) throw new IllegalArgumentException("Falta el alcance que se excluirá.");
        authorizeScope(ctx,excludedScope); validateScopeTargets(excludedScope,trxName);
        // Authorization runs before resolution so an unauthorized caller learns nothing about
        // other scopes' rows.
        return resolveLayers(ctx,tabId,excludedScope,trxName);
    }

    private static TabCustomizationConfig resolveActive(Properties ctx,int tabId) {
        return resolveLayers(ctx,tabId,null,null);
    }

    /**
     * Folds the session's matching rows for one tab into one configuration: global template,
     * company template, role layer and personal layer, in that precedence order.
     */
    private static TabCustomizationConfig resolveLayers(Properties ctx,int tabId,Scope excluded,String trxName) {
        Identity identity = identity(ctx);
        authorizeTab(ctx, tabId);

        // Counts company template rows for the whole window, not only this tab, that carry more
        // than an empty layout once the lock key is removed. When any exist, global template rows
        // are skipped on every tab of the window, even tabs with no company row; a company row
        // holding only the lock does not count.
        boolean companyBaseline=DB.getSQLValueEx(trxName,
            "SELECT COUNT(*) FROM adempiere.AJ_Tab_Customization x "
                + "JOIN adempiere.AD_Tab t ON t.AD_Tab_ID=x.AD_Tab_ID "
                + "WHERE t.AD_Window_ID=(SELECT AD_Window_ID FROM adempiere.AD_Tab WHERE AD_Tab_ID=?) "
                + "AND x.ScopeType='C' AND x.AD_Client_ID=? AND x.RoleType=? "
                + "AND x.TargetOrg_ID IS NULL AND x.AD_Role_ID IS NULL AND x.AD_User_ID IS NULL "
                + "AND x.IsActive='Y' AND x.FieldConfig->>'version'='2' "
                + "AND x.FieldConfig - 'personalLocked' <> '{\"version\":2,\"fields\":{},\"groups\":{}}'::jsonb",
            tabId,identity.clientId,identity.roleType)>0;

        // The four OR branches pick the global template, the company template, the exact personal
        // row and the role row for the session. Personal and role rows use ScopeType G for a
        // client-zero session. ORDER BY ranks global 0, company 1, role 2, personal 3, then
        // Updated and id, so the merge loop sees the most specific layers last.
        String sql = "SELECT FieldConfig::text,(ScopeType='G' AND AD_Role_ID IS NULL AND AD_User_ID IS NULL),"
                + "AD_User_ID IS NOT NULL "
            + "FROM " + TABLE + " "
            + "WHERE AD_Tab_ID=? AND IsActive='Y' AND FieldConfig->>'version'='2' "
            + "AND (("
            + "    ScopeType='G' AND AD_Client_ID=0 AND RoleType=? AND TargetOrg_ID IS NULL AND AD_Role_ID IS NULL AND AD_User_ID IS NULL"
            + ") OR ("
            + "    ScopeType='C' AND AD_Client_ID=? AND RoleType=? AND TargetOrg_ID IS NULL AND AD_Role_ID IS NULL AND AD_User_ID IS NULL"
            + ") OR ("
            + "    ScopeType=? AND AD_Client_ID=? AND RoleType=? AND TargetOrg_ID=? AND AD_Role_ID=? AND AD_User_ID=?"
            + ") OR ("
            + "    ScopeType=? AND AD_Client_ID=? AND RoleType=? AND TargetOrg_ID IS NULL AND AD_Role_ID=? AND AD_User_ID IS NULL"
            + ")" + (excluded == null ? "" : ") AND NOT ("
            + "    ScopeType=? AND AD_Client_ID=? AND TargetOrg_ID IS NOT DISTINCT FROM ? "
            + "    AND RoleType IS NOT DISTINCT FROM ? AND AD_Role_ID IS NOT DISTINCT FROM ? AND AD_User_ID IS NOT DISTINCT FROM ?"
            ) + ") "
            + "ORDER BY CASE "
            + "WHEN AD_User_ID IS NOT NULL THEN 3 "
            + "WHEN AD_Role_ID IS NOT NULL THEN 2 "
            + "WHEN ScopeType='G' THEN 0 ELSE 1 END, Updated,AJ_Tab_Customization_ID";

        TabCustomizationConfig resolved = TabCustomizationConfig.empty();
        boolean effectiveLocked=false;
        try (PreparedStatement statement = DB.prepareStatement(sql,trxName)) {
            // Placeholders are bound strictly in SQL order: 14 for the four branches, then six
            // more for the exclusion clause starting at 15; reordering either side shifts every
            // later value.
            int parameter = 1;
            statement.setInt(parameter++, tabId);
            statement.setString(parameter++, identity.roleType);
            statement.setInt(parameter++, identity.clientId);
            statement.setString(parameter++, identity.roleType);
            statement.setString(parameter++, identity.clientId == 0 ? "G" : "C");
            statement.setInt(parameter++, identity.clientId);
            statement.setString(parameter++, identity.roleType);
            statement.setInt(parameter++, identity.orgId);
            statement.setInt(parameter++, identity.roleId);
            statement.setInt(parameter++, identity.userId);
            statement.setString(parameter++, identity.clientId == 0 ? "G" : "C");
            statement.setInt(parameter++, identity.clientId);
            statement.setString(parameter++, identity.roleType);
            statement.setInt(parameter++, identity.roleId);
            // Binds ScopeType, client, org, role type, role and user to the NOT clause, which uses
            // IS NOT DISTINCT FROM so null scope fields match NULL columns.
            if (excluded != null) bindScopeTargets(statement,parameter,excluded);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Column 3 is true for personal rows, so a user's own row can never lock the
                    // layout; column 2 marks bare global template rows.
                    TabCustomizationConfig candidate=TabCustomizationConfig.parse(rows.getString(1));
                    // Only shared (non-personal) layers contribute to the effective lock.
                    if(!rows.getBoolean(3)) effectiveLocked|=candidate.isPersonalLocked();
                    // A company template for the window supersedes the global template.
                    if(companyBaseline&&rows.getBoolean(2)) continue;
                    // Rows are folded in query order, each passed as the second argument to merge
                    // against what has been built so far.
                    resolved = TabCustomizationConfig.merge(resolved,candidate);
                }
            }
        } catch (SQLException exception) {
            throw new AdempiereException("No fue posible resolver la personalización de la pestaña.", exception);
        }
        // Stamps the result with the lock from shared layers only. Example: global row locked and
        // personal row unlocked gives a locked result; a personal row claiming the lock with no
        // shared lock gets the key removed.
        return withLock(resolved,effectiveLocked);
    }

    /**
     * Reads the single row stored for exactly this scope, no layering; with several matches the
     * newest by Updated then id wins, and with none an empty config with revision 0 and id 0 is
     * returned.
     */
    public static Saved load(Properties ctx,int tabId,Scope scope) {
        authorizeTab(ctx, tabId);
        authorizeScope(ctx, scope);
        validateScopeTargets(scope, null);
        String sql = "SELECT AJ_Tab_Customization_ID,FieldConfig::text,DefaultFontSize,Revision FROM " + TABLE + " "
            + "WHERE AD_Tab_ID=? AND ScopeType=? AND AD_Client_ID=? AND TargetOrg_ID IS NOT DISTINCT FROM ? "
            + "AND RoleType IS NOT DISTINCT FROM ? AND AD_Role_ID IS NOT DISTINCT FROM ? "
            + "AND AD_User_ID IS NOT DISTINCT FROM ? AND IsActive='Y' "
            + "ORDER BY Updated DESC,AJ_Tab_Customization_ID DESC LIMIT 1";
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            // bindScope fills the seven placeholders in the order tab, scope type, client, org,
            // role type, role, user, which matches the WHERE clause.
            bindScope(statement, 1, tabId, scope);
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) {
                    return new Saved(TabCustomizationConfig.empty(), 0L, 0, scope);
                }
                // stored() lets a non-null DefaultFontSize column override the desktop font size
                // in the JSON.
                return new Saved(stored(rows.getString(2), nullableInteger(rows, 3)), rows.getLong(4),
                    rows.getInt(1), scope);
            }
        } catch (SQLException exception) {
            throw new AdempiereException("No fue posible cargar la personalización de la pestaña.", exception);
        }
    }

    public static List<Selection> listSaved(Properties ctx,int tabId) {
        return listSaved(ctx,tabId,null);
    }

    /**
     * Lists active rows of the tab whose targets still exist and are active. System administrators
     * see every row, company administrators see all company rows of their own client, and everyone
     * else sees only rows that match their own personal scope exactly. The creator name falls back
     * to text built from CreatedBy when the user name is blank.
     */
    static List<Selection> listSaved(Properties ctx,int tabId,String trxName) {
        Identity identity=identity(ctx); authorizeTab(ctx,tabId);
        boolean systemAdministrator=isSystemAdministrator(ctx);
        // A role type 0 session on a positive client is neither system nor company administrator
        // here, so it falls into the own-scope filter.
        boolean companyAdministrator=!systemAdministrator&&identity.clientId>0&&"1".equals(identity.roleType);
        StringBuilder sql=new StringBuilder("SELECT x.AJ_Tab_Customization_ID,x.ScopeType,x.AD_Client_ID,"
                + "x.TargetOrg_ID,x.RoleType,x.AD_Role_ID,x.AD_User_ID,x.Updated,"
                + "COALESCE(NULLIF(BTRIM(u.Name),''),'Usuario #'||x.CreatedBy::text) "
                + "FROM " + TABLE + " x "
                + "LEFT JOIN adempiere.AD_User u ON u.AD_User_ID=x.CreatedBy "
                + "WHERE x.AD_Tab_ID=? AND x.IsActive='Y' AND ((x.ScopeType='G' AND x.AD_Client_ID=0) "
                + "OR (x.ScopeType='C' AND x.AD_Client_ID>0)) "
                + "AND (x.TargetOrg_ID IS NULL OR EXISTS (SELECT 1 FROM adempiere.AD_Org o "
                + "WHERE o.AD_Org_ID=x.TargetOrg_ID AND o.IsActive='Y' "
                + "AND (x.AD_Client_ID=0 OR o.AD_Client_ID=x.AD_Client_ID))) "
                + "AND (x.RoleType IS NULL OR EXISTS (SELECT 1 FROM adempiere.AD_Role rt "
                + "WHERE rt.Type=x.RoleType AND rt.IsActive='Y' "
                + "AND (x.AD_Client_ID=0 OR rt.AD_Client_ID=x.AD_Client_ID))) "
                + "AND (x.AD_Role_ID IS NULL OR EXISTS (SELECT 1 FROM adempiere.AD_Role r "
                + "WHERE r.AD_Role_ID=x.AD_Role_ID AND r.IsActive='Y' "
                + "AND (x.AD_Client_ID=0 OR r.AD_Client_ID=x.AD_Client_ID))) "
                + "AND (x.AD_User_ID IS NULL OR EXISTS (SELECT 1 FROM adempiere.AD_User au "
                + "WHERE au.AD_User_ID=x.AD_User_ID AND au.IsActive='Y' "
                + "AND (x.AD_Client_ID=0 OR au.AD_Client_ID IN (0,x.AD_Client_ID)) "
                + "AND (x.AD_Role_ID IS NULL OR EXISTS (SELECT 1 FROM adempiere.AD_User_Roles ur "
                + "WHERE ur.AD_User_ID=au.AD_User_ID AND ur.AD_Role_ID=x.AD_Role_ID "
                + "AND ur.IsActive='Y'"
                + "))))");
        List<Object> parameters=new ArrayList<>(); parameters.add(tabId);
        if(companyAdministrator){
            sql.append(" AND x.ScopeType='C' AND x.AD_Client_ID=?");
            parameters.add(identity.clientId);
        } else if(!systemAdministrator){
            // Fixed to ScopeType C; for a client-zero session that is not the system administrator
            // this yields no rows, because the base filter only accepts company rows with a
            // positive client.
            sql.append(" AND x.ScopeType='C' AND x.AD_Client_ID=? AND x.TargetOrg_ID IS NOT DISTINCT FROM ? "
                    + "AND x.RoleType IS NOT DISTINCT FROM ? "
                    + "AND x.AD_Role_ID IS NOT DISTINCT FROM ? AND x.AD_User_ID IS NOT DISTINCT FROM ?");
            parameters.add(identity.clientId);parameters.add(identity.orgId);
            parameters.add(identity.roleType);parameters.add(identity.roleId);
            parameters.add(identity.userId);
        }
        sql.append(" ORDER BY x.Updated DESC,x.AJ_Tab_Customization_ID DESC");
        List<Selection> result=new ArrayList<>();
        try(PreparedStatement statement=DB.prepareStatement(sql.toString(),trxName)){
            // setObject binds each collected value in the order it was appended; nulls are not
            // expected because identity fields are primitives.
            for(int index=0;index<parameters.size();index++) statement.setObject(index+1,parameters.get(index));
            try(ResultSet rows=statement.executeQuery()){
                while(rows.next()){
                    // Columns 2 to 7 hold scope type, client, org, role type, role and user in the
                    // order readScope reads them.
                    Scope scope=readScope(rows,2);
                    result.add(new Selection(rows.getInt(1),scope,rows.getTimestamp(8),rows.getString(9)));
                }
            }
        } catch(SQLException exception){
            throw new AdempiereException("No fue posible listar las personalizaciones guardadas.",exception);
        }
        return result;
    }

    public static Saved loadSelection(Properties ctx,int tabId,int id) {
        return loadSelection(ctx,tabId,id,null);
    }

    /**
     * Loads one row by id, but only if it belongs to this tab and is active; the scope is read
     * from the row and then authorized, so knowing an id does not let a caller read a scope they
     * cannot manage.
     */
    static Saved loadSelection(Properties ctx,int tabId,int id,String trxName) {
        // Ids of 0 or below are rejected before any query runs.
        if (id <= 0) throw new IllegalArgumentException("Personalización inválida.");
        authorizeTab(ctx, tabId);
        String sql="SELECT ScopeType,AD_Client_ID,TargetOrg_ID,RoleType,AD_Role_ID,AD_User_ID,FieldConfig::text,"
                + "DefaultFontSize,Revision FROM " + TABLE
                + " WHERE AJ_Tab_Customization_ID=? AND AD_Tab_ID=? AND IsActive='Y'";
        try(PreparedStatement statement=DB.prepareStatement(sql,trxName)){
            statement.setInt(1,id);
            statement.setInt(2,tabId);
            try(ResultSet row=statement.executeQuery()){
                if(!row.next()) throw new AdempiereException("La personalización seleccionada no existe o está inactiva.");
                // Authorization and target validation run on the stored scope, not on anything the
                // caller passed.
                Scope scope=readScope(row,1); authorizeScope(ctx,scope); validateScopeTargets(scope,trxName);
                return new Saved(stored(row.getString(7),nullableInteger(row,8)),row.getLong(9),id,scope);
            }
        } catch(SQLException exception){
            throw new AdempiereException("No fue posible cargar la personalización seleccionada.",exception);
        }
    }

    /**
     * Always throws UnsupportedOperationException; tab writes go through saveWindow.
     */
    public static long saveSelected(Properties ctx,int tabId,int id,long expectedRevision,
            TabCustomizationConfig configuration,String trxName) {
        throw new UnsupportedOperationException("Las escrituras por registro fueron reemplazadas por saveWindow().");
    }

    /**
     * Always throws UnsupportedOperationException; tab writes go through saveWindow.
     */
    public static long save(Properties ctx,int tabId,Scope scope,long expectedRevision,
            TabCustomizationConfig configuration,String trxName) {
        throw new UnsupportedOperationException("Las escrituras por pestaña fueron reemplazadas por saveWindow().");
    }

    /**
     * Snapshot for a shared target: the global template when global is true, otherwise the
     * administrator's company template for the given role type.
     */
    public static WindowSnapshot loadWindow(Properties ctx,int tabId,String roleType,boolean global) {
        return loadWindow(ctx,tabId,roleType,global,false,null,null);
    }

    /**
     * Snapshot of the caller's own personal layer for the session's role type; any valid identity
     * may load it.
     */
    public static WindowSnapshot loadPersonalWindow(Properties ctx,int tabId) {
        Identity identity=identity(ctx); return loadWindow(ctx,tabId,identity.roleType,false,true,null,null);
    }

    /**
     * Role-target snapshot; the administrator check runs first, and the global flag then follows
     * the actor's client so a client-zero administrator works on G-type role rows.
     */
    public static WindowSnapshot loadRoleWindow(Properties ctx,int tabId,String roleType,int roleId) {
        Identity identity=requireWindowAdministrator(ctx,false);
        return loadWindow(ctx,tabId,roleType,identity.clientId==0,false,Integer.valueOf(roleId),null);
    }

    /**
     * Builds the window snapshot: checks the actor and target, materializes native layouts, reads
     * stored layers, layers them per tab, computes inherited layouts and fingerprints everything
     * into a revision.
     */
    private static WindowSnapshot loadWindow(Properties ctx,int tabId,String roleType,boolean global,
            boolean personal,Integer roleTargetId,String trxName) {
        // Personal loads only need a valid identity; every other load needs an administrator, and
        // windowId also authorizes the tab.
        Identity actor=personal?identity(ctx):requireWindowAdministrator(ctx,global); int windowId=windowId(ctx,tabId);
        validateRoleType(roleType,trxName);
        // Global targets always use client zero; other targets use the actor's own client.
        int targetClientId=global?0:actor.clientId;
        // Sessions on client zero or on the delegate client may not load a company template; they
        // manage only the global template, while role and personal loads are exempt.
        if(!global&&!personal&&roleTargetId==null&&(targetClientId==0||targetClientId==GLOBAL_DELEGATE_CLIENT_ID))
            throw new SecurityException("Esta sesión administra exclusivamente el template global.");
        if(roleTargetId!=null)validateRoleTarget(actor,roleType,roleTargetId,trxName);
        // tabs holds the tabs the active role can reach and throws when there are none; allTabs
        // holds every active tab regardless of role.
        List<Integer> tabs=activeTabs(ctx,windowId,trxName); List<Integer> allTabs=allActiveTabs(windowId,trxName);
        Map<Integer,TabCustomizationConfig> natives=new LinkedHashMap<>();
        // Role-filtered natives drop encrypted fields and columns without access; allNatives keeps
        // every active field so hidden tabs still get a full base.
        for(Integer currentTab:tabs) natives.put(currentTab,nativeSnapshot(ctx,currentTab,trxName));
        Map<Integer,TabCustomizationConfig> allNatives=new LinkedHashMap<>();
        for(Integer currentTab:allTabs) allNatives.put(currentTab,nativeSnapshot(ctx,currentTab,trxName,false));
        // Personal loads also read the actor's own role layer, because personal rows sit on top of
        // it.
        Integer effectiveRoleTarget=personal?Integer.valueOf(actor.roleId):roleTargetId;
        List<StoredLayer> rows=storedWindowRows(windowId,roleType,targetClientId,effectiveRoleTarget,personal?actor:null,trxName);
        Map<Integer,TabCustomizationConfig> globalLayers=new LinkedHashMap<>(), ownLayers=new LinkedHashMap<>(),
            roleLayers=new LinkedHashMap<>(), personalLayers=new LinkedHashMap<>();
        boolean hasOwnLayers=false,hasRoleLayers=false,hasGlobalLayers=false,hasPersonalLayers=false;
        boolean effectiveLocked=false,selectedLocked=false;
        for(StoredLayer stored:rows){
            // Only version-two rows take part; other rows still reach the revision hash below.
            if(!stored.versionTwo) continue;
            // hasGlobalLayers turns on for any global row, even one that only carries the lock,
            // while the role and company flags need real layout content, so a lock-only company
            // row does not hide the global template.
            if(stored.global) hasGlobalLayers=true;
            else if(stored.personal) hasPersonalLayers=true;
            else if(stored.role) hasRoleLayers|=stored.layout; else hasOwnLayers|=stored.layout;
            // The combined lock ignores personal rows, as in resolveLayers.
            effectiveLocked|=stored.locked&&!stored.personal;
            // Picks the rows that count for the target's own lock flag: personal rows for a
            // personal load, role rows for a role target, global rows for a global target,
            // otherwise plain company rows that are neither global, role nor personal.
            boolean selected=personal?stored.personal:
                roleTargetId!=null?stored.role:global?stored.global
                    :!stored.global&&!stored.role&&!stored.personal;
            if(selected)selectedLocked|=stored.locked;
            TabCustomizationConfig layer=TabCustomizationConfig.parse(stored.json);
            // Each row is merged into the map for its layer kind per tab; rows arrive sorted by
            // tab, precedence and id, so within a layer later ids are merged last.
            Map<Integer,TabCustomizationConfig> owner=stored.global?globalLayers:stored.personal?personalLayers
                :stored.role?roleLayers:ownLayers;
            Integer owned=stored.tabId;
            owner.put(owned,TabCustomizationConfig.merge(owner.get(owned),layer));
        }
        Map<Integer,TabCustomizationConfig> all=new LinkedHashMap<>(),inherited=new LinkedHashMap<>();
        // Per tab the layout is native, then the shared template, then the role layer, then the
        // personal layer for personal loads. The shared template is the company layer if any
        // company row in the window has layout content, otherwise the global layer; so once one
        // tab has a company layout, tabs without one get no global template either.
        for(Integer currentTab:allTabs){
            TabCustomizationConfig nativeBase=allNatives.get(currentTab);
            TabCustomizationConfig sharedTemplate=hasOwnLayers?ownLayers.get(currentTab):globalLayers.get(currentTab);
            TabCustomizationConfig sharedInheritance=TabCustomizationConfig.merge(nativeBase,sharedTemplate);
            TabCustomizationConfig roleLayout=TabCustomizationConfig.merge(sharedInheritance,roleLayers.get(currentTab));
            TabCustomizationConfig value=personal?TabCustomizationConfig.merge(roleLayout,personalLayers.get(currentTab)):roleLayout;
            // Inherited layouts are kept only for tabs visible to the active role.
            if((personal||roleTargetId!=null)&&natives.containsKey(currentTab))
                inherited.put(currentTab,restrictToFields(personal?roleLayout:sharedInheritance,
                        natives.get(currentTab).fields().keySet()));
            // Every tab carries the combined shared lock, which isLayoutLocked later reads.
            all.put(currentTab,withLock(value,effectiveLocked));
        }
        Map<Integer,TabCustomizationConfig> effective=new LinkedHashMap<>();
        // Only role-visible tabs reach configs, each restricted to the fields that role may see.
        for(Integer currentTab:tabs){
            TabCustomizationConfig raw=all.get(currentTab);
            effective.put(currentTab,restrictToFields(raw,natives.get(currentTab).fields().keySet()));
        }
        // Revision rows cover every active tab, including those hidden from the active role.
        List<StoredLayer> revisionRows=new ArrayList<>();
        // Mirrors the template choice above: for non-global targets, global rows stop influencing
        // the revision once the company has its own layout, so a global edit then does not
        // invalidate company snapshots.
        for(StoredLayer stored:rows){
            // Once the company template has a layout, global rows no longer affect the revision.
            if(!global&&hasOwnLayers&&stored.global)continue;
            revisionRows.add(stored);
        }
        // The hash covers the full layered layouts of every tab plus the chosen rows, so a change
        // to dictionary fields or to any counted row changes the revision.
        long revision=windowRevision(windowId,roleType,targetClientId,global,all,revisionRows);
        // Target columns are filled only for personal loads, except targetRoleId which also holds
        // the role target; ownStatus reports the layer flag that matches the target kind.
        return new WindowSnapshot(tabId,windowId,roleType,global,personal,targetClientId,
            personal?Integer.valueOf(actor.orgId):null,personal?Integer.valueOf(actor.roleId):roleTargetId,
            personal?Integer.valueOf(actor.userId):null,
            revision,effective,all,inherited,selectedLocked,
            personal?hasPersonalLayers:roleTargetId!=null?hasRoleLayers:hasOwnLayers,hasGlobalLayers);
    }

    /**
     * Returns what the window would look like after a reset, without writing. The snapshot must
     * still match the current revision; personal and role targets fall back to their inherited
     * layout, a company target to native plus global template, and a global target to native
     * alone.
     */
    public static Map<Integer,TabCustomizationConfig> resetPreview(Properties ctx,WindowSnapshot snapshot) {
        requireSnapshot(snapshot);
        WindowSnapshot current=loadWindow(ctx,snapshot.anchorTabId,snapshot.roleType,snapshot.global,
            snapshot.personal,roleTarget(snapshot),null);
        if(current.revision!=snapshot.revision) throw conflict();
        if(snapshot.personal||targetRoleScoped(snapshot)) return current.inheritedConfigs;
        int windowId=current.windowId;
        // Role-visible tabs only, so the preview keys match the snapshot's configs.
        List<Integer> tabs=activeTabs(ctx,windowId,null);
        Map<Integer,TabCustomizationConfig> result=new LinkedHashMap<>(),globals=new LinkedHashMap<>();
        // A company reset falls back to the global template only.
        if(!snapshot.global)
            for(StoredLayer row:storedWindowRows(windowId,snapshot.roleType,0,null,null,null))
                if(row.global&&row.versionTwo&&tabs.contains(row.tabId))
                    globals.put(row.tabId,restrictToFields(TabCustomizationConfig.parse(row.json),
                        nativeSnapshot(ctx,row.tabId,null).fields().keySet()));
        // Tabs without a global row get the plain native layout because merge receives null as its
        // second argument.
        for(Integer currentTab:tabs)
            result.put(currentTab,TabCustomizationConfig.merge(nativeSnapshot(ctx,currentTab,null),globals.get(currentTab)));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Writes a whole window for the snapshot's target. Steps must stay in this order: caller
     * transaction, advisory locks, reload inside the transaction, lock and identity checks,
     * revision check, tab and field set checks, uniform fonts, then one upsert per tab; the
     * returned revision comes from a reload after the writes.
     */
    public static long saveWindow(Properties ctx,WindowSnapshot expected,
            Map<Integer,TabCustomizationConfig> configurations,String trxName) {
        requireTransaction(trxName); requireSnapshot(expected); if(configurations==null)
            throw new IllegalArgumentException("Falta la configuración completa de la ventana.");
        // Locks are taken before reloading, so the revision comparison and the writes happen while
        // other writers of the same keys wait until this transaction ends.
        Identity actor=requireWindowAdministrator(ctx,expected.global,expected.personal); lockWindow(expected,trxName);
        WindowSnapshot current=loadWindow(ctx,expected.anchorTabId,expected.roleType,expected.global,
            expected.personal,roleTarget(expected),trxName); ensureLayoutUnlocked(current);
        // The session may have changed since the snapshot was taken, so client, window, personal
        // flag and target ids must all match the reloaded snapshot.
        if(current.targetClientId!=expected.targetClientId||current.windowId!=expected.windowId
            ||current.personal!=expected.personal||!equal(current.targetOrgId,expected.targetOrgId)
            ||!equal(current.targetRoleId,expected.targetRoleId)
            ||!equal(current.targetUserId,expected.targetUserId))
            throw new SecurityException("La identidad o la ventana activa cambió.");
        if(current.revision!=expected.revision) throw conflict();
        // The caller must send exactly the role-visible tabs; a tab that became visible or hidden
        // since loading forces a reload.
        if(!configurations.keySet().equals(current.configs.keySet()))
            throw new AdempiereException("La lista de pestañas activas cambió; vuelve a cargar la ventana.");
        validateWindowFonts(configurations);
        for(Map.Entry<Integer,TabCustomizationConfig> entry:configurations.entrySet()){
            // Each tab must carry exactly its visible field ids, no more and no fewer, so field
            // visibility cannot widen through a save.
            if(entry.getValue()==null||!entry.getValue().fields().keySet().equals(current.configs.get(entry.getKey()).fields().keySet()))
                throw new AdempiereException("La captura debe incluir todos los campos activos de cada pestaña.");
            TabCustomizationConfig persisted=entry.getValue();
            TabCustomizationConfig inherited=current.inheritedConfigs.get(entry.getKey());
            // Personal and role targets store only what differs from their inherited layout;
            // shared targets store the full layout.
            if(inherited!=null)persisted=layoutDelta(persisted,inherited);
            upsertWindowTab(actor,entry.getKey(),expected,persisted,trxName);
        }
        return loadWindow(ctx,expected.anchorTabId,expected.roleType,expected.global,expected.personal,
            roleTarget(expected),trxName).revision;
    }

    /**
     * Reduces an incoming layout to its difference from the inherited one: drops the lock key,
     * drops view sections equal by string form, and prunes field and group entries recursively.
     * Example: field 101 desktop {visible:true,seqNo:10} against inherited {visible:true,seqNo:20}
     * keeps only desktop.seqNo 10 for that field.
     */
    private static TabCustomizationConfig layoutDelta(TabCustomizationConfig incoming,TabCustomizationConfig inherited){
        JSONObject copy=incoming.copy(); JSONObject base=inherited.copy(); copy.remove("personalLocked");
        pruneEqual(copy,base,"desktop"); pruneEqual(copy,base,"grid"); pruneEqual(copy,base,"mobile");
        pruneMap(copy,base,"fields"); pruneMap(copy,base,"groups");
        return TabCustomizationConfig.parse(copy.toString());
    }
    /**
     * Keys present only in the incoming section are kept; nested objects are pruned recursively
     * and removed when they end up empty; plain values are removed when their string forms match.
     */
    private static void pruneMap(JSONObject copy,JSONObject base,String section){
        JSONObject values=copy.optJSONObject(section), source=base.optJSONObject(section); if(values==null||source==null)return;
        for(String key:new HashSet<>(values.keySet())){
            Object current=values.get(key),old=source.has(key)?source.get(key):null;
            if(old instanceof JSONObject&&current instanceof JSONObject){pruneObject((JSONObject)current,(JSONObject)old);if(((JSONObject)current).length()==0)values.remove(key);}
            else if(old!=null&&String.valueOf(current).equals(String.valueOf(old)))values.remove(key);
        }
    }
    /**
     * Same recursive pruning for one nested object; keys the inherited side lacks are always kept.
     */
    private static void pruneObject(JSONObject copy,JSONObject base){
        for(String key:new HashSet<>(copy.keySet())){
            if(!base.has(key))continue; Object current=copy.get(key),old=base.get(key);
            if(current instanceof JSONObject&&old instanceof JSONObject){pruneObject((JSONObject)current,(JSONObject)old);if(((JSONObject)current).length()==0)copy.remove(key);}
            else if(String.valueOf(current).equals(String.valueOf(old)))copy.remove(key);
        }
    }
    /**
     * Removes a root view section only when both sides have it and their string forms are
     * identical.
     */
    private static void pruneEqual(JSONObject copy,JSONObject base,String section){if(copy.has(section)&&base.has(section)&&String.valueOf(copy.get(section)).equals(String.valueOf(base.get(section))))copy.remove(section);}

    /**
     * Clears the target's rows for every role-visible tab after the same guard sequence as
     * saveWindow, so the target falls back to its inherited layers; the new revision is returned
     * from a reload.
     */
    public static long resetWindow(Properties ctx,WindowSnapshot expected,String trxName) {
        requireTransaction(trxName); requireSnapshot(expected);
        Identity actor=requireWindowAdministrator(ctx,expected.global,expected.personal); lockWindow(expected,trxName);
        WindowSnapshot current=loadWindow(ctx,expected.anchorTabId,expected.roleType,expected.global,
            expected.personal,roleTarget(expected),trxName); ensureLayoutUnlocked(current);
        if(current.targetClientId!=expected.targetClientId||current.windowId!=expected.windowId
            ||current.personal!=expected.personal||!equal(current.targetOrgId,expected.targetOrgId)
            ||!equal(current.targetRoleId,expected.targetRoleId)
            ||!equal(current.targetUserId,expected.targetUserId))
            throw new SecurityException("La identidad o la ventana activa cambió.");
        if(current.revision!=expected.revision) throw conflict();
        // Locked rows stay active with an empty layout; all other rows are deactivated.
        String sql="UPDATE " + TABLE + " SET "
                + "IsActive=CASE WHEN FieldConfig->>'personalLocked'='true' THEN 'Y' ELSE 'N' END,"
                + "FieldConfig=CASE WHEN FieldConfig->>'personalLocked'='true' "
                + "THEN '{\"version\":2,\"fields\":{},\"groups\":{},\"personalLocked\":true}'::jsonb "
                + "ELSE FieldConfig END,Revision=Revision+1,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
            + "WHERE AD_Tab_ID=? AND ScopeType=? AND AD_Client_ID=? AND RoleType=?" + (expected.personal
                ? " AND TargetOrg_ID=? AND AD_Role_ID=? AND AD_User_ID=?" :
                targetRoleScoped(expected)?" AND TargetOrg_ID IS NULL AND AD_Role_ID=? AND AD_User_ID IS NULL"
                :" AND TargetOrg_ID IS NULL AND AD_Role_ID IS NULL AND AD_User_ID IS NULL") + " AND IsActive='Y'";
        try(PreparedStatement statement=DB.prepareStatement(sql,trxName)){
            // Only role-visible tabs are reset, so rows on tabs hidden from the role stay
            // untouched.
            for(Integer tab:current.configs.keySet()){
                statement.setInt(1,actor.userId); statement.setInt(2,tab);
                // The first five placeholders are fixed; the target-specific ones follow from
                // position 6 in the same order as the appended WHERE text.
                statement.setString(3,scopeType(expected)); statement.setInt(4,expected.targetClientId); statement.setString(5,expected.roleType);
                if(expected.personal){statement.setInt(6,expected.targetOrgId);statement.setInt(7,expected.targetRoleId);statement.setInt(8,expected.targetUserId);}
                else if(targetRoleScoped(expected))statement.setInt(6,expected.targetRoleId);
                statement.addBatch();
            }
            statement.executeBatch();
        } catch(SQLException exception){throw new AdempiereException("No fue posible restablecer la ventana.",exception);}
        return loadWindow(ctx,expected.anchorTabId,expected.roleType,expected.global,expected.personal,
            roleTarget(expected),trxName).revision;
    }

    /**
     * True when any shared layer for the session carries the lock, as resolved by resolveLayers;
     * personal rows never count.
     */
    public static boolean isPersonalCustomizationLocked(Properties ctx,int tabId){
        return resolve(ctx,tabId).isPersonalLocked();
    }

    /**
     * Sets or clears the lock on the shared target of the snapshot for every role-visible tab,
     * inside the caller's transaction and after the usual lock, identity and revision checks;
     * personal snapshots are refused.
     */
    public static long setPersonalCustomizationLocked(Properties ctx,WindowSnapshot expected,
            boolean locked,String trxName){
        requireTransaction(trxName); requireSnapshot(expected);
        if(expected.personal)throw new SecurityException("El bloqueo solo aplica a destinos compartidos.");
        Identity actor=requireWindowAdministrator(ctx,expected.global,false); Scope scope=sharedScope(expected);
        lockWindow(expected,trxName);
        WindowSnapshot current=loadWindow(ctx,expected.anchorTabId,expected.roleType,expected.global,
            false,roleTarget(expected),trxName); verifySnapshotIdentity(expected,current);
        if(current.revision!=expected.revision)throw conflict();
        for(Integer tab:current.configs.keySet()){
            // lockLayout also finds inactive rows; their layout is read as empty, so reactivating
            // one stores just the lock.
            LockedLayout row=lockLayout(tab,scope,trxName);
            TabCustomizationConfig config=row==null?TabCustomizationConfig.empty():row.config;
            // Tabs already in the requested state are skipped, so an unchanged tab is not written
            // and its revision does not move.
            if(config.isPersonalLocked()==locked)continue;
            TabCustomizationConfig updated=withLock(config,locked);
            // update re-checks the revision read under FOR UPDATE and reactivates the row; insert
            // creates a row for tabs that had none.
            if(row==null)insert(actor,tab,scope,updated,trxName);
            else update(actor,row.id,row.revision,updated,trxName);
        }
        return loadWindow(ctx,expected.anchorTabId,expected.roleType,expected.global,false,
            roleTarget(expected),trxName).revision;
    }

    /**
     * Returns the same object when it is already in the requested state. Clearing removes the key,
     * so a stored false also disappears: {"personalLocked":false} with locked false yields a
     * config without the key.
     */
    private static TabCustomizationConfig withLock(TabCustomizationConfig config,boolean locked){
        if(locked&&config.isPersonalLocked()||!locked&&config.personalLocked()==null)return config;
        JSONObject json=config.copy();
        if(locked)json.put("personalLocked",true); else json.remove("personalLocked");
        return TabCustomizationConfig.parse(json.toString());
    }
    /**
     * Shared targets never narrow on org or user; targetRoleId is null unless the snapshot is for
     * a role.
     */
    private static Scope sharedScope(WindowSnapshot snapshot){
        return Scope.of(snapshot.global,snapshot.targetClientId,null,snapshot.roleType,snapshot.targetRoleId,null);
    }
    /**
     * Same identity comparison that saveWindow and resetWindow perform inline.
     */
    private static void verifySnapshotIdentity(WindowSnapshot expected,WindowSnapshot current){
        if(current.targetClientId!=expected.targetClientId||current.windowId!=expected.windowId
                ||current.personal!=expected.personal||!equal(current.targetOrgId,expected.targetOrgId)
                ||!equal(current.targetRoleId,expected.targetRoleId)||!equal(current.targetUserId,expected.targetUserId))
            throw new SecurityException("La identidad o la ventana activa cambió.");
    }
    private static void ensureLayoutUnlocked(WindowSnapshot snapshot){
        if(snapshot.isLayoutLocked())
            throw new SecurityException("Las modificaciones de esta ventana están bloqueadas para el destino seleccionado.");
    }

    /**
     * Lists active values of the reference list behind the AD_Role Type column, with the es_CL
     * translation when present, plus flags for an existing company and global template on this
     * window; only role types 0 and 1 may call it.
     */
    public static List<RoleTypeChoice> listRoleTypes(Properties ctx,int tabId) {
        Identity identity=identity(ctx); if(!"0".equals(identity.roleType)&&!"1".equals(identity.roleType))
            throw new SecurityException("El rol activo no administra personalizaciones."); int windowId=windowId(ctx,tabId);
        String sql="SELECT l.Value,COALESCE(NULLIF(BTRIM(lt.Name),''),l.Name),"
            + "EXISTS(SELECT 1 FROM " + TABLE + " x JOIN adempiere.AD_Tab xt ON xt.AD_Tab_ID=x.AD_Tab_ID "
            + "WHERE xt.AD_Window_ID=? AND x.IsActive='Y' AND x.FieldConfig->>'version'='2' "
            + "AND x.ScopeType='C' AND x.AD_Client_ID=? AND x.RoleType=l.Value "
            + "AND x.TargetOrg_ID IS NULL AND x.AD_Role_ID IS NULL AND x.AD_User_ID IS NULL),"
            + "EXISTS(SELECT 1 FROM " + TABLE + " g JOIN adempiere.AD_Tab gt ON gt.AD_Tab_ID=g.AD_Tab_ID "
            + "WHERE gt.AD_Window_ID=? AND g.IsActive='Y' AND g.FieldConfig->>'version'='2' "
            + "AND g.ScopeType='G' AND g.AD_Client_ID=0 AND g.RoleType=l.Value "
            + "AND g.TargetOrg_ID IS NULL AND g.AD_Role_ID IS NULL AND g.AD_User_ID IS NULL) "
            + "FROM adempiere.AD_Table t JOIN adempiere.AD_Column c ON c.AD_Table_ID=t.AD_Table_ID "
            + "JOIN adempiere.AD_Ref_List l ON l.AD_Reference_ID=c.AD_Reference_Value_ID AND l.IsActive='Y' "
            + "LEFT JOIN adempiere.AD_Ref_List_Trl lt ON lt.AD_Ref_List_ID=l.AD_Ref_List_ID AND lt.AD_Language='es_CL' "
            + "WHERE t.TableName='AD_Role' AND c.ColumnName='Type' AND t.IsActive='Y' AND c.IsActive='Y' "
            + "ORDER BY COALESCE(NULLIF(BTRIM(lt.Name),''),l.Name),l.Value,l.AD_Ref_List_ID";
        List<RoleTypeChoice> result=new ArrayList<>();
        try(PreparedStatement statement=DB.prepareStatement(sql,null)){
            // The first EXISTS takes the window and client, the second only the window.
            statement.setInt(1,windowId);statement.setInt(2,identity.clientId);statement.setInt(3,windowId);
            try(ResultSet rows=statement.executeQuery()){while(rows.next())
                result.add(new RoleTypeChoice(rows.getString(1),rows.getString(2),rows.getBoolean(3),rows.getBoolean(4)));}
        } catch(SQLException exception){throw new AdempiereException("No fue posible listar los tipos de rol.",exception);}
        return Collections.unmodifiableList(result);
    }

    /**
     * Rejects non-positive ids, inactive tabs and tabs of inactive windows; client-zero sessions
     * skip the window-access check, while others need window access from the role.
     */
    public static void authorizeTab(Properties ctx, int tabId) {
        Identity identity = identity(ctx);
        if (tabId <= 0) {
            throw new SecurityException("Pestaña inválida.");
        }
        String sql = "SELECT t.AD_Window_ID FROM adempiere.AD_Tab t "
            + "JOIN adempiere.AD_Window w ON w.AD_Window_ID=t.AD_Window_ID AND w.IsActive='Y' "
            + "WHERE t.AD_Tab_ID=? AND t.IsActive='Y'";
        int windowId = DB.getSQLValueEx(null, sql, tabId);
        // windowId of 0 or below covers a tab or window that is missing or inactive.
        if (windowId <= 0 || identity.clientId > 0 && MRole.getDefault(ctx,true).getWindowAccess(windowId)==null) {
            throw new SecurityException("El rol activo no tiene acceso a la pestaña solicitada.");
        }
    }

    /**
     * Any identity failure yields false, so callers can use this as a plain check; role types 0
     * and 1 count as administrators on any client.
     */
    public static boolean isAdministrator(Properties ctx) {
        Identity identity;
        try {
            identity = identity(ctx);
        } catch (RuntimeException denied) {
            return false;
        }
        return "0".equals(identity.roleType) || "1".equals(identity.roleType);
    }

    /** System administrator is the global template owner, not any company administrator. */
    public static boolean isSystemAdministrator(Properties ctx) {
        Identity identity;
        try {
            identity=identity(ctx);
        } catch(RuntimeException denied) {
            return false;
        }
        // Requires both client zero and role type 0; a role type 0 session on a company client is
        // not the system administrator.
        return identity.clientId==0&&"0".equals(identity.roleType);
    }

    /**
     * The system administrator may use any scope; anyone may use their own exact personal scope; a
     * company administrator may use any non-global scope of their own client. Example: a type 1
     * admin on client 5 may load a scope on client 5 for any org, role or user, but not a global
     * one.
     */
    private static void authorizeScope(Properties ctx, Scope scope) {
        if (scope == null) {
            throw new IllegalArgumentException("Falta el alcance de personalización.");
        }
        Identity identity = identity(ctx);
        if (isSystemAdministrator(ctx)) {
            return;
        }
        if (!scope.equals(Scope.personal(ctx))) {
            if (identity.clientId <= 0 || !"1".equals(identity.roleType) || scope.global || scope.clientId != identity.clientId) {
                throw new SecurityException("El usuario no puede administrar el alcance solicitado.");
            }
        }
    }

    /**
     * Rebuilds and checks the session identity on every call: all four context keys must exist,
     * ids must be in range, and the active role must be assigned to the active user exactly once.
     */
    private static Identity identity(Properties ctx) {
        if (ctx == null || !ctx.containsKey("#AD_Client_ID") || !ctx.containsKey("#AD_Org_ID")
            || !ctx.containsKey("#AD_Role_ID") || !ctx.containsKey("#AD_User_ID")) {
            throw new SecurityException("Falta el contexto de identidad completo.");
        }
        int clientId = Env.getAD_Client_ID(ctx);
        int orgId = Env.getAD_Org_ID(ctx);
        int roleId = Env.getAD_Role_ID(ctx);
        int userId = Env.getAD_User_ID(ctx);
        // Client, org and role may be zero; the user must be positive.
        if (clientId < 0 || orgId < 0 || roleId < 0 || userId <= 0) {
            throw new SecurityException("La identidad activa es inválida.");
        }
        // The user must belong to client zero or the session client, while the role must belong to
        // the session client itself; user, role and assignment must all be active.
        String sql = "SELECT r.Type FROM adempiere.AD_User u "
            + "JOIN adempiere.AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID AND ur.IsActive='Y' "
            + "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y' "
            + "WHERE u.AD_User_ID=? AND u.IsActive='Y' AND u.AD_Client_ID IN (0,?) "
            + "AND r.AD_Role_ID=? AND r.AD_Client_ID=?";
        String roleType;
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            statement.setInt(1,userId);
            statement.setInt(2,clientId);
            statement.setInt(3,roleId);
            statement.setInt(4,clientId);
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) {
                    throw new SecurityException("El rol activo no está asignado al usuario.");
                }
                roleType=rows.getString(1);
                // A second matching row is treated as an error rather than picking one.
                if (rows.next()) {
                    throw new SecurityException("La asignación del rol activo es ambigua.");
                }
            }
        } catch (SQLException exception) {
            throw new AdempiereException("No fue posible validar la identidad activa.", exception);
        }
        // A null role type passes here; later checks compare against 0 and 1 and so reject it.
        if (roleType!=null&&roleType.length()!=1) {
            throw new SecurityException("El rol activo tiene un tipo inválido.");
        }
        // Org zero is accepted without a lookup; any other org must be active and belong to the
        // session client.
        if (orgId > 0 && DB.getSQLValueEx(null,
            "SELECT COUNT(*) FROM adempiere.AD_Org WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'",
            orgId,clientId)!=1) {
            throw new SecurityException("La organización activa no pertenece a la compañía.");
        }
        return new Identity(clientId,orgId,roleId,userId,roleType);
    }

    private static Identity requireWindowAdministrator(Properties ctx,boolean global) {
        return requireWindowAdministrator(ctx,global,false);
    }

    /**
     * Personal targets only need a valid identity and may not be global; other targets need role
     * type 0 or 1, and the global template additionally needs client zero or the delegate client.
     */
    private static Identity requireWindowAdministrator(Properties ctx,boolean global,boolean personal) {
        Identity actor=identity(ctx); if(personal){if(global)throw new SecurityException("El alcance personal no puede ser global.");return actor;}
        if(!"0".equals(actor.roleType)&&!"1".equals(actor.roleType))
            throw new SecurityException("El rol activo no administra personalizaciones."); if(global&&actor.clientId!=0&&actor.clientId!=GLOBAL_DELEGATE_CLIENT_ID)
            throw new SecurityException("La sesión activa no puede administrar el template global."); return actor;
    }

    /**
     * authorizeTab runs first, so by the time this lookup runs the window is known to be active
     * and accessible.
     */
    private static int windowId(Properties ctx,int tabId){
        authorizeTab(ctx,tabId); int value=DB.getSQLValueEx(null,"SELECT AD_Window_ID FROM adempiere.AD_Tab WHERE AD_Tab_ID=? AND IsActive='Y'",tabId);
        if(value<=0)throw new SecurityException("La pestaña no pertenece a una ventana activa."); return value;
    }

    /**
     * The role type must be one character and match exactly one active list entry of the AD_Role
     * Type reference; null or empty values fail immediately.
     */
    private static void validateRoleType(String roleType,String trxName){
        if(roleType==null||roleType.length()!=1||DB.getSQLValueEx(trxName,"SELECT COUNT(*) FROM adempiere.AD_Table t JOIN adempiere.AD_Column c ON c.AD_Table_ID=t.AD_Table_ID JOIN adempiere.AD_Ref_List l ON l.AD_Reference_ID=c.AD_Reference_Value_ID WHERE t.TableName='AD_Role' AND c.ColumnName='Type' AND t.IsActive='Y' AND c.IsActive='Y' AND l.IsActive='Y' AND l.Value=?",roleType)!=1)
            throw new AdempiereException("El tipo de rol no está activo en el diccionario.");
    }

    /**
     * The role must be active, of the given type and belong to the actor's own client; for a
     * client-zero actor only client-zero roles qualify.
     */
    private static void validateRoleTarget(Identity actor,String roleType,int roleId,String trxName){
        if(!"0".equals(actor.roleType)&&!"1".equals(actor.roleType))throw new SecurityException("El rol activo no administra personalizaciones.");
        validateRoleType(roleType,trxName);
        if(roleId>=0&&DB.getSQLValueEx(trxName,"SELECT COUNT(*) FROM adempiere.AD_Role WHERE AD_Role_ID=? AND AD_Client_ID=? AND Type=? AND IsActive='Y'",roleId,actor.clientId,roleType)==1)return;
        throw new SecurityException("El rol seleccionado no pertenece a la compañía o al tipo indicado.");
    }

    /**
     * Only roles of the administrator's own client and the validated type, ordered by name then
     * id.
     */
    public static List<RoleChoice> listRoles(Properties ctx,String roleType){
        Identity actor=requireWindowAdministrator(ctx,false);validateRoleType(roleType,null);
        List<RoleChoice>result=new ArrayList<>();
        String sql="SELECT r.AD_Role_ID,r.Name FROM adempiere.AD_Role r WHERE r.AD_Client_ID=? AND r.Type=? AND r.IsActive='Y' ORDER BY r.Name,r.AD_Role_ID";
        try(PreparedStatement statement=DB.prepareStatement(sql,null)){statement.setInt(1,actor.clientId);statement.setString(2,roleType);
            try(ResultSet rows=statement.executeQuery()){while(rows.next())result.add(new RoleChoice(rows.getInt(1),rows.getString(2)));}
        }catch(SQLException exception){throw new AdempiereException("No fue posible listar los roles de la compañía.",exception);}
        return Collections.unmodifiableList(result);
    }

    /**
     * Client-zero sessions get every active tab; others need both table access and table access
     * level on each tab's table. Order is SeqNo then id, and an empty result throws.
     */
    private static List<Integer> activeTabs(Properties ctx,int windowId,String trxName){
        List<Integer> result=new ArrayList<>(); MRole role=MRole.getDefault(ctx,true);
        String sql="SELECT AD_Tab_ID,AD_Table_ID FROM adempiere.AD_Tab WHERE AD_Window_ID=? AND IsActive='Y' ORDER BY SeqNo,AD_Tab_ID";
        try(PreparedStatement statement=DB.prepareStatement(sql,trxName)){statement.setInt(1,windowId);
            try(ResultSet rows=statement.executeQuery()){while(rows.next()){
                int tableId=rows.getInt(2); if(Env.getAD_Client_ID(ctx)==0||role.isTableAccess(tableId,true)&&role.isTableAccessLevel(tableId,true))result.add(rows.getInt(1));
            }}
        }catch(SQLException exception){throw new AdempiereException("No fue posible listar las pestañas de la ventana.",exception);}
        if(result.isEmpty())throw new AdempiereException("La ventana no contiene pestañas activas.");
        return result;
    }

    /**
     * No role filter and no error on empty; hidden tabs still get native layouts and revision
     * coverage.
     */
    private static List<Integer> allActiveTabs(int windowId,String trxName){
        List<Integer> result=new ArrayList<>(); String sql="SELECT AD_Tab_ID FROM adempiere.AD_Tab WHERE AD_Window_ID=? AND IsActive='Y' ORDER BY SeqNo,AD_Tab_ID";
        try(PreparedStatement statement=DB.prepareStatement(sql,trxName)){statement.setInt(1,windowId);
            try(ResultSet rows=statement.executeQuery()){while(rows.next())result.add(rows.getInt(1));}}
        catch(SQLException exception){throw new AdempiereException("No fue posible completar la captura privada de pestañas.",exception);}
        return result;
    }

    /**
     * Reads the stored rows of a window for one role type: bare global rows always, company rows
     * only for a positive client, role rows when a role target is given, and exact personal rows
     * when an identity is given. Sorted by tab, layer precedence and id.
     */
    private static List<StoredLayer> storedWindowRows(int windowId,String roleType,int targetClientId,
            Integer roleTargetId,Identity personal,String trxName){
        String sql="SELECT x.AD_Tab_ID,x.ScopeType,x.AD_Client_ID,x.AJ_Tab_Customization_ID,x.Revision,"
                + "x.FieldConfig::text,(x.FieldConfig->>'version'='2'),"
                + "x.TargetOrg_ID,x.AD_Role_ID,x.AD_User_ID FROM "+TABLE+" x JOIN adempiere.AD_Tab t ON t.AD_Tab_ID=x.AD_Tab_ID "
                + "AND t.AD_Window_ID=? AND t.IsActive='Y' WHERE x.IsActive='Y' AND x.RoleType=? AND "
                + "((x.ScopeType='G' AND x.AD_Client_ID=0 AND x.TargetOrg_ID IS NULL AND x.AD_Role_ID IS NULL AND x.AD_User_ID IS NULL)"
                + (targetClientId==0?"":" OR (x.ScopeType='C' AND x.AD_Client_ID=? AND x.TargetOrg_ID IS NULL AND x.AD_Role_ID IS NULL AND x.AD_User_ID IS NULL)")
                + (roleTargetId==null?"":" OR (x.ScopeType=? AND x.AD_Client_ID=? AND x.TargetOrg_ID IS NULL AND x.AD_Role_ID=? AND x.AD_User_ID IS NULL)")
                + (personal==null?"":" OR (x.ScopeType=? AND x.AD_Client_ID=? AND x.TargetOrg_ID=? AND x.AD_Role_ID=? AND x.AD_User_ID=?)")
                + ") ORDER BY x.AD_Tab_ID,CASE WHEN x.AD_User_ID IS NOT NULL THEN 3 WHEN x.AD_Role_ID IS NOT NULL THEN 2 WHEN x.ScopeType='G' THEN 0 ELSE 1 END,"
                + "x.AJ_Tab_Customization_ID";
        List<StoredLayer>result=new ArrayList<>();
        // Placeholders are bound only for the clauses that were appended, in the same order; the
        // conditions here must stay in step with the string above.
        try(PreparedStatement statement=DB.prepareStatement(sql,trxName)){int p=1;statement.setInt(p++,windowId);statement.setString(p++,roleType);
            if(targetClientId>0)statement.setInt(p++,targetClientId);
            if(roleTargetId!=null){statement.setString(p++,targetClientId==0?"G":"C");statement.setInt(p++,targetClientId);statement.setInt(p++,roleTargetId);}
            if(personal!=null){statement.setString(p++,personal.clientId==0?"G":"C");statement.setInt(p++,personal.clientId);statement.setInt(p++,personal.orgId);statement.setInt(p++,personal.roleId);statement.setInt(p,personal.userId);}
            try(ResultSet rows=statement.executeQuery()){while(rows.next()){
                TabCustomizationConfig configuration=TabCustomizationConfig.parse(rows.getString(6));
                JSONObject json=configuration.copy();
                // A row counts as layout when it has any root view section or non-empty fields or
                // groups; a row holding only the lock does not.
                boolean layout=json.has("desktop")||json.has("grid")||json.has("mobile")||
                    json.getJSONObject("fields").length()>0||json.getJSONObject("groups").length()>0;
                // A G row with any target column set is not global here, so it is classified by
                // its role or user column instead.
                result.add(new StoredLayer(rows.getInt(1),"G".equals(rows.getString(2))&&rows.getObject(8)==null&&rows.getObject(9)==null&&rows.getObject(10)==null,rows.getObject(10)!=null,rows.getObject(9)!=null,
                    configuration.isPersonalLocked(),layout,rows.getInt(4),rows.getLong(5),rows.getString(6),rows.getBoolean(7)));}}
        } catch(SQLException exception){throw new AdempiereException("No fue posible cargar la captura de ventana.",exception);}
        return result;
    }

    /**
     * Personal snapshots store the actor's role id in targetRoleId, but reloading them must not
     * add a role target, so null is returned for them.
     */
    private static Integer roleTarget(WindowSnapshot snapshot){return snapshot.personal?null:snapshot.targetRoleId;}

    /**
     * Default form filters by role access, which is what configs and field checks rely on.
     */
    private static TabCustomizationConfig nativeSnapshot(Properties ctx,int tabId,String trxName){
        return nativeSnapshot(ctx,tabId,trxName,true);
    }

    /**
     * Builds a version-two layout from the dictionary fields of one tab: es_CL label with fallback
     * to the base name, mandatory from the field or else the column, and desktop, grid and mobile
     * sections with visibility, sequence and read-only; mobile copies the desktop values.
     */
    private static TabCustomizationConfig nativeSnapshot(Properties ctx,int tabId,String trxName,boolean applyRoleAccess){
        JSONObject output=new JSONObject().put("version",2); JSONObject fields=new JSONObject(); JSONObject groups=new JSONObject();
        MRole role=MRole.getDefault(ctx,false);
        String sql="SELECT f.AD_Field_ID,COALESCE(NULLIF(BTRIM(ft.Name),''),f.Name),f.IsDisplayed,"
                + "COALESCE(f.IsDisplayedGrid,f.IsDisplayed),f.SeqNo,COALESCE(f.SeqNoGrid,f.SeqNo),"
                + "f.IsReadOnly,COALESCE(NULLIF(f.IsMandatory,''),c.IsMandatory),"
                + "COALESCE(NULLIF(BTRIM(fg.Name),''),''),"
                + "COALESCE(NULLIF(BTRIM(fgt.Name),''),fg.Name,''),"
                + "c.AD_Table_ID,c.AD_Column_ID,f.IsEncrypted,c.IsEncrypted FROM adempiere.AD_Field f JOIN adempiere.AD_Column c "
                + "ON c.AD_Column_ID=f.AD_Column_ID AND c.IsActive='Y' "
                + "LEFT JOIN adempiere.AD_Field_Trl ft ON ft.AD_Field_ID=f.AD_Field_ID AND ft.AD_Language='es_CL' "
                + "LEFT JOIN adempiere.AD_FieldGroup fg ON fg.AD_FieldGroup_ID=f.AD_FieldGroup_ID "
                + "LEFT JOIN adempiere.AD_FieldGroup_Trl fgt ON fgt.AD_FieldGroup_ID=fg.AD_FieldGroup_ID "
                + "AND fgt.AD_Language='es_CL' "
                + "WHERE f.AD_Tab_ID=? AND f.IsActive='Y' ORDER BY f.SeqNo,f.AD_Field_ID";
        try(PreparedStatement statement=DB.prepareStatement(sql,trxName)){statement.setInt(1,tabId);
            try(ResultSet rows=statement.executeQuery()){
                // The running group starts at a default name and carries forward: a displayed
                // field with a non-blank group starts a new group, while later fields without one
                // inherit it. Example: A displayed in X, then B with no group, then C hidden in Y
                // all end up in X.
                String currentGroup="Datos generales"; String currentLabel="Datos generales";
                while(rows.next()){
                    // Encrypted fields or columns are left out of role-filtered layouts.
                    if(applyRoleAccess && ("Y".equals(rows.getString(13))||"Y".equals(rows.getString(14))))continue;
                    // Column access is checked only for non-zero clients, matching activeTabs.
                    if(applyRoleAccess && Env.getAD_Client_ID(ctx)!=0&&!role.isColumnAccess(rows.getInt(11),rows.getInt(12),true))continue;
                    JSONObject field=new JSONObject();
                    field.put("labels",new JSONObject().put("es_CL",rows.getString(2)));
                    field.put("mandatory","Y".equals(rows.getString(8)));
                    String nativeGroup=rows.getString(9); if(nativeGroup!=null)nativeGroup=nativeGroup.trim();
                    if("Y".equals(rows.getString(3))&&nativeGroup!=null&&!nativeGroup.isEmpty()){
                        currentGroup=nativeGroup; currentLabel=rows.getString(10);
                    }
                    nativeGroup=currentGroup;
                    boolean readOnly="Y".equals(rows.getString(7));
                    JSONObject desktop=new JSONObject().put("visible","Y".equals(rows.getString(3)))
                        .put("seqNo",rows.getInt(5)).put("readOnly",readOnly);
                    JSONObject grid=new JSONObject().put("visible","Y".equals(rows.getString(4)))
                        .put("seqNo",rows.getInt(6)).put("readOnly",readOnly);
                    JSONObject mobile=new JSONObject().put("visible","Y".equals(rows.getString(3)))
                        .put("seqNo",rows.getInt(5)).put("readOnly",readOnly);
                    if(nativeGroup!=null&&!nativeGroup.isEmpty()){
                        desktop.put("group",nativeGroup); grid.put("group",nativeGroup); mobile.put("group",nativeGroup);
                        // A group label is stored on its first appearance only.
                        if(!groups.has(nativeGroup))groups.put(nativeGroup,new JSONObject()
                            .put("labels",new JSONObject().put("es_CL",currentLabel)));
                    }
                    field.put("desktop",desktop); field.put("grid",grid);
                    // Field ids are stored as string keys, which restrictToFields converts back
                    // with Integer.valueOf.
                    field.put("mobile",mobile); fields.put(String.valueOf(rows.getInt(1)),field);
                }
            }
        }catch(SQLException exception){throw new AdempiereException("No fue posible materializar el diseño nativo.",exception);}
        output.put("fields",fields); output.put("groups",groups); return TabCustomizationConfig.parse(output.toString());
    }

    /**
     * Replaces or removes the three root view sections so each holds only a font size.
     */
    private static TabCustomizationConfig withWindowFonts(TabCustomizationConfig source,Integer desktop,
            Integer grid,Integer mobile){
        JSONObject json=source.copy(); setRootFont(json,"desktop",desktop); setRootFont(json,"grid",grid);
        setRootFont(json,"mobile",mobile); return TabCustomizationConfig.parse(json.toString());
    }
    private static void setRootFont(JSONObject json,String key,Integer value){
        // A null size removes the whole section; a value replaces it with an object holding only
        // fontSize, dropping any other keys it had.
        if(value==null)json.remove(key); else json.put(key,new JSONObject().put("fontSize",value));
    }

    /**
     * Drops fields whose ids are not allowed, then drops group definitions that no remaining field
     * references through its own group or any per-view group. Example: keeping only field 10 in
     * group X removes group Y even if Y had a definition.
     */
    private static TabCustomizationConfig restrictToFields(TabCustomizationConfig source,Set<Integer> allowed){
        JSONObject json=source.copy(); JSONObject fields=json.getJSONObject("fields");
        for(String key:new HashSet<>(fields.keySet()))if(!allowed.contains(Integer.valueOf(key)))fields.remove(key);
        // Re-parsed so the typed field accessors can be used to collect referenced groups.
        TabCustomizationConfig filtered=TabCustomizationConfig.parse(json.toString()); Set<String> groups=new HashSet<>();
        for(TabCustomizationConfig.Field field:filtered.fields().values()){
            if(field.group()!=null)groups.add(field.group());
            if(field.desktop()!=null&&field.desktop().group()!=null)groups.add(field.desktop().group());
            if(field.grid()!=null&&field.grid().group()!=null)groups.add(field.grid().group());
            if(field.mobile()!=null&&field.mobile().group()!=null)groups.add(field.mobile().group());
        }
        JSONObject groupObject=json.getJSONObject("groups");
        for(String key:new HashSet<>(groupObject.keySet()))if(!groups.contains(key))groupObject.remove(key);
        return TabCustomizationConfig.parse(json.toString());
    }

    /**
     * Starts from the incoming layout and adds back existing fields that are neither editable in
     * this snapshot nor present in the incoming map, together with their group definitions when
     * the incoming layout lacks them; incoming values win everywhere else.
     */
    private static TabCustomizationConfig preserveOpaqueFields(TabCustomizationConfig existing,
            TabCustomizationConfig incoming,Set<Integer> editableFields){
        JSONObject output=incoming.copy(); JSONObject outputFields=output.getJSONObject("fields");
        JSONObject existingJson=existing.copy(); JSONObject existingFields=existingJson.getJSONObject("fields");
        Set<String> preservedGroups=new HashSet<>();
        for(Map.Entry<Integer,TabCustomizationConfig.Field> entry:existing.fields().entrySet()){
            if(!editableFields.contains(entry.getKey())&&!incoming.fields().containsKey(entry.getKey())){
                String key=String.valueOf(entry.getKey());
                outputFields.put(key,existingFields.get(key));
                TabCustomizationConfig.Field field=entry.getValue();
                if(field.group()!=null)preservedGroups.add(field.group());
                if(field.desktop()!=null&&field.desktop().group()!=null)preservedGroups.add(field.desktop().group());
                if(field.grid()!=null&&field.grid().group()!=null)preservedGroups.add(field.grid().group());
                if(field.mobile()!=null&&field.mobile().group()!=null)preservedGroups.add(field.mobile().group());
            }
        }
        JSONObject outputGroups=output.getJSONObject("groups");JSONObject existingGroups=existingJson.getJSONObject("groups");
        for(String group:preservedGroups)if(!outputGroups.has(group)&&existingGroups.has(group))outputGroups.put(group,existingGroups.get(group));
        return TabCustomizationConfig.parse(output.toString());
    }

    /**
     * Deterministic 64-bit hash over the target identity, every tab's layered layout in tab order,
     * and each counted row's id, revision and JSON; the same inputs always give the same value, so
     * any change since loading shows up as a mismatch.
     */
    private static long windowRevision(int windowId,String roleType,int targetClientId,boolean global,
            Map<Integer,TabCustomizationConfig> effective,List<StoredLayer> rows){
        long value=-3750763034362895579L; value=mix(value,windowId+"|"+roleType+"|"+targetClientId+"|"+global);
        for(Map.Entry<Integer,TabCustomizationConfig>entry:effective.entrySet())value=mix(value,"T|"+entry.getKey()+"|"+entry.getValue().json());
        for(StoredLayer row:rows)value=mix(value,"R|"+row.tabId+"|"+row.global+"|"+row.id+"|"+row.revision+"|"+row.json);
        // Zero is mapped to 1 because requireSnapshot treats a revision of 0 as invalid.
        return value==0L?1L:value;
    }
    /**
     * Per character, xors the char code in and multiplies by a fixed constant; long overflow wraps
     * silently, which the hash relies on.
     */
    private static long mix(long value,String text){for(int i=0;i<text.length();i++){value^=text.charAt(i);value*=0x100000001B3L;}return value;}

    /**
     * The named transaction must already be registered, because advisory locks and row locks are
     * held until it ends.
     */
    private static void requireTransaction(String trxName){
        if(trxName==null||Trx.get(trxName,false)==null)throw new IllegalArgumentException("Se requiere una transacción activa del llamador.");
    }
    /**
     * Rejects snapshots that were never loaded; windowRevision never returns 0.
     */
    private static void requireSnapshot(WindowSnapshot snapshot){
        if(snapshot==null||snapshot.windowId<=0||snapshot.anchorTabId<=0||snapshot.revision==0L)
            throw new IllegalArgumentException("La captura de ventana es inválida.");
    }
    /**
     * All tabs must agree on the desktop default size, the grid size and the mobile default size;
     * the first tab sets the reference, and a null must match a null. Example: tab A with 12 and
     * tab B with none fails.
     */
    private static void validateWindowFonts(Map<Integer,TabCustomizationConfig> configs){
        Integer desktop=null,grid=null,mobile=null; boolean first=true;
        for(TabCustomizationConfig config:configs.values()){
            Integer currentGrid=config.grid()==null?null:config.grid().fontSize();
            if(first){desktop=config.defaultFontSize();grid=currentGrid;mobile=config.mobileDefaultFontSize();first=false;}
            else if(!equal(desktop,config.defaultFontSize())||!equal(grid,currentGrid)||!equal(mobile,config.mobileDefaultFontSize()))
                throw new AdempiereException("El tamaño de letra debe ser único para toda la ventana en cada vista.");
        }
    }
    private static boolean equal(Object left,Object right){return left==null?right==null:left.equals(right);}

    /**
     * Always locks from broadest to narrowest, so every writer of the same window and role type
     * first queues on the same window-wide key, which also keeps the lock order consistent between
     * calls.
     */
    private static void lockWindow(WindowSnapshot snapshot,String trxName){
        lockWindowKey(snapshot.windowId,0,snapshot.roleType,trxName);
        if(snapshot.targetClientId>0)lockWindowKey(snapshot.windowId,snapshot.targetClientId,snapshot.roleType,trxName);
        if(snapshot.targetRoleId!=null)lockWindowKey(snapshot.windowId,snapshot.targetClientId,snapshot.roleType,null,snapshot.targetRoleId,null,trxName);
        if(snapshot.personal)lockWindowKey(snapshot.windowId,snapshot.targetClientId,snapshot.roleType,
            snapshot.targetOrgId,snapshot.targetRoleId,snapshot.targetUserId,trxName);
    }
    private static void lockWindowKey(int windowId,int clientId,String roleType,String trxName){
        lockWindowKey(windowId,clientId,roleType,null,null,null,trxName);
    }
    private static void lockWindowKey(int windowId,int clientId,String roleType,Integer orgId,Integer roleId,Integer userId,String trxName){
        // Null parts become the text null; hashtext folds the key to an integer, so two different
        // keys may share a lock and simply wait on each other.
        String key="AJ_Tab_Customization|"+windowId+"|"+clientId+"|"+roleType+"|"+orgId+"|"+roleId+"|"+userId;
        // A transaction-scoped advisory lock held until commit or rollback; the query must be
        // executed for the lock to be taken.
        try(PreparedStatement statement=DB.prepareStatement("SELECT pg_advisory_xact_lock(hashtext(?))",trxName)){
            statement.setString(1,key);try(ResultSet ignored=statement.executeQuery()){}
        }catch(SQLException exception){throw new AdempiereException("No fue posible bloquear la captura de ventana.",exception);}
    }

    /**
     * Writes one tab for the snapshot's target: finds the row of that exact target, active or not,
     * keeps stored fields this snapshot cannot edit, carries over the stored lock value, seeds new
     * company rows from the global template, then updates or inserts.
     */
    private static void upsertWindowTab(Identity actor,int tabId,WindowSnapshot target,TabCustomizationConfig configuration,String trxName){
        String find="SELECT AJ_Tab_Customization_ID,FieldConfig::text,(FieldConfig->>'version'='2'),IsActive FROM "+TABLE
                + " WHERE AD_Tab_ID=? AND ScopeType=? AND AD_Client_ID=? AND RoleType=?"
                + (target.personal?" AND TargetOrg_ID=? AND AD_Role_ID=? AND AD_User_ID=?":
                    targetRoleScoped(target)?" AND TargetOrg_ID IS NULL AND AD_Role_ID=? AND AD_User_ID IS NULL"
                        :" AND TargetOrg_ID IS NULL AND AD_Role_ID IS NULL AND AD_User_ID IS NULL")+" FOR UPDATE";
        int id=-1;boolean active=false; Boolean previousPersonalLock=null; TabCustomizationConfig persisted=configuration;
        try(PreparedStatement statement=DB.prepareStatement(find,trxName)){statement.setInt(1,tabId);statement.setString(2,scopeType(target));
            statement.setInt(3,target.targetClientId);statement.setString(4,target.roleType);
            if(target.personal){statement.setInt(5,target.targetOrgId);statement.setInt(6,target.targetRoleId);statement.setInt(7,target.targetUserId);}
            else if(targetRoleScoped(target))statement.setInt(5,target.targetRoleId);
            try(ResultSet row=statement.executeQuery()){if(row.next()){
                id=row.getInt(1); active="Y".equals(row.getString(4));
                TabCustomizationConfig currentPersisted=TabCustomizationConfig.parse(row.getString(2));
                // Null when the stored JSON has no lock key, in which case the incoming layout is
                // left without one.
                previousPersonalLock=currentPersisted.personalLocked();
                // Stored fields that are not editable in this snapshot are kept.
                if(row.getBoolean(3)&&(target.global||active)){
                    persisted=preserveOpaqueFields(currentPersisted,configuration,
                        target.configs.containsKey(tabId)?target.configs.get(tabId).fields().keySet():Collections.emptySet());
                }
            }}
        }catch(SQLException exception){throw new AdempiereException("No fue posible localizar la personalización de la pestaña.",exception);}
        // Saves never change the lock: the stored value is written back whatever the caller sent.
        if(previousPersonalLock!=null){
            JSONObject preserved=persisted.copy();preserved.put("personalLocked",previousPersonalLock.booleanValue());
            persisted=TabCustomizationConfig.parse(preserved.toString());
        }
        // For a company target without an active row, the layout is rebuilt from the incoming
        // configuration plus the global row's fields that this snapshot cannot edit, so fields
        // hidden from the role keep their global-template values.
        if(!target.personal&&!target.global&&!targetRoleScoped(target)&&!active){
            TabCustomizationConfig global=globalTabConfig(tabId,target.roleType,trxName);
            if(global!=null)persisted=preserveOpaqueFields(global,configuration,
                target.configs.containsKey(tabId)
                    ?target.configs.get(tabId).fields().keySet()
                    :Collections.emptySet());
        }
        // DefaultFontSize is cleared because fonts now live in the JSON; the update must touch
        // exactly one row or a conflict is raised.
        if(id>0){
            String update="UPDATE "+TABLE+" SET FieldConfig=?::jsonb,DefaultFontSize=NULL,IsActive='Y',Revision=Revision+1,"
                + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AJ_Tab_Customization_ID=?";
            try(PreparedStatement statement=DB.prepareStatement(update,trxName)){statement.setString(1,persisted.fieldConfigJson());
                statement.setInt(2,actor.userId);statement.setInt(3,id);if(statement.executeUpdate()!=1)throw conflict();
            }catch(SQLException exception){throw new AdempiereException("No fue posible actualizar la pestaña.",exception);}
            return;
        }
        // The target columns are written as literals or placeholders depending on the target kind,
        // so the binding below follows the same three cases.
        String insert="INSERT INTO "+TABLE+" (AD_Tab_ID,AD_Client_ID,AD_Org_ID,ScopeType,RoleType,TargetOrg_ID,AD_Role_ID,AD_User_ID,"
                + "FieldConfig,DefaultFontSize,Revision,IsActive,Created,CreatedBy,Updated,UpdatedBy,UUID) VALUES "
                + "(?,?,0,?,?,"+(target.personal?"?,?,?,":targetRoleScoped(target)?"NULL,?,NULL,":"NULL,NULL,NULL,")
                + "?::jsonb,NULL,1,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?,?)";
        try(PreparedStatement statement=DB.prepareStatement(insert,trxName)){int parameter=1;statement.setInt(parameter++,tabId);
            statement.setInt(parameter++,target.targetClientId);statement.setString(parameter++,scopeType(target));
            statement.setString(parameter++,target.roleType);
            if(target.personal){statement.setInt(parameter++,target.targetOrgId);statement.setInt(parameter++,target.targetRoleId);statement.setInt(parameter++,target.targetUserId);}
            else if(targetRoleScoped(target))statement.setInt(parameter++,target.targetRoleId);
            statement.setString(parameter++,persisted.fieldConfigJson());
            statement.setInt(parameter++,actor.userId);statement.setInt(parameter++,actor.userId);statement.setString(parameter,UUID.randomUUID().toString());
            statement.executeUpdate();
        }catch(SQLException exception){if("23505".equals(exception.getSQLState()))throw conflict();throw new AdempiereException("No fue posible crear la personalización de la pestaña.",exception);}
    }

    /**
     * G for global targets and for personal targets on client zero; role targets loaded by a
     * client-zero administrator are also global and get G.
     */
    private static String scopeType(WindowSnapshot target){
        return target.global||target.personal&&target.targetClientId==0?"G":"C";
    }
    /**
     * Personal snapshots also carry a role id, so this excludes them.
     */
    private static boolean targetRoleScoped(WindowSnapshot target){
        return !target.personal&&target.targetRoleId!=null;
    }

    /**
     * FOR SHARE keeps the global row from changing until the caller's transaction ends while its
     * fields are copied.
     */
    private static TabCustomizationConfig globalTabConfig(int tabId,String roleType,String trxName){
        String sql="SELECT FieldConfig::text FROM "+TABLE+" WHERE AD_Tab_ID=? AND ScopeType='G' AND AD_Client_ID=0 "
                + "AND RoleType=? AND TargetOrg_ID IS NULL AND AD_Role_ID IS NULL AND AD_User_ID IS NULL "
                + "AND IsActive='Y' AND FieldConfig->>'version'='2' FOR SHARE";
        try(PreparedStatement statement=DB.prepareStatement(sql,trxName)){statement.setInt(1,tabId);statement.setString(2,roleType);
            try(ResultSet row=statement.executeQuery()){return row.next()?TabCustomizationConfig.parse(row.getString(1)):null;}
        }catch(SQLException exception){throw new AdempiereException("No fue posible congelar el template global de la pestaña.",exception);}
    }

    /**
     * Checks that every target in the scope exists and is active. The pattern ?=0 OR
     * AD_Client_ID=? lets client-zero scopes point at any client's org or role. A role type needs
     * at least one active role of that type; a user must belong to client zero or the scope client
     * and, when a role is set, hold it.
     */
    private static void validateScopeTargets(Scope scope,String trxName) {
        if (scope.global!=(scope.clientId==0)) {
            throw new IllegalArgumentException("ScopeType y compañía no coinciden.");
        }
        // Company scopes need an active client with a positive id.
        if (!scope.global&&DB.getSQLValueEx(trxName,
            "SELECT COUNT(*) FROM adempiere.AD_Client WHERE AD_Client_ID=? AND AD_Client_ID>0 AND IsActive='Y'",scope.clientId)!=1) {
            throw new AdempiereException("La compañía del alcance no existe o está inactiva.");
        }
        if (scope.orgId != null && scope.orgId>0 && DB.getSQLValueEx(trxName,
            "SELECT COUNT(*) FROM adempiere.AD_Org WHERE AD_Org_ID=? AND IsActive='Y' AND (?=0 OR AD_Client_ID=?)",
            scope.orgId,scope.clientId,scope.clientId)!=1) {
            throw new AdempiereException("La organización del alcance no pertenece a la compañía.");
        }
        if (scope.roleType != null && DB.getSQLValueEx(trxName,
            "SELECT COUNT(*) FROM adempiere.AD_Role WHERE Type=? AND IsActive='Y' AND (?=0 OR AD_Client_ID=?)",
            scope.roleType,scope.clientId,scope.clientId)<1) {
            throw new AdempiereException("El tipo de rol del alcance no pertenece a la compañía.");
        }
        if (scope.roleId != null && DB.getSQLValueEx(trxName,
            "SELECT COUNT(*) FROM adempiere.AD_Role WHERE AD_Role_ID=? AND IsActive='Y' AND (?=0 OR AD_Client_ID=?)",
            scope.roleId,scope.clientId,scope.clientId)!=1) {
            throw new AdempiereException("El rol del alcance no pertenece a la compañía.");
        }
        if (scope.userId != null && DB.getSQLValueEx(trxName,
            "SELECT COUNT(*) FROM adempiere.AD_User u WHERE u.AD_User_ID=? AND u.IsActive='Y' "
                + "AND (?=0 OR u.AD_Client_ID IN (0,?)) "
                + "AND (? IS NULL OR EXISTS (SELECT 1 FROM adempiere.AD_User_Roles ur "
                + "WHERE ur.AD_User_ID=u.AD_User_ID AND ur.AD_Role_ID=? AND ur.IsActive='Y'))",
            scope.userId,scope.clientId,scope.clientId,scope.roleId,scope.roleId)!=1) {
            throw new AdempiereException("El usuario del alcance no es válido para la compañía y el rol.");
        }
    }

    /**
     * Every field id in the configuration must be an active field of this tab; since the keys are
     * unique, the count must equal their number. An empty field map passes without a query.
     */
    private static void validateFields(int tabId,TabCustomizationConfig configuration,String trxName) {
        if (configuration.fields().isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM adempiere.AD_Field "
            + "WHERE AD_Tab_ID=? AND IsActive='Y' AND AD_Field_ID IN (");
        for (int index = 0; index < configuration.fields().size(); index++) {
            if (index > 0) {
                sql.append(',');
            }
            sql.append('?');
        }
        sql.append(')');
        List<Object> parameters = new ArrayList<>();
        parameters.add(tabId);
        parameters.addAll(configuration.fields().keySet());
        if (DB.getSQLValueEx(trxName,sql.toString(),parameters.toArray())!=configuration.fields().size()) {
            throw new AdempiereException("La personalización contiene campos ajenos o inactivos para la pestaña.");
        }
    }

    /**
     * Locks the newest active row of this exact scope FOR UPDATE and returns its id and revision,
     * or null when there is none.
     */
    private static Locked lock(int tabId,Scope scope,String trxName) {
        String sql = "SELECT AJ_Tab_Customization_ID,Revision FROM " + TABLE + " "
            + "WHERE AD_Tab_ID=? AND ScopeType=? AND AD_Client_ID=? AND TargetOrg_ID IS NOT DISTINCT FROM ? "
            + "AND RoleType IS NOT DISTINCT FROM ? AND AD_Role_ID IS NOT DISTINCT FROM ? "
            + "AND AD_User_ID IS NOT DISTINCT FROM ? AND IsActive='Y' "
            + "ORDER BY Updated DESC,AJ_Tab_Customization_ID DESC LIMIT 1 FOR UPDATE";
        try (PreparedStatement statement = DB.prepareStatement(sql,trxName)) {
            bindScope(statement, 1, tabId, scope);
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) {
                    return null;
                }
                return new Locked(rows.getInt(1), rows.getLong(2));
            }
        } catch (SQLException exception) {
            throw new AdempiereException("No fue posible bloquear la personalización.", exception);
        }
    }

    /**
     * config is empty when the locked row is inactive.
     */
    private static final class LockedLayout {
        private final int id;
        private final long revision;
        private final TabCustomizationConfig config;

        private LockedLayout(int id,long revision,TabCustomizationConfig config) {
            this.id=id;
            this.revision=revision;
            this.config=config;
        }
    }

    /**
     * Unlike lock, inactive rows are eligible: active rows sort first, then the newest by Updated
     * and id; only an active row's JSON is returned.
     */
    private static LockedLayout lockLayout(int tabId,Scope scope,String trxName) {
        String sql="SELECT AJ_Tab_Customization_ID,Revision,CASE WHEN IsActive='Y' THEN FieldConfig::text END "
            + "FROM "+TABLE+" WHERE AD_Tab_ID=? AND ScopeType=? AND AD_Client_ID=? "
            + "AND TargetOrg_ID IS NOT DISTINCT FROM ? AND RoleType IS NOT DISTINCT FROM ? "
            + "AND AD_Role_ID IS NOT DISTINCT FROM ? AND AD_User_ID IS NOT DISTINCT FROM ? "
            + "ORDER BY IsActive DESC,Updated DESC,AJ_Tab_Customization_ID DESC LIMIT 1 FOR UPDATE";
        try(PreparedStatement statement=DB.prepareStatement(sql,trxName)) {
            bindScope(statement,1,tabId,scope);
            try(ResultSet rows=statement.executeQuery()) {
                if(!rows.next())return null;
                String json=rows.getString(3);
                return new LockedLayout(rows.getInt(1),rows.getLong(2),
                        json==null?TabCustomizationConfig.empty():TabCustomizationConfig.parse(json));
            }
        } catch(SQLException exception) {
            throw new AdempiereException("No fue posible bloquear la personalización.",exception);
        }
    }

    /**
     * Locks one active row of the tab by id and returns its scope and revision, or null when it is
     * missing or inactive.
     */
    private static LockedSelection lockSelection(int tabId,int id,String trxName){
        String sql="SELECT ScopeType,AD_Client_ID,TargetOrg_ID,RoleType,AD_Role_ID,AD_User_ID,Revision "
            + "FROM " + TABLE + " WHERE AJ_Tab_Customization_ID=? AND AD_Tab_ID=? AND IsActive='Y' FOR UPDATE";
        try(PreparedStatement statement=DB.prepareStatement(sql,trxName)){
            statement.setInt(1,id); statement.setInt(2,tabId);
            try(ResultSet row=statement.executeQuery()){
                if(!row.next()) return null;
                return new LockedSelection(readScope(row,1),row.getLong(7));
            }
        } catch(SQLException exception){
            throw new AdempiereException("No fue posible bloquear la personalización seleccionada.",exception);
        }
    }

    /**
     * Inserts a row for a Scope with revision 1 and returns the revision from RETURNING; AD_Org_ID
     * is always 0 and the target org goes to TargetOrg_ID.
     */
    private static long insert(Identity identity,int tabId,Scope scope,TabCustomizationConfig configuration,String trxName) {
        String sql = "INSERT INTO " + TABLE + " (AD_Tab_ID,AD_Client_ID,AD_Org_ID,"
            + "ScopeType,TargetOrg_ID,RoleType,AD_Role_ID,AD_User_ID,FieldConfig,DefaultFontSize,"
            + "Revision,IsActive,Created,CreatedBy,Updated,UpdatedBy,UUID) VALUES "
            + "(?,?,0,?,?,?,?,?,?::jsonb,?,1,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?,?) RETURNING Revision";
        try (PreparedStatement statement = DB.prepareStatement(sql,trxName)) {
            int index = 1;
            statement.setInt(index++, tabId);
            statement.setInt(index++, scope.clientId);
            statement.setString(index++, scope.global ? "G" : "C");
            setNullable(statement, index++, scope.orgId, Types.INTEGER);
            statement.setString(index++, scope.roleType);
            setNullable(statement, index++, scope.roleId, Types.INTEGER);
            setNullable(statement, index++, scope.userId, Types.INTEGER);
            statement.setString(index++, configuration.fieldConfigJson());
            setNullable(statement, index++, configuration.defaultFontSize(), Types.INTEGER);
            statement.setInt(index++, identity.userId);
            statement.setInt(index++, identity.userId);
            statement.setString(index,UUID.randomUUID().toString());
            try (ResultSet row = statement.executeQuery()) {
                if (row.next()) {
                    return row.getLong(1);
                }
            }
            // Reached only when RETURNING produced no row.
            throw new AdempiereException("No fue posible crear la personalización.");
        } catch (SQLException exception) {
            // SQLState 23505 is the PostgreSQL unique violation, reported as a concurrent change.
            if ("23505".equals(exception.getSQLState())) {
                throw conflict();
            }
            throw new AdempiereException("No fue posible crear la personalización.", exception);
        }
    }

    /**
     * Updates only when the stored revision still equals expectedRevision, also reactivating the
     * row; when no row matches, the conflict raised inside the try is an AdempiereException and is
     * not rewrapped.
     */
    private static long update(Identity identity,int id,long expectedRevision,TabCustomizationConfig configuration,
            String trxName) {
        String sql = "UPDATE " + TABLE + " SET FieldConfig=?::jsonb,DefaultFontSize=?,IsActive='Y',"
            + "Revision=Revision+1,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
            + "WHERE AJ_Tab_Customization_ID=? AND Revision=? RETURNING Revision";
        try (PreparedStatement statement = DB.prepareStatement(sql,trxName)) {
            statement.setString(1, configuration.fieldConfigJson());
            setNullable(statement, 2, configuration.defaultFontSize(), Types.INTEGER);
            statement.setInt(3, identity.userId);
            statement.setInt(4, id);
            statement.setLong(5, expectedRevision);
            try (ResultSet row = statement.executeQuery()) {
                if (row.next()) {
                    return row.getLong(1);
                }
            }
            throw conflict();
        } catch (SQLException exception) {
            throw new AdempiereException("No fue posible actualizar la personalización.", exception);
        }
    }

    /**
     * Binds seven placeholders from start in the order tab, scope type, client, org, role type,
     * role, user, which load, lock and lockLayout all follow.
     */
    private static void bindScope(PreparedStatement statement,int start,int tabId,Scope scope) throws SQLException {
        int index = start;
        statement.setInt(index++, tabId);
        statement.setString(index++, scope.global ? "G" : "C");
        statement.setInt(index++, scope.clientId);
        setNullable(statement, index++, scope.orgId, Types.INTEGER);
        statement.setString(index++, scope.roleType);
        setNullable(statement, index++, scope.roleId, Types.INTEGER);
        setNullable(statement, index,scope.userId, Types.INTEGER);
    }

    /**
     * Same order as bindScope without the tab, for the exclusion clause in resolveLayers.
     */
    private static void bindScopeTargets(PreparedStatement statement,int start,Scope scope) throws SQLException {
        int index=start;
        statement.setString(index++, scope.global ? "G" : "C");
        statement.setInt(index++,scope.clientId);
        setNullable(statement,index++,scope.orgId,Types.INTEGER);
        statement.setString(index++,scope.roleType);
        setNullable(statement,index++,scope.roleId,Types.INTEGER);
        setNullable(statement,index,scope.userId,Types.INTEGER);
    }

    /**
     * Binds a typed NULL for a null value so IS NOT DISTINCT FROM compares against NULL.
     */
    private static void setNullable(PreparedStatement statement,int index,Integer value,int type) throws SQLException {
        if (value == null) {
            statement.setNull(index, type);
        } else {
            statement.setInt(index, value);
        }
    }

    /**
     * Binds the same value, or NULL, to two consecutive placeholders and returns the index after
     * them.
     */
    private static int bindOptionalMatch(PreparedStatement statement,int index,Object value,int type) throws SQLException {
        if (value == null) {
            statement.setNull(index++, type);
            statement.setNull(index++, type);
        } else if (value instanceof Integer) {
            statement.setInt(index++, (Integer)value);
            statement.setInt(index++, (Integer)value);
        } else {
            statement.setString(index++, value.toString());
            statement.setString(index++, value.toString());
        }
        return index;
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull tells a stored 0 from a missing value.
     */
    private static Integer nullableInteger(ResultSet rows,int index) throws SQLException {
        int value = rows.getInt(index);
        return rows.wasNull() ? null : value;
    }

    /**
     * Reads six consecutive columns from index: scope type, client, org, role type, role, user;
     * unknown scope types are rejected and Scope.of re-checks the invariants.
     */
    private static Scope readScope(ResultSet rows,int index) throws SQLException {
        String type=rows.getString(index);
        int clientId=rows.getInt(index+1);
        if(!"G".equals(type)&&!"C".equals(type)) throw new AdempiereException("La personalización guardada tiene un tipo de alcance inválido.");
        return Scope.of("G".equals(type),clientId,nullableInteger(rows,index+2),
            rows.getString(index+3),nullableInteger(rows,index+4),nullableInteger(rows,index+5));
    }

    /**
     * A non-null DefaultFontSize column overrides the desktop fontSize key in the JSON.
     */
    private static TabCustomizationConfig stored(String fieldConfig,Integer defaultFontSize) {
        TabCustomizationConfig parsed = TabCustomizationConfig.parse(fieldConfig);
        if (defaultFontSize == null) {
            return parsed;
        }
        JSONObject value = parsed.copy();
        // Other desktop keys are kept and only fontSize is replaced. Example: a column value of 14
        // with desktop {fontSize:12,x:1} gives {fontSize:14,x:1}.
        value.put("desktop", (value.has("desktop") ? value.getJSONObject("desktop") : new JSONObject()).put("fontSize", defaultFontSize));
        return TabCustomizationConfig.parse(value.toString());
    }

    /**
     * Shared error for every stale-revision or concurrent-insert case, telling the user to reload
     * before saving.
     */
    private static AdempiereException conflict() {
        return new AdempiereException("La personalización cambió; vuelve a cargarla antes de guardar.");
    }
}
