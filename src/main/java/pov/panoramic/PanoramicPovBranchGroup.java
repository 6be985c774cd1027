/*
 * Displays a locator's panoramic photo on a sphere built from a grid of mipmapping blocks under
 * one transform group, which is placed by the locator's image-to-common matrix, with an optional
 * compass quad near the lowest latitude. loadLocator rebuilds this geometry and then uses a
 * LoadingQueue to chain asynchronous loads onto one future: first the low-resolution pano and the
 * fade-out, then the move, then the depth texture, the full-resolution photo and the picking
 * depth. The returned future completes with the panel's finishing result. Textures are held in a
 * synchronized EnumMap keyed by PanoTextureType, and setTextureAtPlace is the single place that
 * adds or frees ownership. It also pushes changes to the blocks through the panel's optimizing
 * executor, where a generation counter lets only the latest request reattach textures. Patch
 * textures (mask, colour, depth) arrive through patchMaskIsUpdated.
 */
package pov.panoramic;

import static pov.panoramic.PanoramicPovBranchGroup.PanoTextureType.*;

import app.appstate.RvAppState;
import app.project.RvProject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.TexCoord2f;

import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.POVMipmapBlock;
import pov.PovRepresentation;
import pov.RvLocator;
import pov.RvLocatorResourcePack;

import resource.HashableRectangle;
import resource.IOwner;
import resource.ImageDescriptor;
import resource.ImageResource;
import resource.Resource;
import resource.ResourceManager;
import resource.ResourceManagerSystem;
import resource.TextureDescriptor;
import resource.TextureResource;

import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tasks.RvPanelFade;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.appearance.RvManagedAppearance;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPovHistoryPoint;

/**
 * Implements a {@link PovRepresentation} for braching groups which are used to display a Point of view on a sphere which has a
 * spherical texture, such as a panoramic photograph.
 * <p>
 *
 * The texture can be a full panoramic photo, or a partial panoramic photo, i.e. covering only a part of the sphere.
 */
public class PanoramicPovBranchGroup extends PovRepresentation {

    /**
     * Type of textures supported for the panoramic background.
     */
    public static enum PanoTextureType {
        /** Main Color. */
        TEXT_INDEX_COLOR,
        /** Main Depth. */
        TEXT_INDEX_DEPTH,
        /** Mask of the patch. */
        TEXT_INDEX_MASK_Z,
        /** The colour patch. */
        TEXT_INDEX_PATCH_COLOR_Z,
        /** The depth patch. */
        TEXT_INDEX_PATCH_DEPTH_Z;
        /**
         * True for the three patch types (mask, patch colour, patch depth) and false for the main
         * colour and main depth; setTextureAtPlace uses it to decide whether the blocks'
         * patch-presence flags must be refreshed.
         */
        public boolean isPatch() {
            if ((this == TEXT_INDEX_MASK_Z) || (this == TEXT_INDEX_PATCH_COLOR_Z) || (this == TEXT_INDEX_PATCH_DEPTH_Z))
                return true;
            return false;
        }
    }

    /** Global resource manager. */
    private final static ResourceManagerSystem RESOURCES = ResourceManager.DEFAULT;

    /** Pausing time. */
    public static final long PAUSING_TIME = 10;

    /** Whether the old optimization is used. */
    static public final boolean USE_OLD_OPTIM = false;

    /** Place holder texture. */
    public static final TextureResource placeHolderTex = RESOURCES.getTexture(makeRedImage())
            .addOwner(IOwner.permanent());

    private static final int MAX_LIVE_DESTRUCT = 4;

    /** Base radius of the sphere. */
    private static final double sphereRadius = 135.0;
    /**
     * Incremented by every updateBlockTextures call; each queued task compares its captured value
     * with the current one and does nothing if a newer call has been made, so a burst of texture
     * changes results in a single reattachment.
     */
    private AtomicLong m_texGeneration = new AtomicLong();

    /**
     * Creates a test red image.
     *
     * @return the buffered image
     */
    private static BufferedImage makeRedImage() {
        // A new TYPE_INT_ARGB image starts fully transparent, and only the inner 14x14 area from
        // (1,1) is filled, so the placeholder keeps a one-pixel transparent border.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gr = image.createGraphics();
        // The components are in the 0..1 range: half red, a little blue and alpha 0.1, so the
        // placeholder is mostly see-through.
        Color c = new Color(0.5f, 0, 0.1f, 0.1f);
        gr.setColor(c);
        gr.fillRect(1, 1, 14, 14);
        gr.dispose();
        return image;
    }

    /** Radius of the sphere. */
    private double m_sphereRadius = 500;
    /** Grid of blocks. */
    POVMipmapBlock[][] m_blocks = null;

    /** The node used in case of compass. */
    private BranchGroup m_boussoleBranchGroup = null;
    /** The main mipmapping transform group (which contains all blocks). */
    private TransformGroup m_mipmappingTransformGroup = null;
    /** The boussole transform group (compass). */
    private TransformGroup m_boussoleTG = null;
    /** The binded shape for the boussole. */
    private Shape3D m_boussoleShape = null;
    /** Textures by type. */
    private final Map<PanoTextureType, TextureResource> m_textures;

    /** Branch group for all the mipmapping. */
    private BranchGroup m_mipmappingBranchGroup;
    /** Whether the current photo for this location is UHD or not. */
    private boolean m_isCurrentlyUHD;
    /** The boussole appearance. */
    private Appearance m_boussoleAppearance;

