package TelraNia.SiiDte;

import java.math.BigInteger;

import com.liquid_technologies.ltxmllib12.XmlObjectBase;

/**
 * Holds the Totales element of the SII DTE namespace, the document totals.
 *
 * Only the setters that callers use are written, and values are kept as given.
 */
public class Totales extends XmlObjectBase
{
   protected BigInteger _mntExe;
   protected BigInteger _iVA;
   protected BigInteger _mntTotal;
   protected BigInteger _montoNF;
   protected BigInteger _totalPeriodo;
   protected BigInteger _saldoAnterior;
   protected BigInteger _vlrPagar;

   public Totales( )
   {
      setElementName( "Totales" );
   }

   public void setMntExe( BigInteger value )
   {
      _mntExe = value;
   }

   public void setIVA( BigInteger value )
   {
      _iVA = value;
   }

   public void setMntTotal( BigInteger value )
   {
      _mntTotal = value;
   }

   public void setMontoNF( BigInteger value )
   {
      _montoNF = value;
   }

   public void setTotalPeriodo( BigInteger value )
   {
      _totalPeriodo = value;
   }

   public void setSaldoAnterior( BigInteger value )
   {
      _saldoAnterior = value;
   }

   public void setVlrPagar( BigInteger value )
   {
      _vlrPagar = value;
   }
}
