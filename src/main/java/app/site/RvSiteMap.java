/*
 * Wraps the plan image of one site level as two managed image resources, a full-size one and a
 * reduced "Z" one, and turns them into textured Java 3D tiles placed through a map geo-reference.
 * The constructor resolves the image path and the project, then asks the project to describe each
 * resource with this object as owner. launchLoadingTasks sets the flag that stillNeedsData reports
 * and starts asynchronous loads. When no Z file exists, it loads the full image and writes a
 * downscaled copy once the image arrives. getShapeBG then builds a pickable group whose tile
 * children are attached only after their image has finished loading.
 */
package app.site;

import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.QuadArray;
import org.jogamp.vecmath.Point3i;
import org.jogamp.vecmath.TexCoord2f;

import resource.HashableRectangle;
import resource.IOwner;
import resource.ImageResource;
import resource.Resource;
import resource.ResourceManager;
import resource.StreamDescriptor;
import resource.TextureResource;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.georef.RvMapGeoRef;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

/**
 * As an IOwner, this object is queried through stillNeedsData, which reflects only the flag set by
 * launchLoadingTasks and cleared by deallocate.
 */
public class RvSiteMap implements IOwner<Image>{
	/**
	 * Side length in pixels of the square texture tiles the plan is cut into; tiles on the right
	 * and bottom edges can be smaller.
	 */
	public static final int CANONIC_BLOC_SIZE = 2048;
	/**
	 * An image with both sides at or below this size gets no reduced copy; for larger images it is
	 * also the longer side of the copy that is made.
	 */
	private static final int IMAGE_MAX_SIZE_FOR_IMMEDIATE_USE = 1024;
	private RvMapGeoRef m_mapGeoRef;
	private final Path m_pathMapImage;
	private final ImageResource m_planeMapBuffer, m_planeMapBufferZ;
	private RvSiteStructureNode m_nodeSiteLevel;

	public Path getPathMapImage() {
		return m_pathMapImage;
	}
	
	private RvMetadataSet m_metadataSet = new RvMetadataSet();
	/**
	 * Size of the full-resolution floor image as the project reports it, used to scale tile
	 * positions of the reduced image back to full-size pixels; stays null when there is no
	 * project.
	 */
	private Dimension m_fullImgDimensions;
	private boolean m_needsData;

	public RvMetadataSet getMetadataSet() {
		return m_metadataSet;
	}

	public ImageResource image() {
		return m_planeMapBuffer;
	}
	
	public boolean hasImage() {
		// False when the buffer is null, otherwise whatever exists reports.
		return RvUtil.defaultIfNull(m_planeMapBuffer, ImageResource::exists, false);
	}
	
	public boolean hasImageReady() {
		// True as soon as either resolution is ready, so a caller may have only the reduced image
		// at that point.
		return RvUtil.defaultIfNull(m_planeMapBuffer, ImageResource::isReady, false)
		|| RvUtil.defaultIfNull(m_planeMapBufferZ, ImageResource::isReady, false);
	}

	public int width() {
		// Falls back to 512 when there is no buffer; height does the same.
		return RvUtil.defaultIfNull(m_planeMapBuffer, ImageResource::getWidth, 512);
	}

	public int height() {
		return RvUtil.defaultIfNull(m_planeMapBuffer, ImageResource::getHeight, 512);
	}

	public double getPixelsPerMeter() {
		// Falls back to 1.0 pixel per meter when no geo-reference is set.
		return RvUtil.defaultIfNull(m_mapGeoRef, RvMapGeoRef::mapPixelsPerMeter, 1.0);
	}

	public RvSiteMap(RvSiteStructureNode nodeSiteLevel, RvMapGeoRef mapGeo) {
		m_mapGeoRef = mapGeo;
		m_nodeSiteLevel = nodeSiteLevel;
		// The path is null when mapGeo is null.
		m_pathMapImage = computePath(m_mapGeoRef, m_nodeSiteLevel);
		
		RvProject project = RvUtil.defaultIfNull(nodeSiteLevel, l -> l.getRelatedProject(), null);

		if (project != null) {
			//TODO async computing
			m_fullImgDimensions = project.getFullFloorDimensions(m_pathMapImage);	
		}
		
		// Both resources are requested even when the Z file is absent; launchLoadingTasks checks
		// exists to choose which one to load.
		m_planeMapBuffer = computeResoure(false,project);
		m_planeMapBufferZ = computeResoure(true,project);
	}
	
