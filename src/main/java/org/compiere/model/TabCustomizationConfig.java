/*
 * Parses, validates, merges and reserializes tab layout customization JSON. parse reads the text
 * with org.json and rejects any key outside the fixed allow-lists at each level. It checks types,
 * ranges and text limits through small reader helpers and builds immutable ChannelDefaults, Field
 * (with Presentation and Mobile) and Group values. It then writes them back through canonical, so
 * json() holds a normalized form rather than the source text. merge combines two parsed configs
 * property by property, with non-null delta values winning, and parses the combined JSON again so
 * the result passes the same checks.
 */
package org.compiere.model;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.adempiere.exceptions.AdempiereException;
import org.json.JSONObject;

/**
 * Validated view over one tab customization object.
 *
 * Keys are a closed set and unknown properties are rejected.
 */
public final class TabCustomizationConfig {

	/**
	 * Allowed top-level keys; rejectUnknown fails parsing on anything else, so adding a property
	 * means extending this set and the canonical writer together.
	 */
	private static final Set<String> ROOT_KEYS = keys(
			"version", "desktop", "grid", "mobile", "fields", "groups", "personalLocked");
	/**
	 * Keys of the root desktop, grid and mobile defaults objects; parseDefaults limits fontSize to
	 * 12–24 and columns to 2–3.
	 */
	private static final Set<String> ROOT_CHANNEL_KEYS = keys("fontSize", "columns");
	/**
	 * Keys allowed inside one field entry under "fields".
	 */
	private static final Set<String> FIELD_KEYS = keys(
			"labels", "labelColor", "defaultValue", "mandatory", "group",
			"desktop", "grid", "mobile");
	/**
	 * Used for a field's grid presentation, so span, column and rowStart are rejected there and
	 * stay null in the parsed Presentation.
	 */
	private static final Set<String> CHANNEL_KEYS = keys(
			"visible", "seqNo", "readOnly", "fontSize", "group");
	/**
	 * Desktop presentations additionally accept span and column (each 1–3) and rowStart.
	 */
	private static final Set<String> DESKTOP_FIELD_KEYS = keys(
			"visible", "seqNo", "readOnly", "fontSize", "group", "span", "column", "rowStart");
	/**
	 * Mobile presentations accept card settings and cameraMode but not span, column or rowStart.
	 */
	private static final Set<String> MOBILE_KEYS = keys(
			"visible", "seqNo", "readOnly", "fontSize", "group",
			"card", "cardTitle", "cardSeqNo", "cameraMode");
	/**
	 * Keys allowed inside one group entry under "groups".
	 */
	private static final Set<String> GROUP_KEYS = keys("labels", "icon", "tone", "desktop", "mobile");
	/**
	 * Keys of a group's desktop object; a group's mobile object is narrowed further to collapsed
	 * alone in parseGroup.
	 */
	private static final Set<String> GROUP_CHANNEL_KEYS = keys("collapsed", "span");
	/**
	 * Only these tone strings pass parseGroup; comparison is exact and case-sensitive.
	 */
	private static final Set<String> GROUP_TONES = keys("extra-light", "light", "dark", "extra-dark");
	/**
	 * Upper bound on decoded icon bytes, checked once as an estimate from the Base64 length and
	 * again on the decoded array.
	 */
	private static final int MAX_ICON_BYTES = 65536;
	/**
	 * Upper bound in pixels for both icon width and height.
	 */
	private static final int MAX_ICON_DIMENSION = 128;

	/**
	 * Canonical JSON produced by canonical(), not the caller's text, so formatting and unknown
	 * content never survive.
	 */
	private final String json;
	private final ChannelDefaults desktop;
	private final ChannelDefaults grid;
	private final ChannelDefaults mobile;
	/**
	 * Keyed by AD_Field_ID parsed from the JSON key; insertion order follows the iteration order
	 * of the parsed object.
	 */
	private final Map<Integer, Field> fields;
	private final Map<String, Group> groups;
	/**
	 * Three-state flag: null means unset, which lets merge keep the base value.
	 */
	private final Boolean personalLocked;

	/**
	 * Only reached from parse, so every instance has passed validation and its json matches its
	 * fields.
	 */
	private TabCustomizationConfig(String json, ChannelDefaults desktop, ChannelDefaults grid,
			ChannelDefaults mobile, Map<Integer, Field> fields, Map<String, Group> groups,
			Boolean personalLocked) {
		this.json = json;
		this.desktop = desktop;
		this.grid = grid;
		this.mobile = mobile;
		// Wrapped so callers of fields() and groups() cannot alter the config after construction.
		this.fields = Collections.unmodifiableMap(fields);
		this.groups = Collections.unmodifiableMap(groups);
		this.personalLocked = personalLocked;
	}

	/**
	 * Parses the minimal version 2 document, so the result is built through the same path as any
	 * other config.
	 */
	public static TabCustomizationConfig empty() {
		return parse("{\"version\":2,\"fields\":{},\"groups\":{}}");
	}

