package TelraNia.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the Receptor element of the SII DTE namespace, the receiver: RUT, internal code, name,
 * addresses and contact.
 *
 * Only the setters that callers use are written, and values are kept as given.
 */
public class Receptor extends XmlObjectBase
{
   protected String _rUTRecep;
   protected String _cdgIntRecep;
   protected String _rznSocRecep;
   protected String _dirRecep;
   protected String _cmnaRecep;
   protected String _ciudadRecep;
   protected String _dirPostal;
   protected String _cmnaPostal;
   protected String _ciudadPostal;
   protected String _correoRecep;
   protected String _telefonoRecep;

   public Receptor( )
   {
      setElementName( "Receptor" );
   }

   public void setRUTRecep( String value )
   {
      _rUTRecep = value;
   }

   public void setCdgIntRecep( String value )
   {
      _cdgIntRecep = value;
   }

   public void setRznSocRecep( String value )
   {
      _rznSocRecep = value;
   }

   public void setDirRecep( String value )
   {
      _dirRecep = value;
   }

   public void setCmnaRecep( String value )
   {
      _cmnaRecep = value;
   }

   public void setCiudadRecep( String value )
   {
      _ciudadRecep = value;
   }

   public void setDirPostal( String value )
   {
      _dirPostal = value;
   }

   public void setCmnaPostal( String value )
   {
      _cmnaPostal = value;
   }

   public void setCiudadPostal( String value )
   {
      _ciudadPostal = value;
   }

   public void setCorreoRecep( String value )
   {
      _correoRecep = value;
   }

   public void setTelefonoRecep( String value )
   {
      _telefonoRecep = value;
   }
}
