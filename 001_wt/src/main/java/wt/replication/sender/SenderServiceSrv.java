package wt.replication.sender;

/**
 * The server-side face of the sender service (no members beyond SenderService).
 */
public interface SenderServiceSrv {
}
