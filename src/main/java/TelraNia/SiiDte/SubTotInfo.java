package TelraNia.SiiDte;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the SubTotInfo element of the SII DTE namespace, one subtotal and the detail lines it
 * covers.
 *
 * Only the setters that callers use are written, and values are kept as given.
 */
public class SubTotInfo extends XmlObjectBase
{
   protected BigInteger _nroSTI;
   protected String _glosaSTI;
   protected BigInteger _ordenSTI;
   protected BigDecimal _subTotNetoSTI;
   protected BigDecimal _subTotIVASTI;
   protected BigDecimal _subTotAdicSTI;
   protected BigDecimal _subTotExeSTI;
   protected BigDecimal _valSubtotSTI;
   protected List<BigInteger> _lineasDeta = new ArrayList<BigInteger>( );

   public SubTotInfo( )
   {
      setElementName( "SubTotInfo" );
   }

   public void setNroSTI( BigInteger value )
   {
      _nroSTI = value;
   }

   public void setGlosaSTI( String value )
   {
      _glosaSTI = value;
   }

   public void setOrdenSTI( BigInteger value )
   {
      _ordenSTI = value;
   }

   public void setSubTotNetoSTI( BigDecimal value )
   {
      _subTotNetoSTI = value;
   }

   public void setSubTotIVASTI( BigDecimal value )
   {
      _subTotIVASTI = value;
   }

   public void setSubTotAdicSTI( BigDecimal value )
   {
      _subTotAdicSTI = value;
   }

   public void setSubTotExeSTI( BigDecimal value )
   {
      _subTotExeSTI = value;
   }

   public void setValSubtotSTI( BigDecimal value )
   {
      _valSubtotSTI = value;
   }

   public List<BigInteger> getLineasDeta( )
   {
      return _lineasDeta;
   }

   /**
    * The copy gets its own list of detail line numbers.
    */
   public Object clone( ) throws CloneNotSupportedException
   {
      SubTotInfo newObject = (SubTotInfo) super.clone( );
      newObject._lineasDeta = new ArrayList<BigInteger>( _lineasDeta );
      return newObject;
   }
}
