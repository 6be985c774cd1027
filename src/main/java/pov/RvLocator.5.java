package pov;
import app.deitem.RvDEItem;
import app.site.RvSiteStructurePov;

import demolition.RvDemoManager;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javafx.util.Pair;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import octree.RvPointCloud;
import pov.panoramic.RvDemolisher;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvUtilPano;
import pov.panoramic.errorCodes;

import resource.CacheOperation;
import resource.IOwner;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.HyperPath;
import util.RvFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;
import util.picking.CanvasDimensions;

public class RvLocator extends RvPointCloud {

	public enum VersionDate {
		MSL("01.11.2022"),
		DEFAULT("13.07.2015");

		String dateStr;

		public String getDateStr() {
			return dateStr;
		}

		/**
		 * Dashes and slashes become dots, and the first constant whose date starts with the result
		 * is returned. "01-11" and "01/11/2022" give MSL, because MSL is declared before DEFAULT
		 * and is checked first. Null, empty or unmatched input gives DEFAULT.
		 */
		static VersionDate fromString(String str) {
			if (RvUtil.isNullOrEmpty(str))
				return DEFAULT;
			str = str.replace("-", ".");
			str = str.replace("/", ".");
			for (VersionDate value : values()) {
				if (value.getDateStr().startsWith(str))
					return value;
			}
			return DEFAULT;
		}

		VersionDate(String str) {
			dateStr = str;
		}
	}
	
	private String m_docId = "ID-UNKNOWN";
	@NotNull
	private String m_name;


	private VersionDate m_versiondate = VersionDate.DEFAULT;

	private String m_pointCloudDirectory;

	private String m_pointCloudSlicePrefix;

	@NotNull
	private Matrices.Mat4d m_matDepthToData = RvMatrixTransformation.getIdentity4d();

	@NotNull
	private Matrices.Mat4d m_matDataToDepth = RvMatrixTransformation.getIdentity4d();
	
	/**
	 * The same spherical direction is mapped into both grids, so the panorama pixel and the depth
	 * pixel correspond even when the two resolutions differ.
	 */
	public Pair<Points.Point2d, Points.Point2d> getPairCoordinates(Points.Point3d PinLocSys, int panoW, int panoH,
			int depthW, int depthH) {
		Vectors.Vector3d directionInLocSys = RvUtilGeom.vecteurUnitaire(getCenter(), PinLocSys);
		Points.Point2d sphericalCoords = getSphericalCoordinates(directionInLocSys, 0);

		Points.Point2d imageCoord = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(sphericalCoords, panoW, panoH);
		Points.Point2d depthBufferCoords = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(sphericalCoords, depthW, depthH);

		Pair<Points.Point2d, Points.Point2d> imageAndDepthCoordinates = new Pair<>(imageCoord, depthBufferCoords);
		return imageAndDepthCoordinates;
	}
	@Deprecated
	private RvSiteStructurePov m_siteStructurePov = null;

	private Date m_dateCreation = new Date();

	private boolean m_georefValue = true;

	private String m_acquisitionKey = "";

	@Deprecated
	private RvLocator m_standardVersion = null;
	@Deprecated
	private RvLocator m_highResoVersion = null;

	private final Set<IOwner<?>> m_ownersLocator = new HashSet<>();

	public Points.Point3d getRelativeCoordinates(Points.Point3d absoluteCoord) {
		return getRelativeCoordinates(absoluteCoord.x, absoluteCoord.y, absoluteCoord.z);
	}

	public Points.Point3f getRelativeCoordinates(Points.Point3f absoluteCoord) {
		Points.Point3f relativeCoord = new Points.Point3f(absoluteCoord.x, absoluteCoord.y, absoluteCoord.z);
		toRelativeCoordinates(relativeCoord);
		return relativeCoord;
	}

	public Points.Point3d getRelativeCoordinates(double absoluteX, double absoluteY, double absoluteZ) {
		Points.Point3d relativeCoord = new Points.Point3d(absoluteX, absoluteY, absoluteZ);
		toRelativeCoordinates(relativeCoord);
		return relativeCoord;
	}

