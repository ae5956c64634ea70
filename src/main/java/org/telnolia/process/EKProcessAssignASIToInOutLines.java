/*
 * Assigns attribute set instances (ASIs) to the lines of an unprocessed material delivery whose
 * movement type is outgoing, for stocked products whose attribute set uses instance attributes.
 * Available stock per ASI is rebuilt from the signed sum of M_Transaction rows at the line's
 * locator up to the end of the movement day, and ASIs whose guarantee date falls before the
 * movement date are left out. Those balances are cached per product and locator and reduced in
 * memory as each line is assigned, so later lines see what earlier lines used. Lines of a product
 * and locator that has any negative line are handled together by compensateGroup and
 * planCompensation, which pair each return with outgoing lines of the same ASI. Other lines take
 * the first ASI whose running balance covers the quantity.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAttributeSet;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MProduct;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKProcessAssignASIToInOutLines extends SvrProcess {

	/**
	 * Starts as the process record and is replaced by the M_InOut_ID parameter when that parameter
	 * has a value.
	 */
	private int p_M_InOut_ID = 0;

	@Override
	protected void prepare() {
		p_M_InOut_ID = getRecord_ID();

		for (ProcessInfoParameter para : getParameter()) {
			String name = para.getParameterName();

			if ("M_InOut_ID".equals(name)) {
				if (para.getParameter() != null) {
					p_M_InOut_ID = para.getParameterAsInt();
				}
			}
		}
	}

	@Override
	protected String doIt() throws Exception {
		if (p_M_InOut_ID <= 0)
			throw new AdempiereException("No se encontró la Entrega/Recepción seleccionada.");

		MInOut io = new MInOut(getCtx(), p_M_InOut_ID, get_TrxName());
		if (io.get_ID() <= 0)
			throw new AdempiereException("No existe M_InOut_ID=" + p_M_InOut_ID);

		// Any processed flag or one of the listed status codes stops the run with an error,
		// because lines would be rewritten.
		if (io.isProcessed() || "CO".equals(io.getDocStatus()) || "CL".equals(io.getDocStatus())
				|| "VO".equals(io.getDocStatus()) || "RE".equals(io.getDocStatus()))
			throw new AdempiereException(
					"El documento ya está procesado o no permite modificar líneas. Estado=" + io.getDocStatus());

		MDocType dt = MDocType.get(getCtx(), io.getC_DocType_ID());
		// Returns a message instead of failing, so running the process on another kind of document
		// leaves it unchanged.
		if (dt == null || !MDocType.DOCBASETYPE_MaterialDelivery.equals(dt.getDocBaseType()))
			return "No aplica: el documento no es una salida de inventario.";

		String movementType = io.getMovementType();
		// Only movement types whose second character is '-' pass: "C-" continues, while "C+" or a
		// one-character value returns here.
		if (movementType == null || movementType.length() < 2 || movementType.charAt(1) != '-')
			return "No aplica: el documento no es una salida de stock.";

		Timestamp movementDate = io.getMovementDate();
		// A missing date falls back to now, which also moves the end-of-day cutoff used for the
		// stock query.
		if (movementDate == null)
			movementDate = new Timestamp(System.currentTimeMillis());

		// Sorting by product, locator and line keeps each group in line order, and
		// planCompensation relies on that order to tell earlier outgoing lines from later ones.
		List<MInOutLine> lines = new Query(getCtx(), MInOutLine.Table_Name, "M_InOut_ID=?", get_TrxName())
				.setParameters(io.getM_InOut_ID())
				.setOrderBy("M_Product_ID, M_Locator_ID, Line")
				.list();

		if (lines == null || lines.isEmpty())
			return "El documento no tiene líneas.";

		// Running balances per "product|locator" key; the ASIStock objects are mutated, so every
		// line with the same key draws from one shared pool.
		Map<String, List<ASIStock>> stockCache = new HashMap<String, List<ASIStock>>();
		// Insertion-ordered so each group's list keeps the query order.
		Map<String, List<MInOutLine>> groupedLines = new LinkedHashMap<String, List<MInOutLine>>();
		Set<String> groupsWithReturns = new HashSet<String>();
		Set<String> processedGroups = new HashSet<String>();

		// Group lines by product and locator; groups containing negative lines are compensated together
		for (MInOutLine line : lines) {
			BigDecimal qty = line.getMovementQty();
			if (line.getM_Product_ID() <= 0 || line.getM_Locator_ID() <= 0 || qty == null || qty.signum() == 0)
				continue;

			String key = line.getM_Product_ID() + "|" + line.getM_Locator_ID();
			groupedLines.computeIfAbsent(key, ignored -> new ArrayList<MInOutLine>()).add(line);
			if (qty.signum() < 0)
				groupsWithReturns.add(key);
		}

		int updated = 0;
		int alreadyAssigned = 0;
		int returnsCredited = 0;
		int skipped = 0;

		// Main pass: lines that fail a check are counted as skipped, grouped keys are delegated
		// once, and the rest are handled line by line.
		for (MInOutLine line : lines) {
			if (line.getM_Product_ID() <= 0) {
				skipped++;
				continue;
			}

			if (line.getM_Locator_ID() <= 0) {
				skipped++;
				continue;
			}

			BigDecimal qty = line.getMovementQty();
			if (qty == null || qty.signum() == 0) {
				skipped++;
				continue;
			}

			MProduct product = MProduct.get(getCtx(), line.getM_Product_ID());
			if (product == null || !product.isStocked()) {
				skipped++;
				continue;
			}

			if (!usesInstanceASI(product)) {
				skipped++;
				continue;
			}

			String key = line.getM_Product_ID() + "|" + line.getM_Locator_ID();
			// Loads history only on the first line of a key; later lines reuse the already-reduced
			// balances instead of the database totals.
			List<ASIStock> balances = stockCache.get(key);
			if (balances == null) {
				balances = getASIStockHistorical(line.getM_Product_ID(), line.getM_Locator_ID(), movementDate);
				stockCache.put(key, balances);
			}

			if (groupsWithReturns.contains(key)) {
				// Set.add is true only the first time, so the whole group is compensated at its
				// first eligible line; the group's other lines then fall through to continue
				// without being counted anywhere.
				if (processedGroups.add(key)) {
					GroupResult result = compensateGroup(groupedLines.get(key), balances, movementDate, product);
					updated += result.updated;
					alreadyAssigned += result.alreadyAssigned;
					returnsCredited += result.returnsCompensated;
				}
				continue;
			}

			// A line that already has an ASI is not changed, but it still consumes that ASI's
			// balance so that free lines cannot take the same stock.
			if (line.getM_AttributeSetInstance_ID() > 0) {
				ASIStock assigned = findASIStock(balances, line.getM_AttributeSetInstance_ID());
				if (assigned == null || assigned.qtyAvailable.compareTo(qty) < 0)
					throw new AdempiereException(
							"La línea " + line.getLine()
									+ " ya tiene un ASI asignado, pero no tiene stock histórico suficiente."
									+ "\nProducto: " + product.getValue() + " - " + product.getName()
									+ "\nASI: " + line.getM_AttributeSetInstance_ID()
									+ "\nRequerido: " + qty
									+ "\nDisponible: " + (assigned != null ? assigned.qtyAvailable : Env.ZERO)
									+ "\nFecha documento: " + movementDate);

				assigned.qtyAvailable = assigned.qtyAvailable.subtract(qty);
				alreadyAssigned++;
				continue;
			}

			// First fit over the running balances. They start sorted by quantity descending but
			// are not re-sorted: with A=10 and B=6, a line of 8 takes A (leaving 2), and a
			// following line of 5 skips A and takes B.
			ASIStock chosen = null;
			for (ASIStock asiStock : balances) {
				if (asiStock.qtyAvailable.compareTo(qty) >= 0) {
					chosen = asiStock;
					break;
				}
			}

			if (chosen == null) {
				throw new AdempiereException(
						"No existe un ASI con stock histórico suficiente para asignar la línea."
								+ "\nLínea: " + line.getLine()
								+ "\nProducto: " + product.getValue() + " - " + product.getName()
								+ "\nRequerido: " + qty
								+ "\nFecha documento: " + movementDate
								+ " (se consideran movimientos hasta el final del día)"
								+ "\nUbicación: " + line.getM_Locator_ID()
								+ "\nSaldos netos por ASI (se incluyen movimientos negativos): " + formatBalances(balances)
								+ "\nDebe dividir la línea o asignar el ASI manualmente.");
			}

			// Each line is saved as soon as it is assigned, inside the process transaction, so a
			// later exception rolls back these saves along with the rest.
			line.setM_AttributeSetInstance_ID(chosen.m_AttributeSetInstance_ID);
			line.saveEx(get_TrxName());
			chosen.qtyAvailable = chosen.qtyAvailable.subtract(qty);
			updated++;
		}

		return "Proceso finalizado."
				+ " Líneas actualizadas=" + updated
				+ ", líneas con ASI previo=" + alreadyAssigned
				+ ", devoluciones acreditadas por ASI=" + returnsCredited
				+ ", líneas omitidas=" + skipped;
	}

	/**
	 * Counters returned from compensateGroup and added to the process totals.
	 */
	private static class GroupResult {
		int updated;
		int alreadyAssigned;
		int returnsCompensated;
	}

	/**
	 * Assigns ASIs to a product/locator group that contains both outgoing and returned quantities,
	 * so that each return is matched against outgoing lines of the same ASI.
	 */
	private GroupResult compensateGroup(List<MInOutLine> group, List<ASIStock> balances,
			Timestamp movementDate, MProduct product) {
		// negativeQty holds the absolute size of the returns; for lines +5, +3 and -2 this gives
		// positiveQty=8 and negativeQty=2.
		BigDecimal positiveQty = Env.ZERO;
		BigDecimal negativeQty = Env.ZERO;

		for (MInOutLine line : group) {
			BigDecimal qty = line.getMovementQty();
			if (qty.signum() > 0)
				positiveQty = positiveQty.add(qty);
			else
				negativeQty = negativeQty.subtract(qty);
		}

		if (negativeQty.compareTo(positiveQty) > 0)
			throw new AdempiereException(
					"La devolución excede las salidas del mismo producto y ubicación en la entrega."
							+ " Producto=" + product.getValue()
							+ ", ubicación=" + group.get(0).getM_Locator_ID()
							+ ", salidas=" + positiveQty
							+ ", devoluciones=" + negativeQty);

		// plannedASI maps line ID to the ASI chosen in this run; matchedPositiveQty maps an
		// outgoing line ID to how much of its quantity has already been paired with returns.
		Map<Integer, Integer> plannedASI = new HashMap<Integer, Integer>();
		Map<Integer, BigDecimal> matchedPositiveQty = new HashMap<Integer, BigDecimal>();
		GroupResult result = new GroupResult();

		// Credit returns that already carry an ASI
		for (MInOutLine line : group) {
			BigDecimal qty = line.getMovementQty();
			int asiId = line.getM_AttributeSetInstance_ID();
			if (qty.signum() < 0 && asiId > 0) {
				ASIStock balance = findASIStock(balances, asiId);
				if (balance == null)
					throw new AdempiereException(
							"No se encontró stock histórico para el ASI de la devolución " + asiId
									+ ", línea " + line.getLine() + ", producto " + product.getValue());
				balance.qtyAvailable = balance.qtyAvailable.subtract(qty);
			}
		}

		// Debit outgoing lines that already carry an ASI
		for (MInOutLine line : group) {
			BigDecimal qty = line.getMovementQty();
			int asiId = line.getM_AttributeSetInstance_ID();
			if (qty.signum() > 0 && asiId > 0) {
				ASIStock balance = findASIStock(balances, asiId);
				if (balance == null || balance.qtyAvailable.compareTo(qty) < 0)
					throw new AdempiereException(
							"No hay stock histórico y compensación suficiente para una línea con ASI fijo."
									+ "\nLínea: " + line.getLine()
									+ ", ASI: " + asiId
									+ "\nProducto: " + product.getValue() + " - " + product.getName()
									+ "\nRequerido: " + qty
									+ "\nDisponible tras acreditar devoluciones fijas: "
									+ (balance == null ? Env.ZERO : balance.qtyAvailable)
									+ "\nFecha documento: " + movementDate);
				balance.qtyAvailable = balance.qtyAvailable.subtract(qty);
			}
		}

		// Walks the group in line order. Returns without an ASI are planned when they are reached,
		// and outgoing lines either use the ASI a return already planned for them or take a free
		// one.
		for (int index = 0; index < group.size(); index++) {
			MInOutLine line = group.get(index);
			BigDecimal qty = line.getMovementQty();
			int lineId = line.getM_InOutLine_ID();

			if (qty.signum() < 0) {
				if (line.getM_AttributeSetInstance_ID() <= 0) {
					planCompensation(group, index, balances, plannedASI, matchedPositiveQty, product, movementDate);
					result.updated++;
				} else {
					result.alreadyAssigned++;
				}
				// Every negative line counts here, whether it was planned or already carried an
				// ASI.
				result.returnsCompensated++;
				continue;
			}

			if (line.getM_AttributeSetInstance_ID() > 0) {
				result.alreadyAssigned++;
				continue;
			}

			int asiId = line.getM_AttributeSetInstance_ID();
			if (asiId <= 0)
				asiId = plannedASI.getOrDefault(lineId, 0);

			// A planned ASI is used as given; only lines with no plan search the balances, and a
			// planned ASI that no longer covers the quantity fails below.
			ASIStock selected = asiId > 0 ? findASIStock(balances, asiId) : null;
			if (asiId <= 0) {
				for (ASIStock candidate : balances) {
					if (candidate.qtyAvailable.compareTo(qty) >= 0) {
						selected = candidate;
						asiId = candidate.m_AttributeSetInstance_ID;
						break;
					}
				}
			}

			if (selected == null || selected.qtyAvailable.compareTo(qty) < 0)
				throw new AdempiereException(
						"No existe un ASI con stock histórico y compensación suficiente para la línea."
								+ "\nLínea: " + line.getLine()
								+ "\nProducto: " + product.getValue() + " - " + product.getName()
								+ "\nRequerido: " + qty
								+ "\nFecha documento: " + movementDate
								+ " (se consideran movimientos hasta el final del día)"
								+ "\nUbicación: " + line.getM_Locator_ID()
								+ "\nSaldos netos por ASI (incluida compensación): " + formatBalances(balances));

			// The choice is only recorded here; lines are written after all group checks pass.
			selected.qtyAvailable = selected.qtyAvailable.subtract(qty);
			plannedASI.put(lineId, asiId);
			result.updated++;
		}

		// Recomputes per-ASI totals of outgoing and returned quantity from explicit and planned
		// ASIs, so mixed fixed and planned lines are checked together.
		Map<Integer, BigDecimal> totalPositiveByASI = new HashMap<Integer, BigDecimal>();
		Map<Integer, BigDecimal> totalReturnByASI = new HashMap<Integer, BigDecimal>();
		for (MInOutLine line : group) {
			int asiId = assignedASI(line, plannedASI);
			if (asiId <= 0)
				throw new AdempiereException("Falta ASI para la línea " + line.getLine());

			BigDecimal qty = line.getMovementQty();
			if (qty.signum() > 0)
				totalPositiveByASI.put(asiId, totalPositiveByASI.getOrDefault(asiId, Env.ZERO).add(qty));
			else
				totalReturnByASI.put(asiId, totalReturnByASI.getOrDefault(asiId, Env.ZERO).subtract(qty));
		}

		// Each ASI's returns must be covered by outgoing lines of the same ASI: outgoing 3 and
		// returns 4 on ASI 7 raise an error.
		for (Map.Entry<Integer, BigDecimal> item : totalReturnByASI.entrySet()) {
			BigDecimal covered = totalPositiveByASI.getOrDefault(item.getKey(), Env.ZERO);
			if (covered.compareTo(item.getValue()) < 0)
				throw new AdempiereException(
						"La devolución del ASI " + item.getKey()
								+ " excede las salidas asignadas a ese mismo ASI."
								+ " Salidas=" + covered
								+ ", devoluciones=" + item.getValue()
								+ ". Revise las líneas con lote fijo.");
		}

		// Only ASIs this group touched are checked for a negative net balance; other ASIs at the
		// locator may stay negative.
		Set<Integer> usedASI = new HashSet<Integer>(plannedASI.values());
		for (MInOutLine line : group) {
			if (line.getM_AttributeSetInstance_ID() > 0)
				usedASI.add(line.getM_AttributeSetInstance_ID());
		}
		for (ASIStock balance : balances) {
			if (usedASI.contains(balance.m_AttributeSetInstance_ID) && balance.qtyAvailable.signum() < 0)
				throw new AdempiereException(
						"Saldo neto negativo para ASI " + balance.m_AttributeSetInstance_ID
								+ " en producto " + product.getValue()
								+ " y ubicación " + group.get(0).getM_Locator_ID()
								+ ": " + balance.qtyAvailable);
		}

		// Saving happens only after every check above has passed, so this method does not write a
		// line of a group that fails.
		for (MInOutLine line : group) {
			if (line.getM_AttributeSetInstance_ID() != 0)
				continue;

			Integer asiId = plannedASI.get(line.getM_InOutLine_ID());
			if (asiId == null || asiId <= 0)
				throw new AdempiereException("Falta ASI para la línea " + line.getLine());

			line.setM_AttributeSetInstance_ID(asiId.intValue());
			line.saveEx(get_TrxName());
		}

		addLog("Compensación producto=" + product.getValue()
				+ ", ubicación=" + group.get(0).getM_Locator_ID()
				+ ", salidas=" + positiveQty
				+ ", devoluciones=" + negativeQty
				+ ", neto=" + positiveQty.subtract(negativeQty)
				+ ", saldos finales por ASI=" + formatBalances(balances));
		return result;
	}

	/**
	 * Finds an ASI for the negative line at negativeIndex whose outgoing lines in the group can
	 * absorb the returned quantity, and records the planned assignments.
	 */
	private void planCompensation(List<MInOutLine> group, int negativeIndex, List<ASIStock> balances,
			Map<Integer, Integer> plannedASI, Map<Integer, BigDecimal> matchedPositiveQty,
			MProduct product, Timestamp movementDate) {
		// returnQty is the positive size of the return, for example 2 for a line of -2.
		MInOutLine negative = group.get(negativeIndex);
		BigDecimal returnQty = negative.getMovementQty().negate();
		int fixedASI = negative.getM_AttributeSetInstance_ID();

		// Candidates are tried in balance order, and the first one that can absorb the whole
		// return is kept; a return with its own ASI considers only that ASI.
		for (ASIStock candidate : balances) {
			int asiId = candidate.m_AttributeSetInstance_ID;
			if (fixedASI > 0 && fixedASI != asiId)
				continue;

			// Capacity is the balance plus the return, minus later free outgoing lines already
			// planned to this ASI. With balance 2, return 3 and one later line of 4 planned here,
			// capacity is 1.
			BigDecimal freeCapacity = candidate.qtyAvailable.add(returnQty);
			for (int i = negativeIndex + 1; i < group.size(); i++) {
				MInOutLine future = group.get(i);
				if (future.getMovementQty().signum() > 0
						&& future.getM_AttributeSetInstance_ID() <= 0
						&& assignedASI(future, plannedASI) == asiId)
					freeCapacity = freeCapacity.subtract(future.getMovementQty());
			}

			if (freeCapacity.signum() < 0)
				continue;

			BigDecimal remaining = returnQty;
			Map<Integer, BigDecimal> newMatches = new HashMap<Integer, BigDecimal>();
			Map<Integer, Integer> newAssignments = new HashMap<Integer, Integer>();

			// Pairs the return with outgoing lines in group order, skipping lines bound to another
			// ASI and lines whose quantity is already fully paired.
			for (int i = 0; i < group.size() && remaining.signum() > 0; i++) {
				MInOutLine positive = group.get(i);
				BigDecimal positiveQty = positive.getMovementQty();
				if (positiveQty.signum() <= 0)
					continue;

				int positiveId = positive.getM_InOutLine_ID();
				int positiveASI = assignedASI(positive, plannedASI);
				if (positiveASI > 0 && positiveASI != asiId)
					continue;

				BigDecimal unmatched = positiveQty.subtract(matchedPositiveQty.getOrDefault(positiveId, Env.ZERO));
				if (unmatched.signum() <= 0)
					continue;

				// A later outgoing line with no plan is claimed for this ASI only if capacity
				// covers its full quantity. With lines -2 then +5 and ASI A at 3, capacity is 5,
				// so the +5 line is claimed and capacity drops to 0.
				if (i > negativeIndex && positiveASI == 0) {
					if (freeCapacity.compareTo(positiveQty) < 0)
						continue;
					freeCapacity = freeCapacity.subtract(positiveQty);
					newAssignments.put(positiveId, asiId);
				}

				// A return can be split across several outgoing lines, each taking at most its
				// unpaired quantity.
				BigDecimal matchQty = unmatched.min(remaining);
				newMatches.put(positiveId, matchQty);
				remaining = remaining.subtract(matchQty);
			}

			// Changes are staged in newMatches and newAssignments and applied only when the whole
			// return is paired; otherwise they are dropped and the next candidate is tried.
			if (remaining.signum() == 0) {
				// Crediting the return lets the main loop then debit the claimed outgoing lines.
				// In the -2/+5 example A rises to 5, and the +5 line later takes it down to 0.
				candidate.qtyAvailable = candidate.qtyAvailable.add(returnQty);
				plannedASI.put(negative.getM_InOutLine_ID(), asiId);
				plannedASI.putAll(newAssignments);
				for (Map.Entry<Integer, BigDecimal> match : newMatches.entrySet()) {
					int positiveId = match.getKey().intValue();
					matchedPositiveQty.put(positiveId,
							matchedPositiveQty.getOrDefault(positiveId, Env.ZERO).add(match.getValue()));
				}
				return;
			}
		}

		throw new AdempiereException(
				"No se puede compensar la línea negativa con salidas del mismo producto y ubicación."
						+ "\nLínea: " + negative.getLine()
						+ ", devolución: " + returnQty
						+ "\nProducto: " + product.getValue() + " - " + product.getName()
						+ "\nUbicación: " + negative.getM_Locator_ID()
						+ "\nFecha documento: " + movementDate
						+ "\nSaldos históricos por ASI: " + formatBalances(balances)
						+ "\nDivida las líneas que abarcan varios ASI o asigne un ASI válido a ambas líneas.");
	}

	/**
	 * An ASI stored on the line wins over a planned one; 0 means neither exists yet.
	 */
	private int assignedASI(MInOutLine line, Map<Integer, Integer> plannedASI) {
		int asiId = line.getM_AttributeSetInstance_ID();
		return asiId > 0 ? asiId : plannedASI.getOrDefault(line.getM_InOutLine_ID(), 0);
	}

	/**
	 * False for products with no attribute set or whose set has no instance attributes, so those
	 * lines are counted as skipped.
	 */
	private boolean usesInstanceASI(MProduct product) {
		if (product == null || product.getM_AttributeSet_ID() <= 0)
			return false;

		MAttributeSet mas = MAttributeSet.get(getCtx(), product.getM_AttributeSet_ID());
		return mas != null && mas.isInstanceAttribute();
	}

	/**
	 * Linear search; returns null for an ASI with no history row, which callers turn into an
	 * error.
	 */
	private ASIStock findASIStock(List<ASIStock> balances, int M_AttributeSetInstance_ID) {
		if (balances == null || balances.isEmpty())
			return null;

		for (ASIStock asiStock : balances) {
			if (asiStock.m_AttributeSetInstance_ID == M_AttributeSetInstance_ID)
				return asiStock;
		}

		return null;
	}

	/**
	 * Net transaction quantity per ASI up to the end of the movement day, excluding expired ASIs.
	 */
	private List<ASIStock> getASIStockHistorical(int M_Product_ID, int M_Locator_ID, Timestamp movementDate) {
		// Returns one entry per ASI with a positive ID, sorted by net quantity descending and then
		// by ID. Entries may be zero or negative, and first-fit passes over them.
		List<ASIStock> result = new ArrayList<ASIStock>();
		Timestamp movementDateExclusive = nextDay(movementDate);

		// Transactions are cut at midnight after the movement day, while the guarantee date is
		// compared with the movement timestamp itself, time included.
		final String sql = "SELECT t.M_AttributeSetInstance_ID, "
		                + "       COALESCE(SUM(t.MovementQty), 0) AS QtyAvailable "
		                + "FROM M_Transaction t "
		                + "LEFT JOIN M_AttributeSetInstance asi "
		                + "       ON asi.M_AttributeSetInstance_ID = t.M_AttributeSetInstance_ID "
		                + "WHERE t.M_Product_ID = ? "
		                + "  AND t.M_Locator_ID = ? "
		                + "  AND t.MovementDate < ? "
		                + "  AND COALESCE(t.M_AttributeSetInstance_ID, 0) > 0 "
		                + "  AND (asi.GuaranteeDate IS NULL OR asi.GuaranteeDate >= ?) "
		                + "GROUP BY t.M_AttributeSetInstance_ID "
		                + "ORDER BY COALESCE(SUM(t.MovementQty), 0) DESC, t.M_AttributeSetInstance_ID";

		// Any SQL failure is rethrown as an AdempiereException so the process stops and its
		// transaction is not committed.
		try (PreparedStatement ps = DB.prepareStatement(sql, get_TrxName())) {
			int i = 1;
			ps.setInt(i++, M_Product_ID);
			ps.setInt(i++, M_Locator_ID);
			ps.setTimestamp(i++, movementDateExclusive);
			ps.setTimestamp(i++, movementDate);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int asiId = rs.getInt(1);
					BigDecimal qty = rs.getBigDecimal(2);
					if (asiId > 0 && qty != null)
						result.add(new ASIStock(asiId, qty));
				}
			}
		} catch (Exception e) {
			throw new AdempiereException("Error buscando stock histórico por ASI: " + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Truncates to midnight in the JVM default time zone and adds one day, so 14:30 on a given day
	 * yields 00:00 of the following day.
	 */
	private Timestamp nextDay(Timestamp movementDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(movementDate.getTime());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return new Timestamp(calendar.getTimeInMillis());
	}

	/**
	 * Builds "id=qty, id=qty" from the current running balances, or "ninguno" when there are none.
	 */
	private String formatBalances(List<ASIStock> balances) {
		if (balances == null || balances.isEmpty())
			return "ninguno";

		StringBuilder sb = new StringBuilder();
		for (ASIStock as : balances) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(as.m_AttributeSetInstance_ID).append("=").append(as.qtyAvailable);
		}
		return sb.toString();
	}

	/**
	 * Mutable running balance for one ASI; the cached list shares these objects with both
	 * assignment passes.
	 */
	private static class ASIStock {
		int m_AttributeSetInstance_ID;
		BigDecimal qtyAvailable;

		ASIStock(int m_AttributeSetInstance_ID, BigDecimal qtyAvailable) {
			this.m_AttributeSetInstance_ID = m_AttributeSetInstance_ID;
			this.qtyAvailable = qtyAvailable;
		}
	}
}
