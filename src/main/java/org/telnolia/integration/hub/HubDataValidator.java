/*
 * Model validator that listens to the tables named in AJ_DataDefinition.ObservedTables and
 * forwards before-change, after-new, after-change and before-delete events to
 * HubDataEvents.changed. The most recently initialized instance is kept in a static field, so the
 * static watch method can add tables at runtime through that instance. The watched set keeps each
 * table from being registered with the engine more than once.
 */
package org.telnolia.integration.hub;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.json.JSONArray;

public final class HubDataValidator implements ModelValidator {

	/**
	 * Set by initialize and read by watch; volatile makes the assignment visible to other threads.
	 */
	private static volatile HubDataValidator active;

	private final Set<String> watched = new HashSet<String>();
	private ModelValidationEngine engine;

	@Override
	public void initialize(final ModelValidationEngine engine, final MClient client) {
		this.engine = engine;
		active = this;
		final Set<String> tables = new LinkedHashSet<String>();
		// Each row holds a JSON array of table names. The names are normalized with
		// HubDataSchema.identifier and gathered in insertion order without duplicates.
		try (PreparedStatement statement = DB.prepareStatement(
				"SELECT ObservedTables FROM adempiere.AJ_DataDefinition", null);
				ResultSet resultSet = statement.executeQuery()) {
			while (resultSet.next()) {
				final JSONArray array = new JSONArray(resultSet.getString(1));
				for (int i = 0; i < array.length(); i++) {
					tables.add(HubDataSchema.identifier(array.getString(i)));
				}
			}
		} catch (final SQLException e) {
			throw new IllegalStateException("No se pudieron registrar los eventos configurados.", e);
		}
		register(tables);
	}

	public static void watch(final Set<String> tables) {
		HubDataValidator listener = active;
		// ModelValidationEngine.get() is called only to let the engine start up; active is then
		// read again, and if it is still null, watch fails.
		if (listener == null) {
			ModelValidationEngine.get();
			listener = active;
		}
		if (listener == null) {
			throw new IllegalStateException(
					"El validador configurable no está instalado. Carga las fuentes y arranca Eureka desde Eclipse.");
		}
		listener.register(tables);
	}

	/**
	 * Synchronized because initialize and watch can both add tables. add returns false for a table
	 * already present, so the engine registration is skipped.
	 */
	private synchronized void register(final Set<String> tables) {
		for (String table : tables) {
			if (watched.add(table)) {
				engine.addModelChange(HubDataSchema.identifier(table), this);
			}
		}
	}

	@Override
	public String modelChange(final PO po, final int type) {
		// Only these four event types are forwarded; returning null means no change is ever
		// vetoed.
		if (ModelValidator.TYPE_BEFORE_CHANGE == type || ModelValidator.TYPE_AFTER_NEW == type
				|| ModelValidator.TYPE_AFTER_CHANGE == type || ModelValidator.TYPE_BEFORE_DELETE == type) {
			HubDataEvents.changed(po, type);
		}
		return null;
	}

	@Override
	public int getAD_Client_ID() {
		return 0;
	}

	@Override
	public String login(final int orgId, final int roleId, final int userId) {
		return null;
	}

	@Override
	public String docValidate(final PO po, final int timing) {
		return null;
	}
}
