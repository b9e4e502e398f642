package wt.vc.struct;

import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.config.ConfigException;
import wt.vc.config.ConfigSpec;

/** 
 * The StructService defines a set of navigation methods that allow
 * the developer to traverse the structural links (uses, references,
 * describes) between objects.
 */
@RemoteInterface
public interface StructService
{

// *******************************************************************************
// navigateUses
// *******************************************************************************


    /**
     * Returns the objects which are in the "uses" role of the
     * specified object.
     * @param theIterated The Iterated object from which to obtain the
     * objects in the "uses" role.
     * @return The objects which are in the "uses" role of the specified
     * object.
     * @exception WTException WTException
     */
    public QueryResult navigateUses( Iterated theIterated )
        throws WTException;

    /**
     * Returns the objects which are in the "uses" role of the
     * specified object.
     * @param theIterated The Iterated object from which to obtain the
     * objects in the "uses" role.
     * @param includeLinks Whether or not to include the links.
     * @return The objects which are in the "uses" role of the specified
     * object.
     * @exception WTException WTException
     */
    public QueryResult navigateUses( Iterated theIterated,
                                     boolean includeLinks )
        throws WTException;

    /**
     * Returns the specified types of objects which are in the "uses" role
     * of the specified object.
     * @param theIterated The Iterated object from which to obtain the
     * objects in the "uses" role.
     * @param filter  The class of which the uses collection members
     *  must be a kind of or subclass.
     * @return The objects which are in the "uses" role.
     * @param includeLinks Whether or not to include the links.
     * @exception WTException WTException
     */
    public QueryResult navigateUses( Iterated theIterated,
                                     Class filter,
                                     boolean includeLinks )
        throws WTException;

    /**
     * Navigate "uses" links for each node specified in the input
     * collection and return the influenced nodes for each in the map.
     * @param theIterateds The nodes for which the "uses" set is
     * expanded.
     * @return The map of nodes as keys associated with the collection
     * of influenced nodes.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateUses( WTCollection theIterateds )
        throws WTException;

    /**
     * Navigate "uses" links for each node specified in the input
     * collection and return the influenced nodes for each in the map.
     * @param theIterateds The nodes for which the "uses" set is
     * expanded.
     * @param includeLinks Whether or not to include the links.
     * @return The map of nodes as keys associated with the collection
     * of influenced nodes.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateUses( WTCollection theIterateds, boolean includeLinks )
        throws WTException;

    /**
     * Navigate "uses" links for each node specified in the input
     * collection and return the influenced nodes for each in the map.
     * @param theIterateds The nodes for which the "uses" set is
     * expanded.
     * @param filter The class of which the uses collection members
     * must be a kind of or subclass.
     * @param includeLinks Whether or not to include the links.
     * @return The map of nodes as keys associated with the collection
     * of influenced nodes.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateUses( WTCollection theIterateds, Class filter,
                                    boolean includeLinks )
        throws WTException;

// *******************************************************************************
// navigateUsedByToIteration
// *******************************************************************************


    /**
     * Returns the specified types of objects which are in the "usedBy"
     * role for any iteration revision of the specified iteration.
     * @param theIterated The Iterated object from which to obtain the
     * objects in the "usedBy" role.
     * @param configSpec The configSpec to use to filter the objects. Passing
     * in null will cause no ConfigSpec filtering to occur - all iterations
     * will match the search criteria.
     * @return The objects which are in the "usedBy" role of any iteration
     * of the specified iteration which associated by the links.
     * @exception WTException WTException
     * @exception ConfigException ConfigException
     * Use {@link ConfigSpec#buildDefaultConfigSpec()} for configSpec to use the currently set ConfigSpec 
     */
    public QueryResult navigateUsedByToIteration( Iterated theIterated, ConfigSpec configSpec )
        throws WTException, ConfigException;

