package org.telnolia.process.gdexpress;

import org.compiere.model.X_AJC_VendorInvoiceImport;

/** Keeps on a vendor invoice import the commercial-claim state that GDExpress reports for it. */
public class VendorInvoiceStateService {
	private VendorInvoiceStateService() {
	}

	/** Writes the state into AJ_ClaimAction and AJ_ClaimDate and saves in the record's transaction. */
	public static void storeImportedState(X_AJC_VendorInvoiceImport invoice, GDExpressCommercialClaimClient.State state) {
		invoice.set_ValueOfColumn("AJ_ClaimAction", state.getAction().isEmpty() ? null : state.getAction());
		invoice.set_ValueOfColumn("AJ_ClaimDate", state.getDate());
		invoice.saveEx();
	}
}
