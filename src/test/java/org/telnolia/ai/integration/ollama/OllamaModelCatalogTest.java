/*
 * Tests the model catalog against the endpoint that AssistantFixtures.ollama() returns. Refreshing
 * from the server records models as inactive with their installed size, activated models get
 * labels, and a company context is refused client administration. A second test feeds refresh
 * hand-built name, parameter and size maps. It checks that a typed alias survives, that byte sizes
 * become gigabytes with one decimal, and that the static parsing and endpoint helpers follow their
 * rules.
 */
package org.telnolia.ai.integration.ollama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantFixtures;
import org.telnolia.test.HostTestBase;

class OllamaModelCatalogTest extends HostTestBase {
	/**
	 * JUnit builds a new test instance for each test, so this catalog and the endpoint field start
	 * fresh every time.
	 */
	private final OllamaModelCatalog catalog = new OllamaModelCatalog();
	private String endpoint;

	@BeforeEach
	void ollama() throws Exception {
		AssistantFixtures.enableAssistant();
		endpoint = AssistantFixtures.ollama();
	}

	private static String labels(List<OllamaModelCatalog.ModelEntry> entries) {
		return entries.stream().map(entry -> entry.getTechnicalName() + "=" + entry.getLabel()
				+ (entry.isThinkingEnabled() ? " (piensa)" : "")).collect(Collectors.joining("; "));
	}

	/** Activates the models as an administrator does in the catalog window, the first one as default. */
	private void activate(String... names) {
		// Index 0 gets IsDefault Y and every later name gets N, so the first name passed is the
		// default. Rows are matched by endpoint and technical name, and a name with no row updates
		// nothing.
		for (int i = 0; i < names.length; i++)
			DB.executeUpdateEx("UPDATE AJ_PIA_Model SET IsActive='Y',IsDefault=? WHERE Endpoint=? AND TechnicalName=?",
					new Object[] { i == 0 ? "Y" : "N", endpoint, names[i] }, null);
	}

	@Test
	void administratorDiscoversTheServersModelsWhichAreListedWithLabelsOnceActive() {
		Properties ctx = AssistantFixtures.systemAdministrator();
		catalog.refreshFromServer(ctx);
		// After a refresh, sqlcoder:7b is stored with its size in GB and stays inactive, read back
		// as 4.1 and N.
		assertEquals("4.1 N", DB.getSQLValueString(null, "SELECT InstalledSizeGB||' '||IsActive FROM AJ_PIA_Model"
				+ " WHERE Endpoint=? AND TechnicalName='sqlcoder:7b'", endpoint));
		activate("llama3.1:8b", "qwen3.6:35b", "nomic-embed-text:latest");
		// Only the three activated models appear; the expected order puts the embedding model
		// before the two general models, and qwen3.6 carries the thinking flag shown as piensa.
		assertEquals("nomic-embed-text:latest=Búsqueda de conocimiento — Nomic Embed Text; "
				+ "llama3.1:8b=Trabajo general — Llama 3.1 (8B); qwen3.6:35b=Trabajo general — Qwen 3.6 (35B) (piensa)",
				labels(catalog.list(ctx)));

		Properties company = Env.getCtx();
		Env.setContext(company, "#AD_Client_ID", CLIENT);
		Env.setContext(company, "#AD_Org_ID", ORG);
		Env.setContext(company, "#AD_Role_ID", ROLE);
		// A company context can still read a model's label even though it is refused
		// administration below.
		assertEquals("Trabajo general — Llama 3.1 (8B)", catalog.label(company, "llama3.1:8b"));
		SecurityException refused = assertThrows(SecurityException.class,
				() -> catalog.listForClientAdministration(company, 0));
		assertTrue(refused.getMessage().contains("Solo un administrador creado en System"), refused.getMessage());
		Properties administrator = AssistantFixtures.systemAdministrator();
		// For the client, only the two general models are listed and the embedding model is left
		// out.
		assertEquals("llama3.1:8b; qwen3.6:35b", catalog.listForClientAdministration(administrator, CLIENT).stream()
				.map(OllamaModelCatalog.ModelEntry::getTechnicalName).collect(Collectors.joining("; ")));
	}

	@Test
	void aHandTypedAliasSurvivesARefreshWhileSizesAndEndpointsFollowTheNamingRules() {
		Properties ctx = AssistantFixtures.systemAdministrator();
		// The third map gives sizes in bytes: 2176178913 divided by 10^9 is 2.176, stored as 2.2.
		// Dividing by 1024^3 instead would give 2.0.
		catalog.refresh(ctx, new String[] { "phi3:3.8b" }, Map.of(), Map.of("phi3:3.8b", 2176178913L));
		DB.executeUpdateEx("UPDATE AJ_PIA_Model SET Alias='Asistente liviano' WHERE Endpoint=? AND TechnicalName='phi3:3.8b'",
				new Object[] { endpoint }, null);
		// The padded name trims to the existing phi3 row, whose typed alias must survive. mistral
		// gets a parameter string of 7.2B but no size, so it ends with an automatic alias and a
		// null InstalledSizeGB.
		catalog.refresh(ctx, new String[] { " phi3:3.8b ", "mistral:7b" }, Map.of("mistral:7b", "7.2B"));
		// The rows are joined in descending technical name order, so phi3 comes before mistral.
		assertEquals("Asistente liviano 2.2|Mistral (7B) null", DB.getSQLValueString(null, "SELECT string_agg(Alias"
				+ "||' '||COALESCE(InstalledSizeGB::text,'null'),'|' ORDER BY TechnicalName DESC) FROM AJ_PIA_Model WHERE"
				+ " Endpoint=? AND TechnicalName IN ('phi3:3.8b','mistral:7b')", endpoint));
		// A comma decimal with an upper-case B parses as 1.5, and an m suffix means millions, so
		// 350m is 0.35 billion.
		assertEquals(1.5, OllamaModelCatalog.parameterBillions("deepseek-r1:1,5B"));
		assertEquals(0.35, OllamaModelCatalog.parameterBillions("tiny:350m"));
		// The -64k tag after the size is dropped from the model name, while the version stays as
		// Qwen 3.8 and the size shows as (27B).
		assertEquals("Analítica extendida — Qwen 3.8 (27B)", OllamaModelCatalog.automaticAlias("qwen3.8:27b-64k", null));
		// Normalising trims spaces, lower-cases the scheme and drops a trailing slash; an endpoint
		// with a path such as /api is refused.
		assertEquals("http://127.0.0.1:11434", OllamaModelCatalog.normalizeEndpoint(" HTTP://127.0.0.1:11434/ "));
		assertThrows(IllegalArgumentException.class, () -> OllamaModelCatalog.normalizeEndpoint("http://ollama:11434/api"));
	}
}
