/*
 * Manages integration-hub connection records: listing and loading them with their joined hub
 * credential, saving them with credentials, operations and role permissions, activating,
 * deactivating, testing them, and writing audit rows. Most public entries run inside
 * AssistantSecurity.readAuthorized or start with HubPolicy checks, then check column access before
 * building SQL that HubPolicy.access rewrites for the role, and filter rows again in Java by
 * organization and credential access. Writes run in their own Trx and are guarded by the Revision
 * counter and a null RunLease, so a stale revision or a running job makes the UPDATE hit zero rows
 * and the call fail. decode is the one mapping from the shared SELECT to HubTypes.Connection.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.domains.models.MAJAPIProvider;
import org.telnolia.dte.getone.GetOnePlusConfig;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONObject;

/**
 * Holds no mutable state; the only field is the connector resolver that test uses.
 */
public final class HubService {

  /**
   * Maps a provider code to its connector; only test consults it, while save and activateShopify
   * call HubConnectors.get directly.
   */
  private final Function<String, HubConnector> connectors;

  /**
   * Connection columns whose read access, or write access in save, HubPolicy.columns checks before
   * the queries here run.
   */
  private static final String[] READ = { "Name", "ProviderCode",
      "Category", "Environment", "BaseURL", "AD_Client_ID", "AD_Org_ID", "IsActive",
      "Revision", "AJ_APIAuthentication_ID", "CountryCode", "CallbackURL", "LastStatus",
      "LastMessage", "LastTestAt", "DurationMs", "SettingsJSON", "RunLease", "IsDraft", "DraftAuthType" };

  /**
   * Credential columns checked for read access alongside READ; secret columns are checked
   * separately in requireCredential and credentialPresence, according to provider and auth type.
   */
  private static final String[] AUTH_READ = { "AuthType", "UserName",
      "APIKeyName", "Timeout", "AD_Client_ID", "IsActive", "IsHubCredential" };

  // Shopify OAuth connections report their authorization state instead of the last test status.
  private static final String CONNECTION_STATE = "CASE WHEN ProviderCode='SHOPIFY' AND AJ_HubConnection.IsActive='Y'\n"
      + "    AND AJ_HubConnection.IsDraft='N' AND a.AuthType='OAUTH' THEN\n"
      + "    CASE WHEN a.IsActive<>'Y' OR a.ValidTo IS NULL THEN 'UNAUTHORIZED'\n"
      + "         WHEN AJ_HubConnection.LastTestAt IS NULL OR EXISTS(\n"
      + "             SELECT 1 FROM adempiere.AJ_HubAudit oauth\n"
      + "             WHERE oauth.AJ_HubConnection_ID=AJ_HubConnection.AJ_HubConnection_ID\n"
      + "                 AND oauth.AD_Client_ID=AJ_HubConnection.AD_Client_ID\n"
      + "                 AND oauth.AD_Org_ID=AJ_HubConnection.AD_Org_ID AND oauth.IsActive='Y'\n"
      + "                 AND oauth.Action='AUTHORIZE' AND oauth.Result='OK'\n"
      + "                 AND oauth.Created>AJ_HubConnection.LastTestAt\n"
      + "         ) THEN 'AUTHORIZED'\n"
      + "         ELSE AJ_HubConnection.LastStatus\n"
      + "    END\n"
      + "ELSE AJ_HubConnection.LastStatus END\n";

  /**
   * Shared projection for list, load and shopifyConnections; decode reads its columns by label.
   * The inner join drops any connection whose credential is missing, belongs to another client or
   * lacks IsHubCredential='Y'. ConnectionState replaces LastStatus only for active, non-draft
   * SHOPIFY OAUTH connections: an inactive credential or a null ValidTo gives UNAUTHORIZED;
   * otherwise no LastTestAt, or an OK AUTHORIZE audit created after LastTestAt, gives AUTHORIZED
   * even if LastStatus says ERROR; else LastStatus. HubRunning is 'Y' whenever RunLease holds a
   * value.
   */
  private static final String SELECT = "SELECT "
      + "AJ_HubConnection.IsDraft,AJ_HubConnection.DraftAuthType,"
      + "AJ_HubConnection.AJ_HubConnection_ID,"
      + "AJ_HubConnection.AD_Client_ID,AJ_HubConnection.AD_Org_ID,"
      + "AJ_HubConnection.IsActive,AJ_HubConnection.Name,ProviderCode,Category,"
      + "AJ_HubConnection.Environment,AJ_HubConnection.BaseURL,"
      + "AJ_HubConnection.AJ_APIAuthentication_ID,CountryCode,CallbackURL,Revision,"
      + CONNECTION_STATE + " AS ConnectionState,"
      + "LastMessage,LastTestAt,DurationMs,"
      + "a.AuthType,a.UserName,a.APIKeyName,a.Timeout,"
      + "AJ_HubConnection.SettingsJSON,"
      + "CASE WHEN AJ_HubConnection.RunLease IS NULL THEN 'N' ELSE 'Y' END AS HubRunning "
      + "FROM adempiere.AJ_HubConnection AJ_HubConnection "
      + "INNER JOIN adempiere.AJ_APIAuthentication a ON "
      + "(a.AJ_APIAuthentication_ID=AJ_HubConnection.AJ_APIAuthentication_ID AND "
      + "a.AD_Client_ID=AJ_HubConnection.AD_Client_ID AND a.IsHubCredential='Y') ";

  private static final String SHOPIFY_BY_STORE = "AJ_HubConnection.AD_Client_ID=? "
      + "AND rtrim(lower(AJ_HubConnection.BaseURL), '/')=?\n"
      + "AND AJ_HubConnection.IsDeleted='N' AND AJ_HubConnection.IsDraft='N'\n"
      + "AND AJ_HubConnection.ProviderCode='SHOPIFY'\n";

  /**
   * Production constructor: resolves connectors through the shared HubConnectors registry.
   */
  public HubService() {
    this(HubConnectors::get);
  }

  /**
   * Package-private so another resolver can be supplied; it changes only which connector test
   * calls.
   */
  HubService(final Function<String, HubConnector> resolver) {
    connectors = resolver;
  }

  /**
   * Same as the nine-argument list with an empty Shopify scope, so no ORDERS or STOCK filter
   * applies.
   */
  public List<HubTypes.Connection> list(final Properties context, final String search,
      final String provider, final String category, final String environment,
      final String state, final String type, final int page) {
    return list(context, search, provider, category, environment, state, type,
        "", page);
  }

  /**
   * Passes dataView null, so VENDOR rows are dropped only for non-system users, and definitionId
   * 0, so no definition filter is added.
   */
  public List<HubTypes.Connection> list(final Properties context, final String search,
      final String provider, final String category, final String environment,
      final String state, final String type, final String shopifyType, final int page) {
    return listScoped(context, search, provider, category, environment, state, type,
        shopifyType, page, null, 0);
  }

  /**
   * dataView true keeps only VENDOR data views and requires a system user; false excludes them.
   */
  public List<HubTypes.Connection> listSection(final Properties context,
      final String search, final String provider, final String category,
      final String environment, final String state, final String type,
      final String shopifyType, final int page, final boolean dataView) {
    return listScoped(context, search, provider, category, environment, state,
        type, shopifyType, page, dataView, 0);
  }

  /**
   * Lists VENDOR data-view connections, narrowed to those whose SettingsJSON DefinitionID equals
   * definitionId when it is positive, and attaches their last successful webhook deliveries.
   */
  public List<HubTypes.Connection> webhookDestinations(final Properties context,
      final String search, final int definitionId, final int page) {
    return AssistantSecurity.readAuthorized(context, () -> {
      // The return value is discarded; the lookup matters only for what it checks or throws before
      // listing.
      if (definitionId > 0) HubDataDefinitions.get(context, definitionId);
      // Goes straight to listAuthorized, bypassing listScoped; provider VENDOR and dataView true
      // both make listAuthorized require a system user.
      final var rows = listAuthorized(context, search, "VENDOR", "", "", "", "",
          "", page, true, definitionId);
      // The query can return 26 rows; deliveries are loaded only for the first 25. subList is a
      // view, so the loader works on the same Connection objects that are returned.
      HubDataWebhook.loadLastSuccessfulDeliveries(context,
          rows.subList(0, Math.min(25, rows.size())));
      return rows;
    });
  }

  /**
   * Validates the Shopify scope before entering the read-authorized section.
   */
  private List<HubTypes.Connection> listScoped(final Properties context,
      final String search, final String provider, final String category,
      final String environment, final String state, final String type,
      final String shopifyType, final int page, final Boolean dataView,
      final int definitionId) {
    // Example: provider 'SHOPIFY' with shopifyType ' STOCK ' passes after trimming; 'stock', or
    // provider 'WOO' with 'ORDERS', throws, since the set match is case-sensitive and any scope
    // needs SHOPIFY.
    final var scope = clean(shopifyType);
    if (!scope.isEmpty() && (!"SHOPIFY".equals(provider)
        || !Set.of("ORDERS", "STOCK").contains(scope)))
      throw new IllegalArgumentException(
          "Selecciona Shopify y un uso válido: pedidos o stock.");
    return AssistantSecurity.readAuthorized(context, () -> listAuthorized(
        context, search, provider, category, environment, state, type, scope,
        page, dataView, definitionId));
  }

