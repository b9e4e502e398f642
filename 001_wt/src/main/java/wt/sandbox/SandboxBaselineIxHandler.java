/*
 * Exports and imports a container's sandbox baseline as an XML document rooted at a
 * "sandboxBaseline" tag. On export, the baseline found for the exporter's source container is
 * written as its own reference string, followed by one "baselinedObject" element per baseline
 * item. On import, createObject finds or saves the target container's baseline, resolves each
 * item's reference string back to an object, and adds all of them in one call. The single
 * ReferenceFactory field both writes and parses these strings, so export and import depend on the
 * same string form.
 */
package wt.sandbox;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Enumeration;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.baseline.BaselineHelper;

@ExportableType(handlerType = "Class", generateCode = false, isOnlyImport = true, rootTag = "sandboxBaseline")
public class SandboxBaselineIxHandler extends ClassExporterImporterTemplate {

  private static final boolean VERBOSE = false;

  private ReferenceFactory rf = new ReferenceFactory();

  public void exportObject(Object objToExport, Exporter exp)
      throws WTException {

    IxbDocument doc = IxbHelper.newIxbDocument();

    // create the root element and export SB baseline below it
    exportSandboxBaseline(doc.createRootElement("sandboxBaseline"), exp);

    exp.storeDocument(doc);
  }

  public void exportSandboxBaseline(IxbElement parent, Exporter exp)
      throws WTException {
    WTContainerRef containerRef = exp.getSourceContainerRef();
    SandboxBaseline sb = SandboxHelper.service.getSandboxBaseline(containerRef);
    // With no baseline for the source container, the root stays empty, and exportObject still
    // stores the document.
    if (sb == null)
      return;

    // add the sandboxBaseline under parent element
    IxbElement element = parent;
    // Called with the root, element stays the root; called from any other parent, a new child
    // element is added and used.
    if (!"sandboxBaseline".equals(parent.getTag())) {
      element = parent.addElement("sandboxBaseline");
    }

    // add the object reference of the sb object
    IxbElement objRef = element.addElement("ObjectReference");
    objRef.addValue("localId",
        rf.getReferenceString(ObjectReference.newObjectReference(sb)));

    // fetch all vbbt members
    QueryResult qr = BaselineHelper.service.getBaselineItems(sb);
    // for each vbbt user item
    while (qr.hasMoreElements()) {
      // Each item gets its own element with only a "localId" value; no other item data is written.
      exportBaselinedObject((Persistable) qr.nextElement(), element, exp);
    }
  }

  public void exportBaselinedObject(Persistable baselinedObj,
      IxbElement sbElement, Exporter exp)
      throws WTException {
    // add the baselinedObject under the sbElement
    IxbElement bitem = sbElement.addElement("baselinedObject");

    // add the objectReference
    IxbElement objRef = bitem.addElement("ObjectReference");
    objRef.addValue("localId",
        rf.getReferenceString(ObjectReference.newObjectReference(baselinedObj)));
  }


  public Object storeObject(Object alreadyStoredObj, IxbElement ixIn,
      Importer importer) throws WTException {
    return null;
  }

  /**
   * always returns null because nothing can be found to match on.
   * 
   * @return null
   * @throws WTException
   */
  public Object findAmongExistingObjectsInternal(IxbElement parentElem,
      Importer importer) throws WTException {
    return null;
  }

  /**
   * Full import (of root element)
   * 
   */
  @Override
  public Object createObject(IxbElement ixbElementIn, Importer importer) throws WTException {
    WTContainerRef containerRef = importer.getTargetContainerRef();
    SandboxBaseline sb = SandboxHelper.service.getSandboxBaseline(containerRef);

    // create SB baseline if it does not already exist
    if (sb == null) {
      sb = SandboxBaseline.newSandboxBaseline();
      try {
        // A veto from the setter is rethrown wrapped in WTException so the method keeps its
        // declared throws clause.
        sb.setContainerReference(containerRef);
      }
      catch (WTPropertyVetoException e) {
        throw new WTException(e);
      }
      sb = (SandboxBaseline) wt.fc.PersistenceHelper.manager.save(sb);
    }

    // get membership
    Enumeration<?> baselineItems = ixbElementIn.getElements("baselinedObject");

    // Items are collected first and added in a single call after the loop, so a failing reference
    // stops the import before any membership is added.
    WTArrayList parts = new WTArrayList();
    while (baselineItems.hasMoreElements()) {
      IxbElement itemElement = (IxbElement) baselineItems.nextElement();

      IxbElement objRefElement = itemElement.getElement("ObjectReference");
      String itemIdAsString = objRefElement.getValue("localId");
      WTReference itemRef = rf.getReference(itemIdAsString);

      try {
        Persistable ref = itemRef.getObject();
        parts.add(ref);
      }
      catch (WTRuntimeException wte) {
        // If any referenced item no longer exists, the whole import returns null and adds nothing,
        // though a baseline saved above stays saved; any other runtime failure propagates
        // unchanged.
        if (wte.getNestedThrowable() instanceof ObjectNoLongerExistsException) {
          return null;
        }
        throw wte;
      }
    }

    // add membership
    SandboxHelper.service.addToSandboxBaseline(parts, containerRef, false);

    return null;
  }

  /**
   * @return the priority of the import handler
   * @throws WTException
   */
  public int getImportPriority() throws WTException {
    return 42;
  }

  private ObjectIdentifier getOid(Object o) throws WTException {
    return o == null ? null : PersistenceHelper.getObjectIdentifier((Persistable) o);
  }
}
