/*
 * Caches one instance per handler class name, creating it on first request through its no-argument
 * constructor. getHandler and getHandlers are synchronized, and getHandlers returns a copy of the
 * current instances.
 */
package wt.ixb.publicforhandlers;

import java.util.HashMap;
import java.util.Map;

import wt.util.WTException;

/**
 * Holds one instance of each attribute or class handler that an import or export uses.
 */
public class AttributeExporterImporterManager {

   private final Map<String, Object> handlers = new HashMap<String, Object>();

   public Object getAttributeExporterImporter(Class<?> handlerClass) throws WTException {
      return getHandler(handlerClass.getName());
   }

   public synchronized java.util.Collection<Object> getHandlers() {
      return new java.util.ArrayList<Object>(handlers.values());
   }

   public synchronized Object getHandler(String handlerClassName) throws WTException {
      Object h = handlers.get(handlerClassName);
      if (h == null) {
         try {
            // Any reflective failure is rethrown as WTException with the class name; nothing is
            // cached, so a later call tries again.
            h = Class.forName(handlerClassName).getDeclaredConstructor().newInstance();
         }
         catch (ReflectiveOperationException e) {
            throw new WTException(e, new wt.util.WTMessage("wt.ixb.publicforhandlers.ixbResource", "UNKNOWN_ATTRIBUTE_EXCEPTION",
                  new Object[] { handlerClassName, "" }));
         }
         handlers.put(handlerClassName, h);
      }
      return h;
   }
}
