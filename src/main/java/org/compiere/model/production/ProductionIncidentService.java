/*
 * Resolves quantity losses recorded against a production flow's finished ('T') lots by tying each
 * one to a completed inventory document whose posted stock movements really reduce that lot's
 * product and attribute set instance. details returns the caller's readable incidents, the
 * candidate inventory documents with their unallocated reduction per lot, and the references for
 * preparing a loss. prepareLoss creates a draft internal-use inventory for one incident, and
 * resolve marks an incident resolved against a completed document, optionally disposing the lot.
 * validateResolved later rechecks that resolved quantities still fit inside each document's posted
 * effect. The writing methods need an open transaction, and resolve row-locks the inventory header
 * within it.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MCharge;
import org.compiere.model.MColumn;
import org.compiere.model.MDocType;
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MLocator;
import org.compiere.model.MProduct;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.MWarehouse;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/** Database-verified quantity resolution for production incidents. */
public final class ProductionIncidentService {
    /**
     * Holds static methods only; the private constructor prevents instances.
     */
    private ProductionIncidentService() {}

    /** Authorized complete incident detail and explicit remaining allocation. */
    public static JSONObject details(Properties ctx, PO flow, String trx) {
        // Only read access is needed here, so the flow is checked with write=false.
        requireFlow(ctx, flow, false);
        JSONArray incidents = new JSONArray();
        JSONArray documents = new JSONArray();
        // Column checks run before any query, so a role missing one of these columns gets an
        // exception rather than partial JSON.
        requireReadableColumns(ctx, "AJ_ProductionIncident", "AJ_Flow_ID", "AJ_ProductionLot_ID",
                "Qty", "Reason", "IsResolved");
        requireReadableColumns(ctx, "AJ_ProductionLot", "M_Product_ID", "M_AttributeSetInstance_ID",
                "Status", "LotKind");
        // Only finished ('T') lots of this flow are loaded; they serve both incident filtering and
        // the per-lot balances below.
        List<PO> flowLots = ProductionData.list(ctx, "AJ_ProductionLot",
                "AJ_Flow_ID=? AND LotKind='T'", "AJ_ProductionLot_ID", trx, flow.get_ID());
        Map<Integer, PO> lotById = new HashMap<>();
        // lotById keeps only lots the role can read, so it also acts as the visibility filter for
        // incidents.
        for (PO lot : flowLots) if (canRead(ctx, lot)) lotById.put(lot.get_ID(), lot);
        for (PO incident : ProductionData.list(ctx, "AJ_ProductionIncident",
                "AJ_Flow_ID=? AND IsActive='Y'", "Created,AJ_ProductionIncident_ID", trx, flow.get_ID())) {
            if (!canRead(ctx, incident)) continue;
            int lotId = ProductionData.id(incident, "AJ_ProductionLot_ID");
            // An incident linked to a lot missing from lotById (unreadable or not a 'T' lot of
            // this flow) is hidden; an incident with lotId 0 stays listed with an empty lotStatus.
            if (lotId > 0 && !lotById.containsKey(lotId)) continue;
            incidents.put(new JSONObject().put("id", incident.get_ID()).put("lotId", lotId)
                    .put("qty", ProductionData.number(incident, "Qty"))
                    .put("reason", ProductionData.text(incident, "Reason"))
                    .put("lotStatus", lotId == 0 ? "" : ProductionData.text(lotById.get(lotId), "Status"))
                    .put("resolved", incident.get_ValueAsBoolean("IsResolved")));
        }
        int product = ProductionData.id(flow, "M_Product_ID");
        // Candidates are completed or closed, processed, unreversed inventories of the flow's
        // client and org that have a posted negative movement of the flow product whose attribute
        // set instance matches one of this flow's 'T' lots. The nine placeholders take client,
        // org, then three client ids, two org ids, the flow id and the product, in that order.
        String where = "AD_Client_ID=? AND AD_Org_ID=? AND DocStatus IN('CO','CL') AND Processed='Y' "
                + "AND COALESCE(Reversal_ID,0)=0 AND EXISTS(SELECT 1 FROM adempiere.M_InventoryLine il "
                + "JOIN adempiere.M_Transaction mt ON mt.M_InventoryLine_ID=il.M_InventoryLine_ID "
                + "JOIN adempiere.AJ_ProductionLot pl ON pl.M_Product_ID=mt.M_Product_ID "
                + "AND pl.M_AttributeSetInstance_ID=mt.M_AttributeSetInstance_ID "
                + "WHERE il.M_Inventory_ID=M_Inventory.M_Inventory_ID AND il.AD_Client_ID=? AND mt.AD_Client_ID=? "
                + "AND pl.AD_Client_ID=? AND mt.AD_Org_ID=? AND pl.AD_Org_ID=? AND pl.AJ_Flow_ID=? "
                + "AND pl.LotKind='T' AND mt.M_Product_ID=? AND mt.MovementQty<0)";
        // Only the 100 newest matching documents by movement date and id are considered; older
        // ones are never offered.
        List<PO> candidates = new Query(ctx, MInventory.Table_Name, where, trx)
                .setParameters(flow.getAD_Client_ID(), flow.getAD_Org_ID(), flow.getAD_Client_ID(),
                        flow.getAD_Client_ID(), flow.getAD_Client_ID(), flow.getAD_Org_ID(),
                        flow.getAD_Org_ID(), flow.get_ID(), product)
                .setOrderBy("MovementDate DESC,M_Inventory_ID DESC").setLimit(100).list();
        List<PO> authorized = new ArrayList<>();
        // Without inventory window and line-column access, the response carries the incidents and
        // an empty document list and leaves out the lossPreparation key.
        try { requireInventoryMetadata(ctx, trx); }
        catch (org.adempiere.exceptions.AdempiereException denied) {
            return new JSONObject().put("incidents", incidents).put("resolutionDocuments", documents);
        }
        // canReadInventory re-applies the header rules and record access, and swallows denials
        // instead of failing the whole response.
        for (PO document : candidates) if (canReadInventory(ctx, document, trx)) authorized.add(document);
        // Balances for all authorized documents come from two grouped queries rather than one
        // query per document.
        Map<Integer, Map<Integer, BigDecimal>> balancesByDocument = availableBalances(
                ctx, authorized, product, flow.getAD_Org_ID(), trx);
        for (PO document : authorized) {
            JSONArray balances = new JSONArray();
            for (PO lot : flowLots) {
                if (!canRead(ctx, lot)) continue;
                int asi = ProductionData.id(lot, "M_AttributeSetInstance_ID");
                // Balances are keyed by attribute set instance, so a lot is matched through its
                // ASI; a document or ASI with no entry counts as zero.
                BigDecimal available = balancesByDocument.getOrDefault(document.get_ID(), Map.of())
                        .getOrDefault(asi, BigDecimal.ZERO);
                if (available.signum() > 0) {
                    balances.put(new JSONObject().put("lotId", lot.get_ID()).put("availableQty", available));
                }
            }
            // A document is listed only when at least one readable lot still has a positive
            // unallocated quantity in it.
            if (balances.length() > 0) documents.put(new JSONObject()
                    .put("tableId", MInventory.Table_ID).put("recordId", document.get_ID())
                    .put("name", document.get_ValueAsString("DocumentNo") + " · "
                            + document.get_Value("MovementDate"))
                    .put("documentNo", document.get_ValueAsString("DocumentNo"))
                    .put("balances", balances));
        }
        return new JSONObject().put("incidents", incidents).put("resolutionDocuments", documents)
                .put("lossPreparation", preparationOptions(ctx, flow, trx));
    }

