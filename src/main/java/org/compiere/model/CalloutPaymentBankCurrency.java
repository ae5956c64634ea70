/*
 * Callouts for the payment window keep PayAmt, DiscountAmt, WriteOffAmt and OverUnderAmt in the
 * bank account currency. Invoice and order selections first run the standard payment callout. The
 * amounts are then converted into the bank account currency or, with no account, back into the
 * currency shown before the selection. Tab values and the window's context entries are snapshotted
 * first; on an error message or exception both are put back, with the selected column reset to its
 * old value, so a failed selection leaves the record as it was.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.compiere.util.AdempiereUserError;
import org.compiere.util.Env;

/** Keeps payment amount columns in the selected bank account currency. */
public class CalloutPaymentBankCurrency extends CalloutEngine {

	public String selectAccount(Properties ctx, int windowNo, GridTab tab, GridField field,
			Object value, Object oldValue) throws AdempiereUserError {
		// For the account column no standard callout runs; only the conversion in align applies.
		return select(ctx, windowNo, tab, field, value, oldValue, "C_BankAccount_ID");
	}

	public String selectInvoice(Properties ctx, int windowNo, GridTab tab, GridField field,
			Object value, Object oldValue) throws AdempiereUserError {
		return select(ctx, windowNo, tab, field, value, oldValue, "C_Invoice_ID");
	}

	public String selectOrder(Properties ctx, int windowNo, GridTab tab, GridField field,
			Object value, Object oldValue) throws AdempiereUserError {
		return select(ctx, windowNo, tab, field, value, oldValue, "C_Order_ID");
	}

	private String select(Properties ctx, int windowNo, GridTab tab, GridField field, Object value,
			Object oldValue, String column) throws AdempiereUserError {
		// Skips when another callout is running, which includes the setValue calls made below, and
		// on processed records.
		if (isCalloutActive() || tab.isProcessed())
			return NO_ERROR;
		Map<String, Object> values = new LinkedHashMap<>();
		for (GridField candidate : tab.getFields())
			values.put(candidate.getColumnName(), tab.getValue(candidate.getColumnName()));
		// Storing the old value makes a restore undo the selection itself; a non-numeric old value
		// restores as null.
		values.put(column, oldValue instanceof Number ? oldValue : null);
		// Window context keys start with the window number and a bar, for example
		// "3|C_Currency_ID".
		String prefix = windowNo + "|";
		Map<Object, Object> context = new LinkedHashMap<>();
		synchronized (ctx) {
			for (Map.Entry<Object, Object> entry : ctx.entrySet())
				if (entry.getKey().toString().startsWith(prefix))
					context.put(entry.getKey(), entry.getValue());
		}
		try {
			String result = NO_ERROR;
			CalloutPayment delegate = new CalloutPayment();
			if ("C_Invoice_ID".equals(column)) {
				result = delegate.invoice(ctx, windowNo, tab, field, value);
				// Amounts are recalculated only after the invoice callout succeeded.
				if (result == null || result.isEmpty())
					result = delegate.amounts(ctx, windowNo, tab, field, value, oldValue);
			} else if ("C_Order_ID".equals(column)) {
				result = delegate.order(ctx, windowNo, tab, field, value);
			}
			if (result == null || result.isEmpty()) {
				if (hasBankAccount(tab))
					result = align(ctx, windowNo, tab, field, value);
				else if ("C_Invoice_ID".equals(column) || "C_Order_ID".equals(column))
					result = preservePaymentCurrency(ctx, tab, values.get("C_Currency_ID"));
			}
			// Any non-empty result is an error message, so the whole snapshot is restored.
			if (result != null && !result.isEmpty())
				restore(ctx, prefix, context, tab, values);
			return result;
		} catch (RuntimeException | AdempiereUserError ex) {
			restore(ctx, prefix, context, tab, values);
			throw ex;
		}
	}

	private String preservePaymentCurrency(Properties ctx, GridTab tab, Object previousCurrency)
			throws AdempiereUserError {
		// Without a valid previous currency the payment has no currency to keep, so the user must
		// pick an account.
		int target = number(previousCurrency, 0);
		if (target <= 0 || MCurrency.get(ctx, target) == null)
			return "Selecciona primero una cuenta bancaria para definir la moneda del pago.";
		return convertAmounts(ctx, tab, target, null);
	}

	private boolean hasBankAccount(GridTab tab) {
		return number(tab.getValue("C_BankAccount_ID"), 0) > 0;
	}

