/*
 * Binds one XML element (named DocPersonalizado unless another name is passed in) to a Java object
 * for the XML binding library. The element has a dteID attribute and, in sequence, three repeating
 * field lists, one optional Impresion child and a repeating ImpresionDetalle list. Each
 * constructor sets the element name and then calls init, which creates empty children and builds
 * the class-wide attribute and element tables that the library and setDteID read by index. Those
 * tables are static: they are built once on first use and shared by every instance. clone rebuilds
 * a fresh object through init and deep-copies each child element.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.liquid_technologies.ltxmllib12.AttributeInfo;
import com.liquid_technologies.ltxmllib12.AttributeInfoPrimitive;
import com.liquid_technologies.ltxmllib12.ElementInfo;
import com.liquid_technologies.ltxmllib12.ParentElementInfo;
import com.liquid_technologies.ltxmllib12.PrimitiveRestrictions;
import com.liquid_technologies.ltxmllib12.WhitespaceUtils;
import com.liquid_technologies.ltxmllib12.XmlElementGroupType;
import com.liquid_technologies.ltxmllib12.XmlElementType;
import com.liquid_technologies.ltxmllib12.XmlGeneratedClass;
import com.liquid_technologies.ltxmllib12.XmlObjectBase;
import com.liquid_technologies.ltxmllib12.data.ElementInfoSeqClsCol;
import com.liquid_technologies.ltxmllib12.data.ElementInfoSeqClsOpt;
import com.liquid_technologies.ltxmllib12.exceptions.LtException;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidStateException;

public class DocPersonalizado extends XmlGeneratedClass
{
   /**
    * Attribute value, stored in whitespace-collapsed form when set through setDteID; it starts as
    * an empty string.
    */
   protected String _dteID;
   protected CampoStringCol _campoString;
   protected CampoNumeroCol _campoNumero;
   protected CampoFechaCol _campoFecha;
   /**
    * Optional child where null means the element is absent, unlike the list fields, which init
    * always fills with an empty list.
    */
   protected Impresion _impresion;
   protected ImpresionDetalleCol _impresionDetalle;

   public DocPersonalizado( )
   {
      setElementName( "DocPersonalizado" );
      init();
   }

   public DocPersonalizado( String elementName )
   {
      setElementName( elementName );
      init();
   }

   /**
    * Resets every field to its empty state, which clone depends on to drop the references that
    * super.clone copied. Any exception, including a failure while building the static tables, is
    * printed and rethrown as InternalError, so a constructor never returns a half-built object.
    */
   protected void init( )
   {
      try
      {
         // Sets the shared static indicator to 0 on every construction and every clone.
         Registration.iRegistrationIndicator = 0;

         _dteID = "";
         // Each list starts empty with bounds 0 and -1, and serializes under the element name and
         // namespace given in the first two arguments.
         _campoString = new CampoStringCol( "campoString", "http://www.sii.cl/SiiDte", 0, -1 );
         _campoNumero = new CampoNumeroCol( "campoNumero", "http://www.sii.cl/SiiDte", 0, -1 );
         _campoFecha = new CampoFechaCol( "campoFecha", "http://www.sii.cl/SiiDte", 0, -1 );
         _impresion = null;
         _impresionDetalle = new ImpresionDetalleCol( "ImpresionDetalle", "http://www.sii.cl/SiiDte", 0, -1 );

         // Building both tables here ensures _attributeInfo[0] exists before setDteID indexes into
         // it.
         getClassAttributeInfo();
         getClassElementInfo();
      }
      catch( LtException ex )
      {
         ex.printStackTrace();
         throw new InternalError();
      }
      catch( Exception ex )
      {
         ex.printStackTrace();
         throw new InternalError();
      }
   }

   /**
    * super.clone copies field references, so init runs next to replace them with new empty lists;
    * then every item is cloned and added, giving a deep copy. Example: a source with two
    * campoString items yields a clone whose list holds two new CampoString objects.
    */
   public Object clone( ) throws CloneNotSupportedException
   {
      try
      {
         DocPersonalizado newObject = (DocPersonalizado) super.clone( );
         newObject.init( );
         newObject._dteID = _dteID;
         for ( int i = 0; i < _campoString.count(); i++ )
         {
            newObject._campoString.add( (CampoString) _campoString.getItem( i ).clone() );
         }
         for ( int i = 0; i < _campoNumero.count(); i++ )
         {
            newObject._campoNumero.add( (CampoNumero) _campoNumero.getItem( i ).clone() );
         }
         for ( int i = 0; i < _campoFecha.count(); i++ )
         {
            newObject._campoFecha.add( (CampoFecha) _campoFecha.getItem( i ).clone() );
         }
         newObject._impresion = null;
         // Cloned only when present, so an absent Impresion stays null in the copy.
         if( _impresion != null )
         {
            newObject._impresion = (Impresion) _impresion.clone();
         }
         for ( int i = 0; i < _impresionDetalle.count(); i++ )
         {
            newObject._impresionDetalle.add( (ImpresionDetalle) _impresionDetalle.getItem( i ).clone() );
         }
         return newObject; 
      }
      catch( CloneNotSupportedException ex )
      {
         ex.printStackTrace();
         throw new InternalError();
      }
      catch( LtException pt )
      {
         pt.printStackTrace();
         throw new InternalError();
      }
   }  
  
   public String getTargetNamespace( )
   {
      return "http://www.sii.cl/SiiDte";
   }

   public String getDteID( ) throws com.liquid_technologies.ltxmllib12.exceptions.LtException
   {
      return _dteID;
   }
   
   
   public void setDteID( String value ) throws com.liquid_technologies.ltxmllib12.exceptions.LtException
   {
      // Whitespace is collapsed before the check, so the restriction sees the stored form; for
      // example "  A   B " becomes "A B". If checkRestriction throws, _dteID keeps its previous
      // value.
      value = WhitespaceUtils.collapse( value );
      ( (AttributeInfoPrimitive) _attributeInfo[0] ).checkRestriction( value );
      _dteID = value;
   }
   /**
    * Returns the live list, and callers add or remove campoString items through it because there
    * is no setter.
    */
   public CampoStringCol getCampoString( ) 
   {
      return _campoString;
   }
   
   
   public CampoNumeroCol getCampoNumero( ) 
   {
      return _campoNumero;
   }
   
   
   public CampoFechaCol getCampoFecha( ) 
   {
      return _campoFecha;
   }
   
   
   public Impresion getImpresion( ) 
   {
      return _impresion;
   }
   
   public void setImpresion( Impresion value ) throws com.liquid_technologies.ltxmllib12.exceptions.LtException
   {
      if ( value == null )
      {
         _impresion = null;
      }
      else
      {
         // Renames the child's element to Impresion so it serializes under that tag whatever name
         // it was built with; the same object is stored, not a copy.
         setElementName( value.getBase(), "Impresion" );
         _impresion = value;
      }
   }

   
   public ImpresionDetalleCol getImpresionDetalle( ) 
   {
      return _impresionDetalle;
   }
   

   public String getNamespace( )
   {
      return "http://www.sii.cl/SiiDte";
   }

   public com.liquid_technologies.ltxmllib12.XmlObjectBase getBase( )
   {
      return this;
   }

   /**
    * Ignores every notification from the library.
    */
   protected void onEvent( XmlObjectBase msgSource, int msgType, Object data ) throws LtInvalidStateException
   {
   }
   
   

   //general parser
   
   private static ParentElementInfo _parentElementInfo = null;
   /**
    * Static, built once on first use and shared by all instances; the array order is the element
    * order of the sequence.
    */
   private static ElementInfo[] _elementInfo = null;
   private static AttributeInfo[] _attributeInfo = null;

   protected ParentElementInfo getClassInfo( ) throws Exception
   {
      // Describes this class as a sequence-group element named DocPersonalizado, created once and
      // then reused.
      if( _parentElementInfo == null )
      {
         _parentElementInfo = new ParentElementInfo( XmlElementGroupType.Sequence, XmlElementType.Element, "DocPersonalizado", "http://www.sii.cl/SiiDte", true, false, null, null, com.liquid_technologies.ltxmllib12.ConversionType.type_None, null, false );
      }
      return _parentElementInfo;
   }

   protected ElementInfo[] getClassElementInfo( ) throws Exception
   {
      if( _elementInfo == null )
      {
         // Entry order fixes the order in which children are written and read: campoString,
         // campoNumero, campoFecha, Impresion, ImpresionDetalle. Lists are reached only through
         // their getters, while the optional Impresion entry also carries its setter and class so
         // the library can create and assign it.
         _elementInfo = new ElementInfo[] {
           new ElementInfoSeqClsCol(
               "campoString",
               "http://www.sii.cl/SiiDte",
               findGetterMethod("TelraNia.SiiDte.DocPersonalizado", "getCampoString"),
               com.liquid_technologies.ltxmllib12.XmlElementType.Element
            ),
              new ElementInfoSeqClsCol(
               "campoNumero",
               "http://www.sii.cl/SiiDte",
               findGetterMethod("TelraNia.SiiDte.DocPersonalizado", "getCampoNumero"),
               com.liquid_technologies.ltxmllib12.XmlElementType.Element
            ),
              new ElementInfoSeqClsCol(
               "campoFecha",
               "http://www.sii.cl/SiiDte",
               findGetterMethod("TelraNia.SiiDte.DocPersonalizado", "getCampoFecha"),
               com.liquid_technologies.ltxmllib12.XmlElementType.Element
            ),
              new ElementInfoSeqClsOpt(
               "Impresion",
               "http://www.sii.cl/SiiDte",
               findGetterMethod("TelraNia.SiiDte.DocPersonalizado", "getImpresion"),
               findSetterMethod("TelraNia.SiiDte.DocPersonalizado", "setImpresion", "TelraNia.SiiDte.Impresion"),
               com.liquid_technologies.ltxmllib12.XmlElementType.Element,
               Class.forName("TelraNia.SiiDte.Impresion")
            ),
              new ElementInfoSeqClsCol(
               "ImpresionDetalle",
               "http://www.sii.cl/SiiDte",
               findGetterMethod("TelraNia.SiiDte.DocPersonalizado", "getImpresionDetalle"),
               com.liquid_technologies.ltxmllib12.XmlElementType.Element
            )
         };
      }
      return _elementInfo;
   }

   protected AttributeInfo[] getClassAttributeInfo( ) throws Exception
   {
      if( _attributeInfo == null )
      {
         // Index 0 is the dteID attribute that setDteID reads; it has an empty namespace and uses
         // the Collapse whitespace rule.
         _attributeInfo = new AttributeInfo[] {
              new AttributeInfoPrimitive(
               "dteID",
               "",
               findGetterMethod("TelraNia.SiiDte.DocPersonalizado", "getDteID"),
               findSetterMethod("TelraNia.SiiDte.DocPersonalizado", "setDteID", "java.lang.String"),
               com.liquid_technologies.ltxmllib12.ConversionType.type_String,
               null,
               com.liquid_technologies.ltxmllib12.WhitespaceRule.Collapse,
               new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"), 
               null
            )
         };
      }
      return _attributeInfo;
   }
}
