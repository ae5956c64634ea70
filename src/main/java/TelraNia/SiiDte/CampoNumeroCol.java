package TelraNia.SiiDte;

/**
 * The repeating CampoNumero elements of their parent, in document order.
 */
public class CampoNumeroCol extends SiiCol<CampoNumero>
{
   public CampoNumeroCol( String elementName, String namespace, int minOccurs, int maxOccurs )
   {
      super( elementName, namespace, minOccurs, maxOccurs );
   }
}