    /** Flat list of blocks. */
    private ArrayList<RvPanoramicMipmappingBlock> m_blocksFlat = new ArrayList<>();
    /**
     * High-resolution depth image queued by queueDBPicking and owned by this instance; it is freed
     * in freeAllResources and again before a new picking depth is queued, and stillNeedsData
     * reports it as needed while live or loading.
     */
    private ImageResource m_depthForPicking;
    /**
     * Full-resolution photo queued by queuePhotoHQ with this instance as owner; freeAllResources
     * releases that ownership, and stillNeedsData keeps it requested while live or loading.
     */
    private ImageResource m_hqImageForMipmap;

    /**
     * Instantiate a new panoramic pov branch group.
     *
     * @param withLiveEPC Whether the panel has a live loaded EPC, passed to the parent {@link PovRepresentation}.
     * @param panelInput The view the instance is attached to.
     * @param locator The locator this instance represents.
     */
    public PanoramicPovBranchGroup(boolean withLiveEPC, RvPanel panelInput, RvLocator locator) {
        // The parent receives a PanoramicMipmapTask bound to the same panel.
        super(locator, panelInput, new PanoramicMipmapTask(panelInput));
        // Fails at once if the locator has no panoramic pack, because getPack is dereferenced
        // directly when the block grid is built.
        Objects.requireNonNull(getPack(), "locator has invalid pack");
        // The compass texture comes from the current application state, or is null when there is
        // none.
        TextureResource boussole = RvAppState.ifCurrent(appState -> appState.getTextureResource("BOUSSOLE_IM_FILENAME"),
                null);

        synchronized (this) {
            // Replaces the field initializer's 500 with the base radius of 135.
            m_sphereRadius = sphereRadius;
            Appearance appearance = RvManagedAppearance.DEFAULT.spawn(panelInput.canvas());
            RvManagedAppearance.DEFAULT.setTextureAtIndex(appearance, 0, boussole);
            TextureAttributes texAttr = new TextureAttributes();
            // REPLACE makes the texture colour replace the material colour, so the compass image
            // is drawn without lighting.
            texAttr.setTextureMode(TextureAttributes.REPLACE);
            appearance.setTextureAttributes(texAttr);
            m_boussoleAppearance = appearance;
            setWithLiveEPC(withLiveEPC);
            // Wrapped in a synchronized map because executor tasks iterate and read it while other
            // threads add and remove entries.
            m_textures = Collections.synchronizedMap(new EnumMap<>(PanoTextureType.class));
        }
    }

    /**
     * Gets the associated {@link RvPanoResourcePack locator pack}
     *
     * @return the locator pack
     */
    @Override
    public final RvPanoResourcePack getPack() {
        // Can be null for a locator that is not panoramic; loadLocator checks for that case, while
        // the constructor rejects it.
        return m_locator.getPackPano();
    }

    @Override
    public synchronized void clear() {
        clearTextures();
    }

