/*
 * Imports CAF authorization files into AJ_DTECAF records through EKProcessImportDTECAF, writing
 * each file into a JUnit temporary folder first. The first test imports one range into an
 * organization, then tries an overlapping range and a file of another RUT for the same
 * organization, and checks that only the first record gets its fields. The second test writes a
 * file in ISO-8859-1 and checks that its accented text survives the import.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.compiere.model.MTable;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.telnolia.test.HostTestBase;

class EKProcessImportDTECAFTest extends HostTestBase {
	@TempDir
	Path dir;

	/** A CAF file as the SII hands it out: the authorized data (DA) with its RUT, type, range and date. */
	private String caf(String rut, int from, int to) throws Exception {
		// The RUT and start folio name the file, so several files in one test do not collide.
		Path file = dir.resolve("caf-" + rut + "-" + from + ".xml");
		Files.writeString(file, "<?xml version=\"1.0\"?><AUTORIZACION><CAF version=\"1.0\"><DA><RE>" + rut
				+ "</RE><RS>COMERCIAL ANDES</RS><TD>33</TD><RNG><D>" + from + "</D><H>" + to
				+ "</H></RNG><FA>2024-05-10</FA><IDK>100</IDK></DA><FRMA algoritmo=\"SHA1withRSA\">xyz</FRMA></CAF>"
				+ "</AUTORIZACION>");
		return file.toString();
	}

	private static ProcessInfo importInto(int caf, String file) {
		// The record id is passed as the process record, with the file path as FileName.
		return runProcess("EKProcessImportDTECAF", MTable.getTable_ID("AJ_DTECAF"), caf, "FileName", file);
	}

	@Test
	void importsTheRangeOfTheOrganizationsCafAndRefusesAnotherRutAndAnOverlappingRange() throws Exception {
		// The organization's RUT is written with dots and a lowercase k, while the first file has
		// neither, yet that import must still pass.
		int org = insert("AD_Org", "Value", "CAF", "Name", "Sucursal CAF", "EK_Value", "76.123.456-k");
		int first = insert("AJ_DTECAF", "AD_Org_ID", org, "Name", "nuevo");
		int overlapping = insert("AJ_DTECAF", "AD_Org_ID", org, "Name", "cruzado");
		int foreign = insert("AJ_DTECAF", "AD_Org_ID", org, "Name", "ajeno");

		ProcessInfo imported = importInto(first, caf("76123456-K", 1, 100));
		// The range 50 - 150 overlaps the 1 - 100 already imported for the same organization.
		ProcessInfo crossing = importInto(overlapping, caf("76123456-K", 50, 150));
		ProcessInfo otherRut = importInto(foreign, caf("99888777-6", 200, 300));

		assertFalse(imported.isError(), imported.getSummary());
		assertEquals("CAF importado correctamente. Tipo DTE: 33, Folios: 1 - 100", imported.getSummary());
		// Reads the parsed name, RUT, document type 33, range and authorization date, plus whether
		// the stored XML kept the type tag, as one '|'-joined string.
		assertEquals("CAF 33 - Folios 1-100|76123456-K|33|1|100|2024-05-10 00:00:00|true", DB.getSQLValueString(null,
				"SELECT Name||'|'||RUTEmisor||'|'||EK_SIICode||'|'||FolioDesde||'|'||FolioHasta||'|'||"
						+ "FechaAutorizacion||'|'||(CAF_XML LIKE '%<TD>33</TD>%') FROM AJ_DTECAF "
						+ "WHERE AJ_DTECAF_ID=?", first));
		assertTrue(crossing.isError() && crossing.getSummary().contains("cuyo rango se cruza con los folios 50 - 150"),
				crossing.getSummary());
		assertTrue(otherRut.isError() && otherRut.getSummary().contains("El CAF no corresponde a la organización"),
				otherRut.getSummary());
		// Neither refused record got a FolioDesde, so a refusal stores no range.
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM AJ_DTECAF WHERE AJ_DTECAF_ID IN (?,?) "
				+ "AND FolioDesde IS NOT NULL", overlapping, foreign));
	}

	@Test
	void keepsTheNameOfALatin1CafAsWritten() throws Exception {
		int org = insert("AD_Org", "Value", "CAF-N", "Name", "Sucursal Peña", "EK_Value", "77123456-2");
		int caf = insert("AJ_DTECAF", "AD_Org_ID", org, "Name", "nuevo");
		Path file = dir.resolve("caf-latin1.xml");
		// The bytes are ISO-8859-1 as the XML header declares, so the Ñ comes out right only if
		// decoded by that declared encoding.
		Files.write(file, ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><AUTORIZACION><CAF version=\"1.0\"><DA>"
				+ "<RE>77123456-2</RE><RS>COMERCIAL PEÑA</RS><TD>39</TD><RNG><D>1</D><H>10</H></RNG></DA></CAF>"
				+ "</AUTORIZACION>").getBytes(StandardCharsets.ISO_8859_1));

		ProcessInfo imported = importInto(caf, file.toString());

		assertFalse(imported.isError(), imported.getSummary());
		String stored = DB.getSQLValueString(null, "SELECT CAF_XML FROM AJ_DTECAF WHERE AJ_DTECAF_ID=?", caf);
		// Compared as a Java string, so the stored text must hold the real Ñ.
		assertTrue(stored.contains("<RS>COMERCIAL PEÑA</RS>"), stored);
	}
}
