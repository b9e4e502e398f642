package wt.replication.imp;

/**
 * The server-side face of the import service; it adds nothing to what callers in the server use.
 */
public interface ImportServiceSrv {
}
