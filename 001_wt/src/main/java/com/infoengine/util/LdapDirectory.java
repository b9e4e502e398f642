package com.infoengine.util;

/**
 * A directory named by its URL (the "seeAlso" setting of the naming service).
 */
public class LdapDirectory {

    private final String providerUrl;

    public LdapDirectory(String providerUrl) {
        if (providerUrl == null || providerUrl.trim().length() == 0)
            throw new IllegalArgumentException("No directory URL given");
        this.providerUrl = providerUrl.trim();
    }

    /** The directory URL as configured, with its principal and secret, if any. */
    public String getProviderUrl() {
        return providerUrl;
    }
}
