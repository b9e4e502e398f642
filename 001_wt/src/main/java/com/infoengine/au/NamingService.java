package com.infoengine.au;

/**
 * The naming service: the directory that holds the configuration entries of the adapters.
 */
public final class NamingService {

    /** System property naming the directory provider URL of the naming service. */
    public static final String PROVIDER_PROPERTY = "com.infoengine.au.directoryProvider";

    private static final String DEFAULT_PROVIDER = "ldap://localhost:389/";

    private NamingService() {
    }

    /**
     * Returns the URL prefix of the naming service's directory, ending in '/', to which a
     * distinguished name is appended to address an entry.
     */
    public static String getDirectoryProvider() {
        String provider = System.getProperty(PROVIDER_PROPERTY, DEFAULT_PROVIDER);
        return provider.endsWith("/") ? provider : provider + '/';
    }
}
