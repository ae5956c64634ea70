/*
 * Imports one day-bounded window of Paris marketplace sub-orders as draft sales orders, one
 * database transaction per sub-order. prepare validates the connection and date window and
 * captures the session's authorization stamp; doIt pages through the marketplace orders and hands
 * each one to processOne; getReportHtml renders what was recorded. Every step re-resolves the
 * connection and compares the stamp again, so a change in session permissions stops the run with a
 * SecurityException. The counters and the results list are shared by all three phases, and the
 * summary and report read them after doIt ends.
 */
package org.telnolia.process.commercial;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.integration.hub.HubParis;
import org.telnolia.integration.hub.HubPolicy;
import org.telnolia.integration.hub.HubTypes;
import org.telnolia.integration.hub.ParisOrders;
import org.compiere.model.MBPartner;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Trx;
import org.json.JSONObject;

/** Paris order importer. */
public final class NewImportParisOrdersPOS extends SvrProcess {
  private int connectionId;
  private LocalDate from;
  private LocalDate to;
  private String authorizationStamp;
  /**
   * Counters grow only; consulted counts every sub-order handed to processOne, including those
   * later excluded, duplicated or failed.
   */
  private int consulted;
  private int created;
  private int duplicates;
  private int excluded;
  private int failed;
  private int freightReview;
  /**
   * Holds at most 500 entries (see add), while the counters keep counting past that limit.
   */
  private final List<Result> results = new ArrayList<Result>();
  /**
   * Starts as a no-op, so doIt can report progress without a listener having been set.
   */
  private Consumer<HubTypes.ImportProgress> progress = value -> {};

  /** Sets a progress observer. */
  public void setProgressListener(Consumer<HubTypes.ImportProgress> listener) {
    // A null listener is rejected here instead of failing later inside doIt.
    progress = Objects.requireNonNull(listener);
  }

  /** Returns the number of failed sub-orders. */
  public int getFailedCount() {
    return failed;
  }

  /** Returns the execution summary. */
  public String getSummary() {
    return "Paris: "
        + consulted
        + " consultadas, "
        + created
        + " creadas, "
        + duplicates
        + " duplicadas, "
        + excluded
        + " omitidas por estado y "
        + failed
        + " fallidas. Flete omitido para revisión: "
        + freightReview
        + ".";
  }

  /** Returns bounded per-order HTML after rechecking read permission on each created document. */
  public String getReportHtml() {
    // Needs prepare to have run first, because the stamp comparison below would throw a
    // NullPointerException on a null authorizationStamp.
    return AssistantSecurity.readAuthorized(
        getCtx(),
        () -> {
          HubParis.execution(getCtx(), connectionId);
          // Compares against the stamp captured in prepare, so a report requested after
          // permissions changed is refused as a whole.
          if (!authorizationStamp.equals(AssistantSecurity.authorizationStamp(getCtx()))) {
            throw new SecurityException("Los permisos cambiaron; no se puede mostrar el resultado.");
          }
          StringBuilder html =
              new StringBuilder("<h3>Importación Paris</h3><p>")
                  .append(escape(getSummary()))
                  .append(
                      "</p><table><thead><tr><th>Suborden</th><th>Resultado</th><th>Nota de venta</th></tr></thead><tbody>");
          for (Result result : results) {
            // Only created entries carry a positive order id; one created order that is now
            // unreadable makes the whole report throw, not just its row.
            if (result.orderId > 0) {
              AssistantSecurity.requireRecordRead(
                  getCtx(), HubPolicy.table("C_Order"), result.orderId);
            }
            html.append("<tr><td>")
                .append(escape(result.number))
                .append("</td><td>")
                .append(escape(result.message))
                .append("</td><td>")
                .append(escape(result.document))
                .append("</td></tr>");
          }
          html.append("</tbody></table>");
          // Because results stops growing at 500 while consulted keeps counting, this is true
          // exactly when some rows were dropped from the table.
          if (consulted > results.size()) {
            html.append(
                "<p>Detalle limitado a 500 subórdenes; los totales incluyen toda la ejecución.</p>");
          }
          return html.toString();
        });
  }

