/*
 * Persistable record of a user's visit to a discussion topic. Its annotation declares an indexed
 * user reference, a lastVisitedTime timestamp and two required foreign keys to DiscussionTopic,
 * and the class extends _TopicVisitData. Instances come from the static factory, which calls the
 * initialize hook after construction.
 */
package wt.workflow.forum;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;

import java.sql.Timestamp;

import wt.fc.InvalidAttributeException;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

/**
 * Both foreign keys point at DiscussionTopic with required constraints. The second is named
 * TopicVisitedDataLink and marks its visitedData role with cascade.
 */
@GenAsPersistable(serializable = Serialization.EXTERNALIZABLE_BASIC,

        properties = {

                        @GeneratedProperty(name = "user", type = WTPrincipalReference.class, columnProperties = @ColumnProperties(index = true)),
                        @GeneratedProperty(name = "lastVisitedTime", type = Timestamp.class)

        },
        foreignKeys = {

                        @GeneratedForeignKey
                        (//   First (of two) foreign key.

                                        myRole                = @MyRole (name = "theTopicVisitData", cardinality = Cardinality.ONE ),

                                        foreignKeyRole        = @ForeignKeyRole(name                  = "theDiscussionTopic",
                                                                                type                  = DiscussionTopic.class,
                                                                                constraints           = @PropertyConstraints(required = true)),

                                        myRoleIsRoleA         = false
                        ),


                        @GeneratedForeignKey
                        (//   Second foreign key.
                                        name                  = "TopicVisitedDataLink",

                                        myRole                = @MyRole       ( name      = "visitedData",
                                                                                cascade   = true
                                                                               ),

                                        foreignKeyRole        = @ForeignKeyRole ( name        = "topic",
                                                                                 type        = DiscussionTopic.class,
                                                                                 constraints = @PropertyConstraints(required = true)
                                                                               )
                        )
        }


)

public class TopicVisitData extends wt.workflow.forum._TopicVisitData {

    // Kept at 1 alongside the EXTERNALIZABLE_BASIC serialization chosen in the annotation.
    static final long serialVersionUID = 1;

    /**
     * Creates a new instance and initializes it.
     *
     * @throws WTException
     */
    public static TopicVisitData newTopicVisitData() throws WTException
    {
        // The constructor is not called on its own here; the factory always follows it with
        // initialize, so setup placed there runs for every instance made this way.
        final TopicVisitData instance = new TopicVisitData();
        instance.initialize();
        return instance;
    }

    // An empty hook that subclasses may override; it declares WTException so that an override can
    // fail object creation.
    protected void initialize() throws WTException
    {

    }

    @Override
    public String getIdentity() {
        // Returns null for the identity and, below, for the type, so callers cannot rely on either
        // to label a visit record.
        return null;
    }

    @Override
    public String getType() {
        return null;
    }

    // No attribute checks are made here, so this method accepts every instance.
    public void checkAttributes() throws InvalidAttributeException {

    }
}
