/*
 * Wraps one DOM element so that import/export code can read and build XML through slash-separated
 * paths. The private find walks each step from the wrapped element and takes the first child
 * element with that tag. When creating, it reuses existing steps but always appends a new element
 * for the last step, so repeated addValue calls with one tag make sibling elements. Readers return
 * null when a step is missing, and getElements and getValues return empty enumerations. store and
 * write serialize only this element's subtree through a JAXP Transformer, with indented output.
 */
package wt.ixb.impl.doc;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import wt.facade.ixb.IxbElement;
import wt.util.WTException;

/**
 * An import/export element over a JDK DOM element. Path tags ("a/b") name nested elements:
 * reading follows the first element of each step, writing creates the missing steps.
 */
public class IxbDomElement implements IxbElement {

   /**
    * Null only after the protected no-argument constructor; element() rejects that state, while
    * equals, hashCode and toString accept it.
    */
   protected Element element;

   public IxbDomElement(Element element) {
      this.element = element;
   }

   protected IxbDomElement() {
   }

   public Element getDomElement() {
      return element;
   }

   /**
    * Every DOM access except getDomElement, equals, hashCode and toString goes through here, so
    * those calls throw IllegalStateException until element is set.
    */
   protected Element element() {
      if (element == null)
         throw new IllegalStateException("The document has no root element");
      return element;
   }

   protected static IxbElement wrap(Element e) {
      // Mapping null to null lets each lookup return null for a missing path instead of an empty
      // wrapper.
      return e == null ? null : new IxbDomElement(e);
   }

   public String getTag() {
      return element().getTagName();
   }

   public IxbElement getParent() {
      Node p = element().getParentNode();
      // The root element's parent is the Document node, which is not an Element, so the root
      // reports no parent.
      return p instanceof Element ? wrap((Element) p) : null;
   }