  @Override
  protected void prepare() {
    for (ProcessInfoParameter parameter : getParameter()) {
      switch (parameter.getParameterName()) {
        case "AJ_HubConnection_ID":
          connectionId = parameter.getParameterAsInt();
          break;
        case "FromDate":
          // LocalDate.parse needs ISO form; any other text throws DateTimeParseException before
          // validation below.
          from = LocalDate.parse(parameter.getParameterAsString());
          break;
        case "ToDate":
          to = LocalDate.parse(parameter.getParameterAsString());
          break;
        default:
          throw new IllegalArgumentException("Parámetro Paris no admitido.");
      }
    }
    // The window may span at most 30 days after from: with from on day D, to may be anything from
    // D to D+30, and D+31 is rejected.
    if (connectionId <= 0
        || from == null
        || to == null
        || to.isBefore(from)
        || to.isAfter(from.plusDays(30))) {
      throw new IllegalArgumentException("Parámetros de importación Paris inválidos.");
    }
    HubParis.execution(getCtx(), connectionId);
    // This stamp is the baseline that checkedConnection and getReportHtml compare against for the
    // rest of the run.
    authorizationStamp = AssistantSecurity.authorizationStamp(getCtx());
  }

  @Override
  protected String doIt() throws Exception {
    int limit = 50;
    int offset = 0;
    int total = -1;
    do {
      // Exit path: once offset reaches the reported total, the FINISHED progress is sent and the
      // summary returned. With a total of 120 and full pages of 50, offsets go 0, 50, 100, 120 and
      // the fourth pass returns here.
      if (total >= 0 && offset >= total) {
        progress.accept(
            new HubTypes.ImportProgress(
                HubTypes.ImportPhase.FINISHED, created, duplicates + excluded, failed));
        return getSummary();
      }
      if (Thread.currentThread().isInterrupted()) {
        throw new IllegalStateException(
            "Importación interrumpida; revisa las notas creadas.");
      }
      HubTypes.Connection row = checkedConnection();
      progress.accept(
          new HubTypes.ImportProgress(
              HubTypes.ImportPhase.READING, created, duplicates + excluded, failed));
      // The page size is limit; offset advances by the number of orders actually returned.
      ParisOrders.Page page = HubParis.fetchOrders(getCtx(), row, from, to, limit, offset);
      // The first page fixes total; later pages may only raise it, never lower it, so a shrinking
      // count cannot end the run early.
      if (total < 0) {
        total = page.count;
      } else if (page.count > total) {
        total = page.count;
      }
      // An empty page before the total is reached would otherwise repeat forever with the same
      // offset.
      if (page.orders.isEmpty() && offset < total) {
        throw new IllegalStateException("La paginación de Paris terminó antes del total informado.");
      }
      // Checked again after the network fetch, before any sub-order is written.
      checkedConnection();
      for (Object raw : page.orders) {
        processOne(raw, row);
      }
      offset += page.orders.size();
    } while (offset <= 100000);
    throw new IllegalStateException("Paris devolvió demasiadas subórdenes.");
  }

