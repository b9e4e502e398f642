package wt.inf.container;

/**
 * A container path that cannot be read: a step that is not "class=name", or a class that is not
 * a container class.
 */
public class ContainerPathException extends WTContainerException {

    static final long serialVersionUID = 1L;

    /**
     * Carries fixed text, not a localizable message.
     */
    public ContainerPathException(String message) {
        super(message);
    }
}
