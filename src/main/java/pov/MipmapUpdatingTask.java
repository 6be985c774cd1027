/*
 * Decides which blocks of a panoramic view get their high-resolution state, based on where the
 * panel's camera looks and how wide its field of view is. startRebootOrResume stores a locator and
 * submits taskEntryPoint to the panel's optimizing executor. taskEntryPoint turns the camera
 * look-at into spherical coordinates and calls iterate. iterate asks the subclass for the hot
 * blocks, sorts them and shows those under the mipmap limit. A run counter shared by every entry
 * point is raised by cancel, pause and restart, so a run in progress can tell it has gone stale.
 */
package pov;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import pov.cubemap.RvCubeMapResourcePack;
import pov.panoramic.PanoramicPovBranchGroup;

import tuples.Points;
import tuples.Vectors;

import util.logging.Rvlog;
import util.picking.CanvasDimensions;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

public abstract class MipmapUpdatingTask {

	/**
	 * Upper bounds on the diagonal field of view, in the unit of canvas.fieldOfView(); a wider
	 * view hides every high-resolution block.
	 */
	protected static final double MAX_FOV_MIPMAP = 2.748893571891069;
	protected static final double MAX_FOV_MIPMAP_UHD = 1.5707963267948966;

	/**
	 * Set by PovRepresentation.setMipmapLimit whenever a limit really changes; iterate compares
	 * them with the clock to tint blocks for 1500 ms afterwards.
	 */
	public static long lastChangedMipLimitUHD = 0L;
	public static long lastChangedMipLimit = 0L;

	public boolean useRed = false;

	protected Future<Boolean> m_currentFuture;

	protected final RvPanel m_parentPanel;

	/**
	 * Volatile, so a worker thread sees increments made by bump from another thread; a run
	 * remembers the value it started with and compares it through isCurrentRunID.
	 */
	private volatile long m_runID = 0L;

	/**
	 * If non null, indicates that a locator must be considered as the current
	 * one in this thread
	 */
	protected RvLocator m_usedLocator;

	protected boolean isCurrentRunID(long id) {
		return m_runID == id;
	}

	protected MipmapUpdatingTask(RvPanel panel) {
		m_parentPanel = panel;
	}

	public abstract void connect(PovRepresentation representation);

	/**
	 * Detach this from the underlying representation and cancel asked
	 * computation
	 */
	public void cancel(boolean destroy) {
		// Bumping first makes any running iteration stale even when the future has already
		// finished or cannot be interrupted.
		bump();
		if (m_currentFuture != null && !m_currentFuture.isDone()) {
			m_currentFuture.cancel(true);
		}
		if (destroy) {
			m_usedLocator = null;
			disconnect();
		}
	}

	public boolean taskEntryPoint() {
		if (m_parentPanel == null) {
			return false;
		}

		// Read once into a local, so a concurrent cancel(true) that clears the field cannot null
		// it mid-run.
		final RvLocator locator = m_usedLocator;
		if (locator == null || !m_parentPanel.getMipMappingMode()) {
			return false;
		}

		// Passed down to calculateHotBlocks so it can check isCurrentRunID(startId) and give up
		// once cancel, pause or a restart has bumped the counter.
		final long startID = m_runID;

		final RvPanel startingPanel = m_parentPanel;
		startingPanel.setBusy(true);

		final Vectors.Vector3d dbg = new Vectors.Vector3d();
		m_parentPanel.canvas().getLookAtParameters(dbg, null, null, locator.getRelatedProject());

		final Points.Point2d lookDirection = locator.getSphericalCoordinates(dbg, Math.PI);

		try {
			iterate(startingPanel, lookDirection, startID);
		} catch (final Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return true;
		} finally {
			startingPanel.setBusy(false);
		}
		return true;
	}

	protected abstract void disconnect();

	public static void toggleShowFOV() {
		s_bShowFOV = !s_bShowFOV;
	}

	protected static boolean s_bShowFOV = false;

	public void startRebootOrResume(RvLocator locator, PovRepresentation representation) {
		bump();
		m_usedLocator = locator;
		submit();
	}

	protected void bump() {
		m_runID++;
	}

	protected Future<Boolean> submit() {
		m_currentFuture = m_parentPanel.getOptimizingExecutor().submit(this::taskEntryPoint);
		return m_currentFuture;
	}

	public void pause() {
		bump();
	}

	private final List<POVMipmapBlock> m_cachedList = new ArrayList<>();

