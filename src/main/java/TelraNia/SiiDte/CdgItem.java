package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the CdgItem element of the SII DTE namespace, one code of a detail line: code type and
 * value.
 *
 * Only the setters that callers use are written, and values are kept as given.
 */
public class CdgItem extends XmlObjectBase
{
   protected String _tpoCodigo;
   protected String _vlrCodigo;

   public CdgItem( )
   {
      setElementName( "CdgItem" );
   }

   public void setTpoCodigo( String value )
   {
      _tpoCodigo = value;
   }

   public void setVlrCodigo( String value )
   {
      _vlrCodigo = value;
   }
}
