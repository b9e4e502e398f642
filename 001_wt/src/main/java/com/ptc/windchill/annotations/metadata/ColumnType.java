package com.ptc.windchill.annotations.metadata;

/**
 * Storage of a property's column; DEFAULT lets the property's Java type decide.
 */
public enum ColumnType {
    /**
     * ColumnProperties uses DEFAULT unless another storage is named.
     */
    DEFAULT, BLOB, INLINE_BLOB, SMALL_BLOB, SEQUENCE, XML
}
