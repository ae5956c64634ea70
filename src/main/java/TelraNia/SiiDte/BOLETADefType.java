package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the BOLETADefType element of the SII DTE namespace, a boleta: its Documento and its
 * Personalizados.
 *
 * Only the setters that callers use are written, and values are kept as given.
 */
public class BOLETADefType extends XmlObjectBase
{
   protected Documento _documento;
   protected Personalizados _personalizados;

   public BOLETADefType( )
   {
      setElementName( "BOLETADefType" );
   }

   public void setDocumento( Documento value )
   {
      _documento = value;
   }

   public void setPersonalizados( Personalizados value )
   {
      _personalizados = value;
   }

   public Personalizados getPersonalizados( )
   {
      return _personalizados;
   }
}
