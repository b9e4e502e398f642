package wt.ixb.publicforhandlers;

/**
 * Base of the handlers that export and import the objects of a class.
 */
public abstract class ClassExporterImporterTemplate implements ElementImporter {
}
