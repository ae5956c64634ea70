/*
 * Turns the consumed lines of an inventory document whose header names a target product into
 * cost-distribution rows for that product, and after completion adds a zero-quantity transaction
 * on it. On prepare, it deletes the unprocessed AJ_InvCostDist rows and rebuilds one row per
 * eligible consumed line, worth that line's current cost times its absolute quantity. Before
 * complete, it checks those rows. It then resolves, for each accounting schema of the client, the
 * target product's cost type and the material cost element, checks that a cost record exists, and
 * stamps schema, type and element on the unprocessed rows. After complete, it finds or adds a
 * marked technical line for the target product and a zero-quantity inventory-in transaction tied
 * to that line. The phases share state only through database rows in the document's transaction,
 * so prepare must have run before complete.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.domains.models.X_AJ_InvCostDist;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MClient;
import org.compiere.model.MCostElement;
import org.compiere.model.MCostType;
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MProduct;
import org.compiere.model.MTransaction;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Registered per client, it acts only through docValidate; the other hooks return null.
 */
public class InventoryCostDistribution implements ModelValidator {

    private static final CLogger log = CLogger.getCLogger(InventoryCostDistribution.class);

    /**
     * Marker written into the adjustment line and transaction descriptions; lines are found by
     * LIKE on it and skipped when distributions are built, so changing it breaks the link to lines
     * already created.
     */
    private static final String HEADER_COST_ADJUSTMENT_TEXT = "AJ_COST_HEADER_ADJUSTMENT";

    private static final String HEADER_COST_ADJUSTMENT_DESC = "Ajuste de costo producto final desde consumo";

    /**
     * Stays -1 when the validator is initialized without a client.
     */
    private int m_AD_Client_ID = -1;

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        if (client != null)
            m_AD_Client_ID = client.getAD_Client_ID();

        // Only document validation on M_Inventory is registered; no model-change listener is
        // added, so modelChange is never reached through this registration.
        engine.addDocValidate(MInventory.Table_Name, this);

