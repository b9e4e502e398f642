package wt.util;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.Enumeration;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import wt.log4j.LoggingFacade;

/**
 * <p>A {@code Properties} extension installed as the system properties. The {@code WTSystemProperties}
 * implementation delegates to the singleton instance returned by {@code WTProperties.
 * getLocalProperties()} for nearly all method invocations.</p>
 * <p>On serialization the local {@code WTProperties} instance is written in place of this one.</p>
 */
public final class WTSystemProperties extends Properties {

	/**
	 * Versioned for {@code java.util.Properties}.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * <p>Facade for WT logging facility.</p>
	 */
	private static final LoggingFacade.LoggerFacade logger = LoggingFacade.getLogger(WTSystemProperties.class.getName());

	/**
	 * <p>Replaces, if necessary, the instance of {@code Properties} returned by the {@code System.getProperties}, with
	 * a {@code WTSystemProperties} instance that delegates to {@code WTProperties.getLocalProperties} with all previous
	 * {@code Properties.defaults} preserved. If system {@code Properties} have already been replaced, nothing happens.</p>
	 *
	 * @throws IOException if an error occurs accessing the {@code WTProperties} singleton instance.
	 */
	public static synchronized void install() throws IOException {
		// System.getProperties() may already be a WTSystemProperties from an earlier call; the
		// synchronized method and this instanceof test together make install idempotent.
		Properties current = System.getProperties();
		if (!(current instanceof WTSystemProperties)) {
			/*
			 * Make sure the singleton instance of WTProperties is initialized.
			 */
			WTProperties.getLocalProperties();

			/*
			 * Create a WTSystemProperties instance from the current system Properties instance, using its
			 * defaults if it is a WTProperties instance.
			 */
			Properties defaults = current instanceof WTProperties ? ((WTProperties) current).getDefaults() : current;
			// Installing the delegating instance is the last step, so a failure in
			// getLocalProperties above leaves the original system properties in place.
			System.setProperties(new WTSystemProperties(defaults));
		}
	}

	/**
	 * <p>Serializes the local {@code WTProperties} instance in place of this instance.</p>
	 *
	 * @return the instance returned by {@code WTProperties.getLocalPropertiesNoLocking()}.
	 * @throws ObjectStreamException if the replacement cannot be created.
	 */
	private Object writeReplace() throws ObjectStreamException {
		// Readers of the stream get a WTProperties instance, never a WTSystemProperties, so its
		// private constructors and install logic are not involved on deserialization.
		return WTProperties.getLocalPropertiesNoLocking();
	}

	private WTSystemProperties() {
		this(System.getProperties());
	}

	/**
	 * <p>Creates an instance backed by the given defaults, or by an empty {@code Properties} if null.</p>
	 *
	 * @param defaults
	 */
	private WTSystemProperties(Properties defaults) {
		// Properties.defaults must not be null here, because setProperty, put, hashCode, equals
		// and clone all dereference it without a check.
		super(defaults != null ? defaults : new Properties());
	}

