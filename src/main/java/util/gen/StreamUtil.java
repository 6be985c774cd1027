package util.gen;

import java.util.stream.Stream;

/** Stream helpers. */
public final class StreamUtil
{
	private StreamUtil() {}

	/** The elements of s that are instances of cls, cast to it. */
	public static <T, R> Stream<R> filterConvert(Stream<T> s, Class<R> cls)
	{
		return s.filter(cls::isInstance).map(cls::cast);
	}
}
