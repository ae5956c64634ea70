/*
 * Decides which guide step is due by testing each step against a Snapshot of observed state:
 * header, line and per-tab values, started and saved tabs, and the sets of confirmed, clicked,
 * completed and passed steps. next scans a range for the first unsatisfied step, skipping
 * automatic optional or advisory ones; nextVisible also stops at a step bound to another tab;
 * nextSalesScene holds the current step until the learner interacts, then looks one step ahead.
 * satisfied checks advance mode, tab and required validations before the step's condition.
 */
package org.telnolia.ai.training;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Decides which step of a training guide is due from the observed state.
 */
public final class TrainingEngine {

	private TrainingEngine() {
	}

	/** Observed training state. */
	public static final class Snapshot {
		public boolean started;
		public boolean headerSaved;
		public boolean lineSaved;
		public boolean completed;
		public boolean salesPriceList;
		public boolean hasCompletionLine;
		public final Map<String, Object> header = new HashMap<>();
		public final Map<String, Object> line = new HashMap<>();
		/**
		 * Values per tab ID; once any tab is tracked, steps bound to other tabs read no values.
		 */
		public final Map<Integer, Map<String, Object>> tabs = new HashMap<>();
		public final Set<Integer> startedTabs = new HashSet<>();
		public final Set<Integer> savedTabs = new HashSet<>();
		public final Set<String> confirmedSteps = new HashSet<>();
		public final Set<String> clickedSteps = new HashSet<>();
		public final Set<String> completedActions = new HashSet<>();
		public final Set<String> passedSteps = new HashSet<>();
	}

	/** Returns the first unsatisfied step index, or the guide length when complete. */
	public static int next(TrainingGuide guide, Snapshot s) {
		return next(guide, s, 0);
	}

	public static int next(TrainingGuide guide, Snapshot s, int startIndex) {
		return next(guide, s, startIndex, guide.steps.size());
	}

	public static int next(TrainingGuide guide, Snapshot s, int startIndex, int endExclusive) {
		// Both bounds are clamped to the step list, so out-of-range arguments do not throw; a
		// start beyond the end returns end.
		int end = Math.max(0, Math.min(endExclusive, guide.steps.size()));
		for (int i = Math.max(0, Math.min(startIndex, end)); i < end; i++) {
			TrainingGuide.Step step = guide.steps.get(i);
			// Automatic optional steps, and conditional ones that only advise, do not hold up this
			// scan.
			if ("AUTO".equals(step.advanceMode)
					&& ("OPTIONAL".equals(step.sceneType)
							|| ("CONDITIONAL".equals(step.sceneType) && "ADVICE".equals(step.enforcement))))
				continue;
			if (!satisfied(step, s))
				return i;
		}
		return end;
	}

	/** Finds the next learner task that is due in the open tab. */
	public static int nextVisible(TrainingGuide guide, Snapshot snapshot, int cursor, int end, int activeTab) {
		int index;
		for (index = Math.max(0, cursor); index < end; index++) {
			TrainingGuide.Step candidate = guide.steps.get(index);
			boolean optional = "OPTIONAL".equals(candidate.sceneType)
					|| ("CONDITIONAL".equals(candidate.sceneType) && "ADVICE".equals(candidate.enforcement));
			boolean explicitlyContinued = snapshot.confirmedSteps.contains(candidate.code);
			// An optional field step counts as done once its field has a value, except in the
			// basic sales order, where only automatic steps qualify.
			boolean providedOptional = optional
					&& (!guide.isBasicSalesOrder() || "AUTO".equals(candidate.advanceMode))
					&& "FIELD".equals(candidate.targetKind) && present(values(candidate, snapshot).get(candidate.target));
			boolean due = optional ? !explicitlyContinued && !providedOptional : !satisfied(candidate, snapshot);
			// In the basic sales order, satisfied save steps of a saved tab do not stop a tab switch.
			boolean headerRemainsAvailable = guide.isBasicSalesOrder() && !due
					&& ("HEADER_SAVED".equals(candidate.condition) || "LINE_SAVED".equals(candidate.condition))
					&& snapshot.savedTabs.contains(candidate.tabId);
			// A step in another tab stops the scan so the caller can send the learner there,
			// unless it was passed or is a satisfied save step of a saved tab.
			if (candidate.tabId > 0 && candidate.tabId != activeTab
					&& !snapshot.passedSteps.contains(candidate.code) && !headerRemainsAvailable)
				return index;
			if (due)
				return index;
		}
		// With nothing due this is end, or the cursor itself when it already starts past end.
		return index;
	}

	public static int nextSalesScene(TrainingGuide guide, Snapshot snapshot, int index, int end, int activeTab,
			boolean interacted, boolean justCompleted) {
		// index must be a valid step index, since get throws otherwise.
		TrainingGuide.Step current = guide.steps.get(index);
		// Stay on the current step until the learner has interacted with it.
		if (current.tabId > 0 && !interacted
				&& (!"CLICK".equals(current.advanceMode) || !snapshot.clickedSteps.contains(current.code))
				&& (!justCompleted || !"COMPLETE".equals(current.condition)))
			return index;

		// Count the interaction as a temporary confirmation while looking one step ahead.
		boolean didReportOptional = interacted && snapshot.confirmedSteps.add(current.code);
		// Set.add is false when the code was already confirmed, so only a confirmation added here
		// is removed again and the snapshot ends unchanged.
		try {
			// The range covers at most the single step at index.
			return nextVisible(guide, snapshot, index, Math.min(index + 1, end), activeTab);
		} finally {
			if (didReportOptional)
				snapshot.confirmedSteps.remove(current.code);
		}
	}

