/*
 * Serves the images of a locator stored as a cube map, with six faces that may each be split into
 * a square grid of UHD tiles. For a given image type, descriptors are built for each face in
 * LocatorSourceDescriptor.CUBICS, and tile descriptors are added after the first mipmap-multi key.
 * Those descriptors then become texture resources taken from ResourceManager.DEFAULT, with this
 * pack registered as an owner. Existence, size and readiness queries all walk this same descriptor
 * stream. The tile grid size is counted once from files on disk and cached. Many patch, write and
 * demolition operations are empty, return fixed values or throw NotImplementedException.
 */
package pov.cubemap;

import algo.IRvRegion.IntersectMode;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import notifications.IRvNotifProgress;

import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.LocatorSourceDescriptor.Projection;
import pov.RvLocator;
import pov.RvLocatorResourcePack;
import pov.panoramic.errorCodes;

import properties.IProperty;

import resource.CacheOperation;
import resource.ImageDescriptor;
import resource.ImageResource.AcceptedMode;
import resource.Resource;
import resource.ResourceManager;
import resource.RvDepthBuffer.DepthBufferVersion;
import resource.TextureDescriptor;
import resource.TextureResource;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Vectors.Vector3d;

import util.RvDebug;
import util.RvUtilFile;
import util.gen.RvUtilExceptions;
import util.geom.Directions.VignetteDirections;
import util.images.ImageFileExt;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.LocResourceKey;
import util.logging.Rvlog;

import lorranix.RegionContainer;

public class RvCubeMapResourcePack extends RvLocatorResourcePack {
	public static final String IMAGE_CUBEMAP_DIR = "CUB";
	/** UHD cubemap directory */
	public static final String IMAGE_CUBEMAP_UHD_DIR = "zoom";

	private static final boolean	LOAD_CUB_LEGACY = false;

	/** resolution you need to get if you request the full size face from inside
	 * the cubemap. */
	private int	m_sideFullSize	= 4096;
	/** resolution you need to get if you request the mipmap (reduced size) face
	 * from inside the cubemap. */
	private int	m_sideMipMap	= 512;

	/**
	 * -1 means the tile count has not been computed yet. After the first scan the field holds the
	 * count, which can be 0.
	 */
	private int	m_numPartsOnOneSide	= -1;
	/** Number of parts on one side of the cube; 1 if not UHD.
	 * Counted from the UHD tiles found on disk. */
	public int getNumPartsOnOneSide() {
		if (isUHD() == false) {
			return 1;
		}
		// A cached 0 is also returned here, so a scan that found no tiles or no folder is not
		// repeated on later calls.
		if (m_numPartsOnOneSide != -1 )
			return m_numPartsOnOneSide;
		// The packed case returns -1 without caching it, so the error is logged again on every
		// call.
		if (isPacked()) {
			Rvlog.logger.error("Calculation of m_numPartsOnOneSide : Case MSL not implemented yet");
			return -1;	// ERROR_CODE
		}
		// Set to 0 before scanning so that a missing locator file, a missing tile folder or a
		// missing first tile all leave 0 as the cached result.
		m_numPartsOnOneSide = 0;
		
		{		

			Path pathLocFile = getLocator() != null ? getLocator().getPathLocFile() : null;
			if (pathLocFile != null) {
				Path parent = pathLocFile.getParent();
				// Tiles are looked up in the folder <directory of the locator file>/CUB/zoom.
				Path folderTiles = parent.resolve(RvCubeMapResourcePack.IMAGE_CUBEMAP_DIR).resolve(RvCubeMapResourcePack.IMAGE_CUBEMAP_UHD_DIR);

				if (RvUtilFile.isExistingDirectory(folderTiles)) 
				{
					// Only the first row of the BACK face is probed, and the count serves as both
					// rows and columns for every face. For example, if BACK_0_0, BACK_0_1 and
					// BACK_0_2 exist with the JPG extension but BACK_0_3 does not, the count is 3.
					String prefix = VignetteDirections.BACK.name();
					{
						// count the tiles of the first row until one is missing
						int i = 0;
						boolean bDone = false;
						while ( bDone == false ) {
							Path pathTile = folderTiles.resolve(prefix + "_0_" + i + ImageFileExt.JPG);
							if ( !RvUtilFile.isExistingFile(pathTile) ) {
								m_numPartsOnOneSide = i;
								bDone = true;
								break;
							} else {
								i++;
							}
						}
					}
				}
			}
		}


		return m_numPartsOnOneSide;
	}	
	
