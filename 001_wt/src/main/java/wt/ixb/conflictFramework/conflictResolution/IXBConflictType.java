/*
 * A type-safe enumeration of the kinds of import conflict, with a fixed set of constants made
 * through a private constructor. Each kind is identified by its name string, which is also what
 * getName and toString return, so a kind prints the same as its constant's field name. equals and
 * hashCode depend on that name alone. A copy made by deserialization therefore equals its constant
 * and hashes alike, though it is a different instance, so == between such a copy and the constant
 * is false.
 */
package wt.ixb.conflictFramework.conflictResolution;

import java.io.Serializable;

/**
 * The kinds of import conflicts; a conflict of a kind is collected in the importer's conflict set.
 */
public final class IXBConflictType implements Serializable {

   /**
    * Each name string matches its field name exactly, including the DOES_NOT_EXISTS spelling. Code
    * that compares by getName depends on that text, and changing a string changes equality and
    * hashing for that kind.
    */
   public static final IXBConflictType ACTOR_ROLE_DOES_NOT_EXISTS = new IXBConflictType("ACTOR_ROLE_DOES_NOT_EXISTS");
   public static final IXBConflictType CONTAINER_DOES_NOT_EXIST = new IXBConflictType("CONTAINER_DOES_NOT_EXIST");
   public static final IXBConflictType EXISTING_OBJECT_ATTRIBUTE_CONFLICT = new IXBConflictType("EXISTING_OBJECT_ATTRIBUTE_CONFLICT");
   public static final IXBConflictType MULTIVALUE_PREFERENCE_WITH_SAME_IDENTITY_ALREADY_EXISTS = new IXBConflictType("MULTIVALUE_PREFERENCE_WITH_SAME_IDENTITY_ALREADY_EXISTS");
   public static final IXBConflictType NOT_AUTHORIZED = new IXBConflictType("NOT_AUTHORIZED");
   public static final IXBConflictType NO_READ_ACCESS_TO_CONTAINER = new IXBConflictType("NO_READ_ACCESS_TO_CONTAINER");
   public static final IXBConflictType OBJECT_ON_TARGET_HAS_BEEN_UPDATED = new IXBConflictType("OBJECT_ON_TARGET_HAS_BEEN_UPDATED");
   public static final IXBConflictType PARENT_OBJECT_DOES_NOT_EXIST = new IXBConflictType("PARENT_OBJECT_DOES_NOT_EXIST");
   public static final IXBConflictType PARENT_PREFERENCE_INSTANCE_DOES_NOT_EXIST = new IXBConflictType("PARENT_PREFERENCE_INSTANCE_DOES_NOT_EXIST");
   public static final IXBConflictType PREFERENCE_CATEGORY_DOES_NOT_EXIST = new IXBConflictType("PREFERENCE_CATEGORY_DOES_NOT_EXIST");
   public static final IXBConflictType PREFERENCE_CATEGORY_WITH_SAME_NAME_ALREADY_EXISTS = new IXBConflictType("PREFERENCE_CATEGORY_WITH_SAME_NAME_ALREADY_EXISTS");
   public static final IXBConflictType PREFERENCE_CLIENT_DOES_NOT_EXIST = new IXBConflictType("PREFERENCE_CLIENT_DOES_NOT_EXIST");
   public static final IXBConflictType PREFERENCE_CLIENT_WITH_SAME_NAME_ALREADY_EXISTS = new IXBConflictType("PREFERENCE_CLIENT_WITH_SAME_NAME_ALREADY_EXISTS");
   public static final IXBConflictType PREFERENCE_DEFINITION_DOES_NOT_EXIST = new IXBConflictType("PREFERENCE_DEFINITION_DOES_NOT_EXIST");
   public static final IXBConflictType PREFERENCE_DEFINITION_WITH_SAME_NAME_ALREADY_EXISTS = new IXBConflictType("PREFERENCE_DEFINITION_WITH_SAME_NAME_ALREADY_EXISTS");
   public static final IXBConflictType PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT = new IXBConflictType("PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT");
   public static final IXBConflictType PRINCIPAL_REF_PARTICIPANT_NOT_FOUND = new IXBConflictType("PRINCIPAL_REF_PARTICIPANT_NOT_FOUND");
   public static final IXBConflictType PRINCIPAL_REF_SECURED_INFO_CONFLICT = new IXBConflictType("PRINCIPAL_REF_SECURED_INFO_CONFLICT");
   public static final IXBConflictType PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED = new IXBConflictType("PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED");
   public static final IXBConflictType ROLE_DOES_NOT_EXISTS = new IXBConflictType("ROLE_DOES_NOT_EXISTS");
   public static final IXBConflictType STATE_DOES_NOT_EXISTS = new IXBConflictType("STATE_DOES_NOT_EXISTS");
   public static final IXBConflictType TASK_NAME_DOES_NOT_EXISTS = new IXBConflictType("TASK_NAME_DOES_NOT_EXISTS");
   public static final IXBConflictType TEAM_TEMPLATE_DOES_NOT_EXISTS = new IXBConflictType("TEAM_TEMPLATE_DOES_NOT_EXISTS");
   public static final IXBConflictType TRANSITION_DOES_NOT_EXISTS = new IXBConflictType("TRANSITION_DOES_NOT_EXISTS");
   public static final IXBConflictType VARIABLE_CLASS_DOES_NOT_EXISTS = new IXBConflictType("VARIABLE_CLASS_DOES_NOT_EXISTS");

   /**
    * The only state, never null because every instance is built from a literal, which equals and
    * hashCode rely on.
    */
   private final String name;

   private IXBConflictType(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   /**
    * Uses instanceof, so a null argument gives false rather than throwing.
    */
   public boolean equals(Object o) {
      return o instanceof IXBConflictType && ((IXBConflictType) o).name.equals(name);
   }

   public int hashCode() {
      return name.hashCode();
   }

   public String toString() {
      return name;
   }
}
