package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.liquid_technologies.ltxmllib12.AttributeInfo;
import com.liquid_technologies.ltxmllib12.ConversionType;
import com.liquid_technologies.ltxmllib12.ElementInfo;
import com.liquid_technologies.ltxmllib12.ParentElementInfo;
import com.liquid_technologies.ltxmllib12.PrimitiveRestrictions;
import com.liquid_technologies.ltxmllib12.WhitespaceRule;
import com.liquid_technologies.ltxmllib12.WhitespaceUtils;
import com.liquid_technologies.ltxmllib12.XmlElementGroupType;
import com.liquid_technologies.ltxmllib12.XmlElementType;
import com.liquid_technologies.ltxmllib12.XmlGeneratedClass;
import com.liquid_technologies.ltxmllib12.XmlObjectBase;
import com.liquid_technologies.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.liquid_technologies.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.liquid_technologies.ltxmllib12.exceptions.LtException;
import com.liquid_technologies.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * Values are kept in their typed form. The conversion type, whitespace rule and restrictions for
 * each value live in the static _elementInfo table, which every instance shares.
 */
public class ManejoMadera extends XmlGeneratedClass {

    /**
     * Mandatory values have no flag. After init they hold zero or an empty string until a setter
     * runs, and their getters return that default without complaint.
     */
    protected java.math.BigInteger _comunaRolOrigen;
    protected java.math.BigInteger _mnzRolOrigen;
    protected java.math.BigInteger _prdRolOrigen;
    /**
     * Each _isValid flag records whether its optional value is present. The getter for that value
     * throws while the flag is false, and the value is reset whenever the flag changes.
     */
    protected boolean _isValidComunaRolDestino;
    protected java.math.BigInteger _comunaRolDestino;
    protected boolean _isValidMnzRolDestino;
    protected java.math.BigInteger _mnzRolDestino;
    protected boolean _isValidPrdRolDestino;
    protected java.math.BigInteger _prdRolDestino;
    protected java.lang.String _codPlanConaf;
    protected boolean _isValidAvisoEjecucionFaena;
    protected java.lang.String _avisoEjecucionFaena;
    protected java.lang.String _latitudOrigenMadera;
    protected java.lang.String _longitudOrigenMadera;
    protected boolean _isValidLatitudDestinoMadera;
    protected java.lang.String _latitudDestinoMadera;
    protected boolean _isValidLongitudDestinoMadera;
    protected java.lang.String _longitudDestinoMadera;
    protected java.math.BigInteger _sistemareferenciaMadera;

	
    @Override
    protected void init() {
        try {

            // Writes zero to a static field of Registration on every init, including the one that
            // clone runs. The field belongs to Registration, not to this instance.
            Registration.iRegistrationIndicator = 0;

            // These defaults bypass the setters, so they are never checked against the
            // restrictions. They only ensure that a fresh object holds no null field.
            _comunaRolOrigen = java.math.BigInteger.ZERO;
            _mnzRolOrigen = java.math.BigInteger.ZERO;
            _prdRolOrigen = java.math.BigInteger.ZERO;
            _comunaRolDestino = java.math.BigInteger.ZERO;
            _isValidComunaRolDestino = false;
            _mnzRolDestino = java.math.BigInteger.ZERO;
            _isValidMnzRolDestino = false;
            _prdRolDestino = java.math.BigInteger.ZERO;
            _isValidPrdRolDestino = false;
            _codPlanConaf = "";
            _avisoEjecucionFaena = "";
            _isValidAvisoEjecucionFaena = false;
            _latitudOrigenMadera = "";
            _longitudOrigenMadera = "";
            _latitudDestinoMadera = "";
            _isValidLatitudDestinoMadera = false;
            _longitudDestinoMadera = "";
            _isValidLongitudDestinoMadera = false;
            _sistemareferenciaMadera = java.math.BigInteger.ZERO;

            // Building the shared tables here ensures _elementInfo is non-null before any setter
            // indexes it; without this, the first setter call would throw a NullPointerException.
            // Only the first instance does the work; later ones find the caches already set.
            getClassAttributeInfo();
            getClassElementInfo();

        } catch (LtException e) {
            // Any failure in the table build ends up here, for example a method name that
            // findGetterMethod cannot locate. It surfaces from the constructor as an
            // InternalError, so no half-initialized object is ever returned.
            e.printStackTrace();
            throw new java.lang.InternalError();
        } catch (java.lang.Exception ex) {
            ex.printStackTrace();
            throw new java.lang.InternalError();
        }
    }

