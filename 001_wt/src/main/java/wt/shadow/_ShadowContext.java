/*
 * Holds a persistable record with a length-checked name, an unchecked application type and its
 * persistence info, and moves these values to and from two stores. Each setter runs a validator
 * before it assigns. The name validator loads its length cap once into a static field that all
 * instances share. Stream serialization writes a version number and then the fields in a fixed
 * order, and reading checks that number before it reads the fields back in the same order. The
 * datastore path stores and loads each field by its key instead, and identity and hashing come
 * from PersistenceHelper.
 */
package wt.shadow;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _ShadowContext
       implements Persistable, Externalizable
{
   static final long serialVersionUID = 1;
   final static String RESOURCE = "wt.shadow.shadowResource";
   final static String CLASSNAME = ShadowContext.class.getName();

   //Persistent fields
   public final static String
                           SHADOW_CONTEXT_NAME = "shadowContextName";
   /**
    * Cached length cap for the name; -1 means it is not loaded yet, and because it is static the
    * first validation in any instance sets it for all of them.
    */
   static int
                           SHADOW_CONTEXT_NAME_UPPER_LIMIT = -1;
   String
                           shadowContextName;
   public final static String
                           APPLICATION_TYPE = "applicationType";
   Enum
                           applicationType;

   //Persistent property: ShadowContextName
   public String getShadowContextName () {
      return shadowContextName;
   }

   /**
    * The value is assigned only after validation passes, so a vetoed name leaves the old one in
    * place.
    */
   public void setShadowContextName ( String value )
      throws wt.util.WTPropertyVetoException {
      shadowContextNameValidate(value);
      shadowContextName = value;
   }

   void shadowContextNameValidate ( String _shadowContextName )
      throws wt.util.WTPropertyVetoException {
      // Any value below 1 triggers the lookup, so a cap read as 0 or negative would be looked up
      // again on every call.
      if (SHADOW_CONTEXT_NAME_UPPER_LIMIT < 1) {
         try {
            SHADOW_CONTEXT_NAME_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(SHADOW_CONTEXT_NAME).getValue("UpperLimit")).intValue();
         }
         catch (wt.introspection.WTIntrospectionException wtie) {
            // If introspection fails the cap falls back to 200, and that value stays cached.
            SHADOW_CONTEXT_NAME_UPPER_LIMIT = 200;
         }
      }
      // A null name is never checked and is always accepted; otherwise PersistenceHelper decides
      // whether the text fits within the cap.
      if ((_shadowContextName != null) && (!wt.fc.PersistenceHelper.checkStoredLength(_shadowContextName.toString(),SHADOW_CONTEXT_NAME_UPPER_LIMIT,true))) {
         // The reported limit is the smaller of the cap and the database string size divided by
         // bytes per char: a cap of 200 against a quotient of 1333 reports 200. The change event
         // carries the current name and the proposed one.
         throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource","20",new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, SHADOW_CONTEXT_NAME),
                   String.valueOf(Math.min(SHADOW_CONTEXT_NAME_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))},
                   new java.beans.PropertyChangeEvent(this, SHADOW_CONTEXT_NAME, shadowContextName, _shadowContextName));
      }
   }

   //Persistent property: applicationType
   public Enum getApplicationType () {
      return applicationType;
   }

   public void setApplicationType ( Enum value )
      throws wt.util.WTPropertyVetoException {
      applicationTypeValidate(value);
      applicationType = (Enum)value;
   }

   /**
    * No check is made, so any type, null included, is accepted.
    */
   void applicationTypeValidate ( Enum _applicationType )
      throws wt.util.WTPropertyVetoException {
   }

   //Persistence Info
   PersistInfo             thePersistInfo = new PersistInfo();
   public PersistInfo getPersistInfo () {
      return thePersistInfo;
   }

   public void setPersistInfo ( PersistInfo _PersistInfo ) {
      thePersistInfo = _PersistInfo;
   }

   public String toString () {
      return getConceptualClassname();
   }

   public java.lang.String getConceptualClassname () {
      return CLASSNAME;
   }

   public wt.introspection.ClassInfo getClassInfo ()
      throws wt.introspection.WTIntrospectionException {
      return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Uses the introspected display name and falls back to the class name's tail after '.' when
    * introspection throws.
    */
   public String getType () {
      try {
         return getClassInfo().getDisplayName();
      }
      catch (wt.introspection.WTIntrospectionException wtie) {
         return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   /**
    * Equality and hashCode both go through PersistenceHelper, which keeps the two consistent.
    */
   public boolean equals ( Object other ) {
      return wt.fc.PersistenceHelper.equals(this, other);
   }

   public int hashCode () {
      return wt.fc.PersistenceHelper.hashCode(this);
   }

   //Externalization: version and read/write methods
   public final static long EXTERNALIZATION_VERSION_UID = -3097420519985223261L;

   /**
    * The version must come first and the fields must follow in this order, because the reader
    * takes them by position.
    */
   public void writeExternal ( ObjectOutput output )
      throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      output.writeObject(applicationType);
      output.writeObject(shadowContextName);
      output.writeObject(thePersistInfo);
   }

   public void readExternal ( ObjectInput input )
      throws IOException,
             ClassNotFoundException {
      // passing false for anySuperExternalizable
      // & false for superAlreadyRead
      long version = input.readLong();
      readVersion((ShadowContext)this, input, version, false, false);
   }

   /**
    * Fields are stored by key here, so their order does not matter, unlike in the stream form.
    */
   public void writeExternal ( PersistentStoreIfc output )
      throws SQLException,
             DatastoreException {
      output.setObject(APPLICATION_TYPE, applicationType);
      output.setString(SHADOW_CONTEXT_NAME, shadowContextName);
      output.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
   }

   public void readExternal ( PersistentRetrieveIfc input )
      throws SQLException,
             DatastoreException {
      applicationType = (Enum)input.getObject(APPLICATION_TYPE);
      shadowContextName = (String)input.getString(SHADOW_CONTEXT_NAME);
      thePersistInfo = (PersistInfo)input.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
   }

   /**
    * Reads applicationType, then the name, then the persist info, matching the write order
    * exactly; any mismatch would cast the wrong object.
    */
   boolean readVersion_3097420519985223261L ( ObjectInput input,
                                              long version,
                                              boolean superAlreadyRead )
      throws IOException,
             ClassNotFoundException {
      applicationType = (Enum)input.readObject();
      shadowContextName = (String)input.readObject();
      thePersistInfo = (PersistInfo)input.readObject();
      return true;
   }

   /**
    * A matching version is read directly and any other goes to readOldVersion. Only if that
    * returns normally and the input is a PDSObjectInput is a rewrite of the evolved stored object
    * requested.
    */
   protected boolean readVersion ( ShadowContext theShadowContext,
                                   ObjectInput input,
                                   long version,
                                   boolean anySuperExternalizable,
                                   boolean superAlreadyRead )
      throws IOException,
             ClassNotFoundException {
      // call evolution helper method if data is evolved
      //
      int i = 1;

      if (version == EXTERNALIZATION_VERSION_UID) {
         return readVersion_3097420519985223261L(input, version, superAlreadyRead);
      }
      boolean result = readOldVersion(input, version, anySuperExternalizable, superAlreadyRead);
      if (input instanceof PDSObjectInput) {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return result;
   }

   boolean readOldVersion ( ObjectInput input,
                            long version,
                            boolean anySuperExternalizable,
                            boolean superAlreadyRead )
      throws IOException,
             ClassNotFoundException {
      // Every version other than the current one is rejected here, and the message gives both the
      // stream and the local version numbers.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