	public static Path computePath(RvMapGeoRef mapGeoRef, RvSiteStructureNode nodeSiteLevel) {
		if(mapGeoRef != null) {
			return mapGeoRef.computePath(nodeSiteLevel);
		}
		return null;
	}
	
	private ImageResource computeResoure(boolean bUseMiniature, RvProject project) {
		if(project == null) {
			// Without a project, an error placeholder is returned rather than null.
			return ImageResource.GetError();
		}
		StreamDescriptor source = project.describe(this, bUseMiniature);
		// Registering this map as owner lets the resource manager consult stillNeedsData.
		return ResourceManager.DEFAULT.getImage(source).addOwner(this);
	}

	public RvSiteStructureNode getNodeSiteLevel() {
		return m_nodeSiteLevel;
	}

	public RvProject getRelatedProject() {
		return getNodeSiteLevel()==null?null:getNodeSiteLevel().getRelatedProject();
	}

	public void launchLoadingTasks() {
		m_needsData = true;
		// A stored reduced image takes priority: both resolutions are loaded and nothing is
		// generated.
		if(m_planeMapBufferZ != null && m_planeMapBufferZ.exists()) {
			m_planeMapBufferZ.loadAsync();
			if(m_planeMapBuffer != null) {
				m_planeMapBuffer.loadAsync();
			}
		}else if(m_planeMapBuffer != null && m_planeMapBuffer.exists()) {
			Path filePath = m_planeMapBuffer.getFilePath();
			boolean bCrypted;
			if(filePath != null) {
				bCrypted = ImageFileExt.find(filePath).isCrypted();
			}else {
				// no file path known: assume the map is crypted
				bCrypted = true;
			}
			m_planeMapBuffer
			.loadAsync()
			.thenAccept(image -> createImageZ(image,null,bCrypted));
		}
	}

	/**
	 * Reads only the image dimensions first, so a small image is rejected before it is decoded;
	 * otherwise the image is loaded synchronously and the reduced copy is written next to the
	 * source file.
	 */
	@Nullable
	public File createImageZ(Path pathImage) {
		Point3i dims = RvUtilImage.getImageSizeDepth(pathImage.toFile());
		if(dims.x <= IMAGE_MAX_SIZE_FOR_IMMEDIATE_USE
		&& dims.y <= IMAGE_MAX_SIZE_FOR_IMMEDIATE_USE) {
			return null;
		}
		
		BufferedImage img = ResourceManager.DEFAULT.getImage(pathImage).tryToLoadNow();
		boolean bCrypted = ImageFileExt.find(pathImage).isCrypted();
		return createImageZ(img,pathImage.getParent(),bCrypted);
	}

	/**
	 * Scales the image so its longer side becomes 1024 while keeping the aspect ratio; for 4000 by
	 * 3000, unitW is 1.0 and unitH is 0.75, giving 1024 by 768. Returns the written file, or null
	 * for a null or small image.
	 */
	@Nullable
	private File createImageZ(BufferedImage image, Path pathParent, boolean bCrypted) {
		if(image == null) {
			return null;
		}
		
		int w = image.getWidth();
		int h = image.getHeight();
		
		if(w <= IMAGE_MAX_SIZE_FOR_IMMEDIATE_USE
		&& h <= IMAGE_MAX_SIZE_FOR_IMMEDIATE_USE) {
			return null;
		}
		
		int maxSize = Math.max(w,h);
		float unitW = w/((float)maxSize);
		float unitH = h/((float)maxSize);
		
		int wZ = (int)(unitW * IMAGE_MAX_SIZE_FOR_IMMEDIATE_USE);
		int hZ = (int)(unitH * IMAGE_MAX_SIZE_FOR_IMMEDIATE_USE);
		
		BufferedImage imgZ = RvUtilImage.getResizedImage(image, wZ, hZ);
		if(pathParent == null) {
			IRvProject project = RvProjectManager.getRelatedProject(m_nodeSiteLevel);
			// This is the same folder that getMapZinDataOrDE searches as its second choice.
			pathParent = Paths.get(project.getDEDirectory(), "SITE_LEVELS");
			RvUtilFile.ensureFolderExists(pathParent);
		}

		String mapFileNameZ = m_mapGeoRef.mapFileNameZ();
		if(bCrypted) {
			// A crypted map is saved under a name that RvUtilImage derives from the Z file name,
			// and the save format is then picked from that derived name.
			mapFileNameZ = RvUtilImage.getObfuscatedImFileName(m_mapGeoRef.mapFileNameZ());
		}
		Path imagePath = pathParent.resolve(mapFileNameZ);
		File fileZ = imagePath.toFile();
		
		RvUtilImage.saveImage(imgZ, fileZ,ImageFileExt.find(mapFileNameZ));
		return fileZ;
	}