	/**
	 * Only the 3x3 rotation part of m_matDataToDepth is applied, after the center is subtracted,
	 * so any translation in the matrix is ignored. With identity matrices and center (10,0,0), the
	 * absolute point (12,3,5) becomes (2,3,5) and is then stored as (-2,5,3).
	 */
	public void toRelativeCoordinates(Points.Point3d absoluteCoordToRelativeCoord) {
		Points.Point3d p = getCenter();

		double globalVx = absoluteCoordToRelativeCoord.x - p.x;
		double globalVy = absoluteCoordToRelativeCoord.y - p.y;
		double globalVz = absoluteCoordToRelativeCoord.z - p.z;
		
		double localVx =  m_matDataToDepth.m00 * globalVx + m_matDataToDepth.m01 * globalVy
				+ m_matDataToDepth.m02 * globalVz;
		double localVy =  m_matDataToDepth.m10 * globalVx + m_matDataToDepth.m11 * globalVy
				+ m_matDataToDepth.m12 * globalVz;
		double localVz =  m_matDataToDepth.m20 * globalVx + m_matDataToDepth.m21 * globalVy
				+ m_matDataToDepth.m22 * globalVz;
		
		// passage en coordoonées projective OpenGL
		// en `local` ou autre, x est inversé, y et z permutés.
		
		absoluteCoordToRelativeCoord.set(-localVx, localVz, localVy);
	}

	/**
	 * Float twin of the double version; the arithmetic runs in double and is narrowed to float
	 * only when the result is stored, so keep both bodies in step.
	 */
	public void toRelativeCoordinates(Points.Point3f absoluteCoordToRelativeCoord) 
	{
		Points.Point3d p = getCenter();

		double globalVx = absoluteCoordToRelativeCoord.x - p.x;
		double globalVy = absoluteCoordToRelativeCoord.y - p.y;
		double globalVz = absoluteCoordToRelativeCoord.z - p.z;
		
		double localVx =  m_matDataToDepth.m00 * globalVx + m_matDataToDepth.m01 * globalVy
				+ m_matDataToDepth.m02 * globalVz;
		double localVy =  m_matDataToDepth.m10 * globalVx + m_matDataToDepth.m11 * globalVy
				+ m_matDataToDepth.m12 * globalVz;
		double localVz =  m_matDataToDepth.m20 * globalVx + m_matDataToDepth.m21 * globalVy
				+ m_matDataToDepth.m22 * globalVz;
		

		// passage en coordoonées projective OpenGL
		// en `local` ou autre, x est inversé, y et z permutés.
		
		absoluteCoordToRelativeCoord.set(-(float) localVx, (float) localVz, (float) localVy);
	}

	/**
	 * This is the inverse of toRelativeCoordinates only while the rotation in m_matDepthToData
	 * inverts the one in m_matDataToDepth. The axis swap is undone first, then the point is
	 * rotated, then the center is added. With identity matrices and center (10,0,0), (-2,5,3)
	 * returns to (12,3,5).
	 */
	public void toAbsoluteCoordinates(Points.Point3d relativeCoordToAbsoluteCoord) {
		
		// passage de coordoonées projective OpenGL
		// en `local` ou autre, x est inversé, y et z permutés.
		double localVx = -relativeCoordToAbsoluteCoord.x;
		double localVy = relativeCoordToAbsoluteCoord.z;
		double localVz = relativeCoordToAbsoluteCoord.y;
		
		Points.Point3d p = getCenter();
		relativeCoordToAbsoluteCoord.x = m_matDepthToData.m00 * localVx + m_matDepthToData.m01 * localVy
				+ m_matDepthToData.m02 * localVz + p.x;
		relativeCoordToAbsoluteCoord.y = m_matDepthToData.m10 * localVx + m_matDepthToData.m11 * localVy
				+ m_matDepthToData.m12 * localVz + p.y;
		relativeCoordToAbsoluteCoord.z = m_matDepthToData.m20 * localVx + m_matDepthToData.m21 * localVy
				+ m_matDepthToData.m22 * localVz + p.z;
	}