	private void restore(Properties ctx, String prefix, Map<Object, Object> context, GridTab tab,
			Map<String, Object> values) {
		synchronized (ctx) {
			// Removing every window key drops entries the standard callout added, not only those
			// it changed.
			ctx.keySet().removeIf(key -> key.toString().startsWith(prefix));
			ctx.putAll(context);
		}
		// Only differing values are set back, which limits the field change events.
		for (Map.Entry<String, Object> entry : values.entrySet())
			if (!Objects.equals(tab.getValue(entry.getKey()), entry.getValue()))
				tab.setValue(entry.getKey(), entry.getValue());
	}

	/**
	 * Public callout: with no bank account selected it leaves the amounts untouched.
	 */
	public String align(Properties ctx, int windowNo, GridTab tab, GridField field, Object value)
			throws AdempiereUserError {
		if (isCalloutActive() || tab.isProcessed())
			return NO_ERROR;
		Object account = tab.getValue("C_BankAccount_ID");
		if (!(account instanceof Number) || ((Number) account).intValue() <= 0)
			return NO_ERROR;
		int clientId = number(tab.getValue("AD_Client_ID"), Env.getAD_Client_ID(ctx));
		MBankAccount bankAccount = PaymentBankCurrencyService.account(ctx, clientId,
				((Number) account).intValue());
		return convertAmounts(ctx, tab, bankAccount.getC_Currency_ID(), bankAccount);
	}

	private String convertAmounts(Properties ctx, GridTab tab, int targetCurrency,
			MBankAccount bankAccount) throws AdempiereUserError {
		int sourceCurrency = number(tab.getValue("C_Currency_ID"), 0);
		// Nothing changes when the currencies already match; an unset source with an account
		// currency still proceeds.
		if (sourceCurrency == targetCurrency)
			return NO_ERROR;
		String[] columns = {"PayAmt", "DiscountAmt", "WriteOffAmt", "OverUnderAmt"};
		BigDecimal[] amounts = new BigDecimal[columns.length];
		boolean hasAmount = false;
		for (int index = 0; index < columns.length; index++) {
			Object value = tab.getValue(columns[index]);
			amounts[index] = value instanceof BigDecimal ? (BigDecimal) value : Env.ZERO;
			hasAmount |= amounts[index].signum() != 0;
		}
		// With all amounts zero no rate or date is needed; the amounts are only rescaled and the
		// currency switched.
		BigDecimal rate = Env.ONE;
		if (hasAmount) {
			if (sourceCurrency <= 0)
				return "Indica la moneda actual antes de cambiar la cuenta bancaria.";
			Timestamp trxDate = (Timestamp) tab.getValue("DateTrx");
			if (trxDate == null)
				return "Indica la fecha del pago antes de convertir los importes.";
			int paymentId = number(tab.getValue("C_Payment_ID"), 0);
			// The tab's transaction is used only for a saved payment.
			String trxName = paymentId > 0 && tab.getTableModel() != null
					? tab.getTableModel().getTrxName() : null;
			int clientId = number(tab.getValue("AD_Client_ID"), Env.getAD_Client_ID(ctx));
			int orgId = number(tab.getValue("AD_Org_ID"), Env.getAD_Org_ID(ctx));
			// For a bank account the service may pick another organization for the rate lookup.
			if (bankAccount != null)
				orgId = PaymentBankCurrencyService.conversionOrganization(clientId, paymentId,
						number(tab.getValue("C_Charge_ID"), 0), orgId, bankAccount, trxName);
			rate = MConversionRate.getRate(sourceCurrency, targetCurrency, trxDate,
					number(tab.getValue("C_ConversionType_ID"), 0), clientId, orgId);
			if (rate == null || rate.signum() <= 0)
				return "Falta un tipo de cambio para expresar los importes en la moneda del pago.";
		}
		// Each amount is multiplied by the rate and rounded half-up; for example 100 at rate
		// 1.23456 with precision 2 gives 123.456, stored as 123.46.
		int precision = MCurrency.get(ctx, targetCurrency).getStdPrecision();
		for (int index = 0; index < columns.length; index++)
			amounts[index] = amounts[index].multiply(rate).setScale(precision, RoundingMode.HALF_UP);
		for (int index = 0; index < columns.length; index++)
			tab.setValue(columns[index], amounts[index]);
		// The currency is set only after every amount is written, and no amount is written unless
		// a rate was found.
		tab.setValue("C_Currency_ID", targetCurrency);
		return NO_ERROR;
	}

	/**
	 * Non-numeric values, including null, give the default.
	 */
	private static int number(Object value, int defaultValue) {
		return value instanceof Number ? ((Number) value).intValue() : defaultValue;
	}
}
