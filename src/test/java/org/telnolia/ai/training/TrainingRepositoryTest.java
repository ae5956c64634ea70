/*
 * Tests the training repository on rows built by guide(). It loads a published guide with its
 * steps and catalog topics, starts a session, records an event and progress, and finds example
 * customers. Progress recorded by step code sets the session's current step and keeps the guide
 * version, and an unknown event type is refused. A guide whose catalog node is unpublished cannot
 * be loaded, although loadVersion still returns it.
 */
package org.telnolia.ai.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnolia.ai.AssistantFixtures.row;

import java.sql.Timestamp;
import java.util.List;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantFixtures;
import org.telnolia.test.HostTestBase;

class TrainingRepositoryTest extends HostTestBase {
	private final TrainingRepository repository = new TrainingRepository();

	/** A published client-0 guide under a published catalog chapter node, with one chapter and two steps. */
	static int[] guide(String value, String nodePublished) {
		int block = row("AJ_AI_TrainingCatalogNode", "NodeType", "BLOCK", "Value", value + "-B", "Name", "Ventas",
				"IsPublished", "Y");
		int guide = row("AJ_AI_TrainingGuide", "Value", value, "Name", "Orden de venta", "IsPublished", "Y",
				"VersionNo", 2, "Introduction", "Crea tu primera orden");
		int node = row("AJ_AI_TrainingCatalogNode", "Parent_ID", block, "NodeType", "CHAPTER", "Value", value,
				"Name", "Orden de venta", "IsPublished", nodePublished, "AJ_AI_TrainingGuide_ID", guide);
		int chapter = row("AJ_AI_TrainingChapter", "AJ_AI_TrainingGuide_ID", guide, "Value", "CAP1", "Name",
				" Encabezado ", "SeqNo", 10, "PreparationType", "SALES_ORDER");
		int first = row("AJ_AI_TrainingStep", "AJ_AI_TrainingGuide_ID", guide, "AJ_AI_TrainingChapter_ID", chapter,
				"Value", "CLIENTE", "SeqNo", 10, "TargetKey", "C_BPartner_ID", "Instruction", "Elige el cliente");
		int second = row("AJ_AI_TrainingStep", "AJ_AI_TrainingGuide_ID", guide, "AJ_AI_TrainingChapter_ID", chapter,
				"Value", "GUARDAR", "SeqNo", 20, "TargetKey", "SAVE", "Instruction", "Guarda la orden");
		return new int[] { guide, node, chapter, first, second };
	}

	@Test
	void learnerStartsAGuideRecordsProgressAndEventsAndGetsExampleCustomers() throws Exception {
		int[] course = guide("TRAIN-REPO", "Y");
		TrainingGuide loaded = repository.load(course[0]);
		assertEquals("TRAIN-REPO", loaded.value);
		assertEquals(List.of("CLIENTE", "GUARDAR"), loaded.steps.stream().map(step -> step.code).toList());
		TrainingCatalogNode chapterNode = repository.loadCatalog().stream()
				.filter(node -> node.id == course[1]).findFirst().orElseThrow();
		// Topics come from chapter names with the surrounding spaces trimmed.
		assertEquals(List.of("Encabezado"), chapterNode.topics);
		assertEquals("SALES_ORDER", repository.chapterPreparation(course[0], course[2]));

		// The guide and chapter ids come last; the session is bound to them for the event and
		// progress calls below.
		int session = repository.start(CLIENT, ORG, USER, CLIENT, ROLE, ORG, ROLE, course[0], course[2]);
		repository.event(session, CLIENT, ORG, USER, course[2], course[3], "STEP_COMPLETED", "Cliente elegido");
		// Progress by the code GUARDAR sets CurrentStep_ID to the second step, which the query
		// below checks.
		repository.progress(session, CLIENT, USER, "GUARDAR", 0, "COMPLETE");
		// A later progress call with a null step and EXITED leaves CurrentStep as GUARDAR and the
		// status as COMPLETE, and FinishedAt stays set.
		repository.progress(session, CLIENT, USER, null, 0, "EXITED");
		// The 2 is the guide's VersionNo carried onto the session, and the final 1 means
		// FinishedAt is not null.
		assertEquals("GUARDAR|COMPLETE|2|1", DB.getSQLValueString(null, "SELECT CurrentStep||'|'||TrainingStatus||'|'"
				+ "||GuideVersionNo||'|'||(FinishedAt IS NOT NULL)::int FROM AJ_AI_TrainingSession "
				+ "WHERE AJ_AI_TrainingSession_ID=? AND CurrentStep_ID=?", session, course[4]));
		assertEquals(1, DB.getSQLValue(null, "SELECT COUNT(*) FROM AJ_AI_TrainingEvent WHERE AJ_AI_TrainingSession_ID=?"
				+ " AND EventType='STEP_COMPLETED' AND AJ_AI_TrainingStep_ID=?", session, course[3]));
		// STEP_SKIPPED is refused with IllegalArgumentException, while STEP_COMPLETED was accepted
		// above.
		assertThrows(IllegalArgumentException.class,
				() -> repository.event(session, CLIENT, ORG, USER, 0, 0, "STEP_SKIPPED", null));

		AssistantFixtures.window(AssistantFixtures.SALES_ORDER, "Sales Order", true, ROLE, "C_Order", "C_OrderLine");
		AssistantFixtures.window(AssistantFixtures.BUSINESS_PARTNER, "Business Partner", true, ROLE, "C_BPartner",
				"C_BPartner_Location");
		int customer = insert("C_BPartner", "Value", "TRAIN-CLI", "Name", "Cliente de ejemplo", "IsCustomer", true);
		int prospect = insert("C_BPartner", "Value", "TRAIN-PROS", "Name", "Prospecto sin facturación", "IsCustomer", true);
		// Both partners get a sales order dated 2099; only the customer also gets a bill-to
		// location, and that is what separates them in the examples.
		for (int partner : new int[] { customer, prospect })
			insert("C_Order", "C_BPartner_ID", partner, "IsSOTrx", true, "DocumentNo", "TRAIN-" + partner,
					"DateOrdered", Timestamp.valueOf("2099-01-01 00:00:00"));
		insert("C_BPartner_Location", "C_BPartner_ID", customer, "Name", "Casa matriz", "IsBillTo", true);
		List<TrainingSuggestions.Example> examples = TrainingSuggestions.examples(Env.getCtx(),
				TrainingSuggestions.CUSTOMERS, 0);
		assertTrue(examples.stream().anyMatch(example -> example.id == customer), examples.toString());
		assertFalse(examples.stream().anyMatch(example -> example.id == prospect));
	}

	@Test
	void aGuideWhoseCatalogNodeIsWithdrawnCannotBeOpened() {
		int[] course = guide("TRAIN-HIDDEN", "N");
		assertThrows(IllegalStateException.class, () -> repository.load(course[0]));
		// loadVersion still returns the guide that load refuses, so it does not apply the catalog
		// publication check.
		assertEquals(course[0], repository.loadVersion(course[0]).id);
	}
}
