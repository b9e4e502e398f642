package wt.org.electronicIdentity;

/**
 * Marks an object that may carry electronic signatures.
 */
public interface ElectronicallySignable {
}
