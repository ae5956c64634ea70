/*
 * Turns Falabella orders created within a date range into draft sales orders, recording each in
 * AJ_FalabellaImportedOrder so a later run counts it as a duplicate. prepare validates the
 * parameters and captures an authorization stamp; doIt pages through orders 50 at a time, fetching
 * the items for each page. processOne then handles each order in its own transaction, guarded by a
 * PostgreSQL advisory lock on client and order id. Counters and a capped result list feed
 * getSummary, getReportHtml and the progress listener. A SecurityException aborts the whole run,
 * while other per-order errors are counted and the run continues.
 */
package org.telnolia.process.commercial;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.integration.hub.FalabellaOrders;
import org.telnolia.integration.hub.HubFalabella;
import org.telnolia.integration.hub.HubPolicy;
import org.telnolia.integration.hub.HubTypes;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Trx;
import org.json.JSONObject;

/** ENG Imports recent Falabella orders into idempotent draft POS orders. SPA Importa pedidos de Falabella de forma idempotente. */
public final class NewImportFalabellaOrdersPOS extends SvrProcess {
    /**
     * Caps the report rows at 500; the counters keep counting every order beyond that.
     */
    private static final int MAX_RESULTS = 500;

    /**
     * doIt keeps paging while the offset is at most 100,000 and throws once it passes that.
     */
    private static final int MAX_ORDERS = 100_000;

    private int connectionId;

    private LocalDate from;

    private LocalDate to;

    /**
     * Taken in prepare and compared again before each page, each order and the report; any
     * difference raises SecurityException.
     */
    private String authorizationStamp;

    /**
     * Incremented for every order handed to processOne, whatever its outcome.
     */
    private int consulted;

    private int created;

    private int duplicates;

    /**
     * Counts both orders outside the creation range and orders left with no lines.
     */
    private int excluded;

    private int failed;

    private final List<Result> results = new ArrayList<>();

    /**
     * No-op by default so progress calls need no null check.
     */
    private Consumer<HubTypes.ImportProgress> progress = m -> {
    };

    /**
     * Must be set before doIt runs to receive events; null is rejected.
     */
    public void setProgressListener(final Consumer<HubTypes.ImportProgress> listener) {
        this.progress = Objects.requireNonNull(listener);
    }

    public int getFailedCount() {
        return this.failed;
    }

    public String getSummary() {
        return "Falabella: " + this.consulted + " consultadas, " + this.created + " creadas, "
            + this.duplicates + " duplicadas, " + this.excluded + " omitidas por estado y "
            + this.failed + " fallidas.";
    }

    /**
     * Runs inside AssistantSecurity.readAuthorized, rechecks the connection and the stamp, and
     * requires read access to every created order before listing it. Each text cell is
     * HTML-escaped.
     */
    public String getReportHtml() {
        return AssistantSecurity.readAuthorized(getCtx(), () -> {
            HubFalabella.execution(getCtx(), this.connectionId);
            if (!this.authorizationStamp.equals(AssistantSecurity.authorizationStamp(getCtx()))) {
                throw new SecurityException("Los permisos cambiaron; no se puede mostrar el resultado.");
            }
            final StringBuilder html = new StringBuilder("<h3>Importación Falabella</h3><p>")
                .append(escape(getSummary())).append("</p><table><thead><tr><th>Pedido</th>"
                    + "<th>Resultado</th><th>Nota de venta</th></tr></thead><tbody>");
            for (final Result result : this.results) {
                if (result.orderId > 0) {
                    AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_Order"), result.orderId);
                }
                html.append("<tr><td>").append(escape(result.number)).append("</td><td>")
                    .append(escape(result.message)).append("</td><td>").append(escape(result.document))
                    .append("</td></tr>");
            }
            html.append("</tbody></table>");
            // consulted exceeds the row count only when add dropped rows past the cap, since every
            // handled order adds exactly one row otherwise.
            if (this.consulted > this.results.size()) {
                html.append("<p>Detalle limitado a ").append(MAX_RESULTS)
                    .append(" pedidos; los totales incluyen toda la ejecución.</p>");
            }
            return html.toString();
        });
    }