	/**
	 * Blank or null input is treated as the minimal version 2 document rather than an error.
	 */
	public static TabCustomizationConfig parse(String source) {
		JSONObject root;
		try {
			// org.json raises runtime exceptions for malformed text; they are rewrapped so callers
			// only see AdempiereException.
			root = new JSONObject(source != null && !source.trim().isEmpty()
					? source
					: "{\"version\":2,\"fields\":{},\"groups\":{}}");
		} catch (RuntimeException e) {
			throw invalid("La personalización no es JSON válido.", e);
		}
		// Unknown keys are rejected before any value is read, so a misspelled key fails instead of
		// being silently dropped.
		rejectUnknown(root, ROOT_KEYS, "configuración");
		// Compared numerically, so "version": 2.0 passes while "2" (a string) or 3 fail.
		if (!root.has("version") || !(root.get("version") instanceof Number)
				|| new BigDecimal(root.get("version").toString()).compareTo(BigDecimal.valueOf(2L)) != 0) {
			throw invalid("La versión de personalización debe ser 2.");
		}
		// Absent channel objects yield null defaults; present ones are validated even if empty.
		ChannelDefaults desktop = parseDefaults(object(root, "desktop", false), "desktop");
		ChannelDefaults grid = parseDefaults(object(root, "grid", false), "grid");
		ChannelDefaults mobile = parseDefaults(object(root, "mobile", false), "mobile");
		// fields and groups default to empty objects, so the loops below simply do nothing when
		// they are missing.
		JSONObject fieldsObject = object(root, "fields", true);
		JSONObject groupsObject = object(root, "groups", true);
		Map<Integer, Field> fields = new LinkedHashMap<Integer, Field>();
		for (String key : fieldsObject.keySet()) {
			// JSON keys are strings, so each is converted to a positive int; a non-numeric key
			// aborts the whole parse.
			int id = positiveId(key, "AD_Field_ID");
			Object value = fieldsObject.get(key);
			if (!(value instanceof JSONObject)) {
				throw invalid("El campo " + key + " debe ser un objeto.");
			}
			// Integer key and JSON key correspond one to one because positiveId rejects leading
			// zeros.
			fields.put(Integer.valueOf(id), parseField((JSONObject) value, key));
		}
		Map<String, Group> groups = new LinkedHashMap<String, Group>();
		for (String key : groupsObject.keySet()) {
			validateKey(key, "grupo");
			Object value = groupsObject.get(key);
			if (!(value instanceof JSONObject)) {
				throw invalid("El grupo " + key + " debe ser un objeto.");
			}
			groups.put(key, parseGroup((JSONObject) value, key));
		}
		// Read last, after all nested content has been checked.
		Boolean personalLocked = bool(root, "personalLocked");
		// Serializes the parsed values rather than storing source, dropping empty channel objects
		// and empty presentations.
		JSONObject canonical = canonical(desktop, grid, mobile, fields, groups, personalLocked);
		return new TabCustomizationConfig(canonical.toString(), desktop, grid, mobile, fields, groups, personalLocked);
	}

	/**
	 * Base values are kept unless the delta sets them; nothing in base is removed, since entries
	 * and properties absent from delta fall through unchanged.
	 */
	public static TabCustomizationConfig merge(TabCustomizationConfig base,
			TabCustomizationConfig delta) {
		// A missing base behaves like an empty config, so the delta alone becomes the result.
		if (base == null) {
			base = empty();
		}
		// Returns base unchanged, with no reparse.
		if (delta == null) {
			return base;
		}
		// Copy so the immutable base map is left alone; delta entries then overwrite or are added
		// by AD_Field_ID.
		Map<Integer, Field> fields = new LinkedHashMap<Integer, Field>(base.fields);
		for (Map.Entry<Integer, Field> entry : delta.fields.entrySet()) {
			// Field.merge returns the delta field as is when the ID is new to base.
			fields.put(entry.getKey(), Field.merge(fields.get(entry.getKey()), entry.getValue()));
		}
		Map<String, Group> groups = new LinkedHashMap<String, Group>(base.groups);
		for (Map.Entry<String, Group> entry : delta.groups.entrySet()) {
			groups.put(entry.getKey(), Group.merge(groups.get(entry.getKey()), entry.getValue()));
		}
		// Reparsing the merged canonical JSON repeats every validation and yields a fresh
		// canonical json string.
		return parse(canonical(
				ChannelDefaults.merge(base.desktop, delta.desktop),
				ChannelDefaults.merge(base.grid, delta.grid),
				ChannelDefaults.merge(base.mobile, delta.mobile),
				fields,
				groups,
				delta.personalLocked == null ? base.personalLocked : delta.personalLocked).toString());
	}

	public String json() { return json; }
	public Boolean personalLocked() { return personalLocked; }
	/**
	 * Treats an unset flag as false.
	 */
	public boolean isPersonalLocked() { return Boolean.TRUE.equals(personalLocked); }

	/** Editable copy; mutating it never mutates this config. */
	public JSONObject copy() {
		// A new JSONObject is built from the stored string on each call, so edits to it cannot
		// reach this config.
		return new JSONObject(json);
	}

