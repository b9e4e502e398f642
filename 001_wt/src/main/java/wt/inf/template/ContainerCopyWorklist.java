package wt.inf.template;

/**
 * What is copied when a container is copied: the parts of it selected for the copy.
 */
public class ContainerCopyWorklist implements java.io.Serializable {

    /**
     * Changing serialVersionUID makes previously serialized instances unreadable by this class.
     */
    static final long serialVersionUID = 1L;
}
