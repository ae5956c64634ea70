package org.telnolia.integration.hub;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.compiere.model.MRole;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telnolia.ai.AssistantSecurity;

/**
 * What the marketplace connections (Mercado Libre, Paris, Walmart, Somos Lokal, Falabella) share:
 * their settings check, their profile, the checks before an import runs, the provider's read as the
 * connection test, and the run of the imports that the hub drives itself (Mercado Libre and Somos
 * Lokal: one claimed run, one transaction per sale).
 */
final class HubMarketplaces {
	private static final CLogger log = CLogger.getCLogger(HubMarketplaces.class);
	private static final Set<String> IDS = Set.of("M_PriceList_ID", "C_DocTypeTarget_ID", "M_Warehouse_ID",
			"SalesRep_ID", "ShippingProduct_ID");
	private static final Set<String> FLAGS = Set.of("AutoAddToPriceList", "IsComplete");
	/** The largest order page read at once. */
	static final int PAGE_BYTES = 4 * 1024 * 1024;

	private HubMarketplaces() {
	}

	/** The provider's pinned host, the marketplace category, its one auth type, no operations. */
	static void validate(final HubTypes.Connection connection, final String provider, final String authType) {
		HubHttp.base(connection.baseUrl, provider);
		if (!authType.equals(connection.authType) || !"MARKETPLACE".equals(connection.category)
				|| !Set.of("PROD", "TEST").contains(connection.environment) || connection.timeout < 1000
				|| connection.timeout > 30_000 || !connection.operations.isEmpty())
			throw new IllegalArgumentException("El marketplace utiliza categoría marketplace, su credencial "
					+ authType + " y un timeout de hasta 30 segundos.");
	}

	/** The profile: record ids as whole non-negative numbers, the options, and the provider's text keys. */
	static JSONObject profile(final String settings, final String... textKeys) {
		try {
			final JSONObject profile = new JSONObject(settings);
			for (final String key : profile.keySet()) {
				final Object value = profile.get(key);
				if (IDS.contains(key) ? !(value instanceof Integer) || (Integer) value < 0
						: FLAGS.contains(key) ? !(value instanceof Boolean)
						: !Set.of(textKeys).contains(key) || !(value instanceof String) || ((String) value).length() > 60)
					throw new IllegalArgumentException();
			}
			return profile;
		} catch (final RuntimeException e) {
			throw new IllegalArgumentException("Revisa los parámetros fijos del marketplace.");
		}
	}

	/**
	 * Checks the profile and its records; a run needs document type, price list, warehouse, seller
	 * and the provider's text keys.
	 */
	static JSONObject validateProfile(final Properties ctx, final HubTypes.Connection connection,
			final boolean run, final String... textKeys) {
		final JSONObject profile = profile(connection.settings, textKeys);
		if (run)
			for (final String key : textKeys)
				if (profile.optString(key).isBlank())
					throw new IllegalArgumentException("Completa el campo " + key + " de la conexión.");
		HubSalesProfile.requireRecords(ctx, profile, run, "C_DocTypeTarget_ID", "M_PriceList_ID", "M_Warehouse_ID",
				"SalesRep_ID");
		return profile;
	}

