package resource;

import rv3D.NotNull;

/** Source of {@link Resource}s. */
public interface ISource<K>
{
	/** Source that always yields a {@link NullStreamResource}. */
	final ISource<String> NULL_SOURCE = (manager, descriptor, params) -> new NullStreamResource(manager, descriptor, params);

	/** Load the corresponding data.
	 * @param manager Needed to keep track of a resource.
	 * @param desc description of the object to get.
	 * @param params optional additional parameters used in the creation of the resource.
	 * @return the resource of object loaded. */
	public StreamResource obtain(@NotNull ResourceManager manager, @NotNull StreamDescriptor<K> desc, Object... params);
	/** Just like {@link #obtain(ResourceManager, StreamDescriptor, Object...)}, except the descriptor is built from the key.
	 * @param manager Needed to keep track of a resource.
	 * @param key unique description of the object to get.
	 * @param params optional additional parameters used in the creation of the resource.
	 * @return the resource of object loaded. */
	public default StreamResource obtain(@NotNull ResourceManager manager, K key, Object... params) {
		// Builds a descriptor bound to this source. An implementation whose descriptor overload
		// delegates back to this key overload, as FileResourceProvider's does, must override this
		// method, or the two calls recurse forever.
		return obtain(manager, new StreamDescriptor<K>(this, key), params);
	}
}
