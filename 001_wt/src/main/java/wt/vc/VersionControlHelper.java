package wt.vc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fc.fcResource;
import wt.identity.IdentityFactory;
import wt.identity.StandardIterationDisplayIdentity;
import wt.identity.StandardRevisionDisplayIdentity;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleState;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.lifecycle.PhaseTemplate;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.query.QueryException;
import wt.query.SearchCondition;
import wt.rule.init.InitRuleFacade;
import wt.series.FileBasedSeries;
import wt.series.HarvardSeries;
import wt.series.MultilevelSeries;
import wt.series.Series;
import wt.series.SeriesException;
import wt.series.SeriesHelper;
import wt.series.SeriesIncrementInvalidException;
import wt.series.SeriesRangeSelector;
import wt.services.ServiceFactory;
import wt.session.SessionHelper;
import wt.type.Typed;
import wt.type.TypedUtilityServiceHelper;
import wt.util.LocaleIndependentMessage;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStringUtilities;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.sessioniteration.SessionIterationHelper;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * {@link VersionControlHelper} encapsulates a number of utility functions used by
 * operations performed on {@link Versioned} objects and {@link Iterated} objects.  It also
 * provides a number of general purpose utility operations for use by other applications.
 */
public final class VersionControlHelper implements Externalizable {

        /** Resource bundle identifier for vcResource.properties
       
        @see vcResource
         */
            private static final String  RESOURCE = "wt.vc.vcResource";

         /** A common string used to prefix messages
         */
        private static final String CLASSNAME = VersionControlHelper.class.getName();

        /** Internal vc service used to access underlying capabilities */
        public static final VersionControlService service = ServiceFactory.getService(VersionControlService.class);

        /**
         * Baseline functionality.
         */
        private static final long serialVersionUID = 1L;

        /** UID that uniquely identifies the current externalized or evolvable
          * object form. */
        public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

        /** UID that uniquely identifies the immediately preceding object form. */
        protected static final long OLD_FORMAT_VERSION_UID = 7821321510334605977L;

        final static String DEFAULT_SERIES_NAME;
        final static MultilevelSeries DEFAULT_SERIES;

        static final long UNINITIALIZED_BRANCH_ID = 0;

    static {
        try {

            // The series class name comes from the wt.vc.VersionIdentifier property and defaults
            // to the Harvard series.
            DEFAULT_SERIES_NAME = WTProperties.getLocalProperties().getProperty("wt.vc.VersionIdentifier", HarvardSeries.class.getName() );
             
            DEFAULT_SERIES = MultilevelSeries.newMultilevelSeries(DEFAULT_SERIES_NAME);

        } catch( Throwable e ){
            e.printStackTrace( System.err );
            // A bad series name makes the whole class unusable, so the failure is printed and then
            // raised.
            throw new ExceptionInInitializerError( e );
        }
    }

    private static final InitRuleFacade ruleFacade = new InitRuleFacade();

