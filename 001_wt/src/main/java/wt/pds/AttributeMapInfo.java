/*
 * Caches, per class name, a nine-slot Object array holding the select attribute-to-position map
 * and column list, the insert and update position maps, a prebuilt INSERT and two UPDATE
 * statements, the access control column builders and a sequence-column flag. Public getters go
 * through the synchronized getInfo and the lazy getSelectInfo, getInsertUpdateInfo and
 * getAccessControlInfo, which build their slots on first use and null them again if building
 * throws. Insert and update data need setPds to have been called first, since building them asks
 * the pds about LOB locators. Until setAccessControlConfigurationComplete is called, the surrogate
 * class's select data and every class's access control builders are cleared right after each read,
 * so they are rebuilt on the next call. When enforcement is on, the surrogate class's select data
 * is narrowed to its surrogate attributes only.
 */
package wt.pds;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.dataservice.DataServiceFactory;
import wt.fc.Persistable;
import wt.introspection.AliasDescriptor;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pom.PersistenceException;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * This class caches, per class, the attribute index maps and the
 * INSERT/SELECT/UPDATE data, including the access control column builders.
 */

public class AttributeMapInfo {
    static final private String RESOURCE = "wt.pds.pdsResource";
    static final private String CLASSNAME = AttributeMapInfo.class.getName();
    /**
     * Class name to its Object[INFO_SIZE] array; entries are created only inside the synchronized
     * getInfo and are never removed, only individual slots are reset.
     */
    private Hashtable map = new Hashtable();
    private SQLDatabasePds pds;
    private final static Logger MAPPING_LOGGER = LogR.getLogger("wt.pom.mapping");
  	private final static Logger LOGGER = LogR.getLogger("wt.pom.accessControl");
    /**
     * Slot positions within each per-class info array; INFO_SIZE must stay one greater than the
     * largest of them.
     */
    private static final int SELECT_MAP_INDEX = 0;
    private static final int SELECT_COLUMN_INDEX = 1;
    private static final int UPDATE_MAP_INDEX = 2;
    private static final int INSERT_MAP_INDEX = 3;
    private static final int ACCESS_CONTROL_INDEX = 4;
    private static final int INSERT_STATEMENT_INDEX = 5;
    private static final int UPDATE_STATEMENT_INDEX = 6;
    private static final int UPDATE_STATEMENT_N0_MODIFYSTAMP_INDEX = 7;
    private static final int CONTAIN_SEQUENCE_COLUMN_INDEX = 8;
    private static final int INFO_SIZE = 9;
    /**
     * Defaults to true and is overwritten once from the wt.access.enforce property in the static
     * block below.
     */
    protected  static  boolean ACCESS_ENFORCE = true;
    /**
     * Filled once, under the class lock, by getSurrogateClassSurrogateAttributes and shared by all
     * instances.
     */
    private static Hashtable ACCESSCONTROL_ATTRIBUTEALIAS = null;

    private static final DMLGenerator DMLGENERATOR = (DMLGenerator)DataServiceFactory.getDefault().get(DMLGenerator.class);

    /**
     * Volatile so a value set by one thread is seen by getters that read it without holding a
     * lock.
     */
    private static volatile boolean accessControlConfigurationComplete = false;

    static {
        // If reading the property throws, the stack trace is printed and ACCESS_ENFORCE keeps its
        // default of true.
        try 
		{
            ACCESS_ENFORCE = WTProperties.getLocalProperties().getProperty( "wt.access.enforce", ACCESS_ENFORCE );
        } 
		catch (Throwable t) 
		{
			t.printStackTrace();
        }        
    }

    /**
     * Loads the surrogate class's own attribute table on first call; with enforcement off it
     * stores an empty table, so every lookup returns null and buildAccessControlMap falls back to
     * the attribute name itself.
     */
    private static Hashtable getSurrogateClassSurrogateAttributes()
            throws WTException {
        synchronized (AttributeMapInfo.class) {
            if (ACCESSCONTROL_ATTRIBUTEALIAS == null) {
                if (ACCESS_ENFORCE) {
                    ACCESSCONTROL_ATTRIBUTEALIAS = AccessControlHelper.manager.
                            getSurrogateAttributes(AccessControlHelper.
                            SURROGATE_CLASS);

                } else {
                    ACCESSCONTROL_ATTRIBUTEALIAS = new Hashtable();
                }
            }
        }
        return ACCESSCONTROL_ATTRIBUTEALIAS;
    }

