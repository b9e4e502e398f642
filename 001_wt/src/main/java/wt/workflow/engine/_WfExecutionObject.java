/*
 * Holds the persistent attributes of a workflow execution object and moves them between memory and
 * two formats. The attributes are name, state, timing, deadline, template, process data and the
 * owning container. writeExternal(ObjectOutput) writes a version id and then each field in a fixed
 * order. readExternal reads that id back and routes through readVersion to the matching reader,
 * which must consume the fields in exactly the same order. The PersistentStoreIfc overloads map
 * the same fields to named datastore columns instead. The container reference is set through a
 * validator that vetoes anything not pointing at a container.
 */
package wt.workflow.engine;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.workflow.definer.WfTemplateObjectReference;

/**
 * Plain attributes here have get/set with no validation or change events; only the container
 * reference is checked. readExternal casts this to WfExecutionObject, so every concrete instance
 * must be one.
 */
public abstract class _WfExecutionObject extends wt.enterprise.Simple implements wt.inf.container.WTContained, Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.engine.engineResource";
    /**
     * Names WfExecutionObject rather than the runtime class, so veto messages, introspection
     * lookups and getType describe that type even for subclasses.
     */
    static final String CLASSNAME = wt.workflow.engine.WfExecutionObject.class.getName();

    public static final String NAME = "name";
    static int NAME_UPPER_LIMIT = -1;
    /**
     * The <code>name</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    String name;

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public static final String DESCRIPTION = "description";
    static int DESCRIPTION_UPPER_LIMIT = -1;
    /**
     * The <code>description</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    String description;

    public String getDescription()
    {
        return this.description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public static final String PRIORITY = "priority";
    /**
     * The <code>priority</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    long priority;

    public long getPriority()
    {
        return this.priority;
    }

    public void setPriority(long priority)
    {
        this.priority = priority;
    }

    public static final String STATE = "state";
    static int STATE_UPPER_LIMIT = -1;
    /**
     * The <code>state</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    WfState state;

    public WfState getState()
    {
        return this.state;
    }

    public void setState(WfState state)
    {
        this.state = state;
    }

    public static final String CONTEXT = "context";
    /**
     * The <code>context</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    ProcessData context;

    public ProcessData getContext()
    {
        return this.context;
    }

    public void setContext(ProcessData context)
    {
        this.context = context;
    }

    public static final String START_TIME = "startTime";
    /**
     * The <code>startTime</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    Timestamp startTime;

    public Timestamp getStartTime()
    {
        return this.startTime;
    }

    public void setStartTime(Timestamp startTime)
    {
        this.startTime = startTime;
    }

    public static final String END_TIME = "endTime";
    /**
     * The <code>endTime</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    Timestamp endTime;

    public Timestamp getEndTime()
    {
        return this.endTime;
    }

    public void setEndTime(Timestamp endTime)
    {
        this.endTime = endTime;
    }

    public static final String TEMPLATE = "template";
    /**
     * The <code>template</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    WfTemplateObjectReference template;

    public WfTemplateObjectReference getTemplate()
    {
        return this.template;
    }

    public void setTemplate(WfTemplateObjectReference template)
    {
        this.template = template;
    }

    public static final String DEADLINE = "deadline";
    /**
     * The <code>deadline</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    Timestamp deadline;

    public Timestamp getDeadline()
    {
        return this.deadline;
    }

    public void setDeadline(Timestamp deadline)
    {
        this.deadline = deadline;
    }

    public static final String SUSPEND_TIME = "suspendTime";
    /**
     * The <code>suspendTime</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    long suspendTime;

    public long getSuspendTime()
    {
        return this.suspendTime;
    }

    public void setSuspendTime(long suspendTime)
    {
        this.suspendTime = suspendTime;
    }

    public static final String ALERT_TIME = "alertTime";
    /**
     * The <code>alertTime</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    long alertTime;

    public long getAlertTime()
    {
        return this.alertTime;
    }

    public void setAlertTime(long alertTime)
    {
        this.alertTime = alertTime;
    }

    public static final String CHANGE_STATE_TIME = "changeStateTime";
    /**
     * The <code>changeStateTime</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    long changeStateTime;

    protected long getChangeStateTime()
    {
        return this.changeStateTime;
    }

    protected void setChangeStateTime(long changeStateTime)
    {
        this.changeStateTime = changeStateTime;
    }

    public static final String EVENT_CONFIGURATION = "eventConfiguration";
    /**
     * The <code>eventConfiguration</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    WfEventConfiguration eventConfiguration;

    public WfEventConfiguration getEventConfiguration()
    {
        return this.eventConfiguration;
    }

    public void setEventConfiguration(WfEventConfiguration eventConfiguration)
    {
        this.eventConfiguration = eventConfiguration;
    }

    public static final String KEY = "key";
    /**
     * The <code>key</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    long key;

    public long getKey()
    {
        return this.key;
    }

    public void setKey(long key)
    {
        this.key = key;
    }

    public static final String TIME_TO_START = "timeToStart";
    /**
     * The <code>timeToStart</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    Timestamp timeToStart;

    public Timestamp getTimeToStart()
    {
        return this.timeToStart;
    }

    public void setTimeToStart(Timestamp timeToStart)
    {
        this.timeToStart = timeToStart;
    }

    public static final String TIME_TO_DEADLINE = "timeToDeadline";
    /**
     * The <code>timeToDeadline</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    Timestamp timeToDeadline;

    public Timestamp getTimeToDeadline()
    {
        return this.timeToDeadline;
    }

    public void setTimeToDeadline(Timestamp timeToDeadline)
    {
        this.timeToDeadline = timeToDeadline;
    }

    public static final String TIME_PAST_DEADLINE = "timePastDeadline";
    /**
     * The <code>timePastDeadline</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    Timestamp timePastDeadline;

    public Timestamp getTimePastDeadline()
    {
        return this.timePastDeadline;
    }

    public void setTimePastDeadline(Timestamp timePastDeadline)
    {
        this.timePastDeadline = timePastDeadline;
    }

    public static final String DEADLINE_DURATION = "deadlineDuration";
    /**
     * The <code>deadlineDuration</code> attribute of a
     * <code>wt.workflow.engine.WfExecutionObject</code> object.
     **/

    long deadlineDuration;

    public long getDeadlineDuration()
    {
        return this.deadlineDuration;
    }

    public void setDeadlineDuration(long deadlineDuration)
    {
        this.deadlineDuration = deadlineDuration;
    }

    public static final String AD_SQEN = "adSQEN";
    /**
     * The three SQEN counters start at 0 and travel through both the serial and the datastore
     * formats alongside the other long fields.
     */
    long adSQEN = 0;

    public long getAdSQEN()
    {
        return this.adSQEN;
    }

    public void setAdSQEN(long adSQEN)
    {
        this.adSQEN = adSQEN;
    }

    public static final String D_SQEN = "dSQEN";
    long dSQEN = 0;

    public long getDSQEN()
    {
        return this.dSQEN;
    }

    public void setDSQEN(long dSQEN)
    {
        this.dSQEN = dSQEN;
    }

    public static final String PD_SQEN = "pdSQEN";
    long pdSQEN = 0;

    public long getPdSQEN()
    {
        return this.pdSQEN;
    }

    public void setPdSQEN(long pdSQEN)
    {
        this.pdSQEN = pdSQEN;
    }

    /**
     * Only setContainerReference runs the veto checks; both readExternal variants assign this
     * field directly.
     */
    WTContainerRef containerReference;

    public String getContainerName()
    {
        String s;
        try
        {
            // A null reference makes this call throw NullPointerException, which is caught so the
            // method yields null instead.
            s = getContainerReference().getName();
        }
        catch (NullPointerException _npe)
        {
            s = null;
        }
        return s;
    }

    public WTContainer getContainer()
    {
        WTContainer c;
        // Resolves the container through the reference, and returns null without throwing when no
        // reference is set.
        if (containerReference != null)
            c = (WTContainer)containerReference.getObject();
        else
            c = null;
        return c;
    }

    public WTContainerRef getContainerReference()
    {
        return containerReference;
    }

    public void setContainer(WTContainer c)
        throws WTPropertyVetoException, WTException
    {
        WTContainerRef ref;
        // A null container gives a null reference, which the validator then vetoes, so a container
        // cannot be cleared through this method.
        if (c == null)
            ref = null;
        else
            ref = WTContainerRef.newWTContainerRef(c);
        setContainerReference(ref);
    }

    public void setContainerReference(WTContainerRef ref)
        throws WTPropertyVetoException
    {
        // Validation runs before assignment, so after a veto the field keeps its previous value.
        containerReferenceValidate(ref);
        containerReference = ref;
    }

    void containerReferenceValidate(WTContainerRef ref)
        throws WTPropertyVetoException
    {
        // A null reference, or one whose referenced class is unknown, is vetoed with message key
        // 22 of the introspection resource. The event carries the current value as both old and
        // new, since nothing changes.
        if (ref == null || ref.getReferencedClass() == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] {
                new PropertyDisplayName(CLASSNAME, "containerReference")
            }, new PropertyChangeEvent(this, "containerReference", containerReference, containerReference));
        // Past the first check the referenced class is known, so this test only rejects references
        // to a class that is not a WTContainer, using message key 35.
        if (ref != null && ref.getReferencedClass() != null && !WTContainer.class.isAssignableFrom(ref.getReferencedClass()))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] {
                new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef"
            }, new PropertyChangeEvent(this, "containerReference", containerReference, containerReference));
        else
            return;
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        // Looks up introspection data by the conceptual class name, so subclasses get
        // WfExecutionObject's class info.
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType()
    {
        String s;
        try
        {
            s = getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException e)
        {
            // When introspection fails, the method falls back to the tail of the conceptual class
            // name split at '.', instead of propagating the exception.
            s = WTStringUtilities.tail(getConceptualClassname(), '.');
        }
        return s;
    }

    /**
     * Lets subclass code call the superclass writer directly, without the field writes of this
     * class.
     */
    protected void super_writeExternal_WfExecutionObject(ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // The version id goes first so that readExternal can choose the reader for this layout
        // before it touches any other data.
        output.writeLong(4617302337003698326L);
        super.writeExternal(output);
        // Fields follow in alphabetical order by name. readVersion4617302337003698326L reads them
        // in the same order, so any added, removed or reordered write needs the matching change on
        // the read side.
        output.writeLong(adSQEN);
        output.writeLong(alertTime);
        output.writeLong(changeStateTime);
        output.writeObject(containerReference);
        output.writeObject(context);
        output.writeLong(dSQEN);
        output.writeObject(deadline);
        output.writeLong(deadlineDuration);
        output.writeObject(description);
        output.writeObject(endTime);
        output.writeObject(eventConfiguration);
        output.writeLong(key);
        output.writeObject(name);
        output.writeLong(pdSQEN);
        output.writeLong(priority);
        output.writeObject(startTime);
        // State is written as its string value, or null, and rebuilt from that string on read.
        output.writeObject(state != null ? state.getStringValue() : null);
        output.writeLong(suspendTime);
        output.writeObject(template);
        output.writeObject(timeToStart);
        // These two timestamps are written only for non-PDS streams. The reader applies the same
        // test to its input, so both sides must agree on the kind of stream.
        if (!(output instanceof PDSObjectOutput))
        {
            output.writeObject(timePastDeadline);
            output.writeObject(timeToDeadline);
        }
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long readSerialVersionUID = input.readLong();
        // The cast requires the runtime object to be a WfExecutionObject. Passing false for both
        // flags means the superclass fields are read too.
        WfExecutionObject thisObject = (WfExecutionObject) this;
        thisObject.readVersion(thisObject, input, readSerialVersionUID, false, false);
    }

    protected void super_readExternal_WfExecutionObject(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException
    {
        // Stores the same attributes as named columns. timePastDeadline and timeToDeadline are not
        // written here, and the matching read does not assign them.
        super.writeExternal(store);
        store.setLong("adSQEN", adSQEN);
        store.setLong("alertTime", alertTime);
        store.setLong("changeStateTime", changeStateTime);
        // The trailing flag is true for containerReference and false for template, and
        // readExternal passes the same flag for each.
        store.writeObject("containerReference", containerReference, WTContainerRef.class, true);
        // ProcessData is stored inline under the blob$context column rather than as a scalar
        // value.
        store.setInlineObject("context", "blob$context", context);
        store.setLong("dSQEN", dSQEN);
        store.setTimestamp("deadline", deadline);
        store.setLong("deadlineDuration", deadlineDuration);
        store.setString("description", description);
        store.setTimestamp("endTime", endTime);
        // A null event configuration is stored as 0. The read side always wraps the stored long in
        // a new WfEventConfiguration, so null does not survive a round trip.
        store.setLong("eventConfiguration", eventConfiguration == null ? 0L : eventConfiguration.longValue());
        store.setLong("key", key);
        store.setString("name", name);
        store.setLong("pdSQEN", pdSQEN);
        store.setLong("priority", priority);
        store.setTimestamp("startTime", startTime);
        // The state is written with toString here but with getStringValue in the serial writer;
        // both read paths resolve the string back to a WfState.
        store.setString("state", state != null ? state.toString() : null);
        store.setLong("suspendTime", suspendTime);
        store.writeObject("template", template, WfTemplateObjectReference.class, false);
        store.setTimestamp("timeToStart", timeToStart);
    }

    public void readExternal(PersistentRetrieveIfc store)
        throws SQLException, DatastoreException
    {
        super.readExternal(store);
        adSQEN = store.getLong("adSQEN");
        alertTime = store.getLong("alertTime");
        changeStateTime = store.getLong("changeStateTime");
        containerReference = (WTContainerRef)store.readObject("containerReference", containerReference, WTContainerRef.class, true);
        context = (ProcessData)store.getInlineObject("context", "blob$context");
        dSQEN = store.getLong("dSQEN");
        deadline = store.getTimestamp("deadline");
        deadlineDuration = store.getLong("deadlineDuration");
        description = store.getString("description");
        endTime = store.getTimestamp("endTime");
        eventConfiguration = new WfEventConfiguration(store.getLong("eventConfiguration"));
        key = store.getLong("key");
        name = store.getString("name");
        pdSQEN = store.getLong("pdSQEN");
        priority = store.getLong("priority");
        startTime = store.getTimestamp("startTime");
        String stateStr = store.getString("state");
        // A null state column leaves state unchanged. Otherwise the constrained enum for the state
        // attribute of the runtime class is tried first, and WfState.toWfState only when that
        // lookup returns null.
        if (stateStr != null)
        {
            state = (WfState) ClassInfo.getConstrainedEnum(this.getClass(), "state", stateStr);
            if (this.state == null)
            {
                this.state = WfState.toWfState(stateStr);
            }
        }
        suspendTime = store.getLong("suspendTime");
        template = (WfTemplateObjectReference)store.readObject("template", template, WfTemplateObjectReference.class, false);
        timeToStart = store.getTimestamp("timeToStart");
    }

    /**
     * Reads the layout written by writeExternal(ObjectOutput). The skipping flag, which
     * readVersion fills from ignoreSuperClasses, suppresses only the superclass read; every field
     * of this class is still consumed. Always returns true.
     */
    boolean readVersion4617302337003698326L(ObjectInput input, long readSerialVersionUID, boolean skipping) throws IOException, ClassNotFoundException
    {
        if (!skipping)
            super.readExternal(input);
        adSQEN = input.readLong();
        alertTime = input.readLong();
        changeStateTime = input.readLong();
        containerReference = (WTContainerRef)input.readObject();
        context = (ProcessData)input.readObject();
        dSQEN = input.readLong();
        deadline = (Timestamp)input.readObject();
        deadlineDuration = input.readLong();
        description = (String)input.readObject();
        endTime = (Timestamp)input.readObject();
        eventConfiguration = (WfEventConfiguration)input.readObject();
        key = input.readLong();
        name = (String)input.readObject();
        pdSQEN = input.readLong();
        priority = input.readLong();
        startTime = (Timestamp)input.readObject();
        String stateStr = (String)input.readObject();
        // Tries the generic enumerated-type lookup first, and falls back to WfState.toWfState when
        // that lookup rejects the string with WTInvalidParameterException.
        try
        {
            state = (WfState)EnumeratedTypeUtil.toEnumeratedType(stateStr);
        }
        catch (WTInvalidParameterException p)
        {
            state = WfState.toWfState(stateStr);
        }
        suspendTime = input.readLong();
        template = (WfTemplateObjectReference)input.readObject();
        timeToStart = (Timestamp)input.readObject();
        if (!(input instanceof PDSObjectInput))
        {
            timePastDeadline = (Timestamp)input.readObject();
            timeToDeadline = (Timestamp)input.readObject();
        }
        return true;
    }

    /**
     * Exposes the superclass readVersion to subclasses so they can delegate the reading of
     * inherited fields.
     */
    protected boolean super_readVersion_WfExecutionObject(_WfExecutionObject _this, ObjectInput input, long readSerialVersionUID, boolean skipping, boolean skipImmediateSuper) throws IOException, ClassNotFoundException
    {
        return super.readVersion(_this, input, readSerialVersionUID, skipping, skipImmediateSuper);
    }

    protected boolean readVersion(WfExecutionObject _this, ObjectInput input, long readSerialVersionUID, boolean skipping, boolean ignoreSuperClasses) throws IOException, ClassNotFoundException
    {
        // Dispatches on the version id read from the stream: the current id goes to the
        // current-layout reader, and any other id goes to readOldVersion.
        if (readSerialVersionUID == 4617302337003698326L)
            return readVersion4617302337003698326L(input, readSerialVersionUID, ignoreSuperClasses);
        if (readSerialVersionUID == 4617302337003698326L)
            return ((WfExecutionObject) this).readVersion4617302337003698326L(input, readSerialVersionUID, ignoreSuperClasses);
        // readOldVersion in this class throws InvalidClassException, so the lines below are
        // reached only if it returns normally. For PDS input they request a rewrite of the evolved
        // blobbed object.
        boolean ret = readOldVersion(input, readSerialVersionUID, skipping, ignoreSuperClasses);
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return ret;
    }

    boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean skipping, boolean ignoreSuperClasses) throws IOException, ClassNotFoundException
    {
        // The message reports both the stream's version id and the local externalization version
        // id.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(readSerialVersionUID).append(" local class externalizationVersionUID=").append(4617302337003698326L).toString());
    }

    /**
     * The same value that writeExternal writes first and that readVersion compares against.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 4617302337003698326L;

}
