package pov;

import app.appstate.RvAppState;
import app.deitem.RvDEItemEvent;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructurePov;

import demolition.RvDemoManager;

import io.LocSourceType;
import io.project.IRvProject;

import java.awt.Color;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import octree.RvPointCloud;
import pov.panoramic.RvPanoResourcePack;
import resource.IOwner;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.picking.RvPatchableDepthBufferPano;

import view.gen.RvPanel;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;

public class RvLocator extends RvPointCloud {

    public static final IRvFileExt.RvFileExt EXT_LOCATORPLAIN = new IRvFileExt.RvFileExt("loc");
    public static final IRvFileExt.RvFileExt EXT_LOCATORCRYPTED = new IRvFileExt.RvFileExt("myl");

    ////FIELDS
    @NotNull
    protected String m_sProducerName = "UNDEFINED";

    private int symbolform = 1;
    private int symbolsize = 6;
    private Color fillcolor = DEFAULT_FILLCOLOR;
    private Color outlinecolor = DEFAULT_OUTLINECOLOR;
    private int outlinesize = 3;
    private String fontname = "Impact";
    private int fontsize = 11;

    private int frameform = 0;
    private Color framefillcolor = DEFAULT_FRAMEFILLCOLOR;
    private Color frameoutlinecolor = DEFAULT_FRAMEOUTLINECOLOR;
    private int frameoutlinesize = 1;

    private @Deprecated double m_pointCloudSearchSolidAngle = 0.007853982038795948;

    @Nullable
    private RvAppState m_appState;
    @NotNull
    private String m_name;

    private Boolean m_ProcessedinSpatialIndex = false;

    @Nullable
    private Path m_pathLocFile;

    private String m_pointCloudDirectory;
    private String m_pointCloudSlicePrefix;
    private String m_pointCloudSliceFormat = ".dat";

    ////MATRICES

    /// transforms depth buffer coordinates to data coordinates //
    @NotNull
    private Matrices.Mat4d m_matDepthToData = RvMatrixTransformation.getIdentity4d();
    /// shortcut for the inverted m_matDepthToData matrix //
    @NotNull
    private Matrices.Mat4d m_matDataToDepth = RvMatrixTransformation.getIdentity4d();
    /// like m_matDepthToData but rotated by the image delta rotation around the local Y axis //
    @NotNull
    private Matrices.Mat4d m_matImageToData = RvMatrixTransformation.getIdentity4d();
    /// shortcut for the inverted m_matImageToData matrix //
    @NotNull
    private Matrices.Mat4d m_matDataToImage = RvMatrixTransformation.getIdentity4d();

    private @Deprecated RvSiteStructurePov m_siteStructurePov = null;

    private List<RvPanelPointOfView> m_activePovPanels = new ArrayList<>();

    private boolean m_georefValue = true;

    private @Deprecated RvLocator m_standardVersion = null;
    private @Deprecated RvLocator m_highResoVersion = null;

    private final Set<IOwner<?>> m_ownersLocator = new HashSet<>();

    public boolean isExternal() {
        // Incomplete and virtual locators are never external; with no related project any other
        // locator is external.
        if (isIncomplete() || isVirtual()) return false;
        RvProject proj = getRelatedProject();
        return proj == null || !getPathRootDir().startsWith(proj.getPath());
    }

    /**
     * Collects the reasons why this locator can't be converted.
     *
     * @return may be an empty string if there are no errors
     */
    public String canConvert() {
        // An empty result means no errors were found.
        StringBuilder sErrors = new StringBuilder();
        if (!isConvertable()) {
            sErrors.append("Can only generate an incomplete locator: ").append(name()).append("\n");
        }
        // warning
        if (new Points.Point3d().equals(getCenter())) {
            // A zero position is only logged; it does not make the result non-empty.
            Rvlog.logger.warn("Locator " + name() + " position is zero!");
        }
        if (getParent() == null) {
            sErrors.append("Locator ").append(name()).append(" has Null parent!").append("\n");
        }
        if (!hasValidID()) {
            sErrors.append("Locator ").append(name()).append(" has invalid ID: ").append(id()).append("\n");
        }
        if (getSourceType() == null || getSourceType() == LocSourceType.UNDEFINED) {
            sErrors.append("Locator ").append(name()).append(" has invalid source type: ").append(getSourceType())
                    .append("\n");
        }
        if (!isValidSourceImage(getSourceUHD())) {
            sErrors.append("Locator ").append(name()).append(" has invalid image format: ").append(getHyperPath())
                    .append("\n");
        }
        if (!getSourceUHD().toFile().exists()) {
            sErrors.append("Locator ").append(name()).append(" source image not found: ").append(getSourceUHD())
                    .append("\n");
        }

        return sErrors.toString();
    }

