package org.compiere.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Customer credit. Partners are locked row by row in ascending ID order, before the documents they
 * hold, so concurrent documents of the same customers always wait in the same sequence. The credit
 * used (open sales invoices plus protested cheques), the open balance (that less the receipts not
 * yet allocated) and the credit status of a customer are recalculated from its documents, in the
 * client's accounting currency.
 */
public final class CustomerCreditService {
	/** Document statuses whose amounts count for credit. */
	private static final List<String> COUNTED = Arrays.asList("CO", "CL");
	private static final String ALLOCATED = " FROM adempiere.C_AllocationLine al JOIN adempiere.C_AllocationHdr ah"
			+ " ON ah.C_AllocationHdr_ID=al.C_AllocationHdr_ID AND ah.DocStatus IN ('CO','CL') AND ah.IsActive='Y'";

	private CustomerCreditService() {
	}

	/** Locks the partner and the bill partner of the order. */
	public static void lockOrderPartner(int orderId, String trx) {
		requireTransaction(trx);
		Set<Integer> partners = new TreeSet<>();
		for (String column : new String[] { "C_BPartner_ID", "Bill_BPartner_ID" })
			partners.add(DB.getSQLValueEx(trx, "SELECT " + column + " FROM adempiere.C_Order WHERE C_Order_ID=?", orderId));
		lockPartners(partners, trx);
	}

	/** Locks the partners that the document names. */
	public static void lockDocumentPartners(PO doc) {
		requireTransaction(doc.get_TrxName());
		lockPartners(partners(doc), doc.get_TrxName());
	}

	/** Locks every partner of the documents, then the documents, each table in ascending ID order. */
	public static void lockDocumentBatch(Properties ctx, List<? extends PO> docs, String trx) {
		requireTransaction(trx);
		Set<Integer> partners = new TreeSet<>();
		Map<String, Set<Integer>> rows = new TreeMap<>();
		for (PO doc : docs) {
			partners.addAll(partners(doc));
			rows.computeIfAbsent(doc.get_TableName(), table -> new TreeSet<>()).add(doc.get_ID());
		}
		lockPartners(partners, trx);
		for (Map.Entry<String, Set<Integer>> table : rows.entrySet())
			for (int id : table.getValue())
				DB.getSQLValueEx(trx, "SELECT " + table.getKey() + "_ID FROM adempiere." + table.getKey() + " WHERE "
						+ table.getKey() + "_ID=? FOR UPDATE", id);
	}

	/**
	 * Refuses, by throwing, a shipment from the sales invoice or order when its customer is on credit
	 * stop or credit hold once its credit is brought up to date.
	 */
	public static void canGenerateShipmentFromDocument(Properties ctx, String tableName, int id, String trx) {
		if (!MInvoice.Table_Name.equals(tableName) && !MOrder.Table_Name.equals(tableName))
			throw new IllegalArgumentException("Documento no soportado para el control de crédito: " + tableName);
		int partnerId = DB.getSQLValueEx(trx, "SELECT C_BPartner_ID FROM adempiere." + tableName + " WHERE " + tableName
				+ "_ID=? AND AD_Client_ID=?", id, Env.getAD_Client_ID(ctx));
		if (partnerId <= 0)
			throw new AdempiereException("@NotFound@ @" + tableName + "_ID@");
		lockPartners(Set.of(partnerId), trx);
		MBPartner partner = update(ctx, partnerId, trx);
		if (partner.isCreditStopHold())
			throw new AdempiereException("El cliente " + partner.getName() + " está bloqueado por crédito: saldo abierto "
					+ partner.getTotalOpenBalance() + " sobre un límite de " + partner.getSO_CreditLimit()
					+ ". No se puede generar la entrega.");
	}

	/**
	 * Locks the customers whose credit the document changes when it goes to the target status, and
	 * returns them for afterDocument.
	 */
	public static Set<Integer> beforeDocument(PO doc, String targetStatus) {
		requireTransaction(doc.get_TrxName());
		Set<Integer> partners = counts(doc, targetStatus) ? partners(doc) : new TreeSet<>();
		lockPartners(partners, doc.get_TrxName());
		return partners;
	}

	/** Recalculates the customers returned by beforeDocument and those the document names now. */
	public static void afterDocument(PO doc, String targetStatus, Set<Integer> partners) {
		Set<Integer> all = new TreeSet<>(partners);
		if (counts(doc, targetStatus))
			all.addAll(partners(doc));
		lockPartners(all, doc.get_TrxName());
		for (int partnerId : all)
			update(doc.getCtx(), partnerId, doc.get_TrxName());
	}

