package demolition;

import app.appstate.RvAppState;
import app.appstate.RvAppState.FrameType;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import converter.pano.PanoConverter;

import io.LocSourceType;
import io.project.IRvProject;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import org.apache.commons.io.FileUtils;

import pov.LocImageType;
import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.StationType;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvProjector;
import pov.panoramic.RvVirtualProjector;
import pov.panoramic.errorCodes;

import resource.RvDepthBuffer.ImageSize;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

import util.HyperPath;
import util.RvTranslation;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.site.RvSiteStructureHelper;

public class RvVirtualStationBuilder {

	@NotNull private final RvVirtualProjector	m_locInfo;
	private int	m_iNumBlocks	= 0;

	public static final Path	VIRTUAL_SUBDIR	= Paths.get("VIRTUAL_STATIONS");
	public static final Path	BRUTS_SUBDIR	= Paths.get("LOCATORS_BRUTS");

	private Path	m_userPath;
	private Path	m_pathStationDir;
	// 0 = idle, 1 = calculating, 2 = saving
	private AtomicInteger	m_iRunning		= new AtomicInteger(0);
	private Path					m_pathImgDir;
	private String				m_valueComment	= "";
	private String				m_valueHyperlink	= "";
	protected ImageSize			m_sizeImage;
	boolean								m_bZenith			= true;
	private RvDemoManager m_hDemoMan;

	@Deprecated private Mat4d			m_matFrustumToCommon;
	private errorCodes						m_eResult			= errorCodes.UNKNOWN;

	/**
	 * list of all flat nodes paths in current project. Used by validators to check names
	 */
	private List<Path>	m_allSiteNodesPathFlatList;

	/** project of parentNode at creation. DO NOT CHANGE */
	@NotNull private RvProject m_project;
	/** Parent node at creation. DO NOT CHANGE */
	@Nullable private RvSiteStructureNode	m_nodeParent;

	private int getLocatorID() {
		return getLocator().id();
	}

	/**
	 * @return the userPath
	 */
	public Path getUserPath() {
		return m_userPath;
	}

	/**
	 * @param userPath the userPath to set
	 */
	public void setUserPath(Path userPath) {
		m_userPath = userPath;
	}

	public Path getStationPath() {
		return m_pathStationDir;
	}

	public int getRunning() {
		return m_iRunning.get();
	}

	public Path getImgDirPath() {
		return m_pathImgDir;
	}

	@Nullable
	public RvSiteStructureNode getNodeParent() {
		return m_nodeParent;
	}

	protected void setNodeParent(@Nullable RvSiteStructureNode nodeParent) {
		m_nodeParent = nodeParent;
	}

	@Nullable
	public Path getlocatorFilePath() {
		return getLocator().getPathLocFile();
	}

	public boolean setlocatorFilePath(Path path) {
		return getLocator().setPathLocFile(path);
	}

	@Nullable
	public RvSiteStructureNode setParent(@Nullable RvSiteStructureNode nodeLevel) {
		// A non-null node replaces m_project with that node's project. A null node keeps m_project
		// and auto-detects.
		if (nodeLevel != null) {
			m_project = Objects.requireNonNull(nodeLevel.getRelatedProject(), "Parent node has null project!");
			setNodeParent(nodeLevel);
		} else {
			// automatic detection from the station position
			Point3d pos = RvMatrixTransformation.getTranslation(getMatrixToApply());
			pos = IRvProject.data2Common(pos, m_project);
			setNodeParent(autoDetectLevel(pos));
		}
		return getNodeParent();
	}

	/**
	 * Autodetection of node level. Falls back to the first site level of the project.
	 */
	@Nullable
	protected RvSiteStructureNode autoDetectLevel(@Nullable Point3d pos) {
		// search for the best site-structure node parent to match current location position
		RvSiteStructureNode nodeParent = RvSiteStructureHelper.autoDetectLevel(pos); // FIXME null pos
		if (nodeParent == null) {
			// no auto-detected parent found : we place it at the site level
			nodeParent = m_project.getSiteStructure().getFirstChild();
		}
		setNodeParent(nodeParent);
		return nodeParent;
	}

	public RvVirtualStationBuilder setSourceType(@NotNull LocSourceType locSourceType) {
		m_locInfo.getLocator().setSourceType(locSourceType);
		return this;
	}

	public LocSourceType getSourceType() {
		return m_locInfo.getLocator().getSourceType();
	}