  /**
   * Processes one sub-order in its own transaction. Security denials and interruptions abort the
   * run; other failures are counted and reported.
   */
  private void processOne(Object raw, HubTypes.Connection row) {
    // Sits outside the try blocks, so an interruption or permission change here ends the whole run
    // instead of counting as a failed sub-order.
    checkedConnection();
    consulted++;
    // The label is computed before validation so even a non-JSON or rejected entry gets a row,
    // using the placeholder when the number fails safeNumber.
    String number =
        safeNumber(raw instanceof JSONObject ? ((JSONObject) raw).optString("subOrderNumber") : null);
    try {
      if (!(raw instanceof JSONObject)) {
        throw new IllegalArgumentException("La suborden Paris no es un objeto JSON.");
      }
      // The seller namespace comes from the configured connection, not from the marketplace data.
      String sellerId = HubParis.profile(row.settings).getString("SellerId");
      ParisOrders.SubOrder order = ParisOrders.parseOrder((JSONObject) raw, sellerId);
      // A sub-order with no importable lines is counted as excluded and creates no transaction.
      if (order.lines.isEmpty()) {
        excluded++;
        add(
            number,
            "Omitida: todas las unidades están canceladas, reembolsadas o devueltas.",
            0,
            "");
        return;
      }
      checkedConnection();
      String tx = Trx.createTrxName("ParisSubOrder");
      // The transaction is created per sub-order, so a failure rolls back only this sub-order's
      // writes.
      Trx transaction = Trx.get(tx, true);
      try {
        // The advisory lock is taken before the duplicate check so two concurrent runs for the
        // same key serialize: the second waits, then sees the first one's mapping row.
        lock(row, sellerId, order.number, tx);
        if (existing(row, sellerId, order.number, tx)) {
          // Rolling back releases the transaction-scoped advisory lock without writing anything.
          transaction.rollback();
          duplicates++;
          add(number, "Duplicada", 0, "");
          return;
        }
        int documentId = createDocument(row, order, tx);
        // The mapping row is written in the same transaction as the order, so either both exist
        // after commit or neither does.
        DB.executeUpdateEx(
            "INSERT INTO adempiere.AJ_ParisImportedOrder(AD_Client_ID,AD_Org_ID,AJ_HubConnection_ID,SellerId,SubOrderNumber,C_Order_ID) VALUES(?,?,?,?,?,?)",
            new Object[] {
              row.clientId, row.orgId, row.id, sellerId, order.number, documentId
            },
            tx);
        String docNo =
            DB.getSQLValueStringEx(
                tx,
                "SELECT DocumentNo FROM adempiere.C_Order WHERE C_Order_ID=? AND AD_Client_ID=?",
                documentId,
                row.clientId);
        checkedConnection();
        // Counters and the result row are updated only after a successful commit.
        if (!transaction.commit(true)) {
          throw new IllegalStateException("No se confirmó la nota de venta.");
        }
        created++;
        if (order.shippingOmitted) {
          freightReview++;
        }
        add(
            number,
            order.shippingOmitted
                ? "Creada; flete omitido para revisión por unidades excluidas."
                : "Creada en borrador",
            documentId,
            docNo);
      } catch (Exception failure) {
        // Any failure undoes the partial order, its lines and the mapping row; SecurityException
        // and an interruption end the run, other exceptions are counted.
        transaction.rollback();
        if (failure instanceof SecurityException) {
          throw (SecurityException) failure;
        }
        if (Thread.currentThread().isInterrupted()) {
          throw new IllegalStateException(
              "Importación interrumpida; revisa las notas creadas.", failure);
        }
        failed++;
        add(number, reason(failure), 0, "");
      } finally {
        transaction.close();
      }
    } catch (SecurityException denied) {
      throw denied;
    } catch (RuntimeException invalid) {
      if (Thread.currentThread().isInterrupted()) {
        throw invalid;
      }
      failed++;
      add(number, reason(invalid), 0, "");
    }
    // Reached only when no early return happened, so excluded and duplicate sub-orders send no
    // IMPORTING progress of their own.
    progress.accept(
        new HubTypes.ImportProgress(
            HubTypes.ImportPhase.IMPORTING, created, duplicates + excluded, failed));
  }

  /** Rejects a cancelled run or changed session permissions, then resolves the connection. */
  private HubTypes.Connection checkedConnection() {
    if (Thread.currentThread().isInterrupted()) {
      throw new IllegalStateException("Importación interrumpida; revisa las notas creadas.");
    }
    // Every call re-resolves the connection, so callers always get a freshly obtained row.
    HubTypes.Connection row = HubParis.execution(getCtx(), connectionId);
    if (!authorizationStamp.equals(AssistantSecurity.authorizationStamp(getCtx()))) {
      throw new SecurityException(
          "Los permisos de la sesión cambiaron durante la importación.");
    }
    return row;
  }

