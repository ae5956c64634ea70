package org.compiere.model;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

import org.adempiere.core.domains.models.I_C_BPartner;
import org.compiere.util.Env;

/**
 *	Generated Model for AJC_VendorInvoiceImport
 */
public class X_AJC_VendorInvoiceImport extends PO implements I_AJC_VendorInvoiceImport, I_Persistent
{

	/**
	 * Changing this value makes instances serialized with the old value unreadable.
	 */
	private static final long serialVersionUID = 20250916L;

	@Override
	public void setDescription(String Description) {
		set_Value (COLUMNNAME_Description, Description);
	}

	@Override
	public String getDescription() {
		return (String)get_Value(COLUMNNAME_Description);
	}

    /** Standard Constructor */
    public X_AJC_VendorInvoiceImport (Properties ctx, int AJC_VendorInvoiceImport_ID, String trxName)
    {
      // An ID of 0 creates a new, unsaved record, and a positive ID loads that row in the given
      // transaction.
      super (ctx, AJC_VendorInvoiceImport_ID, trxName);
    }

    /** Load Constructor */
    public X_AJC_VendorInvoiceImport (Properties ctx, ResultSet rs, String trxName)
    {
      super (ctx, rs, trxName);
    }

    /** AccessLevel
      * @return access level
      */
    protected int get_AccessLevel()
    {
      return accessLevel.intValue();
    }

    /** Load Meta Data */
    protected POInfo initPO (Properties ctx)
    {
      // Column metadata is read in this record's own transaction.
      POInfo poi = POInfo.getPOInfo (ctx, Table_ID, get_TrxName());
      return poi;
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer ("X_AJC_VendorInvoiceImport[")
        .append(get_ID()).append("]");
      return sb.toString();
    }

	/** Set Address 1.
		@param Address1
		Address line 1 for this location
	  */
	public void setAddress1 (String Address1)
	{
		set_Value (COLUMNNAME_Address1, Address1);
	}

	/** Get Address 1.
		@return Address line 1 for this location
	  */
	public String getAddress1 ()
	{
		return (String)get_Value(COLUMNNAME_Address1);
	}

	/** Set Vendor Invoice Import.
		@param AJC_VendorInvoiceImport_ID Vendor Invoice Import
	*/
	public void setAJC_VendorInvoiceImport_ID (int AJC_VendorInvoiceImport_ID)
	{
		// IDs below 1 are stored as null, so "no record" is kept as an empty key rather than 0.
		// set_ValueNoCheck is needed because the key column is not updatable through set_Value.
		if (AJC_VendorInvoiceImport_ID < 1)
			set_ValueNoCheck (COLUMNNAME_AJC_VendorInvoiceImport_ID, null);
		else
			set_ValueNoCheck (COLUMNNAME_AJC_VendorInvoiceImport_ID, Integer.valueOf(AJC_VendorInvoiceImport_ID));
	}