	/** Refuses, by throwing, a role that may not change the credit configuration of its client. */
	public static void requireConfigurationConfigure(Properties ctx, int configurationId, String trx) {
		int orgId = DB.getSQLValueEx(trx, "SELECT AD_Org_ID FROM adempiere.AJ_CreditConfiguration"
				+ " WHERE AJ_CreditConfiguration_ID=? AND AD_Client_ID=? AND IsActive='Y' FOR UPDATE",
				configurationId, Env.getAD_Client_ID(ctx));
		if (orgId < 0)
			throw new AdempiereException("La configuración de crédito no existe en la compañía actual.");
		int tableId = MTable.getTable_ID("AJ_CreditConfiguration");
		MRole role = MRole.getDefault(ctx, false);
		if (role == null || !role.isTableAccess(tableId, false) || !role.isRecordAccess(tableId, configurationId, false)
				|| !role.isOrgAccess(orgId, true))
			throw new AdempiereException("Su rol no puede configurar el crédito de clientes.");
	}

	/** Recalculates one customer of the context client, or every customer when the partner is 0. */
	public static int recalculate(Properties ctx, int partnerId, String trx) {
		requireTransaction(trx);
		int clientId = Env.getAD_Client_ID(ctx);
		List<Integer> partners = new ArrayList<>();
		String sql = "SELECT C_BPartner_ID FROM adempiere.C_BPartner WHERE AD_Client_ID=? AND IsCustomer='Y'"
				+ (partnerId > 0 ? " AND C_BPartner_ID=?" : "") + " ORDER BY C_BPartner_ID";
		try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
			ps.setInt(1, clientId);
			if (partnerId > 0)
				ps.setInt(2, partnerId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					partners.add(rs.getInt(1));
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible leer los clientes a recalcular.", ex);
		}
		if (partnerId > 0 && partners.isEmpty())
			throw new AdempiereException("El socio de negocio no es un cliente de la compañía actual.");
		lockPartners(partners, trx);
		for (int partner : partners)
			update(ctx, partner, trx);
		return partners.size();
	}

