/*
 * Holds the data of a link whose role A is a clash markup and whose role B is the report markup
 * that contains it, plus the attributes that describe the clash: names, group names, interference
 * type, instance paths, numeric measures, transforms, attribute-map strings, a status, and
 * references to iterations, masters and parents. Each attribute setter runs its package-private
 * validator before assigning, so a veto leaves the field unchanged. String validators load a
 * length limit lazily from introspection metadata, and reference validators check the referenced
 * class. The generic markUp and includedInMarkUp roles delegate to the clash and clashReport
 * roles. State travels two ways: as a versioned stream, where writeExternal and
 * readVersion5412391686863735475L must share one field order, and to the persistent store, written
 * and read column by column.
 */
package wt.viewmarkup;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.enterprise.Master;
import wt.epm.structure.Transform;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.Iterated;

/**
 * Abstract, so instances come from a subclass. ObjectToObjectLink supplies the role A and role B
 * storage that getClash and getClashReport read. Stream reading casts this to
 * ClashToClashReportLink, so only instances of that type can be read back from a stream.
 */
public abstract class _ClashToClashReportLink extends ObjectToObjectLink implements MarkUpToIncludedInMarkUp, Externalizable {

    /**
     * Fixed stream class version. The layout of this class's own fields is versioned separately by
     * EXTERNALIZATION_VERSION_UID, which writeExternal puts at the head of its output.
     */
    static final long serialVersionUID = 1L;

    /**
     * Names a resource bundle for this package. The veto messages below take their text from the
     * introspection bundle instead.
     */
    static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";

    /**
     * Resolved from the concrete subclass ClashToClashReportLink rather than from this abstract
     * class. Introspection lookups, PropertyDisplayName labels, getConceptualClassname and the
     * InvalidClassException message therefore all name the subclass.
     */
    static final String CLASSNAME = ClashToClashReportLink.class.getName();

    /**
     * Property-name constant. The validators, change events and persistence methods below repeat
     * the same string as a literal, so renaming the property means changing every occurrence
     * together.
     */
    public static final String NAME = "name";

    /**
     * Shared by every instance. The value -1 marks the limit as not yet loaded; the first
     * nameValidate call replaces it with the introspected limit or with the fallback of 200.
     */
    static int NAME_UPPER_LIMIT = -1;

    /**
     * Persisted as a plain string column through setString and getString. nameValidate bounds its
     * stored length before any assignment.
     */
    String name;

    /**
     * Meets the interface's name getter by returning the raw field, which is null until set or
     * read back.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Set name
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setName(String name) throws WTPropertyVetoException {
        // Validation runs first, so a rejected value throws before the field is touched and the
        // previous name stays in place.
        nameValidate(name);
        this.name = name;
    }

    void nameValidate(String name) throws WTPropertyVetoException {
        // Any cached value below 1 counts as not loaded. Once the fallback of 200 is in place, no
        // lookup runs again; a limit that introspection reports as 0 or below is looked up again
        // on every call.
        if (NAME_UPPER_LIMIT < 1) {
            try {
                // Reads the UpperLimit entry of the name property descriptor from the subclass's
                // introspection metadata and unboxes it. The limit is loaded before the null test
                // below, so even a null argument triggers the first lookup.
                NAME_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME)
                    .getPropertyDescriptor("name").getValue("UpperLimit"))
                                                                          .intValue();
            } catch (WTIntrospectionException wie) {
                // If introspection fails, a fixed 200 is used. Because 200 is not below 1, the
                // lookup is not retried later.
                NAME_UPPER_LIMIT = 200;
            }
        }

        // A null name skips the length check and is assigned as is.
        if (name != null) {
            // PersistenceHelper.checkStoredLength judges the value against the cached limit. A
            // false result vetoes the change.
            if (!PersistenceHelper.checkStoredLength(name.toString(),
                        NAME_UPPER_LIMIT, true)) {
                // The veto message gets the property's display name and the effective limit, which
                // is the smaller of the configured limit and DB_MAX_SQL_STRING_SIZE divided by
                // DB_MAX_BYTES_PER_CHAR. With a limit of 200 and a quotient of, say, 1000, it
                // reports 200. The change event carries the current field value as the old value
                // and the rejected argument as the new value.
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME, "name"),
                        String.valueOf(Math.min(NAME_UPPER_LIMIT,
                                PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                    }, new PropertyChangeEvent(this, "name", this.name, name));
            }
        }
    }

    /**
     * Follows the same validate-then-assign pattern as name, with its own cached limit and a
     * fallback of 1000 instead of 200.
     */
    public static final String GROUP_NAME1 = "groupName1";

    /**
     * Cached limit for groupName1. It holds -1 until groupName1Validate first runs.
     */
    static int GROUP_NAME1_UPPER_LIMIT = -1;

    /**
     * Persisted through setString under the column groupName1.
     */
    String groupName1;

    public String getGroupName1() {
        return groupName1;
    }

    /**
     * Set groupName1
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setGroupName1(String groupName1)
        throws WTPropertyVetoException {
        // Validation comes before assignment, so a vetoed group name leaves the old one in place.
        groupName1Validate(groupName1);
        this.groupName1 = groupName1;
    }

    void groupName1Validate(String groupName1) throws WTPropertyVetoException {
        // The lookup runs lazily on the first call. A fallback of 1000 stops later lookups, but a
        // loaded value below 1 does not.
        if (GROUP_NAME1_UPPER_LIMIT < 1) {
            try {
                // Reads UpperLimit from the groupName1 descriptor of the subclass metadata.
                GROUP_NAME1_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME)
                    .getPropertyDescriptor("groupName1").getValue("UpperLimit"))
                                                                               .intValue();
            } catch (WTIntrospectionException wie) {
                // Used only when the groupName1 descriptor cannot be introspected.
                GROUP_NAME1_UPPER_LIMIT = 1000;
            }
        }

        // A null group name skips the length check.
        if (groupName1 != null) {
            if (!PersistenceHelper.checkStoredLength(groupName1.toString(),
                        GROUP_NAME1_UPPER_LIMIT, true)) {
                // The veto has the same shape as for name: the display name, the smaller of the
                // limit and the database string bound, and an event with the old and proposed
                // values.
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME, "groupName1"),
                        String.valueOf(Math.min(GROUP_NAME1_UPPER_LIMIT,
                                PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                    },
                    new PropertyChangeEvent(this, "groupName1", this.groupName1,
                        groupName1));
            }
        }
    }

    /**
     * Mirrors groupName1, including the 1000 fallback. It keeps a separate cached limit, so each
     * property's metadata is read on its own.
     */
    public static final String GROUP_NAME2 = "groupName2";

    /**
     * Cached limit for groupName2, -1 until first validation.
     */
    static int GROUP_NAME2_UPPER_LIMIT = -1;

    String groupName2;

    public String getGroupName2() {
        return groupName2;
    }

