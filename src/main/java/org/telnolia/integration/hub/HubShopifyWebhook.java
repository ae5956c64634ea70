/*
 * Handles Shopify order-creation webhooks from configuration through intake, queued processing,
 * retry and audit listing. Configuration checks the receiver base URL and keeps or creates the
 * profile's automation user, role and receiver key. The webhook address is built from the base URL
 * and that key. Intake finds the connection by key, picks the signing secret, checks the HMAC,
 * topic and shop, and stores a PENDING AJ_HubWebhook row per delivery. A worker claims one PENDING
 * row per connection, marks it RUNNING, runs reconciliation outside the claim transaction and
 * writes the outcome. Retry returns failed rows to PENDING, and the event listing links each event
 * to a matching sales order.
 */
package org.telnolia.integration.hub;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intake and bounded reconciliation for Shopify order creation webhooks.
 */
public final class HubShopifyWebhook {

  /**
   * Upper bound in bytes on an accepted webhook body, enforced in verify together with the
   * non-empty check.
   */
  public static final int MAX_BODY = 1_048_576;

  private HubShopifyWebhook() {}

  /**
   * Trims the value and rejects empty input or input over 500 characters. Plain http passes only
   * for a loopback host in the TEST environment, with no user info, query or fragment and a port
   * that is not 0 or above 65535. An absent port reads as -1 and passes. Every other URL goes
   * through HubHttp.base. Any URISyntaxException or IllegalArgumentException becomes one generic
   * message.
   */
  public static String receiverBase(String value, String environment) {
    String base = value == null ? "" : value.trim();
    if (base.isEmpty()) throw new IllegalArgumentException(
        "Configura la URL de Eureka para los webhooks en la pestaña Automatización.");
    if (base.length() > 500) throw new IllegalArgumentException(
        "La URL de recepción no puede superar 500 caracteres.");
    try {
      URI uri = new URI(base);
      if ("http".equalsIgnoreCase(uri.getScheme()) && "TEST".equals(environment)
          && localHost(uri.getHost())) {
        if (uri.getUserInfo() != null || uri.getRawQuery() != null
            || uri.getRawFragment() != null || uri.getPort() == 0 || uri.getPort() > 65_535)
          throw new IllegalArgumentException();
        // An empty raw path is checked as "/"; any IllegalArgumentException from HubHttp.path
        // falls into the generic catch below.
        HubHttp.path(uri.getRawPath().isEmpty() ? "/" : uri.getRawPath());
      } else HubHttp.base(base, "REST");
      // Loopback is refused outside TEST even over https, so only the test environment can point
      // webhooks at the local machine.
      if (localHost(uri.getHost()) && !"TEST".equals(environment))
        throw new IllegalArgumentException();
      return base.replaceAll("/+$", "");
    } catch (URISyntaxException | IllegalArgumentException ex) {
      throw new IllegalArgumentException(
          "Usa una URL HTTPS de Eureka con su contexto. HTTP localhost solo está permitido en el ambiente Pruebas.");
    }
  }

  /**
   * URI.getHost returns IPv6 literals in brackets, hence "[::1]"; a URI without a host yields null
   * and counts as non-local.
   */
  private static boolean localHost(String host) {
    return host != null
        && Set.of("localhost", "127.0.0.1", "[::1]", "::1").contains(host.toLowerCase(Locale.ROOT));
  }

  /**
   * Throws through receiverBase if the saved base URL is invalid or empty.
   */
  public static String address(HubTypes.Connection row) {
    JSONObject p = HubShopify.profile(row.settings);
    String base = receiverBase(p.optString("WebhookBaseUrl"), row.environment);
    String key = p.optString("WebhookKey");
    // The key must be 36 characters of lowercase hex and hyphens, the form
    // UUID.randomUUID().toString() produces in configure. A profile saved without automation has
    // no key and fails here.
    if (!key.matches("[a-f0-9-]{36}")) throw new IllegalStateException(
        "Guarda la importación automática antes de registrar el webhook.");
    return base + "/integrations/webhooks/shopify/orders/" + key;
  }

