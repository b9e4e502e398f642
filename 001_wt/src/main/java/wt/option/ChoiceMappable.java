package wt.option;

import wt.fc.Persistable;

/**
 * An object that choices of options can be mapped to.
 */
public interface ChoiceMappable extends Persistable {
}
