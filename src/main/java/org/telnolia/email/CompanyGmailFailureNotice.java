package org.telnolia.email;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Tells a company's administrators that a scheduled e-mail could not go out through the company's
 * Gmail connection. The notice goes out as GMAIL_CONNECTION_ALERT, which always uses the support
 * connection, so it never depends on the connection that failed.
 */
final class CompanyGmailFailureNotice {

	/** Whether the current thread runs a native scheduler entry (#AD_Scheduler_ID in its context). */
	static boolean isScheduledRun() {
		return Env.getContextAsInt(Env.getCtx(), "#AD_Scheduler_ID") > 0;
	}

	/** Mails the active users of the company whose role there is an administrator role (Type 0 or 1). */
	void notifyFailure(EurekaMailRequest failed) {
		EurekaMailRequest notice = new EurekaMailRequest();
		notice.adClientId = failed.adClientId;
		notice.adOrgId = 0;
		notice.origin = "GMAIL_CONNECTION_ALERT";
		notice.scheduled = true;
		String sql = "SELECT DISTINCT u.EMail FROM AD_User u "
			+ "JOIN AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID AND ur.IsActive='Y' "
			+ "JOIN AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y' "
			+ "WHERE ur.AD_Client_ID=? AND r.AD_Client_ID=? AND r.Type IN ('0','1') AND u.IsActive='Y' "
			+ "AND u.AD_Client_ID=? AND NULLIF(BTRIM(u.EMail),'') IS NOT NULL";
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			ps.setInt(1, failed.adClientId);
			ps.setInt(2, failed.adClientId);
			ps.setInt(3, failed.adClientId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					notice.to.add(rs.getString(1));
			}
		} catch (SQLException exception) {
			throw new IllegalStateException("No fue posible consultar los administradores de la compañía", exception);
		}
		if (notice.to.isEmpty())
			throw new IllegalStateException("La compañía " + failed.adClientId + " no tiene administradores con correo");
		notice.subject = "No fue posible enviar correo con el Gmail de la compañía";
		notice.htmlBody = "<p>Un envío programado no pudo salir por la conexión Gmail de la compañía.</p><p>Asunto: "
			+ escape(failed.subject) + "<br>Origen: " + escape(failed.origin)
			+ "</p><p>Vuelve a conectar Gmail desde Conexión con correo.</p>";
		EurekaMailResult result = new EurekaMailService().send(notice);
		if (!result.isSent())
			throw new IllegalStateException(result.detail);
	}

	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
