package wt.introspection;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GenAsDatastoreSequence;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.StringCase;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.dataservice.ReservedWords;
import wt.fc.ObjectMappable;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.log4j.LogR;
import wt.util.CaseKind;

/**
 * Gives the metadata (ClassInfo) of classes. The metadata is read by reflection from the generation
 * annotations (GenAsPersistable, GenAsBinaryLink, GenAsObjectMappable, ...) that the class and its
 * supertypes carry, and is cached per class. The columns are those that the class's
 * writeExternal(PersistentStoreIfc) stores (see ColumnRecorder), with what the annotations say of
 * them. The table of a class is named as its TableProperties say, else after the class's simple
 * name; a column is named as its ColumnProperties say, else after its attribute path.
 */
public final class WTIntrospector {

    private static final Logger logger = LogR.getLogger(WTIntrospector.class.getName());
    private static final String RESOURCE = introspectionResource.class.getName();
    /** Longest column name built from an attribute path. */
    private static final int MAX_COLUMN_NAME = 30;
    /** The short names of the references whose id column the services name so (idA3A5, ...) */
    private static final Map<String, String> ID_ALIASES = Map.of("roleAObjectRef", "A5", "roleBObjectRef", "B5",
            "iterationInfo.predecessor", "C2");
    /**
     * The columns that the services' own SQL names otherwise than their attribute path gives, in
     * the tables of a class and its subclasses (class.path = column): the template and the
     * container's class of a workflow process or activity, the requester of a block or process,
     * the source and business object of a work item.
     */
    private static final Map<String, String> NAMED_COLUMNS = Map.of("WfExecutionObject.template.key.id", "idA3A5",
            "WfExecutionObject.containerReference.key.classname", "classnamekeycontainerReferen",
            "WfContainer.requesterRef.key.id", "idA3A6", "WfContainer.requesterRef.key.classname", "classnamekeyA6",
            "WorkItem.source.key.id", "idA3A4", "WorkItem.primaryBusinessObject.key.classname", "classnamekeyB4");
    /** Upper limit of a String property whose constraints give none. */
    private static final int DEFAULT_STRING_UPPER_LIMIT = 200;

    /**
     * build may call getClassInfo again for other classes on the same thread while holding this
     * lock; the monitor is reentrant, so this works.
     */
    private static final Map<Class<?>, ClassInfo> CACHE = new ConcurrentHashMap<Class<?>, ClassInfo>();
    private static volatile Collection<ClassInfo> allInfos;
    /**
     * Guarded by the WTIntrospector.class monitor.
     */
    private static boolean scanning;

    private WTIntrospector() {
    }

    public static ClassInfo getClassInfo(String classname) throws WTIntrospectionException {
        return getClassInfo(loadClass(classname));
    }

    public static ClassInfo getClassInfo(Class clazz) throws WTIntrospectionException {
        if (clazz == null) {
            throw new WTIntrospectionException(RESOURCE, introspectionResource.CLASS_NOT_FOUND, new Object[] { null });
        }
        ClassInfo info = CACHE.get(clazz);
        if (info == null) {
            // Double-checked. Infos are built one at a time under the lock. A build that throws
            // caches nothing, so the next call tries again.
            synchronized (CACHE) {
                info = CACHE.get(clazz);
                if (info == null) {
                    info = build(clazz);
                    // Put only after the build finishes, so a class is absent from CACHE, and from
                    // the partial list of a scan, while its own info is being built.
                    CACHE.put(clazz, info);
                }
            }
        }
        return info;
    }

    public static LinkInfo getLinkInfo(String classname) throws WTIntrospectionException {
        return getLinkInfo(loadClass(classname));
    }

    public static LinkInfo getLinkInfo(Class clazz) throws WTIntrospectionException {
        ClassInfo info = getClassInfo(clazz);
        // Only classes with GenAsBinaryLink, or foreign key links found through a holder, get a
        // LinkInfo.
        if (!(info instanceof LinkInfo)) {
            throw new WTIntrospectionException(RESOURCE, introspectionResource.NOT_A_LINK, new Object[] { info.getClassname() });
        }
        return (LinkInfo) info;
    }

    /**
     * @param attributeName a class name followed by an attribute path, e.g.
     *        "wt.part.WTPart.thePersistInfo.createStamp"
     * @return the info of the longest leading part that names a class
     */
    public static ClassInfo getClassInfoByAttribute(String attributeName) throws WTIntrospectionException {
        // For "wt.part.WTPart.thePersistInfo.createStamp" the loop tries
        // "wt.part.WTPart.thePersistInfo", then "wt.part.WTPart". A name without a dot past its
        // first character is reported as not found.
        String name = attributeName;
        for (int dot = name.lastIndexOf('.'); dot > 0; dot = name.lastIndexOf('.')) {
            name = name.substring(0, dot);
            try {
                return getClassInfo(Class.forName(name, false, WTIntrospector.class.getClassLoader()));
            } catch (ClassNotFoundException e) {
                // try the next shorter prefix
            }
        }
        throw new WTIntrospectionException(RESOURCE, introspectionResource.CLASS_NOT_FOUND, new Object[] { attributeName });
    }

