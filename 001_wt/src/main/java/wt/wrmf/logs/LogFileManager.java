package wt.wrmf.logs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import wt.fc.PersistenceHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * responsible for maintaining the log files
 * manages create, write and backup files for rollover
 */
public class LogFileManager {

    /*
     <log>
       <record></record>
       ..
       <record></record>
     </log>
     writing new record involves inserting to log file at the position before </log>
     */



    protected EventLog      log;
    protected String        filename;
    protected LogFilePolicy policy;

    protected String endTag = "</log>";

    /**
     * The constructor creates an empty log file when none exists, so writeRecord can assume the
     * closing tag is at the end.
     */
    public LogFileManager( EventLog log, LogFilePolicy policy ) throws IOException {

        this.log    = log;
        this.policy = policy;

        init();

    }

    public String getFilename() {

        return this.filename;

    }

    public boolean isFileExists() {

        return ( new File( this.filename ) ).exists();

    }

    // initialize
    protected void init() throws IOException {

        initFilename();

        if ( !isFileExists() ) {

            createLogFile();

        }

    }

    // figure out filename
    protected void initFilename() throws IOException {

                    // base path for logs + name + xml
        this.filename =  getLogDirectory() + File.separator + this.log.getName() + ".xml";

    }

    /**
     * Backup files differ from the current file by a dot and the segment number placed before the
     * extension, so that they can't be taken for the file of a log whose name ends in digits.
     */
    protected String getBackFilename( int segment ) throws IOException {

        return getLogDirectory() + File.separator + this.log.getName() + "." + segment + ".xml";

    }

    /**
     * Retrieves the relative or absolute path name of the WR/MF log file directory.
     * @return String the configured log directory, relative or absolute.
     */
    public static String getLogDirectory() throws IOException {

                            // get the registered properties
        WTProperties props  = WTProperties.getLocalProperties();
                            // check whether the directory property was set
        String dir          = props.getProperty( "wt.wrmf.logs.dir", "" );
                            // if not set, then use the default
        if ( ( dir == null ) || dir.equals( "" ) ) {

            // Falls back to the general log directory; an empty result gives a path that starts
            // with the separator.
            dir = props.getProperty( "wt.logs.dir", "" );

        }

        return dir;

    }

    // create the file
    public void createLogFile() throws IOException {

        File file               = new File( this.filename );

        FileOutputStream fout   = new FileOutputStream( file );

        try {

                    // make a log format writer
                    // and call writeNewLog to create an empty log
            ( new LogFileWriter( this.log, fout ) ).writeNewLog();

            fout.flush();

        } finally {

            if ( fout != null ) {

                fout.close();

            }

        }

    }

    // write a record to the file (handle rollover)
    // return updated eventlog object
    public EventLog writeRecord( LogRecord record ) throws IOException, WTException, WTPropertyVetoException {

        applyFilePolicy();

                    // open the file for reading and writing
        RandomAccessFile raFile = new RandomAccessFile( new File( this.filename ), "rw" );

                    // need to be at last </log> tag in this.filename
        try {
                    // seek to endTag position
            raFile.seek( raFile.length() - this.endTag.getBytes().length );
            // The stream shares the descriptor and its position, so the record overwrites the old
            // closing tag in place and the tag is then written again after it.
            FileOutputStream fout = new FileOutputStream( raFile.getFD() );
            try {
                    // use a LogFileWriter
                new LogFileWriter( this.log, fout ).writeRecord( record );
                    // write the log tag, and flush
                fout.write( this.endTag.getBytes() );
                fout.flush();
            } finally {
                    // cleanup any resources
                if ( fout != null ) {
                    fout.close();
                }
            }
        } finally {
            if ( raFile != null ) {
                raFile.close();
            }
        }

        return this.log;

    }

    protected void applyFilePolicy() throws WTException, WTPropertyVetoException, IOException {

        applyMaxFileSizePolicy();

    }


