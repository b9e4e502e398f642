package wt.verification;

import java.io.ObjectInput;

/**
 * Holds, for the current thread, the object input stream that is being read from an untrusted
 * caller (null when the current input is trusted), so that the objects read from it can be
 * checked.
 */
public final class ObjectInputTrust {

  /**
   * Each thread sees only its own stream, so concurrent requests on different threads never share
   * one.
   */
  private static final ThreadLocal<ObjectInput> untrustedObjectInput = new ThreadLocal<ObjectInput>();

  private ObjectInputTrust() {
  }

  public static ObjectInput getUntrustedObjectInput() {
    return untrustedObjectInput.get();
  }

  public static void setUntrustedObjectInput(ObjectInput objectInput) {
    // Null removes the entry instead of storing null. get still returns null afterwards, and a
    // pooled thread keeps no reference to a finished stream.
    if (objectInput == null)
      untrustedObjectInput.remove();
    else
      untrustedObjectInput.set(objectInput);
  }
}
