/*
 * Pulls bank movements from Fintoc for the selected banks and records each new one as an
 * AJ_BankTransaction. doIt works in two passes. First it calls Fintoc for every bank, link and
 * account and collects each non-empty movement list into a batch. A bank with no links aborts the
 * run in this pass, before anything is written. Then, on PostgreSQL under a transaction-scoped
 * advisory lock, it converts each movement whose Fintoc ID is not yet stored, links it to a
 * business partner and bank account where a match exists, and saves it. The returned message
 * counts only inserted rows.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.telnolia.model.utils.fintoc.FintocAccount;
import org.telnolia.model.utils.fintoc.FintocLink;
import org.telnolia.model.utils.fintoc.FintocModel;
import org.telnolia.model.utils.fintoc.FintocMovement;
import org.compiere.model.MBPartner;
import org.compiere.model.MBank;
import org.compiere.model.MBankAccount;
import org.compiere.model.MClient;
import org.compiere.model.MCurrency;
import org.compiere.model.Query;
import org.compiere.model.X_AJ_BankTransaction;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;

/**
 * This class handles importing the bank transactions from the Fintoc API
 *
 */
public class EKProcessImportFintocTransaction extends SvrProcess {
    /**
     * Keeps one account's movements together with the bank and link they came from, so the write
     * pass needs no further API calls.
     */
    private static final class FintocImportBatch {
        final MBank bank;
        final FintocLink link;
        final FintocAccount account;
        final List<FintocMovement> movements;

        FintocImportBatch(MBank bank, FintocLink link, FintocAccount account, List<FintocMovement> movements) {
            this.bank = bank;
            this.link = link;
            this.account = account;
            this.movements = movements;
        }
    }

    private String apiKey;
    /**
     * Page size passed to FintocModel; a value of 0 or less leaves the model's own page size
     * unchanged.
     */
    private int transactionQty = 30;
    /**
     * 0 means every active bank whose AJ_FintocToken starts with "link_"; a positive ID restricts
     * the run to that bank only.
     */
    private int p_C_Bank_ID = 0;

    @Override
    protected void prepare() {
        apiKey = "YOUR_FINTOC_API_KEY";
        
        ProcessInfoParameter[] parameters = getParameter();
        for (ProcessInfoParameter para : parameters) {
            String name = para.getParameterName();

            // Parameters without a value are skipped, so the defaults above stay in effect.
            if (para.getParameter() == null) {
                continue;
            }

            if (name.equals("FixedQty")) {
                transactionQty = para.getParameterAsInt();
            } else if (name.equals("C_Bank_ID")) {
                p_C_Bank_ID = para.getParameterAsInt();
            } else {
                log.warning("Unknown parameter: " + name);
            }
        }
    }

