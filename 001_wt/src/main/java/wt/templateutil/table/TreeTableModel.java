/*
 * Resolves what each cell of a tree-structured table shows by picking, from a row's object, the
 * piece that carries the column's attribute. getValueAt first returns any value stored through
 * getSetValues, then unwraps TreeTableNode rows to their user object. When that object is a
 * Vector, it scans the elements for a Properties entry with the column's key or a class with a
 * matching read method, consulting classHasProperty. Depending on the outcome, the cell is the
 * node itself, a raw Vector, or the shared WTAttribute initialised with the chosen object, column
 * name and model locale.
 */
package wt.templateutil.table;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.introspection.ReflectionHelper;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.util.WTPropertyVetoException;

public class TreeTableModel extends RowDataTableModel implements Serializable {

  private static final String RESOURCE = "wt.templateutil.table.tableResource";
  private static final String CLASSNAME = TreeTableModel.class.getName();

  @SuppressWarnings("rawtypes")
  private Map classCache = new HashMap();

  public TreeTableModel() {
  }

  @Override
  public Object getValueAt(int row, int column) {
    Object colObj;
    Object rowObj;
    Object rtnObj = null;
    try {
      // A fresh WTAttribute is installed on every call, so each cell is handed a separate
      // attribute object.
      setWTAttribute(new WTAttribute());
    } catch (WTPropertyVetoException e) {
      e.printStackTrace();
    }
    // The column name is compared by value, so any stored String equal to "checkBox" matches.
    boolean checkboxColumn = "checkBox".equals(getTableColumns().elementAt(column));

    // Values set explicitly are held as one Vector per column, each indexed by row; a non-null
    // entry there wins over anything derived from the row object.
    Vector setValues = getSetValues();
    int setLastColumn = -1;
    if (!setValues.isEmpty()) {
      setLastColumn = setValues.size() - 1;
    }
    if (setLastColumn >= column && (setValues.elementAt(column) != null)) {
      Vector vec = (Vector) setValues.elementAt(column);
      int setLastRow = vec.size() - 1;
      if (setLastRow >= row && vec.elementAt(row) != null) {
        return vec.elementAt(row);
      }
    }

    rowObj = getRowDataObjects().elementAt(row);

    // One tree serves all attributes of a table; the column name
    // decides which part of the row object is shown.
    boolean isLineNumber;
    boolean isName;
    boolean isActions;
    boolean isSeeActions;
    boolean isQuantity;
    boolean isTraceCode;
    boolean isFindNumber;
    boolean isReferenceDesignator;
    boolean isStatusFamilyReplacement;
    String columnName = getTableColumns().elementAt(column).toString();

    TreeTableNode treetablenode = null;

    isName = columnName.equals("name");

    isActions = columnName.equals("actions");
    isSeeActions = columnName.equalsIgnoreCase("see actions");
    isQuantity = columnName.equals("quantity");
    isTraceCode = columnName.equals("traceCode");
    isLineNumber = columnName.equals("lineNumber");
    isFindNumber = columnName.equals("findNumber");
    isReferenceDesignator = columnName.equals("referenceDesignator");
    isStatusFamilyReplacement = columnName.equals("statusFamily_Replacement");

    // Column 0, checkbox and action columns keep the node itself, since those cells render the
    // tree node rather than its data.
    if (rowObj instanceof TreeTableNode && column != 0 && !checkboxColumn && !isActions && !isSeeActions) {
      treetablenode = (TreeTableNode) rowObj;
      rowObj = treetablenode.getUserObject();
    }

    // statusFamily_Replacement cells are given the whole Vector unchanged.
    if (rowObj instanceof Vector && isStatusFamilyReplacement) {
      return rowObj;
    }

    // Find the Object that has this column in its table.columns.
    boolean foundProperty = false;
    if (rowObj instanceof Vector) {
      Vector vec = (Vector) rowObj;
      for (int j = 0; j < vec.size(); j++) {
        colObj = vec.elementAt(j);
        Class clazz = colObj.getClass();
        if (colObj instanceof Properties) {
          Properties deferredObj = (Properties) colObj;
          String value = deferredObj.getProperty(columnName);
          if (value != null) {
            rowObj = colObj;
            foundProperty = true;
            break;
          }
        } else {
          // Masters are looked up as the matching WTPart or WTDocument class, so a column naming
          // an iteration attribute can still select the master element.
          if (colObj instanceof WTPartMaster) {
            clazz = WTPart.class;
          } else if (colObj instanceof WTDocumentMaster) {
            clazz = WTDocument.class;
          }
        }

        // Don't take TreeTableNodes or Vectors, so rowObj may stay a
        // Vector and the TreeTableNode is used below.
        if (colObj instanceof TreeTableNode || colObj instanceof Vector) {
          continue;
        }

        if (classHasProperty(clazz, columnName)) {
          rowObj = colObj;
          foundProperty = true;
          break;
        }
      }

      // Still a Vector here means no element matched; with a node present, a referenceDesignator
      // cell returns the node, while other columns get an attribute initialised on the whole
      // Vector.
      if (rowObj instanceof Vector && treetablenode != null && !isQuantity && !isTraceCode && !isLineNumber && !isFindNumber) {
        if (foundProperty || isReferenceDesignator) {
          rtnObj = treetablenode;
        } else {
          getWTAttribute().setLocale(getLocale());
          getWTAttribute().init(rowObj, columnName);
          rtnObj = getWTAttribute();
        }
      } else if (rowObj instanceof Vector) {
        // Without a node, or for quantity, trace code, line number and find number columns, the
        // first element stands in as the row object.
        rowObj = vec.firstElement();
      }
    }
    if (rowObj instanceof TreeTableNode && (column == 0 || isActions || isSeeActions)) {
      return rowObj;
    } else if (rtnObj != null) {
      return rtnObj;
    }

    getWTAttribute().setLocale(getLocale());
    getWTAttribute().init(rowObj, columnName);

    // A Properties value for this column overrides the attribute's display object.
    if (rowObj instanceof Properties) {
      String value = ((Properties) rowObj).getProperty(columnName);
      if (value != null) {
        getWTAttribute().setDisplayObject(value);
      }
    }

    return getWTAttribute();
  }

