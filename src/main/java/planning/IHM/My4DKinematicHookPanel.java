package planning.IHM;

import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import planning.RvMy4DModule;
import planning.helper.KinematicHookObjectTimed;
import planning.helper.ObjectTimed;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenarioElement;

/**
 * The window that manages the hooks of a scenario element: during each time window the element
 * is hooked to another element of its scenario and follows its moves.
 */
@SuppressWarnings("serial")
public class My4DKinematicHookPanel extends My4DObjectVisualizationTimePanel {
	private final JComboBox<My4DynElement> m_parentComboBox = new JComboBox<My4DynElement>();

	public My4DKinematicHookPanel(String title, RvMy4DModule module, My4DynScenarioElement scenarioElt) {
		super(title, module, scenarioElt);
		if (scenarioElt != null && scenarioElt.getParent() != null) {
			for (My4DynElement element : scenarioElt.getParent().getChildren()) {
				if (element != scenarioElt && element instanceof My4DynScenarioElement) {
					m_parentComboBox.addItem(element);
				}
			}
		}
		createPanels();
	}

	@Override
	protected ArrayList<? extends ObjectTimed> timedList() {
		return m_scenarioElt != null ? m_scenarioElt.getHookTemporalList() : new ArrayList<KinematicHookObjectTimed>();
	}

	@Override
	protected String describe(ObjectTimed timed) {
		KinematicHookObjectTimed hook = (KinematicHookObjectTimed) timed;
		return (hook.parentHook != null ? hook.parentHook.getName() : hook.getParentHookId()) + " " + window(timed);
	}

	/** Hooks the element to the chosen element of its scenario during the window; ids are list positions. */
	@Override
	protected boolean addTimed(long start, long end) {
		My4DynElement parent = (My4DynElement) m_parentComboBox.getSelectedItem();
		if (m_scenarioElt == null || start > end || !(parent instanceof My4DynScenarioElement)) {
			return false;
		}
		KinematicHookObjectTimed hook = new KinematicHookObjectTimed(start, end, (My4DynScenarioElement) parent);
		hook.setId("" + m_scenarioElt.getHookTemporalList().size());
		m_scenarioElt.getHookTemporalList().add(hook);
		return true;
	}

	@Override
	protected void createExtraInputs() {
		m_bottomOfMainPanel.add(new JLabel("Accroché à :"), "cell 0 2");
		m_bottomOfMainPanel.add(m_parentComboBox, "cell 1 2,growx");
	}
}
