package TelraNia.EnvioDTE_v10Lib;

/**
 * Companion of the generated TelraNia.SiiDte classes: each of their init() methods sets this
 * indicator to 0.
 */
public final class Registration
{
   public static int iRegistrationIndicator;
}
