package wt.ixb.publicforapps;

/**
 * The application's side of an export: it receives the documents and content of exported objects.
 */
public interface ApplicationExportHandler {
}
