/*
 * Turns a QuerySpec, with its resolved table expressions and aliases, into one SQL SELECT string,
 * or into null when a condition shows the query can match nothing. The static entry point gets a
 * helper from DataServiceFactory and runs _buildSQLStatement, which calls the process steps in a
 * fixed order: copy from-clause attributes, fold the WhereCondition list into an AND condition and
 * route outer-join parts into the JoinClause, build the access condition, render the clauses,
 * collect bind parameters per sub-query, and pass everything to DMLGenerator. The steps share
 * state through instance fields, so a later step reads what an earlier one wrote. Bind parameter
 * lists are appended to, with one entry per split sub-query.
 */
package wt.pds;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.log4j.LogR;
import wt.pom.DBProperties;
import wt.query.AbstractClassTableExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ClassViewExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConditionsClause;
import wt.query.FalseWhereExpression;
import wt.query.FromClause;
import wt.query.GroupByClause;
import wt.query.JoinClause;
import wt.query.JoinIndex;
import wt.query.LogicalOperator;
import wt.query.OrderByClause;
import wt.query.QuerySpec;
import wt.query.TableExpression;
import wt.query.TrueWhereExpression;
import wt.query.WhereClause;
import wt.query.WhereExpression;
import wt.util.WTException;

/**
 * Builds the SQL SELECT statement from a QuerySpec.
 */
public class QuerySpecStatementBuilderHelper {
	private static final Logger LOGGER = LogR.getLogger("wt.pds.general");
	/**
	 * Holds the WHERE text: processClauses first renders it from the WhereClause, then may replace
	 * it with that text ANDed with the access and condition-clause expressions; DMLGenerator
	 * receives the final value.
	 */
	private String where = null;
	private String groupBy = null;
	private String having = null;
	private String orderBy = null;
	private boolean forUpdate = false;
	/**
	 * Table indices in FROM order, set by processTableBindParameters from processTableOrder and
	 * passed on to DMLGenerator.
	 */
	private int[] tableOrder = null;
	/**
	 * One flag per table expression, true when an item builder whose first from index is that
	 * table is not descendant-query-type compatible; it is read when join conditions are appended
	 * to auto-navigate tables.
	 */
	private boolean[] fullPersistableTableIndicies = null;
	/**
	 * Condition from the access controller, or null; it supplies WHERE text and bind parameters
	 * unless isAccessConditionAllJoinConditions is true.
	 */
	private WhereExpression accessCondition = null;
	/**
	 * True when the access condition was placed into the join clause as join conditions, in which
	 * case it is kept out of WHERE and out of the condition bind parameters.
	 */
	private boolean isAccessConditionAllJoinConditions = false;
	/**
	 * AND of the resolved WhereCondition expressions that are neither true nor false; it is set to
	 * null when it ends with no components, so later steps test it for null.
	 */
	private CompositeWhereExpression conditionClause = null;

	/**
	 * Returns null when any WhereCondition resolves to null or to a FalseWhereExpression, so
	 * callers must handle a null statement; the three bind parameter lists passed in only ever get
	 * entries added.
	 */
	public static String buildSQLStatement(
			QuerySpec querySpec,
			Vector<TableExpression> tableExpressions,
			Vector<String> aliases,
			ResultBuilder resBuilder,
			boolean bindFlag,
			WhereClause wc,
			List<WhereCondition> wconArray,
			JoinClause jc,
			GroupByClause gc,
			ConditionsClause hc,
			OrderByClause oc,
			boolean _forUpdate,
			int splitSize,
			Vector bindVector,
			List<Vector> conditionBindParamsList,
			List<Vector> joinClauseBindParamsList,
			List<Vector> tableExpressionBindParamsList) throws WTException {
		// The helper instance comes from DataServiceFactory so that a subclass can be substituted.
		// It keeps per-statement state in fields (where, accessCondition, conditionClause and
		// others), so each build gets an instance of its own (registered as duplicate).
		// selectBindFlag is always true on this path.
		return ((QuerySpecStatementBuilderHelper) DataServiceFactory.getDefault().get(QuerySpecStatementBuilderHelper.class))._buildSQLStatement(querySpec, tableExpressions, aliases, resBuilder, bindFlag, wc, wconArray, jc, gc, hc, oc, _forUpdate, splitSize, true, bindVector, conditionBindParamsList, joinClauseBindParamsList, tableExpressionBindParamsList);
	}