   /**
    * Returns direct children only, skipping text and comment nodes; a null tag matches every child
    * element.
    */
   private static List<Element> children(Element e, String tag) {
      List<Element> l = new ArrayList<Element>();
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
         if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName())))
            l.add((Element) n);
      return l;
   }

   /** The element at the path, or null; with create, missing steps are added. */
   private Element find(String path, boolean create) {
      Element e = element();
      String[] steps = path.split("/");
      for (int i = 0; i < steps.length; i++) {
         // Empty steps are skipped, so "/a", "a/" and "a" find the same element, and an empty path
         // returns this element itself.
         if (steps[i].length() == 0)
            continue;
         List<Element> l = children(e, steps[i]);
         // Example: on <r><a><b/></a></r>, find("a/b", true) reuses the first <a> and appends a
         // second <b>, while find("a/b", false) returns the existing <b>.
         if (!l.isEmpty() && !(create && i == steps.length - 1))
            e = l.get(0);
         else if (create)
            e = (Element) e.appendChild(e.getOwnerDocument().createElement(steps[i]));
         else
            return null;
      }
      return e;
   }

   public IxbElement addElement(String tag) {
      return wrap(find(tag, true));
   }

   public IxbElement addElement(IxbElement child) {
      Element c = ((IxbDomElement) child).getDomElement();
      Document d = element().getOwnerDocument();
      // A node from another document is deep-copied into this one, so the returned wrapper holds
      // the copy and the passed child stays where it was.
      if (c.getOwnerDocument() != d)
         c = (Element) d.importNode(c, true);
      element().appendChild(c);
      return wrap(c);
   }

   public IxbElement addValue(String tag, String value) {
      // Always appends a new element at the last step; a null value leaves that element empty.
      Element e = find(tag, true);
      if (value != null)
         e.setTextContent(value);
      return wrap(e);
   }

   public IxbElement addValue(String tag, boolean value) {
      return addValue(tag, String.valueOf(value));
   }

   public IxbElement addValue(String tag, int value) {
      return addValue(tag, String.valueOf(value));
   }

   public IxbElement addValue(String tag, long value) {
      return addValue(tag, String.valueOf(value));
   }

   public IxbElement addValue(String tag, double value) {
      return addValue(tag, String.valueOf(value));
   }

   public void setValue(String tag, String value) {
      // Unlike addValue, this reuses the first existing element at the path, so repeated calls
      // overwrite one value rather than add siblings.
      Element e = find(tag, false);
      if (e == null)
         e = find(tag, true);
      e.setTextContent(value);
   }

   public void addAttribute(String name, String value) {
      element().setAttribute(name, value);
   }

   public String getAttribute(String name) {
      // Maps an absent attribute to null instead of the DOM's empty string, so absent and empty
      // values stay distinct.
      return element().hasAttribute(name) ? element().getAttribute(name) : null;
   }

   public IxbElement getElement(String tag) {
      return wrap(find(tag, false));
   }

   public Enumeration getElements() {
      List<IxbElement> l = new ArrayList<IxbElement>();
      for (Element e : children(element(), null))
         l.add(wrap(e));
      return Collections.enumeration(l);
   }

   public Enumeration getElements(String tag) {
      // Example: "a/b" finds the first <a> and lists all of its <b> children; without a slash,
      // direct children of this element are listed.
      int slash = tag.lastIndexOf('/');
      Element parent = slash < 0 ? element() : find(tag.substring(0, slash), false);
      List<IxbElement> l = new ArrayList<IxbElement>();
      if (parent != null)
         for (Element e : children(parent, tag.substring(slash + 1)))
            l.add(wrap(e));
      return Collections.enumeration(l);
   }

   public String getValue() {
      // Text content joins the text of all descendants, not only this element's own text node.
      return element().getTextContent();
   }

   public String getValue(String tag) {
      Element e = find(tag, false);
      return e == null ? null : e.getTextContent();
   }

   public Enumeration getValues(String tag) {
      List<String> l = new ArrayList<String>();
      for (Enumeration en = getElements(tag); en.hasMoreElements();)
         l.add(((IxbElement) en.nextElement()).getValue());
      return Collections.enumeration(l);
   }

   public Boolean getBooleanValue(String tag) {
      String v = getValue(tag);
      // Null only when the element is missing; trimmed text other than "true" in any case gives
      // false.
      return v == null ? null : Boolean.valueOf(v.trim());
   }

   public Integer getIntValue(String tag) {
      String v = getValue(tag);
      // Blank text gives null, but non-numeric text throws NumberFormatException.
      return v == null || v.trim().length() == 0 ? null : Integer.valueOf(v.trim());
   }

   public Long getLongValue(String tag) {
      String v = getValue(tag);
      return v == null || v.trim().length() == 0 ? null : Long.valueOf(v.trim());
   }

   /** Removes the element, a child (or deeper descendant) of this one, from its parent. */
   public void removeChildElement(IxbElement child) {
      Element c = ((IxbDomElement) child).getDomElement();
      // Detaches the node from whatever parent it has, without checking that the parent lies under
      // this element; a node that has no parent is left alone.
      if (c.getParentNode() != null)
         c.getParentNode().removeChild(c);
   }

   public String store(String dtd) throws WTException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      write(out, "UTF-8", dtd);
      try {
         return out.toString("UTF-8");
      }
      catch (UnsupportedEncodingException e) {
         throw new WTException(e);
      }
   }

   public void store(OutputStream out, String encoding) throws WTException {
      // A null encoding falls back to UTF-8, and no DOCTYPE is written.
      write(out, encoding == null ? "UTF-8" : encoding, null);
   }

   protected void write(OutputStream out, String encoding, String dtd) throws WTException {
      try {
         // A new identity Transformer is created per call; any failure, including a
         // TransformerException, is rethrown as WTException.
         Transformer t = TransformerFactory.newInstance().newTransformer();
         t.setOutputProperty(OutputKeys.ENCODING, encoding);
         t.setOutputProperty(OutputKeys.INDENT, "yes");
         // The DOCTYPE system id is written only for a non-empty dtd, so store("") emits none.
         if (dtd != null && dtd.length() > 0)
            t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtd);
         t.transform(new DOMSource(element()), new StreamResult(out));
      }
      catch (Exception e) {
         throw new WTException(e);
      }
   }

   public boolean equals(Object o) {
      // Equality is identity of the wrapped DOM node, so two wrappers of the same node are equal;
      // hashCode follows the same node.
      return o instanceof IxbDomElement && ((IxbDomElement) o).element == element;
   }

   public int hashCode() {
      return element == null ? 0 : element.hashCode();
   }

   public String toString() {
      return element == null ? "" : "<" + element.getTagName() + ">";
   }
}
