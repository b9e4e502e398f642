package wt.fc;

import java.text.CollationKey;

import wt.identity.IdentityFactory;
import wt.util.CollationKeyFactory;

/**
 * Makes collation keys from the display identifiers of objects (strings stand for themselves), to
 * sort objects by identity in the order of the default locale.
 */
public class IdentityCollationKeyFactory extends CollationKeyFactory
{
	public IdentityCollationKeyFactory()
	{
		super(null);
	}

	@Override
	public CollationKey getCollationKey(Object o)
	{
		// A Persistable is keyed by the text of its display identifier; anything else is passed to
		// the superclass unchanged.
		if (o instanceof Persistable)
			return super.getCollationKey(IdentityFactory.getDisplayIdentifier(o).toString());
		return super.getCollationKey(o);
	}
}