    /**
     * Returns the specified types of objects which are in the "usedBy"
     * role for any iteration revision of the specified iteration.
     * @param theIterated The Iterated object from which to obtain the
     * objects in the "usedBy" role.
     * @param includeLinks Whether or not to include the links.
     * @param configSpec The configSpec to use to filter the objects. Passing
     * in null will cause no ConfigSpec filtering to occur - all iterations
     * will match the search criteria.
     * @return The objects which are in the "usedBy" role of any iteration
     * of the specified iteration which associated by the links.
     * @exception WTException WTException
     * @exception ConfigException ConfigException
     * Use {@link ConfigSpec#buildDefaultConfigSpec()} for configSpec to use the currently set ConfigSpec 
     */
    public QueryResult navigateUsedByToIteration( Iterated theIterated,
                                                  boolean includeLinks,
                                                  ConfigSpec configSpec )
        throws WTException, ConfigException;

    /**
     * Returns the specified types of objects which are in the "usedBy"
     * role for any iteration revision of the specified iteration.
     * @param theIterated The Iterated object from which to obtain the
     * objects in the "usedBy" role.
     * @param filter  The class of which the usedBy collection members
     *  must be a kind of or subclass.
     * @param includeLinks Whether or not to include the links.
     * @param configSpec The configSpec to use to filter the objects. Passing
     * in null will cause no ConfigSpec filtering to occur - all iterations
     * will match the search criteria.
     * @return The objects which are in the "usedBy" role.
     * @exception WTException WTException
     * @exception ConfigException ConfigException
     * Use {@link ConfigSpec#buildDefaultConfigSpec()} for configSpec to use the currently set ConfigSpec 
     */
    public QueryResult navigateUsedByToIteration( Iterated theIterated,
                                                  Class filter,
                                                  boolean includeLinks,
                                                  ConfigSpec configSpec )
        throws WTException, ConfigException;


// *******************************************************************************
// navigateUsedBy
// *******************************************************************************


    /**
     * Returns the objects which are in the "usedBy" role of the specified
     * object.
     * @param theMastered The Mastered object from which to obtain the
     * objects in the "usedBy" role.
     * @return The objects which are in the "usedBy" role.
     * @exception WTException WTException
     */
    public QueryResult navigateUsedBy( Mastered theMastered )
        throws WTException;

    /**
     * Returns the objects which are in the "usedBy" role of the specified
     * object.
     * @param theMastered The Mastered object from which to obtain the
     * objects in the "usedBy" role.
     * @param includeLinks Whether or not to include the links.
     * @return The objects which are in the "usedBy" role.
     * @exception WTException WTException
     */
    public QueryResult navigateUsedBy( Mastered theMastered, boolean includeLinks )
        throws WTException;

    /**
     * Returns the specified types of objects which are in the "usedBy"
     * role of the specified objects.
     * @param theMastered The Mastered object from which to obtain the objects in
     * the "usedBy" role.
     * @param filter  The class of which the usedBy collection members
     *  must be a kind of or subclass.
     * @param includeLinks Whether or not to include the links.
     * @return The objects which are in the "usedBy" role.
     * @exception WTException WTException
     */
    public QueryResult navigateUsedBy( Mastered theMastered, Class filter,
                                       boolean includeLinks  )
        throws WTException;

    /**
     * Returns the specified types of objects which are in the "usedBy"
     * role of the specified objects.
     * @param theMastered The Mastered object from which to obtain the objects in
     * the "usedBy" role.
     * @param filter  The class of which the usedBy collection members
     *  must be a kind of or subclass.
     * @param includeLinks Whether or not to include the links.
     * @param allVersionsOfRoleA A flag to get either only the latest version of
     * an object as roleA in a link or all versions of the object.
     * @return The objects which are in the "usedBy" role.
     * @exception WTException WTException
     */
    public QueryResult navigateUsedBy( Mastered theMastered,
                                       Class filter,
                                       boolean includeLinks,
									   boolean allVersionsOfRoleA)
        throws WTException;

