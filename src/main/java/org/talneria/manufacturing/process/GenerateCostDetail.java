/*
 * Rebuilds stored product costs from a start accounting day: per product it deletes M_CostDetail
 * rows, zeroes M_Cost balances and restores them from the last detail before that day, then
 * replays stock movements, landed-cost allocations and production collectors day by day through
 * the cost engine. As a process, prepare and doIt run it under a per-client lease, committing the
 * preparation and then each day, and may regenerate accounting afterwards; rebuildExternal runs it
 * strictly inside a caller's transaction. Products that fail, cannot be locked or hold
 * unresolvable allocations stay pending while others continue. Shared counters and result rows
 * feed the summary and Result.
 */
package org.talneria.manufacturing.process;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;

import org.adempiere.core.domains.models.I_C_Currency;
import org.adempiere.engine.AbstractCostingMethod;
import org.adempiere.engine.CostEngine;
import org.adempiere.engine.CostEngineFactory;
import org.adempiere.engine.CostingMethodFactory;
import org.adempiere.engine.LandedCostDatePolicy;
import org.adempiere.exceptions.AdempiereException;
import org.compiere.acct.DocumentAccountingBatch;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MCost;
import org.compiere.model.MCostDetail;
import org.compiere.model.MCostElement;
import org.compiere.model.MCostType;
import org.compiere.model.MInOut;
import org.compiere.model.MInvoice;
import org.compiere.model.MLandedCostAllocation;
import org.compiere.model.MProduct;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.MTransaction;
import org.compiere.model.Query;
import org.compiere.process.ExecutionResources;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.talneria.manufacturing.model.MPPCostCollector;
import org.talneria.manufacturing.services.ScopedCostCollector;

/**
 * Parameter accessors such as getDateAcct, getDateAcctTo, getProductId, getProductCategoryId and
 * the dimension IDs come from the superclass; this class reads them and, apart from the two dates,
 * does not change them.
 */
public class GenerateCostDetail extends GenerateCostDetailAbstract {

	/**
	 * Becomes true once the preparation unit (deletions and balance resets) has been committed in
	 * an interactive run; until then checkpointSummary returns an empty string because nothing of
	 * this run is persisted yet.
	 */
	private boolean cleanupConfirmed;

	/**
	 * Last replayed day whose work finished; outside external runs that day is also committed.
	 * While null, progress messages refer to the start date instead.
	 */
	private LocalDate lastCommittedDay;
	/**
	 * Day currently being replayed, or null between days; set before a day's work and cleared
	 * after its commit so progress and resume messages can name it.
	 */
	private LocalDate activeDay;

	/**
	 * First day on which a product, allocation or previous-cost fallback became pending; set to
	 * the start date when the preparation already leaves something pending, and used to move the
	 * suggested resume date earlier.
	 */
	private LocalDate earliestPendingDay;

	/**
	 * Day/month/four-digit-year format used for every date shown to users in summaries, result
	 * rows and resume hints.
	 */
	private static final DateTimeFormatter RESULT_DATE = DateTimeFormatter.ofPattern("dd/MM/uuuu");

	/**
	 * Set only by rebuildExternal. It selects strict mode: no lease and no commits, deletion
	 * bounded by the end date and widened to replayed allocations, collectors taken per product,
	 * and any pending outcome raises an exception.
	 */
	private boolean externalTransaction;

	/**
	 * Products a rebuildExternal call is limited to; null in interactive runs, where the product
	 * and category parameters bound the scope instead. Its IDs are inlined into SQL IN lists.
	 */
	private Set<Integer> externalProducts;
	/**
	 * Bind values for the placeholders of deleteCostDetailWhereClause, in the same order; both are
	 * rebuilt together by applyCriteria for each dimension and product.
	 */
	private ArrayList<Object> deleteParameters;

	/**
	 * Bind values for resetCostWhereClause, rebuilt alongside it; the reset clause carries no
	 * date, so it matches the whole product dimension.
	 */
	private ArrayList<Object> resetCostParameters;

	/**
	 * Groups of result rows: errors, pending items, later-dated invoices, historical balances and
	 * accounting messages.
	 */
	public enum ResultSection {
		ERRORS, PENDING, LATER_COSTS, HISTORY, ACCOUNTING
	}

	/**
	 * One result row; document is empty when the role cannot see the document or the row is not
	 * tied to one.
	 */
	public record ResultDetail(String document, String message) {
	}

	/**
	 * Snapshot handed to the process UI through setTransientObject by showResult; pending holds
	 * omittedAllocations and previousCost holds the movements booked at the previous cost.
	 */
	public record Result(String title, String period, int products, int planned, int failed,
			int previousCost, int pending, int failedAllocations, int appliedAllocations,
			boolean limitedDetails, Map<ResultSection, List<ResultDetail>> details) {}