	public void toAbsoluteCoordinates(Points.Point3f relativeCoordToAbsoluteCoord) {
		
		// passage en coordoonées projective OpenGL
		// en `local` ou autre, x est inversé, y et z permutés.
		float localVx = -relativeCoordToAbsoluteCoord.x;
		float localVy = relativeCoordToAbsoluteCoord.z;
		float localVz = relativeCoordToAbsoluteCoord.y;
		
		Points.Point3d p = getCenter();
		relativeCoordToAbsoluteCoord.x = (float) (m_matDepthToData.m00 * localVx
				+ m_matDepthToData.m01 * localVy + m_matDepthToData.m02 * localVz + p.x);
		relativeCoordToAbsoluteCoord.y = (float) (m_matDepthToData.m10 * localVx
				+ m_matDepthToData.m11 * localVy + m_matDepthToData.m12 * localVz + p.y);
		relativeCoordToAbsoluteCoord.z = (float) (m_matDepthToData.m20 * localVx
				+ m_matDepthToData.m21 * localVy + m_matDepthToData.m22 * localVz + p.z);
	}

	public boolean hasImage() {
		return getPack().hasImage();
	}

	/**
	 * An invalid id is accepted only for UHD locators. A name and a loc file path are always
	 * required.
	 */
	public boolean isValid() {
		if ((!hasValidID()) && (!isUHD())) {
			return false;
		}
		if (RvUtil.isNullOrEmpty(name()) || RvUtil.isNullOrEmpty(getPathLocFile())) {
			return false;
		}
		return true;
	}

	/**
	 * UHD locators never report a depth buffer, and a missing pack counts as none.
	 */
	public boolean hasDepthBuffer() {
		if(isUHD())
			return false;
		return getPack() != null ? getPack().hasDepthBuffer() : false;
	}

	/**
	 * Returns the input, which may be null, unless high resolution is requested and a linked
	 * version exists.
	 */
	public static RvLocator getAppropriateVersion(RvLocator locator, boolean bTakeHighResoVersionIfExists) {
		RvLocator usedlocator = locator;
		if ((bTakeHighResoVersionIfExists) && (locator != null) && (locator.getHighResoVersion() != null)) {
			usedlocator = locator.getHighResoVersion();
		}

		return usedlocator;
	}

	public Points.Point2d getUHDPanoramicImageCoordinates(Vectors.Vector3d directionInDataSystem) {
		if (!isUHD())
			return null;

		int imageMarginToConsider = 0;
		final RvPanoResourcePack packPano = getPackPano();
		if(packPano == null) {
			Rvlog.logger.error("Only supports pano!");
			return null;
		}else {
			// For margin 16 and 8 columns, the width is (1024-32)*8 = 7936. The margin passed on
			// is still 0 because it has already been taken out of the width.
			int imageWidthIncludingMargin = (1024 - 2 * packPano.imageMargin()) * packPano.getNumCols();
			Vectors.Vector3d relativeDirection = fromDataToImageSystem(directionInDataSystem);
			return RvUtilPano.getPanoramicImageCoordinates_local(relativeDirection, imageMarginToConsider,
					imageWidthIncludingMargin);
		}
	}

	private Vectors.Vector3d fromDataToImageSystem(Vectors.Vector3d absoluteDirection) {
		Vectors.Vector3d relativeDirection = new Vectors.Vector3d(absoluteDirection);
		Matrices.Mat4d transformInvert = matDataToImage();
		transformInvert.transform(relativeDirection);
		return relativeDirection;
	}

	public Matrices.Mat4d getMatImageToCommon() {
		Matrices.Mat4d matDataToCommon = getRelatedProject() != null
				? getRelatedProject().getMatDataToCommon(false) : null;
		Matrices.Mat4d matImageToCommon = RvMatrixTransformation.prod(new Matrices.Mat4d[]{matDataToCommon,
				this.matImageToData()});
		return matImageToCommon;
	}

	/**
	 * The result is 0 for UHD locators, and also when there is no pano pack, which is logged.
	 */
	public int getFullResoImageMargin() {
		int imageMarginToConsider = 0;
		if(isUHD()) {
			imageMarginToConsider = 0;
		}else {
			final RvPanoResourcePack packPano = getPackPano();
			if(packPano == null) {
				Rvlog.logger.error("Only supports pano!");
			}else {
				imageMarginToConsider = packPano.imageMargin();
			}
		}
		return imageMarginToConsider;
	}


