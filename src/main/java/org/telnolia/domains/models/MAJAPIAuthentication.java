package org.telnolia.domains.models;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.POInfo;
import org.compiere.util.DB;

/**
 * Model of AJ_APIAuthentication: one credential of a client for an API provider (AJ_APIProvider),
 * with its base URL, environment and the secrets its AuthType uses (NONE, BASIC, BEARER, APIKEY,
 * OAUTH).
 */
public class MAJAPIAuthentication extends PO
{
	private static final long serialVersionUID = 20261016L;

	public static final String Table_Name = "AJ_APIAuthentication";

	public MAJAPIAuthentication(Properties ctx, int id, String trxName)
	{
		super(ctx, id, trxName);
	}

	public MAJAPIAuthentication(Properties ctx, ResultSet rs, String trxName)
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
		return 3;
	}

	/**
	 * The active credential of the client for the provider with this Value in the environment, the
	 * oldest when there are several; null when there is none.
	 */
	public static MAJAPIAuthentication get(Properties ctx, int clientId, String providerValue, String environment,
		String trxName)
	{
		int id = DB.getSQLValueEx(trxName, "SELECT MIN(AJ_APIAuthentication_ID) FROM adempiere.AJ_APIAuthentication "
			+ "WHERE AD_Client_ID=? AND Environment=? AND IsActive='Y' AND AJ_APIProvider_ID IN "
			+ "(SELECT AJ_APIProvider_ID FROM adempiere.AJ_APIProvider WHERE Value=? AND IsActive='Y')",
			clientId, environment, providerValue);
		return id > 0 ? new MAJAPIAuthentication(ctx, id, trxName) : null;
	}

	/**
	 * Refuses a credential that cannot be used for a call: inactive, past its ValidTo, or without
	 * the secrets its AuthType sends.
	 */
	public void validateForUse()
	{
		if (!isActive())
			throw new IllegalStateException("La credencial API está inactiva.");
		if (getValidTo() != null && getValidTo().getTime() <= System.currentTimeMillis())
			throw new IllegalStateException("La credencial API está vencida.");
		String type = getAuthType() == null ? "NONE" : getAuthType();
		boolean complete = switch (type)
		{
			case "NONE" -> true;
			case "BASIC" -> present(getUserName()) && present(getPassword());
			case "BEARER", "OAUTH" -> present(getAccessToken());
			case "APIKEY" -> present(getAPIKey()) && present(getAPIKeyName());
			default -> false;
		};
		if (!complete)
			throw new IllegalStateException("La credencial API no tiene los datos que exige su tipo " + type + ".");
	}

	private static boolean present(String value)
	{
		return value != null && !value.isBlank();
	}

	public int getAJ_APIAuthentication_ID()
	{
		return get_ValueAsInt("AJ_APIAuthentication_ID");
	}

	public int getAJ_APIProvider_ID()
	{
		return get_ValueAsInt("AJ_APIProvider_ID");
	}

	public void setAJ_APIProvider_ID(int id)
	{
		set_Value("AJ_APIProvider_ID", id);
	}

	public String getAuthType()
	{
		return (String) get_Value("AuthType");
	}

	public void setAuthType(String authType)
	{
		set_Value("AuthType", authType);
	}

	public String getBaseURL()
	{
		return (String) get_Value("BaseURL");
	}

	public void setBaseURL(String baseURL)
	{
		set_Value("BaseURL", baseURL);
	}

	public String getEnvironment()
	{
		return (String) get_Value("Environment");
	}

	public void setEnvironment(String environment)
	{
		set_Value("Environment", environment);
	}

	public String getUserName()
	{
		return (String) get_Value("UserName");
	}

	public void setUserName(String userName)
	{
		set_Value("UserName", userName);
	}

	public String getPassword()
	{
		return (String) get_Value("Password");
	}

	public void setPassword(String password)
	{
		set_Value("Password", password);
	}

	public String getAPIKey()
	{
		return (String) get_Value("APIKey");
	}

	public void setAPIKey(String apiKey)
	{
		set_Value("APIKey", apiKey);
	}

	public String getAPIKeyName()
	{
		return (String) get_Value("APIKeyName");
	}

	public void setAPIKeyName(String name)
	{
		set_Value("APIKeyName", name);
	}

	/** H: the API key goes in a header, Q: in the query. */
	public String getAPIKeyLocation()
	{
		return (String) get_Value("APIKeyLocation");
	}

	public void setAPIKeyLocation(String location)
	{
		set_Value("APIKeyLocation", location);
	}

	public String getAccessToken()
	{
		return (String) get_Value("AccessToken");
	}

	public void setAccessToken(String accessToken)
	{
		set_Value("AccessToken", accessToken);
	}

	/** The refresh token of an OAuth credential. */
	public String getUserKey()
	{
		return (String) get_Value("UserKey");
	}

	public void setUserKey(String userKey)
	{
		set_Value("UserKey", userKey);
	}

	public Timestamp getValidTo()
	{
		return (Timestamp) get_Value("ValidTo");
	}

	public void setValidTo(Timestamp validTo)
	{
		set_Value("ValidTo", validTo);
	}

	public void setConnectionType(String connectionType)
	{
		set_Value("ConnectionType", connectionType);
	}

	public String getContentType()
	{
		return (String) get_Value("ContentType");
	}

	public void setContentType(String contentType)
	{
		set_Value("ContentType", contentType);
	}

	/** Connect and read timeout in milliseconds. */
	public int getTimeout()
	{
		return get_ValueAsInt("Timeout");
	}

	public void setTimeout(int timeout)
	{
		set_Value("Timeout", timeout);
	}
}
