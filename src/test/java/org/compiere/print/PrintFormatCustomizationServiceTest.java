/*
 * Tests the customization of print formats. ctx, asSystem and asCompany switch the session between
 * system and company contexts. A system template keeps its own saved changes, and a company
 * variant changes labels on top of it. PrintFormatResolver returns the effective format while the
 * variant exists and the plain template once it is reset. The tests also cover role permissions,
 * duplicating a report when the format sequence lags, and an editable copy that drops a column its
 * table lacks.
 */
package org.compiere.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.compiere.model.MPrintFormatCustomization;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;

class PrintFormatCustomizationServiceTest extends PrintFormatTestBase {

	@Test
	void savesTheTemplateAndAVariantWhoseFormatShowsTheEffectiveSpanishNamesUntilItIsReset() {
		int lines = table("C_InvoiceLine");
		int template = format(0, lines, "Líneas", true, "Line", "Línea", "QtyInvoiced", "Cantidad",
				"PriceActual", "Precio");
		// The items are taken in the order they were given: Line, QtyInvoiced, PriceActual.
		int[] items = items(template);
		asSystem(0);
		PrintFormatResolver.ItemCustomization price = change(items[2]);
		price.printName = "Precio unitario";
		// As system, the template is renamed and its price label is set to "Precio unitario".
		PrintFormatCustomizationService.saveTemplate(ctx(), template, "Líneas de factura", null, true, false,
				List.of(price));

		asCompany();
		PrintFormatResolver.ItemCustomization renamed = change(items[0]), hidden = change(items[1]);
		renamed.printName = "N°";
		hidden.itemActive = false;
		// The company variant renames Line to N° and hides QtyInvoiced.
		int variant = PrintFormatCustomizationService.createVariant(ctx(), template, "Líneas compañía", null,
				true, true, List.of(renamed, hidden));
		assertTrue(MTable.get(ctx(), "AD_PrintFormatCustomization").getPO(variant, null)
				instanceof MPrintFormatCustomization);
		// For the company, resolution returns the variant as an EffectiveMPrintFormat. Its labels
		// combine the variant's rename, the hidden item dropped, and the template's price name.
		MPrintFormat resolved = PrintFormatResolver.resolveForExecution(ctx(), lines, 0, CLIENT, null, null);
		assertEquals(variant, ((EffectiveMPrintFormat) resolved).getAD_PrintFormatCustomization_ID());
		assertEquals(List.of("N°", "Precio unitario"), labels(resolved));

		// After reset, the plain format comes back with all three labels. The template's saved
		// price name is still shown.
		PrintFormatCustomizationService.resetTemplate(ctx(), template);
		resolved = PrintFormatResolver.resolveForExecution(ctx(), lines, 0, CLIENT, null, null);
		assertFalse(resolved instanceof EffectiveMPrintFormat);
		assertEquals(List.of("Línea", "Cantidad", "Precio unitario"), labels(resolved));

		// This system role excludes AD_PrintFormat read-only, so saving the template under it must
		// be refused.
		int reader = insert("AD_Role", "AD_Client_ID", 0, "Name", "Lector de formatos", "UserLevel", "S  ",
				"IsAccessAllOrgs", true, "IsCanReport", true, "PreferenceType", "S");
		insert("AD_User_Roles", "AD_User_ID", USER, "AD_Role_ID", reader, "AD_Client_ID", 0);
		insert("AD_Table_Access", "AD_Role_ID", reader, "AD_Table_ID", table("AD_PrintFormat"), "AD_Client_ID", 0,
				"IsExclude", true, "IsReadOnly", true, "AccessTypeRule", "A");
		asSystem(reader);
		SecurityException refused = assertThrows(SecurityException.class, () -> PrintFormatCustomizationService
				.saveTemplate(ctx(), template, "Otro nombre", null, true, false, List.of()));
		assertEquals("El rol no tiene permiso para modificar templates de impresión", refused.getMessage());
		// The refused save leaves the template's name as the earlier save set it.
		assertEquals("Líneas de factura", new MPrintFormat(ctx(), template, null).getName());
	}

	@Test
	void duplicatesAReportAfterRepairingTheFormatSequenceItCollidedWith() {
		int format = format(CLIENT, table("C_OrderLine"), "Líneas de pedido", false, "Line", "Línea",
				"QtyOrdered", "Cantidad");
		// The format sequence is set back to format − 1 so that its next value collides with an
		// existing format ID.
		DB.getSQLValueEx(null, "SELECT setval('ad_printformat_seq',?)", format - 1);

		int copy = PrintFormatCustomizationService.duplicateReport(ctx(), new MPrintFormat(ctx(), format, null),
				"Copia de líneas");

		// The copy still gets a new ID past the original, and it keeps the name given and both
		// labels.
		assertTrue(copy > format);
		MPrintFormat duplicate = new MPrintFormat(ctx(), copy, null);
		assertEquals("Copia de líneas", duplicate.getName());
		assertEquals(List.of("Línea", "Cantidad"), labels(duplicate));
	}

	@Test
	void anEditableCopyLeavesOutAColumnThatTheReportTableDoesNotHave() {
		// GrandTotal is not a column of M_Product, so the copy has to leave that item out.
		int template = format(0, table("M_Product"), "Productos", true, "Value", "Código", "Name", "Nombre",
				"GrandTotal", "Total");
		PrintFormatResolver.ItemCustomization name = change(items(template)[1]);
		name.printName = "Descripción";

		int copy = PrintFormatCustomizationService.materializeEditablePhysicalFormat(ctx(), template,
				"Productos compañía", null, true, List.of(name));

		MPrintFormat editable = new MPrintFormat(ctx(), copy, null);
		// The copy belongs to the test client, with the template's Value label and the renamed
		// Name label.
		assertEquals(CLIENT, editable.getAD_Client_ID());
		assertEquals(List.of("Código", "Descripción"), labels(editable));
	}
}
