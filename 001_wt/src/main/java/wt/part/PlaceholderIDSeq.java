/*
 * Maps this class to the datastore sequence placeholderid_seq via its annotation; the body is
 * empty.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsDatastoreSequence;

@GenAsDatastoreSequence(
		objectName="placeholderid_seq"
)
public class PlaceholderIDSeq extends _PlaceholderIDSeq {

}
