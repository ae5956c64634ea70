/*
 * Checks the assistant's access rules for a role: window, table, column and record reads, the SQL
 * scope predicate, reads that race a change in grants, and a role removed from its user. Before
 * each test, the business partner, user and sales order windows are set up and granted read-write
 * to the test role. The table IDs are kept in fields for the tests to use.
 */
package org.telnolia.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.telnolia.ai.AssistantFixtures.row;

import java.util.Properties;

import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class AssistantSecurityTest extends HostTestBase {
	private int partners, users, orders;

	@BeforeEach
	void windows() {
		AssistantFixtures.window(AssistantFixtures.BUSINESS_PARTNER, "Business Partner", true, ROLE, "C_BPartner",
				"C_BPartner_Location");
		AssistantFixtures.window(AssistantFixtures.USER, "User", true, ROLE, "AD_User");
		AssistantFixtures.window(AssistantFixtures.SALES_ORDER, "Sales Order", true, ROLE, "C_Order", "C_OrderLine");
		partners = MTable.getTable_ID("C_BPartner");
		users = MTable.getTable_ID("AD_User");
		orders = MTable.getTable_ID("C_Order");
	}

	private static int column(int table, String name) {
		return DB.getSQLValue(null, "SELECT AD_Column_ID FROM AD_Column WHERE AD_Table_ID=? AND ColumnName=?", table, name);
	}

	@Test
	void roleReadsItsWindowTableColumnAndRecordButNotAnotherOrgsRecordOrAProtectedColumn() {
		Properties ctx = Env.getCtx();
		int own = insert("C_BPartner", "Value", "SEC-PROPIO", "Name", "Cliente propio");
		// An organization of the test client that the role cannot reach, so a partner in it must
		// be refused even within the same client.
		int branch = AssistantFixtures.org("SEC-AJENA");
		// Made with row() so the partner carries exactly the client and organization given.
		int foreign = row("C_BPartner", "AD_Client_ID", CLIENT, "AD_Org_ID", branch, "Value", "SEC-AJENO", "Name",
				"Cliente de otra sucursal", "IsActive", "Y");

		AssistantSecurity.requireWindowRead(ctx, AssistantFixtures.BUSINESS_PARTNER);
		AssistantSecurity.requireTableRead(ctx, partners);
		AssistantSecurity.requireColumnRead(ctx, partners, column(partners, "Name"));
		AssistantSecurity.requireRecordRead(ctx, partners, own);
		assertThrows(SecurityException.class, () -> AssistantSecurity.requireRecordRead(ctx, partners, foreign));
		// Both columns are on AD_User, whose window the role has. EMail is readable, while
		// Password is refused as a protected column.
		AssistantSecurity.requireColumnRead(ctx, users, column(users, "EMail"));
		assertThrows(SecurityException.class,
				() -> AssistantSecurity.requireColumnRead(ctx, users, column(users, "Password")));
	}

	@Test
	void withOnlyTheSalesWindowARoleSeesSalesOrdersButNotPurchaseOrders() {
		Properties ctx = Env.getCtx();
		// Both orders are in C_Order, and only IsSOTrx tells them apart.
		int sale = insert("C_Order", "IsSOTrx", true, "DocumentNo", "SEC-OV");
		int purchase = insert("C_Order", "IsSOTrx", false, "DocumentNo", "SEC-OC");
		AssistantSecurity.requireRecordRead(ctx, orders, sale);
		// Only the sales order window is granted, so the purchase order is refused.
		assertThrows(SecurityException.class, () -> AssistantSecurity.requireRecordRead(ctx, orders, purchase));
		// scopePredicate gives an SQL condition on the alias 'o'. Appended to the query, it lets
		// only the sales order through, hence a count of 1.
		assertEquals(1, DB.getSQLValue(null, "SELECT COUNT(*) FROM C_Order o WHERE o.C_Order_ID IN (?,?) AND "
				+ AssistantSecurity.scopePredicate(ctx, orders, "o"), sale, purchase));
	}

	@Test
	void aReadIsDiscardedWhenTheRolesGrantsChangeWhileItRuns() {
		Properties ctx = Env.getCtx();
		// With no change in grants, readAuthorized returns whatever the supplier returned.
		assertEquals("leído", AssistantSecurity.readAuthorized(ctx, () -> "leído"));
		try {
			// The supplier grants the purchase order window while the read runs, and that change
			// alone makes readAuthorized throw instead of returning the value.
			assertThrows(SecurityException.class, () -> AssistantSecurity.readAuthorized(ctx, () -> {
				AssistantFixtures.grant(AssistantFixtures.PURCHASE_ORDER, ROLE);
				return "leído con permisos viejos";
			}));
		} finally {
			// Removes the grant so later tests see the role without the purchase order window
			// again.
			DB.executeUpdateEx("DELETE FROM AD_Window_Access WHERE AD_Window_ID=? AND AD_Role_ID=?",
					new Object[] { AssistantFixtures.PURCHASE_ORDER, ROLE }, null);
		}
	}

	@Test
	void aSessionWhoseRoleIsNoLongerAssignedToTheUserIsDenied() {
		Properties ctx = Env.getCtx();
		// A second role of the client, assigned to the test user and set as the session's role.
		int role = row("AD_Role", "AD_Client_ID", CLIENT, "Name", "Ventas temporal", "UserLevel", " CO", "IsActive", "Y",
				"IsAccessAllOrgs", "Y", "PreferenceType", "C");
		DB.executeUpdateEx("INSERT INTO AD_User_Roles (AD_User_ID,AD_Role_ID,AD_Client_ID,IsActive) VALUES (?,?,?,'Y')",
				new Object[] { USER, role, CLIENT }, null);
		Env.setContext(ctx, "#AD_Role_ID", role);
		assertEquals(role, AssistantSecurity.requireRole(ctx).getAD_Role_ID());
		// Deactivating the assignment, not the role itself, is enough for requireRole to refuse
		// the session.
		DB.executeUpdateEx("UPDATE AD_User_Roles SET IsActive='N' WHERE AD_User_ID=? AND AD_Role_ID=?",
				new Object[] { USER, role }, null);
		assertThrows(SecurityException.class, () -> AssistantSecurity.requireRole(ctx));
	}
}
