/*
 * Refuses to delete records that are still referenced by reference-type ("R") product attributes.
 * On initialize it registers a delete listener for every active table whose active key column is a
 * PostgreSQL integer or numeric column in the adempiere schema. Attributes saved later can add
 * their lookup table through the instance initialized for all clients. Before a delete it locks
 * the row, then counts references from attribute instances and, when the fixed-attribute service
 * is installed, from product attribute values, and returns an error message when any exist.
 */
package org.compiere.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;

/** Blocks deleting records that are referenced by reference-type product attributes. */
public final class AttributeLookupValidator implements ModelValidator {

	/**
	 * Set only by the instance initialized without a client; registerAttribute does nothing until
	 * that happens.
	 */
	private static AttributeLookupValidator global;
	/**
	 * Holds lower-case table names so each table is added to the engine once, whatever its case.
	 */
	private final Set<String> registered = new HashSet<>();
	private ModelValidationEngine engine;
	private int clientId = -1;

	@Override
	public synchronized void initialize(ModelValidationEngine engine, MClient client) {
		this.engine = engine;
		this.clientId = client == null ? -1 : client.getAD_Client_ID();
		if (client == null)
			global = this;
		// The PostgreSQL catalog gives the physical type of the key column, with domains resolved
		// to their base type, so only tables whose keys fit an integer record reference are
		// watched.
		String sql = "SELECT DISTINCT t.TableName " + "FROM adempiere.AD_Table t "
				+ "JOIN adempiere.AD_Column c ON c.AD_Table_ID=t.AD_Table_ID AND c.IsKey='Y' "
				+ "JOIN pg_catalog.pg_namespace n ON n.nspname='adempiere' "
				+ "JOIN pg_catalog.pg_class p ON p.relnamespace=n.oid AND p.relname=lower(t.TableName) AND p.relkind IN ('r','p') "
				+ "JOIN pg_catalog.pg_attribute a ON a.attrelid=p.oid AND a.attname=lower(c.ColumnName) AND a.attnum>0 AND NOT a.attisdropped "
				+ "JOIN pg_catalog.pg_type y ON y.oid=a.atttypid "
				+ "LEFT JOIN pg_catalog.pg_type b ON b.oid=y.typbasetype AND y.typtype='d' "
				+ "WHERE t.IsActive='Y' AND c.IsActive='Y' AND COALESCE(b.typname,y.typname) IN ('int4','int8','numeric')";
		try (PreparedStatement ps = DB.prepareStatement(sql, null); ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				register(rs.getString(1));
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible activar la protección de atributos de búsqueda.", ex);
		}
	}

	static synchronized void registerAttribute(MAttribute attribute) {
		// Attributes of other types are ignored; a reference with no table yields null, which
		// register drops.
		if (global == null || !"R".equals(attribute.getAttributeValueType()))
			return;
		int ref = attribute.get_ValueAsInt("AJ_LookupReference_ID");
		String table = DB.getSQLValueStringEx(attribute.get_TrxName(),
				"SELECT t.TableName FROM adempiere.AD_Ref_Table r JOIN adempiere.AD_Table t ON t.AD_Table_ID=r.AD_Table_ID WHERE r.AD_Reference_ID=?",
				ref);
		global.register(table);
	}

	private synchronized void register(String table) {
		// The pattern matters because table names are later concatenated into SQL.
		if (table != null && table.matches("[A-Za-z][A-Za-z0-9_]*") && registered.add(table.toLowerCase(Locale.ROOT)))
			engine.addModelChange(table, this);
	}

	@Override
	public String modelChange(PO po, int type) {
		if (type != TYPE_BEFORE_DELETE && type != TYPE_BEFORE_DELETE_REPLICATION)
			return null;
		String table = po.get_TableName();
		// Unsaved records and tables with unusable names are let through.
		if (po.get_ID() <= 0 || table == null || !table.matches("[A-Za-z][A-Za-z0-9_]*"))
			return null;
		String trx = po.get_TrxName();
		// A transaction is required so the lock and the reference counts hold until the delete
		// itself.
		if (trx == null || trx.trim().isEmpty())
			return "Eliminar un registro referenciado requiere una transacción.";
		String key = DB.getSQLValueStringEx(trx,
				"SELECT c.ColumnName FROM adempiere.AD_Column c WHERE c.AD_Table_ID=? AND c.IsKey='Y' AND c.IsActive='Y'",
				po.get_Table_ID());
		if (key == null || !key.matches("[A-Za-z][A-Za-z0-9_]*"))
			return "No fue posible validar la clave del registro.";
		// Locks the row for the rest of the transaction; a row that is already gone yields a value
		// different from the ID.
		int current = DB.getSQLValueEx(trx, "SELECT " + key + " FROM adempiere." + table + " WHERE " + key + "=? FOR UPDATE", po.get_ID());
		if (current != po.get_ID())
			return "El registro ya no está disponible.";
		int references = DB.getSQLValueEx(trx,
				"SELECT COUNT(*) FROM adempiere.M_AttributeInstance i JOIN adempiere.M_Attribute a ON a.M_Attribute_ID=i.M_Attribute_ID JOIN adempiere.AD_Ref_Table r ON r.AD_Reference_ID=a.AJ_LookupReference_ID WHERE a.AttributeValueType='R' AND r.AD_Table_ID=? AND i.AJ_ReferenceRecord_ID=?",
				po.get_Table_ID(), po.get_ID());
		// The second source is checked only when the first finds nothing; LIMIT 1 gives 1 when a
		// reference exists.
		if (references == 0 && ProductFixedAttributeService.isInstalled(trx))
			references = DB.getSQLValueEx(trx,
					"SELECT 1 FROM adempiere.AJ_ProductAttributeValue v JOIN adempiere.M_Attribute a ON a.M_Attribute_ID=v.M_Attribute_ID JOIN adempiere.AD_Ref_Table r ON r.AD_Reference_ID=a.AJ_LookupReference_ID WHERE a.AttributeValueType='R' AND r.AD_Table_ID=? AND v.AJ_ReferenceRecord_ID=? LIMIT 1",
					po.get_Table_ID(), po.get_ID());
		// Null lets the delete proceed.
		return references > 0 ? "El registro está utilizado por un atributo de producto y no se puede eliminar." : null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		return null;
	}

	/**
	 * Returns -1 for the instance that serves all clients.
	 */
	@Override
	public int getAD_Client_ID() {
		return clientId;
	}

	@Override
	public String login(int clientId, int roleId, int userId) {
		return null;
	}
}
