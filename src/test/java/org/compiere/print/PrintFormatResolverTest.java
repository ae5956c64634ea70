/*
 * Checks how print formats are chosen for printing, against the database. A role's process access
 * row can name a format. A client variant of a System template wins at execution. A format of the
 * fallback client is copied once into a System template. A table with no format gets a template
 * built from its columns. Formats are built through the base helpers, which give every item an
 * es_CL label, and results are compared by reading those labels back in print order.
 */
package org.compiere.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.compiere.util.DB;
import org.junit.jupiter.api.Test;

class PrintFormatResolverTest extends PrintFormatTestBase {

	/** A report process whose access row for the test role names the format. */
	private static int reportWithRoleFormat(String value, int formatId) {
		// The report process belongs to client 0, and the access row for the test role carries the
		// format in AJ_PrintFormat_ID.
		int process = insert("AD_Process", "AD_Client_ID", 0, "Value", value, "Name", value, "IsReport", true,
				"AccessLevel", "3", "EntityType", "U");
		insert("AD_Process_Access", "AD_Process_ID", process, "AD_Role_ID", ROLE, "IsReadWrite", true,
				"AJ_PrintFormat_ID", formatId);
		return process;
	}

	@Test
	void resolvesTheRoleFormatThenTheCompanyVariantThenTheSystemTemplate() {
		int orders = table("C_Order");
		// Only the template and the currency format are defaults, and the currency format sits on
		// another table than the current one.
		int template = format(0, orders, "Pedido", true, "DocumentNo", "Número", "GrandTotal", "Total");
		int warehouse = format(0, orders, "Pedido bodega", false, "DocumentNo", "Número", "DatePromised", "Entrega");
		int currencies = format(0, table("C_Currency"), "Monedas", true, "ISO_Code", "Código");
		MPrintFormat current = new MPrintFormat(ctx(), template, null);
		int report = reportWithRoleFormat("PF_Pedido", warehouse);
		int misassigned = reportWithRoleFormat("PF_Pedido_Moneda", currencies);
		assertEquals(warehouse, PrintFormatResolver.resolveRoleFormat(ctx(), report, current, null).get_ID());
		// The role format lives on C_Currency while the current format is on C_Order, so the
		// resolver returns null instead of a format for the wrong table.
		assertNull(PrintFormatResolver.resolveRoleFormat(ctx(), misassigned, current, null));

		// The override starts from the first item by SeqNo (DocumentNo) and changes only its print
		// name, so the second item keeps the template label.
		PrintFormatResolver.ItemCustomization number = change(items(template)[0]);
		number.printName = "N° pedido";
		int variant = PrintFormatCustomizationService.createVariant(ctx(), template, "Pedido compañía", null, true,
				true, List.of(number));
		// With no current format, resolution picks the variant of the default template and returns
		// it wrapped with the customization id.
		MPrintFormat resolved = PrintFormatResolver.resolveForExecution(ctx(), orders, 0, CLIENT, null, null);
		assertEquals(variant, ((EffectiveMPrintFormat) resolved).getAD_PrintFormatCustomization_ID());
		assertEquals(List.of("N° pedido", "Total"), labels(resolved));
		// An override whose column no longer matches its template item is ignored, and the item is kept.
		DB.executeUpdateEx("UPDATE AD_PrintFormatItemCustomization SET AD_Column_ID=0 WHERE AD_PrintFormatCustomization_ID=?",
				new Object[] { variant }, null);
		resolved = PrintFormatResolver.resolveForExecution(ctx(), orders, 0, CLIENT, null, null);
		assertEquals(List.of("Número", "Total"), labels(resolved));
		// A format pointing at a Jasper process is listed by its bare name, after the
		// customization and System choices, which carry a prefix.
		update("AD_PrintFormat", format(0, orders, "Pedido Jasper", false), "JasperProcess_ID", report);
		List<String> choices = new ArrayList<String>();
		for (PrintFormatResolver.Choice choice : PrintFormatResolver.listAvailable(ctx(), orders, 0, CLIENT, null))
			choices.add(choice.getSource() + " " + choice.getName());
		assertEquals(List.of("CUSTOMIZATION Tes - Pedido compañía", "SYSTEM Sys - Pedido",
				"SYSTEM Sys - Pedido bodega", "JASPER Pedido Jasper"), choices);

		// Deactivating the variant through saveVariant makes execution fall back to the plain
		// template, no longer wrapped.
		PrintFormatResolver.Variant disabled = PrintFormatResolver.loadVariant(variant, CLIENT, null);
		disabled.active = false;
		PrintFormatCustomizationService.saveVariant(ctx(), disabled, null);
		resolved = PrintFormatResolver.resolveForExecution(ctx(), orders, 0, CLIENT, null, null);
		assertFalse(resolved instanceof EffectiveMPrintFormat);
		assertEquals(template, resolved.get_ID());
	}

	@Test
	void aFallbackClientFormatIsPromotedOnceToASystemTemplateWithItsItemsAndLabels() {
		int invoices = table("C_Invoice");
		// The format is made under the fallback client and passed in as the current format.
		int fallback = format(PrintFormatResolver.FALLBACK_TEMPLATE_CLIENT_ID, invoices, "Factura", true,
				"DocumentNo", "Folio", "GrandTotal", "Total");

		MPrintFormat promoted = PrintFormatResolver.resolveForExecution(ctx(), invoices, 0, CLIENT,
				new MPrintFormat(ctx(), fallback, null), null);

		assertEquals(0, promoted.getAD_Client_ID());
		assertEquals("Factura", promoted.getName());
		assertFalse(promoted.get_ValueAsBoolean("IsEkCopy"));
		assertEquals(List.of("Folio", "Total"), labels(promoted));
		// A second resolution returns the same id, so the promotion copies the format only the
		// first time.
		assertEquals(promoted.get_ID(), PrintFormatResolver.resolveForExecution(ctx(), invoices, 0, CLIENT,
				new MPrintFormat(ctx(), fallback, null), null).get_ID());
	}

	@Test
	void aTableWithoutAnyFormatGetsASystemTemplateBuiltFromItsColumns() {
		int units = table("C_UOM");
		// The es_CL translation of the UOMSymbol column, which the generated template is expected
		// to use as that item's label.
		int symbol = DB.getSQLValueEx(null, "SELECT AD_Column_ID FROM AD_Column WHERE AD_Table_ID=? AND ColumnName=?",
				units, "UOMSymbol");
		DB.executeUpdateEx("INSERT INTO AD_Column_Trl (AD_Column_ID,AD_Language,AD_Client_ID,Name) VALUES (?,'es_CL',0,?)",
				new Object[] { symbol, "Símbolo" }, null);

		MPrintFormat template = PrintFormatResolver.resolveForExecution(ctx(), units, 0, CLIENT, null, null);

		assertEquals(0, template.getAD_Client_ID());
		List<String> labels = labels(template);
		// One item per non-key column other than UUID, so the key C_UOM_ID never becomes a label.
		assertEquals(DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_Column WHERE AD_Table_ID=? AND IsKey='N'"
				+ " AND ColumnName<>'UUID'", units), labels.size());
		assertTrue(labels.contains("Símbolo"), labels.toString());
		assertFalse(labels.contains("C_UOM_ID"), labels.toString());
	}
}
