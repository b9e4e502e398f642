/*
 * A persistable master object for path occurrence data. It is created through a factory that calls
 * an empty `initialize` hook. It restores only its series and persist info when read from a stream
 * of its one declared version.
 */
package wt.occurrence;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.InvalidAttributeException;
import wt.fc.PersistInfo;
import wt.util.WTException;
import wt.vc.Mastered;

@GenAsPersistable(interfaces = { Mastered.class }, extendable = true, versions = { -5795310297908580707L })
public class PathOccurrenceDataMaster extends _PathOccurrenceDataMaster {
	static final long serialVersionUID = 1;
	// Subclasses can override `initialize`, because this factory calls it right after
	// construction.
	public static PathOccurrenceDataMaster newPathOccurrenceDataMaster() throws WTException {
		PathOccurrenceDataMaster pathOccurrenceDataMaster = new PathOccurrenceDataMaster();
		pathOccurrenceDataMaster.initialize();
		return pathOccurrenceDataMaster;
	}
	protected void initialize() throws WTException {
	}
	@Override
	public String getIdentity() {
		return null;
	}
	@Override
	public String getType() {
		return null;
	}
	public void checkAttributes() throws InvalidAttributeException {
	}
	@Override
	boolean readVersion_5795310297908580707L(ObjectInput input,long version,boolean doReader) throws IOException,ClassNotFoundException {
		series = (String)input.readObject();
		thePersistInfo = (PersistInfo)input.readObject();
		return true;
	}
}