  public static String publicAddress(HubTypes.Connection row) {
    String address = address(row);
    URI uri = URI.create(address);
    if (!"https".equalsIgnoreCase(uri.getScheme()) || localHost(uri.getHost()))
      throw new IllegalArgumentException(
          "Para registrar en Shopify usa una URL pública HTTPS del servidor o de un túnel. Localhost permite únicamente avisos simulados.");
    return address;
  }

  /**
   * Validates/prepares the profile while preserving the stable receiver key.
   */
  static void configure(Properties ctx, HubTypes.Connection input, HubTypes.Connection old,
      MAJAPIAuthentication auth) {
    // Stock-type connections keep their settings untouched.
    if (HubShopifyStock.isStock(input)) return;
    JSONObject p = HubShopify.profile(input.settings), previous =
        old == null ? new JSONObject() : HubShopify.profile(old.settings);
    // The three ownership keys are always dropped from the submitted profile, so a caller cannot
    // choose them. They come back only from the stored profile or are created below.
    String[] ownership = {"AutomationUserID", "AutomationRoleID", "WebhookKey"};
    for (String key : ownership)
      p.remove(key);
    // With orders disabled, the stored ownership values are restored as they were and no URL or
    // credential check runs.
    if (!HubShopify.ordersEnabled(input)) {
      for (String key : ownership)
        if (previous.has(key))
          p.put(key, previous.get(key));
      input.settings = p.toString();
      return;
    }
    // A non-empty receiver URL is normalized even when AutoImport is off.
    String receiver = p.optString("WebhookBaseUrl").trim();
    if (!receiver.isEmpty())
      p.put("WebhookBaseUrl", receiverBase(receiver, input.environment));
    if (p.optBoolean("AutoImport")) {
      // With AutoImport on, an empty receiver reaches receiverBase and is rejected, so automation
      // cannot be saved without a base URL.
      p.put("WebhookBaseUrl", receiverBase(receiver, input.environment));
      // The key, user and role carry over only when the stored profile already had AutoImport on
      // and a key. Switching AutoImport off and on again, or first enabling it, records the
      // current user and role and a fresh key, so any previously registered URL stops matching.
      if (old != null && previous.optBoolean("AutoImport") && previous.has("WebhookKey"))
        for (String key : ownership)
          p.put(key, previous.get(key));
      else {
        p.put("AutomationUserID", Env.getAD_User_ID(ctx));
        p.put("AutomationRoleID", Env.getAD_Role_ID(ctx));
        p.put("WebhookKey", UUID.randomUUID().toString());
      }
      input.settings = p.toString();
      input.clientId = Env.getAD_Client_ID(ctx);
      // New connections take the session org; updates keep the stored org, which the check below
      // then requires to equal the session org.
      input.orgId = old == null ? Env.getAD_Org_ID(ctx) : old.orgId;
      HubShopify.process(ctx);
      HubShopify.validateProfile(ctx, input, true);
      HubShopify.validateCompletion(ctx, input);
      if (input.orgId != Env.getAD_Org_ID(ctx))
        throw new IllegalArgumentException("Configura la automatización desde la organización de la tienda.");
      // Connections not using OAuth must carry the webhook signing secret as the credential
      // password, because receive verifies with it.
      if (!"OAUTH".equals(input.authType)
          && (auth.getPassword() == null || auth.getPassword().isBlank()))
        throw new IllegalArgumentException("Ingresa el secreto de firma de webhooks de la aplicación Shopify.");
    }
    // When orders are enabled but AutoImport is off, the ownership keys stay removed. Saving
    // clears the receiver key and address then refuses to build.
    input.settings = p.toString();
  }

