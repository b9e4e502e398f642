package wt.representation;

import java.util.Iterator;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.pds.StatementSpec;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * The representation service, and the conversions between the stored float form of bounding
 * boxes and octrees (six values a box: lower x, y, z, then upper x, y, z) and BoundingBox objects.
 */
public class RepresentationHelper {

	/**
	 * Looked up once, when the class loads, and shared by all callers.
	 */
	public static final RepresentationService service = ServiceFactory.getService(RepresentationService.class);

	/**
	 * Floats per box, in the order lower x, y, z, then upper x, y, z.
	 */
	private static final int BOX = 6;

	/** @return the six floats of the box, or null for a null box */
	public static float[] getFloats(BoundingBox box) {
		if (box == null)
			return null;
		float[] result = new float[BOX];
		putFloats(box, result, 0);
		return result;
	}

	/** @return the boxes' floats one after the other, or null for a null array */
	public static float[] getFloats(BoundingBox[] boxes) {
		if (boxes == null)
			return null;
		// For example, three boxes give 18 floats, with box i starting at i * 6. Every element
		// must be non-null, because putFloats reads it.
		float[] result = new float[boxes.length * BOX];
		for (int i = 0; i < boxes.length; i++)
			putFloats(boxes[i], result, i * BOX);
		return result;
	}

	private static void putFloats(BoundingBox box, float[] to, int at) {
		Point3d lower = new Point3d();
		Point3d upper = new Point3d();
		box.getLower(lower);
		box.getUpper(upper);
		// The doubles of Point3d are narrowed to float, so precision beyond float is lost on the
		// way to storage.
		to[at] = (float) lower.x;
		to[at + 1] = (float) lower.y;
		to[at + 2] = (float) lower.z;
		to[at + 3] = (float) upper.x;
		to[at + 4] = (float) upper.y;
		to[at + 5] = (float) upper.z;
	}

	/** @return the box of the first six floats, or null when there are none */
	public static BoundingBox newBoundingBox(float[] values) {
		// Fewer than six floats give null rather than an exception. Any floats after the sixth are
		// ignored.
		if (values == null || values.length < BOX)
			return null;
		return newBoundingBox(values, 0);
	}

	private static BoundingBox newBoundingBox(float[] values, int at) {
		return new BoundingBox(new Point3d(values[at], values[at + 1], values[at + 2]),
				new Point3d(values[at + 3], values[at + 4], values[at + 5]));
	}

	/** @return the boxes of the floats, six a box, or null when there are none */
	public static BoundingBox[] newOctree(float[] values) {
		if (values == null || values.length < BOX)
			return null;
		// Integer division drops a trailing partial box: 14 floats give 2 boxes, and the last 2
		// floats are ignored.
		BoundingBox[] result = new BoundingBox[values.length / BOX];
		for (int i = 0; i < result.length; i++)
			result[i] = newBoundingBox(values, i * BOX);
		return result;
	}

	/** @return the stored octree of the representation, or null when it has none */
	public static BoundingBox[] getOctree(Representation representation) throws WTException {
		// Goes through the collection form, so one code path and one query serve both.
		WTHashSet reps = new WTHashSet();
		reps.add(representation);
		Octree octree = (Octree) getOctrees(reps).get(representation);
		return octree == null ? null : octree.getOctreeBoundingBox();
	}

	/** @return the stored Octree of each persistent representation of the collection that has one */
	public static WTKeyedMap getOctrees(WTCollection reps) throws WTException {
		WTKeyedMap result = new WTKeyedHashMap();
		java.util.List<Long> ids = new java.util.ArrayList<Long>();
		java.util.Map<Long, Representation> repOfId = new java.util.HashMap<Long, Representation>();
		for (Iterator i = reps.persistableIterator(); i.hasNext();) {
			Representation rep = (Representation) i.next();
			// Representations that are not saved have no id, so they never appear in the result.
			if (PersistenceHelper.isPersistent(rep)) {
				long id = PersistenceHelper.getObjectIdentifier(rep).getId();
				ids.add(id);
				repOfId.put(id, rep);
			}
		}
		// Returns before querying, so no query is built with an empty IN list.
		if (ids.isEmpty())
			return result;
		long[] idArray = new long[ids.size()];
		for (int i = 0; i < idArray.length; i++)
			idArray[i] = ids.get(i);
		QuerySpec qs = new QuerySpec(Octree.class);
		// One query fetches the octrees of every id.
		qs.appendWhere(new SearchCondition(new ClassAttribute(Octree.class, "representationReference.key.id"), "IN",
				new ArrayExpression(idArray)), new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		while (qr.hasMoreElements()) {
			Octree octree = (Octree) qr.nextElement();
			// A key that is not an ObjectIdentifier is looked up as -1.
			Representation rep = repOfId.get(octree.getRepresentationReference().getKey() instanceof wt.fc.ObjectIdentifier
					? ((wt.fc.ObjectIdentifier) octree.getRepresentationReference().getKey()).getId() : -1L);
			// Octrees that match no requested representation are skipped. If a representation has
			// several octrees, the last one returned replaces the earlier ones.
			if (rep != null)
				result.put(rep, octree);
		}
		return result;
	}

	/** @return the bounding box of each representation of the collection that has one */
	public static WTKeyedMap getBoundingBoxes(WTCollection reps) throws WTException {
		WTKeyedMap result = new WTKeyedHashMap();
		for (Iterator i = reps.persistableIterator(); i.hasNext();) {
			Representation rep = (Representation) i.next();
			// The flag is checked before the box. A representation that is flagged but has no box
			// object is left out.
			if (rep.isHasBoundingBox()) {
				BoundingBox box = rep.getBoundingBoxObject();
				if (box != null)
					result.put(rep, box);
			}
		}
		return result;
	}
}
