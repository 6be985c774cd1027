package pov.panoramic;

import algo.IRvRegion;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.site.RvSiteStructurePov;

import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import converter.e57.E57Converter;

import demolition.RvClippingManager;
import demolition.RvDemoManager;

import gpu.computing.RvGPUManager;
import gpu.computing.RvKernel;

import io.files.E57Reader;
import io.project.IRvProject;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import notifications.IRvNotifProgress;

import pov.LocImageType;
import pov.RvLocatorHelper;
import pov.LocatorSourceDescriptor;
import pov.RvLocator;
import pov.RvLocatorResourcePack;

import properties.IProperty;

import resource.CacheOperation;
import resource.HashableRectangle;
import resource.IOwner;
import resource.ISource;
import resource.ImageDescriptor;
import resource.ImageResource;
import resource.Resource;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;
import resource.RvDepthBufferPanoHelper;
import resource.StreamDescriptor;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.geom.RvUtilGeom;
import util.graphics.RvColorHelper;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.LocResourceKey;
import util.logging.Rvlog;
import util.orga.Feature;
import util.picking.CanvasDimensions;
import util.picking.RvDepthPixel;
import util.picking.RvPatchableDepthBufferPano;
import util.pointcloud.RvUtilPointCloud;

import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

import lorranix.RegionContainer;

/**
 * Set of resources specific to panoramic point of view locators.
 */
public class RvPanoResourcePack extends RvLocatorResourcePack{

	/**
	 * Reduction factor applied for loading a low resolution image.
	 */
	private static final int DEFAULT_REDUCTION_FACTOR = 4;

	/** Default extension to load image file: JPG */
	public static final ImageFileExt EXT_DEFAULT = ImageFileExt.JPG; 
	
	/** Default image directory */
	public static final String IMAGE_SLICES_DIR = "IMG";

	/** Values iterated for the mask and patch flags */
	static final boolean[] BOOL_LIST = {false, true};
	
	/** max width (pixels) of an image block for UHD datasets (square) */
	public static final int UHD_IMAGE_BLOCK_SIZE = 1024;
	

	@Deprecated
	protected String m_acquisitionKey		="";							// used to link image acquisitions
	protected String m_suffixImageGray		= RvLocator.ImageFormat.GRAY.getSuffix();
	protected String m_suffixImageColor		= RvLocator.ImageFormat.COLOR.getSuffix();
	protected String m_suffixImageMask		= RvLocator.ImageFormat.MASK.getSuffix();
	protected  String m_suffixImageDezoom   = CanvasDimensions.Z.getSuffix();
	protected String m_imageSlicePrefix;
	
	private RvDepthBuffer.DepthBufferVersion m_depthBufferFormat = RvDepthBuffer.defaultDepthBufferFormat;
	private RvDepthBuffer.DepthBufferVersion m_depthBufferFormatPrevious;
	private String m_imageDirectory = IMAGE_SLICES_DIR;	//sub directory of .loc file
	/**
	 * With the default of 1 column, getNumRows is (int)0.5 = 0.
	 */
	private int m_subdivLong = 1;							//UHD only
	private int m_imageMargin; 								//UHD only
	private int m_lowResoReductionFactor = DEFAULT_REDUCTION_FACTOR;
	private int m_pixelType;
	private String m_imageBlockLoadMode = "FROM RAM"; 	// FROM DISK , FROM RAM
	private RvProjector m_projector;
	
	/** Image size (pano composite image, without subdivisions!) */
	@NotNull private Dimension m_dimsOrig = new Dimension();
	@NotNull private Dimension m_dims = new Dimension();
	
	/** For UHD pano, count of image block slices (one dimension only) */
	@Deprecated
	private int m_nbSlices;
	
	public static final String SUB_DIR_NAME = "PROTO";
	public static final int SQUARE_SIZE = 512;
	
	public Path getPathUserLocRoot(IRvProject relatedProject, Path subDir){
		return RvUtilFile.getPath(IRvProject.getProjectPathDE(relatedProject) , subDir.toString() , getLocatorName()); 
	}
	/**
	 * A null subDir gives the locator root itself.
	 */
	@Nullable protected Path getPathUserLocRoot(@Nullable Path subDir){
		Path root = getLocator().getPathRootDir();
		return (subDir==null)?root:root.resolve(subDir);
	}
	/** @return the directory containing image resources of the patches for this locator */
	protected Path	getUserImgDir() { 
		return getPathPatches();
	}
	
	public void setNbSlices(int  iSlices){	m_nbSlices = iSlices;	}
	public int  getNbSlices(){				return m_nbSlices; 		}
	
	public int  getImageMargin() { return m_imageMargin;}
	public void setImageMargin(int i) { m_imageMargin=i;}

	public int  getPixelType() { return m_pixelType;}
	public void setPixelType(int i) { m_pixelType=i;}

	public void setImageBlockMode (String s) {m_imageBlockLoadMode = s;}

	@Override
	public String getImageDirectory() {
		return m_imageDirectory;
	}
	public void setImageDirectory(String str){	m_imageDirectory=str;}
	
	@Override
	public LocPackFormat getMode(){ return LocPackFormat.PANORAMIC;}
	
	@Override
	public String getImageSlicePrefix() {	return m_imageSlicePrefix;}
	@Override
	public final void setImageSlicePrefix(String s) {		m_imageSlicePrefix = s;	}
	
	/** Return true if image loads slices */
	@Override
	public boolean isMipMapMulti() {return !imageBlockLoadMode().equals("FROM RAM");}
	
	@Deprecated
	public int nbSlices(){return m_nbSlices;}
	
	public int imageMargin(){return getImageMargin();}

	public String imageBlockLoadMode(){ return m_imageBlockLoadMode;}
	
	private int lowResoReductionFactor(){ return m_lowResoReductionFactor;}

	@Override public RvProjector getProjector() { return m_projector;	}
	
	public static int getUtilHeight(int height, double limitLattitude){
		// Converts a limit latitude into the count of usable rows from the top. Height 2048 with
		// limit -0.4π gives 2048*0.9, truncated to 1843. A limit of -π/2 keeps the full height.
		int utilHeight = (int)( height * (0.5 - limitLattitude / Math.PI) );
		return utilHeight;
	}
	
	/**
	 * @return limit height (in pixels) for image used for texture (or height of the valid part of the panoramic image)
	 */
	public int getUtilHeight(int height){
		return getUtilHeight( height , getLimitLattitude());
	}
	
	/**
	 * @return angle of limit latitude to apply as a vertical limit for this locator at specific image resolution .
	 */
	public static double getLimitLattitude(int height, int utilHeight){
		// This is the inverse of getUtilHeight. 1843/2048 is about 0.9, which gives about -0.4π,
		// and utilHeight equal to height gives -π/2. A height of 0 with utilHeight 0 gives NaN,
		// which getLattitudeMinAngleRadian checks for.
		double rho = (double)utilHeight / height;
		double angle= Math.PI * (0.5-rho); 
		return angle;
	}
	
	public Dimension getDimsOrig() { return m_dimsOrig;}
	public Dimension getDims()    { return m_dims;}

	/**	@return number of subdivision of the texture on the latitude */
	public int getNbSubdivLatUtil(){ 
	    // cap the nbSubdivLat to truncate above the limitLattitude
		int computed = (int)(Math.ceil( 0.5 * m_subdivLong * (0.5 - getLimitLattitude() / Math.PI)  ) );
		// For example, m_subdivLong 8 with limit -0.4π gives ceil(0.5*8*0.9) = ceil(3.6) = 4,
		// which equals the 4 rows. With an odd count of 3, the computed value ceil(1.35) = 2 is
		// capped to (int)1.5 = 1 row.
		return Math.min( computed, getNumRows() ); //Avoid potential error when the whole panorama sphere is used. 
	}
	
	/**	@return number of subdivision of the texture on the latitude (half the number of subdivisions at longitude)*/
	@Override public int getNumRows(){ return (int)(0.5f * getNumCols());}

	/**	@return number of subdivision of the texture on the longitude 	*/
	@Override public int getNumCols(){ return m_subdivLong;	}

	/**
	 * A non-positive count is only logged and is still stored. A count of 0 makes the block width
	 * in getSubRectUHD divide by zero.
	 */
	public void setNbSubdivLong(int subdivLong) {
		if( subdivLong<=0 ) {
			Rvlog.logger.error("Invalid Subdivision count: "+subdivLong);
		}
		m_subdivLong=subdivLong;
	}	
	
	/**
	 * The prefix comes from the locator's existing panoramic pack when there is one, and from the
	 * locator name otherwise.
	 */
	public RvPanoResourcePack(@NotNull RvLocator loc) {
		super(loc,null);
		RvPanoResourcePack packpano = loc.getPackPano();
		String prefix = (packpano!=null)?packpano.getImageSlicePrefix():getLocatorName();
		setImageSlicePrefix( prefix );
	}

	@Override
	public void overwriteFrom(RvLocatorResourcePack sourceSuper) {
		super.overwriteFrom(sourceSuper);

		// A non-panoramic source only gets the base-class copy.
		if( !(sourceSuper instanceof RvPanoResourcePack) ) return;
		RvPanoResourcePack source = (RvPanoResourcePack) sourceSuper;
		//copy not managed objects
		m_projector 			= source.m_projector;
		//copy primitive values
		m_suffixImageGray		= source.m_suffixImageGray;
		m_suffixImageColor		= source.m_suffixImageColor;
		m_suffixImageMask		= source.m_suffixImageMask;
		m_suffixImageDezoom		= source.m_suffixImageDezoom;
		setImageSlicePrefix ( 	source.getImageSlicePrefix() );
		m_imageDirectory 	 	= source.m_imageDirectory;
		m_imageBlockLoadMode	= source.m_imageBlockLoadMode;
		// The dimensions are copied into new objects, so changing one pack's Dimension does not
		// change the other's. The projector stays shared.
		m_dimsOrig 				= new Dimension(source.m_dimsOrig);
		m_dims 					= new Dimension(source.m_dims);
		m_depthBufferFormat 	= source.m_depthBufferFormat;
		m_depthBufferFormatPrevious = source.m_depthBufferFormatPrevious;
		m_subdivLong 			= source.m_subdivLong;
		m_imageMargin 			= source.m_imageMargin;
		m_lowResoReductionFactor = source.m_lowResoReductionFactor;
		m_pixelType 			= source.m_pixelType; 

	}

	/** Format. Any deviation indicating formatting issue */
	public RvDepthBuffer.DepthBufferVersion getDepthBufferFormat() {
		return m_depthBufferFormat;
	}
	/** Set the depth buffer version format to that specified. No data conversion so can be used only if data already in that format */
	public boolean setDepthBufferFormat(Object newValue) {
		if( newValue instanceof RvDepthBuffer.DepthBufferVersion ) {
			m_depthBufferFormat=(RvDepthBuffer.DepthBufferVersion) newValue;
		} else if( newValue instanceof String){
			m_depthBufferFormat = RvUtil.valueOf(RvDepthBuffer.DepthBufferVersion.class, (String)newValue, RvDepthBuffer.DepthBufferVersion.UNDEFINED);
		}else
			return false;
		return true;
	}
	public RvDepthBuffer.DepthBufferVersion getDepthBufferFormatPrevious() {
		return m_depthBufferFormatPrevious;
	}
	public void setDepthBufferFormatPrevious(RvDepthBuffer.DepthBufferVersion depthBufferFormatPrevious) {
		this.m_depthBufferFormatPrevious = depthBufferFormatPrevious;
	}

	public void setSuffixImageGray(String suffixImageGray) { this.m_suffixImageGray = suffixImageGray; }
	public String getSuffixImageColor() { return m_suffixImageColor; }
	public void setSuffixImageColor(String suffixImageColor) { this.m_suffixImageColor = suffixImageColor; }
	public String getSuffixImageMask() { return m_suffixImageMask; }
	public void setSuffixImageMask(String suffixImageMask) { this.m_suffixImageMask = suffixImageMask; }
	public String getSuffixImageDezoom() { return m_suffixImageDezoom; }
	public void setSuffixImageDezoom(String suffixImageDezoom) { this.m_suffixImageDezoom = suffixImageDezoom; }
	
	/** Set the image slice prefix and the image directory of this locator */
	public void setSliceImageDirs(String sName,String imageSlicesDirectory) {
		setImageSlicePrefix ( sName );
		setImageDirectory ( imageSlicesDirectory );
	}

	//-----------------------------------------------
	//	Retrieving image file path
	//-----------------------------------------------
	/** @return the path of the resource for the input image type */
	@Deprecated
	public Path getExistingImagePath(LocImageType sImageType){
		ImageResource res = getResource(sImageType, CacheOperation.NONE);
		return res.getFilePath();
	}
	/** @return the path for the input image graphical resource type */
	public Path getImagePathSansExt(LocImageType type) { return getImagePathSansExt(type,m_acquisitionKey);}
	/** @return the path for the input image graphical resource type. */
	public Path getImagePathSansExt(LocImageType type, String acquisitionKey) { return getImagePathSansExt(type, true,acquisitionKey);}
	public Path getImagePathSansExt(LocImageType type, boolean bAbsolute,String acquisitionKey){
		return generateImagePath(type, null, bAbsolute,acquisitionKey);
	}
	protected Path generateImagePath(LocImageType typeImage, ImageFileExt ext) {  return generateImagePath( typeImage, ext, true, ""); }
	/**
	 * Resolve the image full path for this specified LOC.
	 * Patch resources are resolved in the patch directory.
	 * @param typeImage
	 * @param ext (Filename extension e.g. jpg. Put to null for a name without extension) 
	 * @return the image path, or null if its directory can't be resolved
	 */
	protected Path generateImagePath(LocImageType typeImage, @Nullable ImageFileExt ext, boolean bAbsolute ,String acquisitionKey) {
		Path pathImageDir = null;
		if( ! typeImage.isPatch() ) {
			pathImageDir = generateImagePath(typeImage,ext, null);
			if( !RvUtil.isNullOrEmpty(pathImageDir) ) return pathImageDir;
		}
		if( pathImageDir==null ){
			if( typeImage.isPatch() )
				pathImageDir = getPatchDir();
			else
				pathImageDir = getLocImageDir(bAbsolute, acquisitionKey);
		}
		return generateImagePath(typeImage,ext, pathImageDir, acquisitionKey);
	}
	
