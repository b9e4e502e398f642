/*
 * Gives import code access to the entries of an import jar through an IXBJarReader supplied at
 * construction. Entries can be opened as streams, listed, read as Properties, or copied to a file
 * path by importFile, which first backs up an existing destination and creates missing parent
 * folders. ReportTemplateIXHandler uses importFile to place QML files.
 */
package wt.query.template;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import wt.ixb.clientAccess.IXBJarReader;
import wt.ixb.handlers.netmarkets.NMHandler;
import wt.ixb.handlers.netmarkets.ProjectIXUtils;
import wt.log4j.LogR;
import wt.util.WTException;

public class ReportTemplateImportHandler extends NMHandler {

    private IXBJarReader jar;
    private String[] fileNameCollection = null;

    private static final Logger logger = LogR.getLogger( ReportTemplateImportHandler.class.getName() );
    
    public ReportTemplateImportHandler( IXBJarReader jar ) {
        this.jar = jar;
    }

    public InputStream getContentAsInputStream( String name ) throws WTException {
        InputStream stream = null;
        try {
            stream = jar.getStreamByName( name );
        } catch (Exception e) {
            throw new WTException( e );
        }
        return stream;
    }
    
    /**
     * Each call re-reads the names from the jar and keeps the latest array in fileNameCollection.
     */
    public String[] getFileNameCollection() throws WTException{
        try {
            fileNameCollection = jar.getFileNames();
        } catch (Exception excep) {
            throw new WTException( excep );
        }
        return fileNameCollection; 
    }
    
    /**
     * Reads the named entry into a new Properties; any failure, including an entry that yields no
     * stream, becomes WTException.
     */
    public Properties loadProperties( String fileName ) throws WTException {
        Properties props = null;
        InputStream stream = null;
        props = new Properties();
        try {
            stream = getContentAsInputStream( fileName );
            props.load( stream );
            stream.close();
        } catch (Exception excep) {
            throw new WTException( excep );
        }
        return props;
    }
    
    /**
     * Copies the jar entry sourceStreamName to destinationPath, overwriting it; when no entry
     * stream is returned nothing happens, and any failure is printed and rethrown as WTException.
     */
    public void importFile(	String sourceStreamName, String destinationPath, long backupTime ) throws WTException{
        InputStream sourceStream = null;
        FileOutputStream desStream = null;
        int index = 0;
        FileOutputStream tempStream = null;
        try{
            sourceStream = getContentAsInputStream( sourceStreamName );
            if( sourceStream != null ) {
                boolean fileExist = checkFile( destinationPath );
                logger.debug("FILE EXIST = " +fileExist );
                // An existing file is copied to <destination>.<backupTime>.bak, e.g.
                // A.xml.12345.bak, only when that backup is absent, so with one backupTime per run
                // the backup keeps the content from before the first overwrite.
                if( fileExist == true )	{// If the file is overwritten, back it up
                                        // with a timestamp
		        
                    String otherPathwithExt = destinationPath + "." + backupTime
						+ ".bak";
                    boolean bakFileExist = checkFile( otherPathwithExt );

                    if( bakFileExist == false )	{ // Create a backup when there
					        // is no backup
						InputStream sourceStreamExisting = null;
						OutputStream destinationStreamExiting = null;
						sourceStreamExisting = new FileInputStream(
								destinationPath );
						destinationStreamExiting = new FileOutputStream(
								otherPathwithExt );
						ProjectIXUtils.copyStream( sourceStreamExisting,
								destinationStreamExiting );
						if( sourceStreamExisting != null ) {
							sourceStreamExisting.close();
						}
						if( destinationStreamExiting != null ) {
							destinationStreamExiting.close();
						}
                    }
                }
		    
                // The parent folder is the part before the last separator; errors creating it are
                // ignored and surface when the output stream is opened.
                int firstIndex = destinationPath.lastIndexOf( File.separator );
                String newDirectory = destinationPath.substring( 0, firstIndex );
                try{
                    File fileObj = new File( newDirectory );
					    if( !fileObj.exists() ) {
						    fileObj.mkdirs();
				    	 }
                } catch( Exception e ){}
		      
                desStream = new FileOutputStream( destinationPath );
                ProjectIXUtils.copyStream( sourceStream, desStream );
                desStream.flush();
                desStream.close();
            }
        } catch( Exception ex ){
            ex.printStackTrace();
            throw new WTException( ex );
        } finally {
            if( sourceStream != null ) {
                try {
                    sourceStream.close();
                } catch( Exception e ){}
            }
        }
    }
    
    /**
     * True only for a non-empty path naming an existing regular file; folders give false.
     */
    public boolean checkFile( String destinationPath ){
        boolean result = false;
        if( destinationPath!=null && !destinationPath.equals("" ) ){
            File fileObj = new File( destinationPath );
            if( fileObj!=null && fileObj.isFile() && fileObj.exists() ){
                result = true;
            }
        }
    	return result;
    }
    
}
