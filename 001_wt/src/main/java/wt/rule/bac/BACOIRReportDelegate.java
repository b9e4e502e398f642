/*
 * Produces display text for the OIR category of access-control reporting. A delete record is shown
 * by the localized identity stored in its delete info. A live TypeBasedRule is shown by a message
 * built from its name, its type and the name of its container. Descriptions are always empty.
 */
package wt.rule.bac;

import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.BACResource;
import com.ptc.windchill.bac.CollectionCategory;
import com.ptc.windchill.bac.impl.DefaultReportDelegate;

import java.util.Locale;

import wt.fc.Persistable;
import wt.rule.TypeBasedRule;
import wt.session.SessionHelper;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTMessage;

public class BACOIRReportDelegate extends DefaultReportDelegate {

    /**
     * Registers this delegate under the OIR collection category name.
     */
    public BACOIRReportDelegate() {
        super(CollectionCategory.OIR.toString());
    }

    public String getIdentityForAccessibleObject(Persistable obj, Locale locale) throws WTException {
        if (obj instanceof BACDeleteRecord) {

            WTMessage identity = ((BACDeleteRecord) obj).getBacDeleteInfo().getObjectIdentity();

            // A record with no stored identity yields null.
            return identity != null ? identity.getLocalizedMessage(locale) : null;
        } else {
            // Any object that is not a delete record is assumed to be a TypeBasedRule; another
            // type fails the cast.
            TypeBasedRule doomed = (TypeBasedRule) obj;

            String ruleName = doomed.getName();

            String location = doomed.getContainerReference().getReferencedContainer().getName();

            String typeName = TypedUtility.getExternalTypeIdentifier(doomed.getObjType());
            // Drops everything up to the first "|", so "a|b" becomes "b"; a "|" at index 0 is
            // kept, because loc must be greater than 0.
            int loc = typeName.indexOf("|");
            if (loc > 0) {
                typeName = typeName.substring(loc + 1);
            }

            WTMessage msg = new WTMessage(BACResource.class.getName(), "TYPEBASEDRULE_IDENTITY", new Object[] { ruleName, typeName, location });

            // This branch uses the server locale and ignores the locale argument.
            return msg.getLocalizedMessage(SessionHelper.manager.getServerLocale());
        }

    }

    @Override
    protected String getDescriptionForAccessibleObject(Persistable persistable) {
        return "";
    }
}