  /** Serializes one suborder key during document creation without locking the full batch. */
  private void lock(HubTypes.Connection row, String sellerId, String number, String tx)
      throws Exception {
    // pg_advisory_xact_lock blocks until free and is released automatically when the transaction
    // commits or rolls back.
    try (PreparedStatement statement =
        Trx.get(tx, false)
            .getConnection()
            .prepareStatement("SELECT pg_advisory_xact_lock(hashtextextended(?,0))")) {
      // A wait longer than 30 seconds makes the driver cancel the statement, and the sub-order
      // fails instead of hanging.
      statement.setQueryTimeout(30);
      // The key joins client, seller and sub-order number, matching the columns used by the
      // duplicate lookup.
      statement.setString(1, "PARIS:" + row.clientId + ":" + sellerId + ":" + number);
      statement.execute();
    }
  }

  /** Duplicate detection is limited to authorized order-header reads. */
  private boolean existing(
      HubTypes.Connection row, String sellerId, String number, String tx) {
    int orderId =
        DB.getSQLValueEx(
            tx,
            "SELECT C_Order_ID FROM adempiere.AJ_ParisImportedOrder WHERE AD_Client_ID=? AND SellerId=? AND SubOrderNumber=?",
            row.clientId,
            sellerId,
            number);
    // Looks up the mapping table only; a missing row or an id of zero or less means the sub-order
    // has not been imported.
    if (orderId <= 0) {
      return false;
    }
    // If the mapped order is not readable, a SecurityException aborts the run instead of reporting
    // a duplicate.
    AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_Order"), orderId, tx);
    return true;
  }

