package TelraNia.SiiDte;

import java.math.BigInteger;

import com.liquid_technologies.ltxmllib12.DateTime;
import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the IdDoc element of the SII DTE namespace, the identification of the document: type,
 * folio and dates.
 *
 * Only the setters that callers use are written, and values are kept as given. A DateTime is
 * copied in, as the generated classes do, so a later change to the caller's object does not reach
 * this one.
 */
public class IdDoc extends XmlObjectBase
{
   protected DTEType _tipoDTE;
   protected BigInteger _folio;
   protected DateTime _fchEmis;
   protected IdDoc_IndServicio _indServicio;
   protected IdDoc_IndMntNeto _indMntNeto;
   protected DateTime _periodoDesde;
   protected DateTime _periodoHasta;
   protected DateTime _fchVenc;

   public IdDoc( )
   {
      setElementName( "IdDoc" );
   }

   public void setTipoDTE( DTEType value )
   {
      _tipoDTE = value;
   }

   public void setFolio( BigInteger value )
   {
      _folio = value;
   }

   public void setFchEmis( DateTime value )
   {
      _fchEmis = (DateTime) value.clone( );
   }

   public void setIndServicio( IdDoc_IndServicio value )
   {
      _indServicio = value;
   }

   public void setIndMntNeto( IdDoc_IndMntNeto value )
   {
      _indMntNeto = value;
   }

   public void setPeriodoDesde( DateTime value )
   {
      _periodoDesde = (DateTime) value.clone( );
   }

   public void setPeriodoHasta( DateTime value )
   {
      _periodoHasta = (DateTime) value.clone( );
   }

   public void setFchVenc( DateTime value )
   {
      _fchVenc = (DateTime) value.clone( );
   }
}
