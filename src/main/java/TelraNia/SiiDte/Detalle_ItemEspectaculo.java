/*
 * Two code constants, "01" and "02", stand for the allowed values. fromString looks one up by its
 * text, toString returns that text, and compareTo uses creation order.
 */
package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.WhitespaceUtils;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidValueException;

public class Detalle_ItemEspectaculo  implements Comparable 
 {
  private static int _nextOrdinal = 0;

  private final int _ordinal = _nextOrdinal++;

  private final String _enumValue;

  public static Detalle_ItemEspectaculo fromString(String enumValue) throws LtInvalidValueException  
   {
  
    String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

    // Matching is exact string equality after collapsing, so "1" does not match "01" and falls
    // through to the exception.
    if (n01.toString().equals(enumCollapsedValue))
        return n01;

    if (n02.toString().equals(enumCollapsedValue))
        return n02;

	
    throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.Detalle_ItemEspectaculo [" + enumValue + "]");
   }
  
  public String toString() 
   {
    return _enumValue;
   }

  public int compareTo(Object o) 
   {
    return _ordinal - ((Detalle_ItemEspectaculo) o)._ordinal;
   }

  /**
   * Private, so only this class can create instances, and its static block makes just these two.
   */
  private Detalle_ItemEspectaculo(String name) 
   {
    _enumValue = name;
   }
   
  public static final Detalle_ItemEspectaculo n01;
  public static final Detalle_ItemEspectaculo n02;

  static 
   {
    n01 = new Detalle_ItemEspectaculo("01");
    n02 = new Detalle_ItemEspectaculo("02");

   } 
 }