  /** Creates the draft sales order; a total mismatch or a non-draft status throws. */
  private int createDocument(
      HubTypes.Connection row, ParisOrders.SubOrder source, String tx) {
    Properties ctx = getCtx();
    JSONObject profile = HubParis.profile(row.settings);
    // The business partner is the one linked to the configured sales representative user, not
    // derived from the marketplace buyer.
    int partner =
        DB.getSQLValueEx(
            tx,
            "SELECT C_BPartner_ID FROM adempiere.AD_User WHERE AD_Client_ID=? AND AD_User_ID=? AND IsActive='Y'",
            row.clientId,
            profile.getInt("SalesRep_ID"));
    if (partner <= 0) {
      throw new IllegalArgumentException("El vendedor no tiene socio de negocio activo.");
    }
    AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner"), partner, tx);
    // With several active locations, the one with the lowest id is chosen.
    int location =
        DB.getSQLValueEx(
            tx,
            "SELECT C_BPartner_Location_ID FROM adempiere.C_BPartner_Location WHERE AD_Client_ID=? AND C_BPartner_ID=? AND IsActive='Y' ORDER BY C_BPartner_Location_ID LIMIT 1",
            row.clientId,
            partner);
    if (location <= 0) {
      throw new IllegalArgumentException("El socio de negocio no tiene ubicación activa.");
    }
    AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner_Location"), location, tx);

    int list = profile.getInt("M_PriceList_ID");
    // Picks the newest active version valid on the sub-order date, breaking ties on equal
    // ValidFrom by the higher version id.
    int version =
        DB.getSQLValueEx(
            tx,
            "SELECT M_PriceList_Version_ID FROM adempiere.M_PriceList_Version WHERE M_PriceList_ID=? AND IsActive='Y' AND ValidFrom<=? ORDER BY ValidFrom DESC,M_PriceList_Version_ID DESC LIMIT 1",
            list,
            source.orderedAt);
    if (version <= 0) {
      throw new IllegalArgumentException(
          "La lista de precios no tiene versión vigente para la fecha de la suborden.");
    }
    AssistantSecurity.requireRecordRead(
        ctx, HubPolicy.table("M_PriceList_Version"), version, tx);

    MOrder order = new MOrder(ctx, 0, tx);
    order.setAD_Org_ID(row.orgId);
    order.setIsSOTrx(true);
    order.setBPartner(new MBPartner(ctx, partner, tx));
    order.setC_DocTypeTarget_ID(profile.getInt("C_DocTypeTarget_ID"));
    order.setM_Warehouse_ID(profile.getInt("M_Warehouse_ID"));
    order.setM_PriceList_ID(list);
    // Tax-included pricing is what lets the grand total be compared directly with the marketplace
    // amounts below.
    order.setIsTaxIncluded(true);
    order.setC_Currency_ID(new MPriceList(ctx, list, tx).getC_Currency_ID());
    order.setSalesRep_ID(profile.getInt("SalesRep_ID"));
    order.setC_BPartner_ID(partner);
    order.setC_BPartner_Location_ID(location);
    order.setDateOrdered(source.orderedAt);
    order.setDatePromised(source.orderedAt);
    order.setDateAcct(source.orderedAt);
    // The purchase-order reference keeps at most the first 20 characters of the suborder number.
    order.setPOReference(source.number.substring(0, Math.min(source.number.length(), 20)));
    order.setDescription("Paris " + source.origin + ": " + source.number);
    // The header must be saved before lines can be attached to it.
    order.saveEx();

    // Lines are numbered 10, 20, 30 and so on, and the freight line takes the next number after
    // the products.
    int lineNo = 10;
    for (ParisOrders.Line item : source.lines) {
      int product = product(row, item.sellerSku, tx);
      ensurePriced(version, product, tx);
      addLine(order, product, BigDecimal.valueOf(item.quantity), item.unitPrice, lineNo, null);
      lineNo += 10;
    }
    // The dispatch cost goes on one line with the configured, priced freight product.
    if (source.dispatchCost.signum() > 0) {
      int shipping = profile.optInt("ShippingProduct_ID");
      if (shipping <= 0) {
        throw new IllegalArgumentException("Configura un producto de flete para esta suborden.");
      }
      AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_Product"), shipping, tx);
      ensurePriced(version, shipping, tx);
      addLine(order, shipping, BigDecimal.ONE, source.dispatchCost, lineNo, "Flete Paris");
    }
    // Re-reads the header inside the transaction so the totals written while saving the lines are
    // seen, not the stale in-memory copy.
    order = new MOrder(ctx, order.get_ID(), tx);
    // Example: two units at 9990 plus dispatch 2990 gives 22970; compareTo ignores scale, so
    // 22970.00 also matches.
    BigDecimal expected = source.dispatchCost;
    for (ParisOrders.Line item : source.lines) {
      expected = expected.add(item.unitPrice.multiply(BigDecimal.valueOf(item.quantity)));
    }
    if (order.getGrandTotal().compareTo(expected) != 0) {
      throw new IllegalArgumentException(
          "El total de la nota de venta no coincide con el total de la suborden Paris.");
    }
    // A document that ended up in any status other than draft causes a failure, and processOne
    // rolls it back.
    if (!"DR".equals(order.getDocStatus())) {
      throw new IllegalStateException("La nota de venta no quedó en borrador.");
    }
    return order.getC_Order_ID();
  }

