/*
 * Orders queries on Iterated objects by iteration identifier, comparing the identifier as a string
 * left-padded to width 60. The class holds no state, so its externalization methods read and write
 * nothing.
 */
package wt.vc.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.ConstantExpression;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.util.WTException;
import wt.vc.Iterated;

public class IteratedOrderByPrimitive implements OrderByPrimitive {

  private final static long serialVersionUID = 1l;

  public IteratedOrderByPrimitive () {
  }

  @Override
  public QuerySpec appendOrderBy(QuerySpec query, int clauseNumber, boolean descending) throws WTException {
    // The ordering applies to the from-clause class at position clauseNumber. The given query is
    // changed in place and returned.
    query.appendOrderBy(getOrderBy(descending), new int[] { clauseNumber});
    return query;
  }

  @Override
  public OrderBy getOrderBy(boolean descending) throws WTException {
    // left-pad the iteration id so it sorts numerically
    final ColumnExpression [] nidv = new ColumnExpression[]
        { new ClassAttribute (Iterated.class, "iterationInfo.identifier.iterationId"),
          new ConstantExpression(Integer.valueOf(60)) };
    // With width 60, "9" and "10" are padded to the same length, so "9" sorts before "10".
    return new OrderBy (SQLFunction.newSQLFunction("LPAD", nidv), descending);
  }

  //Externalizable methods
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {

  }


}
