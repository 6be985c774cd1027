/*
 * Descriptor that narrows a stream source and key to a byte range with a file extension. Two
 * instances are equal only when range, extension and the inherited source and key all match.
 * hashCode mixes the same three parts, so equal descriptors hash alike. Its reported type is
 * RvOctreeNodeCLResource.
 */
package resource;

import java.util.Objects;

import rv3D.NotNull;

import util.gen.LongRange;
import util.gen.RvUtil;
import util.images.IRvFileExt;

/** A Subset of the contents of a File or Stream */
public class SubSourceDescriptor<K> extends StreamDescriptor<K>
{
	@NotNull final LongRange range;
	@NotNull final IRvFileExt ext;

	public SubSourceDescriptor(@NotNull final ISource<K> source, final K key, final LongRange range, final IRvFileExt ext)
	{
		super(source, key);
		this.range = Objects.requireNonNull(range, "Null range.");
		this.ext = Objects.requireNonNull(ext, "Null ext.");
	}

	@Override public @NotNull Class<?> getType()
	{
		return RvOctreeNodeCLResource.class;
	}

	@Override public boolean equals(final Object obj)
	{
		if (!(obj instanceof SubSourceDescriptor))
			return false;
		final SubSourceDescriptor<K> desc = (SubSourceDescriptor<K>) obj;
		return RvUtil.equalityCheck(range, desc.range) && RvUtil.equalityCheck(ext, desc.ext) && super.equals(obj);
	}

	@Override public int hashCode()
	{
		return Objects.hash(range, ext, super.hashCode());
	}

	@Override public String toString()
	{
		return super.toString() + " with range: " + range.toString();
	}
}
