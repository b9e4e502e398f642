package com.ptc.windchill.structconf;

/**
 * Resets a property to its default: removes the site's declarations of it (propagation then
 * writes the default, or removes the property when it has none).
 */
public class ResetSiteProperty implements StructConfManagerCommand {

    private final String propertyName;

    public ResetSiteProperty(String propertyName) {
        this.propertyName = propertyName;
    }

    @Override
    public void execute(StructConfManager manager) throws StructConfManagerException {
        manager.removeSiteDeclarations(propertyName, null);
        // Called after the removal, so the manager sees the property without its site
        // declarations.
        manager.propertyReset(propertyName);
    }

    public String getPropertyName() {
        return propertyName;
    }
}