    /**
     * Uses the element's own name. The name is set before init, as in the other constructor.
     */
    public ManejoMadera() {
        setElementName("ManejoMadera");
        init();
    }

    /**
     * Lets the same content be handled under another element name. Only the element name changes;
     * the namespace methods and the class descriptor still use the fixed values.
     */
    public ManejoMadera(java.lang.String elementName) {
        setElementName(elementName);
        init();
    }

    @Override
    public java.lang.Object clone() throws java.lang.CloneNotSupportedException {
        try {
            // super.clone copies fields shallowly, and init then overwrites every one with its
            // default. Each value below must therefore be copied back explicitly, or the clone
            // would lose it.
            ManejoMadera newObject = (ManejoMadera) super.clone();
            newObject.init();

            // BigInteger values are copied by printing and reparsing them. For example, 13101
            // becomes the string "13101" and then a new BigInteger equal to 13101.
            newObject._comunaRolOrigen = new java.math.BigInteger(_comunaRolOrigen.toString());
            newObject._mnzRolOrigen = new java.math.BigInteger(_mnzRolOrigen.toString());
            newObject._prdRolOrigen = new java.math.BigInteger(_prdRolOrigen.toString());
            // An optional value is copied only while its flag is set. Otherwise the clone keeps
            // the zero from init, which matches what setValidComunaRolDestino leaves behind.
            if (_isValidComunaRolDestino) {
                newObject._comunaRolDestino = new java.math.BigInteger(_comunaRolDestino.toString());
            }

            newObject._isValidComunaRolDestino = _isValidComunaRolDestino;
            if (_isValidMnzRolDestino) {
                newObject._mnzRolDestino = new java.math.BigInteger(_mnzRolDestino.toString());
            }

            newObject._isValidMnzRolDestino = _isValidMnzRolDestino;
            if (_isValidPrdRolDestino) {
                newObject._prdRolDestino = new java.math.BigInteger(_prdRolDestino.toString());
            }

            newObject._isValidPrdRolDestino = _isValidPrdRolDestino;
            // Strings are immutable, so sharing the reference gives the clone the same text.
            newObject._codPlanConaf = _codPlanConaf;
            if (_isValidAvisoEjecucionFaena) {
                newObject._avisoEjecucionFaena = _avisoEjecucionFaena;
            }

            newObject._isValidAvisoEjecucionFaena = _isValidAvisoEjecucionFaena;
            newObject._latitudOrigenMadera = _latitudOrigenMadera;
            newObject._longitudOrigenMadera = _longitudOrigenMadera;
            if (_isValidLatitudDestinoMadera) {
                newObject._latitudDestinoMadera = _latitudDestinoMadera;
            }

            newObject._isValidLatitudDestinoMadera = _isValidLatitudDestinoMadera;
            if (_isValidLongitudDestinoMadera) {
                newObject._longitudDestinoMadera = _longitudDestinoMadera;
            }

            newObject._isValidLongitudDestinoMadera = _isValidLongitudDestinoMadera;
            newObject._sistemareferenciaMadera = new java.math.BigInteger(_sistemareferenciaMadera.toString());
            return newObject;

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new java.lang.InternalError();
        }
    }

    /**
     * Same URI that getNamespace and the class descriptor use.
     */
    @Override
    public java.lang.String getTargetNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    //Property ComunaRolOrigen
    public java.math.BigInteger getComunaRolOrigen() throws LtException {
        return _comunaRolOrigen;
    }

