/*
 * Each newId call returns a fresh random version 4 UUID from UUID.randomUUID.
 */
package wt.util.uuid;

import java.util.UUID;

/**
 * Generates random (type 4) UUIDs.
 */
public class BasicUuidGenerator
{
	public BasicUuidGenerator() throws UuidGeneratorCreationException
	{
	}

	public UUID newId()
	{
		return UUID.randomUUID();
	}
}
