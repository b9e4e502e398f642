package wt.generic;

import wt.fc.BinaryLink;

/**
 * A usage link that can be used in a generic structure.
 */
public interface GenericizableUsageLink extends BinaryLink {
}
