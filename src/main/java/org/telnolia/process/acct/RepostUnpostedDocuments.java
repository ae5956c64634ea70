/*
 * Posts accounting for documents in a date range, either only the pending ones or all of them
 * again after a reset, by handing the work to DocumentAccountingBatch. prepare starts from the
 * last three days up to now and from the session client and organization, then lets the process
 * parameters override them. doIt picks the batch mode from the repost flag. It passes a
 * cancellation check, the process log and an optional progress sink to the batch. It then reports
 * the batch result, a user error, or a cancellation.
 */
package org.telnolia.process.acct;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.acct.DocumentAccountingBatch;
import org.compiere.process.ExecutionResources;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.Env;

/**
 * ENG Accounting repost for documents in a date range, either pending only or regenerated after a reset.
 * SPA Contabilización masiva: contabiliza los pendientes o regenera la contabilidad por rango de fechas.
 */
public class RepostUnpostedDocuments extends SvrProcess {

  /**
   * Range bounds given to the batch; a date parameter replaces both the three-day default and the
   * current end.
   */
  private Timestamp startDate;
  private Timestamp endDate;
  private int clientId;
  private int orgId;
  private boolean regenerate; // true: regenera tras restablecer; false: sólo pendientes

  @Override
  protected void prepare() {
    startDate = new Timestamp(System.currentTimeMillis());
    // Three days is 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms back from the current time.
    startDate.setTime(startDate.getTime() - 3L * 24L * 60L * 60L * 1000L);
    endDate = new Timestamp(System.currentTimeMillis());
    clientId = Env.getAD_Client_ID(getCtx());
    orgId = Env.getAD_Org_ID(getCtx());

    for (ProcessInfoParameter element : this.getParameter()) {
      final String parameterName = element.getParameterName();
      // Either date parameter sets both bounds from its From/To pair, so an empty bound replaces
      // the default with null, and if both are sent the later one wins.
      if ("DateAcct".equalsIgnoreCase(parameterName) || "DateTrx".equalsIgnoreCase(parameterName)) {
        startDate = (Timestamp) element.getParameter();
        endDate = (Timestamp) element.getParameter_To();
      } else if ("AD_Client_ID".equalsIgnoreCase(parameterName)) {
        // A null value keeps the session client instead of clearing it.
        if (element.getParameter() != null) {
          clientId = element.getParameterAsInt();
        }
      } else if ("AD_Org_ID".equalsIgnoreCase(parameterName)) {
        if (element.getParameter() != null) {
          orgId = element.getParameterAsInt();
        }
      } else if ("IsRepost".equalsIgnoreCase(parameterName)) {
        if (element.getParameter() != null) {
          // Convertir a true o false, se acepta valor como bool o yes no
          regenerate = "Y".equalsIgnoreCase(element.getParameter().toString())
              || element.getParameterAsBoolean();
        }
      }
    }
  }

  @Override
  protected String doIt() throws Exception {
    // --------------
    // contabiliza los documentos
    // --------------
    final ExecutionResources executionResources = ExecutionResources.current();
    // Built even without execution resources; the check then only reacts to thread interruption.
    final Runnable cancellationCheck = () -> checkCancellation(executionResources);
    // Without execution resources no progress sink is passed, so the batch receives null.
    final Consumer<String> progressSink = executionResources == null ? null
        : executionResources::setProgressMessage;
    try {
      final DocumentAccountingBatch.Result result = regenerate
          ? DocumentAccountingBatch.runAfterReset(getCtx(), clientId, orgId, startDate,
              endDate, cancellationCheck, this::addLog, progressSink)
          : DocumentAccountingBatch.runPending(getCtx(), clientId, orgId, startDate,
              endDate, cancellationCheck, this::addLog, progressSink);
      getProcessInfo().setTransientObject(result);
      final String summary = result.summary();
      // Skipped documents mark the run as an error just like failed ones, while the full result
      // stays available as the transient object.
      return result.getFailed() > 0 || result.getSkipped() > 0 ? "@Error@ " + summary : summary;
    } catch (final AdempiereUserError e) {
      // Only a closed-period error is kept as the transient object; other user errors just become
      // the returned message.
      if (e instanceof DocumentAccountingBatch.ClosedPeriodException) {
        getProcessInfo().setTransientObject(e);
      }
      return "@Error@ " + e.getMessage();
    } catch (final CancellationException e) {
      addLog("Contabilización cancelada; los documentos confirmados se conservan.");
      // Rethrown after logging so the process ends as cancelled rather than as a normal result.
      throw e;
    }
  }

  /**
   * Throws CancellationException when the thread is interrupted or cancellation was requested,
   * then asks the execution resources to check themselves. An SQLException from that check becomes
   * a cancellation if a cancel was requested meanwhile, keeping the SQL error as cause, and
   * otherwise an AdempiereException.
   */
  private static void checkCancellation(final ExecutionResources executionResources) {
    if (Thread.currentThread().isInterrupted()
        || (executionResources != null && executionResources.isCancellationRequested())) {
      throw new CancellationException("Ejecución cancelada.");
    }
    try {
      if (executionResources != null) {
        executionResources.check();
      }
    } catch (final SQLException e) {
      if (executionResources != null && executionResources.isCancellationRequested()) {
        final CancellationException cancellation =
            new CancellationException("Ejecución cancelada.");
        cancellation.initCause(e);
        throw cancellation;
      }
      throw new AdempiereException(
          "No fue posible verificar la ejecución contable.", e);
    }
  }
}
