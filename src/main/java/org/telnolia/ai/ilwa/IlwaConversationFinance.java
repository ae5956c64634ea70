/*
 * Resolves financial facts for conversation tools straight from the ERP tables: the latest sales
 * invoice, invoiced net totals per currency over a date range, the business partner of a document,
 * and a document total converted to UF. Each of the four public queries first checks the role, the
 * table, its fields and window access through AssistantSecurity. It then runs one bounded prepared
 * statement whose IN subqueries, wrapped by the role's access SQL, limit rows to permitted
 * records. UF conversion resolves the CLP and CUF currency ids and tries a configured rate first.
 * It reaches the public HTTP source only when no configured rate exists. Access denials surface as
 * SecurityException and other failures as IllegalStateException or IllegalArgumentException.
 */
package org.telnolia.ai.ilwa;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MClient;
import org.compiere.model.MInvoice;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.process.DocAction;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Financial resolver for conversation tools.
 */
public final class IlwaConversationFinance {

	/**
	 * Timeout for the prepared statements below; requireSalesAccess uses its own 3-second value
	 * instead.
	 */
	private static final int QUERY_TIMEOUT_SECONDS = 5;

	/**
	 * invoicing asks for one row more than this limit, so a 51st currency is reported as an error
	 * instead of the list being cut short.
	 */
	private static final int MAX_CURRENCIES = 50;
	private static final int HTTP_TIMEOUT_MILLIS = 5000;
	/**
	 * Enforced three times: against the declared Content-Length, while reading the stream, and
	 * again in parsePublicUf.
	 */
	private static final int MAX_HTTP_BODY_CHARS = 64 * 1024;
	/**
	 * fetchPublicUf appends the requested day to this base as day, month and four-digit year
	 * joined by hyphens.
	 */
	private static final String UF_API = "https://mindicador.cl/api/uf/";
	/**
	 * indicatorDay turns timestamps from the public source into a calendar day in this zone, so
	 * 02:00 UTC falls on the previous local day.
	 */
	private static final ZoneId BUSINESS_ZONE = ZoneId.of("America/Santiago");

	/**
	 * Thrown only by readConfiguredRate when no rate row matches. It extends
	 * IllegalStateException, so exactConfiguredRate rethrows it unchanged, and documentInUf can
	 * catch just this case to fall back to the public UF.
	 */
	private static final class MissingRateException extends IllegalStateException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Dictionary view of a document table built by document(): physical name, single key column,
	 * table id, and sales and purchase window ids (0 when unset). Flags record whether IsSOTrx,
	 * C_ConversionType_ID, GrandTotal and C_Currency_ID exist as physical columns.
	 */
	private static final class DocumentTable {
		final String name;
		final String key;
		final int tableId;
		final int salesWindow;
		final int purchaseWindow;
		final boolean directional;
		final boolean hasConversionType;
		final boolean hasGrandTotal;
		final boolean hasCurrency;

		DocumentTable(String name, String key, int tableId, int salesWindow,
				int purchaseWindow, boolean directional, boolean hasConversionType,
				boolean hasGrandTotal, boolean hasCurrency) {
			// Name and key are concatenated into SQL text later, so only a letter followed by
			// letters, digits or underscores is accepted.
			if (name == null || key == null || !name.matches("[A-Za-z][A-Za-z0-9_]*")
					|| !key.matches("[A-Za-z][A-Za-z0-9_]*")) {
				throw new IllegalArgumentException("El diccionario contiene identificadores de documento no válidos.");
			}
			this.name = name;
			this.key = key;
			this.tableId = tableId;
			this.salesWindow = salesWindow;
			this.purchaseWindow = purchaseWindow;
			this.directional = directional;
			this.hasConversionType = hasConversionType;
			this.hasGrandTotal = hasGrandTotal;
			this.hasCurrency = hasCurrency;
		}
	}

	private IlwaConversationFinance() {
	}

	/**
	 * Public sales invoice fact with its provenance.
	 */
	public static final class SalesInvoiceFact {
		/**
		 * Populated only by latestSalesInvoice from one query row, whose checks guarantee
		 * non-blank document number, partner and currency and a non-null status, date and total.
		 */
		public final int recordId;
		public final int clientId;
		public final int orgId;
		public final int partnerId;
		public final String documentNo;
		public final String status;
		public final String partner;
		public final String currency;
		public final String company;
		public final LocalDate invoiceDate;
		public final BigDecimal grandTotal;

		private SalesInvoiceFact(Properties ctx, int recordId, int clientId, int orgId,
				int partnerId, String documentNo, String status, String partner,
				String currency, LocalDate invoiceDate, BigDecimal grandTotal) {
			this.recordId = recordId;
			this.clientId = clientId;
			this.orgId = orgId;
			this.partnerId = partnerId;
			this.documentNo = documentNo;
			this.status = status;
			this.partner = partner;
			this.currency = currency;
			this.invoiceDate = invoiceDate;
			this.grandTotal = grandTotal;
			// The session client must own the row, otherwise construction fails with
			// SecurityException. The company name is looked up only after this check passes.
			if (clientId != Env.getAD_Client_ID(ctx)) {
				throw new SecurityException("La factura pertenece a otra empresa.");
			}
			company = MClient.get(ctx, clientId).getName();
		}

		/**
		 * With record 1001, client 11 and org 50, the string ends with "C_Invoice_ID=1001,
		 * AD_Client_ID=11, AD_Org_ID=50".
		 */
		public String provenance() {
			return "Eureka adempiere.C_Invoice, C_Invoice_ID=" + recordId
					+ ", AD_Client_ID=" + clientId + ", AD_Org_ID=" + orgId;
		}
	}

	/**
	 * Invoice total in a single source currency. Totals are never converted.
	 */
	public static final class InvoiceAmount {
		public final int currencyId;
		public final String currency;
		public final BigDecimal netAmount;

