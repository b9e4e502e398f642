package wt.ixb.handlers.netmarkets;

import wt.ixb.publicforapps.ApplicationImportHandlerTemplate;

/**
 * The import handler of container templates: it resolves local ids and content of the imported files.
 */
public class NMHandler extends ApplicationImportHandlerTemplate {
}
