package wt.ixb.tuner;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.util.WTException;

/**
 * Applies mapping rules to documents before they are imported. A rule
 * mappingRules/COPY_AS (path, tag, value, newValue) changes, in the elements at the path (from
 * the root, "/" steps), the value of the child tag that matches value ("*" matches any value)
 * to newValue, where "*" stands for the old value.
 */
public class Tuner {

   private final IxbDocument rules;

   /**
    * With null rules, or rules without mappingRules, documents pass through unchanged.
    */
   public Tuner(IxbDocument rules, Object policy) {
      this.rules = rules;
   }

   /**
    * Changes the document in place and returns that same document.
    */
   public IxbDocument tuneXMLFile(IxbDocument doc) throws WTException {
      IxbElement mapping = rules == null ? null : rules.getElement("mappingRules");
      if (mapping == null)
         return doc;
      for (Enumeration en = mapping.getElements("COPY_AS"); en.hasMoreElements();) {
         IxbElement rule = (IxbElement) en.nextElement();
         String tag = rule.getValue("tag"), value = rule.getValue("value"), newValue = rule.getValue("newValue");
         // Rules without tag or newValue are skipped; a missing value matches any old value, like
         // "*".
         if (tag == null || newValue == null)
            continue;
         for (IxbElement e : find(doc, rule.getValue("path"))) {
            String old = e.getValue(tag);
            // Elements without the tag stay as they are. Every "*" in newValue becomes the old
            // value: "*_old" with "A" gives "A_old".
            if (old != null && (value == null || "*".equals(value) || value.equals(old)))
               e.setValue(tag, newValue.replace("*", old));
         }
      }
      return doc;
   }

   /**
    * Starts at the root and replaces the set with all children named by each step. With "a/b" it
    * returns every b under every a. Empty steps from leading or doubled "/" are skipped. A null or
    * empty path returns only the root, and a step with no match returns an empty list.
    */
   private static List<IxbElement> find(IxbElement root, String path) {
      List<IxbElement> found = new ArrayList<IxbElement>();
      found.add(root);
      if (path == null)
         return found;
      for (String step : path.split("/")) {
         if (step.length() == 0)
            continue;
         List<IxbElement> next = new ArrayList<IxbElement>();
         for (IxbElement e : found)
            for (Enumeration en = e.getElements(step); en.hasMoreElements();)
               next.add((IxbElement) en.nextElement());
         found = next;
      }
      return found;
   }
}
