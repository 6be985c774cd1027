/*
 * Shows a cube-map locator as a Java3D subtree: every cube side is split into a grid of textured
 * quads (RvSideRep) placed under one transform group that follows the locator's orientation and
 * centre. loadLocator starts an async texture load for each side direction, waits for those loads
 * and the optional fade, then builds fresh geometry and swaps it in for the previous branch. A
 * sphere with near-full transparency is built once in the constructor and moved into each new
 * branch under its own transform, which gets the same matrix as the quads. The quad list is shared
 * with CubemapMipmapTask through blocksFlat, and clearTextures cancels that task before releasing
 * the quads.
 */
package pov.cubemap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Tuple2i;

import pov.LocImageType;
import pov.PovRepresentation;
import pov.RvLocator;
import pov.RvLocatorResourcePack;
import pov.panoramic.RvDemolisher;

import resource.IOwner;
import resource.Resource;
import resource.TextureResource;

import tasks.RvPanelFade;

import tuples.Matrices;
import tuples.Points;

import util.gen.RvUtil;
import util.geom.Directions;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPovHistoryPoint;

/**
 * This class represents the subworld which is the actual panoramic image.
 * It's just a bunch of quads orientated towards the center and applied the proper texture.<br>
 * The final transformation to reproject the image onto the real scene is not done here.
 *
 */
public class CubeMapPovBranchGroup extends PovRepresentation implements IOwner<Object>
{
	// Fields for cube representation
	private static final float distanceToEye = 135.f;
	public static final long PAUSING_TIME = 10;
	public static final boolean USE_OLD_OPTIM = false;
	private static boolean LOG_TIMES = false;
	public static int MAX_MIPMAPVALUE = 25;
	public static boolean DO_TWEEN = true;
	private static final int MAX_LIVE_DESTRUCT = 4;
	private AtomicLong m_texGeneration = new AtomicLong();
	// Fields for cube representation
	private double m_distanceToEye = 500;
	/**
	 * One entry per grid cell per side, appended by computeSideReps and released and emptied by
	 * clearTextures; the mipmap task walks this same list through blocksFlat.
	 */
	final List<RvSideRep> m_quads = new ArrayList<>();
	@Override
	protected List<RvSideRep> blocksFlat()
	{
		return m_quads;
	}

	/**
	 * Replaced by a new group on every createGeometry; null until then, which makes
	 * resynchronizeWithLocator return early.
	 */
	private TransformGroup m_mipmappingTransformGroup = null;
    public static final int TEXT_INDEX_COLOR = 0;
    public static final int TEXT_INDEX_DEPTH = 1;
    public static final int TEXT_INDEX_COUNT = 2;

	private BranchGroup m_mipmappingBranchGroup;
	private boolean m_isCurrentlyUHD;

