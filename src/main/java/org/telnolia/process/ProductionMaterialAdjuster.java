/*
 * Writes or previews the consumption lines of a production order (cones, print material, inks,
 * boxes), each quantity derived from the finished-product line. apply works on stored rows: it
 * finds the finished line, branches on its product category, reads quantities from attribute
 * values, database functions and cone rules, and hands each negated result to
 * upsertConsumptionLine, which rewrites the first matching active line or creates one unless
 * dryRun is set. applyPreview runs similar branches over a caller's in-memory list, editing,
 * appending and removing entries without saving. Both paths share the category constants and the
 * ASI and cone-rule helpers.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.model.ProductionCostEstimator;
import org.compiere.model.MAttributeSet;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Utilidades para estandarizar el cálculo y ajuste de materiales en las líneas
 * de una orden de producción.
 */
public final class ProductionMaterialAdjuster {
	/** Columna esperada en M_Product */
	private static final String COL_SHELF_WIDTH = "ShelfWidth";

	/**
	 * Cono por defecto para film stretch.
	 */
	private static final int CONE_PRODUCT_ID = 1053240;
	
	/**
	 * Compared with the finished product's category to choose the label branch, where cones come
	 * from labels per roll and the cone product from the ASI.
	 */
	private static final int CAT_ETIQUETAS = 1000685;
	
	/**
	 * Attribute whose instance value, read as a number with comma or dot decimals, gives the
	 * labels per roll that divide the produced quantity into cones.
	 */
	private static final int ATTR_LABELS_PER_ROLL = 1000041;
	
	/**
	 * Category that selects the film branch: one cone per unit produced and, for boxes, a "-15"
	 * check on the product Value.
	 */
	private static final int CAT_FILM_STRECH = 1000664;
	/**
	 * Cone chosen for film products whose Value contains "-15"; the other film cone is
	 * CONE_PRODUCT_ID, and apply sets whichever is not chosen to quantity zero.
	 */
	private static final int CONE_PRODUCT_ID_FILM_15 = 1053243;
	
	/**
	 * Box product used when no box-category consumption line exists; BOX_PRODUCT_ID_FILM15
	 * replaces it only for film products whose Value contains "-15".
	 */
	private static final int BOX_PRODUCT_ID_NORMAL   = 1053233;
	private static final int BOX_PRODUCT_ID_FILM15   = 1054032;

	/**
	 * Category that selects the tape branch, where the cone mix comes from a rule stored on the
	 * width attribute value.
	 */
	private static final int CAT_CINTAS  = 1000696;
	/**
	 * Category searched among consumption lines so the box product already on the order is reused
	 * before falling back to a fixed box.
	 */
	private static final int CAT_CAJAS   = 1000666;
	/**
	 * Attribute whose selected value carries, in its Description, the search key (Value) of the
	 * cone product for labels.
	 */
	private static final int ATTR_CONE_TYPE = 1000042;
	
	/** Categoría Tintas */
	private static final int CAT_TINTAS = 1000670;
	
	/**
	 * Holds only static members, so no instances are created.
	 */
	private ProductionMaterialAdjuster() {}
	
