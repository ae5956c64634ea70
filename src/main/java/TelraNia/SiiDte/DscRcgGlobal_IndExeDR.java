/*
 * Wraps the codes "1" and "2" as two singleton constants, with lookup from a string, output as a
 * string, and ordering by creation sequence.
 */
package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.WhitespaceUtils;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidValueException;

public class DscRcgGlobal_IndExeDR  implements Comparable 
 {
  private static int _nextOrdinal = 0;

  /**
   * Assigned from the counter as each constant is built, giving n1 ordinal 0 and n2 ordinal 1.
   */
  private final int _ordinal = _nextOrdinal++;

  private final String _enumValue;

  public static DscRcgGlobal_IndExeDR fromString(String enumValue) throws LtInvalidValueException  
   {
    
    // Unmatched input throws LtInvalidValueException rather than returning null.
    String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

    if (n1.toString().equals(enumCollapsedValue))
        return n1;

    if (n2.toString().equals(enumCollapsedValue))
        return n2;

	
    throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.DscRcgGlobal_IndExeDR [" + enumValue + "]");
   }
  
  public String toString() 
   {
    return _enumValue;
   }

  public int compareTo(Object o) 
   {
    // Casts the argument, so passing another type throws ClassCastException. n2.compareTo(n1)
    // returns 1 - 0 = 1.
    return _ordinal - ((DscRcgGlobal_IndExeDR) o)._ordinal;
   }

  private DscRcgGlobal_IndExeDR(String name) 
   {
    _enumValue = name;
   }
   
  public static final DscRcgGlobal_IndExeDR n1;
  public static final DscRcgGlobal_IndExeDR n2;

  static 
   {
    n1 = new DscRcgGlobal_IndExeDR("1");
    n2 = new DscRcgGlobal_IndExeDR("2");

   } 
 }
