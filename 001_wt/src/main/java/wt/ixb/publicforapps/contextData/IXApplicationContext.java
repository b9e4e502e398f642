package wt.ixb.publicforapps.contextData;

/**
 * The context in which an import or export runs (replication, selective mode, ...).
 */
public class IXApplicationContext {
}