	public ChannelDefaults desktop() { return desktop; }
	public ChannelDefaults grid() { return grid; }
	public ChannelDefaults mobile() { return mobile; }
	/**
	 * Comes from the root desktop defaults only; null when no desktop defaults were given.
	 */
	public Integer defaultFontSize() {
		return desktop == null ? null : desktop.fontSize();
	}
	public Integer mobileDefaultFontSize() {
		return mobile == null ? null : mobile.fontSize();
	}
	public Map<Integer, Field> fields() { return fields; }
	public Map<String, Group> groups() { return groups; }
	/**
	 * Package-private accessor returning the same canonical string as json().
	 */
	String fieldConfigJson() { return json; }

	/**
	 * Returns null for an absent object, which merge and canonical read as "no defaults".
	 */
	private static ChannelDefaults parseDefaults(JSONObject object, String location) {
		if (object == null) {
			return null;
		}
		rejectUnknown(object, ROOT_CHANNEL_KEYS, location);
		// Example: {"fontSize":14,"columns":3} yields fontSize 14 and columns 3; "columns":4 fails
		// the range check.
		Integer columns = integer(object, "columns", 2, 3);
		return new ChannelDefaults(integer(object, "fontSize", 12, 24), columns);
	}

	/**
	 * Reads every field property through the typed helpers; each missing property becomes null so
	 * merge can tell unset from set.
	 */
	private static Field parseField(JSONObject object, String key) {
		rejectUnknown(object, FIELD_KEYS, "campo " + key);
		Map<String, String> labels = labels(object, "labels");
		String color = string(object, "labelColor", 7);
		// The length cap of 7 plus this pattern admits exactly a hash and six hex digits, e.g.
		// "#1A2b3C".
		if (color != null && !color.matches("#[0-9A-Fa-f]{6}")) {
			throw invalid("labelColor debe ser #RRGGBB.");
		}
		// Stored as text of up to 2000 characters; string() rejects it if empty or padded with
		// whitespace.
		String value = string(object, "defaultValue", 2000);
		Boolean mandatory = bool(object, "mandatory");
		String group = string(object, "group", 80);
		Presentation desktop = parsePresentation(object(object, "desktop", false),
				DESKTOP_FIELD_KEYS, "desktop del campo " + key);
		// Grid uses CHANNEL_KEYS, so a grid object carrying span or column is rejected.
		Presentation grid = parsePresentation(object(object, "grid", false),
				CHANNEL_KEYS, "grilla del campo " + key);
		JSONObject mobileObject = object(object, "mobile", false);
		// A missing mobile object leaves the field with no mobile presentation;
		// Mobile.cameraMode() then still never returns null.
		Mobile mobile = mobileObject == null ? null : parseMobile(mobileObject, key);
		return new Field(labels, color, value, mandatory, group, desktop, grid, mobile);
	}

	/**
	 * Shared by desktop, grid and mobile parsing; the allowed set decides which of the eight
	 * properties can actually be present.
	 */
	private static Presentation parsePresentation(JSONObject object, Set<String> allowed,
			String location) {
		if (object == null) {
			return null;
		}
		rejectUnknown(object, allowed, location);
		return new Presentation(
				bool(object, "visible"),
				integer(object, "seqNo", 0, Integer.MAX_VALUE),
				bool(object, "readOnly"),
				integer(object, "fontSize", 12, 24),
				string(object, "group", 80),
				integer(object, "span", 1, 3),
				integer(object, "column", 1, 3),
				bool(object, "rowStart"));
	}

	/**
	 * Validates against MOBILE_KEYS via parsePresentation, then rereads the mobile-only keys from
	 * the same object.
	 */
	private static Mobile parseMobile(JSONObject object, String key) {
		// base is never null here because parseField only calls this with a non-null object.
		Presentation base = parsePresentation(object, MOBILE_KEYS, "mobile del campo " + key);
		return new Mobile(
				base.visible,
				base.seqNo,
				base.readOnly,
				base.fontSize,
				base.group,
				base.span,
				bool(object, "card"),
				bool(object, "cardTitle"),
				integer(object, "cardSeqNo", 0, Integer.MAX_VALUE),
				cameraMode(object, "cameraMode"));
	}

	/**
	 * The value must match an enum constant name exactly, so "ocr" fails while "OCR" passes.
	 */
	private static CameraMode cameraMode(JSONObject owner, String key) {
		String value = string(owner, key, 20);
		if (value == null) {
			return null;
		}
		try {
			return CameraMode.valueOf(value);
		} catch (IllegalArgumentException e) {
			throw invalid(key + " debe ser OFF, ATTACHMENT u OCR.", e);
		}
	}

	/**
	 * Checks each group property; desktop and mobile channel objects are reduced to flat fields of
	 * Group.
	 */
	private static Group parseGroup(JSONObject object, String key) {
		rejectUnknown(object, GROUP_KEYS, "grupo " + key);
		// Unlike other strings, an empty icon is accepted and kept, which lets a delta set "" and
		// override a base icon in merge.
		String icon = object.has("icon") ? stringAllowEmpty(object, "icon", 90000) : null;
		// Only non-empty icons are decoded and checked as images.
		if (icon != null && !icon.isEmpty()) {
			validateIcon(icon);
		}
		String tone = string(object, "tone", 20);
		if (tone != null && !GROUP_TONES.contains(tone)) {
			throw invalid("El tono del grupo no es válido.");
		}
		JSONObject desktop = object(object, "desktop", false);
		JSONObject mobile = object(object, "mobile", false);
		// The mobile object may carry only collapsed, even though parseCollapsed would also allow
		// span.
		if (mobile != null) {
			rejectUnknown(mobile, keys("collapsed"), "mobile del grupo " + key);
		}
		// The desktop span is read here separately from collapsed and kept in the range 1–3.
		return new Group(
				labels(object, "labels"),
				icon,
				tone,
				parseCollapsed(desktop, "desktop del grupo " + key),
				parseCollapsed(mobile, "mobile del grupo " + key),
				desktop == null ? null : integer(desktop, "span", 1, 3));
	}

