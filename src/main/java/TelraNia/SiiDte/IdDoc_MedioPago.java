/*
 * Five code constants, "1" to "5", model the allowed values as singletons. fromString parses
 * collapsed text into a constant, toString renders it, and compareTo compares creation positions.
 */
package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.WhitespaceUtils;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDoc_MedioPago  implements Comparable 
 {
  private static int _nextOrdinal = 0;

  /**
   * Set from the shared counter at construction, so the statement order in the static block
   * defines the ordering: n1 gets 0 and n5 gets 4.
   */
  private final int _ordinal = _nextOrdinal++;

  private final String _enumValue;

  public static IdDoc_MedioPago fromString(String enumValue) throws LtInvalidValueException  
   {
  
    String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

    if (n1.toString().equals(enumCollapsedValue))
        return n1;

    if (n2.toString().equals(enumCollapsedValue))
        return n2;

    if (n3.toString().equals(enumCollapsedValue))
        return n3;

    if (n4.toString().equals(enumCollapsedValue))
        return n4;

    if (n5.toString().equals(enumCollapsedValue))
        return n5;


    // Reached only when all five checks fail, for example on "6". The message shows the raw
    // argument.
    throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.IdDoc_MedioPago [" + enumValue + "]");
   }
  
  public String toString() 
   {
    return _enumValue;
   }

  public int compareTo(Object o) 
   {
    // n5.compareTo(n1) returns 4 - 0 = 4, and a null argument throws NullPointerException.
    return _ordinal - ((IdDoc_MedioPago) o)._ordinal;
   }

  private IdDoc_MedioPago(String name) 
   {
    _enumValue = name;
   }
   
  public static final IdDoc_MedioPago n1;
  public static final IdDoc_MedioPago n2;
  public static final IdDoc_MedioPago n3;
  public static final IdDoc_MedioPago n4;
  public static final IdDoc_MedioPago n5;

  static 
   {
    n1 = new IdDoc_MedioPago("1");
    n2 = new IdDoc_MedioPago("2");
    n3 = new IdDoc_MedioPago("3");
    n4 = new IdDoc_MedioPago("4");
    n5 = new IdDoc_MedioPago("5");

   } 
 }