    /** Clears all textures and blocks. */
    synchronized private void clearTextures() {
        // All exceptions are caught so that clear never propagates a failure: NullPointerException
        // is ignored without logging, and the others are logged.
        try {
            // The optimization task is cancelled before the blocks are released below.
            if (m_optimizationTask != null)
                m_optimizationTask.cancel(true);
            // Order: release each block, free the textures and owned images, empty both block
            // lists, then return the compass appearance to its manager.
            for (POVMipmapBlock b : m_blocksFlat)
                b.release();
            freeAllResources();
            m_blocksFlat.clear();
            m_blocksLive.clear();
            RvManagedAppearance.getFor(m_boussoleAppearance).free(m_boussoleAppearance);
        }
        catch (NullPointerException err) {
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    /**
     * Load locator. NB: at this time, the panoramic pack is mandatory to continue
     */
    @Override
    protected CompletableFuture<Boolean> loadLocator(RvPovHistoryPoint nextLookat, LocImageType imgType, boolean applyHighresColor,
            RvPanelFade optionalFadeOut, long id) {
        RvLocator loc = m_locator;
        RvPanoResourcePack packPano = loc.getPackPano();
        // For a locator without a pano pack, the fade is removed so the view does not stay faded,
        // the error is logged and the future completes with false.
        if (packPano == null) {
            if (optionalFadeOut != null)
                optionalFadeOut.remove();
            Rvlog.logger.error(RvUtil.sprintf("locator %s isn't a PANO locator", loc.name()));
            return CompletableFuture.completedFuture(false);
        }

        // The id appears as pid in every timing log of this load.
        LoadingQueue queue = new LoadingQueue(packPano, imgType, id);
        queue.doLogs = true;
        // Setting the loading flag before anything is queued makes stillNeedsData accept the
        // queued resources even before the root is live.
        m_bIsLoading = true;
        loc.addOwner(this);
        // The geometry is rebuilt before the image check, so the new blocks exist even when the
        // method then returns false.
        createGeometry(imgType, packPano);
        // zImageKey is the asked image type at the Z canvas dimension.
        if (!packPano.typeExists(queue.zImageKey)) {
            if (optionalFadeOut != null)
                optionalFadeOut.remove();
            ImageResource resColorZ = packPano.getLowResPano(imgType);
            Rvlog.logger.error("Locator is trying to display non-existant image: " + resColorZ);
            return CompletableFuture.completedFuture(false);
        }

        // bootUp must run first, because it creates the queue future that queueDBZ, queuePhotoHQ,
        // queueDBPicking and wrapUp chain onto.
        queue.bootUp(optionalFadeOut, nextLookat);

        // Null when depth loading is off or the depth image is absent; in that case
        // setDepthBufferTex removes any depth entry.
        TextureResource txtDepthZ = queue.queueDBZ();
        setDepthBufferTex(txtDepthZ);
        // Any previous HQ and picking images were already freed by the freeAllResources call
        // inside createGeometry.
        m_hqImageForMipmap = queue.queuePhotoHQ();
        m_depthForPicking = queue.queueDBPicking();

        // wrapUp turns errors into null before running its final stage, so the fade is removed
        // however the loading chain ends.
        return queue.wrapUp().thenApply(b -> {
            if (optionalFadeOut != null)
                optionalFadeOut.remove();
            return b;
        });
    }

    /**
     * Creates the sphere.
     *
     * @param imgType the image mode
     * @param locPack the locator
     */
    private void createGeometry(LocImageType imgType, RvPanoResourcePack locPack) {
        // The geometry sits one unit inside m_sphereRadius, e.g. 135 gives 134; both the blocks
        // and the compass use this radius.
        float sphereRadiusToConsider = (float) m_sphereRadius - 1;

        freeAllResources();
        if (locPack != null) {
            // The lowest latitude of the photo fixes the height and size of the compass quad.
            double lattitudeMinAngleRadian = locPack.getLattitudeMinAngleRadian(imgType);
            m_isCurrentlyUHD = locPack.isUHD();

            // Blocks are built pickable and get a fresh transform group, so the locator matrix has
            // to be applied again just after.
            createOrUpdateMipmappingStructure(true, sphereRadiusToConsider, imgType);

            resynchronizeWithLocator();

            // Any previous compass is removed before the new one is added, so root holds at most
            // one compass branch.
            if (RvAppState.SETTING_WITH_COMPASS) {
                // add the boussole in already declared member
                if (m_boussoleBranchGroup != null)
                    root.removeChild(m_boussoleBranchGroup);
                m_boussoleBranchGroup = createBoussole(sphereRadiusToConsider, lattitudeMinAngleRadian);
                root.addChild(m_boussoleBranchGroup);
            }

            // Runs after freeAllResources has emptied the texture map, so every patch flag starts
            // false until patchMaskIsUpdated sets patch textures.
            setPatchModeRGB(imgType);
        }
    }

    /**
     * Each texture slot is set to null without events, which removes it from the map and frees it
     * from this owner; the owned images are then released, but their fields keep their references.
     */
    private void freeAllResources() {
        for (PanoTextureType type : PanoTextureType.values()) {
            setTextureAtPlace(type, null, false);
        }
        m_textures.clear();
        if (m_hqImageForMipmap != null)
            m_hqImageForMipmap.freeFrom(this);
        if (m_depthForPicking != null)
            m_depthForPicking.freeFrom(this);
    }

    /**
     * Synchronize with the locator matrix.
     * <p>
     * the object is provided with a transformation matrix of the coordinate system of locator sphere in the coordinate system
     * common to all objects of the current project
     */
    @Override
    public void resynchronizeWithLocator() {
        // Does nothing until createOrUpdateMipmappingStructure has created the transform group.
        if (m_locator != null && m_mipmappingTransformGroup != null) {
            Mat4d matrixToApply = m_locator.getMatImageToCommon();
            // Falls back to identity when the locator has no image-to-common matrix.
            if (matrixToApply == null) {
                matrixToApply = RvMatrixTransformation.getIdentity4dByRef();
            }
            Transform3D transform = new Transform3D(matrixToApply);
            m_mipmappingTransformGroup.setTransform(transform);
        }
    }

    /**
     * Calculates the matrix transform to be used for the boussole.
     */
    private Mat4d boussoleTransformationMatrix() {
        // Builds an orthonormal frame that keeps the locator's vertical axis, taken from column 1
        // of the depth-to-data matrix, along with its translation.
        Mat4d PCmtx = m_locator.matDepthToData();

        Vector3d verticalAxis = new Vector3d(PCmtx.m01, PCmtx.m11, PCmtx.m21);
        Vector3d axisZcanonique = RvUtilGeom.axisZ();
        Vector3d axisXcorr = new Vector3d();

        // X is vertical cross canonical Z; when the vertical is parallel to Z the cross product is
        // zero, so X falls back to (1,0,0) to avoid normalizing a null vector.
        axisXcorr.cross(verticalAxis, axisZcanonique);

        if (axisXcorr.lengthSquared() == 0) {
            axisXcorr.set(1, 0, 0);
        } else
            axisXcorr.normalize();

        // Z is X cross vertical, which completes the frame with the two axes already found.
        Vector3d axisZcorr = new Vector3d();
        axisZcorr.cross(axisXcorr, verticalAxis);

        Mat4d theFinalMatrix = new Mat4d();

        // Column 0 is the negated corrected Z, column 1 the vertical and column 2 the corrected X,
        // so the compass quad, which is flat in its local Y, lies perpendicular to the locator's
        // vertical.
        theFinalMatrix.m00 = -axisZcorr.x;
        theFinalMatrix.m10 = -axisZcorr.y;
        theFinalMatrix.m20 = -axisZcorr.z;
        theFinalMatrix.m30 = 0;

        theFinalMatrix.m01 = verticalAxis.x;
        theFinalMatrix.m11 = verticalAxis.y;
        theFinalMatrix.m21 = verticalAxis.z;
        theFinalMatrix.m31 = 0;

        theFinalMatrix.m02 = axisXcorr.x;
        theFinalMatrix.m12 = axisXcorr.y;
        theFinalMatrix.m22 = axisXcorr.z;
        theFinalMatrix.m32 = 0;

        // The translation column is copied unchanged from the depth-to-data matrix, which places
        // the compass at the locator position in data space.
        theFinalMatrix.m03 = PCmtx.m03;
        theFinalMatrix.m13 = PCmtx.m13;
        theFinalMatrix.m23 = PCmtx.m23;
        theFinalMatrix.m33 = 1;

        RvProject proj = m_locator.getRelatedProject();

        // Null when the locator has no related project.
        Mat4d matDataToCommon = (proj != null) ? proj.getMatDataToCommon(false) : null;

        // The frame maps compass coordinates to data space, then the data-to-common matrix maps
        // them to the project's common space.
        Mat4d theFinalMatrixToCommon = RvMatrixTransformation.prod(new Mat4d[] { matDataToCommon, theFinalMatrix });

        return theFinalMatrixToCommon;
    }

    /** Creates the compass for the given radius (must be slightly lesser than the MipmappingSphere). */
    private BranchGroup createBoussole(double sphereRadius, double lattitudeMinAngleRadian) {

        BranchGroup theGroup = new BranchGroup();
        // The compass is excluded from picking.
        theGroup.setPickable(false);
        m_boussoleTG = new TransformGroup();
        // Read and write capabilities allow the transform to be queried and changed after the
        // group is live.
        m_boussoleTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_boussoleTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_boussoleTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        theGroup.addChild(m_boussoleTG);
        // ALLOW_DETACH is needed for root.removeChild to remove this group when the compass is
        // rebuilt.
        theGroup.setCapability(BranchGroup.ALLOW_DETACH);

        Transform3D transform = new Transform3D(boussoleTransformationMatrix());
        m_boussoleTG.setTransform(transform);
        // add shape in transformgroup
        m_boussoleShape = new Shape3D();
        // Allows the geometry to be reassigned after the shape is live.
        m_boussoleShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        m_boussoleShape.setAppearance(m_boussoleAppearance);
        RvGeometryManager.assignGeometryToShape(m_boussoleShape, getBoussoleGeometry(sphereRadius, lattitudeMinAngleRadian));
        m_boussoleTG.addChild(m_boussoleShape);

        return theGroup;

    }

    /** Builds the textured horizontal quad of the compass at the minimum latitude of the sphere. */
    private static Geometry getBoussoleGeometry(double sphereRadius, double lattitudeMinAngleRadian) {
        QuadArray boussoleQuad = new QuadArray(4,
                QuadArray.COORDINATES | QuadArray.NORMALS | QuadArray.TEXTURE_COORDINATE_2);

        // Example: radius 134 at -0.5 rad gives size 134*0.878 = 117.6 and posY 134*(-0.479) =
        // -64.2, so the quad spans ±117.6 in X and Z at height -64.2, the square around the
        // sphere's circle at that latitude.
        double cos = Math.cos(lattitudeMinAngleRadian);
        double sin = Math.sin(lattitudeMinAngleRadian);

        double size = cos * sphereRadius;
        double posY = sin * sphereRadius;

        boussoleQuad.setCoordinate(0, new Point3d(size, posY, size));
        boussoleQuad.setCoordinate(1, new Point3d(size, posY, -size));
        boussoleQuad.setCoordinate(2, new Point3d(-size, posY, -size));
        boussoleQuad.setCoordinate(3, new Point3d(-size, posY, size));
        // Each corner gets one corner of the texture, so the compass image covers the quad exactly
        // once.
        boussoleQuad.setTextureCoordinate(0, 0, new TexCoord2f(0, 0));
        boussoleQuad.setTextureCoordinate(0, 1, new TexCoord2f(1, 0));
        boussoleQuad.setTextureCoordinate(0, 2, new TexCoord2f(1, 1));
        boussoleQuad.setTextureCoordinate(0, 3, new TexCoord2f(0, 1));

        return boussoleQuad;
    }

    /**
     * Builds the grid of mipmapping blocks, replacing the previous one.
     *
     * @param bPickable whether the blocks are pickable
     * @param sizeGeom the radius of the sphere
     * @param imgType the image type
     * @return false if the subdivisions are invalid
     */
    private boolean createOrUpdateMipmappingStructure(boolean bPickable, float sizeGeom, LocImageType imgType) {

        // The latitude row count is half the column count, truncated: 32 columns give 16 rows,
        // while 1 column gives 0 and the build is refused.
        int subdivLong = getPack().getNumCols();
        int nbSubdivLatUtil = getPack().getNbSubdivLatUtil();
        int nbSubdivLat = (int) (0.5 * subdivLong);

        if (nbSubdivLat <= 0) {
            Rvlog.logger.error("MipMap invalid divs");
            return false;
        }

        // The old blocks are released and their branch detached before the new grid is built;
        // detaching relies on ALLOW_DETACH, which is set on each new branch below.
        List<RvPanoramicMipmappingBlock> blocksBefore = blocksFlat();
        for (POVMipmapBlock b : blocksBefore)
            b.release();
        if (m_mipmappingBranchGroup != null)
            m_mipmappingBranchGroup.detach();

        ArrayList<RvPanoramicMipmappingBlock> newBlocks = new ArrayList<RvPanoramicMipmappingBlock>(nbSubdivLat * subdivLong);

        m_blocks = new POVMipmapBlock[subdivLong][nbSubdivLat];
        m_mipmappingTransformGroup = new TransformGroup();
        m_mipmappingBranchGroup = new BranchGroup();
        m_mipmappingBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
        m_mipmappingTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_mipmappingTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_mipmappingTransformGroup.setPickable(bPickable);

        for (int iLong = 0; iLong < subdivLong; iLong++) {
            // Only the last nbSubdivLatUtil rows get blocks: with 16 rows and 10 useful, iLat runs
            // from 6 to 15, and rows 0 to 5 stay null in m_blocks and are absent from the flat
            // list.
            for (int iLat = nbSubdivLat - nbSubdivLatUtil; iLat < nbSubdivLat; iLat++) {
                RvPanoramicMipmappingBlock mip = RvPanoramicMipmappingBlock.create(this, iLong, iLat, nbSubdivLat, sizeGeom,
                        imgType);
                m_blocks[iLong][iLat] = mip;
                newBlocks.add(mip);
                m_mipmappingTransformGroup.addChild(mip.root);
            }
        }

        m_mipmappingBranchGroup.addChild(m_mipmappingTransformGroup);
        // The branch is attached to root only after all block roots are in place.
        root.addChild(m_mipmappingBranchGroup);
        // The list is replaced rather than cleared, so a list obtained earlier from blocksFlat
        // still holds the old blocks.
        m_blocksFlat = newBlocks;
        return true;
    }

    private CompletableFuture<Texture> setAndLoadLowResPanoramicTexture(ImageResource pano) {
        // The uncropped pano texture is registered first; once the image has loaded it is replaced
        // by the 2:1 version, which is then loaded as a texture.
        setTextureAtPlace(TEXT_INDEX_COLOR, RESOURCES.getTexture(pano), true);
        // The crop runs on the default async executor after the image load completes.
        return pano.loadAsync().thenApplyAsync(i -> {
            TextureResource equiRect = ensureEquirect(pano);
            setTextureAtPlace(TEXT_INDEX_COLOR, equiRect, true);
            return equiRect;
        }).thenCompose(this::loadPanoTexture);
    }

    private CompletableFuture<Texture> loadPanoTexture(TextureResource res) {
        // acceptPanoramicTexture returns null when another colour texture has been set while this
        // one was loading.
        return res.loadAsync().thenApply(tex -> {
            return acceptPanoramicTexture(res, tex);
        });
    }

    private TextureResource ensureEquirect(ImageResource maybePano) {
        // Images wider than 2:1 are cropped to their centred 2:1 part: 5000x2000 gives m = 1000,
        // so the rectangle starts at x = 500 and is 4000x2000. Narrower images are used whole.
        if (maybePano.getWidth() > 2 * maybePano.getHeight()) {
            // crop the centered 2:1 part
            int m = (maybePano.getWidth() - 2 * maybePano.getHeight());
            HashableRectangle rect = new HashableRectangle(m / 2, 0, 2 * maybePano.getHeight(), maybePano.getHeight());
            return RESOURCES.getTexture(maybePano, maybePano.getMode(), rect);
        }
        return RESOURCES.getTexture(maybePano);
    }

    synchronized private Texture acceptPanoramicTexture(TextureResource panoTexR, Texture panoTex) {
        // The identity check against the current colour entry discards results from earlier pano
        // loads.
        if (panoTexR != m_textures.get(TEXT_INDEX_COLOR)) {
            return null; // cancel
        }
        // Filters and boundary modes are changed only while the texture is not live, since a live
        // Java 3D texture accepts such changes only with the matching capabilities.
        if (panoTex != null && !panoTex.isLive()) {
            // Clamping keeps texels from wrapping across the edges of the photo.
            panoTex.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
            panoTex.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
            panoTex.setMagFilter(Texture.LINEAR_SHARPEN_RGB);
            panoTex.setMinFilter(Texture.BASE_LEVEL_LINEAR);
        }
        return panoTex;
    }

    private void updateBlockTextures() {
        long gen = m_texGeneration.incrementAndGet();
        // Runs on the panel's optimizing executor; it returns 0 without work if a newer update has
        // been requested since, and 1 otherwise.
        m_panel.getOptimizingExecutor().submit(() -> {
            if (gen != m_texGeneration.get())
                return 0;
            // Textures are loaded before being attached to each block.
            loadAllTextures();
            for (RvPanoramicMipmappingBlock mip : m_blocksFlat) {
                try {
                    // A failure on one block is logged and the remaining blocks are still updated.
                    mip.attachUnitStates(m_textures);
                } catch (Exception e) {
                    Rvlog.logger.error(Rvlog.toString(e));
                }
            }
            return 1;
        });
    }

    private void loadAllTextures() {
        // Each present texture takes this instance as owner and is loaded synchronously.
        for (TextureResource texture : m_textures.values()) {
            if (texture != null)
                texture.addOwner(this).tryToLoadNow();
        }
    }

    synchronized private void setDepthBufferTex(TextureResource res) {
        setTextureAtPlace(TEXT_INDEX_DEPTH, res, true);
    }

    /**
     * Sets the patch and triggers some rendering settings to activate it.
     * <p>
     * The way this is made depends on what images are available so this function is responsible to load images from the
     * {@link RvPanoResourcePack}.
     * <p>
     *
     *
     * @param packGen the locator resource pack
     * @param demo the demolition info, if any
     */
    @Override
    public void patchMaskIsUpdated(RvLocatorResourcePack packGen, @Nullable RvDemolisher demo) {
        // Updates for another pack, or with different demolition info (compared by identity), are
        // logged and ignored.
        RvPanoResourcePack pack = getPack();
        if (packGen != pack || pack.getDemoInfo() != demo) {
            Rvlog.logger.error(RvUtil.sprintf("wrong pack or demolition info for locator %s / %s", pack.getLocatorName(),
                    packGen.getLocatorName()));
            return;
        }

        // le master mask
        BufferedImage imgMask = (demo == null || demo.getMaskPatchZ() == null) ? null
                : demo.getMaskPatchZ().tryToLoadNow();
        // The colour patch is preferred, then the black-and-white patch; this is null if neither
        // type is available.
        LocImageType typeImage = packGen.getFirstType(LocImageType.Z_RES_COLOR_PATCH, LocImageType.Z_RES_BW_PATCH);
        ImageResource resColor = (typeImage == null) ? null : pack.getResource(typeImage);
        ImageResource resDepth = pack.getResource(LocImageType.Z_RES_DEPTH_PATCH);

        // Any missing source gives a null texture, which makes the matching setter remove its
        // slot.
        TextureResource txtMask = imgMask == null ? null : RESOURCES.getTexture(TextureDescriptor.create(imgMask));
        TextureResource txtColor = resColor == null ? null : RESOURCES.getTexture(resColor);
        TextureResource txtDepth = resDepth == null ? null : RESOURCES.getTexture(resDepth);

        // Each setter fires events, so block patch flags follow every change, and the generation
        // counter collapses the three block updates into the latest one.
        setMaskPatch(txtMask);
        setColorPatch(txtColor);
        setDepthPatch(txtDepth);
    }

    /** @return true if both the colour and the depth patch textures are set */
    @Override
    public boolean hasPatch() {
        // The mask is not required; only the colour and depth patches are checked.
        if (!hasTextureAtIndex(TEXT_INDEX_PATCH_COLOR_Z) || !hasTextureAtIndex(TEXT_INDEX_PATCH_DEPTH_Z))
            return false;
        return true;
    }

    @Override
    public boolean updateUniformsPOST(RvCanvas3D canvas, boolean force) {
        // The current sphere radius is passed as a float to the overload that takes a radius.
        return updateUniformsPOST(canvas, (float) this.m_sphereRadius, force);
    }

    /** @return true if mipmapping is enabled in the settings for the resolution of the current photo */
    public boolean isMipmappingEnabled() {
        // UHD and non-UHD photos have separate mipmapping settings.
        if (m_isCurrentlyUHD) {
            return RvGraphicalSettings.SETTING_MIPMAPPING_UHD;
        } else {
            return RvGraphicalSettings.SETTING_MIPMAPPING;
        }
    }

    @Override
    public boolean stillNeedsData(Resource<? extends Object> resource) {
        // While neither live nor loading, no resource is reported as needed.
        boolean isLiveOrLoading = root.isLive() || isLoading();
        if (!isLiveOrLoading)
            return false;
        // Of the images, only the picking depth and the HQ photo count; any other resource counts
        // when it is a value in the texture map.
        if (resource.isOfType(BufferedImage.class)) {
            if (resource == m_depthForPicking || resource == m_hqImageForMipmap)
                return true;
            else
                return false;
        } else
            return m_textures.containsValue(resource);
    }

    @Override
    public boolean hasDepthLoaded() {
        TextureResource depthTexture = m_textures.get(TEXT_INDEX_DEPTH);
        // A depth texture must be present, non-empty and ready.
        if (!RvUtil.isNullOrEmpty(depthTexture) && depthTexture.isReady())
            return true;
        return false;
    }

    /**
     * Patch setters fire events, which refresh block patch flags and textures.
     */
    public void setMaskPatch(TextureResource txtMask) {
        setTextureAtPlace(TEXT_INDEX_MASK_Z, txtMask, true);
    }

    public void setColorPatch(TextureResource txtPatchColor) {
        setTextureAtPlace(TEXT_INDEX_PATCH_COLOR_Z, txtPatchColor, true);
    }

    public void setDepthPatch(TextureResource txtPatchDepth) {
        setTextureAtPlace(TEXT_INDEX_PATCH_DEPTH_Z, txtPatchDepth, true);
    }

    private void setTexture(PanoTextureType eText, TextureResource res) {
        setTextureAtPlace(eText, res, false);
    }

    /**
     * Single entry point for texture slots: it manages ownership, removes invalid entries and can
     * notify the blocks.
     */
    synchronized private void setTextureAtPlace(PanoTextureType key, @Nullable TextureResource txt, boolean bFireEvent) {
        TextureResource prev;
        // A null texture or one that does not exist clears the slot instead of storing it.
        boolean isInvalid = txt == null || !txt.exists();
        if (isInvalid) {
            prev = m_textures.remove(key);
        } else {
            // Ownership is taken before the texture enters the map.
            txt.addOwner(this);
            prev = m_textures.put(key, txt);
        }
        // The previous texture is freed only when it differs from the new one, so setting the same
        // texture again keeps it owned.
        if (prev != null && !prev.equals(txt)) {
            prev.freeFrom(this);
        }
        // Stops here when events are not wanted or before any block grid has been built.
        if (!bFireEvent || RvUtil.isNullOrEmpty(m_blocks))
            return;
        // A valid patch texture is loaded at once; blocks are told whether each patch texture is
        // present, so removing one also clears its flag.
        if (key.isPatch()) {
            if (!isInvalid)
                txt.tryToLoadNow();
            // Patch flags are updated on the panel's optimizing executor, the same one used for
            // texture reattachment.
            m_panel.getOptimizingExecutor().submit(() -> {
                m_blocksFlat.forEach(mip -> mip.setPatchExists(key, !isInvalid));
                return 1;
            });
        }
        // Blocks are reattached and the current texture set is logged whether or not the key is a
        // patch.
        updateBlockTextures();
        logExistingTextures();
    }

    synchronized public boolean hasTextureAtIndex(PanoTextureType eTxt) {
        if ((m_textures != null) && m_textures.containsKey(eTxt)) {
            return true;
        }
        return false;
    }

    /**
     * RGB patch mode applies when the image mode is COLOR; the presence flags mirror the current
     * texture map.
     */
    private void setPatchModeRGB(LocImageType type) {
        for (RvPanoramicMipmappingBlock mip : m_blocksFlat) {
            mip.setPatchModeRGB(type.getMode() == RvLocator.ImageMode.COLOR);
            mip.setPatchExists(TEXT_INDEX_MASK_Z, hasTextureAtIndex(TEXT_INDEX_MASK_Z));
            mip.setPatchExists(TEXT_INDEX_PATCH_COLOR_Z, hasTextureAtIndex(TEXT_INDEX_PATCH_COLOR_Z));
            mip.setPatchExists(TEXT_INDEX_PATCH_DEPTH_Z, hasTextureAtIndex(TEXT_INDEX_PATCH_DEPTH_Z));
        }
    }

    @Override
    protected List<RvPanoramicMipmappingBlock> blocksFlat() {
        return m_blocksFlat;
    }

    /**
     * Gets the grid of blocks.
     *
     * @return the block grid
     */
    public POVMipmapBlock[][] getBlockGrid() {
        // Cells in rows outside the useful latitudes are null.
        return m_blocks;
    }

    private void doFinishLoadingStation() {
    }

    /**
     * Gets the canvas.
     *
     * @return the canvas associated with the point of view.
     */
    public Canvas3D canvas() {
        return m_canvas;
    }

    /**
     * Builds one future chain in m_queue for a single load: bootUp must be called first, then the
     * queue methods, then wrapUp.
     */
    private class LoadingQueue {
        boolean doLogs;
        final LocImageType renderDepthKey;
        final LocImageType pickingDepthKey;
        final LocImageType zImageKey;
        final LocImageType hqImageKey;
        final String locName;

        private CompletableFuture<Void> m_queue;
        private RvPanoResourcePack m_packPano;
        private LocImageType m_askedImageType;
        private final long m_timeStart;
        private final String m_logFormat;
        private final PanoramicPovBranchGroup thisAsBG;
        /**
         * The load id, written as pid in every log message.
         */
        private long id;

        LoadingQueue(RvPanoResourcePack packPano, LocImageType imageType, long id) {
            thisAsBG = PanoramicPovBranchGroup.this;
            this.id = id;
            RvLocator loc = packPano.getLocator();
            locName = loc.name();
            m_logFormat = RvUtil.sprintf("Loading %s (pid=%d) : %%s done", locName, id);
            m_packPano = packPano;
            m_askedImageType = imageType;
            // Render and picking depth dimensions come from the depth-buffer quality setting.
            renderDepthKey = LocImageType.Z_RES_DEPTH.setDim(RvGraphicalSettings.getQualityDB().getDimRender());
            pickingDepthKey = LocImageType.HIGH_RES_DEPTH.setDim(RvGraphicalSettings.getQualityDB().getDimPicking());
            // The low-resolution pano uses the Z dimension and the HQ photo the original dimension
            // of the asked type.
            zImageKey = imageType.setDim(CanvasDimensions.Z);
            hqImageKey = imageType.setDim(CanvasDimensions.ORIG);
            m_timeStart = System.currentTimeMillis();
        }

        CompletableFuture<Boolean> wrapUp() {
            List<CompletableFuture<?>> vParallel = new ArrayList<CompletableFuture<?>>();
            vParallel.add(m_queue);
            Rvlog.doStamp(
                    RvUtil.sprintf("Loading %s has now started (pid=%d) : asked mode is %s", locName, id,
                            m_askedImageType.toString()),
                    m_timeStart);
            // Errors are logged and turned into null, so the panel's finishing step runs even
            // after a failed load.
            return RvUtil.all(vParallel).exceptionally(e -> {
                Rvlog.doStamp(RvUtil.sprintf("Loading %s has encountered an error after (pid=%d) check error log ", locName, id),
                        m_timeStart);
                Rvlog.logger.error(RvUtil.sprintf("error loading %s : %s", locName, Rvlog.toString(e)));
                return null;
            }).thenApplyAsync(v -> {
                // This calls the panel's finishing method and returns its result to loadLocator.
                boolean r = m_panel.doFinishLoadingStation();
                Rvlog.doStamp(RvUtil.sprintf("Loading %s (pid=%d) has FINISHED.", locName, id), m_timeStart);
                return r;
            });
        }

        void bootUp(RvPanelFade optionalFadeOut, RvPovHistoryPoint nextLookat) {
            ImageResource panoImage = m_packPano.getResource(zImageKey);
            // The low-res pano load starts at once, in parallel with the fade-out.
            CompletableFuture<Texture> panoLoad = setAndLoadLowResPanoramicTexture(panoImage);
            CompletableFuture<Boolean> fadeOut;
            if (optionalFadeOut != null) {
                fadeOut = addLogs("fade to black", optionalFadeOut);
                panoLoad = panoLoad.thenApply(t -> {
                    // Once the low-res pano is ready, the rest of the fade is sped up five times.
                    optionalFadeOut.speedup(5f);
                    return t;
                });
            } else {
                fadeOut = CompletableFuture.completedFuture(false);
            }
            String msgWhenLowRes = RvUtil.sprintf(m_logFormat, "low res pano");
            CompletableFuture<?>[] both = { addLogs(msgWhenLowRes, panoLoad), fadeOut };
            // The move waits for both the low-res pano and the fade-out to complete.
            CompletableFuture<Void> vMinimals = CompletableFuture.allOf(both);
            m_queue = vMinimals
                    .thenApply(t -> moveAndMaybeLoadHR(nextLookat, m_askedImageType, optionalFadeOut, m_packPano))
                    .thenAccept(t -> Rvlog.doStamp(RvUtil.sprintf(m_logFormat, "returned interactivity"), m_timeStart))
                    .exceptionally(t -> {
                        Rvlog.logger.error("Error while faded to black: " + Rvlog.toString(t));
                        return null;
                    });
        }

        TextureResource queueDBZ() {
            // The render depth is loaded only when depth loading is on and the pack has that type.
            if (RvGraphicalSettings.isLoadDB() && m_packPano.typeExists(renderDepthKey)) {
                TextureResource txtDepthZ = getTexture(renderDepthKey, ImageResource.AcceptedMode.DEPTH);
                String msgWhenDBZ = RvUtil.sprintf(m_logFormat, renderDepthKey.toString());
                // After the earlier stages, the depth texture loads and then the panel is told
                // this group's depth buffer is attached.
                m_queue = m_queue.thenCompose(t -> txtDepthZ.loadAsync())
                        .thenAccept(t -> m_panel.depthBufferZAttached(thisAsBG));
                queueLog(msgWhenDBZ);
                return txtDepthZ;
            }
            return null;
        }

        public ImageResource queuePhotoHQ() {
            String msgWhenHighResPano = RvUtil.sprintf(m_logFormat, "high res pano");
            if (RvGraphicalSettings.SETTING_LOAD_FULLRESO && m_packPano.typeExists(hqImageKey)) {
                ImageResource resource = m_packPano.getResource(hqImageKey).addOwner(thisAsBG);
                m_queue = m_queue.thenCompose(t -> {
                    // Checked when the stage runs, so the HQ photo is skipped if by then this
                    // instance is neither live nor loading.
                    if (stillNeedsData(resource)) {
                        return resource.loadAsync();
                    } else {
                        return CompletableFuture.completedFuture(null);
                    }
                }).thenAccept(i -> {
                });
                queueLog(msgWhenHighResPano);
                return resource;
            }
            return null;
        }

        public ImageResource queueDBPicking() {
            String msgWhenHighResDepth = RvUtil.sprintf(m_logFormat, "high res depth");
            // The previous picking depth loses this owner before a new one is chosen.
            if (PanoramicPovBranchGroup.this.m_depthForPicking != null)
                PanoramicPovBranchGroup.this.m_depthForPicking.freeFrom(thisAsBG);
            if (RvGraphicalSettings.isLoadDB() && m_packPano.typeExists(pickingDepthKey)) {
                LocatorSourceDescriptor dbSourceDecriptor = m_packPano.describe(pickingDepthKey);
                ImageDescriptor imgDescriptor = ImageDescriptor.create(dbSourceDecriptor, ImageResource.AcceptedMode.DEPTH);
                ImageResource imgDepth = RESOURCES.getImage(imgDescriptor);
                String msgWhenDBZ = RvUtil.sprintf(msgWhenHighResDepth, pickingDepthKey.toString());
                // A picking depth image that does not exist is only logged at debug level and not
                // queued, but it is still returned with this instance as owner.
                if (imgDepth.exists()) {
                    m_queue = m_queue.thenCompose(t -> imgDepth.loadAsync())
                            .thenAccept(i -> m_panel.depthBufferAttached(true));
                    queueLog(msgWhenDBZ);
                } else {
                    Rvlog.logger.debug("this resource should exist and doesn't :", imgDepth);
                }
                return imgDepth.addOwner(thisAsBG);
            }
            // Without a picking depth the panel is told that no depth buffer is attached.
            m_panel.depthBufferAttached(false);
            return null;
        }

        private TextureResource getTexture(LocImageType type, ImageResource.AcceptedMode mode) {
            LocatorSourceDescriptor dbSourceDecriptor = m_packPano.describe(type);
            TextureDescriptor imgDescriptor = TextureDescriptor.create(dbSourceDecriptor, mode);
            TextureResource txtDepthZ = RESOURCES.getTexture(imgDescriptor);
            return txtDepthZ;
        }

        private CompletableFuture<Void> queueLog(String msgWhenDBZ) {
            // Appends a timing stamp to the queue and keeps it as the new tail.
            m_queue = addLogs(msgWhenDBZ, m_queue);
            return m_queue;
        }

        private <T> CompletableFuture<T> addLogs(String msgWhenDBZ, CompletableFuture<T> queue) {
            // When logging is on, a pass-through stage stamps the elapsed time and leaves the
            // value unchanged.
            if (doLogs) {
                return queue.thenApply(t -> {
                    Rvlog.doStamp(msgWhenDBZ, m_timeStart);
                    return t;
                });
            } else
                return queue;
        }
    }

}