    private static Class<?> loadClass(String classname) throws WTIntrospectionException {
        try {
            // Loaded without initialization, so introspection runs no static initializers. A class
            // that exists but cannot be linked is reported as not found.
            return Class.forName(classname, false, WTIntrospector.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            throw new WTIntrospectionException(e, RESOURCE, introspectionResource.CLASS_NOT_FOUND, new Object[] { classname });
        }
    }

    /**
     * @return the infos of all generated classes (and their subclasses) and persistable classes found beside this class (in
     *         the same directory tree or jar), read once
     */
    static Collection<ClassInfo> getAllClassInfos() throws WTIntrospectionException {
        if (allInfos == null) {
            synchronized (WTIntrospector.class) {
                // Building an info can ask for all infos again (storingClass, interfaceColumns,
                // knownOrAll). The scanning thread re-enters the monitor and gets a snapshot of
                // what is built so far instead of starting another scan. Other threads wait here
                // until the scan ends.
                if (scanning) {
                    // asked again while the scan builds the infos: those built so far
                    return new ArrayList<ClassInfo>(CACHE.values());
                }
                if (allInfos == null) {
                    scanning = true;
                    try {
                        List<ClassInfo> infos = new ArrayList<ClassInfo>();
                        for (Class<?> c : scanGeneratedClasses()) {
                            try {
                                // One failing class is logged and left out, so the rest are still
                                // listed.
                                infos.add(getClassInfo(c));
                            } catch (WTIntrospectionException | RuntimeException | LinkageError e) {
                                logger.error("No class information for " + c.getName(), e);
                            }
                        }
                        // Published only when complete. If the scan throws, allInfos stays null
                        // and the next call scans again.
                        allInfos = infos;
                    } finally {
                        scanning = false;
                    }
                }
            }
        }
        return allInfos;
    }

    private static Set<Class<?>> scanGeneratedClasses() {
        Set<Class<?>> found = new LinkedHashSet<Class<?>>();
        List<String> names = new ArrayList<String>();
        try {
            // Only this class's own code source is listed (one directory or one jar); classes
            // elsewhere on the classpath are never found here.
            URL location = WTIntrospector.class.getProtectionDomain().getCodeSource().getLocation();
            File root = new File(location.toURI());
            if (root.isDirectory()) {
                listClasses(root, "", names);
            } else {
                try (JarFile jar = new JarFile(root)) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        String entry = e.nextElement().getName();
                        if (entry.endsWith(".class")) {
                            // "wt/fc/Foo.class" becomes "wt.fc.Foo"; 6 is the length of ".class".
                            names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException | RuntimeException e) {
            // A listing failure is logged, and the scan continues with the names read so far. The
            // resulting list, possibly empty, is kept for good.
            logger.error("Cannot list the generated classes", e);
        }
        ClassLoader loader = WTIntrospector.class.getClassLoader();
        for (String name : names) {
            // Nested classes are skipped.
            if (name.indexOf('$') >= 0) {
                continue;
            }
            try {
                Class<?> c = Class.forName(name, false, loader);
                // Concrete persistables without annotations are included because storingClass and
                // interfaceColumns search this list. Foreign key link classes are left out here
                // and added below through their holders' foreign keys.
                if (isGenerated(c) || hasGeneratedSupertype(c)
                        || (!c.isInterface() && !java.lang.reflect.Modifier.isAbstract(c.getModifiers())
                                && wt.fc.Persistable.class.isAssignableFrom(c) && !isForeignKeyLinkClass(c))) { // written persistables too: interfaceColumns reads them
                    found.add(c);
                    for (GeneratedForeignKey fk : foreignKeys(c)) {
                        try {
                            // A link class is expected in the holder's package, under the name
                            // that linkName gives.
                            found.add(Class.forName(c.getPackage().getName() + "." + linkName(fk), false, loader));
                        } catch (ClassNotFoundException e) {
                            logger.debug("No link class for foreign key " + linkName(fk) + " of " + name);
                        }
                    }
                }
            } catch (ClassNotFoundException | LinkageError e) {
                logger.debug("Skipped " + name + ": " + e);
            }
        }
        return found;
    }

    private static void listClasses(File dir, String prefix, List<String> names) {
        File[] files = dir.listFiles();
        // A directory that cannot be read gives null and is skipped.
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                listClasses(f, prefix + f.getName() + ".", names);
            } else if (f.getName().endsWith(".class")) {
                names.add(prefix + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }

    private static boolean hasGeneratedSupertype(Class<?> c) {
        for (Class<?> type : hierarchy(c)) {
            if (isGenerated(type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isGenerated(Class<?> c) {
        return c.isAnnotationPresent(GenAsPersistable.class) || c.isAnnotationPresent(GenAsBinaryLink.class)
                || c.isAnnotationPresent(GenAsObjectMappable.class) || c.isAnnotationPresent(GenAsUnPersistable.class);
    }

    /* ---------------------------------------------------------------- building */

    private static ClassInfo build(Class<?> clazz) throws WTIntrospectionException {
        GenAsBinaryLink link = clazz.getAnnotation(GenAsBinaryLink.class);
        ClassInfo info;
        if (link != null) {
            GeneratedRole a = role(clazz, true);
            GeneratedRole b = role(clazz, false);
            // a foreign key link declared as a binary link: my role's class holds the other role's reference
            boolean foreignKey = isForeignKeyLinkClass(clazz);
            LinkInfo linkInfo = new LinkInfo(clazz, !foreignKey, foreignKey ? (link.myRoleIsRoleA() ? b : a).name() : null);
            // The roles are made after the LinkInfo because each one needs it.
            linkInfo.setRoles(new RoleDescriptor(a.name(), a.type(), linkInfo, true, a.autoNavigate(), a.cascade(), a.owner()),
                    new RoleDescriptor(b.name(), b.type(), linkInfo, false, b.autoNavigate(), b.cascade(), b.owner()));
            info = linkInfo;
        } else {
            // Without GenAsBinaryLink the class may still be a foreign key link, found through a
            // holder's GeneratedForeignKey or through its old-style role constants; otherwise it
            // is a plain class.
            info = buildForeignKeyLink(clazz);
            if (info == null) {
                info = new ClassInfo(clazz);
            }
        }
        GenAsDatastoreSequence sequence = clazz.getAnnotation(GenAsDatastoreSequence.class);
        if (sequence != null) {
            info.setValue("ObjectName", sequence.objectName());
        }
        List<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();
        // Types are visited nearest first, and addProperties skips names already present, so a
        // subclass's declaration of a property wins over a supertype's.
        for (Class<?> type : hierarchy(clazz)) {
            addProperties(info, type, columns);
        }
        // Columns learned from writeExternal replace the declared list; null keeps the declared
        // list.
        if (ObjectMappable.class.isAssignableFrom(clazz)) {
            List<ColumnDescriptor> written = writtenColumns(info, clazz, columns);
            if (written != null) {
                columns = written;
            }
        }
        // Applied after the written columns, so either list is renamed. Example: in a subclass of
        // WorkItem, "source.key.id" becomes "idA3A4".
        for (int i = 0; i < columns.size(); i++) {
            ColumnDescriptor cd = columns.get(i);
            String name = null;
            for (Class<?> type : hierarchy(clazz)) {
                name = name != null ? name : NAMED_COLUMNS.get(type.getSimpleName() + "." + cd.getName());
            }
            if (name != null) {
                columns.set(i, new ColumnDescriptor(cd.getName(), cd.getJavaType(), name, cd.getSQLType(), cd.getLength(),
                        cd.isRequired(), cd.isUpdatable(), cd.isIndexed(), cd.isUnique(), cd.getPropertyDescriptor(),
                        cd.getDefaultValue()));
            }
        }
        // Runs before the interface columns are added, so those borrowed columns are never
        // renamed.
        uniqueColumnNames(columns);
        // An interface or abstract class borrows one concrete implementer's columns for the
        // properties its getters expose. Paths it already has are not added twice.
        if (clazz.isInterface() || java.lang.reflect.Modifier.isAbstract(clazz.getModifiers())) {
            for (ColumnDescriptor cd : interfaceColumns(clazz)) {
                boolean known = false;
                for (ColumnDescriptor c : columns) {
                    known |= c.getName().equals(cd.getName());
                }
                if (!known) {
                    columns.add(cd);
                }
            }
        }
        if (info instanceof LinkInfo && !((LinkInfo) info).isLinkTable()) {
            // a foreign key link is stored in the table of the class that holds the reference
            // (the other role's), where the roles' references are the held reference and the row's own id
            LinkInfo fkLink = (LinkInfo) info;
            // The reference name names the referenced role, so the holder is the other role.
            // Example: if "master" is role A, the holder is role B.
            boolean holderIsA = !fkLink.isRoleA(fkLink.getReferenceName());
            if (link != null) {
                // An annotated foreign key link's reference to the held role is queried as
                // "<referenceName>Reference", the column name in the holder's table.
                fkLink.getPropertyDescriptor(holderIsA ? "roleBObjectRef" : "roleAObjectRef").setValue("QueryName", fkLink.getReferenceName() + "Reference");
            }
            RoleDescriptor holder = holderIsA ? fkLink.getRoleA() : fkLink.getRoleB();
            // The holder role's class may be an interface or abstract class; storingClass picks
            // the concrete class whose table holds the rows.
            DatabaseInfo held = getClassInfo(storingClass(holder.getValidClass())).getDatabaseInfo();
            // A fresh table over the holder's columns, so the aliases added below do not show in
            // the holder's own lookups.
            BaseTableInfo table = new BaseTableInfo(held.getBaseTableInfo().getTablename(), held.getBaseTableInfo().getColumnDescriptors());
            String reference = (String) fkLink.getPropertyDescriptor(holderIsA ? "roleBObjectRef" : "roleAObjectRef").getValue("QueryName");
            String own = holderIsA ? "roleAObjectRef" : "roleBObjectRef";
            String other = holderIsA ? "roleBObjectRef" : "roleAObjectRef";
            for (String key : new String[] { "id", "classname" }) {
                // If the holder's table has no such reference column, only the aliases for the
                // row's own id are added.
                ColumnDescriptor cd = table.getColumnDescriptor(reference + ".key." + key);
                if (cd != null) {
                    table.addAlias(other + ".key." + key, cd);
                }
                // The holder's role reference is the row itself: its id and classname are the
                // row's object identifier columns.
                table.addAlias(own + ".key." + key, table.getColumnDescriptor(Persistable.PERSIST_INFO + ".theObjectIdentifier." + key));
            }
            info.setDatabaseInfo(new DatabaseInfo(table, held.getViewInfo(), held.isAutoNavigate()));
        } else if (!columns.isEmpty() || isGenerated(clazz)) {
            BaseTableInfo table = new BaseTableInfo(tableName(clazz), columns.toArray(new ColumnDescriptor[columns.size()]));
            // Added after the table is built, so master-derived paths are lookups only and never
            // columns of the array.
            addMasterColumns(info, clazz, table);
            info.setDatabaseInfo(new DatabaseInfo(table, null, isAutoNavigate(clazz)));
        }
        return info;
    }

    /**
     * Makes the properties derived from the master ("master>number") found by a query of the
     * class: each is read through the function of the class's table that is named as its column
     * ("numbermaster") and gives the master's value (see schema.sql). They are no columns of the
     * table: a row is neither written nor read with them.
     */
    private static void addMasterColumns(ClassInfo info, Class<?> clazz, BaseTableInfo table) throws WTIntrospectionException {
        Class<?> master = null;
        for (Class<?> type : hierarchy(clazz)) {
            for (GeneratedForeignKey fk : foreignKeys(type)) {
                // The first foreign key whose role is named "master", nearest type first.
                if (master == null && "master".equals(fk.foreignKeyRole().name())) {
                    master = fk.foreignKeyRole().type();
                }
            }
        }
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            Object from = pd.getValue("DerivedFrom");
            if (master == null || !(from instanceof String) || !((String) from).startsWith("master>")) {
                continue;
            }
            String path = (String) from;
            DatabaseInfo masterInfo = getClassInfo(master).getDatabaseInfo();
            // substring(7) strips "master>": "master>number" becomes "number".
            ColumnDescriptor cd = masterInfo == null ? null : masterInfo.getBaseTableInfo().getColumnDescriptor(path.substring(7));
            if (cd != null) {
                // Found under the full "master>number", named from "master.number", which gives
                // "numbermaster". Never required, updatable, indexed or unique.
                table.addAlias(path, new ColumnDescriptor(path, cd.getJavaType(), columnName(path.replace('>', '.')), cd.getSQLType(),
                        cd.getLength(), false, false, false, false, pd, null));
            }
        }
    }

    /** @return the role as the link class declares it, or else as its nearest link superclass does */
    private static GeneratedRole role(Class<?> clazz, boolean roleA) {
        // Walks superclasses only, not interfaces, and takes the first declared role. Returns null
        // when no class in the chain declares one.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            GenAsBinaryLink l = c.getAnnotation(GenAsBinaryLink.class);
            GeneratedRole[] roles = l == null ? null : roleA ? l.roleA() : l.roleB();
            if (roles != null && roles.length > 0) {
                return roles[0];
            }
        }
        return null;
    }

    /**
     * @return the class in whose table the objects of the type are stored: the type itself, or for
     *         an interface or abstract class its topmost concrete persistable class
     */
    private static Class<?> storingClass(Class<?> type) throws WTIntrospectionException {
        if (!type.isInterface() && !java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
            return type;
        }
        for (ClassInfo candidate : getAllClassInfos()) {
            Class<?> c = candidate.getBusinessClass();
            // Skips abstract, non-persistable and foreign key link classes.
            if (!candidate.isConcrete() || !candidate.isPersistable() || !type.isAssignableFrom(c) || isForeignKeyLinkClass(c)) {
                continue;
            }
            boolean topmost = true;
            for (Class<?> s = c.getSuperclass(); s != null; s = s.getSuperclass()) {
                topmost &= !type.isAssignableFrom(s) || java.lang.reflect.Modifier.isAbstract(s.getModifiers());
            }
            if (topmost) {
                return c;
            }
        }
        return type;
    }

    /** @return the info of a link class named by a GeneratedForeignKey of a class of its package, or null */
    private static LinkInfo buildForeignKeyLink(Class<?> clazz) throws WTIntrospectionException {
        // Classes without a package are not foreign key links.
        if (clazz.getPackage() == null) {
            return null;
        }
        for (ClassInfo candidate : knownOrAll(clazz)) {
            Class<?> holder = candidate.getBusinessClass();
            // Same Package object, so the holder must come from the same package and loader.
            if (holder == clazz || holder.getPackage() != clazz.getPackage()) {
                continue;
            }
            for (GeneratedForeignKey fk : foreignKeys(holder)) {
                if (!linkName(fk).equals(clazz.getSimpleName())) {
                    continue;
                }
                ForeignKeyRole fkRole = fk.foreignKeyRole();
                LinkInfo linkInfo = new LinkInfo(clazz, false, fkRole.name());
                RoleDescriptor mine = null;
                RoleDescriptor other = null;
                boolean myRoleIsA = fk.myRoleIsRoleA();
                // My role is played by the holder class; it is never auto-navigated or owner, and
                // its cascade comes from the declaration.
                mine = new RoleDescriptor(fk.myRole().name(), holder, linkInfo, myRoleIsA, false, fk.myRole().cascade(), false);
                other = new RoleDescriptor(fkRole.name(), fkRole.type(), linkInfo, !myRoleIsA, fkRole.autoNavigate(),
                        fkRole.cascade(), fkRole.owner());
                if (myRoleIsA) {
                    linkInfo.setRoles(mine, other);
                } else {
                    linkInfo.setRoles(other, mine);
                }
                String refName = fkRole.name() + "Reference";
                Class<?> refType = fkRole.referenceType() == Object.class ? ObjectReference.class : fkRole.referenceType();
                // The foreign key role's reference is queried as "<role>Reference"; build resolves
                // that name against the holder's table.
                linkInfo.addPropertyDescriptor(descriptor(clazz, myRoleIsA ? "roleBObjectRef" : "roleAObjectRef", refType,
                        null, null, refName));
                // my role is the holder's row itself: a reference without a query name
                linkInfo.addPropertyDescriptor(descriptor(clazz, myRoleIsA ? "roleAObjectRef" : "roleBObjectRef",
                        ObjectReference.class, null, null, null));
                return linkInfo;
            }
        }
        // Only reached when no annotated holder names this class.
        return buildOldStyleForeignKeyLink(clazz);
    }

    /**
     * @return the info of a foreign key link generated in the older style, without annotations: its
     *         roles are named by its role constants (role A first) and typed by their getters
     *         (TEAM_ROLE, getTeam), and the class of one role holds the other role's reference
     *         ("teamReference"), stored in that class's table; null if it is not such a link
     */
    private static LinkInfo buildOldStyleForeignKeyLink(Class<?> clazz) throws WTIntrospectionException {
        List<String> names = new ArrayList<String>();
        List<Class<?>> types = new ArrayList<Class<?>>();
        // Walks superclasses while they are foreign key links without GenAsBinaryLink. Names and
        // types are collected in the order getDeclaredFields returns the fields.
        for (Class<?> c = clazz; isForeignKeyLinkClass(c) && c.getAnnotation(GenAsBinaryLink.class) == null; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getName().endsWith("_ROLE") && f.getType() == String.class && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    try {
                        f.setAccessible(true);
                        // "TEAM_ROLE" gives getter "getTeam"; "WORK_ITEM_ROLE" gives "Work_Item",
                        // then "getWorkItem".
                        String getter = "get" + org.apache.commons.lang.WordUtils.capitalizeFully(f.getName().substring(0, f.getName().length() - 5), new char[] { '_' }).replace("_", "");
                        types.add(clazz.getMethod(getter).getReturnType());
                        names.add((String) f.get(null));
                    } catch (NoSuchMethodException | IllegalAccessException | RuntimeException e) {
                        // A role constant without a matching getter means this is not such a link.
                        return null;
                    }
                }
            }
        }
        // Only with exactly two roles. held 0 looks for role A's reference in role B's class; held
        // 1 does the reverse.
        for (int held = 0; names.size() == 2 && held < 2; held++) {
            // isAbstract is also true for interfaces, so both are skipped.
            if (java.lang.reflect.Modifier.isAbstract(types.get(1 - held).getModifiers())) {
                continue; // held by the classes of an interface: no one table
            }
            DatabaseInfo holder = getClassInfo(types.get(1 - held)).getDatabaseInfo();
            if (holder != null && holder.getBaseTableInfo().getColumnDescriptor(names.get(held) + "Reference.key.id") != null) {
                LinkInfo linkInfo = new LinkInfo(clazz, false, names.get(held));
                linkInfo.setRoles(new RoleDescriptor(names.get(0), types.get(0), linkInfo, true, false, false, false),
                        new RoleDescriptor(names.get(1), types.get(1), linkInfo, false, false, false, false));
                linkInfo.addPropertyDescriptor(descriptor(clazz, held == 0 ? "roleAObjectRef" : "roleBObjectRef", ObjectReference.class,
                        null, null, names.get(held) + "Reference"));
                linkInfo.addPropertyDescriptor(descriptor(clazz, held == 0 ? "roleBObjectRef" : "roleAObjectRef", ObjectReference.class,
                        null, null, null));
                return linkInfo;
            }
        }
        return null;
    }

    /** The foreign key holders already introspected are searched first, all generated classes after. */
    private static Collection<ClassInfo> knownOrAll(Class<?> clazz) throws WTIntrospectionException {
        // Cached holders are searched first to avoid a full scan. A match returns just that
        // holder.
        for (ClassInfo known : CACHE.values()) {
            for (GeneratedForeignKey fk : foreignKeys(known.getBusinessClass())) {
                if (linkName(fk).equals(clazz.getSimpleName()) && known.getBusinessClass().getPackage() == clazz.getPackage()) {
                    List<ClassInfo> one = new ArrayList<ClassInfo>();
                    one.add(known);
                    return one;
                }
            }
        }
        // With no cached holder, a class outside ForeignKeyLink gets an empty list, so building an
        // ordinary class never triggers the scan.
        if (!isForeignKeyLinkClass(clazz)) {
            return new ArrayList<ClassInfo>();
        }
        return getAllClassInfos();
    }

    /**
     * @return the columns of the interface's properties (a path whose first name has a getter in
     *         the interface), as a concrete class that implements it has them; they are alike in
     *         every such class. A query on the type names them; an interface has no table.
     */
    private static List<ColumnDescriptor> interfaceColumns(Class<?> type) throws WTIntrospectionException {
        List<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();
        // Takes the first concrete implementer with a table, in scan order, and stops after it.
        for (ClassInfo candidate : getAllClassInfos()) {
            DatabaseInfo db = candidate.getDatabaseInfo();
            if (!candidate.isConcrete() || !type.isAssignableFrom(candidate.getBusinessClass()) || db == null) {
                continue;
            }
            for (ColumnDescriptor cd : db.getBaseTableInfo().getColumnDescriptors()) {
                String first = cd.getName().split("\\.")[0];
                // "checkoutInfo.state" is matched against "getCheckoutInfo" or "isCheckoutInfo".
                String getter = Character.toUpperCase(first.charAt(0)) + first.substring(1);
                for (java.lang.reflect.Method m : type.getMethods()) {
                    if (m.getParameterCount() == 0 && (m.getName().equals("get" + getter) || m.getName().equals("is" + getter))) {
                        columns.add(cd);
                        break;
                    }
                }
            }
            break;
        }
        return columns;
    }

    /** @return the name of the link class of the foreign key: its name, else the foreign key role's name and my role's, capitalized ("MasterIteration") */
    private static String linkName(GeneratedForeignKey fk) {
        // An explicit name wins. With an empty name for my role the empty or declared name is
        // returned as is. Example: roles "master" and "iteration" give "MasterIteration".
        if (fk.name().length() > 0 || fk.myRole().name().length() == 0) {
            return fk.name();
        }
        String a = fk.foreignKeyRole().name();
        String b = fk.myRole().name();
        return Character.toUpperCase(a.charAt(0)) + a.substring(1) + Character.toUpperCase(b.charAt(0)) + b.substring(1);
    }

    private static boolean isForeignKeyLinkClass(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            // Compared by name, walking superclasses only.
            if ("wt.fc.ForeignKeyLink".equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    /** @return true if the class or a supertype has a foreign key role that is navigated automatically */
    private static boolean isAutoNavigate(Class<?> clazz) {
        for (Class<?> type : hierarchy(clazz)) {
            for (GeneratedForeignKey fk : foreignKeys(type)) {
                if (fk.foreignKeyRole().autoNavigate()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @return the class, then its supertypes, nearest first */
    private static List<Class<?>> hierarchy(Class<?> clazz) {
        // Breadth first, without Object or repeats. Example: C extends B implements I, and B
        // implements J; the order is C, B, I, J.
        List<Class<?>> result = new ArrayList<Class<?>>();
        Deque<Class<?>> queue = new ArrayDeque<Class<?>>();
        queue.add(clazz);
        while (!queue.isEmpty()) {
            Class<?> c = queue.poll();
            if (c == null || c == Object.class || result.contains(c)) {
                continue;
            }
            result.add(c);
            if (c.getSuperclass() != null) {
                queue.add(c.getSuperclass());
            }
            for (Class<?> i : c.getInterfaces()) {
                queue.add(i);
            }
        }
        return result;
    }

    private static List<GeneratedForeignKey> foreignKeys(Class<?> c) {
        List<GeneratedForeignKey> result = new ArrayList<GeneratedForeignKey>();
        // Foreign keys of both the persistable and the binary link annotation are combined.
        GenAsPersistable p = c.getAnnotation(GenAsPersistable.class);
        if (p != null) {
            for (GeneratedForeignKey fk : p.foreignKeys()) {
                result.add(fk);
            }
        }
        GenAsBinaryLink l = c.getAnnotation(GenAsBinaryLink.class);
        if (l != null) {
            for (GeneratedForeignKey fk : l.foreignKeys()) {
                result.add(fk);
            }
        }
        return result;
    }

    /** Adds the properties (and their columns) declared by the annotations of one type. */
    private static void addProperties(ClassInfo info, Class<?> type, List<ColumnDescriptor> columns)
            throws WTIntrospectionException {
        Class<?> owner = info.getBusinessClass();
        List<GeneratedProperty> props = new ArrayList<GeneratedProperty>();
        GenAsPersistable p = type.getAnnotation(GenAsPersistable.class);
        GenAsBinaryLink l = type.getAnnotation(GenAsBinaryLink.class);
        GenAsObjectMappable m = type.getAnnotation(GenAsObjectMappable.class);
        GenAsUnPersistable u = type.getAnnotation(GenAsUnPersistable.class);
        if (p != null) {
            addAll(props, p.properties());
        }
        if (l != null) {
            addAll(props, l.properties());
        }
        if (m != null) {
            addAll(props, m.properties());
        }
        if (u != null) {
            addAll(props, u.properties());
        }
        // A type with none of the four annotations, unless it is an interface, is read the old
        // way, from its fields.
        if (p == null && l == null && m == null && u == null && !type.isInterface()) {
            addFieldProperties(info, type);
        }
        for (GeneratedProperty gp : props) {
            // The first declaration wins, and types are visited nearest first.
            if (info.hasProperty(gp.name())) {
                continue;
            }
            // Only the first element of each annotation array counts.
            PropertyConstraints pc = gp.constraints().length > 0 ? gp.constraints()[0] : null;
            ColumnProperties cp = gp.columnProperties().length > 0 ? gp.columnProperties()[0] : null;
            PropertyDescriptor pd = descriptor(owner, gp.name(), gp.type(), pc, cp, null);
            if (gp.initialValue().length() > 0) {
                pd.setValue("InitialValue", gp.initialValue());
            }
            info.addPropertyDescriptor(pd);
            // A type marked only GenAsUnPersistable declares properties without columns.
            if (u == null || p != null || l != null || m != null) {
                addColumns(gp.name(), gp.type(), pd, pc, cp, columns);
            }
        }
        if (l != null) {
            for (String ref : new String[] { "roleAObjectRef", "roleBObjectRef" }) {
                if (!info.hasProperty(ref)) {
                    // The role's declaration may come from a link superclass.
                    GeneratedRole role = role(type, ref.startsWith("roleA"));
                    Class<?> refType = role.referenceType() == Object.class ? ObjectReference.class : role.referenceType();
                    ColumnProperties cp = role.columnProperties().length > 0 ? role.columnProperties()[0] : null;
                    PropertyDescriptor pd = descriptor(owner, ref, refType, null, cp, ref);
                    info.addPropertyDescriptor(pd);
                    addColumns(ref, refType, pd, null, cp, columns);
                }
            }
        }
        for (GeneratedForeignKey fk : foreignKeys(type)) {
            ForeignKeyRole fkRole = fk.foreignKeyRole();
            // For example, role "master" gives "masterReference".
            String ref = fkRole.name() + "Reference";
            if (info.hasProperty(ref)) {
                continue;
            }
            Class<?> refType = fkRole.referenceType() == Object.class ? ObjectReference.class : fkRole.referenceType();
            PropertyConstraints pc = fkRole.constraints().length > 0 ? fkRole.constraints()[0] : null;
            ColumnProperties cp = fkRole.columnProperties().length > 0 ? fkRole.columnProperties()[0] : null;
            PropertyDescriptor pd = descriptor(owner, ref, refType, pc, cp, ref);
            info.addPropertyDescriptor(pd);
            addColumns(ref, refType, pd, pc, cp, columns);
            // The role itself (e.g. "master"): held through the reference, constrained to its type.
            if (!info.hasProperty(fkRole.name())) {
                // The role itself gets no column: it is non-persistent and reached through the
                // reference.
                PropertyDescriptor rolePd = descriptor(owner, fkRole.name(), fkRole.type(), null, null, null);
                rolePd.setValue("ConstrainedType", fkRole.type().getName());
                rolePd.setValue("Persistent", Boolean.FALSE);
                info.addPropertyDescriptor(rolePd);
            }
        }
        if (p != null) {
            for (DerivedProperty dp : p.derivedProperties()) {
                if (!info.hasProperty(dp.name())) {
                    PropertyDescriptor pd = descriptor(owner, dp.name(), dp.type(), null, null, null);
                    // Read by addMasterColumns, which resolves "master>" paths.
                    pd.setValue("DerivedFrom", dp.derivedFrom());
                    info.addPropertyDescriptor(pd);
                }
            }
        }
    }

    /**
     * Adds the properties of a class generated in the older style, without annotations: each field
     * that a public String constant of the class names ("name" of NAME), typed as the field, with an
     * upper limit where the class checks one. Their columns are those that the class writes.
     */
    private static void addFieldProperties(ClassInfo info, Class<?> type) throws WTIntrospectionException {
        for (java.lang.reflect.Field constant : type.getDeclaredFields()) {
            int mod = constant.getModifiers();
            if (constant.getType() != String.class || !java.lang.reflect.Modifier.isStatic(mod)
                    || !java.lang.reflect.Modifier.isFinal(mod) || !java.lang.reflect.Modifier.isPublic(mod)) {
                continue;
            }
            java.lang.reflect.Field field;
            try {
                // Applies to a constant such as NAME = "name". A constant that names no field of
                // the class is skipped.
                field = type.getDeclaredField((String) constant.get(null));
            } catch (NoSuchFieldException | IllegalAccessException | RuntimeException | LinkageError e) {
                continue;
            }
            int fieldMod = field.getModifiers();
            if (java.lang.reflect.Modifier.isStatic(fieldMod) || info.hasProperty(field.getName())) {
                continue;
            }
            PropertyDescriptor pd = descriptor(info.getBusinessClass(), field.getName(), field.getType(), null, null, null);
            // descriptor already gives a String property its default limit, so this only applies
            // to other types, such as an enumerated type stored as a string.
            if (pd.getValue("UpperLimit") == null && hasField(type, constant.getName() + "_UPPER_LIMIT")) {
                // the class checks the stored length of the value (an enumerated type's string)
                pd.setValue("UpperLimit", Integer.valueOf(DEFAULT_STRING_UPPER_LIMIT));
            }
            info.addPropertyDescriptor(pd);
        }
    }

    private static boolean hasField(Class<?> type, String name) {
        try {
            type.getDeclaredField(name);
            return true;
        } catch (NoSuchFieldException | LinkageError e) {
            return false;
        }
    }

    private static <T> void addAll(List<T> list, T[] items) {
        for (T item : items) {
            list.add(item);
        }
    }

    /** Builds the descriptor of a property, with its constraints as named values. */
    private static PropertyDescriptor descriptor(Class<?> owner, String name, Class<?> type, PropertyConstraints pc,
            ColumnProperties cp, String queryName) {
        PropertyDescriptor pd;
        try {
            // PropertyDescriptor rejects an empty name; that surfaces as an unchecked exception.
            pd = new GeneratedPropertyDescriptor(name, type, owner);
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
        // A declared limit above 0 wins. A String without one gets 200; other types get no limit.
        int upper = pc == null ? 0 : pc.upperLimit();
        if (upper <= 0 && type == String.class) {
            upper = DEFAULT_STRING_UPPER_LIMIT;
        }
        if (upper > 0) {
            pd.setValue("UpperLimit", Integer.valueOf(upper));
        }
        if (pc != null && pc.lowerLimit() != 0) {
            pd.setValue("LowerLimit", Integer.valueOf(pc.lowerLimit()));
        }
        pd.setValue("Required", Boolean.valueOf(pc != null && pc.required()));
        pd.setValue("StringCase", pc != null && pc.stringCase() == StringCase.UPPER_CASE ? CaseKind.UPPER : CaseKind.AS_IS);
        // Persistent unless the column properties say otherwise.
        pd.setValue("Persistent", Boolean.valueOf(cp == null || cp.persistent()));
        if (cp != null && cp.columnName().length() > 0) {
            pd.setValue("ColumnName", cp.columnName());
        }
        if (queryName != null) {
            pd.setValue("QueryName", queryName);
        }
        return pd;
    }

    /**
     * Adds the columns of a persistent property: one column for a value, the columns of the type
     * (under the property's path) for an object mappable type.
     */
    private static void addColumns(String path, Class<?> type, PropertyDescriptor pd, PropertyConstraints pc,
            ColumnProperties cp, List<ColumnDescriptor> columns) throws WTIntrospectionException {
        if (cp != null && !cp.persistent()) {
            return;
        }
        String columnName = cp != null && cp.columnName().length() > 0 ? cp.columnName() : null;
        if (type.isAnnotationPresent(GenAsObjectMappable.class)) {
            DatabaseInfo sub = getClassInfo(type).getDatabaseInfo();
            if (sub != null) {
                // Example: path "checkoutInfo" with sub-column "state" gives "statecheckoutInfo".
                // The sub-columns keep their own flags.
                String suffix = columnName != null ? columnName : path.substring(path.lastIndexOf('.') + 1);
                for (ColumnDescriptor cd : sub.getBaseTableInfo().getColumnDescriptors()) {
                    columns.add(new ColumnDescriptor(path + "." + cd.getName(), cd.getJavaType(),
                            columnName(cd.getColumnName() + suffix), cd.getSQLType(), cd.getLength(), cd.isRequired(),
                            cd.isUpdatable(), cd.isIndexed(), cd.isUnique(), cd.getPropertyDescriptor(), cd.getDefaultValue()));
                }
            }
            return;
        }
        // A hand-written mappable type is recorded through writeExternal. If that fails, it falls
        // back to a single column.
        if (ObjectMappable.class.isAssignableFrom(type) && !type.isInterface()
                && !java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
            // a mappable type written by hand: the columns its writeExternal stores under the path
            try {
                for (ColumnRecorder.Column c : ColumnRecorder.record(type, path)) {
                    columns.add(descriptor(enumeratedColumn(type, path, c), null, pd));
                }
                return;
            } catch (WTIntrospectionException e) {
                logger.debug("Columns of " + type.getName() + " not learned, stored as one column", e);
            }
        }
        // The length is the UpperLimit, or 0 without one. -766 is what sqlType gives a SEQUENCE
        // column, and it is the only non-updatable case.
        Object upper = pd.getValue("UpperLimit");
        int sqlType = sqlType(type, cp);
        // a sequence column (wtkey) takes its value from its sequence when inserted, and keeps it
        columns.add(new ColumnDescriptor(path, type.getName(), columnName != null ? columnName : columnName(path),
                sqlType, upper instanceof Integer ? ((Integer) upper).intValue() : 0,
                pc != null && pc.required(), sqlType != -766, cp != null && cp.index(), cp != null && cp.unique(), pd,
                cp != null && cp.defaultValue().length() > 0 ? cp.defaultValue() : null));
    }

    private static String columnName(String path) {
        return columnName(path, null);
    }

    /**
     * @param declared the column name that the annotations give the property holding the path, or null
     * @return the column name of an attribute path, as the hand-written SQL of the services refers to
     *         it: the attribute name, then the name of each level above it, innermost first
     *         (statecheckoutInfo); the key of a reference is "key" before a class name and "A3"
     *         before an id (classnamekeyparentProcessRef, idA3masterReference), an identifier is
     *         "A2" (versionIdA2versionInfo), the property is named by its declared column name, and
     *         the id of a link's role or of a predecessor by its short name (idA3A5, idA3B5,
     *         idA3C2iterationInfo). A name too long is cut and ended by a hash of the path. The
     *         columns of the persist info are the attribute name and "A2" for each level below the
     *         persist info (idA2A2, classnameA2A2, createStampA2, updateCountA2, ...).
     */
    private static String columnName(String path, Object declared) {
        // The leaf, then "A2" once per level below the persist info. Example: the path ending
        // ".theObjectIdentifier.id" gives "idA2A2", and ".createStamp" gives "createStampA2".
        if (path.startsWith(Persistable.PERSIST_INFO + ".")) {
            String[] names = path.substring(Persistable.PERSIST_INFO.length() + 1).split("\\.");
            StringBuilder name = new StringBuilder(names[names.length - 1]);
            for (int i = 0; i < names.length; i++) {
                name.append("A2");
            }
            return name.toString();
        }
        // Brackets are flattened: "values[2]" becomes "values_2".
        String[] names = path.replace("[", "_").replace("]", "").split("\\.");
        String leaf = names[names.length - 1];
        boolean referenceId = names.length > 1 && "key".equals(names[names.length - 2]) && !"classname".equals(leaf);
        StringBuilder name = new StringBuilder(leaf);
        for (int i = names.length - 2; i >= 0; i--) {
            // The declared name replaces only the outermost level. Examples:
            // "masterReference.key.id" gives "idA3masterReference", and
            // "parentProcessRef.key.classname" gives "classnamekeyparentProcessRef".
            String alias = i == 0 && declared != null ? declared.toString()
                    : i == names.length - 2 && "key".equals(names[i]) ? (referenceId ? "A3" : "key")
                    : "identifier".equals(names[i]) ? "A2"
                    : referenceId && i == names.length - 3 ? ID_ALIASES.get(path.substring(0, path.lastIndexOf(".key."))) : null;
            name.append(alias != null ? alias : names[i]);
        }
        // Only names within 30 characters are checked against reserved words. Longer names are cut
        // and hashed.
        return name.length() > MAX_COLUMN_NAME ? hashed(name.toString(), path) : unreserved(name.toString());
    }

    /** @return the name, with "_" after it if it is a reserved word of a datastore */
    private static String unreserved(String name) {
        return ReservedWords.isReservedWord(name) ? name + "_" : name;
    }

    /** @return the name cut to leave room for a hash of the path, and the hash */
    private static String hashed(String name, String path) {
        // Takes the low 20 bits of the path's hash as five hex digits. OR-ing 0x100000 keeps
        // leading zeros: 0xabc becomes "100abc", then "00abc". The name is cut to 30 - 5 - 1 = 24
        // characters before "_" and the hash.
        String hash = Integer.toHexString(0x100000 | (path.hashCode() & 0xfffff)).substring(1);
        return name.substring(0, Math.min(name.length(), MAX_COLUMN_NAME - hash.length() - 1)) + "_" + hash;
    }

    /** Renames a column whose name another column of the table already has. */
    private static void uniqueColumnNames(List<ColumnDescriptor> columns) {
        Set<String> names = new java.util.HashSet<String>();
        for (int i = 0; i < columns.size(); i++) {
            ColumnDescriptor cd = columns.get(i);
            // Compared case-insensitively, lowercased in the ENGLISH locale so the result does not
            // depend on the default locale. The first column keeps its name; later ones get a name
            // hashed from their own path.
            if (!names.add(cd.getColumnName().toLowerCase(java.util.Locale.ENGLISH))) {
                String name = hashed(cd.getColumnName(), cd.getName());
                names.add(name.toLowerCase(java.util.Locale.ENGLISH));
                columns.set(i, new ColumnDescriptor(cd.getName(), cd.getJavaType(), name, cd.getSQLType(), cd.getLength(),
                        cd.isRequired(), cd.isUpdatable(), cd.isIndexed(), cd.isUnique(), cd.getPropertyDescriptor(),
                        cd.getDefaultValue()));
            }
        }
    }

    /**
     * @return the columns that the class's writeExternal(PersistentStoreIfc) stores, in its order,
     *         with what the annotations declare of each (column name, length, constraints); for a
     *         persistable class that cannot be written so (abstract), the columns of the persist
     *         info and those declared; null if they cannot be learned
     */
    private static List<ColumnDescriptor> writtenColumns(ClassInfo info, Class<?> clazz, List<ColumnDescriptor> declared) {
        // Declared columns are indexed by path so their annotation details merge onto the written
        // ones.
        Map<String, ColumnDescriptor> byPath = new HashMap<String, ColumnDescriptor>();
        for (ColumnDescriptor cd : declared) {
            byPath.put(cd.getName(), cd);
        }
        List<ColumnDescriptor> result = new ArrayList<ColumnDescriptor>();
        // Only a concrete class can be written. An abstract persistable falls back to the persist
        // info columns plus its declared ones.
        if (info.isConcrete()) {
            try {
                for (ColumnRecorder.Column c : ColumnRecorder.record(clazz, null)) {
                    result.add(descriptor(enumeratedColumn(clazz, null, c), byPath.get(c.path), propertyOf(info, c.path)));
                }
                return result;
            } catch (WTIntrospectionException e) {
                logger.warn("Columns of " + clazz.getName() + " not learned from writeExternal, taken from its annotations");
                logger.debug("writeExternal of " + clazz.getName(), e);
                // Drops any partly recorded columns before the fallback.
                result.clear();
            }
        }
        // A non-persistable mappable type that cannot be recorded returns null, so build keeps its
        // declared columns.
        if (!Persistable.class.isAssignableFrom(clazz)) {
            return null;
        }
        try {
            for (ColumnRecorder.Column c : ColumnRecorder.record(PersistInfo.class, Persistable.PERSIST_INFO)) {
                result.add(descriptor(c, null, null));
            }
        } catch (WTIntrospectionException e) {
            logger.error("Columns of the persist info not learned", e);
            return null;
        }
        for (ColumnDescriptor cd : declared) {
            // The declared persist info columns are replaced by the recorded ones.
            if (!cd.getName().startsWith(Persistable.PERSIST_INFO + ".")) {
                result.add(cd);
            }
        }
        return result;
    }

    /** @return the descriptor of the property that holds the attribute path, or null */
    private static PropertyDescriptor propertyOf(ClassInfo info, String path) {
        int dot = path.indexOf('.');
        String name = dot < 0 ? path : path.substring(0, dot);
        // "checkoutInfo.state" is held by property "checkoutInfo".
        return info.hasProperty(name) ? info.findPropertyDescriptor(name) : null;
    }

    /**
     * @return the column, typed by its property's enumerated type when the mappable type writes the
     *         value as a string (the state of a checkout info), so that it is searched by that type
     */
    private static ColumnRecorder.Column enumeratedColumn(Class<?> type, String path, ColumnRecorder.Column c) {
        // The column path is made relative to the property path. A column outside it is returned
        // unchanged.
        String names = path == null ? c.path : c.path.startsWith(path + ".") ? c.path.substring(path.length() + 1) : null;
        if (names == null || !String.class.getName().equals(c.javaType)) {
            return c;
        }
        Class<?> declared = type;
        try {
            for (String name : names.split("\\.")) {
                // Follows getters: "checkoutInfo.state" resolves to the return type of
                // getCheckoutInfo().getState().
                declared = declared.getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).getReturnType();
            }
        } catch (NoSuchMethodException | RuntimeException e) {
            // not a path of properties with getters: the recorded type stands
            return c;
        }
        return wt.fc.EnumeratedType.class.isAssignableFrom(declared) ? new ColumnRecorder.Column(c.path, declared.getName(), c.sqlType) : c;
    }

    /**
     * @param c a column that writeExternal stores
     * @param declared the column the annotations declare for the same path, or null
     * @param pd the property that holds it, or null
     */
    private static ColumnDescriptor descriptor(ColumnRecorder.Column c, ColumnDescriptor declared, PropertyDescriptor pd) {
        if (declared != null) {
            // Declared details win, but a declared sequence type is kept over the recorded SQL
            // type.
            return new ColumnDescriptor(c.path, declared.getJavaType(), declared.getColumnName(), declared.getSQLType() == -766 ? -766 : c.sqlType,
                    declared.getLength(), declared.isRequired(), declared.isUpdatable(), declared.isIndexed(),
                    declared.isUnique(), declared.getPropertyDescriptor(), declared.getDefaultValue());
        }
        // A CHAR column has length 1; other types get no length.
        int length = c.sqlType == Types.CHAR ? 1 : 0;
        // Only the object identifier's id is required.
        boolean required = c.path.equals(Persistable.PERSIST_INFO + ".theObjectIdentifier.id");
        return new ColumnDescriptor(c.path, c.javaType, columnName(c.path, pd == null ? null : pd.getValue("ColumnName")),
                c.sqlType, length, required, true, false,
                false, pd, null);
    }

    private static int sqlType(Class<?> type, ColumnProperties cp) {
        // A declared column type overrides the Java type.
        ColumnType ct = cp == null ? ColumnType.DEFAULT : cp.columnType();
        switch (ct) {
        case BLOB:
        case INLINE_BLOB:
        case SMALL_BLOB:
            return Types.BLOB;
        case SEQUENCE:
            return -766;
        case XML:
            return Types.CLOB;
        default:
            break;
        }
        // Enums and enumerated types are stored as strings.
        if (type == String.class || type.isEnum() || isEnumeratedType(type)) {
            return Types.VARCHAR;
        }
        if (type == boolean.class || type == Boolean.class) {
            return Types.BIT;
        }
        if (type == byte.class || type == short.class || type == int.class || type == Byte.class || type == Short.class
                || type == Integer.class) {
            return Types.INTEGER;
        }
        if (type == long.class || type == Long.class) {
            return Types.BIGINT;
        }
        if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
            return Types.DOUBLE;
        }
        if (type == char.class || type == Character.class) {
            return Types.CHAR;
        }
        if (type == BigDecimal.class) {
            return Types.DECIMAL;
        }
        if (java.util.Date.class.isAssignableFrom(type)) {
            return Types.TIMESTAMP;
        }
        if (type == byte[].class) {
            return Types.VARBINARY;
        }
        // Any other type falls back to BLOB.
        return Types.BLOB;
    }

    private static boolean isEnumeratedType(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if ("wt.fc.EnumeratedType".equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    private static String tableName(Class<?> clazz) {
        // Only the class's own annotation counts, not a supertype's; the persistable annotation is
        // checked first.
        TableProperties[] tables = {};
        GenAsPersistable p = clazz.getAnnotation(GenAsPersistable.class);
        GenAsBinaryLink l = clazz.getAnnotation(GenAsBinaryLink.class);
        if (p != null) {
            tables = p.tableProperties();
        } else if (l != null) {
            tables = l.tableProperties();
        }
        if (tables.length > 0 && tables[0].tableName().length() > 0) {
            return tables[0].tableName();
        }
        // The default table name is not cut to the 30-character column limit.
        return unreserved(clazz.getSimpleName());
    }

    /**
     * A property descriptor whose type is the declared type of the generated property, with the
     * accessors of the class when it has them.
     */
    private static final class GeneratedPropertyDescriptor extends PropertyDescriptor {

        private final Class<?> type;

        GeneratedPropertyDescriptor(String name, Class<?> type, Class<?> owner) throws IntrospectionException {
            // Built without accessors so the JDK does not look up accessor methods by name;
            // matching ones are attached below.
            super(name, null, null);
            String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Map<String, java.lang.reflect.Method> methods = new HashMap<String, java.lang.reflect.Method>();
            try {
                for (java.lang.reflect.Method method : owner.getMethods()) {
                    // Keyed by name and arity; among overloads of the same arity, one is kept.
                    methods.put(method.getName() + "/" + method.getParameterCount(), method);
                }
            } catch (LinkageError e) {
                // a signature names a class that cannot be loaded: no accessors
            }
            java.lang.reflect.Method read = methods.get("get" + cap + "/0");
            if (read == null) {
                read = methods.get("is" + cap + "/0");
            }
            java.lang.reflect.Method write = methods.get("set" + cap + "/1");
            // a derived property declared without a type has the type of its getter
            this.type = type == Object.class && read != null ? read.getReturnType() : type;
            try {
                // An accessor is attached only when its type is exactly the property type.
                if (read != null && read.getReturnType() == this.type) {
                    setReadMethod(read);
                }
                if (write != null && write.getParameterTypes()[0] == this.type) {
                    setWriteMethod(write);
                }
            } catch (IntrospectionException e) {
                // keep the descriptor without accessors
            }
        }

        @Override
        public synchronized Class<?> getPropertyType() {
            return type;
        }
    }
}
