package wt.identity;

import wt.fc.Named;
import wt.fc.NetFactor;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.WTIntrospectionException;
import wt.util.LocaleIndependentMessage;
import wt.util.LocalizableMessage;
import wt.util.WTStringUtilities;

/**
 * The default display identity: the type is the display name of the object's class, the
 * identifier its name (for a Named object) or else its object identifier (or, unstored, its class).
 */
public class StandardDisplayIdentity extends DisplayIdentity {

   static final long serialVersionUID = 1;

   private LocalizableMessage displayType;
   private LocalizableMessage displayIdentifier;

   public StandardDisplayIdentity() {
   }

   /**
    * An identity of the given type and identifier, as a delegate computed them; the resource and
    * key are those of the identifier's message, which already carries them.
    */
   public StandardDisplayIdentity(String resource, String key, LocalizableMessage type, LocalizableMessage identifier) {
      // Resource and key are not kept: only the type and identifier are used.
      this.displayType = type;
      this.displayIdentifier = identifier;
   }

   public LocalizableMessage getDisplayType() {
      // A type given to the constructor wins over one computed from the object.
      if (displayType != null)
         return displayType;
      // object must not be null here: getClass would throw NullPointerException.
      String classname = object.getClass().getName();
      if (object instanceof NetFactor) {
         // For a NetFactor the introspected display name is preferred. The conceptual class name
         // is the fallback when there is no display name or introspection fails.
         classname = ((NetFactor) object).getConceptualClassname();
         try {
            String display = ((NetFactor) object).getClassInfo().getDisplayName();
            if (display != null)
               return new LocaleIndependentMessage(display);
         }
         catch (WTIntrospectionException e) {
            // the class name below names the type
         }
      }
      // The fallback is the class name cut by WTStringUtilities.tail at '.'.
      return new LocaleIndependentMessage(WTStringUtilities.tail(classname, '.'));
   }

   public LocalizableMessage getDisplayIdentifier() {
      if (displayIdentifier != null)
         return displayIdentifier;
      // A Named object with a null name falls through to the object identifier.
      if (object instanceof Named && ((Named) object).getName() != null)
         return new LocaleIndependentMessage(((Named) object).getName());
      // A null object is not an instance of any of these, so it ends at the last step and is named
      // "null".
      if (object instanceof Persistable) {
         ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier((Persistable) object);
         // With no object identifier, for example on an unstored object, the class name names it.
         if (oid != null)
            return new LocaleIndependentMessage(oid.getStringValue());
      }
      // Not toString: a class's toString may itself be built from its display identity.
      return new LocaleIndependentMessage(object instanceof NetFactor ? ((NetFactor) object).getConceptualClassname() : object == null ? String.valueOf(object) : object.getClass().getName());
   }
}
