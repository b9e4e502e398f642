package wt.container.batch;

/**
 * A batch container of the objects at one role of an association (named by the association).
 */
public interface RoleBatchContainer extends BatchContainer {

	/**
	 * The association whose role holds the objects of this container.
	 */
	public String getAssociationName();
}
