/*
 * Immutable value pairing a type name with an attribute name for use as a hash key; both names are
 * required at construction, and equality and hashing combine the two.
 */
package wt.type;

public final class ModifiedAttInfo {

	private final String typeName, attName;

	public ModifiedAttInfo(String typeName, String attName) {
		// Rejecting null here lets equals and hashCode dereference both fields without further
		// checks.
		if (typeName != null && attName != null) {
			this.typeName = typeName;
			this.attName = attName;
		} else {
			throw new IllegalArgumentException("type and attribute names must not be null");
		}
	}

	public String getTypeName() {
		return typeName;
	}

	public String getAttName() {
		return attName;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof ModifiedAttInfo) {
			ModifiedAttInfo that = (ModifiedAttInfo) object;
			return this.typeName.equals(that.typeName) && this.attName.equals(that.attName);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int result = 3;
		// Example: with hashes h1 and h2 the result is 17*(17*3 + h1) + h2 = 867 + 17*h1 + h2,
		// overflow wrapping as int.
		result = 17 * result + typeName.hashCode();
		result = 17 * result + attName.hashCode();
		return result;
	}

}
