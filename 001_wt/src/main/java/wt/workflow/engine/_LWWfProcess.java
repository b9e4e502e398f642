/*
 * Holds the stored fields of a workflow process record (a business object reference string, name,
 * description, state, process key, start and end times, creator and repository id) and moves them
 * through two channels. Java externalization writes a version number, then the superclass data,
 * then each field in a fixed order, and readExternal checks that number before reading the fields
 * back in the same order. The persistent-store pair writes and reads the same fields by column
 * name. State travels as a string and is rebuilt into a WfState on read, with a second lookup when
 * the first one fails.
 */
package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Abstract base whose getConceptualClassname reports the LWWfProcess class name, so introspection
 * and type display use that name rather than this class's own.
 */
public abstract class _LWWfProcess extends WTObject implements LWWfProcessIfc, Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.workflow.engine.engineResource";
  static final String CLASSNAME = LWWfProcess.class.getName();
  /**
   * Each property-name constant has the same value as the column literal passed to the
   * persistent-store methods below, so renaming a property means changing both.
   */
  public static final String BUSINESS_OBJ_REFERENCE = "businessObjReference";
  static int BUSINESS_OBJ_REFERENCE_UPPER_LIMIT = -1;
  String businessObjReference;
  public static final String DESCRIPTION = "description";
  static int DESCRIPTION_UPPER_LIMIT = -1;
  String description;
  public static final String NAME = "name";
  static int NAME_UPPER_LIMIT = -1;
  String name;
  public static final String STATE = "state";
  static int STATE_UPPER_LIMIT = -1;
  WfState state; 
  public static final String PROCESS_KEY = "processKey";

  long processKey;
  public static final String START_TIME = "startTime";
  Timestamp startTime;
  public static final String END_TIME = "endTime";
  Timestamp endTime;
  public static final String CREATOR = "creator";

  WTPrincipalReference creator;
  public static final String REPOSITORY_ID = "repositoryId";

  long repositoryId;
  /**
   * Written first by writeExternal(ObjectOutput) and compared by readVersion; a stream carrying
   * any other value is refused with InvalidClassException, so the field order in writeExternal and
   * readVersion_8618961884749420697L must only change together with this number.
   */
  public static final long EXTERNALIZATION_VERSION_UID = -8618961884749420697L;

  public String getBusinessObjReference()
  {
    return this.businessObjReference;
  }
  public void setBusinessObjReference(String inValue) {
    this.businessObjReference = inValue;
  }


  public String getDescription()
  {
    return this.description;
  }
  public void setDescription(String inValue) {
    this.description = inValue;
  }


  @Override
  public String getName()
  {
    return this.name;
  }
  public void setName(String inValue) {
    this.name = inValue;
  }


  @Override
  public WfState getState() {
	return state;
}
public void setState(WfState inValue) {
	this.state = inValue;
}


