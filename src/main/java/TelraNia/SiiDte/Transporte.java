package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.liquid_technologies.ltxmllib12.DateTime;
import com.liquid_technologies.ltxmllib12.DateTimeType;
import com.liquid_technologies.ltxmllib12.exceptions.LtException;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * Representation of the 'Transporte' element
 */

public class Transporte extends com.liquid_technologies.ltxmllib12.XmlGeneratedClass {
  

  /**
   * isValidPatente - used to indicate the 'Patente' property is valid
   */
  protected boolean _isValidPatente;

  /**
   * patente attribute
   *
   * <br>Domain name: TelraNia.SiiDte.Transporte.Patente
   *
   * <br>Definition: Patente del vehículo.
   */
  protected java.lang.String _patente;

  /**
   * isValidPatenteCarro - used to indicate the 'PatenteCarro' property is valid
   */
  protected boolean _isValidPatenteCarro;

  /**
   * patenteCarro attribute
   *
   * <br>Domain name: TelraNia.SiiDte.Transporte.PatenteCarro
   *
   * <br>Definition: Patente del carro o carro del transporte.
   */
  protected java.lang.String _patenteCarro;

  /**
   * isValidRUTTrans - used to indicate the 'RUTTrans' property is valid
   */
  protected boolean _isValidRUTTrans;

  /**
   * rUTTrans attribute
   *
   * <br>Domain name: TelraNia.SiiDte.Transporte.RUTTrans
   *
   * <br>Definition: RUT de la empresa de transporte.
   */
  protected java.lang.String _rUTTrans;

  /**
   * chofer element
   *
   * <br>Domain name: TelraNia.SiiDte.Transporte.Chofer
   *
   * <br>Definition: Datos del chofer y del camión.
   */
  protected TelraNia.SiiDte.Chofer _chofer;

  /**
   * isValidDirDest - used to indicate the 'DirDest' property is valid
   */
  protected boolean _isValidDirDest;

  /**
   * dirDest attribute
   *
   * <br>Domain name: TelraNia.SiiDte.Transporte.DirDest
   *
   * <br>Definition: Dirección de destino del despacho.
   */
  protected java.lang.String _dirDest;

  /**
   * isValidCmnaDest - used to indicate the 'CmnaDest' property is valid
   */
  protected boolean _isValidCmnaDest;

  /**
   * cmnaDest attribute
   *
   * <br>Domain name: TelraNia.SiiDte.Transporte.CmnaDest
   *
   * <br>Definition: Comuna de dirección de destino.
   */
  protected java.lang.String _cmnaDest;

  /**
   * isValidCiudadDest - used to indicate the 'CiudadDest' property is valid
   */
  protected boolean _isValidCiudadDest;

  /**
   * ciudadDest attribute
   *
   * <br>Domain name: TelraNia.SiiDte.Transporte.CiudadDest
   *
   * <br>Definition: Ciudad de dirección de destino.
   */
  protected java.lang.String _ciudadDest;

  /**
   * aduana element
   *
   * <br>Domain name: TelraNia.SiiDte.Transporte.Aduana
   *
   * <br>Definition: Datos de aduana de salida.
   */
  protected TelraNia.SiiDte.Aduana _aduana;

  /**
   * isValidFchSalida - used to indicate the 'FchSalida' property is valid
   */
  protected boolean _isValidFchSalida;

  /**
   * fchSalida attribute
   *
   * <br>Domain name: TelraNia.SiiDte.Transporte.FchSalida
   *
   * <br>Definition: Fecha de salida del recinto emisor del documento.
   */
  protected com.liquid_technologies.ltxmllib12.DateTime _fchSalida;

  /**
   * isValidHraSalida - used to indicate the 'HraSalida' property is valid
   */
  protected boolean _isValidHraSalida;

  /**
   * hraSalida attribute
   *
   * <br>Domain name: TelraNia.SiiDte.Transporte.HraSalida
   *
   * <br>Definition: Hora de salida del recinto emisor del documento.
   */
  protected com.liquid_technologies.ltxmllib12.DateTime _hraSalida;

  /**
   * isValidFchLlegada - used to indicate the 'FchLlegada' property is valid
   */
  protected boolean _isValidFchLlegada;

  /**
   * fchLlegada attribute
   *
   * <br>Domain name: TelraNia.SiiDte.Transporte.FchLlegada
   *
   * <br>Definition: Fecha de llegada a destino.
   */
  protected com.liquid_technologies.ltxmllib12.DateTime _fchLlegada;


  /**
   * constructor for the Transporte object - name is set to default 'Transporte'
   */
  public Transporte () {
    setElementName ( "Transporte" );
    init();
  }

  /**
   * constructor for the Transporte object
   * 
   * @param elementName The name for the element
   */
  public Transporte ( String elementName ) {
    // This lets the element carry a name other than Transporte. init runs the same way for either
    // constructor.
    setElementName ( elementName );
    init();
  }

  /**
   * Initializer for the Transporte object
   */
  protected void init () {
    try {
      // This is set to 0 every time init runs, which includes every constructor call and every
      // clone.
      Registration.iRegistrationIndicator = 0;

      /*
      ** initialise each field to its default value
      */
      _patente ="";
      _isValidPatente = false;
      _patenteCarro ="";
      _isValidPatenteCarro = false;
      _rUTTrans ="";
      _isValidRUTTrans = false;
      _chofer= null;
      _dirDest ="";
      _isValidDirDest = false;
      _cmnaDest ="";
      _isValidCmnaDest = false;
      _ciudadDest ="";
      _isValidCiudadDest = false;
      _aduana= null;
      // Each date and time field gets a typed default here. The setters later write into these
      // same objects and keep their type.
      _fchSalida = new DateTime(DateTimeType.date);
      _isValidFchSalida = false;
      _hraSalida = new DateTime(DateTimeType.time);
      _isValidHraSalida = false;
      _fchLlegada = new DateTime(DateTimeType.date);
      _isValidFchLlegada = false;
	  	    
      // Both shared tables are built before any setter can run. The setters index _elementInfo
      // directly and would fail on a null table otherwise.
      getClassAttributeInfo();
      getClassElementInfo();
	  
    } catch (LtException liquidEx) {	  
      // Failures become InternalError, which is unchecked, so the constructors need no throws
      // clause. A constructor that hits one never returns an object.
      liquidEx.printStackTrace();	  
      throw new InternalError();
	  	 
    } catch (Exception ex) { 	  
      ex.printStackTrace();	
      throw new InternalError();
   } 
  
  }
   
