/*
 * Stops completion of a sales invoice that is not an AR credit memo when any line would bring its
 * order line's invoiced quantity above the ordered quantity. It registers only for invoice
 * document validation, and modelChange does nothing.
 */
package org.telnolia.model;

import java.math.BigDecimal;

import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;

public class EKModelValidInvoiceQtyOrder implements ModelValidator {

    /**	Logger */
	private static CLogger log = CLogger.getCLogger (EKModelValidInvoiceQtyOrder.class);
	private int m_AD_Client_ID = -1;

	public EKModelValidInvoiceQtyOrder()
	{
	}
	
	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null ) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else  {
			log.info("Initializing global validator: "+ this.toString());
		}
		
		engine.addDocValidate(MInvoice.Table_Name, this);		
	}

	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		return null;
	}

/**********************************************************************************/
	// Impide facturar más de lo ordenado en cada línea de la orden
    @Override
    public String docValidate(PO po, int timing) {		
	    if (timing == ModelValidator.TIMING_BEFORE_COMPLETE && po instanceof MInvoice)
	    {
			MInvoice inv = (MInvoice) po;
			MDocType docType = new MDocType(po.getCtx(),inv.getC_DocType_ID(),po.get_TrxName());
			
			// Purchase invoices and AR credit memos skip the check.
			if (inv.isSOTrx() && !MDocType.DOCBASETYPE_ARCreditMemo.equals(docType.getDocBaseType())) {
				
				MInvoiceLine lines[] = inv.getLines();
				// Adds up qtyinvoiced over completed or closed invoices for one order line,
				// counting ARC documents as negative, and returns 0 when there are none.
				String sql = "select coalesce(sum(case when dt.docbasetype='ARC' then -cil.qtyinvoiced else cil.qtyinvoiced end),0) from c_invoice ci join c_invoiceline cil on cil.c_invoice_id=ci.c_invoice_id join c_doctype dt on dt.c_doctype_id=ci.c_doctype_id where ci.docstatus in ('CO','CL') and cil.c_orderline_id=?";
				for(MInvoiceLine line : lines) {
					// Lines without an order line are not checked, and the first line over its
					// limit ends validation with its message.
					if(line.getC_OrderLine_ID()>0)
					{
						BigDecimal qtyInvoiced = DB.getSQLValueBD(po.get_TrxName(), sql, line.getC_OrderLine_ID());
						BigDecimal totalQtyInvoiced = qtyInvoiced.add(line.getQtyInvoiced());
						if (line.getC_OrderLine().getQtyOrdered().compareTo(totalQtyInvoiced) < 0) {
							return "Cantidad a facturar supera la cantidad ordenada."
									+ "(Ordenada=" + line.getC_OrderLine().getQtyOrdered().stripTrailingZeros().toPlainString()
									+ " || Ya Facturada=" + qtyInvoiced.stripTrailingZeros().toPlainString()
									+ " || Por Facturar=" + line.getQtyInvoiced().stripTrailingZeros().toPlainString()
									+ " || Total=" + totalQtyInvoiced.stripTrailingZeros().toPlainString() + ").";
						}
					}
				}

			}
						
	    }

		return null;
    }
}
