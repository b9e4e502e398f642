/*
 * Presents a Vector of row objects and a Vector of column property names as a Swing-style table
 * model whose cells are WTAttribute wrappers. getValueAt first returns any value stored by
 * setValueAt for that cell. Otherwise it picks the row object, or, for a Vector row, the member
 * that carries the property, and initializes a fresh attribute for it in the model's locale.
 * getColumnName builds headers from a registered resource bundle and key, then a registered target
 * class, then introspection of the first row. Column classes are the nearest common superclass of
 * the per-row classes. The row and column vectors must be set before cells or headers are read,
 * and the counts report -1 while they are null.
 */
package wt.templateutil.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.event.TableModelListener;

import wt.enterprise.BasicTemplateProcessor;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.ReflectionHelper;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * This is an adapter class to look like a TableModel to Swing
 * 
 */
public class RowDataTableModel implements TableModelStub, AddColumn, TableHeaderSetter, ColumnIdentifier {
  /*
   * class/instance vars
   */
  private static final String RESOURCE = "wt.templateutil.table.tableResource";

  private static final String CLASSNAME = RowDataTableModel.class.getName();

  private static boolean VERBOSE = true;

  /**
   * One entry per row; an entry is either a single object or a Vector of objects that together
   * form the row.
   */
  private Vector rowDataObjects = null;

  /**
   * Column identifiers, each a property name; both headers and cell values are looked up by this
   * string.
   */
  private Vector tableColumns = null;

  /**
   * Returned by getWTAttribute and replaced through setWTAttribute; getValueAt does not read it.
   */
  private WTAttribute theWTAttribute = null;

  /**
   * Replaced by a new instance on each getValueAt call, so an attribute returned for one cell is
   * not changed by the next call.
   */
  private WTAttribute wtAttribute = new WTAttribute();

  private Locale locale = null;

  /**
   * Maps a column identifier to a fully qualified class name that is introspected for that
   * column's header.
   */
  private Properties targetClass = new Properties();

  /**
   * Together with resourceKey, maps a column identifier to a bundle name and key; a header uses
   * them only when both are present.
   */
  private Properties resourceBundle = new Properties();

  private Properties resourceKey = new Properties();

  /**
   * Values stored by setValueAt, column-major: element j is a Vector whose element i holds the
   * value for row i.
   */
  private Vector setValues = new Vector();

  // per class cache of property name -> has readable property
  private Map classCache = new HashMap();

  static {
    try {
      WTProperties properties = WTProperties.getLocalProperties();
      // The class-specific key, when present, overrides the general table flag; with neither key
      // set, verbose output is off.
      VERBOSE = properties.getProperty("wt.templateutil.table.verbose", false);
      VERBOSE = properties.getProperty("wt.templateutil.table.RowDataTableModel.verbose", VERBOSE);

    }
    catch (Throwable th) {
      th.printStackTrace(System.err);
      throw new ExceptionInInitializerError(th);
    }
  }


  public RowDataTableModel() {
    theWTAttribute = new WTAttribute();
  }


  public Vector getRowDataObjects() {
    return rowDataObjects;
  }


  public void setRowDataObjects(Vector vector) {
    rowDataObjects = vector;
  }


  public Vector getTableColumns() {
    return tableColumns;
  }


  public void setTableColumns(Vector vector) {
    tableColumns = vector;
  }


  public WTAttribute getWTAttribute() {
    return theWTAttribute;
  }


  public void setWTAttribute(WTAttribute value) throws WTPropertyVetoException {
    // Validation runs before assignment, so a rejected null leaves the current attribute in place.
    theWTAttributeValidate(value);
    theWTAttribute = value;
  }


  /**
   * The parameter shadows the field, so the veto event carries the field as the old value and the
   * rejected null as the new one.
   */
  private void theWTAttributeValidate(WTAttribute theWTAttribute) throws WTPropertyVetoException {
    if (theWTAttribute == null)
      throw new WTPropertyVetoException("wt.introspection.introspectionResource",
          "22",
          new Object[] { new PropertyDisplayName(CLASSNAME, "theWTAttribute") }, new PropertyChangeEvent(this,
              "theWTAttribute", this.theWTAttribute, theWTAttribute));
  }


