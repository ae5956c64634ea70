/*
 * Holds the two symbol codes "%" and "$" as constants named Percent and Dollar. fromString maps a
 * symbol to its constant, and toString returns the symbol, not the field name.
 */
package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.WhitespaceUtils;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidValueException;

public class DscRcgGlobal_TpoValor  implements Comparable 
 {
  private static int _nextOrdinal = 0;

  private final int _ordinal = _nextOrdinal++;

  private final String _enumValue;

  public static DscRcgGlobal_TpoValor fromString(String enumValue) throws LtInvalidValueException  
   {
     
    String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

    // The symbol text is matched, not the constant name, so "Percent" throws while "%" returns
    // Percent.
    if (Percent.toString().equals(enumCollapsedValue))
        return Percent;

    if (Dollar.toString().equals(enumCollapsedValue))
        return Dollar;
	
    throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.DscRcgGlobal_TpoValor [" + enumValue + "]");
   }
  
  public String toString() 
   {
    return _enumValue;
   }

  public int compareTo(Object o) 
   {
    // Percent has ordinal 0 and Dollar has 1, so Percent.compareTo(Dollar) = 0 - 1 = -1.
    return _ordinal - ((DscRcgGlobal_TpoValor) o)._ordinal;
   }

  private DscRcgGlobal_TpoValor(String name) 
   {
    _enumValue = name;
   }
   
  public static final DscRcgGlobal_TpoValor Percent;
  public static final DscRcgGlobal_TpoValor Dollar;

  static 
   {
    Percent = new DscRcgGlobal_TpoValor("%");
    Dollar = new DscRcgGlobal_TpoValor("$");

   } 
 }
