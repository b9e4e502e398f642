/*
 * Runs a JMX MBean that manages the server's xconf property configuration, rooted at site.xconf
 * under wt.home. When started, it finds the target property files through structconf commands on a
 * background thread and creates one registered PropertiesEditor child per file. Edits staged on
 * the children are gathered under each child's lock and run as one structconf batch ending in a
 * Propagate command. A JMX notification then reports the changes as open data. The read paths
 * (view, search, email, send to support and the included-xconf table) pass the XML through an XSLT
 * that masks values of properties matching the secured regex list, while collectXconfFiles blanks
 * or digests values named in a bundled preferences file.
 */
package wt.util.jmx;

import com.ptc.customersupport.mbeans.plugins.properties.FilteredXconfGatherer;
import com.ptc.wa.util.WADigestHelper;
import com.ptc.windchill.structconf.GetIncludedXconfFiles;
import com.ptc.windchill.structconf.GetTargetFiles;
import com.ptc.windchill.structconf.Propagate;
import com.ptc.windchill.structconf.StructConfManager;
import com.ptc.windchill.structconf.StructConfManagerCommand;
import com.ptc.windchill.structconf.StructConfManagerException;
import com.ptc.windchill.structconf.xconf.DefaultXconfSAXHandler;
import com.ptc.windchill.structconf.xconf.Paths;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.XMLDumper;
import wt.jmx.core.mbeans.Emailer;
import wt.jmx.core.transport.Transport;
import wt.jmx.core.transport.TransportFactory;
import wt.util.WTProperties;
import wt.util.xml.jaxp.JAXPFactories;

/**
 * Besides the MBean interface, it implements NotificationEmitter by handing all listener
 * bookkeeping to its own NotificationBroadcasterSupport, which is created in the constructor.
 */
public final class PropertiesManager
        extends AbstractPropertiesManager