  public void addTableModelListener(TableModelListener tablemodellistener) {
  }


  public Class getColumnClass(int i) {
    return getParentClass(getColumnClasses(i));
  }


  /**
   * Returns -1 rather than 0 when no column vector was set; trimming changes only the vector's
   * capacity, not its size.
   */
  public int getColumnCount() {
    if (getTableColumns() == null)
      return -1;
    getTableColumns().trimToSize();
    return getTableColumns().size();
  }


  public String getColumnName(int i) {
    // Headers are looked up by the column's name, so header settings registered under any other
    // identifier do not apply.
    return getColumnName(((String) getTableColumns().elementAt(i)));
  }


  public int getRowCount() {
    if (getRowDataObjects() == null)
      return -1;
    getRowDataObjects().trimToSize();
    return getRowDataObjects().size();
  }


  public Object getValueAt(int i, int j) {
    // newWTAttribute is the hook that decides the concrete attribute created for each cell.
    wtAttribute = newWTAttribute();
    Vector v = getSetValues();
    int m = -1;
    // m is the index of the last column with stored values, or -1 when nothing has been stored.
    if (!v.isEmpty())
      m = v.size() - 1;
    if (m >= j)
      if (v.elementAt(j) != null) {
        Vector w = (Vector) v.elementAt(j);
        // The last index of the last element is normally the last index, so this checks that row i
        // lies inside the stored column; a null entry falls through to the row data.
        if (w.lastIndexOf(w.lastElement()) >= i)
          if (w.elementAt(i) != null)
            return w.elementAt(i);
      }
    // With no stored value, the cell is derived from the row object and the column's property
    // name.
    Object theDataObject = getRowDataObjects().elementAt(i);
    String propertyName = getTableColumns().elementAt(j).toString();
    // Test cases:
    // classes with overlapping property names ("Name")
    // "Empty" rows (where theDataObject is Vector with one element, like Links)
    if (theDataObject instanceof Vector) {
      Vector vector = (Vector) theDataObject;
      // The first member whose class has a readable property of that name wins, then a Properties
      // member holding the key. For a row [a, b] where only b's class has a getter for the
      // property, b is used; if no member matches, the first member is used.
      for (int x = 0; x < vector.size(); x++) {
        Object o = vector.elementAt(x);
        // check if actual row visual object or class has this property
        if (classHasProperty(o.getClass(), propertyName)) {
          theDataObject = o;
          break;
        }
        else if(o instanceof Properties && ((Properties)o).getProperty(propertyName) != null) {
          theDataObject = o;
          break;
        }
      }

      // could not find any WTAttribute to display property from
      if (theDataObject instanceof Vector)
        theDataObject = vector.firstElement();
    }
    // The locale is passed as it stands and is null if setLocale was never called.
    getWtAttribute().setLocale(getLocale());
    getWtAttribute().init(theDataObject, propertyName);
    // Properties rows display the property value directly
    if(theDataObject instanceof Properties) {
      // A Properties row has no getter for the key, so after init the display object is set to the
      // raw property value.
      getWtAttribute().setDisplayObject(((Properties)theDataObject).getProperty(propertyName));
    }
    return getWtAttribute();
  }


  public boolean isCellEditable(int i, int j) {
    // Cells are reported read-only even though setValueAt still stores values that getValueAt
    // returns.
    return false;
  }


  public void removeTableModelListener(TableModelListener tablemodellistener) {
  }


