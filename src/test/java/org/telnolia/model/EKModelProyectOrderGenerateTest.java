/*
 * Checks what completing a sales order does when its partner's group has PriorityBase "H". The
 * order ends up with a project named from its document number, the partner value and the order
 * description. The project gets one project line for each order line, carrying either the product
 * price or the charge. A second order that points at a project owned by another client is refused
 * when it is completed. Data is built through the test base helpers, the order is completed
 * through processIt, and the results are read back with SQL.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.process.DocAction;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;

class EKModelProyectOrderGenerateTest extends DocumentTestBase {

	@Test
	void aCompletedPrioritySalesOrderGetsAProjectWithOneLinePerOrderLine() {
		// The partner's group carries PriorityBase "H", the setting under which this test expects
		// the completed order to get a project.
		int priority = insert("C_BP_Group", "Value", "PRIO", "Name", "Prioritarios", "PriorityBase", "H");
		int partner = partner("PRY-1", "C_BP_Group_ID", priority);
		// A project status category is created before completion, so one is available to the
		// generated project.
		insert("C_ProjectStatusCategory", "Name", "En Proceso");
		int product = product("PRY-P", BigDecimal.valueOf(300), "IsStocked", false, "ProductType", "S");
		int charge = insert("C_Charge", "Name", "Flete");
		MOrder order = order(true, docType("Nota de venta", "SOO", true, "DocSubTypeSO", "SO"), partner,
				"Description", "Trabajo urgente");
		MOrderLine goods = orderLine(order, product, 3, 300);
		// This is a charge line with no product, so the test can check that its project line
		// carries the charge instead of a planned product price.
		MOrderLine freight = new MOrderLine(order);
		freight.setC_Charge_ID(charge);
		freight.setC_Tax_ID(affected);
		freight.setQty(BigDecimal.ONE);
		freight.setPrice(BigDecimal.valueOf(50));
		freight.saveEx();

		// The order is reloaded so that processIt runs on the stored header, which now has both
		// lines, and not on the object from before the lines were added.
		order = new MOrder(Env.getCtx(), order.get_ID(), null);
		assertTrue(order.processIt(DocAction.ACTION_Complete), order.getProcessMsg());
		order.saveEx();
		int project = DB.getSQLValue(null, "SELECT C_Project_ID FROM C_Order WHERE C_Order_ID=?", order.get_ID());
		assertTrue(project > 0);
		// The expected name joins the document number, the partner value and the description with
		// " - ", for example "<DocumentNo> - PRY-1 - Trabajo urgente".
		assertEquals(order.getDocumentNo() + " - PRY-1 - Trabajo urgente",
				DB.getSQLValueString(null, "SELECT Name FROM C_Project WHERE C_Project_ID=?", project));
		// Two order lines give two project lines, and both are linked back to this order.
		assertEquals(2, DB.getSQLValue(null, "SELECT COUNT(*) FROM C_ProjectLine WHERE C_Project_ID=? AND C_Order_ID=?",
				project, order.get_ID()));
		// compareTo ignores the scale of the stored PlannedPrice, which comes from the goods
		// line's price of 300.
		assertEquals(0, BigDecimal.valueOf(300).compareTo(DB.getSQLValueBD(null,
				"SELECT PlannedPrice FROM C_ProjectLine WHERE C_OrderLine_ID=?", goods.get_ID())));
		assertEquals(charge, DB.getSQLValue(null, "SELECT C_Charge_ID FROM C_ProjectLine WHERE C_OrderLine_ID=?", freight.get_ID()));

		// An order that points at a project of another client does not complete.
		int foreign = insert("C_Project", "Value", "PRY-X", "Name", "Ajeno", "C_Currency_ID", CLP);
		// Moving the project to client 0 puts it outside the test's client, which is the case
		// completion must refuse.
		update("C_Project", foreign, "AD_Client_ID", 0);
		MOrder other = order(true, docType("Nota de venta prioritaria", "SOO", true, "DocSubTypeSO", "SO"), partner,
				"C_Project_ID", foreign);
		orderLine(other, product, 1, 300);
		// The order is reloaded with its line, and the refusal is expected as an exception, not as
		// a false return from processIt.
		MOrder reloaded = new MOrder(Env.getCtx(), other.get_ID(), null);
		String refusal = assertThrows(AdempiereException.class, () -> reloaded.processIt(DocAction.ACTION_Complete)).getMessage();
		assertTrue(refusal.contains("El proyecto asociado no existe o pertenece a otro cliente."), refusal);
	}
}