	/**
	 * Runs four independent sections on the stored order and returns a message for the UI instead
	 * of throwing when a section fails; only an invalid or missing production ID throws.
	 * widthAttrId names the attribute holding the tape width. With dryRun no line is created,
	 * changed or deleted and the cost estimator is skipped, yet the counters still advance, so the
	 * message reports what would be done.
	 */
	public static String apply(Properties ctx, int mProductionId, String trxName, String token, int widthAttrId, BigDecimal tol, boolean dryRun) {

	// Rejected before any lookup, so zero or negative IDs never reach the model constructor.
	if (mProductionId <= 0)
		throw new AdempiereException("M_Production_ID inválido");

	MProduction prod = new MProduction(ctx, mProductionId, trxName);
	// A non-positive ID here means no production row was loaded.
	if (prod.get_ID() <= 0)
		throw new AdempiereException("Producción no encontrada: " + mProductionId);

	// log
	StringBuilder logSb = new StringBuilder();
	// Collects one line per failed section; any content switches the result to the error message
	// and drops the success header.
	StringBuilder errSb = new StringBuilder();

	// contadores
	int calcItems = 0;
	// calcItems counts computed quantities, zero results included in some branches; appliedItems
	// counts upsert calls, including dry runs and upserts that find the quantity already correct,
	// so neither equals the number of rows changed.
	int appliedItems = 0;


	// Each of the four sections has its own try. A failure skips only the rest of that section and
	// is recorded as text in errSb, which the result reports. Lines already written earlier stay in
	// the transaction, because nothing here rolls back.
	try {

		// Identificar línea de producto terminado (final)
		MProductionLine finished = findFinishedProductLine(ctx, trxName, prod);
		// Without a finished line none of the cone branches can read a quantity or ASI, so the
		// section only logs.
		if (finished == null) {
			logSb.append("No se encontró línea de producto terminado; se omiten conos.\n");
		} else {
			int finishedLineID = finished.getM_ProductionLine_ID();

			// Obtener categoría del producto terminado
			int finishedProdId = finished.getM_Product_ID();
			// COALESCE turns a product without category into 0, which matches none of the branch
			// constants and lands in the final else.
			int catId = DB.getSQLValue(trxName,
					"SELECT COALESCE(M_Product_Category_ID,0) FROM M_Product WHERE M_Product_ID=?", finishedProdId);

			if (catId == CAT_ETIQUETAS) {
				// =========================
// ETIQUETAS → usar attr 1000041
// =========================
				BigDecimal cones = calcLabelConesFromFinishedLine(trxName, finishedLineID);
				// Counted before the zero check, so a label order without a labels-per-roll
				// attribute still counts as calculated.
				calcItems++;

				if (cones == null)
					cones = Env.ZERO;

				// Zero cones skip both the cone lookup and the removal of other cone lines, so
				// existing cones stay as they are.
				if (cones.signum() == 0) {
					logSb.append("Conos calculados = 0; no se agregan conos.\n");
				} else {

					// Resolved only when cones are needed; a missing cone-type attribute then
					// aborts the section through the exception below.
					int coneProductId = getConeProductIdFromFinishedLineASI(trxName, finishedLineID);
					if (coneProductId <= 0) {
						throw new AdempiereException(
								"No se encontró producto cono desde el atributo 1000042 del ASI del producto terminado");
					}

					// 1) eliminar conos que no sean el que corresponde
					removeOtherEtiquetaConeLines(ctx, trxName, prod, finished, coneProductId, dryRun, logSb);

					// 2) upsert correcto
					BigDecimal targetQty = cones.negate();

					// Example: 2500 labels at 1000 per roll give 3 cones, written as MovementQty
					// -3 on the cone line.
					upsertConsumptionLine(ctx, trxName, prod, finished, coneProductId, targetQty, dryRun,
							"AUTO: Conos etiqueta (" + coneProductId + ") = " + targetQty);

					appliedItems++;
				}

			} else if (catId == CAT_FILM_STRECH) {
				// =========================
				// FILM → usar finished line
				// =========================
				BigDecimal qty = DB.getSQLValueBD(trxName,
						"SELECT ABS(COALESCE(MovementQty,0)) FROM M_ProductionLine WHERE M_ProductionLine_ID=?",
						finishedLineID);

				// A null result means the finished line row was not found; both null and zero skip
				// the film cones.
				if (qty == null || qty.signum() == 0) {
					logSb.append("Conos film: cantidad = 0; no se agregan conos.\n");
				} else {

					// detectar cono existente en la orden
					int coneProductId = findExistingConeLineProductId(trxName, prod.getM_Production_ID());

					// Counted only once a non-zero quantity is known, unlike the label branch.
					calcItems++;

					// fallback
					if (coneProductId <= 0) {
						// Fallback used only when the order has no consumption line whose product
						// Value or Name contains CONF.
						String finishedValue = DB.getSQLValueString(trxName,
								"SELECT COALESCE(Value,'') FROM M_Product WHERE M_Product_ID=?", finishedProdId);

						// Null only when the product row is missing, which picks the plain cone.
						boolean is15 = (finishedValue != null && finishedValue.contains("-15"));

						coneProductId = is15 ? CONE_PRODUCT_ID_FILM_15 : CONE_PRODUCT_ID;
					}

					// anular (cantidad 0) los conos incorrectos
					int[] coneCandidates = { CONE_PRODUCT_ID, CONE_PRODUCT_ID_FILM_15 };

					// Only the two known film cones are checked; a cone found through CONF that is
					// neither of them leaves both candidates to be zeroed if present.
					for (int otherId : coneCandidates) {

						if (otherId == coneProductId)
							continue;

						// Takes the newest active line of the other cone; older duplicates of it
						// are not touched.
						int otherLineId = DB.getSQLValue(trxName,
								"SELECT M_ProductionLine_ID" + " FROM M_ProductionLine" + " WHERE M_Production_ID=?"
										+ " AND M_Product_ID=?" + " AND IsActive='Y'"
										+ " ORDER BY M_ProductionLine_ID DESC" + " LIMIT 1",
								prod.getM_Production_ID(), otherId);

						// The rejected cone's line is kept with quantity zero instead of deleted,
						// and its Description is replaced, not appended to.
						if (otherLineId > 0 && !dryRun) {
							MProductionLine other = new MProductionLine(ctx, otherLineId, trxName);
							other.setMovementQty(Env.ZERO);
							other.setDescription("AUTO: eliminado por cono existente=" + coneProductId);
							other.saveEx();
						}
					}

					BigDecimal targetQty = qty.negate();

					// One cone per unit produced: 12 units give a cone line of -12.
					upsertConsumptionLine(ctx, trxName, prod, finished, coneProductId, targetQty, dryRun,
							"AUTO: Conos Film (" + coneProductId + ") = " + targetQty);

					appliedItems++;
				}

			} else if (catId == CAT_CINTAS) {
				// ====== Cintas → conos por regla del atributo (Shelf Width) ======

				// obtener cantidad producida de la cinta
				BigDecimal qtyProduced = DB.getSQLValueBD(trxName,
						"SELECT ABS(COALESCE(MovementQty,0)) FROM M_ProductionLine WHERE M_ProductionLine_ID=?",
						finishedLineID);

				calcItems++;

				// Also catches a null quantity from a missing row; zero production leaves existing
				// cones untouched.
				if (qtyProduced == null || qtyProduced.signum() <= 0) {
					logSb.append("Conos cintas: cantidad producida = 0; no se agregan conos.\n");
				} else {

					// The ASI of the finished line carries the width; unlike labels, its absence
					// throws and is reported as a section error.
					int asiId = finished.getM_AttributeSetInstance_ID();
					if (asiId <= 0)
						throw new AdempiereException("El producto terminado no tiene ASI");

					// This is the Name of the selected attribute value, not a number, and it must
					// match an attribute value Name exactly to find the rule.
					String widthName = getWidthFromASI(trxName, asiId, widthAttrId);
					if (widthName == null || widthName.isEmpty())
						throw new AdempiereException("No se encontró ancho en el ASI");

					// Example: rule "CON76x2,CON40x1" with 10 units gives 20 of cone size 76 and
					// 10 of size 40.
					String ruleDesc = getConeRuleByWidthName(trxName, widthAttrId, widthName);
					if (ruleDesc == null || ruleDesc.isEmpty())
						throw new AdempiereException("El ancho " + widthName + " no tiene regla de conos");

					// parseConeRule throws on any malformed token, aborting the section before any
					// line is changed.
					Map<Integer, BigDecimal> coneMap = parseConeRule(ruleDesc, qtyProduced);

					// Reached only by a rule made of commas and blanks alone.
					if (coneMap.isEmpty())
						throw new AdempiereException("La regla del ancho " + widthName + " no contiene conos válidos");

					// eliminar líneas de conos no permitidos
					removeUnexpectedConeLines(ctx, trxName, prod, finished, coneMap, dryRun, logSb);

					// Each product is looked up just before its upsert, so a missing product for a
					// later size leaves earlier sizes already written.
					for (Map.Entry<Integer, BigDecimal> e : coneMap.entrySet()) {

						int coneSize = e.getKey();
						BigDecimal coneQty = e.getValue();

						// Size 76 becomes Value CON076.
						int coneProductId = getConeProductIdBySize(trxName, coneSize);
						if (coneProductId <= 0)
							throw new AdempiereException("No existe producto para cono " + coneSize);

						BigDecimal targetQty = coneQty.negate();

						// The full rule text goes into the Description so the line shows where its
						// quantity came from.
						upsertConsumptionLine(ctx, trxName, prod, finished, coneProductId, targetQty, dryRun,
								"AUTO: Conos Cintas ancho " + widthName + " regla [" + ruleDesc + "]");

						appliedItems++;
					}

					logSb.append("Conos cintas calculados por ancho ").append(widthName).append(" con regla ")
							.append(ruleDesc).append(" y qty ").append(qtyProduced).append("\n");

				}

			} else {
				// Otra categoría (no etiqueta)
				logSb.append("Producto no es etiqueta ni film (cat=").append(catId).append("); se omiten conos.\n");
			}
		}
	} catch (Exception ex) {
		// Only the message is kept; lines already written by this section stay as they are.
		errSb.append("Error en conos: ").append(ex.getMessage()).append('\n');
	}

// ---------------------------
// 2) AJUSTAR MATERIAL IMPRESIÓN (M2)
// ---------------------------
	try {

		// Looked up again because the previous section's variable is scoped to its try block; a
		// failure there does not stop this section.
		MProductionLine finished = findFinishedProductLine(ctx, trxName, prod);
		if (finished == null) {
			logSb.append("No se encontró línea de producto terminado; se omite material de impresión.\n");
		} else {

			int finishedLineID = finished.getM_ProductionLine_ID();

			// The database function returns the print material product; 0 or less means the
			// finished line has none and nothing is written.
			int matProdID = DB.getSQLValue(trxName, "SELECT adempiere.getic_printmaterial(?)", finishedLineID);

			if (matProdID > 0) {

				// A null result becomes zero and is still upserted, so an existing print line can
				// be set to zero here.
				BigDecimal m2 = DB.getSQLValueBD(trxName, "SELECT adempiere.getic_printmaterial_m2(?)", finishedLineID);

				calcItems++;

				if (m2 == null)
					m2 = Env.ZERO;

				BigDecimal targetQty = m2.negate();

				upsertConsumptionLine(ctx, trxName, prod, finished, matProdID, targetQty, dryRun,
						"AUTO: material impresión m2=" + m2);

				appliedItems++;

			} else {

				logSb.append("getic_printmaterial devolvió 0; "
						+ "no se agrega material de impresión.\n");
			}
		}

	} catch (Exception ex) {
		errSb.append("Error en material impresión: ").append(ex.getMessage()).append('\n');
	}

// ---------------------------
// 3) AJUSTAR TINTAS (Categoría 1000670)
// ---------------------------
	try {

		MProductionLine finished = findFinishedProductLine(ctx, trxName, prod);
		if (finished == null) {
			logSb.append("No se encontró línea de producto terminado; se omiten tintas.\n");
		} else {

			// Only service-type ink lines already present among the consumption lines are
			// adjusted; inks are never added by this section.
			List<Integer> inkProductIds = findInkProductsFromBomLines(trxName, prod.getM_Production_ID(),
					CAT_TINTAS);

			if (inkProductIds == null || inkProductIds.isEmpty()) {

				logSb.append("La BOM/LDM no contiene productos de categoría tinta tipo servicio; "
						+ "se omite ajuste de tinta.\n");

			} else {

				int finishedLineID = finished.getM_ProductionLine_ID();

				// One ink quantity per finished line, applied to every ink product found.
				BigDecimal inkQty = DB.getSQLValueBD(trxName, "SELECT adempiere.getic_printerink(?)", finishedLineID);

				calcItems++;

				if (inkQty == null)
					inkQty = Env.ZERO;

				// A zero quantity leaves existing ink lines unchanged instead of zeroing them.
				if (inkQty.signum() == 0) {

					logSb.append("getic_printerink devolvió 0; no se ajustan tintas.\n");

				} else {

					// Example: inks A and B with a function result of 1.5 give both lines -1.5 and
					// add 2 to appliedItems.
					BigDecimal targetQty = inkQty.negate();

					for (Integer inkProductId : inkProductIds) {

						// The query returns product IDs from joined rows, so this only guards the
						// loop.
						if (inkProductId == null || inkProductId <= 0)
							continue;

						upsertConsumptionLine(ctx, trxName, prod, finished, inkProductId, targetQty, dryRun,
								"AUTO: tinta (" + inkProductId + ") = " + targetQty);

						appliedItems++;
					}

					logSb.append("Tintas tipo servicio ajustadas: ").append(inkProductIds.size())
							.append(" con cantidad ").append(targetQty).append("\n");
				}
			}
		}

	} catch (Exception ex) {
		errSb.append("Error en tintas: ").append(ex.getMessage()).append('\n');
	}
	
// ===========================
// 4) CAJAS → getic_cajk_boxes
// ===========================
	try {

		MProductionLine finished = findFinishedProductLine(ctx, trxName, prod);
		if (finished == null) {

			logSb.append("No se encontró línea de producto terminado; se omiten cajas.\n");

		} else {
			
			int finishedLineID = finished.getM_ProductionLine_ID();

			// Box count from the database function for the finished line; null becomes zero and
			// then skips the section.
			BigDecimal boxes = DB.getSQLValueBD(trxName, "SELECT adempiere.getic_cajk_boxes(?)", finishedLineID);

			calcItems++;

			if (boxes == null)
				boxes = Env.ZERO;

			if (boxes.signum() == 0) {

				logSb.append("getic_cajk_boxes devolvió 0; no se agregan cajas.\n");

			} else {

				BigDecimal targetQty = boxes.negate();

				// A box-category consumption line already on the order decides the box product, so
				// a manual box choice survives.
				int boxProductId = findBoxProductFromBomLines(trxName, prod.getM_Production_ID(), CAT_CAJAS);

				if (boxProductId <= 0) {

					int finishedProdId = finished.getM_Product_ID();

					// A missing or null category does not equal the film category, so the normal
					// box stays.
					int catId = DB.getSQLValue(trxName,
							"SELECT M_Product_Category_ID FROM M_Product WHERE M_Product_ID=?", finishedProdId);

					// fallback por categoría
					boxProductId = BOX_PRODUCT_ID_NORMAL;

					if (catId == CAT_FILM_STRECH) {

						String value = DB.getSQLValueString(trxName,
								"SELECT COALESCE(Value,'') FROM M_Product WHERE M_Product_ID=?", finishedProdId);

						if (value != null && value.contains("-15")) {
							boxProductId = BOX_PRODUCT_ID_FILM15;
						}
					}
				}

				// Example: a function result of 4 gives a box line of -4.
				upsertConsumptionLine(ctx, trxName, prod, finished, boxProductId, targetQty, dryRun,
						"AUTO: Cajas (" + boxProductId + ") = " + targetQty);

				appliedItems++;
			}
		}

	} catch (Exception ex) {
		errSb.append("Error en cajas: ").append(ex.getMessage()).append('\n');
	}

	// Recalcular costos estimados si la producción viene de una línea de orden
	if (!dryRun && prod.get_ValueAsInt("C_OrderLine_ID") > 0) {
		// Runs once after all sections, even when some failed, and only when the production
		// carries an order line and this is not a dry run.
		ProductionCostEstimator.updateFromProduction(prod);
	}

	// Mensaje final para la UI
	StringBuilder result = new StringBuilder();

	// Errors take precedence over the counters; without errors the header is the same and only the
	// tail differs by whether anything was computed or applied.
	if (errSb.length() > 0) {

		result.append("Ajuste de materiales con errores:\n").append(errSb);
		result.append("\nMateriales calculados: " + calcItems + ".");
		result.append("\nAjustes aplicados: " + appliedItems + ".");

	} else if (calcItems == 0) {

		result.append("Orden de Producción generada correctamente.\n");
		result.append("\nNo hubo materiales que calcular para este documento.");

	} else if (appliedItems == 0) {

		result.append("Orden de Producción generada correctamente.\n");
		result.append("\nMateriales calculados: " + calcItems + ".");
		result.append("\nNo fue necesario aplicar ajustes.");

	} else {

		result.append("Orden de Producción generada correctamente.\n");
		result.append("\nMateriales calculados: " + calcItems + ".");
		result.append("\nAjustes aplicados: " + appliedItems + ".");
	}

	return result.toString();
	}

