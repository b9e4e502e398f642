/*
 * Interchange handler for UnitSeedLink. Export builds a UnitSeedLink document that holds only the
 * seed's ufid and stores it through the exporter. Import reads that ufid back, looks up the seed
 * object and returns null, so no link object is created or matched, and conflict checking does
 * nothing. Exceptions in export and import are logged rather than thrown.
 */
package wt.replication.ixbutil;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.replication.unit.UnitSeedLink;
import wt.replication.unit.WTUnitMasterKey;
import wt.ufid.Federatable;
import wt.util.WTException;

/**
 * If seed object is an instance of Federatable,
 * ExpImpForUnitSeedLink stores "seed/ObjectReference/ufid"
 *
 */

@ExportableType(handlerType = "Class", className = UnitSeedLink.class, rootTag = "UnitSeedLink")
public class ExpImpForUnitSeedLink extends ClassExporterImporterTemplate {
  
    public void exportObject( Object obj, Exporter exporter )
	throws WTException
    {
	try {
	    IxbDocument doc = IxbHelper.newIxbDocument();
	    doc.createRootElement("UnitSeedLink");
            UnitSeedLink usl = ( UnitSeedLink )obj;
	    wt.fc.WTObject seed = usl.getSeed();
	    // Only Federatable seeds have a ufid to write; any other seed is logged and no document is
	    // stored. A null seed makes getClass throw, and the catch below logs that.
	    if( seed instanceof Federatable )
	    {
		doc.addValue(
		    "seed/ObjectReference/ufid",
		    IxbHndHelper.getUfidOfObject( ( Federatable ) seed ));
		exporter.storeDocument( doc );

	    } else
		LogHelper.devError("ExpImpForUnitSeedLink.exportObject: seed object: "+
			    seed.getClass().getName()+" is not Federatable !!!");

	} catch( Exception e) {
	    LogHelper.devExc( e, 
		       "ExpImpForUnitSeedLink.exportObject: could not export object="+
		       "<"+obj+">");
	}
    }

    /**
     * No conflicts are ever reported.
     */
    public void checkConflicts(IxbElement doc, Importer importer)
	throws WTException
    { }


    public Object findAmongExistingObjectsInternal(IxbElement doc, 
												   Importer importer ) 
	throws WTException {
	// Always null, so import never matches an existing object.
	return null;
    }




    /**
     * Looks up the seed object by its ufid; no link object is created.
     **/
    @Override
    public Object createObject(IxbElement doc, Importer importer ) 
	throws WTException
    {
	// The path is the same one exportObject writes.
	String seedUfid = doc.getValue( "seed/ObjectReference/ufid" );
	try {
	    Object seed =  IxbHndHelper.getObjectOfUfid( seedUfid );
	    // A missing seed is only logged, and the method continues.
	    if( null == seed ) {
		LogHelper.devError("Could not find seed object for ufid="+
			    "<"+seedUfid+">");
	    }
	    ( ( ReplIxbImportHandler )
			    importer.getApplicationImportHandler() ).getUnit();

	    PP("UnitSeedLink has been created.");
	    return null;

	} catch( Exception e) {
	    LogHelper.devExc( e, 
		       "ExpImpForUnitSeedLink.createObject: could not create "+
		       "UnitSeedLink; seed="+
		       "<"+seedUfid+">");
	    return null;
	}
    }

    public int getImportPriority()
	throws WTException {
	return 80;
    }

    private static void PP( String msg ) {
	LogHelper.devLog( "ExpImpForUnitSeedLink: "+msg);
    }

}
