/*
 * Defines a persistent link whose role A is a Representation and role B is an Octree. Typed
 * getters and setters sit over the generic role slots of the foreign-key link base. Stream
 * externalization writes a fixed version number ahead of the superclass data. Reading takes that
 * number first and dispatches through readVersion, which accepts only a matching value and
 * otherwise hands off to readOldVersion, which in this class always throws. Database store and
 * retrieve add no columns of their own and pass straight to the base class.
 */
package wt.representation;

import java.io.Externalizable;
import java.io.ObjectInput;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;

public abstract class _RepresentationOctree extends wt.fc.ForeignKeyLink implements Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.representation.representationResource";
   static final String CLASSNAME = RepresentationOctree.class.getName();


   public static final String REPRESENTATION_ROLE = "representation";

   /**
    * The cast assumes the role A slot holds a Representation; any other object placed there
    * through the base class fails here with ClassCastException.
    */
   public wt.representation.Representation getRepresentation() {
      return (wt.representation.Representation)getRoleAObject();
   }

   public void setRepresentation(wt.representation.Representation instance) throws wt.util.WTPropertyVetoException {
      setRoleAObject(instance);
   }

   public static final String OCTREE_ROLE = "Octree";

   public wt.representation.Octree getOctree() {
      return (wt.representation.Octree)getRoleBObject();
   }

   public void setOctree(wt.representation.Octree instance) throws wt.util.WTPropertyVetoException {
      setRoleBObject(instance);
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
      return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Prefers the introspected display name. If introspection fails, it falls back to the tail of
    * CLASSNAME split on '.', so an introspection failure is not passed to the caller.
    */
   public String getType() {
      String sType;
      try {
         sType = getClassInfo().getDisplayName();
      }
      catch (wt.introspection.WTIntrospectionException e) {
         sType = wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
      }
      return sType;
   }

   /**
    * Written before all other state in writeExternal and compared in readVersion. Changing it
    * makes streams written with the old value fail to read unless readOldVersion handles that
    * value.
    */
   public static final long EXTERNALIZATION_VERSION_UID =2454203546147727912L;

   public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
   }

   /**
    * Lets subclass code reach this class's parent writeExternal directly, without the version
    * prefix that the public writeExternal adds.
    */
   protected void super_writeExternal_RepresentationOctree(java.io.ObjectOutput output) throws java.io.IOException {
      super.writeExternal(output);
   }

   /**
    * The version number must be consumed before any superclass data, mirroring the order in
    * writeExternal; the cast assumes this object is a RepresentationOctree.
    */
   public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
      long readVersionUID = input.readLong();
      readVersion((RepresentationOctree)this, input, readVersionUID, false, false);
   }

   protected void super_readExternal_RepresentationOctree(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   public void writeExternal(PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
      super.writeExternal(store);
   }

   public void readExternal(PersistentRetrieveIfc retrieve) throws java.sql.SQLException, wt.pom.DatastoreException {
      super.readExternal(retrieve);
   }

   /**
    * Current-version reader. The only stored state is the superclass's, so it reads that unless
    * bSkipSuper is set, and it always reports that the latest version was read.
    */
   boolean readVersion2454203546147727912L(java.io.ObjectInput input, long readVersionUID, boolean bSkipSuper) throws java.io.IOException, ClassNotFoundException {
       boolean bReadLatestVersion = true;
       if (!bSkipSuper) {
          super.readExternal(input);
       }



       return bReadLatestVersion;
   }

   protected boolean readVersion(RepresentationOctree representationOctree, ObjectInput input, long readVersionUID, boolean skippingOverPDSEvolvable, boolean skipSuper) throws java.io.IOException, ClassNotFoundException {
      // A stream written by this class carries the same number, so it takes this branch and never
      // reaches readOldVersion.
      if (readVersionUID == EXTERNALIZATION_VERSION_UID) {
         return readVersion2454203546147727912L(input, readVersionUID, skipSuper);
      }

      // In this class readOldVersion always throws InvalidClassException, so the rewrite request
      // below is reached only where that method is overridden.
      boolean rewriteEvolvedObject = readOldVersion(input, readVersionUID, skippingOverPDSEvolvable, skipSuper);

      // The rewrite is requested only when reading from the persistence layer's input, so an
      // evolved blobbed object can be saved back in the current format.
      if (input instanceof PDSObjectInput) {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return rewriteEvolvedObject;
   }

   protected boolean super_readVersion_RepresentationOctree(_RepresentationOctree representationOctree, java.io.ObjectInput input, long readVersionUID, boolean skippingOverPDSEvolvable, boolean skipSuper) throws java.io.IOException, ClassNotFoundException {
      return super.readVersion(representationOctree,input, readVersionUID,skippingOverPDSEvolvable, skipSuper);
   }

   boolean readOldVersion(java.io.ObjectInput input, long readVersionUID, boolean skippingOverPDSEvolvable, boolean skipSuper) throws java.io.IOException, ClassNotFoundException {
      throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" +
      readVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
