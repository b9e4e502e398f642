/*
 * Stores a persistable record that ties a line number to a required part master and an optional
 * view. The composite unique key on line number value, part key id and view key id means a given
 * line number can be published only once per part and view pair. Instances come from
 * newPublishedLineNumber, which builds the object and then runs initialize. readVersion restores
 * the four stored fields in one fixed stream order.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.InvalidAttributeException;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.util.WTException;
import wt.vc.views.ViewReference;

/**
 * Line number goes to column B and view to column C. The part link is a required foreign key to
 * WTPartMaster. The composite unique key rejects a second row with the same line number value,
 * part id and view id. Changing only the view id lets both rows exist.
 */
@GenAsPersistable(
    versions = -4447588532229415671L,
    tableProperties = @TableProperties(
        compositeUnique1 = "lineNumber.value+partReference.key.id+view.key.id",
        oracleTableSize = OracleTableSize.HUGE
    ),
    properties = {
        @GeneratedProperty(
            name = "lineNumber",
            type = LineNumber.class,
            constraints = @PropertyConstraints(
                required = true
            ),
            columnProperties =  @ColumnProperties(
                columnName = "B"
            )
        ),
        @GeneratedProperty(
            name = "view",
            type = ViewReference.class,
            columnProperties = @ColumnProperties(
                columnName = "C"
            ),
            supportedAPI = SupportedAPI.PUBLIC
        ),
    },
    foreignKeys = {
        @GeneratedForeignKey(
            myRole = @MyRole(
                name = "thePublishedLineNumber",
                cardinality = Cardinality.ONE
            ),
            foreignKeyRole = @ForeignKeyRole(
                name = "part",
                type = WTPartMaster.class,
                supportedAPI = SupportedAPI.PUBLIC,
                constraints = @PropertyConstraints(
                    required = true
                )
            )
        )
    }
)

public final class PublishedLineNumber 
    extends _PublishedLineNumber {
    
    static final long serialVersionUID = 1L;
    
    /**
      * Factory method to create a new PublishedLineNumber instance.
      * This method should be used by clients instead of new.
      * @return PublishedLineNumber
      * @throws WTException
      */ 
    public static PublishedLineNumber newPublishedLineNumber()  throws WTException {
        // The instance is built first and initialized second, so initialize always runs on a fully
        // constructed object before the caller sees it.
        PublishedLineNumber instance = new PublishedLineNumber();
        instance.initialize();
        return instance;
    }
    
    // Does nothing, so a new instance keeps whatever field defaults it starts with.
    protected void initialize() throws WTException {
    }
    
    /**
     * Required property values are not checked here.
     */
    public void checkAttributes() throws InvalidAttributeException {
    }

    // Returns null instead of a display identity, so callers must handle a null result.
    @Override
    public String getIdentity() {
        return null;
    }

    // Returns null for the type as well, with the same caller obligation as getIdentity.
    @Override
    public String getType() {
        return null;
    }

    @Override
    boolean readVersion_4447588532229415671L(ObjectInput in, long version, boolean doInherited) throws IOException, ClassNotFoundException {
        // The four fields are read in this exact order. Reordering these reads would assign
        // objects to the wrong fields or fail with ClassCastException.
        lineNumber = (LineNumber)in.readObject();
        partReference = (ObjectReference)in.readObject();
        thePersistInfo = (PersistInfo)in.readObject();
        view = (ViewReference)in.readObject();
        return true;
    }
}
