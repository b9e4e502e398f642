/*
 * Holds the common data of a project-management event: its type, time, plan, creator and the
 * execution object it came from. It moves that data in and out of a byte stream and a persistent
 * store. Each setter runs a per-field validate hook before assigning, and only the
 * source-reference hook enforces anything. writeExternal(ObjectOutput) writes a version number,
 * then the parent's state, then the fields in a fixed order. readExternal reads that number and
 * lets readVersion pick a reader that consumes the fields in the same order. The
 * PersistentStoreIfc pair maps each field to a named column instead, with enums stored as strings.
 */
package wt.projmgmt.monitor;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.Item;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.projmgmt.execution.ExecutionObject;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public abstract class _ProjMgmtEvent extends  Item
       implements Externalizable {

   static final long serialVersionUID = 1;
   static final  String RESOURCE = "wt.projmgmt.monitor.monitorResource";
   /**
    * Resolves to the concrete ProjMgmtEvent class, not this abstract base, so introspection
    * lookups and error messages use the concrete class name.
    */
   static final  String CLASSNAME = ProjMgmtEvent.class.getName();

   /**
    * These name constants serve as property names in veto events and as column names in the
    * persistent store.
    */
   public static final String EVENT_TYPE = "eventType";
   ProjectEventType eventType;

   public static final String EVENT_TIME = "eventTime";
   java.sql.Timestamp eventTime;

   public static final String PLAN_REF = "planRef";
   wt.fc.ObjectReference planRef;

   public static final String CREATOR_REF = "creatorRef";
   wt.org.WTPrincipalReference creatorRef;


   public ProjectEventType getEventType() {
      return eventType;
   }

   /**
    * The hook runs before assignment, so a veto leaves the old value in place.
    */
   public void setEventType( ProjectEventType value) throws WTPropertyVetoException {
      eventTypeValidate(value);
      this.eventType = value;
   }

   /**
    * Empty hook: any value, including null, is accepted.
    */
   void eventTypeValidate(ProjectEventType value)    throws WTPropertyVetoException {
   }

   public java.sql.Timestamp getEventTime() {
      return eventTime;
   }

   public void setEventTime( java.sql.Timestamp value) throws WTPropertyVetoException {
      eventTimeValidate(value);
      this.eventTime = value;
   }

   void eventTimeValidate(java.sql.Timestamp value)    throws WTPropertyVetoException {
   }

   
   public wt.fc.ObjectReference getPlanRef() {
      return planRef;
   }
   
   
   public void setPlanRef(wt.fc.ObjectReference value) throws WTPropertyVetoException {
       
      planRefValidate(value);
      this.planRef = value;
   }

   void planRefValidate(wt.fc.ObjectReference value)						
       throws WTPropertyVetoException {
   }



   public wt.org.WTPrincipalReference getCreatorRef() {
      return creatorRef;
   }

   public void setCreatorRef( wt.org.WTPrincipalReference value) throws WTPropertyVetoException {
      creatorRefValidate(value);
      this.creatorRef = value;
   }

   void creatorRefValidate(wt.org.WTPrincipalReference value)						
       throws WTPropertyVetoException {
   }


   /**
    * Wraps the object in a new ObjectReference. A null source becomes a null reference, which
    * sourceReferenceValidate rejects with a veto.
    */
   public void setSource( ExecutionObject source) throws WTPropertyVetoException,WTException {
       setSourceReference(source == null? null : ObjectReference.newObjectReference(source));
   }
   
   public ExecutionObject getSource() {
       // Resolves the stored reference through getObject and casts it; returns null only when no
       // reference is held.
       return sourceReference == null? null : (ExecutionObject)sourceReference.getObject();
   }
   public static final String SOURCE = "source";

	
   wt.fc.ObjectReference sourceReference;
	public ObjectReference getSourceReference() {
	   return sourceReference;
	}
	
	public void setSourceReference(wt.fc.ObjectReference value) throws WTPropertyVetoException {
	   
		 sourceReferenceValidate(value);
		 this.sourceReference = value;
	}
	
	public static final String SOURCE_REFERENCE = "sourceReference";
	
	// The source reference is required and must point to an ExecutionObject.
	void sourceReferenceValidate(wt.fc.ObjectReference value) throws WTPropertyVetoException {


             // Veto resource key "22" covers both a null reference and a reference with no
             // referenced class. The event reports the unchanged current value as both old and
             // new.
             if ((value == null) || (value.getReferencedClass() == null)) {
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22",
                                                  new Object[] {new PropertyDisplayName(CLASSNAME, "sourceReference")},
                                                  new PropertyChangeEvent(this, "sourceReference", sourceReference, sourceReference));
             }
	     // Reached only with a non-null reference and class. A referenced class that is not
	     // ExecutionObject or a subtype gets veto key "35".
	     if (
	         (value != null) &&
	         (value.getReferencedClass() != null) &&
	         !(ExecutionObject.class.isAssignableFrom(value.getReferencedClass()))
	        ) {
	          throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35",
	             new Object[] {new PropertyDisplayName(CLASSNAME, "sourceReference"), "ObjectReference"},
	             new PropertyChangeEvent(this, "sourceReference", sourceReference, sourceReference));
	     }
	 }



   public _ProjMgmtEvent () {
      super();
   }



    /**
     * Introspection metadata is looked up under this concrete class name.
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
          // If introspection fails, the display name is derived from the class name instead of
          // propagating the error.
          return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
      }
    }

	@Override
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		// The version goes first so that readExternal can choose the matching field layout before
		// reading anything else.
		long v = EXTERNALIZATION_VERSION_UID;
		output.writeLong(v);
		super.writeExternal(output);

		// The order creatorRef, eventTime, eventType, planRef, sourceReference must match
		// readVersion543116665059016867L exactly, or fields would be read into the wrong slots.
		output.writeObject(creatorRef);
		output.writeObject((java.io.Serializable) eventTime);

		// The enum is written as its string value, and null stays null.
		String eventTypeStr = eventType == null? null : eventType.getStringValue();
		output.writeObject(eventTypeStr);

		output.writeObject(planRef);
                output.writeObject(sourceReference);
	}
   /**
    * Lets a subclass invoke the parent's stream writer directly, skipping this level's fields.
    */
   protected void super_writeExternal_ProjMgmtEvent( java.io.ObjectOutput output ) throws java.io.IOException {
      super.writeExternal(output) ;
   }

	@Override
	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
		long v = input.readLong();
		// superCalled and nomInheritance are both false, so the selected reader first reads the
		// parent's state itself.
		readVersion( (ProjMgmtEvent) this, input, v, false, false );
	}
   protected void super_readExternal_ProjMgmtEvent( java.io.ObjectInput input ) throws java.io.IOException, ClassNotFoundException {
      super.readExternal(input) ;
   }


    @Override
    public void writeExternal(wt.pds.PersistentStoreIfc pstore) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.writeExternal(pstore);
        pstore.writeObject(CREATOR_REF, creatorRef, wt.org.WTPrincipalReference.class, false);

        pstore.setTimestamp(EVENT_TIME, eventTime);

		// The enum is stored as a string column; readExternal below turns it back into a
		// ProjectEventType.
		String eventTypeStr = eventType == null? null : eventType.toString();
		pstore.setString(EVENT_TYPE, eventTypeStr);

        pstore.writeObject(PLAN_REF, planRef, wt.fc.ObjectReference.class, true);
        pstore.writeObject(SOURCE_REFERENCE, sourceReference, wt.fc.ObjectReference.class, true);
    }

    @Override
    public void readExternal(wt.pds.PersistentRetrieveIfc pstore) throws java.sql.SQLException,  wt.pom.DatastoreException {
        super.readExternal(pstore);
        creatorRef = (wt.org.WTPrincipalReference) pstore.readObject(CREATOR_REF, creatorRef, wt.org.WTPrincipalReference.class, false);

        eventTime = pstore.getTimestamp(EVENT_TIME);

		String eventTypeStr = pstore.getString(EVENT_TYPE);
		// A null column skips the lookup, leaving eventType as it was before the read.
		if (eventTypeStr != null) {
			// Tries the class-specific constrained enum first. A null result falls back to the
			// plain ProjectEventType value set.
			eventType = (ProjectEventType) ClassInfo.getConstrainedEnum(this.getClass(), EVENT_TYPE,eventTypeStr);

			if (eventType == null)
				eventType = ProjectEventType.toProjectEventType(eventTypeStr);
		}

        planRef = (wt.fc.ObjectReference) pstore.readObject(PLAN_REF, planRef, wt.fc.ObjectReference.class, true);
        sourceReference = (wt.fc.ObjectReference) pstore.readObject(SOURCE_REFERENCE, sourceReference, wt.fc.ObjectReference.class, true);
    }



	/**
	 * Equals EXTERNALIZATION_VERSION_UID, so streams written by this class's writeExternal are
	 * read by the method below.
	 */
	final long ov_543116665059016867L = 543116665059016867L;
	boolean readVersion543116665059016867L(java.io.ObjectInput input, long ov, boolean superCalled) throws java.io.IOException,ClassNotFoundException {

		// When the caller has already read the parent's state, reading it again would misalign
		// every following field.
		if( !superCalled )
			super.readExternal(input);

		creatorRef = (wt.org.WTPrincipalReference)  input.readObject();
		eventTime = (java.sql.Timestamp)  input.readObject();


		String eventTypeStr = (String) input.readObject();
		try {
			// If the string cannot be resolved generically (WTInvalidParameterException), it is
			// looked up in ProjectEventType's own value set.
			eventType = (ProjectEventType) EnumeratedTypeUtil.toEnumeratedType(eventTypeStr);
		} catch(WTInvalidParameterException pe) {
            eventType  = ProjectEventType.toProjectEventType(eventTypeStr);
		}


		planRef = (wt.fc.ObjectReference)  input.readObject();
		sourceReference = (wt.fc.ObjectReference) input.readObject();
		return true;

	}
	// Dispatches on the stream's externalization version; unknown versions go to readOldVersion.
	protected boolean readVersion( ProjMgmtEvent _this , java.io.ObjectInput input, long ov, boolean superCalled, boolean nomInheritance)
			throws java.io.IOException, ClassNotFoundException {

		// nomInheritance is passed as the reader's superCalled flag.
		if ( ov == ov_543116665059016867L)
			return readVersion543116665059016867L(input, ov,  nomInheritance);
		else if ( ov == -899546366332391724L )
			return ((ProjMgmtEvent)this).
				readVersion_899546366332391724L(input, ov,nomInheritance);
		
		else {
			boolean ovV = readOldVersion ( input, ov, superCalled, nomInheritance );
			// Runs only if readOldVersion returns normally. A stream from the datastore
			// (PDSObjectInput) in an older layout is flagged for rewrite.
			if (input instanceof wt.pds.PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			return ovV;
		}
	}
   protected boolean super_readVersion_ProjMgmtEvent(_ProjMgmtEvent _this,  java.io.ObjectInput input, long ov, boolean superCalled, boolean nomInheritance)
         throws java.io.IOException, ClassNotFoundException {
      return super.readVersion(_this, input, ov, superCalled, nomInheritance);
   }

	boolean readOldVersion(
		java.io.ObjectInput input, 
		long ov, 
		boolean superCalled,
		boolean nomInheritance)
		throws java.io.IOException, ClassNotFoundException {
		// Any version not matched in readVersion ends here and fails deserialization, reporting
		// both the stream and local version numbers.
		throw	new java.io.InvalidClassException(CLASSNAME,
			"Local class not compatible: stream classdesc externalizationVersionUID=" + ov +" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);

	}


	public static final long EXTERNALIZATION_VERSION_UID = 543116665059016867L;


}
