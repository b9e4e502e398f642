/*
 * Defines the persistent master of a part. The @GenAsPersistable annotation declares its
 * superclass, interfaces, stored properties with their constraints, table indexes, icons and
 * historical format versions, while the class body adds behaviour on top of the _WTPartMaster
 * base. Most of the body reads older externalized forms: readOldVersion handles the R5.1 layout
 * inline, and otherwise defers to the base class and then to a per-version reader chosen by the
 * next version tag in the stream. The remaining methods build identity objects, resolve and set
 * the owning organization through a principal reference, reject a missing name before storage, and
 * route translation info through TranslatableHelper.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.Changeable;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.StringCase;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.configuration.TraceCode;
import wt.enterprise.Master;
import wt.fc.EnumeratedTypeUtil;
import wt.generic.GenericType;
import wt.iba.value.AttributeContainer;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.translate.TranslatableHelper;
import wt.translate.TranslationInfo;
import wt.ufid.FederatableInfo;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

/**
 * The properties listed here are declared by this annotation instead of as fields in the class
 * body. Number is stored upper case in the indexed WTPartNumber column and limited to 40
 * characters, and name to 60. The composite indexes on UPPER(name), REVERSE(UPPER(name)) and
 * REVERSE(WTPartNumber) support case-insensitive and suffix searches on name and number. The
 * versions list names the historical formats that the readVersion methods in this class can
 * decode.
 */
