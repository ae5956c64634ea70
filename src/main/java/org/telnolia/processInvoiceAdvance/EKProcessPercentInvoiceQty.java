/*
 * Applies a percentage to each active product line of the invoice the process runs on. It first
 * checks that the role can run this process and that Percent is non-negative. It then locks the
 * invoice header and its lines, reloads the invoice, and asks InvoicePercentageService for each
 * line's new base, entered and invoiced quantities. Every result is computed before any line is
 * saved, and the invoice header is saved after its lines.
 */
package org.telnolia.processInvoiceAdvance;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MRole;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

public class EKProcessPercentInvoiceQty extends SvrProcess{
	/**
	 * Stays null when the parameter is not passed, and doIt rejects that.
	 */
	private BigDecimal percent;
	
	@Override
	protected void prepare() {
		for (ProcessInfoParameter para : getParameter())
		{
			String name = para.getParameterName();
			if ("Percent".equals(name))
				percent = para.getParameterAsBigDecimal();
		}
	}
	 @Override 
	protected String doIt() { 
	    // The process is found by its search key; a missing or inactive process gives a value of 0
	    // or less and counts as no access.
	    int process = DB.getSQLValueEx(get_TrxName(), "SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Value='EKProcessPercentInvoiceQty' AND IsActive='Y'");
	    if (process <= 0 || !Boolean.TRUE.equals(MRole.getDefault(getCtx(), false).getProcessAccess(process))) 
	        throw new AdempiereException("No tienes permiso para ejecutar el proceso de porcentaje.");
	    // Zero is accepted; a missing or negative percent is rejected.
	    if (percent == null || percent.signum() < 0) 
	        throw new AdempiereException("Ingresa un porcentaje mayor o igual a cero."); 
	    MInvoice invoice = new MInvoice(getCtx(), getRecord_ID(), get_TrxName()); 
	    InvoicePercentageService.requireEditable(getCtx(), invoice); 
	    // Row lock on the header. Any result other than this record's ID means the invoice no
	    // longer exists. The lock keeps concurrent edits out until the transaction ends.
	    if (DB.getSQLValueEx(get_TrxName(), 
	        "SELECT C_Invoice_ID FROM adempiere.C_Invoice WHERE C_Invoice_ID=? FOR UPDATE", 
	        getRecord_ID()) != getRecord_ID()) 
	        throw new AdempiereException("La factura ya no está disponible."); 
	    // Reloading after the lock makes the editability check see the locked state rather than
	    // the copy read before it.
	    invoice = new MInvoice(getCtx(), getRecord_ID(), get_TrxName());
	    InvoicePercentageService.requireEditable(getCtx(), invoice); 
	    lockLines(); 
	    MInvoiceLine[] lines = invoice.getLines(true); 
	    InvoicePercentageService.Result[] solutions = new InvoicePercentageService.Result[lines.length]; 
	    // This first pass only computes, so a failing calculate leaves every line unsaved. Lines
	    // without a product, or inactive lines, keep a null slot and are skipped when saving.
	    for (int i = 0; i < lines.length; i++) 
	    { 
	        MInvoiceLine line = lines[i]; 
	        if (line.getM_Product_ID() <= 0 || !line.isActive()) 
	            continue; 
	        solutions[i] = InvoicePercentageService.calculate(getCtx(), invoice, line.get_ID(), line.getM_Product_ID(), 
	            line.getC_UOM_ID(), line.getQtyEntered(), line.get_ValueAsString("AJ_PercentBase"), percent, 
	            get_TrxName());
	    } 
	    int changed = 0; 
	    for (int i = 0; i < lines.length; i++) 
	    { 
	        if (solutions[i] == null) continue; 
	        lines[i].set_ValueOfColumn("AJ_PercentBase", solutions[i].base); 
	        lines[i].setQtyEntered(solutions[i].entered); 
	        lines[i].setQtyInvoiced(solutions[i].invoiced); 
	        lines[i].set_ValueOfColumn("Percent", percent); 
	        lines[i].saveEx(); 
	        changed++; 
	    } 
	    // With no product lines nothing was saved, and this is reported as an error rather than a
	    // success.
	    if (changed == 0) 
	        throw new AdempiereException("La factura no tiene líneas de producto para aplicar el porcentaje."); 
	    invoice.saveEx(); 
	    return "Porcentaje " + percent.stripTrailingZeros().toPlainString() + 
	        "% aplicado sobre la base original de " + changed + " líneas."; 
	}
	/**
	 * Locks every line of the invoice with FOR UPDATE in ascending ID order, so concurrent runs
	 * take the locks in the same order. The rows are read to the end so that every matching row is
	 * fetched.
	 */
	private void lockLines() { 
	    try (PreparedStatement statement = DB.prepareStatement(
	        "SELECT C_InvoiceLine_ID FROM adempiere.C_InvoiceLine WHERE C_Invoice_ID=? ORDER BY C_InvoiceLine_ID FOR UPDATE", 
	        get_TrxName())) 
	    { 
	        statement.setInt(1, getRecord_ID()); 
	        try (ResultSet rs = statement.executeQuery()) 
	        { 
	            while (rs.next()) 
	                rs.getInt(1); 
	        } 
	    } 
	    catch (SQLException exception) 
	    { 
	        // An SQL failure here aborts before any line has been changed.
	        throw new AdempiereException("No se pudieron bloquear las líneas de la factura.", exception); 
	    } 
	} 
}
