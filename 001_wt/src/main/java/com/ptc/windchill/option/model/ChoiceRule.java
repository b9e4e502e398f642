package com.ptc.windchill.option.model;

import wt.enterprise.RevisionControlled;

/**
 * A rule between the choices of options: a versioned object that, like CAD documents, may be
 * checked out from an iteration that is not the latest (wt.vc.wip.NonLatestCheckoutValidator).
 */
public abstract class ChoiceRule extends RevisionControlled
{
	/**
	 * Fixed so that serialized rules still read after compatible changes to the class.
	 */
	static final long serialVersionUID = 1;
}
