package wt.identity;

import wt.util.LocalizableMessage;

/**
 * The display identifier of a revision: the version label, and the one-off version label after
 * a dash if there is one (e.g. "A" or "A-1").
 */
public class StandardRevisionDisplayIdentity extends DisplayIdentity {

   static final long serialVersionUID = 1;

   private final LocalizableMessage version;
   private final LocalizableMessage oneOffVersion;

   public StandardRevisionDisplayIdentity(LocalizableMessage version) {
      this(version, null);
   }

   public StandardRevisionDisplayIdentity(LocalizableMessage version, LocalizableMessage oneOffVersion) {
      this.version = version;
      this.oneOffVersion = oneOffVersion;
   }

   public LocalizableMessage getDisplayType() {
      // No type, so the localized message is the identifier alone.
      return null;
   }

   public LocalizableMessage getDisplayIdentifier() {
      // A null one-off label drops the dash, giving "A". With one-off "1" the result is "A-1".
      return new JoinedMessage(new LocalizableMessage[] { version, oneOffVersion }, new String[] { "-" });
   }
}
