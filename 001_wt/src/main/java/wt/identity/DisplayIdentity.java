package wt.identity;

import java.io.Serializable;
import java.util.Locale;

import wt.util.LocalizableMessage;

/**
 * How an object is named to users: its type (e.g. "Part") and its identifier (e.g.
 * "0001 - Bolt, A.1"). A subclass computes both for the object it is given.
 */
public abstract class DisplayIdentity implements LocalizableMessage, Serializable {

   static final long serialVersionUID = 1;

   protected Object object;

   /** Sets the object this identity names. */
   public void setObject(Object object) {
      this.object = object;
   }

   public Object getObject() {
      return object;
   }

   public abstract LocalizableMessage getDisplayType();

   public abstract LocalizableMessage getDisplayIdentifier();

   /** "type - identifier" in the given locale. */
   public String getLocalizedMessage(Locale locale) {
      LocalizableMessage type = getDisplayType();
      LocalizableMessage identifier = getDisplayIdentifier();
      String id = identifier == null ? "" : identifier.getLocalizedMessage(locale);
      // With no type only the identifier is given, and a null identifier counts as empty. For
      // example, type "Part" and identifier "0001" give "Part - 0001".
      return type == null ? id : type.getLocalizedMessage(locale) + " - " + id;
   }

   public String toString() {
      // Uses the default locale of the JVM.
      return getLocalizedMessage(Locale.getDefault());
   }
}
