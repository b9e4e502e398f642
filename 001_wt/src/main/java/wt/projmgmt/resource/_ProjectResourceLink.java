/*
 * Defines the abstract base for a foreign-key link whose role A is a ProjectPlan and whose role B
 * is a ProjectResource. It declares no fields of its own, so both storage paths delegate to
 * ForeignKeyLink. Stream serialization prefixes the superclass data with
 * EXTERNALIZATION_VERSION_UID. On reading, readVersion compares that number with the local one and
 * either reads the superclass state or hands the stream to readOldVersion.
 */
package wt.projmgmt.resource;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.projmgmt.execution.ProjectPlan;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _ProjectResourceLink extends ForeignKeyLink implements Externalizable { 

  static final long serialVersionUID = 1;    
  /**
   * Role names for the two ends: PLAN_ROLE is role A and RESOURCE_ROLE is role B, matching the
   * role A and role B calls in the accessors below.
   */
  public static final String PLAN_ROLE = "plan"; 
  public static final String RESOURCE_ROLE = "resource"; 

  /**
   * Accessor Method for PLAN_ROLE
   */
  public ProjectPlan getPlan() { 
      // The cast assumes role A holds a ProjectPlan; any other object in that role fails here with
      // a ClassCastException.
      return (ProjectPlan)getRoleAObject();
  }

  /**
   * Mutator Method for PLAN_ROLE
   */
  public void setPlan(ProjectPlan roleA) throws WTPropertyVetoException {
      setRoleAObject(roleA);
  }
    

  /**
   * Accessor Method for RESOURCE_ROLE
   */
  public ProjectResource getResource() { 
      return (ProjectResource)getRoleBObject();
  }

  /**
   * Mutator Method for RESOURCE_ROLE
   */
  public void setResource(ProjectResource roleB) throws WTPropertyVetoException {
      setRoleBObject(roleB);
  }
    

  /**
   * Returns the conceptual class name.
   */
  @Override
  public String getConceptualClassname() { 
    // CLASSNAME is the name of ProjectResourceLink, so instances report the concrete link class
    // rather than this abstract base.
    return CLASSNAME; 
  }
  
  /**
   * @return ClassInfo for this class
   */
  @Override
  public ClassInfo getClassInfo() throws WTIntrospectionException { 
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }
  
  /**
   * This method returns the translated type.
   */
  public String getType() {
    String typestring;
    try {
      ClassInfo ci = getClassInfo();
      typestring = ci.getDisplayName();
    } catch (WTIntrospectionException e) {
      // Used only when introspection fails, so getType still returns a name derived from the class
      // name instead of throwing.
      typestring = WTStringUtilities.tail(this.getConceptualClassname(), '.');
        
    }
    return typestring;
  }

  static final String RESOURCE = "wt.projmgmt.resource.resourceResource";
  static final String CLASSNAME = ProjectResourceLink.class.getName();

  /**
   * Written ahead of all other data by writeExternal(ObjectOutput) and compared by readVersion to
   * decide how the rest of the stream is read.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

  @Override
  @SuppressWarnings("deprecation")
  public void writeExternal(ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    // The version must come before the superclass data because readExternal reads a long first and
    // only then lets readVersion read the superclass state.
    super.writeExternal(output);
  }

  protected void super_writeExternal_ProjectResourceLink(ObjectOutput output) throws IOException {
    super.writeExternal(output);
  }

  @Override
  @SuppressWarnings("deprecation")
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long readLong = input.readLong();
    // The boolean result of readVersion is ignored here; a version mismatch surfaces as an
    // exception, not as a return value.
    readVersion((ProjectResourceLink)this, input, readLong, false, false);
  }

  protected void super_readExternal_ProjectResourceLink(ObjectInput input) throws IOException, ClassNotFoundException {
    super.readExternal(input);
  }

  @Override
  @SuppressWarnings("deprecation")
  public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
    // There are no columns of its own to store, so only the inherited foreign-key state is
    // written; the matching read below does the same.
    super.writeExternal(store);
  }

  @Override
  @SuppressWarnings("deprecation")
  public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
    super.readExternal(retrieve);
  }

  boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean readSuperDone) throws IOException, ClassNotFoundException {
    // When readSuperDone is true, the caller has already consumed the superclass data, and reading
    // it again would misalign the stream.
    if (!readSuperDone) {
      super.readExternal(input);
    }
    return true;
  }

  protected boolean readVersion(ProjectResourceLink thisObject, ObjectInput input, long version, boolean skipDeclaredFields, boolean skipSuperCall) throws IOException, ClassNotFoundException {
    int count = 1;
    if(version == EXTERNALIZATION_VERSION_UID) {
      return readVersion2454203546147727912L(input, version, skipSuperCall);
    }
    // Any version other than the local one goes to readOldVersion, which in this class throws.
    boolean complete = readOldVersion(input, version, skipDeclaredFields, skipSuperCall);
    // Only reached if readOldVersion returns; for a datastore-backed stream, it asks for the
    // evolved object to be rewritten in the current format.
    if (input instanceof PDSObjectInput) {
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return complete;
  }

  /**
   * Exposes the inherited readVersion to subclasses, which cannot call super.readVersion past this
   * override themselves.
   */
  protected boolean super_readVersion_ProjectResourceLink(_ProjectResourceLink thisObject, ObjectInput input, long version, boolean skipDeclaredFields, boolean skipSuperCall) throws IOException, ClassNotFoundException {
    return super.readVersion(thisObject, input, version, skipDeclaredFields, skipSuperCall);
  }

  @SuppressWarnings({"unused", "deprecation"})
  boolean readOldVersion(ObjectInput input, long version, boolean skipDeclaredFields, boolean skipSuperCall) throws IOException, ClassNotFoundException {
    // The message carries both the stream's version and the local one, so a mismatch can be traced
    // from the exception alone.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
