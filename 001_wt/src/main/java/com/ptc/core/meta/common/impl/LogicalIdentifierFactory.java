package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.Identifier;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.IllegalFormatException;
import com.ptc.core.meta.common.TypeIdentifier;

import wt.util.WTException;

/**
 * Builds identifiers from logical (internal) names and checks those names.
 */
public class LogicalIdentifierFactory implements IdentifierFactory {
   private static final String ATTRIBUTE_PREFIX = "IBA|";

   /** The type of a type name (plain or "WCTYPE|" and the name). */
   public Identifier get(String name) throws IllegalFormatException {
      return new WCTypeIdentifier(name);
   }

   /** The attribute of the name (plain or "IBA|" and the name) in the type. */
   public Identifier get(String attributeName, TypeIdentifier context) throws IllegalFormatException {
      // "IBA|weight" and "weight" give the same attribute; only one leading prefix is removed.
      String name = attributeName.startsWith(ATTRIBUTE_PREFIX) ? attributeName.substring(ATTRIBUTE_PREFIX.length()) : attributeName;
      return new WCAttributeTypeIdentifier(name, context);
   }

   public Identifier[] get(String[] attributeNames, String context) throws WTException {
      // The context may be plain or in "WCTYPE|" form; every attribute shares this one type.
      TypeIdentifier type = new WCTypeIdentifier(context);
      // An empty names array gives an empty result; a null entry throws NullPointerException.
      Identifier[] identifiers = new Identifier[attributeNames.length];
      for (int i = 0; i < identifiers.length; i++)
         identifiers[i] = get(attributeNames[i], type);
      return identifiers;
   }

   /**
    * An internal name is not empty, starts with a letter or digit and holds only letters, digits,
    * '.', '_' and '-'.
    */
   public static void validateInternalName(String internalName) throws WTException {
      if (internalName == null || internalName.length() == 0) {
         throw new WTException("Internal name must not be empty");
      }
      // The first character is checked on its own, so "-a" and ".a" are rejected though '-' and
      // '.' may follow.
      if (!Character.isLetterOrDigit(internalName.charAt(0))) {
         throw new WTException("Internal name \"" + internalName + "\" must start with a letter or digit");
      }
      for (int i = 0; i < internalName.length(); i++) {
         char c = internalName.charAt(i);
         // isLetterOrDigit accepts any Unicode letter or digit, not just ASCII.
         if (!Character.isLetterOrDigit(c) && c != '.' && c != '_' && c != '-') {
            throw new WTException("Internal name \"" + internalName + "\" holds the invalid character '" + c + "'");
         }
      }
   }
}