  /**
   * clone - makes a deep copy of the Transporte object
   *
   * @return  A hard copy of the Transporte object
   */
  public Object clone () throws CloneNotSupportedException {
    try {
      // This branch never runs. It only keeps the LtException handler below legal, because Java
      // rejects a catch of a checked exception that the try block cannot throw.
      if (false)
      	throw (LtException) null;
	  
      Transporte newObject = (Transporte)super.clone();
      // super.clone copies field references only, so the copy would share its DateTime objects and
      // children with this object. init first replaces every field with a fresh default, and the
      // steps below then copy across only what is valid.
      newObject.init();
  
      /*
      ** Copy the valid values, cloning the child elements and date/time values
      */
      if (_isValidPatente) {
        // Strings are immutable, so sharing the reference is enough. A field that is not valid
        // keeps the "" that init put there, so a stale value is never carried into the copy.
        newObject._patente = _patente;
      }
      newObject._isValidPatente=_isValidPatente;
      if (_isValidPatenteCarro) {
        newObject._patenteCarro = _patenteCarro;
      }
      newObject._isValidPatenteCarro=_isValidPatenteCarro;
      if (_isValidRUTTrans) {
        newObject._rUTTrans = _rUTTrans;
      }
      newObject._isValidRUTTrans=_isValidRUTTrans;
      // Children are cloned whole, so later edits to the copy's Chofer never show through in this
      // object. A null child stays null.
      newObject._chofer=null;
      if (_chofer != null) {
        newObject._chofer = (TelraNia.SiiDte.Chofer)_chofer.clone();
      }
      if (_isValidDirDest) {
        newObject._dirDest = _dirDest;
      }
      newObject._isValidDirDest=_isValidDirDest;
      if (_isValidCmnaDest) {
        newObject._cmnaDest = _cmnaDest;
      }
      newObject._isValidCmnaDest=_isValidCmnaDest;
      if (_isValidCiudadDest) {
        newObject._ciudadDest = _ciudadDest;
      }
      newObject._isValidCiudadDest=_isValidCiudadDest;
      newObject._aduana=null;
      if (_aduana != null) {
        newObject._aduana = (TelraNia.SiiDte.Aduana)_aduana.clone();
      }
      if (_isValidFchSalida) {
        // Each valid DateTime is cloned because the setters write into the held object in place,
        // so a shared one would let a set on either object change both. An invalid one keeps the
        // fresh default from init, typed as a date or a time as here.
        newObject._fchSalida = (com.liquid_technologies.ltxmllib12.DateTime)_fchSalida.clone();
      }
      newObject._isValidFchSalida=_isValidFchSalida;
      if (_isValidHraSalida) {
        newObject._hraSalida = (com.liquid_technologies.ltxmllib12.DateTime)_hraSalida.clone();
      }
      newObject._isValidHraSalida=_isValidHraSalida;
      if (_isValidFchLlegada) {
        newObject._fchLlegada = (com.liquid_technologies.ltxmllib12.DateTime)_fchLlegada.clone();
      }
      newObject._isValidFchLlegada=_isValidFchLlegada;
      return newObject;
	    
    } catch (java.lang.CloneNotSupportedException notSupportedEx) {	  	  
      notSupportedEx.printStackTrace();	  
      throw new InternalError();

    } catch (com.liquid_technologies.ltxmllib12.exceptions.LtException liquidEx) {	  
      liquidEx.printStackTrace();	  
      throw new InternalError();
   } 
  
  }

  /**
   * Returns the TargetNamespace for the class
   */
  public String getTargetNamespace () {
    // This is the same namespace string that getNamespace returns and that every element table
    // entry uses.
    return "http://www.sii.cl/SiiDte";
  }
  
  /* -------------------------------------------- */
  /* Accessors for field: patente* */
  /* -------------------------------------------- */

  /**
   * getPatente - returns the 'Patente' property's value
   * Patente del vehículo.<br><br>
   * Domain name: TelraNia.SiiDte.Transporte.Patente 
   * 
   * @return java.lang.String Property value of 'Patente'
   * @exception LtException if the property is not valid
   */
  public java.lang.String getPatente() throws LtException  {
    // The getter throws until a value has been set or setValidPatente(true) has been called. The
    // message's "PatenteValid = true" refers to setValidPatente(true).
    if (!_isValidPatente) {
      throw new LtInvalidStateException ( "The Property Patente is not valid. Set PatenteValid = true" );
    }
    return _patente;
  }

  /**
   * setPatente - sets the 'Patente' property's value
   * Patente del vehículo.<p><br>
   * value will first undergo the 'preserve Whitespace' process, then it must be compatible with the java.lang.String data type and have the following restrictions... <br/>
   * String restrictions are:
   * <li>ClassifiedType is: java.lang.String
   * <li>MaxTagCount is:8</li>
   * <p>
   * Domain name: TelraNia.SiiDte.Transporte.Patente 
   * 
   * @param value The new value for the 'Patente' property
   * @exception LtException if the value fails its restriction checks
   */
  public void setPatente(java.lang.String value) throws LtException  {
    // Whitespace is kept as given, so leading and trailing spaces count toward the 8-character
    // limit. "AB1234 " has 7 characters and passes, while " AB12345 " has 9 and is rejected.
    value = com.liquid_technologies.ltxmllib12.WhitespaceUtils.preserve(value);
    // The check runs before the flag and the value are touched, so a value that fails throws and
    // leaves the previous value and validity as they were. For example, a 9-character plate is
    // rejected and an earlier valid plate is kept.
    _elementInfo[0].checkRestriction(value);
    _isValidPatente = true;
    _patente = value;
  }
      /**
   * isValidPatente indicates if the 'Patente' property is valid for use
   *
   * true - the 'Patente' property is usable
   * false - the 'Patente' property has not been set or is not valid for use
   *
   * The 'Patente' property is considered NOT valid when ...<p>
   * <li>it has had setValidPatente set to false after it has been set using the setter method </li>
   * <li>when the object is created. </li>
   * </p>
   * <br>Domain name: TelraNia.SiiDte.Transporte.Patente
   *
   */
     public boolean isValidPatente(){
      return _isValidPatente;
    }

