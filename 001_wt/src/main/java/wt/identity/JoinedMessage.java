package wt.identity;

import java.io.Serializable;
import java.util.Locale;

import wt.util.LocalizableMessage;

/**
 * A message made of parts, each localized and put one after the other, with a separator
 * before each part after the first; a null part and its separator are left out.
 */
class JoinedMessage implements LocalizableMessage, Serializable {

   static final long serialVersionUID = 1;

   private final LocalizableMessage[] parts;
   private final String[] separators;

   /** @param separators separators[i] goes before parts[i + 1] */
   JoinedMessage(LocalizableMessage[] parts, String[] separators) {
      this.parts = parts;
      this.separators = separators;
   }

   public String getLocalizedMessage(Locale locale) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < parts.length; i++) {
         if (parts[i] == null)
            continue;
         // A separator is added only once something has been written, so a leading null part
         // leaves no separator. For example, parts {null, "1", "2"} with {"-", "."} give "1.2". A
         // part that localizes to "" also suppresses the separator before the next part.
         if (i > 0 && sb.length() > 0)
            sb.append(separators[i - 1]);
         sb.append(parts[i].getLocalizedMessage(locale));
      }
      return sb.toString();
   }

   public String toString() {
      return getLocalizedMessage(Locale.getDefault());
   }
}