    /**
     * Set groupName2
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setGroupName2(String groupName2)
        throws WTPropertyVetoException {
        // Validate first, so a veto keeps the previous value.
        groupName2Validate(groupName2);
        this.groupName2 = groupName2;
    }

    void groupName2Validate(String groupName2) throws WTPropertyVetoException {
        // Loads the limit lazily on the first call to this validator.
        if (GROUP_NAME2_UPPER_LIMIT < 1) {
            try {
                GROUP_NAME2_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME)
                    .getPropertyDescriptor("groupName2").getValue("UpperLimit"))
                                                                               .intValue();
            } catch (WTIntrospectionException wie) {
                // Fallback applied when groupName2 metadata cannot be introspected.
                GROUP_NAME2_UPPER_LIMIT = 1000;
            }
        }

        // A null value bypasses the length check.
        if (groupName2 != null) {
            if (!PersistenceHelper.checkStoredLength(groupName2.toString(),
                        GROUP_NAME2_UPPER_LIMIT, true)) {
                // Reports the effective limit, capped by DB_MAX_SQL_STRING_SIZE /
                // DB_MAX_BYTES_PER_CHAR, together with the display name and a change event.
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME, "groupName2"),
                        String.valueOf(Math.min(GROUP_NAME2_UPPER_LIMIT,
                                PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                    },
                    new PropertyChangeEvent(this, "groupName2", this.groupName2,
                        groupName2));
            }
        }
    }

    /**
     * Interference type string. It is checked against its own limit with a fallback of 200, like
     * name.
     */
    public static final String TYPE_OF_INTERFERENCE = "typeOfInterference";

    /**
     * Cached limit for typeOfInterference; -1 means not loaded.
     */
    static int TYPE_OF_INTERFERENCE_UPPER_LIMIT = -1;

    String typeOfInterference;

    public String getTypeOfInterference() {
        return typeOfInterference;
    }

    /**
     * Set typeOfInterference
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setTypeOfInterference(String typeOfInterference)
        throws WTPropertyVetoException {
        // A vetoed value throws here and the field keeps its old content.
        typeOfInterferenceValidate(typeOfInterference);
        this.typeOfInterference = typeOfInterference;
    }

    void typeOfInterferenceValidate(String typeOfInterference)
        throws WTPropertyVetoException {
        // Lazy, one-time load unless the loaded value is below 1.
        if (TYPE_OF_INTERFERENCE_UPPER_LIMIT < 1) {
            try {
                // Looks up the typeOfInterference descriptor's UpperLimit in the subclass
                // metadata.
                TYPE_OF_INTERFERENCE_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME)
                    .getPropertyDescriptor("typeOfInterference")
                    .getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException wie) {
                // Fixed fallback of 200 when introspection fails.
                TYPE_OF_INTERFERENCE_UPPER_LIMIT = 200;
            }
        }

        // A null value is assigned without a length check.
        if (typeOfInterference != null) {
            if (!PersistenceHelper.checkStoredLength(typeOfInterference.toString(),
                        TYPE_OF_INTERFERENCE_UPPER_LIMIT, true)) {
                // The message shows the smaller of the cached limit and the database string bound.
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME, "typeOfInterference"),
                        String.valueOf(Math.min(TYPE_OF_INTERFERENCE_UPPER_LIMIT,
                                PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                    },
                    new PropertyChangeEvent(this, "typeOfInterference",
                        this.typeOfInterference, typeOfInterference));
            }
        }
    }

    /**
     * Instance path of the first clash item. Its fallback limit of 4000 is the largest among the
     * length-checked strings here.
     */
    public static final String COMPONENT_INSTANCE_PATH1 = "componentInstancePath1";

    /**
     * Cached limit for componentInstancePath1; -1 until the first validation.
     */
    static int COMPONENT_INSTANCE_PATH1_UPPER_LIMIT = -1;

    /**
     * Stored as a plain string column through setString, not as an inline blob.
     */
    String componentInstancePath1;

    public String getComponentInstancePath1() {
        return componentInstancePath1;
    }

    /**
     * Set componentInstancePath1
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setComponentInstancePath1(String componentInstancePath1)
        throws WTPropertyVetoException {
        // Validation first; a veto leaves the current path unchanged.
        componentInstancePath1Validate(componentInstancePath1);
        this.componentInstancePath1 = componentInstancePath1;
    }

    void componentInstancePath1Validate(String componentInstancePath1)
        throws WTPropertyVetoException {
        // Lazily loads the limit the first time a path is validated.
        if (COMPONENT_INSTANCE_PATH1_UPPER_LIMIT < 1) {
            try {
                // Reads UpperLimit from the componentInstancePath1 descriptor.
                COMPONENT_INSTANCE_PATH1_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME)
                    .getPropertyDescriptor("componentInstancePath1")
                    .getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException wie) {
                // Fallback of 4000 when the descriptor cannot be introspected.
                COMPONENT_INSTANCE_PATH1_UPPER_LIMIT = 4000;
            }
        }

        // A null path skips the check.
        if (componentInstancePath1 != null) {
            if (!PersistenceHelper.checkStoredLength(componentInstancePath1.toString(),
                        COMPONENT_INSTANCE_PATH1_UPPER_LIMIT, true)) {
                // If the database string bound is below 4000, the message reports that smaller
                // bound rather than the configured limit.
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME,
                            "componentInstancePath1"),
                        String.valueOf(Math.min(COMPONENT_INSTANCE_PATH1_UPPER_LIMIT,
                                PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                    },
                    new PropertyChangeEvent(this, "componentInstancePath1",
                        this.componentInstancePath1, componentInstancePath1));
            }
        }
    }

    /**
     * Instance path of the second clash item, with the same rules and 4000 fallback as the first
     * but a separate cached limit.
     */
    public static final String COMPONENT_INSTANCE_PATH2 = "componentInstancePath2";

    /**
     * Cached limit for componentInstancePath2; -1 until loaded.
     */
    static int COMPONENT_INSTANCE_PATH2_UPPER_LIMIT = -1;

    String componentInstancePath2;

    public String getComponentInstancePath2() {
        return componentInstancePath2;
    }

    /**
     * Set componentInstancePath2
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setComponentInstancePath2(String componentInstancePath2)
        throws WTPropertyVetoException {
        // A veto thrown here leaves the field unchanged.
        componentInstancePath2Validate(componentInstancePath2);
        this.componentInstancePath2 = componentInstancePath2;
    }

    void componentInstancePath2Validate(String componentInstancePath2)
        throws WTPropertyVetoException {
        // Runs the lookup only while the cached limit is below 1.
        if (COMPONENT_INSTANCE_PATH2_UPPER_LIMIT < 1) {
            try {
                COMPONENT_INSTANCE_PATH2_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME)
                    .getPropertyDescriptor("componentInstancePath2")
                    .getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException wie) {
                // Fallback of 4000 on introspection failure.
                COMPONENT_INSTANCE_PATH2_UPPER_LIMIT = 4000;
            }
        }

        // A null path is accepted without a check.
        if (componentInstancePath2 != null) {
            if (!PersistenceHelper.checkStoredLength(componentInstancePath2.toString(),
                        COMPONENT_INSTANCE_PATH2_UPPER_LIMIT, true)) {
                // Same veto layout as the first path, naming componentInstancePath2.
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME,
                            "componentInstancePath2"),
                        String.valueOf(Math.min(COMPONENT_INSTANCE_PATH2_UPPER_LIMIT,
                                PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                    },
                    new PropertyChangeEvent(this, "componentInstancePath2",
                        this.componentInstancePath2, componentInstancePath2));
            }
        }
    }

    public static final String SEVERITY = "severity";

    /**
     * Starts at 0.0 until it is set or read back from a stream or the store.
     */
    double severity = 0.0d;

