/*
 * Builds cached references to workflow containers that carry the container's name alongside its
 * key. Each static factory creates an empty reference and hands its argument to the matching
 * initialize. The container and reference forms copy the name and mark the reference inflated,
 * while the identifier form sets neither. The name is not persistent, so it is read back only from
 * non-PDS streams.
 */
package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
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
 * Cached reference to a workflow container, carrying the container's name.
**/
@GenAsObjectMappable(
        superClass = CachedObjectReference.class
        ,properties = {
           @GeneratedProperty(name = "name", type = String.class,
             javaDoc = "Name of the process referred to by this object.",
             accessors = { @PropertyAccessors ( setAccess = SetAccess.PRIVATE ) },
             columnProperties = {
                 @ColumnProperties(persistent = false)
             } )
        }
        ,versions = { 474185184433863156L }
        )
public class WfContainerReference extends _WfContainerReference
{
    static final long serialVersionUID = 1;


    //
    // alternate initializers
    //
    public static WfContainerReference newWfContainerReference()
        throws WTException
    {
        WfContainerReference ref = new WfContainerReference();
        ref.initialize();
        return ref;
    }

    public static WfContainerReference newWfContainerReference(WfContainer container)
        throws WTException
    {
        WfContainerReference ref = new WfContainerReference();
        ref.initialize(container);
        return ref;
    }

    protected void initialize(WfContainer container)
        throws WTException
    {
        super.initialize( container );
        // The name is a snapshot taken here; the reference does not follow later changes to the
        // container's name.
        this.name = container.getName();
        // Marked inflated only after the name is set, so the flag and the name agree.
        setInflated(true);
    }

    public static WfContainerReference newWfContainerReference(WfContainerReference reference)
        throws WTException
    {
        WfContainerReference ref = new WfContainerReference();
        ref.initialize(reference);
        return ref;
    }

    protected void initialize(WfContainerReference reference)
        throws WTException
    {
        super.initialize( reference );
        // Copies the name from the source reference, so a source built only from an identifier
        // passes on a null name.
        this.name = reference.getName();
        setInflated(true);
    }

    public static WfContainerReference newWfContainerReference(ObjectIdentifier objectIdentifier)
        throws WTException
    {
        WfContainerReference ref = new WfContainerReference();
        ref.initialize(objectIdentifier);
        return ref;
    }

    // Only the identifier is stored; the name stays unset and the inflated flag is not touched
    // here.
    @Override
    protected void initialize(ObjectIdentifier objectIdentifier)
        throws WTException
    {
        super.initialize( objectIdentifier );
    }


    // The identity is the container name, so it is null for a reference built from an identifier
    // alone until it is inflated.
    public String getIdentity()
    {
        return getName();
    }


    @Override
    public String toString()
    {
        // Shows the key rather than the name, so the output does not depend on whether the
        // reference is inflated.
        return "CONTAINER REFERENCE: " + getKey();
    }


      public void inflate (Persistable object) {
        try {
          // Anything other than a WfContainer fails the cast with ClassCastException; a
          // WTException from initialize is wrapped unchecked because inflate declares no checked
          // exceptions.
          initialize ((WfContainer)object);
        } catch (WTException e) {
           throw new WTRuntimeException (e, "Failed to inflate container reference");
        }
      }

      public void inflate (CachedObjectReference cachedObject) {

        try {
          // Takes the name from another cached reference of this kind; any other
          // CachedObjectReference fails the cast.
          initialize ((WfContainerReference)cachedObject);
        } catch (WTException e) {
           throw new WTRuntimeException (e, "Failed to inflate container reference");
        }

      }

    @Override
    boolean readVersion474185184433863156L(ObjectInput input, long readSerVersionUID, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        // Superclass fields come first in the stream unless the caller has already read them.
        if (!superDone) {
            super_readExternal_WfContainerReference(input);
        }
        // the name is not persistent, so it is not in PDS streams
        if (!(input instanceof PDSObjectInput)) {
            // In any non-PDS stream the name follows the superclass fields; a PDS read leaves the
            // name unchanged.
            name = (String) input.readObject();
        }
        return true;
    }

}
