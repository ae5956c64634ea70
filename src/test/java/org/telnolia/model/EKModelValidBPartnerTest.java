/*
 * Saving a new business partner fills in its sales and purchase price lists from the client's
 * standard lists. When the client has no lists, both stay at zero. A sales list chosen by hand is
 * kept, while the purchase list is still filled in.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.compiere.model.MBPartner;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class EKModelValidBPartnerTest extends HostTestBase {

	/**
	 * The helper saves the partner and then reloads it, so the assertions see what the save
	 * stored, including values set during the save.
	 */
	private static MBPartner partner(String value, int priceList) {
		MBPartner partner = new MBPartner(Env.getCtx(), 0, null);
		partner.setValue(value);
		partner.setName(value);
		partner.setM_PriceList_ID(priceList);
		partner.saveEx();
		return new MBPartner(Env.getCtx(), partner.getC_BPartner_ID(), null);
	}

	@Test
	void newPartnerGetsTheClientsStandardPriceListsOrNoneWhenTheClientHasNoneAndKeepsAChosenOne() {
		insert("C_BP_Group", "Value", "STD", "Name", "Estándar", "IsDefault", true);
		MBPartner without = partner("SIN-LISTAS", 0);
		assertEquals(0, without.getM_PriceList_ID());
		assertEquals(0, without.getPO_PriceList_ID());

		int sales = insert("M_PriceList", "Name", "Ventas Estandar", "IsSOPriceList", true);
		// This second purchase list has a longer name. The assertions below expect the list named
		// exactly "Compras Estandar", not this one.
		insert("M_PriceList", "Name", "Compras Estandar 2025", "IsSOPriceList", false);
		int purchase = insert("M_PriceList", "Name", "Compras Estandar", "IsSOPriceList", false);
		MBPartner with = partner("CON-LISTAS", 0);
		assertEquals(sales, with.getM_PriceList_ID());
		assertEquals(purchase, with.getPO_PriceList_ID());

		int chosen = insert("M_PriceList", "Name", "Ventas Mayoristas", "IsSOPriceList", true);
		// The chosen sales list survives the save, and the purchase list is filled in just as for
		// a partner with no list.
		MBPartner own = partner("LISTA-PROPIA", chosen);
		assertEquals(chosen, own.getM_PriceList_ID());
		assertEquals(purchase, own.getPO_PriceList_ID());
	}
}
