package org.telnolia.invoice;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Objects;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoicePaySchedule;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;

/**
 * Extension (prórroga) of the due date of a completed, unpaid sales invoice. The due date is the
 * latest due date of the invoice's valid payment schedule, or without one the due date of its
 * payment term; an extension moves that schedule, or gives the invoice a schedule of one
 * installment for its whole amount.
 */
public final class InvoiceExtensionService {

	private InvoiceExtensionService() {
	}

	/** A due date of an invoice: the current one and, after an extension, the new one. */
	public static final class Result {
		public final Timestamp currentDue;
		public final Timestamp newDue;
		/** The schedule that holds the due date; 0 when it comes from the payment term. */
		public final int scheduleId;
		public final String documentNo;

		private Result(Timestamp currentDue, Timestamp newDue, int scheduleId, String documentNo) {
			this.currentDue = currentDue;
			this.newDue = newDue;
			this.scheduleId = scheduleId;
			this.documentNo = documentNo;
		}
	}

	/** The current due date of an invoice that may be extended. */
	public static Result preview(Properties ctx, int invoiceId, String trxName) {
		MInvoice invoice = extendable(ctx, invoiceId, trxName);
		return current(invoice, trxName);
	}

	/**
	 * Moves the due date by the days, or to the final due date (exactly one of them), once the
	 * invoice is locked and its due date is still the one the caller saw.
	 */
	public static Result extend(Properties ctx, int invoiceId, Integer days, Timestamp finalDue,
			Timestamp expectedCurrentDue, int expectedScheduleId, String trxName) {
		if ((days == null) == (finalDue == null))
			throw new AdempiereException("Ingrese los días adicionales o la fecha final de vencimiento, uno de los dos.");
		if (days != null && days <= 0)
			throw new AdempiereException("Los días adicionales deben ser mayores que cero.");
		DB.getSQLValueEx(trxName, "SELECT C_Invoice_ID FROM adempiere.C_Invoice WHERE C_Invoice_ID=? FOR UPDATE", invoiceId);
		MInvoice invoice = extendable(ctx, invoiceId, trxName);
		Result current = current(invoice, trxName);
		if (current.scheduleId != expectedScheduleId || !Objects.equals(current.currentDue, expectedCurrentDue))
			throw new AdempiereException("El vencimiento de la factura " + invoice.getDocumentNo()
					+ " cambió mientras se preparaba la prórroga. Vuelva a intentarlo.");
		Timestamp newDue = days != null ? TimeUtil.addDays(current.currentDue, days) : TimeUtil.getDay(finalDue);
		if (!newDue.after(current.currentDue))
			throw new AdempiereException("La nueva fecha de vencimiento debe ser posterior al vencimiento actual ("
					+ current.currentDue.toLocalDateTime().toLocalDate() + ").");
		MInvoicePaySchedule schedule = new MInvoicePaySchedule(ctx, current.scheduleId, trxName);
		if (current.scheduleId == 0) {
			schedule.setAD_Org_ID(invoice.getAD_Org_ID());
			schedule.setC_Invoice_ID(invoice.getC_Invoice_ID());
			schedule.setDueAmt(invoice.getGrandTotal());
			schedule.setDiscountAmt(BigDecimal.ZERO);
			schedule.setDiscountDate(newDue);
			schedule.setIsValid(true);
		}
		schedule.setDueDate(newDue);
		schedule.saveEx();
		if (current.scheduleId == 0)
			DB.executeUpdateEx("UPDATE adempiere.C_Invoice SET IsPayScheduleValid='Y' WHERE C_Invoice_ID=?",
					new Object[] { invoice.getC_Invoice_ID() }, trxName);
		return new Result(current.currentDue, newDue, schedule.getC_InvoicePaySchedule_ID(), invoice.getDocumentNo());
	}

	/** An active, completed or closed, unpaid AR invoice of the session's client that the role may change. */
	private static MInvoice extendable(Properties ctx, int invoiceId, String trxName) {
		MInvoice invoice = new MInvoice(ctx, invoiceId, trxName);
		if (invoice.get_ID() <= 0 || invoice.getAD_Client_ID() != Env.getAD_Client_ID(ctx))
			throw new AdempiereException("La factura no existe en la compañía actual.");
		MRole role = MRole.getDefault(ctx, false);
		if (!role.isTableAccess(MInvoice.Table_ID, false) || !role.isRecordAccess(MInvoice.Table_ID, invoiceId, false)
				|| !role.isOrgAccess(invoice.getAD_Org_ID(), true))
			throw new AdempiereException("Su rol no puede modificar la factura " + invoice.getDocumentNo() + ".");
		MDocType type = MDocType.get(ctx, invoice.getC_DocType_ID());
		if (!invoice.isActive() || !invoice.isSOTrx() || invoice.isPaid()
				|| !(MInvoice.DOCSTATUS_Completed.equals(invoice.getDocStatus())
						|| MInvoice.DOCSTATUS_Closed.equals(invoice.getDocStatus()))
				|| type == null || !MDocType.DOCBASETYPE_ARInvoice.equals(type.getDocBaseType()))
			throw new AdempiereException("Solo se prorrogan facturas de venta completas y sin pagar; la factura "
					+ invoice.getDocumentNo() + " no lo es.");
		return invoice;
	}

	private static Result current(MInvoice invoice, String trxName) {
		int scheduleId = DB.getSQLValueEx(trxName, "SELECT C_InvoicePaySchedule_ID FROM adempiere.C_InvoicePaySchedule"
				+ " WHERE C_Invoice_ID=? AND IsActive='Y' AND IsValid='Y' ORDER BY DueDate DESC, C_InvoicePaySchedule_ID DESC"
				+ " LIMIT 1", invoice.getC_Invoice_ID());
		Timestamp due = scheduleId > 0
				? DB.getSQLValueTSEx(trxName, "SELECT DueDate FROM adempiere.C_InvoicePaySchedule WHERE C_InvoicePaySchedule_ID=?",
						scheduleId)
				: DB.getSQLValueTSEx(trxName, "SELECT paymentTermDueDate(?, ?)", invoice.getC_PaymentTerm_ID(),
						invoice.getDateInvoiced());
		return new Result(TimeUtil.getDay(due), null, Math.max(scheduleId, 0), invoice.getDocumentNo());
	}
}
