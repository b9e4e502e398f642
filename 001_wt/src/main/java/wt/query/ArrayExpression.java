/*
 * Holds a fixed list of values for a SQL IN-style list and renders it in one of three ways: as
 * literal values, as a run of '?' markers, or through an ArrayBindOptimizationProcessor once the
 * value count reaches the bind optimization threshold. Constructors copy the input into an Object
 * array and trim it to the smaller of the input length and the desired length. They also pick a
 * type tag (NUMBER, STRING or TIMESTAMP) that drives quoting and the processor type.
 * getExpression, getSize and getChunkBindParameters consult the same predicates,
 * useBindOptimization and isBindEnabled, so the SQL text and the bound values agree on marker
 * counts. Externalization writes a version number first, and reading dispatches on it to one of
 * three field layouts.
 */
package wt.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Oracle;
import wt.fc.EvolvableHelper;
import wt.pds.ArrayBindOptimizationProcessor;
import wt.pds.ArrayChunkProcessor;
import wt.pds.DMLGenerator;
import wt.pds.PDSObjectInput;
import wt.pds.QueryContext;
import wt.pom.DBProperties;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * This class handles where array expressions; array expressions are a comma separated list of values [i.e., (1, 3, 5, ...)] in a SQL query.
 */
public class ArrayExpression implements RelationalExpression, ArrayChunkProcessor, Externalizable {
    /**
     * Number of values actually held; constructors set it to the trimmed input length, and it
     * drives validation, marker counts, chunk counts and splitting.
     */
    private int length;
    private Object[] array;
    /**
     * True for string values, so literal rendering goes through the DML generator's quoting
     * instead of a plain append.
     */
    private boolean includeQuote = false;
    /**
     * Type tag, one of NUMBER, STRING or TIMESTAMP; used as the key into TYPE_MAP and to decide
     * the Oracle null replacement in getChunkBindParameters.
     */
    private String oracleType = null;
    
    /**
     * Defaults come from database properties when the object is created; both can be changed per
     * instance and both are written during externalization.
     */
    private boolean bindOptimizationEnabled = DBProperties.IN_CLAUSE_USE_BIND_OPTIMIZATION;
    private int bindOptimizationThreshold = DBProperties.IN_CLAUSE_BIND_OPTIMIZATION_THRESHOLD;
    /**
     * Values bound per chunk; -1 or any value at or below zero means no chunking, so getChunkCount
     * reports a single chunk covering the whole array.
     */
    private int chunkSize = -1;

    static final long serialVersionUID = 1L;
    private static final String RESOURCE = "wt.query.queryResource";
    private static final String CLASSNAME = ArrayExpression.class.getName();

    /**
     * Written first by writeExternal; readVersion compares the stream value against this and the
     * older identifiers to choose the field layout.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -7290867062247876524L;
    protected static final long OLD_FORMAT_VERSION_UID = -8325454372447293741L;
    
    /**
     * Shared by all instances and filled lazily by getDMLGenerator.
     */
    private static DMLGenerator dmlGenerator = null;
    private static final String NUMBER = "NUMBER";
    private static final String STRING = "STRING";
    private static final String TIMESTAMP = "TIMESTAMP";
    /**
     * Maps the type tag to the processor's type enum, which the bind optimization paths pass along
     * with the values.
     */
    private static final HashMap<String, ArrayBindOptimizationProcessor.Type> TYPE_MAP = new HashMap<String, ArrayBindOptimizationProcessor.Type>();
    
    static {
        TYPE_MAP.put(NUMBER, ArrayBindOptimizationProcessor.Type.NUMBER);
        TYPE_MAP.put(STRING, ArrayBindOptimizationProcessor.Type.STRING);
        TYPE_MAP.put(TIMESTAMP, ArrayBindOptimizationProcessor.Type.TIMESTAMP);
    }

    //----------------------------------------------------------------------------------------------
    // Externalizable
    //----------------------------------------------------------------------------------------------

