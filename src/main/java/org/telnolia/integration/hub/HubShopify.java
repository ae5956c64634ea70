/*
 * Validates the settings JSON of a Shopify store connection, authorizes and runs the Shopify order
 * import process, and calls the Shopify Admin GraphQL endpoint. A run goes through execution
 * (role, process access, active order-enabled row, profile, organization and table grants), then a
 * committed RunLease claim on AJ_HubConnection, then NewImportShopifyOrdersPOS with parameters
 * built from the profile, and finally a lease release and audit in a separate transaction.
 * Outbound requests go through the Transport interface, whose default is post. token chooses
 * either the stored bearer or OAuth token, or a client-credentials token cached in a caller-owned
 * Session. registerWebhook and the Connector probe reuse the same transport, token and reply
 * checks. Package-private overloads accept a Transport or process supplier in place of the
 * defaults.
 */
package org.telnolia.integration.hub;

import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.process.commercial.NewImportShopifyOrdersPOS;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONObject;

/** Pure-Java Shopify Admin GraphQL boundary. */
public final class HubShopify {

	/** Default Shopify Admin API version. */
	public static final String VERSION = "2026-07";
	/**
	 * Classname looked up in AD_Process by process(); it must name the same class the default
	 * factories instantiate.
	 */
	public static final String PROCESS = "org.telnolia.process.commercial.NewImportShopifyOrdersPOS";
	/**
	 * Settings key read by ordersEnabled; when absent it counts as enabled, and profile requires a
	 * boolean when it is present.
	 */
	public static final String ORDERS_ENABLED = "OrdersEnabled";
	/**
	 * Settings key that profile only type-checks as a boolean.
	 */
	public static final String USE_ORDER_NUMBER = "UseShopifyOrderNumber";

	/** Single source of truth for the Orders capability. Default remains on. */
	public static boolean ordersEnabled(HubTypes.Connection connection) {
		// Connections from other providers are never order-enabled; settings is parsed directly
		// here, so malformed JSON throws from the parser rather than with profile's message.
		return "SHOPIFY".equals(connection.provider) && ordersEnabled(new JSONObject(connection.settings));
	}

	/**
	 * A STOCK integration type disables orders whatever the flag says; otherwise a missing flag
	 * means true, e.g. {} gives true and {"OrdersEnabled":false} gives false.
	 */
	static boolean ordersEnabled(JSONObject profile) {
		return !"STOCK".equals(profile.optString("IntegrationType"))
				&& profile.optBoolean(ORDERS_ENABLED, true);
	}

	private HubShopify() {
	}

	/** Connector-specific field keys by label. */
	public static Map<String, String> fields() {
		// Delegates to the sales profile, so the keys checked in profile and the parameters sent
		// in run come from the same map.
		return HubSalesProfile.fields();
	}

	/**
	 * Computed once at class load; profile requires these keys to hold non-negative integers and
	 * run forwards them as process parameters.
	 */
	private static final Set<String> FIELDS = fields().keySet();

	/**
	 * Returns the parsed settings after validation; every failure inside, including JSON and type
	 * errors, is rethrown as one IllegalArgumentException with a fixed message, so callers cannot
	 * tell which key failed.
	 */
	public static JSONObject profile(String json) {
		try {
			// Null input and input over 8000 characters are rejected before parsing.
			if (json == null || json.length() > 8000) {
				throw new IllegalArgumentException();
			}
			JSONObject value = new JSONObject(json);
			// Stock-only settings are checked entirely by HubShopifyStock and returned without the
			// key whitelist below.
			if ("STOCK".equals(value.optString("IntegrationType"))) {
				HubShopifyStock.validateSettings(value);
				return value;
			}
			// FlappWarehouseMappings is removed from the returned object before validation, so it
			// never reaches the whitelist and is absent from the result.
			value.remove("FlappWarehouseMappings");
			// Routing format is validated here, which is why the FlappWarehouseRouting branch
			// below accepts the key without further checks.
			ShopifyFlappRouting.validateFormat(value);
			// Each key must match one branch; any unknown key reaches the final else and fails the
			// whole profile.
			for (String key : value.keySet()) {
				if (FIELDS.contains(key)) {
					Object current = value.get(key);
					// Values must be whole, non-negative numbers: 3 passes; 2.5 fails because
					// getDouble gives 2.5 and getInt gives 2; -1 fails; the string "3" fails the
					// Number check. Zero is allowed here, unlike the automation IDs.
					if (!(current instanceof Number)
							|| value.getDouble(key) != value.getInt(key) || value.getInt(key) < 0) {
						throw new IllegalArgumentException();
					}
				} else if ("ApiVersion".equals(key)) {
					// Only quarterly API version labels matching the pattern are accepted; a
					// non-string value makes getString throw, which the outer catch turns into the
					// generic error.
					if (!value.getString(key).matches("202[5-9]-(01|04|07|10)")) {
						throw new IllegalArgumentException();
					}
				} else if ("IntegrationType".equals(key)) {
					// Stock settings have already returned above, so on this path the only
					// accepted explicit type is ORDERS.
					if (!"ORDERS".equals(value.getString(key))) {
						throw new IllegalArgumentException();
					}
				} else if ("StockProfile".equals(key)) {
					// A nested stock profile gets the same validation as a stock-only connection;
					// a value that is not an object fails in getJSONObject.
					HubShopifyStock.validateSettings(value.getJSONObject(key));
				} else if ("ImportMode".equals(key)) {
					// LEGACY and CURRENT_NET are the only accepted modes; isCurrentSales treats an
					// absent mode as LEGACY.
					if (!(value.get(key) instanceof String)
							|| !java.util.Set.of("LEGACY", "CURRENT_NET").contains(value.getString(key))) {
						throw new IllegalArgumentException();
					}
				} else if ("IsComplete".equals(key)) {
					// This and the following flags must be real JSON booleans; strings such as
					// "true" are rejected here.
					if (!(value.get(key) instanceof Boolean)) {
						throw new IllegalArgumentException();
					}
				} else if ("AutoComplete".equals(key)) {
					if (!(value.get(key) instanceof Boolean)) {
						throw new IllegalArgumentException();
					}
				} else if ("AutoAddToPriceList".equals(key)) {
					if (!(value.get(key) instanceof Boolean)) {
						throw new IllegalArgumentException();
					}
				} else if ("AutoImport".equals(key)) {
					if (!(value.get(key) instanceof Boolean)) {
						throw new IllegalArgumentException();
					}
				} else if (ORDERS_ENABLED.equals(key)) {
					if (!(value.get(key) instanceof Boolean)) {
						throw new IllegalArgumentException();
					}
				} else if (USE_ORDER_NUMBER.equals(key)) {
					if (!(value.get(key) instanceof Boolean)) {
						throw new IllegalArgumentException();
					}
				} else if (java.util.Set.of("AutomationUserID", "AutomationRoleID").contains(key)) {
					// Automation user and role IDs must be positive whole numbers, so 0 fails here
					// even though 0 passes for the FIELDS keys.
					if (!(value.get(key) instanceof Number)
							|| value.getDouble(key) != value.getInt(key) || value.getInt(key) <= 0) {
						throw new IllegalArgumentException();
					}
				} else if ("WebhookKey".equals(key)) {
					// Exactly 36 characters drawn from lowercase hex digits and hyphens, e.g. a
					// lowercase UUID string; uppercase hex is rejected.
					if (!value.getString(key).matches("[a-f0-9-]{36}")) {
						throw new IllegalArgumentException();
					}
				} else if ("WebhookBaseUrl".equals(key)) {
					// Only the type and a 500-character cap are checked here.
					if (!(value.get(key) instanceof String) || value.getString(key).length() > 500) {
						throw new IllegalArgumentException();
					}
				} else if ("FlappWarehouseRouting".equals(key)) {
					/* Format already checked by ShopifyFlappRouting.validateFormat. */
				} else {
					// Any key not listed above rejects the profile.
					throw new IllegalArgumentException();
				}
			}
			return value;
		} catch (RuntimeException e) {
			// The cause is not chained, so every validation failure produces the same message.
			throw new IllegalArgumentException("Revisa los parámetros fijos de Shopify.");
		}
	}

