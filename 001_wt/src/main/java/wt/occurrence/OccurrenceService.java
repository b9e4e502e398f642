/*
 * Declares the occurrence service's operations. Queries read uses, path and combined path
 * occurrences and their data, saves store occurrences with their data, and further methods hand
 * out identifiers. Forms taking one object return a QueryResult, while forms taking a WTCollection
 * or WTKeyedMap handle many objects in one call and return a map or a collection.
 */
package wt.occurrence;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * The occurrence service: creates, saves, finds and deletes the uses, path and combined path
 * occurrences of occurrenceable links and their data. Implemented by StandardOccurrenceService.
 */
public interface OccurrenceService {

    /**
     * Narrowed by a single class; the next overload takes a Vector of classes in its place.
     */
    public QueryResult getCombinedPathOccurrenceData( CombinedPathOccurrence occurrence, PathOccurrenceContext context, Class classType ) throws WTException;

    public QueryResult getCombinedPathOccurrenceData( CombinedPathOccurrence occurrence, PathOccurrenceContext context, Vector classes ) throws WTException;

    /**
     * Takes only the context, with no occurrence and no class, unlike the two overloads above.
     */
    public QueryResult getCombinedPathOccurrenceData( PathOccurrenceContext context ) throws WTException;

    public CombinedPathOccurrence getCombinedPathOccurrence (PathOccurrence roleA, PathParentableOccurrence roleB) throws WTException;

    public QueryResult getOccurrences(Vector ocl) throws WTException;

    public QueryResult getOccurrences(Vector ocl, PathOccurrence rootPath) throws WTException;

    /**
     * Batch form that takes collections of path occurrences and contexts plus the data types
     * wanted, and returns a WTKeyedMap instead of a QueryResult.
     */
    public WTKeyedMap getPathOccurrenceData( WTCollection pathOccurrences, WTCollection pathContexts, Collection<Class<? extends PathOccurrenceData>> pathDataTypes ) throws WTException;

    public QueryResult getPathOccurrenceData( PathOccurrence pathOcc, PathOccurrenceContext context, Class classType ) throws WTException;

    public QueryResult getPathOccurrenceData( PathOccurrence pathOcc, PathOccurrenceContext context, Vector classes) throws WTException;

    public QueryResult getPathOccurrenceData( PathOccurrenceContext context ) throws WTException;

    /**
     * Takes and returns usages as a three-dimensional Persistable array; this overload also takes
     * a List of roots.
     */
    public Persistable[][][] getPathOccurrencePopulatedUsages ( Persistable [][][] usages, List roots ) throws WTException;

    public Persistable[][][] getPathOccurrenceDataPopulatedUsages ( Persistable [][][] usages, PathOccurrenceContext context, Class type ) throws WTException;

    public Vector getPopulatedOccurrenceableLinks( Vector occurrenceableLinks, PathOccurrence currentPath ) throws WTException;

    public Vector getPopulatedOccurrenceableLinks( Vector occurrenceableLinks ) throws WTException;

    public QueryResult getUsesOccurrences( PathOccurrence pathOccurrence ) throws OccurrenceException, WTException;

    public WTKeyedMap getUsesOccurrenceData ( WTCollection objectsToPopulate ) throws WTException;

    public QueryResult getUsesOccurrenceData( UsesOccurrence usesOccurrence ) throws WTException;

    public QueryResult getUsesOccurrenceData( UsesOccurrence occurrence, Vector classes ) throws WTException;

    public QueryResult getUsesOccurrences( Vector theLinks ) throws WTException;

    public QueryResult getUsesOccurrences( OccurrenceableLink link ) throws WTException;

    public QueryResult getUsesOccurrences( UsesOccurrenceContext context ) throws WTException;

    public WTKeyedMap getUsesOccurrences( WTCollection occurrenceableLinks ) throws WTException;

    public CombinedPathOccurrenceData saveCombinedPathOccurrenceData( CombinedPathOccurrenceData pathData ) throws WTException;

    public PathOccurrenceData savePathOccurrenceData( PathOccurrenceData pathData ) throws WTException;

    /**
     * The overload below also takes a Vector of data to delete in the same call.
     */
    public QueryResult saveUsesOccurrenceAndData( UsesOccurrence newUsesOccurrence, Vector usesOccurrenceDataVector ) throws WTException;

    public QueryResult saveUsesOccurrenceAndData( UsesOccurrence newUsesOccurrence, Vector usesOccurrenceDataVector, Vector deletedOccurrenceData ) throws WTException;

    /**
     * Map forms for many uses occurrences at once; the second also takes a map of data to delete.
     */
    public WTCollection saveUsesOccurrenceAndData( WTKeyedMap occBranchMap ) throws WTException;

    public WTCollection saveUsesOccurrenceAndData( WTKeyedMap occBranchMap, WTKeyedMap dataToDeleteMap ) throws WTException;

    /**
     * Sets whether validation is skipped for later calls on the service.
     */
    public void setSkipValidation(boolean skipValidation) throws WTException;

    /**
     * Draws numbers for data and for occurrences; the int forms take a count and return a long
     * array instead of one long per call.
     */
    public long getNextDataIdSequence() throws WTException;

    public long getNextIdSequence() throws WTException;

    public long[] getNextDataIdSequence(int count) throws WTException;

    public long[] getNextIdSequence(int count) throws WTException;

    /**
     * Derives a String global id from a numeric uses occurrence identifier; the method below sets
     * one on a uses occurrence and reports failure as an unchecked WTRuntimeException.
     */
    public String computeUsesOccurrenceGlobalId(long usesOccurrenceIdentifier) throws WTException;

    public void computeAndSetGlobalOccurrenceId(UsesOccurrence uoc) throws WTRuntimeException;

    /**
     * Returns the matching identifier as a Long object; the next method takes a collection of
     * patterns and answers with a map keyed by String.
     */
    public Long lookupMatchingUsesOccurrenceIdentifier(String usesOccurrenceGlobalIdPattern) throws WTException;

    public Map<String, Long> lookupMatchingUsesOccurrenceIdentifiers(Collection<String> usesOccurrenceGlobalIdPatterns) throws WTException;
}
