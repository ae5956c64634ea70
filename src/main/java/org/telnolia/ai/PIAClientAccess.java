package org.telnolia.ai;

import java.util.Properties;

import org.compiere.model.MClientCustomization;

/** Whether Pía serves the session's company. */
public final class PIAClientAccess {
	private PIAClientAccess() {
	}

	/** Refuses unless the company's PIALevel is CHAT or COMMENTS (OFF or unset disable Pía). */
	public static void requireEnabled(Properties ctx) {
		String level = MClientCustomization.read(ctx).level("PIALevel");
		if (!"CHAT".equals(level) && !"COMMENTS".equals(level))
			throw new SecurityException("Pía no está habilitada para esta compañía.");
	}
}
