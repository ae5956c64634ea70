/*
 * Holds a guide's identifiers, introduction and an ordered, unmodifiable list of steps, each
 * carrying its target, condition, tab and how it advances; the shorter constructors fill defaults
 * and delegate to the longer ones.
 */
package org.telnolia.ai.training;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An immutable training guide and its ordered steps. */
public final class TrainingGuide {
	public final int id;
	public final int windowId;
	public final int formId;
	public final String value;
	public final String introduction;
	public final List<Step> steps;

	public TrainingGuide(int id, int windowId, String introduction, List<Step> steps) {
		// A guide without a form uses form ID 0.
		this(id, windowId, 0, introduction, steps);
	}

	public TrainingGuide(int id, int windowId, int formId, String introduction, List<Step> steps) {
		// An empty value makes isBasicSalesOrder false.
		this(id, windowId, formId, "", introduction, steps);
	}

	public TrainingGuide(int id, int windowId, int formId, String value, String introduction, List<Step> steps) {
		this.id = id;
		this.windowId = windowId;
		this.formId = formId;
		this.value = value;
		this.introduction = introduction;
		// Copied before wrapping, so later changes to the caller's list do not reach the guide.
		this.steps = Collections.unmodifiableList(new ArrayList<>(steps));
	}

	public boolean isBasicSalesOrder() {
		return "SALES_ORDER_BASIC".equals(value);
	}

	/**
	 * Immutable step of a guide; the engine reads its mode, target, condition, tab and expression.
	 */
	public static final class Step {
		public final int id, chapterId, tabId;
		public final String code, instruction, help, target, condition, pose, sceneType, enforcement, targetKind, conditionExpression;
		public final String title, advanceMode, piaQuery, suggestionSql, aiInstruction;
		/**
		 * Defaults: IDs 0, pose pointing_right, scene REQUIRED, enforcement REQUIRE, no
		 * expression, and target kind TOOLBAR for targets starting with @, otherwise FIELD.
		 */
		public Step(String code, String instruction, String help, int tabId, String target, String condition) {
			this(0, 0, code, instruction, help, tabId, target, condition, "pointing_right", "REQUIRED", "REQUIRE",
					target != null && target.startsWith("@") ? "TOOLBAR" : "FIELD", null);
		}
		public Step(int id, int chapterId, String code, String instruction, String help, int tabId, String target, String condition,
				String pose, String sceneType, String enforcement, String targetKind, String conditionExpression) {
			// Title and AI fields stay null and the advance mode is AUTO.
			this(id, chapterId, code, instruction, help, tabId, target, condition, pose, sceneType, enforcement,
					targetKind, conditionExpression, null, "AUTO", null, null, null);
		}
		public Step(int id, int chapterId, String code, String instruction, String help, int tabId, String target, String condition,
				String pose, String sceneType, String enforcement, String targetKind, String conditionExpression,
				String title, String advanceMode, String piaQuery, String suggestionSql, String aiInstruction) {
			this.title = title;
			// A null advance mode becomes AUTO, the mode next skips for optional steps.
			this.advanceMode = advanceMode == null ? "AUTO" : advanceMode; this.piaQuery = piaQuery;
			this.suggestionSql = suggestionSql; this.aiInstruction = aiInstruction;
			this.id = id; this.chapterId = chapterId; this.code = code; this.instruction = instruction; this.help = help;
			this.tabId = tabId; this.target = target; this.condition = condition;
			this.pose = pose; this.sceneType = sceneType; this.enforcement = enforcement;
			this.targetKind = targetKind; this.conditionExpression = conditionExpression;
		}
	}
}
