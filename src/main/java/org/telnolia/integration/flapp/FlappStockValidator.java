/*
 * Model validator that passes each newly created inventory transaction to
 * FlappStockCapture.enqueue, as long as it belongs to a client above zero and moves a non-zero
 * quantity. It registers for MTransaction only when all three Flapp stock tables exist in the
 * adempiere schema; otherwise it logs a warning and stays inactive.
 */
package org.telnolia.integration.flapp;

import org.compiere.model.MClient;
import org.compiere.model.MTransaction;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;

public final class FlappStockValidator implements ModelValidator {

	@Override
	public void initialize(final ModelValidationEngine engine, final MClient client) {
		// to_regclass returns null instead of failing for a missing table, so one query checks all
		// three tables and yields 1 only when each exists.
		final int installed = DB.getSQLValueEx(null,
				"SELECT CASE WHEN to_regclass('adempiere.aj_flappstockconfig') IS NOT NULL\n"
						+ "              AND to_regclass('adempiere.aj_flappstockevent') IS NOT NULL\n"
						+ "              AND to_regclass('adempiere.aj_flappstockcurrent') IS NOT NULL\n"
						+ "            THEN 1 ELSE 0 END\n");
		// Returning before addModelChange means modelChange is never called until the schema is
		// complete and the validator is initialized again.
		if (installed != 1) {
			CLogger.getCLogger(FlappStockValidator.class).warning("Captura de stock Flapp deshabilitada. "
					+ "Completa la instalación del esquema antes de activar el validador.");
			return;
		}
		engine.addModelChange(MTransaction.Table_Name, this);
	}

	@Override
	public String modelChange(final PO po, final int type) {
		// Only inserts are captured; updates and deletes of transactions are ignored.
		if (type != ModelValidator.TYPE_AFTER_NEW || !(po instanceof MTransaction)) {
			return null;
		}
		final MTransaction movement = (MTransaction) po;
		// Rows with client id 0 or below are skipped, and so are movements whose quantity is
		// exactly zero.
		if (movement.getAD_Client_ID() <= 0 || movement.getMovementQty().signum() == 0) {
			return null;
		}
		FlappStockCapture.enqueue(movement);
		// Returning null never blocks the transaction from being saved.
		return null;
	}

	@Override
	public int getAD_Client_ID() {
		return 0;
	}

	@Override
	public String login(final int orgId, final int roleId, final int userId) {
		return null;
	}

	@Override
	public String docValidate(final PO po, final int timing) {
		return null;
	}
}
