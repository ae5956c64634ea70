package TelraNia.SiiDte;

/**
 * The repeating SubTotInfo elements of their parent, in document order.
 */
public class SubTotInfoCol extends SiiCol<SubTotInfo>
{
   public SubTotInfoCol( String elementName, String namespace, int minOccurs, int maxOccurs )
   {
      super( elementName, namespace, minOccurs, maxOccurs );
   }
}
