package TelraNia.SiiDte;

/**
 * The repeating Comisiones elements of their parent, in document order.
 */
public class ComisionesCol extends SiiCol<Comisiones>
{
   public ComisionesCol( String elementName, String namespace, int minOccurs, int maxOccurs )
   {
      super( elementName, namespace, minOccurs, maxOccurs );
   }
}
