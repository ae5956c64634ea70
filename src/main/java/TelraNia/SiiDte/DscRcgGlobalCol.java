package TelraNia.SiiDte;

/**
 * The repeating DscRcgGlobal elements of their parent, in document order.
 */
public class DscRcgGlobalCol extends SiiCol<DscRcgGlobal>
{
   public DscRcgGlobalCol( String elementName, String namespace, int minOccurs, int maxOccurs )
   {
      super( elementName, namespace, minOccurs, maxOccurs );
   }
}