    /**
     * Navigate "usedBy" links for each node specified in the input
     * collection and return the influenced nodes for each in the map.
     * @param theIterateds The nodes for which the "usedBy" set is
     * expanded.
     * @return The map of nodes as keys associated with the collection
     * of influenced nodes.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateUsedBy( WTCollection theIterateds )
        throws WTException;

    /**
     * Navigate "usedBy" links for each node specified in the input
     * collection and return the influenced nodes for each in the map.
     * @param theIterateds The nodes for which the "usedBy" set is
     * expanded.
     * @param includeLinks Whether or not to include the links.
     * @return The map of nodes as keys associated with the collection
     * of influenced nodes.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateUsedBy( WTCollection theIterateds,
                                      boolean includeLinks )
        throws WTException;

    /**
     * Navigate "usedBy" links for each node specified in the input
     * collection and return the objects which are in the "usedBy"
     * role of each, stored in a WTKeyedMap as keys.
     * @param theIterateds The nodes for which the "usedBy" set is
     * expanded.
     * @param filter The class of which the usedBy collection members
     * must be a kind of or subclass.
     * @param includeLinks Whether or not to include the links.
     * @return A WTKeyedMap containing the keyed values and any related
     * of those keys.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateUsedBy( WTCollection theIterateds,
                                      Class filter,
                                      boolean includeLinks )
        throws WTException;

    /**
     * Navigate "usedBy" links for each node specified in the input
     * collection and return the objects which are in the "usedBy"
     * role of each, stored in a WTKeyedMap as keys.
     * @param theIterateds The nodes for which the "usedBy" set is
     * expanded.
     * @param filter The class of which the usedBy collection members
     * must be a kind of or subclass.
     * @param includeLinks Whether or not to include the links.
     * @param allVersionsOfRoleA A flag to indicate whether to get only the
     * latest version of the object in roleA of the link or all versions of
     * the object.
     * @return A WTKeyedMap containing the keyed values and any related
     * of those keys.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateUsedBy( WTCollection theIterateds,
                                      Class filter,
                                      boolean includeLinks,
									  boolean allVersionsOfRoleA)
        throws WTException;

// *******************************************************************************
// navigateUsedByCount
// *******************************************************************************

    /**
     * Returns the number of objects which are in the "usedBy" role for the
     * passed in object.  No filtering is performed on the result set.
     * @param theMastered The Mastered object from which the usedBy objects
     * count is derived.
     * @return The number of objects which are in the "usedBy" role.
     * @exception WTException WTException
     */
    public int navigateUsedByCount( Mastered theMastered)
        throws WTException;

    /**
     * Returns the number of objects of a specified type which are in the
     * "usedBy" role for the passed in object.
     * @param theMastered The Mastered object from which the usedBy objects
     * count is derived.
     * @param filter  The class of which the usedBy collection members
     *  must be a kind of or subclass.
     * @return The number of objects which are in the "usedBy" role of the
     * specified filter type.
     * @exception WTException WTException
     */
    public int navigateUsedByCount( Mastered theMastered, Class filter )
        throws WTException;

    /**
     * Returns the number of specified types of objects which are in the
     * "usedBy" role for the passed in object.
     * @param theMastered The Mastered object from which the usedBy objects
     * count is derived.
     * @param filter  The class of which the usedBy collection members
     *  must be a kind of or subclass.
     * @param allVersions If true, then the count includes all revisions
     * of the usedBy objects.  If false, then returns the "usedBy" count
     * based on the latest revision of the "usedBy" objects.
     * @return The number of objects which are in the "usedBy" role of the
     * specified type.
     * @exception WTException WTException
     */
    public int navigateUsedByCount( Mastered theMastered, Class filter, boolean allVersions )
        throws WTException;

