/*
 * A command that leaves the site with a single Property declaration of one name for one target
 * file. It first removes the site's declarations of that name for that file, together with their
 * preceding comments, and then appends the new declaration.
 */
package com.ptc.windchill.structconf;

/**
 * Sets a property for the site: replaces the site's declaration of the property in the target file.
 */
public class SetSiteProperty implements StructConfManagerCommand {

    private final String propertyName;
    private final String propertyValue;
    private final String targetFile;
    private final String comment;

    public SetSiteProperty(String propertyName, String propertyValue, String targetFile) {
        this(propertyName, propertyValue, targetFile, null);
    }

    public SetSiteProperty(String propertyName, String propertyValue, String targetFile, String comment) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
        // A null target becomes the default file here, so execute always passes a concrete target,
        // and the removal cannot reach declarations of the same name made for other files.
        this.targetFile = (targetFile == null) ? StructConfManager.DEFAULT_TARGET_FILE : targetFile;
        this.comment = comment;
    }

    @Override
    public void execute(StructConfManager manager) throws StructConfManagerException {
        // Removal must come first. With a null comment, addSiteDeclaration returns an equal
        // existing declaration, so removing afterwards would delete the one just added. Removal
        // ignores the kind, so the site's AddToProperty and RemoveFromProperty entries for this
        // name and file go too.
        manager.removeSiteDeclarations(propertyName, targetFile);
        manager.addSiteDeclaration(StructConfManager.PROPERTY, propertyName, propertyValue, targetFile, comment);
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public String getTargetFile() {
        return targetFile;
    }

    public String getComment() {
        return comment;
    }
}
