/*
 * Checks payment selections and their lines before they are saved, so that every line fits the
 * sales or purchase kind of its selection. The validator listens to both tables and acts only on
 * before-new and before-change events. A selection whose document type changes is checked against
 * its existing lines. A line is checked against its own selection's kind, and so is any invoice
 * installment it names.
 */
package org.telnolia.payment;

import org.compiere.model.MClient;
import org.compiere.model.MPaySelection;
import org.compiere.model.MPaySelectionLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.DB;

/** Valida que las líneas de la nómina correspondan a su tipo de documento. */
public final class PaySelectionTypeValidator implements ModelValidator {
	private int clientId = -1;

	@Override public void initialize(ModelValidationEngine engine, MClient client) {
		clientId = client == null ? -1 : client.getAD_Client_ID();
		engine.addModelChange(MPaySelection.Table_Name, this);
		engine.addModelChange(MPaySelectionLine.Table_Name, this);
	}

	@Override public String modelChange(PO po, int timing) {
		if (timing != TYPE_BEFORE_NEW && timing != TYPE_BEFORE_CHANGE) return null;
		if (po instanceof MPaySelection) {
			// Runs only on an existing record whose document type changed. The same sales flag, Y
			// or N, fills both the IsSOTrx comparison and the Y test for cash lines. So under a
			// sales type, any active cash line counts as incompatible.
			if (timing == TYPE_BEFORE_CHANGE && po.is_ValueChanged("C_DocType_ID")) {
				var selection = (MPaySelection) po;
				var wantsSales = PaySelectionInvoiceService.isSales(selection);
				var incompatible = DB.getSQLValueEx(selection.get_TrxName(),
					"SELECT COUNT(*) FROM adempiere.C_PaySelectionLine l "
					+ "LEFT JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=l.C_Invoice_ID "
					+ "WHERE l.C_PaySelection_ID=? AND l.IsActive='Y' AND ("
					+ "(i.C_Invoice_ID IS NOT NULL AND i.IsSOTrx<>?) OR (?='Y' AND l.C_Cash_ID IS NOT NULL))",
					selection.get_ID(), wantsSales ? "Y" : "N", wantsSales ? "Y" : "N");
				if (incompatible > 0) return "El tipo de documento es incompatible con las líneas existentes de la nómina.";
			}
			return null;
		}
		// Because && binds tighter than ||, a line passes unchecked only when it is inactive or
		// has neither an invoice nor a cash link.
		if (!(po instanceof MPaySelectionLine line) || !line.isActive()
			|| line.getC_Invoice_ID() <= 0 && line.get_ValueAsInt("C_Cash_ID") <= 0) return null;
		var ctx = po.getCtx();
		// The selection is reloaded in the line's transaction, so its document type decides
		// whether this line counts as sales or purchase.
		var selection = new MPaySelection(ctx, line.getC_PaySelection_ID(), po.get_TrxName());
		if (PaySelectionInvoiceService.isSales(selection)
			&& line.get_ValueAsInt("C_Cash_ID") > 0)
			return "Una nómina de ingresos no puede contener líneas de caja.";
		// A named installment must match exactly one row for this invoice and client. A count of 0
		// means it belongs elsewhere.
		var scheduleId = line.get_ValueAsInt("C_InvoicePaySchedule_ID");
		if (scheduleId > 0 && DB.getSQLValueEx(po.get_TrxName(),
			"SELECT COUNT(*) FROM adempiere.C_InvoicePaySchedule WHERE C_InvoicePaySchedule_ID=? AND C_Invoice_ID=? AND AD_Client_ID=?",
			scheduleId, line.getC_Invoice_ID(), line.getAD_Client_ID()) != 1)
			return "La cuota seleccionada no pertenece a la factura de la línea.";
		// Lines that carry only a cash link have no invoice to compare and are accepted here.
		if (line.getC_Invoice_ID() <= 0) return null;
		var expected = PaySelectionInvoiceService.isSales(selection) ? "Y" : "N";
		// The invoice must belong to the selection's client and have IsSOTrx equal to the expected
		// flag. For example, a purchase selection expects N, so a sales invoice counts 0 and is
		// rejected.
		var compatible = DB.getSQLValueEx(po.get_TrxName(),
			"SELECT COUNT(*) FROM adempiere.C_Invoice WHERE C_Invoice_ID=? AND AD_Client_ID=? AND IsSOTrx=?",
			line.getC_Invoice_ID(), selection.getAD_Client_ID(), expected);
		return compatible == 1 ? null
			: "La factura no corresponde al tipo de documento de la nómina.";
	}

	@Override public String docValidate(PO po, int timing) { return null; }
	@Override public int getAD_Client_ID() { return clientId; }
	@Override public String login(int org, int role, int user) { return null; }
}
