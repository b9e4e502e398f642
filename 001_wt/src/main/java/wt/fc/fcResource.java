package wt.fc;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the persistence framework.
 */
@RBUUID("wt.fc.fcResource")
public class fcResource extends WTListResourceBundle {

   /**
    * {0} is the operation or the key, {1} and {2} the class and id of the object.
    */
   @RBEntry("The object no longer exists: {0} {1} {2}")
   public static final String OBJECT_NO_LONGER_EXISTS = "7";

   /**
    * Takes no arguments. The constant's value, not its name, is the key looked up in this bundle.
    * Callers pass it together with fcResource.class.getName(), as ForeignKeyExistenceDirective
    * does, so the value must stay unique here and must not change.
    */
   @RBEntry("The object is not persistent.")
   public static final String OBJECT_NOT_PERSISTENT = "9";

   /**
    * {0} is the role name, {1} the class of the link.
    */
   @RBEntry("\"{0}\" is not a valid role of \"{1}\".")
   public static final String INVALID_ROLE = "17";

   /**
    * {0} is the attribute, {1} the largest length allowed.
    */
   @RBEntry("The value of \"{0}\" is too long. The limit is {1} characters.")
   public static final String VALUE_TOO_LONG = "20";

   /**
    * {0} is the attribute.
    */
   @RBEntry("\"{0}\" cannot be set to null.")
   public static final String VALUE_REQUIRED = "22";

   /**
    * {0} is the attribute.
    */
   @RBEntry("\"{0}\" is part of the identity of a stored object and can only be changed by changing its identity.")
   public static final String IDENTITY_NOT_CHANGEABLE = "36";

   /**
    * {0} is the query key, {1} the number of objects found.
    */
   @RBEntry("The key {0} identifies {1} objects instead of one.")
   public static final String KEY_NOT_UNIQUE = "37";

   /**
    * {0} is the service interface.
    */
   @RBEntry("No service \"{0}\" is registered or started in this method server.")
   public static final String NO_SERVICE = "40";

   /**
    * {0} is the value.
    */
   @RBEntry("\"{0}\" is not a value of the enumerated type.")
   public static final String INVALID_ENUM_VALUE = "INVALID_ENUM_VALUE";

   /**
    * {0} is the class of a member, {1} the class every member must have.
    */
   @RBEntry("The collection holds a \"{0}\", which is not a \"{1}\".")
   public static final String INVALID_COLLECTION_MEMBER = "INVALID_COLLECTION_MEMBER";

   /**
    * {0} is the object, {1} the class of the link.
    */
   @RBEntry("\"{0}\" plays no role in the link \"{1}\".")
   public static final String OBJECT_NOT_FOR_LINK = "OBJECT_NOT_FOR_LINK";

   /**
    * {0} is the string or reference.
    */
   @RBEntry("\"{0}\" is not a valid reference.")
   public static final String INVALID_REFERENCE_STRING = "INVALID_REFERENCE_STRING";

   /**
    * {0} is the referring class, {1} its attribute, {2} the class referred to, {3} a row that
    * still refers.
    */
   @RBEntry("\"{2}\" objects cannot be removed: \"{0}\" objects still refer to them through \"{1}\" ({3}).")
   public static final String REFERENTIAL_INTEGRITY_DIRECTIVE_KEY = "REFERENTIAL_INTEGRITY_DIRECTIVE_KEY";

   /**
    * {0} is the object to remove, {1} the object that still refers to it.
    */
   @RBEntry("\"{0}\" cannot be removed: \"{1}\" still refers to it.")
   public static final String REFERENTIAL_INTEGRITY = "REFERENTIAL_INTEGRITY";

   /**
    * Takes no arguments. Keys mix numbers and names, and both forms are plain strings. Where an
    * entry has placeholders, callers fill them by position. The directive key above gets
    * referencing class, attribute, target class and first row found, in that order.
    */
   @RBEntry("The collection holds objects that were changed by someone else since they were read.")
   public static final String COLLECTION_CONTAINS_STALE = "COLLECTION_CONTAINS_STALE";
}
