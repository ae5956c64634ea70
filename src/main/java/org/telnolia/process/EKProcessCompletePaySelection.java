/*
 * Turns a pay selection into one completed payment. doIt locks the selection row, checks it again
 * under the lock, and validates it through PaySelectionInvoiceService and the sales/purchase mix
 * check. generatePayment then saves a draft payment, sums the invoice lines of each invoice into
 * one payment allocation, and adds one cash line for each cash-journal line. It then completes the
 * payment, links it to the selection and completes each cash journal it touched. Only after that
 * is the selection itself completed. Any failure throws, and the payment number kept in paymentNo
 * is put into the result message.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.payment.PaySelectionInvoiceService;
import org.compiere.model.MCash;
import org.compiere.model.MCashLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MPaySelection;
import org.compiere.model.MPaySelectionLine;
import org.compiere.model.MPayment;
import org.compiere.model.MPaymentAllocate;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Genera el pago desde la selección de pago
 */
public class EKProcessCompletePaySelection extends SvrProcess {

	/** PaySelection */
	private int p_C_PaySelection_ID = 0;
	/** Numero de documento generado */
	private String paymentNo = null;

	@Override
	protected void prepare() {
		// The record the process runs on gives the default ID, which a C_PaySelection_ID parameter
		// overrides.
		p_C_PaySelection_ID = getRecord_ID();
		ProcessInfoParameter[] parameters = getParameter();
		for (ProcessInfoParameter para : parameters) {
			// Parameters with a null value are ignored, so an empty C_PaySelection_ID leaves the
			// record ID in place.
			if (para.getParameter() == null) {
				// Right now no parameter
			}
			else if ("C_PaySelection_ID".equals(para.getParameterName())) {
				p_C_PaySelection_ID = para.getParameterAsInt();
			}
			else {
				log.warning("Unknown parameter: " + para.getParameterName());
			}
		}
	}

	@Override
	protected String doIt() throws Exception {
		if (p_C_PaySelection_ID == 0)
			throw new AdempiereUserError("NoPaySelectionIDprovided");
		
		/// validaciones selección de pago
		MPaySelection paySelection = new MPaySelection(getCtx(), p_C_PaySelection_ID, get_TrxName());
		if (paySelection.get_ID() <= 0)
			throw new AdempiereUserError("No se encuentra Selección de pago: " + p_C_PaySelection_ID);
		if (paySelection.getC_BankAccount_ID() <= 0)
			throw new AdempiereUserError("Cuenta bancaria no asignada");

		/// bloquear paySelection
		DB.getSQLValueEx(get_TrxName(),
				"SELECT C_PaySelection_ID FROM adempiere.C_PaySelection WHERE C_PaySelection_ID=? AND AD_Client_ID=? FOR UPDATE",
				p_C_PaySelection_ID, getAD_Client_ID());
		// The row lock holds until the transaction ends. A second run on the same selection waits,
		// then reloads the processed flag and C_Payment_ID written by the first run, so the check
		// below rejects it.
		paySelection.load(get_TrxName());

		/// validar que nómina no haya sido procesada antes
		if (paySelection.getAD_Client_ID() != getAD_Client_ID() 
				|| paySelection.isProcessed()
				|| paySelection.get_ValueAsInt("C_Payment_ID") > 0)
			throw new AdempiereUserError("La nómina ya fue procesada o no pertenece a la compañía activa.");

		PaySelectionInvoiceService.isSales(paySelection);
		// From here on the instance returned by the service is used, not the one loaded above.
		paySelection = new PaySelectionInvoiceService(getCtx(), p_C_PaySelection_ID, getProcessInfo().getAD_Process_ID())
				.validateForPayment(get_TrxName());
		if (!validateLinesAreHomogeneous(paySelection))
			throw new AdempiereUserError("La selección contiene facturas de venta y de compra. No está permitido mezclar.");

		if (generatePayment(paySelection)) {
			// The selection is completed only after the payment and every cash journal have
			// completed inside generatePayment.
			if (!paySelection.processIt("CO")) {
				throw new AdempiereUserError("No fue posible completar la nómina: " + paySelection.getProcessMsg());
			}
			paySelection.saveEx();

			return "Se genera pago N°" + paymentNo;
		}

		return "Error al generar pago";
	}

