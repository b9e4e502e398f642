package wt.pds;

import java.io.IOException;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import wt.fc.LobLocator;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.TableInfo;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.DatastoreException;
import wt.pom.WTConnection;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Writes again, in the current layout, the blobbed objects that were read in an older layout. The
 * reader of a blob calls preBlobDecode before decoding it; an object that finds an old layout calls
 * requestRewrite; the reader then asks isRewriteNeeded and hands the object to rewrite. Rewrites
 * asked while a top level object is read (between preTopLevelObjectRead and
 * postTopLevelObjectRead) are written when that read ends, otherwise at once, on the connection of
 * the method context.
 */
public final class BlobRewriter {

    private static final Logger LOGGER = LogR.getLogger("wt.pds.blobRewrite");
    /**
     * A private key object, so no other code can read or overwrite this flag in the method
     * context.
     */
    private static final Object ENABLED_KEY = new Object();
    private static final boolean ENABLED_DEFAULT;
    private static final String ID_ATTRIBUTE = "thePersistInfo.theObjectIdentifier.id";

    static {
        // The flag defaults to on when the property file cannot be read. It is read once, at class
        // load.
        boolean enabled = true;
        try {
            enabled = WTProperties.getLocalProperties().getProperty("wt.pds.blobRewriteEnabled", true);
        } catch (IOException e) {
            LOGGER.error("Cannot read wt.pds.blobRewriteEnabled", e);
        }
        ENABLED_DEFAULT = enabled;
    }

    /**
     * Each thread keeps its own flag, nesting depth and pending rewrites, so reads on different
     * threads never share a queue.
     */
    private static final ThreadLocal<State> STATE = new ThreadLocal<State>() {
        @Override
        protected State initialValue() {
            return new State();
        }
    };

    private static final class State {
        boolean rewriteNeeded;
        int topLevelDepth;
        final List<Rewrite> pending = new ArrayList<Rewrite>();
    }

    /** One rewrite: the columns of the row of an object to set. */
    private interface Rewrite {
        void write(WTConnection connection) throws WTException;
    }

    private BlobRewriter() {
    }

    public static boolean isRewriteEnabledForCurrentMethodContext() {
        MethodContext context = currentContext();
        Object enabled = context == null ? null : context.get(ENABLED_KEY);
        // A Boolean put in the method context overrides the property. No context or any other
        // value falls back to the default.
        return enabled instanceof Boolean ? ((Boolean) enabled).booleanValue() : ENABLED_DEFAULT;
    }

    public static void setRewriteEnabledForCurrentMethodContext(boolean enabled) {
        MethodContext context = currentContext();
        // Without a method context the setting is dropped, and later checks use the default.
        if (context != null) {
            context.put(ENABLED_KEY, Boolean.valueOf(enabled));
        }
    }

    private static MethodContext currentContext() {
        try {
            // A missing method context shows up as a RuntimeException here; it is turned into null
            // for the callers above.
            return MethodContext.getContext();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Called before a blob is decoded: no rewrite is asked for it yet. */
    public static void preBlobDecode() {
        STATE.get().rewriteNeeded = false;
    }

    /** Asks that the blob being decoded be written again. */
    public static void requestRewrite() {
        STATE.get().rewriteNeeded = true;
    }

    /** @return true if the blob decoded last was asked to be written again */
    public static boolean isRewriteNeeded() {
        return STATE.get().rewriteNeeded;
    }

    public static void preTopLevelObjectRead() {
        STATE.get().topLevelDepth++;
    }

    /** Writes the rewrites asked during the read of the top level object. */
    public static void postTopLevelObjectRead() throws DatastoreException {
        State state = STATE.get();
        // The depth never goes below zero, so an unmatched call still flushes.
        if (state.topLevelDepth > 0) {
            state.topLevelDepth--;
        }
        // Only the end of the outermost read writes; nested reads keep queuing.
        if (state.topLevelDepth == 0) {
            flush(state);
        }
    }

    /** Writes the encoded text of the object into the column of the object's row. */
    public static void rewrite(final String columnName, final String text, final Persistable object)
            throws DatastoreException {
        add(new Rewrite() {
            public void write(WTConnection connection) throws WTException {
                update(connection, object, columnName + " = ?", text, null);
            }
        });
    }

    /**
     * Moves an object too large for its text column into the inline blob column of the object's
     * row, and clears the text column.
     */
    public static void rewrite(final String columnName, final String inlineColumnName, final Serializable value,
            final Persistable object) throws DatastoreException {
        add(new Rewrite() {
            public void write(WTConnection connection) throws WTException {
                try {
                    // The value is encoded when the write runs, not when the rewrite is asked.
                    byte[] bytes = PDSEncoder.encodeAsStream(value).toByteArray();
                    update(connection, object, columnName + " = NULL, " + inlineColumnName + " = ?", null, bytes);
                } catch (IOException e) {
                    throw new DatastoreException(e);
                }
            }
        });
    }

    /** Writes the object into the LOB the locator addresses. */
    public static void rewrite(final LobLocator locator, final Serializable value, final Persistable object)
            throws DatastoreException {
        add(new Rewrite() {
            public void write(WTConnection connection) throws WTException {
                connection.getPds().setObjectAsLob(connection, locator, value);
            }
        });
    }

    private static void add(Rewrite rewrite) throws DatastoreException {
        State state = STATE.get();
        state.pending.add(rewrite);
        // The request has been taken, so the next blob decoded starts without one.
        state.rewriteNeeded = false;
        if (state.topLevelDepth == 0) {
            flush(state);
        }
    }

    private static void flush(State state) throws DatastoreException {
        if (state.pending.isEmpty()) {
            return;
        }
        // The queue is copied and cleared before writing. If one write throws, the rest of this
        // batch are dropped and not kept for a later flush.
        List<Rewrite> rewrites = new ArrayList<Rewrite>(state.pending);
        state.pending.clear();
        try {
            // Unlike currentContext, this call is unguarded: with no method context, the exception
            // is wrapped below as a DatastoreException.
            WTConnection connection = (WTConnection) MethodContext.getContext().getConnection();
            for (Rewrite rewrite : rewrites) {
                rewrite.write(connection);
            }
        } catch (DatastoreException e) {
            throw e;
        } catch (Exception e) {
            throw new DatastoreException(e);
        }
    }

    private static void update(WTConnection connection, Persistable object, String assignments, String text, byte[] bytes)
            throws WTException {
        ClassInfo info = WTIntrospector.getClassInfo(object.getClass());
        TableInfo table = DatabaseInfoUtilities.getBaseTableInfo(info);
        ColumnDescriptor id = table.getColumnDescriptor(ID_ATTRIBUTE);
        // The assignments hold at most one parameter, so the id is parameter 1 or 2. For example,
        // with text set, the text is 1 and the id is 2.
        String sql = "UPDATE " + table.getTablename() + " SET " + assignments + " WHERE " + id.getColumnName() + " = ?";
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Rewrite=" + sql + "; object=" + object);
        }
        PreparedStatement statement = null;
        boolean failed = true;
        try {
            statement = connection.prepareStatement(sql);
            int index = 1;
            if (text != null) {
                statement.setString(index++, text);
            } else if (bytes != null) {
                statement.setBytes(index++, bytes);
            }
            statement.setLong(index, PersistenceHelper.getObjectIdentifier(object).getId());
            statement.executeUpdate();
            failed = false;
        } catch (SQLException e) {
            throw new DatastoreException(e, sql);
        } finally {
            if (statement != null) {
                // The failure flag tells the connection whether the statement ended in an error.
                connection.freeStatement(sql, statement, failed);
            }
        }
    }
}