  /**
   * Returns the order's GraphQL id after checking, in order, the body size, topic "orders/create",
   * shop host, signature length, HMAC and payload id.
   */
  static String verify(byte[] body, String signature, String secret, String topic, String actualShop,
      String expectedShop) {
    if (body == null || body.length == 0 || body.length > MAX_BODY || !"orders/create".equals(topic)
        || !expectedShop.equals(actualShop) || signature == null || signature.length() > 128)
      throw new SecurityException("Aviso Shopify inválido.");
    try {
      // MessageDigest.isEqual compares the computed HMAC with the Base64-decoded header. Malformed
      // Base64 throws IllegalArgumentException and ends in the generic message.
      if (!MessageDigest.isEqual(HubShopifyOAuth.hmac(secret, body),
          Base64.getDecoder().decode(signature))) throw new SecurityException("Firma inválida.");
      JSONObject payload = new JSONObject(new String(body, StandardCharsets.UTF_8));
      Object raw = payload.opt("id");
      // The id must be a JSON number; a quoted id is rejected.
      if (!(raw instanceof Number)) throw new IllegalArgumentException();
      String id = raw.toString();
      if (!id.matches("[1-9][0-9]{0,19}")) throw new IllegalArgumentException();
      String gid = "gid://shopify/Order/" + id;
      // An admin_graphql_api_id, when present, must name the same order.
      if (payload.has("admin_graphql_api_id") && !gid.equals(payload.getString("admin_graphql_api_id")))
        throw new IllegalArgumentException();
      return gid;
    } catch (IllegalArgumentException | JSONException e) {
      throw new SecurityException("Aviso Shopify inválido.");
    }
  }

  /**
   * Builds a fresh context for the automation identity stored in the profile rather than any
   * request data. getInt throws JSONException if the user or role id is missing.
   */
  static Properties context(int client, int org, JSONObject profile) {
    Properties ctx = new Properties();
    Env.setContext(ctx, "#AD_Client_ID", client);
    Env.setContext(ctx, "#AD_Org_ID", org);
    Env.setContext(ctx, "#AD_User_ID", profile.getInt("AutomationUserID"));
    Env.setContext(ctx, "#AD_Role_ID", profile.getInt("AutomationRoleID"));
    Env.setContext(ctx, "#AD_Language", "es_CL");
    return ctx;
  }

