package wt.util.xml.io;

import java.util.Vector;

import org.w3c.dom.Document;

/**
 * A callback of the writers and readers of DOM trees of objects, which adds or takes the elements
 * of the objects that come with the main one; its document, and the zip entries of the content
 * that goes with it.
 */
public interface DOMTreeStreamCallback {

    Document getDoc();

    void setDoc(Document doc);

    /**
     * A raw Vector of the zip entries of the content. Callers cast the elements.
     */
    Vector getZipEntryVector();

    void setZipEntryVector(Vector zipEntries);
}
