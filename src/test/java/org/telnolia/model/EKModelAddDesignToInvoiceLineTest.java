/*
 * Checks that saving an invoice line created from a sales order line with a design appends the
 * design's value and name to the description once, even across later saves. A line from an order
 * line without a design keeps a null description. An order line belonging to another client is
 * refused with a message.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.junit.jupiter.api.Test;

class EKModelAddDesignToInvoiceLineTest extends DocumentTestBase {

	@Test
	void theDesignOfTheSalesOrderLineIsAppendedOnceToItsNewInvoiceLines() {
		int salesOrder = docType("Nota de venta", "SOO", true);
		int partner = partner("DIS-1");
		int product = product("DIS-P", BigDecimal.valueOf(1000));
		// The design whose value D1 and name Rojo appear in the appended text.
		int design = insert("AJC_Designs", "Value", "D1", "Name", "Rojo");
		MOrder order = order(true, salesOrder, partner);
		MOrderLine withDesign = orderLine(order, product, 2, 1000, "AJC_Designs_ID", design);
		MOrderLine without = orderLine(order, product, 1, 1000);

		MInvoice invoice = invoice(true, docType("Factura", "ARI", true), partner);
		MInvoiceLine line = new MInvoiceLine(invoice);
		line.setOrderLine(withDesign);
		line.setQty(BigDecimal.valueOf(2));
		line.setDescription("Caja");
		line.saveEx();
		// The appended text follows the line's own description: "Caja" becomes "Caja Diseño: [ D1
		// Rojo]".
		assertEquals("Caja Diseño: [ D1 Rojo]", line.getDescription());
		line.setQty(BigDecimal.ONE);
		line.saveEx();
		// The second save finds the design text already present and does not append it again.
		assertEquals("Caja Diseño: [ D1 Rojo]", line.getDescription());
		MInvoiceLine plain = new MInvoiceLine(invoice);
		plain.setOrderLine(without);
		plain.saveEx();
		assertEquals(null, plain.getDescription());

		MOrderLine foreign = orderLine(order, product, 1, 1000, "AJC_Designs_ID", design);
		// Moving the order line to client 0 makes the design belong to another company, which
		// saveEx must refuse.
		update("C_OrderLine", foreign.get_ID(), "AD_Client_ID", 0);
		MInvoiceLine refused = new MInvoiceLine(invoice);
		refused.setOrderLine(foreign);
		String refusal = assertThrows(AdempiereException.class, refused::saveEx).getMessage();
		assertTrue(refusal.contains("pertenece a otra compañía"), refusal);
	}
}
