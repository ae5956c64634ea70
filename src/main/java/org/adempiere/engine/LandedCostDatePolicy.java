package org.adempiere.engine;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;

/**
 * The date at which a landed cost allocation is costed. A date stored on the allocation
 * (C_LandedCostAllocation.DateAcct) is forced; without one it is the accounting date of its invoice.
 * An allocation belongs to the landed cost of its invoice line and cost element; with more than one
 * such landed cost its date is ambiguous. Missing dates are filled for receipts: the invoice's date,
 * or the receipt's when the invoice is earlier, since a cost cannot come before its goods.
 */
public final class LandedCostDatePolicy {

	private LandedCostDatePolicy() {}

	/** How the date of one allocation was resolved. */
	public static final class ResolvedDate {
		/** The costing date, null when none can be given. */
		public final Timestamp date;
		/** Why the date is questionable or missing; null when it is plain. */
		public final String message;
		/** The date falls on a day before the receipt's. */
		public final boolean beforeReceipt;
		/** The date is stored on the allocation rather than taken from the invoice. */
		public final boolean forced;
		/** The invoice line has several landed costs of the allocation's element. */
		public final boolean ambiguous;
		/** The landed cost of the allocation, 0 when none or ambiguous. */
		public final int landedCostId;

		ResolvedDate(Timestamp date, String message, boolean beforeReceipt, boolean forced, boolean ambiguous,
				int landedCostId) {
			this.date = date;
			this.message = message;
			this.beforeReceipt = beforeReceipt;
			this.forced = forced;
			this.ambiguous = ambiguous;
			this.landedCostId = landedCostId;
		}
	}

	public static void completeMissingDatesForReceiptLines(Set<Integer> inOutLineIds, Set<Integer> costElementIds,
			String trxName) {
		completeMissingDatesForReceiptLines(inOutLineIds, costElementIds, null, null, trxName);
	}

	/**
	 * Stores the date of each allocation of the receipt lines and cost elements that has none, when
	 * its invoice is completed and the date falls within the bounds given (days; null is open).
	 */
	public static void completeMissingDatesForReceiptLines(Set<Integer> inOutLineIds, Set<Integer> costElementIds,
			Timestamp from, Timestamp to, String trxName) {
		if (inOutLineIds == null || inOutLineIds.isEmpty() || costElementIds == null || costElementIds.isEmpty())
			return;
		DB.executeUpdateEx("UPDATE adempiere.C_LandedCostAllocation a SET DateAcct=d.Applicable FROM ("
				+ "SELECT x.C_LandedCostAllocation_ID, GREATEST(i.DateAcct, io.DateAcct) AS Applicable"
				+ " FROM adempiere.C_LandedCostAllocation x"
				+ " JOIN adempiere.C_InvoiceLine il ON il.C_InvoiceLine_ID=x.C_InvoiceLine_ID"
				+ " JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID AND i.DocStatus IN ('CO','CL')"
				+ " JOIN adempiere.M_InOutLine l ON l.M_InOutLine_ID=x.M_InOutLine_ID"
				+ " JOIN adempiere.M_InOut io ON io.M_InOut_ID=l.M_InOut_ID"
				+ " WHERE x.DateAcct IS NULL AND x.M_InOutLine_ID IN (" + idList(inOutLineIds) + ")"
				+ " AND x.M_CostElement_ID IN (" + idList(costElementIds) + ")) d"
				+ " WHERE a.C_LandedCostAllocation_ID=d.C_LandedCostAllocation_ID AND d.Applicable IS NOT NULL"
				+ " AND (?::timestamp IS NULL OR d.Applicable>=date_trunc('day', ?::timestamp))"
				+ " AND (?::timestamp IS NULL OR d.Applicable<date_trunc('day', ?::timestamp) + interval '1 day')",
				new Object[] { from, from, to, to }, trxName);
	}

	/** The resolved date of each allocation found among the ids given. */
	public static Map<Integer, ResolvedDate> resolveAll(Set<Integer> C_LandedCostAllocation_IDs, String trxName) {
		Map<Integer, ResolvedDate> dates = new HashMap<>();
		if (C_LandedCostAllocation_IDs == null || C_LandedCostAllocation_IDs.isEmpty())
			return dates;
		String sql = "SELECT a.C_LandedCostAllocation_ID, a.DateAcct, i.DateAcct, io.DateAcct,"
				+ " (SELECT COUNT(*) FROM adempiere.C_LandedCost lc WHERE lc.C_InvoiceLine_ID=a.C_InvoiceLine_ID"
				+ " AND lc.M_CostElement_ID=a.M_CostElement_ID),"
				+ " (SELECT MIN(lc.C_LandedCost_ID) FROM adempiere.C_LandedCost lc WHERE lc.C_InvoiceLine_ID=a.C_InvoiceLine_ID"
				+ " AND lc.M_CostElement_ID=a.M_CostElement_ID)"
				+ " FROM adempiere.C_LandedCostAllocation a"
				+ " JOIN adempiere.C_InvoiceLine il ON il.C_InvoiceLine_ID=a.C_InvoiceLine_ID"
				+ " JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID"
				+ " LEFT JOIN adempiere.M_InOutLine l ON l.M_InOutLine_ID=a.M_InOutLine_ID"
				+ " LEFT JOIN adempiere.M_InOut io ON io.M_InOut_ID=l.M_InOut_ID"
				+ " WHERE a.C_LandedCostAllocation_ID IN (" + idList(C_LandedCostAllocation_IDs) + ")";
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName);
				ResultSet rs = statement.executeQuery()) {
			while (rs.next()) {
				Timestamp stored = rs.getTimestamp(2), invoice = rs.getTimestamp(3), receipt = rs.getTimestamp(4);
				boolean forced = stored != null, ambiguous = rs.getInt(5) > 1;
				Timestamp date = forced ? stored : invoice;
				boolean beforeReceipt = date != null && receipt != null
						&& date.toLocalDateTime().toLocalDate().isBefore(receipt.toLocalDateTime().toLocalDate());
				String message = ambiguous ? "La línea de factura tiene más de un costo adicional del mismo elemento."
						: date == null ? "La factura no tiene fecha contable."
						: !beforeReceipt ? null
						: forced ? "La fecha de aplicación guardada es anterior a la recepción."
						: "La factura es anterior a la recepción.";
				dates.put(rs.getInt(1), new ResolvedDate(date, message, beforeReceipt, forced, ambiguous,
						ambiguous ? 0 : rs.getInt(6)));
			}
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible resolver las fechas de los costos adicionales.", failure);
		}
		return dates;
	}

	private static String idList(Set<Integer> ids) {
		StringJoiner list = new StringJoiner(",");
		for (Integer id : ids)
			list.add(Integer.toString(id));
		return list.toString();
	}
}
