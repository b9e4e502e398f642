package wt.intersvrcom;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

import wt.httpgw.HTTPRequest;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Signs the URLs this site calls on other sites and checks the signature of the URLs other sites
 * call here: an HMAC-SHA256 of the query string (with the calling site's URL added as "site"),
 * keyed by the secret the sites share (property "wt.intersvrcom.URLAuthenticator.key"). Without a
 * key nothing is signed and no signed request is accepted.
 */
public class URLAuthenticator {

    /**
     * The shared secret is read from this property on every signing and every check, so a change
     * to it takes effect without a restart.
     */
    private static final String KEY_PROPERTY = "wt.intersvrcom.URLAuthenticator.key";

    /**
     * The URL with "site" (this site, when asked) and "sign" added to its query.
     */
    public static String sign(String url, boolean addSite) throws WTException {
        String signed = url;
        if (addSite) {
            // The site is added before the query is cut out, so it is covered by the signature.
            signed = signed + (signed.indexOf('?') < 0 ? "?" : "&") + "site=" + StandardInterSvrComService.LOCAL_URL;
        }
        int q = signed.indexOf('?');
        String query = (q < 0) ? "" : signed.substring(q + 1);
        return signed + (q < 0 ? "?" : "&") + "sign=" + hmac(query);
    }

    /**
     * Whether the request carries a valid signature of its query.
     */
    public static boolean checkAuthentication(HTTPRequest request) throws WTException {
        String query = request.getQueryString();
        // The last "&sign=" is taken, so a "sign" value that appears earlier in the query stays
        // part of the signed text.
        int s = query.lastIndexOf("&sign=");
        if (s < 0) {
            return false;
        }
        String given = query.substring(s + "&sign=".length());
        // MessageDigest.isEqual does not stop at the first differing byte, and it returns false
        // when the lengths differ.
        return MessageDigest.isEqual(hmac(query.substring(0, s)).getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8));
    }

    private static String hmac(String text) throws WTException {
        try {
            // With no key, this throws rather than signing, so sign and checkAuthentication both
            // fail with a WTException.
            String key = WTProperties.getLocalProperties().getProperty(KEY_PROPERTY);
            if (key == null || key.length() == 0) {
                throw new WTException("No key to sign site URLs with: " + KEY_PROPERTY + " is not set.");
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Hex.encodeHexString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (IOException e) {
            throw new WTException(e);
        }
        catch (GeneralSecurityException e) {
            throw new WTException(e);
        }
    }
}
