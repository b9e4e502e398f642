package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.content.ContentHolder;
import wt.util.Evolvable;

/**
 * Externalizable map from attachment name to the set of WfEmailAttachmentType values it is filed
 * under. A name appears at most once because it is a HashMap key, so adding the same name again
 * replaces its set.
 */
@SuppressWarnings({"serial", "unchecked"})
public class WfEmailAttachments implements Externalizable, Evolvable {

    private static final String RESOURCE = "wt.workflow.engine.engineResource";

    private static final String CLASSNAME = WfEmailAttachments.class.getName();

    /**
     * Maps each attachment name to the set of attachment types it is registered under.
     */
    private HashMap<String, HashSet<WfEmailAttachmentType>> contentToTypeMap;

    // Used by Java serialization for the class descriptor. The layout of the externalized data is
    // versioned separately by EXTERNALIZATION_VERSION_UID.
    static final long serialVersionUID = 1;

    // Written first by writeExternal and compared exactly in readExternal. Changing it makes every
    // stream written with the old value fail with InvalidClassException, since no older version is
    // accepted.
    public static final long EXTERNALIZATION_VERSION_UID = 2313433748414033335L;

    private static final String COMMA_DELIMITER = ",";

    private static final String LEFT_BRACE = "{";

    private static final String RIGHT_BRACE = "}";

    private static final String LEFT_SQUARE_BRACE = "[";

    private static final String RIGHT_SQUARE_BRACE = "]";

    private static final String EQUAL_SIGN = "=";

    private static final String NEW_LINE = System.getProperty("line.separator");

    private final static String LIST_DELIMITER = ";;;qqq";

