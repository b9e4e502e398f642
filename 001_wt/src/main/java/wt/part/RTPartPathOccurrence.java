/*
 * Represents one occurrence in a part path as a node in a chain. Each node holds a uses-occurrence
 * reference, a path id, a transform, a reference to the owning part path and a link to a sub-path
 * node. getOccIDSequence walks from this node through each sub-path and reverses the collected
 * ids, so the last node reached comes first. Three derived values are cached lazily: the id array,
 * the slash-joined path string and the toString text. resetCachedValues clears all three when the
 * sub-path is set or the object is initialized. writeExternal deflates the part path reference
 * before the inherited write. Four readVersion methods restore fields in a fixed order for their
 * stream layouts.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;

import wt.fc.ObjectReference;
import wt.occurrence.PathOccurrenceMasterContext;
import wt.occurrence.PathToOccurrence;
import wt.occurrence.UsesOccurrenceForeignKey;
import wt.occurrence.UsesOccurrenceReference;
import wt.occurrence.UsesPathToOccurrence;
import wt.util.Evolvable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * This class stores transform information for one occurrence in a part path.
 * To support multi-level paths, they are stored as a linked list of sub-path
 * occurrences.
 * The class has also a group of transient attributes.
 * 
 */

@GenAsUnPersistable(
	interfaces = {UsesPathToOccurrence.class, Evolvable.class, Externalizable.class},
	serializable = Serialization.EVOLVABLE,
	versions = {
		4825478354499343167L,
		-1429169842886405L,
		366651729301632652L,
		8607368292896461178L},	
	properties = {
        @GeneratedProperty(
            name = "transform",
            type = Matrix4d.class,
            columnProperties = @ColumnProperties(
                columnType = ColumnType.BLOB
            )
        ),
        @GeneratedProperty( 
        	name = "partPathReference",
            type = ObjectReference.class
        ),
        @GeneratedProperty( 
        	name = "pathID", 
        	type = long.class),
        @GeneratedProperty( 
        	name = "subPathToOccurrence",
            type = PathToOccurrence.class
        ),
        @GeneratedProperty( 
        	name = "toStringValue", 
        	type = String.class, 
        	accessors = @PropertyAccessors(
        	    setAccess = SetAccess.PRIVATE,
        	    getAccess = GetAccess.PRIVATE
        	)
        ),
        @GeneratedProperty( 
        	name = "pathIdString", 
        	type = String.class, 
        	accessors = @PropertyAccessors(
        	    setAccess = SetAccess.PRIVATE,
        	    getAccess = GetAccess.PRIVATE
        	)

        ),
        @GeneratedProperty( 
        	name = "occSequence", 
        	type = String[].class,
        	accessors = @PropertyAccessors(
        	    setAccess = SetAccess.PRIVATE,
        	    getAccess = GetAccess.PRIVATE
        	)
        )
    }
)

