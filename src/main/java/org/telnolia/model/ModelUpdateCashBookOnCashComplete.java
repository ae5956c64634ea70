package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.function.Supplier;

import org.compiere.model.MCash;
import org.compiere.model.MCashBook;
import org.compiere.model.MClient;
import org.compiere.model.MRefList;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Validator on C_Cash. It refuses a second Drafted or In Progress cash in the same cash book. It
 * seeds BeginningBalance on new rows from the book's EndingBalance, and after completion it writes
 * the cash's EndingBalance back to the book.
 */
public class ModelUpdateCashBookOnCashComplete implements ModelValidator {

	/**
	 * Holds the id of the other open cash plus the client, user, role and org of the session that
	 * hit it. matches() is true only when all four equal the given context.
	 */
	public record PendingCash(
			int cashId,
			int clientId,
			int userId,
			int roleId,
			int orgId) {
		public boolean matches(Properties context) {
			return clientId == Env.getAD_Client_ID(context)
					&& userId == Env.getAD_User_ID(context)
					&& roleId == Env.getAD_Role_ID(context)
					&& orgId == Env.getAD_Org_ID(context);
		}
	}

	private record InvoiceCompletion(ProcessInfo process, String transactionName) {
	}

	/**
	 * This is per thread, so a completion running on another thread never sees this process or
	 * transaction.
	 */
	private static final ThreadLocal<InvoiceCompletion> invoiceCompletion = new ThreadLocal<>();

	/**
	 * Runs completion with this thread marked. If a conflicting open cash turns up in the same
	 * transaction, it is handed to the process as PendingCash instead of the detailed message.
	 */
	public static <T> T capturePendingCash(ProcessInfo process, String transactionName, Supplier<T> completion) {
		InvoiceCompletion previous = invoiceCompletion.get();
		invoiceCompletion.set(new InvoiceCompletion(process, transactionName));
		try {
			return completion.get();
		} finally {
			// Calls may nest, so the outer marker is restored. When there was none, the marker is
			// removed so a pooled thread keeps no stale entry.
			if (previous == null) {
				invoiceCompletion.remove();
			} else {
				invoiceCompletion.set(previous);
			}
		}
	}

	/** Logger */
	private static CLogger log = CLogger.getCLogger(ModelUpdateCashBookOnCashComplete.class);

	/** Client ID */
	private int m_AD_Client_ID = -1;

	/**
	 * Initialize Validation
	 * 
	 * @param engine validation engine
	 * @param client client
	 */
	public void initialize(ModelValidationEngine engine, MClient client) {
		// client = null for global validator
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}

