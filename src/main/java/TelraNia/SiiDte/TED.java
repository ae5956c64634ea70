package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the TED element of the SII DTE namespace, the electronic stamp of a Documento; no caller
 * sets its content.
 */
public class TED extends XmlObjectBase
{
   public TED( String elementName )
   {
      setElementName( elementName );
   }
}