	/**
	 * The margin is removed from both sides of the width, and the height is taken as half the
	 * remaining width, using integer division. For width 4096 and margin 0: W=4096, H=2048; column
	 * 4095 gives theta 0, column 0 gives 2*PI*4095/4096, and row 1024 gives phi 0.
	 */
	public Points.Point2d panoramicImageCoordinates2sphericalCoordinates_getScanImageSizeFromDisk(int iCol, int iRow) {
		int imageMarginToConsider = this.getFullResoImageMargin();
		int imageWidthIncludingMargin = getPack().getFullResoImageWidth();
		// on considere qu'il n'a pas de marge en vertical !!!
		int W = imageWidthIncludingMargin - 2 * imageMarginToConsider;
		int H = W / 2;
		Points.Point2d pixCoordsNoMargin = RvUtilPano.srcColRow2destColRowDouble_Panoramic(iCol, iRow,
				imageMarginToConsider, imageWidthIncludingMargin, 0, W);
		// azimut (horizontal)
		double theta = (W - 1 - pixCoordsNoMargin.x) * 2 * Math.PI / W;
		// elevation (vertical)
		double phi = Math.PI * (0.5 - pixCoordsNoMargin.y / H);
		Points.Point2d sphericalCoords = new Points.Point2d(theta, phi);
		return sphericalCoords;
	}
	
	
	
	
	/**
	 * The slice prefix and the image directories are both named after sName. Pano settings apply
	 * only if a pano pack already exists, because getOrCreatePack runs afterwards.
	 */
	public final void setDefaults(@NotNull String sName) {
		m_name = sName;
		m_pointCloudSlicePrefix = sName;
		m_metadata = new RvMetadataSet();
		m_versiondate = VersionDate.DEFAULT;
		m_pointCloudDirectory = "PCS";
		
		final RvPanoResourcePack packPano = getPackPano();
		if(packPano != null) {
			packPano.setSliceImageDirs(sName, "IMG");
			packPano.setSuffix();
			packPano.setImageBlockMode("FROM RAM");
		}
		getOrCreatePack();
	}
	
	public boolean isImageReady(LocImageType type, boolean highres) {
		return isImageReady(type.setDim(highres ? CanvasDimensions.ORIG : CanvasDimensions.Z));
	}
	
	/**
	 * For UHD locators, only Z_RES_COLOR can be ready; every other type returns false before the
	 * pack is asked.
	 */
	public boolean isImageReady(LocImageType type) {
		if (isUHD() && type != LocImageType.Z_RES_COLOR)
			return false;
		return getPack().isTypeReady(type);
	}

	public boolean imageExists(LocImageType type, boolean highres) {
		return imageExists(type.setDim(highres ? CanvasDimensions.ORIG : CanvasDimensions.Z));
	}
	/**
	 * Same UHD restriction as isImageReady.
	 */
	public boolean imageExists(LocImageType type) {
		if (isUHD() && type != LocImageType.Z_RES_COLOR)
			return false;
		return getPack().typeExists(type);
	}

	public String getAcquisitionKey() {
		return m_acquisitionKey;
	}

	public void setAcquisitionKey(String value) {
		if (m_acquisitionKey != value) {
			m_acquisitionKey = value;
		}
	}

	@Deprecated
	public void applyOperation(final CacheOperation operation,
			final LocImageType... types) {
		getPack().applyOperation(operation, types);
	}
	public void applyAll(final CacheOperation operation) {
		getPack().applyAll(operation);
	}
	

	public void deleteAll() {
		final RvLocatorResourcePack pack = getPack();
		if (pack != null) {
			pack.freeAll();
		}
	}

	public Stream<LocatorSourceDescriptor> streamResources() {
		return getPack().streamResourceDescriptors();
	}

	public String inspect() {
		return name() + ": " + getPack().inspect();
	}

	/**
	 * Unknown owners are ignored. The resources are freed only when the last registered owner
	 * leaves.
	 */
	public synchronized void freeFrom(IOwner owner) {
		if (!m_ownersLocator.contains(owner)) {
			return;
		} else {
			m_ownersLocator.remove(owner);
			if (m_ownersLocator.isEmpty()) {
				applyAll(CacheOperation.FREE);
			}
		}
	}
	
	
	/**
	 * OWN is applied on every call, even when the owner is already in the set.
	 */
	public synchronized void addOwner(IOwner owner) {
		m_ownersLocator.add(owner);
		applyAll(CacheOperation.OWN);
	}
	