@GenAsPersistable(
        superClass = Master.class,
        interfaces = {
                wt.translate.MasterTranslatable.class,
                wt.part.PartMaster.class,
                wt.fc.UniquelyIdentified.class,
                wt.iba.value.IBAHolder.class,
                wt.eff.ProductSolution.class,
                wt.ufid.Federatable.class,
                wt.inf.container.WTContained.class,
                wt.org.OrganizationOwnedMaster.class,
                wt.inf.container.WTContainedIdentified.class,
                wt.esi.Releasable.class,
                wt.build.BuildTargetMaster.class,
                wt.representation.RepresentableMaster.class,
                wt.eff.EffContext.class,
                wt.occurrence.PathOccurrenceMasterContext.class,
                wt.occurrence.PathOwner.class,
                wt.configuration.SerialNumberedConfiguredMaster.class,
                wt.generic.GenericizableMaster.class,
                wt.aum.AlternateUnitAssignable.class,
                wt.analytics.AnalyticsManageableMaster.class,
                wt.type.TypeManaged.class,
                wt.option.OptionSetAssignable.class,
                wt.objecttag.ObjectTagger.class,
                wt.esi.EnterpriseDataMastered.class,
                wt.option.IndependentAssignableContext.class,
                wt.projmgmt.deliverable.MasteredSubjectOfDeliverable.class
        },
        extendable = true,
        properties = {
                @GeneratedProperty (name = "number",
                        type = String.class,
                        supportedAPI = SupportedAPI.PUBLIC,
                        javaDoc = "The number attribute " +
                                "represents the number " +
                                "for this part and all of " +
                                "its versions.  Conceptually " +
                                "on the WTPart, it is actually " +
                                "implemented on the master.",
                        constraints = @PropertyConstraints (
                                stringCase = StringCase.UPPER_CASE,
                                changeable = Changeable.VIA_OTHER_MEANS,
                                upperLimit = 40,
                                required = true
                        ),
                        columnProperties = @ColumnProperties (
                                index = true,
                                columnName = "WTPartNumber"
                        )
                ),
                @GeneratedProperty (name = "name",
                        type = String.class,
                        supportedAPI = SupportedAPI.PUBLIC,
                        javaDoc = "The name of the part -- the name a part is commonly " +
                                "refered to by, such as \"piston\".",
                        constraints = @PropertyConstraints (
                                changeable = Changeable.VIA_OTHER_MEANS,
                                upperLimit = 60,
                                required = true
                        )
                ),
                @GeneratedProperty (name = "endItem",
                        type = boolean.class,
                        initialValue = "false",
                        supportedAPI = SupportedAPI.PUBLIC,
                        javaDoc = "Indicates if the part should be treated as " +
                                "an end item.",
                        constraints = @PropertyConstraints (
                                required = true
                        ),
                        columnProperties = @ColumnProperties (
                                index = true
                        )
                ),
                @GeneratedProperty (name = "effPropagationStop",
                        type = boolean.class,
                        initialValue = "true",
                        supportedAPI = SupportedAPI.PUBLIC,
        javaDoc = "Indicates if effectivity propagation should " +
                "stop or continue through this part."
),
@GeneratedProperty (name = "phantom",
type = boolean.class,
initialValue = "false",
supportedAPI = SupportedAPI.PUBLIC,
javaDoc = "A part is said to be a 'phantom' part (for the " +
"purposes of MPMLink) when it is an assembly " +
"that is never actually assembled--in other words " +
"the parts used by a 'phantom' part are placed " +
"directly into the assembly that uses the 'phantom' part.",
constraints = @PropertyConstraints (
required = true
),
columnProperties = @ColumnProperties (
defaultValue = "0"
)
),
@GeneratedProperty (name = "hidePartInStructure",
type = java.lang.Boolean.class,
initialValue = "false",
supportedAPI = SupportedAPI.PUBLIC,
javaDoc = "Flag to determine whether the part should be hidden in structure. " +
"Default value is false.",
constraints = @PropertyConstraints (
required = true
),

columnProperties = @ColumnProperties (
defaultValue = "0"
)
),
@GeneratedProperty (name = "defaultUnit",
type = QuantityUnit.class,
initialValue = "QuantityUnit.getQuantityUnitDefault()",
supportedAPI = SupportedAPI.PUBLIC,
javaDoc = "The default unit of measurement assigned to " +
"the part when it is used in a structure.",
constraints = @PropertyConstraints (
upperLimit = 30,
required = true
)
),
@GeneratedProperty (name = "effCalculationStatus",
type = EffectivityCalculationStatus.class,
javaDoc = "The status of the effectivity calculation process."
),  
@GeneratedProperty (name = "servicekit",
type = java.lang.Boolean.class,
initialValue = "false",
supportedAPI = SupportedAPI.PUBLIC,
javaDoc = "Flag to determine whether the part should be Service Kit. " +
"Default value is false.",
columnProperties = @ColumnProperties (defaultValue = "0"
)),
   @GeneratedProperty (name = "serviceable",
type = java.lang.Boolean.class,
initialValue = "true",
supportedAPI = SupportedAPI.PUBLIC,
javaDoc = "Flag to determine whether the part should be Serviceable. " +
"Default value is true.",
columnProperties = @ColumnProperties (defaultValue = "1"
))
  
},
tableProperties = @TableProperties(
compositeIndex1 = "+UPPER(name)",
compositeIndex2 = "+REVERSE(UPPER(name))",
compositeIndex3 = "+REVERSE(WTPartNumber)",
compositeIndex4 = "name+translationInfo.authoringLanguage+thePersistInfo.theObjectIdentifier.id",
compositeIndex5 = "name",
oracleTableSize = OracleTableSize.HUGE
),
iconProperties = @IconProperties(
standardIcon = "wtcore/images/part_master.gif",
openIcon = "wtcore/images/part_master.gif"
),

// Versions for backward compatibility
versions = {
6631538301462009371L,
3731295112445243478L,
6163764165180131279L
}
)
public class WTPartMaster extends _WTPartMaster {
    // Tag of the R5.1 external format, which readOldVersion decodes inline and not through a
    // readVersion method.
    public static final long R51_EXTERNALIZATION_VERSION_UID = -7160306584369667752L;

    static final long serialVersionUID = 1;

    //constructor---------------------------------------------------------------
    public WTPartMaster() {
        super();
    }

