package wt.query.template;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import wt.fc.EvolvableHelper;
import wt.introspection.PropertyDisplayName;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * 
 * The ParameterTemplate class implements the EXTERNALIZATION PATTERN to be used
 * to store additional details about a report query parameter.
 * 
 */
public class ParameterTemplate implements Externalizable {

	private static final String RESOURCE = "wt.query.template.templateResource";
	private static final String CLASSNAME = ParameterTemplate.class.getName();

	private String name;
	private String internalName;
	private String enumerationIdentifier;
	private String defaultValue;
	private boolean macro;
	private String type;

	/**
	 * The field layout is governed by EXTERNALIZATION_VERSION_UID, written first by writeExternal.
	 * serialVersionUID only covers the class descriptor.
	 */
	static final long serialVersionUID = 1;

	// Current Externalization Version
	public static final long EXTERNALIZATION_VERSION_UID = 8905155447723284335L;

	// Old version before any changes.
	protected static final long OLD_FORMAT_VERSION_UID = -2750706176091258341L;

	// Suffix for requesting indication of whether a parameter value is a valid
	// macro expression to process, or not.
	public static final String IS_MACRO_SUFFIX = "IsMacro";

	// Prefix/suffix to enclose or recognize a macro parameter.
	public static final String MACRO_NAME_PREFIX = "$$";
	public static final String MACRO_NAME_SUFFIX = "$$";
	private static final String IS_MACRO_FLAG = "on";

	public ParameterTemplate() {
		super();
	}

