package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.DateTime;
import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the CampoFecha element of the SII DTE namespace, one named custom date field.
 *
 * Only the setters that callers use are written, and values are kept as given. A DateTime is
 * copied in, as the generated classes do, so a later change to the caller's object does not reach
 * this one.
 */
public class CampoFecha extends XmlObjectBase
{
   protected String _name;
   protected DateTime _primitiveValue;

   public CampoFecha( )
   {
      setElementName( "CampoFecha" );
   }

   public void setName( String value )
   {
      _name = value;
   }

   public void setPrimitiveValue( DateTime value )
   {
      _primitiveValue = (DateTime) value.clone( );
   }
}
