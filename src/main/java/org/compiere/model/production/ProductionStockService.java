/*
 * Guards and allocates stock of production-controlled lots for productions, inventory movements
 * and shipments. The validation entry points pick the lines that touch a controlled lot and lock
 * each product and ASI in a sorted order. They check every line through requireAvailable and
 * reason(), sum the quantities per product, ASI and locator with demand(), and finish with
 * requireStock against M_Storage. needs() and pickingNeeds() build Need rows from production lines
 * and the frozen flow configuration, net out what prepared() reports, and allocate() splits a Need
 * into StockAllocation rows while updating the caller's alreadyAllocated map. allocateMovement()
 * writes the AJ_ProductionMoveAllocation rows that prepared(), allocate() and validateMovement()
 * read back.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.adempiere.core.domains.models.X_M_InOutLine;
import org.adempiere.core.domains.models.X_M_MovementLine;
import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MColumn;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInOutLineMA;
import org.compiere.model.MLocator;
import org.compiere.model.MMovement;
import org.compiere.model.MMovementLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.MRole;
import org.compiere.model.MStorage;
import org.compiere.model.MTable;
import org.compiere.model.MWarehouse;
import org.compiere.model.MaterialManagementPolicy;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.KeyNamePair;
import org.json.JSONArray;
import org.json.JSONObject;

/** Acceso serializado, validación y asignación de stock liberado. */
public final class ProductionStockService {
    /**
     * Selects which lot states reason() accepts. A lot with status RL and kind M passes for
     * PRODUCTION and MATERIAL_TRANSFER but is refused for SHIPMENT. The checks on approved lots
     * run the same way for all three values.
     */
    public enum Purpose { PRODUCTION, MATERIAL_TRANSFER, SHIPMENT }

    /** Necesidad estructural pendiente de una ejecución. */
    public static final class Need {
        /**
         * productionId is the execution whose line produced the need, and sourceLineId is that
         * M_ProductionLine. requirementId is set to 0 by both builders in this class and is passed
         * on to prepared(). An asiId of 0 leaves allocate() free to take any ASI.
         */
        public int productionId, requirementId, sourceLineId, productId, asiId;
        /**
         * sourceLocatorId is where stock is taken from: the line's locator, or the output locator
         * of a linked sub-production. productionLocatorId is the locator on the production header.
         * flowId is the header's AJ_Flow_ID, or 0 when the production has no flow.
         */
        public int sourceLocatorId, productionLocatorId, flowId;
        /**
         * linkedSubProductionId is set only by resolveLinkedPickingNeed. While it is positive and
         * stockReleased is false, allocate() refuses the need.
         */
        public int lotId, linkedSubProductionId;
        /**
         * Starts true, so a need without a linked sub-production is never stopped by the release
         * check in allocate(). resolveLinkedPickingNeed recomputes it from the child's status and
         * output.
         */
        public boolean stockReleased = true;
        /**
         * Pending quantity. Builders start from the absolute movement quantity or the frozen plan
         * qty. They subtract what prepared() reports and clamp the result at zero, and they drop
         * any need left at zero.
         */
        public BigDecimal quantity;
        /**
         * T for finished-product transfers, M for material picking. allocate() maps T to
         * Purpose.SHIPMENT and every other kind to MATERIAL_TRANSFER, and prepared() filters
         * allocations on this value as MovementKind.
         */
        public String kind;
    }

    /** Asignación concreta de stock liberado. */
    public static final class StockAllocation {
        /**
         * locatorId and asiId identify the storage group the quantity is taken from. An asiId of 0
         * stands for storage rows whose ASI is null or 0.
         */
        public int locatorId, asiId;
        /**
         * available is the free quantity the candidate had before this allocation took its share.
         * quantity is the amount taken, which is never more than available and never more than
         * what the need still lacked.
         */
        public BigDecimal available, quantity;
    }

    // Candidato interno preservado durante una búsqueda acotada.
    private static final class LocatorCandidate {
        /**
         * One grouped M_Storage row that passed the access and lot checks. Its available value is
         * already reduced by open movement allocations and by the caller's alreadyAllocated map.
         */
        int locatorId, asiId;
        BigDecimal available;
    }

    // Control local de existencias liberadas por producto, lote y ubicación.
    private static final class Demand {
        /**
         * demand() keys each entry by product, ASI and locator. linkedChild makes requireStock
         * check the entry even when no AJ_ProductionLot row exists for the product and ASI.
         */
        int product, asi, locator;
        boolean linkedChild;
        BigDecimal quantity = BigDecimal.ZERO;
    }
    private ProductionStockService() {}

    /**
     * Lists the ASIs that have stock on hand at the line's locator for the line's product, once
     * requireAttributeLine has checked access. Passing 0 as selected returns every option instead
     * of testing a single one.
     */
    public static List<KeyNamePair> productionAttributeOptions(Properties ctx, int lineId, String trx) {
        return attributeOptions(ctx, requireAttributeLine(ctx, lineId, trx), 0, trx);
    }

