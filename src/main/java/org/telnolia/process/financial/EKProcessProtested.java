/*
 * Marks a completed, reconciled cheque payment as protested and books a negative charge line on
 * its bank account's open statement. If no statement is open, it creates one and completes it.
 * doIt checks role access and locks the partners and the bank account row. It then wraps the
 * payment update between CustomerCreditService.beforeDocument and afterDocument. Next it finds the
 * protest charge by name and converts the amount to the account currency. getBankStatementAbierto
 * supplies the newest draft or in-progress statement, passing over rows another transaction holds
 * locked.
 */
package org.telnolia.process.financial;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Set;

import org.compiere.model.CustomerCreditService;
import org.compiere.model.MBankAccount;
import org.compiere.model.MBankStatement;
import org.compiere.model.MBankStatementLine;
import org.compiere.model.MConversionRate;
import org.compiere.model.MPayment;
import org.compiere.model.MRole;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKProcessProtested extends SvrProcess
{

   /**
    * Payment id, taken from the record the process was started on.
    */
   private int p_C_Payment_ID;

   @Override
   protected void prepare()
   {
      p_C_Payment_ID = getRecord_ID();
   }

   @Override
   protected String doIt() throws Exception
   {
      MPayment p = new MPayment(getCtx(), p_C_Payment_ID, get_TrxName());
      MRole role = MRole.get(getCtx(), Env.getAD_Role_ID(getCtx()));
      // A missing role fails the check, and so does a role lacking access to the payment table, to
      // this record or to its organization.
      if (role == null || !role.isTableAccess(MPayment.Table_ID, false) || !role.isRecordAccess(MPayment.Table_ID, p.get_ID(), false) || !role.isOrgAccess(p.getAD_Org_ID(), true)) {
         throw new AdempiereUserError("No tiene permiso para modificar este pago.");
      }

      // The partner and bank account locks are taken before beforeDocument and before the payment
      // is reloaded, so the checks below run after the locks are held.
      CustomerCreditService.lockDocumentPartners(p);
      // Lock the bank account row and make sure it belongs to the payment's client
      if (DB.getSQLValueEx(get_TrxName(), "SELECT C_BankAccount_ID FROM adempiere.C_BankAccount WHERE C_BankAccount_ID=? AND AD_Client_ID=? FOR UPDATE", p.getC_BankAccount_ID(), p.getAD_Client_ID()) <= 0) {
         throw new AdempiereUserError("Cuenta bancaria fuera de la compañía del pago.");
      }
      MBankAccount account = new MBankAccount(getCtx(), p.getC_BankAccount_ID(), get_TrxName());
      // The returned partner ids are handed unchanged to afterDocument once the protested payment
      // is saved, and both calls use status "CO".
      Set<Integer> creditPartners = CustomerCreditService.beforeDocument(p, "CO");
      // The reload picks up the payment's current values inside this transaction, so the status
      // checks below use them, and a failed load stops the process.
      if (!p.load(get_TrxName())) {
         throw new AdempiereUserError("No fue posible actualizar el cheque antes de protestarlo.");
      }

      if (!"K".equals(p.getTenderType()))
         throw new AdempiereUserError("Solo se pueden protestar pagos tipo cheque");

      if(!p.getDocStatus().equals("CO"))
         throw new AdempiereUserError("Pago no está completo");

      if(p.get_ValueAsBoolean("AJF_IsProtested"))
         throw new AdempiereUserError("Pago ya está protestado");

      if(p.isReconciled() == false)
         throw new AdempiereUserError("Pago aun no esta conciliado");

      // LOWER makes the name match case-insensitive, and a name must contain "cheque" followed
      // later by "protest". When several charges match, MAX picks the highest id.
      StringBuffer sql_b = new StringBuffer("SELECT MAX(c.C_Charge_ID) FROM C_Charge c WHERE LOWER(c.Name) LIKE '%cheque%protest%'");
      // The role's access SQL limits the search to charges this role may see.
      sql_b = new StringBuffer(role.addAccessSQL(sql_b.toString(), "c", true, false));
      String sql = sql_b.toString();

      int charge_id = DB.getSQLValue(get_TrxName(), sql);
      // A result of zero or below, including no matching charge, stops the process before the
      // payment is changed.
      if(charge_id <= 0)
         throw new AdempiereUserError("Cargo Cheque Protestado no encontrado");

      p.set_CustomColumn("AJF_IsProtested", true);
      // The open amount is reset to the full PayAmt, in the payment's currency.
      p.set_CustomColumn("OpenAmt", p.getPayAmt());
      p.saveEx();
      CustomerCreditService.afterDocument(p, "CO", creditPartners);


      MBankStatement bsAbierto = getBankStatementAbierto(p.getC_BankAccount_ID());
      boolean seVaACrearNuevo = bsAbierto == null;

      // A new statement is saved before the line is built so the line has a saved parent
      // statement.
      if(seVaACrearNuevo)
      {
         bsAbierto = new MBankStatement(account);
         bsAbierto.set_TrxName(get_TrxName());
         bsAbierto.saveEx();
      }

      // The text is appended to any existing description with a "-" separator, so "A" becomes
      // "A-Protesto del pago N°123", and a null description yields the text alone.
      bsAbierto.setDescription((bsAbierto.getDescription() == null ? "" : bsAbierto.getDescription() + "-") + "Protesto del pago N°" + p.getDocumentNo());
      bsAbierto.saveEx();


      MBankStatementLine bsl = new MBankStatementLine(bsAbierto);
      Timestamp fecha_hoy = new Timestamp(System.currentTimeMillis());

      // Amount is converted to the bank account currency
      BigDecimal statementAmount = MConversionRate.convert(getCtx(), p.getPayAmt(), p.getC_Currency_ID(), account.getC_Currency_ID(), bsAbierto.getStatementDate(), p.getC_ConversionType_ID(), p.getAD_Client_ID(), p.getAD_Org_ID());
      if (statementAmount == null) {
         throw new AdempiereUserError("No existe tasa de conversión para registrar el protesto en la cuenta bancaria.");
      }
      bsl.setC_Currency_ID(account.getC_Currency_ID());
      // The line is not linked to the payment, so the amount is booked through the charge. Both
      // amounts are negated, so a converted 100 becomes -100 and lowers the statement balance.
      bsl.setC_Payment_ID(0);
      bsl.setChargeAmt(statementAmount.negate());
      bsl.setStmtAmt(statementAmount.negate());

      bsl.setDateAcct(fecha_hoy);
      bsl.setStatementLineDate(fecha_hoy);
      bsl.setC_Charge_ID(charge_id);
      bsl.setDescription("Protesto del pago N°" + p.getDocumentNo());
      bsl.saveEx();

      // Only a statement created here is completed, and its date is moved to now. An existing open
      // statement just gains the line.
      if(seVaACrearNuevo)
      {
         // The statement is reloaded by the line's statement id, so completion works on the stored
         // record.
         MBankStatement bs = new MBankStatement(getCtx(), bsl.getC_BankStatement_ID(), get_TrxName());
         bs.setStatementDate(fecha_hoy);

         if(!bs.processIt(MBankStatement.DOCACTION_Complete))
         {
            throw new AdempiereUserError("No se pudo completar el nuevo estado de cuenta: " + bs.getProcessMsg());
         }
         bs.saveEx();

         return "Se creó y completó nuevo estado de cuenta: " + bs.getDocumentNo();
      }
      else
      {
         return "Se agregó línea de protesto en estado de cuenta existente: " + bsl.getC_BankStatement().getDocumentNo();
      }
   }

   private MBankStatement getBankStatementAbierto(int C_BankAccount_ID)
      throws SQLException {
      // Only unprocessed statements in DR or IP status for the context client count, ordered
      // newest date first and then highest id. SKIP LOCKED passes over statements another
      // transaction holds, which can lead to a new statement being created.
      String sql = "SELECT C_BankStatement_ID FROM adempiere.C_BankStatement "
                 + "WHERE C_BankAccount_ID=? AND AD_Client_ID=? AND DocStatus IN ('DR','IP') AND Processed='N' "
                 + "ORDER BY StatementDate DESC,C_BankStatement_ID DESC LIMIT 1 FOR UPDATE SKIP LOCKED";
      try (PreparedStatement ps = DB.prepareStatement(sql, get_TrxName())) {
         ps.setInt(1, C_BankAccount_ID);
         ps.setInt(2, Env.getAD_Client_ID(getCtx()));
         try (ResultSet rs = ps.executeQuery()) {
            return rs.next() ? new MBankStatement(getCtx(), rs.getInt(1), get_TrxName()) : null;
         }
      }
   }
}
