package com.ptc.core.meta.type.common.impl;

import com.ptc.core.meta.container.common.AttributeContainer;
import com.ptc.core.meta.type.common.TypeInstance;

/**
 * The type instance that holds its attribute values in an attribute container.
 */
public interface DefaultTypeInstance extends TypeInstance {

    /**
     * The container holding this instance's values.
     */
    public AttributeContainer getAttributeContainer();
}
