package wt.build;

import wt.fc.BinaryLink;

/**
 * A link that a build from a source structure creates and keeps up to date.
 */
public interface BuildableLink extends BinaryLink {
}
