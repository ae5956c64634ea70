package org.telnolia.model;

import java.sql.Timestamp;

import org.compiere.model.CustomerShipmentDateService;
import org.compiere.model.MClient;
import org.compiere.model.MSysConfig;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;

/**
 *
 * Description: Bloquea el cambio manual de MovementDate una vez que el documento está en
 * estado final (CO, CL, VO). Configurable mediante AD_SysConfig: MOVEMENTDATE_CHANGE_COMPLETED.
 *
 * Documentos soportados:
 * - M_Production (Producción)
 * - M_InOut (Entrega Cliente - solo MMS)
 * - M_Inventory (Consumo - solo con "consumo" en el nombre, nombre de impresión o descripción)
 *
 * Estados bloqueados: CO (Completed), CL (Closed), VO (Voided)
 * Estados permitidos: DR (Drafted), IP (In Progress), otros
 *
 */

public class BlockMovementDateChangeValidator implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(BlockMovementDateChangeValidator.class);
	private int m_AD_Client_ID = -1;
	/**
	 * Read per client and organization; any value other than "Y" (case-insensitive) leaves the
	 * block off.
	 */
	private static final String SYSCONFIG_BLOCK_DATE_CHANGE = "MOVEMENTDATE_CHANGE_COMPLETED";

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}
		// Registrar TODAS las tablas que pueden tener MovementDate
		engine.addModelChange("M_Production", this);
		engine.addModelChange("M_InOut", this);
		engine.addModelChange("M_Inventory", this);
	}

	/**
	 * A non-null return rejects the save with that message; null lets it through. TYPE_CHANGE
	 * fires before the update is written, so a rejected date never reaches the database. Cheap
	 * checks run first, so the doc-type queries in appliesForDocument run only for final documents
	 * whose MovementDate really changed. The authorized-change bypass wins over every other check.
	 */
	@Override
	public String modelChange(PO po, int type) throws Exception {
		// Solo validar en TYPE_CHANGE (cuando se modifica el registro)
		if (type != ModelValidator.TYPE_CHANGE) {
			return null;
		}

		// Bypass: si un proceso autorizado marcó el registro, permitir el cambio
		// aunque el documento esté completado.
		if (CustomerShipmentDateService.isAuthorizedDateChange(po)) {
			return null;
		}

		// Verificar si esta validación está habilitada
		if (!isValidationEnabled(po)) {
			return null; // Validación deshabilitada
		}

		// Verificar si MovementDate cambió
		if (!po.is_ValueChanged("MovementDate")) {
			return null; // No es cambio de MovementDate, todo OK
		}

		// Verificar que el documento esté en estado final
		String docStatus = po.get_ValueAsString("DocStatus");
		if (!isFinalDocument(docStatus)) {
			return null; // Documento DR, IP, u otro estado editable
		}

		// Verificar que aplique para este tipo de documento
		if (!appliesForDocument(po)) {
			return null; // No aplica para este documento
		}

		// Obtener valores para mostrar en el mensaje de error
		Timestamp oldDate = (Timestamp) po.get_ValueOld("MovementDate");
		Timestamp newDate = (Timestamp) po.get_Value("MovementDate");
		String documentNo = po.get_ValueAsString("DocumentNo");
		String documentName = getDocumentName(po.get_TableName());

		// BLOQUEAR: Cambio de MovementDate en documento completado
		return "No se puede cambiar la Fecha de Movimiento del documento "
				+ documentName + " porque ya está finalizado. Documento: "
				+ documentNo + ". Fecha original: " + oldDate
				+ ". Nueva fecha: " + newDate + ".";
	}

	/**
	 * Verifica si la validación está habilitada mediante AD_SysConfig
	 * @param po Objeto que se está modificando
	 * @return true si la validación está habilitada
	 */
	private boolean isValidationEnabled(PO po) {
		// The default "N" makes the block opt-in: without a sysconfig entry, no change is ever
		// blocked.
		String value = MSysConfig.getValue(SYSCONFIG_BLOCK_DATE_CHANGE, "N",
				po.getAD_Client_ID(), po.getAD_Org_ID());
		return "Y".equalsIgnoreCase(value);
	}

	/**
	 * Verifica si el documento está en estado final
	 * @param docStatus Estado del documento
	 * @return true si está en estado final (CO, CL, VO)
	 */
	private boolean isFinalDocument(String docStatus) {
		// A null status counts as editable, so records without a DocStatus are never blocked.
		if (docStatus == null) {
			return false;
		}
		return ("CO".equals(docStatus) || // Completed
				"CL".equals(docStatus) || // Closed
				"VO".equals(docStatus));  // Voided
	}

	/**
	 * Obtiene el nombre legible del documento según la tabla
	 * @param tableName Nombre de la tabla
	 * @return Nombre legible del documento
	 */
	private String getDocumentName(String tableName) {
		if ("M_Production".equals(tableName)) {
			return "Producción";
		} else if ("M_InOut".equals(tableName)) {
			return "Entrega Cliente";
		} else if ("M_Inventory".equals(tableName)) {
			return "Consumo";
		}
		// Tables not listed show their raw table name in the message.
		return tableName; // Fallback
	}

	/**
	 * Verifica si esta validación aplica para el documento actual
	 * @param po Objeto que se está modificando
	 * @return true si aplica la validación
	 */
	private boolean appliesForDocument(PO po) {
		String tableName = po.get_TableName();

		// M_Production: Siempre aplica
		if ("M_Production".equals(tableName)) {
			return true;
		}

		// M_InOut: Solo si es Customer Shipment (MMS)
		if ("M_InOut".equals(tableName)) {
			return isCustomerShipment(po);
		}

		// M_Inventory: Solo si el tipo de documento menciona "consumo"
		if ("M_Inventory".equals(tableName)) {
			return isConsumptionInventory(po);
		}

		// Por defecto, no aplica
		return false;
	}

	/**
	 * Verifica si el M_InOut es una Entrega Cliente (DocBaseType = MMS)
	 * @param po Objeto M_InOut
	 * @return true si es Customer Shipment
	 */
	private boolean isCustomerShipment(PO po) {
		int C_DocType_ID = po.get_ValueAsInt("C_DocType_ID");

		// A missing doc type skips the query and means the rule does not apply.
		if (C_DocType_ID <= 0) {
			return false;
		}

		// Verificar DocBaseType = 'MMS' (Customer Shipment)
		// SIN filtrar por AD_Client_ID
		String sql = "SELECT COUNT(*) FROM C_DocType "
				+ "WHERE C_DocType_ID = ? "
				+ "AND IsActive = 'Y' "
				+ "AND DocBaseType = 'MMS'";

		// Runs in the record's own transaction. Inactive doc types never match.
		int count = DB.getSQLValue(po.get_TrxName(), sql, C_DocType_ID);
		return count > 0;
	}

	/**
	 * Verifica si el M_Inventory es de tipo Consumo
	 * @param po Objeto M_Inventory
	 * @return true si es tipo Consumo
	 */
	private boolean isConsumptionInventory(PO po) {
		int C_DocType_ID = po.get_ValueAsInt("C_DocType_ID");

		if (C_DocType_ID <= 0) {
			return false;
		}

		// Verificar que el nombre, nombre de impresión o descripción del tipo de documento
		// contenga "consumo" (case-insensitive)
		// SIN filtrar por AD_Client_ID
		String sql = "SELECT COUNT(*) FROM C_DocType "
				+ "WHERE C_DocType_ID = ? "
				+ "AND IsActive = 'Y' "
				+ "AND ("
				+ "    LOWER(COALESCE(Name, '')) LIKE '%consumo%'"
				+ "    OR LOWER(COALESCE(PrintName, '')) LIKE '%consumo%'"
				+ "    OR LOWER(COALESCE(Description, '')) LIKE '%consumo%'"
				+ " )";

		// COALESCE stops a null Name, PrintName or Description from making the whole OR unknown,
		// so any single column can produce the match.
		int count = DB.getSQLValue(po.get_TrxName(), sql, C_DocType_ID);
		return count > 0;
	}

	@Override
	public String docValidate(PO po, int timing) {
		return null;
	}

	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}
}
