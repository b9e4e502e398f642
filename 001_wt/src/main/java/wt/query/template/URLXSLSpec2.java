package wt.query.template;

import java.util.List;
import java.util.Vector;

import wt.util.WTPropertyVetoException;

/**
 * The form of a URL XSL spec that a report template stores.
 */
public class URLXSLSpec2 extends URLXSLSpec {

    static final long serialVersionUID = 1;

    public URLXSLSpec2(Vector urls) throws WTPropertyVetoException {
        super(urls);
    }

    public List getURLs() {
        // Returns the same Vector as getURL, so changes through it reach the spec.
        return getURL();
    }
}
