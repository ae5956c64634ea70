package TelraNia.SiiDte;

import java.math.BigInteger;

import com.liquid_technologies.ltxmllib12.DateTime;
import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the InfoTicket element of the SII DTE namespace, the event ticket data of a detail line.
 *
 * Only the setters that callers use are written, and values are kept as given. A DateTime is
 * copied in, as the generated classes do, so a later change to the caller's object does not reach
 * this one.
 */
public class InfoTicket extends XmlObjectBase
{
   protected BigInteger _folioTicket;
   protected DateTime _fchGenera;
   protected String _nmbEvento;
   protected String _tpoTicket;
   protected String _cdgEvento;
   protected DateTime _fchEvento;
   protected String _lugarEvento;
   protected String _ubicEvento;
   protected String _filaUbicEvento;
   protected String _asntoUbicEvento;

   public InfoTicket( )
   {
      setElementName( "InfoTicket" );
   }

   public void setFolioTicket( BigInteger value )
   {
      _folioTicket = value;
   }

   public void setFchGenera( DateTime value )
   {
      _fchGenera = (DateTime) value.clone( );
   }

   public void setNmbEvento( String value )
   {
      _nmbEvento = value;
   }

   public void setTpoTicket( String value )
   {
      _tpoTicket = value;
   }

   public void setCdgEvento( String value )
   {
      _cdgEvento = value;
   }

   public void setFchEvento( DateTime value )
   {
      _fchEvento = (DateTime) value.clone( );
   }

   public void setLugarEvento( String value )
   {
      _lugarEvento = value;
   }

   public void setUbicEvento( String value )
   {
      _ubicEvento = value;
   }

   public void setFilaUbicEvento( String value )
   {
      _filaUbicEvento = value;
   }

   public void setAsntoUbicEvento( String value )
   {
      _asntoUbicEvento = value;
   }
}
