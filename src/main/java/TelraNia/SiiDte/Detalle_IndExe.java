/*
 * Fixed set of three code constants, "1", "2" and "6", built once in the static block. fromString
 * turns text into one of them and toString turns it back, so each code round-trips.
 */
package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.WhitespaceUtils;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidValueException;

public class Detalle_IndExe  implements Comparable 
 {
  private static int _nextOrdinal = 0;

  private final int _ordinal = _nextOrdinal++;

  private final String _enumValue;

  public static Detalle_IndExe fromString(String enumValue) throws LtInvalidValueException  
   {
	  
    // The argument passes through WhitespaceUtils.collapse before matching. Text that matches none
    // of the codes reaches the throw, whose message quotes the original, uncollapsed argument.
    String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

    if (n1.toString().equals(enumCollapsedValue))
        return n1;

    if (n2.toString().equals(enumCollapsedValue))
        return n2;

    if (n6.toString().equals(enumCollapsedValue))
        return n6;

	
    throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.Detalle_IndExe [" + enumValue + "]");
   }
  
  public String toString() 
   {
    return _enumValue;
   }

  public int compareTo(Object o) 
   {
    // Returns the ordinal difference, e.g. n1 against n6 gives 0 - 2 = -2.
    return _ordinal - ((Detalle_IndExe) o)._ordinal;
   }

  private Detalle_IndExe(String name) 
   {
    _enumValue = name;
   }
   
  public static final Detalle_IndExe n1;
  public static final Detalle_IndExe n2;
  public static final Detalle_IndExe n6;

  static 
   {
    n1 = new Detalle_IndExe("1");
    n2 = new Detalle_IndExe("2");
    n6 = new Detalle_IndExe("6");

   } 
 }
