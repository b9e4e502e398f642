package wt.supersede;

import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;

/**
 * Remote service contract for creating, editing, removing and querying supersede links and their
 * groups.
 */
@RemoteInterface
public interface SupersedeService
{
    /**
     * Gets supersede information for objects.
     *
     * @param supersededRefs input
     * @return supersede link
     * @throws WTException
     */
    WTList getSupersedeLinksFor(WTCollection supersededRefs, String requestedType) throws WTException;

    /**
     * Checks if an object is in supersede relationship.
     *
     * @param obj object
     * @return Boolean stating True if Object is in Supersede Relationship else false
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    boolean isObjectExistInSupersedeLink(Mastered obj) throws WTException, WTPropertyVetoException;

    /**
     * Creates supersede relationshp - supersede link.
     *
     * @param superseded
     * @param superseding
     * @return SupersedeGroup
     * @throws WTException
     */
    SupersedeGroup createSupersede(WTCollection superseded, WTCollection superseding) throws WTException;

    /**
     * Applies the given superseded and superseding collections to an existing group and returns a
     * SupersedeGroup.
     */
    SupersedeGroup editSupersede(
            SupersedeGroup supersedeGroup, WTCollection superseded, WTCollection superseding
    ) throws WTException;

    /**
     * Takes only the superseded side as input.
     */
    void removeSupersede(WTCollection superseded) throws WTException;


    /**
     * Finds supersede information for object1.
     *
     * @param obj object
     * @return WTSet
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    WTSet findSupersede(Mastered obj) throws WTException, WTPropertyVetoException;

    /**
     * Overload of findSupersede that also takes a requestedType to narrow what is found.
     */
    WTSet findSupersede(Mastered object, String requestedType) throws WTException, WTPropertyVetoException;

    /**
     * Finds supersede information for a collection.
     *
     * @param superseding collection
     * @return WTSet
     * @throws WTException
     */
    WTSet findSupersedeRef(WTCollection superseding) throws WTException;


    /**
     * Finds supersede information for a collection.
     *
     * @param collection collection
     * @param requestedType requested type
     * @return WTSet
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    WTSet findSupersede(WTCollection collection, String requestedType) throws WTException, WTPropertyVetoException;

    /**
     * Populate SupersedeLinks with SupersedeRoles
     *
     * @param objectVector
     * @throws WTException
     */
    void populateSupersedeRoles(WTCollection objectVector) throws WTException;

    /**
     * @param oidVector
     * @return WTKeyedMap
     * @throws WTException
     */
    WTKeyedMap findSupersedeLinks(WTCollection oidVector) throws WTException;

    /**
     * Creates supersede links for a group.
     *
     * @param supersedeGroup
     * @param superseded
     * @param superseding
     * @return WTSet
     * @throws WTException
     */
    WTSet createSupersedeLinksForGroup(
            SupersedeGroup supersedeGroup, WTCollection superseded, WTCollection superseding
    ) throws WTException;


    //History supersede service
    WTKeyedMap getSupersedeHistory(WTCollection historyOfObject) throws WTException;

    /**
     * Role A of a SupersedeLink is the superseded object, so this works on the superseded side of
     * the given links and returns their latest iterations as a QueryResult.
     */
    QueryResult getLatestIterationsOfRoleA(WTCollection links) throws WTException;
}
