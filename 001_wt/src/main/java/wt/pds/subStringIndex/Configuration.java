package wt.pds.subStringIndex;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

import wt.introspection.AliasDescriptor;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.CriteriaDescriptor;
import wt.introspection.DatabaseInfo;
import wt.introspection.DatabaseViewInfo;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pds.DatabaseInfoUtilities;
import wt.util.WTException;

/**
 * Substring index configuration.
 */
public class Configuration {

	public static enum PersistenceEventType {
		Insert, Update, Remove
	}

	private static final Logger LOGGER = LogR.getLogger("wt.pds.subStringIndex.general");

	/** Default string value mapping for substring index value longer than maximum substring index value length. */
	private Map<String, String> defaultMap;
	/** String keyed map of SubStringIndexInfo objects. */
	private Map<String, SubStringIndexInfo> infoMap = new ConcurrentHashMap<String, SubStringIndexInfo>();

	/** Map of identifier persistable classes to SubStringIndexInfo objects. */
	private Map<Class, Set<SubStringIndexInfo>> insertSynchronizeMap = null;
	private Map<Class, Set<SubStringIndexInfo>> updateSynchronizeMap = null;
	private Map<Class, Set<SubStringIndexInfo>> removeSynchronizeMap = null;

	/** Set of enabled SubStringIndexInfo. */
	private Set<SubStringIndexInfo> enabledInfos = null;

