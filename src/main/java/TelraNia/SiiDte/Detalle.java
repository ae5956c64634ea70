/*
 * Stores one detail line for XML output. Each setter keeps its argument by reference without
 * checking it. Codes are added through the collection that getCdgItem returns. clone gives the
 * copy its own InfoTicket and its own code list, and leaves the other fields as super.clone copies
 * them.
 */
package TelraNia.SiiDte;

import java.math.BigDecimal;
import java.math.BigInteger;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;
import com.liquid_technologies.ltxmllib12.exceptions.LtException;

/**
 * Holds the Detalle element of the SII DTE namespace, one detail line: item codes, name, quantity,
 * price, discounts and amount.
 *
 * Only the setters that callers use are written, and values are kept as given.
 */
public class Detalle extends XmlObjectBase
{
   protected BigInteger _nroLinDet;
   protected Detalle_IndExe _indExe;
   protected Detalle_ItemEspectaculo _itemEspectaculo;
   protected String _rUTMandante;
   protected String _nmbItem;
   protected InfoTicket _infoTicket;
   protected String _dscItem;
   protected BigDecimal _qtyItem;
   protected String _unmdItem;
   protected BigDecimal _prcItem;
   protected BigDecimal _descuentoPct;
   protected BigInteger _descuentoMonto;
   protected BigDecimal _recargoPct;
   protected BigInteger _recargoMonto;
   protected BigInteger _montoItem;
   /**
    * SiiCol stores only the element name and maxOccurs. A maxOccurs of -1 turns its limit check
    * off, so any number of codes is accepted, and nothing enforces the minimum of 0.
    */
   protected CdgItemCol _cdgItem = new CdgItemCol( "CdgItem", "http://www.sii.cl/SiiDte", 0, -1 );

   public Detalle( )
   {
      setElementName( "Detalle" );
   }

   public void setNroLinDet( BigInteger value )
   {
      _nroLinDet = value;
   }

   public void setIndExe( Detalle_IndExe value )
   {
      _indExe = value;
   }

   public void setItemEspectaculo( Detalle_ItemEspectaculo value )
   {
      _itemEspectaculo = value;
   }

   public void setRUTMandante( String value )
   {
      _rUTMandante = value;
   }

   public void setNmbItem( String value )
   {
      _nmbItem = value;
   }

   public void setInfoTicket( InfoTicket value )
   {
      _infoTicket = value;
   }

   public void setDscItem( String value )
   {
      _dscItem = value;
   }

   public void setQtyItem( BigDecimal value )
   {
      _qtyItem = value;
   }

   public void setUnmdItem( String value )
   {
      _unmdItem = value;
   }

   public void setPrcItem( BigDecimal value )
   {
      _prcItem = value;
   }

   public void setDescuentoPct( BigDecimal value )
   {
      _descuentoPct = value;
   }

   public void setDescuentoMonto( BigInteger value )
   {
      _descuentoMonto = value;
   }

   public void setRecargoPct( BigDecimal value )
   {
      _recargoPct = value;
   }

   public void setRecargoMonto( BigInteger value )
   {
      _recargoMonto = value;
   }

   public void setMontoItem( BigInteger value )
   {
      _montoItem = value;
   }

   /**
    * Returns the live collection, not a copy. Codes added through it belong to this Detalle, and
    * there is no public setter for them.
    */
   public CdgItemCol getCdgItem( )
   {
      return _cdgItem;
   }

   /**
    * Copies the child elements too, so a later change to a child of either object does not reach
    * the other.
    */
   public Object clone( ) throws CloneNotSupportedException
   {
      Detalle newObject = (Detalle) super.clone( );
      // A null InfoTicket stays null in the copy, so clone works on a line without a ticket.
      newObject._infoTicket = _infoTicket == null ? null : (InfoTicket) _infoTicket.clone( );
      // The copy gets a new, empty collection before anything is added. If it still held the
      // original's list, the loop below would add the clones to the original.
      newObject._cdgItem = new CdgItemCol( "CdgItem", "http://www.sii.cl/SiiDte", 0, -1 );
      try
      {
         // Walks the original's codes by index, so their order is kept. For example, three codes
         // become three new CdgItem objects at positions 0 to 2, and an empty list gives an empty
         // copy.
         for ( int i = 0; i < _cdgItem.count(); i++ )
         {
            newObject._cdgItem.add( (CdgItem) _cdgItem.getItem( i ).clone() );
         }
      }
      catch( LtException ex )
      {
         // add declares LtException, which clone cannot pass on, so it is printed and rethrown as
         // InternalError. With maxOccurs -1, the limit check in SiiCol.add never fails for this
         // collection.
         ex.printStackTrace();
         throw new InternalError();
      }
      return newObject;
   }
}