    /**
     * Navigate "usedBy" links for each node specified in the input
     * collection and return a count of the "usedBy" objects in the "usedBy"
     * role of each, stored in a WTKeyedMap as keys.  The WTKeyedMap values
     * contain an Integer holding the count.
     * @param theMastereds The nodes for which the "usedBy" set is acquired.
     * @return A WTKeyedMap containing the parent object as the key and an Integer
     * of the count of the "usedBy" objects.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateUsedByCount( WTCollection theMastereds )
        throws WTException;

    /**
     * Navigate "usedBy" links for each node specified in the input
     * collection and return a count of the "usedBy" objects in the "usedBy"
     * role of each, stored in a WTKeyedMap as keys.  The WTKeyedMap values
     * contain an Integer holding the count.
     * @param theMastereds The nodes for which the "usedBy" set is acquired.
     * @param filter  The class of which the usedBy collection members
     *  must be a kind of or subclass.
     * @return A WTKeyedMap containing the parent object as the key and an Integer
     * of the count of the "usedBy" objects.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateUsedByCount( WTCollection theMastereds, Class filter )
        throws WTException;

    /**
     * Navigate "usedBy" links for each node specified in the input
     * collection and return a count of the "usedBy" objects in the "usedBy"
     * role of each, stored in a WTKeyedMap as keys.  The WTKeyedMap values
     * contain an Integer holding the count.
     * @param theMastereds The nodes for which the "usedBy" set is acquired.
     * @param filter  The class of which the usedBy collection members
     *  must be a kind of or subclass.
     * @param allVersions If true, then the count includes all revisions
     * of the usedBy objects; if false, only the latest revision.
     * @return A WTKeyedMap containing the parent object as the key and an Integer
     * of the count of the "usedBy" objects.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateUsedByCount( WTCollection theMastereds, Class filter, boolean allVersions )
        throws WTException;

// *******************************************************************************
// navigateUsesToIteration
// *******************************************************************************


    /**
     * Returns the specified types of objects which are in the uses links
     * of any iteration revision of the specified iteration.
     * @param theIterated The Iterated object from which to obtain the
     * objects in the "uses" role.
     * @param configSpecs The ConfigSpecs to use to filter the returned objects. Note that
     * the returned objects in each returned array element must satisfy all ConfigSpec.
     * @return The objects which are in the "uses" role of any iteration
     * of the specified iteration.
     * @exception WTException WTException
     * @exception ConfigException ConfigException
     * Use {@link ConfigSpec#buildDefaultConfigSpec()} for configSpec to use
     * the currently set ConfigSpec 
     */
	public QueryResult navigateUsesToIteration( Iterated theIterated,
												ConfigSpec... configSpecs )
		throws WTException, ConfigException;

    /**
     * Returns the specified types of objects which are in the uses links
     * of any iteration revision of the specified iteration.
     * @param theIterated The Iterated object from which to obtain the
     * objects in the "uses" role.
     * @param includeLinks Whether or not to include the links.
     * @param configSpecs The ConfigSpecs to use to filter the returned objects. Note that
     * the returned objects in each returned array element must satisfy all ConfigSpec.
     * @return The objects which are in the "uses" role of any iteration
     * of the specified iteration.
     * @exception WTException WTException
     * @exception ConfigException ConfigException
     * Use {@link ConfigSpec#buildDefaultConfigSpec()} for configSpec to use
     * the currently set ConfigSpec 
     */
    public QueryResult navigateUsesToIteration( Iterated theIterated,
                                                boolean includeLinks,
												ConfigSpec... configSpecs )
        throws WTException, ConfigException;

    /**
     * Returns the specified types of objects which are in the uses links
     * of any iteration revision of the specified iteration.
     * @param theIterated The Iterated object from which to obtain the
     * objects in the "uses" role.
     * @param filter  the class of which the uses collection members
     *  must be a kind of or subclass.
     * @param includeLinks Whether or not to include the links.
     * @param configSpecs The ConfigSpecs to use to filter the returned objects. Note that
     * the returned objects in each returned array element must satisfy all ConfigSpec.
     * @return The objects which are in the "uses" role.
     * @exception WTException WTException
     * @exception ConfigException ConfigException
     * Use {@link ConfigSpec#buildDefaultConfigSpec()} for configSpec to use
     * the currently set ConfigSpec 
     */
    public QueryResult navigateUsesToIteration( Iterated theIterated,
                                                Class filter,
                                                boolean includeLinks,
												ConfigSpec... configSpecs )
        throws WTException, ConfigException;

