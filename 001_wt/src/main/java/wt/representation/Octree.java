package wt.representation;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import javax.media.j3d.BoundingBox;

import wt.fc.WTObject;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The octree of a representation (its spatial index: a list of bounding boxes), kept in a row of
 * its own so that the representation's row stays small. Role B of RepresentationOctree, whose
 * foreign key to the representation is held here. The boxes are stored as a flat float array, six
 * values a box.
 */
@GenAsPersistable(superClass = WTObject.class,
   foreignKeys = @GeneratedForeignKey(name = "RepresentationOctree", myRoleIsRoleA = false,
      myRole = @MyRole(name = "Octree"),
      foreignKeyRole = @ForeignKeyRole(name = "representation", type = Representation.class, constraints = @PropertyConstraints(required = true))),
   properties = {
      @GeneratedProperty(name = "octree", type = float[].class, columnProperties = @ColumnProperties(columnType = ColumnType.SMALL_BLOB))
})
public class Octree extends _Octree {
   static final long serialVersionUID = 1;

   public static Octree newOctree(Representation representation, BoundingBox[] octree) throws WTException, WTPropertyVetoException {
      Octree instance = new Octree();
      instance.initialize();
      // The foreign key is marked required, so a null representation fails when the octree is
      // stored.
      instance.setRepresentation(representation);
      // This goes through the BoundingBox overload below, which flattens the boxes into the stored
      // float array.
      instance.setOctree(octree);
      return instance;
   }

   public void setOctree(BoundingBox[] boxes) throws WTPropertyVetoException {
      // Six floats are stored per box, so two boxes become a 12-float array.
      setOctree(RepresentationHelper.getFloats(boxes));
   }

   /** The stored boxes as BoundingBox objects, or null when none are stored. */
   public BoundingBox[] getOctreeBoundingBox() {
      // The stored array is read back as groups of six floats per box.
      return RepresentationHelper.newOctree(getOctree());
   }
}
