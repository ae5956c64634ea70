/*
 * Stores a user's interface preferences as AD_Preference rows owned by client 0 and org 0 with no
 * window, one row per attribute. The public save overloads open, commit and close their own
 * transaction through saveAtomically. The package-private overloads require the caller's live
 * transaction name. Every path ends in the private save, which validates the arguments, snapshots
 * the session identity and locks the user's row. It then writes each attribute, the theme and the
 * advanced-window setting, checking before each write and at the end that the session identity has
 * not changed.
 */
package org.compiere.model;

import java.util.Arrays;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class UserInterfacePreferences
{
  private static final String AUTO_COMMIT = "AutoCommit";
  private static final String AUTO_NEW = "AutoNew";
  private static final String TAB_PLACEMENT = "WindowTabPlacement";
  private static final String TAB_COLLAPSIBLE = "WindowTabCollapsible";
  private static final String PRODUCT_WAREHOUSE_COLLAPSED = "ProductInfoWarehouseCollapsed";

  private UserInterfacePreferences()
  {
  }

  /** Defaults to collapsed when the user has never made an explicit choice. */
  public static boolean isProductWarehouseCollapsed(Properties ctx)
  {
    // Returns true for a null context or when no user is set; it returns false only when an active
    // row exists whose value is not "Y".
    if (ctx == null || Env.getAD_User_ID(ctx) <= 0)
      return true;
    MPreference saved = new Query(ctx, MPreference.Table_Name,
        "AD_Client_ID=0 AND AD_Org_ID=0 AND AD_Window_ID IS NULL AND AD_User_ID=? AND Attribute=? AND IsActive='Y'",
        null).setParameters(Env.getAD_User_ID(ctx), PRODUCT_WAREHOUSE_COLLAPSED).firstOnly();
    return saved == null || "Y".equals(saved.getValue());
  }

  /**
   * Keeps the current layout by passing what WindowLayoutPreferences.read resolves, which is TWO
   * or THREE; the product-warehouse preference is not written.
   */
  public static void save(Properties ctx, boolean autoCommit, boolean autoNew, String tabPlacement,
      boolean compactTabs, String theme, boolean advanced)
  {
    save(ctx, autoCommit, autoNew, tabPlacement, compactTabs, theme, advanced, WindowLayoutPreferences.read(ctx));
  }

  public static void save(Properties ctx, boolean autoCommit, boolean autoNew, String tabPlacement,
      boolean compactTabs, String theme, boolean advanced, WindowLayoutPreferences.Mode layoutMode)
  {
    // Passing null for productWarehouseCollapsed means that attribute is not written.
    saveAtomically(ctx, autoCommit, autoNew, tabPlacement, compactTabs, theme, advanced, layoutMode, null);
  }

  public static void save(Properties ctx, boolean autoCommit, boolean autoNew, String tabPlacement,
      boolean compactTabs, String theme, boolean advanced, WindowLayoutPreferences.Mode layoutMode,
      boolean productWarehouseCollapsed)
  {
    saveAtomically(ctx, autoCommit, autoNew, tabPlacement, compactTabs, theme, advanced, layoutMode,
        productWarehouseCollapsed);
  }

  /**
   * Runs everything in a newly named transaction. After rollback, RuntimeExceptions, including the
   * validation and security errors from save, are rethrown unchanged, and checked exceptions are
   * wrapped. A false commit throws inside the try, so it rolls back through the RuntimeException
   * branch.
   */
  private static void saveAtomically(Properties ctx, boolean autoCommit, boolean autoNew, String tabPlacement,
      boolean compactTabs, String theme, boolean advanced, WindowLayoutPreferences.Mode layoutMode,
      Boolean productWarehouseCollapsed)
  {
    String transactionName = Trx.createTrxName("UserInterfacePreferences");
    Trx transaction = Trx.get(transactionName, true);
    try
    {
      save(ctx, autoCommit, autoNew, tabPlacement, compactTabs, theme, advanced, layoutMode,
          productWarehouseCollapsed, transactionName);
      if (!transaction.commit(true))
        throw new AdempiereException("No se pudieron confirmar las preferencias.");
    }
    catch (RuntimeException error)
    {
      transaction.rollback();
      throw error;
    }
    catch (Exception error)
    {
      transaction.rollback();
      throw new AdempiereException("No se pudieron guardar las preferencias.", error);
    }
    finally
    {
      // Runs after both commit and rollback.
      transaction.close();
    }
  }

  /**
   * Joins the caller's transaction, so the caller commits or rolls back.
   */
  static void save(Properties ctx, boolean autoCommit, boolean autoNew, String tabPlacement,
      boolean compactTabs, String theme, boolean advanced, String transactionName)
  {
    save(ctx, autoCommit, autoNew, tabPlacement, compactTabs, theme, advanced,
        WindowLayoutPreferences.read(ctx), transactionName);
  }

  static void save(Properties ctx, boolean autoCommit, boolean autoNew, String tabPlacement,
      boolean compactTabs, String theme, boolean advanced, WindowLayoutPreferences.Mode layoutMode,
      String transactionName)
  {
    save(ctx, autoCommit, autoNew, tabPlacement, compactTabs, theme, advanced, layoutMode, null,
        transactionName);
  }

  /**
   * The argument checks come before any database access, so invalid input never starts a write.
   * tabPlacement must be Left or Right and theme must be light or dark, matched case-sensitively.
   */
  private static void save(Properties ctx, boolean autoCommit, boolean autoNew, String tabPlacement,
      boolean compactTabs, String theme, boolean advanced, WindowLayoutPreferences.Mode layoutMode,
      Boolean productWarehouseCollapsed, String transactionName)
  {
    if (!Arrays.asList("Left", "Right").contains(tabPlacement))
      throw new IllegalArgumentException("Ubicación de pestañas inválida.");
    if (!Arrays.asList("light", "dark").contains(theme))
      throw new IllegalArgumentException("Tema inválido.");
    if (layoutMode == null)
      throw new IllegalArgumentException("Preferencia de columnas inválida.");
    // Trx.get with false only looks up an existing transaction, so an unknown name is rejected.
    if (transactionName == null || Trx.get(transactionName, false) == null)
      throw new IllegalArgumentException("Se requiere una transacción activa.");
    Identity identity = authorizeAndSnapshot(ctx, transactionName);
    boolean advancedEnabled = MClientCustomization.isAdvancedUIEnabled(ctx, transactionName);
    // A request for advanced windows on a client that has them disabled is refused before any
    // value is written.
    if (advanced && !advancedEnabled)
      throw new SecurityException("Esta compañía no tiene habilitadas las ventanas avanzadas.");

    saveValue(ctx, identity, AUTO_COMMIT, autoCommit ? "Y" : "N", transactionName);
    saveValue(ctx, identity, AUTO_NEW, autoNew ? "Y" : "N", transactionName);
    saveValue(ctx, identity, TAB_PLACEMENT, tabPlacement, transactionName);
    saveValue(ctx, identity, TAB_COLLAPSIBLE, compactTabs ? "Y" : "N", transactionName);
    if (productWarehouseCollapsed != null)
      saveValue(ctx, identity, PRODUCT_WAREHOUSE_COLLAPSED, productWarehouseCollapsed ? "Y" : "N", transactionName);
    saveValue(ctx, identity, WindowLayoutPreferences.ATTRIBUTE, layoutMode.value(), transactionName);
    PersonalUIPreferences.saveTheme(ctx, theme, transactionName);
    // Skipped only when advanced is false and the client has advanced windows disabled; when they
    // are enabled, a false choice is still stored.
    if (advanced || advancedEnabled)
      AdvancedUIPreferences.save(ctx, advanced, transactionName);
    verifyIdentity(ctx, identity);
  }

  /**
   * Reuses an existing row by preference order: an active row first, then the lowest id, and an
   * inactive row is reactivated. Other duplicate rows are left as they are. When no row exists, id
   * 0 creates a new one.
   */
  private static void saveValue(Properties ctx, Identity identity, String attribute, String value,
      String transactionName)
  {
    verifyIdentity(ctx, identity);
    MPreference existing = new Query(ctx, MPreference.Table_Name,
        "AD_Client_ID=0 AND AD_Org_ID=0 AND AD_Window_ID IS NULL AND AD_User_ID=? AND Attribute=?",
        transactionName)
      .setParameters(identity.userId, attribute)
      .setOrderBy("IsActive DESC, AD_Preference_ID").first();
    PersonalPreference preference = new PersonalPreference(ctx, existing == null ? 0 : existing.get_ID(), transactionName);
    preference.setAD_User_ID(identity.userId);
    preference.setAttribute(attribute);
    preference.setValue(value);
    preference.setIsActive(true);
    preference.saveEx();
  }

  /**
   * The FOR UPDATE on the user's AD_User row holds a lock until the transaction ends, so two saves
   * for the same user run one after another. The identity is then compared with the context again
   * before it is returned.
   */
  private static Identity authorizeAndSnapshot(Properties ctx, String transactionName)
  {
    if (ctx == null || !ctx.containsKey("#AD_Client_ID") || !ctx.containsKey("#AD_Role_ID")
        || !ctx.containsKey("#AD_User_ID"))
      throw new SecurityException("Falta la identidad autenticada.");
    Identity identity = new Identity(Env.getAD_User_ID(ctx), Env.getAD_Role_ID(ctx),
        Env.getAD_Client_ID(ctx));
    // Role and client ids may be 0; the user id must be positive.
    if (identity.userId <= 0 || identity.roleId < 0 || identity.clientId < 0)
      throw new SecurityException("Identidad inválida.");
    AdvancedUIPreferences.authorize(ctx, transactionName);
    DB.getSQLValueEx(transactionName,
        "SELECT AD_User_ID FROM adempiere.AD_User WHERE AD_User_ID=? FOR UPDATE", identity.userId);
    verifyIdentity(ctx, identity);
    return identity;
  }

  /**
   * Throws when the context's user, role or client no longer matches the snapshot.
   */
  private static void verifyIdentity(Properties ctx, Identity identity)
  {
    if (Env.getAD_User_ID(ctx) != identity.userId || Env.getAD_Role_ID(ctx) != identity.roleId
        || Env.getAD_Client_ID(ctx) != identity.clientId)
      throw new SecurityException("La identidad de la sesión cambió durante el guardado.");
  }

  private static final class Identity
  {
    private final int userId;
    private final int roleId;
    private final int clientId;

    private Identity(int userId, int roleId, int clientId)
    {
      this.userId = userId;
      this.roleId = roleId;
      this.clientId = clientId;
    }
  }

  /**
   * Forces client 0 and org 0 on every row, which matches the filter used to find existing rows.
   */
  private static final class PersonalPreference extends MPreference
  {
    private static final long serialVersionUID = 1L;

    private PersonalPreference(Properties ctx, int id, String transactionName)
    {
      super(ctx, id, transactionName);
      setClientOrg(0, 0);
    }
  }
}
