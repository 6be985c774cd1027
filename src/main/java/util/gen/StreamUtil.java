package util.gen;

import java.util.stream.Stream;

/** Stream helpers. */
public final class StreamUtil
{
	private StreamUtil() {}

	/** The elements of s that are instances of cls, cast to it (cls may be a raw class literal of a generic type). */
	@SuppressWarnings("unchecked")
	public static <T, R> Stream<R> filterConvert(Stream<T> s, Class<? super R> cls)
	{
		return s.filter(cls::isInstance).map(o -> (R) cls.cast(o));
	}
}
