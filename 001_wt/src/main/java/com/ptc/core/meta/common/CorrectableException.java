package com.ptc.core.meta.common;

import wt.util.WTException;

/**
 * A failure the user can correct, such as an invalid value entered.
 */
public class CorrectableException extends WTException {
   private static final long serialVersionUID = 1;

   public CorrectableException(String message) {
      super(message);
   }

   /**
    * The message comes from the resource and key with the arguments; t is the cause.
    */
   public CorrectableException(Throwable t, String resource, String key, Object[] args) {
      super(t, resource, key, args);
   }
}
