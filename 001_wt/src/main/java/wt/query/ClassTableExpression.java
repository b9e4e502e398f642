/*
 * Models one persistable class as a table in a query's FROM clause. getTables expands the class,
 * and its descendants when included, into one per-class expression each. getExpression renders SQL
 * for one of three cases: a plain table, the joined base tables of an auto-navigate database view,
 * or a class view's base table. Appended join conditions are stored with
 * setAppendedJoinConditions, merged into a lazily built JoinClause together with their bind
 * parameters, rendered by getExpression and then cleared, so the merge must happen before
 * getExpression. Externalization writes a version long, the superclass data and then the converted
 * flag. Reading dispatches on that version and also accepts older layouts.
 */
package wt.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.CriteriaDescriptor;
import wt.introspection.DatabaseViewInfo;
import wt.introspection.WTIntrospectionException;
import wt.log4j.LogR;
import wt.pds.AccessControllerProcessor;
import wt.pds.AttributeMapInfo;
import wt.pds.BasicStatementBuilder;
import wt.pds.ColumnAccessControlItemBuilder;
import wt.pds.DMLGenerator;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.ItemBuilder;
import wt.pds.PDSObjectInput;
import wt.pom.DBProperties;
import wt.pom.PersistenceException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Externalizable with its own externalization version id, so readExternal can recognise and
 * migrate streams written in earlier layouts instead of failing on them.
 */
public class ClassTableExpression extends AbstractClassTableExpression implements Externalizable {
  private static final String RESOURCE = "wt.query.queryResource";
  /**
   * Used in the InvalidClassException message when a local stream carries a version this class
   * does not know.
   */
  private static final String CLASSNAME = ClassTableExpression.class.getName();

  /**
   * If true, then this is a ClassView that was converted
   * to a ClassTableExpression.
   */
  private boolean convertedFromClassView = false;

  /**
   * Stays fixed because externalized state is versioned separately through
   * EXTERNALIZATION_VERSION_UID.
   */
  static final long serialVersionUID = 1;

  /**
   * Written first by writeExternal and compared in readVersion; changing it sends all existing
   * persisted data down the readOldVersion path.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 4178877978341299079L;

  /**
   * A stream with this version holds only the converted flag after the long; readOldVersion reads
   * no superclass data for it.
   */
  protected static final long OLD_FORMAT_VERSION_UID = -6733095473447237143L;

  private static final Logger LOGGER = LogR.getLogger("wt.query");

  /**
   * Lazily fetched description of the auto-navigate view for the table class; reused across calls
   * once set.
   */
  private transient DatabaseViewInfo viewInfo;
  /**
   * The view's criterion array, cached by _getJoinCondition on first use.
   */
  private transient CriteriaDescriptor[] criterion;
  /**
   * Maps each view table alias to a Boolean saying whether the query references that table;
   * rebuilt only when a non-null alias is supplied, otherwise the previous map stays in place.
   */
  private transient HashMap map;
  /**
   * Join clause shared between the setAppendedJoinConditions methods and getExpression;
   * getExpression sets it back to null at its end, so each rendering starts from a new build.
   */
  private transient JoinClause joinClause = null;
  /**
   * Per-table alias suffixes parallel to viewInfo.getClasses(), indexed by the join clause's from
   * index.
   */
  private transient String[] tableAliases;
  /**
   * A non-null, non-empty value marks a class view, which makes getExpression reference only the
   * base table and makes both join-condition methods return null.
   */
  private String viewTableAlias;

  /**
   * The field order here must match readVersion4178877978341299079L: version long, superclass
   * data, then the boolean.
   */
  public void writeExternal(final ObjectOutput out) throws IOException {
    out.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(out);
    out.writeBoolean(this.convertedFromClassView);
  }

