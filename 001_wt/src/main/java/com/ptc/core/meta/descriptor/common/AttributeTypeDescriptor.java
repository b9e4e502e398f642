package com.ptc.core.meta.descriptor.common;

/**
 * Describes an attribute type for display: its full display name.
 */
public interface AttributeTypeDescriptor extends DefinitionDescriptor {

    /**
     * The name the attribute is displayed under.
     */
    public String getFullDisplay();

    /** The units the attribute is displayed in, by measurement system index. */
    public java.util.Map<Integer, String> getDisplayUnits();
}
