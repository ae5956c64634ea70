package TelraNia.SiiDte;

import java.math.BigDecimal;
import java.math.BigInteger;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the DscRcgGlobal element of the SII DTE namespace, one global discount or surcharge.
 *
 * Only the setters that callers use are written, and values are kept as given.
 */
public class DscRcgGlobal extends XmlObjectBase
{
   protected BigInteger _nroLinDR;
   protected DscRcgGlobal_TpoMov _tpoMov;
   protected DscRcgGlobal_TpoValor _tpoValor;
   protected BigDecimal _valorDR;
   protected String _glosaDR;
   protected DscRcgGlobal_IndExeDR _indExeDR;

   public DscRcgGlobal( )
   {
      setElementName( "DscRcgGlobal" );
   }

   public void setNroLinDR( BigInteger value )
   {
      _nroLinDR = value;
   }

   public void setTpoMov( DscRcgGlobal_TpoMov value )
   {
      _tpoMov = value;
   }

   public void setTpoValor( DscRcgGlobal_TpoValor value )
   {
      _tpoValor = value;
   }

   public void setValorDR( BigDecimal value )
   {
      _valorDR = value;
   }

   public void setGlosaDR( String value )
   {
      _glosaDR = value;
   }

   public void setIndExeDR( DscRcgGlobal_IndExeDR value )
   {
      _indExeDR = value;
   }
}
