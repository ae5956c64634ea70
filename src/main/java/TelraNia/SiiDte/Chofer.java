package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the Chofer element of the SII DTE namespace, the driver of a Transporte; no caller sets
 * its content.
 */
public class Chofer extends XmlObjectBase
{
   public Chofer( )
   {
      setElementName( "Chofer" );
   }
}