    protected void applyMaxFileSizePolicy() throws WTException, WTPropertyVetoException, IOException {

        File file = new File( this.filename );

                            // check the file size of our current file
        if ( file.length() > this.policy.getMaxFileSize() ) {

            // The backup is named after the segment being closed, e.g. log name plus .3.xml,
            // and the segment then moves to 4.
            String backup_filename = getBackFilename( this.log.getCurrentSegment() );
                            // rename the file
            if ( !file.renameTo( new File( backup_filename ) ) ) {
                return;
            }
                            // increment the segment number
            this.log.setCurrentSegment( this.log.getCurrentSegment() + 1 );
                            // save this server state
            this.log = (EventLog)PersistenceHelper.manager.save( this.log );
                            // now create the current new file
            init();
                            // we may have to delete back files according to our policy
            applyMaxBackupFilesPolicy();
        }

    }

    protected void applyMaxBackupFilesPolicy() throws WTException, WTPropertyVetoException, IOException {

        int maxBackupLogs = this.policy.getMaxBackupFiles();

        // With segment 7 and a limit of 3, segments 0 to 3 are deleted and 4 to 6 stay as backups.
        int minValidSegment = this.log.getCurrentSegment() - maxBackupLogs;
        String dirname = getLogDirectory();

        File fdir = new File( dirname );

        // list returns null if the directory cannot be read, which would make the loop throw.
        String[] filelist = fdir.list();

            // foreach...
        for ( int i = 0; i < filelist.length; i++ ) {

            String filename = filelist[ i ];

                    // if its similar to our log name
            if ( ( filename.startsWith( this.log.getName() + "." ) ) && ( filename.endsWith( ".xml" ) )
                    && !filename.equals( this.log.getName() + ".xml" ) ) {

                // The current file is passed over; a suffix that is not a number fails to parse and
                // is skipped.
                String segmentstr = filename.substring( this.log.getName().length() + 1, filename.length() - ".xml".length() );

                try {
                        // check segment number against policy
                    Integer segmint = new Integer( segmentstr );
                    if ( segmint.intValue() < minValidSegment ) {
                        String absfilename = dirname + File.separator + filename;
                        ( new File( absfilename ) ).delete();
                    }
                }
                catch ( NumberFormatException nf ) {
                        // not a backup segment file, skip it
                }

            }

        }


    }

    /**
     * Command line test entry: a log name plus create, write or delete; write adds ten sample
     * records tagged with a random test id.
     */
    public static void main( String[] args ) {

        try {

            if ( ( args.length != 2 ) || ( !( args[ 1 ].equals( "create" ) ) &&
                                           !( args[ 1 ].equals( "write" ) ) &&
                                           !( args[ 1 ].equals( "delete" ) ) ) ) {

                System.out.println( "please specify log filename, create/write/delete" );
                return;
            }

            EventLog obj = null;
            if ( args[ 1 ].equals( "create" ) ) {
                obj = LogHelper.service.createLog( args[ 0 ] );
            } else if ( args[ 1 ].equals( "write" ) ) {
                obj = LogHelper.service.getLog( args[ 0 ] );
                System.out.println( "log id " + args[ 0 ] + ":" + obj );
                int testid = (int)( Math.random() * 100 );
                System.out.println( "test id " + testid );
                for ( int i = 0; i < 10; i++ ) {
                    LogRecord rec = new LogRecord( "testuser", "WRMF_DELIVERY", "DELIVERY_SUCCESS", "engine documents", "http://server1.example/Windchill/wtauthcgi.exe", "rec" + testid + ":" + i );
                    rec.setTargetClass( "WTUnit" );
                    rec.setTargetVersion( "A.5" );
                    rec.setProperty( "destination", "server2.example" );
                    rec.setProperty( "transmission-time", "00:05:15" );
                    // The returned log is kept because each write can save a newer copy with a new
                    // segment number.
                    obj = LogHelper.service.writeRecord( obj, rec );
                }
            } else if ( args[ 1 ].equals( "delete" ) ) {
                obj = LogHelper.service.getLog( args[ 0 ] );
                LogHelper.service.deleteLog( obj );
            }

            System.out.println( "done" );

        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

}
