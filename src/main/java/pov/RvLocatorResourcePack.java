package pov;

import algo.IRvRegion;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import notifications.IRvNotifProgress;

import pov.cubemap.RvCubeMapResourcePack;
import pov.panoramic.RvDemolisher;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvProjector;
import pov.panoramic.RvVirtualProjector;
import pov.panoramic.errorCodes;

import properties.IProperty;
import properties.IRvPropertyProvider;

import resource.CacheOperation;
import resource.ISource;
import resource.IWatcher;
import resource.ImageResource;
import resource.LegacyLocSource;
import resource.MSLSource;
import resource.Resource;
import resource.ResourceManager;
import resource.ResourceManagerSystem;
import resource.RvDepthBuffer;
import resource.StreamDescriptor;
import resource.StreamResource;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Vectors;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvLocatorSerializer;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;

import lorranix.RegionContainer;

/**
 * <p>
 * Base class of the image resource pack of a locator. It gives access to the
 * images of the locator (color, depth, masks...) through a source, which is either
 * an MSL file found in the "RES" folder or the legacy locator files.
 */
public abstract class RvLocatorResourcePack implements ISource<LocImageType>, IWatcher<Object>, IRvPropertyProvider {

	public enum LocPackFormat {
		/** the locator doesn't have any info on the source resource pack */
		UNDEFINED,
		/** the source is composed of classic panoramic images also called "equirectangular" */
		PANORAMIC,
		/** the source is composed of cube map images */
		CUBE_MAP
	}

	public static final String RES_DIR = "RES";

	private static final LocImageType[] DEFAULT_LOC_TYPES = new LocImageType[] {
			LocImageType.Z_RES_DEPTH, LocImageType.Z_RES_COLOR, LocImageType.Z_RES_COLOR_MASK };

	/**
	 * Must stay ordered from largest to smallest, because getBestImageTypeBySize walks it by
	 * index.
	 */
	protected static final CanvasDimensions[] DESCENDING_DIMS = { CanvasDimensions.ORIG, CanvasDimensions.Z,
			CanvasDimensions.Z2 };
	/**
	 * Order matters: the mode fallback only walks forward from the requested mode.
	 */
	protected static final RvLocator.ImageMode[] DESCENDING_MODES = { RvLocator.ImageMode.COLOR,
			RvLocator.ImageMode.GRAY };

	public static final String imageBlockLoadModeFromRAM = "FROM RAM";
	public static final String imageBlockLoadModeFromDISK = "FROM DISK";

	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

	/** Locator that this RVLocatorResourcePack represents. */
	@NotNull
	private final RvLocator m_locator;

	/**
	 * The limit latitude in radians, clamped to [-1.57, 1.57].
	 */
	private double m_limitLatitude;
	
	/**
	 * User can define the limitLatitude.
	 * If it's done the limitLatitude will keep the set value,
	 * otherwise, it can be set from the "limit lattitude" tag.
	 */
	private boolean m_bIsLimitLattitudeUserDefined = false;

	/**
	 * If non-<code>null</code>, the folder containing temporary depth
	 * patches, optional.
	 */
	@Nullable
	protected Path m_pathPatches;

	/**
	 * The resource source for the Locator.
	 */
	@Nullable
	protected ISource<LocImageType> m_source;

	/**
	 * The Resource manager bound for resources associated with this locator.
	 */
	@NotNull
	private ResourceManagerSystem m_manager = ResourceManagerSystem.DEFAULT;

	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

	/**
	 * Instantiates a new locator imagery pack.
	 *
	 * @param loc Related RvLocator
	 * @param pathMSL the path of the msl file, or <code>null</code> to find it in filesystem.
	 */
	protected RvLocatorResourcePack(@NotNull RvLocator loc, @Nullable Path pathMSL) {
		// Checked before setSource, because createSource reads m_locator at once.
		m_locator = Objects.requireNonNull(loc);
		setSource(pathMSL);
	}

	@Nullable
	private ISource<LocImageType> createSource(@Nullable Path pathMSL) {
		// Without a valid ID no source is made. m_source then stays null, so every later
		// getOrCreateSource call tries again.
		if (!m_locator.hasValidID()) {
			return null;
		}
		// no MSL file given or found: use the legacy source
		if (pathMSL == null) {
			pathMSL = getPathToFirstMSL(m_locator);
		}
		if (pathMSL != null) {
			return MSLSource.createAndRead(pathMSL, this);
		}
		return new LegacyLocSource(this);
	}

