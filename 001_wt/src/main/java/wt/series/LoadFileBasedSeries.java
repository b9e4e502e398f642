package wt.series;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import wt.admin.AdministrativeDomainHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.load.LoadServerHelper;
import wt.method.RemoteMethodServer;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Command line utility to load or read the XML file for file based series.
 *
 */
public class LoadFileBasedSeries  {

    private static final String LOAD_OPTION = "-load";  //  usage is -load <input file>

    private static final String READ_OPTION = "-read";  //  usage is -read <output file>

    private static final String USERNAME_OPTION = "-u";  //  usage is -u <user name>

    private static final String PASSWORD_OPTION = "-p";  //  usage is -p <password>

    private final static String WT_HOME;

    private final static String LOAD_FILE_DIR;

    private static final String RESOURCE="wt.series.seriesResource";

    //  Read from the wt.series.load.verbose property.
    public static final boolean VERBOSE;
    /**
     * Copied from SeriesCache at class load, so it keeps the value SeriesCache had then.
     */
    public static final boolean ALLOW_ALIAS_NAMES = SeriesCache.ALLOW_ALIAS_NAMES;

    /**
     * A missing resource bundle or property error here stops the class from loading, because every
     * later message and path depends on these values.
     */
    static
    {
        try
        {
            //  Load the series resource bundle for the current locale.
            ResourceBundle.getBundle(RESOURCE,
                    WTContext.getContext().getLocale());
            WTProperties windchillProperties = WTProperties.getLocalProperties();
            VERBOSE = windchillProperties.getProperty("wt.series.load.verbose",
                    false);
            // Load files passed in from LoadServer are resolved under <wt.home>/loadFiles; the
            // command line path is used as given.
            WT_HOME = windchillProperties.getProperty("wt.home", "c:\\Windchill");
            LOAD_FILE_DIR = WT_HOME + File.separator + "loadFiles";
        }
        catch (Throwable t)
        {
            System.err.println("Error initializing "
                    + LoadFileBasedSeries.class.getName());
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }


    /**
     * Calls processLoad on the file. If successfull, then values are written
     * to the database. If code is called from LoadServer, this method is
     * usually called in createFBegin event.
     * 
     **/
    public static boolean createFileBasedBegin( Hashtable values,
                                                Hashtable cmdLineArgs,
                                                Vector results )
    {
        try
        {
            // The file name is taken relative to LOAD_FILE_DIR and may include subfolders.
            String fileName = LoadServerHelper.getValue( "fileName", values,
                                                         cmdLineArgs, 1 );
            String parseFileName = LOAD_FILE_DIR + File.separator + fileName;
            //Parse the file and load values into the tables.
            if ( !processLoad( getXmlFromFile( parseFileName ) ) )
            {
                System.out.println( WTMessage.getLocalizedMessage( RESOURCE,
                                                                   "23",
                                                                   new String[]{
                                                                   parseFileName} ) );
                return false;
            }
            System.out.println( WTMessage.getLocalizedMessage( RESOURCE,
                                                               "11", null ) );
            return true;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return false;
        }
    }
    

    /**
     * Read the File. Verify if it has any data to read from. Read the file
     * and return a string object that contains xml to parse. 
     * @param fromFile
     * @return String object that contains xml to parse.
     * @throws IOException
     */
    private static String getXmlFromFile(String fromFile)
        throws  WTException, IOException {
        
        FileReader fileReader = null;
        String xml = null;      
        try {
          File file = new File( fromFile );
          
          // An empty or missing file, or a directory, gives null, which processLoad treats as
          // failure.
          if ( !file.isFile() || !file.exists() || file.length() < 1) {
             System.out.println( WTMessage.getLocalizedMessage( RESOURCE,
                                                                 "29",
                                                                 new String[] { fromFile} ));
             return null;
          }
          
          // The buffer is sized in bytes but filled with chars; only the chars actually read are
          // kept, since multi-byte text yields fewer chars than bytes.
          char[] charArray = new char[ (int)file.length()];
          fileReader  = new FileReader( file );
          int count = 0;
          int n;
          while ( count < charArray.length
                  && ( n = fileReader.read( charArray, count, charArray.length - count ) ) > 0 )
          {
              count += n;
          }
          xml = new String( charArray, 0, count );
          
        }
        finally {
            if( fileReader != null ) {
                fileReader.close();
            }
        }   
        return xml;
    }
    
    private static boolean isAdministrator()
    throws WTException
  {
        WTPrincipal user = SessionHelper.manager.getPrincipal();
    
        //null user can't be administrator
        if ( user == null )
        {
            return false;
        }

        WTContainerRef exchangeContainerRef = WTContainerHelper.getExchangeRef();
        // The administrators group is looked up in the exchange container, so membership in any
        // other context does not count.
        WTGroup adminGroup =
            OrganizationServicesHelper.manager.getGroup( AdministrativeDomainHelper.ADMIN_GROUP_NAME,
                                                         exchangeContainerRef.getReferencedContainer().getContextProvider() );
        return OrganizationServicesHelper.manager.isMember( adminGroup,
                                                            user );
    }

    /**
     * Validates the scheme using SeriesValidator.
     * 
     * @throws WTException
     */
    static boolean validateScheme( String xml ) throws WTException 
    {
        boolean isValid =true;
        //this is for the warning messages.
        ArrayList warnings = new ArrayList();
        // A null document counts as valid; processLoad checks for null itself before calling this.
        if ( xml == null )
        { //  This is there to validate against a null string for internal APIs
            isValid = true;
        }
        else
        { //  If xml is not null, we need to validate the xml
            SeriesProcessor parser = new SeriesProcessor();
            InputSource is = new InputSource( new StringReader( xml ) );
            parser.parse( is );
            Document doc = parser.getDocument();
            Element docElement = doc.getDocumentElement();
            NodeList list = docElement.getElementsByTagName( "series" );
            // One set is shared by all series elements so the validator can see names repeated
            // across the file.
            HashSet set = new HashSet();
            for ( int i=0; i<list.getLength(); i++)
            { //  We loop through all of of the series elements in the document
                Element seriesElement = (Element)list.item( i );

                // Every element is validated even after one fails, so all problems and warnings
                // are reported together.
                isValid &= SeriesValidator.validateSeries( seriesElement,
                                                           set,
                                                           warnings,
                                                           true );
            }
            
            //  Finally, we need to flush the warnings to the log
            Iterator itSeries = warnings.iterator();
            while ( itSeries.hasNext() )
            {   //  loop through the warnings and print them out to the Log
                WTMessage wtm = (WTMessage)itSeries.next();
                System.out.println(wtm.getLocalizedMessage());
                
            }

        }
        return isValid;
    }
    /**
     * Parse command line arguments and processe the File.
     *
     * @throws Exception
     */
    public static void main( String args[] )
        throws Exception
    {
        WTContext.init( args );
        String parseFileName = null;
        String dumpFileName = null;
        String userName = null;
        String password = null;
        // Fewer than two arguments prints usage and exits with status 0, not an error status.
        if ( args.length < 2)
        { //  Usage exception is thrown
           System.out.println( WTMessage.getLocalizedMessage( RESOURCE,
                                                              "25",
                                                              null ) );
            System.exit(0);
        }
 
        try
        {
            //parsing command line arguments.
            String[] options = parse( args );
 
            //Initialize into appropriate variables and set to remoteMethodServer.
            parseFileName = options[ 0 ];
            // The same positional file serves as the input for -load and the output for -read.
            dumpFileName = options[ 0 ];
            String method = options[ 1 ];
            userName = options[ 2 ];
            password = options[ 3 ];
            // Credentials are set only when a user name is given; otherwise the default login is
            // used.
            if ( userName != null && !userName.equals( "" ) )
            {
                RemoteMethodServer.getDefault().setUserName( userName );
                if ( password != null )
                {
                    RemoteMethodServer.getDefault().setPassword( password );
                }
            }
            
            //allow only if you have privileges.
            if ( !isAdministrator() )
            {
                System.out.println( WTMessage.getLocalizedMessage( RESOURCE,
                                                                   "10",
                                                                   null ) );
                System.exit(0);
            }
            
            if ("load".equals(method)) 
              processLoadFile(parseFileName);
            else if ("read".equals(method)) 
                processReadFile(dumpFileName);
            else {
                System.out.println( WTMessage.getLocalizedMessage( RESOURCE,
                                                                   "25", null ) );
                System.exit(0);
            }
        }
        
        catch ( Exception e )
        {
            System.out.println( e.getLocalizedMessage() );
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Method to parse the command line inputs and return an array, in which
     * 
     * options[0] - configFile
     * 
     * options[1] - load/read
     * 
     * options[2] - userName
     * 
     * options[3] - password
     * 
     * @param argv - array of all the arguments for this tool.
     * 
     * @return String[] - array of Strings as described above.
     * 
     */
    private static String[] parse( String argv[] )
    {
 
        int argc = argv.length;
        String userName = null, password = null, method = null, configFile = null;
 
        for ( int i = 0 ; i < argc ; i++ )
        {
            // Matching is exact and case-sensitive, so "-U" is taken as an unknown argument.
            switch ( argv[i] )
            {
                case USERNAME_OPTION:
                    // A trailing -u or -p with no value is skipped, leaving the option null.
                    if ( ++i < argc ) userName = new String( argv[ i ] );
                    break;
 
                case PASSWORD_OPTION:
                    if ( ++i < argc ) password = new String( argv[ i ] );
                    break;
 
                case LOAD_OPTION:
                    method = "load";
                    break;
 
                case READ_OPTION:
                    method = "read";
                    break;   
                default:
                    // Only the first argument may be the file; any other unknown argument prints
                    // usage and exits, so the file must come before the options.
                    if( i == 0) {
                        configFile = argv[ i ];
                    } else {
                        System.out.println( WTMessage.getLocalizedMessage( RESOURCE,
                                                                           "25", null ) );
                        System.exit(0);
                    }
            }
        }
        // Order here is what main relies on: file, method, user, password; any of them may be
        // null.
        String[] options = { configFile, method, userName, password };
        return options;
    }
 
    /**
     * Method to parse the File and then load into tables.
     * 
     * @param parseFileName
     * 
     * throws Exception
     */
    static void processLoadFile( String parseFileName )
        throws WTException, WTPropertyVetoException, IOException
    {
        String xml = null;
        boolean iSuccess = false;
        try
        {
            System.out.println( WTMessage.getLocalizedMessage( RESOURCE,
                                                               "12",
                                                               null ) );
            xml = getXmlFromFile( parseFileName );
            //Parse the file and store using SeriesHelper 
            iSuccess = processLoad( xml );           
        }
        finally
        {
            // Reports in finally, so a thrown exception still prints the failure message before it
            // propagates.
            if ( iSuccess )
            {
                System.out.println( WTMessage.getLocalizedMessage( RESOURCE,
                                                                   "11",
                                                                   null ) );
            }
            else
            {
                System.out.println( WTMessage.getLocalizedMessage( RESOURCE,
                                                                   "23",
                                                                   new String[]{
                                                                   parseFileName} ) );
            }
        }
    }
    /**
     * Takes in an xml, validates it and parses it.
     */
    static boolean processLoad( String xml )
    throws WTException
    {
        boolean done = false;
        
        //Validate the XML scheme
        if ((xml != null) && validateScheme( xml ) )
        { //  This case has to be safe against the calls from LoadServer
            //  Store the data if Successfully parsed
            SeriesHelper.service.storeFileBasedSeriesXML( xml );
            done = true;
        }
        return done;       
    }
 
    /**
     * Method to dump the information in Series Table in database into a text file.
     * 
     * @param dumpFileName
     * throws Exception
     */
    static void processReadFile( String dumpFileName )
        throws WTException, IOException
    {
        FileWriter fr = null;
        String xml = processRead();
        boolean success = false;
        // No stored data prints a message and no file is created or overwritten.
        if(xml == null)
        {
            System.out.println( WTMessage.getLocalizedMessage( RESOURCE, "28", null ));
            return;
        }
         
        try
        {
            fr = new FileWriter( dumpFileName );
            fr.write( xml );
            success = true;
        }
        finally
        {  
            if ( fr != null )
                fr.close();
            
            // Success is set only after the write, so a failed write reports the failure message
            // before the exception propagates.
            if(success)
            {
            System.out.println( WTMessage.getLocalizedMessage( RESOURCE,
                                                               "26", new String[] {
                                                               dumpFileName } ) );
            }
            else
            {
             System.out.println( WTMessage.getLocalizedMessage( RESOURCE,
                                                               "27", new String[] {
                                                               dumpFileName } ) );
            }
        }
    }
  
    /**
     * returns XML, if there is set of data
     * return null if there is no data.
     */
    static String processRead()
    throws WTException
     {
         return SeriesHelper.service.getFileBasedSeriesXML();
    }
}
