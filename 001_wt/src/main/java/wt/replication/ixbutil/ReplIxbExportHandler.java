/*
 * Export-side handler that collects a unit's interchange output into a Manifest. storeDocument
 * serializes each XML document to bytes and adds it as metadata under "<rootTag>-<n>.xml".
 * storeContent gives each ApplicationData a unique file name and returns "<fileName>/<streamId>"
 * as its key. exportObjectContent then adds the content to the manifest under the file-name part
 * of that key. One counter and one set of used names are shared by both naming paths.
 */
package wt.replication.ixbutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;

import wt.content.ApplicationData;
import wt.content.ContentItem;
import wt.content.Streamed;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.ApplicationExportHandlerTemplate;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforhandlers.LogHelper;
import wt.replication.unit.Manifest;
import wt.replication.unit.RepLogServiceHelper;
import wt.replication.unit.WTUnit;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ReplIxbExportHandler extends ApplicationExportHandlerTemplate 
{

    private WTUnit unit = null;
    private Manifest manifest = null;

    /**
     * Every use increments this counter, so within one handler a suffix number is never issued
     * twice.
     */
    private int fnum = 0;
    private HashSet contentFileNames = new HashSet();

    public ReplIxbExportHandler( WTUnit unit )
    {
	this.unit = unit;
        manifest = new Manifest( unit );
    }

    @Override
    public String storeContent(Object appObj) throws WTException {

	if( ! (appObj instanceof ApplicationData) )
	    return null;
	ApplicationData data = (ApplicationData)appObj;

	String fileName = data.getFileName();
	// On a name clash a suffix is inserted until the name is unused. With fnum at 3, a second
	// "a.txt" becomes "a-3.txt". A name with no dot, or only a leading dot (p<=0), gets no
	// separate extension, so "README" becomes "README-3" and ".cfg" becomes ".cfg-3".
	if( contentFileNames.contains(fileName) )
	{
	    // Make unique.
	    int p = fileName.lastIndexOf('.');
	    String barefile = (p>0) ? fileName.substring(0, p) : fileName;
	    String extension = (p>0) ? fileName.substring(p+1) : "";
	    do {
		fileName = barefile + '-';
		fileName += fnum++;
		if( p > 0 )
		    fileName += '.' + extension;
	    } while( contentFileNames.contains(fileName) );
	}
	contentFileNames.add(fileName);

	// ReplIxbImportHandler parses the text after the first '/' of this key as a Long stream id.
	String streamId = fileName + "/" +
	    ((Streamed)data.getStreamData().getObject()).getStreamId();
        return streamId;
    }

    public void exportObjectContent(Object target, Exporter exporter, 
				    ContentItem contentItem, String contentKey)
	throws WTException  {
	// Content items that are not ApplicationData are ignored. A key without '/' would make
	// substring throw.
	if( contentItem instanceof ApplicationData ) {
	    
	    try{
		manifest.addContent(
		    contentItem, 
	    	    contentKey.substring( 0, contentKey.indexOf(	"/" )));
	    }catch(WTPropertyVetoException e){
    		LogHelper.devExc( e, "storeContent item="+contentItem+'.');
	    }
	}
    }

    public String storeDocument(IxbElement doc, String encoding) 
	throws WTException {
	try {
	    String rootTag = doc.getTag();

	    // Document names are built from the shared counter, for example "WTPart-4.xml", so they
	    // never repeat one another.
	    String fileName = rootTag;
	    fileName += '-';
	    fileName += fnum++;
	    fileName += ".xml";

	    contentFileNames.add(fileName);

	    ByteArrayOutputStream meta = new ByteArrayOutputStream();
	    doc.store(meta, encoding);
	    meta.close();
	    byte[] metaData = meta.toByteArray();
            ByteArrayInputStream inStream = new ByteArrayInputStream(metaData);

	    manifest.addMetadata(inStream, fileName);

	    return fileName;
	} catch (Exception e) {
	    // On failure the exception is logged and null is returned instead of a file name.
	    LogHelper.devExc( e, "storeDocument doc="+doc+'.');
	    return null;
	}
    }

    public void storeLogMessage(String resource, String key, 
				Object[] arg, int severity) 
	throws WTException {
	RepLogServiceHelper.writeLogMessage( resource, key, arg);
    }


    private static void PP( String msg ) {
	LogHelper.devLog( 
	    "wt.replication.ixbutil.ReplIxbExportHandler: "+msg );
    }
}