  /**
   * Builds one filtered, paginated query. The SQL pieces and bound values must stay in the same
   * order: client, search twice, provider, category, environment, state and type twice each, then
   * the definition id if positive, the role type for non-administrators, and the offset.
   */
  private List<HubTypes.Connection> listAuthorized(final Properties context,
      final String search, final String provider, final String category,
      final String environment, final String state, final String type,
      final String shopifyType, final int page, final Boolean dataView,
      final int definitionId) {
    // Taken before the policy checks; non-system users get an extra ProviderCode<>'VENDOR' clause
    // below regardless of dataView.
    final var system = AssistantSecurity.isSystemOriginUser(context);
    if (Boolean.TRUE.equals(dataView) || "VENDOR".equals(provider))
      HubPolicy.requireSystemUser(context);
    // Column checks throw before any SQL runs if the role cannot read a needed column, including
    // the AJ_HubPermission columns the type filter reads.
    final var role = HubPolicy.require(context, false);
    HubPolicy.columns(context, "AJ_HubConnection", false, READ);
    HubPolicy.columns(context, "AJ_APIAuthentication", false, AUTH_READ);
    HubPolicy.columns(context, "AJ_HubPermission", false, "RoleType",
        "IsTestAllowed", "AJ_HubConnection_ID");
    // Administrators skip the permission-existence clause added below; other users see only
    // connections with an active permission row for their own role type.
    final var administrator = HubPolicy.administrator(context);
    final var roleType = HubPolicy.roleType(context);
    // Each optional filter uses "?='' OR ...", so an empty cleaned value disables it. The search
    // binds both the plain text and '%text%' for ILIKE, e.g. ' acme ' binds 'acme' and '%acme%'.
    // The state filter compares the derived ConnectionState rather than LastStatus, so
    // 'AUTHORIZED' can match.
    var sql = SELECT + "WHERE AJ_HubConnection.IsDeleted='N' "
        + "AND AJ_HubConnection.AD_Client_ID=? "
        + "AND (?='' OR AJ_HubConnection.Name ILIKE ?) "
        + "AND (?='' OR ProviderCode=?) "
        + "AND (?='' OR Category=?) "
        + "AND (?='' OR AJ_HubConnection.Environment=?) "
        + "AND (?='' OR (" + CONNECTION_STATE + ")=?) ";
    // null adds nothing here; true and false choose VENDOR-only or non-VENDOR rows.
    if (dataView != null)
      sql += Boolean.TRUE.equals(dataView)
          ? "AND ProviderCode='VENDOR' "
          : "AND ProviderCode<>'VENDOR' ";
    // Non-system users never see VENDOR data views.
    if (!system)
      sql += "AND ProviderCode<>'VENDOR' ";
    // The type filter keeps connections that have an active permission row of the given role type,
    // independent of the caller's own role type.
    sql += "AND (?='' OR EXISTS(SELECT 1 FROM adempiere.AJ_HubPermission p "
        + "WHERE p.AJ_HubConnection_ID=AJ_HubConnection.AJ_HubConnection_ID "
        + "AND p.AD_Client_ID=AJ_HubConnection.AD_Client_ID AND p.IsActive='Y' "
        + "AND p.RoleType=?)) ";
    // ->> yields text, so the id is bound as a string below.
    if (definitionId > 0)
      sql += "AND AJ_HubConnection.SettingsJSON::jsonb->>'DefinitionID'=? ";
    // STOCK matches IntegrationType STOCK or any StockProfile object; ORDERS treats a missing
    // IntegrationType as ORDERS and a missing OrdersEnabled as true. Example: SettingsJSON with a
    // StockProfile object and no IntegrationType appears under both scopes, while IntegrationType
    // STOCK appears only under STOCK.
    if ("STOCK".equals(shopifyType))
      sql += "AND ProviderCode='SHOPIFY' "
          + "AND (AJ_HubConnection.SettingsJSON::jsonb->>'IntegrationType'='STOCK'\n"
          + "    OR jsonb_typeof(AJ_HubConnection.SettingsJSON::jsonb->'StockProfile')='object')\n";
    else if ("ORDERS".equals(shopifyType))
      sql += "AND ProviderCode='SHOPIFY' "
          + "AND COALESCE(AJ_HubConnection.SettingsJSON::jsonb->>'IntegrationType','ORDERS')<>'STOCK'\n"
          + "    AND COALESCE(AJ_HubConnection.SettingsJSON::jsonb->>'OrdersEnabled','true')<>'false'\n";
    if (!administrator) {
      // The permission subquery is rewritten for the role as well; its RoleType placeholder
      // receives the caller's role type.
      final var access = HubPolicy.access(role,
        "SELECT 1 FROM adempiere.AJ_HubPermission "
          + "WHERE AJ_HubPermission.AJ_HubConnection_ID=AJ_HubConnection.AJ_HubConnection_ID "
            + "AND AJ_HubPermission.AD_Client_ID=AJ_HubConnection.AD_Client_ID "
          + "AND AJ_HubPermission.IsActive='Y' AND AJ_HubPermission.RoleType=?",
          "AJ_HubPermission");
      sql += "AND EXISTS(" + access + ") ";
    }
    // ORDER BY, LIMIT and OFFSET are appended after the role rewrite. OFFSET takes the page
    // argument directly, so page counts rows, not pages; a negative page becomes 0.
    sql = HubPolicy.access(role, sql, "AJ_HubConnection")
        + " ORDER BY AJ_HubConnection.Name,AJ_HubConnection.AJ_HubConnection_ID LIMIT 26 OFFSET ?";
    final var connections = new ArrayList<HubTypes.Connection>();
    try (var ps = DB.prepareStatement(sql, null)) {
      var index = 1;
      ps.setInt(index++, Env.getAD_Client_ID(context));
      ps.setString(index++, clean(search));
      ps.setString(index++, "%" + clean(search) + "%");
      // Bound twice per filter, once for the empty test and once for the comparison; the fifth
      // value, type, feeds the permission-existence filter.
      for (var value : new String[] { provider, category, environment, state, type }) {
        ps.setString(index++, clean(value));
        ps.setString(index++, clean(value));
      }
      if (definitionId > 0) ps.setString(index++, Integer.toString(definitionId));
      if (!administrator) ps.setString(index++, roleType);
      ps.setInt(index++, Math.max(0, page));
      final var credentialTable = HubPolicy.table("AJ_APIAuthentication");
      try (var rs = ps.executeQuery()) {
        while (rs.next()) {
          final var connection = decode(rs);
          // Rows are filtered in Java after the SQL limit, so a result may hold fewer than 26 rows
          // even when more matching connections exist.
          if (role.isOrgAccess(connection.orgId, false)
              && role.isRecordAccess(credentialTable, connection.credentialId, true))
            connections.add(connection);
        }
      }
      return connections;
    } catch (final SQLException e) {
      // The SQLException stays as the cause, keeping the driver detail.
      throw new IllegalStateException("No se pudieron cargar las conexiones.", e);
    }
  }

  /**
   * Finds the non-deleted, non-draft SHOPIFY connections of the caller's client and organization
   * for one store.
   */
  public List<HubTypes.Connection> shopifyConnections(final Properties context,
      final String baseUrl) {
    // The administrator check runs before the read-authorized section, so other users fail without
    // any query.
    HubPolicy.requireAdministrator(context);
    final var normalized = "https://" + HubShopifyInstall.shop(baseUrl);
    return AssistantSecurity.readAuthorized(context, () -> {
      HubPolicy.columns(context, "AJ_HubConnection", false, READ);
      HubPolicy.columns(context, "AJ_APIAuthentication", false,
          AUTH_READ);
      final var role = HubPolicy.require(context, false);
      // The AD_Org_ID placeholder comes third, after the two in SHOPIFY_BY_STORE, matching the
      // bindings below.
      final var sql = HubPolicy.access(role, SELECT + "WHERE " + SHOPIFY_BY_STORE
          + " AND AJ_HubConnection.AD_Org_ID=?", "AJ_HubConnection")
          + " ORDER BY AJ_HubConnection.Name, "
          + "AJ_HubConnection.AJ_HubConnection_ID";
      final var result = new ArrayList<HubTypes.Connection>();
      try (var ps = DB.prepareStatement(sql, null)) {
        ps.setInt(1, Env.getAD_Client_ID(context));
        ps.setString(2, normalized);
        ps.setInt(3, Env.getAD_Org_ID(context));
        final var credentialTable = HubPolicy.table(
            "AJ_APIAuthentication");
        try (var rs = ps.executeQuery()) {
          while (rs.next()) {
            final var connection = decode(rs);
            // Same post-query organization and credential filter as listAuthorized.
            if (role.isOrgAccess(connection.orgId, false)
                && role.isRecordAccess(credentialTable, connection.credentialId,
                    true))
              result.add(connection);
          }
        }
      } catch (final SQLException e) {
        throw new IllegalStateException(
            "No se pudieron buscar las conexiones Shopify de la tienda.", e);
      }
      return result;
    });
  }

