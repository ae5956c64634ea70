package TelraNia.SiiDte;

import java.util.ArrayList;

import com.liquid_technologies.ltxmllib12.exceptions.LtException;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * Base of the generated *Col classes: the repeating child elements of one parent, in document
 * order. add refuses an item past maxOccurs (-1: no limit).
 */
public class SiiCol<T>
{
   private final ArrayList<T> _items = new ArrayList<T>( );
   private final String _elementName;
   private final int _maxOccurs;

   public SiiCol( String elementName, String namespace, int minOccurs, int maxOccurs )
   {
      _elementName = elementName;
      _maxOccurs = maxOccurs;
   }

   public int count( )
   {
      return _items.size();
   }

   public T getItem( int index )
   {
      return _items.get( index );
   }

   public void add( T item ) throws LtException
   {
      if ( _maxOccurs != -1 && _items.size() >= _maxOccurs )
      {
         throw new LtInvalidStateException( "No caben más de " + _maxOccurs + " elementos " + _elementName );
      }
      _items.add( item );
   }
}
