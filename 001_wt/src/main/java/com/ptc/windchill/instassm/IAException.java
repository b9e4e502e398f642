package com.ptc.windchill.instassm;

/**
 * Thrown when the record of an installed assembly cannot be read.
 */
public class IAException extends Exception {
   private static final long serialVersionUID = 1L;

   public IAException(String message) {
      super(message);
   }

   /**
    * Keeps the underlying failure, such as an IOException, as the cause.
    */
   public IAException(String message, Throwable cause) {
      super(message, cause);
   }
}