public class RTPartPathOccurrence extends _RTPartPathOccurrence {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		// The string is built only once and then reused. It is rebuilt only after
		// resetCachedValues clears it, which happens in setSubPathToOccurrence and initialize.
		if (toStringValue == null) {
            PathOccurrenceMasterContext context = null;
            // The context stays null, and prints as "null", when the reference is missing or does
            // not resolve to an object. The resolved object is cast to PartPathOccurrence.
            if(partPathReference != null && partPathReference.getObject() != null) {
                PartPathOccurrence partPath = (PartPathOccurrence)partPathReference.getObject();
                context = partPath.getContext();
            }
            StringBuffer buffer = new StringBuffer("RTPartPathOccurrence: ") //$NON-NLS-1$
                    .append("[pathID: ").append(pathID) //$NON-NLS-1$
                    .append(", subPathId: ") //$NON-NLS-1$
                    .append(subPathToOccurrence == null ? 0 : subPathToOccurrence.getPathID())
                    .append(", partPathReference: ") //$NON-NLS-1$
                    .append(partPathReference == null ? 0 : partPathReference)
                    .append(", partPathReference context: ")  //$NON-NLS-1$
                    .append(context);
            // For a chain with uses ids 10, then 20, then 30, this appends "occIDSequence: 30, 20,
            // 10".
            final String[] occIDSequence = getOccIDSequence();
            buffer.append(", occIDSequence: "); //$NON-NLS-1$
            for (int i = 0; i < occIDSequence.length; i++) {
                // The separator is skipped before the first element, so no leading comma appears.
                if (i != 0) {
                    buffer.append(", "); //$NON-NLS-1$
                }
                buffer.append(occIDSequence[i]);
            }
            buffer.append("]"); //$NON-NLS-1$

            toStringValue = buffer.toString();
        }
        return toStringValue;
	}

    public void setSubPathToOccurrence(PathToOccurrence subPath) throws wt.util.WTPropertyVetoException {
        // getOccIDSequence casts every sub-path to RTPartPathOccurrence, so only that type or null
        // is accepted. Any other type raises a WTRuntimeException that wraps an
        // UnsupportedOperationException.
        if(subPath != null && !(subPath instanceof RTPartPathOccurrence)) {
            throw new WTRuntimeException(new UnsupportedOperationException());
        }
        super.setSubPathToOccurrence(subPath);
        // The caches are cleared after the link changes, so the next read rebuilds them from the
        // new chain. Only this node's caches are cleared. A node that links to this one as its
        // sub-path keeps its own cached strings.
        resetCachedValues();
    }

	
	/**
	 * Factory method creating an initialized instance.
	 * 
	 * @return the created instance
	 * @throws WTException in case of problems during the creation
	 */
	public static RTPartPathOccurrence newRTPartPathOccurrence()
			throws WTException {
		final RTPartPathOccurrence instance = new RTPartPathOccurrence();
		// initialize clears the three caches, so a fresh instance computes them on first use.
		instance.initialize();
		return instance;
	}

	/**
	 * Inherited initialization which will be redefined if needed.
	 * 
	 * @throws WTException in case of problems during the creation
	 */
	protected void initialize() throws WTException {
	    resetCachedValues();
	}
	
	public String getOccID() {
        // Without a uses reference the id is the string "0". This keeps the sequence and path
        // string free of null elements.
        if(usesReference == null) {
            return String.valueOf(0);
        }
        // The reference key is cast to UsesOccurrenceForeignKey, and its uses id is returned as a
        // decimal string.
        UsesOccurrenceForeignKey usesForeignKey = (UsesOccurrenceForeignKey)usesReference.getKey();
		return String.valueOf(usesForeignKey.getUsesId());
	}
	
	public String[] getOccIDSequence() {
	    // A null cache triggers the walk. The returned array is the cached array itself.
	    if(occSequence == null) {
	        List occSequenceList = new ArrayList();
            // The walk starts at this node and follows sub-paths until null. For A (id 5), then B
            // (id 7), then C (id 9), the list is built as [5, 7, 9].
            for(RTPartPathOccurrence pathOcc = this; pathOcc != null; pathOcc = (RTPartPathOccurrence)pathOcc.getSubPathToOccurrence()) {
                occSequenceList.add(pathOcc.getOccID());
            }
            // Reversing the list yields [9, 7, 5], so the id from the last sub-path comes first.
            Collections.reverse(occSequenceList);
            occSequence = (String[])occSequenceList.toArray(new String[]{});
	    }
	    return occSequence;
	}
		
	public String getPathIDString() {
	    
	    // This node is always part of the sequence, so the string has at least one segment. With
	    // no uses reference it is "/0".
	    if(pathIdString == null) {
	        StringBuilder strBuild = new StringBuilder();
	        final String[] occIDSequence = getOccIDSequence();
	        for(int i = 0; i < occIDSequence.length; i++){
	            // Each id gets a leading slash. The sequence [9, 7, 5] becomes "/9/7/5".
	            strBuild.append('/').append(occIDSequence[i]);
	        }
	        pathIdString = strBuild.toString();
	    }
	    
	    return pathIdString;
	}

	public RTPartPathOccurrence () {
		super();
	}

	public RTPartPathOccurrence (ObjectReference partPathReference, UsesOccurrenceReference usesOccReference, PathToOccurrence subPathToOccurrence, long pathID, Matrix4d transform){
		super();
		// pathID is assigned directly. The sub-path goes through its setter so the type check and
		// cache reset both apply.
		this.pathID = pathID;
		try {
            this.setSubPathToOccurrence(subPathToOccurrence);
        } catch(WTPropertyVetoException e) {
            // The setter's checked veto is wrapped in WTRuntimeException, so the constructor
            // throws no checked exception.
            throw new WTRuntimeException(e);
        }
		// The remaining fields are assigned directly without checks.
		this.partPathReference = partPathReference;
		this.usesReference = usesOccReference;
		this.transform = transform;
	}
	
	public boolean equals(Object obj) {
		if (this == obj) {
        	return true;
        }

        if (!(obj instanceof RTPartPathOccurrence)) {
        	return false;
        }

        RTPartPathOccurrence pathOcc = (RTPartPathOccurrence)obj;
        
        // Nodes must share both the path id and the uses id string before their sub-paths are
        // compared.
        if (getPathID() != pathOcc.getPathID() || !(getOccID().equals(pathOcc.getOccID()))) {
        	return false;
        }

        // When both chains end here, the nodes are equal.
        if(getSubPathToOccurrence() == null && pathOcc.getSubPathToOccurrence() == null) {
        	return true;
        }
        
        // The comparison recurses down the sub-path chain. If this node has no sub-path but the
        // other does, the result is false.
        if(getSubPathToOccurrence() != null &&
        	getSubPathToOccurrence().equals(pathOcc.getSubPathToOccurrence())) {
        	return true;
        }
        
        return false;
	}
    
	public int hashCode() {
		// Equal objects always share pathID, so their hashes also match. The cast keeps only the
		// low 32 bits, so 2^32+3 hashes to 3.
		return (int)getPathID();
	}
    
    /**
     * Reset cached values. This method should be called whenever occurrence hierarchy changes.
     */
    private void resetCachedValues() {
        // All three derived values are cleared together, so none of them can describe a different
        // chain than the others.
        occSequence = null; 
        toStringValue = null; 
        pathIdString = null;
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {
        // The part path reference is deflated before the inherited write runs, so the stream
        // carries it in that form.
        if(partPathReference != null) {
            try {
                partPathReference.deflate();
            } catch(WTRuntimeException e) {
                // A runtime failure from deflate is rethrown wrapped in another
                // WTRuntimeException.
                throw new WTRuntimeException(e);
            }
        }
        
        super.writeExternal(out);
    }
    
    // This stream layout holds no cached strings, so they are nulled here and rebuilt on demand.
    // The stored fields are read in this fixed order.
    boolean readVersion_1429169842886405L(ObjectInput in, long version, boolean doInherited) throws IOException, ClassNotFoundException {
        // clean up attributes, associated with new properties:
        occSequence = null; //cached after this field is initialized
        partPathReference = (ObjectReference)in.readObject();
        pathID = in.readLong();
        pathIdString = null; //cached after this field is initialized
        subPathToOccurrence = (PathToOccurrence)in.readObject();
        toStringValue = null; //cached after this field is initialized
        transform = (Matrix4d)in.readObject();
        usesReference = (UsesOccurrenceReference)in.readObject();
        return true;
    }

    // This layout stores the id sequence first, then the other fields, with the cached strings
    // included. The stored pathIdString and toStringValue are reused as they are.
    boolean readVersion4825478354499343167L(ObjectInput in, long version, boolean doInherited) throws IOException, ClassNotFoundException {
        Object occSequenceProvided = in.readObject();
        readOccSequence(occSequenceProvided);
        partPathReference = (ObjectReference)in.readObject();
        pathID = in.readLong();
        pathIdString = (String)in.readObject();
        subPathToOccurrence = (PathToOccurrence)in.readObject();
        toStringValue = (String)in.readObject();
        transform = (Matrix4d)in.readObject();
        usesReference = (UsesOccurrenceReference)in.readObject();
        return true;
    }
    
    // Same stream layout and read order as readVersion4825478354499343167L.
    boolean readVersion366651729301632652L(ObjectInput in, long version, boolean doInherited) throws IOException, ClassNotFoundException {
        Object occSequenceProvided = in.readObject();
        readOccSequence(occSequenceProvided);
        partPathReference = (ObjectReference)in.readObject();
        pathID = in.readLong();
        pathIdString = (String)in.readObject();
        subPathToOccurrence = (PathToOccurrence)in.readObject();
        toStringValue = (String)in.readObject();
        transform = (Matrix4d)in.readObject();
        usesReference = (UsesOccurrenceReference)in.readObject();
        return true;
    }

    // Same stream layout and read order as the other two methods that restore the cached strings.
    boolean readVersion8607368292896461178L(ObjectInput in, long version, boolean doInherited) throws IOException, ClassNotFoundException {
        Object occSequenceProvided = in.readObject();
        readOccSequence(occSequenceProvided);
        partPathReference = (ObjectReference)in.readObject();
        pathID = in.readLong();
        pathIdString = (String)in.readObject();
        subPathToOccurrence = (PathToOccurrence)in.readObject();
        toStringValue = (String)in.readObject();
        transform = (Matrix4d)in.readObject();
        usesReference = (UsesOccurrenceReference)in.readObject();
        return true;
    }
    
    /**
     * Accepts the occurrence sequence either as stored ids (long[]) or as strings.
     */
    private void readOccSequence(Object occSequenceProvided) {
        
        // A long[] is converted element by element, so {9, 7, 5} becomes {"9", "7", "5"}.
        if(occSequenceProvided instanceof long[]) {
            long[] occIdSequenceLong = (long[])occSequenceProvided;
            occSequence = new String[occIdSequenceLong.length];
            for(int i = 0; i < occIdSequenceLong.length; i++) {
                occSequence[i] = String.valueOf(occIdSequenceLong[i]);
            }
        } else {
            // Any other value is cast to String[]. A null leaves the cache empty, so
            // getOccIDSequence recomputes it on first use.
            occSequence = (String[])occSequenceProvided;
        }
        
    }


}
