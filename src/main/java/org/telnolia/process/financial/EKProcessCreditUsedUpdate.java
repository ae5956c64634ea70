/*
 * Server process that recalculates customer credit through CustomerCreditService for the client in
 * the session context. It either recalculates for the business partner given as a parameter or,
 * when launched from an AJ_CreditConfiguration record, first has that configuration checked and
 * then passes partner id 0. It reports how many partners were updated.
 */
package org.telnolia.process.financial;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.CustomerCreditService;
import org.compiere.model.MTable;
import org.compiere.process.SvrProcess;
import org.compiere.util.Env;

public class EKProcessCreditUsedUpdate extends SvrProcess
{
   private int p_C_BPartner_ID = 0;
   private int p_AD_Client_ID = 0;

   @Override
   protected void prepare()
   {
      p_C_BPartner_ID = getParameterAsInt("C_BPartner_ID");
      // Launched from an AJ_CreditConfiguration record, the partner parameter is dropped, so
      // recalculate receives 0 instead of a partner id.
      if (getTable_ID() == MTable.getTable_ID("AJ_CreditConfiguration")) {
         p_C_BPartner_ID = 0;
      }
      p_AD_Client_ID = Env.getAD_Client_ID(getCtx());
   }

   @Override
   protected String doIt() throws Exception
   {
      // A client id of zero or below stops the process before any configuration check or
      // recalculation runs.
      if (p_AD_Client_ID <= 0) {
         throw new AdempiereException("Seleccione una compañía para recalcular el crédito.");
      }
      if (getTable_ID() == MTable.getTable_ID("AJ_CreditConfiguration")) {
         CustomerCreditService.requireConfigurationConfigure(getCtx(), getRecord_ID(), get_TrxName());
      }

      int count = CustomerCreditService.recalculate(getCtx(), p_C_BPartner_ID, get_TrxName());
      return "Crédito actualizado de " + count + " socios de negocio.";
   }

}