    private static final String RULE_CONSTANT_FOR_VERSIONING = "MBA|versionInfo";

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Only the format UID is written. The class has no instance state.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(VersionControlHelper thisObject, ObjectInput input, long readSerialVersionUID,
                                  boolean passive, boolean superDone)
            throws IOException, ClassNotFoundException {
        if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion957977401221134810L(input, readSerialVersionUID, superDone);
        }
        boolean success = readOldVersion(input, readSerialVersionUID, passive, superDone);
        // blobbed objects read in an old form get rewritten in the current form
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return success;
    }

    private boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean passive, boolean superDone)
            throws IOException, ClassNotFoundException {
        boolean success = true;
        // The older form carries no state, so only its UID has to match.
        if (readSerialVersionUID == OLD_FORMAT_VERSION_UID) {
            return success;
        }
        throw new InvalidClassException(CLASSNAME,
                new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=")
                .append(readSerialVersionUID).append(" local class externalizationVersionUID=")
                .append(EXTERNALIZATION_VERSION_UID).toString());
    }

	/** This method obtains the latest iterations.
        @param object iterated object
        @param accessCheckFlag if true, a check is made to only return authorized objects
        @return Latest iteration
        @exception VersionControlException
        */
    public static Iterated getLatestIteration( Iterated object, boolean accessCheckFlag )
		throws WTException, VersionControlException {


        if (object != null)
        {// speed up if object is a local working copy
            // Returns null when the object is not persistent or its branch id is unset. A working
            // copy is returned as-is without a service call.
            if(!PersistenceHelper.isPersistent(object))
                return null;

            //dirty check to determine persistance flag, branch id does not need
            //to be correct -- getLatestIteration returns null if no branch id.
            if( !VersionControlHelper.isBranchIdInitialized(object))
                    return null;

            if (object instanceof Workable)
            {
                Workable wk = (Workable)object;
                if (WorkInProgressHelper.isWorkingCopy(wk))
                    return object;
            }
	
		    return service.getLatestIteration( object, accessCheckFlag );
        }
        else
            throw new VersionControlException(RESOURCE, "0", null);
	}

	/**
        Sets the version identifier associated with the {@link Versioned} param.
        @param versioned the object for which a version identifier is to be set

        @param identifier the new version identifier.
        @exception WTException usual
        @exception VersionControlException thrown if an error is encountered
        @exception WTPropertyVetoException could be thrown by attempts to update Versioned property
        @exception SeriesIncrementInvalidException could be thrown by attempts to apply Series sequence

        @see #setVersionIdentifier(Versioned, VersionIdentifier, boolean)
	
        @see #getVersionIdentifier(Versioned)
        */
	public static void setVersionIdentifier( Versioned versioned, VersionIdentifier identifier )
		throws WTException, VersionControlException, WTPropertyVetoException, SeriesIncrementInvalidException
	{
		setVersionIdentifier( versioned, identifier, true );
	}


	/**
        Returns the version identifier associated with the {@link Versioned} param.
        @param versioned the object being queried for version identifier
        @return version identifier for the Versioned object
        @exception VersionControlException thrown if an error is encountered

        @see #setVersionIdentifier(Versioned, VersionIdentifier)
	
        */
	public static VersionIdentifier getVersionIdentifier( Versioned versioned )
		throws VersionControlException
	{
	    VersionIdentifier identifier = null;
	
		if( versioned != null) {
	        if (versioned.getVersionInfo()!=null) {
		    	identifier = versioned.getVersionInfo().getIdentifier();
	        }

                /* If a versioned has a series set, the version info has already been
                initialized and the series acquired.  If not, we need to get the info,
                because the series may need to be adjusted (like checking for file
                based series and setting the maturity separator), or waiting for
                initialization until the Versioned has been given a class to get the
                series. */
                if(identifier != null && ! identifier.seriesIsSet())
                {
                    MultilevelSeries initial = getVersionIdentifierSeries(versioned);
                    try
                    { 
                        initial.setValueWithoutValidating(identifier.getVersionId());
                    }
                    catch (WTPropertyVetoException e)
                    {
                        throw new VersionControlException(e);
                    }
                    // Level is applied after the value. Setting the value first may otherwise
                    // reset the level parsed from the label.
                    initial.intSetLevel(identifier.getVersionLevel());
                    identifier.setSeries(initial);

                }
		}
		else {
	  		throw new VersionControlException(RESOURCE, "0", null);
        }

		return identifier;
	}

	public static final void incrementVersionId( Versioned versioned )
		throws WTException, VersionControlException, WTPropertyVetoException, SeriesIncrementInvalidException
	{
		setVersionIdentifier( versioned, nextVersionId( versioned ) );
	}
    
    public static final VersionIdentifier nextVersionId( Versioned versioned ) 
    throws WTException, VersionControlException, WTPropertyVetoException, SeriesIncrementInvalidException
    {
        // getSeries returns a copy, so the current identifier is left as is.
        MultilevelSeries series = getVersionIdentifier( versioned ).getSeries();
        series.increment();
        VersionIdentifier identifier = VersionIdentifier.newVersionIdentifier( series );
        validateSeries( versioned, identifier );
        return identifier;
    }
    
    public static final VersionIdentifier newBranchVersionId( Versioned versioned ) 
    throws WTException, VersionControlException, WTPropertyVetoException
    {
        MultilevelSeries series = getVersionIdentifier( versioned ).getSeries();
        // Moves to the next level to the right, starting a branch label. No range validation is
        // done here, unlike nextVersionId.
        series.toRight();
        return VersionIdentifier.newVersionIdentifier( series );
    }
    
		/** Sets the iteration identifier associated with the {@link Iterated} param.
         * @param iterated the object for which an iteration identifier is to be set
         * @param identifier the new iteration identifier.
		 * @exception WTException
		 * @exception WTPropertyVetoException
		 * @exception SeriesIncrementInvalidException
		 * @exception VersionControlException thrown if an error is encountered
		 *
		 * @see #getIterationIdentifier
		 */
	public static void setIterationIdentifier( Iterated iterated, IterationIdentifier identifier )
		throws WTException, VersionControlException, WTPropertyVetoException, SeriesIncrementInvalidException
	{
		if( iterated == null || iterated.getIterationInfo() == null) {
            throw new VersionControlException(RESOURCE, "0", null);
        }
		else {
			iterated.getIterationInfo().setIdentifier( identifier );
        }
	}

    /**
     * Gives the first iteration identifier for the given iterated object.
     * @param iterated The object that is being queried.
     * @return The first iteration ID.
     * @throws WTException
     * @throws VersionControlException
     * @throws WTPropertyVetoException
     */
    public static final IterationIdentifier firstIterationId( Iterated iterated ) 
    throws WTException, VersionControlException, WTPropertyVetoException
    {
        // Resets the object's own series instance in place.
        Series series = iterated.getIterationInfo().getIdentifier().getSeries();
        series.reset();
        return IterationIdentifier.newIterationIdentifier( series );
    }
    
		/** Returns the iteration identifier associated with the {@link Iterated} param.
        @param iterated the object being queried for iteration identifier
		 */
	public static IterationIdentifier getIterationIdentifier( Iterated iterated )
		throws VersionControlException
	{
		IterationIdentifier identifier = null;
		if( iterated != null ) {
			if( iterated.getIterationInfo() != null ) {
				identifier = iterated.getIterationInfo().getIdentifier();
            }
		} else {
			throw new VersionControlException(RESOURCE, "0", null);
        }
		return identifier;
	}

    /**
     * Sets the iteration identifier of the object to the next one in its series.
     * @param iterated The object whose iteration identifier is incremented.
     * @throws WTException
     * @throws VersionControlException
     * @throws WTPropertyVetoException
     * @throws SeriesIncrementInvalidException
     */
    public static final void incrementIterationId( Iterated iterated ) 
    throws WTException, VersionControlException, WTPropertyVetoException, SeriesIncrementInvalidException
    {
        setIterationIdentifier( iterated, nextIterationId( iterated ) );
    }
    
    /**
     * Returns the next iteration identifier, incremented.  Does not make it the 
     * iteration identifier for this object
     * @param iterated The object that is being asked.
     * @return The incremented iteration ID.
     * @throws WTException
     * @throws VersionControlException
     * @throws WTPropertyVetoException
     * @throws SeriesIncrementInvalidException
     */
    public static final IterationIdentifier nextIterationId( Iterated iterated ) 
    throws WTException, VersionControlException, WTPropertyVetoException, SeriesIncrementInvalidException
    {
        // Increments a copy of the series, so the object's current identifier is left as is.
        Series series;
        try {
            series = (Series) iterated.getIterationInfo().getIdentifier().getSeries().clone();
        } catch ( CloneNotSupportedException e ) {
            throw new VersionControlException( e );
        }
        series.increment();
        return IterationIdentifier.newIterationIdentifier( series );
    }

    /**
     * Returns the branch identifier associated with the {@link Iterated} param.
     * 
     * @param iterated Iterated object queried for the branch identifier.
     * @return long Branch identifier for the <code>iterated</code> object.
     * @throws VersionControlException
     */
        public static long getBranchIdentifier( Iterated iterated )
                throws VersionControlException {
            long branchId = UNINITIALIZED_BRANCH_ID;
            if( iterated != null ) {
                if( iterated.getIterationInfo() != null ) {
                    branchId = iterated.getIterationInfo().getBranchId();
                }
            } else {
                throw new VersionControlException(RESOURCE, "0", null);
            }
            return branchId;
        }


        /**
        Sets the iteration modifer associated with the {@link Iterated} param.
        @param iterated the object for which the modifier is being set
        @param modifier the new iteration modifier for the iterated object
        */
        public static void setIterationModifier( Iterated iterated, WTPrincipalReference modifier )
                throws WTException, VersionControlException, WTPropertyVetoException {
            if( iterated != null ) {
                if( iterated.getIterationInfo() == null ) {
                    iterated.setIterationInfo( IterationInfo.newIterationInfo() );
                }
                iterated.getIterationInfo().setModifier( modifier );
            } else {
                throw new VersionControlException(RESOURCE, "0", null);
            }
        }


        /**
        Returns the iteration modifer associated with the {@link Iterated} param.
        @param iterated the object for which the modifier is sought
        @return WTPrincipalReference modifier for the iterated object
        */
        public static WTPrincipalReference getIterationModifier( Iterated iterated)
                throws VersionControlException, WTException
        {
            WTPrincipalReference modifier = null;
            if( iterated != null ) {
                if( iterated.getIterationInfo() != null ) {
                    modifier = iterated.getIterationInfo().getModifier();
                }
            } else {
                throw new VersionControlException(RESOURCE, "0", null);
            }
            return modifier;
        }


        /**
         * Returns the creator associated with the {@link Iterated} param.
         * @param iterated the object for which the creator is sought
         * @return WTPrincipalReference creator for the iterated object
         */
            public static WTPrincipalReference getVersionCreator( Iterated iterated)
                    throws VersionControlException, WTException
            {

                if( iterated != null ) {           
                        return iterated.getIterationInfo().getCreator();
                } else {
                    throw new VersionControlException(RESOURCE, "0", null);
                }              
            }

        /**
        Sets the iteration note field associated with the {@link Iterated} param.
        @param iterated the object for which a note it to be set
        @param note the new note string for the iterated object
        @exception WTException
        @exception VersionControlException thrown if an error is encountered
        @exception WTPropertyVetoException thrown if attempt to update property is not allowed

        @see #getNote(Iterated)
	
        */
        public static void setNote( Iterated iterated, String note )
                throws WTException, VersionControlException, WTPropertyVetoException {
            if( iterated != null ) {
                if( iterated.getIterationInfo() == null ) {
                    iterated.setIterationInfo( IterationInfo.newIterationInfo() );
                }
                iterated.getIterationInfo().setNote( note );
            } else {
                throw new VersionControlException(RESOURCE, "0", null);
            }
        }


        /**
        Returns the iteration note associated with the {@link Iterated} param.
        @param iterated the object being queried for its iteration note
        @return iteration note for the iterated object
        @exception VersionControlException thrown if an error is encountered

        @see #setNote(Iterated, String)
	
        */
        public static String getNote( Iterated iterated )
                throws VersionControlException {
            String note = null;
            if( iterated != null ) {
                if( iterated.getIterationInfo() != null ) {
                    note = iterated.getIterationInfo().getNote();
                }
            } else {
                throw new VersionControlException(RESOURCE, "0", null);
            }
            return note;
        }
    
    public static SearchCondition getSearchCondition( Class classname, Mastered master )
		throws VersionControlException, QueryException
	{
		return 
		new SearchCondition( classname, 
		"masterReference.key", "=", PersistenceHelper.getObjectIdentifier(master) );
	}
	

	public static SearchCondition getSearchCondition(
		Class classname, 
		long branchId )
		throws VersionControlException, QueryException
	{	
		return
        new SearchCondition( classname, "iterationInfo.branchId", "=", branchId );
	}
	
	public static SearchCondition getSearchCondition(
		Class classname, 
		boolean latest )
		throws VersionControlException, QueryException
	{
		SearchCondition sc = null;
		
		if( latest ) {
			sc = 
			new SearchCondition(classname, "iterationInfo.latest", "TRUE");	
		} else {
			sc = 
			new SearchCondition(classname, "iterationInfo.latest", "FALSE");
		}
		return sc;
	}
	
	public static SearchCondition getPrivateWorkingCopySearchCondition(
		Class classname,
		boolean privateWorking )
		throws VersionControlException, QueryException
	{
		SearchCondition sc = null;
		
		if( privateWorking ) {
			sc = new SearchCondition( classname, "checkoutInfo.state", "=",  WorkInProgressState.PRIVATE_WORKING );
		} else {
			sc = new SearchCondition( classname, "checkoutInfo.state", "<>",  WorkInProgressState.PRIVATE_WORKING );
		}
		return sc;
	}

	public static Enumeration getInlinedVersionsFrom( Versioned versioned, QueryResult qr )
		throws VersionControlException
	{
		if( versioned != null) {
			qr.reset();
			Vector vectorOfVersions = new Vector();
			int level = (getVersionIdentifier( versioned ).getSeries()).getLevel();
			String first_version = (getVersionIdentifier( versioned )).toString();
			
			for( ; qr.hasMoreElements(); ) {
				Versioned nextVersion = (Versioned) qr.nextElement();
				int nextLevel = (getVersionIdentifier( nextVersion ).getSeries()).getLevel();
				String next_version = getVersionIdentifier( nextVersion ).toString();
				if( level == nextLevel ) {
	    			if( level > 1 ) {
						// For multi-level labels, matching uses the text before the last delimiter
						// (the branch prefix), and the versions are ordered by their series.
						int delimiter = first_version.lastIndexOf(
							HarvardSeries.getDelimiter().charValue() );
						int nextDelimiter = next_version.lastIndexOf(
							HarvardSeries.getDelimiter().charValue() );
						
						// Accepts siblings on the same branch whose series is at or before the
						// starting version's. Each label is cut at its own last delimiter.
						if(( first_version.substring( 0, delimiter ).equals
							( next_version.substring( 0, nextDelimiter ))) && 	
							!( getVersionIdentifier( nextVersion ).getSeries()).greaterThan(
							( getVersionIdentifier( versioned )).getSeries() )) {
								
								boolean canInsert = false;
								
								// Insertion sort, descending by series. An entry goes before the
								// first element it exceeds, or at the end. Equal entries keep
								// arrival order.
								for( int i = 0; i <= vectorOfVersions.size()-1; i++ ) {
									if( ( getVersionIdentifier ( nextVersion ).getSeries()).greaterThan( 
										( getVersionIdentifier(( Versioned )vectorOfVersions.elementAt( i ))).getSeries() )) {
										canInsert = true;
										vectorOfVersions.insertElementAt( nextVersion, i );
										break;
									}
								}
								if( canInsert == false ) {
									vectorOfVersions.addElement( nextVersion );
								}
						}
					}
					else {
						// Single-level labels compare as whole strings, so "B" counts as after
						// "AA" lexically.
						if( first_version.compareTo( next_version ) >= 0 ) {
							boolean canInsert = false;
									
							for( int i = 0; i <= vectorOfVersions.size()-1; i++ ) {
								if( ( getVersionIdentifier ( nextVersion ).getSeries()).greaterThan( 
									( getVersionIdentifier( ( Versioned )vectorOfVersions.elementAt( i ))).getSeries() )) {
									canInsert = true;
									vectorOfVersions.insertElementAt( nextVersion, i );
									break;
								}
							}
							if( canInsert == false ) {
								vectorOfVersions.addElement( nextVersion );
							}
						}
					}
				}
			}
			return( vectorOfVersions.elements() );		
		} else {
			throw new VersionControlException(RESOURCE, "0", null);
		}
	}

	public static Enumeration getBranchedVersionsFrom( Versioned versioned, QueryResult qr )
		throws VersionControlException
	{
		if( versioned != null) {
			qr.reset();
			Vector vectorOfVersions = new Vector();
			vectorOfVersions.addElement( versioned );
			int level = ( getVersionIdentifier( versioned ).getSeries()).getLevel();
			String current_version = getVersionIdentifier( versioned ).toString();
			for( ; qr.hasMoreElements(); ) {
				Versioned nextVersion = (Versioned) qr.nextElement();
				int nextLevel = ( getVersionIdentifier( nextVersion ).getSeries()).getLevel();
				// only versions at a lower level can be branch origins
				if( level <= nextLevel ) {
					continue;
				}
				String next_version = current_version;
				// Strips one delimiter-separated segment for each level of difference. With level
				// 3 and a candidate at level 1, two segments are removed, so "A.1.2" becomes "A"
				// for the comparison.
				for( int i = 1; i <= level-nextLevel; i++ ) {
					int delimiter = next_version.lastIndexOf(
							HarvardSeries.getDelimiter().charValue() );
					next_version = next_version.substring( 0, delimiter );
				}
				if( next_version.equals(getVersionIdentifier( nextVersion ).toString()) ) {
					boolean canInsert = false;
						
					// Keeps the list ordered by level, highest first. The starting version is
					// always present, at its own level.
					for( int i = 0; i <= vectorOfVersions.size()-1; i++ ) {
						if( nextLevel > ( getVersionIdentifier ( ( Versioned )vectorOfVersions.elementAt( i ))).getSeries().getLevel().intValue()) {
							canInsert = true;
							vectorOfVersions.insertElementAt( nextVersion, i );
							break;
						}
					}
					if( canInsert == false ) {
						vectorOfVersions.addElement( nextVersion );
					}
				}
			}
			return( vectorOfVersions.elements() );
		} else {
			throw new VersionControlException(RESOURCE, "0", null);
		}
	}

	public static Enumeration getThreadedVersionsFrom( Versioned versioned, QueryResult qr )
		throws VersionControlException
	{
		if( versioned != null) {
			qr.reset();
			// Output is grouped by branch origin, highest level first, and within each group by
			// series descending.
			Vector vectorOfVersions = new Vector ();
			// The same QueryResult is rescanned for every branch entry. The inlined lookup resets
			// it each time, so passing a consumed result is fine.
			Enumeration firstLevel = getBranchedVersionsFrom( versioned, qr );
				
			for ( ; firstLevel.hasMoreElements(); ) {
				Enumeration secondLevel = getInlinedVersionsFrom(( Versioned )firstLevel.nextElement(), qr );
					
				for( ; secondLevel.hasMoreElements(); ) {
					vectorOfVersions.addElement(( Versioned )secondLevel.nextElement() );
				}
			}
			return( vectorOfVersions.elements() );
		} else {
			throw new VersionControlException(RESOURCE, "0", null);
		}
	}
	

	/** This method obtains latest iterations.
        @param iterated version being tested for being the latest iteration
        @return latest iteration of the iterated object
        @exception VersionControlException
        */
    public static Iterated getLatestIteration( Iterated iterated )
		throws WTException, VersionControlException {
		return getLatestIteration( iterated, false );
	}

    /**
     * Returns whether the {@link Iterated} object has a predecessor.
     * @param iterated The object being queried.
     * @return boolean Indication that there is a predecessor.
     */
        public static boolean hasPredecessor( Iterated iterated ) {
            boolean result = false;

            if (iterated != null && iterated.getIterationInfo() != null &&
                        iterated.getIterationInfo().getPredecessor() != null) {
                // A predecessor reference with no key means there is no predecessor.
                result = iterated.getIterationInfo().getPredecessor().getKey() != null;
            }
            return result;
        }


        /**
         * Determines if the an Iterated is the latest iteration.
         * 
         * @param iterated The object being tested.
         * @return boolean Indication as to whether the iterated object is the
         *                 latest iteration.
         * @see #getLatestIteration(Iterated, boolean)
         */
        public static boolean isLatestIteration( Iterated iterated ) {
            boolean result = false;
            if ( iterated != null && iterated.getIterationInfo() != null) {
                result = iterated.getIterationInfo().isLatest();
            }
            return result;
        }        


        /**
         * Check for two iterated objects to be in the same branch.
         * @param iterated The new object being to be compared.
         * @param other The new object being compared too.
         * @return boolean Indication of whether or not the two objects
         *                 are in the same branch.
         */
        public static boolean inSameBranch( Iterated iterated , Iterated other)
        throws VersionControlException {

            if( iterated == null || other == null) {
                return false;
            }
            if( iterated == other )
                return true;
            // Two different objects with unset branch ids are never in the same branch, even if
            // both ids are 0.
            if (isBranchIdInitialized(iterated) && isBranchIdInitialized(other))
                return getBranchIdentifier(iterated) == getBranchIdentifier(other);

            return false;
        }

	/**
    Sets the one-off version identifier associated with the {@link OneOffVersioned} param.
    It also will set the iteration and one-off version info object if they don't exist.

    @param oneOffVersioned the object for which a version identifier is to be set
    @param identifier the new version identifier.
    @exception WTException thrown if an error is encountered
    @exception WTPropertyVetoException thrown if attempt to update property is not allowed
    @exception SeriesIncrementInvalidException
    @exception VersionControlException thrown if an error is encountered

    @see #setVersionIdentifier(Versioned, VersionIdentifier, boolean)

    @see #getVersionIdentifier(Versioned)

    */
        public static void setOneOffVersionIdentifier( OneOffVersioned oneOffVersioned, 
                OneOffVersionIdentifier identifier )
                throws WTException, VersionControlException, WTPropertyVetoException, SeriesIncrementInvalidException {
            if( oneOffVersioned.getIterationInfo() == null ) {
                oneOffVersioned.setIterationInfo( IterationInfo.newIterationInfo() );
            }
            if( oneOffVersioned.getOneOffVersionInfo() == null ) {
                oneOffVersioned.setOneOffVersionInfo( OneOffVersionInfo.newOneOffVersionInfo() );
            }
            oneOffVersioned.getOneOffVersionInfo().setIdentifier( identifier );
        }

    /**
     * Determines whether the object being passed in is a one-off.
     *
     * @param oneOffVersioned The object being tested.
     * @return boolean Indication that the object is part of a one-off.
     */
        public static boolean isAOneOff( OneOffVersioned oneOffVersioned )
        {
            try
            {
               // Missing one-off info, identifier or series yields NullPointerException here,
               // which reads as "not a one-off".
               Series series = oneOffVersioned.getOneOffVersionInfo().getIdentifier().getSeries();

                if(series.getValue() == null)
                    return false;
                else
                    return true;
            }
            catch(NullPointerException NPE)
            {
                return false;
            }
            catch(VersionControlException e)
            {
                return false;
            }
        }


        /**
        Returns the one-off version identifier associated with the {@link OneOffVersioned} param.
        @param oneOffVersioned the object being queried for version identifier
        @return version identifier for the OneOffVersioned object
        @exception VersionControlException thrown if an error is encountered

        @see #setOneOffVersionIdentifier
	
        */
        public static OneOffVersionIdentifier getOneOffVersionIdentifier( OneOffVersioned oneOffVersioned )
                throws VersionControlException
        {
           //if the this object doesn't have the OOVI or Series empty the method
           //getOneOffVersionIdentifer will return null or throw VCE
           return oneOffVersioned.getOneOffVersionIdentifier();
        }



	/*
	* Given an Iterated this method creates a Mastered of the correct class.
        *
        * @param iterated The Iterated object to be used to create the master
	 */
    public static Mastered newMasterFor( Iterated iterated )
        throws WTException
    {
        Class masterClass;
        Method creator;
        Mastered master = null;
        Object[] parameters =null;

        masterClass =
            WTIntrospector.getClassInfo( iterated.getClass()).getOtherSideRole( "master" ).getValidClass();
        try
	{
            // Get the static newObject() factory method to use.
            creator = masterClass.getMethod( "new" + WTStringUtilities.tail( masterClass.getName(), '.' ),
                (Class[]) null );
        }
	catch( NoSuchMethodException e){ throw new WTException( e ); }
	catch(    SecurityException e){ throw new WTException( e ); }

        // Create the master object.
        try
	{
            master = (Mastered)creator.invoke( null, parameters );
	}
        catch( IllegalAccessException          e ){ throw new WTException( e ); }
	catch( IllegalArgumentException        e ){ throw new WTException( e ); }
	catch( InvocationTargetException       e ){ throw new WTException( e ); }
        return master;
    }

	/**
         * @param classname A "Class" object representing the desired class.
	 * @param iterationSets The collection whose objects of the given class supply the branch ids.
	 * @param complement Passed on to the search condition for the branch ids.
	 * @return A "SearchCondition" object.
         * @exception VersionControlException thrown if an error is encountered
	 */	 	
	public static SearchCondition getSearchCondition(
		Class classname, 
		WTCollection iterationSets, 
		boolean complement ) throws VersionControlException, QueryException, WTException
	{
		WTCollection collectedSet = iterationSets.subCollection(classname);		
		
		long[] setOfBranchIdentifiers;
		if (collectedSet.isEmpty()) {
			setOfBranchIdentifiers = new long[0];
		} else {
			// Uses flag 2 on the collection, or a copy with it set, so that references expose
			// their VersionForeignKey. An empty input gives an empty id array.
			WTCollection referenceSet = collectedSet.isEnabled(2) ?
				collectedSet : new WTArrayList( collectedSet, 2 );
			setOfBranchIdentifiers = new long[referenceSet.size()];
			int i = 0;
			for (Iterator iter = referenceSet.referenceIterator(); iter.hasNext(); i++) {
				// Each key must be a VersionForeignKey, or the cast fails.
				setOfBranchIdentifiers[i] =
					((VersionForeignKey)((WTReference)iter.next()).getKey()).getBranchId();
			}
		}

		return
		new SearchCondition( 
		classname, "iterationInfo.branchId", setOfBranchIdentifiers, complement );
	}
	

    private boolean readVersion957977401221134810L(java.io.ObjectInput in, long readExtVersUID,
                                        boolean passive)
                                        throws IOException, ClassNotFoundException {
        // No state on this class to restore.
        return true;
    }

    public static boolean isNewVersionableAllowed(Versionable versionable, boolean checkViews)
	    throws WTException {
	return isNewVersionableAllowed(versionable, checkViews, false);
    }

    protected static boolean isNewVersionableAllowed(Versionable versionable, boolean checkViews, boolean throwException)
	    throws WTException {
	//check WIP state
	if (versionable instanceof Workable &&
		WorkInProgressHelper.isWorkingCopy((Workable) versionable)) {
	    if (throwException) {
		throw new VersionControlException("wt.vc.wip.wipResource", //$NON-NLS-1$
						  "9", //$NON-NLS-1$
						  new Object[] {IdentityFactory.getDisplayIdentity(versionable)});
	    } else {
		return false;
	    }
	}

	if (versionable instanceof SessionEditedIteration &&
	    SessionIterationHelper.isSessionIteration((SessionEditedIteration)versionable)) {

	    if (throwException) {
		throw new VersionControlException("wt.vc.sessioniteration.sessioniterationResource", "2", null);
	    } else {
		return false;
	    }
	}

	return true;
    }

    /**
     * Returns <code>true</code> if this object can be revised.
     * @param versioned The object being tested to determine if it can be revised.
     * @param checkViews <code>true</code> if the checks that evaluate the ability for object being
     *                   created through this operation to make it into some view.
     *
     * @return <code>false</code> otherwise.
     * @exception WTException thrown if an error is encountered
     * @exception VersionControlException thrown if an error is encountered
     */
     public static boolean isReviseAllowed(Versioned versioned, boolean checkViews)
	    throws WTException {
	return isReviseAllowed(versioned, checkViews, false);
    }

    protected static boolean isReviseAllowed(Versioned versioned, boolean checkViews, boolean throwException)
	    throws WTException {

	if (!isNewVersionableAllowed(versioned,checkViews,throwException)) {
	    return false;
	}

	//dont revise oneoffs.
	if (versioned instanceof OneOffVersioned &&
	    isAOneOff((OneOffVersioned)versioned)) {
	    if (throwException) {
		throw new VersionControlException(RESOURCE,
						  "15",
						  new Object[] {IdentityFactory.getDisplayIdentity(versioned)});
	    } else {
		return false;
	    }
	}

    if (checkViews) {
        if(!(versioned instanceof ViewManageable)) {
            if (throwException) {
                throw new VersionControlException ( "wt.vc.views.viewsResource",
				  	   "11", null );
            }
            else
               return false;   
        }
	//check that versioned is visible in some view
	ViewManageable manageable = (ViewManageable) versioned;

	if (ViewHelper.service.getEligibleViews(manageable).length < 1) {
	    if (throwException) {
		if (ViewHelper.getView(manageable) == null) {
		  throw new VersionControlException ( "wt.vc.views.viewsResource",
				  	   "11", null );
		}
		else {
		  Object[] parms = new Object[] {ViewHelper.getView(manageable).getName()};               
		  throw new VersionControlException("wt.vc.views.viewsResource",
	 		        "15",
	 		        parms);
		}
	    } else {
		return false;
	    }
	}
    }

	return true;
    }

    public static boolean isNewOneOffVersionAllowed(OneOffVersioned oov,
						    boolean checkViews)
	    throws WTException {
        return isNewOneOffVersionAllowed(oov, checkViews,false);
    }

    protected static boolean isNewOneOffVersionAllowed(OneOffVersioned oov,
						    boolean checkViews,boolean throwException)
	    throws WTException {

	if (!isNewVersionableAllowed(oov, checkViews,throwException)) {
	    return false;
	}

	return true;
    }

    public static boolean isNewAdHocStringVersionAllowed(AdHocStringVersioned oov,
						    boolean checkViews)
	    throws WTException {
        return isNewAdHocStringVersionAllowed(oov, checkViews,false);
    }

    protected static boolean isNewAdHocStringVersionAllowed(AdHocStringVersioned oov,
						    boolean checkViews,boolean throwException)
	    throws WTException {

	if (!isNewVersionableAllowed(oov, checkViews,throwException)) {
	    return false;
	}


	if (oov instanceof OneOffVersioned &&
	    isAOneOff((OneOffVersioned)oov)) {

	    if (throwException) {
		throw new VersionControlException(RESOURCE,
						  "15",
						  new Object[] {IdentityFactory.getDisplayIdentity(oov)});
	    } else {
		return false;
	    }
	}

	return true;
    }

    /**
     * Given a non-persistent Iterated this method assigns it a creator PrincipalReference.
     * If no reference is given, the session principal is used.
     *
     * @param iterated The object to modify.
     * @param modifier The principal reference of the creator.
     * @exception WTException thrown if an error is encountered
     * @exception VersionControlException thrown if an error is encountered
     */
    public static Iterated assignIterationCreator( Iterated iterated, WTPrincipalReference modifier)
        throws WTException, VersionControlException, WTPropertyVetoException
    {
        if ( PersistenceHelper.isPersistent(iterated)) {
            //since method calls set(), still need to verify.
            throw new VersionControlException(fcResource.class.getName(),
                            "36", new Object[]{iterated});
        }

        if( modifier == null ) {
            modifier= SessionHelper.manager.getPrincipalReference();
        }

        if( iterated.getIterationInfo() == null ) {
            IterationInfo iterInfo=IterationInfo.newIterationInfo();
            iterated.setIterationInfo(iterInfo);
        }

        iterated.getIterationInfo().setCreator(modifier);
        return iterated;
    }


        /**
         * This method assigns a branch identifier and the latest flag to a
         * non-persistent instance.
         * 
         * @param iterated The object to be assigned the branch id.
         * @param branch This is the value to be used as the branch id.
         * @param validateObjectIdIsSet The value assigned to the latest flag
                of the iteration info.
         * @return The "iterated" object with the newly assigned branch id.
         * @exception WTException thrown if an error is encountered
         * @exception VersionControlException thrown if an error is encountered
         */
        public static Iterated assignIterationBranch(
                                        Iterated iterated,
                                        long branch, boolean validateObjectIdIsSet)
            throws WTException, VersionControlException, WTPropertyVetoException {

            if ( PersistenceHelper.isPersistent(iterated)) {
                //since method calls set(), still need to verify.
                throw new VersionControlException(fcResource.class.getName(),
                                "36", new Object[]{iterated});
            }

            if( iterated.getIterationInfo() == null ) {
                IterationInfo iterInfo=IterationInfo.newIterationInfo();
                iterated.setIterationInfo(iterInfo);
            }

            iterated.getIterationInfo().setBranchId(branch);
            iterated.getIterationInfo().setLatest(validateObjectIdIsSet);

            return iterated;
        }

        public static boolean isNewVersionCheckedOut(Versioned object)
            throws WTException
        {
            // Unsupported. It always throws message 16.
            throw new WTException(RESOURCE, "16", null);
        }

        protected static String getSeriesType(Versioned versioned) throws VersionControlException
        {
                WTContainerRef container = null;
                if (versioned instanceof WTContained)
                        container = ((WTContained) versioned).getContainerReference() != null ? ((WTContained) versioned).getContainerReference() : null;
                // Objects outside a container have no rule to consult.
                if (container == null) return null;
                Object[] seriesType = null;
                try
                {
                        // The first rule argument names the series. Anything else, or an empty
                        // result, yields null.
                        seriesType = ruleFacade.getArgs(RULE_CONSTANT_FOR_VERSIONING, versioned, ((WTContained) versioned).getContainerReference());

                }
                catch (WTException wte)
                {
                        throw new VersionControlException(wte);
                }

                if (seriesType != null && seriesType.length > 0)
                        return (String) seriesType[0];
                return null;
        }

        private static MultilevelSeries getVersionIdentifierSeries(Versioned versioned, String seriesCriteria ) throws VersionControlException {
            if (seriesCriteria == null) {
                //Check the rule for versioning
                 seriesCriteria = getSeriesType(versioned);
            }
            // A null seed means no master series and no rule value, so the default identifier
            // series is used.
            String seedCriteria = getSeedType(versioned, seriesCriteria);

            if(seedCriteria != null)
            {
                return getVersionIdentifierSeriesFromSeriesName(seedCriteria);
            }
            else
            {
                try
                {
                return VersionIdentifier.newVersionIdentifier().getSeries();
                }
                catch(WTException wte)
                {
                    throw new VersionControlException(wte);
                }
            }
        }

        /**
         * The master's stored series takes precedence over the container versioning rule.
         */
        public static MultilevelSeries getVersionIdentifierSeries(Versioned versioned) throws VersionControlException {
            Mastered master = versioned.getMaster();
            String masterSeries =   (master==null) ? null : master.getSeries();
            return getVersionIdentifierSeries(versioned, masterSeries);
        }

        //Convenience call
        protected static MultilevelSeries getVersionIdentifierSeriesFromSeriesName(String seedCriteria) throws VersionControlException
        {
   		    try
		    {
                return MultilevelSeries.newMultiLevelSeriesFromSeriesName(seedCriteria);
		    }

            catch (IllegalAccessException iae)
            {
                    throw
                        new WTRuntimeException(
                            iae,
                            RESOURCE,
                            "59",
                            new String[] { seedCriteria });
            }
            catch (InvocationTargetException ite)
            {
                    throw
                        new WTRuntimeException(
                            ite,
                            RESOURCE,
                            "59",
                            new String[] { seedCriteria });
            }
            catch (NoSuchMethodException nsme)
            {
                throw
                        new WTRuntimeException(
                            nsme,
                            RESOURCE,
                            "59",
                            new String[] { seedCriteria });
            }
            catch (ClassCastException cce)
                {
                    throw
                        new WTRuntimeException(
                            cce,
                            RESOURCE,
                            "59",
                            new String[] { seedCriteria });
                }
            catch (ClassNotFoundException cnf)
                {
                    throw
                        new WTRuntimeException(
                            cnf,
                            RESOURCE,
                            "59",
                            new String[] { seedCriteria });
                }
        }


        private static String getSeedType (Versioned versioned, String seedCriteria) 
             throws VersionControlException
        {
            if(seedCriteria == null)
                return null;

                    //Check if we are valid series. Non multilevel series are the old stye
                   //and type@name must be post fixed
                   try
                   {
                       // A name that resolves as a Series class is used unchanged. Only names that
                       // do not resolve, on lifecycle-managed objects, get "@selector" appended.
                       Series.getClassForName(seedCriteria);
                   }
                   catch(ClassNotFoundException cnfe)
                   {
                       try {

                            if(versioned instanceof LifeCycleManaged )
                            {
                                   WTSet set = new WTHashSet(1);
                                   set.add(versioned);
                                   WTKeyedMap map = LifeCycleHelper.service.getSeriesSelectors(set);
                                   if(map != null)
                                   {
                                        SeriesRangeSelector selector = null;
                                        Set entries = map.entrySet();
                                        // Only one object is in the set, so the last entry's
                                        // selector is the one used.
                                        for(Iterator e = entries.iterator(); e.hasNext();)
                                        {
                                           WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry)e.next();
                                           selector = (SeriesRangeSelector)entry.getValue();
                                        }

                                        // No selector leaves the name as it was. Example: name "X"
                                        // with selector "S" becomes "X@S".
                                        if(selector != null)
                                            seedCriteria = seedCriteria.concat("@").concat(selector.toString());
                                    }

                            }
                        }
                        catch (WTException wte)
                        {
                            throw new VersionControlException(wte);
                        }
                   }
                   return seedCriteria;
        }

    private static WTKeyedMap getVersionIdentifierSeries(WTCollection versionedObjects, boolean usePersistedSeries)
            throws VersionControlException {
        WTKeyedMap seeds = new WTKeyedHashMap();
        try {
            Versioned currVer;
            String seedType;
            // The for-update clause stores each object's seed name after its body has run, so the
            // map always gains an entry, possibly a null one.
            for (Iterator iter = versionedObjects.persistableIterator(); iter.hasNext(); seeds.put(currVer, seedType)) {
                currVer = (Versioned) iter.next();
                seedType = null;
                if (usePersistedSeries) {
                    Mastered master = currVer.getMaster();
                    if (master != null)  {
                        seedType = master.getSeries();
                    }
                }

                if (seedType == null) {
                    //Didn't get Series from the Master
                    seedType = getSeriesType(currVer);
                }
            }
            
            // Null seeds become the default series name. Names that are not series classes get "@"
            // plus the lifecycle selector.
            seeds = getSeedType(seeds);
            // versionSeries is the same map as seeds, so the String values are overwritten in
            // place with series objects.
            WTKeyedMap versionSeries = seeds;
            Versioned currVersion;
            for (Iterator iter = seeds.entrySet().iterator(); iter.hasNext();)
            {
                WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry)iter.next();
                currVersion =  (Versioned)entry.getKeyAsPersistable();
                String seriesName = (String)entry.getValue();
                if(seriesName != null)
                {                   
                     versionSeries.put(currVersion,getVersionIdentifierSeriesFromSeriesName(seriesName)) ;
                }
		        else {
                   try
                   {
                       versionSeries.put(currVersion, VersionIdentifier.newVersionIdentifier().getSeries());
                   }
                   catch (WTException wte)
                   {
                       throw new VersionControlException(wte);
                   }
                }
            }

            return versionSeries;
        }
        catch (WTException wte) {
            throw new VersionControlException(wte);
        }
    }

    protected static WTKeyedMap getVersionIdentifierSeries(WTCollection versionedObjects )
        throws VersionControlException {
            return getVersionIdentifierSeries(versionedObjects, true);
    }

    private static WTKeyedMap getSeedType(WTKeyedMap seeds)  throws VersionControlException {
        //Now get the seed types
        WTSet lifecycleManagedVersions = new WTHashSet();
        try
        {
            for (Iterator iter = seeds.entrySet().iterator(); iter.hasNext();)
            {
                WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry)iter.next();
                Versioned currVersion = (Versioned)entry.getKeyAsPersistable();
                String seedType = (String)entry.getValue();
		        if(seedType == null){
			        seedType = DEFAULT_SERIES_NAME;
			        seeds.put(currVersion, seedType);
		        }
                //Check if we are valid series. Non multilevel series are the old stye
               //and type@name must be post fixed
               try
               {
                   Series.getClassForName(seedType);
               }
               catch(ClassNotFoundException cnf)
               {
                   if( currVersion instanceof LifeCycleManaged )
                        lifecycleManagedVersions.add(currVersion);
               }
            }

            // Selectors are fetched in one batched call for every lifecycle-managed object that
            // needs a suffix.
            WTKeyedMap map = LifeCycleHelper.service.getSeriesSelectors(lifecycleManagedVersions);
            if(map != null)
            {
                SeriesRangeSelector selector = null;
                for (Iterator keys = lifecycleManagedVersions.persistableIterator(); keys.hasNext();)
                {
                         Versioned key =(Versioned)keys.next();

                        selector = (SeriesRangeSelector)map.get(key);
                        if(selector != null)
                        {
                            String oldCriteria  = (String)seeds.get(key);
                            // oldCriteria cannot be null here, because nulls were replaced with
                            // the default name in the first loop.
                            seeds.put(key, oldCriteria.concat("@").concat(selector.toString()));
                        }

                }

            }

        }
            catch (WTException wte)
            {
                throw new VersionControlException(wte);
            }

            return seeds;

        }

    public static String[] getNextVersionLabels (Class versioned, WTContainerRef container,int next)
        throws VersionControlException
    {
        try
        {

            return service.getNextVersionLabels(versioned,container, next);
        }
        catch (WTException wte)
        {
                throw new VersionControlException(wte);
        }

    }

    public static String[] getNextVersionLabels (String versionedCompoundType, WTContainerRef container,int next)
        throws VersionControlException
    {
        try
        {
            return service.getNextVersionLabels(versionedCompoundType,container, next);
        }
        catch (WTException wte)
        {
                throw new VersionControlException(wte);
        }

    }

     /**
     * Validate if the given VersionLabel is within the range of Series
     */
    public static void validateVersionLabel(String versionType, WTContainerRef container, String versionLabel)
	    throws VersionControlException {
	try {
	    MultilevelSeries series = (MultilevelSeries) getSeries(versionType, container);
	    series.setValueWithoutValidating(versionLabel);
	    SeriesHelper.validateInSeriesRange(series);
	} catch (WTPropertyVetoException wtpve) {
	    throw new VersionControlException(wtpve);
	} catch (SeriesException serExe) {
	    throw new VersionControlException(serExe);
	}
    }

    public static void validateVersionLabel(Class versionInterface, WTContainerRef container, String versionLabel)
    throws VersionControlException {
            validateVersionLabel(versionInterface.getName(), container, versionLabel);
    }

    public static Iterated newIterationFor( Mastered master )
        throws WTException
    {
        Class versionClass;
        Method creator;
        Iterated iterated = null;
        Object[] parameters =null;

        versionClass =
            WTIntrospector.getClassInfo( master.getClass()).getOtherSideRole( "iteration" ).getValidClass();
        try
	{
            // Get the static newObject() factory method to use.
            creator = versionClass.getMethod( "new" + WTStringUtilities.tail( versionClass.getName(), '.' ),
                (Class[]) null );
        }
	catch( NoSuchMethodException e){ throw new WTException( e ); }
	catch(    SecurityException e){ throw new WTException( e ); }

        // Create the iteration object.
        try
	{
            iterated = (Iterated)creator.invoke( null, parameters );
	}
        catch( IllegalAccessException          e ){ throw new WTException( e ); }
	catch( IllegalArgumentException        e ){ throw new WTException( e ); }
	catch( InvocationTargetException       e ){ throw new WTException( e ); }

        return iterated;
    }

        /**
         * This method returns the version identifier series for an instance of the
         * type named by versionInterface.
         * @param versionInterface The class name, optionally followed by "|" and
         *              further type information, for which a new object is created
         *              and combined with the container to determine the proper seed.
         * @param container The container ref for which to resolve the series.
         * @return The series for this instance
         * @exception VersionControlException thrown if an error is encountered
         */

	public static Series getSeries (String versionInterface, WTContainerRef container) throws VersionControlException
	{
		return getVersionIdentifierSeries(getVersionedInstance(versionInterface,container));
	}

    private static Versioned getVersionedInstance (String versionCompoundType, WTContainerRef wtcontainerref) 
                throws VersionControlException
    {
            Versioned newPrototype =null;
            Method newMethod = null;


            try
            {
                int pipe = versionCompoundType.indexOf("|");
                String className = null;
                Class versionInterface= null;
                // The text before "|" is the Java class. The full string is still used for the
                // type definition.
                if(pipe > 0)
                    className = versionCompoundType.substring(0, pipe);
                else
                    className = versionCompoundType;

                versionInterface = Class.forName(className);

                newMethod = versionInterface.getMethod("new" + WTStringUtilities.tail(versionInterface.getName(), "."));
                newPrototype = (Versioned)newMethod.invoke(null);
                if (newPrototype instanceof WTContained)
                    ((WTContained) newPrototype).setContainerReference(wtcontainerref);
                if (newPrototype instanceof Typed)
                        ((Typed) newPrototype).setTypeDefinitionReference(TypedUtilityServiceHelper.service.getTypeDefinitionReference(versionCompoundType));
                if(newPrototype instanceof LifeCycleManaged)
                {
                    // Prototypes under a lifecycle get an initial state so series selectors can be
                    // resolved for them.
                    LifeCycleTemplate lifeTemplate =(LifeCycleTemplate) ruleFacade.getValue("lifeCycle.id", newPrototype, wtcontainerref);
                    if(lifeTemplate != null )
                        initializeLifeCycleState(LifeCycleTemplateReference.newLifeCycleTemplateReference(lifeTemplate), newPrototype);
                }

                return newPrototype;

            }
            catch(RemoteException rme)
            {
                throw new VersionControlException(rme);
            }
            catch(ClassNotFoundException cnfe)
            {
                throw new VersionControlException(cnfe);
            }
            catch(NoSuchMethodException nsm)
            {
                throw new VersionControlException(nsm);
            }
            catch(InvocationTargetException ite)
            {
                throw new VersionControlException(ite);
            }
            catch(IllegalAccessException iae)
            {
                throw new VersionControlException(iae);
            }
            catch(WTPropertyVetoException wtpve)
            {
                throw new VersionControlException(wtpve);
            }
            catch(WTException wte)
            {
                throw new VersionControlException(wte);
            }

    }

	public static Series getSeries(Class versionInterface, WTContainerRef container ) 
			throws VersionControlException
	{

			if (versionInterface == null)
			  throw new WTRuntimeException( "Error: Input class is null");

                        if (!Versioned.class.isAssignableFrom(versionInterface))
                            throw new WTRuntimeException( "Error: " + versionInterface.getName() + " not Versioned.  Api only supports Versioned types.");
                        Versioned newPrototype =null;

                        try
                        {
                            newPrototype = getVersionedInstance(versionInterface.getName(), container);
                        }
                        catch(VersionControlException vce )
                        {
                            // Classes without a static factory fall back to the versioning rule,
                            // evaluated on the class itself.
                            if(vce.getNestedThrowable() instanceof NoSuchMethodException)
                            {
                                try
                                {
                                String seedType = null;
                                Object[] seedCriteria = ruleFacade.getArgs(RULE_CONSTANT_FOR_VERSIONING, versionInterface, container);
                                if(seedCriteria !=null && seedCriteria.length > 0)
                                    seedType = (String)seedCriteria[0];
                                if(seedType != null)
                                    return getVersionIdentifierSeriesFromSeriesName(seedType);
                                else
                                    return VersionIdentifier.newVersionIdentifier().getSeries();
                                }
                                catch(WTException wte)
                                {
                                    throw new VersionControlException(wte);
                                }
                            }
                            else
                                throw vce;
                        }                        

		return VersionControlHelper.getVersionIdentifierSeries(newPrototype);
	}

    public static Series getSeries(Versioned versionInterface, WTContainerRef container ) 
			throws VersionControlException
	{
			if (versionInterface == null)
			  throw new WTRuntimeException( "Error: Input version is null");


                    return VersionControlHelper.getSeries(versionInterface.getClass(), container );

	}

    protected static void initializeLifeCycleState(LifeCycleTemplateReference templateRef, Versioned toInitialize) throws VersionControlException {
           try
            {
                if( !( toInitialize instanceof LifeCycleManaged ) )
                    return;

                    LifeCycleTemplate lctemplate = (LifeCycleTemplate)templateRef.getObject();
                    PhaseTemplate phasetemplate = (PhaseTemplate)lctemplate.getPhaseTemplateId().getObject();
		    LifeCycleState lcstate = LifeCycleState.newLifeCycleState();
                    lcstate.setState(phasetemplate.getPhaseState());
                    // Wraps the given reference in a new reference object rather than storing the
                    // caller's one.
                    lcstate.setLifeCycleId(LifeCycleTemplateReference.newLifeCycleTemplateReference(templateRef));
                    ((LifeCycleManaged)toInitialize).setState(lcstate);
            }
            catch (WTException wtexception)
            {
                throw new VersionControlException(wtexception);
            }
            catch (WTPropertyVetoException wtpropertyvetoexception)
            {
                throw new VersionControlException(wtpropertyvetoexception);
            }
    }

    protected static List<String> getNextMaturityLabels(FileBasedSeries maturity, List<String> nextLabels,
                                              int index, int next)
    throws VersionControlException
    {
        try
        {
            List<String> levels = SeriesHelper.service.getAllMaturityLevels(maturity.getSeries());
            // Moves to the next maturity level, then adds its values in order until next labels
            // are collected.
            index += 1;
            if(levels.size() > index)
            {
                List<String> cycleByNameLevel =
                    SeriesHelper.service.getValues(maturity.getSeries(), levels.get(index));
                int cycleNameIndex = 0;

                while(nextLabels.size() < next)
                {
                    // When a level runs out, recursion continues into deeper levels. The loop
                    // keeps going until the target count is met or a break occurs.
                    if(cycleByNameLevel.size() == cycleNameIndex)
                    {
                        getNextMaturityLabels(maturity, nextLabels, index, next);
                    }
                    else
                    {
                        if(cycleByNameLevel.size() > cycleNameIndex)
                            nextLabels.add(cycleByNameLevel.get(cycleNameIndex));
                        else
                            break;
                    }
                    cycleNameIndex++;
                }
            }

            return nextLabels;
        }
        catch(WTException wte)
        {
            throw new VersionControlException(wte);
        }
    }

    public static String[] getNextVersionLabels (Versioned versioned, int next)
        throws VersionControlException
    {
        try
        {

            return service.getNextVersionLabels(versioned, next);
        }
        catch (WTException wte)
        {
                throw new VersionControlException(wte);
        }

    }

    public static String[] getNextVersionLabels (Versioned versioned, LifeCycleTemplateReference life,int next)
        throws VersionControlException
    {
        try
        {
            return service.getNextVersionLabels(versioned, life, next);
        }
        catch (WTException wte)
        {
                throw new VersionControlException(wte);
        }

    }
	/**
         * validateSeries validates whether the series held by version identifier is a new series the
         * same as the one held by the version, and is in the correct linear or multi-level sequence.
         * For persisted objects, it will enforce the order of the series increment.
         * @param versioned The object for which the series is to validated for change.
         * @param identifier The version id to be used with versioned.
	 */
	public static void validateSeries( Versioned versioned, VersionIdentifier identifier )
            throws VersionControlException {
            validateSeries(versioned, identifier,true);
        }

    protected static void validateSeries( Versioned versioned, VersionIdentifier identifier, boolean incrementField )
    throws VersionControlException
    {
        try{
            MultilevelSeries newSeries = identifier.getSeries();
            //Get the unique name for the series.  Handles File Based series
            String newUniqueName = newSeries.getUniqueSeriesName();

            //Verify that the new series being applied matches the series
            //specified when the master object was populated.  changing it is not
            //allowed.
            Mastered master = versioned.getMaster();
            // Throws NullPointerException when the object has no master. Callers must attach a
            // master before validating.
            String masterSeries = master.getSeries();

            // The master's series is fixed once set. A new identifier from any other unique series
            // name is refused with message 62.
            if( !newUniqueName.equals(masterSeries))
                    throw new VersionControlException ( RESOURCE,
                              "62",
                              new String[] {newUniqueName + " " + identifier.getValue(), masterSeries});

            //Check the series range for the identifier.
            SeriesHelper.validateInSeriesRange(newSeries);

            MultilevelSeries oldSeries = getVersionIdentifier(versioned).getSeries();

            //If this is a new instance not persisted and it is at the default level
            //there is no further checking that needs to be done.
            boolean persisted = PersistenceHelper.isPersistent(master);
            // A transient master whose object still holds the default series has nothing to
            // compare against. Returning here also skips the old-series match against the master
            // below.
            if( (!persisted) && oldSeries.equals(DEFAULT_SERIES))
                return;

            String oldUniqueName = oldSeries.getUniqueSeriesName();

            //Verify that the old series on the object matches the series specified when
            //when the master object was set.  Changing it is not allowed.
            if( !oldUniqueName.equals(masterSeries) )
            {
                // On the server a mismatch is tolerated when the old name equals the master's
                // changed series. Elsewhere any mismatch is rejected with message 54.
                if( RemoteMethodServer.ServerFlag &&
		    oldUniqueName.equals( VersionControlServerHelper.getChangedSeries( master ) ) )
                {
                   // on the server the master's series may have been changed
                   return;
                } else
                {
    			throw new VersionControlException ( RESOURCE,
    			          "54",
    			          new String[] {newUniqueName + " " + newSeries.getValue(),
    			          oldSeries.getUniqueSeriesName() + " " + oldSeries.getValue()});
                }
            }

            // A null old value returns without the ordering check. The old series is
            // range-validated only after this point.
            if (oldSeries.getValue() == null)
                return; // we're either creating the object or it's out of series range.

            //If there is no issue with the series but the series differ and the
            //new object is persistent, make sure is after the old series. Don't
            //force it for file series with same branch, but different maturity.
            //Always ensure that magnitude is equal if persistent.
            SeriesHelper.validateInSeriesRange(oldSeries);
            // Ordering and magnitude checks are skipped only when both sub-series are file based
            // and their maturities differ; any other mix (non-file-based on either side, or the
            // same maturity) goes through the checks below.
            if(!(oldSeries.getSubvalue() instanceof FileBasedSeries) ||
                 !(newSeries.getSubvalue() instanceof FileBasedSeries) ||
                 ((FileBasedSeries)oldSeries.getSubvalue()).getMaturity().equals(
                    ((FileBasedSeries)newSeries.getSubvalue()).getMaturity()))
            {
                boolean equalMag = oldSeries.getSubvalue().getClass().equals(
                                        newSeries.getSubvalue().getClass());
                // A lower new value is rejected only when all three hold: incrementing is being
                // enforced, the master is persistent, and both sub-series are the same class.
                // Assigning an explicit label passes incrementField false, so a label may go
                // backwards.
                if(incrementField && persisted && equalMag && newSeries.lessThan(oldSeries))
                    throw new VersionControlException( RESOURCE,
                        "54",
                        new String[] {newSeries.getValue(), oldSeries.getValue()});

            }
        }
        catch (WTPropertyVetoException wtpve)
        {
            throw new VersionControlException(wtpve);
        }
        catch (SeriesException series)
        {
            throw new VersionControlException(series);
        }
    }

	/** Return a unique key for this object.
         * @param versioned The versioned object to be used to create the
         * series composite key.
         * @return Composite key for the Versioned based on the master 
         * reference series and version series
         * @exception VersionControlException
	*/
    public static String getSeriesKey( Versioned versioned ) throws VersionControlException 
    {
	StringBuffer key = new StringBuffer();
	Mastered objectMaster = versioned.getMaster();
	key.append( objectMaster.getSeries());

        //use the version level if running MLS
	VersionIdentifier ident = null;
                Series branchId = null;
                try {
                    ident = versioned.getVersionIdentifier();
		    branchId = ident.getSeries().getSubvalue();
	        }
                catch(SeriesException se)
                {
                    throw new VersionControlException(se);
                }
                catch(WTPropertyVetoException wtpve)
                {
                    throw new VersionControlException(wtpve);
                }

	// File-based sub-series add "@maturity", so keys differ per maturity within one master series.
	if (branchId instanceof FileBasedSeries)
	{
	    key.append("@" + ((FileBasedSeries)branchId).getMaturity());
	}

	return key.toString();
    }

    /**
     * Return whether the branchID is initialized. This method expects
     * objects to be passed in that have already been initialized. Returns
     * false if the branchID hasn't been initialized or if the object is null
     *
     * @param obj The object which needs to have its branchID checked.
     */
        public static boolean isBranchIdInitialized(Iterated obj) {
        if (obj==null || obj.getIterationInfo()==null)
                return false;

        // Zero or negative ids count as uninitialized.
        return (obj.getIterationInfo().getBranchId() > UNINITIALIZED_BRANCH_ID);
    }

    /**
     * Sets the version identifier associated with the {@link Versioned} param.
     *
     * @param versioned The object for which a version identifier is to be set
     * @param identifier The new version identifier.
     * @param validate A boolean indication as to whether or not the method
     *                 should check to see if series are contained within the
     *                 into the proper ordering and range.
     * @param validateSeriesIncrementing Whether the series must not go back
     *                 below the current one when validating.
     * @exception VersionControlException thrown if an error is encountered
     *
     */
    protected static void setVersionIdentifier(
		    Versioned versioned,
		    VersionIdentifier identifier,
		    boolean validate, boolean validateSeriesIncrementing)
            throws VersionControlException {

        try {
            if( versioned == null ) {
                throw new VersionControlException(RESOURCE, "0", null);
            }
            // Initializes missing version and iteration info before validation, which reads the
            // current identifier.
            if( versioned.getVersionInfo() == null ) {
                  initializeVersionIdentifier(versioned);
            }
            if( versioned.getIterationInfo() == null ) {
                versioned.setIterationInfo( IterationInfo.newIterationInfo() );
            }



            if( validate ) {
                validateSeries( versioned, identifier, validateSeriesIncrementing);
            }

            versioned.getVersionInfo().setIdentifier(identifier);
        }
        catch (VersionControlException ve){
            throw ve;
        }
        catch (WTException wte){
            throw new VersionControlException(wte);
        }
        catch (WTPropertyVetoException wtpve){
            throw new VersionControlException(wtpve);
        }
    }

    public static void assignVersionLabel(Versioned version, String label) throws VersionControlException
    {
            try
            {
                // Clones the series so the per-token checks and the final value leave the resolved
                // series untouched.
                MultilevelSeries versionLabel = (MultilevelSeries)getVersionIdentifierSeries(version).clone();
                // Each dot-separated token is validated against its own level. For "B.2", "B" is
                // checked at level 1 and "2" at level 2.
                StringTokenizer st = new StringTokenizer(label, ".");
                int level = 1;
                for (;st.hasMoreTokens();) {
                   String token = st.nextToken();
                    MultilevelSeries series = (MultilevelSeries)versionLabel.clone();
                    series.intSetLevel(new Integer(level));
                    Series subSeries = series.getSubvalue();
                    subSeries.setValueWithoutValidating(token);
                    SeriesHelper.validateInRange(subSeries);
                    level++;
                 }
                 versionLabel.setValueWithoutValidating(label);
		 // Validation stays on, but ordering is not enforced, so an explicit label may be lower
		 // than the current one.
		 setVersionIdentifier(version, VersionIdentifier.newVersionIdentifier(versionLabel), true, false);
            }
            catch (CloneNotSupportedException e)
            {
                throw new VersionControlException(e);
            }
            catch (WTPropertyVetoException e)
            {
                throw new VersionControlException(e);
            }
            catch (WTException e)
            {
                throw new VersionControlException(e);
            }
    }

		/**
         * Sets the version identifier associated with the {@link Versioned} param.
         * @param versioned The object for which a version identifier is to be set
         * @param identifier The new version identifier.
         * @param validate A boolean indication as to whether or not the method
         *                 should check to see if series are contained within the
         *                 into the proper ordering and range.
         * @exception WTException thrown if an error is encountered
         * @exception VersionControlException thrown if an error is encountered
         * @exception WTPropertyVetoException thrown if attempt to update property is not allowed
         * @exception SeriesIncrementInvalidException If validate = true, then
                      the series to be set must be valued > older series.
         */
    public static void setVersionIdentifier( Versioned versioned, VersionIdentifier identifier, boolean validate )
        throws WTException, VersionControlException, WTPropertyVetoException, SeriesIncrementInvalidException
    {
		setVersionIdentifier( versioned, identifier, validate,true );
	}
		
		/** Returns a display representation of the versionIdentifier associated with 
                * the {@link Versioned} param.
                *
		* @param versioned the version whose version identifier is sought
                * @exception VersionControlException
		*
                */
    public static LocalizableMessage getVersionDisplayIdentifier( Versioned versioned )
        throws VersionControlException {

		String version = getVersionIdentifier(versioned).getValue();
        String compid=null;

        if (versioned instanceof OneOffVersioned) {
            OneOffVersionIdentifier ooid =
                    getOneOffVersionIdentifier( (OneOffVersioned)versioned);
            if (ooid!=null) {
                compid = ooid.getValue();
            }
        }

        return getIterationDisplayIdentifier(version, compid, null);
    }

    /** Returns a display representation of the version and iteration identifiers associated with 
    * the {@link Versioned} param.  Will take into consideration oneoffid if it is a oneoffversioned 
    *
    * @param versioned the version whose version identifier is sought
    * @exception VersionControlException
    *
    */
    public static LocalizableMessage getIterationDisplayIdentifier( Versioned versioned )
        throws VersionControlException {

        if(getVersionIdentifier(versioned) == null)
            throw new VersionControlException();

        String version = getVersionIdentifier(versioned).getValue();
        String compid=null;
        String iteration = getIterationIdentifier(versioned).getValue();

        if (versioned instanceof OneOffVersioned) {
            OneOffVersionIdentifier ooid =
                    getOneOffVersionIdentifier( (OneOffVersioned)versioned);
            if (ooid!=null) {
                compid = ooid.getValue();
            }
        }

        return getIterationDisplayIdentifier(version, compid, iteration);
    }

        /**
         * This is a convenience method that can be used to set up a proper
         * identity display for an iterated object
         * @param version Version Label for the object.
         * @param oneOff One-Off Version Label for the object.
         * @param iteration Iteration Label for the object.
         * @return StandardIterationDisplayIdentity for the fields
         */
        public static LocalizableMessage getIterationDisplayIdentifier(String version,
                        String oneOff, String iteration){
            //don't care about preformatting the output here.
            LocaleIndependentMessage standardVersion  = new LocaleIndependentMessage(version);
            LocaleIndependentMessage standardOneOffVersion = new LocaleIndependentMessage(oneOff);
            LocaleIndependentMessage standardIteration = new LocaleIndependentMessage(iteration);

          //no reason to worry about returning something if these are null, you can't
          //even view an object without iteration and version or one-off versions.
          if (version == null)
              return null;

            if (oneOff == null && iteration == null) {
                return new StandardRevisionDisplayIdentity(standardVersion).getDisplayIdentifier();
            } else if(iteration == null) {
                return new StandardRevisionDisplayIdentity(standardVersion,
                                standardOneOffVersion).getDisplayIdentifier();
            } else if (oneOff == null) {
                return new StandardIterationDisplayIdentity(standardVersion,
                                standardIteration).getDisplayIdentifier();
            } else {
                return new StandardIterationDisplayIdentity(standardVersion, 
                        standardOneOffVersion,
                        standardIteration).getDisplayIdentifier();
            }

        }

        /**
         * Maps each iterated object in the collection that has a predecessor
         * to the reference of that predecessor.
         * @param versioned Set of objects to fetch predecessors, if any, for.
         * @param keyByRef Map is keyed by the predecessor refs instead of the persistables.
         * @return The map between the objects and their predecessors.
         */
        public static WTValuedMap getPredecessors(WTCollection versioned, boolean keyByRef)
                        throws WTException {

                WTValuedMap predecessors  =  new WTValuedHashMap(
                        WTValuedHashMap.getInitialCapacity(versioned.size()));

                for (Iterator loop = versioned.persistableIterator(); loop.hasNext(); ) {
                    Iterated tmp   = (Iterated)loop.next();
                    IterationInfo tmpinfo = tmp.getIterationInfo();
                    ObjectReference tmpref   = tmpinfo == null ? null : tmpinfo.getPredecessor();
                    if (tmpref == null || tmpref.getKey()==null)
                        continue;
                    // With keyByRef true, two objects sharing one predecessor overwrite each
                    // other, and the last one wins.
                    if (keyByRef) //key by ref
                        predecessors.put(tmpref, tmp);
                    else  //key by object
                        predecessors.put(tmp, tmpref);
                }
            return predecessors;
    }

        /**
         * Maps each iterated object in the collection that was derived from
         * another one to the reference of that object.
         *
         * @param versioned Set of objects to fetch derived-from references, if any, for.
         * @param keyByRef Map is keyed by the derived-from refs instead of the persistables.
         * @return The map between the objects and the objects they were derived from.
         */

        public static WTValuedMap getDerivedFroms(WTCollection versioned, boolean keyByRef)
            throws WTException {


        WTValuedMap predecessors  =  new WTValuedHashMap(
                WTValuedHashMap.getInitialCapacity(versioned.size()));

        for (Iterator loop = versioned.persistableIterator(); loop.hasNext(); ) {
            Iterated tmp   = (Iterated)loop.next();
            // Unlike getPredecessors, a null iteration info throws NullPointerException here.
            ObjectReference tmpref   = tmp.getIterationInfo().getDerivedFrom();

            if (tmpref == null || tmpref.getKey()==null)
                continue;

            if (keyByRef) //key by ref
                predecessors.put(tmpref, tmp);
            else //key by persistable
                predecessors.put(tmp, tmpref);
        }

        return predecessors;
    }

        /**
         * Initializes the version identifer with a corresponding MultilevelSeries
         * that is also setup with the series of the master, if any.
         *
         * @param versioned The object to be initialized with a VersionIdentifier.
         */
        public static void initializeVersionIdentifier(Versioned versioned) throws WTException {
            try {
            String masterSeries = (versioned.getMaster()==null) ? null :
                                        versioned.getMaster().getSeries();
            if( masterSeries == null ) {
                    versioned.setVersionInfo( VersionInfo.newVersionInfo() );
                }
                else {
                     versioned.setVersionInfo( VersionInfo.newVersionInfo(
                                  MultilevelSeries.newMultilevelSeries(masterSeries)));
                }
            }
            catch (WTPropertyVetoException wtpve){
                throw new VersionControlException(wtpve);
            }
        }

    public static void setDerivedFrom( Iterated iterated, ObjectReference theText )
        throws WTException{
        // Silently does nothing when the object or its iteration info is null.
        if(  iterated != null )
		{
			if( iterated.getIterationInfo() != null )
			{
                try {
				iterated.getIterationInfo().setDerivedFrom(theText);
                }
                catch (WTPropertyVetoException wtpve){
                    throw new WTException(wtpve);
                }
			}
		}
    }

    public static ObjectReference getDerivedFrom( Iterated iterated ){
    	ObjectReference derivedFrom = null;
		if(  iterated != null )
		{
			if( iterated.getIterationInfo() != null )
			{
				derivedFrom = iterated.getIterationInfo().getDerivedFrom();
			}
		}
        return(derivedFrom);
    }

    public static void setPredecessor( Iterated iterated, ObjectReference thePred ) throws WTException {
        if(  iterated != null )
		{
			if( iterated.getIterationInfo() != null )
			{
                try
                {
				iterated.getIterationInfo().setPredecessor(thePred);
                }
                catch (WTPropertyVetoException wtpve)
                {
                    throw new WTException(wtpve);
                }
			}
		}
    }

    public static ObjectReference getPredecessor( Iterated iterated ){
    	ObjectReference pred = null;

		// Throws NullPointerException on a null object, unlike the other accessors in this class.
		if( iterated.getIterationInfo() != null )
		{
			pred = iterated.getIterationInfo().getPredecessor();
		}

        return(pred);
    }

        /**
         * Sets a new iteration information on the iterated object that is passed in.
         * @param iterated The object to have its iterationInfo initialized.
         */
    protected static void initializeIterationInfo(Iterated iterated)
            throws VersionControlException{
                try {
                    iterated.setIterationInfo( IterationInfo.newIterationInfo() );
                }
                catch (WTException wte){
                        throw new VersionControlException(wte);
                }
                catch (WTPropertyVetoException wtpve){
                    throw new VersionControlException(wtpve);
                }
    }
}
