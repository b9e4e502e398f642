package wt.clients.beans.query;

import java.beans.PropertyDescriptor;

import wt.fc.EnumeratedType;
import wt.util.WTException;

/**
 * What the search clients know of the modeled attributes of business classes: the property types
 * that each kind of search criterion handles, and the values of enumerated type attributes.
 */
public class WTBusinessInfo {

    /**
     * Primitive attributes report primitive classes, so a boolean property matches boolean.class,
     * not Boolean.class.
     */
    public static final Class BoolTYPE = boolean.class;
    public static final Class FltTYPE = float.class;
    public static final Class IntTYPE = int.class;
    public static final Class LongTYPE = long.class;
    public static final Class StrTYPE = String.class;
    public static final Class TimeTYPE = java.sql.Timestamp.class;
    public static final Class PRefTYPE = wt.org.WTPrincipalReference.class;
    public static final Class CRefTYPE = wt.folder.CabinetReference.class;
    public static final Class TeamRefTYPE = wt.team.TeamReference.class;
    public static final Class TeamTemplateRefTYPE = wt.team.TeamTemplateReference.class;
    public static final Class TeamDistributionListRefTYPE = wt.team.TeamDistributionListReference.class;
    public static final Class ViewRefTYPE = wt.vc.views.ViewReference.class;
    public static final Class LifeCycleRefTYPE = wt.lifecycle.LifeCycleTemplateReference.class;
    public static final Class VerIdTYPE = wt.vc.VersionIdentifier.class;
    public static final Class DataFormatRefTYPE = wt.content.DataFormatReference.class;

    /** The values of the enumerated type of the property (its static get&lt;Type&gt;Set()). */
    public static EnumeratedType[] getAttributeValueSet(PropertyDescriptor property) throws WTException {
        Class type = property.getPropertyType();
        try {
            // For a property whose type is named Foo this calls Foo.getFooSet() with no target, so
            // the method must be static. A missing or instance method, or a result that is not an
            // EnumeratedType[], ends up wrapped in WTException.
            return (EnumeratedType[]) type.getMethod("get" + type.getSimpleName() + "Set").invoke(null);
        } catch (Exception e) {
            throw new WTException(e);
        }
    }
}
