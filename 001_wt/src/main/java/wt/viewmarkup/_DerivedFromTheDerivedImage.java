/*
 * Links two objects through the two roles of its ForeignKeyLink superclass: role A holds a
 * RepresentationContributor ("derivedFrom") and role B a DerivedImage ("theDerivedImage"). The
 * typed getters and setters only cast and forward to the superclass's role-object accessors. The
 * class has no fields of its own, so both the stream and the datastore externalization write
 * nothing beyond the superclass state. The stream form puts a version UID in front of that state,
 * and reading accepts only a matching UID.
 */
package wt.viewmarkup;

import java.io.Externalizable;

public abstract class _DerivedFromTheDerivedImage extends wt.fc.ForeignKeyLink implements Externalizable
{
  static final long serialVersionUID =1;

  static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";
  static final String CLASSNAME = wt.viewmarkup.DerivedFromTheDerivedImage.class.getName();

  /**
   * Role names for the two ends of the link, A then B.
   */
  public static final String DERIVED_FROM_ROLE = "derivedFrom";
  public static final String DERIVED_IMAGE_ROLE = "theDerivedImage";

// ---------------------------------------------------------------------------
// Methods to get/set properties
// ---------------------------------------------------------------------------

public wt.representation.RepresentationContributor getDerivedFrom()
{
  // Casts the role A object, so a role A that holds any other type throws ClassCastException here.
  return (wt.representation.RepresentationContributor) getRoleAObject();
}

public void setDerivedFrom(wt.representation.RepresentationContributor value)
  throws wt.util.WTPropertyVetoException
{
  setRoleAObject(value);
}

public DerivedImage getDerivedImage()
{
  return (DerivedImage) getRoleBObject();
}

public void setDerivedImage(DerivedImage value)
  throws wt.util.WTPropertyVetoException
{
  setRoleBObject(value);
}

// ---------------------------------------------------------------------------
// Introspection Extension
// ---------------------------------------------------------------------------
public String getConceptualClassname() { return CLASSNAME; }
public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException
{
  return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
}

public String getType()
{
  try
  {
    return getClassInfo().getDisplayName();
  }
  catch (wt.introspection.WTIntrospectionException e)
  {
    // If introspection fails, the name after the last '.' is used, e.g.
    // "wt.viewmarkup.DerivedFromTheDerivedImage" gives "DerivedFromTheDerivedImage".
    return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
  }
}
    
// ---------------------------------------------------------------------------
// Externalization 
// ---------------------------------------------------------------------------
public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException
{
  // The UID goes first so readExternal can read it before any superclass data and pick how to read
  // the rest.
  output.writeLong(EXTERNALIZATION_VERSION_UID);

  super.writeExternal(output);
}  

/**
 * Lets subclasses reach the superclass writeExternal without going through this class's override.
 */
protected void super_writeExternal_DerivedFromTheDerivedImage(java.io.ObjectOutput output) throws java.io.IOException
{
  super.writeExternal(output);
}

public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException
{
  long version = input.readLong();

  // Passes false for both flags, so the matching-version path also reads the superclass state.
  readVersion((wt.viewmarkup.DerivedFromTheDerivedImage)this, input, version, false, false);
}

protected void super_readExternal_DerivedFromTheDerivedImage(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException
{
  super.readExternal(input);
}

/**
 * No columns of its own, so the datastore forms only hand off to the superclass.
 */
public void writeExternal(wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException
{
  super.writeExternal(output);
}

public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException
{
  super.readExternal(input);
}


boolean readVersion2454203546147727912L(java.io.ObjectInput input, long version, boolean localOnly) throws java.io.IOException, java.lang.ClassNotFoundException
{
  // Gets the caller's superComplete flag as localOnly; when that is true, the superclass data is
  // taken as already read and is skipped.
  if (!localOnly)
  {
    super.readExternal(input);
  }    
  return true;
}

protected boolean readVersion(wt.viewmarkup.DerivedFromTheDerivedImage instance, java.io.ObjectInput input, long version, boolean localOnly, boolean superComplete) throws java.io.IOException, java.lang.ClassNotFoundException
{
  int data = 1;
  boolean ret = true;

  if (version == EXTERNALIZATION_VERSION_UID)
  {
    ret = readVersion2454203546147727912L(input, version, superComplete);
  }
  else
  {
    // Any UID other than the current one goes here; as defined in this class, readOldVersion
    // throws.
    ret = readOldVersion(input, version, localOnly, superComplete);

    // For datastore input, asks for the stored blob of an older version to be rewritten.
    if (input instanceof wt.pds.PDSObjectInput)
    {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
  }
  return ret;

}
/**
 * Lets subclasses call the superclass readVersion directly, past this class's override.
 */
protected boolean super_readVersion_DerivedFromTheDerivedImage(wt.viewmarkup._DerivedFromTheDerivedImage instance, java.io.ObjectInput input, long version, boolean localOnly, boolean superComplete) throws java.io.IOException, java.lang.ClassNotFoundException
{
  boolean ret = false;
  ret = super.readVersion(instance, input, version, localOnly, superComplete);
  return ret;
}

boolean readOldVersion(java.io.ObjectInput input, long version, boolean localOnly, boolean superComplete) throws java.io.IOException, java.lang.ClassNotFoundException
{
  // The message names both UIDs, e.g. "stream classdesc externalizationVersionUID=5 local class
  // externalizationVersionUID=2454203546147727912".
  throw new java.io.InvalidClassException(CLASSNAME,
        "Local class not compatible: stream classdesc externalizationVersionUID=" + version + 
        " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID); 
}

}
