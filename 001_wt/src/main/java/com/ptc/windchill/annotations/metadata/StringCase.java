package com.ptc.windchill.annotations.metadata;

/**
 * Case a string property is kept in; ANY_CASE leaves the value as given.
 */
public enum StringCase {
    /**
     * ANY_CASE is the default of PropertyConstraints.
     */
    ANY_CASE, UPPER_CASE
}
