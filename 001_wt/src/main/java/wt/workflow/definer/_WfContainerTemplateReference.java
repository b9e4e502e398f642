/*
 * Cached reference to a container template that also carries the template's name. On a Java stream
 * it writes a version tag, then the parent's reference state, then the name, but the name is left
 * out when the output is a PDS stream. readVersion474185184433863156L skips the name on PDS input
 * in the same way, so both sides must agree on the stream type. The datastore path only delegates
 * to the parent, so the name is not stored as a column at this level.
 */
package wt.workflow.definer;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.CachedObjectReference;
import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.Evolvable;

public abstract class _WfContainerTemplateReference extends CachedObjectReference implements Evolvable {

  static final long serialVersionUID = 1;

  static final String RESOURCE =
      "wt.workflow.definer.definerResource";

  static final String CLASSNAME = WfContainerTemplateReference.class.getName();
  public static final String NAME = "name";

  static int NAME_UPPER_LIMIT = -1;

  /**
   * Has no setter at this level; within this file it is filled only by the non-PDS stream read.
   */
  String name;

  public String getName() {
    return name;
  }
/*
  ================
  Inherited Interface
  ================
*/

  public String getConceptualClassname() {
    return CLASSNAME;
  }
  public ClassInfo getClassInfo()
    throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

/*
  ================
  Externalizable Interface
  ================
*/
  public static final long EXTERNALIZATION_VERSION_UID = 474185184433863156L;
  public void writeExternal(ObjectOutput output)
    throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    // The name is written only to non-PDS streams. Writing it unconditionally would misalign the
    // reader, which skips the name on PDS input.
    if (!(output instanceof PDSObjectOutput)){
      output.writeObject(name);
    }
  }

  protected void super_writeExternal_WfContainerTemplateReference(ObjectOutput output)
    throws IOException {
    super.writeExternal(output);
  }
  /**
   * Both flags are false, so the parent's state is read before the name.
   */
  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException {
    long version = input.readLong();
       readVersion( (WfContainerTemplateReference)this, input, version, false, false);
  }

  protected void super_readExternal_WfContainerTemplateReference(ObjectInput input)
    throws IOException, ClassNotFoundException {
    super.readExternal(input);
  }

/*
  ================
  Persistable Interface
  ================
*/

  public void writeExternal(PersistentStoreIfc output)
    throws SQLException, DatastoreException {
    // Adds nothing of its own, so the name does not survive a datastore round trip through this
    // class.
    super.writeExternal(output);
  }

  public void readExternal(PersistentRetrieveIfc input)
    throws SQLException, DatastoreException {
    super.readExternal(input);
  }

  boolean readVersion474185184433863156L( ObjectInput input, long version, boolean skipSuper)
    throws IOException, ClassNotFoundException {
    if ( !skipSuper ) super.readExternal(input);
    // Mirrors the write-side check; on PDS input the name keeps its prior value.
    if (!(input instanceof PDSObjectInput)){
      name = ((String)(input.readObject()));
    }
    return true;
  }

  /**
   * A known tag goes to the single reader; any other tag goes to readOldVersion, which throws. The
   * blob-rewrite request runs only if that call returns on PDS input.
   */
  protected boolean readVersion( WfContainerTemplateReference instance,
                                   ObjectInput input,
                                   long version,
                                   boolean rflag, boolean skipSuper )
    throws IOException, ClassNotFoundException {
    boolean doEvolve = true;
  if (version == 474185184433863156L)
  {
    doEvolve = readVersion474185184433863156L(input, version, skipSuper);
  }
  else if (version == EXTERNALIZATION_VERSION_UID)
  {
    doEvolve = ((WfContainerTemplateReference)this).readVersion474185184433863156L(input, version, skipSuper);
  }
    else
    {
      doEvolve = readOldVersion( input, version, rflag, skipSuper );
      if ( input instanceof PDSObjectInput )
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
  return doEvolve;
  }

  protected boolean super_readVersion_WfContainerTemplateReference( _WfContainerTemplateReference instance,
                        ObjectInput input,
                        long version,
                        boolean rflag, boolean skipSuper )
    throws IOException, ClassNotFoundException {
    return super.readVersion(instance, input, version, rflag, skipSuper );
  }

  /**
   * Reports the stream's tag and the local tag in the exception message.
   */
  boolean readOldVersion( ObjectInput input, long version, boolean rflag, boolean skipSuper) throws IOException, ClassNotFoundException {
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: " +
      "stream classdesc externalizationVersionUID=" + version +
      " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
