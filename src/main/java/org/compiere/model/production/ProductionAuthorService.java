/*
 * Links an author partner to the lot or serial attribute instance of each finished-product line of
 * a production that is still pending. assign checks its inputs, locks the production header row
 * with SELECT ... FOR UPDATE in the caller's transaction and reloads it. It then walks the
 * end-product lines: each may first get its blank attribute set filled by repairUnsetAttributeSet,
 * is checked by ProductAttributeIdentityService, and is given the partner through
 * AttributeLookupService under the "AUTHOR" role. repairUnsetAttributeSet relies on
 * hasExternalReference to refuse instances used anywhere else. Every query and save runs in
 * trxName, so the row locks last until that transaction ends.
 */
package org.compiere.model.production;

import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.AttributeLookupService;
import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MColumn;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Assigns the author partner to the attribute set instances of the
 * finished products of a pending production.
 */
public final class ProductionAuthorService
{
    /**
     * Only static helpers exist here, so no instance is ever made.
     */
    private ProductionAuthorService()
    {
        super();
    }

    /**
     * Throws AdempiereException when trxName is blank, makerId is not positive, the production is
     * processed, or no end-product line qualifies. A failure partway through the loop leaves
     * earlier lines' partner assignments already written in trxName, so committing or rolling them
     * back is up to the caller.
     */
    public static void assign(Properties ctx,
                              int productionId,
                              int makerId,
                              String trxName)
    {
        // The FOR UPDATE locks taken below only last as long as a transaction, so a call without
        // one is refused up front.
        if (trxName == null || trxName.trim().isEmpty())
            throw new AdempiereException("La asignación del autor requiere la transacción de producción.");
        if (makerId <= 0)
            throw new AdempiereException("Seleccione un autor/proveedor.");

        // Loading and checking the production before locking makes a missing or inaccessible id
        // fail before any row lock is taken.
        MProduction production = ProductionAccess.requireProduction(ctx,
            productionId, true, trxName);
        // The value returned is not used; the query exists for its row lock, scoped to the context
        // client. A second assign on the same production waits here until the first transaction
        // ends.
        DB.getSQLValueEx(trxName,
            "SELECT M_Production_ID FROM adempiere.M_Production "
                + "WHERE M_Production_ID=? AND AD_Client_ID=? FOR UPDATE",
            Integer.valueOf(productionId), Integer.valueOf(Env.getAD_Client_ID(ctx)));
        // Reloading after the lock makes the Processed flag reflect anything another transaction
        // committed while this one waited.
        production = ProductionAccess.requireProduction(ctx, productionId, true, trxName);
        if (production.isProcessed())
            throw new AdempiereException("Solo puede asignar autor a producciones pendientes.");

        int outputs = 0;
        for (MProductionLine line : production.getLines())
        {
            // Only end-product lines with a non-zero movement quantity are handled. A line with
            // quantity 0 is neither assigned nor counted.
            if (!line.isEndProduct()
                || line.getMovementQty().signum() == 0)
                continue;
            ProductionAccess.requireRecord(ctx, line, true);
            int asiId = line.getM_AttributeSetInstance_ID();
            if (asiId <= 0)
                throw new AdempiereException("Asigne lote/serie al producto terminado antes de asignar su autor.");
            // The repair runs before requireSelection so that the instance already carries the
            // product's attribute set when the selection is checked.
            repairUnsetAttributeSet(ctx, production, line, trxName);
            ProductAttributeIdentityService.requireSelection(ctx,
                line.getM_Product_ID(), asiId, trxName);
            AttributeLookupService.assignIdentityPartner(ctx, asiId,
                "AUTHOR", makerId, trxName);
            ++outputs;
        }
        // For example, a production whose only end-product line has quantity 0 reaches this point
        // with outputs still 0.
        if (outputs == 0)
            throw new AdempiereException("La producción no tiene productos terminados para asignar autor.");
    }

