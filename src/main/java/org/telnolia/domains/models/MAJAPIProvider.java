package org.telnolia.domains.models;

import java.sql.ResultSet;
import java.util.Properties;

import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.POInfo;
import org.compiere.model.Query;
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
		return new Query(ctx, Table_Name, "Value=? AND AD_Client_ID IN (0,?)", trxName)
			.setOnlyActiveRecords(true).setParameters(value, Env.getAD_Client_ID(ctx))
			.setOrderBy("AD_Client_ID DESC, AJ_APIProvider_ID").first();
	}

	/** The base URL trimmed and without trailing slashes; null becomes "". */
	public static String normalizeBaseURL(String url)
	{
		return url == null ? "" : url.trim().replaceAll("/+$", "");
	}
}
