/*
 * A command that, when the manager runs it, records one site RemoveFromProperty declaration. The
 * item is only taken out of the property's list later, when resolve applies the declarations.
 */
package com.ptc.windchill.structconf;

/**
 * Removes a value from a list-valued property (items separated by commas) for the site.
 */
public class RemoveFromProperty implements StructConfManagerCommand {

    private final String propertyName;
    private final String propertyValue;

    public RemoveFromProperty(String propertyName, String propertyValue) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    @Override
    public void execute(StructConfManager manager) throws StructConfManagerException {
        // The target and comment are passed as null. An existing RemoveFromProperty with the same
        // name and value is reused, and a new one carries no targetFile, so it applies to the
        // default file.
        manager.addSiteDeclaration(StructConfManager.REMOVE_FROM_PROPERTY, propertyName, propertyValue, null, null);
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }
}
