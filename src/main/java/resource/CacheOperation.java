package resource;

/** What {@link Resource#applyOperation(CacheOperation, IOwner)} does to a resource. */
public enum CacheOperation
{
	/** nothing */
	NONE,
	/** drops the data, no reload */
	FLUSH,
	/** drops the data and reloads it if an owner still needs it */
	RELOAD,
	/** removes the owner */
	FREE,
	/** adds the owner */
	OWN,
	/** adds the owner and starts loading, if the resource exists */
	PRELOAD
}
