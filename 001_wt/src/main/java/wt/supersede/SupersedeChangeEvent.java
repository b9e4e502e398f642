/*
 * Six enumerated values, one for each kind of supersede group change. Each is built from its key
 * by toSupersedeChangeEvent, and each key is the same text as the .value entry in
 * SupersedeChangeEventRB, which also supplies the display text and sort order.
 */
package wt.supersede;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The changes of a supersede group: superseded or superseding members added when it is created or updated, or removed.
 */
@GenAsEnumeratedType
public class SupersedeChangeEvent extends _SupersedeChangeEvent {
    static final long serialVersionUID = 1;

    public static final SupersedeChangeEvent CREATE_ADD_SUPERSEDED = toSupersedeChangeEvent("CREATE_ADD_SUPERSEDED");

    public static final SupersedeChangeEvent CREATE_ADD_SUPERSEDING = toSupersedeChangeEvent("CREATE_ADD_SUPERSEDING");

    public static final SupersedeChangeEvent UPDATE_ADD_SUPERSEDED = toSupersedeChangeEvent("UPDATE_ADD_SUPERSEDED");

    public static final SupersedeChangeEvent UPDATE_ADD_SUPERSEDING = toSupersedeChangeEvent("UPDATE_ADD_SUPERSEDING");

    public static final SupersedeChangeEvent UPDATE_REMOVE_SUPERSEDED = toSupersedeChangeEvent("UPDATE_REMOVE_SUPERSEDED");

    public static final SupersedeChangeEvent UPDATE_REMOVE_SUPERSEDING = toSupersedeChangeEvent("UPDATE_REMOVE_SUPERSEDING");
}