  /**
   * Example on an empty store: setValueAt(x, 2, 1) grows the outer vector to size 2, puts a new
   * column vector at index 1, grows that to size 3 and stores x at index 2. getValueAt(2, 1) then
   * returns x, while getValueAt(0, 1) finds null and falls back to the row data.
   */
  public void setValueAt(Object obj, int i, int j) {
    Vector v = getSetValues();
    int m = -1;
    if (!v.isEmpty())
      m = v.size() - 1;
    // Column j lies beyond the stored range, so the outer vector is padded with nulls up to index
    // j.
    if (m < j) {
      if (v.size() <= j)
        v.setSize(j + 1);
      Vector w = new Vector();
      v.setElementAt(w, j);
      w.setSize(i + 1);
      w.setElementAt(obj, i);
    }
    else if (v.elementAt(j) == null) {
      Vector w = new Vector();
      v.setElementAt(w, j);
      w.setSize(i + 1);
      w.setElementAt(obj, i);
    }
    else {
      Vector w = (Vector) v.elementAt(j);
      // Growing the column vector keeps the earlier rows and pads the gap with nulls.
      if (w.size() <= i)
        w.setSize(i + 1);
      w.setElementAt(obj, i);
    }
  }


  /**
   * Only the NAME entry of the definition is kept, and the column vector must already exist.
   */
  public void addColumn(Properties columnDefinition) throws WTException {
    getTableColumns().addElement(columnDefinition.getProperty("NAME"));
  }


  public Object getIdentifier(int columnIndex) {
    return (String) getTableColumns().elementAt(columnIndex);
  }


  public void setHeaderFromResource(String resourceName, String resourceValue, Object columnIdentifier) {
    if (VERBOSE) {
      System.err.println("\n\nRowDataTableModel - setResourceName : resourceBundleName = " + resourceName);
      System.err.println("RowDataTableModel - setResourceName : resourceBundleKey = " + resourceValue);
      System.err.println("RowDataTableModel - setResourceName : columnId = " + columnIdentifier);
      System.err.println("\n\n");
    }
    // Stored under the column identifier; getColumnName finds them only when that identifier
    // equals the column's property name.
    resourceBundle.put(columnIdentifier, resourceName);
    resourceKey.put(columnIdentifier, resourceValue);
  }


  public void setHeaderFromTargetClass(String targetClassKey, Object columnIdentifier) {
    // getColumnName uses this only when no bundle and key pair is registered for the column.
    targetClass.put(columnIdentifier, targetClassKey);
  }


  /**
   * Collects one class per row for column i. It uses the attribute's display class, then the
   * introspected property type, and finally the row object's own class. If introspection fails,
   * the row object's own class is used.
   */
  public Vector getColumnClasses(int i) {
    // The result has one class per row in row order, so an empty row vector yields an empty
    // result.
    Vector v = getRowDataObjects();
    int j = v.size();
    Vector vector = new Vector();
    Object thisObj = null;
    ClassInfo classinfo = null;
    PropertyDescriptor propertydescriptor = null;
    Class theClass = null;
    for (int k = 0; k < j; k++) {
      thisObj = v.elementAt(k);
      String attributeName = getTableColumns().elementAt(i).toString();
      if (thisObj instanceof WTAttribute) {
        if (VERBOSE)
          System.err.println("RowDataTableModel - getColumnClasses : "
              + "currentObject instanceof wt.templateutil.WTAttribute");
        theClass = ((WTAttribute) thisObj).getDisplayClass();
      }
      else {
        if (VERBOSE)
          System.err.println("RowDataTableModel - getColumnClasses");
        classinfo = null;
        theClass = null;
        try {
          if (thisObj instanceof java.lang.Class) {
            // A row may itself be a Class, in which case that class is introspected rather than
            // java.lang.Class.
            classinfo = WTIntrospector.getClassInfo((Class) thisObj);
          }
          else {
            classinfo = WTIntrospector.getClassInfo(thisObj.getClass());
          }
        }
        catch (WTIntrospectionException wtintrospectionexception) {
          if (VERBOSE)
            wtintrospectionexception.printStackTrace();
        }
        if (classinfo != null)
        try {
          propertydescriptor = classinfo.getPropertyDescriptor(attributeName);
          theClass = propertydescriptor.getPropertyType();
        }
        catch (WTIntrospectionException wtintrospectionexception1) {
          propertydescriptor = null;
          theClass = null;
          wtintrospectionexception1.printStackTrace();
        }
      }
      if (theClass == null) {
        if (VERBOSE)
          System.err.println("RowDataTableModel - getColumnClasses : default case");
        theClass = thisObj.getClass();
      }
      if (VERBOSE)
        System.err.println("RowDataTableModel - getColumnClasses : " + "adding class = " + theClass.getName());
      vector.addElement(theClass);
    }
    return vector;
  }