	/**
	 * Regenera costos desde {@code from} para exactamente estos productos.
	 *
	 * @param products productos completos que se van a borrar y recalcular.
	 * @param from fecha desde la que cambió el contexto.
	 */
	public static void rebuildExternal(Properties ctx, int clientId, String trxName,
									   Set<Integer> products, Timestamp from) {
		// Rejects a blank or unknown transaction name, a client other than the context's, an empty
		// product set or a null date before any lock or delete, so the strict rebuild starts only
		// inside a caller's open transaction.
		if (trxName == null || trxName.trim().isEmpty() || Trx.get(trxName, false) == null
				|| clientId != Env.getAD_Client_ID(ctx) || products == null || products.isEmpty()
				|| from == null) {
			throw new AdempiereException("Parámetros inválidos para regenerar costos.");
		}
		// Each ID must be a positive integer because the set is later inlined into SQL IN lists.
		for (Integer product : products) {
			if (product == null || product <= 0) {
				throw new AdempiereException("Producto inválido para regenerar costos.");
			}
		}
		// The anonymous subclass supplies the caller's context, transaction name and client
		// through overrides, since this path skips prepare and reads no process parameters.
		GenerateCostDetail process = new GenerateCostDetail() {
			@Override
			public Properties getCtx() {
				return ctx;
			}

			@Override
			public String get_TrxName() {
				return trxName;
			}

			@Override
			protected int getAD_Client_ID() {
				return clientId;
			}
		};
		// Both fields must be set before setup and generation, because they decide locking, delete
		// bounds and product filtering. Copying into a TreeSet detaches the caller's set and sorts
		// the IDs for the IN lists.
		process.externalTransaction = true;
		process.externalProducts = new TreeSet<>(products);
		// The start date is used as given: the truncation to midnight done in prepare does not
		// happen on this path, and no end date is set here.
		process.setDateAcct(from);
		// Loads schemas, cost types and elements for the dimension parameters of the new instance
		// and checks that they belong to clientId.
		process.setup();
		try {
			// Runs without a lease and without commits; when it throws, the caller's transaction
			// holds the partial work and committing or rolling back is left to the caller.
			process.generateCostDetail();
		} catch (AdempiereUserError e) {
			// User errors are rewrapped as the unchecked AdempiereException so callers need no
			// checked-exception handling.
			throw new AdempiereException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Cost dimensions to rebuild; setup fills them and the rebuild iterates their cross product
	 * (schema × type × element) for deletion, prefix restore and replay.
	 */
	private List<MAcctSchema> acctSchemas = new ArrayList<>();
	private List<MCostType> costTypes = new ArrayList<>();
	private List<MCostElement> costElements= new ArrayList<>();

	/**
	 * WHERE clause for deleting the details of one dimension and one product, built by
	 * applyCriteria.
	 */
	private StringBuffer deleteCostDetailWhereClause;

	 private StringBuffer resetCostWhereClause;

	 /**
	  * Allocations whose events are replayed inside the range; in external runs their stored
	  * details are deleted even when dated before the start.
	  */
	 private final Set<Integer> rebuildAllocations = new LinkedHashSet<>();

	/**
	 * Fingerprint of each examined allocation taken at preparation, compared in
	 * verifyCostUnitSources to detect changes made before the locks were taken.
	 */
	private final java.util.Map<Integer, String> allocationSources = new java.util.HashMap<>();
	/**
	 * Allocation ID to product for allocations left pending; verifyCostUnitSources checks that
	 * those sources did not change either.
	 */
	private final java.util.Map<Integer, Integer> verifiedOmissions = new java.util.HashMap<>();
	/**
	 * Products whose costing is left untouched because a stored allocation inside the range cannot
	 * be redone; they count as planned but skip locking, deletion and replay.
	 */
	private final Set<Integer> blockedProducts = new TreeSet<>();
	/**
	 * These counters are reset at the start of each rebuild and feed rebuildSummary,
	 * rebuildResultTitle and canRegenerateAccounting.
	 */
	private int completedProducts;
        private int failedProducts;
	private int plannedProducts;
	private int appliedAllocations;
	private int failedAllocations;
	private int previousCostEvents;
	/**
	 * Allocations not applied in this run; any nonzero value makes the result partial and blocks
	 * the accounting stage.
	 */
	private int omittedAllocations;
	/**
	 * Counts warnings and product failures, including historicalBalanceNotices; the difference
	 * between the two is shown as other warnings.
	 */
	private int warningCount;
	/**
	 * Allocations whose stored details must survive: excluded from the external delete and from
	 * the eligible set in verification.
	 */
	private final Set<Integer> preservedAllocations = new LinkedHashSet<>();
	/**
	 * Products added to the plan in external runs because an allocation with an unusable date has
	 * stored details in the range.
	 */
	private final Set<Integer> allocationCleanupProducts = new TreeSet<>();
	/**
	 * Counts zero-stock prefixes that still carried a value; warnings of this kind alone do not
	 * block accounting.
	 */
	private int historicalBalanceNotices;
	/**
	 * Result rows by section, in insertion order within each section; cleared at each rebuild.
	 */
	private final Map<ResultSection, List<ResultDetail>> resultDetails = new EnumMap<>(ResultSection.class);

	/**
	 * IsPostImmediate parameter: when true, doIt regenerates accounting once costs are confirmed.
	 */
	private boolean repostAfterCosts;
	/**
	 * Organization filter for the accounting stage; zero is reported as the organizations the role
	 * permits.
	 */
	private int accountingOrgId;
	/**
	 * True only after an interactive rebuild finishes its replay without an exception, or finds no
	 * products; it gates accounting, the result snapshot and the applied-allocation count.
	 */
	private boolean costsConfirmed;
	private String accountingSummary = "";
	/**
	 * Marks that accounting was skipped, failed, partial or interrupted; it adds a pending note to
	 * the result title.
	 */
	private boolean accountingProblems;
	/**
	 * Set when an allocation row had to be hidden because the role cannot read its documents.
	 */
	private boolean limitedDetails;

	/**
	 * Reads parameters, normalizes the date range, validates the accounting scope and loads the
	 * dimensions, so that doIt starts with everything checked.
	 */
	@Override
	protected void prepare() {
		// The superclass reads the process parameters first, so the getters below return them.
		super.prepare();
		repostAfterCosts = getParameterAsBoolean("IsPostImmediate");
		accountingOrgId = getParameterAsInt("AD_Org_ID");
		if (getDateAcct() != null) {
			// Dates are cut to midnight so the range filters compare whole days; a start at 14:30
			// becomes 00:00 of the same day, and the end date is widened later with interval '1
			// day' in SQL.
			setDateAcct(Timestamp.valueOf(getDateAcct().toLocalDateTime().toLocalDate().atStartOfDay()));
		}
		if (getDateAcctTo() != null) {
			setDateAcctTo(Timestamp.valueOf(getDateAcctTo().toLocalDateTime().toLocalDate().atStartOfDay()));
		}
		// The accounting scope is validated before any cost is touched, so a rejected scope fails
		// the run without deletions.
		if (repostAfterCosts) {
			DocumentAccountingBatch.validateScope(getCtx(), getAD_Client_ID(), accountingOrgId,
					getDateAcct(), getDateAcctTo());
		}
		// Without a start date setup is skipped; rebuild then rejects the run before the dimension
		// lists are needed.
		if (getDateAcct() != null)
			setup();
	}

	/**
	 *  Delete and re-create Cost Detail
	 */
	@Override
	protected String doIt() throws Exception {

		// Stage 1 rebuilds costs; stage 2, only with IsPostImmediate and a fully successful
		// costing, regenerates existing accounting for the same dates and organization.
		try {
			if (repostAfterCosts)
				addLog("Etapa 1: reconstrucción de costos.");
			// Commits day by day; on return costsConfirmed is true and the counters are final.
			generateCostDetail();
			// A cancellation requested after the last commit is still reported as cancelled.
			checkCancellation();
			if (!repostAfterCosts)
				return rebuildResultTitle() + rebuildSummary();
			// Accounting over partially rebuilt costs is refused; the costs stay committed and the
			// result is marked partial.
			if (!canRegenerateAccounting()) {
				accountingProblems = true;
				accountingSummary = " Contabilidad no ejecutada: el costeo no quedó completo o requiere revisión.";
				addLog(accountingSummary.trim());
				return "@Error@Resultado parcial. " + rebuildSummary() + accountingSummary;
			}
			// From here a cancellation no longer undoes costs, so the cancellation detail points
			// to the accounting progress.
			if (ExecutionResources.current() != null) {
				ExecutionResources.current().setCancellationDetail(
						"Costos confirmados. Revise el avance de la regeneración contable.");
			}
			addLog("Costos confirmados. Etapa 2: regeneración de contabilidad existente; organización "
					+ (accountingOrgId > 0 ? accountingOrgId : "permitida por el rol")
					+ ", desde " + getDateAcct() + " hasta " + getDateAcctTo() + ".");
			try {
				checkCancellation();
				ExecutionResources resources = ExecutionResources.current();
				// Cancellation checks, per-document log lines and progress messages are passed as
				// callbacks so the batch reports through this process.
				DocumentAccountingBatch.Result result = DocumentAccountingBatch.runAfterReset(
						getCtx(), getAD_Client_ID(), accountingOrgId, getDateAcct(), getDateAcctTo(),
						this::checkCancellation, this::addAccountingLog,
						resources == null ? null : resources::setProgressMessage);
				accountingSummary = " " + result.summary();
				// Skipped documents count as problems just like failures, giving a partial result.
				accountingProblems = result.getFailed() > 0 || result.getSkipped() > 0;
				return (result.getFailed() == 0 && result.getSkipped() == 0 ? "@Ok@ " : "@Error@Resultado parcial. ")
						+ rebuildSummary() + accountingSummary;
			} catch (CancellationException cancellation) {
				// Rethrown to the outer handler, which builds the cancellation message together
				// with the cost summary.
				throw cancellation;
			} catch (Exception failure) {
				// Other accounting failures do not undo the committed costs; the run returns a
				// partial result with a retry hint instead of throwing.
				log.log(Level.WARNING, "Falló la etapa contable posterior al costeo confirmado.", failure);
				accountingProblems = true;
				accountingSummary = " Costos confirmados. Contabilidad pendiente: "
						+ userFailureDescription(failure)
						+ ". Reintente desde Contabilizar documentos sin aplicar con Regenerar contabilidad existente.";
				addLog(accountingSummary.trim());
                                        return "@Error@Resultado parcial. " + rebuildSummary() + accountingSummary;
                                }
                } catch (AdempiereUserError validation) {
                        // A closed-period error is stored as the transient object so the caller
                        // can show it; that also stops showResult in the finally block from
                        // replacing it.
                        if (validation instanceof DocumentAccountingBatch.ClosedPeriodException)
                                getProcessInfo().setTransientObject(validation);
                        return "@Error@" + validation.getMessage();
                } catch (CancellationException cancellation) {
                        // Accounting is marked pending only when it was requested; the summary
                        // depends on whether costs were confirmed before the cancellation.
                        accountingProblems = repostAfterCosts;
                        return "@Error@Ejecución cancelada por el usuario. "
                                        + (costsConfirmed ? rebuildSummary() : checkpointSummary());
		} finally {
			// The result snapshot is published only for confirmed costs and only when no other
			// transient object, such as a closed-period error, is already set.
			if (costsConfirmed && getProcessInfo().getTransientObject() == null)
				showResult();
		}
	}

	/**
	 * Allows accounting only when every planned product completed, none failed, no movement used
	 * the previous cost, no allocation was omitted and the only warnings are historical-balance
	 * notices; 3 warnings with 3 notices pass, 4 warnings with 3 notices do not.
	 */
	private boolean canRegenerateAccounting() {
		return costsConfirmed && completedProducts == plannedProducts && failedProducts == 0
				&& previousCostEvents == 0 && omittedAllocations == 0
				&& warningCount == historicalBalanceNotices;
	}

	/**
	 * Accounting messages go both to the process log and to the ACCOUNTING result section.
	 */
	private void addAccountingLog(String message) {
		addLog(message);
		addResultDetail(ResultSection.ACCOUNTING, "", message);
	}

	/**
	 * Builds the Result once costs are confirmed: adds the accounting summary as a row, copies
	 * each section list so later additions cannot change the snapshot, and takes the title from
	 * the counters.
	 */
	private void showResult() {
		if (!accountingSummary.isBlank())
			addResultDetail(ResultSection.ACCOUNTING, "", accountingSummary.trim());
		Map<ResultSection, List<ResultDetail>> snapshot = new EnumMap<>(ResultSection.class);
		resultDetails.forEach((section, rows) -> snapshot.put(section, List.copyOf(rows)));
		// The note about having no end date reflects that interactive deletion uses only DateAcct
		// >= start.
		String period = "Desde " + displayDate(getDateAcct())
				+ (getDateAcctTo() == null ? ""
						: " hasta " + displayDate(getDateAcctTo())
								+ ". El borrado de costos no tiene fecha final.");
		String title = rebuildResultTitle().trim()
				+ (accountingProblems ? " Contabilidad pendiente." : "");
                 // Argument order follows the Result components: pending receives
                 // omittedAllocations, and failedAllocations comes before appliedAllocations.
                 getProcessInfo().setTransientObject(new Result(title, period, completedProducts,
                                                plannedProducts, failedProducts, previousCostEvents, omittedAllocations,
                                                failedAllocations, appliedAllocations, limitedDetails,
                                                Map.copyOf(snapshot)));
	}

	/**
	 * Creates the section list on first use.
	 */
	private void addResultDetail(ResultSection section, String document, String message) {
		resultDetails.computeIfAbsent(section, key -> new ArrayList<>())
				.add(new ResultDetail(document, message));
	}

	/**
	 * Returns the log text for the caller; without a readable description it adds no row, sets
	 * limitedDetails and returns a generic sentence that leaves out the allocation ID.
	 */
	private String addAllocationDetail(ResultSection section, AllocationRef allocation,
			String message) {
		if (allocation.description == null) {
			limitedDetails = true;
			return "Hay una distribución de costo en esta categoría. El rol no tiene acceso al detalle del documento.";
		}
		addResultDetail(section, allocation.description, message);
		return "Distribución de costo " + allocation.id + ". " + message;
	}

	private static String displayDate(Timestamp date) {
		// A null date is shown as fixed text instead of throwing.
		return date == null ? "sin fecha" : date.toLocalDateTime().toLocalDate().format(RESULT_DATE);
	}

	/**
	 * Pending work outranks warnings: any failed product, previous-cost movement or omitted
	 * allocation gives the partial title even when warnings exist too.
	 */
	private String rebuildResultTitle() {
		if (failedProducts > 0 || previousCostEvents > 0 || omittedAllocations > 0)
			return "Resultado parcial: hay costos pendientes de recalcular. ";
		if (warningCount > 0)
			return "Costeo finalizado con avisos. ";
		return "Costeo finalizado. ";
	}

        /**
         * Unprocessed products are planned minus completed minus failed, clamped at zero; 5
         * planned, 3 completed and 1 failed give 1, a product kept blocked. Applied allocations
         * read 0 until costs are confirmed, and other warnings exclude the historical-balance
         * notices.
         */
        private String rebuildSummary() {
                return checkpointSummary()
                                                + " Productos procesados: " + completedProducts + " de " + plannedProducts
                                                + ". Productos con procesamiento incompleto: " + failedProducts
                                                + ". Productos sin procesar: "
                                                + Math.max(0, plannedProducts - completedProducts - failedProducts)
                                                + ". Movimientos que usaron el costo anterior y requieren recálculo: " + previousCostEvents
                                                + ". Distribuciones de costo aplicadas: "
						+ (costsConfirmed ? appliedAllocations : 0)
                                                + ". Distribuciones de costo con error: " + failedAllocations
                                                + ". Distribuciones de costos adicionales pendientes: " + omittedAllocations
						+ ". Avisos de saldos anteriores: " + historicalBalanceNotices
						+ ". Otros avisos: " + Math.max(0, warningCount - historicalBalanceNotices) + "."
						+ (previousCostEvents == 0 ? ""
								: " Corrija la causa indicada y vuelva a ejecutar el mismo intervalo; el costo anterior es provisional.")
						+ " Revise el detalle del proceso.";
	}

	 /**
	  * Must follow applyCriteria for the same dimension and product because it reuses that clause
	  * and its parameters; the returned row count decides in prepareProductCosts whether the
	  * balances are reset.
	  */
	 private int deleteCostDetail(String trxName) throws SQLException {
		 StringBuffer sqlDelete = new StringBuffer("DELETE FROM adempiere.M_CostDetail WHERE ");
		 sqlDelete.append(deleteCostDetailWhereClause);
		 return DB.executeUpdateEx(sqlDelete.toString(), deleteParameters.toArray(), trxName);
	 }

	/**
	 * Zeroes quantities and cumulated amounts on the M_Cost rows of the product dimension, across
	 * organization, attribute instance and warehouse; for costing method "I" the current prices
	 * are zeroed too. initializeCostPrefix then restores the balance as of the start date.
	 */
	private void resetCostDimension(String costingMethod, String trxName)
			throws SQLException {
		StringBuffer sqlReset = new StringBuffer("UPDATE adempiere.M_Cost SET ");
		if("I".equals(costingMethod)) {
			sqlReset.append("CurrentCostPrice").append("=0.0,");
			sqlReset.append("CurrentCostPriceLL").append("= 0.0,");
		}
		sqlReset.append("CurrentQty").append("= 0.0,");
		sqlReset.append("CumulatedAmt").append("= 0.0,");
		sqlReset.append("CumulatedAmtLL").append("= 0.0,");
		sqlReset.append("CumulatedQty").append("= 0.0 ");
		sqlReset.append(" WHERE ").append(resetCostWhereClause);

		DB.executeUpdateEx(sqlReset.toString(), resetCostParameters.toArray(),
				trxName);
	}


	/**
	 * Loads one record when a dimension parameter is set and all of the client's records
	 * otherwise, then checks that each belongs to the process client.
	 */
	private void setup()
	{
		if (getAcctSchemaId() > 0)
			acctSchemas.add(MAcctSchema.get(getCtx(), getAcctSchemaId(), get_TrxName()));
		else
			acctSchemas = Arrays.asList(MAcctSchema.getClientAcctSchema(getCtx(), getAD_Client_ID(), get_TrxName()));

		if (getCostTypeId() > 0)
			costTypes.add(new MCostType(getCtx(), getCostTypeId(), get_TrxName()));
		else
			costTypes = MCostType.get(getCtx(), get_TrxName());

		if (getCostElementId() > 0)
			costElements.add(MCostElement.get(getCtx(), getCostElementId()));
		else
			costElements = MCostElement.getCostElement(getCtx(), get_TrxName());

		// Schemas are reloaded as fresh instances and IsAdjustCOGS is set false on them; no save
		// follows in this method, and these instances are the ones later passed to the cost engine
		// calls.
		List<MAcctSchema> inventorySchemas = new ArrayList<>();
		for (MAcctSchema schema : acctSchemas) {
			MAcctSchema inventorySchema = new MAcctSchema(getCtx(), schema.getC_AcctSchema_ID(), get_TrxName());
			inventorySchema.setIsAdjustCOGS(false);
			inventorySchemas.add(inventorySchema);
		}
		acctSchemas = inventorySchemas;

		// Records of another client, or IDs that did not load, abort the setup.
		for (MAcctSchema schema : acctSchemas)
			if (schema.get_ID() <= 0 || schema.getAD_Client_ID() != getAD_Client_ID())
				throw new AdempiereException("El esquema contable no pertenece a la compañía del proceso.");
		for (MCostType type : costTypes)
			if (type.get_ID() <= 0 || type.getAD_Client_ID() != getAD_Client_ID())
				throw new AdempiereException("El tipo de costo no pertenece a la compañía del proceso.");
		// Cost elements may also belong to client 0, which is accepted as shared.
		for (MCostElement element : costElements)
			if (element.get_ID() <= 0 || (element.getAD_Client_ID() != 0
					&& element.getAD_Client_ID() != getAD_Client_ID()))
				throw new AdempiereException("El elemento de costo no pertenece a la compañía del proceso.");

	}

	/**
	 * Builds matching WHERE clauses and parameter lists for deleting the details and resetting the
	 * M_Cost rows of one product in one dimension. The reset clause has no date; the delete clause
	 * keeps details before the start. Interactive example: client, schema, type, element, product
	 * and DateAcct>= give six parameters in that order.
	 */
	private void applyCriteria(int acctSchemaId
			, int costTypeId
			, int costElementId
			, int productId
			, Timestamp dateAccount
			, Timestamp dateAccountTo) {

		// Refuses to build a clause without product and start date, which would widen the delete
		// to a whole dimension.
		if (productId <= 0 || dateAccount == null)
			throw new IllegalArgumentException("Se necesita producto y fecha inicial para borrar costos.");

		deleteParameters = new ArrayList<>();
		resetCostParameters = new ArrayList<>();

		deleteCostDetailWhereClause = new StringBuffer("AD_Client_ID=?");
		deleteParameters.add(getAD_Client_ID());

		resetCostWhereClause = new StringBuffer("AD_Client_ID=?");
		resetCostParameters.add(getAD_Client_ID());

		if (acctSchemaId > 0) {
			deleteCostDetailWhereClause.append(" AND ").append("C_AcctSchema_ID").append("=? ");
			deleteParameters.add(acctSchemaId);

			resetCostWhereClause.append(" AND ").append("C_AcctSchema_ID").append("=? ");
			resetCostParameters.add(acctSchemaId);
		}
		if (costTypeId > 0) {
			deleteCostDetailWhereClause.append(" AND ").append("M_CostType_ID").append("=? ");
			deleteParameters.add(costTypeId);

			resetCostWhereClause.append(" AND ").append("M_CostType_ID").append("=? ");
			resetCostParameters.add(costTypeId);
		}
		if (costElementId > 0) {
			deleteCostDetailWhereClause.append(" AND ").append("M_CostElement_ID").append("=? ");
			deleteParameters.add(costElementId);

			resetCostWhereClause.append(" AND ").append("M_CostElement_ID").append("=? ");
			resetCostParameters.add(costElementId);
		}
		if (productId > 0) {
			deleteCostDetailWhereClause.append(" AND ").append("M_Product_ID").append("=? ");
			deleteParameters.add(productId);
			resetCostWhereClause.append(" AND ").append("M_Product_ID").append("=? ");
			resetCostParameters.add(productId);
		}

		// The 1=1 seed lets each date bound be appended with AND; the outer parenthesis stays open
		// for the optional allocation OR.
		deleteCostDetailWhereClause.append(" AND (("
				+ "1=1");
		if (dateAccount != null) {
			deleteCostDetailWhereClause.append(" AND ").append("DateAcct").append(">=? ");
			deleteParameters.add(dateAccount);
		}

		// Only external runs bound deletion by the end date; interactive runs delete every detail
		// from the start onward, which is why findStoredProducts extends the closed-period check
		// to the newest stored detail.
		if (externalTransaction && dateAccountTo != null) {
			deleteCostDetailWhereClause
					.append(" AND ").append("DateAcct")
					.append(" < ?::timestamp + interval '1 day' ");
			deleteParameters.add(dateAccountTo);
		}
		deleteCostDetailWhereClause.append(")");
		// Details of allocations replayed in the range are deleted whatever their stored date, so
		// a detail sitting before the start is recreated at its resolved day rather than kept
		// alongside the new one.
		if (externalTransaction && !rebuildAllocations.isEmpty()) {
			deleteCostDetailWhereClause
					.append(" OR C_LandedCostAllocation_ID IN (")
					.append(idList(rebuildAllocations)).append(")");
		}
		deleteCostDetailWhereClause.append(")");
		// Stored details of allocations kept pending survive the delete; COALESCE lets rows
		// without an allocation pass the NOT IN.
		if (externalTransaction && !preservedAllocations.isEmpty()) {
			deleteCostDetailWhereClause
					.append(" AND COALESCE(C_LandedCostAllocation_ID,0) NOT IN (")
					.append(idList(preservedAllocations)).append(")");
		}
		// External runs keep details created by a collector without a stock transaction;
		// generateCostCollectorNotTransaction deletes those itself and the replay recreates them.
		if (externalTransaction)
			deleteCostDetailWhereClause.append(
					" AND (COALESCE(PP_Cost_Collector_ID,0)=0 OR COALESCE(M_Transaction_ID,0)>0)");
	}

	/**
	 * Delete old Cost Detail and new generate Cost Detail
	 *
	 * @throws AdempiereUserError if any error
	 */
	public void generateCostDetail() throws AdempiereUserError {
		// Interactive runs hold a per-client lease for the whole rebuild; external runs pass null,
		// which try-with-resources accepts without calling close, and rely on transaction-level
		// advisory locks instead.
		try (CostGenerationLockLease lease = externalTransaction ? null
				: CostGenerationLockLease.open(getAD_Client_ID(), Trx.get(get_TrxName(), true))) {
			rebuild(lease);
		}
	}

	/**
	 * Plans the products, locks them, verifies the sources, deletes and resets costs per product,
	 * then replays day by day, keeping the outcome in the counters.
	 */
	private void rebuild(CostGenerationLockLease lease) throws AdempiereUserError {
		// The run flags, counters and result rows are reset first so the same instance can run
		// again and the counters describe only this run.
		cleanupConfirmed = false;
		earliestPendingDay = null;
		activeDay = null;
		lastCommittedDay = null;
		costsConfirmed = false;
                accountingProblems = false;
                limitedDetails = false;
                accountingSummary = "";
		appliedAllocations = 0;
		plannedProducts = 0;
		failedProducts = 0;
		completedProducts = 0;
		failedAllocations = 0;
		warningCount = 0;
		omittedAllocations = 0;
		previousCostEvents = 0;
		historicalBalanceNotices = 0;
		resultDetails.clear();
		checkCancellation();
		// Strict runs take a shared transaction-level advisory lock on the client key; it fails
		// while another session holds that key exclusively and otherwise lasts until the caller's
		// transaction ends.
		if (externalTransaction && DB.getSQLValueEx(get_TrxName(),
				"SELECT CASE WHEN pg_try_advisory_xact_lock_shared(?,?) THEN 1 ELSE 0 END",
				getAD_Client_ID(), -53223) != 1) {
			throw new AdempiereUserError("Hay una contabilización en curso para esta compañía. Espere a que termine y reintente el costeo.");
		}
		// Interactive runs also plan products that only have stored details from the start date,
		// so their details are deleted even when no movement remains.
		final Set<Integer> storedProducts = new TreeSet<>();
		if (!externalTransaction) {
			if (getDateAcct() == null
					|| (getDateAcctTo() != null && getDateAcctTo().before(getDateAcct()))) {
				throw new AdempiereUserError("Ingrese un rango válido de fechas contables.");
			}
			// The closed-period check runs from the start to the end date, extended to the newest
			// stored detail when that is later, because interactive deletion has no end date.
			Timestamp cleanupThrough = findStoredProducts(storedProducts);
			DocumentAccountingBatch.validateNoClosedPeriods(getAD_Client_ID(), 0, null, getDateAcct(),
					cleanupThrough, get_TrxName());
		}
		final Set<Integer> preparationFailures = new TreeSet<>();
		// Landed-cost dates are completed before reading events so allocations can resolve to a
		// day; products that cannot be locked or completed land in preparationFailures.
		completeMissingLandedCostDates(lease, preparationFailures);

		List<TransactionRef> transactions = getTransactionRefsByDateAcct();
		List<CostEvent> events = prepareCostEvents(transactions);
		// Planned products are the union of stored, moved, allocation-cleanup, blocked, failed and
		// collector products; the TreeSet processes them in ID order.
		final Set<Integer> products = new TreeSet<>(storedProducts);
		for (CostEvent event : events)
			products.add(event.transaction.productId);
		products.addAll(allocationCleanupProducts);
		products.addAll(blockedProducts);
		products.addAll(preparationFailures);
		// External runs start with an empty mutable list that prepareProductCosts fills per
		// product; interactive runs load the range's collectors up front.
		List<MPPCostCollector> collectors = externalTransaction ? new ArrayList<>()
				: DailyCostCollectors.load(getCtx(), getAD_Client_ID(), getProductId(),
						getProductCategoryId(), getDateAcct(), getDateAcctTo(), get_TrxName());
		for (MPPCostCollector collector : collectors)
			products.add(collector.getM_Product_ID());
		plannedProducts = products.size();
		// With nothing to rebuild, an interactive run still commits and counts as confirmed with
		// zero planned products; an external run returns and leaves the transaction to the caller.
		if (products.isEmpty()) {
                        if (!externalTransaction) {
				try {
					if (!Trx.get(get_TrxName(), true).commit(true))
						throw new SQLException("La conexión no confirmó la transacción.");
					costsConfirmed = true;
				} catch (SQLException failure) {
					throw new AdempiereException("No se pudo confirmar la etapa de costos sin movimientos.", failure);
				}
                        }
                        return;
                }
		Trx dbTransaction = Trx.get(get_TrxName(), true);
		// Products already blocked or failed in preparation are neither locked, deleted nor
		// replayed.
		Set<Integer> pending = new HashSet<>(blockedProducts);
		pending.addAll(preparationFailures);
		try {
			for (Integer product : products) {
				checkCancellation();
				if (pending.contains(product))
					continue;
				// Locks are tried without waiting; a product held by another rebuild becomes
				// pending and is reported while the other products go on.
				boolean locked = lease != null
						? lease.tryProduct(product.intValue())
						: DB.getSQLValueEx(get_TrxName(),
								"SELECT CASE WHEN pg_try_advisory_xact_lock(?,?) THEN 1 ELSE 0 END",
								getAD_Client_ID(), product) == 1;
				if (locked)
					continue;
				if (!blockedProducts.contains(product)) {
					pending.add(product);
					reportProductFailure(product, null, new AdempiereUserError(
									"Ya hay una reconstrucción de costos para este producto."));
				}
			}
			// After locking, movements and allocations are read again and compared with the
			// prepared ones; any difference aborts before anything is deleted.
			verifyCostUnitSources(events, products);
			if (!externalTransaction) {
				Set<Integer> checkedProducts = new TreeSet<>();
				Timestamp checkedThrough = findStoredProducts(checkedProducts);
				// A product that gained stored details after planning would escape deletion, so
				// the run aborts instead.
				if (!products.containsAll(checkedProducts))
					throw new AdempiereUserError("Aparecieron productos con costos durante la preparación. Vuelva a ejecutar el proceso.");
				DocumentAccountingBatch.validateNoClosedPeriods(getAD_Client_ID(), 0, null, getDateAcct(),
						checkedThrough, get_TrxName());
				List<MPPCostCollector> current = DailyCostCollectors.load(getCtx(), getAD_Client_ID(),
						getProductId(), getProductCategoryId(), getDateAcct(), getDateAcctTo(),
						get_TrxName());
				// Collectors are reloaded and compared for the same reason, and the fresh list is
				// used afterwards.
				if (!DailyCostCollectors.sameSources(collectors, current))
					throw new AdempiereUserError("Los colectores de producción cambiaron durante la preparación. Vuelva a ejecutar el proceso.");
				collectors = current;
				// Products with stored collector details that cannot be regenerated are marked
				// pending here, before the delete loop, so their costs are kept.
				checkStoredCollectors(collectors, products, pending);
			}
			for (Integer product : products) {
				checkCancellation();
				if (pending.contains(product))
					continue;
				// Each product's delete and reset runs under its own savepoint; a failure rolls
				// back just that product and marks it pending.
				Savepoint savepoint = dbTransaction.setSavepoint(null);
				Exception eventFailure = null;
				try {
					prepareProductCosts(product, dbTransaction, collectors);
				} catch (Exception failure) {
					eventFailure = failure;
					rollbackEvent(dbTransaction, savepoint, failure);
					// Connection, resource or cancellation failures abort the whole run instead of
					// marking one product.
					rethrowInfrastructureFailure(failure);
					pending.add(product);
					reportProductFailure(product, null, failure);
				} finally {
					releaseEventSavepoint(dbTransaction, savepoint, eventFailure);
				}
			}
			if (externalTransaction)
				replayDays(events, collectors, pending, dbTransaction);
			else {
				// Interactive runs commit the deletions and resets as a first unit, then commit
				// after each replayed day.
				commitCostUnit(dbTransaction, "la preparación del intervalo");
				cleanupConfirmed = true;
				// Anything left pending by the preparation means costs from the start date need
				// recalculation, so the earliest pending day is the start.
				if (!pending.isEmpty() || omittedAllocations > 0 || failedAllocations > 0)
					earliestPendingDay = getDateAcct().toLocalDateTime().toLocalDate();
				publishProgress(checkpointSummary());
				replayDays(events, collectors, pending, dbTransaction);
			}
			checkCancellation();
		} catch (Exception failure) {
			// Rolls back only the uncommitted unit, so days already committed stay; a rollback
			// failure is attached as suppressed.
			if (!externalTransaction) {
				try {
					rollbackCostUnit(dbTransaction);
				} catch (RuntimeException rollbackFailure) {
					failure.addSuppressed(rollbackFailure);
				}
			}
			// Cancellation and an unknown commit outcome propagate unwrapped so callers can tell
			// them apart; other failures are wrapped with the checkpoint reached.
			if (failure instanceof CancellationException)
				throw (CancellationException) failure;
			if (failure instanceof CommitOutcomeUnknown)
				throw (CommitOutcomeUnknown) failure;
			throw new AdempiereException("No fue posible completar la reconstrucción de costos. "
					+ checkpointSummary() + " " + userFailureDescription(failure), failure);
		}
		// External runs leave costsConfirmed false because the caller commits.
		costsConfirmed = !externalTransaction;
		if (costsConfirmed && ExecutionResources.current() != null) {
			ExecutionResources.current().setCancellationDetail(checkpointSummary()
					+ (earliestPendingDay == null
							? " Etapa de costos terminada."
							: " Revise los costos pendientes desde el "
									+ earliestPendingDay.format(RESULT_DATE) + "."));
		}
		// Strict mode fails on any pending product, previous-cost movement or omitted allocation,
		// so the caller's transaction is not left with a partial rebuild unnoticed.
		if (externalTransaction && (!pending.isEmpty() || previousCostEvents != 0 || omittedAllocations != 0))
				throw new AdempiereException("La regeneración estricta dejó productos o movimientos pendientes.");
		// Blocked products that did not fail preparation count as pending but not as failed; 5
		// planned with pending {2 blocked, 4 with a lock failure} give 3 completed and 1 failed.
		completedProducts = plannedProducts - pending.size();
		failedProducts = (int) pending.stream()
				.filter(pendingProduct -> !blockedProducts.contains(pendingProduct)
						|| preparationFailures.contains(pendingProduct))
				.count();
	}

	/**
	 * Adds every product with a stored detail dated from the start in the selected dimensions and
	 * product or category filter, and returns the end date moved forward to the newest such
	 * detail, or null when there is no end date.
	 */
	private Timestamp findStoredProducts(Set<Integer> products) {
		Set<Integer> schemas = new TreeSet<>();
		Set<Integer> types = new TreeSet<>();
		Set<Integer> elements = new TreeSet<>();
		for (MAcctSchema schema : acctSchemas)
			schemas.add(schema.get_ID());
		for (MCostType type : costTypes)
			types.add(type.get_ID());
		for (MCostElement element : costElements)
			elements.add(element.get_ID());
		if (schemas.isEmpty() || types.isEmpty() || elements.isEmpty())
			throw new AdempiereException("No hay dimensiones de costo para reconstruir.");
		// Dimension IDs are inlined; the optional placeholders follow client and start date in the
		// order they are bound below.
		String sql = "SELECT d.M_Product_ID, MAX(d.DateAcct)"
				+ " FROM adempiere.M_CostDetail d"
				+ " JOIN adempiere.M_Product p ON p.M_Product_ID=d.M_Product_ID AND p.AD_Client_ID=d.AD_Client_ID"
				+ " WHERE d.AD_Client_ID=? AND d.DateAcct>=?"
				+ " AND d.C_AcctSchema_ID IN (" + idList(schemas) + ")"
				+ " AND d.M_CostType_ID IN (" + idList(types) + ")"
				+ " AND d.M_CostElement_ID IN (" + idList(elements) + ")"
				+ (getProductId() > 0 ? " AND d.M_Product_ID=?" : "")
				+ (getProductCategoryId() > 0 ? " AND p.M_Product_Category_ID=?" : "")
				+ " GROUP BY d.M_Product_ID";
			Timestamp through = getDateAcctTo();
			try (PreparedStatement ps = DB.prepareStatement(sql, get_TrxName())) {
				int parameter = 1;
				ps.setInt(parameter++, getAD_Client_ID());
				ps.setTimestamp(parameter++, getDateAcct());
				if (getProductId() > 0)
					ps.setInt(parameter++, getProductId());
				if (getProductCategoryId() > 0)
					ps.setInt(parameter++, getProductCategoryId());
				try (ResultSet rows = ps.executeQuery()) {
					while (rows.next()) {
						products.add(rows.getInt(1));
						if (through != null && rows.getTimestamp(2).after(through))
							through = rows.getTimestamp(2);
					}
				}
				return through;
			} catch (SQLException failure) {
				throw new AdempiereException("No se pudo determinar el alcance del borrado de costos.", failure);
			}
	}

	/**
	 * Scans collector details without a stock transaction in the range for planned products; when
	 * the collector is not in the reloaded list, belongs to another product or fails
	 * ScopedCostCollector.supportsDimension, the product becomes pending and its costs stay.
	 * Products already pending are skipped.
	 */
	private void checkStoredCollectors(List<MPPCostCollector> collectors, Set<Integer> products,
			Set<Integer> pending) throws SQLException {
		Map<Integer, MPPCostCollector> byId = new HashMap<>();
		for (MPPCostCollector collector : collectors)
			byId.put(collector.get_ID(), collector);
		Set<Integer> schemas = new TreeSet<>();
		Map<Integer, MCostType> types = new HashMap<>();
		Map<Integer, MCostElement> elements = new HashMap<>();
		for (MAcctSchema schema : acctSchemas)
			schemas.add(schema.get_ID());
		for (MCostType type : costTypes)
			types.put(type.get_ID(), type);
		for (MCostElement element : costElements)
			elements.put(element.get_ID(), element);
		// The end-date placeholder exists, as the third parameter, only when an end date is set,
		// matching the binding below.
		String sql = "SELECT DISTINCT M_Product_ID,PP_Cost_Collector_ID,M_CostType_ID,M_CostElement_ID"
				+ " FROM adempiere.M_CostDetail WHERE AD_Client_ID=? AND DateAcct>=? "
				+ (getDateAcctTo() == null ? "" : "AND DateAcct < ?::timestamp + interval '1 day' ")
				+ "AND PP_Cost_Collector_ID>0 AND COALESCE(M_Transaction_ID,0)=0"
				+ " AND M_Product_ID IN (" + idList(products) + ")"
				+ " AND C_AcctSchema_ID IN (" + idList(schemas) + ")"
				+ " AND M_CostType_ID IN (" + idList(types.keySet()) + ")"
				+ " AND M_CostElement_ID IN (" + idList(elements.keySet()) + ") ORDER BY 1,2";
		try (PreparedStatement ps = DB.prepareStatement(sql, get_TrxName())) {
			ps.setInt(1, getAD_Client_ID());
			ps.setTimestamp(2, getDateAcct());
			if (getDateAcctTo() != null)
				ps.setTimestamp(3, getDateAcctTo());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int product = rs.getInt(1);
					if (pending.contains(product))
						continue;
					MPPCostCollector collector = byId.get(rs.getInt(2));
					if (collector == null || collector.getM_Product_ID() != product
							|| !ScopedCostCollector.supportsDimension(collector,
									types.get(rs.getInt(3)), elements.get(rs.getInt(4)))) {
						pending.add(product);
						reportProductFailure(product, null, new AdempiereUserError(
								"No se puede regenerar el colector de producción " + rs.getInt(2)
										+ " en la dimensión seleccionada. Se conservaron los costos del producto."));
					}
				}
			}
		}
	}

