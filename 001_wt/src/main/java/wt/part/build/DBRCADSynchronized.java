/*
 * Enumerated type with three constants, each obtained by passing its internal value to the
 * inherited toDBRCADSynchronized. The strings passed match the _VALUE entries of
 * DBRCADSynchronizedRB.
 */
package wt.part.build;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * Whether a deleted build reference is synchronized with CAD.
 */
@GenAsEnumeratedType
public final class DBRCADSynchronized extends _DBRCADSynchronized {

	private static final long serialVersionUID = 1L;

	public static final DBRCADSynchronized YES = toDBRCADSynchronized("yes");

	public static final DBRCADSynchronized NO = toDBRCADSynchronized("no");

	public static final DBRCADSynchronized PENDING = toDBRCADSynchronized("pending");
}
