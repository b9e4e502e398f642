package wt.replication.receiver;

/**
 * The server-side face of the unit receiver service (no members beyond ReplicationRecvService).
 */
public interface ReplicationRecvServiceSrv {
}
