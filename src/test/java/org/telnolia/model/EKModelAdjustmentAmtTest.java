/*
 * Checks that a purchase order line adds its AJ_AdjustmentAmt once to the price times quantity in
 * LineNetAmt. An invoice line from that order line copies the adjustment and gets the same net and
 * tax on it. A sales order line ignores the adjustment. The test also shows that a box unit takes
 * the base quantity, not the entered one.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.junit.jupiter.api.Test;

class EKModelAdjustmentAmtTest extends DocumentTestBase {

	@Test
	void thePurchaseLineNetAmountAddsTheAdjustmentAndTheInvoiceLineInheritsItButSalesLinesKeepTheirs() {
		int partner = partner("AJU-1");
		int product = product("AJU-P", BigDecimal.valueOf(100));
		MOrder purchase = order(false, docType("Orden de compra", "POO", false), partner);
		MOrderLine line = orderLine(purchase, product, 1, 100, "AJ_AdjustmentAmt", BigDecimal.valueOf(26));
		// 1 × 100 + 26 = 126.
		assertEquals(0, BigDecimal.valueOf(126).compareTo(line.getLineNetAmt()));
		line.setQty(BigDecimal.valueOf(2));
		line.saveEx();
		// 2 × 100 + 26 = 226, so the adjustment is added once per line, not once per unit.
		assertEquals(0, BigDecimal.valueOf(226).compareTo(line.getLineNetAmt()));

		MInvoiceLine invoiced = new MInvoiceLine(invoice(false, docType("Factura de proveedor", "API", false), partner));
		invoiced.setOrderLine(line);
		invoiced.setQty(BigDecimal.ONE);
		invoiced.saveEx();
		// The invoice line copies 26 from the order line and reaches the same net of 1 × 100 + 26
		// = 126.
		assertEquals(0, BigDecimal.valueOf(26).compareTo((BigDecimal) invoiced.get_Value("AJ_AdjustmentAmt")));
		assertEquals(0, BigDecimal.valueOf(126).compareTo(invoiced.getLineNetAmt()));
		// 19% of 126 at the precision of CLP
		assertEquals(0, BigDecimal.valueOf(24).compareTo(invoiced.getTaxAmt()));
		// 126 net + 24 tax = 150.
		assertEquals(0, BigDecimal.valueOf(150).compareTo(invoiced.getLineTotalAmt()));

		// One box of twelve at 100 a unit: PriceActual is per product unit, so it takes the base quantity.
		int box = insert("C_UOM", "Name", "Caja", "UOMSymbol", "CJ", "X12DE355", "BX", "StdPrecision", 0, "CostingPrecision", 0);
		line.setC_UOM_ID(box);
		line.setQtyEntered(BigDecimal.ONE);
		line.setQtyOrdered(BigDecimal.valueOf(12));
		line.setPriceEntered(BigDecimal.valueOf(1200));
		line.saveEx();
		// 12 units × 100 + 26 = 1226; the entered 1 box at 1200 does not change the result.
		assertEquals(0, BigDecimal.valueOf(1226).compareTo(line.getLineNetAmt()));
		invoiced.setC_UOM_ID(box);
		invoiced.setQtyEntered(BigDecimal.ONE);
		invoiced.setQtyInvoiced(BigDecimal.valueOf(12));
		invoiced.setPriceEntered(BigDecimal.valueOf(1200));
		invoiced.saveEx();
		assertEquals(0, BigDecimal.valueOf(1226).compareTo(invoiced.getLineNetAmt()));

		MOrderLine sales = orderLine(order(true, docType("Nota de venta", "SOO", true), partner), product, 1, 100,
				"AJ_AdjustmentAmt", BigDecimal.valueOf(26));
		// On the sales side the 26 is not added: 1 × 100 = 100.
		assertEquals(0, BigDecimal.valueOf(100).compareTo(sales.getLineNetAmt()));
	}
}
