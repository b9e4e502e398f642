/*
 * Gives WfNodeTemplateReference a versioned stream form on top of CachedObjectReference.
 * writeExternal writes EXTERNALIZATION_VERSION_UID before the superclass data, and readExternal
 * reads that long first and passes it to readVersion. A matching stamp reads the superclass data;
 * any other stamp goes to readOldVersion, which throws InvalidClassException. The datastore store
 * and retrieve methods add nothing and only delegate to the superclass.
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
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.Evolvable;

public abstract class _WfNodeTemplateReference extends CachedObjectReference
implements Evolvable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.workflow.definer.definerResource";
  /**
   * Resolved from the concrete WfNodeTemplateReference class, so introspection and the error text
   * report that name, not this abstract one.
   */
  static final String CLASSNAME = WfNodeTemplateReference.class.getName();
  public static final long EXTERNALIZATION_VERSION_UID = 474185184433863156L;

  public String getConceptualClassname()
  {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo()
    throws WTIntrospectionException
  {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    // Must stay ahead of the superclass data, since readExternal reads this long before anything
    // else.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  protected void super_writeExternal_WfNodeTemplateReference(ObjectOutput output)
    throws IOException
  {
    super.writeExternal(output);
  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    long version = input.readLong();
    // Both flags start false, so a stream with the current stamp always has its superclass data
    // read.
    readVersion((WfNodeTemplateReference)this, input, version, false, false);
  }

  protected void super_readExternal_WfNodeTemplateReference(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(input);
  }

  public void writeExternal(PersistentStoreIfc pstore)
    throws SQLException, DatastoreException
  {
    super.writeExternal(pstore);
  }

  public void readExternal(PersistentRetrieveIfc pstore)
    throws SQLException, DatastoreException
  {
    super.readExternal(pstore);
  }

  /**
   * Receives isExtended as skipSuper, so when isExtended is true nothing is read and true is
   * returned.
   */
  boolean readVersion474185184433863156L(ObjectInput input, long version, boolean skipSuper)
    throws IOException, ClassNotFoundException
  {
    if (!skipSuper)
    {
      super.readExternal(input);
    }
    return true;
  }

  protected boolean readVersion(WfNodeTemplateReference o, ObjectInput input, long version, boolean skipSuper, boolean isExtended)
    throws IOException, ClassNotFoundException
  {
    boolean rv;
    if (version == EXTERNALIZATION_VERSION_UID)
    {
      rv = readVersion474185184433863156L(input, version, isExtended);
    }
    else if (version == EXTERNALIZATION_VERSION_UID)
    {
      rv = ((WfNodeTemplateReference)this).readVersion474185184433863156L(input, version, isExtended);
    }
    else
    {
      // Only stamps unequal to the constant arrive here. readOldVersion throws, so the
      // PDSObjectInput check below is reached only when a same-package subclass overrides it to
      // return.
      rv = readOldVersion(input, version, skipSuper, isExtended);
      if ((input instanceof PDSObjectInput))
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return rv;
  }

  protected boolean super_readVersion_WfNodeTemplateReference(_WfNodeTemplateReference o, ObjectInput input, long version, boolean skipSuper, boolean isExtended)
    throws IOException, ClassNotFoundException
  {
    return super.readVersion(o, input, version, skipSuper, isExtended);
  }

  boolean readOldVersion(ObjectInput input, long version, boolean skipSuper, boolean isExtended)
    throws IOException, ClassNotFoundException
  {
    // Every stamp reaching this method is refused, for example a stream stamp of 3 yields a
    // message ending "externalizationVersionUID=3 local class externalizationVersionUID=" followed
    // by the local constant.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