  /**
   * Rejects a second SHOPIFY connection for one store within a client. It must run inside trx: the
   * advisory lock is transaction-scoped, so a concurrent caller for the same client and URL waits
   * until the first commits or rolls back and then sees its row in the count.
   */
  static void requireUniqueShopifyStore(final int clientId,
      final String baseUrl, final int connectionId, final String trx) {
    // The key combines client id and URL, so different stores or clients take different keys
    // before hashing.
    final var key = "hub-shopify-store:" + clientId + ":" + baseUrl;
    // Wrapped in a subquery so the statement yields the integer 1 that getSQLValueEx reads instead
    // of the lock function's void result.
    DB.getSQLValueEx(trx,
        "SELECT 1 FROM (SELECT pg_advisory_xact_lock(hashtextextended(?,0))) locked",
        key);
    // Excludes the connection being saved; a new connection passes id 0. Example: one existing row
    // for the store while saving a different id gives count 1 and throws.
    final var count = DB.getSQLValueEx(trx,
        "SELECT count(*) FROM adempiere.AJ_HubConnection WHERE "
            + SHOPIFY_BY_STORE + " AND AJ_HubConnection.AJ_HubConnection_ID<>?",
        clientId, baseUrl, connectionId);
    if (count > 0)
      throw new IllegalArgumentException(
          "Ya existe una conexión Shopify para esta tienda en la empresa. "
              + "Usa esa conexión para configurar Pedidos y Stock.");
  }

  /**
   * connect is passed on to HubPolicy.connection; test calls this with true.
   */
  public HubTypes.Connection get(final Properties context, final int id, final boolean connect) {
    return AssistantSecurity.readAuthorized(context,
        () -> getAuthorized(context, id, connect));
  }

  /**
   * Loads the connection, then its active operations and permissions, each after its own column
   * check and role rewrite.
   */
  private HubTypes.Connection getAuthorized(final Properties context, final int id,
      final boolean connect) {
    HubPolicy.columns(context, "AJ_HubConnection", false, READ);
    HubPolicy.columns(context, "AJ_APIAuthentication", false, AUTH_READ);
    // load already applies the role's row access; HubPolicy.connection adds the connection-level
    // checks for the requested mode.
    final var connection = load(context, id, null);
    HubPolicy.connection(context, connection, connect);
    final var role = HubPolicy.require(context, false);
    // Even with row access to the connection, a credential the role cannot read blocks the whole
    // read.
    if (!role.isRecordAccess(HubPolicy.table("AJ_APIAuthentication"),
        connection.credentialId, true))
      throw new SecurityException(
          "No tienes acceso a la credencial de esta conexión.");
    HubPolicy.columns(context, "AJ_HubOperation", false, "Name",
        "HTTPMethod", "Endpoint", "IsTest",
        "AJ_HubConnection_ID");
    // At most 30 operations, in ascending id order.
    final var operationSql = HubPolicy.access(role,
        "SELECT Name,HTTPMethod,Endpoint,IsTest FROM adempiere.AJ_HubOperation "
            + "WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND IsActive='Y'",
        "AJ_HubOperation") + " ORDER BY AJ_HubOperation_ID LIMIT 30";
    try (var ps = DB.prepareStatement(operationSql, null)) {
      ps.setInt(1, id);
      ps.setInt(2, connection.clientId);
      try (var rs = ps.executeQuery()) {
        // IsTest 'Y' maps to true; any other value, null included, to false.
        while (rs.next())
          connection.operations.add(new HubTypes.Operation(rs.getString(1),
              rs.getString(2), rs.getString(3), "Y".equals(rs.getString(4))));
      }
    } catch (final SQLException e) {
      throw new IllegalStateException("No se pudieron cargar las operaciones.", e);
    }
    HubPolicy.columns(context, "AJ_HubPermission", false, "RoleType",
        "IsTestAllowed", "AJ_HubConnection_ID");
    // Permissions are keyed by RoleType; if two active rows share one, the row read later
    // overwrites the earlier one.
    final var permissionSql = HubPolicy.access(role,
        "SELECT RoleType,IsTestAllowed FROM adempiere.AJ_HubPermission "
            + "WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND IsActive='Y'",
        "AJ_HubPermission") + " ORDER BY RoleType";
    try (var ps = DB.prepareStatement(permissionSql, null)) {
      ps.setInt(1, id);
      ps.setInt(2, connection.clientId);
      try (var rs = ps.executeQuery()) {
        while (rs.next())
          connection.permissions.put(rs.getString(1), "Y".equals(rs.getString(2)));
      }
    } catch (final SQLException e) {
      throw new IllegalStateException("No se pudieron cargar los permisos.", e);
    }
    return connection;
  }

  /**
   * Static and transaction-aware so save can reread through its own transaction. Only the first
   * matching row is decoded. A missing row, whether absent, deleted, in another client, hidden by
   * role access or lacking a hub credential, gives IllegalArgumentException.
   */
  static HubTypes.Connection load(final Properties context, final int id, final String trx) {
    final var role = HubPolicy.require(context, false);
    final var sql = HubPolicy.access(role, SELECT + "WHERE AJ_HubConnection.IsDeleted='N' AND "
        + "AJ_HubConnection.AJ_HubConnection_ID=? AND AJ_HubConnection.AD_Client_ID=?",
        "AJ_HubConnection");
    try (var ps = DB.prepareStatement(sql, trx)) {
      ps.setInt(1, id);
      // The client comes from the context, not from any connection field.
      ps.setInt(2, Env.getAD_Client_ID(context));
      try (var rs = ps.executeQuery()) {
        if (!rs.next())
          throw new IllegalArgumentException("La conexión no existe o no está disponible para tu rol.");
        return decode(rs);
      }
    } catch (final SQLException e) {
      throw new IllegalStateException("No se pudo cargar la conexión.", e);
    }
  }

  /**
   * Maps one SELECT row by column label. Nullable text fields passed through clean become empty
   * strings, which save relies on when it compares callbackUrl and username with equals.
   * DurationMs and Timeout read as 0 when null, as JDBC getters do.
   */
  private static HubTypes.Connection decode(final ResultSet rs) throws SQLException {
    final var connection = new HubTypes.Connection();
    connection.id = rs.getInt("AJ_HubConnection_ID");
    connection.clientId = rs.getInt("AD_Client_ID");
    connection.orgId = rs.getInt("AD_Org_ID");
    connection.credentialId = rs.getInt("AJ_APIAuthentication_ID");
    connection.name = rs.getString("Name");
    connection.provider = rs.getString("ProviderCode");
    connection.category = rs.getString("Category");
    connection.environment = rs.getString("Environment");
    connection.baseUrl = rs.getString("BaseURL");
    connection.country = rs.getString("CountryCode");
    connection.callbackUrl = clean(rs.getString("CallbackURL"));
    connection.revision = rs.getInt("Revision");
    connection.active = "Y".equals(rs.getString("IsActive"));
    connection.draft = "Y".equals(rs.getString("IsDraft"));
    connection.status = rs.getString("ConnectionState");
    connection.lastMessage = clean(rs.getString("LastMessage"));
    connection.lastTest = rs.getTimestamp("LastTestAt");
    connection.durationMs = rs.getLong("DurationMs");
    // Drafts report DraftAuthType; save clears it together with IsDraft, after which the joined
    // credential's AuthType is reported.
    connection.authType = connection.draft
        ? rs.getString("DraftAuthType")
        : rs.getString("AuthType");
    connection.username = clean(rs.getString("UserName"));
    connection.apiKeyName = clean(rs.getString("APIKeyName"));
    connection.timeout = rs.getInt("Timeout");
    connection.settings = rs.getString("SettingsJSON");
    // True while a job holds RunLease; the guarded UPDATEs in this class then match no row.
    connection.running = "Y".equals(rs.getString("HubRunning"));
    return connection;
  }

