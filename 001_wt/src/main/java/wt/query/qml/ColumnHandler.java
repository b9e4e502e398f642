/*
 * Turns a QML column element into select-list entries, and into expressions for other handlers.
 * appendQueryElement first asks SoftQueryUtil for an item builder. Without one, the column is a
 * regular attribute: it is built by _buildRelationalExpression and then either registered as an
 * enumerated-type item builder or appended as a select column. When the enclosing select element
 * has group set, the same columns also go into GROUP BY. Builders are added by casting the query's
 * result builder to SequentialResultBuilder, so appendQueryElement relies on the query using one.
 */
package wt.query.qml;

import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import wt.fc.EnumeratedType;
import wt.log4j.LogR;
import wt.pds.EnumeratedTypeItemBuilder;
import wt.pds.ItemBuilder;
import wt.pds.SequentialResultBuilder;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
* this is a class that makes sure the column element from a QML document 
* is built correctly.
**/
public class ColumnHandler implements ColumnElementHandler {

	private static final Logger LOGGER = LogR.getLogger("wt.query.qml");
	
	public void appendQueryElement(QuerySpec query, Element columnElem, Hashtable extra) throws QMLException {

		boolean group = false;
		try {

			Element sel = Util.findParentElement(columnElem, "select");
			if (sel != null) {
				// new Boolean(String) yields true only for "true" in any letter case, so an absent
				// or different group value means no grouping.
				group = new Boolean(sel.getAttribute("group")).booleanValue();
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("ColumnHandler.appendQueryElement(): appending Select: group=" + group);
			}

			// see if this is a soft column
			IndexedRelationalExpression ire = null;
			ItemBuilder itemBuilder = SoftQueryUtil.buildSoftItemBuilder(columnElem, query);
			if (itemBuilder == null) {
				// this is a regular column, not a soft attribute
				ire = _buildRelationalExpression(query, columnElem, extra);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("ColumnHandler.appendQueryElement(): appending Select: " + ire.getExpression() + " at index " + ire.getIndex());
				}
				ClassAttribute colex = (ClassAttribute)ire.getExpression();

				processSort(colex, columnElem);

				Class attrClass = colex.getJavaType();
				
				// Enumerated-type attributes are registered as an item builder at the column's
				// from index instead of being appended as a plain select column.
				if (attrClass != null && EnumeratedType.class.isAssignableFrom(attrClass)) {

                                       EnumeratedTypeItemBuilder builder = new EnumeratedTypeItemBuilder(ire.getIndex(), colex, attrClass.getName());
					
					SequentialResultBuilder srb = (SequentialResultBuilder)query.getResultBuilder();
					srb.addItemBuilder(builder);
				} else {
					query.appendSelect(colex, ire.getIndicies(), false);
				}

			} else {

				// item builder corresponds to a soft attribute, not a regular column
				((SequentialResultBuilder)query.getResultBuilder()).addItemBuilder(itemBuilder);
				// For soft attributes, the column alias is applied to the builder's value column.
				processSort(SoftQueryUtil.getValueColumn(itemBuilder), columnElem);			
			}

			if (group) {
				if (itemBuilder == null) {
					
					query.appendGroupBy((ClassAttribute)ire.getExpression(), ire.getIndicies(), false);
				} else {
					
					// Every column of the soft builder is grouped, all of them against the
					// builder's first from index.
					ColumnExpression[] cols = itemBuilder.getColumns();
						for (int j = 0; j < cols.length; j++) {
							
						query.appendGroupBy(cols[j], itemBuilder.getFromIndicies()[0], false);
					}
				}
			}

		} catch (WTPropertyVetoException wtpve) {
			throw new QMLException(wtpve);
		} catch (WTException wte) {
			throw new QMLException(wte);
		}
	}
	
	public IndexedRelationalExpression buildRelationalExpression(QuerySpec query, Element columnElem, Hashtable extra) throws QMLException {
		
		try {

			// Soft attributes are tried first; a null result falls back to the regular-column
			// path.
			IndexedRelationalExpression ire = SoftQueryUtil.buildSoftRelationalExpression(columnElem, query);
			
			if (ire == null) {
				
				ire = _buildRelationalExpression(query, columnElem, extra);
			}
			
			return ire;

		} catch (WTException wte) {
			throw new QMLException(wte);
		}
	}

	/**
	 * The column name is the trimmed text of the element's first child, so the element must start
	 * with a text node; the matching from element is found through the alias attribute.
	 */
	private IndexedRelationalExpression _buildRelationalExpression(QuerySpec query, Element columnElem, Hashtable extra) throws QMLException {
		
		// builds the expression for a regular (non-soft) column
		
		try {

			String colName = columnElem.getFirstChild().getNodeValue().trim();
			String alias = columnElem.getAttribute("alias");

			Element fromelement = Util.getAliasedFromElement(columnElem, alias);
			// The from element's index attribute must parse as an integer; otherwise a
			// NumberFormatException propagates unwrapped.
			int fromElementIndex = (new Integer(fromelement.getAttribute("index"))).intValue();
			Element fromQueryElement = Util.findAncestorQueryElement(fromelement);
			Element colQueryElement = Util.findAncestorQueryElement(columnElem);
			String fromPrefix = fromQueryElement.getAttribute("aliasPrefix");
			String colPrefix = colQueryElement.getAttribute("aliasPrefix");
			
			IndexedRelationalExpression ire = null;
			// Subqueries are told apart by the aliasPrefix of each element's ancestor query. With
			// equal prefixes, the attribute is bound to the query's own class at the from index.
			// Otherwise it names the outer table by prefix plus index, so prefix "B" and index 2
			// give "B2"; it is also marked correlated and carries no from index.
			if (fromPrefix != null && fromPrefix.equals(colPrefix)) {
				// "from" element is in the same subquery as this column, so there is no correlation
				Class fromClass = query.getClassAt(fromElementIndex);
				ClassAttribute colex = new ClassAttribute(fromClass, colName);
                                ire = new IndexedRelationalExpression(colex, fromElementIndex);
			} else {
				// must correlate to "from" element in a different subquery				
				Class fromClass = Util.getFromClass(fromelement);
				ClassAttribute colex = new ClassAttribute(fromClass, colName, fromPrefix+fromElementIndex);
				colex.setCorrelated(true);
                                ire = new IndexedRelationalExpression(colex);
			}
			
			return ire;

		} catch (WTException wte) {
			throw new QMLException(wte);
		}
	}

	/**
	* applies the element's column alias, if any, to the column expression
	**/
	private void processSort(ColumnExpression ce, Element element) throws WTPropertyVetoException {

		String colalias = element.getAttribute("columnAlias");
		
		// DOM getAttribute returns an empty string for a missing attribute, so the length check is
		// what skips elements without an alias.
		if (colalias != null && colalias.length() > 0) {
			
			ce.setColumnAlias(colalias);
		}
	}
}
