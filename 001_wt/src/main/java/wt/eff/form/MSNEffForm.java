package wt.eff.form;

import wt.eff.Eff;

/**
 * The form of an effectivity statement whose range is a range of manufacturing sequence numbers.
 */
public interface MSNEffForm extends Eff {
}