	public static boolean satisfied(TrainingGuide.Step step, Snapshot s) {
		// Order matters: confirm, menu and click modes decide on their own, before any tab,
		// validation or condition check.
		if ("CONFIRM".equals(step.advanceMode))
			return s.confirmedSteps.contains(step.code);
		if (step.target.startsWith("@Menu:"))
			return Boolean.TRUE.equals(s.header.get(step.target));
		if ("CLICK".equals(step.advanceMode))
			return s.clickedSteps.contains(step.code);
		if ("VALUE_CONFIRM".equals(step.advanceMode) && !s.confirmedSteps.contains(step.code))
			return false;
		// Once tabs are tracked, a step whose tab is not among them is not yet satisfied.
		if (step.tabId > 0 && !s.tabs.isEmpty() && !s.tabs.containsKey(step.tabId))
			return false;
		// A step is not satisfied while a required validation fails.
		if (!validationFailures(step, s, "REQUIRE").isEmpty())
			return false;
		if ("ACTION".equals(step.targetKind))
			return s.completedActions.contains(step.code);
		Object value = values(step, s).get(step.target);
		switch (step.condition) {
			case "NEW":
				// Reads the tab's started flag when the tab is tracked, otherwise the global
				// started flag.
				return s.tabs.containsKey(step.tabId) ? s.startedTabs.contains(step.tabId) : s.started;
			case "VALUE":
				return present(value);
			case "DEFINED":
				return value != null && !value.toString().trim().isEmpty();
			case "POSITIVE":
				// E.g. 2.5 is positive, but the string "2.5" fails the Number check.
				return value instanceof Number && new BigDecimal(value.toString()).signum() > 0;
			case "NEGATIVE":
				return value instanceof Number && new BigDecimal(value.toString()).signum() < 0;
			case "BALANCED":
				return balanced(values(step, s), "TotalDr", "TotalCr");
			case "SALES_PRICELIST":
				return s.salesPriceList;
			case "HEADER_SAVED":
				return s.tabs.containsKey(step.tabId) ? s.savedTabs.contains(step.tabId) : s.headerSaved;
			case "LINE_SAVED":
				return s.lineSaved;
			case "COMPLETE":
				// Completion also needs a saved line or a completion line.
				return s.completed && (s.lineSaved || s.hasCompletionLine);
			case "DOCUMENT_COMPLETED":
				return s.completed;
		}
		// Unknown conditions throw here; a null condition throws NullPointerException from the
		// string switch first.
		throw new IllegalArgumentException("Condición de entrenamiento no soportada: " + step.condition);
	}

	public static String validationFailures(TrainingGuide.Step step, Snapshot s, String behavior) {
		// satisfied treats an empty returned string as no failure.
		return TrainingValidations.decode(step.conditionExpression).failures(values(step, s), behavior);
	}

	private static Map<String, Object> values(TrainingGuide.Step step, Snapshot s) {
		Map<String, Object> tab = s.tabs.get(step.tabId);
		if (tab != null)
			return tab;
		// A step bound to a tab that is not tracked reads no values.
		if (step.tabId > 0 && !s.tabs.isEmpty())
			return Collections.emptyMap();
		// Without tracked tabs, tab 187 reads the line map and every other tab the header map.
		return step.tabId == 187 ? s.line : s.header;
	}

	private static boolean balanced(Map<String, Object> values, String debit, String credit) {
		Object dr = values.get(debit), cr = values.get(credit);
		if (!(dr instanceof Number) || !(cr instanceof Number))
			return false;
		BigDecimal d = new BigDecimal(dr.toString()), c = new BigDecimal(cr.toString());
		// E.g. TotalDr 100 and TotalCr 100.00 balance, since compareTo ignores scale; zero on both
		// sides does not.
		return d.signum() > 0 && c.signum() > 0 && d.compareTo(c) == 0;
	}

	public static boolean present(Object v) {
		if (v == null)
			return false;
		if (v instanceof Number)
			return new BigDecimal(v.toString()).signum() > 0;
		return !v.toString().trim().isEmpty();
	}

	public static boolean changedRecord(int previous, int observed, boolean newRecord) {
		return changedRecord(previous, observed, newRecord, false);
	}

	public static boolean changedRecord(int previous, int observed, boolean newRecord, boolean actionTransition) {
		// E.g. previous 5, observed 7, no action transition: changed; observed 0 is no change;
		// previous 0 is never a change.
		return previous > 0 && (newRecord || (observed > 0 && observed != previous && !actionTransition));
	}

	/** A new record resets tracking; otherwise the last positive record ID is kept. */
	public static int trackedRecord(int previous, int observed, boolean newRecord) {
		if (newRecord)
			return 0;
		// E.g. previous 5 with observed 0 keeps 5; observed 7 yields 7.
		return observed > 0 ? observed : previous;
	}

	/**
	 * Skips leading @Info: steps and returns the index of the following @Menu:
	 * step, or -1 when there is none.
	 */
	public static int openingMenuIndex(TrainingGuide guide, int startIndex, int endExclusive) {
		int end = Math.max(0, Math.min(endExclusive, guide.steps.size()));
		int index = Math.max(0, Math.min(startIndex, end));
		while (index < end && guide.steps.get(index).target.startsWith("@Info:")) {
			index++;
		}
		return index < end && guide.steps.get(index).target.startsWith("@Menu:") ? index : -1;
	}
}
