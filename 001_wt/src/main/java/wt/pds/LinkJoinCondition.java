package wt.pds;

import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.pom.PersistenceException;
import wt.query.JoinIndex;
import wt.query.TableExpression;
import wt.query.WhereExpression;
import wt.util.WTException;

/**
 *  This class provides common support for both RoleALinkJoinCondition and RoleBLinkJoinCondition.
 *
 *  A <code>LinkJoinCondition</code> defines a relationship between two <code>TableExpression</code>
 *  objects in a Join Expression where one of the objects must be a link class.
 *  LinkJoinCondition relates a <i>minor</i> <code>TableExpression</code> to a
 *  <i>link TableExpression</i> through one of the link endpoints (roles). There are two types
 *  of concrete LinkJoinConditions derived from this class:
 *  <ul>
 *    <li>Subclasses of <code>RoleALinkJoinCondition</code> that relate via role A.</li>
 *    <li>Subclasses of <code>RoleBLinkJoinCondition</code> that relate via role B.</li>
 *  </ul>
 *  <p>
 *  Example:
 *  <blockquote>
 *  <pre>
 *   // This LinkJoinCondition defines a relationship between
 *   // TableExpression f at index 0, and TableExpression
 *   // tEParameter at index 1. The link role is A and link
 *   // class is WTPartUsageLink
 *   public class WTPartUsageLinkRoleAJoinCondition extends RoleALinkJoinCondition {
 *       public WTPartUsageLinkRoleAJoinCondition() {
 *           super();
 *       }
 *
 *       public WTPartUsageLinkRoleAJoinCondition(int linkFromIndex) {
 *           super(linkFromIndex);
 *       }
 *
 *       public int [] getOuterJoinFromIndicies() {
 *	         int [] outerJoinIndicies = {0};
 * 	         return outerJoinIndicies;
 *       }
 *
 *       public JoinIndex getJoinIndex(int fromIndex) {
 *	         return new WTPartUsageLinkToPartJoinIndex("roleAObjectRef");
 *       }
 *   }
 *  </pre>
 *  </blockquote>
 * @see RoleALinkJoinCondition
 * @see RoleBLinkJoinCondition
 */
public abstract class LinkJoinCondition implements JoinCondition, Externalizable {
	/** @exclude */ private final static String RESOURCE = "wt.pds.pdsResource";
	/** @exclude */ private final static String CLASSNAME = LinkJoinCondition.class.getName();

	/** Holds the TableExpression index of the link class 
         *  @serial
         */
	private int linkFromIndex;

	/**
         *   @serial
         * */
	private String role;

        // ---------------------------- P E R S I S T E N C E  U T I L I T Y  S T U F F --------------------------------

	/**
	 *@exclude
	 *
	 * Increment this version identifier when you make  
	 * changes to this class that will change the 
	 * serialized form of the class.
	 **/
	public static final long EXTERNALIZATION_VERSION_UID = 2046263271314815111L;
	
	/**
	 * @exclude
	 **/
	public static final long OLD_FORMAT_VERSION_UID2 = 4337322126927632240L;

	/**
	 * @exclude
	 **/
	protected static final long OLD_FORMAT_VERSION_UID = -9010385223647977544L;


	/*
	 * @exclude
	 *
	 * Transient fields always need to be declared transient.
	 */
	protected transient String referenceName = null;
	/** @exclude */ protected transient Class referenceType = null;
	/** @exclude */ protected transient Class linkClass = null;
	/** @exclude */ protected transient LinkInfo linkInfo = null;

	/**
 	 * @exclude
	 */
	private Class fixedLinkClass = null;

	/** @exclude */ protected static final String REF_OBJECT_ID = ".key.id";
	/** @exclude */ protected static final String REF_VERSION_ID = ".key.branchId";

