package wt.fc;

import wt.events.KeyedEvent;

/**
 * An event of the persistence service (PRE_STORE, POST_STORE, PRE_MODIFY, UPDATE, PRE_DELETE,
 * PRE_REMOVE, PRE_INSERT, ...); its target is the object or collection concerned.
 */
public class PersistenceManagerEvent extends KeyedEvent {

   static final long serialVersionUID = 1;

   /** Event types: before objects are stored, modified or deleted. */
   public static final String PRE_STORE = "PRE_STORE";
   public static final String PRE_MODIFY = "PRE_MODIFY";
   public static final String PRE_DELETE = "PRE_DELETE";

   /** The attributes the caller of a query will display (null: all), for INFLATE_RESULT events. */
   private final java.util.Collection displayAttributes;

   /**
    * No display attributes: per the field's rule, null stands for all attributes.
    */
   public PersistenceManagerEvent(String eventType, Object eventTarget) {
      this(eventType, eventTarget, null);
   }

   public PersistenceManagerEvent(String eventType, Object eventTarget, java.util.Collection displayAttributes) {
      super(eventType, eventTarget);
      this.displayAttributes = displayAttributes;
   }

   /** The query result the event is about (its target), or null when the target is none. */
   public QueryResult getQueryResult() {
      Object target = getEventTarget();
      // A single object, a collection or an array target gives null here, never an exception.
      return (target instanceof QueryResult) ? (QueryResult) target : null;
   }

   public java.util.Collection getDisplayAttributes() {
      return displayAttributes;
   }

   /** The link whose removal or change the event is about, when there is one. */
   private Link associatedLink;

   /**
    * The object the event is about (listeners get single-object events); null when the target is
    * a collection or a query result.
    */
   public Persistable getTarget() {
      Object target = getEventTarget();
      // Collection, array and query-result targets give null.
      return (target instanceof Persistable) ? (Persistable) target : null;
   }

   public Link getAssociatedLink() {
      return associatedLink;
   }

   public void setAssociatedLink(Link associatedLink) {
      this.associatedLink = associatedLink;
   }

   /** The objects of the event: the target's members when it is a collection, else the target. */
   public Object[] getOperableObjectArray() {
      Object target = getEventTarget();
      if (target instanceof wt.fc.collections.WTCollection)
         return ((wt.fc.collections.WTCollection) target).persistableCollection().toArray();
      // An array target is returned as is, not copied, so changes to it show in the event's
      // target.
      if (target instanceof Object[])
         return (Object[]) target;
      // A null target gives an empty array, so callers can loop without a null check.
      return target == null ? new Object[0] : new Object[] { target };
   }

   public static String generateEventKey(String eventType) {
      // Listeners register with this key, built from this class's name and the event type.
      return KeyedEvent.generateEventKey(PersistenceManagerEvent.class.getName(), eventType);
   }
}
