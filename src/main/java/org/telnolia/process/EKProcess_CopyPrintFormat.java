/*
 * Copies one print format to other clients in a single transaction. Client ids are read first;
 * then, per client, an existing target is looked up with the same match condition and key, and a
 * missing one is created by copyToClient while an existing one is refreshed only when its isekcopy
 * is "Y". Either way the copy's name loses its "client->" prefix and a line is added to the
 * summary. A failed copy throws, and a failed refresh rolls back first; otherwise everything is
 * committed once after the loop.
 */
package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.compiere.print.MPrintFormat;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Util;

/**
 * Copies the record's print format to every other client except 11. An existing target is matched
 * by description, or by name among the formats without one when the source has none.
 */
public class EKProcess_CopyPrintFormat extends SvrProcess {
	private int p_PrintFormat_ID;
	@Override
	protected void prepare() {
		p_PrintFormat_ID = getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception {
		StringBuilder sqlReturnBuilder = new StringBuilder();
		MPrintFormat pf = new MPrintFormat(getCtx(), p_PrintFormat_ID, get_TrxName());
		if (pf.get_ID() <= 0) {
			return "No se encontró el PrintFormat con ID: " + p_PrintFormat_ID;
		}
		List<Integer> client_ids = new ArrayList<>();
		// 1. Obtener los ad_client_id
		String sqlClientIds = "SELECT ad_client_id FROM ad_client WHERE ad_client_id NOT IN (11, ?)";
		try (PreparedStatement pstmt = DB.prepareStatement(sqlClientIds, get_TrxName())) {
			pstmt.setInt(1, pf.getAD_Client_ID());
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				client_ids.add(rs.getInt("ad_client_id"));
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error al obtener ad_client_id", e);
			return "Error al obtener ad_client_id: " + e.getMessage();
		}
		if (client_ids.isEmpty()) {
			return "No se encontraron ad_client_id para copiar.";
		}

		// 2. Recorrer y copiar el PrintFormat a cada client
		int totalCopied = 0;
		// A blank description means matching by name, but only against targets whose description
		// is also blank; otherwise the description alone decides, whatever the name.
		boolean byName = Util.isEmpty(pf.getDescription());
		String match = byName ? "coalesce(description,'')='' and name= ?" : "description= ?";
		Object key = byName ? pf.getName() : pf.getDescription();
		for (Integer Client_ID : client_ids) {
			log.info("Copying from AD_Client_ID=" + Client_ID);
			String sql_isekcopy = "select isekcopy from AD_PrintFormat where " + match + " and ad_client_id= ?";
			Object[] params_isekcopy = { key, Client_ID };	        
	        // Read with the same condition as the id below, so both values describe the same
	        // target row.
	        String isekcopy = DB.getSQLValueString(get_TrxName(), sql_isekcopy, params_isekcopy);

	        String sql_to_AD_PrintFormat_ID = "select AD_PrintFormat_ID from AD_PrintFormat where " + match + " and ad_client_id= ?";
			Object[] params_to_AD_PrintFormat_ID = { key, Client_ID };	        
	        int to_AD_PrintFormat_ID = DB.getSQLValue(get_TrxName(), sql_to_AD_PrintFormat_ID, params_to_AD_PrintFormat_ID);
			// No matching target, so a new copy is created and saved under the stripped name.
			if (to_AD_PrintFormat_ID <= 0) {
				log.info("Copying PrintFormat '" + pf.getDescription() + "' to AD_Client_ID=" + Client_ID);
				try {
					MPrintFormat to_pf = MPrintFormat.copyToClient(getCtx(), p_PrintFormat_ID, Client_ID);
					to_pf.setName(stripClientArrowPrefix(to_pf.getName()));
					to_pf.saveEx();
					sqlReturnBuilder.append("Copiado: ").append(to_pf.getName()).append(" #").append(to_pf.getItemCount())
							.append("\n");
					totalCopied++;
				} catch (Exception e) {
					log.log(Level.SEVERE, "Error al copiar AD_PrintFormat", e);
					throw new Exception("Error al copiar AD_PrintFormat: " + e.getMessage(), e);
				}
			}
			
			// An existing target without isekcopy "Y" is left untouched and not counted.
			if (to_AD_PrintFormat_ID > 0 && "Y".equals(isekcopy)) {
				log.info("Updating PrintFormat '" + pf.getDescription() + "' for AD_Client_ID=" + Client_ID);
				try {
					// Item translations are deleted before the items because the subquery finds
					// them through the items still present.
					DB.executeUpdate(
							"DELETE FROM AD_PrintFormatItem_Trl WHERE AD_PrintFormatItem_ID in(select AD_PrintFormatItem_ID from AD_PrintFormatItem where AD_PrintFormat_ID=?)",
							to_AD_PrintFormat_ID, false, get_TrxName());
					DB.executeUpdate("DELETE FROM AD_PrintFormatItem WHERE AD_PrintFormat_ID= ?",
							to_AD_PrintFormat_ID, false, get_TrxName());
					// Copies the source onto the existing target id, whose old items were just
					// removed.
					MPrintFormat to_pf = MPrintFormat.copy(getCtx(), p_PrintFormat_ID, to_AD_PrintFormat_ID);
					to_pf.setName(stripClientArrowPrefix(to_pf.getName()));
					to_pf.saveEx();
					sqlReturnBuilder.append("actualizado: ").append(to_pf.getName()).append(" #")
							.append(to_pf.getItemCount()).append("\n");
					totalCopied++;
				} catch (Exception e) {
					log.log(Level.SEVERE, "Error al actualizado AD_PrintFormat", e);
					DB.rollback(true, get_TrxName());
					throw new Exception("Error al copiar AD_PrintFormat: " + e.getMessage(), e);
				}
			}
		}
		// A single commit covers all clients; an earlier exception leaves nothing committed here.
		DB.commit(true, get_TrxName());
		sqlReturnBuilder.append("Total de AD_PrintFormat copiados/actualizados: ").append(totalCopied).append("\n");
		return sqlReturnBuilder.toString();
	}
	
	/**
	 * The pattern needs at least one non-'>' character before "->", so a name starting with "->"
	 * or lacking it is returned as is, and "a-b->X" becomes "X".
	 */
	private static String stripClientArrowPrefix(String name) {
	    // Ejemplo: "Cliente->Cuadratura Inventario" -> "Cuadratura Inventario"
	    // Soporta espacios tras "->"
	    return name.replaceFirst("^[^>]+->\\s*", "");
	}
}
