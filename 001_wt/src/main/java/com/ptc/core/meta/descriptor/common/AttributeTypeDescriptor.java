package com.ptc.core.meta.descriptor.common;

/**
 * Describes an attribute type for display: its full display name.
 */
public interface AttributeTypeDescriptor {

    public String getFullDisplay();
}
