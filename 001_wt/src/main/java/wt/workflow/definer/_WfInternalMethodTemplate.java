/*
 * Supplies the stream form and type lookup for WfInternalMethodTemplate. writeExternal writes the
 * long EXTERNALIZATION_VERSION_UID ahead of the superclass data. readExternal reads that long
 * first and passes it to readVersion. A matching stamp reads the superclass data, and any other
 * stamp goes to readOldVersion, which throws. The PersistentStoreIfc and PersistentRetrieveIfc
 * methods add no data of their own and only delegate to the superclass.
 */
package wt.workflow.definer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

public abstract class _WfInternalMethodTemplate extends WfInvokedMethodTemplate
implements Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.workflow.definer.definerResource";
  /**
   * Taken from the concrete WfInternalMethodTemplate class rather than this abstract one, so
   * introspection, getType and the version error message all use that class's name.
   */
  static final String CLASSNAME = WfInternalMethodTemplate.class.getName();
  public static final long EXTERNALIZATION_VERSION_UID = -5870626431769170576L;

  public String getConceptualClassname()
  {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo()
    throws WTIntrospectionException
  {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  /**
   * Returns the introspected display name. If introspection throws, it falls back to
   * WTStringUtilities.tail of the class name split on '.', so a caller always gets a value rather
   * than the exception.
   */
  public String getType()
  {
    String type = null;

    try
    {
      ClassInfo ci = getClassInfo();
      type = ci.getDisplayName();
    }
    catch (WTIntrospectionException wtie)
    {
      type = WTStringUtilities.tail(getConceptualClassname(), '.');
    }

    return type;
  }

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    // The stamp has to precede the superclass data, because readExternal consumes exactly one long
    // before anything else; changing the order would misalign every field that follows.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  protected void super_writeExternal_WfInternalMethodTemplate(ObjectOutput output)
    throws IOException
  {
    super.writeExternal(output);
  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    long version = input.readLong();
    // Starts the read with skipSuper and isExtended both false, so a matching stamp always reads
    // the superclass data.
    readVersion((WfInternalMethodTemplate)this, input, version, false, false);
  }

  protected void super_readExternal_WfInternalMethodTemplate(ObjectInput input)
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
   * readVersion passes isExtended in as skipSuper, so when isExtended is true no superclass data
   * is read and the result is still true.
   */
  boolean readVersion_5870626431769170576L(ObjectInput input, long version, boolean skipSuper)
    throws IOException, ClassNotFoundException
  {
    if (!skipSuper)
    {
      super.readExternal(input);
    }
    return true;
  }

  /**
   * The o argument is not consulted; the branches act on this. Only a stamp equal to
   * EXTERNALIZATION_VERSION_UID is read normally.
   */
  protected boolean readVersion(WfInternalMethodTemplate o, ObjectInput input, long version, boolean skipSuper, boolean isExtended)
    throws IOException, ClassNotFoundException
  {
    boolean rv;
    if (version == EXTERNALIZATION_VERSION_UID)
    {
      rv = readVersion_5870626431769170576L(input, version, isExtended);
    }
    else if (version == EXTERNALIZATION_VERSION_UID)
    {
      rv = ((WfInternalMethodTemplate)this).readVersion_5870626431769170576L(input, version, isExtended);
    }
    else
    {
      // readOldVersion in this class always throws, so the rewrite request below runs only if a
      // same-package subclass overrides it to return normally.
      rv = readOldVersion(input, version, skipSuper, isExtended);
      if ((input instanceof PDSObjectInput))
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return rv;
  }

  protected boolean super_readVersion_WfInternalMethodTemplate(_WfInternalMethodTemplate o, ObjectInput input, long version, boolean skipSuper, boolean isExtended)
    throws IOException, ClassNotFoundException
  {
    return super.readVersion(o, input, version, skipSuper, isExtended);
  }

  boolean readOldVersion(ObjectInput input, long version, boolean skipSuper, boolean isExtended)
    throws IOException, ClassNotFoundException
  {
    // Rejects every stamp it gets and names both values in the message, for example a stream stamp
    // of 7 gives "...externalizationVersionUID=7 local class externalizationVersionUID=" followed
    // by the local constant.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