  /**
   * Receives an unauthenticated Shopify POST without accepting client/org/role identifiers.
   */
  public static void receive(String key, String delivery, String shop, String topic,
      String signature, byte[] body) {
    // The delivery id may use uppercase hex; it is lowercased at insert, so redeliveries differing
    // only in case collide on the same row.
    if (key == null || !key.matches("[a-f0-9-]{36}") || delivery == null
        || !delivery.matches("[a-fA-F0-9-]{36}")) throw new SecurityException("Aviso Shopify inválido.");
    int id;
    int client;
    int org;
    int revision;
    JSONObject p;
    // The key alone selects the connection, limited to active Shopify rows with AutoImport "true"
    // and OrdersEnabled not "false". A missing OrdersEnabled counts as enabled.
    try (PreparedStatement s = DB.prepareStatement("SELECT AJ_HubConnection_ID,AD_Client_ID,"
        + "AD_Org_ID,Revision,SettingsJSON FROM adempiere.AJ_HubConnection WHERE "
        + "ProviderCode='SHOPIFY' AND IsActive='Y' AND SettingsJSON::jsonb->>'WebhookKey'=? "
        + "AND SettingsJSON::jsonb->>'AutoImport'='true' "
        + "AND COALESCE(SettingsJSON::jsonb->>'OrdersEnabled','true')<>'false'", null)) {
      s.setString(1, key);
      try (ResultSet rs = s.executeQuery()) {
        if (!rs.next()) throw new SecurityException("Aviso Shopify inválido.");
        id = rs.getInt(1);
        client = rs.getInt(2);
        org = rs.getInt(3);
        revision = rs.getInt(4);
        p = HubShopify.profile(rs.getString(5));
        // A key matching two rows is refused rather than picking one.
        if (rs.next()) throw new SecurityException("Ruta Shopify ambigua.");
      }
    } catch (SQLException e) {
      throw new IllegalStateException("No se pudo registrar el aviso.");
    }
    Properties ctx = context(client, org, p);
    HubTypes.Connection row = new HubService().get(ctx, id, false);
    // The revision read with the key must still match after loading through HubService with the
    // automation context.
    if (row.revision != revision) throw new SecurityException("La conexión cambió.");
    MAJAPIAuthentication auth = HubService.requireCredential(ctx, row, false);
    HubPolicy.columns(ctx, "AJ_APIAuthentication", false, "Password");
    String secret;
    // OAuth connections verify with the app secret, but only while the stored credential's user
    // name equals the app client id.
    if ("OAUTH".equals(row.authType)) {
      HubShopifySettings.App app = HubShopifySettings.app();
      if (!app.clientId().equals(auth.getUserName()))
        throw new SecurityException("La aplicación cambió.");
      secret = app.secret();
    } else {
      secret = auth.getPassword();
      if (secret == null || secret.isBlank()) throw new SecurityException("Falta firma Shopify.");
    }
    // The expected shop is the host of the connection's base URL, compared exactly with the shop
    // header.
    String gid = verify(body, signature, secret, topic, shop,
        HubHttp.base(row.baseUrl, "SHOPIFY").getHost());
    String tx = Trx.createTrxName("ShopifyWebhookReceive");
    Trx trx = Trx.get(tx, true);
    // The connection is reloaded, its row locked FOR UPDATE and the revision checked again, so an
    // edit racing with intake cannot be paired with a stale revision.
    try {
      new HubService().get(ctx, id, false);
      int current = DB.getSQLValueEx(tx, "SELECT Revision FROM adempiere.AJ_HubConnection WHERE "
          + "AJ_HubConnection_ID=? AND AD_Client_ID=? AND IsActive='Y' FOR UPDATE", id, client);
      if (current != revision) throw new SecurityException("La conexión cambió.");
      // ON CONFLICT DO NOTHING on connection and delivery id makes a repeated delivery a silent
      // success with no second row.
      DB.executeUpdateEx("INSERT INTO adempiere.AJ_HubWebhook(AJ_HubWebhook_ID,AD_Client_ID,"
          + "AD_Org_ID,CreatedBy,UpdatedBy,AJ_HubConnection_ID,DeliveryID,OrderGID,Revision,"
          + "Result) VALUES(?,?,?,?,?,?,?,?,?,'PENDING') ON CONFLICT(AJ_HubConnection_ID,"
          + "DeliveryID) DO NOTHING", new Object[] {DB.getNextID(client, "AJ_HubWebhook", tx),
          client, org, Env.getAD_User_ID(ctx), Env.getAD_User_ID(ctx), id,
          delivery.toLowerCase(Locale.ROOT), gid, revision}, tx);
      trx.commit(true);
    } catch (Exception e) {
      trx.rollback();
      // Runtime exceptions, including SecurityException, pass through unchanged; checked ones get
      // the generic message.
      throw e instanceof RuntimeException ? (RuntimeException) e
          : new IllegalStateException("No se pudo registrar el aviso.");
    } finally {
      trx.close();
    }
  }

  /**
   * Reconciles one received order. {@code true} only when a PENDING row was claimed.
   */
  public static boolean processNext() {
    // Zero means any connection; HubShopify::runOrder does the reconciliation.
    return processNext(0, HubShopify::runOrder);
  }

  /**
   * Performs one order run; processNext takes it as a parameter so the work after claiming can be
   * supplied by the caller.
   */
  static interface Runner {
    HubTypes.TestResult run(Properties ctx, int id, String gid);
  }

