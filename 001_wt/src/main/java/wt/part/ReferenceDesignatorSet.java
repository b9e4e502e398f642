package wt.part;

import java.util.List;

/**
 * A set of reference designators, as the user writes it ("R1-R3,C5") and expanded one by one
 * ("R1", "R2", "R3", "C5").
 */
public interface ReferenceDesignatorSet {

	/** The designators one by one, in order; repeats are kept. */
	public List<String> getExpandedReferenceDesignators();

	/** The designators in their compact form: runs become ranges, others are listed. */
	public String getConsolidatedReferenceDesignatorsForEditing();
}