    /**
     *  Marks the access control configuration as complete, so that the
     *  access control data cached by this class is kept from now on.
     */
    public static void setAccessControlConfigurationComplete() {
        accessControlConfigurationComplete = true;
        LOGGER.info("setAccessControlConfigurationComplete()");
    }

    /**
     * Access to the section pds
     *
     * @return section pds
     */
    public SQLDatabasePds getPds() {
        return pds;
    }

    /**
     * Set the section pds
     */
    public void setPds(SQLDatabasePds pds) throws WTPropertyVetoException {
        // Must be set before any insert or update data is built, because buildInsertUpdateMap
        // calls pds.isLobLocator.
        this.pds = pds;
    }

    /**
     * Only the column slot is nulled here, but getSelectInfo rebuilds both select slots when
     * either is null; the caller still receives the array built on this call.
     */
    public ColumnDescriptor[] getColumnDescriptors(final ClassInfo classInfo)
            throws PersistenceException {
        Object[] info = getSelectInfo(classInfo);
        ColumnDescriptor[] _ret = (ColumnDescriptor[]) info[SELECT_COLUMN_INDEX];
        // If this is the surrogate class and access control domains have not
        // been configured yet then clear the cache. It will be built on the
        // next query.
        if (!accessControlConfigurationComplete &&
            classInfo.getClassname().equals
            (AccessControlHelper.SURROGATE_CLASS.getName())) {
            info[SELECT_COLUMN_INDEX] = null;
            LOGGER.info("getColumnDescriptors(): clearing cache");
        }
        return _ret;
    }

    /**
     * A null class gives null rather than an exception; introspection failures are rethrown
     * wrapped in PersistenceException.
     */
    public ColumnDescriptor[] getColumnDescriptors(Class businessClass)
            throws PersistenceException {
        ColumnDescriptor[] cols = null;
        try {
            if (businessClass != null) {
                cols = getColumnDescriptors(WTIntrospector.getClassInfo(
                        businessClass));
            }
        } catch (WTIntrospectionException wte) {
            throw new PersistenceException(wte);
        }
        return cols;
    }

    /**
     * Keys are the class name plus the dotted attribute path, values are 1-based positions
     * matching the array returned by getColumnDescriptors.
     */
    public Map getAttributeIndexMap(ClassInfo classInfo)
            throws PersistenceException {
        Object[] info = getSelectInfo(classInfo);
        Map _ret = (Map) info[SELECT_MAP_INDEX];
        //If this is the surrogate class and access control domains have not been configured yet then clear the cache. It will be built on the next query.
        if (!accessControlConfigurationComplete &&
            classInfo.getClassname().equals
            (AccessControlHelper.SURROGATE_CLASS.getName())) {
            info[SELECT_MAP_INDEX] = null;
            LOGGER.info("getAttributeIndexMap(): clearing cache");
        }
        return _ret;
    }

    public Map getAttributeIndexMap(Class businessClass)
            throws PersistenceException {
        Map map = null;
        try {
            if (businessClass != null) {
                map = getAttributeIndexMap(WTIntrospector.getClassInfo(
                        businessClass));
            }
        } catch (WTIntrospectionException wte) {
            throw new PersistenceException(wte);
        }
        return map;
    }

    /**
     * Values are 1-based positions in the order the updatable columns appear in the update
     * statement's SET list.
     */
    public Map getUpdateAttributeIndexMap(ClassInfo classInfo)
            throws PersistenceException {
        Object[] info = getInsertUpdateInfo(classInfo);
        return (Map) info[UPDATE_MAP_INDEX];
    }