	public boolean isVirtual() {
		if (getSourceType() == LocSourceType.VIRTUAL) {
			return true;
		}
		return false;
	}

	/** @param baseName station name */
	public void setName(String baseName) {
		m_locInfo.setName(baseName);
	}

	public String getName() {
		return m_locInfo.getName();
	}

	public String getNameSafe() {
		// Falls back to the generated id-based name when no name is set.
		return RvUtil.isNullOrEmpty(m_locInfo.getName()) ? guessName() : m_locInfo.getName();
	}

	@NotNull
	public RvLocator getLocator() {
		return m_locInfo.getLocator();
	}

	public RvVirtualStationBuilder setComment(String valueComment) {
		// Newlines become '#' so the comment stays on one line. The argument must not be null.
		m_valueComment = valueComment.replace("\n", "#");
		return this;
	}

	public RvVirtualStationBuilder setHyperlink(String sHyperlink) {
		m_valueHyperlink = sHyperlink;
		return this;
	}

	public RvVirtualStationBuilder setSize(ImageSize sizeImage) {
		m_sizeImage = sizeImage;
		return this;
	}

	public ImageSize getSize() {
		return m_sizeImage;
	}

	public RvVirtualStationBuilder setZenith(boolean bZenith) {
		m_bZenith = bZenith;
		return this;
	}

	public RvVirtualProjector getLocInfo() {
		return m_locInfo;
	}

	public RvDemoManager getDemoMan() {
		return m_hDemoMan;
	}

	public errorCodes getErrorResult() {
		return m_eResult;
	}

	public List<Path> getAllSiteNodesPathFlatList() {
		return m_allSiteNodesPathFlatList;
	}

	@NotNull
	public static RvVirtualStationBuilder create(@NotNull RvProject project, @Nullable Mat4d matFrustumToCommon, @NotNull LocSourceType locSourceType, @Nullable String sNamePreferred, boolean bNameLevel) {
		RvAppState as = RvAppState.getCurrent();
		String sUserName = as == null ? "" : as.userName();
		RvVirtualStationBuilder vsBuilder = new RvVirtualStationBuilder(matFrustumToCommon, sUserName, locSourceType, sNamePreferred, project, bNameLevel);
		// This overrides the default size that populateFields sets when the size is null.
		vsBuilder.setSize(ImageSize._8K);
		return vsBuilder;
	}

	public RvVirtualStationBuilder(
			@Nullable Mat4d matFrustumToCommon,
			@NotNull String sCreator,
			@NotNull LocSourceType locSourceType,
			@Nullable String sNamePreferred,
			@NotNull RvProject project,
			boolean bNameLevel) {
		m_project = Objects.requireNonNull(project, "Null project for virtual station builder");
		RvSiteStructure ss = Objects.requireNonNull(RvSelectionManager.getActiveSiteStructure(), "Null site-structure for virtual station builder");

		m_hDemoMan = RvDemoManager.getInstance();
		m_matFrustumToCommon
				= new Mat4d(matFrustumToCommon == null ? RvMatrixTransformation.createIdentityMatrix() : matFrustumToCommon);

		// m_matFrustumToCommon must be assigned before this call. m_bZenith is already true from
		// its initializer, so the matrix is stood vertical.
		Mat4d mat = getMatrixToApply();
		m_locInfo = new RvVirtualProjector(mat);

		setSourceType(locSourceType);
		if (isVirtual()) {
			// Virtual stations get station index -1.
			m_locInfo.setStationIndex(-1);
		}

		// should do this AFTER setting mat-transfo and locator-type (this last part can be delegated to user)
		getLocator().setInfoFromProject(project);
		getLocator().setProducerName(sCreator);

		Path subdir = RvVirtualStationBuilder.VIRTUAL_SUBDIR;
		// m_userPath must be set before setupName, which resolves the virtual locator path from
		// it.
		setUserWorkspaceFolder(subdir);

		// The locator id is assigned here, before setupName, because guessName formats that id
		// when no name is preferred.
		setupStructure(ss);
		setupName(sNamePreferred, bNameLevel);

		// This only computes paths from the final name. Directories are created later, in
		// writeLocator.
		populateFields();
	}

