/*
 * Serves a fixed byte range of a file on disk as a stream resource. Whether the range exists is
 * decided once, in the constructor. Loading then yields a supplier whose getRaw reads just that
 * range into memory and wraps it in a byte-array stream. When the range is missing, it falls back
 * to the null stream data. Equality and the descriptor both key on file, range and extension.
 */
package resource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.LongRange;
import util.images.IRvFileExt;
import util.logging.Rvlog;

public class SubFileResource extends StreamResource
{
	@NotNull protected LongRange m_range;
	@NotNull protected File m_file;
	@NotNull private IRvFileExt m_ext;
	private boolean m_bExists;

	SubFileResource(ResourceManager pManager, @NotNull File file, @NotNull LongRange range, @NotNull IRvFileExt ext)
	{
		super(pManager);
		m_range = Objects.requireNonNull(range);
		m_file = Objects.requireNonNull(file);
		m_ext = Objects.requireNonNull(ext);
		// Checked only here, so a file that later grows, shrinks or appears keeps the answer from
		// construction time. The file must hold at least range.max() bytes to count as existing.
		m_bExists = file.exists() && file.length() >= range.max();
	}

	@Override public @NotNull IRvFileExt getExtension(){return m_ext;}

	@Override public String getPathString()
	{
		return m_file.toString();
	}

	@Override public BackingDataType getBackingType(){return BackingDataType.FILE;}

	@Override protected IStreamSupplier obtainDataSync() throws IOException
	{
		if (!exists())
			return NullStreamResource.loadNullData();
		return new IStreamSupplier(){
			@Override public @Nullable InputStream getRaw()
			{
				try
				{
					try (FileInputStream fis = new FileInputStream(m_file))
					{
						// Skip may stop short of the requested count, and any shortfall is treated
						// as a failure instead of being retried.
						final long skip = fis.skip(m_range.min());
						if (skip != m_range.min())
							throw new Exception(String.format("Could not seek to position %d (%d) of file: %s", m_range.min(), skip, m_file));
						// A single read call must fill all range.size() bytes. Fewer bytes ends in
						// the catch below, which logs the error and makes getRaw return null.
						final var bData = new byte[(int) m_range.size()];
						final var iCount = fis.read(bData);
						if (iCount != m_range.size())
							throw new Exception(String.format("Could not read sub-file starting at byte %d of length=%d (only %d) of file: %s", m_range.min(), m_range.size(), iCount, m_file));
						return new ByteArrayInputStream(bData);
					}
				}
				catch (Exception e)
				{
					Rvlog.logger.error(Rvlog.toString(e));
				}
				return null;
			}
			@Override public IRvFileExt getExtension(){return m_ext;}
		};
	}

	@Override public long sizeInRAM(final boolean bStructural){return m_range.size();}
	@Override public long sizeAtSource(){return m_range.size();}

	@Override protected <G> boolean equalsResource(final Resource<G> other)
	{
		if (other instanceof SubFileResource)
		{
			final SubFileResource otherDerived = (SubFileResource) other;
			if (m_file.equals(otherDerived.m_file) && m_ext.equals(otherDerived.m_ext)
				&& m_range.equals(otherDerived.m_range))
				return true;
		}
		return false;
	}

	@Override public String toString(){return super.toString() + " Byte Range [" + m_range.min() + "," + m_range.max() + "]";}

	@Override public boolean exists()
	{
		return m_bExists;
	}
	@Override public StreamDescriptor<Path> getDescriptor()
	{
		return new SubSourceDescriptor<>(Source.GENERIC, m_file.toPath(), m_range, m_ext);
	}
}