  /**
   * Returns true only when a row moved from PENDING to RUNNING; false means nothing was claimable.
   */
  static boolean processNext(int onlyConnection, Runner runner) {
    String tx = Trx.createTrxName("ShopifyWebhookClaim");
    Trx trx = Trx.get(tx, true);
    int event = 0, id = 0, revision = 0, client = 0, org = 0;
    String gid = null, settings = null;
    try {
      // Picks the oldest PENDING row whose connection has no RunLease and no RUNNING row. It locks
      // both the event and the connection with SKIP LOCKED so concurrent workers take different
      // rows instead of blocking.
      try (PreparedStatement s = DB.prepareStatement("SELECT w.AJ_HubWebhook_ID,"
          + "w.AJ_HubConnection_ID,w.Revision,w.AD_Client_ID,w.AD_Org_ID,w.OrderGID,"
          + "c.SettingsJSON FROM adempiere.AJ_HubWebhook w JOIN "
          + "adempiere.AJ_HubConnection c ON c.AJ_HubConnection_ID=w.AJ_HubConnection_ID "
          + "WHERE w.Result='PENDING' AND (?=0 OR w.AJ_HubConnection_ID=?) "
          + "AND c.RunLease IS NULL AND NOT EXISTS("
          + "SELECT 1 FROM adempiere.AJ_HubWebhook busy "
          + "WHERE busy.AJ_HubConnection_ID=w.AJ_HubConnection_ID AND busy.Result='RUNNING') "
          + "ORDER BY w.Created,w.AJ_HubWebhook_ID LIMIT 1 "
          + "FOR UPDATE OF w,c SKIP LOCKED", tx)) {
        s.setInt(1, onlyConnection);
        s.setInt(2, onlyConnection);
        try (ResultSet rs = s.executeQuery()) {
          if (rs.next()) {
            event = rs.getInt(1);
            id = rs.getInt(2);
            revision = rs.getInt(3);
            client = rs.getInt(4);
            org = rs.getInt(5);
            gid = rs.getString(6);
            settings = rs.getString(7);
          }
        }
        // The RUNNING count is read again inside the claim transaction, so a second claim on the
        // same connection is dropped and the lock released by committing.
        if (event == 0 || DB.getSQLValueEx(tx, "SELECT count(*) FROM adempiere.AJ_HubWebhook "
            + "WHERE AJ_HubConnection_ID=? AND Result='RUNNING'", id) > 0) {
          trx.commit(true);
          return false;
        }
        // Committing RUNNING before the run keeps the long reconciliation outside the lock and
        // stops other workers from taking the same connection.
        DB.executeUpdateEx("UPDATE adempiere.AJ_HubWebhook SET Result='RUNNING',Updated=now() "
            + "WHERE AJ_HubWebhook_ID=? AND Result='PENDING'", new Object[] {event}, tx);
        trx.commit(true);
      }
    } catch (Exception e) {
      trx.rollback();
      throw new IllegalStateException("No se pudo reservar el aviso Shopify.");
    } finally {
      trx.close();
    }
    // Any path that fails to set a result, including a RuntimeException, records ERROR.
    String result = "ERROR";
    try {
      JSONObject p = HubShopify.profile(settings);
      // Settings come from the claim query, so disabling automation after intake turns the event
      // into IGNORED.
      if (!HubShopify.ordersEnabled(p) || !p.optBoolean("AutoImport")) {
        result = "IGNORED";
      } else {
        Properties ctx = context(client, org, p);
        HubTypes.Connection row = HubShopify.execution(ctx, id);
        // Events stamped with an older revision are IGNORED; retry restamps them with the current
        // one.
        if (row.revision != revision) result = "IGNORED";
        else {
          HubTypes.TestResult run = runner.run(ctx, id, gid);
          // A routing issue's name takes precedence; otherwise status "OK" maps to DONE and
          // anything else to ERROR.
          result = run.flappRoutingIssue != null ? run.flappRoutingIssue.name()
              : "OK".equals(run.status) ? "DONE" : "ERROR";
        }
      }
    } catch (RuntimeException ignored) {
      result = "ERROR";
    }
    // Runs without a transaction and only against a row still RUNNING.
    DB.executeUpdateEx("UPDATE adempiere.AJ_HubWebhook SET Result=?,Updated=now() "
        + "WHERE AJ_HubWebhook_ID=? AND Result='RUNNING'", new Object[] {result, event}, null);
    return true;
  }

