package resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import rv3D.NotNull;

import util.RvDebug;
import util.config.RvConfiguration;
import util.gen.RvUtilExceptions;
import util.images.IRvFileExt;
import util.resource.Rv_Resourceloader;

/**
 * Base class of streaming data, i.e.: readable filestreams.
 * Can be obtained from various sources, and is characterized and identified by its Descriptor.
 */
public abstract class StreamResource extends Resource<IStreamSupplier> {

	/** Possible sources of zips, files, etc */
	public enum Source implements ISource<Path> {
		GENERIC{	//This exists as a separate provider for resource interface
			// An empty path resolves relative to the working directory.
			transient final FileResourceProvider prov = createFileProvider(Paths.get(""));
			public StreamResource obtain(ResourceManager manager, @SuppressWarnings("rawtypes") StreamDescriptor source, Object... params) {
				return prov.obtain(manager, source, params);
			}
		},
		PROJECT		(){
			public StreamResource obtain(@SuppressWarnings("hiding") ResourceManager manager, StreamDescriptor<Path> source, Object... params){
				throw new UnsupportedOperationException("RvProject.obtain() instead.");
			}
		},
		ZIP			(){
			public StreamResource obtain(@SuppressWarnings("hiding") ResourceManager manager, StreamDescriptor<Path> source, Object... params){
				throw new UnsupportedOperationException("ZipResource.obtainDataSync() instead.");
			}
		},
		APP_FOLDER {
			private transient FileResourceProvider prov = null;
			//Provider is created lazily at the application path (or the working directory without configuration)
			public StreamResource obtain(@SuppressWarnings("hiding") ResourceManager manager, StreamDescriptor<Path> source, Object... params) {
				// Created once, on first use, from the configuration present at that moment; later
				// configuration changes do not move it.
				if(prov == null) {
					final RvConfiguration config = RvConfiguration.getcurrent();
					final Path path = (config == null) ? Paths.get(".") : Paths.get(config.get_APPLICATION_PATH());
					prov = createFileProvider(path);
				}
				return prov.obtain(manager, source, params);
			}
		},
		/**
		 * In the development environment, files are read from the "PROGRAMDATA/RESOURCES" folder,
		 * otherwise they are looked up via {@link Rv_Resourceloader#getResource}.
		 */
		APP_PACKAGE{
			//TODO: rethink this to remove from code and filesystem everything not accessible in packaged runtime 

			@SuppressWarnings("resource")
			private final transient FileResourceProvider provDev =
					createFileProvider(isInBin() ? Paths.get("PROGRAMDATA", "RESOURCES")
							: Paths.get("bin", "PROGRAMDATA", "RESOURCES"));

			@Override
			public StreamResource obtain(ResourceManager manager, StreamDescriptor<Path> source, Object... params) {
				Path path = source.getKey();
				// In development, files are read from the PROGRAMDATA/RESOURCES folder, whose
				// location depends on whether the working directory is bin.
				if (RvDebug.isDevelopmentEnvironment()) {
					return provDev.obtain(manager, path, params);
				}
				URL url = Rv_Resourceloader.getResource(path);
				if (url == null) {
					// A resource that is not found yields a null-source resource on the default
					// manager instead of an exception.
					return NULL_SOURCE.obtain(ResourceManager.DEFAULT, "null URL was given");
				}
				return new AppStreamResource(url, path, manager);
			}
		},
		NETWORK{
			public StreamResource obtain(@SuppressWarnings("hiding") ResourceManager manager, @SuppressWarnings("rawtypes") StreamDescriptor source, Object... params){
				throw new RvUtilExceptions.NotImplementedException();
			}
		},
		;

		public FileResourceProvider createFileProvider(Path path) {
			return new FileResourceProvider(this, path);
		}

		/**
		 * To be given to a {@link StreamDescriptor} for throwing some error in {@link #obtain}
		 * @param errorMessage to be thrown
		 */
		public static ISource<String> makeError(final String errorMessage) {
			// The error is raised when obtain is called, not when the source is created.
			return (manager, representation, params) -> {throw new UnsupportedOperationException(errorMessage);};
		}
	}


	public static boolean isInBin() {
		// True when the last name of the normalized working directory is exactly "bin", e.g.
		// /work/app/bin.
		return Paths.get(".").toAbsolutePath().normalize().getFileName().toString().equals("bin");
	}


	// **TODO: This should be done to Descriptor interface, as part of the Descriptor classes.
	@Override
	public abstract StreamDescriptor<? extends Object> getDescriptor();


	@Override
	public StreamResource addOwner(IOwner<? super IStreamSupplier> owner)
	{
		return (StreamResource) super.addOwner(owner);
	}


	// <editor-fold defaultstate="collapsed" desc="start-up">
	/**
	 * Constructor, also requires a resource manager
	 * @param manager Manager to use
	 */
	protected StreamResource(@NotNull ResourceManager manager) {
		super(IStreamSupplier.class, manager);
	}
	// </editor-fold>


	// **TODO: This should be done to Descriptor interface, as part of the Descriptor classes.
	/**
	 * TODO: FIXME: This API is valid... except for concrete descriptor of Strings!
	 * @return The backing path you can access for easy identification.
	 */
	public abstract String getPathString();


	/**
	 * Guaranteed to be implemented by descendant classes, this tells you how exactly given file context can be read.
	 * E.g. whether desired binary can be read, or e.g. node file may be accessible as fx txt or binary format
	 * @return Excerpt of descriptor defining how e.g. string may be read
	 */
	public abstract IRvFileExt getExtension();


	// <editor-fold defaultstate="collapsed" desc="static resource helpers">
	public static <K> InputStream read(ISource<K> source, K template) throws IOException {
		StreamDescriptor<K> descriptor = new StreamDescriptor<>(source, template);
		// Loads synchronously; the returned stream is not closed here.
		return source.obtain(ResourceManager.DEFAULT, descriptor).loadNow().get();
	}
	//</editor-fold>
}//end class
