/*
 * Holds the custom print fields of one detail line. It has a line number plus four typed groups:
 * six texts (AFN), six whole numbers (NUE), six decimals (NUD) and two dates (FEC). Every setter
 * writes only its own field, so calls can come in any order. Fields that are never set stay null.
 */
package TelraNia.SiiDte;

import java.math.BigDecimal;
import java.math.BigInteger;

import com.liquid_technologies.ltxmllib12.DateTime;
import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the ImpresionDetalle element of the SII DTE namespace, the custom print fields of one
 * detail line.
 *
 * Only the setters that callers use are written, and values are kept as given. A DateTime is
 * copied in, as the generated classes do, so a later change to the caller's object does not reach
 * this one.
 */
public class ImpresionDetalle extends XmlObjectBase
{
   /**
    * Stored as given. Nothing in this class checks it against any Detalle line number, so the
    * caller must keep the two consistent.
    */
   protected BigInteger _personNroLinDet;
   /**
    * Texts AFN_01 to AFN_06 are kept as given, including null or empty strings.
    */
   protected String _detPersonAFN_01;
   protected String _detPersonAFN_02;
   protected String _detPersonAFN_03;
   protected String _detPersonAFN_04;
   protected String _detPersonAFN_05;
   protected String _detPersonAFN_06;
   /**
    * NUE_01 to NUE_06 are BigInteger, which is immutable and has no size limit, so they are stored
    * without copying.
    */
   protected BigInteger _detPersonNUE_01;
   protected BigInteger _detPersonNUE_02;
   protected BigInteger _detPersonNUE_03;
   protected BigInteger _detPersonNUE_04;
   protected BigInteger _detPersonNUE_05;
   protected BigInteger _detPersonNUE_06;
   /**
    * NUD_01 to NUD_06 are immutable BigDecimal values, stored with their scale unchanged.
    */
   protected BigDecimal _detPersonNUD_01;
   protected BigDecimal _detPersonNUD_02;
   protected BigDecimal _detPersonNUD_03;
   protected BigDecimal _detPersonNUD_04;
   protected BigDecimal _detPersonNUD_05;
   protected BigDecimal _detPersonNUD_06;
   /**
    * Only two date fields exist, FEC_01 and FEC_02. Each one holds a private DateTime copy.
    */
   protected DateTime _detPersonFEC_01;
   protected DateTime _detPersonFEC_02;

   public ImpresionDetalle( )
   {
      setElementName( "ImpresionDetalle" );
   }

   /**
    * Accepts any BigInteger, including zero, negative values or null, because no range is checked
    * here.
    */
   public void setPersonNroLinDet( BigInteger value )
   {
      _personNroLinDet = value;
   }

   public void setDetPersonAFN_01( String value )
   {
      _detPersonAFN_01 = value;
   }

   public void setDetPersonAFN_02( String value )
   {
      _detPersonAFN_02 = value;
   }

   public void setDetPersonAFN_03( String value )
   {
      _detPersonAFN_03 = value;
   }

   public void setDetPersonAFN_04( String value )
   {
      _detPersonAFN_04 = value;
   }

   public void setDetPersonAFN_05( String value )
   {
      _detPersonAFN_05 = value;
   }

   public void setDetPersonAFN_06( String value )
   {
      _detPersonAFN_06 = value;
   }

   /**
    * For example, setDetPersonNUE_03(BigInteger.TEN) stores that same object in _detPersonNUE_03
    * and touches no other field.
    */
   public void setDetPersonNUE_01( BigInteger value )
   {
      _detPersonNUE_01 = value;
   }

   public void setDetPersonNUE_02( BigInteger value )
   {
      _detPersonNUE_02 = value;
   }

   public void setDetPersonNUE_03( BigInteger value )
   {
      _detPersonNUE_03 = value;
   }

   public void setDetPersonNUE_04( BigInteger value )
   {
      _detPersonNUE_04 = value;
   }

   public void setDetPersonNUE_05( BigInteger value )
   {
      _detPersonNUE_05 = value;
   }

   public void setDetPersonNUE_06( BigInteger value )
   {
      _detPersonNUE_06 = value;
   }

   public void setDetPersonNUD_01( BigDecimal value )
   {
      _detPersonNUD_01 = value;
   }

   public void setDetPersonNUD_02( BigDecimal value )
   {
      _detPersonNUD_02 = value;
   }

   public void setDetPersonNUD_03( BigDecimal value )
   {
      _detPersonNUD_03 = value;
   }

   public void setDetPersonNUD_04( BigDecimal value )
   {
      _detPersonNUD_04 = value;
   }

   public void setDetPersonNUD_05( BigDecimal value )
   {
      _detPersonNUD_05 = value;
   }

   public void setDetPersonNUD_06( BigDecimal value )
   {
      _detPersonNUD_06 = value;
   }

   /**
    * The argument is cloned before it is stored, so passing null throws NullPointerException. This
    * date cannot be cleared to null through its setter, unlike the text and number fields.
    */
   public void setDetPersonFEC_01( DateTime value )
   {
      _detPersonFEC_01 = (DateTime) value.clone( );
   }

   public void setDetPersonFEC_02( DateTime value )
   {
      _detPersonFEC_02 = (DateTime) value.clone( );
   }
}