	/**
	 * @param sNamePreferred if not null, use this name instead of default/computed one
	 * @param bNameLevel     if true, the site node name is added as a prefix to the station name
	 */
	public void setupName(String sNamePreferred, boolean bNameLevel) {
		String sName = RvUtil.isNullOrEmpty(sNamePreferred) ? guessName() : sNamePreferred;
		// With a null argument the parent is detected from the translation of the applied matrix,
		// in common coordinates of m_project. The fallback is the first child of the site
		// structure.
		setParent(null); // autoSelect level & name with the preference hierarchy
		if (getNodeParent() != null) {
			if (bNameLevel) {
				// The level prefix is added before the uniqueness check, so the returned unique
				// name includes it.
				sName = getNodeParent().getName() + " - " + sName;
			}

			// Checking name
			sName = getNodeParent().getRelatedSiteStructure().getUniqueNamePOV(sName);
		}

		if (isVirtual()) {
			// The locator is placed at userPath/name/name plus the locator extension.
			Path pathLoc = m_userPath.resolve(sName).resolve(RvLocator.EXT_LOCATORPLAIN.ensureAppend(sName, true));
			getLocator().setPathLocFile(pathLoc, false);
		}
		setName(sName);
	}

	/**
	 * The raw matrix is stored here without the zenith adjustment. getMatrixToApply adds the
	 * adjustment later.
	 */
	public RvVirtualStationBuilder setMatFrustumToCommon(Mat4d matFrustumToCommon) {
		m_matFrustumToCommon = matFrustumToCommon;
		getLocInfo().setMatFrustumToCommon(matFrustumToCommon);
		return this;
	}

	private Mat4d getMatrixToApply() {
		return m_bZenith ? RvMatrixTransformation.standVerticalInMotor(m_matFrustumToCommon) : m_matFrustumToCommon;
	}

	public boolean setUserWorkspaceFolder(Path pathRelative) {
		Path userPath = RvSelectionManager.getActiveProject().getWorkspaceFolder(true, pathRelative);
		if (userPath == null) {
			return false;
		}
		m_userPath = userPath;
		return true;
	}

	private void setupStructure(RvSiteStructure siteStructure) {
		getLocator().setId(siteStructure.getNewLocatorID());
		List<RvSiteStructureNode> siteNodes = getSiteNodeFlatList();
		m_allSiteNodesPathFlatList = new ArrayList<>();
		for (RvSiteStructureNode ssnode : siteNodes) {
			Path pathRel = ssnode.pathRelatedToRootNode();
			if (!RvUtil.isNullOrEmpty(pathRel)) {
				m_allSiteNodesPathFlatList.add(pathRel);
			}
		}
	}

	public List<RvSiteStructureNode> getSiteNodeFlatList() {
		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		return siteStructure.operationalRoot().allSiteNodesFlatList(false);
	}

	public void setRunning(int iRunning) {
		m_iRunning.set(iRunning);
	}

	private ImageSize getSelectedSize() {
		return m_sizeImage;
	}

	/**
	 * calcDone runs on success and on failure, so the state always returns to 0. A failure
	 * completes the returned future exceptionally.
	 */
	public CompletableFuture<Void> calculate() {
		setRunning(1);
		return CompletableFuture
				.supplyAsync(this::calculateNow)
				.whenCompleteAsync((r, t) -> calcDone())
				.thenAccept(r -> {});
	}

	public RvProjector calculateNow() {
		final IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif("", RvTranslation.getString("RvDemoManager.calculatingVirtualStation", getName()), 0);
		return calculateNow(getMatrixToApply(), notif);
	}

	/**
	 * This overwrites the projector's matrix before each computation, so a matrix set earlier
	 * through setMatFrustumToCommon is replaced.
	 */
	public RvProjector calculateNow(Mat4d mat, IRvNotifProgress notif) {
		m_locInfo.setMatFrustumToCommon(mat);
		return getDemoMan().createVirtualStationHere(m_locInfo, getSize(), notif);
	}

	private void calcDone() {
		setRunning(0);
	}

	private void populateFields() {
		String sName = m_locInfo.getName();
		makeDirs(false, sName);

		if (m_sizeImage == null) {
			m_sizeImage = ImageSize.defaultDim;
		}
	}

	private String guessName() {
		String baseName = "VIRTUAL";
		// The locator id is zero-padded to four digits, for example id 7 gives VIRTUAL_0007. Ids
		// above 9999 simply get more digits.
		return String.format("%s_%04d", baseName, getLocatorID());
	}

