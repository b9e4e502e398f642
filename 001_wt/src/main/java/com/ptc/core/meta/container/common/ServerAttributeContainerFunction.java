package com.ptc.core.meta.container.common;

/**
 * An attribute container function that is calculated on the method server.
 */
public interface ServerAttributeContainerFunction extends AttributeContainerFunction {
}