	@Override
	public String toString() {
		return String.format("%s Locator \"%s\" [%d] ", getStationType(), name(), id()) + getPathLocFile();
	}

	/**
	 * Also matches the names of the linked standard and high-resolution versions.
	 */
	public boolean isNamed(String sName) {
		if (sName == null) {
			return false;
		} else if (sName.equals(m_name)) {
			return true;
		} else if (m_standardVersion != null && m_standardVersion.name().equals(sName)) {
			return true;
		} else if (m_highResoVersion != null && m_highResoVersion.name().equals(sName)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Two locators count as equal when they match directly or through a linked standard version,
	 * as decided by equivalentOrPartner.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || getClass() != obj.getClass()) {
			return false;
		} else {
			return equivalentOrPartner((RvLocator) obj);
		}
	}

	public boolean equivalentOrPartner(RvLocator other) {
		return equivalentOrPartner(other, true);
	}

	/**
	 * A direct id-and-name match always counts. Matches through a linked standard version count
	 * only when ignoreHighResDif is true, so passing false limits equality to the same resolution.
	 */
	public boolean equivalentOrPartner(RvLocator other, boolean ignoreHighResDif) {

		if (other == null)
			return false;

		// on compare en prioritre entre memes resos
		if (equivalentID(other))
			return true;

		if (equivalentID(other.m_standardVersion))
			return ignoreHighResDif;

		if (other.equivalentID(m_standardVersion))
			return ignoreHighResDif;

		if ((m_standardVersion != null) && m_standardVersion.equivalentID(other.m_standardVersion))
			return ignoreHighResDif;

		return false;
	}

	public boolean equivalentID(RvLocator other) {
		if (other == null) {
			return false;
		}

		if (RvUtil.equalityCheck(id(), other.id()) && RvUtil.equalityCheck(m_name, other.m_name)) {
			return true;
		}

		return false;
	}

	public boolean equivalentContentTo(RvLocator other) {
		if (!equivalentID(other)) {
			return false;
		}

		if (!RvUtil.equalityCheck(m_docId, other.m_docId)) {
			return false;
		}

		if (!RvUtil.equalityCheck(m_matDepthToData, other.m_matDepthToData)) {
			return false;
		}
		if (!RvUtil.equalityCheck(m_siteStructurePov, other.m_siteStructurePov)) {
			return false;
		}
		if (!RvUtil.equalityCheck(m_dateCreation, other.m_dateCreation)) {
			return false;
		}
		if (!RvUtil.equalityCheck(getStationType(), other.getStationType())) {
			return false;
		}
		if (!RvUtil.equalityCheck(m_georefValue, other.m_georefValue)) {
			return false;
		}

		if (!RvUtil.equalityCheck(getSourceType(), other.getSourceType())) {
			return false;
		}
		return true;
	}