    public void setComunaRolOrigen(java.math.BigInteger value) throws LtException {
        // The check runs before the assignment, so a rejected value throws and leaves the previous
        // value in place. Index 0 must stay the ComunaRolOrigen entry in getClassElementInfo.
        _elementInfo[0].checkRestriction(value);
        _comunaRolOrigen = value;
    }

    //Property MnzRolOrigen
    public java.math.BigInteger getMnzRolOrigen() throws LtException {
        return _mnzRolOrigen;
    }

    /**
     * Same pattern, checked against entry 1. If entries are reordered in getClassElementInfo,
     * every setter index must follow.
     */
    public void setMnzRolOrigen(java.math.BigInteger value) throws LtException {
        _elementInfo[1].checkRestriction(value);
        _mnzRolOrigen = value;
    }

    //Property PrdRolOrigen
    public java.math.BigInteger getPrdRolOrigen() throws LtException {
        return _prdRolOrigen;
    }

    public void setPrdRolOrigen(java.math.BigInteger value) throws LtException {
        _elementInfo[2].checkRestriction(value);
        _prdRolOrigen = value;
    }

    //Property ComunaRolDestino
    public java.math.BigInteger getComunaRolDestino() throws LtException {
        // Reading an absent value throws instead of returning the zero placeholder, so callers
        // check isValidComunaRolDestino first.
        if (!_isValidComunaRolDestino) {
            throw new LtInvalidStateException("The Property ComunaRolDestino is not valid. Set ComunaRolDestinoValid = true");
        }

        return _comunaRolDestino;
    }

    public void setComunaRolDestino(java.math.BigInteger value) throws LtException {
        // Validation comes before the flag is raised. A rejected value therefore leaves both the
        // flag and the old value untouched, while an accepted one makes the element present.
        _elementInfo[3].checkRestriction(value);

        _isValidComunaRolDestino = true;
        _comunaRolDestino = value;
    }

    /**
     * Passed to elementInfo[3] as its presence getter, so this flag decides whether the element
     * counts as present.
     */
    public boolean isValidComunaRolDestino() {
        return _isValidComunaRolDestino;
    }

    /**
     * Only a real change does anything. The value is reset to zero directly, since the setter
     * rejects zero (the minimum is 1), and the flag takes the requested state. Turning the flag off
     * leaves zero; turning it on starts from zero.
     */
    public void setValidComunaRolDestino(boolean value) throws LtException {
        if (value != _isValidComunaRolDestino) {
            _comunaRolDestino = java.math.BigInteger.ZERO;

            _isValidComunaRolDestino = value;
        }
    }

    //Property MnzRolDestino
    public java.math.BigInteger getMnzRolDestino() throws LtException {
        if (!_isValidMnzRolDestino) {
            throw new LtInvalidStateException("The Property MnzRolDestino is not valid. Set MnzRolDestinoValid = true");
        }

        return _mnzRolDestino;
    }

    public void setMnzRolDestino(java.math.BigInteger value) throws LtException {
        _elementInfo[4].checkRestriction(value);

        _isValidMnzRolDestino = true;
        _mnzRolDestino = value;
    }

    public boolean isValidMnzRolDestino() {
        return _isValidMnzRolDestino;
    }

    /**
     * Same toggle as setValidComunaRolDestino. A call with the flag's current value does nothing,
     * so setValidMnzRolDestino(true) keeps an existing value.
     */
    public void setValidMnzRolDestino(boolean value) throws LtException {
        if (value != _isValidMnzRolDestino) {
            _mnzRolDestino = java.math.BigInteger.ZERO;

            _isValidMnzRolDestino = value;
        }
    }

    //Property PrdRolDestino
    public java.math.BigInteger getPrdRolDestino() throws LtException {
        if (!_isValidPrdRolDestino) {
            throw new LtInvalidStateException("The Property PrdRolDestino is not valid. Set PrdRolDestinoValid = true");
        }

        return _prdRolDestino;
    }