	/** Get Vendor Invoice Import.
		@return Vendor Invoice Import	  */
	public int getAJC_VendorInvoiceImport_ID ()
	{
		// A null key reads back as 0, so the getter never returns null and 0 round-trips with the
		// setter.
		Integer ii = (Integer)get_Value(COLUMNNAME_AJC_VendorInvoiceImport_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	/** Set Doc No.
		@param AJ_DocNo Doc No
	*/
	public void setAJ_DocNo (String AJ_DocNo)
	{
		set_Value (COLUMNNAME_AJ_DocNo, AJ_DocNo);
	}

	/** Get Doc No.
		@return Doc No	  */
	public String getAJ_DocNo ()
	{
		return (String)get_Value(COLUMNNAME_AJ_DocNo);
	}

	/** Set AJ_GDExpressCode.
		@param AJ_GDExpressCode AJ_GDExpressCode
	*/
	public void setAJ_GDExpressCode (String AJ_GDExpressCode)
	{
		set_Value (COLUMNNAME_AJ_GDExpressCode, AJ_GDExpressCode);
	}

	/** Get AJ_GDExpressCode.
		@return AJ_GDExpressCode	  */
	public String getAJ_GDExpressCode ()
	{
		return (String)get_Value(COLUMNNAME_AJ_GDExpressCode);
	}

	/** Set AJ_IsMatched.
		@param AJ_IsMatched AJ_IsMatched
	*/
	public void setAJ_IsMatched (boolean AJ_IsMatched)
	{
		set_Value (COLUMNNAME_AJ_IsMatched, Boolean.valueOf(AJ_IsMatched));
	}

	/** Get AJ_IsMatched.
		@return AJ_IsMatched	  */
	public boolean isAJ_IsMatched ()
	{
		// The stored flag may be a Boolean or a "Y"/"N" string. Null, and any string other than
		// "Y", read as false.
		Object oo = get_Value(COLUMNNAME_AJ_IsMatched);
		if (oo != null)
		{
			 if (oo instanceof Boolean)
				 return ((Boolean)oo).booleanValue();
			return "Y".equals(oo);
		}
		return false;
	}

	/** Set AJ_MatchType.
		@param AJ_MatchType AJ_MatchType
	*/
	public void setAJ_MatchType (String AJ_MatchType)
	{
		set_Value (COLUMNNAME_AJ_MatchType, AJ_MatchType);
	}

	/** Get AJ_MatchType.
		@return AJ_MatchType	  */
	public String getAJ_MatchType ()
	{
		return (String)get_Value(COLUMNNAME_AJ_MatchType);
	}

	/** Set Business Partner .
		@param C_BPartner_ID
		Identifies a Business Partner
	  */
	public void setC_BPartner_ID (int C_BPartner_ID)
	{
		// Values below 1 clear the partner, and getC_BPartner_ID then reports 0.
		if (C_BPartner_ID < 1)
			set_Value (COLUMNNAME_C_BPartner_ID, null);
		else
			set_Value (COLUMNNAME_C_BPartner_ID, Integer.valueOf(C_BPartner_ID));
	}

	/** Get Business Partner .
		@return Identifies a Business Partner
	  */
	public int getC_BPartner_ID ()
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_C_BPartner_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	/** Get Document Type.
		@return Document type or rules
	  */
	public int getC_DocType_ID ()
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_C_DocType_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	/**
	 * Each call loads a fresh invoice by the current C_Invoice_ID in this record's transaction.
	 * Nothing is cached on this object.
	 */
	@Override
	public org.adempiere.core.domains.models.I_C_Invoice getC_Invoice() throws RuntimeException {
		return (org.adempiere.core.domains.models.I_C_Invoice)MTable.get(getCtx(), org.adempiere.core.domains.models.I_C_Invoice.Table_Name).getPO(getC_Invoice_ID(), get_TrxName());	}

	/** Set Invoice.
		@param C_Invoice_ID
		Invoice Identifier
	  */
	public void setC_Invoice_ID (int C_Invoice_ID)
	{
		// Values below 1 clear the invoice link.
		if (C_Invoice_ID < 1)
			set_Value (COLUMNNAME_C_Invoice_ID, null);
		else
			set_Value (COLUMNNAME_C_Invoice_ID, Integer.valueOf(C_Invoice_ID));
	}

	/** Get Invoice.
		@return Invoice Identifier
	  */
	public int getC_Invoice_ID ()
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_C_Invoice_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	/**
	 * Each call loads a fresh partner by the current C_BPartner_ID. Nothing is cached on this
	 * object.
	 */
	public I_C_BPartner getC_BPartner() throws RuntimeException
		{
			return (org.adempiere.core.domains.models.I_C_BPartner)MTable.get(getCtx(), org.adempiere.core.domains.models.I_C_BPartner.Table_Name)
				.getPO(getC_BPartner_ID(), get_TrxName());
		}

	/** Set Account Date.
		@param DateAcct
		Accounting Date
	  */
	public void setDateAcct (Timestamp DateAcct)
	{
		set_Value (COLUMNNAME_DateAcct, DateAcct);
	}

	/** Get Account Date.
		@return Accounting Date
	  */
	public Timestamp getDateAcct ()
	{
		return (Timestamp)get_Value(COLUMNNAME_DateAcct);
	}

	/** Set Invoice Date.
		@param DateInvoiced
		Date printed on Invoice
	  */
	public void setDateInvoiced (Timestamp DateInvoiced)
	{
		set_Value (COLUMNNAME_DateInvoiced, DateInvoiced);
	}

	/** Get Invoice Date.
		@return Date printed on Invoice
	  */
	public Timestamp getDateInvoiced ()
	{
		return (Timestamp)get_Value(COLUMNNAME_DateInvoiced);
	}

	/** Set Due Date.
		@param DueDate
		Date when the payment is due
	  */
	public void setDueDate (Timestamp DueDate)
	{
		set_Value (COLUMNNAME_DueDate, DueDate);
	}

	/** Get Due Date.
		@return Date when the payment is due
	  */
	public Timestamp getDueDate ()
	{
		return (Timestamp)get_Value(COLUMNNAME_DueDate);
	}

	/** Set EK_SIICode.
		@param EK_SIICode EK_SIICode
	*/
	public void setEK_SIICode (String EK_SIICode)
	{
		set_Value (COLUMNNAME_EK_SIICode, EK_SIICode);
	}

	/** Get EK_SIICode.
		@return EK_SIICode	  */
	public String getEK_SIICode ()
	{
		return (String)get_Value(COLUMNNAME_EK_SIICode);
	}

	/** Set Exempt Amount.
		@param ExemptAmt
		Exempt Amount
	  */
	public void setExemptAmt (BigDecimal ExemptAmt)
	{
		set_Value (COLUMNNAME_ExemptAmt, ExemptAmt);
	}

	/** Get Exempt Amount.
		@return Exempt Amount
	  */
	public BigDecimal getExemptAmt ()
	{
		// A null amount reads as zero, so callers cannot tell an unset amount from an explicit 0.
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_ExemptAmt);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	/** Set Grand Total.
		@param GrandTotal
		Total amount of document
	  */
	public void setGrandTotal (BigDecimal GrandTotal)
	{
		set_Value (COLUMNNAME_GrandTotal, GrandTotal);
	}

	/** Get Grand Total.
		@return Total amount of document
	  */
	public BigDecimal getGrandTotal ()
	{
		// A null total reads as zero, the same as getExemptAmt.
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_GrandTotal);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	/** Set Is Displayed.
		@param IsDisplayed Is Displayed
	*/
	public void setIsDisplayed (boolean IsDisplayed)
	{
		set_Value (COLUMNNAME_IsDisplayed, Boolean.valueOf(IsDisplayed));
	}

	/** Get Is Displayed.
		@return Is Displayed	  */
	public boolean isDisplayed ()
	{
		Object oo = get_Value(COLUMNNAME_IsDisplayed);
		if (oo != null)
		{
			 if (oo instanceof Boolean)
				 return ((Boolean)oo).booleanValue();
			return "Y".equals(oo);
		}
		return false;
	}

	/** Set Is Reconciled.
		@param IsReconciled Is Reconciled
	*/
	public void setIsReconciled (boolean IsReconciled)
	{
		set_Value (COLUMNNAME_IsReconciled, Boolean.valueOf(IsReconciled));
	}

	/** Get Is Reconciled.
		@return Is Reconciled	  */
	public boolean isReconciled ()
	{
		Object oo = get_Value(COLUMNNAME_IsReconciled);
		if (oo != null)
		{
			 if (oo instanceof Boolean)
				 return ((Boolean)oo).booleanValue();
			return "Y".equals(oo);
		}
		return false;
	}

	/** Set Name.
		@param Name
		Alphanumeric identifier of the entity
	  */
	public void setName (String Name)
	{
		set_Value (COLUMNNAME_Name, Name);
	}

	/** Get Name.
		@return Alphanumeric identifier of the entity
	  */
	public String getName ()
	{
		return (String)get_Value(COLUMNNAME_Name);
	}

	/** Set Payment Term.
		@param PaymentTerm
		Payment Term
	  */
	public void setPaymentTerm (String PaymentTerm)
	{
		set_Value (COLUMNNAME_PaymentTerm, PaymentTerm);
	}

	/** Get Payment Term.
		@return Payment Term
	  */
	public String getPaymentTerm ()
	{
		return (String)get_Value(COLUMNNAME_PaymentTerm);
	}

	/** Set Tax Amount.
		@param TaxAmt
		Tax Amount for a document
	  */
	public void setTaxAmt (BigDecimal TaxAmt)
	{
		set_Value (COLUMNNAME_TaxAmt, TaxAmt);
	}

	/** Get Tax Amount.
		@return Tax Amount for a document
	  */
	public BigDecimal getTaxAmt ()
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_TaxAmt);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	/** Set Total Lines.
		@param TotalLines
		Total of all document lines
	  */
	public void setTotalLines (BigDecimal TotalLines)
	{
		set_Value (COLUMNNAME_TotalLines, TotalLines);
	}

	/** Get Total Lines.
		@return Total of all document lines
	  */
	public BigDecimal getTotalLines ()
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_TotalLines);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	/** Set UUID.
		@param UUID UUID
	*/
	public void setUUID (String UUID)
	{
		set_Value (COLUMNNAME_UUID, UUID);
	}

