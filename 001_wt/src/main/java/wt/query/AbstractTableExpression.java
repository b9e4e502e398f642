/*
 * Gives table expressions a shared base: default answers for the query-compiler callbacks, a
 * bind-variable preference that is serialized and cloned, and an advanced-query switch. Subclasses
 * must supply getExpression, which stays abstract. Every other TableExpression method here returns
 * false or null or does nothing, except getTables, which returns a vector holding only this
 * expression. The bind preference starts from DBProperties.USE_BIND, and defaultSetting records
 * whether setUseBind has been called since. writeExternal carries both bind values but not the
 * advanced-query switch.
 */
package wt.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import wt.pds.AccessControllerProcessor;
import wt.pds.AttributeMapInfo;
import wt.pds.ItemBuilder;
import wt.pom.DBProperties;
import wt.pom.PersistenceException;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * <p>Base implementation of the table identification interface
 * with default behaviour for the query compiler and
 * the clone() mechanism.
 **/

public abstract class AbstractTableExpression implements TableExpression, Externalizable {
    
        private static final String RESOURCE = "wt.query.queryResource";
        private static final String CLASSNAME = AbstractTableExpression.class.getName();
    	/**
    	 * Captured once, when this class is initialized, and used as the starting value of every
    	 * instance.
    	 */
    	private static final boolean USE_BIND_DEFAULT = DBProperties.USE_BIND;
    	private boolean useBind = USE_BIND_DEFAULT ;
    	/**
    	 * Stays true until setUseBind is called, which lets callers tell an explicit choice from
    	 * the inherited default.
    	 */
    	private boolean defaultSetting = true ;	

    	/**
    	 * Not written by writeExternal, so an instance rebuilt from a stream starts with false.
    	 */
    	private transient boolean advancedQueryEnabled;

	static final long serialVersionUID = 1;

	//---------------------------------------------------
	//  Externalizable Interface Implementation
	//-----------------------------------------------------

	public static final long EXTERNALIZATION_VERSION_UID = 8705806306368981846L;

	public void writeExternal(ObjectOutput arg0) throws IOException {

		// The order here (version, defaultSetting, useBind) must match the reads in readExternal.
		arg0.writeLong(EXTERNALIZATION_VERSION_UID);
		arg0.writeBoolean(defaultSetting);
		arg0.writeBoolean(useBind);

	}

	public void readExternal(ObjectInput arg0) throws IOException, ClassNotFoundException {

		long classVersionUID = arg0.readLong();
		
		// Only the exact current version is accepted; any other number throws
		// InvalidClassException, and no fields are changed.
		if (classVersionUID == EXTERNALIZATION_VERSION_UID) {
			defaultSetting = arg0.readBoolean();
			useBind = arg0.readBoolean();
			return;
		} else
			throw new InvalidClassException(
					CLASSNAME,
					"Local class not compatible: stream classdesc externalizationVersionUID="
							+ classVersionUID
							+ " local class externalizationVersionUID="
							+ EXTERNALIZATION_VERSION_UID);
	}
	public boolean isUseBind(){
		return useBind;
	}
	public void setUseBind(boolean useBind) {
		this.useBind = useBind;
		// Any call clears defaultSetting, even one that passes the same value as the default.
		defaultSetting = false;
	}
	public boolean isDefaultSetting() {
		return defaultSetting;
	}
        
        /**
         * Base defaults: no access control, no auto-navigation, no join condition, valid classes
         * or table class, and setters that ignore their argument.
         */
        @Override
        public boolean isAccessControlled() throws WTException {
            return false;
        }

        @Override
        public boolean isAutoNavigate() throws WTException {
                return false;
        }        

        @Override
        public String getJoinCondition(String tableAbbreviation, Class childClass, boolean isAutoJoin) throws WTException {
                return null;
        }

        @Override
        public Class[] getValidClasses() throws WTException {
                return null;
        }
        
        @Override
	public Class getTableClass() {
                return null;
	}
        
        @Override
        public ItemBuilder
        getColumnAccessItemBuilder(Class clazz, int fieldId) throws PersistenceException {
            return null;
        }

        @Override
	public boolean isAccessControlRequired() {
            return false;
	}
        
           @Override
	public void setAccessControlRequired(boolean value) {
	}

        @Override
	public boolean isDescendantsIncluded() {
            return false;
	}
        
        @Override
	public void setDescendantsIncluded(boolean value) {
	}
        
        @Override
        public Vector
            getTables() throws QueryException {

            // A plain table expression is its own only table, so the vector has exactly one
            // element.
            Vector output = new Vector();
            output.addElement(this);	

            return output;
        }

        @Override
        public void
            appendClassAttribute(ClassAttribute ca) {
        }

        @Override
            public abstract String
            getExpression(AttributeMapInfo ami, AccessControllerProcessor acp, String ojoinStyle,
                    int genAlias, boolean generationFlag, boolean isAutoJoin, boolean isAutoJoinAndNavigate) throws WTException;

        @Override
        public void
            columnsReset() {
        }
        
        @Override
        public boolean isUseViewTableAlias() {
            return false;
        }        
	
	@Override
	public Object
            clone() {

		Object myObjectClone = null;
		try {

			// super.clone copies every field, including the advanced-query flag.
			AbstractTableExpression cloneObj = (AbstractTableExpression) super.clone();
			
			// setUseBind also clears defaultSetting, so the next line must restore it from the
			// original. Without that step, every clone of a default expression would report an
			// explicit setting.
			cloneObj.setUseBind(this.isUseBind());
	                cloneObj.defaultSetting = this.isDefaultSetting();
			
			return cloneObj;
		}
		catch (CloneNotSupportedException e) {
			// Impossible case.

			throw new WTRuntimeException(e);
		}
	}        

	@Override
	public Object getBindParameter() throws WTException {
		// No bind parameter by default.
		return null;
	}

    @Override
    public boolean isAdvancedQuery() throws WTException {
        return false;
    }        

    @Override
    public boolean isAdvancedQueryEnabled() {
        // Separate from isAdvancedQuery, which always returns false here; this pair only stores
        // and reports the switch.
        return advancedQueryEnabled;
    }

    @Override
    public void setAdvancedQueryEnabled(boolean advancedQueryEnabled) {
        this.advancedQueryEnabled = advancedQueryEnabled;
    }
}
