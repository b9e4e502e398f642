/*
 * Links a CombinedPathOccurrenceData, kept in role A, to a CombinedPathOccurrence, kept in role B,
 * as a ForeignKeyLink, and serializes that link. Stream output starts with a version long,
 * followed by whatever the superclass writes. Input reads the long first and calls readVersion. On
 * an exact match it restores the superclass state, and on anything else it calls readOldVersion,
 * which throws InvalidClassException. The datastore read and write only delegate to the
 * superclass.
 */
package wt.occurrence;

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
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _CombinedPathOccurrenceDataLink extends 
   ForeignKeyLink implements Externalizable
{
   /**
    * Kept at 1. Compatibility of the stream content is checked through
    * EXTERNALIZATION_VERSION_UID.
    */
   static final long serialVersionUID = 1;

   static final String RESOURCE = "wt.occurrence.occurrenceResource";
   static final String CLASSNAME = CombinedPathOccurrenceDataLink.class.getName();
   /**
    * Role names: getData reads role A and getOcc reads role B.
    */
   public static final String DATA_ROLE = "data";
   public static final String OCC_ROLE = "occ";

   /**
    * Get data
    * @return CombinedPathOccurrenceData
    */
   public CombinedPathOccurrenceData getData() {
      // Throws ClassCastException if role A holds something other than a
      // CombinedPathOccurrenceData.
      return (CombinedPathOccurrenceData)getRoleAObject();
   }
   /**
    * Set data
    * @param data
    */
   public void setData(CombinedPathOccurrenceData data) throws WTPropertyVetoException {
      setRoleAObject(data);
   }
   /**
    * Get occ
    * @return CombinedPathOccurrence
    */
   public CombinedPathOccurrence getOcc() {
      // Throws ClassCastException if role B holds something other than a CombinedPathOccurrence.
      return (CombinedPathOccurrence)getRoleBObject();
   }
   /**
    * Set occ
    * @param occ
    */
   public void setOcc(CombinedPathOccurrence occ) throws WTPropertyVetoException {
      setRoleBObject(occ);
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }
   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
    }
   public String getType() {
      // A WTIntrospectionException is ignored, so getType falls back to WTStringUtilities.tail of
      // the class name at '.' rather than failing.
      try { return getClassInfo().getDisplayName(); } catch (WTIntrospectionException wte) {}
      String c = getConceptualClassname();
      return WTStringUtilities.tail(c, '.');
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      // The version long is written first. The read path depends on this order to dispatch before
      // any superclass state is consumed.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal( output );
   }

   /**
    * Lets an overriding subclass write ForeignKeyLink's state without this class's version header.
    */
   protected void super_writeExternal_CombinedPathOccurrenceDataLink(ObjectOutput output) throws IOException {
      super.writeExternal( output );
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // Requires the instance to be a CombinedPathOccurrenceDataLink, or the cast throws. With
      // both flags false, the superclass state is restored.
      readVersion( (CombinedPathOccurrenceDataLink)this, input, version, false, false );
   }

   protected void super_readExternal_CombinedPathOccurrenceDataLink(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal( input );
   }

   // PDS methods
   public void writeExternal(PersistentStoreIfc store)
      throws SQLException, DatastoreException
   {
      super.writeExternal( store );
   }

   public void readExternal(PersistentRetrieveIfc retrieve)
      throws SQLException, DatastoreException
   {
      super.readExternal( retrieve );
   }

   /**
    * Handles the current layout. It restores the superclass state unless skipSuper is true, and
    * returns true.
    */
   boolean readVersion2454203546147727912L(ObjectInput input, long version1, boolean skipSuper)
      throws IOException, ClassNotFoundException
   {
      boolean flushGeneratedExternalizedVersion = true;
      if (!skipSuper) {
         super.readExternal( input );
      }
      return flushGeneratedExternalizedVersion;
   }

   protected boolean readVersion(CombinedPathOccurrenceDataLink theCombinedPathOccurrenceDataLink, ObjectInput input, long version1, boolean skipCheckOnly, boolean skipSuper)
      throws IOException, ClassNotFoundException
   {
      boolean flushGeneratedExternalizedVersion = false;
      // Only a version equal to EXTERNALIZATION_VERSION_UID takes this path.
      if (version1 == EXTERNALIZATION_VERSION_UID)
         return readVersion2454203546147727912L( input, version1 , skipSuper );
      flushGeneratedExternalizedVersion = readOldVersion( input, version1 , skipCheckOnly , skipSuper );
      // Reached only when readOldVersion returns without throwing. PDS input then asks
      // EvolvableHelper to rewrite the evolved stored blob.
      if (input instanceof PDSObjectInput) {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject( );
      }
      return flushGeneratedExternalizedVersion;
   }

   protected boolean super_readVersion_CombinedPathOccurrenceDataLink(_CombinedPathOccurrenceDataLink theCombinedPathOccurrenceDataLink, ObjectInput input, long version1, boolean skipCheckOnly, boolean skipSuper)
      throws IOException, ClassNotFoundException
   {
      return super.readVersion( theCombinedPathOccurrenceDataLink, input, version1, skipCheckOnly, skipSuper );
   }

   boolean readOldVersion(ObjectInput input, long version1, boolean skipCheckOnly, boolean skipSuper)
      throws IOException, ClassNotFoundException
   {
      // The message names both the stream's version and this class's version.
      throw new InvalidClassException( CLASSNAME,
         "Local class not compatible: " +
         "stream classdesc externalizationVersionUID=" +
         version1 + " local class externalizationVersionUID=" +
         EXTERNALIZATION_VERSION_UID );
   }
   /**
    * Has to match the long written in writeExternal, or reads fail in readOldVersion.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
}