    @Override
    protected void prepare() {
        for (final ProcessInfoParameter parameter : getParameter()) {
            switch (parameter.getParameterName()) {
                case "AJ_HubConnection_ID" -> this.connectionId = parameter.getParameterAsInt();
                // Dates arrive as ISO text such as 2000-01-15 and are parsed without a time zone.
                case "FromDate" -> this.from = LocalDate.parse(parameter.getParameterAsString());
                case "ToDate" -> this.to = LocalDate.parse(parameter.getParameterAsString());
                // Any other parameter name aborts preparation.
                default -> throw new IllegalArgumentException("Parámetro Falabella no admitido.");
            }
        }
        // The end may be at most 30 days after the start, so from the 1st the latest end is the
        // 31st: 31 calendar days inclusive.
        if (
            this.connectionId <= 0 || this.from == null || this.to == null || this.to.isBefore(this.from)
                || this.to.isAfter(this.from.plusDays(30))
        ) {
            throw new IllegalArgumentException("Parámetros de importación Falabella inválidos.");
        }
        // The returned connection is discarded here; doIt fetches it again through
        // checkedConnection before each page.
        HubFalabella.execution(getCtx(), this.connectionId);
        this.authorizationStamp = AssistantSecurity.authorizationStamp(getCtx());
    }