	/**
	 * Estimates consumption entries for a production, editing lines in place: matching consumption
	 * entries get new quantities, missing ones are appended as unsaved lines built from
	 * production, and disallowed cone entries are removed. Returns without change for a null
	 * argument, another client, a production without order line, no finished entry or a
	 * non-positive output; missing attributes or products throw AdempiereException instead of
	 * being logged. lines must be mutable, since removeIf and add are called on it.
	 */
	public static void applyPreview(Properties ctx, MProduction production, List<MProductionLine> lines, int widthAttrId) {
		if (production == null || lines == null || production.getAD_Client_ID() != 1000070 || production.get_ValueAsInt("C_OrderLine_ID") <= 0)
			return;
		// Picks the first active end-product entry, or else the first active entry with positive
		// quantity.
		MProductionLine finished = findFinishedPreviewLine(lines);
		if (finished == null)
			return;
		String trxName = production.get_TrxName();
		int categoryId = DB.getSQLValue(trxName, "SELECT COALESCE(M_Product_Category_ID,0) FROM M_Product WHERE M_Product_ID=?", finished.getM_Product_ID());
		// Absolute value, so a negative output entry still yields a positive base quantity.
		BigDecimal outputQty = finished.getMovementQty() == null ? Env.ZERO : finished.getMovementQty().abs();
		if (outputQty.signum() <= 0)
			return;
		if (categoryId == CAT_ETIQUETAS) {
			// Ceiling of output over labels per roll, zero when the ASI lacks that attribute.
			BigDecimal cones = calcLabelConesFromPreview(trxName, finished, outputQty);
			int coneProductId = getConeProductIdFromAsi(trxName, finished.getM_AttributeSetInstance_ID());
			// The cone product is required only when cones are needed.
			if (cones.signum() > 0 && coneProductId <= 0)
				throw new AdempiereException("No se encontró producto cono desde los atributos del producto terminado.");
			if (cones.signum() > 0) {
				// All other CONxxx entries are dropped before the kept cone's entry is updated or
				// appended.
				removePreviewCones(ctx, lines, finished, Set.of(coneProductId));
				upsertPreviewConsumption(ctx, trxName, production, lines, finished, coneProductId, cones.negate());
			}
			// Runs even when no cones were computed.
			applyLabelMaterialPreview(ctx, production, lines, finished, outputQty);
		} else if (categoryId == CAT_FILM_STRECH) {
			// An existing CONF consumption entry keeps its product; otherwise the "-15" Value
			// check picks the cone as in apply.
			int coneProductId = findPreviewConeProduct(ctx, lines);
			if (coneProductId <= 0) {
				String value = DB.getSQLValueString(trxName, "SELECT COALESCE(Value,'') FROM M_Product WHERE M_Product_ID=?", finished.getM_Product_ID());
				coneProductId = value != null && value.contains("-15") ? CONE_PRODUCT_ID_FILM_15 : CONE_PRODUCT_ID;
			}
			removePreviewCones(ctx, lines, finished, Set.of(coneProductId));
			// One cone per unit, so 12 units give -12.
			upsertPreviewConsumption(ctx, trxName, production, lines, finished, coneProductId, outputQty.negate());
			applyFilmMaterialPreview(ctx, production, lines, finished, outputQty);
		} else if (categoryId == CAT_CINTAS) {
			int asiId = finished.getM_AttributeSetInstance_ID();
			String width = getWidthFromASI(trxName, asiId, widthAttrId);
			if (width == null || width.isEmpty())
				throw new AdempiereException("No se encontró ancho en el ASI para estimar los conos.");
			String rule = getConeRuleByWidthName(trxName, widthAttrId, width);
			if (rule == null || rule.isEmpty())
				throw new AdempiereException("El ancho " + width + " no tiene regla de conos.");
			Map<Integer, BigDecimal> cones = parseConeRule(rule, outputQty);
			Set<String> allowed = new java.util.HashSet<>();
			// Every size is resolved to a product before any entry changes, so a missing cone
			// product throws with the list untouched.
			for (Integer size : cones.keySet()) {
				int productId = getConeProductIdBySize(trxName, size);
				if (productId <= 0)
					throw new AdempiereException("No existe producto para cono " + size);
				// Allowed values use the same CON%03d format as getConeProductIdBySize.
				allowed.add(String.format("CON%03d", size));
			}
			removeUnexpectedPreviewCones(ctx, lines, finished, allowed);
			// The product is looked up a second time per size; the loop above has already shown it
			// exists.
			for (Map.Entry<Integer, BigDecimal> cone : cones.entrySet())
				upsertPreviewConsumption(ctx, trxName, production, lines, finished, getConeProductIdBySize(trxName, cone.getKey()), cone.getValue().negate());
			applyTapeMaterialPreview(ctx, production, lines, finished, outputQty);
		} else {
			// Any other category gets only area-based inks and boxes, with no print material or
			// cones.
			applyOtherMaterialPreview(ctx, production, lines, finished, outputQty);
		}
	}

	/**
	 * Area = width/1000 × length × output at 4 places; ink is twice that product over 1000 at 3
	 * places; boxes are area/140 rounded up. Example: width 48, length 100, output 10 give area
	 * 48.0000, ink 0.096 and 1 box. Missing or non-positive dimensions return with nothing
	 * changed.
	 */
	private static void applyOtherMaterialPreview(Properties ctx, MProduction production, List<MProductionLine> lines, MProductionLine finished, BigDecimal outputQty) {
		String trxName = production.get_TrxName();
		BigDecimal width = attributeNumber(trxName, finished.getM_AttributeSetInstance_ID(), 1000036);
		BigDecimal length = attributeNumber(trxName, finished.getM_AttributeSetInstance_ID(), 1000037);
		if (width == null || length == null || width.signum() <= 0 || length.signum() <= 0)
			return;
		BigDecimal area = width.movePointLeft(3).multiply(length).multiply(outputQty).setScale(4, RoundingMode.HALF_UP);
		BigDecimal ink = width.movePointLeft(3).multiply(length).multiply(outputQty)
				.multiply(BigDecimal.valueOf(2)).movePointLeft(3).setScale(3, RoundingMode.HALF_UP);
		adjustPreviewInks(ctx, production, lines, finished, ink);
		adjustPreviewBoxes(ctx, production, lines, finished,
				area.divide(BigDecimal.valueOf(140), 0, RoundingMode.CEILING), BOX_PRODUCT_ID_NORMAL);
	}

