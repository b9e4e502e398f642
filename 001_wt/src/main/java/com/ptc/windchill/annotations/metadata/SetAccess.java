package com.ptc.windchill.annotations.metadata;

/**
 * Visibility of a generated setter.
 */
public enum SetAccess {
    /**
     * PropertyAccessors makes setters PUBLIC unless set.
     */
    PUBLIC, PROTECTED, PACKAGE, PRIVATE
}
