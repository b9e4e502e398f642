package wt.pds;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import wt.pom.PersistenceException;

/**
 * The result builder of a composite query: the rows of each statement are built by the result
 * builder of the component that the statement belongs to (see CompositeStatementBuilder).
 */
public class CompositeResultBuilder extends AbstractCompoundResultBuilder {

    static final long serialVersionUID = 1L;

    /** The result builders of the components, by component index, recorded while the SQL is built. */
    private transient Map<Integer, ResultBuilder> componentBuilders = new HashMap<Integer, ResultBuilder>();
    private transient ResultSet currentResultSet;
    private transient int statementIndex = -1;

    public CompositeResultBuilder() {
    }

    @Override
    public boolean setCurrentResultBuilder(ResultBuilder builder, int index) {
        componentBuilders().put(Integer.valueOf(index), builder);
        return super.setCurrentResultBuilder(builder, index);
    }

    /**
     * The map is transient, so it is null after deserialization and is made again here on first
     * use.
     */
    private Map<Integer, ResultBuilder> componentBuilders() {
        if (componentBuilders == null) {
            componentBuilders = new HashMap<Integer, ResultBuilder>();
        }
        return componentBuilders;
    }

    @Override
    public String buildSelect(Vector fromBeans, Vector selectIndexes) throws PersistenceException {
        return getCurrentResultBuilder().buildSelect(fromBeans, selectIndexes);
    }

    /** A new result set is the one of the next statement, built by its component's builder. */
    @Override
    public Object[] build(ResultSet resultSet, StatementBuilder statementBuilder) throws PersistenceException {
        // A new result set object means the next statement. Statements must arrive in buildSQL
        // order; statementIndex starts at -1, so the first one is 0.
        if (resultSet != currentResultSet) {
            currentResultSet = resultSet;
            statementIndex++;
            int component = ((CompositeStatementBuilder) statementBuilder).getComponentIndex(statementIndex);
            ResultBuilder builder = componentBuilders().get(Integer.valueOf(component));
            // Calls super so that the component mapping is not recorded a second time.
            super.setCurrentResultBuilder(builder, component);
        }
        return getCurrentResultBuilder().build(resultSet, statementBuilder);
    }

    @Override
    public void reset() {
        super.reset();
        componentBuilders().clear();
        currentResultSet = null;
        statementIndex = -1;
    }

    @Override
    public Object clone() {
        // Gives a fresh, empty builder; recorded builders and position are not copied.
        return new CompositeResultBuilder();
    }
}
