package wt.vc.views;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import wt.fc.DynamicEnumType;
import wt.fc.EnumeratedType;
import wt.fc.EnumeratedTypeComparator;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.dynamicenum.DynamicEnumerationHelper;
import wt.inf.container.WTContainer;
import wt.pds.PDSObjectInput;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.ConstantExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

/**
 * Static helpers for views and variations on ViewManageable objects. Instances carry no state, and
 * their externalized form is only a version number.
 */
public final class ViewHelper implements Externalizable {

	private static final String RESOURCE = "wt.vc.views.viewsResource";
	private static final String CLASSNAME = ViewHelper.class.getName();
	/**
	 * Looked up once when the class loads and shared by all callers.
	 */
	public static final ViewService service = ServiceFactory.getService(ViewService.class);

	static final long serialVersionUID = 1L;
	/**
	 * The externalization version UID.
	 * 
	 * @see #writeExternal
	 **/
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

	protected static final long OLD_FORMAT_VERSION_UID = 5839646757329629020L;

	public static final String ALLOW_VIEW_VARIATIONS_PREF_NAME = "ALLOW_VIEW_VARIATIONS";

	/*
	 * The null ViewReference. This should be used rather than null when there is
	 * no associated View.
	 */
	public static final ViewReference NULL_VIEW_REF;

	static {
		try {
			// The reference with id 0 stands for no view. A failure is rethrown as an initializer
			// error, so class loading fails instead of leaving the constant unset.
			NULL_VIEW_REF = ViewReference
					.newViewReference(ObjectIdentifier.newObjectIdentifier(
							View.class, 0L));
		} catch (WTException wte) {
			// should be unreachable code
			throw new ExceptionInInitializerError(wte);
		}
	}

