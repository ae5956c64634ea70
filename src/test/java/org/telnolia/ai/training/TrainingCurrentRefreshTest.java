package org.telnolia.ai.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Properties;

import org.compiere.model.MProcess;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

import httpsstandin.HttpsStandin;
import publicsources.PublicSources;

class TrainingCurrentRefreshTest extends HostTestBase {

	@Test
	void missingCurrentSourcesAreRefreshedInTheBackgroundFromTheWeatherAndNewsSources() throws Exception {
		PublicSources sources = new PublicSources(0, Path.of("stubs/public-sources/sources.json"));
		try {
			HttpsStandin.route("aviationweather.gov", sources.port());
			HttpsStandin.route("news.google.com", sources.port());
			TrainingCurrentRefresh.requestIfMissing();
			String counts = "SELECT COUNT(*) FILTER (WHERE Category='WEATHER' AND Title LIKE 'METAR SCEL %Z 19004KT%')||'/'"
					+ "||COUNT(*) FILTER (WHERE Category='CHILE')||'/'||COUNT(*) FILTER (WHERE Category='INTERNATIONAL')||'/'"
					+ "||COUNT(*) FILTER (WHERE Category='TECHNOLOGY') FROM AJ_AI_TrainingCurrent WHERE ValidUntil>now()";
			for (int wait = 0; wait < 150 && !"1/2/1/1".equals(DB.getSQLValueString(null, counts)); wait++)
				Thread.sleep(100);
			assertEquals("1/2/1/1", DB.getSQLValueString(null, counts));
			Thread.sleep(1000); // a later run, at least a second after the first
			String again = TrainingCurrentRefresh.runNow(new Properties(), MProcess.getProcess_ID("FAWZI_REFRESH_CURRENT",
					null)).getSummary();
			assertTrue(again.endsWith("titulares: 0 nuevos"), again);
		} finally {
			sources.stop();
		}
	}
}
