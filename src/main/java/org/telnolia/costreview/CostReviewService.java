/*
 * Two public entry points drive the review: execute, which first passes CostReviewSecurity, and
 * executeScheduledCorrections; CostReviewScheduling calls analyze directly. analyze writes an
 * AJ_CostReview header and its AJ_CostReviewLine findings with Status P in one transaction.
 * correct reads those pending findings, rebuilds each product, and sets its findings to C or F
 * through finish, then writes a header holding the run's summary. Findings carry state from one
 * run to the next: a correction acts on every pending finding of the client, whichever analysis
 * wrote it.
 */
package org.telnolia.costreview;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import org.adempiere.exceptions.AdempiereException;
import org.adempiere.model.GenericPO;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.talneria.manufacturing.process.GenerateCostDetail;

/**
 * Reviews the product costs of one company (the context's client). The analysis compares, for each
 * stocked product with stock transactions and each cost dimension (accounting schema, its cost
 * type, material cost element), the quantity of its costs (M_Cost) with that of its transactions,
 * and looks for transactions without a cost detail; each difference is a pending finding
 * (AJ_CostReviewLine) dated at the day its costs must be rebuilt from. A correction rebuilds each
 * product with pending findings from its earliest date (GenerateCostDetail.rebuildExternal), each in
 * a transaction of its own: a product that cannot be rebuilt keeps its costs and its findings fail.
 */
public final class CostReviewService {
	/**
	 * CostReviewSecurity looks up the process by this Value to check the role's access.
	 */
	static final String PROCESS_VALUE = "CostReview";
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/uuuu");

	private CostReviewService() {}

	/**
	 * Mode D (diagnosis) analyses, and with rebuild also corrects; mode C corrects the pending
	 * findings of earlier analyses.
	 */
	public static String execute(Properties ctx, String mode, boolean rebuild, Consumer<String> log) {
		CostReviewSecurity.requireProcess(ctx);
		if ("D".equals(mode)) {
			String analysis = analyze(ctx, "D", log);
			// The analysis has already committed, so the correction also picks up these new
			// findings, together with any still pending from earlier runs. Both summaries are
			// joined with a space.
			return rebuild ? analysis + " " + correct(ctx, "C", log) : analysis;
		}
		if ("C".equals(mode))
			return correct(ctx, "C", log);
		throw new AdempiereException("Modo de revisión no válido: " + mode + ". Use D (diagnóstico) o C (corrección).");
	}

	public static void executeScheduledCorrections(Properties company, Consumer<String> log) {
		// Calls correct without requireProcess and records its review header with mode S.
		correct(company, "S", log);
	}