    /**
     * Navigate uses links for each node specified in the input
     * collection and return the influenced nodes for each in 
     * the map.
     * @param theIterateds The nodes for which the "uses" set is
     * expanded.
     * @param configSpecs The ConfigSpecs to use to filter the returned objects. Note that
     * the returned objects in each returned array element must satisfy all ConfigSpec.
     * @return A map of nodes as keys associated with the collection
     * of influenced nodes.
     * @exception WTException WTException
     * @exception ConfigException ConfigException
     * Use {@link ConfigSpec#buildDefaultConfigSpec()} for configSpec to use
     * the currently set ConfigSpec 
     */
    public WTKeyedMap navigateUsesToIteration( WTCollection theIterateds,
											   ConfigSpec... configSpecs )
        throws WTException, ConfigException;

    /**
     * Navigate uses links for each node specified in the input
     * collection and return the influenced nodes for each in 
     * the map.
     * @param theIterateds The nodes for which the "uses" set is
     * expanded.
     * @param includeLinks Whether or not to include the links.
     * @param configSpecs The ConfigSpecs to use to filter the returned objects. Note that
     * the returned objects in each returned array element must satisfy all ConfigSpec.
     * @return A map of nodes as keys associated with the collection
     * of influenced nodes.
     * @exception WTException WTException
     * @exception ConfigException ConfigException
     * Use {@link ConfigSpec#buildDefaultConfigSpec()} for configSpec to use
     * the currently set ConfigSpec 
     */
    public WTKeyedMap navigateUsesToIteration( WTCollection theIterateds,
                                               boolean includeLinks,
											   ConfigSpec... configSpecs )
        throws WTException, ConfigException;

    /**
     * Navigate uses links for each node specified in the input
     * collection and return the objects which are in the "uses"
     * role of each, stored in a WTKeyedMap as keys.
     * @param theIterateds The nodes for which the "uses" set is
     * expanded.
     * @param filter The class of which the uses collection members
     * must be a kind of or subclass.
     * @param includeLinks Whether or not to include the links.
     * @param configSpecs The ConfigSpecs to use to filter the returned objects. Note that
     * the returned objects in each returned array element must satisfy all ConfigSpec.
     * @return The map containing the keyed values and any related
     * of those keys.
     * @exception WTException WTException
     * @exception ConfigException ConfigException
     * Use {@link ConfigSpec#buildDefaultConfigSpec()} for configSpec to use
     * the currently set ConfigSpec 
     */
    public WTKeyedMap navigateUsesToIteration( WTCollection theIterateds,
                                               Class filter,
                                               boolean includeLinks,
											   ConfigSpec... configSpecs )
        throws WTException, ConfigException;



// *******************************************************************************
// navigateReferences
// *******************************************************************************


    /**
     * Returns the objects which are in the "references" role of
     * the specified object.
     * @param theIterated The Iterated from which to obtain the objects
     * in the "references" role.
     * @return The objects which are in the "references" role.
     * @exception WTException WTException
     */
    public QueryResult navigateReferences( Iterated theIterated )
        throws WTException;

    /**
     * Returns the objects which are in the "references" role of
     * the specified object.
     * @param theIterated The Iterated from which to obtain the objects
     * in the "references" role.
     * @param includeLinks Whether or not to include the links.
     * @return The objects which are in the "references" role.
     * @exception WTException WTException
     */
    public QueryResult navigateReferences( Iterated theIterated, boolean includeLinks )
        throws WTException;

    /**
     * Returns the specified types of objects which are in the "references"
     * role of the specified objects.
     * @param theIterated The Iterated from which to obtain the objects in
     * the "references" role.
     * @param filter  The class of which the references collection members
     *  must be a kind of or subclass.
     * @param includeLinks Whether or not to include the links.
     * @return The objects which are in the "references" role.
     * @exception WTException WTException
     */
    public QueryResult navigateReferences( Iterated theIterated,
                                           Class filter,
                                           boolean includeLinks )
        throws WTException;

