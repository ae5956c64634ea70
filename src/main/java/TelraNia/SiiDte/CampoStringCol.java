package TelraNia.SiiDte;

/**
 * The repeating CampoString elements of their parent, in document order.
 */
public class CampoStringCol extends SiiCol<CampoString>
{
   public CampoStringCol( String elementName, String namespace, int minOccurs, int maxOccurs )
   {
      super( elementName, namespace, minOccurs, maxOccurs );
   }
}
