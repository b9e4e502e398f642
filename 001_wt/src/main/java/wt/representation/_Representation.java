/*
 * Declares a string key for each persisted property of a representation and a getter/setter pair
 * for it. It also declares two pairs with no key, octree and bounding box as Java 3D BoundingBox
 * objects, which sit beside the float array form of the bounding box. Each constant's value is the
 * stem of its accessors: HAS_OCTREE is "hasOctree", read by isHasOctree and written by
 * setHasOctree.
 */
package wt.representation;

import javax.media.j3d.BoundingBox;

import wt.fc.ObjectReference;
import wt.util.WTPropertyVetoException;

/**
 * The property keys and accessors of a Representation, as DerivedImage implements them. The
 * representable is held as a foreign key (theRepresentableReference) on the representation's row.
 */
public interface _Representation extends wt.content.FormatContentHolder, wt.admin.DomainAdministered, wt.ufid.Federatable,
      wt.fc.adminlock.AdministrativelyLockable {

   String NAME = "name";
   String DESCRIPTION = "description";
   String DEFAULT_REPRESENTATION = "defaultRepresentation";
   String OUT_OF_DATE = "outOfDate";
   String BOUNDING_BOX = "boundingBox";
   String HAS_BOUNDING_BOX = "hasBoundingBox";
   String HAS_OCTREE = "hasOctree";
   String REPRESENTATION_TYPE = "representationType";
   /**
    * REPRESENTABLE names the object itself and REPRESENTABLE_REFERENCE names the reference it is
    * stored through, each backed by its own getter and setter.
    */
   String REPRESENTABLE = "theRepresentable";
   String REPRESENTABLE_REFERENCE = "theRepresentableReference";

   String getName();

   void setName(String name) throws WTPropertyVetoException;

   String getDescription();

   void setDescription(String description) throws WTPropertyVetoException;

   boolean isDefaultRepresentation();

   void setDefaultRepresentation(boolean defaultRepresentation) throws WTPropertyVetoException;

   boolean isOutOfDate();

   void setOutOfDate(boolean outOfDate) throws WTPropertyVetoException;

   float[] getBoundingBox();

   void setBoundingBox(float[] boundingBox) throws WTPropertyVetoException;

   boolean isHasBoundingBox();

   void setHasBoundingBox(boolean hasBoundingBox) throws WTPropertyVetoException;

   boolean isHasOctree();

   void setHasOctree(boolean hasOctree) throws WTPropertyVetoException;

   RepresentationType getRepresentationType();

   void setRepresentationType(RepresentationType representationType) throws WTPropertyVetoException;

   Representable getRepresentable();

   ObjectReference getRepresentableReference();

   /**
    * Declares WTException besides the veto exception, unlike setRepresentableReference, so setting
    * by object can fail for more than property validation.
    */
   void setRepresentable(Representable representable) throws WTPropertyVetoException, wt.util.WTException;

   void setRepresentableReference(ObjectReference representableReference) throws WTPropertyVetoException;

   /** The octree cached on the object, loaded when it has one; null when there is none. */
   BoundingBox[] getOctree();

   /**
    * Neither this setter nor setBoundingBox(BoundingBox) has a property key or declares a checked
    * exception, unlike the keyed setters, which may throw WTPropertyVetoException.
    */
   void setOctree(BoundingBox[] octree);

   BoundingBox getBoundingBoxObject();

   /**
    * Overloads setBoundingBox(float[]) by parameter type, so a bare null argument is ambiguous and
    * needs a cast to pick one.
    */
   void setBoundingBox(BoundingBox boundingBox);
}
