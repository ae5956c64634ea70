/*
 * Voids one invoice, the process record, by one of two paths. Invoices not yet completed go
 * through the document engine's void action. Completed invoices are voided by hand: each line is
 * zeroed, order, match, landed-cost, cost and accounting records are undone, the partner's open
 * balance is adjusted and linked allocations are voided. Both paths first rename the document to a
 * unique "-VOID-n" number. Sales invoices then have customer credit synchronized. Every write uses
 * the process transaction, so a thrown exception abandons the whole void.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.CustomerCreditService;
import org.compiere.model.MAllocationHdr;
import org.compiere.model.MBPartner;
import org.compiere.model.MConversionRate;
import org.compiere.model.MDocType;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MPeriod;
import org.compiere.model.Query;
import org.compiere.process.InOutCreateInvoiceAbstract;
import org.compiere.util.DB;
import org.compiere.util.DisplayType;
import org.compiere.util.Env;
import org.compiere.util.Msg;

public class EKProcessVoidInvoice extends InOutCreateInvoiceAbstract { 


	/**
	 * Set from the record the process runs on; 0 makes doIt return without doing anything.
	 */
	private int p_Invoice_ID = 0;

	@Override
	protected void prepare() {
		p_Invoice_ID = getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception {

		if (p_Invoice_ID == 0)
			return null;

		MInvoice inv = new MInvoice(getCtx(), p_Invoice_ID, get_TrxName());
		// The lock and the period check run before any status test, so a closed period stops even
		// an invoice that is already voided.
		CustomerCreditService.lockInvoiceWithAllocations(inv);
		validatePeriodOpenForVoid(inv);
		String getDoc = "", sql = "";
		int flag = 0, counter = 0, i = 0;

		if (inv != null) {
			// Vendor import matching is cleared before the already-voided check, so rerunning on a
			// voided AP invoice still resets those rows.
			if (isAPVendorInvoice(inv))
				clearVendorInvoiceImportMatching(inv);
			if (inv.getDocStatus().compareTo("VO")==0)			
				return "Documento ya nulo";
			if (inv.isSOTrx()) {
				String felDesc = inv.get_ValueAsString("EK_DescriptionFEL");
				// A sales document with any non-blank EK_DescriptionFEL is refused outright.
				if (felDesc != null && !felDesc.trim().isEmpty()) {
					throw new AdempiereException("No se puede anular documentos enviados al SII");
				}
			}
			getDoc = inv.getDocumentNo().concat("-VOID-");
			if(getDoc==null)
				return null;

			// Finds the lowest suffix not yet used as a document number ending; for "1000" with
			// "1000-VOID-0" already present the count is 1 at i=0 and 0 at i=1, giving
			// "1000-VOID-1".
			while (flag == 0) {
				sql = "SELECT count(1) from c_invoice where documentno like ?";

				counter = DB.getSQLValue(get_TrxName(), sql, "%" + getDoc.concat(String.valueOf(i)));
				log.config("counter " + counter);
				if (counter == 0)
					flag = 1;
				else
					i = i + 1;
			}
			// If not completed, void it
			if (inv.getDocStatus().compareTo("CO")!=0){
				// The engine void runs before renaming so its own handling sees the original
				// number; a failure throws with the engine's message.
				if (!inv.processIt("VO")) {			
					throw new AdempiereException(inv.getProcessMsg());
				}		
				inv.setDocumentNo(getDoc.concat(String.valueOf(i)));			
				inv.addDescription(Msg.getMsg(getCtx(), "Voided"));
				inv.saveEx(get_TrxName());
				deleteTax(inv);
				
			} else {
					
				// If completed
				if (inv.getDocStatus().compareTo("CO")==0){
						
					// get lines
					MInvoiceLine lines[] = inv.getLines(false);
					for (MInvoiceLine line : lines) {
						// Qty
						BigDecimal old = line.getQtyInvoiced();
						// Lines with zero quantity and zero price are left unchanged, but still
						// pass through the landed-cost and cost-detail deletes below.
						if (old.compareTo(Env.ZERO) != 0 || line.getPriceActual().compareTo(Env.ZERO) != 0) {
							line.setQty(Env.ZERO);
							line.setPriceEntered(Env.ZERO);
							line.setPriceActual(Env.ZERO);
							line.setTaxAmt(Env.ZERO);
							line.setLineNetAmt(Env.ZERO);
							line.setLineTotalAmt(Env.ZERO);

					
							// The description keeps the quantity before zeroing, e.g. "(5)".
							line.addDescription(Msg.getMsg(getCtx(), "Voided") + " (" + old + ")");

							// Void Confirmations
							if (line.getM_InOutLine_ID() != 0) {
								// Clears the invoiced flag on the linked receipt or shipment line
								// and unlinks it, so that line can be invoiced again.
								MInOutLine ioLine = new MInOutLine(getCtx(), line.getM_InOutLine_ID(), get_TrxName());
								ioLine.setIsInvoiced(false);
								ioLine.saveEx(get_TrxName());
								line.setM_InOutLine_ID(0);
							}
							line.saveEx(get_TrxName());
							int orderLineID = line.getC_OrderLine_ID();
							// For AR credit memos, order quantities are restored only when
							// AJ_CodRef is "1"; any other value sets the id to 0 and skips that
							// restore and the match deletions.
							if(inv.getC_DocType().getDocBaseType().equals("ARC")){
								if(inv.get_ValueAsString("AJ_CodRef").equals("1")){
									if(orderLineID > 0){									
									}
									else {
										log.warning("Linea " + line.getLine() + " de la nota de credito no tiene linea de orden asociada.");
									}
								}
								else{
									orderLineID = 0;// para que no entre al otro if
								}
							}
							if(orderLineID > 0){
								
								returnQtyInvoiced(line, old, orderLineID);
								deleteMatchInv(line);
								deleteMatchPO(line);
							}					
						}
						
						deleteLandedCost(line);
						deleteCostDetail(line);
						
					} 
					inv.addDescription(Msg.getMsg(getCtx(), "Voided"));
					// Setting paid and zero totals by hand stands in for the engine void, which
					// this path does not call.
					inv.setIsPaid(true);
					inv.setC_Payment_ID(0);
					inv.setTotalLines(Env.ZERO);
					// The total is read before zeroing because updateCreditBP needs the amount
					// being removed.
					BigDecimal oldGrandTotal = inv.getGrandTotal();
					inv.setGrandTotal(Env.ZERO);
					inv.setProcessed(true);
					inv.setDocAction(MInvoice.DOCACTION_None);
					inv.setDocStatus(MInvoice.DOCSTATUS_Voided);
					inv.setDocumentNo(getDoc.concat(String.valueOf(i)));
					inv.saveEx();
					deleteTax(inv);
					deleteAcct(inv);
					// Runs after the header save; allocations are voided last, after accounting
					// rows are gone.
					updateCreditBP(inv, oldGrandTotal);
					voidAllocations(inv);
				}

			}

		}
		if (inv.isSOTrx()) {
			// Runs for sales invoices on both void paths, but not after the early return for an
			// already-voided document.
			CustomerCreditService.synchronize(getCtx(), inv.getC_BPartner_ID(), get_TrxName());
		}
		return "Documento anulado";
	}
	private void deleteTax(MInvoice inv) {
		// Keeps the tax rows and only zeroes their amounts.
		String sql = "update c_invoicetax set taxamt=0 where c_invoice_id="+inv.getC_Invoice_ID();
		DB.executeUpdate(sql, inv.get_TrxName());		
	}
	private int deleteAcct(MInvoice inv) {
		// delete Acct
		String sql = "DELETE Fact_Acct WHERE AD_Table_ID=" + inv.get_Table_ID() + " AND Record_ID=" + inv.get_ID();
		int no = DB.executeUpdate(sql, get_TrxName());
		if (no != 0)
			log.info("deleted=" + no);
		inv.setPosted(true); // ensures it will not re/create fact_acct
		inv.saveEx();
		return no;
	}//deleteAcct

	/**
	 * For AR or AP credit memos the quantity is negated, so the update adds it back: order line at
	 * 10 with a credit line of 5 becomes 15, while a plain invoice line of 5 brings it to 5.
	 */
	public void returnQtyInvoiced(MInvoiceLine il, BigDecimal qtyInvoiced, int orderLineID){
		if(il.getC_Invoice().getC_DocType().getDocBaseType().contains("ARC") || il.getC_Invoice().getC_DocType().getDocBaseType().contains("APC")){
			qtyInvoiced = qtyInvoiced.negate();
		}
		String sql = "update c_orderline set qtyinvoiced=qtyinvoiced-(?) where c_orderline_id=?";
		DB.executeUpdateEx(sql,new Object[] { qtyInvoiced, orderLineID }, il.get_TrxName());
	}

	public void deleteMatchInv(MInvoiceLine il){
		String sqlAcct =
				"DELETE FROM Fact_Acct " +
				"WHERE AD_Table_ID = (SELECT AD_Table_ID FROM AD_Table WHERE TableName='M_MatchInv') " +
				"AND Record_ID IN (" +
				"  SELECT M_MatchInv_ID FROM M_MatchInv WHERE C_InvoiceLine_ID=?" +
				")";
		// Match accounting is deleted first because its subquery finds the match ids through the
		// M_MatchInv rows deleted next.
		DB.executeUpdateEx(sqlAcct, new Object[]{ il.getC_InvoiceLine_ID() }, il.get_TrxName());
		// 2) Ahora sí borra M_MatchInv
		String sql = "DELETE FROM M_MatchInv WHERE C_InvoiceLine_ID=?";
		DB.executeUpdateEx(sql, new Object[]{ il.getC_InvoiceLine_ID() }, il.get_TrxName());
	}
	
	private void deleteMatchPO(MInvoiceLine il) {
		String sql = "DELETE FROM m_matchpo WHERE c_invoiceline_id=?";
		DB.executeUpdateEx(sql, new Object[]{ il.getC_InvoiceLine_ID() }, il.get_TrxName());
	}
	
	private void deleteCostDetail(MInvoiceLine line) {
		String sql = "DELETE FROM M_CostDetail WHERE c_invoiceline_id=?";
		DB.executeUpdateEx(sql, new Object[]{ line.getC_InvoiceLine_ID() }, line.get_TrxName());
	}

	
	private void deleteLandedCost(MInvoiceLine line) {
	    // 1) Borra asignaciones que dependen del Landed Cost de ESTA línea
	    DB.executeUpdateEx(
	        "DELETE FROM C_LandedCostAllocation WHERE C_InvoiceLine_ID = ?",
	        new Object[]{ line.getC_InvoiceLine_ID() },
	        line.get_TrxName()
	    );

	    // 2) Borra la cabecera de C_LandedCost para ESTA línea (solo si ya no tiene hijos)
	    String sqlDeleteLC = "DELETE FROM C_LandedCost lc " +
	                         "WHERE lc.C_InvoiceLine_ID = ? " +
	                         "AND NOT EXISTS (" +
	                         "   SELECT 1 FROM C_LandedCostAllocation lca " +
	                         "   WHERE lca.C_InvoiceLine_ID = lc.C_InvoiceLine_ID" +
	                         ")";
	    int rows = DB.executeUpdateEx(
	        sqlDeleteLC,
	        new Object[]{ line.getC_InvoiceLine_ID() },
	        line.get_TrxName()
	    );
	    if (rows > 0) {
	        log.info("Cabeceras C_LandedCost eliminadas: " + rows + "  (InvoiceLine=" + line.getC_InvoiceLine_ID() + ")");
	    }
	}
	
	private void updateCreditBP(MInvoice inv, BigDecimal oldGrandTotal) {
		MBPartner partner = new MBPartner(getCtx(), inv.getC_BPartner_ID(), get_TrxName());
		// Converts the pre-void total to the client's base currency at the invoice's accounting
		// date and conversion type.
		BigDecimal invAmt = MConversionRate.convertBase(getCtx(), oldGrandTotal,
				inv.getC_Currency_ID(), inv.getDateAcct(), inv.getC_ConversionType_ID(),
				inv.getAD_Client_ID(), inv.getAD_Org_ID());
		// A null open balance counts as zero.
		BigDecimal newBalance = partner.getTotalOpenBalance(false);
		log.config( "total Open Balance:" + newBalance);
		if (newBalance == null)
			newBalance = Env.ZERO;
		// Sales invoices lower the balance and sales credit memos raise it; purchase documents
		// always add. Example: balance 1000, sales invoice 200 gives 800.
		if (inv.isSOTrx()) {
			boolean isCreditMemo = MDocType.DOCBASETYPE_ARCreditMemo.equals(inv.getC_DocType().getDocBaseType());
			if (isCreditMemo)
				newBalance = newBalance.add(invAmt);
			else
				newBalance = newBalance.subtract(invAmt);
		} else {
			newBalance = newBalance.add(invAmt);
		}
		partner.setTotalOpenBalance(newBalance);
		// Credit status is recomputed from the new balance before the partner is saved.
		partner.setSOCreditStatus();
		partner.saveEx();
	}

	private void voidAllocations(MInvoice inv) {
		// Selects every allocation header with at least one line pointing at this invoice, even
		// when other documents share it.
		List<MAllocationHdr> allocations = new Query(inv.getCtx(), MAllocationHdr.Table_Name,
				"C_AllocationHdr_ID IN (SELECT C_AllocationHdr_ID FROM C_AllocationLine WHERE C_Invoice_ID = ?)",
				inv.get_TrxName())
				.setParameters(inv.getC_Invoice_ID())
				.list();
		for (MAllocationHdr alloc : allocations) {
			// Already-voided allocations are skipped; any other failure to void stops the process
			// with the allocation number.
			if (alloc.getDocStatus().equals(MAllocationHdr.DOCSTATUS_Voided))
				continue;
			if (!alloc.processIt(MAllocationHdr.DOCACTION_Void)) {
				throw new AdempiereException("No fue posible anular la asignación " + alloc.getDocumentNo()
						+ ": " + alloc.getProcessMsg());
			}
			alloc.setDocAction(MAllocationHdr.DOCACTION_None);
			alloc.saveEx();
		}
	}

	private boolean isAPVendorInvoice(MInvoice inv) {
		// Uses the target document type, so an invoice whose target is AP invoice is treated as
		// one whatever its current type.
		MDocType dt = MDocType.get(inv.getCtx(), inv.getC_DocTypeTarget_ID());
		String baseType = dt != null ? dt.getDocBaseType() : null;
		return MDocType.DOCBASETYPE_APInvoice.equals(baseType);
	}

	private void clearVendorInvoiceImportMatching(MInvoice inv) {
		String trxName = inv.get_TrxName();
		// Returns matched import rows to the unmatched, unreconciled state and detaches them from
		// this invoice.
		String sql = "UPDATE AJC_VendorInvoiceImport " +
				"SET AJ_IsMatched='N', AJ_MatchType=NULL, C_Invoice_ID=NULL, IsReconciled='N' " +
				"WHERE C_Invoice_ID=?";
		int updated = DB.executeUpdateEx(sql,
				new Object[] { inv.getC_Invoice_ID() }, trxName);
		log.info("AJC_VendorInvoiceImport limpiado. Filas afectadas=" + updated +
				" para C_Invoice_ID=" + inv.getC_Invoice_ID());
	}

	private void validatePeriodOpenForVoid(MInvoice inv) {
		Timestamp dateAcct = inv.getDateAcct();
		if (dateAcct == null)
			throw new AdempiereException("No se encontró la fecha contable de la factura.");

		// Falls back to the target document type when the actual one is not set.
		int docTypeId = inv.getC_DocType_ID();
		if (docTypeId <= 0)
			docTypeId = inv.getC_DocTypeTarget_ID();
		if (docTypeId <= 0)
			throw new AdempiereException("No se pudo determinar el tipo de documento para validar el período contable.");

		MDocType docType = MDocType.get(inv.getCtx(), docTypeId);
		String docBaseType = docType != null ? docType.getDocBaseType() : null;
		if (docBaseType == null || docBaseType.trim().isEmpty())
			throw new AdempiereException("No se pudo determinar el tipo base del documento " + inv.getDocumentNo());

		// The period is checked for the document base type with organization 0.
		boolean open = MPeriod.isOpen(inv.getCtx(), dateAcct, docBaseType, 0, inv.get_TrxName());
		if (!open) {
			throw new AdempiereException("No se puede anular el documento " + inv.getDocumentNo()
					+ " porque el período contable de la fecha "
					+ DisplayType.getDateFormat(DisplayType.Date).format(dateAcct)
					+ " está cerrado.");
		}
	}
}
