package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the Comisiones element of the SII DTE namespace, one commission line of a Documento; no
 * caller sets its content.
 */
public class Comisiones extends XmlObjectBase
{
   public Comisiones( )
   {
      setElementName( "Comisiones" );
   }
}
