/*
 * Models a closed set of string codes, "39" and "41", as fixed singleton constants. fromString
 * maps text to a constant, toString gives the code back, and compareTo orders constants by
 * creation sequence.
 */
package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.WhitespaceUtils;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidValueException;

public class DTEType  implements Comparable 
 {
  private static int _nextOrdinal = 0;

  /**
   * Each instance takes the next counter value, so n39 gets 0 and n41 gets 1, following the static
   * block order.
   */
  private final int _ordinal = _nextOrdinal++;

  private final String _enumValue;

  public static DTEType fromString(String enumValue) throws LtInvalidValueException  
   {
    
    String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

    if (n39.toString().equals(enumCollapsedValue))
        return n39;

    if (n41.toString().equals(enumCollapsedValue))
        return n41;
	
    throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.DTEType [" + enumValue + "]");
   }
  
  public String toString() 
   {
    return _enumValue;
   }

  public int compareTo(Object o) 
   {
    return _ordinal - ((DTEType) o)._ordinal;
   }

  private DTEType(String name) 
   {
    _enumValue = name;
   }
   
  public static final DTEType n39;
  public static final DTEType n41;

  static 
   {
	  n39 = new DTEType("39");
	  n41 = new DTEType("41");

   } 
 }
