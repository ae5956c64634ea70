/*
 * Creates a single shipment or receipt from a completed invoice. doIt checks the invoice and
 * warehouse, locks the invoice through CustomerCreditService, and for sales invoices runs the
 * credit check. It then passes each invoice line to createLine. Lines that qualify share one
 * header, which getCreateHeader creates on first use and keeps in the inOut field, and each new
 * line is linked both ways with its invoice line. If no line qualifies, no header exists and
 * InvoiceFullyMatchedException is thrown; otherwise the new document number is returned.
 */
package org.compiere.process;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;

import org.adempiere.exceptions.AdempiereException;
import org.adempiere.exceptions.FillMandatoryException;
import org.adempiere.exceptions.InvoiceFullyMatchedException;
import org.compiere.model.CustomerCreditService;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MMatchPO;
import org.compiere.model.MOrderLine;
import org.compiere.model.ShipmentInvoiceTransportFields;
import org.compiere.util.Env;

public class InvoiceCreateInOut extends InvoiceCreateInOutAbstract {
	/** "M_Warehouse_ID" */
	public static final String PARAM_M_Warehouse_ID = "M_Warehouse_ID";

	/** Internal variables **/
	private MInOut inOut = null;

	@Override
	protected void prepare() {
		super.prepare();
	}

	@Override
	protected String doIt() throws Exception {
		log.info("C_Invoice_ID=" + getRecord_ID() + ", M_Warehouse_ID=" + getWarehouseId());

		if (getRecord_ID() <= 0)
			throw new FillMandatoryException("C_Invoice_ID");

		if (getWarehouseId() == 0)
			throw new FillMandatoryException("M_Warehouse_ID");

		MInvoice invoice = new MInvoice(getCtx(), getRecord_ID(), get_TrxName());
		if (invoice.get_ID() <= 0)
			throw new AdempiereException("@NotFound@ @C_Invoice_ID@");
		if (!MInvoice.DOCSTATUS_Completed.equals(invoice.getDocStatus()))
			throw new AdempiereException("@InvoiceCreateDocNotCompleted@");
		// The lock wraps the invoice in a one-element list and is taken before the credit check
		// and before any line is read.
		CustomerCreditService.lockDocumentBatch(getCtx(), Collections.singletonList(invoice), get_TrxName());
		if (invoice.isSOTrx())
			CustomerCreditService.canGenerateShipmentFromDocument(getCtx(), "C_Invoice",
				invoice.get_ID(), get_TrxName());

		for (MInvoiceLine invoiceLine : invoice.getLines(false)) {
			createLine(invoice, invoiceLine);
		}
		
		// Only createLine, through getCreateHeader, sets this field, so null means every line was
		// skipped.
		if (inOut == null) {
			throw new InvoiceFullyMatchedException();
		}

		return inOut.getDocumentNo();
	}

	private MInOut getCreateHeader(MInvoice invoice) {
		if (inOut != null)
			return inOut;
		else {
			Timestamp DateAcct = invoice.getDateAcct();
			// The header takes the invoice's accounting date and the chosen warehouse, and the
			// transport fields are copied before it is saved. The save is needed so new lines can
			// refer to its ID.
			inOut = new MInOut(invoice, 0, DateAcct, getWarehouseId());
			ShipmentInvoiceTransportFields.copyFromInvoice(invoice, inOut);
			inOut.saveEx();
			return inOut;
		}
	}

	private void createLine(MInvoice invoice, MInvoiceLine invoiceLine) {
		// The charge test comes first, so a charge line is skipped even if it also has a product.
		if (invoiceLine.getC_Charge_ID() > 0) {
			/**
			 * 	Skip
			 */
			log.fine("Se omite línea de cargo. C_InvoiceLine_ID=" + invoiceLine.getC_InvoiceLine_ID()
					+ ", C_Charge_ID=" + invoiceLine.getC_Charge_ID());
			return;
		} else if (invoiceLine.getM_Product_ID() <= 0) {
			/**
			 * 	Skip
			 */
			log.fine("Se omite línea sin producto. C_InvoiceLine_ID="
					+ invoiceLine.getC_InvoiceLine_ID());
			return;
		}

		/**
		 * ASOCIACION CON DOCUMENTOS NULOS
		 */
		if (invoiceLine.getM_InOutLine_ID() > 0) {
			// An existing link is replaced only when that shipment is voided or reversed. For any
			// other status the line is left as it is. The old link is cleared and saved before the
			// new line is built.
			MInOutLine oldIol = new MInOutLine(getCtx(), invoiceLine.getM_InOutLine_ID(), get_TrxName());
			MInOut oldIo = (MInOut) oldIol.getM_InOut();
			
			String ds = oldIo.getDocStatus();
			if (MInOut.DOCSTATUS_Voided.equals(ds)) {
				// Doc anulado
			} else if (MInOut.DOCSTATUS_Reversed.equals(ds)) {
				// Doc reversado
			} else {
				// Se omite para no afectar lo anterior
				return;
			}
			invoiceLine.setM_InOutLine_ID(0);
			invoiceLine.saveEx();
		}

		/**
		 * 	Validate Qty
		 */
		if (invoiceLine.getC_OrderLine_ID() > 0) {
			MOrderLine orderLine = (MOrderLine) invoiceLine.getC_OrderLine();
			// Qty Not Matched
			BigDecimal qtyNotMatched = orderLine.getQtyOrdered().subtract(
					MMatchPO.getPOMatchedQuantity(orderLine)).subtract(invoiceLine.getQtyInvoiced());
			if (qtyNotMatched.signum() < 0)
				return;
		}

		// This local shadows the field, but getCreateHeader returns that field, so both refer to
		// the same header.
		MInOut inOut = getCreateHeader(invoice);
		MInOutLine inOutLine = new MInOutLine(inOut);
		// The third argument is the invoiced quantity for sales and zero for purchases. The next
		// two lines then set entered and movement quantity to the invoiced amount in both cases.
		inOutLine.setInvoiceLine(invoiceLine, 0, 
			invoice.isSOTrx() ? invoiceLine.getQtyInvoiced() : Env.ZERO);
		inOutLine.setQtyEntered(invoiceLine.getQtyInvoiced());
		inOutLine.setMovementQty(invoiceLine.getQtyInvoiced());
		// Attribute
		int asiId = invoiceLine.getM_AttributeSetInstance_ID();
		inOutLine.setM_AttributeSetInstance_ID(asiId > 0? asiId : 0);
		
		// Si es nota de crédito, las cantidades se niegan
		if (invoice.isCreditMemo()) {
			inOutLine.setQtyEntered(inOutLine.getQtyEntered().negate());
			inOutLine.setMovementQty(inOutLine.getMovementQty().negate());
		}
		
		// Asociación Línea Factura - Línea Envio
		inOutLine.set_ValueOfColumn("C_InvoiceLine_ID",
				Integer.valueOf(invoiceLine.getC_InvoiceLine_ID()));
		// Asociación Activo
		int assetId = invoiceLine.getA_Asset_ID();
		if (assetId > 0)
			inOutLine.set_ValueOfColumn("A_Asset_ID", Integer.valueOf(assetId));
		// The line must be saved to get an ID before the invoice line can point back to it.
		inOutLine.saveEx();

		// Asociación Línea Envio - Línea Factura
		invoiceLine.setM_InOutLine_ID(inOutLine.getM_InOutLine_ID());
		invoiceLine.saveEx();
	}
}
