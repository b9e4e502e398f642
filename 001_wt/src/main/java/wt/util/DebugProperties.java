package wt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;

/** This class is designed to isolate the logic for processing debug
 * properties so that self-documenting names and methods can be used
 * in classes under debug.
 *
 * This class supports system-level, class-specific, and group targeted
 * debug management.  This class hides the complexity of the underlying
 * debug flag definitions and management.
 *
 **/

public class DebugProperties implements Serializable {

	// Constants
	private static final String RESOURCE = "wt.util.utilResource";
    private static final String CLASSNAME = DebugProperties.class.getName();
    private static Hashtable writer;
    private static WTProperties wtProperties;
    private static DebugWriter defaultWriter;
    /**
     * Keys are class names, optionally followed by /qualifier, /thread name or /toString of an
     * object; values are BitSets indexed by flag constant.
     */
    private static Hashtable flagSets = new Hashtable();
    private static Hashtable groups = new Hashtable();
    /**
     * Package and hierarchy settings are remembered here so classes seen later get them lazily in
     * initializeFlagSet.
     */
    private static Vector elementSets = new Vector();
    private static final int SYSTEM_DEBUG;
    private static final String FLAG_DELIMITER = "/";
    private static final String LOAD_DELIMITER = "%";
    private static final String DEBUG_KEY = "debug" + LOAD_DELIMITER;
    private static final String GROUP_KEY = "group" + LOAD_DELIMITER;
    private static final String LOG_KEY = "log" + LOAD_DELIMITER;

   	private static final Logger logger = LogR.getLogger(CLASSNAME);

    private static final boolean VERBOSE;

    static {
       	Properties props = new Properties();
       	String systemDebug = "0";
        String verboseStr = "false";

        try {
              wtProperties = WTProperties.getLocalProperties();
             // Any failure here leaves the defaults "0" and "false", so flag loading still runs.
             props = getProperties();

       	       // The SYSTEM_DEBUG property defines whether or not
       	       // processing of the debug property file should proceed.
       	       // 0 = process property file to set debug flags
       	       // -1 = skip debug flag processsing.

             systemDebug = props.getProperty(DEBUG_KEY + "SYSTEM", "0");
             verboseStr = props.getProperty(DEBUG_KEY + "VERBOSE", verboseStr);

        } catch (Exception e) {
            logger.error(e.toString(), e);
        }

      	VERBOSE = Boolean.valueOf(verboseStr).booleanValue();
      	// A non-numeric SYSTEM value throws here and fails class initialization.
      	SYSTEM_DEBUG = Integer.valueOf(systemDebug).intValue();

        if (VERBOSE && !logger.isDebugEnabled()) {
            logger.setLevel(Level.DEBUG);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("SYSTEM_DEBUG=" + SYSTEM_DEBUG);
        }

        // Negative skips loading; zero loads and checks per target; positive also forces isDebugOn
        // true for every target.
        if (SYSTEM_DEBUG > -1) {
            try {
                // Order of load operations is signficant.
                loadGroups(props);
                // Groups must exist before flags so group entries can expand to their members, and
                // writers before flags so errors can be written to the default writer.
                loadWriters(props);
                // Note: the loadFlags method accesses prior loaded
                // groups and writers.
               	loadFlags(props);
            } catch (Exception e) {
                if (defaultWriter != null) {
                    defaultWriter.exception(e);
                } else {
                    logger.error(e.toString());
                }
            }
        }
    }

    // Static utility methods used to access debug logic and the writer class.

    /** This method returns the writer object assigned to the specified
     * target.  A target can belong to a group which is assigned to a
     * specific writer, or use the default writer.  The order of
     * precendence is (1) group, (2) default.
     *
     * Any writer can be assigned to multiple targets.  It is always
     * assumed that the writer is thread-safe.
     **/
    public static DebugWriter getWriter(String target) {

        DebugWriter result = null;

        // With only one writer it must be the default, so group lookup is skipped.
        if (writer != null && writer.size() > 1) {
           Vector vec = getGroupMembership(target);
           Enumeration en = vec.elements();
           // The first group found that has its own writer wins; Hashtable key order is
           // unspecified when several match.
           while (en.hasMoreElements() && result == null) {
               String group = (String)en.nextElement();
               result = (DebugWriter)writer.get(group);
           }
        }

        // Default writer value is required.
        if (result == null) {result = defaultWriter;}

        return result;
    }

