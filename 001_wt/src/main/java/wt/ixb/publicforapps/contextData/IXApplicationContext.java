/*
 * Defines a fixed set of named application contexts as constants, each optionally paired with one
 * sub-context. toString writes "NAME" or "NAME/SUB", and toIXApplicationContext parses that form
 * back. Equality and hashing use only the name, so a context with a sub-context equals its plain
 * constant.
 */
package wt.ixb.publicforapps.contextData;

import java.io.Serializable;

/**
 * The application an import or export runs for; a context may carry a sub-context (the replication mode).
 */
public final class IXApplicationContext implements Serializable {

   public static final IXApplicationContext BAC = new IXApplicationContext("BAC");
   public static final IXApplicationContext IMPORT_EXPORT_MANAGEMENT = new IXApplicationContext("IMPORT_EXPORT_MANAGEMENT");
   public static final IXApplicationContext INDEPENDENT_SYSTEM = new IXApplicationContext("INDEPENDENT_SYSTEM");
   public static final IXApplicationContext PDM_CONTEXT_REPLICATION = new IXApplicationContext("PDM_CONTEXT_REPLICATION");
   public static final IXApplicationContext SELECTIVEMODE = new IXApplicationContext("SELECTIVEMODE");
   public static final IXApplicationContext SYNCHRONIZED = new IXApplicationContext("SYNCHRONIZED");

   private final String name;
   private final IXApplicationContext subContext;

   private IXApplicationContext(String name) {
      this(name, null);
   }

   private IXApplicationContext(String name, IXApplicationContext subContext) {
      this.name = name;
      this.subContext = subContext;
   }

   /** This context, run in the given sub-context (a replication mode, ...). */
   public IXApplicationContext withSubContext(IXApplicationContext sub) {
      // Returns a new instance each time; the shared constant itself never changes.
      return new IXApplicationContext(name, sub);
   }

   public IXApplicationContext getSubContext() {
      return subContext;
   }

   /** The context a text ("NAME" or "NAME/SUBNAME", as toString writes it) names, or null. */
   public static IXApplicationContext toIXApplicationContext(String text) {
      if (text == null || text.length() == 0)
         return null;
      int slash = text.indexOf('/');
      // Example: "BAC/SYNCHRONIZED" has its slash at 3, so BAC is found and paired with
      // SYNCHRONIZED. An unknown first part gives null, and an unknown second part gives a null
      // sub-context.
      IXApplicationContext c = named(slash < 0 ? text : text.substring(0, slash));
      return c == null || slash < 0 ? c : c.withSubContext(named(text.substring(slash + 1)));
   }

   private static IXApplicationContext named(String name) {
      // Matches names exactly, case included, against the six constants only.
      for (IXApplicationContext c : new IXApplicationContext[] { BAC, IMPORT_EXPORT_MANAGEMENT, INDEPENDENT_SYSTEM,
            PDM_CONTEXT_REPLICATION, SELECTIVEMODE, SYNCHRONIZED })
         if (c.name.equals(name))
            return c;
      return null;
   }

   public String getName() {
      return name;
   }

   public boolean equals(Object o) {
      return o instanceof IXApplicationContext && ((IXApplicationContext) o).name.equals(name);
   }

   public int hashCode() {
      return name.hashCode();
   }

   public String toString() {
      // Only one level is written: a sub-context's own sub-context is left out.
      return subContext == null ? name : name + "/" + subContext.name;
   }
}