	/**
	 * Serialize this object.
	 */
	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// The version goes first so readExternal can choose a reader. Both readers expect exactly
		// this order: defaultValue, macro, name, type, internalName, enumerationIdentifier.
		// Changing the order or adding a field needs a new version UID and a reader for the
		// current one.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeObject(defaultValue);
		output.writeBoolean(macro);
		output.writeObject(name);
		output.writeObject(type);
		output.writeObject(internalName);
		output.writeObject(enumerationIdentifier);
	}

	/**
	 * De-Serialize this object.
	 */
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		// fileFormat and needsDecryption are always false on this path.
		readVersion(this, input, version, false, false);
	}

	/**
	 * Utility method to read externalized form of this class.
	 * 
	 * @param templateItem
	 *            ParameterTemplate object being instantiated.
	 * @param input
	 *            ObjectInput to de-serialize
	 * @param version
	 *            Externalization UID
	 * @param fileFormat
	 *            file format flag
	 * @param needsDecryption
	 *            decryption flag
	 */
	protected boolean readVersion(ParameterTemplate templateItem, ObjectInput input, long version, boolean fileFormat, boolean needsDecryption) throws IOException,
			ClassNotFoundException {
		boolean success = true;

		if (version == EXTERNALIZATION_VERSION_UID)
			success = readVersion8905155447723284335L(input, version, needsDecryption);
		else {
			success = readOldVersion(input, version, fileFormat, needsDecryption);
			// Data read in an older format from persistent storage is flagged so it can be
			// rewritten in the current format.
			if (input instanceof PDSObjectInput)
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}

		return success;
	}

	/*
	 * Utility method to read previous version(s) of externalized form of this
	 * class.
	 */
	private boolean readOldVersion(ObjectInput input, long version, boolean fileFormat, boolean needsDecryption) throws IOException, ClassNotFoundException {
		boolean success = true;

		// The old format has the same field order as the current one. Any other UID is rejected
		// with InvalidClassException.
		if (version == OLD_FORMAT_VERSION_UID) {
			defaultValue = (String) input.readObject();
			macro = input.readBoolean();
			name = (String) input.readObject();
			type = (String) input.readObject();
			internalName = (String) input.readObject();
			enumerationIdentifier = (String) input.readObject();
		} else {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
					+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		return success;
	}

	/**
	 * Get the parameter name.
	 * 
	 * @return parameter name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Set the parameter name.
	 * 
	 * @param name
	 *            Parameter name
	 */
	public void setName(String name) throws WTPropertyVetoException {
		nameValidate(name);
		this.name = name;
	}

	/*
	 * Utility method for validating name attribute of this object.
	 */
	private void nameValidate(String name) throws WTPropertyVetoException {
		// A null name is accepted. Longer than 200 characters is vetoed, e.g. 201 characters
		// throws, with the old and new names in the event.
		if (name == null)
			return;

		// Check the length of the name.
		if (name != null && name.length() > 200) {
			Object[] params = { new PropertyDisplayName(CLASSNAME, "name"), "200" };
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", params, new PropertyChangeEvent(this, "name", this.name, name));
		}

	}

	/**
	 * Get the internal parameter name.
	 * 
	 * @return internal parameter name
	 */
	public String getInternalName() {
		return this.internalName;
	}

	/**
	 * Set the internal parameter name.
	 * 
	 * @param internalName
	 *            Internal parameter name
	 */
	public void setInternalName(String internalName) throws WTPropertyVetoException {
		// Unlike setName and setType, there is no length check here.
		this.internalName = internalName;
	}

	/**
	 * Get the parameter's enumeration identifier.
	 * 
	 * @return parameter's enumeration identifier
	 */
	public String getEnumerationIdentifier() {
		return this.enumerationIdentifier;
	}

	/**
	 * Set the parameter's enumeration identifier.
	 * 
	 * @param enumerationIdentifier
	 *            Parameter's enumeration identifier
	 */
	public void setEnumerationIdentifier(String enumerationIdentifier) throws WTPropertyVetoException {
		this.enumerationIdentifier = enumerationIdentifier;
	}

	/**
	 * Get the default value of the parameter.
	 * 
	 * @return default value of the parameter
	 */
	public String getDefaultValue() {
		return this.defaultValue;
	}

	/**
	 * Set the default value of the parameter.
	 * 
	 * @param defaultValue
	 *            Default value of the parameter
	 */
	public void setDefaultValue(String defaultValue) throws WTPropertyVetoException {
		this.defaultValue = defaultValue;
	}

	/**
	 * Get the "is macro expression" flag for this parameter.
	 * 
	 * @return true if the parameter is a macro expression
	 */
	public boolean isMacro() {
		return this.macro;
	}

	/**
	 * Set the "is macro expression" flag for this parameter.
	 * 
	 * @param macro
	 *            true for a Macro value
	 */
	public void setMacro(boolean macro) throws WTPropertyVetoException {
		this.macro = macro;
	}

	/**
	 * Get the parameter data type.
	 * 
	 * @return parameter data type
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * Set the parameter data type.
	 * 
	 * @param type
	 *            Parameter data type
	 */
	public void setType(String type) throws WTPropertyVetoException {
		typeValidate(type);
		this.type = type;
	}

	/*
	 * Utility method for validating type attribute of this object.
	 */
	private void typeValidate(String type) throws WTPropertyVetoException {
		if (type == null)
			return;

		// Check the length of the type.
		if (type != null && type.length() > 200) {
			Object[] params = { new PropertyDisplayName(CLASSNAME, "type"), "200" };
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", params, new PropertyChangeEvent(this, "type", this.type, type));
		}

	}

	/**
	 * Get the actual value with proper type for the referenced parameter.
	 * 
	 * @param map
	 *            Java Hashtable of all parameter names and values to be used for
	 *            resolution
	 */
	public Object getValue(Hashtable map) throws WTException {
		Object value = null;
		boolean isMacro = false;

		// Locate the actual parameter value if possible. Look for macro
		// expression if a value exists.
		if (map != null) {
			// A blank or whitespace-only string counts as absent, so the default applies.
			value = map.get(this.name);
			if (value instanceof String && ((String) value).trim().length() == 0)
				value = null;
		}

		// Default to the specified default value if that's available, otherwise
		// use an empty String.
		if (value == null) {
			// Before macro processing the value is never null: with no default it becomes "".
			if (this.defaultValue == null)
				value = "";
			else
				value = this.defaultValue;
			// A default is treated as a macro only when this template's macro flag is set. The
			// request's IsMacro entry is ignored for defaults.
			isMacro = this.macro;
		}

		// Otherwise, we need to check for macro expressions.
		else {
			// For a supplied value the flag is read under name + "IsMacro" and must equal "on"
			// exactly, e.g. "startDateIsMacro" = "on".
			String isMacroFlag = map == null ? null : (String) map.get(this.name + IS_MACRO_SUFFIX);
			isMacro = isMacroFlag == null ? false : isMacroFlag.equals(IS_MACRO_FLAG);

			// If no flag, but it still looks like a macro expression based on
			// the delimiters, take it as a macro.
			if (!isMacro) {
				String svalue = value.toString();
				// A delimited value is unwrapped and treated as a macro even without the flag,
				// e.g. "$$X$$" becomes "X".
				if (svalue.startsWith(MACRO_NAME_PREFIX) && svalue.endsWith(MACRO_NAME_SUFFIX)) {
					value = svalue.substring(MACRO_NAME_PREFIX.length(), svalue.length() - MACRO_NAME_SUFFIX.length());
					isMacro = true;
				}
			}
		}

		// If it's a macro expression, run it now.
		if (isMacro)
			value = ReportTemplateHelper.getMacroExpressionProcessor(value, this.type);

		return value;
	}

	/**
	 * Get the actual value with proper type for the referenced parameter. Does
	 * not obtain defaults.
	 * 
	 * @param map
	 *            Java Hashtable of all parameter names and values to be used for
	 *            resolution
	 */
	public Object getValueWithNoDefaults(Hashtable map) throws WTException {
		Object value = null;

		// Locate the actual parameter value if possible. Look for macro
		// expression if a value exists.
		if (map != null) {
			// Unlike getValue, there is no default, a blank value stays "" rather than null, and
			// there is no "$$" detection. Only the explicit flag makes this a macro, and the
			// result may be null.
			value = map.get(this.name);
			if (value instanceof String)
				value = ((String) value).trim();

		}

		// See if this is macro expression.
		String isMacroFlag = map == null ? null : (String) map.get(this.name + IS_MACRO_SUFFIX);
		boolean isMacro = isMacroFlag == null ? false : isMacroFlag.equals(IS_MACRO_FLAG);

		// If it's a macro expression, run it now.
		if (isMacro)
			value = ReportTemplateHelper.getMacroExpressionProcessor(value, this.type);
		return value;
	}

	/*
	 * Utility method to read current version of externalized form of this
	 * class.
	 */
	private boolean readVersion8905155447723284335L(ObjectInput input, long version, boolean needsDecryption) throws IOException, ClassNotFoundException {
		defaultValue = (String) input.readObject();
		macro = input.readBoolean();
		name = (String) input.readObject();
		type = (String) input.readObject();
		internalName = (String) input.readObject();
		enumerationIdentifier = (String) input.readObject();

		return true;
	}
}
