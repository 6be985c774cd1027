/*
 * Shows one locator's images in a panel as a set of POVMipmapBlocks under one BranchGroup, and
 * owns a MipmapUpdatingTask that the constructor connects. Canvas size, field of view, clip
 * distances and the depth flag are cached. updateUniformsPOST pushes them to every block when they
 * change or when forced, then advances the block fade-ins. useLocator cancels optimization and
 * starts a numbered load. Once a load moves the panel, the locator is freed and the loading flag
 * cleared, which ends stillNeedsData unless root is still live.
 */
package pov;

import gpu.computing.RvGPUManager;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Tuple2i;

import pov.panoramic.RvDemolisher;
import pov.panoramic.RvPanoResourcePack;

import resource.IOwner;
import resource.Resource;

import rv3D.NotNull;

import settings.RvGraphicalSettings;

import tasks.RvPanelFade;

import tuples.Points;

import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPovHistoryPoint;

/**
 * Representation of a locator's images in a panel, made of
 * {@link POVMipmapBlock}s under a common root.
 */
public abstract class PovRepresentation implements IOwner<Object> {

	/**
	 * Upper bound of the mipmap limits.
	 */
	public static int MAX_MIPMAPVALUE = 25;

	/**
	 * Default value of the live EPC flag of new representations.
	 */
	public static boolean DEFAULT_LIVE_EPC = false;

	protected static boolean LOG_TIMES = false;

	/**
	 * Indicate whether the blocks must be animated ( tweened) during
	 * adjustments
	 */
	public static boolean DO_TWEEN = true;

	/**
	 * The root of the branchgroup of this representation.
	 */
	@NotNull
	public final BranchGroup root;

	public static String USE_SHADERS = "POV";

	/**
	 * A copy-on-write list, so removeIf in updateUniformsPOST can run while blocks add themselves
	 * from startTween.
	 */
	protected final List<POVMipmapBlock> m_blocksLive = new CopyOnWriteArrayList<>();

	protected Float m_fov = 0.5f;
	protected Float m_frontClip = 0.01f;
	protected Float m_backClip = 500f;
	protected final Tuple2i m_sizeT = new Points.Point2i();
	private boolean m_doDepth = false;

	@NotNull
	protected final RvLocator m_locator;

	@NotNull
	protected final RvPanel m_panel;

	@NotNull
	protected final RvCanvas3D m_canvas;
	@NotNull
	protected final MipmapUpdatingTask m_optimizationTask;

	public static int getMipmapLimit(boolean UHD) {
		return UHD ? s_mipmapLimitUHD : s_mipmapLimit;
	}

	/**
	 * Clamps to 1..MAX_MIPMAPVALUE, so 0 becomes 1 and 30 becomes 25. The change timestamp is only
	 * stamped when the stored value really differs, which drives the highlight in
	 * MipmapUpdatingTask.iterate.
	 */
	public static void setMipmapLimit(boolean UHD, int value) {
		if (value < 1) {
			value = 1;
		}
		if (value > MAX_MIPMAPVALUE) {
			value = MAX_MIPMAPVALUE;
		}
		if (UHD) {
			if (s_mipmapLimitUHD != value) {
				MipmapUpdatingTask.lastChangedMipLimitUHD = System.currentTimeMillis();
			}
			s_mipmapLimitUHD = value;
		}
		else {

			if (s_mipmapLimit != value) {
				MipmapUpdatingTask.lastChangedMipLimit = System.currentTimeMillis();
			}
			s_mipmapLimit = value;

		}
	}

	@NotNull
	public RvLocator getLocator() {
		return m_locator;
	}

	private boolean m_bWithLiveEPC = DEFAULT_LIVE_EPC;

	public boolean isWithLiveEPC() {
		return m_bWithLiveEPC;
	}

	public void setWithLiveEPC(boolean bValue) {
		// XOR is true only when the flag actually flips, and that result becomes the force
		// argument.
		boolean diff = m_bWithLiveEPC ^ bValue;
		m_bWithLiveEPC = bValue;
		this.updateUniformsPOST(null, diff);
	}

	/**
	 * Only acts for this representation's own canvas. Uniforms are pushed when forced, when a
	 * patch exists or when the cache saw a change. It returns true while uniforms were pushed or
	 * some block is still tweening.
	 */
	protected synchronized boolean updateUniformsPOST(RvCanvas3D canvas, float radius, boolean force) {
		if (canvas != m_canvas) {
			return false;
		}
		boolean gonext = force || hasPatch();
		final boolean bDoDepth = isWithLiveEPC() && hasDepthLoaded();
		gonext |= updateUniformCache(gonext, bDoDepth);
		try {
			Float demoAmplitude = RvGPUManager.getDemoAmplitude();
			final Float fDoDepth = bDoDepth ? 1.0f : 0.0f;
			if (gonext) {
				for (POVMipmapBlock x : blocksFlat()) {
					x.updateUniforms(fDoDepth, m_fov, m_backClip, m_frontClip, m_sizeT, demoAmplitude);
				}
			}
			if (DO_TWEEN) {
				final long startMilli = System.currentTimeMillis();
				// Blocks whose doTween returns true are finished and leave the live list.
				m_blocksLive.removeIf(block -> block.doTween(startMilli));
			}
		}
		catch (Exception ex) {
			Rvlog.logger.error(Rvlog.toString(ex));
		}

		if (!gonext && m_blocksLive.isEmpty()) {
			return false;
		}

		return true;
	}