	/**
	 * The print material is found through the SKU attribute, matched case-insensitively against
	 * product SKU within the production's client, lowest ID first. rawArea = width/1000 × (length
	 * + 3)/1000 × output sets print consumption at 4 places, ink at 0.003 per unit at 2 places and
	 * boxes at one per 40 rounded up.
	 */
	private static void applyLabelMaterialPreview(Properties ctx, MProduction production, List<MProductionLine> lines, MProductionLine finished, BigDecimal outputQty) {
		String trxName = production.get_TrxName();
		int asiId = finished.getM_AttributeSetInstance_ID();
		// Labels per roll must be positive; a missing value throws rather than skipping.
		BigDecimal labelsPerRoll = attributeNumber(trxName, asiId, ATTR_LABELS_PER_ROLL);
		if (labelsPerRoll == null || labelsPerRoll.signum() <= 0)
			throw new AdempiereException("Falta el atributo Etiquetas por rollo para estimar la producción.");
		// Prefers the Name of the selected attribute value; the free-text Value is the fallback
		// below.
		String sku = DB.getSQLValueString(trxName,
				"SELECT MAX(NULLIF(TRIM(av.Name),'')) FROM M_AttributeInstance ai "
				+ "JOIN M_AttributeValue av ON av.M_AttributeValue_ID=ai.M_AttributeValue_ID "
				+ "WHERE ai.M_AttributeSetInstance_ID=? AND ai.M_Attribute_ID=1000040", asiId);
		if (sku == null || sku.isBlank())
			sku = DB.getSQLValueString(trxName,
					"SELECT MAX(NULLIF(TRIM(Value),'')) FROM M_AttributeInstance "
					+ "WHERE M_AttributeSetInstance_ID=? AND M_Attribute_ID=1000040", asiId);
		if (sku == null || sku.isBlank())
			throw new AdempiereException("Falta el SKU del material de impresión de la etiqueta.");
		int printProductId = DB.getSQLValue(trxName,
				"SELECT M_Product_ID FROM M_Product WHERE UPPER(COALESCE(SKU,''))=UPPER(?) "
				+ "AND AD_Client_ID=? AND IsActive='Y' ORDER BY M_Product_ID LIMIT 1",
				sku, production.getAD_Client_ID());
		if (printProductId <= 0)
			throw new AdempiereException("No existe material de impresión activo para SKU " + sku + ".");
		MProduct product = org.compiere.model.MProduct.get(ctx, finished.getM_Product_ID());
		BigDecimal width;
		BigDecimal length;
		// Products with RECTO in their Value take width from the first number in the description
		// and length from an attribute; others need an "A x B" pattern.
		if (product.getValue() != null && product.getValue().toUpperCase().contains("RECTO")) {
			width = firstNumber(product.getDescription());
			length = attributeNumber(trxName, asiId, 1000046);
		} else {
			// Description, then Name, then DocumentNote; the first text holding a pattern wins.
			BigDecimal[] dimensions = firstDimensions(product.getDescription(), product.getName(), product.getDocumentNote());
			width = dimensions == null ? null : dimensions[0];
			length = dimensions == null ? null : dimensions[1];
		}
		if (width == null || length == null || width.signum() <= 0 || length.signum() <= 0)
			throw new AdempiereException("Faltan las dimensiones de la etiqueta para estimar sus materiales.");
		// Example: width 100, length 50, 2000 labels give 0.1 × 0.053 × 2000 = 10.6, so print
		// -10.6000, ink -0.03 and 1 box.
		BigDecimal rawArea = width.movePointLeft(3).multiply(length.add(BigDecimal.valueOf(3)).movePointLeft(3)).multiply(outputQty);
		BigDecimal area = rawArea.setScale(4, RoundingMode.HALF_UP);
		upsertPreviewConsumption(ctx, trxName, production, lines, finished, printProductId, area.negate());
		// Ink and boxes use the unrounded area, so their rounding is independent of the 4-place
		// print quantity.
		adjustPreviewInks(ctx, production, lines, finished,
				rawArea.multiply(BigDecimal.valueOf(0.003)).setScale(2, RoundingMode.HALF_UP));
		adjustPreviewBoxes(ctx, production, lines, finished,
				rawArea.divide(BigDecimal.valueOf(40), 0, RoundingMode.CEILING), BOX_PRODUCT_ID_NORMAL);
	}

	/**
	 * The print material is the active, non-discontinued product whose Value matches the finished
	 * product's brand Value, trimmed and case-insensitive, in the same client; else a fixed
	 * product Value; else it throws. For "-15" products the consumed amount derives from output
	 * alone and boxes are one per unit; otherwise it is output × (weight − 0.5) and boxes are
	 * output/6 rounded up.
	 */
	private static void applyFilmMaterialPreview(Properties ctx, MProduction production, List<MProductionLine> lines, MProductionLine finished, BigDecimal outputQty) {
		String trxName = production.get_TrxName();
		MProduct product = org.compiere.model.MProduct.get(ctx, finished.getM_Product_ID());
		boolean film15 = product.getValue() != null && product.getValue().toUpperCase().contains("-15");
		int printProductId = DB.getSQLValue(trxName,
				"SELECT mp2.M_Product_ID FROM M_Product mp1 JOIN AJ_Brand ab ON ab.AJ_Brand_ID=mp1.AJ_Brand_ID "
				+ "JOIN M_Product mp2 ON UPPER(TRIM(mp2.Value))=UPPER(TRIM(ab.Value)) AND mp2.AD_Client_ID=mp1.AD_Client_ID "
				+ "WHERE mp1.M_Product_ID=? AND mp2.IsActive='Y' AND COALESCE(mp2.Discontinued,'N')='N' "
				+ "ORDER BY mp2.M_Product_ID LIMIT 1", product.getM_Product_ID());
		if (printProductId <= 0)
			printProductId = DB.getSQLValue(trxName,
					"SELECT M_Product_ID FROM M_Product WHERE Value='BOBCL3-OC' AND AD_Client_ID=? "
					+ "AND IsActive='Y' AND COALESCE(Discontinued,'N')='N' ORDER BY M_Product_ID LIMIT 1",
					production.getAD_Client_ID());
		if (printProductId <= 0)
			throw new AdempiereException("No existe material activo para el film stretch.");
		BigDecimal area;
		if (film15) {
			area = outputQty.multiply(outputQty.subtract(BigDecimal.valueOf(1.5))).setScale(4, RoundingMode.HALF_UP);
		} else {
			BigDecimal weight = attributeNumber(trxName, finished.getM_AttributeSetInstance_ID(), 1000038);
			if (weight == null || weight.signum() <= 0)
				throw new AdempiereException("Falta el peso del film stretch para estimar material.");
			// Example: 6 units with weight 2.5 give 12.000 consumed and 1 box.
			area = outputQty.multiply(weight.subtract(BigDecimal.valueOf(0.5))).setScale(3, RoundingMode.HALF_UP);
		}
		// Throws before the print entry is touched, though the caller has already set the cone
		// entry.
		if (area.signum() <= 0)
			throw new AdempiereException("El consumo calculado del film stretch no es positivo.");
		upsertPreviewConsumption(ctx, trxName, production, lines, finished, printProductId, area.negate());
		BigDecimal width = attributeNumber(trxName, finished.getM_AttributeSetInstance_ID(), 1000036);
		BigDecimal length = attributeNumber(trxName, finished.getM_AttributeSetInstance_ID(), 1000037);
		// Inks are optional here: missing dimensions skip them, unlike the tape branch, which
		// throws.
		if (width != null && length != null && width.signum() > 0 && length.signum() > 0)
			adjustPreviewInks(ctx, production, lines, finished,
					width.movePointLeft(3).multiply(length).multiply(outputQty)
							.multiply(BigDecimal.valueOf(2)).movePointLeft(3).setScale(3, RoundingMode.HALF_UP));
		adjustPreviewBoxes(ctx, production, lines, finished,
				film15 ? outputQty.setScale(0, RoundingMode.CEILING)
						: outputQty.divide(BigDecimal.valueOf(6), 0, RoundingMode.CEILING),
				film15 ? BOX_PRODUCT_ID_FILM15 : BOX_PRODUCT_ID_NORMAL);
	}

	/**
	 * Returns the largest numeric value among instances of the attribute after a comma decimal
	 * becomes a dot; empty text becomes NULL, so null is returned, and non-numeric text makes the
	 * database cast fail. An ASI of 0 or less returns null without a query.
	 */
	private static BigDecimal attributeNumber(String trxName, int asiId, int attributeId) {
		if (asiId <= 0)
			return null;
		return DB.getSQLValueBD(trxName,
				"SELECT MAX(NULLIF(REPLACE(Value,',','.'),'')::numeric) FROM M_AttributeInstance "
				+ "WHERE M_AttributeSetInstance_ID=? AND M_Attribute_ID=?", asiId, attributeId);
	}

	/**
	 * Matches "A x B" with optional decimals using dot or comma and x, X or × between, spaces
	 * allowed: "10,5 x 20" gives 10.5 and 20.
	 */
	private static final java.util.regex.Pattern DIMENSIONS = java.util.regex.Pattern
			.compile("([0-9]+(?:[.,][0-9]+)?)\\s*[xX×]\\s*([0-9]+(?:[.,][0-9]+)?)");
	private static final java.util.regex.Pattern FIRST_NUMBER = java.util.regex.Pattern
			.compile("([0-9]+(?:[.,][0-9]+)?)");

	/**
	 * Returns the first number in the text with a comma read as decimal point, e.g. "Ancho 75,5
	 * mm" gives 75.5; null when there is none.
	 */
	private static BigDecimal firstNumber(String value) {
		if (value == null)
			return null;
		java.util.regex.Matcher match = FIRST_NUMBER.matcher(value);
		return match.find() ? new BigDecimal(match.group(1).replace(',', '.')) : null;
	}

	/**
	 * Checks texts in argument order, skipping nulls, and returns the first match's pair; null
	 * when none holds a pattern.
	 */
	private static BigDecimal[] firstDimensions(String... values) {
		for (String value : values) {
			if (value == null)
				continue;
			java.util.regex.Matcher match = DIMENSIONS.matcher(value);
			if (match.find())
				return new BigDecimal[] {
						new BigDecimal(match.group(1).replace(',', '.')),
						new BigDecimal(match.group(2).replace(',', '.')) };
		}
		return null;
	}

	/**
	 * Sets every service-type ink consumption entry to the same negative quantity; entries with
	 * null quantity count as consumption, positive ones are skipped. Repeated ink products
	 * collapse in the set, inks are never added when none are present, and a zero or negative
	 * quantity leaves all inks unchanged.
	 */
	private static void adjustPreviewInks(Properties ctx, MProduction production, List<MProductionLine> lines,
			MProductionLine finished, BigDecimal quantity) {
		if (quantity.signum() <= 0)
			return;
		Set<Integer> inkProducts = new java.util.HashSet<>();
		for (MProductionLine line : lines) {
			if (line == null || line.isEndProduct() || line.getM_Product_ID() <= 0
					|| line.getMovementQty() != null && line.getMovementQty().signum() > 0)
				continue;
			MProduct product = org.compiere.model.MProduct.get(ctx, line.getM_Product_ID());
			if (product != null && product.getM_Product_Category_ID() == CAT_TINTAS && "S".equals(product.getProductType()))
				inkProducts.add(product.getM_Product_ID());
		}
		for (Integer id : inkProducts)
			upsertPreviewConsumption(ctx, production.get_TrxName(), production, lines, finished, id, quantity.negate());
	}

