/*
 * Checks that a sales invoice line with a shipment line takes that shipment line's attribute set
 * instance and description. Without a shipment line, it falls back to those of the order line. A
 * purchase invoice line with the same shipment line copies nothing.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.junit.jupiter.api.Test;

class EKModelCopyAttributeInvoiceTest extends DocumentTestBase {

	@Test
	void salesInvoiceLinesTakeTheShipmentLinesAttributesAndDescriptionBeforeTheOrderLines() {
		int partner = partner("ATR-1");
		int product = product("ATR-P", BigDecimal.valueOf(500));
		// Two lots, so the assertions can tell which source each value came from.
		int shippedLot = insert("M_AttributeSetInstance", "Description", "Lote 7");
		int orderedLot = insert("M_AttributeSetInstance", "Description", "Lote 9");
		MOrder order = order(true, docType("Nota de venta", "SOO", true), partner);
		MOrderLine ordered = orderLine(order, product, 3, 500, "M_AttributeSetInstance_ID", orderedLot,
				"Description", "Del pedido");
		// A completed customer shipment whose line ships 2 of the ordered 3 units under a
		// different lot and description.
		int shipment = insert("M_InOut", "C_BPartner_ID", partner, "IsSOTrx", true, "MovementType", "C-", "DocStatus", "CO");
		int shipped = insert("M_InOutLine", "M_InOut_ID", shipment, "C_OrderLine_ID", ordered.get_ID(), "M_Product_ID", product,
				"MovementQty", BigDecimal.valueOf(2), "M_AttributeSetInstance_ID", shippedLot, "Description", "Despacho parcial");

		MInvoice invoice = invoice(true, docType("Factura", "ARI", true), partner);
		MInvoiceLine fromShipment = new MInvoiceLine(invoice);
		fromShipment.setOrderLine(ordered);
		fromShipment.setM_InOutLine_ID(shipped);
		// The description copied by setOrderLine is cleared, so the value asserted below can only
		// come from the shipment line.
		fromShipment.setDescription(null);
		fromShipment.setQty(BigDecimal.valueOf(2));
		fromShipment.saveEx();
		assertEquals(shippedLot, fromShipment.getM_AttributeSetInstance_ID());
		assertEquals("Despacho parcial", fromShipment.getDescription());

		MInvoiceLine fromOrder = new MInvoiceLine(invoice);
		fromOrder.setOrderLine(ordered);
		// The lot and description are cleared, and there is no shipment line, so both must come
		// back from the order line.
		fromOrder.setM_AttributeSetInstance_ID(0);
		fromOrder.setDescription(null);
		fromOrder.setQty(BigDecimal.ONE);
		fromOrder.saveEx();
		assertEquals(orderedLot, fromOrder.getM_AttributeSetInstance_ID());
		assertEquals("Del pedido", fromOrder.getDescription());

		MInvoiceLine purchase = new MInvoiceLine(invoice(false, docType("Factura de proveedor", "API", false), partner));
		purchase.setM_Product_ID(product, uom);
		purchase.setC_Tax_ID(affected);
		purchase.setM_InOutLine_ID(shipped);
		purchase.setQty(BigDecimal.ONE);
		purchase.setPrice(BigDecimal.valueOf(500));
		purchase.saveEx();
		// On a purchase invoice the shipment line's lot and description stay unset.
		assertEquals(0, purchase.getM_AttributeSetInstance_ID());
		assertNull(purchase.getDescription());
	}
}