    /** Authorized active loss-preparation references usable by the role. */
    private static JSONObject preparationOptions(Properties ctx, PO flow, String trx) {
        // An empty object is returned when the role cannot open the inventory window or access
        // inventory headers and lines, so the client gets no selectable references.
        JSONObject options = new JSONObject();
        MRole role = MRole.getDefault(ctx, false);
        int window = MTable.get(ctx, MInventory.Table_ID).getAD_Window_ID();
        if (role == null || window <= 0 || !Boolean.TRUE.equals(role.getWindowAccess(window))
                || !role.isTableAccess(MInventory.Table_ID, false)
                || !role.isTableAccess(MInventoryLine.Table_ID, false)) return options;
        // Document types and charges may belong to org 0 (shared) or the flow's org, while
        // locators must belong exactly to the flow's org.
        String common = "AD_Client_ID=? AND AD_Org_ID IN(0,?) AND IsActive='Y'";
        for (String table : new String[]{MDocType.Table_Name, MCharge.Table_Name, MLocator.Table_Name}) {
            String where = common;
            if (MDocType.Table_Name.equals(table)) where += " AND DocBaseType='MMI'";
            if (MLocator.Table_Name.equals(table)) where = "AD_Client_ID=? AND AD_Org_ID=? AND IsActive='Y'";
            JSONArray values = new JSONArray();
            // Each list holds at most the first 200 active records by id, filtered to readable
            // rows; both placeholders take client then org for every table.
            for (PO reference : new Query(ctx, table, where, trx)
                    .setParameters(flow.getAD_Client_ID(), flow.getAD_Org_ID())
                    .setOrderBy(table + "_ID").setLimit(200).list()) {
                if (!canRead(ctx, reference)) continue;
                String name = ProductionData.text(reference, "Name");
                // Records with a blank Name fall back to their Value.
                if (name.isBlank()) name = ProductionData.text(reference, "Value");
                values.put(new JSONObject().put("id", reference.get_ID()).put("name", name));
            }
            // Each list is stored under its table name as the key.
            options.put(table, values);
        }
        return options;
    }