    /**
     * Write this object to the specified to <tt>out</tt>
     *
     * @param out the ObjectOutput where this object will be written.
     * @exception IOException From writing this object to <tt>out</tt>
     *
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Field order here must match readVersion_1 exactly, since reading is positional.
        out.writeLong(EXTERNALIZATION_VERSION_UID);
        out.writeObject(array);
        out.writeBoolean(bindOptimizationEnabled);
        out.writeInt(bindOptimizationThreshold);
        out.writeInt(chunkSize);
        out.writeBoolean(includeQuote);
        out.writeInt(length);
        out.writeObject(oracleType);
    }

    /**
     * Read the contents of this object from the specified stream <tt>in</tt>
     *
     * @param in the ObjectInput from which this object will be read.
     * @exception IOException from reading this object from <tt>in</tt>
     *
     */
    @Override
    public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {
        // The version number comes first so the layout can be chosen before any fields are read.
        long externalizationVersion = in.readLong();
        readVersion(this, in, externalizationVersion, false, false);
    }

    /**
     * @param in the ObjectInput from which this object will be read.
     * @param objectVersionId the externalization version read from the stream
     * @exception IOException from reading this object from <tt>in</tt>
     *
     */
    protected boolean readVersion(ArrayExpression thisObject, ObjectInput in, long objectVersionId, boolean recursive,
            boolean erasure) throws IOException, ClassNotFoundException {
        boolean useStandardExternalization = true;
        // The current version returns straight away, so only older layouts reach the rewrite
        // request below.
        if (objectVersionId == EXTERNALIZATION_VERSION_UID) {
            return readVersion_1(in, objectVersionId, erasure);
        } else if (objectVersionId == -8763815841184473720L) {
            // This layout has no threshold field, so bindOptimizationThreshold keeps the default
            // it got when the object was created.
            useStandardExternalization = readVersion_8763815841184473720L(in, objectVersionId, erasure);
        } else {
            // Throws if the version is not the old format either
            useStandardExternalization = readOldVersion(in, objectVersionId, recursive, erasure);
        }
        // Older formats were read, so ask for the stored blob to be rewritten
        if (in instanceof PDSObjectInput) {
            // A rewrite of the stored form is requested only when the stream is a PDSObjectInput,
            // so that the object can be saved again in the current layout.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return useStandardExternalization;
    }

    /**
     * Accepts only OLD_FORMAT_VERSION_UID, whose field layout matches the current one; any other
     * number throws InvalidClassException naming both the stream and local versions.
     */
    private boolean readOldVersion(ObjectInput in, long objectVersionId, boolean recursive, boolean erasure) 
            throws IOException, ClassNotFoundException {
        boolean useStandardExternalization = true;
        if (objectVersionId == OLD_FORMAT_VERSION_UID) {
            array = (Object[]) in.readObject();
            bindOptimizationEnabled = in.readBoolean();
            bindOptimizationThreshold = in.readInt();
            chunkSize = in.readInt();
            includeQuote = in.readBoolean();
            length = in.readInt();
            oracleType = (String) in.readObject();
        } else {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + objectVersionId + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        
        return useStandardExternalization;
    }
    //----------------------------------------------------------------------------------------------
    // end Externalizable
    //----------------------------------------------------------------------------------------------

    public Object[] getValue() {
        // Returns the internal array field itself; it stays null when a public constructor
        // received no values.
        return (array);
    }

    @Override
    public Object getBindParameter() throws WTException {
        // The result is this object when values will be bound and null when they are written
        // literally. Bind optimization always binds; otherwise a non-empty list binds when a
        // default chunk size is configured, chunking is set, or the count is below
        // IN_CLAUSE_BIND_LIMIT.
        ArrayExpression p = null;
        if (useBindOptimization()) {
            p = this;
        } else if (length > 0) {
            //Always a bind parameter if plan to chunk data
            if (DBProperties.DEFAULT_CHUNK_SIZE > 0 || isBindEnabled()) {
                p = this;
            }
        }

        return (p);
    }

    public boolean isBindOptimizationEnabled() {
        return bindOptimizationEnabled;
    }

    public void setBindOptimizationEnabled(boolean newBindOptimizationEnabled) throws WTPropertyVetoException {
        this.bindOptimizationEnabled = newBindOptimizationEnabled;
    }

    public int getBindOptimizationThreshold() {
        return bindOptimizationThreshold;
    }

    public void setBindOptimizationThreshold(int newBindOptimizationThreshold) throws WTPropertyVetoException {
        this.bindOptimizationThreshold = newBindOptimizationThreshold;
    }
    
    public ArrayExpression() {
    }

    public ArrayExpression(long[] processed) {
        this(processed, ((null == processed) ? 0 : processed.length));
    }

    public ArrayExpression(String[] inputArray) {
        this(inputArray, ((null == inputArray) ? 0 : inputArray.length));
    }

    public ArrayExpression(long[] inputArray, int desiredLength) {
        // Example: five input values with desiredLength 3 keep the first three; a null input or a
        // negative desiredLength gives length 0 and leaves array null.
        this.length = getMinNaturalLength(((null == inputArray) ? 0 : inputArray.length), desiredLength);
        if (this.length > 0) {
            array = new Object[this.length];
            for (int i = 0; i < this.length; i++) {
                // Each primitive is boxed so the values can share the Object array used by the
                // other constructors.
                array[i] = new Long(inputArray[i]);
            }
        }
        oracleType = NUMBER;
    }

    public ArrayExpression(String[] inputArray, int desiredLength) {
        this.length = getMinNaturalLength(((null == inputArray) ? 0 : inputArray.length), desiredLength);
        if (this.length > 0) {
            array = new Object[this.length];
            for (int i = 0; i < this.length; i++) {
                array[i] = inputArray[i];
            }
        }

        // String values need quoting when written as literals.
        includeQuote = true;
        oracleType = STRING;
    }
    
    public ArrayExpression(Object[] inputArray) {
        this(inputArray, ((null == inputArray) ? 0 : inputArray.length));
    }

    public ArrayExpression(Object[] inputArray, int desiredLength) {
        this.length = getMinNaturalLength(((null == inputArray) ? 0 : inputArray.length), desiredLength);
        if (this.length > 0) {
            array = new Object[this.length];
            System.arraycopy(inputArray, 0, array, 0, this.length);
        }
        
        // The type is taken from the first element only; an empty array, or a first element that
        // is neither Timestamp nor String, is treated as NUMBER and left unquoted.
        if ((length > 0) && (array[0] instanceof Timestamp)) {
            oracleType = TIMESTAMP;
        } else if ((length > 0) && (array[0] instanceof String)) {
            oracleType = STRING;
            includeQuote = true;
        } else {
            oracleType = NUMBER;
        }
    }

    @Override
    public String getExpression(boolean useBindParams, Vector pairValue, Vector attributeStack, boolean joinFlag) 
            throws QueryException {
        
        StringBuffer buffer = new StringBuffer();
        buffer.append('(');
        // Bind optimization replaces the whole list with the processor's expression, which
        // receives all values and the mapped type.
        if (useBindParams && useBindOptimization()) {
            ArrayBindOptimizationProcessor processor = (ArrayBindOptimizationProcessor) DataServiceFactory
                    .getDefault().get(ArrayBindOptimizationProcessor.class);
            QueryContext context = QueryContext.getCurrent();
            // Without a current QueryContext only a marker comment is written, so the real bind
            // text has to be produced later.
            if (context == null) {
                //Defer generation of Bind Sql
                buffer.append("/* BIND OPTIMIZATION */");
            } else {
                try {
                    buffer.append(processor.getExpression(array, TYPE_MAP.get(oracleType), context));
                } catch (WTException e) {
                    throw new QueryException(e);
                }
            }
        } else {
            if (useBindParams) {
                // Even when binding is requested, a list at or above IN_CLAUSE_BIND_LIMIT with no
                // chunking falls back to literal values.
                useBindParams = isBindEnabled();
            }
            //Limit the number of characters represented by the array
            int arrayLength = (useBindParams) ? getFixedLength() : length;
            
            //Now generate the sql for the values
            for (int i = 0; ; ) { 
                if (useBindParams) {
                    buffer.append('?');
                } else {
                    if (includeQuote) {
                        getDMLGenerator().appendQuote(array[i], buffer);
                    } else {
                        buffer.append(array[i]);
                    }
                }
                if (++i < arrayLength) {
                    buffer.append(',');
                } else {
                    break;
                }
            }
        }
        buffer.append(')');
        
        return buffer.toString();        
    }

    @Override
    public List getClassAttributes() {
        return (null);
    }

    @Override
    public int getFromCount() {
        return (0);
    }
    
    @Override
    public int validate(TableExpression[] from, int currentAlias) throws QueryException {
        if (length <= 0) {
            // An empty list cannot form a valid IN clause, so validation rejects it with message
            // 108.
            throw new QueryException(RESOURCE, "108", null);
        }
        
        return (0);
    }
    
    @Override
    public int setFromAlias(String[] format, int currentAlias) {
        return (0);
    }

    @Override
    public int getSize() {
        // Bind optimization uses a single parameter for the whole list; otherwise there is one per
        // value, counted without the fixed-size padding.
        int paramCount = 1;
        if (!useBindOptimization()) {
            paramCount = length;
        }
        return paramCount;
    }

    @Override
    public int getChunkCount() {
        // Example: 25 values with chunkSize 10 give 3 chunks; with no chunk size the count is 1.
        return getChunkCount(length, chunkSize);
    }

    /**
     * @return the chunkSize for defined for performing Array-In-Chunk operations.
     */
    @Override
    public int getChunkSize() {
        return chunkSize;
    }

    /**
     *
     * @param chunkSize the chunkSize for defined for 
     * performing Array-In-Chunk operations.
     * @throws WTPropertyVetoException
     */
    @Override
    public void setChunkSize(int chunkSize) throws WTPropertyVetoException {
        this.chunkSize = chunkSize;
    }
    
    @Override
    public List getChunkBindParameters(int chunkIndex) throws WTException {
        // Builds the values bound for one chunk, sized to match the '?' count from getExpression
        // so each marker gets a value; the result is null when the values are written literally.
        List list = null;

        if (useBindOptimization()) {
            ArrayBindOptimizationProcessor processor = (ArrayBindOptimizationProcessor) DataServiceFactory
                    .getDefault().get(ArrayBindOptimizationProcessor.class);
            list = new ArrayList();
            // The optimized path binds one parameter built by the processor from the whole array,
            // whatever chunkIndex is.
            list.add(processor.getBindParameter(array, TYPE_MAP.get(oracleType)));
        } else if (length > 0) {
            if (isBindEnabled()) {
                int fixedLength = getFixedLength();
                int startIndex = getStartIndex(chunkIndex);
                list = new ArrayList(fixedLength);

                Object value = null;
                Object lastValue = null;

                int j = 0;
                // Nulls are skipped, not bound, so the loop may read past fixedLength entries to
                // fill fixedLength slots; it stops early only at the end of the array.
                while ((j < fixedLength) && (startIndex < length)) {
                    value = array[startIndex++];
                    // For Oracle, replace null with an empty string.
                    if (value == null && DataServiceFactory.getDefault().getDatastore() instanceof Oracle
                            && STRING.equals(oracleType)) {
                        value = "";
                    }

                    if (value != null) {
                        lastValue = value;
                        list.add(value);
                        j++;
                    }
                }

                // Padding repeats the last non-null value so the extra markers add no new matches.
                // Example: a fixed size of 10 and 7 values add 3 copies of the 7th value. If every
                // value was null, the padding is null.
                if (startIndex == length) {
                    //Fill any remaining slots with last value, if any
                    for (; j < fixedLength; j++) {
                        list.add(lastValue);
                    }
                }
            }
        }

        return list;
    }
    
    /**
     * @return int the length of the array
     */
    private static int getMinNaturalLength(int inputLength, int desiredLength) {
        // Negative inputs clamp to zero before the smaller value is taken; example: (5, 8) gives 5
        // and (5, -1) gives 0.
        return Math.min(Math.max(0, inputLength), Math.max(0, desiredLength));
    }
    
    /**
     * Indicates that the size of the array is bounded by the size of the IN CLAUSE LIMIT defined in the DB Properties
     * or the query is being performed in chunks.
     * 
     * @see #isSplitRequired
     * @see #split
     */
    private boolean isBindEnabled() {
        // Binding is allowed when chunking caps each statement at chunkSize values, or when the
        // whole list is below IN_CLAUSE_BIND_LIMIT.
        return ((chunkSize > 0) || (length < DBProperties.IN_CLAUSE_BIND_LIMIT));
    }

    private boolean useBindOptimization() {
        // Both the flag and the threshold must hold; example: a threshold of 100 with 99 values
        // stays on the normal path.
        return ((bindOptimizationThreshold <= length) && (bindOptimizationEnabled));
    }

    Object getSingleValue() throws QueryException {
        Object obj = null;

        // Checks array.length rather than length: a null or empty array throws message 129, one
        // value is returned, and two or more values give null.
        int arrayLength = (array == null) ? 0 : array.length;
        if (arrayLength == 0) {
            throw new QueryException(RESOURCE, "129", new Object[] {Integer.valueOf(arrayLength)});
        }
        if (arrayLength == 1) {
            obj = array[0];
        }

        return obj;
    }

    boolean isSplitRequired(boolean useBindParams) {
        boolean doSplit = false;
        
        // When chunking with binds, only the chunk size is compared to the limit, since each
        // statement carries one chunk. With binds and optimization but no chunking, no split is
        // needed because one parameter carries every value.
        if (useBindParams && (chunkSize > 0)) {
            doSplit = (chunkSize > DBProperties.IN_CLAUSE_SIZE_LIMIT);
        } else if (!useBindParams || !useBindOptimization()) {
            doSplit = (length > DBProperties.IN_CLAUSE_SIZE_LIMIT);
        }
        
        return doSplit;
    }
        
    ArrayExpression[] split(boolean useBindParams) {
        int arraySize = DBProperties.IN_CLAUSE_SIZE_LIMIT;
        if (useBindParams) {
            // With binds the limit is rounded down to a multiple of IN_CLAUSE_FIXED_SIZE, so each
            // piece's padded marker count stays within the limit.
            arraySize = arraySize - (arraySize % DBProperties.IN_CLAUSE_FIXED_SIZE);
        }
        
        // A ceiling division gives the piece count, and the size is then recomputed so the pieces
        // come out nearly equal. Example: a limit of 1000 and 2500 values gives 3 pieces of 834,
        // 834 and 832.
        int arrayCount = (length / arraySize) + ((length % arraySize) == 0 ? 0 : 1);
        arraySize = (length / arrayCount) + ((length % arrayCount) == 0 ? 0 : 1);
        
        ArrayExpression[] members = new ArrayExpression[arrayCount];
        for (int i = 0, offset = 0; i < arrayCount; i++) {
            int nextLength = Math.min(length-offset, arraySize);
            // Each piece copies its slice and keeps this expression's quoting and type; chunk size
            // and bind settings start again from the property defaults.
            members[i] = new ArrayExpression(array, offset, nextLength, includeQuote, oracleType);
            offset += nextLength;
        }

        return (members);
    }

    /**
     * Copies desiredLength values starting at offset into a new array; when no type tag is given,
     * it is inferred from the quote flag.
     */
    private ArrayExpression(Object[] inputArray, int offset, int desiredLength, boolean newIncludeQuote, String newOracleType) {
        this.length = desiredLength;
        this.includeQuote = newIncludeQuote;
        this.oracleType = (newOracleType == null) ? ((includeQuote) ? STRING : NUMBER) : newOracleType;

        this.array = new Object[this.length];
        for (int i = 0; i < this.length; i++) {
            this.array[i] = inputArray[offset];
            offset++;
        }
    }

    private int getFixedLength() {
        int numElements = ((chunkSize > 0) ? chunkSize : length);
        return getFixedLength(numElements);
    }
    
    static public int getFixedLength(int numElements) {
        int remainder = numElements % DBProperties.IN_CLAUSE_FIXED_SIZE;
        // Rounds up to the next multiple of IN_CLAUSE_FIXED_SIZE; example: a fixed size of 10 maps
        // 23 to 30 and 20 to 20, while 0 stays 0.
        return numElements - remainder + ((remainder == 0) ? 0 : DBProperties.IN_CLAUSE_FIXED_SIZE);
    }

    private int getStartIndex(int chunkIndex) {
        int startIndex = 0;
        if (chunkSize > 0) {
            // The modulo wraps chunk indexes; example: with 3 chunks of 10, index 3 starts at 0
            // again.
            startIndex = (chunkIndex % getChunkCount()) * chunkSize;
        }

        return startIndex;
    }
    
    static public int getChunkCount(int arrayLength, int chunkSize) {
        int chunkCount = 1;
        if (chunkSize > 0) {
            //Integer divide
            chunkCount = (arrayLength / chunkSize) + ((arrayLength % chunkSize) == 0 ? 0 : 1);
        }
        return chunkCount;
    }

    private boolean readVersion_1(ObjectInput in, long objectVersionId, boolean erasure)
            throws IOException, ClassNotFoundException {
        // Reads fields in the same order that writeExternal writes them.
        array = (Object[]) in.readObject();
        bindOptimizationEnabled = in.readBoolean();
        bindOptimizationThreshold = in.readInt();
        chunkSize = in.readInt();
        includeQuote = in.readBoolean();
        length = in.readInt();
        oracleType = (String) in.readObject();
        
        return true;
    }

    // This format has no bind optimization threshold
    private boolean readVersion_8763815841184473720L(ObjectInput in, long objectVersionId, boolean erasure)
            throws IOException, ClassNotFoundException {
        array = (Object[]) in.readObject();
        bindOptimizationEnabled = in.readBoolean();
        chunkSize = in.readInt();
        includeQuote = in.readBoolean();
        length = in.readInt();
        oracleType = (String) in.readObject();
        
        return true;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getName()).append('{');
        // When chunked, prints each chunk's bound values through getChunkBindParameters; a
        // WTException is printed and that chunk's values are left out.
        if (chunkSize > 0) {
            int chunkCount = getChunkCount();
            for (int i = 0; i < chunkCount; i++) {
                buffer.append("chunk=").append(i).append(" values=");
                try {
                    buffer.append(getChunkBindParameters(i));
                } catch (WTException e) {
                    e.printStackTrace();
                }
                buffer.append(", ");
            }
        } else {
            buffer.append(Arrays.toString(array));
        }
        buffer.append('}');
        
        return buffer.toString();
    }

    /**
     * Creates an array expression whose quoting is decided by the given type.
     *
     * @param array the list of values
     * @param arrayType the type name used to decide whether the values are string based
     * @throws WTException
     */
    public ArrayExpression(Object[] array, String arrayType) throws WTException {
        this(array, (((array == null) ? 0 : array.length)), arrayType);
    }

    public ArrayExpression(Object[] array, int arrayLength, String arrayType) throws WTException {
        // Delegates to the slicing constructor at offset 0; ConstantExpression decides quoting,
        // and the type tag is then inferred from the quote flag.
        this(array, 0, arrayLength, ConstantExpression.isStringBased(arrayType), null);
    }

    private DMLGenerator getDMLGenerator() {
        // Looked up from the data service on first use and cached in the shared static field.
        if (dmlGenerator == null) {
            dmlGenerator = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);
        }
        
        return (dmlGenerator);
    }
    
