/*
 * Checks against the host database that saving a new MovementDate on a completed customer shipment
 * is refused while MOVEMENTDATE_CHANGE_COMPLETED is Y. A completed vendor receipt and a draft
 * shipment are still allowed. Setting the switch to N lets the shipment's date change. The test
 * creates the switch itself and deletes it in a finally block, so no other test sees it.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.adempiere.exceptions.AdempiereException;
import org.adempiere.model.GenericPO;
import org.compiere.model.MSysConfig;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class BlockMovementDateChangeValidatorTest extends HostTestBase {

	/**
	 * Every row is stored on DAY, and every moveDate save tries NEXT_DAY, so a refused save leaves
	 * DAY in place.
	 */
	private static final Timestamp DAY = Timestamp.valueOf("2026-03-02 00:00:00"),
			NEXT_DAY = Timestamp.valueOf("2026-03-03 00:00:00");

	@Test
	void aCompletedShipmentKeepsItsMovementDateOnlyWhileTheSwitchIsOn() {
		// The three documents differ in one rule each: the first is completed with movement type
		// C-, the second is a vendor receipt (V+), and the third is still in draft (DR).
		int shipment = insert("M_InOut", "C_DocType_ID", docType("Entrega cliente", "MMS"), "DocumentNo", "ENT-BLOQ",
				"DocStatus", "CO", "MovementType", "C-", "IsSOTrx", true, "MovementDate", DAY);
		int receipt = insert("M_InOut", "C_DocType_ID", docType("Recepción proveedor", "MMR"), "DocumentNo", "REC-BLOQ",
				"DocStatus", "CO", "MovementType", "V+", "IsSOTrx", false, "MovementDate", DAY);
		int draft = insert("M_InOut", "C_DocType_ID", docType("Entrega cliente", "MMS"), "DocumentNo", "ENT-BORR",
				"DocStatus", "DR", "MovementType", "C-", "IsSOTrx", true, "MovementDate", DAY);
		int setting = setting("MOVEMENTDATE_CHANGE_COMPLETED", "Y");
		try {
			AdempiereException refused = assertThrows(AdempiereException.class, () -> moveDate(shipment));
			assertTrue(refused.getMessage().contains("No se puede cambiar la Fecha de Movimiento del documento Entrega Cliente"
					+ " porque ya está finalizado. Documento: ENT-BLOQ."), refused.getMessage());
			// A vendor receipt and a shipment still in draft are not blocked.
			moveDate(receipt);
			moveDate(draft);

			DB.executeUpdateEx("UPDATE AD_SysConfig SET Value='N' WHERE AD_SysConfig_ID=?", new Object[] { setting }, null);
			// The cache is reset so that the next save reads 'N' instead of the cached 'Y'.
			MSysConfig.resetCache();
			moveDate(shipment);
			// The stored date is read back to prove the save reached the row.
			assertEquals(NEXT_DAY, DB.getSQLValueTS(null, "SELECT MovementDate FROM M_InOut WHERE M_InOut_ID=?", shipment));
		} finally {
			DB.executeUpdateEx("DELETE FROM AD_SysConfig WHERE AD_SysConfig_ID=?", new Object[] { setting }, null);
			MSysConfig.resetCache();
		}
	}

	private static int docType(String name, String baseType) {
		// IsSOTrx is true only for the MMS base type, so shipments are sales-side and receipts
		// purchase-side.
		return insert("C_DocType", "Name", name, "PrintName", name, "DocBaseType", baseType, "IsSOTrx", "MMS".equals(baseType));
	}

	/** Saves the record with the next day as its movement date, as a window does. */
	private static void moveDate(int shipment) {
		// The row is loaded with no transaction name, so saveEx runs the model validators and
		// writes outside any test transaction.
		PO po = new GenericPO("M_InOut", Env.getCtx(), shipment, null);
		po.set_ValueOfColumn("MovementDate", NEXT_DAY);
		po.saveEx();
	}
}