    /** This convenience method is used to assess the default
     * debug condition for a given target.
     *
     * The target must be fully qualified meaning that it's package
     * and classname must be specified (e.g. wt.log.DebugProperties).
     **/
    public static boolean isDebugOn(String target) {
        // Only when SYSTEM is zero does this consult flag sets, and doing so may create them for
        // the target.
        return (SYSTEM_DEBUG > 0) || (SYSTEM_DEBUG == 0 && isDebug(target));
    }
    /** This convenience methods provide quick checks to
     * avoid the need to use the more generic getFlag or
     * setFlag methods.
     **/
    // "Data"
    public static boolean isData(Object target) {
        return getFlag(2,target);
    }

    public static boolean isData(Object target, String qualifier) {
        return getFlag(2,target,qualifier);
    }

    // "Exception"
    public static boolean isException(Object target) {
        return getFlag(3,target);
    }

    public static boolean isException(Object target, String qualifier) {
        return getFlag(3,target,qualifier);
    }
    // "Report"
    public static boolean isReport(Object target) {
        return getFlag(4,target);
    }

    public static boolean isReport(Object target, String qualifier) {
        return getFlag(4,target,qualifier);
    }

    // "Stack"
    public static boolean isStackTrace(Object target) {
        return getFlag(5,target);
    }

    public static boolean isStackTrace(Object target, String qualifier) {
        return getFlag(5,target,qualifier);
    }

    // "Trace"
    public static boolean isTrace(Object target) {
        return getFlag(6,target);
    }

    public static boolean isTrace(Object target, String qualifier) {
        return getFlag(6,target,qualifier);
    }


    /** General routine to return the current processing flag.
     *
     * The target must be either the fully qualified package and
     * classname (e.g. wt.log.DebugProperties) and is case
     * sensitive.
     **/
    public static boolean getFlag(int flagConst, Object targetObj) {
        return getFlag(flagConst, targetObj, null);
    }

