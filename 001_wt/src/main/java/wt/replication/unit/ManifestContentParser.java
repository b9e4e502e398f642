package wt.replication.unit;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import wt.util.WTException;

/**
 * Enumerates the items a manifest lists (its metadata_urlN and content_urlN elements) as
 * UnitContentSelectedData: metadata documents first, then content files.
 */
public class ManifestContentParser implements Enumeration {

    private final Vector items = new Vector();
    /**
     * Items are collected once in the constructor and the index only moves forward, so an instance
     * enumerates only once.
     */
    private int index;

    public ManifestContentParser(InputStream in) throws WTException {
        org.w3c.dom.Document document = ManifestBasicParser.parse(in);
        // The order of these two calls makes metadata items come before content items.
        collect(document.getElementsByTagName(Manifest.UNIT_METADATA), Manifest.UNIT_METADATA_URL, "descriptor");
        collect(document.getElementsByTagName(Manifest.UNIT_CONTENT), Manifest.UNIT_CONTENT_URL, "streamId");
    }

    /**
     * Metadata items take their path from the "descriptor" attribute, content items from
     * "streamId".
     */
    private void collect(NodeList lists, String prefix, String pathAttribute) {
        for (int i = 0; i < lists.getLength(); i++) {
            NodeList children = lists.item(i).getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Node child = children.item(j);
                // Children are matched by name prefix, so metadata_url1, metadata_url2 and so on
                // all count. Text nodes and other elements are skipped.
                if (child instanceof Element && child.getNodeName().startsWith(prefix)) {
                    Element e = (Element) child;
                    // DOM getAttribute returns "" for a missing attribute, so none of these values
                    // is null.
                    items.addElement(new UnitContentSelectedData(e.getTextContent().trim(), e.getAttribute("fileName"),
                        e.getAttribute("description"), e.getAttribute(pathAttribute), e.getAttribute(Manifest.UFID)));
                }
            }
        }
    }

    public boolean hasMoreElements() {
        return index < items.size();
    }

    public Object nextElement() {
        if (index >= items.size()) {
            throw new NoSuchElementException(ManifestContentParser.class.getName());
        }
        return items.elementAt(index++);
    }
}