    /**
     * Unlike the select getters, the clearing here applies to every class, not just the surrogate
     * class, until configuration is complete.
     */
    public ColumnBuilder[] getAccessControlColumnBuilders(ClassInfo classInfo)
            throws PersistenceException {
        Object[] info = getAccessControlInfo(classInfo);
        ColumnBuilder _ret[] = (ColumnBuilder[]) info[ACCESS_CONTROL_INDEX];
        // If access control domains have not been configured yet clear the
        // cache. It will be rebuilt on the next query.
        if (!accessControlConfigurationComplete) {
            info[ACCESS_CONTROL_INDEX] = null;
            LOGGER.info("getAccessControlColumnBuilders(): clearing cache");
        }
        return _ret;
    }

    public Map getInsertAttributeIndexMap(ClassInfo classInfo)
            throws PersistenceException {
        // Null for classes that are not Persistable, since buildInsertUpdateMap creates no insert
        // map for them.
        Object[] info = getInsertUpdateInfo(classInfo);
        return (Map) info[INSERT_MAP_INDEX];
    }

    public String getInsertStatement(ClassInfo cinfo)
            throws PersistenceException {
        return (String) (getInsertUpdateInfo(cinfo))[INSERT_STATEMENT_INDEX];
    }

    /**
     * True selects the statement that sets both updateStamp and modifyStamp; false selects the one
     * built with the modifyStamp slot cleared.
     */
    public String getUpdateStatement(ClassInfo cinfo, boolean modifyStamp)
            throws PersistenceException {
        return (String) (getInsertUpdateInfo(cinfo))[(modifyStamp ?
                UPDATE_STATEMENT_INDEX : UPDATE_STATEMENT_N0_MODIFYSTAMP_INDEX)];
    }

    /**
     * Reads the slot without building anything, so this returns false until insert and update data
     * for the class has been built by another getter.
     */
    public boolean containSequenceColumn(ClassInfo classInfo)
            throws PersistenceException {
        return ((Boolean) (getInfo(classInfo))
                [CONTAIN_SEQUENCE_COLUMN_INDEX]).booleanValue();
    }

    /**
     * Creates the array with every slot null except the sequence flag, set to FALSE; synchronized
     * so two threads cannot store separate arrays for the same class.
     */
    private synchronized Object[] getInfo(ClassInfo classInfo)
            throws PersistenceException {
        String cls = classInfo.getClassname();

        Object[] pair = (Object[]) map.get(cls);
        if (pair == null) {
            pair = new Object[INFO_SIZE];
            pair[CONTAIN_SEQUENCE_COLUMN_INDEX] = Boolean.FALSE;
            map.put(cls, pair);
        }
        return pair;
    }

    /**
     * If building throws, the finally block resets both slots, so a partly filled map is never
     * served; the exception still propagates.
     */
    private synchronized Object[] getSelectInfo(ClassInfo classInfo)
            throws PersistenceException {
        Object[] info = getInfo(classInfo);
        // If you need one, you might as well get them all now
        if ((info[SELECT_MAP_INDEX] == null) ||
                (info[SELECT_COLUMN_INDEX] == null)) {
            boolean complete = false;
            try {
                buildSelectMap(classInfo, info);
                complete = true;
            }
            finally {
                if (!complete) {
                    info[SELECT_MAP_INDEX] = null;
                    info[SELECT_COLUMN_INDEX] = null;
                }
            }
        }
        return info;
    }

    private synchronized Object[] getInsertUpdateInfo(ClassInfo classInfo)
            throws PersistenceException {
        Object[] info = getInfo(classInfo);
        // If you need one, you might as well get them all now
        if ((info[UPDATE_MAP_INDEX] == null)) {
            boolean complete = false;
            try {
                buildInsertUpdateMap(classInfo, info);
                complete = true;
            }
            finally {
                if (!complete) {
                    info[UPDATE_MAP_INDEX] = null;
                }
            }
        }
        return info;
    }

    /**
     * Same build-once-or-reset pattern as getSelectInfo, for the builders slot alone.
     */
    private synchronized Object[] getAccessControlInfo(ClassInfo classInfo)
            throws PersistenceException {
        Object[] info = getInfo(classInfo);
        if ((info[ACCESS_CONTROL_INDEX] == null)) {
            boolean complete = false;
            try {
                buildAccessControlMap(classInfo, info);
                complete = true;
            }
            finally {
                if (!complete) {
                    info[ACCESS_CONTROL_INDEX] = null;
                }
            }
        }
        return info;
    }

