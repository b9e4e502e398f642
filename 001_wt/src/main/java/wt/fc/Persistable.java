package wt.fc;

/**
 * An object that can be stored in the datastore. Its PersistInfo carries the object identifier,
 * the stamps and the update count.
 */
public interface Persistable extends ObjectMappable, NetFactor {

   /**
    * Attribute name of the PersistInfo, as used in query paths such as
    * thePersistInfo.theObjectIdentifier.id.
    */
   public static final String PERSIST_INFO = "thePersistInfo";

   public String getConceptualClassname();

   public PersistInfo getPersistInfo();

   public void setPersistInfo(PersistInfo thePersistInfo);

   public String getType();

   /** The identity of the object, for display. */
   public default String getIdentity() {
      // Asked of IdentityFactory on each call; nothing is cached here.
      return wt.identity.IdentityFactory.getDisplayIdentity(this).toString();
   }
}
