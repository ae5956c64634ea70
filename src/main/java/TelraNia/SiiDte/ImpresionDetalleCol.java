package TelraNia.SiiDte;

/**
 * The repeating ImpresionDetalle elements of their parent, in document order.
 */
public class ImpresionDetalleCol extends SiiCol<ImpresionDetalle>
{
   public ImpresionDetalleCol( String elementName, String namespace, int minOccurs, int maxOccurs )
   {
      super( elementName, namespace, minOccurs, maxOccurs );
   }
}
