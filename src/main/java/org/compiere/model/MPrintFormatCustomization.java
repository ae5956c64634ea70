/*
 * Maps the AD_PrintFormatCustomization table as a persistent object that is loaded by ID or from a
 * result set row, with column metadata resolved through the table ID.
 */
package org.compiere.model;

import java.sql.ResultSet;
import java.util.Properties;

public class MPrintFormatCustomization extends PO {
	private static final long serialVersionUID = 20_261_009L;

	public static final String Table_Name = "AD_PrintFormatCustomization";
	public static final int Table_ID = MTable.getTable_ID(Table_Name);

	public MPrintFormatCustomization(Properties ctx, int id, String trxName) {
		super(ctx, id, trxName);
	}

	public MPrintFormatCustomization(Properties ctx, ResultSet rs, String trxName) {
		super(ctx, rs, trxName);
	}

	@Override
	protected int get_AccessLevel() {
		// Level 6 means System and Client rows are both allowed, as in the client customization
		// table.
		return 6;
	}

	@Override
	protected POInfo initPO(Properties ctx) {
		return POInfo.getPOInfo(ctx, Table_ID, get_TrxName());
	}
}
