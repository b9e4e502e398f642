/*
 * Extends ProjMgmtEvent with the project state before and after a change, held as ProjectState
 * values. The setters run empty validate hooks, so any value, including null, is accepted. Stream
 * serialization writes the version, then the parent's state, then newState and oldState as
 * strings, and the version-matched reader restores them in that order. The persistent store keeps
 * them in the NEW_STATE and OLD_STATE columns, behind the parent's columns.
 */
package wt.projmgmt.monitor;

import java.io.Externalizable;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.projmgmt.admin.ProjectState;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public abstract class _StateChangeEvent extends  ProjMgmtEvent 
       implements Externalizable {

   static final long serialVersionUID = 1;
   static final  String RESOURCE = "wt.projmgmt.monitor.monitorResource";
   /**
    * Resolves to the concrete StateChangeEvent class used for introspection and error messages.
    */
   static final  String CLASSNAME = StateChangeEvent.class.getName();

   public static final String OLD_STATE = "oldState";
   ProjectState oldState;

   public static final String NEW_STATE = "newState";
   ProjectState newState;


   public ProjectState getOldState() {
      return oldState;
   }

   public void setOldState( ProjectState value) throws WTPropertyVetoException { 
      oldStateValidate(value);
      this.oldState = value;
   }

   /**
    * Empty hook, so a null or any other old state is accepted.
    */
   void oldStateValidate(ProjectState value)    throws WTPropertyVetoException {
   }

   public ProjectState getNewState() {
      return newState;
   }

   public void setNewState( ProjectState value) throws WTPropertyVetoException { 
      newStateValidate(value);
      this.newState = value;
   }

   /**
    * Empty hook, so a null or any other new state is accepted.
    */
   void newStateValidate(ProjectState value)    throws WTPropertyVetoException {
   }



   public _StateChangeEvent () {
      super();
   }



    public String getConceptualClassname() {
      return CLASSNAME;
    }


    public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
    }



    public String getType() {
      try {
          return getClassInfo().getDisplayName();
      } catch (WTIntrospectionException ex) {
          // If introspection fails, a name derived from the class name is returned instead of
          // propagating the error.
          return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
      }
    }

	@Override
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		long v = EXTERNALIZATION_VERSION_UID;
		output.writeLong(v);
		// The parent's event fields come right after the version and before the two states.
		super.writeExternal(output);

		// newState is written before oldState. readVersion82423975737702414L reads them in this
		// order, so swapping one side would swap the states on read.
		String newStateStr = newState == null? null : newState.getStringValue();
		output.writeObject(newStateStr);

		String oldStateStr = oldState == null? null : oldState.getStringValue();
		output.writeObject(oldStateStr);
	}
   protected void super_writeExternal_StateChangeEvent( java.io.ObjectOutput output ) throws java.io.IOException {
      super.writeExternal(output) ;
   }

	@Override
	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
		long v = input.readLong();
		// The cast requires the object to be a StateChangeEvent; both flags are false, so the
		// reader also reads the parent's state.
		readVersion( (StateChangeEvent) this, input, v, false, false );
	}
   protected void super_readExternal_StateChangeEvent( java.io.ObjectInput input ) throws java.io.IOException, ClassNotFoundException {
      super.readExternal(input) ;
   }


    @Override
    public void writeExternal(wt.pds.PersistentStoreIfc pstore) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.writeExternal(pstore);

		// States are stored as strings and resolved back to ProjectState by readExternal.
		String newStateStr = newState == null? null : newState.toString();
		pstore.setString(NEW_STATE, newStateStr);


		String oldStateStr = oldState == null? null : oldState.toString();
		pstore.setString(OLD_STATE, oldStateStr);

    }

    @Override
    public void readExternal(wt.pds.PersistentRetrieveIfc pstore) throws java.sql.SQLException,  wt.pom.DatastoreException {
        super.readExternal(pstore);

		String newStateStr = pstore.getString(NEW_STATE);
		// A null column skips the lookup and leaves newState unchanged.
		if (newStateStr != null) {
			// Tries the class-specific constrained enum first. A null result falls back to
			// ProjectState's own value set.
			newState = (ProjectState) ClassInfo.getConstrainedEnum(this.getClass(), NEW_STATE,newStateStr);

			if (newState == null)
				newState = ProjectState.toProjectState(newStateStr);
		}

		String oldStateStr = pstore.getString(OLD_STATE);
		// The same two-step lookup as for newState, applied to the OLD_STATE column.
		if (oldStateStr != null) {
			oldState = (ProjectState) ClassInfo.getConstrainedEnum(this.getClass(), OLD_STATE,oldStateStr);

			if (oldState == null)
				oldState = ProjectState.toProjectState(oldStateStr);
		}

    }



	final long ov_82423975737702414L = 82423975737702414L;
	boolean readVersion82423975737702414L(java.io.ObjectInput input, long ov, boolean superCalled) throws java.io.IOException,ClassNotFoundException {

		// When the caller has already read the parent's state, reading it again would misalign the
		// two state strings.
		if( !superCalled )
			super.readExternal(input);


		String newStateStr = (String) input.readObject();
		try {
			// If the generic lookup throws WTInvalidParameterException, the string is resolved
			// through ProjectState.toProjectState.
			newState = (ProjectState) EnumeratedTypeUtil.toEnumeratedType(newStateStr);
		} catch(WTInvalidParameterException pe) {
            newState  = ProjectState.toProjectState(newStateStr);
		}

		// The second string in the stream is the old state, mirroring writeExternal.
		String oldStateStr = (String) input.readObject();
		try {
			oldState = (ProjectState) EnumeratedTypeUtil.toEnumeratedType(oldStateStr);
		} catch(WTInvalidParameterException pe) {
            oldState  = ProjectState.toProjectState(oldStateStr);
		}

		return true;

	}
	// Dispatches on the stream's externalization version; unknown versions go to readOldVersion.
	protected boolean readVersion( StateChangeEvent _this , java.io.ObjectInput input, long ov, boolean superCalled, boolean nomInheritance)
			throws java.io.IOException, ClassNotFoundException {

		// A stream carrying this class's current version is read by the method above.
		if ( ov == ov_82423975737702414L)
			return readVersion82423975737702414L(input, ov,  nomInheritance);
		
		
		else if ( ov == ov_82423975737702414L )
			return ((StateChangeEvent)this).
				readVersion82423975737702414L(input, ov,nomInheritance);
		else {
			// Reached only if readOldVersion returns normally. A datastore stream with another
			// layout is then flagged for rewrite.
			boolean ovV = readOldVersion ( input, ov, superCalled, nomInheritance );
			if (input instanceof wt.pds.PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			return ovV;
		}
	}
   protected boolean super_readVersion_StateChangeEvent(_StateChangeEvent _this,  java.io.ObjectInput input, long ov, boolean superCalled, boolean nomInheritance)
         throws java.io.IOException, ClassNotFoundException {
      return super.readVersion(_this, input, ov, superCalled, nomInheritance);
   }

	boolean readOldVersion(
		java.io.ObjectInput input, 
		long ov, 
		boolean superCalled,
		boolean nomInheritance)
		throws java.io.IOException, ClassNotFoundException {
		// Any version other than the current one fails deserialization, reporting both version
		// numbers.
		throw	new java.io.InvalidClassException(CLASSNAME,
			"Local class not compatible: stream classdesc externalizationVersionUID=" + ov +" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);

	}


	/**
	 * Written first by writeExternal and compared by readVersion before any field is read.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 82423975737702414L;


}