    /** Prepares, never posts, a loss document for the exact incident quantity. */
    public static int prepareLoss(Properties ctx, PO flow, JSONObject payload, String trx) {
        // The header and line are saved separately, so both must share one transaction for a
        // failure to leave neither behind.
        ProductionData.requireTransaction(trx);
        requireFlow(ctx, flow, true);
        // optInt yields 0 when incidentId is absent, and the lookup is left to reject that id.
        PO incident = ProductionData.get(ctx, "AJ_ProductionIncident", payload.optInt("incidentId"), trx);
        ProductionAccess.requireRecord(ctx, incident, false);
        // Only an active, unresolved incident of this same flow can get a loss document.
        if (ProductionData.id(incident, "AJ_Flow_ID") != flow.get_ID()
                || incident.get_ValueAsBoolean("IsResolved") || !incident.isActive()) {
            throw fail("Seleccione una incidencia pendiente de esta producción.");
        }
        // incidentLot throws when the incident has no lot or the lot, product or org does not
        // match the flow.
        PO lot = incidentLot(ctx, flow, incident, trx);
        int org = flow.getAD_Org_ID();
        int product = ProductionData.id(lot, "M_Product_ID");
        int asi = ProductionData.id(lot, "M_AttributeSetInstance_ID");
        BigDecimal qty = ProductionData.number(incident, "Qty");
        // The role must be able to read both the product and the lot's attribute set instance
        // before they are copied into the line.
        ProductionAccess.requireRecord(ctx, new MProduct(ctx, product, trx), false);
        ProductionAccess.requireRecord(ctx, new MAttributeSetInstance(ctx, asi, trx), false);
        requireReadableColumns(ctx, "M_Storage", "QtyOnHand", "M_Product_ID",
                "M_AttributeSetInstance_ID", "M_Locator_ID");
        // The loss must be positive and no larger than the lot's produced quantity; for example,
        // Qty 3 against QtyProduced 2 is rejected.
        if (qty.signum() <= 0 || qty.compareTo(ProductionData.number(lot, "QtyProduced")) > 0) {
            throw fail("La cantidad de pérdida no corresponde al lote producido.");
        }
        MRole role = MRole.getDefault(ctx, false);
        int window = MTable.get(ctx, MInventory.Table_ID).getAD_Window_ID();
        // Creating the draft needs window access plus write access to the flow's org and to
        // inventory headers and lines.
        if (window <= 0 || !Boolean.TRUE.equals(role.getWindowAccess(window))
                || !role.isOrgAccess(org, true) || !role.isTableAccess(MInventory.Table_ID, false)
                || !role.isTableAccess(MInventoryLine.Table_ID, false)) {
            throw fail("Su rol no permite preparar documentos de inventario.");
        }
        // The trailing colon keeps the prefix match exact: the marker for incident 12 ends in
        // "12:", so it cannot match the description for incident 123.
        String marker = "Incidencia de producción " + incident.get_ID() + ":";
        // Voided and reversed documents are ignored; a limit of 2 is enough to tell one match from
        // several.
        List<MInventory> existing = new Query(ctx, MInventory.Table_Name,
                "AD_Client_ID=? AND AD_Org_ID=? AND Description LIKE ? AND DocStatus NOT IN('VO','RE')", trx)
                .setParameters(flow.getAD_Client_ID(), org, marker + "%")
                .setOrderBy("M_Inventory_ID").setLimit(2).list();
        // A single unchanged draft is reused and its id returned, so repeated calls for the same
        // incident create no second document.
        if (!existing.isEmpty()) {
            MInventory draft = existing.get(0);
            ProductionAccess.requireRecord(ctx, draft, true);
            if (existing.size() > 1 || !"DR".equals(draft.getDocStatus())) {
                throw fail("La incidencia ya tiene un documento preparado; revise el documento y use Resolver con documento cuando esté completado.");
            }
            MInventoryLine[] lines = draft.getLines(true);
            // The draft must still hold exactly one line for the lot's product, ASI and full
            // incident quantity, or it is treated as edited by hand.
            if (lines.length != 1 || lines[0].getM_Product_ID() != product
                    || lines[0].getM_AttributeSetInstance_ID() != asi
                    || lines[0].getQtyInternalUse().compareTo(qty) != 0) {
                throw fail("El borrador preparado fue modificado; revíselo antes de continuar con la incidencia.");
            }
            ProductionAccess.requireRecord(ctx, lines[0], false);
            return draft.get_ID();
        }
        // Missing payload ids become 0, and the access check that follows is left to reject such
        // records.
        MLocator locator = new MLocator(ctx, payload.optInt("locatorId"), trx);
        MDocType type = new MDocType(ctx, payload.optInt("docTypeId"), trx);
        MCharge charge = new MCharge(ctx, payload.optInt("chargeId"), trx);
        for (PO reference : new PO[]{locator, type, charge}) {
            ProductionAccess.requireRecord(ctx, reference, false);
            if (!reference.isActive()) throw fail("Seleccione referencias activas para la pérdida.");
        }
        // The warehouse is taken from the chosen locator, not from the payload, so the two cannot
        // disagree.
        MWarehouse warehouse = new MWarehouse(ctx, locator.getM_Warehouse_ID(), trx);
        ProductionAccess.requireRecord(ctx, warehouse, false);
        // Locator and warehouse must be in the flow's org, the document type must be a material
        // internal-use type (MMI), and the type and charge may only be shared (org 0) or in the
        // flow's org.
        if (locator.getAD_Org_ID() != org || warehouse.getAD_Org_ID() != org
                || !warehouse.isActive() || !"MMI".equals(type.getDocBaseType())
                || (type.getAD_Org_ID() != 0 && type.getAD_Org_ID() != org)
                || (charge.getAD_Org_ID() != 0 && charge.getAD_Org_ID() != org)) {
            throw fail("Bodega, cargo o tipo documental no corresponden a esta organización.");
        }
        // On-hand stock is summed across all storage rows for the product, ASI and locator; for
        // example, rows of 2 and 3 give 5, which covers a loss of 4 but not of 6.
        BigDecimal stock = DB.getSQLValueBDEx(trx, "SELECT COALESCE(SUM(QtyOnHand),0) FROM adempiere.M_Storage "
                + "WHERE AD_Client_ID=? AND M_Product_ID=? AND M_AttributeSetInstance_ID=? AND M_Locator_ID=?",
                flow.getAD_Client_ID(), product, asi, locator.get_ID());
        if (stock.compareTo(qty) < 0) {
            throw fail("La ubicación elegida no tiene suficiente existencia del producto y lote afectados.");
        }
        MInventory inventory = new MInventory(ctx, 0, trx);
        inventory.setAD_Org_ID(org);
        inventory.setM_Warehouse_ID(warehouse.get_ID());
        inventory.setC_DocType_ID(type.get_ID());
        inventory.setDescription(marker + " " + ProductionData.text(incident, "Reason"));
        // Every writable-column check runs before the first save, so a denied column leaves
        // nothing written.
        requireWritableColumns(ctx, inventory, trx, "M_Warehouse_ID", "C_DocType_ID",
                "Description", "MovementDate");
        MInventoryLine line = new MInventoryLine(ctx, 0, trx);
        line.setAD_Org_ID(org);
        requireWritableColumns(ctx, line, trx, "M_Inventory_ID", "M_Locator_ID", "M_Product_ID",
                "M_AttributeSetInstance_ID", "C_Charge_ID", "QtyInternalUse");
        // The header is saved first because the line needs its generated M_Inventory_ID.
        inventory.saveEx();
        line.setM_Inventory_ID(inventory.get_ID());
        line.setM_Locator_ID(locator.get_ID());
        line.setM_Product_ID(product);
        line.setM_AttributeSetInstance_ID(asi);
        line.setC_Charge_ID(charge.get_ID());
        // A positive internal-use quantity is what inventoryReduction later reads as a reduction
        // (negated to -qty).
        line.setQtyInternalUse(qty);
        line.saveEx();
        return inventory.get_ID();
    }