public long getProcessKey()
  {
    return this.processKey;
  }
  public void setProcessKey(long inValue) {
    this.processKey = inValue;
  }


  public Timestamp getStartTime()
  {
    return this.startTime;
  }
  public void setStartTime(Timestamp inValue) {
    this.startTime = inValue;
  }


  public Timestamp getEndTime()
  {
    return this.endTime;
  }
  public void setEndTime(Timestamp inValue) {
    this.endTime = inValue;
  }

  @Override
  public WTPrincipalReference getCreator()
  {
    return this.creator;
  }
  /**
   * creatorValidate runs before the assignment, so a WTPropertyVetoException from it leaves the
   * current creator in place; setRepositoryId follows the same pattern.
   */
  public void setCreator(WTPrincipalReference inValue) throws WTPropertyVetoException {
    creatorValidate(inValue);
    this.creator = inValue;
  }
  /**
   * Package-visible hook called by setCreator; here it accepts every value, including null, and a
   * same-package subclass can override it to veto.
   */
  void creatorValidate(WTPrincipalReference inValue) throws WTPropertyVetoException {
  }

  public long getRepositoryId()
  {
    return this.repositoryId;
  }
  public void setRepositoryId(long inValue) throws WTPropertyVetoException {
    repositoryIdValidate(inValue);
    this.repositoryId = inValue;
  }
  void repositoryIdValidate(long inValue) throws WTPropertyVetoException {
  }

  @Override
  public String getConceptualClassname()
  {
    return CLASSNAME;
  }
  @Override
  public ClassInfo getClassInfo() throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }
  /**
   * Returns the introspected display name; if the class info lookup throws, it falls back to the
   * conceptual class name cut at '.' by WTStringUtilities.tail, so the introspection error never
   * reaches the caller.
   */
  @Override
  public String getType() {
    try {
      return getClassInfo().getDisplayName();
    } catch (WTIntrospectionException ex) {
      return WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // The version number must come before everything else because readExternal reads it first to
    // decide how to parse the rest.
    out.writeLong(EXTERNALIZATION_VERSION_UID);
    // Superclass data comes next and the fields follow in alphabetical order;
    // readVersion_8618961884749420697L reads them in exactly this order, so reordering either side
    // corrupts every field after the change.
    super.writeExternal(out);
    out.writeObject(this.businessObjReference);
    out.writeObject(this.creator);
    out.writeObject(this.description);
    out.writeObject(this.endTime);
    out.writeObject(this.name);
    out.writeLong(this.processKey);
    out.writeLong(this.repositoryId);
    out.writeObject(this.startTime);
    // State goes out as its string value, or null when unset, rather than as the WfState object.
    out.writeObject((this.state==null ) ? null : this.state.getStringValue());
  }

  /**
   * Lets a subclass reach the WTObject externalization directly, skipping this class's field
   * writing.
   */
  protected void super_writeExternal_LWWfProcess(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Reads the version written by writeExternal and passes false for both flags so that the
    // superclass data is read before this class's fields.
    long version = in.readLong();
    readVersion((LWWfProcess) this, in, version, false, false);
  }

  protected void super_readExternal_LWWfProcess(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(in);
  }

  /**
   * Reads the current stream layout: when superVersionRead is false it first consumes the
   * superclass data, then reads each field in writeExternal's order, and returns true.
   */
  boolean readVersion_8618961884749420697L(ObjectInput in, long readVersion, boolean superVersionRead) throws IOException, ClassNotFoundException
  {
    if (!(superVersionRead)) {
      super.readExternal(in);
    }
      this.businessObjReference = (String)in.readObject();
    this.creator = (WTPrincipalReference)in.readObject();
    this.description = (String)in.readObject();
    this.endTime = (Timestamp)in.readObject();
    this.name = (String)in.readObject();
    this.processKey = in.readLong();
    this.repositoryId = in.readLong();
    this.startTime = (Timestamp)in.readObject();

    	// The state string is turned back into a WfState through EnumeratedTypeUtil; if that
    	// rejects it with WTInvalidParameterException, WfState.toWfState is tried instead.
    	String theState = (String)in.readObject();
		try
        {
          this.state = (WfState)EnumeratedTypeUtil.toEnumeratedType(theState);
        }
        catch (WTInvalidParameterException e)
        {
      	this.state=WfState.toWfState(theState);       	
        }
  	

    return true;
  }

  /**
   * Dispatches on the stream version: the current EXTERNALIZATION_VERSION_UID goes to
   * readVersion_8618961884749420697L with superCallIsLastReadVersion passed as its
   * superVersionRead flag, and every other value goes to readOldVersion, which throws.
   */
  protected boolean readVersion(LWWfProcess obj, ObjectInput in, long readVersion, boolean superVersionRead, boolean superCallIsLastReadVersion) throws IOException, ClassNotFoundException {
    int $revolve_version_check$ = 1;
    boolean callSuperReadVersion = false;
    if (readVersion == EXTERNALIZATION_VERSION_UID) {
      return readVersion_8618961884749420697L(in, readVersion, superCallIsLastReadVersion);
    }
    // Any other stream version is rejected by readOldVersion
    callSuperReadVersion = readOldVersion(in, readVersion, superVersionRead, superCallIsLastReadVersion);

    if (in instanceof PDSObjectInput)
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return callSuperReadVersion;
  }

  /**
   * Exposes the superclass readVersion to subclasses under a distinct name.
   */
  protected boolean super_readVersion_LWWfProcess(_LWWfProcess obj, ObjectInput in, long readVersion, boolean superVersionRead, boolean superCallIsLastReadVersion) throws IOException, ClassNotFoundException
  {
    return super.readVersion(obj, in, readVersion, superVersionRead, superCallIsLastReadVersion);
  }

  /**
   * Rejects any version it is given; for example, a stream stamped 5 fails with a message giving 5
   * as the stream value and -8618961884749420697 as the local one.
   */
  boolean readOldVersion(ObjectInput in, long readVersion, boolean superVersionRead, boolean superCallIsLastReadVersion) throws IOException, ClassNotFoundException {
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }

  @Override
  public void writeExternal(PersistentStoreIfc pstore)     throws SQLException, DatastoreException
  {
    // Writes the same fields by column name; here state is stored through toString() rather than
    // getStringValue().
    super.writeExternal(pstore);
    pstore.setString("businessObjReference", this.businessObjReference);
    pstore.writeObject("creator", this.creator, WTPrincipalReference.class, false);
    pstore.setString("description", this.description);
    pstore.setTimestamp("endTime", this.endTime);
    pstore.setString("name", this.name);
    pstore.setLong("processKey", this.processKey);
    pstore.setLong("repositoryId", this.repositoryId);
    pstore.setTimestamp("startTime", this.startTime);
    pstore.setString("state",this.state == null ? null : (this.state.toString()));

}

  @Override
  public void readExternal(PersistentRetrieveIfc pstore) throws SQLException, DatastoreException
  {
    super.readExternal(pstore);
    this.businessObjReference = pstore.getString("businessObjReference");
    this.creator = (WTPrincipalReference)pstore.readObject("creator", this.creator, WTPrincipalReference.class, false);
    this.description = pstore.getString("description");
    this.endTime = pstore.getTimestamp("endTime");
    this.name = pstore.getString("name");
    this.processKey = pstore.getLong("processKey");
    this.repositoryId = pstore.getLong("repositoryId");
    this.startTime = pstore.getTimestamp("startTime");
	// Only a non-null column updates state, so a null column leaves whatever state the object
	// already held; the constrained-enum lookup is tried first and WfState.toWfState is used when
	// it returns null.
	String stateStr=pstore.getString("state");
		if(stateStr!=null )
				{
		    state=(WfState)ClassInfo.getConstrainedEnum(getClass(), "state", stateStr);
	        if (state == null) {
	        	this.state=WfState.toWfState(stateStr);
	        	}
	    } 
  }

}
