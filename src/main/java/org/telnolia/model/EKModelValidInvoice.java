/*
 * Registers on invoices for document validation, and on invoices and invoice lines for model
 * changes, then runs checks that each run only when isValidationEnabled allows their own key.
 * Before a line on a draft or in-progress sales invoice is saved, it rewrites a marked discount
 * gloss at the front of the line description. Before an invoice is saved, it checks that the price
 * list's sales or purchase side matches the invoice. Before completion it checks negative
 * quantities and amounts against document type flags, then runs sales-only or purchase-only
 * checks. Some of those steps change and save the invoice.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.Locale;

import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.Env;

public class EKModelValidInvoice extends AbstractValidatingEKModel implements ModelValidator {

	/** Logger */
	private static CLogger log = CLogger.getCLogger(EKModelValidInvoice.class);
	/**
	 * Stays -1 when initialize receives no client, and getAD_Client_ID returns it as is.
	 */
	private int m_AD_Client_ID = -1;
	/**
	 * These marker characters wrap the generated gloss so removeGeneratedDiscountGloss can find it
	 * and strip it from the user's text on the next save.
	 */
	private static final String DISCOUNT_GLOSS_START = "\u2063";
	private static final String DISCOUNT_GLOSS_END = "\u2064";
	private static final BigDecimal ONE_HUNDRED = new BigDecimal("100");
	/**
	 * Longest description updateInvoiceLineDiscountDescription will build; a gloss plus text
	 * beyond it makes the line save fail with a message.
	 */
	private static final int INVOICE_LINE_DESCRIPTION_MAX_LENGTH = 2000;

	public EKModelValidInvoice() {
		super();
	}

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}

		// Line changes are registered so the gloss is refreshed whenever a line is created or
		// edited; document validation covers invoices only.
		engine.addDocValidate(MInvoice.Table_Name, this);
		engine.addModelChange(MInvoice.Table_Name, this);
		engine.addModelChange(MInvoiceLine.Table_Name, this);
	}
	
	@Override
	public String modelChange(PO po, int type) throws Exception {
		String error = "";

		if ((type == ModelValidator.TYPE_BEFORE_CHANGE || type == ModelValidator.TYPE_BEFORE_NEW)
				&& po instanceof MInvoiceLine) {
			// A message returned here stops the line save; null lets it go on.
			if (isValidationEnabled("updateInvoiceLineDiscountDescription", po)) {
				String msg = updateInvoiceLineDiscountDescription((MInvoiceLine) po);
				if (msg != null) {
					return msg;
				}
			}
		}

		// A price list on the wrong sales or purchase side is returned as the error text for the
		// invoice save.
		if ((type == ModelValidator.TYPE_BEFORE_CHANGE || type == ModelValidator.TYPE_BEFORE_NEW)
				&& po instanceof MInvoice ) {
			MInvoice inv = (MInvoice) po;
			if (isValidationEnabled("validateInvoicePriceList", po) && validateInvoicePriceList(inv) != null)
				error += validateInvoicePriceList(inv);
		}

		return error == "" ? null : error;
	}

	private String updateInvoiceLineDiscountDescription(MInvoiceLine line) {
		// The gloss is only kept up to date for draft or in-progress sales invoices that are not
		// credit memos and not processed; any other line keeps its description as is.
		MInvoice invoice = line.getParent();
		if (invoice == null) {
			return null;
		}
		if (!invoice.isSOTrx() || invoice.isCreditMemo()) {
			return null;
		}
		String docStatus = invoice.getDocStatus();
		if (invoice.isProcessed() || !("DR".equals(docStatus) || "IP".equals(docStatus))) {
			return null;
		}

		// A null description is treated as empty so the gloss helpers always get a string.
		String currentDescription = line.getDescription() == null ? "" : line.getDescription();
		// Stripping any earlier gloss first makes repeated saves replace the gloss instead of
		// stacking it, and removes it when the line no longer has a discount.
		String originalDescription = removeGeneratedDiscountGloss(currentDescription);
		BigDecimal listPrice = line.getPriceList();
		BigDecimal chargedPrice = line.getPriceEntered();

		// A discount counts only on product lines with a positive list price and a lower entered
		// price; list 200 and entered 150 qualifies, while entered 200, description lines or
		// charge-only lines do not.
		boolean hasDiscount = !line.isDescription()
				&& line.getM_Product_ID() > 0
				&& listPrice != null
				&& listPrice.signum() > 0
				&& chargedPrice != null
				&& chargedPrice.compareTo(listPrice) < 0;

		String updatedDescription = originalDescription;
		if (hasDiscount) {
			String gloss = buildDiscountGloss(invoice, listPrice, chargedPrice);
			String separator = originalDescription.isEmpty() ? "" : " ";
			// The gloss goes first, with one space before any user text;
			// removeGeneratedDiscountGloss drops that same single space.
			String candidate = DISCOUNT_GLOSS_START + gloss + DISCOUNT_GLOSS_END + separator + originalDescription;
			if (candidate.length() > INVOICE_LINE_DESCRIPTION_MAX_LENGTH) {
				return "No se puede guardar la línea: la glosa de descuento supera el límite de "
						+ INVOICE_LINE_DESCRIPTION_MAX_LENGTH
						+ " caracteres de la descripción. Acorta el texto de la descripción.";
			}
			updatedDescription = candidate;
		}

		// The description is written only when the new text differs from the current one.
		if (!currentDescription.equals(updatedDescription)) {
			line.setDescription(updatedDescription);
		}

		return null;
	}

	private String buildDiscountGloss(MInvoice invoice, BigDecimal listPrice, BigDecimal chargedPrice) {
		// Uses the locale of the context language, and the JVM default when there is no language
		// or it has no locale.
		Locale locale = Env.getLanguage(invoice.getCtx()) == null
				? Locale.getDefault()
				: Env.getLanguage(invoice.getCtx()).getLocale();
		if (locale == null) {
			locale = Locale.getDefault();
		}

		// Negative precision is clamped to 0. The same precision rounds both prices and caps their
		// fraction digits, while a minimum of 0 digits drops trailing zeros, so 150.00 at
		// precision 2 prints as 150.
		int precision = Math.max(0, invoice.getPrecision());
		NumberFormat moneyFormat = NumberFormat.getNumberInstance(locale);
		moneyFormat.setGroupingUsed(true);
		moneyFormat.setMinimumFractionDigits(0);
		moneyFormat.setMaximumFractionDigits(precision);

		String currencySymbol = invoice.getC_Currency().getCurSymbol();
		// When the currency has no symbol, its ISO code plus a space is used instead.
		if (currencySymbol == null || currencySymbol.trim().isEmpty()) {
			currencySymbol = invoice.getC_Currency().getISO_Code() + " ";
		}

		NumberFormat percentFormat = NumberFormat.getNumberInstance(locale);
		percentFormat.setGroupingUsed(false);
		percentFormat.setMinimumFractionDigits(0);
		percentFormat.setMaximumFractionDigits(2);
		// Percent is (list - charged) * 100 / list, rounded half-up to 2 places; list 200 and
		// charged 150 give 25.00, printed as 25, and list 3 and charged 2 give 33.33.
		BigDecimal discountPercent = listPrice.subtract(chargedPrice)
				.multiply(ONE_HUNDRED)
				.divide(listPrice, 2, RoundingMode.HALF_UP);

		return "Precio lista: "
				+ currencySymbol + moneyFormat.format(listPrice.setScale(precision, RoundingMode.HALF_UP))
				+ " | Descuento: " + percentFormat.format(discountPercent) + "%"
				+ " | Precio final unitario: "
				+ currencySymbol + moneyFormat.format(chargedPrice.setScale(precision, RoundingMode.HALF_UP))
				+ ".";
	}

	private String removeGeneratedDiscountGloss(String description) {
		// Only the first start marker and the first end marker after it are removed with their
		// text. With no start marker, or no end marker after it, the text is returned unchanged.
		int start = description.indexOf(DISCOUNT_GLOSS_START);
		if (start < 0) {
			return description;
		}

		int contentStart = start + DISCOUNT_GLOSS_START.length();
		int end = description.indexOf(DISCOUNT_GLOSS_END, contentStart);
		if (end < 0) {
			return description;
		}

		int after = end + DISCOUNT_GLOSS_END.length();
		String beforeGloss = description.substring(0, start);
		String afterGloss = description.substring(after);
		// One space after the gloss is dropped, and one is put back only when the text on both
		// sides would otherwise touch; "abc", the gloss, then " def" gives "abc def".
		if (afterGloss.startsWith(" ")) {
			afterGloss = afterGloss.substring(1);
		}
		if (!beforeGloss.isEmpty()
				&& !afterGloss.isEmpty()
				&& !Character.isWhitespace(beforeGloss.charAt(beforeGloss.length() - 1))
				&& !Character.isWhitespace(afterGloss.charAt(0))) {
			return beforeGloss + " " + afterGloss;
		}
		return beforeGloss + afterGloss;
	}

	/**********************************************************************************/
	private String validateInvoicePriceList(MInvoice invoice) {
		// An invoice with no price list, or one whose price list does not load, passes unchecked.
		if (invoice.getM_PriceList_ID() <= 0)
			return null;

		MPriceList priceList = new MPriceList(invoice.getCtx(), invoice.getM_PriceList_ID(), invoice.get_TrxName());

		if (priceList.get_ID() <= 0)
			return null;

		// A sales invoice may not use a purchase list, and a purchase invoice may not use a sales
		// list.
		if (invoice.isSOTrx() && !priceList.isSOPriceList())
			return "No se puede usar la lista de precios '" + priceList.getName()
					+ "' porque es una Lista de Compra. En una Factura de Venta debe usar una Lista de Precios de Venta.";

		if (!invoice.isSOTrx() && priceList.isSOPriceList())
			return "No se puede usar la lista de precios '" + priceList.getName()
					+ "' porque es una Lista de Venta. En una Factura de Compra debe usar una Lista de Precios de Compra.";

		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		String error = "";
		// Negative quantity and amount checks come first and return their first message at once;
		// the later checks add their messages to one string.
		if (timing == ModelValidator.TIMING_BEFORE_COMPLETE 
				&& po instanceof MInvoice) {
			MInvoice inv = (MInvoice) po;
			// The document type is loaded once and shared by every check that reads its columns.
			MDocType dt = new MDocType(po.getCtx(), inv.getC_DocType_ID(), po.get_TrxName());
			if (isValidationEnabled("validateNegativeQty", po)) {
				String msg = validateNegativeQty(inv, dt);
				if (msg != null) {
					return msg;
				}
			}
			if (isValidationEnabled("validateNegativeAmount", po)) {
				String msg = validateNegativeAmount(inv, dt);
				if (msg != null) {
					return msg;
				}
			}
			// Sales invoices run the line quantity, tax, currency and reference checks and may
			// reset DateAcct; purchase invoices run the tax check and copy payment data from the
			// order.
			if (inv.isSOTrx()) {
				if (isValidationEnabled("qtyLineZero", po) && qtyLineZero(inv) != null)
					error += qtyLineZero(inv);

				if (isValidationEnabled("wrongAffectsLines", po) && wrongAffectsLines(inv, dt) != null)
					error += wrongAffectsLines(inv, dt);

				if (isValidationEnabled("wrongExemptLines", po) && wrongExemptLines(inv, dt) != null)
					error += wrongExemptLines(inv, dt);

				if (isValidationEnabled("validCurrency", po) && validCurrency(inv) != null)
					error += validCurrency(inv);

				if (isValidationEnabled("validPOReferenceChar", po) && validPOReferenceChar(inv) != null)
					error += validPOReferenceChar(inv);

				if (isValidationEnabled("dateAcctOnComplete", po))
					dateAcctOnComplete(inv);

			} else {
				if (isValidationEnabled("wrongAffectsLines", po) && wrongAffectsLines(inv, dt) != null)
					error += wrongAffectsLines(inv, dt);

				PaymentRuleAcctCom(inv);
			}

		}

		return error == "" ? null : error;
	}

	// La cantidad de una línea solo puede ser 0 si AJ_CodRef es 2
	public String qtyLineZero(MInvoice inv) {
		MInvoiceLine lines[] = inv.getLines();
		for (MInvoiceLine line : lines) {
			// Lines with neither a product nor a charge are skipped; the first other line with
			// quantity 0 ends the scan.
			if (line.getM_Product_ID() <= 0 && line.getC_Charge_ID() <= 0)
				continue;
			String codeRef = inv.get_ValueAsString("AJ_CodRef");
			if (line.getQtyEntered().compareTo(Env.ZERO) == 0 && !codeRef.equals("2")) {
				return "Línea " + line.getLine() + " no puede tener cantidad 0. \n";
			}
		}
		return null;
	}

	/**
	 * Controla los montos negativos de las líneas y del total segun
	 * C_DocType.AJ_AllowNegativeAmt.
	 */
	private String validateNegativeAmount(MInvoice inv, MDocType dt) {
		// Each negative line net amount is checked before the grand total, and the first one the
		// document type rejects is returned; with AJ_AllowNegativeAmt true, nothing is reported.
		for (MInvoiceLine line : inv.getLines()) {
			BigDecimal amount = line.getLineNetAmt();
			if (amount != null && amount.signum() < 0) {
				String error = checkNegativeAmountDocType(dt,
						"la línea " + line.getLine() + " tiene un monto neto negativo (" + amount + ")");
				if (error != null) {
					return error;
				}
			}
		}

		BigDecimal total = inv.getGrandTotal();
		if (total != null && total.signum() < 0) {
			return checkNegativeAmountDocType(dt, "el total del documento es negativo (" + total + ")");
		}

		return null;
	}

	private String checkNegativeAmountDocType(MDocType dt, String detail) {
		// A missing document type, or one without the AJ_AllowNegativeAmt column, is itself an
		// error, so a negative amount passes only when that flag exists and is true.
		if (dt == null || dt.get_ID() <= 0) {
			return "No se pudo identificar el tipo de documento para validar montos negativos.";
		}
		if (dt.get_ColumnIndex("AJ_AllowNegativeAmt") < 0) {
			return "Falta configurar C_DocType.AJ_AllowNegativeAmt en el Diccionario de Aplicación.";
		}
		if (!dt.get_ValueAsBoolean("AJ_AllowNegativeAmt")) {
			return "No se puede completar el documento: " + detail + ". El tipo de documento '" + dt.getName()
					+ "' no permite montos negativos.";
		}
		return null;
	}

	private String validateNegativeQty(MInvoice inv, MDocType dt) {
		for (MInvoiceLine line : inv.getLines()) {
			BigDecimal quantity = line.getQtyEntered();
			// The document type is only consulted once a line has a negative quantity, so a
			// missing type or missing AJ_AllowNegativeQty column matters only then.
			if (quantity != null && quantity.signum() < 0) {
				if (dt == null || dt.get_ID() <= 0) {
					return "No se pudo identificar el tipo de documento de la factura para validar cantidades negativas.";
				}
				if (dt.get_ColumnIndex("AJ_AllowNegativeQty") < 0) {
					return "Falta configurar C_DocType.AJ_AllowNegativeQty en el Diccionario de Aplicación.";
				}
				if (!dt.get_ValueAsBoolean("AJ_AllowNegativeQty")) {
					return "No se puede completar el documento: la línea " + line.getLine()
							+ " tiene cantidad negativa (" + quantity + "). El tipo de documento '"
							+ dt.getName() + "' no permite cantidades negativas.";
				}
			}
		}

		return null;
	}

	public String wrongAffectsLines(MInvoice inv, MDocType dt) {
		// If the document type has a Type value, sales invoices pass here and purchase invoices
		// are handed to wrongExemptLines; otherwise a tax-exempt document type rejects the first
		// line whose tax is not exempt.
		String type = dt.get_ValueAsString("Type");
		if (type != null && !type.trim().isEmpty()) {
			if (inv.isSOTrx()) {
				return null;
			}
			return wrongExemptLines(inv, dt);
		}

		boolean taxExempt = dt.get_ValueAsBoolean("IsTaxExempt");
		if (taxExempt) {
			MInvoiceLine lines[] = inv.getLines();
			for (MInvoiceLine line : lines) {
				if (!line.getC_Tax().isTaxExempt())
					return "Línea " + line.getLine() + " no puede ser afecta en documento exento. \n";
			}
		}
		return null;
	}

	public String wrongExemptLines(MInvoice inv, MDocType dt) {
		String type = dt.get_ValueAsString("Type");
		type = type == null ? "" : type.trim();

		// With no Type, a document type that is not tax-exempt rejects exempt lines.
		if (type.isEmpty()) {
			if (!dt.get_ValueAsBoolean("IsTaxExempt")) {
				MInvoiceLine lines[] = inv.getLines();
				for (MInvoiceLine line : lines) {
					if (line.getC_Tax().isTaxExempt()) {
						return "Línea " + line.getLine() + " no puede ser exenta en documento afecto. \n";
					}
				}
			}
			return null;
		}

		// Any Type other than A, E or M fails before the lines are read.
		if (!"A".equals(type) && !"E".equals(type) && !"M".equals(type)) {
			return "El campo Type del tipo de documento debe ser A (Afecta), E (Exenta) o M (Mixta). \n";
		}

		boolean hasAffectedLine = false;
		boolean hasExemptLine = false;
		MInvoiceLine lines[] = inv.getLines();
		// Type A rejects the first exempt line and E the first taxed line; M needs at least one of
		// each, so an M invoice with only exempt lines fails after the loop.
		for (MInvoiceLine line : lines) {
			boolean exempt = line.getC_Tax().isTaxExempt();
			if ("A".equals(type) && exempt) {
				return "Línea " + line.getLine() + " no puede ser exenta en documento afecto. \n";
			}
			if ("E".equals(type)) {
				if (!exempt) {
					return "Línea " + line.getLine() + " no puede ser afecta en documento exento. \n";
				}
			}
			hasExemptLine |= exempt;
			hasAffectedLine |= !exempt;
		}

		if ("M".equals(type) && (!hasAffectedLine || !hasExemptLine)) {
			return "El documento mixto debe tener al menos una línea afecta y una línea exenta. \n";
		}

		return null;
	}

	public String validCurrency(MInvoice inv) {
		// Only currency IDs 228 and 100 are accepted.
		if (inv.getC_Currency_ID() != 228 && inv.getC_Currency_ID() != 100) {
			return "El documento no se puede completar con moneda " + inv.getC_Currency().getISO_Code() + ". \n";
		}
		return null;
	}

	public String validPOReferenceChar(MInvoice inv) {
		if (inv.getPOReference() == null)
			return null;
		if (inv.getPOReference().contains("/")) {
			return "El Documento Ref no puede llevar el caracter /";
		}
		return null;
	}

	public void dateAcctOnComplete(MInvoice inv) {
		// No cambiar DateAcct para notas de credito, ordenes WR/WI ni boletas
		if (inv.isCreditMemo()) {
			return;
		}
		// Invoices whose order has an SO document subtype of WR or WI are skipped.
		if (inv.getC_Order() != null) {
			if (inv.getC_Order().getC_DocType().getDocSubTypeSO() != null) {
				if (inv.getC_Order().getC_DocType().getDocSubTypeSO().equals("WR")
						|| inv.getC_Order().getC_DocType().getDocSubTypeSO().equals("WI"))
					return;
			}
		}

		if (inv.getC_DocType() != null) {
			// Any document type whose lower-cased name contains "boleta" is skipped.
			if (inv.getC_DocType().getName().toLowerCase().contains("boleta"))
				return;

		}

		// DateAcct becomes today at midnight in the JVM default time zone, and the invoice is
		// saved right away.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		LocalDate date = timestamp.toLocalDateTime().toLocalDate();
		// Configura la hora al inicio del día (00:00:00)
		timestamp = Timestamp.valueOf(date.atStartOfDay());
		inv.setDateAcct(timestamp);
		inv.save();
	}

	public void PaymentRuleAcctCom(MInvoice inv) {
		if (!inv.isSOTrx()) {
			// Only the first line is looked at; if it comes from an order line, that order's
			// payment rule and payment term are copied, and saveEx throws if the save fails.
			MInvoiceLine[] lines = inv.getLines();
			if (lines.length > 0) {
				MInvoiceLine line = lines[0];
				if (line.getC_OrderLine_ID() > 0) {
					MOrderLine oLine = new MOrderLine(inv.getCtx(), line.getC_OrderLine_ID(), inv.get_TrxName());
					MOrder order = oLine.getParent();
					if (order != null && order.getPaymentRule() != null) {
						inv.setPaymentRule(order.getPaymentRule());
						inv.setC_PaymentTerm_ID(order.getC_PaymentTerm_ID());
						inv.saveEx();
					}
				}

			}
		}
	}

	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}

}
