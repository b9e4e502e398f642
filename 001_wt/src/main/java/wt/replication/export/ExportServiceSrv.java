package wt.replication.export;

/**
 * The server-side face of the export service; it adds nothing to what callers in the server use.
 */
public interface ExportServiceSrv {
}