	/**
	 * The path is built in two steps, from the project-level patch directory and then the
	 * locator's relative patch path. Gives null when there is no locator or no related project.
	 */
	@Nullable Path getPatchDir() {
		RvProject relatedProject = RvUtil.defaultIfNull(getLocator(), RvLocator::getRelatedProject,null);
		if( relatedProject==null )
			return null;

		Path pathPatchDir = relatedProject.generateProjectDirForLoc(RvSiteStructurePov.PublicationStatus.PATCH);
		pathPatchDir = pathPatchDir.resolve(getLocator().generatePathRelative(RvSiteStructurePov.PublicationStatus.PATCH));
		return pathPatchDir;
	}
	
	//====================================
	//  Get/Set/Del Resources	
	//====================================
	@Override public void onDataChange(Object img, Resource<? extends Object> res) {
	}
	/**
	 * Data is kept while the locator has owners, whatever the resource.
	 */
	@Override public boolean stillNeedsData( Resource<? extends Object> resource ){
		return getLocator().hasOwners();
	}
	
	
	/** @return the image corresponding to specified descriptor. */
	public ImageResource getResource(@NotNull ImageDescriptor desc) {
		return getManager().getImage(desc, this);		
	}
	
	/** @return the image corresponding to specified type. */
	@NotNull public ImageResource getResource( @Nullable LocImageType type ) {
		return getResource( type,  CacheOperation.NONE);
	}
	
	/** @return the image corresponding to specified type, after applying the cache operation. */
	@NotNull public ImageResource getResource( @Nullable LocImageType type, @Nullable CacheOperation cacheMode ) {
		ImageDescriptor desc =  createDescriptor(type);
		return getResource(desc, cacheMode );		
	}
	/**
	 * A null descriptor gives the error resource, never null.
	 */
	@NotNull public ImageResource getResource( @Nullable ImageDescriptor desc, @Nullable CacheOperation cacheMode ) {
		
		if( desc==null ){
			Rvlog.logger.error( "Error: getResource LocImageType=null" );
			return ImageResource.GetError();
		}
		ImageResource res = getManager().getImage(desc, this);
		cacheResource(cacheMode, res);
		return res;
	}

	@NotNull protected ImageResource getResource(CacheOperation cacheMode, RvLocator.ImageMode mode, CanvasDimensions dim, boolean bMask, boolean bPatch) {
		LocImageType locImageType= new LocImageType( mode, dim, bMask, bPatch);
		return getResource( locImageType , cacheMode );
	}

	/**
	 * Null when the type is null or describe gives nothing.
	 */
	@Nullable protected ImageDescriptor createDescriptor(@Nullable LocImageType locImageType) {
		return RvUtil.defaultIfNull( describe(locImageType),  ImageDescriptor::create, null );
	}

	/** Request resource of specified type to stop using memory space.
	 * @return true if existed and got freed*/
	protected boolean freeResource(LocImageType type) {
		ImageResource res = getResource(type);
		if( RvUtil.isNullOrEmpty(res) ) return false;
		cacheResource(CacheOperation.FREE, res);
		cacheResource(CacheOperation.FLUSH, res);
		res.freeFrom(this);
		return true;
	}
	
	
	public ImageResource setResource(@Nullable LocImageType locImageType, @NotNull BufferedImage img, @Nullable ImageFileExt ext ) {
		return setResource(locImageType, getManager().getImage(img), ext);
	}
	/**Set a resource from outside. The resource is saved to disk if an extension is given, then aliased to the specified type in the manager.
	 * @return the aliased resource, or null on error */
	protected ImageResource setResource(@Nullable LocImageType locImageType,@Nullable ImageResource res, @Nullable ImageFileExt ext ) {
		if( locImageType==null || res ==null )
			return null;
		
		//first save it to the designated location... 
		if( ext!=null ){
			Path pathImg= generateImagePath(locImageType, ext);
			Rvlog.logger.info("setResource "+pathImg);
			if( !RvUtilImage.saveFast(res.tryToLoadNow(), ext, pathImg.toFile()) )
				return null;
			res.flush();
		}

		//then give access to this file
		ImageDescriptor desImgDisk = createDescriptor( locImageType );
		ImageResource resAlias = getManager().alias(res, desImgDisk );
		res.freeFrom(this);
		return resAlias;
	}
	
	protected ImageResource setResource(@Nullable LocImageType locImageType, @Nullable RvDepthBufferPano db,  boolean bWrite) {
		if(db==null){
			Rvlog.logger.error("Trying to set a resource to null! Use removeResource?");
			return null;
		}
		// The depth buffer is written in DB_FORMAT only when bWrite is true. Otherwise it is only
		// aliased in memory.
		return setResource( locImageType, db.getData(), (bWrite)?RvDepthBuffer.DB_FORMAT:null );
	}
	protected ImageResource setResource(@Nullable LocImageType locImageType,@Nullable RvDepthBufferPano db) {
		return setResource(locImageType, db, false );
	}

	private boolean cacheResource(CacheOperation cacheMode, @Nullable ImageResource res) {
		if( res ==null ) return false;
		// apply the cacheMode
		res.applyOperation(cacheMode, this);
		
		return true;
	}
	
	//=============================
	//  Status request / helpers	
	//=============================
	
	/** @return The image is ready in memory*/
	public boolean isImageReady(LocImageType type, boolean highres) { 
		return isTypeReady( type.setDim(highres?CanvasDimensions.ORIG:CanvasDimensions.Z) ); 
	}
	
	/** @return The image is ready in memory*/
	@Override
	public boolean isTypeReady(LocImageType type) {
		ImageResource res = getResource(type, CacheOperation.NONE);
		if( res!=null && res.isReady() ) {
			return true;
		}
		return false;
	}
	
	
	/**@return true if specified image exists*/
	public boolean typeExists(LocImageType type, boolean highres) { 
		return typeExists( type.setDim(highres?CanvasDimensions.ORIG:CanvasDimensions.Z) ); 
	}
	@Override
	public boolean typeExists(@Nullable LocImageType type){
		ImageResource res = getResource(type);
		return !RvUtil.isNullOrEmpty(res);
	}
	
	/**
	 * @param res full UHD image
	 * @param col block column
	 * @param row block row
	 * @return the square area of the specified block in the full image (margin excluded), or null if outside of it.
	 */
	HashableRectangle getSubRectUHD(@NotNull ImageResource res, byte col, byte row) {
		int nbSubdivLat = (int)(0.5 * getNumCols() ); //UHD: half as many as longitude
		
		int imageMarginHR = imageMargin();
		int widthLong = (res.getWidth() - 2*imageMarginHR)/getNumCols();
		
		int x0 = ( getNumCols() - 1 - col ) * widthLong;
		int y0 = ( nbSubdivLat 		- 1 - row ) * widthLong;
		int subImgX0 = x0 + imageMarginHR; 
		int subImgY0 = y0;
		int subImgW = widthLong;
		int subImgH = widthLong;
		if( 	    subImgX0 >= 0
				&& subImgY0 >= 0 ){
			return new HashableRectangle(subImgX0, subImgY0,subImgW,subImgH);
		}
		return null;
	}
	
	
	@Deprecated private @Nullable ImageResource reloadIfMissing(@Nullable ImageResource res, @NotNull LocImageType imageType) {
		if( res == null || res.exists() ) return res;

		res.flush();
		
		if( res.exists() ) return res;
		Rvlog.logger.debug("Had to reload a quantum file "+res);
		// flush the resource (and the full one for a sub mipmap), then preload it again
		getResource(imageType, CacheOperation.FLUSH);
		if( imageType.isMipMapSub() ) {
			imageType= imageType.setDim(CanvasDimensions.ORIG);
			getResource(imageType, CacheOperation.FLUSH);
		}
		return getResource(imageType, CacheOperation.PRELOAD);
	}
	

	/**
	 * @return the list of the possible prefix for image slices file name. 
	 * @param imageType type of the image
	 */
	public List<String> getPossibleTextureBlockPrefixes(LocImageType imageType, String sSlicesPrefix, String acquisitionKey) {
		List<String> possiblePrefixes = new ArrayList<String>();
		String imagePrefix = getImageSlicePrefix();
		if (imageType.getCanvasDim() == CanvasDimensions.ORIG) {
			if (imageType.isMask()) {
			possiblePrefixes.add(getLocImageDir( acquisitionKey) + File.separator + imagePrefix  + " - MSK" +" ");
			}else if(imageType.getMode() == RvLocator.ImageMode.GRAY) {
				possiblePrefixes.add(getLocImageDir( acquisitionKey) + File.separator + imagePrefix + "_gray" +" ");
			}else {possiblePrefixes.add(getLocImageDir( acquisitionKey) + File.separator + imagePrefix +" ");}
		}
		else {
			if (imageType.isMask()) {
				possiblePrefixes.add(getLocImageDir( acquisitionKey) + File.separator + imagePrefix + " - MSK Z2 "+" ");
				possiblePrefixes.add(getLocImageDir( acquisitionKey) + File.separator + imagePrefix + " - MSK Z2  "+" ");
			}
			else if(imageType.getMode() == RvLocator.ImageMode.GRAY) {
				possiblePrefixes.add(getLocImageDir( acquisitionKey) + File.separator + imagePrefix + "_gray Z2 "+" ");
				possiblePrefixes.add(getLocImageDir( acquisitionKey) + File.separator + imagePrefix + "_gray Z2  "+" ");
			}
			else {
				possiblePrefixes.add(getLocImageDir( acquisitionKey) + File.separator + imagePrefix+ " Z2 ");
				possiblePrefixes.add(getLocImageDir( acquisitionKey) + File.separator + imagePrefix+ " Z2  ");
			}
		}
		return possiblePrefixes;
	}
	

	//--------------------------------------------------------------------------
	//	Advanced cache management	
	//--------------------------------------------------------------------------
	@Override
	public void applyAll(CacheOperation operation){
		boolean userFolderKnown = RvAppState.getCurrent()!=null;
		walkResources( locImageType ->{
					if( ! locImageType.isPatch() )
						getResource( locImageType, operation );
					else if( userFolderKnown )
						getResource( locImageType, operation );
					return true;
		});
	}
	
	@Override
	public void applyOperation( CacheOperation operation, LocImageType... types){
		if( RvUtil.isNullOrEmpty(types) )
			Rvlog.logger.warn("No types specified in cache operation!");
		for( LocImageType type : types )
			getResource( type, operation );
			
	}

	@Override
	/** Free all resources (unload the locator) */
	public void freeAll() {
		boolean userFolderKnown = RvAppState.getCurrent()!=null;
		// Nothing is freed for a locator without a related project.
		if( getLocator().getRelatedProject() == null ) return;

		walkResources( locImageType ->{
					if( ! locImageType.isPatch() )
						freeResource( locImageType );
					else if( userFolderKnown )
						freeResource( locImageType );
					return true;
		});
	}

	
	//--------------------------------------------------------------------------
	//	Depth buffer
	//--------------------------------------------------------------------------
	
	/** Convenience method. @return The Z depth buffer for this locator with its depth patch */
	public RvPatchableDepthBufferPano getPatchedDBZ() {		return createPDB(true);}
	/** Convenience method. @return The best depth buffer for this locator with its depth patch */
	@Nullable public RvPatchableDepthBufferPano getPatchedDB () {	return createPDB(false);}

	/**
	 * Returns null when depth-buffer loading is disabled. A patch is attached only when the
	 * DEMOL_VIEW feature is available. It is read from disk when there is no demolition info, and
	 * taken from the demolition info otherwise. The main buffer is Z-res for bZ, and otherwise the
	 * best one within the demolition size limit, which may be null.
	 */
	@Nullable public RvPatchableDepthBufferPano createPDB(boolean bZ){
		if( !RvGraphicalSettings.isLoadDB())
			return null;
		
		RvDepthBufferPano dbPatch = null;
		if( Feature.DEMOL_VIEW.isAvailable() ){
			if( getDemoInfo()==null) {
				LocImageType depthPatchType = (bZ)?LocImageType.Z_RES_DEPTH_PATCH:LocImageType.HIGH_RES_DEPTH_PATCH;
				dbPatch = getDepthBuffer(depthPatchType, false);
				
			}else { 
				dbPatch = getDemoInfo().getDepthPatch(bZ);
			}
		}
		
		RvDepthBufferPano db = (bZ)?getDepthBuffer(LocImageType.Z_RES_DEPTH, false):getBestDemoDB(false);
		return RvPatchableDepthBufferPano.create( db, dbPatch );
	}

	/** @return the filename of the depth buffer to load*/
	@Deprecated
	public Path getDepthBufferPath(String acquisitionKey, RvLocator.ImageFormat format, CanvasDimensions dim) {
		if( format != RvLocator.ImageFormat.DEPTH)
			Rvlog.logger.error("ERROR: RvLocator only supports DEPTH type is supported currently, not "+ format+". Add the format to the ImageMode enum.");
		LocImageType type = new LocImageType(RvLocator.ImageMode.DEPTH,dim,false,false);
		return generateImagePath(type,  ImageFileExt.PNG,true,acquisitionKey);
	}

	/**
	 * @return the specified depth buffer. Load it from disk if necessary
	 */
	@Nullable public RvDepthBufferPano getDepthBufferNow(@NotNull LocImageType type, @Nullable IOwner<? super BufferedImage> owner) {
		ImageDescriptor des=describeCheckLarge(type);
		ImageResource imageResource = getManager().getImage(des);
		if( !imageResource.exists()) return null;
		if( owner!=null ) imageResource.addOwner(owner);
		BufferedImage img =  imageResource.tryToLoadNow();
		return RvDepthBufferPano.create( img, getDepthBufferFormat());
	}
	@Nullable public RvDepthBufferPano getDepthBufferNow(@NotNull LocImageType type){
		return getDepthBufferNow( type, null); 
	}
	
	/** 
	 * @return the specified depth buffer, or null if missing. With bOCL, the source is loaded now and converted for OpenCL if needed.
	 */
	@Nullable public RvDepthBufferPano getDepthBuffer(LocImageType type, boolean bOCL) {
		ImageDescriptor des=ImageDescriptor.create(describe(type));
		ImageResource imageResource = getResource(type,CacheOperation.PRELOAD);
		if( bOCL ) {
			BufferedImage img =  getManager().getImage(des).tryToLoadNow();
			if( img==null ) {
				Rvlog.logger.error("Depth buffer source is missing!");
				return null;
			}
			if( !RvUtilImage.isOpenCLFormat(img) )
				return RvDepthBufferPano.create( img, getDepthBufferFormat(), true);
		}
		return RvDepthBufferPano.create( imageResource.getIfReady(), getDepthBufferFormat());
	}


	/**
	 * @return the specified depth buffer resource, preloaded in the background if requested
	 */
	@Nullable protected ImageResource getResDB(@NotNull LocImageType type, boolean bPreload) {
		
		if( type.getMode() != RvLocator.ImageMode.DEPTH ){
			Rvlog.logger.error("Type is not a depth buffer: "+type);
			return null;
		}
		ImageResource sphericalImg = getResource( type, bPreload?CacheOperation.PRELOAD:CacheOperation.NONE );
		return  sphericalImg ;
	}

