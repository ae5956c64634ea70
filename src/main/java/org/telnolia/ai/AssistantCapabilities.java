package org.telnolia.ai;

import java.util.List;
import java.util.Properties;

import org.compiere.model.MClientCustomization;

/** What the assistant may do for the session's company, from its Eureka configuration. */
public final class AssistantCapabilities {
	private AssistantCapabilities() {
	}

	/** Ilwa may advise when the company's IlwaLevel is ADVISE, FILL or EXECUTE. */
	public static boolean ilwaAdvise(Properties ctx) {
		return List.of("ADVISE", "FILL", "EXECUTE").contains(MClientCustomization.read(ctx).level("IlwaLevel"));
	}

	/** Pía may help to answer Tasks when the company has Tasks consultations enabled. */
	public static boolean tasksReply(Properties ctx) {
		return MClientCustomization.read(ctx).isTaskConsultationsEnabled();
	}
}