	/**
	 * Empty until the preparation commits; after that it names either the start-date deletion or
	 * the last finished day, plus the day in progress.
	 */
	private String checkpointSummary() {
		if (!cleanupConfirmed)
			return "";
		String confirmed = lastCommittedDay == null
				? "Borrado de costos desde el " + displayDate(getDateAcct()) + " en adelante confirmado."
				: "Último día confirmado: " + lastCommittedDay.format(RESULT_DATE) + ".";
		return activeDay == null ? confirmed
				: confirmed + " Día en curso: " + activeDay.format(RESULT_DATE) + ".";
	}

	private void publishProgress(String message) {
		ExecutionResources resources = ExecutionResources.current();
		if (resources != null) {
			resources.setProgressMessage(message);
			// The resume date is the active day, else the day after the last finished day, else
			// the start, moved back to earliestPendingDay when that is earlier; finished through
			// day D with nothing pending suggests D+1.
			LocalDate resume = activeDay != null ? activeDay
					: lastCommittedDay == null ? getDateAcct().toLocalDateTime().toLocalDate()
							: lastCommittedDay.plusDays(1);
			if (earliestPendingDay != null && earliestPendingDay.isBefore(resume))
				resume = earliestPendingDay;
			resources.setCancellationDetail(message
					+ " Si el intervalo quedó incompleto, reanude desde el "
					+ resume.format(RESULT_DATE) + ".");
		}
		log.info(message);
	}

	/**
	 * Checks cancellation before committing, so a cancellation request rolls the unit back instead
	 * of committing it. A false result or an SQLException leaves the outcome unknown and raises
	 * CommitOutcomeUnknown, whose text also becomes the cancellation detail.
	 */
	private void commitCostUnit(Trx transaction, String unit) throws SQLException {
		checkCancellation();
		try {
			if (!transaction.commit(true))
				throw new SQLException("Sin confirmación de la conexión.");
		} catch (SQLException failure) {
			CommitOutcomeUnknown unknown = new CommitOutcomeUnknown(unit, failure);
			if (ExecutionResources.current() != null)
				ExecutionResources.current().setCancellationDetail(unknown.getMessage());
			throw unknown;
		}
	}

	/**
	 * Signals that a commit may or may not have happened; rebuild rethrows it unwrapped.
	 */
	private static final class CommitOutcomeUnknown extends AdempiereException {
		private static final long serialVersionUID = 1L;

		private CommitOutcomeUnknown(String unit, SQLException failure) {
			super("No se pudo verificar el COMMIT de " + unit
					+ ". Verifique su estado antes de reintentar.", failure);
		}
	}

	/**
	 * Replays day by day in date order and, outside an external run, commits after each day; within
	 * a day, collectors go before movements. A failure on a later day leaves earlier days committed,
	 * and lastCommittedDay and activeDay record where it stopped.
	 */
	private void replayDays(List<CostEvent> events, List<MPPCostCollector> collectors,
			Set<Integer> pending, Trx transaction) throws SQLException {
		// TreeMaps keyed by calendar day keep days ascending; the day set is the union of movement
		// days and collector days.
		Map<LocalDate, List<CostEvent>> movements = new TreeMap<>();
		Map<LocalDate, List<MPPCostCollector>> manufacturing = new TreeMap<>();
		for (CostEvent event : events)
			movements.computeIfAbsent(event.day.toLocalDateTime().toLocalDate(), key -> new ArrayList<>())
					.add(event);
		for (MPPCostCollector collector : collectors)
			manufacturing.computeIfAbsent(collector.getDateAcct().toLocalDateTime().toLocalDate(),
					key -> new ArrayList<>()).add(collector);
		Set<LocalDate> days = new TreeSet<>(movements.keySet());
		days.addAll(manufacturing.keySet());
		for (LocalDate day : days) {
			activeDay = day;
			// Counters are captured before the day so the code can tell whether this day added
			// anything pending.
			int pendingBefore = pending.size();
			int omittedBefore = omittedAllocations;
			int previousCostBefore = previousCostEvents;
			checkCancellation();
			publishProgress(checkpointSummary());
			// A day's collectors run before its movements, each under its own savepoint; a failure
			// marks the product pending.
			for (MPPCostCollector collector : manufacturing.getOrDefault(day, List.of())) {
				int product = collector.getM_Product_ID();
				if (pending.contains(product))
					continue;
				Savepoint point = transaction.setSavepoint(null);
				Exception problem = null;
				try {
					DailyCostCollectors.rebuild(collector, acctSchemas, costTypes, costElements,
							this::checkCancellation);
				} catch (Exception failure) {
					problem = failure;
					rollbackEvent(transaction, point, failure);
					rethrowInfrastructureFailure(failure);
					pending.add(product);
					reportProductFailure(product, null, failure);
				} finally {
					releaseEventSavepoint(transaction, point, problem);
				}
			}
			replayEvents(movements.getOrDefault(day, List.of()), pending, transaction);
			// External runs do not commit, but lastCommittedDay still advances for progress
			// messages.
			if (!externalTransaction)
				commitCostUnit(transaction, day.format(RESULT_DATE));
			// Records the first day that added a pending product, an omitted allocation or a
			// previous-cost movement.
			if (earliestPendingDay == null && (pending.size() > pendingBefore
					|| omittedAllocations > omittedBefore
					|| previousCostEvents > previousCostBefore))
				earliestPendingDay = day;
			lastCommittedDay = day;
			activeDay = null;
			publishProgress(checkpointSummary());
		}
	}