  /**
   * Returns the nearest class in the first class's superclass chain that is assignable from the
   * classes in v. Example: [Integer, Double] builds the chain Integer, Number, Object; Double is
   * not an Integer, so the index moves to Number, which covers it, and Number is returned. The
   * index only moves upward, so classes checked earlier stay covered. v must contain at least one
   * class.
   */
  public Class getParentClass(Vector v) {
    Class theParent = (Class) v.elementAt(0);
    Class currentClass = null;
    int finalIndex = 0;
    Vector vector = new Vector();
    vector.addElement(theParent);
    while (theParent.getSuperclass() != null) {
      theParent = theParent.getSuperclass();
      vector.addElement(theParent);
    }
    v.trimToSize();
    int j = v.size();
    vector.trimToSize();
    int m = vector.size();
    for (int k = 1; k < j; k++) {
      // Once the index has passed the whole chain, the last chain entry is returned without
      // checking the remaining classes.
      if (finalIndex >= m)
        return (Class) vector.elementAt(m - 1);
      currentClass = (Class) v.elementAt(k);
      // move up the superclass chain until it also covers the current class
      for (int n = finalIndex; n < m; n++)
        if (!((Class) vector.elementAt(n)).isAssignableFrom(currentClass)) {
          finalIndex++;
        }
        else {
          break;
        }
    }
    return (Class) vector.elementAt(finalIndex);
  }


  public WTAttribute getWtAttribute() {
    return wtAttribute;
  }


  public void setLocale(Locale locale) {
    this.locale = locale;
  }


  public Locale getLocale() {
    return locale;
  }


  protected Vector getSetValues() {
    return setValues;
  }


  protected void setSetValues(Vector vector) {
    setValues = vector;
  }


