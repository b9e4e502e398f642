package wt.pds.postgreSQL;

import java.beans.PropertyChangeEvent;

import org.apache.log4j.Logger;

import wt.introspection.ClassInfo;
import wt.log4j.LogR;
import wt.pds.StatementParameter;
import wt.pds.StatementParameterFactory;
import wt.pds.pdsResource;
import wt.pom.WTConnection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Statement parameters of a PostgreSQL datastore. Arrays are bound as SQL arrays built on the
 * connection when they are bound, by the name of their element type (varchar, numeric,
 * timestamp, ...), so no type has to be looked up when a connection opens.
 */
public class PostgreSQLStatementParameterFactory extends StatementParameterFactory {
    private static final String RESOURCE = "wt.pds.pdsResource";
    private static final Logger LOGGER = LogR.getLogger("wt.pds.statementParameter");

    public PostgreSQLStatementParameterFactory() {
    }

    public StatementParameter newStructStatementParameter(String sName, Object oStruct)
        throws WTPropertyVetoException {
        // Structs are never supported here: the call always vetoes, naming the parameter, with the
        // struct as the event's new value.
        throw new WTPropertyVetoException(RESOURCE, pdsResource.STRUCT_NOT_SUPPORTED, new Object[] { sName },
                new PropertyChangeEvent(this, "struct", null, oStruct));
    }

    public StatementParameter newArrayStatementParameter(String sName, Object oStructs)
        throws WTPropertyVetoException {
        // sName is the element type name later handed to createArrayOf, e.g. "varchar".
        return new PostgreSQLArrayStatementParameter(sName, oStructs);
    }

    /** The start value is not used: a PostgreSQL array is bound whole. */
    public StatementParameter newArrayStatementParameter(String sName, Object oStructs, String sInitValue)
        throws WTPropertyVetoException {
        // sInitValue is ignored.
        return new PostgreSQLArrayStatementParameter(sName, oStructs);
    }

    protected void initializeStruct(WTConnection conn, ClassInfo cinfo) throws WTException {
        // Nothing is done and nothing is cached per connection, because arrays are built by type
        // name when bound.
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("initializeStruct(): nothing to register on PostgreSQL for " + cinfo.getClassname());
    }

    protected void initializeArray(WTConnection conn, ClassInfo cinfo) throws WTException {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("initializeArray(): nothing to register on PostgreSQL for " + cinfo.getClassname());
    }
}
