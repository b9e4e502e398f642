/*
 * Wraps a JDK DOM Document and keeps the inherited element field pointing at its root, so element
 * calls on this object act on the root. The Document comes either from parsing a stream with
 * external DTDs and entities turned off, or from initialize, which document() calls on first use.
 * createRootElement and addRootElement then set the root, and store writes the tree to a file.
 */
package wt.ixb.impl.doc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.util.WTException;

/**
 * An import/export document held in a JDK DOM tree; it reads and writes as its root element.
 */
public class IxbDomDocument extends IxbDomElement implements IxbDocument {

   /**
    * Null until a stream is parsed or initialize runs.
    */
   private Document document;

   public IxbDomDocument() {
   }

   /** Reads a document; external DTDs named in it are not loaded. */
   public IxbDomDocument(InputStream in) throws WTException {
      try {
         // Any parse failure or builder setup failure becomes a WTException.
         document = builder().parse(in);
         element = document.getDocumentElement();
      }
      catch (Exception e) {
         throw new WTException(e);
      }
   }

   /**
    * Makes a new factory on each call. A parser that does not know one of these features fails
    * with an exception, which the callers wrap.
    */
   private static DocumentBuilder builder() throws Exception {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      return f.newDocumentBuilder();
   }

   /**
    * Drops any existing tree: the document is replaced by an empty one and the root is cleared.
    */
   public void initialize() throws WTException {
      try {
         document = builder().newDocument();
         element = null;
      }
      catch (Exception e) {
         throw new WTException(e);
      }
   }

   private Document document() {
      // Creates the empty document lazily. A failure becomes an IllegalStateException because the
      // callers declare no checked exception.
      if (document == null) {
         try {
            initialize();
         }
         catch (WTException e) {
            throw new IllegalStateException(e);
         }
      }
      return document;
   }

   /** The DOM document behind this document. */
   public Document getDom() {
      return document();
   }

   public IxbElement createElement(String tag) {
      return wrap(document().createElement(tag));
   }

   public void addRootElement(IxbElement root) {
      Element e = ((IxbDomElement) root).getDomElement();
      // A root made by another document is deep-copied into this one, and the copy, not the given
      // node, becomes the root.
      if (e.getOwnerDocument() != document())
         e = (Element) document.importNode(e, true);
      // A DOM document takes only one element child, so the old root is removed before the new one
      // is appended.
      if (element != null)
         document.removeChild(element);
      element = (Element) document.appendChild(e);
   }

   public IxbElement createRootElement(String tag) {
      IxbElement root = createElement(tag);
      addRootElement(root);
      // Returns this document rather than the new element; since element now points at the new
      // root, calls on the result act on it.
      return this;
   }

   /** Copies a DOM comment (of another document) under the root element. */
   public void addCommentByCopy(Object comment) {
      // Only the comment's text is taken: a new comment of this document is appended as the last
      // child of the element that element() returns. The argument must be an org.w3c.dom.Comment.
      element().appendChild(document().createComment(((Comment) comment).getData()));
   }

   public void store(File file, String dtd) throws WTException {
      // Overwrites the file as UTF-8 with the given DTD through the inherited write. The stream is
      // closed even on failure, and an IOException becomes a WTException.
      try (OutputStream out = new FileOutputStream(file)) {
         write(out, "UTF-8", dtd);
      }
      catch (java.io.IOException e) {
         throw new WTException(e);
      }
   }
}
