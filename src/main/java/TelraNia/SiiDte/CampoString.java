package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the CampoString element of the SII DTE namespace, one named custom text field.
 *
 * Only the setters that callers use are written, and values are kept as given.
 */
public class CampoString extends XmlObjectBase
{
   protected String _name;
   protected String _primitiveValue;

   public CampoString( )
   {
      setElementName( "CampoString" );
   }

   public void setName( String value )
   {
      _name = value;
   }

   public void setPrimitiveValue( String value )
   {
      _primitiveValue = value;
   }
}