	public static boolean hasCorrectAspectRatio(BufferedImage buff) {
		if (buff == null) {
			return false;
		}
		// True only when the width is exactly twice the height. 4096x2048 passes, while 4097x2048
		// fails the modulo test even though integer division gives 2. The height must be non-zero.
		if ((buff.getWidth() % buff.getHeight() == 0) && buff.getWidth() / buff.getHeight() == 2) {
			return true;
		}
		return false;
	}

	/**
	 * @param imgPreview     preview of the saved image. Will be used if not null, instead of info.getColorDest().tryToLoadNow()
	 * @param fileSourceImg  source image that has been converted to locator
	 * @param nodeParent     the node under which to put created station
	 * @param bValid         if false, aborts the demo manager and stops running, without saving
	 * @param notif          notificator (progress and file logging)
	 */
	public CompletableFuture<Void> saveStation(
			@Nullable BufferedImage imgPreview,
			@Nullable File fileSourceImg,
			@NotNull RvSiteStructureNode nodeParent,
			boolean bValid,
			@NotNull IRvNotifProgress notif) {
		if (!bValid) {
			if (getDemoMan() != null) {
				getDemoMan().abort();
			}
			// Setting the state to 0 is what makes an ongoing writeImages return false at its next
			// check.
			if (m_iRunning.get() != 0) {
				m_iRunning.set(0);
			}
		} else {
			if (nodeParent != null) {
				// Any non-zero state blocks saving, including 1 (calculating). This path and the
				// invalid and missing-parent paths all return a null future, so callers must
				// handle null.
				if (m_iRunning.get() > 0) {
					notif.addError("Error: A task is already running.");
					return null;
				}
				setRunning(2);
				return saveStation(imgPreview, fileSourceImg, nodeParent, this::locatorDone, notif);
			}
			Rvlog.logger.error("Missing parent node to create station for.");
		}
		return null;
	}

	public CompletableFuture<Void> saveStation(@Nullable BufferedImage imgPreview, @Nullable File fileSourceImg, @NotNull RvSiteStructureNode nodeParent, @NotNull Consumer<Boolean> runAfterComplete, @NotNull IRvNotifProgress notif) {
		setNodeParent(Objects.requireNonNull(nodeParent));
		return CompletableFuture
				.supplyAsync(() -> createVirtualLocator(imgPreview, fileSourceImg, notif))
				.exceptionally(t -> {
					notif.addError("Error during createLocator:\n" + Rvlog.toString(t)); return false;
				})
				// TODO don't use .then methods, use Consumer !
				.thenAcceptAsync(runAfterComplete);
	}

	private void locatorDone(boolean bSucceeded) {
		setRunning(0);
		// Failure hides the demo manager's progress notification and records UNPREPARED, while
		// success records SUCCESS. Both reset the state to 0.
		if (!bSucceeded) { // Abort here if we don't actually create virtual POV
			getDemoMan().hideProgressNotif();
			m_eResult = errorCodes.UNPREPARED;
		} else {
			m_eResult = errorCodes.SUCCESS;
		}
	}

	/**
	 * @param fileSourceImg  source image that has been converted to locator
	 * @param nodeParent     node to add locator
	 * @param notif notificator (progress and file logging). Only add errors and warnings as we don't know progress at this point
	 * @return success of operation
	 */
	public boolean createVirtualLocator(File fileSourceImg, @NotNull RvSiteStructureNode nodeParent, @NotNull IRvNotifProgress notif) {
		setNodeParent(Objects.requireNonNull(nodeParent));
		return createVirtualLocator(null, fileSourceImg, notif);
	}

	/**
	 * Creates a virtual locator from only an image and not a source image.
	 * @param img    image to save.
	 * @param notif notificator (progress and file logging).
	 * @return success of operation
	 */
	public boolean createVirtualLocator(BufferedImage img, @NotNull IRvNotifProgress notif) {
		return createVirtualLocator(img, null, notif);
	}

