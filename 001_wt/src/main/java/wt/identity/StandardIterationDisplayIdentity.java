package wt.identity;

import wt.util.LocalizableMessage;

/**
 * The display identifier of an iteration: the version label, the one-off version label after a
 * dash if there is one, and the iteration label after a dot (e.g. "A.1" or "A-1.2").
 */
public class StandardIterationDisplayIdentity extends DisplayIdentity {

   static final long serialVersionUID = 1;

   private final LocalizableMessage version;
   private final LocalizableMessage oneOffVersion;
   private final LocalizableMessage iteration;

   public StandardIterationDisplayIdentity(LocalizableMessage version, LocalizableMessage iteration) {
      this(version, null, iteration);
   }

   public StandardIterationDisplayIdentity(LocalizableMessage version, LocalizableMessage oneOffVersion, LocalizableMessage iteration) {
      this.version = version;
      this.oneOffVersion = oneOffVersion;
      this.iteration = iteration;
   }

   public LocalizableMessage getDisplayType() {
      // No type, so DisplayIdentity.getLocalizedMessage gives the identifier alone.
      return null;
   }

   public LocalizableMessage getDisplayIdentifier() {
      // Null parts are left out with their separator. Version "A" with no one-off and iteration
      // "1" gives "A.1". "A", "1" and "2" give "A-1.2".
      return new JoinedMessage(new LocalizableMessage[] { version, oneOffVersion, iteration }, new String[] { "-", "." });
   }
}
