/*
 * Defines the persistent link from a source node template (role A) to a destination node template
 * (role B). The link carries a link type, an event-action table, a reference to the containing
 * template and a back-loop flag. Stream externalization writes a version marker, the superclass
 * state and then the four fields in a fixed order, which the matching read method must follow. The
 * datastore route stores the same fields as named columns. Both read routes resolve the link type
 * string through a primary lookup, with WfTemplateLinkType.toWfTemplateLinkType as the fallback.
 */
package wt.workflow.definer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectToObjectLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _NodeTemplateLink extends ObjectToObjectLink implements Externalizable {
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.workflow.definer.definerResource";
    static final String CLASSNAME = NodeTemplateLink.class.getName();
    public static final String LINK_TYPE = "linkType";
    /**
     * May be null; both write paths then store null for it.
     */
    WfTemplateLinkType linkType;
    public static final String EVENT_ACTION_MAP = "eventActionMap";
    static int EVENT_ACTION_MAP_UPPER_LIMIT = -1;
    EventActionTable eventActionMap;
    public static final String PARENT_TEMPLATE = "parentTemplate";
    WfContainerTemplateReference parentTemplate;
    public static final String BACK_LOOP = "backLoop";
    boolean backLoop;
    public static final String SOURCE_ROLE = "source";
    public static final String DESTINATION_ROLE = "destination";
    public static final long EXTERNALIZATION_VERSION_UID = -5038011365996609309L;

    public WfTemplateLinkType getLinkType() {
        return linkType;
    }

    public void setLinkType(WfTemplateLinkType linkType) {
        this.linkType = linkType;
    }

    protected EventActionTable getEventActionMap() {
        return eventActionMap;
    }

    protected void setEventActionMap(EventActionTable eventActionMap) {
        this.eventActionMap = eventActionMap;
    }

    public WfContainerTemplateReference getParentTemplate() {
        return parentTemplate;
    }

    public void setParentTemplate(WfContainerTemplateReference parentTemplate) {
        this.parentTemplate = parentTemplate;
    }

    public boolean isBackLoop() {
        return backLoop;
    }

    /**
     * The validation hook runs before the assignment, so a veto leaves the old value in place.
     */
    public void setBackLoop(boolean backLoop) throws WTPropertyVetoException {
        backLoopValidate(backLoop);
        this.backLoop = backLoop;
    }

    /**
     * Has an empty body here, so setBackLoop accepts either value.
     */
    void backLoopValidate(boolean backLoop) throws WTPropertyVetoException {}

    public WfNodeTemplate getSource() {
        return (WfNodeTemplate) getRoleAObject();
    }

    public void setSource(WfNodeTemplate source) throws WTPropertyVetoException {
        setRoleAObject(source);
    }

    public WfNodeTemplate getDestination() {
        return (WfNodeTemplate) getRoleBObject();
    }

    public void setDestination(WfNodeTemplate destination) throws WTPropertyVetoException {
        setRoleBObject(destination);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Uses the introspected display name. If introspection fails, it falls back to
     * WTStringUtilities.tail of the conceptual class name split on '.'.
     */
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            String classname = getConceptualClassname();
            return WTStringUtilities.tail(classname, '.');
        }
    }

    /**
     * The order is version marker, superclass state, backLoop, eventActionMap, the link type's
     * string value, parentTemplate. Reading consumes the stream in the same order, so reordering
     * either side misreads every later value.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(-5038011365996609309L);
        super.writeExternal(output);
        output.writeBoolean(backLoop);
        output.writeObject(eventActionMap);
        output.writeObject(linkType == null ? null : linkType.getStringValue());
        output.writeObject(parentTemplate);
    }

    protected void super_writeExternal_NodeTemplateLink(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long ___version = input.readLong();
        readVersion((NodeTemplateLink) this, input, ___version, false, false);
    }

    protected void super_readExternal_NodeTemplateLink(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * The event-action table and the link type are both stored in their toString form. Null fields
     * are written as null columns.
     */
    public void writeExternal(PersistentStoreIfc input) throws SQLException, DatastoreException {
        super.writeExternal(input);
        input.setBoolean("backLoop", backLoop);
        input.setString("eventActionMap", eventActionMap == null ? null : eventActionMap.toString());
        input.setString("linkType", linkType == null ? null : linkType.toString());
        input.writeObject("parentTemplate", parentTemplate, WfContainerTemplateReference.class, false);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        backLoop = input.getBoolean("backLoop");
        // Rebuilds the table from the string that writeExternal(PersistentStoreIfc) stored through
        // toString.
        eventActionMap = new EventActionTable(input.getString("eventActionMap"));
        String tempString = input.getString("linkType");
        if (tempString != null) {
            // The constrained enum registered for this class's linkType attribute is tried first.
            // When that yields null, the plain string conversion is used.
            linkType = (WfTemplateLinkType) ClassInfo.getConstrainedEnum(getClass(), "linkType", tempString);
            if (linkType == null) {
                linkType = WfTemplateLinkType.toWfTemplateLinkType(tempString);
            }
        }
        parentTemplate = (WfContainerTemplateReference) input.readObject("parentTemplate", parentTemplate, WfContainerTemplateReference.class, false);
    }

    /**
     * Reads the fields in exactly the order writeExternal(ObjectOutput) writes them. The
     * superclass state is skipped when ___skipSuper is true.
     */
    boolean readVersion_5038011365996609309L(ObjectInput input, long ___externalizationVersion, boolean ___skipSuper) throws IOException, ClassNotFoundException {
        if (!___skipSuper)
            super.readExternal(input);
        backLoop = input.readBoolean();
        eventActionMap = (EventActionTable) input.readObject();
        String tempString = (String) input.readObject();
        try {
            // If EnumeratedTypeUtil rejects the string with WTInvalidParameterException, the plain
            // WfTemplateLinkType conversion is tried instead.
            linkType = (wt.workflow.definer.WfTemplateLinkType) EnumeratedTypeUtil.toEnumeratedType(tempString);
        } catch (WTInvalidParameterException e) {
            linkType = WfTemplateLinkType.toWfTemplateLinkType(tempString);
        }
        parentTemplate = (WfContainerTemplateReference) input.readObject();
        return true;
    }

    /**
     * Only the current marker is decoded. Any other marker goes to readOldVersion, and if that
     * returns normally for a PDSObjectInput, a rewrite of the stored blob is requested.
     */
    protected boolean readVersion(NodeTemplateLink ___myThis, ObjectInput input, long ___externalizationVersion, boolean ___superAlreadyRetrieved, boolean ___passedZeroVersion) throws IOException, ClassNotFoundException {
        int internalVersionCount = 1;
        if (___externalizationVersion == -5038011365996609309L)
            return readVersion_5038011365996609309L(input, ___externalizationVersion, ___passedZeroVersion);
        if (___externalizationVersion == -5038011365996609309L)
            return ((NodeTemplateLink) this).readVersion_5038011365996609309L(input, ___externalizationVersion, ___passedZeroVersion);
        boolean result = readOldVersion(input, ___externalizationVersion, ___superAlreadyRetrieved, ___passedZeroVersion);
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    protected boolean super_readVersion_NodeTemplateLink(_NodeTemplateLink ___myThis, ObjectInput input, long ___externalizationVersion, boolean ___superAlreadyRetrieved, boolean ___passedZeroVersion) throws IOException, ClassNotFoundException {
        return super.readVersion(___myThis, input, ___externalizationVersion, ___superAlreadyRetrieved, ___passedZeroVersion);
    }

    /**
     * Fails with InvalidClassException, naming both the stream's marker and this class's marker.
     */
    boolean readOldVersion(ObjectInput input, long ___externalizationVersion, boolean ___superAlreadyRetrieved, boolean ___passedZeroVersion) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(___externalizationVersion).append(" local class externalizationVersionUID=").append(-5038011365996609309L).toString());
    }
}
