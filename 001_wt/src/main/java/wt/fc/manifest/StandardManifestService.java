/*
 * Runs a manifest's directives one after another in list order. The first directive that throws
 * stops processing, and the ones after it never run. Instances come from the factory method, which
 * initializes each one before returning it.
 */
package wt.fc.manifest;

import java.io.Serializable;

import wt.services.StandardManager;
import wt.util.WTException;

/**
 * The standard manifest service.
 */
public class StandardManifestService extends StandardManager implements ManifestService, Serializable {

   private static final long serialVersionUID = 1L;
   private static final String CLASSNAME = StandardManifestService.class.getName();

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public static StandardManifestService newStandardManifestService() throws WTException {
      StandardManifestService instance = new StandardManifestService();
      instance.initialize();
      return instance;
   }

   public void processManifest(Manifest manifest) throws WTException {
      for (ManifestDirective directive : manifest.getDirectives())
         directive.process();
   }
}
