/*
 * Checks that a business partner cannot be deleted while a reference attribute points at it,
 * either through an attribute instance or through a fixed product attribute value. A partner that
 * nothing points at is deleted. The setup builds a table reference on C_BPartner and a
 * reference-type instance attribute that uses it, so the attribute's values are partner ids.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class AttributeLookupValidatorTest extends HostTestBase {

	private static MBPartner partner(String value) {
		return new MBPartner(Env.getCtx(), insert("C_BPartner", "Value", value, "Name", value), null);
	}

	private static String deleteRefusal(MBPartner partner) {
		return assertThrows(AdempiereException.class, () -> partner.deleteEx(true)).getMessage();
	}

	@Test
	void aPartnerThatAReferenceAttributeOrAFixedProductValuePointsAtIsKeptAndAFreeOneIsDeleted() {
		int reference = insert("AD_Reference", "Name", "Socios ALV", "ValidationType", "T", "EntityType", "U");
		// Links the reference to the partner table, so records chosen through the attribute are
		// partners.
		DB.executeUpdateEx("INSERT INTO AD_Ref_Table (AD_Reference_ID, AD_Table_ID, AD_Client_ID, AD_Org_ID, EntityType)"
				+ " VALUES (?,?,0,0,'U')", new Object[] { reference, MBPartner.Table_ID }, null);
		int attribute = insert("M_Attribute", "Name", "Autor ALV", "AttributeValueType", "R", "AJ_LookupReference_ID", reference,
				"IsInstanceAttribute", true, "IsMandatory", false);
		MBPartner author = partner("ALV-AUTOR"), master = partner("ALV-FIJO"), free = partner("ALV-LIBRE");
		int asi = insert("M_AttributeSetInstance", "Description", "ALV");
		// The attribute set instance points at the author partner through AJ_ReferenceRecord_ID.
		DB.executeUpdateEx("INSERT INTO M_AttributeInstance (M_Attribute_ID, M_AttributeSetInstance_ID, AD_Client_ID, AD_Org_ID,"
				+ " Value, AJ_ReferenceRecord_ID) VALUES (?,?,?,0,?,?)", new Object[] { attribute, asi, CLIENT, "ALV-AUTOR",
						author.get_ID() }, null);
		int product = insert("M_Product", "Value", "ALV-P", "Name", "Producto ALV");
		// The product's fixed attribute value points at the master partner.
		insert("AJ_ProductAttributeValue", "M_Product_ID", product, "M_Attribute_ID", attribute, "AJ_ReferenceRecord_ID",
				master.get_ID(), "ValueNumber", BigDecimal.ONE);

		// Both refusals give the same message whichever of the two paths holds the reference.
		assertTrue(deleteRefusal(author).contains("utilizado por un atributo de producto"));
		assertTrue(deleteRefusal(master).contains("utilizado por un atributo de producto"));
		free.deleteEx(true);

		String count = "SELECT COUNT(*) FROM C_BPartner WHERE C_BPartner_ID IN (?,?,?)";
		// Only the free partner is gone, so two of the three ids remain.
		assertEquals(2, DB.getSQLValue(null, count, author.get_ID(), master.get_ID(), free.get_ID()));
	}
}