	/**
	 * Returns null for an absent channel object, leaving collapsed unset.
	 */
	private static Boolean parseCollapsed(JSONObject object, String location) {
		if (object == null) {
			return null;
		}
		rejectUnknown(object, GROUP_CHANNEL_KEYS, location);
		return bool(object, "collapsed");
	}

	/**
	 * Builds the normalized document: version is always 2, fields and groups are always present,
	 * and optional parts appear only when they carry a value.
	 */
	private static JSONObject canonical(ChannelDefaults desktop, ChannelDefaults grid, ChannelDefaults mobile,
			Map<Integer, Field> fields, Map<String, Group> groups, Boolean personalLocked) {
		JSONObject root = new JSONObject();
		root.put("version", 2);
		// Channel defaults with no property set are dropped, so input "desktop":{} disappears from
		// the output.
		if (desktop != null && !desktop.empty()) {
			root.put("desktop", desktop.json());
		}
		if (grid != null && !grid.empty()) {
			root.put("grid", grid.json());
		}
		if (mobile != null && !mobile.empty()) {
			root.put("mobile", mobile.json());
		}
		// Field IDs turn back into string keys; each Field writes only its non-null properties.
		JSONObject fieldsObject = new JSONObject();
		for (Map.Entry<Integer, Field> entry : fields.entrySet()) {
			fieldsObject.put(String.valueOf(entry.getKey()), entry.getValue().json());
		}
		root.put("fields", fieldsObject);
		JSONObject groupsObject = new JSONObject();
		for (Map.Entry<String, Group> entry : groups.entrySet()) {
			groupsObject.put(entry.getKey(), entry.getValue().json());
		}
		root.put("groups", groupsObject);
		// Written only when set, so an unset flag round-trips as absent rather than false.
		if (personalLocked != null) {
			root.put("personalLocked", personalLocked.booleanValue());
		}
		return root;
	}

	/**
	 * Fails on the first key not in the allowed set; location names the place in the error
	 * message.
	 */
	private static void rejectUnknown(JSONObject object, Set<String> allowed, String location) {
		for (String key : object.keySet()) {
			if (!allowed.contains(key)) {
				throw invalid("Propiedad desconocida en " + location + ": " + key + ".");
			}
		}
	}

	/**
	 * Missing keys give either an empty object or null depending on emptyWhenMissing; a present
	 * non-object value always fails.
	 */
	private static JSONObject object(JSONObject owner, String key, boolean emptyWhenMissing) {
		if (!owner.has(key)) {
			return emptyWhenMissing ? new JSONObject() : null;
		}
		Object value = owner.get(key);
		if (!(value instanceof JSONObject)) {
			throw invalid(key + " debe ser un objeto.");
		}
		return (JSONObject) value;
	}

	/**
	 * Strictly JSON booleans; the string "true" or the number 1 is rejected.
	 */
	private static Boolean bool(JSONObject owner, String key) {
		if (!owner.has(key)) {
			return null;
		}
		Object value = owner.get(key);
		if (!(value instanceof Boolean)) {
			throw invalid(key + " debe ser booleano.");
		}
		return (Boolean) value;
	}

	/**
	 * Accepts any JSON number whose value is a whole int within [minimum, maximum]. Example: 14.0
	 * becomes 14; 14.5 fails intValueExact; 30 for fontSize fails the 12–24 range.
	 */
	private static Integer integer(JSONObject owner, String key, int minimum, int maximum) {
		if (!owner.has(key)) {
			return null;
		}
		Object value = owner.get(key);
		if (!(value instanceof Number)) {
			throw invalid(key + " debe ser entero.");
		}
		BigDecimal number;
		try {
			// Goes through the number's text so both integer and floating JSON numbers are
			// handled; text BigDecimal cannot read is reported as not an integer.
			number = new BigDecimal(value.toString());
		} catch (NumberFormatException e) {
			throw invalid(key + " debe ser entero.", e);
		}
		int result;
		try {
			// Throws when a fraction remains or the value exceeds the int range, covering both
			// cases with one message.
			result = number.intValueExact();
		} catch (ArithmeticException e) {
			throw invalid(key + " debe ser entero.", e);
		}
		if (result < minimum || result > maximum) {
			throw invalid(key + " está fuera del rango permitido.");
		}
		return Integer.valueOf(result);
	}

