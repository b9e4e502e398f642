package wt.representation;

import wt.content.ContentHolder;

/**
 * An object that can hold representations and derived images.
 */
public interface Representable extends ContentHolder, RepresentablesAndMasters {
}