	/**
	 * An absent ImportMode defaults to LEGACY, so only an explicit CURRENT_NET returns true.
	 */
	public static boolean isCurrentSales(JSONObject profile) {
		return "CURRENT_NET".equals(profile.optString("ImportMode", "LEGACY"));
	}

	/** Relationship options for the sales profile fields. */
	public static java.util.Map<Integer, String> choices(java.util.Properties ctx, String key,
			String search,
			int selected) {
		return HubSalesProfile.choices(ctx, key, search, selected);
	}

	public static java.util.Map<String, java.util.Map<Integer, String>> profileChoices(java.util.Properties ctx,
			String json) {
		// Called only for its exception; the raw json string, not the parsed result, is passed on.
		profile(json);
		return HubSalesProfile.profileChoices(ctx, json);
	}

	/**
	 * Checks a connection for saving when run is false and for running when run is true.
	 */
	public static void validateProfile(java.util.Properties ctx, HubTypes.Connection value, boolean run) {
		boolean orders = ordersEnabled(value);
		boolean stock = HubShopifyStock.enabled(value);
		// A run always needs orders, even when stock is enabled.
		if (run && !orders) {
			throw new IllegalArgumentException("Habilita Pedidos en la configuración de esta tienda.");
		}
		// At least one capability is required: orders off and stock off fails here, while orders
		// off and stock on continues to the stock checks when saving.
		if (!orders && !stock) {
			throw new IllegalArgumentException("Habilita Pedidos, Stock o ambas funciones para esta tienda.");
		}
		// Parsed here both to validate it and to read ImportMode for the sales profile check.
		JSONObject profile = profile(value.settings);
		// Stock profile checks apply only when saving, not to an order run.
		if (!run && stock) {
			HubShopifyStock.validateProfile(ctx, value);
		}
		/* Stock-only synchronization has no order profile to resolve. */
		if (orders) {
			HubSalesProfile.validateProfile(ctx, value, run, isCurrentSales(profile));
		}
	}