	/**
	 * Try to set the source.
	 *
	 * @param pathMSL the path msl file to create the source, or <code>null</code> to find it
	 *                in filesystem.
	 * @return <code>true</code>, is a source available, else <code>false</code>.
	 */
	public boolean setSource(@Nullable Path pathMSL) {

		// Replaces any current source, with null when none can be created.
		setSource(createSource(pathMSL));
		return hasSource();
	}

	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *


	/**
	 * @return the type of image pack
	 */
	public abstract LocPackFormat getMode();

	/**
	 * @return <code>true</code> if locimagepack is a cubemap.
	 */
	public boolean isCubic() {
		if (getMode() == LocPackFormat.CUBE_MAP) {
			return true;
		}
		return false;
	}

	protected abstract String inspect();

	@NotNull
	public RvLocator getLocator() {
		return m_locator;
	}

	/**
	 * Gets the source of images, may create the source by reading or new.
	 *
	 * @return the source.
	 */
	@Nullable
	public ISource<LocImageType> getOrCreateSource() {

		// Only a non-null source is cached. While creation fails, each call scans the RES folder
		// again.
		if (m_source != null) {
			return m_source;
		}
		m_source = createSource(null);
		return m_source;
	}

	protected void setSource(ISource<LocImageType> source) {
		m_source = source;
	}

	/**
	 * May create the source as a side effect of the check.
	 */
	public boolean isPacked() {
		return getOrCreateSource() instanceof MSLSource;
	}

	public boolean isLegacy() {
		return getOrCreateSource() instanceof LegacyLocSource;
	}

	public boolean hasSource() {
		if (getOrCreateSource() != null) {
			return true;
		}
		return false;
	}

// * * * * method to return available images & info about memory use * * * * * * * * * * * * * * *

	public void setPathPatches(Path pathPatches) {
		m_pathPatches = pathPatches;
	}

	public Path getPathPatches() {
		return m_pathPatches;
	}

	protected abstract long getByteSize(LocImageType[] aTypes);

	protected final long getSizeUncompressed( LocImageType... aTypes) {

		return Stream.of(defaultIfEmpty(aTypes))
		.mapToLong(this::getSizeOfTypeUncompressed)
		.sum();
	}

	protected final long getSizeFiles(LocImageType... aTypes) {

		return Stream.of(defaultIfEmpty(aTypes))
		.mapToLong(this::getFileSizeOfType)
		.sum();
	}

	private LocImageType[] defaultIfEmpty(LocImageType... aTypes) {

		// A null or empty argument falls back to depth, color and color mask at Z resolution.
		if (RvUtil.isNullOrEmpty(aTypes)) {
			return DEFAULT_LOC_TYPES;
		}
		return aTypes;
	}

	/**
	 * Obtain the list of MSL files in location.
	 *
	 * @param loc the locator
	 * @return the list (never <code>null</code>).
	 */
	@NotNull
	protected static List<File> pathsToMSLs(@Nullable RvLocator loc) {

		Path mslFolder = getPathMslFolder(loc);
		if (!RvUtilFile.isExistingDirectory(mslFolder)) {
			return new ArrayList<>();
		}
		// Reached only when the RES folder exists, which requires a non-null locator. UHD locators
		// use EXT_MSL and the others EXT_MSS.
		IRvFileExt.RvFileExt ext = getExtMSL(loc.isUHD());
		return RvUtilFile.findFilesByExt(mslFolder.toFile() , ext, false);
	}

	/**
	 * Determine whether the locator is "msl mode", eg its folder
	 * contains a RES folder.
	 *
	 * @param loc the loc
	 * @return true, if is msl
	 */
	public static boolean isMSL(@Nullable RvLocator loc) {

		Path mslFolder = getPathMslFolder(loc);
		// Only the folder's existence counts. It may contain no MSL file at all.
		if (mslFolder != null && RvUtilFile.isExistingDirectory(mslFolder)) {
			return true;
		}
		return false;
	}

