package TelraNia.SiiDte;

import java.math.BigInteger;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the Emisor element of the SII DTE namespace, the issuer: RUT, name, activity, SII branch
 * code and origin address.
 *
 * Only the setters that callers use are written, and values are kept as given.
 */
public class Emisor extends XmlObjectBase
{
   protected String _rUTEmisor;
   protected String _rznSocEmisor;
   protected String _giroEmisor;
   protected BigInteger _cdgSIISucur;
   protected String _dirOrigen;
   protected String _cmnaOrigen;
   protected String _ciudadOrigen;

   public Emisor( )
   {
      setElementName( "Emisor" );
   }

   public void setRUTEmisor( String value )
   {
      _rUTEmisor = value;
   }

   public void setRznSocEmisor( String value )
   {
      _rznSocEmisor = value;
   }

   public void setGiroEmisor( String value )
   {
      _giroEmisor = value;
   }

   public void setCdgSIISucur( BigInteger value )
   {
      _cdgSIISucur = value;
   }

   public void setDirOrigen( String value )
   {
      _dirOrigen = value;
   }

   public void setCmnaOrigen( String value )
   {
      _cmnaOrigen = value;
   }

   public void setCiudadOrigen( String value )
   {
      _ciudadOrigen = value;
   }
}