	/** @return best depth buffer for demolition within the size limit */
	@Nullable protected RvDepthBufferPano getBestDemoDB(boolean bOCL) {
		// ORIG selects the high-res depth buffer, and any other limit selects the Z one. A null
		// limit gives null.
		CanvasDimensions dim = RvDemoManager.getInstance().demoSizeLimit();
		if( dim==null )
			return null;
		LocImageType type = (dim==CanvasDimensions.ORIG)?LocImageType.HIGH_RES_DEPTH:LocImageType.Z_RES_DEPTH; 
		return getDepthBuffer( type, bOCL);
	}

	//====================================
	//  Low res
	//====================================
	@NotNull	
	public	ImageResource	getLowResPano(LocImageType type){	return getResource( type.setDim( CanvasDimensions.Z ) );		}
	@NotNull	
	public 	ImageResource	getHighResPano(LocImageType type){	return getResource( type.setDim( CanvasDimensions.ORIG ) );		}

	public	BufferedImage	getImageNow(LocImageType locImageType){
		return getResource(locImageType).addOwner( this ).tryToLoadNow();
	}
	
	@Nullable public	BufferedImage	getImageIfReady(LocImageType locImageType){
		return getResource(locImageType,CacheOperation.PRELOAD).getIfReady();
	}

	//====================================
	//  High/ low res
	//====================================
	public	BufferedImage	getHighResDepth(){	return getResource(LocImageType.HIGH_RES_DEPTH).addOwner( this ).getIfReady();		}
	@Nullable public	RvDepthBufferPano	getBestDepthBufferNow(boolean bReadyOnly){	 
		ImageResource res =  getBestDepthBufferRes( bReadyOnly );
		if( res == null )
			return null;
		BufferedImage img = res.addOwner( this ).tryToLoadNow();
		return RvDepthBufferPano.create( img, m_depthBufferFormat );
	}
	
	/**
	 * Priority order is HIGH, then Z, then Z2. Nothing is loaded here.
	 */
	@Nullable private	ImageResource getBestDepthBufferRes(boolean bReadyOnly){
		ImageResource[] resources = {
				getResource(LocImageType.HIGH_RES_DEPTH,CacheOperation.NONE),
				getResource(LocImageType.Z_RES_DEPTH,CacheOperation.NONE),
				getResource(LocImageType.Z2_RES_DEPTH,CacheOperation.NONE)
		};
		return getFirstResource(bReadyOnly, resources);
	}

	@NotNull
	public ImageDescriptor getBestDepthBufferDes(boolean bReadyOnly) {
		ImageResource res = getBestDepthBufferRes(bReadyOnly);
		if( res==null )
			return ImageDescriptor.create(new StreamDescriptor( ISource.NULL_SOURCE, "Error depth buffer for locator " + getLocatorName()));
		else
			return res.getDescriptor();
	}
	/** @return the first found (High-resolution>Low-resolution) pano image file exists. */
	@Nullable public	BufferedImage	tryGetBestImage(){
		ImageResource ret =tryGetBestImageRes(false);
		return	 ( ret==null)?null:ret.addOwner( this ).tryToLoadNow();
	}

	
	/** @return the first found (High-resolution>Low-resolution) pano image file exists. */
	public	ImageResource	tryGetBestImageRes(boolean bReadyOnly){
		LocImageType[] types= {LocImageType.HIGH_RES_COLOR,LocImageType.HIGH_RES_BW,
								LocImageType.Z_RES_COLOR,LocImageType.Z_RES_BW};

		return getFirstResource(bReadyOnly, types); // on error, null
	}

	/** @return the first found resource of specified types */
	public	ImageResource	getFirstResource(boolean bReadyOnly, LocImageType... aType){
		ImageResource[] resources = new ImageResource[aType.length];
		for( int i=0; i<aType.length; i++ )
			resources[i] = getResource(aType[i],CacheOperation.NONE);
		return getFirstResource(bReadyOnly, resources);
	}
	
	/** @return the type of the first found resource of specified types */
	@Nullable public LocImageType getFirstResourceType(boolean bReadyOnly, LocImageType... aType){
		for( LocImageType type: aType ){
			ImageResource res = getResource(type,CacheOperation.NONE);
			if( res.exists() && (!bReadyOnly||res.isReady()) ) return type;
		}
		return null;
	}

	/** 
	 * @return The first resource which exists (and is ready if bReadyOnly), or null
	 */
	@Nullable private	ImageResource getFirstResource(boolean bReadyOnly, ImageResource... resources) {
		if( resources==null ) return null;
		
		for( int i=0; i<resources.length; i++ ){
			ImageResource res = resources[i];	
			if( res.exists() && (!bReadyOnly||res.isReady()) )
				return res;
		}
		String sError = "None of the following locator resources exist:";
		sError+="\n";
		for( ImageResource res: resources){
			sError+="\t"+ res +"%n";
		}
		Rvlog.logger.error(sError);
		return null;
	}
	//--------------------------------------------------------------------------
	//	Resource modif	
	//--------------------------------------------------------------------------

	/** 
	 * Save input image (or the current RAM resource) to the file of the specified image type, then free it.
	 * @param locImageType 
	 * @param img : set to null for saving the current resource.
	 * @return false on error
	**/
	@Deprecated
	public boolean saveThenReloadFromDisk(LocImageType locImageType, @Nullable BufferedImage img, ImageFileExt ext){
		// save first
		File file=generateImagePath(locImageType, ext).toFile();
		ImageResource res = getResource(locImageType);
		freeResource(locImageType);
		// With an image given, a new RAM resource is made from it. Without one, only a RAM-backed
		// resource can be saved.
		if( img!=null ) {
			res = getManager().getImage(img);
		}else if( res.getBackingType()!=Resource.BackingDataType.RAM ){
			Rvlog.logger.error("Tried to save a non-concrete resource to disk.");
			return false;
		}
		
		res.saveToFile(file, ext);
		res.freeFrom(this);

		// The RAM resource created from the input image is released here.
		if( img!=null )	res.flush(false); // Free the memory that we allocated to avoid a memory leak			
		return true;
	}

	/** @return if both a color (or gray) patch and a depth patch exist on disk, at low or high resolution */
	@Override
	public boolean hasTempPatchesOnDisk(){
		if( !Feature.DEMOL_VIEW.isAvailable() ) return false;
		boolean hasLowRes = ( existsOnDiskNow(LocImageType.Z_RES_COLOR_PATCH) || existsOnDiskNow(LocImageType.Z_RES_BW_PATCH) )
							&& existsOnDiskNow(LocImageType.Z_RES_DEPTH_PATCH);
		if( hasLowRes ) return true;
		boolean hasHighRes = ( existsOnDiskNow(LocImageType.HIGH_RES_COLOR_PATCH) || existsOnDiskNow(LocImageType.HIGH_RES_BW_PATCH) )
							&& existsOnDiskNow(LocImageType.HIGH_RES_DEPTH_PATCH);
		return hasHighRes;
	}

	/**
	 * When the file is absent, the resource is flushed and its own exists() decides.
	 */
	private boolean existsOnDiskNow(LocImageType typeImage) {
		ImageResource res = getResource(typeImage);
		Path path = res.getFilePath();
		if( path==null || !path.toFile().exists() ) {
			res.flush(false);
			return res.exists();
		}
		return true;
	}


	@Override
	public void deletePatchResources(){
		for( RvLocator.ImageMode mode :	RvLocator.ImageMode.values() )
			for( CanvasDimensions dim : CanvasDimensions.values() )
				for( int i=0; i<2; i++ )
				{
					LocImageType type = new LocImageType(mode, dim, i==0, true);
					freeResource( type );
				}
	}

