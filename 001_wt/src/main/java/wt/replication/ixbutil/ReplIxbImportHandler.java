/*
 * Import-side handler that keeps per-import state for one unit. It resolves content keys to
 * ApplicationData through the unit's Manifest by stream id. On the first imported-object
 * notification it tries, once, to create baselines: a replication baseline is requested, and a
 * managed baseline too when a property enables it and a folder path is set. Each later
 * Baselineable object is added to whichever baselines exist. All baseline work is skipped when the
 * unit's product structure class is not baselinable.
 */
package wt.replication.ixbutil;

import wt.content.ApplicationData;
import wt.fc.PersistenceHelper;
import wt.folder.FolderHelper;
import wt.ixb.publicforapps.ApplicationImportHandlerTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.replication.unit.Manifest;
import wt.replication.unit.RepLogServiceHelper;
import wt.replication.unit.ReplicationBaseline;
import wt.replication.unit.WTUnit;
import wt.replication.unit.WTUnitHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.baseline.BaselineHelper;
import wt.vc.baseline.Baselineable;
import wt.vc.baseline.ManagedBaseline;

/**
 * ReplIxbImportHandler is used to keep state during import
 *
 * You shouldn't access fields of this class directly.
 * Use setters and getters provided.
 *
 **/
public class ReplIxbImportHandler
	extends ApplicationImportHandlerTemplate {

    private WTUnit unit = null;
    private Manifest manifest = null;
    private ReplicationBaseline replicationBaseline = null;
    private ManagedBaseline managedBaseline = null;

    /**
     * This flag is set after the first attempt even if creation failed, so creation is tried only
     * once per handler.
     */
    private boolean areBaselinesCreated = false;
    private boolean createManagedBaseline = false; // from properties
    private boolean isProdStructBaselinable = false;
    private String importFolderPathForBaseline = null;

    /**
      Creates a handler for the unit; returns null if it could not be initialized.
     */
    public static
    ReplIxbImportHandler newReplIxbImportHandler(WTUnit unit)
    {
	ReplIxbImportHandler result = null;
	// Exceptions are logged and yield null. The ExceptionInInitializerError from initialize is an
	// Error, not an Exception, so it passes through this catch.
	try {
	    result = new ReplIxbImportHandler();
	    result.initialize(unit);
	} catch (Exception e) {
	    try {LogHelper.devExc( e, "newReplIxbImportHandler");}catch( Exception ee) {}
	    return null;
	}
	return result;
    }


    private void initialize(WTUnit unit)
	throws WTException {

	this.unit = unit;

	// A manifest exists only for a non-null unit, and getContentAsApplicationData depends on it.
	if (this.unit != null) {
	    this.manifest = new Manifest(this.unit);
	}
	try {
	    WTProperties props = WTProperties.getLocalProperties();

	    createManagedBaseline = props.getProperty("wt.replication.import.createBaseline", false);
	    importFolderPathForBaseline = props.getProperty("wt.replication.import.folderForBaseline");
	    isProdStructBaselinable =
		WTUnitHelper.getReplicationProdStructClass(this.unit).isProductStructBaselinable();

	    PP( "initialize: wt.replication.import.createBaseline = "+
		createManagedBaseline);
	    PP( "initialize: wt.replication.import.folderForBaseline = "+
		importFolderPathForBaseline);
	    PP( "initialize: isProdStructBaselinable = "+
		isProdStructBaselinable);
	} catch (Throwable t) {
	    t.printStackTrace(System.err);
	    throw new ExceptionInInitializerError(t);
	}

    }

    public WTUnit getUnit() {
	return unit;

    }

    public ApplicationData getContentAsApplicationData(String contentKey)
    	throws WTException 
    {
        PP( "contentId = "+contentKey);

        // The stream id is the text after the first '/', matching ReplIxbExportHandler's key form:
        // "a-3.txt/12345" gives 12345. A non-numeric tail throws NumberFormatException.
        String f=contentKey.substring(
            contentKey.indexOf("/")+1); 
        Long streamId = new Long( f );
        return manifest.getApplicationDataByStreamId( streamId );
    }	

    public void finalizeImportObjectNotification(Object object)
	throws WTException {

	if (!isProdStructBaselinable) {
	    return ;
	}

	// Baselines are created on the first notification rather than in initialize, so they exist
	// only once an object is imported.
	if (!areBaselinesCreated) {
	    createBaselines();
	    areBaselinesCreated = true;
	}

	if( object instanceof Baselineable ) {

	    // The value returned by addToBaseline replaces the field, so later additions use the
	    // updated baseline.
	    if (replicationBaseline != null) {
		replicationBaseline = 
		    (ReplicationBaseline)BaselineHelper.service.addToBaseline((Baselineable) object, 
									      replicationBaseline);
	    }

	    if (managedBaseline != null) {
		managedBaseline = (ManagedBaseline)
		    BaselineHelper.service.addToBaseline((Baselineable) object, 
							 managedBaseline);
	    }
	}
    }	

    @Override
    public void storeLogMessage(String resource, String key, Object[] arg, int severity) 
	throws WTException {

	RepLogServiceHelper.writeLogMessage( resource, key, arg);
    }
    
    private void createBaselines()
	throws WTException {

	try {
	    // The unit field is replaced with the returned unit, and the replication baseline is then
	    // looked up from it.
	    this.unit = WTUnitHelper.service.createReplicationBaseline(unit, 
								       false,
								       true );

	    this.replicationBaseline = 
		WTUnitHelper.service.getReplicationBaseline(this.unit);

	    if( replicationBaseline != null) PP("createBaselines: Replication Baseline has been created");

	    // A managed baseline needs both the property set to true and a folder path; otherwise only
	    // the replication baseline is kept.
	    if ( !createManagedBaseline ||  (importFolderPathForBaseline == null)) {
		return ;
	    }

	    createManagedBaseline( unit.getName(),
				   unit.getNumber(),
				   unit.getDescription(),
				   importFolderPathForBaseline );

	} catch (Exception e ) {
	    // Failures are only logged, and the import continues with whatever baselines were created.
	    LogHelper.devExc( e, "createBaselines: could not create baselines.");
	}
    }


    private void createManagedBaseline(String name, String number,
				       String description, String domain) 
	throws WTException {

	try{
	    PP("createManagedBaseline: name="+name);
	    PP("createManagedBaseline: number="+number);
	    PP("createManagedBaseline: domain="+domain);
	
	    ManagedBaseline baseline = (ManagedBaseline )
		IxbHndHelper.getWTObject( ManagedBaseline.class, "number", number );
	    // If the number is already taken, it is replaced by the current time in milliseconds as
	    // decimal text.
	    if( null != baseline ) {
		PP("createManagedBaseline: Baseline with number="+
		      "<"+number+"> already exists. Use random integer as a number.");
		number = Long.toString( System.currentTimeMillis() );
	    }


	    baseline =  ManagedBaseline.newManagedBaseline();
	    baseline.setName(name);
	    baseline.setNumber(number);
	    baseline.setDescription(description);

	    // The domain argument is a folder path, resolved and assigned before the baseline is
	    // stored.
	    FolderHelper.assignLocation(baseline,
				   IxbHndHelper.getFolder( domain ));
	    baseline = (ManagedBaseline) PersistenceHelper.manager.store(baseline);
	    PP("createManagedBaseline: Managed Baseline with number="+
		    "<"+number+"> has been created.");
	    // The field is set only after a successful store, so on failure objects are never added to
	    // a managed baseline.
	    this.managedBaseline = baseline;
	} catch (Exception e ) {
	    LogHelper.devExc( e, "createManagedBaseline: could not create baseline; "+
		       "number="+
		       "<"+number+">");
	}
    }

    private static void PP( String msg ) {
	LogHelper.devLog(
	    "wt.replication.ixbutil.ReplIxbImportHandler: "+msg);
	// Each message is also echoed to standard output between dashes.
	System.out.println("-------------"+msg+"------------");
    }

}
