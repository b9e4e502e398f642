/*
 * Builds the WHERE condition that limits a link's role reference to a list of ids held in
 * sourceId, and lets that IN-list be split into chunks. getExpression first calls buildReference,
 * then picks a JoinDelegate by the inherited reference type and asks it for an array expression.
 * When chunkSize is above 0, it hands chunking to the one array chunk processor found inside that
 * expression. getSize and getChunkCount give the list length used for chunking. Externalization
 * writes a version id, the superclass state, then chunkSize, outerJoin and sourceId, and
 * readVersion dispatches on that id, accepting older layouts.
 */
package wt.pds;

import java.io.ObjectInput;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.introspection.LinkInfo;
import wt.log4j.LogR;
import wt.pom.DBProperties;
import wt.query.ArrayExpression;
import wt.query.ConditionsClause;
import wt.query.JoinIndex;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/** This JoinCondition applies a WHERE sourceRef IN (id1, id2, ...) joining from the specified
 * main class instance to a role in the specified link.
 */
public class SourceIdJoinCondition extends LinkJoinCondition implements ArrayChunkProcessor, java.io.Externalizable {
    private static final String CLASSNAME = SourceIdJoinCondition.class.getName();


    private static final Logger LOGGER = LogR.getLogger("wt.pds.general");

    /**
     * Ids to match. getSize and toString recognise a Collection, long[] or Object[]; getSize
     * counts any other value as 0.
     */
    private Object sourceId;
    private boolean outerJoin = false;
    /**
     * Starts at -1, which getExpression treats as no chunking; only a value above 0 makes it look
     * for an array chunk processor.
     */
    private int chunkSize = -1;
    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID=3540004853891548820L;

    protected static final long OLD_FORMAT_VERSION_UID=-7092687459591782072L;


    /**
     * Assigned only inside getExpression and not written by writeExternal.
     */
    private transient ArrayChunkProcessor arrayChunkProcessor = null;

