package wt.fc.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The directives recorded during a transaction, processed together before it completes.
 */
public class Manifest implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Processed in the order added.
    */
   private final List<ManifestDirective> directives = new ArrayList<ManifestDirective>();

   public void addDirective(ManifestDirective directive) {
      directives.add(directive);
   }

   /**
    * Returns the live list: adding to it adds directives.
    */
   public List<ManifestDirective> getDirectives() {
      return directives;
   }
}
