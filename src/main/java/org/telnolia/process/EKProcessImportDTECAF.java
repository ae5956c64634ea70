/*
 * Imports a CAF XML file from a server path into an existing AJ_DTECAF record. prepare captures
 * the record ID and the FileName parameter. doIt checks both, loads the record and its
 * organization, and reads the file. It parses the file with DOCTYPE declarations and external
 * entities turned off, then takes the issuer RUT, DTE type, authorization date and folio range
 * from it. It rejects a CAF whose issuer RUT differs from the organization's EK_Value, or whose
 * range overlaps another active CAF of the same type in the same client and organization.
 * Otherwise it writes the parsed values and the whole XML text onto the record and saves it.
 */
package org.telnolia.process;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MOrg;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EKProcessImportDTECAF extends SvrProcess {

    /**
     * Stays 0 until prepare runs; doIt refuses any value of 0 or less, which is what an unsaved
     * record gives.
     */
    private int p_AJ_DTECAF_ID = 0;
    /**
     * Stays null when the parameter is absent or not a String, and doIt then rejects the run.
     */
    private String p_FileName = null;

    @Override
    protected void prepare() {

        // The record ID comes from the window the process was started on.
        p_AJ_DTECAF_ID = getRecord_ID();

        for (ProcessInfoParameter para : getParameter()) {

            String name = para.getParameterName();

            if ("FileName".equals(name)) {

                Object value = para.getParameter();

                // A non-String value is ignored rather than converted.
                if (value instanceof String) {
                    p_FileName = (String) value;
                }

            }

        }

    }

    @Override
    protected String doIt() throws Exception {

        if (p_AJ_DTECAF_ID <= 0) {
            throw new AdempiereException(
                    "Debe guardar el registro CAF antes de importar el archivo.");
        }

        if (p_FileName == null || p_FileName.trim().isEmpty()) {
            throw new AdempiereException(
                    "Debe seleccionar un archivo CAF XML.");
        }

        // The record is loaded through MTable as a generic PO, so every column below is read and
        // written by name.
        PO cafRecord = MTable.get(getCtx(), "AJ_DTECAF")
                .getPO(p_AJ_DTECAF_ID, get_TrxName());

        if (cafRecord == null || cafRecord.get_ID() <= 0) {
            throw new AdempiereException(
                    "No se encontró el registro AJ_DTECAF.");
        }

        int orgId = cafRecord.get_ValueAsInt("AD_Org_ID");

        if (orgId <= 0) {
            throw new AdempiereException("Debe seleccionar una organización.");
        }

        // The organization is needed only for its EK_Value, which is compared against the CAF
        // issuer RUT further down.
        MOrg org = new MOrg(getCtx(), orgId, get_TrxName());

        byte[] xmlBytes;

        try {
            Path filePath = Paths.get(p_FileName);
            // Relative paths, directories and missing files are rejected. The AdempiereException
            // thrown here is not caught by the catch below, which only takes InvalidPathException
            // and IOException, so it reaches the caller with its own message.
            if (!filePath.isAbsolute() || !Files.isRegularFile(filePath)) {
                throw new AdempiereException(
                        "El archivo CAF temporal no existe en el servidor.");
            }
            xmlBytes = Files.readAllBytes(filePath);
        } catch (InvalidPathException | IOException e) {
            throw new AdempiereException(
                    "No fue posible leer el archivo CAF temporal del servidor.",
                    e);
        }

        if (xmlBytes.length == 0) {
            throw new AdempiereException("El archivo CAF XML está vacío.");
        }

        // This copy is what gets stored in CAF_XML when the XML declares no encoding. The parser
        // below reads the raw bytes, so it follows the encoding declared in the XML itself.
        String xmlCompleto = new String(xmlBytes, StandardCharsets.UTF_8);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // The features are set one after another, so if an earlier call throws because the
            // parser does not support it, the later ones are never applied. The catch only logs
            // this, and parsing goes on with whatever settings took effect.
            factory.setFeature(
                    "http://apache.org/xml/features/disallow-doctype-decl",
                    true);
            factory.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            factory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
            factory.setExpandEntityReferences(false);
        } catch (Exception e) {
            log.warning("No fue posible configurar todas las protecciones XML: "
                    + e.getMessage());
        }
        DocumentBuilder builder = factory.newDocumentBuilder();

        Document document;
        try {
            // Parse errors are reported with the parser's message only; the original exception is
            // not attached as the cause.
            document = builder
                    .parse(new ByteArrayInputStream(xmlBytes));
        } catch (Exception e) {
            throw new AdempiereException(
                    "El archivo seleccionado no contiene un XML CAF válido: "
                            + e.getMessage());
        }

        // Merges adjacent text nodes, so getTextContent returns each value in one piece.
        document.getDocumentElement().normalize();

        // The stored copy uses the encoding that the file declares, as the parser did.
        String xmlEncoding = document.getXmlEncoding();
        if (xmlEncoding != null) {
            xmlCompleto = new String(xmlBytes, Charset.forName(xmlEncoding));
        }

        // The CAF element is searched for anywhere in the document, not only as the root. Its
        // presence is the only thing checked.
        NodeList cafNodes = document.getElementsByTagName("CAF");

        if (cafNodes == null || cafNodes.getLength() == 0) {
            throw new AdempiereException(
                    "El archivo seleccionado no contiene el nodo CAF.");
        }

        // Each of these takes the first matching element anywhere in the document, in document
        // order, and returns null when none exists.
        String rutEmisor = getText(document, "RE");
        String tipoDTE = getText(document, "TD");
        String fechaAutorizacion = getText(document, "FA");

        NodeList ranges = document.getElementsByTagName("RNG");

        if (ranges == null || ranges.getLength() == 0) {
            throw new AdempiereException(
                    "El CAF no contiene rango de folios.");
        }

        // Only the first RNG element is used; any further ranges are ignored.
        Element rango = (Element) ranges.item(0);

        String desdeTxt = getText(rango, "D");
        String hastaTxt = getText(rango, "H");

        if (rutEmisor == null || rutEmisor.isEmpty()) {
            throw new AdempiereException(
                    "El CAF no contiene RUT emisor (RE).");
        }

        if (tipoDTE == null || tipoDTE.isEmpty()) {
            throw new AdempiereException(
                    "El CAF no contiene Tipo DTE (TD).");
        }

        int folioDesde;
        int folioHasta;

        try {
            // parseInt throws on a null (missing D or H), on inner spaces and on values outside
            // the int range. All of these end in the same message.
            folioDesde = Integer.parseInt(desdeTxt);
            folioHasta = Integer.parseInt(hastaTxt);
        } catch (Exception e) {
            throw new AdempiereException(
                    "El rango de folios del CAF no es válido.");
        }

        // Equal bounds are accepted, so a single-folio CAF such as 5-5 passes.
        if (folioDesde > folioHasta) {
            throw new AdempiereException(
                    "El folio inicial no puede ser mayor al folio final.");
        }

        String rutOrganizacion = org.get_ValueAsString("EK_Value");

        if (rutOrganizacion == null || rutOrganizacion.trim().isEmpty()) {
            throw new AdempiereException(
                    "La organización no tiene configurado EK_Value.");
        }

        // Both sides are normalized before comparing, so "76.123.456-k" and "76123456-K" match.
        // Dashes are kept, so "76123456K" would not match "76123456-K".
        if (!normalizarRut(rutEmisor).equals(normalizarRut(rutOrganizacion))) {

            throw new AdempiereException(
                    "El CAF no corresponde a la organización seleccionada.\n" +
                            "RUT CAF: " + rutEmisor +
                            "\nRUT Organización: " + rutOrganizacion);
        }

        // Standard interval-overlap test. An existing active range 1-100 against a new 50-150
        // gives 1<=150 and 100>=50, so they overlap. A new 101-200 fails 100>=101, so it is
        // accepted. The current record is excluded so that re-importing into it does not clash
        // with itself.
        String sql = "SELECT COUNT(*) FROM AJ_DTECAF "

                + "WHERE AD_Client_ID=? "
                + "AND AD_Org_ID=? "
                + "AND EK_SIICode=? "
                + "AND IsActive='Y' "
                + "AND AJ_DTECAF_ID<>? "
                + "AND FolioDesde<=? "
                + "AND FolioHasta>=?";

        // The new upper bound is bound to FolioDesde<=? and the new lower bound to FolioHasta>=?;
        // swapping them would break the overlap test.
        int existe = DB.getSQLValue(
                get_TrxName(),
                sql,
                cafRecord.getAD_Client_ID(),
                orgId,
                tipoDTE,
                p_AJ_DTECAF_ID,
                folioHasta,
                folioDesde);

        if (existe > 0) {

            throw new AdempiereException(

                    "Ya existe un CAF activo para el tipo DTE "
                            + tipoDTE
                            + " cuyo rango se cruza con los folios "
                            + folioDesde
                            + " - "
                            + folioHasta
                            + ".");

        }

        java.sql.Timestamp fechaCAF = null;

        // A missing or blank FA leaves FechaAutorizacion null instead of failing.
        if (fechaAutorizacion != null && !fechaAutorizacion.trim().isEmpty()) {

            try {

                // Only the ISO-8601 local-date form is accepted; any other format aborts the
                // import. The value is stored at midnight of that day.
                LocalDate localDate = LocalDate.parse(fechaAutorizacion);

                fechaCAF = java.sql.Timestamp
                        .valueOf(localDate.atStartOfDay());

            } catch (Exception e) {

                throw new AdempiereException(
                        "La fecha de autorización del CAF no es válida: "
                                + fechaAutorizacion);

            }

        }

        // SET DATA

        cafRecord.set_ValueOfColumn("RUTEmisor", rutEmisor);

        cafRecord.set_ValueOfColumn("EK_SIICode", tipoDTE);

        cafRecord.set_ValueOfColumn("FolioDesde", folioDesde);

        cafRecord.set_ValueOfColumn("FolioHasta", folioHasta);

        cafRecord.set_ValueOfColumn("FechaAutorizacion", fechaCAF);

        cafRecord.set_ValueOfColumn("CAF_XML", xmlCompleto);

        cafRecord.set_ValueOfColumn(
                "Name",
                "CAF " + tipoDTE + " - Folios " + folioDesde + "-" + folioHasta);

        // The record is always marked active, even if it was inactive before the import.
        cafRecord.set_ValueOfColumn("IsActive", true);

        // saveEx throws on failure, so the process ends with an error instead of the success
        // message.
        cafRecord.saveEx();

        return "CAF importado correctamente. Tipo DTE: "
                + tipoDTE
                + ", Folios: "
                + folioDesde
                + " - "
                + folioHasta;

    }

    /**
     * Searches the whole document and returns the trimmed text of the first match, or null when
     * the tag does not occur.
     */
    private String getText(Document document, String tagName) {

        NodeList nodes = document.getElementsByTagName(tagName);

        if (nodes == null || nodes.getLength() == 0) {
            return null;
        }

        String value = nodes.item(0).getTextContent();

        return value != null ? value.trim() : null;

    }

    /**
     * Same as the Document overload but limited to descendants of the given element, so D and H
     * are read only from inside the chosen RNG.
     */
    private String getText(Element element, String tagName) {

        NodeList nodes = element.getElementsByTagName(tagName);

        if (nodes == null || nodes.getLength() == 0) {
            return null;
        }

        String value = nodes.item(0).getTextContent();

        return value != null ? value.trim() : null;

    }

    /**
     * Removes dots and spaces and uppercases the rest; null becomes the empty string. Example:
     * "76.123.456-k" becomes "76123456-K".
     */
    private String normalizarRut(String rut) {

        if (rut == null) {
            return "";
        }

        return rut.replace(".", "")
                .replace(" ", "")
                .trim()
                .toUpperCase();

    }

}
