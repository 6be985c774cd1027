package ui.edition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;

import view.gen.IRvCanvasOverlayContributor;
import view.gen.RvPanel;

/**
 * The 3D (and 2D overlay) mark an edit mode shows in the panels: one branch group per canvas,
 * updated from the edition events.
 */
public abstract class RvEditionGizmo implements IRvCanvasOverlayContributor {

	protected final RvEditMode m_parent;
	protected final Map<Canvas3D, BranchGroup> m_branchGroups = new ConcurrentHashMap<>();

	protected RvEditionGizmo(RvEditMode parent) {
		m_parent = parent;
	}

	/** the branch group shown in this panel, null when the gizmo is not shown there */
	protected abstract BranchGroup createBranchGroupForPanel(RvPanel panel);

	protected abstract void updateWithEditionEvent(RvEditionEvent event);

	/** Shows the gizmo in the panel, if it has a shape for it. */
	void attach(RvPanel panel) {
		if (panel == null || panel.canvas() == null || m_branchGroups.containsKey(panel.canvas()))
			return;
		BranchGroup bg = createBranchGroupForPanel(panel);
		if (bg == null)
			return;
		panel.canvas().miscGroupTG().addChild(bg);
		m_branchGroups.put(panel.canvas(), bg);
	}

	void detachAll() {
		for (BranchGroup bg : m_branchGroups.values())
			bg.detach();
		m_branchGroups.clear();
	}

	@Override
	public boolean isActive(RvPanel panel) {
		return panel != null && m_branchGroups.containsKey(panel.canvas());
	}
}
