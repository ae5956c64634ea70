/*
 * After a sales order is completed, and its business partner's group has priority base "H", this
 * code finds or creates a project for the order and mirrors the order's lines into project lines.
 * Each project line is linked to its source order line through the C_OrderLine_ID column and
 * stamped with the order's ID. Sync runs in three steps: load the lines on both sides, remove
 * stale or duplicate project lines, then create or update one project line for each active order
 * line. The project must exist and be linked to the order before its lines can be synchronized.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.compiere.model.MCharge;
import org.compiere.model.MClient;
import org.compiere.model.MConversionRate;
import org.compiere.model.MCurrency;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProductCategory;
import org.compiere.model.MProject;
import org.compiere.model.MProjectLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Keep high-priority sales orders synchronized with their project lines.
 */
public class EKModelProyectOrderGenerate implements ModelValidator
{

	/** Logger */
	private static final CLogger log = CLogger.getCLogger(EKModelProyectOrderGenerate.class);
	/**
	 * Column that links a project line to its source order line. It is used in the project-line
	 * query, in lookups and in writes.
	 */
	private static final String ORDER_LINE_COLUMN = "C_OrderLine_ID";

	/** Client */
	private int clientId = -1;

	/**
	 * Registers only for document validation on the order table, so modelChange has no events to
	 * handle and returns null.
	 */
	@Override
	public void initialize(ModelValidationEngine engine, MClient client)
	{
		if (client != null) {
			clientId = client.getAD_Client_ID();
		}

		engine.addDocValidate(MOrder.Table_Name, this);
	}

	@Override
	public int getAD_Client_ID()
	{
		return clientId;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID)
	{
		return null;
	}

	@Override
	public String modelChange(PO po, int type) {
		return null;
	}

	/**
	 * Acts only after an order completes, and only for sales orders whose partner is eligible.
	 * Other timings, other objects and purchase orders return null. Any exception is logged, and
	 * its message, or a fixed fallback when the message is null, is returned as the validation
	 * error.
	 */
	@Override
	public String docValidate(PO po, int timing)
	{
		if (timing != TIMING_AFTER_COMPLETE || !(po instanceof MOrder))
			return null;

		MOrder order = (MOrder) po;
		if (!order.isSOTrx() || !isEligiblePriority(order))
			return null;

		try {
			MProject project = getOrCreateProject(order);
			synchronizeOrderLines(order, project);
			log.info("Líneas de proyecto sincronizadas: C_Order_ID=" + order.getC_Order_ID()
					+ ", C_Project_ID=" + project.getC_Project_ID());
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error sincronizando líneas de proyecto para C_Order_ID=" + order.getC_Order_ID(), e);
			return e.getMessage() != null ? e.getMessage() : "No fue posible sincronizar las líneas del proyecto.";
		}

		return null;
	}

	/**
	 * Each step is null-checked. Comparing from the constant side means a null PriorityBase yields
	 * false instead of throwing.
	 */
	private boolean isEligiblePriority(MOrder order) {
		return order.getC_BPartner() != null
				&& order.getC_BPartner().getC_BP_Group() != null
				&& "H".equals(order.getC_BPartner().getC_BP_Group().getPriorityBase());
	}

	/**
	 * Reuses the order's project when one is set, but rejects it if the record does not load or
	 * belongs to another client. Otherwise it builds a new project with the order's partner and
	 * currency.
	 */
	private MProject getOrCreateProject(MOrder order) {
		if (order.getC_Project_ID() > 0) {
			MProject existing = new MProject(order.getCtx(), order.getC_Project_ID(), order.get_TrxName());
			if (existing.get_ID() <= 0 || existing.getAD_Client_ID() != order.getAD_Client_ID())
				throw new IllegalStateException("El proyecto asociado no existe o pertenece a otro cliente.");
			return existing;
		}

		Properties ctx = order.getCtx();
		String trxName = order.get_TrxName();
		MProject project = new MProject(ctx, 0, trxName);
		project.setC_BPartner_ID(order.getC_BPartner_ID());
		project.setC_Currency_ID(order.getC_Currency_ID());

		// For example, document "1001", partner "Norte" and description "A\nB" give "1001 - Norte
		// - A B". The result is then cut to 60 characters.
		String name = (order.getDocumentNo() != null ? order.getDocumentNo() : "ORD-" + order.getC_Order_ID())
				+ " - " + order.getC_BPartner().getName()
				+ (order.getDescription() != null && !order.getDescription().isBlank()
						? " - " + order.getDescription().replace("\n", " ") : "");
		project.setName(name.length() > 60 ? name.substring(0, 60) : name);

		// A failed status lookup is not fatal: the project is saved without a status category.
		try {
			int statusCategoryId = findProjectStatusCategoryEnProceso(trxName, order.getAD_Client_ID());
			if (statusCategoryId > 0)
				project.set_ValueOfColumn("C_ProjectStatusCategory_ID", statusCategoryId);
		} catch (Exception e) {
			log.log(Level.INFO, "No se pudo asignar la categoría En Proceso al proyecto.", e);
		}

		// If the rate cannot be calculated, 1 is used, so project creation never fails because of
		// a missing conversion.
		BigDecimal rate;
		try {
			rate = getProjectRate(order);
		} catch (Exception e) {
			log.log(Level.INFO, "No se pudo calcular la tasa del proyecto; se usará 1.", e);
			rate = Env.ONE;
		}
		project.set_ValueOfColumn("Rate", rate);
		project.saveEx();

		// Saving the project ID on the order makes later completions take the reuse branch above,
		// instead of creating a second project.
		order.setC_Project_ID(project.getC_Project_ID());
		order.saveEx();
		return project;
	}

