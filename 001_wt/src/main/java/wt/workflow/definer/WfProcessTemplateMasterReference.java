/*
 * Holds a memory-only reference to a workflow process template master and caches the master's name
 * and enabled flag. The factory methods build an instance from nothing, from a master, from
 * another reference or from an ObjectIdentifier. Building from a master or a reference copies both
 * cached values and marks the instance inflated. Building from an identifier leaves them unset, so
 * the overridden getters call inflate() on first use. When externalized data is read, the cached
 * values come from the stream only when it is not a PDS stream.
 */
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
 * Memory only wrapper to WfProcessTemplateMaster. Automatically inflates.
 * See wt.fc.CachedObjectReference.
 **/

@GenAsObjectMappable(
    superClass=CachedObjectReference.class,
    properties= {

        @GeneratedProperty(
            name="name",
            type=String.class,
            columnProperties=@ColumnProperties(persistent=false),
            accessors=@PropertyAccessors(setAccess = SetAccess.PRIVATE)
        ),

        @GeneratedProperty(
            name="enabled",
            type=boolean.class,
            columnProperties=@ColumnProperties(persistent=false),
            accessors=@PropertyAccessors(setAccess = SetAccess.PRIVATE)
        ),

		@GeneratedProperty(
            name="object",
            type=WfProcessTemplateMaster.class,
            concrete=false,
            accessors=@PropertyAccessors(
                getAccess=GetAccess.PRIVATE,
                setExceptions={}
            ),
            constraints=@PropertyConstraints(required=false),
            columnProperties=@ColumnProperties(persistent=false)
        )

    },
    versions=474185184433863156L
)

public class WfProcessTemplateMasterReference extends _WfProcessTemplateMasterReference{
	
	/******************************************************************
	 *	OVERRIDDEN GETTERS
	 ******************************************************************/
	 @Override
	 public String getName ()
	 {
	  // The name field is filled only by the master or reference initializers or by a non-PDS
	  // stream read, so an identifier-built reference must inflate before name is meaningful.
	  if (!isInflated ()) 
		inflate ();
	  return name;
	 }
	 
	 
	 @Override
	public boolean isEnabled ()
	 {
		  // The same lazy check as getName, so either getter can trigger inflation and the other
		  // then returns without inflating again.
		  if (!isInflated ()) 
			 inflate ();
		  return enabled;
	 } 
	 
    static final long serialVersionUID = 1;
    

    public static WfProcessTemplateMasterReference newWfProcessTemplateMasterReference() throws WTException  {
         WfProcessTemplateMasterReference instance = new WfProcessTemplateMasterReference();
        instance.initialize();
        return instance;
    }


    public static WfProcessTemplateMasterReference newWfProcessTemplateMasterReference(WfProcessTemplateMaster object) throws WTException  {
         WfProcessTemplateMasterReference instance = new WfProcessTemplateMasterReference();
        instance.initialize(object);
        return instance;
    }


    protected void initialize(WfProcessTemplateMaster object) throws WTException {
        super.initialize(object);
		// Both values are copied only after super.initialize(object), and setInflated(true) comes
		// last, so the getters stop calling inflate() for this instance.
		name = object.getName();
		enabled = object.isEnabled();
        setInflated(true);
    }


    public static WfProcessTemplateMasterReference newWfProcessTemplateMasterReference(WfProcessTemplateMasterReference object) throws WTException  {
         WfProcessTemplateMasterReference instance = new WfProcessTemplateMasterReference();
        instance.initialize(object);
        return instance;
    }


    protected void initialize(WfProcessTemplateMasterReference object) throws WTException {
        super.initialize(object);
		// Calling the getters on the source reference may inflate that source first, so the copied
		// values are never the unset fields of an uninflated source.
		name = object.getName();
		enabled = object.isEnabled();
        setInflated(true);
    }

    public static WfProcessTemplateMasterReference newWfProcessTemplateMasterReference(ObjectIdentifier id) throws WTException{
        WfProcessTemplateMasterReference instance = new WfProcessTemplateMasterReference();
        // Unlike the other factories, this path never calls setInflated(true), so no values are
        // cached until a getter inflates.
        instance.initialize(id);
        return instance;
    }


    @Override
    protected void initialize(ObjectIdentifier id) throws WTException {
        super.initialize(id);
    }


	/**
	 * @return The process name, used as the identity display.
	**/
	public String getIdentity ()
	 {
	  // Because this goes through getName, asking for the identity of an uninflated reference
	  // inflates it.
	  return getName ();
	 }


	/**
	 * @return A description naming the referenced master.
	**/
	@Override
	public String toString ()
	 {
	  // This reads the field directly without inflating, so before inflation it shows whatever
	  // name currently holds.
	  return "REFERENCE TO " + name;
	 }
	 
	 /**
	 * Inflates this reference. No knowledge of role necessary here.
	**/
	public void inflate (Persistable object)
	 {
	  try {
		// The cast throws ClassCastException for any other Persistable type; only a WTException
		// from initialize is wrapped as a runtime exception.
		WfProcessTemplateMaster that = (WfProcessTemplateMaster) object;
		initialize (that);
	  }  catch (WTException wtex) {
		throw new WTRuntimeException (wtex, "Failed to inflate process template master reference");
	  }
	 }
	 
	 /**
	 * Inflate this from another reference
	**/
	public void inflate (CachedObjectReference cor)
	 {
	  try {
		// The cast requires a reference of this exact class; another CachedObjectReference
		// subclass fails with ClassCastException rather than a WTRuntimeException.
		WfProcessTemplateMasterReference that = (WfProcessTemplateMasterReference) cor;
		initialize (that);
	  }  catch (WTException wtex) {
		throw new WTRuntimeException (wtex, "Failed to inflate process template master reference");
	  }
	 }

	/**
	 * Reads this class's fields during externalization; name and enabled
	 * flag are only read from non-PDS streams.
	**/
	@Override
	boolean readVersion474185184433863156L (ObjectInput inStream, long version,
			 boolean superHasAlreadyRead) throws IOException, ClassNotFoundException
	{
	 if(!superHasAlreadyRead){
		 // Parent fields are read first unless the caller already read them, so the stream is
		 // positioned at this class's own data.
		 super_readExternal_WfProcessTemplateMasterReference(inStream);
	 }
	 // The boolean is read before the name object, and changing this order would misread existing
	 // streams. For a PDS stream neither value is read, so both stay unset until a getter
	 // inflates.
	 if (!(inStream instanceof PDSObjectInput)) {
		 enabled = inStream.readBoolean();
		 name = (String) inStream.readObject();
	 }
	return true;
	}


}
