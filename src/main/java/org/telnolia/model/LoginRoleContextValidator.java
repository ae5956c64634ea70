/*
 * At login, checks that the global context still carries the client, role and user being logged
 * in, then copies the active role's Description and AJ_RoleLogic into the context as
 * #AD_Role_Description and #AJ_RoleLogic. It reacts to no model or document events.
 */
package org.telnolia.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class LoginRoleContextValidator implements ModelValidator {

	private int clientId = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		clientId = client == null ? -1 : client.getAD_Client_ID();
	}

	@Override
	public int getAD_Client_ID() {
		return clientId;
	}

	@Override
	public String login(int orgId, int roleId, int userId) {
		Properties ctx = Env.getCtx();
		// A missing key or a role or user different from the arguments aborts the login with a
		// message.
		if (ctx == null
				|| !ctx.containsKey("#AD_Client_ID")
				|| !ctx.containsKey("#AD_Role_ID")
				|| !ctx.containsKey("#AD_User_ID")
				|| Env.getAD_Role_ID(ctx) != roleId
				|| Env.getAD_User_ID(ctx) != userId) {
			return "El contexto de ingreso cambió antes de cargar la información del rol.";
		}

		// A null AJ_RoleLogic is stored as S/L.
		String sql = "SELECT Description,COALESCE(AJ_RoleLogic,'S/L') FROM adempiere.AD_Role "
				+ "WHERE AD_Role_ID=? AND AD_Client_ID=? AND IsActive='Y'";
		// The query runs outside any named transaction, and try-with-resources closes statement
		// and result set.
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setInt(1, roleId);
			statement.setInt(2, Env.getAD_Client_ID(ctx));
			try (ResultSet result = statement.executeQuery()) {
				if (result.next()) {
					Env.setContext(ctx, "#AD_Role_Description", result.getString(1));
					Env.setContext(ctx, "#AJ_RoleLogic", result.getString(2));
				} else {
					return "El rol de ingreso ya no está activo en la compañía seleccionada.";
				}
			}
		} catch (SQLException failure) {
			// SQL failures are thrown instead of returned as a message.
			throw new AdempiereException(
					"No fue posible cargar la información del rol de ingreso.", failure);
		}
		return null;
	}

	@Override
	public String modelChange(PO record, int timing) {
		return null;
	}

	@Override
	public String docValidate(PO record, int timing) {
		return null;
	}
}