		private InvoiceAmount(int currencyId, String currency, BigDecimal netAmount) {
			this.currencyId = currencyId;
			this.currency = currency;
			// A null sum is stored as zero, so netAmount is never null.
			this.netAmount = netAmount == null ? BigDecimal.ZERO : netAmount;
		}
	}

	/**
	 * Conversion of one native document total to UF.
	 */
	public static final class DocumentUf {
		/**
		 * rateDate is the day passed to documentInUf, not the rate's ValidFrom. ufClp is the CLP
		 * amount for one UF, and ufSource names where that rate came from.
		 */
		public final String tableName;
		public final int recordId;
		public final BigDecimal documentAmount;
		public final int currencyId;
		public final String currency;
		public final LocalDate rateDate;
		public final BigDecimal ufClp;
		public final BigDecimal ufAmount;
		public final String ufSource;

		private DocumentUf(String tableName, int recordId, BigDecimal documentAmount,
				int currencyId, String currency, LocalDate rateDate,
				BigDecimal ufClp, BigDecimal ufAmount, String ufSource) {
			this.tableName = tableName;
			this.recordId = recordId;
			this.documentAmount = documentAmount;
			this.currencyId = currencyId;
			this.currency = currency;
			this.rateDate = rateDate;
			this.ufClp = ufClp;
			this.ufAmount = ufAmount;
			this.ufSource = ufSource;
		}
	}

