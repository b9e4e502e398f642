package wt.annotation;

import wt.fc.Persistable;

/**
 * A named set of annotations made on an annotation target.
 */
public interface AnnotationSet extends Persistable {

    /**
     * The name of the set, as given when it was made.
     */
    public String getName();
}
