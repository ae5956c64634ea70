/*
 * Gates access to production documents and their line recipes. requireRecord runs a fixed chain of
 * checks and stops at the first failure: persisted, same client as the context, role present,
 * organization, table, and record. It logs which check failed and throws one generic message.
 * requireProduction loads a production by id and applies requireRecord. canReadRecipe adds the BOM
 * visibility role, table and column access, and access to each line and its product.
 * requireReadRecipe turns a false result from canReadRecipe into an exception.
 */
package org.compiere.model.production;

import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.MRole;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Central production access checks.  Reading a production recipe requires both record visibility
 * and access to every master data object exposed by its lines.
 */
public final class ProductionAccess {

	public static final String RECIPE_DENIED =
			"Este rol no tiene permisos para ver las líneas de esta producción.";
	private static final CLogger log = CLogger.getCLogger(ProductionAccess.class);

	private ProductionAccess() {
	}

	/** Load by primary key without default Client/Role/Warehouse WHERE filters. */
	public static MProduction requireProduction(Properties ctx, int id, boolean write, String trx) {
		// The record is loaded directly by id, so requireRecord is what enforces client and role
		// limits.
		MProduction doc = new MProduction(ctx, id, trx);
		requireRecord(ctx, doc, write);
		return doc;
	}

	/** Client filtering is explicit here and independent of Organization access. */
	public static void requireRecord(Properties ctx, PO row, boolean write) {
		MRole role = MRole.getDefault(ctx, false);
		String denied = null;
		// Checks run in this order, and the first failure names the check in the log. isOrgAccess
		// takes a write flag, while the table and record checks take a read-only flag, hence the
		// negation of write.
		if (row.get_ID() <= 0)
			denied = "record-not-persisted";
		else if (row.getAD_Client_ID() != Env.getAD_Client_ID(ctx))
			denied = "company";
		else if (role == null)
			denied = "role";
		else if (!role.isOrgAccess(row.getAD_Org_ID(), write))
			denied = "organization";
		else if (!role.isTableAccess(row.get_Table_ID(), !write))
			denied = "table";
		else if (!role.isRecordAccess(row.get_Table_ID(), row.get_ID(), !write))
			denied = "record";
		if (denied != null) {
			log.warning("Document access denied: Check=" + denied + ", AD_Table_ID=" + row.get_Table_ID()
					+ ", Record_ID=" + row.get_ID() + ", AD_Role_ID=" + Env.getAD_Role_ID(ctx)
					+ ", Write=" + write);
			throw new AdempiereException(
					"No tiene acceso a este documento en la compañía y organización actuales.");
		}
	}

	public static boolean canReadRecipe(Properties ctx, int productionId, String trx) {
		// An inaccessible production throws here, whereas the recipe checks below return false.
		MProduction production = requireProduction(ctx, productionId, false, trx);
		if (ProductionData.installed()) {
			int bom = production.getPP_Product_BOM_ID();
			if (bom <= 0)
				return false;
			int visibility = DB.getSQLValueEx(trx,
					"SELECT COALESCE(AJ_VisibilityRole_ID,0) FROM adempiere.PP_Product_BOM "
							+ "WHERE PP_Product_BOM_ID=? AND AD_Client_ID IN (0,?)",
					bom, Env.getAD_Client_ID(ctx));
			// -1 means the BOM row was not found. A positive visibility role must equal the
			// context role and be active, so visibility 1000 with role 1001 returns false.
			if (visibility < 0 || (visibility > 0 && (visibility != Env.getAD_Role_ID(ctx)
					|| DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.AD_Role "
					+ "WHERE AD_Role_ID=? AND IsActive='Y'", visibility) != 1)))
				return false;
		}
		// No null check is needed here, because requireProduction already threw if the default
		// role was null.
		MRole role = MRole.getDefault(ctx, false);
		if (!role.isTableAccess(MProductionLine.Table_ID, true) || !role.isTableAccess(MProduct.Table_ID, true))
			return false;
		for (String field : new String[] {"M_Product_ID", "MovementQty", "M_AttributeSetInstance_ID"}) {
			// Each column must exist in AD_Column (the lookup returns 0 or less otherwise) and be
			// readable by the role.
			int column = DB.getSQLValueEx(trx, "SELECT AD_Column_ID FROM adempiere.AD_Column "
					+ "WHERE AD_Table_ID=? AND ColumnName=?", MProductionLine.Table_ID, field);
			if (column <= 0 || !role.isColumnAccess(MProductionLine.Table_ID, column, true))
				return false;
		}
		// Every line and its product must be readable. A production with no lines passes this
		// loop.
		for (MProductionLine line : new Query(ctx, "M_ProductionLine", "M_Production_ID=?", trx)
				.setParameters(productionId).<MProductionLine>list()) {
			if (!role.isRecordAccess(MProductionLine.Table_ID, line.get_ID(), true)
					|| !role.isRecordAccess(MProduct.Table_ID, line.getM_Product_ID(), true))
				return false;
		}
		return true;
	}

	public static void requireReadRecipe(Properties ctx, int productionId, String trx) {
		if (!canReadRecipe(ctx, productionId, trx))
			throw new AdempiereException(RECIPE_DENIED);
	}
}
