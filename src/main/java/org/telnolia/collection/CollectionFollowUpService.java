/*
 * Enforces server-side authorization and records collection follow-up activities as rows of
 * AJC_BusinessFollowUp, either in batches over several invoices or as single inline inserts and
 * versioned edits. Each write entry point first calls requireWrite, which runs requireRead and
 * requireForm. It then checks the observation length, the contact type, the collection user and
 * the partner, locks the selected invoices with lockInvoices and validates each row. Only then
 * does it insert or update, and it calls requireWrite again before returning or committing. When
 * an authorization stamp is supplied, matching AssistantSecurity checks run alongside the role
 * checks. pendingInvoiceIds is the read-only path that lists the invoices a batch may target.
 */
package org.telnolia.collection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MBPartner;
import org.compiere.model.MInvoice;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.MUser;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Server-side authorization and batch persistence for collection follow-up. */
public final class CollectionFollowUpService {
	/**
	 * Result of an inline save. The Updated value is the row's version token, and the caller must
	 * pass it back as expectedUpdated to edit the same row again.
	 */
	public static final class InlineSaveResult {
		public final int id;
		public final Timestamp updated;
		private InlineSaveResult(int id, Timestamp updated) { this.id = id;this.updated = updated; }
	}
	/**
	 * Upper bound for one batch. normalizeInvoiceIds rejects larger selections, and
	 * pendingInvoiceIds rejects customers with more pending invoices than this.
	 */
	public static final int MAX_INVOICES = 1000;
	/**
	 * requireForm only accepts a form ID whose active AD_Form row carries exactly this class name.
	 */
	private static final String FORM_CLASS = "org.telnolia.apps.form.WInvoiceBusinessFollowUp";
	private static final String FOLLOW_UP_TABLE = "AJC_BusinessFollowUp";
	/**
	 * Every inserted row gets this track code and EVENT_MANAGEMENT. Edits and next-follow-up
	 * lookups only consider rows that carry these same values.
	 */
	private static final String TRACK_COLLECTION = "02";
	private static final String EVENT_MANAGEMENT = "MGT";

	/** Columns the role must be able to read or write for collection follow-up. */
	private static final String[] INVOICE_READ_FIELDS = {"C_Invoice_ID","AD_Client_ID","AD_Org_ID",
		"C_BPartner_ID","C_DocType_ID","C_Currency_ID","DocumentNo","DateAcct","DateInvoiced",
		"C_PaymentTerm_ID","GrandTotal","IsActive","IsSOTrx","DocStatus"};
	/**
	 * requireRead demands read access to each of these follow-up columns. The last management's
	 * next_followup_at and user are read back from them.
	 */
	private static final String[] FOLLOW_UP_READ_FIELDS = {"AJC_BusinessFollowUp_ID",
		"AD_Client_ID","AD_Org_ID","AD_User_ID","C_Invoice_ID","C_BPartner_ID","track_type",
		"event_type","contact_type","Created","ContactDate","next_followup_at","observations",
		"IsActive"};
	/**
	 * Every column named in the INSERT statements. requireWrite demands write access to all of
	 * them, because a new row fills each one.
	 */
	private static final String[] FOLLOW_UP_WRITE_FIELDS = {"AJC_BusinessFollowUp_ID",
		"AD_Client_ID","AD_Org_ID","IsActive","Created","CreatedBy","Updated","UpdatedBy",
		"AD_User_ID","track_type","C_Invoice_ID","C_BPartner_ID","event_type","contact_type",
		"ContactDate","next_followup_at","observations"};
	/**
	 * The columns an inline edit may change. requireWrite checks that each one is active,
	 * updateable and not virtual in the dictionary.
	 */
	private static final String[] USER_EDITABLE_FOLLOW_UP_FIELDS = {"AD_User_ID","contact_type",
		"ContactDate","next_followup_at","observations"};

	private CollectionFollowUpService() {}

	/** Saves collection activities in one transaction defaulting the contact date to today. */
	public static int save(List<Integer> selectedInvoiceIds, int expectedPartnerId,int collectionUserId,
		String contactType,Timestamp nextFollowUpAt,String observations,int collectionFormId,
		String authorizationStamp) throws Exception {
		// The contact date becomes midnight today in the America/Santiago zone, whatever the
		// server's own default zone is.
		return save(selectedInvoiceIds,expectedPartnerId,collectionUserId,contactType,
			Timestamp.valueOf(LocalDate.now(ZoneId.of("America/Santiago")).atStartOfDay()),
			nextFollowUpAt,observations,collectionFormId,authorizationStamp);
	}

	/**
	 * Saves one management row for each selected pending invoice in one transaction.
	 */
	public static int save(List<Integer> selectedInvoiceIds,int expectedPartnerId,int collectionUserId,String contactType,
		Timestamp contactDate,Timestamp nextFollowUpAt,String observations,int collectionFormId,String authorizationStamp)
		throws Exception {
		// Opens a new local transaction that this method owns. saveInTransaction does every lock
		// and insert under its name.
		Trx trx = Trx.get(Trx.createTrxName("CollectionFollowUp"),true);
		try {
			int inserted = saveInTransaction(selectedInvoiceIds,expectedPartnerId,collectionUserId,
				contactType,contactDate,nextFollowUpAt,observations,collectionFormId,
				authorizationStamp,trx.getTrxName());
			// If the commit reports false, an exception is thrown. The catch block then rolls
			// back, so the caller never receives a count for unsaved rows.
			if (!trx.commit(true))
				throw new AdempiereException("No fue posible confirmar la gestión de cobranza.");
			return inserted;
		} catch (Exception ex) {
			// Any failure, including a permission change detected late, undoes every insert of the
			// batch before the exception is rethrown.
			trx.rollback();
			throw ex;
		} finally {
			trx.close();
		}
	}

	/** Persists one inline grid row after re-authorizing the exact selected invoice. */
	public static int saveInline(int selectedInvoiceId,int expectedPartnerId,
		int collectionUserId,String contactType,Timestamp contactDate,String observations,
		int collectionFormId,String authorizationStamp) throws Exception {
		// Always inserts: existingId 0 and a null version select the insert branch of the
		// versioned overload. The returned 1 is the row count, not the new ID.
		saveInlineEdit(selectedInvoiceId,expectedPartnerId,collectionUserId,contactType,contactDate,
			observations,0,null,collectionFormId,authorizationStamp);
		return 1;
	}