  /**
   * setValidPatente sets the valid status for the 'Patente' property
   * 
   * @param value new valid state for the 'Patente' property
   *
   * true - sets the 'Patente' property to a usable state
   * false - sets the 'Patente' property to a non-usable state
   */
  public void setValidPatente(boolean value) throws LtException {
    if (value != _isValidPatente) {
      // Any change of state goes through the setter with an empty value, so the stored value is
      // reset to "" in both directions. The flag is assigned afterwards because the setter always
      // sets it to true. Calling with the current state changes nothing and keeps the value.
      setPatente("");
      _isValidPatente = value;
    }
  }

  /* -------------------------------------------- */
  /* Accessors for field: patenteCarro* */
  /* -------------------------------------------- */

  /**
   * getPatenteCarro - returns the 'PatenteCarro' property's value
   * Patente del carro o carro del transporte.<br><br>
   * Domain name: TelraNia.SiiDte.Transporte.PatenteCarro 
   * 
   * @return java.lang.String Property value of 'PatenteCarro'
   * @exception LtException if the property is not valid
   */
  public java.lang.String getPatenteCarro() throws LtException  {
    if (!_isValidPatenteCarro) {
      throw new LtInvalidStateException ( "The Property PatenteCarro is not valid. Set PatenteCarroValid = true" );
    }
    return _patenteCarro;
  }

  /**
   * setPatenteCarro - sets the 'PatenteCarro' property's value
   * Patente del carro o carro del transporte.<p><br>
   * value will first undergo the 'preserve Whitespace' process, then it must be compatible with the java.lang.String data type and have the following restrictions... <br/>
   * String restrictions are:
   * <li>ClassifiedType is: java.lang.String
   * <li>MaxTagCount is:8</li>
   * <p>
   * Domain name: TelraNia.SiiDte.Transporte.PatenteCarro 
   * 
   * @param value The new value for the 'PatenteCarro' property
   * @exception LtException if the value fails its restriction checks
   */
  public void setPatenteCarro(java.lang.String value) throws LtException  {
    value = com.liquid_technologies.ltxmllib12.WhitespaceUtils.preserve(value);
    _elementInfo[1].checkRestriction(value);
    _isValidPatenteCarro = true;
    _patenteCarro = value;
  }
      /**
   * isValidPatenteCarro indicates if the 'PatenteCarro' property is valid for use
   *
   * true - the 'PatenteCarro' property is usable
   * false - the 'PatenteCarro' property has not been set or is not valid for use
   *
   * The 'PatenteCarro' property is considered NOT valid when ...<p>
   * <li>it has had setValidPatenteCarro set to false after it has been set using the setter method </li>
   * <li>when the object is created. </li>
   * </p>
   * <br>Domain name: TelraNia.SiiDte.Transporte.PatenteCarro
   *
   */
     public boolean isValidPatenteCarro(){
      return _isValidPatenteCarro;
    }

  /**
   * setValidPatenteCarro sets the valid status for the 'PatenteCarro' property
   * 
   * @param value new valid state for the 'PatenteCarro' property
   *
   * true - sets the 'PatenteCarro' property to a usable state
   * false - sets the 'PatenteCarro' property to a non-usable state
   */
  public void setValidPatenteCarro(boolean value) throws LtException {
    if (value != _isValidPatenteCarro) {
      // This is the same reset as setValidPatente: a state change always leaves "" stored, and the
      // flag ends up as requested.
      setPatenteCarro("");
      _isValidPatenteCarro = value;
    }
  }

  /* -------------------------------------------- */
  /* Accessors for field: rUTTrans* */
  /* -------------------------------------------- */

  /**
   * getRUTTrans - returns the 'RUTTrans' property's value
   * RUT de la empresa de transporte.<br><br>
   * Domain name: TelraNia.SiiDte.Transporte.RUTTrans 
   * 
   * @return java.lang.String Property value of 'RUTTrans'
   * @exception LtException if the property is not valid
   */
  public java.lang.String getRUTTrans() throws LtException  {
    if (!_isValidRUTTrans) {
      throw new LtInvalidStateException ( "The Property RUTTrans is not valid. Set RUTTransValid = true" );
    }
    return _rUTTrans;
  }

  /**
   * setRUTTrans - sets the 'RUTTrans' property's value
   * RUT de la empresa de transporte.<p><br>
   * value will first undergo the 'preserve Whitespace' process, then it must be compatible with the java.lang.String data type and have the following restrictions... <br/>
   * String restrictions are:
   * <li>ClassifiedType is: java.lang.String
   * <li>MinTagCount is:3</li>
   * <li>MaxTagCount is:10</li>
   * <li>Pattern is:[0-9]+-([0-9]|K)</li>
   * </p>
   * <p>
   * Domain name: TelraNia.SiiDte.Transporte.RUTTrans 
   * 
   * @param value The new value for the 'RUTTrans' property
   * @exception LtException if the value fails its restriction checks
   */
  public void setRUTTrans(java.lang.String value) throws LtException  {
    value = com.liquid_technologies.ltxmllib12.WhitespaceUtils.preserve(value);
    // The pattern must match the whole value, and the value must be 3 to 10 characters long.
    // "12345678-K" (10 characters) and "1-9" (3 characters) pass. "12.345.678-K" fails because of
    // the dots, and "12345678-k" fails because only an uppercase K is accepted.
    _elementInfo[2].checkRestriction(value);
    _isValidRUTTrans = true;
    _rUTTrans = value;
  }
      /**
   * isValidRUTTrans indicates if the 'RUTTrans' property is valid for use
   *
   * true - the 'RUTTrans' property is usable
   * false - the 'RUTTrans' property has not been set or is not valid for use
   *
   * The 'RUTTrans' property is considered NOT valid when ...<p>
   * <li>it has had setValidRUTTrans set to false after it has been set using the setter method </li>
   * <li>when the object is created. </li>
   * </p>
   * <br>Domain name: TelraNia.SiiDte.Transporte.RUTTrans
   *
   */
     public boolean isValidRUTTrans(){
      return _isValidRUTTrans;
    }

  /**
   * setValidRUTTrans sets the valid status for the 'RUTTrans' property
   * 
   * @param value new valid state for the 'RUTTrans' property
   *
   * true - sets the 'RUTTrans' property to a usable state
   * false - sets the 'RUTTrans' property to a non-usable state
   */
  public void setValidRUTTrans(boolean value) throws LtException {
    if (value != _isValidRUTTrans) {
      _rUTTrans = "";
      _isValidRUTTrans = value;
    }
  }

  /* -------------------------------------------- */
  /* Accessors for element: chofer* */
  /* -------------------------------------------- */