	/**
	 * reviewMode is stored on the header: D from execute, A from the scheduled analysis.
	 */
	static String analyze(Properties ctx, String reviewMode, Consumer<String> log) {
		int clientId = Env.getAD_Client_ID(ctx);
		// Columns: 5 is the book quantity; 6 is the first transaction day; 7 is the first day of a
		// transaction with no cost detail in this dimension, null when none is missing; 8 counts
		// those transactions; 9 is the M_Cost quantity, 0 when there is no cost row. The first ?
		// sits in the select-list subquery and the second in WHERE, and both get clientId.
		String sql = "SELECT r.M_Product_ID, a.C_AcctSchema_ID, a.M_CostType_ID, e.M_CostElement_ID,"
				+ " SUM(r.MovementQty), MIN(date_trunc('day', r.DateAcct)),"
				+ " MIN(CASE WHEN NOT EXISTS (SELECT 1 FROM adempiere.M_CostDetail d WHERE d.M_Transaction_ID=r.M_Transaction_ID"
				+ " AND d.C_AcctSchema_ID=a.C_AcctSchema_ID AND d.M_CostType_ID=a.M_CostType_ID"
				+ " AND d.M_CostElement_ID=e.M_CostElement_ID) THEN date_trunc('day', r.DateAcct) END),"
				+ " COUNT(*) FILTER (WHERE NOT EXISTS (SELECT 1 FROM adempiere.M_CostDetail d WHERE d.M_Transaction_ID=r.M_Transaction_ID"
				+ " AND d.C_AcctSchema_ID=a.C_AcctSchema_ID AND d.M_CostType_ID=a.M_CostType_ID"
				+ " AND d.M_CostElement_ID=e.M_CostElement_ID)),"
				+ " (SELECT COALESCE(SUM(c.CurrentQty),0) FROM adempiere.M_Cost c WHERE c.AD_Client_ID=? AND c.M_Product_ID=r.M_Product_ID"
				+ " AND c.C_AcctSchema_ID=a.C_AcctSchema_ID AND c.M_CostType_ID=a.M_CostType_ID"
				+ " AND c.M_CostElement_ID=e.M_CostElement_ID)"
				+ " FROM adempiere.RV_Transaction r"
				+ " JOIN adempiere.M_Product p ON p.M_Product_ID=r.M_Product_ID AND p.IsStocked='Y'"
				+ " JOIN adempiere.C_AcctSchema a ON a.AD_Client_ID=r.AD_Client_ID AND a.IsActive='Y'"
				+ " JOIN adempiere.M_CostType t ON t.M_CostType_ID=a.M_CostType_ID"
				+ " JOIN adempiere.M_CostElement e ON e.AD_Client_ID=r.AD_Client_ID AND e.IsActive='Y'"
				+ " AND e.CostElementType='M' AND (e.CostingMethod IS NULL OR e.CostingMethod=t.CostingMethod)"
				+ " WHERE r.AD_Client_ID=? AND r.IsActive='Y' AND COALESCE(r.DocStatus,'CO') NOT IN ('VO','RE')"
				+ " GROUP BY r.M_Product_ID, a.C_AcctSchema_ID, a.M_CostType_ID, e.M_CostElement_ID"
				+ " ORDER BY r.M_Product_ID, a.C_AcctSchema_ID, a.M_CostType_ID, e.M_CostElement_ID";
		// The header, every finding and the summary share one transaction that commits only at the
		// end, so a failure leaves no partial review.
		Trx trx = Trx.get(Trx.createTrxName("CostReview"), true);
		try {
			// The header is saved first so that each finding can point to its ID.
			PO review = review(ctx, reviewMode, trx.getTrxName());
			int findings = 0;
			try (PreparedStatement statement = DB.prepareStatement(sql, trx.getTrxName())) {
				statement.setInt(1, clientId);
				statement.setInt(2, clientId);
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						BigDecimal qtyBook = rs.getBigDecimal(5), currentQty = rs.getBigDecimal(9);
						Timestamp missing = rs.getTimestamp(7);
						// compareTo ignores scale, so 10 and 10.00 are treated as equal.
						boolean quantity = qtyBook.compareTo(currentQty) != 0;
						if (!quantity && missing == null)
							continue;
						// A quantity difference needs a rebuild from the first transaction. For
						// example, if movements start on day 1, the first one without a detail is
						// on day 5, and the quantities differ, from is day 1; without a quantity
						// difference it would be day 5.
						Timestamp from = quantity ? rs.getTimestamp(6) : missing;
						String description = (quantity ? "Cantidad en costos " + plain(currentQty)
								+ " distinta de la cantidad de los movimientos " + plain(qtyBook) + "." : "")
								+ (missing == null ? "" : (quantity ? " " : "") + rs.getInt(8)
										+ " movimientos sin detalle de costo desde el " + day(missing) + ".")
								+ " Recalcular desde el " + day(from) + ".";
						PO finding = new GenericPO("AJ_CostReviewLine", ctx, 0, trx.getTrxName());
						finding.set_ValueOfColumn("AD_Org_ID", 0);
						finding.set_ValueOfColumn("AJ_CostReview_ID", review.get_ID());
						finding.set_ValueOfColumn("M_Product_ID", rs.getInt(1));
						finding.set_ValueOfColumn("C_AcctSchema_ID", rs.getInt(2));
						finding.set_ValueOfColumn("M_CostType_ID", rs.getInt(3));
						finding.set_ValueOfColumn("M_CostElement_ID", rs.getInt(4));
						finding.set_ValueOfColumn("DateAcct", from);
						finding.set_ValueOfColumn("QtyBook", qtyBook);
						finding.set_ValueOfColumn("CurrentQty", currentQty);
						// P (pending) is the only status that correct and finish select.
						finding.set_ValueOfColumn("Status", "P");
						finding.set_ValueOfColumn("Description", description);
						finding.saveEx();
						findings++;
						log.accept("Producto " + productValue(rs.getInt(1)) + ": " + description);
					}
				}
			}
			String summary = "Diagnóstico de costos: " + findings + " diferencias pendientes de corrección.";
			review.set_ValueOfColumn("Summary", summary);
			review.saveEx();
			// commit(true) reports a failed commit as an SQLException, which the first catch wraps
			// after rolling back.
			trx.commit(true);
			return summary;
		} catch (SQLException failure) {
			trx.rollback();
			throw new AdempiereException("No fue posible analizar los costos de la compañía.", failure);
		} catch (RuntimeException failure) {
			trx.rollback();
			throw failure;
		} finally {
			trx.close();
		}
	}

	private static String correct(Properties ctx, String reviewMode, Consumer<String> log) {
		int clientId = Env.getAD_Client_ID(ctx);
		// Keyed by product in ID order, with the earliest pending DateAcct over all of its
		// dimensions. For example, findings on day 5 and day 2 give a single rebuild from day 2.
		// The read runs outside any transaction.
		Map<Integer, Timestamp> products = new LinkedHashMap<>();
		try (PreparedStatement statement = DB.prepareStatement("SELECT M_Product_ID, MIN(DateAcct)"
				+ " FROM adempiere.AJ_CostReviewLine WHERE AD_Client_ID=? AND Status='P' AND IsActive='Y'"
				+ " GROUP BY M_Product_ID ORDER BY M_Product_ID", null)) {
			statement.setInt(1, clientId);
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next())
					products.put(rs.getInt(1), rs.getTimestamp(2));
			}
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible leer los hallazgos pendientes de costos.", failure);
		}
		int corrected = 0, failed = 0;
		for (Map.Entry<Integer, Timestamp> product : products.entrySet()) {
			// The rebuild and the C status commit together, so a product is marked corrected only
			// if its rebuild was committed.
			Trx trx = Trx.get(Trx.createTrxName("CostReviewFix"), true);
			try {
				GenerateCostDetail.rebuildExternal(ctx, clientId, trx.getTrxName(), Set.of(product.getKey()),
						product.getValue());
				finish(clientId, product.getKey(), "C", null, trx.getTrxName());
				trx.commit(true);
				corrected++;
				log.accept("Producto " + productValue(product.getKey()) + ": costos recalculados desde el "
						+ day(product.getValue()) + ".");
			} catch (CancellationException cancelled) {
				trx.rollback();
				throw cancelled;
			} catch (RuntimeException | SQLException failure) {
				trx.rollback();
				failed++;
				String message = "Producto " + productValue(product.getKey()) + ": no se pudo recalcular desde el "
						+ day(product.getValue()) + ". " + failure.getMessage();
				// Runs with no transaction, so the F status and the message stay after the
				// rollback above.
				finish(clientId, product.getKey(), "F", message, null);
				log.accept(message);
			} finally {
				trx.close();
			}
		}
		String summary = "Corrección de costos: " + corrected + " productos recalculados, " + failed + " con error.";
		// The summary header is written after every product has been handled. When nothing is
		// pending, it reports 0 recalculated and 0 with error.
		Trx trx = Trx.get(Trx.createTrxName("CostReview"), true);
		try {
			PO review = review(ctx, reviewMode, trx.getTrxName());
			review.set_ValueOfColumn("Summary", summary);
			review.saveEx();
			trx.commit();
		} finally {
			trx.close();
		}
		return summary;
	}

	/**
	 * Updates every pending line of the product across all dimensions and reviews. A null
	 * description keeps the existing one through COALESCE.
	 */
	private static void finish(int clientId, int productId, String status, String description, String trxName) {
		DB.executeUpdateEx("UPDATE adempiere.AJ_CostReviewLine SET Status=?, Description=COALESCE(?, Description),"
				+ " Updated=now() WHERE AD_Client_ID=? AND M_Product_ID=? AND Status='P'",
				new Object[] { status, description, clientId, productId }, trxName);
	}

	/**
	 * A new header at organization 0, saved at once in the caller's transaction so that its ID can
	 * be used.
	 */
	private static PO review(Properties ctx, String reviewMode, String trxName) {
		PO review = new GenericPO("AJ_CostReview", ctx, 0, trxName);
		review.set_ValueOfColumn("AD_Org_ID", 0);
		review.set_ValueOfColumn("ReviewMode", reviewMode);
		review.saveEx();
		return review;
	}

	/**
	 * Read outside the caller's transaction. It is used only for log messages.
	 */
	private static String productValue(int productId) {
		return DB.getSQLValueString(null, "SELECT Value FROM adempiere.M_Product WHERE M_Product_ID=?", productId);
	}

	/**
	 * stripTrailingZeros alone could give an exponent form (100 becomes 1E+2); toPlainString
	 * prints 100, and 12.500 prints as 12.5.
	 */
	private static String plain(BigDecimal value) {
		return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
	}

	/**
	 * Only the local calendar day is kept, formatted as dd/MM/uuuu.
	 */
	private static String day(Timestamp value) {
		return value.toLocalDateTime().toLocalDate().format(DAY);
	}
}