	/**
	 * Looks for the reduced image first in the site level's own folder, then under SITE_LEVELS in
	 * the project's DE directory; returns null if the file has no name or is found in neither
	 * place.
	 */
	@Nullable
	public Path getMapZinDataOrDE() {
		String mapFilenameZ = m_mapGeoRef.mapFileNameZ();
		Path path = null;
		if(mapFilenameZ == null) {
			return null;
		}
		Path planeMapPath = m_nodeSiteLevel.path();
		path = planeMapPath.resolve(mapFilenameZ);

		if(path.toFile().exists()) {
			return path;
		}
		String deDirectory = RvProjectManager.getRelatedProject(m_nodeSiteLevel).getDEDirectory();
		path = Paths.get(deDirectory,"SITE_LEVELS",m_mapGeoRef.mapFileNameZ());
		if(path.toFile().exists()) {
			return path;
		}

		return null;
	}

	public void deallocate() {
		// Only the ownership flag changes; the resources themselves are left to the resource
		// manager.
		m_needsData = false;
	}

	public Points.Point3d getCoordinates(double pixelX, double pixelY, double altitude) {
		return getCoordinates(pixelX, pixelY, altitude,m_mapGeoRef);
	}
	
	/**
	 * Pixel positions go through the geo-reference and the y component is then replaced, so y is
	 * the vertical axis in the resulting coordinates.
	 */
	@NotNull
	public static Points.Point3d getCoordinates(double pixelX, double pixelY, double altitude, @NotNull RvMapGeoRef mapGeoRef) {
		Points.Point3d pt = mapGeoRef.getCoordinates(pixelX, pixelY);
		pt.y = altitude;
		return pt;
	}

	/**
	 * Uses the geo-reference passed in, not this map's own, and refreshes its transforms before
	 * converting.
	 */
	@NotNull
	public Points.Point2d getPixelCoordinates(Points.Point3d pMotor, RvMapGeoRef mapGeoRef) {
		mapGeoRef.computeMotorPixelTransforms(false);
		Points.Point2d ptPixelMap = mapGeoRef.motorToPixel(pMotor);
		return ptPixelMap;
	}

