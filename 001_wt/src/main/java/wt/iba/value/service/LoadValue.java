package wt.iba.value.service;

import wt.iba.value.AttributeContainer;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.method.MethodContext;

/**
 * The soft attribute (IBA) values that a load file gives the object it creates: the row that
 * begins the object makes it the current holder (establishCurrentIBAHolder) and opens a container
 * (beginIBAContainer), the value rows that follow fill the container, and the row that ends the
 * object applies the container to it (applySoftAttributes, extractIBAContainer); endIBAContainer
 * forgets both. They are kept in the method context of the load.
 */
public class LoadValue {

    /**
     * The class-name prefix keeps these keys apart from other entries of the method context.
     */
    private static final String HOLDER_KEY = LoadValue.class.getName() + ".holder";
    private static final String CONTAINER_KEY = LoadValue.class.getName() + ".container";

    public static void establishCurrentIBAHolder(IBAHolder holder) {
        MethodContext.getContext().put(HOLDER_KEY, holder);
    }

    /** Opens an empty container for the values of the current holder. */
    public static void beginIBAContainer() {
        // Replaces any container still open, dropping the values it holds.
        MethodContext.getContext().put(CONTAINER_KEY, new DefaultAttributeContainer());
    }

    /**
     * @param holderName the name of the holder the values were loaded for (the current holder)
     * @return the container of the loaded values, or the holder's own container if none was opened
     */
    public static AttributeContainer extractIBAContainer(String holderName) {
        AttributeContainer container = (AttributeContainer) MethodContext.getContext().get(CONTAINER_KEY);
        // With no container opened, the current holder's own container is returned, or null when
        // no holder is set either.
        if (container == null) {
            IBAHolder holder = (IBAHolder) MethodContext.getContext().get(HOLDER_KEY);
            container = holder == null ? null : holder.getAttributeContainer();
        }
        return container;
    }

    /** Gives the holder the loaded values, if a container was opened for them; returns the holder. */
    public static IBAHolder applySoftAttributes(IBAHolder holder) {
        AttributeContainer container = (AttributeContainer) MethodContext.getContext().get(CONTAINER_KEY);
        // With no container opened, the holder keeps the container it already has.
        if (container != null) {
            holder.setAttributeContainer(container);
        }
        return holder;
    }

    /** Forgets the current holder and its container. */
    public static void endIBAContainer() {
        // Both keys are removed, so the rows of the next object see neither this holder nor its
        // values.
        MethodContext.getContext().remove(HOLDER_KEY);
        MethodContext.getContext().remove(CONTAINER_KEY);
    }
}