	/**
	 * Replays one day's events in order. Events of pending products are skipped, and in
	 * interactive runs their allocations are counted as omitted. After a failure the savepoint is
	 * rolled back: strict runs abort, a failed allocation is counted and warned while its product
	 * continues, and a failed movement falls back to the previous cost.
	 */
	private void replayEvents(List<CostEvent> events, Set<Integer> pending,
			Trx dbTransaction) throws SQLException {
		for (CostEvent event : events) {
				checkCancellation();
				int product = event.transaction.productId;
				if (pending.contains(product)) {
					if (!externalTransaction && event.allocationId > 0) {
						omittedAllocations++;
						addLog(addAllocationDetail(ResultSection.PENDING, event.allocation,
								blockedProducts.contains(product)
										? "Distribución pendiente porque se conservó el costeo del producto. Resuelva primero el pendiente indicado para el producto."
										: "Distribución pendiente por el error del producto. Corrija ese error y vuelva a calcular."));
					}
					continue;
				}
				Savepoint savepoint = dbTransaction.setSavepoint(null);
				Exception eventFailure = null;
				try {
					rebuildCostEvent(event, dbTransaction, false, null);
					// appliedAllocations also grows in external runs, but rebuildSummary shows it
					// only once costs are confirmed.
					if (event.allocationId > 0)
						appliedAllocations++;
				} catch (Exception failure) {
					eventFailure = failure;
					rollbackEvent(dbTransaction, savepoint, failure);
					rethrowInfrastructureFailure(failure);
					if (externalTransaction)
						throw new AdempiereException(
								"No fue posible regenerar estrictamente el costo del producto "
										+ product + ".", failure);
					// Only plain movements try the previous-cost fallback; if that fails too the
					// product becomes pending and its later events on this and later days are
					// skipped.
					if (event.allocationId > 0) {
						omittedAllocations++;
						failedAllocations++;
						String message = "La distribución de costo quedó pendiente para el "
								+ displayDate(event.day) + ". " + userFailureDescription(failure);
						reportWarning(addAllocationDetail(ResultSection.ERRORS, event.allocation, message),
								failure);
					} else if (!rebuildAtPreviousCost(event, dbTransaction, failure)) {
						pending.add(product);
					}
				} finally {
					releaseEventSavepoint(dbTransaction, savepoint, eventFailure);
				}
		}
	}

