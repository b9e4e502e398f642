/*
 * Declares a derived image type that extends DerivedImage, is serialized with the basic
 * externalizable scheme and uses one icon for both closed and open states.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTPropertyVetoException;

@GenAsPersistable(superClass = DerivedImage.class, serializable = Serialization.EXTERNALIZABLE_BASIC, iconProperties = @IconProperties(standardIcon = "wt/clients/images/wvs/multi_derived_image.png", openIcon = "wt/clients/images/wvs/multi_derived_image.png"))
public class MultiFidelityDerivedImage extends _MultiFidelityDerivedImage {
	
	static final long serialVersionUID = 1L;

	/**
	 * Creates an empty instance and hands the file name to initialize, letting its
	 * WTPropertyVetoException propagate.
	 */
	public static MultiFidelityDerivedImage newDerivedImage(String fileName) throws WTPropertyVetoException {
		MultiFidelityDerivedImage rep = new MultiFidelityDerivedImage();
		rep.initialize(fileName);
		return rep;
	}
	
}
