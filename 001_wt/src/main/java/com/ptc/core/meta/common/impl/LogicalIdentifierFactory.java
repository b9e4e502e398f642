package com.ptc.core.meta.common.impl;

import wt.util.WTException;

/**
 * Builds identifiers from logical (internal) names and checks those names.
 */
public class LogicalIdentifierFactory {

   /**
    * An internal name is not empty, starts with a letter or digit and holds only letters, digits,
    * '.', '_' and '-'.
    */
   public static void validateInternalName(String internalName) throws WTException {
      if (internalName == null || internalName.length() == 0) {
         throw new WTException("Internal name must not be empty");
      }
      if (!Character.isLetterOrDigit(internalName.charAt(0))) {
         throw new WTException("Internal name \"" + internalName + "\" must start with a letter or digit");
      }
      for (int i = 0; i < internalName.length(); i++) {
         char c = internalName.charAt(i);
         if (!Character.isLetterOrDigit(c) && c != '.' && c != '_' && c != '-') {
            throw new WTException("Internal name \"" + internalName + "\" holds the invalid character '" + c + "'");
         }
      }
   }
}
