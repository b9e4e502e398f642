/*
 * Builds the WHERE condition that matches a link's role reference to one persistable object,
 * optionally as an outer join. getExpression calls buildReference and then passes the inherited
 * link info and reference fields to the static buildWhereExpression. That method checks the
 * object's class against the role, finds a JoinDelegate by reference type and asks it for the
 * expression. The static overloads let callers build the same condition from link metadata alone.
 * Externalization writes a version id, the superclass state, outerJoin and source; readVersion
 * dispatches on the id and accepts an older layout.
 */
package wt.pds;

import java.io.ObjectInput;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.introspection.LinkInfo;
import wt.log4j.LogR;
import wt.query.JoinIndex;
import wt.query.WhereExpression;
import wt.util.WTException;

/** This JoinCondition applies a WHERE sourceRef=source joining from the specified
 * main class instance to a role in the specified link.
 */

public class SourceJoinCondition extends LinkJoinCondition implements java.io.Externalizable {
    private static final String CLASSNAME = SourceJoinCondition.class.getName();

    private static final Logger LOGGER = LogR.getLogger("wt.pds.general");

    /**
     * The single object the role must refer to. buildWhereExpression calls getClass on it, so it
     * must be non-null whenever an expression is built.
     */
    private Persistable source;
    private boolean outerJoin = false;
    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID=-1346301076446302531L;

    protected static final long OLD_FORMAT_VERSION_UID=-6837068416875105707L;


    /**
     * The field order must match readVersion_1346301076446302531L: version id, superclass state,
     * outerJoin, source.
     */
    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeBoolean(outerJoin);
        output.writeObject(source);
    }

    public void readExternal(java.io.ObjectInput input) throws java.io.IOException , ClassNotFoundException {
        long version;
        version = input.readLong();
        // Both flags start false, so an unknown id is first offered to the superclass layout.
        readVersion(this, input, version, false, false);
    }

    protected boolean readVersion(final SourceJoinCondition theClass,
                               final java.io.ObjectInput input,
                               final long version,
                               final boolean calledFromSuper,
                               final boolean reportError)
            throws java.io.IOException , ClassNotFoundException {

        boolean supported = true;

        if (version == EXTERNALIZATION_VERSION_UID) {
            supported = readVersion_1346301076446302531L(input, version, reportError);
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

        // In the old layout, outerJoin and source follow the id directly, with no superclass
        // state.
        if (version == OLD_FORMAT_VERSION_UID) {
            outerJoin = input.readBoolean();  // outerJoin
            source = (Persistable)input.readObject(); // source

        } else if (reportError) {
            throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream " +
                    "classdesc externalizationVersionUID=" + version +
                    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);


        } else {
            // The superclass reads its own part for an id it knows. Unless reached from the
            // superclass or the id is the one listed, a further id for this class's fields is read
            // with reportError true, so a second unknown id throws.
            supported = super.readVersion(this, input, version, false, false);
            if (supported && !calledFromSuper && version != 2046263271314815111L) {
                readVersion(this, input, input.readLong(), false, true);
            }
        }

        return supported;
    }


    public Persistable getSource() {
        return source;
    }
    public void setSource(Persistable source) {
        this.source = source;
    }



    /**
     * Return true if the object is an outer join condition.
     **/
    public boolean isOuterJoin() {
        return outerJoin;
    }

    /**
     * @param outerJoin true if the object is an outer join condition.
     **/
    public void setOuterJoin(boolean outerJoin)
        throws wt.util.WTPropertyVetoException
    {
        this.outerJoin = outerJoin;
    }


    public SourceJoinCondition() {
    }
    public SourceJoinCondition(int linkFromIndex, String role, Persistable source) {
        super(linkFromIndex, role);
        this.source = source;
    }
    /**
     * Build the array of from indicies that have join conditions that are optional in the outer
     * join sense.  For fromIndicies that are optional each array entry will match a fromIndex
     * that has a corresponding order.  Any index that is not optional will be set to -1.
     */
    public int[] getOuterJoinFromIndicies() {
        // Always one entry. For example, with outerJoin true and link from-index 2 the result is
        // {2}; otherwise it is {-1}.
        int size = 1;
        int index[] = new int [size];
        if(outerJoin) {
            index[0] = getLinkFromIndex();
        } else {
            index[0] = -1;
        }
        return index;
    }
    public wt.query.WhereExpression getExpression(java.util.Vector list) throws wt.util.WTException {
            // Runs before the inherited linkInfo, referenceName and referenceType are passed on;
            // non-null name and type let buildWhereExpression skip its own lookups.
            buildReference(list);
        
            return buildWhereExpression(linkInfo, getLinkFromIndex(),getRole(),
                    source, outerJoin, referenceName, referenceType);
            
    }
    public JoinIndex getJoinIndex(int s) {
        // Returns null for any argument; the condition acts only through getExpression.
        return null;
    }


    private boolean readVersion_1346301076446302531L(ObjectInput input,
                                   long              version,
                                   boolean           reportError)
        throws java.io.IOException, ClassNotFoundException
    
    {
        boolean supported = true;

        // reportError true means readOldVersion has already read the superclass state, so it is
        // skipped here.
        if (!reportError) {
            super.readExternal(input);
        }
        
        this.outerJoin = input.readBoolean();  // outerJoin
        this.source = (Persistable)input.readObject(); // source
        
        return supported;
    }

    
    static WhereExpression buildWhereExpression(final LinkInfo linkInfo,
                                                final int linkIndex,
                                                final String roleName,
                                                final Persistable source)
            throws WTException {
        // Inner join, with the reference name and type worked out from linkInfo because nulls are
        // passed.
        return buildWhereExpression(linkInfo, linkIndex, roleName, source, false, null, null);
    }

    static WhereExpression buildWhereExpression(final LinkInfo linkInfo,
                                                final int linkIndex,
                                                final String roleName,
                                                final Persistable source,
                                                final boolean outerJoin,
                                                final String refName,
                                                final Class refType)
            throws WTException {

        WhereExpression expression = null;
        Class linkClass = linkInfo.getBusinessClass();
        Class validClass = linkInfo.getRole(roleName).getValidClass();
        // A source that is not an instance of the role's valid class builds no expression: null is
        // returned and the bypass is logged.
        if(validClass.isAssignableFrom(source.getClass())) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("buildWhereExpression() processing join: linkClass=" + linkClass.getName() +
                        " role=" + roleName + " sourceClass=" + source.getClass().getName() +
                        " validClass=" + validClass.getName());
            }

            // Given values take precedence. getExpression passes its inherited name and type,
            // while the four-argument overload passes nulls, so both are derived here.
            String referenceName = refName != null ? refName : getReferenceName(linkInfo, roleName);
            Class referenceType = refType != null ? refType : IntrospectionUtil.getReferenceType(linkInfo, referenceName);
            // An unknown reference type gives no delegate, and the method then returns null.
            JoinDelegate joinDelegate = JoinDelegateFactory.FACTORY.getJoinDelegate(referenceType);

            expression =
                (joinDelegate == null) ? null :  // If not a known reference type then ignore.
                    joinDelegate.buildWhereExpression(linkClass, source, linkIndex,
                            outerJoin, referenceName);
        } else {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("buildWhereExpression() bypassing join: linkClass=" + linkClass.getName() +
                        " role=" + roleName + " sourceClass=" + source.getClass().getName() +
                        " validClass=" + validClass.getName());
            }
        }

        return expression;
    }


    public String toString() {
        // Appends the source's own string form to the inherited description.
        return super.toString() + " " + source;
    }
}
