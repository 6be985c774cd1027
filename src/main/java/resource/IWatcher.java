package resource;

/** An owner that is told each time the data of a resource it owns is set or dropped. */
public interface IWatcher<T> extends IOwner<T>
{
	/** @param data the new data, null when the resource dropped it. */
	void onDataChange(T data, Resource<? extends T> resource);
}