	/**
	 * Note : all concurrent operations are made in this method by children methods. Callback methods must be called in caller
	 * @param imgPreview    image to save. If null, the projector's color image is used
	 * @param fileSourceImg source image that has been converted to locator, if defined. if null, we create a virtual locator
	 * @param notif method callback for progress and error handling
	 * @return success of operation
	 */
	public boolean createVirtualLocator(@Nullable BufferedImage imgPreview, @Nullable File fileSourceImg, @NotNull IRvNotifProgress notif) {
		// Checks run before anything touches the disk: parent first, then name uniqueness, then
		// writing, and only then insertion into the site structure.
		if (getNodeParent() == null) {
			notif.addError("Parent node has not been set!");
			return false;
		}

		if (!isNameUnique(notif)) {
			return false;
		}

		// The state is set to 2 here as well, because writeImages aborts unless it reads 2. This
		// also applies when this method is called directly rather than through saveStation.
		setRunning(2);
		if (!writeLocator(imgPreview, fileSourceImg, notif)) {
			return false;
		}
		return addVirtualLocToSite(getNodeParent(), notif);
	}

	/**
	 * Checks if Locator name is unique and generates a warning notification if this is not the case.
	 * @param notif input for messages
	 * @return true if unique, false if not (and emits warning or fail)
	 */
	protected boolean isNameUnique(IRvNotifProgress notif) {
		// checking station-name is unique
		if (!getNodeParent().getRelatedSiteStructure().canAddLocatorName(m_locInfo.getName())) {
			notif.addWarning("The station name \"" + m_locInfo.getName()
					+ "\" already exists in the site structure. Please rename/delete the existing/new virtual station and try again.");
			return false;
		}
		return true;
	}

	/**
	 * Adds the created locator to the site structure under the given parent node.
	 * @return success of operation
	 */
	private boolean addVirtualLocToSite(RvSiteStructureNode nodeParent, @NotNull IRvNotifProgress notif) {
		if (nodeParent == null) {
			notif.addError("Error: Site Parent Node required to add POV:" + getlocatorFilePath());
			return false;
		}
		try {
			RvSiteStructure siteStructure = nodeParent.getRelatedSiteStructure();
			RvLocator locator = getLocator();
			if (locator == null)
				return false;
			siteStructure.addLocatorNew(locator, nodeParent, true, notif);

			RvDE concernedDE = siteStructure.getProject() != null ? siteStructure.getProject().getDE() : null;
			// The locator is added to the database only when the project has a DE with a database
			// manager.
			if (concernedDE != null && concernedDE.databaseManager() != null) {
				concernedDE.databaseManager().addVirtualLocatorToDB(locator);
			}
			RvAppState as = RvAppState.getCurrent();
			if (as != null) {
				// Open 3D views are refreshed so the new station is displayed.
				as.getPanelsForType(FrameType.VIEW3D).forEach(p -> p.updateStationDisplay());
			}
		} catch (Exception e) {
			notif.fail(Rvlog.toString(e));
			return false;
		}
		return true;
	}

	/**
	 * @param imgPreview   preview of the actually saved image
	 * @param fileSourceImg source image that has been converted to locator
	 * @param notif notificator (progress and file logging)
	 * @return success of operation
	 */
	public boolean writeLocator(@Nullable BufferedImage imgPreview, @Nullable File fileSourceImg, @NotNull IRvNotifProgress notif) {
		notif.setTitle(RvTranslation.getString("RvLocatorDemolitionInfo.savingImages", getName()));
		try {
			RvTask task = new RvTask();
			task.setNotif(notif);

			String filename = RvLocator.EXT_LOCATORPLAIN.ensureAppend(getName(), true);
			setlocatorFilePath(Paths.get(m_pathStationDir.toString(), filename));

			// create directory exactly before needing to save!
			if (!makeDirs(true, m_locInfo.getName())) {
				return false;
			}
			boolean bSuccess = false;
			switch (getSourceType()) {
			case UHD:
				// UHD builds the whole locator from the source file through the converter, so no
				// images or loc file are written here.
				if (fileSourceImg == null) {
					notif.addError("A UHD locater requires the source image file to be spliced!");
					return false;
				}
				// we create the entire locater from the input file
				RvLocator loc = getLocator();
				loc.setProducerName(getUserName());
				loc.setHyperlink(new HyperPath(fileSourceImg));
				bSuccess = PanoConverter.convertPANORAMICImage(loc, task) != null;
				break;

			// POI writes only the loc file. No images are written, and makeDirs creates no IMG
			// directory for it.
			case POI:
				bSuccess = createStationLocatorFile(notif, filename);
				break;
			case VIRTUAL:
				// we store every image from the buffers
			default:
				bSuccess = writeImages(imgPreview, notif);
				if (bSuccess) {
					bSuccess = createStationLocatorFile(notif, filename);
				}
				break;
			}
			// On any failure or abort the whole station directory is removed, so no partial
			// station is left behind.
			if (!bSuccess)
				try { // delete all dir if operation has finished on Error or Aborted state
					FileUtils.deleteDirectory(m_pathStationDir.toFile());
					return false;
				} catch (IOException e) {
					notif.fail("Failed to delete locator folder at " + m_pathStationDir);
					Rvlog.logger.error(Rvlog.toString(e));
					return false;
				}
		} catch (Exception ex) {
			notif.fail(Rvlog.toString(ex));
			return false;
		}
		notif.accept(100f, RvTranslation.getString("RvLocatorDemolitionInfo.done"));
		return true;
	}

