/*
 * Join condition that ties a link table entry to a target table entry in a query's FROM list, with
 * an optional outer join on one side. getExpression turns it into a WhereExpression, through a
 * JoinDelegate when the target table matches the valid class. getJoinIndex gives the SQL99
 * outer-join form when that syntax is enabled. Link-side and reference data come from
 * LinkJoinCondition; this class adds the target index and the two outer-join flags and serializes
 * them after the parent's state, behind its own version id.
 */
package wt.pds;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.log4j.LogR;
import wt.pom.DBProperties;
import wt.query.ClassViewExpression;
import wt.query.JoinIndex;
import wt.query.SearchCondition;
import wt.query.TableExpression;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ClassJoinCondition extends LinkJoinCondition implements Externalizable {

	/**
	 * Resource file with messages for logging.
	 */
	private static final String RESOURCE = "wt.pds.pdsResource";

	/**
	 * Fully qualified classname for this class.<BR>
	 */
	private static final String CLASSNAME = ClassJoinCondition.class.getName();

	/**
	 * Position of the target table in the tables Vector passed to getExpression.
	 */
	private int targetFromIndex;
	/**
	 * When set through the setters, at most one of linkOuterJoin and targetOuterJoin is true,
	 * because setting either one to true clears the other.
	 */
	private boolean linkOuterJoin = false;
	private boolean targetOuterJoin = false;


	static final long serialVersionUID = 1L;
	public static final long EXTERNALIZATION_VERSION_UID = -4383639257464580387L;
	protected static final long OLD_FORMAT_VERSION_UID = 1253321433006426343L;

	/**
	 * Message logger for a verbose join mapping report.
	 */
	private static final Logger JOIN_MAPPING_LOGGER = LogR.getLogger("wt.pom.joinMapping");

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		// After the parent's state the order is link flag, target index, target flag; both version
		// readers use this same order.
		output.writeBoolean(linkOuterJoin);
		output.writeInt(targetFromIndex);
		output.writeBoolean(targetOuterJoin);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion(this, input, version, false, false);
	}

	protected boolean readVersion(ClassJoinCondition obj, ObjectInput input, long version, boolean ignore, boolean superUsed) throws IOException, ClassNotFoundException {
		boolean superReadVersionUsed = true;

		if (version == EXTERNALIZATION_VERSION_UID) {
			superReadVersionUsed = readVersion_4383639257464580387L(input, version, superUsed);
		} else {
			superReadVersionUsed = readOldVersion(input, version, ignore, superUsed);

			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}

		return superReadVersionUsed;
	}

	private boolean readOldVersion(ObjectInput input, long version, boolean ignore, boolean superUsed) throws IOException, ClassNotFoundException {
		boolean superReadVersionUsed = true;

		if (version == OLD_FORMAT_VERSION_UID) {
			linkOuterJoin = input.readBoolean();
			targetFromIndex = input.readInt();
			targetOuterJoin = input.readBoolean();
		} else {
			// An unknown id on the nested call (superUsed true) is an error. On the first call the
			// id may belong to the parent's format, so it is handed to super.readVersion instead.
			if (superUsed) {
				throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
			}

			superReadVersionUsed = super.readVersion(this, input, version, false, false);
			// After the parent has read its part, another version long is read and dispatched with
			// superUsed true so that this class's fields follow. This is skipped when ignore is
			// set or for the one version id listed here.
			if (superReadVersionUsed && !ignore && version != 2046263271314815111L) {
				readVersion(this, input, input.readLong(), false, true);
			}
		}
		return superReadVersionUsed;
	}

	public int getTargetFromIndex() {
		return targetFromIndex;
	}

	public void setTargetFromIndex(int targetFromIndex) {
		this.targetFromIndex = targetFromIndex;
	}

	public boolean isLinkOuterJoin() {
		return linkOuterJoin;
	}

	public void setLinkOuterJoin(boolean linkOuterJoin) {
		this.linkOuterJoin = linkOuterJoin;
		// Setting it to false leaves targetOuterJoin unchanged.
		if (this.linkOuterJoin) {
			this.targetOuterJoin = false;
		}
	}

	public boolean isTargetOuterJoin() {
		return targetOuterJoin;
	}

	public void setTargetOuterJoin(boolean targetOuterJoin) {
		this.targetOuterJoin = targetOuterJoin;
		if (this.targetOuterJoin) {
			this.linkOuterJoin = false;
		}
	}

	public ClassJoinCondition() {
	}

	public ClassJoinCondition(int linkFromIndex, String referenceName, int targetFromIndex) {
		super(linkFromIndex, referenceName);
		this.targetFromIndex = targetFromIndex;
	}

	public int[] getOuterJoinFromIndicies() {
		// Slot 0 holds the link index and slot 1 the target index, with -1 for a side that is not
		// outer. Example: link 0, target 3 and targetOuterJoin true give {-1, 3}.
		int[] indicies = new int[2];
		if (linkOuterJoin) {
			indicies[0] = getLinkFromIndex();
		} else {
			indicies[0] = -1;
		}
		if (targetOuterJoin) {
			indicies[1] = targetFromIndex;
		} else {
			indicies[1] = -1;
		}

		return indicies;
	}

	public WhereExpression getExpression(Vector tables) throws WTException {

		WhereExpression where = null;
		// Called before linkClass and referenceType are read below.
		buildReference(tables);
		TableExpression table = (TableExpression) tables.elementAt(targetFromIndex);
		Class tableclass = table.getTableClass();
		Class validclass = getValidClass();
		// A class view target, or a target whose class is the valid class or a subtype of it, gets
		// the delegate-built join; any other target skips the delegate.
		if (((table instanceof ClassViewExpression)) || validclass.isAssignableFrom(tableclass)) {
			if (JOIN_MAPPING_LOGGER.isDebugEnabled()) {
				JOIN_MAPPING_LOGGER.debug("Processing join link(" + getLinkFromIndex() + ")=" + linkClass.getName() + " target(" + targetFromIndex + ")=" + tableclass.getName() + " valid=" + validclass.getName());
			}

			JoinDelegate joinDelegate = JoinDelegateFactory.FACTORY.getJoinDelegate(referenceType);
			where = (joinDelegate == null) ? null : joinDelegate.buildWhereExpression(linkClass, tableclass, getLinkFromIndex(), targetFromIndex, null, null, linkOuterJoin, targetOuterJoin, referenceName);

		} else {
			if (JOIN_MAPPING_LOGGER.isDebugEnabled()) {
				JOIN_MAPPING_LOGGER.debug("Bypassing join link(" + getLinkFromIndex() + ")=" + linkClass.getName() + " target(" + targetFromIndex + ")=" + tableclass.getName() + " valid=" + validclass.getName());
			}

			// With neither flag set the bypass returns null. With an outer join, a dummy condition
			// comparing the two ids is built instead, with outer-join code 2 for the target side
			// and 1 for the link side.
			if (targetOuterJoin || linkOuterJoin) {
				// Create a dummy outer join condition.
				JOIN_MAPPING_LOGGER.debug("Creating outer join dummy condition");
				where = new SearchCondition(linkClass, "thePersistInfo.theObjectIdentifier.id", tableclass, "thePersistInfo.theObjectIdentifier.id");
				where.setFromIndicies(new int[]{getLinkFromIndex(), targetFromIndex}, 0);

				try {
					((SearchCondition) where).setOuterJoin((targetOuterJoin ? 2 : 1));
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
			}
		}
		return where;
	}

	/** transient */
	private transient JoinIndex joinIndex;

	@Override
	public JoinIndex getJoinIndex(int newStartIndex) {
		JoinIndex idx = null;
		// Returns null when SQL99 outer-join syntax is off or when neither side is outer. The
		// index is built once and cached in the transient field, so after deserialization it is
		// built again.
		if (DBProperties.ENABLE_SQL99_OUTERJOIN_SYNTAX) {
			if (joinIndex == null) {
				if (linkOuterJoin) {
					joinIndex = new JoinIndex(new int[]{getLinkFromIndex(), targetFromIndex});
					joinIndex.setOuterJoinFromIndex(getLinkFromIndex());
				} else if (targetOuterJoin) {
					joinIndex = new JoinIndex(new int[]{getLinkFromIndex(), targetFromIndex});
					joinIndex.setOuterJoinFromIndex(targetFromIndex);
				}
			}
			idx = (joinIndex == null) ? null : joinIndex;
		}
		return idx;
	}

	private boolean readVersion_4383639257464580387L(ObjectInput input, long version, boolean superUsed) throws IOException, ClassNotFoundException {
		// Reads the parent's state first unless the parent has already read it (superUsed),
		// matching the order used by writeExternal.
		if (!superUsed) {
			super.readExternal(input);
		}

		linkOuterJoin = input.readBoolean();
		targetFromIndex = input.readInt();
		targetOuterJoin = input.readBoolean();
		return true;
	}

	public String toString() {
		String toString = super.toString();
		// Appends the target index to the parent's text.
		toString += " " + targetFromIndex;
		return toString;

	}
}