	/** Resolves the import process and requires the role's access to it. */
	public static int process(java.util.Properties ctx) {
		// The role returned by HubPolicy.require is used for the process-access check below.
		org.compiere.model.MRole role = HubPolicy.require(ctx, true);
		// Takes the lowest active AD_Process_ID whose Classname equals PROCESS; a missing row
		// yields a non-positive id, which is rejected the same way as a role without access.
		int processId = DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Classname=? "
				+ "AND IsActive='Y' ORDER BY AD_Process_ID LIMIT 1", PROCESS);
		if (processId <= 0 || !Boolean.TRUE.equals(role.getProcessAccess(processId))) {
			throw new SecurityException("Tu rol necesita permiso para ejecutar la importación Shopify.");
		}
		return processId;
	}

	public static HubTypes.Connection execution(java.util.Properties ctx, int id) {
		// The checks run inside AssistantSecurity.readAuthorized; run, readOrders and
		// registerWebhook all authorize through this method.
		return AssistantSecurity.readAuthorized(ctx, () -> executionAuthorized(ctx, id));
	}

	/**
	 * Checks in order: load the row, role, active Shopify row, orders enabled, process access,
	 * full run validation, current organization, then table grants.
	 */
	private static HubTypes.Connection executionAuthorized(java.util.Properties ctx, int id) {
		HubTypes.Connection value = new HubService().get(ctx, id, false);
		HubPolicy.require(ctx, true);
		if (!value.active || !"SHOPIFY".equals(value.provider)) {
			throw new IllegalArgumentException("Selecciona una tienda Shopify activa.");
		}
		if (!ordersEnabled(value)) {
			throw new IllegalArgumentException("Habilita Pedidos en la configuración de esta tienda.");
		}
		process(ctx);
		validateProfile(ctx, value, true);
		// The session organization must equal the connection's; run repeats this check before
		// claiming the lease.
		int organization = Env.getAD_Org_ID(ctx);
		if (organization != value.orgId) {
			throw new IllegalArgumentException("Cambia a la organización de esta tienda antes de ejecutar.");
		}
		JSONObject profile = profile(value.settings);
		/* Shopify sales only create orders; this requires no invoice/shipment grant. */
		for (String table : new String[] { "C_Order", "C_OrderLine", "AD_User" }) {
			writeAll(ctx, table);
		}
		// Products, prices and partners need only read access, unless AutoAddToPriceList also
		// requires write access to product prices.
		for (String table : new String[] { "M_Product", "M_PriceList_Version", "M_ProductPrice", "C_BPartner",
				"C_BPartner_Location" }) {
			readAll(ctx, table);
		}
		if (profile.optBoolean("AutoAddToPriceList")) {
			writeAll(ctx, "M_ProductPrice");
		}
		// Invoice and shipment write grants are required only when some completion path is
		// enabled.
		validateCompletion(ctx, value);
		return value;
	}

	/** Manual runs use IsComplete; webhook imports use AutoComplete. */
	public static boolean shouldComplete(JSONObject profile, boolean automatic) {
		// Missing flags mean no completion: {} gives false for both manual and automatic runs.
		return profile.optBoolean(automatic ? "AutoComplete" : "IsComplete", false);
	}

	static void validateCompletion(java.util.Properties ctx, HubTypes.Connection value) {
		JSONObject profile = profile(value.settings);
		// Grants are needed if manual runs complete, or if automatic import is on and automatic
		// runs complete. For example, IsComplete false with AutoImport and AutoComplete true still
		// needs them, while AutoComplete true with AutoImport false does not.
		if (shouldComplete(profile, false) || profile.optBoolean("AutoImport") && shouldComplete(profile, true)) {
			for (String table : new String[] { "C_Invoice", "C_InvoiceLine", "M_InOut", "M_InOutLine" }) {
				writeAll(ctx, table);
			}
		}
	}

	private static void readAll(java.util.Properties ctx, String table) {
		HubSalesProfile.readAll(ctx, table);
	}

	private static void writeAll(java.util.Properties ctx, String table) {
		HubSalesProfile.writeAll(ctx, table);
	}

	/**
	 * Any non-null RunLease counts as a run in progress, whatever lease value it holds.
	 */
	static void requireIdle(int connectionId, String transaction) {
		if (DB.getSQLValueEx(transaction, "SELECT count(*) FROM adempiere.AJ_HubConnection "
				+ "WHERE AJ_HubConnection_ID=? AND RunLease IS NOT NULL", connectionId) > 0) {
			throw new IllegalArgumentException("Esta tienda tiene una importación en curso. Espera su resultado.");
		}
	}

	public static HubTypes.TestResult run(java.util.Properties ctx, int id, java.sql.Timestamp from,
			java.sql.Timestamp to) {
		// Default overload: uses the real import process and reports no progress.
		return run(ctx, id, from, to, NewImportShopifyOrdersPOS::new, ignored -> {
		});
	}

	public static HubTypes.TestResult run(java.util.Properties ctx, int id, java.sql.Timestamp from,
			java.sql.Timestamp to,
			java.util.function.Consumer<HubTypes.ImportProgress> progress) {
		return run(ctx, id, from, to, NewImportShopifyOrdersPOS::new, progress);
	}

	static HubTypes.TestResult run(java.util.Properties ctx, int id, java.sql.Timestamp from, java.sql.Timestamp to,
			java.util.function.Supplier<NewImportShopifyOrdersPOS> processFactory) {
		return run(ctx, id, from, to, processFactory, ignored -> {
		});
	}

	static HubTypes.TestResult run(java.util.Properties ctx, int id, java.sql.Timestamp from,
			java.sql.Timestamp to,
			java.util.function.Supplier<NewImportShopifyOrdersPOS> processFactory,
			java.util.function.Consumer<HubTypes.ImportProgress> progress) {
		// A null order id selects a date-range import.
		return run(ctx, id, from, to, processFactory, progress, null);
	}

	/** Imports a single order by its Shopify GID. */
	public static HubTypes.TestResult runOrder(java.util.Properties ctx, int id, String orderId) {
		if (orderId == null || !orderId.matches("gid://shopify/Order/[1-9][0-9]{0,19}")) {
			throw new IllegalArgumentException("Orden Shopify inválida.");
		}
		return runOrder(ctx, id, orderId, NewImportShopifyOrdersPOS::new);
	}

	static HubTypes.TestResult runOrder(java.util.Properties ctx, int id, String orderId,
			java.util.function.Supplier<NewImportShopifyOrdersPOS> processFactory) {
		if (orderId == null || !orderId.matches("gid://shopify/Order/[1-9][0-9]{0,19}")) {
			throw new IllegalArgumentException("Orden Shopify inválida.");
		}
		// A single-order run must still pass run's range check, so it uses a zero-length range at
		// the current time; the order GID is sent as its own parameter.
		java.sql.Timestamp today = new java.sql.Timestamp(System.currentTimeMillis());
		return run(ctx, id, today, today, processFactory, ignored -> {
		}, orderId);
	}

	private static HubTypes.TestResult run(java.util.Properties ctx, int id, java.sql.Timestamp from,
			java.sql.Timestamp to,
			java.util.function.Supplier<NewImportShopifyOrdersPOS> processFactory,
			java.util.function.Consumer<HubTypes.ImportProgress> progress, String orderId) {
		// Timing starts before authorization, so the audited duration includes it.
		long start = System.currentTimeMillis();
		// Full authorization runs before the range check, so an unauthorized caller gets the
		// authorization error first.
		HubTypes.Connection value = execution(ctx, id);
		// 31 days in milliseconds is 31 × 86,400,000 = 2,678,400,000. A range of exactly 31 days
		// passes, one millisecond more fails, and from equal to to is allowed.
		if (from == null || to == null || to.before(from) || to.getTime() - from.getTime() > 2678400000L) {
			throw new IllegalArgumentException("Indica un rango válido de hasta 31 días.");
		}
		if (Env.getAD_Org_ID(ctx) != value.orgId) {
			throw new IllegalArgumentException("Cambia a la organización de esta tienda antes de ejecutar.");
		}
		// Column-level write access is required for the audit row, the process instance and the
		// lease column before anything is claimed.
		HubPolicy.columns(ctx, "AJ_HubAudit", true, "Action", "Result", "DurationMs", "AJ_HubConnection_ID");
		HubPolicy.columns(ctx, "AD_PInstance", true, "AD_Process_ID", "Record_ID", "AD_User_ID", "IsProcessing");
		HubPolicy.columns(ctx, "AJ_HubConnection", true, "RunLease");
		/* Re-check the exact connection immediately before claiming the run. */
		HubPolicy.record(ctx, value, true);
		// A random lease value lets the release update clear only the lease this run set.
		String lease = java.util.UUID.randomUUID().toString();
		// The claim commits in its own transaction, so other sessions see the lease before the
		// long import starts.
		String claimTransaction = Trx.createTrxName("ShopifyRunClaim");
		Trx claim = Trx.get(claimTransaction, true);
		try {
			// The update matches only if the row is still active, unleased and at the authorized
			// revision; a concurrent run or a settings change makes it match zero rows.
			int claimed = DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET RunLease=? WHERE AJ_HubConnection_ID=? "
					+ "AND AD_Client_ID=? AND Revision=? AND IsActive='Y' AND RunLease IS NULL",
					new Object[] { lease, id, value.clientId, value.revision }, claimTransaction);
			if (claimed != 1) {
				throw new IllegalArgumentException("La tienda cambió o tiene una importación en curso.");
			}
			// The STARTED audit row commits together with the lease.
			HubService.audit(ctx, id, "RUN", "STARTED", 0, claimTransaction);
			claim.commit(true);
		} catch (Exception e) {
			claim.rollback();
			// Runtime exceptions pass through unchanged; checked exceptions are wrapped.
			throw e instanceof RuntimeException ? (RuntimeException) e
					: new IllegalStateException("No se pudo reservar la ejecución.", e);
		} finally {
			claim.close();
		}
		// Stays ERROR unless a result is reached, so the finally block audits ERROR for any
		// exception thrown during the import.
		String outcome = "ERROR";
		try {
			int processId = process(ctx);
			// Each run saves a new process instance row, and its id is given to ProcessInfo.
			org.compiere.model.MPInstance instance = new org.compiere.model.MPInstance(ctx, processId, 0);
			instance.saveEx();
			org.compiere.process.ProcessInfo info = new org.compiere.process.ProcessInfo("Importación Shopify",
					processId);
			info.setAD_PInstance_ID(instance.get_ID());
			// The client comes from the connection row and the user from the session.
			info.setAD_Client_ID(value.clientId);
			info.setAD_User_ID(Env.getAD_User_ID(ctx));
			JSONObject profile = profile(value.settings);
			java.util.List<org.compiere.process.ProcessInfoParameter> parameters = new java.util.ArrayList<>();
			// The order GID parameter is added first, and only for single-order runs.
			if (orderId != null) {
				parameters.add(new org.compiere.process.ProcessInfoParameter("AJ_ShopifyOrderGID", orderId, null, null,
						null));
			}
			// Date is a range parameter, with from as its value and to as its second value.
			parameters.add(new org.compiere.process.ProcessInfoParameter("Date", from, to, null, null));
			parameters.add(new org.compiere.process.ProcessInfoParameter("AJ_HubConnection_ID",
					java.math.BigDecimal.valueOf(id), null, null, null));
			// Every profile field except keys ending in Product_ID becomes a numeric parameter; a
			// missing field is sent as 0 through optInt.
			for (String field : FIELDS) {
				if (!field.endsWith("Product_ID")) {
					parameters.add(new org.compiere.process.ProcessInfoParameter(field,
							java.math.BigDecimal.valueOf(profile.optInt(field)), null, null, null));
				}
			}
			// Single-order runs use AutoComplete and range runs use IsComplete; runOrder is the
			// only path that passes an order id.
			parameters.add(new org.compiere.process.ProcessInfoParameter("IsComplete",
					shouldComplete(profile, orderId != null) ? "Y" : "N", null, null, null));
			parameters.add(new org.compiere.process.ProcessInfoParameter("AutoAddToPriceList",
					profile.optBoolean("AutoAddToPriceList") ? "Y" : "N", null, null, null));
			info.setParameter(parameters.toArray(
					org.compiere.process.ProcessInfoParameter[]::new));
			// Gets a fresh process from the supplier for each run and attaches the progress
			// listener before startProcess.
			NewImportShopifyOrdersPOS process = processFactory.get();
			process.setHubProgressListener(progress);
			process.startProcess(ctx, info, null);
			// Authorization is checked again after the import; if it fails now, outcome stays
			// ERROR and the finally block still releases the lease.
			execution(ctx, id);
			/* A single-order run that handled no order is reported as an error. */
			boolean noEligibleOrder = orderId != null && process.getHubHandledCount() == 0;
			// ERROR if the process flagged an error or a single order went unhandled, PARTIAL if
			// any order failed, otherwise OK; e.g. 5 handled with 1 failed gives PARTIAL.
			outcome = info.isError() || noEligibleOrder ? "ERROR"
					: process.getHubFailedCount() > 0 ? "PARTIAL" : "OK";
			// On a process error the summary is replaced with a fixed message; the report HTML is
			// passed as a method reference, so it is produced only when called.
			return new HubTypes.TestResult(outcome,
					info.isError()
					? "La importación terminó con error. Revisa la configuración y el permiso de la aplicación; "
							+ "puede haber documentos ya confirmados."
					: process.getHubSummary(), start, process::getHubReportHtml,
					process.getFlappRoutingIssue());
		} finally {
			// The release always runs in its own transaction, clears the lease only if it still
			// holds this run's value, and records the final outcome with the elapsed time.
			String releaseTransaction = Trx.createTrxName("ShopifyRunRelease");
			Trx release = Trx.get(releaseTransaction, true);
			try {
				DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET RunLease=NULL WHERE AJ_HubConnection_ID=? "
						+ "AND AD_Client_ID=? AND RunLease=?", new Object[] { id, value.clientId, lease },
						releaseTransaction);
				HubService.audit(ctx, id, "RUN", outcome, System.currentTimeMillis() - start, releaseTransaction);
				release.commit(true);
			} catch (Exception e) {
				release.rollback();
				// Because this is thrown from finally, it replaces any exception the import threw
				// and any result it returned.
				throw new IllegalStateException("No se pudo registrar el cierre de la importación; "
						+ "revisa su estado antes de reintentar.", e);
			} finally {
				release.close();
			}
		}
	}

	/** All webhook deliveries for one order share an advisory lock so that concurrent
	 * deliveries do not create duplicate sales orders. */
	public static void lockOrder(java.util.Properties ctx, String orderId, String transaction) {
		// Accepts any digit string after the prefix and requires a transaction name, because the
		// lock belongs to that transaction.
		if (orderId == null || !orderId.matches("gid://shopify/Order/[0-9]+") || transaction == null) {
			throw new IllegalArgumentException("Identificador de orden inválido.");
		}
		// Uses the named transaction's connection; the transaction-level advisory lock is held
		// until that transaction commits or rolls back, so the import work must run in the same
		// transaction.
		try (java.sql.PreparedStatement statement = Trx.get(transaction, false).getConnection()
				.prepareStatement("SELECT pg_advisory_xact_lock(hashtextextended(?,0))")) {
			/* Bound the wait so a stalled backend cannot block the caller indefinitely. */
			statement.setQueryTimeout(30);
			statement.setString(1, Env.getAD_Client_ID(ctx) + ":" + orderId);
			statement.execute();
		} catch (java.sql.SQLException e) {
			// A timeout or any other SQL failure becomes an IllegalStateException.
			throw new IllegalStateException("No se pudo reservar la orden para importación.", e);
		}
	}

	/** Caches a client-credentials token for the connection and revision it was issued for. */
	public static final class Session {
		/**
		 * Holds the token together with the connection id and revision it was issued for; token
		 * reuses it only when both still match.
		 */
		private String token;
		private int id;
		private int revision;
		/**
		 * Epoch milliseconds, computed from expires_in when the token was received.
		 */
		private long expires;
	}

	/**
	 * Carries the HTTP status of a rejected token request so Connector.test can classify it; as an
	 * IOException it fits token's throws clause.
	 */
	private static final class TokenDenied extends java.io.IOException {
		private static final long serialVersionUID = 1L;
		final int status;

		TokenDenied(int status) {
			super("Shopify rechazó la autorización de la aplicación.");
			this.status = status;
		}
	}

	/**
	 * Returns the token to send: the stored token for BEARER and OAUTH, otherwise a
	 * client-credentials token cached in the session.
	 */
	private static String token(HubTypes.Connection connection, MAJAPIAuthentication credential, Transport transport,
			Session session) throws java.io.IOException {
		/* OAuth connections refresh their token before each use. */
		if ("OAUTH".equals(connection.authType)) {
			// The refreshed credential replaces the given one before its access token is read.
			credential = HubShopifyOAuth.refresh(credential.getCtx(), connection);
		}
		// A blank stored token fails here and never falls back to client credentials.
		if ("BEARER".equals(connection.authType) || "OAUTH".equals(connection.authType)) {
			String bearer = credential.getAccessToken();
			if (bearer != null && !bearer.isBlank()) {
				return bearer;
			}
			throw new IllegalArgumentException("Configura el token de la tienda.");
		}
		// Reuse needs the same connection id and revision and more than 60 seconds of life left;
		// e.g. a token expiring 45 s from now is fetched again.
		if (session.token != null && session.id == connection.id && session.revision == connection.revision
				&& session.expires > System.currentTimeMillis() + 60000) {
			return session.token;
		}
		// Client id and secret are form-encoded into the request body.
		String body = "grant_type=client_credentials&client_id=" + HubHttp.encode(credential.getUserName())
				+ "&client_secret=" + HubHttp.encode(credential.getPassword());
		// Posted to the shop's token endpoint without a token header and with a 64 KiB reply
		// limit.
		HubHttp.Reply reply = transport.post(connection, "/admin/oauth/access_token", body,
				"application/x-www-form-urlencoded", null, 64 * 1024);
		// Any status other than 200 becomes TokenDenied carrying that status.
		if (reply.status != 200) {
			throw new TokenDenied(reply.status);
		}
		try {
			JSONObject json = new JSONObject(reply.body());
			long expires = json.getLong("expires_in");
			// expires_in must be 1 to 86400 seconds; e.g. 3600 sets expires to now plus 3,600,000
			// ms.
			if (expires <= 0 || expires > 86400) {
				throw new IllegalArgumentException();
			}
			String value = json.getString("access_token");
			// CR or LF would break the header the token is sent in; tokens over 4096 characters
			// are rejected too.
			if (value.isBlank() || value.length() > 4096 || value.contains("\r") || value.contains("\n")) {
				throw new IllegalArgumentException();
			}
			// The session is updated only after both checks pass.
			session.token = value;
			session.id = connection.id;
			session.revision = connection.revision;
			session.expires = System.currentTimeMillis() + expires * 1000;
			return value;
		} catch (RuntimeException e) {
			// Parse and validation failures become a plain IOException rather than TokenDenied, so
			// Connector.test does not catch them as a denial.
			throw new java.io.IOException("Respuesta de autorización inválida.");
		}
	}

	/**
	 * Default Transport implementation.
	 */
	static HubHttp.Reply post(HubTypes.Connection connection, String path, String body, String contentType,
			String token, int limit) throws java.io.IOException {
		// HubHttp checks the base URL, path and destination; only the parsed host is used to build
		// the request URL, always over https with the given path.
		java.net.URI parsed = HubHttp.base(connection.baseUrl, "SHOPIFY");
		HubHttp.path(path);
		HubHttp.destination(parsed, false);
		// A token containing CR or LF is refused before it is set as a header.
		if (token != null && (token.contains("\r") || token.contains("\n"))) {
			throw new IllegalArgumentException("Token inválido.");
		}
		java.net.HttpURLConnection connectionHttp = (java.net.HttpURLConnection) java.net.URI
				.create("https://" + parsed.getHost() + path).toURL().openConnection();
		// Redirects are not followed, so a 3xx reply returns to the caller unchanged;
		// Connector.test reports it as REDIRECT.
		connectionHttp.setInstanceFollowRedirects(false);
		connectionHttp.setRequestMethod("POST");
		connectionHttp.setDoOutput(true);
		connectionHttp.setConnectTimeout(connection.timeout);
		connectionHttp.setReadTimeout(connection.timeout);
		connectionHttp.setRequestProperty("Content-Type", contentType);
		connectionHttp.setRequestProperty("Accept", "application/json");
		if (token != null) {
			connectionHttp.setRequestProperty("X-Shopify-Access-Token", token);
		}
		byte[] bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		// Fixed-length streaming sends the UTF-8 byte count as the content length instead of
		// buffering the body.
		connectionHttp.setFixedLengthStreamingMode(bytes.length);
		try {
			try (OutputStream output = connectionHttp.getOutputStream()) {
				output.write(bytes);
			}
			// HubHttp.read applies the byte limit to the reply.
			return HubHttp.read(connectionHttp, limit);
		} finally {
			// Disconnects whether the write and read succeed or fail.
			connectionHttp.disconnect();
		}
	}

	/** Read one GraphQL page through the same redirect-safe dispatcher. */
	public static java.net.http.HttpResponse<String> readOrders(java.util.Properties ctx, int id, String query,
			Session session) throws java.io.IOException {
		// Every page repeats the full execution authorization.
		HubTypes.Connection value = execution(ctx, id);
		MAJAPIAuthentication credential = HubService.requireCredential(ctx, value, false);
		// The API version comes from the profile, falling back to VERSION; the reply limit is 4
		// MiB, larger than the 64 KiB used for probes and webhooks.
		HubHttp.Reply reply = post(value,
				"/admin/api/" + profile(value.settings).optString("ApiVersion", VERSION) + "/graphql.json",
				query, "application/json", token(value, credential, HubShopify::post, session), 4 * 1024 * 1024);
		// Wrapped so callers receive a standard HttpResponse.
		return new ReadReply(reply);
	}

	/** Registers an Orders/create webhook whose URL is only derived from the run-authorized
	 * row and therefore cannot target an arbitrary host. */
	public static HubTypes.TestResult registerWebhook(java.util.Properties ctx, int id) throws java.io.IOException {
		return registerWebhook(ctx, id, HubShopify::post);
	}

	static HubTypes.TestResult registerWebhook(java.util.Properties ctx, int id, Transport transport)
			throws java.io.IOException {
		// Administrator rights are checked here and again before the audit.
		HubPolicy.requireAdministrator(ctx);
		HubTypes.Connection value = execution(ctx, id);
		// AutoImport must already be saved as true.
		if (!profile(value.settings).optBoolean("AutoImport")) {
			throw new IllegalArgumentException("Activa y guarda la importación automática primero.");
		}
		/* The registration is audited. */
		HubPolicy.columns(ctx, "AJ_HubAudit", true, "Action", "Result", "DurationMs", "AJ_HubConnection_ID");
		String address = HubShopifyWebhook.publicAddress(value);
		MAJAPIAuthentication credential = HubService.requireCredential(ctx, value, false);
		// Uses a fresh session, so a client-credentials token is fetched for this registration and
		// not kept.
		String bearer = token(value, credential, transport, new Session());
		/* Hold the connection lease while registering. */
		String lease = HubOAuth.claim(ctx, value);
		long started = System.currentTimeMillis();
		try {
			String path = "/admin/api/" + profile(value.settings).optString("ApiVersion", VERSION) + "/graphql.json";
			/* Look for an existing subscription before creating one. */
			String cursor = null;
			boolean exists = false;
			boolean truncated = true;
			// Searches at most 20 pages of 100 subscriptions, 2000 in total, and stops as soon as
			// a match is found.
			for (int page = 0; page < 20 && truncated; page++) {
				org.json.JSONObject variables = new org.json.JSONObject()
						.put("cursor", cursor == null ? org.json.JSONObject.NULL : cursor);
				org.json.JSONObject query = new org.json.JSONObject()
						.put("query", "query($cursor:String){webhookSubscriptions("
								+ "first:100,after:$cursor){nodes{id topic uri} pageInfo{hasNextPage "
								+ "endCursor}}}")
						.put("variables", variables);
				org.json.JSONObject reply = graphql(transport.post(value, path, query.toString(),
						"application/json", bearer, 64 * 1024)).getJSONObject("webhookSubscriptions");
				org.json.JSONArray nodes = reply.getJSONArray("nodes");
				for (int index = 0; index < nodes.length(); index++) {
					org.json.JSONObject node = nodes.getJSONObject(index);
					// A match needs both the ORDERS_CREATE topic and exactly the computed address;
					// the same topic with another URI does not count.
					exists = exists || "ORDERS_CREATE".equals(node.optString("topic"))
							&& address.equals(node.optString("uri"));
				}
				org.json.JSONObject pageInfo = reply.getJSONObject("pageInfo");
				truncated = pageInfo.getBoolean("hasNextPage");
				String nextCursor = pageInfo.optString("endCursor");
				// With more pages pending, a blank or repeated cursor would loop without progress,
				// so it fails.
				if (truncated && (nextCursor.isBlank() || nextCursor.equals(cursor))) {
					throw new IllegalStateException("No se pudo revisar la lista de webhooks.");
				}
				cursor = nextCursor;
				if (exists) {
					break;
				}
			}
			if (!exists) {
				if (truncated) {
					/* False negative here would create an unnecessary duplicate. */
					throw new IllegalStateException("La lista de webhooks supera el límite de revisión.");
				}
				// Subscribes to ORDERS_CREATE in JSON format, with payloads limited to the id
				// field.
				org.json.JSONObject variables = new org.json.JSONObject().put("topic", "ORDERS_CREATE")
						.put("subscription", new org.json.JSONObject().put("uri", address)
								.put("format", "JSON")
								.put("includeFields", new org.json.JSONArray().put("id")));
				org.json.JSONObject query = new org.json.JSONObject()
						.put("query", "mutation($topic:WebhookSubscriptionTopic!,"
								+ "$subscription:WebhookSubscriptionInput!){webhookSubscriptionCreate("
								+ "topic:$topic,webhookSubscription:$subscription){"
								+ "webhookSubscription{id topic uri} userErrors{field message}}}")
						.put("variables", variables);
				org.json.JSONObject result = graphql(transport.post(value, path, query.toString(),
						"application/json", bearer, 64 * 1024)).getJSONObject("webhookSubscriptionCreate");
				// Any userErrors entry, or a returned URI different from address, counts as
				// failure.
				if (result.getJSONArray("userErrors").length() != 0 || !address.equals(result
						.getJSONObject("webhookSubscription").getString("uri"))) {
					throw new IllegalStateException("Shopify no pudo registrar el webhook. "
							+ "Revisa instalación y permisos.");
				}
			}
			// After the remote calls, the role and the row's revision and active flag are checked
			// again; if the row changed during registration, no audit row is written.
			HubPolicy.requireAdministrator(ctx);
			HubTypes.Connection current = new HubService().get(ctx, id, false);
			if (current.revision != value.revision || !current.active) {
				throw new SecurityException("La conexión cambió durante el registro.");
			}
			HubService.audit(ctx, id, "AUTHORIZE", "WEBHOOK_REGISTERED",
					System.currentTimeMillis() - started, null);
			// The message states whether the webhook already existed and whether automatic imports
			// complete orders.
			return new HubTypes.TestResult("OK",
					(exists ? "Webhook de órdenes ya registrado para esta tienda. " : "Webhook de órdenes registrado. ")
					+ (shouldComplete(profile(value.settings), true)
					? "Las órdenes pagadas se completarán según el documento configurado."
							: "Las nuevas órdenes se crearán en borrador."),
					started);
		} finally {
			// Releases the lease on success and on every failure after the claim.
			HubOAuth.release(value, lease);
		}
	}

	/**
	 * Returns the data object of a GraphQL reply; a non-200 status, a top-level errors field or
	 * unparsable JSON each become an IllegalStateException.
	 */
	private static org.json.JSONObject graphql(HubHttp.Reply reply) {
		try {
			if (reply.status != 200) {
				throw new IllegalStateException("Shopify rechazó el registro del webhook.");
			}
			org.json.JSONObject json = new org.json.JSONObject(reply.body());
			if (json.has("errors")) {
				throw new IllegalStateException(
						"Revisa el permiso Shopify para administrar webhooks.");
			}
			return json.getJSONObject("data");
		} catch (org.json.JSONException e) {
			throw new IllegalStateException("Respuesta de webhook inválida.");
		}
	}

	/**
	 * Same signature as post; token, registerWebhook and Connector take it so another
	 * implementation can replace real HTTP.
	 */
	interface Transport {
		HubHttp.Reply post(HubTypes.Connection connection, String path, String body, String contentType, String token,
				int limit) throws java.io.IOException;
	}

	/**
	 * Adapts a HubHttp.Reply to HttpResponse: only statusCode and body carry reply data, while the
	 * other methods return fixed values (no request, previous response or SSL session, empty
	 * headers, a fixed URI and HTTP/1.1).
	 */
	static final class ReadReply implements java.net.http.HttpResponse<String> {
		private final HubHttp.Reply reply;

		ReadReply(HubHttp.Reply reply) {
			this.reply = reply;
		}

		@Override
		public int statusCode() {
			return reply.status;
		}

		@Override
		public String body() {
			return reply.body();
		}

		@Override
		public java.net.http.HttpRequest request() {
			return null;
		}

		@Override
		public java.util.Optional<java.net.http.HttpResponse<String>> previousResponse() {
			return java.util.Optional.empty();
		}

		@Override
		public java.net.http.HttpHeaders headers() {
			return java.net.http.HttpHeaders.of(java.util.Map.of(), (name, value) -> true);
		}

		@Override
		public java.util.Optional<javax.net.ssl.SSLSession> sslSession() {
			return java.util.Optional.empty();
		}

		@Override
		public java.net.URI uri() {
			return java.net.URI.create("https://shopify.com");
		}

		@Override
		public java.net.http.HttpClient.Version version() {
			return java.net.http.HttpClient.Version.HTTP_1_1;
		}
	}

	/** Low-volume GraphQL probe; no ADempiere financial/logistic document is mutated. */
	static final class Connector implements HubConnector {
		private final Transport transport;

		/**
		 * The default connector uses real HTTP through post.
		 */
		Connector() {
			this(HubShopify::post);
		}

		Connector(Transport transport) {
			this.transport = transport;
		}

		/**
		 * Static checks only, with no network: base URL, profile and stock auth type, then
		 * category, auth type, environment, a timeout of 1000 to 30000 ms, and an empty operations
		 * list.
		 */
		@Override
		public void validate(HubTypes.Connection connection) {
			HubHttp.base(connection.baseUrl, "SHOPIFY");
			HubShopify.profile(connection.settings);
			// Stock connections accept only BEARER authentication.
			if (HubShopifyStock.isStock(connection) && !"BEARER".equals(connection.authType)) {
				throw new IllegalArgumentException("Stock requiere el token Bearer "
						+ "de la aplicación de inventario.");
			}
			if (!"ECOMMERCE".equals(connection.category)
					|| !java.util.Set.of("BASIC", "BEARER", "OAUTH").contains(connection.authType)
					|| !java.util.Set.of("TEST", "PROD").contains(connection.environment)
					|| connection.timeout < 1000 || connection.timeout > 30_000
					|| !connection.operations.isEmpty()) {
				throw new IllegalArgumentException("Shopify requiere categoría e-commerce "
						+ "y token o Client ID/Secret, con timeout de hasta 30 segundos.");
			}
		}

		/**
		 * Stock-only connections go to HubShopifyStock; otherwise one GraphQL query reads the shop
		 * id and first order to prove order read access.
		 */
		@Override
		public HubTypes.TestResult test(HubTypes.Connection connection, MAJAPIAuthentication credential)
				throws java.io.IOException {
			if (!HubShopify.ordersEnabled(connection)) {
				validate(connection);
				// For OAuth, missing stock grants give AUTHORIZED instead of a failure.
				if ("OAUTH".equals(connection.authType) && !HubShopifyStock.stockGranted(connection, credential,
						transport)) {
					return new HubTypes.TestResult("AUTHORIZED", "Tienda autorizada. "
							+ "Autoriza los permisos de Stock para verificar inventario.",
							System.currentTimeMillis());
				}
				return HubShopifyStock.test(connection, credential, transport);
			}
			validate(connection);
			long started = System.currentTimeMillis();
			/* Each probe uses a fresh session; no token is kept afterwards. */
			String query = "{\"query\":\"query EurekaProbe { shop { id } orders(first: 1) { nodes { id } } }\"}";
			HubHttp.Reply reply;
			try {
				reply = transport.post(connection, "/admin/api/"
						+ HubShopify.profile(connection.settings).optString("ApiVersion", VERSION)
						+ "/graphql.json", query, "application/json",
						HubShopify.token(connection, credential, transport, new Session()),
						64 * 1024);
			} catch (TokenDenied denial) {
				// Statuses 400, 401 and 403 from the token endpoint count as UNAUTHORIZED; any
				// other status counts as ERROR.
				boolean denied = denial.status == 401 || denial.status == 403 || denial.status == 400;
				return new HubTypes.TestResult(denied ? "UNAUTHORIZED" : "ERROR",
						"Shopify no autorizó la aplicación (HTTP " + denial.status
						+ "). Revisa Client ID/Secret, instalación y organización de Shopify.",
						started);
			}
			if (reply.status != 200) {
				// For example, 401 or 403 gives UNAUTHORIZED, 302 gives REDIRECT because post does
				// not follow redirects, and 500 gives ERROR.
				String code = reply.status == 401 || reply.status == 403 ? "UNAUTHORIZED"
						: reply.status >= 300 && reply.status < 400 ? "REDIRECT" : "ERROR";
				String message = reply.status == 401 ? "Shopify rechazó el token enviado (HTTP 401). "
						+ "Revisa vigencia, instalación y que corresponda a esta tienda; "
						+ "si usa Client ID/Secret, configura la autenticación de aplicación propia."
						: reply.status == 403 ? "Shopify denegó el acceso (HTTP 403). "
								+ "Revisa permisos e instalación de la aplicación."
								: "Shopify respondió HTTP " + reply.status + ".";
				return new HubTypes.TestResult(code, message, started);
			}
			try {
				org.json.JSONObject json = new org.json.JSONObject(reply.body());
				// A 200 reply that carries GraphQL errors is treated as missing order read
				// permission.
				if (json.has("errors")) {
					return new HubTypes.TestResult("UNAUTHORIZED", "La aplicación no permite "
							+ "consultar órdenes. Revisa read_orders y el acceso a datos protegidos.",
							started);
				}
				String shop = json.getJSONObject("data").getJSONObject("shop").getString("id");
				// The shop id must be a Shop GID and data.orders.nodes must be an array; any other
				// shape gives INVALID_RESPONSE.
				if (!shop.startsWith("gid://shopify/Shop/")) {
					throw new IllegalArgumentException();
				}
				json.getJSONObject("data").getJSONObject("orders").getJSONArray("nodes");
			} catch (RuntimeException e) {
				return new HubTypes.TestResult("INVALID_RESPONSE", "Shopify devolvió una "
						+ "respuesta inválida.", started);
			}
			return new HubTypes.TestResult("OK", "Tienda y permiso de lectura de órdenes verificados.", started);
		}

		@Override
		public boolean authorizationRequired() {
			return false;
		}
	}
}
