/*
 * Checks the rules applied when internal use inventory documents of base type MMI and their lines
 * are saved. The first test's document type is treated as a consumption. It needs a project and
 * then a subproject, and its lines accept any quantity of zero or more. The second test's type is
 * a plain internal use, and its lines need a quantity above zero.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInventory;
import org.junit.jupiter.api.Test;

class EKModelValidInventoryTest extends CostingTestBase {

	@Test
	void aConsumptionNeedsItsProjectAndLineAndNoLineUsesLessThanNothing() {
		int consumption = docType("Consumo de obra", "MMI");
		// The project is checked before the subproject, so a header with neither gets the project
		// message.
		assertEquals("No se puede guardar el consumo: debe tener un Proyecto asociado.",
				assertThrows(AdempiereException.class, () -> inventory(consumption)).getMessage());
		assertEquals("No se puede guardar el consumo: debe tener un Subproyecto asociado.",
				assertThrows(AdempiereException.class, () -> inventory(consumption, "C_Project_ID", 5001)).getMessage());
		// With both C_Project_ID and C_ProjectLine_ID set, the consumption header saves.
		MInventory inventory = inventory(consumption, "C_Project_ID", 5001, "C_ProjectLine_ID", 5002);

		int cement = product("CEMENTO-OBRA", 0, 0);
		// A quantity of zero is accepted on a consumption line, unlike the plain internal use in
		// the next test.
		internalUse(inventory, cement, BigDecimal.ZERO);
		internalUse(inventory, cement, BigDecimal.valueOf(3));
		assertEquals("No se puede guardar la línea: la cantidad usada debe ser cero o mayor.",
				assertThrows(AdempiereException.class, () -> internalUse(inventory, cement, BigDecimal.valueOf(-2))).getMessage());
	}

	@Test
	void anInternalUseThatIsNoConsumptionNeedsAPositiveQuantity() {
		MInventory inventory = inventory(docType("Uso interno", "MMI"));
		int glove = product("GUANTE-USO", 0, 0);
		internalUse(inventory, glove, BigDecimal.ONE);
		// This is the same zero quantity that a consumption line accepts, refused here because the
		// document is not a consumption.
		AdempiereException zero = assertThrows(AdempiereException.class,
				() -> internalUse(inventory, glove, BigDecimal.ZERO));
		assertTrue(zero.getMessage().contains("No se puede guardar la línea: la cantidad debe ser mayor a 0."), zero.getMessage());
	}
}
