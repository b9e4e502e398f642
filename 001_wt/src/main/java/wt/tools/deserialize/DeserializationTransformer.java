/*
 * Blocks deserialization of configured classes by making their readObject(ObjectInputStream) and
 * readExternal(ObjectInput) methods throw when entered. The class names come from the
 * wt.tools.deserialize.known.bad.classes property, read once when the class loads. getMethodFilter
 * returns a filter that accepts only those two methods, and only for listed classes, and null for
 * any other class. onMethodEntry repeats both checks before throwing
 * UnsupportedOperationException.
 */
package wt.tools.deserialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import wt.asm.trace.SimpleTraceTransformer;
import wt.log4j.LogR;
import wt.util.WTProperties;

public class DeserializationTransformer extends SimpleTraceTransformer {

   /**
    * Dotted class names as written in the property. The list is unmodifiable, and it is empty if
    * the property is unset, empty, or cannot be read. DeserializationCheck iterates it to
    * retransform classes that are already loaded.
    */
   final static List<String> blackList;

   static {
      List<String> badKnownClassList = new ArrayList<>();
      try {
         String classlist = WTProperties.getLocalProperties()
               .getProperty("wt.tools.deserialize.known.bad.classes", "");
         if (!classlist.isEmpty()) {
            StringTokenizer tokenizer = new StringTokenizer(classlist, ",");
            while (tokenizer.hasMoreElements()) {
               // Each token is trimmed, so "a.B, c.D" gives the two entries "a.B" and "c.D".
               badKnownClassList.add(tokenizer.nextToken().trim());
            }
         }
      }
      catch (Throwable t) {
         LogR.getLogger(DeserializationTransformer.class.getName()).error(
               "static initialization of DeserializationTransform encountered a problem " + t);
      }
      finally {
         // Assigned in finally so the final field is always set, even after a failure, keeping
         // whatever names were added before it.
         blackList = Collections.unmodifiableList(badKnownClassList);
      }
   }

   @Override
   public MethodFilter getMethodFilter(final ClassLoader loader, final String className) {
      // JVM internal names use slashes, so "a/b/C" becomes "a.b.C" to match the list entries.
      String dottedClassName = className.replace("/", ".");
      return blackList.contains(dottedClassName) ? ((access, name, desc) -> {return (validSignature(name, desc)) ? true : false;}) : null;
   }

   @Override
   public Object onMethodEntry(final String className, final String methodName, final String methodSignature) {
      final String dottedClassName = className.replace("/", ".");

      if (blackList.contains(dottedClassName) && validSignature(methodName, methodSignature)) {
         throw new UnsupportedOperationException("Deserialization not allowed for class " + className.replace('/', '.'));
      }
      return null;
   }

   @Override
   public void onMethodExit(Object context) {

   }

   /**
    * Matches both the name and the exact descriptor, so overloads with other parameter or return
    * types pass through.
    */
   boolean validSignature(final String methodName, final String methodSignature) {
      if ((methodName.equals("readObject")
            && methodSignature.equals("(Ljava/io/ObjectInputStream;)V"))
            || (methodName.equals("readExternal")
                  && methodSignature.equals("(Ljava/io/ObjectInput;)V"))) {
         return true;
      }
      return false;

   }

}
