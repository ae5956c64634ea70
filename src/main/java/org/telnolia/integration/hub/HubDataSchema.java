package org.telnolia.integration.hub;

import org.compiere.util.DB;

/** Table names that data definitions may observe. */
final class HubDataSchema {

	private HubDataSchema() {
	}

	/**
	 * The dictionary's spelling of an active table named like the value (case-insensitive); a name
	 * that is not a plain identifier or not an active table is refused.
	 */
	static String identifier(final String name) {
		if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]{0,59}"))
			throw new IllegalArgumentException("Nombre de tabla inválido en la definición de datos.");
		final String table = DB.getSQLValueStringEx(null,
				"SELECT TableName FROM adempiere.AD_Table WHERE lower(TableName)=lower(?) AND IsActive='Y'", name);
		if (table == null)
			throw new IllegalArgumentException("La tabla " + name + " no existe en el diccionario.");
		return table;
	}
}
