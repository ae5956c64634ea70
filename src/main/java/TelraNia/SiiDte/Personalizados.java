package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the Personalizados element of the SII DTE namespace, the customer-specific fields of a
 * boleta: one DocPersonalizado.
 *
 * Only the setters that callers use are written, and values are kept as given.
 */
public class Personalizados extends XmlObjectBase
{
   protected DocPersonalizado _docPersonalizado;

   public Personalizados( )
   {
      setElementName( "Personalizados" );
   }

   public void setDocPersonalizado( DocPersonalizado value )
   {
      _docPersonalizado = value;
   }

   public DocPersonalizado getDocPersonalizado( )
   {
      return _docPersonalizado;
   }
}