    /**
     * The field order here must match readVersion3540004853891548820L: version id, superclass
     * state, chunkSize, outerJoin, sourceId.
     */
    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeInt(chunkSize);
        output.writeBoolean(outerJoin);
        output.writeObject(sourceId);
    }

    public void readExternal(java.io.ObjectInput input) throws java.io.IOException , ClassNotFoundException {
        long version;
        version = input.readLong();
        // Both flags start false, so an id this class does not know is first offered to the
        // superclass instead of failing at once.
        readVersion(this, input, version, false, false);
    }

    protected boolean readVersion(final SourceIdJoinCondition theClass,
                               final java.io.ObjectInput input,
                               final long version,
                               final boolean calledFromSuper,
                               final boolean reportError)
            throws java.io.IOException , ClassNotFoundException {

        boolean supported = true;

        if (version == EXTERNALIZATION_VERSION_UID) {
            supported = readVersion3540004853891548820L(input, version, reportError);
        } else  {
            supported = readOldVersion(input, version, calledFromSuper, reportError);
            //this is out of date object so request rewrite.
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return supported;
    }


    private boolean readOldVersion(final java.io.ObjectInput input,
                                   final long version,
                                   final boolean calledFromSuper,
                                   final boolean reportError)
            throws java.io.IOException , ClassNotFoundException {

        boolean supported = true;

        // In the old layout the three fields follow the id directly, with no superclass state
        // before them.
        if (version == OLD_FORMAT_VERSION_UID) {
            chunkSize = input.readInt(); // chunkSize
            outerJoin = input.readBoolean();  // outerJoin
            sourceId = input.readObject(); // source

        } else if (reportError) {
            throw new java.io.InvalidClassException(CLASSNAME,
                    "Local class not compatible: stream " +
                            "classdesc externalizationVersionUID=" + version +
                            " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);


        } else {
            // An unknown id may belong to the superclass layout. The superclass reads its part,
            // and then, unless reached from the superclass or the id is the one listed, a second
            // id for this class's fields is read with reportError true, so a second unknown id
            // throws.
            supported = super.readVersion(this, input, version, false, false);
            if (supported && !calledFromSuper && version != 2046263271314815111L) {
                readVersion(this, input, input.readLong(), false, true);
            }
        }

        return supported;
    }


    public Object getSourceId() {
        return sourceId;
    }
    public void setSourceId(Object sourceId) {
        this.sourceId = sourceId;
    }




    public boolean isOuterJoin() {
        return outerJoin;
    }

    public void setOuterJoin(boolean outerJoin)
        throws wt.util.WTPropertyVetoException
    {
        this.outerJoin = outerJoin;
    }


    public SourceIdJoinCondition() {
    }
    public SourceIdJoinCondition(int linkFromIndex, String role, Object sourceId) {
        super(linkFromIndex, role);
        this.sourceId = sourceId;
    }
    /**
     * Build the array of from indicies that have join conditions that are optional in the outer
     * join sense.  For fromIndicies that are optional each array entry will match a fromIndex
     * that has a corresponding order.  Any index that is not optional will be set to -1.
     */
    @Override
    public int[] getOuterJoinFromIndicies() {
        // The result always has exactly one entry. For example, with outerJoin true and link
        // from-index 3 the result is {3}; otherwise it is {-1}.
        int size = 1;
        int index[] = new int [size];
        if(outerJoin) {
            index[0] = getLinkFromIndex();
        } else {
            index[0] = -1;
        }
        return index;
    }
    @Override
    public wt.query.WhereExpression getExpression(java.util.Vector list) throws WTException {
            // Runs before the inherited linkClass, referenceType and referenceName are read below;
            // the delegate lookup and the expression depend on them.
            buildReference(list);
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("getExpression() processing join: link=" + linkClass +
                        " sourceId=" + sourceId );
            }

            JoinDelegate joinDelegate = null;
            // A null type or plain WTReference type gets no delegate, so the method returns null.
            if(referenceType != null && !WTReference.class.equals(referenceType)) {
                joinDelegate = JoinDelegateFactory.FACTORY.getJoinDelegate(referenceType);
            }

            WhereExpression expression =
                    (joinDelegate == null) ? null :  // If not a known reference type then ignore.
                     joinDelegate.buildArrayWhereExpression(linkClass, sourceId,
                             getLinkFromIndex(), outerJoin, referenceName);

            // With chunking on, the expression's search conditions are filtered for array chunk
            // processors. Exactly one match means the whole id list can be chunked, and this
            // object's chunkSize is pushed onto it.
            if(expression != null  && chunkSize > 0) { // a single array chunk processor for the whole array
                List list1 =
                        QuerySpecStatementBuilder.filterArrayChunkProcessors(ConditionsClause.getAllSearchConditions(expression,
                                false, null), chunkSize, null);
                if(list1 != null && list1.size() ==1) {
                    arrayChunkProcessor = (ArrayChunkProcessor) list1.get(0);
                    try {
                        arrayChunkProcessor.setChunkSize(chunkSize);
                    } catch (WTPropertyVetoException e) {
                        // A veto from the processor is rethrown wrapped as WTException.
                        throw new WTException(e);
                    }
                } else if (DBProperties.IN_LIST_OPTIMIZATION_WARNING_ENABLED) {
                    System.out.println(
                            "WARNING: SQL statement with large value list cannot be optimized internally.");
                }
            }

            return expression;

    }
    @Override
    public JoinIndex getJoinIndex(int s) {
        // Returns null for any argument; this condition acts only through its WHERE expression.
        return null;
    }

        public int getSize() {
            int size = 0;
            if(sourceId instanceof Collection) {
                size = ((Collection) sourceId).size();
            } else if(sourceId instanceof long[]) {
                size = ((long[]) sourceId).length;
            }else if(sourceId instanceof Object[]) {
                size = ((Object[]) sourceId).length;
            }
            // Example: a long[] of 5 ids gives 5, or 1 when bind optimisation is on; an empty list
            // stays 0 either way.
            if (DBProperties.IN_CLAUSE_USE_BIND_OPTIMIZATION && size > 0)
            {
                size = 1;
            }
            return size;
        }
        public int getChunkCount() {
            // Uses the collapsed size above, so with bind optimisation a non-empty list counts as
            // a single element.
            return ArrayExpression.getChunkCount(getSize(), chunkSize);
        }
        public int getChunkSize() {
            return chunkSize;
        }
        public void setChunkSize(int chunkSize) throws WTPropertyVetoException {
            // Only stores the value; getExpression reads it the next time it runs.
            this.chunkSize = chunkSize;
        }
        public java.util.List getChunkBindParameters(int workerIndex) throws WTException {
            // Any call ends in UnsupportedOperationException, so callers cannot get chunk bind
            // parameters from this object.
            throw new UnsupportedOperationException();
        }

    

    private boolean readVersion3540004853891548820L(ObjectInput input,
                                   long              version,
                                   boolean           reportError)
        throws java.io.IOException, ClassNotFoundException
    
    {
        boolean supported = true;

        // reportError true means readOldVersion already read the superclass state before the
        // second version id, so it is not read again.
        if (!reportError) {
            super.readExternal(input);
        }
        
        // These reads follow the same order as writeExternal after the superclass state.
        this.chunkSize = input.readInt(); // chunkSize
        this.outerJoin = input.readBoolean();  // outerJoin
        this.sourceId = input.readObject(); // source
        
        return supported;
    }

    
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(CLASSNAME).append("{IDs=");
        // Arrays are shown element by element; any other value, a Collection or null included, is
        // appended as is.
        if(sourceId instanceof long[]) {
            buf.append(java.util.Arrays.toString((long[]) sourceId));
        }else if(sourceId instanceof Object[]) {
            buf.append(java.util.Arrays.toString((Object[]) sourceId));
        } else {
            buf.append(sourceId);
        }
        buf.append("}");
        return buf.toString();
    }

    /**
     * Static form that needs no instance. It keeps only the collection members of the role's valid
     * class and never builds an outer join.
     */
    static WhereExpression buildWhereExpression(LinkInfo linkInfo, int linkIndex,
                                           String roleName, WTCollection sourceCollection)
            throws WTException {

        WhereExpression expression = null;
        Class linkClass = linkInfo.getBusinessClass();
        Class validClass = linkInfo.getRole(roleName).getValidClass();
        // Example: with 5 objects of which 2 fit validClass, size is 2 and only those 2 go to the
        // delegate; with 0 matches, null is returned and no delegate is looked up.
        WTCollection validCollection = sourceCollection.subCollection(validClass);
        int size = validCollection.size();
        if(size > 0) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("buildWhereExpression() processing join: linkClass=" + linkClass.getName() +
                        " role=" + roleName + " validClass=" + validClass.getName());
            }

            String referenceName = getReferenceName(linkInfo, roleName);
            Class referenceType = IntrospectionUtil.getReferenceType(linkInfo, referenceName);
            // Unlike getExpression, a plain WTReference type is not filtered out before the
            // lookup; a null delegate still yields null.
            JoinDelegate joinDelegate = JoinDelegateFactory.FACTORY.getJoinDelegate(referenceType);

            expression =
                    (joinDelegate == null) ? null :  // If not a known reference type then ignore.
                            joinDelegate.buildArrayWhereExpression(linkClass, validCollection, linkIndex,
                                    false, referenceName);
        } else {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("buildWhereExpression() bypassing join: linkClass=" + linkClass.getName() +
                        " role=" + roleName + " validClass=" + validClass.getName());
            }
        }

        return expression;
    }


}
