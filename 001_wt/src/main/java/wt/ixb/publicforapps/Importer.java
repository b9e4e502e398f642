package wt.ixb.publicforapps;

/**
 * Imports objects from their exported form for an application, which supplies their content
 * through its import handler.
 */
public class Importer {

    private final ApplicationImportHandler applicationImportHandler;

    public Importer(ApplicationImportHandler applicationImportHandler) {
        this.applicationImportHandler = applicationImportHandler;
    }

    public ApplicationImportHandler getApplicationImportHandler() {
        return applicationImportHandler;
    }
}
