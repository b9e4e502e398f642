package wt.pds;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import wt.fc.LobLocator;
import wt.fc.ObjectIdentifier;
import wt.pom.DatastoreException;
import wt.pom.WTConnection;

/**
 * Base of the LOB handlers of a datastore: LOBs are read and written as in a binary column of the
 * row (see InlineBinaryStreamLobHandler), and a datastore overrides what it writes differently.
 * While the rows of a batch insert get their LOBs written, the LOBs of those rows are cached for
 * the thread (see findLocator).
 */
public abstract class AbstractLobHandler extends InlineBinaryStreamLobHandler {

    /**
     * Per-thread map from key(id, locator) to a Blob or to bytes. It is null outside
     * buildLobLocatorCache and clearLobLocatorCache, so findLocator then queries each row.
     */
    private static final ThreadLocal<Map<String, Object>> LOCATOR_CACHE = new ThreadLocal<Map<String, Object>>();

    protected AbstractLobHandler() {
    }

    /**
     * Reads, in one query per LOB attribute, the LOBs of the rows of a batch just inserted, and
     * caches them for the thread until clearLobLocatorCache, so that writing their content needs no
     * query per row.
     *
     * @param skip the length of the class name prefix ("classname.") of the keys of the lob map
     * @param lobMap the LOB attributes (full attribute name to locator) of the class
     * @param statements the statements of the rows of the batch
     */
    public static void buildLobLocatorCache(WTConnection connection, Class businessClass, int skip, Map lobMap,
            WTPreparedStatement[] statements) throws DatastoreException {
        Map<String, Object> cache = new HashMap<String, Object>();
        // Set before any query. With no LOB rows, or after a failed query, the thread keeps an
        // empty or partial cache until clearLobLocatorCache.
        LOCATOR_CACHE.set(cache);
        StringBuilder ids = new StringBuilder();
        int count = 0;
        for (WTPreparedStatement statement : statements) {
            ObjectIdentifier oid = statement == null ? null : statement.getLobOid();
            if (oid != null) {
                // One placeholder per statement that has a LOB oid; three such statements give
                // "?,?,?". Null statements and statements without an oid are skipped here and in
                // the binding loop, so placeholders and bound ids stay in the same order.
                ids.append(count++ == 0 ? "" : ",").append('?');
            }
        }
        // No LOB rows: the empty cache stays set, so findLocator queries each row itself.
        if (count == 0) {
            return;
        }
        for (Object entry : lobMap.entrySet()) {
            LobLocator template = (LobLocator) ((Map.Entry) entry).getValue();
            if (template == null) {
                continue;
            }
            // Selects the key as well as the column so that each row can be stored under its own
            // id.
            String sql = "SELECT " + template.getPrimaryKeyName() + ", " + template.getColumnName() + " FROM "
                    + template.getTableName() + " WHERE " + template.getPrimaryKeyName() + " IN (" + ids + ")";
            PreparedStatement select = null;
            ResultSet resultSet = null;
            // Stays true unless every row was read, so freeStatement learns whether the statement
            // failed.
            boolean failed = true;
            try {
                select = connection.prepareStatement(sql);
                int index = 1;
                for (WTPreparedStatement statement : statements) {
                    ObjectIdentifier oid = statement == null ? null : statement.getLobOid();
                    if (oid != null) {
                        select.setLong(index++, oid.getId());
                    }
                }
                resultSet = select.executeQuery();
                // A binary column (PostgreSQL's bytea) holds the bytes themselves, not a LOB.
                boolean bytes = resultSet.getMetaData().getColumnType(2) == java.sql.Types.BINARY;
                while (resultSet.next()) {
                    // Ids that return no row get no entry, so findLocator queries those rows
                    // again.
                    cache.put(key(resultSet.getLong(1), template), bytes ? resultSet.getBytes(2) : resultSet.getBlob(2));
                }
                failed = false;
            } catch (SQLException e) {
                throw new DatastoreException(e, sql);
            } finally {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                } catch (SQLException e) {
                    // A failed close only marks the statement failed; it does not hide an
                    // exception already being thrown.
                    failed = true;
                }
                if (select != null) {
                    connection.freeStatement(sql, select, failed);
                }
            }
        }
    }

    public static void clearLobLocatorCache() {
        LOCATOR_CACHE.remove();
    }

    /**
     * Table T, column C and id 42 give "T.C.42". The same row under another column gets another
     * key.
     */
    private static String key(long id, LobLocator locator) {
        return locator.getTableName() + "." + locator.getColumnName() + "." + id;
    }

    /**
     * @return the LOB (java.sql.Blob, or the bytes of a binary column) of the row and column the locator addresses, or null if the
     *         row has none
     */
    protected Object findLocator(WTConnection connection, LobLocator locator) throws DatastoreException {
        Map<String, Object> cache = LOCATOR_CACHE.get();
        String cacheKey = key(locator.getObjectIdentifier().getId(), locator);
        // Uses containsKey rather than a null test, so a cached null column is returned without a
        // query.
        if (cache != null && cache.containsKey(cacheKey)) {
            return cache.get(cacheKey);
        }
        String sql = "SELECT " + locator.getColumnName() + " FROM " + locator.getTableName() + " WHERE "
                + locator.getPrimaryKeyName() + " = ?";
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        boolean failed = true;
        try {
            statement = connection.prepareStatement(sql);
            statement.setLong(1, locator.getObjectIdentifier().getId());
            resultSet = statement.executeQuery();
            boolean bytes = resultSet.getMetaData().getColumnType(1) == java.sql.Types.BINARY;
            // With no row the result is null, not an exception.
            Object blob = resultSet.next() ? (bytes ? resultSet.getBytes(1) : resultSet.getBlob(1)) : null;
            failed = false;
            return blob;
        } catch (SQLException e) {
            throw new DatastoreException(e, sql);
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException e) {
                failed = true;
            }
            if (statement != null) {
                connection.freeStatement(sql, statement, failed);
            }
        }
    }


}