  /**
   * Picks a header for a property name in this order: a registered bundle and key, the fixed
   * checkBox column, a registered target class, then the first row object. The chosen class is
   * introspected for the property's localized display name. If the class lacks the property, its
   * descendant classes are tried in order. Whenever no class info or descriptor is found, the
   * property name itself is the header.
   */
  public String getColumnName(String attributeName) {
    String currentName = null;
    Object theObjectToInspect = null;
    ClassInfo classinfo = null;
    PropertyDescriptor propertydescriptor = null;
    // Test cases:
    // "Empty" rows (where theDataObject is Vector with one element, like Links)
    try {
      if (VERBOSE) {
        System.err.println("RowDataTableModel - getColumnName : attribute = " + attributeName);
        System.err.println("RowDataTableModel - getColumnName : ResourceBundle = "
            + resourceBundle.getProperty(attributeName));
        System.err.println("RowDataTableModel - getColumnName : ResourceKey = "
            + resourceKey.getProperty(attributeName));
      }
      if (resourceBundle.getProperty(attributeName) != null && resourceKey.getProperty(attributeName) != null) {
        if (VERBOSE) {
          System.err.println("RowDataTableModel - getColumnName : Using ResourceBundle = "
              + resourceBundle.getProperty(attributeName));
          System.err.println("RowDataTableModel - getColumnName : Using ResourceKey = "
              + resourceKey.getProperty(attributeName));
        }
        currentName = BasicTemplateProcessor.getResourceString(resourceKey.getProperty(attributeName), getLocale(),
            resourceBundle.getProperty(attributeName), "--Entry Not Valid--");
        if (VERBOSE)
          System.err.println("RowDataTableModel - getColumnName : currentName = " + currentName);
        return currentName;

      }
      // The checkBox column, matched in any case, gets a non-breaking space as its header.
      if (attributeName.equalsIgnoreCase("checkBox"))
        return "&nbsp;";
      if (targetClass.getProperty(attributeName) != null) {
        Class theClass = null;
        try {
          theClass = Class.forName(targetClass.getProperty(attributeName));
          if (VERBOSE)
            System.err.println("RowDataTableModel - getColumnName : set target Class = " + theClass);
        }
        catch (ClassNotFoundException classnotfoundexception) {
          if (VERBOSE)
            classnotfoundexception.printStackTrace();
        }
        theObjectToInspect = theClass;
      }
      else {
        // Only the first row is inspected, so headers follow that row's classes; an empty row
        // vector throws ArrayIndexOutOfBoundsException, which the outer catch turns into the
        // property name.
        theObjectToInspect = getRowDataObjects().elementAt(0);
        if (theObjectToInspect instanceof Vector) {
          Vector vector = (Vector) theObjectToInspect;
          for (int size = 0; size < vector.size(); size++) {
            Object o = vector.get(size);
            try {
              if (WTIntrospector.getClassInfo(o.getClass()).getPropertyDescriptor(attributeName) != null) {
                theObjectToInspect = o;
                break;
              }
            }
            catch (WTIntrospectionException wte) {
              // do nothing
            }
          }
          if (theObjectToInspect instanceof Vector) {
            // look at first row object
            theObjectToInspect = ((Vector) theObjectToInspect).get(0);
          }
        }
        // From here on a Class is inspected, matching what the target-class branch produces.
        theObjectToInspect = theObjectToInspect.getClass();
        if (VERBOSE)
          System.err.println("RowDataTableModel - getColumnName : Neither custom option used");
      }
      try {
        if (theObjectToInspect instanceof java.lang.Class) {
          classinfo = WTIntrospector.getClassInfo((Class) theObjectToInspect);
        }
        else {
          classinfo = WTIntrospector.getClassInfo(theObjectToInspect.getClass());
        }
      }
      catch (WTIntrospectionException wtintrospectionexception) {
        if (VERBOSE)
          wtintrospectionexception.printStackTrace();
      }
      if (classinfo == null)
        return attributeName;
      try {
        propertydescriptor = classinfo.getPropertyDescriptor(attributeName);
      }
      catch (WTIntrospectionException wtintrospectionexception1) {
        if (VERBOSE)
          wtintrospectionexception1.printStackTrace();
        ClassInfo classInfos[];
        try {
          // The property is missing on this class, so its descendant classes are searched, and the
          // first that defines the property supplies the display name.
          classInfos = classinfo.getDescendentInfos();
        }
        catch (WTIntrospectionException wtintrospectionexception2) {
          if (VERBOSE)
            wtintrospectionexception2.printStackTrace();
          return attributeName;
        }
        int x = 0;
        while (x < classInfos.length) {
          try {
            propertydescriptor = classInfos[x].getPropertyDescriptor(attributeName);
            classinfo = classInfos[x];
            return ClassInfo.getPropertyDisplayName(propertydescriptor, getLocale());
          }
          catch (WTIntrospectionException wtintrospectionexception3) {
            if (VERBOSE)
              wtintrospectionexception3.printStackTrace();
          }
          x++;
        }
        return attributeName;
      }
      return ClassInfo.getPropertyDisplayName(propertydescriptor, getLocale());
    }
    catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
      if (VERBOSE)
        arrayindexoutofboundsexception.printStackTrace();
      return attributeName;
    }
  }


  protected WTAttribute newWTAttribute() {
    return new WTAttribute();
  }
  

  // checks whether the class has a read method for the property, cached per class
  private boolean classHasProperty(Class theClass, String propertyName) {
    // Entries are created per class on first use and stay for the life of this model instance.
    Map properties = (Map)classCache.get(theClass);
    if(properties == null) {
      properties = new HashMap();
      classCache.put(theClass, properties);
    }
    
    Boolean hasProperty = (Boolean)properties.get(propertyName);

    // no cache, use Reflection API
    if(hasProperty == null) {
      try {
        Method m = ReflectionHelper.getReadMethod(theClass, propertyName);
        if(m != null)
          hasProperty = Boolean.TRUE;
        else
          hasProperty = Boolean.FALSE;
      }
      catch(NoSuchMethodException ex) {
        hasProperty = Boolean.FALSE;
      }
      properties.put(propertyName, hasProperty);
    }

    return(hasProperty.booleanValue());
  }
}
