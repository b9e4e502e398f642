package com.ptc.windchill.annotations.metadata;

/**
 * Whether a generated class or member is supported API.
 */
public enum SupportedAPI {
    /**
     * Generated members are PRIVATE unless marked PUBLIC.
     */
    PUBLIC, PRIVATE
}