	protected abstract boolean hasPatch();

	/**
	 * Pushes uniforms to every block unconditionally. Amplitude stays 0 unless a patch exists, and
	 * the cache-change result is ignored.
	 */
	public final void updateUniformsPRE() {
		{
			final boolean bDoDepth = isWithLiveEPC() && hasDepthLoaded();
			final Float fdoDepth = bDoDepth ? 1.0f : 0.0f;
			updateUniformCache(bDoDepth, bDoDepth);
			float fAmplitude = 0;
			if (hasPatch()) {
				fAmplitude = RvGPUManager.getDemoAmplitude();

			}
			for (POVMipmapBlock block : blocksFlat()) {
				block.updateUniforms(fdoDepth, m_fov, m_backClip, m_frontClip, m_sizeT, fAmplitude);
			}
		}

	}

	public abstract boolean updateUniformsPOST(RvCanvas3D canvas, boolean b);

	protected PovRepresentation(@NotNull RvLocator locator, @NotNull RvPanel panel, @NotNull MipmapUpdatingTask task) {
		root = new BranchGroup();
		// Capabilities are set before root can become live, since Java 3D rejects capability
		// changes on live nodes.
		synchronized (root) {

			root.setCapability(BranchGroup.ALLOW_DETACH);
			root.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			root.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			root.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			root.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
			root.setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);

			root.setPickable(false);
		}
		m_locator = Objects.requireNonNull(locator,
		"It is not allowed to represent the null locator");
		root.setName(locator.name() + " in " + panel.customName());

		m_panel = Objects.requireNonNull(panel);
		m_canvas = Objects.requireNonNull(panel.canvas());