	private boolean createStationLocatorFile(@NotNull IRvNotifProgress notif, String filename) {
		notif.accept(98f, RvTranslation.getString("RvLocatorDemolitionInfo.finalizing"));
		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();
		// false asks for the matrix in equivalent-world units rather than real-world units.
		Mat4d matFrustum2DataMotor = getMatrixForOutput(project, false);

		if (getSourceType() == LocSourceType.UHD) {
			notif.addError("Creating a SCAN loc file from a UHD locator!");
			return false;
		}

		RvLocator loc = getLocator();
		loc.setStationType(StationType.SCAN);
		loc.setName(m_locInfo.getName());
		loc.setTransformationMatrices(matFrustum2DataMotor);

		RvPanoResourcePack packPano = loc.getPackPano();
		// The pack dimensions are filled only for non-POI sources, since POI has no images.
		if (getSourceType() != LocSourceType.POI && packPano != null) {
			Dimension dims = new Dimension(m_sizeImage.getWidth(), m_sizeImage.getHeight());

			packPano.setDimsOrig(dims);
			packPano.setDims(dims);
			// Longitudinal subdivisions are twice the block count because the width is twice the
			// height. For example, 8 blocks gives 16.
			packPano.setNbSubdivLong(m_iNumBlocks * 2);
			packPano.setImageMargin(0);
			packPano.setLimitLattitude(-Math.PI / 2);
			packPano.setPixelType(1);
			packPano.setImageBlockMode("FROM RAM");
		}
		loc.setIsCalibrated(false);
		loc.set_BWINTENSITY_MIN(0);
		loc.set_BWINTENSITY_MED(1);
		loc.set_BWINTENSITY_MAX(255);
		loc.setComments(m_valueComment);
		loc.setHyperlink(new HyperPath(m_valueHyperlink, Path.class));
		loc.setCreatorId(0);
		loc.setDateCreation(new Date());
		loc.setInFileName(filename);
		loc.getMetadataSet().addMetadata("Georef", "FINAL");

		return loc.writeFile(false);
	}

	public String getUserName() {
		return RvLocator.getCreatorName(m_locInfo.getLocator());
	}

	/**
	 * @param project on identifie pour preciser si donnees meteres ou centrees
	 * @param bRealOut if false, equivalent world / else real world
	 * @return la matrice demandée dans le bon systeme d'unités
	 */
	private Mat4d getMatrixForOutput(IRvProject project, boolean bRealOut) {
		Mat4d matFrustumToCommon = getLocInfo().getMatFrustumToCommon();
		return RvLocatorHelper.getMatrixForOutput(project, matFrustumToCommon, bRealOut);
	}

	/***
	 * <p>
	 * Creates missing images directory in the location directory indicated by {@link #m_pathStationDir} and {@link #m_pathImgDir}
	 * </p>
	 * 
	 * @param bCreateToo true if creating too
	 * @param nameStation station name, also used as the station directory name
	 */
	public boolean makeDirs(boolean bCreateToo, String nameStation) {
		setName(nameStation);

		m_pathStationDir = getUserPath().resolve(nameStation);
		m_pathImgDir = m_pathStationDir.resolve("IMG");
		setlocatorFilePath(Paths.get(m_pathStationDir.toString(), nameStation + ".loc"));

		// With bCreateToo false only the paths are computed, and this always returns true.
		if (!bCreateToo) {
			return true;
		}

		try {
			Files.createDirectories(getUserPath());
			Files.createDirectories(m_pathStationDir);
			if (getSourceType() != LocSourceType.POI) {
				Files.createDirectories(m_pathImgDir);
			}
			return true;
		} catch (Exception ex) {
			String mess =
					String.format("Could not create at least one of the following directories:\n%s\n%s\n%s",
							getUserPath(), m_pathStationDir, m_pathImgDir);
			Rvlog.logger.error("makeDirs: " + mess);
			// Creation failure shows a modal dialog, so callers on a background thread wait for
			// the user.
			JOptionPane.showMessageDialog(null, mess);
		}
		return false;
	}

