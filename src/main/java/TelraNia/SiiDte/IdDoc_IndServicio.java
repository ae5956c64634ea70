/*
 * Four code constants, "1" to "4", each created once in the static block, form the accepted
 * values. fromString maps collapsed text to a constant, toString returns its code, and compareTo
 * orders by creation.
 */
package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.WhitespaceUtils;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDoc_IndServicio  implements Comparable 
 {
  private static int _nextOrdinal = 0;

  private final int _ordinal = _nextOrdinal++;

  private final String _enumValue;

  public static IdDoc_IndServicio fromString(String enumValue) throws LtInvalidValueException  
   {
    
    String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

    // Checks run in declaration order and return on the first match. Because the codes all differ,
    // the order only affects how many comparisons run.
    if (n1.toString().equals(enumCollapsedValue))
        return n1;

    if (n2.toString().equals(enumCollapsedValue))
        return n2;

    if (n3.toString().equals(enumCollapsedValue))
        return n3;

    if (n4.toString().equals(enumCollapsedValue))
        return n4;


    throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.IdDoc_IndServicio [" + enumValue + "]");
   }
  
  public String toString() 
   {
    return _enumValue;
   }

  public int compareTo(Object o) 
   {
    // Ordinals follow the static block, from n1 at 0 through n4 at 3, so n4.compareTo(n1) is 3 - 0
    // = 3.
    return _ordinal - ((IdDoc_IndServicio) o)._ordinal;
   }

  private IdDoc_IndServicio(String name) 
   {
    _enumValue = name;
   }
   
  public static final IdDoc_IndServicio n1;
  public static final IdDoc_IndServicio n2;
  public static final IdDoc_IndServicio n3;
  public static final IdDoc_IndServicio n4;

  static 
   {
    n1 = new IdDoc_IndServicio("1");
    n2 = new IdDoc_IndServicio("2");
    n3 = new IdDoc_IndServicio("3");
    n4 = new IdDoc_IndServicio("4");

   } 
 }
