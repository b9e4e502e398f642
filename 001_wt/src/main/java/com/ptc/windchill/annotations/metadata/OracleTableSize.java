package com.ptc.windchill.annotations.metadata;

/**
 * Storage size class of a table or column; SMALL is the default.
 */
public enum OracleTableSize {
    /**
     * ColumnProperties and TableProperties both use SMALL when none is given.
     */
    SMALL, MEDIUM, LARGE, HUGE
}
