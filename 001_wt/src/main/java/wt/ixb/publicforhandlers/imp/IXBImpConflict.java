/*
 * Holds one import conflict in final fields and turns it into text on demand: getMessage builds a
 * new WTMessage from the bundle name, key and inserts on each call, and toString puts the object
 * identity in front of that message's localized text when an identity is set.
 */
package wt.ixb.publicforhandlers.imp;

import java.io.Serializable;

import wt.util.WTMessage;

/**
 * A conflict found while importing an object: a localizable message (bundle, key, inserts),
 * the attribute and value concerned, the identity of the object and whether it can be resolved.
 */
public class IXBImpConflict implements Serializable {

   private final String resource;
   private final String key;
   /**
    * Inserts for the message's numbered placeholders, matched by position, so element 0 fills {0}.
    */
   private final Object[] params;
   private final String attributeName;
   private final String attributeValue;
   private final String objectId;
   private final boolean resolvable;

   public IXBImpConflict(String resource, String key, Object[] params, String attributeName, String attributeValue,
         String objectId, boolean resolvable) {
      this.resource = resource;
      this.key = key;
      this.params = params;
      this.attributeName = attributeName;
      this.attributeValue = attributeValue;
      this.objectId = objectId;
      this.resolvable = resolvable;
   }

   public IXBImpConflict(String resource, String key, Object[] params, String objectId, boolean resolvable) {
      // Leaves the attribute name and value null for conflicts not tied to one attribute.
      this(resource, key, params, null, null, objectId, resolvable);
   }

   public String getKey() {
      return key;
   }

   public Object[] getParams() {
      return params;
   }

   public String getAttributeName() {
      return attributeName;
   }

   public String getAttributeValue() {
      return attributeValue;
   }

   public String getObjectId() {
      return objectId;
   }

   public boolean isResolvable() {
      return resolvable;
   }

   public WTMessage getMessage() {
      return new WTMessage(resource, key, params);
   }

   public String toString() {
      // With objectId "part-1" this gives "part-1: " followed by the message text; a null objectId
      // gives the text alone.
      return (objectId == null ? "" : objectId + ": ") + getMessage().getLocalizedMessage();
   }
}
