/*
 * Tests lot and serial identities of attribute set instances. Counters propose the next lot and
 * serial with their prefixes, and GuaranteeDays gives the guarantee date. Saving a lot that
 * already exists returns the existing instance. Changing an instance's serial to one held by
 * another instance is refused.
 */
package org.compiere.model.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Timestamp;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAttributeSetInstance;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;
import org.junit.jupiter.api.Test;

class ProductAttributeIdentityServiceTest extends ProductionTestBase {

	@Test
	void aNewIdentityIsProposedFromTheCountersAndSavedOnceButASerialOfAnotherInstanceIsRefused() {
		// The lot counter's next value is 100 with prefix "AM-"; the serial counter below starts
		// at 500 with prefix "S-".
		int lots = insert("M_LotCtl", "Name", "Lotes aceite", "StartNo", 1, "IncrementNo", 1, "CurrentNext", 100,
				"Prefix", "AM-");
		int serials = insert("M_SerNoCtl", "Name", "Series aceite", "StartNo", 1, "IncrementNo", 1, "CurrentNext", 500,
				"Prefix", "S-");
		int set = insert("M_AttributeSet", "Name", "Aceite con lote y serie", "IsInstanceAttribute", true, "MandatoryType",
				"N", "IsLot", true, "M_LotCtl_ID", lots, "IsSerNo", true, "M_SerNoCtl_ID", serials, "IsGuaranteeDate", true,
				"GuaranteeDays", 30);
		int oil = product("ACEITE-MOTOR", 0, set);

		MAttributeSetInstance draft = new MAttributeSetInstance(Env.getCtx(), 0, set, null);
		ProductAttributeIdentityService.proposeNewIdentity(Env.getCtx(), oil, draft, 0, false);
		assertEquals("AM-100 S-500", draft.getLot() + " " + draft.getSerNo());
		// The guarantee date is today plus the set's 30 guarantee days, compared by day only.
		assertEquals(TimeUtil.addDays(TimeUtil.getDay(new Timestamp(System.currentTimeMillis())), 30),
				TimeUtil.getDay(draft.getGuaranteeDate()));
		String reserved = ProductAttributeIdentityService.reserveSerialNumber(Env.getCtx(), oil, 0, false);
		// The proposal already took S-500 from the counter, so the next reservation gets S-501.
		assertEquals("S-501", reserved);

		MAttributeSetInstance saved = ProductAttributeIdentityService.save(Env.getCtx(), oil, draft, trxName);
		assertEquals(saved.get_ID(), ProductAttributeIdentityService.resolve(Env.getCtx(), oil, "AM-100", null, trxName));
		MAttributeSetInstance again = new MAttributeSetInstance(Env.getCtx(), 0, set, null);
		again.setLot("AM-100");
		// A new draft carrying the existing lot AM-100 saves onto the same instance instead of
		// creating another one.
		assertEquals(saved.get_ID(), ProductAttributeIdentityService.save(Env.getCtx(), oil, again, trxName).get_ID());

		MAttributeSetInstance other = new MAttributeSetInstance(Env.getCtx(), 0, set, null);
		other.setLot("AM-101");
		other.setSerNo(reserved);
		// A different lot with the reserved serial S-501 creates a separate instance.
		other = ProductAttributeIdentityService.save(Env.getCtx(), oil, other, trxName);
		assertNotEquals(saved.get_ID(), other.get_ID());
		MAttributeSetInstance edited = new MAttributeSetInstance(Env.getCtx(), other.get_ID(), trxName);
		// S-500 belongs to the first saved instance, so updating this one to it is refused.
		edited.setSerNo("S-500");
		assertEquals("El lote o número de serie ya pertenece a otro conjunto de atributos.",
				assertThrows(AdempiereException.class, () -> ProductAttributeIdentityService.updateShared(Env.getCtx(), oil,
						edited, trxName)).getMessage());
	}
}
