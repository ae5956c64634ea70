/*
 * Holds 29 numbered custom print fields for one document. The number after the underscore is the
 * only link between a setter and its field. The value type changes by number: texts up to 20,
 * integers 21 to 23, decimals 24 to 26, dates 27 to 29. Each setter writes one field and reads
 * none, so fields can be set in any order and left unset.
 */
package TelraNia.SiiDte;

import java.math.BigDecimal;
import java.math.BigInteger;

import com.liquid_technologies.ltxmllib12.DateTime;
import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the Impresion element of the SII DTE namespace, the custom print fields of a document: 20
 * texts, 3 integers, 3 decimals and 3 dates.
 *
 * Only the setters that callers use are written, and values are kept as given. A DateTime is
 * copied in, as the generated classes do, so a later change to the caller's object does not reach
 * this one.
 */
public class Impresion extends XmlObjectBase
{
   /**
    * Text fields 01 to 20 are stored as given, with no length limit or trimming. A null or empty
    * string is kept as is.
    */
   protected String _personalizado_01;
   protected String _personalizado_02;
   protected String _personalizado_03;
   protected String _personalizado_04;
   protected String _personalizado_05;
   protected String _personalizado_06;
   protected String _personalizado_07;
   protected String _personalizado_08;
   protected String _personalizado_09;
   protected String _personalizado_10;
   protected String _personalizado_11;
   protected String _personalizado_12;
   protected String _personalizado_13;
   protected String _personalizado_14;
   protected String _personalizado_15;
   protected String _personalizado_16;
   protected String _personalizado_17;
   protected String _personalizado_18;
   protected String _personalizado_19;
   protected String _personalizado_20;
   /**
    * Fields 21 to 23 take whole numbers as BigInteger, so there is no overflow limit. Java's
    * BigInteger is immutable, so storing the caller's object needs no copy.
    */
   protected BigInteger _personalizado_21;
   protected BigInteger _personalizado_22;
   protected BigInteger _personalizado_23;
   /**
    * Fields 24 to 26 take decimals as BigDecimal, which is also immutable. Its scale is kept
    * unchanged, so 1.50 stays 1.50 and is not turned into 1.5.
    */
   protected BigDecimal _personalizado_24;
   protected BigDecimal _personalizado_25;
   protected BigDecimal _personalizado_26;
   /**
    * Date fields 27 to 29 each hold their own DateTime copy, made in the setter. They start as
    * null until set.
    */
   protected DateTime _personalizado_27;
   protected DateTime _personalizado_28;
   protected DateTime _personalizado_29;

   public Impresion( )
   {
      setElementName( "Impresion" );
   }

   /**
    * Stores the reference directly. Passing null clears the field, as with every text and number
    * setter here.
    */
   public void setPersonalizado_01( String value )
   {
      _personalizado_01 = value;
   }

   public void setPersonalizado_02( String value )
   {
      _personalizado_02 = value;
   }

   public void setPersonalizado_03( String value )
   {
      _personalizado_03 = value;
   }

   public void setPersonalizado_04( String value )
   {
      _personalizado_04 = value;
   }

   public void setPersonalizado_05( String value )
   {
      _personalizado_05 = value;
   }

   public void setPersonalizado_06( String value )
   {
      _personalizado_06 = value;
   }

   public void setPersonalizado_07( String value )
   {
      _personalizado_07 = value;
   }

   public void setPersonalizado_08( String value )
   {
      _personalizado_08 = value;
   }

   public void setPersonalizado_09( String value )
   {
      _personalizado_09 = value;
   }

   public void setPersonalizado_10( String value )
   {
      _personalizado_10 = value;
   }

   public void setPersonalizado_11( String value )
   {
      _personalizado_11 = value;
   }

   public void setPersonalizado_12( String value )
   {
      _personalizado_12 = value;
   }

   public void setPersonalizado_13( String value )
   {
      _personalizado_13 = value;
   }

   public void setPersonalizado_14( String value )
   {
      _personalizado_14 = value;
   }

   public void setPersonalizado_15( String value )
   {
      _personalizado_15 = value;
   }

   public void setPersonalizado_16( String value )
   {
      _personalizado_16 = value;
   }

   public void setPersonalizado_17( String value )
   {
      _personalizado_17 = value;
   }

   public void setPersonalizado_18( String value )
   {
      _personalizado_18 = value;
   }

   public void setPersonalizado_19( String value )
   {
      _personalizado_19 = value;
   }

   public void setPersonalizado_20( String value )
   {
      _personalizado_20 = value;
   }

   /**
    * For example, setPersonalizado_22(BigInteger.valueOf(5)) stores that same object in
    * _personalizado_22 and touches no other field.
    */
   public void setPersonalizado_21( BigInteger value )
   {
      _personalizado_21 = value;
   }

   public void setPersonalizado_22( BigInteger value )
   {
      _personalizado_22 = value;
   }

   public void setPersonalizado_23( BigInteger value )
   {
      _personalizado_23 = value;
   }

   public void setPersonalizado_24( BigDecimal value )
   {
      _personalizado_24 = value;
   }

   public void setPersonalizado_25( BigDecimal value )
   {
      _personalizado_25 = value;
   }

   public void setPersonalizado_26( BigDecimal value )
   {
      _personalizado_26 = value;
   }

   /**
    * value.clone() is called on the argument, so a null value throws NullPointerException. A date
    * field therefore cannot be cleared through these three setters.
    */
   public void setPersonalizado_27( DateTime value )
   {
      _personalizado_27 = (DateTime) value.clone( );
   }

   public void setPersonalizado_28( DateTime value )
   {
      _personalizado_28 = (DateTime) value.clone( );
   }

   public void setPersonalizado_29( DateTime value )
   {
      _personalizado_29 = (DateTime) value.clone( );
   }
}