    @Override
    protected String doIt() throws Exception {

        StringBuilder where = new StringBuilder("IsActive='Y'");
        if (p_C_Bank_ID > 0) {
            where.append(" AND C_Bank_ID=" + p_C_Bank_ID);
        }
        else {
            where.append(" AND AJ_FintocToken LIKE 'link_%'");
        }

        List<MBank> bankList = new Query(getCtx(), MBank.Table_Name, where.toString(), get_TrxName())
            .list();

        List<FintocImportBatch> batches = new ArrayList<>();
        for (MBank bank : bankList) {

            MClient client = new MClient(getCtx(), bank.getAD_Client_ID(), get_TrxName());
            String token = bank.get_ValueAsString("AJ_FintocToken");

            FintocModel fm = new FintocModel(token, apiKey);

            if (transactionQty > 0) {
                fm.setItemPerPage(transactionQty);
            }

            List<FintocLink> links = fm.getLinks();
            if (links == null || links.isEmpty()) {
                // One bank without links cancels the whole run, including banks already fetched;
                // nothing has been written at this point.
                throw new AdempiereUserError("No se encontraron enlaces en Fintoc. Se cancela la importación completa.");
            }

            // For each link, obtain the accounts
            for (FintocLink link : links) {
                if (link.getAccounts() == null || link.getAccounts().isEmpty()) {
                    log.warning(
                            "No se encontraron cuentas en Fintoc para " + bank.getName() + " (" + client.getName() + ")");
                    continue;
                }
                for (FintocAccount acc : link.getAccounts()) {

                    // Movements are fetched per account ID using the bank's token, so each account
                    // becomes its own batch.
                    List<FintocMovement> movements = fm.getMovements(acc.getId());
                    if (movements == null || movements.isEmpty()) {
                        log.warning(
                                "No se encontraron movimientos para la "
                                    + acc.getName() + ":" + acc.getNumber() + " ("
                                    + bank.getName() + "||" + client.getName() + ")");
                            continue;
                    }

                    batches.add(new FintocImportBatch(bank, link, acc, movements));
                }
            }
        }

        if (batches.isEmpty())
        {
            return "Se importaron 0 movimientos.";
        }

        // Serialize concurrent imports within the transaction
        if (DB.isPostgreSQL())
        {
            // The lock lasts until the transaction ends. A concurrent run waits here, so the
            // duplicate check below sees rows saved by the earlier run once that run commits.
            // Other databases skip this step.
            DB.getSQLValueEx(get_TrxName(),
                    "SELECT 1 FROM pg_advisory_xact_lock(?, ?)",
                    0x414A4148,
                    1);
        }

        int c = 0;
        for (FintocImportBatch batch : batches)
        {
            MBank bank = batch.bank;
            MClient client = new MClient(getCtx(), bank.getAD_Client_ID(), get_TrxName());
            FintocLink link = batch.link;
            FintocAccount acc = batch.account;
            List<FintocMovement> movements = batch.movements;

            for (FintocMovement mov : movements) {

                if (mov.getId() == null || mov.getId().trim().isEmpty())
                {
                    throw new AdempiereUserError("Fintoc devolvió un movimiento sin ID; se cancela la importación.");
                }

                // A positive ID means this Fintoc movement was already imported, so it is skipped;
                // re-running the import therefore does not duplicate rows.
                int mov_id = DB.getSQLValueEx(get_TrxName(),
                        "select max(AJ_BankTransaction_ID) from AJ_BankTransaction where aj_fintocid=?",
                        mov.getId());
                if (mov_id > 0) {
                    continue;
                }

                X_AJ_BankTransaction bt = new X_AJ_BankTransaction(bank.getCtx(), 0, get_TrxName());
                bt.setAD_Org_ID(bank.getAD_Org_ID());
                bt.setAJ_FintocID(mov.getId());
                BigDecimal amt = new BigDecimal(mov.getAmount());
                if (mov.getCurrency().equals("USD")) {
                    // USD amounts are divided by 100, so 1250 is stored as 12.5; other currencies
                    // are stored as received.
                    amt = amt.divide(new BigDecimal(100));
                }
                bt.setAmt(amt);
                bt.setDescription(mov.getDescription());
                bt.setType(mov.getType());
                bt.setBankName(link.getInstitution().getName());
                bt.setAccount(acc.getNumber());
                bt.setAccountName(acc.getName());
                bt.setAJ_Country(link.getInstitution().getCountry().toUpperCase());
                bt.setISO_Code(mov.getCurrency());
                // The sign decides the direction: a positive amount is a receipt, while zero or
                // negative is not.
                bt.setIsReceipt(mov.getAmount() > 0);

                if (mov.getTransactionDate() != null) {
                    bt.setDateTrx(Timestamp.valueOf(mov.getTransactionDate()));
                }

                bt.setDateAcct(Timestamp.valueOf(mov.getPostDate()));
                bt.setReferenceNo(mov.getReferenceId());
                bt.setComments(mov.getComment());
                // The holder ID gets a dash before its last character, which is uppercased. For
                // example "12345678k" becomes "12345678-K". That value is then matched against the
                // uppercased partner value within the bank's client.
                bt.setAJ_DocNo(mov.getHolderAccount().getHolderId());
                if (bt.getAJ_DocNo() != null) {
                    String input = bt.getAJ_DocNo();
                    String rut = input.substring(0, input.length() - 1) + "-" + input.substring(input.length() - 1)
                            .toUpperCase();
                    MBPartner bp = new Query(getCtx(), MBPartner.Table_Name, "ad_client_id=? and upper(value)=?",
                            get_TrxName()).setParameters(bank.getAD_Client_ID(), rut).first();
                    if (bp != null) {
                        bt.setC_BPartner_ID(bp.getC_BPartner_ID());
                    }
                }

                if (bt.getAccount() != null) {
                    // The account number is used as a LIKE pattern with no wildcards added. It
                    // therefore matches BBAN values exactly, unless the number itself contains %
                    // or _.
                    MBankAccount ba = new Query(getCtx(), MBankAccount.Table_Name, "BBAN like ?", get_TrxName())
                            .setParameters(bt.getAccount()).first();
                    if (ba == null) {
                        log.warning(
                                acc.getName() + " " + bank.getName() + " N°:" + bt.getAccount() + " de Empresa "
                                        + client.getName() + " no encontrada en el sistema. Revise nombre BBAN");
                        // break ends this batch: the rest of this account's movements are not
                        // imported, and the loop moves on to the next batch. Rows already saved in
                        // this batch stay.
                        break;
                    }
                    bt.setC_BankAccount_ID(ba.getC_BankAccount_ID());
                    bt.setC_Bank_ID(ba.getC_Bank_ID());
                }

                if (bt.getISO_Code() != null) {
                    bt.setC_Currency_ID(MCurrency.get(getCtx(), bt.getISO_Code()).getC_Currency_ID());
                }

                // The row is saved before the client update below, which needs its generated ID.
                bt.saveEx();
                
                // Sets the client directly in SQL so the row carries the bank's client, whichever
                // client the process runs under.
                DB.executeUpdateEx("update AJ_BankTransaction set ad_client_id=? where AJ_BankTransaction_id=?",new Object[]{bank.getAD_Client_ID(),bt.getAJ_BankTransaction_ID()},get_TrxName());
                c++;
            }
        }

        return "Se importaron " + c + " movimientos.";
    }
}
