package wt.change2;

import wt.fc.Persistable;

/**
 * An object that can be attached to a change object as supporting material (such as a markup).
 */
public interface SupportingMaterial extends Persistable {
}