   /**
    * Reads historical external formats. It should never be called by user code.
    * <p>
    * The R5.1 format is read in line. Any other version is handed to the super
    * class, and the own fields are then read with the version that follows in
    * the stream. When reSync is set, an unknown version causes an
    * InvalidClassException.
    */
   boolean readOldVersion( ObjectInput input, long version, boolean doSuper,
                           boolean reSync) throws IOException, ClassNotFoundException {

       // This method returns false only when the superclass's version reader returns false; the
       // R5.1 branch always returns true.
       boolean result = true;
       
       // In the R5.1 layout the superclass data comes first, followed by default unit, name and
       // number, and then the federation and attribute data when the input is not the persistence
       // layer's blob input.
       if( version == R51_EXTERNALIZATION_VERSION_UID ) {
           // super class reads itself
           super_readExternal_WTPartMaster(input);
           // The unit is stored as a string. The generic enumerated-type lookup is tried first,
           // and a WTInvalidParameterException falls back to QuantityUnit's own lookup, so values
           // that only one of the two resolves are still accepted.
           String unit = (String)input.readObject();
           try {
           		defaultUnit = (QuantityUnit) EnumeratedTypeUtil.toEnumeratedType(unit);
           } catch( wt.util.WTInvalidParameterException wpe) {
           		// fall back to the direct QuantityUnit lookup
           		defaultUnit = QuantityUnit.toQuantityUnit(unit);
           }
           name = (String)input.readObject();
           number = (String)input.readObject();
           // Federation info and the attribute container are read only from non-blob streams, so a
           // blob written by the persistence layer must not contain them, or every later read
           // would be offset.
           if( !( input instanceof wt.pds.PDSObjectInput) ) {
              federatableInfo = (wt.ufid.FederatableInfo)input.readObject();
              theAttributeContainer = (wt.iba.value.AttributeContainer)input.readObject();
           }
       } else {
           // With reSync set, a tag other than R5.1 is rejected here instead of being handed to
           // the superclass.
           if( reSync ) {
               throw new InvalidClassException( CLASSNAME,
                                                "Local class not compatible: stream classdesc externalizationVersionUID=" +
                                                    version + " local class externalizationVersionUID=" +
                                                    1620391356050844401L );
           } else {
               // The superclass consumes its own part of the stream for this version, and its
               // result decides whether the fields of this class are read next.
               result = super_readVersion_WTPartMaster(this, input, version, false, false );
               // After the superclass part, the stream holds a second version tag for this class's
               // own fields, and that tag picks the reader. The tag is not read when doSuper is
               // set, when the superclass failed, or when the version is already the current one.
               if( result && !doSuper && version != EXTERNALIZATION_VERSION_UID )
                 readVersion(this, input, input.readLong(), false, true);
           }
       }

       return result;
   }

    // Delegates to the display identity, so the text returned follows whatever identifier format
    // that identity produces.
    public String getIdentity() {
        return getDisplayIdentity().getDisplayIdentifier().toString();
    }

    /**
     * returns the WTPartMaster IdentificationObject for this object. Might not be populated yet.
     * @return IdentificationObject
     **/
    public wt.fc.IdentificationObject getIdentificationObject() throws wt.util.WTException {
        // A new identity object is built from this master on each call; as noted above, its
        // contents may not be populated yet.
        return WTPartMasterIdentity.newWTPartMasterIdentity( this );
    }

    // Factory for new masters; initialize() runs before the object is returned, which the bare
    // constructor does not do.
    public static WTPartMaster newWTPartMaster() throws wt.util.WTException {
         WTPartMaster masterObj =
                         new WTPartMaster();
        masterObj.initialize();
        return masterObj;
    }

    public String getOrganizationUniqueIdentifier() {
        try {
            // Any WTException from the organization service is swallowed, and the method then
            // returns null, so null means either no identifier or a failed lookup.
            return wt.org.OrganizationServicesHelper.manager.getOrganizationUniqueIdentifier(this);
        } catch(wt.util.WTException w) { }
        return null;
    }

    public wt.org.WTOrganization getOrganization() {
        // Returns null when no organization reference is set; otherwise the organization is
        // resolved from the stored principal reference.
        return ((getOrganizationReference() == null)? null :
                (wt.org.WTOrganization) getOrganizationReference().getObject());
    }

    public void setOrganization(wt.org.WTOrganization theOrganization)
        throws wt.util.WTPropertyVetoException {
        try {
            // Passing null clears the organization reference; otherwise the organization is
            // wrapped in a new principal reference.
            setOrganizationReference(theOrganization != null ?
                                     wt.org.WTPrincipalReference.newWTPrincipalReference(theOrganization) : null);
        } catch (wt.util.WTException ex) {
            // A failure to build the reference surfaces as a property veto whose event carries the
            // property name "organization" and the current and requested values.
            throw new wt.util.WTPropertyVetoException(ex, null,
            new PropertyChangeEvent(this, "organization",
                                    getOrganization(), theOrganization));
        }
    }

    public void setIdentificationObject(wt.fc.IdentificationObject obj)
                                     throws wt.util.WTException {
    }

