package wt.projmgmt.msproject.mppobject;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.msproject.Constants;
import wt.projmgmt.msproject.Utils;
import wt.projmgmt.resource.CostResource;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.CurrencyRate;
import wt.projmgmt.resource.MaterialResource;
import wt.projmgmt.resource.PersonResource;
import wt.projmgmt.resource.ProjectResource;
import wt.projmgmt.resource.RoleResource;
import wt.projmgmt.resource.TimeResource;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A resource of the plan file: a material (Type 0) or a work resource (Type 1), which is a
 * person when a user of its name or e-mail address is found, else a role to be filled.
 **/
public class MPPResource extends MPPObject
{
	protected final String getGenericName() { return "Resource"; }
	protected final String getNameElement() { return "Name"; }

	/** The project resource of this resource. */
	public ProjectResource getProjectResource() throws WTException
	{
		return (ProjectResource) getPersistable();
	}

	/** Whether the file gives this resource as a material. */
	public boolean isMaterial()
	{
		// Only Type 0 is a material. A missing or other Type is a work resource.
		return "0".equals(get("Type"));
	}

	/** The user the work resource stands for, or null. */
	private WTUser getUser() throws WTException
	{
		// Materials are never matched to a user.
		return isMaterial() ? null : Utils.getUser(get("Name"), get("EmailAddress"));
	}

	/**
	 * The resource of the plan that was saved for this object, else the plan's resource of the
	 * same name (the person resource of the user, for a person).
	 **/
	protected Persistable refreshPersistable()
		throws WTException
	{
		// The resource already saved for this object wins over any lookup.
		Persistable p = super.refreshPersistable();
		if (p != null)
			return p;
		ProjectPlan plan = getProjectPlan();
		WTUser user = getUser();
		// A person resource of the same user is reused even when its name differs.
		if (user != null) {
			PersonResource pr = Utils.getPersonResource(plan, user);
			if (pr != null)
				return pr;
		}
		// Without a name there is nothing to match by, and null is returned.
		String name = get("Name");
		if (name == null)
			return null;
		// The search is by plan and exact name. When several resources share the name, the first
		// returned is taken.
		QuerySpec qs = new QuerySpec(ProjectResource.class);
		qs.appendWhere(new SearchCondition(ProjectResource.class, "planReference.key", "=",
			PersistenceHelper.getObjectIdentifier(plan)), new int[] { 0 });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(ProjectResource.class, ProjectResource.NAME, "=", name), new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find(qs);
		return qr.hasMoreElements() ? (Persistable) qr.nextElement() : null;
	}

	/** A new resource of the plan, of the kind the file gives. */
	protected Persistable createPersistable()
		throws WTException
	{
		ProjectPlan plan = getProjectPlan();
		ProjectResource resource;
		// A material, else a person when the user is found, else a role.
		if (isMaterial()) {
			resource = MaterialResource.newMaterialResource(plan);
		} else {
			WTUser user = getUser();
			if (user != null) {
				PersonResource pr = PersonResource.newPersonResource(plan);
				pr.setPrincipalRef(WTPrincipalReference.newWTPrincipalReference(user));
				resource = pr;
			} else {
				resource = RoleResource.newRoleResource(plan);
			}
		}
		// The name may be null here when the file gives none.
		resource.setName(get("Name"));
		if (Constants.SAVE_VERBOSE)
			System.out.println("  create resource: " + resource.getClass().getName() + " " + get("Name"));
		return resource;
	}

	/** Copies the name, the units, the rates and the label of the file into the resource. */
	protected Persistable updatePersistable(Persistable persistable)
		throws WTException, WTPropertyVetoException
	{
		ProjectResource resource = (ProjectResource) persistable;
		// A missing name keeps the resource's current name.
		if (get("Name") != null)
			resource.setName(get("Name"));

		// A rate that comes back null leaves the existing value as it is.
		if (resource instanceof CostResource) {
			CostResource cr = (CostResource) resource;
			Double rate = Utils.parseXSDNumber(get("StandardRate"));
			if (rate != null)
				cr.setStandardRate(new CurrencyRate(rate.doubleValue()));
			Double perUse = Utils.parseXSDNumber(get("CostPerUse"));
			if (perUse != null)
				cr.setCostPerUse(new Currency(perUse.doubleValue()));
		}
		if (resource instanceof TimeResource) {
			TimeResource tr = (TimeResource) resource;
			Double overtime = Utils.parseXSDNumber(get("OvertimeRate"));
			if (overtime != null)
				tr.setOvertimeRate(new CurrencyRate(overtime.doubleValue()));
			// The units are converted according to the resource's class.
			if (get("MaxUnits") != null)
				tr.setMaxPercentUtilization(Utils.getResourceUnits(resource.getClass(), get("MaxUnits")));
		}
		if (resource instanceof MaterialResource && get("MaterialLabel") != null)
			((MaterialResource) resource).setMaterialLabel(get("MaterialLabel"));

		if (Constants.SAVE_VERBOSE)
			printUpdate("Name", resource.getName());
		return resource;
	}
}