	/**
	 * The connection an import of the provider runs with: active, of that provider, readable, its
	 * profile complete, in the session's organization, with the role allowed to run the import
	 * process and to write sales orders from the catalog it reads.
	 */
	static HubTypes.Connection execution(final Properties ctx, final int id, final String provider, final String name,
			final String process, final Consumer<HubTypes.Connection> profile) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			final HubTypes.Connection value = new HubService().get(ctx, id, false);
			final MRole role = HubPolicy.require(ctx, true);
			if (!value.active || !provider.equals(value.provider))
				throw new IllegalArgumentException("Selecciona una conexión " + name + " activa.");
			final int processId = DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Classname=? "
					+ "AND IsActive='Y' ORDER BY AD_Process_ID LIMIT 1", process);
			if (processId <= 0 || !Boolean.TRUE.equals(role.getProcessAccess(processId)))
				throw new SecurityException("Tu rol necesita permiso para ejecutar la importación " + name + ".");
			profile.accept(value);
			if (Env.getAD_Org_ID(ctx) != value.orgId)
				throw new IllegalArgumentException("Cambia a la organización de esta conexión antes de ejecutar.");
			for (final String table : new String[] { "C_Order", "C_OrderLine" })
				HubSalesProfile.writeAll(ctx, table);
			for (final String table : new String[] { "M_Product", "M_PriceList_Version", "M_ProductPrice", "C_BPartner",
					"C_BPartner_Location" })
				HubSalesProfile.readAll(ctx, table);
			if (new JSONObject(value.settings).optBoolean("AutoAddToPriceList"))
				HubSalesProfile.writeAll(ctx, "M_ProductPrice");
			return value;
		});
	}

	/** A call that the provider answered with a status other than 2xx. */
	static final class Refused extends IOException {
		private static final long serialVersionUID = 1L;
		final int status;

		Refused(final int status) {
			super("La plataforma respondió HTTP " + status + ".");
			this.status = status;
		}
	}

	/** The JSON body of a 2xx reply; any other status is refused. */
	static JSONObject json(final HubHttp.Reply reply) throws Refused {
		if (reply.status < 200 || reply.status >= 300)
			throw new Refused(reply.status);
		return new JSONObject(reply.body());
	}

	interface Read {
		void run() throws IOException;
	}

	/**
	 * A connection test: the provider's own read with the stored credential. 401/403 give
	 * UNAUTHORIZED, 3xx REDIRECT, another refusal ERROR, a body of another shape INVALID_RESPONSE.
	 */
	static HubTypes.TestResult test(final Read read) throws IOException {
		final long started = System.currentTimeMillis();
		try {
			read.run();
		} catch (final Refused refused) {
			return new HubTypes.TestResult(refused.status == 401 || refused.status == 403 ? "UNAUTHORIZED"
					: refused.status >= 300 && refused.status < 400 ? "REDIRECT" : "ERROR", refused.getMessage(), started);
		} catch (final JSONException invalid) {
			return new HubTypes.TestResult("INVALID_RESPONSE", "La respuesta no corresponde al proveedor configurado.",
					started);
		}
		return new HubTypes.TestResult("OK", "Conexión verificada mediante una consulta de lectura.", started);
	}

	/** One sale to import: its key, the description that marks its order, and how the order is made. */
	static final class Sale {
		final String key;
		final String description;
		final Consumer<String> create;

		Sale(final String key, final String description, final Consumer<String> create) {
			this.key = key;
			this.description = description;
			this.create = create;
		}
	}

	interface Sales {
		List<Sale> read(HubTypes.Connection connection) throws IOException;
	}

	/**
	 * Runs an import of the connection over at most 31 days: claims the connection's run (audited
	 * RUN STARTED), reads the sales and makes each one's order in its own transaction under an
	 * advisory lock, skipping a sale whose order (by its description) already exists. OK when no
	 * sale failed, PARTIAL otherwise; the closing audit carries the outcome.
	 */
	static HubTypes.TestResult run(final Properties ctx, final int id, final Timestamp from, final Timestamp to,
			final Consumer<HubTypes.ImportProgress> progress, final String provider, final String name,
			final String process, final Consumer<HubTypes.Connection> profile, final Sales reader) {
		final long start = System.currentTimeMillis();
		final HubTypes.Connection value = execution(ctx, id, provider, name, process, profile);
		if (from == null || to == null || to.before(from) || to.getTime() - from.getTime() > 2678400000L)
			throw new IllegalArgumentException("Indica un rango válido de hasta 31 días.");
		HubPolicy.columns(ctx, "AJ_HubAudit", true, "Action", "Result", "DurationMs", "AJ_HubConnection_ID");
		HubPolicy.columns(ctx, "AJ_HubConnection", true, "RunLease");
		HubPolicy.record(ctx, value, true);
		final String lease = UUID.randomUUID().toString();
		final Trx claim = Trx.get(Trx.createTrxName("MarketplaceRunClaim"), true);
		try {
			if (DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET RunLease=? WHERE AJ_HubConnection_ID=? "
					+ "AND AD_Client_ID=? AND Revision=? AND IsActive='Y' AND RunLease IS NULL",
					new Object[] { lease, id, value.clientId, value.revision }, claim.getTrxName()) != 1)
				throw new IllegalArgumentException("La conexión cambió o tiene una importación en curso.");
			HubService.audit(ctx, id, "RUN", "STARTED", 0, claim.getTrxName());
			claim.commit(true);
		} catch (final Exception e) {
			claim.rollback();
			throw e instanceof RuntimeException ? (RuntimeException) e
					: new IllegalStateException("No se pudo reservar la ejecución.", e);
		} finally {
			claim.close();
		}
		String outcome = "ERROR";
		try {
			progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.READING, 0, 0, 0));
			final List<Sale> sales;
			try {
				sales = reader.read(value);
			} catch (final IOException e) {
				return new HubTypes.TestResult(outcome, "No se pudieron leer las ventas de " + name + ". "
						+ (e instanceof Refused ? e.getMessage() : "Revisa la conexión."), start);
			}
			int created = 0, skipped = 0, failed = 0;
			final StringBuilder failures = new StringBuilder();
			for (final Sale sale : sales) {
				final Trx trx = Trx.get(Trx.createTrxName("MarketplaceSale"), true);
				try {
					lock(provider + ":" + value.clientId + ":" + sale.key, trx.getTrxName());
					final int existing = DB.getSQLValueEx(trx.getTrxName(), "SELECT C_Order_ID FROM adempiere.C_Order "
							+ "WHERE AD_Client_ID=? AND Description=? ORDER BY C_Order_ID LIMIT 1", value.clientId,
							sale.description);
					if (existing > 0) {
						AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_Order"), existing, trx.getTrxName());
						trx.rollback();
						skipped++;
					} else {
						sale.create.accept(trx.getTrxName());
						trx.commit(true);
						created++;
					}
				} catch (final SecurityException e) {
					trx.rollback();
					throw e;
				} catch (final Exception e) {
					trx.rollback();
					failed++;
					final String reference = UUID.randomUUID().toString();
					log.log(Level.WARNING, name + " " + sale.key + ", referencia " + reference, e);
					failures.append(' ').append(ShopifyImportErrors.reference(sale.key)).append(": ")
							.append(ShopifyImportErrors.message(e, "importación", reference));
				} finally {
					trx.close();
				}
				progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.IMPORTING, created, skipped, failed));
			}
			progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.FINISHED, created, skipped, failed));
			outcome = failed > 0 ? "PARTIAL" : "OK";
			return new HubTypes.TestResult(outcome, name + ": " + sales.size() + " ventas, " + created + " creadas, "
					+ skipped + " ya importadas y " + failed + " fallidas." + failures, start);
		} finally {
			final Trx release = Trx.get(Trx.createTrxName("MarketplaceRunRelease"), true);
			try {
				DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET RunLease=NULL WHERE AJ_HubConnection_ID=? "
						+ "AND AD_Client_ID=? AND RunLease=?", new Object[] { id, value.clientId, lease },
						release.getTrxName());
				HubService.audit(ctx, id, "RUN", outcome, System.currentTimeMillis() - start, release.getTrxName());
				release.commit(true);
			} catch (final Exception e) {
				release.rollback();
				throw new IllegalStateException("No se pudo registrar el cierre de la importación; "
						+ "revisa su estado antes de reintentar.", e);
			} finally {
				release.close();
			}
		}
	}

	/**
	 * The elements named name of a container, as APIs whose JSON mirrors XML give them: none, one
	 * object, or an array of them.
	 */
	static List<JSONObject> elements(final JSONObject container, final String name) {
		final List<JSONObject> elements = new ArrayList<>();
		final Object value = container == null ? null : container.opt(name);
		if (value instanceof JSONObject)
			elements.add((JSONObject) value);
		else if (value instanceof JSONArray)
			for (int i = 0; i < ((JSONArray) value).length(); i++)
				elements.add(((JSONArray) value).getJSONObject(i));
		return elements;
	}

	/** Serializes the imports of one sale until the transaction ends (30 seconds at most to wait). */
	private static void lock(final String key, final String trx) throws SQLException {
		try (PreparedStatement statement = Trx.get(trx, false).getConnection()
				.prepareStatement("SELECT pg_advisory_xact_lock(hashtextextended(?,0))")) {
			statement.setQueryTimeout(30);
			statement.setString(1, key);
			statement.execute();
		}
	}
}