    /**
     * The classname column always takes array slot 0 and position 1; the other columns take slots
     * 1, 2 and so on in their given order, each mapped to slot plus one. Example: columns [a,
     * classname, b] give a at slot 1 with position 2, classname at slot 0 with position 1, and b
     * at slot 2 with position 3.
     */
    private void buildSelectMap(ClassInfo classInfo, Object[] info)
            throws PersistenceException {
        String cls = classInfo.getClassname();
        ColumnDescriptor[] validcols = DatabaseInfoUtilities.
                getValidColumnDescriptors(classInfo);
        ColumnDescriptor[] validcols2 = new ColumnDescriptor[validcols.length];

        // A capacity of 2n+1 with load factor 0.5 gives a threshold of at least n, so the n
        // entries fit without a rehash.
        HashMap selectMap = new HashMap(validcols.length * 2 + 1, 0.5f);
        // Both structures are stored before they are filled, so the finally block in getSelectInfo
        // can discard them if the loop fails.
        info[SELECT_MAP_INDEX] = selectMap;
        info[SELECT_COLUMN_INDEX] = validcols2;
        int count = 1;

        for (int i = 0; i < validcols.length; i++) {
            //create mapped attr, replace special characters '>'
            String attributeName = (cls + "." + validcols[i].getName()).
                    replace('>', '.');
            Integer index;

            if (validcols[i].getName().equals(
                    "thePersistInfo.theObjectIdentifier.classname")) {
                validcols2[0] = validcols[i];
                index = new Integer(1);
            } else {
                validcols2[count] = validcols[i];
                count++;
                index = new Integer(count);
            }

            if (MAPPING_LOGGER.isInfoEnabled()) {
                MAPPING_LOGGER.info("Add select attribute:" + attributeName +
                                    " " + index);
            }

            selectMap.put(attributeName.intern(), index);
        }
        ColumnDescriptor[] desc = null;
        if (ACCESS_ENFORCE) {
            try {

                Class surrogateClass = AccessControlHelper.SURROGATE_CLASS;

                // If this is the surrogate class.
                if (surrogateClass.getName().equals(cls)) {
                    processAccessControlSurrogate(surrogateClass, selectMap,
                                                  validcols2, info);
                }
            } catch (WTException e) {
                throw new PersistenceException(e);
            }
        }
    }

