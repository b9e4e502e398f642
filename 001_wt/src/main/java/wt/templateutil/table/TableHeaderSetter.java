package wt.templateutil.table;

/** A table model whose column headers can be taken from a resource bundle entry or a class. */
public interface TableHeaderSetter {

    /**
     * Both setters pick the column by its identifier, not its index.
     */
    void setHeaderFromResource(String resourceName, String resourceValue, Object columnIdentifier);

    void setHeaderFromTargetClass(String targetClassKey, Object columnIdentifier);
}
