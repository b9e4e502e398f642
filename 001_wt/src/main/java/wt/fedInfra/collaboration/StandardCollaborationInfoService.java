/*
 * Builds, for each persistent Federatable in a collection, a CollaborationInfo holding a reference
 * to the object and the requested repository type. It also holds the repository id from the
 * object's RemoteObjectInfo row and the iteration number parsed from its iteration identifier.
 * Each object costs a separate RemoteObjectInfo query. Elements that are not Federatable or not
 * persistent get no map entry.
 */
package wt.fedInfra.collaboration;

import java.io.Serializable;
import java.util.Iterator;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.ufid.Federatable;
import wt.ufid.RemoteObjectInfo;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * The collaboration information of federated objects, read from their RemoteObjectInfo (the
 * repositories they were born in and last received from) and their iteration identifiers.
 */
public class StandardCollaborationInfoService extends StandardManager implements CollaborationInfoService, Serializable {

    static final long serialVersionUID = 1L;

    private static final String CLASSNAME = StandardCollaborationInfoService.class.getName();

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * The factory initializes the instance before handing it out.
     */
    public static StandardCollaborationInfoService newStandardCollaborationInfoService() throws WTException {
        StandardCollaborationInfoService instance = new StandardCollaborationInfoService();
        instance.initialize();
        return instance;
    }

    public WTKeyedMap getCollaborationInfo(WTCollection objects, RepositoryType repositoryType) throws WTException {
        WTKeyedMap infos = new WTKeyedHashMap();
        for (Iterator i = objects.persistableIterator(); i.hasNext();) {
            Object object = i.next();
            // Only persistent objects have the identifier that repositoryId queries by, so unsaved
            // ones are skipped.
            if (object instanceof Federatable && PersistenceHelper.isPersistent(object)) {
                Federatable federatable = (Federatable) object;
                infos.put(federatable, new CollaborationInfo(ObjectReference.newObjectReference(federatable), repositoryType,
                        repositoryId(federatable, repositoryType), iterationPosition(federatable)));
            }
        }
        return infos;
    }

    /** The id of the repository of that type recorded for the object, 0 when it is this one's own. */
    private static long repositoryId(Federatable object, RepositoryType repositoryType) throws WTException {
        QuerySpec spec = new QuerySpec(RemoteObjectInfo.class);
        // Matches the RemoteObjectInfo row by the local object's id.
        spec.appendWhere(new SearchCondition(RemoteObjectInfo.class, "localObjectReference.key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(object).getId()), new int[] { 0 });
        QueryResult result = PersistenceHelper.manager.find(spec);
        if (!result.hasMoreElements()) {
            // No RemoteObjectInfo row means the object has no remote record, reported as
            // repository 0.
            return 0;
        }
        // Only the first row found is used.
        RemoteObjectInfo info = (RemoteObjectInfo) result.nextElement();
        return (repositoryType == RepositoryType.BIRTH_REPOSITORY) ? info.getBirthId() : info.getLastKnownId();
    }

    /** The iteration number of an iterated object (its iteration identifier), 0 for others. */
    private static int iterationPosition(Federatable object) throws WTException {
        // Objects that are not Iterated, or that have no iteration identifier, get position 0.
        if (!(object instanceof Iterated) || ((Iterated) object).getIterationIdentifier() == null) {
            return 0;
        }
        String value = ((Iterated) object).getIterationIdentifier().getValue();
        try {
            // For example "3" gives 3; a non-numeric value throws, and the wrapped WTException
            // aborts the whole getCollaborationInfo call.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new WTException(e);
        }
    }
}