    public double getSeverity() {
        return severity;
    }

    /**
     * Set severity
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setSeverity(double severity) throws WTPropertyVetoException {
        // severityValidate has an empty body, so every double, including negative values and NaN,
        // is assigned.
        severityValidate(severity);
        this.severity = severity;
    }

    void severityValidate(double severity) throws WTPropertyVetoException {
    }

    public static final String BLOCK = "block";

    /**
     * Raw bytes held by reference: the setter stores the caller's array and the getter returns
     * that same array, so changes made through either are seen by this object. It is persisted as
     * an inline object paired with a blob$block column.
     */
    byte[] block;

    public byte[] getBlock() {
        return block;
    }

    /**
     * Set block
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setBlock(byte[] block) throws WTPropertyVetoException {
        // blockValidate has an empty body, so any array, including null or empty, is accepted.
        blockValidate(block);
        this.block = block;
    }

    void blockValidate(byte[] block) throws WTPropertyVetoException {
    }

    public static final String VOLUME = "volume";

    /**
     * Starts at -2.0 rather than 0 until a value is set or read back. volumeValidate accepts any
     * double.
     */
    double volume = -2.d;

    public double getVolume() {
        return volume;
    }

    /**
     * Set volume
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setVolume(double volume) throws WTPropertyVetoException {
        volumeValidate(volume);
        this.volume = volume;
    }

    void volumeValidate(double volume) throws WTPropertyVetoException {
    }

    public static final String MINIMUM_DISTANCE = "minimumDistance";

    /**
     * Starts at -2.0, like volume. minimumDistanceValidate accepts any double.
     */
    double minimumDistance = -2.d;

    public double getMinimumDistance() {
        return minimumDistance;
    }

    /**
     * Set minimumDistance
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setMinimumDistance(double minimumDistance)
        throws WTPropertyVetoException {
        minimumDistanceValidate(minimumDistance);
        this.minimumDistance = minimumDistance;
    }

    void minimumDistanceValidate(double minimumDistance)
        throws WTPropertyVetoException {
    }

    public static final String CLASH_ITEM1_TRANSFORM = "clashItem1Transform";

    /**
     * Transform of the first clash item. Its validator applies no rule. It is persisted through
     * writeObject with a false flag, where the references use true.
     */
    Transform clashItem1Transform;

    public Transform getClashItem1Transform() {
        return clashItem1Transform;
    }

    /**
     * Set clashItem1Transform
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setClashItem1Transform(Transform clashItem1Transform)
        throws WTPropertyVetoException {
        clashItem1TransformValidate(clashItem1Transform);
        this.clashItem1Transform = clashItem1Transform;
    }

    void clashItem1TransformValidate(Transform clashItem1Transform)
        throws WTPropertyVetoException {
    }

    public static final String CLASH_ITEM2_TRANSFORM = "clashItem2Transform";

    /**
     * Transform of the second clash item. It is stored and read with the same Transform class and
     * false flag as the first.
     */
    Transform clashItem2Transform;

    public Transform getClashItem2Transform() {
        return clashItem2Transform;
    }

    /**
     * Set clashItem2Transform
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setClashItem2Transform(Transform clashItem2Transform)
        throws WTPropertyVetoException {
        clashItem2TransformValidate(clashItem2Transform);
        this.clashItem2Transform = clashItem2Transform;
    }

    void clashItem2TransformValidate(Transform clashItem2Transform)
        throws WTPropertyVetoException {
    }

    public static final String PART1_ATTRIBUTE_MAP_ARR = "part1AttributeMapArr";

    static int PART1_ATTRIBUTE_MAP_ARR_UPPER_LIMIT = -1;

    /**
     * Attribute-map string of part 1. Unlike the length-checked strings, it is stored as an inline
     * object with a blob$ column, and its validator has no body, so any length is accepted on set.
     */
    String part1AttributeMapArr;

    public String getPart1AttributeMapArr() {
        return part1AttributeMapArr;
    }

    /**
     * Set part1AttributeMapArr
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setPart1AttributeMapArr(String part1AttributeMapArr)
        throws WTPropertyVetoException {
        part1AttributeMapArrValidate(part1AttributeMapArr);
        this.part1AttributeMapArr = part1AttributeMapArr;
    }

    /**
     * Empty body: no length or content check is applied.
     */
    void part1AttributeMapArrValidate(String part1AttributeMapArr)
        throws WTPropertyVetoException {
    }

    public static final String PART2_ATTRIBUTE_MAP_ARR = "part2AttributeMapArr";

    static int PART2_ATTRIBUTE_MAP_ARR_UPPER_LIMIT = -1;

    /**
     * Attribute-map string of part 2, stored and validated like part1AttributeMapArr.
     */
    String part2AttributeMapArr;

    public String getPart2AttributeMapArr() {
        return part2AttributeMapArr;
    }

    /**
     * Set part2AttributeMapArr
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setPart2AttributeMapArr(String part2AttributeMapArr)
        throws WTPropertyVetoException {
        part2AttributeMapArrValidate(part2AttributeMapArr);
        this.part2AttributeMapArr = part2AttributeMapArr;
    }

    void part2AttributeMapArrValidate(String part2AttributeMapArr)
        throws WTPropertyVetoException {
    }

    public static final String PARENT1_ATTRIBUTE_MAP_ARR = "parent1AttributeMapArr";

    static int PARENT1_ATTRIBUTE_MAP_ARR_UPPER_LIMIT = -1;

    /**
     * Attribute-map string of parent 1, stored as an inline object; any value is accepted on set.
     */
    String parent1AttributeMapArr;

    public String getParent1AttributeMapArr() {
        return parent1AttributeMapArr;
    }

    /**
     * Set parent1AttributeMapArr
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setParent1AttributeMapArr(String parent1AttributeMapArr)
        throws WTPropertyVetoException {
        parent1AttributeMapArrValidate(parent1AttributeMapArr);
        this.parent1AttributeMapArr = parent1AttributeMapArr;
    }

    void parent1AttributeMapArrValidate(String parent1AttributeMapArr)
        throws WTPropertyVetoException {
    }

    public static final String PARENT2_ATTRIBUTE_MAP_ARR = "parent2AttributeMapArr";

    static int PARENT2_ATTRIBUTE_MAP_ARR_UPPER_LIMIT = -1;

    /**
     * Attribute-map string of parent 2, handled like parent1AttributeMapArr.
     */
    String parent2AttributeMapArr;

    public String getParent2AttributeMapArr() {
        return parent2AttributeMapArr;
    }

    /**
     * Set parent2AttributeMapArr
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setParent2AttributeMapArr(String parent2AttributeMapArr)
        throws WTPropertyVetoException {
        parent2AttributeMapArrValidate(parent2AttributeMapArr);
        this.parent2AttributeMapArr = parent2AttributeMapArr;
    }

    void parent2AttributeMapArrValidate(String parent2AttributeMapArr)
        throws WTPropertyVetoException {
    }

    public static final String COMMON_ATTRIBUTE_MAP_ARR = "commonAttributeMapArr";

    static int COMMON_ATTRIBUTE_MAP_ARR_UPPER_LIMIT = -1;

    /**
     * Attribute-map string shared by both sides, stored inline with a blob$commonAttributeMapArr
     * column.
     */
    String commonAttributeMapArr;