	/**
	 * Adds the loc path, metadata and pack on top of the checks in equivalentContentTo.
	 */
	public boolean equivalentTo(RvLocator other) {
		if (!equivalentContentTo(other)) {
			return false;
		}

		if (!RvUtil.equalityCheck(getPathLocFile(), other.getPathLocFile())) {
			return false;
		}

		if (!RvUtil.equalityCheck(m_metadata, other.m_metadata)) {
			return false;
		}

		if (!RvUtil.equalityCheck(getPack(), other.getPack())) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id(), m_name, m_docId, m_matDepthToData, getPathLocFile(),
				m_siteStructurePov, getPack(), m_dateCreation, getStationType(), m_metadata, m_georefValue,
				getSourceType());
	}

	private static final Map<String, RvLocator> s_map = new HashMap<>();

	/**
	 * The two-argument remove drops the old key only if it still maps to this locator. The put
	 * replaces any other locator already registered under the new id. Until this runs, the default
	 * id is not in the map.
	 */
	public void setDocId(String attribute) {
		s_map.remove(m_docId, this);
		m_docId = attribute;
		s_map.put(m_docId, this);
	}

	public String getDocId() {
		return m_docId;
	}

	public static RvLocator GetBydocId(String docId) {
		return s_map.get(docId);
	}

	public boolean isTouching(RvDEItem item, float fRadius) {
		if(item.distanceToApproxFast(this.position(), getRelatedProject()) < fRadius)
			return true;
		return false;
	}

	
	public Runnable getRunnableDemoExport(final JFrame parent) {
		return () -> {

			final RvDemoManager hDemoMan = RvDemoManager.getInstance();
			Path pathDest = RvFileChooser.browseForFolder("Choose export path", null, parent);
			if (pathDest == null)
				return;

			if (!RvUtilFile.ensureEmptyDirectory(pathDest, true)) {
				return;
			}

			// Demolition output is only exported in the DEMO_HQ_FLATTEN mode. If another mode is
			// active, the locator is marked dirty so the demolition runs again under the override.
			if(hDemoMan.getActiveCampProjType() != RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN)
				setDirtyDemo();

			hDemoMan.setProjectionTypeOverride(RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN);

			AtomicBoolean bSave = new AtomicBoolean(false);
			CompletableFuture<errorCodes> cf;
			if (isDirtyDemo()) {
				cf = runDemolition(this, "Special Export");
			} else {
				bSave.set(true);
				cf = CompletableFuture.completedFuture(errorCodes.SKIPPED);
			}

			cf.thenAcceptAsync(e -> {
				if (e != errorCodes.SUCCESS) {
					bSave.set(false);
				} else {
					bSave.set(!isDirtyDemo()); // si encore dirty, pb de copie => ne pas sauver!
				}

				// The override is cleared before copying, on every outcome, including failure.
				hDemoMan.clearProjectionOverride();

				if (bSave.get()) {
					RvPanoResourcePack packPano = getPackPano();
					if(packPano == null) {
						Rvlog.logger.error("Invalid resource pack for locator "+this.name());
						return;
					}
					
					Path pathImgSource = packPano.getUserLocIMG(RvDemolisher.PATCH_SUBDIR);
					Path pathLocSource = getPathLocFile().getParent();

					if (!RvUtilFile.copyFolder(pathLocSource.toFile(), pathDest.toFile(), false)) {
						bSave.set(false);
					}
					// The patch images go into an IMG subfolder, and this copy is attempted only
					// if the locator folder copy succeeded.
					if (bSave.get() && !RvUtilFile.copyFolder(pathImgSource.toFile(), pathDest.resolve("IMG").toFile(), false)) {
						bSave.set(false);
					}

				}
				if (!bSave.get()) {
					JOptionPane.showMessageDialog(parent, String.format("Failed to save demolition to:%n%s", pathDest),
							"Export Station", JOptionPane.ERROR_MESSAGE);
				} else {

					int iRes = JOptionPane.showOptionDialog(parent, RvTranslation.getString("RvElementGCFrame.ttc.exportLocDone", pathDest)
							+ RvTranslation.getString("RvElementGCFrame.ttc.openFolder"), "Export Station",
							JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
					if (iRes == JOptionPane.YES_OPTION) {
						HyperPath.open(pathDest);
					}

				}
			});
		};
	}

	public CompletableFuture<errorCodes> runDemolition(final Object uniqueIdentifier, final String sTitle) 
	{
		// A preparation failure is returned at once. No async work starts and freeBusy is not
		// called on this path.
		final errorCodes codePrep = prepareDemo();
		if (codePrep != errorCodes.SUCCESS) {
			return CompletableFuture.completedFuture(codePrep);
		}

		return CompletableFuture.supplyAsync(() -> doDemolitionNow(uniqueIdentifier, sTitle))
				.exceptionally(t -> {
					final RvDemoManager hDemoMan = RvDemoManager.getInstance();
					hDemoMan.getProgressBarNotif().addError(t.getMessage() + "\n\tSee logs for details.");
					Rvlog.logger.error(Rvlog.toString(t));
					RvDemoManager.getInstance().freeBusy();
					return errorCodes.EXCEPTION;
				})
				.thenApplyAsync(codeRun -> {
					RvDemoManager.getInstance().freeBusy();
					// onTaskCompleted runs only on SUCCESS, but freeBusy runs for every code that
					// reaches this stage.
					if (codeRun == errorCodes.SUCCESS) {
						RvDemoManager.getInstance().onTaskCompleted();
					}
					return codeRun;
				});

	}

	public boolean hasDemoInfo() {
		if( getPack().getDemoInfo() != null )
			return true;
		return false;
	}

}
