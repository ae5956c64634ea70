/*
 * Persistence model for the AJ_InvCostDist table. The constructors either load a row by ID or wrap
 * the current row of a ResultSet. initPO finds the table's column metadata by name, and each
 * setter writes one column value through PO, which holds it until the record is saved.
 */
package org.telnolia.domains.models;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Properties;

import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.POInfo;

/** Generated Model for AJ_InvCostDist: the cost of a consumed inventory line charged to a target product. */
public class X_AJ_InvCostDist extends PO
{
	private static final long serialVersionUID = 20261020L;

	public static final String Table_Name = "AJ_InvCostDist";

	public X_AJ_InvCostDist(Properties ctx, int AJ_InvCostDist_ID, String trxName)
	{
		super(ctx, AJ_InvCostDist_ID, trxName);
	}

	public X_AJ_InvCostDist(Properties ctx, ResultSet rs, String trxName)
	{
		super(ctx, rs, trxName);
	}

	/** AccessLevel 3 - Client - Org */
	@Override
	protected int get_AccessLevel()
	{
		return 3;
	}

	@Override
	protected POInfo initPO(Properties ctx)
	{
		// Column metadata is looked up from Table_Name, so Table_Name has to match the table's
		// dictionary entry.
		return POInfo.getPOInfo(ctx, MTable.getTable_ID(Table_Name), get_TrxName());
	}

	public void setM_Inventory_ID(int M_Inventory_ID)
	{
		// set_ValueNoCheck writes the value even where set_Value would refuse it, such as a column
		// that cannot be updated after creation.
		set_ValueNoCheck("M_Inventory_ID", M_Inventory_ID);
	}

	public void setM_InventoryLine_ID(int M_InventoryLine_ID)
	{
		// Zero or a negative ID is stored as null and leaves the link empty, so 0 gives NULL.
		set_ValueNoCheck("M_InventoryLine_ID", M_InventoryLine_ID > 0 ? M_InventoryLine_ID : null);
	}

	public void setM_Product_ID(int M_Product_ID)
	{
		set_Value("M_Product_ID", M_Product_ID);
	}

	public void setM_AttributeSetInstance_ID(int M_AttributeSetInstance_ID)
	{
		// Only negative IDs become null. Unlike the inventory line setter, 0 is stored as 0.
		set_Value("M_AttributeSetInstance_ID", M_AttributeSetInstance_ID < 0 ? null : M_AttributeSetInstance_ID);
	}

	public void setAmt(BigDecimal Amt)
	{
		set_Value("Amt", Amt);
	}

	public void setQty(BigDecimal Qty)
	{
		set_Value("Qty", Qty);
	}

	public void setProcessed(boolean Processed)
	{
		set_Value("Processed", Processed);
	}

	public void setDescription(String Description)
	{
		set_Value("Description", Description);
	}
}
