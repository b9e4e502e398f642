/*
 * Adds eight string attributes to BACDeleteRecord, each with a validating setter, plus
 * introspection lookups and two ways to save and load the fields. Every setter runs its validator
 * before assigning, so a vetoed value never reaches the field. Each validator loads a
 * per-attribute length limit into a shared static field from introspection metadata on first use.
 * writeExternal(ObjectOutput) writes a version UID, then the superclass state, then the fields in
 * alphabetical order, and readExternal reads them back through readVersion. The PersistentStoreIfc
 * and PersistentRetrieveIfc methods map the same fields to named columns instead, with no version
 * UID.
 */
package wt.workflow.definer.bac;

import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.search.SearchableByContainer;
import com.ptc.windchill.bac.search.SearchableByCreator;
import com.ptc.windchill.bac.search.SearchableByISEnabled;
import com.ptc.windchill.bac.search.SearchableByModifier;
import com.ptc.windchill.bac.search.SearchableByName;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * readExternal casts this to BACWfTemplateDeleteRecord, so every concrete instance must be of that
 * type, or stream reads fail with ClassCastException.
 */
public abstract class
   _BACWfTemplateDeleteRecord extends BACDeleteRecord 
   implements  SearchableByContainer
              ,SearchableByName
              ,SearchableByISEnabled
              ,SearchableByCreator
              ,SearchableByModifier
               ,Externalizable
{
static final long serialVersionUID = 1;
static final String RESOURCE      = "wt.workflow.definer.bac.bacResource";
/**
 * This holds the name of the concrete BACWfTemplateDeleteRecord, not this abstract class, and it
 * keys every introspection lookup, property display name and error message in the file.
 */
static final String CLASSNAME     = BACWfTemplateDeleteRecord.class.getName();

/**
 * A value below 1 means the limit is not loaded yet; the static is shared by all instances, so the
 * first nameValidate call fills it for the whole class.
 */
static int NAME_UPPER_LIMIT = -1;  // -1 for unintialized value
String name;
public String getName()
{
  return name;
}
public void setName(String name)
        throws wt.util.WTPropertyVetoException
{
  // Validation runs first, so when it throws, the old value stays in place.
  nameValidate(name);
  this.name = name;
}
void nameValidate(String name)
        throws wt.util.WTPropertyVetoException
{
  // Name is required: null, empty, or whitespace-only input such as "  " (which trims to length 0)
  // is vetoed before any length check.
  if ( (null == name) || (name.trim().length() == 0)) {
    throw new WTPropertyVetoException("wt.fc.fcResource", "22",
    new Object[] {new PropertyDisplayName(CLASSNAME, "name")},
    new PropertyChangeEvent(this, "name", this.name, name));
  }
  // If metadata yields a value below 1, the field stays below 1 and the lookup repeats on every
  // call; if introspection throws, the fixed default of 200 is cached instead.
  if ( NAME_UPPER_LIMIT < 1) {
    try { // get UpperLimit from Introspector metadata
      NAME_UPPER_LIMIT = ((Integer) (WTIntrospector.getClassInfo(CLASSNAME)).getPropertyDescriptor("name").getValue("UpperLimit")).intValue();
    } catch (WTIntrospectionException cne) {
      // fall back to default if metadata is unavailable
      NAME_UPPER_LIMIT = 200;
    }
  }
  // The reported maximum is min(limit, DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR); for
  // example, a limit of 4000 with a quotient of 1000 would be reported as 1000 characters.
  if (name != null)
    if (!PersistenceHelper.checkStoredLength(name.toString(), NAME_UPPER_LIMIT, true))
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", 
      "20",
      new Object[] { new PropertyDisplayName(CLASSNAME, "name"), String.valueOf(
          Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, 
      new PropertyChangeEvent(this, "name", this.name, name));
       
}

static int IS_ENABLED_UPPER_LIMIT = -1;  // -1 for unintialized value
String isEnabled;
public String getIsEnabled()
{
  return isEnabled;
}
public void setIsEnabled(String isEnabled)
        throws wt.util.WTPropertyVetoException
{
  isEnabledValidate(isEnabled);
  this.isEnabled = isEnabled;
}
void isEnabledValidate(String isEnabled)
        throws wt.util.WTPropertyVetoException
{
  // isEnabled is required like name, so null or blank values are vetoed with the same
  // required-value message.
  if ( (null == isEnabled) || (isEnabled.trim().length() == 0)) {
    throw new WTPropertyVetoException("wt.fc.fcResource", "22",
    new Object[] {new PropertyDisplayName(CLASSNAME, "isEnabled")},
    new PropertyChangeEvent(this, "isEnabled", this.isEnabled, isEnabled));
  }
  // This uses the same lazy load as name, with a default of 200 when introspection fails.
  if ( IS_ENABLED_UPPER_LIMIT < 1) {
    try { // get UpperLimit from Introspector metadata
      IS_ENABLED_UPPER_LIMIT = ((Integer) (WTIntrospector.getClassInfo(CLASSNAME)).getPropertyDescriptor("isEnabled").getValue("UpperLimit")).intValue();
    } catch (WTIntrospectionException cne) {
      // fall back to default if metadata is unavailable
      IS_ENABLED_UPPER_LIMIT = 200;
    }
  }
  if (isEnabled != null)
    if (!PersistenceHelper.checkStoredLength(isEnabled.toString(), IS_ENABLED_UPPER_LIMIT, true))
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", 
      "20",
      new Object[] { new PropertyDisplayName(CLASSNAME, "isEnabled"), String.valueOf(
          Math.min(IS_ENABLED_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, 
      new PropertyChangeEvent(this, "isEnabled", this.isEnabled, isEnabled));
       
}

/**    Used by SearchableByCreator                              
**/
static int CREATOR_UPPER_LIMIT = -1;  // -1 for unintialized value
String creator;
public String getCreator()
{
  return creator;
}
public void setCreator(String creator)
        throws wt.util.WTPropertyVetoException
{
  creatorValidate(creator);
  this.creator = creator;
}
void creatorValidate(String creator)
        throws wt.util.WTPropertyVetoException
{
  // Unlike name and isEnabled, creator is optional: there is no blank check, and a null value
  // skips the length check below and is stored as is.
  if ( CREATOR_UPPER_LIMIT < 1) {
    try { // get UpperLimit from Introspector metadata
      CREATOR_UPPER_LIMIT = ((Integer) (WTIntrospector.getClassInfo(CLASSNAME)).getPropertyDescriptor("creator").getValue("UpperLimit")).intValue();
    } catch (WTIntrospectionException cne) {
      // fall back to default if metadata is unavailable
      CREATOR_UPPER_LIMIT = 200;
    }
  }
  if (creator != null)
    if (!PersistenceHelper.checkStoredLength(creator.toString(), CREATOR_UPPER_LIMIT, true))
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", 
      "20",
      new Object[] { new PropertyDisplayName(CLASSNAME, "creator"), String.valueOf(
          Math.min(CREATOR_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, 
      new PropertyChangeEvent(this, "creator", this.creator, creator));
       
}

static int CREATOR_EMAIL_UPPER_LIMIT = -1;  // -1 for unintialized value
String creatorEmail;
public String getCreatorEmail()
{
  return creatorEmail;
}
public void setCreatorEmail(String creatorEmail)
        throws wt.util.WTPropertyVetoException
{
  creatorEmailValidate(creatorEmail);
  this.creatorEmail = creatorEmail;
}
void creatorEmailValidate(String creatorEmail)
        throws wt.util.WTPropertyVetoException
{
  // Email limits default to 256 rather than 200 when the metadata lookup throws.
  if ( CREATOR_EMAIL_UPPER_LIMIT < 1) {
    try { // get UpperLimit from Introspector metadata
      CREATOR_EMAIL_UPPER_LIMIT = ((Integer) (WTIntrospector.getClassInfo(CLASSNAME)).getPropertyDescriptor("creatorEmail").getValue("UpperLimit")).intValue();
    } catch (WTIntrospectionException cne) {
      // fall back to default if metadata is unavailable
      CREATOR_EMAIL_UPPER_LIMIT = 256;
    }
  }
  if (creatorEmail != null)
    if (!PersistenceHelper.checkStoredLength(creatorEmail.toString(), CREATOR_EMAIL_UPPER_LIMIT, true))
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", 
      "20",
      new Object[] { new PropertyDisplayName(CLASSNAME, "creatorEmail"), String.valueOf(
          Math.min(CREATOR_EMAIL_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, 
      new PropertyChangeEvent(this, "creatorEmail", this.creatorEmail, creatorEmail));
       
}

static int CREATOR_DN_UPPER_LIMIT = -1;  // -1 for unintialized value
String creatorDn;
public String getCreatorDn()
{
  return creatorDn;
}
public void setCreatorDn(String creatorDn)
        throws wt.util.WTPropertyVetoException
{
  creatorDnValidate(creatorDn);
  this.creatorDn = creatorDn;
}
void creatorDnValidate(String creatorDn)
        throws wt.util.WTPropertyVetoException
{
  // Dn limits default to 4000 when introspection is unavailable, which is the largest fallback in
  // this class.
  if ( CREATOR_DN_UPPER_LIMIT < 1) {
    try { // get UpperLimit from Introspector metadata
      CREATOR_DN_UPPER_LIMIT = ((Integer) (WTIntrospector.getClassInfo(CLASSNAME)).getPropertyDescriptor("creatorDn").getValue("UpperLimit")).intValue();
    } catch (WTIntrospectionException cne) {
      // fall back to default if metadata is unavailable
      CREATOR_DN_UPPER_LIMIT = 4000;
    }
  }
  if (creatorDn != null)
    if (!PersistenceHelper.checkStoredLength(creatorDn.toString(), CREATOR_DN_UPPER_LIMIT, true))
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", 
      "20",
      new Object[] { new PropertyDisplayName(CLASSNAME, "creatorDn"), String.valueOf(
          Math.min(CREATOR_DN_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, 
      new PropertyChangeEvent(this, "creatorDn", this.creatorDn, creatorDn));
       
}

/**    Used by SearchableByModifier                              
**/
static int MODIFIER_UPPER_LIMIT = -1;  // -1 for unintialized value
String modifier;
public String getModifier()
{
  return modifier;
}
public void setModifier(String modifier)
        throws wt.util.WTPropertyVetoException
{
  modifierValidate(modifier);
  this.modifier = modifier;
}
void modifierValidate(String modifier)
        throws wt.util.WTPropertyVetoException
{
  // The modifier validator mirrors creatorValidate: null is allowed, and the default limit is 200.
  if ( MODIFIER_UPPER_LIMIT < 1) {
    try { // get UpperLimit from Introspector metadata
      MODIFIER_UPPER_LIMIT = ((Integer) (WTIntrospector.getClassInfo(CLASSNAME)).getPropertyDescriptor("modifier").getValue("UpperLimit")).intValue();
    } catch (WTIntrospectionException cne) {
      // fall back to default if metadata is unavailable
      MODIFIER_UPPER_LIMIT = 200;
    }
  }
  if (modifier != null)
    if (!PersistenceHelper.checkStoredLength(modifier.toString(), MODIFIER_UPPER_LIMIT, true))
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", 
      "20",
      new Object[] { new PropertyDisplayName(CLASSNAME, "modifier"), String.valueOf(
          Math.min(MODIFIER_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, 
      new PropertyChangeEvent(this, "modifier", this.modifier, modifier));
       
}

static int MODIFIER_EMAIL_UPPER_LIMIT = -1;  // -1 for unintialized value
String modifierEmail;
public String getModifierEmail()
{
  return modifierEmail;
}
public void setModifierEmail(String modifierEmail)
        throws wt.util.WTPropertyVetoException
{
  modifierEmailValidate(modifierEmail);
  this.modifierEmail = modifierEmail;
}
void modifierEmailValidate(String modifierEmail)
        throws wt.util.WTPropertyVetoException
{
  // The modifierEmail validator mirrors creatorEmailValidate, with a default of 256.
  if ( MODIFIER_EMAIL_UPPER_LIMIT < 1) {
    try { // get UpperLimit from Introspector metadata
      MODIFIER_EMAIL_UPPER_LIMIT = ((Integer) (WTIntrospector.getClassInfo(CLASSNAME)).getPropertyDescriptor("modifierEmail").getValue("UpperLimit")).intValue();
    } catch (WTIntrospectionException cne) {
      // fall back to default if metadata is unavailable
      MODIFIER_EMAIL_UPPER_LIMIT = 256;
    }
  }
  if (modifierEmail != null)
    if (!PersistenceHelper.checkStoredLength(modifierEmail.toString(), MODIFIER_EMAIL_UPPER_LIMIT, true))
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", 
      "20",
      new Object[] { new PropertyDisplayName(CLASSNAME, "modifierEmail"), String.valueOf(
          Math.min(MODIFIER_EMAIL_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, 
      new PropertyChangeEvent(this, "modifierEmail", this.modifierEmail, modifierEmail));
       
}

static int MODIFIER_DN_UPPER_LIMIT = -1;  // -1 for unintialized value
String modifierDn;
public String getModifierDn()
{
  return modifierDn;
}
public void setModifierDn(String modifierDn)
        throws wt.util.WTPropertyVetoException
{
  modifierDnValidate(modifierDn);
  this.modifierDn = modifierDn;
}
void modifierDnValidate(String modifierDn)
        throws wt.util.WTPropertyVetoException
{
  // The modifierDn validator mirrors creatorDnValidate, with a default of 4000.
  if ( MODIFIER_DN_UPPER_LIMIT < 1) {
    try { // get UpperLimit from Introspector metadata
      MODIFIER_DN_UPPER_LIMIT = ((Integer) (WTIntrospector.getClassInfo(CLASSNAME)).getPropertyDescriptor("modifierDn").getValue("UpperLimit")).intValue();
    } catch (WTIntrospectionException cne) {
      // fall back to default if metadata is unavailable
      MODIFIER_DN_UPPER_LIMIT = 4000;
    }
  }
  if (modifierDn != null)
    if (!PersistenceHelper.checkStoredLength(modifierDn.toString(), MODIFIER_DN_UPPER_LIMIT, true))
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", 
      "20",
      new Object[] { new PropertyDisplayName(CLASSNAME, "modifierDn"), String.valueOf(
          Math.min(MODIFIER_DN_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, 
      new PropertyChangeEvent(this, "modifierDn", this.modifierDn, modifierDn));
       
}




  /**
     * ClassInfo is an interface used to get property names, 
     * types, field ordering, etc... for the Introspection API.
     * @return ClassInfo
     * @exception WTIntrospectionException
  **/
   public ClassInfo getClassInfo() throws WTIntrospectionException {
   // Metadata is looked up by getConceptualClassname, so a subclass that overrides that method
   // changes which class info, display name and type are returned.
   return WTIntrospector.getClassInfo(  getConceptualClassname() );
}
/**
  * Returns the 'type' of this object: the display name of its class, or
  * the non-namespace qualified portion of the object's conceptual class
  * name if the class information cannot be obtained.
**/
   public String getType() {
   try {
      return getClassInfo().getDisplayName();
   } catch (WTIntrospectionException e) {
     // For example, "wt.workflow.definer.bac.BACWfTemplateDeleteRecord" yields
     // "BACWfTemplateDeleteRecord".
     return WTStringUtilities.tail( getConceptualClassname(), '.');
   }
}
public String getConceptualClassname() { return CLASSNAME; }


/**
 * This is the leading long of every ObjectOutput stream this class writes, and readVersion reads
 * the fields directly only when the stream's value matches it.
 */
public static final long EXTERNALIZATION_VERSION_UID = -8127625197963127614L;


public void writeExternal(ObjectOutput output)
    throws IOException 
{
    // The order is UID, superclass state, then the fields alphabetically;
    // readVersion_8127625197963127614L must read in exactly this order, or the values land in the
    // wrong fields.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    output.writeObject(creator);
    output.writeObject(creatorDn);
    output.writeObject(creatorEmail);
    output.writeObject(isEnabled);
    output.writeObject(modifier);
    output.writeObject(modifierDn);
    output.writeObject(modifierEmail);
    output.writeObject(name);
}

/**
 * This calls BACDeleteRecord's writeExternal directly, so a caller skips this class's UID and
 * fields.
 */
protected void super_writeExternal_BACWfTemplateDeleteRecord(ObjectOutput output) throws IOException
    {super.writeExternal(output);}



public void readExternal( ObjectInput input_ )
    throws IOException, ClassNotFoundException 
{
    long version = input_.readLong();
    // Passing false for skipSuper makes the current-version reader consume the superclass state
    // before this class's fields.
    readVersion( (BACWfTemplateDeleteRecord)this, input_, version, false, false );
}

protected void super_readExternal_BACWfTemplateDeleteRecord( ObjectInput input_ )
	throws IOException, ClassNotFoundException {
    // This reads only BACDeleteRecord's stream state, bypassing this class's version check.
    super.readExternal( input_ );
}



/**
 * Externalize attribute.
 *
 * @param output_ The PersistentStoreIfc to which the attribute values are to be externalized.
 **/
public void writeExternal ( PersistentStoreIfc output_ )
    throws SQLException, DatastoreException 
{
    // Superclass columns go first, then one column per field, named exactly after it; these names
    // must match the getString keys in readExternal.
    super.writeExternal(output_);
    output_.setString("creator", this.creator);
    output_.setString("creatorDn", this.creatorDn);
    output_.setString("creatorEmail", this.creatorEmail);
    output_.setString("isEnabled", this.isEnabled);
    output_.setString("modifier", this.modifier);
    output_.setString("modifierDn", this.modifierDn);
    output_.setString("modifierEmail", this.modifierEmail);
    output_.setString("name", this.name);
}
	  
/**
 * initialize attribute.
 * @param input_ The PersistentRetrieveIfc from which the attribute values are read.
 **/
public void readExternal ( PersistentRetrieveIfc input_ )
    throws SQLException, DatastoreException 
{
  // Fields are assigned directly from the stored columns, so the setters' required and length
  // checks are not applied on load.
  super.readExternal(input_);
    this.creator = (java.lang.String)input_.getString("creator");
    this.creatorDn = (java.lang.String)input_.getString("creatorDn");
    this.creatorEmail = (java.lang.String)input_.getString("creatorEmail");
    this.isEnabled = (java.lang.String)input_.getString("isEnabled");
    this.modifier = (java.lang.String)input_.getString("modifier");
    this.modifierDn = (java.lang.String)input_.getString("modifierDn");
    this.modifierEmail = (java.lang.String)input_.getString("modifierEmail");
    this.name = (java.lang.String)input_.getString("name");
}

/**
 * With skipSuper true, a caller that has already consumed the superclass state resumes at this
 * class's fields; the method always returns true, and bad input shows up as an exception, such as
 * ClassCastException for a non-String object.
 */
boolean readVersion_8127625197963127614L(ObjectInput input_, long theUID, boolean skipSuper)
	throws IOException, ClassNotFoundException {


    if (!skipSuper)
        super.readExternal( input_);
    this.creator = (java.lang.String)input_.readObject();
    this.creatorDn = (java.lang.String)input_.readObject();
    this.creatorEmail = (java.lang.String)input_.readObject();
    this.isEnabled = (java.lang.String)input_.readObject();
    this.modifier = (java.lang.String)input_.readObject();
    this.modifierDn = (java.lang.String)input_.readObject();
    this.modifierEmail = (java.lang.String)input_.readObject();
    this.name = (java.lang.String)input_.readObject();

    return true;
}

protected boolean readVersion(BACWfTemplateDeleteRecord _this, ObjectInput input_, long theUID, boolean external_, boolean skipSuper)
	throws IOException, ClassNotFoundException {
    // Only the current UID is read directly; any other UID goes to readOldVersion.
    if (theUID == EXTERNALIZATION_VERSION_UID) {
	  return readVersion_8127625197963127614L( input_, theUID, skipSuper );
	}
    // readOldVersion in this class always throws, so the success path below is reached only when a
    // subclass in this package overrides it to return.
    boolean success = readOldVersion(input_, theUID, external_, skipSuper);
    // After an older stream read from a PDSObjectInput succeeds, a rewrite of the stored blob is
    // requested through EvolvableHelper.
    if (input_ instanceof PDSObjectInput)
       EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return success;
}

protected boolean super_readVersion_BACWfTemplateDeleteRecord( _BACWfTemplateDeleteRecord _this, ObjectInput input_, long theUID, boolean external_, boolean skipSuper)
	throws IOException, ClassNotFoundException {
    // This delegates the version dispatch to BACDeleteRecord's readVersion with the same
    // arguments.
    return super.readVersion( _this, input_, theUID, external_, skipSuper );
}

boolean readOldVersion( ObjectInput input_, long theUID, boolean external_, boolean skipSuper)
    throws IOException, ClassNotFoundException {
	  // For a stream UID of 5, the message ends "externalizationVersionUID=5 local class
	  // externalizationVersionUID=-8127625197963127614".
	  throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc "
                                                  + "externalizationVersionUID=" + theUID
												  + " local class externalizationVersionUID="
                                                  + EXTERNALIZATION_VERSION_UID);
}

}
