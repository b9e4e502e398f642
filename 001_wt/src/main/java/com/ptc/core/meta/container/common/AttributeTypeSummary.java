package com.ptc.core.meta.container.common;

/**
 * What a type instance knows of an attribute type: its label.
 */
public interface AttributeTypeSummary {

    /**
     * The label the attribute was declared with in the type instance.
     */
    public String getLabel();
}
