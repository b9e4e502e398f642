package wt.xml.io;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import wt.util.xml.XMLMechanismException;
import wt.util.xml.io.DOMTreeStreamCallback;

/**
 * A callback of a DOMTreeDecoder: once the main object is read, it is given each
 * "ancillaryObject" element of the tree to read the objects that came with it.
 */
public abstract class DOMTreeDecoderCallback implements DOMTreeStreamCallback {

    /**
     * Both fields stay null until their setters are called; the zip entries are held in a raw
     * Vector.
     */
    private Document doc;
    private Vector zipEntryVector;

    public Document getDoc() {
        return doc;
    }

    public void setDoc(Document doc) {
        this.doc = doc;
    }

    public Vector getZipEntryVector() {
        return zipEntryVector;
    }

    public void setZipEntryVector(Vector zipEntryVector) {
        this.zipEntryVector = zipEntryVector;
    }

    /**
     * Reads the ancillary object of the element.
     */
    public abstract void setNextElement(Element element) throws XMLMechanismException;
}
