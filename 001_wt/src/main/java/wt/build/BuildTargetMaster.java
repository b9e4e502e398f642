package wt.build;

/**
 * Marks a master class whose versions may be the targets of a build.
 */
public interface BuildTargetMaster {
}