    private void buildInsertUpdateMap(ClassInfo classInfo, Object[] info)
            throws PersistenceException {
        // A non-Persistable class gets no insert map and no statements; only the update map is
        // filled, plus one extra entry keyed by the class name.
        boolean notPersistable = false;

        try {
            notPersistable = !Persistable.class.isAssignableFrom(classInfo.
                    getBusinessClass());
        } catch (WTIntrospectionException wte) {
            throw new PersistenceException(wte);
        }

        String cls = classInfo.getClassname();
        ColumnDescriptor[] validcols = DatabaseInfoUtilities.
                getBaseColumnDescriptors(classInfo);
        ColumnDescriptor cd_upstamp = null;
        ColumnDescriptor cd_modstamp = null;
        ColumnDescriptor[] validcols_update = new
                                              ColumnDescriptor[validcols.length];
        ColumnDescriptor[] validcols_insert = new
                                              ColumnDescriptor[validcols.length];

        HashMap updMap = new HashMap(validcols.length * 2 + 1, 0.5f);
        HashMap instMap = notPersistable ? null
                          : new HashMap(validcols.length * 2 + 1, 0.5f);
        info[UPDATE_MAP_INDEX] = updMap;
        info[INSERT_MAP_INDEX] = instMap;
        int updateCount = 0;
        int insertRawIndex = 0;
        int insertIndex = 0;
        for (int i = 0; i < validcols.length; i++) {
            String columnName = validcols[i].getName();
            // Columns needing special handling that should not be in map
            if (columnName.equals("thePersistInfo.theObjectIdentifier.id") ||
                    columnName.equals("thePersistInfo.updateCount") ||
                    columnName.equals(
                    "thePersistInfo.theObjectIdentifier.classname") ||
                    (validcols[i] instanceof AliasDescriptor)) {
                continue;
            } else if (columnName.equals("thePersistInfo.updateStamp")) {
                cd_upstamp = validcols[i];
                continue;
            } else if (columnName.equals("thePersistInfo.modifyStamp")) {
                cd_modstamp = validcols[i];
                continue;
            } else if (columnName.equals("thePersistInfo.createStamp")) {
                continue;
            } else {
                // Here only the column name has '>' replaced, whereas buildSelectMap applies the
                // replace to the whole key.
                String attributeName = cls + "." + columnName.replace('>', '.');
                if (!notPersistable) {
                    validcols_insert[insertRawIndex] = validcols[i];
                    insertRawIndex++;
                    //exclude SEQUENCE_ID
                    if (validcols[i].getSQLType() != -766) {
                        insertIndex++;
                        if (MAPPING_LOGGER.isInfoEnabled()) {
                            MAPPING_LOGGER.info("Add insert attribute:" +
                                                attributeName + " " +
                                                insertIndex);
                        }
                        instMap.put(attributeName.intern(),
                                    new Integer(insertIndex));
                    } else //contain SEQUENCE_ID attribute
                    {
                        info[CONTAIN_SEQUENCE_COLUMN_INDEX] = Boolean.TRUE;
                    }
                }
                //don't make LOB as updatable and exclude from where clause
                if (validcols[i].isUpdatable() &&
                    !pds.isLobLocator(validcols[i])) {
                    validcols_update[updateCount] = validcols[i];
                    updateCount++;

                    if (MAPPING_LOGGER.isInfoEnabled()) {
                        MAPPING_LOGGER.info("Add update attribute:" +
                                            attributeName + " " +
                                            updateCount);
                    }
                    updMap.put(attributeName.intern(), new Integer(updateCount));
                }
            }
        }
        // The class name key gets the position after the last update column. Example: three
        // updatable columns map the class name to 4.
        if (notPersistable) {
            updMap.put(cls, new Integer(updateCount + 1));
        } else {
            info[INSERT_STATEMENT_INDEX] = DMLGENERATOR.
                    buildInsertStatement(classInfo, validcols_insert);
            // The array has room for the two stamps, because they were skipped in the loop.
            // Example: with three update columns, updateStamp goes to slot 3 and modifyStamp to
            // slot 4.
            validcols_update[updateCount] = cd_upstamp;
            updateCount++;
            validcols_update[updateCount] = cd_modstamp;
            info[UPDATE_STATEMENT_INDEX] = DMLGENERATOR.
                    buildUpdateStatement(classInfo, validcols_update);
            // The second statement is built from the same array after the modifyStamp slot is
            // cleared, which gives the variant without modifyStamp.
            validcols_update[updateCount] = null;
            info[UPDATE_STATEMENT_N0_MODIFYSTAMP_INDEX] = DMLGENERATOR.
                    buildUpdateStatement(classInfo, validcols_update);
        }
    }

