package ui.edition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import view.gen.RvPanel;

/**
 * A way of editing the elements (translating them, rotating them...). An active mode is told of
 * the edition events the elements dispatch and shows its gizmos in the panels.
 */
public class RvEditMode {

	/** the manipulator the user edits with; DEFAULT is plain edition, without a manipulator */
	public enum ActionType {
		TRANSLATE, ROTATE, DEFAULT
	}

	/** no action type */
	public static final ActionType[] NONE = {};
	public static final ActionType[] MANIPULATOR_TRANSLATE_ACTIONS = { ActionType.DEFAULT, ActionType.TRANSLATE };
	public static final ActionType[] MANIPULATOR_ALL_ACTION_TYPES = { ActionType.DEFAULT, ActionType.TRANSLATE, ActionType.ROTATE };

	private static final List<RvEditMode> s_active = new CopyOnWriteArrayList<>();

	protected final List<RvEditionGizmo> m_gizmos = new ArrayList<>();

	/** Starts the mode: its gizmos are shown in the panels and follow the edition events. */
	public void activate(List<RvPanel> panels) {
		if (!s_active.contains(this))
			s_active.add(this);
		for (RvEditionGizmo g : m_gizmos)
			for (RvPanel p : panels)
				g.attach(p);
	}

	public void deactivate() {
		s_active.remove(this);
		for (RvEditionGizmo g : m_gizmos)
			g.detachAll();
	}

	/** Hands the event to the gizmos of the mode. */
	protected void onEditionEvent(RvEditionEvent event) {
		for (RvEditionGizmo g : m_gizmos)
			g.updateWithEditionEvent(event);
	}

	/** Hands the event to every active mode. */
	static void dispatch(RvEditionEvent event) {
		for (RvEditMode m : s_active)
			m.onEditionEvent(event);
	}
}
