package TelraNia.SiiDte;

/**
 * The repeating CampoFecha elements of their parent, in document order.
 */
public class CampoFechaCol extends SiiCol<CampoFecha>
{
   public CampoFechaCol( String elementName, String namespace, int minOccurs, int maxOccurs )
   {
      super( elementName, namespace, minOccurs, maxOccurs );
   }
}