  /**
   * getChofer - returns the 'Chofer' element's value
   * Datos del chofer y del camión.<br><br>
   * Domain name: TelraNia.SiiDte.Transporte.Chofer 
   * 
   * @return TelraNia.SiiDte.Chofer Value of 'Chofer' element
   */
  public TelraNia.SiiDte.Chofer getChofer() {
    // Child elements have no validity flag. Null means absent, and this getter never throws,
    // unlike the property getters.
    return _chofer;
  }

  /**
   * setChofer - sets the 'Chofer' element's value
   * Datos del chofer y del camión.<p><br>
   * A null value clears the element.
   * <p>
   * Domain name: TelraNia.SiiDte.Transporte.Chofer 
   * 
   * @param value Chofer The new value for the 'chofer' element
   * @exception LtException if the value fails its restriction checks
   */
  public void setChofer(TelraNia.SiiDte.Chofer value) throws LtException  {
    // A null value returns before value.getBase() is called, which would throw on null. After
    // clearing, getChofer returns null.
    if (value == null){
      _chofer = null;
      return;
    }
    // The child takes the name Chofer here, whatever name it was built with. It is held, not
    // copied, so later edits by the caller show up in this object.
    setElementName(value.getBase(), "Chofer");
    _chofer = value;
  }
      /* -------------------------------------------- */
  /* Accessors for field: dirDest* */
  /* -------------------------------------------- */

  /**
   * getDirDest - returns the 'DirDest' property's value
   * Dirección de destino del despacho.<br><br>
   * Domain name: TelraNia.SiiDte.Transporte.DirDest 
   * 
   * @return java.lang.String Property value of 'DirDest'
   * @exception LtException if the property is not valid
   */
  public java.lang.String getDirDest() throws LtException  {
    if (!_isValidDirDest) {
      throw new LtInvalidStateException ( "The Property DirDest is not valid. Set DirDestValid = true" );
    }
    return _dirDest;
  }

  /**
   * setDirDest - sets the 'DirDest' property's value
   * Dirección de destino del despacho.<p><br>
   * value will first undergo the 'preserve Whitespace' process, then it must be compatible with the java.lang.String data type and have the following restrictions... <br/>
   * String restrictions are:
   * <li>ClassifiedType is: java.lang.String
   * <li>MaxTagCount is:70</li>
   * <p>
   * Domain name: TelraNia.SiiDte.Transporte.DirDest 
   * 
   * @param value The new value for the 'DirDest' property
   * @exception LtException if the value fails its restriction checks
   */
  public void setDirDest(java.lang.String value) throws LtException  {
    value = com.liquid_technologies.ltxmllib12.WhitespaceUtils.preserve(value);
    // The index is 4, not 3, because entry 3 of the table is the Chofer child, which no primitive
    // setter checks. The limit is 70 characters, and spaces are kept and counted.
    _elementInfo[4].checkRestriction(value);
    _isValidDirDest = true;
    _dirDest = value;
  }
      /**
   * isValidDirDest indicates if the 'DirDest' property is valid for use
   *
   * true - the 'DirDest' property is usable
   * false - the 'DirDest' property has not been set or is not valid for use
   *
   * The 'DirDest' property is considered NOT valid when ...<p>
   * <li>it has had setValidDirDest set to false after it has been set using the setter method </li>
   * <li>when the object is created. </li>
   * </p>
   * <br>Domain name: TelraNia.SiiDte.Transporte.DirDest
   *
   */
     public boolean isValidDirDest(){
      return _isValidDirDest;
    }

  /**
   * setValidDirDest sets the valid status for the 'DirDest' property
   * 
   * @param value new valid state for the 'DirDest' property
   *
   * true - sets the 'DirDest' property to a usable state
   * false - sets the 'DirDest' property to a non-usable state
   */
  public void setValidDirDest(boolean value) throws LtException {
    if (value != _isValidDirDest) {
      // This is the same reset as setValidPatente. After setValidDirDest(true) with no earlier
      // value, getDirDest returns "" instead of throwing.
      setDirDest("");
      _isValidDirDest = value;
    }
  }

  /* -------------------------------------------- */
  /* Accessors for field: cmnaDest* */
  /* -------------------------------------------- */

  /**
   * getCmnaDest - returns the 'CmnaDest' property's value
   * Comuna de dirección de destino.<br><br>
   * Domain name: TelraNia.SiiDte.Transporte.CmnaDest 
   * 
   * @return java.lang.String Property value of 'CmnaDest'
   * @exception LtException if the property is not valid
   */
  public java.lang.String getCmnaDest() throws LtException  {
    if (!_isValidCmnaDest) {
      throw new LtInvalidStateException ( "The Property CmnaDest is not valid. Set CmnaDestValid = true" );
    }
    return _cmnaDest;
  }

  /**
   * setCmnaDest - sets the 'CmnaDest' property's value
   * Comuna de dirección de destino.<p><br>
   * value will first undergo the 'preserve Whitespace' process, then it must be compatible with the java.lang.String data type and have the following restrictions... <br/>
   * String restrictions are:
   * <li>ClassifiedType is: java.lang.String
   * <li>MaxTagCount is:20</li>
   * <p>
   * Domain name: TelraNia.SiiDte.Transporte.CmnaDest 
   * 
   * @param value The new value for the 'CmnaDest' property
   * @exception LtException if the value fails its restriction checks
   */
  public void setCmnaDest(java.lang.String value) throws LtException  {
    value = com.liquid_technologies.ltxmllib12.WhitespaceUtils.preserve(value);
    // The limit is 20 characters, with spaces kept and counted. A 21-character comuna name throws
    // and the old value stays.
    _elementInfo[5].checkRestriction(value);
    _isValidCmnaDest = true;
    _cmnaDest = value;
  }
      /**
   * isValidCmnaDest indicates if the 'CmnaDest' property is valid for use
   *
   * true - the 'CmnaDest' property is usable
   * false - the 'CmnaDest' property has not been set or is not valid for use
   *
   * The 'CmnaDest' property is considered NOT valid when ...<p>
   * <li>it has had setValidCmnaDest set to false after it has been set using the setter method </li>
   * <li>when the object is created. </li>
   * </p>
   * <br>Domain name: TelraNia.SiiDte.Transporte.CmnaDest
   *
   */
     public boolean isValidCmnaDest(){
      return _isValidCmnaDest;
    }

