package org.telnolia.integration.hub;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.DB;

/**
 * Records the changes of observed tables as events (AJ_DataEvent) of each active data definition of
 * the record's client that observes the table, in the change's own transaction, for delivery to the
 * definition's webhook destinations.
 */
final class HubDataEvents {

	private HubDataEvents() {
	}

	/**
	 * One INSERT, UPDATE or DELETE event per definition, after a new record is saved, after a change
	 * is saved and before a record is deleted; nothing before a change, which is recorded once saved.
	 */
	static void changed(final PO po, final int type) {
		final String event = type == ModelValidator.TYPE_AFTER_NEW ? "INSERT"
				: type == ModelValidator.TYPE_AFTER_CHANGE ? "UPDATE"
				: type == ModelValidator.TYPE_BEFORE_DELETE ? "DELETE" : null;
		if (event == null || po.get_ID() <= 0)
			return;
		final List<Integer> definitions = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement("SELECT d.AJ_DataDefinition_ID FROM adempiere.AJ_DataDefinition d "
				+ "WHERE d.AD_Client_ID=? AND d.IsActive='Y' AND EXISTS (SELECT 1 FROM "
				+ "jsonb_array_elements_text(d.ObservedTables::jsonb) t WHERE lower(t)=lower(?)) ORDER BY 1", po.get_TrxName())) {
			ps.setInt(1, po.getAD_Client_ID());
			ps.setString(2, po.get_TableName());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					definitions.add(rs.getInt(1));
			}
		} catch (final SQLException e) {
			throw new IllegalStateException("No se pudieron registrar los eventos de datos.", e);
		}
		for (final int definition : definitions)
			DB.executeUpdateEx("INSERT INTO adempiere.AJ_DataEvent (AJ_DataEvent_ID,AD_Client_ID,AD_Org_ID,CreatedBy,"
					+ "UpdatedBy,AJ_DataDefinition_ID,TableName,Record_ID,EventType) VALUES (?,?,?,?,?,?,?,?,?)",
					new Object[] { DB.getNextID(po.getAD_Client_ID(), "AJ_DataEvent", po.get_TrxName()), po.getAD_Client_ID(),
							po.getAD_Org_ID(), po.getUpdatedBy(), po.getUpdatedBy(), definition, po.get_TableName(),
							po.get_ID(), event }, po.get_TrxName());
	}
}
