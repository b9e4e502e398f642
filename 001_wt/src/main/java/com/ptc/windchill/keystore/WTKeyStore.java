package com.ptc.windchill.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

/**
 * The keystore that holds the secret values of encrypted settings. A setting whose value starts with
 * "encrypted." names an entry of this store; the entry is a secret key whose bytes are the value
 * (UTF-8). The store is the PKCS12 file &lt;wt.home&gt;/conf/wt.keystore, opened with the password
 * given by the system property wt.keystore.password (none if unset).
 */
public class WTKeyStore {

    private static final String FILE = "conf" + File.separator + "wt.keystore";

    private final KeyStore store;
    private final char[] password;

    /**
     * @throws IOException if the keystore file cannot be read
     */
    public WTKeyStore(String wtHome) throws IOException {
        String pw = System.getProperty("wt.keystore.password");
        // An unset property gives an empty password, not null.
        password = pw == null ? new char[0] : pw.toCharArray();
        try (InputStream in = new FileInputStream(new File(wtHome, FILE))) {
            store = KeyStore.getInstance("PKCS12");
            // The same password opens the store and, in get, each key.
            store.load(in, password);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot load the keystore of " + wtHome, e);
        }
    }

    /** @return the value stored under the alias, or null if the store has no such entry */
    public String get(String alias) {
        try {
            Key key = store.getKey(alias, password);
            // A missing alias, or a key without an encoded form, gives null; the bytes are read as
            // UTF-8.
            return key == null || key.getEncoded() == null ? null : new String(key.getEncoded(), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // A key that cannot be recovered is reported like a missing entry, as null.
            return null;
        }
    }
}
