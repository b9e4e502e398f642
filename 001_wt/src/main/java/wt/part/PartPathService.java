/*
 * Declares the path operations on part path occurrences: mapping paths to their ids and inflating
 * sub-path references for a collection or a single path. It also builds a partial path from a
 * sequence of occurrence ids, fills in navigated paths under a root part, and builds path
 * occurrences from a root and two-dimensional arrays of uses occurrences or uses ids.
 */
package wt.part;

import java.util.Collection;
import wt.fc.ObjectReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.occurrence.PathToOccurrence;
import wt.util.WTException;

/**
 * The part path service: the ids of the paths of part path occurrences. Implemented by
 * StandardPartPathService.
 */
public interface PartPathService {

    public WTKeyedMap getPathIDs(final WTCollection paths) throws WTException;

    public WTCollection inflateSubPathReferences(final WTCollection rootPaths) throws WTException;

    public PartPathOccurrence inflateSubPathReferences(final PartPathOccurrence pathOccurrence) throws WTException;

    public PartPathOccurrence inflatePartialPath(final String[] occurrenceIDSequence) throws WTException;

    /**
     * The options are varargs and may be omitted.
     */
    public Collection<PathToOccurrence> populateNavigatedPaths(ObjectReference rootPart, Collection<PathToOccurrence> childPathOccurrences, PopulateNavigatedPathOption... options) throws WTException;

    /**
     * skipFindExistingCheck is passed through to the implementation, which decides what it skips.
     */
    public PartPathOccurrence[] buildPathOccurrences(final WTPartMaster rootPartMaster, final PartUsesOccurrence[][] partOccurrenceArray, boolean skipFindExistingCheck) throws WTException;

    public PartPathOccurrence[] buildPathOccurrences(final ObjectReference rootObjectReference, final long[][] usesId, boolean skipFindExistingCheck) throws WTException;
}
