package wt.ixb.publicforapps.contextData;

/**
 * Data an export carries for its handlers.
 */
public class ExportContextData {
}