	/**
	 * Returns 1 when the order is already in currency 228. Otherwise it converts to 228 at the
	 * order date, using the order's conversion type, client and org. A missing or non-positive
	 * rate also gives 1.
	 */
	private BigDecimal getProjectRate(MOrder order) {
		if (order.getC_Currency_ID() == 228)
			return Env.ONE;
		BigDecimal rate = MConversionRate.getRate(order.getC_Currency_ID(), 228, order.getDateOrdered(),
				order.getC_ConversionType_ID(), order.getAD_Client_ID(), order.getAD_Org_ID());
		return rate != null && rate.signum() > 0 ? rate : Env.ONE;
	}

	private void synchronizeOrderLines(MOrder order, MProject project) {
		String trxName = order.get_TrxName();
		// Reloads the lines from the database, ordered by line number and then by ID.
		MOrderLine[] orderLines = order.getLines(true, MOrderLine.COLUMNNAME_Line + "," + ORDER_LINE_COLUMN);

		// Only lines with a positive ID are indexed. Inactive lines are included here and handled
		// in the final loop.
		Map<Integer, MOrderLine> sourceLines = new HashMap<Integer, MOrderLine>();
		Set<Integer> orderLineIds = new HashSet<Integer>();
		for (MOrderLine line : orderLines) {
			if (line.getC_OrderLine_ID() > 0) {
				sourceLines.put(line.getC_OrderLine_ID(), line);
				orderLineIds.add(line.getC_OrderLine_ID());
			}
		}

		// Loads only project lines that carry an order-line link. Ordering by ID means the oldest
		// line wins when duplicates are found below.
		List<MProjectLine> projectLines = new Query(order.getCtx(), MProjectLine.Table_Name,
				MProjectLine.COLUMNNAME_C_Project_ID + "=? AND " + ORDER_LINE_COLUMN + ">0", trxName)
				.setParameters(project.getC_Project_ID())
				.setOrderBy(MProjectLine.COLUMNNAME_C_ProjectLine_ID)
				.list();

		Map<Integer, MProjectLine> linkedLines = new HashMap<Integer, MProjectLine>();
		for (MProjectLine projectLine : projectLines) {
			int sourceId = projectLine.get_ValueAsInt(ORDER_LINE_COLUMN);
			// A project line is handled only if it carries this order's ID or points at one of its
			// lines. Lines from other orders on the same project are skipped.
			boolean belongsToOrder = projectLine.get_ValueAsInt("C_Order_ID") == order.getC_Order_ID()
					|| orderLineIds.contains(sourceId);
			if (!belongsToOrder)
				continue;

			// The project line is stamped with this order, but its source line is gone, so it is
			// removed.
			if (!sourceLines.containsKey(sourceId)) {
				removeSynchronizedProjectLine(projectLine, trxName);
				continue;
			}

			MProjectLine first = linkedLines.putIfAbsent(sourceId, projectLine);
			if (first != null)
				removeSynchronizedProjectLine(projectLine, trxName);
		}

		// The scale is at least 2. A currency with precision 0 gets 2, and one with precision 4
		// keeps 4.
		int priceScale = Math.max(2, MCurrency.getStdPrecision(order.getCtx(), order.getC_Currency_ID()));

		for (MOrderLine source : orderLines) {
			MProjectLine target = linkedLines.get(source.getC_OrderLine_ID());
			// Deactivated order lines take their linked project line out of the project.
			if (!source.isActive()) {
				if (target != null)
					removeSynchronizedProjectLine(target, trxName);
				continue;
			}

			// A new line is created under the project, in the project's org, and linked to its
			// source.
			if (target == null) {
				target = new MProjectLine(project);
				target.setAD_Org_ID(project.getAD_Org_ID());
				target.set_ValueOfColumn(ORDER_LINE_COLUMN, source.getC_OrderLine_ID());
			}

			target.set_ValueOfColumn("C_Order_ID", order.getC_Order_ID());
			target.setIsActive(true);
			copyOrderLine(source, target, priceScale);
			target.saveEx();
		}
	}

