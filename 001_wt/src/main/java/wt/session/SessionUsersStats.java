package wt.session;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import javax.management.NotCompliantMBeanException;
import javax.sql.DataSource;

import wt.dataservice.DataServiceFactory;
import wt.httpgw.WTContextBeanHandler;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.jmx.ConnectionWrapper;
import wt.method.MethodContext;
import wt.method.MethodServerImpl;
import wt.method.RemoteMethodServer;
import wt.pds.StandardDataSource;
import wt.pom.WTConnection;

/**
 * MBean exposing per-node and cluster-wide active user lists and counts, plus a database count of
 * enabled accounts; it registers itself as soon as it is built.
 */
public final class SessionUsersStats
extends SelfAwareMBean
implements SessionUsersStatsMBean {
    private static final String[][] OBJECT_NAME_POSTFIX = {{"wt.subsystem", "Monitors"}, {"Name", "ActiveUsers"}}; 

    public SessionUsersStats()
    throws NotCompliantMBeanException {
        super(SessionUsersStatsMBean.class);
        // Registration happens inside the constructor, so every new instance becomes visible to
        // JMX before the caller gets it back.
        register();
    }

	
	public String[][] getObjectNameSuffix() {
	    return OBJECT_NAME_POSTFIX;
	}

    /**
     * Returns array of active users' names (it could be empty).
     * @see SessionUsersStatsMBean#getActiveUsers
     */
    @Override
    public String[] getActiveUsers() {
        String[] users = SessionUsers.getSessionUsers().getActiveUsers();
        // Sorts the returned array in place, so callers get names in natural String order.
        Arrays.sort(users);
        return users;
    }


    /**
     * Returns array of total active users' names across all nodes (it could be empty).
     * @see SessionUsersStatsMBean#getTotalActiveUsers
     */
    @Override
    public String[] getTotalActiveUsers() {
        String[] users = SessionUsers.getSessionUsers().getTotalActiveUsers();
        // A null total list is passed through unchanged rather than turned into an empty array, so
        // callers must handle null.
        if (users == null){
            return null;
        }
        Arrays.sort(users);
        return users;
    }


    /**
     * Returns number of active users.
     * @see SessionUsersStatsMBean#getActiveUserCount
     */
    @Override
    public int getActiveUserCount() {
        return SessionUsers.getSessionUsers().getActiveUserCount();
    }

    /**
     * Returns number of total active users across all nodes.
     * @see SessionUsersStatsMBean#getTotalActiveUserCount
     */
    @Override
    public int getTotalActiveUserCount() {
        return SessionUsers.getSessionUsers().getTotalActiveUserCount();
    }

    /**
     * Returns number of non-disabled user accounts in the system.
     * @see SessionUsersStatsMBean#getUserAccountCount
     */
    @Override
    public int getUserAccountCount() throws Exception {
        // Each resource is closed in reverse order of opening; closing the connection wrapper from
        // the pool path releases the context rather than the pooled connection.
        try (Connection pc = getConnection()) {
            try(PreparedStatement pstmt = pc.prepareStatement
                        ("select count(1) from WTUser where disabled=0")) {
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt (1);
                    }
                }
            }
        }
        // Reached only when the count query yields no row.
        return 0;
    }

    /**
     * Returns connection to the database.
     * <p>
     * <BR><B>Supported API: </B> false
     * @see Connection
     */
    private static Connection getConnection()
    throws Exception {
        // Inside a ready method server the connection comes from the POM pool; otherwise it comes
        // from the default data source.
        return RemoteMethodServer.ServerFlag && MethodServerImpl.isReady() ? getConnectionFromPOMPool() :
                ((StandardDataSource)DataServiceFactory.getDefault().get(DataSource.class)).getConnection();
    }

    private static Connection getConnectionFromPOMPool ()
    throws Exception {
        // The handler is created before the connection is taken so that it can be destroyed on
        // failure and on close.
        final WTContextBeanHandler wtContext = new WTContextBeanHandler();  //clean up wt context to safely acquire connection
        try {
            final WTConnection wtPomConnection = (WTConnection)MethodContext.getContext().getConnection();
            Connection pc = wtPomConnection.getConnection();
            return new ConnectionWrapper (pc) {
                // don't close this. Return the pom connection back to pool
                @Override
                public final void close() {
                    // Only the context is destroyed here; the underlying pooled connection is
                    // deliberately not closed.
                    wtContext.destroy();
                }
            };
        } catch (Throwable t) {
            // On any failure the context is destroyed before rethrowing, so it is not left behind.
            wtContext.destroy();
            throw t;
        }
    }
}
