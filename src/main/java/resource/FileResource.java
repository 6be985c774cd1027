package resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import rv3D.NotNull;

import util.images.IRvFileExt;

/** Describes a Resource that can be returned as a {@link Path} to get the actual file. */
public class FileResource extends StreamResource
{
	/** Every FileResource needs a descriptor (raw data).
	 *  <p>Here we can use the declared kind {@link Source} instead of being completely generic. */
	private final StreamDescriptor<Path> 	m_descriptor;
	/** Null until the existence of the file is checked; reset on flush. */
	private Boolean m_cachedExistence;
	/** The actual path loaded by the resource. */
	@NotNull protected final Path		m_path;

	/** Could be enforced as private, if {@link FileResourceProvider} could have the right to access {@link FileResource#FileResource(Path, StreamDescriptor, ResourceManager) the other constructor}.
	 * @param path absolute path of the  file.
	 * @param source
	 * @param pathRel relative path of the  file leading to the asset identity.
	 */
	protected FileResource(@NotNull Path path, @NotNull ISource<Path> source, @NotNull Path pathRel, ResourceManager manager) {this(path, new StreamDescriptor<>(source,pathRel), manager);}

	/** Package-private constructor taking a ready-made descriptor. */
	FileResource(@NotNull Path path, @NotNull StreamDescriptor<Path> descriptor, ResourceManager manager) {
		super(manager);
		this.m_descriptor = Objects.requireNonNull(descriptor, "FileResource needs a descriptor");
		this.m_path = Objects.requireNonNull(path, "FileResource needs a path");
	}

	@Override public BackingDataType getBackingType() {
		return BackingDataType.FILE;
	}

	@Override /** Since the source file already exists on disk, we can always erase the data when it's no longer needed. */
	boolean isTransient() {
		// The file stays on disk, so data can always be dropped and read again.
		return true;
	}
	
	@Override public FileResource		addOwner(IOwner<? super IStreamSupplier> owner) {return (FileResource) super.addOwner(owner);}
	
	public Path getPath() {
		return m_path;
	}
	
	/**
	 * Reports -1 rather than a byte count, because streams are opened per call and not kept.
	 */
	@Override public long 		sizeInRAM(boolean selfOnly)	{return -1;}
	/**
	 * File.length() returns 0 when the file does not exist.
	 */
	@Override public long 		sizeAtSource()	{return m_path.toFile().length();}
	@Override public IRvFileExt getExtension()	{return IRvFileExt.RvFileExt.getExtension(m_path);}
	@Override @NotNull public StreamDescriptor<Path> getDescriptor() {return m_descriptor;}

	/** Resets the cached result to null, to save a fresh result.
	 *  @param bReload */
	@Override 
	public synchronized void flush(boolean bReload)	{
		// Cleared before delegating, so the next exists() call reads the disk again.
		m_cachedExistence = null;
		super.flush(bReload);
	}
	
	/** Checks the file once and caches the result until the next flush.
	 * @return existence of the file. */
	@Override public boolean exists()	{
		// Only the first call touches the file system. After that the cached answer stands, even
		// if the file appears or disappears, until the next flush.
		Boolean cached = m_cachedExistence;
		if(cached==null)
			{cached = m_path.toFile().exists(); m_cachedExistence = cached;}
		return cached;
	}

	@Override
	protected synchronized IStreamSupplier obtainDataSync() throws IOException {
		if(exists()) {
			return new IStreamSupplier() {
				// Each call opens a new stream, and the caller is responsible for closing it.
				@Override public InputStream		getRaw()			throws IOException	{return Files.newInputStream(m_path);}
				@Override public IRvFileExt			getExtension()						{return FileResource.this.getExtension();}
			};
		} else {
			// A missing file yields null-stream data instead of an exception.
			return NullStreamResource.loadNullData();
		}
	}

	@Override protected <R> boolean equalsResource(Resource<R> other) {
		if(other instanceof FileResource) {
			FileResource resource = (FileResource) other;
			// Equality uses the descriptor (source and relative path), not the absolute path.
			return m_descriptor.equals(resource.m_descriptor);
		}
		return false;
	}

	// Absolute path of the file.
	@Override public String getPathString()	{return m_path.toString();}

	@Override public String toString() {
		String desc =  "FileResource " +
				super.toString() +
				" of " +
				m_descriptor.toString();
		// Uses only the cached state, so toString never triggers a disk check.
		if(m_cachedExistence == null) {
			return "[UNCHECKED] " + desc;
		} else if(!m_cachedExistence) {
			return "[MISSING] " + desc;
		} else
			{return desc;}
	}
}