   // The order of reads must match the order the format was written in, since fields are read
   // positionally. This newest of the three historical readers is the only one that reads
   // collapsible, hidePartInStructure and phantom. Each enumerated value is read as a string and
   // resolved by the generic lookup, with the type's own lookup used when that throws
   // WTInvalidParameterException.
   boolean readVersion6631538301462009371L(ObjectInput input, long version, boolean doSuper)
                                            throws IOException, ClassNotFoundException {
        // When doSuper is set, the caller has already read the superclass part, so it is skipped
        // here to avoid reading it twice.
        if( !doSuper )
            super_readExternal_WTPartMaster(input); // super class reads itself
        // The collapsible flag comes first in this layout, before the container reference.
        collapsible = input.readBoolean();
        containerReference = (wt.inf.container.WTContainerRef)input.readObject();
        String traceCode = (String)input.readObject();
        try {
        defaultTraceCode = (wt.configuration.TraceCode) (Object)
                            EnumeratedTypeUtil.toEnumeratedType(traceCode);
        } catch (wt.util.WTInvalidParameterException e) {
        defaultTraceCode = wt.configuration.TraceCode.toTraceCode(traceCode);
        }
        String unit = (String)input.readObject();
        try {
        defaultUnit = (QuantityUnit)
                            EnumeratedTypeUtil.toEnumeratedType(unit);
        } catch (wt.util.WTInvalidParameterException e) {
        defaultUnit = QuantityUnit.toQuantityUnit(unit);
        }
        String calculationStatus = (String)input.readObject();
        try {
        effCalculationStatus = (EffectivityCalculationStatus)
                            EnumeratedTypeUtil.toEnumeratedType(calculationStatus);
        } catch (wt.util.WTInvalidParameterException e) {
        effCalculationStatus = EffectivityCalculationStatus.toEffectivityCalculationStatus(calculationStatus);
        }
        effPropagationStop = input.readBoolean();
        endItem = input.readBoolean();
        String generic = (String)input.readObject();
        try {
        genericType = (wt.generic.GenericType) (Object)
                            EnumeratedTypeUtil.toEnumeratedType(generic);
        } catch (wt.util.WTInvalidParameterException e) {
        genericType = wt.generic.GenericType.toGenericType(generic);
        }

        // hidePartInStructure is read as a boxed Boolean object, while the other flags in this
        // layout are primitive booleans.
        hidePartInStructure = (Boolean)input.readObject();
        name = (String)input.readObject();
        number = (String)input.readObject();
        organizationReference = (wt.org.WTPrincipalReference)input.readObject();
        phantom = input.readBoolean();
        // As in the R5.1 reader, federation info and the attribute container are present only in
        // non-blob streams.
        if( !( input instanceof wt.pds.PDSObjectInput) ) {
            federatableInfo = (wt.ufid.FederatableInfo)input.readObject();
            theAttributeContainer = (wt.iba.value.AttributeContainer)input.readObject();
        }

        // Every stream that gets this far is accepted; a malformed one fails earlier with an
        // IOException or ClassCastException.
        return true;
    }

    // Same positional layout as the 6631538301462009371 reader but without collapsible,
    // hidePartInStructure and phantom. Organization reference is therefore the last field before
    // the federation and attribute data.
    boolean readVersion3731295112445243478L(ObjectInput input, long version, boolean doSuper)
                                            throws IOException, ClassNotFoundException {
        // Skipped when doSuper is set, because the superclass data was already consumed by the
        // caller.
        if( !doSuper )
            super_readExternal_WTPartMaster(input); // super class reads itself
        containerReference = (wt.inf.container.WTContainerRef)input.readObject();
        String traceCode = (String)input.readObject();
        try {
        defaultTraceCode = (wt.configuration.TraceCode) (Object)
                            EnumeratedTypeUtil.toEnumeratedType(traceCode);
        } catch (wt.util.WTInvalidParameterException e) {
        defaultTraceCode = wt.configuration.TraceCode.toTraceCode(traceCode);
        }
        String unit = (String)input.readObject();
        try {
        defaultUnit = (QuantityUnit)
                            EnumeratedTypeUtil.toEnumeratedType(unit);
        } catch (wt.util.WTInvalidParameterException e) {
        defaultUnit = QuantityUnit.toQuantityUnit(unit);
        }
        String calculationStatus = (String)input.readObject();
        try {
        effCalculationStatus = (EffectivityCalculationStatus)
                            EnumeratedTypeUtil.toEnumeratedType(calculationStatus);
        } catch (wt.util.WTInvalidParameterException e) {
        effCalculationStatus = EffectivityCalculationStatus.toEffectivityCalculationStatus(calculationStatus);
        }
        // Both flags are primitive booleans read in this fixed order: propagation stop, then end
        // item.
        effPropagationStop = input.readBoolean();
        endItem = input.readBoolean();
        String generic = (String)input.readObject();
        try {
        genericType = (wt.generic.GenericType) (Object)
                            EnumeratedTypeUtil.toEnumeratedType(generic);
        } catch (wt.util.WTInvalidParameterException e) {
        genericType = wt.generic.GenericType.toGenericType(generic);
        }

        name = (String)input.readObject();
        number = (String)input.readObject();
        organizationReference = (wt.org.WTPrincipalReference)input.readObject();
        if( !( input instanceof wt.pds.PDSObjectInput) ) {
            federatableInfo = (wt.ufid.FederatableInfo)input.readObject();
            theAttributeContainer = (wt.iba.value.AttributeContainer)input.readObject();
        }

        return true;
    }

