package wt.vc.baseline;

import wt.fc.UniquelyIdentified;
import wt.folder.history.Movable;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainedIdentified;
import wt.type.Typed;

/**
 * <code>_AbstractBaseline</code> is base marker interface for managed
 * and non-managed baselines.
 * @see       <code>Baseline</code>
 **/

public interface _AbstractBaseline extends UniquelyIdentified,
	WTContained, WTContainedIdentified, Movable,
	StrictNonStrictBaseline, Typed {

}
