package wt.replication.receiver;

import wt.method.RemoteInterface;
import wt.replication.WTReplicationException;
import wt.util.WTException;

/**
 * The receiver of units sent by other sites.
 */
@RemoteInterface
public interface ReplicationRecvService {

    /**
     * WTReplicationException is listed beside its parent WTException so callers can catch it on
     * its own.
     */
    public void embUploadUnit(String embDir, String fullTeamTemplateName) throws WTReplicationException, WTException;
}