    /** Allocates remaining physical reduction of an inventory document to an incident. */
    public static void resolve(Properties ctx, PO flow, JSONObject payload, String trx) {
        // The incident update and the optional lot disposal must commit together, so a transaction
        // is required.
        ProductionData.requireTransaction(trx);
        requireFlow(ctx, flow, true);
        // Payload ids are checked up front so that missing or non-positive values fail with a
        // clear message before any lookup.
        if (payload == null || payload.optInt("incidentId", 0) <= 0) throw fail("Seleccione la incidencia que desea resolver.");
        if (payload.optInt("resolutionTableId", 0) != MInventory.Table_ID
                || payload.optInt("resolutionRecordId", 0) <= 0) {
            throw fail("Seleccione un documento de inventario o consumo autorizado.");
        }
        // getInt cannot fail here because optInt has already confirmed a positive incidentId.
        PO incident = ProductionData.get(ctx, "AJ_ProductionIncident", payload.getInt("incidentId"), trx);
        ProductionAccess.requireRecord(ctx, incident, true);
        requireWritableColumns(ctx, incident, trx, "ResolutionTable_ID", "ResolutionRecord_ID", "IsResolved");
        // The incident must be active and belong to the same flow and org as the flow record.
        if (ProductionData.id(incident, "AJ_Flow_ID") != flow.get_ID()
                || incident.getAD_Org_ID() != flow.getAD_Org_ID() || !incident.get_ValueAsBoolean("IsActive")) {
            throw fail("La incidencia no pertenece a esta producción.");
        }
        if (incident.get_ValueAsBoolean("IsResolved")) throw fail("La incidencia ya está resuelta.");
        PO lot = incidentLot(ctx, flow, incident, trx);
        // The product comes from the incident; incidentLot has already checked that it equals both
        // the lot's and the flow's product.
        int product = ProductionData.id(incident, "M_Product_ID");
        int asi = ProductionData.id(lot, "M_AttributeSetInstance_ID");
        BigDecimal qty = ProductionData.number(incident, "Qty");
        if (qty.signum() <= 0 || qty.compareTo(ProductionData.number(lot, "QtyProduced")) > 0) {
            throw fail("Cantidad de incidencia fuera de la cantidad real del lote.");
        }
        // Quantities are compared in the product's base unit, so an incident recorded in another
        // unit is refused.
        if (ProductionData.id(incident, "C_UOM_ID") != new MProduct(ctx, product, trx).getC_UOM_ID()) {
            throw fail("La unidad de la incidencia no coincide con la cantidad base del producto.");
        }
        int inventoryId = payload.getInt("resolutionRecordId");
        // FOR UPDATE locks the inventory header row until the transaction ends, so concurrent
        // resolutions against the same document wait. The lookup is limited to the flow's client
        // and org.
        int locked = DB.getSQLValueEx(trx, "SELECT M_Inventory_ID FROM adempiere.M_Inventory "
                + "WHERE M_Inventory_ID=? AND AD_Client_ID=? AND AD_Org_ID=? FOR UPDATE",
                inventoryId, flow.getAD_Client_ID(), flow.getAD_Org_ID());
        // A missing document, or one in another client or org, yields a value other than
        // inventoryId.
        if (locked != inventoryId) {
            throw fail("El documento no pertenece a la compañía y organización de esta producción.");
        }
        MInventory inventory = new MInventory(ctx, inventoryId, trx);
        requireInventory(ctx, inventory, trx);
        // The reduction is the posted decrease for this product and ASI; with required=true a
        // document that does not reduce them throws.
        BigDecimal reduction = inventoryReduction(ctx, inventory, product, asi, trx, true);
        BigDecimal assigned = allocated(ctx, inventoryId, product, asi, trx);
        // Only the unallocated part may be claimed; for example, a reduction of 10 with 6 already
        // assigned leaves 4, so an incident of 5 is rejected.
        if (reduction.subtract(assigned).compareTo(qty) < 0) {
            throw fail("El documento no tiene reducción física disponible suficiente para esta incidencia; no puede reutilizar cantidades ya justificadas.");
        }
        // Resolved quantities on a lot may not exceed its production; for example, 3 already
        // resolved plus 2 against QtyProduced 4 gives 5, so it is rejected.
        BigDecimal resolvedLot = resolvedQuantity(ctx, lot.get_ID(), trx).add(qty);
        BigDecimal produced = ProductionData.number(lot, "QtyProduced");
        if (resolvedLot.compareTo(produced) > 0) {
            throw fail("Las incidencias resueltas excederían la cantidad real del lote.");
        }
        boolean dispose = payload.optBoolean("disposeLot", false);
        // Disposal needs a rejected ('RJ') and closed lot whose resolved incidents, including this
        // one, exactly equal its produced quantity.
        if (dispose && (!"RJ".equals(ProductionData.text(lot, "Status"))
                || !lot.get_ValueAsBoolean("IsClosed") || resolvedLot.compareTo(produced) != 0)) {
            throw fail("La disposición requiere un lote rechazado cerrado y una reducción documentada por toda su cantidad.");
        }
        // The incident records the inventory table and record ids; allocated and availableBalances
        // sum quantities by these columns.
        incident.set_ValueOfColumn("ResolutionTable_ID", MInventory.Table_ID);
        incident.set_ValueOfColumn("ResolutionRecord_ID", inventoryId);
        incident.set_ValueOfColumn("IsResolved", true);
        incident.saveEx(trx);
        if (dispose) {
            // Changing the lot's status needs write access to the lot and its Status column, which
            // is checked only when disposal is requested.
            ProductionAccess.requireRecord(ctx, lot, true);
            requireWritableColumns(ctx, lot, trx, "Status");
            lot.set_ValueOfColumn("Status", "DS");
            lot.saveEx(trx);
        }
    }