	/**
	 * Uses the first box-category consumption entry in list order, or the fallback product when
	 * none exists, then upserts it; a zero box count changes nothing.
	 */
	private static void adjustPreviewBoxes(Properties ctx, MProduction production, List<MProductionLine> lines,
			MProductionLine finished, BigDecimal quantity, int fallbackProductId) {
		if (quantity.signum() <= 0)
			return;
		int boxProductId = 0;
		for (MProductionLine line : lines) {
			if (line == null || line.isEndProduct() || line.getM_Product_ID() <= 0
					|| line.getMovementQty() != null && line.getMovementQty().signum() > 0)
				continue;
			MProduct product = org.compiere.model.MProduct.get(ctx, line.getM_Product_ID());
			if (product != null && product.getM_Product_Category_ID() == CAT_CAJAS) {
				boxProductId = product.getM_Product_ID();
				break;
			}
		}
		if (boxProductId <= 0)
			boxProductId = fallbackProductId;
		upsertPreviewConsumption(ctx, production.get_TrxName(), production, lines, finished,
				boxProductId, quantity.negate());
	}

	/**
	 * The print material is the active product whose Value is the finished product's Value plus
	 * "-OC" in the same client; area = width/1000 × length × output at 4 places, and inks are
	 * twice that product over 1000.
	 */
	private static void applyTapeMaterialPreview(Properties ctx, MProduction production, List<MProductionLine> lines, MProductionLine finished, BigDecimal outputQty) {
		String trxName = production.get_TrxName();
		int asiId = finished.getM_AttributeSetInstance_ID();
		if (asiId <= 0)
			throw new AdempiereException("La cinta no tiene ASI para estimar material, tinta y cajas.");
		BigDecimal width = DB.getSQLValueBD(trxName,
				"SELECT MAX(NULLIF(REPLACE(Value,',','.'),'')::numeric) FROM M_AttributeInstance "
				+ "WHERE M_AttributeSetInstance_ID=? AND M_Attribute_ID=1000036", asiId);
		BigDecimal length = DB.getSQLValueBD(trxName,
				"SELECT MAX(NULLIF(REPLACE(Value,',','.'),'')::numeric) FROM M_AttributeInstance "
				+ "WHERE M_AttributeSetInstance_ID=? AND M_Attribute_ID=1000037", asiId);
		if (width == null || length == null || width.signum() <= 0 || length.signum() <= 0)
			throw new AdempiereException("Faltan ancho o largo positivos para estimar los materiales de la cinta.");
		BigDecimal area = width.movePointLeft(3).multiply(length).multiply(outputQty).setScale(4, RoundingMode.HALF_UP);
		int printProductId = DB.getSQLValue(trxName,
				"SELECT p2.M_Product_ID FROM M_Product p1 JOIN M_Product p2 ON p2.Value=p1.Value||'-OC' "
				+ "AND p2.AD_Client_ID=p1.AD_Client_ID WHERE p1.M_Product_ID=? AND p2.IsActive='Y' "
				+ "ORDER BY p2.M_Product_ID LIMIT 1", finished.getM_Product_ID());
		if (printProductId <= 0)
			throw new AdempiereException("No se encontró material de impresión -OC para la cinta.");
		upsertPreviewConsumption(ctx, trxName, production, lines, finished, printProductId, area.negate());
		BigDecimal inkQty = width.movePointLeft(3).multiply(length).multiply(outputQty)
				.multiply(BigDecimal.valueOf(2)).movePointLeft(3).setScale(3, RoundingMode.HALF_UP);
		adjustPreviewInks(ctx, production, lines, finished, inkQty);
		int productId = finished.getM_Product_ID();
		// A listed set of products at width 48 and length 90 gets the per-unit box rule below.
		boolean special48x90 = (productId == 1053529 || productId == 1053530 || productId == 1053532
				|| productId == 1053533 || productId == 1053534 || productId == 1053535 || productId == 1053525
				|| productId == 1053526) && width.compareTo(BigDecimal.valueOf(48)) == 0
				&& length.compareTo(BigDecimal.valueOf(90)) == 0;
		BigDecimal boxes;
		// Box rules in order: the per-unit cases give output/48 rounded up; two products at 48×100
		// divide area by 230 rounded half up, so a result of 0 adds no box entry; one product
		// otherwise uses (area+93)/135 up; all others use area/140 up. Example: width 48, length
		// 100, 36 units give area 172.8 and, by the default rule, 2 boxes.
		if (special48x90 || productId == 1053527 && width.compareTo(BigDecimal.valueOf(48)) == 0
				&& (length.compareTo(BigDecimal.valueOf(40)) == 0 || length.compareTo(BigDecimal.valueOf(50)) == 0))
			boxes = outputQty.divide(BigDecimal.valueOf(48), 0, RoundingMode.CEILING);
		else if ((productId == 1053529 || productId == 1053530) && width.compareTo(BigDecimal.valueOf(48)) == 0
				&& length.compareTo(BigDecimal.valueOf(100)) == 0)
			boxes = area.divide(BigDecimal.valueOf(230), 0, RoundingMode.HALF_UP);
		else if (productId == 1053527)
			boxes = area.add(BigDecimal.valueOf(93)).divide(BigDecimal.valueOf(135), 0, RoundingMode.CEILING);
		else
			boxes = area.divide(BigDecimal.valueOf(140), 0, RoundingMode.CEILING);
		adjustPreviewBoxes(ctx, production, lines, finished, boxes, BOX_PRODUCT_ID_NORMAL);
	}

	/**
	 * In-memory counterpart of findFinishedProductLine; the fallback takes the first positive
	 * entry in list order rather than the largest.
	 */
	private static MProductionLine findFinishedPreviewLine(List<MProductionLine> lines) {
		for (MProductionLine line : lines)
			if (line != null && line.isActive() && line.isEndProduct())
				return line;
		for (MProductionLine line : lines)
			if (line != null && line.isActive() && line.getMovementQty() != null && line.getMovementQty().signum() > 0)
				return line;
		return null;
	}

	/**
	 * Ceiling division: 2500 labels at 1000 per roll give 2 with remainder 500, so 3. Zero when
	 * the ASI or the attribute is missing.
	 */
	private static BigDecimal calcLabelConesFromPreview(String trxName, MProductionLine finished, BigDecimal quantity) {
		int asiId = finished.getM_AttributeSetInstance_ID();
		if (asiId <= 0)
			return Env.ZERO;
		BigDecimal labelsPerRoll = DB.getSQLValueBD(trxName,
				"SELECT COALESCE(MAX(NULLIF(REPLACE(Value,',','.'),'')::numeric),0) FROM M_AttributeInstance "
				+ "WHERE M_AttributeSetInstance_ID=? AND M_Attribute_ID=?", asiId, ATTR_LABELS_PER_ROLL);
		if (labelsPerRoll == null || labelsPerRoll.signum() <= 0)
			return Env.ZERO;
		BigDecimal[] parts = quantity.divideAndRemainder(labelsPerRoll);
		return parts[1].signum() == 0 ? parts[0] : parts[0].add(Env.ONE);
	}

	/**
	 * Same chain as getConeProductIdFromFinishedLineASI but starting from an ASI ID: cone
	 * attribute value, its Description, then the active product with that Value, highest ID first.
	 */
	private static int getConeProductIdFromAsi(String trxName, int asiId) {
		if (asiId <= 0)
			return 0;
		int attributeValueId = DB.getSQLValue(trxName,
				"SELECT COALESCE(M_AttributeValue_ID,0) FROM M_AttributeInstance "
				+ "WHERE M_AttributeSetInstance_ID=? AND M_Attribute_ID=?", asiId, ATTR_CONE_TYPE);
		if (attributeValueId <= 0)
			return 0;
		String value = DB.getSQLValueString(trxName,
				"SELECT COALESCE(Description,'') FROM M_AttributeValue WHERE M_AttributeValue_ID=?",
				attributeValueId);
		return value == null || value.trim().isEmpty() ? 0 : DB.getSQLValue(trxName,
				"SELECT M_Product_ID FROM M_Product WHERE IsActive='Y' AND Value=? ORDER BY M_Product_ID DESC LIMIT 1",
				value.trim());
	}

	/**
	 * Unlike adjustPreviewInks, entries with null quantity are skipped; only zero or negative
	 * quantities count as consumption.
	 */
	private static int findPreviewConeProduct(Properties ctx, List<MProductionLine> lines) {
		for (MProductionLine line : lines) {
			if (line == null || line.isEndProduct() || line.getM_Product_ID() <= 0
					|| line.getMovementQty() == null || line.getMovementQty().signum() > 0)
				continue;
			MProduct product = org.compiere.model.MProduct.get(ctx, line.getM_Product_ID());
			if (product != null && (product.getValue() != null && product.getValue().toUpperCase().contains("CONF")
					|| product.getName() != null && product.getName().toUpperCase().contains("CONF")))
				return product.getM_Product_ID();
		}
		return 0;
	}

	/**
	 * Removes entries whose product Value, uppercased, is CON plus three digits and not kept;
	 * end-product entries, the finished entry and entries without product always stay. Values are
	 * not trimmed here, unlike removeOtherEtiquetaConeLines.
	 */
	private static void removePreviewCones(Properties ctx, List<MProductionLine> lines,
			MProductionLine finished, Set<Integer> keepIds) {
		lines.removeIf(line -> {
			if (line == null || line.isEndProduct() || line == finished || line.getM_Product_ID() <= 0)
				return false;
			MProduct product = org.compiere.model.MProduct.get(ctx, line.getM_Product_ID());
			return product != null && product.getValue() != null
					&& product.getValue().toUpperCase().matches("^CON\\d{3}$")
					&& !keepIds.contains(line.getM_Product_ID());
		});
	}

