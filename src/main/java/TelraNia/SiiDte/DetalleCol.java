package TelraNia.SiiDte;

/**
 * The repeating Detalle elements of their parent, in document order.
 */
public class DetalleCol extends SiiCol<Detalle>
{
   public DetalleCol( String elementName, String namespace, int minOccurs, int maxOccurs )
   {
      super( elementName, namespace, minOccurs, maxOccurs );
   }
}
