/*
 * Holds the stored attributes of a report template: query XML, legacy XML, QML, name, description,
 * container, modifier, timestamps and page and bundle settings. Each validating setter runs its
 * own validate method before assigning, so a veto leaves the old value in place. Length limits are
 * read lazily from introspection metadata and cached in static fields shared by all instances,
 * with fixed fallbacks when the lookup fails. Objects travel two ways: a stream form that starts
 * with a version number and is dispatched through readVersion, and a datastore form that maps each
 * field to a named column.
 */
package wt.query.template;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.enterprise.FolderResident;
import wt.fc.EvolvableHelper;
import wt.fc.Identified;
import wt.fc.PersistenceHelper;
import wt.index.Indexable;
import wt.index.IndexerSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * readExternal and readVersion cast this object to ReportTemplate, so every instance read through
 * them must be a ReportTemplate or a subclass of it.
 */
public abstract class _ReportTemplate extends FolderResident implements Indexable, Cloneable, Identified, WTContained, ReportMetadata, TypeManaged, Externalizable {

    /**
     * Stays at 1; the stream form is checked against EXTERNALIZATION_VERSION_UID, which
     * writeExternal writes first.
     */
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.query.template.templateResource";
    /**
     * Used for introspection lookups and for the display names in veto messages, so they resolve
     * against ReportTemplate and not this abstract class.
     */
    static final String CLASSNAME = ReportTemplate.class.getName();
    public static final String XML = "xml";
    /**
     * A value of -1 marks a limit as not yet resolved; each validator that uses such a field
     * replaces any value below 1 on its first call.
     */
    static int XML_UPPER_LIMIT = -1;
    String xml;
    public static final String LEGACY_XML = "legacyXml";
    static int LEGACY_XML_UPPER_LIMIT = -1;
    String legacyXml;
    public static final String QML = "qml";
    static int QML_UPPER_LIMIT = -1;
    String qml;
    public static final String EXPOSE_AS_REPORT = "exposeAsReport";
    boolean exposeAsReport;
    public static final String MODIFIER = "modifier";
    WTPrincipalReference modifier;
    public static final String LAST_EXECUTED_STAMP = "lastExecutedStamp";
    Timestamp lastExecutedStamp;
    public static final String QML_UPGRADE_STAMP = "qmlUpgradeStamp";
    Timestamp qmlUpgradeStamp;
    public static final String CUSTOM_ACTION_MODEL = "customActionModel";
    static int CUSTOM_ACTION_MODEL_UPPER_LIMIT = -1;
    String customActionModel;
    static int INDEXER_SET_UPPER_LIMIT = -1;
    IndexerSet indexerSet;
    WTContainerRef containerReference;
    static int NAME_UPPER_LIMIT = -1;
    String name;
    static int DESCRIPTION_UPPER_LIMIT = -1;
    /**
     * Starts as an empty string, so a template whose description is never set writes "" and not
     * null in both serialized forms.
     */
    String description = "";
    XSLSpec XSLSpec;
    static int INPUT_PAGE_UPPER_LIMIT = -1;
    String inputPage;
    static int RESOURCE_BUNDLE_UPPER_LIMIT = -1;
    String resourceBundle;
    /**
     * Matches the literal that writeExternal writes and readVersion compares; a change to the
     * stream field order needs all three to change together.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 500175036832404935L;

    public _ReportTemplate() {
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String s)
        throws WTPropertyVetoException {
        // Validation comes first so a rejected value never reaches the field.
        xmlValidate(s);
        xml = s;
    }

    void xmlValidate(String s)
        throws WTPropertyVetoException {
        // Null, empty and whitespace-only input are all vetoed; for example "  " trims to length
        // 0. The event carries the current value and the rejected one.
        if(s == null || s.trim().length() == 0)
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] {
                new PropertyDisplayName(CLASSNAME, "xml")
            }, new PropertyChangeEvent(this, "xml", xml, s));
    }

    public String getLegacyXml() {
        return legacyXml;
    }

    public void setLegacyXml(String s)
        throws WTPropertyVetoException {
        // legacyXmlValidate has an empty body, so any value, null included, is accepted.
        legacyXmlValidate(s);
        legacyXml = s;
    }

    void legacyXmlValidate(String s)
        throws WTPropertyVetoException {
    }

    public String getQml() {
        return qml;
    }

    public void setQml(String s)
        throws WTPropertyVetoException {
        // qmlValidate also has an empty body, so QML is stored without checks.
        qmlValidate(s);
        qml = s;
    }

    void qmlValidate(String s)
        throws WTPropertyVetoException {
    }

    public boolean isExposeAsReport() {
        return exposeAsReport;
    }

    public void setExposeAsReport(boolean expose)
        throws WTPropertyVetoException {
        exposeAsReportValidate(expose);
        exposeAsReport = expose;
    }

    void exposeAsReportValidate(boolean expose)
        throws WTPropertyVetoException {
    }

    public WTPrincipalReference getModifier() {
        return modifier;
    }

    public void setModifier(WTPrincipalReference wtprincipalreference)
        throws WTPropertyVetoException {
        modifierValidate(wtprincipalreference);
        modifier = wtprincipalreference;
    }

    void modifierValidate(WTPrincipalReference wtprincipalreference)
        throws WTPropertyVetoException {
        // Only a null reference is vetoed; nothing else about the principal is checked here.
        if(wtprincipalreference == null)
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] {
                new PropertyDisplayName(CLASSNAME, "modifier")
            }, new PropertyChangeEvent(this, "modifier", modifier, wtprincipalreference));
    }

    public Timestamp getLastExecutedStamp() {
        return lastExecutedStamp;
    }

    /**
     * No validation, so null is accepted and stored as is.
     */
    public void setLastExecutedStamp(Timestamp timestamp) {
        lastExecutedStamp = timestamp;
    }