    /** Revalidates every resolved incident against its inventory document. */
    public static void validateResolved(Properties ctx, PO flow, String trx) {
        // Read access to the flow is enough; any failed check aborts with an exception instead of
        // returning a result.
        requireFlow(ctx, flow, false);
        // Resolved incidents are selected without an IsActive filter, so inactive resolved
        // incidents are rechecked too.
        for (PO incident : ProductionData.list(ctx, "AJ_ProductionIncident",
                "AJ_Flow_ID=? AND IsResolved='Y'", "AJ_ProductionIncident_ID", trx, flow.get_ID())) {
            PO lot = incidentLot(ctx, flow, incident, trx);
            // Only inventory documents are accepted as resolutions.
            if (ProductionData.id(incident, "ResolutionTable_ID") != MInventory.Table_ID) {
                throw fail("La incidencia tiene un tipo de resolución no autorizado.");
            }
            MInventory inventory = new MInventory(ctx, ProductionData.id(incident, "ResolutionRecord_ID"), trx);
            requireInventory(ctx, inventory, trx);
            if (inventory.getAD_Org_ID() != flow.getAD_Org_ID()) {
                throw fail("El documento de resolución cambió de organización.");
            }
            int product = ProductionData.id(incident, "M_Product_ID");
            int asi = ProductionData.id(lot, "M_AttributeSetInstance_ID");
            BigDecimal reduction = inventoryReduction(ctx, inventory, product, asi, trx, true);
            // The sum of all incidents allocated to this document, product and ASI must still fit
            // within the posted reduction; this holds the total, not just this incident's share.
            if (allocated(ctx, inventory.get_ID(), product, asi, trx).compareTo(reduction) > 0) {
                throw fail("Las cantidades resueltas exceden el efecto vigente del documento de inventario.");
            }
        }
    }

    private static void requireFlow(Properties ctx, PO flow, boolean write) {
        // An authenticated session needs client and role entries in the context and a positive
        // user id.
        if (ctx == null || !ctx.containsKey("#AD_Client_ID") || !ctx.containsKey("#AD_Role_ID")
                || Env.getAD_User_ID(ctx) <= 0) throw fail("Falta una sesión autenticada de compañía y rol.");
        if (flow == null) throw fail("Flujo de producción obligatorio.");
        ProductionAccess.requireRecord(ctx, flow, write);
    }