    public static ArrayExpression newArrayExpression(String arrayAsString, String delimiter, boolean isStringBased) {
        // Maps the flag to a type name the other factory accepts: the String class name or "long".
        return newArrayExpression(arrayAsString, delimiter, ((isStringBased) ? String.class.getName() : "long"));
    }
    
    public static ArrayExpression newArrayExpression(String arrayAsString, String delimiter, String type) {
        // StringTokenizer treats each character of delimiter as a separator and skips empty
        // tokens, so count excludes blanks between adjacent delimiters.
        StringTokenizer st = new StringTokenizer(arrayAsString, delimiter);
        int count = st.countTokens();
        int x = 0;    
        ArrayExpression expr = null;
        if (type != null) {
            // Integer-like primitive and wrapper names all parse as long; any other type, or null,
            // falls through to the string path.
            if (type.equals(Long.class.getName()) || type.equals("long")
                    || type.equals(Integer.class.getName())
                    || type.equals("int")
                    || type.equals(Short.class.getName())
                    || type.equals("short")
                    || type.equals(Byte.class.getName())
                    || type.equals("byte")) {
                long[] array = new long[count];
                while (st.hasMoreTokens()) {
                    // A token that is not a valid long makes Long.parseLong throw
                    // NumberFormatException.
                    array[ x] = Long.parseLong(st.nextToken().trim());
                    x++;
                }
                expr = new ArrayExpression(array);
            }
        }
        if (expr == null) {
            String[] array = new String[count];
            while (st.hasMoreTokens()) {
                array[ x] = st.nextToken().trim();    
                x++;
            }
            // Every other type keeps the trimmed tokens as strings, giving a quoted STRING
            // expression.
            expr = new ArrayExpression(array);
        }
        return expr;
    }
}
