/*
 * Checks that the copy process, run on a business-partner print format of client 0, puts a copy in
 * every client that has no format with the same description or only one flagged IsEkCopy, and
 * leaves a client's own unflagged format alone. formatWithDescription builds a format and stamps
 * the shared description and the copy flag. copyOf reads back a client's format by that
 * description, so each assertion compares one string of name plus print names. A second test
 * checks that a source without a description gives a single copy however many times the process
 * runs.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.compiere.print.MPrintFormat;
import org.compiere.print.PrintFormatTestBase;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;

class EKProcess_CopyPrintFormatTest extends PrintFormatTestBase {
	private static final String DESCRIPTION = "Cuadratura de terceros (copia)";

	/** The client's format with the description, as its name and its items' print names. */
	private static String copyOf(int clientId) {
		// The lookup goes by client and description, not by name, so a replaced copy is still
		// found after it is renamed: the client's "Copia antigua" is expected back as "Cuadratura
		// terceros".
		int id = DB.getSQLValueEx(null, "SELECT AD_PrintFormat_ID FROM AD_PrintFormat WHERE AD_Client_ID=?"
				+ " AND Description=?", clientId, DESCRIPTION);
		MPrintFormat format = new MPrintFormat(ctx(), id, null);
		List<String> printNames = new ArrayList<String>();
		for (int i = 0; i < format.getItemCount(); i++)
			printNames.add(format.getItem(i).getPrintName());
		// List.toString gives the bracketed, comma-separated form, such as "Cuadratura terceros
		// [Value, Name]", that the assertions compare against.
		return format.getName() + " " + printNames;
	}

	private static int formatWithDescription(int clientId, String name, boolean ekCopy, String... columnsAndLabels) {
		int format = format(clientId, table("C_BPartner"), name, false, columnsAndLabels);
		// The copy flag is stored as "Y" or "N", and the description is what later links source,
		// copies and targets.
		DB.executeUpdateEx("UPDATE AD_PrintFormat SET Description=?,IsEkCopy=? WHERE AD_PrintFormat_ID=?",
				new Object[] { DESCRIPTION, ekCopy ? "Y" : "N", format }, null);
		return format;
	}

	@Test
	void copiesTheFormatToTheOtherClientsAndLeavesATargetThatIsNoCopy() {
		int source = formatWithDescription(0, "Cuadratura terceros", false, "Value", "Código", "Name", "Nombre");
		int fresh = insert("AD_Client", "Value", "PF-NUEVA", "Name", "Compañía nueva");
		int own = insert("AD_Client", "Value", "PF-PROPIA", "Name", "Compañía con formato propio");
		int copied = insert("AD_Client", "Value", "PF-COPIA", "Name", "Compañía con copia");
		// This client's format has the same description but is not flagged as a copy, so it must
		// survive the run.
		formatWithDescription(own, "Formato propio", false, "Name", "Razón social");
		// Flagged as a copy, this older format is the one expected to be replaced by the source.
		formatWithDescription(copied, "Copia antigua", true, "Name", "Razón social");

		ProcessInfo info = runProcess("EKProcess_CopyPrintFormat", table("AD_PrintFormat"), source);

		assertFalse(info.isError(), info.getSummary());
		assertEquals("Cuadratura terceros [Value, Name]", copyOf(fresh));
		assertEquals("Cuadratura terceros [Value, Name]", copyOf(copied));
		assertEquals("Formato propio [Name]", copyOf(own));
		// The client the test runs as must not receive a format with this description.
		assertEquals(0, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_PrintFormat WHERE AD_Client_ID=?"
				+ " AND Description=?", CLIENT, DESCRIPTION));
	}

	@Test
	void aFormatWithoutDescriptionIsCopiedOnceHoweverOftenItRuns() {
		// With no description, copies can only be found by name, which is why the count below
		// filters on Name.
		int source = format(0, table("C_BPartner"), "Terceros sin descripción", false, "Value", "Código");
		int fresh = insert("AD_Client", "Value", "PF-SIN-DESC", "Name", "Compañía sin descripción");

		runProcess("EKProcess_CopyPrintFormat", table("AD_PrintFormat"), source);
		// Only the second run's result is checked: it must succeed and must not add a second copy.
		ProcessInfo again = runProcess("EKProcess_CopyPrintFormat", table("AD_PrintFormat"), source);

		assertFalse(again.isError(), again.getSummary());
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_PrintFormat WHERE AD_Client_ID=?"
				+ " AND Name='Terceros sin descripción'", fresh));
	}
}