	/**
	 * Selects receipt lines in the range that have a 'V+' transaction, grouped by product, and
	 * completes their landed-cost dates through LandedCostDatePolicy. With a lease, unlockable
	 * products are recorded as failures and the rest are tried together, then one product at a
	 * time if the batch fails; without one, every product must take an advisory lock or the run
	 * aborts.
	 */
	private void completeMissingLandedCostDates(CostGenerationLockLease lease,
			Set<Integer> failures) {
		Set<Integer> elements = new TreeSet<>();
		for (MCostElement element : costElements)
			elements.add(element.getM_CostElement_ID());
		// Bound parameters are client, start, optional end, optional product and optional category
		// in that order; externalProducts is inlined.
		String sql = "SELECT DISTINCT l.M_InOutLine_ID,l.M_Product_ID FROM adempiere.M_InOutLine l"
				+ " JOIN adempiere.M_InOut io ON io.M_InOut_ID=l.M_InOut_ID AND io.AD_Client_ID=l.AD_Client_ID"
				+ " JOIN adempiere.M_Product p ON p.M_Product_ID=l.M_Product_ID AND p.AD_Client_ID=l.AD_Client_ID"
				+ " WHERE l.AD_Client_ID=? AND io.DateAcct>=? "
				+ (getDateAcctTo() == null ? ""
						: "AND io.DateAcct < ?::timestamp + interval '1 day' ")
				+ (getProductId() > 0 ? "AND l.M_Product_ID=? "
						: externalProducts == null ? ""
								: "AND l.M_Product_ID IN (" + idList(externalProducts) + ") ")
				+ (getProductCategoryId() > 0 ? "AND p.M_Product_Category_ID=? " : "")
				+ "AND io.IsActive='Y' AND l.IsActive='Y' AND io.DocStatus NOT IN ('VO','RE') "
				+ "AND EXISTS (SELECT 1 FROM adempiere.M_Transaction t"
				+ " WHERE t.AD_Client_ID=l.AD_Client_ID AND t.M_InOutLine_ID=l.M_InOutLine_ID"
				+ " AND t.M_Product_ID=l.M_Product_ID AND t.MovementType='V+')"
				+ " ORDER BY l.M_Product_ID,l.M_InOutLine_ID";
		Map<Integer, Set<Integer>> receiptLines = new TreeMap<>();
		try (PreparedStatement ps = DB.prepareStatement(sql, get_TrxName())) {
			int parameter = 1;
			ps.setInt(parameter++, getAD_Client_ID());
			ps.setTimestamp(parameter++, getDateAcct());
			if (getDateAcctTo() != null)
				ps.setTimestamp(parameter++, getDateAcctTo());
			if (getProductId() > 0)
				ps.setInt(parameter++, getProductId());
			if (getProductCategoryId() > 0)
				ps.setInt(parameter++, getProductCategoryId());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					receiptLines.computeIfAbsent(rs.getInt(2), key -> new TreeSet<>()).add(rs.getInt(1));
			}
		} catch (SQLException e) {
			throw new AdempiereException(
					"No se pudieron seleccionar las recepciones para completar fechas de costos adicionales.",
					e);
		}
		if (receiptLines.isEmpty())
			return;
		Set<Integer> lines = new TreeSet<>();
		if (lease != null) {
			for (Map.Entry<Integer, Set<Integer>> entry : receiptLines.entrySet()) {
				checkCancellation();
				int product = entry.getKey();
				if (lease.tryProduct(product))
					lines.addAll(entry.getValue());
				else {
					failures.add(product);
					reportProductFailure(product, null, new AdempiereUserError(
							"Ya hay una reconstrucción de costos para este producto."));
				}
			}
			if (lines.isEmpty())
				return;
			// One savepoint covers all lines first; after a failure it is rolled back and each
			// product retries separately so one bad product does not stop the rest.
			try {
				if (completeDatesAtSavepoint(lines, elements) == null)
					return;
				for (Map.Entry<Integer, Set<Integer>> entry : receiptLines.entrySet()) {
					checkCancellation();
					if (failures.contains(entry.getKey()))
						continue;
					Exception problem = completeDatesAtSavepoint(entry.getValue(), elements);
					if (problem != null) {
						failures.add(entry.getKey());
						reportProductFailure(entry.getKey(), null, problem);
					}
				}
				return;
			} catch (SQLException failure) {
				throw new AdempiereException(
						"No fue posible recuperar la preparación de fechas de costos.", failure);
			}
		}
		receiptLines.values().forEach(lines::addAll);
		Set<Integer> products = receiptLines.keySet();
		// Locks are requested inside one query over products sorted by ID; any lock not granted
		// aborts the strict run.
		String locks = "SELECT p.M_Product_ID,pg_try_advisory_xact_lock(p.AD_Client_ID::integer,p.M_Product_ID::integer)"
				+ " FROM (SELECT AD_Client_ID,M_Product_ID FROM adempiere.M_Product"
				+ " WHERE AD_Client_ID=? AND M_Product_ID IN (" + idList(products) + ")"
				+ " ORDER BY M_Product_ID) p";
		try (PreparedStatement ps = DB.prepareStatement(locks, get_TrxName())) {
			ps.setInt(1, getAD_Client_ID());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					if (!rs.getBoolean(2))
						throw new AdempiereException(
								"Ya hay una reconstrucción de costos para el producto "
										+ rs.getInt(1) + ". Reintente al terminar.");
			}
		} catch (SQLException e) {
			throw new AdempiereException("No se pudieron proteger las fechas de costos adicionales.", e);
		}
		// The strict path calls the overload without the date bounds.
		LandedCostDatePolicy.completeMissingDatesForReceiptLines(lines, elements, get_TrxName());
	}

	/**
	 * Returns null on success or the rolled-back failure otherwise; infrastructure failures and
	 * cancellation are rethrown instead of returned.
	 */
	private Exception completeDatesAtSavepoint(Set<Integer> lines, Set<Integer> elements)
			throws SQLException {
		Trx transaction = Trx.get(get_TrxName(), true);
		Savepoint point = transaction.setSavepoint(null);
		Exception problem = null;
		try {
			LandedCostDatePolicy.completeMissingDatesForReceiptLines(lines, elements, getDateAcct(),
					getDateAcctTo(), get_TrxName());
			return null;
		} catch (Exception failure) {
			problem = failure;
			rollbackEvent(transaction, point, failure);
			rethrowInfrastructureFailure(failure);
			return failure;
		} finally {
			releaseEventSavepoint(transaction, point, problem);
		}
	}

	/**
	 * Fallback after the cost engine failed for a stock movement. The movement must exist for this
	 * client and product with a locator, a nonzero quantity and a document line; it is then booked
	 * at the dimension's current price and counted as a previous-cost event. Returns false, after
	 * reporting both failures, when this also fails.
	 */
	private boolean rebuildAtPreviousCost(CostEvent event, Trx transaction, Exception cause)
			throws SQLException {
		Savepoint savepoint = transaction.setSavepoint(null);
		// Starts as the first failure so a savepoint-release error carries it as suppressed.
		Exception eventFailure = cause;
		try {
			MTransaction movement = new MTransaction(getCtx(), event.transaction.transactionId,
					transaction.getTrxName());
			if (movement.get_ID() <= 0
					|| movement.getAD_Client_ID() != getAD_Client_ID()
					|| movement.getM_Product_ID() != event.transaction.productId
					|| movement.getM_Locator_ID() <= 0
					|| movement.getMovementQty() == null
					|| movement.getMovementQty().signum() == 0
					|| movement.getDocumentLine() == null)
				throw new AdempiereUserError(
						"El movimiento no tiene la estructura de stock necesaria para continuar al costo anterior.");
			rebuildCostEvent(event, transaction, true, userFailureDescription(cause));
			previousCostEvents++;
			addResultDetail(ResultSection.PENDING, eventDescription(event),
					"Se usó el costo anterior de forma provisional. " + userFailureDescription(cause)
							+ " Corrija la causa y recalcule este intervalo.");
			reportWarning("Pendiente de recalcular: " + eventDescription(event)
					+ ". Se guardó el movimiento usando el costo anterior como valor provisional. "
					+ userFailureDescription(cause)
					+ " Corrija la causa y vuelva a ejecutar este intervalo.", cause);
			return true;
		} catch (Exception fallbackFailure) {
			eventFailure = fallbackFailure;
			rollbackEvent(transaction, savepoint, fallbackFailure);
			rethrowInfrastructureFailure(fallbackFailure);
			reportProductFailure(event.transaction.productId, event, new AdempiereException(
					"Fallo original: " + failureDescription(cause)
							+ ". No fue posible continuar al costo anterior: "
							+ failureDescription(fallbackFailure), fallbackFailure));
			return false;
		} finally {
			releaseEventSavepoint(transaction, savepoint, eventFailure);
		}
	}

	/**
	 * An interrupt or cancellation becomes CancellationException. The cause chain is walked with a
	 * visited set against cycles, and an SQLException with no state or a state in class 08, 40,
	 * 53, 57 or 58 aborts the run; other states, such as 23 or 42883, are left to per-product
	 * handling.
	 */
	private void rethrowInfrastructureFailure(Exception failure) {
		if (failure instanceof CancellationException || Thread.currentThread().isInterrupted())
			throw new CancellationException("Ejecución cancelada por el usuario.");
		java.util.Set<Throwable> visited = new java.util.HashSet<>();
		for (Throwable cause = failure; cause != null && visited.add(cause); cause = cause.getCause()) {
			if (cause instanceof SQLException) {
				String state = ((SQLException) cause).getSQLState();
				if (state == null || state.startsWith("08") || state.startsWith("40")
						|| state.startsWith("53") || state.startsWith("57")
						|| state.startsWith("58"))
					throw new AdempiereException(
							"Fallo de infraestructura durante la reconstrucción de costos.", failure);
			}
		}
	}

	private String eventDescription(CostEvent event) {
		return "producto " + productDescription(event.transaction.productId)
				+ ", transacción " + event.transaction.transactionId
				+ ", fecha " + event.day.toLocalDateTime().toLocalDate();
	}

	/**
	 * Counts the warning and logs it; a stack trace goes to the server log only when a cause is
	 * given.
	 */
	private void reportWarning(String message, Exception cause) {
		warningCount++;
		addLog(message);
		if (cause != null)
			log.log(Level.WARNING, message, cause);
	}

	/**
	 * A failed rollback to the savepoint is rethrown as SQLException with the triggering failure
	 * suppressed, which aborts the whole run.
	 */
	private void rollbackEvent(Trx transaction, Savepoint savepoint, Exception cause)
			throws SQLException {
		try {
			if (!transaction.rollback(savepoint))
				throw new SQLException("No fue posible revertir el movimiento de costo.");
		} catch (SQLException rollbackFailure) {
			rollbackFailure.addSuppressed(cause);
			throw rollbackFailure;
		}
	}

	/**
	 * A failed release is rethrown with the event's failure, if any, suppressed; like a failed
	 * rollback it aborts the run.
	 */
	private void releaseEventSavepoint(Trx transaction, Savepoint savepoint, Exception cause)
			throws SQLException {
		try {
			transaction.releaseSavepoint(savepoint);
		} catch (SQLException releaseFailure) {
			if (cause != null)
				releaseFailure.addSuppressed(cause);
			throw releaseFailure;
		}
	}

	/**
	 * Checks interruption first so a failure caused by cancellation is not recorded as a product
	 * error. Adds an ERRORS row, a process log line and a server log entry with the stack trace,
	 * and counts a warning.
	 */
	private void reportProductFailure(int product, CostEvent event, Exception failure) {
		if (Thread.currentThread().isInterrupted())
			throw new CancellationException("Ejecución cancelada por el usuario.");
		String detail = "Producto " + productDescription(product)
				+ (event == null ? ", preparación" : ", transacción " + event.transaction.transactionId)
				+ ": " + userFailureDescription(failure);
		warningCount++;
		addResultDetail(ResultSection.ERRORS, "Producto " + productDescription(product),
				"El cálculo del producto quedó incompleto. " + detail);
		addLog("El recálculo de este producto quedó pendiente desde este punto por integridad. Los demás movimientos continúan en su orden original. " + detail);
		log.log(Level.WARNING, detail, failure);
	}

	/**
	 * Rolls back the whole open transaction; a failure to do so is raised with the summary reached
	 * so far.
	 */
	private void rollbackCostUnit(Trx transaction) {
		try {
			if (!transaction.rollback(true))
				throw new SQLException("La conexión no confirmó la reversión.");
		} catch (SQLException failure) {
			throw new AdempiereException(
					"No fue posible revertir la reconstrucción de costos. " + rebuildSummary(),
					failure);
		}
	}

	/**
	 * Falls back to the bare ID when the product belongs to another client, has no value or the
	 * lookup throws.
	 */
	private String productDescription(int productId) {
		try {
			MProduct product = MProduct.get(getCtx(), productId);
			if (product.getAD_Client_ID() == getAD_Client_ID() && product.getValue() != null) {
				return product.getValue()
						+ (product.getName() == null ? "" : " — " + product.getName())
						+ " (ID " + productId + ")";
			}
		} catch (RuntimeException ignored) {
		}
		return "ID " + productId;
	}

	/**
	 * Maps a failure to a user message. The first SQLException in the chain decides by its state;
	 * otherwise the deepest AdempiereUserError message is used if it is at most 500 characters and
	 * has no technical marker such as sql, select or java.; anything else gets a generic text. At
	 * most 16 causes are walked.
	 */
	private static String userFailureDescription(Throwable failure) {
		java.util.Set<Throwable> visited = new java.util.HashSet<>();
		String validation = null;
		for (Throwable cause = failure; cause != null && visited.size() < 16
				&& visited.add(cause); cause = cause.getCause()) {
			if (cause instanceof SQLException) {
				String state = ((SQLException) cause).getSQLState();
				if ("42883".equals(state) && cause.getMessage() != null
						&& cause.getMessage().contains("currencyrate_record"))
					return "No se pudo convertir el importe a la moneda de costos porque falta instalar una actualización de conversión de monedas. Solicite completar esa instalación antes de repetir el proceso.";
				if ("42883".equals(state))
					return "No se pudo calcular el importe porque falta una actualización de la base de datos o es incompatible con la versión del sistema. Solicite revisar la instalación antes de repetir el proceso.";
				if (state != null && state.startsWith("23"))
					return "No se pudo guardar el costo porque los datos no cumplen una validación de integridad. Solicite revisar este movimiento.";
				return "No se pudo consultar o guardar la información necesaria para calcular el costo. Solicite una revisión técnica de este movimiento.";
			}
			if (cause instanceof AdempiereUserError)
				validation = cause.getMessage();
		}
		String normalized = validation == null ? "" : validation.toLowerCase(
				java.util.Locale.ROOT);
		if (validation != null && validation.length() <= 500 && !normalized.contains("sql")
				&& !normalized.contains("org.") && !normalized.contains("exception")
				&& !normalized.contains("error:") && !normalized.contains("select ")
				&& !normalized.contains("function ") && !normalized.contains("java."))
			return validation;
		return "No se pudo calcular el costo de este movimiento. Solicite revisar su documento y la configuración de costos; el detalle técnico quedó en el registro del servidor.";
	}

	/**
	 * Formats with Chilean Spanish number conventions and as many decimals as the value needs
	 * after stripping zeros; 1200 strips to scale -2, clamped to 0 decimals, while 1234.50 keeps
	 * one decimal.
	 */
	private static String amountDescription(BigDecimal amount) {
		java.text.NumberFormat format = java.text.NumberFormat.getNumberInstance(
				new Locale("es", "CL"));
		format.setMaximumFractionDigits(Math.max(0, amount.stripTrailingZeros().scale()));
		return format.format(amount);
	}

	/**
	 * Joins up to 8 distinct cause messages with "; causa: ". An empty message becomes the class
	 * name plus the top stack frame, SQL states are appended, text already present is skipped, and
	 * results over 1800 characters are cut at 1750 with a pointer to the server log.
	 */
	private static String failureDescription(Throwable failure) {
		java.util.StringJoiner description = new java.util.StringJoiner("; causa: ");
		java.util.Set<Throwable> visited = new java.util.HashSet<>();
		for (Throwable cause = failure; cause != null && visited.size() < 8
				&& visited.add(cause); cause = cause.getCause()) {
			String message = cause.getMessage();
			String detail = message == null || message.trim().isEmpty()
					? cause.getClass().getSimpleName()
					: message;
			if ((message == null || message.trim().isEmpty()) && cause.getStackTrace().length > 0)
				detail += " en " + cause.getStackTrace()[0].toString();
			if (cause instanceof SQLException)
				detail += " [SQLState=" + ((SQLException) cause).getSQLState() + "]";
			if (!description.toString().contains(detail))
				description.add(detail);
		}
		String result = description.length() == 0 ? "Error sin información de causa"
				: description.toString();
		return result.length() <= 1800 ? result
				: result.substring(0, 1750) + "... Consulte la traza completa en el log del servidor.";
	}

	/**
	 * Explains the first difference between the two movement reads: an added ID, a changed key, a
	 * vanished ID, then the first position whose key differs; when none of these applies, only the
	 * number of repeated rows differs.
	 */
	private String sourceDifference(List<TransactionRef> expected, List<TransactionRef> current) {
		String prefix = "No se inició el recálculo porque las dos lecturas de movimientos no coinciden. Movimientos al preparar: "
				+ expected.size() + "; al verificar: " + current.size() + ". ";
		java.util.Map<Integer, TransactionRef> oldById = new java.util.HashMap<>();
		java.util.Map<Integer, TransactionRef> newById = new java.util.HashMap<>();
		for (TransactionRef ref : expected)
			oldById.put(ref.transactionId, ref);
		for (TransactionRef ref : current)
			newById.put(ref.transactionId, ref);
		for (TransactionRef ref : current) {
			TransactionRef previous = oldById.get(ref.transactionId);
			if (previous == null)
				return prefix + "Apareció " + movementDescription(ref) + ".";
			if (!previous.sourceKey().equals(ref.sourceKey()))
				return prefix + "Cambió la transacción " + ref.transactionId
						+ ". Antes: " + movementDescription(previous)
						+ ". Ahora: " + movementDescription(ref) + ".";
		}
		for (TransactionRef ref : expected) {
			if (!newById.containsKey(ref.transactionId))
				return prefix + "Ya no aparece " + movementDescription(ref) + ".";
		}
		for (int index = 0; index < Math.min(expected.size(), current.size()); index++) {
			if (!expected.get(index).sourceKey().equals(current.get(index).sourceKey()))
				return prefix + "Cambió el orden en la posición " + (index + 1)
						+ ": antes " + movementDescription(expected.get(index))
						+ "; ahora " + movementDescription(current.get(index)) + ".";
		}
		return prefix + "Cambió la cantidad de registros repetidos. Se conservaron los costos anteriores.";
	}

	/**
	 * The costing level is shown only when nonzero.
	 */
	private String movementDescription(TransactionRef ref) {
		StringBuilder description = new StringBuilder("transacción ")
				.append(ref.transactionId).append(", producto ")
				.append(productDescription(ref.productId)).append(", fecha ")
				.append(ref.dayMovement.toLocalDateTime().toLocalDate())
				.append(", estado ").append(ref.docStatus);
		if (ref.levelNo != 0)
			description.append(", nivel de costeo ").append(ref.levelNo);
		description.append(", orden documental ").append(ref.documentOrder)
				.append(", fase ").append(ref.sortPhase);
		return description.toString();
	}

	/**
	 * Reads the sources again after products are locked. Plain movements for the final product set
	 * must match the prepared list key by key and in order. Allocations are re-fingerprinted:
	 * pending ones must be unchanged, and the set now eligible for replay, by the same date rules
	 * as preparation, must equal the prepared set. Any difference aborts before deletion.
	 */
	private void verifyCostUnitSources(List<CostEvent> events, Set<Integer> products)
			throws AdempiereUserError {
		List<String> expected = new ArrayList<>();
		List<TransactionRef> expectedMovements = new ArrayList<>();
		java.util.Map<Integer, String> expectedAllocations = new java.util.HashMap<>();
		// Expected allocations come from the events and from rebuildAllocations, each with the
		// fingerprint stored during preparation.
		for (CostEvent event : events) {
			if (event.allocationId == 0) {
				expected.add(event.transaction.sourceKey());
				expectedMovements.add(event.transaction);
			} else {
				expectedAllocations.put(event.allocationId,
						allocationSources.get(event.allocationId));
			}
		}
		for (Integer allocation : rebuildAllocations)
			expectedAllocations.put(allocation, allocationSources.get(allocation));
		List<String> current = new ArrayList<>();
		List<TransactionRef> currentMovements = getTransactionRefsByDateAcct(products);
		for (TransactionRef ref : currentMovements)
			current.add(ref.sourceKey());
		if (!expected.equals(current))
			throw new AdempiereUserError(sourceDifference(expectedMovements, currentMovements));

		Set<Integer> elements = new HashSet<>();
		for (MCostElement element : costElements)
			elements.add(element.getM_CostElement_ID());
		String sql = "SELECT a.C_LandedCostAllocation_ID,i.DateAcct,io.MovementDate,io.DateAcct,"
				+ "a.M_Product_ID,a.M_InOutLine_ID,a.M_CostElement_ID,"
				+ "COALESCE(a.M_AttributeSetInstance_ID,0),t.M_Transaction_ID,t.MatchingCount FROM adempiere.C_LandedCostAllocation a"
				+ " JOIN adempiere.C_InvoiceLine il ON il.C_InvoiceLine_ID=a.C_InvoiceLine_ID"
				+ " AND il.AD_Client_ID=a.AD_Client_ID"
				+ " JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID"
				+ " AND i.AD_Client_ID=a.AD_Client_ID"
				+ " JOIN adempiere.M_InOutLine l ON l.M_InOutLine_ID=a.M_InOutLine_ID"
				+ " AND l.AD_Client_ID=a.AD_Client_ID"
				+ " JOIN adempiere.M_InOut io ON io.M_InOut_ID=l.M_InOut_ID"
				+ " AND io.AD_Client_ID=a.AD_Client_ID"
				+ " JOIN adempiere.M_Product p ON p.M_Product_ID=a.M_Product_ID"
				+ " AND p.AD_Client_ID=a.AD_Client_ID"
				+ " LEFT JOIN LATERAL (SELECT tx.M_Transaction_ID,COUNT(*) OVER() MatchingCount FROM adempiere.M_Transaction tx"
				+ " WHERE tx.AD_Client_ID=a.AD_Client_ID AND tx.M_Product_ID=a.M_Product_ID"
				+ " AND tx.M_InOutLine_ID=l.M_InOutLine_ID AND tx.MovementType='V+'"
				+ " AND (COALESCE(p.M_AttributeSet_ID,0)=0 OR tx.M_AttributeSetInstance_ID"
				+ "=COALESCE(a.M_AttributeSetInstance_ID,0))"
				+ " ORDER BY tx.M_Transaction_ID DESC LIMIT 1) t ON true"
				+ " WHERE a.AD_Client_ID=? AND a.M_Product_ID IN (" + idList(products) + ")"
				+ " AND a.M_CostElement_ID IN (" + idList(elements) + ")"
				+ " AND a.IsActive='Y' AND il.IsActive='Y' AND i.IsActive='Y'"
				+ " AND i.DocStatus IN ('CO','CL') AND l.IsActive='Y' AND io.IsActive='Y'"
				+ " AND io.DocStatus NOT IN ('VO','RE')";
		java.util.Map<Integer, String> currentAllocations = new java.util.HashMap<>();
		java.util.Map<Integer, String> currentOrigins = new java.util.HashMap<>();
		java.util.Map<Integer, String> currentReceipts = new java.util.HashMap<>();
		try (PreparedStatement statement = DB.prepareStatement(sql, get_TrxName())) {
			statement.setInt(1, getAD_Client_ID());
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					checkCancellation();
					// Origin and receipt parts use the same field order as in prepareCostEvents,
					// so the fingerprints are equal when nothing changed.
					currentOrigins.put(rs.getInt(1),
							rs.getInt(5) + ":" + rs.getInt(6) + ":" + rs.getInt(7) + ":"
									+ rs.getInt(8) + ":" + rs.getTimestamp(2) + ":"
									+ rs.getTimestamp(4));
					currentReceipts.put(rs.getInt(1), rs.getInt(9) + ":" + rs.getInt(10));
				}
			}
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible revalidar las distribuciones de costo.", failure);
		}
		java.util.Map<Integer, LandedCostDatePolicy.ResolvedDate> currentDates =
				LandedCostDatePolicy.resolveAll(currentOrigins.keySet(), get_TrxName());
		// Pending allocations of planned products must keep their fingerprint, otherwise the
		// preserved details would no longer match their source.
		for (java.util.Map.Entry<Integer, Integer> omitted : verifiedOmissions.entrySet()) {
			if (!products.contains(omitted.getValue()))
				continue;
			Integer id = omitted.getKey();
			LandedCostDatePolicy.ResolvedDate currentDate = currentDates.get(id);
			String fingerprint = allocationFingerprint(currentOrigins.get(id), currentDate,
					currentReceipts.get(id));
			if (!allocationSources.get(id).equals(fingerprint)) {
				throw new AdempiereUserError("Una distribución de costo pendiente cambió durante la preparación. Vuelva a ejecutar el proceso.");
			}
		}
		for (java.util.Map.Entry<Integer, LandedCostDatePolicy.ResolvedDate> entry
				: currentDates.entrySet()) {
			LandedCostDatePolicy.ResolvedDate date = entry.getValue();
			// An allocation is eligible when it has a date that is not ambiguous and not forced
			// before the receipt, carries no message unless it is before the receipt, falls in the
			// range and is not preserved.
			if (date.date != null && (date.message == null || date.beforeReceipt)
					&& (!date.beforeReceipt || !date.forced) && !date.ambiguous
					&& isInRange(date.date) && !preservedAllocations.contains(entry.getKey()))
				currentAllocations.put(entry.getKey(), allocationFingerprint(
						currentOrigins.get(entry.getKey()), date, currentReceipts.get(entry.getKey())));
		}
		if (!expectedAllocations.equals(currentAllocations)) {
			throw new AdempiereUserError("Las distribuciones de costo cambiaron durante la preparación. Vuelva a ejecutar el proceso.");
		}
	}

	/**
	 * Joins origin, resolved date fields and receipt movement with colons; a null resolution
	 * leaves the date part empty.
	 */
	private static String allocationFingerprint(String origin,
			LandedCostDatePolicy.ResolvedDate date, String movement) {
		return origin + ":"
				+ (date == null ? "" : date.date + ":" + date.landedCostId + ":"
						+ date.forced + ":" + date.ambiguous)
				+ ":" + movement;
	}

	/**
	 * Colon-joined key of product, receipt line, element, attribute instance and day.
	 */
	private static String allocationSourceKey(int product, int line, int element,
			int attributes, Timestamp day) {
		return product + ":" + line + ":" + element + ":" + attributes + ":" + day;
	}

	/**
	 * For each dimension deletes the product's details from the start; balances are reset and
	 * restored when something was deleted, for costing method "I", and in strict runs. Strict runs
	 * then delete the product's collector details and queue those collectors for replay.
	 */
	private void prepareProductCosts(int product, Trx transaction, List<MPPCostCollector> collectors)
			throws SQLException {
		for (MAcctSchema schema : acctSchemas) {
			for (MCostType type : costTypes) {
				for (MCostElement element : costElements) {
					checkCancellation();
					applyCriteria(schema.getC_AcctSchema_ID(), type.getM_CostType_ID(),
							element.getM_CostElement_ID(), product, getDateAcct(), getDateAcctTo());
					int removed = deleteCostDetail(transaction.getTrxName());
					if (externalTransaction || removed != 0
							|| "I".equals(type.getCostingMethod())) {
						resetCostDimension(type.getCostingMethod(), transaction.getTrxName());
						initializeCostPrefix(schema, type, element, product, transaction.getTrxName());
					}
				}
			}
		}
		if (externalTransaction)
			collectors.addAll(generateCostCollectorNotTransaction(product, transaction.getTrxName()));
	}

	/**
	 * Restores the prefix after the reset done by resetCostDimension, for every costing method.
	 * Only organizations that already have M_Cost rows for the
	 * dimension are restored.
	 */
	private void initializeCostPrefix(MAcctSchema schema, MCostType type, MCostElement element, int product, String trxName) throws SQLException
	{
			Set<Integer> organizations = new TreeSet<>();
			String sql = "SELECT DISTINCT AD_Org_ID FROM adempiere.M_Cost"
					+ " WHERE AD_Client_ID=? AND M_Product_ID=? AND C_AcctSchema_ID=?"
					+ " AND M_CostType_ID=? AND M_CostElement_ID=?";
			try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
				statement.setInt(1, getAD_Client_ID());
				statement.setInt(2, product);
				statement.setInt(3, schema.get_ID());
				statement.setInt(4, type.get_ID());
				statement.setInt(5, element.get_ID());
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next())
						organizations.add(rs.getInt(1));
				}
			}
			MProduct source = new MProduct(getCtx(), product, trxName);
			for (Integer organization : organizations) {
				// The costing level decides which stored details share a cost row in the restoring
				// query.
				String level = source.getCostingLevel(schema, organization);
				initializeCostPrefixForOrganization(schema, type, element, product, organization, level, trxName);
			}
	}

	/**
	 * For the M_Cost rows of one organization, finds the latest processed detail before the start
	 * that shares the row's dimension and rewrites the row from it; rows without an earlier detail
	 * produce no result and stay at zero.
	 */
	private void initializeCostPrefixForOrganization(MAcctSchema schema, MCostType type,
			MCostElement element, int product, int organization, String level, String trxName)
			throws SQLException {

			// Level "O" matches by organization, "B" by attribute instance and "W" by warehouse;
			// any other level matches across the whole product.
			String dimensionFilter = "O".equals(level)
					? " AND p.AD_Org_ID=c.AD_Org_ID "
					: "B".equals(level)
							? " AND p.M_AttributeSetInstance_ID=c.M_AttributeSetInstance_ID "
							: "W".equals(level)
									? " AND COALESCE(p.M_Warehouse_ID,0)=COALESCE(c.M_Warehouse_ID,0) "
									: "";
			// The lateral subquery takes the latest detail by SeqNo, then by detail ID, with
			// Processing 'N', giving the last state before the range.
			String sql = "SELECT c.AD_Org_ID AS DimensionOrg,c.M_AttributeSetInstance_ID AS DimensionASI,"
					+ "c.M_Warehouse_ID AS DimensionWarehouse,d.* FROM adempiere.M_Cost c"
					+ " JOIN LATERAL (SELECT p.* FROM adempiere.M_CostDetail p"
					+ " WHERE p.AD_Client_ID=c.AD_Client_ID AND p.M_Product_ID=c.M_Product_ID"
					+ " AND p.C_AcctSchema_ID=c.C_AcctSchema_ID AND p.M_CostType_ID=c.M_CostType_ID"
					+ " AND p.M_CostElement_ID=c.M_CostElement_ID "
					+ dimensionFilter
					+ " AND p.DateAcct<? AND p.Processing='N'"
					+ " ORDER BY p.SeqNo DESC,p.M_CostDetail_ID DESC LIMIT 1) d ON true"
					+ " WHERE c.AD_Client_ID=? AND c.M_Product_ID=? AND c.C_AcctSchema_ID=?"
					+ " AND c.M_CostType_ID=? AND c.M_CostElement_ID=? AND c.AD_Org_ID=?";
			try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
				// The start date binds first because it sits inside the lateral subquery.
				statement.setTimestamp(1, getDateAcct());
				statement.setInt(2, getAD_Client_ID());
				statement.setInt(3, product);
				statement.setInt(4, schema.get_ID());
				statement.setInt(5, type.get_ID());
				statement.setInt(6, element.get_ID());
				statement.setInt(7, organization);
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						MCostDetail last = new MCostDetail(getCtx(), rs, trxName);

						// Costing methods other than "I" derive quantity and amounts from the
						// costing method's own accumulation; exactly one M_Cost row must change.
						if (!"I".equals(type.getCostingMethod())) {
							if (CostingMethodFactory.get().getCostingMethod(type.getCostingMethod())
									instanceof AbstractCostingMethod method) {
								BigDecimal qty = method.getNewAccumulatedQuantity(last);
								int count = DB.executeUpdateEx("UPDATE adempiere.M_Cost SET CurrentQty=?,CumulatedQty=?,"
										+ "CumulatedAmt=?,CumulatedAmtLL=? WHERE AD_Client_ID=? AND"
										+ " M_Product_ID=? AND C_AcctSchema_ID=? AND M_CostType_ID=?"
										+ " AND M_CostElement_ID=? AND AD_Org_ID=?"
										+ " AND M_AttributeSetInstance_ID=? AND COALESCE(M_Warehouse_ID,0)=?",
										new Object[] { qty, qty, method.getNewAccumulatedAmount(last),
												method.getNewAccumulatedAmountLowerLevel(last),
												getAD_Client_ID(), product, schema.get_ID(), type.get_ID(),
												element.get_ID(), rs.getInt("DimensionOrg"),
												rs.getInt("DimensionASI"), rs.getInt("DimensionWarehouse") }, trxName);
								if (count != 1)
									throw new AdempiereException("No fue posible restaurar el saldo inicial del producto "
											+ product + ".");
							} else {
								throw new AdempiereException("El método de costo no permite reconstruir el saldo inicial.");
							}
							continue;
						}

						// For method "I" the balance after the last detail is computed here:
						// quantity is cumulated plus detail quantity, and the detail amount is
						// added or subtracted by the sign of its quantity, or of the total when
						// that is zero. Cumulated 10 units and 1000, last detail -2 units costing
						// 200, give 8 units, 800 and a price of 100.
						BigDecimal quantity = last.getCumulatedQty().add(last.getQty());
						int sign = last.getQty().signum() == 0 ? quantity.signum() : last.getQty().signum();
						BigDecimal amount = last.getCostAmt().add(last.getCostAdjustment());
						BigDecimal lower = last.getCostAmtLL().add(last.getCostAdjustmentLL());
						if (sign < 0) {
							amount = amount.negate();
							lower = lower.negate();
						}
						amount = last.getCumulatedAmt().add(amount);
						lower = last.getCumulatedAmtLL().add(lower);
						// A zero quantity with leftover value is reported as a historical-balance
						// notice and the restored row starts at zero value.
						if (quantity.signum() == 0 && (amount.signum() != 0 || lower.signum() != 0)) {
								I_C_Currency currency = schema.getC_Currency();
								String currencyCode = currency != null && currency.getISO_Code() != null
										? currency.getISO_Code() : "(moneda del esquema contable)";
								historicalBalanceNotices++;
								String document = "Producto " + productDescription(product);
								String message = "Antes del intervalo tenía stock cero y un saldo de "
										+ amountDescription(amount.add(lower)) + " " + currencyCode
										+ " (detalle " + last.get_ID() + "). Se conservó el saldo histórico y el recálculo partió con cero unidades y valor cero.";
								addResultDetail(ResultSection.HISTORY, document, message);
								reportWarning(document + ". " + message, null);
								amount = BigDecimal.ZERO;
								lower = BigDecimal.ZERO;
						}
						// Prices are rounded half-up to the schema's costing precision; a zero
						// quantity gives a zero price.
						BigDecimal price = quantity.signum() == 0 ? BigDecimal.ZERO
								: amount.divide(quantity, schema.getCostingPrecision(), RoundingMode.HALF_UP);
						BigDecimal priceLL = quantity.signum() == 0 ? BigDecimal.ZERO
								: lower.divide(quantity, schema.getCostingPrecision(), RoundingMode.HALF_UP);
						int updated = DB.executeUpdateEx("UPDATE adempiere.M_Cost SET CurrentQty=?,CumulatedQty=?,"
								+ "CumulatedAmt=?,CumulatedAmtLL=?,CurrentCostPrice=?,CurrentCostPriceLL=?"
								+ " WHERE AD_Client_ID=? AND M_Product_ID=? AND C_AcctSchema_ID=?"
								+ " AND M_CostType_ID=? AND M_CostElement_ID=? AND AD_Org_ID=?"
								+ " AND M_AttributeSetInstance_ID=? AND COALESCE(M_Warehouse_ID,0)=?",
								new Object[] { quantity, quantity, amount, lower, price, priceLL,
										getAD_Client_ID(), product, schema.get_ID(), type.get_ID(),
										element.get_ID(), rs.getInt("DimensionOrg"), rs.getInt("DimensionASI"),
										rs.getInt("DimensionWarehouse") }, trxName);
						if (updated != 1)
							throw new AdempiereException(
									"No fue posible restaurar la dimensión de costo inicial del producto "
											+ product + ".");
					}
				}
			}
	}

	/**
	 * Books one event in every dimension. Movements with status 'VO' or 'RE' are skipped. Plain
	 * movements go through the cost engine with their document line, allocations only in their own
	 * cost element, and fallback events through createCostDetailUsingPreviousCost. Failures are
	 * rewrapped naming product, transaction and allocation.
	 */
	private void rebuildCostEvent(CostEvent event, Trx transaction, boolean previousCost,
			String reason) {
		checkCancellation();
		TransactionRef ref = event.transaction;
		if ("VO".equals(ref.docStatus) || "RE".equals(ref.docStatus))
			return;
		MTransaction movement = new MTransaction(getCtx(), ref.transactionId, transaction.getTrxName());
		try {
			for (MAcctSchema schema : acctSchemas) {
				for (MCostType type : costTypes) {
					for (MCostElement element : costElements) {
						checkCancellation();
						if (previousCost)
							createCostDetailUsingPreviousCost(schema, type, element, movement, reason);
						else if (event.allocationId == 0)
							generateCostDetail(schema, type, element, movement);
						else {
							// Costed at the allocation's resolved date (LandedCostDatePolicy), which
							// the host would take from its invoice.
							MLandedCostAllocation allocation = new MLandedCostAllocation(getCtx(),
									event.allocationId, transaction.getTrxName()) {
								private static final long serialVersionUID = 1L;

								@Override
								public Timestamp getDateAcct() {
									return event.day;
								}
							};
							// An allocation belongs to one cost element, so the other element
							// iterations do nothing for it.
							if (allocation.getM_CostElement_ID() == element.getM_CostElement_ID())
								CostEngineFactory.getCostEngine(getAD_Client_ID())
										.createCostDetail(schema, type, element, movement, allocation, true);
						}
					}
				}
			}
		} catch (CancellationException cancellation) {
			throw cancellation;
		} catch (Exception failure) {
			throw new AdempiereException(
					"Producto " + productDescription(ref.productId)
							+ ", transacción " + ref.transactionId
							+ (event.allocationId == 0 ? ""
									: ", distribución " + event.allocationId)
							+ ": " + failureDescription(failure),
					failure);
		}
	}

	/**
	 * Builds the replay list: one event per movement plus events for allocations resolved into the
	 * range. Allocations that cannot be applied are counted, preserved and reported, possibly
	 * blocking their product, and their warnings are collapsed per landed cost. Returns the events
	 * sorted by day, order and allocation ID.
	 */
	private List<CostEvent> prepareCostEvents(List<TransactionRef> transactions) throws AdempiereUserError {
		// Allocation state from the previous run is cleared here rather than in rebuild.
		rebuildAllocations.clear();
		preservedAllocations.clear();
		allocationCleanupProducts.clear();
		allocationSources.clear();
		verifiedOmissions.clear();
		blockedProducts.clear();
		List<CostEvent> events = new ArrayList<>();
		java.util.Map<Integer, Integer> positions = new java.util.HashMap<>();
                Set<Integer> products = new java.util.HashSet<>();
		for (int index = 0; index < transactions.size(); index++) {
			TransactionRef ref = transactions.get(index);
			// Positions are 1-based so an order of 0 sorts before every movement of the day.
			positions.put(ref.transactionId, index + 1);
			products.add(ref.productId);
			events.add(new CostEvent(ref, ref.dayMovement, index + 1, null));
		}
		Set<Integer> schemaIds = new java.util.HashSet<>();
		Set<Integer> typeIds = new java.util.HashSet<>();
		Set<Integer> elementIds = new java.util.HashSet<>();
		for (MAcctSchema schema : acctSchemas)
			schemaIds.add(schema.getC_AcctSchema_ID());
		for (MCostType type : costTypes)
			typeIds.add(type.getM_CostType_ID());
		for (MCostElement element : costElements)
			elementIds.add(element.getM_CostElement_ID());
		if (schemaIds.isEmpty() || typeIds.isEmpty() || elementIds.isEmpty())
			throw new AdempiereUserError("No hay dimensiones de costo para reconstruir.");

		// External runs have no role, which hides allocation documents and leaves descriptions
		// null.
		MRole role = externalTransaction ? null
				: MRole.get(getCtx(), Env.getAD_Role_ID(getCtx()), Env.getAD_User_ID(getCtx()),
						false);
		boolean showDocuments = role != null
				&& role.isClientAccess(getAD_Client_ID(), false)
				&& canReadColumns(role, MInvoice.Table_ID, "C_Invoice",
						"DocumentNo", "DateAcct")
				&& canReadColumns(role, MInOut.Table_ID, "M_InOut",
						"DocumentNo", "DateAcct")
				&& canReadColumns(role, MProduct.Table_ID, "M_Product",
						"Value", "Name");
		// Visibility is computed per row in SQL with the role's access filters; without the column
		// rights the column is FALSE.
		String visibleDocuments = showDocuments
				? visibleRecord(role, "C_Invoice", "i") + " AND "
						+ visibleRecord(role, "M_InOut", "io") + " AND "
						+ visibleRecord(role, "M_Product", "p")
				: "FALSE";

		// Column 17 flags details before the start; columns 14 to 16 and 19 summarise the
		// allocation's stored details; column 18 counts the 'V+' movements matching the receipt
		// line and lot. The start date is the first bound parameter because the prefix subquery
		// uses it.
		String sql = "SELECT a.C_LandedCostAllocation_ID,a.M_Product_ID,p.Value,io.DocumentNo,io.MovementDate,io.DateAcct,"
				+ "i.DocumentNo,i.DateAcct,a.Amt,t.M_Transaction_ID,"
				+ "COALESCE(p.LevelNo,0),io.DocStatus,c.ISO_Code,"
				+ "cd.FirstDate,cd.LastDate,cd.DetailCount,"
				+ "EXISTS (SELECT 1 FROM adempiere.M_CostDetail prefix WHERE prefix.AD_Client_ID=a.AD_Client_ID"
				+ " AND prefix.M_Product_ID=a.M_Product_ID AND prefix.C_AcctSchema_ID IN ("
				+ idList(schemaIds) + ") AND prefix.M_CostType_ID IN (" + idList(typeIds)
				+ ") AND prefix.M_CostElement_ID IN (" + idList(elementIds)
				+ ") AND prefix.DateAcct < ?) AS HasPrefix,t.MatchingCount,"
				+ "cd.UniqueCount,a.M_InOutLine_ID,a.M_CostElement_ID,"
				+ "COALESCE(a.M_AttributeSetInstance_ID,0), i.IsSOTrx,io.IsSOTrx,p.Name,("
				+ visibleDocuments + ") FROM adempiere.C_LandedCostAllocation a"
				+ " JOIN adempiere.C_InvoiceLine il ON il.C_InvoiceLine_ID=a.C_InvoiceLine_ID AND il.AD_Client_ID=a.AD_Client_ID"
				+ " JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID AND i.AD_Client_ID=a.AD_Client_ID"
				+ " JOIN adempiere.C_Currency c ON c.C_Currency_ID=i.C_Currency_ID"
				+ " JOIN adempiere.M_InOutLine l ON l.M_InOutLine_ID=a.M_InOutLine_ID AND l.AD_Client_ID=a.AD_Client_ID"
				+ " JOIN adempiere.M_InOut io ON io.M_InOut_ID=l.M_InOut_ID AND io.AD_Client_ID=a.AD_Client_ID"
				+ " JOIN adempiere.M_Product p ON p.M_Product_ID=a.M_Product_ID AND p.AD_Client_ID=a.AD_Client_ID"
				+ " LEFT JOIN LATERAL (SELECT tx.M_Transaction_ID,COUNT(*) OVER() MatchingCount"
				+ " FROM adempiere.M_Transaction tx"
				+ " WHERE tx.AD_Client_ID=a.AD_Client_ID AND tx.M_Product_ID=a.M_Product_ID"
				+ " AND tx.M_InOutLine_ID=l.M_InOutLine_ID"
				+ " AND tx.MovementType='V+' AND (COALESCE(p.M_AttributeSet_ID,0)=0 OR tx.M_AttributeSetInstance_ID=COALESCE(a.M_AttributeSetInstance_ID,0))"
				+ " ORDER BY tx.M_Transaction_ID DESC LIMIT 1) t ON true"
				+ " LEFT JOIN LATERAL (SELECT MIN(d.DateAcct) FirstDate,MAX(d.DateAcct) LastDate,"
				+ "COUNT(*) DetailCount,"
				+ "COUNT(DISTINCT (d.C_AcctSchema_ID,d.M_CostType_ID,d.M_CostElement_ID,"
				+ "d.AD_Org_ID,d.M_AttributeSetInstance_ID,d.M_Warehouse_ID)) UniqueCount"
				+ " FROM adempiere.M_CostDetail d"
				+ " WHERE d.AD_Client_ID=a.AD_Client_ID AND d.M_Product_ID=a.M_Product_ID"
				+ " AND d.C_LandedCostAllocation_ID=a.C_LandedCostAllocation_ID"
				+ " AND d.C_AcctSchema_ID IN (" + idList(schemaIds) + ")"
				+ " AND d.M_CostType_ID IN (" + idList(typeIds) + ")"
				+ " AND d.M_CostElement_ID IN (" + idList(elementIds) + ")) cd ON true"
				+ " WHERE a.AD_Client_ID=? AND a.M_CostElement_ID IN (" + idList(elementIds) + ")"
				+ " " + (getProductId() > 0 ? "AND a.M_Product_ID=? "
						: externalProducts == null ? ""
								: "AND a.M_Product_ID IN (" + idList(externalProducts) + ") ")
				+ (getProductCategoryId() > 0 ? "AND p.M_Product_Category_ID=? " : "")
				+ "AND a.IsActive='Y' AND il.IsActive='Y' AND i.IsActive='Y' AND i.DocStatus IN ('CO','CL')"
				+ " AND io.IsActive='Y' AND l.IsActive='Y' AND io.DocStatus NOT IN ('VO','RE')"
				+ " ORDER BY a.M_Product_ID,a.C_LandedCostAllocation_ID";
                List<AllocationRef> allocations = new ArrayList<>();
			java.util.Map<Integer, String> origins = new java.util.HashMap<>();
			try (PreparedStatement statement = DB.prepareStatement(sql, get_TrxName())) {
				int parameter = 1;
				statement.setTimestamp(parameter++, getDateAcct());
				statement.setInt(parameter++, getAD_Client_ID());
				if (getProductId() > 0)
					statement.setInt(parameter++, getProductId());
				if (getProductCategoryId() > 0)
					statement.setInt(parameter++, getProductCategoryId());
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						checkCancellation();
						// Origin is product, receipt line, element, attribute instance, invoice
						// date and receipt date, later part of the fingerprint.
						origins.put(rs.getInt(1), rs.getInt(2) + ":"
								+ rs.getInt(20) + ":" + rs.getInt(21) + ":" + rs.getInt(22) + ":"
								+ rs.getTimestamp(8) + ":" + rs.getTimestamp(6));
						Timestamp receiptDate = rs.getTimestamp(6);
						// The receipt movement is the newest matching transaction, 0 when there is
						// none; its day is the receipt accounting date at midnight.
						TransactionRef receipt = new TransactionRef(rs.getInt(10), rs.getInt(2),
								receiptDate == null ? null : Timestamp.valueOf(receiptDate.toLocalDateTime().toLocalDate().atStartOfDay()),
										rs.getInt(11), rs.getString(12));
						// Cardinality is invalid unless there is one stored detail per schema and
						// type, each in a distinct dimension; with 2 schemas and 1 type, 3 details
						// or 2 details in the same dimension fail.
						allocations.add(new AllocationRef(rs.getInt(1), receipt,
								rs.getTimestamp(8), rs.getTimestamp(14), rs.getTimestamp(15),
								rs.getInt(16), rs.getBoolean(17), rs.getInt(18),
								rs.getInt(16) != schemaIds.size() * typeIds.size() || rs.getInt(19) != rs.getInt(16)
										, rs.getBoolean(26) ? allocationDescription(role, rs) : null));
					}
				}
			} catch (SQLException e) {
				throw new AdempiereException("No fue posible ordenar los costos adicionales.", e);
			}
			java.util.Map<Integer, LandedCostDatePolicy.ResolvedDate> dates =
					LandedCostDatePolicy.resolveAll(origins.keySet(), get_TrxName());
			// Keyed by landed cost, keeping insertion order, so one warning per source is reported
			// in the order allocations were seen.
			java.util.Map<Integer, String> allocationWarnings = new java.util.LinkedHashMap<>();
			java.util.Map<Integer, Timestamp> earliestRequired = new java.util.HashMap<>();
                        for (AllocationRef allocation : allocations) {
                                LandedCostDatePolicy.ResolvedDate resolved = dates.get(allocation.id);
				Timestamp receiptDate = allocation.receipt.dayMovement;
				boolean receiptInRange = isInRange(receiptDate);
				boolean invoiceInRange = isInRange(allocation.sourceDate);
				boolean effectiveInRange = resolved != null && isInRange(resolved.date);
				boolean detailInRange = isDetailInRange(allocation);
				// Interactive runs ignore allocations whose receipt, invoice, resolved date and
				// stored details all lie outside the range.
				if (!externalTransaction && !receiptInRange && !invoiceInRange
						&& !effectiveInRange && !detailInRange)
					continue;
				// Warnings are grouped by landed cost; without one, the negated allocation ID
				// keeps the key apart from positive landed-cost IDs.
				int source = resolved != null && resolved.landedCostId > 0
						? resolved.landedCostId : -allocation.id;
				if (source > 0 && allocation.description != null)
					allocation.description += " · Costo adicional " + source;
				// Compared by calendar day, so a same-day invoice is not earlier.
				boolean invoiceBeforeReceipt = receiptDate != null && allocation.sourceDate != null
						&& allocation.sourceDate.toLocalDateTime().toLocalDate()
								.isBefore(receiptDate.toLocalDateTime().toLocalDate());
                                // Every examined allocation gets a fingerprint, including those
                                // omitted later, for the verification step.
                                allocationSources.put(allocation.id, allocationFingerprint(
                                                origins.get(allocation.id), resolved,
						allocation.receipt.transactionId + ":" + allocation.matchingCount));
                                boolean invalidDate = receiptDate == null || resolved == null
                                                || resolved.date == null
                                                || (resolved.beforeReceipt && resolved.forced)
                                                || resolved.ambiguous;
				// An earlier invoice outside the range with the receipt inside cannot be placed,
				// unless its date is forced into the range and nothing is stored; the allocation
				// is kept. The suggested start is the earlier of its first stored detail and the
				// invoice date.
				if (!externalTransaction && !invalidDate && receiptInRange && invoiceBeforeReceipt
						&& !invoiceInRange
						&& (!resolved.forced || !effectiveInRange || allocation.detailCount != 0)) {
					omittedAllocations++;
					preservePendingAllocation(allocation, detailInRange);
							Timestamp required = allocation.firstDate != null
									&& allocation.firstDate.before(allocation.sourceDate)
									? allocation.firstDate : allocation.sourceDate;
					String message = "La factura es anterior a la recepción y queda fuera del rango."
							+ " Se conservó su fecha y el costo guardado."
							+ " Para incluir esta distribución, recalcule desde el "
							+ displayDate(required) + " hasta la fecha de la recepción o después.";
							allocationWarnings.putIfAbsent(source,
									addAllocationDetail(ResultSection.PENDING, allocation, message));
					continue;
				}
				if (invalidDate) {
					// Operator precedence makes this (interactive and receipt in range), or
					// product already in scope, or stored, effective or invoice dates in the
					// range.
					boolean affected = !externalTransaction && receiptInRange
							|| products.contains(allocation.receipt.productId)
							|| detailInRange || effectiveInRange || invoiceInRange;
					if (!affected)
						continue;
					// Interactive runs preserve the allocation; strict runs add the product to the
					// plan when details are stored in range, and the omission later fails the
					// strict run.
					if (!externalTransaction)
						preservePendingAllocation(allocation, detailInRange);
					else if (detailInRange)
						allocationCleanupProducts.add(allocation.receipt.productId);
					omittedAllocations++;
					failedAllocations++;
					String message = "Distribución pendiente. "
							+ (resolved == null || resolved.message == null
							? "No se pudo determinar la fecha de aplicación."
							: resolved.message)
							+ " Revise las fechas y vuelva a calcular el período afectado.";
							allocationWarnings.putIfAbsent(source,
									addAllocationDetail(ResultSection.ERRORS, allocation, message));
					continue;
				}
				// Interactive runs refuse a resolved date before the receipt; strict runs apply it
				// and add a HISTORY note when it was not forced.
				if (!externalTransaction && resolved.beforeReceipt) {
					omittedAllocations++;
					failedAllocations++;
					preservePendingAllocation(allocation, detailInRange);
					String message = receiptInRange
							? "El costo quedaría antes de la recepción y no se pudo asignar automáticamente su fecha. Revise la regla de costo adicional."
							: "El costo quedaría antes de una recepción fuera del rango. Incluya la fecha de la recepción para poder aplicarlo.";
							allocationWarnings.putIfAbsent(source,
									addAllocationDetail(ResultSection.ERRORS, allocation, message));
					continue;
				}
                                allocation.day = resolved.date;
				if (externalTransaction && resolved.beforeReceipt && !resolved.forced
						&& (products.contains(allocation.receipt.productId)
								|| isInRange(allocation.day) || isDetailInRange(allocation))) {
					String message = "La factura es anterior a la recepción. Como no hay fecha de aplicación guardada, se tomó el "
							+ displayDate(allocation.day) + " de la factura para ordenar el costeo.";
					allocationWarnings.putIfAbsent(source,
							addAllocationDetail(ResultSection.HISTORY, allocation, message));
				}
				if (!externalTransaction && (receiptInRange || invoiceInRange)
						&& allocation.sourceDate != null && !invoiceBeforeReceipt
						&& !sameDay(allocation.sourceDate, receiptDate)) {
					String message = "La factura es posterior a la recepción. Se mantuvo la fecha de costeo del "
							+ displayDate(allocation.day)
							+ (effectiveInRange ? "." : ", fuera del rango seleccionado.");
					addLog(addAllocationDetail(ResultSection.LATER_COSTS, allocation, message));
				}
				// In range it becomes an event. On the receipt's day it takes the receipt's
				// position and sorts right after it by allocation ID; on another day order 0 puts
				// it before that day's movements.
				if (isInRange(allocation.day)) {
					products.add(allocation.receipt.productId);
					rebuildAllocations.add(allocation.id);
					int order = allocation.day.equals(allocation.receipt.dayMovement)
							? positions.getOrDefault(allocation.receipt.transactionId, 0) : 0;
					events.add(new CostEvent(allocation.receipt, allocation.day, order, allocation));
					continue;
				}
				// Interactive runs leave allocations dated after the range alone.
				if (!externalTransaction && isAfterRange(allocation.day))
					continue;
				// Dated outside the range but with stored details inside it: strict runs preserve
				// those details, interactive runs omit the allocation and block its product.
				if (allocation.detailCount > 0 && isDetailInRange(allocation)) {
					if (externalTransaction)
						preservedAllocations.add(allocation.id);
					else {
						omittedAllocations++;
						preservePendingAllocation(allocation, true);
					}
					String message = "Se conservó el cálculo guardado desde el "
							+ displayDate(allocation.firstDate) + " hasta el "
							+ displayDate(allocation.lastDate) + ". La fecha de aplicación "
							+ displayDate(allocation.day)
							+ " queda fuera del intervalo. Para actualizarlo, incluya todas esas fechas.";
					reportWarning(addAllocationDetail(
							externalTransaction ? ResultSection.HISTORY : ResultSection.PENDING,
							allocation, message), null);
				}
			}
                        java.util.Set<Integer> emptyPrefixes = new java.util.HashSet<>();
                        // Second pass over allocations of products in scope, once the product set
                        // is final.
                        for (AllocationRef allocation : allocations) {
                                if (allocation.day == null
                                                || !products.contains(allocation.receipt.productId))
                                        continue;
                                // An in-range allocation must match exactly one 'V+' movement;
                                // none or several remove its event and mark it failed. put
                                // replaces an earlier warning for the same landed cost.
                                if (isInRange(allocation.day) && allocation.matchingCount != 1) {
                                        omittedAllocations++;
                                        failedAllocations++;
                                        events.removeIf(event -> event.allocationId == allocation.id);
                                        rebuildAllocations.remove(allocation.id);
					if (externalTransaction)
						preservedAllocations.add(allocation.id);
					else
						preservePendingAllocation(allocation, isDetailInRange(allocation));
					LandedCostDatePolicy.ResolvedDate resolved = dates.get(allocation.id);
					int source = resolved != null && resolved.landedCostId > 0
							? resolved.landedCostId : -allocation.id;
                                String message = "Distribución pendiente. No se encontró un único movimiento de stock aplicable. Revise el lote de la recepción.";
					allocationWarnings.put(source,
							addAllocationDetail(ResultSection.ERRORS, allocation, message));
					continue;
				}
				if (preservedAllocations.contains(allocation.id))
					continue;
                                // wrongDate: stored details exist but do not both start and end on
                                // the resolved day.
                                boolean wrongDate = allocation.detailCount > 0
                                                && (!sameDay(allocation.firstDate, allocation.day)
								|| !sameDay(allocation.lastDate, allocation.day));
				// inherited: dated before the start with prior product history; stalePrefix:
				// stored details start before the start on a wrong day.
				boolean inherited = allocation.day.before(getDateAcct()) && allocation.hasPrefix;
				boolean stalePrefix = allocation.firstDate != null
						&& allocation.firstDate.before(getDateAcct()) && wrongDate;
				// Kept unless stale, or inherited with a wrong date or invalid cardinality; a kept
				// allocation dated before the start without prior history adds a zero-start notice
				// for its product.
				if (!stalePrefix && (!inherited || (!wrongDate && !allocation.invalidCardinality))) {
					if (!allocation.hasPrefix && allocation.day.before(getDateAcct()))
						emptyPrefixes.add(allocation.receipt.productId);
					continue;
				}
				// Otherwise the allocation is omitted, with the suggested start being its first
				// stored detail or its day, whichever is earlier; per landed cost the message with
				// the earliest required date wins.
				Timestamp required = allocation.firstDate != null
						&& allocation.firstDate.before(allocation.day) ? allocation.firstDate : allocation.day;
						omittedAllocations++;
						events.removeIf(event -> event.allocationId == allocation.id);
						rebuildAllocations.remove(allocation.id);
						if (externalTransaction)
							preservedAllocations.add(allocation.id);
						else
							preservePendingAllocation(allocation, isDetailInRange(allocation));
						LandedCostDatePolicy.ResolvedDate resolved = dates.get(allocation.id);
						int source = resolved != null && resolved.landedCostId > 0
								? resolved.landedCostId : -allocation.id;
						Timestamp previous = earliestRequired.get(source);
				String message = "Se conservó el cálculo anterior"
						+ (allocation.firstDate == null ? ""
						: " del " + displayDate(allocation.firstDate))
						+ ". La fecha de aplicación es " + displayDate(allocation.day) + ".";
				String action = " Para actualizar esta distribución, recalcule desde el "
						+ displayDate(required) + " o antes.";
						String detail = addAllocationDetail(ResultSection.PENDING, allocation,
								message + action);
						if (previous == null || required.before(previous)) {
							earliestRequired.put(source, required);
							allocationWarnings.put(source, detail);
						}
                        }
			// Warnings are emitted once per landed cost, after both passes.
			for (String message : allocationWarnings.values())
				reportWarning(message, null);
			for (Integer product : emptyPrefixes) {
				String document = "Producto " + productDescription(product);
				String message = "Sin historial de costos anterior al intervalo. Se inició con saldo cero. Para verificar la valorización completa, recalcule desde el inicio del historial.";
				addResultDetail(ResultSection.HISTORY, document, message);
				reportWarning(document + ". " + message, null);
			}
			// On one day, an allocation with order 0, movement 5 and an allocation with order 5
			// sort as allocation, movement, allocation.
			events.sort(Comparator.comparing((CostEvent event) -> event.day)
					.thenComparingInt(event -> event.order)
					.thenComparingInt(event -> event.allocationId));
                return events;
        }

	/**
	 * Marks the allocation preserved and tracked for verification; with stored details in range it
	 * also blocks the product, adding the explanation only the first time that product is blocked.
	 */
	private void preservePendingAllocation(AllocationRef allocation, boolean storedInRange) {
		preservedAllocations.add(allocation.id);
		verifiedOmissions.put(allocation.id, allocation.receipt.productId);
		if (storedInRange && blockedProducts.add(allocation.receipt.productId)) {
			String document = allocation.description == null ? ""
					: "Producto " + productDescription(allocation.receipt.productId);
			String message = "Costeo pendiente. Se conservó el saldo porque hay una distribución guardada dentro del rango que debe resolverse antes de recalcular los movimientos del producto.";
			addResultDetail(ResultSection.PENDING, document, message);
			addLog(document.isBlank() ? message : document + ". " + message);
		}
	}

	/**
	 * Requires table access and access to each named column; a column that cannot be found denies
	 * access.
	 */
	private static boolean canReadColumns(MRole role, int tableId, String table, String... columns) {
		if (!role.isTableAccess(tableId, true))
			return false;
		for (String column : columns) {
			int id = org.compiere.model.MColumn.getColumn_ID(table, column);
			if (id <= 0 || !role.isColumnAccess(tableId, id, true))
				return false;
		}
		return true;
	}

	/**
	 * Builds a correlated count over the table filtered by the role's access SQL, true when the
	 * joined row is visible.
	 */
	private static String visibleRecord(MRole role, String table, String outerAlias) {
		String key = table + "_ID";
		String sql = "SELECT COUNT(*) FROM " + table + " WHERE "
				+ table + "." + key + "=" + outerAlias + "." + key;
		return "(" + role.addAccessSQL(sql, table, true, false) + ")>0";
	}

	/**
	 * Picks the sales or purchase window of the table; no window, or no role access to it, means
	 * not readable.
	 */
	private boolean canReadWindow(MRole role, int tableId, boolean sales) {
		MTable table = MTable.get(getCtx(), tableId);
		int window = sales ? table.getAD_Window_ID() : table.getPO_Window_ID();
		return window > 0 && role.getWindowAccess(window) != null;
	}

	/**
	 * Columns 23 and 24 are the invoice and receipt sales flags that choose which window must be
	 * readable; the text names invoice, receipt, product and allocation.
	 */
	private String allocationDescription(MRole role, java.sql.ResultSet row) throws SQLException {
		if (!canReadWindow(role, MInvoice.Table_ID, "Y".equals(row.getString(23)))
				|| !canReadWindow(role, MInOut.Table_ID, "Y".equals(row.getString(24)))
				|| !canReadWindow(role, MProduct.Table_ID, true))
			return null;
		return "Factura " + row.getString(7) + " (" + displayDate(row.getTimestamp(8))
				+ ") · Recepción " + row.getString(4) + " ("
				+ displayDate(row.getTimestamp(6)) + ") · Producto " + row.getString(3)
				+ " " + row.getString(25) + " · Distribución de costo "
				+ row.getInt(1);
	}

	/**
	 * Stored details overlap the range when the last is on or after the start and, with an end
	 * date, the first is on or before the end day.
	 */
	private boolean isDetailInRange(AllocationRef allocation) {
		return allocation.lastDate != null && !allocation.lastDate.before(getDateAcct())
				&& (getDateAcctTo() == null
						|| allocation.firstDate.toLocalDateTime().toLocalDate()
								.compareTo(getDateAcctTo().toLocalDateTime().toLocalDate()) <= 0);
	}

	/**
	 * Compares calendar days; null counts as out of range.
	 */
	private boolean isInRange(Timestamp day) {
		return day != null && !day.toLocalDateTime().toLocalDate()
				.isBefore(getDateAcct().toLocalDateTime().toLocalDate()) && !isAfterRange(day);
	}

	/**
	 * Nothing is after an open-ended range.
	 */
	private boolean isAfterRange(Timestamp day) {
		return day != null && getDateAcctTo() != null && day.toLocalDateTime().toLocalDate()
				.isAfter(getDateAcctTo().toLocalDateTime().toLocalDate());
	}

	private static boolean sameDay(Timestamp first, Timestamp second) {
		return first != null && second != null && first.toLocalDateTime().toLocalDate()
				.equals(second.toLocalDateTime().toLocalDate());
	}

	/**
	 * One replay step: a movement, or an allocation applied to its receipt movement on day.
	 */
	private static final class CostEvent {
		final GenerateCostDetail.TransactionRef transaction;
		final Timestamp day;
		/**
		 * The movement's 1-based position, or 0 for an allocation on a day other than its
		 * receipt's.
		 */
		final int order;
		/**
		 * 0 for plain movements, which rebuildCostEvent and the counters use to tell the two kinds
		 * apart.
		 */
		final int allocationId;
		final AllocationRef allocation;

		CostEvent(GenerateCostDetail.TransactionRef transaction, Timestamp day, int order, AllocationRef allocation) {
			this.transaction = transaction;
			this.day = day;
			this.order = order;
			this.allocation = allocation;
			allocationId = allocation == null ? 0 : allocation.id;
		}
	}

	/**
	 * Allocation data read in prepareCostEvents.
	 */
	private static final class AllocationRef {
		final int id;
		final TransactionRef receipt;
		/**
		 * Set to the resolved date once the allocation passes the date checks.
		 */
		Timestamp day;
		final Timestamp sourceDate;
		final Timestamp firstDate;
		final Timestamp lastDate;
		final int detailCount;
		final int matchingCount;
		/**
		 * True when the product has stored details before the start in the selected dimensions.
		 */
		final boolean hasPrefix;
		final boolean invalidCardinality;
		/**
		 * Null when the role may not see the documents; otherwise extended with the landed-cost
		 * ID.
		 */
		String description;

		AllocationRef(int id, TransactionRef receipt, Timestamp sourceDate,
				Timestamp firstDate, Timestamp lastDate, int detailCount, boolean hasPrefix,
				int matchingCount, boolean invalidCardinality, String description) {
			this.id = id;
			this.receipt = receipt;
			this.sourceDate = sourceDate;
			this.firstDate = firstDate;
			this.lastDate = lastDate;
			this.detailCount = detailCount;
			this.hasPrefix = hasPrefix;
			this.description = description;
			this.invalidCardinality = invalidCardinality;
			this.matchingCount = matchingCount;
		}
	}

	/**
	 * Comma-joins IDs in set iteration order for inlined IN lists; callers pass Integer sets, so
	 * only numbers reach the SQL.
	 */
	private static String idList(Set<Integer> ids) {
		java.util.StringJoiner result = new java.util.StringJoiner(",");
		for (Integer id : ids)
			result.add(Integer.toString(id));
		return result.toString();
	}

	/**
	 * Costs the movement at the current price of its cost dimension, as it stood before the movement,
	 * and moves the dimension's quantity by it; the reason goes into the detail's description.
	 */
	private void createCostDetailUsingPreviousCost(MAcctSchema as, MCostType ct, MCostElement element,
			MTransaction t, String reason) {
		MProduct product = MProduct.get(getCtx(), t.getM_Product_ID());
		String level = product.getCostingLevel(as, t.getAD_Org_ID());
		// Levels "C" and "B" use organization 0, "W" adds the warehouse and "B" the attribute
		// instance, selecting the cost row the fallback reads and updates.
		MCost cost = MCost.validateCostForCostType(as, ct, element, t.getM_Product_ID(),
				"C".equals(level) || "B".equals(level) ? 0 : t.getAD_Org_ID(),
				"W".equals(level) ? t.getM_Warehouse_ID() : 0,
				"B".equals(level) ? t.getM_AttributeSetInstance_ID() : 0, t.get_TrxName());
		// A price of 12.5 and a movement of -4 give -50, which is also added to the cumulated
		// amount.
		BigDecimal amount = cost.getCurrentCostPrice().multiply(t.getMovementQty());
		BigDecimal amountLL = cost.getCurrentCostPriceLL().multiply(t.getMovementQty());
		MCostDetail detail = new MCostDetail(t, as.getC_AcctSchema_ID(), ct.getM_CostType_ID(),
				element.getM_CostElement_ID(), amount, amountLL, t.getMovementQty(), t.get_TrxName());
		detail.setDateAcct(t.getDateAcct());
		detail.setCostAmt(amount);
		detail.setCostAmtLL(amountLL);
		detail.setCurrentCostPrice(cost.getCurrentCostPrice());
		detail.setCurrentCostPriceLL(cost.getCurrentCostPriceLL());
		// The detail stores the row's values from before this movement; the row is updated only
		// after the detail is saved.
		detail.setCumulatedQty(cost.getCumulatedQty());
		detail.setCumulatedAmt(cost.getCumulatedAmt());
		detail.setCurrentQty(cost.getCurrentQty());
		detail.setDescription("Costo anterior provisional: " + reason);
		detail.setProcessed(true);
		detail.saveEx();
		cost.setCurrentQty(cost.getCurrentQty().add(t.getMovementQty()));
		cost.setCumulatedQty(cost.getCumulatedQty().add(t.getMovementQty()));
		cost.setCumulatedAmt(cost.getCumulatedAmt().add(amount));
		cost.saveEx();
	}

	/**
	 * Books a movement in one dimension through the client's cost engine with its document line,
	 * checking cancellation first.
	 */
	public void generateCostDetail(MAcctSchema as, MCostType ct, MCostElement element, MTransaction t) {
		checkCancellation();
		CostEngine costEngine = CostEngineFactory.getCostEngine(as.getAD_Client_ID());
		costEngine.createCostDetail(as, ct, element, t, t.getDocumentLine(), true);
	}

	/**
	 * External runs only. Deletes the existing details of the product's collectors of type "120"
	 * (usage variances) and "160" (activity control) in each dimension, and returns the collectors in
	 * DateAcct order, for the replay to rebuild each in its day.
	 */
	private List<MPPCostCollector> generateCostCollectorNotTransaction(int productId, String trxName) throws SQLException {
		// Only active, processed collectors with status 'CO' or 'CL' in the range; the end date
		// uses the same day-inclusive interval as elsewhere.
		String whereClause = "AD_Client_ID=? AND M_Product_ID=? AND DateAcct>=?"
				+ " AND CostCollectorType IN (?,?) AND IsActive='Y' AND Processed='Y'"
				+ " AND DocStatus IN ('CO','CL')";
		List<Object> parameters = new ArrayList<>(Arrays.asList(getAD_Client_ID(),
				productId, getDateAcct(), "120", "160"));
		if (getDateAcctTo() != null) {
			whereClause += " AND DateAcct < ?::timestamp + interval '1 day'";
			parameters.add(getDateAcctTo());
		}

		List<MPPCostCollector> costCollectors = new Query(getCtx(), "PP_Cost_Collector", whereClause, trxName)
				.setParameters(parameters)
				.setOrderBy("DateAcct,PP_Cost_Collector_ID")
				.list();

		for (MPPCostCollector costCollector : costCollectors) {
			checkCancellation();
			final boolean variance = "120".equals(costCollector.getCostCollectorType());
			final boolean activity = "160".equals(costCollector.getCostCollectorType());
			// The type is checked again per collector before its details are deleted.
			if (!variance && !activity) {
				continue;
			}
			for (MAcctSchema as : acctSchemas) {
				for (MCostType ct : costTypes) {
					for (MCostElement element : costElements) {
						checkCancellation();
						for (MCostDetail costDetail : ScopedCostCollector.getByCollectorCost(costCollector, as, ct, element))
							costDetail.deleteEx(true);
					}
				}
			}
		}
		// The returned collectors are those whose details were just deleted; replayDays rebuilds
		// each on its day.
		return costCollectors;
	}

	/**
	 *	RV_Transaction for calculate Levels
	 */
	private List<TransactionRef> getTransactionRefsByDateAcct() {
		return getTransactionRefsByDateAcct(null);
	}

	/**
	 * Reads stock movements from RV_Transaction within the range and filters; products overrides
	 * externalProducts for the verification read, and null falls back to externalProducts.
	 */
	private List<TransactionRef> getTransactionRefsByDateAcct(Set<Integer> products) {
		List<TransactionRef> transactions = new ArrayList<>();
		final StringBuilder sql = new StringBuilder();
		final List<Object> parameters = new ArrayList<>();
		StringBuilder whereClause = new StringBuilder("WHERE r.");
		whereClause.append("AD_Client_ID").append("=? AND ");
		parameters.add(getAD_Client_ID());

		if (getProductId() > 0) {
			whereClause.append("r.").append("M_Product_ID").append("=? AND ");
			parameters.add(getProductId());
		}
		if (getProductCategoryId() > 0) {
			whereClause.append("r.M_Product_Category_ID=? AND ");
			parameters.add(getProductCategoryId());
		}
		whereClause.append("r.").append("DateAcct").append(" >=? ");
		parameters.add(getDateAcct());
		if (getDateAcctTo() != null) {
			whereClause.append(" AND r.").append("DateAcct")
					.append(" < ?::timestamp + interval '1 day'");
			parameters.add(getDateAcctTo());
		}
		whereClause.append(" AND r.IsActive='Y' ");
		final Set<Integer> selectedProducts = products != null ? products : externalProducts;
		if (selectedProducts != null) {
			whereClause.append(" AND r.M_Product_ID IN (")
					.append(idList(selectedProducts)).append(") ");
		}

		//Create Select
		sql.append("SELECT ");
		sql.append("r.M_Transaction_ID, ");
		sql.append("r.M_Product_ID, ");
		sql.append("DATE_TRUNC('day', r.DateAcct) AS DayMovement, ");
		sql.append("COALESCE(r.levelno, 0) AS LevelNo, ");
		sql.append("r.DocStatus, r.DocumentOrder, r.SortPhase ");

		sql.append("FROM adempiere.RV_Transaction r ");
		sql.append(whereClause);
		// Order is day, document order, higher level first, sort phase, transaction ID; this order
		// becomes the event positions and is compared in verification.
		sql.append(" ORDER BY ");
		sql.append("DATE_TRUNC('day', r.DateAcct), ");
		sql.append("r.DocumentOrder, ");
		sql.append("r.levelno DESC, ");
		sql.append("r.SortPhase, ");
		sql.append("r.M_Transaction_ID ");
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = DB.prepareStatement(sql.toString(), get_TrxName());
			for (int i = 0; i < parameters.size(); i++)
				pstmt.setObject(i + 1, parameters.get(i));
			rs = pstmt.executeQuery();
			while (rs.next()) {
				checkCancellation();
				transactions.add(new TransactionRef(rs.getInt("M_Transaction_ID"),
						rs.getInt("M_Product_ID"), rs.getTimestamp("DayMovement"),
						rs.getInt("LevelNo"), rs.getString("DocStatus"),
						rs.getBigDecimal("DocumentOrder"), rs.getInt("SortPhase")));
			}
		} catch (CancellationException cancellation) {
			throw cancellation;
		} catch (Exception e) {
			// Non-cancellation failures are wrapped unchecked; DB.close in finally releases the
			// statement either way.
			throw new AdempiereException(e);
		} finally {
			DB.close(rs, pstmt);
			rs = null;
			pstmt = null;
		}
		return transactions;
	}

	/**
	 * Movement key data; documentOrder and sortPhase are zero for allocation receipts built with
	 * the shorter constructor.
	 */
	private static final class TransactionRef {
		final int transactionId;
		final int productId;
		final Timestamp dayMovement;
		final int levelNo;
		final String docStatus;
		final java.math.BigDecimal documentOrder;
		final int sortPhase;

		TransactionRef(int transactionId, int productId, Timestamp dayMovement, int levelNo, String docStatus) {
			this(transactionId, productId, dayMovement, levelNo, docStatus,
					java.math.BigDecimal.ZERO, 0);
		}

		TransactionRef(int transactionId, int productId, Timestamp dayMovement, int levelNo,
				String docStatus, java.math.BigDecimal documentOrder, int sortPhase) {
			this.transactionId = transactionId;
			this.productId = productId;
			this.dayMovement = dayMovement;
			this.levelNo = levelNo;
			this.docStatus = docStatus;
			this.documentOrder = documentOrder;
			this.sortPhase = sortPhase;
		}

		/**
		 * Every field joins the key, so a change in status, level or ordering counts as a source
		 * change.
		 */
		String sourceKey() {
			return transactionId + ":" + productId + ":" + dayMovement + ":" + levelNo
					+ ":" + docStatus + ":" + documentOrder + ":" + sortPhase;
		}
	}

	/**
	 * Throws CancellationException on interrupt or a requested cancel, then lets the execution
	 * resources run their check; an SQLException from that check is a cancellation when one was
	 * requested and an AdempiereException otherwise.
	 */
	private void checkCancellation() {
		ExecutionResources resources = ExecutionResources.current();
		if (Thread.currentThread().isInterrupted() || (resources != null
				&& resources.isCancellationRequested()))
			throw new CancellationException("Ejecución cancelada por el usuario.");
		if (resources != null) {
			try {
				resources.check();
			} catch (SQLException failure) {
				if (resources.isCancellationRequested()) {
					CancellationException cancellation = new CancellationException(
							"Ejecución cancelada por el usuario.");
					cancellation.initCause(failure);
					throw cancellation;
				}
				throw new AdempiereException(
						"No fue posible verificar la ejecución del proceso.", failure);
			}
		}
	}

}
