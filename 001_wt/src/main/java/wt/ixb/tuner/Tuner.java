package wt.ixb.tuner;

/**
 * Applies a tuning document to an export or import.
 */
public class Tuner {
}