    private static PO incidentLot(Properties ctx, PO flow, PO incident, String trx) {
        // A lot id of 0 or less means the incident has no lot, and the physical checks need one.
        int id = ProductionData.id(incident, "AJ_ProductionLot_ID");
        if (id <= 0) throw fail("Vincule la incidencia a un lote terminado para verificar su disposición física.");
        PO lot = ProductionData.get(ctx, "AJ_ProductionLot", id, trx);
        ProductionAccess.requireRecord(ctx, lot, false);
        // The lot must be a 'T' lot of this flow in the same org, and incident, lot and flow must
        // all carry the same product.
        if (ProductionData.id(lot, "AJ_Flow_ID") != flow.get_ID()
                || lot.getAD_Org_ID() != flow.getAD_Org_ID()
                || !"T".equals(ProductionData.text(lot, "LotKind"))
                || ProductionData.id(lot, "M_Product_ID") != ProductionData.id(incident, "M_Product_ID")
                || ProductionData.id(incident, "M_Product_ID") != ProductionData.id(flow, "M_Product_ID")) {
            throw fail("El lote o producto de la incidencia no corresponde a esta producción.");
        }
        return lot;
    }

    /**
     * Role-level metadata is checked before the specific document header.
     */
    private static void requireInventory(Properties ctx, MInventory inventory, String trx) {
        requireInventoryMetadata(ctx, trx);
        requireInventoryHeader(ctx, inventory);
    }

    private static void requireInventoryMetadata(Properties ctx, String trx) {
        MRole role = MRole.getDefault(ctx, false);
        int window = MTable.get(ctx, MInventory.Table_Name).getAD_Window_ID();
        // A window access value that is not null means read-only access is enough; the line table
        // check likewise asks only for read access.
        if (role == null || window <= 0 || role.getWindowAccess(window) == null
                || !role.isTableAccess(MInventoryLine.Table_ID, true)) {
            throw fail("No tiene acceso a la ventana y líneas del documento de inventario.");
        }
        requireReadableColumns(ctx, MInventory.Table_Name, "DocumentNo", "MovementDate",
                "DocStatus", "Processed", "Reversal_ID");
        // Each column used by the reduction calculation must exist and be readable, or the whole
        // check fails.
        for (String column : new String[]{"M_Product_ID", "M_AttributeSetInstance_ID",
                "QtyInternalUse", "QtyBook", "QtyCount"}) {
            int id = MColumn.getColumn_ID(MInventoryLine.Table_Name, column);
            if (id <= 0 || !role.isColumnAccess(MInventoryLine.Table_ID, id, true)) {
                throw fail("No tiene acceso a las cantidades y atributos del inventario.");
            }
        }
    }

    private static void requireInventoryHeader(Properties ctx, MInventory inventory) {
        ProductionAccess.requireRecord(ctx, inventory, false);
        // Only completed or closed, processed documents with no reversal count as a valid
        // resolution.
        if (!List.of("CO", "CL").contains(inventory.getDocStatus()) || !inventory.isProcessed()
                || inventory.getReversal_ID() > 0) {
            throw fail("El inventario debe estar completado y vigente, sin anulación ni reversa.");
        }
    }

    private static boolean canReadInventory(Properties ctx, PO document, String trx) {
        // The cast holds for callers that pass rows queried from the M_Inventory table; access or
        // status failures become false.
        try { requireInventoryHeader(ctx, (MInventory) document); return true; }
        catch (org.adempiere.exceptions.AdempiereException denied) { return false; }
    }

    /**
     * Turns a record-access exception into false so that list builders can skip rows instead of
     * failing.
     */
    private static boolean canRead(Properties ctx, PO row) {
        try { ProductionAccess.requireRecord(ctx, row, false); return true; }
        catch (org.adempiere.exceptions.AdempiereException denied) { return false; }
    }

