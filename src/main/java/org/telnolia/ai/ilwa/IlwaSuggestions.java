/*
 * Builds short lists of pickable customers, vendors, products or price lists for the session's
 * client and role, and rechecks a user's pick against a fresh list. list maps the key to one table
 * and its filters, wraps the base query in the role's access SQL, adds existence checks with
 * parameters in placeholder order, and runs it with a small row cap. contains checks the pick
 * against what was offered and then calls list again, so a record that went inactive or out of
 * stock since then is refused. allowed validates the price list and warehouse ids that a product
 * list depends on.
 */
package org.telnolia.ai.ilwa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Opciones de registros que Ilwa puede sugerir según el rol de la sesión. */
public final class IlwaSuggestions {
  public static final String CUSTOMER = "CUSTOMER";
  public static final String VENDOR = "VENDOR";
  public static final String PRODUCT = "PRODUCT";
  public static final String PRICE_LIST = "PRICE_LIST";

  private IlwaSuggestions() {}

  /**
   * Immutable row handed to the caller. The reason text depends only on the purchase flag, not on
   * the record.
   */
  public static final class Choice {
    public final int id;
    public final String label;
    public final String reason;

    public Choice(int id, String label, String reason) {
      this.id = id;
      this.label = label;
      this.reason = reason;
    }
  }

  /**
   * Sales-context overload that passes purchase as false.
   */
  public static List<Choice> list(
      Properties ctx, String key, int priceListId, int warehouseId, boolean pos, int limit) {
    return list(ctx, key, priceListId, warehouseId, pos, limit, false);
  }

  /**
   * Devuelve como máximo siete registros activos visibles para el rol, ordenados por nombre.
   * VENDOR se trata como CUSTOMER en contexto de compra.
   */
  public static List<Choice> list(
      Properties ctx,
      String key,
      int priceListId,
      int warehouseId,
      boolean pos,
      int limit,
      boolean purchase) {
    // VENDOR is rewritten before the key check, so vendors query C_BPartner with IsVendor. The
    // purchase flag is forced to true even if the caller passed false.
    if (VENDOR.equals(key)) {
      key = CUSTOMER;
      purchase = true;
    }
    // A null context, a non-positive limit or an unknown key gives an empty immutable list instead
    // of an error.
    if (ctx == null
        || limit <= 0
        || !(CUSTOMER.equals(key) || PRODUCT.equals(key) || PRICE_LIST.equals(key))) {
      return Collections.emptyList();
    }
    int clientId = Env.getAD_Client_ID(ctx);
    int userId = Env.getAD_User_ID(ctx);
    // Without a logged-in client and user nothing is queried.
    if (clientId <= 0 || userId <= 0) {
      return Collections.emptyList();
    }
    MRole role = MRole.getDefault(ctx, false);
    // For example, a limit of 10 gives 7 and a limit of 3 gives 3. The same value feeds both FETCH
    // FIRST and setMaxRows.
    int effectiveLimit = Math.min(limit, 7);
    String table =
        CUSTOMER.equals(key)
            ? "C_BPartner"
            : PRODUCT.equals(key) ? "M_Product" : "M_PriceList";
    List<Object> parameters = new ArrayList<Object>();
    StringBuilder sql =
        new StringBuilder("SELECT ")
            .append(table)
            .append(".")
            .append(table)
            .append("_ID,")
            .append(table)
            .append(".Name FROM ")
            .append(table)
            .append(" WHERE ")
            .append(table)
            .append(".AD_Client_ID=? AND ")
            .append(table)
            .append(".IsActive='Y'");
    // The purchase flag flips each filter: vendors instead of customers, purchased instead of sold
    // products, and non-sales instead of sales price lists.
    if (CUSTOMER.equals(key)) {
      sql.append(" AND C_BPartner.Is").append(purchase ? "Vendor" : "Customer").append("='Y'");
    } else if (PRODUCT.equals(key)) {
      sql.append(" AND M_Product.Is").append(purchase ? "Purchased" : "Sold").append("='Y'");
    } else {
      sql.append(" AND M_PriceList.IsSOPriceList='").append(purchase ? "N" : "Y").append("'");
    }
    // Read-access filters for the role are added to the base query before the EXISTS clauses and
    // ORDER BY are appended, so those later parts follow them.
    sql = new StringBuilder(role.addAccessSQL(sql.toString(), table, true, false));
    // The parameter list must follow placeholder order, and the client id always comes first.
    parameters.add(Integer.valueOf(clientId));

    // A partner needs at least one active location. For sales, that location must also be a
    // bill-to address.
    if (CUSTOMER.equals(key)) {
      sql.append(
          " AND EXISTS (SELECT 1 FROM C_BPartner_Location l"
              + " WHERE l.C_BPartner_ID=C_BPartner.C_BPartner_ID AND l.IsActive='Y'");
      sql.append(purchase ? "" : " AND l.IsBillTo='Y'").append(")");
    }
    if (PRODUCT.equals(key)) {
      // Products depend on an accessible price list of the matching sales or purchase kind and, in
      // POS, on an accessible warehouse. If either check fails, nothing is offered.
      if (!allowed(ctx, "M_PriceList", priceListId, purchase)
          || (pos && !allowed(ctx, "M_Warehouse", warehouseId, false))) {
        return Collections.emptyList();
      }
      // Keeps products with an active price above zero in the newest active version of that price
      // list already valid today. Versions with the same ValidFrom are resolved by the highest
      // version id.
      sql.append(" AND EXISTS (SELECT 1 FROM M_ProductPrice pp")
          .append(" WHERE pp.M_Product_ID=M_Product.M_Product_ID AND pp.IsActive='Y'")
          .append(" AND pp.PriceStd>0")
          .append(
              " AND pp.M_PriceList_Version_ID=(SELECT v.M_PriceList_Version_ID FROM"
                  + " M_PriceList_Version v WHERE v.M_PriceList_ID=? AND v.IsActive='Y'")
          .append(
              " AND v.ValidFrom<=CURRENT_DATE ORDER BY v.ValidFrom DESC,v.M_PriceList_Version_ID"
                  + " DESC FETCH FIRST 1 ROW ONLY)")
          .append(")");
      // In POS the parameters end up as client, price list, client, warehouse.
      parameters.add(Integer.valueOf(priceListId));
      if (pos) {
        // In POS, stocked products need on-hand minus reserved quantity above zero across that
        // warehouse's locators. With no storage rows, COALESCE gives 0 and the product is
        // excluded. Non-stocked products always pass.
        sql.append(
                " AND (M_Product.IsStocked='N' OR COALESCE((SELECT SUM(st.QtyOnHand-st.QtyReserved)")
            .append(" FROM M_Storage st JOIN M_Locator loc ON loc.M_Locator_ID=st.M_Locator_ID")
            .append(
                " WHERE st.AD_Client_ID=? AND st.M_Product_ID=M_Product.M_Product_ID AND"
                    + " loc.M_Warehouse_ID=?),0)>0")
            .append(")");
        Collections.addAll(
            parameters, Integer.valueOf(clientId), Integer.valueOf(warehouseId));
      }
    }

    // Sorting by name and then id keeps the order stable when names repeat.
    sql.append(" ORDER BY ")
        .append(table)
        .append(".Name,")
        .append(table)
        .append(".")
        .append(table)
        .append("_ID FETCH FIRST ")
        .append(effectiveLimit)
        .append(" ROWS ONLY");
    List<Choice> result = new ArrayList<Choice>();
    try (PreparedStatement statement = DB.prepareStatement(sql.toString(), null)) {
      statement.setQueryTimeout(3);
      statement.setMaxRows(effectiveLimit);
      for (int index = 0; index < parameters.size(); index++) {
        statement.setObject(index + 1, parameters.get(index));
      }
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          result.add(
              new Choice(
                  rs.getInt(1),
                  rs.getString(2),
                  purchase ? "Disponible para este contexto de compra"
                      : "Disponible para este contexto"));
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException("No se pudieron consultar las opciones de Ilwa", e);
    }
    return Collections.unmodifiableList(result);
  }

