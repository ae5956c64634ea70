package org.compiere.model.production;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MClient;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInOutLineMA;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.DB;

/**
 * Joins the production services to the host's documents: planning and flow set-up after a production
 * is prepared, the subproduction and flow checks before it is completed, the automatic lot association
 * of a completed subproduction, the refusal to void or reactivate a planned production, and the lot
 * release of the production lots a customer shipment takes.
 */
public final class ProductionDocumentValidator implements ModelValidator {
	private int clientId = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		clientId = client == null ? -1 : client.getAD_Client_ID();
		engine.addModelChange(MProduction.Table_Name, this);
		engine.addDocValidate(MProduction.Table_Name, this);
		engine.addDocValidate(MInOut.Table_Name, this);
	}

	@Override
	public int getAD_Client_ID() { return clientId; }

	@Override
	public String login(int orgId, int roleId, int userId) { return null; }

	/** A completed subproduction gives its lot to the consumption lines of its parent, once saved as completed. */
	@Override
	public String modelChange(PO po, int type) {
		if (type != TYPE_AFTER_CHANGE || !(po instanceof MProduction production) || !po.is_ValueChanged("DocStatus")
				|| !MProduction.DOCSTATUS_Completed.equals(production.getDocStatus())
				|| ProductionData.id(production, "AJ_ParentProductionLine_ID") <= 0)
			return null;
		return run(() -> ProductionPlanningService.associateCompletedChildOutputAutomatically(production,
				ProductionWorkflowService.shouldValidateLinkedChildStock(production)));
	}

	@Override
	public String docValidate(PO po, int timing) {
		if (po instanceof MInOut shipment) {
			if (timing == TIMING_BEFORE_COMPLETE)
				return run(() -> ProductionStockService.validateShipment(shipment));
			// The lots a line takes from storage are known once the host has completed it.
			if (timing == TIMING_AFTER_COMPLETE)
				return run(() -> {
					for (MInOutLine line : shipment.getLines(false))
						ProductionStockService.validateShipmentAllocations(shipment, line,
								MInOutLineMA.get(shipment.getCtx(), line.get_ID(), shipment.get_TrxName()));
				});
			return null;
		}
		if (!(po instanceof MProduction production))
			return null;
		switch (timing) {
			case TIMING_AFTER_PREPARE:
				return run(() -> {
					linkRecipeLines(production);
					ProductionPlanningService.afterPrepare(production);
				});
			case TIMING_BEFORE_COMPLETE:
				return run(() -> ProductionPlanningService.validateCompletion(production));
			case TIMING_BEFORE_VOID:
			case TIMING_BEFORE_REACTIVATE:
			case TIMING_BEFORE_REVERSECORRECT:
			case TIMING_BEFORE_REVERSEACCRUAL:
				return run(() -> ProductionPlanningService.validateLifecycleChange(production));
			default:
				return null;
		}
	}

	/**
	 * The host's createLines writes one component line per recipe line without saying which: each
	 * line takes the recipe line of its product when the recipe has exactly one.
	 */
	private static void linkRecipeLines(MProduction production) {
		if (!ProductionData.installed() || production.getPP_Product_BOM_ID() <= 0)
			return;
		for (MProductionLine line : production.getLines()) {
			if (line.isEndProduct() || ProductionData.id(line, "AJ_BOMLine_ID") > 0)
				continue;
			int recipeLine = DB.getSQLValueEx(production.get_TrxName(),
					"SELECT MIN(PP_Product_BOMLine_ID) FROM adempiere.PP_Product_BOMLine WHERE PP_Product_BOM_ID=?"
					+ " AND M_Product_ID=? AND IsActive='Y' HAVING COUNT(*)=1",
					production.getPP_Product_BOM_ID(), line.getM_Product_ID());
			if (recipeLine > 0) {
				line.set_ValueOfColumn("AJ_BOMLine_ID", recipeLine);
				line.saveEx();
			}
		}
	}

	private static String run(Runnable check) {
		try {
			check.run();
			return null;
		} catch (AdempiereException refused) {
			return refused.getMessage();
		}
	}
}
