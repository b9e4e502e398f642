package wt.occurrence;

import com.ptc.windchill.annotations.metadata.GenAsDatastoreSequence;

import wt.fc.DatastoreSequence;

/**
 * Backed by the occurrence_data_identifier_seq datastore sequence, from which the occurrence service draws
 * its identifiers.
 */
@GenAsDatastoreSequence(
		objectName="occurrence_data_identifier_seq"
)
public class OccurrenceDataIdentifierSeq implements DatastoreSequence {
}
