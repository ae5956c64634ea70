package org.telnolia.process;

import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MMovement;
import org.compiere.model.MMovementLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionBatch;
import org.compiere.model.PO;
import org.compiere.model.production.ProductionPlanningService;
import org.compiere.process.DocAction;
import org.compiere.util.CLogger;
import org.compiere.util.DB;

/**
 * Productions of a completed WEB movement: each line of a manufactured product (IsBOM) that has no
 * production yet gets one of its own, of the line's quantity at the line's target locator with the
 * product's recipe, prepared (and completed when asked) in the movement's transaction. The line
 * keeps it in M_Production_ID, which bars voiding the movement.
 */
public final class EKProcessCreateProductionMovementAutoWEB {

	private static final CLogger log = CLogger.getCLogger(EKProcessCreateProductionMovementAutoWEB.class);

	private EKProcessCreateProductionMovementAutoWEB() {}

	/**
	 * @param fromValidator true when the movement's completion calls it: the movement is then
	 *            completed in the same transaction but not yet saved as such
	 * @return the summary of the productions made
	 */
	public static String createProductionAutoWEB(Properties ctx, int M_Movement_ID, boolean autoComplete,
			String trxName, boolean fromValidator) {
		MMovement movement = new MMovement(ctx, M_Movement_ID, trxName);
		if (movement.get_ID() <= 0)
			throw new AdempiereException("No existe el movimiento " + M_Movement_ID + ".");
		if (!fromValidator && !MMovement.DOCSTATUS_Completed.equals(movement.getDocStatus()))
			throw new AdempiereException("El movimiento " + movement.getDocumentNo() + " no está completado.");
		int docType = DB.getSQLValueEx(trxName, "SELECT MIN(C_DocType_ID) FROM C_DocType WHERE AD_Client_ID=?"
				+ " AND DocBaseType='MMP' AND IsActive='Y'", movement.getAD_Client_ID());
		StringBuilder created = new StringBuilder();
		int count = 0;
		for (MMovementLine line : movement.getLines(true)) {
			MProduct product = MProduct.get(ctx, line.getM_Product_ID());
			if (line.get_ValueAsInt("M_Production_ID") > 0 || product == null || !product.isBOM()
					|| line.getMovementQty().signum() <= 0)
				continue;
			if (docType <= 0)
				throw new AdempiereException("No existe un tipo de documento de producción activo.");
			int bom = ProductionPlanningService.resolveBom(ctx, product.get_ID(), trxName);
			// The host completes only a production whose batch is completed.
			MProductionBatch batch = new MProductionBatch(ctx, 0, trxName);
			batch.setAD_Org_ID(movement.getAD_Org_ID());
			batch.setM_Product_ID(product.get_ID());
			batch.setM_Locator_ID(line.getM_LocatorTo_ID());
			batch.setC_DocType_ID(docType);
			batch.setPP_Product_BOM_ID(bom);
			batch.setTargetQty(line.getMovementQty());
			batch.setMovementDate(movement.getMovementDate());
			batch.saveEx();
			process(batch, "CO");
			MProduction production = new MProduction(ctx, 0, trxName);
			production.setM_ProductionBatch_ID(batch.get_ID());
			production.setAD_Org_ID(movement.getAD_Org_ID());
			production.setM_Product_ID(product.get_ID());
			production.setProductionQty(line.getMovementQty());
			production.setM_Locator_ID(line.getM_LocatorTo_ID());
			production.setPP_Product_BOM_ID(bom);
			production.setC_DocType_ID(docType);
			production.setMovementDate(movement.getMovementDate());
			production.setName("WEB " + movement.getDocumentNo() + " - " + line.getLine());
			production.setDescription("Producción automática WEB del movimiento " + movement.getDocumentNo());
			production.setIsCreated(false);
			production.saveEx();
			process(production, "PR");
			if (autoComplete)
				process(production, "CO");
			line.set_ValueOfColumn("M_Production_ID", production.get_ID());
			line.saveEx();
			created.append(count++ == 0 ? "" : ", ").append(production.getDocumentNo());
		}
		String summary = "Producciones WEB creadas: " + count + (count == 0 ? "" : " (" + created + ")");
		log.info(summary);
		return summary;
	}

	private static void process(PO document, String action) {
		try {
			if (!((DocAction) document).processIt(action))
				throw new AdempiereException(((DocAction) document).getProcessMsg());
		} catch (AdempiereException failure) {
			throw failure;
		} catch (Exception failure) {
			throw new AdempiereException(failure);
		}
		document.saveEx();
	}
}
