/*
 * Creates and reads the link that marks a representation out of date against one of its
 * contributors. The factory method fills both roles through initialize, and the two getters cast
 * the stored role objects back to their interface types.
 */
package wt.representation;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Marks a representation (role A, "theRepresentation") out of date with respect to a contributor
 * that changed since it was made (role B, "theRepresentationContributor").
 */
@GenAsBinaryLink(
	superClass = ObjectToObjectLink.class,
	roleA = @GeneratedRole(name = "theRepresentation", type = Representation.class),
	roleB = @GeneratedRole(name = "theRepresentationContributor", type = RepresentationContributor.class)
)
public class OutOfDateRepresentationLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	public static OutOfDateRepresentationLink newOutOfDateRepresentationLink(Representation representation,
			RepresentationContributor contributor) throws WTException {
		OutOfDateRepresentationLink link = new OutOfDateRepresentationLink();
		link.initialize(representation, contributor);
		return link;
	}

	public Representation getRepresentation() {
		// This is a cast, not a check: the role A object is assumed to be the Representation
		// passed first to the factory method.
		return (Representation) getRoleAObject();
	}

	public RepresentationContributor getRepresentationContributor() {
		return (RepresentationContributor) getRoleBObject();
	}

	@Override
	public String getConceptualClassname() {
		return OutOfDateRepresentationLink.class.getName();
	}
}
