/*
 * Holds a persistable record with one length-checked name and its persistence info, and writes
 * both to a stream or a datastore. The name setter validates before it assigns. The validator
 * reads its cap from introspection once into a static field shared across instances, and uses 200
 * when the lookup fails. The stream form is a version number followed by the name and the persist
 * info, and reading accepts only the current version. The datastore form keys each field by name,
 * and equality, hashing and the type label are delegated to platform helpers.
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

public abstract class _ShadowTarget
       implements Persistable, Externalizable
{
   static final long serialVersionUID = 1;
   final static String RESOURCE = "wt.shadow.shadowResource";
   final static String CLASSNAME = ShadowTarget.class.getName();

   //Persistent fields
   public final static String
                           SHADOW_TARGET_NAME = "ShadowTargetName";
   /**
    * Stays -1 until the first validation loads it; because it is static, that value then serves
    * every instance.
    */
   static int
                           SHADOW_TARGET_NAME_UPPER_LIMIT = -1;
   String
                           ShadowTargetName;

   //Persistent property: ShadowTargetName
   public String getShadowTargetName () {
      return ShadowTargetName;
   }

   public void setShadowTargetName ( String value )
      throws wt.util.WTPropertyVetoException {
      // Validation runs first, so a rejected name never reaches the field.
      ShadowTargetNameValidate(value);
      ShadowTargetName = value;
   }

   void ShadowTargetNameValidate ( String _ShadowTargetName )
      throws wt.util.WTPropertyVetoException {
      // The lookup repeats while the cap is below 1, so only a positive cap is kept for good.
      if (SHADOW_TARGET_NAME_UPPER_LIMIT < 1) {
         try {
            SHADOW_TARGET_NAME_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(SHADOW_TARGET_NAME).getValue("UpperLimit")).intValue();
         }
         catch (wt.introspection.WTIntrospectionException wtie) {
            SHADOW_TARGET_NAME_UPPER_LIMIT = 200;
         }
      }
      // A null name skips the check entirely and is accepted.
      if ((_ShadowTargetName != null) && (!wt.fc.PersistenceHelper.checkStoredLength(_ShadowTargetName.toString(),SHADOW_TARGET_NAME_UPPER_LIMIT,true))) {
         // The cap in the message is the lesser of the configured cap and the database string size
         // per character. The change event records the current name as the old value and the
         // rejected one as the new value.
         throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource","20",new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, SHADOW_TARGET_NAME),
                   String.valueOf(Math.min(SHADOW_TARGET_NAME_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))},
                   new java.beans.PropertyChangeEvent(this, SHADOW_TARGET_NAME, ShadowTargetName, _ShadowTargetName));
      }
   }

   //Persistence Info
   PersistInfo             thePersistInfo = new PersistInfo();
   /**
    * Starts as a fresh PersistInfo, so it is non-null unless setPersistInfo is passed null.
    */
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
    * Falls back to the part of the class name after '.' when introspection throws, so a label is
    * returned even then.
    */
   public String getType () {
      try {
         return getClassInfo().getDisplayName();
      }
      catch (wt.introspection.WTIntrospectionException wtie) {
         return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   public boolean equals ( Object other ) {
      return wt.fc.PersistenceHelper.equals(this, other);
   }

   public int hashCode () {
      return wt.fc.PersistenceHelper.hashCode(this);
   }

   //Externalization: version and read/write methods
   public final static long EXTERNALIZATION_VERSION_UID = -3902092106169986638L;

   /**
    * The write order is version, name, then persist info, and readVersion_3902092106169986638L
    * reads the fields in that same order.
    */
   public void writeExternal ( ObjectOutput output )
      throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      output.writeObject(ShadowTargetName);
      output.writeObject(thePersistInfo);
   }

   public void readExternal ( ObjectInput input )
      throws IOException,
             ClassNotFoundException {
      // passing false for anySuperExternalizable
      // & false for superAlreadyRead
      long version = input.readLong();
      readVersion((ShadowTarget)this, input, version, false, false);
   }

   /**
    * Each key here must match the one read in readExternal below, since fields are found by key
    * rather than by position.
    */
   public void writeExternal ( PersistentStoreIfc output )
      throws SQLException,
             DatastoreException {
      output.setString(SHADOW_TARGET_NAME, ShadowTargetName);
      output.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
   }

   public void readExternal ( PersistentRetrieveIfc input )
      throws SQLException,
             DatastoreException {
      ShadowTargetName = (String)input.getString(SHADOW_TARGET_NAME);
      thePersistInfo = (PersistInfo)input.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
   }

   boolean readVersion_3902092106169986638L ( ObjectInput input,
                                              long version,
                                              boolean superAlreadyRead )
      throws IOException,
             ClassNotFoundException {
      ShadowTargetName = (String)input.readObject();
      thePersistInfo = (PersistInfo)input.readObject();
      return true;
   }

   protected boolean readVersion ( ShadowTarget theShadowTarget,
                                   ObjectInput input,
                                   long version,
                                   boolean anySuperExternalizable,
                                   boolean superAlreadyRead )
      throws IOException,
             ClassNotFoundException {
      // call evolution helper method if data is evolved
      //
      int i = 1;

      // Only the current version has its fields read directly; anything else is handed to
      // readOldVersion.
      if (version == EXTERNALIZATION_VERSION_UID) {
         return readVersion_3902092106169986638L(input, version, superAlreadyRead);
      }
      boolean result = readOldVersion(input, version, anySuperExternalizable, superAlreadyRead);
      // Reached only if readOldVersion returns normally; then, for a PDSObjectInput source, the
      // helper is asked to rewrite the evolved stored object.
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
      // Any older or unknown version ends here with an InvalidClassException that names both the
      // stream and the local version numbers.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