	final Map<VignetteDirections,TextureDescriptor> m_textureDescriptorMap = new EnumMap<>(VignetteDirections.class);
	
	protected String m_imageSlicePrefix;

	private int m_fullResoImgWidth;


	public RvCubeMapResourcePack( @NotNull RvLocator loc) {
		super(loc, getPathToFirstMSL(loc));
		// Reuse the prefix of the previous cube pack if there is one, otherwise the locator name.
		RvLocatorResourcePack packPrevious = loc.getPackCube();
		setImageSlicePrefix( packPrevious !=null	? packPrevious.getImageSlicePrefix()	: getLocatorName());		
	}
	@Override
	public void overwriteFrom(RvLocatorResourcePack source) {
		super.overwriteFrom(source);		
		// The parent copies its state first, then the slice prefix is taken from the source so the
		// two packs build the same resource names.
		setImageSlicePrefix(source.getImageSlicePrefix());
	}
	/** cube map mode */
	@Override
	public LocPackFormat getMode() {
		return LocPackFormat.CUBE_MAP;
	}
	@Override protected String inspect() {
		return toString();	}

	@Override
	public boolean stillNeedsData(Resource<? extends Object> source) {
		RvLocator loc = getLocator();
		// The source is ignored: the data stays needed for as long as the locator has any owner.
		return loc.hasOwners();		
	}

	@Override public void onDataChange(Object res, Resource<? extends Object> source) { }
	
	@Override
	public boolean typeExists(LocImageType type) {
		// True when at least one non-null descriptor exists on any face, so a single present face
		// or tile is enough.
		return descriptors(type).findAny().isPresent();
	}

	/** sum of the file sizes of all sides */
	@Override protected long getFileSizeOfType(LocImageType type) {
		return streamSides(type).mapToLong(img->img.getFileSize()).sum();
	}	
	@Override protected long getSizeOfTypeUncompressed(LocImageType type) {
		return streamSides(type).mapToLong(img->img.sizeInRAM()).sum();
	}
	/**
	 * Each call fetches textures and adds this pack as their owner, so even the size and readiness
	 * queries take ownership of the textures they inspect.
	 */
	private Stream<TextureResource> streamSides(LocImageType type) {
		return descriptors(type)
				.map(source->ImageDescriptor.create(source))
				.map(desc->TextureDescriptor.create(desc))
				.map(this::getAndOwnTexture)
				;
	}
	private TextureResource getAndOwnTexture(TextureDescriptor desc) {
		TextureResource texture = ResourceManager.DEFAULT.getTexture(desc);
		// addOwner returns the texture, which becomes the result, so callers get a texture already
		// owned by this pack.
		return texture.addOwner(this);		
	}	
	@Override public void applyAll(CacheOperation operation) {
	}
	@Override public void applyOperation(CacheOperation operation, LocImageType... types) {
	}
	
