package wt.vc.baseline;

import com.ptc.windchill.annotations.metadata.GenAsDatastoreSequence;

import wt.fc.DatastoreSequence;

/**
 * Backed by the managedbaseline_seq datastore sequence, from which managed baselines draw their
 * numbers.
 */
@GenAsDatastoreSequence(objectName = "managedbaseline_seq")
public class ManagedBaselineIdentitySeq implements DatastoreSequence {
}
