/*
 * Imports Shopify orders into iDempiere sales orders, one transaction per order, reading the
 * Shopify GraphQL Admin API in pages of 50. The process runs in one of two modes. In standalone
 * mode, prepare reads credentials from an AD_Ref_List entry, and this class fetches a
 * client_credentials token and sends its own HTTP requests. In hub mode (hubConnectionId greater
 * than zero), settings come from a HubShopify profile, reads go through HubShopify.readOrders, and
 * AssistantSecurity checks access at each step. If the profile selects current sales,
 * importCurrentSale reconciles existing drafts, using a watermark and a fingerprint kept in the
 * order Description, instead of skipping duplicates. The framework calls prepare before doIt;
 * callers read the counters, report rows and progress fields through the public getters during or
 * after doIt.
 */
package org.telnolia.process.commercial;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import org.adempiere.exceptions.AdempiereException;
import org.adempiere.exceptions.ProductNotOnPriceListException;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.integration.hub.HubPolicy;
import org.telnolia.integration.hub.HubSalesDocuments;
import org.telnolia.integration.hub.HubShopify;
import org.telnolia.integration.hub.HubTypes;
import org.telnolia.integration.hub.ShopifyFlappRouting;
import org.telnolia.integration.hub.ShopifyImportErrors;
import org.telnolia.integration.hub.ShopifyOrderNumber;
import org.telnolia.integration.hub.ShopifyOrderSnapshot;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProductPrice;
import org.compiere.model.MSysConfig;
import org.compiere.model.MUser;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Msg;
import org.compiere.util.Trx;
import org.compiere.util.Util;
import org.json.JSONObject;

/**
 * Holds the state of one run: per-order flags are reset at the start of each order, while counters
 * and report lists accumulate over the whole run so that the hub getters can read them afterwards.
 */
public class NewImportShopifyOrdersPOS extends SvrProcess
{
    /**
     * Both range ends come from the single "Date" range parameter; prepare rejects the run if
     * either end is missing, and doIt turns them into created_at search bounds.
     */
    private Timestamp p_DateFrom;
    private Timestamp p_DateTo;
    private int p_C_DocTypeTarget_ID;
    private int p_M_PriceList_ID;
    private int p_M_Warehouse_ID;
    private int p_SalesRep_ID;
    private int p_DefaultCountry_ID;
    private int p_DefaultRegion_ID;
    private int p_DefaultCity_ID;
    /**
     * When true, ensureProductInPriceList creates a missing M_ProductPrice from the Shopify price
     * instead of failing the order.
     */
    private boolean p_AutoAddToPL = false;
    /**
     * Completion also needs a paid financial status and no inactive products; otherwise
     * completeIfRequested leaves the order as a draft.
     */
    private boolean p_AutoComplete = false;

    private int p_C_BP_Segment_ID = 0;
    private int p_C_BP_SalesGroup_ID = 0;
    private int p_BP_SalesRep_ID = 0;
    private String p_ShopifyConfig;
	/**
	 * Any value greater than zero switches hub mode on throughout the class: profile settings,
	 * access checks, delegated HTTP, capped report lists and opaque error messages.
	 */
	private int hubConnectionId;
	/**
	 * Hub mode only: the DocumentNo comes from the Shopify order name, and the description is
	 * marked through ShopifyOrderNumber.
	 */
	private boolean useShopifyOrderNumber;
	/**
	 * Set for a single-order notification; it narrows the search to one id and makes invalid or
	 * mismatching nodes fatal instead of skipped.
	 */
	private String hubOrderGid;
	/**
	 * The same session object is passed to every HubShopify.readOrders call, so all pages of one
	 * run share it.
	 */
	private final HubShopify.Session hubSession = new HubShopify.Session();
	/**
	 * Captured in prepare; each order and the report compare it against a fresh stamp, and any
	 * difference aborts with a SecurityException.
	 */
	private String hubAuthorizationStamp;
	/**
	 * These three mirror the local counters in doIt, so progress events and the summary getters
	 * see current values while the run is still going.
	 */
	private int hubCreated;
	private int hubSkipped;
	private int hubFailed;
	/**
	 * Selects the snapshot GraphQL query and the importCurrentSale path, which updates existing
	 * drafts instead of treating them as duplicates.
	 */
	private boolean currentSales;
	/**
	 * Reset before each order; hubOrderUpdated counts the order as updated rather than created,
	 * and hubMetadataUpdated makes a skipped order commit its watermark change.
	 */
	private boolean hubOrderUpdated;
	private boolean hubMetadataUpdated;
	/**
	 * Non-null only when ShopifyFlappRouting is enabled in the profile; it adds tags and shipping
	 * code and source to the query, drives warehouseFor, and causes an existing draft whose
	 * warehouse differs to raise a ReviewRequired.
	 */
	private JSONObject flappProfile;
	/**
	 * Filled only for a single-order notification that fails with
	 * ShopifyFlappRouting.ReviewRequired, so the caller can see why the order was held.
	 */
	private ShopifyFlappRouting.Issue flappRoutingIssue;
	private int hubUpdated;
	/**
	 * The id of the existing order that importCurrentSale is working on; on failure it is added to
	 * hubReviewOrders so the report can check read access before naming it.
	 */
	private int hubReviewOrder;
	private final Set<Integer> hubReviewOrders = new HashSet<>();
	/**
	 * A label that is updated as an order moves through validation, header, lines and completion;
	 * ShopifyImportErrors uses it to say where a failed order stopped.
	 */
	private String failureStage = "Validación del pedido";
	/**
	 * Set once a failure message has included the price list name; the report then checks read
	 * access to that price list again before it is shown.
	 */
	private boolean failurePriceListShown;
	/**
	 * Defaults to a no-op listener, so publishHubProgress never needs a null check.
	 */
	private Consumer<HubTypes.ImportProgress> hubProgress = progress -> {};
	/**
	 * In hub mode both lists stop growing at 500 entries, while the counters keep counting; the
	 * report adds a note when the totals exceed the rows listed.
	 */
	private final List<ImportedOrderRow> hubImportedOrders = new ArrayList<>();
	private final List<String> hubFailedDetails = new ArrayList<>();
	/**
	 * Token lifetime used when the token response has no positive expires_in value.
	 */
	private static final long DEFAULT_TOKEN_EXPIRES_IN_SECONDS = 86399L;
	/**
	 * A cached token is treated as expired this many seconds early, so a request does not start
	 * with a token that is about to lapse.
	 */
	private static final long TOKEN_EXPIRY_SAFETY_SECONDS = 300L;
	/**
	 * Used both for token requests and for GraphQL requests; a single 401 refresh in
	 * sendShopifyGraphQLRequest does not use up one of these attempts.
	 */
	private static final int MAX_HTTP_ATTEMPTS = 3;
	/**
	 * Base wait before a retry, multiplied by the attempt number unless a numeric Retry-After
	 * header replaces it.
	 */
	private static final long DEFAULT_RETRY_AFTER_SECONDS = 2L;

	/**
	 * The updated count appears only in current-sales mode, because no other path sets hubUpdated.
	 */
	public String getHubSummary()
	{
		return "Importación finalizada: " + hubCreated + " creadas, "
				+ (currentSales ? hubUpdated + " actualizadas, " : "")
				+ hubSkipped + " omitidas y " + hubFailed + " fallidas. "
				+ "Revisa las órdenes en Eureka antes de reintentar.";
	}

	public String getHubReportHtml()
	{
		// The report body is built only through AssistantSecurity.readAuthorized, which runs
		// hubReportAuthorized in the caller's context.
		return AssistantSecurity.readAuthorized(getCtx(), this::hubReportAuthorized);
	}