    private static BigDecimal inventoryReduction(Properties ctx, MInventory inventory, int product,
            int asi, String trx, boolean required) {
        // net accumulates posted movements for the requested ASI across all lines of the product;
        // a reduction shows up as negative.
        BigDecimal net = BigDecimal.ZERO;
        MRole role = MRole.getDefault(ctx, false);
        for (MInventoryLine line : inventory.getLines(false)) {
            if (line.getM_Product_ID() == product) {
                // A product line in another client or org, or one the role cannot read, aborts
                // rather than being silently skipped.
                if (line.getAD_Client_ID() != inventory.getAD_Client_ID()
                        || line.getAD_Org_ID() != inventory.getAD_Org_ID()
                        || !role.isRecordAccess(MInventoryLine.Table_ID, line.get_ID(), true)) {
                    throw fail("No tiene acceso a una línea del inventario vinculada al producto.");
                }
                // The expected movement is the count difference when internal use is zero, else
                // the negated internal use; for example, QtyCount 8 and QtyBook 10 give -2, and
                // QtyInternalUse 5 gives -5.
                BigDecimal nativeQty = line.getQtyInternalUse().signum() == 0
                        ? line.getQtyCount().subtract(line.getQtyBook())
                        : line.getQtyInternalUse().negate();
                // The posted total covers every ASI on the line, so the whole line must match its
                // document quantity before an ASI share is used.
                BigDecimal total = DB.getSQLValueBDEx(trx, "SELECT COALESCE(SUM(MovementQty),0) FROM "
                        + "adempiere.M_Transaction WHERE M_InventoryLine_ID=? AND AD_Client_ID=? "
                        + "AND AD_Org_ID=? AND M_Product_ID=?", line.get_ID(),
                        inventory.getAD_Client_ID(), inventory.getAD_Org_ID(), product);
                if (nativeQty.compareTo(total) != 0) {
                    throw fail("El efecto físico del inventario no coincide con sus cantidades documentadas.");
                }
                // Only movements of the requested ASI add to net, so lines for other lots of the
                // same product contribute nothing.
                BigDecimal assigned = DB.getSQLValueBDEx(trx, "SELECT COALESCE(SUM(MovementQty),0) FROM "
                        + "adempiere.M_Transaction WHERE M_InventoryLine_ID=? AND AD_Client_ID=? "
                        + "AND AD_Org_ID=? AND M_Product_ID=? AND M_AttributeSetInstance_ID=?",
                        line.get_ID(), inventory.getAD_Client_ID(), inventory.getAD_Org_ID(), product, asi);
                net = net.add(assigned);
            }
        }
        // With required set, a document with a zero or positive net movement throws instead of
        // returning zero.
        if (required && net.signum() >= 0) throw fail("El documento no reduce físicamente el producto y lote de esta incidencia.");
        // The reduction is returned as a positive magnitude; for example, net -5 becomes 5, and
        // any non-negative net becomes zero.
        return net.signum() < 0 ? net.negate() : BigDecimal.ZERO;
    }
    private static BigDecimal allocated(Properties ctx, int inventory, int product, int asi, String trx) {
        // Sums resolved incident quantities tied to this inventory document whose lot has the
        // given ASI; the lot join supplies the ASI, because incidents do not store one.
        return DB.getSQLValueBDEx(trx, "SELECT COALESCE(SUM(i.Qty),0) FROM adempiere.AJ_ProductionIncident i "
                + "JOIN adempiere.AJ_ProductionLot l ON l.AJ_ProductionLot_ID=i.AJ_ProductionLot_ID "
                + "AND l.AD_Client_ID=i.AD_Client_ID WHERE i.AD_Client_ID=? AND i.IsResolved='Y' "
                + "AND i.ResolutionTable_ID=? AND i.ResolutionRecord_ID=? AND i.M_Product_ID=? "
                + "AND l.M_AttributeSetInstance_ID=?", Env.getAD_Client_ID(ctx),
                MInventory.Table_ID, inventory, product, asi);
    }
    private static BigDecimal resolvedQuantity(Properties ctx, int lotId, String trx) {
        // Counts only resolved incidents on the lot, in the session's client, within the caller's
        // transaction.
        return DB.getSQLValueBDEx(trx, "SELECT COALESCE(SUM(Qty),0) FROM "
                + "adempiere.AJ_ProductionIncident WHERE AD_Client_ID=? "
                + "AND AJ_ProductionLot_ID=? AND IsResolved='Y'", Env.getAD_Client_ID(ctx), lotId);
    }