  /**
   * setValidCmnaDest sets the valid status for the 'CmnaDest' property
   * 
   * @param value new valid state for the 'CmnaDest' property
   *
   * true - sets the 'CmnaDest' property to a usable state
   * false - sets the 'CmnaDest' property to a non-usable state
   */
  public void setValidCmnaDest(boolean value) throws LtException {
    if (value != _isValidCmnaDest) {
      setCmnaDest("");
      _isValidCmnaDest = value;
    }
  }

  /* -------------------------------------------- */
  /* Accessors for field: ciudadDest* */
  /* -------------------------------------------- */

  /**
   * getCiudadDest - returns the 'CiudadDest' property's value
   * Ciudad de dirección de destino.<br><br>
   * Domain name: TelraNia.SiiDte.Transporte.CiudadDest 
   * 
   * @return java.lang.String Property value of 'CiudadDest'
   * @exception LtException if the property is not valid
   */
  public java.lang.String getCiudadDest() throws LtException  {
    if (!_isValidCiudadDest) {
      throw new LtInvalidStateException ( "The Property CiudadDest is not valid. Set CiudadDestValid = true" );
    }
    return _ciudadDest;
  }

  /**
   * setCiudadDest - sets the 'CiudadDest' property's value
   * Ciudad de dirección de destino.<p><br>
   * value will first undergo the 'preserve Whitespace' process, then it must be compatible with the java.lang.String data type and have the following restrictions... <br/>
   * String restrictions are:
   * <li>ClassifiedType is: java.lang.String
   * <li>MaxTagCount is:20</li>
   * <p>
   * Domain name: TelraNia.SiiDte.Transporte.CiudadDest 
   * 
   * @param value The new value for the 'CiudadDest' property
   * @exception LtException if the value fails its restriction checks
   */
  public void setCiudadDest(java.lang.String value) throws LtException  {
    value = com.liquid_technologies.ltxmllib12.WhitespaceUtils.preserve(value);
    // The limit is 20 characters, with spaces kept and counted, the same as CmnaDest.
    _elementInfo[6].checkRestriction(value);
    _isValidCiudadDest = true;
    _ciudadDest = value;
  }
      /**
   * isValidCiudadDest indicates if the 'CiudadDest' property is valid for use
   *
   * true - the 'CiudadDest' property is usable
   * false - the 'CiudadDest' property has not been set or is not valid for use
   *
   * The 'CiudadDest' property is considered NOT valid when ...<p>
   * <li>it has had setValidCiudadDest set to false after it has been set using the setter method </li>
   * <li>when the object is created. </li>
   * </p>
   * <br>Domain name: TelraNia.SiiDte.Transporte.CiudadDest
   *
   */
     public boolean isValidCiudadDest(){
      return _isValidCiudadDest;
    }

  /**
   * setValidCiudadDest sets the valid status for the 'CiudadDest' property
   * 
   * @param value new valid state for the 'CiudadDest' property
   *
   * true - sets the 'CiudadDest' property to a usable state
   * false - sets the 'CiudadDest' property to a non-usable state
   */
  public void setValidCiudadDest(boolean value) throws LtException {
    if (value != _isValidCiudadDest) {
      setCiudadDest("");
      _isValidCiudadDest = value;
    }
  }

  /* -------------------------------------------- */
  /* Accessors for element: aduana* */
  /* -------------------------------------------- */

  /**
   * getAduana - returns the 'Aduana' element's value
   * Datos de aduana de salida.<br><br>
   * Domain name: TelraNia.SiiDte.Transporte.Aduana 
   * 
   * @return TelraNia.SiiDte.Aduana Value of 'Aduana' element
   */
  public TelraNia.SiiDte.Aduana getAduana() {
    // This returns null when absent and never throws. The returned object is the held child
    // itself.
    return _aduana;
  }

  /**
   * setAduana - sets the 'Aduana' element's value
   * Datos de aduana de salida.<p><br>
   * A null value clears the element.
   * <p>
   * Domain name: TelraNia.SiiDte.Transporte.Aduana 
   * 
   * @param value Aduana The new value for the 'aduana' element
   * @exception LtException if the value fails its restriction checks
   */
  public void setAduana(TelraNia.SiiDte.Aduana value) throws LtException  {
    // A null value returns before value.getBase() is called, which would throw on null. After
    // clearing, getAduana returns null.
    if (value == null){
      _aduana = null;
      return;
    }
    // The child takes the name Aduana whatever name it was built with, and it is held rather than
    // copied.
    setElementName(value.getBase(), "Aduana");
    _aduana = value;
  }
      /* -------------------------------------------- */
  /* Accessors for field: fchSalida* */
  /* -------------------------------------------- */

  /**
   * getFchSalida - returns the 'FchSalida' property's value
   * Fecha de salida del recinto emisor del documento.<br><br>
   * Domain name: TelraNia.SiiDte.Transporte.FchSalida 
   * 
   * @return com.liquid_technologies.ltxmllib12.DateTime Property value of 'FchSalida'
   * @exception LtException if the property is not valid
   */
  public com.liquid_technologies.ltxmllib12.DateTime getFchSalida() throws LtException  {
    if (!_isValidFchSalida) {
      throw new LtInvalidStateException ( "The Property FchSalida is not valid. Set FchSalidaValid = true" );
    }
    // This returns the held object itself, not a copy. Changes made through it alter this property
    // without passing the restriction check in setFchSalida.
    return _fchSalida;
  }

  /**
   * setFchSalida - sets the 'FchSalida' property's value
   * Fecha de salida del recinto emisor del documento.<p><br>
   * value must be compatible with the com.liquid_technologies.ltxmllib12.DateTime data type and have the following restrictions... <br/>
   * Date restrictions are:
   * <li>ClassifiedType is: date</li>
   * <li>MinInclusive is:2003-04-01</li>
   * <li>MaxInclusive is:2050-12-31</li>
   * </p>
   * <p>
   * Domain name: TelraNia.SiiDte.Transporte.FchSalida 
   * 
   * @param value The new value for the 'FchSalida' property
   * @exception LtException if the value fails its restriction checks
   */
  public void setFchSalida(com.liquid_technologies.ltxmllib12.DateTime value) throws LtException  {
    // The index is 8 because entry 7 is the Aduana child. The accepted range is 2003-04-01 through
    // 2050-12-31, both ends included, so 2003-03-31 and 2051-01-01 are rejected.
    _elementInfo[8].checkRestriction(value);
    _isValidFchSalida = true;
    // The field keeps its own object rather than holding the caller's. It passes the field's own
    // date type from getType(), so the field stays date-typed.
    _fchSalida.setDateTime(value, _fchSalida.getType());
  }
      /**
   * isValidFchSalida indicates if the 'FchSalida' property is valid for use
   *
   * true - the 'FchSalida' property is usable
   * false - the 'FchSalida' property has not been set or is not valid for use
   *
   * The 'FchSalida' property is considered NOT valid when ...<p>
   * <li>it has had setValidFchSalida set to false after it has been set using the setter method </li>
   * <li>when the object is created. </li>
   * </p>
   * <br>Domain name: TelraNia.SiiDte.Transporte.FchSalida
   *
   */
     public boolean isValidFchSalida(){
      return _isValidFchSalida;
    }

