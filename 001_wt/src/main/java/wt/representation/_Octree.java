/*
 * Holds the octree row's two fields, the float array and a reference to its representation, with
 * their accessors and two serialized forms. Octree builds on it: its factory method calls
 * setRepresentation, which wraps the object in an ObjectReference and passes it to
 * setRepresentationReference, where null is refused. The stream form writes a version number ahead
 * of the fields, and reading rejects any other number. The database form stores the array as a
 * small object beside the reference.
 */
package wt.representation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _Octree extends WTObject implements Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.representation.representationResource";
   static final String CLASSNAME = Octree.class.getName();

   public static final String OCTREE = "octree";
   public static final String REPRESENTATION = "representation";
   public static final String REPRESENTATION_REFERENCE = "representationReference";

   float[] octree;
   ObjectReference representationReference;

   public float[] getOctree() {
      return octree;
   }

   public void setOctree(float[] octree) throws WTPropertyVetoException {
      this.octree = octree;
   }

   public Representation getRepresentation() {
      // Returns null before any reference is set, as on a new instance.
      return representationReference != null ? (Representation) representationReference.getObject() : null;
   }

   public ObjectReference getRepresentationReference() {
      return representationReference;
   }

   public void setRepresentation(Representation representation) throws WTPropertyVetoException, WTException {
      // A null representation becomes a null reference. setRepresentationReference then rejects it
      // with a veto, so the field keeps its old value.
      setRepresentationReference(representation == null ? null : ObjectReference.newObjectReference(representation));
   }

   public void setRepresentationReference(ObjectReference representationReference) throws WTPropertyVetoException {
      if (representationReference == null)
         throw new WTPropertyVetoException("wt.fc.fcResource", "22",
               new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, REPRESENTATION_REFERENCE) },
               new java.beans.PropertyChangeEvent(this, REPRESENTATION_REFERENCE, this.representationReference, representationReference));
      this.representationReference = representationReference;
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public String getType() {
      try {
         return getClassInfo().getDisplayName();
      } catch (WTIntrospectionException e) {
         // When introspection fails, this falls back to the last dot-separated segment of the
         // class name, for example Octree for wt.representation.Octree.
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   public static final long EXTERNALIZATION_VERSION_UID = 4172931016587710342L;

   public void writeExternal(ObjectOutput output) throws IOException {
      // The version is written before the superclass state, and readExternal reads it first. A
      // stream written by a class with another value fails there with InvalidClassException before
      // any field is read.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeObject(octree);
      output.writeObject(representationReference);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      if (version != EXTERNALIZATION_VERSION_UID)
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
               + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      super.readExternal(input);
      octree = (float[]) input.readObject();
      representationReference = (ObjectReference) input.readObject();
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      // The float array is stored as a small object under the OCTREE column, and readExternal
      // casts it back to float[].
      output.setSmallObject(OCTREE, octree);
      output.writeObject(REPRESENTATION_REFERENCE, representationReference, ObjectReference.class, true);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      octree = (float[]) input.getSmallObject(OCTREE);
      representationReference = (ObjectReference) input.readObject(REPRESENTATION_REFERENCE, representationReference, ObjectReference.class, true);
   }
}