    // The layout is the version long followed by the whole map as one object. readExternal must
    // read the same two items in the same order.
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(EXTERNALIZATION_VERSION_UID);
        out.writeObject(this.contentToTypeMap);
    }

    // Any version other than the current one is rejected, with no fallback. The map is replaced by
    // whatever was written, so a null map in the stream leaves contentToTypeMap null; isEmpty
    // tolerates that, the other accessors do not.
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        long ver = in.readLong();
        if (ver == EXTERNALIZATION_VERSION_UID) {
            this.contentToTypeMap = (HashMap) in.readObject();
            return;
        } else {
            throw new InvalidClassException(CLASSNAME,
                    "Local class not compatible:" + " stream classdesc externalizationVersionUID=" + ver
                            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
    }

    // Public no-argument constructor, required by Externalizable so the object can be created
    // before readExternal fills it.
    public WfEmailAttachments() {
        initialize();
    }

    /*************************************************************************************
     * This method will allow the user to add all the process data variables at one time.
     ************************************************************************************/
    public WfEmailAttachments(ProcessData pData) {
        // The map must exist before addAttachments runs, or its put calls would throw
        // NullPointerException.
        initialize();
        addAttachments(pData);
    }

    /*************************************************************************************
     * This is a simple case when you only have one attachment.
     ************************************************************************************/
    public WfEmailAttachments(WfVariable aVar, WfEmailAttachmentType aType) {
        initialize();
        // A null aVar throws here on getName. The variable gets exactly the given type, with no
        // class lookup as in addAttachments.
        addAttachment(aVar.getName(), aType);
    }

    /**********************************************************
     * Add an attachment to the map.
     */
    public void addAttachment(String aText, WfEmailAttachmentType aType) {
        // Builds a fresh one-element set, so an existing entry for aText is replaced, not merged.
        // After this call the name carries only aType.
        HashSet types = new HashSet(1);
        types.add(aType);
        contentToTypeMap.put(aText, types);
    }

    /**********************************************************
     * Remove an attachment from the map.
     */
    public void removeAttachment(String aText) {
        // Removes the name with all its types. Does nothing if the name is absent.
        contentToTypeMap.remove(aText);
    }

    /**********************************************************
     * Add all process data variables to map.
     */
    public void addAttachments(ProcessData pData) {
        // Each process variable gets a one-element set chosen from its class by
        // lookupVarAttachmentType. Entries already present under the same name are overwritten,
        // and if two variables share a name the later one in the array wins. A null pData throws
        // NullPointerException.
        Class theVarClass = null;
        WfEmailAttachmentType theType = null;
        WfVariable[] theArray = pData.getVariableList();
        int hi = theArray.length;

        // LOOK AT VARIABLES
        for (int count = 0; count < hi; count++) {
            HashSet types = new HashSet(1);
            theVarClass = theArray[count].getVariableClass();
            theType = lookupVarAttachmentType(theVarClass);
            types.add(theType);
            addAttachment(theArray[count].getName(), types);
        }// for
    }

    /**********************************************************
     * Are there any objects in the map?.
     */
    public boolean isEmpty() {
        // A null map counts as empty. Only readExternal can leave the map null, by reading a null
        // map.
        boolean answer = true;
        if (contentToTypeMap != null)
            answer = contentToTypeMap.isEmpty();
        return answer;
    }

    /**********************************************************
     * Get the HashMap.
     */
    public HashMap getAttachments() {
        // Returns the live map, not a copy, so changes made through it change this object.
        return contentToTypeMap;
    }

    /**********************************************************
     * Get the Primary content holder object vector.
     */
    public Vector getPrimaryContentHoldersAsVector() {
        // The vector holds attachment names (the map keys), keeping only those whose set contains
        // the PRIMARY type.
        return getAttachmentsByType(WfEmailAttachmentType.toWfEmailAttachmentType("PRIMARY"));
    }

    /**********************************************************
     * Get the Secondary content holder object vector.
     */
    public Vector getSecondaryContentHoldersAsVector() {
        return getAttachmentsByType(WfEmailAttachmentType.toWfEmailAttachmentType("SECONDARY"));
    }

    /**********************************************************
     * Get all content holder object vector.
     */
    public Vector getAllContentHoldersAsVector() {
        // Matches only names whose set contains the ALL type itself. It is not a union of the
        // other types.
        return getAttachmentsByType(WfEmailAttachmentType.toWfEmailAttachmentType("ALL"));
    }

    /**********************************************************
     * Get the Primitive objects vector.
     */
    public Vector getPrimativeAttachmentsVector() {
        // This string must stay identical to the one used in lookupVarAttachmentType, or names
        // added by addAttachments will not be found here.
        return getAttachmentsByType(WfEmailAttachmentType.toWfEmailAttachmentType("PRIMATIVE"));
    }

    /*****************************************************************
     * Add an set of some enum WfEmailAttachmentType to the Map.
     */
    public void addAttachment(String keyName, HashSet<WfEmailAttachmentType> value) {
        // Stores the caller's set itself, so later changes to that set show up in this map.
        // Replaces any set already held under keyName.
        this.contentToTypeMap.put(keyName, value);
    }

    /**********************************************************
     * Initialize the map.
     */
    public void initialize() {
        // Replaces the map and discards every entry. It is public, so calling it later clears the
        // object.
        contentToTypeMap = new HashMap();
    }

    /**********************************************************
     * Look up the attachment type for a given class.
     */
    public WfEmailAttachmentType lookupVarAttachmentType(Class aClass) {
        // isAssignableFrom is called on ContentHolder, so the test holds when aClass is
        // ContentHolder or implements it. Any other class maps to PRIMATIVE. A null aClass
        // throws NullPointerException.
        WfEmailAttachmentType type = null;
        if (ContentHolder.class.isAssignableFrom(aClass)) {
            type = WfEmailAttachmentType.toWfEmailAttachmentType("ALL");
        } else
            type = WfEmailAttachmentType.toWfEmailAttachmentType("PRIMATIVE");
        return type;
    }

    /*****************************************************************
     * Get the names of all attachments registered under the given type.
     */
    public Vector getAttachmentsByType(WfEmailAttachmentType emailAttachmentType) {
        // Scans every entry and keeps the names whose set contains emailAttachmentType, skipping
        // null sets and null or empty names. Order follows HashMap iteration and is not stable.
        // Example: {doc=[ALL], n=[PRIMATIVE]} asked for ALL gives [doc].
        Vector theVector = new Vector();
        String key = "";
        Map.Entry pairs = null;
        HashMap temp = new HashMap();
        for (Iterator keyIterator = contentToTypeMap.entrySet().iterator(); keyIterator.hasNext(); ) {
            pairs = (Map.Entry) keyIterator.next();
            // get key/value pairs
            HashSet set = (HashSet) pairs.getValue();
            if (set != null && set.contains(emailAttachmentType)) {
                key = (String) pairs.getKey();
                if (key != null && key.length() > 0)
                    theVector.addElement(key);
            }
        }
        return theVector;
    }

    // Renders each entry as {name=[types]}, passing the set's text through
    // replaceSpecialCharacters but not the name. Example: name a with a set printing as [X, Y]
    // gives {a=[X# Y]}. An empty map gives an empty string.
    public String toString() {
        // STARTING OUT
        String returnString = "";
        Map.Entry pairs = null;
        HashMap temp;

        // ATTACHED EXPRESSION LIST SEGMENT
        temp = this.getAttachments();
        for (Iterator i = ((Set) temp.entrySet()).iterator(); i.hasNext(); ) {
            pairs = (Map.Entry) i.next();
            // get key/value pairs
            returnString = returnString + LEFT_BRACE + ((String) pairs.getKey()) + EQUAL_SIGN + LEFT_SQUARE_BRACE
                    + replaceSpecialCharacters(((HashSet) pairs.getValue()).toString()) + RIGHT_SQUARE_BRACE
                    + RIGHT_BRACE;
        }
        // DONE
        return returnString;
    }

    /*************************************************************************************
     * Utility method to translate (or replace) special characters.
     *************************************************************************************/
    private static String replaceSpecialCharacters(String aString) {
        // Order matters. Existing @ and # are escaped with a backslash first, so the @ and #
        // introduced below for line breaks and commas stay distinguishable. CRLF is replaced
        // before lone CR and LF, so it becomes one @, not two. Example: a,b@c then CRLF then d
        // becomes a#b\@c@d. A null input is returned as null.
        String returnString = aString;
        if (aString != null) {
            // In the replaceAll replacement, the source text \\\\@ yields a literal backslash
            // followed by @.
            returnString = returnString.replaceAll("@", "\\\\@");
            returnString = returnString.replaceAll("#", "\\\\#");
            returnString = returnString.replaceAll("\r\n", "@");
            returnString = returnString.replace('\r', '@');
            returnString = returnString.replace('\n', '@');
            returnString = returnString.replace(',', '#');
            // Brackets and braces are deleted outright, including any inside the values, because
            // toString uses them as delimiters.
            returnString = returnString.replace(LEFT_SQUARE_BRACE, "");
            returnString = returnString.replace(RIGHT_SQUARE_BRACE, "");
            returnString = returnString.replace(LEFT_BRACE, "");
            returnString = returnString.replace(RIGHT_BRACE, "");
        }
        return returnString;
    }

}
