/*
 * Links completed or closed customer invoices to completed or closed customer shipments, writing
 * both the invoice line's shipment line and the shipment line's invoice line. doIt selects the
 * invoices of the current client that still have an unresolved product line and passes each to
 * associateShipment. associateShipment sorts the lines into already-linked, missing-order-line and
 * pending groups, then picks exactly one shipment line per pending line by order line, product and
 * quantity. New links are saved only when every pending line of the invoice has a match;
 * completeShipmentInvoiceLink then fills the reverse field when it is empty. Each invoice yields
 * an AssociationResult that RunSummary adds to the HTML totals returned at the end.
 */
package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.process.SvrProcess;
import org.compiere.util.CLogger;
import org.compiere.util.DB;

/**
 * Asocia las líneas de factura de venta con líneas de entrega por coincidencia exacta de
 * línea de orden, producto y cantidad. Nunca se asocia solamente por producto.
 *
 * El vínculo inverso (C_InvoiceLine_ID en la línea de entrega) solo se completa cuando está vacío.
 * Ante ambigüedad, conflicto o falta de línea de orden, la factura queda para revisión manual.
 */
public class EKProcessAssociateShipmentToInvoice extends SvrProcess {
    private static final CLogger log = CLogger.getCLogger(EKProcessAssociateShipmentToInvoice.class);

    /**
     * Each constant's description is the label shown in the summary, and toHtml lists the reasons
     * in the order they are declared here.
     */
    private enum ReviewReason {
        NO_ORDER_LINE("Sin línea de orden"),
        NO_EXACT_SHIPMENT("Sin entrega disponible con la misma línea de orden, producto y cantidad"),
        AMBIGUOUS_SHIPMENT("Más de una entrega coincide"),
        INVERSE_CONFLICT("La entrega apunta a otra línea de factura"),
        INVERSE_UNRESOLVED("El vínculo de entrega no es único o ya no es válido"),
        NO_LINES("Sin líneas de factura");

        private final String description;

        ReviewReason(String description) {
            this.description = description;
        }
    }

    /**
     * Resultado de una factura. Los totales se acumulan una sola vez al cerrar cada factura.
     */
    private static final class AssociationResult {
        private int invoiceLinksCreated;
        private int shipmentLinksCreated;
        private int invoiceLinksPreserved;
        private int shipmentLinksPreserved;
        /**
         * Starts as the number of active product lines with no shipment line, counted before any
         * change, and goes down by one for each link saved.
         */
        private int pendingInvoiceLines;
        /**
         * A set, so a reason counts once per invoice even when several of its lines raise it.
         */
        private final Set<ReviewReason> reasons = new HashSet<>();
        /**
         * Plain-text messages; doIt escapes each one before adding it to the process log.
         */
        private final List<String> details = new ArrayList<>();

        /**
         * Preserved links do not count, so an invoice whose lines were all linked already is
         * reported as having no changes.
         */
        private boolean hasChanges() {
            return invoiceLinksCreated > 0 || shipmentLinksCreated > 0;
        }
    }

    /**
     * Adds up the per-invoice results of one run; reviewed counts invoices, while the link
     * counters count lines.
     */
    private static final class RunSummary {
        private int reviewed;
        private int changed;
        private int withObservations;
        private int invoiceLinksCreated;
        private int shipmentLinksCreated;
        private int invoiceLinksPreserved;
        private int shipmentLinksPreserved;
        private int pendingInvoiceLines;
        /**
         * Counts invoices rather than lines for each reason. For example, an invoice that raised
         * NO_ORDER_LINE on two lines and INVERSE_CONFLICT on one adds one to each of the two
         * entries.
         */
        private final Map<ReviewReason, Integer> reasonCounts = new LinkedHashMap<>();

        /**
         * Must be called once per invoice, after associateShipment has finished with it, or the
         * invoice and reason counts are inflated.
         */
        private void include(AssociationResult result) {
            reviewed++;
            if (result.hasChanges()) {
                changed++;
            }
            if (!result.reasons.isEmpty()) {
                withObservations++;
            }
            invoiceLinksCreated += result.invoiceLinksCreated;
            shipmentLinksCreated += result.shipmentLinksCreated;
            invoiceLinksPreserved += result.invoiceLinksPreserved;
            shipmentLinksPreserved += result.shipmentLinksPreserved;
            pendingInvoiceLines += result.pendingInvoiceLines;
            for (ReviewReason reason : result.reasons) {
                reasonCounts.put(reason, reasonCounts.getOrDefault(reason, 0) + 1);
            }
        }

