package com.infoengine.util;

import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

/**
 * A directory named by its URL (the "seeAlso" setting of the naming service). Stand-in for the
 * task engine's directory: it binds with the account that its URL names, so without a URL, or with
 * one that names no account, it is a directory that can't be reached.
 */
public class LdapDirectory {

    private final String providerUrl;

    public LdapDirectory(String providerUrl) throws NamingException {
        if (providerUrl == null || providerUrl.trim().length() == 0)
            throw new ServiceUnavailableException("No directory URL given");
        // Url throws IllegalArgumentException for a malformed URL. That exception is passed on,
        // not turned into a NamingException.
        if (new Url(providerUrl).getPrincipal() == null)
            throw new ServiceUnavailableException("The directory URL names no account");
        // Kept trimmed, with its principal and secret.
        this.providerUrl = providerUrl.trim();
    }

    /** The directory URL as configured, with its principal and secret. */
    public String getProviderUrl() {
        return providerUrl;
    }
}
