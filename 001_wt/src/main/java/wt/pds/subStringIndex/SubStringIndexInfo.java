package wt.pds.subStringIndex;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.util.WTException;

/**
 * The settings of one substring index: the source class and string attribute it indexes, its
 * index table (columns id, pos, value and ss1..ssN, N being the index length), and how it is
 * queried and synchronized. ConfigurationHelper reads them from the substring index properties.
 */
public class SubStringIndexInfo {

	private static final String ID_ATTRIBUTE = "thePersistInfo.theObjectIdentifier.id";

	private final String key;
	private final Class sourceClass;
	private final String attributeName;
	/**
	 * Settings are looked up in this map on every call, not stored, so the getters reflect the
	 * map's current content.
	 */
	private final Map<String, String> properties;
	/** id attribute per "class.attribute" reached through an auto-navigate view */
	private final Map<String, String> idAttributes = new ConcurrentHashMap<String, String>();

	SubStringIndexInfo(Class sourceClass, String attributeName, Map<String, String> properties) {
		// The key has the same "class.attribute" form as the entries of "indexes" and the prefix
		// of the per-index settings.
		this.key = buildKey(sourceClass.getName(), attributeName);
		this.sourceClass = sourceClass;
		this.attributeName = attributeName;
		this.properties = properties;
	}

	public static String buildKey(String className, String attributeName) {
		return className + "." + attributeName;
	}

	public String getKey() {
		return key;
	}

	public Class getSourceClass() {
		return sourceClass;
	}

	public String getAttributeName() {
		return attributeName;
	}

	private String get(String name) {
		return ConfigurationHelper.getString(name, key, properties, null);
	}

	private int getInt(String name, int defaultValue) {
		return ConfigurationHelper.getProperty(name, key, properties, defaultValue);
	}

	private boolean getBoolean(String name, boolean defaultValue) {
		String value = get(name);
		// Boolean.parseBoolean treats anything other than "true" (in any case) as false, so "yes"
		// disables the setting.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public boolean isEnabled() {
		return getBoolean("enabled", true);
	}

	/** The index table; by default SSI_ followed by the class's short name and the attribute. */
	public String getIndexTableName() {
		String name = get("indexTableName");
		if (name == null) {
			String className = sourceClass.getName();
			// Class "a.b.Doc" with attribute "x.y" gives SSI_Doc_x_y.
			name = "SSI_" + className.substring(className.lastIndexOf('.') + 1) + "_" + attributeName.replace('.', '_');
		}
		return name;
	}

	/** The length of the longest substring stored per position (columns ss1..ssN). */
	public int getIndexLength() {
		return getInt("indexLength", 3);
	}

	public int getMaxStringLength() {
		return getInt("maxStringLength", 200);
	}

	public String getTableTablespaceName() {
		return get("tableTablespaceName");
	}

	public String getTableStorageSize() {
		return get("tableStorageSize");
	}

	public String getIndexTablespaceName() {
		return get("indexTablespaceName");
	}

	public String getIndexStorageSize() {
		return get("indexStorageSize");
	}

	/** The most index tables joined by one query. */
	public int getJoinLimit() {
		return getInt("joinLimit", 5);
	}

	/** The case (a CaseKind name) the index values are kept in, or null for upper case. */
	public String getStringCase() {
		return get("stringCase");
	}

	public boolean isCaseSensitive() {
		return getBoolean("caseSensitive", false);
	}

	public boolean isUsePreQuery() {
		return getBoolean("usePreQuery", false);
	}

	public int getPreQueryHitLimit() {
		return getInt("preQueryHitLimit", 1000);
	}

	public boolean isUseSubSelect() {
		return getBoolean("useSubSelect", true);
	}

	public boolean isSynchronizeOnInsert() {
		return getBoolean("synchronizeOnInsert", true);
	}

	public boolean isSynchronizeOnUpdate() {
		return getBoolean("synchronizeOnUpdate", true);
	}

	public boolean isSynchronizeOnRemove() {
		return getBoolean("synchronizeOnRemove", true);
	}

	/** True when the scheduled run executionCount falls on the interval (in runs) of the setting; 0 is never. */
	private boolean isScheduled(String name, int defaultInterval, long executionCount) {
		int interval = getInt(name, defaultInterval);
		// Interval 12 is true at runs 0, 12, 24 and so on; an interval of 0 or less is never true.
		// Run 0 matches every positive interval.
		return interval > 0 && executionCount % interval == 0;
	}

	public boolean isScheduleSynchronizeFullInsert(long executionCount) {
		// Defaults: full insert and full update are off, recent insert and update run every time,
		// full remove runs every 12th run.
		return isScheduled("scheduleFullInsertInterval", 0, executionCount);
	}

	public boolean isScheduleSynchronizeRecentInsert(long executionCount) {
		return isScheduled("scheduleRecentInsertInterval", 1, executionCount);
	}

	public boolean isScheduleSynchronizeFullUpdate(long executionCount) {
		return isScheduled("scheduleFullUpdateInterval", 0, executionCount);
	}

	public boolean isScheduleSynchronizeRecentUpdate(long executionCount) {
		return isScheduled("scheduleRecentUpdateInterval", 1, executionCount);
	}

	public boolean isScheduleSynchronizeFullRemove(long executionCount) {
		return isScheduled("scheduleFullRemoveInterval", 12, executionCount);
	}

	/** The public getter of the attribute on the source class, or null if it has none. */
	public Method getValueReadMethod() {
		// A dotted attribute has no direct getter on the source class.
		if (attributeName.indexOf('.') >= 0)
			return null;
		// "name" gives "getName".
		String getter = "get" + Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1);
		try {
			Method method = sourceClass.getMethod(getter);
			// getMethod finds only public methods, inherited ones included; a getter that does not
			// return String counts as none.
			return String.class.equals(method.getReturnType()) ? method : null;
		}
		catch (NoSuchMethodException e) {
			return null;
		}
	}

	/** Records the id attribute of targetClass that holds the index id for its attribute attributeName. */
	public void setIdColumn(Class targetClass, String attributeName, String idAttributeName) {
		// The id attribute is keyed by target class and attribute; a later call replaces an
		// earlier one.
		idAttributes.put(buildKey(targetClass.getName(), attributeName), idAttributeName);
	}

	/** The column of targetClass whose value is the id in the index table. */
	public ColumnExpression getIdColumn(Class targetClass, String attributeName) throws WTException {
		String idAttribute = idAttributes.get(buildKey(targetClass.getName(), attributeName));
		// Pairs with nothing recorded use the object identifier's id.
		return new ClassAttribute(targetClass, idAttribute == null ? ID_ATTRIBUTE : idAttribute);
	}

	public String toString() {
		// The table name and length are read from the properties on every call.
		return getClass().getName() + "{key=" + key + ",table=" + getIndexTableName() + ",indexLength=" + getIndexLength() + "}";
	}
}