    private static Map<Integer, Map<Integer, BigDecimal>> availableBalances(
            Properties ctx, List<PO> documents, int product, int org, String trx) {
        // Builds document id to ASI to remaining quantity: posted reduction minus quantity already
        // allocated to resolved incidents.
        Map<Integer, Map<Integer, BigDecimal>> available = new HashMap<>();
        // An empty list returns early, which also avoids building an empty IN() list.
        if (documents.isEmpty()) return available;
        // The same placeholder list serves the line query, the movement join and the allocation
        // query, each bound with document ids in list order.
        String placeholders = String.join(",", Collections.nCopies(documents.size(), "?"));
        List<Object> parameters = new ArrayList<>();
        parameters.add(Env.getAD_Client_ID(ctx)); parameters.add(org); parameters.add(product);
        documents.forEach(document -> parameters.add(document.get_ID()));
        String lineWhere = "AD_Client_ID=? AND AD_Org_ID=? AND M_Product_ID=? AND M_Inventory_ID IN("
                + placeholders + ")";
        // The loaded lines drive the per-line access and consistency checks below.
        List<PO> lines = new Query(ctx, MInventoryLine.Table_Name, lineWhere, trx)
                .setParameters(parameters.toArray()).setOrderBy("M_Inventory_ID,M_InventoryLine_ID").list();
        Map<Integer, Map<Integer, BigDecimal>> movement = new HashMap<>();
        // Same line filter, with every column qualified by the il alias
        String sql = "SELECT il.M_InventoryLine_ID,mt.M_AttributeSetInstance_ID,SUM(mt.MovementQty) "
                + "FROM adempiere.M_InventoryLine il JOIN adempiere.M_Transaction mt "
                + "ON mt.M_InventoryLine_ID=il.M_InventoryLine_ID AND mt.AD_Client_ID=il.AD_Client_ID "
                + "AND mt.AD_Org_ID=il.AD_Org_ID AND mt.M_Product_ID=il.M_Product_ID WHERE il."
                + lineWhere.replace(" AND ", " AND il.")
                + " GROUP BY il.M_InventoryLine_ID,mt.M_AttributeSetInstance_ID";
        // The join reuses the line query's parameter list, because the qualified filter keeps the
        // same placeholders in the same order.
        try (java.sql.PreparedStatement statement = DB.prepareStatement(sql, trx)) {
            for (int i = 0; i < parameters.size(); i++) statement.setObject(i + 1, parameters.get(i));
            try (java.sql.ResultSet rows = statement.executeQuery()) {
                // movement maps each line id to its posted quantity per ASI.
                while (rows.next()) movement.computeIfAbsent(rows.getInt(1), ignored -> new HashMap<>())
                        .put(rows.getInt(2), rows.getBigDecimal(3));
            }
        } catch (java.sql.SQLException failure) {
            throw new org.adempiere.exceptions.AdempiereException("No se pudo verificar el efecto físico de los documentos.", failure);
        }
        Set<Integer> invalid = new HashSet<>();
        MRole role = MRole.getDefault(ctx, false);
        for (PO row : lines) {
            MInventoryLine line = (MInventoryLine) row;
            int doc = line.getM_Inventory_ID();
            // One unreadable product line disqualifies its whole document, because its balance
            // could not be fully verified.
            if (!role.isRecordAccess(MInventoryLine.Table_ID, line.get_ID(), true)) {
                invalid.add(doc);
                continue;
            }
            Map<Integer, BigDecimal> quantities = movement.getOrDefault(line.get_ID(), Map.of());
            BigDecimal total = quantities.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal nativeQty = line.getQtyInternalUse().signum() == 0
                    ? line.getQtyCount().subtract(line.getQtyBook())
                    : line.getQtyInternalUse().negate();
            // A line whose posted total differs from its expected movement disqualifies its
            // document; a line with no transactions has total 0, so an internal use of 5 (expected
            // -5) fails this test.
            if (total.compareTo(nativeQty) != 0) { invalid.add(doc); continue; }
            // Movements are negated and merged per document and ASI; for example, -10 on one line
            // and -2 on another, both for ASI 7, give an available 12.
            quantities.forEach((asi, qty) -> available.computeIfAbsent(doc, ignored -> new HashMap<>())
                    .merge(asi, qty.negate(), BigDecimal::add));
        }
        // Invalid documents are dropped after the loop, which also removes entries added by their
        // other valid lines.
        invalid.forEach(available::remove);
        List<Object> allocationParams = new ArrayList<>();
        allocationParams.add(Env.getAD_Client_ID(ctx)); allocationParams.add(MInventory.Table_ID);
        // Parameters follow the placeholder order: client, table id, product, then the document
        // ids.
        allocationParams.add(product); documents.forEach(doc -> allocationParams.add(doc.get_ID()));
        sql = "SELECT i.ResolutionRecord_ID,l.M_AttributeSetInstance_ID,SUM(i.Qty) "
                + "FROM adempiere.AJ_ProductionIncident i JOIN adempiere.AJ_ProductionLot l "
                + "ON l.AJ_ProductionLot_ID=i.AJ_ProductionLot_ID AND l.AD_Client_ID=i.AD_Client_ID "
                + "WHERE i.AD_Client_ID=? AND i.ResolutionTable_ID=? AND i.M_Product_ID=? AND i.IsResolved='Y' "
                + "AND i.ResolutionRecord_ID IN(" + placeholders + ") GROUP BY i.ResolutionRecord_ID,l.M_AttributeSetInstance_ID";
        try (java.sql.PreparedStatement statement = DB.prepareStatement(sql, trx)) {
            for (int i = 0; i < allocationParams.size(); i++) statement.setObject(i + 1, allocationParams.get(i));
            try (java.sql.ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    Map<Integer, BigDecimal> balances = available.get(rows.getInt(1));
                    // Allocations are subtracted only from documents still present; for example,
                    // an available 12 with 4 resolved leaves 8, and rows for removed documents are
                    // ignored.
                    if (balances != null) balances.merge(rows.getInt(2), rows.getBigDecimal(3).negate(), BigDecimal::add);
                }
            }
        } catch (java.sql.SQLException failure) {
            throw new org.adempiere.exceptions.AdempiereException("No se pudo verificar la cantidad ya vinculada a incidencias.", failure);
        }
        return available;
    }
    /**
     * Write access is required for every named column (read-only flag false); a column missing
     * from the table's metadata also fails.
     */
    private static void requireWritableColumns(Properties ctx, PO row, String trx, String... columns) {
        MRole role = MRole.getDefault(ctx, false);
        for (String column : columns) {
            int id = MColumn.getColumn_ID(row.get_TableName(), column);
            if (id <= 0 || !role.isColumnAccess(row.get_Table_ID(), id, false)) {
                throw fail("No tiene permiso para modificar la resolución o disposición del lote.");
            }
        }
    }
    /**
     * Read access is required for each column, and a missing role or unknown column fails the same
     * way.
     */
    private static void requireReadableColumns(Properties ctx, String table, String... columns) {
        MRole role = MRole.getDefault(ctx, false);
        int tableId = MTable.getTable_ID(table);
        for (String column : columns) {
            int id = MColumn.getColumn_ID(table, column);
            if (role == null || id <= 0 || !role.isColumnAccess(tableId, id, true)) {
                throw fail("No tiene acceso a los campos necesarios para consultar la resolución.");
            }
        }
    }
    /**
     * Only builds the exception; callers write "throw fail(...)" so the compiler sees the branch
     * end.
     */
    private static org.adempiere.exceptions.AdempiereException fail(String message) {
        return new org.adempiere.exceptions.AdempiereException(message);
    }
}
