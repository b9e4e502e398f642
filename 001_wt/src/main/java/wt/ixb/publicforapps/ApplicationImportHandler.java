package wt.ixb.publicforapps;

import java.io.InputStream;

import wt.util.WTException;

/**
 * The application's side of an import: it gives the importer the content files that the
 * imported objects name, by their content id, and receives the import's log messages.
 */
public interface ApplicationImportHandler {

    /**
     * The template throws for every id, so imports that carry content need a handler that
     * overrides this.
     */
    public InputStream getContentAsInputStream(String contentID) throws WTException;

    /**
     * postFeedback passes severity 1 for missing domains, groups and rules that were not applied.
     */
    public void storeLogMessage(String resource, String key, Object[] params, int severity) throws WTException;
}
