/*
 * Imports bank movements into AJ_BankTransaction rows through EKProcessImportFintocTransaction.
 * The movements come from a local Fintoc API server, started once from a JSON stub and reached
 * through HttpsStandin. The main test runs the import twice for one bank that has a link token and
 * checks the counts, several stored columns and partner matches, plus one movement that gets no
 * row. The second test checks that a token with no link cancels the run with an error.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

import fintocapi.FintocApi;
import httpsstandin.HttpsStandin;

class EKProcessImportFintocTransactionTest extends HostTestBase {
	private static final String LINK = "link_nMNejK7BT8oGbvO4_token_GLtktZX5SKphRtJFe_yJTDWT";
	/**
	 * Five movement ids from the stub, inlined into the IN list of the count query below.
	 */
	private static final String MOVEMENTS = "'mov_BO381oEATXonG6bj','mov_6bjBO381oEATXonG','mov_ATXonG6bjBO381oE',"
			+ "'mov_oEATXonG6bjBO381','mov_G6bjBO381oEATXon'";
	private static FintocApi fintoc;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the server take a free port; the one host route set here serves every test.
		fintoc = new FintocApi(0, "YOUR_FINTOC_API_KEY", Path.of("stubs/fintoc/fintoc.json"));
		HttpsStandin.route("api.fintoc.com", fintoc.port());
	}

	@AfterAll
	static void stop() {
		fintoc.stop();
	}

	private static ProcessInfo importMovements(int bank) {
		// Runs with FixedQty 2 and the bank as parameters.
		return runProcess("EKProcessImportFintocTransaction", 0, 0, "FixedQty", 2, "C_Bank_ID", bank);
	}

	@Test
	void importsTheMovementsOfTheLinkedAccountsOnceWithTheirPartnersAndSkipsAnAccountNotInTheSystem() {
		currency("CLP", 0);
		currency("USD", 2);
		// The token on the bank record decides which link the import asks for.
		int bank = insert("C_Bank", "Name", "Banco de Chile", "RoutingNo", "001", "AJ_FintocToken", LINK);
		int checking = insert("C_BankAccount", "C_Bank_ID", bank, "AccountNo", "9530516286", "BBAN", "9530516286");
		insert("C_BankAccount", "C_Bank_ID", bank, "AccountNo", "0053012345", "BBAN", "0053012345");
		// Partners are keyed by RUT; the import matches them against movement document numbers.
		int andes = insert("C_BPartner", "Value", "76086428-5", "Name", "Distribuidora Los Andes SpA");
		int roble = insert("C_BPartner", "Value", "77215640-K", "Name", "Ferreteria El Roble Ltda.");

		ProcessInfo first = importMovements(bank);
		ProcessInfo second = importMovements(bank);

		assertFalse(first.isError(), first.getSummary());
		assertEquals("Se importaron 4 movimientos.", first.getSummary());
		// The second run imports 0, so movements already stored are skipped.
		assertEquals("Se importaron 0 movimientos.", second.getSummary());
		// Only 4 of the 5 ids have rows, counted within this client and bank.
		assertEquals(4, DB.getSQLValue(null, "SELECT COUNT(*) FROM AJ_BankTransaction WHERE AJ_FintocID IN ("
				+ MOVEMENTS + ") AND AD_Client_ID=? AND C_Bank_ID=?", CLIENT, bank));
		// The document number is the RUT without dots or hyphen, yet the row links to that
		// partner. DateAcct is the transaction date at midnight.
		assertEquals("1500000|Y|760864285|" + andes + "|" + checking + "|Banco de Chile|CL|2024-05-09 14:22:10|2024-05-09 00:00:00",
				row("mov_BO381oEATXonG6bj", "Amt||'|'||IsReceipt||'|'||AJ_DocNo||'|'||C_BPartner_ID||'|'||C_BankAccount_ID"
						+ "||'|'||BankName||'|'||AJ_Country||'|'||DateTrx||'|'||DateAcct"));
		// A negative amount is stored with IsReceipt N, and with no matching partner the partner
		// column is empty.
		assertEquals("-250000|N|965569405|", row("mov_6bjBO381oEATXonG",
				"Amt||'|'||IsReceipt||'|'||AJ_DocNo||'|'||COALESCE(C_BPartner_ID::text,'')"));
		// Trailing zeros are trimmed so a stored 1234.50 reads 1234.5; the movement keeps its USD
		// code.
		assertEquals("1234.5|USD|" + roble, row("mov_oEATXonG6bjBO381", "TRIM(TRAILING '0' FROM Amt::text)||'|'||ISO_Code"
				+ "||'|'||C_BPartner_ID"));
		// The fifth movement is not stored at all.
		assertEquals("none", row("mov_G6bjBO381oEATXon", "Amt"));
	}

	@Test
	void cancelsTheWholeImportWhenFintocHasNoLinkForTheToken() {
		// A token the stub server has no link for.
		int bank = insert("C_Bank", "Name", "Banco Sur", "RoutingNo", "037", "AJ_FintocToken", "link_Desconocido_token_0");

		ProcessInfo info = importMovements(bank);

		assertTrue(info.isError(), info.getSummary());
		assertTrue(info.getSummary().contains("No se encontraron enlaces en Fintoc. Se cancela la importación completa."),
				info.getSummary());
	}

	private static String row(String movement, String columns) {
		String value = DB.getSQLValueString(null, "SELECT " + columns + " FROM AJ_BankTransaction WHERE AJ_FintocID=?",
				movement);
		// A missing row comes back null and is turned into "none" so assertEquals can compare it.
		return value == null ? "none" : value;
	}
}
