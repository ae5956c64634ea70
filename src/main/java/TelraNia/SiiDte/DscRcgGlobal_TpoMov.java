/*
 * Represents a field that accepts only the letters "D" or "R", held as two constants built once.
 * fromString parses the text, toString writes it back, and compareTo orders by creation.
 */
package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.WhitespaceUtils;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidValueException;

public class DscRcgGlobal_TpoMov  implements Comparable 
 {
  private static int _nextOrdinal = 0;

  private final int _ordinal = _nextOrdinal++;

  private final String _enumValue;

  public static DscRcgGlobal_TpoMov fromString(String enumValue) throws LtInvalidValueException  
   {
    
    String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

    // The comparison is case-sensitive, so "d" or "r" fails both checks and throws.
    if (D.toString().equals(enumCollapsedValue))
        return D;

    if (R.toString().equals(enumCollapsedValue))
        return R;

	
    throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.DscRcgGlobal_TpoMov [" + enumValue + "]");
   }
  
  public String toString() 
   {
    return _enumValue;
   }

  public int compareTo(Object o) 
   {
    // D was built first with ordinal 0 and R with 1, so D sorts before R.
    return _ordinal - ((DscRcgGlobal_TpoMov) o)._ordinal;
   }

  private DscRcgGlobal_TpoMov(String name) 
   {
    _enumValue = name;
   }
   
  public static final DscRcgGlobal_TpoMov D;
  public static final DscRcgGlobal_TpoMov R;

  static 
   {
    D = new DscRcgGlobal_TpoMov("D");
    R = new DscRcgGlobal_TpoMov("R");

   } 
 }
