package wt.fc;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import wt.meta.LocalizedValues;
import wt.util.LocalizableMessage;
import wt.util.WTInvalidParameterException;

/**
 * The base of the generated enumerated types. The values of a type are read from its resource
 * bundle: for each value VALUE the bundle holds "VALUE.value" (the internal value) and may hold
 * "VALUE.display", "VALUE.order", "VALUE.defaultValue", "VALUE.selectable",
 * "VALUE.shortDescription" and "VALUE.longDescription"; an entry keyed VALUE holding
 * LocalizedValues is read the same way. Instances are made only through the subclass's
 * factory, with the friendship key.
 */
public abstract class EnumeratedType implements wt.meta.EnumeratedType, LocalizableMessage, Serializable {

   static final long serialVersionUID = 1;
   private static final String RESOURCE = "wt.fc.fcResource";

   /** The key the generated factories must be given; only instantiateSet and subclasses use it. */
   protected static final int FRIENDSHIP_KEY = 132454321;

   private String value;
   private String display;
   private String shortDescription;
   private String longDescription;
   private int order;
   private boolean defaultValue;
   /**
    * Starts as selectable so that values made outside instantiateSet, such as dynamic ones, can be
    * chosen.
    */
   private boolean selectable = true;

   /** All the values of this type, in the default locale. */
   public abstract EnumeratedType[] getValueSet();

   protected abstract EnumeratedType[] valueSet();

   /** All the values of this type, displayed in the given locale. */
   protected abstract EnumeratedType[] getLocaleSet(Locale locale);

   /**
    * The factories pass FRIENDSHIP_KEY on to this check; any other key throws, so the only way to
    * make a value is through instantiateSet or a subclass that knows the key.
    */
   protected static void validateFriendship(int key) throws IllegalAccessException {
      if (key != FRIENDSHIP_KEY)
         throw new IllegalAccessException("Enumerated types are created only from their resource bundle");
   }

   /**
    * @return the value of the set whose internal value is the given string; none (null) for a
    *         null string, as a column with no value reads
    * @throws WTInvalidParameterException if there is none
    */
   protected static EnumeratedType toEnumeratedType(String value, EnumeratedType[] set) throws WTInvalidParameterException {
      // A null string maps to no value instead of failing, so an unset column reads back as null.
      if (value == null)
         return null;
      if (set != null) {
         for (int i = 0; i < set.length; i++)
            if (value.equals(set[i].value))
               return set[i];
      }
      // Reached when there is no match, including when the set is null; the first matching value
      // wins.
      throw new WTInvalidParameterException(RESOURCE, fcResource.INVALID_ENUM_VALUE, new Object[] { value });
   }

   /**
    * @param stringValue a stored value, "classname.VALUE" (see getStringValue)
    */
   public static EnumeratedType toEnumeratedType(String stringValue) throws WTInvalidParameterException {
      return EnumeratedTypeUtil.toEnumeratedType(stringValue);
   }

   /** @return the value of the enumerated type class whose internal value is the given string */
   public static EnumeratedType toEnumeratedType(String classname, String value) throws WTInvalidParameterException {
      return EnumeratedTypeUtil.toEnumeratedType(classname, value);
   }

   /** @return the value of the set marked as default, or null */
   protected static EnumeratedType defaultEnumeratedType(EnumeratedType[] set) {
      if (set != null) {
         // If several values are flagged as default, the first one in the set is returned.
         for (int i = 0; i < set.length; i++)
            if (set[i].defaultValue)
               return set[i];
      }
      return null;
   }

