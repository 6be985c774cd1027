package view.threed;

/** Called by the canvas around each frame it renders. */
@FunctionalInterface
public interface RvCanvas3DRenderListener {

	enum Phases {
		PRE_RENDER,
		POST_RENDER,
		POST_SWAP
	}

	/** @return true when the listener needs one more frame to be rendered */
	boolean onRenderPhase(Phases phase);

	/** Called when the listener is taken off the canvas. */
	default void onRemoved(view.gen.RvCanvas3D canvas) {
	}
}