  /**
   * setValidFchSalida sets the valid status for the 'FchSalida' property
   * 
   * @param value new valid state for the 'FchSalida' property
   *
   * true - sets the 'FchSalida' property to a usable state
   * false - sets the 'FchSalida' property to a non-usable state
   */
  public void setValidFchSalida(boolean value) throws LtException {
    if (value != _isValidFchSalida) {
      _fchSalida = new DateTime(DateTimeType.date);
      _isValidFchSalida = value;
    }
  }

  /* -------------------------------------------- */
  /* Accessors for field: hraSalida* */
  /* -------------------------------------------- */

  /**
   * getHraSalida - returns the 'HraSalida' property's value
   * Hora de salida del recinto emisor del documento.<br><br>
   * Domain name: TelraNia.SiiDte.Transporte.HraSalida 
   * 
   * @return com.liquid_technologies.ltxmllib12.DateTime Property value of 'HraSalida'
   * @exception LtException if the property is not valid
   */
  public com.liquid_technologies.ltxmllib12.DateTime getHraSalida() throws LtException  {
    if (!_isValidHraSalida) {
      throw new LtInvalidStateException ( "The Property HraSalida is not valid. Set HraSalidaValid = true" );
    }
    // This returns the held time object itself, so edits through it bypass the 00:00:00 to
    // 23:59:59 check.
    return _hraSalida;
  }

  /**
   * setHraSalida - sets the 'HraSalida' property's value
   * Hora de salida del recinto emisor del documento.<p><br>
   * value must be compatible with the com.liquid_technologies.ltxmllib12.DateTime data type and have the following restrictions... <br/>
   * Time restrictions are:
   * <li>ClassifiedType is: time</li>
   * <li>MinInclusive is:00:00:00</li>
   * <li>MaxInclusive is:23:59:59</li>
   * </p>
   * <p>
   * Domain name: TelraNia.SiiDte.Transporte.HraSalida 
   * 
   * @param value The new value for the 'HraSalida' property
   * @exception LtException if the value fails its restriction checks
   */
  public void setHraSalida(com.liquid_technologies.ltxmllib12.DateTime value) throws LtException  {
    // The accepted range is 00:00:00 through 23:59:59, both ends included.
    _elementInfo[9].checkRestriction(value);
    _isValidHraSalida = true;
    // The value is written into the existing time-typed object, so the field keeps the type it was
    // given in init.
    _hraSalida.setDateTime(value, _hraSalida.getType());
  }
      /**
   * isValidHraSalida indicates if the 'HraSalida' property is valid for use
   *
   * true - the 'HraSalida' property is usable
   * false - the 'HraSalida' property has not been set or is not valid for use
   *
   * The 'HraSalida' property is considered NOT valid when ...<p>
   * <li>it has had setValidHraSalida set to false after it has been set using the setter method </li>
   * <li>when the object is created. </li>
   * </p>
   * <br>Domain name: TelraNia.SiiDte.Transporte.HraSalida
   *
   */
     public boolean isValidHraSalida(){
      return _isValidHraSalida;
    }

  /**
   * setValidHraSalida sets the valid status for the 'HraSalida' property
   * 
   * @param value new valid state for the 'HraSalida' property
   *
   * true - sets the 'HraSalida' property to a usable state
   * false - sets the 'HraSalida' property to a non-usable state
   */
  public void setValidHraSalida(boolean value) throws LtException {
    if (value != _isValidHraSalida) {
      setHraSalida(new DateTime(DateTimeType.time));
      _isValidHraSalida = value;
    }
  }

  /* -------------------------------------------- */
  /* Accessors for field: fchLlegada* */
  /* -------------------------------------------- */

  /**
   * getFchLlegada - returns the 'FchLlegada' property's value
   * Fecha de llegada a destino.<br><br>
   * Domain name: TelraNia.SiiDte.Transporte.FchLlegada 
   * 
   * @return com.liquid_technologies.ltxmllib12.DateTime Property value of 'FchLlegada'
   * @exception LtException if the property is not valid
   */
  public com.liquid_technologies.ltxmllib12.DateTime getFchLlegada() throws LtException  {
    if (!_isValidFchLlegada) {
      throw new LtInvalidStateException ( "The Property FchLlegada is not valid. Set FchLlegadaValid = true" );
    }
    // This returns the held object itself, as getFchSalida does.
    return _fchLlegada;
  }

  /**
   * setFchLlegada - sets the 'FchLlegada' property's value
   * Fecha de llegada a destino.<p><br>
   * value must be compatible with the com.liquid_technologies.ltxmllib12.DateTime data type and have the following restrictions... <br/>
   * Date restrictions are:
   * <li>ClassifiedType is: date</li>
   * <li>MinInclusive is:2003-04-01</li>
   * <li>MaxInclusive is:2050-12-31</li>
   * </p>
   * <p>
   * Domain name: TelraNia.SiiDte.Transporte.FchLlegada 
   * 
   * @param value The new value for the 'FchLlegada' property
   * @exception LtException if the value fails its restriction checks
   */
  public void setFchLlegada(com.liquid_technologies.ltxmllib12.DateTime value) throws LtException  {
    // The index is 10, the last table entry. The range is the same as FchSalida, 2003-04-01
    // through 2050-12-31. This method does not compare the arrival date with FchSalida.
    _elementInfo[10].checkRestriction(value);
    _isValidFchLlegada = true;
    _fchLlegada.setDateTime(value, _fchLlegada.getType());
  }
      /**
   * isValidFchLlegada indicates if the 'FchLlegada' property is valid for use
   *
   * true - the 'FchLlegada' property is usable
   * false - the 'FchLlegada' property has not been set or is not valid for use
   *
   * The 'FchLlegada' property is considered NOT valid when ...<p>
   * <li>it has had setValidFchLlegada set to false after it has been set using the setter method </li>
   * <li>when the object is created. </li>
   * </p>
   * <br>Domain name: TelraNia.SiiDte.Transporte.FchLlegada
   *
   */
     public boolean isValidFchLlegada(){
      return _isValidFchLlegada;
    }