    private static List<KeyNamePair> attributeOptions(Properties ctx, MProductionLine line, int selected, String trx) {
        // The role filter is applied twice: to the inner M_AttributeSetInstance subquery and to
        // the outer view query. Each returned row is still checked with isRecordAccess below.
        MRole role = MRole.getDefault(ctx, false);
        String base = "SELECT aj_v_asi_storage_lookup.M_AttributeSetInstance_ID,aj_v_asi_storage_lookup.display_text "
                + "FROM adempiere.aj_v_asi_storage_lookup "
                + "WHERE aj_v_asi_storage_lookup.AD_Client_ID=? AND aj_v_asi_storage_lookup.M_Product_ID=? "
                + "AND aj_v_asi_storage_lookup.M_Locator_ID=? AND aj_v_asi_storage_lookup.QtyOnHand>0 "
                + "AND aj_v_asi_storage_lookup.M_AttributeSetInstance_ID IN ("
                + role.addAccessSQL("SELECT M_AttributeSetInstance.M_AttributeSetInstance_ID FROM adempiere.M_AttributeSetInstance "
                                        + "WHERE M_AttributeSetInstance.AD_Client_ID=?",
                                "M_AttributeSetInstance", true, false)
                + ")";
        // A positive selected value narrows the query to that one ASI. selectProductionAttribute
        // uses this to test a choice by checking whether the result is empty.
        String sql = role.addAccessSQL(base + (selected > 0 ? " AND aj_v_asi_storage_lookup.M_AttributeSetInstance_ID=?" : ""),
                        "aj_v_asi_storage_lookup", true, false)
                        + " ORDER BY aj_v_asi_storage_lookup.display_text,aj_v_asi_storage_lookup.M_AttributeSetInstance_ID";
        List<KeyNamePair> values = new ArrayList<>();
        try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
            // Bind order follows the placeholders: client, product and locator, then the client
            // again for the subquery, then the optional selected ASI.
            int index = 1;
            ps.setInt(index++, Env.getAD_Client_ID(ctx));
            ps.setInt(index++, line.getM_Product_ID());
            ps.setInt(index++, line.getM_Locator_ID());
            ps.setInt(index++, Env.getAD_Client_ID(ctx));
            if (selected > 0) ps.setInt(index++, selected);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int candidate = rs.getInt(1);
                    // Rows whose ASI record the role cannot read are left out of the options.
                    if (role.isRecordAccess(MAttributeSetInstance.Table_ID, candidate, true))
                        values.add(new KeyNamePair(candidate, rs.getString(2)));
                }
            }
            return values;
        } catch (SQLException e) {
            throw new AdempiereException("No fue posible cargar los conjuntos de atributos.", e);
        }
    }

    /**
     * Stores the chosen consuming ASI on a production line after checking again that the line, its
     * production and the lot still allow it. The checks run against rows locked in the caller's
     * transaction.
     */
    public static void selectProductionAttribute(Properties ctx, int lineId, int asiId, String trx) {
        ProductionData.requireTransaction(trx);
        MProductionLine original = new MProductionLine(ctx, lineId, trx);
        ProductionAccess.requireRecord(ctx, original, true);
        ProductionAccess.requireProduction(ctx, original.getM_Production_ID(), true, trx);
        // The named production lock and the FOR UPDATE row locks are taken before the line is read
        // again. This way the status and line checks below run on rows this transaction holds.
        ProductionData.lock("production:" + original.getM_Production_ID(), trx);
        // Each FOR UPDATE query must return the exact id it was asked for. A deleted row, or one
        // belonging to another client, yields a different value and the method stops.
        if (DB.getSQLValueEx(trx,
                "SELECT M_Production_ID FROM adempiere.M_Production WHERE M_Production_ID=? AND AD_Client_ID=? FOR UPDATE",
                original.getM_Production_ID(), Env.getAD_Client_ID(ctx)) != original.getM_Production_ID()
                || DB.getSQLValueEx(trx,
                "SELECT M_ProductionLine_ID FROM adempiere.M_ProductionLine WHERE M_ProductionLine_ID=? AND AD_Client_ID=? FOR UPDATE",
                lineId, Env.getAD_Client_ID(ctx)) != lineId)
            throw new AdempiereException("La línea de producción ya no está disponible.");
        // The line is read again after locking. Comparing its production with the one read before
        // the lock catches a line that moved to another production in between.
        MProductionLine line = requireAttributeLine(ctx, lineId, trx);
        if (line.getM_Production_ID() != original.getM_Production_ID())
            throw new AdempiereException("La línea cambió. Vuelva a abrir la producción.");
        MProduction production = ProductionAccess.requireProduction(ctx, line.getM_Production_ID(), true, trx);
        // Only an unprocessed production in DR or IP may change. Any other state is refused.
        if (production.isProcessed() || !("DR".equals(production.getDocStatus())
                || "IP".equals(production.getDocStatus())))
            throw new AdempiereException("La producción ya no admite cambios de atributos.");
        // Reruns the option query for just the chosen ASI. A non-positive id is rejected, and so
        // is an ASI with no on-hand stock at the line's locator or one the role cannot see.
        if (asiId <= 0 || attributeOptions(ctx, line, asiId, trx).isEmpty())
            throw new AdempiereException("El conjunto de atributos ya no tiene stock disponible en la ubicación de la línea.");
        // Also applies reason() with PRODUCTION, so a lot held back by its status is rejected even
        // when stock exists.
        requireAvailable(ctx, line.getM_Product_ID(), asiId,
                line.getM_Locator_ID(), Purpose.PRODUCTION, trx);
        // Both the standard column and AJ_AttributeSetInstance_ID receive the same id.
        // requireAttributeLine has already checked write access to both.
        line.setM_AttributeSetInstance_ID(asiId);
        line.set_ValueOfColumn("AJ_AttributeSetInstance_ID", asiId);
        line.saveEx();
    }

    /**
     * Loads the line and refuses it unless the role can write the line, read its production and
     * recipe, and pass the product check. The role also needs write access to both ASI columns and
     * read access to the ASI table, its Description column and the lookup view.
     */
    private static MProductionLine requireAttributeLine(Properties ctx, int lineId, String trx) {
        MProductionLine line = new MProductionLine(ctx, lineId, trx);
        ProductionAccess.requireRecord(ctx, line, true);
        ProductionAccess.requireProduction(ctx, line.getM_Production_ID(), false, trx);
        ProductionAccess.requireReadRecipe(ctx, line.getM_Production_ID(), trx);
        ProductAttributeIdentityService.requireProduct(ctx, line.getM_Product_ID(), trx);
        MRole role = MRole.getDefault(ctx, false);
        // A column missing from the dictionary yields an id of 0 or less and is treated like a
        // denied column. The false flag asks for read-write column access.
        for (String column : new String[] {"M_AttributeSetInstance_ID", "AJ_AttributeSetInstance_ID"}) {
            int id = MColumn.getColumn_ID("M_ProductionLine", column);
            if (id <= 0 || !role.isColumnAccess(MProductionLine.Table_ID, id, false))
                throw new AdempiereException("El rol no permite asignar conjuntos de atributos a esta línea.");
        }
        // End-product lines are refused here, so only non-end lines reach the selector.
        if (line.isEndProduct() || !role.isTableAccess(MAttributeSetInstance.Table_ID, true)
                || !role.isColumnAccess(MAttributeSetInstance.Table_ID,
                        MColumn.getColumn_ID("M_AttributeSetInstance", "Description"), true)
                || !role.isTableAccess(MTable.getTable_ID("aj_v_asi_storage_lookup"), true))
            throw new AdempiereException("No tiene acceso al selector de conjuntos de atributos de consumo.");
        return line;
    }

    /**
     * Takes two named locks in a fixed order: first the client-wide product key, then the key for
     * that product and ASI. ASI 0 gets its own key ending in :0. tryLockShipmentLot builds the
     * same two strings.
     */
    public static void lockLot(Properties ctx, int product, int asi, String trx) {
        ProductionData.lock("production-stock:" + Env.getAD_Client_ID(ctx) + ":" + product, trx);
        ProductionData.lock("production-stock:" + Env.getAD_Client_ID(ctx) + ":" + product + ":" + asi, trx);
    }

    /**
     * Returns an empty string when the product and ASI may leave stock for the given purpose;
     * otherwise it returns the message to show. Every caller treats any non-empty text as a block.
     */
    public static String reason(Properties ctx, int product, int asi, Purpose purpose, String trx) {
        // Nothing is checked when the production tables are absent or no product is given.
        if (!ProductionData.installed() || product <= 0) return "";
        ProductAttributeIdentityService.requireProduct(ctx, product, trx);
        // Without an ASI, the move is blocked only if the product has any production lot, because
        // no lot status could be checked. Example: a product with two lots and asi 0 gets the
        // explicit-instance message.
        if (asi <= 0)
            return DB.getSQLValueEx(trx,
                    "SELECT COUNT(*) FROM adempiere.AJ_ProductionLot WHERE AD_Client_ID=? AND M_Product_ID=?",
                    Env.getAD_Client_ID(ctx), product) > 0
                    ? "Seleccione una instancia de lote explícita para respetar su liberación y trazabilidad." : "";
        // Every lot row with this product and exact ASI must pass. The first blocked row returns
        // its message, and having no rows at all means no block.
        for (PO lot : ProductionData.list(ctx, "AJ_ProductionLot",
                "M_Product_ID=? AND M_AttributeSetInstance_ID=?", "AJ_ProductionLot_ID", trx, product, asi)) {
            ProductionAccess.requireRecord(ctx, lot, false);
            String status = ProductionData.text(lot, "Status");
            String kind = ProductionData.text(lot, "LotKind");
            // RL lots of kind M are let through for production and material transfer. The same lot
            // falls through to the RL message below when the purpose is SHIPMENT.
            if ("RL".equals(status) && "M".equals(kind) && purpose != Purpose.SHIPMENT) continue;
            // Approved T lots pass only when the quality figures agree and both the flow and the
            // main production are closed. Example: QtyProduced 100 with QtyApproved 98 returns the
            // inconsistency message, and so does QtyRejected 2 with both other figures at 100.
            if ("AP".equals(status) && "T".equals(kind)) {
                if (ProductionData.number(lot, "QtyApproved").compareTo(ProductionData.number(lot, "QtyProduced")) != 0
                        || ProductionData.number(lot, "QtyRejected").signum() != 0)
                    return "El lote aprobado tiene cantidades de calidad inconsistentes; regularice su inspección antes de despachar.";
                PO flow = ProductionData.get(ctx, "AJ_ProductionFlow", ProductionData.id(lot, "AJ_Flow_ID"), trx);
                ProductionAccess.requireRecord(ctx, flow, false);
                int productionId = ProductionData.id(flow, "M_Production_ID");
                // The flow must be at stage CO, carry a CompletedAt value and point to a
                // production. Otherwise the lot waits for operational closing.
                if (!"CO".equals(ProductionData.text(flow, "Stage"))
                        || flow.get_Value("CompletedAt") == null || productionId <= 0) {
                    return "El lote aprobado requiere cierre operativo de su producción principal.";
                }
                MProduction main = ProductionAccess.requireProduction(ctx, productionId, false, trx);
                // The flow's production must be CO or CL; any other document status keeps the lot
                // blocked.
                if (!"CO".equals(main.getDocStatus()) && !"CL".equals(main.getDocStatus())) {
                    return "La producción principal todavía no está completada.";
                }
                continue;
            }
            // A status of RL only gets this far when the kind is not M or the purpose is SHIPMENT.
            if ("RL".equals(status)) return "La mezcla liberada sólo puede consumirse en producción.";
            if ("PC".equals(status)) return "Lote retenido en control previo.";
            if ("MC".equals(status)) return "Lote retenido en maceración.";
            if ("QC".equals(status)) return "Lote retenido en control de calidad.";
            if ("RJ".equals(status)) return "Lote rechazado: no puede consumirse ni despacharse.";
            if ("DS".equals(status)) return "Lote descartado: no puede consumirse ni despacharse.";
            // Any status not handled above gets this generic refusal. That includes AP on a lot
            // whose kind is not T.
            return "El estado del lote no permite esta salida.";
        }
        return "";
    }
    /**
     * Per-line gate with four steps. It checks the product, then read access to the locator record
     * and write access to its organization. Then it checks the lot status through reason() and,
     * for a positive ASI, the identity check of the selection.
     */
    private static void requireAvailable(Properties ctx, int product, int asi, int locator,
            Purpose purpose, String trx) {
        ProductAttributeIdentityService.requireProduct(ctx, product, trx);
        MLocator place = new MLocator(ctx, locator, trx);
        ProductionAccess.requireRecord(ctx, place, false);
        if (!MRole.getDefault(ctx, false).isOrgAccess(place.getAD_Org_ID(), true))
            throw new AdempiereException("El rol no puede mover stock en esta organización.");
        // The reason text is thrown unchanged, so the user sees the lot-specific message.
        String blocked = reason(ctx, product, asi, purpose, trx);
        if (!blocked.isEmpty()) throw new AdempiereException(blocked);
        if (asi > 0) ProductAttributeIdentityService.requireSelection(ctx, product, asi, trx);
    }

    /**
     * Adds the absolute quantity to the entry for product, ASI and locator, creating the entry on
     * first use. Example: lines of -3 and -4 for product 10, ASI 5 and locator 7 make one entry
     * with quantity 7.
     */
    private static void demand(Map<String, Demand> demands, int product, int asi,
            int locator, BigDecimal qty) {
        // Key order is product:asi:locator. validateProduction rebuilds this same string to set
        // linkedChild, so both places must change together.
        String key = product + ":" + asi + ":" + locator;
        Demand item = demands.get(key);
        if (item == null) {
            item = new Demand();
            item.product = product;
            item.asi = asi;
            item.locator = locator;
            demands.put(key, item);
        }
        item.quantity = item.quantity.add(qty.abs());
    }

    /**
     * Runs after every line has passed its own checks. Several lines drawing on the same lot and
     * locator are compared with storage as one summed total.
     */
    private static void requireStock(Properties ctx, Map<String, Demand> demands, String trx) {
        for (Demand item : demands.values()) {
            // An entry is skipped when its product and ASI have no production lot, unless it is
            // marked as a linked child.
            if (!item.linkedChild && DB.getSQLValueEx(trx,
                    "SELECT COUNT(*) FROM adempiere.AJ_ProductionLot "
                            + "WHERE AD_Client_ID=? AND M_Product_ID=? AND M_AttributeSetInstance_ID=?",
                    Env.getAD_Client_ID(ctx), item.product, item.asi) <= 0) continue;
            // Storage rows are matched with COALESCE, so a null ASI counts as 0 and matches
            // demands recorded with ASI 0.
            BigDecimal onHand = DB.getSQLValueBDEx(trx,
                    "SELECT COALESCE(SUM(QtyOnHand),0) FROM adempiere.M_Storage "
                            + "WHERE AD_Client_ID=? AND M_Product_ID=? AND M_Locator_ID=? "
                            + "AND COALESCE(M_AttributeSetInstance_ID,0)=?",
                    Env.getAD_Client_ID(ctx), item.product, item.locator, item.asi);
            // Example: 5 on hand against a summed requirement of 7 throws with both figures in the
            // message; equal amounts pass.
            if (onHand.compareTo(item.quantity) < 0)
                throw new AdempiereException("El lote liberado no tiene stock suficiente en la ubicación de salida. "
                        + "Disponible: " + onHand + ", requerido: " + item.quantity + ".");
        }
    }

    /**
     * Checks the consuming lines of a production. Each stocked line is locked, validated for
     * PRODUCTION at its own locator and summed, then requireStock compares the totals with
     * storage. Reversals, and systems without the production tables, are not checked.
     */
    public static void validateProduction(MProduction production) {
        if (!ProductionData.installed() || production.isReversal()) return;
        String trx = production.get_TrxName();
        ProductionData.requireTransaction(trx);
        ProductionAccess.requireProduction(production.getCtx(), production.get_ID(), true, trx);
        // Only lines with a negative MovementQty are read. Ordering by product, ASI and line id
        // makes lockLot run in the same order for every production.
        List<MProductionLine> lines = new Query(production.getCtx(), "M_ProductionLine",
                "M_Production_ID=? AND MovementQty<0", trx)
                .setParameters(production.get_ID())
                .setOrderBy("M_Product_ID,M_AttributeSetInstance_ID,M_ProductionLine_ID").list();
        Map<String, Demand> demands = new LinkedHashMap<>();
        for (MProductionLine line : lines) {
            // Products that are not stocked are skipped before any access check or lock.
            if (!new MProduct(production.getCtx(), line.getM_Product_ID(), trx).isStocked()) continue;
            ProductionAccess.requireRecord(production.getCtx(), line, true);
            lockLot(production.getCtx(), line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(), trx);
            requireAvailable(production.getCtx(), line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(),
                    line.getM_Locator_ID(), Purpose.PRODUCTION, trx);
            demand(demands, line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(),
                    line.getM_Locator_ID(), line.getMovementQty());
            // demand() has just created this key, so the lookup cannot miss. The flag makes
            // requireStock check the lot even without an AJ_ProductionLot row.
            if (ProductionData.id(line, "AJ_SubProduction_ID") > 0)
                demands.get(line.getM_Product_ID() + ":" + line.getM_AttributeSetInstance_ID()
                        + ":" + line.getM_Locator_ID()).linkedChild = true;
        }
        requireStock(production.getCtx(), demands, trx);
    }

    /** Valida las líneas controladas por producción de un movimiento de inventario. */
    public static void validateMovement(MMovement movement) {
        // Only movement lines that carry an active production allocation or a production-lot ASI
        // are checked. Other lines, reversals and a missing production schema pass without checks.
        if (!ProductionData.installed() || movement.isReversal()) return;
        Set<Integer> controlledLines = controlledMovementLines(movement);
        if (controlledLines.isEmpty()) return;
        String trx = movement.get_TrxName();
        ProductionData.requireTransaction(trx);
        ProductionAccess.requireRecord(movement.getCtx(), movement, true);
        // Sorting by product, ASI and id keeps the order of the lockLot calls steady across
        // movements.
        List<MMovementLine> lines = new ArrayList<>(Arrays.asList(movement.getLines(false)));
        lines.sort(Comparator.comparingInt(X_M_MovementLine::getM_Product_ID)
                .thenComparingInt(X_M_MovementLine::getM_AttributeSetInstance_ID)
                .thenComparingInt(PO::get_ID));
        Map<String, Demand> demands = new LinkedHashMap<>();
        for (MMovementLine line : lines) {
            // Lines with zero quantity, no product or a non-stocked product are skipped even when
            // they are controlled.
            if (!controlledLines.contains(line.get_ID())
                    || line.getM_Product_ID() <= 0
                    || line.getMovementQty().signum() == 0
                    || !new MProduct(movement.getCtx(), line.getM_Product_ID(), trx).isStocked())
                continue;
            ProductionAccess.requireRecord(movement.getCtx(), line, true);
            lockLot(movement.getCtx(), line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(), trx);
            // A line may have at most one active allocation. With none, the line is controlled
            // only through its lot and is checked under the SHIPMENT purpose.
            List<PO> allocations = ProductionData.list(movement.getCtx(), "AJ_ProductionMoveAllocation",
                    "M_MovementLine_ID=? AND IsActive='Y'", "AJ_ProductionMoveAllocation_ID",
                    trx, line.get_ID());
            Purpose purpose = Purpose.SHIPMENT;
            if (!allocations.isEmpty()) {
                if (allocations.size() != 1)
                    throw new AdempiereException("La línea de movimiento tiene asignaciones ambiguas.");
                PO allocation = allocations.get(0);
                ProductionAccess.requireRecord(movement.getCtx(), allocation, true);
                MProduction production = ProductionAccess.requireProduction(movement.getCtx(),
                        ProductionData.id(allocation, "M_Production_ID"), false, trx);
                int sourceLineId = ProductionData.id(allocation, "SourceLine_ID");
                // When the allocation names a source line, that line must belong to the same
                // production and product. Its ASI, if set, must equal the movement line's ASI.
                if (sourceLineId > 0) {
                    MProductionLine origin = new MProductionLine(movement.getCtx(), sourceLineId, trx);
                    ProductionAccess.requireRecord(movement.getCtx(), origin, false);
                    if (origin.getM_Production_ID() != production.get_ID()
                            || origin.getM_Product_ID() != line.getM_Product_ID()
                            || (origin.getM_AttributeSetInstance_ID() > 0
                                    && origin.getM_AttributeSetInstance_ID()
                                            != line.getM_AttributeSetInstance_ID()))
                        throw new AdempiereException("El producto o lote de la guía no coincide con su línea de producción.");
                    // If the source line is linked to a sub-production, that child must be CO or
                    // CL and have a single matching output with the moved ASI.
                    validateLinkedChildOutput(movement.getCtx(), production, origin, line, trx);
                    // For a production with a flow, an M allocation must point at a component
                    // listed in the flow configuration, and a flow allocation without a source
                    // line is refused.
                    if (ProductionData.id(production, "AJ_Flow_ID") > 0
                            && "M".equals(ProductionData.text(allocation, "MovementKind"))
                            && !isPickingMaterialLine(production, origin, trx)) {
                        throw new AdempiereException("La línea de material no pertenece al picking planificado de esta producción.");
                    }
                } else if (ProductionData.id(production, "AJ_Flow_ID") > 0) {
                    throw new AdempiereException("Falta la línea origen de la asignación de producción.");
                }
                // The line quantity must still equal the Qty that allocateMovement copied. A
                // negative or edited quantity fails; for example, an allocation of 10 with the
                // line now at 8 throws.
                if (line.getMovementQty().signum() < 0
                        || line.getMovementQty().compareTo(ProductionData.number(allocation, "Qty")) != 0)
                    throw new AdempiereException("La cantidad de la guía cambió respecto de su asignación de producción.");
                // M allocations count as material transfers. Any other kind must move the
                // production's own product and keeps the SHIPMENT purpose.
                if ("M".equals(ProductionData.text(allocation, "MovementKind"))) {
                    if (sourceLineId <= 0 && ProductionData.id(production, "AJ_Flow_ID") > 0)
                        throw new AdempiereException("Falta la línea origen del traslado de materiales.");
                    purpose = Purpose.MATERIAL_TRANSFER;
                } else if (production.getM_Product_ID() != line.getM_Product_ID()) {
                    throw new AdempiereException("El producto terminado no coincide con su producción.");
                }
            }
            // Stock leaves M_Locator_ID when the quantity is positive and M_LocatorTo_ID when it
            // is negative. The opposite locator is the destination checked below.
            int source = line.getMovementQty().signum() > 0 ? line.getM_Locator_ID() : line.getM_LocatorTo_ID();
            requireAvailable(movement.getCtx(), line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(),
                    source, purpose, trx);
            demand(demands, line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(),
                    source, line.getMovementQty());
            // The destination locator's organization also needs write access.
            MLocator target = new MLocator(movement.getCtx(), line.getMovementQty().signum() > 0
                    ? line.getM_LocatorTo_ID() : line.getM_Locator_ID(), trx);
            ProductionAccess.requireRecord(movement.getCtx(), target, false);
            if (!MRole.getDefault(movement.getCtx(), false).isOrgAccess(target.getAD_Org_ID(), true))
                throw new AdempiereException("El rol no puede ingresar stock en la organización destino.");
        }
        // Totals per source locator are checked against storage only after every line has passed.
        requireStock(movement.getCtx(), demands, trx);
    }

    /**
     * Returns the ids of movement lines that have an active allocation, or a positive ASI matching
     * a production lot of the same product and client. The set is empty when either custom table
     * is not in the dictionary.
     */
    private static Set<Integer> controlledMovementLines(MMovement movement) {
        Set<Integer> lines = new HashSet<>();
        if (MTable.getTable_ID("AJ_ProductionMoveAllocation") <= 0
                || MTable.getTable_ID("AJ_ProductionLot") <= 0) return lines;
        String sql = "SELECT l.M_MovementLine_ID FROM adempiere.M_MovementLine l "
                + "WHERE l.M_Movement_ID=? AND l.AD_Client_ID=? AND l.M_Product_ID>0 AND l.MovementQty<>0 "
                + "AND (EXISTS (SELECT 1 FROM adempiere.AJ_ProductionMoveAllocation a "
                + "WHERE a.M_MovementLine_ID=l.M_MovementLine_ID AND a.AD_Client_ID=l.AD_Client_ID "
                + "AND a.IsActive='Y') OR (l.M_AttributeSetInstance_ID>0 AND EXISTS "
                + "(SELECT 1 FROM adempiere.AJ_ProductionLot lot "
                + "WHERE lot.AD_Client_ID=l.AD_Client_ID AND lot.M_Product_ID=l.M_Product_ID "
                + "AND lot.M_AttributeSetInstance_ID=l.M_AttributeSetInstance_ID)))";
        // Bound with the movement id and the session client.
        try (PreparedStatement ps = DB.prepareStatement(sql, movement.get_TrxName())) {
            ps.setInt(1, movement.get_ID());
            ps.setInt(2, Env.getAD_Client_ID(movement.getCtx()));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) lines.add(rs.getInt(1));
            }
            return lines;
        } catch (SQLException e) {
            throw new AdempiereException("No fue posible determinar las líneas de producción del traslado.", e);
        }
    }

    /** Calcula necesidades terminadas, el retiro de materiales preparados o el traslado terminado. */
    public static List<Need> needs(Properties ctx, List<Integer> productionIds, boolean finished, String trx) {
        // With finished true, builds needs from end-product lines with a positive quantity; with
        // false, from non-end lines with a negative quantity. Each need is then reduced by
        // prepared(), finished needs also by resolved incident losses, and needs left at zero are
        // dropped.
        List<Need> result = new ArrayList<>();
        // A LinkedHashSet keeps first-seen order and drops executions that were listed twice or
        // reached through the same flow.
        Set<Integer> executions = new LinkedHashSet<>();
        for (int selected : productionIds) {
            MProduction header = ProductionAccess.requireProduction(ctx, selected, false, trx);
            int flowId = ProductionData.id(header, "AJ_Flow_ID");
            // For finished transfers of a flow, the flow must be at stage CO. All CO or CL
            // productions of that flow are then used instead of only the selected one.
            if (finished && flowId > 0) {
                PO flow = ProductionData.get(ctx, "AJ_ProductionFlow", flowId, trx);
                if (flow.getAD_Client_ID() != header.getAD_Client_ID()
                        || !"CO".equals(ProductionData.text(flow, "Stage")))
                    throw new AdempiereException("Cierre la producción principal antes del traslado final.");
                executions.addAll(new Query(ctx, "M_Production",
                        "AD_Client_ID=? AND AJ_Flow_ID=? AND DocStatus IN ('CO','CL')", trx)
                        .setParameters(Env.getAD_Client_ID(ctx), flowId)
                        .setOrderBy("M_Production_ID").getIDsAsList());
            } else
                executions.add(selected);
        }
        for (int id : executions) {
            MProduction production = ProductionAccess.requireProduction(ctx, id, false, trx);
            ProductionAccess.requireReadRecipe(ctx, id, trx);
            int flow = ProductionData.id(production, "AJ_Flow_ID");
            // Productions with a flow and a parent production line are skipped, so their lines
            // never become needs here.
            if (flow > 0 && ProductionData.id(production, "AJ_ParentProductionLine_ID") > 0)
                continue;
            List<MProductionLine> lines = new Query(ctx, "M_ProductionLine",
                    "M_Production_ID=? AND IsEndProduct=? AND MovementQty" + (finished ? ">0" : "<0"), trx)
                    .setParameters(id, finished ? "Y" : "N").setOrderBy("M_ProductionLine_ID").list();
            for (MProductionLine line : lines) {
                ProductionAccess.requireRecord(ctx, line, false);
                if (!new MProduct(ctx, line.getM_Product_ID(), trx).isStocked()) continue;
                int requirement = 0;
                // Flow material needs use only BOM lines that are not linked to a sub-production
                // and whose planning mode is neither A nor M.
                if (!finished && flow > 0) {
                    int bomLine = ProductionData.id(line, "AJ_BOMLine_ID");
                    if (bomLine <= 0 || ProductionData.id(line, "AJ_SubProduction_ID") > 0
                            || java.util.List.of("A", "M").contains(ProductionPlanningService.mode(line))) continue;
                }
                Need need = new Need();
                need.productionId = id;
                need.requirementId = requirement;
                need.sourceLineId = line.get_ID();
                need.productId = line.getM_Product_ID();
                need.asiId = line.getM_AttributeSetInstance_ID();
                need.sourceLocatorId = line.getM_Locator_ID();
                need.productionLocatorId = production.getM_Locator_ID();
                need.flowId = flow;
                need.kind = finished ? "T" : "M";
                need.quantity = line.getMovementQty().abs();
                if (!finished && flow > 0) {
                    PO workflow = ProductionData.get(ctx, "AJ_ProductionFlow", flow, trx);
                    JSONArray frozen = new JSONObject(ProductionData.text(workflow, "Configuration")).getJSONArray("components");
                    boolean matched = false;
                    for (int n = 0; n < frozen.length(); n++)
                        if (frozen.getJSONObject(n).getInt("sourceLine") == line.get_ID()) {
                            need.quantity = new BigDecimal(frozen.getJSONObject(n).get("qty").toString());
                            matched = true;
                            break;
                        }
                    if (!matched) throw new AdempiereException("La necesidad no pertenece a la planificación principal.");
                }
                if (finished) {
                    // Finished needs skip any ASI that has a DS lot. Any other shipment block from
                    // reason() stops the whole call.
                    List<PO> controlled = ProductionData.list(ctx, "AJ_ProductionLot",
                            "M_Product_ID=? AND M_AttributeSetInstance_ID=?", "AJ_ProductionLot_ID",
                            trx, need.productId, need.asiId);
                    if (controlled.stream().anyMatch(lot -> "DS".equals(ProductionData.text(lot, "Status"))))
                        continue;
                    String blocked = reason(ctx, need.productId, need.asiId, Purpose.SHIPMENT, trx);
                    if (!blocked.isEmpty()) throw new AdempiereException(blocked);
                }
                result.add(need);
            }
        }
        // Prepared quantity is subtracted per source line and clamped at zero. Example: a need of
        // 10 with 12 prepared becomes 0 and is removed below.
        for (Need need : result)
            need.quantity = need.quantity.subtract(prepared(ctx, need.productionId, need.requirementId,
                    need.sourceLineId, need.productId, need.asiId, need.kind, trx)).max(BigDecimal.ZERO);
        if (finished) {
            // Resolved incident quantity for each flow, product and ASI is read once, then used up
            // across the needs that share that key. Example: a loss of 5 against needs of 3 and 4
            // leaves 0 and 2.
            Map<String, BigDecimal> losses = new LinkedHashMap<>();
            for (Need need : result) {
                if (need.flowId <= 0) continue;
                String key = need.flowId + ":" + need.productId + ":" + need.asiId;
                if (!losses.containsKey(key))
                    losses.put(key, DB.getSQLValueBDEx(trx, "SELECT COALESCE(SUM(i.Qty),0) "
                            + "FROM adempiere.AJ_ProductionIncident i "
                            + "JOIN adempiere.AJ_ProductionLot l ON l.AJ_ProductionLot_ID=i.AJ_ProductionLot_ID "
                            + "AND l.AD_Client_ID=i.AD_Client_ID "
                            + "WHERE i.AD_Client_ID=? AND i.AJ_Flow_ID=? AND i.IsResolved='Y' "
                            + "AND i.M_Product_ID=? AND l.M_AttributeSetInstance_ID=?",
                            Env.getAD_Client_ID(ctx), need.flowId, need.productId, need.asiId));
                BigDecimal loss = losses.get(key);
                BigDecimal deduct = loss.min(need.quantity);
                need.quantity = need.quantity.subtract(deduct);
                losses.put(key, loss.subtract(deduct));
            }
        }
        // Needs that reach zero are dropped. The sort by product, ASI, source locator and
        // production gives callers a stable order for allocation.
        result.removeIf(need -> need.quantity.signum() <= 0);
        result.sort(Comparator.comparingInt((Need need) -> need.productId)
                .thenComparingInt(need -> need.asiId)
                .thenComparingInt(need -> need.sourceLocatorId)
                .thenComparingInt(need -> need.productionId));
        return result;
    }

    /** Calcula necesidades pendientes de la ubicación de consumo hacia su producción. */
    public static List<Need> pickingNeeds(Properties ctx, List<Integer> productionIds, String trx) {
        // Builds material picking needs from the consuming lines of open productions. Frozen flow
        // quantities replace line quantities when the flow has a components array. Linked
        // sub-productions supply their output ASI and locator, and prepared quantity is
        // subtracted.
        List<Need> result = new ArrayList<>();
        Set<Integer> seen = new LinkedHashSet<>();
        for (Integer selected : productionIds) {
            // Null and non-positive ids are ignored.
            if (selected == null || selected <= 0) continue;
            MProduction header = ProductionAccess.requireProduction(ctx, selected, false, trx);
            int flow = ProductionData.id(header, "AJ_Flow_ID");
            PO activeFlow = flow > 0 ? ProductionData.get(ctx, "AJ_ProductionFlow", flow, trx) : null;
            boolean flowClosed = activeFlow != null && "CO".equals(ProductionData.text(activeFlow, "Stage"));
            // Refused when the header is CL, VO or RE, when a production without a flow is
            // processed or CO, or when its flow is at stage CO.
            if ("CL".equals(header.getDocStatus()) || "VO".equals(header.getDocStatus())
                    || "RE".equals(header.getDocStatus())
                    || (flow <= 0 && (header.isProcessed() || "CO".equals(header.getDocStatus()))) || flowClosed)
                throw new AdempiereException("La producción principal ya no admite picking de materiales.");
            // Skips sub-productions of a flow and ids already seen. Because && binds tighter than
            // ||, seen.add runs only when the first test is false, so a skipped sub-production is
            // not recorded.
            if (flow > 0 && ProductionData.id(header, "AJ_ParentProductionLine_ID") > 0
                    || !seen.add(header.get_ID()))
                continue;
            ProductionAccess.requireReadRecipe(ctx, header.get_ID(), trx);
            List<MProductionLine> lines = new Query(ctx, "M_ProductionLine",
                    "M_Production_ID=? AND IsEndProduct='N' AND MovementQty<0", trx)
                    .setParameters(header.get_ID()).setOrderBy("M_ProductionLine_ID").list();
            MRole role = MRole.getDefault(ctx, false);
            int locatorColumn = MColumn.getColumn_ID("M_ProductionLine", "M_Locator_ID");
            // The role needs read access to M_ProductionLine.M_Locator_ID, which becomes each
            // need's source locator.
            if (locatorColumn <= 0 || !role.isColumnAccess(MProductionLine.Table_ID, locatorColumn, true))
                throw new AdempiereException("El rol no puede consultar la ubicación de consumo de la producción.");
            PO workflow = activeFlow;
            JSONArray frozen = null;
            // optJSONArray yields null when the Configuration has no components array, and
            // productions without a flow also leave frozen null. In both cases line quantities are
            // used unchanged.
            if (workflow != null)
                frozen = new JSONObject(ProductionData.text(workflow, "Configuration"))
                        .optJSONArray("components");
            for (MProductionLine line : lines) {
                ProductionAccess.requireRecord(ctx, line, false);
                if (!new MProduct(ctx, line.getM_Product_ID(), trx).isStocked()) continue;
                int bomLine = ProductionData.id(line, "AJ_BOMLine_ID");
                // In a flow, lines without a BOM line id are not picked.
                if (flow > 0 && bomLine <= 0) continue;
                Need need = new Need();
                need.productionId = header.get_ID();
                need.requirementId = 0;
                need.sourceLineId = line.get_ID();
                need.productId = line.getM_Product_ID();
                need.asiId = line.getM_AttributeSetInstance_ID();
                need.sourceLocatorId = line.getM_Locator_ID();
                need.productionLocatorId = header.getM_Locator_ID();
                need.flowId = flow;
                need.kind = "M";
                need.quantity = line.getMovementQty().abs();
                if (frozen != null) {
                    boolean matched = false;
                    for (int n = 0; n < frozen.length(); n++) {
                        JSONObject item = frozen.getJSONObject(n);
                        // With a default of 0, a component without sourceLine never matches a real
                        // line id.
                        if (item.optInt("sourceLine", 0) == line.get_ID()) {
                            need.quantity = new BigDecimal(item.get("qty").toString());
                            matched = true;
                            break;
                        }
                    }
                    if (!matched)
                        throw new AdempiereException("La necesidad no pertenece a la planificación principal.");
                }
                // Una subproducción vinculada aporta el lote y la ubicación de su salida.
                int child = ProductionData.id(line, "AJ_SubProduction_ID");
                // Must run before prepared(), because it can replace asiId and sourceLocatorId and
                // prepared() filters by that ASI.
                if (child > 0) resolveLinkedPickingNeed(ctx, need, child, trx);
                BigDecimal prepared = prepared(ctx, need.productionId, need.requirementId, need.sourceLineId,
                        need.productId, need.asiId, need.kind, trx);
                BigDecimal pending = need.quantity.subtract(prepared).max(BigDecimal.ZERO);
                need.quantity = pending;
                // Only a positive remainder is returned.
                if (need.quantity.signum() > 0) result.add(need);
            }
        }
        // Same order as needs(), with the source line as the final tie-breaker.
        result.sort(Comparator.comparingInt((Need need) -> need.productId)
                .thenComparingInt(need -> need.asiId)
                .thenComparingInt(need -> need.sourceLocatorId)
                .thenComparingInt(need -> need.productionId)
                .thenComparingInt(need -> need.sourceLineId));
        return result;
    }

    /**
     * Ties a picking need to its linked child production. It checks that the child's parent line
     * is this source line, with the same production, product, client and organization, and then
     * takes the ASI and locator of the child's single matching output.
     */
    private static void resolveLinkedPickingNeed(Properties ctx, Need need, int childId, String trx) {
        MProduction child = ProductionAccess.requireProduction(ctx, childId, false, trx);
        need.linkedSubProductionId = childId;
        // Set to false before the checks; it is only recomputed at the end.
        need.stockReleased = false;
        MProductionLine origin = new MProductionLine(ctx,
                ProductionData.id(child, "AJ_ParentProductionLine_ID"), trx);
        if (origin.get_ID() != need.sourceLineId
                || origin.getM_Production_ID() != need.productionId
                || ProductionData.id(origin, "AJ_SubProduction_ID") != childId
                || origin.getM_Product_ID() != need.productId
                || origin.getAD_Client_ID() != child.getAD_Client_ID()
                || origin.getAD_Org_ID() != child.getAD_Org_ID())
            throw new AdempiereException("La relación de subproducción no corresponde a la línea de picking.");
        List<MProductionLine> outputs = new Query(ctx, "M_ProductionLine",
                "M_Production_ID=? AND IsEndProduct='Y' AND MovementQty>0", trx)
                .setParameters(childId).setOrderBy("M_ProductionLine_ID").list();
        MProductionLine match = null;
        // More than one end-product output of the same product is ambiguous and fails. With none,
        // the child's own locator becomes the source and the need stays unreleased.
        for (MProductionLine output : outputs)
            if (output.getM_Product_ID() == need.productId) {
                if (match != null)
                    throw new AdempiereException("La subproducción líquida tiene salidas ambiguas.");
                match = output;
            }
        if (match != null) {
            ProductionAccess.requireRecord(ctx, match, false);
            need.asiId = match.getM_AttributeSetInstance_ID();
            need.sourceLocatorId = match.getM_Locator_ID();
        } else {
            need.sourceLocatorId = child.getM_Locator_ID();
        }
        // Released only when the child is CO or CL and a matching output was found.
        need.stockReleased = ("CO".equals(child.getDocStatus()) || "CL".equals(child.getDocStatus()))
                && match != null && match.getMovementQty().signum() > 0;
    }
    /**
     * Allocation for a movement being built. It runs bounded, so the storage query is capped at
     * 200 rows unless the product clears locations. The purpose comes from the need kind, and
     * ownMovement is excluded from the open-allocation subtraction.
     */
    public static List<StockAllocation> allocate(Properties ctx, Need need, int warehouse, int preferredLocator,
            int ownMovement, Map<String, BigDecimal> alreadyAllocated, String trx) {
        return allocate(ctx, need, warehouse, preferredLocator, ownMovement, alreadyAllocated, trx, true);
    }

    /** Calcula una asignación de vista previa, sin transacción. */
    public static List<StockAllocation> allocateForPreview(Properties ctx, Need need, int warehouse,
            Map<String, BigDecimal> alreadyAllocated) {
        return allocateForPreview(ctx, need, warehouse, 0, alreadyAllocated);
    }

    /** Calcula una asignación de vista previa, sin transacción. */
    public static List<StockAllocation> allocateForPreview(Properties ctx, Need need, int warehouse,
            int preferredLocator, Map<String, BigDecimal> alreadyAllocated) {
        // The preview checks read access to M_Storage, its QtyOnHand column and M_Locator. It runs
        // without a transaction, so no lot locks are taken. It also runs unbounded, so each
        // locator record is access-checked.
        MRole role = MRole.getDefault(ctx, false);
        int column = MColumn.getColumn_ID("M_Storage", "QtyOnHand");
        if (role == null || column <= 0 || !role.isTableAccess(MStorage.Table_ID, true)
                || !role.isColumnAccess(MStorage.Table_ID, column, true)
                || !role.isTableAccess(MLocator.Table_ID, true)) {
            throw new AdempiereException("Su rol no permite consultar las existencias de insumos.");
        }
        return allocate(ctx, need, warehouse, preferredLocator, 0, alreadyAllocated, null, false);
    }

    /** Asigna stock para consumo en producción dentro de la transacción. */
    public static List<StockAllocation> allocateForProduction(Properties ctx, Need need,
            int warehouse, Map<String, BigDecimal> alreadyAllocated, String trx) {
        return allocateForProduction(ctx, need, warehouse, 0, alreadyAllocated, trx);
    }

    /** Asigna stock para consumo en producción dentro de la transacción. */
    public static List<StockAllocation> allocateForProduction(Properties ctx, Need need,
            int warehouse, int preferredLocator, Map<String, BigDecimal> alreadyAllocated, String trx) {
        // With a transaction present, allocate() takes the lot locks; the role checks match the
        // preview. Candidates are judged with the PRODUCTION purpose.
        ProductionData.requireTransaction(trx);
        MRole role = MRole.getDefault(ctx, false);
        int column = MColumn.getColumn_ID("M_Storage", "QtyOnHand");
        if (role == null || column <= 0 || !role.isTableAccess(MStorage.Table_ID, true)
                || !role.isColumnAccess(MStorage.Table_ID, column, true)
                || !role.isTableAccess(MLocator.Table_ID, true))
            throw new AdempiereException("Su rol no permite consultar las existencias de insumos.");
        return allocate(ctx, need, warehouse, preferredLocator, 0, alreadyAllocated, trx, false,
                Purpose.PRODUCTION);
    }

    private static List<StockAllocation> allocate(Properties ctx, Need need, int warehouse,
            int preferredLocator, int ownMovement, Map<String, BigDecimal> alreadyAllocated,
            String trx, boolean bounded) {
        // T needs allocate with the SHIPMENT purpose, and every other kind with MATERIAL_TRANSFER.
        return allocate(ctx, need, warehouse, preferredLocator, ownMovement, alreadyAllocated,
                trx, bounded, "T".equals(need.kind) ? Purpose.SHIPMENT : Purpose.MATERIAL_TRANSFER);
    }

    private static List<StockAllocation> allocate(Properties ctx, Need need, int warehouse,
            int preferredLocator, int ownMovement, Map<String, BigDecimal> alreadyAllocated,
            String trx, boolean bounded, Purpose purpose) {
        // Finds free stock in the warehouse and splits the need across locator and ASI pairs. The
        // returned list can cover less than the need when stock runs short, and no error is raised
        // for that. A linked sub-production need must be released first.
        if (need.linkedSubProductionId > 0 && !need.stockReleased)
            throw new AdempiereException("La subproducción líquida aún no está liberada; no se puede crear el traslado.");
        ProductAttributeIdentityService.requireProduct(ctx, need.productId, trx);
        ProductionAccess.requireRecord(ctx, new MWarehouse(ctx, warehouse, trx), false);
        // With a transaction, the need's own lot keys are locked before storage is read.
        if (trx != null) lockLot(ctx, need.productId, need.asiId, trx);
        boolean clearLocations = MaterialManagementPolicy.clearsLocations(
                new MProduct(ctx, need.productId, trx));
        // One row per locator and ASI of the warehouse. Each row carries the summed on-hand and
        // the quantity already held by active allocations on movements in DR, IP, AP or IN, other
        // than ownMovement, for the same product, from-locator and ASI.
        String sql = "SELECT s.M_Locator_ID,COALESCE(s.M_AttributeSetInstance_ID,0),SUM(s.QtyOnHand),"
                + "COALESCE((SELECT SUM(a.Qty) FROM adempiere.AJ_ProductionMoveAllocation a "
                + "JOIN adempiere.M_MovementLine ml ON ml.M_MovementLine_ID=a.M_MovementLine_ID "
                + "JOIN adempiere.M_Movement m ON m.M_Movement_ID=ml.M_Movement_ID "
                + "WHERE a.AD_Client_ID=? AND a.IsActive='Y' "
                + "AND m.DocStatus IN ('DR','IP','AP','IN') AND m.M_Movement_ID<>? "
                + "AND ml.M_Product_ID=s.M_Product_ID AND ml.M_Locator_ID=s.M_Locator_ID "
                + "AND COALESCE(ml.M_AttributeSetInstance_ID,0)=COALESCE(s.M_AttributeSetInstance_ID,0)),0) "
                + "FROM adempiere.M_Storage s JOIN adempiere.M_Locator l ON l.M_Locator_ID=s.M_Locator_ID "
                + "WHERE s.AD_Client_ID=? AND s.M_Product_ID=? AND l.M_Warehouse_ID=?"
                + (preferredLocator > 0 ? " AND s.M_Locator_ID=" + preferredLocator : "")
                        + (need.asiId > 0 ? " AND s.M_AttributeSetInstance_ID=" + need.asiId : "");
        // The role filter is applied on alias s before grouping, and only positive on-hand groups
        // remain, ordered by locator then ASI. The 200-row cap applies only when bounded and the
        // product does not clear locations, because clearing reads every candidate.
        sql = MRole.getDefault(ctx, false).addAccessSQL(sql, "s", true, false)
                + " GROUP BY s.M_Product_ID,s.M_Locator_ID,s.M_AttributeSetInstance_ID "
                + "HAVING SUM(s.QtyOnHand)>0 ORDER BY s.M_Locator_ID,"
                + "s.M_AttributeSetInstance_ID" + (bounded && !clearLocations ? " LIMIT 200" : "");
        List<StockAllocation> result = new ArrayList<>();
        // remaining drives the allocation pass below, while collectRemaining only decides when to
        // stop reading rows.
        BigDecimal remaining = need.quantity;
        // Primero se reúnen los candidatos válidos y después se recorre una sola vez la lista.
        List<LocatorCandidate> candidates = new ArrayList<>();
        // The caches limit reason() to one call per ASI and the locator record check to one call
        // per locator during this search.
        Map<Integer, String> reasonCache = new HashMap<>();
        Map<Integer, Boolean> locatorAccessCache = new HashMap<>();
        // Sin vaciado de ubicaciones basta con reunir candidatos hasta cubrir la necesidad.
        BigDecimal collectRemaining = need.quantity;
        try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
            // Parameter order: client and ownMovement for the subquery, then client, product and
            // warehouse for the outer query.
            ps.setInt(1, Env.getAD_Client_ID(ctx));
            ps.setInt(2, ownMovement);
            ps.setInt(3, Env.getAD_Client_ID(ctx));
            ps.setInt(4, need.productId);
            ps.setInt(5, warehouse);
            try (ResultSet rs = ps.executeQuery()) {
                // With clearing, every row is read so MaterialManagementPolicy can rank all
                // candidates.
                while (rs.next() && (clearLocations || collectRemaining.signum() > 0)) {
                    int locator = rs.getInt(1);
                    int asi = rs.getInt(2);
                    // Only unbounded searches check locator record access; bounded searches rely
                    // on the SQL role filter.
                    if (!bounded) {
                        Boolean access = locatorAccessCache.get(locator);
                        if (access == null) {
                            access = MRole.getDefault(ctx, false)
                                    .isRecordAccess(MLocator.Table_ID, locator, true);
                            locatorAccessCache.put(locator, access);
                        }
                        if (!access) continue;
                    }
                    Integer asiKey = asi;
                    String blocked = reasonCache.get(asiKey);
                    if (blocked == null) {
                        blocked = reason(ctx, need.productId, asi, purpose, trx);
                        reasonCache.put(asiKey, blocked);
                    }
                    // Rows whose ASI is blocked for the purpose never become candidates.
                    if (!blocked.isEmpty()) continue;
                    String key = need.productId + ":" + locator + ":" + asi;
                    // Free quantity is on-hand minus open allocations minus what the caller
                    // already took in this run, clamped at zero. Example: 10 on hand, 3 open and 2
                    // already allocated gives 5.
                    BigDecimal available = rs.getBigDecimal(3).subtract(rs.getBigDecimal(4))
                            .subtract(alreadyAllocated.getOrDefault(key, BigDecimal.ZERO))
                            .max(BigDecimal.ZERO);
                    if (available.signum() <= 0) continue;
                    LocatorCandidate candidate = new LocatorCandidate();
                    candidate.locatorId = locator;
                    candidate.asiId = asi;
                    candidate.available = available;
                    candidates.add(candidate);
                    if (!clearLocations) collectRemaining = collectRemaining.subtract(
                            available.min(collectRemaining));
                }
            }
            // With location clearing, MaterialManagementPolicy reorders the candidates by locator
            // and available quantity before any stock is taken.
            if (clearLocations) MaterialManagementPolicy.prioritizeSmallestLocations(candidates,
                    candidate -> candidate.locatorId, candidate -> candidate.available);
            for (LocatorCandidate candidate : candidates) {
                if (remaining.signum() <= 0) return result;
                int locator = candidate.locatorId;
                int asi = candidate.asiId;
                BigDecimal available = candidate.available;
                // Each candidate gives min(available, remaining). Example: a need of 12 with
                // candidates of 5 and 10 takes 5, then 7.
                BigDecimal used = available.min(remaining);
                if (used.signum() <= 0) continue;
                String key = need.productId + ":" + locator + ":" + asi;
                // When need.asiId is 0, candidates can carry other ASIs. Each candidate's lot keys
                // are therefore locked, and requireAvailable reruns the full gate before the
                // candidate is used.
                if (trx != null) lockLot(ctx, need.productId, asi, trx);
                requireAvailable(ctx, need.productId, asi, locator, purpose, trx);
                StockAllocation allocation = new StockAllocation();
                allocation.locatorId = locator;
                allocation.asiId = asi;
                allocation.available = available;
                allocation.quantity = used;
                result.add(allocation);
                // The caller's map is updated in place with the key product:locator:asi, so later
                // calls sharing it see this stock as taken. That key order differs from the Demand
                // keys.
                alreadyAllocated.put(key, alreadyAllocated.getOrDefault(key, BigDecimal.ZERO).add(used));
                remaining = remaining.subtract(used);
            }
            return result;
        } catch (SQLException e) {
            throw new AdempiereException("No fue posible asignar stock liberado para la guía.", e);
        }
    }

    /**
     * True only when the origin line has a BOM line and any linked child points back to it with
     * matching client, organization and product. The flow Configuration must also list a component
     * with this source line and product.
     */
    private static boolean isPickingMaterialLine(MProduction production, MProductionLine origin, String trx) {
        if (ProductionData.id(origin, "AJ_BOMLine_ID") <= 0) return false;
        int child = ProductionData.id(origin, "AJ_SubProduction_ID");
        if (child > 0) {
            MProduction sub = ProductionAccess.requireProduction(production.getCtx(), child, false, trx);
            MProductionLine parent = new MProductionLine(production.getCtx(),
                    ProductionData.id(sub, "AJ_ParentProductionLine_ID"), trx);
            if (sub.getAD_Client_ID() != production.getAD_Client_ID()
                    || sub.getAD_Org_ID() != production.getAD_Org_ID()
                    || origin.getAD_Client_ID() != production.getAD_Client_ID()
                    || origin.getAD_Org_ID() != production.getAD_Org_ID()
                    || parent.getAD_Client_ID() != origin.getAD_Client_ID()
                    || parent.getAD_Org_ID() != origin.getAD_Org_ID()
                    || sub.getM_Product_ID() != origin.getM_Product_ID()
                    || parent.get_ID() != origin.get_ID()
                    || parent.getM_Production_ID() != production.get_ID()
                    || ProductionData.id(parent, "AJ_SubProduction_ID") != child) return false;
        }
        PO flow = ProductionData.get(production.getCtx(), "AJ_ProductionFlow",
                ProductionData.id(production, "AJ_Flow_ID"), trx);
        JSONArray components = new JSONObject(ProductionData.text(flow, "Configuration"))
                .optJSONArray("components");
        // With no components array, no line counts as planned picking.
        if (components == null) return false;
        for (int i = 0; i < components.length(); i++)
            if (components.getJSONObject(i).optInt("sourceLine", 0) == origin.get_ID()
                    && components.getJSONObject(i).optInt("product", 0) == origin.getM_Product_ID())
                return true;
        return false;
    }

    /**
     * Does nothing for source lines without a sub-production. Otherwise it throws unless the child
     * and its parent line agree with the production and origin, the child is CO or CL, and the
     * child's single output of that product has the movement line's ASI.
     */
    private static void validateLinkedChildOutput(Properties ctx, MProduction production,
            MProductionLine origin, MMovementLine movementLine, String trx) {
        int childId = ProductionData.id(origin, "AJ_SubProduction_ID");
        if (childId <= 0) return;
        MProduction child = ProductionAccess.requireProduction(ctx, childId, false, trx);
        MProductionLine parent = new MProductionLine(ctx, ProductionData.id(child, "AJ_ParentProductionLine_ID"), trx);
        if (child.getAD_Client_ID() != production.getAD_Client_ID()
                || child.getAD_Org_ID() != production.getAD_Org_ID()
                || origin.getAD_Client_ID() != production.getAD_Client_ID()
                || origin.getAD_Org_ID() != production.getAD_Org_ID()
                || parent.getAD_Client_ID() != origin.getAD_Client_ID()
                || parent.getAD_Org_ID() != origin.getAD_Org_ID()
                || parent.get_ID() != origin.get_ID()
                || parent.getM_Production_ID() != production.get_ID()
                || ProductionData.id(parent, "AJ_SubProduction_ID") != childId
                || child.getM_Product_ID() != origin.getM_Product_ID())
            throw new AdempiereException("La subproducción líquida no corresponde a la producción seleccionada.");
        if (!"CO".equals(child.getDocStatus()) && !"CL".equals(child.getDocStatus()))
            throw new AdempiereException("La subproducción líquida aún no está liberada para picking.");
        List<MProductionLine> outputs = new Query(ctx, "M_ProductionLine",
                "M_Production_ID=? AND IsEndProduct='Y' AND MovementQty>0", trx)
                .setParameters(childId).setOrderBy("M_ProductionLine_ID").list();
        MProductionLine match = null;
        for (MProductionLine output : outputs)
            if (output.getM_Product_ID() == origin.getM_Product_ID()) {
                if (match != null) throw new AdempiereException("La salida líquida liberada es ambigua.");
                match = output;
            }
        if (match == null || match.getM_AttributeSetInstance_ID() != movementLine.getM_AttributeSetInstance_ID())
            throw new AdempiereException("El lote del traslado no coincide con la salida líquida liberada.");
    }

    /** Rechaza despachos que atenderían inventario producido aún no liberado. */
    public static void validateShipment(MInOut shipment) {
        // Only sales shipments that are not reversals are checked, and only while the production
        // tables exist.
        if (!ProductionData.installed() || !shipment.isSOTrx() || shipment.isReversal()) return;
        String trx = shipment.get_TrxName();
        List<MInOutLine> lines = new ArrayList<>(Arrays.asList(shipment.getLines(false)));
        // Sorting by product, ASI and id keeps the lock order steady.
        lines.sort(Comparator.comparingInt(X_M_InOutLine::getM_Product_ID)
                .thenComparingInt(X_M_InOutLine::getM_AttributeSetInstance_ID).thenComparingInt(PO::get_ID));
        // The first lock pass covers lines with a positive ASI before controlledShipmentLines
        // reads lot data, so those lots are held while being classified. It runs only with a
        // non-empty transaction name.
        if (trx != null && !trx.isEmpty()) {
            for (MInOutLine line : lines)
                if (line.getM_Product_ID() > 0 && line.getMovementQty().signum() > 0
                        && line.getM_AttributeSetInstance_ID() > 0)
                    lockLot(shipment.getCtx(), line.getM_Product_ID(),
                            line.getM_AttributeSetInstance_ID(), trx);
        }
        // If no line has a controlled lot, the shipment is left unchecked; from here on a
        // transaction is required.
        Set<Integer> controlledLines = controlledShipmentLines(shipment);
        if (controlledLines.isEmpty()) return;
        ProductionData.requireTransaction(trx);
        // Un despacho de lote controlado debe ser escribible por el usuario actual.
        requireShipmentAccess(shipment.getCtx(), shipment);
        // The second pass also locks stocked lines without an ASI, through the product key and the
        // :0 key.
        for (MInOutLine line : lines)
            if (line.getM_Product_ID() > 0 && line.getMovementQty().signum() > 0
                    && new MProduct(shipment.getCtx(), line.getM_Product_ID(), trx).isStocked())
                lockLot(shipment.getCtx(), line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(), trx);
        ProductionAccess.requireRecord(shipment.getCtx(), shipment, true);
        Map<String, Demand> demands = new LinkedHashMap<>();
        for (MInOutLine line : lines) {
            if (!controlledLines.contains(line.get_ID())
                    || line.getM_Product_ID() <= 0
                    || line.getMovementQty().signum() <= 0
                    || !new MProduct(shipment.getCtx(), line.getM_Product_ID(), trx).isStocked()) continue;
            // Write access is checked per line, with a message naming the table and record.
            requireShipmentAccess(shipment.getCtx(), line);
            lockLot(shipment.getCtx(), line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(), trx);
            try {
                // Errors are wrapped with the M_InOutLine_ID of the blocked line.
                requireAvailable(shipment.getCtx(), line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(),
                        line.getM_Locator_ID(), Purpose.SHIPMENT, trx);
            } catch (AdempiereException ex) {
                throw new AdempiereException("Control de lotes de producción, M_InOutLine_ID="
                        + line.get_ID() + ": " + ex.getMessage(), ex);
            }
            demand(demands, line.getM_Product_ID(), line.getM_AttributeSetInstance_ID(),
                    line.getM_Locator_ID(), line.getMovementQty());
        }
        // Totals per product, ASI and line locator are compared with storage once all lines have
        // passed.
        requireStock(shipment.getCtx(), demands, trx);
    }

    /** Valida los lotes controlados asignados a una línea de despacho. */
    public static void validateShipmentAllocations(MInOut shipment, MInOutLine line,
            List<MInOutLineMA> allocations) {
        // Checks the material allocations of one shipment line. It returns early for non-sales
        // documents, reversals, lines with a non-positive quantity, and empty lists.
        if (!ProductionData.installed() || !shipment.isSOTrx() || shipment.isReversal()
                || line.getMovementQty().signum() <= 0 || allocations.isEmpty()) return;
        boolean hasPositiveAsi = false;
        for (MInOutLineMA allocation : allocations)
            if (allocation.getMovementQty().signum() > 0
                    && allocation.getM_AttributeSetInstance_ID() > 0) {
                hasPositiveAsi = true;
                break;
            }
        // Lists without any allocation that has both a positive quantity and a positive ASI need
        // no lot check.
        if (!hasPositiveAsi) return;
        // A TreeSet yields ascending ASI order, so the lot locks are tried in the same order every
        // time.
        Set<Integer> controlledAsis = new TreeSet<>();
        // The controlled ASIs come from the stored M_InOutLineMA rows of this line, not from the
        // list passed in. An allocation in the list whose ASI is not stored as controlled is
        // skipped below.
        String sql = "SELECT DISTINCT ma.M_AttributeSetInstance_ID FROM adempiere.M_InOutLineMA ma "
                + "JOIN adempiere.M_InOutLine l ON l.M_InOutLine_ID=ma.M_InOutLine_ID "
                + "WHERE l.M_InOut_ID=? AND l.AD_Client_ID=? AND l.M_InOutLine_ID=? "
                + "AND ma.MovementQty>0 AND ma.M_AttributeSetInstance_ID>0 AND "
                + shipmentLotPredicate("ma.M_AttributeSetInstance_ID");
        try (PreparedStatement statement = DB.prepareStatement(sql, shipment.get_TrxName())) {
            statement.setInt(1, shipment.get_ID());
            statement.setInt(2, Env.getAD_Client_ID(shipment.getCtx()));
            statement.setInt(3, line.get_ID());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) controlledAsis.add(result.getInt(1));
            }
        } catch (SQLException error) {
            throw new AdempiereException("No fue posible comprobar los lotes asignados al despacho.", error);
        }
        if (controlledAsis.isEmpty()) return;
        String trx = shipment.get_TrxName();
        ProductionData.requireTransaction(trx);
        requireShipmentAccess(shipment.getCtx(), shipment);
        requireShipmentAccess(shipment.getCtx(), line);
        // The locks are tried without waiting, so a busy lot fails the document at once with a
        // retry message.
        for (int asi : controlledAsis) tryLockShipmentLot(shipment.getCtx(),
                line.getM_Product_ID(), asi, trx);
        Map<String, Demand> demands = new LinkedHashMap<>();
        for (MInOutLineMA allocation : allocations) {
            int asi = allocation.getM_AttributeSetInstance_ID();
            if (allocation.getMovementQty().signum() <= 0 || !controlledAsis.contains(asi)) continue;
            try {
                requireAvailable(shipment.getCtx(), line.getM_Product_ID(), asi,
                        line.getM_Locator_ID(), Purpose.SHIPMENT, trx);
            } catch (AdempiereException ex) {
                throw new AdempiereException("Control de lotes de producción, M_InOutLine_ID="
                        + line.get_ID() + ": " + ex.getMessage(), ex);
            }
            // Quantities come from each allocation, but every allocation is checked at the line's
            // locator.
            demand(demands, line.getM_Product_ID(), asi, line.getM_Locator_ID(), allocation.getMovementQty());
        }
        requireStock(shipment.getCtx(), demands, trx);
    }

    /** Intenta tomar los bloqueos del lote sin esperar; si están ocupados, falla. */
    private static void tryLockShipmentLot(Properties ctx, int product, int asi, String trx) {
        // Uses the same key strings as lockLot: the product key first, then the product and ASI
        // key.
        String productKey = "production-stock:" + Env.getAD_Client_ID(ctx) + ":" + product;
        for (String key : new String[] {productKey, productKey + ":" + asi}) {
            // pg_try_advisory_xact_lock returns false instead of waiting when the key is held
            // elsewhere, and a granted lock lasts until the transaction ends. hashtextextended
            // turns the text key into the lock number.
            int locked = DB.getSQLValueEx(trx,
                    "SELECT CASE WHEN pg_try_advisory_xact_lock(hashtextextended(?,0)) THEN 1 ELSE 0 END", key);
            if (locked != 1)
                throw new AdempiereException("Un lote controlado del despacho está siendo utilizado por otra operación. Vuelva a intentar completar el documento.");
        }
    }

    /**
     * Returns the ids of positive shipment lines whose ASI belongs to a production lot that
     * shipmentLotPredicate accepts.
     */
    private static Set<Integer> controlledShipmentLines(MInOut shipment) {
        Set<Integer> lines = new HashSet<>();
        // Evita la consulta de lotes cuando el despacho no tiene lotes elegidos.
        if (DB.getSQLValueEx(shipment.get_TrxName(),
                "SELECT COUNT(*) FROM adempiere.M_InOutLine WHERE M_InOut_ID=? AND AD_Client_ID=? "
                        + "AND MovementQty>0 AND M_AttributeSetInstance_ID>0",
                shipment.get_ID(), Env.getAD_Client_ID(shipment.getCtx())) <= 0)
            return lines;
        String sql = "SELECT l.M_InOutLine_ID FROM adempiere.M_InOutLine l "
                + "WHERE l.M_InOut_ID=? AND l.AD_Client_ID=? AND l.MovementQty>0 "
                + "AND l.M_AttributeSetInstance_ID>0 AND "
                + shipmentLotPredicate("l.M_AttributeSetInstance_ID");
        try (PreparedStatement statement = DB.prepareStatement(sql, shipment.get_TrxName())) {
            statement.setInt(1, shipment.get_ID());
            statement.setInt(2, Env.getAD_Client_ID(shipment.getCtx()));
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) lines.add(result.getInt(1));
            }
        } catch (SQLException error) {
            throw new AdempiereException("No fue posible determinar los lotes controlados del despacho.", error);
        }
        return lines;
    }

    /**
     * Only two column expressions are accepted, because the text is pasted into SQL. Both callers
     * alias M_InOutLine as l, which the predicate also uses for client and product.
     */
    private static String shipmentLotPredicate(String asiColumn) {
        if (!"l.M_AttributeSetInstance_ID".equals(asiColumn)
                && !"ma.M_AttributeSetInstance_ID".equals(asiColumn))
            throw new IllegalArgumentException("Columna ASI no admitida.");
        // T lots match when the flow's product equals the lot product. M lots match when the
        // flow's production has a line with that product whose AJ_BOMLine_ID equals the
        // configuration's mixtureBomLine; a non-numeric value makes the CASE null, so no M lot
        // matches. The manufacturing flow may belong to client 0 or to the flow's client.
        return "EXISTS (SELECT 1 FROM adempiere.AJ_ProductionLot c "
                + "JOIN adempiere.AJ_ProductionFlow f "
                + "ON f.AJ_ProductionFlow_ID=c.AJ_Flow_ID AND f.AD_Client_ID=c.AD_Client_ID "
                + "JOIN adempiere.AJ_ManufacturingFlow d "
                + "ON d.AJ_ManufacturingFlow_ID=f.AJ_ManufacturingFlow_ID "
                + "AND d.AD_Client_ID IN (0,f.AD_Client_ID) "
                + "WHERE c.AD_Client_ID=l.AD_Client_ID AND c.M_Product_ID=l.M_Product_ID "
                + "AND c.M_AttributeSetInstance_ID=" + asiColumn + " AND ("
                // Lote de producto terminado del propio flujo.
                + "(c.LotKind='T' AND f.M_Product_ID=c.M_Product_ID) OR "
                // Lote de mezcla cuya línea de producción coincide con la mezcla configurada del flujo.
                + "(c.LotKind='M' AND EXISTS (SELECT 1 FROM adempiere.M_ProductionLine r "
                + "WHERE r.M_Production_ID=f.M_Production_ID AND r.AD_Client_ID=f.AD_Client_ID "
                + "AND r.AJ_BOMLine_ID=CASE WHEN (f.Configuration::jsonb->>'mixtureBomLine') "
                + "~ '^[0-9]+$' THEN (f.Configuration::jsonb->>'mixtureBomLine')::numeric END "
                + "AND r.M_Product_ID=c.M_Product_ID))))";
    }

    /** Aporta diagnóstico explícito cuando falta únicamente el permiso de escritura. */
    private static void requireShipmentAccess(Properties ctx, PO row) {
        // Any access failure is replaced by a message naming AD_Table_ID and Record_ID, with the
        // original exception kept as the cause.
        try {
            ProductionAccess.requireRecord(ctx, row, true);
        } catch (AdempiereException ex) {
            throw new AdempiereException("Control de lotes de producción: sin acceso de escritura a AD_Table_ID="
                    + row.get_Table_ID() + ", Record_ID=" + row.get_ID()
                    + " en la compañía y organización actuales.", ex);
        }
    }
    /** Registra la asignación concreta de cada guía generada. */
    public static void allocateMovement(MMovementLine line, int productionId, int requirementId,
            String kind, int flowId, int lotId) {
        // Records the allocation without a source line.
        allocateMovement(line, productionId, requirementId, 0, kind, flowId, lotId);
    }

    /** Registra la asignación concreta de cada guía generada. */
    public static void allocateMovement(MMovementLine line, int productionId, int requirementId,
            int sourceLineId, String kind, int flowId, int lotId) {
        // Writes one AJ_ProductionMoveAllocation for a saved movement line. Qty is copied from the
        // line now, so the line must already hold its final quantity; validateMovement later
        // throws if the two differ.
        String trx = line.get_TrxName();
        ProductionData.requireTransaction(trx);
        ProductionAccess.requireProduction(line.getCtx(), productionId, false, trx);
        ProductionAccess.requireRecord(line.getCtx(), line, true);
        // A given source line must belong to the production and move the same product.
        if (sourceLineId > 0) {
            MProductionLine source = new MProductionLine(line.getCtx(), sourceLineId, trx);
            ProductionAccess.requireRecord(line.getCtx(), source, false);
            if (source.getM_Production_ID() != productionId
                    || source.getM_Product_ID() != line.getM_Product_ID())
                throw new AdempiereException("La línea origen no corresponde a la asignación.");
        }
        // Without an explicit lot, the lot is looked up by product and ASI. Several matches fail,
        // and none leaves the lot empty.
        if (lotId <= 0 && line.getM_AttributeSetInstance_ID() > 0) {
            List<PO> lots = ProductionData.list(line.getCtx(), "AJ_ProductionLot",
                    "M_Product_ID=? AND M_AttributeSetInstance_ID=?", "AJ_ProductionLot_ID",
                    trx, line.getM_Product_ID(), line.getM_AttributeSetInstance_ID());
            if (lots.size() > 1)
                throw new AdempiereException("El lote de producción tiene referencias ambiguas.");
            if (!lots.isEmpty()) lotId = lots.get(0).get_ID();
        }
        PO allocation = ProductionData.create(line.getCtx(), "AJ_ProductionMoveAllocation",
                line.getAD_Org_ID(), trx);
        allocation.set_ValueOfColumn("M_MovementLine_ID", line.get_ID());
        allocation.set_ValueOfColumn("M_Production_ID", productionId);
        // Zero ids are stored as null.
        allocation.set_ValueOfColumn("SourceLine_ID", sourceLineId > 0 ? sourceLineId : null);
        allocation.set_ValueOfColumn("AJ_Flow_ID", flowId > 0 ? flowId : null);
        allocation.set_ValueOfColumn("AJ_ProductionLot_ID", lotId > 0 ? lotId : null);
        allocation.set_ValueOfColumn("MovementKind", kind);
        allocation.set_ValueOfColumn("Qty", line.getMovementQty());
        allocation.saveEx();
    }

    /** Suma el retiro preparado y aún no cancelado para una necesidad. */
    public static BigDecimal prepared(Properties ctx, int productionId, int requirementId,
            int productId, int asiId, String kind, String trx) {
        // A source line of 0 sums the allocations of every source line.
        return prepared(ctx, productionId, requirementId, 0, productId, asiId, kind, trx);
    }

    /** Suma el retiro preparado y aún no cancelado por línea origen. */
    public static BigDecimal prepared(Properties ctx, int productionId, int requirementId,
            int sourceLineId, int productId, int asiId, String kind, String trx) {
        // Sums the active allocations of one kind and product for a production, on movements not
        // in VO or RE, so draft and in-progress movements already count as prepared. The source
        // line and ASI filters are added only when positive.
        ProductionAccess.requireProduction(ctx, productionId, false, trx);
        String sql = "SELECT COALESCE(SUM(a.Qty),0) FROM adempiere.AJ_ProductionMoveAllocation a "
                + "JOIN adempiere.M_MovementLine l ON l.M_MovementLine_ID=a.M_MovementLine_ID "
                + "JOIN adempiere.M_Movement m ON m.M_Movement_ID=l.M_Movement_ID "
                + "WHERE a.AD_Client_ID=? AND a.M_Production_ID=? AND a.IsActive='Y' "
                + "AND a.MovementKind=? AND m.DocStatus NOT IN ('VO','RE') "
                + "AND l.M_Product_ID=?" + (sourceLineId > 0 ? " AND a.SourceLine_ID=" + sourceLineId : "")
                + (asiId > 0 ? " AND l.M_AttributeSetInstance_ID=" + asiId : "");
        // COALESCE makes the result 0 when no allocation matches.
        return DB.getSQLValueBDEx(trx, sql, Env.getAD_Client_ID(ctx), productionId, kind, productId);
    }
}
