package wt.ixb.publicforhandlers;

/**
 * Base of the handlers that export and import one attribute of an object.
 */
public abstract class AttributeExporterImporterTemplate {
}