	protected boolean iterate(RvPanel startingPanel, Points.Point2d lookDirection, long startID) {

		if (!isConnected())
			return false;

		RvLocator loc = startingPanel.locator();
		final boolean isUhd = loc != null && loc.isUHD();

		final CanvasDimensions canvasDim = CanvasDimensions.ORIG;
		final LocImageType type = startingPanel.imageType().setDim(canvasDim);
		final boolean bHasOrig = isUhd || getPack().typeExists(type);

		final RvCanvas3D canvas = startingPanel.canvas();

		final double realFovX = canvas.fieldOfView();
		// Vertical and diagonal extents come from the aspect ratio: fovX 1.0 on a 1920x1080 canvas
		// gives fovY 0.5625 and a diagonal of sqrt(1 + 0.3164) ≈ 1.147.
		final double realFovY = realFovX * canvas.getHeight() / canvas.getWidth();
		final double diagonalFov = Math.sqrt(realFovX * realFovX + realFovY * realFovY);

		final double maxFovMipmap = isUhd ? MAX_FOV_MIPMAP_UHD : MAX_FOV_MIPMAP;

		// Too wide a view: every block is hidden and the hot-block search is skipped.
		if (diagonalFov > maxFovMipmap) {
			getRepresentation().blocksFlat().forEach(block -> block.updateHighResState(POVMipmapBlock.State.HIDDEN));
			return false;
		}

		final Fov fov = new Fov(realFovX, realFovY, diagonalFov);

		m_cachedList.clear();

		if (!calculateHotBlocks(fov, lookDirection, m_cachedList, startID))
			return false;

		// Blocks compare by ascending hotness, so the ones with the smallest hotness come first.
		Collections.sort(m_cachedList);

		int max = PanoramicPovBranchGroup.getMipmapLimit(isUhd);

		// Cube map packs get three times the limit, for example 9 becomes 27.
		if (getPack() instanceof RvCubeMapResourcePack) {
			max *= 3;
		}

		// highlight the blocks for a while after the mipmap limit was changed
		useRed = (isUhd ? lastChangedMipLimitUHD : lastChangedMipLimit) > System.currentTimeMillis() - 1500;
		// DEBUG is used while the field of view is being shown or the limit has just changed.
		final POVMipmapBlock.State stateFOVEA = !s_bShowFOV && !useRed ? POVMipmapBlock.State.SHOWN
				: POVMipmapBlock.State.DEBUG;

		int i = 0;
		for (POVMipmapBlock block : m_cachedList) {
			// The counter is pre-incremented before the test, so only blocks whose 1-based
			// position is below max are shown: with max 9, the first 8 are shown and the rest are
			// hidden.
			final boolean isUnderMax = ++i < max;

			if (isUnderMax) {
				block.updateHighResState(stateFOVEA);
				getRepresentation().addBlockLive(block);
			} else {
				block.updateHighResState(POVMipmapBlock.State.HIDDEN);
			}
		}

		getRepresentation().updateUniformsPOST(m_parentPanel.canvas(), true);

		return true;
	}

	protected abstract PovRepresentation getRepresentation();

	protected abstract RvLocatorResourcePack getPack();

	protected static class BlockState {
		final RvLocator locator;
		final String acquisitionKey;

		final LocImageType imageType;

		final boolean isDebug;

		public BlockState(final RvLocator locator, final String acquisitionKey, LocImageType imageType, boolean isDebug) {
			super();
			this.locator = locator;
			this.acquisitionKey = acquisitionKey;
			this.imageType = imageType;
			this.isDebug = isDebug;
		}

		@Override
		public boolean equals(final Object other) {
			if (!(other instanceof BlockState))
				return false;
			final BlockState blockState = (BlockState) other;
			// A state with isDebug set never compares equal, so equality only holds between
			// non-debug states that share image type, acquisition key and UHD flag and whose
			// locators are equivalentOrPartner.
			if (this.isDebug || blockState.isDebug)
				return false;
			if (!this.imageType.equals(blockState.imageType))
				return false;

			return this.acquisitionKey.equals(blockState.acquisitionKey)
					&& this.locator.equivalentOrPartner(blockState.locator) && this.locator.isUHD() == blockState.locator.isUHD();
		}

		@Override
		public int hashCode() {
			return Objects.hash(locator, acquisitionKey, imageType);
		}
	}

	protected abstract boolean calculateHotBlocks(Fov fov, Points.Point2d lookDirection, List<POVMipmapBlock> blocks, long startId);

	/**
	 * Horizontal field of view of the canvas, the vertical one derived from its aspect ratio, and
	 * their diagonal.
	 */
	public static class Fov {

		public final double x;
		public final double y;
		public final double diagonal;

		Fov(final double x, final double y, final double diagonal) {
			this.x = x;
			this.y = y;
			this.diagonal = diagonal;
		}

	}

	protected abstract boolean isConnected();

}
