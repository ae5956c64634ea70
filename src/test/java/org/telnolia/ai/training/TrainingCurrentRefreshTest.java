/*
 * Checks the refresh of current weather and headline rows in AJ_AI_TrainingCurrent. Both public
 * hosts are routed to a local PublicSources server fed from a JSON file. One test triggers the
 * background refresh and polls for the expected counts per category. The other runs the refresh as
 * a process through runProcess, checks its summary, then reruns it to confirm that no headline is
 * stored twice.
 */
package org.telnolia.ai.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

import httpsstandin.HttpsStandin;
import publicsources.PublicSources;

class TrainingCurrentRefreshTest extends HostTestBase {

	@BeforeEach
	void noCurrentSources() {
		// Emptying the table before each test makes every source missing, so requestIfMissing has
		// work to do and the counts start at zero.
		DB.executeUpdateEx("DELETE FROM AJ_AI_TrainingCurrent", null);
	}

	@Test
	void missingCurrentSourcesAreRefreshedInTheBackgroundFromTheWeatherAndNewsSources() throws Exception {
		PublicSources sources = new PublicSources(0, Path.of("stubs/public-sources/sources.json"));
		try {
			// Requests to these two hosts go to the port the local sources server reports, so no
			// outside network is reached.
			HttpsStandin.route("aviationweather.gov", sources.port());
			HttpsStandin.route("news.google.com", sources.port());
			TrainingCurrentRefresh.requestIfMissing();
			// Counts only rows whose ValidUntil is still in the future, joined as weather, CHILE,
			// INTERNATIONAL and TECHNOLOGY; the weather row's title must match the METAR SCEL
			// pattern.
			String counts = "SELECT COUNT(*) FILTER (WHERE Category='WEATHER' AND Title LIKE 'METAR SCEL %Z 19004KT%')||'/'"
					+ "||COUNT(*) FILTER (WHERE Category='CHILE')||'/'||COUNT(*) FILTER (WHERE Category='INTERNATIONAL')||'/'"
					+ "||COUNT(*) FILTER (WHERE Category='TECHNOLOGY') FROM AJ_AI_TrainingCurrent WHERE ValidUntil>now()";
			// Polls up to 150 times at 100 ms, about 15 seconds, because the refresh runs in the
			// background and the call returns before any rows exist.
			for (int wait = 0; wait < 150 && !"1/2/1/1".equals(DB.getSQLValueString(null, counts)); wait++)
				Thread.sleep(100);
			assertEquals("1/2/1/1", DB.getSQLValueString(null, counts));
		} finally {
			sources.stop();
		}
	}

	@Test
	void theProcessRowRunsTheRefreshThroughTheHostsProcessRunner() throws Exception {
		PublicSources sources = new PublicSources(0, Path.of("stubs/public-sources/sources.json"));
		try {
			HttpsStandin.route("aviationweather.gov", sources.port());
			HttpsStandin.route("news.google.com", sources.port());
			ProcessInfo info = runProcess("FAWZI_REFRESH_CURRENT");
			// The first run stores one weather row and four headlines, the same 2, 1 and 1 split
			// counted in the test above.
			assertEquals("Clima: 1 nuevo, titulares: 4 nuevos", info.getSummary());
			Thread.sleep(1000); // a later run, at least a second after the first, stores no headline twice
			assertTrue(runProcess("FAWZI_REFRESH_CURRENT").getSummary().endsWith("titulares: 0 nuevos"));
		} finally {
			sources.stop();
		}
	}
}