  /**
   * setValidFchLlegada sets the valid status for the 'FchLlegada' property
   * 
   * @param value new valid state for the 'FchLlegada' property
   *
   * true - sets the 'FchLlegada' property to a usable state
   * false - sets the 'FchLlegada' property to a non-usable state
   */
  public void setValidFchLlegada(boolean value) throws LtException {
    if (value != _isValidFchLlegada) {
      _fchLlegada = new DateTime(DateTimeType.date);
      _isValidFchLlegada = value;
    }
  }

  /**
   * The namespace for the class
   */
   public String getNamespace () {
    return "http://www.sii.cl/SiiDte";
  }

  /**
   * getBase - Gets the base class for the object
   */
  public com.liquid_technologies.ltxmllib12.XmlObjectBase getBase () {
    return this;
  }

  /**
   * onEvent method for the Transporte object
   */
  protected void onEvent(com.liquid_technologies.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data)
    throws com.liquid_technologies.ltxmllib12.exceptions.LtInvalidStateException {
  }

  /**
   * static _elementInfo - instance of the ElementInfo array for this class (shared among all instances)
   * Containing information on each element of the class
   */
  private static com.liquid_technologies.ltxmllib12.ElementInfo[] _elementInfo=null;
  /**
   * static _attributeInfo - instance of the AttributeInfo array for this class (shared among all instances)
   * Containing information on each attribute of the class
   */
  private static com.liquid_technologies.ltxmllib12.AttributeInfo[] _attributeInfo=null;

  /**
   * returns the info object, either from retrieving it or from the class on the first call
   */
  protected com.liquid_technologies.ltxmllib12.ParentElementInfo getClassInfo() throws Exception {
    // This uses the same lazy pattern as the element table, but the shared field is assigned
    // directly as it is built.
    if ( _parentElementInfo == null)
      _parentElementInfo = new com.liquid_technologies.ltxmllib12.ParentElementInfo(
        com.liquid_technologies.ltxmllib12.XmlElementGroupType.Sequence,
        com.liquid_technologies.ltxmllib12.XmlElementType.Element,
        "Transporte",
        "http://www.sii.cl/SiiDte",
        true,
        false,
        null,
        null,
        com.liquid_technologies.ltxmllib12.ConversionType.type_None,
        null,
        false
      );
    return _parentElementInfo;
  }
  /**
   * The field is static, so one info object serves every Transporte, whatever element name an
   * instance was given.
   */
  private static com.liquid_technologies.ltxmllib12.ParentElementInfo _parentElementInfo = null;