    public String getCommonAttributeMapArr() {
        return commonAttributeMapArr;
    }

    /**
     * Set commonAttributeMapArr
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setCommonAttributeMapArr(String commonAttributeMapArr)
        throws WTPropertyVetoException {
        commonAttributeMapArrValidate(commonAttributeMapArr);
        this.commonAttributeMapArr = commonAttributeMapArr;
    }

    void commonAttributeMapArrValidate(String commonAttributeMapArr)
        throws WTPropertyVetoException {
    }

    public static final String GENERIC_ATTRIBUTE_MAP_ARR = "genericAttributeMapArr";

    static int GENERIC_ATTRIBUTE_MAP_ARR_UPPER_LIMIT = -1;

    /**
     * Generic attribute-map string, stored inline; its validator has no body.
     */
    String genericAttributeMapArr;

    public String getGenericAttributeMapArr() {
        return genericAttributeMapArr;
    }

    /**
     * Set genericAttributeMapArr
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setGenericAttributeMapArr(String genericAttributeMapArr)
        throws WTPropertyVetoException {
        genericAttributeMapArrValidate(genericAttributeMapArr);
        this.genericAttributeMapArr = genericAttributeMapArr;
    }

    void genericAttributeMapArrValidate(String genericAttributeMapArr)
        throws WTPropertyVetoException {
    }

    public static final String STATUS = "status";

    /**
     * Starts at -2 until set or read back. statusValidate accepts any int.
     */
    int status = -2;

    public int getStatus() {
        return status;
    }

    /**
     * Set status
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    public void setStatus(int status) throws WTPropertyVetoException {
        statusValidate(status);
        this.status = status;
    }

    void statusValidate(int status) throws WTPropertyVetoException {
    }

    /**
     * Each reference property has two names: one for the resolved object and one for the stored
     * ObjectReference, which is the only field actually kept.
     */
    public static final String CLASH_ITEM1 = "clashItem1";

    public static final String CLASH_ITEM1_REFERENCE = "clashItem1Reference";

    /**
     * Only the reference is held. The Iterated object is produced on demand by getClashItem1.
     */
    ObjectReference clashItem1Reference;

    public Iterated getClashItem1() {
        // Returns null when no reference is set. Otherwise it returns the object from getObject
        // cast to Iterated, so a reference resolving to another type fails here with
        // ClassCastException.
        return (Iterated) (clashItem1Reference != null
        ? clashItem1Reference.getObject() : null);
    }

    /**
     * Get clashItem1Reference
     * @return  ObjectReference
     */
    public ObjectReference getClashItem1Reference() {
        return clashItem1Reference;
    }

    public void setClashItem1(Iterated aClashItem1)
        throws WTPropertyVetoException, WTException {
        // Wraps a non-null item in a new ObjectReference and sends it through the validating
        // setter; null clears the reference. The WTException in the signature comes from
        // newObjectReference.
        setClashItem1Reference((aClashItem1 == null)
            ? null : ObjectReference.newObjectReference(aClashItem1));
    }

    /**
     * Set clashItem1Reference
     * @throws WTPropertyVetoException Thrown if the reference does not point to a wt.vc.Iterated
     */
    public void setClashItem1Reference(ObjectReference aClashItem1Reference)
        throws WTPropertyVetoException {
        // Validation first, so a vetoed reference keeps the previous one.
        clashItem1ReferenceValidate(aClashItem1Reference);
        this.clashItem1Reference = aClashItem1Reference;
    }

