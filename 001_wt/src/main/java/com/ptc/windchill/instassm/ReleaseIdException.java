package com.ptc.windchill.instassm;

/**
 * Thrown when a release id is malformed or the installed releases cannot be read.
 */
public class ReleaseIdException extends Exception {
   private static final long serialVersionUID = 1L;

   public ReleaseIdException(String message) {
      super(message);
   }

   public ReleaseIdException(String message, Throwable cause) {
      // Keeps the parse failure, such as a NumberFormatException, as the cause.
      super(message, cause);
   }
}