	/**
	 * Create a new Configuration object.
	 * @param defaultMap Default string value mapping for substring index value longer than maximum substring index value length.
	 * @param infoMap String keyed map of SubStringIndexInfo objects.
	 */
	public Configuration(Map<String, String> defaultMap,
			Map<String, SubStringIndexInfo> infoMap)
			throws WTException {

		super();
		// The default map is exposed read-only. Info entries are copied into a concurrent map so
		// that later auto-navigate keys can be added safely.
		this.defaultMap = Collections.unmodifiableMap(defaultMap);
		this.infoMap.putAll(infoMap);

		// Only enabled infos are indexed. Each one is registered under the business class of every
		// valid subclass of its source class, for each event type it synchronizes on.
		for (SubStringIndexInfo info : infoMap.values()) {
			if (info.isEnabled()) {
				// Add to enabled infos
				if (enabledInfos == null) {
					enabledInfos = new HashSet<SubStringIndexInfo>();
				}
				enabledInfos.add(info);

				// Synchronize map(s)
				List subClasses = DatabaseInfoUtilities.getValidSubClassInfos(info.getSourceClass());
				for (int ii = 0; ii < subClasses.size(); ii++) {
					ClassInfo subInfo = (ClassInfo) subClasses.get(ii);
					Class businessClass = subInfo.getBusinessClass();

					if (info.isSynchronizeOnInsert()) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Configuration() synchronize on insert: key=" + info.getKey()
									+ " class=" + businessClass.getName());
						}
						if (insertSynchronizeMap == null) {
							insertSynchronizeMap = new ConcurrentHashMap<Class, Set<SubStringIndexInfo>>();
						}
						Set<SubStringIndexInfo> set = insertSynchronizeMap.get(businessClass);
						if (set == null) {
							// CopyOnWriteArraySet lets readers iterate the set while it is
							// changing, and adding the same info twice has no effect.
							set = new CopyOnWriteArraySet<SubStringIndexInfo>();
							insertSynchronizeMap.put(businessClass, set);
						}
						set.add(info);
					}

					if (info.isSynchronizeOnUpdate()) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Configuration() synchronize on update: key=" + info.getKey()
									+ " class=" + businessClass.getName());
						}
						if (updateSynchronizeMap == null) {
							updateSynchronizeMap = new ConcurrentHashMap<Class, Set<SubStringIndexInfo>>();
						}
						Set<SubStringIndexInfo> set = updateSynchronizeMap.get(businessClass);
						if (set == null) {
							set = new CopyOnWriteArraySet<SubStringIndexInfo>();
							updateSynchronizeMap.put(businessClass, set);
						}
						set.add(info);
					}

					if (info.isSynchronizeOnRemove()) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Configuration() synchronize on remove: key=" + info.getKey()
									+ " class=" + businessClass.getName());
						}
						if (removeSynchronizeMap == null) {
							removeSynchronizeMap = new ConcurrentHashMap<Class, Set<SubStringIndexInfo>>();
						}
						Set<SubStringIndexInfo> set = removeSynchronizeMap.get(businessClass);
						if (set == null) {
							set = new CopyOnWriteArraySet<SubStringIndexInfo>();
							removeSynchronizeMap.put(businessClass, set);
						}
						set.add(info);
					}
				}
			}
		}
	}

	/**
	 * Return default string value mapping for substring index value longer than maximum
	 * substring index value length.
	 */
	public Map<String, String> getDefaultMap() {
		return this.defaultMap;
	}

	/**
	 * Return a copy of all enabled substring index information, or null, if none.
	 */
	public Set<SubStringIndexInfo> getInfos() {
		// A copy is returned so callers cannot change the enabled set.
		Set<SubStringIndexInfo> rv = null;
		if (this.enabledInfos != null) {
			rv = new HashSet<SubStringIndexInfo>(this.enabledInfos);
		}
		return rv;
	}

	/**
	 * Return substring index informtion for the string key.
	 * @param key The string key.
	 * @return Substring index informtion for the string key, or null, if none.
	 */
	public SubStringIndexInfo getInfo(String key) {
		SubStringIndexInfo rv = this.infoMap.get(key);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("getInfo(): key=" + key + " info=" + rv);
		}
		return rv;
	}

	/**
	 * Look for the substring index information for the specified
	 * source class name and source attribute name.
	 * <p>
	 * In addition to the configured annotations strategy, this method
	 * also supports automatic auto-navigate support for supported methods
	 * of navigation. This support is limited to one-to-x auto-navigate
	 * strategy (as opposed to multi-hop auto-navigate strategy).
	 * Auto-navigate information is cached to improve performance.
	 *
	 * @param sourceClassName The fully qualified source class name.
	 * @param sourceAttributeName The source attribute name.
	 * @return Substring index information for the source class and attribute name, or null, if none.
	 */
	public SubStringIndexInfo getInfo(String sourceClassName, String sourceAttributeName)
			throws WTException {

		// Check known names
		String key = SubStringIndexInfo.buildKey(sourceClassName, sourceAttributeName);
		SubStringIndexInfo rv = this.infoMap.get(key);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getInfo(): key=" + key + " info=" + rv);
		}

		// When there is no direct entry, this falls back to a one-hop auto-navigate view and
		// borrows the info from the attribute on the other class.
		if (rv == null) {

			// Check if source class has auto-navigate
			ClassInfo sourceClassInfo = WTIntrospector.getClassInfo(sourceClassName);
			DatabaseInfo sourceDatabaseInfo = sourceClassInfo.getDatabaseInfo();

			if (sourceDatabaseInfo.isAutoNavigate()) {

				// One-to-x navigation? We only support this when the auto-navigate
				// structure is one hop in length, so we will allow for one and only
				// one criterion.
				DatabaseViewInfo viewInfo = sourceDatabaseInfo.getViewInfo();
				CriteriaDescriptor[] criterion = viewInfo.getCriterion();

				if (criterion.length == 1) {
					CriteriaDescriptor cd = criterion[0];

					// Determine which is "this class" and which is "the other class"
					ClassInfo[] classes = viewInfo.getClasses();
					String[] tables = viewInfo.getTableAliases();
					// In a two-class view, the other class is whichever entry is not the source
					// class.
					int otherClassIdx = (sourceClassName.equals(classes[0].getClassname())) ? 1 : 0;
					String sourceIdColumnName = null;
					String otherClassIdColumnName = null;

					// Initialize ID Column Names
					if (cd.getTableName1().equals(tables[otherClassIdx])) {
						otherClassIdColumnName = cd.getColumnName2();
						sourceIdColumnName = cd.getColumnName1();
					} else {
						otherClassIdColumnName = cd.getColumnName1();
						sourceIdColumnName = cd.getColumnName2();
					}

					// We only support A2A2 table structure.
					AliasDescriptor attributeColumn = (AliasDescriptor) viewInfo.getColumnDescriptor(sourceAttributeName);

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("getInfo() auto-navigate: otherClass=" + classes[otherClassIdx].getClassname()
								+ " otherIdColumnName=" + otherClassIdColumnName
								+ " column=" + attributeColumn);
					}

					// The borrowed info is used only when the join is on the other class's idA2A2
					// column and the attribute comes from that class's table.
					if (otherClassIdColumnName.equals("idA2A2") && attributeColumn.getTableAlias().equals(tables[otherClassIdx])) {

						// Find the base column descriptor
						ColumnDescriptor baseColumnDescriptor = DatabaseInfoUtilities.findColumnDescriptor(classes[otherClassIdx],
								attributeColumn.getBaseColumnName());
						String baseAttributeName = (baseColumnDescriptor == null) ? null : baseColumnDescriptor.getName();

						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("getInfo() find base: columnName=" + attributeColumn.getBaseColumnName()
									+ " attributeName=" + baseAttributeName);
						}

						// Find the "other" substring info.
						if (baseAttributeName != null) {
							String otherKey = SubStringIndexInfo.buildKey(classes[otherClassIdx].getClassname(),
									baseAttributeName);
							rv = this.infoMap.get(otherKey);
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("getInfo() auto-navigate lookup: key=" + otherKey + " info=" + rv);
							}
						}

						// Find the source attribute name
						if (rv != null) {

							ColumnDescriptor sourceIdColumnDescriptor = DatabaseInfoUtilities.findColumnDescriptor(sourceClassInfo,
									sourceIdColumnName);
							String sourceIdAttributeName = (sourceIdColumnDescriptor == null) ? null
									: sourceIdColumnDescriptor.getName();

							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("getInfo() find ID: columnName=" + sourceIdColumnName
										+ " attributeName=" + sourceIdAttributeName);
							}

							if (sourceIdAttributeName != null) {
								// This call mutates the shared info object, recording the source
								// class's ID attribute on it.
								rv.setIdColumn(sourceClassInfo.getBusinessClass(),
										sourceAttributeName,
										sourceIdAttributeName);

								// Update map with new key.
								this.infoMap.put(key, rv);
							}
						}
					}
				}
			}
		}

		return rv;
	}

	/**
	 * Return true if the persistence event type is handled by this
	 * configuration.
	 * @param eventType The persistence event type.
	 */
	public boolean isHandled(PersistenceEventType eventType) {
		Map map = getMap(eventType);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("isHandled(): eventType=" + eventType + " map=" + map);
		}
		// A null map means no enabled info synchronizes on this event type.
		return (map != null);
	}

	/**
	 * Return unmodifiable set of substring index information for persistable business class
	 * and persistence event type, or null.
	 * @param businessClass The identifier persistable class.
	 * @param eventType The persistence event type.
	 */
	public Set<SubStringIndexInfo> getInfos(Class businessClass, PersistenceEventType eventType) {
		Map map = getMap(eventType);
		Set set = (map == null) ? null : (Set) map.get(businessClass);
		// A read-only view is returned; the underlying set can still change.
		return (set == null) ? null : Collections.unmodifiableSet(set);
	}

	/**
	 * Return string representation of configuration.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getName()).append("{infoMap=").append(this.infoMap);
		sb.append(",defaultMap=").append(this.defaultMap).append("}");
		return sb.toString();
	}

	/**
	 * Return map for specified persistence event.
	 * @param eventType The persistence event type.
	 */
	private Map<Class, Set<SubStringIndexInfo>> getMap(PersistenceEventType eventType) {
		Map<Class, Set<SubStringIndexInfo>> rv = null;
		switch (eventType) {
			case Insert:
				rv = this.insertSynchronizeMap;
				break;
			case Update:
				rv = this.updateSynchronizeMap;
				break;
			case Remove:
				rv = this.removeSynchronizeMap;
				break;
		}
		return rv;
	}

}
