/*
 * Checks the batch that posts or re-posts the documents of an accounting-date range for one
 * organization. It posts pending documents only inside the range. With IsRepost it rebuilds
 * accounting that is already posted and marks a document that cannot be posted with "E". It
 * refuses a range that reaches a closed period, and it refuses while another connection holds the
 * client's advisory lock. Each test uses its own days of the current year (10 to 20, 40, 50 to 70,
 * 80), so no range picks up another test's movements.
 */
package org.telnolia.process.acct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.Year;

import org.compiere.acct.DocumentAccountingBatch;
import org.compiere.model.MTable;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class RepostUnpostedDocumentsTest extends HostTestBase {
	private int movementType;

	@BeforeEach
	void documents() {
		prepareDocuments();
		movementType = insert("C_DocType", "Name", "Movimiento contable", "DocBaseType", "MMM");
	}

	private static Timestamp day(int year, int dayOfYear) {
		// Midnight of the given day of the year: day(year, 10) is January 10.
		return Timestamp.valueOf(LocalDate.ofYearDay(year, dayOfYear).atStartOfDay());
	}

	/** A completed movement without lines: the host posts it without facts. */
	private int movement(Timestamp date, boolean posted) {
		// Building the document number from the timestamp makes it differ for each date.
		return insert("M_Movement", "DocumentNo", "MOV-" + date, "C_DocType_ID", movementType, "MovementDate", date,
				"DateAcct", date, "DocStatus", "CO", "Processed", true, "Posted", posted ? "Y" : "N");
	}

	private static String posted(String table, int id) {
		return DB.getSQLValueString(null, "SELECT Posted FROM " + table + " WHERE " + table + "_ID=?", id);
	}

	private static ProcessInfo repost(Timestamp from, Timestamp to, boolean regenerate) {
		// DateAcct goes as a two-element range; IsRepost "Y" also rebuilds documents already
		// posted.
		return runProcess("RepostUnpostedDocuments", 0, 0, "DateAcct", new Timestamp[] { from, to }, "AD_Org_ID", ORG,
				"IsRepost", regenerate ? "Y" : "N");
	}

	@Test
	void postsThePendingDocumentsOfTheRangeAndLeavesTheLaterOne() {
		int year = Year.now().getValue();
		int first = movement(day(year, 10), false), second = movement(day(year, 11), false);
		int later = movement(day(year, 20), false);

		// The range covers days 10 and 11, so the movement of day 20 must stay unposted.
		ProcessInfo info = repost(day(year, 10), day(year, 11), false);

		assertEquals("Y", posted("M_Movement", first), info.getSummary());
		assertEquals("Y", posted("M_Movement", second));
		assertEquals("N", posted("M_Movement", later));
		assertInstanceOf(DocumentAccountingBatch.Result.class, info.getTransientObject());
	}

	@Test
	void regeneratesThePostedAccountingAndReportsADocumentThatFails() {
		int year = Year.now().getValue();
		Timestamp date = day(year, 40);
		int movement = movement(date, true);
		int table = MTable.getTable_ID("M_Movement");
		// A 5-unit debit fact for a posted movement with no lines: regenerating it must delete the
		// fact and produce none.
		DB.executeUpdateEx("INSERT INTO Fact_Acct (Fact_Acct_ID, AD_Client_ID, AD_Org_ID, IsActive, Created, CreatedBy,"
				+ " Updated, UpdatedBy, AD_Table_ID, Record_ID, AmtAcctDr, AmtAcctCr, DateAcct, PostingType)"
				+ " VALUES (nextval('fact_acct_seq'), ?, ?, 'Y', now(), 100, now(), 100, ?, ?, 5, 0, ?, 'A')",
				new Object[] { CLIENT, ORG, table, movement, date }, null);
		// a payment whose document type is a movement's: the host cannot post it
		int payment = insert("C_Payment", "DocumentNo", "PAGO-MAL", "C_DocType_ID", movementType, "DateTrx", date,
				"DateAcct", date, "DocStatus", "CO", "Processed", true, "Posted", "N", "C_Currency_ID", currency("CLP", 0));

		ProcessInfo info = repost(date, date, true);

		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM Fact_Acct WHERE AD_Table_ID=? AND Record_ID=?",
				table, movement));
		assertEquals("Y", posted("M_Movement", movement));
		// The payment that cannot be posted is marked "E" instead of aborting the batch, and the
		// movement is still posted.
		assertEquals("E", posted("C_Payment", payment));
		assertTrue(info.getSummary().startsWith("Error ") && info.getSummary().contains("restablecida"), info.getSummary());
		assertTrue(info.getLogInfo().contains("C_Payment " + payment), info.getLogInfo());
	}

	@Test
	void refusesARangeThatReachesAClosedPeriod() {
		int year = Year.now().getValue();
		int movement = movement(day(year, 60), false);
		// Closes every MMM period of the client; the finally block reopens them so later tests can
		// post.
		String close = "UPDATE C_PeriodControl SET PeriodStatus=? WHERE AD_Client_ID=? AND DocBaseType='MMM'";
		DB.executeUpdateEx(close, new Object[] { "C", CLIENT }, null);
		try {
			// Day 60 lies inside 50 to 70, so the closed period blocks the whole range and the
			// movement stays unposted.
			ProcessInfo info = repost(day(year, 50), day(year, 70), false);

			assertTrue(info.getSummary().startsWith("Error El período Año " + year + " (MMM) está cerrado"), info.getSummary());
			assertInstanceOf(DocumentAccountingBatch.ClosedPeriodException.class, info.getTransientObject());
			assertEquals("N", posted("M_Movement", movement));
		} finally {
			DB.executeUpdateEx(close, new Object[] { "O", CLIENT }, null);
		}
	}

	@Test
	void refusesWhileAnotherRunHoldsTheClientsAccounting() throws Exception {
		int year = Year.now().getValue();
		int movement = movement(day(year, 80), false);
		// A second connection takes the session advisory lock on the pair (CLIENT, -53223), and
		// the process is expected to refuse while it is held.
		try (Connection other = DB.createConnection(true, Connection.TRANSACTION_READ_COMMITTED)) {
			other.createStatement().execute("SELECT pg_advisory_lock(" + CLIENT + ", -53223)");
			ProcessInfo info = repost(day(year, 80), day(year, 80), false);
			assertTrue(info.getSummary().startsWith("Error Hay una contabilización"), info.getSummary());
			// If the assertion above fails, the unlock is skipped, but closing the connection in
			// try-with-resources releases session advisory locks in PostgreSQL.
			other.createStatement().execute("SELECT pg_advisory_unlock(" + CLIENT + ", -53223)");
		}
		assertEquals("N", posted("M_Movement", movement));
	}
}
