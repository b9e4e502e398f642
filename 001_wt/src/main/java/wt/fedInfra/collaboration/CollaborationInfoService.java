package wt.fedInfra.collaboration;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

/**
 * The collaboration information of federated objects.
 */
public interface CollaborationInfoService {

    /**
     * Maps each federatable object of the collection to its CollaborationInfo with the repository
     * of that type.
     */
    public WTKeyedMap getCollaborationInfo(WTCollection objects, RepositoryType repositoryType) throws WTException;
}
