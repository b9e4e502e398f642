package wt.query;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.introspection.PropertyDisplayName;
import wt.pds.BasicResultCursor;
import wt.pds.CompositeResultBuilder;
import wt.pds.CompositeStatementBuilder;
import wt.pds.CompoundResultBuilder;
import wt.pds.HomogeneousCompoundResultBuilder;
import wt.pds.PDSObjectInput;
import wt.pds.ResultBuilder;
import wt.pds.ResultCursor;
import wt.pds.StatementBuilder;
import wt.pds.StatementSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class CompositeQuerySpec
implements CloneableStatementSpec, CompoundComponentStatementSpec, Externalizable {

	private static final String RESOURCE = "wt.query.queryResource";
	private static final String CLASSNAME = CompositeQuerySpec.class.getName();

	/**
	 * Transient, so it is never part of the externalized form and is false after reading.
	 */
	private transient boolean advancedQueryEnabled;

	private ResultCursor resultCursor = new BasicResultCursor();
	private CompositeStatementBuilder statementBuilder = new CompositeStatementBuilder();
	private ResultBuilder resultBuilder;

	/**
	 * Written only in the current externalized format.
	 */
	private boolean concurrentEnabled = false;

    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = 2544751345450625179L;
    protected static final long OLD_FORMAT_VERSION_UID = 8724067973440597960L;



    /**
     * Creates an empty <code>CompositeQuerySpec</code> object that must be
     * populated with components using the <code>addComponent</code> method.
     * @see #addComponent
     */

	public CompositeQuerySpec() {
    }



    /**
     * Writes this <code>CompositeQuerySpec</code> object to the specified
     * <code>ObjectOutput</code>
     *
     * @param output the <code>ObjectOutput</code> to store this object in
     *
     * @exception java.io.IOException if an error occurs while writing
     * to the <code>ObjectOutput</code>
     *
     */
	public void writeExternal(ObjectOutput output) throws IOException {
        // The field order written here must match readVersion2544751345450625179L exactly.
        // advancedQueryEnabled is transient and never written, so it reads back as false.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(resultBuilder);
        output.writeObject(resultCursor);
        output.writeObject(statementBuilder);
        output.writeBoolean(concurrentEnabled);
    }



    /**
     * Used to initialize a <code>CompositeQuerySpec</code> object using the contents
     * of an <code>ObjectInput</code> structure.  This method also performs
     * versioning to determine the method for reading in the
     * <code>CompositeQuerySpec</code> object.
     *
     * @param input the structure to read the object contents from
     *
     * @exception java.lang.ClassNotFoundException if <code>CompositeQuerySpec</code>
     * class is not found
     * @exception java.io.OptionalDataException
     * if an optional data exception occurs while reading this
     * <code>CompositeQuerySpec</code> object
     * @exception java.io.IOException if an IOException occurs while
     * reading this <code>CompositeQuerySpec</code> object
     *
     */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long versionUID = input.readLong();
        readVersion(this, input, versionUID, false, false);
    }



    /**
     * Reads the given version number and sets members of this <code>CompositeQuerySpec</code> class accordingly.
     * Formats other than the current one request a rewrite of the blobbed object when read from the datastore.
     *
     * @param spec a CompositeQuerySpec object
     * @param input the structure to read the object contents from
     * @param versionUID the version number of the input
     * @param isTransientIgnored whether transient members are ignored
     * @param areDeltasPermitted if deltas are permitted
     *
     * @exception java.lang.ClassNotFoundException if <code>CompositeQuerySpec</code>
     * class is not found
     * @exception java.io.OptionalDataException
     * if an optional data exception occurs while reading this
     * <code>CompositeQuerySpec</code> object
     * @exception java.io.IOException if an IOException occurs while
     * reading this <code>CompositeQuerySpec</code> object
     *
     */
	protected boolean readVersion(CompositeQuerySpec spec,
                                  ObjectInput input,
                                  long versionUID,
                                  boolean isTransientIgnored,
                                  boolean areDeltasPermitted
                                  ) throws IOException, ClassNotFoundException {
        boolean retVal = true;
        // The current format returns at once and skips the rewrite request below. Every other
        // accepted format asks for the stored object to be rewritten when it was read through a
        // PDSObjectInput.
        if (versionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion2544751345450625179L(input, versionUID, areDeltasPermitted);
        } else if (versionUID == -1283930274401859229L) {
            retVal = readVersion_1283930274401859229L(input, versionUID, areDeltasPermitted);
        } else {
            // Any UID other than the two above goes here, and anything but OLD_FORMAT_VERSION_UID
            // ends in an InvalidClassException.
            retVal = readOldVersion(input, versionUID, isTransientIgnored, areDeltasPermitted);
        }

        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return retVal;
    }



    /**
     * Reads the given old version number and sets members of this <code>CompositeQuerySpec</code> class accordingly.
     *
     * @param input the structure to read the object contents from
     * @param versionUID the version number of the input
     * @param isTransientIgnored whether transient members are ignored
     * @param areDeltasPermitted if deltas are permitted
     *
     * @exception java.lang.ClassNotFoundException if <code>CompositeQuerySpec</code>
     * class is not found
     * @exception java.io.OptionalDataException
     * if an optional data exception occurs while reading this
     * <code>CompositeQuerySpec</code> object
     * @exception java.io.IOException if an IOException occurs while
     * reading this <code>CompositeQuerySpec</code> object
     *
     */
	private boolean readOldVersion(ObjectInput input, long versionUID,
            boolean isTransientIgnored,
            boolean areDeltasPermitted
            ) throws IOException, ClassNotFoundException {
        boolean retVal = true;
        // This format has no concurrentEnabled flag, so the field keeps its default of false.
        if (versionUID == OLD_FORMAT_VERSION_UID) {
            resultBuilder = (ResultBuilder) input.readObject();
            resultCursor = (ResultCursor) input.readObject();
            statementBuilder = (CompositeStatementBuilder) input.readObject();
        } else {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: " +
                             "stream classdesc externalizationVersionUID="+versionUID+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
        }
        return retVal;
    }



    /**
     * Returns whether that this <code>CompositeQuerySpec</code> object execute advanced queries.
     * @return the value of advancedQueryEnabled
	 * @see #setAdvancedQueryEnabled
     */
	public boolean isAdvancedQueryEnabled() {
		return advancedQueryEnabled;
	}



    /**
     * Sets whether this <code>CompositeQuerySpec</code> object execute advanced queries.
     * @param advancedQueryEnabled the new value
	 * @see #isAdvancedQueryEnabled
     */
	public void setAdvancedQueryEnabled(boolean advancedQueryEnabled) {
		this.advancedQueryEnabled = advancedQueryEnabled;
	}



    /**
     * Indicates whether the CompositeQuerySpec is converted or intended only for compound query.
     * @return the old compound or not
     * @see #setConvertedFromCompound
     */
	public boolean isConvertedFromCompound() {
    	return statementBuilder.isConvertedFromCompound();
    }



    /**
     * Used to convert the CompositeQuerySpec is converted or intended only for compound query.
     * @param convertedFromCompound set to true if CompositeQuerySpec object is converted from WTCompoundQuery.
     * @see #isConvertedFromCompound
     */
	public void setConvertedFromCompound(boolean convertedFromCompound) {
    	statementBuilder.setConvertedFromCompound(convertedFromCompound);
    }



    /**
     * Returns the result cursor for this composite query.
     *
     * @return the result cursor for this composite query
	 *
	 * @see #setResultCursor
     */
	public ResultCursor getResultCursor() {
		((BasicResultCursor) resultCursor).setQueryLimit(getQueryLimit());
		// The cast requires the cursor to be a BasicResultCursor; any other ResultCursor given to
		// setResultCursor fails here with ClassCastException. The limit is recomputed from the
		// components on every call, so it follows later component changes.
		return resultCursor;
	}



	/**
	 * Sets the <code>ResultCursor</code> object on this <code>CompositeQuerySpec</code>
	 * object. This resultCursor object will be used while fetching the records.
	 * @param resultCursor new <code>ResultCursor</code> implementation
	 *
	 * @throws wt.util.WTPropertyVetoException if the <code>ResultCursor</code>
	 * is null.
	 *
	 * @see #getResultCursor
	 *
	 */
	public void setResultCursor(ResultCursor resultCursor) throws WTPropertyVetoException {
		// A null cursor is rejected with a veto before the field is changed, so the old cursor
		// stays in place.
		resultCursorValidate(resultCursor);
		this.resultCursor = resultCursor;
	}


	/**
	 * This method validates the <code>ResultCursor</code> as set by the user.
	 *
	 * @throws wt.util.WTPropertyVetoException if the <code>ResultCursor</code>
	 * is null.
	 *
	 */

	private void resultCursorValidate(ResultCursor resultCursor) throws WTPropertyVetoException {
		if (resultCursor == null) {
			Object[] args = {new PropertyDisplayName(CLASSNAME, "resultCursor")};
			throw new WTPropertyVetoException(
				"wt.introspection.introspectionResource", "22",
				args, new PropertyChangeEvent(this, "resultCursor",
						this.resultCursor, resultCursor));
		}
	}



    /**
     * Returns the statementBuilder for this composite query.
     *
     * @return the statement builder for this composite query.
     */
	public StatementBuilder getStatementBuilder() {
        return statementBuilder;
    }




    /**
     * Returns the components for this composite query.
     *
     * @return the components for this composite query.
	 *
	 * @see #setComponents
     */
	public java.util.Vector getComponents() {
        return statementBuilder.getComponents();
    }




	/**
	 * Sets the components of composite query.
	 *
	 * @exception  WTPropertyVetoException in case the components value does
	 * not comply with the constraints implemented on this class.
	 *
     * @see #getComponents
     *
     */
	public void setComponents(java.util.Vector components) throws WTPropertyVetoException {

		statementBuilder.setComponents(components);

        // Components now exist, so a composite builder is needed. An existing builder, including
        // one read from a stream, is kept.
        if(resultBuilder == null) {
            resultBuilder = new CompositeResultBuilder();
        }
	}



    /**
     * Returns the result builder for this composite query.
     *
     * @return the result builder for this composite query
     */
	public ResultBuilder getResultBuilder() {
        // Null only while no component has been added through addComponent or setComponents, for
        // example after reading a format that did not store the builder. The first component's
        // builder is used then, or null when there are no components.
        if(resultBuilder == null) {
            StatementSpec primary = getPrimary();
            return primary == null ? null
                : primary.getResultBuilder();
        }
		return resultBuilder;
    }



    /**
     * Adds a component to the composite query.
     *
	 * @param component The statementSpec to be added to the composite query
	 *
     */
    public void addComponent(StatementSpec component) {
        getComponents().addElement(component);
        // Same rule as setComponents: the first added component installs a CompositeResultBuilder
        // unless a builder is already set.
        if(resultBuilder == null) {
            resultBuilder = new CompositeResultBuilder();
        }
    }




    /**
     * Clones this object by allocating a new object of the same class
     * holding clones of each component and the concurrent flag.
	 *
     */
	public CloneableStatementSpec clone() {

		CompositeQuerySpec clone;

		try {
			// The copy gets a fresh cursor and statement builder. Only the cloned components and
			// the concurrent flag carry over, so the fetch size, convertedFromCompound,
			// advancedQueryEnabled and any cursor set here are not copied. Every component must be
			// a CloneableStatementSpec.
			clone = new CompositeQuerySpec();
			Vector qss = getComponents();
			int count = qss == null ? 0 : qss.size();
			for(int i = 0; i < count; i++) {
				// addComponent also installs a CompositeResultBuilder on the copy when there is at
				// least one component.
				clone.addComponent(
					((CloneableStatementSpec)qss.elementAt(i)).clone());
			}
			clone.concurrentEnabled = concurrentEnabled;
		}
		catch (WTRuntimeException except) {
			throw new WTRuntimeException(except);
		}
		return clone;
	}




   /**
     * Returns the primary class.
     *
     * @return the primary class.
     */
	public Class getPrimaryClass() {
		StatementSpec primary = getPrimary();
		return primary == null ? null : primary.getPrimaryClass();
	}



   /**
     * Indicates whether this spec is compatible with a single result.
     *
     * @return always false for a composite query.
     */
	public boolean isSingleResultCompatible() {
		// A composite never reports single-result compatibility, whatever its components are.
		return false;
	}



   /**
     * Returns the query limit.
     *
     * @return the query limit.
     */
	public int getQueryLimit() {
		Vector components = getComponents();
		// A null vector gives 0 here, while an empty vector gives -1 from findMaximumLimit.
		return components == null ? 0 : findMaximumLimit(components);
	}




    /**
     * Indicates whether any component is an advanced query and if it has
     * return true else false.
     *
     * @return true if advance query else false
     *
     * @exception WTException if a component fails to determine it.
     */
	public boolean isAdvancedQuery() throws WTException	{
		boolean advancedQuery = false;
		Vector components = getComponents();
		for(int i = 0, count = components == null ? 0 : components.size();
				i < count; i++) {
			StatementSpec querySpec = (StatementSpec)components.elementAt(i);
			// Any one advanced component makes the whole composite advanced; an empty composite is
			// not.
			if (querySpec.isAdvancedQuery())
			{
			  advancedQuery = true;
			  break;
			}
		}
		return advancedQuery;
	}




    /**
     * Indicates whether the query has any aggregate stuff and if it has
     * return true else false.
     *
     * @return true if aggregate select else false
     */
	public boolean isAggregateSelect() {
		boolean aggregate = false;
		Vector components = getComponents();
		for(int i = 0, count = components == null ? 0 : components.size();
				i < count; i++) {
			StatementSpec querySpec = (StatementSpec)components.elementAt(i);
			// Any one aggregate component is enough; an empty composite gives false.
			if (querySpec.isAggregateSelect())
			{
			  aggregate = true;
			  break;
			}
		}
		return aggregate;
	}




    /**
     * Returns a List of CorrelatedClassAttribute if any. Returns null otherwise.
     *
     * @return a List of CorrelatedClassAttribute if any. Returns null otherwise.
     */
	public List getCorrelatedClassAttributes() {
		return null;
	}



    /**
     * Indicates whether the statementSpec components of this composite spec being
     * set prepared statement enable ind bind variable binding respectively.
     * If it is true, an execution of a QueryStatement constructed from this spec
     * with a prepared statement preparing this query will accept bind variables
     * (user bound parameters).
     * @return true or false
     */
	public boolean isUseBind()
	{
		// Starts true, so an empty composite reports true. Any single component without binding
		// makes the whole composite false.
		boolean prepare = true;
		Vector components = getComponents();
		for(int i = 0, count = components == null ? 0 : components.size();
				i < count; i++) {
			StatementSpec statementSpec = (StatementSpec)components.elementAt(i);
			if (!statementSpec.isUseBind())
			{
			  prepare = false;
			  break;
			}
		}
		return prepare;
	}



    /**
     * Setting this to true will prepare the statementSpec objects in
     * this composite spec.
     * An execution of a QueryStatement constructed from this spec with a
     * prepared statement preparing this query will accept bind variables
     * (user bound parameters).
     * @exception wt.util.WTPropertyVetoException
     * @param bin prepare statement in this spec
     */
	public void setUseBind(boolean bin) throws WTPropertyVetoException
	{
		Vector components = getComponents();
		for(int i = 0, count = components == null ? 0 : components.size();
				i < count; i++) {
			StatementSpec statementSpec = (StatementSpec)components.elementAt(i);
			// The value is pushed to every component, so a later isUseBind reflects their current
			// settings rather than a stored flag.
			statementSpec.setUseBind(bin);
		}
	}

    /**
     * Returns the fetchSize to be used by the PrepareStatement.
	 *
     */
    public int getFetchSize() {
        return getStatementBuilder().getFetchSize();
    }



    /**
     * Sets the fetchSize to be used by the PrepareStatement.
     * This is the JDBC fetch size that will be set on the
     * JDBC statement object.
     */
    public void setFetchSize(int fetchSize) throws WTPropertyVetoException {
        getStatementBuilder().setFetchSize(fetchSize);
    }



    /**
     * Sets the locale to be used by the QueryStatement statement that executes
     * this <code>CompositeQuerySpec</code>.
     *
     * @param locale the <code>Locale</code> to be used by the QueryStatement or
     * <code>null</code> to clear the locale
     * @exception wt.util.WTException if the underlying database does not
     * support operations in the specified locale
     */
    public void setLocale(Locale locale) throws WTException
	{
		Vector components = getComponents();
		for(int i = 0, count = components == null ? 0 : components.size();
				i < count; i++) {
			StatementSpec statementSpec = (StatementSpec)components.elementAt(i);
			// The locale is stored only on the components; a component added afterwards does not
			// receive it.
			statementSpec.setLocale(locale);
		}
	}


 	/**
     * Sets the user value for the parameter at position specified in
     * this composite spec. An execution of a QueryStatement constructed from
     * this spec with a prepared statement preparing this query will accept
     * bind variables (user bound parameters).
     *
     * @param parameterValue the value of the bound parameters to be used
     * for the execution or null when using the default value
     * @param i the position of the bound parameter (starting with zero)
     */
    public void setBindParameterAt(Object parameterValue, int i)
	{

		// Maps a position across the whole composite onto one component by subtracting the
		// parameter counts of the components before it. With counts 2 and 3, position 3 becomes
		// position 1 of the second component. A position at or past the total matches no component
		// and is ignored.
		int previousPosition = 0;
		for(Enumeration statementSpecEnum =  getComponents().elements();
			statementSpecEnum.hasMoreElements();)
  		{
  			StatementSpec statementSpec =
                (StatementSpec) statementSpecEnum.nextElement();
  			int noOfBoundParameters = statementSpec.getBindParameterCount();
  			if( i < (previousPosition + noOfBoundParameters ) )
			{
				int realPosition = i - previousPosition ;
				statementSpec.setBindParameterAt(parameterValue, realPosition);
				break;
			}
			else
			{
				previousPosition += noOfBoundParameters ;
 			}
		}
	}


    /**
     * Returns the number of possible bind parameters in this
     * composite statement spec.
     *
     */

	public int getBindParameterCount()
	{
		int boundParameterCount = 0;
  		// The total is the plain sum over components, so positions accepted by setBindParameterAt
  		// run from zero to this count minus one.
  		for(Enumeration statementSpecEnum =  getComponents().elements();
			statementSpecEnum.hasMoreElements();)
  		{
  			StatementSpec statementSpec = (StatementSpec) statementSpecEnum.nextElement();
  			boundParameterCount += statementSpec.getBindParameterCount();
  		}
  		return boundParameterCount;
	}




    /**
	 * Sets the  flag for ConcurrentSqlQueryEnabled for this
	 * composite query.
     *
     * @exception wt.util.WTPropertyVetoException
     * @param bin the new value of the flag
     */
	public void setConcurrentEnabled(boolean bin) throws WTPropertyVetoException
	{
		concurrentEnabled = bin;
	}



    /**
     * Indicates whether a Concurrent SQL Query is enabled for this
     * composite query.
     * @return true or false
     */
	public boolean isConcurrentEnabled()
	{
		return concurrentEnabled;
	}




    /**
     * Read the version at EXTERNALIZATION_VERSION_UID.
     *
     * @param input the structure to read the object contents from
     * @param versionUID the version number of the input
     * @param areDeltasPermitted if deltas are permitted
     *
     * @exception java.lang.ClassNotFoundException if <code>CompositeQuerySpec</code>
     * class is not found
     * @exception java.io.OptionalDataException
     * if an optional data exception occurs while reading this
     * <code>CompositeQuerySpec</code> object
     * @exception java.io.IOException if an IOException occurs while
     * reading this <code>CompositeQuerySpec</code> object
     *
     */
	private boolean readVersion2544751345450625179L(ObjectInput input, long versionUID,
							boolean areDeltasPermitted) throws IOException, ClassNotFoundException {
        boolean retVal = true;
        // Reads in the same order writeExternal writes: builder, cursor, statement builder,
        // concurrent flag.
        resultBuilder = (ResultBuilder) input.readObject();
        resultCursor = (ResultCursor) input.readObject();
        statementBuilder = (CompositeStatementBuilder) input.readObject();
        concurrentEnabled = input.readBoolean();
        return retVal;
    }




    /**
     * Read the version at -1283930274401859229L.
     *
     * @param input the structure to read the object contents from
     * @param versionUID the version number of the input
     * @param areDeltasPermitted if deltas are permitted
     *
     * @exception java.lang.ClassNotFoundException if <code>CompositeQuerySpec</code>
     * class is not found
     * @exception java.io.OptionalDataException
     * if an optional data exception occurs while reading this
     * <code>CompositeQuerySpec</code> object
     * @exception java.io.IOException if an IOException occurs while
     * reading this <code>CompositeQuerySpec</code> object
     *
     */
    private boolean readVersion_1283930274401859229L(ObjectInput input, long versionUID,
							boolean areDeltasPermitted) throws IOException, ClassNotFoundException {
        boolean retVal = true;
        // in old version the resultBuilder was not persisted
        resultCursor = (ResultCursor) input.readObject();
        statementBuilder = (CompositeStatementBuilder) input.readObject();
        return retVal;
    }








	private StatementSpec getPrimary() {
        StatementSpec primary = null;
		Vector components = getComponents();
		if (components != null && components.size() > 0) {
        	// The first component is taken as the primary; it supplies the primary class and the
        	// fallback result builder.
        	primary = (StatementSpec)components.firstElement();
        }
		return primary;
	}





    /**
     * Folds the component limits into one value. A component limit of -1 is counted separately,
     * and -1 comes back only when every component gives -1, which includes an empty vector. In the
     * usual case the largest limit wins. For example, limits -1, 50 and 20 give 50, and -1, -1
     * gives -1.
     */
    private int findMaximumLimit(Vector components) {
        int componentCount = 0;
        int limit = -1;
        int limitedComponentCount = 0;
        for(Enumeration componentEnum = components.elements();
            componentEnum.hasMoreElements();) {

            StatementSpec component = (StatementSpec) componentEnum.nextElement();

            int componentLimit = component.getQueryLimit();
            componentCount++;
            if (componentLimit == -1) {
                limitedComponentCount++;
            }
            // True when the current component is the first one seen with a limit other than -1. Its
            // limit then replaces the running value outright instead of being compared with it.
            if (componentLimit != -1 && limitedComponentCount + 1 == componentCount) {
                limit = componentLimit;
            } else if (componentLimit > limit ) {
                limit = componentLimit;
            }
        }
        // With no components, both counts are zero, so this also yields -1.
        if (limitedComponentCount == componentCount) {
            limit = -1;
        }
        return limit;
    }






	public int assignCompoundUnionAllPrefix(CompoundResultBuilder cResultBuilder, int unionAllCount) { return 0; }

    public void assignCompoundNonUnionAllResultBuilder(HomogeneousCompoundResultBuilder cResultBuilder) { }

	public void bindPagingSessionId(long pagingSessionId){
		Vector components = getComponents();
		for (int i=0;i<components.size();i++) {
			// Every component must be a CompoundComponentStatementSpec, or the cast fails.
			CompoundComponentStatementSpec compoundQuerySpec = (CompoundComponentStatementSpec)components.get(i);
			compoundQuerySpec.bindPagingSessionId(pagingSessionId);
		}
	}

	public boolean isDistinct() {
		boolean distinct = false;
		Vector components = getComponents();
		for (int i=0;i<components.size();i++) {
			CompoundComponentStatementSpec compoundQuerySpec = (CompoundComponentStatementSpec)components.get(i);
			// Stops at the first distinct component; no components gives false.
			distinct = compoundQuerySpec.isDistinct();
			if(distinct)	break;
		}

	    return distinct;
	}

	public  QuerySpec getFirstQuerySpecComponent(){
		return null;
	}

	public Vector getCompoundPagingFetchComponent(){
		return null;
	}

}
