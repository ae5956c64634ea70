package TelraNia.SiiDte;

import java.math.BigDecimal;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the CampoNumero element of the SII DTE namespace, one named custom number field.
 *
 * Only the setters that callers use are written, and values are kept as given.
 */
public class CampoNumero extends XmlObjectBase
{
   protected String _name;
   protected BigDecimal _primitiveValue;

   public CampoNumero( )
   {
      setElementName( "CampoNumero" );
   }

   public void setName( String value )
   {
      _name = value;
   }

   public void setPrimitiveValue( BigDecimal value )
   {
      _primitiveValue = value;
   }
}