	//--------------------------------------------------------------------------
	//	Patch
	//--------------------------------------------------------------------------
	/**
	 * Flatten the patched depth buffers and the patched images, then store them back in the patch image resources.
	 */
	@Override
	public boolean flattenPatchedImages(){

		try{
			RvDemoManager hDemoMan = RvDemoManager.getInstance();
			RvPatchableDepthBufferPano pdbZ = getPatchedDBZ();
			RvPatchableDepthBufferPano pdb = getPatchedDB();
			if( pdb==null || pdbZ==null ){
				Rvlog.logger.error("flattenPatchedImages null DB resource(s)." );
				return false;
			}
			if( hDemoMan.isAborting() ) return false;
			
			pdb = pdb.flatten();
			pdbZ = pdbZ.flatten();
			if(  hDemoMan.isAborting() ) return false;
			
			// The Z2 depth patch is derived from the flattened Z patch, resized to the width of
			// the existing Z2 depth resource.
			RvDepthBufferPano dbPatchZ2 = resizeToType(pdbZ.getPatch(),LocImageType.Z2_RES_DEPTH);
			if(  hDemoMan.isAborting() ) return false;
			
			BufferedImage imgPatchARGB = createFlattenedImage( LocImageType.HIGH_RES_COLOR );
			if(  hDemoMan.isAborting() ) return false;
			BufferedImage imgPatchARGBZ = createFlattenedImage( LocImageType.Z_RES_COLOR );


			RvUtilFile.ensureFolderExists( getPathPatches() );
			
			setResource(LocImageType.HIGH_RES_DEPTH_PATCH, pdb.getPatch());
			setResource(LocImageType.Z_RES_DEPTH_PATCH, pdbZ.getPatch());

			setResource(LocImageType.Z2_RES_DEPTH_PATCH, dbPatchZ2);
			
			setResource(LocImageType.HIGH_RES_COLOR_PATCH, imgPatchARGB,ImageFileExt.JPG);
			setResource(LocImageType.Z_RES_COLOR_PATCH, imgPatchARGBZ,ImageFileExt.JPG);
			
			return true;
		}catch( Exception e ){
			Rvlog.logger.error("error in flattenPatchedDBs");
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}
	
	/**
	 * The type is normalized to non-patch COLOR. The optional color image is merged with the gray
	 * image, and the patch image is then flattened over the result.
	 */
	private BufferedImage createFlattenedImage(LocImageType type) {
		if( type.isPatch() ) type = type.flipPatch();
		if( type.getMode()!=RvLocator.ImageMode.COLOR ) type = type.setMode(RvLocator.ImageMode.COLOR);
		
		ImageResource resRGB   = getResource(type);
		ImageResource resBW    = getResource( type.setMode(RvLocator.ImageMode.GRAY) );
		ImageResource resARGBPatch = getResource(type.flipPatch());
		BufferedImage imgRGB   = (resRGB.exists())?resRGB.addOwner(this).tryToLoadNow():null;
		BufferedImage imgBW    = resBW		.addOwner(this).tryToLoadNow();

		BufferedImage imgARGB  = RvUtilImage.mergeColorAndGray(imgRGB, imgBW);
		
		BufferedImage imgARGBPatch = resARGBPatch.addOwner(this).tryToLoadNow();
		return RvUtilImage.flattenPhotos(imgARGB, imgARGBPatch);
	}

	/** @return a version of the specified depth buffer which is resized to match dims of specified image type */
	public RvDepthBufferPano resizeToType(RvDepthBufferPano db, LocImageType typeDest){
		ImageResource res = getResource( typeDest );
		return RvDepthBufferPano.getResizedDepthBuffer( db, res.getWidth(), false );
	}
	
	public BufferedImage resizeToType(BufferedImage img, LocImageType typeDest, int orderInterp) {
		ImageResource res = null;
		try{
			res = getResource( typeDest );
		}catch( Exception e1 ) {
			Rvlog.logger.error(Rvlog.toString(e1));
		}
		if( res==null || !res.exists() ){
			Rvlog.logger.error("Cannot resize to size of non-existing image: "+typeDest+" : "+res);
			return null;
		}
		return RvUtilImage.getResizedImage( img, res.getWidth(), res.getHeight(), 0, img.getType(), false, orderInterp);
	}
	
	public BufferedImage resizeToType(BufferedImage img, LocImageType typeDest){
		return resizeToType(img, typeDest, 3);
	}

	/**
	 * Visits every mode x dimension x mask x patch combination, with false before true for each
	 * flag. Stops and returns false as soon as the callback does.
	 */
	@Override
	public boolean walkResources(Predicate<LocImageType> cb) {
		for( RvLocator.ImageMode mode :	RvLocator.ImageMode.values() )
			for( CanvasDimensions dim : CanvasDimensions.values() )
				for( boolean bMask : BOOL_LIST )
					for( boolean bPatch : BOOL_LIST ) {
						LocImageType locImageType= new LocImageType(mode, dim, bMask, bPatch);
						if( !cb.test(locImageType) ) return false;
				}
		return true;
	}
	
	/**
	 * Build image path.
	 * @param typeImage
	 * @param ext image extension
	 * @param pathPrefix Locator image dir. If null, use the default one.
	 * @return the full path to the image
	 */
	private Path generateImagePath(@NotNull LocImageType typeImage, @Nullable ImageFileExt ext, @Nullable Path pathPrefix){
		if( pathPrefix==null ){
			pathPrefix = getLocImageDir(true,null);
		}
		return generateImagePath(typeImage, ext,  pathPrefix,null);
	}
	private Path generateImagePath(@NotNull LocImageType typeImage, @Nullable ImageFileExt ext, @Nullable Path pathImageDir, String acquisitionKey){
		if( pathImageDir == null)	return null;
		String fileName = (ext==null)?generateImageBaseName(typeImage):generateImageFileName(typeImage, ext );
		return pathImageDir.resolve( fileName );
	}
	
	/** Return the root path for image slices of this locator. 
	 * @param bAbsolute true to use the source path, otherwise an empty path.
	 * @param acquisitionKey acqu id
	 *  */
	public Path getLocImageDir(boolean bAbsolute, String acquisitionKey){
		return imagePathBasePrefix( (bAbsolute)?getPathSource():null );
	}
	/** @return the image source dir */
	public Path getLocImageDir (String acquisitionKey){
		return imagePathBasePrefix( getPathSource() );
	}
	
	/** @return the specified root directory, or an empty path if null */
	public static Path imagePathBasePrefix(Path rootDirectory) {
		return (rootDirectory==null)?RvUtilFile.PATH_EMPTY:rootDirectory;
	}

	/**
	 * @param type image type
	 * @param suffix suffix to append to the base name
	 * @param ext image extension
	 * @return the name of the image
	 */
	public String generateImageFileName(LocImageType type, String suffix, ImageFileExt ext) {
		return generateImageBaseName(type) + suffix + ext.getDotExt();
	}
	/** @return local image file name (without a starting folder) for specified type of image.*/
	public String	generateImageFileName(@NotNull LocImageType type, ImageFileExt ext) {
		return generateImageBaseName(type) + ext.getDotExt();
	}
	
	/** @return default image file name (without extension) for specified type of image. */
	@Override
	@NotNull
	public String generateImageBaseName(@NotNull LocImageType type) {
		return generateImageBaseName( type, m_suffixImageGray, m_suffixImageColor, m_suffixImageMask, getImageSlicePrefix() );
	}
	
	public void setSuffix() { setSuffix( getLocator().isUHD() ); }
	/**
	 * UHD locators use empty gray, color and mask suffixes. The dezoom suffix is always reset, and
	 * an empty prefix falls back to the locator name.
	 */
	protected void setSuffix(boolean bUHD){
		m_suffixImageGray		= (bUHD)?"":RvLocator.ImageFormat.GRAY.getSuffix() ;
		m_suffixImageColor		= (bUHD)?"":RvLocator.ImageFormat.COLOR.getSuffix();
		m_suffixImageMask		= (bUHD)?"":RvLocator.ImageFormat.MASK.getSuffix();
		m_suffixImageDezoom		= CanvasDimensions.Z.getSuffix();
		if( RvUtil.isNullOrEmpty(getImageSlicePrefix()) ) setImageSlicePrefix( getLocatorName() );
	}
	
	/** @return global default image file name (without Locator specific settings) */
	public static String generateDefaultImageFileName(LocImageType type, String imageSlicePrefix, ImageFileExt ext, boolean bUHD) {
		return generateDefaultImageBaseName(type, imageSlicePrefix,  bUHD ) + ext.getDotExt();
	}
	/** @return global default image file name (without extension/ Locator settings) */
	public static String generateDefaultImageBaseName(LocImageType type, String imageSlicePrefix, boolean bUHD) {
		String sGray = (bUHD)?		"":RvLocator.ImageFormat.GRAY.getSuffix() ;
		String sColor = (bUHD)?		"":RvLocator.ImageFormat.COLOR.getSuffix();
		String sMask = (bUHD)?		"":RvLocator.ImageFormat.MASK.getSuffix();

		return generateImageBaseName(type,sGray, sColor,  sMask, imageSlicePrefix);
	}
	
	/**Locator file name without extension
	 * @return default image file name for specified type of image.
	 * @param imageSlicePrefix this locator image prefix
	 */
	@NotNull
	public static String generateImageBaseName(@NotNull LocImageType type, String suffixImageGray, String suffixImageColor, String suffixImageMask, @NotNull String imageSlicePrefix) {

		String suffix = "";
		

		if( imageSlicePrefix==null )
			Rvlog.logger.error( "Undefined locator image prefix!" );
		switch (type.getMode()) {
			case COLOR:
				suffix += suffixImageColor; break;					
			case GRAY:
				suffix += suffixImageGray; break;
			case DEPTH:
				suffix += RvLocator.ImageFormat.DEPTH.getSuffix(); break;
		}

		if (type.isMask())
			suffix += suffixImageMask; 
			
		suffix += type.getCanvasDim().getSuffix();

		suffix+=type.suffix();
		
		return imageSlicePrefix + suffix;
	}
	

	/** @return the path of the x,y specified texture tile image file for UHD or subdivided image.
	 *  Format: prefix_long_lat[_mask|_gray][dezoom].jpg
	 *  */
	@Deprecated
	public static Path getTextureBlockFilename(int iLat, int iLong, Path rootDirectory, String acquisitionKey, String imageDirectory, String imagePrefix, LocImageType imageType) {
		Path path = imagePathBasePrefix(rootDirectory);
		String fn = imagePrefix + "_" + iLong	+ "_" + iLat;
		
		if (imageType.isMask())
			fn += RvLocator.ImageFormat.MASK.getSuffix(); 
		else if(imageType.getMode() == RvLocator.ImageMode.GRAY)
			fn += RvLocator.ImageFormat.GRAY.getSuffix(); 
		if (imageType.getCanvasDim() == CanvasDimensions.Z)
			fn += CanvasDimensions.Z.getSuffix();
			
		return path.resolve(fn + RvUtilImage.extJPG());
	}
	
	
	/**
	 * Refuses types the locator marks as not overwritable. A RAM-backed resource is freed after
	 * its image is taken, so the resources set during the split replace it.
	 */
	public boolean saveResourcePair(LocImageType locImageType, ImageFileExt ext) {
		//can only write if the images are computed by RV.
		if (!getLocator().isOverwritable(locImageType)) {
			Rvlog.logger.error("No permission to overwrite locator's core image: "+locImageType);
			return false;
		}
		
		ImageResource res = getResource(locImageType);
		BufferedImage img = res.addOwner(this).tryToLoadNow();

		if( res.getBackingType()==Resource.BackingDataType.RAM )
			freeResource(locImageType);

		if( img == null){ Rvlog.logger.warn("Tried to write a null resource to disk."); return false;}

		return splitARGBIntoResAndSave(locImageType, img, ext);
	}
	
	public ImageResource saveImage(LocImageType type, BufferedImage imgOrig, ImageFileExt ext) {
		Rvlog.logger.info("Saving resource {} as {}", type, ext);
		BufferedImage imResized = RvLocatorHelper.createImage( type, imgOrig, ext );
		
		return setResource( type, imResized ,ext);
	}
	
	/**
	 * With null input the high-res depth image is loaded. Widths of 4096 or less are left as they
	 * are and nothing is written. Z is written first, and Z2 is made from the saved Z image.
	 * Errors are only logged.
	 */
	public void generateZZ2forLocator( @Nullable BufferedImage imgDB) {
		try
		{
			if( imgDB==null )	
				imgDB = getResource(LocImageType.HIGH_RES_DEPTH).tryToLoadNow();

			if( imgDB != null ){
				if( imgDB.getWidth() <= 4096 ){
					Rvlog.logger.info("DB img is already small : "+imgDB.getWidth()   );
					return;
				}
				
				ImageResource resDestZ = saveImage(LocImageType.Z_RES_DEPTH, imgDB, ImageFileExt.PNG);
				//fill the z2; resize the z using the saved image
				saveImage(LocImageType.Z2_RES_DEPTH, resDestZ.tryToLoadNow(), ImageFileExt.PNG);
			}else
			{
				Rvlog.logger.info("HIGH_RES_DEPTH doesn't exist");
			}
			
		}catch( Exception e ){
			Rvlog.logger.error("error writing HIGH_RES_DEPTH : ");
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
	
	/**
	 * Depth images, and any image while the DEMO_PATCH projection is active, are stored unsplit as
	 * PNG, whatever ext was given. Every other image must be a COLOR type. It is split into a gray
	 * image and its mask, plus an RGB image and its mask. The RGB pair is written only when the
	 * non-patch color image already exists.
	 */
	private boolean splitARGBIntoResAndSave( LocImageType locImageType, BufferedImage imgARGB, ImageFileExt ext){
		
		boolean bNeedSplit = locImageType.getMode() != RvLocator.ImageMode.DEPTH;
		if( bNeedSplit ){
			RvDemoManager.OctreeProjectionType projection = RvDemoManager.getInstance().getActiveCampProjType();
			switch (projection) {
				case DEMO_PATCH:
					bNeedSplit=false; break;
			}
		}
		if( !bNeedSplit ){
			ext = ImageFileExt.PNG;
			setResource(locImageType, imgARGB, ext);
			return true;
		}

		if ( locImageType.getMode()!=RvLocator.ImageMode.COLOR ){
		Rvlog.logger.error("JPG Split function was only designed to handle input ARGB color photos with intensity!"); 
		return false;
		}
			LocImageType typeGray = locImageType.setMode(RvLocator.ImageMode.GRAY);
			
			BufferedImage imgGray = RvUtilImage.convertARGBToGray(imgARGB,false); 
			setResource(typeGray, imgGray, ext );
			doMask(typeGray,imgGray, ext);
			
			//only write the color if there's already one.
			ImageResource resHR_Col = getResource( locImageType.setPatch(false) );
			if( resHR_Col.exists() ){
				BufferedImage imgRGB = RvUtilImage.convertToRGB(imgARGB);
				setResource(locImageType, imgRGB, ext);
				doMask(locImageType,imgRGB, ext);
			}
			return true;
}
	/**
	 * The mask is derived from the image just written and saved with the same extension.
	 */
	private void doMask(LocImageType typeSource, BufferedImage img, ImageFileExt ext){
		LocImageType typeMask = typeSource.setMask(true);
		BufferedImage imgMasked = createImageMask(typeMask, img, ext);
		setResource(typeMask, imgMasked, ext);
	}
	
	/**
	 * Create the image mask of this locator, using its depth buffer
	 * @param type mask type
	 * @param imgSource the B&W or Color image
	 * @param extPhoto image format
	 * @return the mask image or null if failed
	 */
	public BufferedImage createImageMask(LocImageType type, BufferedImage imgSource, ImageFileExt extPhoto) {
		// Throws for non-mask types. The depth buffer used has the same dimension and patch flag,
		// with the mask flag cleared. It is fetched without blocking, so it may be null, in which
		// case the mask is null.
		if( !type.isMask() ) throw new IllegalArgumentException("can only create masks");
		RvDepthBufferPano db = getDepthBuffer( type.setMode(RvLocator.ImageMode.DEPTH).setMask(false),false);
		return createImageMask(type, imgSource, db, extPhoto );
	}
	
	/** Create a mask for specified image.
	 * WARNING SLOW FUNCTION
	 * @return the mask as a new image. */
	@Nullable
	public static BufferedImage createImageMask(LocImageType type, BufferedImage imgOrig, RvDepthBufferPano db, ImageFileExt extPhoto) {
		CanvasDimensions imgSize = type.getCanvasDim();
		if (imgSize !=CanvasDimensions.ORIG){
			imgOrig = RvUtilImage.getResizedImageSmooth(imgOrig, imgSize.getWidthImage(),imgSize.getHeightImage());
		}
		if(imgOrig.getType() == BufferedImage.TYPE_INT_ARGB && extPhoto == ImageFileExt.JPG){
			if(type.getMode() == RvLocator.ImageMode.GRAY)
				imgOrig = RvLocatorHelper.createImage(type.setMode(RvLocator.ImageMode.GRAY), imgOrig, extPhoto);
			else
				imgOrig = RvUtilImage.convertToRGB( imgOrig );
		}
		return createImageMask( imgOrig, db );
	}
	
	/** Create a mask for specified image.
	 * @return the mask as a new image.
	 * */
	public BufferedImage createImageMask(LocImageType type, BufferedImage imgSource) {
		return createImageMask(type, imgSource, EXT_DEFAULT );
	}
	
	/**
	 * @return a copy of the source image where the pixels that have no point in the depth buffer are masked
	 * @param imgSource the intensity or color panoramic image of the location
	 * @param db the panoramic depth buffer of the location
	 */
	@Nullable
	protected static BufferedImage createImageMask(@Nullable BufferedImage imgSource, @Nullable RvDepthBufferPano db) {
		if( db==null || imgSource==null ){
			Rvlog.logger.error("createImageMask had null input! {}, {}", imgSource,db );
			return null;
		}
		Rvlog.logger.info("Started createImageMask.");
		
		int outWidth 	= imgSource.getWidth();
		int outHeight 	= imgSource.getHeight();
		BitSet exisitingPoints = new BitSet( outWidth * outHeight );
		
		RvDepthPixel p = new RvDepthPixel( db.version(), 0.0 );
		
		int depthWidth = db.getWidth();
		int depthHeight= db.getHeight();
		
		// Loop through all of the DepthBuffer pixels and mark the matching image pixel and its neighbours
		for( int irow=0; irow<depthHeight; irow++ )
			for( int icol=0; icol<depthWidth; icol++ )
			{
				db.getPixel(icol, irow, p);
				if( RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality.filter(p.getPointQuality()))
				{
					// The depth pixel's column is turned into a 0..1 fraction of the depth width,
					// with getCA() added to the column index, and then scaled to the image width.
					// For example, depthWidth 2048, outWidth 8192, icol 100 and getCA() 0.5 give
					// fCol of about 0.04907 and c = 402.
					double fCol = (  p.getCA()+icol)/(double)depthWidth;
					double fRow = (  p.getRA()+irow)/(double)depthHeight;
					int c = (int)(fCol * outWidth );
					// Columns wrap around the panorama seam. c = 0 gives cm1 = outWidth-1, and c =
					// outWidth-1 gives cp1 = 0. Rows do not wrap; they are only clipped at the top
					// and bottom edges below.
					int cm1 = (c+outWidth - 1) % outWidth;
					int cp1 = (c+1) % (outWidth );
					int r = (int)(fRow * outHeight );
					int rm1 = r -1;
					int rp1 = r +1;
					
					// Each point marks a 3x3 neighbourhood. When the image is more than three
					// times wider than the depth buffer, some pixels are never marked and stay
					// masked. At a ratio of 4 with zero offsets, one column in four is painted
					// white.
					if( rm1>=0 ){							
						exisitingPoints.set(rm1 * outWidth + cm1); //point top left
						exisitingPoints.set(rm1 * outWidth + c); //top
						exisitingPoints.set(rm1 * outWidth + cp1); //top right
					}
					exisitingPoints.set(r * outWidth + cm1); //point left
					exisitingPoints.set(r * outWidth + c); //point base
					exisitingPoints.set(r * outWidth + cp1); //point right
					if( rp1< outHeight){ 
						exisitingPoints.set(rp1 * outWidth + cm1); //point btm left
						exisitingPoints.set(rp1 * outWidth + c); //btm
						exisitingPoints.set(rp1 * outWidth + cp1); //btm right
					}
				}
			}
		
		// -1 is 0xFFFFFFFF, which is white with full alpha.
		int colorMask = -1; // opaque white
		int[] data = new int[outWidth];
		BufferedImage out = new BufferedImage(outWidth, outHeight, imgSource.getType());
		for( int irow=0; irow < outHeight ; irow ++ ){
			imgSource.getRGB(0, irow, outWidth, 1, data, 0, outWidth);
			int startIdx = irow *  outWidth;
			for( int icol=0; icol < outWidth; icol++ ){
				if( !exisitingPoints.get(startIdx + icol) ){
					data[icol]=colorMask;
				}
			}			
			// write the entire line
			out.setRGB(0, irow, outWidth, 1, data, 0, outWidth);
		}

		Rvlog.logger.info("Finished createImageMask.");
		return out;
	}
		
	/**
	 * Create the image mask of this locator and save it.
	 * WARNING: VERY SLOW WRITE TO DISK IMAGE
	 * @param type mask type
	 * @param imgOrig the B&W or Color image
	 * @param db depth buffer of the locator
	 * @param extPhoto image format
	 * @return true if the mask exists after saving
	 */
	public boolean saveImageMask(LocImageType type, BufferedImage imgOrig, RvDepthBufferPano db, ImageFileExt extPhoto) throws IOException {
		BufferedImage imOutput = createImageMask(type, imgOrig, db, extPhoto );
		if( imOutput==null ){
			Rvlog.logger.error("Could not generate: "+type);
			return false;
		}
		ImageResource res = setResource(type, imOutput,extPhoto);
		return res.exists();
	}
	

	/**
	 * Update color and gray, low res and high res mask images from input image and depth buffer
	 * @return true if all masks were generated.
	 */
	public boolean generateMaskImages(IRvNotifProgress notif, BufferedImage imgRGBA, RvDepthBufferPano db, ImageFileExt extPhoto, AtomicInteger prog, float totalImages, AtomicInteger iRunning) throws IOException {
			if ( RvDepthBuffer.defaultDepthBufferFormat != RvDepthBuffer.DepthBufferVersion.FORMAT_V1 )
				return false;
			

			saveImageMask( LocImageType.HIGH_RES_COLOR_MASK , imgRGBA, db, extPhoto );
			if( notif!=null ) notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog);
			if( iRunning.get()!=2 ) return false;

			saveImageMask( LocImageType.Z_RES_COLOR_MASK , imgRGBA, db , extPhoto );
			if( notif!=null ) notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog);
			if( iRunning.get()!=2 ) return false;

			saveImageMask( LocImageType.HIGH_RES_BW_MASK, imgRGBA, db , extPhoto );
			if( notif!=null ) notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog);
			if( iRunning.get()!=2 ) return false;

			saveImageMask( LocImageType.Z_RES_BW_MASK , imgRGBA, db , extPhoto );
			if( notif!=null ) notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog);
			
