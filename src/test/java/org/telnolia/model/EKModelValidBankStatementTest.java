/*
 * Checks the rules applied when bank statements and their lines are saved. A second draft
 * statement for the same bank account is refused, and the message names the existing draft. A line
 * added to a voided statement is refused. The draft check can be switched off with an
 * organization-level system setting. Document status is changed with direct SQL, only to put each
 * statement into the state a rule needs.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBankStatement;
import org.compiere.model.MBankStatementLine;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class EKModelValidBankStatementTest extends HostTestBase {

	/**
	 * The helper returns an unsaved statement, so the caller decides when saveEx runs the check.
	 */
	private static MBankStatement statement(int account, int docType, String name) {
		MBankStatement statement = new MBankStatement(Env.getCtx(), 0, null);
		statement.setAD_Org_ID(ORG);
		statement.setC_DocType_ID(docType);
		statement.setC_BankAccount_ID(account);
		statement.setName(name);
		return statement;
	}

	@Test
	void aSecondDraftStatementOfAnAccountAndLinesOfAVoidedOneAreRefusedUnlessSwitchedOff() {
		int docType = insert("C_DocType", "Name", "Estado de cuenta", "DocBaseType", "CMB");
		int account = insert("C_BankAccount", "AccountNo", "BS-1", "C_Currency_ID", 100);
		MBankStatement first = statement(account, docType, "Enero");
		first.saveEx();
		MBankStatement second = statement(account, docType, "Febrero");
		// The first statement is still a draft, so the second is refused, and the message quotes
		// the first one's document number.
		String refusal = assertThrows(AdempiereException.class, second::saveEx).getMessage();
		assertTrue(refusal.contains("Ya existe Estado de Cuenta " + first.getDocumentNo() + " en borrador"), refusal);

		// The first statement is voided by direct SQL rather than through processIt, only to set
		// its status.
		DB.executeUpdateEx("UPDATE C_BankStatement SET DocStatus='VO' WHERE C_BankStatement_ID=?",
				new Object[] { first.get_ID() }, null);
		// The line is built on a freshly loaded header, so the check sees the VO status.
		MBankStatementLine line = new MBankStatementLine(new MBankStatement(Env.getCtx(), first.get_ID(), null));
		line.setStmtAmt(BigDecimal.TEN);
		refusal = assertThrows(AdempiereException.class, line::saveEx).getMessage();
		assertTrue(refusal.contains("Estado de Cuenta Anulado"), refusal);

		// Switched off for the test organization only, and on again afterwards.
		int off = insert("AD_SysConfig", "AD_Org_ID", ORG, "Name", "EKModelValidBankStatement.alreadyHaveBankStatement",
				"Value", "N", "ConfigurationLevel", "O");
		// The first statement goes back to draft, so that without the switch the second save would
		// be refused again.
		DB.executeUpdateEx("UPDATE C_BankStatement SET DocStatus='DR' WHERE C_BankStatement_ID=?",
				new Object[] { first.get_ID() }, null);
		// The cache is reset so the new AD_SysConfig row is read instead of a cached value.
		CacheMgt.get().reset();
		try {
			second.saveEx();
		} finally {
			DB.executeUpdateEx("DELETE FROM AD_SysConfig WHERE AD_SysConfig_ID=?", new Object[] { off }, null);
			CacheMgt.get().reset();
		}
	}
}
