package org.compiere.model;

import org.adempiere.exceptions.AdempiereException;
import org.json.JSONObject;

/** Términos contractuales de una compañía (AJ_ClientCustomization.ContractualTerms), en JSON. */
public final class ContractualTerms {

	private ContractualTerms() {
	}

	/** Lee los términos; deben ser un objeto JSON. */
	public static JSONObject parse(String json) {
		try {
			return new JSONObject(json);
		} catch (RuntimeException invalid) {
			throw new AdempiereException("Los términos contractuales deben ser un objeto JSON válido.", invalid);
		}
	}
}