	/**
	 * Detaches previousBG and returns the new group at once, still empty. Its tiles are built on
	 * another thread after the image loads, and only then is the group added to parent.
	 */
	private static BranchGroup createBranchGroup(ImageResource planeMapBuffer, Canvas3D canvas, double planeImageAltitude, RvMapGeoRef mapGeoRef, BranchGroup previousBG, BranchGroup parent, Dimension fullImgDimensions) {
		int canonicBlocSize = CANONIC_BLOC_SIZE;
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		if(previousBG != null) {
			previousBG.detach();
		}
		
		// A missing image yields an empty group that is never added to parent.
		if (planeMapBuffer == null || planeMapBuffer.exists()==false) return bg;
		
		planeMapBuffer
		.loadAsync()
		.thenAcceptAsync(image -> {
			int totalW;
			if(fullImgDimensions != null) {
				totalW = fullImgDimensions.width;
			} else {
				totalW = image.getWidth();
			}
			planeMapBuffer.loadAsync();
			int imgW = image.getWidth();
			int imgH = image.getHeight();

			// Maps pixels of the loaded image to pixels of the full-size image. For a 1024-wide Z
			// image and a full width of 8192, the factor is 8.0; without fullImgDimensions it is
			// 1.0.
			double scaleFactor = ((double)totalW)/(double)imgW;
			double nbBlocsWDbl = imgW / (double) canonicBlocSize;
			double nbBlocsHDbl = imgH / (double) canonicBlocSize;
			
			// Rounds up so that a partial tile covers the remainder; a width of 5000 gives 3
			// columns, the last one 904 wide.
			int nbBlocsW = (int) Math.ceil(nbBlocsWDbl);
			int nbBlocsH = (int) Math.ceil(nbBlocsHDbl);

			try {
				for(int iW = 0; iW<nbBlocsW; iW++) {
					int iColPivot = iW*canonicBlocSize;
					double currXinFullSizeImg = iColPivot * scaleFactor;
					// the last bloc takes the remainder of the image width
					int blocW;
					if(iW < nbBlocsW -1) {
						blocW = canonicBlocSize;	
					}else {
						blocW = imgW - iColPivot;
					}
					double blocWinFullSizeImg = blocW * scaleFactor;

					for(int iH = 0; iH<nbBlocsH; iH++) {
						int iRowPivot = iH*canonicBlocSize;
						double currYinFullSizeImg = iRowPivot * scaleFactor;
						
						int blocH;
						if(iH < nbBlocsH -1) {
							blocH = canonicBlocSize;
						}else {
							blocH = imgH - iRowPivot;
						}
						double blocHinFullSizeImg = blocH * scaleFactor;

						QuadArray aQuad = new QuadArray(4, QuadArray.COORDINATES | QuadArray.NORMALS | QuadArray.TEXTURE_COORDINATE_2);

						// Corners run from index 3 at the tile's top-left pixel round to index 0
						// at its bottom-left, all in full-size pixel units at the given altitude.
						aQuad.setCoordinate(3, getCoordinates(currXinFullSizeImg, currYinFullSizeImg, planeImageAltitude, mapGeoRef));
						aQuad.setCoordinate(2, getCoordinates(currXinFullSizeImg + blocWinFullSizeImg, currYinFullSizeImg, planeImageAltitude, mapGeoRef));
						aQuad.setCoordinate(1, getCoordinates(currXinFullSizeImg + blocWinFullSizeImg, currYinFullSizeImg + blocHinFullSizeImg, planeImageAltitude, mapGeoRef));
						aQuad.setCoordinate(0, getCoordinates(currXinFullSizeImg, currYinFullSizeImg + blocHinFullSizeImg, planeImageAltitude, mapGeoRef));

						// Texture V is 1 at the tile's top pixel row and 0 at its bottom, which
						// flips image rows into texture space.
						aQuad.setTextureCoordinate(0, 3, new TexCoord2f(0f, 1f)); // U,V
						aQuad.setTextureCoordinate(0, 2, new TexCoord2f(1f, 1f)); // U,V
						aQuad.setTextureCoordinate(0, 1, new TexCoord2f(1f, 0f)); // U,V
						aQuad.setTextureCoordinate(0, 0, new TexCoord2f(0f, 0f)); // U,V

						HashableRectangle rect = new HashableRectangle(iColPivot, iRowPivot, blocW,blocH);
						// Each tile's texture is the sub-rectangle of the loaded image in its own
						// pixels, not the scaled ones.
						TextureResource blockRes = ResourceManager.DEFAULT.getTexture(planeMapBuffer, rect);
						ManagedShape shpManaged = new ManagedShape(aQuad, blockRes, canvas);
						bg.addChild(shpManaged);
					}
				}
			}catch(Exception e) {
				// An exception stops any further tiles, but the group is still added to parent
				// with the tiles made so far.
				Rvlog.logger.error("error in createBG");
				Rvlog.logger.error(Rvlog.toString(e));
			}
		})
		.thenAccept(v -> {
			parent.addChild(bg);
		});
		return bg;
	}

	public BranchGroup getShapeBG(double planeImageAltitude, Canvas3D canvas) {
		BranchGroup theGroup = new BranchGroup();
		theGroup.setPickable(true);
		theGroup.setCapability(BranchGroup.ALLOW_DETACH);
		theGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		theGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		
		// Storing this map as user data lets a pick on the group lead back to it.
		theGroup.setUserData(this);

		try {
			BranchGroup bg = null;

			if(m_planeMapBufferZ != null) {
				// The reduced image sits 0.1 below the full one and is scaled by
				// m_fullImgDimensions so that it covers the same area.
				bg = createBranchGroup(m_planeMapBufferZ, canvas, planeImageAltitude - 0.1, m_mapGeoRef, null, theGroup,m_fullImgDimensions);
			}

			// The full-image group gets the Z group as previousBG, which createBranchGroup
			// detaches right away; this group is placed at the exact altitude with a scale of 1.
			createBranchGroup(m_planeMapBuffer, canvas, planeImageAltitude, m_mapGeoRef, bg, theGroup,null);

		} catch (Exception e1) {
			Rvlog.logger.error("error in getShapeBG");
			Rvlog.logger.error(Rvlog.toString(e1));
		}

		return theGroup;
	}

	public String getDocID() {
		return m_mapGeoRef.getDocId();
	}

	/**
	 * Gives the same answer for any resource, since it depends only on the flag.
	 */
	@Override
	public boolean stillNeedsData(Resource<? extends Image> resource) {
		return m_needsData;
	}
}
