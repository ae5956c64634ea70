/*
 * Binds the Documento XML element to a Java object with an ID attribute and a fixed sequence of
 * children. The sequence holds a mandatory Encabezado, a Detalle list, several optional lists,
 * optional GeoRefEmision and ManejoMadera, a mandatory TED and a mandatory TmstFirma date-time.
 * The constructors set the element name and call init, which creates default children and builds
 * the static attribute and element tables, because setID and setTmstFirma index into them. The
 * tables are built once and shared by all instances, and their entry order is the element order.
 * clone goes through init and then deep-copies every child.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.liquid_technologies.ltxmllib12.AttributeInfo;
import com.liquid_technologies.ltxmllib12.AttributeInfoPrimitive;
import com.liquid_technologies.ltxmllib12.DateTime;
import com.liquid_technologies.ltxmllib12.ElementInfo;
import com.liquid_technologies.ltxmllib12.ParentElementInfo;
import com.liquid_technologies.ltxmllib12.PrimitiveRestrictions;
import com.liquid_technologies.ltxmllib12.WhitespaceUtils;
import com.liquid_technologies.ltxmllib12.XmlElementGroupType;
import com.liquid_technologies.ltxmllib12.XmlElementType;
import com.liquid_technologies.ltxmllib12.XmlGeneratedClass;
import com.liquid_technologies.ltxmllib12.XmlObjectBase;
import com.liquid_technologies.ltxmllib12.data.ElementInfoSeqClsCol;
import com.liquid_technologies.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.liquid_technologies.ltxmllib12.data.ElementInfoSeqClsOpt;
import com.liquid_technologies.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.liquid_technologies.ltxmllib12.exceptions.LtException;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidStateException;

public class Documento extends XmlGeneratedClass
{
   /**
    * Attribute value, stored after whitespace collapse and empty until set.
    */
   protected String _iD;
   /**
    * Mandatory child, registered with ElementInfoSeqClsMnd, for which init creates a default
    * instance.
    */
   protected Encabezado _encabezado;
   protected DetalleCol _detalle;
   protected SubTotInfoCol _subTotInfo;
   protected DscRcgGlobalCol _dscRcgGlobal;
   protected ReferenciaCol _referencia;
   protected GeoRefEmision _geoRefEmision;
   protected ManejoMadera _manejoMadera;
   protected ComisionesCol _comisiones;
   protected TED _tED;
   /**
    * Holds the DateTime object created by init or by clone; setTmstFirma copies values into it
    * rather than replacing it.
    */
   protected DateTime _tmstFirma;

   public Documento( )
   {
      setElementName( "Documento" );
      init();
   }

   public Documento( String elementName )
   {
      setElementName( elementName );
      init();
   }

   /**
    * Resets every field to its default state, which clone relies on to discard the references
    * copied by super.clone. Any exception is printed and rethrown as InternalError.
    */
   protected void init( )
   {
      try
      {
         Registration.iRegistrationIndicator = 0;

         _iD = "";
         _encabezado = new Encabezado( "Encabezado" );
         // The last two arguments are lower and upper item bounds: Detalle gets 1 and 60,
         // SubTotInfo, DscRcgGlobal and Comisiones get 0 and 20, and Referencia gets 0 and 40.
         _detalle = new DetalleCol( "Detalle", "http://www.sii.cl/SiiDte", 1, 60 );
         _subTotInfo = new SubTotInfoCol( "SubTotInfo", "http://www.sii.cl/SiiDte", 0, 20 );
         _dscRcgGlobal = new DscRcgGlobalCol( "DscRcgGlobal", "http://www.sii.cl/SiiDte", 0, 20 );
         _referencia = new ReferenciaCol( "Referencia", "http://www.sii.cl/SiiDte", 0, 40 );
         // Optional children start absent, as null.
         _geoRefEmision = null;
         _manejoMadera = null;
         _comisiones = new ComisionesCol( "Comisiones", "http://www.sii.cl/SiiDte", 0, 20 );
         // Mandatory children get default instances, so a new document starts with them present.
         _tED = new TED( "TED" );
         // Typed as dateTime; setTmstFirma keeps this type when it copies a new value in.
         _tmstFirma = new DateTime( com.liquid_technologies.ltxmllib12.DateTimeType.dateTime );

         // Ensures _attributeInfo[0] and _elementInfo[9] exist before setID and setTmstFirma index
         // into them.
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
    * After super.clone, init replaces the copied references with fresh defaults, and each child is
    * then cloned in. Example: a source with three Detalle items gives a clone with three new
    * Detalle objects, and lists left empty in the source stay empty.
    */
   public Object clone( ) throws CloneNotSupportedException
   {
      try
      {
         Documento newObject = (Documento) super.clone( );
         newObject.init( );
         newObject._iD = _iD;
         // Drops the default Encabezado made by init, then takes a clone of the source's
         // Encabezado when it has one.
         newObject._encabezado = null;
         if( _encabezado != null )
         {
            newObject._encabezado = (Encabezado) _encabezado.clone();
         }
         for ( int i = 0; i < _detalle.count(); i++ )
         {
            newObject._detalle.add( (Detalle) _detalle.getItem( i ).clone() );
         }
         for ( int i = 0; i < _subTotInfo.count(); i++ )
         {
            newObject._subTotInfo.add( (SubTotInfo) _subTotInfo.getItem( i ).clone() );
         }
         for ( int i = 0; i < _dscRcgGlobal.count(); i++ )
         {
            newObject._dscRcgGlobal.add( (DscRcgGlobal) _dscRcgGlobal.getItem( i ).clone() );
         }
         for ( int i = 0; i < _referencia.count(); i++ )
         {
            newObject._referencia.add( (Referencia) _referencia.getItem( i ).clone() );
         }
         newObject._geoRefEmision = null;
         if( _geoRefEmision != null )
         {
            newObject._geoRefEmision = (GeoRefEmision) _geoRefEmision.clone();
         }
         newObject._manejoMadera = null;
         if( _manejoMadera != null )
         {
            newObject._manejoMadera = (ManejoMadera) _manejoMadera.clone();
         }
         for ( int i = 0; i < _comisiones.count(); i++ )
         {
            newObject._comisiones.add( (Comisiones) _comisiones.getItem( i ).clone() );
         }
         newObject._tED = null;
         if( _tED != null )
         {
            newObject._tED = (TED) _tED.clone();
         }
         // No null check here: _tmstFirma is set in init and this class never assigns it null.
         newObject._tmstFirma = (DateTime) _tmstFirma.clone();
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

   public String getID( ) throws com.liquid_technologies.ltxmllib12.exceptions.LtException
   {
      return _iD;
   }
   
   
   public void setID( String value ) throws com.liquid_technologies.ltxmllib12.exceptions.LtException
   {
      // Whitespace is collapsed before validation against attribute 0, so " X  Y " is stored as "X
      // Y"; a failed check leaves _iD unchanged.
      value = WhitespaceUtils.collapse( value );
      ( (AttributeInfoPrimitive) _attributeInfo[0] ).checkRestriction( value );
      _iD = value;
   }
   public Encabezado getEncabezado( ) 
   {
      return _encabezado;
   }
   
   /**
    * Passes the value to throw_IfPropertyIsNull first, then renames the supplied object's element
    * to Encabezado and stores that same object, not a copy.
    */
   public void setEncabezado( Encabezado value ) throws com.liquid_technologies.ltxmllib12.exceptions.LtException
   {
      throw_IfPropertyIsNull( value, "Encabezado" );
      if ( value != null )
      {
         setElementName( value.getBase(), "Encabezado" );
      }
      _encabezado = value;
   }
   
   
   /**
    * Live list with no setter, so Detalle items are added through it.
    */
   public DetalleCol getDetalle( ) 
   {
      return _detalle;
   }
   
   
   public SubTotInfoCol getSubTotInfo( ) 
   {
      return _subTotInfo;
   }
   
   
   public DscRcgGlobalCol getDscRcgGlobal( ) 
   {
      return _dscRcgGlobal;
   }
   
   
   public ReferenciaCol getReferencia( ) 
   {
      return _referencia;
   }
   
   
   public GeoRefEmision getGeoRefEmision( ) 
   {
      return _geoRefEmision;
   }
   
   /**
    * Null marks GeoRefEmision as absent; otherwise the object is renamed to the GeoRefEmision
    * element and stored.
    */
   public void setGeoRefEmision( GeoRefEmision value ) throws com.liquid_technologies.ltxmllib12.exceptions.LtException
   {
      if ( value == null )
      {
         _geoRefEmision = null;
      }
      else
      {
         setElementName( value.getBase(), "GeoRefEmision" );
         _geoRefEmision = value;
      }
   }

   
   public ManejoMadera getManejoMadera( ) 
   {
      return _manejoMadera;
   }
   
   /**
    * Follows the same pattern as setGeoRefEmision for the optional ManejoMadera child.
    */
   public void setManejoMadera( ManejoMadera value ) throws com.liquid_technologies.ltxmllib12.exceptions.LtException
   {
      if ( value == null )
      {
         _manejoMadera = null;
      }
      else
      {
         setElementName( value.getBase(), "ManejoMadera" );
         _manejoMadera = value;
      }
   }

   
   public ComisionesCol getComisiones( ) 
   {
      return _comisiones;
   }
   
   
   public TED getTED( ) 
   {
      return _tED;
   }
   
   /**
    * Handled the same way as setEncabezado, for the mandatory TED child.
    */
   public void setTED( TED value ) throws com.liquid_technologies.ltxmllib12.exceptions.LtException
   {
      throw_IfPropertyIsNull( value, "TED" );
      if ( value != null )
      {
         setElementName( value.getBase(), "TED" );
      }
      _tED = value;
   }
   
   
   /**
    * Returns the internal DateTime itself, so changing it directly bypasses the restriction check
    * in setTmstFirma.
    */
   public DateTime getTmstFirma( ) throws com.liquid_technologies.ltxmllib12.exceptions.LtException
   {
      return _tmstFirma;
   }
   
   public void setTmstFirma( DateTime value ) throws com.liquid_technologies.ltxmllib12.exceptions.LtException
   {
      // Index 9 is the TmstFirma entry (0 is Encabezado through 8 for TED), so inserting or
      // reordering entries in getClassElementInfo would check the wrong element. The check runs
      // first, and if it throws, the stored time is unchanged.
      _elementInfo[9].checkRestriction( value );
      // Copies the value into the existing object and keeps its dateTime type, instead of holding
      // on to the caller's object.
      _tmstFirma.setDateTime( value, _tmstFirma.getType() );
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
    * Static, built once on first use and shared by all instances; its order matters to
    * setTmstFirma.
    */
   private static ElementInfo[] _elementInfo = null;
   private static AttributeInfo[] _attributeInfo = null;

   protected ParentElementInfo getClassInfo( ) throws Exception
   {
      if( _parentElementInfo == null )
      {
         _parentElementInfo = new ParentElementInfo( XmlElementGroupType.Sequence, XmlElementType.Element, "Documento", "http://www.sii.cl/SiiDte", true, false, null, null, com.liquid_technologies.ltxmllib12.ConversionType.type_None, null, false );
      }
      return _parentElementInfo;
   }

   protected ElementInfo[] getClassElementInfo( ) throws Exception
   {
      if( _elementInfo == null )
      {
         // Entry order is both the serialization order and the index that setTmstFirma uses.
         // Mandatory and optional class entries carry a setter and their class, while lists carry
         // only a getter. The TmstFirma entry is a primitive date-time using the Collapse
         // whitespace rule, with lower and upper time limits in its restrictions.
         _elementInfo = new ElementInfo[] {
           new ElementInfoSeqClsMnd(
               "Encabezado",
               "http://www.sii.cl/SiiDte",
               findGetterMethod("TelraNia.SiiDte.Documento", "getEncabezado"),
               findSetterMethod("TelraNia.SiiDte.Documento", "setEncabezado", "TelraNia.SiiDte.Encabezado"),
               com.liquid_technologies.ltxmllib12.XmlElementType.Element,
               Class.forName("TelraNia.SiiDte.Encabezado"),
               true
            ),
              new ElementInfoSeqClsCol(
               "Detalle",
               "http://www.sii.cl/SiiDte",
               findGetterMethod("TelraNia.SiiDte.Documento", "getDetalle"),
               com.liquid_technologies.ltxmllib12.XmlElementType.Element
            ),
              new ElementInfoSeqClsCol(
               "SubTotInfo",
               "http://www.sii.cl/SiiDte",
               findGetterMethod("TelraNia.SiiDte.Documento", "getSubTotInfo"),
               com.liquid_technologies.ltxmllib12.XmlElementType.Element
            ),
              new ElementInfoSeqClsCol(
               "DscRcgGlobal",
               "http://www.sii.cl/SiiDte",
               findGetterMethod("TelraNia.SiiDte.Documento", "getDscRcgGlobal"),
               com.liquid_technologies.ltxmllib12.XmlElementType.Element
            ),
              new ElementInfoSeqClsCol(
               "Referencia",
               "http://www.sii.cl/SiiDte",
               findGetterMethod("TelraNia.SiiDte.Documento", "getReferencia"),
               com.liquid_technologies.ltxmllib12.XmlElementType.Element
            ),
              new ElementInfoSeqClsOpt(
               "GeoRefEmision",
               "http://www.sii.cl/SiiDte",
               findGetterMethod("TelraNia.SiiDte.Documento", "getGeoRefEmision"),
               findSetterMethod("TelraNia.SiiDte.Documento", "setGeoRefEmision", "TelraNia.SiiDte.GeoRefEmision"),
               com.liquid_technologies.ltxmllib12.XmlElementType.Element,
               Class.forName("TelraNia.SiiDte.GeoRefEmision")
            ),
              new ElementInfoSeqClsOpt(
               "ManejoMadera",
               "http://www.sii.cl/SiiDte",
               findGetterMethod("TelraNia.SiiDte.Documento", "getManejoMadera"),
               findSetterMethod("TelraNia.SiiDte.Documento", "setManejoMadera", "TelraNia.SiiDte.ManejoMadera"),
               com.liquid_technologies.ltxmllib12.XmlElementType.Element,
               Class.forName("TelraNia.SiiDte.ManejoMadera")
            ),
              new ElementInfoSeqClsCol(
               "Comisiones",
               "http://www.sii.cl/SiiDte",
               findGetterMethod("TelraNia.SiiDte.Documento", "getComisiones"),
               com.liquid_technologies.ltxmllib12.XmlElementType.Element
            ),
              new ElementInfoSeqClsMnd(
               "TED",
               "http://www.sii.cl/SiiDte",
               findGetterMethod("TelraNia.SiiDte.Documento", "getTED"),
               findSetterMethod("TelraNia.SiiDte.Documento", "setTED", "TelraNia.SiiDte.TED"),
               com.liquid_technologies.ltxmllib12.XmlElementType.Element,
               Class.forName("TelraNia.SiiDte.TED"),
               true
            ),
              new ElementInfoSeqPrimMnd(
               "TmstFirma",
               "http://www.sii.cl/SiiDte",
               findGetterMethod("TelraNia.SiiDte.Documento", "getTmstFirma"),
               findSetterMethod("TelraNia.SiiDte.Documento", "setTmstFirma", "com.liquid_technologies.ltxmllib12.DateTime"),
               null,
               null,
               com.liquid_technologies.ltxmllib12.ConversionType.type_DateTime,
               null,
               com.liquid_technologies.ltxmllib12.WhitespaceRule.Collapse,
               new PrimitiveRestrictions( "", "-1", "-1", "2000-01-01T00:00:00", "2050-12-31T23:59:59", "", "", "-1")
            )
         };
      }
      return _elementInfo;
   }

   protected AttributeInfo[] getClassAttributeInfo( ) throws Exception
   {
      if( _attributeInfo == null )
      {
         // Index 0 is the ID attribute used by setID; it has an empty namespace and uses the
         // Collapse whitespace rule.
         _attributeInfo = new AttributeInfo[] {
              new AttributeInfoPrimitive(
               "ID",
               "",
               findGetterMethod("TelraNia.SiiDte.Documento", "getID"),
               findSetterMethod("TelraNia.SiiDte.Documento", "setID", "java.lang.String"),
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
