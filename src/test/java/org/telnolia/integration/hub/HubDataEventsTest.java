/*
 * Checks that HubDataValidator records an AJ_DataEvent for each data definition whose
 * ObservedTables lists a changed, watched table, and that HubDataSchema.identifier refuses a name
 * that is not a plain identifier. The test watches C_BPartner, inserts and renames a partner, then
 * reads the events of both definitions.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import org.adempiere.model.GenericPO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;

class HubDataEventsTest extends HubTestBase {

	@Test
	void aChangeToAnObservedTableRecordsAnEventForEachDefinitionThatObservesIt() {
		// ObservedTables is a JSON array of table names; the lower-case "c_bpartner" still matches
		// C_BPartner.
		int partners = insert("AJ_DataDefinition", "Name", "Clientes", "ObservedTables", "[\"c_bpartner\",\"C_Order\"]");
		int orders = insert("AJ_DataDefinition", "Name", "Ventas", "ObservedTables", "[\"C_Order\"]");
		HubDataValidator.watch(Set.of(HubDataSchema.identifier("c_bpartner")));

		int partner = insert("C_BPartner", "Value", "EVT-1", "Name", "Cliente observado");
		GenericPO changed = new GenericPO("C_BPartner", Env.getCtx(), partner, null);
		changed.set_ValueOfColumn("Name", "Cliente observado y renombrado");
		changed.saveEx();

		// string_agg in event id order joins the insert and the rename into the single line
		// "INSERT,UPDATE".
		List<String> events = DB.getSQLValueString(null, "SELECT string_agg(EventType, ',' ORDER BY AJ_DataEvent_ID) "
				+ "FROM AJ_DataEvent WHERE AJ_DataDefinition_ID=? AND TableName='C_BPartner' AND Record_ID=?", partners, partner)
				.lines().toList();
		assertEquals(List.of("INSERT,UPDATE"), events);
		// The sales definition observes only C_Order, so a partner change records nothing for it.
		assertEquals(0, DB.getSQLValue(null, "SELECT count(*) FROM AJ_DataEvent WHERE AJ_DataDefinition_ID=?", orders));
		// A name containing a semicolon is refused.
		assertThrows(IllegalArgumentException.class, () -> HubDataSchema.identifier("C_BPartner;DROP"));
	}
}