  /**
   * Retries a bounded set of failed Shopify events with the caller's own privileges.
   */
  public static int retry(Properties ctx, int id) {
    // Administrator-only. Up to 100 rows in ERROR or with a FLAPP_ prefix are locked in ID order,
    // and each accessible one returns to PENDING with the connection's current revision.
    HubPolicy.requireAdministrator(ctx);
    HubTypes.Connection row = HubShopify.execution(ctx, id);
    if (!HubShopify.ordersEnabled(row) || !HubShopify.profile(row.settings).optBoolean("AutoImport"))
      throw new IllegalArgumentException("La automatización está desactivada.");
    HubPolicy.columns(ctx, "AJ_HubWebhook", true, "Result", "Revision", "AJ_HubConnection_ID");
    MRole role = HubPolicy.require(ctx, true);
    int table = HubPolicy.table("AJ_HubWebhook");
    String tx = Trx.createTrxName("ShopifyWebhookRetry");
    Trx trx = Trx.get(tx, true);
    int count = 0;
    try (PreparedStatement s = DB.prepareStatement(
        "SELECT AJ_HubWebhook_ID FROM adempiere.AJ_HubWebhook\n" + "WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND (Result='ERROR' OR left(Result,6)='FLAPP_')\n"
            + "ORDER BY AJ_HubWebhook_ID FETCH FIRST 100 ROWS ONLY FOR UPDATE\n", tx)) {
      s.setInt(1, id);
      s.setInt(2, row.clientId);
      try (ResultSet rs = s.executeQuery()) {
        while (rs.next()) {
          int event = rs.getInt(1);
          // Rows failing record access are left as they are and not counted; for example, 3
          // accessible out of 5 failed rows returns 3.
          if (role.isRecordAccess(table, event, false))
            count += DB.executeUpdateEx("UPDATE adempiere.AJ_HubWebhook SET Result='PENDING',Revision=?,Updated=now()\n"
                + "WHERE AJ_HubWebhook_ID=? AND AD_Client_ID=? AND (Result='ERROR' OR left(Result,6)='FLAPP_')\n",
                new Object[] {row.revision, event, row.clientId}, tx);
        }
      }
      // The connection is loaded again before committing, and a failure there rolls back every
      // reset.
      new HubService().get(ctx, id, false);
      trx.commit(true);
      return count;
    } catch (Exception e) {
      trx.rollback();
      throw e instanceof RuntimeException ? (RuntimeException) e
          : new IllegalStateException("No se pudieron reprocesar los avisos.", e);
    } finally {
      trx.close();
    }
  }

  /** Short bounded audit list; customer data is not included. */
  public static List<String> events(Properties ctx, int id) {
    // Each line reads "received · status · order gid"; linked order data is not included.
    List<String> result = new ArrayList<>();
    for (HubTypes.WebhookEvent event : eventRows(ctx, id))
      result.add(event.received + " · " + event.status + " · " + event.orderGid);
    return result;
  }

  /**
   * Last 20 events, each linked only when the caller still has access to the exact C_Order.
   */
  public static List<HubTypes.WebhookEvent> eventRows(Properties ctx, int id) {
    // Runs the authorized lookup through AssistantSecurity.readAuthorized.
    return AssistantSecurity.readAuthorized(ctx, () -> eventRowsAuthorized(ctx, id));
  }