	/** Get UUID.
		@return UUID	  */
	public String getUUID ()
	{
		return (String)get_Value(COLUMNNAME_UUID);
	}

	/** Set Search Key.
		@param Value
		Search key for the record in the format required - must be unique
	  */
	public void setValue (String Value)
	{
		set_Value (COLUMNNAME_Value, Value);
	}

	/** Get Search Key.
		@return Search key for the record in the format required - must be unique
	  */
	public String getValue ()
	{
		return (String)get_Value(COLUMNNAME_Value);
	}

	@Override
	public void setC_DocType_ID(int C_DocType_ID) {
		// Unlike the other ID setters, 0 is stored as a value here. Only negative IDs clear the
		// column.
		if (C_DocType_ID < 0)
			set_Value (COLUMNNAME_C_DocType_ID, null);
		else
			set_Value (COLUMNNAME_C_DocType_ID, Integer.valueOf(C_DocType_ID));
	}

	/**
	 * Each call loads a fresh document type by the current C_DocType_ID.
	 */
	@Override
	public org.adempiere.core.domains.models.I_C_DocType getC_DocType() throws RuntimeException {
		return (org.adempiere.core.domains.models.I_C_DocType)MTable.get(getCtx(), org.adempiere.core.domains.models.I_C_DocType.Table_Name).getPO(getC_DocType_ID(), get_TrxName());	}

	/**
	 * This is the list reference that supplies the AJ_MatchType values. The codes below are the
	 * values stored in that column.
	 */
	public static final int AJ_MATCHTYPE_AD_Reference_ID=2000033;

	public static final String AJ_MATCHTYPE_ExactMatch = "EM";

	public static final String AJ_MATCHTYPE_PartialMatchAmount = "MA";

	public static final String AJ_MATCHTYPE_PartialMatchDocumentNo = "MN";

	public static final String AJ_MATCHTYPE_ManualMatch = "MM";

	public static final String AJ_MATCHTYPE_PartialMatchDate = "MD";

	public static final String AJ_MATCHTYPE_PartialMatchPartner = "MP";

	public static final String AJ_MATCHTYPE_PartialMatchDateAbove15Days = "DA";

}
