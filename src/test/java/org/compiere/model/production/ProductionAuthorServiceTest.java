/*
 * Tests assigning an author business partner to a production. The partner's id is written into the
 * AUTHOR attribute of each finished line's attribute set instance. Assignment is refused once a
 * finished line has no instance. The author attribute is a reference attribute whose lookup is a
 * table reference to business partners.
 */
package org.compiere.model.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBPartner;
import org.compiere.model.MProduction;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;

class ProductionAuthorServiceTest extends ProductionTestBase {

	@Test
	void theAuthorPartnerIsWrittenOnTheInstanceOfEveryFinishedLineButNotOnALineWithoutLot() {
		// A table-validated reference ("T") whose AD_Ref_Table row points at the business partner
		// table, used as the author attribute's lookup.
		int reference = insert("AD_Reference", "Name", "Socios autores", "ValidationType", "T", "EntityType", "U");
		DB.executeUpdateEx("INSERT INTO AD_Ref_Table (AD_Reference_ID, AD_Client_ID, AD_Org_ID, IsActive, AD_Table_ID,"
				+ " EntityType) VALUES (?,0,0,'Y',?,'U')", new Object[] { reference, MBPartner.Table_ID }, null);
		int author = insert("M_Attribute", "Name", "Autor", "AttributeValueType", "R", "IsInstanceAttribute", true,
				"IsMandatory", false, "AJ_IdentityRole", "AUTHOR", "AJ_LookupReference_ID", reference);
		int painting = lotProduct("CUADRO", unit, author);
		int set = DB.getSQLValue(null, "SELECT M_AttributeSet_ID FROM M_Product WHERE M_Product_ID=?", painting);
		int painter = insert("C_BPartner", "Value", "PINTORA", "Name", "Ana Pintora");
		// Production of 2; the two finished lines below carry 1 each, with instances CU-1 and
		// CU-2.
		MProduction production = production(painting, BigDecimal.valueOf(2), 0);
		int[] instances = { row("M_AttributeSetInstance", "M_AttributeSet_ID", set, "Lot", "CU-1"),
				row("M_AttributeSetInstance", "M_AttributeSet_ID", set, "Lot", "CU-2") };
		line(production, 10, painting, BigDecimal.ONE, instances[0]);
		line(production, 20, painting, BigDecimal.ONE, instances[1]);
		// A component line with quantity -2 and no instance, which assign passes over without
		// refusing.
		line(production, 30, product("LIENZO", 0, 0), BigDecimal.valueOf(-2), 0);

		ProductionAuthorService.assign(Env.getCtx(), production.get_ID(), painter, trxName);
		// Each finished instance holds the painter's partner id in AJ_ReferenceRecord_ID for the
		// author attribute.
		for (int instance : instances)
			assertEquals(painter, DB.getSQLValueEx(trxName, "SELECT AJ_ReferenceRecord_ID FROM M_AttributeInstance"
					+ " WHERE M_AttributeSetInstance_ID=? AND M_Attribute_ID=?", instance, author));

		// A further finished line with instance 0 makes the next assign fail.
		line(production, 40, painting, BigDecimal.ONE, 0);
		assertEquals("Asigne lote/serie al producto terminado antes de asignar su autor.", assertThrows(
				AdempiereException.class, () -> ProductionAuthorService.assign(Env.getCtx(), production.get_ID(), painter,
						trxName)).getMessage());
	}
}
