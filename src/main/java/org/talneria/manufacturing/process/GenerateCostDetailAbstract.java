package org.talneria.manufacturing.process;

import java.sql.Timestamp;

import org.compiere.process.SvrProcess;

/** Parameters of the cost rebuild (AD_Process GenerateCostDetail), in the style of the generated process classes. */
public abstract class GenerateCostDetailAbstract extends SvrProcess {
	/** Accounting schema; all of the client's when empty */
	public static final String C_ACCTSCHEMA_ID = "C_AcctSchema_ID";
	/** Cost type; all when empty */
	public static final String M_COSTTYPE_ID = "M_CostType_ID";
	/** Cost element; all when empty */
	public static final String M_COSTELEMENT_ID = "M_CostElement_ID";
	/** Product; all when empty */
	public static final String M_PRODUCT_ID = "M_Product_ID";
	/** Product category; all when empty */
	public static final String M_PRODUCT_CATEGORY_ID = "M_Product_Category_ID";
	/** Accounting date range */
	public static final String DATEACCT = "DateAcct";
	private int acctSchemaId;
	private int costTypeId;
	private int costElementId;
	private int productId;
	private int productCategoryId;
	private Timestamp dateAcct;
	private Timestamp dateAcctTo;

	@Override
	protected void prepare() {
		acctSchemaId = getParameterAsInt(C_ACCTSCHEMA_ID);
		costTypeId = getParameterAsInt(M_COSTTYPE_ID);
		costElementId = getParameterAsInt(M_COSTELEMENT_ID);
		productId = getParameterAsInt(M_PRODUCT_ID);
		productCategoryId = getParameterAsInt(M_PRODUCT_CATEGORY_ID);
		dateAcct = getParameterAsTimestamp(DATEACCT);
		dateAcctTo = getParameterToAsTimestamp(DATEACCT);
	}

	protected int getAcctSchemaId() {
		return acctSchemaId;
	}

	protected int getCostTypeId() {
		return costTypeId;
	}

	protected int getCostElementId() {
		return costElementId;
	}

	protected int getProductId() {
		return productId;
	}

	protected int getProductCategoryId() {
		return productCategoryId;
	}

	protected Timestamp getDateAcct() {
		return dateAcct;
	}

	protected void setDateAcct(Timestamp dateAcct) {
		this.dateAcct = dateAcct;
	}

	protected Timestamp getDateAcctTo() {
		return dateAcctTo;
	}

	protected void setDateAcctTo(Timestamp dateAcctTo) {
		this.dateAcctTo = dateAcctTo;
	}
}