    public boolean hasValidID() {
        // Zero counts as valid here but not as positive in hasPositiveID().
        if (id() > -1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasPositiveID() {
        if (id() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isOverwritable(LocImageType locImageType) {
        // Patch images can always be overwritten, even when the locator may not be deleted from
        // disk.
        return (isDeletableFromDisk() || locImageType.isPatch());
    }

    ////ACCESS TO SUBITEMS

    public RvPatchableDepthBufferPano getPatchedDBZ() {
        return getPackPano().getPatchedDBZ();
    }

    public @Nullable RvPatchableDepthBufferPano getPatchedDB() {
        return getPackPano().getPatchedDB();
    }

    public int getSymbolform() {
        return symbolform;
    }

    public void setSymbolform(int symbolform) {
        this.symbolform = symbolform;
    }

    public int getSymbolsize() {
        return symbolsize;
    }

    public void setSymbolsize(int symbolsize) {
        this.symbolsize = symbolsize;
    }

    public Color getFillcolor() {
        return fillcolor;
    }

    public void setFillcolor(Color fillcolor) {
        this.fillcolor = fillcolor;
    }

    public Color getOutlinecolor() {
        return outlinecolor;
    }

    public void setOutlinecolor(Color outlinecolor) {
        this.outlinecolor = outlinecolor;
    }

    public int getOutlinesize() {
        return outlinesize;
    }

    public void setOutlinesize(int outlinesize) {
        this.outlinesize = outlinesize;
    }

    public String getFontname() {
        return fontname;
    }

    public void setFontname(String fontname) {
        this.fontname = fontname;
    }

    public int getFontsize() {
        return fontsize;
    }

    public void setFontsize(int fontsize) {
        this.fontsize = fontsize;
    }

    public int getFrameform() {
        return frameform;
    }

    public void setFrameform(int frameform) {
        this.frameform = frameform;
    }

    public Color getFramefillcolor() {
        return framefillcolor;
    }

    public void setFramefillcolor(Color framefillcolor) {
        this.framefillcolor = framefillcolor;
    }

    public Color getFrameoutlinecolor() {
        return frameoutlinecolor;
    }

    public void setFrameoutlinecolor(Color frameoutlinecolor) {
        this.frameoutlinecolor = frameoutlinecolor;
    }

    public int getFrameoutlinesize() {
        return frameoutlinesize;
    }

    public void setFrameoutlinesize(int frameoutlinesize) {
        this.frameoutlinesize = frameoutlinesize;
    }

    ////NAME

    public String getName() {
        return m_name;
    }

    /**
     * Set a new name for this locator
     * Updates the pano pack suffix and, if needed, the pseudo path of the locator file.
     *
     * @param sName new name of the locator
     * @return success to set to this locator
     */
    public boolean setName(String sName) {
        if (sName == null) {
            Rvlog.logger.error("Can't set POV name: " + sName);
            return false;
        }

        // An unchanged name returns without marking the locator dirty.
        if (m_name.equals(sName)) return true;

        // m_name is assigned before the pack suffix and the pseudo path are refreshed, so both see
        // the new name.
        m_name = sName;
        if (getPackPano() != null) {
            getPackPano().setSuffix();
        }

        // Complete locators that already have a file keep their path on rename; use
        // calcPathLocFile() for the renamed target.
        if (RvUtil.isNullOrEmpty(getPathLocFile())
                || isIncomplete()) setIncompletePseudoPath();

        setDirty();
        return true;
    }

    public String getFileName() {
        // Without a related project the plain extension is used.
        if (isCrypted()) return EXT_LOCATORCRYPTED.ensureAppend(m_name, false);
        else return EXT_LOCATORPLAIN.ensureAppend(m_name, false);
    }

    private boolean isCrypted() {
        return RvUtil.defaultIfNull(getRelatedProject(), RvProject::isCrypted, false);
    }

    public @Nullable Path getPathLocFile() {
        return m_pathLocFile;
    }

    /**
     * Compute the target file for saving a certain locator from the directory two levels above
     * the current locator file and the locator name.
     *
     * @return the computed path or null if the current locator file path is invalid.
     */
    public @Nullable Path calcPathLocFile() {
        // Two levels above the current file is the directory holding all locator folders, e.g.
        // /p/STATIONS/Old/Old.loc with name New gives /p/STATIONS/New/New.loc. The current file
        // path is not changed here.
        if (getPathLocFile() == null) return null;

        Path pathLevel = getPathLocFile().getParent().getParent();
        return pathLevel.resolve(name()).resolve(getFileName());
    }

    public final boolean setPathLocFile(@Nullable Path pathLocFile) {
        return setPathLocFile(pathLocFile, true);
    }

    public final boolean setPathLocFile(@Nullable Path pathLocFile, boolean bCreatePack) {
        if (RvUtil.isNullOrEmpty(pathLocFile)) return false;
        // An equal path returns true before the extension check and without recreating the pack; a
        // path that is not a locator file is rejected and the previous path is kept.
        if (RvUtil.equalityCheck(getPathLocFile(), pathLocFile)) return true;

        if (!isLocatorFile(pathLocFile)) return false;

        m_pathLocFile = pathLocFile;

        if (bCreatePack) reCreatePack();

        return true;
    }

    public static boolean isLocatorFile(Path pathLocFile) {
        return EXT_LOCATORPLAIN.isFileExtension(pathLocFile)
                || EXT_LOCATORCRYPTED.isFileExtension(pathLocFile);
    }

    public boolean setPathLocRoot(Path pathLocRoot) {
        if (RvUtil.isNullOrEmpty(pathLocRoot)) return false;
        // The file name is derived from the name and the project's crypted state, e.g. root
        // /x/Loc1 for name Loc1 gives /x/Loc1/Loc1.loc.
        return setPathLocFile(pathLocRoot.resolve(getFileName()));
    }

    public Path getPathUserLocRoot(Path subDir) {
        return getPathUserLocRoot(getRelatedProject(), subDir);
    }

    public Path getPathUserLocRoot(IRvProject relatedProject, Path subDir) {
        // Resolves to the project DE path, then subDir, then this locator's name.
        return RvUtilFile.getPath(IRvProject.getProjectPathDE(relatedProject), subDir.toString(), getName());
    }

    public void setSiteStructurePov(RvSiteStructurePov obj) {
        m_siteStructurePov = obj;

        // Propagates the same site structure link to the linked high-resolution and standard
        // versions.
        if (m_highResoVersion != null)
            m_highResoVersion.setSiteStructurePov(obj);
        if (m_standardVersion != null)
            m_standardVersion.setSiteStructurePov(obj);
    }

    public @Deprecated RvSiteStructure getRelatedSiteStructure() {
        if (m_siteStructurePov != null && m_siteStructurePov.getParent() != null) {
            return m_siteStructurePov.getParent().structure();
        } else {
            return null;
        }
    }

    @Override
    public RvProject getProject() {
        return getRelatedProject();
    }

    @Override
    public RvProject getRelatedProject() {
        // The project comes from the parent site structure first, then from the group structure;
        // null when the locator is attached to neither.
        RvSiteStructure spwParent = getRelatedSiteStructure();
        if (spwParent != null) return spwParent.getProject();

        if (m_siteStructurePov != null && m_siteStructurePov.getRelatedGroupStructure() != null) {
            return m_siteStructurePov.getRelatedGroupStructure().getRelatedProject();
        }

        return null;
    }

    public Points.Point3d positionCommon() {
        RvProject proj = getRelatedProject();
        Points.Point3d ptCenter = getCenter();
        // Without a project the data coordinates are returned unchanged.
        return proj == null ? ptCenter : proj.getDataToCommon(ptCenter.x, ptCenter.y, ptCenter.z, false);
    }

    public String getDateModifiedAsString() {
        // A new formatter per call; SimpleDateFormat instances are not thread-safe. The value
        // formatted is dateCreation(), and null gives "".
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy  HH:mm");
        return dateCreation() == null ? "" : df.format(dateCreation());
    }

    ////CALCULATIONS

    public void setTransformationMatrices(Matrices.Mat4d matDepthToData) {
        m_matDepthToData = new Matrices.Mat4d(matDepthToData);
        m_matDataToDepth = RvMatrixTransformation.invert(m_matDepthToData);

        m_matImageToData = new Matrices.Mat4d(matDepthToData);
        RvMatrixTransformation.rotY(m_matImageToData, imageDeltaRotation());
        m_matDataToImage = RvMatrixTransformation.invert(m_matImageToData);
    }

    public boolean setCenter(@Nullable Tuple3 pos) {
        if (pos == null) {
            return false;
        }

        // Only the translation of m_matDepthToData is replaced; its rotation part is kept.
        // calcMatrices() runs after it so it works with the new center.
        m_matDepthToData.setTranslation(pos.toVector3d());
        calcMatrices();
        return true;
    }

    /**
     * Returns the center of the locator sphere, which is the actual translation.
     *
     * @return center of the locator sphere indicating the position of the image acquisition
     */
    @NotNull
    public Points.Point3d getCenter() {
        return RvMatrixTransformation.getTranslation(m_matDepthToData);
    }

    /**
     * Returns the center of the locator sphere, which is the actual translation.
     *
     * @return center of the locator sphere indicating the position of the image acquisition
     */
    @NotNull
    public Points.Point3d position() {
        return getCenter();
    }

    /**
     * @return the X axis of m_matDepthToData
     */
    @NotNull
    public Vectors.Vector3d axisX() {
        return RvMatrixTransformation.getAxisX(m_matDepthToData);
    }

    /**
     * @return the Y axis of m_matDepthToData
     */
    @NotNull
    public Vectors.Vector3d axisY() {
        return RvMatrixTransformation.getAxisY(m_matDepthToData);
    }

    /**
     * @return the Z axis of m_matDepthToData
     */
    @NotNull
    public Vectors.Vector3d axisZ() {
        return RvMatrixTransformation.getAxisZ(m_matDepthToData);
    }

    /* ******************** MATRIX DOMAIN ACCESS ******************** */

    /**
     * Transform depth buffer coordinates to data coordinates.
     *
     * @return the matrix
     */
    @NotNull
    public Matrices.Mat4d matDepthToData() {
        // Returns the live field, not a copy; changing it directly leaves m_matDataToDepth and the
        // image matrices out of step.
        return m_matDepthToData;
    }

    /**
     * Transform data coordinates to depth buffer coordinates.
     *
     * @return the matrix m_matDataToDepth
     */
    @NotNull
    public Matrices.Mat4d matDataToDepth() {
        return m_matDataToDepth;
    }

    /**
     * @return the matrix m_matImageToData
     */
    @NotNull
    public Matrices.Mat4d matImageToData() {
        return m_matImageToData;
    }

    /**
     * @return the matrix m_matDataToImage
     */
    @NotNull
    public Matrices.Mat4d matDataToImage() {
        return m_matDataToImage;
    }

    public Boolean is_ProcessedinSpatialIndex() {
        return m_ProcessedinSpatialIndex;
    }

    public void set_ProcessedinSpatialIndex(boolean bool) {
        m_ProcessedinSpatialIndex = bool;
    }

    public boolean isGeoref() {
        return m_georefValue;
    }

    public String getProducerName() {
        return m_sProducerName;
    }

    public void setHighResoVersion(RvLocator locHR) {
        // locHR must not be null. It inherits this site structure link only when it has none of
        // its own.
        m_highResoVersion = locHR;

        if (m_highResoVersion.siteStructurePov() == null)
            m_highResoVersion.setSiteStructurePov(m_siteStructurePov);

        // The station type is set before the suffix is refreshed.
        setStationType(StationType.SCANUHD);

        RvPanoResourcePack packPano = getPackPano();
        if (packPano != null) {
            packPano.setSuffix();
        }
    }

    public String getUserRelativeFileName() {
        // Without an app state the full path is returned; without a site structure pov, null;
        // without a related project, "".
        if (m_appState == null) return getPathLocFile().toString();
        if (siteStructurePov() == null) return null;
        if (RvProjectManager.getRelatedProject(siteStructurePov()) != null) {
            Path pathFull = getPathLocFile();
            Path pathLeading = Paths.get(RvProjectManager.getRelatedProject(siteStructurePov()).getDEDirectory(),
                    "STATIONS");
            // Relative to the STATIONS folder under the project DE directory.
            Path pathRel = pathLeading.relativize(pathFull);
            return pathRel.toString();
        }
        return "";
    }

    ////INTERACTION

    public List<RvPanelPointOfView> getActivePovPanels() {
        return m_activePovPanels;
    }

    @Deprecated
    private @NotNull List<RvPanel> calcActivePanels() {
        List<RvPanel> panels = appState() != null ? appState().getPanelsForType(RvAppState.FrameType.POV) : null;
        List<RvPanel> panelsOfThisLocator = new ArrayList<>();
        if (panels == null) {
            return panelsOfThisLocator; // nothing to find on active panels
        }

        for (RvPanel panel : panels) {
            if (equivalentOrPartner(panel.canvas().getPointOfView().usedLocator())) {
                panelsOfThisLocator.add(panel);
            }
        }
        return panelsOfThisLocator;
    }

    public void setIsActiveInPanel(boolean val, RvPanelPointOfView panel) {
        // Adding a present panel or removing an absent one changes nothing and fires no event.
        if (val) {
            if (m_activePovPanels.contains(panel)) return; //nothing
            m_activePovPanels.add(panel);
        } else {
            if (!m_activePovPanels.contains(panel)) return;//nothing
            m_activePovPanels.remove(panel);
        }

        // Only reached when the list changed; m_siteStructurePov must be set by then.
        m_siteStructurePov.pointOfViewItem().fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
    }

    public boolean isActiveInPanel(IRvMenuProvider panel) {
        return m_activePovPanels.contains(panel);
    }

    public boolean isActiveInAPanel() {
        return !m_activePovPanels.isEmpty();
    }

    /**
     * Used to test if this locator is still needed by one of its active panels
     *
     * @return boolean
     */
    public boolean isStillNeeded() {
        for (RvPanelPointOfView panel : m_activePovPanels) {
            if (panel.stillNeeds(this)) return true;
        }
        return false;
    }

    public boolean hasOwner(IOwner<RvLocator> owner) {
        return m_ownersLocator.contains(owner);
    }

    ///////////////////////
    // IMAGE MANAGEMENT  //
    ///////////////////////

    /**
     * Returns the image type to use instead of the asked one, depending on the active
     * projection type and on the images available in the pack.
     *
     * @param askedImageType
     * @return return the locator's REAL active image type.
     */
    public @Nullable LocImageType getOverridingImageType(@Nullable LocImageType askedImageType) {
        if (askedImageType == null) return null;

        LocImageType typeBest = askedImageType;

        // CAMPAIGN always drops the patch variant; VISIT switches to the patch variant exactly
        // when temporary patches exist on disk; other types keep the asked type. The pack then
        // picks the best image it actually has.
        switch (RvDemoManager.getInstance().getActiveCampProjType()) {
            case CAMPAIGN:
                if (typeBest.isPatch())
                    typeBest = typeBest.flipPatch();
                break;

            case VISIT:
                if (typeBest.isPatch() != hasTempPatchesOnDisk()) {
                    typeBest = typeBest.flipPatch();//sets patch to comply with disk
                }
                break;
        }

        typeBest = getPack().getBestImageType(typeBest, true);
        return typeBest;
    }

    public String pointCloudSlicePrefix(String acquisitionKey) {
        String str;
        // Plain string concatenation with a backslash after the key: root and directory must end
        // in a separator. E.g. root "C:\r\", key "A1", directory "pc\", prefix "s" gives
        // "C:\r\A1\pc\s". A null or empty key leaves the key level out.
        if ((acquisitionKey != null) && (!acquisitionKey.equals("")))
            str = getPathRootDir() + acquisitionKey + "\\" + m_pointCloudDirectory + this.m_pointCloudSlicePrefix;
        else
            str = getPathRootDir() + m_pointCloudDirectory + this.m_pointCloudSlicePrefix;

        return str;
    }

    public String pointCloudSliceFormat() {
        return m_pointCloudSliceFormat;
    }

    public static RvLocator createIncompletePanoLoc() {
        RvLocator loc = new RvLocator();
        // Starts with an empty name and an already created pack.
        loc.getOrCreatePack();
        return loc;
    }

    ////LIFECYCLE

    public RvLocator(@NotNull String sName) {
        setDefaults(sName);

        // Captured after setDefaults(); may be null, in which case the no-arg constructor skips
        // the configuration lookups.
        m_appState = RvAppState.getCurrent();
    }

    public RvLocator() {
        this("");

        if (m_appState != null) {
            // The fallbacks 10 and 2 apply only when the key is missing and differ from the field
            // defaults 6 and 3, which remain when there is no app state.
            symbolsize = m_appState.configurationManager().getInt("STATION ITEM TOP VIEW HALF SIZE", 10);
            fillcolor = ((Color) m_appState.configurationManager().getConfigurationItem("STATION ITEM TOP VIEW FILL COLOR"));
            outlinecolor = ((Color) m_appState.configurationManager().getConfigurationItem("STATION ITEM TOP VIEW OUTLINE COLOR"));
            outlinesize = m_appState.configurationManager().getInt("STATION ITEM TOP VIEW OUTLINE SIZE", 2);

            // The configured value is in degrees; 0.001 degrees times PI/180 is about 1.745e-5
            // radians.
            m_pointCloudSearchSolidAngle = m_appState.configurationManager().getDouble("LOCATOR POINT CLOUD SEARCH TOLERANCE ANGLE", 0.001) * Math.PI / 180;
        }
    }

    /**
     * Copy constructor: overwrites the state of this locator with the one of the source.
     *
     * @param locSource
     */
    public RvLocator(RvLocator locSource) {
        // Unlike the other constructors, setDefaults() and RvAppState.getCurrent() are not called
        // here; all state comes from overwriteFrom().
        overwriteFrom(locSource);
    }

    public RvLocator(final Path locatorFullPath, @Nullable RvProject proj) {
        this(locatorFullPath, proj, true);
    }

    public RvLocator(final @Nullable Path locatorFullPath) {
        this(locatorFullPath, null, true);
    }

    public RvLocator(final @Nullable Path fileLocFull, @Nullable RvProject proj, final boolean bLoad) {
        this(fileLocFull, proj, bLoad, null);
    }

    public RvLocator(final @Nullable Path fileLocFull, @Nullable RvProject proj, final boolean bLoad, final @Nullable Map<String, String> locCache) {
        // Runs the no-arg constructor first, so configuration defaults are in place before the
        // path is set and the file loaded.
        this();
        // The pack is not recreated while setting the path here; loading, if requested, runs with
        // the path already set.
        setPathLocFile(fileLocFull, false);

        if (bLoad) {
            load(null, proj, locCache);
        }
    }

    public static RvLocator copyFrom(RvLocator source) {
        // Goes through the no-arg constructor, so defaults and configuration values apply before
        // the source overwrites them.
        RvLocator dest = new RvLocator();
        dest.overwriteFrom(source);

        return dest;
    }

}
