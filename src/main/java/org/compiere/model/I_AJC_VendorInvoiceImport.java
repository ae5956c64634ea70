/*
 * Declares the constants and a few accessors for the AJC_VendorInvoiceImport table: its name, the
 * table ID looked up from that name when the interface is first loaded, an access level of 3 and a
 * set of column-name constants. Only the description, the document type ID and the linked invoice
 * and document type records get methods here; the other columns are reached by their constant
 * names alone.
 */
package org.compiere.model;

import java.math.BigDecimal;

import org.compiere.util.KeyNamePair;

/** Generated Interface for AJC_VendorInvoiceImport */
public interface I_AJC_VendorInvoiceImport
{

    /** TableName=AJC_VendorInvoiceImport */
    public static final String Table_Name = "AJC_VendorInvoiceImport";

    /** AD_Table_ID */
    public static final int Table_ID = MTable.getTable_ID(Table_Name);

    /**
     * Table_ID is declared above this field, so static initialization has already looked it up by
     * the time this ID and name pair is built.
     */
    KeyNamePair Model = new KeyNamePair(Table_ID, Table_Name);

    /** AccessLevel = 3 - Client - Org */
    BigDecimal accessLevel = BigDecimal.valueOf(3);

    /**
     * Each constant holds its column's name exactly as written, and key columns end in _ID, so a
     * constant that stops matching its column breaks every lookup that uses it.
     */
    public static final String COLUMNNAME_AD_Client_ID = "AD_Client_ID";
    public static final String COLUMNNAME_AD_Org_ID = "AD_Org_ID";
    public static final String COLUMNNAME_Address1 = "Address1";
    public static final String COLUMNNAME_AJC_VendorInvoiceImport_ID = "AJC_VendorInvoiceImport_ID";
    public static final String COLUMNNAME_AJ_DocNo = "AJ_DocNo";
    public static final String COLUMNNAME_AJ_GDExpressCode = "AJ_GDExpressCode";
    public static final String COLUMNNAME_AJ_IsMatched = "AJ_IsMatched";
    public static final String COLUMNNAME_AJ_MatchType = "AJ_MatchType";
    public static final String COLUMNNAME_C_BPartner_ID = "C_BPartner_ID";
    public static final String COLUMNNAME_C_DocType_ID = "C_DocType_ID";
    public static final String COLUMNNAME_C_Invoice_ID = "C_Invoice_ID";
    public static final String COLUMNNAME_Created = "Created";
    public static final String COLUMNNAME_CreatedBy = "CreatedBy";
    public static final String COLUMNNAME_DateAcct = "DateAcct";
    public static final String COLUMNNAME_DateInvoiced = "DateInvoiced";
    public static final String COLUMNNAME_Description = "Description";
    public static final String COLUMNNAME_DueDate = "DueDate";
    public static final String COLUMNNAME_EK_SIICode = "EK_SIICode";
    public static final String COLUMNNAME_ExemptAmt = "ExemptAmt";
    public static final String COLUMNNAME_GrandTotal = "GrandTotal";
    public static final String COLUMNNAME_IsActive = "IsActive";
    public static final String COLUMNNAME_IsDisplayed = "IsDisplayed";
    public static final String COLUMNNAME_IsReconciled = "IsReconciled";
    public static final String COLUMNNAME_Name = "Name";
    public static final String COLUMNNAME_PaymentTerm = "PaymentTerm";
    public static final String COLUMNNAME_TaxAmt = "TaxAmt";
    public static final String COLUMNNAME_TotalLines = "TotalLines";
    public static final String COLUMNNAME_Updated = "Updated";
    public static final String COLUMNNAME_UpdatedBy = "UpdatedBy";
    public static final String COLUMNNAME_UUID = "UUID";
    public static final String COLUMNNAME_Value = "Value";

	/** Set Description */
	public void setDescription (String Description);

	/** Get Description */
	public String getDescription();

	/**
	 * Returns the invoice record named by C_Invoice_ID; no setter for that column is declared
	 * here, and the declared RuntimeException is unchecked, so callers need not catch it.
	 */
	public org.adempiere.core.domains.models.I_C_Invoice getC_Invoice() throws RuntimeException;

	/** Set Document Type */
	public void setC_DocType_ID (int C_DocType_ID);

	/**
	 * Returns the document type record named by C_DocType_ID, the value given to setC_DocType_ID.
	 */
	public org.adempiere.core.domains.models.I_C_DocType getC_DocType() throws RuntimeException;
}
