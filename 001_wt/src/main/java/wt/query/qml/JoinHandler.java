package wt.query.qml;

import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import wt.fc.PersistentReference;
import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pds.ClassJoinCondition;
import wt.pds.JoinDelegateFactory;
import wt.pds.QuerySpecStatementBuilder;
import wt.pds.ReferenceJoinCondition;
import wt.query.AbstractClassTableExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ClassViewExpression;
import wt.query.FromClause;
import wt.query.QuerySpec;
import wt.query.RelationalExpression;
import wt.query.SearchCondition;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
 * JoinHandler is the handler that is invoked to append QML joins to QuerySpecs.
 * There are two QML elements handled - linkJoin and referenceJoin elements.
 * <BR>
 * 
 * <BR>wt.query.qml.JoinHandler
 */

public class JoinHandler implements QueryElementHandler {
  private static final Logger LOGGER = LogR.getLogger("wt.query.qml");

  public JoinHandler() {}

  /**
   * This method appends the join described by the specified element to the
   * specified QuerySpec.
   * 
   * @exception QMLException - thrown if QML elements are not correctly formed.
   */
  @Override
  public void appendQueryElement(QuerySpec query, Element element,
      Hashtable classTables) throws QMLException {
    // get "from" alias attributes for the
    // two join subelements

    Element subElement = Util.getFirstChildElement(element);
    String targetAlias1 = subElement.getAttribute(DTDConstants.ALIAS_ATTRIBUTE);

    subElement = Util.getNextSiblingElement(subElement);
    String targetAlias2 = subElement.getAttribute(DTDConstants.ALIAS_ATTRIBUTE);

    try {
      // get the from elements for the two joins
      Element fromElement1 = Util.getAliasedFromElement(element, targetAlias1);
      Element fromElement2 = Util.getAliasedFromElement(element, targetAlias2);

      String joinName = element.getAttribute(DTDConstants.NAME_ATTRIBUTE);
      // The from element's first child must be a text node holding the class name; whitespace
      // around it is trimmed before Class.forName.
      String fromClassName = ((Text)fromElement1.getFirstChild()).getData().trim();
      String targetClassName = ((Text)fromElement2.getFirstChild()).getData().trim();

      // determine if this is a correlated join based on if
      // the aliasPrefixes are equal.
      String fromPrefix = Util.findAncestorQueryElement(fromElement1).getAttribute(DTDConstants.ALIAS_PREFIX_ATTRIBUTE);
      String targetPrefix = Util.findAncestorQueryElement(fromElement2).getAttribute(DTDConstants.ALIAS_PREFIX_ATTRIBUTE);

      // Aliases from different query levels carry different prefixes, so unequal prefixes mean the
      // join crosses from a subquery to its parent query.
      boolean correlated = !fromPrefix.equals(targetPrefix);

      // get the from indicies for the two joins
      int fromIndex = (new Integer(fromElement1.getAttribute(DTDConstants.INDEX_ATTRIBUTE))).intValue();
      int targetIndex = (new Integer(fromElement2.getAttribute(DTDConstants.INDEX_ATTRIBUTE))).intValue();

      // if this is a correlated join we don't have subQuery specs
      // and cannot determine available indexes. In this case the
      // checks are done while generating the where condition clauses.

      Class fromClass = null;
      Class targetClass = null;

      if (correlated) {
        // get the actual classes from the subelement
        // class name texts

        fromClass = Class.forName(fromClassName);
        targetClass = Class.forName(targetClassName);
      } else {
        fromClass = query.getClassAt(fromIndex);
        targetClass = query.getClassAt(targetIndex);
      }

      // determine if outer joins are specified. Note that it is
      // OK for one join alias to be an outer join on the other
      // join alias. However, both conditions cannot be true

      boolean outerJoin1 = targetAlias1.equals(fromElement2.getAttribute(DTDConstants.OUTER_JOIN_ALIAS_ATTRIBUTE));

      boolean outerJoin2 = targetAlias2.equals(fromElement1.getAttribute(DTDConstants.OUTER_JOIN_ALIAS_ATTRIBUTE));

      // Both sides cannot be outer joins of each other at the same time.
      if (outerJoin1 && outerJoin2) {
        Object args[] = { targetAlias1, targetAlias2 };
        throw new QMLException("5", args);
      }

      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("JoinHandler.appendQueryElement(): name=" + joinName + " fromClassName=" + fromClassName + " fromClass=" + fromClass + " fromIndex=" + fromIndex + " toClassName=" + targetClassName + " toClass=" + targetClass + " fromOuterJoin=" + " toIndex=" + targetIndex + " fromOuterJoin=" + outerJoin1 + " toOuterJoin=" + outerJoin2 + " correlated=" + correlated);
      }

      Element parentElement = (Element)element.getParentNode();
      String tagName = parentElement.getTagName();

      if (tagName.equals(DTDConstants.LINK_JOIN_TAG)) { // if it's a link join
        LinkInfo linkInfo = WTIntrospector.getLinkInfo(joinName);

        if (correlated) {
          // A shorter prefix marks the enclosing query, so this is true when the target alias sits
          // in the outer query and the from alias in the nested one.
          boolean sourceToTarget = (targetPrefix.length() < fromPrefix.length());

          /*
           * if the targetAlias depth is less than the fromAlias depth, we are
           * creating a subquery relationship whereby the link class (subquery)
           * relates to the fromClass, which is in the parent query. Note that
           * the targetAlias in the qml element must be in the subquery and the
           * fromAlias must be in the parent query.
           */
          appendCorrelatedLinkJoin(query, fromClass, targetClass, fromIndex, targetIndex, fromPrefix, targetPrefix, linkInfo, outerJoin1, outerJoin2, sourceToTarget);
        } else { // not a correlated join
          appendLinkJoin(query, fromClass, targetClass, fromIndex, targetIndex, linkInfo, outerJoin1, outerJoin2);
        }
      } else { // it's a reference join
        if (correlated) {
          // Correlated aliases combine prefix and index, for example prefix "a" and index 2 give
          // "a2".
          appendCorrelatedReferenceJoin(query, fromClass, targetClass, fromPrefix + fromIndex, targetPrefix + targetIndex, fromIndex, joinName, outerJoin1, outerJoin2);
        } else { // not a correlated join
          appendReferenceJoin(query, fromIndex, targetIndex, joinName, outerJoin1, outerJoin2);
        }
      }

    } catch (QMLException x) {
      throw x;
    } catch (ClassNotFoundException x) {
      throw new QMLException(x);
    } catch (WTException x) {
      throw new QMLException(x);
    } catch (WTPropertyVetoException x) {
      throw new QMLException(x);
    }
  }

  private void appendLinkJoin(QuerySpec query, Class fromClass, Class targetClass,
      int fromIndex, int targetIndex, LinkInfo linkInfo, boolean outerJoin1,
      boolean outerJoin2) throws WTException, ClassNotFoundException,
      WTPropertyVetoException {
    QuerySpecStatementBuilder builder = (QuerySpecStatementBuilder)query.getStatementBuilder();

    Class linkClass = linkInfo.getBusinessClass();
    AbstractClassTableExpression linkTable = null;

    // concrete link classes are selected through a view

    if (linkInfo.isConcrete()) {
      linkTable = new ClassViewExpression(linkClass);
    } else {
      linkTable = new ClassTableExpression(linkClass);
    }

    int alias = query.appendFrom(linkTable);

    // Role A of the link joins to the from class and role B to the target class; the outer join
    // flags are swapped between the two conditions so each side keeps the same direction.
    ClassJoinCondition sourceJoin = new ClassJoinCondition(alias, linkInfo.getRoleA().getName(), fromIndex);
    sourceJoin.setLinkOuterJoin(outerJoin1);
    sourceJoin.setTargetOuterJoin(outerJoin2);

    builder.appendJoin(sourceJoin);

    ClassJoinCondition targetJoin = new ClassJoinCondition(alias, linkInfo.getRoleB().getName(), targetIndex);
    targetJoin.setLinkOuterJoin(outerJoin2);
    targetJoin.setTargetOuterJoin(outerJoin1);

    builder.appendJoin(targetJoin);
  }

  private void appendReferenceJoin(QuerySpec query, int fromIndex,
      int targetIndex, String referenceName, boolean outerJoin1,
      boolean outerJoin2) {
    ReferenceJoinCondition referenceJoin = new ReferenceJoinCondition(fromIndex, targetIndex, referenceName);
    // The flags are crossed: the source side takes outerJoin2 and the target side takes
    // outerJoin1.
    referenceJoin.setSourceOuterJoin(outerJoin2);
    referenceJoin.setTargetOuterJoin(outerJoin1);

    QuerySpecStatementBuilder builder = (QuerySpecStatementBuilder)query.getStatementBuilder();

    builder.appendJoin(referenceJoin);
  }

  // For subselects that correlate the where conditions use the actual direct
  // reference referencing the appropriate class attribute in the parent spec
  // rather than using an actual join condition.

  private void appendCorrelatedLinkJoin(QuerySpec query, Class fromClass,
      Class targetClass, int fromIndex, int targetIndex, String from_prefix,
      String target_prefix, LinkInfo info, boolean outerJoin1,
      boolean outerJoin2, boolean sourceToTarget) throws WTException {
    Class linkClass = info.getBusinessClass();

    // Only a view expression can take the extra foreign key column added in
    // appendCorrelatedReferenceJoin, so abstract link classes are refused.
    if (!info.isConcrete()) {
      // only concrete link classes can be correlated
      Object args[] = { linkClass.getName() };
      throw new QMLException("6", args);
    }

    int alias = query.appendFrom(new ClassViewExpression(linkClass));

    ClassJoinCondition sourceJoin = null;
    ClassJoinCondition targetJoin = null;

    // Only one side is a real join condition; the other side, which crosses query levels, is
    // written as a direct where condition on the link's role reference.
    if (sourceToTarget) {
      appendCorrelatedReferenceJoin(query, linkClass, targetClass, from_prefix + alias, target_prefix + targetIndex, alias, "roleBObjectRef", outerJoin1, outerJoin2);

      sourceJoin = new ClassJoinCondition(alias, info.getRoleA().getName(), fromIndex);
      sourceJoin.setLinkOuterJoin(outerJoin1);
      sourceJoin.setTargetOuterJoin(outerJoin2);
    } else {
      // The prefixes and flags are passed in reverse order here because the link relates to the
      // from class in this direction.
      appendCorrelatedReferenceJoin(query, linkClass, fromClass, target_prefix + alias, from_prefix + fromIndex, alias, "roleAObjectRef", outerJoin2, outerJoin1);

      targetJoin = new ClassJoinCondition(alias, info.getRoleB().getName(), targetIndex);
      targetJoin.setLinkOuterJoin(outerJoin2);
      targetJoin.setTargetOuterJoin(outerJoin1);
    }

    QuerySpecStatementBuilder builder = (QuerySpecStatementBuilder)query.getStatementBuilder();

    builder.appendJoin(sourceToTarget ? sourceJoin : targetJoin);
  }

  private void appendCorrelatedReferenceJoin(QuerySpec query, Class fromClass,
      Class targetClass, String from_prefix, String target_prefix, int fromIndex,
      String referenceName, boolean outerJoin1, boolean outerJoin2)
      throws WTException {
    Class referenceType = wt.pds.IntrospectionUtil.getReferenceType(fromClass, referenceName);

    // in general it is not permissible to do a direct join based on a
    // foriegn reference for two unrelated classes

    if (PersistentReference.class.isAssignableFrom(referenceType)) {
      // if the first class is an Iterated, then it should be legal,
      // otherwise check its descendents.
      if (!Iterated.class.isAssignableFrom(fromClass)) {
        // if any descendent of the first class is an Iterated,
        // disallow

        ClassInfo info = WTIntrospector.getClassInfo(fromClass);
        ClassInfo allDescendents[] = info.getDescendentInfos();

        // A null descendant array is treated as having no descendants.
        int count = allDescendents == null ? 0 : allDescendents.length;

        for (int i = 0; i < count; i++) {
          ClassInfo descendentInfo = allDescendents[i];
          Class descendentClass = descendentInfo.getBusinessClass();

          if (Iterated.class.isAssignableFrom(descendentClass)) {
            Object args[] = { fromClass.getName(), referenceName };
            throw new QMLException("7", args);
          }
        }
      }
    }

    String queryName = wt.pds.IntrospectionUtil.getQueryName(fromClass, referenceName);

    // Indexes of -1 are passed because the aliases are given as prefixed strings instead of from
    // indexes.
    WhereExpression whereExpression = JoinDelegateFactory.FACTORY.getJoinDelegate(referenceType).buildWhereExpression(fromClass, targetClass,
        -1, -1, from_prefix, target_prefix, outerJoin2, outerJoin1, queryName);

    // A condition already present needs AND so the new condition joins it rather than being
    // appended on its own.
    if (query.getConditionCount() > 0) {
      query.appendAnd();
    }

    query.appendWhere(whereExpression, whereExpression.getFromIndicies());

    FromClause fromClause = query.getFromClause();

    // When the referencing class is read through a view, the view must also select the foreign key
    // column the correlated condition uses, or the condition would name a column the view lacks.
    if (fromClause.getTableExpressionAt(fromIndex) instanceof ClassViewExpression) {
      ClassAttribute foreignKeyAttribute = null;

      // append the foreign key referenced column to
      // the view's select columns. Search for the from alias
      // in the where conditions. This must be on one side or
      // the other of the comparison.

      if (whereExpression instanceof SearchCondition) {
        SearchCondition condition = (SearchCondition)whereExpression;

        RelationalExpression leftHandSide = condition.getLeftHandSide();

        // The foreign key column is the side of the condition whose from alias matches
        // from_prefix; if neither side matches, no column is added.
        if ((leftHandSide instanceof ClassAttribute) && from_prefix.equals(((ClassAttribute)leftHandSide).getFromAlias())) {

          foreignKeyAttribute = (ClassAttribute)leftHandSide;
        } else {
          RelationalExpression rightHandSide = condition.getRightHandSide();

          if ((rightHandSide instanceof ClassAttribute) && from_prefix.equals(((ClassAttribute)rightHandSide).getFromAlias())) {

            foreignKeyAttribute = (ClassAttribute)rightHandSide;
          }
        }
      }

      if (foreignKeyAttribute != null) {
        ClassViewExpression classView = (ClassViewExpression)fromClause.getTableExpressionAt(fromIndex);

        classView.appendClassAttribute(foreignKeyAttribute);
      }
    }
  }
}
