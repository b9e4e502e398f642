/*
 * Filters and orders part query results by the latest iteration, optional exclusion of working
 * copies, an optional life cycle state, and a view with up to two variations. appendSearchCriteria
 * builds the database query by chaining the latest, life cycle and view specs, and process then
 * filters the returned rows in memory through the view and latest specs. The two share the
 * isPrimaryClassViewManageable field, so process should run after appendSearchCriteria for the
 * same query. getRelationalConfigSpec exposes the same rules for relational queries, and the
 * readVersion methods restore fields from older serialized layouts.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.beans.PropertyChangeEvent;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.identity.IdentityFactory;
import wt.introspection.PropertyDisplayName;
import wt.lifecycle.State;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.config.ConfigException;
import wt.vc.config.LatestConfigSpec;
import wt.vc.config.LifeCycleConfigSpec;
import wt.vc.config.RelationalConfigSpec;
import wt.vc.config.RelationalConfigSpecBridge;
import wt.vc.config.ViewConfigSpec;
import wt.vc.config.ViewManageableOrderByVariation1Primitive;
import wt.vc.config.ViewManageableOrderByVariation2Primitive;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.View;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

@GenAsObjectMappable(interfaces = {wt.vc.config.ConfigSpec.class}, versions = {4127926987256387680L, -7014225605540829912L}, properties = {@GeneratedProperty(name = "lifeCycleState", type = wt.lifecycle.State.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setExceptions = {}), javaDoc = "If set, ONLY those WTParts at this particular state are returned."), @GeneratedProperty(name = "workingIncluded", type = boolean.class, initialValue = "true", supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setExceptions = {}), javaDoc = "If true, include any working copies I may have."), @GeneratedProperty(name = "viewRef", type = ViewReference.class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}), supportedAPI = SupportedAPI.PRIVATE), @GeneratedProperty(name = "variation1", type = wt.vc.views.Variation1.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(), javaDoc = "If set, only those objects assigned to the variation1 are returned. If no WTParts match the variation1, other variation1s are checked from the bottom of the hierarchy up(until there is either at least one match or no parent). WTParts with null variation1 are checked last. If this is not set only WTParts with null variation1 will be returned."), @GeneratedProperty(name = "variation2", type = wt.vc.views.Variation2.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(), javaDoc = "If set, only those objects assigned to the variation2 are returned. If no WTParts match the variation2, other variation2s are checked from the bottom of the hierarchy up(until there is either at least one match or no parent). WTParts with null variation2 are checked last. If this is not set only WTParts with null variation2 will be returned.")})
public class WTPartStandardConfigSpec extends _WTPartStandardConfigSpec
{
	static final long serialVersionUID = 1;

	// The view is held only as a reference and resolved on each call; with no view set this
	// returns null.
	public View getView()
	{
		return (viewRef == null) ? null : (View)viewRef.getObject();
	}
	
	// Only a persisted view can be referenced, so a transient one is vetoed before any state
	// changes, and passing null clears the stored view. In a veto the event's old value is the
	// display identifier of the current view, or null if there is none.
	public void setView(View view) throws WTPropertyVetoException
	{
		if (view != null && !PersistenceHelper.isPersistent(view)) {
			Object parms[] = {new PropertyDisplayName(wt.part.WTPartStandardConfigSpec.CLASSNAME, "view")};
			throw new WTPropertyVetoException("wt.part.partResource", "1", parms, new PropertyChangeEvent(this, "view", viewRef == null ? null : IdentityFactory.getDisplayIdentifier(viewRef.getObject()), view.getIdentity()));
		}
		try {
			viewRef = view == null ? null :  ViewReference.newViewReference(view);
		} catch(WTException e) {
			Object parms[] = {new PropertyDisplayName(wt.part.WTPartStandardConfigSpec.CLASSNAME, "view")};
			// Reached only for a non-null view, so view.getIdentity() here is called on a real
			// object; because the assignment never completed, viewRef keeps its prior value.
			throw new WTPropertyVetoException("wt.part.partResource", e.getLocalizedMessage(), parms, new PropertyChangeEvent(this, "view", viewRef == null ? null : IdentityFactory.getDisplayIdentifier(viewRef.getObject()), view.getIdentity()));
		}
	}

	// Construction goes through initialize so subclasses can add set-up to the no-argument hook,
	// which does nothing here.
	public static WTPartStandardConfigSpec newWTPartStandardConfigSpec() throws WTException
	{
		wt.part.WTPartStandardConfigSpec standardconfigspec = new wt.part.WTPartStandardConfigSpec();
		standardconfigspec.initialize();
		return standardconfigspec;
	}

	protected void initialize() throws WTException
	{
	}

	public static WTPartStandardConfigSpec newWTPartStandardConfigSpec(View view, State state) throws WTException
	{
		WTPartStandardConfigSpec wtpartstandardconfigspec = new WTPartStandardConfigSpec();
		wtpartstandardconfigspec.initialize(view, state);
		return wtpartstandardconfigspec;
	}

	// The view is set before the state; a veto from setView, such as for an unsaved view, surfaces
	// as a WTException, and the state is then not set.
	protected void initialize(View view, State state) throws WTException
	{
		try {
			setView(view);
		} catch(WTPropertyVetoException e) {
			throw new WTException(e);
		}
		setLifeCycleState(state);
	}

	public static final String VIEW="view";

	// Starts true, so process applies view filtering even if appendSearchCriteria has not yet run
	// on this instance.
	private boolean isPrimaryClassViewManageable = true;

	// Builds the query in a fixed order: latest iteration, then the working-copy exclusion, the
	// one-off exclusion, the life cycle state and finally the view and variations, each joined
	// with AND. Callers should use the returned QuerySpec, since newqs is reassigned from the
	// delegate specs.
	public QuerySpec appendSearchCriteria(QuerySpec qs)
								throws WTException, QueryException
	{
		// First make sure we have latest
		QuerySpec newqs = new LatestConfigSpec().appendSearchCriteria(qs);
		// then if they don't want working copies get rid of them
		if(!isWorkingIncluded())
		{
			newqs.appendAnd();
			// appendAnd must precede each added condition because earlier criteria are already in
			// the where clause; index 0 applies the condition to the first class in the from list.
			newqs.appendWhere(new SearchCondition(Workable.class, "checkoutInfo.state", "<>", WorkInProgressState.WORKING), new int[] { 0 });
		}
		// leave out one-off versions, except for alternate reps and enterprise data
		if(!newqs.getPrimaryClass().getName().equalsIgnoreCase("wt.part.alternaterep.WTPartAlternateRep") &&
			!newqs.getPrimaryClass().getName().equalsIgnoreCase("com.ptc.windchill.enterprise.data.EnterpriseData") &&
		  wt.vc.OneOffVersioned.class.isAssignableFrom(newqs.getPrimaryClass())
		  )
		{
			newqs.appendAnd();
			// This restriction on the one-off version id of the primary class is skipped for the
			// two named classes, compared ignoring case, and for any class that is not
			// OneOffVersioned.
			newqs.appendWhere(new SearchCondition(newqs.getPrimaryClass(),"oneOffVersionInfo.identifier.oneOffVersionId", true), new int[] { 0 });
		}
		try
		{
			if(getLifeCycleState() != null)
			{
				newqs.appendAnd();
				// The AND is appended before the life cycle spec runs, so its criterion is joined
				// to the conditions above.
				newqs = LifeCycleConfigSpec.newLifeCycleConfigSpec(getLifeCycleState()).appendSearchCriteria(newqs);
			}
			if (ViewManageable.class.isAssignableFrom(newqs.getPrimaryClass())) {
				isPrimaryClassViewManageable = true;
				newqs.appendAnd();
			    // View filtering applies only to view-manageable classes; the view and the
			    // variations are passed to ViewConfigSpec as they stand, including when unset.
			    newqs = ViewConfigSpec.newViewConfigSpec(getView(), getVariation1(), getVariation2()).appendSearchCriteria(newqs);
			} else {
				// The flag follows the most recent query on this instance, so process() skips
				// view filtering for results of a non-view-manageable class.
				isPrimaryClassViewManageable = false;
			}
			return newqs;
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
	}

	// Drains qr into a vector, dropping working copies unless they are included. It then passes
	// the vector through the view spec when the flag allows, and always through the latest spec.
	public QueryResult process(QueryResult qr)
							throws WTException
	{
		QueryResult qr1 = null;
		// A null or empty result is returned unchanged, so null in gives null out.
		if (qr != null && qr.hasMoreElements()) {
			ObjectVector ov = new ObjectVector();
			Object obj = null;
			while(qr.hasMoreElements())
			{
				obj = qr.nextElement();
				if(!(obj instanceof Iterated))
				{
					Object parms[] = {"results", Iterated.class.getName()};
					// Every row must be Iterated; the first row that is not aborts the whole call
					// with a ConfigException, even if the earlier rows were valid.
					throw new ConfigException("wt.vc.config.configResource", "1", parms);
				}
				// When working copies are included the check short-circuits, so rows are cast to
				// Workable only when working copies must be removed.
				if(isWorkingIncluded() || !WorkInProgressHelper.isWorkingCopy((Workable)obj))
					ov.addElement((Iterated)obj);
			}
			if (isPrimaryClassViewManageable) {
				ViewConfigSpec viewConfigSpec;
				try {
					viewConfigSpec = ViewConfigSpec.newViewConfigSpec(getView(), getVariation1(), getVariation2());
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				// View selection runs before the latest filter, so the latest is chosen among the
				// rows that survive the view and variation rules.
				qr1 = new LatestConfigSpec().process(viewConfigSpec.process(new QueryResult(ov)));

			} else {
				qr1 = new LatestConfigSpec().process(new QueryResult(ov));
			}
		} else {
			qr1 = qr;
		}
		return qr1;
	}

	// Restores the layout that includes variations; fields must be read in exactly the order they
	// were written: state, variation1, variation2, view reference, then the working flag.
	boolean readVersion4127926987256387680L(java.io.ObjectInput input, long readSerialVersionUID, boolean readSuper) throws java.io.IOException, java.lang.ClassNotFoundException {
		String lifecycleState = (String) input.readObject();

		try
		{
			// A string that the enumerated-type lookup rejects is treated as a plain state key
			// instead; the same fallback is used for both variations.
			lifeCycleState = (State) EnumeratedTypeUtil.toEnumeratedType(lifecycleState);
		}
		catch(WTInvalidParameterException e)
		{
			lifeCycleState = State.toState(lifecycleState);
		}

		String variation1Id = (String) input.readObject();
		try {
			variation1 = (Variation1) wt.fc.EnumeratedTypeUtil.toEnumeratedType(variation1Id);
		}
		catch(wt.util.WTInvalidParameterException e) {
			variation1 = Variation1.toVariation1(variation1Id);
		}
		String variation2Id = (String) input.readObject();
		try {
			variation2 = (Variation2) wt.fc.EnumeratedTypeUtil.toEnumeratedType(variation2Id);
		}
		catch(wt.util.WTInvalidParameterException e) {
			variation2 = Variation2.toVariation2(variation2Id);
		}

		viewRef = (ViewReference) input.readObject();
		workingIncluded = input.readBoolean();

		return true;
	}

	// Older layout without variations: only the state, the view reference and the working flag are
	// read, in that order.
	boolean readVersion_7014225605540829912L(java.io.ObjectInput input, long readSerialVersionUID, boolean readSuper) throws java.io.IOException, java.lang.ClassNotFoundException {
		String lifecycleState = (String) input.readObject();

		try
		{
			lifeCycleState = (State) EnumeratedTypeUtil.toEnumeratedType(lifecycleState);
		}
		catch(WTInvalidParameterException e)
		{
			lifeCycleState = State.toState(lifecycleState);
		}

		viewRef = (ViewReference) input.readObject();
		workingIncluded = input.readBoolean();

		return true;
	}

	// The anonymous spec reads this instance's variation fields whenever getOrder runs, so later
	// changes to the variations affect its ordering.
	public RelationalConfigSpec getRelationalConfigSpec() throws WTException {
		return new RelationalConfigSpec() {
			private static final long serialVersionUID = 1L;
			public OrderBy[] getOrder(QuerySpec qs) throws WTException {
				RelationalConfigSpec rcs = new RelationalConfigSpecBridge(WTPartStandardConfigSpec.this);
				OrderBy[] obs = rcs.getOrder(qs);

				// Each variation that is set adds one ordering slot. For example, with two base
				// orderings and both variations set, pob has four entries: base order 0,
				// variation1, variation2, then base order 1.
				int so = variation1 != null ? 1 : 0;
				so += variation2 != null ? 1 : 0;
				OrderBy[] pob = new OrderBy[obs.length + so];

				int index = 0;
				for (int ii = 0; ii < obs.length; ii++) {
					pob[index++] = obs[ii];

					if (ii == 0) {
						if (variation1 != null) {
							ViewManageableOrderByVariation1Primitive vo = new ViewManageableOrderByVariation1Primitive(variation1);
							pob[index++] = vo.getOrderBy(true);
						}

						if (variation2 != null) {
							ViewManageableOrderByVariation2Primitive vo = new ViewManageableOrderByVariation2Primitive(variation2);
							pob[index++] = vo.getOrderBy(true);
						}
					}
				}

				return pob;
			}

			public QuerySpec append(QuerySpec qs, int classIndex, QuerySpec latest) throws WTException {
				// qs and classIndex are ignored; the criteria go onto latest, and this call also
				// updates isPrimaryClassViewManageable on the outer spec.
				return WTPartStandardConfigSpec.this.appendSearchCriteria(latest);
			}

			// nothing to externalize
			public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException { ; }
			public void writeExternal(java.io.ObjectOutput input) throws java.io.IOException { ; }
		};
	}

}
