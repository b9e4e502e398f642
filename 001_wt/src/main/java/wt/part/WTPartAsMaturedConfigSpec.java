/*
 * A part configuration spec that selects versions as matured at a stored date. It builds a core
 * as-matured spec from that date and from the final lifecycle states read from an organization
 * preference, which defaults to RELEASED. When the query's primary class is view manageable, it
 * adds a view spec on the stored view and variations. appendSearchCriteria has to run before
 * process, because it sets the flag that decides whether process also applies the view filter. The
 * factory that takes a part uses the time the part entered its current lifecycle state, or else
 * its creation time. seedOid decides which organization's preference is read.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.introspection.PropertyDisplayName;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleHistory;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTUser;
import wt.preference.PreferenceHelper;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.AsMaturedConfigSpec;
import wt.vc.config.ConfigSpec;
import wt.vc.config.ViewConfigSpec;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;

@GenAsObjectMappable(interfaces = { ConfigSpec.class }, properties = {
		@GeneratedProperty(name = "asMaturedDate", type = java.sql.Timestamp.class, supportedAPI = SupportedAPI.PUBLIC),
		@GeneratedProperty(name = "asMaturedViewRef", type = wt.vc.views.ViewReference.class, supportedAPI = SupportedAPI.PRIVATE),
		@GeneratedProperty(name = "asMaturedVariation1", type = Variation1.class),
		@GeneratedProperty(name = "asMaturedVariation2", type = Variation2.class) })

public class WTPartAsMaturedConfigSpec extends _WTPartAsMaturedConfigSpec {
	static final long serialVersionUID = 1;

	private static final Logger logger = LogR.getLogger(WTPartAsMaturedConfigSpec.class.getName());
	// Set by appendSearchCriteria and read by process. Until it is set, process applies only the
	// as-matured filter.
	private boolean isPrimaryClassViewManageable;
	public static final String VIEW = "view";
	// Matched against the action of each lifecycle history entry in getDateFromPart.
	private static final String ENTER_PHASE = "Enter_Phase";

	// The preference holds a comma separated list of internal state names.
	public static final String FINAL_STATE_PREF = "AS_MATURED_FINAL_STATES_WTPART";

	public static final String SEED_OID = "seedOid";

	// When this is null, or does not resolve to a contained object, the current user's
	// organization is used.
	private String seedOid = null;

	/***
	 * The seed OID used to resolve the organization whose final states preference
	 * applies.
	 */
	public String getSeedOid() {
		return this.seedOid;
	}

	public void setSeedOid(String seedOid) {
		this.seedOid = seedOid;
	}

	// Display names in the session locale, in the order they appear in the preference.
	public static List<String> getFinalStatesFromPreferenceDisplayString(OrgContainer container)
			throws wt.util.WTException {

		List<State> states = getFinalStatesFromPreference(container);
		List<String> stateDisplayValues = new ArrayList<String>();

		for (State state : states) {
			stateDisplayValues.add(state.getDisplay(SessionHelper.getLocale()));
		}

		return stateDisplayValues;
	}

	public static List<String> getFinalStatesFromPreferenceInternalString(OrgContainer container)
			throws wt.util.WTException {
		List<State> states = getFinalStatesFromPreference(container);
		List<String> stateInternalValues = new ArrayList<String>();

		for (State state : states) {
			stateInternalValues.add(state.toString());
		}
		return stateInternalValues;
	}

	// A null part falls back to the organization of the current session principal, which is cast
	// to WTUser.
	public static List<String> getFinalStatesFromPreferenceDisplayString(WTPart part) throws wt.util.WTException {
		OrgContainer o = null;
		if (part != null) {
			o = WTContainerHelper.service.getOrgContainer(part);
		} else {
			o = WTContainerHelper.service.getOrgContainer((WTUser) SessionHelper.manager.getPrincipal());
		}
		return getFinalStatesFromPreferenceDisplayString(o);

	}

	// Resolves the oid to an object and uses its organization. It falls back to the principal's
	// organization when the oid is null or the object is not contained.
	public static List<String> getFinalStatesFromPreferenceInternalString(String partOid)
			throws wt.util.WTException {
		List<State> states = new ArrayList<State>();

		OrgContainer o = null;
		if (partOid != null) {
			ReferenceFactory referenceFactory = new ReferenceFactory();
			WTReference partRef = referenceFactory.getReference(partOid);
		Persistable obj = partRef.getObject();           
        if (obj instanceof WTContained) {
        	o = WTContainerHelper.service.getOrgContainer((WTContained)obj);
            }
		}
		if(o==null) {
			o = WTContainerHelper.service.getOrgContainer((WTUser) SessionHelper.manager.getPrincipal());
		}
		return getFinalStatesFromPreferenceInternalString(o);

	}

	/**
	 * Reads the final states from the preference for the given organization. Falls
	 * back to RELEASED when no valid state is configured.
	 */
	private static List<State> getFinalStatesFromPreference(OrgContainer c) throws wt.util.WTException {

		// Example: "RELEASED,,XYZ" gives the tokens "RELEASED" and "XYZ". The tokenizer skips the
		// empty field, XYZ fails State.toState and is logged, and the result is [RELEASED]. A
		// token that is only spaces trims to empty and is skipped.
		List<State> states = new ArrayList<State>();
		// Preferences
		String preferenceValue = (String) PreferenceHelper.service.getValue(FINAL_STATE_PREF, "WINDCHILL",
				c);

		if (logger.isDebugEnabled()) {
			logger.debug("Getting preference: " + preferenceValue);
		}
		// see if we got a preference
		if (!StringUtils.isBlank(preferenceValue)) {
			String externalValue = null;

			// decode the config string
			StringTokenizer tokenizer = new StringTokenizer(preferenceValue, ",");
			while (tokenizer.hasMoreTokens()) {
				externalValue = tokenizer.nextToken().trim();

				if (externalValue.length() > 0) {
					try {
						// populate the state list
						states.add(State.toState(externalValue));
					} catch (WTInvalidParameterException e) {
						logger.error("Invalid State in the preference " + FINAL_STATE_PREF + " with Value: "
								+ externalValue);

					}

				}

			}
		}

		// Covers both a blank preference and one in which every token was invalid.
		if (states.size() == 0) {

			states.add(State.RELEASED);
		}

		return states;

	}

	// The view must be persistent or null; otherwise setView throws a veto.
	public static WTPartAsMaturedConfigSpec newWTPartAsMaturedConfigSpec(java.sql.Timestamp as_of, View view,
			Variation1 var1, Variation2 var2, String seedOid) throws wt.util.WTPropertyVetoException {
		WTPartAsMaturedConfigSpec instance = new WTPartAsMaturedConfigSpec();

		instance.initialize(as_of, view, var1, var2, seedOid);
		return instance;
	}

	/***
	 * short-hand way of getting the As Matured config spec for a partVersion
	 */
	public static WTPartAsMaturedConfigSpec newWTPartAsMaturedConfigSpec(WTPart part) throws WTException {
		WTPartAsMaturedConfigSpec instance = new WTPartAsMaturedConfigSpec();

		try {
			// The seedOid passed is part.toString(), which later resolves the organization through
			// ReferenceFactory.
			instance.initialize(getDateFromPart(part), ViewHelper.getView(part), part.getVariation1(),
					part.getVariation2(), part.toString());
		} catch (wt.util.WTPropertyVetoException e) {
			e.printStackTrace();
		}
		return instance;

	}

	/***
	 * returns a Date object for the As Matured date value of the part
	 * 
	 * @param part
	 * @return
	 * @throws WTException
	 */
	public static Date getAsMaturedDateForPart(WTPart part) throws WTException {
		// Keeps the millisecond value of the timestamp.
		java.sql.Timestamp ts = getDateFromPart(part);

		Date date = new Date(ts.getTime());

		return date;

	}

	/**
	 * Get the as matured for the part
	 */
	private static java.sql.Timestamp getDateFromPart(WTPart part) throws WTException {
		// Used when no history entry shows the part entering its current state.
		java.sql.Timestamp effectiveDate = part.getCreateTimestamp();

		// Get the history of life cycle
		QueryResult qr = LifeCycleHelper.service.getHistory(part, true);
		LifeCycleHistory hist = null;
		while (qr.hasMoreElements()) {
			Object o = qr.nextElement();
			if (o instanceof LifeCycleHistory) {
				hist = (LifeCycleHistory) o;
				// If the part entered its current state more than once, the matching entry that
				// comes last in the history result wins.
				if (hist.getAction().equals(ENTER_PHASE) && hist.getState().equals(part.getLifeCycleState())) // entering
					// the current
					// state
					// == effective
					// date
					effectiveDate = hist.getCreateTimestamp();
			}
		}
		return effectiveDate;
	}

	/**
	 * init any members of this class, it is called by the
	 * newWTPartAsMaturedConfigSpec factory methods.
	 * 
	 * @see wt.part.WTPartAsMaturedConfigSpec#newWTPartAsMaturedConfigSpec
	 */
	private void initialize(java.sql.Timestamp as_of, View view, Variation1 var1, Variation2 var2, String seedOid)
			throws wt.util.WTPropertyVetoException {
		// The view is set after the date and variations, so a veto from setView leaves those two
		// already set.
		setAsMaturedDate(as_of);
		setAsMaturedVariation1(var1);
		setAsMaturedVariation2(var2);
		setView(view);
		setSeedOid(seedOid);
	}

	/**
	 * The view.
	 * 
	 * @return The view.
	 */
	public View getView() {
		// Resolves the reference on every call.
		return (asMaturedViewRef == null ? null : (View) asMaturedViewRef.getObject());
	}

	/**
	 * The view.
	 * 
	 * @param newView The view.
	 * @exception wt.util.WTPropertyVetoException
	 */

	public void setView(View newView) throws wt.util.WTPropertyVetoException {

		// A view that is not persisted is vetoed with the resource key "1", and the old view stays
		// unchanged. Null clears the view.
		if (null != newView && !wt.fc.PersistenceHelper.isPersistent(newView)) {
			Object[] args = new Object[] { new PropertyDisplayName(CLASSNAME, VIEW) };
			throw new WTPropertyVetoException("wt.part.partResource", "1", args,
					new PropertyChangeEvent(this, VIEW, (asMaturedViewRef == null ? null
							: wt.identity.IdentityFactory.getDisplayIdentifier(asMaturedViewRef.getObject())),
							newView.getIdentity()));
		}

		try {
			// Any failure while building the reference is also turned into a veto carrying its
			// localized message.
			asMaturedViewRef = (newView == null ? null : wt.vc.views.ViewReference.newViewReference(newView));
		} catch (WTException ex) {
			Object[] args = new Object[] { new PropertyDisplayName(CLASSNAME, VIEW) };
			throw new WTPropertyVetoException("wt.part.partResource", ex.getLocalizedMessage(), args,
					new PropertyChangeEvent(this, VIEW, (asMaturedViewRef == null ? null
							: wt.identity.IdentityFactory.getDisplayIdentifier(asMaturedViewRef.getObject())),
							newView.getIdentity()));
		}
	}

	/**
	 * Refine the input search critera
	 * 
	 * @param qs the search criteria
	 * @return the refined QuerySpec
	 */
	@Override
	public wt.query.QuerySpec appendSearchCriteria(wt.query.QuerySpec qs) throws WTException, QueryException {

		QuerySpec copyQs;
		try {
			// Builds the core spec each time, so the final states preference is read again on
			// every call. The returned query spec is the one the core spec produced.
			copyQs = AsMaturedConfigSpec.newAsMaturedConfigSpec(getAsMaturedDate(),
					getFinalStatesFromPreferenceInternalString(this.seedOid)).appendSearchCriteria(qs);
			Class primaryClass = copyQs.getPrimaryClass();
			if (ViewManageable.class.isAssignableFrom(primaryClass)) {
				// Joins the view criteria to the as-matured criteria with AND.
				copyQs.appendAnd();
				copyQs = ViewConfigSpec
						.newViewConfigSpec(getView(), getAsMaturedVariation1(), getAsMaturedVariation2())
						.appendSearchCriteria(copyQs);
				// Never reset to false, so once a view-manageable query has been seen, every later
				// process call on this instance applies the view filter.
				isPrimaryClassViewManageable = true;
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("qs --> " + copyQs.toString());
		}
		return copyQs;

	}

	@Override
	public wt.fc.QueryResult process(wt.fc.QueryResult qr) throws WTException {
		try {

			// Reads the preference again; if it changed since appendSearchCriteria, the two calls
			// use different final states.
			AsMaturedConfigSpec asMaturedConfigSpec = AsMaturedConfigSpec.newAsMaturedConfigSpec(getAsMaturedDate(),
					getFinalStatesFromPreferenceInternalString(this.seedOid));
			if (isPrimaryClassViewManageable) {
				// The view filter runs first, and the as-matured filter runs on its output.
				return asMaturedConfigSpec.process(
						ViewConfigSpec.newViewConfigSpec(getView(), getAsMaturedVariation1(), getAsMaturedVariation2())
								.process(qr));
			} else {
				return asMaturedConfigSpec.process(qr);
			}

		} catch (wt.util.WTPropertyVetoException e) {
			throw new WTException(e);
		}

	}

	// Always returns null.
	@Override
	public Object getRelationalConfigSpec() throws WTException {
		return null;
	}

}
