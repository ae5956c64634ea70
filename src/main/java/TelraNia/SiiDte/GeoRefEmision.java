package TelraNia.SiiDte;

import java.math.BigInteger;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the GeoRefEmision element of the SII DTE namespace, the place of issue: latitude,
 * longitude and reference system.
 *
 * Only the setters that callers use are written, and values are kept as given.
 */
public class GeoRefEmision extends XmlObjectBase
{
   protected String _latitudEmision;
   protected String _longitudEmision;
   protected BigInteger _sistemaReferencia;

   public GeoRefEmision( )
   {
      setElementName( "GeoRefEmision" );
   }

   public void setLatitudEmision( String value )
   {
      _latitudEmision = value;
   }

   public void setLongitudEmision( String value )
   {
      _longitudEmision = value;
   }

   public void setSistemaReferencia( BigInteger value )
   {
      _sistemaReferencia = value;
   }
}