	/** Locks the invoice's customer and the partners of its allocated payments, the invoice and its allocations. */
	public static void lockInvoiceWithAllocations(MInvoice invoice) {
		if (invoice.get_ID() <= 0)
			return;
		String trx = invoice.get_TrxName();
		requireTransaction(trx);
		Set<Integer> partners = partners(invoice);
		List<Integer> allocations = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement("SELECT DISTINCT al.C_AllocationHdr_ID, p.C_BPartner_ID"
				+ " FROM adempiere.C_AllocationLine al LEFT JOIN adempiere.C_Payment p ON p.C_Payment_ID=al.C_Payment_ID"
				+ " WHERE al.C_Invoice_ID=? ORDER BY 1", trx)) {
			ps.setInt(1, invoice.get_ID());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (!allocations.contains(rs.getInt(1)))
						allocations.add(rs.getInt(1));
					if (rs.getInt(2) > 0)
						partners.add(rs.getInt(2));
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible leer las asignaciones de la factura.", ex);
		}
		lockPartners(partners, trx);
		DB.getSQLValueEx(trx, "SELECT C_Invoice_ID FROM adempiere.C_Invoice WHERE C_Invoice_ID=? FOR UPDATE", invoice.get_ID());
		for (int allocation : allocations)
			DB.getSQLValueEx(trx, "SELECT C_AllocationHdr_ID FROM adempiere.C_AllocationHdr WHERE C_AllocationHdr_ID=? FOR UPDATE",
					allocation);
	}

	/** Locks and recalculates one customer; a partner of 0 does nothing. */
	public static void synchronize(Properties ctx, int partnerId, String trx) {
		if (partnerId <= 0)
			return;
		requireTransaction(trx);
		lockPartners(Set.of(partnerId), trx);
		update(ctx, partnerId, trx);
	}

	/** Writes the partner's credit used, open balance and credit status; the partner must be locked. */
	private static MBPartner update(Properties ctx, int partnerId, String trx) {
		MBPartner partner = new MBPartner(ctx, partnerId, trx);
		if (partner.get_ID() <= 0)
			throw new AdempiereException("@NotFound@ @C_BPartner_ID@");
		int currency = MClient.get(ctx, partner.getAD_Client_ID()).getC_Currency_ID();
		BigDecimal invoices = sum(ctx, currency, "SELECT i.C_Currency_ID, i.DateAcct, i.C_ConversionType_ID, i.AD_Client_ID,"
				+ " i.AD_Org_ID, CASE WHEN d.DocBaseType IN ('ARC','APC') THEN -i.GrandTotal ELSE i.GrandTotal END"
				+ " - COALESCE((SELECT SUM(al.Amount+al.DiscountAmt+al.WriteOffAmt)" + ALLOCATED
				+ " WHERE al.C_Invoice_ID=i.C_Invoice_ID),0) FROM adempiere.C_Invoice i"
				+ " LEFT JOIN adempiere.C_DocType d ON d.C_DocType_ID=COALESCE(NULLIF(i.C_DocType_ID,0),i.C_DocTypeTarget_ID)"
				+ " WHERE i.C_BPartner_ID=? AND i.IsSOTrx='Y' AND i.DocStatus IN ('CO','CL')", partnerId, trx);
		// A protested cheque is owed again in full, whatever it had been allocated to.
		BigDecimal protested = sum(ctx, currency, "SELECT p.C_Currency_ID, p.DateAcct, p.C_ConversionType_ID, p.AD_Client_ID,"
				+ " p.AD_Org_ID, COALESCE(p.OpenAmt, p.PayAmt) FROM adempiere.C_Payment p WHERE p.C_BPartner_ID=?"
				+ " AND p.IsReceipt='Y' AND p.DocStatus IN ('CO','CL') AND p.AJF_IsProtested='Y'", partnerId, trx);
		BigDecimal receipts = sum(ctx, currency, "SELECT p.C_Currency_ID, p.DateAcct, p.C_ConversionType_ID, p.AD_Client_ID,"
				+ " p.AD_Org_ID, p.PayAmt - COALESCE((SELECT SUM(al.Amount)" + ALLOCATED
				+ " WHERE al.C_Payment_ID=p.C_Payment_ID),0) FROM adempiere.C_Payment p WHERE p.C_BPartner_ID=?"
				+ " AND p.IsReceipt='Y' AND p.DocStatus IN ('CO','CL') AND COALESCE(p.AJF_IsProtested,'N')='N'", partnerId, trx);
		BigDecimal used = invoices.add(protested);
		partner.setSO_CreditUsed(used);
		partner.setTotalOpenBalance(used.subtract(receipts));
		partner.setSOCreditStatus();
		partner.saveEx();
		return partner;
	}

	/** Sums the amounts of the query (currency, date, conversion type, client, org, amount) in the currency. */
	private static BigDecimal sum(Properties ctx, int currency, String sql, int partnerId, String trx) {
		BigDecimal total = Env.ZERO;
		try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
			ps.setInt(1, partnerId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					BigDecimal amount = rs.getBigDecimal(6);
					if (amount == null || amount.signum() == 0)
						continue;
					int from = rs.getInt(1);
					Timestamp date = rs.getTimestamp(2);
					// A client without an accounting currency adds its documents as they are.
					if (currency > 0 && from != currency)
						amount = MConversionRate.convert(ctx, amount, from, currency, date, rs.getInt(3), rs.getInt(4), rs.getInt(5));
					if (amount == null)
						throw new AdempiereException("Falta el tipo de cambio para calcular el crédito del cliente al " + date + ".");
					total = total.add(amount);
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible calcular el crédito del cliente.", ex);
		}
		return total;
	}

	/** A document counts when its current or target status is one whose amounts count for credit. */
	private static boolean counts(PO doc, String targetStatus) {
		return doc.get_ColumnIndex("DocStatus") < 0 || COUNTED.contains(targetStatus)
				|| COUNTED.contains(doc.get_ValueOld("DocStatus")) || COUNTED.contains(doc.get_Value("DocStatus"));
	}

	private static Set<Integer> partners(PO doc) {
		Set<Integer> partners = new TreeSet<>();
		for (String column : new String[] { "C_BPartner_ID", "Bill_BPartner_ID" })
			if (doc.get_ColumnIndex(column) >= 0 && doc.get_ValueAsInt(column) > 0)
				partners.add(doc.get_ValueAsInt(column));
		return partners;
	}

	private static void lockPartners(Collection<Integer> partners, String trx) {
		for (int partnerId : new TreeSet<>(partners))
			if (partnerId > 0)
				DB.getSQLValueEx(trx, "SELECT C_BPartner_ID FROM adempiere.C_BPartner WHERE C_BPartner_ID=? FOR UPDATE", partnerId);
	}

	private static void requireTransaction(String trx) {
		if (trx == null || trx.trim().isEmpty())
			throw new AdempiereException("El control de crédito requiere una transacción.");
	}
}
