/*
 * Maps the stored WindowLayoutColumns value to a Mode and a column count. read never returns AUTO:
 * a missing, unknown or AUTO value all become TWO.
 */
package org.compiere.model;

import java.util.Properties;

import org.compiere.util.Env;

/** Resolves persisted user-level preferences for window column layout. */
public final class WindowLayoutPreferences
{
  public static final String ATTRIBUTE = "WindowLayoutColumns";

  public enum Mode
  {
    AUTO("AUTO"),
    TWO("2"),
    THREE("3");

    private final String value;

    Mode(String value)
    {
      this.value = value;
    }

    /**
     * The text stored in the preference's Value column, for example "2" for TWO.
     */
    String value()
    {
      return value;
    }
  }

  private WindowLayoutPreferences()
  {
  }

  public static Mode read(Properties ctx)
  {
    if (ctx == null || Env.getAD_User_ID(ctx) <= 0)
      return Mode.TWO;
    MPreference preference = new Query(ctx, MPreference.Table_Name,
        "AD_Client_ID=0 AND AD_Org_ID=0 AND AD_Window_ID IS NULL AND AD_User_ID=? AND Attribute=? AND IsActive='Y'",
        null).setParameters(Env.getAD_User_ID(ctx), ATTRIBUTE).firstOnly();
    if (preference == null)
      return Mode.TWO;
    String value = preference.getValue();
    for (Mode mode : Mode.values())
      if (mode.value.equals(value))
        return mode == Mode.AUTO ? Mode.TWO : mode;
    return Mode.TWO;
  }

  /** AUTO falls back to the two-column default. */
  public static int columns(Mode mode, boolean advanced)
  {
    if (mode == Mode.TWO)
      return 2;
    if (mode == Mode.THREE)
      return 3;
    return 2;
  }

  /**
   * A persisted value of 2 or 3 wins only when advanced is true; otherwise, or for any other
   * number, the count comes from the user's stored preference. For example, advanced with 3 gives
   * 3, while advanced with 4 falls back to read.
   */
  public static int columns(Properties ctx, boolean advanced, Integer persistedValue)
  {
    if (advanced && persistedValue != null && (persistedValue == 2 || persistedValue == 3))
      return persistedValue;
    return columns(read(ctx), advanced);
  }
}