    void clashItem1ReferenceValidate(ObjectReference aClashItem1Reference)
        throws WTPropertyVetoException {
        // A null reference clears the property without any check.
        if (aClashItem1Reference != null) {
            // A reference whose referenced class is null is accepted unchecked.
            if (aClashItem1Reference.getReferencedClass() != null) {
                // isAssignableFrom admits Iterated and every subtype, so only a known class
                // outside that hierarchy is vetoed.
                if (!Iterated.class.isAssignableFrom(
                            aClashItem1Reference.getReferencedClass())) {
                    // The veto arguments are the property display name and the literal
                    // "ObjectReference", plus an event holding the current and proposed
                    // references.
                    throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35",
                        new Object[] {
                            new PropertyDisplayName(CLASSNAME,
                                "clashItem1Reference"), "ObjectReference"
                        },
                        new PropertyChangeEvent(this, "clashItem1Reference",
                            this.clashItem1Reference, aClashItem1Reference));
                }
            }
        }
    }

    public static final String CLASH_ITEM2 = "clashItem2";

    public static final String CLASH_ITEM2_REFERENCE = "clashItem2Reference";

    /**
     * Reference to the second clash item. It follows the same rules as clashItem1Reference.
     */
    ObjectReference clashItem2Reference;

    public Iterated getClashItem2() {
        // Null when unset; otherwise cast to Iterated after resolving through getObject.
        return (Iterated) (clashItem2Reference != null
        ? clashItem2Reference.getObject() : null);
    }

    /**
     * Get clashItem2Reference
     * @return  ObjectReference
     */
    public ObjectReference getClashItem2Reference() {
        return clashItem2Reference;
    }

    public void setClashItem2(Iterated aClashItem2)
        throws WTPropertyVetoException, WTException {
        // A null item clears the reference; a non-null item is wrapped and then validated.
        setClashItem2Reference((aClashItem2 == null)
            ? null : ObjectReference.newObjectReference(aClashItem2));
    }

    /**
     * Set clashItem2Reference
     * @throws WTPropertyVetoException Thrown if the reference does not point to a wt.vc.Iterated
     */
    public void setClashItem2Reference(ObjectReference aClashItem2Reference)
        throws WTPropertyVetoException {
        clashItem2ReferenceValidate(aClashItem2Reference);
        this.clashItem2Reference = aClashItem2Reference;
    }

    void clashItem2ReferenceValidate(ObjectReference aClashItem2Reference)
        throws WTPropertyVetoException {
        if (aClashItem2Reference != null) {
            if (aClashItem2Reference.getReferencedClass() != null) {
                // Vetoes only when the referenced class is known and is not Iterated or a subtype.
                if (!Iterated.class.isAssignableFrom(
                            aClashItem2Reference.getReferencedClass())) {
                    throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35",
                        new Object[] {
                            new PropertyDisplayName(CLASSNAME,
                                "clashItem2Reference"), "ObjectReference"
                        },
                        new PropertyChangeEvent(this, "clashItem2Reference",
                            this.clashItem2Reference, aClashItem2Reference));
                }
            }
        }
    }

    public static final String CLASH_ITEM1_MASTER = "clashItem1Master";

    public static final String CLASH_ITEM1_MASTER_REFERENCE = "clashItem1MasterReference";

    /**
     * Reference to the master of the first clash item. It is checked against Master rather than
     * Iterated.
     */
    ObjectReference clashItem1MasterReference;

    public Master getClashItem1Master() {
        // Resolves through getObject and casts to Master; returns null when no reference is set.
        return (Master) (clashItem1MasterReference != null
        ? clashItem1MasterReference.getObject() : null);
    }

    /**
     * Get clashItem1MasterReference
     * @return  ObjectReference
     */
    public ObjectReference getClashItem1MasterReference() {
        return clashItem1MasterReference;
    }

    public void setClashItem1Master(Master aClashItem1Master)
        throws WTPropertyVetoException, WTException {
        // Wraps a non-null master in a new ObjectReference before validation; null clears the
        // reference.
        setClashItem1MasterReference((aClashItem1Master == null)
            ? null : ObjectReference.newObjectReference(aClashItem1Master));
    }

    /**
     * Set clashItem1MasterReference
     * @throws WTPropertyVetoException Thrown if the reference does not point to a wt.enterprise.Master
     */
    public void setClashItem1MasterReference(ObjectReference aClashItem1MasterReference)
        throws WTPropertyVetoException {
        clashItem1MasterReferenceValidate(aClashItem1MasterReference);
        this.clashItem1MasterReference = aClashItem1MasterReference;
    }

    void clashItem1MasterReferenceValidate(
        ObjectReference aClashItem1MasterReference)
        throws WTPropertyVetoException {
        if (aClashItem1MasterReference != null) {
            if (aClashItem1MasterReference.getReferencedClass() != null) {
                // Rejects a known referenced class that is not Master or a subtype. Null
                // references, and references without a class, pass.
                if (!Master.class.isAssignableFrom(
                            aClashItem1MasterReference.getReferencedClass())) {
                    throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35",
                        new Object[] {
                            new PropertyDisplayName(CLASSNAME,
                                "clashItem1MasterReference"), "ObjectReference"
                        },
                        new PropertyChangeEvent(this,
                            "clashItem1MasterReference",
                            this.clashItem1MasterReference,
                            aClashItem1MasterReference));
                }
            }
        }
    }

    public static final String CLASH_ITEM2_MASTER = "clashItem2Master";

    public static final String CLASH_ITEM2_MASTER_REFERENCE = "clashItem2MasterReference";

    /**
     * Reference to the master of the second clash item, with the same Master check.
     */
    ObjectReference clashItem2MasterReference;

    public Master getClashItem2Master() {
        // Returns null for an unset reference, otherwise the resolved object cast to Master.
        return (Master) (clashItem2MasterReference != null
        ? clashItem2MasterReference.getObject() : null);
    }

    /**
     * Get clashItem2MasterReference
     * @return  ObjectReference
     */
    public ObjectReference getClashItem2MasterReference() {
        return clashItem2MasterReference;
    }

    public void setClashItem2Master(Master aClashItem2Master)
        throws WTPropertyVetoException, WTException {
        // Null clears the reference; otherwise a new ObjectReference is validated and stored.
        setClashItem2MasterReference((aClashItem2Master == null)
            ? null : ObjectReference.newObjectReference(aClashItem2Master));
    }

    /**
     * Set clashItem2MasterReference
     * @throws WTPropertyVetoException Thrown if the reference does not point to a wt.enterprise.Master
     */
    public void setClashItem2MasterReference(ObjectReference aClashItem2MasterReference)
        throws WTPropertyVetoException {
        clashItem2MasterReferenceValidate(aClashItem2MasterReference);
        this.clashItem2MasterReference = aClashItem2MasterReference;
    }

    void clashItem2MasterReferenceValidate(
        ObjectReference aClashItem2MasterReference)
        throws WTPropertyVetoException {
        if (aClashItem2MasterReference != null) {
            if (aClashItem2MasterReference.getReferencedClass() != null) {
                // A referenced class outside Master triggers the veto.
                if (!Master.class.isAssignableFrom(
                            aClashItem2MasterReference.getReferencedClass())) {
                    throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35",
                        new Object[] {
                            new PropertyDisplayName(CLASSNAME,
                                "clashItem2MasterReference"), "ObjectReference"
                        },
                        new PropertyChangeEvent(this,
                            "clashItem2MasterReference",
                            this.clashItem2MasterReference,
                            aClashItem2MasterReference));
                }
            }
        }
    }

    public static final String COMMON_PARENT = "commonParent";

    public static final String COMMON_PARENT_REFERENCE = "commonParentReference";

    /**
     * Reference to the parent shared by both clash items, checked against Iterated.
     */
    ObjectReference commonParentReference;

    public Iterated getCommonParent() {
        // Resolves lazily through the stored reference and casts to Iterated.
        return (Iterated) (commonParentReference != null
        ? commonParentReference.getObject() : null);
    }

    /**
     * Get commonParentReference
     * @return  ObjectReference
     */
    public ObjectReference getCommonParentReference() {
        return commonParentReference;
    }

    public void setCommonParent(Iterated aCommonParent)
        throws WTPropertyVetoException, WTException {
        // Null clears the reference; otherwise a fresh reference goes through
        // commonParentReferenceValidate.
        setCommonParentReference((aCommonParent == null)
            ? null : ObjectReference.newObjectReference(aCommonParent));
    }

    /**
     * Set commonParentReference
     * @throws WTPropertyVetoException Thrown if the reference does not point to a wt.vc.Iterated
     */
    public void setCommonParentReference(ObjectReference aCommonParentReference)
        throws WTPropertyVetoException {
        commonParentReferenceValidate(aCommonParentReference);
        this.commonParentReference = aCommonParentReference;
    }

    void commonParentReferenceValidate(ObjectReference aCommonParentReference)
        throws WTPropertyVetoException {
        if (aCommonParentReference != null) {
            if (aCommonParentReference.getReferencedClass() != null) {
                // Only a known, non-Iterated referenced class is vetoed.
                if (!Iterated.class.isAssignableFrom(
                            aCommonParentReference.getReferencedClass())) {
                    throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35",
                        new Object[] {
                            new PropertyDisplayName(CLASSNAME,
                                "commonParentReference"), "ObjectReference"
                        },
                        new PropertyChangeEvent(this, "commonParentReference",
                            this.commonParentReference, aCommonParentReference));
                }
            }
        }
    }

    public static final String CLASH_ITEM1_PARENT = "clashItem1Parent";

    public static final String CLASH_ITEM1_PARENT_REFERENCE = "clashItem1ParentReference";

    /**
     * Reference to the parent of the first clash item, checked against Iterated.
     */
    ObjectReference clashItem1ParentReference;

    public Iterated getClashItem1Parent() {
        // Null when unset; otherwise the resolved object cast to Iterated.
        return (Iterated) (clashItem1ParentReference != null
        ? clashItem1ParentReference.getObject() : null);
    }

    /**
     * Get clashItem1ParentReference
     * @return  ObjectReference
     */
    public ObjectReference getClashItem1ParentReference() {
        return clashItem1ParentReference;
    }

    public void setClashItem1Parent(Iterated aClashItem1Parent)
        throws WTPropertyVetoException, WTException {
        // Wraps the parent, or clears on null, then validates through the reference setter.
        setClashItem1ParentReference((aClashItem1Parent == null)
            ? null : ObjectReference.newObjectReference(aClashItem1Parent));
    }

    /**
     * Set clashItem1ParentReference
     * @throws WTPropertyVetoException Thrown if the reference does not point to a wt.vc.Iterated
     */
    public void setClashItem1ParentReference(ObjectReference aClashItem1ParentReference)
        throws WTPropertyVetoException {
        clashItem1ParentReferenceValidate(aClashItem1ParentReference);
        this.clashItem1ParentReference = aClashItem1ParentReference;
    }

    void clashItem1ParentReferenceValidate(
        ObjectReference aClashItem1ParentReference)
        throws WTPropertyVetoException {
        if (aClashItem1ParentReference != null) {
            if (aClashItem1ParentReference.getReferencedClass() != null) {
                // Vetoes a known referenced class that is not assignable to Iterated.
                if (!Iterated.class.isAssignableFrom(
                            aClashItem1ParentReference.getReferencedClass())) {
                    throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35",
                        new Object[] {
                            new PropertyDisplayName(CLASSNAME,
                                "clashItem1ParentReference"), "ObjectReference"
                        },
                        new PropertyChangeEvent(this,
                            "clashItem1ParentReference",
                            this.clashItem1ParentReference,
                            aClashItem1ParentReference));
                }
            }
        }
    }

    public static final String CLASH_ITEM2_PARENT = "clashItem2Parent";

    public static final String CLASH_ITEM2_PARENT_REFERENCE = "clashItem2ParentReference";

    /**
     * Reference to the parent of the second clash item, with the same rules as the first.
     */
    ObjectReference clashItem2ParentReference;

    public Iterated getClashItem2Parent() {
        // Returns null without a reference; otherwise resolves and casts to Iterated.
        return (Iterated) (clashItem2ParentReference != null
        ? clashItem2ParentReference.getObject() : null);
    }

    /**
     * Get clashItem2ParentReference
     * @return  ObjectReference
     */
    public ObjectReference getClashItem2ParentReference() {
        return clashItem2ParentReference;
    }

    public void setClashItem2Parent(Iterated aClashItem2Parent)
        throws WTPropertyVetoException, WTException {
        // Null clears the reference; otherwise a new reference is created and validated.
        setClashItem2ParentReference((aClashItem2Parent == null)
            ? null : ObjectReference.newObjectReference(aClashItem2Parent));
    }

    /**
     * Set clashItem2ParentReference
     * @throws WTPropertyVetoException Thrown if the reference does not point to a wt.vc.Iterated
     */
    public void setClashItem2ParentReference(ObjectReference aClashItem2ParentReference)
        throws WTPropertyVetoException {
        clashItem2ParentReferenceValidate(aClashItem2ParentReference);
        this.clashItem2ParentReference = aClashItem2ParentReference;
    }

    void clashItem2ParentReferenceValidate(
        ObjectReference aClashItem2ParentReference)
        throws WTPropertyVetoException {
        if (aClashItem2ParentReference != null) {
            if (aClashItem2ParentReference.getReferencedClass() != null) {
                // Vetoes only when the referenced class is known and outside Iterated.
                if (!Iterated.class.isAssignableFrom(
                            aClashItem2ParentReference.getReferencedClass())) {
                    throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35",
                        new Object[] {
                            new PropertyDisplayName(CLASSNAME,
                                "clashItem2ParentReference"), "ObjectReference"
                        },
                        new PropertyChangeEvent(this,
                            "clashItem2ParentReference",
                            this.clashItem2ParentReference,
                            aClashItem2ParentReference));
                }
            }
        }
    }

    /**
     * Role name for role A of the link, which holds the clash markup.
     */
    public static final String CLASH_ROLE = "clash";

    /**
     * Get clash
     * @return  wt.viewmarkup.LifeCycleManagedWtMarkUp
     */
    public LifeCycleManagedWtMarkUp getClash() {
        // Reads role A from the link superclass and casts it to LifeCycleManagedWtMarkUp. If role
        // A holds another type, this throws ClassCastException.
        return (LifeCycleManagedWtMarkUp) getRoleAObject();
    }

    /**
     * Set clash
     * @throws WTPropertyVetoException Thrown if the role object is rejected.
     * @param lifeCycleManagedWtMarkUp wt.viewmarkup.LifeCycleManagedWtMarkUp
     */
    public void setClash(LifeCycleManagedWtMarkUp lifeCycleManagedWtMarkUp)
        throws WTPropertyVetoException {
        // Stores role A through the superclass, which may veto the object.
        setRoleAObject(lifeCycleManagedWtMarkUp);
    }

    /**
     * Role name for role B, which holds the report markup.
     */
    public static final String CLASH_REPORT_ROLE = "clashReport";

    /**
     * Get clashReport
     * @return  wt.viewmarkup.MarkUp
     */
    public MarkUp getClashReport() {
        // Reads role B and casts it to MarkUp.
        return (MarkUp) getRoleBObject();
    }

    /**
     * Set clashReport
     * @throws WTPropertyVetoException Thrown if the role object is rejected.
     * @param markUp wt.viewmarkup.MarkUp
     */
    public void setClashReport(MarkUp markUp) throws WTPropertyVetoException {
        // Stores role B through the superclass; any MarkUp type is accepted by this method's
        // signature.
        setRoleBObject(markUp);
    }

    /**
     * Cached limit for additionalProperties. additionalPropertiesValidate loads it, with a
     * fallback of 2000.
     */
    static int ADDITIONAL_PROPERTIES_UPPER_LIMIT = -1;

    /**
     * Persisted with setString and length-checked like name.
     */
    String additionalProperties;

    /**
     * Interface getter; returns the raw field, which may be null.
     */
    @Override
    public String getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Set additionalProperties
     * @throws WTPropertyVetoException Thrown if the value is rejected by validation.
     */
    @Override
    public void setAdditionalProperties(String additionalProperties)
        throws WTPropertyVetoException {
        // Validation first; a veto leaves the old text in place.
        additionalPropertiesValidate(additionalProperties);
        this.additionalProperties = additionalProperties;
    }

    void additionalPropertiesValidate(String additionalProperties)
        throws WTPropertyVetoException {
        // Lazy one-time load of the limit, repeated only while the cached value stays below 1.
        if (ADDITIONAL_PROPERTIES_UPPER_LIMIT < 1) {
            try {
                // Reads UpperLimit from the additionalProperties descriptor of the subclass.
                ADDITIONAL_PROPERTIES_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME)
                    .getPropertyDescriptor("additionalProperties")
                    .getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException wie) {
                // Fallback of 2000 when introspection fails.
                ADDITIONAL_PROPERTIES_UPPER_LIMIT = 2000;
            }
        }

        // A null value skips the check.
        if (additionalProperties != null) {
            if (!PersistenceHelper.checkStoredLength(additionalProperties.toString(),
                        ADDITIONAL_PROPERTIES_UPPER_LIMIT, true)) {
                // Reports the smaller of the cached limit and the database string bound, with the
                // display name and a change event.
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME,
                            "additionalProperties"),
                        String.valueOf(Math.min(ADDITIONAL_PROPERTIES_UPPER_LIMIT,
                                PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                    },
                    new PropertyChangeEvent(this, "additionalProperties",
                        this.additionalProperties, additionalProperties));
            }
        }
    }

    /**
     * Interface role name. In this link it is served by role A, the clash.
     */
    public static final String MARK_UP_ROLE = "markUp";

    /**
     * Get markUp.
     */
    @Override
    public MarkUp getMarkUp() {
        // markUp and clash are the same role A object, so setting one changes what the other
        // returns.
        return getClash();
    }

    /**
     * Set markUp.
     */
    @Override
    public void setMarkUp(MarkUp markUp) throws WTPropertyVetoException {
        // Casts to LifeCycleManagedWtMarkUp before delegating. Any other MarkUp throws
        // ClassCastException before role A is changed, while null passes the cast.
        setClash((LifeCycleManagedWtMarkUp) markUp);
    }

    /**
     * Interface role name. In this link it is served by role B, the clash report.
     */
    public static final String INCLUDED_IN_MARK_UP_ROLE = "includedInMarkUp";

    /**
     * Get includedInMarkUp.
     */
    @Override
    public MarkUp getIncludedInMarkUp() {
        // Returns the same object as getClashReport.
        return getClashReport();
    }

    /**
     * Set includedInMarkUp.
     */
    @Override
    public void setIncludedInMarkUp(MarkUp includedInMarkUp)
        throws WTPropertyVetoException {
        // No cast is needed, since setClashReport accepts any MarkUp.
        setClashReport(includedInMarkUp);
    }

    /**
     * Override in order to return the actual (i.e. sub) class name.
     */
    @Override
	public String getConceptualClassname() {
        // Always returns the subclass name held in CLASSNAME, whatever the runtime type.
        return CLASSNAME;
    }

    @Override
	public ClassInfo getClassInfo() throws WTIntrospectionException {
        // Looks up metadata by the conceptual name, so the subclass's class info is returned.
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    @Override
	public String getType() {
        // Uses the display name from introspection metadata.
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException wie) {
            // If introspection fails, falls back to WTStringUtilities.tail of the conceptual class
            // name at '.', so getType still returns a string instead of throwing.
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * readVersion compares the leading long of a stream with this value. An equal value means the
     * current layout; any other value goes to readOldVersion. The field list written by
     * writeExternal and the reader tied to this value must stay in step.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 5412391686863735475L;

    @Override
	public void writeExternal(ObjectOutput output) throws IOException {
        // Written before the superclass data because readExternal reads this long first and uses
        // it to choose how to read everything after it.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        // Superclass state comes next, then this class's fields in alphabetical order by field
        // name. readVersion5412391686863735475L reads them back in exactly this order with
        // matching types, so adding, removing or reordering a field here breaks reading unless
        // both sides change together.
        super.writeExternal(output);
        // Object fields, including references, transforms and the byte array, go through
        // writeObject, which accepts null.
        output.writeObject(additionalProperties);
        output.writeObject(block);
        output.writeObject(clashItem1MasterReference);
        output.writeObject(clashItem1ParentReference);
        output.writeObject(clashItem1Reference);
        output.writeObject(clashItem1Transform);
        output.writeObject(clashItem2MasterReference);
        output.writeObject(clashItem2ParentReference);
        output.writeObject(clashItem2Reference);
        output.writeObject(clashItem2Transform);
        output.writeObject(commonAttributeMapArr);
        output.writeObject(commonParentReference);
        output.writeObject(componentInstancePath1);
        output.writeObject(componentInstancePath2);
        output.writeObject(genericAttributeMapArr);
        output.writeObject(groupName1);
        output.writeObject(groupName2);
        // Primitive fields use writeDouble and writeInt, and are read back with readDouble and
        // readInt at the same positions.
        output.writeDouble(minimumDistance);
        output.writeObject(name);
        output.writeObject(parent1AttributeMapArr);
        output.writeObject(parent2AttributeMapArr);
        output.writeObject(part1AttributeMapArr);
        output.writeObject(part2AttributeMapArr);
        output.writeDouble(severity);
        output.writeInt(status);
        output.writeObject(typeOfInterference);
        output.writeDouble(volume);
    }

    /**
     * Lets a subclass call the superclass writeExternal directly, skipping this class's version
     * header and field writes.
     */
    protected void super_writeExternal_ClashToClashReportLink(ObjectOutput output)
        throws IOException {
        super.writeExternal(output);
    }

    @Override
	public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException {
        // The first long of the stream, which is matched against EXTERNALIZATION_VERSION_UID.
        long version = input.readLong();

        // isUpdate and skipThisClass are both false, so the superclass data is read as well. The
        // cast means only ClashToClashReportLink instances can be read this way.
        readVersion((ClashToClashReportLink) this, input, version, false,
            /* skipThisClass */ false);
    }

    /**
     * Gives subclasses direct access to the superclass stream read, bypassing the version dispatch
     * of this class.
     */
    protected void super_readExternal_ClashToClashReportLink(ObjectInput input)
        throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * Store form: each field goes to its own named column. Strings use setString; the byte array
     * and attribute-map strings are inline objects paired with a blob$ column; references and
     * transforms use writeObject with their class and a flag.
     */
    @Override
	public void writeExternal(PersistentStoreIfc output)
        throws SQLException, DatastoreException {
        // Superclass columns are written first, and the store readExternal also reads them first.
        super.writeExternal(output);
        output.setString("additionalProperties", additionalProperties);
        // The inline form takes a column name and a blob$ name; readExternal passes the same pair
        // to getInlineObject.
        output.setInlineObject("block", "blob$block", block);
        // References are written with ObjectReference.class and a true flag. readExternal passes
        // the same class and flag for each.
        output.writeObject("clashItem1MasterReference", clashItem1MasterReference,
            ObjectReference.class, true);
        output.writeObject("clashItem1ParentReference", clashItem1ParentReference,
            ObjectReference.class, true);
        output.writeObject("clashItem1Reference", clashItem1Reference,
            ObjectReference.class, true);
        // Transforms use Transform.class with a false flag, matched on read.
        output.writeObject("clashItem1Transform", clashItem1Transform,
            Transform.class, false);
        output.writeObject("clashItem2MasterReference", clashItem2MasterReference,
            ObjectReference.class, true);
        output.writeObject("clashItem2ParentReference", clashItem2ParentReference,
            ObjectReference.class, true);
        output.writeObject("clashItem2Reference", clashItem2Reference,
            ObjectReference.class, true);
        output.writeObject("clashItem2Transform", clashItem2Transform,
            Transform.class, false);
        output.setInlineObject("commonAttributeMapArr", "blob$commonAttributeMapArr",
            commonAttributeMapArr);
        output.writeObject("commonParentReference", commonParentReference,
            ObjectReference.class, true);
        output.setString("componentInstancePath1", componentInstancePath1);
        output.setString("componentInstancePath2", componentInstancePath2);
        output.setInlineObject("genericAttributeMapArr", "blob$genericAttributeMapArr",
            genericAttributeMapArr);
        output.setString("groupName1", groupName1);
        output.setString("groupName2", groupName2);
        // Doubles and the int status go to typed columns, with no length checks.
        output.setDouble("minimumDistance", minimumDistance);
        output.setString("name", name);
        output.setInlineObject("parent1AttributeMapArr",
            "blob$parent1AttributeMapArr", parent1AttributeMapArr);
        output.setInlineObject("parent2AttributeMapArr",
            "blob$parent2AttributeMapArr", parent2AttributeMapArr);
        output.setInlineObject("part1AttributeMapArr", "blob$part1AttributeMapArr",
            part1AttributeMapArr);
        output.setInlineObject("part2AttributeMapArr", "blob$part2AttributeMapArr",
            part2AttributeMapArr);
        output.setDouble("severity", severity);
        output.setInt("status", status);
        output.setString("typeOfInterference", typeOfInterference);
        output.setDouble("volume", volume);
    }

    /**
     * Mirrors the store writeExternal. Each read uses the same column names, class arguments and
     * flags, so a stored row maps back onto the same fields.
     */
    @Override
	public void readExternal(PersistentRetrieveIfc input)
        throws SQLException, DatastoreException {
        // Superclass columns are read before this class's fields.
        super.readExternal(input);
        additionalProperties = input.getString("additionalProperties");
        // The inline value comes back as an Object and is cast to the type that was written.
        block = ((byte[]) input.getInlineObject("block", "blob$block"));
        // Passes the current field value along with the class and flag used on write, and casts
        // the result back to ObjectReference.
        clashItem1MasterReference = ((ObjectReference) input.readObject(
                "clashItem1MasterReference", clashItem1MasterReference,
                ObjectReference.class, true));
        clashItem1ParentReference = ((ObjectReference) input.readObject(
                "clashItem1ParentReference", clashItem1ParentReference,
                ObjectReference.class, true));
        clashItem1Reference = ((ObjectReference) input.readObject(
                "clashItem1Reference", clashItem1Reference, ObjectReference.class,
                true));
        clashItem1Transform = ((Transform) input.readObject("clashItem1Transform",
                clashItem1Transform, Transform.class, false));
        clashItem2MasterReference = ((ObjectReference) input.readObject(
                "clashItem2MasterReference", clashItem2MasterReference,
                ObjectReference.class, true));
        clashItem2ParentReference = ((ObjectReference) input.readObject(
                "clashItem2ParentReference", clashItem2ParentReference,
                ObjectReference.class, true));
        clashItem2Reference = ((ObjectReference) input.readObject(
                "clashItem2Reference", clashItem2Reference, ObjectReference.class,
                true));
        clashItem2Transform = ((Transform) input.readObject("clashItem2Transform",
                clashItem2Transform, Transform.class, false));
        commonAttributeMapArr = ((String) input.getInlineObject(
                "commonAttributeMapArr", "blob$commonAttributeMapArr"));
        commonParentReference = ((ObjectReference) input.readObject(
                "commonParentReference", commonParentReference,
                ObjectReference.class, true));
        componentInstancePath1 = input.getString("componentInstancePath1");
        componentInstancePath2 = input.getString("componentInstancePath2");
        genericAttributeMapArr = ((String) input.getInlineObject(
                "genericAttributeMapArr", "blob$genericAttributeMapArr"));
        groupName1 = input.getString("groupName1");
        groupName2 = input.getString("groupName2");
        // Typed getters for the double and int columns, matching setDouble and setInt on write.
        minimumDistance = input.getDouble("minimumDistance");
        name = input.getString("name");
        parent1AttributeMapArr = ((String) input.getInlineObject(
                "parent1AttributeMapArr", "blob$parent1AttributeMapArr"));
        parent2AttributeMapArr = ((String) input.getInlineObject(
                "parent2AttributeMapArr", "blob$parent2AttributeMapArr"));
        part1AttributeMapArr = ((String) input.getInlineObject(
                "part1AttributeMapArr", "blob$part1AttributeMapArr"));
        part2AttributeMapArr = ((String) input.getInlineObject(
                "part2AttributeMapArr", "blob$part2AttributeMapArr"));
        severity = input.getDouble("severity");
        status = input.getInt("status");
        typeOfInterference = input.getString("typeOfInterference");
        volume = input.getDouble("volume");
    }

    /**
     * Reads the layout that the stream writeExternal writes after its version long. When
     * skipThisClass is true, the superclass readExternal is not called and only this class's
     * fields are read.
     */
    boolean readVersion5412391686863735475L(ObjectInput input,
        long version, boolean skipThisClass)
        throws IOException, ClassNotFoundException {
        if (!skipThisClass) {
            super.readExternal(input);
        }

        // Reads in the same order and with the same types as the stream writeExternal, starting
        // with additionalProperties.
        additionalProperties = ((String) input.readObject());
        block = ((byte[]) input.readObject());
        clashItem1MasterReference = ((ObjectReference) input.readObject());
        clashItem1ParentReference = ((ObjectReference) input.readObject());
        clashItem1Reference = ((ObjectReference) input.readObject());
        clashItem1Transform = ((Transform) input.readObject());
        clashItem2MasterReference = ((ObjectReference) input.readObject());
        clashItem2ParentReference = ((ObjectReference) input.readObject());
        clashItem2Reference = ((ObjectReference) input.readObject());
        clashItem2Transform = ((Transform) input.readObject());
        commonAttributeMapArr = ((String) input.readObject());
        commonParentReference = ((ObjectReference) input.readObject());
        componentInstancePath1 = ((String) input.readObject());
        componentInstancePath2 = ((String) input.readObject());
        genericAttributeMapArr = ((String) input.readObject());
        groupName1 = ((String) input.readObject());
        groupName2 = ((String) input.readObject());
        // readDouble and readInt match the primitive writes at these positions.
        minimumDistance = (input.readDouble());
        name = ((String) input.readObject());
        parent1AttributeMapArr = ((String) input.readObject());
        parent2AttributeMapArr = ((String) input.readObject());
        part1AttributeMapArr = ((String) input.readObject());
        part2AttributeMapArr = ((String) input.readObject());
        severity = (input.readDouble());
        status = (input.readInt());
        typeOfInterference = ((String) input.readObject());
        volume = (input.readDouble());
        // Returns true once the whole layout is read; any exception while reading ends the method
        // without a return value.
        return true;
    }

    /**
     * Dispatches on the stream version. The current id reads the present layout; any other id goes
     * to readOldVersion.
     */
    protected boolean readVersion(ClashToClashReportLink thisObject,
        ObjectInput input, long version, boolean isUpdate,
        boolean skipThisClass)
        throws IOException, ClassNotFoundException {
        // Defaults to true, and is replaced by readOldVersion's result in the other branch.
        boolean persisted = true;

        if (version == EXTERNALIZATION_VERSION_UID) {
            return readVersion5412391686863735475L(input, version, skipThisClass);
        } else {
            // As written, readOldVersion throws for every version, so no older layout is accepted
            // and the lines below run only if that method returns.
            persisted = readOldVersion(input, version, isUpdate,
                    skipThisClass);

            // For a PDSObjectInput, calls EvolvableHelper.requestRewriteOfEvolvedBlobbedObject
            // once a non-current version has been read.
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }

            return persisted;
        }
    }

    /**
     * Exposes the superclass readVersion to subclasses under a distinct name.
     */
    protected boolean super_readVersion_ClashToClashReportLink(
        _ClashToClashReportLink thisObject, ObjectInput input, long version,
        boolean isUpdate, boolean skipThisClass)
        throws IOException, ClassNotFoundException {
        return super.readVersion(thisObject, input, version, isUpdate,
            skipThisClass);
    }

    /**
     * Handles every stream version other than the current one by rejecting it.
     */
    boolean readOldVersion(ObjectInput input, long version, boolean isUpdate,
        boolean skipThisClass) throws IOException, ClassNotFoundException {
        // The message names both ids. A stream carrying 7, for example, yields "Local class not
        // compatible: stream classdesc externalizationVersionUID=7 local class
        // externalizationVersionUID=5412391686863735475".
        throw new InvalidClassException(CLASSNAME,
            "Local class not compatible: stream classdesc " +
            "externalizationVersionUID=" + version +
            " local class externalizationVersionUID=" +
            EXTERNALIZATION_VERSION_UID);
    }
}
