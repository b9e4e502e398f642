/*
 * Wraps one HarvardSeries as an identifier and persists it in two ways: Java externalization
 * writes a version UID and then the series, while the PDS read and write methods store it under
 * the "series" name. Reading accepts the current UID or one older UID, both carrying the same
 * series payload. An older UID read through a PDSObjectInput also asks EvolvableHelper to rewrite
 * the stored blob. Factory methods build the series from an optional top value plus an array of
 * subseries, and getSeries hands out a clone rather than the held instance.
 */
package wt.vc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.series.HarvardSeries;
import wt.series.Series;
import wt.series.SeriesException;
import wt.util.WTPropertyVetoException;

/**
*
*   A QualifiedIdentifier is the identifier for a QualifiedIdentity.
*
**/

public class QualifiedIdentifier implements ObjectMappable, Externalizable
{
    private static final String RESOURCE = "wt.vc.vcResource";
    private static final String CLASSNAME = QualifiedIdentifier.class.getName();

    /* Fields */

    public static final String SERIES = "series";
    /**
     * The only instance state; it is null until initialize, readExternal or a PDS read assigns it.
     */
    private HarvardSeries series;

    /* Externalizable fields */

    static final long serialVersionUID = 1;
    /**
     * Written first by writeExternal; readExternal compares the leading long against it to choose
     * the decoding path.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 8490626806867925979l;
    /**
     * Legacy UID accepted by readOldVersion; its payload layout matches the current one, so the
     * only difference on read is the rewrite request.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 504957291387654584l;


    /* --------------------
       Externalizable methods
       -------------------- */

    ///
    ///  Externalizable methods
    ///

    public void writeExternal(ObjectOutput output) throws IOException
    {
        // The UID must come before the series because readExternal reads a long first and only
        // then the object.
        output.writeLong ( EXTERNALIZATION_VERSION_UID );
        output.writeObject ( this.series );
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long version = input.readLong ( );
        // passThrough and superDone are passed as false, and the shown read paths do not consult
        // them.
        readVersion ( this, input, version, false, false );
    }

    protected boolean readVersion(QualifiedIdentifier instance,
                                  ObjectInput input,
                                  long version,
                                  boolean passThrough,
                                  boolean superDone)
        throws IOException, ClassNotFoundException
    {
        /*
         * If the class is being read in, and there is a version crossing, then
         * a rewrite is required.
         */
        boolean result = true;

        if ( version == EXTERNALIZATION_VERSION_UID )
        {
            this.series = (HarvardSeries) input.readObject();
        }
        else
        {
            // Any UID other than the current or old one makes readOldVersion throw
            // InvalidClassException, so the rewrite request below is reached only for the old
            // format.
            result = readOldVersion( input, version, passThrough, superDone );

            if ( input instanceof PDSObjectInput )
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }

        return ( result );
    }

    private boolean readOldVersion(ObjectInput input,
                                   long version,
                                   boolean passThrough,
                                   boolean superDone)
        throws IOException, ClassNotFoundException
    {
        boolean result = true;

        if ( version == OLD_FORMAT_VERSION_UID )
        {
            this.series = (HarvardSeries) input.readObject();
        }
        else
        {
            // The message reports both the UID found in the stream and the local current UID.
            throw new InvalidClassException(
                                            CLASSNAME,
                                            "Local class not compatible: stream classdesc "
                                            + "externalizationVersionUID=" + version + " local class externalizationVersionUID="
                                            + QualifiedIdentifier.EXTERNALIZATION_VERSION_UID );
        }

        return ( result );
    }

    /* --------------------
       PDS methods
       -------------------- */

    ///
    ///  PDS methods
    ///

    public void writeExternal(PersistentStoreIfc output)
        throws SQLException, DatastoreException
    {
        // The name, type and flag must match those in the PDS readExternal so that a stored value
        // reads back.
        output.writeObject ( QualifiedIdentifier.SERIES, this.series, HarvardSeries.class, true );
    }