    public Timestamp getQmlUpgradeStamp() {
        return qmlUpgradeStamp;
    }

    /**
     * Also unvalidated; null clears the stamp.
     */
    public void setQmlUpgradeStamp(Timestamp timestamp) {
        qmlUpgradeStamp = timestamp;
    }

    public String getCustomActionModel() {
        return customActionModel;
    }

    public void setCustomActionModel(String s)
        throws WTPropertyVetoException {
        customActionModelValidate(s);
        customActionModel = s;
    }

    void customActionModelValidate(String s)
        throws WTPropertyVetoException {
        // The limit is resolved once per class load: the UpperLimit value from introspection, or
        // 400 if that lookup throws WTIntrospectionException.
        if(CUSTOM_ACTION_MODEL_UPPER_LIMIT < 1)
            try {
                CUSTOM_ACTION_MODEL_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("customActionModel").getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException wtintrospectionexception) {
                CUSTOM_ACTION_MODEL_UPPER_LIMIT = 400;
            }
        // Null skips the check. The veto message shows the smaller of the limit and
        // DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR; for example a limit of 400 against a
        // quotient of 1000 reports 400.
        if(s != null && !PersistenceHelper.checkStoredLength(s.toString(), CUSTOM_ACTION_MODEL_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
                new PropertyDisplayName(CLASSNAME, "customActionModel"), String.valueOf(Math.min(CUSTOM_ACTION_MODEL_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, "customActionModel", customActionModel, s));
    }

    public IndexerSet getIndexerSet() {
        return indexerSet;
    }

    /**
     * No validation; null is accepted.
     */
    public void setIndexerSet(IndexerSet indexerset) {
        indexerSet = indexerset;
    }

    public String getContainerName() {
        String s = null;
        // When no container reference is set, the call throws NullPointerException, which is
        // caught so the method returns null.
        try {
            s = getContainerReference().getName();
        }
        catch(NullPointerException nullpointerexception) {
            // no container reference set
        }
        return s;
    }

    public WTContainer getContainer() {
        WTContainer wtcontainer = null;
        // Without a reference this returns null; otherwise it returns whatever the reference
        // resolves to, cast to WTContainer.
        if(containerReference != null) {
            wtcontainer = (WTContainer)containerReference.getObject();

        }
        return wtcontainer;
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainer(WTContainer wtcontainer)
        throws WTPropertyVetoException, WTException {
        WTContainerRef wtcontainerref = null;
        // A null container leaves the reference null, which containerReferenceValidate then
        // vetoes, so setContainer(null) throws WTPropertyVetoException.
        if(wtcontainer != null)
            wtcontainerref = WTContainerRef.newWTContainerRef(wtcontainer);
        setContainerReference(wtcontainerref);
    }

    public void setContainerReference(WTContainerRef wtcontainerref)
        throws WTPropertyVetoException {
        containerReferenceValidate(wtcontainerref);
        containerReference = wtcontainerref;
    }

    void containerReferenceValidate(WTContainerRef wtcontainerref)
        throws WTPropertyVetoException {
        // A reference is required and must name a class; both null cases are vetoed here.
        if(wtcontainerref == null || wtcontainerref.getReferencedClass() == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] {
                new PropertyDisplayName(CLASSNAME, "containerReference")
            }, new PropertyChangeEvent(this, "containerReference", containerReference, containerReference));
        // By this point the reference and its class are non-null, so this checks only that the
        // class is WTContainer or a subtype.
        if(wtcontainerref != null && wtcontainerref.getReferencedClass() != null && !WTContainer.class.isAssignableFrom(wtcontainerref.getReferencedClass()))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] {
                new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef"
            }, new PropertyChangeEvent(this, "containerReference", containerReference, containerReference));
        else
            return;
    }