	/**
	 * Return the path of the MSL "RES" folder.
	 *
	 * @param loc the locator
	 * @return the path to the folder, else null if not found.
	 */
	@Nullable
	private static Path getPathMslFolder(@Nullable RvLocator loc) {

		if (loc == null) {
			return null;
		}
		Path pathLocFile = loc.getPathLocFile();
		if (pathLocFile == null) {
			return null;
		}
		Path pathLocRoot = pathLocFile.getParent();
		// The RES folder sits next to the locator file, not inside the root directory.
		Path mslFolder = pathLocRoot.resolve(RES_DIR);
		return mslFolder;
	}

	/**
	 * Return the path to the first MSL file found in the "RES" folder.
	 *
	 * @param loc the locator
	 * @return the path msl, or <code>null</code>
	 */
	@Nullable
	public static Path getPathToFirstMSL(@Nullable RvLocator loc) {

		List<File> vFiles = pathsToMSLs(loc);

		// "First" follows the order returned by findFilesByExt.
		return vFiles.isEmpty() ? null : vFiles.get(0).toPath();
	}

	/**
	 * Return the path to the first MSL file.
	 *
	 * @return the path msl, or <code>null</code>
	 */
	@Nullable
	public Path getPathToFirstMSL() {
		return getPathToFirstMSL(getLocator());
	}

	protected abstract long getSizeOfTypeUncompressed(LocImageType imgl);

	protected abstract long getFileSizeOfType(LocImageType imgl);

// * * * * * * * * * * End of the block with memory use methods  * * * * * * * * * * * * * * * * * * * *

	/**
	 * Gets the limit lattitude angle radian.
	 *
	 * @return the limit lattitude
	 */
	public double getLimitLattitude() {
		return m_limitLatitude;
	}

	/**
	 * Sets the limit lattitude.
	 *
	 * @param limitLatitude cannot be greater than Pi/2
	 */
	public void setLimitLattitude(double limitLatitude) {
		// 1.570 is just under Pi/2 (about 1.5708), so the limit stays strictly inside the poles.
		m_limitLatitude = RvUtil.clamp(limitLatitude, -1.570, 1.570);
	}
	
	/**
	 * Check if the limitLatitude value is a user-Defined Locator property, 
	 * thus it should not modified automatically.
	 * @return the bIsLimitLattitudeUserDefined
	 */
	public boolean isLimitLattitudeUserDefined() {
		return m_bIsLimitLattitudeUserDefined;
	}
	
	/**
	 * Set the limitLatitude value as user-defined Locator property.
	 * @param limitLatitude the limitLatitude in radians.
	 */
	public void setUserDefinedLimitLatitude(double limitLatitude) {
		m_bIsLimitLattitudeUserDefined = true;
		setLimitLattitude(limitLatitude);
	}

	public RvProjector getProjector() {
		return null;
	}

	public RvDemolisher getDemoInfo() {
		// In this class getProjector returns null, so both this and getVirtProjector return null
		// unless a subclass overrides it.
		return (getProjector() instanceof RvDemolisher ? (RvDemolisher) getProjector() : null);
	}

	public RvVirtualProjector getVirtProjector() {
		return (getProjector() instanceof RvVirtualProjector ? (RvVirtualProjector) getProjector() : null);
	}

// * * * * * * * * * * * * * * Section to deal with the interaction with resources  * * * * * * * * *

	public abstract void applyAll(CacheOperation operation);

	@Deprecated
	public abstract void applyOperation(CacheOperation operation, LocImageType... aImageLoc);

	public abstract void freeAll();

	protected abstract boolean walkResources(Predicate<LocImageType> imgl);

	protected abstract boolean hasTempPatchesOnDisk();

	protected abstract void deletePatchResources();

	protected abstract boolean flattenPatchedImages();

	public abstract boolean isTypeReady(LocImageType type);

// * * * * * ways to understand what kind of image or image format can be read about this source * * * * *

	/**
	 * Returns the first of the given types that exists in this pack.
	 *
	 * @param types the image types
	 * @return the first existing type, else <code>null</code>
	 */
	public final LocImageType getFirstType(LocImageType... types) {

		return Stream.of(types).filter(this::typeExists).findFirst().orElse(null);
	}

