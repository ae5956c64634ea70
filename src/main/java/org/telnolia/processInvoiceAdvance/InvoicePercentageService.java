package org.telnolia.processInvoiceAdvance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInvoice;
import org.compiere.model.MProduct;
import org.compiere.model.MRole;
import org.compiere.model.MUOM;
import org.compiere.model.MUOMConversion;
import org.compiere.util.Env;

/**
 * Invoicing of a percentage of a draft invoice's quantities (invoice advances). The percentage is
 * always taken from a line's original quantity, kept in AJ_PercentBase the first time, so applying
 * 50% and then 25% gives a quarter of the original, not of the half.
 */
public final class InvoicePercentageService {

	private InvoicePercentageService() {
	}

	/** The quantities of a line for the percentage, and the base they come from. */
	public static final class Result {
		/** The line's original quantity, in its unit, as stored in AJ_PercentBase. */
		public final String base;
		/** The quantity in the line's unit. */
		public final BigDecimal entered;
		/** The quantity in the product's unit. */
		public final BigDecimal invoiced;

		private Result(String base, BigDecimal entered, BigDecimal invoiced) {
			this.base = base;
			this.entered = entered;
			this.invoiced = invoiced;
		}
	}

	/** Refuses an invoice that is not a draft of the session's client that the role may change. */
	public static void requireEditable(Properties ctx, MInvoice invoice) {
		if (invoice.get_ID() <= 0 || invoice.getAD_Client_ID() != Env.getAD_Client_ID(ctx))
			throw new AdempiereException("La factura no existe en la compañía actual.");
		MRole role = MRole.getDefault(ctx, false);
		if (!role.isTableAccess(MInvoice.Table_ID, false) || !role.isRecordAccess(MInvoice.Table_ID, invoice.get_ID(), false)
				|| !role.isOrgAccess(invoice.getAD_Org_ID(), true))
			throw new AdempiereException("Su rol no puede modificar la factura " + invoice.getDocumentNo() + ".");
		if (invoice.isProcessed() || !(MInvoice.DOCSTATUS_Drafted.equals(invoice.getDocStatus())
				|| MInvoice.DOCSTATUS_InProgress.equals(invoice.getDocStatus())
				|| MInvoice.DOCSTATUS_Invalid.equals(invoice.getDocStatus())))
			throw new AdempiereException("El porcentaje se aplica solo a facturas en borrador; la factura "
					+ invoice.getDocumentNo() + " está en estado " + invoice.getDocStatus() + ".");
	}

	/**
	 * The percentage of the line's original quantity (the stored base, or the quantity entered when
	 * none is stored yet), rounded to the line's unit, and that quantity in the product's unit.
	 */
	public static Result calculate(Properties ctx, MInvoice invoice, int lineId, int productId, int uomId,
			BigDecimal qtyEntered, String storedBase, BigDecimal percent, String trxName) {
		BigDecimal base;
		try {
			base = storedBase == null || storedBase.trim().isEmpty() ? qtyEntered : new BigDecimal(storedBase.trim());
		} catch (NumberFormatException invalid) {
			throw new AdempiereException("La cantidad base guardada en la línea " + lineId + " de la factura "
					+ invoice.getDocumentNo() + " no es un número: " + storedBase);
		}
		MProduct product = MProduct.get(ctx, productId, trxName);
		int lineUom = uomId > 0 ? uomId : product.getC_UOM_ID();
		BigDecimal entered = base.multiply(percent).divide(Env.ONEHUNDRED, MUOM.getPrecision(ctx, lineUom),
				RoundingMode.HALF_UP);
		BigDecimal invoiced = entered;
		if (lineUom != product.getC_UOM_ID()) {
			invoiced = MUOMConversion.convertProductFrom(ctx, productId, lineUom, entered);
			if (invoiced == null)
				throw new AdempiereException("No hay conversión de unidad para el producto " + product.getValue()
						+ " en la línea " + lineId + " de la factura " + invoice.getDocumentNo() + ".");
		}
		return new Result(base.stripTrailingZeros().toPlainString(), entered, invoiced);
	}
}
