/*
 * A command that, when the manager runs it, records one site AddToProperty declaration. The value
 * is only merged into the property's list later, when resolve applies the declarations.
 */
package com.ptc.windchill.structconf;

/**
 * Adds a value to a list-valued property (items separated by commas) for the site.
 */
public class AddToProperty implements StructConfManagerCommand {

    private final String propertyName;
    private final String propertyValue;

    public AddToProperty(String propertyName, String propertyValue) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    @Override
    public void execute(StructConfManager manager) throws StructConfManagerException {
        // The target and comment are passed as null. An existing AddToProperty with the same name
        // and value is reused rather than duplicated, and a new one carries no targetFile, so it
        // applies to the default file.
        manager.addSiteDeclaration(StructConfManager.ADD_TO_PROPERTY, propertyName, propertyValue, null, null);
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }
}