  /**
   * Answers whether class1 has a read method for the column, caching the answer per class and
   * column; on a lookup that finds a method, that method is also stored on the current
   * WTAttribute.
   */
  private boolean classHasProperty(Class class1, String param2Column) {

    Boolean value = null;
    Map methods = (Map) classCache.get(class1);

    if (methods == null) {
      methods = new HashMap();
      classCache.put(class1, methods);
    }
    value = (Boolean) methods.get(param2Column);

    // These column names might mistakenly find a read method, so they
    // are always treated as not being a property of the class.
    if (value == null && (param2Column.equalsIgnoreCase("referenceDesignator")
        || param2Column.equalsIgnoreCase("supplierPreference")
        || param2Column.equalsIgnoreCase("partInstance")
        || param2Column.equalsIgnoreCase("designationSet")
        || param2Column.equalsIgnoreCase("statusFamily_Change")
        || param2Column.equalsIgnoreCase("replacementType")
        || param2Column.equalsIgnoreCase("statusFamily_General")
        || param2Column.equalsIgnoreCase("statusFamily_Share")
        || param2Column.equalsIgnoreCase("statusFamily_Replacement")
        || param2Column.equalsIgnoreCase("statusFamily_Note")
        || param2Column.equalsIgnoreCase("statusFamily_DocStructure")
        || param2Column.equalsIgnoreCase("minmaxWarning"))) {
      value = Boolean.FALSE;
      methods.put(param2Column, value);
    }

    if (value == null) {
      try {
        Method method = ReflectionHelper.getReadMethod(class1, param2Column);
        if (method != null) {
          getWTAttribute().setMethod(method);
          value = Boolean.TRUE;
        } else {
          value = Boolean.FALSE;
        }
      } catch (NoSuchMethodException e) {
        value = Boolean.FALSE;
      }
      methods.put(param2Column, value);
    }
    return value.booleanValue();
  }

}
