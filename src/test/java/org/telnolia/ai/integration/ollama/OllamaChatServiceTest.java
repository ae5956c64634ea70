/*
 * Runs a retrieval-augmented question end to end. The model catalog is refreshed from the server,
 * llama3.1:8b is made the default and the embedding model is activated. A guide with two
 * Ilwa-ready steps is then hashed. AIRagService.buildRagContext must put the step closest to the
 * question first, and ask on the question plus that context must return the confidence and answer
 * lines exactly.
 */
package org.telnolia.ai.integration.ollama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnolia.ai.AssistantFixtures.row;

import java.util.Properties;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantFixtures;
import org.telnolia.ai.ilwa.IlwaKnowledge;
import org.telnolia.test.HostTestBase;

class OllamaChatServiceTest extends HostTestBase {
	/**
	 * Both the expected first context line and the expected answer are built from this text, so it
	 * must match the step's instruction character for character.
	 */
	private static final String PHONE = "En la ventana Usuario, los campos Email y Teléfono están en la sección Información Personal.";

	@Test
	void piaAnswersWithTheDefaultModelFromTheGuideInstructionClosestToTheQuestion() throws Exception {
		AssistantFixtures.enableAssistant();
		String endpoint = AssistantFixtures.ollama();
		new OllamaModelCatalog().refreshFromServer(AssistantFixtures.systemAdministrator());
		// Only these two rows change: both become active, and the CASE makes llama3.1:8b the sole
		// default among them.
		DB.executeUpdateEx("UPDATE AJ_PIA_Model SET IsActive='Y',IsDefault=CASE WHEN TechnicalName='llama3.1:8b' THEN 'Y'"
				+ " ELSE 'N' END WHERE Endpoint=? AND TechnicalName IN ('llama3.1:8b','nomic-embed-text:latest')",
				new Object[] { endpoint }, null);
		int guide = row("AJ_AI_TrainingGuide", "Value", "PIA-RAG", "Name", "Usuarios", "IsPublished", "Y", "IlwaReady", "Y");
		row("AJ_AI_TrainingStep", "AJ_AI_TrainingGuide_ID", guide, "Value", "CONTACTO", "SeqNo", 10, "IlwaInstruction", PHONE);
		row("AJ_AI_TrainingStep", "AJ_AI_TrainingGuide_ID", guide, "Value", "ANULAR", "SeqNo", 20, "IlwaInstruction",
				"Para anular una factura completa usa la acción Anular del documento.");
		DB.executeUpdateEx("UPDATE AJ_AI_TrainingGuide SET IlwaSourceHash=? WHERE AJ_AI_TrainingGuide_ID=?",
				new Object[] { IlwaKnowledge.sourceHash(guide), guide }, null);

		Properties ctx = Env.getCtx();
		OllamaChatService ollama = new OllamaChatService(ctx, 5000, 45000);
		String question = "¿Dónde edito el teléfono y el email de un usuario?";
		String memory = new AIRagService().buildRagContext(question, ctx, ollama);
		// Each context line reads guide name, a dash, step value, a colon and the instruction,
		// ending in a newline; the phone step must come before the step about voiding an invoice.
		assertTrue(memory.startsWith("Usuarios — CONTACTO: " + PHONE + "\n"), memory);
		// The question is followed by a CONOCIMIENTO AUTORIZADO header and the context; the reply
		// must be a CONFIANZA line of 95 and a RESPUESTA line echoing the top step.
		assertEquals("CONFIANZA: 95\nRESPUESTA: Usuarios — CONTACTO: " + PHONE,
				ollama.ask(question + "\nCONOCIMIENTO AUTORIZADO:\n" + memory));
	}
}
