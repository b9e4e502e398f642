package wt.representation;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import wt.admin.DomainAdministered;
import wt.content.FormatContentHolder;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.ufid.Federatable;

/**
 * The visualization content (viewables, thumbnails, bounding box, octree) made for a
 * Representable. Role A of RepresentableLink, whose foreign key to the representable is held on
 * the representation.
 */
@GenAsPersistable(interfaces = {
      FormatContentHolder.class, DomainAdministered.class, Federatable.class, AdministrativelyLockable.class
}, foreignKeys = @GeneratedForeignKey(name = "RepresentableLink",
      myRole = @MyRole(name = "theRepresentation"),
      foreignKeyRole = @ForeignKeyRole(name = "theRepresentable", type = Representable.class, constraints = @PropertyConstraints(required = true))),
   properties = {
      @GeneratedProperty(name = "name", type = String.class, constraints = @PropertyConstraints(upperLimit = 60, required = true)),
      @GeneratedProperty(name = "description", type = String.class, constraints = @PropertyConstraints(upperLimit = 2000)),
      @GeneratedProperty(name = "defaultRepresentation", type = boolean.class),
      @GeneratedProperty(name = "outOfDate", type = boolean.class),
      @GeneratedProperty(name = "boundingBox", type = float[].class),
      @GeneratedProperty(name = "hasBoundingBox", type = boolean.class),
      @GeneratedProperty(name = "hasOctree", type = boolean.class),
      @GeneratedProperty(name = "representationType", type = RepresentationType.class, constraints = @PropertyConstraints(upperLimit = 20, required = true))
})
public interface Representation extends _Representation {
}
