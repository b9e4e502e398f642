package com.ptc.windchill.annotations.metadata;

/**
 * Visibility of a generated getter.
 */
public enum GetAccess {
    /**
     * PropertyAccessors makes getters PUBLIC unless set.
     */
    PUBLIC, PROTECTED, PACKAGE, PRIVATE
}
