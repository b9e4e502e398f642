/*
 * Links an ExecutionObject, as role A or "source", to a ProjMgmtEvent, as role B or "event",
 * through the foreign-key link behaviour of its parent. The typed accessors only cast and forward
 * to the generic role accessors. It adds no fields, so both serialization forms simply delegate to
 * the parent. The stream form is prefixed with this class's externalization version, which
 * readVersion requires to match.
 */
package wt.projmgmt.monitor;

import java.io.Externalizable;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.projmgmt.execution.ExecutionObject;
import wt.util.WTPropertyVetoException;

public abstract class _ProjectHistoryLink extends ForeignKeyLink 
       implements Externalizable {

   static final long serialVersionUID = 1;
   static final  String RESOURCE = "wt.projmgmt.monitor.monitorResource";
   static final  String CLASSNAME = ProjectHistoryLink.class.getName();

   /**
    * Role names that identify each end of the link.
    */
   public static final String SOURCE_ROLE = "source";
   public static final String EVENT_ROLE = "event";
    


   public ExecutionObject getSource() {
      // The cast throws ClassCastException if role A holds something other than an
      // ExecutionObject.
      return (ExecutionObject) getRoleAObject();
   }

   public void setSource( ExecutionObject roleA ) throws WTPropertyVetoException {
      setRoleAObject(roleA);
   }

   public ProjMgmtEvent getEvent() {
      // The cast throws ClassCastException if role B holds something other than a ProjMgmtEvent.
      return (ProjMgmtEvent) getRoleBObject();
   }

   public void setEvent( ProjMgmtEvent roleB ) throws WTPropertyVetoException {
      setRoleBObject(roleB);
   }


   public _ProjectHistoryLink () {
      super();
   }



    /**
     * Introspection metadata is looked up under the concrete ProjectHistoryLink name.
     */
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
		// Only the version is written here; the parent writes all link state.
		output.writeLong(v);
		super.writeExternal(output);

	}
   protected void super_writeExternal_ProjectHistoryLink( java.io.ObjectOutput output ) throws java.io.IOException {
      super.writeExternal(output) ;
   }

	@Override
	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
		long v = input.readLong();
		// The cast requires the object to be a ProjectHistoryLink.
		readVersion( (ProjectHistoryLink) this, input, v, false, false );
	}
   protected void super_readExternal_ProjectHistoryLink( java.io.ObjectInput input ) throws java.io.IOException, ClassNotFoundException {
      super.readExternal(input) ;
   }


    @Override
    public void writeExternal(wt.pds.PersistentStoreIfc pstore) throws java.sql.SQLException, wt.pom.DatastoreException {
        // No columns of its own; the parent persists the link.
        super.writeExternal(pstore);

    }

    @Override
    public void readExternal(wt.pds.PersistentRetrieveIfc pstore) throws java.sql.SQLException,  wt.pom.DatastoreException {
        super.readExternal(pstore);

    }



	final long ov_2454203546147727912L = 2454203546147727912L;
	boolean readVersion2454203546147727912L(java.io.ObjectInput input, long ov, boolean superCalled) throws java.io.IOException,ClassNotFoundException {

		// When the caller has already read the parent's state, it must not be read twice.
		if( !superCalled )
			super.readExternal(input);


		return true;

	}
	// Dispatches on the stream's externalization version; unknown versions go to readOldVersion.
	protected boolean readVersion( ProjectHistoryLink _this , java.io.ObjectInput input, long ov, boolean superCalled, boolean nomInheritance)
			throws java.io.IOException, ClassNotFoundException {

		// Only the current version is accepted; anything else goes to readOldVersion.
		if ( ov == ov_2454203546147727912L)
			return readVersion2454203546147727912L(input, ov,  nomInheritance);
		
		else {
			boolean ovV = readOldVersion ( input, ov, superCalled, nomInheritance );
			// Reached only if readOldVersion returns. A datastore stream with an older layout is
			// flagged for rewrite.
			if (input instanceof wt.pds.PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			return ovV;
		}
	}
   protected boolean super_readVersion_ProjectHistoryLink(_ProjectHistoryLink _this,  java.io.ObjectInput input, long ov, boolean superCalled, boolean nomInheritance)
         throws java.io.IOException, ClassNotFoundException {
      return super.readVersion(_this, input, ov, superCalled, nomInheritance);
   }

	boolean readOldVersion(
		java.io.ObjectInput input, 
		long ov, 
		boolean superCalled,
		boolean nomInheritance)
		throws java.io.IOException, ClassNotFoundException {
		// An unknown version fails deserialization with both version numbers in the message.
		throw	new java.io.InvalidClassException(CLASSNAME,
			"Local class not compatible: stream classdesc externalizationVersionUID=" + ov +" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);

	}


	/**
	 * Written first by writeExternal and compared in readVersion.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;


}
