package org.telnolia.integration.hub;

import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Data definitions (AJ_DataDefinition): the data views that webhook destinations deliver. */
final class HubDataDefinitions {

	private HubDataDefinitions() {
	}

	/** The name of an active definition of the client that the role may read; refused otherwise. */
	static String get(final Properties ctx, final int id) {
		final String name = DB.getSQLValueStringEx(null, "SELECT Name FROM adempiere.AJ_DataDefinition "
				+ "WHERE AJ_DataDefinition_ID=? AND AD_Client_ID=? AND IsActive='Y'", id, Env.getAD_Client_ID(ctx));
		if (name == null)
			throw new IllegalArgumentException("La definición de datos no existe o está inactiva.");
		AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("AJ_DataDefinition"), id);
		return name;
	}

	/** Locks the client's active definition until trx ends, so it cannot change while a destination is saved. */
	static void lockAvailable(final int clientId, final int definitionId, final String trx) {
		if (DB.getSQLValueEx(trx, "SELECT AJ_DataDefinition_ID FROM adempiere.AJ_DataDefinition "
				+ "WHERE AJ_DataDefinition_ID=? AND AD_Client_ID=? AND IsActive='Y' FOR UPDATE", definitionId, clientId) != definitionId)
			throw new IllegalArgumentException("Selecciona una definición de datos activa.");
	}
}
