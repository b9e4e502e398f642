package wt.representation;

/**
 * Link whose role A is the Representation and role B the Octree.
 */
public class RepresentationOctree extends _RepresentationOctree {
	static final long serialVersionUID = 1;
}
