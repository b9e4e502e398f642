package wt.fc;

/**
 * Marks a persistent class as business information (as opposed to system data).
 */
public interface BusinessInformation {
}
