package wt.eff.form;

import wt.eff.Eff;

/**
 * The form of an effectivity statement whose range is a range of block numbers.
 */
public interface BlockEffForm extends Eff {
}