	/**
	 * @return the {@code defaults} instance from this {@code WTSystemProperties} instance.
	 */
	public Properties getDefaults() {
		// Only the defaults are held locally; all other state lives in the WTProperties singleton.
		return defaults;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param out a {@code printWriter} instance.
	 * @see java.util.Properties#list(java.io.PrintWriter)
	 */
	@Override
	public void list(PrintWriter out) {
		WTProperties.getLocalPropertiesNoLocking().list(out);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param out a {@code printStream} instance.
	 * @see java.util.Properties#list(java.io.PrintStream)
	 */
	@Override
	public void list(PrintStream out) {
		WTProperties.getLocalPropertiesNoLocking().list(out);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return a {@code Set<String>} instance.
	 * @see java.util.Properties#stringPropertyNames()
	 */
	@Override
	public Set<String> stringPropertyNames() {
		return WTProperties.getLocalPropertiesNoLocking().stringPropertyNames();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return an enumeration of the property {@code String}s names.
	 * @see java.util.Properties#propertyNames()
	 */
	@Override
	public Enumeration<?> propertyNames() {
		return WTProperties.getLocalPropertiesNoLocking().propertyNames();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param key
	 * @param defaultValue
	 * @return the {@code String} property value for the given {@code key} parameter.
	 * @see java.util.Properties#getProperty(java.lang.String, java.lang.String)
	 */
	@Override
	public String getProperty(String key, String defaultValue) {
		// Reads go through the no-locking accessor, so a lookup can run at the same time as a
		// write that holds the reset lock.
		return WTProperties.getLocalPropertiesNoLocking().getProperty(key, defaultValue);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param key
	 * @return the {@code String} property value for the given {@code key} parameter.
	 * @see java.util.Properties#getProperty(java.lang.String)
	 */
	@Override
	public String getProperty(String key) {
		return WTProperties.getLocalPropertiesNoLocking().getProperty(key);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param os
	 * @param comment
	 * @param encoding
	 * @throws IOException
	 * @see java.util.Properties#storeToXML(java.io.OutputStream, java.lang.String, java.lang.String)
	 */
	@Override
	public void storeToXML(OutputStream os, String comment, String encoding) throws IOException {
		WTProperties.getLocalPropertiesNoLocking().storeToXML(os, comment, encoding);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param os
	 * @param comment
	 * @throws IOException
	 * @see java.util.Properties#storeToXML(java.io.OutputStream, java.lang.String)
	 */
	@Override
	public void storeToXML(OutputStream os, String comment) throws IOException {
		WTProperties.getLocalPropertiesNoLocking().storeToXML(os, comment);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param in
	 * @throws IOException
	 * @throws InvalidPropertiesFormatException
	 * @see java.util.Properties#loadFromXML(java.io.InputStream)
	 */
	@Override
	public void loadFromXML(InputStream in) throws IOException, InvalidPropertiesFormatException {
		WTProperties.getLocalPropertiesNoLocking().loadFromXML(in);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param os
	 * @param comments
	 * @throws IOException
	 * @see java.util.Properties#store(java.io.OutputStream, java.lang.String)
	 */
	@Override
	public void store(OutputStream os, String comments) throws IOException {
		WTProperties.getLocalPropertiesNoLocking().store(os, comments);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param w
	 * @param comments
	 * @throws IOException
	 * @see java.util.Properties#store(java.io.Writer, java.lang.String)
	 */
	@Override
	public void store(Writer w, String comments) throws IOException {
		WTProperties.getLocalPropertiesNoLocking().store(w, comments);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param os
	 * @param comments
	 * @see java.util.Properties#save(java.io.OutputStream, java.lang.String)
	 */
	@Override
	@Deprecated
	@SuppressWarnings("deprecation")
	public void save(OutputStream os, String comments) {
		WTProperties.getLocalPropertiesNoLocking().save(os, comments);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param inStream
	 * @throws IOException
	 * @see java.util.Properties#load(java.io.InputStream)
	 */
	@Override
	public void load(InputStream inStream) throws IOException {
		WTProperties.getLocalPropertiesNoLocking().load(inStream);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param reader
	 * @throws IOException
	 * @see java.util.Properties#load(java.io.Reader)
	 */
	@Override
	public void load(Reader reader) throws IOException {
		WTProperties.getLocalPropertiesNoLocking().load(reader);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param key
	 * @param value
	 * @return the old {@code value} reference or null if value did not exist.
	 * @see java.util.Properties#setProperty(java.lang.String, java.lang.String)
	 */
	@Override
	public Object setProperty(final String key, final String value) {
		// Writes take the reset lock and use the locking accessor, unlike reads, so a write cannot
		// interleave with a reset of the singleton.
		try {
			synchronized (WTProperties.getResetLock()) {
				final WTProperties props = WTProperties.getLocalProperties();
				final Object result = props.setProperty(key, value);
				Properties defaults = props.getDefaults();
				// The value is copied into every level of the defaults chain, so a lookup that
				// falls through to any default level still sees the new value.
				while (defaults != null) {
					defaults.setProperty(key, value);
					// The chain walk ends when getDefaults returns null; a cycle in the chain
					// would loop here forever.
					defaults = WTProperties.IEPropertiesHolder.instance.getDefaults(defaults);
				}
				// The result is the previous value from the top-level instance only, not from any
				// default level.
				return result;
			}
		} catch (IOException e) {
			logIOException(e);
			// If the singleton cannot be reached, the value is stored only in this instance's own
			// defaults, and the singleton and its chain are left unchanged.
			return defaults.setProperty(key, value);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return the {@code hashCode} of the {@code defaults} of this {@code WTSystemProperties} instance.
	 * @see java.util.Properties#hashCode()
	 */
	@Override
	public int hashCode() {
		// hashCode and equals use only defaults, which keeps them consistent with each other and
		// with clone, since clone copies the same defaults.
		return defaults.hashCode();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param obj
	 * @return the comparison between this instance and the generic <t>obj</t> instance.
	 * @see java.util.Properties#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof WTSystemProperties) {
			return defaults.equals(((WTSystemProperties) obj).defaults);
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return the {@code Collection} of values.
	 * @see java.util.Hashtable#values()
	 */
	@Override
	public Collection<Object> values() {
		return WTProperties.getLocalPropertiesNoLocking().values();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return the {@code Set} of entries.
	 * @see java.util.Hashtable#entrySet()
	 */
	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		return WTProperties.getLocalPropertiesNoLocking().entrySet();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return the {@code Set} of keys.
	 * @see java.util.Hashtable#keySet()
	 */
	@Override
	public Set<Object> keySet() {
		return WTProperties.getLocalPropertiesNoLocking().keySet();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return a {@code String} representation of this instance.
	 * @see java.util.Hashtable#toString()
	 */
	@Override
	public String toString() {
		return WTProperties.getLocalPropertiesNoLocking().toString();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return a new instance of {@code WTSystemProperties} from the {@code defaults} for this instance.
	 * @see java.util.Hashtable#clone()
	 */
	@Override
	public Object clone() {
		// The clone shares this instance's defaults object instead of copying it and still
		// delegates to the same singleton, so changes made through it reach the same data.
		return new WTSystemProperties(defaults);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.util.Hashtable#clear()
	 */
	@Override
	public void clear() {
		WTProperties.getLocalPropertiesNoLocking().clear();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param t
	 * @see java.util.Hashtable#putAll(java.util.Map)
	 */
	@Override
	public void putAll(Map<? extends Object, ? extends Object> t) {
		WTProperties.getLocalPropertiesNoLocking().putAll(t);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param key
	 * @return the removed {@code Object}.
	 * @see java.util.Hashtable#remove(java.lang.Object)
	 */
	@Override
	public Object remove(Object key) {
		return WTProperties.getLocalPropertiesNoLocking().remove(key);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param key
	 * @param value
	 * @return the previous value for the {@code key}, or null if there was none.
	 * @see java.util.Hashtable#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public Object put(final Object key, final Object value) {
		// Same locking and chain propagation as setProperty, but through Hashtable.put, so
		// non-String keys and values also reach every defaults level.
		try {
			synchronized (WTProperties.getResetLock()) {
				final WTProperties props = WTProperties.getLocalProperties();
				final Object result = props.put(key, value);
				Properties defaults = props.getDefaults();
				while (defaults != null) {
					defaults.put(key, value);
					defaults = WTProperties.IEPropertiesHolder.instance.getDefaults(defaults);
				}
				return result;
			}
		} catch (IOException e) {
			logIOException(e);
			// Same fallback as setProperty: only the local defaults receive the entry.
			return defaults.put(key, value);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.util.Hashtable#rehash()
	 */
	@Override
	@SuppressWarnings ("deprecation")
	protected void rehash() {}

	/**
	 * {@inheritDoc}
	 *
	 * @param key
	 * @return the {@code Object} associated with the given {@code key}.
	 * @see java.util.Hashtable#get(java.lang.Object)
	 */
	@Override
	public Object get(Object key) {
		return WTProperties.getLocalPropertiesNoLocking().get(key);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param key
	 * @return true if this instance contains the given {@code key} else false.
	 * @see java.util.Hashtable#containsKey(java.lang.Object)
	 */
	@Override
	public boolean containsKey(Object key) {
		return WTProperties.getLocalPropertiesNoLocking().containsKey(key);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param value
	 * @return true if this instance contains the given {@code value} else false.
	 * @see java.util.Hashtable#containsValue(java.lang.Object)
	 */
	@Override
	public boolean containsValue(Object value) {
		return WTProperties.getLocalPropertiesNoLocking().containsValue(value);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param value
	 * @return true if this instance contains the given {@code value} else false.
	 * @see java.util.Hashtable#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(Object value) {
		return WTProperties.getLocalPropertiesNoLocking().contains(value);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return the {@code Enumeration} of elements of type {@code Object}.
	 * @see java.util.Hashtable#elements()
	 */
	@Override
	public Enumeration<Object> elements() {
		return WTProperties.getLocalPropertiesNoLocking().elements();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return the {@code Enumeration} of keys of type {@code Object}.
	 * @see java.util.Hashtable#keys()
	 */
	@Override
	public Enumeration<Object> keys() {
		return WTProperties.getLocalPropertiesNoLocking().keys();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return true if this instance is empty else false.
	 * @see java.util.Hashtable#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return WTProperties.getLocalPropertiesNoLocking().isEmpty();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return the number of elements in this instance.
	 * @see java.util.Hashtable#size()
	 */
	@Override
	public int size() {
		return WTProperties.getLocalPropertiesNoLocking().size();
	}

	/**
	 * Adds a listener for all property changes.
	 *
	 * @param listener an instance of {@code PropertyChangeListener}.
	 * @throws IOException
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) throws IOException {
		WTProperties.addLocalPropertyChangeListener(listener);
	}

	/**
	 * Removes a listener for all property change notices.
	 *
	 * @param listener
	 * @throws IOException
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) throws IOException {
		WTProperties.removeLocalPropertyChangeListener(listener);
	}

	/**
	 * Logs an IOException.
	 *
	 * @param e an IOException instance.
	 */
	private static void logIOException(IOException e) {
		logger.error("IOException occurred", e);
	}
}
