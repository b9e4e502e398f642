package wt.representation;

import wt.fc.Persistable;

/**
 * An object from which a representation is derived (role A of DerivedFromTheDerivedImage) and
 * whose change can leave representations out of date (OutOfDateRepresentationLink).
 */
public interface RepresentationContributor extends Persistable {
}