  /**
   * Reads the 20 newest events for the connection's client and org and keeps those passing record
   * access, so fewer than 20 may return. It then tries to link each event to one sales order.
   */
  private static List<HubTypes.WebhookEvent> eventRowsAuthorized(Properties ctx, int id) {
    HubTypes.Connection row = new HubService().get(ctx, id, false);
    HubPolicy.columns(ctx, "AJ_HubWebhook", false, "AJ_HubWebhook_ID", "OrderGID", "Result", "Created");
    int table = HubPolicy.table("AJ_HubWebhook");
    MRole role = HubPolicy.require(ctx, false);
    if (!role.isTableAccess(table, true)) throw new SecurityException(
        "No tienes acceso a los avisos Shopify.");
    List<HubTypes.WebhookEvent> events = new ArrayList<>();
    String sql = HubPolicy.access(role,
        "SELECT AJ_HubWebhook_ID,Created,Result,OrderGID FROM adempiere.AJ_HubWebhook WHERE "
            + "AJ_HubConnection_ID=? AND AD_Client_ID=? AND AD_Org_ID=? "
            + "ORDER BY Created DESC,AJ_HubWebhook_ID DESC LIMIT 20",
        "AJ_HubWebhook");
    try (PreparedStatement s = DB.prepareStatement(sql, null)) {
      s.setInt(1, id);
      s.setInt(2, row.clientId);
      s.setInt(3, row.orgId);
      try (ResultSet rs = s.executeQuery()) {
        while (rs.next())
          if (role.isRecordAccess(table, rs.getInt(1), true)) events.add(new HubTypes.WebhookEvent(
              rs.getTimestamp(2), rs.getString(3), rs.getString(4), 0, ""));
      }
    } catch (SQLException e) {
      throw new IllegalStateException("No se pudieron consultar los avisos Shopify.", e);
    }
    if (events.isEmpty()) return events;
    int orders = HubPolicy.table("C_Order");
    // If the caller cannot read the order window or fields, events come back unlinked with order
    // id 0 and an empty document number.
    try {
      AssistantSecurity.requireWindowRead(ctx, HubExistingIntegrations.window("C_Order"));
      AssistantSecurity.requireFields(ctx, orders, "C_Order_ID", "DocumentNo", "Description",
          "AD_Client_ID", "AD_Org_ID", "IsSOTrx");
    } catch (SecurityException denied) {
      return events;
    }
    // Each order gid gives two candidate descriptions, the plain "Shopify: gid" and
    // ShopifyOrderNumber.mark of it. The linked set drops repeats while keeping order for
    // parameter binding.
    Set<String> references = new LinkedHashSet<>();
    for (HubTypes.WebhookEvent event : events) {
      String reference = "Shopify: " + event.orderGid;
      references.add(reference);
      references.add(ShopifyOrderNumber.mark(reference));
    }
    // Orders are grouped by the first line of Description.
    String referenceExpression = "split_part(C_Order.Description,chr(10),1)";
    // HAVING count(*)=1 leaves a reference shared by several orders unlinked instead of choosing
    // one.
    sql = HubPolicy.access(role,
        "SELECT " + referenceExpression + ",min(C_Order.C_Order_ID),min(C_Order.DocumentNo) "
            + "FROM adempiere.C_Order WHERE C_Order.AD_Client_ID=? AND C_Order.AD_Org_ID=? "
            + "AND C_Order.IsSOTrx='Y' AND C_Order.Description IN (" + String.join(",",
            Collections.nCopies(references.size(), "?")) + ") AND "
            + AssistantSecurity.scopePredicate(ctx, orders, "C_Order"),
        "C_Order") + " GROUP BY " + referenceExpression + " HAVING count(*)=1 ORDER BY "
        + referenceExpression + " LIMIT 20";
    Map<String, HubTypes.WebhookEvent> documents = new HashMap<>();
    try (PreparedStatement s = DB.prepareStatement(sql, null)) {
      s.setInt(1, row.clientId);
      s.setInt(2, row.orgId);
      int parameter = 3;
      for (String reference : references)
        s.setString(parameter++, reference);
      try (ResultSet rs = s.executeQuery()) {
        while (rs.next()) if (role.isRecordAccess(orders, rs.getInt(2), true))
          documents.put(rs.getString(1), new HubTypes.WebhookEvent(null, "", "", rs.getInt(2),
              rs.getString(3)));
      }
    } catch (SQLException e) {
      throw new IllegalStateException("No se pudieron consultar las órdenes de los avisos Shopify.", e);
    }
    List<HubTypes.WebhookEvent> result = new ArrayList<>();
    for (HubTypes.WebhookEvent event : events) {
      // The lookup key is the plain reference, matched against the first description line from the
      // query.
      HubTypes.WebhookEvent order = documents.get("Shopify: " + event.orderGid);
      result.add(order == null ? event : new HubTypes.WebhookEvent(event.received, event.status,
          event.orderGid, order.orderId, order.documentNo));
    }
    return result;
  }

  /** Opens only an event-row order, after exact-record authorization. */
  public static int documentForEvent(Properties ctx, int connection, String gid, int expectedOrder) {
    // Accepts the gid and order id only as a pair currently shown by eventRows, then requires read
    // access to that exact order.
    if (expectedOrder <= 0) throw new SecurityException("No hay una orden disponible para abrir.");
    for (HubTypes.WebhookEvent event : eventRows(ctx, connection))
      if (event.orderGid.equals(gid) && event.orderId == expectedOrder) {
        AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_Order"), expectedOrder);
        return expectedOrder;
      }
    throw new SecurityException("La orden no está disponible con tus permisos actuales. Actualiza los avisos.");
  }
}
