/*
 * Before a new invoice line is first saved, appends the design code and name from its linked order
 * line to the line's description. The lookup goes from invoice line to order line, order, the
 * order's target document type and then the AJC_Designs record. It returns without change when a
 * link is missing, the target type is not a sales order, the order line has no product, or the
 * design lacks a name or code. A linked record belonging to another client throws an exception
 * rather than returning an error message.
 */
package org.telnolia.model;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MTable;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;

public class EKModelAddDesignToInvoiceLine implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(EKModelAddDesignToInvoiceLine.class);
	/**
	 * Stays -1 when the engine registers this validator globally without a client.
	 */
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}

		engine.addModelChange("C_InvoiceLine", this);
	}

	public String modelChange(PO po, int type) throws Exception {

		// Only TYPE_BEFORE_NEW is handled, so later edits to the line never append the design text
		// a second time.
		if (!(po instanceof MInvoiceLine) || type != TYPE_BEFORE_NEW)
			return null;
		MInvoiceLine iLine = (MInvoiceLine) po;

		int C_OrderLine_ID = iLine.getC_OrderLine_ID();
		if (C_OrderLine_ID <= 0)
			return null;

		MOrderLine oLine = new MOrderLine(iLine.getCtx(), C_OrderLine_ID, iLine.get_TrxName());

		if (oLine.getAD_Client_ID() != iLine.getAD_Client_ID())
			throw new AdempiereException("La línea de pedido asociada pertenece a otra compañía.");

		int designID = oLine.get_ValueAsInt("AJC_Designs_ID");
		if (designID <= 0)
			return null;

		MOrder order = oLine.getParent();

		// Checks the parent order's existence and client before its document type is read.
		if (order == null || order.get_ID() <= 0 || order.getAD_Client_ID() != iLine.getAD_Client_ID())
			throw new AdempiereException("El pedido asociado no existe o pertenece a otra compañía.");

		// Uses the target document type, not the current one, to decide whether the order is a
		// sales order.
		MDocType docType = new MDocType(iLine.getCtx(), order.getC_DocTypeTarget_ID(), iLine.get_TrxName());

		if (!MDocType.DOCBASETYPE_SalesOrder.equals(docType.getDocBaseType()))
			return null;

		int M_Product_ID = oLine.getM_Product_ID();
		if (M_Product_ID <= 0)
			return null;

		// A design row that cannot be loaded leaves the description untouched.
		PO design = MTable.get(iLine.getCtx(), "AJC_Designs").getPO(designID, iLine.get_TrxName());

		if (design == null)
			return null;

		if (design.getAD_Client_ID() != iLine.getAD_Client_ID())
			throw new AdempiereException("El diseño asociado pertenece a otra compañía.");

		String designName = (String) design.get_Value("Name");
		String designCode = (String) design.get_Value("Value");

		if (designName == null || designName.trim().isEmpty())
			return null;
		if (designCode == null || designCode.trim().isEmpty())
			return null;

		// Example: description "Caja", code "D01", name "Azul" gives "Caja Diseño: [ D01 Azul]";
		// with no description the leading space is removed by trim.
		String originalDesc = iLine.getDescription() != null ? iLine.getDescription() : "";

		String newDesc = originalDesc + " Diseño: [ " + designCode + " " + designName + "]";

		iLine.setDescription(newDesc.trim());

		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		return null;
	}

	/**
	 * Returns -1 for a global registration, as set in initialize.
	 */
	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}

}
