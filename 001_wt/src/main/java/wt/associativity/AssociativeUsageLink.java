package wt.associativity;

import wt.fc.BinaryLink;

/**
 * A usage link that can be associated with the usage links of an associated structure.
 */
public interface AssociativeUsageLink extends BinaryLink {
}
