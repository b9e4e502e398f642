/*
 * Passes select building and row building to one of several ResultBuilders. The builder is chosen
 * for each row by the integer in the row's first column, which is looked up in a map from that
 * integer to a builder. createItemResultSets must run on a row before the current builder is used,
 * and build calls it itself. Externalization writes a version number, then the superclass state,
 * then the component flag. Reading chooses the layout by version, and for older versions read
 * through a PDSObjectInput it requests a rewrite in the current layout. The offset, current index
 * and map are transient and are cleared by reset.
 */
package wt.pds;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class CompoundResultBuilder
    extends AbstractCompoundResultBuilder
    implements Externalizable
{
    private static final String RESOURCE =
        "wt.pds.pdsResource";
    private static final String CLASSNAME =
        CompoundResultBuilder.class.getName();

    // This is the index of the column used to store
    // the result type.
    private transient int itemStartOffset = 0;
    /**
     * Holds the integer read from column 1 of the latest row, which is the key of the builder now
     * in use.
     */
    private transient int currentIndex = 0;
    /**
     * Not serialized and created lazily by getPrefixToResultBuilderMap, so it must be filled again
     * before rows are built.
     */
    private transient HashMap<Integer, ResultBuilder> prefixToResultBuilder;

    /**
     * The only state of this class that is externalized, written after the superclass state.
     */
    private boolean component = false;

    static final long serialVersionUID = 1;

    // encoding:
    // 	boolean - component
    public static final long EXTERNALIZATION_VERSION_UID =
        3011511161568160996L;

    // Old format that wrote only the component boolean.
    protected static final long OLD_FORMAT_VERSION_UID = 553424964872073793L;

    private static final int INDEX_OFFSET = 1;

    // Externalization writes:
    // 	long version UID
    // 	super
    // 	component boolean
    public void writeExternal( ObjectOutput oo )
        throws IOException
    {
        // The version comes first so readExternal can choose the layout before reading anything
        // else.
        oo.writeLong( EXTERNALIZATION_VERSION_UID );
        super.writeExternal( oo );
        oo.writeBoolean(component);
    }

    public void readExternal( ObjectInput oi )
        throws IOException, ClassNotFoundException
    {
        readVersion( this  , oi, oi.readLong(), false, false );
    }

    /**
     * The current version reads the superclass state and the flag, then returns without requesting
     * a rewrite. Version -4524600326748560108L reads only the superclass state. Every other
     * version goes to readOldVersion.
     */
    protected boolean readVersion( CompoundResultBuilder target
                                 , ObjectInput oi
                                 , long version
                                 , boolean inner
                                 , boolean local )
        throws IOException, ClassNotFoundException
    {
        if ( version == EXTERNALIZATION_VERSION_UID )
        {
            return readVersion3011511161568160996L( oi, version, local );
        }
        boolean ret = false;
        if( version == -4524600326748560108L )
        {
            ret = readVersion_4524600326748560108L( oi, version, local );
        }
        else
        {
            ret = readOldVersion( oi, version, inner, local );
        }

        // Old formats are rewritten in the current format.
        if(oi instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }

        return ret;
    }

    /**
     * OLD_FORMAT_VERSION_UID streams hold only the boolean and no superclass state. Any other
     * version goes to the superclass reader unless local is set, in which case it is rejected.
     * When that read succeeds and the read is not inner, a second version number follows except
     * after -8582518937395500529L. The second number is read with local set, so an unknown second
     * version throws instead of being read again.
     */
    private boolean readOldVersion( ObjectInput oi
                                  , long version
                                  , boolean inner
                                  , boolean local )
        throws IOException, ClassNotFoundException
    {
        boolean ret = true;
        if ( version == OLD_FORMAT_VERSION_UID )
        {
            //only a boolean so no need for another version method
            component = oi.readBoolean();
        }
        else if( local )
        {
            throw new InvalidClassException( CLASSNAME, "Local class not compatible:"
                                                      + " stream classdesc externalizationVersionUID=" +
                                                        version + " local class externalizationVersionUID=" +
                                                        EXTERNALIZATION_VERSION_UID );
        }
        else
        {
            //This is the initial externalization format
            ret = super.readVersion( this, oi, version, false, false );
            if( ret && !inner && version != -8582518937395500529L )
            {
                readVersion( this, oi, oi.readLong(), false, true );
            }
        }
        return ret;
    }

    public int getItemStartOffset() {
        return itemStartOffset;
    }

    public void setItemStartOffset(int start) {
        this.itemStartOffset = start;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public boolean isComponent() {
        return component;
    }

    public void setComponent(boolean b)
        throws WTPropertyVetoException
    {
        this.component = b;
    }

    /**
     * Clears the per-query state so the builder can be reused. The component flag is kept.
     */
    public void reset()
    {
        super.reset();
        this.itemStartOffset = 0;
        this.currentIndex = 0;
        this.prefixToResultBuilder = null;
    }

    /**
     * Relies on a current result builder being set before it is called.
     */
    public String buildSelect(Vector selectList,
                              Vector unfilteredOids)
        throws PersistenceException
    {
         // Builder will append the result type as the first column.
        return getCurrentResultBuilder().buildSelect(selectList,
                                                     unfilteredOids);
    }

    public String buildEmptyAggregateSelect()
        throws WTException
    {
         // Builder will append the result type as the first column.
        return getCurrentResultBuilder().buildEmptyAggregateSelect();
    }

    /**
     * Selects the builder from this row before building, so each row can use a different builder.
     */
    public Object[] build(ResultSet rs,
                          StatementBuilder statementBuilder)
        throws PersistenceException
    {

        createItemResultSets(rs, statementBuilder);

        return getCurrentResultBuilder().build(rs, statementBuilder);
    }

    /**
     * When inner is true, the superclass state is not read and only the flag is read.
     */
    private boolean readVersion3011511161568160996L( ObjectInput oi
                                                   , long version
                                                   , boolean inner )
        throws IOException, ClassNotFoundException
    {
        if( !inner )
        {
            super.readExternal( oi );
        }
        component = oi.readBoolean();
        return true;
    }

    private boolean readVersion_4524600326748560108L( ObjectInput oi
                                                    , long version
                                                    , boolean inner )
        throws IOException, ClassNotFoundException
    {
        if( !inner )
        {
            super.readExternal( oi );
        }
        return true;
    }

    /**
     * Column 1 holds the builder key. For example, a value of 2 sets currentIndex to 2 and selects
     * the builder mapped to key 2. The value is turned into text and parsed as an int, so a value
     * whose text is "2.0" fails. The map must hold an entry for every value that can appear in
     * column 1.
     */
    public void createItemResultSets(ResultSet rs,
                                     StatementBuilder statementBuilder)
        throws PersistenceException
    {

        // Index is offset by one as 1 based not zero based
        // First index is the index of the builder.
        int columnIndex = 1;
        Object obj = null;

        try {
            obj = rs.getObject(columnIndex);
        }
        catch (SQLException se) {
            throw new DatastoreException(se);
        }
        currentIndex = new Integer(obj.toString()).intValue();

        // The chosen builder's item offset is then set to 1, the key column's index.
        ResultBuilder builder =
            (ResultBuilder)getPrefixToResultBuilderMap().get(new Integer(currentIndex));

        setCurrentResultBuilder(builder);

        // Use the new value for current result builder
        builder.setItemStartOffset(columnIndex);

        builder.createItemResultSets(rs, statementBuilder);
    }

    /**
     * Returns a fresh builder in its default state, without the map, the current builder or the
     * component flag.
     */
    public Object clone()
    {
        return new CompoundResultBuilder();
    }

    public HashMap getPrefixToResultBuilderMap()
    {
        if (prefixToResultBuilder == null) {
            prefixToResultBuilder = new HashMap<>();
        }
        return prefixToResultBuilder;
    }

    /**
     * Stores the given map as it is, and later lookups use Integer keys.
     */
    public void setPrefixToResultBuilderMap(HashMap map)
    {
        this.prefixToResultBuilder = map;
    }
}
