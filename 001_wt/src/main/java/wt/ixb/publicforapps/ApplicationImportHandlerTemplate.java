package wt.ixb.publicforapps;

/**
 * Base of application import handlers.
 */
public abstract class ApplicationImportHandlerTemplate implements ApplicationImportHandler {
}
