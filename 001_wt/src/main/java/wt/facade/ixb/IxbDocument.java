package wt.facade.ixb;

/**
 * An import/export document: it holds one root element, and reads and writes as that element.
 */
public interface IxbDocument extends IxbElement {

   /**
    * Creates the document's one root element with the tag.
    */
   public IxbElement createRootElement(String tag);
}