    /** General routine to return the current processing flag with
     * support for a qualifier.
     *
     * The target could be either the fully qualified package and
     * classname (e.g. wt.log.DebugProperties). and is case
     * sensitive.
     *
     * A qualifer is a sub-topic that may or may not be a Java package,
     * class, etc.
     *
     * Flag check logic is evaluated in order of precendence:
     *  target object + thread (for targets that are not a Class or String)
     *  target object
     *  class + qualifier
     *  class + thread
     *  class
     *  matching package/class/group definitions
     **/
    public static boolean getFlag(int flagConst, Object targetObj, String qualifier)
    {
        BitSet result = null;
        // For Class and String targets this value is never used in a lookup.
        String targetStr = targetObj + qualifier;
        String threadName = Thread.currentThread().getName();
        String className;

        if (targetObj instanceof Class) {
            className = ((Class)targetObj).getName();
        } else if (targetObj instanceof String){
            className = (String)targetObj;
        } else {
            // Check for object-specific flags.
            className = targetObj.getClass().getName();
            // Non-Class, non-String targets get per-object keys from class name and toString; a
            // null target throws here.
            targetStr = className + FLAG_DELIMITER + targetObj.toString();
            result = (BitSet)flagSets.get(targetStr + FLAG_DELIMITER + threadName);
            if (result == null){
                result = (BitSet)flagSets.get(targetStr);
            }
        }

        // If a qualifier is specified, then check for qualifier-specific
        // request.
        if (result == null && !isEmpty(qualifier)){
            result = (BitSet)flagSets.get(className + FLAG_DELIMITER + qualifier);
        }

        // Check for a debug flag for the target class
        // for the current thread.

        if (result == null) {
            result = (BitSet)flagSets.get(className + FLAG_DELIMITER + threadName);
        }

        // Check for a debug flag for the target class.

        if (result == null){
            result = (BitSet)flagSets.get(className);
            // Initialize flags for the class.
            if (result == null) {result = initializeFlagSet(className);}
        }

        if (result != null) {return result.get(flagConst);}

        return false;
    }


/** General routine to set or update a flag element for
 * specified set of debug flags.  The input identification
 * of the target element is used to manage the complexity of
 * the debug flag data structures.
 *
 * @param flagConst indicates the debug flag to update.
 *
 * @param element specifies the package, class, group
 * name that the debug flag applies to.
 *
 * @param elementType indicates whether or not the element
 * represents a package, class, or group.
 *
 * @param value specifies whether or not to turn on
 * or off the specified debug flag.
 **/
    public static void setFlag(int flagConst, String element, DebugType elementType, String qualifier, boolean value)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Setting flag=" + flagConst + " target=" + element +
                         " target_type=" + elementType + " qualifier=" + qualifier + " value=" + value);
        }

        // Flag 0 means all flags: it sets 1 to 32 first and then also falls through to set bit 0
        // itself.
        if (flagConst == 0) {
            setAllFlags(element,elementType, qualifier, value);}

        // Defer processing if element type refers to a group.
        if (elementType == DebugType.GROUP) {
            // Groups hold no flags of their own; the setting is copied onto each member,
            // recursively for nested groups.
            processGroup(flagConst, element, qualifier, value);
        } else {
            if (elementType == DebugType.CLASS) {
                String tmp = element;
                if (qualifier != null && qualifier.length() > 0) {
                    tmp = element + FLAG_DELIMITER + qualifier;
                }
                updateFlag(flagConst, tmp, value);
            } else {
                // In the case of packages indicate whether or not package hierarchy.
                ElementSetFlag setFlag = new ElementSetFlag(element, elementType, flagConst, value);
                // Kept for future classes and applied now to matching existing entries; repeated
                // settings accumulate and apply in order.
                elementSets.addElement(setFlag);
                // Apply the setting to already existing matching flag sets.
                processMembers(setFlag);
            }

        }

    }

 /** This method stores the members of a group, given as a
  * comma separated list of target/type entries.
  **/
   private static void storeGroup(String groupName, String data){

	     StringTokenizer tok = new StringTokenizer(data, ",");
	     Vector eleSetVec = new Vector(tok.countTokens() + 1);

         while (tok.hasMoreTokens()) {
             String target = tok.nextToken();
             // Each entry must contain a slash; one without it throws
             // StringIndexOutOfBoundsException.
             String packageName = target.substring(0, target.indexOf(FLAG_DELIMITER));
             DebugType packageType = DebugType.toEnum(target.substring(target.indexOf(FLAG_DELIMITER) + 1));
             GroupMember grpMember = new GroupMember(groupName, packageName, packageType);
             eleSetVec.addElement(grpMember);
         }

         // A second definition of the same group name replaces the first.
         groups.put(groupName, eleSetVec);
    }


/** This method translates the desired setting for a
 * Group into a a series of instructions to handle
 * each of the group's elements.
 **/
    private static void processGroup(int flagConst, String groupName, String qualifer, boolean boolValue) {
        Vector groupVec = (Vector)groups.get(groupName);
        if (groupVec != null) {
            Enumeration e = groupVec.elements();
            while (e.hasMoreElements()){
                GroupMember grpMember = (GroupMember)e.nextElement();
                setFlag(flagConst, grpMember.target, grpMember.targetType, qualifer, boolValue);
            }
        }
    }

    /** Return all groups that a specified target is a member of.
     *
     * The target must be either the fully qualified package and
     * classname (e.g. wt.log.DebugProperties). and is case
     * sensitive.
     **/
    private static Vector getGroupMembership(String className) {

       Vector result = new Vector();
       Enumeration enm = groups.keys();

       while (enm.hasMoreElements()) {
            String group = (String)enm.nextElement();
            // Nested group members are skipped here, so writers follow direct membership only.
            if (isGroupMember(className,group,false)){
                result.addElement(group);
            }

       }

       return result;
    }

    /** Update a debug flag associated with any debug memory object
     * that matches the element specification (i.e. target).
     **/
    private static void processMembers(ElementSetFlag eleSetFlag) {

        Enumeration enm = flagSets.keys();
        while (enm.hasMoreElements()){
            // key is a qualified target (wt.log.DebugProperties) or
            // target + qualifier.
            String key = (String)enm.nextElement();

            if (isMember(key,eleSetFlag,true)) {
                updateFlag(eleSetFlag.flag, key, eleSetFlag.value);
            }

        }
    }