    public String getName() {
        return name;
    }

    public void setName(String s)
        throws WTPropertyVetoException {
        nameValidate(s);
        name = s;
    }

    void nameValidate(String s)
        throws WTPropertyVetoException {
        // The name must be non-blank before its length is checked.
        if(s == null || s.trim().length() == 0)
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] {
                new PropertyDisplayName(CLASSNAME, "name")
            }, new PropertyChangeEvent(this, "name", name, s));
        // Resolved like the other limits, with 200 as the fallback when introspection fails.
        if(NAME_UPPER_LIMIT < 1)
            try {
                NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("name").getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException wtintrospectionexception) {
                NAME_UPPER_LIMIT = 200;
            }
        if(s != null && !PersistenceHelper.checkStoredLength(s.toString(), NAME_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
                new PropertyDisplayName(CLASSNAME, "name"), String.valueOf(Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, "name", name, s));
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String s)
        throws WTPropertyVetoException {
        descriptionValidate(s);
        description = s;
    }

    void descriptionValidate(String s)
        throws WTPropertyVetoException {
        // The description may be null; only its length is checked, with 4000 as the fallback
        // limit.
        if(DESCRIPTION_UPPER_LIMIT < 1)
            try {
                DESCRIPTION_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("description").getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException wtintrospectionexception) {
                DESCRIPTION_UPPER_LIMIT = 4000;
            }
        if(s != null && !PersistenceHelper.checkStoredLength(s.toString(), DESCRIPTION_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
                new PropertyDisplayName(CLASSNAME, "description"), String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, "description", description, s));
    }

    public XSLSpec getXSLSpec() {
        return XSLSpec;
    }

    public void setXSLSpec(XSLSpec xslspec)
        throws WTPropertyVetoException {
        XSLSpecValidate(xslspec);
        XSLSpec = xslspec;
    }

    void XSLSpecValidate(XSLSpec xslspec)
        throws WTPropertyVetoException {
    }

    public String getInputPage() {
        return inputPage;
    }

    public void setInputPage(String s)
        throws WTPropertyVetoException {
        inputPageValidate(s);
        inputPage = s;
    }

    void inputPageValidate(String s)
        throws WTPropertyVetoException {
        // Null is allowed; the fallback limit is 400.
        if(INPUT_PAGE_UPPER_LIMIT < 1)
            try {
                INPUT_PAGE_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("inputPage").getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException wtintrospectionexception) {
                INPUT_PAGE_UPPER_LIMIT = 400;
            }
        if(s != null && !PersistenceHelper.checkStoredLength(s.toString(), INPUT_PAGE_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
                new PropertyDisplayName(CLASSNAME, "inputPage"), String.valueOf(Math.min(INPUT_PAGE_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, "inputPage", inputPage, s));
    }

    public String getResourceBundle() {
        return resourceBundle;
    }

    public void setResourceBundle(String s)
        throws WTPropertyVetoException {
        resourceBundleValidate(s);
        resourceBundle = s;
    }

    void resourceBundleValidate(String s)
        throws WTPropertyVetoException {
        // Null is allowed; the fallback limit is 400.
        if(RESOURCE_BUNDLE_UPPER_LIMIT < 1)
            try {
                RESOURCE_BUNDLE_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("resourceBundle").getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException wtintrospectionexception) {
                RESOURCE_BUNDLE_UPPER_LIMIT = 400;
            }
        if(s != null && !PersistenceHelper.checkStoredLength(s.toString(), RESOURCE_BUNDLE_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
                new PropertyDisplayName(CLASSNAME, "resourceBundle"), String.valueOf(Math.min(RESOURCE_BUNDLE_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, "resourceBundle", resourceBundle, s));
    }

    /**
     * Returns the ReportTemplate name even on subclasses, so getClassInfo and getType always
     * describe ReportTemplate.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType() {
        String s;
        try {
            // Prefers the localized display name from introspection metadata.
            ClassInfo classinfo = getClassInfo();
            s = classinfo.getDisplayName();
        }
        catch(WTIntrospectionException wtintrospectionexception) {
            // If introspection fails, the type is derived from the class name with
            // WTStringUtilities.tail on '.' instead.
            s = WTStringUtilities.tail(getConceptualClassname(), '.');
        }
        return s;
    }

    public void writeExternal(ObjectOutput objectoutput)
        throws IOException {
        // Layout: version, then the superclass data, then these fields in a fixed order.
        // readVersion500175036832404935L reads them back in exactly this order, so any change here
        // breaks already written streams.
        objectoutput.writeLong(500175036832404935L);
        super.writeExternal(objectoutput);
        objectoutput.writeObject(XSLSpec);
        objectoutput.writeObject(containerReference);
        objectoutput.writeObject(customActionModel);
        objectoutput.writeObject(description);
        // The only primitive here, written with writeBoolean and read back with readBoolean.
        objectoutput.writeBoolean(exposeAsReport);
        objectoutput.writeObject(indexerSet);
        objectoutput.writeObject(inputPage);
        objectoutput.writeObject(lastExecutedStamp);
        objectoutput.writeObject(legacyXml);
        objectoutput.writeObject(modifier);
        objectoutput.writeObject(name);
        objectoutput.writeObject(qml);
        objectoutput.writeObject(qmlUpgradeStamp);
        objectoutput.writeObject(resourceBundle);
        objectoutput.writeObject(xml);
    }

    /**
     * Lets subclasses call the FolderResident stream writer directly without writing the fields
     * above.
     */
    protected void super_writeExternal_ReportTemplate(ObjectOutput objectoutput)
        throws IOException {
        super.writeExternal(objectoutput);
    }

    public void readExternal(ObjectInput objectinput)
        throws IOException, ClassNotFoundException {
        long version = objectinput.readLong();
        // The superDone flag is false, so the chosen reader also reads the superclass part of the
        // stream.
        readVersion((ReportTemplate)this, objectinput, version, false, false);
    }

    /**
     * Lets subclasses call the FolderResident stream reader directly.
     */
    protected void super_readExternal_ReportTemplate(ObjectInput objectinput)
        throws IOException, ClassNotFoundException {
        super.readExternal(objectinput);
    }

    public void writeExternal(PersistentStoreIfc persistentstoreifc)
        throws SQLException, DatastoreException {
        // Each field maps to a column of the same name, and readExternal(PersistentRetrieveIfc)
        // reads the same names back.
        super.writeExternal(persistentstoreifc);
        // XSLSpec goes through the small-object setter, not a string column.
        persistentstoreifc.setSmallObject("XSLSpec", XSLSpec);
        persistentstoreifc.writeObject("containerReference", containerReference, WTContainerRef.class, true);
        persistentstoreifc.setString("customActionModel", customActionModel);
        persistentstoreifc.setString("description", description);
        persistentstoreifc.setBoolean("exposeAsReport", exposeAsReport);
        // indexerSet is stored in its string form, and null stays null.
        persistentstoreifc.setString("indexerSet", indexerSet == null ? null : indexerSet.toString());
        persistentstoreifc.setString("inputPage", inputPage);
        persistentstoreifc.setTimestamp("lastExecutedStamp", lastExecutedStamp);
        persistentstoreifc.setObject("legacyXml", legacyXml);
        persistentstoreifc.writeObject("modifier", modifier, WTPrincipalReference.class, true);
        persistentstoreifc.setString("name", name);
        // qml goes through the SQLXML setter, while xml and legacyXml go through setObject and are
        // cast back to String on read.
        persistentstoreifc.setSQLXML("qml", qml);
        persistentstoreifc.setTimestamp("qmlUpgradeStamp", qmlUpgradeStamp);
        persistentstoreifc.setString("resourceBundle", resourceBundle);
        persistentstoreifc.setObject("xml", xml);
    }

    public void readExternal(PersistentRetrieveIfc persistentretrieveifc)
        throws SQLException, DatastoreException {
        // The superclass columns load first, as on the write side.
        super.readExternal(persistentretrieveifc);
        XSLSpec = (XSLSpec)persistentretrieveifc.getSmallObject("XSLSpec");
        containerReference = (WTContainerRef)persistentretrieveifc.readObject("containerReference", containerReference, WTContainerRef.class, true);
        customActionModel = persistentretrieveifc.getString("customActionModel");
        description = persistentretrieveifc.getString("description");
        exposeAsReport = persistentretrieveifc.getBoolean("exposeAsReport");
        // A new IndexerSet is built from the stored string each time.
        indexerSet = new IndexerSet(persistentretrieveifc.getString("indexerSet"));
        inputPage = persistentretrieveifc.getString("inputPage");
        lastExecutedStamp = persistentretrieveifc.getTimestamp("lastExecutedStamp");
        legacyXml = (String)persistentretrieveifc.getObject("legacyXml");
        modifier = (WTPrincipalReference)persistentretrieveifc.readObject("modifier", modifier, WTPrincipalReference.class, true);
        name = persistentretrieveifc.getString("name");
        qml = persistentretrieveifc.getSQLXML("qml");
        qmlUpgradeStamp = persistentretrieveifc.getTimestamp("qmlUpgradeStamp");
        resourceBundle = persistentretrieveifc.getString("resourceBundle");
        xml = (String)persistentretrieveifc.getObject("xml");
    }

    boolean readVersion500175036832404935L(ObjectInput objectinput, long version, boolean superDone)
        throws IOException, ClassNotFoundException {
        // When superDone is true the caller has already read the superclass part, and reading it
        // again would consume the fields that follow.
        if(!superDone)
            super.readExternal(objectinput);
        // These reads must mirror the write order in writeExternal(ObjectOutput) exactly.
        XSLSpec = (XSLSpec)objectinput.readObject();
        containerReference = (WTContainerRef)objectinput.readObject();
        customActionModel = (String)objectinput.readObject();
        description = (String)objectinput.readObject();
        exposeAsReport = objectinput.readBoolean();
        indexerSet = (IndexerSet)objectinput.readObject();
        inputPage = (String)objectinput.readObject();
        lastExecutedStamp = (Timestamp)objectinput.readObject();
        legacyXml = (String)objectinput.readObject();
        modifier = (WTPrincipalReference)objectinput.readObject();
        name = (String)objectinput.readObject();
        qml = (String)objectinput.readObject();
        qmlUpgradeStamp = (Timestamp)objectinput.readObject();
        resourceBundle = (String)objectinput.readObject();
        xml = (String)objectinput.readObject();
        // Returns true once every field has been read; read errors come out as exceptions instead.
        return true;
    }

    // Picks the reader matching the externalization version found in the stream
    protected boolean readVersion(ReportTemplate reporttemplate, ObjectInput objectinput, long version, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException {
        // The current version is read here. One earlier version is handled by a reader on
        // ReportTemplate, and any other version goes to readOldVersion.
        if(version == 500175036832404935L)
            return readVersion500175036832404935L(objectinput, version, superDone);
        if(version == -5710077076546339708L)
            return ((ReportTemplate)this).readVersion_5710077076546339708L(objectinput, version, superDone);
        boolean success = readOldVersion(objectinput, version, passThrough, superDone);
        // Only for input read from a PDSObjectInput: after an older version is read,
        // EvolvableHelper is asked to rewrite the evolved blob.
        if(objectinput instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return success;
    }

    /**
     * Gives subclasses access to the superclass version dispatch.
     */
    protected boolean super_readVersion_ReportTemplate(_ReportTemplate template, ObjectInput objectinput, long version, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException {
        return super.readVersion(template, objectinput, version, passThrough, superDone);
    }

    boolean readOldVersion(ObjectInput objectinput, long version, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException {
        // Any version not matched in readVersion fails here, and the message names both the stream
        // version and the local one.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + 500175036832404935L);
    }
}
