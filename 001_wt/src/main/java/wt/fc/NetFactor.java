package wt.fc;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;

/**
 * An object that knows its conceptual class and that class's introspection information.
 */
public interface NetFactor {

   /**
    * May differ from the runtime class: every subclass of Item returns Item's name.
    */
   public String getConceptualClassname();

   public ClassInfo getClassInfo() throws WTIntrospectionException;
}
