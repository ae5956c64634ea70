/*
 * Loads one fifty-row page of open, completed customer sales invoices for collection follow-up,
 * with card counts, per-currency open balances and totals, and lists the installments of a single
 * invoice. Both public queries call CollectionFollowUpService.requireRead before and after
 * running. Their SQL embeds permission fragments from scope, scheduleScope, invoiceScope and
 * accessSql, which carry the current client and role. load chains common table expressions in this
 * order: authorized invoices, the user's Filter, today-based classification, counts, the card
 * predicate, page clamping and the page itself. Positional arguments are collected in the same
 * order as their placeholders.
 */
package org.telnolia.collection;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Builds the bounded, permission-filtered collection document listing. */
public final class CollectionFollowUpQuery {
	/**
	 * User-controlled filtering options.
	 *
	 */
	public static final class Filter {
		/**
		 * A positive partnerId or invoiceId replaces the text search on partner or document;
		 * userId filters only when positive.
		 */
		public int partnerId, invoiceId, userId;
		public String partner, document;
		/** 1 today, 2 late, 3 new, 4 overdue, or -1 for no card selected. */
		public int card = -1;
		/**
		 * contact is an exact match, applied only when not blank. sort chooses partner, document,
		 * balance, next or contactDate; days sorts by due with the direction reversed, and any
		 * other value sorts by due.
		 */
		public String contact, sort = "due";
		/**
		 * Zero-based requested page; negatives become 0, and the query clamps values past the last
		 * page to it.
		 */
		public int page;
		public boolean descending;
		/**
		 * minimum is compared with the invoice grand total, not the open balance.
		 */
		public BigDecimal minimum;
		/**
		 * Each date matches a whole calendar day of invoice_date or next, ignoring the time part.
		 */
		public Timestamp invoiceDate, followUpDate;
		/**
		 * Reference day for the today, late and overdue cards; it must be set, since Date.valueOf
		 * rejects null.
		 */
		public LocalDate today;
	}

	/**
	 * One invoice of the page together with its latest follow-up.
	 */
	public static final class Row {
		/**
		 * followUpId and userId are 0 when the invoice has no follow-up, because getInt maps SQL
		 * NULL to 0.
		 */
		public int invoiceId, partnerId, orgId, followUpId, userId, managementCount;
		public String document, partner, partnerValue, user, contact, observations, currency;
		/**
		 * due is the earliest open authorized installment date, or the payment-term due date when
		 * none applies; next and contactDate come from the latest follow-up.
		 */
		public Timestamp due, created, next, contactDate;
		public BigDecimal total, balance;
	}

	public static final class Page {
		public final List<Row> rows = new ArrayList<Row>();
		/**
		 * Indexes 1 to 4 match the card numbers in Filter; the counts ignore the chosen card but
		 * honour every other filter.
		 */
		public final int[] counts = new int[5]; // all, today, late, new, overdue.
		/**
		 * total counts the rows matching the card; number is the page actually returned after
		 * clamping; available counts authorized invoices before any user filter.
		 */
		public int total;
		public int number;
		public int available;
		/**
		 * Open balance summed per currency code over all rows matching the card, not just this
		 * page.
		 */
		public final Map<String, BigDecimal> balances = new TreeMap<String, BigDecimal>();
	}

	private CollectionFollowUpQuery() {
	}