    /**
     * Ensures the line's attribute instance uses the product's attribute set. It returns if the
     * set already matches, fails if it differs, and otherwise fills the set in only when the
     * instance is unused and unshared.
     */
    private static void repairUnsetAttributeSet(Properties ctx,
                                                MProduction production,
                                                MProductionLine line,
                                                String trxName)
    {
        MProduct product = new MProduct(ctx, line.getM_Product_ID(), trxName);
        ProductionAccess.requireRecord(ctx, product, false);
        int productSet = product.getM_AttributeSet_ID();
        if (productSet <= 0)
            throw new AdempiereException("El producto terminado no tiene un conjunto de atributos configurado.");
        MAttributeSetInstance asi = new MAttributeSetInstance(
            ctx, line.getM_AttributeSetInstance_ID(), trxName);
        ProductionAccess.requireRecord(ctx, asi, true);
        // An instance already bound to another set cannot be fixed here; the user has to pick a
        // different instance.
        if (asi.getM_AttributeSet_ID() != 0
            && asi.getM_AttributeSet_ID() != productSet)
            throw new AdempiereException("La instancia del producto terminado usa un conjunto de atributos distinto; seleccione una instancia del producto.");
        if (asi.getM_AttributeSet_ID() != 0)
            return;

        // Writing M_AttributeSet_ID needs both table and column access for the default role. An
        // unresolvable column id counts as no access.
        MRole role = MRole.getDefault(ctx, false);
        int tableId = MAttributeSetInstance.Table_ID;
        int columnId = MColumn.getColumn_ID("M_AttributeSetInstance",
            "M_AttributeSet_ID");
        if (role == null
            || !role.isTableAccess(tableId, false)
            || columnId <= 0
            || !role.isColumnAccess(tableId, columnId, false))
            throw new AdempiereException("El rol no puede completar el conjunto de atributos del producto terminado.");

        // Locks the instance row for the current client. If the instance belongs to another
        // client, no row matches, the value returned differs from the id, and the call fails.
        int currentId = DB.getSQLValueEx(trxName,
            "SELECT M_AttributeSetInstance_ID FROM adempiere.M_AttributeSetInstance "
                + "WHERE M_AttributeSetInstance_ID=? AND AD_Client_ID=? FOR UPDATE",
            Integer.valueOf(asi.get_ID()),
            Integer.valueOf(Env.getAD_Client_ID(ctx)));
        if (currentId != asi.get_ID())
            throw new AdempiereException("La instancia de atributos no pertenece a la compañía actual.");
        // Re-reads after the lock because another transaction may have set the attribute set while
        // this one was waiting.
        asi = new MAttributeSetInstance(ctx, asi.get_ID(), trxName);
        ProductionAccess.requireRecord(ctx, asi, true);
        if (asi.getM_AttributeSet_ID() != 0)
        {
            if (asi.getM_AttributeSet_ID() != productSet)
                throw new AdempiereException("La instancia del producto terminado usa un conjunto de atributos distinto; seleccione una instancia del producto.");
            return;
        }
        // An instance that already has a lot, attribute values, material transactions or any
        // outside reference counts as historical or shared, so its set is left untouched.
        if (asi.getM_Lot_ID() > 0
            || DB.getSQLValueEx(trxName,
            "SELECT COUNT(*) FROM adempiere.M_AttributeInstance "
                + "WHERE M_AttributeSetInstance_ID=?",
            Integer.valueOf(asi.get_ID())) > 0
            || DB.getSQLValueEx(trxName,
            "SELECT COUNT(*) FROM adempiere.M_Transaction "
                + "WHERE M_AttributeSetInstance_ID=? AND AD_Client_ID=?",
            Integer.valueOf(asi.get_ID()),
            Integer.valueOf(Env.getAD_Client_ID(ctx))) > 0
            || hasExternalReference(trxName, production.get_ID(),
                line.getM_Product_ID(), asi.get_ID()))
            throw new AdempiereException("No se puede completar una instancia de atributos histórica o compartida.");

        asi.setM_AttributeSet_ID(productSet);
        asi.saveEx();
    }

    /**
     * Returns true as soon as any use of the instance is found outside this production's own
     * end-product line for this product. For example, the same instance on a component line of
     * this production matches, because IsEndProduct is not 'Y' there. These counts are not
     * filtered by client.
     */
    private static boolean hasExternalReference(String trxName,
                                                int productionId,
                                                int productId,
                                                int asiId)
    {
        if (DB.getSQLValueEx(trxName,
            "SELECT COUNT(*) FROM adempiere.M_ProductionLine "
                + "WHERE M_AttributeSetInstance_ID=? AND NOT "
                + "(M_Production_ID=? AND M_Product_ID=? AND IsEndProduct='Y')",
            Integer.valueOf(asiId), Integer.valueOf(productionId),
            Integer.valueOf(productId)) > 0)
            return true;
        // The table names are fixed constants joined into the SQL; only the instance id is bound
        // as a parameter.
        String[] checks = {
            "M_Storage", "M_InOutLine", "M_MovementLine",
            "M_InventoryLine", "C_OrderLine", "C_InvoiceLine" };
        for (String table : checks)
            if (DB.getSQLValueEx(trxName,
                "SELECT COUNT(*) FROM adempiere." + table
                    + " WHERE M_AttributeSetInstance_ID=?",
                Integer.valueOf(asiId)) > 0)
                return true;
        return DB.getSQLValueEx(trxName,
            "SELECT COUNT(*) FROM adempiere.AJ_ProductASI "
                + "WHERE M_AttributeSetInstance_ID=?",
            Integer.valueOf(asiId)) > 0;
    }
}