	public abstract boolean typeExists(LocImageType type);

// ** * * * * * * * * * * * * * * * *  reading locator tags and initializing itself  * * * * * * * * * * * * * * *

	/**
	 * Read the map.
	 *
	 * @param mLines the list
	 */
	public void initialize(Map<String, String> mLines) {
		mLines.forEach(this::setLocatorTag);
	}

	/**
	 * Read the lines.
	 *
	 * @param aLines the lines
	 */
	public void initialize(LocFileLine[] aLines) {
		Stream.of(aLines).forEach(this::setLocatorTag);
	}

	/**
	 * Set the java locator tag using the specific information in this package.
	 *
	 * @param sTag The name of the tag (prefix).
	 * @param dataStr the tag data string
	 * @return true if this method recognizes the tag
	 */
	protected final boolean setLocatorTag(String sTag, String dataStr) {
		return setLocatorTag(sTag, dataStr, -1);
	}

	/**
	 * Sets the locator tag.
	 *
	 * @param line the line
	 * @return true, if successful
	 */
	protected final boolean setLocatorTag(LocFileLine line) {
		// Lines without a value are reported as not handled and never reach the tag switch.
		return line.hasValue ? setLocatorTag(line.tag, line.value, line.num) : false;
	}
	// lineNum is for tracking the locator file line number only when it is read from file. -1 if read from the cache file