        /**
         * The "without changes" figure is derived as reviewed minus changed rather than kept in
         * its own counter.
         */
        private String toHtml() {
            StringBuilder text = new StringBuilder();
            text.append("<b>Resultado de la asociación de facturas y entregas</b><br>");
            text.append("Facturas revisadas: ").append(reviewed)
                .append(" | Con cambios: ").append(changed)
                .append(" | Sin cambios: ").append(reviewed - changed)
                .append(" | Con observaciones: ").append(withObservations)
                .append("<br><br>");
            text.append("<b>Resultado por líneas</b><br>");
            text.append("Líneas de factura asociadas a una entrega: ")
                .append(invoiceLinksCreated)
                .append("<br>");
            text.append("Líneas de entrega completadas con su línea de factura: ")
                .append(shipmentLinksCreated)
                .append("<br>");
            text.append("Vínculos existentes de factura conservados: ")
                .append(invoiceLinksPreserved)
                .append("<br>");
            text.append("Campos de entrega ya informados y conservados: ")
                .append(shipmentLinksPreserved)
                .append("<br>");
            text.append("Líneas de factura que siguen sin entrega: ")
                .append(pendingInvoiceLines)
                .append("<br>");
            text.append("<br>");
            // With no invoices reviewed, reasonCounts is always empty, so this branch must be
            // tested first to pick the correct message.
            if (reviewed == 0) {
                text.append("No se encontraron facturas con asociaciones pendientes.<br>");
            } else if (reasonCounts.isEmpty()) {
                text.append("No se detectaron casos que requieran revisión.<br>");
            } else {
                text.append("<b>Motivos que requieren revisión (cantidad de facturas)</b><br>");
                // Walks the enum instead of the map so the reasons always appear in declaration
                // order, skipping those that never occurred.
                for (ReviewReason reason : ReviewReason.values()) {
                    Integer count = reasonCounts.get(reason);
                    if (count != null) {
                        text.append(reason.description).append(": ").append(count).append("<br>");
                    }
                }
                text.append("Una factura puede aparecer en más de un motivo.<br>");
            }
            text.append("El detalle por factura y línea se muestra a continuación. ");
            text.append("Los totales corresponden a las facturas revisadas en esta ejecución.");
            return text.toString();
        }
    }

    @Override
    protected void prepare() {
        // No hay parámetros del proceso
    }

    /**
     * Each selected invoice is processed in turn inside the process transaction, and one failure
     * stops the whole run. An invoice qualifies when it has a line whose shipment link is empty,
     * or one whose linked shipment line is active and has no invoice line yet.
     */
    @Override
    protected String doIt() throws Exception {
        RunSummary summary = new RunSummary();

        // Buscamos facturas de cliente completadas o cerradas con al menos una línea sin resolver.
        String sql =
                "SELECT i.C_Invoice_ID " +
                "FROM C_Invoice i " +
                "WHERE i.AD_Client_ID=? " +
                "AND i.IsActive='Y' " +
                "AND i.IsSOTrx='Y' " +
                "AND i.DocStatus IN ('CO','CL') " +
                "AND EXISTS (" +
                "    SELECT 1 FROM C_InvoiceLine il " +
                "    WHERE il.C_Invoice_ID=i.C_Invoice_ID " +
                "    AND il.IsActive='Y' " +
                "    AND COALESCE(il.M_Product_ID,0) > 0 " +
                "    AND (COALESCE(il.M_InOutLine_ID,0)=0 " +
                "    OR EXISTS (" +
                "        SELECT 1 FROM M_InOutLine linkedIOL " +
                "        WHERE linkedIOL.M_InOutLine_ID=il.M_InOutLine_ID " +
                "        AND linkedIOL.AD_Client_ID=i.AD_Client_ID " +
                "        AND linkedIOL.IsActive='Y' " +
                "        AND COALESCE(linkedIOL.C_InvoiceLine_ID,0)=0" +
                "    )) " +
                ") " +
                "ORDER BY i.C_Invoice_ID";

        // All IDs are read before any invoice is processed, so this cursor is closed before any
        // invoice or shipment line is written.
        List<Integer> invoiceIDs = new ArrayList<>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // Runs in the process transaction, so the invoices seen match the state that later
            // updates in this run work on.
            pstmt = DB.prepareStatement(sql, get_TrxName());
            pstmt.setInt(1, getAD_Client_ID());
            rs = pstmt.executeQuery();
            while (rs.next()) {
                invoiceIDs.add(rs.getInt(1));
            }
        }
        catch (Exception e) {
            log.log(Level.SEVERE, "Error buscando facturas pendientes de asociación", e);
            throw new AdempiereException("Error buscando facturas pendientes: " + e.getMessage());
        }
        finally {
            // Closes the result set and statement whether the query succeeded or failed.
            DB.close(rs, pstmt);
        }

