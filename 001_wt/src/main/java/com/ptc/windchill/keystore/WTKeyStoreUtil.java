package com.ptc.windchill.keystore;

import java.io.IOException;

import wt.util.WTProperties;

/**
 * Reads settings that may be kept in the keystore of &lt;wt.home&gt; instead of in plain text.
 */
public class WTKeyStoreUtil {

    /**
     * @return the value of the setting: the keystore entry under the alias when the setting names
     *         it (its value starts with "encrypted.") or is not set, else the plain value; null when
     *         neither gives one
     */
    public static String decryptProperty(String property, String alias, String wtHome) throws IOException {
        String value = WTProperties.getLocalProperties().getProperty(property);
        // Only a value starting with "encrypted." or an unset one is looked up in the keystore;
        // any other value is used as it stands.
        if (value != null && !value.startsWith("encrypted."))
            return value;
        if (wtHome == null)
            return null;
        try {
            // A set value is itself the name of the entry, so the alias is used only when the
            // setting is absent.
            return new WTKeyStore(wtHome).get(value != null ? value : alias);
        }
        catch (IOException e) {
            // no keystore in wt.home: the setting has no value
            return null;
        }
    }
}
