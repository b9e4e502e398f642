/*
 * Persistent definition of one preference, holding its default value along with strings and flags
 * about how clients may use and override it. Two of those strings name classes that are loaded by
 * reflection: the handler becomes a fresh PreferenceValueHandler instance and the client delegate
 * becomes a Class, each using the class name before any ':'. The fields travel through Java
 * externalization, led by a version number that reading checks, and through named columns of the
 * persistence layer, with the superclass's data first on both paths.
 */
package wt.preference;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

/**
 * Defines one preference: its default value, the handler class that converts its values, and the
 * levels (visibility) at which it may be set. A handler is named by its class, optionally
 * followed by ':' and arguments for it.
 */
public class PreferenceDefinition extends AbstractPreference {
	static final long serialVersionUID = 1;
	static final String CLASSNAME = PreferenceDefinition.class.getName();
	public static final long EXTERNALIZATION_VERSION_UID = 5428931674410209387L;

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Column names that the persistent path uses for each field.
	 */
	public static final String DEFAULT_VALUE = "defaultValue";
	public static final String HANDLER = "handler";
	public static final String VISIBILITY = "visibility";
	public static final String FULL_DESCRIPTION = "fullDescription";
	public static final String CLIENT_OVERRIDABLE = "clientOverridable";
	public static final String CLIENT_DELEGATE = "clientDelegate";
	public static final String CLIENT_DATA = "clientData";
	public static final String DEFAULT_COMMENT = "defaultComment";

	String defaultValue;
	String handler;
	/**
	 * An Integer, so an unset visibility stays null instead of becoming 0.
	 */
	Integer visibility;
	String fullDescription;
	Boolean clientOverridable;
	String clientDelegate;
	String clientData;
	String defaultComment;

	/**
	 * A new handler for this definition's values.
	 */
	public PreferenceValueHandler theHandler() throws WTPropertyVetoException {
		// Each call loads the class and creates a new instance; nothing is cached.
		return handlerFromString(handler);
	}

	public static PreferenceValueHandler handlerFromString(String handler) throws WTPropertyVetoException {
		try {
			// The class needs a public no-argument constructor. Any failure, including a null
			// name, an unknown class or a class that is not a PreferenceValueHandler, becomes a
			// WTPropertyVetoException that quotes the handler text.
			return (PreferenceValueHandler) loadClass(handler).newInstance();
		} catch (Exception e) {
			throw new WTPropertyVetoException(e, "Invalid preference handler: " + handler, null);
		}
	}

	/**
	 * The class of the client delegate named.
	 */
	public static Class clientDelegateFromString(String clientDelegate) throws WTPropertyVetoException {
		try {
			// Only loads the class and creates no instance; failures become a
			// WTPropertyVetoException, as in handlerFromString.
			return loadClass(clientDelegate);
		} catch (Exception e) {
			throw new WTPropertyVetoException(e, "Invalid preference client delegate: " + clientDelegate, null);
		}
	}

	private static Class loadClass(String spec) throws ClassNotFoundException {
		// Text after the first ':' is dropped here and not passed on. For "pkg.MyHandler : a,b",
		// the part before the colon is trimmed to "pkg.MyHandler" and loaded with Class.forName.
		// Without a colon, the whole trimmed text is loaded.
		int colon = spec.indexOf(':');
		return Class.forName((colon < 0) ? spec.trim() : spec.substring(0, colon).trim());
	}

	/**
	 * The localized full description of this preference.
	 */
	public wt.util.LocalizableMessage getLocalizedFullDescription() {
		// Built from the full description and the inherited name field by the inherited
		// getLocalizableMessage.
		return getLocalizableMessage(this.fullDescription, this.name);
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getHandler() {
		return handler;
	}

	public void setHandler(String handler) {
		this.handler = handler;
	}

	public Integer getVisibility() {
		return visibility;
	}

	public void setVisibility(Integer visibility) {
		this.visibility = visibility;
	}

	public String getFullDescription() {
		return fullDescription;
	}

	public void setFullDescription(String fullDescription) {
		this.fullDescription = fullDescription;
	}

	public Boolean getClientOverridable() {
		return clientOverridable;
	}

	public void setClientOverridable(Boolean clientOverridable) {
		this.clientOverridable = clientOverridable;
	}

	public String getClientDelegate() {
		return clientDelegate;
	}

	public void setClientDelegate(String clientDelegate) {
		this.clientDelegate = clientDelegate;
	}

	public String getClientData() {
		return clientData;
	}

	public void setClientData(String clientData) {
		this.clientData = clientData;
	}

	public String getDefaultComment() {
		return defaultComment;
	}

	public void setDefaultComment(String defaultComment) {
		this.defaultComment = defaultComment;
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// The version leads, then the superclass's data, then the eight fields; readExternal must
		// read them back in exactly this order.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(defaultValue);
		output.writeObject(handler);
		output.writeObject(visibility);
		output.writeObject(fullDescription);
		output.writeObject(clientOverridable);
		output.writeObject(clientDelegate);
		output.writeObject(clientData);
		output.writeObject(defaultComment);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		// A stream written with another externalization version is refused before any field is
		// read.
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
					+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		// Each cast matches the type written at that position. Reordering only one of the two
		// methods would fail here with a ClassCastException or put values into the wrong fields.
		defaultValue = (String) input.readObject();
		handler = (String) input.readObject();
		visibility = (Integer) input.readObject();
		fullDescription = (String) input.readObject();
		clientOverridable = (Boolean) input.readObject();
		clientDelegate = (String) input.readObject();
		clientData = (String) input.readObject();
		defaultComment = (String) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
		super.writeExternal(store);
		// The same eight fields as the stream path, each under its own column name; a new field
		// has to be added to all four externalization methods.
		store.setString(DEFAULT_VALUE, defaultValue);
		store.setString(HANDLER, handler);
		store.setIntObject(VISIBILITY, visibility);
		store.setString(FULL_DESCRIPTION, fullDescription);
		store.setBooleanObject(CLIENT_OVERRIDABLE, clientOverridable);
		store.setString(CLIENT_DELEGATE, clientDelegate);
		store.setString(CLIENT_DATA, clientData);
		store.setString(DEFAULT_COMMENT, defaultComment);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
		super.readExternal(retrieve);
		defaultValue = retrieve.getString(DEFAULT_VALUE);
		handler = retrieve.getString(HANDLER);
		visibility = retrieve.getIntObject(VISIBILITY);
		fullDescription = retrieve.getString(FULL_DESCRIPTION);
		clientOverridable = retrieve.getBooleanObject(CLIENT_OVERRIDABLE);
		clientDelegate = retrieve.getString(CLIENT_DELEGATE);
		clientData = retrieve.getString(CLIENT_DATA);
		defaultComment = retrieve.getString(DEFAULT_COMMENT);
	}
}
