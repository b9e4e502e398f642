package wt.preference.bac;

import java.util.ListResourceBundle;

public class bacPreferenceIdentityResource_en_US extends ListResourceBundle {
	public Object [][] getContents() {
		return _contents;
	}

	// keys must parallel values
	private static final String [] _keys = {

	};

	private static final String [] _values = {

	};

	/**
	 * An empty table means US English inherits every string from the parent bundle.
	 */
	static final Object [][] _contents = new String [_keys.length][2];

	// initialize array from two parallel key and value arrays
	static {
		// Keys and values are paired by index, so a mismatched length fails during static
		// initialization.
		for (int i = 0; i < _keys.length; ++i) {
			_contents[i][0] = _keys[i];
			_contents[i][1] = _values[i];
		}
	}

}