	/**
	 * @exclude
	 *
	 * Externalizable interface writeExternal method. The object writes
	 * itself to output for externalization. 
	 * @param output Output stream for serialization
	 * @exception IOException checked exception if IO problems arise
	 * @see java.io.Externalizable
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		// The version goes first so readVersion can pick the layout. The fields after it must keep
		// this order to match the reads of the current format.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeInt(linkFromIndex);
		output.writeObject(role);
		// Only the current format carries fixedLinkClass. The transient fields are not written and
		// are rebuilt by buildReference.
		output.writeObject(fixedLinkClass);
	}

	/**
	 * @exclude
	 *
	 * Externalizable interface readExternal method. The object reads
	 * itself from input by deserializing.
	 * @param input Serialized input stream to be read
	 * @exception IOException Input-Output exception
	 * @exception ClassNotFoundException   Class not found exception
	 * @see java.io.Externalizable
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
	    // The leading long is consumed here and passed on as the version to dispatch on.
	    readVersion(this, input, input.readLong(), false, false);
	}


	/**
 	 * Called from the client extension when compatibility to older versions
	 * is required. The implementation of this method should not change.
	 */
	protected boolean readVersion(LinkJoinCondition myClass, ObjectInput input, 
		long theVersionUID, boolean wantReference, boolean wantDeepCopy)
		throws IOException, ClassNotFoundException {
		boolean gotIt = true;
		// Current layout: int index, role string, link class, in the order writeExternal writes
		// them.
		if (theVersionUID == EXTERNALIZATION_VERSION_UID) {
			linkFromIndex = input.readInt();
			role = (String)input.readObject();
			fixedLinkClass = (Class)input.readObject();
		} else {
			// Any other version goes here and either reads an old layout or throws
			// InvalidClassException.
			gotIt = readOldVersion(input, theVersionUID, wantReference, wantDeepCopy);
		}

		// A rewrite request is made whenever the stream is a PDSObjectInput, whatever version was
		// read.
		if (input instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return gotIt;
	}

	/**
	 * Called from readVersion when compatibility to older versions
	 * is required. The implementation of this method should not change.
	 */
	private boolean readOldVersion(ObjectInput input, long theVersionUID, boolean wantReference, 
		boolean wantDeepCopy) throws IOException, ClassNotFoundException {
		boolean gotIt = true;

		// Only the two old IDs are accepted. The message reports both the stream ID and the local
		// ID.
		if ((theVersionUID != OLD_FORMAT_VERSION_UID) && (theVersionUID != OLD_FORMAT_VERSION_UID2)) {
			throw new
			    java.io.InvalidClassException(CLASSNAME,
			    "Local class not compatible:" +
			    " stream classdesc externalizationVersionUID=" + theVersionUID + 
			    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		// Old layouts hold only the index and role. fixedLinkClass keeps its field value, which is
		// null for a new instance, so buildReference falls back to the table's class.
		linkFromIndex = input.readInt();
		role = (String)input.readObject();
		return gotIt;
	}


	/**
	 * Returns the index of the minor <code>TableExpression</code> in
	 * the <code>PreparedJoinExpression</code> that this LinkJoinCondition
	 * relates to the link <code>TableExpression</code>.
	 * @return The <code>TableExpression</code> index to the minor table.
	 */
	public int getLinkFromIndex() {
		return linkFromIndex;
	}

	/**
	 * Sets the index of the minor <code>TableExpression</code> in
	 * the <code>PreparedJoinExpression</code> that this LinkJoinCondition
	 * relates to the link <code>TableExpression</code>.
	 * @param linkFromIndex The <code>TableExpression</code> index to the
	 * minor table.
	 */
	public void setLinkFromIndex(int linkFromIndex) {
		this.linkFromIndex = linkFromIndex;
	}

	/**
	 * Returns this LinkJoinCondition's role.
         * @return The name of the role.
	 */
	public String getRole() {
		return role;
        }

	/**
	 * Sets this LinkJoinCondition's role.
         * @param role The name of the role.
	 */
	public void setRole(String role) {
		this.role = role;
        }

	/**
	 * Returns an array of <code>TableExpression</code> indicies
	 * into the <code>PreparedJoinExpression</code>
	 * for which the <code>TableExpression</code> objects are
	 * outer joined to the <code>TableExpression</code> objects
	 * related by the minor.<br>
	 *
	 * Rules for using outer joins. An outer join is given when:
	 * <ul>
	 * <li>Always for RoleA.</li>
	 * <li>When role B is not a key of the link on the minor side.</li> 
	 * <li>Exceptions for role B not being on the minor side of the
	 * link:
	 *   <ul>
	 *     <li>The minor is a link that has already been outer joined.</li>
 	 *     <li>The minor already has a value specified by a where clause
	 *  for role B.</li>
	 *   </ul>
	 *  </li>
	 * </ul>
	 * NOTE: This class is abstract. Subclasses must implement
	 * getOuterJoinFromIndicies() for RoleA and RoleB joins since they
	 * behave differently.
	 * @return An array of <code>TableExpression</code> indicies
	 * into the <code>PreparedJoinExpression</code>.
 	 **/
	public abstract int[] getOuterJoinFromIndicies();

	/**
	 * Returns the <code>WhereExpression</code> that defines the joins
	 * from the  <i>minor</i> table to
	 * the <i>link</i> table.
	 * Derived classes may override this method to supply their own 
         * expressions.
	 * @param tables A <code>Vector</code> of  
         * <code>TableExpression</code> objects representing
	 * all of the table expressions in the PreparedJoinExpression.
	 * @throws WTException This operation may fail for several reasons,
	 * including those mentioned in <code>wt.util.WTException</code> and
	 * those listed in the class description.
	 * @see wt.query.WhereExpression
	 * @see wt.query.TableExpression
	 * @see wt.pds.PreparedJoinExpression
	 */
	public abstract WhereExpression getExpression(Vector tables) throws WTException;
	
	/**
	 * Default constructor.
	 */
	public LinkJoinCondition() {
	}

	/**
	 * Constructs a new LinkJoinCondition.
	 * @param linkFromIndex index  into the <code>PreparedJoinExpression</code> 
         */
	public LinkJoinCondition(int linkFromIndex, String role) {
	    // Neither value is checked here. A bad index or role surfaces later in buildReference.
	    this.linkFromIndex = linkFromIndex;
	    this.role = role;
	}

	/**
	 * Returns a <code>JoinIndex</code> that is associated with the
	 * TableExpression specified by the <code>fromIndex</code>.
	 * NOTE: This class is abstract. Subclasses must supply a value
	 * for RoleA and RoleB joins since they behave differently.
	 * @param fromIndex The index of the <code>TableExpression</code>
	 * for which the index must be returned.
	 * @return A <code>JoinIndex</code> that is associated with the
	 * <code>TableExpression</code>.
	 * @see wt.query.JoinIndex
	 */
	public abstract JoinIndex getJoinIndex(int fromIndex);

	 /**
	  * Returns the reference that appears on role's (this Join Condition) side of the link.
	  * @param info The <code>LinkInfo</code> for the link associated with the join condition.
	  * @param role A <code>String</code> representing the role that appears on the 'minor' side
	  * of the join.
	  * @return The name of the reference on this Join Condition's side of the link.
	  * @see wt.introspection.LinkInfo
	  * @throws WTException This operation may fail for several reasons,
	  * including those mentioned in <code>wt.util.WTException</code> and
	  * those listed in the class description.
	  */
	 static String getReferenceName(LinkInfo info, String role) throws WTException {
	 	 String referenceName = null;
	     // Role A and role B map to fixed reference names. Any other role must name a link
	     // property of a WTReference type, and that property name is used as is.
	     if (info.isRoleA(role)) {
	         referenceName = "roleAObjectRef";
	     } else if (info.isRoleB(role)) {
	         referenceName = "roleBObjectRef";
	     } else {
			 PropertyDescriptor prop = info.getPropertyDescriptor(role);
			 if (prop != null) {
			 	Class propType = prop.getPropertyType();
			 	if (WTReference.class.isAssignableFrom(propType)) {
			 		referenceName = role;
			 	}
			 }
	     }
	     // An unresolved role raises PersistenceException with the link class name and the role.
	     if (referenceName == null) {
		         Object objects[] = {info.getClassname(), role};
			 throw new PersistenceException(RESOURCE, "30", objects);
	     }
	
	     return referenceName;
	 }

	 /**
	  * Sets the correct link class. This method allows Indirection classes
	  * with a variable linkClass at construction time to set the class,
	  * so the JoinCondition can be constructed properly.
	  * @param linkClass The link class to which the link TableExpression
	  * relates.
	  */
	 public void setFixedLinkClass(Class linkClass) {
		// Overrides the table-derived class in buildReference and is written by writeExternal.
		// Passing null restores the table-derived class.
		this.fixedLinkClass = linkClass;
 	}


 	/**
 	 * @exclude
	 *
 	 * @param fromTableClasses <code>Vector</code> of TableClasses
	 */
	protected void buildReference(Vector fromTableClasses) throws WTException {
	 	// Use the fixed link class if one was set, otherwise the link TableExpression's class
		if (fixedLinkClass==null) {
			// linkFromIndex must be a valid index into the Vector, and that element must be a
			// TableExpression; otherwise elementAt or the cast throws.
			linkClass = ((TableExpression)fromTableClasses.elementAt(linkFromIndex)).getTableClass(); 
		} else {
			linkClass = fixedLinkClass;
		}
	     ClassInfo classInfo = WTIntrospector.getClassInfo(linkClass);
	     // The class must introspect to a LinkInfo; otherwise a PersistenceException carries its
	     // name.
	     if (!(classInfo instanceof LinkInfo)) {
			 Object objects[] = {linkClass.getName()};
			 throw new PersistenceException(RESOURCE, "21", objects);
	     }
	
	     linkInfo = (LinkInfo)classInfo;
	     // linkInfo must be set before these two steps, since both the reference name and its type
	     // are looked up on it.
	     referenceName = getReferenceName(linkInfo, role);
	     referenceType = IntrospectionUtil.getReferenceType(linkInfo,referenceName);

	 }
	 
/**
	 * Returns a <code>Class</code> that associates with the 
	 * role.
	 * @return The <code>Class</code> that associates with the
	 * role or <code>Persistable</code> if no role descriptor is found.
	 */
	protected Class getValidClass() throws WTException {
		// Falls back to Persistable when the link has no descriptor for this role.
		Class retClass = Persistable.class;
		// linkInfo is set only by buildReference, so buildReference must run before this.
		RoleDescriptor role = linkInfo.getRole(getRole());
		if (role != null) {
			retClass = role.getValidClass();
		}
		return retClass;
	}


	 /**
	  * Returns a String representation of this LinkJoinCondition.
	  */
	 public String toString() {
             // Prints the role, then the index: role "x" at index 2 gives "x 2", and a null role
             // prints as "null".
             return ( role + " " + linkFromIndex );
	 }
}
