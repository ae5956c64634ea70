package org.telnolia.payment;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.compiere.model.MCash;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MPaySelection;
import org.compiere.model.MPaySelectionLine;
import org.compiere.model.MRole;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.Env;

/**
 * Direction of a pay selection and its checks before the payment is generated from it: the
 * selection's document type tells a collection of customer invoices (IsSOTrx Y) from a payment to
 * vendors.
 */
public final class PaySelectionInvoiceService {

	private final Properties ctx;
	private final int paySelectionId;
	private final int processId;

	public PaySelectionInvoiceService(Properties ctx, int C_PaySelection_ID, int AD_Process_ID) {
		this.ctx = ctx;
		this.paySelectionId = C_PaySelection_ID;
		this.processId = AD_Process_ID;
	}

	/** True for a sales (collection) selection: its document type is a sales one. */
	public static boolean isSales(MPaySelection selection) {
		return selection.getC_DocType_ID() > 0
				&& MDocType.get(selection.getCtx(), selection.getC_DocType_ID()).isSOTrx();
	}

	/**
	 * Reloads the selection in the transaction and checks that the role may run the process and
	 * that every active line can be paid: an open, completed invoice of the selection's partner for
	 * no more than its open amount, or a cash journal still open.
	 */
	public MPaySelection validateForPayment(String trxName) throws AdempiereUserError {
		MRole role = MRole.getDefault(ctx, false);
		if (processId > 0 && (role == null || role.getProcessAccess(processId) == null))
			throw new AdempiereUserError("Su rol no tiene acceso al proceso de pago de nóminas.");
		MPaySelection selection = new MPaySelection(ctx, paySelectionId, trxName);
		if (selection.get_ID() <= 0 || selection.getAD_Client_ID() != Env.getAD_Client_ID(ctx))
			throw new AdempiereUserError("No se encuentra Selección de pago: " + paySelectionId);
		int partnerId = selection.get_ValueAsInt("C_BPartner_ID");
		if (partnerId <= 0)
			throw new AdempiereUserError("La nómina no tiene socio de negocio.");

		Map<Integer, BigDecimal> paidByInvoice = new HashMap<>();
		int lines = 0;
		for (MPaySelectionLine line : selection.getLines(true)) {
			if (!line.isActive())
				continue;
			lines++;
			if (line.getC_Invoice_ID() > 0) {
				MInvoice invoice = new MInvoice(ctx, line.getC_Invoice_ID(), trxName);
				if (invoice.getAD_Client_ID() != selection.getAD_Client_ID() || invoice.getC_BPartner_ID() != partnerId)
					throw new AdempiereUserError("Línea " + line.getLine() + ": la factura no es del socio de negocio de la nómina.");
				if (!MInvoice.DOCSTATUS_Completed.equals(invoice.getDocStatus()) || invoice.isPaid())
					throw new AdempiereUserError("Línea " + line.getLine() + ": la factura " + invoice.getDocumentNo()
							+ " no está completa o ya está pagada.");
				BigDecimal paid = paidByInvoice.merge(invoice.getC_Invoice_ID(),
						line.getPayAmt().add(line.getDiscountAmt()), BigDecimal::add);
				if (paid.compareTo(invoice.getOpenAmt()) > 0)
					throw new AdempiereUserError("Línea " + line.getLine() + ": el monto supera el saldo abierto de la factura "
							+ invoice.getDocumentNo() + " (" + invoice.getOpenAmt() + ").");
			} else if (line.get_ValueAsInt("C_Cash_ID") > 0) {
				MCash cash = new MCash(ctx, line.get_ValueAsInt("C_Cash_ID"), trxName);
				if (cash.getAD_Client_ID() != selection.getAD_Client_ID()
						|| !(MCash.DOCSTATUS_Drafted.equals(cash.getDocStatus()) || MCash.DOCSTATUS_InProgress.equals(cash.getDocStatus())))
					throw new AdempiereUserError("Línea " + line.getLine() + ": la caja no está abierta en la compañía de la nómina.");
			}
		}
		if (lines == 0)
			throw new AdempiereUserError("La nómina no tiene líneas activas.");
		return selection;
	}
}
