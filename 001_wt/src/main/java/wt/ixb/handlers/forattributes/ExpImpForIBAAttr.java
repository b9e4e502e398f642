/*
 * On export, walks the values of the object's DefaultAttributeContainer and writes each as an
 * attribute element, with the definition name and its display string, under one IBAHolder element.
 * On import, prepareForImportOfIBA gives the holder a container if it has none, and addIBAttribute
 * then adds one ImportedValue per attribute element, carrying only the text. Objects that are not
 * IBAHolders, or whose container is of another class, export nothing.
 */
package wt.ixb.handlers.forattributes;

import java.util.Enumeration;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;

/**
 * Exports the instance-based attributes (IBAs) of an object as IBAHolder/attribute (name,
 * value) and sets them again on import.
 */
public class ExpImpForIBAAttr extends AttributeExporterImporterTemplate {

   /** A text value of an imported attribute. */
   private static class ImportedValue extends AbstractValueView {
      private final String value;

      ImportedValue(AttributeDefDefaultView definition, String value) {
         super(definition, null);
         this.value = value;
         setState(CHANGED);
      }

      public String getLocalizedDisplayString() {
         return value;
      }
   }

   @Override
   public void exportAttribute(Object object, IxbElement element, Exporter exporter) throws WTException {
      // A holder with no container, or with a container of another class, gets no IBAHolder
      // element, so a later import leaves its attributes as they were.
      if (!(object instanceof IBAHolder) || !(((IBAHolder) object).getAttributeContainer() instanceof DefaultAttributeContainer))
         return;
      IxbElement holder = element.addElement("IBAHolder");
      for (AbstractValueView v : ((DefaultAttributeContainer) ((IBAHolder) object).getAttributeContainer()).getAttributeValues()) {
         IxbElement a = holder.addElement("attribute");
         a.addValue("name", v.getDefinition().getName());
         // Writes the display string, which is also what ImportedValue returns, so a value travels
         // through export and import as text.
         a.addValue("value", v.getLocalizedDisplayString());
      }
   }

   @Override
   public Object importAttribute(Object object, IxbElement element, Importer importer) throws WTException {
      IxbElement holder = element.getElement("IBAHolder");
      if (holder == null || !(object instanceof IBAHolder))
         return object;
      IBAHolder h = prepareForImportOfIBA((IBAHolder) object);
      for (Enumeration en = holder.getElements("attribute"); en.hasMoreElements();) {
         IxbElement a = (IxbElement) en.nextElement();
         // Attribute elements are added in document order, passing no unit or dependency.
         addIBAttribute(h, a.getValue("name"), null, a.getValue("value"), null);
      }
      return object;
   }

   /** Gives the holder an attribute container to take imported values. */
   public IBAHolder prepareForImportOfIBA(IBAHolder holder) throws WTException {
      // An existing container is kept, so imported values are added to whatever it already holds.
      if (holder.getAttributeContainer() == null)
         holder.setAttributeContainer(new DefaultAttributeContainer());
      return holder;
   }

   /** Adds a value of the named attribute (the unit and dependency arguments are not used). */
   public void addIBAttribute(IBAHolder holder, String name, Object unit, String value, Object dependency)
         throws WTException {
      ((DefaultAttributeContainer) holder.getAttributeContainer()).addAttributeValue(
            new ImportedValue(new AttributeDefDefaultView(name), value));
   }
}
