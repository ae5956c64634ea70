/*
 * Checks the stock movement validator. With EK_AUTO_CREATE_PRODUCTION_WEB on, completing a
 * movement of a bill-of-materials product creates an in-progress production of that kit at the
 * destination, links it to the line, and stamps the transport time. A linked movement can no
 * longer be voided. Completion and void are both refused when the locator they take stock from
 * lacks it, and a negative line reverses the direction of that check.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MMovement;
import org.compiere.model.MMovementLine;
import org.compiere.model.MProduction;
import org.compiere.model.MStorage;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;

class EKModelMovementValidatorTest extends CostingTestBase {

	@Test
	void aWebMovementMakesTheProductionOfItsKitAndCannotBeVoidedAfterwards() {
		int bag = product("BOLSA-WEB", 0, 0);
		int kit = insert("M_Product", "Value", "KIT-WEB", "Name", "Kit web", "C_UOM_ID", unit, "ProductType", "I",
				"IsStocked", true, "IsBOM", true);
		// Each kit is made of two bags.
		bom(kit, 0, bag, BigDecimal.valueOf(2));
		int dispatch = locator("DESPACHO-WEB");
		// Five kits are in the base locator, where every movement built here takes its stock from.
		stock(kit, locator, 5);
		MMovement movement = movement(kit, dispatch, 3);

		// The switch exists only while the movement completes.
		withSetting("EK_AUTO_CREATE_PRODUCTION_WEB", "Y", () -> assertTrue(movement.processIt("CO"), movement.getProcessMsg()));
		movement.saveEx();

		MMovementLine line = movement.getLines(true)[0];
		// The validator stores the production id on the movement line.
		MProduction production = new MProduction(Env.getCtx(), line.get_ValueAsInt("M_Production_ID"), trxName);
		assertEquals(kit, production.getM_Product_ID());
		// The production is for the 3 moved kits at the destination locator and stays in progress
		// (IP), with two lines.
		assertEquals(0, BigDecimal.valueOf(3).compareTo(production.getProductionQty()));
		assertEquals(dispatch, production.getM_Locator_ID());
		assertEquals("IP", production.getDocStatus());
		assertEquals(2, production.getLines().length);
		assertTrue(movement.get_Value("AJ_TransportDateTime") != null);

		// The void message names the line (10), the production's document number and its id.
		assertEquals("No se puede anular el movimiento " + movement.getDocumentNo() + " porque la linea 10 esta vinculada"
				+ " a la produccion " + production.getDocumentNo() + " (ID " + production.get_ID() + ").",
				assertThrows(AdempiereException.class, () -> movement.processIt("VO")).getMessage());
	}

	@Test
	void aMovementNeedsStockWhereItTakesItFromAndBackWhereItLeftIt() {
		int paint = product("PINTURA-MOV", 0, 0);
		int shelf = locator("ESTANTE-MOV");
		stock(paint, locator, 4);
		MMovement tooMuch = movement(paint, shelf, 6);
		// 6 units are requested but only 4 are in the base locator, so completion is refused.
		assertTrue(assertThrows(AdempiereException.class, () -> tooMuch.processIt("CO")).getMessage().startsWith(
				"No es posible completar el movimiento porque no existe stock suficiente en la ubicación de salida."));

		MMovement movement = movement(paint, shelf, 4);
		assertTrue(movement.processIt("CO"), movement.getProcessMsg());
		movement.saveEx();
		// One of the four units leaves the shelf before the movement is voided.
		stock(paint, shelf, -1);
		AdempiereException refused = assertThrows(AdempiereException.class, () -> movement.processIt("VO"));
		// The void must take the 4 units back from the shelf, which now holds 3.
		assertTrue(refused.getMessage().contains("Disponible: 3\nRequerido: 4"), refused.getMessage());

		// A negative line brings the three units back from the shelf, so its void takes them from the first locator.
		MMovement back = movement(paint, shelf, -3);
		assertTrue(back.processIt("CO"), back.getProcessMsg());
		back.saveEx();
		assertTrue(back.processIt("VO"), back.getProcessMsg());
	}

	private int locator(String value) {
		// The value also serves as X, so every locator created here has distinct coordinates in
		// the base warehouse.
		return insert("M_Locator", "M_Warehouse_ID", warehouse(), "Value", value, "X", value, "Y", "1", "Z", "1",
				"PriorityNo", 60, "IsDefault", false);
	}

	private void stock(int product, int locatorId, int qty) {
		// Adds on-hand quantity directly with no document, in the test's transaction; a negative
		// quantity removes stock.
		MStorage.add(Env.getCtx(), warehouse(), locatorId, product, 0, 0, BigDecimal.valueOf(qty), BigDecimal.ZERO,
				BigDecimal.ZERO, trxName);
	}

	private MMovement movement(int product, int locatorTo, int qty) {
		MMovement movement = new MMovement(Env.getCtx(), 0, trxName);
		// Each movement gets a new document type row.
		movement.setC_DocType_ID(docType("Movimiento web", "MMM"));
		movement.setMovementDate(DAY);
		movement.saveEx();
		MMovementLine line = new MMovementLine(movement);
		line.setM_Product_ID(product);
		// Every line leaves from the base locator for the given destination; a negative quantity
		// reverses the direction.
		line.setM_Locator_ID(locator);
		line.setM_LocatorTo_ID(locatorTo);
		line.setMovementQty(BigDecimal.valueOf(qty));
		line.saveEx();
		return movement;
	}
}