	/**
	 * Returns the latest authorized sales invoice (by invoice date) for
	 * the current role and client, or null when no matching row exists.
	 */
	public static SalesInvoiceFact latestSalesInvoice(Properties ctx) {
		// Needs table read plus access to an active sales window whose first tab is C_Invoice.
		MRole role = requireSalesAccess(ctx, "C_Invoice", MInvoice.Table_ID);
		// Field-level read is required for every column the query selects, joins, filters or sorts
		// on, across all four tables.
		requireFields(ctx, "C_Invoice", "C_Invoice_ID", "AD_Client_ID", "AD_Org_ID",
				"C_BPartner_ID", "IsSOTrx", "DocumentNo", "DocStatus",
				"DateInvoiced", "C_Currency_ID", "C_DocType_ID", "GrandTotal", "Created");
		requireFields(ctx, "C_DocType", "C_DocType_ID", "AD_Client_ID",
				"AD_Org_ID", "DocBaseType");
		requireFields(ctx, "C_BPartner", "C_BPartner_ID", "AD_Client_ID",
				"AD_Org_ID", "Name");
		requireFields(ctx, "C_Currency", "C_Currency_ID", "AD_Client_ID",
				"AD_Org_ID", "ISO_Code");
		int partnerTable = tableId(ctx, "C_BPartner");
		int typeTable = tableId(ctx, "C_DocType");
		int currencyTable = tableId(ctx, "C_Currency");
		// The client id bound as parameter 1 is the only value set on the statement; the other
		// subqueries take no bound values here.
		String permittedInvoice = "SELECT C_Invoice.C_Invoice_ID FROM C_Invoice "
				+ "WHERE C_Invoice.AD_Client_ID=? AND "
				+ AssistantSecurity.scopePredicate(ctx, MInvoice.Table_ID, "C_Invoice")
				+ " AND C_Invoice.IsSOTrx='Y'";
		String permittedPartner = "SELECT bp.C_BPartner_ID FROM C_BPartner bp WHERE "
				+ AssistantSecurity.scopePredicate(ctx, partnerTable, "bp");
		String permittedType = "SELECT dt.C_DocType_ID FROM C_DocType dt WHERE "
				+ AssistantSecurity.scopePredicate(ctx, typeTable, "dt");
		String permittedCurrency = "SELECT c.C_Currency_ID FROM C_Currency c WHERE "
				+ AssistantSecurity.scopePredicate(ctx, currencyTable, "c");
		// Each join also requires the related doc type, partner and currency to pass the role's
		// filter, so an invoice linked to a hidden row is dropped entirely. ARI keeps invoices and
		// excludes credit notes. Sorting on newest DateInvoiced, then Created, then id makes the
		// chosen row deterministic on ties.
		String sql = "SELECT i.C_Invoice_ID,i.AD_Client_ID,i.AD_Org_ID,i.C_BPartner_ID,"
				+ "i.DocumentNo,i.DocStatus,i.DateInvoiced,i.GrandTotal,bp.Name,c.ISO_Code "
				+ "FROM C_Invoice i "
				+ "JOIN C_DocType dt ON dt.C_DocType_ID=i.C_DocType_ID AND dt.C_DocType_ID IN ("
				+ role.addAccessSQL(permittedType, "dt", true, false) + ") "
				+ "JOIN C_BPartner bp ON bp.C_BPartner_ID=i.C_BPartner_ID AND bp.C_BPartner_ID IN ("
				+ role.addAccessSQL(permittedPartner, "bp", true, false) + ") "
				+ "JOIN C_Currency c ON c.C_Currency_ID=i.C_Currency_ID AND c.C_Currency_ID IN ("
				+ role.addAccessSQL(permittedCurrency, "c", true, false) + ") "
				+ "WHERE i.C_Invoice_ID IN ("
				+ role.addAccessSQL(permittedInvoice, "C_Invoice", true, false) + ") "
				+ "AND dt.DocBaseType='ARI' "
				+ "ORDER BY i.DateInvoiced DESC NULLS LAST,i.Created DESC,i.C_Invoice_ID DESC";
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
			p.setMaxRows(1);
			p.setInt(1, Env.getAD_Client_ID(ctx));
			try (ResultSet rows = p.executeQuery()) {
				if (!rows.next()) return null;
				int recordId = rows.getInt(1);
				int partnerId = rows.getInt(4);
				// Record-level checks run on the chosen invoice and its partner. A denial is a
				// SecurityException and passes through the catch below unwrapped.
				AssistantSecurity.requireRecordRead(ctx, MInvoice.Table_ID, recordId);
				AssistantSecurity.requireRecordRead(ctx, partnerTable, partnerId);
				Date date = rows.getDate(7);
				// Status only has to be non-null; document number, partner name and ISO code must
				// also be non-blank. This exception is wrapped by the generic catch below.
				if (recordId <= 0 || partnerId <= 0 || date == null
						|| rows.getString(5) == null || rows.getString(5).trim().isEmpty()
						|| rows.getString(6) == null
						|| rows.getBigDecimal(8) == null
						|| rows.getString(9) == null || rows.getString(9).trim().isEmpty()
						|| rows.getString(10) == null || rows.getString(10).trim().isEmpty()) {
					throw new IllegalStateException("La última factura autorizada no contiene una procedencia completa.");
				}
				return new SalesInvoiceFact(ctx, recordId, rows.getInt(2),
						rows.getInt(3), partnerId, rows.getString(5), rows.getString(6),
						rows.getString(9), rows.getString(10), date.toLocalDate(), rows.getBigDecimal(8));
			}
		} catch (SecurityException e) {
			// Kept unwrapped so callers can tell a denial from a query failure.
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("No fue posible consultar la última factura de venta autorizada.", e);
		}
	}


	/**
	 * Sums completed or closed sales documents by source currency. Both dates
	 * are inclusive; credit notes subtract. No conversion is performed and more
	 * than 50 currencies make the query fail.
	 */
	public static List<InvoiceAmount> invoicing(Properties ctx, Integer partnerId,
			LocalDate start, LocalDate end) {
		// start equal to end is a valid one-day range.
		if (start == null || end == null || start.isAfter(end)) {
			throw new IllegalArgumentException("Indica un rango de fechas válido.");
		}
		LocalDate endExclusive;
		try {
			// The half-open bound DateInvoiced < end+1 includes documents stamped at any time on
			// the end day. LocalDate.MAX cannot be incremented, and that error becomes
			// IllegalArgumentException.
			endExclusive = end.plusDays(1);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("La fecha final no puede representarse.", e);
		}
		MRole role = requireSalesAccess(ctx, "C_Invoice", MInvoice.Table_ID);
		requireFields(ctx, "C_Invoice", "C_Invoice_ID", "AD_Client_ID", "AD_Org_ID",
				"C_BPartner_ID", "IsSOTrx", "DocStatus", "DateInvoiced",
				"C_Currency_ID", "C_DocType_ID", "TotalLines");
		requireFields(ctx, "C_DocType", "C_DocType_ID", "AD_Client_ID",
				"AD_Org_ID", "DocBaseType");
		requireFields(ctx, "C_Currency", "C_Currency_ID", "AD_Client_ID",
				"AD_Org_ID", "ISO_Code");
		// A null partner means all partners; an explicit one must be positive and readable before
		// it is used as a filter.
		if (partnerId != null) {
			if (partnerId.intValue() <= 0) {
				throw new IllegalArgumentException("El tercero no es válido.");
			}
			int partnerTable = tableId(ctx, "C_BPartner");
			AssistantSecurity.requireRecordRead(ctx, partnerTable, partnerId.intValue());
		}
		// Placeholders bind in this order: client, start, exclusive end, then the partner only
		// when given. CO and CL restrict the sum to completed or closed documents.
		String permitted = "SELECT C_Invoice.C_Invoice_ID FROM C_Invoice WHERE "
				+ "C_Invoice.AD_Client_ID=? AND "
				+ AssistantSecurity.scopePredicate(ctx, MInvoice.Table_ID, "C_Invoice")
				+ " AND C_Invoice.IsSOTrx='Y' AND C_Invoice.DocStatus IN ('CO','CL') "
				+ "AND C_Invoice.DateInvoiced>=? AND "
				+ "C_Invoice.DateInvoiced<?"
				+ (partnerId == null ? "" : " AND C_Invoice.C_BPartner_ID=?");
		String scoped = role.addAccessSQL(permitted, "C_Invoice", true, false);
		// ARC credit notes are subtracted, so an invoice with TotalLines 1000 and a credit note of
		// 200 in the same currency give 800. Grouping is by currency id, so each returned amount
		// stays in its own currency.
		String sql = "SELECT i.C_Currency_ID,c.ISO_Code,COALESCE(SUM(CASE "
				+ "WHEN dt.DocBaseType='ARC' THEN -COALESCE(i.TotalLines,0) "
				+ "ELSE COALESCE(i.TotalLines,0) END),0) "
				+ "FROM C_Invoice i JOIN C_DocType dt ON dt.C_DocType_ID=i.C_DocType_ID "
				+ "JOIN C_Currency c ON c.C_Currency_ID=i.C_Currency_ID "
				+ "WHERE i.C_Invoice_ID IN (" + scoped + ") "
				+ "AND dt.DocBaseType IN ('ARI','ARC') "
				+ "GROUP BY i.C_Currency_ID,c.ISO_Code ORDER BY c.ISO_Code,i.C_Currency_ID";
		List<InvoiceAmount> result = new ArrayList<>();
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
			p.setMaxRows(MAX_CURRENCIES + 1);
			p.setInt(1, Env.getAD_Client_ID(ctx));
			p.setDate(2, Date.valueOf(start));
			p.setDate(3, Date.valueOf(endExclusive));
			if (partnerId != null) p.setInt(4, partnerId.intValue());
			try (ResultSet rows = p.executeQuery()) {
				while (rows.next()) {
					// Reached only on the 51st row, which the max-rows setting still lets through.
					if (result.size() == MAX_CURRENCIES) {
						throw new IllegalStateException("La consulta supera el límite de 50 monedas.");
					}
					result.add(new InvoiceAmount(rows.getInt(1), rows.getString(2),
							rows.getBigDecimal(3)));
				}
			}
		} catch (SecurityException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("No fue posible consultar la facturación.", e);
		}
		// The list is empty when no document matches.
		return Collections.unmodifiableList(result);
	}

	/**
	 * Returns the business partner only when the active client/role may read both
	 * the selected AD_Window and the selected physical document.
	 */
	public static int partnerFromDocument(Properties ctx, String table, int recordId) {
		// document() validates the name and loads dictionary metadata. requireDocumentAccess then
		// demands at least one readable sales or purchase window.
		DocumentTable document = document(table);
		MRole role = requireDocumentAccess(ctx, document);
		requirePartnerFields(ctx, document);
		AssistantSecurity.requireRecordRead(ctx, document.tableId, recordId);
		// The inner subquery matches the key to the record id, applies the IsSOTrx side the role
		// may open and the scope predicate, and is then wrapped by role access SQL.
		String permitted = "SELECT d." + document.key + " FROM " + document.name + " d "
				+ "WHERE d." + document.key + "=?"
				+ directionPredicate(role, document, "d")
				+ " AND " + AssistantSecurity.scopePredicate(ctx, document.tableId, "d");
		String sql = "SELECT d.C_BPartner_ID FROM " + document.name + " d "
				+ "WHERE d." + document.key + " IN ("
				+ role.addAccessSQL(permitted, "d", true, false) + ")";
		int partner = DB.getSQLValueEx(null, sql, Integer.valueOf(recordId));
		// A zero or negative partner id gets the same denial as an inaccessible record, so the
		// caller cannot tell absence from lack of access.
		if (partner <= 0) {
			throw deniedDocument();
		}
		return partner;
	}

	/**
	 * Converts a document total to UF. A configured UF-to-CLP rate takes
	 * precedence over the public source. CLP documents use a factor of one;
	 * other currencies need a configured rate to CLP.
	 */
	public static DocumentUf documentInUf(Properties ctx, String table, int recordId,
			LocalDate today) {
		// today selects the rate day and is stored as rateDate.
		if (today == null) throw new IllegalArgumentException("Indica la fecha de la UF.");
		DocumentTable document = document(table);
		// Rejected before any access check when either column is missing or computed.
		if (!document.hasGrandTotal || !document.hasCurrency) {
			throw new IllegalArgumentException("El documento no contiene GrandTotal y "
					+ "C_Currency_ID físicos para convertirlo a UF.");
		}
		MRole role = requireDocumentAccess(ctx, document);
		requireMonetaryFields(ctx, document);
		int currencyTable = tableId(ctx, "C_Currency");
		requireFields(ctx, "C_Currency", "C_Currency_ID", "AD_Client_ID",
				"AD_Org_ID", "ISO_Code");
		// exactConfiguredRate reads these rate columns, so field-level access to them is required
		// up front.
		requireFields(ctx, "C_Conversion_Rate", "C_Conversion_Rate_ID",
				"AD_Client_ID", "AD_Org_ID", "C_Currency_ID", "C_Currency_ID_To",
				"C_ConversionType_ID", "ValidFrom", "ValidTo", "MultiplyRate", "IsActive");
		AssistantSecurity.requireRecordRead(ctx, document.tableId, recordId);
		String permitted = "SELECT d." + document.key + " FROM " + document.name + " d "
				+ "WHERE d." + document.key + "=?" + directionPredicate(role, document, "d")
				+ " AND " + AssistantSecurity.scopePredicate(ctx, document.tableId, "d");
		// A literal 0 keeps the fourth column present for tables without a conversion type, and it
		// is passed on as the preferred type.
		String conversionTypeProjection = document.hasConversionType
				? "d.C_ConversionType_ID" : "0";
		String permittedCurrency = "SELECT c.C_Currency_ID FROM C_Currency c WHERE "
				+ AssistantSecurity.scopePredicate(ctx, currencyTable, "c");
		// The record id is the only value bound on this statement.
		String sql = "SELECT d.GrandTotal,d.C_Currency_ID,c.ISO_Code,"
				+ conversionTypeProjection + " FROM " + document.name + " d "
				+ "JOIN C_Currency c ON c.C_Currency_ID=d.C_Currency_ID AND "
				+ "c.C_Currency_ID IN ("
				+ role.addAccessSQL(permittedCurrency, "c", true, false) + ") "
				+ "WHERE d." + document.key + " IN ("
				+ role.addAccessSQL(permitted, "d", true, false) + ")";
		BigDecimal amount;
		int currencyId;
		String currency;
		int conversionType;
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
			p.setInt(1, recordId);
			try (ResultSet rows = p.executeQuery()) {
				if (!rows.next()) throw deniedDocument();
				amount = rows.getBigDecimal(1);
				currencyId = rows.getInt(2);
				currency = rows.getString(3);
				conversionType = rows.getInt(4);
				// A second row means the key did not identify one record, which is treated as a
				// denial instead of picking either row.
				if (rows.next()) {
					throw deniedDocument();
				}
			}
		} catch (SecurityException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("No fue posible consultar el total del documento.", e);
		}
		if (amount == null || currencyId <= 0 || currency == null) {
			throw new IllegalStateException("El documento no tiene total o moneda válidos.");
		}
		// Both ids are resolved on each call with the session's client and org preference.
		int clpCurrency = currencyReferenceId(ctx, "CLP");
		int cufCurrency = currencyReferenceId(ctx, "CUF");
		BigDecimal ufClp;
		String ufSource;
		try {
			// This is the CUF-to-CLP rate, the CLP amount for one UF.
			ufClp = exactConfiguredRate(ctx, cufCurrency, clpCurrency, conversionType, today);
			ufSource = "tasa configurada en Eureka";
		} catch (MissingRateException e) {
			// The public source is reached only when no configured rate exists.
			// Conflicting configured rates remain a blocking error.
			ufClp = fetchPublicUf(today);
			ufSource = "mindicador.cl";
		}
		// CLP documents use factor 1. CUF documents reuse the UF rate, so ufAmount equals the
		// document amount. Any other currency needs a configured rate to CLP; a missing one throws
		// MissingRateException with no public fallback.
		BigDecimal documentToClp = currencyId == clpCurrency
				? BigDecimal.ONE
				: currencyId == cufCurrency ? ufClp
				: exactConfiguredRate(ctx, currencyId, clpCurrency, conversionType, today);
		BigDecimal ufAmount = toUf(amount, documentToClp, ufClp);
		return new DocumentUf(document.name, recordId, amount, currencyId, currency,
				today, ufClp, ufAmount, ufSource);
	}

	/**
	 * Computes amount × documentToClp ÷ ufClp to 8 decimals, HALF_UP. For example, 1000000 CLP at
	 * UF 37000 gives 27.02702703, and 100 at 950 CLP with UF 37000 gives 2.56756757. Negative
	 * amounts are allowed; only the rates must be positive.
	 */
	static BigDecimal toUf(BigDecimal amount, BigDecimal documentToClp,
			BigDecimal ufClp) {
		if (amount == null || documentToClp == null || documentToClp.signum() <= 0
				|| ufClp == null || ufClp.signum() <= 0) {
			throw new IllegalArgumentException("Las tasas y el importe deben ser válidos.");
		}
		return amount.multiply(documentToClp).divide(ufClp, 8, RoundingMode.HALF_UP);
	}

	/**
	 * Asks currencyrate_record for the winning rate id and multiplier, then joins every active
	 * candidate rate that shares its currencies, type, client, org, ValidFrom day and validity on
	 * the requested day. readConfiguredRate demands that all those candidates agree on
	 * MultiplyRate.
	 */
	private static BigDecimal exactConfiguredRate(Properties ctx, int fromCurrency,
			int toCurrency, int preferredType, LocalDate day) {
		int rateTable = tableId(ctx, "C_Conversion_Rate");
		MRole role = AssistantSecurity.requireRole(ctx);
		AssistantSecurity.requireTableRead(ctx, rateTable);
		int client = Env.getAD_Client_ID(ctx);
		int org = Env.getAD_Org_ID(ctx);
		// The caller prepends the alias before the leading dot, and all five %s slots receive it.
		// Each expansion binds four values: client, client, org, org. When the session org is 0,
		// "?=0" holds and every org of the client is permitted.
		String scope = ".AD_Client_ID IN (0,?) AND ((%s.AD_Client_ID=0 AND %s.AD_Org_ID=0) "
				+ "OR (%s.AD_Client_ID=? AND (%s.AD_Org_ID=0 OR ?=0 OR %s.AD_Org_ID=?)))";
		String permittedWinner = "SELECT r.C_Conversion_Rate_ID FROM C_Conversion_Rate r WHERE r"
				+ String.format(scope, "r", "r", "r", "r", "r");
		String permittedCandidate = "SELECT c.C_Conversion_Rate_ID FROM C_Conversion_Rate c WHERE c"
				+ String.format(scope, "c", "c", "c", "c", "c");
		String sql = "SELECT q.multiplier,r.MultiplyRate,c.MultiplyRate "
				+ "FROM adempiere.currencyrate_record"
				+ "(?,?,?,?,?,?,true,true) q "
				+ "JOIN C_Conversion_Rate r ON r.C_Conversion_Rate_ID=q.rate_id "
				+ "JOIN C_Conversion_Rate c ON c.C_Currency_ID=r.C_Currency_ID AND "
				+ "c.C_Currency_ID_To=r.C_Currency_ID_To AND c.C_ConversionType_ID=r.C_ConversionType_ID "
				+ "AND c.AD_Client_ID=r.AD_Client_ID AND c.AD_Org_ID=r.AD_Org_ID AND c.IsActive='Y' "
				+ "AND DATE_TRUNC('day',c.ValidFrom)=DATE_TRUNC('day',r.ValidFrom) "
				+ "WHERE r.C_Conversion_Rate_ID IN ("
				+ role.addAccessSQL(permittedWinner, "r", true, false) + ") "
				+ "AND c.C_Conversion_Rate_ID IN ("
				+ role.addAccessSQL(permittedCandidate, "c", true, false) + ") "
				+ "AND (r.ValidTo IS NULL OR DATE_TRUNC('day',r.ValidTo)>=DATE_TRUNC('day',?::timestamp))="
				+ "(c.ValidTo IS NULL OR DATE_TRUNC('day',c.ValidTo)>=DATE_TRUNC('day',?::timestamp))";
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
			// Allows one row past 50, so readConfiguredRate can report an overflow.
			p.setMaxRows(51);
			int i = 1;
			// The order follows the SQL text: six function arguments, the winner scope and the
			// candidate scope from the loop, then the two ValidTo comparison days.
			p.setInt(i++, fromCurrency);
			p.setInt(i++, toCurrency);
			p.setTimestamp(i++, Timestamp.valueOf(day.atStartOfDay()));
			p.setInt(i++, preferredType);
			p.setInt(i++, client);
			p.setInt(i++, org);
			for (int n = 0; n < 2; n++) {
				p.setInt(i++, client);
				p.setInt(i++, client);
				p.setInt(i++, org);
				p.setInt(i++, org);
			}
			p.setTimestamp(i++, Timestamp.valueOf(day.atStartOfDay()));
			p.setTimestamp(i, Timestamp.valueOf(day.atStartOfDay()));
			try (ResultSet rows = p.executeQuery()) {
				return readConfiguredRate(rows);
			}
		} catch (IllegalStateException e) {
			// MissingRateException must reach documentInUf unwrapped, or the public fallback would
			// never trigger.
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("No fue posible consultar la tasa de conversión.", e);
		}
	}

	/**
	 * The first row supplies the returned multiplier and the winner's MultiplyRate. Every row's
	 * candidate must equal that rate by compareTo, so 950 and 950.00 agree. Zero rows throw
	 * MissingRateException, and more than 50 rows or a non-positive multiplier throw
	 * IllegalStateException.
	 */
	private static BigDecimal readConfiguredRate(ResultSet rows) throws SQLException {
		BigDecimal result = null;
		BigDecimal winningRate = null;
		int count = 0;
		while (rows.next()) {
			count++;
			if (count > 50) throw new IllegalStateException("Existen demasiadas tasas para la fecha solicitada.");
			if (count == 1) {
				result = rows.getBigDecimal(1);
				winningRate = rows.getBigDecimal(2);
			}
			BigDecimal candidate = rows.getBigDecimal(3);
			if (winningRate == null || candidate == null || candidate.compareTo(winningRate) != 0) {
				throw new IllegalStateException("Existe más de una tasa distinta vigente para la fecha solicitada.");
			}
		}
		if (count == 0) throw new MissingRateException();
		if (result == null || result.signum() <= 0) {
			throw new IllegalStateException("La tasa vigente no es válida.");
		}
		return result;
	}

	static BigDecimal fetchPublicUf(LocalDate day) {
		if (day == null) throw new IllegalArgumentException("Indica la fecha de la UF.");
		String endpoint = UF_API + day.format(DateTimeFormatter.ofPattern("dd-MM-uuuu"));
		HttpsURLConnection connection = null;
		try {
			connection = (HttpsURLConnection) new URL(endpoint).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(HTTP_TIMEOUT_MILLIS);
			connection.setReadTimeout(HTTP_TIMEOUT_MILLIS);
			// Redirects are not followed, so a 3xx response fails the 2xx check below.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("User-Agent", "Eureka-Ilwa/1.0");
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IllegalStateException("No fue posible obtener la UF pública exacta.");
			}
			// Content-Length is -1 when unknown, hence Math.max for the buffer capacity. The loop
			// check still catches an absent or understated length.
			int length = connection.getContentLength();
			if (length > MAX_HTTP_BODY_CHARS) {
				throw new IllegalStateException("La respuesta pública de UF supera el límite permitido.");
			}
			StringBuilder body = new StringBuilder(Math.max(0, length));
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), StandardCharsets.UTF_8))) {
				char[] buffer = new char[2048];
				int read;
				while ((read = reader.read(buffer)) >= 0) {
					if (body.length() + read > MAX_HTTP_BODY_CHARS) {
						throw new IllegalStateException("La respuesta pública de UF supera el límite permitido.");
					}
					body.append(buffer, 0, read);
				}
			}
			// parsePublicUf also verifies that the response reports the requested day.
			return parsePublicUf(body.toString(), day);
		} catch (IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("No fue posible obtener la UF pública exacta.", e);
		} finally {
			// The connection is released on success and on every failure path.
			if (connection != null) connection.disconnect();
		}
	}

	/** Parses the public UF response and checks that it reports the expected day. */
	static BigDecimal parsePublicUf(String jsonText, LocalDate expectedDay) {
		// Also checked here because the method can be called without fetchPublicUf.
		if (jsonText == null || expectedDay == null || jsonText.length() > MAX_HTTP_BODY_CHARS) {
			throw new IllegalArgumentException("La respuesta pública de UF no es válida.");
		}
		try {
			JSONObject json = new JSONObject(jsonText);
			// Only the first element of "serie" is used, through its "fecha" and "valor" keys.
			JSONArray series = json.optJSONArray("serie");
			if (series == null || series.isEmpty()) {
				throw new IllegalArgumentException("La respuesta pública de UF no contiene datos.");
			}
			JSONObject record = series.getJSONObject(0);
			String reported = record.getString("fecha");
			LocalDate reportedDay = indicatorDay(reported);
			// Rejects a response that reports a different day than the one requested.
			if (!expectedDay.equals(reportedDay)) {
				throw new IllegalArgumentException("La respuesta pública de UF corresponde a otra fecha.");
			}
			// The value is converted through its string form. It must be positive with at most 20
			// significant digits and 8 decimals, so 37000.12 (precision 7, scale 2) passes.
			BigDecimal value = new BigDecimal(record.get("valor").toString());
			if (value.signum() <= 0 || value.precision() > 20 || value.scale() > 8) {
				throw new IllegalArgumentException("El valor público de UF no es válido.");
			}
			return value;
		} catch (IllegalArgumentException e) {
			// Own validation errors pass through; JSON and parsing errors are wrapped with the
			// generic message.
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("La respuesta pública de UF no es válida.", e);
		}
	}

	private static LocalDate indicatorDay(String value) {
		// Tries an offset date-time, then an instant, then a plain ISO date. The first two are
		// converted to the business zone's calendar day. Inputs over 64 characters are rejected
		// before any parsing.
		if (value == null || value.length() > 64) {
			throw new IllegalArgumentException("La fecha pública de UF no es válida.");
		}
		try {
			return OffsetDateTime.parse(value).atZoneSameInstant(BUSINESS_ZONE).toLocalDate();
		} catch (Exception ignored) {
		}
		try {
			return Instant.parse(value).atZone(BUSINESS_ZONE).toLocalDate();
		} catch (Exception ignored) {
		}
		try {
			return LocalDate.parse(value);
		} catch (Exception e) {
			throw new IllegalArgumentException("La fecha pública de UF no es válida.", e);
		}
	}

	/**
	 * Candidates are active currencies with the ISO code visible at system level or in the session
	 * client. Sorting prefers the session client, then the session org, then org 0, then the
	 * lowest id. A system CLP and a client CLP resolve to the client row, while two client rows at
	 * the same org are ambiguous and fail.
	 */
	private static int currencyReferenceId(Properties ctx, String isoCode) {
		int metadata = tableId(ctx, "C_Currency");
		int client = Env.getAD_Client_ID(ctx);
		int org = Env.getAD_Org_ID(ctx);
		MRole role = AssistantSecurity.requireRole(ctx);
		AssistantSecurity.requireTableRead(ctx, metadata);
		String permitted = "SELECT r.C_Currency_ID FROM C_Currency r WHERE r.AD_Client_ID IN (0,?) AND "
				+ "((r.AD_Client_ID=0 AND r.AD_Org_ID=0) OR (r.AD_Client_ID=? AND "
				+ "(r.AD_Org_ID=0 OR ?=0 OR r.AD_Org_ID=?))) AND "
				+ "r.IsActive='Y' AND r.ISO_Code=?";
		String sql = "SELECT r.C_Currency_ID,r.AD_Client_ID,r.AD_Org_ID FROM C_Currency r "
				+ "WHERE r.C_Currency_ID IN ("
				+ role.addAccessSQL(permitted, "r", true, false)
				+ ") ORDER BY CASE WHEN r.AD_Client_ID=? THEN 0 ELSE 1 END,"
				+ "CASE WHEN r.AD_Org_ID=? THEN 0 WHEN r.AD_Org_ID=0 THEN 1 ELSE 2 END,"
				+ "r.C_Currency_ID";
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
			p.setMaxRows(2);
			// The binding order is client, client, org, org, ISO code for the subquery, then
			// client and org for the ORDER BY.
			p.setInt(1, client);
			p.setInt(2, client);
			p.setInt(3, org);
			p.setInt(4, org);
			p.setString(5, isoCode);
			p.setInt(6, client);
			p.setInt(7, org);
			try (ResultSet rows = p.executeQuery()) {
				if (!rows.next()) throw new IllegalStateException("No existe la moneda financiera requerida.");
				int id = rows.getInt(1);
				int selectedClient = rows.getInt(2);
				int selectedOrg = rows.getInt(3);
				// Only the top two rows are compared. A second row at a different client or org is
				// a lower-priority match, not a conflict.
				if (rows.next() && rows.getInt(2) == selectedClient
						&& rows.getInt(3) == selectedOrg) {
					throw new IllegalStateException("La moneda financiera no es única.");
				}
				if (id <= 0) throw new IllegalStateException("La moneda financiera no es válida.");
				return id;
			}
		} catch (IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("No fue posible resolver la referencia financiera.", e);
		}
	}

	/**
	 * Returns the role as soon as it can access any active sales window whose tab with SeqNo 10
	 * shows the table (matched case-insensitively). The SecurityException is thrown outside the
	 * try, so it is not wrapped.
	 */
	private static MRole requireSalesAccess(Properties ctx, String table, int tableId) {
		MRole role = AssistantSecurity.requireRole(ctx);
		AssistantSecurity.requireTableRead(ctx, tableId);
		String sql = "SELECT w.AD_Window_ID FROM AD_Window w WHERE w.IsActive='Y' "
				+ "AND w.IsSOTrx='Y' AND EXISTS(SELECT 1 FROM AD_Tab t "
				+ "JOIN AD_Table tb ON tb.AD_Table_ID=t.AD_Table_ID "
				+ "WHERE t.AD_Window_ID=w.AD_Window_ID AND t.IsActive='Y' AND "
				+ "t.SeqNo=10 AND lower(tb.TableName)=lower(?)) ORDER BY w.AD_Window_ID";
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setQueryTimeout(3);
			p.setString(1, table);
			try (ResultSet rows = p.executeQuery()) {
				while (rows.next()) {
					if (role.getWindowAccess(rows.getInt(1)) != null) return role;
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("No fue posible validar la ventana de ventas.", e);
		}
		throw new SecurityException("Tu rol no tiene acceso de lectura a la ventana de ventas requerida.");
	}

	private static void requireFields(Properties ctx, String table, String... columns) {
		AssistantSecurity.requireFields(ctx, tableId(ctx, table), columns);
	}

	/**
	 * A missing table is reported as SecurityException, so callers' SecurityException pass-through
	 * keeps it unwrapped.
	 */
	private static int tableId(Properties ctx, String table) {
		MTable metadata = MTable.get(ctx, table);
		if (metadata == null || metadata.getAD_Table_ID() <= 0) {
			throw new SecurityException("La tabla requerida no está disponible.");
		}
		return metadata.getAD_Table_ID();
	}

	private static DocumentTable document(String table) {
		// A null name is treated as empty and rejected with the same message.
		String requested = table == null ? "" : table.trim();
		if (requested.isEmpty() || !requested.matches("[A-Za-z][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("La tabla de documento no es válida.");
		}
		Class<?> nativeType = MTable.getClass(requested);
		if (nativeType == null || !DocAction.class.isAssignableFrom(nativeType)) {
			// Only tables whose model class implements DocAction are accepted.
			throw new IllegalArgumentException("El registro no es un documento nativo del sistema.");
		}
		// The table must be active, not a view, with an active physical key and physical
		// AD_Client_ID, AD_Org_ID and C_BPartner_ID. The four EXISTS columns become the
		// DocumentTable flags, and missing window ids come back as 0.
		String sql = "SELECT t.AD_Table_ID,t.TableName,k.ColumnName,"
				+ "COALESCE(t.AD_Window_ID,0),COALESCE(t.PO_Window_ID,0),"
				+ "EXISTS(SELECT 1 FROM AD_Column c WHERE c.AD_Table_ID=t.AD_Table_ID "
				+ "AND lower(c.ColumnName)='issotrx' AND c.IsActive='Y' AND c.ColumnSQL IS NULL),"
				+ "EXISTS(SELECT 1 FROM AD_Column c WHERE c.AD_Table_ID=t.AD_Table_ID "
				+ "AND lower(c.ColumnName)='c_conversiontype_id' AND c.IsActive='Y' AND c.ColumnSQL IS NULL),"
				+ "EXISTS(SELECT 1 FROM AD_Column c WHERE c.AD_Table_ID=t.AD_Table_ID "
				+ "AND lower(c.ColumnName)='grandtotal' AND c.IsActive='Y' AND c.ColumnSQL IS NULL),"
				+ "EXISTS(SELECT 1 FROM AD_Column c WHERE c.AD_Table_ID=t.AD_Table_ID "
				+ "AND lower(c.ColumnName)='c_currency_id' AND c.IsActive='Y' AND c.ColumnSQL IS NULL) "
				+ "FROM AD_Table t JOIN AD_Column k ON k.AD_Table_ID=t.AD_Table_ID AND "
				+ "k.IsKey='Y' AND k.IsActive='Y' AND k.ColumnSQL IS NULL "
				+ "WHERE lower(t.TableName)=lower(?) AND t.IsActive='Y' AND "
				+ "COALESCE(t.IsView,'N')='N' AND NOT EXISTS(SELECT 1 FROM (VALUES "
				+ "('ad_client_id'),('ad_org_id'),('c_bpartner_id')) required(name) "
				+ "WHERE NOT EXISTS(SELECT 1 FROM AD_Column c WHERE c.AD_Table_ID=t.AD_Table_ID "
				+ "AND lower(c.ColumnName)=required.name AND c.IsActive='Y' "
				+ "AND c.ColumnSQL IS NULL))";
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
			p.setString(1, requested);
			try (ResultSet rows = p.executeQuery()) {
				if (!rows.next()) {
					throw new IllegalArgumentException("La tabla no es un documento físico compatible con tercero.");
				}
				DocumentTable result = new DocumentTable(rows.getString(2), rows.getString(3),
						rows.getInt(1), rows.getInt(4), rows.getInt(5), rows.getBoolean(6),
						rows.getBoolean(7), rows.getBoolean(8), rows.getBoolean(9));
				// More than one key column yields several rows and is rejected.
				if (rows.next()) {
					throw new IllegalArgumentException("La tabla de documento no tiene una clave física única.");
				}
				return result;
			}
		} catch (IllegalArgumentException e) {
			// This also lets the DocumentTable constructor's identifier error through unwrapped.
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("No fue posible validar el documento en el diccionario.", e);
		}
	}

	/**
	 * At least one configured window must be accessible. Each accessible window is then checked
	 * for read, and the purchase window is skipped when it is the same as the sales window.
	 */
	private static MRole requireDocumentAccess(Properties ctx, DocumentTable document) {
		MRole role = AssistantSecurity.requireRole(ctx);
		AssistantSecurity.requireTableRead(ctx, document.tableId);
		boolean sales = document.salesWindow > 0
				&& role.getWindowAccess(document.salesWindow) != null;
		boolean purchase = document.purchaseWindow > 0
				&& role.getWindowAccess(document.purchaseWindow) != null;
		if (!sales && !purchase) throw deniedDocument();
		if (sales) AssistantSecurity.requireWindowRead(ctx, document.salesWindow);
		if (purchase && document.purchaseWindow != document.salesWindow) {
			AssistantSecurity.requireWindowRead(ctx, document.purchaseWindow);
		}
		return role;
	}

	/**
	 * IsSOTrx is required only for directional tables, since only those get the IsSOTrx filter
	 * from directionPredicate.
	 */
	private static void requirePartnerFields(Properties ctx, DocumentTable document) {
		List<String> fields = new ArrayList<>();
		Collections.addAll(fields, document.key, "AD_Client_ID", "AD_Org_ID", "C_BPartner_ID");
		if (document.directional) fields.add("IsSOTrx");
		AssistantSecurity.requireFields(ctx, document.tableId, fields.toArray(new String[0]));
	}

	/**
	 * C_ConversionType_ID is required only when the table has it, matching the projection in
	 * documentInUf.
	 */
	private static void requireMonetaryFields(Properties ctx, DocumentTable document) {
		List<String> fields = new ArrayList<>();
		Collections.addAll(fields, document.key, "AD_Client_ID", "AD_Org_ID",
				"GrandTotal", "C_Currency_ID");
		if (document.directional) fields.add("IsSOTrx");
		if (document.hasConversionType) fields.add("C_ConversionType_ID");
		AssistantSecurity.requireFields(ctx, document.tableId, fields.toArray(new String[0]));
	}

	/**
	 * No filter is added when the table has no IsSOTrx or the role can open both sides. With only
	 * the purchase window accessible, the result is " AND d.IsSOTrx='N'".
	 */
	private static String directionPredicate(MRole role, DocumentTable document,
			String alias) {
		if (!document.directional) return "";
		boolean sales = document.salesWindow > 0
				&& role.getWindowAccess(document.salesWindow) != null;
		boolean purchase = document.purchaseWindow > 0
				&& role.getWindowAccess(document.purchaseWindow) != null;
		if (sales && purchase) return "";
		if (!sales && !purchase) throw deniedDocument();
		return " AND " + alias + ".IsSOTrx='" + (sales ? "Y" : "N") + "'";
	}

	/**
	 * Returned, not thrown, so callers write throw deniedDocument(). Every denial uses one
	 * message.
	 */
	private static SecurityException deniedDocument() {
		return new SecurityException("El documento no está disponible para el rol conectado.");
	}
}