	/**
	 * Missing keys give null; present values must be non-empty strings without surrounding
	 * whitespace or control characters and no longer than maximum.
	 */
	private static String string(JSONObject owner, String key, int maximum) {
		if (!owner.has(key)) {
			return null;
		}
		Object value = owner.get(key);
		if (!(value instanceof String)) {
			throw invalid(key + " debe ser texto.");
		}
		// Surrounding whitespace is rejected, not trimmed, so " x" and "x" can never both be
		// stored.
		if (((String) value).isEmpty() || !((String) value).equals(((String) value).trim())
				|| ((String) value).length() > maximum || hasControl((String) value)) {
			throw invalid(key + " contiene texto inválido.");
		}
		return (String) value;
	}

	/**
	 * Same rules as string() except that the empty string is allowed.
	 */
	private static String stringAllowEmpty(JSONObject owner, String key, int maximum) {
		if (!owner.has(key)) {
			return null;
		}
		Object value = owner.get(key);
		if (!(value instanceof String) || ((String) value).length() > maximum
				|| !((String) value).equals(((String) value).trim()) || hasControl((String) value)) {
			throw invalid(key + " contiene texto inválido.");
		}
		return (String) value;
	}

	/**
	 * Returns an empty map when absent, which merge and putLocalized treat as no labels.
	 */
	private static Map<String, String> labels(JSONObject owner, String key) {
		JSONObject object = object(owner, key, false);
		if (object == null) {
			return Collections.emptyMap();
		}
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String language : object.keySet()) {
			// The only accepted language key is es_CL; any other key fails the whole parse.
			if (!"es_CL".equals(language)) {
				throw invalid("La etiqueta debe usar el idioma es_CL.");
			}
			Object value = object.get(language);
			// Label text may have surrounding spaces, unlike string(), but no control characters
			// and at most 2000 characters.
			if (!(value instanceof String) || ((String) value).isEmpty()
					|| ((String) value).length() > 2000 || hasControl((String) value)) {
				throw invalid("Etiqueta inválida para " + language + ".");
			}
			result.put(language, (String) value);
		}
		return Collections.unmodifiableMap(result);
	}

	private static void putLabels(JSONObject owner, Map<String, String> labels) {
		putLocalized(owner, "labels", labels);
	}

	/**
	 * Skips the key entirely for null or empty maps, so an empty labels object does not survive
	 * canonicalization.
	 */
	private static void putLocalized(JSONObject owner, String key, Map<String, String> labels) {
		if (labels == null || labels.isEmpty()) {
			return;
		}
		JSONObject object = new JSONObject();
		for (Map.Entry<String, String> entry : labels.entrySet()) {
			object.put(entry.getKey(), entry.getValue());
		}
		owner.put(key, object);
	}

	/**
	 * Turns a JSON key into an int ID; every rejection is reported as the same invalid-ID error.
	 */
	private static int positiveId(String value, String name) {
		try {
			// The pattern forbids signs, leading zeros and more than ten digits; "0042" fails
			// here, "42" passes.
			if (!value.matches("[1-9][0-9]{0,9}")) {
				throw new NumberFormatException(value);
			}
			// Ten-digit values such as "3000000000" match the pattern but overflow int, so
			// parseInt throws and the catch reports them as invalid.
			int result = Integer.parseInt(value);
			if (result <= 0) {
				throw new NumberFormatException(value);
			}
			return result;
		} catch (NumberFormatException e) {
			throw invalid(name + " inválido: " + value + ".", e);
		}
	}

	/**
	 * Group keys must be 1–80 characters with no surrounding whitespace and no control characters.
	 */
	private static void validateKey(String value, String name) {
		if (value == null || value.isEmpty() || value.length() > 80 || !value.equals(value.trim())
				|| hasControl(value)) {
			throw invalid("Identificador de " + name + " inválido.");
		}
	}

	/**
	 * Character.isISOControl covers U+0000–U+001F and U+007F–U+009F, so tabs and newlines count as
	 * control characters.
	 */
	private static boolean hasControl(String value) {
		for (int index = 0; index < value.length(); index++) {
			if (Character.isISOControl(value.charAt(index))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts only a PNG data URI whose Base64 payload decodes to a well-formed image of at most
	 * 128 x 128 pixels and MAX_ICON_BYTES bytes.
	 */
	private static void validateIcon(String value) {
		String prefix = "data:image/png;base64,";
		if (!value.startsWith(prefix)) {
			throw invalid("El icono debe ser un PNG cargado.");
		}
		String encoded = value.substring(prefix.length());
		// The pattern allows only Base64 alphabet characters with at most two trailing padding
		// characters, before any decoding is attempted.
		if (encoded.isEmpty() || encoded.length() > 90000
				|| !encoded.matches("[A-Za-z0-9+/]*={0,2}")) {
			throw invalid("El icono PNG supera el límite o contiene datos inválidos.");
		}
		// Estimates decoded size before decoding: 88000 characters estimate 66000 bytes, above
		// 65539, and are rejected without allocating; the exact check follows on the decoded
		// array.
		if (encoded.length() * 3L / 4L > MAX_ICON_BYTES + 3L) {
			throw invalid("El icono PNG supera el límite de tamaño.");
		}
		byte[] bytes;
		try {
			// The decoder still rejects input the pattern accepts but Base64 cannot decode, such
			// as a bad length.
			bytes = Base64.getDecoder().decode(encoded);
		} catch (IllegalArgumentException e) {
			throw invalid("El icono PNG no es Base64 válido.", e);
		}
		// 33 bytes is the smallest array that can hold the eight-byte signature plus a complete
		// IHDR chunk, so the fixed offsets read below stay in bounds.
		if (bytes.length < 33 || bytes.length > MAX_ICON_BYTES) {
			throw invalid("El icono PNG tiene un tamaño inválido.");
		}
		// Fixed signature the first eight decoded bytes must equal.
		byte[] signature = new byte[] {
			(byte)0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a
		};
		for (int index = 0; index < signature.length; index++) {
			if (bytes[index] != signature[index]) {
				throw invalid("El icono debe ser un PNG válido.");
			}
		}
		// The first chunk must be IHDR with a 13-byte data length, as the PNG format requires, so
		// width and height sit at offsets 16 and 20.
		if (readInt(bytes, 8) != 13 || bytes[12] != 'I' || bytes[13] != 'H'
				|| bytes[14] != 'D' || bytes[15] != 'R') {
			throw invalid("El icono PNG no contiene una cabecera válida.");
		}
		// Read from the header before full decoding, so oversized images fail without being
		// decoded into memory.
		int width = readInt(bytes, 16);
		int height = readInt(bytes, 20);
		// Values with the top bit set read as negative ints and are caught by the lower bound.
		if (width < 1 || height < 1 || width > MAX_ICON_DIMENSION || height > MAX_ICON_DIMENSION) {
			throw invalid("El icono PNG no puede superar 128 x 128 px.");
		}
		try {
			// Full decode confirms the data is a readable image and that its size matches the
			// header; a null result means no reader recognized it.
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
			if (image == null || image.getWidth() != width || image.getHeight() != height) {
				throw invalid("El icono PNG está dañado.");
			}
		} catch (IOException e) {
			throw invalid("El icono PNG está dañado.", e);
		}
	}

	/**
	 * Big-endian unsigned read of four bytes; bytes 00 00 00 0D give 13.
	 */
	private static int readInt(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
				| ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
	}

	/**
	 * Insertion-ordered and unmodifiable, so the constant key sets cannot be altered at runtime.
	 */
	private static Set<String> keys(String... values) {
		LinkedHashSet<String> result = new LinkedHashSet<String>();
		Collections.addAll(result, values);
		return Collections.unmodifiableSet(result);
	}

	/**
	 * Returns rather than throws, so call sites write "throw invalid(...)" and the compiler sees
	 * the branch end.
	 */
	private static AdempiereException invalid(String message) {
		return new AdempiereException(message);
	}

	private static AdempiereException invalid(String message, Throwable cause) {
		return new AdempiereException(message, cause);
	}

	/**
	 * Per-channel defaults for font size and column count; null properties mean unset.
	 */
	public static final class ChannelDefaults {
		private final Integer fontSize;
		private final Integer columns;
		private ChannelDefaults(Integer fontSize, Integer columns) {
			this.fontSize = fontSize;
			this.columns = columns;
		}
		/**
		 * Property-wise: each delta value replaces base only when non-null, e.g. base {14, 2} with
		 * delta {null, 3} gives {14, 3}.
		 */
		private static ChannelDefaults merge(ChannelDefaults base, ChannelDefaults delta) {
			if (delta == null) {
				return base;
			}
			if (base == null) {
				return delta;
			}
			return new ChannelDefaults(
					delta.fontSize == null ? base.fontSize : delta.fontSize,
					delta.columns == null ? base.columns : delta.columns);
		}
		/**
		 * Used by canonical to omit a channel whose properties are all unset.
		 */
		private boolean empty() {
			return fontSize == null && columns == null;
		}
		/**
		 * Writes only set properties, matching the keys ROOT_CHANNEL_KEYS accepts on reparse.
		 */
		private JSONObject json() {
			JSONObject object = new JSONObject();
			if (fontSize != null) {
				object.put("fontSize", fontSize.intValue());
			}
			if (columns != null) {
				object.put("columns", columns.intValue());
			}
			return object;
		}
		public Integer fontSize() { return fontSize; }
		public Integer columns() { return columns; }
	}

	/**
	 * Layout settings for one field on one channel; every property is nullable so unset can be
	 * told apart from an explicit value during merge.
	 */
	public static class Presentation {
		private final Boolean visible;
		private final Integer seqNo;
		private final Boolean readOnly;
		private final Integer fontSize;
		private final String group;
		private final Integer span;
		private final Integer column;
		private final Boolean rowStart;
		private Presentation(Boolean visible, Integer seqNo, Boolean readOnly, Integer fontSize,
				String group, Integer span, Integer column, Boolean rowStart) {
			this.visible = visible;
			this.seqNo = seqNo;
			this.readOnly = readOnly;
			this.fontSize = fontSize;
			this.group = group;
			this.span = span;
			this.column = column;
			this.rowStart = rowStart;
		}
		/**
		 * Each property falls back to base when delta leaves it null; a null presentation on
		 * either side returns the other as is.
		 */
		private static Presentation merge(Presentation base, Presentation delta) {
			if (delta == null) {
				return base;
			}
			if (base == null) {
				return delta;
			}
			return new Presentation(
					delta.visible == null ? base.visible : delta.visible,
					delta.seqNo == null ? base.seqNo : delta.seqNo,
					delta.readOnly == null ? base.readOnly : delta.readOnly,
					delta.fontSize == null ? base.fontSize : delta.fontSize,
					delta.group == null ? base.group : delta.group,
					delta.span == null ? base.span : delta.span,
					delta.column == null ? base.column : delta.column,
					delta.rowStart == null ? base.rowStart : delta.rowStart);
		}
		/**
		 * Protected so Mobile can extend the check with its own properties.
		 */
		protected boolean empty() {
			return visible == null && seqNo == null && readOnly == null && fontSize == null
					&& group == null && span == null && column == null && rowStart == null;
		}
		/**
		 * Emits only non-null properties, so reparsing the output under the same key set yields an
		 * equal Presentation.
		 */
		protected JSONObject json() {
			JSONObject object = new JSONObject();
			if (visible != null) object.put("visible", visible.booleanValue());
			if (seqNo != null) object.put("seqNo", seqNo.intValue());
			if (readOnly != null) object.put("readOnly", readOnly.booleanValue());
			if (fontSize != null) object.put("fontSize", fontSize.intValue());
			if (group != null) object.put("group", group);
			if (span != null) object.put("span", span.intValue());
			if (column != null) object.put("column", column.intValue());
			if (rowStart != null) object.put("rowStart", rowStart.booleanValue());
			return object;
		}
		public Boolean visible() { return visible; }
		public Integer seqNo() { return seqNo; }
		public Boolean readOnly() { return readOnly; }
		public Integer fontSize() { return fontSize; }
		public String group() { return group; }
		public Integer span() { return span; }
		public Integer column() { return column; }
		public Boolean rowStart() { return rowStart; }
	}

	/**
	 * Mobile presentation of a field, adding card placement and camera behaviour to the shared
	 * properties.
	 */
	public static final class Mobile extends Presentation {
		private final Boolean card;
		private final Boolean cardTitle;
		private final Integer cardSeqNo;
		private final CameraMode cameraMode;

		private Mobile(Boolean visible, Integer seqNo, Boolean readOnly, Integer fontSize,
				String group, Integer span, Boolean card, Boolean cardTitle, Integer cardSeqNo,
				CameraMode cameraMode) {
			// column and rowStart are always null for mobile, matching MOBILE_KEYS, which does not
			// allow them.
			super(visible, seqNo, readOnly, fontSize, group, span, null, null);
			this.card = card;
			this.cardTitle = cardTitle;
			this.cardSeqNo = cardSeqNo;
			this.cameraMode = cameraMode;
		}

		/**
		 * Same property-wise rule as Presentation.merge, applied to all ten mobile properties.
		 */
		private static Mobile merge(Mobile base, Mobile delta) {
			if (delta == null) return base;
			if (base == null) return delta;
			return new Mobile(
					delta.visible() == null ? base.visible() : delta.visible(),
					delta.seqNo() == null ? base.seqNo() : delta.seqNo(),
					delta.readOnly() == null ? base.readOnly() : delta.readOnly(),
					delta.fontSize() == null ? base.fontSize() : delta.fontSize(),
					delta.group() == null ? base.group() : delta.group(),
					delta.span() == null ? base.span() : delta.span(),
					delta.card == null ? base.card : delta.card,
					delta.cardTitle == null ? base.cardTitle : delta.cardTitle,
					delta.cardSeqNo == null ? base.cardSeqNo : delta.cardSeqNo,
					delta.cameraMode == null ? base.cameraMode : delta.cameraMode);
		}

		@Override
		protected boolean empty() {
			return super.empty() && card == null && cardTitle == null
					&& cardSeqNo == null && cameraMode == null;
		}

		@Override
		protected JSONObject json() {
			JSONObject value = super.json();
			if (card != null) value.put("card", card.booleanValue());
			if (cardTitle != null) value.put("cardTitle", cardTitle.booleanValue());
			if (cardSeqNo != null) value.put("cardSeqNo", cardSeqNo.intValue());
			if (cameraMode != null) value.put("cameraMode", cameraMode.name());
			return value;
		}
		public Boolean card() { return card; }
		public Boolean cardTitle() { return cardTitle; }
		public Integer cardSeqNo() { return cardSeqNo; }
		/**
		 * An unset camera mode reads as OFF, while json() still omits it so merge can tell it
		 * apart from an explicit OFF.
		 */
		public CameraMode cameraMode() {
			return cameraMode == null ? CameraMode.OFF : cameraMode;
		}
	}

	/**
	 * The accepted cameraMode strings are exactly these constant names.
	 */
	public enum CameraMode {
		OFF,
		ATTACHMENT,
		OCR
	}

	/**
	 * Customization for one field, combining label and value overrides with separate desktop, grid
	 * and mobile presentations.
	 */
	public static final class Field {
		private final Map<String, String> labels;
		private final String labelColor;
		private final String defaultValue;
		private final Boolean mandatory;
		private final String group;
		private final Presentation desktop;
		private final Presentation grid;
		private final Mobile mobile;
		private Field(Map<String, String> labels, String labelColor, String defaultValue,
				Boolean mandatory, String group, Presentation desktop, Presentation grid,
				Mobile mobile) {
			this.labels = labels; this.labelColor = labelColor; this.defaultValue = defaultValue;
			this.mandatory = mandatory; this.group = group; this.desktop = desktop;
			this.grid = grid; this.mobile = mobile;
		}
		/**
		 * A field new to base is taken from delta unchanged; otherwise scalars fall back to base
		 * when null and presentations merge property by property.
		 */
		private static Field merge(Field base, Field delta) {
			if (base == null) return delta;
			// Labels merge by language, so delta replaces the es_CL text only when it has one.
			Map<String, String> labels = new LinkedHashMap<String, String>(base.labels);
			labels.putAll(delta.labels);
			return new Field(
					Collections.unmodifiableMap(labels),
					delta.labelColor == null ? base.labelColor : delta.labelColor,
					delta.defaultValue == null ? base.defaultValue : delta.defaultValue,
					delta.mandatory == null ? base.mandatory : delta.mandatory,
					delta.group == null ? base.group : delta.group,
					Presentation.merge(base.desktop, delta.desktop),
					Presentation.merge(base.grid, delta.grid),
					Mobile.merge(base.mobile, delta.mobile));
		}
		/**
		 * Empty presentations are omitted, so a field may serialize as an empty object yet still
		 * remain as a key under fields.
		 */
		private JSONObject json() {
			JSONObject object = new JSONObject();
			putLabels(object, labels);
			if (labelColor != null) object.put("labelColor", labelColor);
			if (defaultValue != null) object.put("defaultValue", defaultValue);
			if (mandatory != null) object.put("mandatory", mandatory.booleanValue());
			if (group != null) object.put("group", group);
			if (desktop != null && !desktop.empty()) object.put("desktop", desktop.json());
			if (grid != null && !grid.empty()) object.put("grid", grid.json());
			if (mobile != null && !mobile.empty()) object.put("mobile", mobile.json());
			return object;
		}
		public Map<String, String> labels() { return labels; }
		public String labelColor() { return labelColor; }
		public String defaultValue() { return defaultValue; }
		public Boolean mandatory() { return mandatory; }
		public String group() { return group; }
		public Presentation desktop() { return desktop; }
		public Presentation grid() { return grid; }
		public Mobile mobile() { return mobile; }
		/**
		 * These shortcuts read the desktop presentation only; grid and mobile values must be read
		 * through grid() and mobile().
		 */
		public Boolean visible() { return desktop == null ? null : desktop.visible(); }
		public Integer seqNo() { return desktop == null ? null : desktop.seqNo(); }
		public Integer fontSize() { return desktop == null ? null : desktop.fontSize(); }
		public Boolean readOnly() { return desktop == null ? null : desktop.readOnly(); }
	}

	/**
	 * Customization for one field group; the desktop channel maps to collapsed and span, the
	 * mobile channel to mobileCollapsed.
	 */
	public static final class Group {
		private final Map<String, String> labels;
		private final String icon;
		private final String tone;
		private final Boolean collapsed;
		private final Boolean mobileCollapsed;
		private final Integer span;
		private Group(Map<String, String> labels, String icon, String tone, Boolean collapsed,
				Boolean mobileCollapsed, Integer span) {
			this.labels = labels; this.icon = icon; this.tone = tone; this.collapsed = collapsed;
			this.mobileCollapsed = mobileCollapsed; this.span = span;
		}
		/**
		 * Same fallback rule as Field.merge: delta values win when non-null, and a group new to
		 * base is taken from delta.
		 */
		private static Group merge(Group base, Group delta) {
			if (base == null) {
				return delta;
			}
			Map<String, String> labels = new LinkedHashMap<String, String>(base.labels);
			labels.putAll(delta.labels);
			return new Group(
					Collections.unmodifiableMap(labels),
					delta.icon == null ? base.icon : delta.icon,
					delta.tone == null ? base.tone : delta.tone,
					delta.collapsed == null ? base.collapsed : delta.collapsed,
					delta.mobileCollapsed == null ? base.mobileCollapsed : delta.mobileCollapsed,
					delta.span == null ? base.span : delta.span);
		}
		/**
		 * Rebuilds the nested desktop and mobile objects from the flat properties, producing the
		 * shape parseGroup reads.
		 */
		private JSONObject json() {
			JSONObject object = new JSONObject();
			putLabels(object, labels);
			if (icon != null) object.put("icon", icon);
			if (tone != null) object.put("tone", tone);
			// The desktop object is written when either property is set, so a lone span still
			// round-trips.
			if (collapsed != null || span != null) {
				JSONObject desktop = new JSONObject();
				if (collapsed != null) desktop.put("collapsed", collapsed.booleanValue());
				if (span != null) desktop.put("span", span.intValue());
				object.put("desktop", desktop);
			}
			// The mobile object holds collapsed only, matching the narrowed key check in
			// parseGroup.
			if (mobileCollapsed != null) {
				object.put("mobile", new JSONObject().put("collapsed", mobileCollapsed.booleanValue()));
			}
			return object;
		}
		public Map<String, String> labels() { return labels; }
		public String icon() { return icon; }
		public String tone() { return tone; }
		public Integer span() { return span; }
		public Boolean collapsed() { return collapsed; }
		public Boolean mobileCollapsed() { return mobileCollapsed; }
	}
}
