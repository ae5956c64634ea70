/*
 * Checks the tree maintenance process and its inspect, canRepair and repair steps on product trees
 * written straight into AD_Tree and AD_TreeNodePR. Each test builds a tree from (node, parent)
 * pairs. It then inspects the tree or runs the process and checks the report. After that it
 * repairs the tree and reads the node rows back. Repair works from an Inspection taken earlier, so
 * the tree must not change between inspect and repair.
 */
package org.compiere.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.compiere.model.MTable;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.test.HostTestBase;

class TreeMaintenanceTest extends HostTestBase {

	/** A product tree of the client with the given (node, parent) pairs. */
	private static int tree(int client, int... nodesAndParents) {
		int tree = insert("AD_Tree", "AD_Client_ID", client, "AD_Org_ID", 0, "Name", "Productos " + System.nanoTime(),
				"TreeType", "PR", "AD_Table_ID", MTable.getTable_ID("M_Product"), "IsAllNodes", false, "IsDefault", false);
		// Pairs are read two at a time, so the array must have even length. SeqNo takes the pair's
		// index (0, 2, 4, ...), and a parent of 0 puts the node at the root.
		for (int i = 0; i < nodesAndParents.length; i += 2)
			DB.executeUpdateEx("INSERT INTO AD_TreeNodePR (AD_Tree_ID, Node_ID, Parent_ID, SeqNo, AD_Client_ID, AD_Org_ID) "
					+ "VALUES (?,?,?,?,?,0)", new Object[] { tree, nodesAndParents[i], nodesAndParents[i + 1], i, client }, null);
		return tree;
	}

	private static int product(String value) {
		return insert("M_Product", "Value", value, "Name", value);
	}

	@Test
	void theProcessReportsAnOrphanNodeAndACycleAndRepairLeavesACleanTree() throws Exception {
		int kept = product("ARB-1"), first = product("ARB-2"), second = product("ARB-3"), missing = 999_999_999;
		// kept sits at the root. first and second are each other's parent, which makes a cycle.
		// missing has no M_Product row and hangs under kept. That gives two problems in all.
		int tree = tree(CLIENT, kept, 0, first, second, second, first, missing, kept);

		ProcessInfo run = runProcess("TreeMaintenance", MTable.getTable_ID("AD_Tree"), tree);

		assertFalse(run.isError(), run.getSummary());
		String report = run.getSummary();
		assertTrue(report.contains(": 2 problema(s)."), report);
		assertTrue(report.contains("Nodo " + missing + ": registro fuente inexistente"), report);
		// The cycle is reported once, at the lower of the two node IDs, together with its product
		// value.
		assertTrue(report.contains("Nodo " + Math.min(first, second) + " — ARB-") && report.contains("ciclo de padres"), report);
		TreeMaintenance.Inspection inspection = TreeMaintenance.inspect(Env.getCtx(), tree, null);
		assertTrue(TreeMaintenance.canRepair(Env.getCtx(), inspection));
		assertTrue(TreeMaintenance.repair(Env.getCtx(), inspection).startsWith("Se corrigieron 2 referencias."));
		assertFalse(TreeMaintenance.inspect(Env.getCtx(), tree, null).hasIssues());
		// Repair deletes the orphan's row and breaks the cycle by setting the lower node's parent
		// to 0, the root.
		assertEquals(0, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_TreeNodePR WHERE AD_Tree_ID=? AND Node_ID=?", tree, missing));
		assertEquals(0, DB.getSQLValueEx(null, "SELECT Parent_ID FROM AD_TreeNodePR WHERE AD_Tree_ID=? AND Node_ID=?", tree,
				Math.min(first, second)));
	}

	@Test
	void aParentOutsideTheTreeIsMovedToTheRootAndARepairAfterAChangeOrOnASystemTreeIsRefused() throws Exception {
		int child = product("ARB-HIJO"), parent = product("ARB-PADRE");
		// The parent is a product but not a node of this tree, so the inspection proposes moving
		// the child to the root.
		int tree = tree(CLIENT, child, parent);
		TreeMaintenance.Inspection inspection = TreeMaintenance.inspect(Env.getCtx(), tree, null);
		assertTrue(inspection.describe().contains("padre " + parent + " ausente o inválido; mover a la raíz."), inspection.describe());
		// Adding the parent as a node after the inspection makes the stored inspection stale, so
		// repair must refuse to act on it.
		DB.executeUpdateEx("INSERT INTO AD_TreeNodePR (AD_Tree_ID, Node_ID, Parent_ID, SeqNo, AD_Client_ID, AD_Org_ID) "
				+ "VALUES (?,?,0,9,?,0)", new Object[] { tree, parent, CLIENT }, null);
		AdempiereUserError changed = assertThrows(AdempiereUserError.class, () -> TreeMaintenance.repair(Env.getCtx(), inspection));
		assertEquals("El árbol cambió. Vuelva a verificarlo antes de corregir.", changed.getMessage());

		// A tree of client 0 is a System tree: it can be inspected, but canRepair refuses it.
		int system = tree(0, child, 0);
		TreeMaintenance.Inspection template = TreeMaintenance.inspect(Env.getCtx(), system, null);
		assertFalse(TreeMaintenance.canRepair(Env.getCtx(), template));
	}
}
