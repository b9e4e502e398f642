/*
 * Parses a space-separated list of directory URLs. The first URL is split with java.net.URI into
 * principal, secret, host, port and path, and the rest are kept verbatim as alternates. The
 * constructor fills every field once. getProviderUrl rebuilds the first URL without its user info
 * and appends the alternates.
 */
package com.infoengine.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * A directory URL of the form "ldap://[principal[:secret]@]host[:port][/base]", optionally followed
 * by alternate (failover) URLs separated by spaces. The principal and secret are taken out of the
 * provider URL.
 */
public class Url {

    private final String host;
    private final int port;
    private final String principal;
    private final String secret;
    private final String providerUrl;
    private final String alternateProviderUrl;

    public Url(String url) {
        String[] urls = (url == null) ? new String[0] : url.trim().split("\\s+");
        if (urls.length == 0 || urls[0].length() == 0)
            throw new IllegalArgumentException("No URL given");
        try {
            URI uri = new URI(urls[0]);
            // The raw user info keeps its percent escapes, so an encoded colon (%3A) in the
            // principal is not taken as the separator; only the first literal colon splits
            // principal from secret.
            String userInfo = uri.getRawUserInfo();
            String user = null;
            String password = null;
            if (userInfo != null) {
                int colon = userInfo.indexOf(':');
                user = decode(colon < 0 ? userInfo : userInfo.substring(0, colon));
                password = (colon < 0) ? null : decode(userInfo.substring(colon + 1));
            }
            principal = user;
            secret = password;
            host = uri.getHost();
            String scheme = (uri.getScheme() == null) ? "ldap" : uri.getScheme();
            port = (uri.getPort() > 0) ? uri.getPort() : ("ldaps".equalsIgnoreCase(scheme) ? 636 : 389);
            String path = (uri.getRawPath() == null) ? "" : uri.getRawPath();
            providerUrl = scheme + "://" + host + ':' + port + path;
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URL: " + urls[0], e);
        }
        StringBuilder alternates = new StringBuilder();
        for (int i = 1; i < urls.length; i++) {
            if (alternates.length() > 0)
                alternates.append(' ');
            alternates.append(urls[i]);
        }
        alternateProviderUrl = (alternates.length() == 0) ? null : alternates.toString();
    }

    private static String decode(String s) {
        // Plus signs become %2B first, so URLDecoder keeps them as '+' rather than turning them
        // into spaces.
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getSecret() {
        return secret;
    }

    /** The URL without its principal and secret, followed by the alternates, if any. */
    public String getProviderUrl() {
        return (alternateProviderUrl == null) ? providerUrl : providerUrl + ' ' + alternateProviderUrl;
    }

    /** The failover URLs after the first, separated by spaces; null when there are none. */
    public String getAlternateProviderUrl() {
        return alternateProviderUrl;
    }

    @Override
    public String toString() {
        return getProviderUrl();
    }
}
