package wt.facade.ixb;

import java.io.OutputStream;
import java.util.Enumeration;

import wt.util.WTException;

/**
 * An element of an import/export document: a tag with text, attributes and child elements.
 * A tag argument may be a path ("ObjectID/localId") that names nested elements.
 */
public interface IxbElement {

   public String getTag();

   public IxbElement getParent();

   public IxbElement addElement(String tag);

   public IxbElement addElement(IxbElement element);

   /**
    * Each addValue overload takes a tag, which may be a path, and a value of one type.
    */
   public IxbElement addValue(String tag, String value);

   public IxbElement addValue(String tag, boolean value);

   public IxbElement addValue(String tag, int value);

   public IxbElement addValue(String tag, long value);

   public IxbElement addValue(String tag, double value);

   /**
    * Unlike addValue, this declares no returned element.
    */
   public void setValue(String tag, String value);

   public void addAttribute(String name, String value);

   public String getAttribute(String name);

   public IxbElement getElement(String tag);

   public Enumeration getElements();

   public Enumeration getElements(String tag);

   public String getValue();

   public String getValue(String tag);

   public Enumeration getValues(String tag);

   /**
    * The boxed return types leave room for null where the tag has no value.
    */
   public Boolean getBooleanValue(String tag);

   public Integer getIntValue(String tag);

   public Long getLongValue(String tag);

   public void removeChildElement(IxbElement element);

   /** The element as XML text; a non-empty dtd is named in a DOCTYPE line. */
   public String store(String dtd) throws WTException;

   /**
    * Writes to the stream in the named encoding instead of returning text.
    */
   public void store(OutputStream out, String encoding) throws WTException;
}