    public void setPrdRolDestino(java.math.BigInteger value) throws LtException {
        _elementInfo[5].checkRestriction(value);

        _isValidPrdRolDestino = true;
        _prdRolDestino = value;
    }

    public boolean isValidPrdRolDestino() {
        return _isValidPrdRolDestino;
    }

    /**
     * Same toggle again. Turning the flag off discards the stored value, so turning it back on
     * yields zero, not the old number.
     */
    public void setValidPrdRolDestino(boolean value) throws LtException {
        if (value != _isValidPrdRolDestino) {
            _prdRolDestino = java.math.BigInteger.ZERO;

            _isValidPrdRolDestino = value;
        }
    }

    //Property CodPlanConaf
    public java.lang.String getCodPlanConaf() throws LtException {
        return _codPlanConaf;
    }

    public void setCodPlanConaf(java.lang.String value) throws LtException {
        // The whitespace rule is applied before the check, so the check sees exactly the text that
        // gets stored. Entry 6 declares the same Preserve rule.
        value = WhitespaceUtils.preserve(value);
        _elementInfo[6].checkRestriction(value);
        _codPlanConaf = value;
    }

    //Property AvisoEjecucionFaena
    public java.lang.String getAvisoEjecucionFaena() throws LtException {
        // Throws while the flag is false, even though the field holds an empty string.
        if (!_isValidAvisoEjecucionFaena) {
            throw new LtInvalidStateException("The Property AvisoEjecucionFaena is not valid. Set AvisoEjecucionFaenaValid = true");
        }

        return _avisoEjecucionFaena;
    }

    public void setAvisoEjecucionFaena(java.lang.String value) throws LtException {
        value = WhitespaceUtils.preserve(value);
        _elementInfo[7].checkRestriction(value);

        _isValidAvisoEjecucionFaena = true;
        _avisoEjecucionFaena = value;
    }

    public boolean isValidAvisoEjecucionFaena() {
        return _isValidAvisoEjecucionFaena;
    }

    /**
     * Unlike the numeric toggles, this one clears through the setter. setAvisoEjecucionFaena("")
     * stores "" and forces the flag true, and the next line then writes the requested state; for
     * example, going from true to false ends with "" and false. If the check rejected "", the
     * exception would leave the flag as it was.
     */
    public void setValidAvisoEjecucionFaena(boolean value) throws LtException {
        if (value != _isValidAvisoEjecucionFaena) {
            setAvisoEjecucionFaena("");

            // Must follow the setter call, because the setter always leaves the flag true.
            _isValidAvisoEjecucionFaena = value;
        }
    }

    //Property LatitudOrigenMadera
    public java.lang.String getLatitudOrigenMadera() throws LtException {
        return _latitudOrigenMadera;
    }

    public void setLatitudOrigenMadera(java.lang.String value) throws LtException {
        value = WhitespaceUtils.preserve(value);
        _elementInfo[8].checkRestriction(value);
        _latitudOrigenMadera = value;
    }

    //Property LongitudOrigenMadera
    public java.lang.String getLongitudOrigenMadera() throws LtException {
        return _longitudOrigenMadera;
    }

    public void setLongitudOrigenMadera(java.lang.String value) throws LtException {
        value = WhitespaceUtils.preserve(value);
        _elementInfo[9].checkRestriction(value);
        _longitudOrigenMadera = value;
    }

    //Property LatitudDestinoMadera
    public java.lang.String getLatitudDestinoMadera() throws LtException {
        if (!_isValidLatitudDestinoMadera) {
            throw new LtInvalidStateException("The Property LatitudDestinoMadera is not valid. Set LatitudDestinoMaderaValid = true");
        }

        return _latitudDestinoMadera;
    }

