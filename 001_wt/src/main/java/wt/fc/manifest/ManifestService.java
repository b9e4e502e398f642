package wt.fc.manifest;

import wt.util.WTException;

/**
 * Processes transaction manifests.
 */
public interface ManifestService {

   /** Processes every directive of the manifest, in the order they were added. */
   public void processManifest(Manifest manifest) throws WTException;
}
