package wt.occurrence;

import wt.fc.Persistable;

/**
 * An occurrence of an object in a structure: a uses occurrence of a link, or a path occurrence.
 */
public interface Occurrence extends Persistable {

    /**
     * Names are checked through an OccurrenceNameValidationDelegate; the default delegate accepts
     * any name.
     */
    public String getName();
}