	/**
	 * Sets the locator tag.
	 *
	 * @param sTag the tag
	 * @param sValue the tag value
	 * @param lineNum the line number
	 * @return true, if successful
	 */
	protected boolean setLocatorTag(String sTag, String sValue, int lineNum) {

		try {
			// Tag matching ignores case. The tag spelling "lattitude" must match the locator files
			// as is.
			switch (sTag.toLowerCase()) {

				case "limit lattitude":
					//it's already a user defined property nothing can be done
					if (isLimitLattitudeUserDefined()) {
						break;
					}
					double limitLatitude = Double.parseDouble(sValue);
					// a non-negative value is invalid, fall back to the default
					if (limitLatitude >= 0.0) {
						Rvlog.logger.error("Locator " + getLocator().name() + " has an incorrect limitLattitude value : " + limitLatitude + " -> set to -1.225");
						limitLatitude = -1.225;
					}
					setLimitLattitude(limitLatitude);
					break;

				case "limit lattitude override":
					// The override value is not sign-checked, only clamped. It also marks the
					// limit as user-defined, even if the number cannot be parsed further on.
					setUserDefinedLimitLatitude(Double.parseDouble(sValue));
					break;

				default:
					return false;
			}
			return true;

		} catch (NumberFormatException e) {
			if (lineNum != -1) {
				Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} at line {1}", getLocator().name(),
					Integer.valueOf(lineNum)));
			} else {
				Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} in cache file", getLocator().name()));
			}
			Rvlog.logger.error(MessageFormat.format(">>> {0} couldn't be parsed as number", sValue));
			Rvlog.logger.error(">>> continuing, but please solve.");
			return false;
		}
	}

	protected abstract boolean ensureWriteable();

	protected abstract errorCodes doDemolitionNow(IRvNotifProgress indicator);

	protected abstract void createDemoInfo();

	protected abstract void clearPatches(boolean bReplace);

	public Path getPathLocFile() {
		return m_locator.getPathLocFile();
	}

	public Path getPathRootDir() {
		return m_locator.getPathRootDir();
	}

	public final String getLocatorName() {
		return getLocator().name();
	}

	public boolean isUHD() {
		return getLocator().isUHD();
	}

	@Deprecated
	public abstract int getFullResoImageWidth();

	/**
	 * This method returns the image type of the "best" resource available
	 * that corresponds to an image request. It does not load anything.
	 *
	 * It returns the requested type if it exists, else it searches through the
	 * modes (color, then gray), the patch and mask variants, and finally
	 * by size.
	 *
	 * @param typeRequested The ImageType requested
	 * @param bLargestFirst <code>true</code> to search the sizes from the largest.
	 * @return the Image type to be loaded, or <code>null</code> if none was found.
	 */
	protected LocImageType getBestImageType(LocImageType typeRequested, boolean bLargestFirst) {
		// An incomplete locator has no usable image, whatever was requested.
		if (getLocator().isIncomplete()) {
			return null;
		}
		// UHD locators always get HIGH_RES_COLOR. The requested type is ignored and its existence
		// is not checked.
		if (getLocator().isUHD()) {
			return LocImageType.HIGH_RES_COLOR;
		}
		if (typeExists(typeRequested)) {
			return typeRequested;
		}
		// A null request is treated as HIGH_RES_COLOR for the fallback search.
		LocImageType typeBestMode = typeRequested == null ? LocImageType.HIGH_RES_COLOR : typeRequested;
		// DEPTH is not in DESCENDING_MODES, so it must be routed to the size search here, or the
		// mode lookup below would fail.
		if (typeBestMode.getMode() == RvLocator.ImageMode.DEPTH) { // depth mode: only search by size
			return getBestImageTypeBySize(typeBestMode, bLargestFirst);
		}

		// Any mode other than DEPTH, COLOR or GRAY ends in the error branch and yields null.
		int iStart = -1; // find the starting mode
		for (int i = 0; i < DESCENDING_MODES.length; i++) {
			if (DESCENDING_MODES[i] == typeBestMode.getMode()) {
				iStart = i;
				break;
			}
		}
		if (iStart == -1) {
			// unhandled mode
			Rvlog.logger.error("getBestImageTypeByMode didn't find the starting mode" + typeBestMode);
			return null;
		}

		// Starts at the requested mode and only moves down DESCENDING_MODES. A COLOR request may
		// fall back to GRAY, but a GRAY request never returns COLOR.
		for (int i = iStart; i < DESCENDING_MODES.length; i++) {
			LocImageType type = typeBestMode.setMode(DESCENDING_MODES[i]); // by mode
			// Four variants are tried per mode: as is, mask flipped, patch flipped, then both
			// flipped. The second flipMask in each k loop leaves the mask as it was before
			// flipPatch runs.
			for (int j = 0; j < 2; j++) { // with and without patch
				for (int k = 0; k < 2; k++) { // with and without mask
					if (typeExists(type)) {
						return type;
					}
					type = type.flipMask();
				}
				type = type.flipPatch();
			}
		}
		// Reached when no mode, patch or mask variant exists. The size search then starts from the
		// requested type, not from a mode found above.
		return getBestImageTypeBySize(typeBestMode, bLargestFirst);
	}

	/**
	 * Gets the type available with a filtered mode of images, only considering size.
	 *
	 * @param askedImageType the image type.
	 * @param bLargestFirst <code>true</code> to search from the largest size.
	 * @return the best image type by size, else <code>null</code>.
	 */
	public LocImageType getBestImageTypeBySize(LocImageType askedImageType, boolean bLargestFirst) {
		int numSizes = DESCENDING_DIMS.length;
		int iStart = bLargestFirst ? 0 : numSizes - 1;
		int iStep = bLargestFirst ? 1 : -1;

		// Works in both directions with three sizes: largest first visits 0, 1, 2 (ORIG, Z, Z2)
		// and smallest first visits 2, 1, 0. The loop stops as soon as the index leaves [0,
		// numSizes).
		for (int i = iStart; i >= 0 && i < numSizes; i += iStep) {
			LocImageType type = askedImageType.setDim(DESCENDING_DIMS[i]);
			if (typeExists(type)) {
				return type;
			}
		}
		return null;
	}

	protected abstract CompletableFuture<Boolean> loadPatchesFromFolder();

	public abstract IRvMutableSpatialIndexingRecord getRecord(Vectors.Vector3d pos, List<RegionContainer> vlists,
		IRvRegion.IntersectMode intersect, List<RegionContainer> vReturn, Predicate<IRvSpatialIndexingRecord> verbose);

	// * * * * * * * * * Weak deep access area for the few limitlattitude harmonization operations * * * * *

	public abstract double calculateLimitLattitudeAngleRadian(LocImageType aImageLoc);

	public abstract boolean filtrerPointsRasantsOuLimiteCouleur(boolean bCouleurSeulement, float diffLum, float diffChr, float seuilLum,
			Consumer<String> lfConsole, RvDepthBuffer.DepthBufferVersion versionTarget, int latLongW, int latLongH);

	/**
	 * Check if there is a depthBuffer available.
	 *
	 * @return <code>true</code> if the DepthBuffer is not null, else <code>false</code>.
	 */
	public abstract boolean hasDepthBuffer();

	/**
	 * Copies only the patch folder and the latitude settings. The locator, source and manager of
	 * this pack are kept.
	 */
	public void overwriteFrom(RvLocatorResourcePack source) {
		m_pathPatches = source.m_pathPatches;
		m_limitLatitude = source.m_limitLatitude;
		m_bIsLimitLattitudeUserDefined = source.m_bIsLimitLattitudeUserDefined;
	}

	@Override
	public boolean stillNeedsData(Resource<? extends Object> resource) {
		return getLocator().isStillNeeded();
	}

	protected final ISource<Path> getSourceLegacy() {
		// Uses the locator's related project as the source, with StreamResource.Source.GENERIC as
		// the default.
		return RvUtil.defaultIfNull(m_locator, RvLocator::getRelatedProject, StreamResource.Source.GENERIC);
	}

	public abstract String generateImageBaseName(@NotNull LocImageType forType);

	// Source section

	@Override
	public StreamResource obtain(@NotNull ResourceManager manager, @NotNull StreamDescriptor<LocImageType> desc, Object... params) {
		return getOrCreateSource().obtain(manager, desc,  params);
	}

	@Override
	public StreamResource obtain(ResourceManager manager, LocImageType type, Object... params) {

		// Only this pack's own manager is served. Any other manager gets a NULL_SOURCE result. The
		// descriptor-based obtain above has no such check.
		if (manager != m_manager) {
			return ISource.NULL_SOURCE.obtain(manager, "locator can only work with its own manager");
		}
		if (!hasSource()) {
			return ISource.NULL_SOURCE.obtain(manager, "locator has no source");
		}
		return getOrCreateSource().obtain(manager, type, params);
	}

	public LocatorSourceDescriptor describe(LocImageType type) {
		StreamDescriptor<LocImageType> descriptor = new  StreamDescriptor<>(this, type);
		return new LocatorSourceDescriptor(descriptor, m_locator);
	}

	// END source section

	public abstract String imageDirectory();



	@NotNull
	public static RvLocatorResourcePack create(@NotNull RvLocator loc) {

		// A cube map takes precedence. Every other locator, even one without images, gets a
		// panoramic pack.
		if (RvCubeMapResourcePack.cubemapExists(loc)) {
			return new RvCubeMapResourcePack(loc);
		} else {
			return new RvPanoResourcePack(loc);
		}
	}

	public Stream<LocatorSourceDescriptor> streamResourceDescriptors() {

		return LocImageType.streamViews()
		.flatMap(this::existingDescriptors);
	}

	/**
	 * Gets the descriptors available for the locator's resource pack.
	 *
	 * @param forType the model type to restrict the enumeration.
	 * @return the descriptors for the given type.
	 */
	protected abstract Stream<LocatorSourceDescriptor> descriptors(LocImageType forType);


	public final Stream<LocatorSourceDescriptor> existingDescriptors(LocImageType forType) {

		// Keeps only descriptors whose stream the manager reports as existing, so this may touch
		// storage for each descriptor.
		return descriptors(forType)
		.filter(d -> m_manager.getStream(d).exists());
	}

	protected abstract boolean isMipMapMulti();

	public abstract boolean hasImage();

	// The PropertyProvider Implementation

	@Override
	public Object getValue(IProperty prop) {
		return m_locator.getValue(prop);
	}

	@Override
	public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {
		return m_locator.setValue(prop, newValue, bInformWorld);
	}

	public ImageResource getResource(LocatorSourceDescriptor desc) {
		return m_manager.getImage(desc);
	}

	public abstract int getNumCols();

	public abstract int getNumRows();

	public abstract String getImageDirectory();

	public abstract String getImageSlicePrefix();

	public abstract void setImageSlicePrefix(String prefix);

	public IRvFileExt.RvFileExt getExtMSL() {
		return getExtMSL(isUHD());
	}

	@NotNull
	public ResourceManagerSystem getManager() {
		return m_manager;
	}

	/**
	 * Package-private. The manager may never be null, because the obtain check and the descriptor
	 * lookups rely on it.
	 */
	void setManager(@NotNull ResourceManagerSystem manager) {
		m_manager = Objects.requireNonNull(manager);
	}

	protected static IRvFileExt.RvFileExt getExtMSL(boolean uhd) {
		return uhd ? RvLocatorSerializer.EXT_MSL : RvLocatorSerializer.EXT_MSS;
	}

	/**
	 * Creates the msl file name.
	 *
	 * @param bWriting set to true if the path is for writing, else false.
	 * @return the path
	 */
	public Path createMSLFileName(boolean bWriting) {
		// Writing builds a new name from the locator name. Reading returns the first MSL already
		// in RES, or null if there is none.
		return (bWriting
			? createMSLFileName(isUHD(), getLocatorName())
			: getPathToFirstMSL());
	}

	/**
	 * Creates the msl file name.
	 *
	 * @param uhd whether the locator is UHD, selects the extension
	 * @param locatorName the locator name
	 * @return the path
	 */
	protected static Path createMSLFileName(boolean uhd, String locatorName) {
		// Gives a relative path holding only the file name, so the caller must resolve it against
		// a folder.
		return Paths.get(locatorName + getExtMSL(uhd).getDotExt());
	}

	/**
	 * Make a thumb nail image.
	 *
	 * @param pathImage the image path
	 * @param locator the locator
	 * @return <code>true</code>, if successful
	 * @throws OutOfMemoryError the out of memory error
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static boolean makeThumb(@NotNull Path pathImage, @NotNull RvLocator locator)
				throws OutOfMemoryError, IOException {
		return makeThumb (pathImage, locator, null);
	}

	/**
	 * Make a thumb nail image from the "Z_RES_COLOR" image
	 *
	 * @param pathImage the path to the final thumbnail image.
	 * @param locator the related locator
	 * @param format the format of the image to save.
	 * @return <code>true</code>, if successful
	 * @throws OutOfMemoryError the out of memory error
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static boolean makeThumb(@NotNull Path pathImage, @NotNull RvLocator locator, @Nullable ImageFileExt format)
			throws OutOfMemoryError, IOException {

		// Despite the declared exceptions, a wrong locator kind or a missing Z_RES_COLOR image is
		// reported as IllegalArgumentException.
		RvPanoResourcePack packPano = locator.getPackPano();
		if (packPano == null) {
			throw new IllegalArgumentException("Locator isn't a panoramic " + locator.name());
		}
		if (!locator.hasResource(LocImageType.Z_RES_COLOR)) {
			throw new IllegalArgumentException("Locator " + locator.name() + " doesn't have an image for "
					+ LocImageType.Z_RES_COLOR.toString());
		}
		// Loads the full Z_RES_COLOR image synchronously before resizing.
		BufferedImage image = packPano.getResource(LocImageType.Z_RES_COLOR).loadNow();
		return writeThumb(pathImage, image, format);
	}

	/**
	 * Write a thumbnail image without an explicit format.
	 *
	 * @param pathImage the path to write.
	 * @param image the source image
	 * @return <code>true</code>, if successful.
	 * @throws OutOfMemoryError the out of memory error
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static boolean writeThumb(@NotNull Path pathImage, @NotNull BufferedImage image) throws OutOfMemoryError, IOException {
		return writeThumb(pathImage, image, null);
	}

	/**
	 * Write a thumbnail image with the given format. The "format" argument can be <code>null</code>,
	 * in that case the path is used as given.
	 *
	 * @param pathImage the path to write, the correct extension is not mandatory.
	 * @param image the source image
	 * @param format the format to use, or <code>null</code>.
	 * @return <code>true</code>, if successful.
	 */
	public static boolean writeThumb(@NotNull Path pathImage, @NotNull BufferedImage image, @Nullable ImageFileExt format) {

		if (format != null) {
			// With a format, the path is given that format's extension. Without one, the path is
			// used as is and saveImage gets a null format.
			pathImage = format.ensureAppend(pathImage, true);
		}
		// Resized to the TB canvas width and height.
		BufferedImage imgTB = RvUtilImage.getResizedImage(
			image, CanvasDimensions.TB.getWidthImage(), CanvasDimensions.TB.getHeightImage());
		return RvUtilImage.saveImage(imgTB, pathImage, format);
	}
}
