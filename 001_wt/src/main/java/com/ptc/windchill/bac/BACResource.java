/*
 * Messages of the BAC framework. Each constant is a message key equal to its own name, and its
 * RBEntry annotation gives the default text. Placeholders {0}, {1} and {2} are filled in order
 * from the argument array passed with the key. For example, BACImportHelper passes FILE_NOT_FOUND
 * with new Object[] { filePath }, so "File not found: {0}" shows the path it could not find.
 * Entries with no placeholder take no arguments.
 */
package com.ptc.windchill.bac;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the business administrative change (BAC) framework.
 */
@RBUUID("com.ptc.windchill.bac.BACResource")
public class BACResource extends WTListResourceBundle {

    /**
     * BACSpec.newBACSpec(CollectionCategory) uses this key with a single null argument when no
     * category is given, so {0} is filled from null in that case.
     */
    @RBEntry("Invalid object type: \"{0}\".")
    public static final String INVALID_OBJECT_TYPE = "INVALID_OBJECT_TYPE";

    /**
     * Joins its two arguments with one space, {0} first.
     */
    @RBEntry("{0} {1}")
    public static final String OBJECT_IDENTITY = "OBJECT_IDENTITY";

    @RBEntry("The object cannot be deleted because it is used by the following templates:")
    public static final String DELETE_CONFLICT_WHERE_USED_TEMPLATES = "DELETE_CONFLICT_WHERE_USED_TEMPLATES";

    @RBEntry("{0} is used in {1}")
    public static final String USED_IN = "USED_IN";

    @RBEntry("The object is checked out.")
    public static final String OBJECT_CHECKED_OUT = "OBJECT_CHECKED_OUT";

    /**
     * Takes three arguments in order: the rule's name, its type and where it lives.
     */
    @RBEntry("Rule \"{0}\" of type \"{1}\" in \"{2}\"")
    public static final String TYPEBASEDRULE_IDENTITY = "TYPEBASEDRULE_IDENTITY";

    @RBEntry("Preference category \"{0}\" cannot be deleted: it has child categories.")
    public static final String UNABLE_TO_DELETE_CATEGORY_CHILDREN_EXIST = "UNABLE_TO_DELETE_CATEGORY_CHILDREN_EXIST";

    @RBEntry("Preference category \"{0}\" cannot be deleted: preference definitions belong to it.")
    public static final String UNABLE_TO_DELETE_CATEGORY_DEFINITION_EXIST = "UNABLE_TO_DELETE_CATEGORY_DEFINITION_EXIST";

    @RBEntry("Preference client \"{0}\" cannot be deleted: it has child clients.")
    public static final String UNABLE_TO_DELETE_CLIENT_CHILDREN_EXIST = "UNABLE_TO_DELETE_CLIENT_CHILDREN_EXIST";

    @RBEntry("Preference client \"{0}\" cannot be deleted: preference definitions belong to it.")
    public static final String UNABLE_TO_DELETE_CLIENT_DEFINITIONS_EXIST = "UNABLE_TO_DELETE_CLIENT_DEFINITIONS_EXIST";

    @RBEntry("Preference client \"{0}\" cannot be deleted: preference instances belong to it.")
    public static final String UNABLE_TO_DELETE_CLIENT_INSTANCES_EXIST = "UNABLE_TO_DELETE_CLIENT_INSTANCES_EXIST";

    @RBEntry("Preference definition \"{0}\" cannot be deleted: preference instances of it exist.")
    public static final String UNABLE_TO_DELETE_DEFINITION_INSTANCE_EXIST = "UNABLE_TO_DELETE_DEFINITION_INSTANCE_EXIST";

    /**
     * Takes two arguments: {0} is the conflict and {1} the object it is on.
     */
    @RBEntry("Delete conflict \"{0}\" on {1} is not resolved: retry the delivery once it is resolved.")
    public static final String DELETE_CONFLICT_UNRESOLVED = "DELETE_CONFLICT_UNRESOLVED";

    /**
     * {0} is the user; the text reflects the rule that BAC operations are open to site
     * administrators only.
     */
    @RBEntry("User \"{0}\" is not authorized for business administrative change operations: site administrators only.")
    public static final String NOT_AUTHORIZED = "NOT_AUTHORIZED";

    /**
     * Registration fails with this key when the name is already taken among targets; {0} is that
     * name.
     */
    @RBEntry("A target system named \"{0}\" is already registered.")
    public static final String TARGET_EXISTS = "TARGET_EXISTS";

    @RBEntry("No target system named \"{0}\" is registered.")
    public static final String TARGET_NOT_FOUND = "TARGET_NOT_FOUND";

    /**
     * BACSpec.newBACSpec(String) passes the XML parser's localized error message as {0} when the
     * spec contents are not well-formed.
     */
    @RBEntry("The spec file is not valid: {0}")
    public static final String INVALID_SPEC_FILE = "INVALID_SPEC_FILE";

    /**
     * Has no placeholders.
     */
    @RBEntry("Deleted (forced)")
    public static final String BAC_FORCED_DELETE = "BAC_FORCED_DELETE";

    @RBEntry("No BAC package named \"{0}\" exists.")
    public static final String PACKAGE_NOT_FOUND = "PACKAGE_NOT_FOUND";

    @RBEntry("Package \"{0}\" is locked: it cannot be refreshed or given a new spec.")
    public static final String PACKAGE_LOCKED = "PACKAGE_LOCKED";

    @RBEntry("No delivery with export id \"{0}\" exists.")
    public static final String DELIVERY_NOT_FOUND = "DELIVERY_NOT_FOUND";

    /**
     * {0} is the delivery being deleted, and {1} lists the later deliveries that depend on it.
     */
    @RBEntry("Delivery \"{0}\" has later deliveries to the same target that depend on it: {1}. Use the force option to delete them too.")
    public static final String DEPENDENT_DELIVERIES_EXIST = "DEPENDENT_DELIVERIES_EXIST";

    @RBEntry("The system baseline already exists.")
    public static final String SYSTEM_BASELINE_EXISTS = "SYSTEM_BASELINE_EXISTS";

    @RBEntry("No collector is registered for the objects of category \"{0}\".")
    public static final String NO_COLLECTOR = "NO_COLLECTOR";

    @RBEntry("Exports from spec files are not supported: give a collection category.")
    public static final String SPEC_FILE_NOT_SUPPORTED = "SPEC_FILE_NOT_SUPPORTED";

    /**
     * Used by BACImportHelper.uploadFileToRD when the path is not an existing regular file; {0} is
     * the path as given.
     */
    @RBEntry("File not found: {0}")
    public static final String FILE_NOT_FOUND = "FILE_NOT_FOUND";

    @RBEntry("The source system {0} of the delivery is not a registered system.")
    public static final String SOURCE_NOT_REGISTERED = "SOURCE_NOT_REGISTERED";

    /**
     * Takes two arguments: {0} is the delivery and {1} the state that blocks the import.
     */
    @RBEntry("Received delivery {0} cannot be imported in its state {1}.")
    public static final String RD_NOT_READY = "RD_NOT_READY";
}