    public void setLatitudDestinoMadera(java.lang.String value) throws LtException {
        value = WhitespaceUtils.preserve(value);
        _elementInfo[10].checkRestriction(value);

        _isValidLatitudDestinoMadera = true;
        _latitudDestinoMadera = value;
    }

    public boolean isValidLatitudDestinoMadera() {
        return _isValidLatitudDestinoMadera;
    }

    public void setValidLatitudDestinoMadera(boolean value) throws LtException {
        // Same order as setValidAvisoEjecucionFaena: the setter stores "" and raises the flag, and
        // the flag is then overwritten with value.
        if (value != _isValidLatitudDestinoMadera) {
            setLatitudDestinoMadera("");

            _isValidLatitudDestinoMadera = value;
        }
    }

    //Property LongitudDestinoMadera
    public java.lang.String getLongitudDestinoMadera() throws LtException {
        if (!_isValidLongitudDestinoMadera) {
            throw new LtInvalidStateException("The Property LongitudDestinoMadera is not valid. Set LongitudDestinoMaderaValid = true");
        }

        return _longitudDestinoMadera;
    }

    public void setLongitudDestinoMadera(java.lang.String value) throws LtException {
        value = WhitespaceUtils.preserve(value);
        _elementInfo[11].checkRestriction(value);

        _isValidLongitudDestinoMadera = true;
        _longitudDestinoMadera = value;
    }

    public boolean isValidLongitudDestinoMadera() {
        return _isValidLongitudDestinoMadera;
    }

    public void setValidLongitudDestinoMadera(boolean value) throws LtException {
        if (value != _isValidLongitudDestinoMadera) {
            // Clears through setLongitudDestinoMadera, so the check on entry 11 also runs on the
            // empty string before the flag takes its new state.
            setLongitudDestinoMadera("");

            _isValidLongitudDestinoMadera = value;
        }
    }

    //Property SistemareferenciaMadera
    public java.math.BigInteger getSistemareferenciaMadera() throws LtException {
        return _sistemareferenciaMadera;
    }

    public void setSistemareferenciaMadera(java.math.BigInteger value) throws LtException {
        // Entry 12 is the last one in the table.
        _elementInfo[12].checkRestriction(value);
        _sistemareferenciaMadera = value;
    }

    /**
     * Returns the same URI as getTargetNamespace.
     */
    @Override
    public java.lang.String getNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    /**
     * The object serves as its own base.
     */
    @Override
    public XmlObjectBase getBase() {
        return this;
    }

    /**
     * Notifications are ignored. Every field is a number or a string, so there are no child
     * objects whose changes need tracking.
     */
    @Override
    protected void onEvent(XmlObjectBase msgSource, int msgType, java.lang.Object data) throws LtInvalidStateException {
    }

    /**
     * Static caches, shared by every instance and built on first use. They describe the class, not
     * any one object.
     */
    private static ParentElementInfo _parentElementInfo;
    private static ElementInfo[] _elementInfo;
    private static AttributeInfo[] _attributeInfo;

    @Override
    protected ParentElementInfo getClassInfo() throws java.lang.Exception {
        // Built only when still null; after that, every call returns the same descriptor.
        if (_parentElementInfo == null) {
            // Describes the element as a Sequence-group element named ManejoMadera in the SiiDte
            // namespace. The remaining arguments are passed as given.
            _parentElementInfo = new ParentElementInfo(
                    XmlElementGroupType.Sequence,
                    XmlElementType.Element,
                    "ManejoMadera",
                    "http://www.sii.cl/SiiDte", true, false,
                    null, null,
                    ConversionType.type_None, null,
                    false);
        }

        return _parentElementInfo;
    }

