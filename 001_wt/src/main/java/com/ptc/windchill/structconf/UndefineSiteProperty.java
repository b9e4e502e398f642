package com.ptc.windchill.structconf;

/**
 * Undefines a property for the site: propagation removes it from its property file.
 */
public class UndefineSiteProperty implements StructConfManagerCommand {

    private final String propertyName;

    public UndefineSiteProperty(String propertyName) {
        this.propertyName = propertyName;
    }

    @Override
    public void execute(StructConfManager manager) throws StructConfManagerException {
        // Site declarations of the name are removed for every target file first. The single
        // UndefineProperty left applies to the default target file.
        manager.removeSiteDeclarations(propertyName, null);
        manager.addSiteDeclaration(StructConfManager.UNDEFINE_PROPERTY, propertyName, null, null, null);
    }

    public String getPropertyName() {
        return propertyName;
    }
}
