package wt.util;

import java.io.Externalizable;

/**
 * An externalizable object whose stored form carries its own version, so that older stored
 * forms can still be read after the class has evolved.
 */
public interface Evolvable extends Externalizable
{
}
