/*
 * Tests report filters stored for a print format. Filters saved as system are template filters,
 * and save and remove return 0 for them. As company, list marks those filters as inherited. A
 * change made there goes into a variant, whose ID save returns and later calls pass back. A
 * filter's parameter must belong to the report's process.
 */
package org.compiere.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.print.PrintFormatFilterCustomizationService.Filter;
import org.compiere.print.PrintFormatFilterCustomizationService.FilterType;
import org.junit.jupiter.api.Test;

class PrintFormatFilterCustomizationServiceTest extends PrintFormatTestBase {

	/**
	 * The parameter's name equals its column name. Its client is 0.
	 */
	private static int parameter(int process, String columnName, int seqNo) {
		return insert("AD_Process_Para", "AD_Client_ID", 0, "AD_Process_ID", process, "Name", columnName,
				"ColumnName", columnName, "SeqNo", seqNo, "EntityType", "U");
	}

	/**
	 * This builds only the fields that save reads here.
	 */
	private static Filter filter(int parameter, String name, FilterType type, int seqNo) {
		Filter filter = new Filter();
		filter.processParameterId = parameter;
		filter.name = name;
		filter.type = type;
		filter.seqNo = seqNo;
		return filter;
	}

	/**
	 * Filters are compared by name, in list order.
	 */
	private static List<String> names(List<Filter> filters) {
		List<String> names = new ArrayList<String>();
		for (Filter filter : filters)
			names.add(filter.name);
		return names;
	}

	@Test
	void savesAndRemovesTemplateFiltersAndAVariantsOverrides() {
		int shipments = table("M_InOut");
		MPrintFormat format = new MPrintFormat(ctx(), format(0, shipments, "Entregas", true, "DocumentNo", "Número",
				"MovementDate", "Fecha", "C_BPartner_ID", "Cliente"), null);
		int view = insert("AD_ReportView", "AD_Client_ID", 0, "Name", "Entregas", "AD_Table_ID", shipments,
				"EntityType", "U");
		// The report reaches M_InOut through its report view. The other process has no view and is
		// used for the refused parameter.
		int report = insert("AD_Process", "AD_Client_ID", 0, "Value", "PF_Entregas", "Name", "Entregas",
				"AD_ReportView_ID", view, "IsReport", true, "AccessLevel", "3", "EntityType", "U");
		int other = insert("AD_Process", "AD_Client_ID", 0, "Value", "PF_Productos", "Name", "Productos",
				"IsReport", true, "AccessLevel", "3", "EntityType", "U");
		asSystem(0);
		// Each template filter is saved with no variant (0), and each save returns 0.
		for (Filter filter : List.of(filter(parameter(report, "MovementDate", 10), "Fecha", FilterType.DATE_RANGE, 10),
				filter(parameter(report, "C_BPartner_ID", 20), "Cliente", FilterType.SINGLE, 20),
				filter(parameter(report, "DocumentNo", 30), "Número", FilterType.TEXT, 30)))
			assertEquals(0, PrintFormatFilterCustomizationService.save(ctx(), format, 0, filter));
		// Index 2 is the Número filter, last by sequence 30.
		Filter number = PrintFormatFilterCustomizationService.list(ctx(), format, 0).get(2);
		assertEquals(0, PrintFormatFilterCustomizationService.remove(ctx(), format, 0, number));

		asCompany();
		// Without a variant, the company sees the system filters that remain, each marked
		// inherited.
		List<Filter> inherited = PrintFormatFilterCustomizationService.list(ctx(), format, 0);
		assertEquals(List.of("Fecha", "Cliente"), names(inherited));
		assertTrue(inherited.get(0).inherited && inherited.get(1).inherited);
		Filter partner = inherited.get(1);
		partner.name = "Cliente de la entrega";
		// Renaming an inherited filter as company creates a variant and returns its ID. Removing
		// Fecha in that variant returns the same ID.
		int variant = PrintFormatFilterCustomizationService.save(ctx(), format, 0, partner);
		assertEquals(variant, PrintFormatFilterCustomizationService.remove(ctx(), format, variant, inherited.get(0)));
		assertEquals(List.of("Cliente de la entrega"),
				names(PrintFormatFilterCustomizationService.list(ctx(), format, variant)));
		// The variant's changes do not touch the template list, which still shows both filters.
		assertEquals(List.of("Fecha", "Cliente"), names(PrintFormatFilterCustomizationService.list(ctx(), format, 0)));

		// The parameter belongs to the other process, so saving it for this report is refused.
		AdempiereException refused = assertThrows(AdempiereException.class, () -> PrintFormatFilterCustomizationService
				.save(ctx(), format, variant, filter(parameter(other, "M_Product_ID", 10), "Producto", FilterType.SINGLE, 40)));
		assertEquals("Seleccione un parámetro válido del proceso del reporte.", refused.getMessage());
	}
}
