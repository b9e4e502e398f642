package com.ptc.core.meta.type.mgmt.server.impl.association;

import wt.fc.BinaryLink;

/**
 * A link whose pairs of role types are checked against the association constraints of its type.
 */
public interface AssociationConstrainable extends BinaryLink {
}