	private String hubReportAuthorized()
	{
		// Before anything is revealed, the connection is validated again and the authorization
		// stamp is compared, so a report requested after permissions change is refused.
		HubShopify.execution(getCtx(), hubConnectionId);
		if (hubAuthorizationStamp != null
				&& !hubAuthorizationStamp.equals(AssistantSecurity.authorizationStamp(getCtx())))
			throw new SecurityException("Los permisos cambiaron; no se puede mostrar el resultado.");
		// Every listed order and partner, every order kept for review and, when it was shown, the
		// price list name is checked for read access before being put into HTML.
		for (ImportedOrderRow row : hubImportedOrders)
		{
			AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_Order"), row.orderId);
			AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_BPartner"), row.partnerId);
		}
		for (int reviewOrderId : hubReviewOrders)
			AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_Order"), reviewOrderId);
		if (failurePriceListShown)
		{
			AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("M_PriceList"), p_M_PriceList_ID);
			HubPolicy.columns(getCtx(), "M_PriceList", false, "Name");
		}
		String html = buildHtmlSummary(hubCreated, hubSkipped, hubFailed, hubFailedDetails, p_AutoAddToPL, hubImportedOrders);
		if (currentSales)
			html += "<p>Ventas vigentes: " + hubUpdated + " órdenes actualizadas. Omitidas: sin cambios o fuera del criterio de ventas. La finalización depende de la opción parametrizada y del estado de pago. Los cambios en documentos procesados requieren revisión.</p>";
		// The lists stop at 500 rows in hub mode, so this note appears whenever the run handled
		// more records than the tables show.
		if (hubCreated + hubUpdated > hubImportedOrders.size() || hubFailed > hubFailedDetails.size())
			html += "<p>Detalle limitado a los primeros 500 registros por tabla. Los totales corresponden a toda la ejecución.</p>";
		return html;
	}

	public int getHubFailedCount()
	{
		return hubFailed;
	}

	public ShopifyFlappRouting.Issue getFlappRoutingIssue()
	{
		return flappRoutingIssue;
	}

	/**
	 * Counts every order that was not a failure: created, updated or skipped.
	 */
	public int getHubHandledCount()
	{
		return hubCreated + hubUpdated + hubSkipped;
	}

	public void setHubProgressListener(Consumer<HubTypes.ImportProgress> listener)
	{
		// A null listener is rejected here, which keeps the no-op default contract intact.
		hubProgress = Objects.requireNonNull(listener);
	}

	private void publishHubProgress(HubTypes.ImportPhase phase)
	{
		// Progress events are published only in hub mode; standalone runs report only through the
		// HTML returned from doIt.
		if (hubConnectionId > 0)
			hubProgress.accept(new HubTypes.ImportProgress(
					phase, hubCreated, hubSkipped, hubFailed));
	}

    // =========================================================
    // SHOPIFY CONFIG
    // =========================================================
    // Token temporal por client_credentials, enviado en X-Shopify-Access-Token
    private static final Duration SHOPIFY_HTTP_TIMEOUT = Duration.ofSeconds(60);
    /**
     * Standalone mode reads this from AD_Ref_List.Name and normalizes it; hub mode takes the host
     * of the connection base URL.
     */
    private String shopDomain;           // ej: <tienda>.myshopify.com
    private String apiVersion;           // ej: 2026-07
    private String shopifyClientId = "";      // Client ID de la app
    private String shopifyClientSecret = "";  // Client Secret de la app
    /**
     * Cached token and its expiry; the EPOCH start value makes the first getValidAccessToken call
     * request a new token.
     */
    private String accessToken = "";
    private Instant accessTokenExpiresAt = Instant.EPOCH;


    // =========================================================
    // ENV / PARAMS
    // =========================================================
    private int p_Shipping_Product_ID = 0;
    /**
     * Zero is allowed until an order carries a discount, at which point createOrderLines fails
     * that order.
     */
    private int p_Discount_Product_ID = 0;   // opcional

    // Tender Type (reference 2000005)
    private static final int AJ_TENDER_TYPE_REFERENCE_ID = 2000005;
    /**
     * A gateway name with no matching list entry yields this null value, so the AJ_TenderTypeRef
     * column is left unset.
     */
    private static final String AJ_TENDER_TYPE_DEFAULT_VALUE = null;
    /**
     * Compared without regard to case against displayFinancialStatus after trimming it.
     */
    private static final String SHOPIFY_FINANCIAL_STATUS_PAID = "PAID";


    // AD_User: valor fijo para contacto de Shopify
    private static final String COL_USER_TYPE = "Type";
    /**
     * Written into the custom AD_User column named by COL_USER_TYPE for every contact created from
     * a Shopify email.
     */
    private static final String USER_TYPE_WEB = "WEB";

    // ISO8601 Z
    private static final DateTimeFormatter ISO_Z = DateTimeFormatter.ISO_INSTANT;

    /**
     * Custom AD_User column read in standalone mode to pick the sales rep's own warehouse before
     * falling back to the parameter.
     */
    private static final String COL_USER_WAREHOUSE = "M_Warehouse_ID";

    // =========================================================
    // POJO para imprimir resumen HTML
    // =========================================================
    private static final class ImportedOrderRow {
        /**
         * One row of the HTML report; docStatus is the ERP status read back after saving, while
         * completionStatus and completionReason say why completion did or did not happen.
         */
        final int orderId;
        final int partnerId;
        final String docNo;
        final String shopifyRef;
        final Timestamp createdAt;
        final String bpartner;
        final String shopifyFinancialStatus;
        final String docStatus;
        final String completionStatus;
        final String completionReason;

        ImportedOrderRow(final int orderId, final int partnerId, final String docNo, final String shopifyRef,
                         final Timestamp createdAt, final String bpartner,
                         final String shopifyFinancialStatus, final String docStatus,
                         final String completionStatus, final String completionReason) {
            this.orderId = orderId;
            this.partnerId = partnerId;
            this.docNo = docNo;
            this.shopifyRef = shopifyRef;
            this.createdAt = createdAt;
            this.bpartner = bpartner;
            this.shopifyFinancialStatus = shopifyFinancialStatus;
            this.docStatus = docStatus;
            this.completionStatus = completionStatus;
            this.completionReason = completionReason;
        }
    }

    /**
     * A null amount becomes zero, so callers can call signum on the amount without a null check.
     */
    private static final class ShippingInfo {
        final BigDecimal amount;
        final String title;

        ShippingInfo(final BigDecimal amount, final String title) {
            this.amount = amount == null ? BigDecimal.ZERO : amount;
            this.title = title;
        }
    }

    /**
     * Holds the total discount already negated, so it can be used as the line price as it is; a
     * null amount becomes zero.
     */
    private static final class DiscountInfo {
        final BigDecimal amount; // negativo
        final String discountCode;

        DiscountInfo(final BigDecimal amount, final String discountCode) {
            this.amount = amount == null ? BigDecimal.ZERO : amount;
            this.discountCode = discountCode;
        }
    }

    // =========================================================
    // PREPARE (Params de Run Process)
    // =====================
    @Override
    protected void prepare() {
        // Reads the process parameters first; in hub mode the profile then overwrites most of
        // them, and the checks at the end apply to whichever source won.
        final ProcessInfoParameter[] para = getParameter();
        for (final ProcessInfoParameter p : para) {
            final String name = p.getParameterName();

            // A range parameter, so one entry supplies both DateFrom and DateTo.
            if ("Date".equals(name)) {
                p_DateFrom = p.getParameterAsTimestamp();
                p_DateTo = p.getParameterToAsTimestamp();

            } else if ("C_DocTypeTarget_ID".equals(name)) {
                p_C_DocTypeTarget_ID = p.getParameterAsInt();

            } else if ("M_PriceList_ID".equals(name)) {
                p_M_PriceList_ID = p.getParameterAsInt();

            } else if ("M_Warehouse_ID".equals(name)) {
                p_M_Warehouse_ID = p.getParameterAsInt();

            } else if ("SalesRep_ID".equals(name)) {
                p_SalesRep_ID = p.getParameterAsInt();

            } else if ("C_Country_ID".equals(name)) {
                p_DefaultCountry_ID = p.getParameterAsInt();
            } else if ("C_Region_ID".equals(name)) {
                p_DefaultRegion_ID = p.getParameterAsInt();
            } else if ("C_City_ID".equals(name)) {
                p_DefaultCity_ID = p.getParameterAsInt();

            } else if ("AutoAddToPriceList".equals(name)) {
                // Accepts either a "Y" string, in any case, or a Boolean true; a null value leaves
                // the flag false so that the system configuration fallback can still turn it on.
                final Object v = p.getParameter();
                if (v != null) {
                    p_AutoAddToPL = "Y".equalsIgnoreCase(v.toString()) || Boolean.TRUE.equals(v);
                }

            } else if ("IsComplete".equals(name)) {
                p_AutoComplete = p.getParameterAsBoolean();

            } else if ("C_BP_Segment_ID".equals(name)) {
                p_C_BP_Segment_ID = p.getParameterAsInt();
            } else if ("C_BP_SalesGroup_ID".equals(name)) {
                p_C_BP_SalesGroup_ID = p.getParameterAsInt();
            } else if ("BP_SalesRep_ID".equals(name)) {
                p_BP_SalesRep_ID = p.getParameterAsInt();
            } else if ("AJ_HubConnection_ID".equals(name)) {
                hubConnectionId = p.getParameterAsInt();
            } else if ("AJ_ShopifyOrderGID".equals(name)) {
                hubOrderGid = p.getParameterAsString();
            } else if ("ShopifyConfig".equals(name)) {
                p_ShopifyConfig = p.getParameterAsString();
            } else {
                log.warning("Parámetro " + name + " inválido.");
            }
        }

        // A single-order notification is accepted only with a managed hub connection, since the
        // GID checks and per-order locking exist only in hub mode.
        if (hubOrderGid != null && hubConnectionId <= 0)
            throw new SecurityException("La importación por aviso requiere una conexión administrada en el hub.");

		// In hub mode the profile wins over the process parameters; optInt yields 0 for a missing
		// key, and the checks below then reject a missing doc type, price list, sales rep or
		// shipping product.
		if (hubConnectionId > 0)
		{
			final HubTypes.Connection connection = HubShopify.execution(getCtx(), hubConnectionId);
			hubAuthorizationStamp = AssistantSecurity.authorizationStamp(getCtx());
			final JSONObject profile = HubShopify.profile(connection.settings);
			useShopifyOrderNumber = profile.optBoolean("UseShopifyOrderNumber");
			currentSales = HubShopify.isCurrentSales(profile);
			flappProfile = ShopifyFlappRouting.enabled(profile) ? profile : null;
			shopDomain = URI.create(connection.baseUrl).getHost();
			apiVersion = profile.optString("ApiVersion", "2026-07");
			p_C_DocTypeTarget_ID = profile.optInt("C_DocTypeTarget_ID");
			p_M_PriceList_ID = profile.optInt("M_PriceList_ID");
			p_M_Warehouse_ID = profile.optInt("M_Warehouse_ID");
			p_SalesRep_ID = profile.optInt("SalesRep_ID");
			p_DefaultCountry_ID = profile.optInt("C_Country_ID");
			p_DefaultRegion_ID = profile.optInt("C_Region_ID");
			p_DefaultCity_ID = profile.optInt("C_City_ID");
			p_C_BP_Segment_ID = profile.optInt("C_BP_Segment_ID");
			p_C_BP_SalesGroup_ID = profile.optInt("C_BP_SalesGroup_ID");
			p_BP_SalesRep_ID = profile.optInt("BP_SalesRep_ID");
			p_Shipping_Product_ID = profile.optInt("ShippingProduct_ID");
			p_Discount_Product_ID = profile.optInt("DiscountProduct_ID");
			// The GID must end in 1 to 20 digits with no leading zero, so the part after the last
			// slash is a plain number that is safe to put into the "id:" search.
			if (hubOrderGid != null && !hubOrderGid.matches("gid://shopify/Order/[1-9][0-9]{0,19}"))
				throw new SecurityException("Identificador Shopify inválido.");
			// HubShopify.shouldComplete also gets whether this run is a single-order notification,
			// so completion can differ between notifications and range imports.
			p_AutoComplete = HubShopify.shouldComplete(profile, hubOrderGid != null);
			p_AutoAddToPL = profile.optBoolean("AutoAddToPriceList");
		}

        // 1) Config Shopify
		if (hubConnectionId <= 0)
		{
			// The parameter can only turn auto-add on; when it is off, SHOPIFY_AUTO_ADD_TO_PL
			// accepts "Y" or "true" without regard to case.
			if (!p_AutoAddToPL)
			{
				final String sys = MSysConfig.getValue("SHOPIFY_AUTO_ADD_TO_PL", "N", getAD_Client_ID(), getAD_Org_ID());
				p_AutoAddToPL = "Y".equalsIgnoreCase(sys) || "true".equalsIgnoreCase(sys);
			}
			apiVersion = MSysConfig.getValue("SHOPIFY_API_VERSION", "2026-07", getAD_Client_ID(), getAD_Org_ID());
			if (Util.isEmpty(p_ShopifyConfig, true))
				throw new AdempiereException("Debe seleccionar una configuración Shopify");

			final String sql = "SELECT rl.Name, rl.Description, rl.Help FROM AD_Ref_List rl " +
					"INNER JOIN AD_Reference r ON r.AD_Reference_ID = rl.AD_Reference_ID " +
					"WHERE r.Name = ? AND rl.Value = ? AND rl.IsActive='Y'";

			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try
			{
				pstmt = DB.prepareStatement(sql, get_TrxName());
				pstmt.setString(1, "AJ_Shopify_Config new");
				pstmt.setString(2, p_ShopifyConfig);
				rs = pstmt.executeQuery();

				// If no active list entry matches, the fields keep their empty starting values and
				// the emptiness checks below reject the run.
				if (rs.next())
				{
					shopDomain = rs.getString(1);
					shopifyClientId = rs.getString(2);
					shopifyClientSecret = rs.getString(3);
				}
			}
			catch (final Exception e)
			{
				throw new AdempiereException("Error al obtener configuración Shopify", e);
			}
			finally
			{
				DB.close(rs, pstmt);
			}

			if (Util.isEmpty(shopDomain, true))
				throw new AdempiereException("La configuración Shopify seleccionada no tiene dominio en AD_Ref_List.Name");
			if (Util.isEmpty(shopifyClientId, true))
				throw new AdempiereException("La configuración Shopify seleccionada no tiene Client ID en AD_Ref_List.Description");
			if (Util.isEmpty(shopifyClientSecret, true))
				throw new AdempiereException("La configuración Shopify seleccionada no tiene Client Secret en AD_Ref_List.Help");
			// Normalizing only after the emptiness check means a blank Name gets the clearer
			// missing-domain message.
			shopDomain = normalizeShopDomain(shopDomain);
			p_Shipping_Product_ID = MSysConfig.getIntValue("SHOPIFY_SHIPPING_PRODUCT_ID", 0, getAD_Client_ID(), getAD_Org_ID());
			p_Discount_Product_ID = MSysConfig.getIntValue("SHOPIFY_DISCOUNT_PRODUCT_ID", 0, getAD_Client_ID(), getAD_Org_ID());
		}

        // A shipping product is required in both modes, even when no order in the range has
        // shipping.
        if (p_Shipping_Product_ID <= 0)
            throw new AdempiereException("No se ha Parametrizado ID de producto Flete (SHOPIFY_SHIPPING_PRODUCT_ID).");

        // Validaciones mínimas
        if (p_DateFrom == null || p_DateTo == null)
            throw new AdempiereException("Debe indicar DateFrom y DateTo");
        // The doc type and price list must be positive in both modes; in hub mode they come from
        // the profile and fail here if it leaves them unset.
        if (p_C_DocTypeTarget_ID <= 0 || p_M_PriceList_ID <= 0)
            throw new AdempiereException("Debe indicar C_DocTypeTarget_ID y M_PriceList_ID");
        if (p_SalesRep_ID <= 0)
            throw new AdempiereException("Debe indicar SalesRep_ID. Este vendedor debe tener Socio de Negocio asociado.");

        // Fails early, before any HTTP call, if the sales rep has no business partner, since every
        // imported order is booked to that partner.
        validateSalesRepBPartner(get_TrxName());
		// Current-sales runs skip this dictionary check; other runs fail early if AD_User has no
		// active Type column, which contact creation writes into.
		if (!currentSales) validateADUserTypeColumn(get_TrxName());
		// Only standalone runs resolve the warehouse from the sales rep here; hub runs route each
		// order through warehouseFor with the profile warehouse as default.
		if (hubConnectionId == 0)
			p_M_Warehouse_ID = resolveWarehouseFromSalesRepOrParam(get_TrxName());
    }

    /**
     * The organization comes from the session context and is used for new orders, new contacts and
     * the organization check on existing drafts.
     */
    private int getAD_Org_ID() {
        return Env.getAD_Org_ID(getCtx());
    }

    // =========================================================
    // PROCESS (Orquestación)
    // =========================================================
    @Override
    protected String doIt() throws Exception {
		// The nanosecond timers split the run into validation, reading and document stages; they
		// are logged only in hub mode.
		final long runStarted = System.nanoTime();
		long validationNanos = 0L;
		long readNanos = 0L;
		long documentNanos = 0L;
		int created = 0;
		int skipped = 0;
		int failed = 0;
        // In hub mode the fields themselves are used, so getHubReportHtml sees the same rows;
        // standalone runs keep throwaway local lists.
        final List<String> failedDetails = hubConnectionId > 0 ? hubFailedDetails : new ArrayList<String>();
        final List<ImportedOrderRow> importedOrders = hubConnectionId > 0 ? hubImportedOrders : new ArrayList<ImportedOrderRow>();

        final HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .build();

        final String url = "https://" + shopDomain + "/admin/api/" + apiVersion + "/graphql.json";

		// Current-sales runs use the snapshot query. Hub runs add pageInfo inside lineItems and
		// shippingLines so that importSingleOrder can reject truncated orders. These replace calls
		// depend on the exact text of buildGraphQLQuery and silently do nothing if it changes.
		final String graphQLQuery = currentSales
				? ShopifyOrderSnapshot.query(flappProfile != null)
				: hubConnectionId > 0 ? buildGraphQLQuery()
				.replace("lineItems(first: 100){", "lineItems(first: 100){ pageInfo { hasNextPage }")
				.replace("shippingLines(first: 100){", "shippingLines(first: 100){ pageInfo { hasNextPage }") : buildGraphQLQuery();

        String cursor = null;
        boolean hasNext = true;

        // Shopify orders.query:
        // query:"created_at:>=YYYY-MM-DDThh:mm:ssZ created_at:<=YYYY-MM-DDThh:mm:ssZ"
        final String qDateFrom = ISO_Z.format(p_DateFrom.toInstant());
        // Both bounds are written as ISO instants in UTC, and the search string uses inclusive
        // comparisons.
        final String qDateTo = ISO_Z.format(p_DateTo.toInstant());
		final String search = hubOrderGid != null
				? "id:" + hubOrderGid.substring(hubOrderGid.lastIndexOf('/') + 1)
				: currentSales ? ShopifyOrderSnapshot.search(p_DateFrom, p_DateTo)
				: "created_at:>=" + qDateFrom + " created_at:<=" + qDateTo;

        // Each pass reads one page of up to 50 orders and processes it before requesting the next
        // page with the returned cursor.
        while (hasNext) {
			publishHubProgress(HubTypes.ImportPhase.READING);
			// Only hub runs honor thread interruption; orders committed before the interruption
			// stay committed.
			if (hubConnectionId > 0 && Thread.currentThread().isInterrupted())
				throw new AdempiereException("Importación interrumpida; puede haber documentos confirmados.");

            final JsonObject variables = new JsonObject();
            variables.addProperty("first", 50);
            variables.addProperty("query", search);
            if (cursor != null)
                variables.addProperty("cursor", cursor);

            final JsonObject body = new JsonObject();
            body.addProperty("query", graphQLQuery);
            body.add("variables", variables);

			// The finally block adds the read time even when the request throws.
			final long readStarted = System.nanoTime();
			final HttpResponse<String> res;
			try
			{
				res = sendShopifyGraphQLRequest(http, url, body.toString());
			}
			finally
			{
				readNanos += System.nanoTime() - readStarted;
			}
            // Hub runs report only the status code; standalone runs add the response body after
            // sanitizeShopifyResponse has masked secrets and cut its length.
            if (res.statusCode() != 200) {
				if (hubConnectionId > 0)
					throw new AdempiereException("Shopify respondió HTTP " + res.statusCode());
				throw new AdempiereException("Shopify GraphQL HTTP=" + res.statusCode() + " " + sanitizeShopifyResponse(res.body()));
            }

            final JsonObject json;
            try {
                // A body that is not a JSON object throws; hub runs replace the parser message
                // with a generic one.
                json = parseJson(res.body());
			} catch (final RuntimeException invalid) {
				if (hubConnectionId > 0)
					throw new AdempiereException("Shopify devolvió una página de órdenes inválida.");
				throw invalid;
            }

            // A GraphQL errors member fails the whole run, not just one order, because the whole
            // page is unusable.
            if (json.has("errors")) {
				if (hubConnectionId > 0)
					throw new AdempiereException("Shopify rechazó la consulta. Revisa los permisos de la aplicación y el rango de fechas.");
				throw new AdempiereException("GraphQL errors: " + json.get("errors").toString());
			}

            final JsonObject data = optObject(json, "data");
            if (data == null || !data.has("orders"))
                throw new AdempiereException("Respuesta inválida de Shopify: falta 'data.orders'");

            final JsonObject orders = optObject(data, "orders");
            final JsonArray edges = orders != null ? orders.getAsJsonArray("edges") : null;

            if (edges != null) {
				for (final JsonElement edgeElem : edges) {
                    // Edges that are not objects, or have no node, are treated as an invalid node.
                    final JsonObject edge = (edgeElem != null && edgeElem.isJsonObject()) ? edgeElem.getAsJsonObject() : null;
                    final JsonObject node = optObject(edge, "node");
                    if (node == null) {
						// A bad node is fatal for a notification, since that run expects exactly
						// one order; otherwise it only counts as skipped.
						if (hubOrderGid != null)
							throw new AdempiereException("Shopify devolvió una orden inválida para el aviso.");
						skipped++;
						hubSkipped = skipped;
						publishHubProgress(HubTypes.ImportPhase.IMPORTING);
						continue;
					}

                    final String orderRef = getOrderRef(node);
					publishHubProgress(HubTypes.ImportPhase.IMPORTING);

					// Guards against Shopify returning a different order than the notified GID.
					if (hubOrderGid != null && !hubOrderGid.equals(optString(node, "id")))
					throw new SecurityException("Shopify devolvió una orden distinta del aviso.");
					// Before each order, hub runs check again for interruption, validate the
					// connection and compare the authorization stamp, so permission changes stop
					// the run between orders.
					if (hubConnectionId > 0)
					{
						final long validationStarted = System.nanoTime();
						try
						{
							if (Thread.currentThread().isInterrupted())
								throw new AdempiereException("Importación interrumpida; puede haber documentos confirmados.");
							HubShopify.execution(getCtx(), hubConnectionId);
							if (!hubAuthorizationStamp.equals(AssistantSecurity.authorizationStamp(getCtx())))
								throw new SecurityException("Los permisos de la sesión cambiaron durante la importación.");
						}
						finally
						{
							validationNanos += System.nanoTime() - validationStarted;
						}
					}

					// Current-sales runs skip this pre-check because they update existing orders.
					// Hub runs look for the GID in the order Description, while standalone runs
					// match the order name against DocumentNo.
					if (!currentSales && !Util.isEmpty(orderRef, true)) {
                        final boolean already = hubConnectionId > 0
                                ? existsHubOrder(optString(node, "id"), get_TrxName())
                                : existsOrderByExternalRef(orderRef, get_TrxName());
						if (already) {
							skipped++;
							hubSkipped = skipped;
							publishHubProgress(HubTypes.ImportPhase.IMPORTING);
							continue;
						}
                    }

                    // Each order gets its own transaction, so a failure rolls back only that order
                    // and earlier orders stay committed.
                    Trx trxOrder = null;
                    String trxNameOrder = null;

					final long documentStarted = System.nanoTime();
					try {
						// The per-order flags must be reset here, since they decide how this order
						// is counted and committed.
						failureStage = "Validación del pedido";
						hubOrderUpdated = false;
						hubMetadataUpdated = false;
						hubReviewOrder = 0;
						trxNameOrder = Trx.createTrxName("ShopifyOrder");
                        trxOrder = Trx.get(trxNameOrder, true);

						if (hubConnectionId > 0)
						{
							final String gid = optString(node, "id");
							if (gid == null || !gid.matches("gid://shopify/Order/[0-9]+"))
							throw new AdempiereException("Identificador Shopify inválido.");
							// After HubShopify.lockOrder runs on the order transaction, the
							// duplicate check is repeated inside it; a continue still passes
							// through the finally block, which closes the transaction and
							// publishes progress.
							HubShopify.lockOrder(getCtx(), gid, trxNameOrder);
							if (!currentSales && existsHubOrder(gid, trxNameOrder))
							{
								skipped++;
								hubSkipped = skipped;
								trxOrder.rollback();
								continue;
							}
						}
						// A null row means there is nothing to import or the order was left alone;
						// such an order is committed only if its watermark was updated, and it
						// always counts as skipped.
						final ImportedOrderRow row = currentSales
								? importCurrentSale(node, trxNameOrder)
								: importSingleOrder(node, trxNameOrder, warehouseFor(node, trxNameOrder));
						if (row == null)
						{
							if (hubMetadataUpdated) trxOrder.commit(true);
							else trxOrder.rollback();
							skipped++;
							hubSkipped = skipped;
							continue;
						}

						failureStage = "Confirmación de la nota de venta";
						// Hub runs use commit(true), which throws on failure; standalone runs
						// check the return value of commit, so both treat a failed commit as a
						// failed order.
						if (hubConnectionId > 0)
						{
							if (!trxOrder.commit(true))
								throw new AdempiereException("No se confirmó la transacción del documento.");
						}
						else if (!trxOrder.commit())
							throw new AdempiereException("No se confirmó la transacción del documento.");
						// Updates and creations are counted apart; hubCreated mirrors only the
						// created count.
						if (hubOrderUpdated) hubUpdated++;
						else created++;
						hubCreated = created;
						// Hub runs keep at most 500 report rows; standalone runs list every
						// imported order.
						if (hubConnectionId == 0 || importedOrders.size() < 500)
							importedOrders.add(row);

					} catch (final Exception e) {
						// Records the routing issue only for a notification, so the caller can
						// report why that one order needs review.
						if (hubOrderGid != null && e instanceof ShopifyFlappRouting.ReviewRequired review)
							flappRoutingIssue = review.issue;
						// In hub mode a SecurityException rolls back the current order and ends
						// the whole run; any other exception only counts this order as failed.
						if (hubConnectionId > 0 && e instanceof SecurityException) {
							if (trxOrder != null) trxOrder.rollback();
							throw e;
						}
						failed++;
						hubFailed = failed;
						if (trxOrder != null) {
							try { trxOrder.rollback(); } catch (final Exception rollbackEx) {
								log.warning(hubConnectionId > 0
										? "No se pudo revertir un documento de importación del hub."
										: "No se pudo hacer rollback de orden Shopify " + safeOrderRef(orderRef) + ": " + rollbackEx.getMessage());
							}
						}
						if (hubConnectionId > 0) {
							// A random reference ties the message shown to the user to the
							// diagnostic in the log, without exposing internal error text in the
							// report.
							final String reference = UUID.randomUUID().toString();
							if (failedDetails.size() < 500)
							{
								String label = "";
								final String ref = optString(node, "name");
								// The Shopify name is shown only if it matches a short
								// alphanumeric pattern, so raw remote text does not reach the
								// report.
								if (ref != null && ref.matches("#?[A-Za-z0-9_-]{1,30}"))
									label = "Pedido " + ref + ". ";
								// Adding the order to hubReviewOrders makes the report check read
								// access before the order id is shown.
								if (hubReviewOrder > 0)
								{
									hubReviewOrders.add(hubReviewOrder);
									label += "Orden Eureka ID " + hubReviewOrder + ". ";
								}
								failedDetails.add(label + Msg.parseTranslation(getCtx(),
										ShopifyImportErrors.message(e, failureStage, reference)));
							}
							log.warning(ShopifyImportErrors.diagnostic(e, failureStage, reference));
							continue;
						}
						// Standalone runs list the order reference and the error message text
						// directly.
						failedDetails.add(safeOrderRef(orderRef) + " | " + getRootErrorMessage(e));
						log.warning("Orden Shopify no importada " + safeOrderRef(orderRef) + ": " + getRootErrorMessage(e));
					} finally {
                        if (trxOrder != null)
                            trxOrder.close();
						publishHubProgress(HubTypes.ImportPhase.IMPORTING);
						documentNanos += System.nanoTime() - documentStarted;
					}
                }
            }

			// Hub runs fail when Shopify says there is another page but returns no cursor or the
			// same cursor again, which would otherwise loop forever.
			final String previousCursor = cursor;
            final JsonObject pageInfo = optObject(orders, "pageInfo");
            hasNext = pageInfo != null
                    && pageInfo.has("hasNextPage")
                    && !pageInfo.get("hasNextPage").isJsonNull()
                    && pageInfo.get("hasNextPage").getAsBoolean();

            cursor = hasNext && pageInfo.has("endCursor") && !pageInfo.get("endCursor").isJsonNull()
                    ? pageInfo.get("endCursor").getAsString()
                    : null;
			if (hubConnectionId > 0 && hasNext
					&& (cursor == null || cursor.isBlank() || cursor.equals(previousCursor)))
				throw new AdempiereException("Shopify devolvió una paginación que no avanza. Revisa los documentos confirmados antes de reintentar.");
        }

		// Counters are written once more so that the FINISHED event and the getters agree with the
		// final local totals.
		hubCreated = created;
		hubSkipped = skipped;
		hubFailed = failed;
		publishHubProgress(HubTypes.ImportPhase.FINISHED);
		if (hubConnectionId > 0)
			log.info("Shopify hub timings: total_ms=" + ((System.nanoTime() - runStarted) / 1_000_000L)
					+ ", validation_ms=" + (validationNanos / 1_000_000L)
					+ ", read_stage_ms=" + (readNanos / 1_000_000L)
					+ ", document_stage_ms=" + (documentNanos / 1_000_000L)
					+ ", created=" + created + ", skipped=" + skipped + ", failed=" + failed);
        // Hub callers get a plain-text summary and fetch the HTML later through getHubReportHtml;
        // standalone runs return the HTML directly.
        return hubConnectionId > 0 ? getHubSummary()
				: buildHtmlSummary(created, skipped, failed, failedDetails, p_AutoAddToPL, importedOrders);
    }

    // =========================================================
    // FACTORY / ORDER BUILD
    // =========================================================
    private ImportedOrderRow importSingleOrder(final JsonObject node, final String trxName, final int warehouse) {
        // Builds and saves one draft order from an order node, completing it if the rules allow.
        // All SKU and price checks run before the first save, so a rejected order leaves nothing
        // in its transaction.
        final String orderId = optString(node, "id");
        final String orderName = optString(node, "name");
        final String createdAt = optString(node, "createdAt");
        final String financialStatus = optString(node, "displayFinancialStatus");

		// Hub runs require pageInfo.hasNextPage to be false on both collections; a missing
		// pageInfo is rejected too, so an order with more than 100 lines is never imported partly.
		if (hubConnectionId > 0)
		{
			for (final String field : new String[] {"lineItems", "shippingLines"})
			{
				final JsonObject collection = optObject(node, field);
				final JsonObject page = optObject(collection, "pageInfo");
				if (page == null || !page.has("hasNextPage") || page.get("hasNextPage").getAsBoolean())
					throw new ShopifyImportErrors.Functional(
							"El pedido tiene líneas pendientes de paginación. No se creó una nota incompleta; "
							+ "solicita revisar el límite de líneas del conector.");
			}
		}

        // The reference prefers the Shopify name and falls back to the GID.
        final String orderRef = !Util.isEmpty(orderName, true) ? orderName : orderId;
		if (Util.isEmpty(orderId, true) || Util.isEmpty(createdAt, true))
			throw new ShopifyImportErrors.Functional(
					"El pedido de Shopify no informa su identificador o fecha de creación. "
					+ "Revisa esos datos antes de importarlo.");
        // Instant.parse accepts only an ISO-8601 instant; any other format throws and the order
        // counts as failed.
        final Timestamp tsCreated = Timestamp.from(Instant.parse(createdAt));

        // Validar SKUs + PriceList
        final Set<String> missingSkus = collectMissingSkus(node, trxName);
        // All SKUs are checked before any record is written; lines with zero quantity are checked
        // as well, although createOrderLines later skips them.
        if (!missingSkus.isEmpty())
			throw new ShopifyImportErrors.Functional(
					"No se encontró un producto accesible en Eureka para los SKU: "
					+ skuReferences(missingSkus) + ". Verifica los códigos/SKU, "
					+ "su creación y el acceso a los productos.");

		// Uses the newest active version that is valid on the order creation date; zero or less
		// means there is no such version.
		final int plvId = getPriceListVersionId(p_M_PriceList_ID, tsCreated, trxName);
		if (plvId <= 0)
			throw new ShopifyImportErrors.Functional(
					"La lista de precios " + priceListDescription(trxName)
					+ " no tiene una versión vigente para el "
					+ documentDate(tsCreated) + ". Crea o corrige una versión "
					+ "válida para la fecha del pedido.");

		// Prices are checked ahead only when auto-add is off; with auto-add on, createOrderLines
		// creates missing prices as it goes.
		if (!p_AutoAddToPL) {
            final Set<String> missingPrices = collectProductsWithoutPrice(node, plvId, trxName);
			if (!missingPrices.isEmpty())
				throw new ShopifyImportErrors.Functional(
						"Los SKU " + skuReferences(missingPrices)
						+ " no tienen precio en la versión vigente de la lista "
						+ priceListDescription(trxName) + ". Agrega sus precios "
						+ "o activa la opción de añadir productos a la lista "
						+ "si faltan.");
        }

        // Customer / email
        final JsonObject customer = optObject(node, "customer");
        // The customer email and name become only a contact under the sales rep's partner; no
        // business partner is created for the Shopify customer.
        final String email = optString(customer, "email");
        final String displayName = optString(customer, "displayName");
        final String addressComment = buildShopifyAddressComment(node);
        // Shopify
        final String paymentId = extractPaymentId(node);
        // The first non-blank payment gateway name is mapped to a tender type list value by name;
        // an unknown name leaves the column unset.
        final String paymentMethodName = extractPaymentMethod(node);
        final String tenderTypeRef = getTenderTypeRefValue(paymentMethodName, trxName);

        // BPartner + Contact
		failureStage = "Preparación del socio y contacto";
        // The order partner is always the business partner linked to the sales rep, whatever
        // customer Shopify reports.
        final BPartnerContactRef bpContact = getBPartnerAndContactBySalesRep(email, displayName, addressComment, trxName);
        final MBPartner bp = bpContact.bp;

        // Crear Order
		final MOrder order = new MOrder(getCtx(), 0, trxName);
        // Header fields are set in a fixed order before the first save; the warehouse comes from
        // the caller, which routes it per order.
        order.setAD_Org_ID(getAD_Org_ID());
        order.setIsSOTrx(true);

        order.setC_DocTypeTarget_ID(p_C_DocTypeTarget_ID);
        order.setM_Warehouse_ID(warehouse);
        order.setM_PriceList_ID(p_M_PriceList_ID);

        order.setSalesRep_ID(p_SalesRep_ID);
        order.setC_BPartner_ID(bp.getC_BPartner_ID());
        if (bpContact.adUserId > 0) {
            order.setAD_User_ID(bpContact.adUserId);
        }

        // A partner without an active, reachable location fails the order, since the header cannot
        // be saved without one.
        final int locId = getDefaultLocationId(bp);
		if (locId <= 0)
			throw new ShopifyImportErrors.Functional(
					"El socio asociado al vendedor no tiene una dirección "
					+ "activa y accesible. Completa su dirección de venta "
					+ "antes de importar.");
        order.setC_BPartner_Location_ID(locId);

        // Ordered, promised and accounting dates all take the Shopify creation instant.
        order.setDateOrdered(tsCreated);
        order.setDatePromised(tsCreated);
        order.setDateAcct(tsCreated);

		// The "Shopify: <gid>" description is what existsHubOrder and findCurrentOrder search for,
		// so changing this format breaks duplicate detection in hub mode.
		String description = "Shopify: " + orderId;
        if (hubConnectionId == 0)
        {
            // Standalone runs set DocumentNo to the Shopify name, which existsOrderByExternalRef
            // later matches to skip duplicates.
            order.setDocumentNo(orderRef);
            order.setPOReference(".");
        }
        else
        {
            order.setPOReference(ShopifyOrderNumber.purchaseOrderReference(orderRef));
            // Before the Shopify number is used as DocumentNo, requireAvailableShopifyNumber
            // rejects it if it is already taken for this partner and doc type.
            if (useShopifyOrderNumber)
            {
                final String documentNo = ShopifyOrderNumber.requireNumber(optString(node, "name"));
                requireAvailableShopifyNumber(order, documentNo, trxName);
                order.setDocumentNo(documentNo);
                description = ShopifyOrderNumber.mark(description);
            }
        }
        order.setDescription(description);
        order.set_CustomColumn("AJC_ShopifyPayment", paymentId);
        order.set_CustomColumn("AJC_ShopifyFinancialStatus", financialStatus);
        if (!Util.isEmpty(tenderTypeRef, true)) {
            order.set_CustomColumn("AJ_TenderTypeRef", tenderTypeRef);
        }

        // Guardar cabecera (persistir antes de líneas)
		failureStage = "Guardado de la cabecera de la nota de venta";
        // The header is saved before the lines because each MOrderLine is built from the saved
        // order.
        order.saveEx();

        // Crear líneas
        createOrderLines(order, node, plvId, trxName);

		// Current-sales drafts are not completed here; importCurrentSale completes them through
		// finishCurrentOrder after the total has been checked.
		final CompletionResult completion = currentSales
				? new CompletionResult("Borrador", "Pendiente de validar el total de la venta.")
				: completeIfRequested(order, financialStatus);

        // DocNo final
        String docNo = order.getDocumentNo();
        // A blank DocumentNo is shown in the report as "ID:" followed by the order id.
        if (Util.isEmpty(docNo, true))
            docNo = "ID:" + order.getC_Order_ID();
        final String bpName = bp.getName();

		return new ImportedOrderRow(
				order.getC_Order_ID(), bp.getC_BPartner_ID(),
				docNo, orderRef, tsCreated, bpName, financialStatus,
				order.getDocStatus(), completion.status, completion.reason);
    }

    private void requireAvailableShopifyNumber(final MOrder order, final String documentNo,
            final String tx)
    {
        // C_DocType_ID IN (0,?) also finds orders that have not yet been given their real doc
        // type, whose C_DocType_ID is still 0.
        final int existing = DB.getSQLValueEx(tx,
                "SELECT C_Order_ID FROM adempiere.C_Order WHERE AD_Client_ID=? AND DocumentNo=? "
                        + "AND C_BPartner_ID=? AND C_DocType_ID IN (0,?) LIMIT 1",
                getAD_Client_ID(), documentNo, order.getC_BPartner_ID(),
                order.getC_DocTypeTarget_ID());
        if (existing > 0)
            throw new ShopifyImportErrors.Functional(
                    "El número de documento de Shopify ya está en uso para "
                    + "este socio y tipo de documento. Revisa la numeración "
                    + "de las tiendas o usa la secuencia de Eureka.");
    }

    /**
     * Checks run in a fixed order: inactive products first, then the auto-complete option, then
     * the paid status; only if all pass is the order completed. The status strings "Borrador" and
     * "Completada" are what the report shows.
     */
    private CompletionResult completeIfRequested(final MOrder order, final String financialStatus) {
        final String inactiveProduct = HubSalesDocuments.inactiveProductMessage(order);
        if (inactiveProduct != null) {
            return new CompletionResult("Borrador", inactiveProduct);
        }

		if (!p_AutoComplete)
			return new CompletionResult("Borrador",
					"La opción de completar órdenes está desactivada.");

        if (!isShopifyOrderPaid(financialStatus))
            return new CompletionResult("Borrador",
                    "La orden requiere estado de pago " + SHOPIFY_FINANCIAL_STATUS_PAID
                    + " para completarse automáticamente.");

		failureStage = "Completado de la nota de venta";
		HubSalesDocuments.complete(order);
		return new CompletionResult("Completada",
				"Completada según la opción parametrizada; Shopify informa el pedido pagado.");
    }

    /**
     * Pairs the completion status label with the reason shown in the report.
     */
    private static final class CompletionResult {
        final String status;
        final String reason;

        CompletionResult(final String status, final String reason) {
            this.status = status;
            this.reason = reason;
        }
    }

    private void createOrderLines(final MOrder order, final JsonObject node, final int plvId, final String trxName) {
        final JsonObject lineItems = optObject(node, "lineItems");
        final JsonArray liEdges = lineItems != null ? lineItems.getAsJsonArray("edges") : null;
        int lineNo = 10;

		if (liEdges != null) {
			for (final JsonElement liEdgeElem : liEdges) {
                final JsonObject liEdge = (liEdgeElem != null && liEdgeElem.isJsonObject()) ? liEdgeElem.getAsJsonObject() : null;
                final JsonObject liNode = optObject(liEdge, "node");
                if (liNode == null) {
					continue;
				}

                // A missing, zero or negative quantity skips the line without an error and does
                // not use up a line number.
                Integer qty = null;
                if (liNode.has("quantity") && !liNode.get("quantity").isJsonNull()) {
                    qty = liNode.get("quantity").getAsInt();
                }
				if (qty == null || qty <= 0)
					continue;

                // An empty line SKU falls back to the variant SKU; getProductBySKU then treats a
                // blank SKU as not found.
                String sku = optString(liNode, "sku");
                if (sku == null) {
                    final JsonObject variant = optObject(liNode, "variant");
                    sku = optString(variant, "sku");
                }

				failureStage = "Preparación de la línea del SKU " + ShopifyImportErrors.reference(sku);
                final JsonObject priceSet = optObject(liNode, "originalUnitPriceSet");
                final JsonObject shopMoney = optObject(priceSet, "shopMoney");

                // The unit price is the original Shopify unit price in shop currency; a missing or
                // unparseable amount becomes zero.
                BigDecimal price = optDecimal(shopMoney, "amount");

				if (price == null) price = BigDecimal.ZERO;

				final MProduct product = getProductBySKU(sku, trxName);
				if (product == null)
					throw new ShopifyImportErrors.Functional(
							"No se encontró un producto accesible para el SKU "
							+ ShopifyImportErrors.reference(sku)
							+ ". Verifica su código/SKU y sus permisos.");

                // Inactive products skip the price-list check; completeIfRequested later keeps
                // such an order as a draft.
                if (product.isActive()
						&& !ensureProductInPriceList(plvId, product, price, trxName)) {
					throw new ShopifyImportErrors.Functional(
							"El SKU " + ShopifyImportErrors.reference(sku)
							+ " no tiene precio en la lista "
							+ priceListDescription(trxName) + ". Agrega su "
							+ "precio o activa la opción de añadir productos "
							+ "a la lista si faltan.");
                }

				failureStage = "Preparación de la línea del SKU " + ShopifyImportErrors.reference(sku);
                // The second argument of setM_Product_ID also sets the product's unit of measure
                // on the line.
                final MOrderLine ol = new MOrderLine(order);
                ol.setM_Product_ID(product.getM_Product_ID(), true);
                // Price, entered, list and limit prices all take the Shopify price, so the line
                // carries no list discount and its limit equals its price.
                ol.setQty(new BigDecimal(qty));
                ol.setPrice(price);
                ol.setPriceEntered(price);
                ol.setPriceList(price);
                ol.setPriceLimit(price);
                ol.setLine(lineNo);
                // Current-sales snapshot lines bring their own line description, which this branch
                // copies onto the order line.
                if (currentSales)
                    ol.setDescription(optString(liNode, "eurekaDescription"));

				failureStage = "Guardado de la línea del SKU " + ShopifyImportErrors.reference(sku);
				saveOrderLine(ol);
                lineNo += 10;
            }
        }

        // SHIPPING (con nombre asociado al valor)
        final ShippingInfo ship = extractShippingInfo(node);
		// Adds a shipping line only when the summed shipping amount is not zero; a zero total adds
		// no line.
		if (ship.amount != null && ship.amount.signum() != 0) {
			failureStage = "Preparación de la línea de flete";
			final MProduct shipProd = new MProduct(getCtx(), p_Shipping_Product_ID, trxName);
			if (shipProd.getM_Product_ID() <= 0)
				throw new ShopifyImportErrors.Functional(
						"El servicio de flete seleccionado no existe. Selecciona "
						+ "un servicio válido en los parámetros de la conexión.");
			if (!ensureProductInPriceList(plvId, shipProd, ship.amount, trxName))
				throw new ShopifyImportErrors.Functional(
						"El servicio de flete seleccionado no tiene precio en la "
						+ "lista " + priceListDescription(trxName) + ". Agrega "
						+ "su precio o activa la opción de añadir productos a la "
						+ "lista si faltan.");

			failureStage = "Preparación de la línea de flete";
			final MOrderLine olShip = new MOrderLine(order);
			olShip.setM_Product_ID(p_Shipping_Product_ID, true);
			olShip.setQty(BigDecimal.ONE);
			olShip.setPrice(ship.amount);
			olShip.setPriceEntered(ship.amount);
			olShip.setPriceList(ship.amount);
			olShip.setPriceLimit(ship.amount);
			olShip.setLine(lineNo);

			String shipDesc = "Shipping (Shopify)";
			if (!Util.isEmpty(ship.title, true))
				shipDesc += " - " + ship.title;
			olShip.setDescription(shipDesc);

			failureStage = "Guardado de la línea de flete";
			saveOrderLine(olShip);
			lineNo += 10;
		}

        // DISCOUNT
        final DiscountInfo discount = extractDiscountInfo(node);
		// Returns early when there is no discount; a non-zero discount needs a configured discount
		// product.
		if (discount.amount == null || discount.amount.signum() == 0)
			return;

		failureStage = "Preparación de la línea de descuento";
		if (p_Discount_Product_ID <= 0)
			throw new ShopifyImportErrors.Functional(
					"El pedido tiene un descuento y la conexión no tiene "
					+ "un servicio de descuento seleccionado. Configúralo en "
					+ "los parámetros de la conexión.");
		// In hub mode the discount product is looked up with the access filter, so a product the
		// user cannot see is reported as missing.
		final MProduct discountProduct = new Query(
				getCtx(), "M_Product", "M_Product_ID=?", trxName)
				.setClient_ID().setApplyAccessFilter(hubConnectionId > 0)
				.setParameters(p_Discount_Product_ID).first();
		if (discountProduct == null || discountProduct.getM_Product_ID() <= 0)
			throw new ShopifyImportErrors.Functional(
					"El servicio de descuento seleccionado no existe o no "
					+ "es accesible. Revisa ese parámetro de la conexión.");
		if (!ensureProductInPriceList(plvId, discountProduct, discount.amount, trxName))
			throw new ShopifyImportErrors.Functional(
					"El servicio de descuento seleccionado no tiene precio "
					+ "en la lista " + priceListDescription(trxName)
					+ ". Agrega su precio o activa la opción de añadir "
					+ "productos a la lista si faltan.");

		failureStage = "Preparación de la línea de descuento";
        final MOrderLine olDisc = new MOrderLine(order);
        olDisc.setM_Product_ID(p_Discount_Product_ID, true);
        olDisc.setQty(BigDecimal.ONE);
        // The amount is already negative; for example, totalDiscountsSet 1500 gives one unit at
        // -1500.
        olDisc.setPrice(discount.amount);
        olDisc.setPriceEntered(discount.amount);
        olDisc.setPriceList(discount.amount);
        olDisc.setPriceLimit(discount.amount);
        olDisc.setLine(lineNo);

        String discountDesc = "Descuento";
		if (!Util.isEmpty(discount.discountCode, true))
			discountDesc += " - " + discount.discountCode;
        olDisc.setDescription(discountDesc);

		failureStage = "Guardado de la línea de descuento";
		saveOrderLine(olDisc);
    }

	private void saveOrderLine(final MOrderLine line)
	{
		// Standalone runs save as they are. Hub runs clear CLogger's pending exception first, read
		// it back after a failure to find the real cause, and clear it again in the finally block
		// so that a stale cause does not attach to a later save.
		if (hubConnectionId == 0)
		{
			line.saveEx();
			return;
		}
		CLogger.retrieveException();
		try {
			line.saveEx();
		} catch (final AdempiereException failure) {
			final Exception nativeCause = CLogger.retrieveException();
			// A security denial reported through CLogger is thrown again as it is, so doIt ends
			// the run instead of counting a failure.
			if (nativeCause instanceof SecurityException denied) throw denied;
			// Failures other than price-list failures are thrown again, with the CLogger cause
			// attached when the exception has none.
			if (!(failure instanceof ProductNotOnPriceListException)
					&& !(nativeCause instanceof ProductNotOnPriceListException))
			{
				if (nativeCause != null && failure.getCause() == null)
					throw new AdempiereException(failure.getMessage(), nativeCause);
				throw failure;
			}
			// Reading the price-list name can itself be denied; the message then falls back to a
			// generic label.
			String priceList;
			try {
				priceList = priceListDescription(line.get_TrxName());
			} catch (final SecurityException unavailable) {
				priceList = "seleccionada";
			}
			final String action = p_AutoAddToPL
					? "La carga automática de precios está activada. Revisa "
					+ "la versión activa y agrega o corrige el precio del "
					+ "producto."
					: "Agrega el precio del producto a esa versión o activa "
					+ "la opción de añadir precios faltantes.";
			throw new ShopifyImportErrors.Functional(
					"Eureka no encontró un precio válido en la lista "
					+ priceList + " para el "
					+ documentDate(line.getDateOrdered()) + ". " + action,
					nativeCause == null ? failure : nativeCause);
		} finally {
			CLogger.retrieveException();
		}
	}

    // =========================================================
    // SHOPIFY HTTP / AUTH / QUERY
    // =========================================================
    // Acepta el dominio solo o como URL con protocolo y barra final
    private String normalizeShopDomain(final String rawDomain) {
		if (Util.isEmpty(rawDomain, true))
			throw new AdempiereException("Dominio Shopify vacío");

        String domain = rawDomain.trim().toLowerCase(Locale.ROOT);
        if (domain.startsWith("https://"))
            domain = domain.substring("https://".length());
        else if (domain.startsWith("http://"))
            domain = domain.substring("http://".length());

        final int slash = domain.indexOf('/');
		if (slash >= 0)
			domain = domain.substring(0, slash);
        while (domain.endsWith(".")) {
			domain = domain.substring(0, domain.length() - 1);
		}

        if (!domain.matches("^[a-z0-9][a-z0-9-]*\\.myshopify\\.com$"))
            throw new AdempiereException("Dominio Shopify inválido. Debe usar el dominio permanente <tienda>.myshopify.com, sin protocolo ni rutas.");

        return domain;
    }

	/**
	 * Synchronized with invalidateAccessToken, so the token and its expiry are read and replaced
	 * together. A token that expires within 300 seconds is not reused; for example, a new
	 * 86399-second token is reused for about 86099 seconds.
	 */
	private synchronized String getValidAccessToken(final HttpClient http) throws Exception {
		final boolean tokenIsUsable = !Util.isEmpty(accessToken, true)
				&& accessTokenExpiresAt != null
				&& Instant.now().plusSeconds(TOKEN_EXPIRY_SAFETY_SECONDS)
						.isBefore(accessTokenExpiresAt);
		if (tokenIsUsable)
			return accessToken;
		return requestAccessToken(http);
	}

	/**
	 * Clearing both fields forces the next getValidAccessToken call to request a new token.
	 */
	private synchronized void invalidateAccessToken() {
		accessToken = "";
		accessTokenExpiresAt = Instant.EPOCH;
	}

	/**
	 * Posts a client_credentials form with the URL-encoded client id and secret. Status 429 or 5xx
	 * is retried up to MAX_HTTP_ATTEMPTS times; any other failure status throws at once.
	 */
	private String requestAccessToken(final HttpClient http) throws Exception {
		final String tokenUrl = "https://" + shopDomain + "/admin/oauth/access_token";

		final String formBody = "grant_type=client_credentials"
				+ "&client_id=" + urlEncode(shopifyClientId)
				+ "&client_secret=" + urlEncode(shopifyClientSecret);

		final HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(tokenUrl))
				.timeout(SHOPIFY_HTTP_TIMEOUT)
				.header("Content-Type", "application/x-www-form-urlencoded")
				.header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(formBody, StandardCharsets.UTF_8))
				.build();

		HttpResponse<String> response = null;
		for (int attempt = 1; attempt <= MAX_HTTP_ATTEMPTS; attempt++) {
			response = http.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() >= 200 && response.statusCode() < 300) break;
			if (!isRetryableHttpStatus(response.statusCode()) || attempt == MAX_HTTP_ATTEMPTS)
				throw buildTokenRequestException(response);
			sleepBeforeRetry(response, attempt);
		}
		// Checked again after the loop so that a missing or failed response can never reach the
		// parser.
		if (response == null || response.statusCode() < 200 || response.statusCode() >= 300)
			throw new AdempiereException("Shopify no respondió correctamente al solicitar el token de acceso");

		final JsonObject json;
		try {
			json = parseJson(response.body());
		} catch (final Exception e) {
			throw new AdempiereException(
					"Respuesta inválida de Shopify al solicitar token: " + sanitizeShopifyResponse(response.body()), e);
		}

		// A missing or non-positive expires_in falls back to DEFAULT_TOKEN_EXPIRES_IN_SECONDS.
		final String newAccessToken = optString(json, "access_token");
		final String grantedScopes = optString(json, "scope");
		final long expiresIn = getPositiveLong(json, "expires_in", DEFAULT_TOKEN_EXPIRES_IN_SECONDS);

		if (Util.isEmpty(newAccessToken, true))
			throw new AdempiereException("Shopify no devolvió access_token. Respuesta: " + sanitizeShopifyResponse(response.body()));

		// Scopes are checked before the token is cached, so a token without the required
		// permissions is never stored for reuse.
		validateGrantedScopes(grantedScopes);
		accessToken = newAccessToken;
		accessTokenExpiresAt = Instant.now().plusSeconds(expiresIn);

		return accessToken;
	}

	/**
	 * Hub runs hand the body to HubShopify.readOrders. Standalone runs retry on 429 and 5xx, and
	 * return the last response once attempts run out or the status is not retryable; the caller
	 * handles non-200 responses.
	 */
	protected HttpResponse<String> sendShopifyGraphQLRequest(final HttpClient http, final String url,
			final String requestBody) throws Exception
	{
		if (hubConnectionId > 0)
			return HubShopify.readOrders(getCtx(), hubConnectionId, requestBody, hubSession);
		boolean refreshedAfterUnauthorized = false;
		for (int attempt = 1; attempt <= MAX_HTTP_ATTEMPTS; attempt++) {
			final String token = getValidAccessToken(http);
			final HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(url))
					.timeout(SHOPIFY_HTTP_TIMEOUT)
					.header("Content-Type", "application/json")
					.header("Accept", "application/json")
					.header("X-Shopify-Access-Token", token)
					.POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8))
					.build();
			final HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
			// The first 401 clears the cached token and retries without counting the attempt, so
			// at most one extra request is sent; a second 401 is returned to the caller.
			if (response.statusCode() == 401 && !refreshedAfterUnauthorized) {
				invalidateAccessToken();
				refreshedAfterUnauthorized = true;
				attempt--;
				continue;
			}
			if (!isRetryableHttpStatus(response.statusCode()) || attempt >= MAX_HTTP_ATTEMPTS) return response;
			sleepBeforeRetry(response, attempt);
		}
		throw new AdempiereException("No fue posible completar la solicitud GraphQL a Shopify");
	}

	/**
	 * Only rate limiting (429) and the 500, 502, 503 and 504 server errors are retried; every
	 * other status is final.
	 */
	private boolean isRetryableHttpStatus(final int statusCode) {
		return statusCode == 429 || statusCode == 500 || statusCode == 502
				|| statusCode == 503 || statusCode == 504;
	}

	private void sleepBeforeRetry(final HttpResponse<?> response, final int attempt)
			throws InterruptedException {
		// With no header, the wait is 2 seconds times the attempt, for example 4 seconds before
		// the third attempt. A numeric Retry-After replaces that value with at least 1 second, and
		// the wait is capped at 30 seconds, so "120" waits 30 seconds.
		long retryAfterSeconds = DEFAULT_RETRY_AFTER_SECONDS * Math.max(1, attempt);
		final String retryAfter = response.headers().firstValue("Retry-After").orElse(null);
		if (!Util.isEmpty(retryAfter, true)) {
			try {
				retryAfterSeconds = Math.max(1L, Long.parseLong(retryAfter.trim()));
			} catch (final NumberFormatException ignored) {
				// Keep the bounded local backoff when the header is not numeric.
			}
		}
		final long waitMillis = Math.min(30_000L, retryAfterSeconds * 1_000L);
		Thread.sleep(waitMillis);
	}

	/**
	 * Picks a clearer message from known error codes in the sanitized body; the body is masked
	 * before it goes into any exception text.
	 */
	private AdempiereException buildTokenRequestException(final HttpResponse<String> response) {
		final String body = sanitizeShopifyResponse(response != null ? response.body() : null);
		final int status = response != null ? response.statusCode() : 0;

		if (body.contains("shop_not_permitted")) {
			return new AdempiereException("Shopify rechazó client_credentials para la tienda. "
					+ "La app debe estar instalada y la app y la tienda deben pertenecer a la misma organización de Shopify. "
					+ "HTTP=" + status + " " + body);
		}

		if (body.contains("invalid_client")) {
			return new AdempiereException("Shopify rechazó el Client ID o Client Secret. "
					+ "Revise AD_Ref_List.Description y AD_Ref_List.Help para la configuración seleccionada. "
					+ "HTTP=" + status + " " + body);
		}

		return new AdempiereException("Error al solicitar token temporal a Shopify. HTTP=" + status + " " + body);
	}

	/**
	 * The comma-separated scopes are trimmed and lowercased before read_orders, read_customers and
	 * read_products are checked. A DateFrom more than 60 days back also needs read_all_orders.
	 */
	private void validateGrantedScopes(final String grantedScopes) {
		if (Util.isEmpty(grantedScopes, true)) {
			throw new AdempiereException("Shopify no informó los permisos concedidos al token");
		}

		final Set<String> scopes = new HashSet<>();
		for (String scope : grantedScopes.split(",")) {
			if (!Util.isEmpty(scope, true)) {
				scopes.add(scope.trim().toLowerCase(Locale.ROOT));
			}
		}

		final List<String> missingScopes = new ArrayList<>();
		final String[] requiredScopes = {"read_orders", "read_customers", "read_products"};
		for (String requiredScope : requiredScopes) {
			if (!scopes.contains(requiredScope)) {
				missingScopes.add(requiredScope);
			}
		}

		if (!missingScopes.isEmpty()) {
			throw new AdempiereException("El token Shopify no incluye los permisos requeridos: "
					+ String.join(",", missingScopes)
					+ ". Permisos concedidos: "
					+ String.join(",", scopes));
		}

		final Instant sixtyDaysAgo = Instant.now().minus(Duration.ofDays(60));
		if (p_DateFrom != null && p_DateFrom.toInstant().isBefore(sixtyDaysAgo)
				&& !scopes.contains("read_all_orders")) {
			throw new AdempiereException("El rango solicitado incluye órdenes de más de 60 días, pero el token no incluye read_all_orders. "
					+ "Permisos concedidos: " + String.join(",", scopes));
		}
	}

	/**
	 * Missing, null, unparseable, zero and negative values all yield the default.
	 */
	private long getPositiveLong(final JsonObject obj, final String prop, final long defaultValue) {
		if (obj == null || !obj.has(prop) || obj.get(prop).isJsonNull()) return defaultValue;
		try {
			final long value = obj.get(prop).getAsLong();
			return value > 0 ? value : defaultValue;
		} catch (final Exception e) {
			return defaultValue;
		}
	}

	/**
	 * A null value is encoded as an empty string, so the form never contains the text "null".
	 */
	private String urlEncode(final String value) {
		return URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8);
	}

	/**
	 * Masks the configured secret, the cached token and any access_token JSON value, then cuts the
	 * body to 2000 characters with "..." appended.
	 */
	private String sanitizeShopifyResponse(final String body) {
		if (body == null) return "(sin cuerpo)";
		String sanitized = body;
		if (!Util.isEmpty(shopifyClientSecret, true)) {
			sanitized = sanitized.replace(shopifyClientSecret, "***");
		}
		if (!Util.isEmpty(accessToken, true)) {
			sanitized = sanitized.replace(accessToken, "***");
		}
		sanitized = sanitized.replaceAll("(?i)(\\\"access_token\\\"\\s*:\\s*\\\")[^\\\"]+(\\\")", "$1***$2");
		int maxLength = 2000;
		if (sanitized.length() > maxLength) {
			sanitized = sanitized.substring(0, maxLength) + "...";
		}
		return sanitized;
	}

    /**
     * Orders are sorted by creation time ascending and paged with $first and $cursor. When
     * flappProfile is set, the query also asks for tags and shipping code and source. Each order
     * reads at most 100 line items and 100 shipping lines.
     */
    private String buildGraphQLQuery() {
        return "query ListOrders($first:Int!,$cursor:String,$query:String){"
                + "  orders(first: $first, after: $cursor, query: $query, sortKey: CREATED_AT, reverse: false){"
                + "    edges{"
                + "      cursor"
                + "      node{"
                + "        id name createdAt displayFinancialStatus "+ (flappProfile == null ? "" : " tags ")
                + "        paymentGatewayNames "
                + "        customer{ displayName email } "
                + "        shippingAddress{ name company address1 address2 city province zip country phone } "
                + "        billingAddress{ name company address1 address2 city province zip country phone } "
                + "        shippingLines(first: 100){"
                + "          edges{"
                + "            node{"+(flappProfile == null ? "  title " : "  title code source ")+" "
                + "              originalPriceSet{ shopMoney{ amount currencyCode } } "
                + "              discountedPriceSet{ shopMoney{ amount currencyCode } } "
                + "            }"
                + "          }"
                + "        }"
                + "        lineItems(first: 100){"
                + "          edges{"
                + "            node{"
                + "              quantity "
                + "              originalUnitPriceSet{ shopMoney{ amount currencyCode } } "
                + "              sku variant{ sku } "
                + "            }"
                + "          }"
                + "        }"
                + "        discountCode "
                + "        totalDiscountsSet{shopMoney{amount currencyCode}}"
                + "        transactions{paymentId} "
			+ "      }"
			+ "    }"
			+ "    pageInfo{ hasNextPage endCursor }"
			+ "  }"
			+ "}";
    }

    /**
     * Returns the Shopify name when present, otherwise the GID, and null for a null node.
     */
    private String getOrderRef(final JsonObject node) {
        if (node == null) {
			return null;
		}
        final String orderName = optString(node, "name");
        final String orderId = optString(node, "id");
        return !Util.isEmpty(orderName, true) ? orderName : orderId;
    }

    /**
     * Gives a placeholder for log and report text when the order has neither name nor id.
     */
    private String safeOrderRef(final String orderRef) {
        return !Util.isEmpty(orderRef, true) ? orderRef : "(sin nombre)";
    }

    // =========================================================
    // DUPLICADOS
    // =========================================================
	private boolean existsHubOrder(final String id, final String tx)
	{
		// A GID that does not match the order pattern counts as "not found". Matches are the plain
		// "Shopify: <gid>" description, its numbered mark, or the snapshot prefix, and every match
		// must pass a read-access check before it counts.
		if (id == null || !id.matches("gid://shopify/Order/[0-9]+")) return false;
		try (PreparedStatement statement = DB.prepareStatement(
				"SELECT C_Order_ID FROM adempiere.C_Order WHERE AD_Client_ID=? "
				+ "AND IsSOTrx='Y' AND (Description IN (?,?) OR Description LIKE ?) "
				+ "ORDER BY C_Order_ID", tx)) {
			final String reference = "Shopify: " + id;
			statement.setInt(1, getAD_Client_ID());
			statement.setString(2, reference);
			statement.setString(3, ShopifyOrderNumber.mark(reference));
			statement.setString(4, ShopifyOrderSnapshot.prefix(id) + "%");
			boolean found = false;
			try (ResultSet rows = statement.executeQuery())
			{
				while (rows.next())
				{
					AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_Order"),
							rows.getInt(1), tx);
					found = true;
				}
			}
			return found;
        } catch (final SQLException e) {
			throw new AdempiereException("No se pudo validar el duplicado de Shopify.", e);
        }
    }

	private ImportedOrderRow importCurrentSale(final JsonObject remote, final String tx)
	{
		// Reconciles one current-sales order. An ineligible order is skipped, or sent for review
		// if it was already imported. A new order is created, its total checked, and it is stamped
		// and maybe completed. An existing draft gets a watermark refresh, a completion, or a full
		// line replacement, each behind access, organization, warehouse, draft-state and
		// fingerprint checks.
		final String gid = optString(remote, "id");
		final int existing = findCurrentOrder(gid, tx);
		hubReviewOrder = existing;
		if (!ShopifyOrderSnapshot.eligible(remote))
		{
			if (existing > 0)
				throw new ShopifyOrderSnapshot.ReconciliationRequired(
						"Un pedido existente fue anulado, reembolsado o dejó de cumplir el criterio de venta. "
						+ "Revisa su orden y devolución en Eureka; no se anuló automáticamente.");
			return null;
		}
		final int warehouse = warehouseFor(remote, tx);
		final ShopifyOrderSnapshot snapshot = new ShopifyOrderSnapshot(remote);
		final JsonObject node = snapshot.nativeOrder();
		// Gateway names are copied onto the native node so that importSingleOrder can resolve the
		// tender type.
		if (remote.has("paymentGatewayNames")) node.add("paymentGatewayNames", remote.get("paymentGatewayNames"));
		if (existing == 0)
		{
			final ImportedOrderRow result = importSingleOrder(node, tx, warehouse);
			final MOrder order = new MOrder(getCtx(), result.orderId, tx);
			verifyCurrentTotal(order, snapshot, tx);
			stampCurrentDraft(order, snapshot, tx);
			return finishCurrentOrder(order, snapshot, tx);
		}
		// Updating an existing order needs write access and the current organization, which keeps
		// a run from changing an order owned elsewhere.
		AssistantSecurity.requireRecordWrite(getCtx(), HubPolicy.table("C_Order"), existing, tx);
		final MOrder order = new MOrder(getCtx(), existing, tx);
		if (order.getAD_Org_ID() != getAD_Org_ID())
			throw new SecurityException("La orden existente pertenece a otra organización.");
		if (flappProfile != null && order.getM_Warehouse_ID() != warehouse)
			throw new ShopifyFlappRouting.ReviewRequired(ShopifyFlappRouting.Issue.FLAPP_CHANGED);
		// Same snapshot identity: only refresh the watermark or complete the draft
		if (order.getDescription() != null && order.getDescription().startsWith(snapshot.description + "\nUTC: "))
		{
			// This branch runs when the description already starts with this snapshot's identity,
			// so the lines need no replacement: the watermark may move forward and the draft may
			// be completed.
			final Instant previous = currentWatermark(order.getDescription());
			// Completing needs the auto-complete option, a paid snapshot status and a draft that
			// can still be refreshed.
			final boolean completing = p_AutoComplete && isShopifyOrderPaid(snapshot.status)
					&& canRefreshCurrentDraft(order, snapshot.id);
			if ((snapshot.updatedAt.toInstant().isAfter(previous) || completing)
					&& canRefreshCurrentDraft(order, snapshot.id))
			{
				final List<org.compiere.model.MOrderLine> lines = currentDraftLines(order, tx);
				// A fingerprint mismatch means the draft was edited locally since it was stamped;
				// such a draft is left alone, or raises a ReconciliationRequired when completion
				// was requested.
				if (!order.getDescription().endsWith("\nERP draft v1: " + currentDraftFingerprint(order, lines)))
				{
					if (completing)
						throw new ShopifyOrderSnapshot.ReconciliationRequired(
								"El borrador fue editado en Eureka. Revisa los cambios locales antes "
								+ "de completarlo desde Shopify.");
					return null;
				}
				if (completing)
				{
					// Completion is refused if this snapshot is older than the stored watermark;
					// an equal watermark is allowed.
					if (snapshot.updatedAt.toInstant().isBefore(previous))
						throw new ShopifyOrderSnapshot.ReconciliationRequired(
								"La lectura de Shopify es anterior a la versión importada. "
								+ "Vuelve a consultar antes de completar.");
					requireCurrentDraftConfiguration(order, tx, warehouse);
					requireUnlinkedCurrentDraft(order, tx);
					verifyCurrentTotal(order, snapshot, tx);
				}
				// Only the timestamp between "\nUTC: " and the next newline is replaced. The
				// fingerprint does not cover Description, so the stored fingerprint stays valid
				// after this save.
				if (snapshot.updatedAt.toInstant().isAfter(previous))
				{
					final String description = order.getDescription();
					final int start = description.indexOf("\nUTC: ") + 6;
					final int end = description.indexOf('\n', start);
					order.setDescription(description.substring(0, start) + snapshot.updatedAt.toInstant()
							+ description.substring(end));
					failureStage = "Actualización de la referencia de sincronización";
					order.saveEx();
					hubMetadataUpdated = true;
				}
				if (completing)
				{
					hubOrderUpdated = true;
					return finishCurrentOrder(order, snapshot, tx);
				}
			}
			return null;
		}
		// From here the snapshot identity differs, so the lines are replaced; every guard below
		// runs before anything is deleted.
		if (!canRefreshCurrentDraft(order, snapshot.id))
			throw new ShopifyOrderSnapshot.ReconciliationRequired(
					"El pedido cambió y su orden está procesada o fue importada con otra modalidad. "
					+ "Revisa la orden, despacho y devolución; no se modificó automáticamente.");
		// The incoming snapshot must be strictly newer than the stored watermark; an equal
		// timestamp is rejected.
		requireNewerSnapshot(order.getDescription(), snapshot.updatedAt);
		requireCurrentDraftConfiguration(order, tx, warehouse);
		final List<org.compiere.model.MOrderLine> oldLines = currentDraftLines(order, tx);
		if (!order.getDescription().endsWith("\nERP draft v1: " + currentDraftFingerprint(order, oldLines)))
			throw new ShopifyOrderSnapshot.ReconciliationRequired(
					"El borrador fue editado en Eureka desde la última importación. Revisa los "
					+ "cambios locales antes de sincronizar; no se sobrescribieron.");
		// Lines referenced from any other table block the replacement, because deleting them would
		// break those links.
		requireUnlinkedCurrentDraft(order, tx);
		// The price version is chosen for the snapshot's sale date, not for the original creation
		// date.
		final int plv = getPriceListVersionId(p_M_PriceList_ID, snapshot.saleDate, tx);
		if (plv <= 0)
			throw new ShopifyOrderSnapshot.ReconciliationRequired(
					"No existe una versión de lista de precios para la fecha de procesamiento.");
		final Set<String> missingSkus = collectMissingSkus(node, tx);
		if (!missingSkus.isEmpty())
			throw new ShopifyImportErrors.Functional(
					"No se encontró un producto accesible para los SKU vigentes: "
					+ skuReferences(missingSkus) + ". Verifica sus códigos/SKU y permisos.");
		// With auto-add on, the price check is skipped and createOrderLines adds missing prices.
		final Set<String> missingPrices = p_AutoAddToPL
				? Collections.emptySet()
				: collectProductsWithoutPrice(node, plv, tx);
		if (!missingPrices.isEmpty())
			throw new ShopifyImportErrors.Functional(
					"Los SKU vigentes " + skuReferences(missingPrices)
					+ " no tienen precio en la lista "
					+ priceListDescription(tx) + ". Agrega sus precios o "
					+ "activa la opción de añadir productos a la lista si faltan.");
		failureStage = "Reemplazo de las líneas del borrador";
		// Old lines are deleted before the dates and header are updated and the lines rebuilt; all
		// of this happens in the order transaction, so a later failure rolls it all back.
		for (final org.compiere.model.MOrderLine line : oldLines) line.deleteEx(true);
		order.setDateOrdered(snapshot.saleDate);
		order.setDatePromised(snapshot.saleDate);
		order.setDateAcct(snapshot.saleDate);
		// The purchase-order reference is refreshed only for orders not numbered from Shopify.
		if (!ShopifyOrderNumber.isMarked(order.getDescription()))
			order.setPOReference(ShopifyOrderNumber.purchaseOrderReference(snapshot.name));
		order.set_CustomColumn("AJC_ShopifyFinancialStatus", snapshot.status);
		failureStage = "Actualización de la cabecera del borrador";
		order.saveEx();
		createOrderLines(order, node, plv, tx);
		verifyCurrentTotal(order, snapshot, tx);
		stampCurrentDraft(order, snapshot, tx);
		hubOrderUpdated = true;
		return finishCurrentOrder(order, snapshot, tx);
	}

	private void requireCurrentDraftConfiguration(final MOrder order, final String tx, final int warehouse)
	{
		// The draft must still match the doc type, price list, routed warehouse, sales rep and
		// sales rep partner of the current settings, or it is sent for review.
		if (order.getC_DocTypeTarget_ID() != p_C_DocTypeTarget_ID
				|| order.getM_PriceList_ID() != p_M_PriceList_ID
				|| order.getM_Warehouse_ID() != warehouse
				|| order.getSalesRep_ID() != p_SalesRep_ID
				|| order.getC_BPartner_ID() != getSalesRepBPartner(tx).get_ID())
			throw new ShopifyOrderSnapshot.ReconciliationRequired(
					"Los parámetros del borrador difieren de la tienda. Revisa su configuración antes "
					+ "de actualizarlo o completarlo.");
	}

	private int warehouseFor(final JsonObject order, final String tx)
	{
		// Delegates to ShopifyFlappRouting with the configured warehouse as the default for orders
		// that routing does not assign.
		return ShopifyFlappRouting.warehouse(getCtx(), flappProfile, order, getAD_Org_ID(), p_M_Warehouse_ID, tx);
	}

	private ImportedOrderRow finishCurrentOrder(final MOrder order, final ShopifyOrderSnapshot snapshot, final String tx)
	{
		// Reloads the order so that totals and status reflect the saved lines before completion
		// and the report row.
		final MOrder saved = new MOrder(getCtx(), order.get_ID(), tx);
		final CompletionResult completion = completeIfRequested(saved, snapshot.status);
		AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_BPartner"), saved.getC_BPartner_ID(), tx);
		final MBPartner bp = new MBPartner(getCtx(), saved.getC_BPartner_ID(), tx);
		return new ImportedOrderRow(saved.get_ID(), bp.get_ID(), saved.getDocumentNo(), snapshot.name,
				snapshot.saleDate, bp.getName(), snapshot.status, saved.getDocStatus(),
				completion.status, completion.reason);
	}

	private int findCurrentOrder(final String gid, final String tx)
	{
		// Returns 0 when no order exists, and raises a ReconciliationRequired when more than one
		// matches. A single match is locked with SELECT FOR UPDATE, with a 30-second timeout; if
		// the row has vanished by then, a SecurityException ends the run.
		final String prefix = ShopifyOrderSnapshot.prefix(gid);
		final List<Integer> ids = new ArrayList<>();
		try (PreparedStatement st = DB.prepareStatement(
				"SELECT C_Order_ID FROM adempiere.C_Order WHERE AD_Client_ID=? AND IsSOTrx='Y' AND (Description IN (?,?) OR Description LIKE ?) ORDER BY C_Order_ID", tx))
		{
			final String reference = "Shopify: " + gid;
			st.setInt(1, getAD_Client_ID());
			st.setString(2, reference);
			st.setString(3, ShopifyOrderNumber.mark(reference));
			st.setString(4, prefix + "%");
			try (ResultSet rs = st.executeQuery())
			{
				while (rs.next())
				{
					final int id = rs.getInt(1);
					AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_Order"), id, tx);
					ids.add(id);
				}
			}
			if (ids.size() > 1)
				throw new ShopifyOrderSnapshot.ReconciliationRequired(
						"Hay más de una orden para el mismo ID de Shopify; revisa los duplicados antes de sincronizar.");
			if (ids.isEmpty()) return 0;
			final int id = ids.get(0);
			try (PreparedStatement lock = DB.prepareStatement(
					"SELECT C_Order_ID FROM adempiere.C_Order WHERE C_Order_ID=? AND AD_Client_ID=? AND IsSOTrx='Y' FOR UPDATE", tx))
			{
				lock.setQueryTimeout(30);
				lock.setInt(1, id);
				lock.setInt(2, getAD_Client_ID());
				try (ResultSet rs = lock.executeQuery())
				{
					if (!rs.next()) throw new SecurityException("La orden cambió durante la importación.");
				}
			}
			return id;
		}
		catch (final SQLException ex)
		{
			throw new AdempiereException("No se pudo reservar el borrador de Shopify.", ex);
		}
	}

	private boolean canRefreshCurrentDraft(final MOrder order, final String gid)
	{
		// Refresh is allowed only for a draft ("DR") carrying this GID's snapshot prefix and not
		// processed, processing, posted, delivered or invoiced.
		return order.getDescription() != null && order.getDescription().startsWith(ShopifyOrderSnapshot.prefix(gid))
				&& "DR".equals(order.getDocStatus())
				&& !order.isProcessed() && !order.isProcessing() && !order.isPosted()
				&& !order.isDelivered() && !order.isInvoiced();
	}

	private List<org.compiere.model.MOrderLine> currentDraftLines(final MOrder order, final String tx)
	{
		final List<org.compiere.model.MOrderLine> lines = new ArrayList<>();
		// Locks the lines with SELECT FOR UPDATE in line-id order, which also keeps the
		// fingerprint input order stable; each line needs write access and must have no delivered,
		// invoiced or reserved quantity.
		try (PreparedStatement st = DB.prepareStatement(
				"SELECT C_OrderLine_ID FROM adempiere.C_OrderLine WHERE C_Order_ID=? AND AD_Client_ID=? ORDER BY C_OrderLine_ID FOR UPDATE", tx))
		{
			st.setQueryTimeout(30);
			st.setInt(1, order.get_ID());
			st.setInt(2, getAD_Client_ID());
			try (ResultSet rs = st.executeQuery())
			{
				while (rs.next())
				{
					final int id = rs.getInt(1);
					AssistantSecurity.requireRecordWrite(getCtx(), HubPolicy.table("C_OrderLine"), id, tx);
					final org.compiere.model.MOrderLine line = new org.compiere.model.MOrderLine(getCtx(), id, tx);
					if (line.getQtyDelivered().signum() != 0 || line.getQtyInvoiced().signum() != 0
							|| line.getQtyReserved().signum() != 0)
						throw new ShopifyOrderSnapshot.ReconciliationRequired(
								"El borrador conserva unidades reservadas, entregadas o facturadas. Revisa sus "
								+ "documentos antes de sincronizar.");
					lines.add(line);
				}
			}
			return lines;
		}
		catch (final SQLException ex)
		{
			throw new AdempiereException("No se pudieron validar las líneas del borrador.", ex);
		}
	}

	private void requireUnlinkedCurrentDraft(final MOrder order, final String tx)
	{
		// Finds every base table in the adempiere schema with a c_orderline_id column, other than
		// c_orderline itself. The table name is checked against a lowercase identifier pattern
		// before it is concatenated into the probe query.
		final List<String> tables = new ArrayList<>();
		try (PreparedStatement st = DB.prepareStatement(
				"SELECT c.table_name FROM information_schema.columns c "
				+ "JOIN information_schema.tables t ON t.table_schema=c.table_schema AND t.table_name=c.table_name "
				+ "WHERE c.table_schema='adempiere' AND c.column_name='c_orderline_id' "
				+ "AND c.table_name<>'c_orderline' AND t.table_type='BASE TABLE' ORDER BY c.table_name", tx);
				ResultSet rs = st.executeQuery())
		{
			while (rs.next())
			{
				final String table = rs.getString(1);
				if (!table.matches("[a-z][a-z0-9_]*"))
					throw new SecurityException("La estructura de dependencias no es válida.");
				tables.add(table);
			}
		}
		catch (final SQLException ex)
		{
			throw new AdempiereException("No se pudieron verificar las dependencias del borrador.", ex);
		}
		// Each probe stops at the first referencing row; any hit raises a ReconciliationRequired
		// and the draft is left unchanged.
		for (final String table : tables)
			try (PreparedStatement st = DB.prepareStatement(
					"SELECT 1 FROM adempiere." + table + " dependent "
					+ "WHERE dependent.C_OrderLine_ID IN (SELECT C_OrderLine_ID FROM adempiere.C_OrderLine "
					+ "WHERE C_Order_ID=? AND AD_Client_ID=?) LIMIT 1", tx))
			{
				st.setQueryTimeout(30);
				st.setInt(1, order.get_ID());
				st.setInt(2, getAD_Client_ID());
				try (ResultSet rs = st.executeQuery())
				{
					if (rs.next())
						throw new ShopifyOrderSnapshot.ReconciliationRequired(
								"El borrador tiene documentos o dependencias vinculadas a sus líneas. Revisa sus "
								+ "relaciones antes de sincronizar; se conservaron todos los vínculos.");
				}
			}
			catch (final SQLException ex)
			{
				throw new AdempiereException("No se pudieron verificar las dependencias del borrador.", ex);
			}
	}

	private void verifyCurrentTotal(final MOrder order, final ShopifyOrderSnapshot snapshot, final String tx)
	{
		// Requires a tax-included order in CLP whose grand total, rounded half-up to whole units,
		// equals the snapshot total rounded the same way; for example, 10990.4 against 10990
		// passes, while 10990.5 rounds to 10991 and fails.
		failureStage = "Validación del total de la nota de venta";
		final MOrder saved = new MOrder(getCtx(), order.get_ID(), tx);
		if (!saved.isTaxIncluded() || !"CLP".equals(DB.getSQLValueStringEx(tx,
				"SELECT ISO_Code FROM adempiere.C_Currency WHERE C_Currency_ID=?", saved.getC_Currency_ID()))
				|| saved.getGrandTotal().setScale(0, java.math.RoundingMode.HALF_UP)
				.compareTo(snapshot.total.setScale(0, java.math.RoundingMode.HALF_UP)) != 0)
			throw new ShopifyOrderSnapshot.ReconciliationRequired(
					"El total calculado por Eureka no coincide con la venta vigente. Revisa IVA, precios y "
					+ "redondeo; se revirtió este pedido.");
	}

	private void stampCurrentDraft(final MOrder order, final ShopifyOrderSnapshot snapshot, final String tx)
	{
		failureStage = "Guardado de la referencia de sincronización";
		// Builds the description as the snapshot identity, "\nUTC: " and the update instant,
		// keeping a ShopifyOrderNumber mark if present, then "\nERP draft v1: " and a 64-character
		// hex fingerprint. The fingerprint is computed after the lines are saved, and a result
		// over 255 characters is rejected.
		final MOrder saved = new MOrder(getCtx(), order.get_ID(), tx);
		final String fingerprint = currentDraftFingerprint(saved, currentDraftLines(saved, tx));
		String description = snapshot.description + "\nUTC: " + snapshot.updatedAt.toInstant();
		if (ShopifyOrderNumber.isMarked(saved.getDescription())) description = ShopifyOrderNumber.mark(description);
		description += "\nERP draft v1: " + fingerprint;
		if (description.length() > 255)
			throw new ShopifyOrderSnapshot.ReconciliationRequired(
					"La identidad de sincronización excede el espacio del documento; no se confirmó el pedido.");
		saved.setDescription(description);
		saved.saveEx();
	}

	private void requireNewerSnapshot(final String description, final Timestamp incoming)
	{
		// Equal timestamps are rejected as well, so only strictly newer reads replace lines.
		if (!incoming.toInstant().isAfter(currentWatermark(description)))
			throw new ShopifyOrderSnapshot.ReconciliationRequired(
					"La lectura de Shopify no es posterior a la versión importada. Vuelve a consultar "
					+ "los cambios antes de actualizar el borrador.");
	}

	private Instant currentWatermark(final String description)
	{
		try {
			// indexOf returns -1 when the marker is absent, giving start 5, which fails the start
			// < 6 test; a missing newline after the timestamp fails end < start. Both cases, and
			// an unparseable instant, become a ReconciliationRequired.
			final int start = description.indexOf("\nUTC: ") + 6;
			final int end = description.indexOf('\n', start);
			if (start < 6 || end < start) throw new IllegalArgumentException();
			return Instant.parse(description.substring(start, end));
		} catch (final RuntimeException ex) {
			throw new ShopifyOrderSnapshot.ReconciliationRequired(
					"La lectura de Shopify no es posterior a la versión importada. Vuelve a consultar "
					+ "los cambios antes de actualizar el borrador.");
		}
	}

	private String currentDraftFingerprint(final MOrder order, final List<org.compiere.model.MOrderLine> lines)
	{
		// Serializes the listed header columns, then each line's columns in the given order, to a
		// JSON array; nulls become "null". The SHA-256 hex of that text is the fingerprint. Header
		// Description is not included, which lets the watermark change without invalidating the
		// fingerprint.
		final JsonArray state = new JsonArray();
		for (final String column : new String[] {"C_BPartner_ID", "C_BPartner_Location_ID", "AD_User_ID",
				"C_DocTypeTarget_ID", "M_PriceList_ID", "M_Warehouse_ID", "SalesRep_ID", "DateOrdered",
				"DatePromised", "DateAcct", "POReference", "C_Currency_ID", "IsTaxIncluded",
				"PaymentRule", "C_PaymentTerm_ID", "DeliveryRule", "FreightCostRule", "DeliveryViaRule",
				"GrandTotal", "AJC_ShopifyFinancialStatus", "AJ_TenderTypeRef"})
			state.add(String.valueOf(order.get_Value(column)));
		for (final org.compiere.model.MOrderLine line : lines)
		{
			final JsonArray value = new JsonArray();
			for (final String column : new String[] {"Line", "M_Product_ID", "C_UOM_ID",
					"M_AttributeSetInstance_ID", "M_Warehouse_ID", "QtyOrdered", "QtyEntered",
					"PriceActual", "PriceEntered", "PriceList", "PriceLimit", "C_Tax_ID",
					"LineNetAmt", "Description"})
				value.add(String.valueOf(line.get_Value(column)));
			state.add(value);
		}
		try {
			return java.util.HexFormat.of().formatHex(java.security.MessageDigest
					.getInstance("SHA-256").digest(state.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (final java.security.NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

    /**
     * Busca por documentNo igual a la referencia Shopify.
     */
    private boolean existsOrderByExternalRef(final String shopifyOrderName, final String trxName) {
        // A blank name never matches, so orders without a name are never skipped as duplicates
        // here.
        if (Util.isEmpty(shopifyOrderName, true)) {
			return false;
		}
        // Matches the order name exactly as DocumentNo, among active sales orders of this client.
        // In hub mode the access filter also applies.
        final String where = "IsSOTrx='Y' AND DocumentNo = ?";
        return new Query(getCtx(), "C_Order", where, trxName)
                .setClient_ID()
				.setApplyAccessFilter(hubConnectionId > 0)
                .setOnlyActiveRecords(true)
                .setParameters(shopifyOrderName)
                .match();
    }

    // =========================================================
    // BPARTNER + CONTACT (desde Vendedor)
    // =========================================================
    private static final class BPartnerContactRef {
        /**
         * adUserId is 0 when the Shopify order has no usable email, and then no contact is set on
         * the order.
         */
        final MBPartner bp;
        final int adUserId;

        BPartnerContactRef(final MBPartner bp, final int adUserId) {
            this.bp = bp;
            this.adUserId = adUserId;
        }
    }

    private BPartnerContactRef getBPartnerAndContactBySalesRep(
            final String email,
            final String displayName,
            final String addressComment,
            final String trxName
    ) {
        // Looks up a contact by normalized email under the sales rep's partner and creates one
        // when none exists; a blank email yields no contact.
        final MBPartner bp = getSalesRepBPartner(trxName);
        final String key = normalizeEmail(email);

        int contactId = 0;
        if (!Util.isEmpty(key, true)) {
            contactId = getContactIdByEmail(bp.getC_BPartner_ID(), key, trxName);
            if (contactId <= 0) {
                contactId = createContactForBPartner(bp, key, displayName, addressComment, trxName);
            }
        }

        return new BPartnerContactRef(bp, contactId);
    }

    private void validateSalesRepBPartner(final String trxName) {
        // Called only for its exceptions: it fails when the sales rep or its partner is missing.
        getSalesRepBPartner(trxName);
    }

    private void validateADUserTypeColumn(final String trxName) {
        // Checks the application dictionary rather than the database, because set_CustomColumn
        // writes through the model and needs the column registered there.
        final String sql = "SELECT COUNT(1) FROM AD_Column c "
                + "INNER JOIN AD_Table t ON t.AD_Table_ID = c.AD_Table_ID "
                + "WHERE t.TableName=? AND c.ColumnName=? AND c.IsActive='Y'";
        final int count = DB.getSQLValueEx(trxName, sql, "AD_User", COL_USER_TYPE);
        if (count <= 0) {
            throw new AdempiereException("No existe la columna AD_User." + COL_USER_TYPE + ". No se puede crear contacto con tipo " + USER_TYPE_WEB + ".");
        }
    }

    private boolean isShopifyOrderPaid(final String financialStatus) {
        // For example, " paid " counts as paid, while null, blank or any other status does not.
        return !Util.isEmpty(financialStatus, true)
                && SHOPIFY_FINANCIAL_STATUS_PAID.equalsIgnoreCase(financialStatus.trim());
    }

    private MBPartner getSalesRepBPartner(final String trxName) {
		// In hub mode, read access to the sales rep user and to its partner is checked before
		// either is loaded.
		if (hubConnectionId > 0)
			AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("AD_User"), p_SalesRep_ID, trxName);
        final MUser salesRep = new MUser(getCtx(), p_SalesRep_ID, trxName);
        if (salesRep.getAD_User_ID() <= 0) {
            throw new AdempiereException("No existe vendedor/usuario AD_User_ID=" + p_SalesRep_ID);
        }

        final int cBPartnerId = salesRep.getC_BPartner_ID();
        if (cBPartnerId <= 0) {
            throw new AdempiereException("El vendedor AD_User_ID=" + p_SalesRep_ID + " no tiene Socio de Negocio asociado");
        }

		if (hubConnectionId > 0)
			AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_BPartner"), cBPartnerId, trxName);
        final MBPartner bp = new MBPartner(getCtx(), cBPartnerId, trxName);
        if (bp.getC_BPartner_ID() <= 0) {
            throw new AdempiereException("No existe Socio de Negocio asociado al vendedor AD_User_ID=" + p_SalesRep_ID + ", C_BPartner_ID=" + cBPartnerId);
        }

        return bp;
    }

    private String normalizeEmail(final String email) {
        if (Util.isEmpty(email, true)) {
            return null;
        }
        // A blank email becomes null, which the caller treats as "no contact".
        return email.trim().toLowerCase();
    }

    private int getContactIdByEmail(final int cBPartnerId, final String email, final String trxName) {
		if (cBPartnerId <= 0 || Util.isEmpty(email, true))
			return 0;
		// Matches an active contact of the partner by lowercased email; if several match, the
		// first returned is used.
		final MUser user = new Query(getCtx(), "AD_User",
                "C_BPartner_ID=? AND LOWER(EMail)=?", trxName)
                .setClient_ID()
				.setApplyAccessFilter(hubConnectionId > 0)
                .setOnlyActiveRecords(true)
                .setParameters(cBPartnerId, email.trim().toLowerCase())
                .first();

        return (user != null) ? user.getAD_User_ID() : 0;
    }

    private int createContactForBPartner(
            final MBPartner bp,
            final String email,
            final String displayName,
            final String addressComment,
            final String trxName
    ) {
        if (bp == null || bp.getC_BPartner_ID() <= 0) {
            throw new AdempiereException("No se puede crear contacto Shopify: Socio de Negocio inválido");
        }

        if (Util.isEmpty(email, true)) {
            return 0;
        }

        // The contact name is the title-cased Shopify display name, or the email when that is
        // blank.
        String contactName = toTitleCase(displayName);
        if (Util.isEmpty(contactName, true)) {
            contactName = email.trim().toLowerCase();
        }

        final MUser user = new MUser(getCtx(), 0, trxName);
        user.setAD_Org_ID(getAD_Org_ID());
        user.setC_BPartner_ID(bp.getC_BPartner_ID());

        user.setName(contactName);
        user.setEMail(email.trim().toLowerCase());
        if (!Util.isEmpty(addressComment, true)) {
            // Guarda la dirección de Shopify en los comentarios del contacto.
            user.setComments(addressComment);
        }

        // Campo personalizado: AD_User.Type = 'WEB'
        user.set_CustomColumn(COL_USER_TYPE, USER_TYPE_WEB);

        // The contact is saved in the order transaction, so it is rolled back if the order fails.
        user.saveEx();
        return user.getAD_User_ID();
    }

    private int getDefaultLocationId(final MBPartner bp) {
		// Hub runs pick the lowest-id active location that passes the access SQL and then check
		// read access to it; standalone runs take the first location the partner returns.
		if (hubConnectionId > 0) {
			final String sql = HubPolicy.require(getCtx(), false).addAccessSQL(
					"SELECT C_BPartner_Location_ID FROM C_BPartner_Location "
					+ "WHERE AD_Client_ID=? AND C_BPartner_ID=? AND IsActive='Y'",
					"C_BPartner_Location", true, false) + " ORDER BY C_BPartner_Location_ID";
			final int id = DB.getSQLValueEx(bp.get_TrxName(), sql,
					getAD_Client_ID(), bp.getC_BPartner_ID());
			if (id > 0)
				AssistantSecurity.requireRecordRead(getCtx(),
						HubPolicy.table("C_BPartner_Location"), id, bp.get_TrxName());
			return id > 0 ? id : 0;
		}
		final MBPartnerLocation[] locs = bp.getLocations(false);
		final int id = (locs != null && locs.length > 0)
				? locs[0].getC_BPartner_Location_ID() : 0;
		if (hubConnectionId > 0 && id > 0)
			AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_BPartner_Location"), id);
		return id;
    }

    // =========================================================
    // PRICE LIST VERSION + PRODUCT PRICE
    // =========================================================
    private int getPriceListVersionId(final int priceListId, final Timestamp when, final String trxName) {
        // Chooses the newest active version valid on the date, breaking ties by the highest id.
        // When no row exists the result is not positive, and callers treat that as missing.
        final String sql =
                "SELECT plv.M_PriceList_Version_ID "
                        + "FROM M_PriceList_Version plv "
                        + "WHERE plv.M_PriceList_ID=? "
                        + "AND plv.IsActive='Y' "
                        + "AND plv.ValidFrom <= ? "
                        + "ORDER BY plv.ValidFrom DESC, plv.M_PriceList_Version_ID DESC";
        final int id = DB.getSQLValue(trxName, sql, priceListId, when);
		if (hubConnectionId > 0 && id > 0)
			AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("M_PriceList_Version"), id, trxName);
		return id;
    }

	private String priceListDescription(final String tx)
	{
		// Formats the name in quotes with its id, for example “Retail” (ID 5), or "seleccionada
		// (ID 5)" when the name is blank. Hub runs check read access first and set
		// failurePriceListShown.
		if (hubConnectionId > 0)
		{
			AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("M_PriceList"),
					p_M_PriceList_ID, tx);
			HubPolicy.columns(getCtx(), "M_PriceList", false, "Name");
			failurePriceListShown = true;
		}
		final String name = DB.getSQLValueStringEx(tx,
				"SELECT Name FROM adempiere.M_PriceList "
				+ "WHERE M_PriceList_ID=? AND AD_Client_ID=?",
				p_M_PriceList_ID, getAD_Client_ID());
		return (name == null || name.isBlank()
				? "seleccionada" : "“" + ShopifyImportErrors.reference(name) + "”")
				+ " (ID " + p_M_PriceList_ID + ")";
	}

	private static String skuReferences(final Set<String> values)
	{
		// Sorts the SKUs and lists at most 10; for 13 SKUs it lists the first 10 and then adds "y
		// 3 más".
		final StringJoiner result = new StringJoiner(", ");
		int count = 0;
		for (final String value : new TreeSet<>(values))
		{
			if (count++ >= 10) break;
			result.add(ShopifyImportErrors.reference(value));
		}
		if (values.size() > 10)
			result.add("y " + (values.size() - 10) + " más");
		return result.toString();
	}

	/**
	 * Formats the date as dd/MM/yyyy in the JVM's local time zone.
	 */
	private static String documentDate(final Timestamp value)
	{
		return value.toLocalDateTime().toLocalDate().format(
				DateTimeFormatter.ofPattern("dd/MM/yyyy"));
	}

    /**
     * Only active price rows count; hub runs also apply the access filter, so a price the user
     * cannot see counts as missing.
     */
    private boolean hasProductPrice(final int plvId, final int productId, final String trxName) {
        final String where = "M_PriceList_Version_ID=? AND M_Product_ID=?";
        return new Query(getCtx(), "M_ProductPrice", where, trxName)
                .setOnlyActiveRecords(true)
				.setApplyAccessFilter(hubConnectionId > 0)
                .setParameters(plvId, productId)
                .match();
    }

    /**
     * List, standard and limit prices all take the Shopify price, so no margin or discount is
     * stored; a null price becomes zero.
     */
    private void createProductPrice(final int plvId, final int productId, BigDecimal price, final String trxName) {
        if (price == null) {
			price = BigDecimal.ZERO;
		}
        final MProductPrice pp = new MProductPrice(getCtx(), 0, trxName);
        pp.setM_PriceList_Version_ID(plvId);
        pp.setM_Product_ID(productId);
        pp.setPriceList(price);
        pp.setPriceStd(price);
        pp.setPriceLimit(price);
		failureStage = "Creación del precio faltante en la lista de venta";
		pp.saveEx();
    }

    /**
     * Returns false only when the price is missing and auto-add is off; with auto-add on, the
     * missing price is created and the method returns true.
     */
    private boolean ensureProductInPriceList(final int plvId, final MProduct product, final BigDecimal price, final String trxName) {
        if (hasProductPrice(plvId, product.getM_Product_ID(), trxName)) {
            return true;
        }

        if (p_AutoAddToPL) {
            createProductPrice(plvId, product.getM_Product_ID(), price, trxName);
            return true;
        }

        return false;
    }

    /**
     * Returns the uppercased, trimmed SKUs that resolve to no product; each line with a blank SKU
     * adds one "(SKU vacío)" entry, and the set removes duplicates.
     */
    private Set<String> collectMissingSkus(final JsonObject orderNode, final String trxName) {
        final Set<String> missing = new HashSet<>();

        if (orderNode == null) {
			return missing;
		}

        final JsonObject lineItems = optObject(orderNode, "lineItems");
        final JsonArray liEdges = lineItems != null ? lineItems.getAsJsonArray("edges") : null;
		if (liEdges == null) {
			return missing;
		}

		for (final JsonElement liEdgeElem : liEdges) {
            final JsonObject liEdge = (liEdgeElem != null && liEdgeElem.isJsonObject()) ? liEdgeElem.getAsJsonObject() : null;
            final JsonObject liNode = optObject(liEdge, "node");
			if (liNode == null) {
				continue;
			}

            String sku = optString(liNode, "sku");
            if (sku == null) {
                final JsonObject variant = optObject(liNode, "variant");
                sku = optString(variant, "sku");
            }

            if (!Util.isEmpty(sku, true) && getProductBySKU(sku, trxName) != null) {
                continue;
            }
            final String key = Util.isEmpty(sku, true) ? "(SKU vacío)" : sku.trim().toUpperCase();
            missing.add(key);
        }

        return missing;
    }

    /**
     * Only active products are considered, and unknown SKUs are left to collectMissingSkus; each
     * entry is the uppercased SKU, or "ID:" plus the product id when the SKU is blank.
     */
    private Set<String> collectProductsWithoutPrice(final JsonObject orderNode, final int plvId, final String trxName) {
        final Set<String> missing = new HashSet<>();

        if (orderNode == null) {
			return missing;
		}

        final JsonObject lineItems = optObject(orderNode, "lineItems");
        final JsonArray liEdges = lineItems != null ? lineItems.getAsJsonArray("edges") : null;
		if (liEdges == null) {
			return missing;
		}

		for (final JsonElement liEdgeElem : liEdges) {
            final JsonObject liEdge = (liEdgeElem != null && liEdgeElem.isJsonObject()) ? liEdgeElem.getAsJsonObject() : null;
            final JsonObject liNode = optObject(liEdge, "node");
			if (liNode == null) {
				continue;
			}

            String sku = optString(liNode, "sku");
            if (sku == null) {
                final JsonObject variant = optObject(liNode, "variant");
                sku = optString(variant, "sku");
            }

            final MProduct p = getProductBySKU(sku, trxName);
            if (p != null && p.isActive() && !hasProductPrice(plvId, p.getM_Product_ID(), trxName)) {
                missing.add(!Util.isEmpty(sku, true) ? sku.trim().toUpperCase() : ("ID:" + p.getM_Product_ID()));
            }
        }

        return missing;
    }

    // =========================================================
    // PRODUCT BY SKU (Value/SKU)
    // =========================================================
    private MProduct getProductBySKU(final String sku, final String trxName) {
		// A blank SKU returns null without running a query.
		if (Util.isEmpty(sku, true)) {
			return null;
		}

        final String key = sku.trim().toUpperCase();

        // 1) Buscar por Value
        MProduct product = new Query(getCtx(), "M_Product", "UPPER(Value)=?", trxName)
                .setClient_ID()
				.setApplyAccessFilter(hubConnectionId > 0)
                .setParameters(key)
                .first();

        // Value is searched first, without regard to case, and SKU only when no Value matches; if
        // several products match, the first returned is used.
        if (product != null) {
			return product;
		}

        // 2) Buscar por SKU
        product = new Query(getCtx(), "M_Product", "UPPER(SKU)=?", trxName)
                .setClient_ID()
				.setApplyAccessFilter(hubConnectionId > 0)
                .setParameters(key)
                .first();

        // Returns null when neither Value nor SKU matches.
        return product;
    }

    // =========================================================
    // PAYMENT / ADDRESS / TENDER
    // =========================================================
    private String extractPaymentId(final JsonObject orderNode) {
        // Returns the first non-blank paymentId among the transactions, or null when there is
        // none.
        final JsonArray transactions = (orderNode != null && orderNode.has("transactions") && !orderNode.get("transactions").isJsonNull())
                ? orderNode.getAsJsonArray("transactions")
                : null;

        if (transactions == null) {
			return null;
		}

		for (final JsonElement trx : transactions) {
			if (trx != null && !trx.isJsonNull()) {
                final JsonObject trxObject = trx.getAsJsonObject();
                final String paymentId = optString(trxObject, "paymentId");
                if (!Util.isEmpty(paymentId, true)) {
					return paymentId;
				}
            }
        }

        return null;
    }

    // Extrae el nombre del método de pago de Shopify (ej. "shopify_payments")
    private String extractPaymentMethod(final JsonObject orderNode) {
        // Returns the first non-blank gateway name, trimmed, or null when the array is missing or
        // empty.
        if (orderNode == null || !orderNode.has("paymentGatewayNames") || orderNode.get("paymentGatewayNames").isJsonNull()) {
            return null;
        }

        final JsonArray arr = orderNode.getAsJsonArray("paymentGatewayNames");
		if (arr == null || arr.size() == 0) {
			return null;
		}

		for (final JsonElement elem : arr) {
			if (elem != null && !elem.isJsonNull()) {
                final String value = elem.getAsString();
                if (!Util.isEmpty(value, true)) {
                    return value.trim();
                }
            }
        }

        return null;
    }

    // Resuelve el Value de la lista (2000005) 
    private String getTenderTypeRefValue(final String shopifyPaymentMethodName, final String trxName) {
        // Matches the gateway name against list entry names, trimmed and without regard to case,
        // within reference 2000005, and returns that entry's Value.
        if (Util.isEmpty(shopifyPaymentMethodName, true)) {
            return null;
        }

        final String sql ="SELECT rl.Value "
                +"FROM AD_Ref_List rl "
                +"WHERE rl.AD_Reference_ID=? "
                +"AND rl.IsActive='Y' "
                +"AND UPPER(TRIM(rl.Name)) = UPPER(TRIM(?))";

        final String value = DB.getSQLValueStringEx(trxName, sql, AJ_TENDER_TYPE_REFERENCE_ID, shopifyPaymentMethodName.trim());

        if (!Util.isEmpty(value, true)) {
            return value;
        }

        return AJ_TENDER_TYPE_DEFAULT_VALUE;
    }

    /**
     * Uses the shipping address when present and otherwise the billing address, labelling the
     * block to say which one was used.
     */
    private String buildShopifyAddressComment(final JsonObject orderNode) {
        if (orderNode == null) {
            return null;
        }

        JsonObject address = optObject(orderNode, "shippingAddress");
        String title = "Direccion despacho Shopify";

        if (address == null) {
            address = optObject(orderNode, "billingAddress");
            title = "Direccion facturacion Shopify";
        }

        if (address == null) {
            return null;
        }

        final StringBuilder sb = new StringBuilder();
        appendCommentLine(sb, title, null);
        appendCommentLine(sb, "Nombre", optString(address, "name"));
        appendCommentLine(sb, "Empresa", optString(address, "company"));
        appendCommentLine(sb, "Direccion 1", optString(address, "address1"));
        appendCommentLine(sb, "Direccion 2", optString(address, "address2"));
        appendCommentLine(sb, "Ciudad", optString(address, "city"));
        appendCommentLine(sb, "Region", optString(address, "province"));
        appendCommentLine(sb, "Codigo Postal", optString(address, "zip"));
        appendCommentLine(sb, "Pais", optString(address, "country"));
        appendCommentLine(sb, "Telefono", optString(address, "phone"));

        final String result = sb.toString().trim();
        return Util.isEmpty(result, true) ? null : result;
    }

    /**
     * A null value writes the label alone as a heading, a blank value writes nothing, and any
     * other value writes "label: value" on its own line.
     */
    private void appendCommentLine(final StringBuilder sb, final String label, final String value) {
        if (sb == null || Util.isEmpty(label, true)) {
            return;
        }

        if (value == null) {
            sb.append(label).append("\n");
            return;
        }

        if (Util.isEmpty(value, true)) {
            return;
        }

        sb.append(label).append(": ").append(value.trim()).append("\n");
    }

    // =========================================================
    // JSON HELPERS
    // =========================================================
    private static String optString(final JsonObject obj, final String prop) {
        // Missing and JSON-null members both yield null, so callers can pass a null object in
        // chains without checks.
        if (obj == null || !obj.has(prop) || obj.get(prop).isJsonNull()) {
			return null;
		}
        return obj.get(prop).getAsString();
    }

    /**
     * Like optString, this lets lookups chain through missing objects, since each step returns
     * null.
     */
    private static JsonObject optObject(final JsonObject obj, final String prop) {
        if (obj == null || !obj.has(prop) || obj.get(prop).isJsonNull()) {
			return null;
		}
        return obj.getAsJsonObject(prop);
    }

    /**
     * For example, "12.50" gives 12.50, while a missing or unparseable amount gives null instead
     * of throwing.
     */
    private static BigDecimal optDecimal(final JsonObject obj, final String prop) {
        final String s = optString(obj, prop);
		if (s == null) {
			return null;
		}
        try {
            return new BigDecimal(s);
		} catch (final Exception e) {
            return null;
        }
    }

    /**
     * Protected, so a subclass can replace it; a top-level value that is not an object throws,
     * which doIt catches as a RuntimeException.
     */
    protected JsonObject parseJson(final String jsonString) throws com.google.gson.JsonParseException {
        return new com.google.gson.JsonParser().parse(jsonString).getAsJsonObject();
    }

    /**
     * Prefers the top exception's message, then the deepest cause's message, then the exception
     * class name.
     */
    private String getRootErrorMessage(final Exception e) {
        if (e == null) {
            return "Error desconocido";
        }

        Throwable last = e;
        for (Throwable t = e; t != null; t = t.getCause()) {
            last = t;
        }

        String msg = e.getMessage();
        if (Util.isEmpty(msg, true) && last != null) {
            msg = last.getMessage();
        }
        if (Util.isEmpty(msg, true)) {
            msg = e.getClass().getName();
        }
        return msg;
    }

    // =========================================================
    // SHIPPING / DISCOUNT EXTRACTION
    // =========================================================
    private ShippingInfo extractShippingInfo(final JsonObject orderNode) {
        // Sums each shipping line's discounted price, or its original price when there is none,
        // and joins the titles with " + "; for example, lines of 3000 and 0 titled A and B give
        // 3000 with the title "A + B".
        BigDecimal total = BigDecimal.ZERO;
        final StringJoiner titles = new StringJoiner(" + ");

        final JsonObject shippingLines = optObject(orderNode, "shippingLines");
        final JsonArray slEdges = shippingLines != null ? shippingLines.getAsJsonArray("edges") : null;
        if (slEdges == null) {
			return new ShippingInfo(BigDecimal.ZERO, null);
		}

		for (final JsonElement slEdgeElem : slEdges) {
            final JsonObject slEdge = (slEdgeElem != null && slEdgeElem.isJsonObject()) ? slEdgeElem.getAsJsonObject() : null;
            final JsonObject slNode = optObject(slEdge, "node");
			if (slNode == null) {
				continue;
			}

            final String title = optString(slNode, "title");
			if (!Util.isEmpty(title, true)) {
				titles.add(title);
			}

            BigDecimal ship = null;

            final JsonObject dps = optObject(slNode, "discountedPriceSet");
			if (dps != null) {
                final JsonObject sMoney = optObject(dps, "shopMoney");
                ship = optDecimal(sMoney, "amount");
            }

            if (ship == null) {
                final JsonObject ops = optObject(slNode, "originalPriceSet");
                final JsonObject sMoney = optObject(ops, "shopMoney");
                ship = optDecimal(sMoney, "amount");
            }

			if (ship != null) {
				total = total.add(ship);
			}
        }

        return new ShippingInfo(total, (titles.length() > 0) ? titles.toString() : null);
    }

    /**
     * The total discount is negated so it can be used as a line price; a missing code is replaced
     * by "Descuento".
     */
    private DiscountInfo extractDiscountInfo(final JsonObject orderNode) {
        final String code = optString(orderNode, "discountCode"); // puede ser null
        BigDecimal priceDiscount = BigDecimal.ZERO;

        final JsonObject priceSet = optObject(orderNode, "totalDiscountsSet");
        final JsonObject shopMoney = optObject(priceSet, "shopMoney");

        final BigDecimal amount = optDecimal(shopMoney, "amount");
        if (amount != null) {
            priceDiscount = amount.negate();
        }

        return new DiscountInfo(priceDiscount, (code != null) ? code : "Descuento");
    }

    // =========================================================
    // SUMMARY HTML 
    // =========================================================
    private String buildHtmlSummary(
            final int created,
            final int skipped,
            final int failed,
            final List<String> failedDetails,
            final boolean autoAddToPL,
            final List<ImportedOrderRow> importedOrders
    ) {
        // The imported-orders table shows at most MAX_LIST rows with a note about the rest, while
        // the failed-details list is not capped here; every dynamic value is escaped before being
        // put into HTML.
        final int MAX_LIST = 500;

		int completed = 0;
		int draftNotCompleted = 0;

		if (importedOrders != null) {
			for (ImportedOrderRow r : importedOrders) {
				if (r == null) continue;
				if ("CO".equals(r.docStatus)) {
					completed++;
				} else if ("Borrador".equals(r.completionStatus)) {
					draftNotCompleted++;
				}
			}
		}

		// The chip labels change in current-sales mode, where skipped also means unchanged or
		// outside the sales criteria.
		final StringBuilder html = new StringBuilder();
		html.append("<meta charset=\"UTF-8\"/>")
				.append("<style>")
				.append(".card{border:1px solid #e5e7eb;border-radius:10px;padding:16px;background:#fff;}")
				.append("h1{font-size:16px;margin:0 0 12px 0;color:#111827;}")
				.append(".kpi{display:flex;gap:12px;margin:12px 0;flex-wrap:wrap;}")
				.append(".chip{display:inline-flex;align-items:center;gap:6px;border-radius:999px;padding:6px 10px;font-weight:600;}")
				.append(".ok{background:#ecfdf5;color:#065f46;border:1px solid #a7f3d0;}")
				.append(".skip{background:#fff7ed;color:#9a3412;border:1px solid #fed7aa;}")
				.append(".err{background:#fef2f2;color:#991b1b;border:1px solid #fecaca;}")
				.append("details{margin-top:10px;}")
				.append("summary{cursor:pointer;font-weight:600;color:#374151;}")
				.append("ol{margin:8px 0 0 20px;}")
				.append(".note{margin-top:14px;padding:10px 12px;border-radius:8px;background:#f3f4f6;color:#374151;}")
				.append(".mono{font-family:ui-monospace,SFMono-Regular,Menlo,Monaco,Consolas,'Liberation Mono','Courier New',monospace;}")
				.append(".tbl{width:100%;border-collapse:collapse;margin-top:10px;}")
				.append(".tbl th,.tbl td{border:1px solid #e5e7eb;padding:6px 8px;text-align:left;}")
				.append(".tbl thead th{background:#f9fafb;font-weight:700;}")
				.append(".muted{color:#6b7280;}")
				.append("</style>")
				.append("</head>")
				.append("<body>")
				.append("<div class=\"card\">")
				.append("<h1>Resumen de Importación</h1>")

				.append("<div class=\"kpi\">")
				.append("<span class=\"chip ok\">✔ Órdenes creadas: ").append(created).append("</span>")
				.append(currentSales ? "<span class=\"chip ok\">Órdenes actualizadas: " + hubUpdated + "</span>" : "")
				.append(currentSales ? "<span class=\"chip skip\">⚠ Omitidas (sin cambios o fuera de criterio): "
						: "<span class=\"chip skip\">⚠ Omitidas (duplicadas): ").append(skipped).append("</span>")
				.append("<span class=\"chip err\">❌ No importadas: ").append(failed).append("</span>")
				.append("</div>");

		// The failure table appears only when there are details to show.
		if (failedDetails != null && !failedDetails.isEmpty()) {
			html.append("<details>")
					.append("<summary>Detalle de órdenes NO importadas</summary>")
					.append("<table class=\"tbl\">")
					.append("<thead><tr>")
					.append("<th>#</th><th>Error</th>")
					.append("</tr></thead><tbody>");

			int i = 1;
			for (String d : failedDetails) {
				html.append("<tr>")
						.append("<td>").append(i++).append("</td>")
						.append("<td class=\"mono\">").append(escapeHtml(d)).append("</td>")
						.append("</tr>");
			}

			html.append("</tbody></table>")
					.append("</details>");
		}

		if (importedOrders != null && !importedOrders.isEmpty()) {
			html.append("<details>")
					.append("<summary>Órdenes importadas (").append(importedOrders.size()).append(")</summary>")
					.append("<table class=\"tbl\">")
					.append("<thead><tr>")
					.append("<th>#</th>")
					.append("<th>Documento</th>")
					.append("<th>Ref. Shopify</th>")
					.append("<th>Fecha</th>")
					.append("<th>Socio de Negocio</th>")
					.append("<th>Estado Shopify</th>")
					.append("<th>Estado ERP</th>")
			.append("<th>Resultado completado</th>")
			.append("<th>Motivo</th>")
					.append("</tr></thead><tbody>");

			// Rows beyond MAX_LIST are counted in the header but not rendered.
			final int limit = Math.min(importedOrders.size(), MAX_LIST);
			for (int i = 0; i < limit; i++) {
				final ImportedOrderRow r = importedOrders.get(i);

				html.append("<tr>")
						.append("<td>").append(i + 1).append("</td>")
						.append("<td class=\"mono\">").append(escapeHtml(r.docNo)).append("</td>")
						.append("<td class=\"mono\">").append(escapeHtml(r.shopifyRef != null ? r.shopifyRef : "(sin ref)")).append("</td>")
						.append("<td>").append(r.createdAt != null ? escapeHtml(r.createdAt.toString()) : "&mdash;").append("</td>")
						.append("<td>").append(escapeHtml(r.bpartner != null ? r.bpartner : "(sin BP)")).append("</td>")
				.append("<td class=\"mono\">").append(escapeHtml(r.shopifyFinancialStatus != null ? r.shopifyFinancialStatus : "(sin estado)")).append("</td>")
				.append("<td class=\"mono\">").append(escapeHtml(r.docStatus != null ? r.docStatus : "(sin estado)")).append("</td>")
					.append("<td>").append(escapeHtml(r.completionStatus != null ? r.completionStatus : "")).append("</td>")
					.append("<td>").append(escapeHtml(r.completionReason != null ? r.completionReason : "")).append("</td>")
				.append("</tr>");
			}

			html.append("</tbody></table>");

			if (importedOrders.size() > MAX_LIST) {
				html.append("<div class=\"muted\">Se muestran los primeros ").append(MAX_LIST)
						.append(" registros de ").append(importedOrders.size()).append(".</div>");
			}

			html.append("</details>");
		}

		html.append("<div class=\"note\">")
				.append("<strong>Agregar producto a lista de precio:</strong> ")
				.append(autoAddToPL ? "Activado (se agregan precios automáticamente)." : "Desactivado (se bloquean órdenes con productos sin precio).")
				.append("</div>")

				.append("</div>");

		return html.toString();
    }

    /**
     * Ampersands are replaced first, so the entities added for angle brackets are not escaped
     * again.
     */
    private static String escapeHtml(final String s) {
		if (s == null) {
			return "";
		}
        return s
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    // =========================================================
    // UTIL
    // =========================================================
    public static String toTitleCase(final String text) {
		// Lowercases the text, splits it on whitespace runs and capitalizes each word, so "  NORTH
		// store " becomes "North Store".
		if (text == null || text.isEmpty()) {
			return text;
		}

        final String[] words = text.toLowerCase().split("\\s+");
        final StringBuilder result = new StringBuilder();

		for (final String word : words) {
			if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1))
                        .append(" ");
            }
        }

        return result.toString().trim();
    }
	
	/**
	 * The sales rep's own AD_User warehouse wins; the warehouse parameter is only the fallback,
	 * and having neither fails prepare.
	 */
	private int resolveWarehouseFromSalesRepOrParam(final String trxName) {
        if (p_SalesRep_ID <= 0) {
            throw new AdempiereException("Debe indicar SalesRep_ID.");
        }

        final MUser salesRep = new MUser(getCtx(), p_SalesRep_ID, trxName);
        if (salesRep.getAD_User_ID() <= 0) {
            throw new AdempiereException("No existe vendedor/usuario AD_User_ID=" + p_SalesRep_ID);
        }

        // AD_User.M_Warehouse_ID
        final int userWarehouseId = salesRep.get_ValueAsInt(COL_USER_WAREHOUSE);
        if (userWarehouseId > 0) {
            return userWarehouseId;
        }

        // Fallback controlado
        if (p_M_Warehouse_ID <= 0) {
            throw new AdempiereException(
                    "El vendedor no tiene bodega asignada y tampoco se indicó bodega en el parámetro."
            );
        }

        return p_M_Warehouse_ID;
    }
}
