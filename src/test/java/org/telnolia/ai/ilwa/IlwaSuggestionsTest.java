/*
 * Exercises IlwaSuggestions.list and contains against inserted customers, a sales price list and
 * products. Of two customers, only the one with a bill-to location is suggested. Of two products
 * on the same price list version, only the one with nonzero prices is suggested. contains then
 * goes false for a product deactivated after listing, even though the same list is passed, so it
 * does not rely only on that list.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class IlwaSuggestionsTest extends HostTestBase {

	/**
	 * Projects choices to their ids so that assertions compare plain integer lists.
	 */
	private static List<Integer> ids(List<IlwaSuggestions.Choice> choices) {
		return choices.stream().map(choice -> choice.id).toList();
	}

	@Test
	void suggestsBillableCustomersAndPricedProductsAndRechecksAChoice() {
		Properties ctx = Env.getCtx();
		int billable = insert("C_BPartner", "Value", "ILWA-C1", "Name", "Aaa Ilwa facturable", "IsCustomer", true);
		int unlocated = insert("C_BPartner", "Value", "ILWA-C2", "Name", "Aaa Ilwa sin dirección", "IsCustomer", true);
		insert("C_BPartner_Location", "C_BPartner_ID", billable, "Name", "Casa matriz", "IsBillTo", true);
		// The arguments after the kind are 0, 0, false and a limit of 20. The only difference
		// between the two customers is the C_BPartner_Location with IsBillTo, and that difference
		// decides which one is listed.
		List<IlwaSuggestions.Choice> customers = IlwaSuggestions.list(ctx, IlwaSuggestions.CUSTOMER, 0, 0, false, 20);
		assertTrue(ids(customers).contains(billable), customers.toString());
		assertFalse(ids(customers).contains(unlocated));

		int list = insert("M_PriceList", "Name", "Ilwa ventas", "IsSOPriceList", true);
		int version = insert("M_PriceList_Version", "M_PriceList_ID", list, "Name", "2020",
				"ValidFrom", Timestamp.valueOf("2020-01-01 00:00:00"));
		int priced = insert("M_Product", "Value", "ILWA-P1", "Name", "Aaa Ilwa con precio", "IsSold", true);
		int unpriced = insert("M_Product", "Value", "ILWA-P2", "Name", "Aaa Ilwa sin precio", "IsSold", true);
		insert("M_ProductPrice", "M_PriceList_Version_ID", version, "M_Product_ID", priced, "PriceStd", BigDecimal.TEN,
				"PriceList", BigDecimal.TEN, "PriceLimit", BigDecimal.ONE);
		// This product is on the same version but all three prices are zero, and that is what
		// keeps it out of the list.
		insert("M_ProductPrice", "M_PriceList_Version_ID", version, "M_Product_ID", unpriced, "PriceStd", BigDecimal.ZERO,
				"PriceList", BigDecimal.ZERO, "PriceLimit", BigDecimal.ZERO);
		// Here the price list id is passed and the limit is 7; the result must be exactly the
		// priced product.
		List<IlwaSuggestions.Choice> products = IlwaSuggestions.list(ctx, IlwaSuggestions.PRODUCT, list, 0, false, 7);
		assertEquals(List.of(priced), ids(products));

		assertTrue(IlwaSuggestions.contains(ctx, IlwaSuggestions.PRODUCT, list, 0, false, products, priced));
		// Deactivating the product after listing shows that contains rechecks the product itself
		// and not only its membership in the passed choices.
		DB.executeUpdateEx("UPDATE M_Product SET IsActive='N' WHERE M_Product_ID=?", new Object[] { priced }, null);
		assertFalse(IlwaSuggestions.contains(ctx, IlwaSuggestions.PRODUCT, list, 0, false, products, priced));
	}
}
