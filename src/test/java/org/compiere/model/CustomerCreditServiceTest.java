/*
 * Checks the customer credit service against rows inserted straight into the database. It covers
 * the recalculation of a customer's credit used, open balance and credit status, and the
 * permission check for credit configuration. It also covers the recalculation of both customers
 * when a document changes hands, the shipment gate on credit status, and the resolution of pending
 * credit items. Each service call runs through inTransaction, so it works in its own committed
 * transaction as a process would, and each result is read back with plain SQL afterwards.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Set;
import java.util.function.Function;

import org.adempiere.exceptions.AdempiereException;
import org.adempiere.model.GenericPO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class CustomerCreditServiceTest extends HostTestBase {

	/** Runs the work in its own transaction and commits it, as a process does. */
	private static <T> T inTransaction(Function<String, T> work) {
		// Trx.get with true creates the named transaction; the work receives only its name and
		// must pass it to every call that should join it.
		Trx trx = Trx.get(Trx.createTrxName("Credit"), true);
		try {
			T result = work.apply(trx.getTrxName());
			// commit(true) throws a checked SQLException on failure, which is why the catch takes
			// Exception and, after the rollback, wraps anything not already unchecked in an
			// AdempiereException.
			trx.commit(true);
			return result;
		} catch (Exception failure) {
			trx.rollback();
			throw failure instanceof RuntimeException ? (RuntimeException) failure : new AdempiereException(failure);
		} finally {
			// Closing in finally releases the transaction on both the committed and the
			// rolled-back path.
			trx.close();
		}
	}

	/** The accounting currency of the test client, so no amount needs a conversion rate. */
	private static int currency() {
		// Called by every invoice and receipt helper, so each insert repeats this lookup.
		prepareDocuments();
		return currency("CLP", 0);
	}

	private static int customer(String value, int limit, String status) {
		// Each customer gets a group of its own with a credit watch percentage of 90, so no group
		// setting carries over between customers.
		int group = insert("C_BP_Group", "Value", value, "Name", value, "CreditWatchPercent", BigDecimal.valueOf(90));
		return insert("C_BPartner", "Value", value, "Name", value, "IsCustomer", true, "C_BP_Group_ID", group,
				"SO_CreditLimit", BigDecimal.valueOf(limit), "SOCreditStatus", status);
	}

	private static int invoice(int partner, String status, int docType, int total) {
		return insert("C_Invoice", "AD_Org_ID", ORG, "C_BPartner_ID", partner, "IsSOTrx", true, "DocStatus", status,
				"C_DocType_ID", docType, "GrandTotal", BigDecimal.valueOf(total), "C_Currency_ID", currency());
	}

	private static int receipt(int partner, int amount, boolean protested) {
		// Only a protested receipt carries an open amount, equal to the amount paid; an ordinary
		// receipt leaves OpenAmt null.
		return insert("C_Payment", "AD_Org_ID", ORG, "C_BPartner_ID", partner, "IsReceipt", true, "DocStatus", "CO",
				"PayAmt", BigDecimal.valueOf(amount), "C_Currency_ID", currency(), "AJF_IsProtested", protested,
				"OpenAmt", protested ? BigDecimal.valueOf(amount) : null);
	}

	private static String partner(int partner, String columns) {
		// The columns text is pasted into the SQL, so callers can pass a whole expression, such as
		// columns joined with '|', and compare a single string.
		return DB.getSQLValueString(null, "SELECT " + columns + " FROM C_BPartner WHERE C_BPartner_ID=?", partner);
	}

	@Test
	void recalculationTakesOpenInvoicesCreditMemosProtestedChequesAndUnallocatedReceiptsAndARoleThatMayNotConfigureIsRefused() {
		// One type has base ARI for sales invoices and the other ARC for credit memos, so the memo
		// is told apart and subtracted.
		int sales = insert("C_DocType", "Name", "Factura CCS", "DocBaseType", "ARI", "IsSOTrx", true);
		int memo = insert("C_DocType", "Name", "Nota de crédito CCS", "DocBaseType", "ARC", "IsSOTrx", true);
		int customer = customer("CCS-1", 500, "O");
		invoice(customer, "CO", sales, 700);
		invoice(customer, "CO", memo, 100);
		// This invoice is closed, yet only 200 of its 300 are allocated below, so 100 of it still
		// counts as open.
		int paid = invoice(customer, "CL", sales, 300);
		// The drafted and voided invoices must be left out: neither 999 nor 888 appears in the
		// expected totals.
		invoice(customer, "DR", sales, 999);
		invoice(customer, "VO", sales, 888);
		// Of this receipt of 500, 200 goes to the closed invoice, leaving 300 unallocated.
		int payment = receipt(customer, 500, false);
		receipt(customer, 150, true);
		int allocation = insert("C_AllocationHdr", "AD_Org_ID", ORG, "DocStatus", "CO", "C_Currency_ID", currency());
		insert("C_AllocationLine", "AD_Org_ID", ORG, "C_AllocationHdr_ID", allocation, "C_Invoice_ID", paid, "C_Payment_ID",
				payment, "C_BPartner_ID", customer, "Amount", BigDecimal.valueOf(200), "DiscountAmt", BigDecimal.ZERO,
				"WriteOffAmt", BigDecimal.ZERO, "OverUnderAmt", BigDecimal.ZERO);

		int count = inTransaction(trx -> CustomerCreditService.recalculate(Env.getCtx(), customer, trx));
		// One customer was recalculated, so the count is 1; the 850 used then exceeds the limit of
		// 500, and the expected status becomes H.
		assertEquals(1, count);

		// 700 - 100 + (300 - 200) open, plus the protested 150; less the 300 of the receipt not allocated.
		assertEquals("850|550|H", partner(customer, "SO_CreditUsed||'|'||TotalOpenBalance||'|'||SOCreditStatus"));

		// The configuration is first checked under SuperUser's current role, which must pass
		// without an exception.
		int configuration = insert("AJ_CreditConfiguration", "AD_Org_ID", 0, "Name", "Crédito CCS");
		inTransaction(trx -> {
			CustomerCreditService.requireConfigurationConfigure(Env.getCtx(), configuration, trx);
			return null;
		});
		// A second role held by SuperUser, with only read-only access to AJ_CreditConfiguration,
		// is the one the refusal is expected for.
		int reader = insert("AD_Role", "Name", "Lector CCS", "UserLevel", " CO", "IsAccessAllOrgs", true, "IsManual", false,
				"PreferenceType", "C");
		insert("AD_User_Roles", "AD_User_ID", USER, "AD_Role_ID", reader);
		insert("AD_Table_Access", "AD_Role_ID", reader, "AD_Table_ID", MTable.getTable_ID("AJ_CreditConfiguration"),
				"AccessTypeRule", "A", "IsExclude", false, "IsReadOnly", true);
		Env.setContext(Env.getCtx(), "#AD_Role_ID", reader);
		// Passing true reloads the role, so the new table access takes effect instead of a cached
		// role.
		MRole.getDefault(Env.getCtx(), true);
		AdempiereException refused = assertThrows(AdempiereException.class, () -> inTransaction(trx -> {
			CustomerCreditService.requireConfigurationConfigure(Env.getCtx(), configuration, trx);
			return null;
		}));
		assertEquals("Su rol no puede configurar el crédito de clientes.", refused.getMessage());
	}

	@Test
	void afterADocumentBothItsFormerAndItsNewCustomerAreRecalculated() {
		int former = customer("CCS-ANTES", 1000, "O"), current = customer("CCS-AHORA", 1000, "O");
		int paymentId = receipt(former, 400, false);
		inTransaction(trx -> {
			PO payment = new GenericPO(MPayment.Table_Name, Env.getCtx(), paymentId, trx);
			// beforeDocument must run before the partner changes, because it captures the
			// customers the document names at that moment; afterDocument then recalculates those
			// and the one on the saved document.
			Set<Integer> before = CustomerCreditService.beforeDocument(payment, "CO");
			payment.set_ValueOfColumn("C_BPartner_ID", current);
			payment.saveEx();
			CustomerCreditService.afterDocument(payment, "CO", before);
			return null;
		});
		// The moved receipt of 400 is unallocated, so it lowers the new customer's open balance to
		// -400 and leaves the former customer at zero.
		assertEquals("0|-400", partner(current, "SO_CreditUsed||'|'||TotalOpenBalance"));
		assertEquals("0|0", partner(former, "SO_CreditUsed||'|'||TotalOpenBalance"));
	}

	@Test
	void aShipmentIsRefusedOnCreditStopOrHoldOnlyAndPendingItemsResolveWhenTheirCustomerIsFree() {
		// Status S with a limit of 0 is stopped and X is not checked; below, the third customer is
		// pushed over its limit of 100 by an invoice of 250.
		int stopped = customer("CCS-STOP", 0, "S"), unchecked = customer("CCS-LIBRE", 0, "X");
		int held = customer("CCS-RETENIDO", 100, "O");
		invoice(held, "CO", 0, 250);
		int[] orders = new int[3];
		int[] partners = { stopped, unchecked, held };
		for (int i = 0; i < 3; i++)
			orders[i] = insert("C_Order", "AD_Org_ID", ORG, "C_BPartner_ID", partners[i], "IsSOTrx", true, "DocStatus", "CO");

		// Orders 0 and 2 belong to the stopped and the held customer, and each must be refused
		// with a credit-block message; order 1, of the unchecked customer, passes.
		for (int i : new int[] { 0, 2 })
			assertTrue(assertThrows(AdempiereException.class, () -> inTransaction(trx -> {
				CustomerCreditService.canGenerateShipmentFromDocument(Env.getCtx(), "C_Order", orders[i], trx);
				return null;
			})).getMessage().contains("bloqueado por crédito"));
		inTransaction(trx -> {
			CustomerCreditService.canGenerateShipmentFromDocument(Env.getCtx(), "C_Order", orders[1], trx);
			return null;
		});
		// A shipment table name is rejected with IllegalArgumentException, with no transaction
		// given.
		assertThrows(IllegalArgumentException.class,
				() -> CustomerCreditService.canGenerateShipmentFromDocument(Env.getCtx(), "M_InOut", 1, null));

		// After the limit and source changes, only the unchecked customer's item is expected to
		// move from P to R.
		int stillHeld = insert("AJ_CreditPending", "C_BPartner_ID", held, "Kind", "C", "Status", "P");
		int freed = insert("AJ_CreditPending", "C_BPartner_ID", unchecked, "Kind", "C", "Status", "P");
		inTransaction(trx -> {
			// The held customer keeps a limit of 100 below the 250 invoiced, so its item stays
			// pending.
			CustomerCreditPendingService.onCreditLimitSqlChanged(Env.getCtx(), held, BigDecimal.valueOf(100), trx);
			CustomerCreditPendingService.sourceSqlChangedForClient(CLIENT, trx);
			return null;
		});
		String status = "SELECT Status FROM AJ_CreditPending WHERE AJ_CreditPending_ID=?";
		assertEquals("P", DB.getSQLValueString(null, status, stillHeld));
		assertEquals("R", DB.getSQLValueString(null, status, freed));
	}
}
