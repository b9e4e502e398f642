package com.ptc.core.meta.common;

import java.util.Set;

/**
 * A set of attribute type identifiers.
 */
public interface AttributeTypeIdentifierSet extends Set {
}