			return true;
	}
	
	//======================
	// Persistence
	//=======================

	/** Interpret input tag and value to set the object specific content 
	 * @return true if the tag was handled*/
	@Override
	protected boolean setLocatorTag(String sTag, String sValue, int line) {
		if( super.setLocatorTag(sTag, sValue,line) )
			return true;

		String value = sValue.trim();
		try{
			switch( sTag.toLowerCase() ){
				case "depthbufferformat":		setDepthBufferFormat( RvUtil.valueOf(RvDepthBuffer.DepthBufferVersion.class, value, RvDepthBuffer.DepthBufferVersion.UNDEFINED) );	break;
				case "previousdepthbufferformat":setDepthBufferFormatPrevious( RvUtil.valueOf(RvDepthBuffer.DepthBufferVersion.class, value, RvDepthBuffer.DepthBufferVersion.UNDEFINED) );break;
				case "image prefix": 			setImageSlicePrefix ( value );break;
				case "image directory":			setImageDirectory( value );break;
				case "image margin":			setImageMargin(Integer.parseInt(value) );break;
				case "image longitude subdivision":			setNbSubdivLong(Integer.parseInt(value) );break;
				// UHD locators ignore the stored suffix and use an empty one, matching setSuffix.
				case "suffix grey":				setSuffixImageGray( getLocator().isUHD()?"":value );		break;
				case "suffix color":			setSuffixImageColor(getLocator().isUHD()?"":value );		break;
				case "suffix mask":				setSuffixImageMask(getLocator().isUHD()?"":value );			break;
				case "suffix dezoom":			setSuffixImageDezoom(value );																		break;
				case "pixel type":				setPixelType(Integer.parseInt(value));													break;
				case "nb slices":
					setNbSlices( Integer.parseInt(value) );		break;

				case "low reso reduction factor":
					m_lowResoReductionFactor = Integer.parseInt(value);							break;

					
				case "image block load mode":
					if(value!=null) {
						// Only the two canonical spellings are stored. Any other value is logged
						// and falls back to FROM RAM.
						if (value.equalsIgnoreCase("FROM DISK")) {setImageBlockMode("FROM DISK");				}
						else if (value.equalsIgnoreCase("FROM RAM")) {setImageBlockMode("FROM RAM");}
						else if (value!=null) {
							Rvlog.logger.error("Unknown image block load mode : " + value);
							setImageBlockMode("FROM RAM");}}
					break;
					

				default:
					return false;
			}
		}
		catch( NumberFormatException e ){
			if( line!=-1 )
				Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} at line {1}",getLocator().name(),line));
			else
				Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} in cache file",getLocator().name()));
			Rvlog.logger.error(MessageFormat.format(">>> {0} couldn't be parsed as number", value))  ;
			Rvlog.logger.error(">>> continuing, but please solve.") ;
			return false;
		}
		return true;
	}
	@Override
	public long getSizeOfTypeUncompressed(LocImageType type) {
		ImageResource depth = getResource(type, CacheOperation.NONE);
		return depth.sizeInRAM();
	}
	@Override
	protected long getFileSizeOfType(LocImageType typeHRDepth) {
		ImageResource res = getResource(typeHRDepth, CacheOperation.NONE);
		if( res.exists() ) return res.getFileSize();
		return 0;
	}

	/**
	 * Reformat depth buffer with data contained in Scrubber.
	 * @param callbackTextOut the function used to print output messages
	 * @param iBackup backup mode of the originals (0: no backup)
	 * @param fBrushRadius multiplier on pixels width/height to search for near by flattened point
	 * @return true if successfully wrote output to disk
	 */
	public boolean overwriteImageQuality(Path scrubberRootPath, String scrubberSuffix, Consumer<String> callbackTextOut, int iBackup, float fBrushRadius) {

		Path filename = getExistingImagePath(LocImageType.HIGH_RES_DEPTH);
		// The scrubber file is <root>/<locator name><suffix>.e57.
		Path scrubberPath = scrubberRootPath.resolve(getLocator().getName() + scrubberSuffix + ".e57");

		String sFilename = filename.toString();
		String sFilePathNoExt = sFilename.substring(0,sFilename.lastIndexOf('.'));
		File fileDepthBuffer = filename.toFile();
		String strExt = ImageFileExt.PNG.getDotExt();
		File fileScrubber = scrubberPath.toFile();
		String sError = "";
		BufferedImage imgDepthBuffer = null;
		try {
			if (iBackup > 0) { // make a back up first
				// The backup sits beside the original, so a/b/name.png is backed up as
				// a/b/name_NOF.png.
				File copyName = new File(sFilePathNoExt + "_NOF"  + strExt);
				RvUtilFile.ensureBackupExists(iBackup,fileDepthBuffer,copyName,callbackTextOut);
			}
			callbackTextOut.accept("Reading " + fileDepthBuffer.toString()+" ...");
			imgDepthBuffer = ImageIO.read(fileDepthBuffer);
		} catch (Exception ex) {
			callbackTextOut.accept("ERROR: Failed to backup or load:");
			Rvlog.logger.error(ex.getMessage()+"\n"+Rvlog.toString(ex));
			return false;
		}
		E57Reader reader = null;
		try	{
			callbackTextOut.accept("Reading scrubber: "+fileScrubber);
			reader = E57Reader.initReader(fileScrubber,true);
			reader.getDefaultPointsProto();
		} catch (Exception ex) {
			sError = "Failed to read scrubber file: "+fileScrubber;
			callbackTextOut.accept(sError);
			Rvlog.logger.error(ex.getMessage()+"\n"+Rvlog.toString(ex));
			return false;
		}
		try {
			Collection<E57Reader.PointsPrototype> protoList = reader.getAllPointsProto();
			if( protoList.size() != 1 )
			{
				callbackTextOut.accept("Attempting to load an E57 with more than just 1 proto: "+protoList.size());
				return false;
			}
			int iChunkSize = 1000000;
			IRvSpatialIndexingProvider indProvider = E57Converter.initReader(reader, s -> 0, iChunkSize);

			callbackTextOut.accept("Applying scrubber (flattening cloud) onto depth buffer...");
			// The image is converted to ARGB because the quality is written into the alpha
			// channel.
			imgDepthBuffer = RvUtilImage.convertToARGB(imgDepthBuffer);
			if (!RvUtilImage.overwriteOneChannelGPU(imgDepthBuffer, indProvider, iChunkSize, RvUtilImage.CHANNEL.ALPHA, RvDepthBuffer.DepthBufferPointQuality.CLEANED, fBrushRadius)) {
				callbackTextOut.accept("Failed to overwrite buffer with points.");
				return false;
			}

			callbackTextOut.accept("Saving " + sFilename);
			RvUtilImage.saveImage(imgDepthBuffer, sFilename, ImageFileExt.PNG);
			callbackTextOut.accept("  Generating Z and Z2...");
			generateZZ2forLocator(imgDepthBuffer);
			RvDepthBufferPano db = RvDepthBufferPano.create(imgDepthBuffer,RvDepthBuffer.defaultDepthBufferFormat);
			updateMaskImages(db, ImageFileExt.JPG, "_NOF");
			return true;
		} catch (Exception ex) {
			sError = "DBCleaner: Failed to save ouput.";
			callbackTextOut.accept(sError);
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
			return false;
		}
	}

	@Override
	protected boolean ensureWriteable() {
		Path imPath = getPathSource();
		return RvUtilFile.ensureFolderExists(imPath);
	}

	@Override
	protected errorCodes doDemolitionNow( IRvNotifProgress notif) {
		RvDepthBufferPano db=null;
		try{		
			db =  getBestDemoDB(true);
			if( db==null) {
				notif.addError("Depth buffers (thus demolitions) are disabled.");

				notif.fail("No depth info.");
				return errorCodes.UNPREPARED;
			}
			notif.accept(10.f, "");
		}catch(Exception e){
			notif.addError("Unable to load depth-buffer of panoramic locator "+getLocator().name());
			notif.fail("Failed to load depth.");
			return errorCodes.SKIPPED;
		}
		IRvNotifProgress notifSub = notif.createSub((fProg,s) ->{
			// Demolition progress is mapped onto the 10-100 range that remains after the depth
			// load. 0 becomes 10, 50 becomes 55 and 100 becomes 100. A null progress is passed on
			// as null.
			Float fProgNew = fProg==null?null:10+0.9f*fProg;
			notif.accept(fProgNew, s);
		});
		return getDemoInfo().demoFromOctree( db, notifSub );
	}

	@Override
	protected void createDemoInfo() {
		m_projector = new RvDemolisher(this);
	}


	@Deprecated public void setCleanDemo(){
	}

	/**
	 * The patch folder is deleted before every resource is flushed, so nothing cached from the
	 * deleted files remains. Panels are refreshed last.
	 */
	@Override public void clearPatches(boolean bDemoInfoToo){
		Path pathPatchDE = getPathPatches();
		if( pathPatchDE!=null ) RvUtilFile.deleteDirNotSymLinks(pathPatchDE,true);
		applyAll( CacheOperation.FLUSH);
		if( getDemoInfo()!=null && bDemoInfoToo )
			getDemoInfo().clearPatches(false);

		showShaderPatches(false);
	}
	
	/** @return the folder where flattened 
	 * images for this locator are going */
	@Override
	@Nullable
	public Path getPathPatches() {
		RvProject projRelated = getLocator().getRelatedProject();
		return (projRelated==null)?null:projRelated.generateProjectDirForLoc(RvSiteStructurePov.PublicationStatus.PATCH).resolve( getLocatorName() );
	}
	/**
	 * Does nothing without active panels. DISABLED and DEMO_HQ_FLATTEN clear the patches and
	 * refresh the panels. DEMO_PATCH uses the Z-res patches, preferring color over gray and
	 * passing missing ones as null.
	 */
	public void showShaderPatches(boolean bCalcVisibility){
		List<RvPanelPointOfView> povs = getLocator().getActivePovPanels();
		if( povs.isEmpty() )
			return;

		Rvlog.logger.debug("showShaderPatches: "+getLocatorName());
		RvDemoManager.OctreeProjectionType projType = RvDemoManager.getInstance().getActiveCampProjType();
		switch( projType ) {
			case DISABLED:
			case DEMO_HQ_FLATTEN: {
				updateShaderPatches(null, null, null, false );


				for ( RvPanel pov1 : povs) {

					if( pov1 instanceof RvPanelPointOfView ) {
						RvPanelPointOfView p = (RvPanelPointOfView) pov1;
						p.refreshImageType( false,false);
					}
				}
				break;
			}
			case DEMO_PATCH: {
				LocImageType typeImage = getFirstType(LocImageType.Z_RES_COLOR_PATCH, LocImageType.Z_RES_BW_PATCH);
				ImageResource resImgPatchZ = (typeImage == null) ? null : getResource(typeImage);
				ImageResource resDbPatchZ = getResource(LocImageType.Z_RES_DEPTH_PATCH);

				BufferedImage imgMaskZ = (getDemoInfo()==null||getDemoInfo().getMaskPatchZ() == null) ? null : getDemoInfo().getMaskPatchZ().tryToLoadNow();

				updateShaderPatches(imgMaskZ, (resImgPatchZ == null || !resImgPatchZ.exists()) ? null : resImgPatchZ, (resDbPatchZ == null || !resDbPatchZ.exists()) ? null : resDbPatchZ, bCalcVisibility);
				break;
			}
			default: {
				Rvlog.logger.error("Cannot show shader patches for " + projType);
			}
		}
	}
	
	private void updateShaderPatches(BufferedImage imgMask, ImageResource imgColor, ImageResource imgDepth, boolean bCalcVisibility){
		for ( RvPanelPointOfView panel : getLocator().getActivePovPanels()) {
			panel.patchMaskIsUpdated( getLocator() , this, getDemoInfo() ,bCalcVisibility );
		}
	}

	public void setMaskZPatch(BufferedImage maskZPatch){
		updateShaderPatches( maskZPatch, null, null,false);
	}

	public  Path getUserLocIMG(@Nullable Path subDir){
		Path pathUserLocRoot = getPathUserLocRoot(subDir);	
		return (pathUserLocRoot==null)?null:pathUserLocRoot.resolve("IMG");
	}

	@Override
	@Deprecated
	public int getFullResoImageWidth() {
		int imageWidth = 0;
		if (getLocator().isUHD()) {
			imageWidth = (RvPanoResourcePack.UHD_IMAGE_BLOCK_SIZE - 2*imageMargin()) * getNumCols();
		} else {
			ImageResource res = getResource(LocImageType.HIGH_RES_BW,CacheOperation.NONE);
			int imageWidthIncludingMargin = res.getWidth();
			imageWidth = imageWidthIncludingMargin;
		}
		return imageWidth;
	}
	
	public boolean applyRotationToImages() {
		try {
			// Negative angles are shifted once by 2π. -π/2 becomes 3π/2, which is a fraction of
			// 0.75, while inputs below -2π stay negative.
			double rotationRadian = getLocator().imageDeltaRotation();
			if( rotationRadian <0)
				rotationRadian = 2*Math.PI + rotationRadian; // translate to the standard trigonometric circle. 
			
			double rotationPercentage = rotationRadian / (2*Math.PI);
			
			applyRotationToImages(rotationPercentage, getLocatorName()); 	
		}
		catch (IOException e) {
			Rvlog.logger.error("error in correctImages for locator "+ getLocatorName() );
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
		return true;
	}

	/** Rotates the source images, regenerates the masks and the Z images.
	 * @param rotationPercentBetween0and1 : The percent of rotation to be applied.. value should be between 0 and 1!
	 */
	protected boolean applyRotationToImages(double rotationPercentBetween0and1 , String sName) throws IOException {
		LocImageType[] listMasks = {LocImageType.HIGH_RES_COLOR_MASK, LocImageType.Z_RES_COLOR_MASK, LocImageType.HIGH_RES_BW_MASK, LocImageType.Z_RES_BW_MASK};
		ImageFileExt imgType = ImageFileExt.JPG;
		
		File fileColorDest = generateImagePath(LocImageType.HIGH_RES_COLOR,imgType).toFile();
		File fileBWDest = generateImagePath(LocImageType.HIGH_RES_BW,imgType).toFile();
		File fileDBDest = generateImagePath(LocImageType.HIGH_RES_DEPTH,ImageFileExt.PNG).toFile();
		
		
		BufferedImage imageColor_Orig = getImageNow(LocImageType.HIGH_RES_COLOR);
		BufferedImage imageBW_Orig = getImageNow(LocImageType.HIGH_RES_BW);
		BufferedImage imageDB_Orig = getImageNow(LocImageType.HIGH_RES_DEPTH);			
		BufferedImage imageColor_Rotate = null;
		BufferedImage imageBW_Rotate = null;
		BufferedImage imageDB_Rotate = null;
		
		if( imageColor_Orig != null) {
			imageColor_Rotate = RvUtilImage.createRotatedImageAtPosition( imageColor_Orig, rotationPercentBetween0and1);
		}		
		if( imageBW_Orig != null) {
			imageBW_Rotate = RvUtilImage.createRotatedImageAtPosition( imageBW_Orig, rotationPercentBetween0and1);
		}		
		if( imageDB_Orig != null) {
			imageDB_Rotate = RvUtilImage.createRotatedImageAtPosition( imageDB_Orig, rotationPercentBetween0and1);
		}		
		
		if (imageColor_Rotate != null)	RvUtilImage.saveImage(imageColor_Rotate, fileColorDest, imgType);
		if (imageBW_Rotate != null)		RvUtilImage.saveImage( imageBW_Rotate, fileBWDest, imgType);
		if (imageDB_Rotate != null) 	{
			RvUtilImage.saveImage(imageDB_Rotate, fileDBDest,ImageFileExt.PNG);
			generateZZ2forLocator(imageDB_Rotate); // calculate the Z and the Z2 from the rotated image
		}
		
		for( LocImageType type : listMasks ) {
			BufferedImage srcImage =  ( type.getMode() == RvLocator.ImageMode.GRAY ? imageBW_Rotate : imageColor_Rotate );
			if( srcImage == null ) continue;
			
			BufferedImage image =  createImageMask( type, srcImage );
			File dest = getExistingImagePath(type).toFile();
			if (!RvUtilImage.saveImage(image, dest,ImageFileExt.find(dest))){
				throw new IOException("couldn't save "+dest.toString());
			}
		}
			
		// Update the Z images as well
		if( imageColor_Rotate!= null ) {
		fileColorDest = generateImagePath(LocImageType.Z_RES_COLOR, imgType).toFile();
		// The Z images always end at 2048x1024, whatever the source aspect. Sizes are stepped down
		// through 8192x4096 (for sources wider than 8192) and 4096x2048. For example, a width of
		// 10000 passes through all three sizes.
		if(imageColor_Rotate.getWidth()>8192) imageColor_Rotate = RvUtilImage.getResizedImage(imageColor_Rotate, 8192, 4096);
		imageColor_Rotate = RvUtilImage.getResizedImage(imageColor_Rotate, 4096, 2048);
		imageColor_Rotate = RvUtilImage.getResizedImage(imageColor_Rotate, 2048, 1024);
		RvUtilImage.saveImage(imageColor_Rotate, fileColorDest, imgType);
		}
		else Rvlog.logger.error("no color for locator "+ sName );

		if( imageBW_Rotate!= null ) {
		fileBWDest = generateImagePath( LocImageType.Z_RES_BW,imgType).toFile();
		if(imageBW_Rotate.getWidth()>8192) imageBW_Rotate = RvUtilImage.getResizedImage(imageBW_Rotate, 8192, 4096);
		imageBW_Rotate = RvUtilImage.getResizedImage(imageBW_Rotate, 4096, 2048);
		imageBW_Rotate = RvUtilImage.getResizedImage(imageBW_Rotate, 2048, 1024);
		RvUtilImage.saveImage(imageBW_Rotate, fileBWDest, imgType);
		}
		else Rvlog.logger.error("no B&W for locator "+ sName );
		
		Rvlog.logger.info( "Rotation done for locator "+sName );
		return true;
	}
	
	public boolean updateMaskImages() throws IOException {
		
		ImageDescriptor desc = getBestDepthBufferDes(false).getLarge();
		ImageResource res = getManager().getImage( desc );
		
		RvDepthBufferPano db = RvDepthBufferPano.create( res.tryToLoadNow(), RvDepthBuffer.defaultDepthBufferFormat);
		if (db != null) {
			if (updateMaskImages( db,ImageFileExt.JPG, null)) {
				return true;
			}
		}
		return false; 
	}

	/** Update mask from depth buffer
	 * @param db panoramic depth projection
	 * @param extPhoto image format
	 * @param sBackupSuffix null don't backup. Add the specified suffix to backed up types of images
	 * @return success
	 * @throws IOException
	 */
	public boolean updateMaskImages(RvDepthBufferPano db, ImageFileExt extPhoto, String sBackupSuffix) throws IOException {
		if ( RvDepthBuffer.defaultDepthBufferFormat != RvDepthBuffer.DepthBufferVersion.FORMAT_V1 )
			return false;
		
		ImageResource resColor = getResource(LocImageType.HIGH_RES_COLOR);
		BufferedImage imageColor = (resColor.exists())?resColor.tryToLoadNow():null;
		
		ImageResource resBW = getResource(LocImageType.HIGH_RES_BW);
		BufferedImage imageBW = (resBW.exists())?resBW.tryToLoadNow():null;
		
		if (imageBW == null && imageColor == null) {
			Rvlog.logger.error("couldn't create masks, both BW and color source are missing");
			return false;
		}
		
		LocImageType[] listMasks = {LocImageType.HIGH_RES_COLOR_MASK, LocImageType.Z_RES_COLOR_MASK, LocImageType.HIGH_RES_BW_MASK, LocImageType.Z_RES_BW_MASK};
		for( LocImageType type : listMasks ) {
			// backup files so a single quick backup exists
			if (!RvUtil.isNullOrEmpty(sBackupSuffix))
				ensureBackupExists(type, extPhoto, sBackupSuffix);

			//only update mask if source exists (specified type)
			if( 
				(type.getMode() != RvLocator.ImageMode.GRAY 	|| imageBW != null)
			 && (type.getMode() != RvLocator.ImageMode.COLOR	|| imageColor != null)
				){

				BufferedImage srcImage =  ( type.getMode() == RvLocator.ImageMode.GRAY ? imageBW : imageColor );
				if( srcImage != null ) {
					if (!saveImageMask(type, srcImage, db,extPhoto)){
						Rvlog.logger.error("could not create mask for type "+type.toString()+" for locator "+getLocatorName()); 
					}
				}
				else Rvlog.logger.error("couldn't load "+type.toString()+" for locator : "+getLocatorName()); 
			}
		}
			
		Rvlog.logger.info(  "Updated mask Image done for locator "+getLocatorName() ); 
		return true;
	}

	/** Ensure a backup copy of the specified image file exists, named with the specified suffix.
	 * @param type
	 * @param extPhoto
	 * @param sBackupSuffix
	 * @throws IOException
	 */
	private void ensureBackupExists(LocImageType type, ImageFileExt extPhoto, String sBackupSuffix) throws IOException {
		String sBackupName 	= generateImageFileName(type, sBackupSuffix, extPhoto);
		File fileOrig 		= generateImagePath(   type, extPhoto).toFile();
		File fileBackup 	= getPathSource().resolve(sBackupName).toFile();
		RvUtilFile.ensureBackupExists(1, fileOrig, fileBackup, null);
	}

	/**
	 * Masks are rebuilt first. The Z color and gray images are then regenerated from the high-res
	 * ones. The temporary owner keeps each high-res image held until it is freed just after use.
	 */
	public void correctImages() throws IOException {
		ImageFileExt extImg = ImageFileExt.JPG;
		IOwner<Object> owner = IOwner.garbageLinked(extImg);
		ImageResource resColorOrig = getResource(LocImageType.HIGH_RES_COLOR).addOwner(owner);
		ImageResource resGrayOrig = getResource(LocImageType.HIGH_RES_BW).addOwner(owner);
		
		updateMaskImages();
		if( resColorOrig.exists() ) {
			saveImage(LocImageType.Z_RES_COLOR, resColorOrig.tryToLoadNow(), extImg);
		}
		else Rvlog.logger.error("no color for locator "+ getLocatorName());
		resColorOrig.freeFrom(owner);
		
		// Update the Z images as well
		if( resGrayOrig.exists() ) {
			saveImage(LocImageType.Z_RES_BW, resGrayOrig.tryToLoadNow(), extImg);
		}
		else Rvlog.logger.error("no B&W for locator "+ getLocatorName());
		resGrayOrig.freeFrom(owner);
	}
	
	/** @return the limit latitude angle for specified type */
	double getLattitudeMinAngleRadian(LocImageType type) {
		double lattitudeMinAngleRadian = -0.4* Math.PI; // default value if no image is found
		if (isLimitLattitudeUserDefined())
			return getLimitLattitude();
		
		BufferedImage imgPanoLR = getLowResPano(type).getIfReady();
		if (imgPanoLR == null) {
			return lattitudeMinAngleRadian;
		}
		
		lattitudeMinAngleRadian = calculateLimitLattitudeAngleRadian( imgPanoLR );
		
		if( Double.isNaN(lattitudeMinAngleRadian) ) {
			lattitudeMinAngleRadian = getLimitLattitude();
		}else {
		//keep a margin to avoid vertical drawing artefacts:
			lattitudeMinAngleRadian = Math.min( lattitudeMinAngleRadian, -0.25*Math.PI );
			lattitudeMinAngleRadian = Math.max( lattitudeMinAngleRadian, -0.4*Math.PI );
			setUserDefinedLimitLatitude(lattitudeMinAngleRadian);
		}
		return lattitudeMinAngleRadian;
	}

	@Override
	protected String inspect() {
		StringBuilder str = new StringBuilder();		
		 walkResources(locImageType ->{
						ImageResource res = getResource(locImageType);
						if( res != null ){
							str.append( locImageType ).append("\t").append(res.toString()).append("\n");
						}
							return true;
						});
		return str.toString();
	}
	
	@Override protected CompletableFuture<Boolean> loadPatchesFromFolder() {
		Path folderUserLocRoot = getPathUserLocRoot(RvDemolisher.PATCH_SUBDIR);
		Path folderImg = getUserLocIMG(RvDemolisher.PATCH_SUBDIR);
		CompletableFuture<Boolean> cf = new CompletableFuture<>();

		// A missing patch folder counts as success, with nothing loaded.
		if( !folderUserLocRoot.toFile().exists() || !folderImg.toFile().exists() ){
			cf.complete(true);
			return cf;
		}
		// Existing patch resources are freed first, so the preloads below read the folder's files
		// instead of cached copies.
		deletePatchResources();
		ImageResource resImagePatch = getResource(LocImageType.Z_RES_COLOR_PATCH, CacheOperation.PRELOAD );
		ImageResource rDBPatchZ = getResource(LocImageType.Z_RES_DEPTH_PATCH, CacheOperation.PRELOAD );
		AtomicBoolean bImg = new AtomicBoolean();
		AtomicBoolean bDb = new AtomicBoolean();
		// Whichever load finishes second completes the future, because each callback first sets
		// its own flag and then checks the other. The result is true only when both data are
		// present and ready. If both callbacks see both flags, the second complete call has no
		// effect.
		resImagePatch.addOwner(this).loadAsync().thenAccept( d ->{ bImg.set(true);  if( bDb.get() )  cf.complete( d!=null && rDBPatchZ.isReady() );} );
		rDBPatchZ.addOwner(this).loadAsync().thenAccept( d ->{ bDb.set(true);  if( bImg.get() )  cf.complete( getResource(LocImageType.Z_RES_COLOR_PATCH).isReady() && d!=null );} );
		return cf;
	}

	public void setDimsOrig(Dimension dimsOrig) { m_dimsOrig = dimsOrig;}
	public void setDims(Dimension dims) {m_dims = dims; }
	
	/**
	 * Precise picking uses the best ready depth buffer; otherwise the picking depth type is used.
	 * The direction is moved to depth space to find the pixel, and points are queried at that
	 * single pixel with the current requested quality. Returns null when nothing is found.
	 */
	@Override
	public IRvMutableSpatialIndexingRecord getRecord(Vectors.Vector3d direction, List<RegionContainer> insideVolumes, IRvRegion.IntersectMode intersectMode, List<RegionContainer> outsideVolumes, Predicate<IRvSpatialIndexingRecord> layerPredicate) {
		// get depth buffer
		
		boolean bPrecisePicking = RvGraphicalSettings.isPrecisePicking();
		
		RvDepthBufferPano db = (bPrecisePicking ? getBestDepthBufferNow(true) : getDepthBuffer(LocImageType.getDepthPicking(),false));
		
		if(db==null) {
			Rvlog.logger.error("Depth resource not available!");
			return null;
		}
		
		BufferedImage img = db.getData();
		
		if(img==null) {
			Rvlog.logger.error("Depth buffer image not available!");
			return null;
		}
		
		Matrices.Mat4d matDataToDepth = getLocator().matDataToDepth();
		
		Matrices.Mat4d matDepthToData = getLocator().matDepthToData();
		
		// get rgb buffer (cannot use the one from the depth buffer, because it doesn't have the notion of R, G, B)
		ImageResource colorBuffer = getResource(bPrecisePicking ? LocImageType.HIGH_RES_COLOR : LocImageType.Z_RES_COLOR);
		BufferedImage srcImgBuffer = colorBuffer.getIfReady();
		
		if(srcImgBuffer==null) {
			ImageResource intensityBuffer = getResource(bPrecisePicking ? LocImageType.HIGH_RES_BW : LocImageType.Z_RES_BW);
			srcImgBuffer = intensityBuffer.getIfReady();
		}
		
		Vectors.Vector3d dirLocal = new Vectors.Vector3d(direction);
		if(matDataToDepth!=null)
			matDataToDepth.transform(dirLocal);
		
		//get dimension of buffer (w, h)
		int depthW = img.getWidth();
		int depthH = img.getHeight();		
		
		// calculate coords within the depth buffer
		Points.Point2d sphericalCoords = getLocator().getSphericalCoordinates(dirLocal, 0);
		Points.Point2d depthBufferCoords = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(sphericalCoords, depthW, depthH);
		int iColDB = (int)depthBufferCoords.x;
		int iRowDB = (int)depthBufferCoords.y;
		
		// query db
		
		List<Points.Point3d> pointsFoundInThatDirection = db.getPoints(matDepthToData, iColDB, iRowDB, RvAppState.getCurrent().getCurrentRequestedPointQuality());
		
		if(RvUtil.isNullOrEmpty(pointsFoundInThatDirection))
			return null;
		
		Predicate<IRvSpatialIndexingRecord> pointPredicate = RvClippingManager.getPointPredicate(insideVolumes, outsideVolumes, intersectMode, layerPredicate, null);
		
		if(pointPredicate!=null) {
			Rvlog.logger.debug("WARNING : predicate is not being processed yet");
		}
		
		// get ray :
		Points.Point3d closestPointToAxis = RvUtilPointCloud.getAngularClosestPoint(pointsFoundInThatDirection, getLocator().getRelatedProject(),
				getLocator().getCenter(), // start
				RvUtilGeom.additionne(getLocator().getCenter(), direction) // end
				, getLocator().getRelatedProject()
				);
		
		if(closestPointToAxis==null)
			return null;

		
		int argbToConsider = 0;
		
		if(srcImgBuffer!=null) {
			// calc direction to current closest point
			int panoW = srcImgBuffer.getWidth();
			int panoH = srcImgBuffer.getHeight();
			
			Vectors.Vector3d closestPointDirLocal = RvUtilGeom.vecteurUnitaire(getLocator().getCenter(), closestPointToAxis);
			if(matDataToDepth!=null)
				matDataToDepth.transform(closestPointDirLocal);
			
			Points.Point2d closestPointSphericalCoords = getLocator().getSphericalCoordinates(closestPointDirLocal, 0);
			Points.Point2d imageCoord = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(closestPointSphericalCoords, panoW, panoH);
			
			// The modulo keeps a coordinate equal to the width or height inside the image. For
			// example, x 4096.0 on a 4096-wide image reads column 0.
			argbToConsider = srcImgBuffer.getRGB(((int)imageCoord.x) %panoW , ((int)imageCoord.y)%panoH);
		}
		
		IRvMutableSpatialIndexingRecord closestRecord = new IRvMutableSpatialIndexingRecord.ColoredCoord3D();
		closestRecord.setCoord(closestPointToAxis);
		closestRecord.setColorRGB(argbToConsider);
		
		return closestRecord;
	}

	/**
	 * The direction is used as given, with no data-to-depth transform. Returns 0 when neither a
	 * color nor a gray image is ready.
	 */
	public int getRGB(Vectors.Vector3d direction, boolean bPrecisePicking) {
		// get rgb buffer (cannot use the one from the depth buffer, because it doesn't have the notion of R, G, B)
		ImageResource colorBuffer = getResource(bPrecisePicking ? LocImageType.HIGH_RES_COLOR : LocImageType.Z_RES_COLOR);
		BufferedImage srcImgBuffer = colorBuffer.getIfReady();
		
		if(srcImgBuffer==null) {
			ImageResource intensityBuffer = getResource(bPrecisePicking ? LocImageType.HIGH_RES_BW : LocImageType.Z_RES_BW);
			srcImgBuffer = intensityBuffer.getIfReady();
		}
		
		if(srcImgBuffer==null) {
			return 0;
		}
		
		Points.Point2d sphericalCoord = getLocator().getSphericalCoordinates(direction, 0);
		int panoW = srcImgBuffer.getWidth();
		int panoH = srcImgBuffer.getHeight();
		
		Points.Point2d imageCoord = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(sphericalCoord, panoW, panoH);
		
		return srcImgBuffer.getRGB(((int)imageCoord.x) %panoW , ((int)imageCoord.y)%panoH);
		
	}

	@Override
	public double calculateLimitLattitudeAngleRadian(LocImageType bestImageTypeByMode) {
		BufferedImage imgPano = getImageNow(bestImageTypeByMode);
		return calculateLimitLattitudeAngleRadian(imgPano);
	}
	
	/**
	 * Scan the rows from the bottom for the first one with more than 20% of non-dark pixels.
	 * @param imgPano: an image to test. Can be the BlackAndWhite or the Color image.
	 * @return the limit latitude angle in radians
	 */
	private static double calculateLimitLattitudeAngleRadian( BufferedImage imgPano) {
		if( imgPano==null ) throw new IllegalArgumentException("input image buffer is null!");
		int W = imgPano.getWidth();
		
		double lattitudeMinAngleRadian = -0.4* Math.PI;
		int H = imgPano.getHeight();
		int Hutil = H;
		
		for (int iRow = H-1; iRow >= 0; iRow--) {
			boolean bStop = false;
			int nbRealInfoPixelsThisRow = 0;
			for (int iCol = 0; iCol < W; iCol++) {
				int rgb = imgPano.getRGB(iCol, iRow);
				int alpha = ((rgb >> 24) & 0xFF);
				int red = ((rgb >> 16) & 0xFF);
				int green = ((rgb >> 8) & 0xFF);
				int blue = (rgb & 0xFF);
				// A pixel counts as empty when red, green and blue are all below 6. Alpha does not
				// take part.
				if (red < 6 && green < 6 && blue < 6) continue; // near black pixels are considered empty
				nbRealInfoPixelsThisRow++;
				if (nbRealInfoPixelsThisRow > 0.20f * W) {
					bStop = true;
					break;
				}
			}
			if(bStop){
				// The usable height includes the qualifying row. For H 1024 and row 921, Hutil is
				// 922, which gives an angle of about -0.4004π.
				Hutil = iRow + 1;
				break;
			}
		}
		lattitudeMinAngleRadian = getLimitLattitude(H, Hutil);
		return lattitudeMinAngleRadian;
	}

	/**
	 * On TOP of the normal step of generating/projecting the depth buffer : Filters line of points skiming the surfaces & points with color mask values outside [colMin..colMax]
	 * @param isSkimFilteringRequested run the skim filter on GPU
	 * @param textAreaLog
	 * @param depthBuffVersion the data format version to write in. Affects alpha value saved for depth buffer pixels.
	 * @param colMin points whose color mask components are all below this are filtered
	 * @param colMax points whose color mask components are all above this are filtered
	 * @return true if successful
	 */
	@Override
	public boolean filtrerPointsRasantsOuLimiteCouleur(boolean isSkimFilteringRequested, float distanceDeReference, float gradiantNormRatioWrtCurrDistance_MaxValueAllowed, float gradiantThresholdPower, Consumer<String> textAreaLog, RvDepthBuffer.DepthBufferVersion depthBuffVersion, int colMin, int colMax) {
		boolean bSuccess = false;
		String imgDir = getImageDirectory();
		Path filename = getPathLocFile();
		Path dirFullIMG = filename.getParent().resolve(imgDir);
		String sName  = generateImageFileName(LocImageType.HIGH_RES_DEPTH,"_NOF",ImageFileExt.PNG);
		Path pathImage = getPathSource();
		File depthFileNOF = pathImage.resolve(sName).toFile();
		File depthFile = generateImagePath(LocImageType.HIGH_RES_DEPTH, ImageFileExt.PNG).toFile();
		// The rename happens only when no _NOF copy exists yet. Once it is done, the plain file is
		// regenerated by this method and the _NOF file keeps the original.
		if (!depthFileNOF.exists()) {	depthFile.renameTo(depthFileNOF); }
		
		sName  = generateImageFileName(LocImageType.HIGH_RES_COLOR_MASK,"_NOF",ImageFileExt.JPG);
		File ColMaskfile_NOF = pathImage.resolve(sName).toFile();
		File ColMaskfile = generateImagePath(LocImageType.HIGH_RES_COLOR_MASK, ImageFileExt.JPG).toFile();
		if (ColMaskfile.exists() && !ColMaskfile_NOF.exists()) {
			ColMaskfile.renameTo(ColMaskfile_NOF);
		}
		BufferedImage ColMaskBufferNOF = null;
		
		sName  = generateImageFileName(LocImageType.HIGH_RES_BW_MASK,"_NOF",ImageFileExt.JPG);
		File fileBWMaskNOF = pathImage.resolve(sName).toFile();
		File fileBWMask = generateImagePath(LocImageType.HIGH_RES_BW_MASK, ImageFileExt.JPG).toFile();
		if (fileBWMask.exists() && !fileBWMaskNOF.exists()) {
			fileBWMask.renameTo(fileBWMaskNOF);
		}
		BufferedImage BWMaskBufferNOF = null;
		
		try {
			String str = "filtering "+getLocator().name()+": ";
			Rvlog.logger.debug( str );
			if (textAreaLog != null)
				textAreaLog.accept(str);
			long starttime = System.nanoTime();
			long starttimeMilli = (Calendar.getInstance()).getTimeInMillis();
			
			
			BufferedImage imgDepth = ImageIO.read(depthFileNOF);
			BWMaskBufferNOF = ImageIO.read(fileBWMaskNOF);
			if (imgDepth == null || BWMaskBufferNOF == null) {
				if (imgDepth == null)	Rvlog.logger.info("depth buffer does not exist ("+depthFileNOF	+")");
				if (BWMaskBufferNOF == null) Rvlog.logger.info("Black and White image Mask does not exist ("+fileBWMaskNOF	+")");
				return false;
			}
			if( imgDepth.getType() != BufferedImage.TYPE_INT_ARGB )
				imgDepth = RvUtilImage.convertToARGB(imgDepth);
			
			// The result is a separate copy, so the alpha rewrite below does not alter imgDepth,
			// whose backing array was copied to the GPU input.
			BufferedImage resultImgDepth = RvUtilImage.clone(imgDepth);

			if( BWMaskBufferNOF.getType() != BufferedImage.TYPE_INT_ARGB && BWMaskBufferNOF.getType() != BufferedImage.TYPE_INT_RGB)
				BWMaskBufferNOF = RvUtilImage.convertToRGB(BWMaskBufferNOF);
			
			if (ColMaskfile_NOF.exists()) {
				ColMaskBufferNOF = ImageIO.read(ColMaskfile_NOF);
				if( ColMaskBufferNOF.getType() != BufferedImage.TYPE_INT_ARGB && ColMaskBufferNOF.getType() != BufferedImage.TYPE_INT_RGB)
					ColMaskBufferNOF = RvUtilImage.convertToRGB(ColMaskBufferNOF);
			}
			
			int depthW = imgDepth.getWidth();
			int depthH = imgDepth.getHeight();
			int imageMargin = imageMargin();
			int imageWidthIncludingMargin = BWMaskBufferNOF.getWidth();
			int imageH = BWMaskBufferNOF.getHeight();
			
			//INITIALIZE GPU Program
			RvGPUManager hGPUManager = RvGPUManager.getInstance();
			// Returning here leaves the originals already renamed to their _NOF names.
			CLProgram program = hGPUManager.compileProgram("EliminatePoints");
			if( program==null )
				return false;
			bSuccess = true;
			
			// There is one flag int per depth pixel and one per image pixel, including the margin.
			// For a 4096x2048 depth buffer that is 8,388,608 flags. The depth data travels as four
			// unsigned chars per pixel, which is the ARGB int.
			RvGPUManager.RvBuffer<IntBuffer> depthFlags = hGPUManager.createIntBuffer(depthW*depthH ,RvKernel.CLType.CL_INT  ,1,CLMemory.Mem.WRITE_ONLY);							
			RvGPUManager.RvBuffer<IntBuffer> imgFlags   = hGPUManager.createIntBuffer(imageWidthIncludingMargin*imageH ,RvKernel.CLType.CL_INT  ,1,CLMemory.Mem.WRITE_ONLY);							
			RvGPUManager.RvBuffer<IntBuffer> depthBuff  = hGPUManager.createIntBuffer(depthW*depthH ,RvKernel.CLType.CL_UCHAR,4,CLMemory.Mem.READ_ONLY);							
			// The cast relies on the image being TYPE_INT_ARGB, which the conversion above
			// guarantees. That type is backed by a DataBufferInt.
			DataBufferInt dataBuffInt = (DataBufferInt)(imgDepth.getRaster().getDataBuffer());

			// The position is reset before and after the bulk put, so the copy starts at index 0
			// and the later send reads the whole buffer.
			depthBuff.getBuffer().position(0);
			depthBuff.getBuffer().put(dataBuffInt.getData());
			depthBuff.getBuffer().position(0);
			
			// The skim filter runs twice. Pixels flagged by the first pass are zeroed in the
			// input, and the kernel then runs again on the cleaned buffer. Flags left after the
			// second pass are the ones used below.
			if(isSkimFilteringRequested) {
				RvKernel kernel = hGPUManager.getKernel("identifiePointsRasants_Col_Row");
				int globalWorkSize = hGPUManager.correctGlobalSize(kernel, depthW*depthH);
				try {
					kernel.rewind();
					kernel.putArg(depthBuff);
					kernel.putArg(depthFlags);
					kernel.putArg(imgFlags);
					kernel.putArg(depthW);
					kernel.putArg(depthH);
					kernel.putArg(imageWidthIncludingMargin);
					kernel.putArg(imageH);
					kernel.putArg(imageMargin);
					
					kernel.putArg(gradiantNormRatioWrtCurrDistance_MaxValueAllowed);	//skim_grad_max
					kernel.putArg(gradiantThresholdPower); //skim_grad_normdown_pow
					kernel.putArg(distanceDeReference); //skim_dist0
					
					if( !hGPUManager.sendBuffer(depthBuff, true) ) throw new Exception("sendBuffer depthBuff failed.");
					kernel.runKernel(0, globalWorkSize, 0);
					if( !hGPUManager.receiveBuffer(depthFlags, true) || !hGPUManager.receiveBuffer(imgFlags, true) ) throw new Exception("receiveBuffer depthFlags failed.");
				} catch (Exception e) {
					Rvlog.logger.error(  "error in GPU Kernel iteration1 : " );
					Rvlog.logger.error( Rvlog.toString(e) );
					bSuccess = false;
				}	//END Kernel
				
				IntBuffer intBuff = depthFlags.getBuffer();
				for( int ind=0; ind<depthW*depthH; ind++ ) {
					if( intBuff.get(ind)==1 ){
						depthBuff.getBuffer().position(ind);
						depthBuff.getBuffer().put(0); // reset flagged pixel to transparent
					}			
				}
				
				// The single puts above leave the position just after the last flagged index.
				// Rewinding makes the second send start from pixel 0.
				depthBuff.getBuffer().rewind();
				try {
					// FILTER STEP 2 - run again on the cleaned buffer
					kernel.rewind();
					kernel.putArg(depthBuff);
					kernel.putArg(depthFlags);
					kernel.putArg(imgFlags);
					kernel.putArg(depthW);
					kernel.putArg(depthH);
					kernel.putArg(imageWidthIncludingMargin);
					kernel.putArg(imageH);
					kernel.putArg(imageMargin);
					
					kernel.putArg(gradiantNormRatioWrtCurrDistance_MaxValueAllowed);	//skim_grad_max
					kernel.putArg(gradiantThresholdPower); //skim_grad_normdown_pow
					kernel.putArg(distanceDeReference); //skim_dist0
					hGPUManager.sendBuffer(depthBuff, true);
					kernel.runKernel(0, globalWorkSize, 0);
					kernel.finish();
					hGPUManager.receiveBuffer(depthFlags, true);
					hGPUManager.receiveBuffer(imgFlags, true);
				} catch (Exception e) {
					Rvlog.logger.error(  "error in GPU Kernel itération2 : " );
					Rvlog.logger.error( Rvlog.toString(e) );
					bSuccess = false;
				}	//END Kernel
			}
			RvDepthBufferPano db = RvDepthBufferPano.create( resultImgDepth,RvDepthBuffer.defaultDepthBufferFormat );		
			Points.Point3d  P = new Points.Point3d();
			
			int nbpointsFiltered = 0;

			// look first if we should filter
			if( ColMaskBufferNOF!=null && (colMin>0 || colMax<255) )
				for (int i = 0; i < depthW*depthH ; i++) {
				// Splits the linear index into row and column. With depthW 4096, i = 10000 gives
				// row 2 and column 1808.
				int iDepthRow = i / depthW; 
				int iDepthCol = i - iDepthRow*depthW;
				
				if( db.getCoordinates(null, iDepthCol,iDepthRow, RvDepthBuffer.DepthBufferPointQuality.octreeFilterPointQuality , P )) {
					//get image related value for x and y
					Points.Point2i imgColRow = RvUtilPano.srcColRow2destColRow_Panoramic(iDepthCol, iDepthRow, 0, depthW, imageMargin, imageWidthIncludingMargin );
					int iCol = imgColRow.x;
					int iRow = imgColRow.y;
						//=====================================
						//	color thresholds filter
						//	store masks info back in resource
						//=====================================
					int rgb = ColMaskBufferNOF.getRGB(iCol, iRow);
					int red = RvColorHelper.getRed(rgb);
					int green = RvColorHelper.getGreen(rgb);
					int blue = RvColorHelper.getBlue(rgb);
					
					// A point is filtered only when all three channels are below colMin, or all
					// three are above colMax. With colMin 10, (5,8,9) is filtered and (5,8,12) is
					// kept.
					if ( (red < colMin && green < colMin && blue < colMin ) ||
						 (red > colMax && green > colMax && blue > colMax ))
					{
						depthFlags.getBuffer().position(i);
						depthFlags.getBuffer().put(1);
						imgFlags.getBuffer().position(iRow*imageWidthIncludingMargin+iCol );
						imgFlags.getBuffer().put(1);
					}
				}
			}
		
			//==============================
			//	combine original and depth color
			//==============================
			IntBuffer intBuff = depthFlags.getBuffer();
			//Clean up depth buffer 
			for (int i=0; i<depthW*depthH; i++ )
			{
				//GET DEPTH BUFFER BASE COLOURS
				int iRow = i / depthW; 
				int iCol = i - iRow*depthW;
				int depthValueInt = resultImgDepth.getRGB(iCol, iRow);
				
				int compA = depthValueInt >> 24 & 0xFF;
				int compR = depthValueInt >> 16 & 0xFF;
				int compG = depthValueInt >> 8  & 0xFF;
				int compB = depthValueInt       & 0xFF;
				
				//CALC NEW DEPTH COLOUR (Filtered)
	
				int compA_corr = RvDepthBuffer.DepthBufferPointQuality.STANDARD.getVal( depthBuffVersion );
	
				if(intBuff.get(i) == 1 ) {
					compA_corr = RvDepthBuffer.DepthBufferPointQuality.SKIM.getVal( depthBuffVersion );//filtered point
					nbpointsFiltered++;
				}

				// RGB is kept and only the alpha byte changes.
				resultImgDepth.setRGB(iCol, iRow,   compA_corr<<24|compR<<16|compG<<8|compB);
			}	//END get Depth Buffer color

			RvUtilImage.saveImage(resultImgDepth, depthFile.toString(), ImageFileExt.PNG); // Save full resolution depth buffer
			// The small depth buffers are named after the high-res depth PNG path.
			RvDepthBufferPanoHelper.createSmallPanoramicDepthBuffers(db,getDepthBufferPath(null, RvLocator.ImageFormat.DEPTH, CanvasDimensions.ORIG));
			
			// ======================================
			// FILTER STEP 3. Write the Flagged in the mask images
			// ======================================
			generateMasks(imgFlags,BWMaskBufferNOF, ColMaskBufferNOF, fileBWMask, ColMaskfile, dirFullIMG);
			
			RvDepthBuffer.DepthBufferVersion depthBufferFormat = getDepthBufferFormat();
			if(depthBufferFormat==null)
				depthBufferFormat = RvDepthBuffer.DepthBufferVersion.UNDEFINED;
			// Records the format the file had before filtering, with UNDEFINED when none is known,
			// and then the format now written.
			getLocator().Update_Locator_Tag("PREVIOUSDEPTHBUFFERFORMAT", depthBufferFormat.toString());
			getLocator().Update_Locator_Tag("DEPTHBUFFERFORMAT", RvDepthBuffer.defaultDepthBufferFormat.toString());
				
			//Updates the Locator to allow the recall of filtered settings used
			Date dt = new Date();
			// The tag value has the form "yyyyMMdd_HHmmss; filtered N;
			// (distance/gradMax/gradPower)".
			String fdt = new SimpleDateFormat("yyyyMMdd_HHmmss").format(dt);
			String details = distanceDeReference+"/"+gradiantNormRatioWrtCurrDistance_MaxValueAllowed+"/"+gradiantThresholdPower;
			str = fdt+"; filtered "+nbpointsFiltered+"; ("+details+")";
			getLocator().Update_Locator_Tag("FILTERED_SKIM", str);
			
			hGPUManager.release();
			
			RvUtilDate.nanoelapsed( starttime, System.nanoTime());
			String timeSpan_seconds  = RvUtilDate.getTimeSpan_seconds(starttimeMilli);
			Rvlog.logger.info( "processed in "+ timeSpan_seconds );
			if (textAreaLog != null)
				textAreaLog.accept(" done in "+ timeSpan_seconds  );
			
			starttime = System.nanoTime();

		} catch (Throwable e) {
			Rvlog.logger.error(  "error writing images : " );
			Rvlog.logger.error( Rvlog.toString(e) );
			bSuccess = false;
			RvGPUManager.getInstance().release();
		}
		
		return bSuccess;
	}
	
	/**
	 * Flagged pixels are set to 0x00FF0000, which is red with zero alpha. Each mask is saved in
	 * full size under the given file and also as a Z version in the directory, named with the
	 * slice prefix plus the mode and mask suffixes. The color mask is skipped when there is no
	 * color _NOF mask.
	 */
	private void generateMasks(RvGPUManager.RvBuffer<IntBuffer> imgFlags, BufferedImage BWMaskBufferNOF, BufferedImage ColMaskBufferNOF,
								File fileBWMask,File ColMaskfile,Path directory){
		String prefix;
		IntBuffer intBuff = imgFlags.getBuffer();		
		int imageH = BWMaskBufferNOF.getHeight();
		int imageWidthIncludingMargin = BWMaskBufferNOF.getWidth(); 
		for( int ind=0; ind<imageWidthIncludingMargin*imageH; ind++ ) {	 //set flagged pixels of the masks to red
			int iRow = ind / imageWidthIncludingMargin; 
			int iCol = ind - iRow*imageWidthIncludingMargin;
				if( intBuff.get(ind)==1 ){
					BWMaskBufferNOF.setRGB(iCol, iRow, 0x00FF0000 );
					if( ColMaskBufferNOF!=null )
						ColMaskBufferNOF.setRGB(iCol, iRow, 0x00FF0000 );
				}			
			}
		
		String imagePrefix = getImageSlicePrefix();
		Rvlog.logger.info("Saving BW mask images... ");
		RvUtilImage.saveImage( BWMaskBufferNOF, fileBWMask.toString(),ImageFileExt.JPG);
		prefix = imagePrefix+RvLocator.ImageFormat.GRAY.getSuffix() +RvLocator.ImageFormat.MASK.getSuffix(); 
		RvUtilImage.createPanoramicImage_Z(BWMaskBufferNOF, directory, prefix, 0);
		
		if( ColMaskBufferNOF!=null ) {
			Rvlog.logger.info("Saving color mask images... ");
			RvUtilImage.saveImage( ColMaskBufferNOF, ColMaskfile.toString(),ImageFileExt.JPG);
			prefix = imagePrefix+RvLocator.ImageFormat.COLOR.getSuffix()+RvLocator.ImageFormat.MASK.getSuffix(); 
			RvUtilImage.createPanoramicImage_Z(ColMaskBufferNOF, directory, prefix, 0);
		}
		
	}

	@Override
	public boolean hasDepthBuffer(){
		ImageResource res = getResource(LocImageType.HIGH_RES_DEPTH, CacheOperation.NONE);
		if( res!=null && res.exists() ) return true;
		res = getResource(LocImageType.getDepthRender(), CacheOperation.NONE);
		if( res!=null && res.exists() ) return true;
		return false;
	
	}

	/** @return the size of the specified existing images (height * width * pixel size) */
	@Override
	protected long getByteSize(LocImageType[] aTypes) {
		long iBytes = 0;
		for ( LocImageType type : aTypes){
			ImageResource res = getResource(type);
			if( res != null && res.exists() ){
				BufferedImage img = res.tryToLoadNow();
				if( img!=null )
					iBytes+=(long)img.getHeight() * img.getWidth() * img.getColorModel().getPixelSize() / Byte.SIZE;
			}
		}
			return iBytes;
	}
	

	/** @return path of the folder where the images of this locator are found */
	@Nullable public Path getPathSource(){
		return getLocator().getPathRootDir().resolve(m_imageDirectory);
	}
	
	@Nullable
	@Override 
	public LocatorSourceDescriptor describe(@Nullable LocImageType locImageType){
		
		if( locImageType ==null ) return null;
		
		if( locImageType instanceof LocResourceKey ) {
			if( locImageType.isMipMapSub() ){
				LocResourceKey key = (LocResourceKey) locImageType;
				return	new MipmapLegacyDescriptor(this, describe(key.toLocImageType()), key.col(), key.row());
			}
		}
		
		RvProject project = RvUtil.defaultIfNull( getLocator() , RvLocator::getRelatedProject,null);
		if( project !=null && project.isLocatorDataSource() ){
			return project.describeSource(getLocator(), locImageType, getMode());
		}

		return super.describe(locImageType);
		
	}
	
	/**
	 * Only ORIG types check for the large version.
	 */
	public ImageDescriptor describeCheckLarge(@Nullable LocImageType locImageType){
		boolean bChecklarge = locImageType.getCanvasDim()==CanvasDimensions.ORIG;
		return ImageDescriptor.create(describe(locImageType),ImageResource.AcceptedMode.ANY,null,bChecklarge);
	}

	@Override
	public Stream<LocatorSourceDescriptor> descriptors(@NotNull LocImageType forType){
		if( forType.isMipMapMulti() ){
			if( forType.isRegularColor() )
				return mipMaps(forType).filter(Objects::nonNull);
			else
				return Stream.empty();
		}else{
			return Stream.of(describe(forType)).filter(Objects::nonNull);
		}
	}

	/**
	 * Non-UHD locators have no blocks. Index s maps to col s%iCols and row s/iCols, so with 8
	 * columns and 4 rows, s = 13 is col 5, row 1, out of 32 descriptors.
	 */
	private Stream<LocatorSourceDescriptor> mipMaps(@NotNull LocImageType forType) {
		if( !isUHD() )
			return Stream.empty();
					
		int iCols = getNumCols();
		int iRows = getNumRows();
		
		IntFunction<LocatorSourceDescriptor> mapper = s -> 
					describe(new LocResourceKey(forType, s%iCols, s/iCols ));

		return IntStream.range(0, iCols*iRows).mapToObj( mapper );
	}

	@Override
	public String imageDirectory() { return IMAGE_SLICES_DIR;}

	@Nullable
	public Path pathImageSlices() {
		Path pathLocRoot = getLocator().getPathRootDir();
		if( pathLocRoot==null )	return null;
		return pathLocRoot.resolve(IMAGE_SLICES_DIR);
	}
	
	/**
	 * UHD checks only the Z color image. Other locators need the high-res gray or the high-res
	 * color image.
	 */
	@Override
	public boolean hasImage() {
		if( isUHD() ){
			LocatorSourceDescriptor desc = describe(LocImageType.Z_RES_COLOR);
			ImageResource res = getResource(desc);
			return res.exists();
		}else{
			if( !getResource(describe(LocImageType.HIGH_RES_BW)).exists() && !getResource(describe(LocImageType.HIGH_RES_COLOR)).exists() ) return false;
		}
		return true;
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return getLocator().getAllPropertiesStream();
	}
	
	@Override
	public String contextDependentType() {
		return "Pano Pack";
	}

	/** Operation to do right after having written the image slices. */
	public void onFinishedWriting() {
		try { Thread.sleep(1000); } catch (InterruptedException e) { Rvlog.logger.error(Rvlog.toString(e));	}

		showShaderPatches(false);
	}

}
