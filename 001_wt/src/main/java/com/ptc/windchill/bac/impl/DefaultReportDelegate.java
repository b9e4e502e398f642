/*
 * Builds the preview report rows for one category. getRows goes through the primary, secondary and
 * non-accessible collections in that order and skips any that is null. Each row carries the
 * category and the change type of the collection it came from. The identity is the delete record's
 * stored identity when it has one, and otherwise the display identity. The description is the
 * display type, which subclasses may change.
 */
package com.ptc.windchill.bac.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.PreviewTableRow;

import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.identity.IdentityFactory;
import wt.session.SessionHelper;
import wt.util.WTException;

/**
 * Builds the preview report rows of one collection category: a row per object of the primary,
 * secondary and non-accessible collections. Subclasses give the identity and may refine the
 * description (by default the object's type).
 */
public class DefaultReportDelegate {

    private final String category;

    public DefaultReportDelegate(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Rows follow the collection order. For example, two primary objects, a null secondary
     * collection and one non-accessible object give three rows: PRIMARY, PRIMARY, then
     * NON_ACCESSIBLE.
     */
    public List<PreviewTableRow> getRows(WTCollection primaryObjects, WTCollection secondaryObjects, WTCollection nonAccessibleObjects, Locale locale)
            throws WTException {
        List<PreviewTableRow> rows = new ArrayList<PreviewTableRow>();
        addRows(rows, primaryObjects, PreviewTableRow.PRIMARY, locale);
        addRows(rows, secondaryObjects, PreviewTableRow.SECONDARY, locale);
        addRows(rows, nonAccessibleObjects, PreviewTableRow.NON_ACCESSIBLE, locale);
        return rows;
    }

    private void addRows(List<PreviewTableRow> rows, WTCollection objects, String changeType, Locale locale) throws WTException {
        if (objects == null)
            return;
        for (Iterator it = objects.persistableIterator(); it.hasNext();) {
            Persistable obj = (Persistable) it.next();
            // An object the user may not read shows only its type, unless it is a delete record.
            if (PreviewTableRow.NON_ACCESSIBLE.equals(changeType) && !(obj instanceof BACDeleteRecord))
                rows.add(new PreviewTableRow(category, getDescriptionForAccessibleObject(obj), "", changeType));
            else
                rows.add(new PreviewTableRow(category, getIdentityForAccessibleObject(obj, locale), getDescriptionForAccessibleObject(obj), changeType));
        }
    }

    /**
     * It falls back to the display identity when the delete record has no delete info, or its info
     * has no identity. The locale is used only for the delete record's identity.
     */
    public String getIdentityForAccessibleObject(Persistable obj, Locale locale) throws WTException {
        if (obj instanceof BACDeleteRecord && ((BACDeleteRecord) obj).getBacDeleteInfo() != null
                && ((BACDeleteRecord) obj).getBacDeleteInfo().getObjectIdentity() != null)
            return ((BACDeleteRecord) obj).getBacDeleteInfo().getObjectIdentity().getLocalizedMessage(locale);
        return IdentityFactory.getDisplayIdentity(obj).toString();
    }

    /**
     * The description is localized with the session locale, not the locale passed to getRows.
     */
    protected String getDescriptionForAccessibleObject(Persistable obj) throws WTException {
        return IdentityFactory.getDisplayIdentity(obj).getDisplayType().getLocalizedMessage(SessionHelper.getLocale());
    }
}