        log.info("InventoryCostDistribution initialized. AD_Client_ID=" + m_AD_Client_ID);
    }

    @Override
    public int getAD_Client_ID() {
        return m_AD_Client_ID;
    }

    @Override
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
        return null;
    }

    @Override
    public String modelChange(PO po, int type) throws Exception {
        return null;
    }

    @Override
    public String docValidate(PO po, int timing) {
        if (!(po instanceof MInventory))
            return null;

        MInventory inventory = (MInventory) po;

        // Documents with no target product in the header pass through untouched at every timing.
        if (getTargetProductId(inventory) <= 0)
            return null;

        // Each timing maps to one phase; all problems are reported by throwing AdempiereException,
        // never through the returned string.
        if (timing == ModelValidator.TIMING_BEFORE_PREPARE) {
            prepareDistributionLines(inventory);
        } else if (timing == ModelValidator.TIMING_BEFORE_COMPLETE) {
            validateBeforeComplete(inventory);
        } else if (timing == ModelValidator.TIMING_AFTER_COMPLETE) {
            createHeaderAdjustmentLineAndTransaction(inventory);
        }

        return null;
    }

    /**
     * Genera las lineas de distribucion desde las lineas consumidas.
     */
    private void prepareDistributionLines(MInventory inventory) {
        validateInventory(inventory);

        int targetProductId = getTargetProductId(inventory);

        if (targetProductId <= 0)
            return;

        validateTargetProduct(inventory, targetProductId);

        // Deleting unprocessed rows first makes re-preparing repeatable: each prepare rebuilds
        // from the current lines instead of adding duplicates, while processed rows are kept.
        deleteDraftDistributions(inventory);

        // The false argument lets cached lines be returned instead of forcing a requery.
        MInventoryLine[] lines = inventory.getLines(false);

        if (lines == null || lines.length == 0)
            throw new AdempiereException("No existen lineas de consumo para generar la distribucion de costos.");

        // Each line yields at most one distribution row; lines without product, with zero quantity
        // or marked as the adjustment line add nothing.
        for (MInventoryLine line : lines) {
            createDistributionLineFromInventoryLine(inventory, line, targetProductId);
        }

        // Fails the prepare if every line was skipped or the amounts sum to zero or less.
        validateGeneratedDistributions(inventory);
    }

    /**
     * Validaciones previas a completar.
     * Aqui se busca que el esquema y tipo de costo queden tomados desde el producto destino.
     */
    private void validateBeforeComplete(MInventory inventory) {
        validateInventory(inventory);

        int targetProductId = getTargetProductId(inventory);

        if (targetProductId <= 0)
            return;

        validateTargetProduct(inventory, targetProductId);
        // Checks that rows exist, that none carries a quantity, and that all point at the header's
        // target product.
        validateDistributionsBeforeComplete(inventory, targetProductId);

        BigDecimal totalAmt = getTotalDistributionAmt(inventory);

        if (totalAmt == null || totalAmt.signum() <= 0)
            throw new AdempiereException("El total de distribucion de costos debe ser mayor a cero.");

        MProduct targetProduct = new MProduct(inventory.getCtx(), targetProductId, inventory.get_TrxName());

        // Every accounting schema of the client is checked, not only the primary one.
        MAcctSchema[] acctSchemas = MAcctSchema.getClientAcctSchema(
                inventory.getCtx(),
                inventory.getAD_Client_ID(),
                inventory.get_TrxName()
        );

        if (acctSchemas == null || acctSchemas.length == 0)
            throw new AdempiereException("No existen esquemas contables para el cliente.");

        // Por cada esquema se resuelve el tipo de costo del producto destino
        // y se valida que el producto tenga costo inicializado.
        for (MAcctSchema as : acctSchemas) {
            // The cost type depends on the schema and the document's organization, while the
            // material cost element is client-wide, so the same element is fetched on each pass.
            MCostType costType = resolveCostType(as, targetProductId, inventory.getAD_Org_ID());
            MCostElement costElement = getMaterialCostElement(
                    inventory.getCtx(),
                    inventory.get_TrxName(),
                    inventory.getAD_Client_ID()
            );

            validateTargetProductCostExists(inventory, targetProduct, as, costType, costElement);
            // The update hits the same unprocessed rows on every pass, so with two schemas the
            // rows keep the values of the schema handled last.
            updateDistributionCostContext(inventory, as, costType, costElement);
        }
    }

    /**
     * Resuelve el tipo de costo efectivo del producto/esquema.
     * Solo acepta un tipo de costo activo de la compania con metodo promedio de facturas.
     */
    public static MCostType resolveCostType(MAcctSchema as, int productId, int orgId) {
        // Organization 0 is accepted; only negative organizations, missing schemas and nonpositive
        // product IDs are rejected here.
        if (as == null || as.getAD_Client_ID() <= 0 || productId <= 0 || orgId < 0)
            throw new AdempiereException("No se pudo resolver el tipo de costo efectivo.");

        // This lookup takes no transaction name, unlike the MProduct constructors used elsewhere
        // in this class.
        MProduct product = MProduct.get(as.getCtx(), productId);

        if (product == null || product.get_ID() <= 0 || product.getAD_Client_ID() != as.getAD_Client_ID())
            throw new AdempiereException("El producto no pertenece a la compañía del esquema contable.");

        MCostType costType;

        try {
            // An IllegalStateException from the lookup is turned into the user-facing
            // AdempiereException; other exceptions pass through.
            costType = MCostType.get(as, productId, orgId);

        } catch (IllegalStateException e) {
            throw new AdempiereException("No existe un tipo de costo activo para el método del producto y su esquema contable.");
        }

        // "I" = promedio de facturas
        if (costType == null
                || costType.get_ID() <= 0
                || !costType.isActive()
                || costType.getAD_Client_ID() != as.getAD_Client_ID()
                || !"I".equals(costType.getCostingMethod()))
            throw new AdempiereException("El producto no tiene un tipo de costo activo de promedio de facturas para el esquema y organización actuales.");

        // Reaching this return means the type exists, is active, belongs to the schema's client
        // and uses costing method I.
        return costType;
    }

    /**
     * Crea una linea de distribucion por linea de consumo.
     * Amt = costo actual del componente * cantidad consumida.
     */
    private void createDistributionLineFromInventoryLine(MInventory inventory, MInventoryLine line, int targetProductId) {
        if (line == null || line.get_ID() <= 0)
            return;

        // Evita tomar la linea tecnica creada por el ajuste de cabecera.
        if (isHeaderAdjustmentLine(line))
            return;

        // Lines without a product add nothing and raise no error.
        if (line.getM_Product_ID() <= 0)
            return;

        // Consuming the target product itself is refused outright rather than skipped.
        if (line.getM_Product_ID() == targetProductId)
            throw new AdempiereException("El producto destino no puede ser igual al producto consumido en la linea " + line.getLine() + ".");

        // Sign is kept here and only dropped by abs() below, so outgoing and incoming lines both
        // add positive amounts.
        BigDecimal movementQty = getMovementQty(line);

        if (movementQty == null || movementQty.signum() == 0)
            return;

        // The cost lookup uses only product and movement date; the attribute set instance passed
        // in does not reach the query.
        BigDecimal currentCostPrice = getCurrentCostPrice(inventory, line.getM_Product_ID(), line.getM_AttributeSetInstance_ID());

        if (currentCostPrice == null || currentCostPrice.signum() <= 0)
            throw new AdempiereException("No existe costo actual para el producto de la linea " + line.getLine() + ". Producto_ID=" + line.getM_Product_ID());

        // Example: a current cost of 2.50 and a movement quantity of -4 give 2.50 × 4 = 10.00.
        BigDecimal costAmt = currentCostPrice.multiply(movementQty.abs());

        if (costAmt.signum() <= 0)
            return;

        X_AJ_InvCostDist dist = new X_AJ_InvCostDist(inventory.getCtx(), 0, inventory.get_TrxName());
        dist.setAD_Org_ID(inventory.getAD_Org_ID());
        dist.setM_Inventory_ID(inventory.getM_Inventory_ID());
        dist.setM_InventoryLine_ID(line.getM_InventoryLine_ID());

        // The row is booked to the target product with no attribute set instance; the consumed
        // product appears only in the description and the optional Source_ columns.
        dist.setM_Product_ID(targetProductId);
        dist.setM_AttributeSetInstance_ID(0);

        dist.setAmt(costAmt);
        // Qty must stay zero, because validateDistributionsBeforeComplete rejects any row with a
        // nonzero Qty.
        dist.setQty(Env.ZERO);
        // Unprocessed rows are the ones later deleted by a re-prepare and stamped with cost
        // context before complete.
        dist.setProcessed(false);

        dist.setDescription("Distribucion de costo desde consumo. Linea origen: " + line.getLine()
                + ", Producto origen: " + line.getM_Product().getName()
                + ", Costo actual: " + currentCostPrice
                + ", Cantidad: " + movementQty.abs());

        // These source columns are filled only when the table has them, so the insert works either
        // way.
        setOptionalValue(dist, "Source_Product_ID", line.getM_Product_ID());
        setOptionalValue(dist, "Source_Qty", movementQty.abs());
        setOptionalValue(dist, "Source_CurrentCostPrice", currentCostPrice);

        // saveEx throws on failure, aborting the prepare inside the document's transaction.
        dist.saveEx();
    }

    /**
     * Despues de completar:
     * - Se agrega o reutiliza una linea tecnica del producto destino.
     * - Esa linea genera una transaccion en cero sobre el producto final.
     */
    private void createHeaderAdjustmentLineAndTransaction(MInventory inventory) {
        validateInventory(inventory);

        int targetProductId = getTargetProductId(inventory);

        if (targetProductId <= 0)
            return;

        BigDecimal totalAmt = getTotalDistributionAmt(inventory);

        // After completion a zero or missing total ends the step silently instead of throwing.
        if (totalAmt == null || totalAmt.signum() <= 0)
            return;

        MInventoryLine adjustmentLine = getOrCreateHeaderAdjustmentLine(inventory, targetProductId);

        // The line is resolved first because the transaction lookup and the new transaction are
        // keyed on its M_InventoryLine_ID.
        ensureHeaderAdjustmentTransaction(inventory, adjustmentLine, targetProductId);
    }

    private MInventoryLine getOrCreateHeaderAdjustmentLine(MInventory inventory, int targetProductId) {
        // Finds the lowest-ID line of this document for the target product whose description
        // contains the marker; when none matches, the result is zero or less.
        int existingLineId = DB.getSQLValue(
                inventory.get_TrxName(),
                "SELECT MIN(il.M_InventoryLine_ID)"
                        + " FROM M_InventoryLine il"
                        + " WHERE il.AD_Client_ID=?"
                        + " AND il.M_Inventory_ID=?"
                        + " AND il.M_Product_ID=?"
                        + " AND il.Description LIKE ?",
                inventory.getAD_Client_ID(),
                inventory.getM_Inventory_ID(),
                targetProductId,
                "%" + HEADER_COST_ADJUSTMENT_TEXT + "%"
        );

        // Reusing the marked line keeps a repeated after-complete step from adding a second
        // technical line.
        if (existingLineId > 0)
            return new MInventoryLine(inventory.getCtx(), existingLineId, inventory.get_TrxName());

        // The locator is borrowed from existing lines and the line number is appended after the
        // current maximum.
        int locatorId = getReferenceLocatorId(inventory);
        int nextLineNo = getNextLineNo(inventory);

        MInventoryLine line = new MInventoryLine(inventory.getCtx(), 0, inventory.get_TrxName());
        line.setAD_Org_ID(inventory.getAD_Org_ID());
        line.setM_Inventory_ID(inventory.getM_Inventory_ID());
        line.setLine(nextLineNo);

        line.setM_Locator_ID(locatorId);
        line.setM_Product_ID(targetProductId);
        line.setM_AttributeSetInstance_ID(0);

        // All quantities are zero, so the line moves no stock; it exists only to anchor the
        // zero-quantity transaction.
        line.setQtyBook(Env.ZERO);
        line.setQtyCount(Env.ZERO);
        line.setQtyInternalUse(Env.ZERO);

        // The description starts with the marker, so the lookup above finds this line again and
        // prepare skips it.
        line.setDescription(HEADER_COST_ADJUSTMENT_TEXT
                + " M_Inventory_ID=" + inventory.getM_Inventory_ID()
                + " - " + HEADER_COST_ADJUSTMENT_DESC
                + " " + inventory.getDocumentNo());

        // Processed is written only if the line table has that column.
        setOptionalValue(line, "Processed", "Y");
        line.saveEx();

        return line;
    }

    /**
     * Genera una transaccion con MovementQty = 0 para la linea de ajuste, si aun no existe.
     */
    private void ensureHeaderAdjustmentTransaction(MInventory inventory, MInventoryLine adjustmentLine, int targetProductId) {
        // One zero-quantity transaction on the adjustment line for the target product is enough to
        // skip creation, so repeated runs add no second transaction.
        int existingTrxId = DB.getSQLValue(
                inventory.get_TrxName(),
                "SELECT MIN(t.M_Transaction_ID)"
                        + " FROM M_Transaction t"
                        + " WHERE t.AD_Client_ID=?"
                        + " AND t.M_InventoryLine_ID=?"
                        + " AND t.M_Product_ID=?"
                        + " AND COALESCE(t.MovementQty,0)=0",
                inventory.getAD_Client_ID(),
                adjustmentLine.getM_InventoryLine_ID(),
                targetProductId
        );

        if (existingTrxId > 0)
            return;

        // An inventory-in movement of quantity zero at the document's movement date, on the
        // adjustment line's locator and attribute set instance.
        MTransaction trx = new MTransaction(
                inventory.getCtx(),
                inventory.getAD_Org_ID(),
                MTransaction.MOVEMENTTYPE_InventoryIn,
                adjustmentLine.getM_Locator_ID(),
                targetProductId,
                adjustmentLine.getM_AttributeSetInstance_ID(),
                Env.ZERO,
                inventory.getMovementDate(),
                inventory.get_TrxName()
        );

        trx.setM_InventoryLine_ID(adjustmentLine.getM_InventoryLine_ID());

        // DateAcct and Description are set only when the transaction table has those columns.
        setOptionalValue(trx, "DateAcct", inventory.getMovementDate());
        setOptionalValue(trx, "Description", HEADER_COST_ADJUSTMENT_TEXT
                + " M_Inventory_ID=" + inventory.getM_Inventory_ID()
                + " - " + HEADER_COST_ADJUSTMENT_DESC
                + " " + inventory.getDocumentNo());

        trx.saveEx(inventory.get_TrxName());
    }

    private int getReferenceLocatorId(MInventory inventory) {
        // Uses the lowest locator ID among this document's lines that have both a locator and a
        // product.
        int locatorId = DB.getSQLValue(
                inventory.get_TrxName(),
                "SELECT MIN(M_Locator_ID)"
                        + " FROM M_InventoryLine"
                        + " WHERE AD_Client_ID=?"
                        + " AND M_Inventory_ID=?"
                        + " AND M_Locator_ID IS NOT NULL"
                        + " AND M_Product_ID IS NOT NULL",
                inventory.getAD_Client_ID(),
                inventory.getM_Inventory_ID()
        );

        // Without such a line the after-complete step throws and no adjustment line is created.
        if (locatorId <= 0)
            throw new AdempiereException("No existe ubicacion valida en las lineas del consumo para crear la transaccion de ajuste de costo.");

        return locatorId;
    }

    private int getNextLineNo(MInventory inventory) {
        int lineNo = DB.getSQLValue(
                inventory.get_TrxName(),
                "SELECT COALESCE(MAX(Line),0)+10 FROM M_InventoryLine WHERE AD_Client_ID=? AND M_Inventory_ID=?",
                inventory.getAD_Client_ID(),
                inventory.getM_Inventory_ID()
        );

        // Falls back to 10 whenever the query yields zero or less.
        return lineNo > 0 ? lineNo : 10;
    }

    private void validateTargetProductCostExists(
            MInventory inventory,
            MProduct targetProduct,
            MAcctSchema as,
            MCostType costType,
            MCostElement costElement
    ) {
        // Counts cost records only at organization 0 and attribute set instance 0, so a cost kept
        // only for a specific organization or instance does not satisfy this check.
        int count = DB.getSQLValue(
                inventory.get_TrxName(),
                "SELECT COUNT(*)"
                        + " FROM M_Cost"
                        + " WHERE AD_Client_ID=?"
                        + " AND AD_Org_ID=0"
                        + " AND M_Product_ID=?"
                        + " AND M_AttributeSetInstance_ID=0"
                        + " AND C_AcctSchema_ID=?"
                        + " AND M_CostType_ID=?"
                        + " AND M_CostElement_ID=?",
                inventory.getAD_Client_ID(),
                targetProduct.getM_Product_ID(),
                as.getC_AcctSchema_ID(),
                costType.getM_CostType_ID(),
                costElement.getM_CostElement_ID()
        );

        if (count <= 0)
            throw new AdempiereException("El producto de cabecera no tiene costo inicializado. "
                    + "Debe inicializar el costo del producto antes de completar el consumo. "
                    + "Producto_ID=" + targetProduct.getM_Product_ID()
                    + ", Esquema Contable_ID=" + as.getC_AcctSchema_ID()
                    + ", Tipo Costo_ID=" + costType.getM_CostType_ID()
                    + ", Elemento Costo_ID=" + costElement.getM_CostElement_ID());
    }

    private void updateDistributionCostContext(MInventory inventory, MAcctSchema as, MCostType costType, MCostElement costElement) {
        // Stamps only active, unprocessed rows of this document, with the update time taken from
        // the database clock and the user from the document's UpdatedBy.
        DB.executeUpdateEx(
                "UPDATE AJ_InvCostDist"
                        + " SET C_AcctSchema_ID=?,"
                        + " M_CostType_ID=?,"
                        + " M_CostElement_ID=?,"
                        + " Updated=now(),"
                        + " UpdatedBy=?"
                        + " WHERE AD_Client_ID=?"
                        + " AND M_Inventory_ID=?"
                        + " AND IsActive='Y'"
                        + " AND Processed='N'",
                new Object[]{
                        as.getC_AcctSchema_ID(),
                        costType.getM_CostType_ID(),
                        costElement.getM_CostElement_ID(),
                        inventory.getUpdatedBy(),
                        inventory.getAD_Client_ID(),
                        inventory.getM_Inventory_ID()
                },
                inventory.get_TrxName()
        );
    }

    private BigDecimal getTotalDistributionAmt(MInventory inventory) {
        // Sums every active row of the document, processed or not; with no rows COALESCE yields 0.
        BigDecimal total = DB.getSQLValueBD(
                inventory.get_TrxName(),
                "SELECT COALESCE(SUM(Amt),0)"
                        + " FROM AJ_InvCostDist"
                        + " WHERE AD_Client_ID=?"
                        + " AND M_Inventory_ID=?"
                        + " AND IsActive='Y'",
                inventory.getAD_Client_ID(),
                inventory.getM_Inventory_ID()
        );

        return total != null ? total : Env.ZERO;
    }

    private BigDecimal getMovementQty(MInventoryLine line) {
        BigDecimal movementQty = null;

        // Internal-use quantity is tried first; an exception while reading it is treated like a
        // missing value.
        try {
            movementQty = line.getQtyInternalUse();
        } catch (Exception e) {
            movementQty = null;
        }

        // Falls back to count minus book, with null read as zero; example: count 7 and book 10
        // give -3, later used as 3.
        if (movementQty == null || movementQty.signum() == 0) {
            BigDecimal qtyCount = line.getQtyCount() != null ? line.getQtyCount() : Env.ZERO;
            BigDecimal qtyBook = line.getQtyBook() != null ? line.getQtyBook() : Env.ZERO;
            movementQty = qtyCount.subtract(qtyBook);
        }

        return movementQty;
    }

    private BigDecimal getCurrentCostPrice(MInventory inventory, int productId, int asiId) {
        // Calls the database function getcost with the product and the document's movement date.
        BigDecimal cost = DB.getSQLValueBD(
                inventory.get_TrxName(),
                "select getcost(?,?); ",
                productId,
                inventory.getMovementDate()
        );

        // A null cost becomes zero, which the caller treats as missing cost and rejects.
        return cost != null ? cost : Env.ZERO;
    }

    private void validateInventory(MInventory inventory) {
        // Rejects a null document or one that has not been saved yet.
        if (inventory == null || inventory.get_ID() <= 0)
            throw new AdempiereException("No existe documento de consumo valido.");
    }

    private int getTargetProductId(MInventory inventory) {
        // Reads the header column M_Product_ID by name; a nonpositive result switches the whole
        // validator off for that document.
        return inventory.get_ValueAsInt("M_Product_ID");
    }

    private void validateTargetProduct(MInventory inventory, int targetProductId) {
        // The target product must exist, be active and be stocked.
        MProduct product = new MProduct(inventory.getCtx(), targetProductId, inventory.get_TrxName());

        if (product.get_ID() <= 0)
            throw new AdempiereException("El producto destino informado en la cabecera no existe.");

        if (!product.isActive())
            throw new AdempiereException("El producto destino informado en la cabecera no esta activo.");

        if (!product.isStocked())
            throw new AdempiereException("El producto destino debe ser un producto almacenable.");
    }

    private void deleteDraftDistributions(MInventory inventory) {
        // Removes unprocessed rows whether active or not.
        DB.executeUpdateEx(
                "DELETE FROM AJ_InvCostDist"
                        + " WHERE AD_Client_ID=?"
                        + " AND M_Inventory_ID=?"
                        + " AND Processed='N'",
                new Object[]{
                        inventory.getAD_Client_ID(),
                        inventory.getM_Inventory_ID()
                },
                inventory.get_TrxName()
        );
    }

    private void validateGeneratedDistributions(MInventory inventory) {
        // Only active rows are counted; inactive leftovers do not satisfy this check.
        int count = DB.getSQLValue(
                inventory.get_TrxName(),
                "SELECT COUNT(*)"
                        + " FROM AJ_InvCostDist"
                        + " WHERE AD_Client_ID=?"
                        + " AND M_Inventory_ID=?"
                        + " AND IsActive='Y'",
                inventory.getAD_Client_ID(),
                inventory.getM_Inventory_ID()
        );

        if (count <= 0)
            throw new AdempiereException("No se generaron lineas de distribucion de costos. Revise que las lineas tengan producto, cantidad y costo actual.");

        BigDecimal total = getTotalDistributionAmt(inventory);

        if (total == null || total.signum() <= 0)
            throw new AdempiereException("El total distribuido debe ser mayor a cero.");
    }

    private void validateDistributionsBeforeComplete(MInventory inventory, int targetProductId) {
        int count = DB.getSQLValue(
                inventory.get_TrxName(),
                "SELECT COUNT(*)"
                        + " FROM AJ_InvCostDist"
                        + " WHERE AD_Client_ID=?"
                        + " AND M_Inventory_ID=?"
                        + " AND IsActive='Y'",
                inventory.getAD_Client_ID(),
                inventory.getM_Inventory_ID()
        );

        if (count <= 0)
            throw new AdempiereException("No existen lineas de distribucion de costos. Debe preparar el documento antes de completar.");

        // Unlike the count above, this check and the next one include inactive rows.
        int invalidQty = DB.getSQLValue(
                inventory.get_TrxName(),
                "SELECT COUNT(*)"
                        + " FROM AJ_InvCostDist"
                        + " WHERE AD_Client_ID=?"
                        + " AND M_Inventory_ID=?"
                        + " AND COALESCE(Qty,0)<>0",
                inventory.getAD_Client_ID(),
                inventory.getM_Inventory_ID()
        );

        if (invalidQty > 0)
            throw new AdempiereException("Existen lineas de distribucion con cantidad distinta de cero.");

        // Rows for another product block completion, such as rows built before the header product
        // was changed and not yet re-prepared.
        int invalidTarget = DB.getSQLValue(
                inventory.get_TrxName(),
                "SELECT COUNT(*)"
                        + " FROM AJ_InvCostDist"
                        + " WHERE AD_Client_ID=?"
                        + " AND M_Inventory_ID=?"
                        + " AND M_Product_ID<>?",
                inventory.getAD_Client_ID(),
                inventory.getM_Inventory_ID(),
                targetProductId
        );

        if (invalidTarget > 0)
            throw new AdempiereException("Existen lineas de distribucion asociadas a un producto distinto al producto destino de la cabecera.");
    }

    private boolean isHeaderAdjustmentLine(MInventoryLine line) {
        if (line == null || line.getDescription() == null)
            return false;

        // Substring match anywhere in the description, so any line mentioning the marker is
        // excluded from distribution.
        return line.getDescription().indexOf(HEADER_COST_ADJUSTMENT_TEXT) >= 0;
    }

    private MCostElement getMaterialCostElement(Properties ctx, String trxName, int adClientId) {
        // Prefers a client-specific material element over a system one (AD_Client_ID descending),
        // then the lowest ID; example: if clients 0 and 11 both have one, client 11's is chosen.
        MCostElement ce = new Query(
                ctx,
                "M_CostElement",
                "AD_Client_ID IN (0,?) AND CostElementType='M' AND IsActive='Y'",
                trxName
        )
                .setParameters(adClientId)
                .setOrderBy("AD_Client_ID DESC, M_CostElement_ID")
                .first();

        if (ce != null && ce.get_ID() > 0)
            return ce;

        throw new AdempiereException("No existe elemento de costo material activo.");
    }

    private void setOptionalValue(PO po, String columnName, Object value) {
        // Columns missing from the record's table are skipped without error.
        if (po.get_ColumnIndex(columnName) >= 0)
            po.set_ValueOfColumn(columnName, value);
    }
}
