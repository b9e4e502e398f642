package wt.eff.form;

import wt.eff.Eff;

/**
 * The form of an effectivity statement whose range is a range of serial numbers.
 */
public interface SerialEffForm extends Eff {
}
