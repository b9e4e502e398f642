package wt.pds;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import wt.fc.ObjectTable;
import wt.introspection.ClassInfo;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.query.ColumnExpression;
import wt.query.ConstantExpression;
import wt.query.FromClause;
import wt.util.WTException;

/**
 * Selects the class name of one FROM table as a constant column and reads it back as a String.
 */
public class ClassNameItemBuilder implements ItemBuilder, Serializable {

  private static final String RESOURCE = "wt.pds.pdsResource";

  private static final String CLASSNAME = ClassNameItemBuilder.class.getName();

  private int[] fromIndicies;

  /**
   * Set only by createPersistentRetrieve. Calling build before that, or after reset, fails on the
   * null result set.
   */
  private transient ResultSet resultSet;

  private transient int offset;

  public ClassNameItemBuilder(int idx) {

    fromIndicies = new int[1];
    fromIndicies[0] = idx;
  }

  /**
   *
   * This implementation has no concerns relative to this comment, therefore it does nothing.
   */
  public void setTimeStampAttributeTimestampDisabled() throws WTException {
      // Do nothing
  }


  public boolean isDescendantQueryTypeCompatible() {
    return true;
  }

  /**
   * Returns this builder itself instead of a copy.
   */
  public ItemBuilder clone() {
    // The same instance is returned, so its result set and offset are shared with every caller of
    // clone.
    return this;
  }

  /**
   * Returns a list of from table indicies used create the item
   */
  public int[] getFromIndicies() {
    return fromIndicies;
  }

  /**
   * Returns the number of retrieved items as a result of this item builder.
   */
  public int getItemCount() {
    return 1;
  }

  /**
   * Returns ids of columns used by this builder
   */
  public ColumnExpression[] getColumns() throws WTException {

    return null;
  }

  /**
   * Returns indicies in FROM clause used by this builder that should have
   * access controls applied to it.
   *
   * @return the from indicies requiring access controls; if null then no access
   *         controls are needed
   */
  public int[] getAccessControlledFromIndicies() {
    return null;
  }

  /**
   * Appends the class name of the table at this builder's from index to the
   * select SQL as a constant.
   *
   * @param in
   *          list of table expressions mapped by from index
   * @param ll
   *          list of table aliases mapped by from index
   * @param attMap
   *          attribute map information
   * @param query
   *          the buffer the select SQL is appended to
   *
   * @return the number of selected columns
   */
  public int buildSelect(Vector in, Vector ll, AttributeMapInfo attMap, StringBuffer query) throws PersistenceException {

    try {
      Vector classinfs = FromClause.getClassInfos(in);
      // fromIndicies[0] must be a valid index into the class infos derived from in.
      ClassInfo ci = (ClassInfo) classinfs.elementAt(fromIndicies[0]);
      // Exactly one column is appended, matching the 1 returned here and by getItemCount.
      query.append(new ConstantExpression(ci.getClassname())
          .getExpression(false, null, null, false));
    } catch (WTException e) {
      throw new PersistenceException(e);
    }

    return 1;
  }

  /**
   * Returns primary class associated with this builder. This is the class type
   * for the context of the builder. Most of the time this is a TableExpression.
   * This allows other inspection mechanisms to drive the behavior in other
   * classes. If no input vector is supplied it only looks at the explicit
   * primaryClass variable.
   *
   * @param in
   *          list of tables (TableExpressions) or null
   *
   * @return the primary class or null
   */
  public java.lang.Class getPrimaryClass(java.util.Vector in) {
    return null;
  }

  /**
   * Returns the class name read from the current result set row.
   *
   * @return Object retrieved object
   */
  public Object build() throws PersistenceException {
    Object result = null;
    try {
      result = resultSet.getString(offset);
    } catch (SQLException exc) {
      throw new DatastoreException(exc);
    }

    return result;
  }

  /**
   * Remembers the result set and the column that holds the class name.
   *
   * @param result
   *          the result set to read from
   * @param table
   *          the persistent table - not used for this builder.
   * @param rcount
   *          the column offset for the retrieve
   * @param attMap
   *          map of persistent attributes - not used for this builder.
   * @return the number of columns used
   */
  public int createPersistentRetrieve(ResultSet result, ObjectTable table,
      int rcount, AttributeMapInfo attMap) throws PersistenceException {

    // JDBC columns are 1-based, so after rcount consumed columns this one is rcount + 1; for
    // example, rcount 4 reads column 5.
    offset = rcount + 1;
    resultSet = result;
    return 1;
  }

  /**
   * Clears the builder allowing the builder to be reused.
   */
  public void reset() {
    offset = 0;
    resultSet = null;
  }

  public int buildEmptyAggregateColumn(AttributeMapInfo attmap, StringBuffer sb) throws PersistenceException {

    // Contributes no columns to an empty aggregate.
    return 0;
  }
}
