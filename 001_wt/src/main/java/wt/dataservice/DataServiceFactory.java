package wt.dataservice;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.util.WTProperties;

/**
 * Gives the datastore in use (named by DSProperties.DATASTORE) and the data services made for it:
 * a service is looked up in the application context services by its class, with the datastore
 * as the requestor, so each datastore kind registers its own implementation.
 */
public class DataServiceFactory implements ApplicationContextChild {

    private static final Logger logger = LogR.getLogger(DataServiceFactory.class.getName());
    private static DataServiceFactory defaultFactory;

    private final Datastore datastore;
    private final Datastore[] otherDatastores;
    private ApplicationContext applicationContext;

    protected DataServiceFactory(Datastore datastore, Datastore[] otherDatastores) {
        this.datastore = datastore;
        this.otherDatastores = otherDatastores;
    }

    /**
     * The method is synchronized so that concurrent first callers build only one factory, which is
     * then never replaced.
     */
    public static synchronized DataServiceFactory getDefault() {
        if (defaultFactory == null) {
            List<Datastore> others = new ArrayList<Datastore>();
            try {
                String names = WTProperties.getLocalProperties().getProperty("wt.db.otherDataStores", "");
                // Names are split on commas and spaces, and empty tokens are dropped: "Oracle,
                // DB2" gives two names.
                for (StringTokenizer st = new StringTokenizer(names, ", "); st.hasMoreTokens();) {
                    String name = st.nextToken();
                    // The datastore in use is not listed again among the others, whatever its
                    // case.
                    if (!name.equalsIgnoreCase(DSProperties.DATASTORE)) {
                        others.add(newDatastore(name));
                    }
                }
            } catch (java.io.IOException e) {
                // Unreadable properties leave the list of other datastores empty but still build
                // the factory.
                logger.error("Cannot read wt.db.otherDataStores", e);
            }
            // An unknown datastore name throws out of here and leaves defaultFactory null, so the
            // next call tries again.
            defaultFactory = new DataServiceFactory(newDatastore(DSProperties.DATASTORE),
                    others.toArray(new Datastore[others.size()]));
        }
        return defaultFactory;
    }

    private static Datastore newDatastore(String name) {
        try {
            // The name must be the simple name of a Datastore class in this package that has a
            // no-argument constructor: "DB2" loads wt.dataservice.DB2; a class of another kind
            // gives a ClassCastException.
            return (Datastore) Class.forName(Datastore.class.getPackage().getName() + "." + name).getDeclaredConstructor()
                    .newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Unknown datastore \"" + name + "\"", e);
        }
    }

    public Datastore getDatastore() {
        return datastore;
    }

    /** @return the other datastores whose data may be read, never null */
    public Datastore[] getOtherDatastores() {
        // A copy is returned so that callers cannot change the array this factory holds.
        return otherDatastores.clone();
    }

    /** @return the implementation of the service for the datastore in use */
    public Object get(Class serviceClass) {
        return get(serviceClass, null);
    }

    /** @return the implementation of the service for the datastore in use, chosen by the selector */
    public Object get(Class serviceClass, String selector) {
        ApplicationContextServices services = ApplicationContextFactory.getDefaultApplicationContextServices();
        // The datastore is the requestor, so the implementation registered for this datastore kind
        // is chosen; a null selector asks for the default one.
        return services.getService(this, datastore, serviceClass, selector);
    }

    @Override
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