		engine.addModelChange("C_Cash", this);

		
		// Registra el doc validate 
		engine.addDocValidate(MCash.Table_Name, this);
	}

	/**
	 * User Login. Called when preferences are set
	 * 
	 * @param AD_Org_ID org
	 * @param AD_Role_ID role
	 * @param AD_User_ID user
	 * @return error message or null
	 */
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}

	/**
	 * Model Change of a monitored Table. Called after PO.beforeSave/PO.beforeDelete
	 * 
	 * @param po       persistent object
	 * @param type     TYPE_BEFORE_NEW, TYPE_BEFORE_CHANGE, TYPE_BEFORE_DELETE,
	 *                 TYPE_AFTER_NEW, TYPE_AFTER_CHANGE, TYPE_AFTER_DELETE,
	 *                 TYPE_AFTER_DELETE_REPLICATION
	 * @return error message or null
	 * @exception Exception if the recipient wishes the change to be not accept
	 */
	public String modelChange(PO po, int type) throws Exception {

		if (!(po instanceof MCash))
			return null;

		MCash cash = (MCash) po;
		Properties ctx = cash.getCtx();
		String trxName = cash.get_TrxName();

		// 1) Impide otra caja abierta en el mismo libro de caja y precarga
		// BeginningBalance en filas nuevas
		if (type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE) {
			final int cashBookId = cash.getC_CashBook_ID();
			if (cashBookId > 0) {
				String docStatus = cash.getDocStatus();
				// A null or empty status counts as Drafted, so a row not yet given a status is
				// still checked.
				if (docStatus == null || docStatus.isEmpty())
					docStatus = MCash.DOCSTATUS_Drafted;

				// Solo bloquear si estoy guardando otra en estado Drafted o In Progress
				if (MCash.DOCSTATUS_Drafted.equals(docStatus)
						|| MCash.DOCSTATUS_InProgress.equals(docStatus)) {

					// The row's own id is excluded so re-saving an open cash does not block
					// itself. Only active rows count. If several are open, the most recently
					// updated one is reported.
					final String sql = "SELECT C_Cash_ID, Name, DocStatus " +
							"FROM C_Cash " +
							"WHERE AD_Client_ID=? AND IsActive='Y' " +
							"AND C_CashBook_ID=? " +
							"AND DocStatus IN ('DR','IP') " +
							"AND C_Cash_ID<>? " +
							"ORDER BY Updated DESC LIMIT 1";

					PreparedStatement ps = null;
					ResultSet rs = null;
					try {
						ps = DB.prepareStatement(sql, trxName);
						ps.setInt(1, Env.getAD_Client_ID(ctx));
						ps.setInt(2, cashBookId);
						ps.setInt(3, cash.getC_Cash_ID());

						rs = ps.executeQuery();
						if (rs.next()) {
							int otherId = rs.getInt(1);
							// The diversion applies only inside capturePendingCash for this same
							// transaction and when the record's client equals the context client.
							// Otherwise the detailed message below is returned.
							InvoiceCompletion completion = invoiceCompletion.get();
							if (completion != null
									&& trxName != null && trxName.equals(completion.transactionName())
									&& cash.getAD_Client_ID() == Env.getAD_Client_ID(ctx)) {
								completion.process().setTransientObject(new PendingCash(
										otherId,
										cash.getAD_Client_ID(),
										Env.getAD_User_ID(ctx),
										Env.getAD_Role_ID(ctx),
										Env.getAD_Org_ID(ctx)));
								return "Hay una caja pendiente que debe resolverse antes de completar la factura.";
							}
							String namedoc = rs.getString(2);
							String otherStatus = rs.getString(3);
							String statusName = MRefList.getListName(ctx, 131, otherStatus);

							return "Ya existe una caja en estado " + statusName +
									" para esta Caja Menor (Nombre=" + namedoc + ", C_Cash_ID=" + otherId +
									"). Debe completar/cerrar o revertir esa caja antes de crear otra.";
						}
					} finally {
						DB.close(rs, ps);
					}

				}
			}
			// Precarga BeginningBalance al crear una caja nueva desde último saldo final de
			// caja
			if (type == TYPE_BEFORE_NEW && cash.getC_CashBook_ID() > 0) {
				// EndingBalance is the column docValidate writes on completion. When it is null
				// the start is zero. Example: a book ending at 150.00 gives the new cash a
				// BeginningBalance of 150.00.
				MCashBook cb = new MCashBook(po.getCtx(), cash.getC_CashBook_ID(), trxName);
				BigDecimal end = (BigDecimal) cb.get_Value("EndingBalance");
				cash.setBeginningBalance(end != null ? end : Env.ZERO);
				log.info("Init BeginningBalance (NEW) desde CashBook.EndingBalance: "
						+ cash.getBeginningBalance());
			}

		}
		return null;
	}

	/**
	 * Validate Document. Called for the tables registered with addDocValidate.
	 * 
	 * @param po     persistent object
	 * @param timing see TIMING_ constants
	 * @return error message or null
	 */
	public String docValidate(PO po, int timing) {

		if (!(po instanceof MCash))
			return null;

		// timing 9 = AFTER COMPLETE

		if (timing != TIMING_AFTER_COMPLETE)
			return null;

		MCash cash = (MCash) po;
		String trxName = cash.get_TrxName();

		int cashBookId = cash.getC_CashBook_ID();
		if (cashBookId <= 0)
			return null;

		// A null ending balance stores zero on the book.
		BigDecimal ending = cash.getEndingBalance();
		if (ending == null)
			ending = Env.ZERO;

		// The book is loaded and saved in the cash's transaction, so the update commits or rolls
		// back with the completion. saveEx throws on failure.
		MCashBook cb = new MCashBook(Env.getCtx(), cashBookId, trxName);
		cb.set_ValueOfColumn("EndingBalance", ending); // Seteo el EndinBalance para que se vea reflejado en CashBook
		cb.saveEx(trxName);

		log.info("C_Cash completed -> C_CashBook_ID=" + cashBookId + " EndingBalance=" + ending);

		return null;
	}

	/**
	 * Get Client to be monitored
	 * 
	 * @return AD_Client_ID client
	 */
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

}