	/**
	 * Same as removePreviewCones but compares uppercased product Values against the allowed set,
	 * as removeUnexpectedConeLines does for stored lines.
	 */
	private static void removeUnexpectedPreviewCones(Properties ctx, List<MProductionLine> lines,
			MProductionLine finished, Set<String> allowedValues) {
		lines.removeIf(line -> {
			if (line == null || line.isEndProduct() || line == finished || line.getM_Product_ID() <= 0)
				return false;
			MProduct product = org.compiere.model.MProduct.get(ctx, line.getM_Product_ID());
			return product != null && product.getValue() != null
					&& product.getValue().toUpperCase().matches("^CON\\d{3}$")
					&& !allowedValues.contains(product.getValue().toUpperCase());
		});
	}

	/**
	 * Updates the first non-end entry for the product, or appends a new unsaved entry built from
	 * production; either way the quantity is replaced, and the ASI is copied from the finished
	 * entry when the product uses instance attributes. No locator is set here.
	 */
	private static void upsertPreviewConsumption(Properties ctx, String trxName, MProduction production,
			List<MProductionLine> lines, MProductionLine finished, int productId, BigDecimal quantity) {
		MProductionLine target = null;
		for (MProductionLine line : lines) {
			if (line == null || line.isEndProduct() || line.getM_Product_ID() != productId)
				continue;
			target = line;
			break;
		}
		if (target == null) {
			target = new MProductionLine(production);
			target.setM_Product_ID(productId);
			target.setIsEndProduct(false);
			lines.add(target);
		}
		target.setMovementQty(quantity);
		applyAsiIfNeeded(ctx, target, productId, finished.getM_AttributeSetInstance_ID());
	}

	/** Linea de contexto para mensajes */
	private static String msg(MProductionLine pl, MProduct curProd, String tail) {
		// Produces, for example, "ProdLineID=5 [Prod ABC - Name] tail".
		return new StringBuilder().append("ProdLineID=").append(pl.getM_ProductionLine_ID()).append(" [Prod ")
				.append(curProd.getValue()).append(" - ").append(curProd.getName()).append("] ").append(tail)
				.toString();
	}

