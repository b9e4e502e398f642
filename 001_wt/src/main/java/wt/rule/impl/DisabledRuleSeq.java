package wt.rule.impl;

import com.ptc.windchill.annotations.metadata.GenAsDatastoreSequence;

/**
 * The sequence whose values mark disabled rules (each disabled rule gets its own nonzero flag).
 */
@GenAsDatastoreSequence(
		objectName="disabledrule_seq"
)
public class DisabledRuleSeq implements wt.fc.DatastoreSequence {
}
