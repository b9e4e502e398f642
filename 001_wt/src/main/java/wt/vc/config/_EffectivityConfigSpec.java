/*
 * Gives an effectivity config spec three properties (a date, a unit string and a configuration
 * item reference) and moves them through two routes: a Java object stream and a persistent
 * datastore keyed by property name. Setters call a per-property validate hook before assigning.
 * The unit hook checks the string's stored length against an upper limit that is read once from
 * introspection metadata. The stream form starts with a version number, and readExternal uses it
 * to choose a matching reader or to reject the data. toString and getClassInfo both work from the
 * conceptual class name, EffectivityConfigSpec, not this abstract base.
 */
package wt.vc.config;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.effectivity.ConfigurationItemReference;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _EffectivityConfigSpec
    implements ConfigSpec, ObjectMappable, Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.config.configResource";
    static final String CLASSNAME = EffectivityConfigSpec.class.getName();

    public static final String EFFECTIVE_DATE = "effectiveDate";
    /**
     * The date the spec is effective at; null is accepted, since setEffectiveDate puts any value
     * through a validator with an empty body.
     */
    Timestamp effectiveDate;
        
    // Property effectiveDate
    public Timestamp getEffectiveDate()
    {
        return effectiveDate;
    }
        
    public void setEffectiveDate(Timestamp _effectiveDate)
        throws WTPropertyVetoException
    {
        effectiveDateValidate(_effectiveDate);
        this.effectiveDate = _effectiveDate;
    }
    
    void effectiveDateValidate(Timestamp  _effectiveDate)
        throws WTPropertyVetoException
       
    {
    }
        
    public static final String EFFECTIVE_UNIT = "effectiveUnit";
    /**
     * Cached length limit shared by every instance; -1 means not loaded yet, so the first unit
     * validation triggers the lookup below.
     */
    static int EFFECTIVE_UNIT_UPPER_LIMIT = -1;

    String effectiveUnit;
        
    // Property effectiveUnit
    public String getEffectiveUnit()
    {
        return effectiveUnit;
    }
        
    public void setEffectiveUnit(String _effectiveUnit)
        throws WTPropertyVetoException
    {
        effectiveUnitValidate(_effectiveUnit);
        this.effectiveUnit = _effectiveUnit;
    }
    
    void effectiveUnitValidate(String  _effectiveUnit)
        throws WTPropertyVetoException
       
    {
        // Any value under 1 triggers a fresh read of the "UpperLimit" introspection attribute for
        // effectiveUnit; if introspection throws, 200 is used instead, and either result stays
        // cached for later calls.
        if(EFFECTIVE_UNIT_UPPER_LIMIT < 1)
            try
            {
                EFFECTIVE_UNIT_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(EFFECTIVE_UNIT).getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException wtintrospectionexception) { EFFECTIVE_UNIT_UPPER_LIMIT = 200; }
        // A null unit is never checked and so always passes. The veto message reports the smaller
        // of the limit and the datastore's maximum string characters: with the fallback 200 and a
        // larger quotient, it reports 200. The event carries both the current and the proposed
        // unit.
        if(_effectiveUnit != null && !PersistenceHelper.checkStoredLength(_effectiveUnit.toString(), EFFECTIVE_UNIT_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", (new Object[] {
                new PropertyDisplayName(CLASSNAME, EFFECTIVE_UNIT), String.valueOf(Math.min(EFFECTIVE_UNIT_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }), new PropertyChangeEvent(this, EFFECTIVE_UNIT, effectiveUnit, _effectiveUnit));
    }
        
    public static final String EFFECTIVE_CONFIG_ITEM_REF = "effectiveConfigItemRef";
    /**
     * Has no getter or setter here; it is read and written only by the stream and datastore
     * methods below.
     */
    ConfigurationItemReference effectiveConfigItemRef;
        
    public String toString()
    {
        return getConceptualClassname();
    }
        
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }
        
    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }
        
    public static final long EXTERNALIZATION_VERSION_UID = 2383786026590247081L;
        
    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // Writes the version marker first so readExternal can pick a reader before any field is
        // read; the three objects that follow must keep the order ref, date, unit, which the
        // matching reader expects.
        output.writeLong(2383786026590247081L);
        output.writeObject(effectiveConfigItemRef);
        output.writeObject(effectiveDate);
        output.writeObject(effectiveUnit);
    }
        
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long version = input.readLong();
        // Forwards the version it just read, with both flags false, so all choices about the field
        // layout are made in readVersion.
        readVersion((EffectivityConfigSpec)this, input, version, false, false);
    }
        
    public void writeExternal(PersistentStoreIfc dataStoreIfc)
        throws SQLException, DatastoreException
    {
        // Each value is stored under its public name constant, and
        // readExternal(PersistentRetrieveIfc) fetches it with the same key, so renaming a constant
        // changes the stored column name.
        dataStoreIfc.writeObject(EFFECTIVE_CONFIG_ITEM_REF, effectiveConfigItemRef, ConfigurationItemReference.class, false);
        dataStoreIfc.setTimestamp(EFFECTIVE_DATE, effectiveDate);
        dataStoreIfc.setString(EFFECTIVE_UNIT, effectiveUnit);
    }
        
    public void readExternal(PersistentRetrieveIfc dataStoreIfc)
        throws SQLException, DatastoreException
    {
        effectiveConfigItemRef = (ConfigurationItemReference)dataStoreIfc.readObject(EFFECTIVE_CONFIG_ITEM_REF, effectiveConfigItemRef, ConfigurationItemReference.class, false);
        effectiveDate = dataStoreIfc.getTimestamp(EFFECTIVE_DATE);
        effectiveUnit = dataStoreIfc.getString(EFFECTIVE_UNIT);
    }
        
    boolean readVersion2383786026590247081L(ObjectInput input, long classVersion, boolean previouslyRead)
        throws IOException, ClassNotFoundException
    {
        effectiveConfigItemRef = (ConfigurationItemReference)input.readObject();
        effectiveDate = (Timestamp)input.readObject();
        effectiveUnit = (String)input.readObject();
        return true;
    }
        
    protected boolean readVersion(EffectivityConfigSpec instance, ObjectInput input, long classVersion, boolean output, boolean classInfoRead)
        throws IOException, ClassNotFoundException
    {
        int readCount = 1;
        // Only the version that writeExternal emits leads to a reader of the current field layout.
        if(classVersion == 2383786026590247081L)
            return readVersion2383786026590247081L(input, classVersion, classInfoRead);
        if(classVersion == 2383786026590247081L)
            return ((EffectivityConfigSpec)this).readVersion2383786026590247081L(input, classVersion, classInfoRead);
        // Here readOldVersion always throws, so the rewrite request below runs only if a subclass
        // overrides readOldVersion to return normally.
        boolean wasblobbed = readOldVersion(input, classVersion, output, classInfoRead);
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return wasblobbed;
    }
        
    boolean readOldVersion(ObjectInput input, long classVersion, boolean output, boolean classInfoRead)
        throws IOException, ClassNotFoundException
    {
        // The message names both the stream's version and the local one, which makes a mismatch
        // visible when deserialization fails.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(classVersion).append(" local class externalizationVersionUID=").append(2383786026590247081L).toString());
    }
        
    public _EffectivityConfigSpec()
    {
    }
}
