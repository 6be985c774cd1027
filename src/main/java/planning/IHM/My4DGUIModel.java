package planning.IHM;

import app.appstate.RvAppState;

import javax.swing.JFrame;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;

/**
 * A window of the 4D module that hosts edition panels: it gives them the module, the planning and
 * the app state, and is the parent frame of the dialogs they open.
 */
@SuppressWarnings("serial")
public abstract class My4DGUIModel extends JFrame {
	protected My4DGUIModel(String title) {
		super(title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public abstract RvMy4DModule getModule();

	public abstract RvMy4DPlanning getMy4DPlanning();

	public RvAppState getAppState() {
		return getMy4DPlanning() != null ? getMy4DPlanning().getAppState() : null;
	}
}