    @Override
    protected String doIt() throws Exception {
        final int pageSize = 50;
        int offset = 0;
        // -1 means no page has been read yet, so the first page's count is taken as is.
        int totalCount = -1;
        do {
            // Finishes once the offset reaches the reported total: with 120 orders the offsets go
            // 0, 50, 100, 120, and the loop returns at 120. With 0 orders the first empty page
            // leaves the offset at 0 and the next pass returns.
            if (totalCount >= 0 && offset >= totalCount) {
                this.progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.FINISHED, this.created,
                    this.duplicates + this.excluded, this.failed));
                return getSummary();
            }
            if (Thread.currentThread().isInterrupted()) {
                throw new IllegalStateException("Importación interrumpida; revisa las notas creadas.");
            }
            final HubTypes.Connection settings = checkedConnection();
            this.progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.READING, this.created,
                this.duplicates + this.excluded, this.failed));
            final FalabellaOrders.Page page = HubFalabella.fetchOrders(getCtx(), settings, this.from, this.to,
                pageSize, offset);
            // The total may grow between pages but never shrinks, so a shrinking count shows up as
            // the empty-page error below.
            if (totalCount < 0) {
                totalCount = page.count;
            } else if (page.count > totalCount) {
                totalCount = page.count;
            }
            if (page.orders.isEmpty() && offset < totalCount) {
                throw new IllegalStateException("La paginación de Falabella terminó antes del total informado.");
            }
            final List<String> ids = new ArrayList<>();
            for (final JSONObject order : page.orders) {
                // JSONObject.getString throws when OrderId is missing, which here aborts the whole
                // run rather than one order.
                ids.add(order.getString("OrderId"));
            }
            final Map<String, JSONObject> items = ids.isEmpty()
                ? Map.of()
                : HubFalabella.fetchItems(getCtx(), settings, ids);
            for (final JSONObject order : page.orders) {
                processOne(order, items.get(order.getString("OrderId")), settings);
            }
            // Advanced by the orders actually received, so a short page does not skip any.
            offset += page.orders.size();
        } while (offset <= MAX_ORDERS);
        // Reached only after more than 100,000 orders have been read.
        throw new IllegalStateException("Falabella devolvió demasiados pedidos.");
    }

    private void processOne(final JSONObject rawOrder, final JSONObject items, final HubTypes.Connection settings) {
        // Counted first so excluded, duplicate and failed orders are all included.
        this.consulted++;
        // Missing or unusual order numbers are replaced before they reach the report.
        final String number = safeNumber(rawOrder.optString("OrderNumber"));
        try {
            final FalabellaOrders.Order order = FalabellaOrders.order(rawOrder, items);
            // The creation date is taken in UTC and both range ends are inclusive, so an order
            // whose UTC date falls after the end date is excluded even if it was fetched.
            final LocalDate created = order.createdAt.toInstant().atZone(ZoneOffset.UTC).toLocalDate();
            if (created.isBefore(this.from) || created.isAfter(this.to)) {
                this.excluded++;
                add(number, "Omitida: fuera del rango de creación solicitado.", 0, "");
                return;
            }
            if (order.lines.isEmpty()) {
                this.excluded++;
                add(number, "Omitida: todas las unidades están anuladas o devueltas.", 0, "");
                return;
            }
            // Rechecks the connection and permissions right before writing anything.
            checkedConnection();
            // One transaction per order, so a failure rolls back only that order's document and
            // marker.
            final String transactionName = Trx.createTrxName("FalabellaOrder");
            final Trx transaction = Trx.get(transactionName, true);
            try {
                // Locking before the existence check makes concurrent runs for the same client and
                // order wait, so only one of them sees no marker and creates the order.
                lock(settings, order.id, transactionName);
                // The check matches client and OrderId only, not the hub connection, so the same
                // order arriving through another connection of the client counts as a duplicate.
                if (existing(settings, order.id, transactionName)) {
                    transaction.rollback();
                    this.duplicates++;
                    add(number, "Duplicada", 0, "");
                    return;
                }
                final int orderId = createDocument(settings, order, transactionName);
                // Inserted in the same transaction as the sales order so the marker and the order
                // are committed or discarded together.
                DB.executeUpdateEx("INSERT INTO adempiere.AJ_FalabellaImportedOrder("
                        + "AD_Client_ID,AD_Org_ID,AJ_HubConnection_ID,OrderId,OrderNumber,C_Order_ID) "
                        + "VALUES(?,?,?,?,?,?)",
                    new Object[] {
                        settings.clientId, settings.orgId, settings.id, order.id, order.number, orderId
                    }, transactionName);
                final String documentNo = DB.getSQLValueStringEx(transactionName,
                    "SELECT DocumentNo FROM adempiere.C_Order WHERE C_Order_ID=? AND AD_Client_ID=?", orderId,
                    settings.clientId);
                // A false result from the commit is treated as a failure of this order.
                if (!transaction.commit(true)) {
                    throw new IllegalStateException("No se confirmó la nota de venta.");
                }
                this.created++;
                add(number, "Creada en borrador", orderId, documentNo);
            } catch (final Exception e) {
                // Rolls back before a SecurityException is rethrown, and the finally block still
                // closes the transaction.
                transaction.rollback();
                if (e instanceof SecurityException) {
                    throw (SecurityException) e;
                }
                this.failed++;
                add(number, reason(e), 0, "");
            } finally {
                transaction.close();
            }
        } catch (final SecurityException e) {
            throw e;
        } catch (final RuntimeException e) {
            this.failed++;
            add(number, reason(e), 0, "");
        }
        // Duplicates and excluded orders return early, so progress is only reported after an order
        // is created or fails.
        this.progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.IMPORTING, this.created,
            this.duplicates + this.excluded, this.failed));
    }

    /**
     * Loads the connection again and throws SecurityException if the session's authorization stamp
     * no longer matches the one taken in prepare.
     */
    private HubTypes.Connection checkedConnection() {
        final HubTypes.Connection settings = HubFalabella.execution(getCtx(), this.connectionId);
        if (!this.authorizationStamp.equals(AssistantSecurity.authorizationStamp(getCtx()))) {
            throw new SecurityException("Los permisos de la sesión cambiaron durante la importación.");
        }
        return settings;
    }

    /**
     * Takes a transaction-scoped PostgreSQL advisory lock, released on commit or rollback. The key
     * text "FALABELLA:" + client + ":" + order id is hashed with hashtextextended, and the wait is
     * limited to 30 seconds.
     */
    private void lock(final HubTypes.Connection settings, final String orderId, final String transactionName) throws Exception {
        try (
            final PreparedStatement statement = Trx.get(transactionName, false).getConnection()
                .prepareStatement("SELECT pg_advisory_xact_lock(hashtextextended(?,0))")
        ) {
            statement.setQueryTimeout(30);
            statement.setString(1, "FALABELLA:" + settings.clientId + ":" + orderId);
            statement.execute();
        }
    }

    private boolean existing(final HubTypes.Connection settings, final String orderId, final String transactionName) {
        return DB.getSQLValueEx(transactionName,
            "SELECT count(*) FROM adempiere.AJ_FalabellaImportedOrder WHERE AD_Client_ID=? AND OrderId=?",
            settings.clientId, orderId) > 0;
    }

    /**
     * Builds the sales order in the given transaction. The customer is the business partner of the
     * configured sales rep user, with that partner's lowest-id active location. The price list
     * version is the active one with the latest ValidFrom not after the order's creation time,
     * ties going to the highest id. Read access is required on each looked-up record before use.
     * Lines are numbered 10, 20, 30, and any freight line comes last.
     */
    private int createDocument(final HubTypes.Connection settings, final FalabellaOrders.Order source, final String transactionName) {
        final Properties ctx = getCtx();
        final JSONObject profile = HubFalabella.profile(settings.settings);
        final int partnerId = DB.getSQLValueEx(transactionName, "SELECT C_BPartner_ID FROM adempiere.AD_User "
            + "WHERE AD_Client_ID=? AND AD_User_ID=? AND IsActive='Y'", settings.clientId,
            profile.getInt("SalesRep_ID"));
        if (partnerId <= 0) {
            throw new IllegalArgumentException("El vendedor no tiene socio de negocio activo.");
        }
        AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner"), partnerId, transactionName);
        final int locationId = DB.getSQLValueEx(transactionName, "SELECT C_BPartner_Location_ID "
            + "FROM adempiere.C_BPartner_Location WHERE AD_Client_ID=? AND C_BPartner_ID=? "
            + "AND IsActive='Y' ORDER BY C_BPartner_Location_ID LIMIT 1", settings.clientId, partnerId);
        if (locationId <= 0) {
            throw new IllegalArgumentException("El socio de negocio no tiene ubicación activa.");
        }
        AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner_Location"), locationId,
            transactionName);
        final int priceListId = profile.getInt("M_PriceList_ID");
        final int versionId = DB.getSQLValueEx(transactionName, "SELECT M_PriceList_Version_ID "
            + "FROM adempiere.M_PriceList_Version WHERE M_PriceList_ID=? AND IsActive='Y' "
            + "AND ValidFrom<=? ORDER BY ValidFrom DESC,M_PriceList_Version_ID DESC LIMIT 1", priceListId,
            source.createdAt);
        if (versionId <= 0) {
            throw new IllegalArgumentException("La lista de precios no tiene versión vigente para la fecha del pedido.");
        }
        AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_PriceList_Version"), versionId, transactionName);
        final MOrder order = new MOrder(ctx, 0, transactionName);
        order.setAD_Org_ID(settings.orgId);
        order.setIsSOTrx(true);
        order.setC_DocTypeTarget_ID(profile.getInt("C_DocTypeTarget_ID"));
        order.setM_Warehouse_ID(profile.getInt("M_Warehouse_ID"));
        order.setM_PriceList_ID(priceListId);
        order.setSalesRep_ID(profile.getInt("SalesRep_ID"));
        order.setC_BPartner_ID(partnerId);
        order.setC_BPartner_Location_ID(locationId);
        order.setDateOrdered(source.createdAt);
        order.setDatePromised(source.createdAt);
        order.setDateAcct(source.createdAt);
        // POReference keeps at most the first 20 characters of the order number.
        order.setPOReference(source.number.substring(0, Math.min(source.number.length(), 20)));
        order.setDescription("Falabella: " + source.number + " (" + source.id + ")");
        order.saveEx();
        int line = 10;
        for (final FalabellaOrders.Line item : source.lines) {
            final int productId = product(settings, item.sku, transactionName);
            ensurePriced(versionId, productId, transactionName);
            addLine(order, productId, BigDecimal.valueOf(item.quantity), item.price, line, null);
            line += 10;
        }
        // A freight line is added only for a positive amount, and it then needs a configured
        // freight product.
        if (source.freight.signum() > 0) {
            final int freight = profile.optInt("ShippingProduct_ID");
            if (freight <= 0) {
                throw new IllegalArgumentException("Configura un producto de flete para este pedido.");
            }
            AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_Product"), freight, transactionName);
            ensurePriced(versionId, freight, transactionName);
            addLine(order, freight, BigDecimal.ONE, source.freight, line, "Flete Falabella");
        }
        // The total is read from the database inside the order's transaction rather than from the
        // in-memory order. compareTo ignores scale, so 10.0 and 10.00 match.
        final BigDecimal total = DB.getSQLValueBDEx(transactionName,
            "SELECT GrandTotal FROM adempiere.C_Order WHERE C_Order_ID=? AND AD_Client_ID=?",
            order.getC_Order_ID(), settings.clientId);
        if (total == null || total.compareTo(source.expectedTotal) != 0) {
            throw new IllegalArgumentException("El total de la nota no coincide con el importe pagado en Falabella.");
        }
        if (!"DR".equals(order.getDocStatus())) {
            throw new IllegalStateException("La nota de venta no quedó en borrador.");
        }
        return order.getC_Order_ID();
    }

    /**
     * Looks the SKU up case-insensitively in Value first and then in SKU, among active products of
     * the client. The first column with a match wins; LIMIT 2 is enough to tell one match from
     * several, and several matches fail. The column name comes only from the fixed array.
     */
    private int product(final HubTypes.Connection settings, final String sku, final String transactionName) {
        for (final String column : new String[] { "Value", "SKU" }) {
            final String sql = "SELECT M_Product_ID FROM adempiere.M_Product WHERE AD_Client_ID=? "
                + "AND IsActive='Y' AND upper(" + column + ")=upper(?) ORDER BY M_Product_ID LIMIT 2";
            try (
                final PreparedStatement statement = DB.prepareStatement(sql, transactionName)
            ) {
                statement.setInt(1, settings.clientId);
                statement.setString(2, sku);
                try (
                    final ResultSet result = statement.executeQuery()
                ) {
                    if (result.next()) {
                        final int id = result.getInt(1);
                        if (result.next()) {
                            throw new IllegalArgumentException("El SKU de Falabella identifica varios productos en " + column + '.');
                        }
                        AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("M_Product"), id,
                            transactionName);
                        return id;
                    }
                }
            } catch (final SQLException e) {
                throw new IllegalStateException("No se pudo consultar el SKU de Falabella.", e);
            }
        }
        throw new IllegalArgumentException("No existe un producto con el código de Falabella en Value ni SKU.");
    }

    /**
     * Requires exactly one active price row, so both a missing price and duplicate prices fail.
     */
    private void ensurePriced(final int versionId, final int productId, final String transactionName) {
        if (DB.getSQLValueEx(transactionName, "SELECT count(*) FROM adempiere.M_ProductPrice "
            + "WHERE M_PriceList_Version_ID=? AND M_Product_ID=? AND IsActive='Y'", versionId, productId) != 1) {
            throw new IllegalArgumentException("Un producto de Falabella no existe en la lista de precios vigente.");
        }
    }

    /**
     * List, limit, entered and actual price are all set to the marketplace price.
     */
    private void addLine(final MOrder order, final int productId, final BigDecimal quantity, final BigDecimal price,
        final int line, final String description) {
        final MOrderLine entry = new MOrderLine(order);
        entry.setM_Product_ID(productId, true);
        entry.setQty(quantity);
        entry.setPrice(price);
        entry.setPriceEntered(price);
        entry.setPriceList(price);
        entry.setPriceLimit(price);
        entry.setLine(line);
        if (description != null) {
            entry.setDescription(description);
        }
        entry.saveEx();
    }

    /**
     * Only IllegalArgumentException messages with these prefixes reach the report verbatim; any
     * other error, including IllegalStateException, gets the generic text.
     */
    private String reason(final Throwable error) {
        if (error instanceof IllegalArgumentException && error.getMessage() != null
            && (error.getMessage().startsWith("No existe un producto")
                || error.getMessage().startsWith("Estado Falabella no documentado") || error.getMessage().startsWith("El SKU")
                || error.getMessage().startsWith("Pedido Falabella") || error.getMessage().startsWith("El total de la nota")
                || error.getMessage().startsWith("Un producto de Falabella")
                || error.getMessage().startsWith("Configura un producto de flete")
                || error.getMessage().startsWith("La lista de precios")
                || error.getMessage().startsWith("El socio de negocio")
                || error.getMessage().startsWith("El vendedor"))) {
            return error.getMessage();
        }
        return "Pedido no importado: datos, estado o configuración inválidos; revisa el registro técnico.";
    }

    /**
     * Rows beyond MAX_RESULTS are dropped silently; counters are updated by the callers
     * independently.
     */
    private void add(final String number, final String message, final int orderId, final String document) {
        if (this.results.size() < MAX_RESULTS) {
            this.results.add(new Result(number, message, orderId, document));
        }
    }

    /**
     * Replacing & first keeps the entities added later from being escaped twice.
     */
    private static String escape(final String value) {
        return (value == null ? "" : value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }

    /**
     * Keeps 1 to 80 letters, digits, underscores or hyphens: "AB-12" stays, while "12 34" or a
     * blank value becomes the placeholder.
     */
    private static String safeNumber(final String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,80}") ? value : "(identificador inválido)";
    }

    /**
     * One report row; orderId is 0 and document is empty when no sales order was created.
     */
    private static final class Result {
        final String number;

        final String message;

        final String document;

        final int orderId;

        Result(final String number, final String message, final int orderId, final String document) {
            this.number = number;
            this.message = message;
            this.orderId = orderId;
            this.document = document;
        }
    }
}
