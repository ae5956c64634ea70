package org.telnolia.domains.models;

import java.sql.ResultSet;
import java.util.Properties;

import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.POInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Model of AJ_APIProvider: the providers an API credential (AJ_APIAuthentication) belongs to. */
public class MAJAPIProvider extends PO
{
	private static final long serialVersionUID = 20261016L;

	public static final String Table_Name = "AJ_APIProvider";

	public MAJAPIProvider(Properties ctx, int id, String trxName)
	{
		super(ctx, id, trxName);
	}

	public MAJAPIProvider(Properties ctx, ResultSet rs, String trxName)
	{
		super(ctx, rs, trxName);
	}

	@Override
	protected POInfo initPO(Properties ctx)
	{
		return POInfo.getPOInfo(ctx, MTable.getTable_ID(Table_Name), get_TrxName());
	}

	@Override
	protected int get_AccessLevel()
	{
		return 6;
	}

	/**
	 * The active provider with this Value, of the context's client or of System (client 0); the
	 * client's own row wins. Null when there is none.
	 */
	public static MAJAPIProvider getByValue(Properties ctx, String value, String trxName)
	{
		int id = DB.getSQLValueEx(trxName, "SELECT AJ_APIProvider_ID FROM adempiere.AJ_APIProvider WHERE Value=? "
			+ "AND IsActive='Y' AND AD_Client_ID IN (0,?) ORDER BY AD_Client_ID DESC, AJ_APIProvider_ID LIMIT 1",
			value, Env.getAD_Client_ID(ctx));
		return id > 0 ? new MAJAPIProvider(ctx, id, trxName) : null;
	}

	/** The base URL trimmed and without trailing slashes; null becomes "". */
	public static String normalizeBaseURL(String url)
	{
		return url == null ? "" : url.trim().replaceAll("/+$", "");
	}
}