    public void readExternal(PersistentRetrieveIfc input)
        throws SQLException, DatastoreException
    {
        this.series = (HarvardSeries) input.readObject ( QualifiedIdentifier.SERIES, this.series, HarvardSeries.class, true );
    }

    /* --------------------
       Conceptual methods
       -------------------- */

    ///
    ///  Conceptual methods
    ///

    public String getConceptualClassname()
    {
        // toString relies on this, so printing an identifier shows the class name, not the series
        // value.
        return ( QualifiedIdentifier.CLASSNAME );
    }

    public String toString()
    {
        return ( getConceptualClassname() );
    }

    /* --------------------
       Factory methods
       -------------------- */

    ///
    ///  Factory methods
    ///

    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return ( WTIntrospector.getClassInfo ( getConceptualClassname() ) );
    }

    public static QualifiedIdentifier newQualifiedIdentifier(Series[] subseries)
    throws SeriesException, WTPropertyVetoException
    {

        // Exceptions from initialize propagate, so no partly built identifier is returned.
        QualifiedIdentifier result = new QualifiedIdentifier();

        result.initialize ( subseries );

        return ( result );
    }

    public static QualifiedIdentifier newQualifiedIdentifier(String value,
                                                             Series[] subseries)
        throws SeriesException, WTPropertyVetoException
    {

        QualifiedIdentifier result = new QualifiedIdentifier();

        result.initialize ( value, subseries );

        return ( result );
    }

    /* --------------------
       Access methods
       -------------------- */

    ///
    ///  Access methods
    ///

    public HarvardSeries getSeries() throws VersionControlException
    {
    	try
        {
            // If series is still null, this throws NullPointerException, which is not caught here.
            return ( (HarvardSeries)this.series.clone () );
        }
    	catch (java.lang.CloneNotSupportedException cnse)
        {
            throw new VersionControlException ( cnse );
        }
    }



    public String getValue ()
    {
        String result = null;
        try
        {
            // When cloning fails, the VersionControlException is swallowed and getValue returns
            // null.
            result = getSeries ().getValue ();
        }
        catch (VersionControlException vce)
        {
            ;
        }
        return result;
    }



    /* --------------------
       "package private" methods
       -------------------- */

    ///
    ///  "package private" methods
    ///

    protected void initialize(Series[] subseries)
        throws SeriesException, WTPropertyVetoException
    {

        this.series = new HarvardSeries ( );

        // A null or empty array leaves a fresh HarvardSeries. For [a, b, c] the calls are
        // setSubvalue(a), toRight, setSubvalue(b), toRight, setSubvalue(c): the position moves
        // right between entries but not after the last. A single entry gets only setSubvalue(a).
        if ( subseries != null && subseries.length > 0 )
        {
            this.series.setSubvalue ( subseries[0] );
            if ( subseries.length > 1 )
            {
                this.series.toRight ( );
            }

            for ( int i = 1 ; i < subseries.length ; i++ )
            {
                this.series.setSubvalue ( subseries[i] );

                if ( i < ( subseries.length - 1 ) )
                {
                    this.series.toRight ( );
                }
            }
        }
    }

    protected void initialize(String value,
                              Series[] subseries)
        throws SeriesException, WTPropertyVetoException
    {

        this.series = new HarvardSeries ( );

        // A null value leaves the new series at its initial value.
        if ( value != null )
        {
            this.series.setValue( value );
        }

        if ( subseries != null && subseries.length > 0 )
        {
            // Unlike the other initialize, toRight comes before every subvalue, including the
            // first. For [a, b] the calls are toRight, setSubvalue(a), toRight, setSubvalue(b), so
            // the subseries sit to the right of the top value.
            this.series.toRight ( );
            this.series.setSubvalue ( subseries[0] );

            for ( int i = 1 ; i < subseries.length ; i++ )
            {
                this.series.toRight ( );

                this.series.setSubvalue ( subseries[i] );
            }
        }
    }
}
