/*
 * Declares the signature as a persistable through its annotation, with its properties supplied by
 * _ElectronicSignature: an active flag, a required name of at most 200 characters and a required
 * data format reference. newElectronicSignature is the factory that creates and initializes an
 * instance.
 */
package wt.org.electronicIdentity;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import wt.content.DataFormatReference;
import wt.fc.WTObject;
import wt.util.WTException;

/**
 * A stored electronic signature: its content (a signature file) and format, linked to its user by
 * UserElectronicIDLink and to the signed objects by SignatureLink.
 */
@GenAsPersistable(superClass = WTObject.class, interfaces = { ElectronicIdentification.class },
        properties = {
                @GeneratedProperty(name = "active", type = boolean.class),
                @GeneratedProperty(name = "name", type = String.class,
                        constraints = @PropertyConstraints(required = true, upperLimit = 200)),
                @GeneratedProperty(name = "format", type = DataFormatReference.class,
                        constraints = @PropertyConstraints(required = true)) })
public class ElectronicSignature extends _ElectronicSignature {

    static final long serialVersionUID = 1;

    // Name and format are left unset here. The annotation marks both as required, so callers such
    // as SignElectronicSignature must set them before saving.
    public static ElectronicSignature newElectronicSignature() throws WTException {
        ElectronicSignature instance = new ElectronicSignature();
        // initialize runs before the instance is returned, so callers never receive a signature
        // that skipped it.
        instance.initialize();
        return instance;
    }
}