  /**
    * returns the class information
    */
  protected com.liquid_technologies.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception {
    if ( _elementInfo == null) {

      /*
      ** Setup the elementInfo data
      **
      ** - element info consists of the following
      **    - element name 
      **    - elements xml namespace 
      **    - getter method of the element (or null if it doesnt exist)
      **    - setter method of the element (or null if it doesnt exist)
      **    - validity method of the element, method that indicates if the value is valid (or null if it doesnt exist)
      **    - nullifier method, method to set the value of the element to be null (or null if it doesnt exist)
      **    - inserter method, method to add a value to the element array (or null if it is not an array)
      **    - schema specified data type of the element
      **    - specialised Java data type of the element
      **    - whitespace rule
      **    - restriction information for this element
      **
      ** The shared array is only published once every entry has been built.
      */
            com.liquid_technologies.ltxmllib12.ElementInfo[] elementInfo=new com.liquid_technologies.ltxmllib12.ElementInfo[11];
      // Entries follow the child order of the sequence. The setters reach entries by fixed index
      // (0, 1, 2, 4, 5, 6, 8, 9, 10), so inserting or reordering entries means updating those
      // indices. Accessors are found by their names as strings, so renaming a getter, setter or
      // isValid method must be mirrored here. Going by the setter docs, the restriction arguments
      // start with pattern, minimum length, maximum length, lowest value and highest value, and
      // "-1" or "" means no limit.
      elementInfo[0] = new com.liquid_technologies.ltxmllib12.data.ElementInfoSeqPrimOpt(
        "Patente",
        "http://www.sii.cl/SiiDte",
        findGetterMethod("TelraNia.SiiDte.Transporte","getPatente"),
        findSetterMethod("TelraNia.SiiDte.Transporte","setPatente", "java.lang.String"),
        findGetterMethod("TelraNia.SiiDte.Transporte","isValidPatente"),
            null,
        null,
        com.liquid_technologies.ltxmllib12.ConversionType.type_String,
        null,
        com.liquid_technologies.ltxmllib12.WhitespaceRule.Preserve,
        new com.liquid_technologies.ltxmllib12.PrimitiveRestrictions("", "-1", "8", "", "", "", "", "-1")
      );
      elementInfo[1] = new com.liquid_technologies.ltxmllib12.data.ElementInfoSeqPrimOpt(
        "PatenteCarro",
        "http://www.sii.cl/SiiDte",
        findGetterMethod("TelraNia.SiiDte.Transporte","getPatenteCarro"),
        findSetterMethod("TelraNia.SiiDte.Transporte","setPatenteCarro", "java.lang.String"),
        findGetterMethod("TelraNia.SiiDte.Transporte","isValidPatenteCarro"),
            null,
        null,
        com.liquid_technologies.ltxmllib12.ConversionType.type_String,
        null,
        com.liquid_technologies.ltxmllib12.WhitespaceRule.Preserve,
        new com.liquid_technologies.ltxmllib12.PrimitiveRestrictions("", "-1", "8", "", "", "", "", "-1")
      );
      elementInfo[2] = new com.liquid_technologies.ltxmllib12.data.ElementInfoSeqPrimOpt(
        "RUTTrans",
        "http://www.sii.cl/SiiDte",
        findGetterMethod("TelraNia.SiiDte.Transporte","getRUTTrans"),
        findSetterMethod("TelraNia.SiiDte.Transporte","setRUTTrans", "java.lang.String"),
        findGetterMethod("TelraNia.SiiDte.Transporte","isValidRUTTrans"),
            null,
        null,
        com.liquid_technologies.ltxmllib12.ConversionType.type_String,
        null,
        com.liquid_technologies.ltxmllib12.WhitespaceRule.Preserve,
        new com.liquid_technologies.ltxmllib12.PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")
      );
      // Child entries carry no validity method or restrictions. The setter for this entry only
      // accepts a Chofer, or null.
      elementInfo[3] = new com.liquid_technologies.ltxmllib12.data.ElementInfoSeqClsOpt(
        "Chofer",
        "http://www.sii.cl/SiiDte",
        findGetterMethod("TelraNia.SiiDte.Transporte","getChofer"),
        findSetterMethod("TelraNia.SiiDte.Transporte","setChofer", "TelraNia.SiiDte.Chofer"),
        com.liquid_technologies.ltxmllib12.XmlElementType.Element,
        Class.forName("TelraNia.SiiDte.Chofer")
      );
      elementInfo[4] = new com.liquid_technologies.ltxmllib12.data.ElementInfoSeqPrimOpt(
        "DirDest",
        "http://www.sii.cl/SiiDte",
        findGetterMethod("TelraNia.SiiDte.Transporte","getDirDest"),
        findSetterMethod("TelraNia.SiiDte.Transporte","setDirDest", "java.lang.String"),
        findGetterMethod("TelraNia.SiiDte.Transporte","isValidDirDest"),
            null,
        null,
        com.liquid_technologies.ltxmllib12.ConversionType.type_String,
        null,
        com.liquid_technologies.ltxmllib12.WhitespaceRule.Preserve,
        new com.liquid_technologies.ltxmllib12.PrimitiveRestrictions("", "-1", "70", "", "", "", "", "-1")
      );
      elementInfo[5] = new com.liquid_technologies.ltxmllib12.data.ElementInfoSeqPrimOpt(
        "CmnaDest",
        "http://www.sii.cl/SiiDte",
        findGetterMethod("TelraNia.SiiDte.Transporte","getCmnaDest"),
        findSetterMethod("TelraNia.SiiDte.Transporte","setCmnaDest", "java.lang.String"),
        findGetterMethod("TelraNia.SiiDte.Transporte","isValidCmnaDest"),
            null,
        null,
        com.liquid_technologies.ltxmllib12.ConversionType.type_String,
        null,
        com.liquid_technologies.ltxmllib12.WhitespaceRule.Preserve,
        new com.liquid_technologies.ltxmllib12.PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1")
      );
      elementInfo[6] = new com.liquid_technologies.ltxmllib12.data.ElementInfoSeqPrimOpt(
        "CiudadDest",
        "http://www.sii.cl/SiiDte",
        findGetterMethod("TelraNia.SiiDte.Transporte","getCiudadDest"),
        findSetterMethod("TelraNia.SiiDte.Transporte","setCiudadDest", "java.lang.String"),
        findGetterMethod("TelraNia.SiiDte.Transporte","isValidCiudadDest"),
            null,
        null,
        com.liquid_technologies.ltxmllib12.ConversionType.type_String,
        null,
        com.liquid_technologies.ltxmllib12.WhitespaceRule.Preserve,
        new com.liquid_technologies.ltxmllib12.PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1")
      );
      elementInfo[7] = new com.liquid_technologies.ltxmllib12.data.ElementInfoSeqClsOpt(
        "Aduana",
        "http://www.sii.cl/SiiDte",
        findGetterMethod("TelraNia.SiiDte.Transporte","getAduana"),
        findSetterMethod("TelraNia.SiiDte.Transporte","setAduana", "TelraNia.SiiDte.Aduana"),
        com.liquid_technologies.ltxmllib12.XmlElementType.Element,
        Class.forName("TelraNia.SiiDte.Aduana")
      );
      // Dates and times collapse whitespace, while the text entries preserve it.
      elementInfo[8] = new com.liquid_technologies.ltxmllib12.data.ElementInfoSeqPrimOpt(
        "FchSalida",
        "http://www.sii.cl/SiiDte",
        findGetterMethod("TelraNia.SiiDte.Transporte","getFchSalida"),
        findSetterMethod("TelraNia.SiiDte.Transporte","setFchSalida", "com.liquid_technologies.ltxmllib12.DateTime"),
        findGetterMethod("TelraNia.SiiDte.Transporte","isValidFchSalida"),
            null,
        null,
        com.liquid_technologies.ltxmllib12.ConversionType.type_Date,
        null,
        com.liquid_technologies.ltxmllib12.WhitespaceRule.Collapse,
        new com.liquid_technologies.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "2003-04-01", "2050-12-31", "", "", "-1")
      );
      elementInfo[9] = new com.liquid_technologies.ltxmllib12.data.ElementInfoSeqPrimOpt(
        "HraSalida",
        "http://www.sii.cl/SiiDte",
        findGetterMethod("TelraNia.SiiDte.Transporte","getHraSalida"),
        findSetterMethod("TelraNia.SiiDte.Transporte","setHraSalida", "com.liquid_technologies.ltxmllib12.DateTime"),
        findGetterMethod("TelraNia.SiiDte.Transporte","isValidHraSalida"),
            null,
        null,
        com.liquid_technologies.ltxmllib12.ConversionType.type_Time,
        null,
        com.liquid_technologies.ltxmllib12.WhitespaceRule.Collapse,
        new com.liquid_technologies.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "00:00:00", "23:59:59", "", "", "-1")
      );
      elementInfo[10] = new com.liquid_technologies.ltxmllib12.data.ElementInfoSeqPrimOpt(
        "FchLlegada",
        "http://www.sii.cl/SiiDte",
        findGetterMethod("TelraNia.SiiDte.Transporte","getFchLlegada"),
        findSetterMethod("TelraNia.SiiDte.Transporte","setFchLlegada", "com.liquid_technologies.ltxmllib12.DateTime"),
        findGetterMethod("TelraNia.SiiDte.Transporte","isValidFchLlegada"),
            null,
        null,
        com.liquid_technologies.ltxmllib12.ConversionType.type_Date,
        null,
        com.liquid_technologies.ltxmllib12.WhitespaceRule.Collapse,
        new com.liquid_technologies.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "2003-04-01", "2050-12-31", "", "", "-1")
      );
      // Two threads creating their first instance at the same moment can each build a table. The
      // last assignment wins, and both tables hold the same entries.
      _elementInfo = elementInfo;
    }
    return _elementInfo;
  }

  /**
    * returns the class attribute information
    */
  protected com.liquid_technologies.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception {
    if ( _attributeInfo == null) {
            // Transporte has no XML attributes. The empty array is cached so the null check runs
            // only once per class.
            _attributeInfo=new com.liquid_technologies.ltxmllib12.AttributeInfo[0];
    }
    return _attributeInfo;
  }

}
