package wt.part;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.load.LoadServerHelper;
import wt.log4j.LogR;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.pdmlink.PDMLinkProduct;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.views.ViewHelper;

/**
 * Load-file callbacks for parts: finding the organization that owns a part and building a
 * product (with its part) from the attributes of a ProductContainer element.
 */
public class LoadPart {
	private static final String CLASSNAME = LoadPart.class.getName();
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	/**
	 * The organization named orgName (and, when orgId is given, whose unique identifier is orgId);
	 * with no name, the organization whose unique identifier is orgId. Null when both are empty
	 * or nothing matches.
	 */
	public static WTOrganization getOrganization(String orgId, String orgName) throws WTException {
		// A blank id or name counts as absent, the same as null.
		boolean byId = orgId != null && orgId.trim().length() > 0;
		boolean byName = orgName != null && orgName.trim().length() > 0;
		if (!byId && !byName)
			return null;
		QuerySpec qs = new QuerySpec(WTOrganization.class);
		// Without a name the query has no condition and returns every organization; the id is then
		// matched one by one below.
		if (byName)
			qs.appendWhere(new SearchCondition(WTOrganization.class, "name", SearchCondition.EQUAL, orgName.trim()), new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find(qs);
		while (qr.hasMoreElements()) {
			WTOrganization org = (WTOrganization) qr.nextElement();
			// The first match wins. With a name but no id, that is the first organization of that
			// name. The id is compared trimmed and case-sensitively.
			if (!byId || orgId.trim().equals(org.getUniqueIdentifier()))
				return org;
		}
		if (logger.isDebugEnabled())
			logger.debug("No organization for id " + orgId + ", name " + orgName);
		return null;
	}

	/**
	 * Builds a product (not yet saved) from the attributes: its part takes the number, name, view,
	 * source, default unit, type and organization; the product takes the name, description,
	 * organization and template, and lives in the target container of the context (or the
	 * organization's container). The product is added to the results; false if it cannot be built.
	 */
	public static boolean createProductContainer(Hashtable attributes, Hashtable cmdLine, Vector results) {
		try {
			// The name is read directly, not through value(), so it is neither trimmed nor turned
			// into null when blank.
			String name = LoadServerHelper.getValue("name", attributes, cmdLine, 0);
			String number = value("number", attributes, cmdLine);
			WTPart part = WTPart.newWTPart(number, name);
			String view = value("view", attributes, cmdLine);
			if (view != null)
				ViewHelper.assignToView(part, ViewHelper.service.getView(view));
			String source = value("source", attributes, cmdLine);
			if (source != null)
				part.setSource(Source.toSource(source));
			String unit = value("defaultUnit", attributes, cmdLine);
			if (unit != null)
				part.setDefaultUnit(QuantityUnit.toQuantityUnit(unit));
			String type = value("type", attributes, cmdLine);
			if (type != null)
				part.setTypeDefinitionReference(TypedUtility.getTypeDefinitionReference(type));
			// Boolean.valueOf is true only for "true" in any case, so a missing or other value
			// leaves the part not an end item.
			part.setEndItem(Boolean.valueOf(value("createPrimaryEndItem", attributes, cmdLine)).booleanValue());

			WTOrganization org = getOrganization(value("organizationID", attributes, cmdLine),
					value("organizationName", attributes, cmdLine));
			if (org != null)
				part.setOrganizationReference(WTPrincipalReference.newWTPrincipalReference(org));

			PDMLinkProduct product = PDMLinkProduct.newPDMLinkProduct(part);
			product.setName(name);
			product.setDescription(value("description", attributes, cmdLine));
			if (org != null)
				product.setOrganization(org);

			// The container under TARGET_CONTAINER_KEY comes first, then the default target
			// container, then the organization's container. With none of them the product's
			// container is left unset.
			WTContainerRef target = LoadServerHelper.getTargetContainer(cmdLine, "TARGET_CONTAINER_KEY");
			if (target == null)
				target = LoadServerHelper.getTargetContainer(cmdLine);
			WTContainer parent = target != null ? target.getReferencedContainer() : null;
			if (parent == null && org != null) {
				OrgContainer orgContainer = WTContainerHelper.service.getOrgContainer(org);
				parent = orgContainer;
			}
			if (parent != null)
				product.setContainer(parent);
			// The product is only added to results. Nothing here stores it.
			results.add(product);
			return true;
		}
		catch (WTException e) {
			logger.error("createProductContainer", e);
		}
		catch (WTPropertyVetoException e) {
			logger.error("createProductContainer", e);
		}
		return false;
	}

	// An empty value counts as absent.
	private static String value(String name, Hashtable attributes, Hashtable cmdLine) {
		// The value is trimmed, and an empty or whitespace-only value becomes null.
		String v = LoadServerHelper.getValue(name, attributes, cmdLine, 1);
		return (v == null || v.trim().length() == 0) ? null : v.trim();
	}
}
