package TelraNia.SiiDte;

import java.math.BigInteger;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the Referencia element of the SII DTE namespace, one reference to another document or to
 * the sale.
 *
 * Only the setters that callers use are written, and values are kept as given.
 */
public class Referencia extends XmlObjectBase
{
   protected BigInteger _nroLinRef;
   protected String _codRef;
   protected String _razonRef;
   protected String _codVndor;
   protected String _codCaja;

   public Referencia( )
   {
      setElementName( "Referencia" );
   }

   public void setNroLinRef( BigInteger value )
   {
      _nroLinRef = value;
   }

   public void setCodRef( String value )
   {
      _codRef = value;
   }

   public void setRazonRef( String value )
   {
      _razonRef = value;
   }

   public void setCodVndor( String value )
   {
      _codVndor = value;
   }

   public void setCodCaja( String value )
   {
      _codCaja = value;
   }
}