	/** Inserts a new management; editing an existing one requires the version-aware overload. */
	public static int saveInlineEdit(int invoiceId,int partnerId,int userId,
		String type,Timestamp contactDate,String observations,int existingId,
		int collectionFormId,String authorizationStamp) throws Exception {
		// This overload has no version token, so it can only insert. Passing a positive existingId
		// here is refused rather than updated without a concurrency check.
		if (existingId != 0)
			throw new AdempiereUserError("Falta la versión de la gestión para actualizarla con seguridad.");
		return saveInlineEdit(invoiceId,partnerId,userId,type,contactDate,observations,
			existingId,null,collectionFormId,authorizationStamp).id;
	}

	/** Inserts a management or atomically updates it only if the caller still owns the expected version. */
	public static InlineSaveResult saveInlineEdit(int invoiceId,int partnerId,int userId,
		String type,Timestamp contactDate,String observations,int existingId,
		Timestamp expectedUpdated,int collectionFormId,String authorizationStamp) throws Exception {
		// Accepted combinations: existingId 0 with a null version inserts, and existingId greater
		// than 0 with a non-null version updates. A negative ID, or a version given with ID 0, is
		// refused.
		if (existingId < 0)
			throw new AdempiereUserError("La gestión editable no es válida.");
		if (existingId == 0 && expectedUpdated != null)
			throw new AdempiereUserError("Una gestión nueva no debe incluir una versión anterior.");
		if (existingId > 0 && expectedUpdated == null)
			throw new AdempiereUserError("Falta la versión de la gestión para actualizarla con seguridad.");
		if (contactDate == null) throw new AdempiereUserError("Ingrese la fecha del contacto.");
		if (partnerId <= 0) throw new AdempiereUserError("Debe seleccionar un cliente válido.");
		if (userId <= 0) throw new AdempiereUserError("Debe seleccionar un usuario de cobranza.");
		// Blank or whitespace-only types are rejected. The trimmed code must be one of "01", "02"
		// or "04", and requireContactType also checks it against the dictionary list.
		String contact = required(type,"Debe seleccionar un tipo de contacto.");
		if (!Arrays.asList("01","02","04").contains(contact))
			throw new AdempiereUserError("Seleccione Telefónico, Email o Presencial.");
		String notes = optional(observations);

		Properties ctx = Env.getCtx();
		// The permission check comes before the transaction opens, so a role without write access
		// never takes any row locks.
		MRole role = requireWrite(collectionFormId,authorizationStamp);
		int clientId = Env.getAD_Client_ID(ctx), actorId = Env.getAD_User_ID(ctx);
		if (clientId <= 0 || actorId <= 0) throw denied();
		String trxName = Trx.createTrxName("CollectionInline");
		Trx trx = Trx.get(trxName,true);
		try {
			// Compares code points with the dictionary FieldLength, so a character outside the
			// Basic Multilingual Plane counts as 1 even though it uses 2 Java chars.
			int length = columnLength(FOLLOW_UP_TABLE,"observations",trxName);
			if (notes != null && notes.codePointCount(0,notes.length()) > length)
				throw new AdempiereUserError("Las observaciones admiten hasta " + length + " caracteres.");
			requireContactType(contact,trxName);
			// Both lookups take FOR KEY SHARE locks inside this transaction. The user and partner
			// therefore cannot be deleted or re-keyed before the commit.
			requireCollectionUser(ctx,role,userId,partnerId,clientId,trxName,authorizationStamp);
			requirePartner(ctx,role,partnerId,clientId,trxName,authorizationStamp);
			List<Integer> invoiceIds = Collections.singletonList(invoiceId);
			// Locks the single invoice FOR UPDATE. An empty result means the invoice is missing,
			// belongs to another client or lies outside the role's scope, and all three cases are
			// treated as denied.
			List<InvoiceRow> rows = lockInvoices(ctx,role,invoiceIds,clientId,trxName,authorizationStamp);
			if (rows.size() != 1) throw denied();
			InvoiceRow invoice = rows.get(0);
			requirePendingInvoice(role,invoice,partnerId,clientId);
			int followUpId;
			if (existingId == 0) {
				// A new row inherits the most recent active collection commitment of the invoice.
				// When there is none, next_followup_at is stored as null.
				Timestamp nextFollowUpAt = latestNextFollowUp(ctx,role,clientId,invoiceId,authorizationStamp,trxName);
				followUpId = insertInlineEvent(ctx,invoice,partnerId,userId,contact,contactDate,
					nextFollowUpAt,notes,actorId,trxName);
			} else followUpId = updateOwnInlineEvent(ctx,role,invoice,partnerId,userId,contact,
					contactDate,notes,existingId,actorId,expectedUpdated,authorizationStamp,trxName);
			// Re-checks permissions just before the commit. If the role, form or stamp changed
			// while the locks were held, the exception rolls back the insert or update.
			requireWrite(collectionFormId,authorizationStamp);
			// Reads Updated inside the same transaction, so it returns the version this insert or
			// update just wrote. The caller uses it as the next expected version.
			Timestamp updated = DB.getSQLValueTSEx(trxName,
				"SELECT Updated FROM adempiere.AJC_BusinessFollowUp WHERE AJC_BusinessFollowUp_ID=? AND AD_Client_ID=?",
				followUpId,clientId);
			if (updated == null) throw new AdempiereException("No fue posible recuperar la versión de la gestión.");
			if (!trx.commit(true)) throw new AdempiereException("No fue posible confirmar la gestión.");
			return new InlineSaveResult(followUpId,updated);
		} catch (Exception ex) {
			trx.rollback();
			throw ex;
		} finally {
			trx.close();
		}
	}

