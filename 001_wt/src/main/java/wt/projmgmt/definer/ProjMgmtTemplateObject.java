package wt.projmgmt.definer;

/**
 * A template object of the project management definer.
 */
public interface ProjMgmtTemplateObject {
}