  public static boolean contains(
      Properties ctx,
      String key,
      int priceListId,
      int warehouseId,
      boolean pos,
      List<Choice> offered,
      int selectedId) {
    return contains(ctx, key, priceListId, warehouseId, pos, offered, selectedId, false);
  }

  /**
   * Indica si el registro elegido estaba entre los ofrecidos y sigue siendo una opción válida.
   */
  public static boolean contains(
      Properties ctx,
      String key,
      int priceListId,
      int warehouseId,
      boolean pos,
      List<Choice> offered,
      int selectedId,
      boolean purchase) {
    // The cheap check runs first: a null offered list, a non-positive id or an id that was not
    // offered returns false without a query.
    if (offered == null || selectedId <= 0 || offered.stream().noneMatch(c -> c.id == selectedId)) {
      return false;
    }
    // Re-running list with limit 7 means the pick must still be among the first seven current
    // matches by name. A query failure propagates as IllegalStateException.
    return list(ctx, key, priceListId, warehouseId, pos, 7, purchase).stream()
        .anyMatch(choice -> choice.id == selectedId);
  }

  /** Comprueba que el registro existe, está activo y es accesible para el rol de la sesión. */
  private static boolean allowed(Properties ctx, String table, int id, boolean purchase) {
    if (id <= 0) return false;
    String key = table + "_ID";
    // Only price lists are checked for sales or purchase kind. Warehouses are checked only for
    // client, active flag and role access.
    String pricing =
        "M_PriceList".equals(table)
            ? " AND " + table + ".IsSOPriceList='" + (purchase ? "N" : "Y") + "'"
            : "";
    String sql =
        MRole.getDefault(ctx, false)
            .addAccessSQL(
                "SELECT "
                    + table
                    + "."
                    + key
                    + " FROM "
                    + table
                    + " WHERE "
                    + table
                    + "."
                    + key
                    + "=?"
                    + " AND "
                    + table
                    + ".AD_Client_ID=?"
                    + " AND "
                    + table
                    + ".IsActive='Y'"
                    + pricing,
                table,
                true,
                false);
    try (PreparedStatement p = DB.prepareStatement(sql, null)) {
      p.setQueryTimeout(3);
      p.setInt(1, id);
      p.setInt(2, Env.getAD_Client_ID(ctx));
      try (ResultSet r = p.executeQuery()) {
        // Any returned row means the id passed every filter.
        return r.next();
      }
    } catch (Exception e) {
      throw new IllegalStateException("No se pudo validar el contexto de Ilwa", e);
    }
  }
}
