/*
 * Extends the due date of a completed, unpaid sales invoice either by a number of extra days or to
 * a given final date. prepare reads the two parameters, doIt reads the invoice's current due date
 * and payment schedule through InvoiceExtensionService.preview and hands them with the parameters
 * to extend, and isPreconditionApplicable limits the process to suitable AR invoice records.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.adempiere.ad.process.ISvrProcessPrecondition;
import org.telnolia.invoice.InvoiceExtensionService;
import org.compiere.model.GridTab;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.process.DocAction;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.Env;

/**
 *	Proceso de prórroga del vencimiento de una factura de venta.
 */
public class InvoiceExtension extends SvrProcess implements ISvrProcessPrecondition {

	private Integer days;
	private Timestamp dueDate;

	@Override
	protected void prepare() {
		for (ProcessInfoParameter parameter : getParameter()) {
			if (parameter.getParameter() == null) {
				continue;
			}
			if ("AdditionalDays".equals(parameter.getParameterName())) {
				// intValueExact throws if the value has a fraction or does not fit in an int; a
				// parameter left empty keeps days null.
				days = ((BigDecimal) parameter.getParameter()).intValueExact();
			} else if ("FinalDueDate".equals(parameter.getParameterName())) {
				dueDate = (Timestamp) parameter.getParameter();
			} else {
				// Any other parameter name with a non-null value stops the process, while unknown
				// empty parameters are skipped above.
				throw new IllegalArgumentException("Parámetro de prórroga desconocido: "
						+ parameter.getParameterName());
			}
		}
	}

	@Override
	protected String doIt() throws Exception {
		if (getTable_ID() != MInvoice.Table_ID) {
			throw new SecurityException("El proceso debe iniciarse desde una factura de venta.");
		}
		// The current due date and schedule ID from preview are passed to extend with days and
		// dueDate, either of which may be null.
		InvoiceExtensionService.Result current =
				InvoiceExtensionService.preview(getCtx(), getRecord_ID(), get_TrxName());
		InvoiceExtensionService.Result saved = InvoiceExtensionService.extend(getCtx(), getRecord_ID(),
				days, dueDate, current.currentDue, current.scheduleId, get_TrxName());
		return "Factura " + saved.documentNo + ": vencimiento prorrogado al "
				+ saved.newDue.toLocalDateTime().toLocalDate();
	}

	@Override
	public boolean isPreconditionApplicable(GridTab tab) {
		if (tab == null || tab.getAD_Table_ID() != MInvoice.Table_ID) {
			return false;
		}
		Object active = tab.getValue("IsActive");
		Object paid = tab.getValue("IsPaid");
		// Flags may arrive as Boolean or as "Y"/"N" strings, so both forms are checked.
		if (Boolean.FALSE.equals(active) || "N".equals(active)
				|| Boolean.TRUE.equals(paid) || "Y".equals(paid)) {
			return false;
		}
		Object sales = tab.getValue("IsSOTrx");
		Object status = tab.getValue("DocStatus");
		Object type = tab.getValue("C_DocType_ID");
		if (!(Boolean.TRUE.equals(sales) || "Y".equals(sales))
				|| !(DocAction.STATUS_Completed.equals(status) || DocAction.STATUS_Closed.equals(status))
				|| !(type instanceof Number)) {
			return false;
		}
		// Only records whose document type has base type AR invoice qualify; a missing type, or
		// one that is not a number, fails earlier.
		MDocType docType = MDocType.get(Env.getCtx(), ((Number) type).intValue());
		return docType != null && MDocType.DOCBASETYPE_ARInvoice.equals(docType.getDocBaseType());
	}
}
