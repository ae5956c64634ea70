/*
 * Single-value code type: its one constant, n2, carries "2". fromString accepts only that text,
 * and toString returns it.
 */
package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.WhitespaceUtils;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDoc_IndMntNeto  implements Comparable 
 {
  private static int _nextOrdinal = 0;

  private final int _ordinal = _nextOrdinal++;

  private final String _enumValue;

  public static IdDoc_IndMntNeto fromString(String enumValue) throws LtInvalidValueException  
   {
    
    String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

    // Any text that does not equal "2" after collapsing, for example "1", throws
    // LtInvalidValueException.
    if (n2.toString().equals(enumCollapsedValue))
        return n2;
	
    throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.IdDoc_IndMntNeto [" + enumValue + "]");
   }
  
  public String toString() 
   {
    return _enumValue;
   }

  public int compareTo(Object o) 
   {
    // Only one instance is built, with ordinal 0, so comparing n2 with itself gives 0 - 0 = 0.
    return _ordinal - ((IdDoc_IndMntNeto) o)._ordinal;
   }

  private IdDoc_IndMntNeto(String name) 
   {
    _enumValue = name;
   }
   
  public static final IdDoc_IndMntNeto n2;

  static 
   {
	  n2 = new IdDoc_IndMntNeto("2");
   } 
 }