	/**
	 * Devuelve las líneas activas del documento cuyo producto contiene el token
	 * en la DocumentNote.
	 */
	private static List<MProductionLine> fetchProductionLinesWithToken(Properties ctx, String trxName,
			int M_Production_ID, String token) {

		// The token is wrapped in % for a case-insensitive ILIKE match, so % or _ inside it also
		// act as wildcards. Each matching row is loaded as a separate model object, and any
		// failure is rethrown with its cause.
		final String sql = "SELECT pl.M_ProductionLine_ID "
				+ "FROM M_ProductionLine pl JOIN M_Product p ON (p.M_Product_ID = pl.M_Product_ID) "
				+ "WHERE pl.M_Production_ID=? AND pl.IsActive='Y' " + "AND p.DocumentNote ILIKE ?";

		List<MProductionLine> list = new ArrayList<>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = DB.prepareStatement(sql, trxName);
			pstmt.setInt(1, M_Production_ID);
			pstmt.setString(2, "%" + token + "%");
			rs = pstmt.executeQuery();
			while (rs.next())
				list.add(new MProductionLine(ctx, rs.getInt(1), trxName));
		} catch (Exception e) {
			throw new AdempiereException("Error buscando líneas: " + e.getMessage(), e);
		} finally {
			DB.close(rs, pstmt);
		}
		return list;
	}

	/**
	 * Retorna la línea que CONTIENE el producto terminado de esta producción. Regla
	 * principal: IsEndProduct='Y'. Fallback: la línea con MovementQty> 0 de mayor
	 * cantidad.
	 *
	 * @param ctx      Contexto
	 * @param trxName  Transacción
	 * @param prod     Producción
	 * @return Línea de producto terminado o null si no se encuentra
	 */
	private static MProductionLine findFinishedProductLine(Properties ctx, String trxName, MProduction prod) {
		// 1) Intento por IsEndProduct='Y'
		String sql1 = "SELECT M_ProductionLine_ID " + "FROM M_ProductionLine "
				+ "WHERE M_Production_ID=? AND IsActive='Y' AND IsEndProduct='Y' "
				+ "ORDER BY M_ProductionLine_ID ASC";
		// The first row wins, so among several end-product lines the lowest ID is taken.
		int lineId = DB.getSQLValue(trxName, sql1, prod.getM_Production_ID());
		if (lineId > 0) {
			return new MProductionLine(ctx, lineId, trxName);
		}

		// 2) Fallback: MovementQty> 0 más grande
		String sql2 = "SELECT M_ProductionLine_ID " + "FROM M_ProductionLine "
				+ "WHERE M_Production_ID=? AND IsActive='Y' AND MovementQty>0 "
				+ "ORDER BY MovementQty DESC, M_ProductionLine_ID ASC " + "LIMIT 1";
		// Ties on quantity go to the lowest ID.
		lineId = DB.getSQLValue(trxName, sql2, prod.getM_Production_ID());
		if (lineId > 0) {
			return new MProductionLine(ctx, lineId, trxName);
		}
		return null;
	}

	/**
	 * Lee el ancho desde el ASI asociado a la línea de orden (C_OrderLine). Se
	 * consulta el Value de M_AttributeInstance directamente.
	 *
	 * @param trxName       Transacción
	 * @param C_OrderLine_ID ID de la línea de orden
	 * @param widthAttrID    M_Attribute_ID del ancho
	 * @return BigDecimal ancho o null si no existe o no es numérico
	 */
	@SuppressWarnings("unused")
	private static BigDecimal getWidthFromOrderLineASI(String trxName, int C_OrderLine_ID, int widthAttrID) {
		// Example: a stored "48,5" parses as 48.5; text that is not a number returns null instead
		// of throwing.
		if (C_OrderLine_ID <= 0)
			return null;

		// ASI en la línea de la orden
		int asiID = DB.getSQLValue(trxName,
				"SELECT COALESCE(M_AttributeSetInstance_ID,0) FROM C_OrderLine WHERE C_OrderLine_ID=?", C_OrderLine_ID);
		if (asiID <= 0)
			return null;

		// Valor texto del atributo en el ASI
		String val = DB.getSQLValueString(trxName,
				"SELECT Value FROM M_AttributeInstance WHERE M_AttributeSetInstance_ID=? AND M_Attribute_ID=?", asiID,
				widthAttrID);
		if (val == null)
			return null;
		try {
			return new BigDecimal(val.trim().replace(",", "."));
		} catch (Exception e) {
			return null;
		}
	}

	/** Candidato encontrado para un token+ancho. */
	private static class ProductCandidate {
		/**
		 * Immutable pair returned by findBestCandidateByWidth.
		 */
		final int productId;
		final BigDecimal shelfWidth;

		ProductCandidate(int productId, BigDecimal shelfWidth) {
			this.productId = productId;
			this.shelfWidth = shelfWidth;
		}
	}

	/**
	 * Busca el mejor candidato por token y ancho dentro de la tolerancia.
	 *
	 * @param ctx Contexto
	 * @param trxName Transacción
	 * @param token Token del documento
	 * @param anchoMM Ancho esperado
	 * @param tol Tolerancia
	 * @return Candidato o null si no hay coincidencias válidas
	 */
	private static ProductCandidate findBestCandidateByWidth(Properties ctx, String trxName, String token,
			BigDecimal anchoMM, BigDecimal tol) {

		// Searches active products whose DocumentNote contains the token and picks the one whose
		// ShelfWidth is closest to anchoMM within tol; a null or zero tol demands an exact match,
		// and ties go to the lowest product ID. Example: anchoMM 50, tol 2 and widths 49 (ID 20),
		// 51 (ID 10) and 53 choose ID 10, since 53 is outside and the others tie at 1.
		if (token == null || token.trim().isEmpty() || anchoMM == null)
			return null;

		List<Object> params = new ArrayList<>();
		String where = "IsActive='Y' AND DocumentNote ILIKE ? AND ShelfWidth IS NOT NULL";
		params.add("%" + token + "%");

		List<MProduct> candidates = new Query(ctx, MProduct.Table_Name, where, trxName).setParameters(params).list();

		if (candidates.isEmpty())
			return null;

		ProductCandidate best = null;
		BigDecimal bestDelta = null;

		for (MProduct p : candidates) {
			BigDecimal sw = (BigDecimal) p.get_Value(COL_SHELF_WIDTH);
			if (sw == null)
				continue;

			BigDecimal delta = sw.subtract(anchoMM).abs();
			boolean within = true;
			if (tol != null && tol.signum() != 0) {
				within = delta.compareTo(tol) <= 0;
			} else {
				within = delta.compareTo(Env.ZERO) == 0;
			}
			if (!within)
				continue;

			if (best == null) {
				best = new ProductCandidate(p.getM_Product_ID(), sw);
				bestDelta = delta;
			} else if (delta.compareTo(bestDelta) < 0
					|| (delta.compareTo(bestDelta) == 0 && p.getM_Product_ID() < best.productId)) {
				best = new ProductCandidate(p.getM_Product_ID(), sw);
				bestDelta = delta;
			}
		}
		return best;
	}

	/**
	 * Inserta o actualiza una línea de consumo con la cantidad TARGET y reglas de
	 * ASI/Locator. Si la línea ya existe y su cantidad difiere, la deja con la
	 * cantidad target.
	 *
	 * @param ctx Contexto
	 * @param trxName Transacción
	 * @param prod Orden de producción
	 * @param finished Línea de producto terminado (para copiar ASI/Locator)
	 * @param productId Producto a insertar/corregir
	 * @param targetQty Cantidad final deseada (NEGATIVA para consumo)
	 * @param dryRun Si true, no escribe
	 * @param descTag Tag de trazabilidad en Description
	 */
	private static void upsertConsumptionLine(Properties ctx, String trxName, MProduction prod,
			MProductionLine finished, int productId, BigDecimal targetQty, boolean dryRun, String descTag) {

		// Matches only the lowest-ID active line for the product, so duplicates stay untouched. A
		// line is written only when its quantity differs; compareTo ignores scale, so -3.00 and -3
		// count as equal and cause no write. Every write sets the ASI, ComponentType,
		// IsAutoGenerated and locator, taking the production's locator or, when that is unset, the
		// finished line's.
		Integer existLineId = DB.getSQLValue(trxName,
				"SELECT M_ProductionLine_ID FROM M_ProductionLine "
						+ "WHERE M_Production_ID=? AND M_Product_ID=? AND IsActive='Y' "
						+ "ORDER BY M_ProductionLine_ID ASC LIMIT 1",
				prod.getM_Production_ID(), productId);

		// validar qty simple con DB para evitar cargar objetos
		if (existLineId != null && existLineId > 0) {
			BigDecimal existQty = DB.getSQLValueBD(trxName,
					"SELECT MovementQty FROM M_ProductionLine WHERE M_ProductionLine_ID=?", existLineId);
			if (existQty == null)
				existQty = Env.ZERO;

			if (existQty.compareTo(targetQty) != 0 && !dryRun) {
				MProductionLine exLine = new MProductionLine(ctx, existLineId, trxName);
				exLine.setMovementQty(targetQty);
				applyAsiIfNeeded(ctx, exLine, productId, finished.getM_AttributeSetInstance_ID());
				exLine.set_ValueOfColumn("ComponentType", "X");
				exLine.set_ValueOfColumn("IsAutoGenerated", Boolean.FALSE);

				int locatorId = prod.getM_Locator_ID();
				if (locatorId <= 0 && finished.getM_Locator_ID() > 0) {
					locatorId = finished.getM_Locator_ID();
				}
				exLine.setM_Locator_ID(locatorId);

				String d = exLine.getDescription();
				// Each change appends the tag after " | ", so a line adjusted twice carries both
				// tags.
				exLine.setDescription((d != null && !d.isEmpty()) ? (d + " | " + descTag) : descTag);
				exLine.saveEx();
			}

		} else {
			if (!dryRun) {
				// New lines get the production's organization, are never end products, and carry
				// only the tag as Description.
				MProductionLine newLine = new MProductionLine(ctx, 0, trxName);
				newLine.setAD_Org_ID(prod.getAD_Org_ID());
				newLine.setM_Production_ID(prod.getM_Production_ID());

				newLine.setM_Product_ID(productId);
				newLine.setIsEndProduct(false);

				// EN PRODUCCIÓN: CONSUMOS NEGATIVOS
				newLine.setMovementQty(targetQty);

				applyAsiIfNeeded(ctx, newLine, productId, finished.getM_AttributeSetInstance_ID());
				newLine.set_ValueOfColumn("ComponentType", "X");
				newLine.set_ValueOfColumn("IsAutoGenerated", Boolean.FALSE);

				int locatorId = prod.getM_Locator_ID();
				if (locatorId <= 0 && finished.getM_Locator_ID() > 0) {
					locatorId = finished.getM_Locator_ID();
				}
				newLine.setM_Locator_ID(locatorId);

				newLine.setDescription(descTag);
				newLine.saveEx();
			}
		}
	}
		
	/**
	 * Reads quantity and ASI straight from the stored line, then rounds quantity over labels per
	 * roll up to whole cones, the same ceiling rule as calcLabelConesFromPreview; zero when either
	 * is missing or non-positive.
	 */
	private static BigDecimal calcLabelConesFromFinishedLine(String trxName, int finishedLineID) {

	BigDecimal qtyLabels = DB.getSQLValueBD(trxName,
			"SELECT ABS(COALESCE(MovementQty,0)) FROM M_ProductionLine WHERE M_ProductionLine_ID=?",
			finishedLineID);

	if (qtyLabels == null || qtyLabels.signum() <= 0)
		return Env.ZERO;

	int asiId = DB.getSQLValue(trxName,
			"SELECT COALESCE(M_AttributeSetInstance_ID,0) FROM M_ProductionLine WHERE M_ProductionLine_ID=?",
			finishedLineID);

	if (asiId <= 0)
		return Env.ZERO;

	BigDecimal labelsPerRoll = DB.getSQLValueBD(trxName,
			"SELECT COALESCE(MAX(NULLIF(REPLACE(Value,',','.'),'')::numeric),0) "
			+ "FROM M_AttributeInstance "
			+ "WHERE M_AttributeSetInstance_ID=? AND M_Attribute_ID=?",
			Integer.valueOf(asiId),
			Integer.valueOf(ATTR_LABELS_PER_ROLL));

	if (labelsPerRoll == null || labelsPerRoll.signum() <= 0)
		return Env.ZERO;

	BigDecimal[] divRem = qtyLabels.divideAndRemainder(labelsPerRoll);

	BigDecimal cones = divRem[0];

	if (divRem[1].signum() != 0)
		cones = cones.add(Env.ONE);

	return cones;
	}

	/**
	 * Ajusta el ASI de la línea según reglas de atributos del producto:
	 * - Si el producto NO usa atributos (AttributeSet=0 o no instancia): 0
	 * - Si el producto usa atributos de instancia: copia desde el producto terminado si se proporciona
	 *   (si no hay ASI disponible, deja 0)
	 */
	private static void applyAsiIfNeeded(Properties ctx, MProductionLine line, int productId, int asiId) {
		MProduct p = MProduct.get(ctx, productId);
		int asId = p.getM_AttributeSet_ID();
		if (asId <= 0) {
			line.setM_AttributeSetInstance_ID(0);
			return;
		}
		MAttributeSet mas = MAttributeSet.get(ctx, asId);
		if (mas == null || !mas.isInstanceAttribute()) {
			line.setM_AttributeSetInstance_ID(0);
			return;
		}
		// Usa atributos de instancia: copia del producto terminado si se proporcionó
		line.setM_AttributeSetInstance_ID(asiId > 0 ? asiId : 0);
	}
	
	/**
	 * First box-category consumption line by Line number, lines without number last, then by ID;
	 * callers treat a non-positive result as none.
	 */
	private static int findBoxProductFromBomLines(
	String trxName,
	int mProductionId,
	int catCajasId
	) {

	return DB.getSQLValue(trxName,
			"SELECT pl.M_Product_ID "
			+ "FROM M_ProductionLine pl "
			+ "JOIN M_Product p ON p.M_Product_ID = pl.M_Product_ID "
			+ "WHERE pl.M_Production_ID=? "
			+ "  AND pl.IsActive='Y' "
			+ "  AND pl.IsEndProduct='N' "
			+ "  AND p.M_Product_Category_ID=? "
			+ "  AND pl.MovementQty <= 0 "
			+ "ORDER BY COALESCE(pl.Line, 999999) ASC, pl.M_ProductionLine_ID ASC "
			+ "LIMIT 1",
			Integer.valueOf(mProductionId),
			Integer.valueOf(catCajasId)
	);
	}
	
	/**
	 * Same ordering as findBoxProductFromBomLines, matching products whose Value or Name contains
	 * CONF, case-insensitive.
	 */
	private static int findExistingConeLineProductId(String trxName, int mProductionId) {

	return DB.getSQLValue(trxName,
			"SELECT pl.M_Product_ID "
			+ "FROM M_ProductionLine pl "
			+ "JOIN M_Product p ON p.M_Product_ID = pl.M_Product_ID "
			+ "WHERE pl.M_Production_ID=? "
			+ "AND pl.IsActive='Y' "
			+ "AND pl.IsEndProduct='N' "
			+ "  AND pl.MovementQty <= 0 "
			+ "  AND (UPPER(p.Value) LIKE '%CONF%' OR UPPER(p.Name) LIKE '%CONF%') "
			+ "ORDER BY COALESCE(pl.Line, 999999) ASC, pl.M_ProductionLine_ID ASC "
			+ "LIMIT 1",
			Integer.valueOf(mProductionId)
	);
	}
	
	/**
	 * Exact, case-sensitive Name match within the attribute; the Description holds the rule text,
	 * and an empty Description becomes "", which callers treat as no rule. Returns null when no
	 * value matches.
	 */
	private static String getConeRuleByWidthName(String trxName, int widthAttrId, String widthName) {

		String sql =
				"SELECT COALESCE(av.Description, '') "
			        	+ "FROM M_AttributeValue av "
			        	+ "WHERE av.M_Attribute_ID=? "
			        	+ "  AND av.Name=? ";

		String rule = DB.getSQLValueString(trxName, sql, widthAttrId, widthName);

		return rule != null ? rule.trim() : null;
	}	

	/**
	 * Returns the Name of the value selected for the attribute in the ASI, trimmed; null when the
	 * ASI has no such instance.
	 */
	private static String getWidthFromASI(String trxName, int asiId, int widthAttrId) {

		String sql =
				"SELECT COALESCE(av.Name, '') "
			        	+ "FROM M_AttributeInstance ai "
			        	+ "JOIN M_AttributeValue av ON av.M_AttributeValue_ID = ai.M_AttributeValue_ID "
			        	+ "WHERE ai.M_AttributeSetInstance_ID=? "
			        	+ "  AND ai.M_Attribute_ID=?";

		String width = DB.getSQLValueString(trxName, sql, asiId, widthAttrId);

		return width != null ? width.trim() : null;
	}
	
	/**
	 * Splits on commas; each token must look like "CON<size>x<factor>" with integer parts,
	 * case-insensitive, spaces allowed, or it throws. Blank tokens are skipped, and repeated sizes
	 * add up while keeping rule order. Example: "CON76x2, con40 x 1, CON76x1" with 10 units gives
	 * {76: 30, 40: 10}.
	 */
	private static Map<Integer, BigDecimal> parseConeRule(String ruleDesc, BigDecimal qtyProduced) {

	Map<Integer, BigDecimal> result = new LinkedHashMap<>();

	if (ruleDesc == null || ruleDesc.trim().isEmpty())
		return result;

	String[] tokens = ruleDesc.split(",");

	Pattern p = Pattern.compile("(?i)^\\s*con\\s*(\\d+)\\s*x\\s*(\\d+)\\s*$");

	for (String token : tokens) {

		if (token == null || token.trim().isEmpty())
			continue;

		Matcher m = p.matcher(token.trim());

		if (!m.matches())
			throw new AdempiereException("Formato inválido en regla de conos: [" + token + "]");

		int coneSize = Integer.parseInt(m.group(1));
		// Only whole-number factors match the pattern, so "x1.5" throws.
		BigDecimal multiplier = new BigDecimal(m.group(2));

		BigDecimal qty = qtyProduced.multiply(multiplier);

		result.merge(coneSize, qty, BigDecimal::add);
	}

	return result;
}

	private static int getConeProductIdBySize(String trxName, int coneSize) {

		// Size 7 gives CON007; four-digit sizes give longer Values that the CON-plus-three-digits
		// checks in the removal methods do not match.
		String productValue = String.format("CON%03d", coneSize);

		String sql =
				"SELECT M_Product_ID FROM M_Product "
			        	+ "WHERE IsActive='Y' "
			        	+ "  AND Value=? "
			        	+ "ORDER BY M_Product_ID DESC ";

		// With no LIMIT the first row is taken, which is the highest ID.
		return DB.getSQLValue(trxName, sql, productValue);
	}
	
	/**
	 * Deletes each stored CONxxx line, other than the finished line, whose Value is not among the
	 * rule's cone sizes, whatever its quantity; in dry run it only logs. Values are trimmed and
	 * uppercased before the check.
	 */
	private static void removeUnexpectedConeLines(
	Properties ctx,
	String trxName,
	MProduction prod,
	MProductionLine finished,
	Map<Integer, BigDecimal> coneMap,
	boolean dryRun,
	StringBuilder logSb
	) {

	java.util.Set<String> allowedConeValues = new java.util.HashSet<>();

	for (Integer coneSize : coneMap.keySet()) {
		allowedConeValues.add(String.format("CON%03d", coneSize));
	}

	MProductionLine[] lines = prod.getLines();

	if (lines == null || lines.length == 0)
		return;

	for (MProductionLine pl : lines) {

		if (pl == null || pl.getM_Product_ID() <= 0)
			continue;

		// nunca tocar la línea de producto terminado
		if (pl.getM_ProductionLine_ID() == finished.getM_ProductionLine_ID())
			continue;

		MProduct product = MProduct.get(ctx, pl.getM_Product_ID());

		if (product == null)
			continue;

		String value = product.getValue();

		if (value == null || value.trim().isEmpty())
			continue;

		value = value.trim().toUpperCase();

		// solo eliminar productos tipo CONXXX
		if (value.matches("^CON\\d{3}$") && !allowedConeValues.contains(value)) {

			if (dryRun) {

				logSb.append("DRY-RUN: se eliminaría línea de cono no permitida ")
				        .append(value)
				        .append(" en M_ProductionLine_ID=")
				        .append(pl.getM_ProductionLine_ID())
				        .append("\n");

			} else {

				// Forced delete; the line is gone before the tape branch's upsert loop runs.
				pl.deleteEx(true);

				logSb.append("Se eliminó línea de cono no permitida ")
				        .append(value)
				        .append(" en M_ProductionLine_ID=")
				        .append(pl.getM_ProductionLine_ID())
				        .append("\n");
			}
		}
	}
	}

	/**
	 * Returns 0 at the first missing link: line ID, ASI, cone attribute value, Description,
	 * product.
	 */
	private static int getConeProductIdFromFinishedLineASI(String trxName, int finishedLineID) {

		if (finishedLineID <= 0)
			return 0;

		int asiId = DB.getSQLValue(trxName,
				"SELECT COALESCE(M_AttributeSetInstance_ID,0) FROM M_ProductionLine WHERE M_ProductionLine_ID=?",
				finishedLineID);

		if (asiId <= 0)
			return 0;

		int attributeValueId = DB.getSQLValue(trxName,
				"SELECT COALESCE(M_AttributeValue_ID,0) FROM M_AttributeInstance "
			        	+ "WHERE M_AttributeSetInstance_ID=? "
			        	+ "  AND M_Attribute_ID=?",
				asiId,
				ATTR_CONE_TYPE);

		if (attributeValueId <= 0)
			return 0;

		String coneProductValue = DB.getSQLValueString(trxName,
				"SELECT COALESCE(Description,'') FROM M_AttributeValue WHERE M_AttributeValue_ID=?",
				attributeValueId);

		if (coneProductValue == null || coneProductValue.trim().isEmpty())
			return 0;

		coneProductValue = coneProductValue.trim();

		int coneProductId = DB.getSQLValue(trxName,
				"SELECT M_Product_ID FROM M_Product "
			        	+ "WHERE IsActive='Y' "
			        	+ "  AND Value=? "
			        	+ "ORDER BY M_Product_ID DESC "
			        	+ "LIMIT 1",
				coneProductValue);

		return coneProductId;
	}
	
	/**
	 * Deletes every stored CONxxx line, except the finished line, whose Value differs from the
	 * kept cone's Value; if the kept product's Value is not itself CONxxx, every CONxxx line goes.
	 * Example: keeping CON076 deletes a CON040 line and leaves CON076.
	 */
	private static void removeOtherEtiquetaConeLines(
	Properties ctx,
	String trxName,
	MProduction prod,
	MProductionLine finished,
	int keepConeProductId,
	boolean dryRun,
	StringBuilder logSb
	) {

	String keepValue = DB.getSQLValueString(trxName,
			"SELECT COALESCE(Value,'') FROM M_Product WHERE M_Product_ID=?",
			keepConeProductId);

	if (keepValue == null)
		keepValue = "";

	keepValue = keepValue.trim().toUpperCase();

	MProductionLine[] lines = prod.getLines();

	if (lines == null || lines.length == 0)
		return;

	for (MProductionLine pl : lines) {

		if (pl == null || pl.getM_Product_ID() <= 0)
			continue;

		// nunca tocar la línea de producto terminado
		if (pl.getM_ProductionLine_ID() == finished.getM_ProductionLine_ID())
			continue;

		MProduct product = MProduct.get(ctx, pl.getM_Product_ID());

		if (product == null)
			continue;

		String value = product.getValue();

		if (value == null)
			continue;

		value = value.trim().toUpperCase();

		// si es cono y NO es el que debe quedar → eliminar
		if (value.matches("^CON\\d{3}$") && !value.equals(keepValue)) {

			if (dryRun) {

				logSb.append("DRY-RUN: se eliminaría cono de etiqueta no válido ")
				        .append(value)
				        .append(" en M_ProductionLine_ID=")
				        .append(pl.getM_ProductionLine_ID())
				        .append("\n");

			} else {

				pl.deleteEx(true);

				logSb.append("Se eliminó cono de etiqueta no válido ")
				        .append(value)
				        .append(" en M_ProductionLine_ID=")
				        .append(pl.getM_ProductionLine_ID())
				        .append("\n");
			}
		}
	}
	}

	/**
	 * Distinct service-type ink products on consumption lines, ascending by ID; a null MovementQty
	 * counts as consumption through COALESCE. Errors are rethrown with their cause.
	 */
	private static List<Integer> findInkProductsFromBomLines(String trxName, int mProductionId, int catTintaId) {

	List<Integer> result = new ArrayList<>();

	/*
	 * Solo productos:
	 * - tipo servicio
	 * - categoría tinta
	 * - consumo (qty <= 0)
	 * - no producto terminado
	 */
	String sql = "SELECT DISTINCT pl.M_Product_ID "
			+ "FROM M_ProductionLine pl "
			+ "JOIN M_Product p ON p.M_Product_ID = pl.M_Product_ID "
			+ "WHERE pl.M_Production_ID=? "
			+ "  AND pl.IsActive='Y' "
			+ "  AND pl.IsEndProduct='N' "
			+ "  AND p.M_Product_Category_ID=? "
			+ "  AND p.ProductType='S' "
			+ "  AND COALESCE(pl.MovementQty,0) <= 0 "
			+ "ORDER BY pl.M_Product_ID";

	PreparedStatement pstmt = null;
	ResultSet rs = null;

	try {

		pstmt = DB.prepareStatement(sql, trxName);

		pstmt.setInt(1, mProductionId);
		pstmt.setInt(2, catTintaId);

		rs = pstmt.executeQuery();

		while (rs.next()) {

			result.add(Integer.valueOf(rs.getInt(1)));
		}

	} catch (Exception e) {

		throw new AdempiereException("Error buscando productos tinta tipo servicio en BOM/LDM: " + e.getMessage(), e);

	} finally {

		DB.close(rs, pstmt);
	}

	return result;
	}
}
