package wt.org;

import java.io.Externalizable;

import wt.iba.value.IBAReferenceable;

/**
 * Generated base for WTOrganization. It holds the directory attributes of an organization; none
 * of them has a persistent-store column, so only the stream layout is owned here. The fields are
 * read back by WTOrganization.readVersion_1015692433866462680L.
 */
public abstract class _WTOrganization extends WTGroup implements DirectoryContextProvider, IBAReferenceable, Externalizable
{
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.org.orgResource";
  /**
   * This is the name of the WTOrganization subclass, so the conceptual classname is never
   * _WTOrganization.
   */
  static final String CLASSNAME = WTOrganization.class.getName();

  WTPrincipalReference administrator;
  String classification;
  String conferencingIdentifier;
  java.net.URL conferencingURL;
  String internetDomain;
  String location;
  String[] supportingServices;
  java.net.URL webSite;

  /**
   *  Bundled Property organizationIdentifier key */
  public static final String ORGANIZATION_IDENTIFIER = "organizationIdentifier";
  WTOrganizationIdentifier organizationIdentifier;


  public void setOrganizationIdentifier(WTOrganizationIdentifier newOrganizationIdentifier) throws wt.util.WTPropertyVetoException
  {
    // The value is stored as given, null included; no veto is raised here.
    this.organizationIdentifier = newOrganizationIdentifier;
  }


  /**
   *  Returns the conceptual classname of this object.
   */
  public String getConceptualClassname()
  {
    return CLASSNAME;
  }


  /**
   *  Returns the WTIntrospector ClassInfo for this class.
   */
  public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException
  {
    // The lookup uses the conceptual name, so introspection returns the ClassInfo of
    // WTOrganization.
    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
  }


  /**
   * writeExternal writes this first and readVersion accepts only this value. If it changes,
   * streams written with the old value fail with InvalidClassException.
   */
  public static final long EXTERNALIZATION_VERSION_UID = -1015692433866462680L;


  public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException
  {
    // Wire order: version UID, WTGroup's state, organizationIdentifier, then, outside of PDS
    // streams, the non-persistent attributes in the order readVersion_1015692433866462680L reads.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    output.writeObject(organizationIdentifier);
    // Any reader of this stream must skip the same block for PDS streams, or every later field is
    // read out of step.
    if (!(output instanceof wt.pds.PDSObjectOutput))
    {
      output.writeObject(administrator);
      output.writeObject(classification);
      output.writeObject(conferencingIdentifier);
      output.writeObject(conferencingURL);
      output.writeObject(internetDomain);
      output.writeObject(location);
      output.writeObject(supportingServices);
      output.writeObject(webSite);
    }
  }


  /**
   * This writes only WTGroup's state, without the version UID or this class's own fields.
   */
  protected void super_writeExternal_WTOrganization(java.io.ObjectOutput output) throws java.io.IOException
  {
    super.writeExternal(output);
  }


  public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException
  {
    // The UID must be read before anything else, because it decides the layout the rest of the
    // stream is read with.
    long readExternalVersionUID = input.readLong();
    readVersion((WTOrganization) this, input, readExternalVersionUID, false, false);
  }


  /**
   * This reads only WTGroup's state; the caller must already have consumed the version UID.
   */
  protected void super_readExternal_WTOrganization(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException
  {
    super.readExternal(input);
  }


  /**
   *  Reads an object given the version number read from the stream.
   */
  protected boolean readVersion(WTOrganization this_object, java.io.ObjectInput input, long readExternalVersionUID, boolean skipInitialVersionCheck, boolean skipSuperRead) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // Only the current layout is read. A stream of any other UID fails here instead of being
    // misread.
    if (readExternalVersionUID == EXTERNALIZATION_VERSION_UID)
    {
      return ((WTOrganization) this).readVersion_1015692433866462680L(input, readExternalVersionUID, skipSuperRead);
    }

    // Any other version is not known to this class.
    throw new java.io.InvalidClassException(CLASSNAME,
    "Local class not compatible: stream classdesc externalizationVersionUID=" + readExternalVersionUID +
    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