  /**
   * Creates (id 0) or updates a connection with its credential, operations and permissions in one
   * transaction and returns the connection id. Checks that need no lock run first; everything from
   * the row lock onward commits or rolls back together.
   */
  public int save(final Properties context, final HubTypes.Connection connection,
      final HubTypes.Secrets secrets) {
    // VENDOR connections additionally need a system-origin user.
    if ("VENDOR".equals(connection.provider)) HubPolicy.requireSystemUser(context);
    HubPolicy.requireAdministrator(context);
    HubPolicy.columns(context, "AJ_HubConnection", true, READ);
    HubPolicy.columns(context, "AJ_APIAuthentication", true,
        "AuthType", "BaseURL", "Environment", "UserName", "APIKeyName", "Timeout",
        "Password", "APIKey", "AccessToken", "UserKey", "ValidTo",
        "IsHubCredential", "AJ_APIProvider_ID",
        "ConnectionType", "ContentType",
        "APIKeyLocation");
    // The name must be non-blank and at most 120 characters, counted before trimming.
    if (connection.name == null || connection.name.trim().isEmpty()
        || connection.name.length() > 120)
      throw new IllegalArgumentException("Escribe un nombre de hasta 120 caracteres.");
    // Case-insensitive, trim-insensitive duplicate check excluding this connection; it runs
    // outside the save transaction, and a name clash that surfaces later inside it is mapped to
    // the same message in the catch block.
    final var duplicates = DB.getSQLValueEx(null,
        "SELECT count(*) FROM adempiere.AJ_HubConnection WHERE IsDeleted='N' "
            + "AND AD_Client_ID=? AND lower(btrim(Name))=lower(btrim(?)) "
            + "AND AJ_HubConnection_ID<>?",
        Env.getAD_Client_ID(context), connection.name,
        connection.id);
    if (duplicates > 0)
      throw new IllegalArgumentException(
          "Ya existe una conexión con ese nombre en esta empresa. "
              + "Usa un nombre distinto.");
    // Null secrets are skipped; any non-null one over 4096 characters or holding CR or LF fails,
    // e.g. a pasted token ending in a newline.
    for (var value : new String[] { secrets.password, secrets.apiKey,
        secrets.accessToken, secrets.refreshToken })
      if (value != null && (value.length() > 4096 || value.contains("\r")
          || value.contains("\n")))
        throw new IllegalArgumentException(
            "Las credenciales no pueden superar 4.096 caracteres ni contener saltos de línea.");
    // username, apiKeyName, callbackUrl and baseUrl must be non-null here, since length() is
    // called on them unguarded.
    if (connection.username.length() > 255
        || connection.apiKeyName.length() > 80
        || connection.callbackUrl.length() > 500
        || connection.baseUrl.length() > 500)
      throw new IllegalArgumentException("La configuración supera la longitud permitida.");
    connection.baseUrl = MAJAPIProvider.normalizeBaseURL(connection.baseUrl);
    if ("SHOPIFY".equals(connection.provider))
      connection.baseUrl = "https://"
          + HubHttp.base(connection.baseUrl, "SHOPIFY").getHost();
    // Validation goes through HubConnectors.get, not the resolver held in connectors.
    HubConnectors.get(connection.provider).validate(connection);
    final var flapp = "FLAPP".equals(connection.provider);
    // FLAPP credentials are an API key plus secret; an access token is refused.
    if (flapp && !clean(secrets.accessToken).isEmpty())
      throw new IllegalArgumentException("Flapp usa API Key y API Secret.");
    // Reusing the legacy credential is allowed only when creating a FLAPP connection and entering
    // no new key or secret.
    if (secrets.useLegacyFlapp && (!flapp || connection.id != 0
        || !clean(secrets.password).isEmpty() || !clean(secrets.apiKey).isEmpty()))
      throw new IllegalArgumentException(
          "Reutiliza la credencial anterior o ingresa un par nuevo al crear la conexión Flapp.");
    // Profile validation may rewrite connection.settings; providers not listed here store '{}',
    // discarding any submitted settings.
    if ("SHOPIFY".equals(connection.provider))
      HubShopify.validateProfile(context, connection, false);
    else if ("MELI".equals(connection.provider))
      HubMercadoLibre.validateProfile(context, connection, false);
    else if ("LOKAL".equals(connection.provider))
      HubLokal.validateProfile(context, connection, false);
    else if ("PARIS".equals(connection.provider)) {
      // Set before validation so the validator works with the current client.
      connection.clientId = Env.getAD_Client_ID(context);
      HubParis.validateProfile(context, connection, false);
    } else if ("WALMART".equals(connection.provider)) {
      connection.clientId = Env.getAD_Client_ID(context);
      HubWalmart.validateProfile(context, connection, false);
    } else if ("FALABELLA".equals(connection.provider)) {
      connection.clientId = Env.getAD_Client_ID(context);
      HubFalabella.validateProfile(context, connection, false);
    } else if ("BCN".equals(connection.provider))
      new GetOnePlusConfig(connection);
    else if ("VENDOR".equals(connection.provider))
      HubDataWebhook.configure(context, connection,
          connection.id == 0 ? null : get(context, connection.id, false));
    else connection.settings = "{}";
    // A refresh token is accepted only when HubMercadoLibre.usesRefreshToken reports that this
    // connection uses one.
    if (!clean(secrets.refreshToken).isEmpty()
        && !HubMercadoLibre.usesRefreshToken(connection))
      throw new IllegalArgumentException(
          "El refresh token se admite solo para una autorización existente de Mercado Libre.");
    if ("MELI".equals(connection.provider) && "BEARER".equals(connection.authType)
        && !clean(secrets.refreshToken).isEmpty())
      throw new IllegalArgumentException(
          "En modo Bearer ingresa solo el access token actual; no reemplaces el refresh token.");
    // Every permission key must be a current role type; types without a permission entry are
    // allowed.
    final var types = HubPolicy.types(context);
    if (!types.keySet().containsAll(connection.permissions.keySet()))
      throw new IllegalArgumentException("Los permisos contienen un tipo de rol no vigente.");
    HubPolicy.columns(context, "AJ_HubOperation", true, "Name",
        "HTTPMethod", "Endpoint", "IsTest", "IsActive");
    HubPolicy.columns(context, "AJ_HubPermission", true, "RoleType",
        "IsTestAllowed", "IsActive");
    // The transaction name is unique per call; every write and locked read below passes trxName.
    final var trxName = Trx.createTrxName("IntegrationHubSave");
    final var transaction = Trx.get(trxName, true);
    try {
      final var clientId = Env.getAD_Client_ID(context);
      final var userId = Env.getAD_User_ID(context);
      final boolean create = connection.id == 0;
      // Locks the selected data definition first; a missing DefinitionID reads as 0.
      if ("VENDOR".equals(connection.provider))
        HubDataDefinitions.lockAvailable(clientId, new JSONObject(
            connection.settings).optInt("DefinitionID"), trxName);
      // Reloaded inside the transaction, so the checks and comparisons below use the database
      // values rather than the submitted copy.
      final var existing = create ? null : load(context, connection.id, trxName);
      var pendingOAuth = false;
      if (existing != null) {
        // Idle and write-policy checks run against the reloaded row before anything is locked or
        // changed.
        HubShopify.requireIdle(existing.id, trxName);
        HubPolicy.record(context, existing, true);
        // An inactive connection can be edited only if it is a draft, awaits MELI authorization,
        // or is FLAPP.
        if (!existing.active && !existing.draft && !HubMercadoLibre.authorizationPending(existing)
            && !"FLAPP".equals(existing.provider))
          throw new IllegalArgumentException("La conexión está desactivada.");
        // FOR UPDATE locks the row until commit, and the revision comparison rejects a save built
        // on a stale read. Example: the form was read at revision 4, another save raised it to 5,
        // so this throws.
        final var current = DB.getSQLValueEx(trxName,
            "SELECT Revision FROM adempiere.AJ_HubConnection WHERE AJ_HubConnection_ID=? FOR UPDATE",
            existing.id);
        if (current != connection.revision)
          throw new IllegalArgumentException("La conexión cambió. Actualiza antes de guardar.");
        // An OAuth lease younger than five minutes means an authorization is in progress, so
        // editing is refused.
        if (DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.AJ_HubConnection"
            + " WHERE AJ_HubConnection_ID=? AND OAuthLease IS NOT NULL AND OAuthLeaseAt>now()-interval '5 minutes'",
            existing.id) > 0)
          throw new IllegalArgumentException(
              "Hay una autorización en curso. Espera su resultado antes de editar.");
        // Any lease left here is older than five minutes; it still marks the OAuth flow as
        // pending, which clears stored tokens below, and the UPDATE clears the lease.
        pendingOAuth = DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.AJ_HubConnection"
            + " WHERE AJ_HubConnection_ID=? AND OAuthLease IS NOT NULL", existing.id) > 0;
      }
      // Updates keep the stored organization, except BCN, handled next.
      var connectionOrgId = create ? Env.getAD_Org_ID(context) : existing.orgId;
      // Store uniqueness is checked under the advisory lock inside this transaction.
      if ("SHOPIFY".equals(connection.provider))
        requireUniqueShopifyStore(clientId, connection.baseUrl, connection.id, trxName);
      // Orders-enabled SHOPIFY profiles go through ShopifyFlappRouting.requireWebhookSchema before
      // anything is written.
      if (HubShopify.ordersEnabled(connection))
        ShopifyFlappRouting.requireWebhookSchema(
            HubShopify.profile(connection.settings), trxName);
      // BCN connections are bound to one issuing organization: it must be set, a stored connection
      // without one cannot be given one, and it cannot change.
      if ("BCN".equals(connection.provider)) {
        if (connection.orgId <= 0)
          throw new IllegalArgumentException(
              "Selecciona la organización propietaria del dominio BCN.");
        if (!create && existing.orgId == 0)
          throw new IllegalArgumentException(
              "Esta conexión anterior no tiene organización. Conserva su historial y crea una nueva conexión BCN para cada organización emisora.");
        if (!create && existing.orgId != connection.orgId)
          throw new IllegalArgumentException(
              "Crea otra conexión para cambiar de organización emisora.");
        connectionOrgId = connection.orgId;
      }
      // A scratch Connection carrying the target client, organization and id lets HubPolicy.record
      // check write access to where the row will land, even on create.
      final var saveScope = new HubTypes.Connection();
      saveScope.clientId = clientId;
      saveScope.orgId = connectionOrgId;
      saveScope.id = connection.id;
      HubPolicy.record(context, saveScope, true);