        log.warning("Facturas encontradas para procesar: " + invoiceIDs.size());

        // Procesamos cada factura
        for (Integer invoiceID : invoiceIDs) {
            // The invoice is loaded fresh for each ID in the same transaction, so it reflects any
            // rows written earlier in the run.
            MInvoice invoice = new MInvoice(getCtx(), invoiceID, get_TrxName());
            try {
                log.info("Procesando factura " + invoice.getDocumentNo() + " C_Invoice_ID=" + invoice.getC_Invoice_ID());
                // Asociamos las líneas pendientes de esta factura y obtenemos el resultado.
                AssociationResult result = associateShipment(invoice);
                // Totals are added once per invoice, before its log lines are written, which keeps
                // them in line with the detail entries.
                summary.include(result);
                // Escaped so that characters such as < or & in document numbers or messages appear
                // literally instead of being read as markup.
                addLog(escapeHtml("Factura " + invoice.getDocumentNo() + " (ID " + invoiceID + "): "
                        + (result.hasChanges() ? "CON CAMBIOS" : "SIN CAMBIOS")
                        + " | Líneas de factura asociadas: " + result.invoiceLinksCreated
                        + " | Líneas de entrega completadas: " + result.shipmentLinksCreated
                        + " | Líneas de factura aún sin entrega: " + result.pendingInvoiceLines
                        + (result.reasons.isEmpty() ? "" : " | REQUIERE REVISIÓN")));
                for (String detail : result.details) {
                    addLog(escapeHtml("Factura " + invoice.getDocumentNo() + ": " + detail));
                }
            }
            catch (Exception e) {
                // Rethrowing ends the run at this invoice, so no summary is returned for the
                // invoices already processed.
                log.log(Level.SEVERE, "Error procesando factura " + invoice.getDocumentNo() + " C_Invoice_ID=" + invoiceID, e);
                throw e;
            }
        }

