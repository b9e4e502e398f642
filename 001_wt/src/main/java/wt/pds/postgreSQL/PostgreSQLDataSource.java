package wt.pds.postgreSQL;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import wt.dataservice.DSProperties;
import wt.pds.StandardDataSource;

/**
 * Single shared data source whose JDBC URL is built from the DSProperties settings.
 */
public class PostgreSQLDataSource extends StandardDataSource {

    private static final PostgreSQLDataSource DATASOURCE = new PostgreSQLDataSource();

    public static PostgreSQLDataSource getDataSource() {
        return DATASOURCE;
    }

    @Override
    public String getURL() {
        // The port segment is omitted when the port is empty, giving URL//host/database.
        return DSProperties.JDBC_URL + "//" + DSProperties.JDBC_HOST +
                (DSProperties.JDBC_PORT.length() > 0 ?
                 ":" + DSProperties.JDBC_PORT : "") +
                "/" + DSProperties.JDBC_DATABASE;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return byteaBlobNulls(super.getConnection(), Connection.class, null);
    }

    /**
     * The connection, and the statements made from it (which give it back as their connection),
     * bind a null of Types.BLOB as a null of bytea, the type of the blob columns: the driver binds
     * it as the oid of a large object, which PostgreSQL does not assign to a bytea column.
     */
    private static <T> T byteaBlobNulls(final Object target, Class<T> type, final Connection connection) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (connection != null && method.getName().equals("getConnection")) {
                    return connection;
                }
                if (method.getName().equals("setNull") && args.length == 2 && args[1].equals(Types.BLOB)) {
                    args[1] = Types.LONGVARBINARY;
                }
                Object result;
                try {
                    result = method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                return connection == null && result instanceof Statement ?
                       byteaBlobNulls(result, method.getReturnType(), (Connection) proxy) : result;
            }
        }));
    }
}