	@Override public void freeAll() {
		/* this locator has no owned images : they belong to the resource manager.
		 * it will let go of its images and will get cleared when no one is needing the images anymore.
		 * if no one needs the pack, it will get GC'd.
		 */
	}	
	@Override protected boolean walkResources(Predicate<LocImageType> cb) {
		throw new RvUtilExceptions.NotImplementedException();
	}
	@Override protected boolean hasTempPatchesOnDisk() {
		return false;
	}
	@Override protected void deletePatchResources() {
	}
	@Override protected boolean flattenPatchedImages() {
		return false;
	}
	@Override
	public boolean isTypeReady(LocImageType type) {
		// allMatch on an empty stream is true, so depth and non-color types, which have no
		// descriptors, count as ready.
		return streamSides(type).allMatch(Resource::isReady);
	}
	/** @return true if tag was found and processed of false if the tag was not processed (which means the caller can process it). */
	@Override protected boolean setLocatorTag(String sTag, String sValue, int line) {

		// Let the parent handle common stuff
		if ( super.setLocatorTag(sTag, sValue, line) )
			return true;

		try {
			// After the parent declines a tag, it is matched case-insensitively; only "image
			// prefix" is handled here.
			switch ( sTag.toLowerCase() ) {
			case "image prefix"	:
				setImageSlicePrefix(sValue);
				break;
			default:
				return false;
			}
			return true;
		} catch (NumberFormatException  e) {
			// A line of -1 means the tag came from the cache file rather than from a numbered line
			// of the locator file.
			if (line != -1)
				Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} at line {1}",
						getLocator().name(), line));		
			else
				Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} in cache file",
						getLocator().name()));
			Rvlog.logger.error(MessageFormat.format(">>> {0} couldn't be parsed as number",
					sValue));
			Rvlog.logger.error(">>> continuing, but please solve.");
			// Returning false lets the caller treat the tag as unprocessed.
			return false;
		}		
	}

	@Override
	protected boolean ensureWriteable() {
		return false;
	}

	@Override
	protected errorCodes doDemolitionNow(IRvNotifProgress notif) {
		return errorCodes.UNPREPARED;
	}
	@Override
	protected void createDemoInfo() {
		throw new RvUtilExceptions.NotImplementedException();
	}
	@Override
	protected void clearPatches(boolean bLocToo) {
		throw new RvUtilExceptions.NotImplementedException();
	}
	@Deprecated
	@Override public int getFullResoImageWidth() {
		/*  the widths of the UHD images (normally constant) */
		return m_fullResoImgWidth;
	}
	/** called when loading from disk */
	@Override
	protected CompletableFuture<Boolean> loadPatchesFromFolder() {
		return null;
		}
	@Override
	public IRvMutableSpatialIndexingRecord getRecord(Vector3d direction, List<RegionContainer> insideVolumes,
			IntersectMode intersectMode, List<RegionContainer> outsideVolumes,
			Predicate<IRvSpatialIndexingRecord> layerPredicate) {
		throw new RvUtilExceptions.NotImplementedException();
	}
	@Override
	public double calculateLimitLattitudeAngleRadian(LocImageType bestImageTypeByMode) {
		throw new RvUtilExceptions.NotImplementedException();
	}
	@Override
	public boolean hasDepthBuffer() {
		return false;
	}

	@Override
	public boolean filtrerPointsRasantsOuLimiteCouleur(boolean isSkimFilteringRequested,
			float distanceDeReference,
			float gradiantNormRatioWrtCurrDistance_MaxValueAllowed,
			float gradiantThresholdPower,
			Consumer<String> textAreaLog,
			DepthBufferVersion depthBuffVersion,
			int colMin, int colMax) {
		return false;
	}
	@Override
	protected long getByteSize(LocImageType[] aTypes) {
		throw new RvUtilExceptions.NotImplementedException();
	}
	@Deprecated
	public static boolean cubemapExists(@NotNull RvLocator loc) {
		RvDebug.isDevelopmentEnvironment();
		// todo: detect: if given locator has folder with cubemap
		return false;
	}
	
	public TextureResource getTextureResForSide(VignetteDirections side, LocImageType type) {
		TextureDescriptor desc = getTextureDescriptorForSide( side, type);
		return getAndOwnTexture( desc);
	}

	@NotNull
	public TextureDescriptor getTextureDescriptorForSide(@NotNull VignetteDirections side, LocImageType type) {
		// The descriptor comes from describe, which is marked nullable when no source matches the
		// type and face.
		return TextureDescriptor.create(describe(
				type, side),
				AcceptedMode.ANY);
	}
	@Override
	public String generateImageBaseName(@NotNull LocImageType type) {
		return resourceName(type.side(), type);
	}	
	
	/**
	 * Builds a resource name from the face (or the slice prefix when there is no face) plus a
	 * suffix that depends on the type's mode, mask, patch and canvas dimension flags.
	 */
	private String resourceName(@NotNull Projection side, LocImageType type) {
		String suffix = "";
		switch ( type.getMode() ) {
		case COLOR			:		suffix = ""; break;
		default				:		suffix = "_MODETODO";
			
		}
		if ( type.isMask()  ) 
			suffix += "_MSKTODO";
		if ( type.isPatch() ) 
			suffix += "_PATCHTODO";
		
		switch ( type.getCanvasDim() ) {
		// For MIPMAP_MULTI the suffix is replaced entirely by type.suffix(), which drops any mode,
		// mask or patch parts added above.
		case MIPMAP_MULTI:	
			suffix = type.suffix(); 
			break;
		case Z	:
		case Z2	:
		case TB	:	suffix += "_SIZETODO"; break;
		default	:	break;
		}
		// With no side the name is prefix plus canvas suffix plus suffix. Otherwise it is the side
		// name plus suffix; for example, a plain color type with canvas Z on a side gives
		// side.name() + "_SIZETODO".
		if (side == null)
			return getImageSlicePrefix() + type.getCanvasDim().getSuffix() + suffix;
		else 
			return side.name()+suffix;
	}
	@Nullable
	LocatorSourceDescriptor describe( LocImageType type, VignetteDirections eSide ) {
		// The key combines the image type and the cube face, with no tile column or row.
		LocResourceKey keyLoc = new LocResourceKey(type, eSide);
		return describe(keyLoc);
	}
	@Nullable
	LocatorSourceDescriptor describe( LocImageType type, VignetteDirections eSide, int col, int row ) {
		// The face is converted to its Projection so that it can share the tile-keyed overload
		// below.
		return describe(type, Projection.find(eSide), col, row);
	}
	@Nullable
	LocatorSourceDescriptor describe( LocImageType type, Projection side, int col, int row ) {
		LocResourceKey keyLoc = new LocResourceKey(type, side, col, row);
		return describe(keyLoc);
	}
	public Stream<LocatorSourceDescriptor> descriptors(LocResourceKey keyLoc) {
		// The stream always starts with the descriptor for the key itself, and this may be null.
		Stream<LocatorSourceDescriptor> stream = Stream.of(describe(keyLoc));
		// Tiles are appended only once per face, for the first key of a mipmap-multi type, so the
		// grid is not repeated for the tile keys.
		if ( keyLoc.isMipMapMulti() && keyLoc.isFirst() ) {
			stream = Stream.concat(stream, mipMaps( keyLoc));
		}
		// Null descriptors are dropped here, so a face or tile without a source disappears from
		// the stream instead of reaching texture creation.
		return stream
			.filter(Objects::nonNull)
				;
	}
	@Override protected boolean isMipMapMulti() {
		return true;
	}	
	private Stream<LocatorSourceDescriptor> mipMaps(LocResourceKey keyLoc) {
		// A cube map that is not UHD has no tiles beyond the face image itself.
		if ( isUHD() == false )
			return Stream.empty();

		int subdivisions = getNumPartsOnOneSide();
		// Tile indices run in row-major order: column is index % n and row is index / n. With n =
		// 3, index 5 gives column 2 and row 1. If n is 0 the range below is empty and the mapper
		// never runs.
		IntFunction<LocatorSourceDescriptor> mapper = index->describe( keyLoc.mipMap(index % subdivisions, index / subdivisions));
		return IntStream
			.range(0, subdivisions*subdivisions)
			.mapToObj( mapper);

		
	}
	@Override
	public Stream<LocatorSourceDescriptor> descriptors(LocImageType forType) {
		// Depth and non-color types give empty streams, so typeExists is false and both size sums
		// are 0 for them.
		if ( forType.isDepth() )
			return Stream.empty();
		if ( forType.isColor() == false )
			return Stream.empty(); // todo: write when need will occur
		
		// Each cube face is expanded into its own descriptor plus any tiles, and the per-face
		// streams are joined in CUBICS order.
		return Stream.of(LocatorSourceDescriptor.CUBICS)
			.flatMap(side->descriptors(new LocResourceKey(forType, side)))
			.filter(Objects::nonNull)
			;
	}
	@Override public String imageDirectory() {
		return IMAGE_CUBEMAP_DIR;
	}
	@Override
	public boolean hasImage() {
		// UHD packs check for Z_RES_COLOR images, and other packs check for HIGH_RES_COLOR images.
		if ( isUHD() )
			return typeExists(LocImageType.Z_RES_COLOR);
		else
			return typeExists(LocImageType.HIGH_RES_COLOR);
	}
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return getLocator().getAllPropertiesStream();
	}
	@Override public String contextDependentType() {
		return "CubeMap Pack";
	}
	@Override
	public int getNumRows() {
		// Rows and columns both equal the tile count from the BACK face's first row, so the grid
		// is square: 1 when not UHD, and possibly -1 or 0.
		return getNumPartsOnOneSide();
	}
	@Override
	public int getNumCols() {
		return getNumPartsOnOneSide();
	}
	@Override
	public String getImageDirectory() {
		return IMAGE_CUBEMAP_DIR;
	}
	@Override
	public void setImageSlicePrefix(String imageSlicePrefix) {
		this.m_imageSlicePrefix = imageSlicePrefix;
	}
	@Override
	public String getImageSlicePrefix() {
		return m_imageSlicePrefix;
	}


}
