/*
 * Declares the contract for objects that build the SELECT text for a query and turn each JDBC
 * ResultSet row into an Object[] of results, with the work spread over ItemBuilder instances. The
 * String constants give the names of the bean properties whose setters can throw
 * WTPropertyVetoException. Implementations carry per-query state such as an item start offset, a
 * non-empty component index and a compound prefix, and can be copied with clone.
 */
package wt.pds;

import java.sql.ResultSet;
import java.util.List;
import java.util.Vector;

import wt.fc.ObjectTable;
import wt.pom.PersistenceException;
import wt.query.CompositeQuerySpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface ResultBuilder extends Cloneable
{

    /**
     * Each constant names a property handled by the getter and setter pairs below;
     * COMPOSITE_QUERY_SPEC has a value that differs from its constant name.
     */
    String DESCENDANT_QUERY_TYPE_COMPATIBLE = "descendantQueryTypeCompatible";

    String OBJECT_TABLE = "objectTable";

    String ITEM_BUILDERS = "itemBuilders";

    String ATTRIBUTE_MAP_INFO = "attributeMapInfo";

    String ACCESS_CONTROLLER_PROCESSOR = "accessControllerProcessor";

    String COMPOSITE_QUERY_SPEC = "theCompositeQuerySpec";

    boolean isDescendantQueryTypeCompatible();

    ObjectTable getObjectTable();

    void setObjectTable(ObjectTable objectTable) throws WTPropertyVetoException;

    Vector getItemBuilders();

    AttributeMapInfo getAttributeMapInfo();

    void setAttributeMapInfo(AttributeMapInfo attributeMapInfo) throws WTPropertyVetoException;

    AccessControllerProcessor getAccessControllerProcessor();

    void setAccessControllerProcessor(AccessControllerProcessor accessControllerProcessor) throws WTPropertyVetoException;

    CompositeQuerySpec getCompositeQuerySpec();

    void setCompositeQuerySpec(CompositeQuerySpec compositeQuerySpec) throws WTPropertyVetoException;

    String buildSelect(Vector selectItems, Vector fromItems) throws PersistenceException;

    /**
     * Takes a row from the result set and returns the built result objects for it, throwing
     * PersistenceException on failure.
     */
    Object[] build(ResultSet resultSet, StatementBuilder statementBuilder) throws PersistenceException;

    void addItemBuilder(ItemBuilder itemBuilder);

    Class getItemPrimaryClass(Vector classes, int index);

    void reset();

    void setItemStartOffset(int offset);

    boolean setCurrentResultBuilder(ResultBuilder resultBuilder, int index);

    void setNonEmptyComponentIndex(int index);

    /**
     * Redeclared here because Object.clone is protected, so this makes clone callable through the
     * interface type and returns a public copy.
     */
    Object clone();

    String buildEmptyAggregateSelect() throws WTException;

    void createItemResultSets(ResultSet resultSet, StatementBuilder statementBuilder) throws PersistenceException;

    List<ItemBuilder> getAllItemBuilders();

    List<ItemBuilder> getAccessControlItemBuilders();

    int getItemCount();

    int getNonAccessControlItemCount();

    int getAccessControlItemBuilderCount();

    boolean isAllPersistable();

    void setCompoundPrefix(int prefix);

    int getCompoundPrefix();
}
