package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.CachedObjectReference;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * Concrete implmentation of the CachedObjectReference for Container Template.
 *
 * @see CachedObjectReference
 *
 */
@GenAsObjectMappable(superClass = CachedObjectReference.class, versions = { 474185184433863156L }, properties = {
        @GeneratedProperty(name = "name", type = String.class, javaDoc = "Name of the container template.", accessors = @PropertyAccessors(setAccess = SetAccess.PRIVATE), columnProperties = @ColumnProperties(persistent = false)),
        @GeneratedProperty(name = "object", type = WfContainerTemplate.class, concrete = false, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = { }), constraints = @PropertyConstraints(required = false), columnProperties = @ColumnProperties(persistent = false)) })
public class WfContainerTemplateReference extends _WfContainerTemplateReference {
    static final long serialVersionUID = 1L;

    /**
     * Creates a complete WfContainerTemplateReference instance with no cached
     * object or identifier for the referenced object (which can be set later).
     *
     * @return the newly created WfContainerTemplateReference.
     */
    public static WfContainerTemplateReference newWfContainerTemplateReference()throws WTException
    {
        WfContainerTemplateReference nodereference = new WfContainerTemplateReference();
        nodereference.initialize();
        return nodereference;

    }
    /**
     * Constructs a complete Container template reference
     * instance referencing the given Container template.
     */
    public static WfContainerTemplateReference newWfContainerTemplateReference(WfContainerTemplate node) throws WTException
    {
           // Builds a reference already holding the template: initialize(node) caches the object
           // and its name and marks the reference inflated.
           WfContainerTemplateReference reference = new WfContainerTemplateReference();
        reference.initialize(node);
        return reference;
    }

    /**
     * Initializes a new WfContainerTemplateReference given a Container template.
     */
    protected void initialize(WfContainerTemplate node) throws WTException
    {

        // The superclass sets up the cached object first; the name is read from node afterwards,
        // so a null node fails on getName().
        super.initialize(node);
                this.name = node.getName();
                setInflated(true);
    }
    /**
     * Constructs a new Container template reference given a Container template
     * reference.
     *
     */
    public static WfContainerTemplateReference newWfContainerTemplateReference(WfContainerTemplateReference reference) throws WTException
    {
        // Copies cached state from another reference, including its name, rather than sharing that
        // reference instance.
        WfContainerTemplateReference ref = new WfContainerTemplateReference();
        ref.initialize(reference);
        return ref;
    }
    /**
     * initializes a new reference from the given one.
     *
     */
    protected void initialize(WfContainerTemplateReference ref) throws WTException
    {
        super.initialize(ref);
        this.name = ref.getName();
        setInflated(true);
    }

    /**
     *Constructs a new Container Template reference given an object identifier.
     *
     */
    public static WfContainerTemplateReference newWfContainerTemplateReference(ObjectIdentifier objId) throws WTException
    {
        // Only the identifier is set here, so the name stays unset until the reference is
        // inflated.
        WfContainerTemplateReference reference = new WfContainerTemplateReference();
        reference.initialize(objId);
        return reference;
    }

    /**
     * initializes a new reference given an ObjectIdentifier.
     *
     */
    @Override
    protected void initialize(ObjectIdentifier objId) throws WTException
    {
        super.initialize(objId);
    }

    /**
     * gets the identity of the object
     */
    public String getIdentity() {
        return "CONTAINER TEMPLATE REFERENCE";
    }

    /**
     * toString.
     * returns a label containing the template name.
     */
    @Override
    public String toString() {

        return ("REFERENCE TO "+ getName());
    }


    // Called with the located persistable; anything other than a WfContainerTemplate fails the
    // cast with ClassCastException.
    public void inflate(Persistable p) {
        try {
            initialize((WfContainerTemplate)p);
        } catch (WTException e) {
             // inflate cannot declare WTException, so the failure is wrapped in an unchecked
             // WTRuntimeException.
             throw new WTRuntimeException(e, "Failed to inflate node template reference");
        }

    }

    // Inflates from another cached reference; the argument must be a WfContainerTemplateReference.
    public void inflate(CachedObjectReference ref) {
        try {
            initialize((WfContainerTemplateReference)ref);
        } catch (WTException e) {
             throw new WTRuntimeException(e, "Failed to inflate node template reference");
        }
    }
    @Override
    boolean readVersion474185184433863156L(ObjectInput input, long version, boolean performLocateReferenceInflate)
    throws IOException, ClassNotFoundException {
    // When the caller is inflating through a located reference, the superclass state is not read
    // here.
    if (!performLocateReferenceInflate) {
        super_readExternal_WfContainerTemplateReference(input);
    }
    // Input from PDSObjectInput carries no name; the name column is non-persistent, so it is read
    // only from other streams.
    if (input instanceof PDSObjectInput)
            return true;
    // Reads must keep the order of the matching write: superclass state first, then the name
    // object.
    this.name = (String)input.readObject();
    return true;
}

}