        return summary.toHtml();
    }

    /**
     * Builds the result for a single invoice. Links that already exist are handled one line at a
     * time, but new shipment links are all-or-nothing: any line without an order line, with no
     * exact match or with an ambiguous match stops the invoice before anything new is saved.
     */
    private AssociationResult associateShipment(MInvoice invoice) {
        AssociationResult result = new AssociationResult();
        MInvoiceLine[] invoiceLines = invoice.getLines();
        // An invoice with no lines at all is flagged for review instead of being treated as having
        // nothing to do.
        if (invoiceLines == null || invoiceLines.length == 0) {
            result.reasons.add(ReviewReason.NO_LINES);
            result.details.add("No se encontraron líneas para revisar.");
            return result;
        }

        // Example: three active product lines, one already linked and two without a shipment, give
        // a count of 2, which falls to 0 if both are matched and saved.
        for (MInvoiceLine line : invoiceLines) {
            if (line.isActive() && line.getM_Product_ID() > 0 && line.getM_InOutLine_ID() <= 0) {
                result.pendingInvoiceLines++;
            }
        }

        boolean missingOrderLine = false;
        List<MInvoiceLine> pendingLines = new ArrayList<>();
        for (MInvoiceLine line : invoiceLines) {
            // Inactive lines and lines without a product are left out, matching the product filter
            // in the invoice query.
            if (!line.isActive() || line.getM_Product_ID() <= 0) {
                continue;
            }

            // Caso 1: la línea de factura ya tiene entrega. No cambiamos el vínculo directo;
            // solo completamos el inverso si la entrega todavía no tiene factura.
            if (line.getM_InOutLine_ID() > 0) {
                // Counted and handled right away, even when the invoice later stops on another
                // line, so the reverse field can still be filled for existing links.
                result.invoiceLinksPreserved++;
                completeShipmentInvoiceLink(invoice, line, result);
                continue;
            }

            // Caso 2: la línea de orden no está informada.
            // En esa situación no se busca solamente por producto.
            if (line.getC_OrderLine_ID() <= 0) {
                log.info("Factura " + invoice.getDocumentNo() + ": C_InvoiceLine_ID="
                    + line.getC_InvoiceLine_ID() + " sin línea de orden; no se asocia solamente por producto.");
                // Recorded rather than returned at once, so the remaining already-linked lines
                // still get their reverse-field check before the invoice stops.
                missingOrderLine = true;
                result.reasons.add(ReviewReason.NO_ORDER_LINE);
                result.details.add(lineDescription(line)
                        + ": sin línea de orden. Se conserva sin entrega; no se busca solamente por producto.");
                continue;
            }

            // Caso 3: la línea necesita una entrega con la misma línea de orden, producto y cantidad.
            pendingLines.add(line);
        }

        // When this returns, the Case 1 work above has already run; only new invoice-side links
        // are skipped.
        if (missingOrderLine || pendingLines.isEmpty()) {
            if (missingOrderLine) {
                result.details.add("No se crearon nuevos vínculos desde la factura porque falta la línea de orden"
                        + " en al menos una línea. Las entregas ya vinculadas se revisaron por separado.");
            }
            return result;
        }

        // Cargamos las entregas de cliente completadas o cerradas del mismo tercero que:
        // - comparten línea de orden con alguna línea pendiente de esta factura,
        // - no tienen ninguna línea de factura que ya apunte a ellas.
        String sql =
                "SELECT iol.M_InOutLine_ID " +
                "FROM M_InOutLine iol " +
                "INNER JOIN M_InOut io ON io.M_InOut_ID=iol.M_InOut_ID " +
                "WHERE io.AD_Client_ID=? " +
                "AND iol.AD_Client_ID=? " +
                "AND io.C_BPartner_ID=? " +
                "AND io.IsActive='Y' " +
                "AND iol.IsActive='Y' " +
                "AND io.IsSOTrx='Y' " +
                "AND io.DocStatus IN ('CO','CL') " +
                "AND EXISTS (" +
                "    SELECT 1 FROM C_InvoiceLine il " +
                "    WHERE il.C_Invoice_ID=? " +
                "    AND il.IsActive='Y' " +
                "    AND COALESCE(il.M_InOutLine_ID,0)=0 " +
                "    AND il.M_Product_ID > 0 " +
                "    AND il.C_OrderLine_ID=iol.C_OrderLine_ID" +
                ") " +
                "AND NOT EXISTS (" +
                "    SELECT 1 FROM C_InvoiceLine linked " +
                "    WHERE linked.M_InOutLine_ID=iol.M_InOutLine_ID " +
                ") " +
                "ORDER BY io.MovementDate, io.M_InOut_ID, iol.Line, iol.M_InOutLine_ID";

        // The header and the line are both limited to the invoice's client, and only active lines
        // qualify. The EXISTS test reads the pending lines from the database, not from the loaded
        // objects, and the ordering fixes the scan order used for matching below.
        List<Integer> inOutLineIDs = new ArrayList<>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = DB.prepareStatement(sql, get_TrxName());
            // The client ID is bound twice, once for the shipment header and once for the shipment
            // line.
            pstmt.setInt(1, invoice.getAD_Client_ID());
            pstmt.setInt(2, invoice.getAD_Client_ID());
            pstmt.setInt(3, invoice.getC_BPartner_ID());
            pstmt.setInt(4, invoice.getC_Invoice_ID());
            rs = pstmt.executeQuery();
            while (rs.next()) {
                inOutLineIDs.add(rs.getInt("M_InOutLine_ID"));
            }
        }
        catch (Exception e) {
            log.log(Level.SEVERE, "Error buscando entregas de C_Invoice_ID=" + invoice.getC_Invoice_ID(), e);
            throw new AdempiereException("Error buscando líneas de entrega: " + e.getMessage());
        }
        finally {
            DB.close(rs, pstmt);
        }

        // Each candidate is loaded in full so its order line, product, quantity and reverse field
        // can be compared in memory.
        List<MInOutLine> shipmentLines = new ArrayList<>();
        for (Integer lineID : inOutLineIDs) {
            shipmentLines.add(new MInOutLine(getCtx(), lineID, get_TrxName()));
        }

        // A linked map, so links are saved in the order of the pending invoice lines.
        Map<MInvoiceLine, MInOutLine> matches = new LinkedHashMap<>();
        // Stops one shipment line from matching two invoice lines. Example: if line A has a single
        // exact candidate S, then a later line B with the same order line, product and quantity
        // skips S and needs another candidate.
        Set<Integer> usedShipmentLines = new HashSet<>();
        // Una línea de entrega coincide solo si tiene la misma línea de orden, producto y cantidad.
        for (MInvoiceLine invoiceLine : pendingLines) {
            MInOutLine matchedLine = null;
            boolean occupiedExactMatch = false;
            for (MInOutLine shipmentLine : shipmentLines) {
                if (usedShipmentLines.contains(shipmentLine.getM_InOutLine_ID())) {
                    continue;
                }

                // The reverse field is read through the generic getter, and 0 means it is empty.
                int linkedInvoiceLineID = shipmentLine.get_ValueAsInt("C_InvoiceLine_ID");
                // A shipment line whose reverse field already names this same invoice line stays
                // usable; only a reference to a different line rules it out.
                if (linkedInvoiceLineID > 0 && linkedInvoiceLineID != invoiceLine.getC_InvoiceLine_ID()) {
                    // La entrega ya apunta a otra línea de factura: no se usa, pero se
                    // recuerda si habría coincidido exactamente para informar el conflicto.
                    if (invoiceLine.getC_OrderLine_ID() == shipmentLine.getC_OrderLine_ID()
                            && invoiceLine.getM_Product_ID() == shipmentLine.getM_Product_ID()
                            && invoiceLine.getQtyInvoiced().compareTo(shipmentLine.getMovementQty()) == 0) {
                        occupiedExactMatch = true;
                    }
                    continue;
                }
                // The quantity check uses compareTo, which ignores scale, so an invoiced quantity
                // of 5 matches a movement quantity of 5.00.
                if (invoiceLine.getC_OrderLine_ID() == shipmentLine.getC_OrderLine_ID()
                        && invoiceLine.getM_Product_ID() == shipmentLine.getM_Product_ID()
                        && invoiceLine.getQtyInvoiced().compareTo(shipmentLine.getMovementQty()) == 0) {
                    // Example: two invoice lines for 5 units of one order line and two open
                    // shipment lines of 5 units each; the first invoice line sees both shipment
                    // lines and stops here, so the invoice is left for review.
                    if (matchedLine != null) {
                        log.info("Factura " + invoice.getDocumentNo() + ": coincidencia ambigua para C_InvoiceLine_ID="
                                + invoiceLine.getC_InvoiceLine_ID() + ", entregas="
                                + matchedLine.getM_InOutLine_ID() + " y " + shipmentLine.getM_InOutLine_ID()
                                + ". No se guardan nuevas asociaciones en esta factura.");
                        result.reasons.add(ReviewReason.AMBIGUOUS_SHIPMENT);
                        result.details.add(lineDescription(invoiceLine) + ": coinciden varias entregas (ID de línea "
                                + matchedLine.getM_InOutLine_ID() + " y " + shipmentLine.getM_InOutLine_ID()
                                + "). No se crearon nuevos vínculos desde esta factura; revisar la coincidencia.");
                        // Returning here happens before the save loop, so no new link from this
                        // invoice is written, including matches already found for earlier lines.
                        return result;
                    }
                    matchedLine = shipmentLine;
                }
            }

            if (matchedLine == null) {
                // Si una línea pendiente no tiene entrega exacta, no se graba ninguna
                // asociación nueva de esta factura, para no dejar asociaciones parciales.
                log.info("Factura " + invoice.getDocumentNo() + ": sin entrega disponible con coincidencia exacta para C_InvoiceLine_ID="
                        + invoiceLine.getC_InvoiceLine_ID() + " C_OrderLine_ID=" + invoiceLine.getC_OrderLine_ID()
                        + " producto=" + invoiceLine.getM_Product_ID() + " cantidad=" + invoiceLine.getQtyInvoiced()
                        + ". No se guardan nuevas asociaciones en esta factura.");
                // A conflict is reported only when an exact match existed but was taken by another
                // invoice line; otherwise no candidate fitted at all.
                result.reasons.add(occupiedExactMatch
                        ? ReviewReason.INVERSE_CONFLICT
                        : ReviewReason.NO_EXACT_SHIPMENT);
                result.details.add(lineDescription(invoiceLine)
                        + (occupiedExactMatch
                                ? ": existe una entrega coincidente, pero su Línea de Factura apunta a otra línea. Se conserva ese valor. "
                                : ": no hay entrega disponible con la misma línea de orden, producto y cantidad. ")
                        + "No se crearon nuevos vínculos desde esta factura. La revisión se detuvo en esta línea; las restantes pueden requerir revisión.");
                return result;
            }

            // Only reached when exactly one unused candidate matched this line.
            matches.put(invoiceLine, matchedLine);
            usedShipmentLines.add(matchedLine.getM_InOutLine_ID());
        }

        // Todas las líneas pendientes tienen entrega exacta: se graban los vínculos.
        for (Map.Entry<MInvoiceLine, MInOutLine> entry : matches.entrySet()) {
            MInvoiceLine invoiceLine = entry.getKey();
            MInOutLine shipmentLine = entry.getValue();

            // Must be saved before the reverse update, because that UPDATE only proceeds when the
            // invoice line's stored shipment link points at the shipment line.
            invoiceLine.setM_InOutLine_ID(shipmentLine.getM_InOutLine_ID());
            invoiceLine.saveEx();
            result.invoiceLinksCreated++;
            // Cancels the line's share in the initial pending count, so the count reports only
            // lines still without a shipment.
            result.pendingInvoiceLines--;
            result.details.add(lineDescription(invoiceLine)
                    + ": se asoció a la entrega (ID de línea "
                    + shipmentLine.getM_InOutLine_ID()
                    + ").");
            // El vínculo inverso no reemplaza un valor existente; si está vacío, lo completa.
            completeShipmentInvoiceLink(invoice, invoiceLine, result);
            log.info("Factura=" + invoice.getDocumentNo() + " C_InvoiceLine_ID=" + invoiceLine.getC_InvoiceLine_ID()
                    + " -> M_InOutLine_ID=" + shipmentLine.getM_InOutLine_ID());
        }

        // The number of new invoice links equals the number of saved matches, because the method
        // returned early if any pending line had no match.
        log.info("Factura " + invoice.getDocumentNo() + ": nuevas líneas de factura asociadas="
                + matches.size() + " | Líneas de entrega completadas=" + result.shipmentLinksCreated);
        return result;
    }

    /**
     * Fills the shipment line's invoice line with one guarded UPDATE. The row changes only if it
     * is active, belongs to the invoice's client, has an empty reverse field, is the one this
     * invoice line points to in the database, and no other invoice line points to it. Returns true
     * only when a row was updated. Otherwise it reloads the shipment line and records the outcome
     * as preserved, in conflict or unresolved.
     */
    private boolean completeShipmentInvoiceLink(MInvoice invoice, MInvoiceLine invoiceLine, AssociationResult result) {
        // El vínculo vive en la entrega. Solo se completa si está vacío, para no mover una
        // Línea de Entrega ya facturada a una línea de factura distinta.
        String sql =
                "UPDATE M_InOutLine " +
                "SET C_InvoiceLine_ID=?, Updated=CURRENT_TIMESTAMP, UpdatedBy=? " +
                "WHERE M_InOutLine_ID=? " +
                "AND AD_Client_ID=? " +
                "AND IsActive='Y' " +
                "AND COALESCE(C_InvoiceLine_ID,0)=0 " +
                "AND EXISTS (" +
                "    SELECT 1 FROM C_InvoiceLine il " +
                "    WHERE il.C_InvoiceLine_ID=? " +
                "    AND il.AD_Client_ID=M_InOutLine.AD_Client_ID " +
                "    AND il.M_InOutLine_ID=M_InOutLine.M_InOutLine_ID" +
                ") " +
                "AND NOT EXISTS (" +
                "    SELECT 1 FROM C_InvoiceLine otherIL " +
                "    WHERE otherIL.M_InOutLine_ID=M_InOutLine.M_InOutLine_ID " +
                "    AND otherIL.C_InvoiceLine_ID<>?" +
                ")";
        PreparedStatement pstmt = null;
        try {
            pstmt = DB.prepareStatement(sql, get_TrxName());
            // Parameter 1 is the value written, and parameters 5 and 6 are the same invoice line
            // ID, used for the "points here" test and the "no other line" test.
            pstmt.setInt(1, invoiceLine.getC_InvoiceLine_ID());
            pstmt.setInt(2, getAD_User_ID());
            pstmt.setInt(3, invoiceLine.getM_InOutLine_ID());
            pstmt.setInt(4, invoice.getAD_Client_ID());
            pstmt.setInt(5, invoiceLine.getC_InvoiceLine_ID());
            pstmt.setInt(6, invoiceLine.getC_InvoiceLine_ID());
            // Zero rows means one of the guards failed; the checks below tell a filled field apart
            // from the other failures.
            if (pstmt.executeUpdate() == 0) {
                log.info("Entrega M_InOutLine_ID=" + invoiceLine.getM_InOutLine_ID()
                        + ": sin cambios; Línea de Factura ya tiene valor o el vínculo no es único/válido.");
                // Se relee la entrega para informar por qué no se actualizó.
                MInOutLine shipmentLine = new MInOutLine(getCtx(), invoiceLine.getM_InOutLine_ID(), get_TrxName());
                // Read after the failed UPDATE in the same transaction, so it shows the value that
                // blocked the write.
                int existingInvoiceLineID = shipmentLine.get_ValueAsInt("C_InvoiceLine_ID");
                // Any existing value counts as preserved, whether it names this invoice line or
                // another one.
                if (existingInvoiceLineID > 0) {
                    result.shipmentLinksPreserved++;
                    if (existingInvoiceLineID == invoiceLine.getC_InvoiceLine_ID()) {
                        result.details.add(lineDescription(invoiceLine)
                                + ": la entrega (ID de línea " + invoiceLine.getM_InOutLine_ID()
                                + ") ya apunta a esta línea de factura. Sin cambios.");
                        return false;
                    }
                    result.reasons.add(ReviewReason.INVERSE_CONFLICT);
                    result.details.add(lineDescription(invoiceLine)
                            + ": la entrega (ID de línea " + invoiceLine.getM_InOutLine_ID()
                            + ") ya apunta a otra línea de factura (ID " + existingInvoiceLineID
                            + "). Se conserva el valor existente.");
                    return false;
                }
                // The field is empty but the guards still failed: for example, another invoice
                // line also points at this shipment line, or the shipment line is inactive or
                // belongs to another client.
                result.reasons.add(ReviewReason.INVERSE_UNRESOLVED);
                result.details.add(lineDescription(invoiceLine)
                        + ": no se completó Línea de Factura en la entrega"
                        + " (ID de línea " + invoiceLine.getM_InOutLine_ID() + "). El vínculo no es único o ya no "
                        + "cumple las condiciones de actualización; puede estar compartido por varias líneas, "
                        + "inactivo o no ser válido para esta compañía.");
                return false;
            }
            // Counted only when exactly one row was updated, since the update is keyed on a single
            // shipment line ID.
            result.shipmentLinksCreated++;
            result.details.add(lineDescription(invoiceLine)
                    + ": se completó Línea de Factura en la entrega (ID de línea "
                    + invoiceLine.getM_InOutLine_ID() + ").");
            log.info("Entrega M_InOutLine_ID=" + invoiceLine.getM_InOutLine_ID()
                    + " -> C_InvoiceLine_ID=" + invoiceLine.getC_InvoiceLine_ID());
            return true;
        }
        catch (Exception e) {
            // Database errors are wrapped and rethrown, which ends the invoice and, through doIt,
            // the whole run.
            log.log(Level.SEVERE, "Error completando Línea de Factura en M_InOutLine_ID="
                    + invoiceLine.getM_InOutLine_ID(), e);
            throw new AdempiereException("Error asociando entrega con línea de factura: " + e.getMessage());
        }
        finally {
            // No result set was opened, so only the statement is closed.
            DB.close(null, pstmt);
        }
    }

    /**
     * toPlainString keeps the quantity out of exponent notation; for example, a value held as 1E+1
     * is shown as "10".
     */
    private static String lineDescription(MInvoiceLine line) {
        return "Línea " + line.getLine() + " (ID " + line.getC_InvoiceLine_ID()
                + ", línea de orden " + line.getC_OrderLine_ID()
                + ", producto " + line.getM_Product_ID()
                + ", cantidad " + line.getQtyInvoiced().toPlainString() + ")";
    }

    /**
     * The ampersand is replaced first; otherwise the ampersands added by the later replacements
     * would be escaped again, turning "<" into "&amp;lt;".
     */
    private static String escapeHtml(String value) {
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