    public CubeMapPovBranchGroup(boolean withLiveEPC, RvPanel panel, RvLocator locator)
    {
        // Each representation gets its own mipmap task bound to the same panel.
        super(locator, panel, new CubemapMipmapTask(panel));
        // getPack returns null when the locator has no cube pack, so a non-cube locator fails
        // construction here.
        Objects.requireNonNull(getPack(), "locator has invalid pack");
        synchronized (this)
        {
            // Overrides the default of 500 with 135 before the sphere radius below is derived from
            // it.
            m_distanceToEye = distanceToEye;
            Appearance app = new Appearance();
            app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_BACK, 0.f, false));
            app.setLineAttributes(new LineAttributes(3, LineAttributes.PATTERN_SOLID, true));
            Material m = new Material();
            m.setDiffuseColor(new Color3f(0, 0, 0));
            app.setMaterial(m);
            // Transparency is just under 1, so the sphere is nearly invisible without being fully
            // transparent.
            TransparencyAttributes transparencyAttributes = new TransparencyAttributes(TransparencyAttributes.FASTEST, 1.f - 0.000001f);
            app.setTransparencyAttributes(transparencyAttributes);
            m_busterTG = new TransformGroup();
            // Transform write is needed because resynchronizeWithLocator sets this transform after
            // construction.
            m_busterTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
            m_busterBG = new BranchGroup();
            // Detach is needed because createGeometry moves this branch out of the previous
            // mipmapping branch into the new one.
            m_busterBG.setCapability(BranchGroup.ALLOW_DETACH);
            // Radius is sqrt(2) * 135 + 15, about 205.9, with 150 divisions.
            m_busterTG.addChild(new Sphere((float) (RvUtilGeom.SQRT2 * m_distanceToEye) + 15, 150, app));
            m_busterBG.addChild(m_busterTG);
        }
    }

    @Override
    public synchronized void clear()
    {
        clearTextures();
    }

    public synchronized void clearTextures()
    {
        try
        {
            // Cancelled first so the mipmap task stops walking the quads before they are released.
            if (m_optimizationTask != null)
                m_optimizationTask.cancel(true);
            if (root.getParent() != null)
                detach();
            // Each quad releases its own resources, then the list is emptied so the next build
            // starts from nothing.
            m_quads.forEach(RvSideRep::release);
            m_quads.clear();


        } catch (NullPointerException e)
        {

        }
    }

    @Override
    protected CompletableFuture<Boolean> loadLocator(
            RvPovHistoryPoint nextLookat,
            LocImageType imgTypeAskecd,
            final boolean applyHighresColor, RvPanelFade optionalFadeOut, long processId)
    {
        final long iTimeStart = System.currentTimeMillis();
        final RvLocator loc = m_locator;
        final RvCubeMapResourcePack packCube = loc.getPackCube();
        // A locator without a cube pack ends at once with false: the fade is removed and the
        // loading flag and owner are left untouched.
        if (packCube == null)
        {
            if (optionalFadeOut != null)
                optionalFadeOut.remove();
            Rvlog.logger.error(RvUtil.sprintf("locator %s isn't a CUBE locator", loc.name()));
            return CompletableFuture.completedFuture(false);
        }
        final String locName = loc.name();
        m_bIsLoading = true;
        // Registers this representation as an owner of the locator's resources.
        loc.addOwner(this);
        List<CompletableFuture<?>> allLoads = new ArrayList<>();
        // Without a fade, an already completed future stands in so the wait below depends only on
        // the textures.
        CompletableFuture<Boolean> fadeOut = RvUtil.defaultIfNull(optionalFadeOut, CompletableFuture.completedFuture(false));
        // Load textures async

        List<CompletableFuture<?>> minimal = new ArrayList<>();
        minimal.add(fadeOut);
        // One async texture load per side direction, for the requested image type.
        for (Directions.VignetteDirections side : Directions.VignetteDirections.values())
        {
            minimal.add(packCube.getTextureResForSide(side,
                    imgTypeAskecd).loadAsync());
        }

        // Geometry is built only after the fade and every side texture complete; if any of them
        // fails, this step is skipped and the failure reaches the exceptionally stage.
        allLoads.add(RvUtil.all(minimal).thenAccept(t -> createGeometryAndDispatchEvent(nextLookat, imgTypeAskecd, applyHighresColor, optionalFadeOut, loc)));

        // exceptionally logs the failure and turns it into null, so the final stage always runs;
        // that stage runs on the default async executor, removes the fade and returns the panel's
        // finish result.
        return RvUtil.all(allLoads).exceptionally(e -> {
            Rvlog.doStamp(RvUtil.sprintf("Loading %s has encountered an error after (pid=%d) check error log ",
                    locName, processId), iTimeStart);
            Rvlog.logger.error(RvUtil.sprintf("error loading %s : %s", locName, Rvlog.toString(e)));

            return null;
        }).thenApplyAsync((v) -> {
            if (optionalFadeOut != null)
                optionalFadeOut.remove();
            boolean r = m_panel.doFinishLoadingStation();
            Rvlog.doStamp(RvUtil.sprintf("Loading %s (pid=%d) has FINISHED.", locName, processId),
                    iTimeStart);
            return r;
        });
    }

    private void createGeometryAndDispatchEvent(RvPovHistoryPoint nextLookat,
                                                LocImageType imgType,
                                                final boolean applyHighresColor, RvPanelFade optionalFadeOut,
                                                RvLocator loc)
    {
        createGeometry(loc, imgType);
        moveAndMaybeLoadHR(nextLookat, imgType, applyHighresColor, optionalFadeOut, loc);
    }

	private void createGeometry(RvLocator loc, LocImageType imgType)
	{
        // Half the edge of a cube whose corners lie at distanceToEye: 135 / sqrt(3) is about 77.9.
        final double distanceToConsider = m_distanceToEye / RvUtilGeom.SQRT3;
        final RvCubeMapResourcePack packCube = loc.getPackCube();
        if (packCube == null)
        {
            Rvlog.logger.error(RvUtil.sprintf("locator %s isn't a CUBE locator", loc.name()));
            return;
        }
        // The previous branch stays attached while the new one is built and is removed only
        // afterwards.
        BranchGroup prev = m_mipmappingBranchGroup;

        m_mipmappingTransformGroup = new TransformGroup();
        m_mipmappingBranchGroup = new BranchGroup();
		m_mipmappingBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
		// Read and write capabilities let resynchronizeWithLocator set this transform once the
		// branch is live.
		m_mipmappingTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_mipmappingTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_mipmappingTransformGroup.setPickable(true);
		m_mipmappingBranchGroup.addChild(m_mipmappingTransformGroup);

        computeSideReps(imgType, distanceToConsider, packCube);
        // Sets the transform on the freshly filled group before the group is attached to root.
        resynchronizeWithLocator();

        root.removeChild(prev);


		// Add mipmapping branch after children finished loading asynchronously
        if (m_mipmappingBranchGroup.indexOfChild(m_busterBG) == -1)
        {
            m_busterBG.detach();
            m_mipmappingBranchGroup.addChild(m_busterBG);
        }
        if (root.indexOfChild(m_mipmappingBranchGroup) == -1)
            root.addChild(m_mipmappingBranchGroup);

	}



    private void computeSideReps(LocImageType imgType, double distanceToConsider, RvCubeMapResourcePack packCube)
    {
        // Each side is split into an n by n grid of parts.
        int numPartsOnOneSide = packCube.getNumPartsOnOneSide();
        for (Directions.VignetteDirections side : Directions.VignetteDirections.values())
        {
            RvSideRep.Builder builder = new RvSideRep.Builder(packCube, side, distanceToEye, this, imgType);
            // Index to cell: column = index % n, row = index / n; with n = 4, index 6 gives (2,
            // 1).
            for (int partIndex = 0; partIndex < numPartsOnOneSide * numPartsOnOneSide; partIndex++)
            {
                RvSideRep sideQuad = builder.make(partIndex % numPartsOnOneSide, partIndex / numPartsOnOneSide);

                m_mipmappingTransformGroup.addChild(sideQuad.root);
                m_quads.add(sideQuad);
            }
        }
    }

    @Override
    public void resynchronizeWithLocator()
	{
		if (m_mipmappingTransformGroup == null)
			return;
		// Quads and sphere share one matrix: the locator's image-to-common matrix rotated by -PI/2
		// about Y, with the locator centre as translation.
		final Matrices.Mat4d matrixToApply = m_locator.getMatImageToCommon();
		RvMatrixTransformation.rotY(matrixToApply, -Math.PI / 2.);
		matrixToApply.setTranslation(m_locator.getCenter().toVector3d());
		Transform3D transform = new Transform3D(matrixToApply);
		m_mipmappingTransformGroup.setTransform(transform);
		// A separate Transform3D is built from the same matrix for the sphere group.
		transform = new Transform3D(matrixToApply);
		if (m_busterTG != null) m_busterTG.setTransform(transform);
		// Image levels are readjusted for the panel's real image type after every resync.
		autoAdjustImageLevels(m_panel.getRealImageType());
	}


	private Float m_fov = 0.5f;       	// Field of view
	private Float m_frontClip = 0.01f;	// Front clipping plane
	private Float m_backClip = 500.f;	// Back clipping plane
	private final Tuple2i m_sizeT = new Points.Point2i();	// Canvas size

    private boolean m_doDepth = false;

	/**
	 * Last value given to setDepthBuffer, which may be null.
	 */
	private TextureResource m_depthRes;
	private TransformGroup m_busterTG;
	private BranchGroup m_busterBG;

	/**
	 * Single depth buffer used for all images of current vignette.
	 *
	 * @param tr
	 * @return future containing texture to set (transparent if null given)
	 */
	public CompletableFuture<Texture> setDepthBuffer(TextureResource tr)
	{
		m_depthRes = tr;
		if (tr == null)
			tr = TextureResource.getTransparent();

		return tr.loadAsync();
	}

	@Override
	public void patchMaskIsUpdated(RvLocatorResourcePack packGen, RvDemolisher demo)
	{
		// here, ignore the request, since us Cubemap don't deal with any patch mask
	}

	@Override
	public boolean updateUniformsPOST(RvCanvas3D canvas, boolean force)
	{
		// Passes the eye distance (135 once constructed) as a float.
		return updateUniformsPOST(canvas, (float) m_distanceToEye, force);
	}

	@Override
	protected boolean hasPatch()
	{
		return false;
	}

	/**
	 * Returns true while the representation is live or still loading.
	 *
	 * @param resource
	 */
	@Override
	public boolean stillNeedsData(Resource<? extends Object> resource)
	{
		// Ignores the resource: data is wanted unless the root is both not live and not loading.
		if (!this.root.isLive() && !this.isLoading())
			return false;
		return true;
	}


	@Override
	public boolean hasDepthLoaded()
	{
		return false;
	}

	private Canvas3D getCanvas()
	{
		return m_panel.canvas();
	}

	private void doFinishLoadingStation()
	{
	}

	
    @Override
    protected final RvCubeMapResourcePack getPack()
    {
    	// Null when there is no locator or the locator has no cube pack.
    	return m_locator != null ? m_locator.getPackCube():null;
    }
}