	/**
	 * This method writes the current class version to the specified stream.
	 * 
	 * @param output
	 *            the stream to use for writing.
	 * 
	 * @throws IOException
	 **/
	public void writeExternal(ObjectOutput output) throws IOException {
		// Only the version is written, so readers get no other data.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}

	/**
	 * This method reads the class version from the specified input stream. The
	 * data may be in an earlier format.
	 * 
	 * @param input
	 *            the stream to use for reading.
	 * 
	 * @throws IOException
	 * @throws ClassNotFoundException
	 **/

	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {

		long version = input.readLong();
		readVersion(this, input, version, false, false);
	}

	/**
	 * This method is needed for some version switching transactions.
	 * 
	 * @return <code>true</code> if the supplied version could be read.
	 **/
	protected boolean readVersion(ViewHelper thisObject, ObjectInput input,
			long externalizationVersion, boolean currentVersionProcessed,
			boolean readFully) throws IOException, ClassNotFoundException {

		// The current version has nothing further to read. Any other version goes to
		// readOldVersion, which accepts only OLD_FORMAT_VERSION_UID and throws
		// InvalidClassException otherwise.
		if (externalizationVersion == EXTERNALIZATION_VERSION_UID) {
			return readVersion957977401221134810L(input, externalizationVersion,
					readFully);
		} else { // implicit else due to prior return statement
			boolean rv = readOldVersion(input, externalizationVersion,
					currentVersionProcessed, readFully);
			if (input instanceof PDSObjectInput) {
				// request rewrite of an old-format object read from a PDS BLOB
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
			return rv;

		}
	}

	private boolean readOldVersion(ObjectInput input,
			long externalizationVersion, boolean currentVersionProcessed,
			boolean readFully) throws IOException, ClassNotFoundException {

		boolean ok = true;
		if (externalizationVersion == OLD_FORMAT_VERSION_UID) {
			return ok;
		} else {
			throw new InvalidClassException(
					CLASSNAME,
					"Local class not compatible: stream classdesc externalizationVersionUID="
							+ externalizationVersion
							+ " local class externalizationVersionUID="
							+ EXTERNALIZATION_VERSION_UID);
		}
	}

	/**
	 * This method takes an instance of ViewManageable and returns the name of the
	 * associated view by returning a String that is equivalent to the object
	 * returned by ViewManageable.getView().getName().
	 * 
	 * @param object -
	 *            The ViewManageable to extract the view name from.
	 **/
	public static String getViewName(ViewManageable object) {
		// Returns null when the object has no view reference.
		String name = null;
		ViewReference viewRef = object.getView();
		if (viewRef != null) {
			name = viewRef.getName();
		}
		return name;
	}

	/**
	 * This method takes an instance of ViewManageable and returns the View
	 * associated with the given ViewManageable.
	 * 
	 * @param object -
	 *            The ViewManageable to retrieve the view from.
	 **/
	public static View getView(ViewManageable object) {
		ViewReference viewRef = object.getView();
		return viewRef == null ? null : (View) viewRef.getObject();
	}

	/**
	 * This method takes an instance of ViewManageable and a View and sets the
	 * View for the ViewManageable. For example, the method be used to set the View
	 * for a WTPart by calling
	 * ViewHelper.assignToView(myWTPartInstance,myViewInstance). This method only
	 * works on non-persistent ViewManageable objects.
	 * 
	 * @param object -
	 *            The ViewManageable on which the View will be set.
	 * @param view -
	 *            The View to set on the ViewManageable object.
	 **/
	public static void assignToView(ViewManageable object, View view)
			throws ViewException {
		// Rejected when the object is already persistent or has a predecessor, so only an unsaved
		// object without a predecessor can take a view. A WTException from building the reference
		// is rethrown as ViewException.
		if (PersistenceHelper.isPersistent(object)) {
			throw new ViewException(RESOURCE, "9",
					null);
		} else if (VersionControlHelper.hasPredecessor(object)) {
			throw new ViewException(RESOURCE, "10",
					null);
		} else {
			try {
				object.setView(ViewReference.newViewReference(view));
			} catch (WTException e) {
				throw new ViewException(e);
			}
		}
	}

	private boolean readVersion957977401221134810L(ObjectInput input,
			long externalizationVersion, boolean readFully) throws IOException,
			ClassNotFoundException {

		return true;
	}

	/**
	 * Extracts either the Variation1 or Variation2 from the
	 * supplied ViewManageable object, depending on the supplied variationClass.
	 * 
	 * @param object
	 *            An instance of ViewManageable that may have either a Variation1
	 *            or Variation2.
	 * @param variationClass
	 *            An instance of java.lang.Class, must be one of
	 *            { Variation1.class, Variation2.class }
	 * @return returns type EnumeratedType from an instance of ViewManageable
	 */
	public static EnumeratedType getVariation(ViewManageable object,
			Class variationClass) {
		// Any class other than Variation1 or Variation2 gives null.
		DynamicEnumType var = null;
		if (Variation1.class.equals(variationClass))
			var = object.getVariation1();
		else if (Variation2.class.equals(variationClass))
			var = object.getVariation2();
		return var;
	}

	/**
	 * Produces an array of ColumnExpressions suitable for the sort portion of a
	 * QuerySpec. This is used by the persistence framework to create an order by
	 * clause when querying a versioned object. The order of this array is
	 * guaranteed to be stable for a given set of views. This ordering is as
	 * follows:
	 * <ul>
	 * <li>ClassAttribute where attribute referenced is "view.key.id"
	 * <li>For each View object returned by getAllViews():
	 * <ul>
	 * <li>ConstantExpression with the numeric id contained in the view object
	 * identifier
	 * <li>ConstantExpression with the sort order for the corresponding view
	 * </ul>
	 * <li>If there are no views, two ConstantExpressions with the value -1
	 * <li>A final ConstantExpression with the value -1
	 * </ul>
	 * 
	 * @return ColumnExpression[]
	 */
	public static ColumnExpression[] getOrderByArray() throws WTException {
		// Example with views of id 101 (sort id 1) and 205 (sort id 2): [view.key.id, 101, 1, 205,
		// 2, -1]. With no views the result is [view.key.id, -1, -1, -1].
		List ces = new ArrayList();
		ces.add(new ClassAttribute(ViewManageable.class, "view.key.id"));

		View[] views = service.getAllViews();
		for (int i = 0; i < views.length; i++) {
			ObjectIdentifier voi = PersistenceHelper.getObjectIdentifier(views[i]);
			ces.add(new ConstantExpression(Long.valueOf(voi.getId())));
			ces.add(new ConstantExpression(Integer.valueOf(views[i].getSortId())));
		}

		// Size 1 means only the attribute was added, so there were no views.
		if (ces.size() == 1) {
			ces.add(new ConstantExpression(Integer.valueOf(-1)));
			ces.add(new ConstantExpression(Integer.valueOf(-1)));
		}

		// here we pad variation1 and variation2 arrays
		ces.add(new ConstantExpression(Integer.valueOf(-1)));

		return ((ColumnExpression[]) ces.toArray(new ColumnExpression[ces.size()]));
	}

	/**
	 * Produces an array of ColumnExpression suitable for the sort portion of a
	 * QuerySpec. This is used by the persistence framework to create an order by
	 * clause when querying a versioned object. This method is used only if the
	 * supplied variationClass is one of {Variation1.class, Variation2.class}.
	 * Otherwise, an empty array is returned. The order of this array is guaranteed
	 * to be stable. This ordering is as follows:
	 * <ul>
	 * <li>A ClassAttribute referencing the variation attribute
	 * <li>Followed by n entries (where n is the number of values in the
	 * enumeration type). Each entry is exactly two ConstantExpressions, one
	 * containing an enumeration type value and the other the corresponding
	 * ordinal.
	 * <li>The last entry is a ConstantExpression with the value 0, which can be
	 * used to pad out the list, if necessary.
	 * </ul>
	 * 
	 * @param variationClass
	 *            An instance of java.lang.Class, must be either
	 *            Variation1.class or Variation2.class.
	 * @param firstValue
	 *            The first value to order on if non-null, may be either a
	 *            Variation1 or Variation2 value.
	 * @return returns an array of ColumnExpressions that apply to the variation
	 *         ordering chosen as parameters.
	 */
	public static ColumnExpression[] getOrderByVariationArray(
			Class variationClass, EnumeratedType firstValue) throws WTException {
		// A firstValue of the other variation type, or any other class, yields an empty array
		// rather than an error.
		String variationAttribute = null;
		if (Variation1.class.equals(variationClass)
				&& (firstValue == null || firstValue instanceof Variation1))
			variationAttribute = "variation1";
		else if (Variation2.class.equals(variationClass)
				&& (firstValue == null || firstValue instanceof Variation2))
			variationAttribute = "variation2";
		else
			return new ColumnExpression[0];

		List ces = new ArrayList();
		// At most 126 values are allowed. More raise ViewException with that limit and the class
		// name.
		int index = 126;

		SortedSet values = DynamicEnumerationHelper.getSortedValueSet(
				(WTContainer) null, variationClass.getCanonicalName(), true,
				new EnumeratedTypeComparator.AscendingOnOrder());
		if (values.size() > index)
			throw new ViewException(RESOURCE, "28",
					new Object[] { index, variationClass.getName() });
		// Ranks count down from the number of values, so firstValue gets the highest and the rest
		// follow in comparator order. Example with values A, B, C and firstValue B: [variation1,
		// B, 3, A, 2, C, 1, 0].
		index = values.size();

		ces.add(new ClassAttribute(ViewManageable.class, variationAttribute));
		if (firstValue != null) {
			ces.add(new ConstantExpression(firstValue));
			ces.add(new ConstantExpression(Integer.valueOf(index--)));
			// If firstValue is not in the set, its rank is still used up, so the other values
			// start one lower.
			values.remove(firstValue);
		}
		for (Iterator i = values.iterator(); i.hasNext();) {
			EnumeratedType e = (EnumeratedType) i.next();
			ces.add(new ConstantExpression(e));
			ces.add(new ConstantExpression(Integer.valueOf(index--)));
		}

		// An empty value set still produces one pair after the attribute: an empty value (of the
		// attribute's type, as a datastore without implicit conversion compares it) ranked 0.
		if (ces.size() == 1) {
			ces.add(new ConstantExpression(""));
			ces.add(new ConstantExpression(Integer.valueOf(0)));
		}

		// here we pad variation1 and variation2 arrays
		ces.add(new ConstantExpression(Integer.valueOf(0)));

		return ((ColumnExpression[]) ces.toArray(new ColumnExpression[ces.size()]));
	}

	public static QuerySpec appendWhereView(QuerySpec qs, Class baseClass,
			int[] indexes, ViewReference viewRef, boolean neq)
			throws QueryException {
		// qs is never modified. The clone is returned unchanged unless baseClass is ViewManageable
		// and exactly one index is given.
		QuerySpec clone = (QuerySpec) qs.clone();
		if (baseClass == null || !ViewManageable.class.isAssignableFrom(baseClass)
				|| indexes == null || indexes.length != 1)
			return clone; // can't do anything here if we don't have an indexed
						  // version of the class.
		ObjectIdentifier viewOid = viewRef == null ? null
				: (ObjectIdentifier) viewRef.getKey();
		// AND is added only when the clone already has conditions, so a first condition is not
		// preceded by it.
		if (clone.getConditionCount() != 0)
			clone.appendAnd();
		// With no view identifier the condition is on view.key.id with !neq as its flag. Otherwise
		// view.key is compared to the identifier with =, or with <> when neq is true.
		if (viewOid == null) {
			clone.appendWhere(new SearchCondition(baseClass, "view.key.id",
					!neq), indexes);
		} else {
			String comp = neq ? "<>" : "=";
			clone.appendWhere(new SearchCondition(baseClass, "view.key", comp,
					viewOid), indexes);
		}
		return clone;
	}

	public static QuerySpec appendWhereVariation(QuerySpec qs, Class baseClass,
			int[] indexes, Class variationClass, EnumeratedType variationValue,
			boolean neq) throws QueryException {
		// Same cloning and guard rules as appendWhereView.
		QuerySpec clone = (QuerySpec) qs.clone();
		if (baseClass == null || !ViewManageable.class.isAssignableFrom(baseClass)
				|| indexes == null || indexes.length != 1)
			return clone; // can't do anything here if we don't have an indexed
						  // version of the class.

		String variationAttribute = null;
		// A value of the wrong type for variationClass, or any other class, leaves the clone
		// unchanged.
		if (Variation1.class.equals(variationClass)
				&& (variationValue == null || variationValue instanceof Variation1))
			variationAttribute = "variation1";
		else if (Variation2.class.equals(variationClass)
				&& (variationValue == null || variationValue instanceof Variation2))
			variationAttribute = "variation2";
		else
			return clone;

		if (clone.getConditionCount() != 0)
			clone.appendAnd();

		// A null value builds a condition on the attribute with !neq as its flag. Otherwise the
		// attribute is compared with = or <>.
		if (variationValue == null) {
			clone.appendWhere(new SearchCondition(baseClass, variationAttribute,
					!neq), indexes);
		} else {
			String comp = neq ? "<>" : "=";
			clone.appendWhere(new SearchCondition(baseClass, variationAttribute,
					comp, variationValue), indexes);
		}
		return clone;
	}

	/**
	 * Determines (returns <tt>true</tt>) or not (returns <tt>false</tt>) if
	 * the view or variations (1 or 2) have changed on a ViewManageable object.
	 */
	public static boolean areViewVariationsDifferent(ViewManageable v1,
			ViewManageable v2) {
		boolean rv = false;
		// The view references are compared null-safely, and two nulls count as equal. v1 and v2
		// themselves must not be null.
		if (v1.getView() != null)
			rv |= !v1.getView().equals(v2.getView());
		else
			rv |= v2.getView() != null;
		rv |= areVariationsDifferent(v1.getVariation1(), v1.getVariation2(), v2
				.getVariation1(), v2.getVariation2());
		return rv;
	}

	/**
	 * Determines (returns <tt>true</tt>) or not (returns <tt>false</tt>) if
	 * the variations (1 or 2) have changed on a ViewManageable object.
	 */
	public static boolean areVariationsDifferent(ViewManageable v1,
			ViewManageable v2) {
		return areVariationsDifferent(v1.getVariation1(), v1.getVariation2(), v2
				.getVariation1(), v2.getVariation2());
	}

	/**
	 * utility method for areViewVariationsDifferent.
	 */
	protected static boolean areVariationsDifferent(Variation1 v11,
			Variation2 v21, Variation1 v12, Variation2 v22) {
		// Each pair is compared null-safely, and two nulls are equal. The result is true if either
		// pair differs.
		boolean rv = false;
		if (v11 != null)
			rv |= !v11.equals(v12);
		else
			rv |= v12 != null;

		if (v21 != null)
			rv |= !v21.equals(v22);
		else
			rv |= v22 != null;

		return rv;
	}

	public static ViewVariations getViewVariations(Iterated iterated) {
		ViewReference vref = null;
		Variation1 var1 = null;
		Variation2 var2 = null;
		// Objects that are not ViewManageable, including null, give a ViewVariations with all
		// three parts null.
		if (iterated instanceof ViewManageable) {
			vref = ((ViewManageable) iterated).getView();
			var1 = ((ViewManageable) iterated).getVariation1();
			var2 = ((ViewManageable) iterated).getVariation2();
		}
		return new ViewVariations(vref, var1, var2);
	}
}
