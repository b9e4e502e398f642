package wt.preference.bac;

import java.util.ListResourceBundle;

public class bacPreferenceIdentityResource_en_GB extends ListResourceBundle {
	public Object [][] getContents() {
		return _contents;
	}

	// keys must parallel values
	private static final String [] _keys = {

	};

	private static final String [] _values = {

	};

	/**
	 * With no entries, every lookup falls through to the parent bundle.
	 */
	static final Object [][] _contents = new String [_keys.length][2];

	// initialize array from two parallel key and value arrays
	static {
		// Pairs keys with values by index; both arrays must stay the same length and order.
		for (int i = 0; i < _keys.length; ++i) {
			_contents[i][0] = _keys[i];
			_contents[i][1] = _values[i];
		}
	}

}