    /**
     * Builds one column builder per select column of the surrogate class, which with enforcement
     * on is its narrowed column list. Before configuration is complete, the call to
     * getColumnDescriptors also clears the surrogate's cached columns.
     */
    private void buildAccessControlMap(ClassInfo classInfo, Object[] info)
            throws PersistenceException {
        try {
            ColumnDescriptor[] instDescs = getColumnDescriptors(
                    AccessControlHelper.SURROGATE_CLASS);

            // One column builder for each column of the surrogate class.
            ColumnBuilder[] builders = new ColumnBuilder[instDescs.length];

            // Attributes : Hashtable  Surrogate ->
            // Default access control surrogate attribute name
            Hashtable hashtableOfAttributes = AccessControlHelper.manager.
                    getSurrogateAttributes(classInfo.getBusinessClass());

            // Stored before the loop so getAccessControlInfo can null the slot if any lookup below
            // throws.
            info[ACCESS_CONTROL_INDEX] = builders;
            if (MAPPING_LOGGER.isInfoEnabled()) {
                MAPPING_LOGGER.info("buildAccessControlMap(): classInfo=" +
                                    classInfo + " attributes=" +
                                    hashtableOfAttributes);
            }

            Hashtable netmarketsDefaultHashtable = null;

            for (int i = 0; i < instDescs.length; i++) {
                //attribute name.
                String attributeName = instDescs[i].getName();
                // Get the target attribute name for this class if available.
                // If not found, the surrogate class' own mapping (or the
                // attribute name itself) is used with a null column.
                String netmarketsAttChoicesAttName =
                        hashtableOfAttributes == null ? null
                        : (String) hashtableOfAttributes.get(attributeName);
                if (MAPPING_LOGGER.isDebugEnabled()) {
                    MAPPING_LOGGER.debug("buildAccessControlMap(): attribute=" +
                                         attributeName +
                                         " targetAttribute=" +
                                         netmarketsAttChoicesAttName);
                }
                // With no class-specific target, the name comes from the surrogate class's own
                // table, or else is the attribute name itself, and a null column builder is made
                // over the surrogate class's column; a class-specific target instead gets a basic
                // builder over this class's column.
                if (netmarketsAttChoicesAttName == null) {
                    if (netmarketsDefaultHashtable == null) {
                        netmarketsDefaultHashtable =
                                getSurrogateClassSurrogateAttributes();
                    }
                    netmarketsAttChoicesAttName = (String)
                                                  netmarketsDefaultHashtable.
                                                  get(attributeName);
                    if (netmarketsAttChoicesAttName == null) {
                        netmarketsAttChoicesAttName = attributeName;
                    }
                    builders[i] = new NullColumnBuilder(DatabaseInfoUtilities.
                            getValidColumnDescriptor(AccessControlHelper.
                                                     SURROGATE_CLASS,
                                                     netmarketsAttChoicesAttName));
                } else {
                    builders[i] = new BasicColumnBuilder(DatabaseInfoUtilities.
                            getValidColumnDescriptor(classInfo,
                            netmarketsAttChoicesAttName));
                }
            }
        } catch (PersistenceException p) {
            // PersistenceException is rethrown unchanged; other WTExceptions are wrapped.
            throw p;
        } catch (WTException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Narrows the select data of the surrogate class to the keys of its surrogate attribute table.
     * Each key is looked up in the full select map, and its descriptor is copied into a new array
     * numbered 1 onward in the table's enumeration order. Example: keys k1 then k2, with full
     * positions 5 and 2, give descriptors from slots 4 and 1, mapped to 1 and 2.
     */
    private void processAccessControlSurrogate(Class surrogateClass,
                                               Map selectMap,
                                               ColumnDescriptor[]
                                               selectColumnDescriptors,
                                               Object[] info)
            throws
            WTException {
        String className = surrogateClass.getName();

        Hashtable accessControlSurrogateAttributes =
                AccessControlHelper.manager.
                getSurrogateAttributes(surrogateClass);
        final int tableSize = accessControlSurrogateAttributes.size();

        ColumnDescriptor[] surrogateColumnDescriptors = new
                ColumnDescriptor[tableSize];
        HashMap surrogateMap =
                new HashMap(surrogateColumnDescriptors.length * 2 + 1, 0.5f);

        // The set of keys in the access control.
        final Enumeration e = accessControlSurrogateAttributes.keys();
        for (int i = 0; i < tableSize; i++) {
            // class name + "." + surrogate attribute name
            final String attributeName = className + "." + (String) e.
                    nextElement();
            // The minus one turns a 1-based position into an array slot; this matches because
            // buildSelectMap put each column at slot position minus one.
            surrogateColumnDescriptors[i] = selectColumnDescriptors[
                    ((Integer) selectMap.get(attributeName)).intValue() - 1];
            // Unlike buildSelectMap, these keys are not interned and not passed through the '>'
            // replacement.
            surrogateMap.put(attributeName, new Integer(i + 1));
        }

        info[SELECT_MAP_INDEX] = surrogateMap;
        info[SELECT_COLUMN_INDEX] = surrogateColumnDescriptors;
    }
}
