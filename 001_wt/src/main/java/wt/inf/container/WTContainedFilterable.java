package wt.inf.container;

/**
 * A contained object that can be filtered by the container it lives in.
 */
public interface WTContainedFilterable extends WTContained {
}