implements PropertiesManagerMBean, NotificationEmitter {

    /* Static Bindings */

    public static final String[][] OBJECT_NAME_POSTFIX = {
        { "wt.subsystem", "PropertiesManager" }
    };

    /* Members */

    private final Collection<PropertiesEditor> children = new ArrayList<PropertiesEditor>();

    /* Static Fields */

    /* Resolve resource of the form wt/util/jmx/secureXconf.xsl */
    private static final String XSLT_RES_NAME;
    static {
        // The resource path is built from the runtime package name, so package wt.util.jmx gives
        // wt/util/jmx/secureXconf.xsl, which both secured readers then load through the class
        // loader.
        Package pkg = PropertiesManager.class.getPackage();
        XSLT_RES_NAME = pkg.getName().replace( '.', '/' ) + "/secureXconf.xsl";
    }

    /**
     * Default secured properties. Note: each of these strings will be interpreted as a regular expression.
     */
    private List<String> securedProperties = Arrays.asList(new String[] { "ie\\.ldap\\.managerPw",
            "ie\\.ldap\\.managerDn", "wt\\.pom\\.dbUser", "wt\\.pom\\.dbPassword",
            "wt\\.cognos\\.admin\\.uid", "wt\\.cognos\\.admin\\.password", "wt\\.mail\\.smtp\\.username",
            "com\\.infoengine\\.mail\\.smtp\\.username", "mail\\.smtp\\.user", "mail\\.user",
            "mapcredentials\\.admin\\.adapters", "wt\\.mail\\.smtp\\.password",
            "com\\.infoengine\\.mail\\.smtp\\.password", "mail\\.smtp\\.password",
            "mail\\.password", ".*\\.secret\\.text", ".*\\.secret\\.text2" });

    /* Instance Fields */

    private final NotificationBroadcasterSupport notificationEmitter;

    /* MBean Attributes */

    /**
     * Toggle.
     *
     * @see #isHierarchicalDisplay()
     * @see #setHierarchicalDisplay(boolean)
     */
    private volatile boolean hierarchicalDisplay = true;

    /* Notification Names, Types, and Payload composition */

    static final String PROPMGR_MODIFIED_NOTIF_TYPE = PropertiesManager.class.getName() + ".properties.modified";

    /**
     * CompositeDataSupport pairs these names with values by position, so each Object[] a child
     * returns from getOpenDataForNotification must hold six strings in exactly this order.
     */
    static final String[] PROPMGR_NOTIF_OPEN_DATA_ITEM_NAMES = new String[] { "targetFile", "action", "propertyName",
            "origPropertyValue", "newPropertyValue", "comment" };
    /**
     * The user data pairs the array of per-change composite records with the plain review strings
     * for the same batch.
     */
    static final String[] PROPMGR_NOTIF_USER_DATA_ITEM_NAMES = new String[] { "propertyChangesAsOpenData",
            "propertyChangesAsString" };

    static final CompositeType PROPMGR_NOTIF_OPEN_DATA_TYPE;
    static final CompositeType PROPMGR_NOTIF_USER_DATA_TYPE;
    static {
        try {
            // Item descriptions and the type description come from the RESOURCE bundle by key, and
            // all six items are plain strings.
            PROPMGR_NOTIF_OPEN_DATA_TYPE = new CompositeType( PropertiesManager.class.getName() + ".notif.openData",
                    RESOURCE.getString( "20" ), PROPMGR_NOTIF_OPEN_DATA_ITEM_NAMES, new String[] {
                            RESOURCE.getString( "12" ), RESOURCE.getString( "13" ), RESOURCE.getString( "14" ),
                            RESOURCE.getString( "15" ), RESOURCE.getString( "16" ), RESOURCE.getString( "17" ) },
                    new OpenType[] { SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING,
                            SimpleType.STRING, SimpleType.STRING } );

            // This type nests the open-data type as a one-dimensional array item, so it must be
            // built after the field above is assigned.
            PROPMGR_NOTIF_USER_DATA_TYPE = new CompositeType( PropertiesManager.class.getName() + ".notif.userData",
                    RESOURCE.getString( "11" ), PROPMGR_NOTIF_USER_DATA_ITEM_NAMES, new String[] {
                            RESOURCE.getString( "21" ), RESOURCE.getString( "22" ) },
                    new OpenType[] { new ArrayType<CompositeData>( 1, PROPMGR_NOTIF_OPEN_DATA_TYPE ),
                            new ArrayType<String>( 1, SimpleType.STRING ) } );
        }
        catch (Exception ex) {
            // A failure here makes the class fail to load, so no instance can exist with these
            // types unset.
            throw new ExceptionInInitializerError( ex );
        }
    }

    /* MBean Operation Return Types */

    private static final String[] XCONF_CONTENTS_STRUCT_ITEM_NAMES = { "fileName", "xconfContents" };
    /**
     * The descriptions line up by index with XCONF_CONTENTS_STRUCT_ITEM_NAMES: the file name
     * first, then its contents.
     */
    private static final String[] XCONF_CONTENTS_STRUCT_ITEM_DESCRS = { RESOURCE.getString( "23" ),
            RESOURCE.getString( "24" ) };
    private static final OpenType[] XCONF_CONTENTS_STRUCT_ITEM_TYPES;
    static {
        try {
            // The ArrayType constructor declares the checked OpenDataException, which is why this
            // needs its own static block.
            XCONF_CONTENTS_STRUCT_ITEM_TYPES = new OpenType[] { SimpleType.STRING,
                    new ArrayType<String>( 1, SimpleType.STRING ) };
        }
        catch (OpenDataException ex) {
            throw new ExceptionInInitializerError( ex );
        }
    }

    private static final CompositeType XCONF_CONTENTS_STRUCT_TYPE;
    static {
        try {
            // Each row of getXconfContents is one included file: its URL path string and its
            // secured contents split into lines.
            XCONF_CONTENTS_STRUCT_TYPE = new CompositeType( PropertiesManager.class.getName()
                    + ".XconfContentsStructType", RESOURCE.getString( "25" ), XCONF_CONTENTS_STRUCT_ITEM_NAMES,
                    XCONF_CONTENTS_STRUCT_ITEM_DESCRS, XCONF_CONTENTS_STRUCT_ITEM_TYPES );
        }
        catch (OpenDataException ex) {
            throw new ExceptionInInitializerError( ex );
        }
    }

    private static final TabularType XCONF_CONTENTS_TABLE_TYPE;
    static {
        try {
            // The table is indexed on fileName alone, so two included URLs with the same getFile()
            // string would collide, and TabularDataSupport.put throws on a duplicate key.
            XCONF_CONTENTS_TABLE_TYPE = new TabularType( PropertiesManager.class.getName()
                    + ".XconfContentsTableType", RESOURCE.getString( "26" ), XCONF_CONTENTS_STRUCT_TYPE,
                    new String[] { XCONF_CONTENTS_STRUCT_ITEM_NAMES[ 0 ] } );
        }
        catch (OpenDataException ex) {
            throw new ExceptionInInitializerError( ex );
        }
    }

    /* Constructors */

    /**
     * Creates a <code>PropertiesManager</code> with defaults.
     *
     * @throws NotCompliantMBeanException
     *             if the <code>mbeanInterface</code> does not follow JMX design patterns.
     **/
    public PropertiesManager()
            throws NotCompliantMBeanException {
        // wt.home is read from MBeanUtilities properties; if it is absent, File(null,
        // "site.xconf") resolves against the working directory.
        super( PropertiesManagerMBean.class, new File( MBeanUtilities.getProperties().getProperty( "wt.home" ), "site.xconf" ) );

        // There is one broadcaster per instance, and every add/remove listener method and
        // sendNotification goes through it.
        this.notificationEmitter = new NotificationBroadcasterSupport();
    }

    /* MBean methods */

    /**
     * @see #OBJECT_NAME_POSTFIX
     **/
    public String[][] getObjectNameSuffix() {
        // The same static array is returned on each call; it holds a single key/value pair.
        return OBJECT_NAME_POSTFIX;
    }

    /**
     * Get the secured contents of all xconf files included from <WT_HOME>/site.xconf, using the {@link StructConfManager WT structconf tool}.
     **/
    @Override
    public TabularData getXconfContents()
            throws Exception {
        // The command collects the included xconf URLs; it is read after execute whether or not
        // execute succeeded.
        GetIncludedXconfFiles cmd = new GetIncludedXconfFiles( 2 );
        try {
            // The product root is bound on the calling thread before any structconf command runs,
            // and each entry point repeats this because calls can arrive on different threads.
            Paths.initThreadLocal( new File( MBeanUtilities.getProperties().getProperty( "wt.home" ) ) );
            new StructConfManager().execute( new StructConfManagerCommand[] { cmd } );
        } catch (StructConfManagerException ex) {
            // A structconf failure is only logged here, so the table is built from whatever the
            // command holds afterwards.
            logger.error( "Error retrieving all property files.", ex );
        }

        URL[] arr = cmd.getIncludedXconfUrls();
        // The initial capacity matches the URL count, with a 0.75 load factor.
        TabularDataSupport tab = MBeanUtilities.newTabularDataSupport( XCONF_CONTENTS_TABLE_TYPE, arr.length, 0.75f );
        for (URL url : arr) {
            // The contents come from getSecuredUrl, which runs the same masking XSLT as the file
            // readers but reads from the URL stream.
            Object[] tmpArray = { url.getFile(), getSecuredUrl( url, -1, -1 ) };
            CompositeData cd = new CompositeDataSupport( XCONF_CONTENTS_STRUCT_TYPE, XCONF_CONTENTS_STRUCT_ITEM_NAMES,
                    tmpArray );
            tab.put( cd );
        }
        return tab;
    }

    @Override
    public String[] reviewPendingChanges() {
        // This method takes no lock, and it joins each child's review lines in the iteration order
        // of children.
        ArrayList<String> reviews = new ArrayList<String>();
        children.forEach( child -> reviews.addAll( Arrays.asList( child.reviewPendingChanges() ) ) );
        return reviews.toArray( new String[ reviews.size() ] );
    }

    @Override
    public synchronized void clearPendingChanges() {
        // Holding the manager lock keeps this from interleaving with applyPendingChanges, which
        // also runs under the manager lock.
        children.forEach( child -> child.clearPendingChanges() );
    }

    @Override
    public synchronized void applyPendingChanges()
            throws Exception {
        // Three lists are filled in one pass over the children: commands to run, review text for
        // the notification, and raw change rows for its open data.
        ArrayList<StructConfManagerCommand> cmdList = new ArrayList<StructConfManagerCommand>();
        ArrayList<Object[]> dataList = new ArrayList<Object[]>();
        ArrayList<String> revList = new ArrayList<String>();

        /* Begin critical section: consistently capture various stages in one sweep */
        children.forEach( child -> {
            // The child's lock makes capture and clear one step for that child, so a change staged
            // on it between reading and clearing cannot be dropped unseen.
            synchronized (child) {
                cmdList.addAll( child.getPendingChanges() );
                revList.addAll( Arrays.asList( child.reviewPendingChanges() ) );
                dataList.addAll( child.getOpenDataForNotification() );
                // Staged changes are cleared before the batch runs, so if execute fails they are
                // no longer pending on the children.
                child.clearPendingChanges();
            }
        } );
        /* End critical section */
        /* Include the change propagation command */
        cmdList.add( new Propagate() );

        // The caller's context class loader is saved so the finally block can restore it whether
        // the batch succeeds or throws.
        ClassLoader origContextLoader = Thread.currentThread().getContextClassLoader();
        try {
            /* Use this class's loader as the context loader while the commands execute */
            Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );

            Paths.initThreadLocal( new File( MBeanUtilities.getProperties().getProperty( "wt.home" ) ) );
            // All children's commands go into a single execute call, in child order, with
            // Propagate last.
            new StructConfManager().execute( cmdList.toArray( new StructConfManagerCommand[ cmdList.size() ] ) );

            /* Deliver a Notification to any listeners */
            sendNotification( PROPMGR_MODIFIED_NOTIF_TYPE, dataList.toArray( new Object[ dataList.size() ] ), revList );
        } catch (StructConfManagerException ex) {
            // On failure the full stack trace is logged, a generic Exception carrying the
            // localized message is thrown, and no notification is sent.
            logger.error( "Error applying property changes.", ex );
            throw new Exception( ex.getLocalizedMessage() );
        } finally {
            // Restoring the loader here covers both the normal path and the exception path.
            Thread.currentThread().setContextClassLoader( origContextLoader );
        }
    }

    private File[] findPropFiles() {
        // The command lists the property target files that become PropertiesEditor children.
        GetTargetFiles cmd = new GetTargetFiles();
        try {
            Paths.initThreadLocal( new File( MBeanUtilities.getProperties().getProperty( "wt.home" ) ) );
            new StructConfManager().execute( new StructConfManagerCommand[] { cmd } );
        } catch (StructConfManagerException ex) {
            // As in getXconfContents, a failure is only logged, and the command's target list is
            // returned as it stands.
            logger.error( "Error retrieving all property files.", ex );
        }
        return cmd.getTargetFiles();
    }

    /**
     * Gather all the targets for the current request and add to the set of <code>PropertiesEditor</code> children.
     */
    synchronized void addChildren() {
        // This runs on AddChildrenThread after onStart, under the manager lock, so other
        // synchronized methods wait until discovery finishes.
        File[] files = findPropFiles();
        for (File file : files) {
            // Each discovered file gets its own editor, which is then registered with this
            // manager.
            PropertiesEditor child = PropertiesEditor.newPropertiesEditor( file );
            children.add( child );
            child.register( this );
        }
    }

    /**
     * Deregister and destroy all outstanding children.
     */
    private synchronized void removeChildren() {
        // Each child is deregistered before it is destroyed, under its own lock so no capture in
        // applyPendingChanges overlaps the teardown.
        children.forEach( child -> {
            synchronized (child) {
                child.deregister();
                child.destroy();
            }
        } );
        // The list is emptied after every child is torn down, so a later start rediscovers
        // everything from scratch.
        children.clear();
    }

    /**
     * Simple getter for secured properties.
     *
     * @return the list of regular expressions naming secured properties
     */
    public synchronized List<String> getSecuredProperties() {
        // The default list comes from Arrays.asList, which is fixed-size, so callers must replace
        // it through the setter rather than add to it.
        return securedProperties;
    }

    /**
     * Simple setter for secured properties
     *
     * @param newList
     *            a list of regular expressions
     */
    public synchronized void setSecuredProperties(List<String> newList) {
        // The reference is swapped under the manager lock; isSecuredProperty and getSecuredRegex
        // read it through the synchronized getter.
        securedProperties = newList;
    }

    /**
     * Tells whether the trimmed property name matches any of the secured property expressions.
     */
    @Override
    public boolean isSecuredProperty(String propName) {
        // String.matches requires a whole-name match after trimming. For example, " wt.pom.dbUser
        // " matches wt\.pom\.dbUser and "a.secret.text" matches .*\.secret\.text, but
        // "wt.pom.dbUserX" matches neither. An empty list gives false, and propName must not be
        // null.
        return getSecuredProperties().stream().anyMatch( test -> propName.trim().matches( test ) );
    }

    /* MBean Attributes */

    /**
     * Simple getter.
     **/
    @Override
    public boolean isHierarchicalDisplay() {
        // The field is volatile, so this read needs no lock.
        return hierarchicalDisplay;
    }

    /**
     * Simple setter.
     *
     * @see #refreshPropertiesEditors()
     **/
    @Override
    public synchronized void setHierarchicalDisplay(boolean value) {
        // Returning early on an unchanged value avoids needlessly re-registering every child.
        if (value == hierarchicalDisplay)
            return; /* no state change */

        // The new value is stored before any child is re-registered, so registration runs with the
        // new setting in effect.
        hierarchicalDisplay = value;
        // Before start, or after stop, there are no registered children to refresh, so only the
        // flag changes.
        if (isStarted()) {
            children.forEach( child -> {
                // Under each child's lock it is deregistered and registered again, so its
                // registration is redone with the new display value.
                synchronized (child) {
                    child.deregister();
                    child.register( this );
                }
            } );
        }
    }

    @Override
    public synchronized void refreshPropertiesEditors() {
        // Discovery is rerun; editors for files that are no longer found are kept, because this
        // method only adds.
        File[] files = findPropFiles();

        /* Only add newly-discovered targets */
        ArrayList<String> targets = new ArrayList<String>( children.size() );
        // Existing target strings are compared against product-root-relative paths, so
        // getTargetFile must yield that relative form for the duplicate check to work.
        children.forEach( child -> targets.add( child.getTargetFile() ) );
        for (File file : files) {
            // The root is rebound on each pass, before relativizePathToProductRoot depends on it.
            Paths.initThreadLocal( new File( MBeanUtilities.getProperties().getProperty( "wt.home" ) ) );
            String tmp = Paths.relativizePathToProductRoot( file );
            if (!(targets.contains( tmp ))) {
                // Only a file with no matching child gets a new editor, so calling this twice in a
                // row adds nothing the second time.
                PropertiesEditor child = PropertiesEditor.newPropertiesEditor( file );
                children.add( child );
                child.register( this );
            }
        }
    }

    /* Lifecycle */

    /**
     * Add the properties editor children in a separate thread.
     **/
    @Override
    protected void onStart() {
        // The superclass start runs first, and the thread then fills children in the background,
        // so calls made right after start may find no children yet.
        super.onStart();
        // A new thread is created on every start, each with its own numbered name.
        new AddChildrenThread( this ).start();
    }

    /**
     * Clean up any outstanding children.
     **/
    @Override
    protected void onStop() {
        // Children are torn down before the superclass stop, while the manager is still considered
        // started.
        removeChildren();
        super.onStop();
    }

    /* Implement NotificationEmitter interface by delegating to a NotificationBroadcasterSupport */

    @Override
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
            throws IllegalArgumentException {
        // Listener registration and filtering are handled entirely by
        // NotificationBroadcasterSupport.
        notificationEmitter.addNotificationListener( listener, filter, handback );
    }

    @Override
    public void removeNotificationListener(NotificationListener listener)
            throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener( listener );
    }

    @Override
    public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
            throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener( listener, filter, handback );
    }

    /**
     * Send an arbitrary Notification to any listeners registered for the type.
     */
    public void sendNotification(String type, Object[] data, Collection<String> comments) {
        // The source is this MBean's ObjectName, the sequence number comes from the shared
        // MBeanUtilities counter, and the message is resource text.
        Notification notif = new Notification( type, getObjectName(), MBeanUtilities.getNotificationSequenceNumber(),
                RESOURCE.getString( "18" ) );
        // The user data is normally a CompositeData built from the change rows and comments, but
        // it falls back to the raw rows if building fails.
        notif.setUserData( getUserDataForNotification( data, comments ) );
        notificationEmitter.sendNotification( notif );
    }

    private Object getUserDataForNotification(Object[] data, Collection<String> comments) {
        // With two changes, for example, this becomes a CompositeData[2], paired below with the
        // comments as a String[].
        CompositeData[] tmpData = new CompositeData[ data.length ];

        try {
            // Each element of data must be an Object[] of six strings in
            // PROPMGR_NOTIF_OPEN_DATA_ITEM_NAMES order, or CompositeDataSupport throws.
            for (int ctr = 0; ctr < data.length; ++ctr)
                tmpData[ ctr ] = new CompositeDataSupport( PROPMGR_NOTIF_OPEN_DATA_TYPE,
                        PROPMGR_NOTIF_OPEN_DATA_ITEM_NAMES, (Object[]) data[ ctr ] );

            Object[] tmpData2 = new Object[] { tmpData, comments.toArray( new String[ comments.size() ] ) };
            return new CompositeDataSupport( PROPMGR_NOTIF_USER_DATA_TYPE, PROPMGR_NOTIF_USER_DATA_ITEM_NAMES,
                    tmpData2 );
        } catch (Exception ex) {
            // On any failure the error is logged and the original Object[] is returned, so
            // listeners can receive either CompositeData or an array of raw rows.
            logger.error( "error constructing userData for Notification.", ex );
            return data;
        }
    }

    @Override
    public String[] viewFile(long offset, long tailSize) throws IOException {
        // The offset is passed on as the header size to MBeanUtilities.tail, over the masked
        // contents rather than the raw file.
        return getSecuredFileLines( offset, tailSize );
    }

    @Override
    public String[] searchFile(String searchText, boolean ignoreCase)
            throws IOException {
        // Search runs over the masked text, passing a pattern that matches lines beginning, after
        // optional whitespace, with a non-space character after '<'.
        return MBeanUtilities.searchText( new BufferedReader( new StringReader( getSecuredFileContents() ) ), searchText,
                "\\s*<\\S.*", ignoreCase );
    }

    /**
     * @see Emailer
     **/
    @Override
    public void emailTextFile(String to, String subject, long offset, long tailSize)
            throws IOException {
        // A subject that cleans up to null, or equals the literal "String", is replaced by the
        // file's path.
        subject = MBeanUtilities.cleanupString( subject, null );
        if (subject == null || "String".equals( subject ))
            subject = getFile().toString();

        // This default is overwritten by the MIME type derived from the transformer's output
        // settings before it is read.
        AtomicReference<String> mimeTypeRef = new AtomicReference<String>( "text/xml; charset=UTF-8" );
        String contents = getSecuredFileContents( mimeTypeRef );
        // The whole masked document is sent as the body; offset and tailSize are not used when
        // building it.
        Emailer.SimpleTextProvider textProvider = new Emailer.SimpleTextProvider( contents, mimeTypeRef.get() );
        Emailer.getInstance( this, true ).sendEmail( to, subject, textProvider );
    }

    /**
     * @see Transport
     **/
    @Override
    public void sendFileToSupport(long caseNumber, String comment)
            throws Exception {
        // The case number and comment go into the transport attributes, and Filename carries only
        // the file's name, not its path.
        Map<String, String> attributes = Transport.createAttributes( caseNumber, comment );
        attributes.put( "Filename", getFile().getName() );

        Transport transport = TransportFactory.getSupportTransport();
        // The contents are masked before the transport stream is opened, so an XSLT failure throws
        // before any output starts.
        String contents = getSecuredFileContents();
        try (OutputStream ostream = transport.getOutputStream( attributes );
                Writer writer = new OutputStreamWriter( ostream, "UTF-8" )) {
            writer.write( contents );
        }
    }

    /* private convenience */

    private String[] getSecuredFileLines(long headerSize, long tailSize)
            throws IOException {
        // The masked text is split into lines and passed through MBeanUtilities.tail with the
        // given header and tail sizes.
        return MBeanUtilities.tail( new BufferedReader( new StringReader( getSecuredFileContents() ) ), headerSize, tailSize,
                true );
    }

    private String getSecuredFileContents()
            throws IOException {
        // A null reference tells the worker to skip deriving the MIME type.
        return getSecuredFileContents( null );
    }

    private String getSecuredFileContents(AtomicReference<String> mimeTypeRef)
            throws IOException {
        try {
            StringWriter writer = new StringWriter();

            // A new parser, stylesheet and transformer are built on every call, so no transformer
            // state is shared between callers.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // Entities in the xconf are resolved through DefaultXconfSAXHandler rather than the
            // parser's default lookup.
            reader.setEntityResolver( new DefaultXconfSAXHandler() );

            /* XSLT identity with selective altering of secured values */
            SAXTransformerFactory stf = (SAXTransformerFactory) XMLDumper.getTransformerFactory();
            // The stylesheet is read from the classpath at XSLT_RES_NAME each time this runs.
            TransformerHandler th = stf.newTransformerHandler(
                    new StreamSource( getClass().getClassLoader().getResourceAsStream( XSLT_RES_NAME ) ) );
            Transformer t = th.getTransformer();
            if (mimeTypeRef != null) {
                /* Derive a content type (and charset) from the transformer's output settings */
                String type = XMLDumper.getOutputMimeTypeWithEncoding( t );
                // The charset in this type matches the encoding the transformer writes, so the
                // email's declared type agrees with its body.
                mimeTypeRef.set( type );
            }

            // The stylesheet receives a localized replacement text for masked values and the
            // joined name regex from getSecuredRegex.
            t.setParameter( "value", RESOURCE.getString( "8" ) );
            t.setParameter( "nameList", getSecuredRegex() );

            // The source is the file from getFile(), read as raw bytes so the XML parser applies
            // the document's own encoding.
            try (InputStream istream = new FileInputStream( getFile() )) {
                t.transform( new SAXSource( reader, new InputSource( istream ) ), new StreamResult( writer ) );
            }

            return writer.toString();
        } catch (Exception ex) {
            // The original exception is kept as the cause, so callers see every failure as an
            // IOException with full context.
            IOException ioe = new IOException( ex.getLocalizedMessage() );
            ioe.initCause( ex );
            throw ioe;
        }
    }

    /**
     * This does the same masking as getSecuredFileContents, but reads from a URL and returns lines
     * through MBeanUtilities.tail with the given offset and size.
     */
    private String[] getSecuredUrl(URL data, long offset, long maxSize)
            throws IOException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            reader.setEntityResolver( new DefaultXconfSAXHandler() );

            /* XSLT identity with selective altering of secured values */
            StringWriter writer = new StringWriter();
            SAXTransformerFactory stf = (SAXTransformerFactory) XMLDumper.getTransformerFactory();
            TransformerHandler th = stf.newTransformerHandler(
                    new StreamSource( getClass().getClassLoader().getResourceAsStream( XSLT_RES_NAME ) ) );
            Transformer t = th.getTransformer();
            t.setParameter( "value", RESOURCE.getString( "8" ) );
            t.setParameter( "nameList", getSecuredRegex() );

            try (InputStream istream = data.openStream()) {
                t.transform( new SAXSource( reader, new InputSource( istream ) ), new StreamResult( writer ) );
            }

            return MBeanUtilities.tail( new BufferedReader( new StringReader( writer.toString() ) ), offset, maxSize,
                    true );
        } catch (Exception ex) {
            // Any failure, including a missing stylesheet or an unreadable URL, becomes an
            // IOException with the same message.
            throw new IOException( ex.getLocalizedMessage() );
        }
    }

    /**
     * Each pattern is wrapped in underscores and the results are joined with '|'. For example,
     * a\.b and .*\.x give _a\.b_|_.*\.x_, and an empty list gives an empty string.
     */
    private String getSecuredRegex() {
        /* Put the property names in a regex (e.g. _foo.bar_|_a.b_|_c.d_|_e.f_) that the XSL template can safely process */
        StringBuilder sb = new StringBuilder();
        boolean firstRun = true;
        for (String tmp : getSecuredProperties()) {
            if (!firstRun) {
                sb.append( '|' );
            } else {
                firstRun = false;
            }

            sb.append( '_' );
            sb.append( tmp );
            sb.append( '_' );
        }
        return sb.toString();
    }

    /* MBean introspection */

    @Override
    public MBeanNotificationInfo[] getNotificationInfo()
            throws IllegalArgumentException {
        // Exactly one notification type is advertised, the one applyPendingChanges emits.
        return new MBeanNotificationInfo[] {
            new MBeanNotificationInfo( new String[] { PROPMGR_MODIFIED_NOTIF_TYPE }, Notification.class.getName(),
                    RESOURCE.getString( "19" ) )
        };
    }

    /**
     * This thread runs addChildren once so that onStart does not wait for structconf discovery.
     */
    static final class AddChildrenThread
            extends Thread {
        /* Statics */
        static final AtomicInteger nAddChildrenThreads = new AtomicInteger();

        /* Members */
        final PropertiesManager propertiesManager;

        AddChildrenThread(PropertiesManager propertiesManager) {
            // A null group puts the thread in its creator's group, and a null Runnable makes the
            // overridden run() do the work. Names carry a counter, so the first thread is
            // …PropertiesManager$AddChildrenThread-1.
            super( (ThreadGroup) null, (Runnable) null, AddChildrenThread.class.getName() + '-'
                    + nAddChildrenThreads.incrementAndGet() );
            this.propertiesManager = propertiesManager;
        }

        @Override
        public void run() {
            // The call blocks on the manager lock if another synchronized operation is running.
            propertiesManager.addChildren();
        }
    }

    /**
     * Collect the properties of all properties editor children.
     **/
    @Override
    public Map<String, Map<String, String>> collectProperties()
            throws IOException {
        // A TreeMap keeps the keys sorted; if two children report the same key, putAll keeps the
        // later child's map.
        Map<String, Map<String, String>> props = new TreeMap<String, Map<String, String>>();
        for (PropertiesEditor child : children)
            props.putAll( child.collectProperties() );
        return props;
    }

    @Override
    public Map<String, String[]> collectPropertyFiles() throws IOException {
        // The map is keyed by each child's target path and sorted; the values are the lines from
        // each child's own viewFile.
        Map<String, String[]> files = new TreeMap<String, String[]>();
        for (PropertiesEditor child : children)
            files.put( child.getTargetFile(), child.viewFile() );
        return files;
    }

    @Override
    public Map<String, String> collectXconfFiles() throws Exception {

        Map<String, String> result = new HashMap<String, String>();
        // Here wt.home comes from WTProperties server properties, not from MBeanUtilities as
        // elsewhere in the class.
        String wthome = WTProperties.getServerProperties().getProperty( "wt.home" );

        Set<PreferencesHolder> prefSet = null;
        try {
            // Any load failure is logged and rethrown with the cause attached, so the whole
            // collection stops.
            prefSet = loadPreferences();
        } catch (Exception e1) {
            logger.error( "Unable to load configuration file for XConfPlugin xconfPluginConfig.xml " + e1 );
            throw new Exception( "Unable to load configuration file for XConfPlugin xconfPluginConfig.xml", e1 );
        }

        for (PreferencesHolder prefHolder : prefSet) {
            logger.debug( "Work with prefs:: " + prefHolder + " ::" );
            // Each preference's fileName is taken as relative to wt.home.
            File xconfFileInitial = new File( wthome + File.separator + prefHolder.fileName );
            // A single missing root file aborts the whole call, after printing to standard output;
            // results already gathered are discarded.
            if (!xconfFileInitial.exists()) {
                System.out.println( "File doesn't exist " + xconfFileInitial.getName() );
                throw new Exception( "Unable to load file from XConfPlugin configuration  " + xconfFileInitial.getName() );
            }

            // The gatherer follows references from the root xconf and skips the hrefs in
            // excludeList; it returns paths relative to wt.home.
            FilteredXconfGatherer xconfGatherer = new FilteredXconfGatherer( xconfFileInitial, null, prefHolder.excludeList );
            List<String> pathToAllRelatedXconf = xconfGatherer.findAllRelatedXconfs();

            for (String pathToXconf : pathToAllRelatedXconf) {
                File fileToWork = new File( wthome + File.separator + pathToXconf );
                // Blanking and digesting are applied to an in-memory DOM; the file on disk is not
                // written.
                Document doc = anonymizeXconfFile( fileToWork, prefHolder.blankList, prefHolder.anonymizeList );
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                StreamResult streamResult = new StreamResult( new StringWriter() );
                // An identity transformer serializes the changed DOM to text for the result map.
                transformer.transform( new DOMSource( doc ), streamResult );

                // The map is keyed by relative path, so if two preferences reach the same xconf,
                // the one processed later wins, in HashSet order.
                result.put( pathToXconf, streamResult.getWriter().toString() );
            }

        }

        return result;
    }

    public Set<PreferencesHolder> loadPreferences() throws Exception {
        // PreferencesHolder is an inner class, so a throwaway instance tied to this manager is
        // created just to run the loader; its sets stay null.
        return new PreferencesHolder().loadPreferences();
    }

    /**
     *
     * {@link PreferencesHolder} represents single xconf file from preferences, with instructions on how process it
     *
     */

    public class PreferencesHolder {
        String fileName; // xconf in question
        Set<String> blankList; // properties whose values should be blanked
        // /Configuration//AddToProperty[@name][@value] |
        // /Configuration//Property[@name][@value]
        Set<String> anonymizeList; // properties whose values should be digested
        Set<String> excludeList; // xconf files to be ignored:
        // Include/Exclude/ConfigurationRef[@xlink:href]

        public PreferencesHolder() {

        }

        /**
         * Each holder built here starts with empty, mutable sets, ready for the add methods.
         */
        public PreferencesHolder(String fileName2) {
            super();
            fileName = fileName2;
            blankList = new HashSet<>();
            anonymizeList = new HashSet<>();
            excludeList = new HashSet<>();
        }

        @Override
        public String toString() {
            // The dump shows all four fields, with a separator line after each holder.
            return "fileName= " + fileName + " \n blankList= " + blankList + " \n anonymizeList= " + anonymizeList
                    + " \n excludeList= " + excludeList + "" + "\n next********************* \n";
        }

        public void addToBlankList(String string) {
            blankList.add( string );

        }

        public void addToAnonymizeList(String string) {
            anonymizeList.add( string );
        }

        public void addToExcludeList(String string) {
            excludeList.add( string );
        }

        /**
         * The name has no leading slash, so getResource looks it up in this class's own package
         * directory.
         */
        public static final String CONFIG_NAME = "xconfPluginConfig.xml";

        /**
         *
         * <ul>
         * <li>load preferences from {@link #CONFIG_NAME}
         * <li>identify pairs of fileName and list of properties which should be anonymized or blanked out
         *
         * </ul>
         *
         * @return Set of {@link PreferencesHolder}
         * @throws Exception
         */
        public Set<PreferencesHolder> loadPreferences() throws Exception {
            Set<PreferencesHolder> pref = new HashSet<>();
            // getResource(...).getFile() must name a plain file on disk, and a missing resource
            // makes getResource return null before any parsing starts.
            Document doc = getXMLDocument( new File( getClass().getResource( CONFIG_NAME ).getFile() ) );

            XPath xPath = XPathFactory.newInstance().newXPath();

            // This relative path is evaluated from the document node, so the root element must be
            // Configuration, with Include elements at any depth below it.
            NodeList includeNodes = (NodeList) xPath.compile( "Configuration//Include[@file]" ).evaluate( doc,
                    XPathConstants.NODESET );

            for (int i = 0; i < includeNodes.getLength(); i++) {
                Node node = includeNodes.item( i );
                // Every matched Include carries a file attribute, as the [@file] predicate
                // guarantees.
                String fileName = node.getAttributes().getNamedItem( "file" ).getNodeValue();
                PreferencesHolder prefHold = new PreferencesHolder( fileName );

                // Blank and Anonymize paths are evaluated against the current Include node, so
                // each holder gets only the properties nested under its own Include.
                NodeList blankNodes = (NodeList) xPath.compile( "Blank//Property[@name]" ).evaluate( node,
                        XPathConstants.NODESET );

                for (int j = 0; j < blankNodes.getLength(); j++) {
                    prefHold.addToBlankList(
                            blankNodes.item( j ).getAttributes().getNamedItem( "name" ).getNodeValue() );
                }

                NodeList anonymizeNodes = (NodeList) xPath.compile( "Anonymize//Property[@name]" ).evaluate( node,
                        XPathConstants.NODESET );

                for (int j = 0; j < anonymizeNodes.getLength(); j++) {
                    prefHold.addToAnonymizeList(
                            anonymizeNodes.item( j ).getAttributes().getNamedItem( "name" ).getNodeValue() );
                }

                // There is no attribute predicate here, so every ConfigurationRef under Exclude
                // must carry xlink:href or the lookup below returns null.
                NodeList excludeNodes = (NodeList) xPath.compile( "Exclude//ConfigurationRef" ).evaluate( node,
                        XPathConstants.NODESET );

                for (int j = 0; j < excludeNodes.getLength(); j++) {
                    // The lookup by the literal name xlink:href works because the parser is not
                    // namespace-aware, so the prefixed name is the attribute's whole name.
                    prefHold.addToExcludeList( excludeNodes.item( j ).getAttributes().getNamedItem( "xlink:href" ).getNodeValue() );
                }

                // PreferencesHolder does not override equals, so two Include entries for the same
                // file stay as separate holders.
                pref.add( prefHold );

            }

            return pref;
        }
    }

    /* Helper classes and methods */

    private static Document getXMLDocument(File xmlFile) throws Exception {
        // The stream is closed by try-with-resources once parsing finishes or fails.
        try (InputStream istream = new BufferedInputStream( new FileInputStream( xmlFile ) )) {
            InputSource xmlStringSource = new InputSource( istream );

            DocumentBuilderFactory soFactory = new JAXPFactories().getDocumentBuilderFactory();
            // With namespaces off, prefixed names such as xlink:href stay plain attribute names,
            // which loadPreferences depends on.
            soFactory.setNamespaceAware( false );
            soFactory.setValidating( false );
            /* Security */
            soFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            soFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            soFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            DocumentBuilder soBuilder = soFactory.newDocumentBuilder();

            return soBuilder.parse( xmlStringSource );
        }

    }

    /**
     * Blank out and digest the values of the listed properties and return the resulting configuration as
     * {@link org.w3c.dom.Document DOM}.
     *
     * @param xmlFile
     *            the xconf file to read
     * @param blankList
     *            names of properties whose values should be blanked
     * @param anonymizeList
     *            names of properties whose values should be digested
     * @return the modified xml document
     * @exception Exception
     *                if a problem occurs
     */
    public Document anonymizeXconfFile(File xmlFile, Set<String> blankList, Set<String> anonymizeList) throws Exception {
        Document doc = getXMLDocument( xmlFile );
        XPath xPath = XPathFactory.newInstance().newXPath();

        // This selects Property and AddToProperty elements at any depth under Configuration.
        NodeList propertyNodes = (NodeList) xPath.compile( "//Configuration//*[local-name()='AddToProperty' or local-name()='Property']" )
                .evaluate( doc, XPathConstants.NODESET );

        for (int i = 0; i < propertyNodes.getLength(); i++) {
            Node node = propertyNodes.item( i );
            // Every selected element must have a name attribute, or getNamedItem returns null and
            // the next call throws.
            String name = node.getAttributes().getNamedItem( "name" ).getNodeValue();
            // Elements without a value attribute are skipped; only existing values are changed.
            if (blankList.contains( name )) {
                Node valueNode = node.getAttributes().getNamedItem( "value" );
                if (valueNode != null) {
                    valueNode.setNodeValue( "" );
                }
            }
            // The two checks are independent, so a name in both lists is blanked first and then
            // digested, which stores the digest of an empty string.
            if (anonymizeList.contains( name )) {
                Node valueNode = node.getAttributes().getNamedItem( "value" );
                if (valueNode != null) {
                    valueNode.setNodeValue( WADigestHelper.digest( valueNode.getNodeValue() ) );
                }

            }
        }

        // The same parsed Document is returned with its attribute values changed in place.
        return doc;
    }

}
