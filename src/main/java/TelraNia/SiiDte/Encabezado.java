package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the Encabezado element of the SII DTE namespace, the header of a Documento: IdDoc, Emisor,
 * Receptor and Totales.
 *
 * Only the setters that callers use are written, and values are kept as given.
 */
public class Encabezado extends XmlObjectBase
{
   protected IdDoc _idDoc;
   protected Emisor _emisor;
   protected Receptor _receptor;
   protected Totales _totales;

   public Encabezado( )
   {
      setElementName( "Encabezado" );
   }

   public Encabezado( String elementName )
   {
      setElementName( elementName );
   }

   public void setIdDoc( IdDoc value )
   {
      _idDoc = value;
   }

   public void setEmisor( Emisor value )
   {
      _emisor = value;
   }

   public void setReceptor( Receptor value )
   {
      _receptor = value;
   }

   public void setTotales( Totales value )
   {
      _totales = value;
   }

   /**
    * Copies the child elements too, so a later change to a child of either object does not reach
    * the other.
    */
   public Object clone( ) throws CloneNotSupportedException
   {
      Encabezado newObject = (Encabezado) super.clone( );
      newObject._idDoc = _idDoc == null ? null : (IdDoc) _idDoc.clone( );
      newObject._emisor = _emisor == null ? null : (Emisor) _emisor.clone( );
      newObject._receptor = _receptor == null ? null : (Receptor) _receptor.clone( );
      newObject._totales = _totales == null ? null : (Totales) _totales.clone( );
      return newObject;
   }
}
