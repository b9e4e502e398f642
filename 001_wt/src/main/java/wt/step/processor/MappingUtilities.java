package wt.step.processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import wt.fc.BinaryLink;
import wt.fc.EnumeratedType;
import wt.step.processor.stepParser.StepEntity;
import wt.util.WTProperties;
import wt.vc.Iterated;
import wt.vc.Mastered;

/**
 * The mapping between the STEP (EXPRESS) schema and the classes of the system, and the settings
 * of the STEP import and export. Settings are read from wt.properties, with the defaults of the
 * resource wt/step/step.properties. An entity type maps to the class named by the property
 * "wt.step.entity.&lt;entity name&gt;"; attribute names are the lower case, '_' separated forms of
 * the class's property names, with "a_" before EXPRESS reserved words (a_number, a_value).
 */
public class MappingUtilities {
    private static final String ENTITY_PREFIX = "wt.step.entity.";
    private static final String RESERVED_PREFIX = "a_";
    /**
     * Padded with spaces so that isNativeStepType matches whole names only: "REAL" is found, "EAL"
     * is not.
     */
    private static final String NATIVE_TYPES = " STRING INTEGER REAL BOOLEAN LOGICAL NUMBER BINARY ";

    private static Properties properties;
    /**
     * Maps a trimmed class name to the entity name taken from its property. Filled together with
     * the properties.
     */
    private static Hashtable entityForClass;

    /**
     * Loaded once and kept. Because the method is synchronized, concurrent first calls load only
     * once.
     */
    private static synchronized Properties getProperties() {
        if (properties == null) {
            Properties defaults = new Properties();
            try (InputStream in = MappingUtilities.class.getResourceAsStream("/wt/step/step.properties")) {
                // A missing resource leaves the defaults empty rather than failing.
                if (in != null)
                    defaults.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read wt/step/step.properties: " + e);
            }
            Properties merged = new Properties();
            merged.putAll(defaults);
            try {
                WTProperties local = WTProperties.getLocalProperties();
                for (Enumeration e = local.propertyNames(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    // Only wt.step.* settings are taken from wt.properties, and they override the
                    // defaults.
                    if (name.startsWith("wt.step."))
                        merged.setProperty(name, local.getProperty(name));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read wt.properties: " + e);
            }
            entityForClass = new Hashtable();
            for (Enumeration e = merged.propertyNames(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                // When two entity properties name the same class, the one enumerated last wins.
                if (name.startsWith(ENTITY_PREFIX))
                    entityForClass.put(merged.getProperty(name).trim(), name.substring(ENTITY_PREFIX.length()));
            }
            // Assigned last, so a failed load caches nothing and the next call tries again.
            properties = merged;
        }
        return properties;
    }

    public static String getProperty(String name) {
        return getProperties().getProperty(name);
    }

    /** The value of a setting that must be given. */
    public static String getMandatoryProperty(String name) throws TransferException {
        String value = getProperty(name);
        if (value == null)
            throw new TransferException("The STEP setting " + name + " is not set");
        return value;
    }

    public static boolean getBooleanProperty(String name) {
        // Unset, or anything other than "true" in any case, gives false.
        return Boolean.valueOf(getProperty(name)).booleanValue();
    }

    /** The class that an entity type stands for. */
    public static Class getWindchillClassForEntityType(String entityType) throws TransferException {
        // The entity name is lower-cased before the lookup, so property keys must be in lower
        // case: "WT_PART" reads "wt.step.entity.wt_part".
        String className = getProperty(ENTITY_PREFIX + entityType.toLowerCase());
        if (className == null)
            throw new TransferException("No class is mapped to the STEP entity " + entityType + " (" + ENTITY_PREFIX + entityType + ")");
        try {
            // The value is trimmed, so trailing spaces in the properties file do no harm.
            return Class.forName(className.trim());
        } catch (ClassNotFoundException e) {
            throw new TransferException("The class " + className + " of the STEP entity " + entityType + " is not found", e);
        }
    }

    /**
     * The entity type of a class: the mapped one, else the class's short name in lower case with
     * '_' between its words (WTPartMaster gives wt_part_master).
     */
    public static String convertWindchillClassToEntityName(Class mappedClass) {
        // Called only to make sure entityForClass is filled.
        getProperties();
        String entity = (String) entityForClass.get(mappedClass.getName());
        if (entity != null)
            return entity;
        String name = mappedClass.getName().substring(mappedClass.getName().lastIndexOf('.') + 1);
        // The first pattern splits an upper case run before its last capital. The second splits a
        // lower case letter or digit from the capital after it. WTPartMaster gives WT_PartMaster,
        // then wt_part_master; HTTPServer2Link gives http_server2_link.
        return name.replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    /** The property name of an attribute: "a_number" gives "number", "iteration_info" "iterationInfo". */
    public static String convertAttributeNameToWindchillField(String attributeName) {
        return convertAttributeNameToWindchillField(attributeName, false, true);
    }

    /**
     * The property name of an attribute, with its first letter in upper case if capitalize (for
     * get and set methods), and without the reserved word prefix "a_" if stripReservedPrefix.
     */
    public static String convertAttributeNameToWindchillField(String attributeName, boolean capitalize, boolean stripReservedPrefix) {
        String name = attributeName;
        if (stripReservedPrefix && name.startsWith(RESERVED_PREFIX))
            name = name.substring(RESERVED_PREFIX.length());
        StringBuilder field = new StringBuilder();
        boolean upper = capitalize;
        for (char c : name.toCharArray()) {
            if (c == '_') {
                // A '_' upper-cases the next letter only after something has been written, so
                // leading underscores are dropped. Example: "iteration_info" with capitalize gives
                // "IterationInfo".
                upper = field.length() > 0;
            } else {
                // Other characters are copied as they are, so upper case input stays upper case.
                field.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return field.toString();
    }

    public static boolean isNativeStepType(String type) {
        // Null is never native, and case is ignored.
        return type != null && NATIVE_TYPES.contains(" " + type.toUpperCase() + " ");
    }

    public static boolean isEnumeratedType(String type) {
        return isMappedTo(type, EnumeratedType.class);
    }

    public static boolean isIterationType(String entityType) {
        return isMappedTo(entityType, Iterated.class);
    }

    public static boolean isIterationType(StepEntity entity) {
        return isIterationType(entity.getName());
    }

    public static boolean isMasterType(StepEntity entity) {
        return isMappedTo(entity.getName(), Mastered.class);
    }

    public static boolean isLinkType(String entityType) {
        return isMappedTo(entityType, BinaryLink.class);
    }

    private static boolean isMappedTo(String entityType, Class type) {
        // Native types and unmapped names are never mapped, and both are checked before any class
        // is loaded.
        if (entityType == null || isNativeStepType(entityType) || getProperty(ENTITY_PREFIX + entityType.toLowerCase()) == null)
            return false;
        try {
            return type.isAssignableFrom(getWindchillClassForEntityType(entityType));
        } catch (TransferException e) {
            // A class that cannot be loaded counts as not mapped instead of failing the check.
            return false;
        }
    }

    /** The text as the contents of a STEP string: quotes and backslashes doubled. */
    public static String javaToExpress(String text) {
        // Example: a\b'c becomes a\\b''c.
        return text.replace("\\", "\\\\").replace("'", "''");
    }

    /** The path with '/' and '\' replaced by the separator of this system. */
    public static String localiseFileSeperators(String path) {
        // Both separators are replaced on every system. Example: on Unix, "a\b/c" gives "a/b/c".
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }
}
