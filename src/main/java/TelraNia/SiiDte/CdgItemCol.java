package TelraNia.SiiDte;

/**
 * The repeating CdgItem elements of their parent, in document order.
 */
public class CdgItemCol extends SiiCol<CdgItem>
{
   public CdgItemCol( String elementName, String namespace, int minOccurs, int maxOccurs )
   {
      super( elementName, namespace, minOccurs, maxOccurs );
   }
}
