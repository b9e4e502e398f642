package wt.verification;

import wt.util.WTException;

/**
 * Thrown when an object read from an untrusted caller fails its verification.
 */
public class VerificationException extends WTException {
  static final long serialVersionUID = 1L;

  public VerificationException() {
    // The message is fixed, and no constructor takes a detail or cause.
    super("The object could not be verified.");
  }
}