    @Override
    protected ElementInfo[] getClassElementInfo() throws java.lang.Exception {
        if (_elementInfo == null) {

            // Built fully before publishing, so a failed lookup leaves the cache unset
            ElementInfo[] elementInfo = new ElementInfo[13];
            // Mandatory entries receive only a getter and a setter, found by class name and method
            // name as strings. Renaming either without updating these strings makes the lookup
            // fail, and init then throws InternalError. Array position sets both the sequence
            // order and the index each setter checks against.
            elementInfo[0] = new ElementInfoSeqPrimMnd("ComunaRolOrigen",
                    "http://www.sii.cl/SiiDte",
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "getComunaRolOrigen"),
                    findSetterMethod("TelraNia.SiiDte.ManejoMadera", "setComunaRolOrigen", "java.math.BigInteger"),
                    null, null,
                    ConversionType.type_Integer, null,
                    WhitespaceRule.Collapse,
                    new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"));

            elementInfo[1] = new ElementInfoSeqPrimMnd("MnzRolOrigen",
                    "http://www.sii.cl/SiiDte",
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "getMnzRolOrigen"),
                    findSetterMethod("TelraNia.SiiDte.ManejoMadera", "setMnzRolOrigen", "java.math.BigInteger"),
                    null, null,
                    ConversionType.type_Integer, null,
                    WhitespaceRule.Collapse,
                    new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"));

            elementInfo[2] = new ElementInfoSeqPrimMnd("PrdRolOrigen",
                    "http://www.sii.cl/SiiDte",
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "getPrdRolOrigen"),
                    findSetterMethod("TelraNia.SiiDte.ManejoMadera", "setPrdRolOrigen", "java.math.BigInteger"),
                    null, null,
                    ConversionType.type_Integer, null,
                    WhitespaceRule.Collapse,
                    new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"));

            // Optional entries also receive the matching isValid getter, which ties the element's
            // presence to its flag instead of to the stored value.
            elementInfo[3] = new ElementInfoSeqPrimOpt("ComunaRolDestino",
                    "http://www.sii.cl/SiiDte",
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "getComunaRolDestino"),
                    findSetterMethod("TelraNia.SiiDte.ManejoMadera", "setComunaRolDestino", "java.math.BigInteger"),
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "isValidComunaRolDestino"), 
                    null, null,
                    ConversionType.type_Integer, null,
                    WhitespaceRule.Collapse,
                    new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"));

            elementInfo[4] = new ElementInfoSeqPrimOpt("MnzRolDestino",
                    "http://www.sii.cl/SiiDte",
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "getMnzRolDestino"),
                    findSetterMethod("TelraNia.SiiDte.ManejoMadera", "setMnzRolDestino", "java.math.BigInteger"),
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "isValidMnzRolDestino"), 
                    null, null,
                    ConversionType.type_Integer, null,
                    WhitespaceRule.Collapse,
                    new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"));

