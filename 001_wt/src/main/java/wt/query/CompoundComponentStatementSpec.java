package wt.query;

import java.util.Vector;

import wt.pds.CompoundResultBuilder;
import wt.pds.HomogeneousCompoundResultBuilder;

public interface CompoundComponentStatementSpec {

    /*
     * Builds an appropriate prefix for the specified compound query.
     *
     * @param resultBuilder  Result builder for which the entries are populated accordingly.
     * @param position$      The position from which the value of position$ is incremented for each entry.
     * @return position$ incremented by the number of entries
	 */
	public abstract int assignCompoundUnionAllPrefix( CompoundResultBuilder resultBuilder, int position$);

	/**
	 * Fills the given builder with the homogeneous QuerySpecs that participate in the compound query. 
	 * @param builder The builder to be filled.
	 */
	public abstract void assignCompoundNonUnionAllResultBuilder( HomogeneousCompoundResultBuilder builder );

	public abstract boolean isDistinct();
	public abstract void bindPagingSessionId( long pagingSessionId );

	public abstract QuerySpec getFirstQuerySpecComponent();

	public abstract Vector getCompoundPagingFetchComponent();

}
