package resource;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import rv3D.NotNull;

/**
 * Something that keeps a {@link Resource}'s data in memory. A resource holds its owners weakly and
 * asks them, when it sweeps its cache, whether they still need its data.
 */
public interface IOwner<T>
{
	/** @return true while this owner still needs the data of the given resource. */
	boolean stillNeedsData(Resource<? extends T> resource);

	/** @return true if the resource may forget this owner once it no longer needs the data. */
	default boolean freeWhenExpired() { return true; }

	/** An owner that always needs the data: the data stays until the owner is freed explicitly. */
	@SuppressWarnings("unchecked")
	@NotNull static <T> IOwner<T> permanent() { return (IOwner<T>) Owners.PERMANENT; }

	/**
	 * An owner that needs the data as long as the given object is alive. The owner is kept
	 * reachable until that object is garbage collected, so a resource (which holds its owners
	 * weakly) does not lose it earlier.
	 */
	@SuppressWarnings("rawtypes")
	@NotNull static IOwner garbageLinked(@NotNull Object linked) { return new Owners.GarbageLinked<>(linked); }

	/** Shared owners behind the static factories. */
	final class Owners
	{
		private Owners() {}

		static final IOwner<Object> PERMANENT = new IOwner<Object>()
		{
			@Override public boolean stillNeedsData(Resource<? extends Object> resource) { return true; }
			@Override public boolean freeWhenExpired() { return false; }
			@Override public String toString() { return "permanent owner"; }
		};

		/** Garbage-linked owners whose object is still alive, held strongly. */
		private static final Set<GarbageLinked<?>> s_alive = ConcurrentHashMap.newKeySet();
		private static final ReferenceQueue<Object> s_queue = new ReferenceQueue<>();

		static final class GarbageLinked<T> extends WeakReference<Object> implements IOwner<T>
		{
			GarbageLinked(Object linked)
			{
				super(linked, s_queue);
				expunge();
				s_alive.add(this);
			}

			@Override public boolean stillNeedsData(Resource<? extends T> resource)
			{
				if (get() != null)
					return true;
				s_alive.remove(this);
				return false;
			}

			@Override public String toString() { return "owner linked to " + get(); }
		}

		private static void expunge()
		{
			for (Object ref = s_queue.poll(); ref != null; ref = s_queue.poll())
				s_alive.remove(ref);
		}
	}
}
