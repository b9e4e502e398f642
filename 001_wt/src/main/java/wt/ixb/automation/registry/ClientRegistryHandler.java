package wt.ixb.automation.registry;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.log4j.LogR;

/**
 * The registry of import/export handlers. The handlers are listed in handlers.properties beside
 * this class; each names, in its @ExportableType annotation, its kind ("Class" or "Attribute"),
 * the class it handles and its root tag.
 */
public class ClientRegistryHandler {

   private static final Logger logger = LogR.getLogger(ClientRegistryHandler.class.getName());
   private static final String REGISTRY = "handlers.properties";

   private static Map<String, String> classHandlersByTag;
   private static Map<String, String> classHandlersByClass;
   private static Map<String, String> attributeHandlersByClass;
   private static Map<String, String> classHandlersByTarget;

   private static synchronized void load() {
      // Loads once, on first use. Being synchronized, two first callers cannot both load, and
      // later callers wait until the maps are filled.
      if (classHandlersByTag != null)
         return;
      Map<String, String> byTag = new HashMap<String, String>(), byClass = new HashMap<String, String>(),
            attrs = new HashMap<String, String>(), byTarget = new HashMap<String, String>();
      Properties p = new Properties();
      try (InputStream in = ClientRegistryHandler.class.getResourceAsStream(REGISTRY)) {
         // A missing registry file leaves every map empty instead of failing; a read error is
         // logged and whatever was read is still used.
         if (in != null)
            p.load(in);
      }
      catch (Exception e) {
         logger.error("Cannot read the handler registry " + REGISTRY, e);
      }
      for (String name : p.stringPropertyNames()) {
         String handler = p.getProperty(name).trim();
         try {
            // Loaded without initializing, so a handler's static code does not run just to read
            // its annotation; any Throwable, such as a missing class, skips only that handler.
            ExportableType t = Class.forName(handler, false, ClientRegistryHandler.class.getClassLoader())
                  .getAnnotation(ExportableType.class);
            if (t == null)
               continue;
            // Only "Attribute" handlers are keyed by class alone; every other handler type is
            // treated as a class handler.
            if ("Attribute".equalsIgnoreCase(t.handlerType()))
               attrs.put(t.className().getName(), handler);
            else {
               // When two handlers name the same tag, class or target, the one read last wins, and
               // the order of the property names is not defined.
               if (t.rootTag().length() > 0)
                  byTag.put(t.rootTag(), handler);
               // A handler that names no class (only a root tag) handles no exported class.
               if (t.className() != Object.class)
                  byClass.put(t.className().getName(), handler);
               if (t.targetTagForExport().length() > 0)
                  byTarget.put(t.targetTagForExport(), handler);
            }
         }
         catch (Throwable e) {
            logger.debug("Handler " + handler + " is not available: " + e);
         }
      }
      // Set only after all four maps are filled, so through load() a caller sees either no maps or
      // all of them.
      classHandlersByTag = byTag;
      classHandlersByClass = byClass;
      attributeHandlersByClass = attrs;
      classHandlersByTarget = byTarget;
   }

   /** The class handler that exports all the objects of an export to the target (application) tag, or null. */
   public static String getClassHandlerForTarget(String targetTag) {
      load();
      return classHandlersByTarget.get(targetTag);
   }

   /** The name of the attribute handler registered for a client class (or interface) name, or null. */
   public String resolveHandlerName(String clientClassName) {
      load();
      return attributeHandlersByClass.get(clientClassName);
   }

   /** The class handler that imports elements of the given root tag, or null. */
   public static String getClassHandlerForTag(String tag) {
      load();
      return classHandlersByTag.get(tag);
   }

   /** The class handler that exports objects of the class, its superclasses or interfaces, or null. */
   public static String getClassHandlerForClass(Class<?> c) {
      load();
      for (Class<?> k = c; k != null; k = k.getSuperclass()) {
         String h = classHandlersByClass.get(k.getName());
         if (h != null)
            return h;
         for (Class<?> i : k.getInterfaces()) {
            h = getClassHandlerForClass(i);
            if (h != null)
               return h;
         }
      }
      return null;
   }
}