	/**
	 * The order of calls matters: the access condition reads join info written by
	 * processJoinConditions, the select clause is built only after class attributes are appended
	 * to the tables, and processFullPersistableTableIndicies must run before
	 * processTableBindParameters, which reads those flags and sets tableOrder for the generator.
	 */
	protected String _buildSQLStatement(
			QuerySpec querySpec,
			Vector<TableExpression> tableExpressions,
			Vector<String> aliases,
			ResultBuilder resBuilder,
			boolean bindFlag,
			WhereClause wc, // associated to where clause
			List<WhereCondition> wherec, // for underlying class attributes expression
			JoinClause jc, // for table join
			GroupByClause gc, // for group by
			ConditionsClause hc, // for having clause
			OrderByClause oc, // for order by
			boolean _forUpdate,
			int splitSize,
			boolean selectBindFlag,
			Vector bindVector,
			List<Vector> conditionBindParamsList,
			List<Vector> joinClauseBindParamsList,
			List<Vector> tableExpressionBindParamsList) throws WTException {
		// Stays null when processJoinConditions reports that the SQL should be skipped.
		String statement = null;
		/// Process from clause ClassAttribute first
		processFromClauseClassAttributes(querySpec.getFromClause(), tableExpressions);

		/// TableJoinPath
		if (jc != null) {
			// Done before processJoinConditions and processAccessCondition add per-table join
			// expressions to the same JoinClause.
			jc.resetWhereExpressionForTableJoin();
		}

		// A true result means a condition was null or false, so none of the steps below run and
		// the bind lists receive no entries.
		boolean result = processJoinConditions(querySpec, tableExpressions, aliases, wherec, jc);
		if (!result) {
			processAccessCondition(tableExpressions, aliases, resBuilder, jc);
			processSelectClassAttributes(resBuilder, tableExpressions, aliases);
			processAutoNavigateAttributes(tableExpressions);
			processClauses(querySpec, tableExpressions, aliases, wc, gc, hc, oc, selectBindFlag);
			processConditionBindParameters(querySpec, splitSize, conditionBindParamsList, joinClauseBindParamsList);
			processFullPersistableTableIndicies(tableExpressions, resBuilder);
			// Built here, after processSelectClassAttributes, processAutoNavigateAttributes and
			// the join and access steps have appended attributes to the table expressions.
			String selectClause = resBuilder.buildSelect(tableExpressions, aliases);
			processTableBindParameters(querySpec, tableExpressions, aliases, jc, splitSize, bindVector, tableExpressionBindParamsList);
			DMLGenerator generator = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);
			statement =
					generator.buildSelectStatement(
							tableExpressions, aliases, resBuilder, bindFlag, selectClause, where, groupBy, having,
							orderBy, _forUpdate, tableOrder,
							querySpec.getHintsVector(),
							fullPersistableTableIndicies, jc, querySpec.isUseBind()
							);
		}
		return statement;
	}

	protected void processSelectClassAttributes(ResultBuilder resultBuilder, Vector tableExpressions, Vector aliases) throws WTException {
		// A null item vector is treated as empty; only BasicItemBuilder items have their class
		// attributes resolved against the tables.
		Vector items = resultBuilder.getItemBuilders();
		int size = items == null ? 0 : items.size();
		for (int i = 0; i < size; i++) {
			ItemBuilder item = (ItemBuilder) items.get(i);
			if (item instanceof BasicItemBuilder) {
				((BasicItemBuilder) item).processClassAttributes(tableExpressions, aliases);
			}
		}
	}

	protected void processAutoNavigateAttributes(Vector tableExpressions) throws WTException {
		// Only ClassViewExpression tables are checked for auto-navigate attributes; other table
		// kinds pass through unchanged.
		int size = tableExpressions.size();
		for (int i = 0; i < size; i++) {
			TableExpression table = (TableExpression) tableExpressions.get(i);
			if (table instanceof ClassViewExpression) {
				((ClassViewExpression) table).checkAutoNavigateAttributes();
			}
		}
	}

	/**
	 * Process from clause class attributes
	 */
	protected void processFromClauseClassAttributes(FromClause fromClause, List<TableExpression> tableExpressions) {
		// Relies on the from clause and tableExpressions lining up by index: the type test is on
		// the resolved expression at i, while the columns are read from the from-clause entry at
		// the same i.
		int size = tableExpressions.size();
		for (int i = 0; i < size; i++) {
			TableExpression expr = tableExpressions.get(i);
			if (expr instanceof AbstractClassTableExpression) {
				Vector columns = ((AbstractClassTableExpression) fromClause.getTableExpressionAt(i)).getColumns();
				int columnSize = columns == null ? 0 : columns.size();
				for (int j = 0; j < columnSize; j++) {
					ClassAttribute attr = (ClassAttribute) columns.elementAt(j);
					expr.appendClassAttribute(attr);
				}
			}
		}
	}

	protected boolean processJoinConditions(QuerySpec querySpec, Vector<TableExpression> tableExpressions, Vector<String> aliases, List<WhereCondition> wherec, JoinClause jc) throws WTException {
		boolean result = false;
		int size = wherec == null ? 0 : wherec.size();
		// Reset first, so a conditionClause left from an earlier build on this instance is not
		// reused when wherec is empty.
		conditionClause = null;
		if (size > 0) {
			conditionClause = new CompositeWhereExpression(LogicalOperator.AND);
			for (int i = 0; i < size; i++) {
				WhereCondition wchoice = wherec.get(i);
				// Each condition is resolved against the current table expressions; for example
				// conditions resolving to True, A and B give the composite A AND B, while a False
				// at any position stops the loop and returns true.
				WhereExpression wexpr = wchoice.getExpression(tableExpressions);
				//wexpr is null, fail building SQL
				if (wexpr == null) {
					// A null expression cannot be rendered, so the whole statement is skipped
					// rather than built with a missing condition.
					result = true;
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("Null condition bypassing SQL: condition=" + wchoice);
					}
					break;
				}

				if (wexpr instanceof FalseWhereExpression) {
					// A false expression means no row can match, so building SQL is pointless and
					// the caller gets a null statement.
					result = true;
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("False expression bypassing SQL: condition=" + wchoice);
					}
					break;
				} else if (wexpr instanceof TrueWhereExpression) {
					// A true expression adds nothing to an AND, so it is logged and left out of
					// the composite.
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("True condition bypassing expression: condition=" + wchoice);
					}
				} else {
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("Adding condition: condition=" + wchoice + " exp=" + wexpr);
					}
					conditionClause.append(wexpr);
				}
			}

			//no null or false condition found, so the SQL is built
			if (!result) {
				// The composite gets the alias list before its attributes are looked up by their
				// from alias below.
				conditionClause.setAliases(aliases);
				List attrs = conditionClause.getClassAttributes();
				int attrSize = attrs == null ? 0 : attrs.size();
				int index = -1;
				for (int i = 0; i < attrSize; i++) {
					ClassAttribute attr = (ClassAttribute) attrs.get(i);
					// An attribute whose from alias is at index k is added to table k only when
					// the query spec does not select from index k; an alias not found gives -1 and
					// is skipped.
					index = aliases == null ? -1 : aliases.indexOf(attr.getFromAlias());
					if (index >= 0) {
						//Check if from clause has selected from attribute at index
						if (!querySpec.getSelect(index)) {
							tableExpressions.get(index).appendClassAttribute(attr);
						}
					}
				}

				// Routing into the join clause happens only with SQL99 outer-join syntax enabled
				// and an explicit join clause that has entries; otherwise every condition stays in
				// the composite for WHERE.
				if (DBProperties.ENABLE_SQL99_OUTERJOIN_SYNTAX) {
					if (jc != null) {
						if (jc.getCount() > 0) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("processJoinConditions(): explicit join");
							}
							JoinIndex joinIndex = null;
							WhereExpression whereExpr = null;
							boolean[] outerNonJoinInfo = jc.getOuterNonJoinInfo();
							boolean[] outerJoinInfo = jc.getOuterJoinInfo();
							final Set jcIndexSet = conditionClause.getJoinIndex();
							if (jcIndexSet != null) {
								for (Object object : jcIndexSet) {
									joinIndex = (JoinIndex) object;
									if (LOGGER.isDebugEnabled()) {
										LOGGER.debug("processJoinConditions(): joinIndex=" + joinIndex);
									}
									//Append non-join part of outer-join table condition to join clause
									if (joinIndex.isOuterNonJoin()) {
										// The non-join part of an outer-joined table's condition
										// goes into the join clause, and its from index is flagged
										// in outerNonJoinInfo.
										jc.appendJoinIndex(joinIndex);
										outerNonJoinInfo[joinIndex.getOuterJoinFromIndex()] = true;
									} else if (joinIndex.getOuterJoinFromIndex() != -1) {
										// A from index of -1 means the join index has no
										// outer-join side, so it is neither flagged nor added to
										// the join clause.
										outerJoinInfo[joinIndex.getOuterJoinFromIndex()] = true;
										/// Only add entries into join clause if the outer join from index is not -1
										jc.appendJoinIndex(joinIndex);
									}
								}

								// The flag arrays are written back so processAccessCondition and
								// processTableBindParameters see the marks made here.
								jc.setOuterNonJoinInfo(outerNonJoinInfo);
								jc.setOuterJoinInfo(outerJoinInfo);

								for (int i = 0; i < tableExpressions.size(); i++) {
									// For each join-clause position that has join indices, the
									// matching conditions are pulled from the composite and
									// attached to that position.
									Set joinIndexSet = jc.getJoinIndexSet(i);
									if (joinIndexSet != null && joinIndexSet.size() > 0) {
										if (LOGGER.isDebugEnabled()) {
											LOGGER.debug("processJoinConditions(): tableIndex=" + i + " joinIndexSet=" + joinIndexSet);
										}
										whereExpr = conditionClause.getJoinConditions(joinIndexSet);
										if (whereExpr != null) {
											jc.appendWhereExpressionForTableJoin(i, whereExpr);
											if (LOGGER.isDebugEnabled()) {
												LOGGER.debug("processJoinConditions(): joinClauseFromIndex=" + jc.getFromIndex(i) + " where=" + whereExpr + " joinClause=" + jc);
											}
										}
									}
								}//end for

								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("processJoinConditions(): conditionClause=" + conditionClause);
								}
							}//end if
						} //end jc.getCount
					} //end jc != null
				} //end ENABLE_SQL99_OUTERJOIN_SYNTAX

				// An empty composite becomes null so processClauses adds no empty AND term and no
				// condition bind parameters are collected.
				if (conditionClause.getComponentCount() == 0)
					conditionClause = null;

				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("processJoinConditions(): joinClause=" + jc);
				}
			} //end !result
		} //end size > 0

		return result; //if result is true, here means skip building SQL statement
	}

	/**
	 * ACL depends on join condition info, it has to be processed after join condition processed.
	 */
	protected void processAccessCondition(Vector<TableExpression> tableExpressions, List<String> aliases, ResultBuilder resBuilder, JoinClause jc) throws WTException {
		accessCondition = resBuilder.getAccessControllerProcessor().getAccessController().buildAccessCondition(tableExpressions);
		isAccessConditionAllJoinConditions = false; //default
		if (accessCondition != null) {
			// Negative from indices are dropped before aliases are mapped; for example indicies
			// {2, -1, 0} give validindicies {2, 0}, validCounter 2 and validaliases {aliases[2],
			// aliases[0]}.
			int[] indicies = accessCondition.getFromIndicies();
			int[] validindicies = new int[indicies.length];
			int validCounter = 0;
			for (int i = 0; i < indicies.length; i++) {
				if (indicies[i] >= 0) {
					validindicies[validCounter] = indicies[i];
					validCounter++;
				}
			}

			if (validCounter > 0) {
				String[] validaliases = new String[validCounter];
				for (int i = 0; i < validCounter; i++) {
					validaliases[i] = aliases.get(validindicies[i]);
				}

				accessCondition.setAliases(validaliases, 0);
			}

			// Each attribute of the access condition is added to the table expression whose alias
			// matches its from alias.
			List attrs = accessCondition.getClassAttributes();
			int attrSize = attrs == null ? 0 : attrs.size();
			int index = -1;
			for (int i = 0; i < attrSize; i++) {
				ClassAttribute attr = (ClassAttribute) attrs.get(i);
				index = aliases.indexOf(attr.getFromAlias());
				//TODO: add check of selection of from table
				tableExpressions.get(index).appendClassAttribute(attr);
			}

			if (DBProperties.ENABLE_SQL99_OUTERJOIN_SYNTAX) {
				if (jc != null) {
					if (jc.getCount() > 0 && accessCondition != null) {
						Set jcIndexSet = accessCondition.getJoinIndex();
						//If there is join condition defined in aclCondition and only outer join part needed, mark isAccessConditionAllJoinConditions true
						if (jcIndexSet != null) {
							// Set true as soon as the access condition has join indices; the final
							// value at the end of this block comes from isAllJoinConditions called
							// with the last JoinIndex visited, which is null if the set is empty.
							isAccessConditionAllJoinConditions = true;
							JoinIndex joinIndex = null;
							boolean[] outerNonJoinInfo = jc.getOuterNonJoinInfo();
							// When processJoinConditions left no flag array, a new one sized to
							// the tables is used, all entries false.
							if (outerNonJoinInfo == null) {
								outerNonJoinInfo = new boolean[tableExpressions.size()];
								for (int i = 0; i < tableExpressions.size(); i++) {
									outerNonJoinInfo[i] = false;
								}
							}

							for (Object object : jcIndexSet) {
								joinIndex = (JoinIndex) object;
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("processAccessCondition(): joinIndex=" + joinIndex);
								}
								if (joinIndex.isOuterNonJoin()) {
									jc.appendJoinIndex(joinIndex);
									// An outer non-join access condition is placed in the join
									// clause as that join index's where expression and its from
									// index is flagged.
									jc.setWhereExpressionForTableJoin(joinIndex, accessCondition.getJoinConditions(joinIndex));
									outerNonJoinInfo[joinIndex.getOuterJoinFromIndex()] = true;
								}
							}

							isAccessConditionAllJoinConditions = accessCondition.isAllJoinConditions(joinIndex);
							jc.setOuterNonJoinInfo(outerNonJoinInfo);
						}
					}
				}
			}
		}

		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("processAccessCondition(): accessCondition=" + accessCondition);
		}
	}

	protected void processClauses(QuerySpec querySpec, Vector<TableExpression> tableExpressions, Vector<String> aliases, WhereClause wc,
			GroupByClause gc, ConditionsClause hc, OrderByClause oc, boolean selectBindFlag) throws WTException {
		FromClause fc = querySpec.getFromClause();
		boolean bindFlag = querySpec.isUseBind();
		where = wc == null ? null : wc.getClause(fc, bindFlag, tableExpressions, aliases);
		groupBy = gc == null ? null : gc.getClause(fc, bindFlag, tableExpressions, aliases, selectBindFlag);
		having = hc == null ? null : hc.getClause(fc, bindFlag, tableExpressions, aliases);
		orderBy = oc == null ? null : oc.getClause(fc, bindFlag, tableExpressions, aliases, selectBindFlag);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("processWhere(): where=" + where + " groupBy=" + groupBy + " having=" + having + " orderBy=" + orderBy);
		}

		// get the where expression
		if (!isAccessConditionAllJoinConditions || conditionClause != null && conditionClause.getComponentCount() > 0) {
			StringBuilder sb = new StringBuilder(2048);
			if (where != null && where.length() > 0) {
				sb.append('(');
				sb.append(where);
				sb.append(')');
			}

			if (!isAccessConditionAllJoinConditions && accessCondition != null) {
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				sb.append(accessCondition.getExpression(querySpec.isUseBind(), tableExpressions, aliases));
			}

			if (conditionClause != null) {
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				sb.append(conditionClause.getExpression(querySpec.isUseBind(), tableExpressions, aliases));
			}
			where = sb.toString();
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("processWhere() complete: where=" + where);
		}
	}

	protected void processConditionBindParameters(
			QuerySpec querySpec,
			int splitSize, //number of sub-queries the query spec is split into
			List<Vector> conditionBindParamsList, //one entry has bind-params element for one formed query
			List<Vector> joinClauseBindParamsList //one entry has bind-params element for one formed query
										) throws WTException {
		// Bind parameters are collected only when the query uses bind; otherwise both lists are
		// left unchanged.
		if (querySpec.isUseBind()) {
			//prepare access control condition bind parameters
			Vector aclBindParams = null;
			// Mirrors processClauses: access-condition parameters are taken only when its text
			// went into WHERE.
			if (!isAccessConditionAllJoinConditions && accessCondition != null) {
				aclBindParams = (Vector) accessCondition.getBindParameter();
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("processConditionBindParameters(): accessConditionBindParameters=" + aclBindParams);
				}
			}

			//add acl condition bind parameter separately to be used with query spec that is split into several sub-specs
			for (int i = 0; i < splitSize; i++) {
				conditionBindParamsList.add(aclBindParams);
			}

			Vector conditionBindParamsVec = null;
			if (conditionClause != null) {
				if (conditionClause.getComponentCount() > 0) {
					conditionBindParamsVec = (Vector) conditionClause.getBindParameter();
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("processConditionBindParameters(): conditionBindParameters=" + conditionBindParamsVec);
					}
				}
			}

			// Condition-clause parameters are added the same way, one shared entry per sub-query,
			// null when the composite is null or empty.
			for (int i = 0; i < splitSize; i++) {
				joinClauseBindParamsList.add(conditionBindParamsVec);
			}
		}
	}

	protected void processFullPersistableTableIndicies(List<TableExpression> tableExpressions, ResultBuilder resBuilder) {
		fullPersistableTableIndicies = new boolean[tableExpressions.size()];
		for (int i = 0; i < tableExpressions.size(); i++) {
			fullPersistableTableIndicies[i] = false;
		}

		Vector itemBuilders = resBuilder.getItemBuilders();
		// Only the first from index of each builder is flagged; tables without an incompatible
		// builder stay false.
		for (int i = 0; i < itemBuilders.size(); i++) {
			ItemBuilder builder = (ItemBuilder) itemBuilders.elementAt(i);
			if (!builder.isDescendantQueryTypeCompatible()) {
				int[] indicies = builder.getFromIndicies();
				fullPersistableTableIndicies[indicies[0]] = true;
			}
		}

		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("processFullPersistableTableIndicies(): indicies=" + Arrays.toString(fullPersistableTableIndicies));
		}
	}

	protected void processTableBindParameters(QuerySpec querySpec, List<TableExpression> tableExpressions, List<String> aliases, JoinClause jc, 
			int splitSize, //size of sub-query specs
			Vector bindVector, List<Vector> tableBindParameters) throws WTException {
		TableExpression table = null;
		int size = tableExpressions.size();
		int index;
		// The order is kept in tableOrder so DMLGenerator lists tables in the same order used
		// below to collect bind parameters.
		int[] fromTableOrder = processTableOrder(tableExpressions, querySpec.getJoinOrder());
		tableOrder = fromTableOrder;
		Vector selectBindParams = null;
		Object bindParam = null;
		// Three cases follow: binding with an explicit join clause, binding with a plain table
		// list, and no binding.
		if (querySpec.isUseBind()) {
			if (jc != null && jc.getCount() != 0) {
				// explicit join table case
				selectBindParams = new Vector();
				// Tables are visited in join-clause order through getFromIndex, so bind parameters
				// line up with the tables as they appear in the join.
				for (int i = 0; i < size; i++) {
					index = jc.getFromIndex(i);
					table = tableExpressions.get(index);
					bindParam = null;
					// Tables with default settings always contribute their bind parameter; other
					// tables contribute only when they use bind.
					if (table.isDefaultSetting()) {
						bindParam = table.getBindParameter();
					} else {
						if (!table.isDefaultSetting() && table.isUseBind()) {
							bindParam = table.getBindParameter();
						}
					}

					if (bindParam != null) {
						selectBindParams.addElement(bindParam);
					}

					// Position 0 is the first table of the join and has no join condition of its
					// own.
					if (i != 0) {
						WhereClause whereClauseForJoin = jc.getWhereClauseForJoin(i);
						WhereExpression whereExpressionForJoin = jc.getWhereExpressionForTableJoin(i);
						//explicit auto navigation case
						if (table.isAutoNavigate() && table instanceof ClassTableExpression) {
							if (whereClauseForJoin != null || whereExpressionForJoin != null) {
								//if auto navigate table have outerjoinindex with other table, then need the non_join condition from joinclause
								if (i == 1) {
									int outerjoinTableindex = jc.getFromIndex(0);
									boolean[] outerNonJoinInfo = jc.getOuterNonJoinInfo();
									if (outerNonJoinInfo != null && outerNonJoinInfo[outerjoinTableindex]) {
										Object appended = ((AbstractClassTableExpression) table).setAppendedJoinConditions(whereClauseForJoin, whereExpressionForJoin, aliases.get(index), bindVector, outerjoinTableindex, fullPersistableTableIndicies[index], true);
										if (appended != null) {
											BindParameterUtil.appendBindParameter(appended, selectBindParams);
										}
									} else {
										Object appended = ((AbstractClassTableExpression) table).setAppendedJoinConditions(whereClauseForJoin, whereExpressionForJoin, aliases.get(index),
												bindVector, -1, fullPersistableTableIndicies[index], true);
										if (appended != null) {
											BindParameterUtil.appendBindParameter(appended, selectBindParams);
										}
									}
								} else {
									Object appended = ((AbstractClassTableExpression) table).setAppendedJoinConditions(whereClauseForJoin, whereExpressionForJoin, aliases.get(index),
											bindVector, -1, fullPersistableTableIndicies[index], true);
									if (appended != null) {
										BindParameterUtil.appendBindParameter(appended, selectBindParams);
									}
								}
							}
						} else {
							// For other tables the join expression's parameters come first, then
							// those of each join where-clause expression drawn from bindVector, in
							// clause order.
							bindParam = whereExpressionForJoin != null ? whereExpressionForJoin.getBindParameter() : null;

							if (bindParam != null) {
								BindParameterUtil.appendBindParameter(bindParam, selectBindParams);
							}

							// join where clause
							//If a join where clause has bind params, then their binding value are bound in the sequence of their related table in join clause
							if (whereClauseForJoin != null) {
								int whereSize = whereClauseForJoin.getCount();
								for (int j = 0; j < whereSize; j++) {
									WhereExpression whereExpr = whereClauseForJoin.getWhereExpression(j);
									Object bindParameter = whereExpr.getBindParameterFrom(bindVector);
									if (bindParameter != null)
										BindParameterUtil.appendBindParameter(bindParameter, selectBindParams);
								}
							}

						}
					}
				}
			} else {
				// table list case
				for (int i = 0; i < size; i++) {
					// Visited in fromTableOrder so the parameters follow the FROM order;
					// selectBindParams stays null when no table has one.
					table = tableExpressions.get(fromTableOrder[i]);
					bindParam = null;
					if (table.isDefaultSetting()) {
						bindParam = table.getBindParameter();
					} else {
						if (!table.isDefaultSetting() && table.isUseBind()) {
							bindParam = table.getBindParameter();
						}
					}

					if (bindParam != null) {
						if (selectBindParams == null) {
							selectBindParams = new Vector();
						}

						selectBindParams.addElement(bindParam);
					}
				}
			}
		} else {
			// Without binding, only tables that are not default-set and use bind contribute
			// parameters.
			for (int i = 0; i < size; i++) {
				table = tableExpressions.get(fromTableOrder[i]);
				bindParam = null;
				if (!table.isDefaultSetting() && table.isUseBind()) {
					bindParam = table.getBindParameter();
				}

				if (bindParam != null) {
					if (selectBindParams == null) {
						selectBindParams = new Vector();
					}

					selectBindParams.addElement(bindParam);
				}
			}


			// Join conditions are still appended to auto-navigate tables so their SQL is complete;
			// here the outer non-join flag is checked at the table's own from index at every
			// position, and return values are not collected.
			if (DBProperties.ENABLE_SQL99_OUTERJOIN_SYNTAX) {
				if (jc != null && jc.getCount() > 0) {
					int fromIndex = 0;
					int fromTableIndex = 0;

					Object bindParameter = null;
					WhereClause clause = null;
					WhereExpression expression = null;
					for (int i = 0; i < size; i++) {
						fromIndex = jc.getFromIndex(i);
						table = tableExpressions.get(fromIndex);
						if (i != 0) {
							if (table.isAutoNavigate() && table instanceof ClassTableExpression) {
								clause = jc.getWhereClauseForJoin(i);
								expression = jc.getWhereExpressionForTableJoin(i);
								//if this table expr is auto_navigate, then its attribute are appended to select 
								if (clause != null || expression != null) {
									//if auto navigate table have outerjoinindex with other table, then need the non_join condition from joinclause
									boolean[] outerNonJoinInfo = jc.getOuterNonJoinInfo();
									if (outerNonJoinInfo != null && outerNonJoinInfo[fromIndex]) {
										((AbstractClassTableExpression) table).setAppendedJoinConditions(clause, expression, aliases.get(fromIndex), bindVector, fromIndex, fullPersistableTableIndicies[fromIndex], true);
									} else {
										((AbstractClassTableExpression) table).setAppendedJoinConditions(clause, expression, aliases.get(fromIndex), bindVector, -1, fullPersistableTableIndicies[fromIndex], true);
									}
								}
							}
						}
					}
				}
			}
		}

		//one entry per sub-query spec
		for (int i = 0; i < splitSize; i++) {
			// Every entry refers to the same vector, which may be null.
			tableBindParameters.add(selectBindParams);
		}
	}

	/**
	 * Builds the FROM order: the join order first, then the remaining tables in index order; for
	 * example 4 tables with joinOrder {2, 0} mark indicies [0, -1, 0, -1] and give {2, 0, 1, 3}.
	 */
	protected int[] processTableOrder(List<TableExpression> tableExpressions, int[] joinOrder) {
		int size = tableExpressions.size();
		int index = 0;

		TableExpression table = null;
		int[] fromTableOrder;
		if (joinOrder != null) {
			if (joinOrder.length < size) {
				int[] indicies = new int[size];
				for (int i = 0; i < size; i++) {
					indicies[i] = -1;
				}

				// mark the tables already placed by the join order
				for (int i = 0; i < joinOrder.length; i++) {
					indicies[joinOrder[i]] = 0;
				}

				int counter = 0;
				fromTableOrder = new int[size];
				for (int i = 0; i < joinOrder.length; i++) {
					fromTableOrder[i] = joinOrder[i];
				}

				// append the remaining tables in their natural order
				for (int i = 0; i < size; i++) {
					if (indicies[i] == -1) {
						fromTableOrder[joinOrder.length + counter] = i;
						counter++;
					}
				}
			} else {
				// When joinOrder covers every table, only its first size entries are copied.
				fromTableOrder = new int[size];
				for (int i = 0; i < size; i++) {
					fromTableOrder[i] = joinOrder[i];
				}
			}
		} else {
			// With no join order the tables keep their natural order 0..size-1.
			fromTableOrder = new int[size];
			for (int i = 0; i < size; i++) {
				fromTableOrder[i] = i;
			}
		}

		return fromTableOrder;
	}
}
