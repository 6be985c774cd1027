/*
 * An abstract tile of a larger image, with its own TransformGroup and a shader appearance from a
 * shared manager. Blocks sort by hotness. When a texture arrives, startTween fades the shader
 * uniform u_fHighTexMix from 0 to 1 over TWEEN_TIME milliseconds. It does this by registering the
 * block in its parent's live list, whose updateUniformsPOST calls doTween until the block reports
 * it is done.
 */
package pov;

import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Tuple2i;

import rv3D.NotNull;

import util.appearance.RvManagedAppearance;
import util.gen.RvUtil;

/**
 * Block of a larger image shown by a {@link PovRepresentation}. Blocks are
 * ordered by their hotness.
 */
public abstract class POVMipmapBlock 
implements
Comparable<POVMipmapBlock> {

	protected static final float TWEEN_TIME = 800.0f;
	/**
	 * Node holding this block
	 */
	public final TransformGroup root;
	protected boolean m_released;

	protected boolean m_isTweening = false;

	protected final RvManagedAppearance.AttributeSetter m_fHighTexMix;

	/**
	 * Ascending order, so a lower hotness value sorts first.
	 */
	@Override
	public final int compareTo(final POVMipmapBlock other) {
		return Double.compare(this.hotness, other.hotness);
	}

	public void updateUniforms(Float doDepth, Float fov, Float m_backClip, Float m_frontClip,
			Tuple2i sizeT, Float fAmplitude) {
	}

	public abstract void updateHighResState(@NotNull State state);

	public static enum State {
		HIDDEN, SHOWN, DEBUG
	}

	public abstract void release();

	public abstract void scaleColors(final float min, final float max, final float b, final float c, final float s);

	/**
	 * Identity equality, so the parent's live-list contains check only spots the same block
	 * instance.
	 */
	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@NotNull
	protected State m_state = State.HIDDEN;

	protected final ShaderAppearance m_appearance;
	protected RvManagedAppearance m_manager;
	/**
	 * Used for sorting
	 */
	protected double hotness;
	protected final PovRepresentation m_parent;

	protected long m_gotMyTextureAt = -1L;
	protected boolean m_isTextureOk = false;

	/**
	 * Set the hotness of this block, used to order the blocks
	 *
	 * @param value
	 *            the hotness value
	 */
	public final void setHotness(final double value) {
		hotness = value;
	}

	protected POVMipmapBlock(final String shader, final PovRepresentation parent) {
		m_parent = parent;
		m_manager = RvManagedAppearance.getFor(shader);
		m_appearance = m_manager.spawnShaded(parent.m_canvas);
		root = new TransformGroup();

		// The mix starts at 0 until startTween or doTween raises it.
		m_fHighTexMix = m_manager.geUniformValueSetter(m_appearance, "u_fHighTexMix", Float.class);
		m_fHighTexMix.setAnyway(0.0f);
	}

	/**
	 * Without tweening the mix jumps straight to 1; with it the block joins the parent's live list
	 * so doTween is driven each update.
	 */
	protected void startTween() {
		if (PovRepresentation.DO_TWEEN) {
			final long now = System.currentTimeMillis();
			m_gotMyTextureAt = now;
			m_isTweening = true;
			m_fHighTexMix.setAnyway(0.0f);

			m_parent.addBlockLive(this);
		}
		else {
			m_gotMyTextureAt = 0;
			m_fHighTexMix.setAnyway(1.0f);

		}
	}

	/**
	 * Returns true once the block may leave the live list. After 400 ms the mix is 0.5; at 800 ms
	 * it reaches 1.0 and tweening ends. A block not tweening, or whose texture is not marked ok,
	 * also returns true.
	 */
	boolean doTween(long time) {
		if (m_isTweening && m_isTextureOk) {

			final float mix = (float) (time - m_gotMyTextureAt) / TWEEN_TIME;

			m_fHighTexMix.setAnyway(RvUtil.clamp(mix, 0f, 1f));

			if (mix >= 1.0) {
				m_isTweening = false;
				return true;
			}
			return false;
		}
		else {
			return true;
		}
	}

	protected void adjustTextureAttributes(Texture texture) {
		// Attributes are only set while the texture is not live, because Java 3D restricts changes
		// to live objects.
		if (!texture.isLive()) {
			texture.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
			texture.setBoundaryModeT(Texture.CLAMP_TO_EDGE);

			texture.setMagFilter(Texture.LINEAR_SHARPEN_RGB);

			texture.setMinFilter(Texture.BASE_LEVEL_LINEAR);
		}
	}

}