      // An update edits the existing credential row; a create starts a new one in the same
      // transaction.
      final var credential = create
          ? new MAJAPIAuthentication(context, 0, trxName)
          : new MAJAPIAuthentication(context, existing.credentialId, trxName);
      // Write-level credential checks run before any credential field changes.
      if (!create) requireCredential(context, existing, true);
      // Each provider code needs a matching API provider named 'HUB_' plus the code, e.g.
      // 'HUB_SHOPIFY'.
      final var providerDefinition = MAJAPIProvider.getByValue(context,
          "HUB_" + connection.provider, trxName);
      if (providerDefinition == null)
        throw new IllegalArgumentException("El proveedor del hub no está instalado.");
      if (!create && !existing.provider.equals(connection.provider))
        throw new IllegalArgumentException("Crea una nueva conexión para cambiar de proveedor.");
      credential.set_ValueOfColumn("AD_Client_ID", clientId);
      credential.setAJ_APIProvider_ID(providerDefinition.get_ID());
      // Confirms the model both accepts and holds the IsHubCredential flag; without it the saved
      // credential would not join in SELECT.
      if (!credential.set_ValueOfColumnReturningBoolean("IsHubCredential", true)
          || !Boolean.TRUE.equals(credential.get_Value("IsHubCredential")))
        throw new IllegalStateException(
            "El modelo no reconoce la columna IsHubCredential. Reinicia Eureka después de instalar el diccionario.");
      // SHOPIFY with OAUTH uses the central app, whose client id becomes the credential UserName.
      final var centralShopify = "SHOPIFY".equals(connection.provider)
          && "OAUTH".equals(connection.authType);
      final var centralClientId = centralShopify
          ? HubShopifySettings.app().clientId()
          : null;
      // Stored SHOPIFY secrets are wiped when the store URL or auth type changes, or, for the
      // central app, when its client id differs or an old OAuth lease remains, so tokens never
      // carry over to another store or flow.
      if (!create && "SHOPIFY".equals(connection.provider)
          && (!existing.baseUrl.equals(connection.baseUrl)
              || !existing.authType.equals(connection.authType)
              || centralShopify && (!existing.username.equals(centralClientId)
                  || pendingOAuth))) {
        credential.setAccessToken(null);
        credential.setUserKey(null);
        credential.setValidTo(null);
        credential.setPassword(null);
        credential.setAPIKey(null);
      }
      if (centralShopify) {
        // Central-app OAuth takes no secrets from the form; its tokens come from the authorization
        // flow.
        if (!clean(secrets.password).isEmpty() || !clean(secrets.apiKey).isEmpty()
            || !clean(secrets.accessToken).isEmpty())
          throw new IllegalArgumentException(
              "La aplicación central se autoriza con Shopify, sin copiar secretos al cliente.");
        connection.username = centralClientId;
      }

      // Non-secret credential fields are always overwritten from the form.
      credential.setEnvironment(connection.environment);
      credential.setConnectionType("REST");
      credential.setAuthType(connection.authType);
      credential.setBaseURL(connection.baseUrl);
      // WOO stores the fixed user name HUB_WOO instead of the submitted one.
      credential.setUserName("WOO".equals(connection.provider)
          ? "HUB_WOO" : connection.username);
      // The key name is fixed for FLAPP, PARIS and FALABELLA; FALABELLA stores location 'Q', every
      // other provider 'H'.
      credential.setAPIKeyName(flapp ? "X-Api-Key"
          : "PARIS".equals(connection.provider) ? "Authorization"
          : "FALABELLA".equals(connection.provider) ? "Signature"
          : connection.apiKeyName);
      credential.setAPIKeyLocation("FALABELLA".equals(connection.provider) ? "Q" : "H");
      credential.setContentType("application/json");
      credential.setTimeout(connection.timeout);
      // A blank secret leaves the stored value in place, so an edit without retyping keeps
      // existing keys; non-blank values are stored as entered, not trimmed.
      if (!clean(secrets.password).isEmpty()) credential.setPassword(secrets.password);
      if (!clean(secrets.apiKey).isEmpty()) credential.setAPIKey(secrets.apiKey);
      if (!clean(secrets.accessToken).isEmpty())
        credential.setAccessToken(secrets.accessToken);
      // A FLAPP environment change needs a fresh key and secret; legacy reuse copies the old pair
      // first, and in every case the pair and its encryption are then required.
      if (flapp) {
        if (existing != null && !existing.environment.equals(connection.environment)
            && (clean(secrets.apiKey).isEmpty()
                || clean(secrets.password).isEmpty()))
          throw new IllegalArgumentException(
              "Ingresa ambas credenciales para el nuevo ambiente Flapp.");
        if (secrets.useLegacyFlapp)
          HubFlappCredentials.copyLegacy(context, credential, trxName);
        HubFlapp.requirePair(credential);
        HubFlappCredentials.requireEncryption(context, credential);
      }
      // Required-secret checks read the merged credential, so a value already stored satisfies
      // them without being resent.
      if ("LOKAL".equals(connection.provider) && (credential.getAccessToken() == null
          || credential.getAccessToken().isBlank()))
        throw new IllegalArgumentException(
            "Ingresa la API key de Somos Lokal como token Bearer.");
      if ("WOO".equals(connection.provider) && (credential.getAPIKey() == null
          || credential.getAPIKey().isBlank()))
        throw new IllegalArgumentException(
            "El Consumer Key de WooCommerce es obligatorio.");
      // SHOPIFY BASIC needs user name and password on the credential, BEARER an access token;
      // OAUTH is checked by neither.
      if ("SHOPIFY".equals(connection.provider)) {
        if ("BASIC".equals(connection.authType)
            && (credential.getUserName() == null || credential.getUserName().isBlank()
                || credential.getPassword() == null || credential.getPassword().isBlank()))
          throw new IllegalArgumentException(
              "Ingresa Client ID y Client Secret de la aplicación de esta tienda.");
        if ("BEARER".equals(connection.authType)
            && (credential.getAccessToken() == null
                || credential.getAccessToken().isBlank()))
          throw new IllegalArgumentException(
              "Ingresa el token de acceso de esta tienda.");
      }
      if ("PARIS".equals(connection.provider) && (credential.getAPIKey() == null
          || credential.getAPIKey().isBlank()))
        throw new IllegalArgumentException("Ingresa la API Key de Paris.");
      if ("WALMART".equals(connection.provider) && (credential.getUserName() == null
          || credential.getUserName().isBlank() || credential.getPassword() == null
          || credential.getPassword().isBlank()))
        throw new IllegalArgumentException("Ingresa Client ID y Client Secret de Walmart.");
      if ("FALABELLA".equals(connection.provider) && (credential.getAPIKey() == null
          || credential.getAPIKey().isBlank() || credential.getUserName() == null
          || credential.getUserName().isBlank()))
        throw new IllegalArgumentException(
            "Ingresa el UserID y la API Key de Falabella.");
      // Webhook setup sees the merged credential and the previous connection before anything is
      // saved.
      if ("SHOPIFY".equals(connection.provider))
        HubShopifyWebhook.configure(context, connection, existing, credential);
      // Only updates of non-BEARER MELI connections can restart the OAuth flow.
      final var meliOAuth = !create && "MELI".equals(connection.provider)
          && !"BEARER".equals(connection.authType);
      // Changes to the Mercado Libre OAuth setup discard the stored tokens.
      final var restartOAuth = meliOAuth && (HubMercadoLibre.usesRefreshToken(existing)
          != HubMercadoLibre.usesRefreshToken(connection) || pendingOAuth
          || !clean(secrets.password).isEmpty() || !clean(secrets.apiKey).isEmpty()
          || !existing.callbackUrl.equals(connection.callbackUrl)
          || !existing.country.equals(connection.country)
          || !existing.environment.equals(connection.environment));
      // Clearing access token, refresh token and expiry forces a new authorization.
      if (restartOAuth) {
        credential.setAccessToken(null);
        credential.setUserKey(null);
        credential.setValidTo(null);
      }
      // A newly entered refresh token replaces the stored one, trimmed, and drops the current
      // access token and expiry.
      if (!clean(secrets.refreshToken).isEmpty()) {
        credential.setUserKey(secrets.refreshToken.trim());
        credential.setAccessToken(null);
        credential.setValidTo(null);
      }
      // With refresh renewal on and no authorization pending, a refresh token must now be stored,
      // either just entered or kept from before.
      if ("OAUTH".equals(connection.authType)
          && HubMercadoLibre.usesRefreshToken(connection)
          && !HubMercadoLibre.authorizationPending(connection)
          && (credential.getUserKey() == null
              || credential.getUserKey().isBlank()))
        throw new IllegalArgumentException(
            "Ingresa el refresh token antes de activar la renovación.");
      // MELI BEARER needs a current access token; entering a new one clears ValidTo.
      if ("MELI".equals(connection.provider) && "BEARER".equals(connection.authType)) {
        if (credential.getAccessToken() == null || credential.getAccessToken().isBlank())
          throw new IllegalArgumentException(
              "Ingresa el access token actual de Mercado Libre.");
        if (!clean(secrets.accessToken).isEmpty()) credential.setValidTo(null);
      }
      // saveEx writes the credential in the transaction; the count then confirms the hub flag
      // reached the database.
      credential.saveEx();
      if (DB.getSQLValueEx(trxName,
          "SELECT count(*) FROM adempiere.AJ_APIAuthentication"
              + " WHERE AJ_APIAuthentication_ID=? AND IsHubCredential='Y'",
          credential.get_ID()) != 1)
        throw new IllegalStateException(
            "El guardado de la credencial no conservó la marca del hub.");

