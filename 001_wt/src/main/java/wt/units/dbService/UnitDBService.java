package wt.units.dbService;

import com.ptc.core.meta.common.CorrectableException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.iba.definition.UnitDefinition;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.units.IncompatibleUnitsException;
import wt.units.Unit;
import wt.units.UnitFormatException;
import wt.units.display.DefaultUnitDisplayInfo;
import wt.units.display.MeasurementSystem;
import wt.units.display.QuantityOfMeasure;
import wt.units.service.MeasurementSystemDefaultView;
import wt.units.service.QuantityOfMeasureDefaultView;
import wt.util.ClassCache;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class UnitDBService implements Externalizable {

    private static final String RESOURCE = dbServiceResource.class.getName();
    private static final String CLASSNAME = UnitDBService.class.getName();

    // SerialVersionUIDs
	static final long serialVersionUID = 1;
    /**
     * Written as the first long of the external form. readVersion compares against it, and
     * OLD_FORMAT_VERSION_UID is the only other value that is accepted.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    protected static final long OLD_FORMAT_VERSION_UID = 4102580897151782938L;

    // Fields
    private UnitCache unitCache = null;

    private static final Logger logger = LogR.getLogger(CLASSNAME);

	private final TransactionListener transactionListener = new UnitTransactionListener();

    /**
     * Both checks are switched on by these constants. With a flag false, no length check is made
     * for that kind of symbol.
     */
    private static final boolean VALIDATE_MS_BASE_SYMBOLS = true;
    private static final int MS_BASE_SYMBOL_MAX_CHARS = 50;
    private static final boolean VALIDATE_QOM_DISPLAY_UNITS = true;
    private static final int QOM_DISPLAY_UNIT_MAX_CHARS = 50;

    // Methods

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        boolean rewriteOfEvolveddObjectRequired = false;
        boolean convertingFromOldWNCSoDefaultMultiplierNeedsToBeSet = false;
        readVersion(this, input, version, rewriteOfEvolveddObjectRequired, convertingFromOldWNCSoDefaultMultiplierNeedsToBeSet);
    }

    /**
     * Returns true for both accepted formats. The current version reads nothing more, because
     * writeExternal writes only the version long. The old format is accepted too, and any other
     * version is rejected by readOldVersion.
     */
    protected boolean readVersion(UnitDBService thePersistable, ObjectInput input, long version, boolean rewriteOfEvolveddObjectRequired, boolean convertingFromOldWNCSoDefaultMultiplierNeedsToBeSet) throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
            convertingFromOldWNCSoDefaultMultiplierNeedsToBeSet = readVersion957977401221134810L(input, version, convertingFromOldWNCSoDefaultMultiplierNeedsToBeSet);
        } else {
            convertingFromOldWNCSoDefaultMultiplierNeedsToBeSet = readOldVersion(input, version, rewriteOfEvolveddObjectRequired, convertingFromOldWNCSoDefaultMultiplierNeedsToBeSet);
            // Only objects read from a persisted blob are asked to be rewritten. Once that
            // happens, the stored copy carries EXTERNALIZATION_VERSION_UID and later reads take
            // the current-format branch.
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return convertingFromOldWNCSoDefaultMultiplierNeedsToBeSet;
    }

    private boolean readOldVersion(ObjectInput input, long version, boolean rewriteOfEvolveddObjectRequired, boolean convertingFromOldWNCSoDefaultMultiplierNeedsToBeSet) throws IOException, ClassNotFoundException {
        // Any version that is neither current nor old ends here with InvalidClassException, and
        // nothing further is read.
        if (version != OLD_FORMAT_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        return true;
    }

	/**
	 *
     * create a new MeasurementSystem using <code>msView</code> as a template.
	 * <A NAME="ORPC:createMeasurementSystem:3"></A>
	 * @param msView a MeasurementSystemDefaultView object from which to define a new MeasurementSystem
	 * @return a new MeasurementSystem object
	 * @exception IncompatibleUnitsException
	 * @exception UnitFormatException
	 * @exception NotAuthorizedException
	 * @exception WTException
	 * 
	 */

    public MeasurementSystem createMeasurementSystem(MeasurementSystemDefaultView msView) throws IncompatibleUnitsException, UnitFormatException, NotAuthorizedException, WTException {

        Transaction trx = new Transaction();

		try {
			trx.start();

			// Add a listener for transaction events
			Transaction.addTransactionListener(this.transactionListener);	

            // verify base symbol lengths
            // begin HACK HACK HACK HACK HACK HACK HACK HACK HACK HACK SLOW-ish 
            //
            if (VALIDATE_MS_BASE_SYMBOLS) {
                validateMeasurementSystem(msView);
            }
            // HACK HACK HACK HACK HACK HACK HACK HACK HACK HACK SLOW-ish 

	        MeasurementSystem msDisp = MeasurementSystem.newMeasurementSystem(msView.getName());
	        msDisp = (MeasurementSystem)PersistenceHelper.manager.store(msDisp);

			// need to ensure cache is clear after updating DB...
			this.clearUnitCache();

		    // Commit the transaction
            trx.commit();
			// Clearing trx after a successful commit is what stops the finally block from rolling
			// back. Any exception before this line, including a validation failure, leaves trx
			// set, so the work is rolled back.
			trx	= null;

		    return msDisp;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

    /**
     * Validates all the measurement-system-base-symbols for a given measurement-system-view.
     *
     * @throws      com.ptc.core.meta.common.CorrectableException    base symbol too long.
     * @see         #createMeasurementSystem(MeasurementSystemDefaultView)
     * @see         #updateMeasurementSystem(MeasurementSystemDefaultView)
     */
    private void validateMeasurementSystem(MeasurementSystemDefaultView msView) throws CorrectableException {

        logger.debug("createMeasurementSystem(): validating base symbols of "+msView);
        // verify base symbol lengths
        Enumeration baseSymKeys = msView.baseSymbolsKeys();
        while(baseSymKeys.hasMoreElements()) {
            String key = (String)baseSymKeys.nextElement();
            // A symbol longer than 50 characters is rejected, and exactly 50 is allowed. The first
            // over-long symbol stops the scan, and nothing has been stored at that point.
            if (msView.getBaseSymbol(key).length()>MS_BASE_SYMBOL_MAX_CHARS) {
                String localizedMsg = WTMessage.getLocalizedMessage (RESOURCE, "7");
                throw new CorrectableException(localizedMsg);
            }
        }
    }

	/**
     * Create a new QuantityOfMeasure in the db based on a QuantityOfMeasureDefaultView.
	 *
	 * <A NAME="ORPC:createQuantityOfMeasure:3"></A>
	 * @param qomView a QuantityOfMeasureDefaultView object from which to define a new QuantityOfMeasure
	 * @return a new QuantityOfMeasure object
	 * @exception IncompatibleUnitsException
	 * @exception UnitFormatException
	 * @exception NotAuthorizedException
	 * @exception WTException
	 * 
	 */

    public QuantityOfMeasure createQuantityOfMeasure(QuantityOfMeasureDefaultView qomView) throws IncompatibleUnitsException, UnitFormatException, NotAuthorizedException, WTException {

        Transaction trx = new Transaction();

		try {
			trx.start();

			// Add a listener for transaction events
			Transaction.addTransactionListener(this.transactionListener);	


            // begin HACK HACK HACK HACK HACK HACK HACK HACK HACK HACK SLOW-ish 
            //
            if (VALIDATE_QOM_DISPLAY_UNITS) {
                // validate the display units
                validateQuantityOfMeasure(qomView);
            }
            // HACK HACK HACK HACK HACK HACK HACK HACK HACK HACK SLOW-ish 

            Unit base = new Unit(1.0,qomView.getBaseUnit());
            // The stored base unit is the one taken from the parsed Unit, not the raw view string.
            // A base string that Unit cannot parse throws here, before store, and the finally
            // block rolls back.
            QuantityOfMeasure qomDisp = QuantityOfMeasure.newQuantityOfMeasure(qomView.getName(),base.getUnits());
		    qomDisp = (QuantityOfMeasure)PersistenceHelper.manager.store(qomDisp);

			// need to ensure cache is clear after updating DB...
			this.clearUnitCache();

		    // Commit the transaction
            trx.commit();
			trx	= null;

		    return qomDisp;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

    /**
     * Validates all the display units for a given quantity-of-measure-view.
     *
     * @throws      com.ptc.core.meta.common.CorrectableException    display unit too long.
     * @see         #createQuantityOfMeasure(QuantityOfMeasureDefaultView)
     * @see         #updateQuantityOfMeasure(QuantityOfMeasureDefaultView)
     */
    private void validateQuantityOfMeasure(QuantityOfMeasureDefaultView qomView) throws CorrectableException {
        logger.debug("createQuantityOfMeasure(): validating display units of "+qomView);
        // verify display unit lengths
        Enumeration displayUnitKeys = qomView.displayUnitsKeys();
        while(displayUnitKeys.hasMoreElements()) {
            String key = (String)displayUnitKeys.nextElement();
            // A display unit longer than 50 characters is rejected, and exactly 50 is allowed. The
            // first over-long entry aborts the create or update.
            if (qomView.getDisplayUnitString(key).length()>QOM_DISPLAY_UNIT_MAX_CHARS) {
                String localizedMsg = WTMessage.getLocalizedMessage (RESOURCE, "8");
                throw new CorrectableException(localizedMsg);
            }
        }
    }

	/**
     * Delete a QuantityOfMeasure from the db.
	 *
	 * <A NAME="ORPC:deleteQuantityOfMeasure:3"></A>
	 * @param qomView QuantityOfMeasure object to be deleted
	 * @exception IncompatibleUnitsException
	 * @exception UnitFormatException
	 * @exception NotAuthorizedException
	 * @exception WTException
	 * 
	 */

    public void deleteQuantityOfMeasure(QuantityOfMeasureDefaultView qomView) throws IncompatibleUnitsException, UnitFormatException, NotAuthorizedException, WTException {
        Transaction trx = new Transaction();

        try {
			trx.start();

			// Add a listener for transaction events
			Transaction.addTransactionListener(this.transactionListener);	

            // if any part of this obj is used by any UnitDefn, an exception will be thrown
            verifyQoMUsage(qomView);

            QuantityOfMeasure qomDisp = (QuantityOfMeasure)PersistenceHelper.manager.refresh(qomView.getObjectID());
            PersistenceHelper.manager.delete(qomDisp);

			// need to ensure cache is clear after updating DB...
			this.clearUnitCache();

		    // Commit the transaction
            trx.commit();
			trx	= null;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

    /**
     * before deleting a QuantityOfMeasure from the db, ensure that it is not used by any UnitDefinition
     * or local attribute definition.
	 *
     * @param       qomView QuantityOfMeasureDefaultView to be deleted.
     * @exception   wt.units.IncompatibleUnitsException if the quantity of measure is in use
     * @see         #deleteQuantityOfMeasure(QuantityOfMeasureDefaultView)
	 * 
	 */
    private void verifyQoMUsage(QuantityOfMeasureDefaultView qomView) throws WTException, QueryException {

        QuerySpec qs = new QuerySpec(UnitDefinition.class);
        qs.appendSearchCondition(new SearchCondition(UnitDefinition.class,"theQuantityOfMeasureReference.key","=",qomView.getObjectID()));
        QueryResult qr = PersistenceHelper.manager.find(qs);
		// Only the first referencing UnitDefinition is named in the message. A single use is
		// enough to block the delete.
		if (qr.hasMoreElements()) {
			// one or more ud uses this qom. throw an exception.
			UnitDefinition ud = (UnitDefinition)qr.nextElement();
			Object[] objArray = { qomView.getName(), ud.getName() };
		    throw new IncompatibleUnitsException(RESOURCE, "6", objArray );
		}

		//check all local atts to make sure none of them use the qom that's about to be deleted
		if ( ClassCache.isValidClass("com.ptc.core.lwc.server.LWCFlexAttDefinition") ) {
			// class is loaded by name so there is no compile-time dependency on it
			String queryByType = "com.ptc.core.lwc.server.LWCFlexAttDefinition";

			try{
				Class queryByTypeClass = ClassCache.getClass(queryByType);
				QuerySpec localAttsQS = new QuerySpec();
				// Passing true selects the class, so each result row is a Persistable array. idx
				// is that class's position in the row and is used again to pick the element out.
				int idx = localAttsQS.appendClassList(queryByTypeClass, true);
				localAttsQS.appendWhere(new SearchCondition(queryByTypeClass, "qomReference.key", "=", qomView.getObjectID()), new int[]{idx});

				QueryResult localAttsQR = PersistenceHelper.manager.find(localAttsQS);

				if (localAttsQR.hasMoreElements()) {
					// one or more custom attributes uses this qom. throw an exception.
					Persistable localAtt = ((Persistable[]) localAttsQR.nextElement())[idx];
					//qomView.getName() and localAtt's name (via java reflection...)
					String localAttName = getLocalAttName(localAtt, queryByTypeClass);
					if (logger.isDebugEnabled()) {
						logger.debug("qom in use by attribute: "+localAtt);
					}
					Object[] objArray = { qomView.getName(), localAttName };
					throw new IncompatibleUnitsException(RESOURCE, "QOM_IS_IN_USE_BY_LOCAL_ATT", objArray);
				}
			} catch(ClassNotFoundException ex) {
				// really should never happen since we tested with ClassCache.isValidClass earlier in method
				logger.warn(ex,ex);
			}
		}
	}

    /**
     * Reads getName() through reflection on the class loaded by name. Every reflection failure
     * falls back to toString(), so building the error message never throws one of these
     * exceptions.
     */
    private String getLocalAttName(Persistable localAtt, Class queryByTypeClass) {
		String localAttName =  null;
		try {
			//use java reflection since the class is only known by name
			Class[] noParams = null;
			java.lang.reflect.Method m = queryByTypeClass.getMethod("getName", noParams);

			Object[] getNameParams = new Object[]{};
			localAttName = (String)m.invoke(localAtt, getNameParams);
		} catch(IllegalAccessException ex) {
			logger.warn(ex,ex);
			localAttName = localAtt.toString();
		} catch(IllegalArgumentException ex) {
			logger.warn(ex,ex);
			localAttName = localAtt.toString();
		} catch(InvocationTargetException ex) {
			logger.warn(ex,ex);
			localAttName = localAtt.toString();
		} catch(NoSuchMethodException ex) {
			logger.warn(ex,ex);
			localAttName = localAtt.toString();
		} catch(SecurityException ex) {
			logger.warn(ex,ex);
			localAttName = localAtt.toString();
		}

		return localAttName;
    }

	/**
     * Delete a MeasurementSystem from the db.
	 *
	 * <A NAME="ORPC:deleteMeasurementSystem:3"></A>
	 * @param msView MeasurementSystem object to be deleted
	 * @exception IncompatibleUnitsException
	 * @exception UnitFormatException
	 * @exception NotAuthorizedException
	 * @exception WTException
	 * 
	 */

    public void deleteMeasurementSystem(MeasurementSystemDefaultView msView) throws IncompatibleUnitsException, UnitFormatException, NotAuthorizedException, WTException {
        Transaction trx = new Transaction();

        try {
			trx.start();

			// Add a listener for transaction events
			Transaction.addTransactionListener(this.transactionListener);	

            // Unlike deleteQuantityOfMeasure, no usage check runs before a measurement system is
            // deleted.
            MeasurementSystem msDisp = (MeasurementSystem)PersistenceHelper.manager.refresh(msView.getObjectID());
            PersistenceHelper.manager.delete(msDisp);

			// need to ensure cache is clear after updating DB...
			this.clearUnitCache();

            // Commit the transaction
            trx.commit();
			trx	= null;
        } finally {
			if (trx != null)
				trx.rollback();
		}
	}

	/**
     * Get a MeasurementSystem using <code>msView</code> as a template for lookup.
	 * <A NAME="ORPC:getMeasurementSystem:3"></A>
	 * @param msView a MeasurementSystemDefaultView object that is used as a template
	 * @return a MeasurementSystem object
	 * @exception WTException
	 * 
	 */
    public MeasurementSystem getMeasurementSystem(MeasurementSystemDefaultView msView) throws WTException {

        MeasurementSystem msDisp = null;

        // Performance improvement: cache MeasurementSystem.
        String msName = msView.getName();
        // The cache is fetched lazily on first use. If none can be obtained, each lookup falls
        // back to querying the database by name, and only the first match is returned.
        if (unitCache == null) {
                unitCache = UnitCache.getUnitCache();
        }
        if (unitCache != null) {
            msDisp = unitCache.getMeasurementSystem(msName);
        } else {


            QuerySpec aQuerySpec = new QuerySpec(MeasurementSystem.class);
            // add the condition that the name must equal msName
            aQuerySpec.appendSearchCondition(new SearchCondition(MeasurementSystem.class,"name","=",msName));
            QueryResult q = PersistenceHelper.manager.find(aQuerySpec);
            if (q.hasMoreElements()) {
                msDisp = (MeasurementSystem)q.nextElement();
            }
        }

        return msDisp;
    }

	/**
     * get the names of all defined measurement systems.
	 *
	 * <A NAME="ORPC:getMeasurementSystemNames:0"></A>
	 * @return MeasurementSystemNames String[] containing the names of all defined measurement systems.
	 * @exception WTException
	 * 
	 */
    public String[] getMeasurementSystemNames() throws WTException {

        String[] retVal = null;
        if (unitCache == null) {
                unitCache = UnitCache.getUnitCache();
        }
        if (unitCache != null) {
            retVal = unitCache.getMeasurementSystemNames();
        } else {
            QuerySpec aQuerySpec = new QuerySpec(MeasurementSystem.class);
            QueryResult q = PersistenceHelper.manager.find(aQuerySpec);
            // When no systems are defined, the result is null, not an empty array. Callers must
            // check for null.
            if (q.size()==0) {
                retVal = null;
            } else {
                retVal = new String[q.size()];
                for(int i = 0; i < q.size(); i++) {
                    MeasurementSystem msDisp = (MeasurementSystem)q.nextElement();
                    retVal[i] = msDisp.getName();
                }
            }
        }

        return retVal;

    }



	/**
     * get all defined measurement systems.
	 *
	 * <A NAME="ORPC:getMeasurementSystems:0"></A>
	 * @return MeasurementSystem[] containing all defined measurement systems.
	 * @exception WTException
	 * 
	 */
    public MeasurementSystem[] getMeasurementSystems() throws WTException {

        MeasurementSystem[] retVal = null;
        if (unitCache == null) {
                unitCache = UnitCache.getUnitCache();
        }
        if (unitCache != null) {
            retVal = unitCache.getMeasurementSystems();
        } else {
            QuerySpec aQuerySpec = new QuerySpec(MeasurementSystem.class);
            QueryResult q = PersistenceHelper.manager.find(aQuerySpec);
            if (q.size()==0) {
                retVal = null;
            } else {
                retVal = new MeasurementSystem[q.size()];
                for(int i = 0; i < q.size(); i++) {
                    MeasurementSystem msDisp = (MeasurementSystem)q.nextElement();
                    retVal[i] = msDisp;
                }
            }
        }

        return retVal;
    }

	/**
     * get a QuantityOfMeasure using <code>qomView</code> as a template for lookup.
	 * <A NAME="ORPC:getQuantityOfMeasure:3"></A>
	 * @param qomView a QuantityOfMeasureDefaultView object that is used as a template
	 * @return a QuantityOfMeasure object
	 * @exception WTException
	 * 
	 */
    public QuantityOfMeasure getQuantityOfMeasure(QuantityOfMeasureDefaultView qomView) throws WTException {

        QuantityOfMeasure qomDisp = null;

        // Performance improvement: cache QuantityOfMeasure.
        String qomName = qomView.getName();
        if (unitCache == null) {
                unitCache = UnitCache.getUnitCache();
        }
        if (unitCache != null) {
            qomDisp = unitCache.getQuantityOfMeasure(qomName);
        } else {

            QuerySpec aQuerySpec = new QuerySpec(QuantityOfMeasure.class);
            // add the condition that the name must equal qomName
            aQuerySpec.appendSearchCondition(new SearchCondition(QuantityOfMeasure.class,"name","=",qomView.getName()));
            QueryResult q = PersistenceHelper.manager.find(aQuerySpec);
                if (q.hasMoreElements()) {
                    qomDisp = (QuantityOfMeasure)q.nextElement();
                }
        }

        return qomDisp;
    }



	/**
     * get the names of all defined quantities of measure.
	 * <A NAME="ORPC:getQuantityOfMeasureNames:0"></A>
	 * @return QuantityOfMeasureNames String[] containing the names of all defined quantities of measure.
	 * @exception WTException
	 * 
	 */
    public String[] getQuantityOfMeasureNames() throws WTException {

        String[] retVal = null;
        if (unitCache == null) {
                unitCache = UnitCache.getUnitCache();
        }
        if (unitCache != null) {
            retVal = unitCache.getQuantityOfMeasureNames();
        } else {
            QuerySpec aQuerySpec = new QuerySpec(QuantityOfMeasure.class);
            QueryResult q = PersistenceHelper.manager.find(aQuerySpec);
            // When no quantities of measure are defined, the result is null, not an empty array.
            if (q.size()==0) {
                retVal = null;
            } else {
                retVal = new String[q.size()];
                for(int i = 0; i < q.size(); i++) {
                    QuantityOfMeasure qomDisp = (QuantityOfMeasure)q.nextElement();
                    retVal[i] = qomDisp.getName();
                }
            }
        }

        return retVal;
    }

	/** 
	 * get all defined quantities of measures.
	 *
	 * <A NAME="ORPC:getQuantityOfMeasures:0"></A>
	 * @return QuantityOfMeasure[] containing all defined quantities of measures.
	 * @exception WTException
	 * 
	 */
    public QuantityOfMeasure[] getQuantityOfMeasures() throws WTException {

        QuantityOfMeasure[] retVal = null;
        if (unitCache == null) {
                unitCache = UnitCache.getUnitCache();
        }
        if (unitCache != null) {
            retVal = unitCache.getQuantityOfMeasures();
        } else {
            QuerySpec aQuerySpec = new QuerySpec(QuantityOfMeasure.class);
            QueryResult q = PersistenceHelper.manager.find(aQuerySpec);
            if (q.size()==0) {
                retVal = null;
            } else {
                retVal = new QuantityOfMeasure[q.size()];
                for(int i = 0; i < q.size(); i++) {
                    QuantityOfMeasure message = (QuantityOfMeasure)q.nextElement();
                    retVal[i] = message;
                }
            }
        }

        return retVal;
    }

    /**
     * refresh a measurement system from the database.
	 *
	 * <A NAME="ORPC:refreshMeasurementSystem:1"></A>
	 * @param msView a MeasurementSystemDefaultView object to be refreshed
	 * @return a MeasurementSystem object
	 * @exception WTException
	 * 
	 */
	public MeasurementSystem refreshMeasurementSystem(MeasurementSystemDefaultView msView) throws WTException {
        if (unitCache == null) {
                unitCache = UnitCache.getUnitCache();
        }
        // With a cache, the lookup goes by the view's name, not its object ID. The ID is used only
        // on the database path.
        if (unitCache != null) {
            return unitCache.getMeasurementSystem(msView.getName());
        } else {
            return (MeasurementSystem)PersistenceHelper.manager.refresh(msView.getObjectID());
        }
	}

	/** 
	 * refresh a quantity of measure from the database.
	 *
	 * <A NAME="ORPC:refreshQuantityOfMeasure:1"></A>
	 * @param qomView a QuantityOfMeasureDefaultView object to be refreshed
	 * @return a QuantityOfMeasure object
	 * @exception WTException
	 * 
	 */
	public QuantityOfMeasure refreshQuantityOfMeasure(QuantityOfMeasureDefaultView qomView) throws WTException {
        if (unitCache == null) {
                unitCache = UnitCache.getUnitCache();
        }
        if (unitCache != null) {
            return unitCache.getQuantityOfMeasure(qomView.getName());
        } else {
            return (QuantityOfMeasure)PersistenceHelper.manager.refresh(qomView.getObjectID());
        }
	}

	/** 
	 * update a MeasurementSystem using <code>msView</code> as a template.
	 *
	 * <A NAME="ORPC:updateMeasurementSystem:3"></A>
	 * @param  msView a MeasurementSystemDefaultView object to update a MeasurementSystem
	 * @return a MeasurementSystem object
	 * @exception IncompatibleUnitsException
	 * @exception UnitFormatException
	 * @exception NotAuthorizedException
	 * @exception WTException
	 * 
	 */
    public MeasurementSystem updateMeasurementSystem(MeasurementSystemDefaultView msView) throws IncompatibleUnitsException, UnitFormatException, NotAuthorizedException, WTException {

        // begin HACK HACK HACK HACK HACK HACK HACK HACK HACK HACK SLOW-ish 
        //
        if (VALIDATE_MS_BASE_SYMBOLS) {
            // validate the base symbols
            validateMeasurementSystem(msView);
        }
        // HACK HACK HACK HACK HACK HACK HACK HACK HACK HACK SLOW-ish 

	    // try and refresh the MS from db
        MeasurementSystem msDisp = refreshMeasurementSystem(msView);
        // The stored object's update count must equal the count the view was built from. A stale
        // view is refused here, before any field is copied onto msDisp.
        if (msDisp.getPersistInfo().getUpdateCount() != msView.getUpdateCount()) {
            Object[] objArray = { msView.getName() };
            throw new WTException(RESOURCE, "0", objArray );
        }
        // These setters, and the base-symbol loop below, change only the in-memory object. Nothing
        // reaches the database until modify runs inside the transaction, so an exception here
        // leaves the stored row unchanged.
        try {
            msDisp.setDescription(msView.getDescription());
			msDisp.setCounterpartID(msView.getCounterpartID());
        } catch (WTPropertyVetoException lwlex) {
			if (logger.isTraceEnabled())
	            logger.trace(lwlex.getLocalizedMessage(),lwlex);
            throw new WTException(RESOURCE,"1",null);
        }
        Enumeration baseSymKeys = msView.baseSymbolsKeys();
        while(baseSymKeys.hasMoreElements()) {
            String key = (String)baseSymKeys.nextElement();
            String symView = msView.getBaseSymbol(key);
            // validate symView/key
			if (! new Unit(1.0,key).compatible(symView) ) {
				Object[] objArray = { symView, key };
                throw new IncompatibleUnitsException(RESOURCE, "2", objArray );
			}
            msDisp.setBaseSymbol(key,symView);
        }

        Transaction trx = new Transaction();

		try {
			trx.start();

			// Add a listener for transaction events
			Transaction.addTransactionListener(this.transactionListener);	

	        msDisp = (MeasurementSystem)PersistenceHelper.manager.modify(msDisp);

			// need to ensure cache is clear after updating DB...
			this.clearUnitCache();

		    // Commit the transaction
            trx.commit();
			trx	= null;

		    return msDisp;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	/** 
	 * update a QuantityOfMeasure using <code>qomView</code> as a template.
	 *
	 * <A NAME="ORPC:updateQuantityOfMeasure:3"></A>
	 * @param  qomView a QuantityOfMeasureDefaultView object to update a QuantityOfMeasure
	 * @return a QuantityOfMeasure object
	 * @exception IncompatibleUnitsException
	 * @exception UnitFormatException
	 * @exception NotAuthorizedException
	 * @exception WTException
	 * 
	 */
    public QuantityOfMeasure updateQuantityOfMeasure(QuantityOfMeasureDefaultView qomView) throws IncompatibleUnitsException, UnitFormatException, NotAuthorizedException, WTException {

        // begin HACK HACK HACK HACK HACK HACK HACK HACK HACK HACK SLOW-ish 
        //
        if (VALIDATE_QOM_DISPLAY_UNITS) {
            // validate the display units
            validateQuantityOfMeasure(qomView);
        }
        // HACK HACK HACK HACK HACK HACK HACK HACK HACK HACK SLOW-ish 

	    // try and refresh the QOM from db
        QuantityOfMeasure qomDisp = refreshQuantityOfMeasure(qomView);

        if (qomDisp.getPersistInfo().getUpdateCount() != qomView.getUpdateCount()) {
            Object[] objArray = { qomView.getName() };
            throw new WTException(RESOURCE, "3", objArray );
        }
        
        try {
		    qomDisp.setDescription(qomView.getDescription());
            // The base unit is set before the display-unit loop because each display unit below is
            // checked against qomDisp.getBaseUnitSymbol(). That means the new base unit is the one
            // it is checked against.
            qomDisp.setBaseUnitSymbol(qomView.getBaseUnit());
			qomDisp.setCounterpartID(qomView.getCounterpartID());
        } catch (WTPropertyVetoException lwlex) {
			if (logger.isTraceEnabled())
	            logger.trace(lwlex.getLocalizedMessage(),lwlex);
            throw new WTException(RESOURCE,"4",null);
        }
        Enumeration displKeys = qomView.displayUnitsKeys();
        while(displKeys.hasMoreElements()) {
            String key = (String)displKeys.nextElement();
			// Private lookup by name, used for each display-unit key. It returns null when no
			// system has that name, and the loop above relies on that to skip the key.
			MeasurementSystem msDisp = getMeasurementSystem(key);
			// Keys that name no existing measurement system are skipped without error, so the view
			// may carry entries for systems that were deleted.
			if (msDisp == null) {
				// ms doesn't exist. assume user doesn't want it.
				continue;
			}
            String symView = qomView.getDisplayUnitString(key);
            DefaultUnitDisplayInfo udinfo = null;
            // A null or blank display string is not validated. It passes null display info to
            // setDisplayUnit for that measurement system.
            if (symView != null && ! symView.trim().equals("")) {
                // validate symView
                String baseSym = qomDisp.getBaseUnitSymbol();
				// A display unit must be compatible with the base unit, or the whole update fails
				// before anything is saved.
				if (! new Unit(1.0,baseSym).compatible(symView) ) {
					Object[] objArray = { symView, baseSym };
					throw new IncompatibleUnitsException(RESOURCE, "5", objArray );
				}
                udinfo = new DefaultUnitDisplayInfo(symView);
            }
            qomDisp.setDisplayUnit(msDisp,udinfo);
        }

        Transaction trx = new Transaction();

		try {
			trx.start();

			// Add a listener for transaction events
			Transaction.addTransactionListener(this.transactionListener);	

	        qomDisp = (QuantityOfMeasure)PersistenceHelper.manager.modify(qomDisp);

			// need to ensure cache is clear after updating DB...
			this.clearUnitCache();

		    // Commit the transaction
            trx.commit();
			trx	= null;

		    return qomDisp;
		} finally {
			if (trx != null)
				trx.rollback();
		}
    }

    private boolean readVersion957977401221134810L(ObjectInput input, long version, boolean rewriteOfEvolveddObjectRequired) throws IOException, ClassNotFoundException {
        return true;
    }

    private MeasurementSystem getMeasurementSystem(String systemName) throws WTException {
        MeasurementSystem msDisp = null;

        // Performance improvement: cache MeasurementSystem.
        if (unitCache == null) {
                unitCache = UnitCache.getUnitCache();
        }
        if (unitCache != null) {
            msDisp = unitCache.getMeasurementSystem(systemName);
        } else {

            QuerySpec aQuerySpec = new QuerySpec(MeasurementSystem.class);
            // add the condition that the name must equal systemName
            aQuerySpec.appendSearchCondition(new SearchCondition(MeasurementSystem.class,"name","=",systemName));
            QueryResult q = PersistenceHelper.manager.find(aQuerySpec);
            if (q.hasMoreElements()) {
                msDisp = (MeasurementSystem)q.nextElement();
            }
        }

        return msDisp;
    }

    /** clear the unit cache so its contents get reloaded on next use.
     */
    private void clearUnitCache() {
		// The cache is obtained first so that a cache not yet used by this service is still
		// cleared.
		initUnitCache();
        if (unitCache != null) {
                unitCache.clear();
        }
	}

	/**
	* obtain the unit cache if not done yet.
	*/
	private void initUnitCache() {
        if (unitCache == null) {
                unitCache = UnitCache.getUnitCache();
        }
	}

	/**
	 * Inner class, so rollback clears the cache of the service that registered it.
	 */
	private class UnitTransactionListener implements TransactionListener {		 

		 /** Nothing to do on commit.
		  */
		 public void notifyCommit() {
		 }

		 /** Clears the unit cache so no rolled-back data stays cached.
		  */	
		 public void notifyRollback() {
			// Rollback undoes database changes, but the cache may already hold data loaded during
			// the failed transaction. Clearing it forces a reload from committed state.
			logger.debug("rollback occurred... clearing cache.");

			clearUnitCache();
		 }
	 }

}
