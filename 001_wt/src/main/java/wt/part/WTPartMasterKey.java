package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.fc.SemanticKey;

/**
 * The key of a part master's number within its organization and container namespace: the
 * datastore holds each number once per namespace (WTPartMasterIdentity names this class).
 */
@GenAsPersistable(superClass = SemanticKey.class)
public class WTPartMasterKey extends _WTPartMasterKey {

	/**
	 * Kept fixed so serialized keys stay readable after the class is recompiled.
	 */
	static final long serialVersionUID = 1;
}
