/*
 * Resolves DTD references in rule XML to local files. The directory is fixed at class load as
 * registry/rule/dtds under the codebase location, and each request opens the file in that
 * directory named by the last path element of the system id. The main method resolves one system
 * id given on the command line and logs the resulting InputSource.
 */
package wt.rule.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import wt.log4j.LogR;
import wt.util.WTProperties;

public class RuleEntityResolver implements EntityResolver {

    public static final File   RULE_DTD_DIR;

    protected static final String   CLASSNAME           = RuleEntityResolver.class.getName();
    
    private static Logger           logger              = LogR.getLogger( CLASSNAME );
    
    static {
        try {
            WTProperties props        = WTProperties.getLocalProperties();
            File         codebase_dir = new File( props.getProperty( "wt.codebase.location" ) );
            File         registry_dir = new File( codebase_dir, "registry" );
            File         rule_dir     = new File( registry_dir, "rule" );
            // If wt.codebase.location is unset, new File(null) throws NullPointerException; the
            // catch turns that into ExceptionInInitializerError, and the class fails to load.
            RULE_DTD_DIR     = new File( rule_dir, "dtds" );
        }
        catch (Throwable t) {
            logger.error( "Error initializing " + RuleEntityResolver.class.getName() );
            t.printStackTrace( System.err );
            throw new ExceptionInInitializerError(t);
        }
    }

    public static void main(String[] args) {
        logger.debug( "RULE_DTD_DIR: " + RULE_DTD_DIR.getAbsolutePath() );
        try {
            EntityResolver resolver = new RuleEntityResolver();
            InputSource inputSource;
            // The public id passed here plays no part in resolveEntity.
            inputSource = (InputSource) resolver.resolveEntity( "SYSTEM", args[0] );
            logger.debug( inputSource );
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.exit( 1 );
        }
    }

    /*
     * @see EntityResolver
     */
    public InputSource resolveEntity(String publicId, String systemId) {
        if (logger.isDebugEnabled()) {
            logger.debug( "==> RuleEntityResolver.resolveEntity -----------" );
            logger.debug( "  publicId: " + publicId );
            logger.debug( "  systemId: " + systemId );
            logger.debug( "  DTD dir:  " + RULE_DTD_DIR );
        }

        File systemFile = new File( systemId );
        // Only the file name is kept, so a system id of "some/dir/attr_values.dtd" resolves to
        // attr_values.dtd in RULE_DTD_DIR, and publicId is not used.
        File dtdFile = new File(RULE_DTD_DIR, systemFile.getName());

        FileInputStream stream = null;
        try {
            if (logger.isDebugEnabled())
                logger.debug( "  DTD path: " + dtdFile );
            stream = new FileInputStream( dtdFile );
        }
        catch (FileNotFoundException ex) {
            if (logger.isDebugEnabled())
                ex.printStackTrace();
        }

        InputSource source;
        if (stream != null)
            source = new InputSource( stream );
        else
            source = null;

        if (logger.isDebugEnabled()) {
            logger.debug( "  source:   " + source );
            logger.debug( "<== RuleEntityResolver.resolveEntity -----------" );
        }
        // Returning null tells the SAX parser to resolve the entity in its usual way, by opening
        // the system id itself.
        return source;
    }
}  // end of wt.rule.util.RuleEntityResolver
