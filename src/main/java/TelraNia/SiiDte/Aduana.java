package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the Aduana element of the SII DTE namespace, the customs data of a Transporte; no caller
 * sets its content.
 */
public class Aduana extends XmlObjectBase
{
   public Aduana( )
   {
      setElementName( "Aduana" );
   }
}