   /**
    * Builds the values of a type from its resource bundle, in the given locale (null: the
    * default one). A type whose bundle is missing has no values.
    *
    * @param factory the static factory of the type, taking the friendship key
    */
   protected static EnumeratedType[] instantiateSet(Method factory, String resource, Locale locale) throws Exception {
      ResourceBundle bundle;
      try {
         // A null locale means the JVM default locale.
         bundle = ResourceBundle.getBundle(resource, locale == null ? Locale.getDefault() : locale);
      }
      catch (MissingResourceException e) {
         // A missing bundle gives an empty set instead of an exception.
         return new EnumeratedType[0];
      }
      List<EnumeratedType> values = new ArrayList<EnumeratedType>();
      // The keys include those of parent bundles and come in no defined order, so callers sort the
      // values, for example with AscendingOnOrder.
      for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements();) {
         String key = keys.nextElement();
         Object entry = bundle.getObject(key);
         EnumeratedType type = null;
         // If a value is given both as "X.value" and as LocalizedValues under "X", two instances
         // are made.
         if (key.endsWith(".value")) {
            String name = key.substring(0, key.length() - ".value".length());
            // The factory must be static, since it is invoked with no receiver.
            type = (EnumeratedType) factory.invoke(null, new Object[] { Integer.valueOf(FRIENDSHIP_KEY) });
            type.value = String.valueOf(entry);
            type.display = string(bundle, name + ".display", type.value);
            type.shortDescription = string(bundle, name + ".shortDescription", null);
            type.longDescription = string(bundle, name + ".longDescription", null);
            // A non-numeric order throws NumberFormatException, and the whole set fails to load.
            type.order = Integer.parseInt(string(bundle, name + ".order", "0").trim());
            // The two flags parse differently. defaultValue is set only by "true", in any case.
            // selectable is cleared only by "false", so a value of "no" stays selectable.
            type.defaultValue = "true".equalsIgnoreCase(string(bundle, name + ".defaultValue", "false").trim());
            type.selectable = !"false".equalsIgnoreCase(string(bundle, name + ".selectable", "true").trim());
         }
         else if (entry instanceof LocalizedValues) {
            LocalizedValues props = (LocalizedValues) entry;
            type = (EnumeratedType) factory.invoke(null, new Object[] { Integer.valueOf(FRIENDSHIP_KEY) });
            type.value = key;
            type.display = props.getDisplay() == null ? key : props.getDisplay();
            type.shortDescription = props.getProperties().get("shortDescription");
            type.longDescription = props.getProperties().get("longDescription");
            String order = props.getProperties().get("order");
            type.order = order == null ? 0 : Integer.parseInt(order.trim());
            type.defaultValue = "true".equalsIgnoreCase(props.getProperties().get("defaultValue"));
            type.selectable = !"false".equalsIgnoreCase(props.getProperties().get("selectable"));
         }
         // Keys that are neither ".value" entries nor LocalizedValues, such as "X.display", are
         // attribute entries and make no value of their own.
         if (type != null)
            values.add(type);
      }
      return values.toArray(new EnumeratedType[values.size()]);
   }

   private static String string(ResourceBundle bundle, String key, String defaultValue) {
      try {
         // Entries that are not strings are turned into text with String.valueOf.
         return String.valueOf(bundle.getObject(key));
      }
      catch (MissingResourceException e) {
         return defaultValue;
      }
   }

   /** Gives a value made outside the bundle (a dynamic value) its internal value and display. */
   protected void setValue(String value) {
      this.value = value;
      // A dynamic value has no bundle display, so its internal value is shown.
      this.display = value;
   }

   public String getStringValue() {
      // For a class a.b.Color with the value RED this gives "a.b.Color.RED"; EnumeratedTypeUtil
      // splits it at the last dot.
      return getClass().getName() + "." + value;
   }

   public String getDisplay() {
      return display;
   }

   public String getDisplay(Locale locale) {
      // Looks up the same internal value in the locale's set and falls back to this instance's
      // display when it is not there.
      EnumeratedType local = sameIn(getLocaleSet(locale));
      return local == null ? display : local.display;
   }

   public String getLocalizedMessage(Locale locale) {
      return getDisplay(locale);
   }

   public String getShortDescription() {
      return shortDescription;
   }

   public String getShortDescription(Locale locale) {
      EnumeratedType local = sameIn(getLocaleSet(locale));
      return local == null ? shortDescription : local.shortDescription;
   }

   public String getLongDescription() {
      return longDescription;
   }

   public String getLongDescription(Locale locale) {
      EnumeratedType local = sameIn(getLocaleSet(locale));
      return local == null ? longDescription : local.longDescription;
   }

   public int getOrder() {
      return order;
   }

   public boolean isDefaultValue() {
      return defaultValue;
   }

   /** Whether the value is the default one; the default does not depend on the locale. */
   public boolean isDefaultValue(Locale locale) {
      return defaultValue;
   }

   public boolean isSelectable() {
      return selectable;
   }

   private EnumeratedType sameIn(EnumeratedType[] set) {
      if (set != null) {
         for (int i = 0; i < set.length; i++)
            if (set[i] != null && value != null && value.equals(set[i].value))
               return set[i];
      }
      return null;
   }

   /** The internal value. */
   public String toString() {
      return value;
   }

   public boolean equals(Object obj) {
      // Values of different classes are never equal, even with the same internal value; hashCode
      // uses only the value, which fits this rule.
      return obj != null && obj.getClass() == getClass() && value != null && value.equals(((EnumeratedType) obj).value);
   }

   public int hashCode() {
      return value == null ? 0 : value.hashCode();
   }
}
