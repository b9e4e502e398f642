package com.ptc.core.meta.type.common;

/**
 * The attribute values of one instance of a type, as prepared for an operation.
 */
public interface TypeInstance {
}
