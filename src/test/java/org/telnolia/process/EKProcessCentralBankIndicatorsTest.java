/*
 * Exercises the exchange-rate loading process against a local indicator server fed from a JSON
 * stub, with HttpsStandin routing the indicator hosts to it. Each test routes the hosts, creates
 * its currencies, runs the process for one day and reads the client-0 rate back through rate().
 * The cases are a full load of three currencies followed by a repeat run that must add nothing, a
 * fallback to the second host when the first refuses connections, loading the spot rate when a
 * rate of another type already exists that day, and refusing a currency with no indicator.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Timestamp;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

import centralbank.CentralBankIndicators;
import httpsstandin.HttpsStandin;

class EKProcessCentralBankIndicatorsTest extends HostTestBase {
	/**
	 * Shared by all tests: started once before them and stopped after them.
	 */
	private static CentralBankIndicators indicators;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the server take any free port, which the tests read later through port().
		indicators = new CentralBankIndicators(0, Path.of("stubs/central-bank-indicators/indicadores.json"));
	}

	@AfterAll
	static void stop() {
		indicators.stop();
	}

	/**
	 * A null currency leaves that parameter unset, which in the first test loads all three
	 * currencies. The day string becomes midnight of that date.
	 */
	private static ProcessInfo load(String day, Integer currency) {
		return runProcess("EKProcessCentralBankIndicators", 0, 0, "C_Currency_ID", currency, "DateTrx",
				Timestamp.valueOf(day + " 00:00:00"));
	}

	/** The stored rate to CLP (228) of the client-0 spot conversion (114) for that day, "none" if none. */
	private static String rate(int currency, String day) {
		// The four columns are joined with '|' so one string compare checks the rate, target
		// currency, conversion type and ValidTo together.
		String rate = DB.getSQLValueString(null, "SELECT MultiplyRate||'|'||C_Currency_ID_To||'|'||C_ConversionType_ID"
				+ "||'|'||ValidTo FROM C_Conversion_Rate WHERE AD_Client_ID=0 AND C_Currency_ID=? AND ValidFrom=?",
				currency, Timestamp.valueOf(day + " 00:00:00"));
		return rate == null ? "none" : rate;
	}

	@Test
	void loadsUfDollarAndEuroForASaturdayFromTheLastDayWithAValueAndSkipsADayAlreadyLoaded() {
		HttpsStandin.route("mindicador.cl", indicators.port());
		HttpsStandin.route("findic.cl", indicators.port());
		int uf = currency("CUF", 2);
		int dollar = currency("USD", 2);
		int euro = currency("EUR", 2);

		// The same day is run twice; the second run must only report each currency as already
		// created.
		ProcessInfo first = load("2024-05-11", null);
		ProcessInfo again = load("2024-05-11", null);

		assertFalse(first.isError(), first.getSummary());
		assertEquals("37216.90|228|114|2024-05-11 00:00:00", rate(uf, "2024-05-11"));
		assertEquals("923.55|228|114|2024-05-11 00:00:00", rate(dollar, "2024-05-11"));
		assertEquals("994.71|228|114|2024-05-11 00:00:00", rate(euro, "2024-05-11"));
		assertTrue(first.getSummary().contains("Se obtiene conversión de dolar con valor 923.55 desde mindicador.cl"),
				first.getSummary());
		assertEquals("Resultado de Importación: || Moneda uf ya creada para esta fecha || Moneda dolar ya creada para"
				+ " esta fecha || Moneda euro ya creada para esta fecha", again.getSummary());
		// Exactly three rows, one per currency, prove the repeat run inserted nothing.
		assertEquals(3, DB.getSQLValue(null, "SELECT COUNT(*) FROM C_Conversion_Rate WHERE C_Currency_ID IN (?,?,?)"
				+ " AND ValidFrom=?", uf, dollar, euro, java.sql.Timestamp.valueOf("2024-05-11 00:00:00")));
	}

	@Test
	void takesTheValueFromTheBackupServiceWhenThePrimaryFails() throws Exception {
		int closed;
		// Opening a socket on port 0 and closing it at once yields a free port that nothing
		// listens on, so calls routed there fail to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		HttpsStandin.route("mindicador.cl", closed);
		HttpsStandin.route("findic.cl", indicators.port());
		int dollar = currency("USD", 2);

		ProcessInfo info = load("2024-05-14", dollar);

		assertFalse(info.isError(), info.getSummary());
		// Only the first '|' field, the rate, is checked. compareTo-free BigDecimal equality here
		// also requires the same scale.
		assertEquals(new BigDecimal("915.02"), new BigDecimal(rate(dollar, "2024-05-14").split("\\|")[0]));
		assertTrue(info.getSummary().endsWith("desde findic.cl para la fecha consultada 14-05-2024"), info.getSummary());
	}

	@Test
	void loadsTheSpotRateWhenTheDayHasARateOfAnotherType() {
		HttpsStandin.route("mindicador.cl", indicators.port());
		int euro = currency("EUR", 2);
		// Pre-inserts a row of type 115 for the same currency and day with rate 1, so the loader
		// must not treat that day as already loaded.
		DB.executeUpdateEx("INSERT INTO C_Conversion_Rate (C_Conversion_Rate_ID, AD_Client_ID, AD_Org_ID, IsActive, "
				+ "C_Currency_ID, C_Currency_ID_To, C_ConversionType_ID, ValidFrom, ValidTo, MultiplyRate, DivideRate) VALUES "
				+ "(nextval('c_conversion_rate_seq'), 0, 0, 'Y', ?, 228, 115, ?, ?, 1, 1)", new Object[] { euro,
						Timestamp.valueOf("2024-05-15 00:00:00"), Timestamp.valueOf("2024-05-15 00:00:00") }, null);

		ProcessInfo info = load("2024-05-15", euro);

		// Only the type-114 row is read, so the pre-inserted row cannot satisfy the check.
		assertEquals("986.30", DB.getSQLValueString(null, "SELECT MultiplyRate FROM C_Conversion_Rate WHERE C_Currency_ID=?"
				+ " AND C_ConversionType_ID=114 AND ValidFrom=?", euro, Timestamp.valueOf("2024-05-15 00:00:00")),
				info.getSummary());
	}

	@Test
	void refusesACurrencyWithoutIndicator() {
		// The process has no indicator for JPY, so the run must end in error and store no rate.
		int yen = currency("JPY", 0);

		ProcessInfo info = load("2024-05-14", yen);

		assertTrue(info.isError(), info.getSummary());
		assertTrue(info.getSummary().contains("No hay tasa de conversión configurada para la moneda JPY"), info.getSummary());
		assertEquals("none", rate(yen, "2024-05-14"));
	}
}
