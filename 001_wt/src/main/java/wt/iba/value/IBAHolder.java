package wt.iba.value;

/**
 * An object that carries instance-based attributes.
 */
public interface IBAHolder {

    AttributeContainer getAttributeContainer();

    void setAttributeContainer(AttributeContainer attributeContainer);
}