/** This method initializes a new debug memory object upon
 * first opportunity.  By design, flag memory objects are not
 * established unless specifically requested.
 **/
    private static BitSet initializeFlagSet(String target) {
        BitSet result = null;
        Enumeration enm = elementSets.elements();
        while (enm.hasMoreElements()){
            ElementSetFlag eleSetFlag = (ElementSetFlag)enm.nextElement();
            if (isMember(target, eleSetFlag, true)) {
                result = updateFlag(eleSetFlag.flag, target, eleSetFlag.value);
            }
        }
        return result;
    }

/** Determines whether or not the specified package or class is
 * a member of a particular group.
 **/
    private static boolean isGroupMember(String target, String group, boolean checkGroups) {
        Vector groupVec  = (Vector)groups.get(group);
        // Throws NullPointerException if a nested group name was never defined.
        Enumeration enm = groupVec.elements();
        while (enm.hasMoreElements()){
            GroupMember eleSet = (GroupMember)enm.nextElement();
            if (checkGroups || eleSet.targetType != DebugType.GROUP) {
                if (isMember(target, eleSet, checkGroups)) {return true;}
            }
        }
        return false;
    }

/** Determines whether or not the specified package or class
 * satisfies a target definition.
 *
 * This is the method that evaluates package, class, nested
 * groups.
 **/
    private static boolean isMember(String className, TargetDefinition eleSet, boolean checkGroups) {

        if (eleSet.targetType == DebugType.GROUP) {
            return isGroupMember(className,eleSet.target,checkGroups);
        } else {
            if (eleSet.targetType == DebugType.CLASS) {
                return className.equals(eleSet.target);
            } else if (eleSet.targetType == DebugType.CLASS_HIERARCHY) {
                return isDescendent(className, eleSet.target);
            } else {
                return isPackageMember(className, eleSet.target,
                    (eleSet.targetType == DebugType.PACKAGE_HIERARCHY));
            }
        }
    }

 /** Returns whether or not the input class is a member
  * of the package.
  **/
    private static boolean isPackageMember(String className, String pkgName, boolean strict) {
        if (strict) {
            // Prefix match, so "wt.util" also matches "wt.utility.X"; the non-strict branch
            // matches only the exact package.
            return className.startsWith(pkgName);
        } else {
            return pkgName.equals(WTStringUtilities.trimTail(className,'.'));
        }
    }

    /** Returns whether or not the specified class is a descendent
     * of the specified ancestor.
     **/
    private static boolean isDescendent(String descendent, String ancestor){
        try {
            // Names are swapped relative to roles: ancestorClass holds the descendant. Loading may
            // run static initializers of the named classes.
            Class ancestorClass = Class.forName(descendent);
            Class suspectClass = Class.forName(ancestor);
            return suspectClass.isAssignableFrom(ancestorClass);
        } catch (ClassNotFoundException e) {
           // Throws NullPointerException if no default writer was set up yet.
           defaultWriter.exception(e);
           return false;
        }
    }

/** General purpose method for updating flag setting for
 * debug flag memory object.
 **/
    private static BitSet updateFlag(int flagConst, String element, boolean value)
    {
        BitSet result = (BitSet)flagSets.get(element);

        if (result == null) {
            result = makeFlagSet(flagConst, value);
            flagSets.put(element,result);
        } else {
            setFlag(result, flagConst, value);
        }

        return result;

    }

/** This method creates new entries in the flagSet data structure
 * as needed for new groups or packages that are added without
 * any existing class elements.
 **/
    private static BitSet makeFlagSet(int flagConst, boolean value) {
        // 32 is only an initial size; BitSet grows, and setAllFlags uses indexes 1 to 32, needing
        // 33 bits.
        BitSet result = new BitSet(32);
        setFlag(result, flagConst, value);
        return result;
    }

/** Reusable flag logic method that sets or clears a single flag.
 **/
    private static void setFlag(BitSet set, int flag, boolean value) {
        if (value) {
            set.set(flag);
        } else {
            set.clear(flag);
        }
    }

/** Method to safely check for empty or null strings */
    private static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }


/** This method retrieves the resource and prepares a set of properties
 * for debug property processing.
 **/
    private static Properties getProperties() throws WTException
    {
        Properties props = null;
        InputStream inStream = null;
        try {
            inStream = WTContext.getContext().getResourceAsStream("debug.properties");
            props = new Properties();
            // A missing resource gives a null stream, load throws, and it surfaces as WTException.
            props.load(inStream);

            Enumeration newProps = props.keys();
            while (newProps.hasMoreElements()) {
                //  Retrieve original value from base properties.
                String key = (String)newProps.nextElement();
                String currProp = (String)props.get(key);
                String newProp = wtProperties.substitute(currProp);
                //  Override base properties value with dynamically replaced value.
                //
                if (currProp != newProp) {
                    props.put(key, newProp);
                }
            }
        } catch (Exception e) {
            throw new WTException(e);
        }finally {
             if (inStream!=null) {
                 try { inStream.close(); }
                 catch (IOException ex) { }
             }
        }

        return props;
    }

    private static void loadGroups(Properties props) throws WTException {
        Enumeration e = props.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            // Extract group name and store its members.
            if (isGroupKey(key)) {
              storeGroup(key.substring(key.indexOf(LOAD_DELIMITER) + 1), (String)props.get(key));
           }
        }
    }

    private static boolean isGroupKey(String p) {
        return p.startsWith(GROUP_KEY);
    }

    private static void loadWriters(Properties props) throws WTException {
        Enumeration e = props.keys();
        while (e.hasMoreElements()) {
             String key = (String)e.nextElement();
             if (isPrimaryLogKey(key)) {
                  String logFile = (String)props.get(key);
                  // For "log%name.file" the reference is "log%name", and siblings like
                  // "log%name.append" are read from it.
                  String ref = key.substring(0, key.lastIndexOf('.'));
                  String appendStr = (String)props.get(ref + ".append");
	              String teeStr = (String)props.get(ref + ".tee");
                  String iterStr = (String)props.get(ref + ".iterations");
                  String threadStr = (String)props.get(ref + ".thread");
                  String verboseStr = (String)props.get(ref + ".verbose");

                  boolean append = Boolean.valueOf(appendStr).booleanValue();
                  boolean tee = Boolean.valueOf(teeStr).booleanValue();
                  boolean threadLog = Boolean.valueOf(threadStr).booleanValue();
                  boolean verbose = Boolean.valueOf(verboseStr).booleanValue();
                  // A missing iterations value means 0; a non-numeric one throws and aborts
                  // loading.
                  int iterations = (iterStr == null ? 0 : Integer.valueOf(iterStr).intValue());

                  String timeStamp = (String)props.get(ref + ".timestamp");

                  DebugWriter dbgWriter = createWriter(ref.substring(ref.indexOf(LOAD_DELIMITER) + 1),
                                   logFile, append, tee, iterations, timeStamp, threadLog, verbose);

                  if ("default".equals(ref.substring(ref.indexOf(LOAD_DELIMITER) + 1))) {
                      defaultWriter = dbgWriter;
                  }
             }
        }

        // Load default writer if none is specified.
        if (defaultWriter == null) {
            // Falls back to an arbitrary configured writer, as Hashtable order is unspecified.
            if (writer != null && writer.size() > 0) {
                Enumeration en = writer.elements();
                if (en.hasMoreElements()) {
                    defaultWriter = (DebugWriter)en.nextElement();
                }
            } else {
                // load the default debug file which is placed in the logs
                // folder.
                String logDir = wtProperties.getProperty("wt.logs.dir", "C:\\temp");
                // Uses backslash paths for the fallback log regardless of platform.
                defaultWriter = createWriter("default", logDir + "\\debug.log", false, false, 0, null, false, false);
            }
        }
    }

    private static boolean isLogKey(String p) {
        return p.startsWith(LOG_KEY);
    }

    private static boolean isPrimaryLogKey(String p) {
        return isLogKey(p) && p.endsWith(".file");
    }

    private static boolean isDebugKey(String p) {
        return p.startsWith(DEBUG_KEY);
    }


    /** This method loads the designated flag values from the
     * desired set of properties.
     **/
    private static void loadFlags(Properties props) throws WTException {
      Enumeration e = props.keys();
        boolean checkLogger = logger.isDebugEnabled();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            if (checkLogger){logger.debug("loadFlags: key=" + key);}
            // Every other key must look like target/type/qualifier/flagName; a missing part throws
            // and stops the remaining keys.
            if (!isGroupKey(key) && !isLogKey(key) && !isDebugKey(key)) {
                  boolean value = Boolean.valueOf((String)props.get(key)).booleanValue();
                  // Key format: target/type/qualifier/flagName
                  String pkgName = key.substring(0,key.indexOf(FLAG_DELIMITER));
                  String tmp = key.substring(pkgName.length()+1);
                  DebugType targetType = DebugType.toEnum(tmp.substring(0,tmp.indexOf(FLAG_DELIMITER)));
                  // Assumes toString of the type equals the text parsed, otherwise the offset is
                  // wrong.
                  tmp = tmp.substring(targetType.toString().length() + 1);
                  String qualifier = tmp.substring(0,tmp.indexOf(FLAG_DELIMITER));
                  tmp = tmp.substring(qualifier.length() +1);
                  // This call invokes the processing of debug properties.
                  int flagConst = getConstantValue(tmp);
                  setFlag(flagConst, pkgName, targetType, qualifier, value);
            }
        }
    }

    // General method to get the constant value when the name can
    // be supplied without a hard-coded reference to the specific
    // constant.
    private static int getConstantValue(String constant) throws WTException {
        try {
            // The flag name must be a public static byte field of DebugFlag; anything else is
            // reported as an invalid flag.
            return DebugFlag.class.getField(constant).getByte(null);
        } catch (Exception e) {
            throw new WTException(e, "Invalid flag: " + constant);
        }
    }


    /** This method is responsible for creating the debug writer
     * object and caching it for potential reference.
     **/
	private static DebugWriter createWriter(String name, String logFile, boolean append,
           boolean teeToConsole, int iterations, String timestampType, boolean threadLog, boolean verbose) {

        DebugWriter dbgWriter = new DebugWriter();
        dbgWriter.setLogFile(logFile, append, teeToConsole, iterations, timestampType, threadLog, verbose);
        if (append) {
            dbgWriter.report("...");
            dbgWriter.report("...FILE OPEN: " + wtProperties.substitute("$DATE(EEE MM/dd/yy HH:mm:ss)"));
            dbgWriter.report("...");
        }

        if (writer == null) {writer = new Hashtable();}

        writer.put(name, dbgWriter);

        return dbgWriter;

	}

    private static void setAllFlags(String pkgName, DebugType eleSetType, String qualifier, boolean boolValue) {

        for (int i = 1; i <= 32; i++) {

            setFlag(i, pkgName, eleSetType, qualifier, boolValue);

        }
    }

    /** This utility method is used for limit the processing
     * of debug properties to prefixed classes.
     **/
    private static boolean isDebug(String fullyQualifiedClassname) {

       // If debug flags have not been set for the specified
       // target, then initialize debug flag memory objects.
       // Flag set keys may carry a qualifier suffix, therefore
       // check using a prefix match.
        initializeFlagSet(fullyQualifiedClassname);

        Enumeration enm = flagSets.keys();
        while (enm.hasMoreElements()) {
            String target = (String)enm.nextElement();
            // Prefix match so qualified or threaded keys count, which also matches other classes
            // whose names start with this one.
            if (target.startsWith(fullyQualifiedClassname)) {return true;}
    }

    return false;

    }

    private static class TargetDefinition {
        protected String target;
        protected DebugType targetType;

        protected TargetDefinition(String target, DebugType targetType) {
            this.target = target;
            this.targetType = targetType;
        }

        public String toString() {
            return target + FLAG_DELIMITER + targetType;
        }

    }

    private final static class GroupMember extends TargetDefinition {
        protected String name;
        protected GroupMember(String name, String target, DebugType targetType) {
            super(target, targetType);
            this.name = name;
        }

        public String toString() {
            return "Group " + name + ":" + super.toString();
        }
    }

    private final static class ElementSetFlag extends TargetDefinition {
        protected int flag;
        protected boolean value;
        protected ElementSetFlag(String target, DebugType targetType, int flag, boolean value) {
            super(target, targetType);
            this.flag = flag;
            this.value = value;
        }

        public String toString() {
            return super.toString() + FLAG_DELIMITER + flag + "=" + value;
        }
    }
}