	public static Page load(Filter filter, int formId, String stamp) throws Exception {
		CollectionFollowUpService.requireRead(formId, stamp);
		// Schedule predicate for alias s, embedded twice: in the due-date subquery and in the NOT
		// EXISTS exclusion.
		String due = scheduleScope("s", stamp);
		// Scope fragments for the management-count subquery, whose tables are aliased counted and
		// counted_user.
		String follows = scope("AJC_BusinessFollowUp", "counted", "AJC_BusinessFollowUp_ID", stamp);
		String userScope = scope("AD_User", "counted_user", "AD_User_ID", stamp);
		List<Object> arguments = new ArrayList<Object>();
		// The latest active type '02' follow-up is picked before any scope check. The later bf
		// condition therefore drops an invoice whose latest follow-up is out of scope, rather than
		// showing an earlier one. The two ? are counted.AD_Client_ID, then i.AD_Client_ID.
		StringBuilder base = new StringBuilder("SELECT i.C_Invoice_ID AS invoice_id,i.C_BPartner_ID AS partner_id,"
				+ "i.AD_Org_ID AS org_id,i.DocumentNo AS document,bp.Name AS partner,bp.Value AS partner_value,"
				+ "i.GrandTotal AS total,i.DateInvoiced AS invoice_date,c.ISO_Code AS currency,adempiere.invoiceOpen(i.C_Invoice_ID,0) AS balance,"
				+ "COALESCE((SELECT min(s.DueDate) FROM adempiere.C_InvoicePaySchedule s "
				+ "WHERE s.C_Invoice_ID=i.C_Invoice_ID AND s.AD_Client_ID=i.AD_Client_ID AND s.IsActive='Y' AND s.IsValid='Y' "
				+ "AND adempiere.invoiceOpen(i.C_Invoice_ID,s.C_InvoicePaySchedule_ID)>0 "
				+ "AND " + due + "),adempiere.paymenttermduedate(i.C_PaymentTerm_ID::numeric,i.DateInvoiced::timestamptz)) AS due,"
				+ "bf.AJC_BusinessFollowUp_ID AS followup_id,bf.AD_User_ID AS user_id,u.Name AS user_name,bf.Created AS created,"
				+ "bf.ContactDate AS contact_date,bf.contact_type AS contact,bf.next_followup_at AS next,bf.observations,"
				+ "COALESCE(management.management_count,0) AS management_count "
				+ "FROM adempiere.C_Invoice i "
				+ "JOIN adempiere.C_BPartner bp ON bp.C_BPartner_ID=i.C_BPartner_ID AND bp.AD_Client_ID=i.AD_Client_ID "
				+ "JOIN adempiere.C_DocType dt ON dt.C_DocType_ID=i.C_DocType_ID "
				+ "JOIN adempiere.C_Currency c ON c.C_Currency_ID=i.C_Currency_ID "
				+ "LEFT JOIN adempiere.AJC_BusinessFollowUp bf ON bf.AJC_BusinessFollowUp_ID="
				+ "(SELECT last.AJC_BusinessFollowUp_ID FROM adempiere.AJC_BusinessFollowUp last "
				+ "WHERE last.C_Invoice_ID=i.C_Invoice_ID AND last.AD_Client_ID=i.AD_Client_ID AND last.track_type='02' AND last.IsActive='Y' "
				+ "ORDER BY last.Created DESC,last.AJC_BusinessFollowUp_ID DESC LIMIT 1) "
				+ "LEFT JOIN adempiere.AD_User u ON u.AD_User_ID=bf.AD_User_ID AND u.AD_Client_ID=i.AD_Client_ID "
				+ "LEFT JOIN (SELECT counted.C_Invoice_ID,count(*) AS management_count "
				+ "FROM adempiere.AJC_BusinessFollowUp counted "
				+ "LEFT JOIN adempiere.AD_User counted_user ON counted_user.AD_User_ID=counted.AD_User_ID "
				+ "AND counted_user.AD_Client_ID=counted.AD_Client_ID "
				+ "WHERE counted.AD_Client_ID=? AND counted.IsActive='Y' AND counted.track_type='02' "
				+ follows + " AND (counted_user.AD_User_ID IS NULL OR (1=1 " + userScope + ")) GROUP BY counted.C_Invoice_ID) management "
				+ "ON management.C_Invoice_ID=i.C_Invoice_ID "
				+ "WHERE i.AD_Client_ID=? AND i.IsActive='Y' AND i.IsSOTrx='Y' AND i.DocStatus IN ('CO','CL') "
				+ "AND dt.DocBaseType='ARI' AND adempiere.invoiceOpen(i.C_Invoice_ID,0)>0 ");
		// Both client ids go first because their placeholders precede the filter, date and page
		// placeholders.
		arguments.add(Env.getAD_Client_ID(Env.getCtx()));
		arguments.add(Env.getAD_Client_ID(Env.getCtx()));
		base.append(" AND ").append(CollectionFollowUpService.invoiceScope("i", false, stamp));
		base.append(scope("C_BPartner", "bp", "C_BPartner_ID", stamp));
		// scope fragments begin with AND, so 1=1 gives them a left operand inside the parentheses;
		// a NULL id from the left join passes without the check.
		base.append(" AND (bf.AJC_BusinessFollowUp_ID IS NULL OR (1=1 ")
				.append(scope("AJC_BusinessFollowUp", "bf", "AJC_BusinessFollowUp_ID", stamp)).append(")) ");
		base.append(" AND (u.AD_User_ID IS NULL OR (1=1 ")
				.append(scope("AD_User", "u", "AD_User_ID", stamp)).append(")) ");
		// Hides the whole invoice when any of its active, valid installments falls outside the
		// schedule scope.
		base.append(" AND NOT EXISTS (SELECT 1 FROM adempiere.C_InvoicePaySchedule s "
				+ "WHERE s.C_Invoice_ID=i.C_Invoice_ID AND s.AD_Client_ID=i.AD_Client_ID AND s.IsActive='Y' AND s.IsValid='Y' "
				+ "AND NOT (" + due + ")) ");
		String universe = base.toString();

		// Reads the authorized CTE defined in the final WITH clause; each condition appends its
		// argument immediately, keeping arguments aligned with placeholders.
		StringBuilder filtered = new StringBuilder("SELECT * FROM authorized WHERE true ");
		if (filter.partnerId > 0)
			add(filtered, arguments, "partner_id=?", filter.partnerId);
		else if ((text(filter.partner)) != null) {
			// The same escaped pattern is bound twice, matching either the partner name or its
			// search key.
			filtered.append(" AND (upper(partner) LIKE ? ESCAPE '!' OR upper(partner_value) LIKE ? ESCAPE '!') ");
			arguments.add(pattern(filter.partner));
			arguments.add(pattern(filter.partner));
		}
		if (filter.invoiceId > 0)
			add(filtered, arguments, "invoice_id=?", filter.invoiceId);
		else if ((text(filter.document)) != null)
			add(filtered, arguments, "upper(document) LIKE ? ESCAPE '!'", pattern(filter.document));
		if (filter.userId > 0)
			add(filtered, arguments, "user_id=?", filter.userId);
		if ((text(filter.contact)) != null)
			add(filtered, arguments, "contact=?", filter.contact);
		if (filter.minimum != null)
			add(filtered, arguments, "total>=?", filter.minimum);
		if (filter.invoiceDate != null)
			day(filtered, arguments, "invoice_date", filter.invoiceDate);
		if (filter.followUpDate != null)
			day(filtered, arguments, "next", filter.followUpDate);

		// Three date placeholders, bound by the three adds below in textual order.
		String today = "CAST(? AS date)";
		String classified = "SELECT base.*,next::date=" + today + " AS today_followup,"
				+ "next::date<" + today + " AS late_followup,due::date<" + today + " AS overdue FROM base";
		Date date = Date.valueOf(filter.today);
		arguments.add(date);
		arguments.add(date);
		arguments.add(date);
		String predicate;
		// Cards 1 to 4 mirror the counts CTE; -1 or any other value selects every row.
		if (filter.card == 1)
			predicate = "today_followup";
		else if (filter.card == 2)
			predicate = "late_followup";
		else if (filter.card == 3)
			predicate = "followup_id IS NULL";
		else if (filter.card == 4)
			predicate = "overdue";
		else
			predicate = "true";
		String column = "partner".equals(filter.sort) ? "partner,document"
				: "document".equals(filter.sort) ? "document"
						: "balance".equals(filter.sort) ? "balance"
								: "next".equals(filter.sort) ? "next"
										: "contactDate".equals(filter.sort) ? "contact_date" : "due";
		// invoice_id is always the final tie-breaker, so rows with equal sort values keep a fixed
		// order across pages.
		boolean descending = "days".equals(filter.sort) ? !filter.descending : filter.descending;
		// For partner ascending this gives partner ASC NULLS LAST,document ASC NULLS
		// LAST,invoice_id.
		column = column.replace(",", (descending ? " DESC NULLS LAST," : " ASC NULLS LAST,"))
				+ (descending ? " DESC NULLS LAST" : " ASC NULLS LAST") + ",invoice_id";
		// page_no clamps the request. With 120 rows, (120-1)/50 = 2, so page 5 becomes page 2 at
		// offset 100, holding rows 101 to 120. With no rows it yields 0. LEFT JOIN page ON true
		// keeps one row of counts and meta even for an empty page. The outer ORDER BY restores
		// page order after the join.
		String sql = "WITH authorized AS (" + universe + "),base AS (" + filtered.toString() + "),"
				+ "classified AS (" + classified + "),"
				+ "counts AS (SELECT count(*) AS all_count,count(*) FILTER(WHERE today_followup) AS today_count,"
				+ "count(*) FILTER(WHERE late_followup) AS late_count,count(*) FILTER(WHERE followup_id IS NULL) AS new_count,"
				+ "count(*) FILTER(WHERE overdue) AS overdue_count FROM classified),"
				+ "filtered AS (SELECT * FROM classified WHERE " + predicate + "),"
				+ "meta AS (SELECT count(*) AS total_count,LEAST(?,GREATEST(0,(count(*)-1)/50)) AS page_no FROM filtered),"
				+ "page AS (SELECT * FROM filtered ORDER BY " + column + " LIMIT 50 OFFSET (SELECT page_no*50 FROM meta)) "
				+ "SELECT counts.*,meta.*,(SELECT count(*) FROM authorized) AS available,"
				+ "(SELECT json_object_agg(currency,amount) FROM (SELECT currency,sum(balance) amount FROM filtered GROUP BY currency) amounts) AS balances,"
				+ "page.* FROM counts CROSS JOIN meta LEFT JOIN page ON true "
				+ "ORDER BY " + column;
		// Last argument, for the LEAST(?) placeholder in meta.
		arguments.add(Math.max(0, filter.page));
		Page page = new Page();
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			for (int index = 0; index < arguments.size(); index++)
				statement.setObject(index + 1, arguments.get(index));
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					page.counts[0] = rs.getInt("all_count");
					page.counts[1] = rs.getInt("today_count");
					page.counts[2] = rs.getInt("late_count");
					page.counts[3] = rs.getInt("new_count");
					page.counts[4] = rs.getInt("overdue_count");
					page.total = rs.getInt("total_count");
					page.number = rs.getInt("page_no");
					page.available = rs.getInt("available");
					// Every row repeats the same balances JSON, so only the first is parsed; it is
					// NULL when no row matches.
					if (page.balances.isEmpty() && rs.getString("balances") != null) {
						for (Map.Entry<String, JsonElement> entry : new JsonParser()
								.parse(rs.getString("balances")).getAsJsonObject().entrySet())
							page.balances.put(entry.getKey(),
									entry.getValue().getAsBigDecimal());
					}
					int invoice = rs.getInt("invoice_id");
					// An empty page still yields one joined row whose page columns are NULL; it
					// carries only counts and is skipped.
					if (rs.wasNull())
						continue;
					Row row = new Row();
					row.invoiceId = invoice;
					row.partnerId = rs.getInt("partner_id");
					row.orgId = rs.getInt("org_id");
					row.followUpId = rs.getInt("followup_id");
					row.userId = rs.getInt("user_id");
					row.document = rs.getString("document");
					row.partner = rs.getString("partner");
					row.partnerValue = rs.getString("partner_value");
					row.user = rs.getString("user_name");
					row.contact = rs.getString("contact");
					row.observations = rs.getString("observations");
					row.currency = rs.getString("currency");
					row.total = rs.getBigDecimal("total");
					row.balance = rs.getBigDecimal("balance");
					row.due = rs.getTimestamp("due");
					row.contactDate = rs.getTimestamp("contact_date");
					row.managementCount = rs.getInt("management_count");
					row.created = rs.getTimestamp("created");
					row.next = rs.getTimestamp("next");
					page.rows.add(row);
				}
			}
		}
		// Repeats the read check after the query; the page is returned only when that call
		// completes.
		CollectionFollowUpService.requireRead(formId, stamp);
		return page;
	}

	/** One authorized installment of a visible invoice. */
	public static final class Installment {
		/**
		 * id is 0 on the single row that stands for an invoice without installments.
		 */
		public int id;
		public Timestamp due;
		public BigDecimal total;
		public BigDecimal balance;
	}

	/**
	 * Returns the authorized installments of a visible sales invoice, or the
	 * invoice itself when it has no pay schedule; fails when none remain authorized.
	 */
	public static List<Installment> installments(int invoiceId, int formId, String stamp)
			throws Exception {
		CollectionFollowUpService.requireRead(formId, stamp);
		String schedule = scheduleScope("s", stamp);
		List<Installment> result = new ArrayList<Installment>();
		// The left join gives one row per authorized installment, ordered by due date then id. An
		// invoice with no installments yields one row with id 0, the payment-term due date,
		// GrandTotal and the whole open amount. Fully paid installments are kept with balance 0.
		// schedule.replace retargets the s. alias so the NOT EXISTS check can reject the invoice
		// when any installment is out of scope.
		String sql = "SELECT s.C_InvoicePaySchedule_ID,COALESCE(s.DueDate,"
				+ "adempiere.paymenttermduedate(i.C_PaymentTerm_ID::numeric,i.DateInvoiced::timestamptz)),"
				+ "COALESCE(s.DueAmt,i.GrandTotal),adempiere.invoiceOpen(i.C_Invoice_ID,COALESCE(s.C_InvoicePaySchedule_ID,0)) "
				+ "FROM adempiere.C_Invoice i "
				+ "LEFT JOIN adempiere.C_InvoicePaySchedule s ON s.C_Invoice_ID=i.C_Invoice_ID "
				+ "AND s.AD_Client_ID=i.AD_Client_ID AND s.IsActive='Y' AND s.IsValid='Y' "
				+ "WHERE i.AD_Client_ID=? AND i.C_Invoice_ID=? AND i.IsSOTrx='Y' AND "
				+ CollectionFollowUpService.invoiceScope("i", false, stamp)
				+ " AND (s.C_InvoicePaySchedule_ID IS NULL OR " + schedule + ") "
				+ "AND NOT EXISTS (SELECT 1 FROM adempiere.C_InvoicePaySchedule restricted "
				+ "WHERE restricted.C_Invoice_ID=i.C_Invoice_ID AND restricted.AD_Client_ID=i.AD_Client_ID "
				+ "AND restricted.IsActive='Y' AND restricted.IsValid='Y' AND NOT ("
				+ schedule.replace("s.", "restricted.") + ")) "
				+ "ORDER BY 2,1";
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			// Bound in placeholder order: client id, then invoice id.
			statement.setInt(1, Env.getAD_Client_ID(Env.getCtx()));
			statement.setInt(2, invoiceId);
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					Installment item = new Installment();
					item.id = rs.getInt(1);
					item.due = rs.getTimestamp(2);
					item.total = rs.getBigDecimal(3);
					item.balance = rs.getBigDecimal(4);
					result.add(item);
				}
			}
		}
		CollectionFollowUpService.requireRead(formId, stamp);
		// No rows means the invoice is missing, is not a sales invoice within invoiceScope, or has
		// an unauthorized installment.
		if (result.isEmpty())
			throw new SecurityException("La factura o sus vencimientos ya no están autorizados.");
		return result;
	}

	/** Predicate limiting the alias to accessible pay schedules; fails without table or column access. */
	static String scheduleScope(String alias, String signature) {
		// The alias is concatenated into SQL, so only a plain identifier is accepted.
		if (alias == null || !alias.matches("[A-Za-z_][A-Za-z0-9_]*"))
			throw new IllegalArgumentException("Alias de vencimientos inválido.");
		int tableId = MTable.getTable_ID("C_InvoicePaySchedule");
		MRole role = MRole.getDefault(Env.getCtx(), false);
		if (tableId <= 0 || !role.isTableAccess(tableId, true))
			throw new SecurityException("Sin acceso a vencimientos.");
		// Each column must be an active AD_Column readable by the role; a lookup without a
		// positive id fails like a denied column.
		String[] columns = { "C_InvoicePaySchedule_ID", "C_Invoice_ID", "AD_Client_ID", "DueDate", "DueAmt",
				"IsActive", "IsValid" };
		for (String column : columns) {
			int columnId = DB.getSQLValueEx(null, "SELECT AD_Column_ID FROM adempiere.AD_Column "
					+ "WHERE AD_Table_ID=? AND ColumnName=? AND IsActive='Y'", tableId, column);
			if (columnId <= 0 || !role.isColumnAccess(tableId, columnId, true))
				throw new SecurityException("Sin acceso al campo de vencimiento " + column);
		}
		// A non-null signature adds field checks and appends an assistant scope predicate on the
		// alias to the result.
		if (signature != null)
			AssistantSecurity.requireFields(Env.getCtx(), tableId, columns);
		// The client id is concatenated as an integer; accessSql then adds the role's restrictions
		// to this subquery.
		String base = "SELECT C_InvoicePaySchedule.C_InvoicePaySchedule_ID FROM adempiere.C_InvoicePaySchedule C_InvoicePaySchedule "
				+ "WHERE C_InvoicePaySchedule.AD_Client_ID=" + Env.getAD_Client_ID(Env.getCtx());
		base = CollectionFollowUpService.accessSql(role, base, "C_InvoicePaySchedule", false);
		return alias + ".C_InvoicePaySchedule_ID IN (" + base + ")" + (signature == null ? ""
				: " AND (" + AssistantSecurity.scopePredicate(Env.getCtx(), tableId, alias) + ")");
	}

	/**
	 * Builds an IN subquery restricting alias.key to rows of one of three tables within the
	 * client, the role's access and, with a stamp, the assistant scope.
	 */
	public static String scope(String table, String alias, String key, String stamp) {
		// && binds tighter than ||, so this rejects a table outside the three, a key other than
		// table plus _ID, or a non-identifier alias.
		if (!"C_BPartner".equals(table) && !"AJC_BusinessFollowUp".equals(table)
				&& !"AD_User".equals(table) || !key.equals(table + "_ID")
				|| !alias.matches("[A-Za-z_][A-Za-z0-9_]*"))
			throw new IllegalArgumentException("Tabla no admitida");
		String base = "SELECT " + table + "." + key + " FROM adempiere." + table + " " + table
				+ " WHERE " + table + ".AD_Client_ID=" + Env.getAD_Client_ID(Env.getCtx());
		// The assistant predicate uses the table name as alias, matching the subquery's own alias.
		if (stamp != null)
			base += " AND " + AssistantSecurity.scopePredicate(Env.getCtx(),
					MTable.getTable_ID(table), table);
		base = CollectionFollowUpService.accessSql(
				MRole.getDefault(Env.getCtx(), false), base, table, false);
		// For AD_User with alias u this returns " AND u.AD_User_ID IN (SELECT AD_User.AD_User_ID
		// FROM adempiere.AD_User AD_User WHERE ...) ", so callers place it after an existing
		// condition.
		return " AND " + alias + "." + key + " IN (" + base + ") ";
	}

	/**
	 * The predicate must hold exactly one ? so arguments stay aligned with placeholders.
	 */
	private static void add(StringBuilder sql, List<Object> arguments, String predicate,
			Object value) {
		sql.append(" AND ").append(predicate);
		arguments.add(value);
	}

	/**
	 * Half-open range over value's calendar day, binding value twice. Both casts drop the time, so
	 * a value at 15:30 matches from that midnight up to the next one.
	 */
	private static void day(StringBuilder sql, List<Object> arguments, String column, Timestamp value) {
		sql.append(" AND ").append(column).append(">=CAST(? AS date) AND ").append(column)
				.append("<CAST(? AS date)+INTERVAL '1 day' ");
		arguments.add(value);
		arguments.add(value);
	}

	/**
	 * Upper-cases with the root locale to match upper() in SQL and escapes with !, the ESCAPE
	 * character in load. ! is doubled first so later escapes stay single. a_b% becomes %A!_B!%%
	 * and matches anywhere in the text.
	 */
	private static String pattern(String value) {
		return "%" + value.trim().toUpperCase(Locale.ROOT).replace("!", "!!").replace("%", "!%")
				.replace("_", "!_") + "%";
	}

	/**
	 * Returns the trimmed value, or null for null or blank input; load uses it only to test for
	 * presence.
	 */
	private static String text(String value) {
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}
}
