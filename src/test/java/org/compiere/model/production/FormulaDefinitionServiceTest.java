/*
 * Tests JSON formula definitions. Validation trims an attribute formula to its canonical form and
 * refuses a reference to an unknown attribute. An attribute formula is evaluated for a product
 * from its fixed values. Scalar ("S") terms are computed once, and row ("R") terms only inside
 * SUM, once per row. The formula helper builds version 1 JSON from an expression, a result scale
 * and the raw text of the terms.
 */
package org.compiere.model.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FormulaDefinitionServiceTest extends ProductionTestBase {

	private static String formula(String expression, int scale, String terms) {
		// Terms are pasted verbatim inside the brackets, so an empty string gives an empty array;
		// the expression is not escaped, so it must not contain quotes.
		return "{\"version\":1,\"expression\":\"" + expression + "\",\"terms\":[" + terms + "],\"resultScale\":" + scale
				+ "}";
	}

	@Test
	void anAttributeFormulaIsValidatedToItsCanonicalFormAndEvaluatedForAProductButNotOverAnUnknownAttribute() {
		int width = numberAttribute("Ancho cm", false), length = numberAttribute("Largo cm", false);
		int area = insert("M_Attribute", "Name", "Área m2", "AttributeValueType", "F", "IsInstanceAttribute", true,
				"IsMandatory", false);
		// The expression has surrounding spaces; similar compares the JSON regardless of key order
		// and shows that the canonical form is the trimmed expression.
		String canonical = FormulaDefinitionService.validateAttributeFormula(Env.getCtx(), area,
				formula("  attribute." + width + " * attribute." + length + " / 10000 ", 4, ""), trxName);
		assertTrue(new JSONObject(canonical).similar(
				new JSONObject(formula("attribute." + width + " * attribute." + length + " / 10000", 4, ""))), canonical);
		// Stores the canonical JSON with no transaction name, so the write does not go through
		// trxName.
		DB.executeUpdateEx("UPDATE M_Attribute SET AJ_FormulaJSON=? WHERE M_Attribute_ID=?", new Object[] { canonical, area },
				null);
		int set = insert("M_AttributeSet", "Name", "Plancha", "IsInstanceAttribute", true, "MandatoryType", "N");
		insert("M_AttributeUse", "M_AttributeSet_ID", set, "M_Attribute_ID", area, "SeqNo", 10);
		int sheet = product("PLANCHA", 0, set);
		fixedValue(sheet, width, BigDecimal.valueOf(120));
		fixedValue(sheet, length, BigDecimal.valueOf(80));

		// 120 * 80 / 10000 = 0.96, which the result scale of 4 turns into 0.9600.
		assertEquals(new BigDecimal("0.9600"),
				FormulaDefinitionService.evaluateAttribute(Env.getCtx(), area, sheet, 0, Map.of(), trxName));
		// Attribute id 999999999 has no matching attribute, so validation refuses it with the
		// authorization message.
		assertEquals("El atributo no está autorizado para esta compañía y rol.", assertThrows(AdempiereException.class,
				() -> FormulaDefinitionService.validateAttributeFormula(Env.getCtx(), area,
						formula("attribute." + width + " * attribute.999999999", 4, ""), trxName)).getMessage());
	}

	@Test
	void scalarTermsAreComputedOnceRowTermsPerRowUnderSumAndFaultsAreToldByName() {
		String shares = "{\"key\":\"base\",\"scope\":\"S\",\"expression\":\"order.qty * 2\"},"
				+ "{\"key\":\"share\",\"scope\":\"R\",\"expression\":\"component.qty * component.percent / 100\"}";
		List<Map<String, BigDecimal>> rows = List.of(
				Map.of("component.qty", BigDecimal.TEN, "component.percent", BigDecimal.valueOf(50)),
				Map.of("component.qty", BigDecimal.valueOf(4), "component.percent", BigDecimal.valueOf(25)));
		// base = 3 * 2 = 6; the share rows give 10 * 50 / 100 = 5 and 4 * 25 / 100 = 1, so SUM is
		// 6; 6 + 6 = 12 at scale 2 gives 12.00.
		assertEquals(new BigDecimal("12.00"), FormulaDefinitionService.evaluateFormulaJSON(
				formula("base + SUM(share)", 2, shares), Map.of("order.qty", BigDecimal.valueOf(3)), rows));

		// A row term referenced outside SUM is refused at validation time.
		assertEquals("Fórmula JSON inválida: El término de fila share sólo se puede usar dentro de SUM.",
				assertThrows(AdempiereException.class, () -> FormulaDefinitionService.validateFormulaJSON(
						formula("base + share", 2, shares))).getMessage());
		assertEquals("Fórmula JSON inválida: SUM no puede usarse dentro de SUM ni en un término de fila.",
				assertThrows(AdempiereException.class, () -> FormulaDefinitionService.validateFormulaJSON(
						formula("SUM(SUM(share))", 2, shares))).getMessage());
		// The missing input is reported by name, here order.qty, read through the scalar term
		// base.
		assertEquals("No se pudo calcular el atributo: Falta el valor de order.qty.", assertThrows(AdempiereException.class,
				() -> FormulaDefinitionService.evaluateFormulaJSON(formula("base", 2, shares), Map.of(), rows)).getMessage());
		// order.qty - 3 is 0 when order.qty is 3, so the division is refused rather than returning
		// a value.
		assertEquals("No se pudo calcular el atributo: División por cero.", assertThrows(AdempiereException.class,
				() -> FormulaDefinitionService.evaluateFormulaJSON(formula("1 / (order.qty - 3)", 2, ""),
						Map.of("order.qty", BigDecimal.valueOf(3)), List.of())).getMessage());
	}
}
