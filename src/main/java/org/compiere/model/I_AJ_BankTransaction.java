/*
 * Declares the name, table ID, access level and column-name constants of the AJ_BankTransaction
 * table, with no accessor methods. The table ID is looked up from Table_Name when the interface is
 * loaded and then paired with the name in Model.
 */
package org.compiere.model;

import java.math.BigDecimal;

import org.compiere.util.KeyNamePair;

/**
 *	Generated Interface for AJ_BankTransaction: one bank movement imported from Fintoc
 */
public interface I_AJ_BankTransaction
{
    /** TableName=AJ_BankTransaction */
    public static final String Table_Name = "AJ_BankTransaction";

    /** AD_Table_ID of AJ_BankTransaction */
    public static final int Table_ID = MTable.getTable_ID(Table_Name);

    /**
     * Table_ID is initialized first because it is declared above, so this pair holds the looked-up
     * ID.
     */
    KeyNamePair Model = new KeyNamePair(Table_ID, Table_Name);

    /** AccessLevel = 3 - Client - Org
     */
    BigDecimal accessLevel = BigDecimal.valueOf(3);

    /**
     * The columns cover the movement's amount, type, dates, receipt flag, bank, account, currency,
     * country and partner.
     */
    public static final String COLUMNNAME_AJ_BankTransaction_ID = "AJ_BankTransaction_ID";
    public static final String COLUMNNAME_AJ_FintocID = "AJ_FintocID";
    public static final String COLUMNNAME_Amt = "Amt";
    public static final String COLUMNNAME_Description = "Description";
    public static final String COLUMNNAME_Type = "Type";
    public static final String COLUMNNAME_BankName = "BankName";
    public static final String COLUMNNAME_Account = "Account";
    public static final String COLUMNNAME_AccountName = "AccountName";
    public static final String COLUMNNAME_AJ_Country = "AJ_Country";
    public static final String COLUMNNAME_ISO_Code = "ISO_Code";
    public static final String COLUMNNAME_IsReceipt = "IsReceipt";
    public static final String COLUMNNAME_DateTrx = "DateTrx";
    public static final String COLUMNNAME_DateAcct = "DateAcct";
    public static final String COLUMNNAME_ReferenceNo = "ReferenceNo";
    public static final String COLUMNNAME_Comments = "Comments";
    public static final String COLUMNNAME_AJ_DocNo = "AJ_DocNo";
    public static final String COLUMNNAME_C_BPartner_ID = "C_BPartner_ID";
    public static final String COLUMNNAME_C_BankAccount_ID = "C_BankAccount_ID";
    public static final String COLUMNNAME_C_Bank_ID = "C_Bank_ID";
    public static final String COLUMNNAME_C_Currency_ID = "C_Currency_ID";
}