    /**
     * Navigate reference links for each node specified in the input
     * collection and return the influenced nodes for each in the map.
     * @param theMastereds The nodes for which the "references" set is
     *  expanded.
     * @return The map of nodes as keys associated with the collection
     * of influenced nodes.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateReferences( WTCollection theMastereds )
        throws WTException;

    /**
     * Navigate reference links for each node specified in the input
     * collection and return the influenced nodes for each in the map.
     * @param theMastereds The nodes for which the "references" set is
     *  expanded.
     * @param includeLinks Whether or not to include the links.
     * @return The map of nodes as keys associated with the collection
     * of influenced nodes.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateReferences( WTCollection theMastereds,
                                          boolean includeLinks )
        throws WTException;

    /**
     * Navigate reference links for each node specified in the input
     * collection and return the objects which are in the "references"
     * role of each, stored in a WTKeyedMap as keys.
     * @param theMastereds The nodes for which the "references" set is
     * expanded.
     * @param filter The class of which the references collection members
     * must be a kind of or subclass.
     * @param includeLinks Whether or not to include the link class.
     * @return The map containing the keyed values and any related
     * of those keys.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateReferences( WTCollection theMastereds,
                                          Class filter,
                                          boolean includeLinks )
        throws WTException;



// *******************************************************************************
// navigateReferencedBy
// *******************************************************************************


    /**
     * Returns the objects which are in the "referencedBy" role of
     * the specified object.
     * @param theMastered The Mastered from which to obtain the objects
     * in the "referencedBy" role.
     * @return The objects which are in the "referencedBy" role.
     * @exception WTException WTException
     */
    public QueryResult navigateReferencedBy( Mastered theMastered )
        throws WTException;

    /**
     * Returns the objects which are in the "referencedBy" role of
     * the specified object.
     * @param theMastered The Mastered from which to obtain the objects in
     * the "referencedBy" role.
     * @param includeLinks Whether or not to include the links.
     * @return The objects which are in the "referencedBy" role.
     * @exception WTException WTException
     */
    public QueryResult navigateReferencedBy( Mastered theMastered, boolean includeLinks )
        throws WTException;

    /**
     * Returns the specified types of objects which are in the
     * "referencedBy" role of the specified objects.
     * @param theMastered The Mastered from which to obtain the objects in
     * the "referencedBy" role.
     * @param filter  The class of which the referencedBy collection members
     *  must be a kind of or subclass.
     * @param includeLinks Whether or not to include the links.
     * @return The objects which are in the "referencedBy" role.
     * @exception WTException WTException
     */
    public QueryResult navigateReferencedBy( Mastered theMastered,
                                             Class filter,
                                             boolean includeLinks )
		throws WTException;

    /**
     * Navigate reference links for each node specified in the input
     * collection and return the influenced nodes for each in the map.
     * @param theMastereds The nodes for which the "referencedBy" set is
     *  expanded.
     * @return The map of nodes as keys associated with the collection
     * of influenced nodes.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateReferencedBy( WTCollection theMastereds )
        throws WTException;

    /**
     * Navigate reference links for each node specified in the input
     * collection and return the influenced nodes for each in the map.
     * @param theMastereds The nodes for which the "referencedBy" set is
     *  expanded.
     * @param includeLinks Whether or not to include the links.
     * @return The map of nodes as keys associated with the collection
     * of influenced nodes.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateReferencedBy( WTCollection theMastereds,
                                            boolean includeLinks )
        throws WTException;

    /**
     * Navigate reference links for each node specified in the input
     * collection and return the objects which are in the "referencedBy"
     * role of each, stored in a WTKeyedMap as keys.
     * @param theMastereds The nodes for which the "referencedBy" set is
     * expanded.
     * @param filter The class of which the referencedBy collection members
     * must be a kind of or subclass.
     * @param includeLinks Whether or not to include the links.
     * @return The map containing the keyed values and
     * any related of those keys.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateReferencedBy( WTCollection theMastereds,
                                            Class filter,
                                            boolean includeLinks)
        throws WTException;


// *******************************************************************************
// navigateReferencesToIteration
// *******************************************************************************

    /**
     * Returns the specified types of objects which are in the reference links
     * of any iteration revision of the specified iteration.
     * @param theIterated The Iterated object from which to obtain the
     * objects in the "references" role.
     * @param configSpec The ConfigSpec to use for filtering the returned objects.
     * @return The objects which are in the "references" role.
     * @exception WTException WTException
     * @exception ConfigException ConfigException
     * Use {@link ConfigSpec#buildDefaultConfigSpec()} for configSpec to use
     * the currently set ConfigSpec 
     */
	public QueryResult navigateReferencesToIteration( Iterated theIterated,
														ConfigSpec configSpec )
		throws WTException, ConfigException;

