package wt.pds;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;

import oracle.sql.BLOB;

import wt.dataservice.DatastoreUtilities;
import wt.fc.LobLocator;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pom.DBProperties;

/**
 * This class is used with Oracle databases to make callable statement calls.
 * Some calls need to be handled differently for Oracle.
 */
public class OracleWTCallableStatement extends WTCallableStatement {

    public OracleWTCallableStatement(){}
    
    public OracleWTCallableStatement(PreparedStatement stmt, Hashtable classesNotInstalled){
       super(stmt, classesNotInstalled);
    }
    
    public void setBytes(String attrName, byte[] b) throws SQLException {
        String fullAttrName = getFullAttrName(attrName);
		idx = findColumn(fullAttrName);
		// skip is checked after findColumn, which may set it.
		if (skip) {
			return;
		}
		if (idx > 0) {
			// Null or empty bytes are stored as a NULL BLOB. Otherwise an empty BLOB is bound, and
			// the bytes are kept in the lob map under the full attribute name to be written later.
			if (b == null || b.length == 0) {
				stmt.setNull(idx, Types.BLOB);
			}  
            else {
				BLOB blob = BLOB.empty_lob();
				stmt.setBlob(idx, blob);
				getLobMap().put(fullAttrName, b);
			}  
		}
    }
  
    /**
     * If the "wt.pom.truncateDate" property is enabled then this method
     * will truncate the java.sql.Date object passed in by removing the
     * trailing hours, minuts, seconds, and milliseconds. This is done
     * so that when writting into the database the system will behave
     * consistantly acoss platform/database types.
     */
    public void setDate(String attrName, Date d) throws SQLException {
        //Check the property to see if truncation should be done
        if(DBProperties.PDS_TRUNCATE_DATE){
            //only truncate the date if it is not null
            if(d != null){
                // Drops the time of day so that stored dates behave the same on every platform. A
                // null date is passed on unchanged.
                long time = DatastoreUtilities.truncateToDate(d.getTime());
                d = new Date(time);
            }
        }
        super.setDate(attrName, d);
    }
    
    public void setObject(String attrName, Object o) throws SQLException {
        String fullAttrName = getFullAttrName(attrName);
		idx = findColumn(fullAttrName);
		if (skip) {
			return;
		}
		if (idx > 0) {
			// Only null maps to NULL here. Any other object is kept in the lob map to be written
			// later.
			if (o == null) {
				stmt.setNull(idx, Types.BLOB);
			}  
            else {
				BLOB blob = BLOB.empty_lob();
				stmt.setBlob(idx, blob);
				getLobMap().put(fullAttrName, o);
			}  
		}  
     }
    
    
    public void setLobLocator(String attrName, LobLocator lobLocator) throws SQLException {
    	
        // Unlike setBytes, skip is checked before findColumn.
        if(skip)
        {
            return;
        }
        
        String fullAttrName = getFullAttrName(attrName);
        
        idx = findColumn(fullAttrName);
        if (idx > 0) {
            BLOB b =  BLOB.empty_lob();
            stmt.setBlob(idx, b);
        }
        
        LobLocator lobLoc = lobLocator;
        
        // A null locator is replaced with a new one so the fields below can still be set. That
        // instance is then never returned.
        if (lobLoc == null) {
            lobLoc = new LobLocator();
        }
        
        
        try {
            ClassInfo ci = WTIntrospector
            .getClassInfoByAttribute(fullAttrName);
            
            // The primary key column is the column of the object identifier id in the base table.
            ColumnDescriptor persistCd  = ci.getDatabaseInfo().getBaseTableInfo().getColumnDescriptor("thePersistInfo.theObjectIdentifier.id");
            
            String name = getDescriptorName(ci,fullAttrName);
            ColumnDescriptor cd = ci.getDatabaseInfo()
    		.getBaseTableInfo().getColumnDescriptor(name);
            
            lobLoc.setPrimaryKeyName(persistCd.getColumnName());
			lobLoc.setAttributeName(name);
			lobLoc.setColumnName(cd.getColumnName());    	
	    
			lobLoc.setTableName(ci.getDatabaseInfo().getBaseTableInfo().getTablename());
			// The locator points at the base table row of topObject, which must be a Persistable.
			lobLoc.setObjectIdentifier(PersistenceHelper.getObjectIdentifier((Persistable) topObject));
        
        }
        catch (WTIntrospectionException exp) {
        	// Introspection failures are reported as an SQLException carrying only the message.
        	throw new java.sql.SQLException(exp.getLocalizedMessage());
        }     
    }
}