  private int product(HubTypes.Connection row, String sku, String tx) {
    // Confirms the session may read the product columns used in the query before running it.
    AssistantSecurity.requireFields(
        getCtx(),
        HubPolicy.table("M_Product"),
        "M_Product_ID",
        "AD_Client_ID",
        "IsActive",
        "Value");
    // The Paris SKU must match exactly one active product code of the client.
    String sql =
        "SELECT M_Product_ID FROM adempiere.M_Product WHERE AD_Client_ID=? AND IsActive='Y' AND Value=? ORDER BY M_Product_ID LIMIT 2";
    try (PreparedStatement statement = DB.prepareStatement(sql, tx)) {
      statement.setInt(1, row.clientId);
      statement.setString(2, sku);
      try (ResultSet found = statement.executeQuery()) {
        if (!found.next()) {
          throw new IllegalArgumentException(
              "No existe un producto activo con el código enviado por Paris: '"
                  + safeSku(sku)
                  + "'.");
        }
        // Read access is checked on each matching row before ambiguity is reported, so an
        // unauthorized duplicate fails on security instead of the ambiguity message.
        int id = found.getInt(1);
        AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("M_Product"), id, tx);
        if (found.next()) {
          AssistantSecurity.requireRecordRead(
              getCtx(), HubPolicy.table("M_Product"), found.getInt(1), tx);
          throw new IllegalArgumentException(
              "El código de Paris identifica varios productos: '" + safeSku(sku) + "'.");
        }
        return id;
      }
    } catch (SQLException failure) {
      throw new IllegalStateException("No se pudo consultar el código de producto de Paris.", failure);
    }
  }

  private void ensurePriced(int version, int product, String tx) {
    // Requires an active, accessible price for the product in the price list version.
    if (!new Query(getCtx(), "M_ProductPrice", "M_PriceList_Version_ID=? AND M_Product_ID=?", tx)
        .setClient_ID()
        .setOnlyActiveRecords(true)
        .setApplyAccessFilter(true)
        .setParameters(version, product)
        .match()) {
      throw new IllegalArgumentException(
          "Un producto de Paris no existe en la lista de precios vigente.");
    }
  }

  private void addLine(
      MOrder order, int product, BigDecimal quantity, BigDecimal price, int lineNo, String description) {
    // Every price field is set to the marketplace unit price, so list and limit prices on the line
    // equal the sold price.
    MOrderLine line = new MOrderLine(order);
    line.setM_Product_ID(product, true);
    line.setQty(quantity);
    line.setPrice(price);
    line.setPriceEntered(price);
    line.setPriceList(price);
    line.setPriceLimit(price);
    line.setLine(lineNo);
    if (description != null) {
      line.setDescription(description);
    }
    line.saveEx();
  }

  /**
   * Messages not starting with one of these prefixes are replaced, so the report only carries the
   * listed validation texts.
   */
  private String reason(Throwable failure) {
    // Only known validation messages are shown; any other failure gets a generic message.
    if (failure instanceof IllegalArgumentException
        && failure.getMessage() != null
        && (failure.getMessage().startsWith("No existe un producto")
            || failure.getMessage().startsWith("Estado Paris no documentado")
            || failure.getMessage().startsWith("El código de Paris")
            || failure.getMessage().startsWith("Un producto de Paris")
            || failure.getMessage().startsWith("Configura un producto de flete")
            || failure.getMessage().startsWith("La lista de precios")
            || failure.getMessage().startsWith("El socio de negocio")
            || failure.getMessage().startsWith("El vendedor")
            || failure.getMessage().startsWith("El total de la nota"))) {
      return failure.getMessage();
    }
    return "Suborden no importada: datos, estado o configuración inválidos; revisa el registro técnico.";
  }

  private void add(String number, String message, int orderId, String document) {
    // Rows past 500 are dropped silently; the counters still include them.
    if (results.size() < 500) {
      results.add(new Result(number, message, orderId, document));
    }
  }

  private static String escape(String value) {
    // The ampersand is replaced first so the entities added afterwards are not escaped twice: "<"
    // becomes "&lt;", not "&amp;lt;".
    return (value == null ? "" : value)
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;");
  }

  private static String safeSku(String value) {
    // Replaces control characters with '?'.
    return value == null ? "" : value.replaceAll("[\\p{Cntrl}]", "?");
  }

  /** Public order identifiers are not trusted as diagnostic labels. */
  private static String safeNumber(String value) {
    // Accepts 1 to 80 letters, digits, underscores or hyphens: "SO-123" is kept, while "SO 123" or
    // a null value becomes the placeholder.
    return value != null && value.matches("[A-Za-z0-9_-]{1,80}") ? value : "(identificador inválido)";
  }

  /**
   * One report row; orderId is 0 and document empty for anything that did not create an order.
   */
  private static final class Result {
    final String number;
    final String message;
    final String document;
    final int orderId;

    Result(String number, String message, int orderId, String document) {
      this.number = number;
      this.message = message;
      this.orderId = orderId;
      this.document = document;
    }
  }
}
