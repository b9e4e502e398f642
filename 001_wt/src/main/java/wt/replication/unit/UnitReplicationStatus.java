package wt.replication.unit;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The state of a replication operation (export, import, send, receive) of a unit or of one of its
 * operation records.
 */
@GenAsEnumeratedType
public final class UnitReplicationStatus extends _UnitReplicationStatus {

    /**
     * Serialized form version; keep it unless the type changes incompatibly.
     */
    static final long serialVersionUID = 1;

    /**
     * Each string matches the VALUE entry of the same name in UnitReplicationStatusRB. Renaming
     * one means renaming the other.
     */
    public static final UnitReplicationStatus EMPTY = toUnitReplicationStatus("EMPTY");

    public static final UnitReplicationStatus SCHEDULED = toUnitReplicationStatus("SCHEDULED");

    public static final UnitReplicationStatus IN_PROCESS = toUnitReplicationStatus("IN_PROCESS");

    public static final UnitReplicationStatus COMPLETE = toUnitReplicationStatus("COMPLETE");

    /**
     * setStatus also gives FAILED for any scheduler code it does not recognize.
     */
    public static final UnitReplicationStatus FAILED = toUnitReplicationStatus("FAILED");

    public static final UnitReplicationStatus SUSPENDED = toUnitReplicationStatus("SUSPENDED");

    public static final UnitReplicationStatus NOT_APPLICABLE = toUnitReplicationStatus("NOT_APPLICABLE");
}