    /**
     * Returns the objects which are in a reference link of the specified
     * iteration and any revisions of that iteration.
     * @param theIterated The Iterated object from which to obtain the
     * objects in the "references" role.
     * @param includeLinks Whether or not to include the links.
     * @param configSpec The ConfigSpec to use for filtering the returned objects.
     * @return The objects which are in the "references" role.
     * @exception WTException WTException
     * @exception ConfigException ConfigException
     * Use {@link ConfigSpec#buildDefaultConfigSpec()} for configSpec to use
     * the currently set ConfigSpec 
     */
    public QueryResult navigateReferencesToIteration( Iterated theIterated,
                                                      boolean includeLinks,
                                                      ConfigSpec configSpec )
        throws WTException, ConfigException;

    /**
     * Returns the specified types of objects which are in the reference links
     * of any iteration revision of the specified iteration.
     * @param theIterated The Iterated object from which to obtain the
     * objects in the "references" role.
     * @param filter  The class of which the references collection members
     *  must be a kind of or subclass.
     * @param includeLinks Whether or not to include the links.
     * @param configSpec The ConfigSpec to use for filtering the returned objects.
     * @return The objects which are in the "references" role.
     * @exception WTException WTException
     * @exception ConfigException ConfigException
     * Use {@link ConfigSpec#buildDefaultConfigSpec()} for configSpec to use
     * the currently set ConfigSpec 
     */
    public QueryResult navigateReferencesToIteration( Iterated theIterated,
                                                      Class filter,
                                                      boolean includeLinks,
                                                      ConfigSpec configSpec )
        throws WTException, ConfigException;



// *******************************************************************************
// navigateDescribes
// *******************************************************************************


    /**
     * Returns the objects which are in the "describes" role of the
     * specified object.
     * @param theIterated  The Iterated from which to obtain the objects
     * in the "describes" role.
     * @return The objects which are in the "describes" role.
     * @exception WTException WTException
     */
    public QueryResult navigateDescribes( Iterated theIterated )
        throws WTException;

    /**
     * Returns the objects which are in the "describes" role of the
     * specified object.
     * @param theIterated  The Iterated from which to obtain the objects in
     * the "describes" role.
     * @param includeLinks Whether or not to include the links.
     * @return The objects which are in the "describes" role.
     * @exception WTException WTException
     */
    public QueryResult navigateDescribes( Iterated theIterated, boolean includeLinks )
        throws WTException;

    /**
     * Returns the specified types of objects which are in the "describes"
     * role specified object.
     * @param theIterated  The Iterated from which to obtain the objects
     * in the "describes" role.
     * @param filter  The class of which the describes collection members
     *  must be a kind of or subclass.
     * @param includeLinks Whether or not to include the links.
     * @return The objects which are in the "describes" role.
     * @exception WTException WTException
     */
    public QueryResult navigateDescribes( Iterated theIterated,
                                          Class filter,
                                          boolean includeLinks )
        throws WTException;

