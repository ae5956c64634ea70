package org.compiere.model;

/**
 * Copies the transport columns between a shipment and the invoice made from it or for it. Only
 * columns present on both tables are copied; nothing is saved.
 */
public final class ShipmentInvoiceTransportFields {
	private static final String[] COLUMNS = { "AJ_TransportDateTime", "AJ_TransportArrivalDate" };

	private ShipmentInvoiceTransportFields() {
	}

	public static void copyFromInvoice(MInvoice invoice, MInOut inOut) {
		copy(invoice, inOut);
	}

	public static void copyFromShipment(MInOut inOut, MInvoice invoice) {
		copy(inOut, invoice);
	}

	private static void copy(PO from, PO to) {
		for (String column : COLUMNS)
			if (from.get_ColumnIndex(column) >= 0 && to.get_ColumnIndex(column) >= 0)
				to.set_ValueOfColumn(column, from.get_Value(column));
	}
}
