/*
 * Checks that TrainingEngine.next returns the index of the first unsatisfied step. A step counts
 * as unmet when its condition fails or a required validation rule rejects the value, and once all
 * steps pass, next returns the step count.
 */
package org.telnolia.ai.training;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class TrainingEngineTest {

	/**
	 * Only the code, target, condition and encoded validations vary; the other fields are fixed,
	 * so the engine's decision rests on those four.
	 */
	private static TrainingGuide.Step step(String code, String target, String condition, String validations) {
		return new TrainingGuide.Step(0, 0, code, "", "", 0, target, condition, "pointing_right", "REQUIRED",
				"REQUIRE", "FIELD", validations);
	}

	@Test
	void guideWaitsOnTheFirstStepThatIsNotSatisfied() {
		TrainingValidations rules = new TrainingValidations();
		TrainingValidations.Rule rule = new TrainingValidations.Rule();
		rule.field = "C_DocType_ID";
		rule.operator = "IN";
		// Expected values are separated by semicolons; 999 falls outside them and 133 inside.
		rule.expected = "132;133";
		rule.message = "Usa una orden de venta.";
		rules.rules.add(rule);
		TrainingGuide guide = new TrainingGuide(1, 143, "", List.of(
				step("bp", "C_BPartner_ID", "VALUE", null),
				step("doc", "C_DocType_ID", "VALUE", rules.encode()),
				step("qty", "QtyEntered", "POSITIVE", null)));
		TrainingEngine.Snapshot s = new TrainingEngine.Snapshot();
		// With an empty snapshot the first step has no value, so the guide waits on index 0.
		assertEquals(0, TrainingEngine.next(guide, s));

		s.header.put("C_BPartner_ID", 118);
		s.header.put("C_DocType_ID", 999);
		// The field has a value, but the required validation still fails.
		assertEquals(1, TrainingEngine.next(guide, s));
		assertEquals("Usa una orden de venta.", TrainingEngine.validationFailures(guide.steps.get(1), s, "REQUIRE"));

		s.header.put("C_DocType_ID", 133);
		s.header.put("QtyEntered", "5");
		// Only Number values are positive.
		assertEquals(2, TrainingEngine.next(guide, s));
		s.header.put("QtyEntered", 5);
		// Once all three steps pass, next returns 3, the step count, which is one past the last
		// index.
		assertEquals(3, TrainingEngine.next(guide, s));
	}
}