    /**
     * Navigate describes links for each node specified in the input
     * collection and return the described nodes for each in the map.
     * @param theIterateds the nodes for which the "describes" set is
     * expanded.
     * @return A WTKeyedMap containing the keyed values and any related
     * of those keys.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateDescribes( WTCollection theIterateds )
        throws WTException;

    /**
     * Navigate describes links for each node specified in the input
     * collection and return the described nodes for each in the map.
     * @param theIterateds the nodes for which the "describes" set is
     * expanded.
     * @param includeLinks Whether or not to include the links.
     * @return A WTKeyedMap containing the keyed values and any related
     * of those keys.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateDescribes( WTCollection theIterateds,
                                         boolean includeLinks )
        throws WTException;

    /**
     * Navigate describes links for each node specified in the input
     * collection and return the described nodes for each in the map.
     * @param theIterateds the nodes for which the "describes" set is
     * expanded.
     * @param filter  The class of which the describes collection members
     *  must be a kind of or subclass.
     * @param includeLinks Whether or not to include the links.
     * @return A WTKeyedMap of each node to the objects in its describes role.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateDescribes( WTCollection theIterateds,
                                         Class filter,
                                         boolean includeLinks )
        throws WTException;



// *******************************************************************************
// navigateDescribedBy
// *******************************************************************************


    /**
     * Returns the objects which are in the "describedBy" role of the
     * specified object.
     * @param theIterated  The Iterated from which to obtain the objects
     * in the "describedBy" role.
     * @return The objects which are in the "describedBy" role.
     * @exception WTException WTException
     */
    public QueryResult navigateDescribedBy( Iterated theIterated )
        throws WTException;

    /**
     * Returns the objects which are in the "describedBy" role of the
     * specified object.
     * @param theIterated  The Iterated from which to obtain the objects in
     * the "describedBy" role.
     * @param includeLinks Whether or not to include the links.
     * @return The objects which are in the "describedBy" role.
     * @exception WTException WTException
     */
    public QueryResult navigateDescribedBy( Iterated theIterated,
                                            boolean includeLinks )
        throws WTException;

    /**
     * Returns the specified types of objects which are in the "describedBy"
     * role specified object.
     * @param theIterated  The Iterated from which to obtain the objects
     * in the "describedBy" role.
     * @param filter  The class of which the describedBy collection members
     *  must be a kind of or subclass.
     * @param includeLinks Whether or not to include the links.
     * @return The objects which are in the "describedBy" role of the
     *  passed object.
     * @exception WTException WTException
     */
    public QueryResult navigateDescribedBy( Iterated theIterated,
                                            Class filter,
                                            boolean includeLinks )
        throws WTException;

    /**
     * Navigate described links for each node specified in the input
     * collection and return the described nodes for each in the map.
     * @param theIterateds the nodes for which the "describedBy" set is
     * expanded.
     * @return A WTKeyedMap containing the keyed values and any related
     * of those keys.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateDescribedBys( WTCollection theIterateds )
        throws WTException;

    /**
     * Navigate described links for each node specified in the input
     * collection and return the described nodes for each in the map.
     * @param theIterateds the nodes for which the "describedBy" set is
     * expanded.
     * @param includeLinks Whether or not to include the links.
     * @return A WTKeyedMap containing the keyed values and any related
     * of those keys.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateDescribedBys( WTCollection theIterateds,
                                            boolean includeLinks )
        throws WTException;

    /**
     * Navigate described links for each node specified in the input
     * collection and return the described nodes for each in the map.
     * @param theIterateds the nodes for which the "describedBy" set is
     * expanded.
     * @param filter  The class of which the describedBy collection members
     *  must be a kind of or subclass.
     * @param includeLinks Whether or not to include the links.
     * @return A WTKeyedMap of each node to the objects in its describedBy role.
     * @exception WTException WTException
     */
    public WTKeyedMap navigateDescribedBys( WTCollection theIterateds,
                                            Class filter,
                                            boolean includeLinks )
        throws WTException;


}
