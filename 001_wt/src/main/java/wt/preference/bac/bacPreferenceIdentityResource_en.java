package wt.preference.bac;

import java.util.ListResourceBundle;

public class bacPreferenceIdentityResource_en extends ListResourceBundle {
	public Object [][] getContents() {
		return _contents;
	}

	// keys must parallel values
	private static final String [] _keys = {

	};

	private static final String [] _values = {

	};

	/**
	 * Built as a String array; with empty key lists it has zero rows, so the base bundle values
	 * apply.
	 */
	static final Object [][] _contents = new String [_keys.length][2];

	// initialize array from two parallel key and value arrays
	static {
		// The loop indexes _values by the key count, so a _values array shorter than _keys would
		// throw on class initialization.
		for (int i = 0; i < _keys.length; ++i) {
			_contents[i][0] = _keys[i];
			_contents[i][1] = _values[i];
		}
	}

}