	/***
	 * <p>
	 * Generates and save in corresponding directories created by {@link #makeDirs(boolean, String)}
	 * </p>
	 * 
	 * @param imgPreview   preview of the actually saved image
	 */
	public boolean writeImages(BufferedImage imgPreview, IRvNotifProgress notif) {
		int hTheo = m_sizeImage.getHeight();
		// The block count rounds the requested height to the nearest multiple of 512, and the
		// width is always twice the height. For example, 4096 gives 8 blocks and an 8192x4096
		// image, and 1000 gives 2 blocks and 2048x1024. m_iNumBlocks is read later by
		// createStationLocatorFile, so this must run first.
		m_iNumBlocks = Math.round(hTheo / (float) 512);
		int hDest = 512 * m_iNumBlocks;
		int wDest = 2 * hDest;
		RvDepthBufferPano db = null;

		ImageFileExt extPhoto = ImageFileExt.JPG;
		try {
			if (imgPreview == null) {
				imgPreview = getLocInfo().getColorDest().tryToLoadNow();
			}
			BufferedImage resizedImage = RvUtilImage.getResizedImageSmooth(imgPreview, wDest, hDest);

			RvPanoResourcePack packPano = getLocator().getPackPano();
			AtomicInteger prog = new AtomicInteger(1);
			float totalImages = 0.13f;
			packPano.saveImage(LocImageType.HIGH_RES_COLOR, resizedImage, extPhoto);
			notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog);
			// Each save is followed by a check that the state is still 2 (saving). saveStation
			// with bValid false resets it to 0, which stops this loop between images and makes the
			// caller delete the station directory.
			if (m_iRunning.get() != 2)
				return false;
			packPano.saveImage(LocImageType.Z_RES_COLOR, resizedImage, extPhoto);
			notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog);
			if (m_iRunning.get() != 2)
				return false;

			// Non-virtual sources only get the two colour images. Depth, black-and-white and mask
			// images are written only for VIRTUAL.
			if (!isVirtual())
				return true; /* we stop here */

			db = getLocInfo().getDepthDest();
			// Without a depth buffer the depth images are skipped, and null is passed on to mask
			// generation.
			if (db != null) {
				BufferedImage data = db.getData();
				packPano.saveImage(LocImageType.HIGH_RES_DEPTH, data, ImageFileExt.PNG);
				notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog);
				if (m_iRunning.get() != 2)
					return false;
				packPano.saveImage(LocImageType.Z_RES_DEPTH, data, ImageFileExt.PNG);
				notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog);
				if (m_iRunning.get() != 2)
					return false;
				packPano.saveImage(LocImageType.Z2_RES_DEPTH, data, ImageFileExt.PNG);
				notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog);
				if (m_iRunning.get() != 2)
					return false;
			}

			packPano.saveImage(LocImageType.HIGH_RES_BW, resizedImage, extPhoto);
			notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog);
			if (m_iRunning.get() != 2)
				return false;
			packPano.saveImage(LocImageType.Z_RES_BW, resizedImage, extPhoto);
			notif.accept(prog.incrementAndGet() / totalImages, "Image " + prog);
			if (m_iRunning.get() != 2)
				return false;
			// The same counter, total and running flag are passed on so mask progress continues
			// from the current count and obeys the same abort check.
			packPano.generateMaskImages(notif, resizedImage, db, extPhoto, prog, totalImages, m_iRunning);
			return true;
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * Hides RvDEItem. Also tries to delete object from AppState/SelectionManager, but prone to failure because of several reasons
	 * @param item to delete (visually)
	 * @return true if deleted, false otherwise
	 */
	public static boolean deleteOrHideItem(@Nullable RvDEItem item, boolean bDelete) {
		if (item == null) {
			return false;
		}
		RvAppState as = RvAppState.getCurrent();
		if (bDelete && as != null) {
			as.deleteItemForced(item);
		} else { // if no app state or we just want to hide it, we try to make it invisible
			item.setDrawnAll(false, true);
		}
		return true;
	}
}
