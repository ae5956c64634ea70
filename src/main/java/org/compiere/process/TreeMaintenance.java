/*
 * Checks one tree's node table for three kinds of broken reference and can repair them: nodes
 * whose source record is missing or belongs to another client, nodes whose parent is absent or
 * invalid, and parent cycles. inspect reads every node of the tree with one left join and builds
 * parent and name maps plus a fingerprint string, and findIssues turns these into Issue records.
 * repair takes an Inspection from an earlier inspect and, in its own transaction, locks the tree
 * and both tables, reinspects, and applies guarded fixes. It commits only if a final inspection
 * finds nothing.
 */
package org.compiere.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.compiere.model.MRole;
import org.compiere.model.MTree;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Autodiagnóstico y corrección acotada de integridad de árboles. */
public class TreeMaintenance extends SvrProcess {
	@Override
	protected void prepare() {}
	@Override
	protected String doIt() throws Exception {
		// The process record ID is used as the tree ID, and the process only reports; it never
		// calls repair.
		Inspection inspection = inspect(getCtx(), getRecord_ID(), get_TrxName());
		return inspection.describe();
	}

	public static final class Inspection {
		public final int treeId;
		public final String treeName;
		private final String table;
		private final String source;
		/**
		 * Holds one "id:parent:exists;" entry per node, in Node_ID order, so repair aborts if any
		 * node was added, removed, reparented or lost its source record since the inspection.
		 */
		private final String fingerprint;
		private final List<Issue> issues;

		private Inspection(int treeId, String treeName, String table, String source,
				String fingerprint, List<Issue> issues) {
			this.treeId = treeId;
			this.treeName = treeName;
			this.table = table;
			this.source = source;
			this.fingerprint = fingerprint;
			this.issues = issues;
		}

		public boolean hasIssues() {
			return !issues.isEmpty();
		}

		public String describe() {
			StringBuilder result = new StringBuilder(treeName)
					.append(issues.isEmpty()
							? ": sin problemas de referencias."
							: ": " + issues.size() + " problema(s).\n");
			for (Issue issue : issues)
				result.append("\n• ").append(issue.text);
			return result.toString();
		}
	}

	/**
	 * When remove is true the node row is deleted; otherwise its Parent_ID is set to 0. parent is
	 * the Parent_ID seen at inspection and is reused as a guard in the WHERE clause.
	 */
	private static final class Issue {
		final int id;
		final int parent;
		final boolean remove;
		final String text;
		Issue(int id, int parent, boolean remove, String text) {
			this.id = id;
			this.parent = parent;
			this.remove = remove;
			this.text = text;
		}
	}

	/**
	 * Rejects non-positive or unknown IDs and trees of another client. Reads also accept client 0
	 * templates, but writes need the active client exactly. Role checks then receive !write as
	 * their read-only flag.
	 */
	private static MTree requireTree(Properties ctx, int treeId, boolean write, String trxName)
			throws Exception {
		MTree tree = new MTree(ctx, treeId, trxName);
		int activeClient = Env.getAD_Client_ID(ctx);
		if (treeId <= 0 || tree.get_ID() != treeId
				|| (tree.getAD_Client_ID() != activeClient && tree.getAD_Client_ID() != 0)
				|| (write && tree.getAD_Client_ID() != activeClient))
			throw new AdempiereUserError(
					"El árbol no pertenece a la compañía actual. Los templates se corrigen desde System.");
		int treeTable = DB.getSQLValueEx(trxName,
				"SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName='AD_Tree'");
		MRole role = MRole.get(ctx, Env.getAD_Role_ID(ctx));
		if (!role.isTableAccess(treeTable, !write)
				|| !role.isOrgAccess(tree.getAD_Org_ID(), write)
				|| !role.isRecordAccess(treeTable, treeId, !write))
			throw new AdempiereUserError("Sin permiso para revisar o corregir árboles.");
		return tree;
	}

