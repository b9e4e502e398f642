package wt.fc.dynamicenum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import wt.fc.EnumeratedType;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainer;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Gives the values of (dynamic) enumerated types.
 */
public class DynamicEnumerationHelper {

   /**
    * @param container the context the values are asked for; values are the same in every context
    * @param classname the enumerated type
    * @param selectableOnly leave out the values that are not selectable
    * @return the values, sorted by the comparator
    */
   public static SortedSet getSortedValueSet(WTContainer container, String classname, boolean selectableOnly, Comparator comparator)
         throws WTException {
      // The container is not used, and values added to containers are not included, only the
      // type's own. For a class a.b.Foo the static method Foo.getFooSet() is called.
      EnumeratedType[] values;
      try {
         Class type = Class.forName(classname);
         values = (EnumeratedType[]) type.getMethod("get" + type.getSimpleName() + "Set", new Class[0]).invoke(null, new Object[0]);
      }
      catch (Exception e) {
         // Any failure, such as a missing class, a missing method or a wrong return type, comes
         // out as WTException.
         throw new WTException(e);
      }
      // Values the comparator calls equal keep only the first. A null comparator uses natural
      // ordering.
      SortedSet set = new TreeSet(comparator);
      for (int i = 0; i < values.length; i++)
         if (!selectableOnly || values[i].isSelectable())
            set.add(values[i]);
      return set;
   }

   /**
    * The value of the enumerated type that the name gives in the container: one of the type's own
    * values, or one added to the container (see add); null when it is neither.
    */
   public static EnumeratedType getEnumeratedType(WTContainer container, String classname, String name) throws WTException {
      if (name == null)
         return null;
      // The type's own values are checked first, by toString, so an added value with the same name
      // resolves to the type's own value.
      for (EnumeratedType value : valueSet(classname))
         if (name.equals(value.toString()))
            return value;
      // Queries the container on every call that misses the type's own values.
      if (!addedValues(container, classname).contains(name))
         return null;
      try {
         Class type = Class.forName(classname);
         // For a.b.Foo this calls the static Foo.toFoo(name).
         return (EnumeratedType) type.getMethod("to" + type.getSimpleName(), String.class).invoke(null, name);
      }
      catch (Exception e) {
         throw new WTException(e);
      }
   }

   /** Adds the value to the enumerated type in the container (nothing when it is there already). */
   public static void add(WTContainer container, String classname, String name) throws WTException {
      // A name matching a value already there, own or added, is not saved again.
      if (getEnumeratedType(container, classname, name) != null)
         return;
      PersistenceHelper.manager.save(DynamicEnumerationValue.newDynamicEnumerationValue(
            wt.inf.container.WTContainerRef.newWTContainerRef(container), classname, name));
   }

   /**
    * The internal values (Strings) added to the enumerated type in the container.
    *
    * @param selectableOnly leave out the values that are not selectable (added values all are)
    */
   public static Enumeration getDynamicValueSet(WTContainer container, String classname, boolean selectableOnly) throws WTException {
      // Values come in query order. selectableOnly has no effect.
      return new Vector<String>(addedValues(container, classname)).elements();
   }

   /**
    * The enumerated types to which the container adds values, one FilteredDynamicEnumSet each.
    *
    * @param selectableOnly leave out the values that are not selectable (added values all are)
    */
   public static QueryResult getEnumeratedTypes(WTContainer container, boolean selectableOnly) throws WTException {
      // A TreeMap, so the sets come sorted by class name. Values within a type keep query order.
      java.util.Map<String, List<String>> byType = new java.util.TreeMap<String, List<String>>();
      for (DynamicEnumerationValue value : addedValueObjects(container, null)) {
         List<String> values = byType.get(value.getEnumClassname());
         if (values == null)
            byType.put(value.getEnumClassname(), values = new ArrayList<String>());
         values.add(value.getValue());
      }
      wt.fc.ObjectVector sets = new wt.fc.ObjectVector();
      for (java.util.Map.Entry<String, List<String>> entry : byType.entrySet())
         sets.addElement(new FilteredDynamicEnumSet(entry.getKey(), entry.getValue()));
      return new QueryResult(sets);
   }

   private static EnumeratedType[] valueSet(String classname) throws WTException {
      try {
         Class type = Class.forName(classname);
         return (EnumeratedType[]) type.getMethod("get" + type.getSimpleName() + "Set", new Class[0]).invoke(null, new Object[0]);
      }
      catch (Exception e) {
         throw new WTException(e);
      }
   }

   private static List<String> addedValues(WTContainer container, String classname) throws WTException {
      List<String> values = new ArrayList<String>();
      for (DynamicEnumerationValue value : addedValueObjects(container, classname))
         values.add(value.getValue());
      return values;
   }

   /** The values added in the container, to the enumerated type (or to any, when classname is null). */
   private static List<DynamicEnumerationValue> addedValueObjects(WTContainer container, String classname) throws WTException {
      QuerySpec spec = new QuerySpec(DynamicEnumerationValue.class);
      // Matches on the container's stored id, so the container must already be persisted.
      spec.appendWhere(new SearchCondition(DynamicEnumerationValue.class, "containerReference.key.id", SearchCondition.EQUAL,
            PersistenceHelper.getObjectIdentifier(container).getId()), new int[] { 0 });
      // A null classname leaves out the type filter, so values of every type are found.
      if (classname != null) {
         spec.appendAnd();
         spec.appendWhere(new SearchCondition(DynamicEnumerationValue.class, "enumClassname", SearchCondition.EQUAL, classname), new int[] { 0 });
      }
      List<DynamicEnumerationValue> values = new ArrayList<DynamicEnumerationValue>();
      for (QueryResult result = PersistenceHelper.manager.find(spec); result.hasMoreElements();)
         values.add((DynamicEnumerationValue) result.nextElement());
      return values;
   }
}
