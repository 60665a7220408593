package hu.ixvirel.misc;

import java.util.UUID;

/**
 * A globally unique identifier, usable as a file name.
 */
public class Guid {
	private UUID uuid;

	private Guid(UUID uuid) {
		this.uuid = uuid;
	}

	public static Guid create() {
		// A random UUID; its string form is 36 characters of hex digits and hyphens.
		return new Guid(UUID.randomUUID());
	}

	public String toString() {
		return uuid.toString();
	}
}