      // New ids are drawn inside the transaction; a rollback discards the connection row with
      // everything else.
      final var connectionId = create
          ? DB.getNextID(clientId, "AJ_HubConnection", trxName)
          : existing.id;
      // New connections start active unless a MELI authorization is pending.
      if (create)
        DB.executeUpdateEx("INSERT INTO adempiere.AJ_HubConnection"
                + "(AJ_HubConnection_ID,AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,"
          + "Name,ProviderCode,Category,Environment,BaseURL,AJ_APIAuthentication_ID,"
          + "CountryCode,CallbackURL,SettingsJSON,IsActive) "
          + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
      new Object[] { connectionId, clientId, connectionOrgId, userId, userId, connection.name.trim(),
      connection.provider, connection.category, connection.environment, connection.baseUrl,
      credential.get_ID(), connection.country, connection.callbackUrl,
      connection.settings, HubMercadoLibre.authorizationPending(connection) ? "N" : "Y" }, trxName);
      else {
        // Pending authorizations and deactivated Flapp connections stay inactive.
        final var savedActive = HubMercadoLibre.authorizationPending(connection)
            || flapp && !existing.active && !existing.draft ? "N" : "Y";
        // The update also leaves draft state, clears OAuth leases, bumps Revision and resets test
        // results to UNTESTED. Its guard repeats the revision, the IsActive seen on reload and
        // RunLease IS NULL, so a concurrent change leaves zero rows updated.
        final var updated = DB.executeUpdateEx(
            "UPDATE adempiere.AJ_HubConnection SET IsDraft='N',DraftAuthType=NULL,"
                + "AD_Org_ID=?,Name=?,Category=?,Environment=?,BaseURL=?,CountryCode=?,CallbackURL=?,"
                + "SettingsJSON=?,IsActive=?,OAuthLease=NULL,OAuthLeaseAt=NULL,Revision=Revision+1,LastStatus='UNTESTED',LastMessage=NULL,"
                + "LastTestAt=NULL,DurationMs=0,Updated=now(),UpdatedBy=? "
                + "WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND Revision=? AND IsActive=? "
                + "AND RunLease IS NULL",
        new Object[] { connectionOrgId, connection.name.trim(), connection.category, connection.environment,
        connection.baseUrl, connection.country, connection.callbackUrl, connection.settings,
        savedActive, userId, connectionId, clientId, connection.revision,
        existing.active ? "Y" : "N" }, trxName);
        if (updated != 1)
          throw new IllegalArgumentException("La conexión cambió. Actualiza antes de guardar.");
      }
      // Before children are replaced, every existing operation and permission row must be writable
      // by the role; one protected row aborts the save.
      authorizeChildren(context, "AJ_HubOperation", connectionId, trxName);
      authorizeChildren(context, "AJ_HubPermission", connectionId, trxName);
      // Operations and permissions are replaced wholesale: an empty list deletes them all.
      DB.executeUpdateEx("DELETE FROM adempiere.AJ_HubOperation"
          + " WHERE AJ_HubConnection_ID=? AND AD_Client_ID=?",
          new Object[] { connectionId, clientId }, trxName);
      DB.executeUpdateEx("DELETE FROM adempiere.AJ_HubPermission"
          + " WHERE AJ_HubConnection_ID=? AND AD_Client_ID=?",
          new Object[] { connectionId, clientId }, trxName);
      // Child rows take the connection's organization, not the context organization.
      for (final HubTypes.Operation operation : connection.operations)
        DB.executeUpdateEx("INSERT INTO adempiere.AJ_HubOperation"
                + "(AJ_HubOperation_ID,AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,"
            + "AJ_HubConnection_ID,Name,HTTPMethod,Endpoint,IsTest) "
            + "VALUES(?,?,?,?,?,?,?,?,?,?)",
            new Object[] { DB.getNextID(clientId, "AJ_HubOperation", trxName), clientId,
            connectionOrgId, userId, userId, connectionId, operation.name.trim(),
            operation.method, operation.path, operation.test ? "Y" : "N" }, trxName);
      // Each map entry becomes one permission row; the boolean becomes IsTestAllowed 'Y' or 'N'.
      for (final var permission : connection.permissions.entrySet())
        DB.executeUpdateEx("INSERT INTO adempiere.AJ_HubPermission"
            + "(AJ_HubPermission_ID,AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,"
                + "AJ_HubConnection_ID,RoleType,IsTestAllowed) "
                + "VALUES(?,?,?,?,?,?,?,?)",
            new Object[] { DB.getNextID(clientId, "AJ_HubPermission", trxName), clientId,
            connectionOrgId, userId, userId, connectionId, permission.getKey(),
            permission.getValue() ? "Y" : "N" }, trxName);
      // The audit row is written in the same transaction, so it exists only if the save commits.
      audit(context, connectionId, create ? "CREATE" : "UPDATE", "OK", 0, trxName);
      transaction.commit(true);
      return connectionId;
    } catch (final Exception e) {
      // Any failure, including validation exceptions thrown inside the transaction, rolls
      // everything back, the credential included.
      transaction.rollback();
      // A name clash raised by the database is reported with the same message as the earlier
      // duplicate check.
      if (HubConnectionCopies.nameConflict(e))
        throw new IllegalArgumentException(
            "Ya existe una conexión con ese nombre en esta empresa. "
                + "Usa un nombre distinto.");
      // Runtime exceptions keep their type and message; checked ones are wrapped.
      if (e instanceof RuntimeException runtime) throw runtime;
      throw new IllegalStateException("No se pudo guardar la conexión.", e);
    } finally {
      // Runs on every outcome, after commit or rollback.
      transaction.close();
    }
  }

  /**
   * Requires write access, with the read-only flag false, to every existing child row of the
   * connection; rows are read through the save transaction.
   */
  private static void authorizeChildren(final Properties context,
      final String table, final int connectionId, final String trx) throws SQLException {
    final var role = HubPolicy.require(context, true);
    final var tableId = HubPolicy.table(table);
    try (var ps = DB.prepareStatement("SELECT " + table + "_ID FROM adempiere."
        + table + " WHERE AJ_HubConnection_ID=?", trx)) {
      ps.setInt(1, connectionId);
      try (var rs = ps.executeQuery()) {
        while (rs.next())
          if (!role.isRecordAccess(tableId, rs.getInt(1), false))
            throw new SecurityException(
                "No puedes reemplazar operaciones o permisos protegidos.");
      }
    }
  }

  /**
   * Checks that the connection's credential is readable, or writable when write is true, belongs
   * to its client, is an active hub credential and matches its provider, environment and base URL,
   * then checks column access to the secrets its provider and auth type use, and returns the
   * loaded model.
   */
  static MAJAPIAuthentication requireCredential(final Properties context,
      final HubTypes.Connection connection, final boolean write) {
    final var role = HubPolicy.require(context, write);
    final var tableId = HubPolicy.table("AJ_APIAuthentication");
    // isTableAccess and isRecordAccess take a read-only flag, hence !write.
    if (!role.isTableAccess(tableId, !write)
        || !role.isRecordAccess(tableId, connection.credentialId, !write))
      throw new SecurityException("No tienes acceso a esta credencial.");
    // The SQL count and the model checks below test client, active state and hub flag twice, once
    // in the query and once through the model.
    final var rows = DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AJ_APIAuthentication"
        + " WHERE AJ_APIAuthentication_ID=? AND AD_Client_ID=? AND IsHubCredential='Y' AND IsActive='Y'",
        connection.credentialId, connection.clientId);
    if (rows != 1)
      throw new SecurityException("La credencial no pertenece a esta conexión activa.");
    // Loaded without a transaction; save calls this before changing anything.
    final var credential = new MAJAPIAuthentication(context,
        connection.credentialId, null);
    if (credential.getAD_Client_ID() != connection.clientId || !credential.isActive()
        || !Boolean.TRUE.equals(credential.get_Value("IsHubCredential")))
      throw new SecurityException("La credencial no pertenece a esta conexión.");
    final var provider = MAJAPIProvider.getByValue(context,
        "HUB_" + connection.provider, null);
    // Exact string equality: a base URL differing only by a trailing slash fails.
    if (provider == null
        || credential.getAJ_APIProvider_ID() != provider.get_ID()
        || !connection.environment.equals(credential.getEnvironment())
        || !connection.baseUrl.equals(credential.getBaseURL()))
      throw new SecurityException(
          "La credencial no coincide con el proveedor, ambiente o destino guardado.");
    // Example: SHOPIFY OAUTH needs UserName, AccessToken, UserKey and ValidTo; FALABELLA APIKEY
    // needs UserName and APIKey; WOO and FLAPP always need APIKey and Password; an unlisted auth
    // type checks no secret columns.
    final var columns = "WOO".equals(connection.provider)
        ? new String[] { "APIKey", "Password" }
        : "FLAPP".equals(connection.provider)
            ? new String[] { "APIKey", "Password" }
        : (switch (credential.getAuthType()) {
            case "BASIC" -> new String[] { "UserName", "Password" };
            case "BEARER" -> new String[] { "AccessToken" };
            case "APIKEY" -> "FALABELLA".equals(connection.provider)
                ? new String[] { "UserName", "APIKey" }
                : new String[] { "APIKey" };
            case "OAUTH" -> "SHOPIFY".equals(connection.provider)
                ? new String[] { "UserName", "AccessToken", "UserKey", "ValidTo" }
                : new String[] { "APIKey", "Password", "AccessToken", "UserKey",
                    "ValidTo" };
            default -> new String[0];
          });
    if (columns.length > 0)
      HubPolicy.columns(context, "AJ_APIAuthentication", write, columns);
    return credential;
  }

  /**
   * True only when every secret column for the provider and auth type holds a non-blank value.
   */
  public boolean credentialsConfigured(final Properties context, final int id) {
    return credentialState(context, id).configured;
  }

  public HubTypes.CredentialState credentialState(final Properties context, final int id) {
    return AssistantSecurity.readAuthorized(context,
        () -> credentialPresence(context, id));
  }

  /**
   * Reports which secrets are present without returning their values; administrator only.
   */
  private HubTypes.CredentialState credentialPresence(final Properties context, final int id) {
    HubPolicy.requireAdministrator(context);
    HubPolicy.columns(context, "AJ_HubConnection", false, READ);
    HubPolicy.columns(context, "AJ_APIAuthentication", false, AUTH_READ);
    final var connection = load(context, id, null);
    HubPolicy.connection(context, connection, false);
    // Drafts report nothing configured without reading the credential.
    if (connection.draft)
      return new HubTypes.CredentialState(false, false, false, false, false);
    final var credential = requireCredential(context, connection, false);
    // This list differs from requireCredential's: SHOPIFY OAUTH omits UserName, and MELI OAuth
    // includes UserKey only when refresh renewal is used.
    final var columns = "WOO".equals(connection.provider)
        || "FLAPP".equals(connection.provider)
        ? new String[] { "APIKey", "Password" }
        : (switch (connection.authType) {
            case "BASIC" -> new String[] { "UserName", "Password" };
            case "BEARER" -> new String[] { "AccessToken" };
            case "APIKEY" -> "FALABELLA".equals(connection.provider)
                ? new String[] { "UserName", "APIKey" }
                : new String[] { "APIKey" };
            case "OAUTH" -> "SHOPIFY".equals(connection.provider)
                ? new String[] { "AccessToken", "UserKey", "ValidTo" }
                : HubMercadoLibre.usesRefreshToken(connection)
                    ? new String[] { "APIKey", "Password", "UserKey" }
                    : new String[] { "APIKey", "Password" };
            default -> new String[0];
          });
    // An auth type with no known columns is reported as not configured.
    if (columns.length == 0)
      return new HubTypes.CredentialState(false, false, false, false);
    HubPolicy.columns(context, "AJ_APIAuthentication", false, columns);
    var configured = true;
    var password = false;
    var apiKey = false;
    var accessToken = false;
    var refreshToken = false;
    // configured is the AND of every column; example: BASIC with UserName 'x' and a blank Password
    // gives configured false and password false.
    for (final var column : columns) {
      final var value = credential.get_Value(column);
      final var present = value != null && !value.toString().isBlank();
      configured &= present;
      if ("Password".equals(column))
        password = present;
      if ("APIKey".equals(column)) apiKey = present;
      if ("AccessToken".equals(column))
        accessToken = present;
      if ("UserKey".equals(column))
        refreshToken = present;
    }
    // SHOPIFY BEARER also reports whether a Password is stored, though it does not count toward
    // configured.
    if ("SHOPIFY".equals(connection.provider)
        && "BEARER".equals(connection.authType)) {
      HubPolicy.columns(context, "AJ_APIAuthentication", false, "Password");
      password = credential.getPassword() != null
          && !credential.getPassword().isBlank();
    }
    return new HubTypes.CredentialState(configured, password, apiKey, accessToken, refreshToken);
  }

  /**
   * Sets IsActive='N' and bumps Revision, only if the caller's revision is current, the connection
   * is active and no run holds the lease.
   */
  public void deactivate(final Properties context, final int id, final int revision) {
    HubPolicy.requireAdministrator(context);
    // get enforces read access; record then requires write access.
    final var connection = get(context, id, false);
    HubPolicy.record(context, connection, true);
    HubShopify.requireIdle(id, null);
    HubPolicy.columns(context, "AJ_HubConnection", true, "IsActive",
        "Revision");
    final var trxName = Trx.createTrxName("IntegrationHubDisable");
    final var transaction = Trx.get(trxName, true);
    try {
      final var updated = DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection"
          + " SET IsActive='N',Revision=Revision+1,Updated=now(),"
          + "UpdatedBy=? WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND "
          + "Revision=? AND IsActive='Y' AND RunLease IS NULL",
          new Object[] { Env.getAD_User_ID(context), id, connection.clientId, revision },
          trxName);
      if (updated != 1)
        throw new IllegalArgumentException("La conexión cambió o ya está desactivada.");
      audit(context, id, "DEACTIVATE", "OK", 0, trxName);
      transaction.commit(true);
    } catch (final Exception e) {
      transaction.rollback();
      // Every failure, the stale-revision message included, is wrapped in IllegalStateException;
      // the specific message stays on the cause.
      throw new IllegalStateException("No se pudo desactivar la conexión.", e);
    } finally {
      transaction.close();
    }
  }

  /**
   * Reactivates a deactivated FLAPP connection after rechecking its configuration and key pair.
   */
  public void activateFlapp(final Properties context, final int id, final int revision) {
    HubPolicy.requireAdministrator(context);
    final var connection = get(context, id, false);
    // Checked against freshly loaded state; the UPDATE in activateConfigured repeats the revision
    // and state guards for changes made after this read.
    if (!"FLAPP".equals(connection.provider) || connection.active || connection.draft
        || connection.running || connection.revision != revision)
      throw new IllegalArgumentException("Selecciona una conexión Flapp desactivada.");
    HubPolicy.record(context, connection, true);
    HubPolicy.columns(context, "AJ_HubConnection", true, "IsActive",
        "Revision");
    new HubFlapp().validate(connection);
    HubFlapp.requirePair(requireCredential(context, connection, false));
    activateConfigured(context, connection);
  }

  /**
   * Same flow as activateFlapp for SHOPIFY, revalidating the profile instead of a key pair.
   */
  public void activateShopify(final Properties context, final int id, final int revision) {
    HubPolicy.requireAdministrator(context);
    final var connection = get(context, id, false);
    if (!"SHOPIFY".equals(connection.provider) || connection.active
        || connection.draft || connection.running || connection.revision != revision)
      throw new IllegalArgumentException("Selecciona una conexión Shopify desactivada.");
    HubPolicy.record(context, connection, true);
    HubPolicy.columns(context, "AJ_HubConnection", true, "IsActive", "Revision");
    HubConnectors.get(connection.provider).validate(connection);
    HubShopify.validateProfile(context, connection, false);
    activateConfigured(context, connection);
  }

  /**
   * Shared activation write for activateFlapp and activateShopify.
   */
  private void activateConfigured(final Properties context, final HubTypes.Connection connection) {
    final var trxName = Trx.createTrxName("HubConnectionActivate");
    final var transaction = Trx.get(trxName, true);
    try {
      if ("SHOPIFY".equals(connection.provider))
        requireUniqueShopifyStore(connection.clientId,
            "https://" + HubHttp.base(connection.baseUrl, "SHOPIFY").getHost(),
            connection.id, trxName);
      // The guard matches only an inactive, non-deleted, non-draft, idle row at the expected
      // revision.
      final var updated = DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection"
          + " SET IsActive='Y',Revision=Revision+1,"
          + "Updated=now(),UpdatedBy=? WHERE AJ_HubConnection_ID=? AND "
          + "AD_Client_ID=? AND Revision=? AND IsActive='N' AND IsDeleted='N' "
          + "AND IsDraft='N' AND RunLease IS NULL",
          new Object[] { Env.getAD_User_ID(context), connection.id, connection.clientId,
          connection.revision }, trxName);
      if (updated != 1)
        throw new IllegalArgumentException(
            "La conexión cambió. Actualiza antes de activarla.");
      // Logged as action UPDATE with result ACTIVATED.
      audit(context, connection.id, "UPDATE", "ACTIVATED", 0, trxName);
      transaction.commit(true);
    } catch (final Exception failure) {
      transaction.rollback();
      throw failure instanceof RuntimeException runtime ? runtime
          : new IllegalStateException("No se pudo activar la conexión.", failure);
    } finally {
      transaction.close();
    }
  }

  /**
   * Runs the provider connector's test and stores its status, message, time and duration on the
   * connection. Network and credential failures become result statuses rather than exceptions;
   * other exceptions propagate with nothing recorded.
   */
  public HubTypes.TestResult test(final Properties context, final int id) {
    final var connection = get(context, id, true);
    if (!connection.active && !HubMercadoLibre.authorizationPending(connection))
      throw new IllegalArgumentException("La conexión está desactivada.");
    final long started = System.currentTimeMillis();
    // A pending MELI authorization returns UNAUTHORIZED at once, with nothing stored or audited.
    if (HubMercadoLibre.authorizationPending(connection))
      return new HubTypes.TestResult("UNAUTHORIZED",
          "Renovación pendiente. Actívala en Editar → Acceso cuando Eureka vaya a asumir esta autorización.",
          started);
    // Read-level credential check; the refresh calls below may replace the credential.
    var credential = requireCredential(context, connection, false);
    HubTypes.TestResult result;
    try {
      // Every MELI connection goes through HubOAuth.refresh whatever its auth type; SHOPIFY
      // refreshes only under OAUTH.
      if ("MELI".equals(connection.provider))
        credential = HubOAuth.refresh(context, connection);
      if ("SHOPIFY".equals(connection.provider)
          && "OAUTH".equals(connection.authType))
        credential = HubShopifyOAuth.refresh(context, connection);
      credential.validateForUse();
      result = connectors.apply(connection.provider).test(connection, credential);
    } catch (final SocketTimeoutException e) {
      // SocketTimeoutException is an IOException, so its catch must come first to yield TIMEOUT
      // instead of ERROR.
      result = new HubTypes.TestResult("TIMEOUT",
          "La plataforma no respondió dentro del tiempo configurado.", started);
    } catch (final IOException e) {
      result = new HubTypes.TestResult("ERROR",
          "No se pudo completar la conexión HTTPS con la plataforma.", started);
    } catch (final IllegalStateException e) {
      // An IllegalStateException from a refresh, validateForUse or the connector is reported as
      // UNAUTHORIZED.
      result = new HubTypes.TestResult("UNAUTHORIZED",
          "MELI".equals(connection.provider)
              && "BEARER".equals(connection.authType)
              ? "El access token falta o venció. Ingresa uno nuevo; no se renovará automáticamente."
              : "La credencial está vencida o requiere autorización.", started);
    }
    // Re-read after the network call; a save or deactivation during the test discards the result.
    final var currentConnection = get(context, id, true);
    if (!currentConnection.active
        || currentConnection.revision != connection.revision)
      throw new IllegalArgumentException(
          "La configuración cambió durante la prueba. Actualiza y vuelve a probar.");
    final var trxName = Trx.createTrxName("IntegrationHubTest");
    final var transaction = Trx.get(trxName, true);
    try {
      // Guarded again by revision, active state and no run lease, so a change between the re-read
      // and this write also fails.
      final var updated = DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection"
          + " SET LastStatus=?,LastMessage=?,LastTestAt=?,"
          + "DurationMs=?,Updated=now(),UpdatedBy=? WHERE AJ_HubConnection_ID=? "
          + "AND AD_Client_ID=? AND Revision=? AND IsActive='Y' AND RunLease IS NULL",
          new Object[] { result.status, result.message, result.at, BigDecimal.valueOf(result.durationMs),
          Env.getAD_User_ID(context), id, connection.clientId, connection.revision }, trxName);
      if (updated != 1)
        throw new IllegalArgumentException("La conexión cambió durante la prueba.");
      // The audit records status and duration in the same transaction as the stored result.
      audit(context, id, "TEST", result.status, result.durationMs, trxName);
      transaction.commit(true);
      return result;
    } catch (final Exception failure) {
      transaction.rollback();
      throw failure instanceof RuntimeException runtime ? runtime
          : new IllegalStateException("No se pudo registrar la prueba.", failure);
    } finally {
      transaction.close();
    }
  }

  /**
   * Searches the published API operation catalog by name.
   */
  public List<HubTypes.Published> published(final Properties context, final String search) {
    return AssistantSecurity.readAuthorized(context,
        () -> publishedAuthorized(context, search));
  }

  private List<HubTypes.Published> publishedAuthorized(final Properties context,
      final String search) {
    HubPolicy.require(context, false);
    final var tableId = HubPolicy.table("AJ_APIOperation");
    // Catalog reads use the role returned by AssistantSecurity.requireHubApiCatalogRead, while the
    // hub role check above must still pass.
    final var catalogRole = AssistantSecurity.requireHubApiCatalogRead(context);
    // Only active system-level operations (AD_Client_ID=0), at most 50 before the per-record
    // filter. An empty search binds '%%' and matches every non-null name.
    var sql = HubPolicy.access(catalogRole, "SELECT AJ_APIOperation_ID,"
        + "Name,HTTPMethod,Endpoint "
        + "FROM adempiere.AJ_APIOperation WHERE AD_Client_ID=0 AND IsActive='Y' "
        + "AND Name ILIKE ?", "AJ_APIOperation")
        + " ORDER BY Name,AJ_APIOperation_ID LIMIT 50";
    final var result = new ArrayList<HubTypes.Published>();
    try (var ps = DB.prepareStatement(sql, null)) {
      ps.setString(1, "%" + clean(search) + "%");
      try (var rs = ps.executeQuery()) {
        while (rs.next())
          if (catalogRole.isRecordAccess(tableId, rs.getInt(1), true))
            result.add(new HubTypes.Published(rs.getInt(1), rs.getString(2), rs.getString(3),
                rs.getString(4)));
      }
      return result;
    } catch (final SQLException e) {
      throw new IllegalStateException("No se pudo cargar el catálogo de APIs.", e);
    }
  }

  /**
   * Returns up to the 20 most recent audit entries as display strings.
   */
  public List<String> auditRows(final Properties context, final int connectionId) {
    return AssistantSecurity.readAuthorized(context,
        () -> auditRowsAuthorized(context, connectionId));
  }

  private List<String> auditRowsAuthorized(final Properties context,
      final int connectionId) {
    // Loading the connection first applies its access checks and supplies the client id.
    final var connection = get(context, connectionId, false);
    HubPolicy.columns(context, "AJ_HubAudit", false,
        "AJ_HubAudit_ID", "Action", "Result", "DurationMs", "Created",
        "AJ_HubConnection_ID");
    final var tableId = HubPolicy.table("AJ_HubAudit");
    final var role = HubPolicy.require(context, false);
    // Needs read access to the audit table itself, then record access per row below.
    if (!role.isTableAccess(tableId, true))
      throw new SecurityException("No tienes acceso a la bitácora de esta conexión.");
    var sql = HubPolicy.access(role, "SELECT AJ_HubAudit_ID,Created,Action,Result,DurationMs"
        + " FROM adempiere.AJ_HubAudit WHERE AJ_HubConnection_ID=? AND AD_Client_ID=?",
        "AJ_HubAudit")
        + " ORDER BY Created DESC,AJ_HubAudit_ID DESC LIMIT 20";
    final var result = new ArrayList<String>();
    try (var ps = DB.prepareStatement(sql, null)) {
      ps.setInt(1, connectionId);
      ps.setInt(2, connection.clientId);
      try (var rs = ps.executeQuery()) {
        // Each line reads timestamp · action · result · duration, e.g. ending in 'TEST · OK · 412
        // ms'.
        while (rs.next())
          if (role.isRecordAccess(tableId, rs.getInt(1), true))
            result.add(rs.getTimestamp(2) + " · " + rs.getString(3) + " · "
                + rs.getString(4) + " · " + rs.getLong(5) + " ms");
      }
      return result;
    } catch (final SQLException e) {
      throw new IllegalStateException("No se pudo consultar la bitácora.", e);
    }
  }

  /**
   * Claims or releases a connection's RunLease in its own transaction and writes a RUN audit
   * either way. A claim succeeds only on an active connection at the expected revision with no
   * lease; a release clears the lease only while it still holds the given token. While a lease is
   * held, the guarded updates in save, deactivate, activateConfigured and test match no row.
   */
  static void stockLease(final Properties context, final HubTypes.Connection connection,
      final String lease, final boolean claim, final String result, final long duration) {
    final String trx = Trx.createTrxName("HubStockPublish");
    final var transaction = Trx.get(trx, true);
    try {
      final var updated = claim
          ? DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection"
              + " SET RunLease=? WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? "
              + "AND Revision=? AND IsActive='Y' AND RunLease IS NULL", new Object[] { lease,
              connection.id, connection.clientId, connection.revision }, trx)
          : DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection"
              + " SET RunLease=NULL WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? "
              + "AND RunLease=?", new Object[] { connection.id, connection.clientId, lease }, trx);
      // Zero rows means, on claim, a changed revision, an inactive connection or another lease; on
      // release, a lease that was replaced or already cleared.
      if (updated != 1)
        throw new IllegalArgumentException(
            "La conexión cambió o tiene otra ejecución en curso.");
      // The RUN audit is written for both claim and release, carrying the caller's result and
      // duration.
      audit(context, connection.id, "RUN", result, duration, trx);
      transaction.commit(true);
    } catch (final Exception failure) {
      transaction.rollback();
      throw failure instanceof RuntimeException runtime ? runtime
          : new IllegalStateException("No se pudo guardar el estado de publicación.", failure);
    } finally {
      transaction.close();
    }
  }

  /**
   * Inserts through INSERT ... SELECT from the connection row, copying its client and
   * organization; if no connection with that id exists in the context client, nothing is inserted
   * and no error is raised. Runs in the caller's transaction.
   */
  static void audit(final Properties context, final int connectionId,
      final String action, final String result, final long durationMs, final String trx) {
    final int clientId = Env.getAD_Client_ID(context);
    final int userId = Env.getAD_User_ID(context);
    DB.executeUpdateEx("INSERT INTO adempiere.AJ_HubAudit"
            + "(AJ_HubAudit_ID,AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,"
        + "AJ_HubConnection_ID,Action,Result,DurationMs"
        + ") SELECT ?,AD_Client_ID,AD_Org_ID,?,?,"
        + "AJ_HubConnection_ID,?,?,? FROM adempiere.AJ_HubConnection"
        + " WHERE AJ_HubConnection_ID=? AND AD_Client_ID=?",
        new Object[] { DB.getNextID(clientId, "AJ_HubAudit", trx), userId, userId, action,
        result, BigDecimal.valueOf(durationMs), connectionId, clientId }, trx);
  }

  /**
   * Null becomes empty and surrounding whitespace is removed; empty then means no filter in
   * queries and keep the stored secret in save.
   */
  private static String clean(final String value) {
    return value == null ? "" : value.trim();
  }
}