  /**
   * Read this object's data from the specified stream.
   * 
   * @param in
   *            The stream from which to read the object's data.
   * @exception IOException
   * @exception ClassNotFoundException
   **/
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    // The version long is read before anything else and chooses which layout the rest of the
    // stream is parsed with.
    final long version = in.readLong();
    // Both flags are false, so the superclass data is read here and an unknown version is handed
    // to the superclass instead of being rejected.
    readVersion(this, in, version, false, false);
  }

  /**
   * Central dispatch for all stream layouts; it is also re-entered from readOldVersion with
   * isLocal true once the superclass part has been consumed.
   */
  protected boolean readVersion(final ClassTableExpression myInstance, final ObjectInput in, final long version,
      final boolean callSuper, final boolean isLocal) throws IOException, ClassNotFoundException

  {
    if (version == EXTERNALIZATION_VERSION_UID) {
      // isLocal is passed into the parameter named callSuper, so a nested read (isLocal true)
      // skips super.readExternal, because the superclass data was already read by
      // super.readVersion.
      return readVersion4178877978341299079L(in, version, isLocal);
    } else {
      final boolean isSuccessful = readOldVersion(in, version, callSuper, isLocal);
      // For an old layout read from a PDSObjectInput, the stored blob is flagged for rewriting so
      // that it is saved in the current layout afterwards.
      if (in instanceof PDSObjectInput) {
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return isSuccessful;
    }
  }

  /**
   * Called by readVersion() if the persisted object's format is an older versionthan the current format.
   * 
   * @param in
   *            The stream from which to read the object's data.
   * @exception IOException
   * @exception ClassNotFoundException
   **/
  private boolean readOldVersion(final ObjectInput in, final long version, final boolean callSuper,
      final boolean isLocal) throws IOException, ClassNotFoundException {
    boolean isSuccessful = true;

    // This layout stores only the boolean after the version long.
    if (version == OLD_FORMAT_VERSION_UID) {
      this.convertedFromClassView = in.readBoolean();
    } else {
      // An unknown version at the nested level cannot be the superclass's version (that one was
      // already read), so it is rejected with InvalidClassException.
      if (isLocal) {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: "
            + "stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID="
            + EXTERNALIZATION_VERSION_UID);
      } else {
        // At the top level an unrecognised long is treated as the superclass's own version, and
        // the superclass reads its data for it.
        isSuccessful = super.readVersion(this, in, version, false, false);
        if ((isSuccessful) && (!callSuper)) {
          final long serialVersionUID = version;
          // When the version equals 398042325334378595L nothing more is read for this class; for
          // any other version the next long is this class's own version, and it is read through
          // readVersion with isLocal true.
          if (serialVersionUID != 398042325334378595L) {
            readVersion(this, in, in.readLong(), false, true);
          }
        }
      }
    }
    return isSuccessful;
  }

  /**
   * Creates a ClassTableExpression that represents persistable class tables that contain persistable data.
   *
   **/
  public ClassTableExpression() {
    super();
  }

  /**
   * Creates a ClassTableExpression using the specified class. The class should be a persistable class representing a single
   * table.
   *
   * @param a_class
   *          the class representing this class table.
   **/
  public ClassTableExpression(final Class a_class) {
    super(a_class);
  }

  /**
   * Return a vector of QueryExpressions which specify the tables of this TableExpression.
   *
   * @exception QueryException
   *              when an error occurs
   **/
  public java.util.Vector getTables() throws QueryException {
    // Builds a list of ClassInfos, trims tables known to be empty with rules that depend on the
    // class-view flag and the join type, and then wraps each remaining class in its own
    // ClassTableExpression.
    Vector v = null;
    ArrayList childrenClasses = null;

    try {
      // Class infos for the table class, plus its descendants when isDescendantsIncluded() is
      // true.
      childrenClasses = getClassInfos(isDescendantsIncluded());
      v = new Vector(getFilteredClassInfos(childrenClasses));

      // Keeps the unfiltered list, so a single table can be restored when empty-table filtering
      // removes every entry.
      final Vector originV = v;
      final Vector newV = filterEmptyTables(v);
      final int originSize = originV.size();
      final int newSize = newV.size();

      // For a converted class view, the filtered list is used. If it came out empty and the query
      // is an outer join or the optimisation is off, one table is put back: the first unfiltered
      // entry, or the first child class when there is none. Example: originSize 3, newSize 0,
      // outer join gives newV = [originV[0]].
      if (this.convertedFromClassView) {
        if (newSize == 0) {
          if ((isOuterJoin()) || !isEmptyTableOptimzationEnabled()) {
            if (originSize == 0) {
              newV.add(childrenClasses.get(0));
            } else {
              newV.add(originV.elementAt(0));
            }
          }
        }
        v = newV;
      } else {
        // Outer joins keep the full unfiltered list. Inner joins take the filtered list, except
        // when it is empty and the optimisation is off; then originV is cut to its first entry
        // with setSize(1), or given the first child class when it is empty.
        if (!isOuterJoin()) {
          if (newSize == 0 && !isEmptyTableOptimzationEnabled()) {
            if (originSize == 0) {
              originV.add(childrenClasses.get(0));
            } else {
              originV.setSize(1);
            }
          } else {
            v = newV;
          }
        }
      }
    } catch (final QueryException e) {
      throw e;
    } catch (final WTException e) {
      throw new QueryException(e);
    }

    // Access control is worked out over the final class list, stored on this expression and passed
    // to every child below.
    final boolean acl = getAccessControlRequired(v);
    setAccessControlRequired(acl);

    final int limit = v.size();
    // one table expression per class info
    final Vector returnV = new Vector(limit);

    try {
      for (int i = 0; i < limit; i++) {
        final ClassInfo ci = (ClassInfo) v.get(i);
        // The null alias means no child is treated as a class view; each child copies this
        // expression's order attributes and outer-join setting.
        final ClassTableExpression col = new ClassTableExpression(ci.getBusinessClass(), isAccessControlRequired(),
            (String) null);
        col.setOrderAttributeList(getOrderAttributeList());
        if (isOuterJoin())
          col.setOuterJoin(true);
        if (getColumns() != null) {
          // Each child gets its own Vector copy, so adding columns to one child does not change
          // this list or the other children's lists.
          col.setColumns(new Vector(getColumns()));
        }
        returnV.addElement(col);
      }
    } catch (final WTIntrospectionException e) {
      throw new QueryException(e);
    } catch (final WTPropertyVetoException e) {
      throw new QueryException(e);
    }
    return returnV;
  }

  /**
   * Get the expression for table for use in a query. Might also be used for populating ORDER BY, GROUP BY etc.
   */
  public String getExpression(final AttributeMapInfo mapInfo, final AccessControllerProcessor acp,
      final String a_alias, final int a_joinType, final boolean a_populateJoin, final boolean a_bind,
      final boolean a_forUpdate)

      throws wt.util.WTException {
    // The result depends on the view alias and auto-navigation. A set view alias gives the base
    // table plus the alias. No auto-navigation gives the valid table name, the alias and an
    // optional for-update suffix. Auto-navigation joins the view's base tables, using either SQL99
    // JOIN ... ON syntax or a comma list.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("getExpression(): tableClass=" + getTableClass().getName());
    }
    final Class a_class = getTableClass();
    final StringBuffer sb = new StringBuffer();

    // Class view referencing class view:
    // If the view alias is set in this object and it is not empty,
    // the alias passed in is used as is, OUTER JOIN processing is skipped
    // and only the base table of the class is referenced.
    if (this.viewTableAlias == null || this.viewTableAlias.length() == 0) {
      // If this is not a class view then default behavior follows
      if (!isAutoNavigate()) {
        LOGGER.trace("getExpression() is not auto navigate case");
        sb.append(DatabaseInfoUtilities.getValidTableName(a_class));
        if (a_alias != null) {
          sb.append(' ').append(a_alias);
        }
        if (a_forUpdate) {
          getDMLGenerator().buildTableNameForUpdate(sb);
        }
      } else {
        LOGGER.trace("getExpression() is auto navigate case");
        // View metadata and aliases are fetched once and cached in the transient fields.
        if (this.viewInfo == null) {
          this.viewInfo = (DatabaseViewInfo) DatabaseInfoUtilities.getValidTableInfo(a_class);
        }

        final ClassInfo classes[] = this.viewInfo.getClasses();
        if (this.tableAliases == null) {
          this.tableAliases = this.viewInfo.getTableAliases();
        }

        final int limit = classes.length;

        // With an alias, the reference map is refreshed so that view tables the selected columns
        // do not touch can be left out of the FROM text.
        if (a_alias != null) {
          // get the map of tables that are referenced in this query
          LOGGER.trace("getExpression() going to get table reference map");
          this.map = getTableReferenceMap(a_class, a_alias, classes, this.tableAliases, getColumns(), a_populateJoin);
        }

        boolean tableReferenced = false;
        String tablename = null;
        int newIndex;

        if (DBProperties.ENABLE_SQL99_OUTERJOIN_SYNTAX) {
          LOGGER.trace("getExpression(): enabled");
          WhereClause a_joinwhereClause = null;
          WhereExpression a_joinwhereExpression = null;

          // A join clause built earlier by setAppendedJoinConditions already holds the merged
          // appended conditions, so it is reused instead of rebuilt.
          if (this.joinClause == null) {
            LOGGER.trace("getExpression(): joinClause=null");
            this.joinClause = _getJoinCondition(a_alias, a_populateJoin, getTableClass());
          } else {
            LOGGER.trace("getExpression(): joinClause!=null");
          }

          a_joinwhereClause = null;
          a_joinwhereExpression = null;
          newIndex = -1;

          // Loop to go through the joins..
          for (int i = 0; i < limit; i++) {
            // For each join i, the join's where clause, its extra expression and the index of its
            // table in classes and tableAliases are fetched.
            a_joinwhereClause = this.joinClause.getWhereClauseForJoin(i);
            a_joinwhereExpression = this.joinClause.getWhereExpressionForTableJoin(i);
            newIndex = this.joinClause.getFromIndex(i);
            tablename = classes[newIndex].getDatabaseInfo().getBaseTableInfo().getTablename();

            // Each table is emitted only when no alias was given or the map marks it as
            // referenced.
            tableReferenced = ((Boolean) this.map.get(this.tableAliases[newIndex])).booleanValue();
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace("getExpression(): i=" + i + " table=" + tablename + " referenced=" + tableReferenced
                  + " a_alias=" + a_alias);
            }

            // A join with conditions emits its table with the composed alias and an ON clause. The
            // first join starts the text, and later ones are prefixed by the outer or inner join
            // keyword.
            if (a_joinwhereClause != null && a_joinwhereClause.getCount() > 0) {
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("getExpression(): a_joinwhereClause=" + a_joinwhereClause);
              }
              if (a_alias == null || (a_alias != null && tableReferenced)) {
                LOGGER.trace("getExpression() going to append table name");
                // Now check if it is the "FROM" table
                if (i == 0) {
                  // It is the FROM table so just place the table name
                  sb.append(tablename).append(' ');
                  if (a_alias != null) {
                    sb.append(a_alias);
                    // for backward compatiblity
                    if (!this.tableAliases[newIndex].equals("A")) {
                      sb.append(this.tableAliases[newIndex]);
                    }
                    if (a_forUpdate) {
                      getDMLGenerator().buildTableNameForUpdate(sb);
                    }
                    sb.append(" ON ").append(a_joinwhereClause.getClause(null, a_bind, null, null));
                  }

                } else {
                  // Other than FROM table so use Join syntax with ON
                  // join type 1 is left outer, 2 is right outer
                  if (a_joinType == 1) {
                    sb.append(" LEFT OUTER JOIN ");
                  } else if (a_joinType == 2) {
                    sb.append(" RIGHT OUTER JOIN ");
                  } else {
                    sb.append(" INNER JOIN ");
                  }
                  sb.append(tablename).append(' ');

                  if (a_alias != null) {
                    sb.append(a_alias);
                    // for backward compatiblity
                    if (!this.tableAliases[newIndex].equals("A")) {
                      sb.append(this.tableAliases[newIndex]);
                    }
                    if (a_forUpdate) {
                      getDMLGenerator().buildTableNameForUpdate(sb);
                    }
                    sb.append(" ON ").append(a_joinwhereClause.getClause(null, a_bind, null, null));
                  }

                }
              }
            }
            else {
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("getExpression(): a_joinwhereClause=null a_alias=" + a_alias
                    + " tableAliases[a_fromIndex]=" + this.tableAliases[newIndex] + " a_fromIndex=" + newIndex);
              }
            }

            // Deal with Where Expressions now

            if (a_joinwhereExpression != null) {
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("getExpression(): a_joinwhereExpression=" + a_joinwhereExpression);
              }
              if (a_alias == null || (a_alias != null && tableReferenced)) {
                if (a_joinwhereClause != null && a_joinwhereClause.getCount() > 0) {
                  sb.append(" AND ");
                  // wrap in brackets/paranthesis
                  sb.append('(');
                  sb.append(a_joinwhereExpression.getExpression(false, null, null));
                  sb.append(')');
                } else {
                  if (i == 0) {
                    // It is the FROM table so just place the table name
                    sb.append(tablename).append(' ');
                    if (a_alias != null) {
                      sb.append(a_alias);
                      // for backward compatiblity
                      if (!this.tableAliases[newIndex].equals("A")) {
                        sb.append(this.tableAliases[newIndex]);
                      }
                      if (a_forUpdate) {
                        getDMLGenerator().buildTableNameForUpdate(sb);
                      }
                      sb.append(" ON ").append(a_joinwhereExpression.getExpression(false, null, null));
                    }

                  } else {
                    // use JOIN ON
                    if (a_joinType == 1) {
                      sb.append(" LEFT OUTER JOIN ");
                    } else if (a_joinType == 2) {
                      sb.append(" RIGHT OUTER JOIN ");
                    } else {
                      sb.append(" INNER JOIN ");
                    }
                    sb.append(tablename).append(' ');

                    if (a_alias != null) {
                      sb.append(a_alias);
                      // for backward compatiblity
                      if (!this.tableAliases[newIndex].equals("A")) {
                        sb.append(this.tableAliases[newIndex]);
                      }
                      if (a_forUpdate) {
                        getDMLGenerator().buildTableNameForUpdate(sb);
                      }
                      sb.append(" ON ").append(a_joinwhereExpression.getExpression(false, null, null));
                    }

                  }
                }
              }
            } else {
              // A join whose clause was already emitted above needs nothing more here. A table
              // with neither a clause nor an expression is emitted bare with its alias and no ON.
              if (a_joinwhereClause != null && a_joinwhereClause.getCount() != 0) {
                if (LOGGER.isTraceEnabled()) {
                  LOGGER.trace("getExpression(): joinwhereClause=" + this.joinWhereClause);
                }
              } else {
                LOGGER.trace("getExpression(): a_joinwhereClause=null");

                if (a_alias == null || (a_alias != null && tableReferenced)) {
                  sb.append(tablename).append(' ');
                  if (a_alias != null) {
                    sb.append(a_alias);
                    // for backward compatiblity
                    if (!this.tableAliases[newIndex].equals("A")) {
                      sb.append(this.tableAliases[newIndex]);
                    }
                    if (a_forUpdate) {
                      getDMLGenerator().buildTableNameForUpdate(sb);
                    }
                  }
                }

              }
            }

          }
        } else {
          // Without SQL99 syntax the view's tables form a comma-separated list with no ON clauses.
          // getAutoNaviTableOrder may supply a reordering of the class indexes, and null means the
          // natural order.
          LOGGER.trace("getExpression(): disabled");
          int countPart = 0;
          final int ORDERS[] = getAutoNaviTableOrder(getTableClass());

          for (int i = 0; i < limit; i++) {
            if (ORDERS != null)
              tablename = classes[ORDERS[i]].getDatabaseInfo().getBaseTableInfo().getTablename();
            else
              tablename = classes[i].getDatabaseInfo().getBaseTableInfo().getTablename();

            if (ORDERS == null)
              tableReferenced = ((Boolean) this.map.get(this.tableAliases[i])).booleanValue();
            else
              tableReferenced = ((Boolean) this.map.get(this.tableAliases[ORDERS[i]])).booleanValue();
            if (a_alias == null || (a_alias != null && tableReferenced)) {
              // countPart counts only emitted tables, so unreferenced ones leave no stray comma.
              // Example: tables at aliases A, B, C with B unreferenced give "T1 x,T3 xC".
              if (countPart > 0) {
                sb.append(',');
              }
              sb.append(tablename);
              sb.append(' ');
              if (a_alias != null) {
                sb.append(a_alias);
                // for backward compatible with "A"
                if (ORDERS == null && !this.tableAliases[i].equals("A"))
                  sb.append(this.tableAliases[i]);
                else if (ORDERS != null && !this.tableAliases[ORDERS[i]].equals("A"))
                  sb.append(this.tableAliases[ORDERS[i]]);
                if (a_forUpdate) {
                  getDMLGenerator().buildTableNameForUpdate(sb);
                }
              }
              countPart++;
            }
          }
        }// end of else
      }
    } else {
      // If this is a class view, just reference the base table
      LOGGER.trace("getExpression() for class view");
      // A class view that references another class view uses only the class's base table with the
      // given alias, and skips join processing.
      sb.append(DatabaseInfoUtilities.getBaseTableName(a_class));
      if (a_alias != null) {
        sb.append(' ').append(a_alias);
      }
    }

    // reset the per-call join state
    this.joinClause = null;
    this.joinWhereExpression = null;
    this.joinWhereClause = null;

    return sb.toString();
  }

  /**
   * Return true if this table expression represents a database view of a persistable object.
   **/
  public boolean isAutoNavigate() throws wt.util.WTException {
    return DatabaseInfoUtilities.isAutoNavigate(getTableClass());
  }

  /**
   * Returns an instance of {@link ColumnAccessControlItemBuilder} to customize the generation of individual attribute
   * conditions.
   *
   * @return an item builder for column conditions.
   * @see ColumnAccessControlItemBuilder
   **/
  public ItemBuilder getColumnAccessItemBuilder(final Class businessClass, final int level)
      throws PersistenceException {
    // A new builder is created on every call, with the class and level passed through.
    return new ColumnAccessControlItemBuilder(businessClass, level);
  }

  /**
   * Makes sure the attribute is in the column list and always marks it to use the view table
   * alias. Matching is by attribute name only, so a column with the same name counts as already
   * present.
   */
  public void appendClassAttribute(final ClassAttribute a) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("appendClassAttribute(): targetClass=" + a.getTargetClass() + " name=" + a.getAttributeName());
    }
    Vector vCols = getColumns();
    boolean bFound = false;
    int i = 0;
    // When there is no column list, a new vector is created and registered through setColumns
    // before the search; an exception from setColumns is ignored.
    if (vCols == null) {
      vCols = new Vector();
      try {
        setColumns(vCols);
      } catch (final Exception e) {
      }
    }
    final int length = vCols.size();
    for (i = 0; i < length; i++) {
      final ClassAttribute ca = (ClassAttribute) vCols.elementAt(i);

      if (ca.getAttributeName().equals(a.getAttributeName())) {
        a.setUseViewTableAlias(true);
        bFound = true;
        break;
      }
    }
    if (!bFound) {
      // If it is not selected yet, add it to the columns
      // and refer to it using the table alias.
      bFound = true;
      a.setUseViewTableAlias(true);
      vCols.addElement(a);
    }
  }

  /**
   * Returns the join condition as a string for auto-navigate classes, and null for class views and
   * plain tables. It uses the reference map left by the last call that supplied an alias.
   */
  public String getJoinCondition(final String a_alias, final Class a_Class, final boolean populate)
      throws wt.util.WTException {
    if (this.viewTableAlias != null && this.viewTableAlias.length() != 0) {
      // There is view so there cannot be a join condition
      return null;
    }

    // let us check if it is auto navigate
    if (!isAutoNavigate()) {
      return null;
    }

    return buildJoinCondition(a_alias, a_Class, this.map, populate);
  }

  /**
   * Returns a JoinClause instead of a string. On first use it caches the view metadata, criterion
   * and aliases, and it refreshes the reference map whenever an alias is given.
   */
  private JoinClause _getJoinCondition(final String a_alias, final boolean a_populate, final Class a_class)
      throws wt.util.WTException {
    if (this.viewTableAlias != null && this.viewTableAlias.length() != 0) {
      // There is view so there cannot be a join condition
      return null;
    }

    if (!isAutoNavigate()) {
      return null;
    }

    if (this.viewInfo == null) {
      this.viewInfo = (DatabaseViewInfo) DatabaseInfoUtilities.getValidTableInfo(getTableClass());
    }
    // get criterion for class's database view
    //
    if (this.criterion == null) {
      this.criterion = this.viewInfo.getCriterion();
    }
    if (this.tableAliases == null) {
      this.tableAliases = this.viewInfo.getTableAliases();
    }
    // get the map of tables that are referenced in this query
    if (a_alias != null) {
      this.map = getTableReferenceMap(getTableClass(), a_alias, this.viewInfo.getClasses(), this.tableAliases,
          getColumns(), a_populate);
    }
    // This buildJoinCondition overload takes the class first and the alias second, the reverse of
    // the order used in getJoinCondition.
    return buildJoinCondition(a_class, a_alias, this.map, a_populate);

  }

  /**
   * Pending appended join conditions. They are waiting to be merged into joinClause and are
   * cleared by getExpression or getAppendedJoinConditionsBindParamter.
   */
  private transient WhereClause joinWhereClause = null;
  private transient WhereExpression joinWhereExpression = null;

  /**
   * Only a non-empty clause or a non-null expression replaces the pending value; a null argument
   * leaves an earlier pending condition in place.
   */
  public void setAppendedJoinConditions(final WhereClause a_joinwhereClause,
      final WhereExpression a_joinwhereExpression) {
    if (a_joinwhereClause != null && a_joinwhereClause.getCount() > 0) {
      this.joinWhereClause = a_joinwhereClause;
    }
    if (a_joinwhereExpression != null) {
      this.joinWhereExpression = a_joinwhereExpression;
    }
  }

  /**
   * Rebases the pending conditions onto the alias of each joined table and ANDs them into
   * joinClause. It returns the bind parameters collected along the way, or null when there are
   * none. isRightSide is passed on as the populate flag.
   */
  public java.lang.Object getAppendedJoinConditionsBindParamter(String alias, final java.util.Vector bindValues,
      final int queryJoinCount, final boolean isRightSide) throws QueryException

  {
    Vector parameters = null;

    if (this.joinWhereClause != null || this.joinWhereExpression != null) {
      try {
        // An existing joinClause is reused, so conditions merged by an earlier call are kept.
        if (this.joinClause == null) {
          this.joinClause = _getJoinCondition(alias, isRightSide, getTableClass());
        }
        if (this.tableAliases == null) {
          if (this.viewInfo == null) {
            this.viewInfo = (DatabaseViewInfo) DatabaseInfoUtilities.getValidTableInfo(getTableClass());
          }
          this.tableAliases = this.viewInfo.getTableAliases();
        }
        final int count = this.joinClause == null ? 0 : this.joinClause.getCount();
        int newIndex = -1;
        JoinIndex joinIndex = null;

        for (int i = 0; i < count; i++) {
          newIndex = this.joinClause.getFromIndex(i);

          if (this.joinWhereExpression != null) {
            WhereExpression newWhere = null;

            // The from table (index 0) uses the plain alias, and any other table uses alias plus
            // its table alias. The queryJoinCount variant is used only for the first join, and -1
            // means no count.
            if (newIndex == 0) // from table
            {
              if (i == 0) {
                if (queryJoinCount != -1)
                  newWhere = this.joinWhereExpression.getJoinConditions(alias, queryJoinCount, false);
                else
                  newWhere = this.joinWhereExpression.getJoinConditions(alias, false);
              } else {
                newWhere = this.joinWhereExpression.getJoinConditions(alias, false);
              }
            } else // others
            {
              if (i == 0) {
                if (queryJoinCount != -1)
                  newWhere = this.joinWhereExpression.getJoinConditions(alias + this.tableAliases[newIndex],
                      queryJoinCount, false);
                else
                  newWhere = this.joinWhereExpression.getJoinConditions(alias + this.tableAliases[newIndex], false);
              } else {
                newWhere = this.joinWhereExpression.getJoinConditions(alias + this.tableAliases[newIndex], false);
              }

            }
            if (newWhere != null) {
              // The second index of -1 ties the appended condition to this single table.
              joinIndex = new JoinIndex(new int[] { newIndex, -1 });
              this.joinClause.appendWhereClauseForJoin(joinIndex, newWhere, LogicalOperator.AND);

              final java.lang.Object p = newWhere.getBindParameter();
              if (p != null) {
                if (parameters == null) {
                  parameters = new Vector();
                }
                BasicStatementBuilder.appendBindParameter(p, parameters);
              }

            }
          }
          if (this.joinWhereClause != null) {
            WhereClause newWhere = null;

            if (newIndex == 0) // from table
            {
              if (i == 0) {
                if (queryJoinCount != -1)
                  newWhere = this.joinWhereClause.getJoinWhereClause(alias, queryJoinCount);
                else
                  newWhere = this.joinWhereClause.getJoinWhereClause(alias);
              } else {
                newWhere = this.joinWhereClause.getJoinWhereClause(alias);
              }
            } else // others
            {
              if (i == 0) {
                if (queryJoinCount != -1)
                  newWhere = this.joinWhereClause.getJoinWhereClause(alias + this.tableAliases[newIndex], queryJoinCount);
                else
                  newWhere = this.joinWhereClause.getJoinWhereClause(alias + this.tableAliases[newIndex]);
              } else {
                newWhere = this.joinWhereClause.getJoinWhereClause(alias + this.tableAliases[newIndex]);
              }

            }
            if (newWhere != null) {
              joinIndex = new JoinIndex(new int[] { newIndex, -1 });
              // Each expression of the rebased clause is ANDed in separately, and its bind value
              // is taken from bindValues.
              for (int j = 0; j < newWhere.getCount(); j++) {
                this.joinClause.appendWhereClauseForJoin(joinIndex, newWhere.getWhereExpression(j), LogicalOperator.AND);
              }

              final int whereExpCount = newWhere.getCount();
              for (int j = 0; j < whereExpCount; j++) {
                final WhereExpression whereExp = newWhere.getWhereExpression(j);
                final java.lang.Object p = whereExp.getBindParameterFrom(bindValues);
                if (p != null) {
                  if (parameters == null) {
                    parameters = new Vector();
                  }
                  BasicStatementBuilder.appendBindParameter(p, parameters);
                }
              }
            }
          }
        }
      } catch (final Exception e) {
        throw new QueryException(e);
      }

    }
    // Pending conditions are cleared even when nothing was merged; joinClause stays for
    // getExpression to render.
    this.joinWhereExpression = null;
    this.joinWhereClause = null;

    return parameters == null ? null : parameters;
  }

  public int getReferencedViewClassCount() {
    return 0;
  }

  /**
   * Stores the given conditions, always rebuilds joinClause for the alias and merges the rebased
   * conditions into it. Bind parameters are collected only when a_bind is true. Pending conditions
   * are not cleared here; getExpression clears them after rendering.
   */
  public java.lang.Object setAppendedJoinConditions(final WhereClause a_joinwhereClause,
      final WhereExpression a_joinwhereExpression, String alias, final java.util.Vector bindValues, final int queryJoinCount, final boolean isRightSide,
      final boolean a_bind) throws QueryException

  {
    WhereClause newWhere = null;
    WhereExpression newExp = null;
    Vector parameters = null;

    setAppendedJoinConditions(a_joinwhereClause, a_joinwhereExpression);
    if (this.joinWhereClause != null || this.joinWhereExpression != null) {
      try {
        // build the join clause for this alias
        this.joinClause = _getJoinCondition(alias, isRightSide, getTableClass());

        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace("setAppendedJoinConditions(): joinClause=" + this.joinClause);
        }

        if (this.tableAliases == null) {
          if (this.viewInfo == null) {
            this.viewInfo = (DatabaseViewInfo) DatabaseInfoUtilities.getValidTableInfo(getTableClass());
          }
          this.tableAliases = this.viewInfo.getTableAliases();
        }
        final int count = this.joinClause == null ? 0 : this.joinClause.getCount();
        int newIndex = -1;
        JoinIndex joinIndex = null;
        // Loop goes thru the joins
        // for e.g.
        // Select Distinct W1
        // From
        // (wt.part.WTPart WP1 LEFT JOIN WTPart2WTPart WP2WP1 ON WP1.thePersistInfo.theObjectIdentifier.id
        // = WP2WP1.roleAObjectRef.key.id )
        //
        // LEFT JOIN WTPart2WTPart WP2WP2DIRECT ON WP1.thePersistInfo.theObjectIdentifier.id =
        // WP2WP2DIRECT.roleAObjectRef.key.id
        //
        // LEFT JOIN WTPart WP2 ON WP2WP1.roleBObjectRef.key.id = WP2.thePersistInfo.theObjectIdentifier.id

        for (int i = 0; i < count; i++) {
          newIndex = this.joinClause.getFromIndex(i);

          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("setAppendedJoinConditions(): i=" + i + " fromIndex=" + newIndex);
          }

          if (this.joinWhereClause != null && this.joinWhereClause.getCount() > 0) {
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace("setAppendedJoinConditions(): joinWhereClause=" + this.joinWhereClause);
            }

            newWhere = null;
            // The alias rule matches getAppendedJoinConditionsBindParamter: the plain alias for
            // index 0, alias plus table alias otherwise, and the counted variant only for the
            // first join.
            if (newIndex == 0) // from table
            {
              LOGGER.trace("setAppendedJoinConditions(): fromIndex=0");
              if (i == 0) {
                if (queryJoinCount != -1)
                  newWhere = this.joinWhereClause.getJoinWhereClause(alias, queryJoinCount);
                else
                  newWhere = this.joinWhereClause.getJoinWhereClause(alias);
              } else {
                newWhere = this.joinWhereClause.getJoinWhereClause(alias);
              }
            } else // others
            {
              LOGGER.trace("setAppendedJoinConditions(): fromIndex!=0");
              if (i == 0) {
                if (queryJoinCount != -1)
                  newWhere = this.joinWhereClause.getJoinWhereClause(alias + this.tableAliases[newIndex], queryJoinCount);
                else
                  newWhere = this.joinWhereClause.getJoinWhereClause(alias + this.tableAliases[newIndex]);
              } else {
                newWhere = this.joinWhereClause.getJoinWhereClause(alias + this.tableAliases[newIndex]);
              }

            }
            // An empty rebased clause is skipped, so no empty condition is attached to the join.
            if (newWhere != null && newWhere.getCount() > 0) {
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("setAppendedJoinConditions(): newWhere=" + newWhere);
              }
              // The whole clause is attached to the join at this from index in one call.
              this.joinClause.appendWhereClauseForJoin(newIndex, newWhere);

              // If bind on add bind variables to bindValues
              //
              final int whereExpCount = newWhere.getCount();
              for (int j = 0; j < whereExpCount; j++) {
                final WhereExpression whereExp = newWhere.getWhereExpression(j);
                // With binding off, the conditions are still merged but no parameters are
                // returned.
                if (a_bind) {
                  final java.lang.Object p = whereExp.getBindParameterFrom(bindValues);
                  if (p != null) {
                    if (parameters == null)
                      parameters = new Vector();

                    BasicStatementBuilder.appendBindParameter(p, parameters);
                  } // if parameter not null
                } // if bind

              } // for whereExp loop
            } else {
              LOGGER.trace("setAppendedJoinConditions(): newWhere=null");
            }
          } else {
            LOGGER.trace("setAppendedJoinConditions(): joinWhereClause=null");
          }

          if (this.joinWhereExpression != null) {
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace("setAppendedJoinConditions(): joinWhereExpression=" + this.joinWhereExpression);
            }
            newExp = null;
            if (newIndex == 0) // from table
            {
              LOGGER.trace("setAppendedJoinConditions(): fromIndex=0");
              if (i == 0) {
                if (queryJoinCount != -1)
                  newExp = this.joinWhereExpression.getJoinConditions(alias, queryJoinCount, false);
                else
                  newExp = this.joinWhereExpression.getJoinConditions(alias, false);
              } else {
                newExp = this.joinWhereExpression.getJoinConditions(alias, false);
              }
            } else // others
            {
              LOGGER.trace("setAppendedJoinConditions(): fromIndex != 0");
              if (i == 0) {
                if (queryJoinCount != -1)
                  newExp = this.joinWhereExpression
                      .getJoinConditions(alias + this.tableAliases[newIndex], queryJoinCount, false);
                else
                  newExp = this.joinWhereExpression.getJoinConditions(alias + this.tableAliases[newIndex], false);
              } else {
                newExp = this.joinWhereExpression.getJoinConditions(alias + this.tableAliases[newIndex], false);
              }

            }
            if (newExp != null) {
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("setAppendedJoinConditions(): newWhere=" + newExp);
              }
              if (joinIndex == null) {
                joinIndex = new JoinIndex(new int[] { newIndex, -1 });
              }
              // The expression is ANDed onto the join at this from index.
              this.joinClause.appendWhereClauseForJoin(newIndex, newExp, LogicalOperator.AND);
              if (a_bind) {
                LOGGER.trace("setAppendedJoinConditions(): bind");
                final java.lang.Object p = newExp.getBindParameter();
                if (p != null) {
                  if (parameters == null)
                    parameters = new Vector();
                  BasicStatementBuilder.appendBindParameter(p, parameters);
                }
              }
            } else {
              LOGGER.trace("setAppendedJoinConditions(): newWhere == null");
            }
          }
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("setAppendedJoinConditions(): joinClause=" + this.joinClause);
          }
        }
      } catch (final Exception exp) {
        throw new QueryException(exp);
      }

    }

    // null when nothing was bound or there were no pending conditions.
    return parameters == null ? null : parameters;
  }

  public boolean isUseViewTableAlias() {
    return true;
  }

  /**
   * The copy is built on a new instance for the same table class, so this instance's private
   * transient join state does not carry over.
   */
  public PageableTableExpression pagingClone() throws WTException {
    return pagingClone(new ClassTableExpression(getTableClass()));
  }

  /**
   * Current layout. callSuper true means the superclass data was already read by
   * super.readVersion, so only the converted flag is left.
   */
  private boolean readVersion4178877978341299079L(final ObjectInput in, final long version, final boolean callSuper)
      throws IOException, ClassNotFoundException

  {
    if (!callSuper) {
      super.readExternal(in);
    }
    this.convertedFromClassView = in.readBoolean();

    return true;
  }

  /**
   * Creates a ClassTableExpression for the given class, explicitly setting whether access control is required
   * and the alias used for the view table.
   *
   * @param a_class
   *            The class represented by this class table.
   * @param a_scope
   *            Whether access control should be performed.
   * @param a_aliasForViewMapping
   *            The view table alias; null or empty if this is not a class view.
   **/
  ClassTableExpression(final Class a_class, final boolean a_scope, final String a_aliasForViewMapping) {
    // Used by getTables for per-class children. A null or empty alias means the child is not a
    // class view.
    this(a_class);

    setAccessControlRequired(a_scope);
    this.viewTableAlias = a_aliasForViewMapping;

  }

  /** Creates a ClassTableExpression, marking whether it was converted from a class view. **/
  ClassTableExpression(final Class a_class, final boolean a_scope, final boolean newConvertedFromClassView) {
    // Sets the class-view conversion flag, which changes how getTables keeps or drops empty
    // tables.
    this(a_class);

    setAccessControlRequired(a_scope);
    this.convertedFromClassView = newConvertedFromClassView;
  }

  /**
   * Shared by all instances and fetched from the default DataServiceFactory the first time a
   * for-update table suffix is needed.
   */
  private static DMLGenerator dmlGenerator = null;

  private DMLGenerator getDMLGenerator() {
    if (dmlGenerator == null) {
      dmlGenerator = (DMLGenerator) (DataServiceFactory.getDefault().get(DMLGenerator.class));
    }

    return dmlGenerator;
  }

  public String getViewTableAlias() {
    // Returns the field as stored, so null stays null.
    return (this.viewTableAlias == null) ? null : this.viewTableAlias;
  }
}
