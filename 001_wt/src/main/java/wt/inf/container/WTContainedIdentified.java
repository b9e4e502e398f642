package wt.inf.container;

/**
 * A contained object whose identity is unique within its container.
 */
public interface WTContainedIdentified extends WTContained {
}
