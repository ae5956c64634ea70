package org.compiere.model;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

/**
 *	Generated Model for AJ_BankTransaction
 */
public class X_AJ_BankTransaction extends PO implements I_AJ_BankTransaction, I_Persistent
{

	private static final long serialVersionUID = 20250916L;

    /** Standard Constructor */
    public X_AJ_BankTransaction (Properties ctx, int AJ_BankTransaction_ID, String trxName)
    {
      super (ctx, AJ_BankTransaction_ID, trxName);
    }

    /** Load Constructor */
    public X_AJ_BankTransaction (Properties ctx, ResultSet rs, String trxName)
    {
      super (ctx, rs, trxName);
    }

    /** AccessLevel
      * @return 3 - Client - Org
      */
    protected int get_AccessLevel()
    {
      return accessLevel.intValue();
    }

    /** Load Meta Data */
    protected POInfo initPO (Properties ctx)
    {
      POInfo poi = POInfo.getPOInfo (ctx, Table_ID, get_TrxName());
      return poi;
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer ("X_AJ_BankTransaction[")
        .append(get_ID()).append("]");
      return sb.toString();
    }

	/** Get AJ_BankTransaction_ID.
		@return AJ_BankTransaction_ID	  */
	public int getAJ_BankTransaction_ID ()
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_AJ_BankTransaction_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	/** Set AJ_FintocID.
		@param AJ_FintocID AJ_FintocID
	*/
	public void setAJ_FintocID (String AJ_FintocID)
	{
		set_Value (COLUMNNAME_AJ_FintocID, AJ_FintocID);
	}

	/** Set Amt.
		@param Amt Amt
	*/
	public void setAmt (BigDecimal Amt)
	{
		set_Value (COLUMNNAME_Amt, Amt);
	}

	/** Set Description.
		@param Description Description
	*/
	public void setDescription (String Description)
	{
		set_Value (COLUMNNAME_Description, Description);
	}

	/** Set Type.
		@param Type Type
	*/
	public void setType (String Type)
	{
		set_Value (COLUMNNAME_Type, Type);
	}

	/** Set BankName.
		@param BankName BankName
	*/
	public void setBankName (String BankName)
	{
		set_Value (COLUMNNAME_BankName, BankName);
	}

	/** Set Account.
		@param Account Account
	*/
	public void setAccount (String Account)
	{
		set_Value (COLUMNNAME_Account, Account);
	}

	/** Get Account.
		@return Account	  */
	public String getAccount ()
	{
		return (String)get_Value(COLUMNNAME_Account);
	}

	/** Set AccountName.
		@param AccountName AccountName
	*/
	public void setAccountName (String AccountName)
	{
		set_Value (COLUMNNAME_AccountName, AccountName);
	}

	/** Set AJ_Country.
		@param AJ_Country AJ_Country
	*/
	public void setAJ_Country (String AJ_Country)
	{
		set_Value (COLUMNNAME_AJ_Country, AJ_Country);
	}

	/** Set ISO_Code.
		@param ISO_Code ISO_Code
	*/
	public void setISO_Code (String ISO_Code)
	{
		set_Value (COLUMNNAME_ISO_Code, ISO_Code);
	}

	/** Get ISO_Code.
		@return ISO_Code	  */
	public String getISO_Code ()
	{
		return (String)get_Value(COLUMNNAME_ISO_Code);
	}

	/** Set IsReceipt.
		@param IsReceipt IsReceipt
	*/
	public void setIsReceipt (boolean IsReceipt)
	{
		set_Value (COLUMNNAME_IsReceipt, Boolean.valueOf(IsReceipt));
	}

	/** Set DateTrx.
		@param DateTrx DateTrx
	*/
	public void setDateTrx (Timestamp DateTrx)
	{
		set_Value (COLUMNNAME_DateTrx, DateTrx);
	}

	/** Set DateAcct.
		@param DateAcct DateAcct
	*/
	public void setDateAcct (Timestamp DateAcct)
	{
		set_Value (COLUMNNAME_DateAcct, DateAcct);
	}

	/** Set ReferenceNo.
		@param ReferenceNo ReferenceNo
	*/
	public void setReferenceNo (String ReferenceNo)
	{
		set_Value (COLUMNNAME_ReferenceNo, ReferenceNo);
	}

	/** Set Comments.
		@param Comments Comments
	*/
	public void setComments (String Comments)
	{
		set_Value (COLUMNNAME_Comments, Comments);
	}

	/** Set AJ_DocNo.
		@param AJ_DocNo AJ_DocNo
	*/
	public void setAJ_DocNo (String AJ_DocNo)
	{
		set_Value (COLUMNNAME_AJ_DocNo, AJ_DocNo);
	}

	/** Get AJ_DocNo.
		@return AJ_DocNo	  */
	public String getAJ_DocNo ()
	{
		return (String)get_Value(COLUMNNAME_AJ_DocNo);
	}

	/** Set C_BPartner_ID.
		@param C_BPartner_ID C_BPartner_ID
	*/
	public void setC_BPartner_ID (int C_BPartner_ID)
	{
		if (C_BPartner_ID < 1)
			set_Value (COLUMNNAME_C_BPartner_ID, null);
		else
			set_Value (COLUMNNAME_C_BPartner_ID, Integer.valueOf(C_BPartner_ID));
	}

	/** Set C_BankAccount_ID.
		@param C_BankAccount_ID C_BankAccount_ID
	*/
	public void setC_BankAccount_ID (int C_BankAccount_ID)
	{
		if (C_BankAccount_ID < 1)
			set_Value (COLUMNNAME_C_BankAccount_ID, null);
		else
			set_Value (COLUMNNAME_C_BankAccount_ID, Integer.valueOf(C_BankAccount_ID));
	}

	/** Set C_Bank_ID.
		@param C_Bank_ID C_Bank_ID
	*/
	public void setC_Bank_ID (int C_Bank_ID)
	{
		if (C_Bank_ID < 1)
			set_Value (COLUMNNAME_C_Bank_ID, null);
		else
			set_Value (COLUMNNAME_C_Bank_ID, Integer.valueOf(C_Bank_ID));
	}

	/** Set C_Currency_ID.
		@param C_Currency_ID C_Currency_ID
	*/
	public void setC_Currency_ID (int C_Currency_ID)
	{
		if (C_Currency_ID < 1)
			set_Value (COLUMNNAME_C_Currency_ID, null);
		else
			set_Value (COLUMNNAME_C_Currency_ID, Integer.valueOf(C_Currency_ID));
	}
}
