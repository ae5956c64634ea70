package TelraNia.SiiDte;

/**
 * The repeating Referencia elements of their parent, in document order.
 */
public class ReferenciaCol extends SiiCol<Referencia>
{
   public ReferenciaCol( String elementName, String namespace, int minOccurs, int maxOccurs )
   {
      super( elementName, namespace, minOccurs, maxOccurs );
   }
}
