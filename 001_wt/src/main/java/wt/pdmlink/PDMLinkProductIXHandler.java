/*
 * Handles import and export for product containers. Export is refused, and import builds a product
 * from a ProductContainer element. createObject reads each named value, fills in defaults for
 * missing ones, and adds the importer's target container to a context table. It then hands both
 * tables to LoadPart.createProductContainer and takes the product from the results. storeObject
 * saves the product only when it is not yet persistent. findAmongExistingObjectsInternal returns
 * null, so no existing object is reported as a match.
 */
package wt.pdmlink;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Hashtable;
import java.util.Vector;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.ixb.handlers.netmarkets.ProjectIXUtils;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.part.LoadPart;
import wt.util.WTException;

@ExportableType(handlerType = "Class", className = PDMLinkProduct.class, generateCode = false, rootTag = "ProductContainer")
public class PDMLinkProductIXHandler extends _PDMLinkProductIXHandler {
	private static final String rb = "wt.pdmlink.pdmlinkResource";

	private static final String PRODUCT_CONTAINER = "ProductContainer";
	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String DESCRIPTION = "description";
	private static final String VIEW = "view";
	private static final String VARIATION1 = "variation1";
	private static final String VARIATION2 = "variation2";
	private static final String SOURCE = "source";
	private static final String DEFAULT_UNIT = "defaultUnit";
	private static final String TYPE = "type";
	private static final String CONTAINER_TEMPLATE = "containerTemplate";
	private static final String ORGANIZATION_NAME = "organizationName";
	private static final String ORGANIZATION_ID = "organizationID";
	private static final String CREATE_PRIMARY_END_ITEM = "createPrimaryEndItem";

	/**
	 * Export always fails with message "1" from the pdmlink resource bundle, using the object's
	 * class name as the parameter.
	 */
	public void exportObject(Object object, Exporter exporter) throws WTException {
		String[] params = { object.getClass().getName() };
		throw new WTException(rb, "1", params);
	}

	public Object createObject(IxbElement element, Importer importer) throws WTException {
		// The element is checked against the ProductContainer tag before any values are read.
		ProjectIXUtils.checkTag(element, PRODUCT_CONTAINER);

		String name = element.getValue(NAME);
		String number = element.getValue(NUMBER);
		String description = element.getValue(DESCRIPTION);
		String view = element.getValue(VIEW);
		String variation1 = element.getValue(VARIATION1);
		String variation2 = element.getValue(VARIATION2);
		String source = element.getValue(SOURCE);
		String defaultUnit = element.getValue(DEFAULT_UNIT);
		String type = element.getValue(TYPE);
		String containerTemplate = element.getValue(CONTAINER_TEMPLATE);
		String organizationName = element.getValue(ORGANIZATION_NAME);
		String organizationId = element.getValue(ORGANIZATION_ID);
		String createPrimaryEndItem = element.getValue(CREATE_PRIMARY_END_ITEM);

		Hashtable attributes = new Hashtable();
		Hashtable context = new Hashtable();
		Vector results = new Vector();
		// Absent values become empty strings because Hashtable throws on null values.
		// createPrimaryEndItem defaults to "false" instead.
		attributes.put(NAME, name == null ? "" : name);
		attributes.put(NUMBER, number == null ? "" : number);
		attributes.put(DESCRIPTION, description == null ? "" : description);
		attributes.put(VIEW, view == null ? "" : view);
		attributes.put(VARIATION1, variation1 == null ? "" : variation1);
		attributes.put(VARIATION2, variation2 == null ? "" : variation2);
		attributes.put(SOURCE, source == null ? "" : source);
		attributes.put(DEFAULT_UNIT, defaultUnit == null ? "" : defaultUnit);
		attributes.put(TYPE, type == null ? "" : type);
		attributes.put(CONTAINER_TEMPLATE, containerTemplate == null ? "" : containerTemplate);
		attributes.put(ORGANIZATION_NAME, organizationName == null ? "" : organizationName);
		attributes.put(ORGANIZATION_ID, organizationId == null ? "" : organizationId);
		attributes.put(CREATE_PRIMARY_END_ITEM, createPrimaryEndItem == null ? "false" : createPrimaryEndItem);

		// The loader reads the importer's target container from the context under this key.
		context.put("TARGET_CONTAINER_KEY", importer.getTargetContainerRef());

		// A false return raises a WTException with no message; on true, results holds the created
		// objects.
		if (!LoadPart.createProductContainer(attributes, context, results)) {
			throw new WTException();
		}

		PDMLinkProduct product = null;
		// If results holds several PDMLinkProduct instances, the last one is used; if it holds
		// none, null is returned. For example, results [part, product] yields that product.
		for (int i = 0; i < results.size(); i++) {
			Object candidate = results.get(i);
			if ((candidate instanceof PDMLinkProduct)) {
				product = (PDMLinkProduct) candidate;
			}
		}

		return product;
	}

	public int getImportPriority() throws WTException {
		return 42;
	}

	public Object findAmongExistingObjectsInternal(IxbElement element, Importer importer) throws WTException {
		return null;
	}

	/**
	 * Null input returns null, and an already persistent object is returned unchanged. Otherwise
	 * the object is saved, and the saved copy is returned after its name and parent container name
	 * are printed to standard output.
	 */
	public Object storeObject(Object object, IxbElement element, Importer importer) throws WTException {
		Persistable persistable = null;

		if (object != null) {
			persistable = (Persistable) object;
			if (!PersistenceHelper.isPersistent(persistable)) {
				// The cast requires the object to be a PDMLinkProduct; any other non-persistent
				// Persistable throws ClassCastException here.
				PDMLinkProduct product = (PDMLinkProduct) object;

				System.out.println("Saving PDMLinkProduct");
				persistable = PersistenceHelper.manager.save(persistable);

				System.out.println("Stats:");
				System.out.println("Name='" + product.getName() + "'");
				System.out.println("The parent container is: " + product.getContainer().getName());
			}
		}

		return persistable;
	}
}
