package org.compiere.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Fixed (product master) attribute values, kept in AJ_ProductAttributeValue apart from the
 * attribute set instances: one value per product and attribute.
 */
public final class ProductFixedAttributeService {

	private ProductFixedAttributeService() {
	}

	/** True when the table exists in schema adempiere and is active in the dictionary. */
	public static boolean isInstalled(String trx) {
		return DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.AD_Table WHERE TableName='AJ_ProductAttributeValue'"
				+ " AND IsActive='Y' AND to_regclass('adempiere.aj_productattributevalue') IS NOT NULL") > 0;
	}

	/** The product's active fixed values of active attributes, in attribute order. */
	public static List<ListValue> list(Properties ctx, int productId, String trx) {
		List<ListValue> values = new ArrayList<>();
		String sql = "SELECT v.M_Attribute_ID, v.ValueNumber FROM adempiere.AJ_ProductAttributeValue v"
				+ " JOIN adempiere.M_Attribute a ON a.M_Attribute_ID=v.M_Attribute_ID AND a.IsActive='Y'"
				+ " WHERE v.M_Product_ID=? AND v.AD_Client_ID=? AND v.IsActive='Y' ORDER BY v.M_Attribute_ID";
		try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
			ps.setInt(1, productId);
			ps.setInt(2, Env.getAD_Client_ID(ctx));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					values.add(new ListValue(new MAttribute(ctx, rs.getInt(1), trx), rs.getBigDecimal(2)));
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible leer los atributos fijos del producto.", ex);
		}
		return values;
	}

	/** One fixed value; the number is null for attributes that hold none (text, list, formula). */
	public static final class ListValue {
		public final MAttribute attribute;
		public final int attributeId;
		public final BigDecimal numberValue;

		private ListValue(MAttribute attribute, BigDecimal numberValue) {
			this.attribute = attribute;
			this.attributeId = attribute.getM_Attribute_ID();
			this.numberValue = numberValue;
		}
	}
}