		m_optimizationTask = Objects.requireNonNull(task);
		// Connects last, so the task sees the locator, panel and canvas already set.
		m_optimizationTask.connect(this);
	}

	protected abstract RvLocatorResourcePack getPack();

	/**
	 * Detaching only when attached avoids detaching an orphan root; clear runs either way.
	 */
	protected final void detach() {
		if (root.getParent() != null) {
			root.detach();
		}

		clear();
	}

	protected boolean updateUniformCache(boolean gonext, boolean bDoDepth) {
		if (m_canvas != null) {

			// Any difference from the canvas marks a change. The Float fields unbox for the float
			// comparisons below.
			if (m_sizeT.x != m_canvas.getWidth() || m_sizeT.y != m_canvas.getHeight()) {
				m_sizeT.set(m_canvas.getWidth(), m_canvas.getHeight());
				gonext = true;
			}
			float value;
			value = (float) m_canvas.fieldOfView();
			if (m_fov != value) {
				m_fov = value;
				gonext = true;
			}
			value = (float) (m_canvas.frontClipDistance());
			if (m_frontClip != value) {
				m_frontClip = value;
				gonext = true;
			}
			value = (float) (m_canvas.backClipDistance());
			if (m_backClip != value) {
				m_backClip = value;
				gonext = true;
			}

		}
		if (bDoDepth != m_doDepth) {
			m_doDepth = bDoDepth;
			gonext = true;
		}
		return gonext;
	}

	public long useLocator(RvPovHistoryPoint nextLookat, LocImageType type,
			boolean highres, RvPanelFade optionalFadeOut) {
		// cancel(false) stops the running optimization but keeps its locator and connection.
		m_optimizationTask.cancel(false);
		// Ids come from a counter shared by all representations, so each load gets a distinct
		// number. The id is returned without waiting, and a failed load is only logged.
		final long id = s_totalLoads.incrementAndGet();
		final CompletableFuture<Boolean> load = loadLocator(nextLookat, type, highres, optionalFadeOut, id);
		load.exceptionally(t -> {
			Rvlog.logger.error(Rvlog.toString(t));
			return null;
		});

		return id;
	}

	static class ColorSettings {

		int min = 0;
		int minLoc = 0;
		int max = 255;
		int maxLoc = 255;

		// brightness, contrast and saturation
		float b, c, s;
	}

	/**
	 * Update the color levels of all blocks for the given image type
	 */
	public void autoAdjustImageLevels(LocImageType type) {
		int min = 0;
		int minLoc = 0;
		int max = 255;
		int maxLoc = 255;
		final boolean bIsBlackAndWhite = type.getMode() == RvLocator.ImageMode.GRAY;
		float b;
		float c;
		float s;
		if (bIsBlackAndWhite) {
			min = RvGraphicalSettings.SETTING_BWINTENSITY_MIN;
			max = RvGraphicalSettings.SETTING_BWINTENSITY_MAX;
			minLoc = m_locator.get_BWINTENSITY_MIN();
			maxLoc = m_locator.get_BWINTENSITY_MAX();
			b = RvGraphicalSettings.SETTING_BWBRIGHTNESS;
			c = RvGraphicalSettings.SETTING_BWCONTRAST;
			s = 1.0f;
		}
		else {
			min = 0;
			max = 255;
			b = RvGraphicalSettings.SETTING_BRIGHTNESS;
			c = RvGraphicalSettings.SETTING_CONTRAST;
			s = RvGraphicalSettings.SETTING_SATURATION;

		}

		// Keeps the span non-zero: min and max both 100 become 100 and 101.
		if (min == max) {
			++max;
		}
		// The global range is mapped inside the locator's own range. minLoc 51 and maxLoc 204 give
		// 0.2 to 0.8, a span of 0.6; min 0 and max 255 then yield 0.2 and 0.8. In colour mode the
		// locator range stays 0..255, so minf is 0 and maxf is 1.
		final float minfLoc = minLoc / 255.0f;
		final float maxfLoc = maxLoc / 255.0f;
		final float range = maxfLoc - minfLoc;

		final float minf = minfLoc + min / 255.0f * range;
		final float maxf = minfLoc + max / 255.0f * range;

		// Passes the bounds lower first when the settings are reversed.
		if (minf < maxf) {
			scaleColors(minf, maxf, b, c, s);
		}
		else {
			scaleColors(maxf, minf, b, c, s);
		}

		updateUniformsPOST(m_panel.canvas(), true);
	}

	private static int s_mipmapLimit = 9;
	private static int s_mipmapLimitUHD = 6;

	protected final void moveAndMaybeLoadHR(final RvPovHistoryPoint nextLookat, final LocImageType imgType,
			boolean applyHighresColor,
			RvPanelFade optionalFadeOut,
			@NotNull
			RvLocator loc
	) {
		try {
			autoAdjustImageLevels(imgType);
			m_panel.actuallySwitchLocators(
					nextLookat, imgType,
					this, optionalFadeOut
			);
		}
		catch (final Exception e) {
			Rvlog.logger.error(RvUtil.sprintf("Error changing stations : %s", Rvlog.toString(e)));

			return;
		}
		finally {
			// The finally block frees the locator and clears the loading flag on success and
			// failure alike, so stillNeedsData stops counting this load.
			loc.freeFrom(this);
			m_bIsLoading = false;
		}
	}

	static AtomicLong s_totalLoads = new AtomicLong();

	protected void scaleColors(float min, float max, float brightness, float contrast, float saturation) {
		for (POVMipmapBlock mip : blocksFlat()) {
			mip.scaleColors(min, max, brightness, contrast, saturation);
		}

	}

	protected abstract CompletableFuture<Boolean> loadLocator(RvPovHistoryPoint nextLookat, LocImageType type,
			boolean add, RvPanelFade optionalFadeOut, long id);

	public abstract void resynchronizeWithLocator();

	public void pauseRenderingOptimization() {
		m_optimizationTask.pause();
	}

	public void optimizeRendering() {
		m_optimizationTask.startRebootOrResume(m_locator, this);
	}

	public abstract void clear();

	public abstract boolean hasDepthLoaded();

	public abstract void patchMaskIsUpdated(RvLocatorResourcePack depth, RvDemolisher cuv);

	@Override
	public boolean stillNeedsData(Resource<? extends Object> resource) {
		// Resources are kept while the scene is live or a load is under way.
		return root.isLive() || isLoading();
	}

	protected abstract List<? extends POVMipmapBlock> blocksFlat();

	protected boolean m_bIsLoading = false;

	protected boolean isLoading() {
		return m_bIsLoading;
	}

	protected boolean moveAndMaybeLoadHR(final RvPovHistoryPoint nextLookat, final LocImageType imgType,
			RvPanelFade optionalFadeOut,
		@NotNull
		RvPanoResourcePack 
		pack
	) {
		// Same steps as the void variant, but it catches every Throwable and reports failure with
		// false.
		try {
			autoAdjustImageLevels(imgType);
			m_panel.actuallySwitchLocators(
					nextLookat, imgType,
					this, optionalFadeOut
			);
		}
		catch (final Throwable e) {
			Rvlog.logger.error(RvUtil.sprintf("Error changing stations : %s", Rvlog.toString(e)));

			return false;
		}
		finally {
			pack.getLocator().freeFrom(this);
			m_bIsLoading = false;
		}

		return true;
	}

	public void addBlockLive(POVMipmapBlock block) {
		// Duplicate registrations of the same instance are ignored.
		if (!m_blocksLive.contains(block)) {
			m_blocksLive.add(block);
		}
	}

	public void logExistingTextures() {

	}
}