	/** Returns the already-locked invoice's most recent active collection commitment. */
	private static Timestamp latestNextFollowUp(Properties ctx,MRole role,int clientId,
		int invoiceId,String authorizationStamp,String trxName) throws SQLException {
		// Selects the newest active collection row of the invoice, ordered by Created and then by
		// ID to break ties. FOR SHARE OF h locks only the history row, and the LEFT JOIN keeps
		// rows whose user is null or missing.
		String sql = "SELECT h.AJC_BusinessFollowUp_ID,h.AD_Org_ID,h.next_followup_at,u.AD_User_ID,"
			+ "u.AD_Org_ID FROM adempiere.AJC_BusinessFollowUp h "
			+ "LEFT JOIN adempiere.AD_User u ON u.AD_User_ID=h.AD_User_ID "
			+ "AND u.AD_Client_ID=h.AD_Client_ID "
			+ "WHERE h.AD_Client_ID=? AND h.C_Invoice_ID=? AND h.track_type='02' AND h.IsActive='Y' "
			+ "ORDER BY h.Created DESC,h.AJC_BusinessFollowUp_ID DESC "
			+ "LIMIT 1 FOR SHARE OF h";
		try (PreparedStatement ps = DB.prepareStatement(sql,trxName)) {
			ps.setInt(1,clientId);
			ps.setInt(2,invoiceId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) return null;
				int recordId = rs.getInt(1);
				int recordOrg = rs.getInt(2);
				// The inherited commitment is only returned if the role could read the source row
				// itself. Otherwise the whole save is denied rather than the value being silently
				// skipped.
				int followUpTable = tableId(FOLLOW_UP_TABLE);
				if (!role.isOrgAccess(recordOrg,false) || !role.isRecordAccess(followUpTable,recordId,true))
					throw denied();
				if (authorizationStamp != null)
					AssistantSecurity.requireRecordRead(ctx,followUpTable,recordId,trxName);
				// wasNull after getInt distinguishes "no joined user" from ID 0. Only a real user
				// row is checked for organization and record access.
				int userId = rs.getInt(4);
				if (!rs.wasNull()) {
					int userOrg = rs.getInt(5);
					if (!role.isOrgAccess(userOrg,false) || !role.isRecordAccess(MUser.Table_ID,userId,true))
						throw denied();
					if (authorizationStamp != null)
						AssistantSecurity.requireRecordRead(ctx,MUser.Table_ID,userId,trxName);
				}
				// May return null when the latest row has no commitment. The null is then copied
				// into the new row.
				return rs.getTimestamp(3);
			}
		}
	}

	/**
	 * Inserts one active row with Created and Updated set to the database now(), and CreatedBy and
	 * UpdatedBy set to the acting user. The client and organization come from the locked invoice.
	 */
	private static int insertInlineEvent(Properties ctx,InvoiceRow invoice,int partnerId,
		int userId,String contact,Timestamp contactDate,Timestamp nextFollowUpAt,String notes,int actorId,
		String trxName) {
		// The ID comes from the table's sequence within the same transaction, so a rollback also
		// discards the row that used it.
		int id = DB.getNextID(ctx,FOLLOW_UP_TABLE,trxName);
		int updated = DB.executeUpdateEx("INSERT INTO adempiere."
				+ "AJC_BusinessFollowUp (AJC_BusinessFollowUp_ID,AD_Client_ID,AD_Org_ID,IsActive,Created,"
				+ "CreatedBy,Updated,UpdatedBy,AD_User_ID,track_type,C_Invoice_ID,C_BPartner_ID,event_type,"
				+ "contact_type,ContactDate,next_followup_at,observations) "
				+ "VALUES (?,?,?,'Y',now(),?,now(),?,?,?,?,?,?,?,?,?,?)",
				new Object[]{id,invoice.clientId,invoice.orgId,actorId,actorId,userId,
					TRACK_COLLECTION,invoice.id,partnerId,EVENT_MANAGEMENT,contact,contactDate,
					nextFollowUpAt,notes},trxName);
		if (updated != 1)
			throw new AdempiereException("No se insertó la gestión de la factura seleccionada.");
		return id;
	}

	private static int updateOwnInlineEvent(Properties ctx,MRole role,InvoiceRow invoice,
		int partnerId,int userId,String contact,Timestamp contactDate,String notes,int existingId,
		int actorId,Timestamp expectedUpdated,String authorizationStamp,String trxName) throws Exception {
		// FOR UPDATE locks the row, so no concurrent edit can change it between this check and the
		// guarded UPDATE below.
		String sql = "SELECT AD_Org_ID,C_Invoice_ID,C_BPartner_ID,CreatedBy,track_type,event_type,"
			+ "IsActive,Updated FROM adempiere.AJC_BusinessFollowUp "
			+ "WHERE AJC_BusinessFollowUp_ID=? AND AD_Client_ID=? FOR UPDATE";
		int recordOrg; Timestamp currentUpdated;
		try (PreparedStatement ps = DB.prepareStatement(sql,trxName)) {
			ps.setInt(1,existingId); ps.setInt(2,invoice.clientId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) throw new AdempiereUserError("La gestión editable ya no existe.");
				recordOrg = rs.getInt(1);
				// Only the creator may edit, and only while the row still points at this invoice
				// and partner, is an active collection management, and has not been moved.
				if (rs.getInt(2) != invoice.id || rs.getInt(3) != partnerId
					|| rs.getInt(4) != actorId || !TRACK_COLLECTION.equals(rs.getString(5))
					|| !EVENT_MANAGEMENT.equals(rs.getString(6)) || !"Y".equals(rs.getString(7)))
					throw new AdempiereUserError("La gestión ya no pertenece a esta edición.");
				currentUpdated = rs.getTimestamp(8);
			}
		}
		// Optimistic version check: instants are compared, so a stored 10:00:00.5 only matches an
		// expected value of exactly 10:00:00.5.
		if (currentUpdated == null || !currentUpdated.toInstant()
			.equals(expectedUpdated.toInstant()))
			throw new AdempiereUserError("La gestión cambió en otra operación; vuelva a cargarla.");
		int tableId = tableId(FOLLOW_UP_TABLE);
		// The row must sit in the invoice's organization, and the role must have organization and
		// record access to it before any change is written.
		if (recordOrg != invoice.orgId || !role.isOrgAccess(recordOrg,true)
			|| !role.isRecordAccess(tableId,existingId,false)) throw denied();
		if (authorizationStamp != null)
			AssistantSecurity.requireRecordRead(ctx,tableId,existingId,trxName);
		// The WHERE clause repeats every ownership and version condition. If any of them changed
		// despite the lock, zero rows are updated and the save fails instead of overwriting.
		int updated = DB.executeUpdateEx("UPDATE adempiere.AJC_BusinessFollowUp "
				+ "SET AD_User_ID=?,contact_type=?,ContactDate=?,observations=?,Updated=now(),UpdatedBy=? "
				+ "WHERE AJC_BusinessFollowUp_ID=? AND AD_Client_ID=? AND Updated=? AND CreatedBy=? "
				+ "AND C_Invoice_ID=? AND C_BPartner_ID=? AND track_type=? AND event_type=? "
				+ "AND IsActive='Y'",
				new Object[]{userId,contact,contactDate,notes,actorId,existingId,invoice.clientId,
					expectedUpdated,actorId,invoice.id,partnerId,TRACK_COLLECTION,EVENT_MANAGEMENT},trxName);
		if (updated != 1)
			throw new AdempiereException("La gestión cambió durante el guardado; vuelva a intentarlo.");
		return existingId;
	}

	/**
	 * Inserts one email management per selected invoice in the caller's transaction.
	 */
	public static int recordConfirmedEmailInTransaction(List<Integer> invoiceIds,int partnerId,
		int userId,Timestamp contactDate,String observations,int collectionFormId,
		String authorizationStamp,String trxName) throws Exception {
		// Runs inside a transaction the caller owns and never commits or rolls back. The caller
		// decides the outcome of every insert made here.
		if (trxName == null || trxName.trim().isEmpty())
			throw new IllegalArgumentException("La transacción del correo confirmado es obligatoria.");
		if (partnerId <= 0 || userId <= 0 || contactDate == null)
			throw new AdempiereUserError("El correo confirmado no tiene cliente, contacto o fecha válidos.");
		List<Integer> ordered = normalizeInvoiceIds(invoiceIds);
		String notes = optional(observations);
		Properties ctx = Env.getCtx();
		MRole role = requireWrite(collectionFormId,authorizationStamp);
		int clientId = Env.getAD_Client_ID(ctx), actorId = Env.getAD_User_ID(ctx);
		if (clientId <= 0 || actorId <= 0) throw denied();
		int length = columnLength(FOLLOW_UP_TABLE,"observations",trxName);
		if (notes != null && notes.codePointCount(0,notes.length()) > length)
			throw new AdempiereUserError("Las observaciones admiten hasta " + length + " caracteres.");
		// The contact type is fixed to "01" for these rows, and that code must still be an active
		// entry in the contact_type list.
		requireContactType("01",trxName);
		requireCollectionUser(ctx,role,userId,partnerId,clientId,trxName,authorizationStamp);
		requirePartner(ctx,role,partnerId,clientId,trxName,authorizationStamp);
		List<InvoiceRow> invoices = lockInvoices(ctx,role,ordered,clientId,trxName,authorizationStamp);
		// normalizeInvoiceIds sorted the IDs and lockInvoices returns them in the same order. For
		// example, selecting [9,4] gives [4,9]; if 9 was not locked, the sizes differ and the call
		// is denied.
		if (invoices.size() != ordered.size()) throw denied();
		int saved = 0;
		for (int index = 0; index < ordered.size(); index++) {
			InvoiceRow invoice = invoices.get(index);
			if (invoice.id != ordered.get(index)) throw denied();
			// Unlike the batch path, this does not require a positive open amount, so a confirmed
			// email is still recorded for an invoice that has since been fully paid.
			requireSalesInvoice(role,invoice,partnerId,clientId);
			// Each invoice gets its own inherited commitment, in contrast to saveInTransaction,
			// which stores the caller's single nextFollowUpAt on every row.
			Timestamp nextFollowUpAt = latestNextFollowUp(ctx,role,clientId,invoice.id,authorizationStamp,trxName);
			insertInlineEvent(ctx,invoice,partnerId,userId,"01",contactDate,
				nextFollowUpAt,notes,actorId,trxName);
			saved++;
		}
		// The final permission check runs after the inserts. A failure leaves the rollback to the
		// caller's transaction.
		requireWrite(collectionFormId,authorizationStamp);
		return saved;
	}

	/**
	 * Transaction-scoped core that defaults the contact date to today.
	 */
	static int saveInTransaction(List<Integer> selectedInvoiceIds,int expectedPartnerId,
		int collectionUserId,String contactType,Timestamp nextFollowUpAt,String observations,
		int collectionFormId,String authorizationStamp,String trxName) throws Exception {
		// Same default as the public save: midnight today in the America/Santiago zone.
		return saveInTransaction(selectedInvoiceIds,expectedPartnerId,collectionUserId,contactType,
			Timestamp.valueOf(LocalDate.now(ZoneId.of("America/Santiago")).atStartOfDay()),
			nextFollowUpAt,observations,collectionFormId,authorizationStamp,trxName);
	}

	static int saveInTransaction(List<Integer> selectedInvoiceIds,int expectedPartnerId,
		int collectionUserId,String contactType,Timestamp contactDate,Timestamp nextFollowUpAt,
		String observations,int collectionFormId,String authorizationStamp,String trxName) throws Exception {
		if (contactDate == null) throw new AdempiereUserError("Ingrese la fecha del contacto.");
		if (trxName == null || trxName.trim().isEmpty())
			throw new IllegalArgumentException("La transacción de cobranza es obligatoria.");
		// Returns the selection de-duplicated and sorted ascending, so locks are always taken in
		// ID order and duplicate IDs produce a single row.
		List<Integer> ordered = normalizeInvoiceIds(selectedInvoiceIds);
		if (expectedPartnerId <= 0)
			throw new AdempiereUserError("Debe seleccionar un cliente válido.");
		if (collectionUserId <= 0)
			throw new AdempiereUserError("Debe seleccionar un usuario de cobranza.");
		String contact = required(contactType,"Debe seleccionar un tipo de contacto.");
		if (!Arrays.asList("01","02","04").contains(contact))
			throw new AdempiereUserError("Seleccione Telefónico, Email o Presencial.");
		String notes = optional(observations);

		Properties ctx = Env.getCtx();
		MRole role = requireWrite(collectionFormId,authorizationStamp);
		int clientId = Env.getAD_Client_ID(ctx);
		int actorId = Env.getAD_User_ID(ctx);
		if (clientId <= 0 || actorId <= 0) throw denied();
		int length = columnLength(FOLLOW_UP_TABLE,"observations",trxName);
		if (notes != null && notes.codePointCount(0,notes.length()) > length)
			throw new AdempiereUserError("Las observaciones admiten hasta " + length + " caracteres.");
		requireContactType(contact,trxName);
		requireCollectionUser(ctx,role,collectionUserId,expectedPartnerId,clientId,trxName,authorizationStamp);
		requirePartner(ctx,role,expectedPartnerId,clientId,trxName,authorizationStamp);
		List<InvoiceRow> invoices = lockInvoices(ctx,role,ordered,clientId,trxName,authorizationStamp);
		if (invoices.size() != ordered.size())
			throw new AdempiereUserError("Una o más facturas ya no existen o dejaron de estar autorizadas.");

		// Every invoice is validated before the first insert, so a stale selection fails without
		// writing any rows.
		for (int i = 0; i < ordered.size(); i++) {
			InvoiceRow invoice = invoices.get(i);
			if (invoice.id != ordered.get(i))
				throw new AdempiereUserError("No fue posible bloquear todas las facturas seleccionadas.");
			requirePendingInvoice(role,invoice,expectedPartnerId,clientId);
		}
		int inserted = 0;
		String insert = "INSERT INTO adempiere."
			+ "AJC_BusinessFollowUp (AJC_BusinessFollowUp_ID,AD_Client_ID,AD_Org_ID,IsActive,Created,"
			+ "CreatedBy,Updated,UpdatedBy,AD_User_ID,track_type,C_Invoice_ID,C_BPartner_ID,event_type,"
			+ "contact_type,ContactDate,next_followup_at,observations) "
			+ "VALUES (?,?,?,'Y',now(),?,now(),?,?,?,?,?,?,?,?,?,?)";
		// One row per locked invoice, in ascending ID order. All rows share the same contact data
		// and caller-supplied nextFollowUpAt.
		for (InvoiceRow invoice : invoices) {
			int id = DB.getNextID(ctx,FOLLOW_UP_TABLE,trxName);
			int updated = DB.executeUpdateEx(insert,new Object[]{id,clientId,invoice.orgId,
				actorId,actorId,collectionUserId,TRACK_COLLECTION,invoice.id,expectedPartnerId,
				EVENT_MANAGEMENT,contact,contactDate,nextFollowUpAt,notes},trxName);
			if (updated != 1)
				throw new AdempiereException("No se insertó la gestión de la factura seleccionada.");
			inserted += updated;
		}
		// Re-checks permissions after the inserts but before the caller commits, so a role change
		// during the batch still aborts it.
		requireWrite(collectionFormId,authorizationStamp);
		return inserted;
	}

	/** Reads the customer's complete set of authorized pending invoices. */
	public static List<Integer> pendingInvoiceIds(int partnerId,int collectionFormId,
		String authorizationStamp) throws AdempiereUserError {
		if (partnerId <= 0) throw new AdempiereUserError("Debe seleccionar un cliente válido.");
		Properties ctx = Env.getCtx();
		MRole role = requireRead(collectionFormId,authorizationStamp);
		int clientId = Env.getAD_Client_ID(ctx);
		requirePartner(ctx,role,partnerId,clientId,null,authorizationStamp);
		// Lists completed or closed, active sales invoices of base type ARI with a positive open
		// amount, limited to the role's scope. Fetching 1001 rows lets the loop detect a customer
		// with more than MAX_INVOICES invoices.
		String sql = "SELECT i.C_Invoice_ID,i.AD_Org_ID FROM adempiere.C_Invoice i "
			+ "JOIN adempiere.C_DocType dt ON dt.C_DocType_ID=i.C_DocType_ID "
			+ "WHERE i.AD_Client_ID=? AND i.C_BPartner_ID=? "
			+ "AND i.IsActive='Y' AND i.IsSOTrx='Y' "
			+ "AND i.DocStatus IN ('CO','CL') AND dt.DocBaseType='ARI' "
			+ "AND adempiere.invoiceOpen(i.C_Invoice_ID,0)>0 AND "
			+ invoiceScope("i",false,authorizationStamp)
			+ " ORDER BY i.C_Invoice_ID FETCH FIRST 1001 ROWS ONLY";
		List<Integer> invoices = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(sql,null)) {
			ps.setInt(1,clientId);
			ps.setInt(2,partnerId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int invoiceId = rs.getInt(1), orgId = rs.getInt(2);
					if (!role.isOrgAccess(orgId,false) || !role.isRecordAccess(MInvoice.Table_ID,
						invoiceId,true)) throw denied();
					invoices.add(invoiceId);
					// With 1001 qualifying invoices, the 1001st add makes the size exceed 1000 and
					// the call fails rather than returning a truncated list.
					if (invoices.size() > MAX_INVOICES)
						throw new AdempiereUserError("El cliente tiene más de " + MAX_INVOICES
							+ " facturas pendientes; acote la operación antes de continuar.");
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible recuperar las facturas pendientes del cliente.",ex);
		}
		// Returned unmodifiable and in ascending ID order, matching the order the save methods
		// lock in.
		return Collections.unmodifiableList(invoices);
	}

	/** Requires form access and read access to the invoice, customer, user, follow-up, document type and currency columns. */
	public static MRole requireRead(int collectionFormId,String authorizationStamp) {
		Properties ctx = Env.getCtx();
		// requireForm accepts read-only form access. Each requireColumns call then checks table
		// access and per-column access for every listed column.
		MRole role = requireForm(ctx,collectionFormId,authorizationStamp);
		requireColumns(role,MInvoice.Table_ID,true,INVOICE_READ_FIELDS);
		requireColumns(role,MBPartner.Table_ID,true,"C_BPartner_ID","AD_Client_ID","AD_Org_ID",
			"Name","Value","IsActive");
		requireColumns(role,MUser.Table_ID,true,"AD_User_ID","AD_Client_ID","AD_Org_ID","Name",
			"C_BPartner_ID","AJ_IsCollectionUser","IsActive");
		int followUpTable = tableId(FOLLOW_UP_TABLE);
		requireColumns(role,followUpTable,true,FOLLOW_UP_READ_FIELDS);
		int docTypeTable = tableId("C_DocType");
		requireColumns(role,docTypeTable,true,"C_DocType_ID","AD_Client_ID","AD_Org_ID",
			"DocBaseType","IsActive");
		int currencyTable = tableId("C_Currency");
		requireColumns(role,currencyTable,true,"C_Currency_ID","AD_Client_ID","AD_Org_ID",
			"ISO_Code","IsActive");
		// With a stamp, the same field sets must also pass AssistantSecurity, in addition to the
		// role checks above.
		if (authorizationStamp != null) {
			AssistantSecurity.requireFields(ctx,MInvoice.Table_ID,INVOICE_READ_FIELDS);
			AssistantSecurity.requireFields(ctx,MBPartner.Table_ID,"C_BPartner_ID","AD_Client_ID",
				"AD_Org_ID","Name","Value","IsActive");
			AssistantSecurity.requireFields(ctx,MUser.Table_ID,"AD_User_ID","AD_Client_ID",
				"AD_Org_ID","Name","C_BPartner_ID","AJ_IsCollectionUser","IsActive");
			AssistantSecurity.requireFields(ctx,followUpTable,FOLLOW_UP_READ_FIELDS);
			AssistantSecurity.requireFields(ctx,docTypeTable,"C_DocType_ID","AD_Client_ID",
				"AD_Org_ID","DocBaseType","IsActive");
			AssistantSecurity.requireFields(ctx,currencyTable,"C_Currency_ID","AD_Client_ID",
				"AD_Org_ID","ISO_Code","IsActive");
		}
		return role;
	}

	/** Additionally requires read access to the invoice contact and user email columns. */
	public static MRole requireMailRead(int collectionFormId,String authorizationStamp) {
		Properties ctx = Env.getCtx();
		MRole role = requireRead(collectionFormId,authorizationStamp);
		// Extends requireRead with the invoice contact and the user's email columns, so callers
		// that show or send mail need both sets of access.
		requireColumns(role,MInvoice.Table_ID,true,"AD_User_ID");
		requireColumns(role,MUser.Table_ID,true,"C_BPartner_ID","EMail");
		if (authorizationStamp != null) {
			AssistantSecurity.requireFields(ctx,MInvoice.Table_ID,"AD_User_ID");
			AssistantSecurity.requireFields(ctx,MUser.Table_ID,"C_BPartner_ID","EMail");
		}
		return role;
	}

	/** Requires write access to the follow-up table and its user-editable columns. */
	public static MRole requireWrite(int collectionFormId,String authorizationStamp) {
		Properties ctx = Env.getCtx();
		MRole role = requireRead(collectionFormId,authorizationStamp);
		// requireForm only rejects a null form access. Writing additionally requires the access to
		// be exactly TRUE.
		if (!Boolean.TRUE.equals(role.getFormAccess(collectionFormId))) throw denied();
		int followUpTable = tableId(FOLLOW_UP_TABLE);
		requireColumns(role,followUpTable,false,FOLLOW_UP_WRITE_FIELDS);
		// Uses the dictionary rather than the role: each editable column must be active,
		// updateable and not virtual, or the write is denied.
		requireUpdateableColumns(followUpTable,USER_EDITABLE_FOLLOW_UP_FIELDS);
		if (authorizationStamp != null)
			AssistantSecurity.requireFieldsWrite(ctx,followUpTable,USER_EDITABLE_FOLLOW_UP_FIELDS);
		return role;
	}

	/** Builds a role-scoped predicate for an existing C_Invoice alias. */
	public static String invoiceScope(String alias,boolean write,String authorizationStamp) {
		// The alias is concatenated into SQL, so only plain identifiers such as "i" or "inv_1" are
		// accepted.
		if (alias == null || !alias.matches("[A-Za-z_][A-Za-z0-9_]*")) throw denied();
		Properties ctx = Env.getCtx();
		MRole role = AssistantSecurity.requireRole(ctx);
		verifyStamp(ctx,authorizationStamp);
		if (!role.isTableAccess(MInvoice.Table_ID,!write)) throw denied();
		String sql = accessSql(role,"SELECT C_Invoice.C_Invoice_ID FROM adempiere.C_Invoice "
			+ "C_Invoice WHERE C_Invoice.AD_Client_ID=" + Env.getAD_Client_ID(ctx),"C_Invoice",write);
		// Restricts the alias to invoice IDs that the role's access SQL lets through for this
		// client, for reads or writes depending on write.
		String exists = " AND " + alias + ".C_Invoice_ID IN (" + sql + ")";
		if (authorizationStamp != null) {
			if (write) AssistantSecurity.requireTableWrite(ctx,MInvoice.Table_ID);
			else AssistantSecurity.requireTableRead(ctx,MInvoice.Table_ID);
			// With a stamp, the AssistantSecurity scope predicate replaces the organization clause
			// below, and the role subquery is still appended.
			return "(" + AssistantSecurity.scopePredicate(ctx,MInvoice.Table_ID,alias)
				+ ")" + exists;
		}
		int clientId = Env.getAD_Client_ID(ctx);
		// Without a stamp the alias must be in the current client and either in organization 0 or
		// in an organization of that same client. For alias i and client 5 this starts
		// "i.AD_Client_ID=5 AND (i.AD_Org_ID=0 OR EXISTS ...)".
		return alias + ".AD_Client_ID=" + clientId + " AND (" + alias + ".AD_Org_ID=0 OR "
			+ "EXISTS (SELECT 1 FROM adempiere.AD_Org collection_org WHERE collection_org."
			+ "AD_Org_ID=" + alias + ".AD_Org_ID AND collection_org.AD_Client_ID=" + alias
			+ ".AD_Client_ID))" + exists;
	}

	private static List<Integer> normalizeInvoiceIds(List<Integer> values)
		throws AdempiereUserError {
		if (values == null || values.isEmpty())
			throw new AdempiereUserError("Debe seleccionar al menos una factura.");
		// A TreeSet removes duplicates and sorts. For example, [7,3,7] becomes [3,7], and the
		// limit applies to that distinct count.
		Set<Integer> unique = new TreeSet<>();
		for (Integer value : values) {
			if (value == null || value <= 0)
				throw new AdempiereUserError("La selección contiene una factura inválida.");
			unique.add(value);
		}
		if (unique.size() > MAX_INVOICES)
			throw new AdempiereUserError("No se pueden registrar más de " + MAX_INVOICES
				+ " facturas en una sola gestión.");
		return new ArrayList<>(unique);
	}

	private static MRole requireForm(Properties ctx,int collectionFormId,String authorizationStamp) {
		MRole role = AssistantSecurity.requireRole(ctx);
		int clientId = Env.getAD_Client_ID(ctx);
		// The form must exist, be active and carry FORM_CLASS. The client must be positive, and
		// the form ID comes from the caller.
		if (clientId <= 0 || collectionFormId <= 0 || DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM adempiere.AD_Form WHERE AD_Form_ID=? AND Classname=? "
				+ "AND IsActive='Y'",collectionFormId,FORM_CLASS) != 1)
			throw denied();
		Boolean access = role.getFormAccess(collectionFormId);
		// A null form access means the role cannot open the form at all. A non-null value is
		// enough for reads.
		if (access == null) throw denied();
		verifyStamp(ctx,authorizationStamp);
		return role;
	}

	private static void verifyStamp(Properties ctx,String authorizationStamp) {
		// A null stamp skips this check. A non-null stamp must equal the value AssistantSecurity
		// derives for the current session, otherwise the user is told to reopen the form.
		if (authorizationStamp != null && !authorizationStamp.equals(
				AssistantSecurity.authorizationStamp(ctx)))
			throw new SecurityException("Los permisos de la sesión cambiaron; vuelva a abrir cobranza.");
	}

	private static int tableId(String tableName) {
		int value = MTable.getTable_ID(tableName);
		// The cached table ID must also match an active AD_Table row with the same name, or the
		// call is denied.
		if (value <= 0 || DB.getSQLValueEx(null,"SELECT COUNT(*) FROM adempiere.AD_Table "
			+ "WHERE AD_Table_ID=? AND TableName=? AND IsActive='Y'",value,tableName) != 1)
			throw denied();
		return value;
	}

	private static void requireUpdateableColumns(int tableId,String... columns) {
		// One placeholder per column, with the table ID bound first. A count lower than the number
		// of columns means at least one column failed the dictionary conditions.
		String inClause = String.join(",",Collections.nCopies(columns.length,"?"));
		String sql = "SELECT COUNT(*) FROM adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y' "
			+ "AND IsUpdateable='Y' AND ColumnSQL IS NULL AND ColumnName IN (" + inClause + ")";
		List<Object> params = new ArrayList<>(); params.add(tableId); Collections.addAll(params,columns);
		if (DB.getSQLValueEx(null,sql,params.toArray()) != columns.length) throw denied();
	}

	private static void requireColumns(MRole role,int tableId,boolean readOnly,String... columns) {
		if (tableId <= 0 || !role.isTableAccess(tableId,readOnly)) throw denied();
		String inClause = String.join(",",Collections.nCopies(columns.length,"?"));
		// Encrypted and virtual (ColumnSQL) columns are never returned, so requesting one leaves
		// it pending and the check is denied.
		String sql = "SELECT ColumnName,AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? "
			+ "AND IsActive='Y' AND COALESCE(IsEncrypted,'N')='N' AND ColumnSQL IS NULL "
			+ "AND ColumnName IN (" + inClause + ")";
		// Case-insensitive, so a dictionary name such as "c_invoice_id" still clears
		// "C_Invoice_ID". A column is only removed when the role has column access to it.
		Set<String> pending = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		Collections.addAll(pending,columns);
		try (PreparedStatement ps = DB.prepareStatement(sql,null)) {
			ps.setInt(1,tableId);
			for (int i = 0; i < columns.length; i++) ps.setString(i + 2,columns[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (role.isColumnAccess(tableId,rs.getInt(2),readOnly))
						pending.remove(rs.getString(1));
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible comprobar los campos autorizados de cobranza.",ex);
		}
		// Any requested column that is missing, inactive or inaccessible fails the whole check.
		if (!pending.isEmpty()) throw denied();
	}

	private static List<InvoiceRow> lockInvoices(Properties ctx,MRole role,List<Integer> ordered,
		int clientId,String trxName,String authorizationStamp) throws SQLException {
		String inClause = String.join(",",Collections.nCopies(ordered.size(),"?"));
		// Locks only the invoice rows, in ascending ID order, within the caller's transaction.
		// Invoices outside the scope predicate are silently absent from the result, which callers
		// detect through the row count.
		String sql = "SELECT i.C_Invoice_ID,i.AD_Client_ID,i.AD_Org_ID,i.C_BPartner_ID,i.IsActive,"
			+ "i.IsSOTrx,i.DocStatus,dt.DocBaseType,adempiere.invoiceOpen(i.C_Invoice_ID,0) "
			+ "FROM adempiere.C_Invoice "
			+ "i JOIN adempiere.C_DocType dt ON dt.C_DocType_ID=i.C_DocType_ID "
			+ "WHERE i.AD_Client_ID=? AND i.C_Invoice_ID IN (" + inClause + ") AND "
			+ invoiceScope("i",false,authorizationStamp)
			+ " ORDER BY i.C_Invoice_ID FOR UPDATE OF i";
		List<InvoiceRow> rows = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(sql,trxName)) {
			int index = 1;
			ps.setInt(index++,clientId);
			for (Integer invoiceId : ordered) ps.setInt(index++,invoiceId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) rows.add(new InvoiceRow(rs));
			}
		}
		return rows;
	}

	/**
	 * Confirms the locked invoice still belongs to this client and partner, is active, is a sales
	 * ARI in CO or CL status and still has an open amount greater than zero. After that,
	 * organization and record access are checked.
	 */
	private static void requirePendingInvoice(MRole role,InvoiceRow invoice,int expectedPartnerId,
		int clientId) throws AdempiereUserError {
		if (invoice.clientId != clientId || invoice.partnerId != expectedPartnerId
			|| !"Y".equals(invoice.active) || !"Y".equals(invoice.sales)
			|| (!"CO".equals(invoice.status) && !"CL".equals(invoice.status))
			|| !"ARI".equals(invoice.baseType)
			|| invoice.open == null || invoice.open.signum() <= 0)
			throw new AdempiereUserError("Una o más facturas ya no están pendientes para el cliente seleccionado.");
		if (!role.isOrgAccess(invoice.orgId,true)
			|| !role.isRecordAccess(MInvoice.Table_ID,invoice.id,true))
			throw denied();
	}

	/**
	 * Same checks as requirePendingInvoice without the open-amount condition, so an invoice with
	 * open amount zero or null still passes.
	 */
	private static void requireSalesInvoice(MRole role,InvoiceRow invoice,int expectedPartnerId,
		int clientId) throws AdempiereUserError {
		if (invoice.clientId != clientId || invoice.partnerId != expectedPartnerId
			|| !"Y".equals(invoice.active) || !"Y".equals(invoice.sales)
			|| (!"CO".equals(invoice.status) && !"CL".equals(invoice.status))
			|| !"ARI".equals(invoice.baseType))
			throw new AdempiereUserError("Una o más facturas ya no corresponden al correo confirmado.");
		if (!role.isOrgAccess(invoice.orgId,true)
			|| !role.isRecordAccess(MInvoice.Table_ID,invoice.id,true))
			throw denied();
	}

	private static void requirePartner(Properties ctx,MRole role,int partnerId,int clientId,
		String trxName,String authorizationStamp) throws AdempiereUserError {
		if (authorizationStamp != null)
			AssistantSecurity.requireRecordRead(ctx,MBPartner.Table_ID,partnerId,trxName);
		// FOR KEY SHARE is only added when there is a transaction to hold the lock.
		// pendingInvoiceIds passes null and reads without locking.
		String sql = "SELECT AD_Org_ID FROM adempiere.C_BPartner WHERE C_BPartner_ID=? "
			+ "AND AD_Client_ID=? AND IsActive='Y'"
			+ (trxName == null ? "" : " FOR KEY SHARE");
		try (PreparedStatement ps = DB.prepareStatement(sql,trxName)) {
			ps.setInt(1,partnerId);
			ps.setInt(2,clientId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next() || !role.isOrgAccess(rs.getInt(1),false)
					|| !role.isRecordAccess(MBPartner.Table_ID,partnerId,true))
					throw new AdempiereUserError("El cliente ya no está activo o autorizado.");
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible validar el cliente de la gestión.",ex);
		}
	}

	private static void requireCollectionUser(Properties ctx,MRole role,int userId,int partnerId,
		int clientId,String trxName,String authorizationStamp) throws AdempiereUserError {
		if (authorizationStamp != null)
			AssistantSecurity.requireRecordRead(ctx,MUser.Table_ID,userId,trxName);
		// The user must be an active collection user in this client and linked to the same partner
		// as the invoices. A user of another partner fails like a missing one.
		String sql = "SELECT AD_Org_ID FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=? "
			+ "AND IsActive='Y' AND AJ_IsCollectionUser='Y' AND C_BPartner_ID=? FOR KEY SHARE";
		try (PreparedStatement ps = DB.prepareStatement(sql,trxName)) {
			ps.setInt(1,userId);
			ps.setInt(2,clientId);
			ps.setInt(3,partnerId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next() || !role.isOrgAccess(rs.getInt(1),false)
					|| !role.isRecordAccess(MUser.Table_ID,userId,true))
					throw new AdempiereUserError("El usuario seleccionado ya no está habilitado para cobranza.");
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible validar el usuario de cobranza.",ex);
		}
	}

	private static void requireContactType(String value,String trxName)
		throws AdempiereUserError {
		// Resolves the contact_type column's list reference through AD_Column and AD_Table, and
		// FOR KEY SHARE OF l keeps the matched list entry in place until the transaction ends.
		String sql = "SELECT l.AD_Ref_List_ID FROM adempiere.AD_Ref_List l "
			+ "JOIN adempiere.AD_Column c ON c.AD_Reference_Value_ID="
			+ "l.AD_Reference_ID "
			+ "JOIN adempiere.AD_Table t ON t.AD_Table_ID=c.AD_Table_ID "
			+ "WHERE t.TableName=? AND t.IsActive='Y' "
			+ "AND c.ColumnName='contact_type' AND c.IsActive='Y' "
			+ "AND l.Value=? AND l.IsActive='Y' FOR KEY SHARE OF l";
		try (PreparedStatement ps = DB.prepareStatement(sql,trxName)) {
			ps.setString(1,FOLLOW_UP_TABLE);
			ps.setString(2,value);
			try (ResultSet rs = ps.executeQuery()) {
				// Exactly one active list entry must match. Zero matches, or a second row from
				// duplicate entries, are both rejected.
				if (!rs.next() || rs.next())
					throw new AdempiereUserError("El tipo de contacto ya no es válido.");
			}
		} catch (SQLException ex) {
			throw new AdempiereException(
				"No fue posible validar el tipo de contacto.",ex);
		}
	}

	private static int columnLength(String tableName,String columnName,String trxName) {
		// A missing column, or a FieldLength of zero or less, is treated as denied rather than as
		// unlimited length.
		int length = DB.getSQLValueEx(trxName,"SELECT c.FieldLength FROM adempiere.AD_Column c "
			+ "JOIN adempiere.AD_Table t ON t.AD_Table_ID=c.AD_Table_ID "
			+ "WHERE t.TableName=? AND t.IsActive='Y' AND c.ColumnName=? AND c.IsActive='Y'",
			tableName,columnName);
		if (length <= 0) throw denied();
		return length;
	}

	/** Adapts role-generated SQL to this module's schema-qualified table roots. */
	public static String accessSql(MRole role,String sql,String alias,boolean write) {
		if (role == null || alias == null || !alias.matches("[A-Za-z_][A-Za-z0-9_]*"))
			throw denied();
		// The schema prefix is removed before MRole adds its access SQL, so the role logic sees
		// bare table names.
		String filtered = role.addAccessSQL(sql.replace("adempiere.",""),alias,true,write);
		// Puts the schema back in front of every table name that follows FROM or JOIN, whatever
		// the case. For example, "FROM C_Invoice C_Invoice" becomes "FROM adempiere.C_Invoice
		// C_Invoice"; a subquery such as "FROM (" is left unchanged.
		return filtered.replaceAll("(?i)(\\bFROM|\\bJOIN)\\s+([A-Z_][A-Z0-9_]*)","$1 adempiere.$2");
	}

	private static String required(String value,String message) throws AdempiereUserError {
		String trimmed = optional(value);
		if (trimmed == null) throw new AdempiereUserError(message);
		return trimmed;
	}

	/**
	 * Trims the value and maps both null and blank text to null, so blank observations are stored
	 * as null.
	 */
	private static String optional(String value) {
		if (value == null) return null;
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	/**
	 * Returns a new exception rather than throwing it, so callers can write "throw denied()".
	 */
	private static SecurityException denied() {
		return new SecurityException("El rol conectado no tiene permiso para esta operación de cobranza.");
	}

	/**
	 * Holds one row of lockInvoices. The constructor reads the columns by position, so they must
	 * stay in the same order as that SELECT list.
	 */
	private static final class InvoiceRow {
		final int id,clientId,orgId,partnerId;
		final String active,sales,status,baseType;
		final BigDecimal open;
		InvoiceRow(ResultSet rs) throws SQLException {
			id = rs.getInt(1);clientId = rs.getInt(2);orgId = rs.getInt(3);
			partnerId = rs.getInt(4);active = rs.getString(5);sales = rs.getString(6);
			status = rs.getString(7);baseType = rs.getString(8);
			open = rs.getBigDecimal(9);
		}
	}
}
