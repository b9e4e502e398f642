package wt.part;

import java.util.List;

/**
 * Makes the reference designator set of a string in its compact form or of a list of single
 * designators.
 */
public class ReferenceDesignatorSetDelegateFactory {

	/**
	 * Each call builds a new set from the compact form, such as "R1-R3,C5".
	 */
	public ReferenceDesignatorSet get(String referenceDesignators) {
		DefaultReferenceDesignatorSet set = new DefaultReferenceDesignatorSet();
		set.parse(referenceDesignators);
		return set;
	}

	/**
	 * Each call builds a new set from single designators.
	 */
	public ReferenceDesignatorSet get(List<String> referenceDesignators) {
		DefaultReferenceDesignatorSet set = new DefaultReferenceDesignatorSet();
		set.addAll(referenceDesignators);
		return set;
	}
}
