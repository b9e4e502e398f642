package wt.quality;

import wt.fc.Persistable;

/**
 * This is the super interface for any class whose objects need to be
 * 		Experienceable.
 */
public interface _Experienceable extends Persistable {

}
