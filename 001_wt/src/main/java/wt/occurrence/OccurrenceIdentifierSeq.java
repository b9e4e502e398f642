package wt.occurrence;

import com.ptc.windchill.annotations.metadata.GenAsDatastoreSequence;

import wt.fc.DatastoreSequence;

/**
 * Backed by the occurrence_identifier_seq datastore sequence, from which the occurrence service draws
 * its identifiers.
 */
@GenAsDatastoreSequence(
		objectName="occurrence_identifier_seq"
)
public class OccurrenceIdentifierSeq implements DatastoreSequence {
}