   // Oldest of the three per-version layouts. It matches the 3731295112445243478 reader except
   // that no effectivity calculation status is stored, so that field is left at whatever value it
   // already holds.
   boolean readVersion6163764165180131279L(ObjectInput input, long version, boolean doSuper)
                                            throws IOException, ClassNotFoundException {
        // super class reads itself
        if( !doSuper )
            super_readExternal_WTPartMaster(input);

        // The container reference follows the superclass data directly in this layout.
        containerReference = (WTContainerRef)input.readObject();
        
        String traceCode = (String)input.readObject();
        try {
          defaultTraceCode = (TraceCode) (Object)
                              EnumeratedTypeUtil.toEnumeratedType(traceCode);
        } catch (WTInvalidParameterException e) {
          defaultTraceCode = TraceCode.toTraceCode(traceCode);
        }

        String unit = (String)input.readObject();
        try {
          defaultUnit = ( QuantityUnit)
                              EnumeratedTypeUtil.toEnumeratedType(unit);
        } catch (WTInvalidParameterException e) {
          defaultUnit = QuantityUnit.toQuantityUnit(unit);
        }

        // These two booleans come straight after the default unit, because this layout has no
        // calculation status string between them.
        effPropagationStop = input.readBoolean();
        endItem = input.readBoolean();
        
          String generic = (String)input.readObject();
          try {
            genericType = ( GenericType) (Object)
                                EnumeratedTypeUtil.toEnumeratedType(generic);
          } catch (WTInvalidParameterException e) {
          genericType = GenericType.toGenericType(generic);
          }

        name = (String)input.readObject();
        number = (String)input.readObject();
        organizationReference = (WTPrincipalReference)input.readObject();      
        // Federation info and the attribute container are read only when the stream is not the
        // persistence layer's blob input.
        if( !( input instanceof PDSObjectInput) ) {
            federatableInfo = (FederatableInfo)input.readObject();
            theAttributeContainer = (AttributeContainer)input.readObject();
        }

        return true;
   }

    /**
    * checks to ensure that all values of instance belonging to this (and superclasses)
    * have values which make sense. Used before storing in DB. in addition to super call :
    * verifies name is not null.
    **/
    public void checkAttributes() throws wt.fc.InvalidAttributeException {
         // The superclass checks run first, so their exceptions take precedence over the name
         // check below.
         super.checkAttributes();
         // A null name is rejected with message key "19" from the part resource bundle; an empty
         // string is not caught by this check.
         if (this.getName() == null)
           throw new wt.fc.InvalidAttributeException("wt.part.partResource","19",null);
     }
    
    @Override
    public void setTranslationInfo(TranslationInfo ti) throws WTPropertyVetoException {
        // The value actually stored is the one TranslatableHelper derives from this master and the
        // requested info, so it may differ from the argument.
        this.translationInfo = TranslatableHelper.getTranslationInfoToSet(this, ti);
    }

    @Override
    public TranslationInfo getTranslationInfo() {
        // The stored field is passed through TranslatableHelper instead of being returned
        // directly, so callers get the helper's result for this master.
        return TranslatableHelper.getTranslationInfo(this, translationInfo);
    }
}
