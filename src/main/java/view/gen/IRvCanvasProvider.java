package view.gen;

/** Anything that holds the 3D canvas it draws in. */
public interface IRvCanvasProvider {
	RvCanvas3D canvas();
}
