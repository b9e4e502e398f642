package wt.ixb.publicforapps;

/**
 * Base of application export handlers.
 */
public abstract class ApplicationExportHandlerTemplate implements ApplicationExportHandler {
}
