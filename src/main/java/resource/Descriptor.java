package resource;

import rv3D.NotNull;

/** Object used to request a specific object or resource.
 * <p>
 * The unique link with a {@link Resource} is defined by subclasses. */
public abstract class Descriptor
{
	/** Base type of the object materialized by the {@link Resource} associated with this {@link Descriptor}. */
	@NotNull public abstract Class<?> getType();

	/**
	 * Descriptors identify resources, so every subclass must define equality and hashing
	 * consistently.
	 */
	@Override public abstract boolean equals(Object obj);
	@Override public abstract int 	hashCode();
}
