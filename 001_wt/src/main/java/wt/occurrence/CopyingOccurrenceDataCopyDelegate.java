package wt.occurrence;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;

/**
 * Holds no fields. Its externalized form is a single version number.
 */
public class
        CopyingOccurrenceDataCopyDelegate 
    implements OccurrenceDataCopyDelegate, Externalizable {

	
    private static final String RESOURCE       = "wt.occurrence.occurrenceResource";
    private static final String CLASSNAME      = CopyingOccurrenceDataCopyDelegate.class.getName();
	
    static final long serialVersionUID = 1;

    /**
     * This is the only value writeExternal emits. readVersion compares the stream value against
     * it.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810l;
    /**
     * An older format that is still accepted. It carries no field data either.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -2814266643640372233l;

    
    
    public
    CopyingOccurrenceDataCopyDelegate() {
    }


    /**
     * Writes the versionUID and nothing else
     *
     * @param output the stream to write to
     * @exception IOException thrown by stream when writing to it
     **/
    public void
        writeExternal (final ObjectOutput output)
            throws IOException {

        // Only the version long is written, and readExternal reads it back with readLong.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        
    } // writeExternal


    /**
     * @param input the stream to read form
     **/
    public void
        readExternal (final ObjectInput input)
            throws IOException, ClassNotFoundException {

        // None of the readers shown use the two flags, so passing false changes nothing here.
        this.readVersion(this, input, input.readLong(), false, false);
        
    } // readExternal


    /**
     * @param thePlainThing the object to whose fields the method will write <var>input</var>
     * @param input the stream we are going to contribute to <var>thePlainThing</var>
     * @param version the version number of the data we know to be in <var>input</var>
     * @param inputFromCurrentVersion true iff <var>version</var> is the current version of <var>input</var>
     * @param inputFromExternalizable true iff <var>input</var> was always been Externalized
     *
     **/
    protected boolean
        readVersion (final CopyingOccurrenceDataCopyDelegate thePlainThing,
                     final ObjectInput input, final long version,
                     final boolean inputFromCurrentVersion, final boolean inputFromExternalizable)
            throws IOException, ClassNotFoundException {

        if (version == EXTERNALIZATION_VERSION_UID) {

            // The current version has no fields, so nothing more is read from the stream.
            return readVersion957977401221134810L (input, version, inputFromExternalizable);
            
        }
        // Any other version either matches the old UID and is accepted, or makes readOldVersion
        // throw InvalidClassException.
        final boolean result = readOldVersion(input,version, inputFromCurrentVersion, inputFromExternalizable);
        
        // An accepted old-format value read from PDS storage asks for its stored blob to be
        // rewritten.
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;

    } // readVersion


    private boolean
        readOldVersion (final ObjectInput input, final long version, final boolean inputFromCurrentVersion, final boolean inputFromExternalizable)
            throws IOException, ClassNotFoundException {

        boolean result = true;
        
        if (version == OLD_FORMAT_VERSION_UID) {
            return result;
            
        }
        // The message names both UIDs. For example, a stream value of 5 gives "...stream classdesc
        // externalizationVersionUID=5 local class externalizationVersionUID=957977401221134810".
        final StringBuilder s = new StringBuilder();

        s.append("Local class not compatible: stream classdesc ");
        s.append("externalizationVersionUID=");
        s.append(version);
        s.append(" local class externalizationVersionUID=");
        s.append(EXTERNALIZATION_VERSION_UID);
        throw new InvalidClassException (CLASSNAME, s.toString());

    } // readOldVersion


    private boolean
        readVersion957977401221134810L (final ObjectInput input, final long version, final boolean inputFromExternalizable)
            throws IOException, ClassNotFoundException {

        return true;
        
    } // readVersion957977401221134810L
    

} // CopyingOccurrenceDataCopyDelegate