	/**
	 * Genera y completa el pago de la selección de pago, con sus asignaciones a facturas y líneas de caja
	 * 
	 * @param paySelection Selección de pago
	 * @return <tt>true</tt> si se generó con éxito el pago
	 * @throws Exception Si falla el guardado o la completación de los documentos
	 */
	private boolean generatePayment(MPaySelection paySelection) throws Exception {
		// The payment is saved as a draft first so it has an ID that the allocations and cash
		// lines can reference.
		MPayment payment = new MPayment(getCtx(), 0, get_TrxName());
		boolean isSOTrx = isSalesTransaction(paySelection);
		payment.setC_DocType_ID(isSOTrx);
		payment.setAD_Org_ID(paySelection.getAD_Org_ID());
		payment.setC_BPartner_ID(paySelection.get_ValueAsInt("C_BPartner_ID"));
		// PayAmt is the selection total, while the allocations below are built from the individual
		// lines.
		payment.setPayAmt(paySelection.getTotalAmt());
		payment.setC_Currency_ID(paySelection.getC_BankAccount().getC_Currency_ID());
		payment.setC_BankAccount_ID(paySelection.getC_BankAccount_ID());
		payment.setDateTrx(paySelection.getPayDate());
		payment.setDateAcct(paySelection.getDateDoc());
		payment.setTenderType("A");
		payment.setIsReceipt(isSOTrx);
		payment.setDocStatus(MPayment.DOCSTATUS_Drafted); // DR
		payment.set_CustomColumn("C_PaySelection_ID",paySelection.getC_PaySelection_ID());
		payment.saveEx();

		Map<Integer, BigDecimal[]> invoiceAmounts = new LinkedHashMap<>();
		List<MCash> cashJournals = new ArrayList<>();

		for (MPaySelectionLine line : paySelection.getLines(true)) {
			if (!line.isActive())
				continue;

			int invoiceId = line.getC_Invoice_ID();
			int cashId = line.get_ValueAsInt("C_Cash_ID");

			// A line with both an invoice and a cash journal is treated as an invoice line. For
			// example, two lines for the same invoice paying 60 and 40 with discounts 0 and 5
			// become one entry of pay 100 and discount 5.
			if (invoiceId > 0) {
				BigDecimal[] amounts = invoiceAmounts.computeIfAbsent(invoiceId,
						id -> new BigDecimal[] { Env.ZERO, Env.ZERO });
				amounts[0] = amounts[0].add(line.getPayAmt());
				amounts[1] = amounts[1].add(line.getDiscountAmt());
				continue;
			}

			if (cashId > 0) {
				MCash cash = null;
				// Lines for the same cash journal reuse one MCash instance, so it is completed
				// only once later.
				for (MCash journal : cashJournals) {
					if (journal.getC_Cash_ID() == cashId)
						cash = journal;
				}
				if (cash == null)
					cash = new MCash(getCtx(), cashId, get_TrxName());
				// Each cash line carries the line's pay amount and references the payment and its
				// bank account.
				MCashLine cashLine = new MCashLine(cash);
				cashLine.setCashType("T");
				cashLine.setDescription("Asociado a pago generado desde selección: " + paySelection.getDocumentNo());
				cashLine.setC_Currency_ID(payment.getC_Currency_ID());
				cashLine.setAmount(line.getPayAmt());
				cashLine.setC_Payment_ID(payment.getC_Payment_ID());
				cashLine.setC_BankAccount_ID(payment.getC_BankAccount_ID());
				cashLine.saveEx();
				cash.saveEx();

				if (!cashJournals.contains(cash))
					cashJournals.add(cash);
			}
		}

		for (Map.Entry<Integer, BigDecimal[]> item : invoiceAmounts.entrySet()) {
			MPaymentAllocate allocate = new MPaymentAllocate(getCtx(), 0, get_TrxName());
			allocate.setC_Payment_ID(payment.getC_Payment_ID());
			allocate.setC_Invoice_ID(item.getKey());
			allocate.setAmount(item.getValue()[0]);
			allocate.setDiscountAmt(item.getValue()[1]);
			// InvoiceAmt is the paid amount plus the discount, with over/under fixed at zero; the
			// example above gives 105.
			allocate.setInvoiceAmt(item.getValue()[0].add(item.getValue()[1]));
			allocate.setOverUnderAmt(Env.ZERO);
			allocate.setAD_Org_ID(payment.getAD_Org_ID());
			allocate.saveEx();
		}

		int paymentId = payment.getC_Payment_ID();
		// The payment row is reloaded so completion starts from the stored values after the
		// allocations were saved.
		if (!payment.load(get_TrxName())) {
			throw new AdempiereException("No fue posible recargar el pago antes de completarlo: " + paymentId);
		}
		if (!payment.processIt("CO")) {
			throw new AdempiereUserError("No se pudo completar el pago: " + payment.getProcessMsg());
		}
		payment.saveEx();
		// The document number is read after completion and is used in doIt's result message.
		paymentNo = payment.getDocumentNo();

		/// Update paySelection
		paySelection.set_CustomColumn("C_Payment_ID", payment.getC_Payment_ID());
		paySelection.saveEx();

		// Cash journals are completed after the payment, because their lines reference it.
		for (MCash cash : cashJournals) {
			if (!cash.processIt("CO")) {
				throw new AdempiereUserError("No fue posible completar la rendición: " + cash.getProcessMsg());
			}
			cash.saveEx();
		}

		return true;
	}

	private boolean validateLinesAreHomogeneous(MPaySelection paySelection) throws AdempiereUserError {
		// The starting flag may be null; the first invoice line then sets it, and every later
		// invoice must match.
		Boolean firstIsSOTrx = PaySelectionInvoiceService.isSales(paySelection);

		for (MPaySelectionLine line : paySelection.getLines(true)) {
			int invoiceId = line.getC_Invoice_ID();
			int cashId = line.get_ValueAsInt("C_Cash_ID");
			
			if (invoiceId > 0) {
				MInvoice inv = new MInvoice(getCtx(), invoiceId, get_TrxName());
				boolean isSO = inv.isSOTrx();
				if (firstIsSOTrx == null) {
					firstIsSOTrx = isSO;
				} else if (firstIsSOTrx != isSO) {
					throw new AdempiereUserError("No se pueden mezclar facturas de cliente y proveedor en la misma selección.");
				}
			} else if (cashId > 0) {
				// A cash line is rejected in a sales selection. With no flag yet it fixes the
				// selection as purchase, so a cash line followed by a sales invoice fails at the
				// invoice check.
				if (firstIsSOTrx != null && firstIsSOTrx) {
					throw new AdempiereUserError("No se pueden incluir líneas de caja (C_Cash_ID) en una selección de cobros de clientes.");
				}
				// Si no hay factura previa, asumimos que es un pago de Caja (isSOTrx = false)
				if (firstIsSOTrx == null) {
					firstIsSOTrx = false;
				}
			}
		}
		return true;
	}

	/**
	 * The same flag picks the payment document type and the receipt flag in generatePayment.
	 */
	private boolean isSalesTransaction(MPaySelection paySelection) {
		return PaySelectionInvoiceService.isSales(paySelection);
	}

}
