/*
 * Stores one argument of a scheduled method call as a class name plus a reference to a persistable
 * object, and rebuilds a queue MethodArgument from them on demand. getMethodArgument resolves the
 * reference first, then takes the argument's type from the stored class name or, if there is none,
 * from the resolved object's runtime class. newPersistantArg is the factory that initializes a
 * fresh instance. The version reader restores argRef and then className after the superclass
 * state.
 */
package wt.scheduler;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.queue.MethodArgument;
import wt.util.WTException;

/**
 * This class represents a method argument object to be persisted with the schedule item.
 */

@GenAsPersistable(superClass = ScheduleMethodArg.class, versions = 1330831374138275313L, properties = {
		@GeneratedProperty(name = "className", type = String.class, accessors = @PropertyAccessors(setExceptions = {}) ),
		@GeneratedProperty(name = "argRef", type = ObjectReference.class, accessors = @PropertyAccessors(setExceptions = {}), constraints = @PropertyConstraints(required = true) ) })
public class PersistantArg extends _PersistantArg {

   static final long serialVersionUID = 1;

   /**
    * getMethodArgument returns a wt.queue.MethodArgument instance composed from the
    * protected members of this class.
    *
    */
   public MethodArgument getMethodArgument() {
      // This no-arg instance is what the method returns when there is neither a class name nor a
      // resolved object, or when any step below throws.
      MethodArgument ma = new MethodArgument();
		ObjectReference ref = (ObjectReference)getArgRef();
        try {
            Persistable p = null;
  		    try {
  			    // Any failure while resolving the reference, including a null argRef, leaves p
  			    // null, so the class-name branch can still build an argument whose value is null.
  			    p = ref.getObject();
  		    } catch(Exception e) {  //Ignore errors for null objects
  		    }
			// The stored class name is used even when p is non-null, so the declared type can
			// differ from the value's runtime class; if Class.forName fails, the outer catch keeps
			// the default instance.
			if(getClassName() != null) {
				ma = new MethodArgument(Class.forName(getClassName()),p);
			} else if(p != null) {
				ma = new MethodArgument(p.getClass(),p);
			}
    	} catch ( Exception e )  {
        }
		return ma;
   }

   public static PersistantArg newPersistantArg() throws WTException {
   	   PersistantArg result = new PersistantArg();
   	   // The caller gets an instance that has already been through initialize.
   	   result.initialize();
   	   return result;
   }

	// When passThrough is true, the superclass state is not read here. The two reads must stay in
	// the writer's order: argRef first, then className.
	@SuppressWarnings("unused")
	boolean readVersion1330831374138275313L(ObjectInput input, long classVersion, boolean
	    passThrough) throws IOException , ClassNotFoundException {
	    if (!passThrough) {
	      super_readExternal_PersistantArg(input);
	    }
	    argRef = (ObjectReference)input.readObject();
	    className = (String)input.readObject();
	    return true;
	}
}
