/*
 * Builds typed references to workflow node templates. Each static factory creates an empty
 * reference and passes a node template, another reference or an object identifier to the matching
 * initialize overload, which hands it to the inherited reference initialization. The inflate
 * methods refill an existing reference the same way, and readVersion restores one from a stream.
 */
package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.CachedObjectReference;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * The <code>WfNodeTemplateReference</code> is an object reference
 * to a <code>WfNodeTemplate</code>.
 **/
@GenAsObjectMappable(
	superClass=CachedObjectReference.class,
	versions=474185184433863156L,
	properties={
		@GeneratedProperty(
			name="object",
			type=WfNodeTemplate.class,
			concrete=false,
			accessors=@PropertyAccessors(
				getAccess=GetAccess.PRIVATE,
                                setExceptions={}
				),
			constraints=@PropertyConstraints(required=false),
			columnProperties=@ColumnProperties(persistent=false)
		)
	}
)
public class WfNodeTemplateReference extends _WfNodeTemplateReference
{
	static final long serialVersionUID = 1;

	// Produces a reference set up only by the inherited no-argument initialize, with no node
	// template passed in.
	public static WfNodeTemplateReference newWfNodeTemplateReference() throws WTException
	{
		WfNodeTemplateReference ref = new WfNodeTemplateReference();
		ref.initialize();
		return ref;
	}

	public static WfNodeTemplateReference newWfNodeTemplateReference( WfNodeTemplate obj ) throws WTException
	{
		WfNodeTemplateReference ref = new WfNodeTemplateReference();
		ref.initialize( obj );
		return ref;
	}

	protected void initialize( WfNodeTemplate obj) throws WTException {
		super.initialize(obj);
	}

	// Builds a new reference object initialized from the given one instead of returning the given
	// reference itself.
	public static WfNodeTemplateReference newWfNodeTemplateReference(WfNodeTemplateReference ref)
		throws WTException
	{
		WfNodeTemplateReference result = new WfNodeTemplateReference();
		result.initialize(ref);
		return result;
	}

	protected void initialize( WfNodeTemplateReference ref) throws WTException {
		super.initialize(ref);
	}

	public static WfNodeTemplateReference newWfNodeTemplateReference(ObjectIdentifier id) throws WTException
	{
		WfNodeTemplateReference ref = new WfNodeTemplateReference();
		ref.initialize(id);
		return ref;
	}
	@Override
	protected void initialize(ObjectIdentifier id) throws WTException {
		super.initialize(id);
	}
        // Returns the same fixed label for every instance; toString adds the key when the
        // referenced template must be told apart.
        public String getIdentity() {
 	   return "NODE TEMPLATE REFERENCE";
        }
        @Override
        public String toString() {
           return "NODE TEMPLATE REFERENCE: "+this.getKey();
        }
  // The argument must be a WfNodeTemplate, or the cast throws ClassCastException. A WTException
  // from initialization is wrapped in the unchecked WTRuntimeException because this method
  // declares no checked exceptions.
  public void inflate(Persistable object) {
      try {
              initialize((WfNodeTemplate)object);
        } catch (WTException wte) {
              throw new WTRuntimeException(wte,"Failed to inflate node template reference");
        }
  }
  // Follows the same pattern for a cached reference, which must be a WfNodeTemplateReference.
  public void inflate(CachedObjectReference objRef) {
      try {
              initialize ((WfNodeTemplateReference) objRef);
        } catch (WTException wte) {
              throw new WTRuntimeException(wte,"Failed to inflate node template reference");
        }
  }
  @Override
  boolean readVersion474185184433863156L( ObjectInput in, long version , boolean isDelta )
            throws IOException, ClassNotFoundException
  {
    // Only a full read restores the superclass's externalized state; a delta read skips it. No
    // fields of this class are read, and the result is always true.
    if (!isDelta)
      super_readExternal_WfNodeTemplateReference((ObjectInput)in);
    return true;
  }
}
