/*
 * Holds the link between a CombinedPathOccurrenceDataMaster, kept in role A, and a
 * CombinedPathOccurrenceData, kept in role B, on top of ForeignKeyLink, and serializes it. On a
 * stream, writeExternal puts a version long ahead of the superclass state. readExternal reads that
 * long back and hands it to readVersion. A matching value reads the superclass state, and any
 * other value goes to readOldVersion, which throws. The datastore methods add no state of their
 * own.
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

public abstract class _CombinedPathMasterIteration extends 
   ForeignKeyLink implements Externalizable
{
   /**
    * Stays fixed at 1, because the stream content is checked against EXTERNALIZATION_VERSION_UID
    * instead.
    */
   static final long serialVersionUID = 1;

   static final String RESOURCE = "wt.occurrence.occurrenceResource";
   static final String CLASSNAME = CombinedPathMasterIteration.class.getName();
   /**
    * Role names for the two ends: getMaster reads role A and getIteration reads role B.
    */
   public static final String MASTER_ROLE = "master";
   public static final String ITERATION_ROLE = "iteration";

   /**
    * Get master
    * @return CombinedPathOccurrenceDataMaster
    */
   public CombinedPathOccurrenceDataMaster getMaster() {
      // The cast throws ClassCastException if role A holds an object of another type.
      return (CombinedPathOccurrenceDataMaster)getRoleAObject();
   }
   /**
    * Set master
    * @param master
    */
   public void setMaster(CombinedPathOccurrenceDataMaster master) throws WTPropertyVetoException {
      setRoleAObject(master);
   }
   /**
    * Get iteration
    * @return CombinedPathOccurrenceData
    */
   public CombinedPathOccurrenceData getIteration() {
      return (CombinedPathOccurrenceData)getRoleBObject();
   }
   /**
    * Set iteration
    * @param iteration
    */
   protected void setIteration(CombinedPathOccurrenceData iteration) throws WTPropertyVetoException {
      setRoleBObject(iteration);
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }
   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
    }
   public String getType() {
      // An introspection failure is swallowed on purpose, so getType still returns a name, built
      // by WTStringUtilities.tail from the class name and '.'.
      try { return getClassInfo().getDisplayName(); } catch (WTIntrospectionException wte) {}
      String c = getConceptualClassname();
      return WTStringUtilities.tail(c, '.');
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      // The version long must be written before the superclass state, because readExternal reads
      // it first to choose a reader.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal( output );
   }

   /**
    * Gives subclasses that override writeExternal a way to write only ForeignKeyLink's state,
    * without this class's version header.
    */
   protected void super_writeExternal_CombinedPathMasterIteration(ObjectOutput output) throws IOException {
      super.writeExternal( output );
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // The cast needs the runtime object to be a CombinedPathMasterIteration. Passing false for
      // both flags means the superclass state is read and the check is not skipped.
      readVersion( (CombinedPathMasterIteration)this, input, version, false, false );
   }

   protected void super_readExternal_CombinedPathMasterIteration(ObjectInput input) throws IOException, ClassNotFoundException {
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
    * Reader for the current stream layout. It returns true and reads the superclass state unless
    * skipSuper is set.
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

   protected boolean readVersion(CombinedPathMasterIteration theCombinedPathMasterIteration, ObjectInput input, long version1, boolean skipCheckOnly, boolean skipSuper)
      throws IOException, ClassNotFoundException
   {
      boolean flushGeneratedExternalizedVersion = false;
      // Only an exact match uses the current reader. Every other value falls through to
      // readOldVersion.
      if (version1 == EXTERNALIZATION_VERSION_UID)
         return readVersion2454203546147727912L( input, version1 , skipSuper );
      flushGeneratedExternalizedVersion = readOldVersion( input, version1 , skipCheckOnly , skipSuper );
      // Runs only if readOldVersion returns normally. For PDS input it asks EvolvableHelper to
      // rewrite the stored blob in the current layout.
      if (input instanceof PDSObjectInput) {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject( );
      }
      return flushGeneratedExternalizedVersion;
   }

   protected boolean super_readVersion_CombinedPathMasterIteration(_CombinedPathMasterIteration theCombinedPathMasterIteration, ObjectInput input, long version1, boolean skipCheckOnly, boolean skipSuper)
      throws IOException, ClassNotFoundException
   {
      return super.readVersion( theCombinedPathMasterIteration, input, version1, skipCheckOnly, skipSuper );
   }

   boolean readOldVersion(ObjectInput input, long version1, boolean skipCheckOnly, boolean skipSuper)
      throws IOException, ClassNotFoundException
   {
      // Both version numbers go into the message so a mismatch can be traced.
      throw new InvalidClassException( CLASSNAME,
         "Local class not compatible: " +
         "stream classdesc externalizationVersionUID=" +
         version1 + " local class externalizationVersionUID=" +
         EXTERNALIZATION_VERSION_UID );
   }
   /**
    * Must equal the value writeExternal writes. Changing it sends earlier streams to
    * readOldVersion.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
}
