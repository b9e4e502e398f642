package wt.inf.template;

/**
 * The attributes of a container made by copying another: its name, description and the like.
 */
public class ContainerCopyInstanceAttributes implements java.io.Serializable {

    /**
     * Changing serialVersionUID makes previously serialized instances unreadable by this class.
     */
    static final long serialVersionUID = 1L;
}