	public static Inspection inspect(Properties ctx, int treeId, String trxName) throws Exception {
		MTree tree = requireTree(ctx, treeId, false, trxName);
		String table = tree.getNodeTableName(), source = tree.getSourceTableName();
		// Both names are concatenated into SQL, so each must be a plain identifier and registered
		// in AD_Table. A count of 2 also fails when the node and source table are the same,
		// because IN (?,?) then matches only one row.
		if (table == null || source == null || !table.matches("[A-Za-z][A-Za-z0-9_]*")
				|| !source.matches("[A-Za-z][A-Za-z0-9_]*")
				|| DB.getSQLValueEx(trxName,
						"SELECT COUNT(*) FROM adempiere.AD_Table WHERE TableName IN (?,?)",
						table, source) != 2)
			throw new AdempiereUserError("Tipo de árbol sin tabla de nodos o fuente compatible.");

		Map<Integer, Integer> parents = new LinkedHashMap<>();
		Map<Integer, String> names = new LinkedHashMap<>();
		Set<Integer> sourceMissing = new HashSet<>();
		StringBuilder fingerprint = new StringBuilder();

		// Un nodo sin registro fuente de la compañía (o de System) queda con s.*_ID nulo.
		String sql = "SELECT n.Node_ID,COALESCE(n.Parent_ID,0),s." + source
				+ "_ID,s.Name FROM adempiere." + table + " n LEFT JOIN adempiere." + source
				+ " s ON s." + source + "_ID=n.Node_ID AND s.AD_Client_ID IN (0,"
				+ tree.getAD_Client_ID() + ") WHERE n.AD_Tree_ID=? ORDER BY n.Node_ID";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, treeId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int id = rs.getInt(1), parent = rs.getInt(2);
					boolean exists = rs.getObject(3) != null;
					parents.put(id, parent);
					names.put(id, rs.getString(4));
					// Node 0 is never reported as missing its source record.
					if (!exists && id != 0)
						sourceMissing.add(id);
					fingerprint.append(id).append(':').append(parent).append(':').append(exists).append(';');
				}
			}
		}

		List<Issue> issues = findIssues(parents, names, sourceMissing);
		return new Inspection(treeId, tree.getName(), table, source, fingerprint.toString(), issues);
	}

	private static List<Issue> findIssues(Map<Integer, Integer> parents, Map<Integer, String> names,
			Set<Integer> sourceMissing) {
		List<Issue> issues = new ArrayList<>();
		// The first pass gives a node with a missing source only a remove issue. Otherwise, a
		// non-zero parent that is not in the tree or lacks a source gets a move-to-root issue; for
		// example, node 5 with parent 9 is flagged when 9 has no row.
		for (Map.Entry<Integer, Integer> entry : parents.entrySet()) {
			int id = entry.getKey(), parent = entry.getValue();
			if (sourceMissing.contains(id))
				issues.add(new Issue(id, parent, true, "Nodo " + id
						+ ": registro fuente inexistente o ajeno a la compañía; quitar referencia del árbol."));
			// Parent_ID=0 marca la raíz.
			else if (parent != 0 && (!parents.containsKey(parent) || sourceMissing.contains(parent)))
				issues.add(new Issue(id, parent, false, "Nodo " + id + " — " + names.get(id)
						+ ": padre " + parent + " ausente o inválido; mover a la raíz."));
		}

		// Each walk climbs parents until it reaches root 0, a parent outside the tree, a node
		// missing its source, a node already walked, or a repeat. Only a repeat means a cycle, so
		// each cycle is reported once.
		Set<Integer> processed = new HashSet<>();
		for (int start : parents.keySet()) {
			Map<Integer,Integer> path = new LinkedHashMap<>();
			int current = start;
			while (current != 0 && parents.containsKey(current)
					&& !sourceMissing.contains(current) && !processed.contains(current)
					&& !path.containsKey(current)) {
				path.put(current, path.size());
				current = parents.get(current);
			}
			if (path.containsKey(current)) {
				// Example: with 4→7, 7→9 and 9→7, a walk from 4 builds path {4:0,7:1,9:2} and
				// stops on 7 with cycleIndex 1. The smallest member, 7, moves to the root, and its
				// old parent is 9.
				int repair = Integer.MAX_VALUE;
				int cycleIndex = path.get(current);
				for (Map.Entry<Integer,Integer> item : path.entrySet())
					if (item.getValue() >= cycleIndex)
						repair = Math.min(repair, item.getKey());
				int oldParent = parents.get(repair);
				issues.add(new Issue(repair, oldParent, false, "Nodo " + repair
						+ " — " + names.get(repair) + ": ciclo de padres; mover este nodo a la raíz conservando sus descendientes."));
			}
			processed.addAll(path.keySet());
		}
		return issues;
	}

	/**
	 * Only AdempiereUserError counts as "no"; any other exception still propagates.
	 */
	public static boolean canRepair(Properties ctx, Inspection inspection) throws Exception {
		try {
			requireTree(ctx, inspection.treeId, true, null);
			return true;
		} catch (AdempiereUserError ignore) {
			return false;
		}
	}

	public static String repair(Properties ctx, Inspection expected) throws Exception {
		// A fresh transaction keeps the repair separate from the caller's transaction, so a
		// failure rolls back only this work.
		Trx trx = Trx.get(Trx.createTrxName("TreeIntegrity"), true);
		try {
			requireTree(ctx, expected.treeId, true, trx.getTrxName());
			// Si otro escritor retiene los bloqueos más de 3 s, la operación falla y se revierte.
			DB.executeUpdateEx("SET LOCAL lock_timeout='3s'", trx.getTrxName());
			// Locks the AD_Tree row before the second access check, so the definition checked next
			// cannot change until commit.
			DB.getSQLValueEx(trx.getTrxName(),
					"SELECT AD_Tree_ID FROM adempiere.AD_Tree WHERE AD_Tree_ID=? FOR UPDATE", expected.treeId);
			MTree tree = requireTree(ctx, expected.treeId, true, trx.getTrxName());
			// The lock statements below take their table names from the earlier inspection, so
			// they must still match the tree definition.
			if (!expected.table.equals(tree.getNodeTableName()) || !expected.source.equals(tree.getSourceTableName()))
				throw new AdempiereUserError("La definición del árbol cambió. Vuelva a verificarlo.");

			// Bloquea fuente y nodos para que la reinspección y la corrección vean el mismo estado.
			DB.executeUpdateEx("LOCK TABLE adempiere." + expected.source + " IN SHARE MODE",
					trx.getTrxName());
			// SHARE ROW EXCLUSIVE blocks other writers to the node table, and SHARE mode on the
			// source keeps its rows stable.
			DB.executeUpdateEx("LOCK TABLE adempiere." + expected.table
					+ " IN SHARE ROW EXCLUSIVE MODE", trx.getTrxName());

			// The reinspection runs under the locks, and any fingerprint difference aborts before
			// anything changes.
			Inspection current = inspect(ctx, expected.treeId, trx.getTrxName());
			if (!current.fingerprint.equals(expected.fingerprint))
				throw new AdempiereUserError("El árbol cambió. Vuelva a verificarlo antes de corregir.");
			for (Issue issue : current.issues) {
				int changed;
				if (issue.remove) {
					// Existencia y compañía del registro fuente se comprueban en la misma sentencia.
					String deleteSql = "DELETE FROM adempiere." + current.table
							+ " WHERE AD_Tree_ID=? AND Node_ID=? AND COALESCE(Parent_ID,0)=?"
							+ " AND NOT EXISTS (SELECT 1 FROM adempiere." + current.source + " s"
							+ " WHERE s." + current.source + "_ID=" + current.table + ".Node_ID"
							+ " AND s.AD_Client_ID IN (0," + tree.getAD_Client_ID() + "))";
					// The old parent guard and the NOT EXISTS check prevent deleting a node whose
					// parent or source record changed.
					changed = DB.executeUpdateEx(deleteSql,
							new Object[] { current.treeId, issue.id, issue.parent }, trx.getTrxName());
				} else {
					String parentSql = "UPDATE adempiere." + current.table
							+ " SET Parent_ID=0,Updated=CURRENT_TIMESTAMP,UpdatedBy=" + Env.getAD_User_ID(ctx)
							+ " WHERE AD_Tree_ID=? AND Node_ID=? AND COALESCE(Parent_ID,0)=?";
					changed = DB.executeUpdateEx(parentSql,
							new Object[] { current.treeId, issue.id, issue.parent }, trx.getTrxName());
				}
				// Each fix must affect exactly one row; any other count throws, and the catch
				// below rolls back every earlier fix.
				if (changed != 1)
					throw new AdempiereUserError("El nodo cambió durante la corrección. Vuelva a verificar.");
			}
			// A final inspection in the same transaction must find no issues before the commit.
			Inspection after = inspect(ctx, current.treeId, trx.getTrxName());
			if (after.hasIssues())
				throw new AdempiereUserError("La corrección no resolvió todas las referencias; se revirtió la operación.");
			trx.commit(true);
			return "Se corrigieron " + current.issues.size()
					+ " referencias. Vuelva a abrir el mantenimiento del árbol para actualizarlo.";
		} catch (Exception ex) {
			// Any failure, including the checks above, rolls back and is rethrown, and finally
			// always closes the transaction.
			trx.rollback();
			throw ex;
		} finally {
			trx.close();
		}
	}
}