	/**
	 * A line that an order, invoice or inventory refers to is deactivated rather than deleted, and
	 * saved only if it was still active. An unreferenced line is force-deleted.
	 */
	private void removeSynchronizedProjectLine(MProjectLine projectLine, String trxName) {
		if (hasDocumentReference(projectLine.get_ID(), trxName)) {
			if (projectLine.isActive()) {
				projectLine.setIsActive(false);
				projectLine.saveEx();
			}
			log.warning("Se conserva inactiva C_ProjectLine_ID=" + projectLine.get_ID()
					+ " porque un documento la referencia.");
			return;
		}
		projectLine.deleteEx(true);
	}

	private boolean hasDocumentReference(int projectLineId, String trxName) {
		// A single query returns 1 when any of the three tables refers to the project line, and 0
		// otherwise.
		String sql = "SELECT CASE WHEN EXISTS (SELECT 1 FROM C_Order WHERE C_ProjectLine_ID=?) "
				+ "OR EXISTS (SELECT 1 FROM C_Invoice WHERE C_ProjectLine_ID=?) "
				+ "OR EXISTS (SELECT 1 FROM M_Inventory WHERE C_ProjectLine_ID=?) THEN 1 ELSE 0 END";
		return DB.getSQLValueEx(trxName, sql, projectLineId, projectLineId, projectLineId) > 0;
	}

	/**
	 * A product takes precedence over a charge. Each branch also clears the fields of the other
	 * branches, so a line that switches from product to charge loses its stale product and
	 * category values.
	 */
	private void copyOrderLine(MOrderLine source, MProjectLine target, int priceScale) {
		int productId = source.getM_Product_ID();
		int chargeId = source.getC_Charge_ID();
		String description;
		if (productId > 0) {
			MProduct product = new MProduct(source.getCtx(), productId, source.get_TrxName());
			target.setM_Product_ID(productId);
			target.set_ValueOfColumn("C_Charge_ID", 0);
			int categoryId = product.getM_Product_Category_ID();
			target.set_ValueOfColumn("M_Product_Category_ID", categoryId > 0 ? categoryId : null);
			String categoryName = categoryId > 0
					? new MProductCategory(source.getCtx(), categoryId, source.get_TrxName()).getName()
					: "Sin categoría";
			description = "Producto: " + (product.getName() != null ? product.getName() : "Sin producto")
					+ " | Categoría: " + (categoryName != null ? categoryName : "Sin categoría");
		} else if (chargeId > 0) {
			MCharge charge = new MCharge(source.getCtx(), chargeId, source.get_TrxName());
			target.setM_Product_ID(0);
			target.set_ValueOfColumn("M_Product_Category_ID", null);
			target.set_ValueOfColumn("C_Charge_ID", chargeId);
			description = "Cargo: " + (charge.getName() != null ? charge.getName() : "Cargo");
		} else {
			target.setM_Product_ID(0);
			target.set_ValueOfColumn("M_Product_Category_ID", null);
			target.set_ValueOfColumn("C_Charge_ID", 0);
			description = "Línea sin producto ni cargo";
		}
		if (source.getDescription() != null && !source.getDescription().isBlank())
			description += " | " + source.getDescription().replace("\n", " ");
		target.setDescription(description);

		// Planned price is net amount divided by quantity. For example, 100.00 over 3 at scale 2
		// gives 33.33. A quantity of zero gives a price of 0 rather than a division by zero.
		BigDecimal quantity = source.getQtyOrdered() != null ? source.getQtyOrdered() : Env.ZERO;
		BigDecimal amount = source.getLineNetAmt() != null ? source.getLineNetAmt() : Env.ZERO;
		target.setPlannedQty(quantity);
		target.setPlannedPrice(quantity.signum() == 0 ? Env.ZERO
				: amount.divide(quantity, priceScale, RoundingMode.HALF_UP));
		// get_ValueAsInt yields 0 when the order line has no asset.
		target.set_ValueOfColumn("A_Asset_ID", source.get_ValueAsInt("A_Asset_ID"));
		target.set_ValueOfColumn(ORDER_LINE_COLUMN, source.getC_OrderLine_ID());
	}

	/**
	 * Picks an active category whose name contains "En Proceso", matched case-insensitively
	 * through ILIKE. The client's own rows come before system rows (client 0), then default rows,
	 * then the lowest ID. When no row matches, getSQLValueEx returns -1, which the caller ignores.
	 */
	private int findProjectStatusCategoryEnProceso(String trxName, int adClientId) {
		return DB.getSQLValueEx(trxName,
				"SELECT C_ProjectStatusCategory_ID FROM C_ProjectStatusCategory "
						+ "WHERE IsActive='Y' AND AD_Client_ID IN (?,0) AND Name ILIKE '%En Proceso%' "
						+ "ORDER BY AD_Client_ID DESC, IsDefault DESC, C_ProjectStatusCategory_ID", adClientId);
	}

}
