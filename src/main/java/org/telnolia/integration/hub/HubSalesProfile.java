package org.telnolia.integration.hub;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;

/**
 * The fixed sales parameters of an order import (document type, price list, warehouse, sales rep,
 * default location, partner grouping, freight and discount products), kept in the connection
 * profile under the names of the import process's parameters.
 */
final class HubSalesProfile {
	/** Key to label; no database access, since HubShopify reads it while its class initializes. */
	private static final Map<String, String> FIELDS;
	/** Key to the table its record belongs to. */
	private static final Map<String, String> TABLES = new LinkedHashMap<>();

	static {
		final Map<String, String> fields = new LinkedHashMap<>();
		field(fields, "C_DocTypeTarget_ID", "Tipo de documento", "C_DocType");
		field(fields, "M_PriceList_ID", "Lista de precios", "M_PriceList");
		field(fields, "M_Warehouse_ID", "Bodega", "M_Warehouse");
		field(fields, "SalesRep_ID", "Vendedor", "AD_User");
		field(fields, "C_Country_ID", "País", "C_Country");
		field(fields, "C_Region_ID", "Región", "C_Region");
		field(fields, "C_City_ID", "Comuna", "C_City");
		field(fields, "C_BP_Segment_ID", "Segmento del cliente", "C_BP_Segment");
		field(fields, "C_BP_SalesGroup_ID", "Grupo de venta del cliente", "C_BP_SalesGroup");
		field(fields, "BP_SalesRep_ID", "Vendedor del cliente", "AD_User");
		field(fields, "ShippingProduct_ID", "Servicio de flete", "M_Product");
		field(fields, "DiscountProduct_ID", "Servicio de descuento", "M_Product");
		FIELDS = Collections.unmodifiableMap(fields);
	}

	private HubSalesProfile() {
	}

	private static void field(final Map<String, String> fields, final String key, final String label, final String table) {
		fields.put(key, label);
		TABLES.put(key, table);
	}

	static Map<String, String> fields() {
		return FIELDS;
	}

	/**
	 * Up to 50 records of the key's table that the role may read, by name, filtered by the search
	 * text; the selected record is always included when readable.
	 */
	static Map<Integer, String> choices(final Properties ctx, final String key, final String search, final int selected) {
		final String table = table(key);
		return AssistantSecurity.readAuthorized(ctx, () -> {
			final MRole role = HubPolicy.require(ctx, false);
			final String sql = "SELECT * FROM (" + role.addAccessSQL("SELECT " + table + "_ID," + table + ".Name FROM " + table
					+ " WHERE " + table + ".AD_Client_ID IN (0,?) AND " + table + ".IsActive='Y' AND ("
					+ table + "_ID=? OR " + table + ".Name ILIKE ?)", table, true, false)
					+ " ORDER BY " + table + "_ID<>?,2,1 LIMIT 50) c ORDER BY 2,1";
			final Map<Integer, String> result = new LinkedHashMap<>();
			try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
				ps.setInt(1, Env.getAD_Client_ID(ctx));
				ps.setInt(2, selected);
				ps.setString(3, "%" + (search == null ? "" : search.trim()) + "%");
				ps.setInt(4, selected);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						result.put(rs.getInt(1), rs.getString(2));
				}
			} catch (final SQLException e) {
				throw new IllegalStateException("No se pudieron cargar las opciones.", e);
			}
			return result;
		});
	}

	/** For each sales field the profile sets, its selected record as the only choice. */
	static Map<String, Map<Integer, String>> profileChoices(final Properties ctx, final String json) {
		final JSONObject profile = new JSONObject(json);
		final Map<String, Map<Integer, String>> result = new LinkedHashMap<>();
		for (final String key : FIELDS.keySet())
			if (profile.optInt(key) > 0) {
				final int id = profile.getInt(key);
				final Map<Integer, String> found = choices(ctx, key, null, id);
				final Map<Integer, String> only = new LinkedHashMap<>();
				if (found.containsKey(id))
					only.put(id, found.get(id));
				result.put(key, only);
			}
		return result;
	}

	/**
	 * Every sales field set must name an active, readable record. A run also needs the document
	 * type, price list, warehouse, sales rep and freight service; current sales also need a
	 * tax-included price list in CLP, the only currency whose totals they reconcile.
	 */
	static void validateProfile(final Properties ctx, final HubTypes.Connection connection, final boolean run,
			final boolean currentSales) {
		final JSONObject profile = new JSONObject(connection.settings);
		requireRecords(ctx, profile, run, "C_DocTypeTarget_ID", "M_PriceList_ID", "M_Warehouse_ID", "SalesRep_ID",
				"ShippingProduct_ID");
		if (currentSales && profile.optInt("M_PriceList_ID") > 0 && DB.getSQLValueEx(null,
				"SELECT count(*) FROM adempiere.M_PriceList p JOIN adempiere.C_Currency c ON c.C_Currency_ID=p.C_Currency_ID "
						+ "WHERE p.M_PriceList_ID=? AND p.IsTaxIncluded='Y' AND c.ISO_Code='CLP'",
				profile.getInt("M_PriceList_ID")) != 1)
			throw new IllegalArgumentException("Las ventas vigentes requieren una lista de precios en CLP con IVA incluido.");
	}

	/**
	 * Each known field set in the profile must name an active record of the client (or System) that
	 * the role may read; when required, the listed keys must be set.
	 */
	static void requireRecords(final Properties ctx, final JSONObject profile, final boolean required,
			final String... keys) {
		if (required)
			for (final String key : keys)
				if (profile.optInt(key) <= 0)
					throw new IllegalArgumentException("Completa el campo " + FIELDS.get(key) + " de la conexión.");
		for (final Map.Entry<String, String> field : FIELDS.entrySet()) {
			final int id = profile.optInt(field.getKey());
			if (id <= 0)
				continue;
			final String table = TABLES.get(field.getKey());
			try {
				if (DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere." + table + " WHERE " + table
						+ "_ID=? AND AD_Client_ID IN (0,?) AND IsActive='Y'", id, Env.getAD_Client_ID(ctx)) != 1)
					throw new SecurityException();
				AssistantSecurity.requireRecordRead(ctx, HubPolicy.table(table), id);
			} catch (final SecurityException denied) {
				throw new IllegalArgumentException("El campo " + field.getValue()
						+ " no corresponde a un registro activo y accesible.");
			}
		}
	}

	static void readAll(final Properties ctx, final String table) {
		AssistantSecurity.requireTableRead(ctx, HubPolicy.table(table));
	}

	static void writeAll(final Properties ctx, final String table) {
		AssistantSecurity.requireTableWrite(ctx, HubPolicy.table(table));
	}

	private static String table(final String key) {
		final String table = TABLES.get(key);
		if (table == null)
			throw new IllegalArgumentException("Campo de perfil desconocido.");
		return table;
	}
}