            elementInfo[5] = new ElementInfoSeqPrimOpt("PrdRolDestino",
                    "http://www.sii.cl/SiiDte",
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "getPrdRolDestino"),
                    findSetterMethod("TelraNia.SiiDte.ManejoMadera", "setPrdRolDestino", "java.math.BigInteger"),
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "isValidPrdRolDestino"), 
                    null, null,
                    ConversionType.type_Integer, null,
                    WhitespaceRule.Collapse,
                    new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"));

            // The integer entries 0 to 5 and 12 all share one set of restriction arguments. The
            // string entries differ only in the third argument: 40 for entries 6 and 7, and 30 for
            // entries 8 to 11.
            elementInfo[6] = new ElementInfoSeqPrimMnd("CodPlanConaf",
                    "http://www.sii.cl/SiiDte",
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "getCodPlanConaf"),
                    findSetterMethod("TelraNia.SiiDte.ManejoMadera", "setCodPlanConaf", "java.lang.String"),
                    null, null,
                    ConversionType.type_String, null,
                    WhitespaceRule.Preserve,
                    new PrimitiveRestrictions("", "-1", "40", "", "", "", "", "-1"));

            // An optional string entry. Like entry 6, it uses type_String with Preserve, matching
            // the WhitespaceUtils.preserve call in its setter.
            elementInfo[7] = new ElementInfoSeqPrimOpt("AvisoEjecucionFaena",
                    "http://www.sii.cl/SiiDte",
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "getAvisoEjecucionFaena"),
                    findSetterMethod("TelraNia.SiiDte.ManejoMadera", "setAvisoEjecucionFaena", "java.lang.String"),
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "isValidAvisoEjecucionFaena"), 
                    null, null,
                    ConversionType.type_String, null,
                    WhitespaceRule.Preserve,
                    new PrimitiveRestrictions("", "-1", "40", "", "", "", "", "-1"));

            // Mandatory string entry, with Preserve, matching setLatitudOrigenMadera.
            elementInfo[8] = new ElementInfoSeqPrimMnd("LatitudOrigenMadera",
                    "http://www.sii.cl/SiiDte",
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "getLatitudOrigenMadera"),
                    findSetterMethod("TelraNia.SiiDte.ManejoMadera", "setLatitudOrigenMadera", "java.lang.String"),
                    null, null,
                    ConversionType.type_String, null,
                    WhitespaceRule.Preserve,
                    new PrimitiveRestrictions("", "-1", "30", "", "", "", "", "-1"));

            elementInfo[9] = new ElementInfoSeqPrimMnd("LongitudOrigenMadera",
                    "http://www.sii.cl/SiiDte",
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "getLongitudOrigenMadera"),
                    findSetterMethod("TelraNia.SiiDte.ManejoMadera", "setLongitudOrigenMadera", "java.lang.String"),
                    null, null,
                    ConversionType.type_String, null,
                    WhitespaceRule.Preserve,
                    new PrimitiveRestrictions("", "-1", "30", "", "", "", "", "-1"));

            // An optional string entry whose presence follows isValidLatitudDestinoMadera. Its
            // setter runs the same Preserve step before checking.
            elementInfo[10] = new ElementInfoSeqPrimOpt("LatitudDestinoMadera",
                    "http://www.sii.cl/SiiDte",
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "getLatitudDestinoMadera"),
                    findSetterMethod("TelraNia.SiiDte.ManejoMadera", "setLatitudDestinoMadera", "java.lang.String"),
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "isValidLatitudDestinoMadera"), 
                    null, null,
                    ConversionType.type_String, null,
                    WhitespaceRule.Preserve,
                    new PrimitiveRestrictions("", "-1", "30", "", "", "", "", "-1"));

            elementInfo[11] = new ElementInfoSeqPrimOpt("LongitudDestinoMadera",
                    "http://www.sii.cl/SiiDte",
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "getLongitudDestinoMadera"),
                    findSetterMethod("TelraNia.SiiDte.ManejoMadera", "setLongitudDestinoMadera", "java.lang.String"),
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "isValidLongitudDestinoMadera"), 
                    null, null,
                    ConversionType.type_String, null,
                    WhitespaceRule.Preserve,
                    new PrimitiveRestrictions("", "-1", "30", "", "", "", "", "-1"));

            // The final entry fills index 12. Adding an element means enlarging the array of 13
            // and keeping the setter indices aligned.
            elementInfo[12] = new ElementInfoSeqPrimMnd("SistemareferenciaMadera",
                    "http://www.sii.cl/SiiDte",
                    findGetterMethod("TelraNia.SiiDte.ManejoMadera", "getSistemareferenciaMadera"),
                    findSetterMethod("TelraNia.SiiDte.ManejoMadera", "setSistemareferenciaMadera", "java.math.BigInteger"),
                    null, null,
                    ConversionType.type_Integer, null,
                    WhitespaceRule.Collapse,
                    new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"));

            _elementInfo = elementInfo;
        }
        return _elementInfo;
    }

    @Override
    protected AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception {
        // No attributes are declared, so the table is empty but non-null, and like the others it
        // is built only once.
        if (_attributeInfo == null) {

            _attributeInfo = new AttributeInfo[0];

        }

        return _attributeInfo;
    }
}
